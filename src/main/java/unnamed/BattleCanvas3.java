/*
 * Runs a one-on-one duel between two generals on a full-screen canvas, where each paint call both
 * draws and advances the fight. keyPressed moves a six-slot command cursor during planning and
 * commits a choice. drawPlanning then plays the player's action, and afterwards the enemy's action
 * picked by BattleCalculator.chooseAction. Attack animations advance one frame per paint by
 * sleeping 20 ms and calling repaint, with attackStage and animFrame shared as their step
 * counters. When a general falls, surrenders or flees, pendingState holds the outcome until a key
 * copies it into phase. paint then writes the result to BattleStage and hands the display back to
 * returnScreen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

/**
 * Both sides' numbers come from static BattleCalculator fields (attacker, defender and their
 * attack and defense values), and the instance in combat supplies the per-action calculations.
 * Slots the player picks act with BattleCalculator.attacker, and enemy actions use
 * BattleCalculator.defender.
 */
public final class BattleCanvas3 extends GameCanvas {
   public Evsaria midlet;
   public BattleCanvas returnScreen;
   public BattleStage battle;
   public General commander;
   public BattleCalculator combat;
   /**
    * 0 while the duel runs. keyPressed sets 1, 2 or 3 from pendingState, and paint then closes the
    * battle through the matching case.
    */
   public byte phase;
   /**
    * Step of the current side's attack animation, 1 to 3. It is back at 1 whenever a side starts
    * acting.
    */
   public byte attackStage;
   /**
    * Frame counter within one stage. Each stage resets it to 0 when it finishes, so the next stage
    * starts from its first frame.
    */
   public byte animFrame;
   /**
    * Command slot 0..5 on a grid of three columns and two rows. drawPlanning runs 0..2 as attacks,
    * 3 through tryRecruit, 4 through tryEscape and 5 as an immediate pendingState 2.
    */
   public byte cursorIndex;
   /**
    * Set by chooseAction each time the turn passes to the enemy, and read only while subPhase is
    * not 0.
    */
   public byte enemyAction;
   /**
    * True while the cursor can move. It turns false once a command is committed, so the round
    * plays out through drawPlanning.
    */
   public boolean planningPhase;
   public byte subPhase;
   /**
    * Tells which side the pending or final outcome goes against. It is set together with
    * pendingState, and paint reads it when it turns the outcome into a result.
    */
   public boolean playerLost;
   // 1 = a general fell, 2 = surrender, 3 = retreat, 100 = message waiting for a key press
   public byte pendingState;
   public byte animStep;
   /**
    * 0 when the enemy struck the final blow and 1 when the player did. It shifts the fall
    * animation to where the attacking sprite stopped.
    */
   public byte lineIndex;
   /**
    * True between the first slot-3 selection and the paint in drawOutcome that commits it. It
    * stops the intro message from being shown twice in one planning turn.
    */
   public boolean persuasionPending;
   /**
    * Status line drawn at the bottom of the HUD. Each action replaces it.
    */
   public String message;
   /**
    * -1 when no reward notice is open. Values 0..4 select a line from rewardText.
    */
   public byte rewardIndex;

   /**
    * Only canvas state is reset here. BattleCalculator.setupBattle is called before the first
    * paint because drawHud reads BattleCalculator.attacker and defender.
    */
   public BattleCanvas3(Evsaria midlet, BattleCanvas returnScreen, BattleStage battle, General commander, General otherGeneral) {
      // false leaves game-key suppression off, so keyPressed still receives every key.
      super(false);
      this.combat = new BattleCalculator();
      this.phase = 0;
      this.attackStage = 1;
      this.animFrame = 0;
      this.cursorIndex = 0;
      this.enemyAction = 0;
      this.planningPhase = true;
      this.subPhase = 0;
      this.pendingState = 0;
      this.animStep = 0;
      this.lineIndex = 0;
      this.message = "请选择执行命令";
      this.rewardIndex = -1;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.returnScreen = returnScreen;
      this.battle = battle;
      this.commander = commander;
      BattleCalculator.setupBattle();
      GameData.sound.startPlayback();
   }

