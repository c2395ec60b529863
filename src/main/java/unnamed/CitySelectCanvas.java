/*
 * Lets the player pick an unowned city on a 29-by-32 grid map as the seat of a new ruler. Arrow or
 * number keys move a cursor, each press refreshes the status text and repaints, and drawScreen
 * draws the background, faction markers, status text and cursor. Choosing a city with no owner
 * stops key input, switches paint to the splash image, hands the city to faction slot 8 along with
 * the custom generals, and starts a GameThread. From then on the canvas shows only the splash.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

// 选新君主所在城
public final class CitySelectCanvas extends GameCanvas
{
  /**
   * Cleared by chooseCity, so keys pressed after a city is chosen are ignored.
   */
  public boolean active = true; // 是否接受按键
  public boolean showSplash;

  /** 背景 */
  public Image background;

  /** 光标 */
  public Image cursorImage;

  public Evsaria game;

  /** 选中城 */
  public byte cursorX;
  /**
   * Grid column and row of the cursor. They index cityGrid as [cursorY][cursorX] and map to pixels
   * at 6 px per cell. The constructor starts them at column 7, row 12.
   */
  public byte cursorY;
  /**
   * Status text, rebuilt from the cell under the cursor by updateCityInfo.
   */
  public String cityInfo;

  public CitySelectCanvas(Evsaria evsaria)
  {
    super(false);

    cursorX = 7; cursorY = 12; cityInfo = "";

    setFullScreenMode(true);
    game = evsaria;
    background = ImageBank.loadImage("/lib1.jg");
    cursorImage = ImageBank.loadImage("/lib2.jg");
  }

  public final void paint(Graphics graphics)
  {
    if(showSplash)
      graphics.drawImage(ImageBank.splashImage,
                      0, 0,
                      Graphics.TOP|Graphics.LEFT);
    else 
      drawScreen(graphics);
  }

  public final void keyPressed(int keyCode)
  {
    if(!active) return;

    switch(keyCode)
    {
      case  KEY_NUM4: 
      case  -3 : // 左
        moveLeft();
        break;
      case  KEY_NUM6: 
      case  -4 : // 右
        moveRight();
        break;
      case  KEY_NUM2: 
      case  -1 : // 上
        moveUp();
        break;
      case  KEY_NUM8: 
      case  -2 : // 下
        moveDown();
        break;
      case  KEY_NUM5: 
      case  -5 : // 确定
        chooseCity();
        break;
      default:
    }

    // Runs after every key, even an unmapped one, so the text matches the cursor's cell before the
    // repaint.
    updateCityInfo();

    repaint();
  }

  /**
   * 绘制地图
   */
  public final void drawMap(Graphics graphics)
  {
    byte
      x = 0,
      y = 0;

    // Scans every cell. A positive value is an index into GameData.cities, and its marker is drawn
    // at 6 px per cell, so cell (7,12) lands at pixel (42,72).
    for(y = 0; y < 32; y++)
      for(x = 0; x < 29; x++)
        if(GameData.cityGrid[y][x] > 0)
        {
          if(GameData.cities[GameData.cityGrid[y][x]].ownerId > 0) 
          {
            // Checks faction slots 1 to 8 and draws a marker for each slot whose ownerId equals
            // the city's owner. Unowned cities get marker 0 instead.
            for(byte factionIndex = 1; factionIndex < 9; factionIndex++)
            {
              if(GameData.cities[GameData.cityGrid[y][x]].ownerId ==
                 GameData.factions[factionIndex].ownerId)
              {
                graphics.drawImage(ImageBank.factionMarkers[GameData.factions[factionIndex].factionId], x*6, y*6, 
                                  Graphics.TOP|Graphics.LEFT);
              }
            }
          }
          else graphics.drawImage(ImageBank.factionMarkers[0], x*6, y*6, 
                                      Graphics.TOP|Graphics.LEFT);              
        }
  }

  public final void drawScreen(Graphics graphics)
  {
    // Refreshed here too, so the first paint shows text before any key has been pressed.
    updateCityInfo();

    graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);

    graphics.setColor(0xF85952);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
