/*
 * Runs the player's side of a tile-map battle: it draws the map, units, cursor, status text and
 * overlays from the shared BattleThread state, and turns key presses into unit moves, commands,
 * tactics, duels and retreats. Control enters through keyPressed. Any pending message is consumed
 * first; otherwise arrow keys go to moveUp/Down/Left/Right and select goes to onSelect, and each
 * of these routes by a set of boolean mode flags (idle, moving, commandMenu,
 * tacticMode/tacticMenu, attackMode, scouting, showingRetreat and the two confirm dialogs). Play
 * starts with a placement phase, in which initPlacement and confirmMove walk each player unit in
 * turn with three free steps; after that actionPhase is set and every step spends playerMobility
 * instead. Unit positions are written both to engine.playerPositions and, as the 0x40 bit, into
 * TileGrid.grid. The bit is cleared when a unit is picked up and set again when it is put down.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

public final class BattleCanvas2 extends GameCanvas
{
    /**
     * Target of Display.setCurrent when startDuel hands the screen to a skirmish canvas.
     */
    public Evsaria midlet;
    /**
     * Shared battle state: unit arrays, positions, states, resources and turn flags are read and
     * written directly through this reference.
     */
    public BattleThread engine;
    /**
     * Index into engine.playerUnits, playerPositions and playerStates of the unit being placed,
     * moved or commanded.
     */
    public byte unitIndex;
    /**
     * False during the initial placement, when steps count against movesLeft; true afterwards,
     * when each step spends the tile's move cost from engine.playerMobility.
     */
    public boolean actionPhase;
    /**
     * Guards initPlacement so that a repeated call keeps the current unit's state; confirmMove
     * clears it to load the next unit.
     */
    public boolean initialized;
    /**
     * Placement-phase step budget, reset to 3 for each unit.
     */
    public byte movesLeft;
    /**
     * Map tile shown in the top-left corner of the 11-column by 13-row view; map coordinates are
     * camera plus cursor.
     */
    public byte cameraX;
    public byte cameraY;
    /**
     * Absolute map tile of the unit being moved, kept in step with playerPositions[unitIndex] by
     * the step methods.
     */
    public byte unitX;
    public byte unitY;
    /**
     * Cursor position in view tiles, not map tiles; the map tile under it is (cursorX + cameraX,
     * cursorY + cameraY).
     */
    public byte cursorX;
    public byte cursorY;
    public boolean moving;
    public boolean scouting;
    public boolean tacticMode;
    public boolean attackMode;
    public boolean commandMenu;
    public boolean tacticMenu;
    public boolean idle;
    public boolean pendingAction;
    public boolean showingInfo;
    /**
     * 0 means no message. Any other value is drawn through getMessage, and keyPressed consumes the
     * next key to dismiss it before any other handling.
     */
    public byte messageId;
    /**
     * 0 selects the left (OK) button of drawDialog and 1 the right (cancel) button; onSelect
     * treats only 0 as confirmation.
     */
    public byte dialogChoice;
    /**
     * Position in a grid of four entries per row, shared by the tactic menu, moveTacticCursor and
     * drawTacticResult.
     */
    public byte tacticIndex;
    /**
     * Starts at 16 and is replaced by engine.getSkillCount when the tactic command opens the menu.
     */
    public byte tacticCount;
    public General selectedGeneral;
    public General targetGeneral;
    /**
     * Entry on the command bar, 0 to 5. executeCommand reads it as: 0 move, 1 tactic, 2 attack, 3
     * scout, 4 retreat, 5 end turn.
     */
    public byte commandIndex;
    /**
     * Status text drawn centred at the bottom of every frame; the draw methods overwrite it as
     * overlays appear.
     */
    public String message;
    public boolean showingTacticResult;
    public boolean showingRetreat;
    /**
     * When set, confirmRetreat ends the battle through engine.handleResult(true) instead of
     * sending one general to a city.
     */
    public boolean retreatingMain;
    /**
     * Slot in the retreat list. Values below candidateCount pick a city; the value candidateCount
     * is the extra slot drawn only when the general's loyalty is not 100.
     */
    public byte retreatIndex;
    /**
     * Set for the retreat forced by messages 19 to 21; while it is set, cancelAction does not
     * close the retreat menu.
     */
    public boolean retreatForced;
    /**
     * Tile where the current unit was picked up; cancelAction moves the unit back here.
     */
    public Cell startPosition;
    /**
     * playerMobility captured when a move command starts, so an action-phase cancel can refund the
     * steps taken.
     */
    public byte savedMobility;
    /**
     * True once at least one step has been taken since pick-up. It makes the first cancel undo the
     * steps and the second cancel leave move mode.
     */
    public boolean hasMoved;
    public boolean villageConfirm;
    public boolean healConfirm;
    public String prompt;
    
    public BattleCanvas2(final BattleThread engine, final Evsaria midlet) {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them for
        // getKeyStates polling.
        super(false);
        this.unitIndex = 0;
        this.actionPhase = false;
        this.initialized = false;
        this.movesLeft = 0;
        this.cameraX = 0;
        this.cameraY = 0;
        this.unitX = 0;
        this.unitY = 0;
        this.cursorX = 3;
        this.cursorY = 3;
        this.moving = false;
        this.scouting = false;
        this.tacticMode = false;
        this.attackMode = false;
        this.commandMenu = false;
        this.tacticMenu = false;
        this.idle = false;
        this.pendingAction = false;
        this.showingInfo = false;
        this.messageId = 0;
        this.dialogChoice = 0;
        this.tacticIndex = 0;
        this.tacticCount = 16;
        this.commandIndex = 0;
        this.message = "";
        this.showingTacticResult = false;
        this.showingRetreat = false;
        this.retreatingMain = false;
        this.retreatIndex = 0;
        this.retreatForced = false;
        this.startPosition = new Cell();
        this.savedMobility = 0;
        this.hasMoved = false;
        this.villageConfirm = false;
        this.healConfirm = false;
        super.setFullScreenMode(true);
        this.engine = engine;
        this.midlet = midlet;
        // engine must already be assigned here, because centerCamera and initPlacement both read
        // its position arrays.
        this.centerCamera();
        // Starts placement with unitIndex 0, so the first key presses move the first player unit.
        this.initPlacement();
        System.gc();
        // The current track number is stored before playing, so other code can read which track is
        // active.
        GameData.sound.currentTrack = 2;
        GameData.sound.playTrack(GameData.sound.currentTrack);
        GameData.sound.startPlayback();
    }
    
    /**
     * Puts the first player unit three tiles in from the view's top-left corner, matching the
     * initial cursor of (3, 3), and clamps cameraX to 0..21 and cameraY to 0..6. Example: the unit
     * at x 2 gives -1 and is clamped to 0; at x 30 it gives 27 and is clamped to 21.
     */
    public final void centerCamera() {
        this.cameraX = (byte)(this.engine.playerPositions[0].x - 3);
        this.cameraY = (byte)(this.engine.playerPositions[0].y - 3);
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        else if (this.cameraX > 21) {
            this.cameraX = 21;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        else if (this.cameraY > 6) {
            this.cameraY = 6;
        }
    }
    
    /**
     * Returns every interaction mode to plain idle cursor browsing. villageConfirm, healConfirm,
     * showingRetreat and messageId are not touched.
     */
    public final void resetStates() {
        this.moving = false;
        this.scouting = false;
        this.tacticMode = false;
        this.attackMode = false;
        this.commandMenu = false;
        this.tacticMenu = false;
        this.idle = true;
        this.pendingAction = false;
        this.showingInfo = false;
    }
    
    /**
     * Opens the retreat list for the main army with cancel still allowed, because retreatForced is
     * not set. selectedGeneral is left as it was, and drawRetreatMenu reads it for the loyalty
     * check and the label.
     */
    public final void openRetreatMenu() {
        this.pendingAction = true;
        this.retreatingMain = true;
        this.showingRetreat = true;
        this.moving = false;
        this.scouting = false;
        this.tacticMode = false;
        this.attackMode = false;
        this.commandMenu = false;
        this.tacticMenu = false;
        this.idle = false;
        this.showingInfo = false;
    }
    
    public final void paint(final Graphics graphics) {
        // Past day 30 the battle ends: messageId 5 (enemy retreat) if playerDefending is set,
        // otherwise 20 (turns over). The count is held at 30 so the message is set only once.
        if (this.engine.turnCount > 30) {
            if (this.engine.playerDefending) {
                this.messageId = 5;
            }
            else {
                this.messageId = 20;
            }
            this.engine.turnCount = 30;
        }
        try {
            // The map is drawn first so that units, cursor and overlays from drawScene land on top
            // of it. An exception from either call is swallowed, which leaves that frame partly
            // drawn.
            this.drawMap(graphics);
            this.drawScene(graphics);
        }
        catch (final Exception ex) {}
    }
    
    public final void keyPressed(final int keyCode) {
        // While a message is up, any key dismisses it, and the message id decides what happens
        // next.
        switch (this.messageId) {
            case 2:
            case 3:
            case 4:
            // These messages hand control back to the engine's battle loop.
            case 8: {
                this.messageId = 0;
                this.engine.resumeBattle();
                return;
            }
            case 5:
            // Both close the message and report the battle result to the engine with false.
            case 6: {
                this.messageId = 0;
                this.engine.handleResult(false);
                return;
            }
            case 7:
            // messageId is not cleared here, so the message stays on screen while
            // handleResult(true) runs.
            case 9: {
                this.engine.handleResult(true);
                return;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            // Purely informational messages: the key only clears them.
            case 18: {
                this.messageId = 0;
                return;
            }
            case 19:
            case 20:
            // Forces a retreat of the first player unit: the retreat list opens with cancel
            // disabled, and confirming it goes through handleResult(true).
            case 21: {
                this.messageId = 0;
                this.showingRetreat = true;
                this.idle = false;
                this.pendingAction = true;
                this.retreatForced = true;
                this.retreatingMain = true;
                this.selectedGeneral = this.engine.playerUnits[0];
                this.repaint();
                return;
            }
            default: {
                // Keys are ignored while it is not the player's turn.
                if (!this.engine.turnActive) {
                    return;
                }
                // The general info panel closes on any key and returns to idle browsing.
                if (this.showingInfo) {
                    this.showingInfo = false;
                    this.pendingAction = false;
                    this.idle = true;
                    this.scouting = false;
                    this.repaint();
                    return;
                }
                // Negative codes are the device-specific arrow, fire and cancel keys, handled
                // alongside the number keys 2, 4, 6, 8 and 5.
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        this.moveUp();
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        this.moveDown();
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        this.moveLeft();
                        break;
                    }
                    case -4:
                    case KEY_NUM6: {
                        this.moveRight();
                        break;
                    }
                    case -5:
                    case KEY_NUM5: {
                        this.onSelect();
                        break;
                    }
                    case -7: {
                        this.cancelAction();
                        break;
                    }
                }
                this.repaint();
            }
        }
    }
    
    /**
     * Maps a message id to display text. Ids without a case, including 0 and 1, give an empty
     * string; id 4 shows whatever text the engine last placed in engine.message.
     */
    public final String getMessage(final int id) {
        switch (id) {
            default: {
                return "";
            }
            case 3: {
                return "\u654c\u5c06\u9041\u9003!";
            }
            case 5: {
                return "\u654c\u65b9\u5168\u519b\u9003\u7a9c!";
            }
            case 6: {
                return "\u654c\u65b9\u7cae\u8349\u8017\u7aed,\u5df2\u5168\u519b\u9003\u7a9c!";
            }
            case 7: {
                return "\u541b\u4e3b\u6240\u5728\u519b\u961f\u7cae\u98df\u8017\u5c3d!";
            }
            case 8: {
                return "\u541b\u4e3b\u6218\u4ea1!";
            }
            case 9: {
                return "\u541b\u4e3b\u6240\u5728\u57ce\u5e02\u88ab\u653b\u5360,\u65e0\u53ef\u9000\u57ce\u5e02!";
            }
            case 2: {
                return "\u654c\u519b\u653b\u6253\u6211\u519b!";
            }
            case 20: {
                return "\u6218\u4e89\u56de\u5408\u7ed3\u675f\uff01";
            }
            case 10: {
                return "\u9000\u51fa\u6751\u5e84!";
            }
            case 11: {
                return "\u6b66\u5668\u8d2d\u4e70\u6210\u529f!";
            }
            case 12: {
                return "\u91d1\u5b50\u4e0d\u8db3,\u65e0\u6cd5\u8d2d\u4e70\u5175\u5668!";
            }
            case 13: {
                return "\u9601\u4e0b\u65e0\u80fd\u529b\u8d2d\u4e70\u6b64\u5175\u5668!";
            }
            case 14: {
                return "\u91d1\u7cae\u8d2d\u4e70\u6210\u529f!";
            }
            case 15: {
                return "\u5f53\u524d\u6b66\u5c06\u6bcb\u9700\u6cbb\u7597!";
            }
            case 16: {
                return "\u91d1\u5b50\u4e0d\u591f,\u65e0\u6cd5\u8fdb\u884c\u6cbb\u7597!";
            }
            case 17: {
                return "\u6b66\u5c06\u4f53\u529b\u6062\u590d\u4e86";
            }
            case 18: {
                return "\u65e0\u57ce\u53ef\u9000\uff0c\u80cc\u6c34\u4e00\u6218\u5427";
            }
            case 19: {
                return "\u6211\u519b\u7cae\u8349\u8017\u7aed,\u5168\u519b\u64a4\u9000!";
            }
            case 21: {
                return "\u654c\u519b\u5360\u9886\u6211\u65b9\u57ce\u6c60!";
            }
            case 4: {
                return this.engine.message;
            }
        }
    }
    
    /**
     * Checks run in a fixed order, so a confirm dialog takes the key before move mode, the command
     * bar, the cursor modes, the tactic menu and the retreat list. At unitX 0 in move mode the
     * step is skipped and the later checks are tried.
     */
    public final void moveLeft() {
        if (this.villageConfirm || this.healConfirm) {
            this.dialogChoice = 0;
            return;
        }
        if (this.moving && this.unitX > 0) {
            this.stepLeft();
            return;
        }
        if (this.commandMenu) {
            this.moveCommandCursor(4);
            return;
        }
        if (this.idle || (this.scouting && !this.showingInfo) || (this.tacticMode && !this.tacticMenu) || this.attackMode) {
            this.moveCursor(4);
            return;
        }
        if (this.tacticMenu) {
            this.moveTacticCursor(4);
            return;
        }
        if (this.showingRetreat) {
            this.moveRetreatCursor(4);
        }
    }
    
    /**
     * Mirrors moveLeft. The step bound is cols - 1 so that stepRight's read of unitX + 1 stays
     * inside the grid.
     */
    public final void moveRight() {
        if (this.villageConfirm || this.healConfirm) {
            this.dialogChoice = 1;
            return;
        }
        if (this.moving && this.unitX < TileGrid.cols - 1) {
            this.stepRight();
            return;
        }
        if (this.commandMenu) {
            this.moveCommandCursor(6);
            return;
        }
        if (this.idle || (this.scouting && !this.showingInfo) || (this.tacticMode && !this.tacticMenu) || this.attackMode) {
            this.moveCursor(6);
            return;
        }
        if (this.tacticMenu) {
            this.moveTacticCursor(6);
            return;
        }
        if (this.showingRetreat) {
            this.moveRetreatCursor(6);
        }
    }
    
    /**
     * Vertical keys have no effect on the confirm dialogs, the command bar or the retreat list,
     * because those are laid out as horizontal choices.
     */
    public final void moveUp() {
        if (this.moving && this.unitY > 0) {
            this.stepUp();
            return;
        }
        if (this.tacticMenu) {
            this.moveTacticCursor(2);
            return;
        }
        if (this.idle || (this.scouting && !this.showingInfo) || (this.tacticMode && !this.tacticMenu) || this.attackMode) {
            this.moveCursor(2);
        }
    }
    
    public final void moveDown() {
        // The bound is rows - 2, so a moving unit cannot step onto the last map row.
        if (this.moving && this.unitY < TileGrid.rows - 2) {
            this.stepDown();
            return;
        }
        if (this.tacticMenu) {
            this.moveTacticCursor(8);
            return;
        }
        if (this.idle || (this.scouting && !this.showingInfo) || (this.tacticMode && !this.tacticMenu) || this.attackMode) {
            this.moveCursor(8);
        }
    }
    
    public final void drawMessage(final Graphics graphics, final int id) {
        final String message = this.getMessage(id);
        // Anchor 17 is HCENTER | TOP, so the frame and text are centred on x 88. 16777215 is
        // 0xFFFFFF, white.
        graphics.drawImage(ImageBank.messageFrame, 88, 50, 17);
        graphics.setColor(16777215);
        graphics.drawString(message, 88, 65, 17);
    }
    
    public final void drawDialog(final Graphics graphics) {
        graphics.drawImage(ImageBank.messageFrame, 88, 50, 17);
        graphics.setColor(16777215);
        graphics.drawString(this.prompt, 88, 65, 17);
        // The selector sits 19 pixels left of the button centre: x 27 for OK at 46 when
        // dialogChoice is 0, and x 77 for cancel at 96 when it is 1.
        graphics.drawImage(ImageBank.selectorImage, 27 + 50 * this.dialogChoice, 105, 17);
        graphics.drawImage(ImageBank.okButtonImage, 46, 100, 17);
        graphics.drawImage(ImageBank.cancelButtonImage, 96, 100, 17);
    }
    
    /**
     * Full-screen panel for selectedGeneral, which may be a player or an enemy general depending
     * on who set it. Anchor 20 is TOP | LEFT.
     */
    public final void drawGeneralInfo(final Graphics graphics) {
        graphics.drawImage(ImageBank.generalInfoBackground, 0, 0, 20);
        graphics.drawImage(ImageBank.loadAvatarImage(this.selectedGeneral.id), 35, 34, 20);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString(this.selectedGeneral.name, 100, 49, 20);
        graphics.setColor(16275794);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("LV. " + String.valueOf(this.selectedGeneral.level), 115, 70, 20);
        graphics.drawString(String.valueOf(this.selectedGeneral.strength), 60, 91, 20);
        graphics.drawString(String.valueOf(this.selectedGeneral.intellect), 115, 91, 20);
        graphics.drawString(String.valueOf(this.selectedGeneral.health), 60, 108, 20);
        graphics.drawString(String.valueOf(this.selectedGeneral.command), 115, 108, 20);
        graphics.drawString(String.valueOf(this.selectedGeneral.troops), 60, 125, 20);
        // rankPoints is shown in hundreds, so 1250 points display as 12.
        graphics.drawString(String.valueOf(this.selectedGeneral.rankPoints / 100), 115, 125, 20);
        graphics.drawString(GameData.weaponTypes[this.selectedGeneral.weapon].name, 55, 140, 20);
        // armor is looked up in the same weaponTypes table as weapon.
        graphics.drawString(GameData.weaponTypes[this.selectedGeneral.armor].name, 110, 140, 20);
    }
    
    /**
     * Lays the tactic names out four per row, in 30-pixel columns and 25-pixel rows. Example:
     * tacticIndex 6 is column 2, row 1, so the selector goes to (22 + 60, 35 + 25) = (82, 60).
     */
    public final void drawTacticMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.drawImage(ImageBank.menuPanelImage, 10, 15, 20);
        for (byte b = 0; b < this.tacticCount; ++b) {
            graphics.drawString(GameText.tacticNames[b], 28 + 30 * (b % 4), 32 + 25 * (b / 4), 20);
        }
        graphics.drawImage(ImageBank.selectorImage, 22 + 30 * (this.tacticIndex % 4), 35 + 25 * (this.tacticIndex / 4), 20);
        // The status prompt is rewritten on every frame the menu is open.
        this.message = "\u8bf7\u9009\u62e9\u4f7f\u7528\u8ba1\u7b56";
    }
    
    /**
     * Units standing on terrain 2 (the low nibble of the grid byte) are not drawn. This applies to
     * player and enemy units alike; the flag bits above the nibble are ignored.
     */
    public final boolean isUnitVisible(final Cell position) {
        return (TileGrid.grid[position.y][position.x] & 0xF) != 0x2;
    }
    
    public final void drawScene(final Graphics graphics) {
        for (byte b = 0; b < this.engine.playerUnitCount; ++b) {
            // Only units in state 0 or above 3 are drawn; states 1 to 3 are hidden. A unit must
            // also be inside the view and not on terrain 2.
            if ((this.engine.playerStates[b] == 0 || this.engine.playerStates[b] > 3) && this.isOnScreen(this.engine.playerPositions[b]) && this.isUnitVisible(this.engine.playerPositions[b])) {
                // The sprite frame is the troop count in hundreds. Example: 250 troops picks frame
                // 2.
                final int frame = this.engine.playerUnits[b].troops / 100;
                graphics.drawImage(ImageBank.playerUnitImages[this.engine.playerUnits[b].troopType][frame], (this.engine.playerPositions[b].x - this.cameraX) * 16, (this.engine.playerPositions[b].y - this.cameraY) * 16, 20);
            }
        }
        for (byte b = 0; b < this.engine.enemyUnitCount; ++b) {
            if ((this.engine.enemyStates[b] == 0 || this.engine.enemyStates[b] > 3) && this.isOnScreen(this.engine.enemyPositions[b]) && this.isUnitVisible(this.engine.enemyPositions[b])) {
                final int frame = this.engine.enemyUnits[b].troops / 100;
                graphics.drawImage(ImageBank.enemyUnitImages[this.engine.enemyUnits[b].troopType][frame], (this.engine.enemyPositions[b].x - this.cameraX) * 16, (this.engine.enemyPositions[b].y - this.cameraY) * 16, 20);
            }
        }
        if (this.engine.turnActive) {
            // Outside move mode the free map cursor is drawn; in move mode a marker follows the
            // unit's own tile instead.
            if (!this.moving) {
                graphics.drawImage(ImageBank.mapCursorImage, this.cursorX * 16 + 8, this.cursorY * 16 + 8, 20);
            }
            else {
                graphics.drawImage(ImageBank.moveCursorImage, (this.unitX - this.cameraX) * 16, (this.unitY - this.cameraY) * 16, 20);
            }
        }
        if (this.commandMenu) {
            this.message = "";
            graphics.drawImage(ImageBank.commandBarImage, 0, 189, 20);
            graphics.drawImage(ImageBank.menuCursorImage, 7 + 27 * this.commandIndex, 191, 20);
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The status block shows the player's resources on the player's turn and the enemy's
        // otherwise.
        if (this.engine.turnActive) {
            graphics.drawString("机动力:" + String.valueOf(this.engine.playerMobility), 123, 15, 20);
            graphics.drawString("粮食: " + String.valueOf(this.engine.playerFood), 123, 30, 20);
            graphics.drawString("金子: " + String.valueOf(this.engine.playerMoney), 123, 45, 20);
        }
        else {
            graphics.drawString("机动力:" + String.valueOf(this.engine.enemyMobility), 123, 15, 20);
            graphics.drawString("粮食: " + String.valueOf(this.engine.enemyFood), 123, 30, 20);
            graphics.drawString("金子: " + String.valueOf(this.engine.enemyMoney), 123, 45, 20);
        }
        String dayText;
        // The day label never shows more than 30, even on the frame before paint resets turnCount.
        if (this.engine.turnCount > 30) {
            dayText = "第 30 天";
        }
        else {
            dayText = "第 " + String.valueOf(this.engine.turnCount) + " 天";
        }
        graphics.drawString(dayText, 3, 3, 20);
        // Overlays are drawn in this order, so later ones cover earlier ones: info, tactic menu,
        // tactic result, retreat list, message, confirm dialog. The status line is drawn last.
        if (this.showingInfo) {
            this.drawGeneralInfo(graphics);
        }
        if (this.tacticMenu) {
            this.drawTacticMenu(graphics);
        }
        // The tactic result is one-shot: it is drawn on a single frame, then cleared, and the
        // cursor snaps back over the acting unit.
        if (this.showingTacticResult) {
            this.message = "";
            this.drawTacticResult(graphics);
            this.showingTacticResult = false;
            this.cursorX = (byte)(this.unitX - this.cameraX);
            this.cursorY = (byte)(this.unitY - this.cameraY);
        }
        if (this.showingRetreat) {
            this.drawRetreatMenu(graphics);
        }
        if (this.messageId > 0) {
            this.drawMessage(graphics, this.messageId);
        }
        if (this.villageConfirm || this.healConfirm) {
            this.drawDialog(graphics);
        }
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(this.message, 88, 192, 17);
    }
    
    /**
     * Recomputes the candidate cities on every paint. With no candidates and loyalty 100 there is
     * nothing to offer, so message 18 is shown and the menu closes back to idle.
     */
    public final void drawRetreatMenu(final Graphics graphics) {
        this.engine.collectCandidates(this.engine.battleField);
        if (this.engine.candidateCount == 0 && this.selectedGeneral.loyalty == 100) {
            this.drawMessage(graphics, this.messageId = 18);
            this.showingRetreat = false;
            this.pendingAction = false;
            this.idle = true;
            return;
        }
        graphics.setColor(0);
        graphics.drawImage(ImageBank.menuPanelImage, 10, 15, 20);
        // Runs one slot past the last city. That extra slot gets the highlighted option only when
        // loyalty is not 100. Example: candidateCount 5 puts cities in slots 0 to 4 and the extra
        // option at slot 5, which is column 1, row 1.
        for (byte b = 0; b <= this.engine.candidateCount; ++b) {
            final int column = b % 4;
            final int row = b / 4;
            if (b == this.engine.candidateCount) {
                if (this.selectedGeneral.loyalty != 100) {
                    graphics.setColor(16275794);
                    graphics.drawString("\u4e0b\u91ce", 28 + 30 * column, 32 + 25 * row, 20);
                    graphics.setColor(0);
                }
            }
            else {
                graphics.drawString(GameData.cities[this.engine.candidateIds[b]].name, 28 + 30 * column, 32 + 25 * row, 20);
            }
        }
        graphics.drawImage(ImageBank.selectorImage, 22 + 30 * (this.retreatIndex % 4), 35 + 25 * (this.retreatIndex / 4), 20);
        this.message = "\u64a4\u9000\u6b66\u5c06 " + this.selectedGeneral.name;
    }
    
    /**
     * Full-screen result of the tactic just used. It shows engine.message as set by useTactic or
     * the engine, then resets tacticIndex so the next menu opens at the first entry.
     */
    public final void drawTacticResult(final Graphics graphics) {
        graphics.drawImage(ImageBank.tacticBackground, 0, 0, 20);
        graphics.drawImage(ImageBank.tacticImages[this.tacticIndex], 11, 35, 20);
        GameText.drawMenuTitle(graphics, (byte)0, (byte)1);
        graphics.drawImage(ImageBank.messageBarImage, 0, 189, 20);
        graphics.drawString(this.engine.message, 88, 125, 17);
        GameText.drawCenteredText(graphics, "使用计策: " + GameText.tacticNames[this.tacticIndex]);
        this.tacticIndex = 0;
    }
    
    /**
     * Fills the 11 by 13 tile view, 176 by 208 pixels, starting from the camera offset. Only the
     * low nibble of each grid byte selects the sprite, so flag bits such as 0x20 and 0x40 do not
     * change the look.
     */
    public final void drawMap(final Graphics graphics) {
        for (byte row = 0; row < 13; ++row) {
            for (byte col = 0; col < 11; ++col) {
                // Known terrain codes map to a sprite index; any other code is used as the index itself.
                int tile = TileGrid.grid[row + this.cameraY][col + this.cameraX] & 0xF;
                switch (tile) {
                    case 0: {
                        tile = 6;
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        tile = 16;
                        break;
                    }
                    case 2: {
                        tile = 17;
                        break;
                    }
                    case 5: {
                        // Terrain 5 is drawn in two layers: sprite 1 first, then sprite 7 over it.
                        graphics.drawImage(ImageBank.tileImages[1], col * 16, row * 16, 20);
                        tile = 7;
                        break;
                    }
                    case 6: {
                        tile = 13;
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        tile = 9;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                graphics.drawImage(ImageBank.tileImages[tile], col * 16, row * 16, 20);
            }
        }
        // The message bar covers the bottom strip from y 189, where drawScene later writes the
        // status line.
        graphics.drawImage(ImageBank.messageBarImage, 0, 189, 20);
        graphics.setColor(16777215);
    }
    
    /**
     * Select has priority in this order: heal dialog, village dialog, idle tile pick, command bar,
     * then the confirm step of whichever mode pendingAction marks.
     */
    public final void onSelect() {
        System.gc();
        if (this.healConfirm) {
            if (this.dialogChoice == 0) {
                // The heal cost of 50 matches the check in requestHeal, so playerMoney cannot go negative
                // here.
                this.engine.playerMoney -= 50;
                // The gain comes from rollHealthGain and is added before the range check below.
                this.selectedGeneral.health += GameData.rules.rollHealthGain();
                // A negative total is treated as wrapped past the maximum and is also set to
                // maxHealth.
                if (this.selectedGeneral.health > this.selectedGeneral.maxHealth || this.selectedGeneral.health < 0) {
                    this.selectedGeneral.health = this.selectedGeneral.maxHealth;
                }
                this.messageId = 17;
            }
            else {
                this.dialogChoice = 0;
            }
            // Either answer closes the dialog and returns to idle.
            this.idle = true;
            this.healConfirm = false;
            return;
        }
        if (this.villageConfirm) {
            if (this.dialogChoice == 0) {
                // The low nibble of the tile is passed to the engine; terrain 4 offers healing,
                // and the other village types resume the battle.
                this.engine.pendingAction = (byte)(TileGrid.grid[this.unitY][this.unitX] & 0xF);
                if (this.engine.pendingAction == 4) {
                    this.requestHeal();
                }
                else {
                    this.engine.resumeBattle();
                }
            }
            else {
                this.dialogChoice = 0;
                // Declining the village returns to idle; accepting leaves idle as it was and lets
                // the engine or requestHeal take over.
                this.idle = true;
            }
            this.villageConfirm = false;
            return;
        }
        if (this.idle) {
            this.selectTile();
            return;
        }
        if (this.commandMenu) {
            // The tactic command (1) is refused, and the bar stays open, for a unit whose state is
            // above 3.
            if (this.commandIndex == 1 && this.engine.playerStates[this.unitIndex] > 3) {
                return;
            }
            this.commandMenu = false;
            this.executeCommand(this.commandIndex);
            this.commandIndex = 0;
            // This runs after executeCommand, so it overrides the false that commands 2 and 5
            // write to pendingAction.
            this.pendingAction = true;
            return;
        }
        else {
            if (this.pendingAction) {
                if (this.moving) {
                    this.confirmMove();
                }
                else if (this.scouting) {
                    this.showGeneralInfo();
                }
                else if (this.attackMode) {
                    this.startDuel();
                }
                else if (this.tacticMode) {
                    this.useTactic();
                }
                else if (this.showingRetreat) {
                    // retreatIndex is reset after either outcome, so the next retreat list opens
                    // at the first slot.
                    this.confirmRetreat();
                    this.retreatIndex = 0;
                }
            }
            return;
        }
    }
    
    /**
     * The full-health check comes first, so a healthy general gets message 15 even when money is
     * short. Only when both checks pass is the yes/no dialog opened.
     */
    public final void requestHeal() {
        if (this.selectedGeneral.health == this.selectedGeneral.maxHealth) {
            this.idle = true;
            this.messageId = 15;
        }
        else if (this.engine.playerMoney < 50) {
            this.idle = true;
            this.messageId = 16;
        }
        else {
            this.prompt = "\u662f\u5426\u5bf9\u6b66\u5c06\u8fdb\u884c\u6cbb\u7597?";
            this.healConfirm = true;
        }
    }
    
    public final void selectTile() {
        // Occupant 1 under the cursor means a player unit. The loop does not break, so if
        // several match, the last one is selected.
        if (this.engine.getOccupant(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX]) == 1) {
            for (byte b = 0; b < this.engine.playerUnitCount; ++b) {
                if (this.engine.playerPositions[b].x == (byte)(this.cursorX + this.cameraX) && this.engine.playerPositions[b].y == (byte)(this.cursorY + this.cameraY) && (this.engine.playerStates[b] == 0 || this.engine.playerStates[b] > 3)) {
                    this.idle = false;
                    this.commandMenu = true;
                    this.selectedGeneral = this.engine.playerUnits[b];
                    this.unitX = this.engine.playerPositions[b].x;
                    this.unitY = this.engine.playerPositions[b].y;
                    this.unitIndex = b;
                }
            }
            // The prompt is set even if no unit passed the state check, in which case idle stays
            // true and the command bar stays closed.
            this.message = "请选择执行的命令";
        }
        else if (this.engine.getOccupant(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX]) == 2) {
            this.message = "敌将!";
        }
        else {
            // Shown for an empty tile, which keeps the player in idle browsing.
            this.message = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
        }
    }
    
    /**
     * Commits the unit to unitX/unitY. In placement it moves on to the next unit; in the action
     * phase it may offer a village.
     */
    public final void confirmMove() {
        this.engine.playerPositions[this.unitIndex].x = this.unitX;
        this.engine.playerPositions[this.unitIndex].y = this.unitY;
        // Marks the destination tile with flag 0x40, the same bit initPlacement and executeCommand
        // clear when a unit is picked up; only the low nibble is terrain, so drawMap and
        // isUnitVisible still read the terrain unchanged.
        TileGrid.grid[this.unitY][this.unitX] |= 0x40;
        this.pendingAction = false;
        this.moving = false;
        this.hasMoved = false;
        if (!this.actionPhase) {
            // After the last unit is placed, the action phase begins with unit 0 and the player in
            // idle browsing. movesLeft is refilled, but action-phase steps do not read it.
            if (this.unitIndex == this.engine.playerUnitCount - 1) {
                this.actionPhase = true;
                this.unitIndex = 0;
                this.idle = true;
                this.movesLeft = 3;
            }
            else {
                this.pendingAction = true;
                this.moving = true;
                ++this.unitIndex;
                // initialized is cleared so that initPlacement loads the next unit's position and
                // resets its three steps.
                this.initialized = false;
            }
            // In the last-unit branch initialized is still true, so this call only rewrites the
            // status message.
            this.initPlacement();
            return;
        }
        // Entering a village is offered only for action-phase moves; placement never triggers it.
        if (this.isVillageTile(TileGrid.grid[this.unitY][this.unitX])) {
            this.prompt = "\u662f\u5426\u8fdb\u5165\u6751\u5e84?";
            this.villageConfirm = true;
        }
        else {
            this.idle = true;
        }
    }
    
    /**
     * Terrains 1, 3 and 4 count as villages; drawMap shows all three with sprite 16.
     */
    public final boolean isVillageTile(final byte tile) {
        final byte terrain = (byte)(tile & 0xF);
        return terrain == 3 || terrain == 4 || terrain == 1;
    }
    
    /**
     * Scouting reads any general under the cursor, enemy or player, and the first match wins.
     * Unlike selectTile it does not check the unit's state. On an empty tile nothing changes and
     * scouting stays active for another try.
     */
    public final void showGeneralInfo() {
        if (this.engine.getOccupant(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX]) == 2) {
            for (byte b = 0; b < this.engine.enemyUnitCount; ++b) {
                if (this.engine.enemyPositions[b].x == (byte)(this.cursorX + this.cameraX) && this.engine.enemyPositions[b].y == (byte)(this.cursorY + this.cameraY)) {
                    this.selectedGeneral = this.engine.enemyUnits[b];
                    this.showingInfo = true;
                    break;
                }
            }
        }
        else if (this.engine.getOccupant(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX]) == 1) {
            for (byte b = 0; b < this.engine.playerUnitCount; ++b) {
                if (this.engine.playerPositions[b].x == (byte)(this.cursorX + this.cameraX) && this.engine.playerPositions[b].y == (byte)(this.cursorY + this.cameraY)) {
                    this.selectedGeneral = this.engine.playerUnits[b];
                    this.showingInfo = true;
                    break;
                }
            }
        }
    }
    
    /**
     * A duel needs an enemy occupant on the cursor tile, a cursor one step from the unit, and at
     * least 2 mobility.
     */
    public final void startDuel() {
        if (this.engine.getOccupant(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX]) == 2 && this.isAdjacent()) {
            if (this.engine.playerMobility >= 2) {
                for (byte b = 0; b < this.engine.enemyUnitCount; ++b) {
                    if (this.engine.enemyPositions[b].x == (byte)(this.cursorX + this.cameraX) && this.engine.enemyPositions[b].y == (byte)(this.cameraY + this.cursorY)) {
                        this.targetGeneral = this.engine.enemyUnits[b];
                        // The 2 mobility is spent before the duel screen is built, and the terrain
                        // low nibble of the enemy's tile is passed to both the stage and the
                        // canvas.
                        this.engine.playerMobility -= 2;
                        final byte terrain = (byte)(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX] & 0xF);
                        this.engine.skirmish = new BattleStage(this, this.midlet, this.selectedGeneral, this.targetGeneral, true, terrain);
                        this.engine.skirmishCanvas = new BattleCanvas(this.engine.skirmish, this.selectedGeneral, this.targetGeneral, terrain);
                        this.engine.skirmish.canvas = this.engine.skirmishCanvas;
                        // Returns without resetting attackMode or pendingAction; the screen now
                        // belongs to the skirmish canvas.
                        Display.getDisplay(this.midlet).setCurrent(this.engine.skirmishCanvas);
                        return;
                    }
                }
            }
            else {
                this.message = "机动力不足";
            }
        }
        else {
            this.message = "攻击无效!";
        }
        // Reached on failure, or when no enemy position matches the cursor; the attack is dropped
        // and the player returns to idle.
        this.attackMode = false;
        this.pendingAction = false;
        this.idle = true;
    }
    
    /**
     * Two steps. The first select, with the menu open, checks the cost and switches to choosing a
     * target tile. The second select applies the tactic at the cursor.
     */
    public final void useTactic() {
        if (this.tacticMenu) {
            final byte tacticCost = this.engine.getSkillCost(this.tacticIndex);
            // Too little mobility cancels the whole tactic and returns to idle.
            if (tacticCost > this.engine.playerMobility) {
                this.message = "机动力不足";
                this.tacticMenu = false;
                this.tacticMode = false;
                this.tacticIndex = 0;
                this.pendingAction = false;
                this.idle = true;
                return;
            }
            this.tacticMenu = false;
            this.message = "选择计策实施地点";
        }
        else if (this.tacticIndex == 11) {
            if (TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX] == 5 && this.selectedGeneral.troops >= 100) {
                this.showingTacticResult = true;
                this.engine.playerMobility -= this.engine.getSkillCost(this.tacticIndex);
                this.engine.message = "\u57cb\u4f0f\u5b8c\u6bd5";
                this.tacticMode = false;
                this.pendingAction = false;
                this.idle = true;
                this.selectedGeneral.troops -= 100;
                // Flag 0x20 marks the tile; drawMap ignores it because only the low nibble picks
                // the sprite.
                TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX] |= 0x20;
            }
        }
        else if (this.engine.getOccupant(TileGrid.grid[this.cursorY + this.cameraY][this.cursorX + this.cameraX]) == 2) {
            // The loop does not stop at the first match, so every enemy on the cursor tile is
            // processed.
            for (byte b = 0; b < this.engine.enemyUnitCount; ++b) {
                if (this.engine.enemyPositions[b].x == (byte)(this.cursorX + this.cameraX) && this.engine.enemyPositions[b].y == (byte)(this.cursorY + this.cameraY)) {
                    if (this.engine.canUseSkill(this.unitIndex, b, this.tacticIndex, true)) {
                        this.showingTacticResult = true;
                        this.targetGeneral = this.engine.enemyUnits[b];
                        // The enemy's food stock is passed into the effect calculation.
                        final int effect = this.engine.computeBattleEffect(this.selectedGeneral, this.targetGeneral, this.tacticIndex, this.engine.enemyFood);
                        if (effect > 0) {
                            this.engine.setResultMessage(effect, this.tacticIndex);
                            final short troopsBefore = this.targetGeneral.troops;
                            this.engine.applyEffect(this.targetGeneral, this.engine.enemyStates, b, this.unitIndex, effect, true);
                            // The caster gains rankPoints equal to the troops the target lost.
                            this.selectedGeneral.rankPoints += troopsBefore - this.targetGeneral.troops;
                            GameData.rules.updateRank(this.selectedGeneral);
                        }
                        else {
                            this.engine.message = "计策实施失败!";
                        }
                        // Mobility is spent whether the effect succeeded or failed, as long as
                        // canUseSkill allowed the attempt.
                        this.engine.playerMobility -= this.engine.getSkillCost(this.tacticIndex);
                        this.tacticMode = false;
                        this.pendingAction = false;
                        this.idle = true;
                    }
                    else {
                        this.message = "此地无法使用该计策";
                        this.tacticMode = false;
                        this.pendingAction = false;
                        this.idle = true;
                        this.tacticIndex = 0;
                    }
                }
            }
        }
    }
    
    /**
     * For the main army the whole battle ends through handleResult(true). Otherwise
     * selectedGeneral is sent to the city in candidateIds at retreatIndex, and play returns to
     * idle.
     */
    public final void confirmRetreat() {
        if (this.retreatingMain) {
            this.engine.handleResult(true);
        }
        else {
            this.engine.sendUnitToCity(this.selectedGeneral, this.engine.candidateIds[this.retreatIndex], true);
            this.showingRetreat = false;
            this.pendingAction = false;
            this.idle = true;
        }
    }
    
    /**
     * Backs out one level of the current mode. The final commandMenu check runs after whichever
     * branch is taken.
     */
    public final void cancelAction() {
        if (this.pendingAction) {
            this.commandIndex = 0;
            if (this.scouting) {
                this.scouting = false;
                this.pendingAction = false;
                this.idle = true;
            }
            else if (this.moving) {
                // During placement, cancel puts the unit back on its start tile with three fresh
                // steps but stays in move mode; placement cannot be skipped.
                if (!this.actionPhase) {
                    this.engine.playerPositions[this.unitIndex].x = this.startPosition.x;
                    this.engine.playerPositions[this.unitIndex].y = this.startPosition.y;
                    this.movesLeft = 3;
                    this.unitX = this.startPosition.x;
                    this.unitY = this.startPosition.y;
                    this.cursorX = (byte)(this.unitX - this.cameraX);
                    this.cursorY = (byte)(this.unitY - this.cameraY);
                    return;
                }
                // In the action phase the first cancel undoes the steps and refunds mobility; a
                // second cancel, with hasMoved false, leaves move mode.
                if (this.hasMoved) {
                    this.hasMoved = false;
                    this.unitX = this.startPosition.x;
                    this.unitY = this.startPosition.y;
                    this.engine.playerMobility = this.savedMobility;
                    this.engine.playerPositions[this.unitIndex].x = this.unitX;
                    this.engine.playerPositions[this.unitIndex].y = this.unitY;
                    this.cursorX = (byte)(this.unitX - this.cameraX);
                    this.cursorY = (byte)(this.unitY - this.cameraY);
                }
                else {
                    this.pendingAction = false;
                    this.moving = false;
                    this.idle = true;
                    // Sets the 0x40 flag on the start tile again, which executeCommand cleared
                    // when the unit was picked up.
                    TileGrid.grid[this.startPosition.y][this.startPosition.x] |= 0x40;
                }
            }
            else if (this.tacticMode) {
                this.tacticMenu = false;
                this.tacticIndex = 0;
                // The trailing commandMenu check below runs in the same call, so the bar is closed
                // again and the player ends up idle.
                this.commandMenu = true;
                this.commandIndex = 0;
                this.tacticMode = false;
                this.pendingAction = false;
                this.idle = true;
            }
            else if (this.attackMode) {
                this.attackMode = false;
                // As with tactics, the trailing check closes the bar at once and sets idle;
                // pendingAction stays true.
                this.commandMenu = true;
            }
            else if (this.showingRetreat && !this.retreatForced) {
                this.message = "";
                this.showingRetreat = false;
                this.pendingAction = false;
                this.idle = true;
            }
        }
        if (this.commandMenu) {
            this.commandMenu = false;
            this.idle = true;
        }
    }
    
    /**
     * Example: at entry 0, left gives 5; at entry 5, right gives 0.
     */
    public final void moveCommandCursor(final int direction) {
        // The command bar has six entries and wraps around at both ends.
        switch (direction) {
            case 4: {
                if (this.commandIndex > 0) {
                    --this.commandIndex;
                    return;
                }
                this.commandIndex = 5;
                return;
            }
            case 6: {
                if (this.commandIndex < 5) {
                    ++this.commandIndex;
                    return;
                }
                this.commandIndex = 0;
                break;
            }
        }
    }
    
    public final void stepUp() {
        // Only free tiles (occupant 0) can be entered; occupants 1 and 2 (player or enemy
        // units) block a step.
        if (this.engine.getOccupant(TileGrid.grid[this.unitY - 1][this.unitX]) != 0) {
            return;
        }
        // The move cost depends on the target tile and the general's troop type.
        final int moveCost = this.engine.getMoveCost(TileGrid.grid[this.unitY - 1][this.unitX], this.selectedGeneral.troopType);
        if (moveCost <= this.engine.playerMobility) {
            // In the action phase each step spends the target tile's move cost from the shared
            // playerMobility pool.
            if (this.actionPhase) {
                this.engine.playerMobility -= moveCost;
            }
            else {
                if (this.movesLeft <= 0) {
                    return;
                }
                --this.movesLeft;
            }
            // The cursor moves while it can; at the top edge the camera scrolls instead. While
            // unitY equals cameraY + cursorY, a cursor at 0 with unitY above 0 means cameraY is
            // above 0.
            if (this.cursorY > 0) {
                --this.cursorY;
            }
            else {
                --this.cameraY;
            }
            this.hasMoved = true;
            --this.unitY;
            this.engine.playerPositions[this.unitIndex].y = this.unitY;
        }
    }
    
    public final void stepLeft() {
        // Same rules as stepUp, applied to the tile on the left.
        if (this.engine.getOccupant(TileGrid.grid[this.unitY][this.unitX - 1]) != 0) {
            return;
        }
        final int moveCost = this.engine.getMoveCost(TileGrid.grid[this.unitY][this.unitX - 1], this.selectedGeneral.troopType);
        if (moveCost <= this.engine.playerMobility) {
            if (this.actionPhase) {
                this.engine.playerMobility -= moveCost;
            }
            else {
                if (this.movesLeft <= 0) {
                    return;
                }
                --this.movesLeft;
            }
            if (this.cursorX > 0) {
                --this.cursorX;
            }
            else {
                --this.cameraX;
            }
            --this.unitX;
            this.engine.playerPositions[this.unitIndex].x = this.unitX;
            this.hasMoved = true;
        }
    }
    
    public final void stepRight() {
        // Same rules as stepUp, applied to the tile on the right.
        if (this.engine.getOccupant(TileGrid.grid[this.unitY][this.unitX + 1]) != 0) {
            return;
        }
        final int moveCost = this.engine.getMoveCost(TileGrid.grid[this.unitY][this.unitX + 1], this.selectedGeneral.troopType);
        if (moveCost <= this.engine.playerMobility) {
            if (this.actionPhase) {
                this.engine.playerMobility -= moveCost;
            }
            else {
                if (this.movesLeft <= 0) {
                    return;
                }
                --this.movesLeft;
            }
            // 10 is the last of the 11 visible columns; the camera can scroll right only up to
            // cols - 11.
            if (this.cursorX < 10) {
                ++this.cursorX;
            }
            else if (this.cameraX < TileGrid.cols - 11) {
                ++this.cameraX;
            }
            ++this.unitX;
            this.engine.playerPositions[this.unitIndex].x = this.unitX;
            this.hasMoved = true;
        }
    }
    
    public final void stepDown() {
        // Same rules as stepUp, applied to the tile below.
        if (this.engine.getOccupant(TileGrid.grid[this.unitY + 1][this.unitX]) != 0) {
            return;
        }
        final int moveCost = this.engine.getMoveCost(TileGrid.grid[this.unitY + 1][this.unitX], this.selectedGeneral.troopType);
        if (moveCost <= this.engine.playerMobility) {
            if (this.actionPhase) {
                this.engine.playerMobility -= moveCost;
            }
            else {
                if (this.movesLeft <= 0) {
                    return;
                }
                --this.movesLeft;
            }
            // cursorY stops at 11, so the cursor never enters row 12, where the message bar at y
            // 189 is drawn. Past that the camera scrolls down as far as rows - 13.
            if (this.cursorY < 11) {
                ++this.cursorY;
            }
            else if (this.cameraY < TileGrid.rows - 13) {
                ++this.cameraY;
            }
            ++this.unitY;
            this.engine.playerPositions[this.unitIndex].y = this.unitY;
            this.hasMoved = true;
        }
    }
    
    /**
     * Moves the free cursor in view tiles and scrolls the camera only when the cursor is at an
     * edge. Direction codes follow the keypad: 2 up, 4 left, 6 right, 8 down.
     */
    public final void moveCursor(final int direction) {
        switch (direction) {
            case 2: {
                if (this.cursorY > 0) {
                    --this.cursorY;
                    break;
                }
                if (this.cameraY > 0) {
                    --this.cameraY;
                    break;
                }
                break;
            }
            case 4: {
                if (this.cursorX > 0) {
                    --this.cursorX;
                    break;
                }
                if (this.cameraX > 0) {
                    --this.cameraX;
                    break;
                }
                break;
            }
            case 6: {
                if (this.cursorX < 10) {
                    ++this.cursorX;
                    break;
                }
                // Here the camera can scroll right only up to cols - 12, one column less than
                // stepRight allows.
                if (this.cameraX < TileGrid.cols - 12) {
                    ++this.cameraX;
                    break;
                }
                break;
            }
            case 8: {
                if (this.cursorY < 11) {
                    ++this.cursorY;
                    break;
                }
                if (this.cameraY < TileGrid.rows - 13) {
                    ++this.cameraY;
                    break;
                }
                break;
            }
        }
        // The idle prompt is refreshed on every cursor move.
        if (this.idle) {
            this.message = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
        }
    }
    
    /**
     * Up and down move a whole row of four; left and right wrap around the list.
     */
    public final void moveTacticCursor(final int direction) {
        switch (direction) {
            case 2: {
                if (this.tacticIndex > 3) {
                    this.tacticIndex -= 4;
                    break;
                }
                break;
            }
            case 4: {
                if (--this.tacticIndex < 0) {
                    this.tacticIndex = (byte)(this.tacticCount - 1);
                    break;
                }
                break;
            }
            case 6: {
                if (++this.tacticIndex >= this.tacticCount) {
                    this.tacticIndex = 0;
                    break;
                }
                break;
            }
            case 8: {
                // Moving down is undone if it passes the last entry. Example: tacticCount 10,
                // index 7 becomes 11, which is above 9, so it returns to 7.
                this.tacticIndex += 4;
                if (this.tacticIndex > this.tacticCount - 1) {
                    this.tacticIndex -= 4;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Only left and right are handled. Left stops at slot 0.
     */
    public final void moveRetreatCursor(final int direction) {
        switch (direction) {
            case 4: {
                --this.retreatIndex;
                if (this.retreatIndex < 0) {
                    this.retreatIndex = 0;
                    break;
                }
                break;
            }
            case 6: {
                ++this.retreatIndex;
                // Right stops at the extra slot candidateCount when loyalty is not 100, otherwise
                // at the last city. Example: candidateCount 3 and loyalty 100 give index 3, which
                // is reduced back to 2.
                if (this.retreatIndex >= this.engine.candidateCount) {
                    if (this.selectedGeneral.loyalty != 100) {
                        this.retreatIndex = this.engine.candidateCount;
                        break;
                    }
                    --this.retreatIndex;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Loads the unit at unitIndex into move mode with three placement steps, once per unit. The
     * placement status message is rebuilt on every call.
     */
    public final void initPlacement() {
        if (!this.initialized) {
            this.selectedGeneral = this.engine.playerUnits[this.unitIndex];
            this.unitX = this.engine.playerPositions[this.unitIndex].x;
            this.unitY = this.engine.playerPositions[this.unitIndex].y;
            this.startPosition.x = this.engine.playerPositions[this.unitIndex].x;
            this.startPosition.y = this.engine.playerPositions[this.unitIndex].y;
            this.cursorX = (byte)(this.unitX - this.cameraX);
            this.cursorY = (byte)(this.unitY - this.cameraY);
            this.pendingAction = true;
            this.moving = true;
            // Masking with 0x3F clears the two top flag bits, including 0x40, on the tile the unit
            // leaves; confirmMove sets 0x40 again on the destination.
            TileGrid.grid[this.unitY][this.unitX] &= 0x3F;
            this.movesLeft = 3;
            this.initialized = true;
        }
        // The enemy side hint is taken from GameText.leftRight and GameText.upDown, indexed by the
        // engine's enemyHorizontalSide and enemyVerticalSide.
        this.message = "初始位置,可移三步(敌:" + GameText.leftRight[this.engine.enemyHorizontalSide] + GameText.upDown[this.engine.enemyVerticalSide] + ")";
    }
    
    /**
     * Applies a command-bar entry to the unit selected by selectTile; each case sets the mode
     * flags that onSelect and the move methods then act on.
     */
    public final void executeCommand(final byte command) {
        switch (command) {
            case 0: {
                this.moving = true;
                this.message = "\u6b66\u5c06\u79fb\u52a8";
                // Finds the player unit at the cursor. Its start tile and the current mobility are
                // saved here so cancelAction can restore both.
                for (byte b = 0; b < this.engine.playerUnitCount; ++b) {
                    if (this.engine.playerPositions[b].x == this.cursorX + this.cameraX && this.engine.playerPositions[b].y == this.cursorY + this.cameraY) {
                        this.moving = true;
                        this.selectedGeneral = this.engine.playerUnits[b];
                        this.unitX = (byte)(this.cursorX + this.cameraX);
                        this.unitY = (byte)(this.cursorY + this.cameraY);
                        this.unitIndex = b;
                        this.startPosition.x = this.unitX;
                        this.startPosition.y = this.unitY;
                        this.savedMobility = this.engine.playerMobility;
                        TileGrid.grid[this.unitY][this.unitX] &= 0x3F;
                        break;
                    }
                }
                break;
            }
            case 1: {
                this.tacticMode = true;
                this.tacticMenu = true;
                // Limits the menu to the general's skills; moveTacticCursor and drawTacticMenu
                // both use this count.
                this.tacticCount = this.engine.getSkillCount(this.selectedGeneral);
                break;
            }
            case 2: {
                // Attack mode opens only when bit 0x10 of the adjacency mask is set; otherwise the
                // command ends with a status message.
                if ((this.engine.getAdjacencyMask(this.unitX, this.unitY) & 0x10) == 0x10) {
                    this.attackMode = true;
                    break;
                }
                this.message = "\u90bb\u8fd1\u65e0\u654c\u5c06!";
                this.idle = true;
                this.pendingAction = false;
                break;
            }
            case 3: {
                this.scouting = true;
                this.message = "请选择要侦察的武将";
                break;
            }
            case 4: {
                this.showingRetreat = true;
                this.retreatingMain = false;
                // Retreating the first player unit counts as retreating the main army.
                if (this.selectedGeneral == this.engine.playerUnits[0]) {
                    this.retreatingMain = true;
                }
                this.message = "撤退武将 " + this.selectedGeneral.name;
                break;
            }
            case 5: {
                this.idle = true;
                this.pendingAction = false;
                this.message = "我军待机中...";
                // Ending the turn hands control to the engine. Clearing turnActive makes
                // keyPressed ignore keys until the engine sets it again.
                this.engine.turnActive = false;
                this.engine.pendingAction = 0;
                this.engine.resumeBattle();
                break;
            }
        }
    }
    
    /**
     * Compares the unit's view position with the cursor and requires a distance of exactly 1, so
     * diagonal tiles and the unit's own tile are excluded. Example: unit at map (5, 4) with camera
     * (2, 1) is at view (3, 3); cursor (4, 3) gives dx -1, dy 0, so the result is true.
     */
    public final boolean isAdjacent() {
        final int dx = this.unitX - this.cameraX - this.cursorX;
        final int dy = this.unitY - this.cameraY - this.cursorY;
        return Math.abs(dx) + Math.abs(dy) == 1;
    }
    
    /**
     * True when the map tile falls inside the 11 by 13 view that starts at the camera.
     */
    public final boolean isOnScreen(final Cell position) {
        return position.x >= this.cameraX && position.y >= this.cameraY && position.x - this.cameraX < 11 && position.y - this.cameraY < 13;
    }
}
