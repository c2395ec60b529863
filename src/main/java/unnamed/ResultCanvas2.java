/*
 * Shows the game's ending text, then an evaluation drawn from an EvaluationReport that is built
 * and totalled in the constructor. Each key press moves a small state machine driven by finished,
 * stepping, scorePending and showingScore. The last press disables input, drops the title image
 * and calls thread.notifyWaiters so the waiting game thread can continue. With ending type 1,
 * finished is set at once, so a single press ends the screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * End screen: ending text first, then either one evaluation page chosen by weakestCategory or
 * pages 0 to 6 in turn, then the score, then a return to the game.
 */
public final class ResultCanvas2 extends GameCanvas
{
  public byte endingType;
  public Image sceneImage;
  public Image titleImage;
  public String text;
  public GameThread thread;
  public boolean inputEnabled = true;
  public EvaluationReport report = null;
  public boolean stepping = false;
  /**
   * In stepping mode, presses at page 0 to 6 show describe(page) and the press at page 7 shows the
   * score. Otherwise page holds weakestCategory.
   */
  public byte page = 0;
  public boolean showingScore = false;
  /**
   * Set after the single evaluation page is shown, so that the next press shows the score instead
   * of ending the screen.
   */
  public boolean scorePending = false;
  public boolean finished = false;

  public ResultCanvas2(GameThread thread, byte endingType)
  {
    super(false);
    setFullScreenMode(true);
    this.thread = thread;
    this.titleImage = ImageBank.loadImage("/lib119.jg");
    this.report = new EvaluationReport(this.thread.faction.factionId);
    // Must run before weakestCategory, grade or score are read, here and in paint.
    this.report.computeTotal();
    this.endingType = endingType;
    if (this.endingType == 1)
    {
      this.sceneImage = ImageBank.loadImage("/lib132.jg");
      this.text = this.thread.faction.name + GameText.endingTexts[this.endingType];
      this.finished = true;
    }
    else
    {
      this.sceneImage = ImageBank.loadImage("/lib131.jg");
      this.text = this.thread.faction.name + GameText.endingTexts[this.endingType];
      // weakestCategory above 7 steps through all pages; otherwise only the page equal to it is
      // shown.
      if (this.report.weakestCategory > 7)
        this.stepping = true;
      else
        this.page = this.report.weakestCategory;
    }
  }

  public final void paint(Graphics graphics)
  {
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.setColor(0);
    // Clears a fixed 176 by 208 area, the size every drawing position here assumes.
    graphics.fillRect(0, 0, 176, 208);
    if (this.showingScore)
    {
      graphics.setColor(16777215);
      graphics.drawLine(0, 101, 176, 101);
      graphics.drawLine(0, 120, 176, 120);
      graphics.setColor(8454143);
      graphics.drawString("统一度:" + this.report.grade + " 分数:" + this.report.score, 88, 103, 17);
    }
    else
    {
      graphics.drawImage(this.titleImage, 88, 15, 17);
      graphics.drawImage(this.sceneImage, 88, 24, 17);
      graphics.setColor(16777215);
      GameText.drawWrappedText(graphics, this.text, (byte)12, 8, 133);
    }
  }

  public final void keyPressed(int keyCode)
  {
    if (!this.inputEnabled)
      return;
    if (this.scorePending)
    {
      this.scorePending = false;
      this.showingScore = true;
      repaint();
      return;
    }
    // Example: with ending type 1, the first press lands here straight from the ending text.
    if ((this.showingScore) || (this.finished))
    {
      this.showingScore = false;
      this.inputEnabled = false;
      this.titleImage = null;
      System.gc();
      this.thread.notifyWaiters();
      return;
    }
    if (this.stepping)
    {
      // Trace: pages 0 to 6 take seven presses; the eighth press sets showingScore, and the ninth
      // ends the screen through the branch above.
      if (this.page < 7)
      {
        loadSceneImage(this.page);
        this.text = this.report.describe(this.page);
      }
      else
      {
        this.showingScore = true;
      }
      this.page++;
    }
    else
    {
      loadSceneImage(this.page);
      this.text = this.report.describe(this.page);
      this.scorePending = true;
    }
    repaint();
  }

  public final void loadSceneImage(byte index)
  {
    // The reference is cleared first so the old image can be collected before the next one loads.
    // An index outside 0 to 6, 8 and 9 leaves it null.
    this.sceneImage = null;
    switch (index)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 8:
      this.sceneImage = ImageBank.loadImage("/lib207.jg");
      return;
    case 9:
      this.sceneImage = ImageBank.loadImage("/lib206.jg");
      break;
    default:
      break;
    }
  }
}
