/*
 * Runs the screen that creates a custom general. menuState steers the keys: 1 picks one of three
 * stat columns, the third freshly rolled; 2 walks the six boxes in layoutCoords to cycle the
 * avatar or move points between stats; 3 is a yes/no prompt. keyPressed and confirmSelection
 * change these fields, and paint draws them back. Saving copies the chosen column into the next
 * free GameData.generals slot, and both answers hand the display to GameData.mainCanvas.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

public final class GeneralEditCanvas extends GameCanvas {

	// Image
	public Image background;

	// Titles
	public String[] titles = {"", "创建新武将", "修改新武将", ""};
	
	public Evsaria game;
	
	public byte titleIndex;
	
	public boolean inputEnabled = true;
	public boolean adjustingStat = false;
	public boolean editingAvatar = false;
	
	public byte menuState = 1;
	public byte columnIndex = 0;
	public byte rowIndex = 0;
	public byte confirmChoice = 0;
	/**
	 * One avatarIds index per column; column 2's index comes from the rolled stats.
	 */
	public byte[] avatarIndexes = {0, 5, 0};
	
	/**
	 * Six boxes of x, y, width and height: box 0 is the avatar, box 1 the name, boxes 2-5 the four
	 * stats. rowIndex times 4 finds a box's first byte.
	 */
	public byte[] layoutCoords = {
		   19,  76, 41, 49, 
		   92,  77, 54, 14, 
		   81,  94, 22, 13, 
		  123,  94, 22, 13, 
		   81, 111, 22, 13, 
		  123, 111, 22, 13
		};
	
	/**
	 * One row per column. Entries 0-3 are strength, intellect, health and command, in the order
	 * confirmSelection stores them, and entry 4 is the spare points. paint shows entry i in box i
	 * + 2, and a roll fills only entries 0-3 of row 2.
	 */
	public byte[][] statTable = {
		{20, 80, 60, 60, 70},
		{80, 20, 80, 50, 50},
		{ 0,  0,  0,  0,  0}
		};
	
	public short[] avatarIds = {
		 17,  25,  33,  41, 138, 
		 47,  62, 107, 150, 189
		};

	
	public GeneralEditCanvas(Evsaria game, byte titleIndex) {
		super(false);
		setFullScreenMode(true);
		this.game = game;
		this.titleIndex = titleIndex;
		this.background = ImageBank.loadImage("/lib138.jg");
	}
	
	
	public final void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setColor(0x00FFFFFF);
		g.drawString(titles[titleIndex], 45, 3, Graphics.HCENTER | Graphics.TOP);
		g.drawString(GameData.newGeneralName, 120, 78, Graphics.HCENTER | Graphics.TOP);
		g.drawString("武将" + String.valueOf(GameData.customCount + 1), 120, 30, Graphics.LEFT | Graphics.TOP);
		
		for (int i = 0; i < 4; i++)
			g.drawString(String.valueOf(statTable[columnIndex][i]), layoutCoords[(i + 2) * 4] + 12, layoutCoords[(i + 2) * 4 + 1] + 2, Graphics.HCENTER | Graphics.TOP);
		
		// avatarIndexes holds an index into avatarIds, which also takes ids above 228.
		g.drawImage(ImageBank.loadAvatarImage(avatarIds[avatarIndexes[columnIndex]]), 20, 77, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(statTable[columnIndex][4]), 108, 143, Graphics.HCENTER | Graphics.TOP);
		
		if (menuState == 1)
			g.setColor(0x00FFFF33);
		else
			g.setColor(0x00FFFFFF);
		
		g.drawRect(24 + columnIndex * 48, 44, 28, 15);
		
		if (menuState == 2) {
			g.setColor(0x00FFFF33);
			if (editingAvatar)
				g.setColor(0x00F85952);
			
			g.drawRect(layoutCoords[rowIndex * 4], layoutCoords[rowIndex * 4 + 1], layoutCoords[rowIndex * 4 + 2], layoutCoords[rowIndex * 4 + 3]);
			
			if (adjustingStat)
				g.drawRect(95, 142, 22, 11);
		}
		
		if (menuState == 3)
			g.drawImage(ImageBank.selectorImage, 42 + 48 * confirmChoice, 171, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void keyPressed(int keyCode) {
		if (!inputEnabled)
			return;

		int i;
		
		switch (keyCode) {
		
		// -2 and KEY_NUM8 share one branch, checked in order: an avatar being edited cycles
		// forward, a stat being adjusted gives a point back, and otherwise menuState advances.
		case -2:
		case KEY_NUM8:
			if (editingAvatar) {
				// Column 0 wraps from 4 to 0 and column 1 wraps from 9 to 5, so each column stays
				// in its own half of avatarIds.
				if (columnIndex == 0) {
					if (avatarIndexes[0] < 4)
						avatarIndexes[0]++;
					else
						avatarIndexes[0] = 0;
				} else if (columnIndex == 1) {
					if (avatarIndexes[1] < 9)
						avatarIndexes[1]++;
					else
						avatarIndexes[1] = 5;
				}
				
				break;
			}
			
			if (adjustingStat)
				decreaseStat(rowIndex);
			else if (menuState < 3) {
				// Column 2 jumps straight to the prompt, so its rolled stats and avatar are never
				// edited in state 2.
				if (columnIndex == 2)
					menuState = 3;
				else
					menuState++;
				
				rowIndex = 0;
			}
			
			break;
			
		case -5:
		case KEY_NUM5:
			confirmSelection();
			break;
			
		// Mirrors the branch above: avatars cycle backward, a stat gains a point, and otherwise
		// menuState steps back. From the prompt, column 2 returns straight to state 1, matching
		// the skip on the way down.
		case -1:
		case KEY_NUM2:
			if (editingAvatar) {
				if (columnIndex == 0) {
					if (avatarIndexes[0] > 0)
						avatarIndexes[0]--;
					else
						avatarIndexes[0] = 4;
				} else if (columnIndex == 1) {
					if (avatarIndexes[1] > 5)
						avatarIndexes[1]--;
					else
						avatarIndexes[1] = 9;
				}
				
				break;
			}
			
			if (adjustingStat)
				increaseStat(rowIndex);
			else if (menuState > 1) {
				if (columnIndex == 2)
					menuState = 1;
				else
					menuState--;
				
				rowIndex = 0;
			}
			
			break;
			
		case -4:
		case KEY_NUM6:
			// While a stat or the avatar is being edited, the key is ignored and no repaint
			// happens.
			if (!adjustingStat && !editingAvatar)
				if (menuState == 1) {
					if (columnIndex < 2)
						columnIndex++;
					
					// The check runs after the step, so every press on column 2, repeat presses
					// included, rolls new stats.
					if (columnIndex == 2) {
						byte[] newStats = GameData.rollStats();
						
						// The first rolled stat also picks the avatar; for example, 73 gives index
						// 3, which is id 41.
						avatarIndexes[2] = (byte)(newStats[0] % 10);
						
						for (i = 0; i < 4; i++)
							statTable[2][i] = newStats[i];
					}
				} else if (menuState == 2) {
					if (rowIndex < 5)
						rowIndex++;
					else
						rowIndex = 0;
				} else
					confirmChoice ^= 1;
			else
				return;
			
			break;
			
		case -3:
		case KEY_NUM4:
			if (!adjustingStat && !editingAvatar) {
				if (menuState == 1) {
					if (columnIndex > 0)
						columnIndex--;
				} else if (menuState == 2) {
					if (rowIndex > 0)
						rowIndex--;
					else
						rowIndex = 5;
					
					if (rowIndex < 2)
						adjustingStat = false;
				} else
					confirmChoice ^= 1;
			} else
				return;
		}
		
		repaint();
	}

	
	/**
	 * Acts on the current box in state 2 or on the prompt in state 3; in state 1 it does nothing.
	 */
	public final void confirmSelection() {
		if (menuState == 2) {
			if (editingAvatar) {
				editingAvatar = false;
				return;
			}
			
			// Boxes 2-5 are stats. Toggling adjustingStat here turns the two vertical keys into
			// increaseStat and decreaseStat.
			if (rowIndex > 1) {
				adjustingStat = !adjustingStat; 
				return;
			}

			if (rowIndex == 0) {
				editingAvatar = true;
				return;
			}
			else if (rowIndex == 1)
				return;
			
			
		} else if (menuState == 3) {
			Random rng;
			
			if (confirmChoice == 0) {
				rng = new Random();
				
				// Custom generals take slots from 229 upward. Id 229 + n pairs with
				// GameData.avatarTable[n], which loadAvatarImage reads for ids above 228.
				GameData.generals[229 + GameData.customCount].id = (short)(229 + GameData.customCount);
				GameData.generals[229 + GameData.customCount].name = GameData.newGeneralName;
				GameData.generals[229 + GameData.customCount].troopType = 1;
				// For example, a draw of -7 gives 7 % 3 + 1 = 2.
				GameData.generals[229 + GameData.customCount].level = (byte)(Math.abs(rng.nextInt()) % 3 + 1);
				GameData.generals[229 + GameData.customCount].troops = 500;
				GameData.generals[229 + GameData.customCount].health = statTable[columnIndex][2];
				GameData.generals[229 + GameData.customCount].maxHealth = statTable[columnIndex][2];
				GameData.generals[229 + GameData.customCount].strength = statTable[columnIndex][0];
				GameData.generals[229 + GameData.customCount].intellect = statTable[columnIndex][1];
				GameData.generals[229 + GameData.customCount].command = statTable[columnIndex][3];
				GameData.generals[229 + GameData.customCount].loyalty = 99;
				GameData.generals[229 + GameData.customCount].rankPoints = 0;
				GameData.generals[229 + GameData.customCount].weapon = 0;
				GameData.generals[229 + GameData.customCount].armor = 24;
				GameData.generals[229 + GameData.customCount].selected = false;
				GameData.avatarTable[GameData.customCount] = avatarIds[avatarIndexes[columnIndex]];

				GameData.customCount++;
			}
			
			GameData.mainCanvas.state = 0;
			GameData.mainCanvas.inSubMenu = false;
			GameData.mainCanvas.cursor = 1;
			Display.getDisplay(game).setCurrent(GameData.mainCanvas);
		}
	}
	
	/**
	 * Moves one spare point into stat idx - 2, capped at 99 and only while spare points remain.
	 * With column 0 and idx 2, the values 20 and 70 become 21 and 69.
	 */
	public final void increaseStat(byte idx) {
		if (statTable[columnIndex][idx - 2] < 99 && statTable[columnIndex][4] > 0) {
			statTable[columnIndex][idx - 2]++;
			statTable[columnIndex][4]--;
		}
	}
	
	/**
	 * Moves one point back to the spare pool, but never takes the stat below GameData.baseStats
	 * for the same column and stat.
	 */
	public final void decreaseStat(byte idx) {
		if (statTable[columnIndex][idx - 2] > GameData.baseStats[columnIndex][idx - 2]) {
			statTable[columnIndex][idx - 2]--;
			statTable[columnIndex][4]++;
		}
	}
}
