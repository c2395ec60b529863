/*
 * Full-screen confirmation screen for a city command. The controller calls setMenuItem and setData
 * before showing it. paint draws the general's avatar and name, the two city values that belong to
 * the command, the money cost and a cursor under OK and cancel buttons. Confirming reports the
 * choice through controller.advanceAfterCostConfirm: 0 for the left (OK) position and 1 for the
 * right (cancel).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Confirmation screen for a city action: shows two city values for menuItem, the money cost, and a
 * two-choice cursor.
 */
public final class CityInfoCanvas extends GameCanvas{
public GameMain controller;
public City city=null;
public short cost=0;
public byte menuItem=0;
public byte cursor=0;
public General general;
public Image background;
public boolean inputEnabled=true;
    
    public CityInfoCanvas(GameMain gameMain){
        super(false);    
        setFullScreenMode(true);
        controller=gameMain;
        background=ImageBank.loadImage("/lib91.jg");
    }    

    
    public final void paint (Graphics g){
    drawInfo(g);    
    }
 
    public final void keyPressed(int keyCode){
        if (!inputEnabled ) return;
        switch (keyCode){
             case -3:
             case -4:
            case KEY_NUM4: //Left arrow 
            case KEY_NUM6: //Right arrow
                // Increment then mask with 1 flips the cursor between 0 and 1, so left and right
                // both just toggle; for example 1 becomes 2, which masks to 0.
                cursor++;
                cursor&=1;
                break;
            case -5: // Fire key
            case KEY_NUM5: // 5 key
                // Input stays off after a confirm so a second press cannot report again; nothing
                // in this class turns it back on.
                inputEnabled=false;
                if (cursor==0){
                        controller.advanceAfterCostConfirm(0);   
                }
                else
                    controller.advanceAfterCostConfirm(1);
                break;
            case -7: // Soft key 2
                // Soft key 2 always reports 1 (cancel), whatever the cursor shows, and leaves
                // input enabled.
                controller.advanceAfterCostConfirm(1);
                break; 
                    
        }
    repaint();
    }
    
    public void setMenuItem(byte actionType){
    // Callers pass actionType offset by 10; for example 13 becomes menuItem 3. Items other than 0,
    // 1, 3 and 4 draw no city values.
    menuItem=(byte)(actionType-10);
    }

    public void setData(short _cost,General _general, City _city){
        cost=_cost;
        general=_general;
        city=_city;
        
    }    
    
public void drawInfo(Graphics g){
    g.drawImage(background,0,0,Graphics.TOP|Graphics.LEFT);     
    // setData must run before the first paint, since general is read here; the avatar is fetched
    // by general id on every repaint.
    g.drawImage(ImageBank.loadAvatarImage(general.id), 117,42, Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0xFFFFFF); 
    g.drawString(general.name,83,46,Graphics.TOP | Graphics.HCENTER);
    // Title comes from category 2 and menuItem, so it follows the command set by setMenuItem.
    GameText.drawMenuTitle(g, (byte) 2,menuItem);
    switch (menuItem){
        case 0: 
            g.drawString("粮食: "+String.valueOf(city.food),50,66,Graphics.TOP|Graphics.LEFT);
            g.drawString("农业: "+String.valueOf(city.agriculture),50,82,Graphics.TOP|Graphics.LEFT);
            break;
        case 1:
            g.drawString("金子: "+String.valueOf(city.money),50,66,Graphics.TOP|Graphics.LEFT);
            g.drawString("工业: "+String.valueOf(city.commerce),50,82,Graphics.TOP|Graphics.LEFT);
            break;         
        case 3:
            g.drawString("统治: "+String.valueOf(city.rule),50,66,Graphics.TOP|Graphics.LEFT);
            g.drawString("防灾: "+String.valueOf(city.disasterPrevention),50,82,Graphics.TOP|Graphics.LEFT);
            break;         
        case 4:
            g.drawString("统治: "+String.valueOf(city.rule),50,66,Graphics.TOP|Graphics.LEFT);
            g.drawString("人口: "+String.valueOf(city.population),50,82,Graphics.TOP|Graphics.LEFT);
            break;         
    }
    // The cost line shows the value from setData unchanged.
    GameText.drawCenteredText(g,"将消耗金子"+String.valueOf(cost));
    drawCursor(g);
    
    }
    
    public void drawCursor(Graphics g) {
        // Selector x is 47 for cursor 0 and 92 for cursor 1, which puts it just left of the OK
        // button at 55 or the cancel button at 100.
        g.drawImage(ImageBank.selectorImage, 47+45*cursor, 171, Graphics.TOP | Graphics.LEFT);        
        g.drawImage(ImageBank.okButtonImage, 55, 166, Graphics.TOP | Graphics.LEFT);        
        g.drawImage(ImageBank.cancelButtonImage, 100,166, Graphics.TOP | Graphics.LEFT);        
    }    
}
