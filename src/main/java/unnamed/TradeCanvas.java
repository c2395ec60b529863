package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Money and food exchange, opened either for a city through GameController or from a BattleThread
 * with its own food and gain values.
 */
public final class TradeCanvas
extends GameCanvas
{
    public GameMain flow;
    public City target = null;
    public boolean inTrade = false;
    public byte selectedRow = 0;
    public int cost;
    public byte mode = 0;
    /**
     * Four decimal digits of the amount, index 0 the ones digit, so the amount runs 0 to 9999.
     */
    public byte[] digits = new byte[] {0, 0, 0, 0};
    /**
     * limits[mode] caps the amount entered for mode 0 and mode 1.
     */
    public short[] limits = new short[] {0, 0};
    public byte digitIndex = 0;
    public boolean inMenu = true;
    public Image background;
    public boolean showWarning = false;
    public boolean canEdit = true;
    public BattleThread economy;
    public boolean fromCity = false;

    public TradeCanvas(GameMain paramGameController) {
        super(false);
        setFullScreenMode(true);
        this.flow = paramGameController;
        this.background = ImageBank.loadImage("/lib92.jg");
    }

    public TradeCanvas(BattleThread paramCityEconomyScreen) {
        super(false);
        setFullScreenMode(true);
        this.economy = paramCityEconomyScreen;
        this.fromCity = true;
        this.background = ImageBank.loadImage("/lib92.jg");
        // Limits come from the battle's values here; the other constructor waits for setTarget.
        computeLimits(this.economy.playerMoney, this.economy.playerFood);
    }

    public final void paint(Graphics paramGraphics) {
        if (this.inMenu) {
            drawMenu(paramGraphics);
        } else {
            drawTrade(paramGraphics);
        }
        GameText.drawMenuTitle(paramGraphics, (byte)4, (byte)0);
    }

    public final void keyPressed(int paramInt) {
        // Stays false once a trade is settled, so no second trade runs before the screen is left.
        if (!this.canEdit) { return;
        }

        switch (paramInt) {
            case -5:
            case 53:
                confirm();
                break;
            case -3:
            case 52:
                if (!this.inMenu) {
                    if (!this.inTrade) {
                        this.digitIndex = GameData.rules.incrementDigitIndex(this.digitIndex);
                    } else {
                        this.selectedRow = ((byte)(this.selectedRow ^ 0x1));
                    }
                } else {
                    this.mode = ((byte)(this.mode ^ 0x1));
                }
                break;
            case -4:
            case 54:
                if (!this.inMenu) {
                    if (!this.inTrade) {
                        this.digitIndex = GameData.rules.decrementDigitIndex(this.digitIndex);
                    } else {
                        this.selectedRow = ((byte)(this.selectedRow ^ 0x1));
                    }
                } else {
                    this.mode = ((byte)(this.mode ^ 0x1));
                }
                break;
            case -2:
            case 56:
                if ((!this.inMenu) && (!this.inTrade)) {
                    GameData.rules.decrementDigit(this.digits, this.digitIndex);
                    // Any step that pushes the amount past the cap is undone right away.
                    if (GameData.rules.isValueAbove(this.limits[this.mode], this.digits)) {
                        GameData.rules.incrementDigit(this.digits, this.digitIndex);
                    }
                }
                break;
            case -1:
            case 50:
                if ((!this.inMenu) && (!this.inTrade)) {
                    GameData.rules.incrementDigit(this.digits, this.digitIndex);
                    if (GameData.rules.isValueAbove(this.limits[this.mode], this.digits)) {
                        GameData.rules.decrementDigit(this.digits, this.digitIndex);
                    }
                }
                break;
            case -7:
                if (this.fromCity) {
                    this.economy.pendingAction = 10;
                    this.economy.resumeBattle();
                } else {
                    this.flow.advanceOnReturn(1);
                }
                break;
        }

        repaint();
    }

    /**
     * Each press moves one level: menu, then amount entry, then the confirm row.
     */
    public final void confirm() {
        if (this.inMenu) {
            this.inMenu = false;
        } else if (!this.inTrade) {
            this.inTrade = true;
        } else if (this.inTrade) {
            // The first press after the zero warning only closes it and returns to entering
            // digits.
            if (this.showWarning) {
                this.showWarning = false;
                this.inTrade = false;
            } else if (this.selectedRow == 0) {
                short s = GameData.rules.decodeDigits(this.digits);
                if (s == 0) {
                    this.showWarning = true;
                    return;
                }
                if (this.mode == 0) {
                    if (this.fromCity) {
                        this.economy.playerMoney = ((short)(this.economy.playerMoney - s));
                        // Integer math: 300 money buys 400 food, 100 buys 133.
                        this.cost = (s * 4 / 3);
                        this.economy.playerFood = ((short)(this.economy.playerFood + this.cost));
                    } else {
                        this.target.money = ((short)(this.target.money - s));
                        this.cost = (s * 4 / 3);
                        this.target.food = ((short)(this.target.food + this.cost));
                    }
                } else if (this.fromCity) {
                    this.economy.playerFood = ((short)(this.economy.playerFood - s));
                    // 400 food buys 300 money; 100 buys 75, as the on-screen rate says.
                    this.cost = (s * 3 / 4);
                    this.economy.playerMoney = ((short)(this.economy.playerMoney + this.cost));
                } else {
                    this.target.food = ((short)(this.target.food - s));
                    this.cost = (s * 3 / 4);
                    this.target.money = ((short)(this.target.money + this.cost));
                }

                this.canEdit = false;
                if (this.fromCity) {
                    this.economy.pendingAction = 14;
                    this.economy.resumeBattle();
                } else {
                    this.flow.advanceOnReturn(0);
                }
            } else {
                this.canEdit = false;
                if (this.fromCity) {
                    this.economy.pendingAction = 10;
                    this.economy.resumeBattle();
                } else {
                    this.flow.advanceOnReturn(1);
                }
            }
        }
    }

    public final void setTarget(City paramCity) {
        this.target = paramCity;
        computeLimits(this.target.money, this.target.food);
    }

    // Caps each amount so the converted total stays within 9999
    public final void computeLimits(short paramShort1, short paramShort2) {
        // Example: money 3000 and food 9000 give 4000 + 9000 over 9999, so money is capped at
        // (9999 - 9000) * 3 / 4 = 749.
        this.limits[0] = ((short)((paramShort1 * 4 / 3 + paramShort2 > 9999) ? ((9999 - paramShort2) * 3 / 4) : paramShort1));
        this.limits[1] = ((short)((paramShort2 * 3 / 4 + paramShort1 > 9999) ? ((9999 - paramShort1) * 4 / 3) : paramShort2));
    }

    public final void drawTrade(Graphics paramGraphics) {
        short s = GameData.rules.decodeDigits(this.digits);
        if (this.mode == 0) {
            // The result is worked out again each paint so it follows the digits as they change.
            this.cost = (s * 4 / 3);
        } else {
            this.cost = (s * 3 / 4);
        }
        paramGraphics.drawImage(this.background, 0, 0, 20);
        GameText.drawCenteredText(paramGraphics, "100米 可易 75金");
        paramGraphics.drawImage(ImageBank.rankImages[(this.mode + 1)], 88, 70, 17);
        Image localImage = ImageBank.loadImage("/lib97.jg");
        paramGraphics.drawImage(ImageBank.arrowImages[1], 106 - 86 * this.mode, 120, 20);
        paramGraphics.drawImage(localImage, 53, 123, 20);
        paramGraphics.drawImage(ImageBank.tabImages[0], 20 + 86 * this.mode, 120, 20);

        paramGraphics.setColor(16777215);
        paramGraphics.setFont(Font.getFont(64, 0, 8));
        paramGraphics.drawString(" = ", 88, 122, 20);
        paramGraphics.drawString(String.valueOf(this.cost), 138, 123, 20);

        for (byte b = 0; b < 4; b = (byte)(b + 1)) {
            if (this.digitIndex == b) { paramGraphics.setColor(16275794); } else { paramGraphics.setColor(16777215); }
            // Digits are drawn right to left, 7 pixels apart, ones digit at x 83.
            paramGraphics.drawString(String.valueOf(this.digits[b]), 83 - 7 * b, 124, 24);
        }

        paramGraphics.drawImage(ImageBank.sideImage, 76 - 7 * this.digitIndex, 118, 20);
        if (this.showWarning) { drawWarning(paramGraphics); }
        if (this.inTrade) { drawActions(paramGraphics); }
    }

    public final void drawWarning(Graphics paramGraphics) {
        Object localObject = null;
        paramGraphics.drawImage(ImageBank.hudImage, 88, 50, 17);
        if (ImageBank.cursorImage != null) paramGraphics.drawImage(ImageBank.cursorImage, 77, 100, 17);
        String str = "购买数量不能为0!";
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(str, 88, 65, 17);
    }

    public final void drawActions(Graphics paramGraphics) {
        paramGraphics.drawImage(ImageBank.selectorImage, 47 + 45 * this.selectedRow, 171, 20);
        paramGraphics.drawImage(ImageBank.iconImage, 55, 166, 20);
        paramGraphics.drawImage(ImageBank.markerImage, 100, 166, 20);
    }

    public final void drawMenu(Graphics paramGraphics) {
        paramGraphics.setColor(16777215);
        paramGraphics.setFont(Font.getFont(64, 0, 8));
        paramGraphics.drawImage(this.background, 0, 0, 20);
        paramGraphics.drawImage(ImageBank.rankImages[1], 40, 90, 20);
        paramGraphics.drawImage(ImageBank.rankImages[2], 100, 90, 20);
        paramGraphics.drawImage(ImageBank.selectorImage, 31 + 60 * this.mode, 106, 20);

        if (this.mode == 0) {
            GameText.drawCenteredText(paramGraphics, "购买粮食");
        } else {
            GameText.drawCenteredText(paramGraphics, "购买黄金");
        }
    }
}
