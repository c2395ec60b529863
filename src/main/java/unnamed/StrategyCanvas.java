/*
 * Shows the strategic map as a grid of 32 rows by 29 columns of 6-pixel cells, with a cursor, a
 * bottom info line and modal alert messages, and turns cursor picks into commands for GameMain.
 * The mode field decides which city confirm accepts. An accepted pick goes to
 * controller.setTargetCity with flag 0, and cancel sends sourceCity back with flag 1. Keys and the
 * cursor are live only on the player's faction's turn or in mode 112. The show methods set an
 * alert flag and message that a later key press clears.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class StrategyCanvas extends GameCanvas {
   public GameMain controller;
   public City sourceCity = null;
   public City targetCity = null;
   /**
    * Modes handled by confirm: 0 picks an own city as the source; 1 and 12 an adjacent city of the
    * same owner; 3 an adjacent, non-allied city of another owner; 4 any city; 20 and 21 an owned
    * city of another owner; 111 and 112 an own city during successor choice.
    */
   public byte mode = 0;
   public boolean allianceAlert = false;
   public boolean lordDeathAlert = false;
   public boolean newsAlert = false;
   public String message;
   /**
    * The move methods keep cursorX within 0 to 28 and cursorY within 0 to 29, and together the two
    * index GameData.cityGrid[cursorY][cursorX].
    */
   public byte cursorX;
   public byte cursorY;
   public String infoText = "";

   public StrategyCanvas(GameMain controller) {
      super(false);
      this.setFullScreenMode(true);
      this.controller = controller;
   }

   public final void paint(Graphics g) {
      this.drawScreen(g);
   }

   public final void keyPressed(int keyCode) {
      // Dismissing these two alerts calls notifyWaiters on the game thread, and the same key still
      // falls through to the command handling below.
      if(this.allianceAlert || this.newsAlert) {
         this.newsAlert = false;
         this.allianceAlert = false;
         this.controller.gameThread.notifyWaiters();
      }

      // A lord-death alert is dismissed without notifying the game thread, and the key press that
      // dismisses it is consumed.
      if(this.lordDeathAlert) {
         this.lordDeathAlert = false;
         this.repaint();
      } else {
         // only the player's own turn (or successor choice) accepts input
         if(this.controller.gameThread.currentFaction.factionId == this.controller.faction.factionId || this.mode == 112) {
            switch(keyCode) {
            case -7:
               this.cancel();
               break;
            case -5:
            case KEY_NUM5:
               this.confirm();
               break;
            case -4:
            case KEY_NUM6:
               this.moveRight();
               break;
            case -3:
            case KEY_NUM4:
               this.moveLeft();
               break;
            case -2:
            case KEY_NUM8:
               this.moveDown();
               break;
            case -1:
            case KEY_NUM2:
               this.moveUp();
            }

            // Rebuilt after every accepted key so the bottom line names the city now under the
            // cursor.
            this.updateInfoText();
            this.repaint();
         }
      }
   }

   /**
    * Each show method only sets a flag and message; drawScreen draws the alert on its next paint.
    */
   public final void showAllianceCancelled(Faction faction) {
      this.allianceAlert = true;
      this.message = (new StringBuffer()).append(faction.name).append("　同盟解除!").toString();
   }

   public final void showLordDeath(Faction faction) {
      this.lordDeathAlert = true;
      this.message = (new StringBuffer()).append(faction.name).append("　君主死亡!").toString();
   }

   public final void showNegotiation(short general) {
      this.newsAlert = true;
      this.message = (new StringBuffer()).append(GameData.generals[general].name).append("正与敌方会谈中...").toString();
   }

   public final void showBetrayal(short general, short lord) {
      this.newsAlert = true;
      this.message = (new StringBuffer()).append("糟了,").append(GameData.generals[general].name).append("投奔了").append(GameData.generals[lord].name).toString();
   }

   public final void showFactionDestroyed(short lord) {
      this.newsAlert = true;
      this.message = (new StringBuffer()).append(GameData.generals[lord].name).append(" 势力灭亡了!").toString();
   }

   public final void showSuccession(short lord, short successor) {
      this.newsAlert = true;
      this.message = (new StringBuffer()).append(GameData.generals[lord].name).append("死亡,新君主 ").append(GameData.generals[successor].name).append("继位!").toString();
   }

   public final void drawAlert(Graphics g) {
      // Anchor 17 centres both the frame and the message on x 88, with the message 15 pixels below
      // the frame's top.
      g.drawImage(ImageBank.messageFrame, 88, 50, 17);
      g.setColor(16777215);
      g.drawString(this.message, 88, 65, 17);
   }

   public final void drawMap(Graphics g) {
      for(byte row = 0; row < 32; ++row) {
         for(byte col = 0; col < 29; ++col) {
            // A positive grid value is a city id. The cell at row 2, col 5 is drawn at x 30, y 12.
            if(GameData.cityGrid[row][col] > 0) {
               if(GameData.cities[GameData.cityGrid[row][col]].ownerId > 0) {
                  // Factions 1 to 8 are matched by id; factions[0] is never checked here, and
                  // owner 0 gets factionMarkers[0].
                  for(byte factionIndex = 1; factionIndex < 9; ++factionIndex) {
                     if(GameData.cities[GameData.cityGrid[row][col]].ownerId == GameData.factions[factionIndex].ownerId) {
                        g.drawImage(ImageBank.factionMarkers[GameData.factions[factionIndex].factionId], col * 6, row * 6, 20);
                     }
                  }
               } else {
                  g.drawImage(ImageBank.factionMarkers[0], col * 6, row * 6, 20);
               }
            }
         }
      }

   }

   public final void drawScreen(Graphics g) {
      // The info line is recomputed on every paint: city details on the player's turn, otherwise
      // the name of the faction now moving.
      if(this.controller.gameThread.currentFaction.factionId == this.controller.faction.factionId) {
         this.updateInfoText();
      } else {
         this.showOtherTurnText();
      }

      g.drawImage(ImageBank.mapBackground, 0, 0, 20);
      // drawDate sets no colour of its own, so this setColor also colours the date.
      g.setColor(16275794);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      // Mode 4 uses menuItems[3][3] and menuCategories[3] as its title.
      if(this.mode == 4) {
         GameText.drawMenuTitle(g, (byte)3, (byte)3);
      } else if(this.mode != 111 && this.mode != 112) {
         GameText.drawDate(g);
      } else {
         g.drawString("选新君主继任", 8, 4, 20);
      }

      this.drawMap(g);
      this.drawInfoText(g);
      if(this.controller.gameThread.currentFaction.factionId == this.controller.faction.factionId || this.mode == 112) {
         // The +3 offset places the cursor image 3 pixels into its cell.
         g.drawImage(ImageBank.mapCursorImage, this.cursorX * 6 + 3, this.cursorY * 6 + 3, 20);
      }

      if(this.allianceAlert || this.lordDeathAlert || this.newsAlert) {
         this.drawAlert(g);
      }

   }

   public final void drawInfoText(Graphics g) {
      g.setColor(16777215);
      g.drawString(this.infoText, 88, 192, 17);
   }

   public final void updateInfoText() {
      // The text starts as 城池: plus the city name, then adds 君主: and lordName when the city is
      // owned, then (盟) when GameData.isAllied holds. An empty cell gives the attack prompt in
      // mode 3 and the general prompt otherwise.
      if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
         this.infoText = (new StringBuffer()).append("城池: ").append(GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]].name).toString();
         if(GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]].ownerId > 0) {
            this.infoText = (new StringBuffer()).append(this.infoText).append(" 君主:").append(GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]].lordName).toString();
         }

         if(GameData.isAllied(GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]])) {
            this.infoText = (new StringBuffer()).append(this.infoText).append("(盟)").toString();
         }
      } else if(this.mode == 3) {
         this.infoText = "欲攻打何城?";
      } else {
         this.infoText = "对何州郡下令";
      }
   }

   public final void showOtherTurnText() {
      this.infoText = (new StringBuffer()).append(this.controller.gameThread.currentFaction.name).append(" 战略中.....").toString();
   }

   public final void selectCity(City city) {
      this.sourceCity = city;
      if(this.sourceCity == null) {
         return;
      }

      // The break leaves only the column loop, so the scan goes on through later rows. The cursor
      // ends on the leftmost matching cell of the last row that holds the id. A null city leaves
      // the cursor where it was.
      for(byte row = 0; row < 32; ++row) {
         for(byte col = 0; col < 29; ++col) {
            if(GameData.cityGrid[row][col] == this.sourceCity.cityId) {
               this.cursorX = col;
               this.cursorY = row;
               break;
            }
         }
      }

   }

   public final void moveLeft() {
      if(this.cursorX > 0) {
         --this.cursorX;
      }

   }

   public final void moveRight() {
      if(this.cursorX < 28) {
         ++this.cursorX;
      }

   }

   public final void moveUp() {
      if(this.cursorY > 0) {
         --this.cursorY;
      }

   }

   public final void moveDown() {
      if(this.cursorY < 29) {
         ++this.cursorY;
      }

   }

   public final void confirm() {
      switch(this.mode) {
      case 0:
         // Accepts only a city owned by the player's faction, and records it as sourceCity before
         // passing it on.
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0 && this.controller.faction.ownerId == GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]].ownerId) {
            this.sourceCity = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            this.controller.setTargetCity(this.sourceCity, 0);
         }
         break;
      case 1:
      case 12:
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
            City city = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            // Modes 1, 3, 12, 20 and 21 read sourceCity, so a source must be chosen before any of
            // these modes is entered.
            if(this.sourceCity != city && this.sourceCity.ownerId == city.ownerId && GameData.areAdjacent(this.sourceCity, city)) {
               this.controller.setTargetCity(city, 0);
            }
         }
         break;
      case 3:
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
            this.targetCity = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            // An unowned city has ownerId 0, so it passes the different-owner test whenever the
            // source is owned.
            if(this.sourceCity.ownerId != this.targetCity.ownerId && GameData.areAdjacent(this.sourceCity, this.targetCity) && !GameData.isAllied(this.targetCity)) {
               this.controller.setTargetCity(this.targetCity, 0);
            }
         }
         break;
      case 4:
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
            this.targetCity = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            this.controller.setTargetCity(this.targetCity, 0);
         }
         break;
      case 20:
      case 21:
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
            this.targetCity = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            // The ownerId > 0 test rules out unowned cities here, unlike mode 3.
            if(this.targetCity.ownerId > 0 && this.sourceCity.ownerId != this.targetCity.ownerId) {
               this.controller.setTargetCity(this.targetCity, 0);
            }
         }
         break;
      case 111:
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
            this.targetCity = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            if(this.targetCity.ownerId == this.controller.faction.ownerId) {
               this.controller.setTargetCity(this.targetCity, 0);
            }
         }
         break;
      case 112:
         if(GameData.cityGrid[this.cursorY][this.cursorX] > 0) {
            this.targetCity = GameData.cities[GameData.cityGrid[this.cursorY][this.cursorX]];
            // Leaves the pick in targetCity and calls notifyWaiters on the game thread instead of
            // calling setTargetCity.
            if(this.targetCity.ownerId == this.controller.faction.ownerId) {
               this.controller.gameThread.notifyWaiters();
            }
         }
      }

   }

   public final void cancel() {
      // Only a sub-mode with a source can be backed out of. Modes 111 and 112 cannot be cancelled,
      // and in mode 0 cancel does nothing.
      if(this.sourceCity != null && this.mode > 0 && this.mode != 111 && this.mode != 112) {
         this.mode = 0;
         this.controller.setTargetCity(this.sourceCity, 1);
      }

   }
}
