/*
 * Shows a full-screen form where the player enters a money amount and a food amount for a town,
 * each capped by what the town holds, and then confirms or cancels. Keys switch between an editing
 * state, where four digit cells change through GameData.rules helpers, and a browsing state, where
 * side selects money or food and a confirm prompt can open. On confirmation it checks whether the
 * engine's marching units would empty the town or take its governor, and asks about that first. It
 * then prunes the town and passes both amounts, with result code 0, 1 or 2, to engine.setAmounts.
 * setTown must run before input, since updateLimits and the checks read selectedTown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
  /**
   * Holds the marching list (generals, generalCount) and receives the result through setAmounts.
   */
  public GameMain engine;
  public City selectedTown;
  /**
   * 0 is money and 1 is food; side selects both the limit checked and the amount that confirm
   * stores.
   */
  public byte side;
  public byte digitIndex;
  public short foodAmount;
  public short moneyAmount;
  public boolean confirmMode;
  /**
   * Cell 0 is drawn rightmost, at x 69, and each later cell sits 7 pixels further left.
   */
  public byte[] digits;
  public short[] limits;
  /**
   * 0 is OK and 1 is cancel, in both the confirm buttons and the message prompt.
   */
  public byte choice;
  public boolean needsGovernor;
  public boolean cityUnguarded;
  public boolean editing;
  public String statusText;
  public Image background;
  public Image editFrame;
  /**
   * Cleared just before each setAmounts call; after that keyPressed ignores every key, and nothing
   * here sets it back.
   */
  public boolean inputEnabled;

  public GameScreen(GameMain engine)
  {
    super(false);
    this.selectedTown = null;
    this.side = 0;
    this.digitIndex = 0;
    this.foodAmount = 0;
    this.moneyAmount = 0;
    this.confirmMode = false;
    this.digits = new byte[] { 0, 0, 0, 0 };
    // Holds the per-side caps: index 0 is the town's money, index 1 its food, filled by
    // updateLimits.
    this.limits = new short[] { 0, 0 };

    this.choice = 0;
    this.needsGovernor = false;
    this.cityUnguarded = false;

    this.editing = true;

    this.inputEnabled = true;

    setFullScreenMode(true);

    this.engine = engine;
    this.background = ImageBank.loadImage("/lib92.jg");
    this.editFrame = ImageBank.loadImage("/lib97.jg");
  }

  public final void updateLimits()
  {
    this.limits[0] = this.selectedTown.money;
    this.limits[1] = this.selectedTown.food;
  }

  public final void paint(Graphics g)
  {
    drawMain(g);
    GameText.drawMenuTitle(g, (byte)0, (byte)1);
    if ((this.cityUnguarded) || (this.needsGovernor))
      drawMessage(g);
  }

  /**
   * Negative device codes and the number keys 2, 4, 5, 6 and 8 map to the same moves. -7 cancels
   * at once with result code 1.
   */
  public final void keyPressed(int keyCode)
  {
    if (!this.inputEnabled)
      return;

    switch (keyCode)
    {
    default:
      break;
    case -7:
      this.inputEnabled = false;
      this.engine.setAmounts(
        this.moneyAmount, this.foodAmount, (byte)0, 1);
      break;
    case -5:
    case '5':
      confirm();
      break;
    case -4:
    case '6':
      moveRight();
      break;
    case -3:
    case '4':
      moveLeft();
      break;
    case -2:
    case '8':
      pressDown();
      break;
    case -1:
    case '2':
      pressUp();
    }

    repaint();
  }

  /**
   * Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER in Graphics constants. The food side is offset 88
   * pixels right of the money side.
   */
  public final void drawMain(Graphics g)
  {
    g.drawImage(this.background, 0, 0, 20);

    g.drawImage(ImageBank.resourceIcons[2], 44, 75, 17);
    g.drawImage(ImageBank.moneyIcons[this.side], 22, 118, 17);
    g.drawImage(this.editFrame, 45, 120, 20);
    g.drawImage(ImageBank.resourceIcons[1], 132, 75, 17);
    g.drawImage(ImageBank.foodIcons[this.side], 110, 118, 17);
    g.drawImage(this.editFrame, 133, 120, 20);

    g.setColor(16777215);
    if (this.editing)
    {
      // While editing, the active side shows its digit cells and the other side shows its stored
      // amount.
      if (this.side == 0)
        g.drawString(String.valueOf(this.foodAmount), 149, 118, 17);
      else
        g.drawString(String.valueOf(this.moneyAmount), 61, 118, 17);

      for (byte b = 0; b < 4; ++b)
      {
        if (this.digitIndex == b)
          g.setColor(16275794);
        else
          g.setColor(16777215);
        g.drawString(
          String.valueOf(this.digits[b]), 
          69 - 7 * b + 88 * this.side, 118, 20);
      }
      g.drawImage(ImageBank.pointerImage, 
        68 - 7 * this.digitIndex + 88 * this.side, 115, 20);
    } else {
      g.drawString(String.valueOf(this.foodAmount), 149, 118, 17);
      g.drawString(String.valueOf(this.moneyAmount), 61, 118, 17);
    }

    GameText.drawCenteredText(g, this.statusText);

    if (this.confirmMode)
      drawConfirmButtons(g);
  }

  public final void drawConfirmButtons(Graphics g)
  {
    g.drawImage(ImageBank.selectorImage, 
      47 + 45 * this.choice, 171, 20);
    g.drawImage(ImageBank.okButtonImage, 55, 166, 20);
    g.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
  }

  /**
   * When both flags are set, the unguarded-town text wins.
   */
  public final void drawMessage(Graphics g)
  {
    String text = "";
    g.drawImage(ImageBank.messageFrame, 88, 50, 17);
    g.drawImage(ImageBank.selectorImage, 
      27 + 50 * this.choice, 105, 17);
    g.drawImage(ImageBank.okButtonImage, 46, 100, 17);
    g.drawImage(ImageBank.cancelButtonImage, 96, 100, 17);

    if (this.cityUnguarded)
    {
      text = "该城已经无人把守!";
    }
    else if (this.needsGovernor)
    {
      text = "请任命新太守";
    }
    g.setColor(16777215);
    g.drawString(text, 88, 65, 17);
  }

  public final void setTown(City city)
  {
    this.selectedTown = city;
    updateLimits();

    // The label shows money then food, matching the order of limits.
    this.statusText = new StringBuffer().append("城内金子:").
      append(this.selectedTown.money).append(" 粮食:").
      append(this.selectedTown.food).toString();
  }

  /**
   * While editing, this moves the digit cursor; otherwise it toggles choice if a prompt is open,
   * or else selects the money side.
   */
  public final void moveLeft()
  {
    if (this.editing)
    {
      this.digitIndex = GameData.rules.incrementDigitIndex(this.digitIndex);
    } else {
      if ((this.confirmMode) || (this.cityUnguarded) || (this.needsGovernor))
        this.choice ^= 1;
      else
        this.side = 0;
    }
  }

  public final void moveRight()
  {
    if (this.editing)
    {
      this.digitIndex = GameData.rules.decrementDigitIndex(this.digitIndex);
    } else {
      if ((this.confirmMode) || (this.cityUnguarded) || (this.needsGovernor))
        this.choice ^= 1;
      else
        this.side = 1;
    }
  }

  /**
   * A change that would push the entered value above the current side's limit is undone at once,
   * so the digits never exceed what the town holds.
   */
  public final void pressUp()
  {
    if (this.editing)
    {
      GameData.rules.incrementDigit(this.digits, this.digitIndex);
      if (GameData.rules.isValueAbove(this.limits[this.side], this.digits))
        GameData.rules.decrementDigit(this.digits, this.digitIndex);
    } else {
      if (!this.confirmMode)
        this.side = 0;
      else if (this.confirmMode)
      {
        this.confirmMode = false;
        this.choice = 0;
      }
    }
  }

  public final void pressDown()
  {
    if (this.editing)
    {
      GameData.rules.decrementDigit(this.digits, this.digitIndex);
      // Same undo rule as in pressUp, applied in the other direction.
      if (GameData.rules.isValueAbove(this.limits[this.side], this.digits))
        GameData.rules.incrementDigit(this.digits, this.digitIndex);
    } else if (!this.confirmMode) {
      this.confirmMode = true;
    }
  }

  /**
   * States are checked by priority: the governor prompt, the empty-town prompt, then the edit
   * toggle, then the confirm buttons. Leaving editing stores the digits into the current side's
   * amount; entering editing loads that amount back into the digits and resets the cursor.
   */
  public final void confirm()
  {
    if (this.needsGovernor)
    {
      this.inputEnabled = false;
      if (this.choice == 0)
      {
        removeMarchingGenerals();
        this.engine.setAmounts(
          this.moneyAmount, this.foodAmount, (byte)0, 2);
      } else {
        this.engine.setAmounts(
          this.moneyAmount, this.foodAmount, (byte)0, 1);
      }
    } else if (this.cityUnguarded)
    {
      this.inputEnabled = false;
      if (this.choice == 0)
      {
        releaseTown();
        this.engine.setAmounts(
          this.moneyAmount, this.foodAmount, (byte)0, 0);
      } else {
        this.engine.setAmounts(
          this.moneyAmount, this.foodAmount, (byte)0, 1);
      }
    } else if (!this.confirmMode)
    {
      if (this.editing)
      {
        if (this.side == 0)
          this.moneyAmount = GameData.rules.decodeDigits(this.digits);
        else
          this.foodAmount = GameData.rules.decodeDigits(this.digits);
      } else {
        if (this.side == 0)
          this.digits = GameData.rules.encodeDigits(this.moneyAmount);
        else
          this.digits = GameData.rules.encodeDigits(this.foodAmount);
        this.digitIndex = 0;
      }
      this.editing = (!this.editing);
    } else if (this.confirmMode)
    {
      this.confirmMode = false;
      if (this.choice == 0)
      {
        // Both values were stored when their editing ended. The checks run in order: first
        // whether every unit was taken, then whether the governor was taken, and only otherwise
        // is the town pruned and the result sent.
        if (allGeneralsMarch())
        {
          this.cityUnguarded = true;
        } else if (governorMarches())
        {
          this.needsGovernor = true;
        } else {
          removeMarchingGenerals();
          this.inputEnabled = false;
          this.engine.setAmounts(
            this.moneyAmount, this.foodAmount, (byte)0, 0);
        }
      } else {
        this.inputEnabled = false;
        this.engine.setAmounts(
          this.moneyAmount, this.foodAmount, (byte)0, 1);
      }
    }
  }

  /**
   * Compares counts only, so equal counts are read as every unit leaving.
   */
  public final boolean allGeneralsMarch()
  {
    return this.engine.generalCount == 
      this.selectedTown.generalCount;
  }

  public final boolean governorMarches()
  {
    // Matches the town's governorId field, which setTownLeader fills with the governor's id.
    for (byte b = 0; b < this.engine.generalCount; ++b)
      if (this.engine.generals[b].id == this.selectedTown.governorId)
        return true;

    return false;
  }

  /**
   * Rebuilds a fresh 10-slot array of the units that stay and recomputes the town's troops as
   * their sum.
   */
  public final void removeMarchingGenerals()
  {
    byte count = 0;
    General[] remaining = new General[10];

    this.selectedTown.troops = 0;
    for (byte b2 = 0; b2 < this.selectedTown.generalCount; ++b2)
    {
      if (!isMarching(this.selectedTown.generals[b2]))
      {
        this.selectedTown.troops += 
          this.selectedTown.generals[b2].troops;
        remaining[count++] = this.selectedTown.generals[b2];
      }
    }

    this.selectedTown.generalCount = count;
    this.selectedTown.generals = remaining;
  }

  /**
   * Clears ownership and removes the town from the faction by moving the last city into its slot.
   * selectedTown is null afterwards, so setTown must be called again before limits are read.
   */
  public final void releaseTown()
  {
    this.selectedTown.ownerId = 0;
    this.selectedTown.lordName = "";
    this.selectedTown.governorId = 0;
    this.selectedTown.governorName = "";
    this.selectedTown.generalCount = 0;
    this.selectedTown.troops = 0;

    this.engine.faction.cityCount--;

    byte b;
    // The search runs over the already reduced count, so if the town was the last entry the loop
    // ends at b == cityCount and that slot is copied onto itself.
    for (b = 0; b < this.engine.faction.cityCount; ++b)
      if (this.engine.faction.cities[b] == this.selectedTown)
        break;

    // the last city takes the freed slot
    this.engine.faction.cities[b] = this.engine.faction.cities[
      this.engine.faction.cityCount];
    this.selectedTown = null;
  }

  /**
   * Matches units by id, not by reference.
   */
  public final boolean isMarching(General general)
  {
    for (byte b = 0; b < this.engine.generalCount; ++b)
      if (general.id == this.engine.generals[b].id)
        return true;

    return false;
  }
}
