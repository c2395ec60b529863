/*
 * Lets the player turn money into food (4 food per 3 money) or food into money (3 money per 4
 * food). The amount is entered as four digits and held at or below a limit for each mode. The
 * canvas moves through three phases, kept in inMenu and confirming: choosing the direction,
 * editing the digits, and choosing confirm or cancel. The result goes either to target, which
 * setTarget must set first in the city case, or to the BattleThread's playerMoney and playerFood.
 * Control is then handed back through advanceOnReturn, or through pendingAction and resumeBattle.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Money and food exchange, opened either for a city through GameMain or from a BattleThread
 * with its own food and gain values.
 */
public final class TradeCanvas
extends GameCanvas
{
    public GameMain controller;
    public City target = null;
    public boolean confirming = false;
    /**
     * The button chosen while confirming: 0 confirms, 1 cancels.
     */
    public byte choice = 0;
    /**
     * The amount produced by the conversion, recomputed on every drawTrade and by confirm.
     */
    public int received;
    /**
     * 0 spends money for food and 1 spends food for money; it also indexes limits.
     */
    public byte mode = 0;
    /**
     * One digit per slot, drawn with slot 0 rightmost.
     */
    public byte[] digits = new byte[] {0, 0, 0, 0};
    /**
     * The most that may be spent in each mode, set by computeLimits.
     */
    public short[] limits = new short[] {0, 0};
    public byte digitIndex = 0;
    public boolean inMenu = true;
    public Image background;
    public boolean showWarning = false;
    public boolean inputEnabled = true;
    public BattleThread engine;
    public boolean fromBattle = false;

    public TradeCanvas(GameMain controller) {
        super(false);
        setFullScreenMode(true);
        this.controller = controller;
        this.background = ImageBank.loadImage("/lib92.jg");
    }

    public TradeCanvas(BattleThread engine) {
        super(false);
        setFullScreenMode(true);
        this.engine = engine;
        this.fromBattle = true;
        this.background = ImageBank.loadImage("/lib92.jg");
        // The battle variant computes its limits at once; the city variant waits for setTarget.
        computeLimits(this.engine.playerMoney, this.engine.playerFood);
    }

    public final void paint(Graphics g) {
        if (this.inMenu) {
            drawMenu(g);
        } else {
            drawTrade(g);
        }
        // Drawn last, so the title sits over either view.
        GameText.drawMenuTitle(g, (byte)4, (byte)0);
    }

    public final void keyPressed(int keyCode) {
        if (!this.inputEnabled) { return;
        }

        switch (keyCode) {
            case -5:
            case KEY_NUM5:
                confirm();
                break;
            case -3:
            case KEY_NUM4:
                // Left and right move between digits while editing, flip the button while
                // confirming, and flip the mode in the menu.
                if (!this.inMenu) {
                    if (!this.confirming) {
                        this.digitIndex = GameData.rules.incrementDigitIndex(this.digitIndex);
                    } else {
                        this.choice = ((byte)(this.choice ^ 0x1));
                    }
                } else {
                    this.mode = ((byte)(this.mode ^ 0x1));
                }
                break;
            case -4:
            case KEY_NUM6:
                if (!this.inMenu) {
                    if (!this.confirming) {
                        this.digitIndex = GameData.rules.decrementDigitIndex(this.digitIndex);
                    } else {
                        this.choice = ((byte)(this.choice ^ 0x1));
                    }
                } else {
                    this.mode = ((byte)(this.mode ^ 0x1));
                }
                break;
            case -2:
            case KEY_NUM8:
                if ((!this.inMenu) && (!this.confirming)) {
                    // Each digit change is applied and then reverted when isValueAbove reports the
                    // digits past limits[mode], so the entered amount cannot pass the limit.
                    GameData.rules.decrementDigit(this.digits, this.digitIndex);
                    if (GameData.rules.isValueAbove(this.limits[this.mode], this.digits)) {
                        GameData.rules.incrementDigit(this.digits, this.digitIndex);
                    }
                }
                break;
            case -1:
            case KEY_NUM2:
                if ((!this.inMenu) && (!this.confirming)) {
                    GameData.rules.incrementDigit(this.digits, this.digitIndex);
                    if (GameData.rules.isValueAbove(this.limits[this.mode], this.digits)) {
                        GameData.rules.decrementDigit(this.digits, this.digitIndex);
                    }
                }
                break;
            case -7:
                // This key leaves from any phase, with the same result as cancel: code 10 in
                // battle, or advanceOnReturn(1) for a city.
                if (this.fromBattle) {
                    this.engine.pendingAction = 10;
                    this.engine.resumeBattle();
                } else {
                    this.controller.advanceOnReturn(1);
                }
                break;
        }

        repaint();
    }

    /**
     * Fire moves from the menu to editing, then from editing to confirming, then acts on the
     * chosen button. A shown warning is closed first, and that returns to editing.
     */
    public final void confirm() {
        if (this.inMenu) {
            this.inMenu = false;
        } else if (!this.confirming) {
            this.confirming = true;
        } else if (this.confirming) {
            if (this.showWarning) {
                this.showWarning = false;
                this.confirming = false;
            } else if (this.choice == 0) {
                short amount = GameData.rules.decodeDigits(this.digits);
                // A zero amount is refused and shows a warning instead of trading.
                if (amount == 0) {
                    this.showWarning = true;
                    return;
                }
                if (this.mode == 0) {
                    if (this.fromBattle) {
                        this.engine.playerMoney = ((short)(this.engine.playerMoney - amount));
                        // Integer math: 300 money buys 400 food, 100 buys 133.
                        this.received = (amount * 4 / 3);
                        this.engine.playerFood = ((short)(this.engine.playerFood + this.received));
                    } else {
                        this.target.money = ((short)(this.target.money - amount));
                        this.received = (amount * 4 / 3);
                        this.target.food = ((short)(this.target.food + this.received));
                    }
                } else if (this.fromBattle) {
                    this.engine.playerFood = ((short)(this.engine.playerFood - amount));
                    // 400 food buys 300 money; 100 buys 75, as the on-screen rate says.
                    this.received = (amount * 3 / 4);
                    this.engine.playerMoney = ((short)(this.engine.playerMoney + this.received));
                } else {
                    this.target.food = ((short)(this.target.food - amount));
                    this.received = (amount * 3 / 4);
                    this.target.money = ((short)(this.target.money + this.received));
                }

                // Input stays off after a trade. Control returns with code 14 in battle, or with
                // advanceOnReturn(0) for a city.
                this.inputEnabled = false;
                if (this.fromBattle) {
                    this.engine.pendingAction = 14;
                    this.engine.resumeBattle();
                } else {
                    this.controller.advanceOnReturn(0);
                }
            } else {
                // Cancel spends nothing and returns the same way as the -7 key.
                this.inputEnabled = false;
                if (this.fromBattle) {
                    this.engine.pendingAction = 10;
                    this.engine.resumeBattle();
                } else {
                    this.controller.advanceOnReturn(1);
                }
            }
        }
    }

    /**
     * Must run before the city variant confirms a trade; it also recomputes the limits from the
     * city's stock.
     */
    public final void setTarget(City city) {
        this.target = city;
        computeLimits(this.target.money, this.target.food);
    }

    // Caps each amount so the converted total stays within 9999
    public final void computeLimits(short money, short food) {
        // Example: money 3000 and food 9000 give 4000 + 9000 over 9999, so money is capped at
        // (9999 - 9000) * 3 / 4 = 749.
        this.limits[0] = ((short)((money * 4 / 3 + food > 9999) ? ((9999 - food) * 3 / 4) : money));
        // Example: food 8000 and money 5000 give 6000 + 5000, which is over 9999, so food is
        // capped at (9999 - 5000) * 4 / 3 = 6665.
        this.limits[1] = ((short)((food * 3 / 4 + money > 9999) ? ((9999 - money) * 4 / 3) : food));
    }

    public final void drawTrade(Graphics g) {
        short amount = GameData.rules.decodeDigits(this.digits);
        if (this.mode == 0) {
            // Uses the same integer rounding as confirm, so the preview matches what is credited:
            // 100 money shows 133.
            this.received = (amount * 4 / 3);
        } else {
            this.received = (amount * 3 / 4);
        }
        g.drawImage(this.background, 0, 0, 20);
        GameText.drawCenteredText(g, "100米 可易 75金");
        g.drawImage(ImageBank.resourceIcons[(this.mode + 1)], 88, 70, 17);
        Image digitBox = ImageBank.loadImage("/lib97.jg");
        // The icons swap sides with the mode: in mode 0 food is at x 106 and money at x 20, and in
        // mode 1 food is at x 20 and money at x 106.
        g.drawImage(ImageBank.foodIcons[1], 106 - 86 * this.mode, 120, 20);
        g.drawImage(digitBox, 53, 123, 20);
        g.drawImage(ImageBank.moneyIcons[0], 20 + 86 * this.mode, 120, 20);

        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(" = ", 88, 122, 20);
        g.drawString(String.valueOf(this.received), 138, 123, 20);

        for (byte b = 0; b < 4; b++) {
            if (this.digitIndex == b) { g.setColor(16275794); } else { g.setColor(16777215); }
            // Anchor 24 is TOP|RIGHT, so each digit is right-aligned 7 pixels left of the one
            // before; the selected digit uses the highlight colour.
            g.drawString(String.valueOf(this.digits[b]), 83 - 7 * b, 124, 24);
        }

        // The pointer moves left 7 pixels per index, following the selected digit.
        g.drawImage(ImageBank.pointerImage, 76 - 7 * this.digitIndex, 118, 20);
        if (this.showWarning) { drawWarning(g); }
        if (this.confirming) { drawActions(g); }
    }

    public final void drawWarning(Graphics g) {
        g.drawImage(ImageBank.messageFrame, 88, 50, 17);
        if (ImageBank.cursorImage != null) g.drawImage(ImageBank.cursorImage, 77, 100, 17);
        g.setColor(16777215);
        g.drawString("购买数量不能为0!", 88, 65, 17);
    }

    public final void drawActions(Graphics g) {
        // The selector sits beside OK at choice 0 (x 47) and beside cancel at choice 1 (x 92).
        g.drawImage(ImageBank.selectorImage, 47 + 45 * this.choice, 171, 20);
        g.drawImage(ImageBank.okButtonImage, 55, 166, 20);
        g.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
    }

    public final void drawMenu(Graphics g) {
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawImage(this.background, 0, 0, 20);
        g.drawImage(ImageBank.resourceIcons[1], 40, 90, 20);
        g.drawImage(ImageBank.resourceIcons[2], 100, 90, 20);
        // The selector sits under the food icon at mode 0 (x 31) or under the money icon at mode 1
        // (x 91).
        g.drawImage(ImageBank.selectorImage, 31 + 60 * this.mode, 106, 20);

        if (this.mode == 0) {
            GameText.drawCenteredText(g, "购买粮食");
        } else {
            GameText.drawCenteredText(g, "购买黄金");
        }
    }
}
