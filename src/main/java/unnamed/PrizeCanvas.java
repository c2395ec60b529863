/*
 * A reward dialog for one general and city, driven entirely by key presses. setData must run
 * before the canvas is shown, since drawing reads general.name and the key handlers read city. The
 * flags editing, confirming and warning, together with itemType and choice, decide what each key
 * does. The result leaves through controller.setAmount(value, flag): flag 0 carries the chosen
 * amount, or a fixed 200 for the other item, and flag 1 with 0 cancels. After a reward is sent,
 * inputEnabled is false and every later key is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Reward screen for one general and city: pick money or another item, edit the money amount digit by
 * digit, then confirm yes or no through the controller.
 */
public final class PrizeCanvas extends GameCanvas
{
  /**
   * Null until setData is called; drawScreen and the key handlers dereference both general and
   * city without checks.
   */
  public General general;
  public City city;
  // 0: money, 1: other item
  public byte itemType = 0;
  // money amount, one entry per decimal digit
  public byte[] digits = {0, 0, 0, 0};
  /**
   * Refreshed from digits only in pressSelect while itemType is 0, and shown in place of the
   * digits when not editing.
   */
  public short amount = 0;
  public byte digitIndex = 0;
  public boolean confirming = false;
  public boolean editing = false;
  // 0: yes, 1: no
  public byte choice = 0;
  public boolean warning = false;
  public GameMain controller;
  public Image background;
  public boolean inputEnabled = true;

  public PrizeCanvas(GameMain controller)
  {
    // Passing false keeps key events delivered, which this canvas needs because all input arrives
    // through keyPressed.
    super(false);
    setFullScreenMode(true);
    this.controller = controller;
    this.background = ImageBank.loadImage("/lib92.jg");
  }

  public final void paint(Graphics graphics)
  {
    drawScreen(graphics);
  }

  public final void keyPressed(int keyCode)
  {
    if (!this.inputEnabled)
      return;
    // Any key dismisses the zero-money warning and returns straight to digit editing.
    if (this.warning)
    {
      this.warning = false;
      this.confirming = false;
      this.editing = true;
      repaint();
      return;
    }
    switch (keyCode)
    {
    // Each negative code pairs with a keypad key: -1/2 act as up, -2/8 as down, -3/4 as left, -4/6
    // as right, and -5/5 as select.
    case -5:
    case KEY_NUM5:
      pressSelect();
      break;
    case -2:
    case KEY_NUM8:
      pressDown();
      break;
    case -7:
      // Sends the same cancel result as choosing "no", from any state, without disabling input.
      this.controller.setAmount((short)0, 1);
      break;
    case -1:
    case KEY_NUM2:
      pressUp();
      break;
    case -3:
    case KEY_NUM4:
      // Left has three meanings: move the digit cursor while editing, pick money when no
      // confirmation is open, otherwise flip the yes/no choice.
      if (this.editing)
      {
        this.digitIndex = GameData.rules.incrementDigitIndex(this.digitIndex);
        break;
      }
      if (!this.confirming)
      {
        this.itemType = 0;
        break;
      }
      // XOR toggles choice between 0 and 1, so left and right behave the same on the two-button
      // row.
      this.choice ^= 1;
      break;
    case -4:
    case KEY_NUM6:
      if (this.editing)
      {
        this.digitIndex = GameData.rules.decrementDigitIndex(this.digitIndex);
        break;
      }
      if (!this.confirming)
      {
        // The other item is offered only when city.treasures is above zero; choosing it
        // resets the amount and digits to zero.
        if (this.city.treasures > 0)
        {
          this.itemType = 1;
          this.amount = 0;
          this.digits = GameData.rules.encodeDigits(this.amount);
        }
        break;
      }
      this.choice ^= 1;
      break;
    default:
      break;
    }
    repaint();
  }

  public final void pressUp()
  {
    if (this.editing)
    {
      GameData.rules.incrementDigit(this.digits, this.digitIndex);
      // The cap is the city's money, but never more than 100.
      short limit = this.city.money;
      // Example: a city with money 250 gets a limit of 100, while one with 40 gets a limit of 40.
      if (limit > 100)
        limit = 100;
      // undo the change when the amount goes over the limit
      if (GameData.rules.isValueAbove(limit, this.digits))
        GameData.rules.decrementDigit(this.digits, this.digitIndex);
    }
    else
    {
      // Outside editing, up hides the yes/no row and down shows it.
      this.confirming = false;
    }
  }