   /**
    * Each call draws one frame and may change state, so the duel advances only through repeated
    * repaints.
    */
   public final void paint(Graphics graphics) {
      switch(this.phase) {
      case 0:
         if (this.pendingState > 0) {
            this.drawOutcome(graphics);
         } else {
            this.drawPlanning(graphics);
         }
         break;
      case 1:
         if (this.playerLost) {
            // A fallen general gives resultCode 2 for a loss and 1 for a win. Phase 2 uses 4 and 3
            // in the same way.
            this.battle.resultCode = 2;
         } else {
            this.battle.resultCode = 1;
            this.rewardIndex = (byte)this.combat.grantReward();
         }

         // A reward is only rolled when the player has not lost. If none is rolled, control
         // returns at once. Otherwise it waits for keyPressed, which does the same handoff.
         if (this.rewardIndex < 0) {
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
            this.battle.finish();
         }

         System.gc();
         break;
      case 2:
         if (this.playerLost) {
            this.battle.resultCode = 4;
         } else {
            this.battle.resultCode = 3;
         }

         System.gc();
         Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
         this.battle.finish();
         break;
      case 3:
         if (this.playerLost) {
            // playerLost here means the player's side withdrew, so recordRetreat gets false. An
            // enemy retreat passes true.
            this.battle.recordRetreat(false);
         } else {
            this.battle.recordRetreat(true);
         }

         System.gc();
         Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
         this.battle.finish();
      }

      // Drawn after the switch so the notice lies over everything else. The anchor 17 centres the
      // frame and the text on x 88, and they stay until keyPressed clears rewardIndex.
      if (this.rewardIndex > -1) {
         String text = this.rewardText(this.rewardIndex);
         graphics.drawImage(ImageBank.messageFrame, 88, 50, 17);
         graphics.setColor(16777215);
         graphics.drawString(text, 88, 65, 17);
      }

   }

   /**
    * Maps reward indices 0..4 to fixed notice strings. Any other index yields null.
    */
   public final String rewardText(byte index) {
      switch(index) {
      case 0:
         return "获得兵器 青釭剑";
      case 1:
         return "获得防具 龙鳞宝铠";
      case 2:
         return "获得兵器 倚天剑";
      case 3:
         return "获得兵器 七星剑";
      case 4:
         return "获得兵器 龙牙刀";
      }

      return null;
   }

