/*
 * Draws and drives one battle between two sides on a scrolling tile map and takes key input for
 * it. In phase 1 the player picks a formation column. Phase 2 follows the BattleStage state: state
 * 0 starts the battle once, state 1 shows the running battle screen, and state 2 shows the order
 * screen, where a tactic menu can open. Key handlers change the canvas fields, and also
 * battle.cursor, battle.orders and battle.state, then ask for a repaint; paint reads the same
 * fields back. A result message blocks input until a key dismisses it, and the next paint then
 * ends the battle. startArrowFlight sets up an arrow animation, and each later battle-screen paint
 * moves it one step through drawArrowFlight.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas {
    public General enemy;
    public General player;
    public Image playerPortrait;
    public Image mapImage;
    /**
     * Horizontal scroll in tiles, kept within 0..5 by the cursor handlers. drawMap reads grid
     * columns scrollX to scrollX + 10, so at scroll 5 the grid needs at least 16 columns.
     */
    public byte scrollX;
    /**
     * Formation choice from phase 1, kept within 0..3 and handed to battle.setFormation when the
     * battle starts.
     */
    public byte cursorColumn;
    public Image enemyPortrait;
    public boolean battleStarted;
    /**
     * 1 is the formation screen and 2 is the battle; confirmAction only ever moves it from 1 to 2.
     */
    public byte phase;
    /**
     * Set by paint while a result message is on screen; the next key then sets messageDismissed,
     * and the paint after that calls endBattle.
     */
    public boolean messageShowing;
    public Image[] tileImages;
    public Image baseMapImage;
    public boolean multiImageMap;
    public boolean messageDismissed;
    public BattleStage battle;
    /**
     * Grid column used by tactic 5's marker; drawAttackerMarker draws one column to its right.
     */
    public byte targetX;
    /**
     * animX, animY, targetPixelX and targetPixelY are pixel positions, each a cell coordinate
     * times 16.
     */
    public short animX;
    public short animY;
    public short targetPixelX;
    public short targetPixelY;
    /**
     * Keypad-style direction of the arrow: 2 up, 4 left, 6 right, 8 down, the same codes the move
     * handlers use.
     */
    public byte animDirection;
    public Image arrowImage;
    public String message;
    public Image markerImage;
    public boolean strategyPending;
    /**
     * Minimap origin; drawMinimapFrame sets it on every battle-screen paint, before drawCellMarker
     * uses it.
     */
    public byte originX;
    public byte originY;
    /**
     * Number of tactics in the menu; drawMenu lays them out 3 per row, so 6 gives two rows.
     */
    public byte strategyCount;
    public boolean animating;
    public byte strategyCursor;
    public boolean menuOpen;
    public boolean challengePending;
    public boolean showMarker;
    public boolean showDefenderMarker;

    /**
     * Starts on the formation screen with every cursor at 0 and loads the map art for the terrain
     * code. The portraits come from CombatUnit.attacker and CombatUnit.defender, while drawSetup
     * prints the names of the player and enemy parameters.
     */
    public BattleCanvas(BattleStage battle, General player, General enemy, byte tile) {
        super(false);
        this.phase = 1;
        this.scrollX = 0;
        this.cursorColumn = 0;
        this.targetX = 0;
        this.animX = 0;
        this.animY = 0;
        this.targetPixelX = 0;
        this.targetPixelY = 0;
        this.animDirection = 0;
        this.originX = 0;
        this.originY = 0;
        this.menuOpen = false;
        this.strategyPending = false;
        this.challengePending = false;
        this.messageDismissed = false;
        this.messageShowing = false;
        this.multiImageMap = false;
        this.animating = false;
        this.strategyCount = 6;
        this.strategyCursor = 0;
        this.message = "";
        this.battleStarted = false;
        this.showMarker = false;
        this.showDefenderMarker = false;
        this.setFullScreenMode(true);
        this.player = player;
        this.enemy = enemy;
        this.battle = battle;

        int mapTile;
        // A positive frame selects one prebuilt map image; tile 2 yields -2 and any tile outside
        // 0..12 yields 0, and both fall through to baseMapImage with the tile overlays.
        if ((mapTile = mapTileFrame(tile)) > 0) {
            this.mapImage = ImageBank.loadImage("/lib" + mapTile + ".jg");
        } else {
            this.baseMapImage = ImageBank.loadImage("/lib101.jg");
            // Slot 0 is never loaded; drawMap only draws an overlay when mapTileIndex returns more
            // than 0.
            this.tileImages = new Image[4];

            for (byte j = 1; j < 4; ++j) {
                this.tileImages[j] = ImageBank.loadImage("/lib" + (j + 101) + ".jg");
            }

            this.multiImageMap = true;
        }

        this.playerPortrait = ImageBank.loadAvatarImage(CombatUnit.attacker.id);
        this.enemyPortrait = ImageBank.loadAvatarImage(CombatUnit.defender.id);
        GameData.sound.startPlayback();
    }

    /**
     * Maps a terrain code to the number used in the map image's file name. For example, tile 6
     * gives 99, so the constructor loads "/lib99.jg".
     */
    public final byte mapTileFrame(byte tile) {
        switch(tile) {
            case 0:
            case 1:
            case 3:
            case 4:
                return 98;
            case 2:
                return -2;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return 100;
            case 6:
                return 99;
        }

        return 0;
    }

    /**
     * Synchronized so a paint does not run alongside another synchronized call on this canvas. In
     * phase 2, a result code above 0 takes over the screen until the message is dismissed.
     * Otherwise battle.state picks the screen; state 2 draws the order screen and any other state
     * draws nothing.
     */
    public final synchronized void paint(Graphics g) {
        switch(this.phase) {
            case 1:
                this.drawSetup(g);
                return;
            case 2:
                if (this.battle.resultCode > 0) {
                    if (this.messageDismissed) {
                        this.battle.endBattle();
                        return;
                    }

                    // Only result codes above 4 with a positive stamina loss get the suffix; for
                    // example, code 6 with loss 3 shows that result's text followed by the suffix
                    // and 3.
                    if (this.battle.resultCode > 4 && this.battle.staminaLoss > 0) {
                        this.message = GameText.battleResults[this.battle.resultCode] + " 体力减少" + String.valueOf(this.battle.staminaLoss);
                    } else {
                        this.message = GameText.battleResults[this.battle.resultCode];
                    }

                    this.drawBattleScreen(g);
                    this.drawMessage(g);
                    this.messageShowing = true;
                    // The side with troops left gets its count from remainingTroops. Because this
                    // runs on every paint while the message shows, it is written each time the
                    // screen is redrawn.
                    if (CombatUnit.attacker.troops == 0) {
                        CombatUnit.defender.troops = this.battle.remainingTroops(false);
                    } else {
                        CombatUnit.attacker.troops = this.battle.remainingTroops(true);
                    }

                    return;
                } else {
                    switch(this.battle.state) {
                        case 0:
                            // battleStarted keeps repeated paints in state 0 from starting the
                            // battle twice; state moves to 1 before start, and repaint then draws
                            // the battle screen.
                            if (!this.battleStarted) {
                                this.battleStarted = true;
                                this.battle.state = 1;
                                this.battle.setFormation(this.cursorColumn);
                                this.battle.start();
                                this.repaint();
                            }

                            return;
                        case 1:
                            this.drawBattleScreen(g);
                            return;
                        case 2:
                            this.drawOrderScreen(g);
                        default:
                    }
                }
            default:
        }
    }

    /**
     * Checks run in priority order: a shown result message takes any key as a dismissal, then a
     * pending tactic message takes any key as its acknowledgement, and only after that are keys
     * mapped to actions. While the tactic-5 marker is shown, all other keys are ignored.
     */
    public final void keyPressed(int keyCode) {
        if (this.messageShowing) {
            this.messageDismissed = true;
            this.repaint();
        } else if (this.strategyPending) {
            this.strategyPending = false;
            if (this.challengePending) {
                this.challengePending = false;
                this.battle.startChallenge();
            } else {
                this.battle.resumeSkirmish();
            }

            // Moves the first unit's order off 4, so the next confirm on the order screen resumes
            // the battle instead of reopening the tactic menu.
            this.battle.orders[0] = 1;
            this.repaint();
        } else if (!this.showMarker) {
            switch(keyCode) {
                case -7:
                    this.cancelSelection();
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    this.confirmAction();
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    this.moveCursorRight();
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    this.moveCursorLeft();
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    this.selectNext();
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    this.selectPrevious();
            }

            // While the battle runs in state 1 and no tactic message is waiting, key handling here
            // asks for no repaint.
            if (this.battle.state != 1 || this.strategyPending) {
                this.repaint();
            }

        }
    }

    /**
     * Leaves the order screen by returning to state 1 and resuming the skirmish, and closes an
     * open menu, putting the tactic cursor back on the first entry.
     */
    public final void cancelSelection() {
        if (this.battle.state == 2) {
            this.battle.state = 1;
            this.battle.resumeSkirmish();
        }

        if (this.menuOpen) {
            this.menuOpen = false;
            this.strategyCursor = 0;
        }

    }

    /**
     * What left does depends on context: it moves the formation cursor in phase 1, scrolls the map
     * in state 1, moves the tactic cursor in an open menu, and otherwise lowers the selected
     * unit's order through moveSelection.
     */
    public final void moveCursorLeft() {
        if (this.phase == 1) {
            this.moveFormationCursor(4);
        } else if (this.battle.state == 1) {
            if (this.scrollX > 0) {
                --this.scrollX;
            }
        } else if (this.menuOpen && this.strategyCursor > 0) {
            --this.strategyCursor;
        } else if (!this.menuOpen) {
            this.moveSelection(4);
        }

    }

    public final void moveCursorRight() {
        if (this.phase == 1) {
            this.moveFormationCursor(6);
        } else if (this.battle.state == 1) {
            if (this.scrollX < 5) {
                ++this.scrollX;
            }
        } else if (this.menuOpen && this.strategyCursor < this.strategyCount - 1) {
            ++this.strategyCursor;
        } else if (!this.menuOpen) {
            this.moveSelection(6);
        }

    }

    /**
     * Up and down only act in phase 2 with the menu closed, and move battle.cursor through
     * moveSelection in any battle state.
     */
    public final void selectPrevious() {
        if (this.phase == 2) {
            if (!this.menuOpen) {
                this.moveSelection(2);
            }
        }
    }

    public final void selectNext() {
        if (this.phase == 2) {
            if (!this.menuOpen) {
                this.moveSelection(8);
            }
        }
    }

    /**
     * In phase 2, confirm does one of three things. With the menu open, it applies the chosen
     * tactic if attackerBonus covers its cost. In state 1, it switches to the order screen. On the
     * order screen, it opens the menu when the first unit's order is 4; any other order resumes
     * the battle.
     */
    public final void confirmAction() {
        switch(this.phase) {
            case 1:
                ++this.phase;
                this.repaint();
                return;
            case 2:
                if (this.menuOpen) {
                    this.menuOpen = false;
                    this.strategyPending = true;
                    // State is set back to 1 before the cost check, so after the message is
                    // acknowledged, keyPressed resumes the running battle whatever the outcome.
                    this.battle.state = 1;
                    if (CombatUnit.attackerBonus < this.battle.tacticCost(this.strategyCursor)) {
                        // strategyPending stays true, so this message is drawn on the battle
                        // screen and waits for a key.
                        this.message = "战术能力不够";
                        break;
                    }

                    if (this.battle.applyTactic(this.strategyCursor)) {
                        // substring(0, 2) needs every skill name to be at least two characters
                        // long.
                        this.message = "计策[" + GameText.skillNames[this.strategyCursor].substring(0, 2) + "] 施用成功！";
                        // Tactic 1 sets challengePending so the next key calls startChallenge
                        // rather than resumeSkirmish.
                        if (this.strategyCursor == 1) {
                            this.challengePending = true;
                            return;
                        }

                        // Tactic 5 skips the message wait: it shows the marker over the first
                        // attacker's column, sets blastCountdown to 40 and resumes the battle at
                        // once.
                        if (this.strategyCursor == 5) {
                            this.showMarker = true;
                            this.markerImage = ImageBank.loadImage("/lib105.jg");
                            this.battle.blastCountdown = 40;
                            this.strategyPending = false;
                            this.targetX = this.battle.attackerUnits[0].position.x;
                            this.battle.cursor = 0;
                            this.battle.resumeSkirmish();
                            return;
                        }
                    } else {
                        this.message = "计策[" + GameText.skillNames[this.strategyCursor].substring(0, 2) + "] 施用失败！";
                    }
                    break;
                }

                // Going from state 1 to state 2 makes keyPressed repaint, because the state is no
                // longer 1, and so the order screen appears.
                if (this.battle.state == 1) {
                    this.battle.state = 2;
                    return;
                }

                // Order 4 on the first unit opens the tactic menu only when attackerEffect is 0;
                // otherwise the confirm does nothing.
                if (this.battle.orders[0] == 4) {
                    if (this.battle.attackerEffect != 0) {
                        return;
                    }

                    this.menuOpen = true;
                    this.repaint();
                } else {
                    this.battle.resumeSkirmish();
                    this.battle.state = 1;
                }

                // Put back on the first unit whenever the order screen is left or the menu opens.
                this.battle.cursor = 0;
        }

    }

    /**
     * Anchor 20 is Graphics.TOP | LEFT and 17 is TOP | HCENTER; 16777215 is white.
     */
    public final void drawSetup(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawImage(ImageBank.formationBackground, 0, 0, 20);
        g.drawImage(ImageBank.noticeImage, 4, 40, 20);
        GameText.drawMenuTitle(g, (byte)0, (byte)1);
        g.drawString("阵型选择", 88, 192, 17);
        // Each formation slot is 39 pixels wide; column 2 puts the cursor at x = 24 + 78 = 102.
        g.drawImage(ImageBank.formationCursorImage, 24 + this.cursorColumn * 39, 147, 20);
        g.drawImage(this.playerPortrait, 9, 46, 20);
        g.drawImage(this.enemyPortrait, 121, 46, 20);
        g.setColor(16777215);
        g.drawString(this.player.name, 32, 96, 17);
        g.drawString(this.enemy.name, 144, 96, 17);
    }

    /**
     * Keeps the column within 0..3 and repaints by itself, since keyPressed only repaints outside
     * battle state 1.
     */
    public final void moveFormationCursor(int direction) {
        switch(direction) {
            case 4:
                if (this.cursorColumn > 0) {
                    --this.cursorColumn;
                }
                break;
            case 6:
                if (this.cursorColumn < 3) {
                    ++this.cursorColumn;
                }
        }

        this.repaint();
    }

    /**
     * The unit row under battle.cursor is kept within 0..3. Row 0 may take orders 0..4 and the
     * other rows only 0..3; for example, on row 1 at order 3, right does nothing, while on row 0
     * it goes to 4, the tactic order.
     */
    public final void moveSelection(int direction) {
        int orderCount = 4;
        if (this.battle.cursor == 0) {
            orderCount = 5;
        }

        switch(direction) {
            case 2:
                if (this.battle.cursor > 0) {
                    --this.battle.cursor;
                }
                break;
            case 4:
                if (this.battle.orders[this.battle.cursor] > 0) {
                    --this.battle.orders[this.battle.cursor];
                }
                break;
            case 6:
                if (this.battle.orders[this.battle.cursor] < orderCount - 1) {
                    ++this.battle.orders[this.battle.cursor];
                }
                break;
            case 8:
                if (this.battle.cursor < 3) {
                    ++this.battle.cursor;
                }
        }

    }

    /**
     * Draws the map and every unit under the overlay, the troop figures and the four order names
     * with the row selector, and the tactic menu on top when it is open.
     */
    public final void drawOrderScreen(Graphics g) {
        this.drawMap(g);

        int i;
        for(i = 0; i < this.battle.attackerCount; ++i) {
            this.drawUnit(g, this.battle.attackerUnits[i], false);
        }

        for(i = 0; i < this.battle.defenderCount; ++i) {
            this.drawUnit(g, this.battle.defenderUnits[i], true);
        }

        g.drawImage(ImageBank.battleOverlayImage, 0, 0, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        short attackerTroops = 0;
        short defenderTroops = 0;

        // Sums entries 1 to 3 of each health array and leaves out entry 0; only the defender sum
        // and the attacker sum are printed.
        for(i = 1; i < 4; ++i) {
            attackerTroops += this.battle.attackerHealth[i];
            defenderTroops += this.battle.defenderHealth[i];
        }

        g.setColor(16275794);
        g.drawString(String.valueOf(defenderTroops), 100, 179, 20);
        g.setColor(16777215);
        g.drawImage(this.playerPortrait, 8, 89, 20);
        g.drawString(CombatUnit.attacker.name, 30, 140, 17);
        g.drawString(String.valueOf(CombatUnit.attacker.troops), 45, 164, 20);
        g.drawString(String.valueOf(CombatUnit.attacker.loyalty), 100, 164, 20);
        g.drawString(String.valueOf(CombatUnit.attackerBonus), 155, 164, 20);
        g.drawString(String.valueOf(attackerTroops), 45, 179, 20);

        for(i = 0; i < 4; ++i) {
            // Each orders value indexes orderNames, so it must stay within that array;
            // moveSelection keeps it at or below 4.
            g.drawString(GameText.orderNames[this.battle.orders[i]], 125, 92 + i * 14, 20);
        }

        // The selector sits 4 pixels below its row's text, which starts at y = 92 + 14 * row.
        g.drawImage(ImageBank.selectorImage, 115, 96 + this.battle.cursor * 14, 20);
        if (this.menuOpen) {
            this.drawMenu(g);
        }

    }

    public final void drawMessage(Graphics g) {
        g.drawImage(ImageBank.messageFrame, 88, 50, 17);
        g.setColor(16777215);
        g.drawString(this.message, 88, 65, 17);
    }

    /**
     * Tactic i goes in column i % 3 and row i / 3; for example, tactic 4 lands at column 1, row 1,
     * with its text at (75, 58) and the selector at (67, 60).
     */
    public final void drawMenu(Graphics g) {
        g.setColor(0);
        g.drawImage(ImageBank.menuPanelImage, 10, 15, 20);

        for(byte index = 0; index < this.strategyCount; ++index) {
            int column = index % 3;
            int row = index / 3;
            g.drawString(GameText.skillNames[index], 30 + 45 * column, 33 + 25 * row, 20);
        }

        int column = this.strategyCursor % 3;
        int row = this.strategyCursor / 3;
        g.drawImage(ImageBank.selectorImage, 22 + 45 * column, 35 + 25 * row, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("当前可使用计策点:" + String.valueOf(CombatUnit.attackerBonus), 88, 88, 17);
    }

    /**
     * Maps the masked terrain bits to a tileImages slot; any other value gives 0, which means no
     * overlay.
     */
    public final byte mapTileIndex(byte tileBase) {
        switch(tileBase) {
            case 0:
                return 0;
            case 2:
                return 2;
            case 16:
                return 3;
            case 32:
                return 1;
        }

        return 0;
    }

    public final void drawMap(Graphics g) {
        if (this.multiImageMap) {
            g.drawImage(this.baseMapImage, 0, 0, 20);

            // 11 visible columns by 7 rows; only the masked terrain bits select an overlay tile
            for(byte column = 0; column < 11; ++column) {
                // Each cell is a 16-pixel square; the row count comes from battle.gridHeight.
                for(byte row = 0; row < this.battle.gridHeight; ++row) {
                    byte tileIndex;
                    // Masking with 50 keeps only bits 2, 16 and 32; mapTileIndex turns those three
                    // values into overlay indices 2, 3 and 1, and every other result (including 0
                    // or mixed bits) gives 0, so nothing is drawn over baseMapImage.
                    if ((tileIndex = this.mapTileIndex((byte)(this.battle.grid[row][column + this.scrollX] & 50))) > 0) {
                        g.drawImage(this.tileImages[tileIndex], column * 16, row * 16, 20);
                    }
                }
            }
        } else {
            g.drawImage(this.mapImage, 0, 0, 20);
        }

    }

    /**
     * Layers the map, the status panel with effect labels, portraits and four health rows, then
     * the minimap and units, and last the message, arrow and marker overlays, so the overlays draw
     * over everything else.
     */
    public final void drawBattleScreen(Graphics g) {
        this.drawMap(g);
        g.drawImage(ImageBank.wideImage, 3, 128, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16275794);
        // The high nibble of each side's effect selects its label; 5 in this nibble also switches
        // the arrow set in startArrowFlight.
        int labelA = this.battle.attackerEffect >> 4;
        int labelB = this.battle.defenderEffect >> 4;
        g.drawString(GameText.skillLabels[labelA], 53, 180, 20);
        g.drawString(GameText.skillLabels[labelB], 125, 180, 24);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawImage(this.playerPortrait, 3, 128, 20);
        g.drawImage(this.enemyPortrait, 131, 128, 20);
        g.setColor(16777215);
        g.drawString(CombatUnit.attacker.name, 10, 180, 20);
        g.drawString(CombatUnit.defender.name, 152, 180, 17);
        // Totals are refreshed before the health rows are printed, so the figures match this
        // frame.
        this.battle.refreshTotals();

        int i;
        for(i = 0; i < 4; ++i) {
            g.drawString(String.valueOf(this.battle.attackerHealth[i]), 78, 135 + i * 14, 24);
            g.drawString(String.valueOf(this.battle.defenderHealth[i]), 101, 135 + i * 14, 20);
        }

        this.drawMinimapFrame(g);

        for(i = 0; i < this.battle.attackerCount; ++i) {
            this.drawUnit(g, this.battle.attackerUnits[i], false);
            // Only units with canMove set get a minimap marker, the same rule drawUnit uses for
            // the map.
            if (this.battle.attackerUnits[i].canMove) {
                this.drawCellMarker(g, this.battle.attackerUnits[i], (byte)i, false);
            }
        }

        for(i = 0; i < this.battle.defenderCount; ++i) {
            this.drawUnit(g, this.battle.defenderUnits[i], true);
            if (this.battle.defenderUnits[i].canMove) {
                this.drawCellMarker(g, this.battle.defenderUnits[i], (byte)i, true);
            }
        }

        if (this.strategyPending) {
            this.drawMessage(g);
        }

        if (this.animating) {
            this.drawArrowFlight(g);
        }

        if (this.showMarker) {
            this.drawAttackerMarker(g);
        }

        if (this.showDefenderMarker) {
            this.drawDefenderMarker(g);
        }

    }

    /**
     * Placed one column right of targetX and one row above the first attacker, kept to row 0 at
     * the top. For example, with targetX 4, scrollX 2 and y 3, col is 5 and the image goes at (48,
     * 32). It is hidden once targetX reaches 13.
     */
    public final void drawAttackerMarker(Graphics g) {
        if (this.targetX < 13) {
            int col = this.targetX + 1;
            int row;
            if ((row = this.battle.attackerUnits[0].position.y - 1) < 0) {
                row = 0;
            }

            g.drawImage(this.markerImage, 16 * (col - this.scrollX), 16 * row, 20);
        }

    }

    public final void drawDefenderMarker(Graphics g) {
        // Mirrors side A's marker, one column left of the first defender; it is hidden when that
        // column is 1 or less.
        if (this.battle.defenderUnits[0].position.x > 1) {
            int col = this.battle.defenderUnits[0].position.x - 1;
            int row;
            if ((row = this.battle.defenderUnits[0].position.y - 1) < 0) {
                row = 0;
            }

            g.drawImage(this.markerImage, 16 * (col - this.scrollX), 16 * row, 20);
        }

    }

    /**
     * Each grid cell takes 3 minimap pixels, and the frame sits one pixel outside them; a
     * 16-column grid gives a rectangle 50 pixels wide starting at x 57.
     */
    public final void drawMinimapFrame(Graphics g) {
        g.setColor(0);
        this.originX = 58;
        this.originY = 108;
        g.drawRect(this.originX - 1, this.originY - 1, this.battle.gridWidth * 3 + 2, this.battle.gridHeight * 3 + 2);
    }

    /**
     * Unit 0 gets a filled 3x3 square and the others a 2x2 outline, which also covers 3x3 pixels;
     * side colour tells the two armies apart.
     */
    public final void drawCellMarker(Graphics g, CombatUnit unit, byte index, boolean isEnemy) {
        if (!isEnemy) {
            g.setColor(9298);
        } else {
            g.setColor(16275794);
        }

        if (index == 0) {
            g.fillRect(this.originX + unit.position.x * 3, this.originY + unit.position.y * 3, 3, 3);
        } else {
            g.drawRect(this.originX + unit.position.x * 3, this.originY + unit.position.y * 3, 2, 2);
        }

    }

    /**
     * Only units with canMove set that fall in visible columns 0..10 are drawn, picking the frame
     * by unit type and last direction. hasActed is cleared once its overlay is drawn, so the
     * overlay shows for a single paint.
     */
    public final void drawUnit(Graphics g, CombatUnit unit, boolean isEnemy) {
        if (unit.canMove) {
            int tileCol;
            if ((tileCol = unit.position.x - this.scrollX) >= 0 && tileCol < 11) {
                if (isEnemy) {
                    g.drawImage(ImageBank.enemyUnitFrames[unit.unitType][unit.lastDirection], tileCol * 16, unit.position.y * 16, 20);
                } else {
                    g.drawImage(ImageBank.playerUnitFrames[unit.unitType][unit.lastDirection], tileCol * 16, unit.position.y * 16, 20);
                }

                if (unit.hasActed) {
                    unit.hasActed = false;
                    g.drawImage(ImageBank.actedOverlayImage, tileCol * 16, unit.position.y * 16, 20);
                }
            }
        }

    }

    /**
     * Converts both cells to pixels (shift by 4 is times 16) and picks an arrow only for a
     * straight horizontal or vertical flight. The image index is arrowSet * 4 plus 0 down, 1 up, 2
     * right or 3 left.
     */
    public final void startArrowFlight(Cell from, Cell to, boolean isAttacker) {
        this.animating = true;
        this.animX = (short)(from.x << 4);
        this.animY = (short)(from.y << 4);
        this.targetPixelX = (short)(to.x << 4);
        this.targetPixelY = (short)(to.y << 4);
        byte arrowSet = 1;
        // Effect 5 on the shooting side uses the first set of four arrow icons; all other
        // effects use the second set.
        if (this.battle.attackerEffect >> 4 == 5 && isAttacker || this.battle.defenderEffect >> 4 == 5 && !isAttacker) {
            arrowSet = 0;
        }

        // Moving down the screen means y grows; for example, arrowSet 1 flying right picks
        // arrowImages[6].
        if (this.animX == this.targetPixelX && this.animY < this.targetPixelY) {
            this.animDirection = 8;
            this.arrowImage = ImageBank.arrowImages[arrowSet * 4];
        } else if (this.animX == this.targetPixelX && this.animY > this.targetPixelY) {
            this.animDirection = 2;
            this.arrowImage = ImageBank.arrowImages[arrowSet * 4 + 1];
        } else if (this.animX < this.targetPixelX && this.animY == this.targetPixelY) {
            this.animDirection = 6;
            this.arrowImage = ImageBank.arrowImages[arrowSet * 4 + 2];
        } else if (this.animX > this.targetPixelX && this.animY == this.targetPixelY) {
            this.animDirection = 4;
            this.arrowImage = ImageBank.arrowImages[arrowSet * 4 + 3];
        }

    }

    /**
     * Moves the arrow 8 pixels per paint. Cell distances are multiples of 16, so it lands exactly
     * on the target: from x 32 to 80 it takes six drawn steps, and the seventh paint clears
     * animating and draws nothing.
     */
    public final void drawArrowFlight(Graphics g) {
        byte speed = 8;
        switch(this.animDirection) {
            case 2:
                if (this.animY != this.targetPixelY) {
                    this.animY -= speed;
                } else {
                    this.animating = false;
                }
                break;
            case 4:
                if (this.animX != this.targetPixelX) {
                    this.animX -= speed;
                } else {
                    this.animating = false;
                }
                break;
            case 6:
                if (this.animX != this.targetPixelX) {
                    this.animX += speed;
                } else {
                    this.animating = false;
                }
                break;
            case 8:
                if (this.animY != this.targetPixelY) {
                    this.animY += speed;
                } else {
                    this.animating = false;
                }
        }

        if (this.animating) {
            // The arrow is shifted by the map scroll so it stays over the same grid cells.
            g.drawImage(this.arrowImage, this.animX - this.scrollX * 16, this.animY, 20);
        }

    }
}
