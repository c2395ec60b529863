/*
 * Shows the outcome of a city search by one general and applies that outcome to the city.
 * setContext must set the general and city first. searchCity then rolls the result and adds it to
 * the city, and draw shows the general's portrait, an icon and the result text. The first key
 * press afterwards returns to the main screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** 探索结果画面 */
public final class ResultCanvas extends GameCanvas
{
  public Image background = null;
  public Image resultFrame = null; // 探索结果框
  public boolean active = true;
  public General
    general ;
  public City
    city;
  
  public GameMain
    gameMain ;
  /**
   * resultType is the low byte of the roll, and types 1 to 4 change the city. resultValue is the
   * rest: an amount, or for type 3 an index into hiddenGenerals.
   */
  public int 
    resultType , // 探索结果类型
    resultValue ;

  public ResultCanvas(GameMain gameMain)
  {
    super(false);
    setFullScreenMode(true);
    this.gameMain = gameMain;
    this.background = ImageBank.loadImage("/lib118.jg");
    this.resultFrame = ImageBank.loadImage("/lib18.jg");
  }

  public final void paint(Graphics graphics)
  {
    draw(graphics);
  }

  public final void keyPressed(int keyCode)
  {
    if(active)
    {
      // Cleared before resumeStep, so a second key press cannot call it again.
      active = false;
      gameMain.resumeStep();
    } 
  }

  public final void draw(Graphics graphics)
  {
    // 背景
    graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
    graphics.drawImage(ImageBank.loadAvatarImage(general.id), 11, 76, 
      Graphics.TOP|Graphics.LEFT);    
    // 结果框
    graphics.drawImage(resultFrame, 88, 160, Graphics.TOP|Graphics.HCENTER);
    
    // 探索结果
    GameText.drawMenuTitle(graphics, (byte) 1, (byte) 0);

    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));        

    // 结果图标
    if(resultType != 0)
      graphics.drawImage(ImageBank.resourceIcons[resultType], 88, 25, Graphics.TOP|Graphics.HCENTER);

    // Types 1 and 2 get the amount appended. Types 0 and 4 take the else branch and show only the
    // text.
    if(resultType != 0&&resultType!=4)
    {
      // Type 3 (a person found) shows only the text. resultValue there is a hidden general's index, not an
      // amount.
      if(resultType==3)
      graphics.drawString(GameText.searchResults[resultType], 110, 90, Graphics.TOP|Graphics.HCENTER);
      else 
      graphics.drawString(GameText.searchResults[resultType] + resultValue, 110, 90, Graphics.TOP|Graphics.HCENTER);
    }
    else
      graphics.drawString(GameText.searchResults[resultType], 110, 90, Graphics.TOP|Graphics.HCENTER);
  }

  /**
   * 设置探索结果执行城及执行将领 
   */
  public final void setContext(General general, City city)
  {
    this.general = general;
    this.city = city;
  }

  /**
   * 随机探索结果并计入城池; 低8位为类型, 其余为数值
   */
  public final void searchCity()
  {
    resultValue = GameData.rules.rollSearchResult(general, this.city.hiddenCount);
    // Example: a roll of 300 * 256 + 2 = 76802 gives type 2 and value 300, so 300 money is added
    // to the city.
    resultType = resultValue&0xFF;
    resultValue >>= 8;

    if(resultType == 1) // 粮食
    {
      city.food += resultValue;

      // Food and money are capped at 9999, and treasures at 99.
      if (city.food > 9999)
      city.food = 9999;
    }
    else if(resultType == 2) // 金钱
    {
      city.money += resultValue;

      if (city.money > 9999)
        city.money = 9999;
    }
    else if(resultType == 3) // 搜索到人物
    {
        // Appends before removing while resultValue still indexes the list as rolled. If the
        // removal ran first, the index would read the reassigned hiddenGenerals array.
        city.wanderers = GameData.appendGeneral(city.wanderers, city.wandererCount, city.hiddenGenerals[resultValue]);
        city.hiddenGenerals  = GameData.removeGeneral(city.hiddenGenerals, city.hiddenCount, city.hiddenGenerals[resultValue]);
        // The counters move in opposite directions after each recruit: wandererCount goes up by 1
        // and hiddenCount down by 1.
        city.wandererCount++; city.hiddenCount--;
    }
    else if(resultType == 4)
    {
      city.treasures += resultValue;

      if (city.treasures > 99)
        city.treasures = 99;
    }
  }  
}