  public final void pressDown()
  {
    if (this.editing)
    {
      GameData.rules.decrementDigit(this.digits, this.digitIndex);
      short limit = this.city.money;
      if (limit > 100)
        limit = 100;
      // A decrement that leaves the value over the limit is reversed by incrementing the same
      // digit again.
      if (GameData.rules.isValueAbove(limit, this.digits))
        GameData.rules.incrementDigit(this.digits, this.digitIndex);
    }
    else
    {
      this.confirming = true;
    }
  }

  public final void drawScreen(Graphics graphics)
  {
    // Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT; 16777215 is white.
    graphics.drawImage(this.background, 0, 0, 20);
    graphics.drawImage(ImageBank.cursorImageAlt, 40, 85, 20);
    graphics.drawImage(ImageBank.sideImageAlt, 80, 85, 20);
    graphics.drawImage(ImageBank.sideImageAlt, 60, 115, 20);
    GameText.drawMenuTitle(graphics, (byte)1, (byte)2);
    GameText.drawCenteredText(graphics, "选择赏赐物品");
    // itemType indexes both icon arrays, so each array needs entries for indices 0 and 1.
    graphics.drawImage(ImageBank.moneyIcons[this.itemType], 26, 115, 20);
    graphics.drawImage(ImageBank.treasureIcons[this.itemType], 124, 115, 20);
    graphics.setColor(16777215);
    graphics.drawString(this.general.name, 110, 86, 17);
    if (this.editing)
    {
      for (byte index = 0; index < 4; ++index)
      {
        if (this.digitIndex == index)
          graphics.setColor(16275794);
        else
          graphics.setColor(16777215);
        // Digit 0 is right-anchored at x 104 and each higher index sits 7 pixels further left (97,
        // 90, 83); the pointer below uses the same step.
        graphics.drawString(String.valueOf(this.digits[index]), 104 - 7 * index, 117, 24);
      }
      graphics.drawImage(ImageBank.pointerImage, 97 - 7 * this.digitIndex, 111, 20);
    }
    else
    {
      graphics.drawString(String.valueOf(this.amount), 90, 117, 17);
    }
    if (this.warning)
      drawWarning(graphics);
    if (this.confirming)
      drawConfirm(graphics);
  }

  public final void drawWarning(Graphics graphics)
  {
    graphics.drawImage(ImageBank.messageFrame, 88, 50, 17);
    graphics.drawImage(ImageBank.cursorImage, 77, 100, 17);
    graphics.setColor(16777215);
    graphics.drawString("奖赏黄金不能为0!", 88, 65, 17);
  }

  public final void drawConfirm(Graphics graphics)
  {
    // Selector x is 47 for yes and 92 for no, placed 8 pixels left of the button at 55 or 100.
    graphics.drawImage(ImageBank.selectorImage, 47 + 45 * this.choice, 171, 20);
    graphics.drawImage(ImageBank.okButtonImage, 55, 166, 20);
    graphics.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
  }

  public final void setData(General general, City city)
  {
    this.general = general;
    this.city = city;
  }

  public final void pressSelect()
  {
    // For money, every select toggles editing, resets the cursor and recomputes amount from the
    // digits, even when the press is also confirming.
    if (this.itemType == 0)
    {
      this.editing = !this.editing;
      this.digitIndex = 0;
      this.amount = GameData.rules.decodeDigits(this.digits);
    }
    if (this.confirming)
    {
      if (this.warning)
      {
        this.warning = false;
        this.confirming = false;
        return;
      }
      if (this.choice == 0)
      {
        if (this.itemType == 0)
        {
          // Zero money is refused with a warning; input stays enabled.
          if (this.amount == 0)
          {
            this.warning = true;
            return;
          }
          // Input is disabled before the call so a second press cannot submit the reward again.
          this.inputEnabled = false;
          this.controller.setAmount(this.amount, 0);
          return;
        }
        this.inputEnabled = false;
        // The non-money item always sends a fixed 200.
        this.controller.setAmount((short)200, 0);
        return;
      }
      // Choice 1 cancels with flag 1 and leaves input enabled.
      this.controller.setAmount((short)0, 1);
    }
  }
}
