/*
 * Runs a two-stage troop screen for one city. First the player dials a four-digit recruit count
 * into reserve. Then the city's reserve troops are spread over its generals. keyPressed sends each
 * key to a move, select or soft-key handler and repaints, and paint picks drawOverview or
 * drawAssignPanel by the assigning flag. Every number is held as four single-digit bytes that
 * GameData.rules converts, steps and compares, and select drives the fixed order: confirm, apply
 * the gain, edit rows, confirm again, then hand control back through owner.advanceAfterChoice.
 * city must be set before the canvas is shown, because paint and every handler read it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TroopCanvas extends GameCanvas {
   public GameMain owner;
   public City city = null;
   /**
    * Recruit count being dialled, one decimal digit per byte. Index 0 is drawn rightmost, and
    * cursor indexes this array.
    */
   public byte[] reserve = new byte[]{0, 0, 0, 0};
   /**
    * One four-digit row per general, loaded from generals[i].troops when assign mode starts. Only
    * the first generalCount rows are used, so at most ten generals fit.
    */
   public byte[][] allocations = new byte[10][4];
   /**
    * Digit position changed by up and down in both modes. It is reset to 0 when recruitment is
    * accepted and whenever a row edit ends.
    */
   public byte cursor = 0;
   public byte confirmChoice = 0;
   public boolean confirming = false;
   public boolean assigning = false;
   /**
    * select always switches digitEditing and browsing together, so exactly one of them is true.
    */
   public boolean digitEditing = false;
   public boolean browsing = true;
   /**
    * Ranges from 0 to generalCount. The value generalCount selects the confirm row.
    */
   public byte rowIndex = 0;
   /**
    * Reserve troops not yet given to a general. It starts from city.reserveTroops and is written
    * back to it on accept.
    */
   public short remaining = 0;
   /**
    * Value of the edited row after its last accepted step, so each new step's difference can be
    * charged to remaining.
    */
   public short lastValue = 0;
   public Image background;
   public Image portrait;
   /**
    * Cleared after the final accept, and keyPressed then ignores every key.
    */
   public boolean active = true;

   public TroopCanvas(GameMain owner) {
      // Passing false keeps key events flowing to keyPressed.
      super(false);
      this.setFullScreenMode(true);
      this.owner = owner;
      this.background = ImageBank.loadImage("/lib88.jg");
      this.portrait = ImageBank.loadImage("/lib89.jg");
   }

   public final void paint(Graphics g) {
      if (this.assigning) {
         this.drawAssignPanel(g);
      } else {
         this.drawOverview(g);
      }

   }

   public final void keyPressed(int keyCode) {
      if (this.active) {
         switch(keyCode) {
         // This soft key leaves the screen with code 0 from assign mode and 1 from recruit mode.
         // These are the same codes select passes when it finishes or cancels.
         case -7:
            if (this.assigning) {
               this.owner.advanceAfterChoice(0);
            } else {
               this.owner.advanceAfterChoice(1);
            }

            System.gc();
            break;
         // This key and any unmapped key change nothing but still reach the repaint.
         case -6:
         default:
            break;
         case -5:
         case KEY_NUM5:
            this.select();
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
            this.selectDown();
            break;
         case -1:
         case KEY_NUM2:
            this.selectUp();
         }

         this.repaint();
      }
   }

   /**
    * Left/4 moves the digit cursor left, and right/6 in moveRight moves it right. While
    * confirming, either key toggles between the two buttons.
    */
   public final void moveLeft() {
      if (this.assigning) {
         if (this.digitEditing) {
            this.cursor = GameData.rules.incrementDigitIndex(this.cursor);
         }

         if (this.confirming) {
            this.confirmChoice ^= 1;
         }
      } else if (this.confirming) {
         this.confirmChoice ^= 1;
      } else {
         this.cursor = GameData.rules.incrementDigitIndex(this.cursor);
      }

   }

   /**
    * Mirror of moveLeft. In assign mode the cursor moves only while a row is being edited.
    */
   public final void moveRight() {
      if (this.assigning) {
         if (this.digitEditing) {
            this.cursor = GameData.rules.decrementDigitIndex(this.cursor);
         }

         if (this.confirming) {
            this.confirmChoice ^= 1;
         }
      } else if (this.confirming) {
         this.confirmChoice ^= 1;
      } else {
         this.cursor = GameData.rules.decrementDigitIndex(this.cursor);
      }

   }

   /**
    * Moves to the previous row while browsing, or raises the cursor digit of the edited row or of
    * the reserve. While confirming it does nothing.
    */
   public final void selectUp() {
      if (this.assigning && !this.confirming) {
         if (this.browsing) {
            this.previousRow();
         } else {
            GameData.rules.incrementDigit(this.allocations[this.rowIndex], this.cursor);
            int limit;
            // A row may grow by what is still unassigned plus its own current value, but never
            // past 1000. Example: remaining 300 and lastValue 200 give a limit of 500.
            if ((limit = this.remaining + this.lastValue) > 1000) {
               limit = 1000;
            }

            // undo the change when the new value exceeds the limit
            if (GameData.rules.isValueAbove(limit, this.allocations[this.rowIndex])) {
               GameData.rules.decrementDigit(this.allocations[this.rowIndex], this.cursor);
            }

            // Charges the step to remaining. Raising a row from 200 to 210 takes remaining from
            // 300 to 290, and an undone step charges zero.
            this.remaining -= GameData.rules.decodeDigits(this.allocations[this.rowIndex]) - this.lastValue;
            this.lastValue = GameData.rules.decodeDigits(this.allocations[this.rowIndex]);
         }
      } else if (!this.confirming) {
         // With reserveTroops at 9900 or more there is no room, so the reserve digits are not
         // touched.
         if (this.city.reserveTroops >= 9900) {
            return;
         }

         GameData.rules.incrementDigit(this.reserve, this.cursor);
         int limit;
         // The reserve is capped by three things: room below 9900, five per unit of money, and
         // city.population. Example: with reserveTroops 9000, money 100 and population 800, the limit is
         // min(900, 500, 800) = 500.
         if ((limit = 9900 - this.city.reserveTroops) > this.city.money * 5) {
            limit = this.city.money * 5;
         }

         if (limit > this.city.population) {
            limit = this.city.population;
         }

         if (GameData.rules.isValueAbove(limit, this.reserve)) {
            GameData.rules.decrementDigit(this.reserve, this.cursor);
         }
      }

   }

   /**
    * Counterpart of selectUp: moves to the next row while browsing, or lowers the cursor digit.
    */
   public final void selectDown() {
      if (this.assigning && !this.confirming) {
         if (this.browsing) {
            this.nextRow();
         } else {
            GameData.rules.decrementDigit(this.allocations[this.rowIndex], this.cursor);
            short newRemaining;
            // Lowering returns the difference to remaining, so going from 210 to 200 with
            // remaining 290 gives 300. The step is undone unless the new remaining stays within
            // 0..9900 and the row stays at or below 1000.
            if ((newRemaining = (short)(this.remaining - GameData.rules.decodeDigits(this.allocations[this.rowIndex]) + this.lastValue)) <= 9900 && GameData.rules.decodeDigits(this.allocations[this.rowIndex]) <= 1000 && newRemaining >= 0) {
               this.remaining = newRemaining;
               this.lastValue = GameData.rules.decodeDigits(this.allocations[this.rowIndex]);
            } else {
               GameData.rules.incrementDigit(this.allocations[this.rowIndex], this.cursor);
            }
         }
      } else if (!this.confirming) {
         // The same bounds as selectUp apply here, so a lowered digit that still breaks the cap
         // is raised back.
         if (this.city.reserveTroops >= 9900) {
            return;
         }

         GameData.rules.decrementDigit(this.reserve, this.cursor);
         int limit;
         if ((limit = 9900 - this.city.reserveTroops) > this.city.money * 5) {
            limit = this.city.money * 5;
         }

         if (limit > this.city.population) {
            limit = this.city.population;
         }

         if (GameData.rules.isValueAbove(limit, this.reserve)) {
            GameData.rules.incrementDigit(this.reserve, this.cursor);
         }
      }

   }

   /**
    * Handles select in both modes, as described at each branch below.
    */
   public final void select() {
      byte i;
      if (this.assigning) {
         // the row after the last general is the confirm entry
         if (!this.confirming && this.rowIndex == this.city.generalCount) {
            this.confirming = true;
            return;
         }

         if (this.confirming) {
            // confirmChoice 0 is the accept button. Any other value leaves the assignment without
            // writing back.
            if (this.confirmChoice == 0) {
               // troops is rebuilt as the sum of every general's troops, and the leftover
               // remaining goes back to reserveTroops.
               this.city.troops = 0;

               // Each general's troops are replaced by the decoded row, not added to.
               for(i = 0; i < this.city.generalCount; ++i) {
                  this.city.generals[i].troops = GameData.rules.decodeDigits(this.allocations[i]);
                  this.city.troops += this.city.generals[i].troops;
               }

               this.city.reserveTroops = this.remaining;
            }

            // keyPressed ignores all later keys, so this write-back cannot be repeated from the
            // keypad.
            this.active = false;
            this.owner.advanceAfterChoice(0);
            return;
         }

         // The first press on a general row starts editing and records the row's value as
         // lastValue. The next press ends editing.
         if (!this.digitEditing) {
            this.digitEditing = true;
            this.browsing = false;
            this.lastValue = GameData.rules.decodeDigits(this.allocations[this.rowIndex]);
            return;
         }

         this.cursor = 0;
         this.digitEditing = false;
         this.browsing = true;
      } else {
         // The first press in recruit mode opens the buttons. Up and down are ignored while they
         // are open.
         if (!this.confirming) {
            this.confirming = true;
            return;
         }

         // After recruitment, switch to assign mode and load each general's current troops as four
         // digits. remaining starts from the updated reserveTroops.
         if (this.confirmChoice == 0) {
            short amount = GameData.rules.decodeDigits(this.reserve);
            // applyGain receives the dialled count and the city. The reserve digits are left
            // unchanged.
            GameData.rules.applyGain(amount, this.city);
            this.cursor = 0;
            this.assigning = true;
            this.confirming = false;

            // Only the first generalCount rows of allocations are filled, so that count must
            // not exceed 10.
            for(i = 0; i < this.city.generalCount; ++i) {
               this.allocations[i] = GameData.rules.encodeDigits(this.city.generals[i].troops);
            }

            this.remaining = this.city.reserveTroops;
            return;
         }

         // Cancel in recruit mode leaves with code 1, the same as the soft key.
         this.owner.advanceAfterChoice(1);
      }

   }

   public final void nextRow() {
      // rowIndex may reach generalCount itself. That extra row is the confirm entry drawn
      // under the generals.
      if (this.rowIndex < this.city.generalCount) {
         ++this.rowIndex;
      }

   }

   /**
    * Stops at row 0.
    */
   public final void previousRow() {
      if (this.rowIndex > 0) {
         --this.rowIndex;
      }

   }

   /**
    * Recruit screen. It shows money, the summed troops of the generals and reserveTroops in white
    * at x 92, then the dialled digits in the highlight colour.
    */
   public final void drawOverview(Graphics g) {
      // Anchor 20 is TOP|LEFT.
      g.drawImage(this.background, 0, 0, 20);
      g.drawImage(this.portrait, 5, 35, 20);
      GameText.drawCenteredText(g, "20金 = 100兵");
      GameText.drawMenuTitle(g, (byte)0, (byte)2);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      g.drawString(String.valueOf(this.city.money), 92, 59, 20);
      g.drawString(String.valueOf(GameData.sumSoldiers(this.city.generals, this.city.generalCount)), 92, 80, 20);
      g.drawString(String.valueOf(this.city.reserveTroops), 92, 100, 20);
      // The pointer moves 7 pixels left per digit index, matching the digit columns. Cursor 0 puts
      // it at x 120, just left of digit 0, whose right edge is at 127.
      g.drawImage(ImageBank.pointerImage, 120 - 7 * this.cursor, 115, 20);
      g.setColor(16275794);

      for(byte digit = 0; digit < 4; ++digit) {
         // Anchor 24 is TOP|RIGHT, so digit d ends at x 127 - 7d.
         g.drawString(String.valueOf(this.reserve[digit]), 127 - 7 * digit, 121, 24);
      }

      if (this.confirming) {
         this.drawConfirmButtons(g);
      }

   }

   public final void drawConfirmButtons(Graphics g) {
      // confirmChoice 0 or 1 picks one of two buttons 45 pixels apart.
      g.drawImage(ImageBank.selectorImage, 47 + 45 * this.confirmChoice, 171, 20);
      g.drawImage(ImageBank.okButtonImage, 55, 166, 20);
      g.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
   }

   /**
    * Assign screen. It shows remaining at the bottom, then one line per general with name, troop
    * type and four digits. The highlight colour marks the selected row.
    */
   public final void drawAssignPanel(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      g.drawImage(this.background, 0, 0, 20);
      // Both images are loaded again on every paint of this panel.
      Image remainingIcon = ImageBank.loadImage("/lib96.jg");
      Image editFrame = ImageBank.loadImage("/lib97.jg");
      g.drawImage(remainingIcon, 122, 192, 20);
      g.drawString(String.valueOf(this.remaining), 140, 193, 20);
      // Anchor 17 is TOP|HCENTER, so the prompt is centred on x 60.
      g.drawString("请分配后备兵", 60, 192, 17);
      GameText.drawMenuTitle(g, (byte)0, (byte)2);
      // The selector steps 15 pixels per row. When rowIndex equals generalCount it sits beside the
      // confirm label below the last general.
      g.drawImage(ImageBank.selectorImage, 22, 33 + 15 * this.rowIndex, 20);

      for(byte row = 0; row < this.city.generalCount; ++row) {
         if (row == this.rowIndex) {
            g.setColor(16275794);
            if (this.digitEditing) {
               g.drawImage(editFrame, 122, 29 + 15 * row, 20);
               // The pointer is at 145 - 6 × cursor, one pixel left of the digit it marks, which
               // is drawn at 146 - 6 × index.
               g.drawImage(ImageBank.pointerImage, 145 - 6 * this.cursor, 24 + 15 * row, 20);
            }
         } else {
            g.setColor(16777215);
         }

         g.drawString(this.city.generals[row].name, 30, 30 + 15 * row, 20);
         // troopType is used directly as an index into GameText.troopTypes.
         g.drawString(GameText.troopTypes[this.city.generals[row].troopType], 80, 30 + 15 * row, 20);

         for(byte digit = 0; digit < 4; ++digit) {
            g.drawString(String.valueOf(this.allocations[row][digit]), 146 - 6 * digit, 30 + 15 * row, 20);
         }
      }

      g.setColor(16777215);
      // The confirm label takes the row just after the last general, the position nextRow allows
      // rowIndex to reach.
      g.drawString("决定", 30, 30 + 15 * this.city.generalCount, 20);
      if (this.confirming) {
         this.drawConfirmButtons(g);
      }

   }
}
