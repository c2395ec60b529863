package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// 购买兵器
public final class WeaponShopCanvas extends GameCanvas
{
  public General general;
  public Image background;
  public Image panel;
  public GameMain
  gameMain;
  // 显示确认框
  public boolean confirming = false;
  public GameSave table;

  public byte
    // 选中武具
    slot = 0,
    // 0~2: 兵器类别; 3: 坐骑
    category = 0,
    // 0: 确定 1: 取消
    confirmChoice = 0;

  public boolean active = true;

  // 所在城池
  public City city = null;

  public BattleThread battle ; 

  public WeaponShopCanvas(GameMain gameMain)
  {
    super(false);
    setFullScreenMode(true);
    this.gameMain = gameMain;
    this.background = ImageBank.loadImage("/lib92.jg");
    this.panel = ImageBank.loadImage("/lib93.jg");
  }

  /**
   * Picks the goods table by the city's shopTable, so that value must be a valid index into
   * GameData.shopTables. Set general and city before drawing, because unitAt reads this.table.
   */
  public final void openCityShop(General general, City city)
  {
    this.general = general;
    this.city = city;
    this.table = GameData.shopTables[this.city.shopTable];
  }
   
  /**
   * Same as openCityShop, but indexed by city.battleShopTable. confirm() sets it to 1 after
   * some purchases, which changes the table the next open shows.
   */
  public final void openBattleShop(General general, City city)
  {
    this.general = general;
    this.city = city;
    this.table = GameData.shopTables[this.city.battleShopTable];
  }  

  // 是否从战斗中打开
  public boolean inBattle = false;
   
  /**
   * Battle constructor: gameMain, general, city and table stay null here, so they must be set
   * before any key press or paint.
   */
  public WeaponShopCanvas(BattleThread battle)
  {
    super(false);
    setFullScreenMode(true);
    this.battle = battle;
    this.inBattle = true;
    this.background = ImageBank.loadImage("/lib92.jg");
    this.panel = ImageBank.loadImage("/lib93.jg");
  }

  public final void paint(Graphics graphics)
  {
    draw(graphics);
  }

  public final void keyPressed(int keyCode)
  {
    if(!active)
      return;

    switch(keyCode)
    {
      case -1: // 上
      case KEY_NUM2: 
        if (!confirming) moveUp();
        break;

      case -2: // 下
      case KEY_NUM8: 
        if (!confirming) moveDown();
        break;

      case -3: // 左
      case KEY_NUM4: 
        // No break after this if: when not confirming, control falls through to the category
        // change below.
        if (confirming) { confirmChoice ^= 1; break; } // 确认框中切换确定/取消

        if (category > 0)
        {
          category--; slot = 0; // 切换武具类型, 重置选中
        }

        break;

      case -4: // 右
      case KEY_NUM6: 
        if (confirming) { confirmChoice ^= 1; break; } // 确认框中切换确定/取消

        if (category < 3)
        {
          category++; slot = 0; // 切换武具类型, 重置选中
        }
        break;

      case -5: // 确定 OK
      case KEY_NUM5: 
        if (!confirming) 
        {
          confirming = true; break; // 显示确认框
        }

        if (confirmChoice == 0)
        {
          active = false; confirm(); break; // 确认购买
        }

        // 取消购买
        if(inBattle) { battle.pendingAction = 10; battle.resumeBattle(); }
        else gameMain.handleWeaponPurchase(1);
        break;

      case -7: // 取消
        if(inBattle) { battle.pendingAction = 10; battle.resumeBattle(); }
        else gameMain.handleWeaponPurchase(1);
        break;

      default:
    }

    repaint();
  }

  public final void draw(Graphics g)
  {
    g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);

    g.drawImage(panel, 5, 62, Graphics.TOP|Graphics.LEFT);
    GameText.drawMenuTitle(g, (byte) 4, (byte) 1);
    GameText.drawCenteredText(g, "请选择购买的兵器");

    // 类别光标
    g.drawImage(ImageBank.pointerImage, 25+34*category, 65,
                Graphics.TOP|Graphics.LEFT);    
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // 选中框
    g.drawImage(ImageBank.selectorImage,
                10+80*(slot%2), 95+15*(slot/2), Graphics.TOP|Graphics.LEFT);

    byte weapon;

