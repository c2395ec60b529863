/*
 * Runs the title, main menu, sub-menu and ruler-selection screens on one canvas, where the byte
 * state picks what paint draws: 0 title, 1 main menu or sub-menu (chosen by inSubMenu), 2 ruler
 * list, 3 splash. keyPressed moves cursor and column and passes the fire keys to confirm, which
 * changes state, opens ArmyScreen, DeployScreen or RulerSelectCanvas, or starts a GameThread for
 * the chosen faction. A shown message is closed by the next key before anything else happens. Once
 * a faction is chosen, input stays disabled and state 3 shows the splash image.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

public final class MainCanvas extends GameCanvas
{
	public Evsaria game;
	/**
	 * Read by paint, keyPressed and confirm; only the values 0 to 3 are used.
	 */
	public byte state = 0;
	/**
	 * Starts at 1 on every screen: the menus use 1 to 4, and the ruler list uses 1 to 8, where 8
	 * is the custom-general entry.
	 */
	public byte cursor = 1;
	/**
	 * Toggled only in state 2, between the two buttons under the ruler list: 0 acts on the cursor
	 * row and 1 returns to the title.
	 */
	public byte column = 0;
	public Faction selectedFaction;
	public Image mainMenuImage;
	public Image backgroundImage;
	public Image rulerListBackground;
	public Image cursorImage;
	public Image subMenuImage;
	public Image messageFrame;
	public Image[] portraits;
	public boolean inputEnabled = true;
	public boolean inSubMenu = false;
	public boolean messageShown = false;
	public String message = "";


	public MainCanvas(Evsaria parent)
	{
		super(false);
		setFullScreenMode(true);
		this.game = parent;
		this.backgroundImage = ImageBank.loadImage("/lib106.jg");
		ImageBank.splashImage = ImageBank.loadImage("/lib107.jg");
		this.mainMenuImage = ImageBank.loadImage("/lib108.jg");
		ImageBank.selectorImage = ImageBank.loadImage("/lib109.jg");
		// Nine slots so that faction indexes 1 to 8 map directly, matching cursor values; slot 0
		// stays null.
		this.portraits = new Image[9];

		for (byte i = 1; i < 9; i++)
		{
			this.portraits[i] = ImageBank.loadAvatarImage(GameData.factions[i].ownerId);
		}

		this.rulerListBackground = ImageBank.loadImage("/lib110.jg");
		this.cursorImage = ImageBank.loadImage("/lib111.jg");
		this.subMenuImage = ImageBank.loadImage("/lib137.jg");
		this.messageFrame = ImageBank.loadImage("/lib20.jg");
		GameData.sound.currentTrack = 0;
		GameData.sound.playTrack(GameData.sound.currentTrack);
		GameData.sound.startPlayback();
	}

	public final void paint(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch (this.state)
		{
			case 0:
				drawTitle(g);
				break;
			case 1:
				if (this.inSubMenu)
				{
					drawSubMenu(g);
				}
				else
				{
					drawMainMenu(g);
				}
				break;
			case 2:
				drawRulerList(g);
				break;
			// Reached after a ruler is chosen; anchor 20 is TOP|LEFT, so the image fills the
			// screen from the corner.
			case 3:
				g.drawImage(ImageBank.splashImage, 0, 0, 20);
		}
		if (this.messageShown)
		{
			drawMessage(g);
		}
	}

	public final void drawMessage(Graphics g)
	{
		// Anchor 17 is TOP|HCENTER, so the frame and the text are both centred on x 88; 16777215
		// is 0xFFFFFF white.
		g.drawImage(this.messageFrame, 88, 50, 17);
		g.setColor(16777215);
		g.drawString(this.message, 88, 65, 17);
	}

	public final void drawRulerList(Graphics g)
	{
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawImage(this.rulerListBackground, 0, 0, 20);
		// Rows are 15 pixels apart, so cursor 3 puts the arrow at y 62, beside the third faction's
		// name at y 64.
		g.drawImage(this.cursorImage, 6, 17 + 15 * this.cursor, 20);
		g.drawString("请选择君主", 88, 192, 17);

		byte i;
		for (i = 1; i < 9; i++)
		{
			g.drawString(GameData.factions[i].name, 7, 19 + 15 * i, 20);
			g.drawImage(ImageBank.factionMarkers[i], 35, 22 + 15 * i, 20);
			g.drawString(" = " + String.valueOf(GameData.factions[i].cityCount), 43, 20 + 15 * i, 20);
		}

		g.drawImage(this.portraits[this.cursor], 76, 36, 20);
		g.setColor(16777215);
		g.drawString(GameData.factions[this.cursor].name, 130, 43, 20);
		// Row 8 shows no ruler stats, because picking it opens the custom-general list in confirm.
		if (this.cursor < 8)
		{
			g.setColor(16777215);
			General general = GameData.generals[GameData.factions[this.cursor].ownerId];
			g.drawString(general.name, 130, 43, 20);
			// Highlight colour 0xF85952 for the ruler's figures, also used for the selected digit
			// in the trade screen.
			g.setColor(16275794);
			g.drawString("LV. " + String.valueOf(general.level), 145, 65, 20);
			g.drawString(String.valueOf(general.strength), 93, 93, 20);
			g.drawString(String.valueOf(general.intellect), 140, 93, 20);
			g.drawString(String.valueOf(general.health), 93, 110, 20);
			g.drawString(String.valueOf(general.command), 140, 110, 20);
			g.drawString(String.valueOf(general.troops), 93, 127, 20);
			// rankPoints is shown in hundreds, so 2350 displays as 23.
			g.drawString(String.valueOf(general.rankPoints / 100), 140, 127, 20);
			g.drawString(GameData.weaponTypes[general.weapon].name, 93, 140, 20);
			g.drawString(GameData.weaponTypes[general.armor].name, 140, 140, 20);
		}

		g.drawImage(ImageBank.selectorImage, 44 + this.column * 48, 171, 20);
	}

	public final void drawMainMenu(Graphics g)
	{
		g.drawImage(this.mainMenuImage, 33, 111, 20);
		g.drawImage(ImageBank.selectorImage, 57, 102 + 20 * this.cursor, 20);
	}

	public final void drawSubMenu(Graphics g)
	{
		g.drawImage(this.backgroundImage, 0, 0, 20);
		g.drawImage(this.subMenuImage, 33, 111, 20);
		g.drawImage(ImageBank.selectorImage, 52, 105 + 15 * this.cursor, 20);
	}

	public final void drawTitle(Graphics g)
	{
		g.drawImage(this.backgroundImage, 0, 0, 20);
		g.drawImage(ImageBank.selectorImage, 57, 107 + 15 * this.cursor, 20);
	}

	/**
	 * The negative codes are device key codes, each paired with a numeric keypad key. Down stops
	 * the cursor at 4 in the menus and at 8 in the ruler list.
	 */
	public final void keyPressed(int key)
	{
		if (!this.inputEnabled) { return; }

		// The key that closes a message does nothing else.
		if (this.messageShown)
		{
			this.messageShown = false;
			repaint();
			return;
		}

		switch (key)
		{
			case -7:
				if (this.state == 1)
				{
					this.cursor = 1;
					this.inSubMenu = false;
					this.state = 0;
					break;
				}
				// Outside state 1 this key is ignored, and no repaint is done.
				return;
			case -5:
			case KEY_NUM5:
				confirm();
				break;
			case -2:
			case KEY_NUM8:
				if ((this.state < 2) && (this.cursor < 4))
				{
					this.cursor++;
				}
				if ((this.state == 2) && (this.cursor < 8))
				{
					this.cursor++;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (this.cursor > 1)
				{
					this.cursor--;
				}
				break;
			case -4:
			case -3:
			case KEY_NUM4:
			case KEY_NUM6:
				if (this.state == 2)
				{
					this.column ^= 1;
				}
				break;
		}
		repaint();
	}

	/**
	 * Acts on the fire key for the current state; keyPressed repaints after every call, even when
	 * this returns early.
	 */
	public final void confirm()
	{
		switch (this.state)
		{
			case 0:
				if (this.cursor == 3)
				{
					this.game.quit();
				}
				else if (this.cursor == 1)
				{
					this.state++;
				}
				else if (this.cursor == 2)
				{
					// Input is off only while the ArmyScreen is built and made current.
					this.inputEnabled = false;
					ArmyScreen armyScreen = new ArmyScreen(this.game);
					Display.getDisplay(this.game).setCurrent(armyScreen);
					this.inputEnabled = true;
				}
				else if (this.cursor == 4)
				{
					this.state++;
					this.inSubMenu = true;
				}
				// Every title choice resets the cursor to the first entry of the next screen.
				this.cursor = 1;
				break;
			case 1:
				if (this.inSubMenu)
				{
					if (this.cursor == 4)
					{
						this.inSubMenu = false;
						this.state--;
						this.cursor = 1;
						repaint();
						return;
					}
					else if (this.cursor == 1)
					{
						// At most three custom generals can exist; a fourth is refused with a
						// message.
						if (GameData.customCount == 3)
						{
							this.messageShown = true;
							this.message = "武将数额已满!";
							repaint();
							return;
						}
						// After the form is shown, control falls through to the same mode and
						// state change as the main menu.
						DeployScreen setup = new DeployScreen(this.game, this.cursor);
						setup.showForm();
					}
					else
					{
						// Entries 2 and 3 do nothing.
						return;
					}
				}
				GameData.mode = 2;
				this.cursor = 1;
				this.state++;
				break;
			case 2:
				if (this.column == 0)
				{
					if (this.cursor == 8)
					{
						if (GameData.customCount == 0)
						{
							this.messageShown = true;
							this.message = "尚无创建新武将!";
							return;
						}
						// Custom generals are stored from index 229 on
						General[] customGenerals = new General[GameData.customCount];
						// With customCount 2, entries 229 and 230 are copied.
						for (byte i = 0; i < GameData.customCount; i++)
						{
							customGenerals[i] = GameData.generals[229 + i];
						}
						RulerSelectCanvas selector = new RulerSelectCanvas(customGenerals, GameData.customCount, this.game);
						Display.getDisplay(this.game).setCurrent(selector);
						return;
					}
					// From here input stays off: images no longer needed are dropped, state 3
					// shows the splash, and the new thread takes over with the chosen faction.
					this.inputEnabled = false;
					this.selectedFaction = GameData.factions[this.cursor];
					this.rulerListBackground = null;
					this.cursorImage = null;
					this.backgroundImage = null;
					this.mainMenuImage = null;
					this.state++;
					GameThread thread = new GameThread(this.game, this.selectedFaction);
					thread.start();
				}
				else
				{
					// Column 1 returns to the title with cursor and column reset.
					this.cursor = 1;
					this.column = 0;
					this.state = 0;
				}
				break;
		}
	}
}