/* 选新君主城市*/
    graphics.drawString( "选新君主城市" ,  10, 4, Graphics.TOP|Graphics.LEFT);

    // 绘制地图
    drawMap(graphics);
    
    // 绘制城信息
    drawCityInfo(graphics);

    // 绘制指针
    graphics.drawImage(cursorImage,
                    cursorX*6 + 3, cursorY*6 + 3,  Graphics.TOP|Graphics.LEFT);
  }

  public final void drawCityInfo(Graphics graphics)
  {
    graphics.setColor(0xFFFFFF);

    graphics.drawString( cityInfo ,  88, 192, Graphics.TOP|Graphics.HCENTER);
  }

  /**
   * Sets the text to the city's name, adding the lord's name when the city has an owner, or to a
   * prompt when the cursor is on an empty cell.
   */
  public final void updateCityInfo()
  {
    if(GameData.cityGrid[cursorY][cursorX]>0) 
    {
      cityInfo = ("城池: ")+GameData.cities[GameData.cityGrid[cursorY][cursorX]].name;
      if(GameData.cities[GameData.cityGrid[cursorY][cursorX]].ownerId > 0) 
        cityInfo += ( ((" 君主:")+GameData.cities[GameData.cityGrid[cursorY][cursorX]].lordName));  
    }
    else 
    {
      cityInfo = "请选新势力建都城市";
    }
  }

  public final void moveLeft()
  {
    if(cursorX > 0) cursorX--;
  }

  public final void moveRight()
  {
    // Keeps cursorX in 0 to 28, the last column of the 29-column grid.
    if(cursorX < (29-1)) cursorX++;
  }

  public final void moveUp()
  {
    if(cursorY > 0) cursorY--;
  }

  public final void moveDown()
  {
    // Stops the cursor at row 29.
    if(cursorY < (32-3)) cursorY++;
  }

  public final void chooseCity()
  {
    // 选中的城池
    City city;

    if(GameData.cityGrid[cursorY][cursorX] > 0)
    {
      city = GameData.cities[GameData.cityGrid[cursorY][cursorX]];

      // A city with an owner cannot be chosen. The key is ignored and input stays enabled.
      if(city.ownerId != 0) return;

      active = false; // 关闭城市选中

      // Faction slot 8 holds the new ruler. Its ownerId and name become the city's owner, lord and
      // governor below.
      GameData.factions[8].cities[0] = city; // 关联城
      showSplash = true; // 显示过场画面

      GameData.mainCanvas = null;  

      city.ownerId = GameData.factions[8].ownerId;
      city.lordName = GameData.factions[8].name; // 君主
      // governorId holds the ruler's id. moveToFront then uses it to find the general with that id.
      city.governorId = GameData.factions[8].ownerId;
      city.governorName = GameData.factions[8].name; // 太守/城主

      // troops is 500 per general: for example, 3 generals give 1500.
      city.generalCount = GameData.customCount;
      city.troops = (short) (GameData.customCount*500);

      // Copies the custom generals, found from GameData.generals index 229 onward, into the city's
      // list in order.
      for(byte z = 0; z < GameData.customCount; z++)
        city.generals[z] = GameData.generals[229+z];
      
      // 第一武将
      if(city.generals[0].id != city.governorId)
       moveToFront(city);
         
      // 启动事件线程
      new GameThread(game, GameData.factions[8]).start();
    }
  }

  /**
   * 将编号与 governorId 相同的武将移到武将列表首位
   */
  public final void moveToFront(City city)
  {
    // If no general matches governorId, index stays 0 and the list is left as it is.
    byte index = 0;
    General ruler;

    for(byte i = 0; i < city.generalCount; i++)
      if(city.generals[i].id == city.governorId) 
      {
        index = i;
        break;
      }
    ruler = city.generals[index];  

    // 从该武将索引起, 其前武将依次后移
    for(byte i = index; i > 0; i--)
      city.generals[i] = city.generals[i-1];
    // Example: for generals [A, B, C] with C as ruler, index is 2. The loop shifts the list to [A,
    // A, B], and this line makes it [C, A, B].
    city.generals[0] = ruler;
  }   
}
