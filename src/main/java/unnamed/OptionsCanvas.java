/*
 * Shows a settings screen with two on/off rows and a level row from 0 to 4, starting from the
 * current sound settings. Up and down pick the row, and left and right change its value. The first
 * OK opens a confirm box. A second OK then either writes the values back to GameData.sound and
 * applies the level, or discards them, before returning to the main screen. Key -7 returns at once
 * without saving.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class OptionsCanvas extends GameCanvas
{
  public Image background; // 背景
  /**
   * Row values: index 0 is 0 when music is on and 1 when it is off, index 1 is 1 when effects are
   * off, and index 2 is the level from 0 to 4.
   */
  public byte[] options = {0,0,0}; // 各行选中值
  public byte row = 0; // 选中行 0~2
  public GameMain
    gameMain = null;

  public boolean confirming = false; // 显示确认框
  /**
   * While the box is shown, left sets this to 0 and right sets it to 1. The selector is drawn at x
   * 47 + 45 * choice, just left of the button at 55 or 100.
   */
  public byte confirmChoice; // 0: 确定 1: 取消

  public OptionsCanvas(GameMain gameMain)
  {
    super(false);
    setFullScreenMode(true);
    this.gameMain = gameMain;
    this.background = ImageBank.loadImage("/lib94.jg");
    // 根据已保存选项 选中初始项
    if(!GameData.sound.musicOn) options[0] = 1;
    if(GameData.sound.effectsOff) options[1] = 1;
    options[2] = GameData.sound.volumeLevel;
  }

  public final void paint(Graphics g)
  {
    draw(g);
  }

  public final void keyPressed(int keyCode)
  {
    // Cleared once the settings are saved, so later keys on this canvas do nothing.
    if(!active) return;

    switch(keyCode)
    {
      case  -5: // 确定
      case  KEY_NUM5: 
        confirm();
        break;

      case  -1: // 向上
      case  KEY_NUM2: 
        moveUp();
        break;

      case  -2: // 向下
      case  KEY_NUM8: 
        moveDown();
        break;

      case  -3: // 向左
      case  KEY_NUM4: 
        moveLeft(); break;

      case  -4: // 向右
      case  KEY_NUM6: 
        moveRight(); break;
 
      case -7: // 取消
        gameMain.resumeStep(); // 返回主界面
        break;

      default:
    }

    repaint();
  }

  public boolean active = true;

  public final void confirm()
  {
    // The first OK only opens the box. The choice is acted on at the next OK.
    if(!confirming) 
    {
      confirming = true; // 显示确认框
      return;
    }

    if (confirmChoice == 0)
    {
      active = false; // 设置为不活动, 保存当前选项
      GameData.sound.volumeLevel = options[2]; // 难度
      if(options[0] == 0) GameData.sound.musicOn = true;  // 声音
      else GameData.sound.musicOn =false; // 声音
      GameData.sound.effectsOff = (options[1] == 1); // 音效

      // active is cleared before the chosen level is applied. Cancel skips all of this and
      // leaves the settings unchanged.
      GameData.sound.applyVolume(GameData.sound.volumeLevel);
    }
    // Runs for both choices, so cancel also leaves the screen, with the edited options dropped.
    gameMain.resumeStep(); // 返回主界面
  }

  /**
   * 左
   */
  public final void moveLeft()
  {
    if(confirming) {confirmChoice = 0; return; }// 确认框中选确定

    options[row]--;
    // Clamps at 0, so left on the first value keeps it there.
    if (options[row] < 0) options[row] = 0;
  }

  /**
   * 右
   */
  public final void moveRight()
  {
    if(confirming) {confirmChoice = 1; return; }// 确认框中选取消

    options[row]++;
    // Rows 0 and 1 stop at 1 and row 2 stops at 4. For example, level 4 plus right becomes 5 and
    // is set back to 4.
    if (row < 2 && options[row] > 1)
    options[row] = 1;
    if (row == 2 && options[row] > 4)
    options[row] = 4;
  }

  /**
   * 下一行
   */
  public final void moveDown()
  {
    if(row < 2) row++;
  } 

  /**
   * 上一行
   */
  public final void moveUp()
  {
      if(row > 0) row--;
  }    

  public final void draw(Graphics graphics)
  {
    graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
    GameText.drawMenuTitle(graphics, (byte) 5, (byte) 2);

    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));    
    graphics.setColor(0);
    // 选项名称
    for (byte i = 0; i < 3; i++)
    {
      if (row == i) graphics.setColor(0xF85952);
      else graphics.setColor(0);

      graphics.drawString( GameText.soundOptions[i], 25, 60+i*30,
                      Graphics.TOP|Graphics.LEFT);
    }

    // 开关
    for (byte value = 0; value < 2; value++)
      for (byte line = 0; line < 2; line++)
      {
        // Draws both labels for each on/off row and highlights the one equal to that row's value.
        // For example, options[0] == 0 turns the first label of row 0 red.
        if (this.options[line] == value) graphics.setColor(0xF85952); // 更新高亮项
        else graphics.setColor(0x2452);

        graphics.drawString( GameText.onOffOptions[value], 60+value*30, 60+line*30,
                      Graphics.TOP|Graphics.LEFT);
      }
    
    // 难度
    for (byte i = 0; i < GameText.levelNames.length; i++)
    {
      // Level labels are spaced 20 px apart starting at x 55, and the one equal to options[2] is
      // highlighted.
      if (options[2] == i) graphics.setColor(0xF85952); // 更新高亮项
      else graphics.setColor(0x2452);

      graphics.drawString( GameText.levelNames[i], 55+i*20, 120,
                        Graphics.TOP|Graphics.LEFT);
    }

    if(confirming)
      drawConfirmPanel(graphics);
  }

  public final void drawConfirmPanel(Graphics g)
  {
    // 确定/取消选择框
    g.drawImage(ImageBank.selectorImage, 47 + 45*confirmChoice, 185, Graphics.TOP|Graphics.LEFT);
    // 确定
    g.drawImage(ImageBank.okButtonImage, 55, 180, Graphics.TOP|Graphics.LEFT);
    // 取消
    g.drawImage(ImageBank.cancelButtonImage, 100, 180, Graphics.TOP|Graphics.LEFT);
  }
}