   /**
    * Keys are handled in priority order: an open reward notice first, then a pending outcome or
    * message, then cursor movement and selection. Every path except the reward one ends in
    * repaint.
    */
   public final void keyPressed(int keyCode) {
      if (this.rewardIndex > -1) {
         this.rewardIndex = -1;
         Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
         this.battle.finish();
         return;
      }

      // 100 only dismisses the message. phase stays 0, so the round goes on from whatever subPhase
      // and planningPhase were set.
      if (this.pendingState == 100) {
         this.pendingState = 0;
      } else if (this.pendingState > 0) {
         // Any other pending outcome becomes the phase, which the next paint turns into the battle
         // result.
         this.phase = this.pendingState;
      } else {
         switch(keyCode) {
         case -5:
         case Canvas.KEY_NUM5:
            // Choosing slot 5 does nothing while the commander's loyalty is exactly 100.
            if (this.cursorIndex == 5 && this.commander.loyalty == 100) {
               return;
            }

            // Choosing slot 3 during planning does not act right away on its first use. It shows a
            // message and sets pendingState to 2, and drawOutcome then clears the flag and
            // sends the choice into the action phase with cursorIndex 3.
            if (!this.persuasionPending && this.planningPhase && this.cursorIndex == 3) {
               this.pendingState = 2;
               this.persuasionPending = true;
               this.message = "良禽择木,何不趁此另投明主...";
               break;
            }

            // Leaving planning makes the next paint run the chosen slot through drawPlanning.
            this.planningPhase = false;
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // The cursor stops at 0 and 5 and does not wrap.
            if (this.planningPhase && this.cursorIndex < 5) {
               ++this.cursorIndex;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (this.planningPhase && this.cursorIndex > 0) {
               --this.cursorIndex;
            }
         }
      }

      this.repaint();
   }

   /**
    * Draws the outcome held in pendingState over the HUD. For a fallen general it plays a
    * three-frame fall (animStep 0..2, 20 ms apart, each frame requesting the next repaint) and
    * then holds the last frame until a key is pressed.
    */
   public final void drawOutcome(Graphics graphics) {
      this.drawHud(graphics);
      if (this.pendingState == 1) {
         if (!this.playerLost) {
            this.message = new StringBuffer().append(BattleCalculator.defender.name).append("战亡沙场.").toString();
            if (this.animStep < 3) {
               // With lineIndex 1 the victor is drawn at 5 + 68 = 73 and the fallen general at 51
               // + 64 = 115, which are the spots where a player's attack ends. With 0 they are 5
               // and 51, where the enemy's attack ends.
               graphics.drawImage(ImageBank.victorImages[0], 5 + 68 * this.lineIndex, 90, 20);
               graphics.drawImage(ImageBank.fallImagesAlt[this.animStep], 51 + 64 * this.lineIndex, 100, 20);
               ++this.animStep;

               try {
                  Thread.sleep(20L);
               } catch (Exception e) {
               }

               this.repaint();
               return;
            }

            graphics.drawImage(ImageBank.victorImages[0], 5 + 68 * this.lineIndex, 90, 20);
            graphics.drawImage(ImageBank.fallImagesAlt[2], 51 + 64 * this.lineIndex, 100, 20);
            return;
         }

         this.message = new StringBuffer().append(BattleCalculator.attacker.name).append("战亡沙场.").toString();
         if (this.animStep < 3) {
            graphics.drawImage(ImageBank.fallImages[this.animStep], 5 + 68 * this.lineIndex, 100, 20);
            graphics.drawImage(ImageBank.victorImages[1], 51 + 64 * this.lineIndex, 90, 20);
            ++this.animStep;

            try {
               Thread.sleep(20L);
            } catch (Exception e) {
            }

            this.repaint();
            return;
         }

         graphics.drawImage(ImageBank.fallImages[2], 5 + 68 * this.lineIndex, 100, 20);
         graphics.drawImage(ImageBank.victorImages[1], 51 + 64 * this.lineIndex, 90, 20);
         return;
      }

      if (this.pendingState == 2) {
         // This paint commits slot 3 as if it had been chosen again and clears pendingState. The
         // tryRecruit attempt itself runs on the following paint.
         if (this.persuasionPending) {
            graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
            graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
            this.persuasionPending = false;
            this.pendingState = 0;
            this.cursorIndex = 3;
            this.planningPhase = false;
            return;
         }

         if (!this.playerLost) {
            graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
            graphics.drawImage(ImageBank.surrenderImages[1], 115, 80, 20);
            return;
         }

         graphics.drawImage(ImageBank.surrenderImages[0], 5, 80, 20);
         graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
         return;
      }

      // A retreat outcome draws both figures from one image set, chosen by which side withdrew.
      if (this.pendingState == 3) {
         if (!this.playerLost) {
            graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
            graphics.drawImage(ImageBank.duelistImages[0], 115, 80, 20);
            return;
         }

         graphics.drawImage(ImageBank.duelistImagesAlt[0], 5, 80, 20);
         graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
         return;
      }

      // Reached for pendingState 100 and any other value: both generals are drawn standing under
      // the HUD message.
      graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
      graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
   }

   /**
    * In planning it draws the command grid. Otherwise it runs the committed command, first the
    * player's while subPhase is 0 and then the enemy's.
    */
   public final void drawPlanning(Graphics graphics) {
      this.drawHud(graphics);
      if (this.planningPhase) {
         graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
         graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
         graphics.drawImage(ImageBank.portraitFrame, 7, 126, 20);
         graphics.drawImage(ImageBank.loadAvatarImage(BattleCalculator.attacker.id), 12, 131, 20);
         // Slot 4, for example, gives column 1 and row 1, so the selector is drawn at x 97, y 166.
         int column = this.cursorIndex % 3;
         int row = this.cursorIndex / 3;
         graphics.drawImage(ImageBank.selectorImage, 60 + 37 * column, 142 + 24 * row, 20);
      } else {
         // subPhase 0 is the player's action and any other value is the enemy's. The value chosen
         // by chooseAction in enemyAction uses the same 0..5 meaning as cursorIndex.
         if (this.subPhase == 0) {
            switch(this.cursorIndex) {
            case 0:
            case 1:
            case 2:
               this.message = "攻击敌方中...";
               this.drawAttackPhase(graphics, this.attackStage, this.cursorIndex, false);
               return;
            case 3:
               // A successful recruit ends the duel at once as a pendingState 2 outcome, and no
               // enemy action is chosen.
               if (this.combat.tryRecruit(BattleCalculator.attacker, BattleCalculator.defender)) {
                  this.pendingState = 2;
                  this.playerLost = false;
                  this.message = "成功招降!";
                  this.repaint();
                  return;
               }

               this.pendingState = 100;
               this.message = "招降失败!";
               // After a failed slot-3 action, subPhase moves on so the enemy acts after the
               // message is dismissed, with an action chosen for this round.
               ++this.subPhase;
               this.enemyAction = this.combat.chooseAction(BattleCalculator.defender, BattleCalculator.attacker);
               this.repaint();
               return;
            case 4:
               if (this.combat.tryEscape(BattleCalculator.attacker, BattleCalculator.defender)) {
                  this.pendingState = 3;
                  this.playerLost = true;
                  this.message = "自军成功撤离!";
               } else {
                  this.pendingState = 100;
                  this.message = "撤退失败...";
               }

               // Whether the escape succeeds or fails, the turn passes and an enemy action is
               // chosen. On success, pendingState 3 takes over before that action can play.
               ++this.subPhase;
               this.enemyAction = this.combat.chooseAction(BattleCalculator.defender, BattleCalculator.attacker);
               this.repaint();
               return;
            case 5:
               // Slot 5 needs no roll. keyPressed has already refused it while the commander's
               // loyalty is 100.
               this.pendingState = 2;
               this.playerLost = true;
               this.message = "我方投降!";
               this.repaint();
               return;
            default:
               return;
            }
         }

         // The enemy's attacks reuse the player's animations with enemy set to true. The enemy's
         // other actions end the round right here.
         switch(this.enemyAction) {
         case 0:
         case 1:
         case 2:
            this.message = "敌方武将攻击中....";
            this.drawAttackPhase(graphics, this.attackStage, this.enemyAction, true);
            return;
         case 3:
            if (this.combat.tryRecruit(BattleCalculator.defender, BattleCalculator.attacker)) {
               this.pendingState = 2;
               this.playerLost = true;
               this.message = "成功招降!";
               this.repaint();
               return;
            }

            this.pendingState = 100;
            this.message = "招降失败!";
            // A failed enemy recruit reopens planning at slot 0, which shows once the message is
            // dismissed.
            this.cursorIndex = 0;
            this.planningPhase = true;
            this.subPhase = 0;
            this.repaint();
            return;
         case 4:
            if (this.combat.tryEscape(BattleCalculator.defender, BattleCalculator.attacker)) {
               this.pendingState = 3;
               this.playerLost = false;
               this.message = "敌方武将逃窜!";
            } else {
               this.pendingState = 100;
               this.message = "敌方遁逃失败!";
            }

            this.cursorIndex = 0;
            this.planningPhase = true;
            this.subPhase = 0;
            this.repaint();
            return;
         case 5:
            // Enemy slot 5 sets the same pendingState 2 outcome with playerLost false, so it
            // counts as the player's win.
            this.pendingState = 2;
            this.playerLost = false;
            this.message = "敌方武将归降!";
            this.repaint();
         }
      }

   }

   /**
    * Redraws the whole background each frame, then the names, health numbers, health bars and
    * status line. The anchor 20 places text by its top-left corner.
    */
   public final void drawHud(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.drawImage(ImageBank.duelBackground, 0, 0, 20);
      graphics.setColor(16777215);
      graphics.drawString(BattleCalculator.attacker.name, 10, 3, 20);
      // The health numbers sit between the names: the attacker's at x 80 and the defender's at x
      // 115.
      graphics.drawString(String.valueOf(BattleCalculator.attacker.health), 80, 3, 20);
      graphics.drawString(BattleCalculator.defender.name, 140, 3, 20);
      graphics.drawString(String.valueOf(BattleCalculator.defender.health), 115, 3, 20);
      graphics.drawString(this.message, 88, 192, 17);
      graphics.setColor(16275794);

      byte step;
      // Each bar has 100 steps squeezed into 67 columns by step * 2 / 3, so step 99 lands at 8 +
      // 66 = 74. Steps below the health value use the fill colour and the rest are white, so
      // health of 100 or more shows a full bar.
      for(step = 0; step < 100; ++step) {
         if (step < BattleCalculator.attacker.health) {
            graphics.setColor(16275794);
         } else {
            graphics.setColor(16777215);
         }

         graphics.drawLine(8 + step * 2 / 3, 23, 8 + step * 2 / 3, 28);
      }

      for(step = 0; step < 100; ++step) {
         if (step < BattleCalculator.defender.health) {
            graphics.setColor(16275794);
         } else {
            graphics.setColor(16777215);
         }

         // The defender's bar mirrors the attacker's, growing leftward from x 172 down to 106.
         graphics.drawLine(172 - step * 2 / 3, 23, 172 - step * 2 / 3, 28);
      }

   }

   /**
    * stage is attackStage. Stage 1 is an approach, stage 2 is the action chosen in the range
    * 0..2, and stage 3 is a return. The player's return resets it to 1 and hands over to the
    * enemy. The enemy's return resets it for the next round.
    */
   public final void drawAttackPhase(Graphics graphics, int stage, byte action, boolean enemy) {
      // The enemy starts on the right, so its approach moves left and its return moves right. The
      // player's moves are the reverse.
      if (stage == 1) {
         if (enemy) {
            this.drawMoveLeft(graphics, enemy);
         } else {
            this.drawMoveRight(graphics, enemy);
         }
      } else if (stage == 2) {
         switch(action) {
         case 0:
            this.drawArcherAttack(graphics, enemy);
            return;
         case 1:
            this.drawCavalryAttack(graphics, enemy);
            return;
         case 2:
            this.drawSoldierAttack(graphics, enemy);
         default:
            return;
         }
      } else if (stage == 3) {
         if (enemy) {
            this.drawMoveRight(graphics, enemy);
         } else {
            this.drawMoveLeft(graphics, enemy);
         }
      }

   }

   // The sign of the damage decides which side loses troops.
   public final void drawSoldierAttack(Graphics graphics, boolean enemy) {
      try {
         byte damage;
         int frame;
         if (enemy) {
            // 11 frames in all: animFrame 0..5 shows effect images 5..10, then 6..10 shows images
            // 0..4.
            if (this.animFrame < 11) {
               if (this.animFrame < 6) {
                  frame = this.animFrame + 5;
               } else {
                  frame = this.animFrame - 6;
               }

               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.effectImagesAlt[frame], 51, 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               // For the enemy's strike, a positive damage comes off the player's general, so 6 on
               // 20 health leaves 14. Zero or less is added to the enemy's own health, so -6 takes
               // 6 from it.
               damage = this.combat.calcFinalDamage(BattleCalculator.defender, BattleCalculator.defenderAttack, BattleCalculator.attackerDefense);
               if (damage > 0) {
                  int remaining = BattleCalculator.attacker.health - damage;
                  // A blow that would leave less than 1 health sets it to 0 and calls startOutcome
                  // instead of advancing attackStage. lineIndex 0 marks the enemy as the striker.
                  if (remaining < 1) {
                     BattleCalculator.attacker.health = 0;
                     this.startOutcome(BattleCalculator.attacker, true, 0);
                  } else {
                     graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
                     graphics.drawImage(ImageBank.duelistImagesAlt[0], 51, 80, 20);
                     BattleCalculator.attacker.health -= damage;
                     // Stage 3 starts the return run on the next paint.
                     ++this.attackStage;
                     this.animFrame = 0;
                  }
               } else {
                  int remaining = BattleCalculator.defender.health + damage;
                  if (remaining < 1) {
                     BattleCalculator.defender.health = 0;
                     this.startOutcome(BattleCalculator.defender, false, 0);
                  } else {
                     graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
                     graphics.drawImage(ImageBank.duelistImagesAlt[0], 51, 80, 20);
                     BattleCalculator.defender.health += damage;
                     ++this.attackStage;
                     this.animFrame = 0;
                  }
               }
            }
         } else if (this.animFrame < 11) {
            if (this.animFrame < 6) {
               frame = this.animFrame + 5;
            } else {
               frame = this.animFrame - 6;
            }

            graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
            graphics.drawImage(ImageBank.effectImages[frame], 75, 80, 20);
            Thread.sleep(20L);
            ++this.animFrame;
         } else {
            damage = this.combat.calcFinalDamage(BattleCalculator.attacker, BattleCalculator.attackerAttack, BattleCalculator.defenderDefense);
            // For the player's strike, a negative damage hurts the player's own general: health 30
            // with damage -7 drops to 23. Zero or more is taken from the enemy.
            if (damage < 0) {
               int remaining = BattleCalculator.attacker.health + damage;
               if (remaining < 1) {
                  BattleCalculator.attacker.health = 0;
                  this.startOutcome(BattleCalculator.attacker, true, 1);
               } else {
                  // The player's sprite is drawn at x 73, where its approach run ended.
                  graphics.drawImage(ImageBank.duelistImages[0], 73, 80, 20);
                  graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
                  BattleCalculator.attacker.health += damage;
                  ++this.attackStage;
                  this.animFrame = 0;
               }
            } else {
               int remaining = BattleCalculator.defender.health - damage;
               if (remaining < 1) {
                  BattleCalculator.defender.health = 0;
                  this.startOutcome(BattleCalculator.defender, false, 1);
               } else {
                  graphics.drawImage(ImageBank.duelistImages[0], 73, 80, 20);
                  graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
                  BattleCalculator.defender.health -= damage;
                  ++this.attackStage;
                  this.animFrame = 0;
               }
            }
         }
      } catch (Exception e) {
      }

      this.repaint();
   }

   /**
    * Five effect frames (animFrame 0..4), then one calcCounterDamage hit that is subtracted from
    * the target's health with no sign check, and then attackStage advances unless the target
    * falls.
    */
   public final void drawCavalryAttack(Graphics graphics, boolean enemy) {
      try {
         byte damage;
         if (enemy) {
            if (this.animFrame < 5) {
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.effectImagesAlt[this.animFrame], 51, 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               damage = this.combat.calcCounterDamage(BattleCalculator.defender, BattleCalculator.defenderAttack, BattleCalculator.attackerDefense);
               int remaining = BattleCalculator.attacker.health - damage;
               if (remaining < 1) {
                  BattleCalculator.attacker.health = 0;
                  this.startOutcome(BattleCalculator.attacker, true, 0);
               } else {
                  graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
                  graphics.drawImage(ImageBank.duelistImagesAlt[0], 51, 80, 20);
                  BattleCalculator.attacker.health -= damage;
                  ++this.attackStage;
                  this.animFrame = 0;
               }
            }
         } else if (this.animFrame < 5) {
            graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
            graphics.drawImage(ImageBank.effectImages[this.animFrame], 75, 80, 20);
            Thread.sleep(20L);
            ++this.animFrame;
         } else {
            damage = this.combat.calcCounterDamage(BattleCalculator.attacker, BattleCalculator.attackerAttack, BattleCalculator.defenderDefense);
            int remaining = BattleCalculator.defender.health - damage;
            if (remaining < 1) {
               BattleCalculator.defender.health = 0;
               this.startOutcome(BattleCalculator.defender, false, 1);
            } else {
               graphics.drawImage(ImageBank.duelistImages[0], 73, 80, 20);
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               BattleCalculator.defender.health -= damage;
               ++this.attackStage;
               this.animFrame = 0;
            }
         }
      } catch (Exception e) {
      }

      this.repaint();
   }

   /**
    * Three frames show effect images 2..4. The x offset alternates by frame parity: 55, 47, 55 for
    * the enemy and 73, 81, 73 for the player. Then one calcScaledDamage hit is subtracted from the
    * target.
    */
   public final void drawArcherAttack(Graphics graphics, boolean enemy) {
      try {
         byte frame;
         byte damage;
         if (enemy) {
            if (this.animFrame < 3) {
               frame = (byte)(this.animFrame + 2);
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.effectImagesAlt[frame], 55 - 8 * (frame % 2), 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               damage = this.combat.calcScaledDamage(BattleCalculator.defender, BattleCalculator.defenderAttack, BattleCalculator.attackerDefense);
               int remaining = BattleCalculator.attacker.health - damage;
               if (remaining < 1) {
                  BattleCalculator.attacker.health = 0;
                  this.startOutcome(BattleCalculator.attacker, true, 0);
               } else {
                  graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
                  graphics.drawImage(ImageBank.duelistImagesAlt[0], 51, 80, 20);
                  BattleCalculator.attacker.health -= damage;
                  ++this.attackStage;
                  this.animFrame = 0;
               }
            }
         } else {
            if (this.animFrame < 3) {
               frame = (byte)(this.animFrame + 2);
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               graphics.drawImage(ImageBank.effectImages[frame], 73 + 8 * (frame % 2), 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               damage = this.combat.calcScaledDamage(BattleCalculator.attacker, BattleCalculator.attackerAttack, BattleCalculator.defenderDefense);
               int remaining = BattleCalculator.defender.health - damage;
               if (remaining < 1) {
                  BattleCalculator.defender.health = 0;
                  this.startOutcome(BattleCalculator.defender, false, 1);
               } else {
                  graphics.drawImage(ImageBank.duelistImages[0], 73, 80, 20);
                  graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
                  BattleCalculator.defender.health -= damage;
                  ++this.attackStage;
                  this.animFrame = 0;
               }
            }
         }
      } catch (Exception e) {
      }

      this.repaint();
   }

   /**
    * 19 moving frames (animFrame 0..18) of 4 pixels each, then one settling frame. For the enemy
    * this is the return run from x 55 to 127, and finishing it reopens planning at slot 0. For the
    * player it is the approach from x 5 to 77, and finishing it moves on to stage 2.
    */
   public final void drawMoveRight(Graphics graphics, boolean enemy) {
      try {
         int x;
         if (enemy) {
            x = 55 + this.animFrame * 4;
            if (this.animFrame < 19) {
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               // animFrame % 2 alternates between the first two images to show a walking step.
               graphics.drawImage(ImageBank.duelistImages[this.animFrame % 2], x, 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               this.attackStage = 1;
               this.animFrame = 0;
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               this.subPhase = 0;
               this.cursorIndex = 0;
               this.planningPhase = true;
               this.message = "请选择执行命令";
            }

            // repaint runs in both cases, so the next stage or the planning screen comes up
            // without a key press.
            this.repaint();
         } else {
            x = 5 + this.animFrame * 4;
            if (this.animFrame < 19) {
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               graphics.drawImage(ImageBank.duelistImages[this.animFrame % 2], x, 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               graphics.drawImage(ImageBank.duelistImages[0], 77, 80, 20);
               ++this.attackStage;
               this.animFrame = 0;
            }

            this.repaint();
         }
      } catch (Exception e) {
      }

   }

   /**
    * The enemy's approach runs 17 frames from x 115 to 51 and then advances attackStage. The
    * player's return runs 20 frames from x 75 to -1, then resets attackStage, hands the turn over
    * through subPhase and picks the enemy's action.
    */
   public final void drawMoveLeft(Graphics graphics, boolean enemy) {
      try {
         int x;
         if (enemy) {
            x = 115 - this.animFrame * 4;
            if (this.animFrame < 17) {
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.duelistImagesAlt[this.animFrame % 2], x, 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               ++this.attackStage;
               this.animFrame = 0;
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 51, 80, 20);
            }

            this.repaint();
         } else {
            x = 75 - this.animFrame * 4;
            if (this.animFrame < 20) {
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               graphics.drawImage(ImageBank.duelistImagesAlt[this.animFrame % 2], x, 80, 20);
               Thread.sleep(20L);
               ++this.animFrame;
            } else {
               this.attackStage = 1;
               this.animFrame = 0;
               graphics.drawImage(ImageBank.duelistImages[0], 5, 80, 20);
               graphics.drawImage(ImageBank.duelistImagesAlt[0], 115, 80, 20);
               ++this.subPhase;
               this.enemyAction = this.combat.chooseAction(BattleCalculator.defender, BattleCalculator.attacker);
            }

            this.repaint();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Marks a general as fallen. drawOutcome then shows it until a key moves phase to 1. The
    * general argument is not read.
    */
   public final void startOutcome(General general, boolean playerLost, int lineIndex) {
      // The callers have already set the fallen general's health to 0. A pendingState above 0
      // makes paint call drawOutcome instead of drawPlanning, so the round's animation stops here.
      this.pendingState = 1;
      this.playerLost = playerLost;
      this.lineIndex = (byte)lineIndex;
   }
}
