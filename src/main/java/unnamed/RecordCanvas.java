/*
 * Lists the save slots in GameData.saveSlots and lets the player pick one to save to (mode 22) or
 * load from (mode 23), with a two-way choice before acting. Key presses move selectedIndex, flip
 * choice and call confirm. Each outcome reaches GameMain through chooseSaveSlot, either with the
 * slot index or with 5. Once a save or load is chosen, inputEnabled is cleared and paint switches
 * to drawSaveLoadScreen, which reports the slot. mode is not set in this class, so the caller must
 * set it before use.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class RecordCanvas extends GameCanvas {
	public GameMain navigator;
	/**
	 * Kept within 0 to 4 by keyPressed. It indexes saveSlots directly, so the array needs at least
	 * five entries.
	 */
	public byte selectedIndex = 0;
	public Image background;
	public boolean choosing = false;
	/**
	 * Either 0 or 1, flipped by toggleChoice. In confirm, 0 goes ahead and 1 leaves with 5.
	 */
	public byte choice = 0;
	public byte mode;
	public boolean saving = false;
	public boolean loading = false;
	/**
	 * Cleared whenever confirm acts on an open choice; after that, every key is ignored.
	 */
	public boolean inputEnabled = true;
	
	public RecordCanvas(GameMain controller) {
		super(false);
		setFullScreenMode(true);
		navigator = controller;
		background = ImageBank.loadImage("/lib94.jg");
	}
	
	public final void paint(Graphics screen) {
		if (saving || loading) {
			drawSaveLoadScreen(screen);
		} else {
			drawRecords(screen);
		}
	}
	
	public final void keyPressed(int key) {
		if (!inputEnabled) {
			return;
		}
		
		switch (key) {
			case -3:
			case KEY_NUM4:
				toggleChoice();
				break;
			case -4:
			case KEY_NUM6:
				toggleChoice();
				break;
			case -1:
			case KEY_NUM2:
				// Moving is blocked while the choice is open, so the slot being confirmed cannot
				// change.
				if (!choosing && selectedIndex > 0) selectedIndex--;
				break;
			case -2:
			case KEY_NUM8:
				if (!choosing && selectedIndex < 4) selectedIndex++;
				break;
			case -5:
			case KEY_NUM5:
				confirm();
				break;
			case -7:
				navigator.chooseSaveSlot(5);
		}
		
		// A repaint follows every handled key, so the flags set by confirm take effect in paint.
		repaint();
	}
	
	/**
	 * The first confirm opens the choice on a slot. The second acts on it: choice 1 leaves through
	 * chooseSaveSlot(5), and choice 0 switches paint over to a save/load image.
	 */
	public final void confirm() {
		// With no records in load mode, no slot can open the choice, so it passes 5 at once.
		if (isRecordsEmpty() && mode == 23) {
			navigator.chooseSaveSlot(5);
		}
		
		if (choosing) {
			inputEnabled = false;
			
			if (choice != 0) {
				navigator.chooseSaveSlot(5);
				return;
			}
			
			if (mode == 22) {
				saving = true;
				return;
			}
			
			if (mode == 23 && GameData.saveSlots[selectedIndex].rulerId != 0) {
				loading = true;
				return;
			}
		} else {
			// A slot opens the choice if it holds a record, or in save mode even when empty. An
			// empty slot in mode 23 does nothing.
			if (GameData.saveSlots[selectedIndex].rulerId != 0 || mode == 22) {
				choosing = true;
			}
		}
	}
	
	public final void toggleChoice() {
		if (choosing) {
			choice ^= 1;
		}
	}
	
	public final void drawRecords(Graphics screen) {
		screen.drawImage(background, 0, 0, 20);
		screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		
		// Save mode draws title variant 0 and load mode variant 1. Only the load path shows the
		// no-records text and stops early.
		if (mode == 22) {
			GameText.drawMenuTitle(screen, (byte) 5, (byte) 0);
		} else {
			GameText.drawMenuTitle(screen, (byte) 5, (byte) 1);
			
			if (isRecordsEmpty()) {
				screen.drawString("无存贮记录", 88, 100, 17);
				return;
			}
		}
		
		for (byte i = 0; i < GameData.saveSlots.length; ++i) {
			if (selectedIndex == i) {
				// The selected slot is drawn in a distinct colour and the others in white.
				screen.setColor(16275794);
			} else {
				screen.setColor(16777215);
			}
			
			if (GameData.saveSlots[i].rulerId == 0) {
				// Rows are spaced 24 pixels apart starting at y 50, so slot 4 sits at y 146.
				screen.drawString("空记录", 88, 50 + 24 * i, 17);
			} else {
				screen.drawString(GameData.saveSlots[i].rulerName + "  " + String.valueOf(GameData.saveSlots[i].year) + "年" + String.valueOf(GameData.saveSlots[i].month) + "月", 
								 88, 50 + 24 * i, 17);
			}
		}
		
		if (choosing) {
			drawCursor(screen);
		}
	}
	
	public final void drawSaveLoadScreen(Graphics screen) {
		if (loading) {
			screen.drawImage(ImageBank.splashImage, 0, 0, 20);
		} else if (saving) {
			screen.drawImage(ImageBank.loadImage("/lib95.jg"), 0, 0, 20);
		}
		
		// The slot index is handed back from within paint. This happens on every repaint while a
		// save/load image is showing.
		navigator.chooseSaveSlot(selectedIndex);
	}
	
	public final void drawCursor(Graphics screen) {
		// Choice 0 puts the selector at x 47, near okButtonImage at 55. Choice 1 puts it at x 92,
		// near cancelButtonImage at 100.
		screen.drawImage(ImageBank.selectorImage, 47 + 45 * choice, 185, 20);
		screen.drawImage(ImageBank.okButtonImage, 55, 180, 20);
		screen.drawImage(ImageBank.cancelButtonImage, 100, 180, 20);
	}
	
	/**
	 * Any rulerId other than 0 counts as a stored record.
	 */
	public final boolean isRecordsEmpty() {
		for (byte i = 0; i < GameData.saveSlots.length; ++i) {
			if (GameData.saveSlots[i].rulerId != 0) {
				return false;
			}
		}
		
		return true;
	}
}