    // 绘制4个武具
    for (byte z = 0; z < 4; z++)
    {
      // 当前选中为红色, 其他为白色
      if(z == slot) g.setColor(0xF85952);
      else g.setColor(0xFFFFFF);

      // Returns the unit index for this tab and position. It indexes GameData.weaponTypes, so table
      // values must be valid indices.
      weapon = unitAt(category, z); 

      // 绘制武具名称
      g.drawString(GameData.weaponTypes[weapon].name,
                   20+80*(z%2), 92 + 15*(z/2),
                   Graphics.TOP|Graphics.LEFT);    
      // 武具价格
      g.drawString(String.valueOf(GameData.weaponTypes[weapon].cost),
                   63 + 80*(z%2), 92 + 15*(z/2),
                   Graphics.TOP|Graphics.LEFT);       
    }

    if(confirming)
      drawConfirmPanel(g);
  }

  /**
   * Type 0 to 2 are weapon columns and 3 is mounts. Any other type returns 0. j must be 0 to 3.
   */
  public final byte unitAt(byte type, byte j)
  {
    byte weapon = 0;
    switch(type)
    {
      case 0:
        weapon = this.table.swordIds[j];
        break;

      case 1:
        weapon = this.table.bladeIds[j];
        break;

      case 2:
        weapon = this.table.polearmIds[j];
        break;

      case 3: // 坐骑  
        weapon = this.table.armorIds[j];
        break;
    }
    return weapon;
  }

  public final void drawConfirmPanel(Graphics g)
  {
    g.drawImage(ImageBank.selectorImage, 47+45 * confirmChoice, 171, Graphics.TOP|Graphics.LEFT);
    // 确定
    g.drawImage(ImageBank.okButtonImage, 55, 166, Graphics.TOP|Graphics.LEFT);
    // 取消
    g.drawImage(ImageBank.cancelButtonImage, 100, 166, Graphics.TOP|Graphics.LEFT);
  }
  
  /**
   * Items 15 and 23 report through gameMain, while 22 and 30 report through battle whether or
   * not inBattle is set. Stat checks are strict: force 95 fails for 15 and 23.
   */
  public final void confirm()
  {
    byte  weapon;

    weapon = unitAt(category, slot);
    
    // 15 与 23 需要武力大于95
    if((weapon == 15 || weapon == 23))
    {
      if(general.strength > 95)
      {
        // On success, shopTable becomes 1, which selects shopTables[1] on the next
        // openCityShop.
        if (tryPurchase(weapon)) { city.shopTable = 1;gameMain.handleWeaponPurchase(0); }
        else gameMain.handleWeaponPurchase(2);
      }
      else
      {
        gameMain.handleWeaponPurchase(3);
      } 
    }
    else if(weapon == 22) // 需要武力大于90
    {
      if(general.strength > 90)
      {
        if (tryPurchase(weapon)) 
        {
            city.battleShopTable = 1;
            battle.pendingAction = 11; battle.resumeBattle();
        }
        else 
        {
          battle.pendingAction = 12; battle.resumeBattle();
        }
      }
      else
      {
        battle.pendingAction = 13; battle.resumeBattle();
      }
    }    
    else if(weapon == 30) // 需要智力大于90
    {
      if(general.intellect > 90)
      {
        if (tryPurchase(weapon)) 
        {
            city.battleShopTable = 1;
            battle.pendingAction = 11; battle.resumeBattle();
        }
        else 
        {
          battle.pendingAction = 12; battle.resumeBattle();
        }
      }
      else
      {
        battle.pendingAction = 13; battle.resumeBattle();
      }
    }      
    else
    {
      if (tryPurchase(weapon))
      { 
        if(inBattle) { battle.pendingAction = 11; battle.resumeBattle(); } // 购买成功
        else gameMain.handleWeaponPurchase(0);
      }
      else 
      {
        if(inBattle) { battle.pendingAction = 12; battle.resumeBattle(); } // 费用不足
        else gameMain.handleWeaponPurchase(2);
      }
    }
  }

  /**
   * 尝试购买武具并装备给武将
   */
  public final boolean tryPurchase(byte weapon)
  {
    UnitType unit = GameData.weaponTypes[weapon];

    if (inBattle)
    {
      if(battle.playerMoney >= unit.cost)
        battle.playerMoney -= unit.cost;
      else 
        return false;
    }
    else 
    {
      if(city.money >= unit.cost) 
        city.money -= unit.cost;
      else 
        return false;
    }

    // Category 3 fills the mount slot. Every other category replaces the weapon.
    if(category == 3) general.armor = weapon;
    else general.weapon = weapon;

    return true;
  }

  public final void moveUp()
  {
    if(slot > 0) slot--;
  }

  public final void moveDown()
  {
    if(slot < 3) slot++;
  }
}
