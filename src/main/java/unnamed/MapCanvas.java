/*
 * Draws a full-screen city screen in one of two states and turns key presses into controller
 * calls. In state 0 it shows the previewed city's stats under a six-entry menu bar; pressing up
 * opens a four-entry submenu for the current row, and confirm maps row and column to an action on
 * GameMain. In state 4 it shows the current city: a city whose owner id is above zero gets a
 * summary with an open/return selector and pageable general details, any other city a read-only
 * info page. paint and loadImages read both cities and screenState, so setCities should run before
 * setMode. Closing or returning clears the selection and hands screenState back to the controller.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

// 地图界面画布类,负责城市菜单的显示和详情界面
public final class MapCanvas extends GameCanvas {

	/**
	 * Receives every menu action and the closing hand-off; its currentCity and faction also feed
	 * the main menu's portrait and leader name.
	 */
	public GameMain controller;
	
	public City previewCity = null;	// 选中预览的城市
	public City currentCity = null;	// 当前所在城市
	public byte menuRow = 0;			// 主菜单当前行
	public byte menuCol =  0;			// 主菜单当前列
	public boolean inSubMenu = false;	// 是否在子菜单中
	/**
	 * Only 0 (main menu) and 4 (city screen) are drawn or handled by left and right; any other
	 * value paints nothing.
	 */
	public byte screenState = 0;  // 界面状态
	public byte heroIndex = 0;	// 当前查看的武将索引
	public boolean detailOpen = false;	// 是否打开详情
	/**
	 * Used only to quit from the last submenu entry.
	 */
	public Evsaria game;
	public MapCanvas(GameMain controller, Evsaria game){
        // Passing false keeps key events flowing to keyPressed instead of suppressing them.
        super(false);
        this.setFullScreenMode(true);
        this.controller = controller;
        this.game = game;
	}
	/**
	 * Reads screenState, so setMode assigns the state before calling this.
	 */
	public final void loadImages(){
        if(this.screenState == 0){
        	// governorPortrait comes from the controller's current city, not from this.currentCity.
        	governorPortrait = ImageBank.loadAvatarImage(controller.currentCity.governorId);
		}
        else if(this.screenState == 4){
        	detailBackground = ImageBank.loadImage("/lib85.jg");
            infoBackground = ImageBank.loadImage("/lib86.jg");
            heroBackground = ImageBank.loadImage("/lib87.jg");
            // The portrait count is taken from generalCount, so generals must hold at least
            // that many entries.
            heroPortraits = new Image[this.currentCity.generalCount];
            for(byte i=0;i<this.currentCity.generalCount;i++){
            	heroPortraits[i] = ImageBank.loadAvatarImage(this.currentCity.generals[i].id);
            }
        }
		// Track 1 is restarted on every load, whichever state is shown, by playTrack followed by
		// startPlayback.
		GameData.sound.currentTrack = 1;
		GameData.sound.playTrack(GameData.sound.currentTrack);
		GameData.sound.startPlayback();
    }

	/**
	 * Clears the city screen's state and both cities but keeps menuRow, menuCol and inSubMenu, so
	 * the main menu cursor stays where it was.
	 */
	public final void resetSelection() {
		detailOpen = false;
		heroIndex = 0;
		previewCity = null;
		currentCity = null;
		detailToggle = 0;
	}
	public final void paint(Graphics g){
		switch (screenState) {
			case 0:
				drawMainMenu(g);
				break;
			case 4:
				// An owner id above zero selects the summary and general pages; otherwise the
				// read-only page is drawn.
				if (currentCity.ownerId > 0) {
						drawDetailView(g);
				} else {
					drawCityInfo(g);
					// Because every repaint forces detailToggle back to 1, confirm on this page
					// always takes handleDetailKey's return path, even if left or right flipped it
					// just before.
					detailToggle = 1;
				}
				break;
		}
	}
	/**
	 * Each arrow has a digit-key twin (2, 4, 6, 8), and 5 doubles the confirm key.
	 */
	public final void keyPressed(int keyCode){
		switch (keyCode) {
			case -7: // 关闭菜单
				closeMenu();
				break;
			case -5: // 确认
			case KEY_NUM5:
				confirmSelection();
				break;
			case -4: // 右移
			case KEY_NUM6:
				if (this.screenState == 0) {
					moveMenuRight();
				} else if(this.screenState == 4){
					// XOR flips between 0 and 1, so left and right both just switch the two-entry
					// selector.
					detailToggle ^= 1;
				}
				break;
			case -3: // 左移
			case KEY_NUM4:
				if (this.screenState == 0) {
					moveMenuLeft();
				} else if(this.screenState == 4){
					detailToggle ^= 1;
				}
				break;
			case -2: // 下移
			case KEY_NUM8:
				// Paging stops at the last general (generalCount - 1); otherwise this key
				// leaves the submenu and resets the column.
				if (this.screenState == 4 && ((heroIndex < currentCity.generalCount-1) && detailOpen)) {
					heroIndex++;
				}
				else{
					// On the city screen this branch also clears inSubMenu and menuCol, which only
					// the main menu draws.
					this.inSubMenu = false;
					this.menuCol = 0;
				}
				break;
			case -1: // 上移
			case KEY_NUM2:
				// Paging up stops at the first general; otherwise up opens the submenu for the
				// current row.
				if (this.screenState == 4 && ((heroIndex > 0) && detailOpen)) {
					heroIndex--;
				}
				else{
					this.inSubMenu = true;
				}
				break;
			default:
				break;
		}
		// Repainting after every key, handled or not, lets paint show the new state.
		this.repaint();
	}
	/**
	 * Layers panel, shadow and menu bar, then the row cursor, portrait and stats, with the submenu
	 * drawn last so it lies over them.
	 */
	public final void drawMainMenu(Graphics g) {
		g.drawImage(ImageBank.panelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ImageBank.shadowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ImageBank.menuBarImage, 0, 189, Graphics.LEFT | Graphics.TOP);
		// Cursor x is 7 + 27 × menuRow: row 0 at 7, row 5 at 142.
		g.drawImage(ImageBank.menuCursorImage, 7 + 27 * this.menuRow, 191, Graphics.LEFT | Graphics.TOP);
		g.drawImage(governorPortrait, 105, 53, Graphics.LEFT | Graphics.TOP);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawCityStats(g);
		if (this.inSubMenu) {
			drawSubMenu(g);
		}
	}
	public Image governorPortrait;
	/**
	 * Read-only page for a city whose owner id is not above zero; unlike the summary it shows no
	 * lord or governor.
	 */
	public final void drawCityInfo(Graphics g) {
		g.drawImage(ImageBank.panelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(infoBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		GameText.drawMenuTitle(g, (byte) 3, (byte) 3);
		GameText.drawCenteredText(g, "城市基本信息");
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Anchor 17 is HCENTER | TOP (1 + 16), so each value is centred on its x.
		g.drawString(currentCity.name,77,37,17);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(String.valueOf(currentCity.rule), 76, 89, 17);
		// Integer division truncates: population 23,456 shows 23 and troops 1,250 show 12.
		int populationThousands = currentCity.population / 1000;
		int troopsHundreds = currentCity.troops / 100;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.drawString(String.valueOf(populationThousands), 64, 109, 17);
		g.drawString(String.valueOf(currentCity.generalCount), 99, 109, 17);
		g.drawString(String.valueOf(troopsHundreds), 136, 109, 17);
		g.drawString(String.valueOf(currentCity.agriculture), 64, 123, 17);
		g.drawString(String.valueOf(currentCity.commerce), 99, 123, 17);
		g.drawString(String.valueOf(currentCity.disasterPrevention), 136, 123, 17);
		g.drawString(String.valueOf(currentCity.money), 70, 137, 17);
		g.drawString(String.valueOf(currentCity.food), 130, 137, 17);
	}

	/**
	 * Fills the main menu's stats from previewCity; the leader name comes from the controller's
	 * faction, not from the city.
	 */
	public final void drawCityStats(Graphics g) {
		// 0xF85952 colours the date and leader name; white is set afterwards for the city fields.
		g.setColor(0xF85952);
		GameText.drawDate(g);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		String leaderName = controller.faction.name;		
		g.drawString(leaderName,135,37,17);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(previewCity.name,77,37,17);
		g.drawString(previewCity.lordName, 76, 57, 17);
		g.drawString(previewCity.governorName, 76, 73, 17);
		g.drawString(String.valueOf(previewCity.rule), 76, 89, 17);

		int populationThousands = previewCity.population / 1000;
		int troopsHundreds = previewCity.troops / 100;

		g.drawString(String.valueOf(populationThousands), 65, 110, 17);
		g.drawString(String.valueOf(previewCity.generalCount), 98, 110, 17);
		g.drawString(String.valueOf(troopsHundreds), 135, 110, 17);
		g.drawString(String.valueOf(previewCity.agriculture), 65, 124, 17);
		g.drawString(String.valueOf(previewCity.commerce), 98, 124, 17);
		g.drawString(String.valueOf(previewCity.disasterPrevention), 135, 124, 17);
		g.drawString(String.valueOf(previewCity.money), 70, 139, 17);
		g.drawString(String.valueOf(previewCity.food), 125, 139, 17);
	}

	/**
	 * The submenu image is picked by menuRow, so subMenuImages needs an entry for rows 0 to 5; the
	 * column cursor sits at 39 + 26 × menuCol, from 39 to 117.
	 */
	public final void drawSubMenu(Graphics g) {
		g.drawImage(ImageBank.subMenuImages[this.menuRow], 30, 171, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ImageBank.menuCursorImage, 39 + 26 * this.menuCol, 173, Graphics.LEFT | Graphics.TOP);
	}

	public Image detailBackground;

	public Image infoBackground;

	public Image heroBackground;

	public Image[] heroPortraits;

	public final void drawDetailView(Graphics g) {
		g.drawImage(ImageBank.panelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (detailOpen) {
			drawHeroDetail(g, this.currentCity);
		} else {
			drawOwnedCityInfo(g);
		}
	}

	public byte detailToggle = 0; // 详情界面选项:0 打开详情,1 返回

	/**
	 * Summary for an owned city; it draws heroPortraits[0], so the city needs at least one
	 * general.
	 */
	public final void drawOwnedCityInfo(Graphics g) {

		g.drawImage(heroBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(heroPortraits[0], 105, 53, Graphics.LEFT | Graphics.TOP);
		GameText.drawMenuTitle(g, (byte) 3, (byte) 3);
		GameText.drawCenteredText(g, "城市基本信息");
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(currentCity.name,77,36,17);
		g.drawString(currentCity.lordName, 77, 56, 17);
		g.drawString(currentCity.governorName, 77, 72, 17);
		g.drawString(String.valueOf(currentCity.rule), 76, 89, 17);

		int populationThousands = currentCity.population / 1000;
		int troopsHundreds = currentCity.troops / 100;

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.drawString(String.valueOf(populationThousands), 64, 106, 17);
		g.drawString(String.valueOf(currentCity.generalCount), 99, 106, 17);
		g.drawString(String.valueOf(troopsHundreds), 136, 106, 17);
		g.drawString(String.valueOf(currentCity.agriculture), 64, 120, 17);
		g.drawString(String.valueOf(currentCity.commerce), 99, 120, 17);
		g.drawString(String.valueOf(currentCity.disasterPrevention), 136, 120, 17);
		g.drawString(String.valueOf(currentCity.money), 70, 134, 17);
		g.drawString(String.valueOf(currentCity.food), 130, 134, 17);

		// Selector x is 42 + 48 × detailToggle: 42 for open, 90 for return.
		g.drawImage(ImageBank.selectorImage, 42 + detailToggle * 48, 171, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Shows the general at heroIndex, which keyPressed keeps between 0 and generalCount - 1.
	 */
	public final void drawHeroDetail(Graphics g, City city) {
		g.drawImage(detailBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		GameText.drawMenuTitle(g, (byte) 3, (byte) 3);
		GameText.drawCenteredText(g, "该城武将信息,上下键翻页");
		g.drawImage(heroPortraits[heroIndex], 35, 34, Graphics.LEFT | Graphics.TOP);
		// heroIndex stays below generalCount, matching the heroPortraits array.
		General hero = currentCity.generals[heroIndex];
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(0xFFFFFF);
		g.drawString(hero.name, 100,49,20);
		g.setColor(0xF85952);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("LV. "+String.valueOf(hero.level),115,70,20);
		g.drawString(String.valueOf(hero.strength),60,91,20);
		g.drawString(String.valueOf(hero.intellect),115,91,20);
		g.drawString(String.valueOf(hero.health),60,108,20);
		g.drawString(String.valueOf(hero.command),115,108,20);
		g.drawString(String.valueOf(hero.troops),60,125,20);
		// Rank points are shown in hundreds, truncated: 1,250 shows 12.
		g.drawString(String.valueOf(hero.rankPoints/100),115,125,20);
		// hero.weapon and hero.armor index GameData.weaponTypes directly.
		g.drawString(GameData.weaponTypes[hero.weapon].name,55,140,20);
		g.drawString(GameData.weaponTypes[hero.armor].name,110,140,20);
		g.drawImage(ImageBank.selectorImage, 42 + 48 * detailToggle, 171, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Wraps around: left from row 0 goes to row 5, and left from column 0 goes to column 3;
	 * inSubMenu picks which index moves.
	 */
	public final void moveMenuLeft() {

		if (!this.inSubMenu) {
			if (this.menuRow > 0) {
				this.menuRow--;
			}
			else
				this.menuRow = 5;
		} else {
			if (this.menuCol > 0) {
				this.menuCol--;
			}
			else
				this.menuCol = 3;
		}
	}

	/**
	 * Mirror of moveMenuLeft: row 5 wraps to 0 and column 3 wraps to 0.
	 */
	public final void moveMenuRight() {

		if (!this.inSubMenu) {
			if (this.menuRow < 5) {
				this.menuRow++;
			}
			else
				this.menuRow = 0;
		} else {
			if (this.menuCol < 3) {
				this.menuCol++;
			}
			else
				this.menuCol = 0;
		}
	}

	/**
	 * Only the submenu acts. Each (row, column) pair maps to one controller call with its own
	 * action code. Row 5 column 2 opens the options, and row 5 column 3 quits the game.
	 */
	public final void confirmSelection() {
		// On the city screen confirm goes to handleDetailKey instead of the menu table.
		if (this.screenState == 4) {
			handleDetailKey();
			return;
		}
		// Outside the submenu no branch matches, so confirm on the bar alone only reaches the gc
		// call.
		if (this.inSubMenu && this.menuRow == 0 && this.menuCol == 0) {
			
			this.controller.startMove((byte) 1);
		}
		else if (this.inSubMenu && this.menuRow == 0 && this.menuCol == 1) {
			
			this.controller.startAttack((byte) 3);
		}
		else if (this.inSubMenu && this.menuRow == 0 && this.menuCol == 2) {
			
			this.controller.setActionType((byte) 2);
		}
		else if (this.inSubMenu && this.menuRow == 0 && this.menuCol == 3) {
			
			this.controller.startTransport((byte) 12);
		}
		else if (this.inSubMenu && this.menuRow == 1 && this.menuCol == 0) {
			
			this.controller.setActionType((byte) 6);
		}
		else if (this.inSubMenu && this.menuRow == 1 && this.menuCol == 1) {
			
			this.controller.startSearch((byte) 7);
		}
		else if (this.inSubMenu && this.menuRow == 1 && this.menuCol == 2) {
			
			this.controller.startReward((byte) 8);
		}
		else if (this.inSubMenu && this.menuRow == 1 && this.menuCol == 3) {
			
			this.controller.startAppoint((byte) 9);
		}
		else if (this.inSubMenu && this.menuRow == 2 && this.menuCol == 0) {
			
			this.controller.startInvest((byte) 10);
		}
		else if (this.inSubMenu && this.menuRow == 2 && this.menuCol == 1) {
			
			this.controller.startInvest((byte) 11);
		}
		else if (this.inSubMenu && this.menuRow == 2 && this.menuCol == 2) {
			
			this.controller.startInvest((byte) 13);
		}
		else if (this.inSubMenu && this.menuRow == 2 && this.menuCol == 3) {
			
			this.controller.startInvest((byte) 14);
		}
		else if (this.inSubMenu && this.menuRow == 3 && this.menuCol == 0) {
			
			this.controller.startAlliance((byte) 5);
		}
		else if (this.inSubMenu && this.menuRow == 3 && this.menuCol == 1) {
			
			this.controller.setActionType((byte) 20);
		}
		else if (this.inSubMenu && this.menuRow == 3 && this.menuCol == 2) {
			
			this.controller.startEnlist((byte) 21);
		}
		else if (this.inSubMenu && this.menuRow == 3 && this.menuCol == 3) {
			
			this.controller.setActionType((byte) 4);
		}
		else if (this.inSubMenu && this.menuRow == 4 && this.menuCol == 0) {
			
			this.controller.startFoodTrade((byte) 15);
		}
		else if (this.inSubMenu && this.menuRow == 4 && this.menuCol == 1) {
			
			this.controller.startWeaponPurchase((byte) 16);
		}
		else if (this.inSubMenu && this.menuRow == 4 && this.menuCol == 2) {
			
			this.controller.startStudy((byte) 18);
		}
		else if (this.inSubMenu && this.menuRow == 4 && this.menuCol == 3) {
			
			this.controller.startHeal((byte) 19);
		}
		else if (this.inSubMenu && this.menuRow == 5 && this.menuCol == 0) {
			
			this.controller.setActionType((byte) 22);
		}
		else if (this.inSubMenu && this.menuRow == 5 && this.menuCol == 1) {
			
			this.controller.setActionType((byte) 23);
		}
		else if (this.inSubMenu && this.menuRow == 5 && this.menuCol == 2) {
			
			this.controller.setActionType((byte) 24);
			}
		else if(this.inSubMenu && this.menuRow == 5 && this.menuCol == 3) {
			
			// The flag is set before notifyWaiters so a thread it wakes sees the exit request;
			// quit runs last.
			this.controller.gameThread.exitRequested=true;
			this.controller.gameThread.notifyWaiters();
			this.game.quit();
		}
		// Runs after every main-menu confirm, whether or not a branch matched.
		System.gc();
	}
    
	/**
	 * Soft key -7 path: clears the selection and passes screenState to the controller, as
	 * handleDetailKey's return path does.
	 */
	public final void closeMenu(){
        this.resetSelection();
        this.controller.setActionType(this.screenState);
    }
	
	public final void setCities(City previewCity,City city){
		// previewCity is drawn on the main menu and city on the detail screen.
		this.previewCity = previewCity;
		this.currentCity = city;
	}
	/**
	 * Assigns the state first because loadImages branches on it; for state 4, currentCity must
	 * already be set.
	 */
	public final void setMode(byte type){
		this.screenState = type;
		this.loadImages();
	}
	/**
	 * Closed with selector 0 opens the general pages; closed with 1 leaves; open always closes,
	 * and with 1 also leaves, so a second confirm on "return" is never needed.
	 */
	public final void handleDetailKey() {
		if (!this.detailOpen) {
			if (this.detailToggle == 0) {
				this.detailOpen = true;
			} else {
				this.resetSelection();
				this.controller.setActionType(this.screenState);
			}
		} else {
			this.detailOpen = false;
			if (this.detailToggle == 1) {
				this.resetSelection();
				this.controller.setActionType(this.screenState);
			}
		}
	}
}
