/*
 * Lets the player pick one general from a list as a new ruler, then confirm or cancel the choice.
 * Up and down move selectedRow over the generals plus one extra 决定 row. Fire on a general marks it
 * as the only selected one and records it. Fire on the extra row after a pick opens an OK/cancel
 * pair that left and right toggle. OK writes factions[8] from the chosen general and shows a new
 * CitySelectCanvas; cancel clears the marks and returns to GameData.mainCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

public final class RulerSelectCanvas extends GameCanvas {
   public General[] generals;
   public byte generalCount;
   public Evsaria midlet;
   public Image background;
   /**
    * Ranges from 0 to generalCount, where the value generalCount is the 决定 row rather than a
    * general.
    */
   public byte selectedRow = 0;
   public byte maxRow;
   /**
    * In handleSelection, 0 takes the OK branch and 1 takes the cancel branch.
    */
   public byte choice = 0;
   public boolean confirming = false;
   public General chosenGeneral = new General();
   /**
    * Stays 0 until a general has been marked, which stops the 决定 row from opening the confirm
    * buttons.
    */
   public byte selectStep;
   /**
    * Cleared once OK is taken; after that keyPressed ignores every key.
    */
   public boolean active = true;

   public RulerSelectCanvas(General[] generals, byte count, Evsaria midlet) {
      super(false);
      this.setFullScreenMode(true);
      this.background = ImageBank.loadImage("/lib13.jg");
      this.generals = generals;
      this.generalCount = count;
      this.midlet = midlet;
   }

   public final void paint(Graphics g) {
      this.drawScreen(g);
   }

   public final void keyPressed(int keyCode) {
      if(!this.active) {
         return;
      }

      switch(keyCode) {
      case -7:
         GameData.mainCanvas.state = 0;
         GameData.mainCanvas.inSubMenu = false;
         Display.getDisplay(this.midlet).setCurrent(GameData.mainCanvas);
         break;
      case -5:
      case KEY_NUM5:
         this.handleSelection(this.generals, this.generalCount);
         break;
      case -4:
      case -3:
      case KEY_NUM4:
      case KEY_NUM6:
         if(this.confirming) {
            // XOR flips between 0 and 1, so left and right both simply toggle.
            this.choice ^= 1;
         }
         break;
      case -2:
      case KEY_NUM8:
         // Refreshed from generalCount so the cursor can step one past the last general onto the
         // 决定 row. With 5 generals, rows 0 to 5 are reachable.
         this.maxRow = this.generalCount;
         if(!this.confirming && this.selectedRow < this.maxRow) {
            ++this.selectedRow;
         }
         break;
      case -1:
      case KEY_NUM2:
         if(!this.confirming && this.selectedRow > 0) {
            --this.selectedRow;
         }
      }

      this.repaint();
   }

   public final void drawScreen(Graphics g) {
      g.setColor(16777215);
      g.drawImage(this.background, 0, 0, 20);
      this.drawGeneralList(g, this.generals, this.generalCount);
      // The selector sits at x 8, left of the names at x 15, and 4 pixels lower than the row text
      // drawn at y 22 + 12 * row.
      g.drawImage(ImageBank.selectorImage, 8, 26 + 12 * this.selectedRow, 20);
      GameText.drawCenteredText(g, "选定新君主");
      if(this.confirming) {
         this.drawConfirmButtons(g);
      }

   }

   public final void drawConfirmButtons(Graphics g) {
      // Choice 0 puts the selector at x 47, just left of OK at 55; choice 1 puts it at 92, just
      // left of cancel at 100.
      g.drawImage(ImageBank.selectorImage, 47 + 45 * this.choice, 171, 20);
      g.drawImage(ImageBank.okButtonImage, 55, 166, 20);
      g.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
   }

   public final void drawGeneralList(Graphics g, General[] list, byte count) {
      for(byte row = 0; row < count; ++row) {
         if(list[row].selected) {
            g.setColor(13857888);
         } else {
            g.setColor(16777215);
         }

         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.drawString(list[row].name, 15, 22 + 12 * row, 20);
         g.drawString(String.valueOf(list[row].health), 68, 22 + 12 * row, 17);
         g.drawString(String.valueOf(list[row].strength), 91, 22 + 12 * row, 17);
         g.drawString(String.valueOf(list[row].intellect), 114, 22 + 12 * row, 17);
         g.drawString(String.valueOf(list[row].command), 137, 22 + 12 * row, 17);
         // The chosen ruler's loyalty is set to 100 on OK, so any value above 99 shows as --.
         if(list[row].loyalty > 99) {
            g.drawString("--", 160, 22 + 12 * row, 17);
         } else {
            g.drawString(String.valueOf(list[row].loyalty), 160, 22 + 12 * row, 17);
         }
      }

      // the row after the last general is the confirm entry
      if(this.selectedRow == count) {
         g.setColor(13857888);
      } else {
         g.setColor(16777215);
      }

      g.drawString("决定", 15, 22 + 12 * count, 20);
      g.setColor(16777215);
   }

   public final void handleSelection(General[] list, byte count) {
      if(!this.confirming) {
         // Each pass first tests for the 决定 row; otherwise it marks the highlighted general and
         // clears all others, so at most one stays marked. If the cursor is on 决定 before any pick,
         // every row falls into the clearing branch. With a count of 0 the loop never runs, so
         // confirming cannot start.
         for(byte row = 0; row < count; ++row) {
            if(this.selectedRow == count && this.selectStep > 0) {
               this.confirming = true;
            } else if(row == this.selectedRow) {
               list[row].selected = true;
               this.chosenGeneral = list[row];
               this.selectStep = 1;
            } else {
               list[row].selected = false;
            }
         }

      } else {
         if(this.choice == 0) {
            // Input is shut off before faction 8 is filled in and the display switches away.
            this.active = false;
            GameData.factions[8].factionId = 8;
            GameData.factions[8].ownerId = this.chosenGeneral.id;
            GameData.factions[8].cityCount = 1;
            GameData.factions[8].name = this.chosenGeneral.name;
            GameData.factions[8].generalCount = 0;
            this.chosenGeneral.loyalty = 100;
            CitySelectCanvas citySelect = new CitySelectCanvas(this.midlet);
            Display.getDisplay(this.midlet).setCurrent(citySelect);
         } else {
            for(byte row = 0; row < count; ++row) {
               list[row].selected = false;
            }

            GameData.mainCanvas.state = 0;
            GameData.mainCanvas.inSubMenu = false;
            GameData.mainCanvas.cursor = 1;
            Display.getDisplay(this.midlet).setCurrent(GameData.mainCanvas);
         }

      }
   }
}
