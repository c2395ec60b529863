package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Faction selection screen GameCanvas. Lists candidate factions; the player picks one
 * and then confirms an action, which is passed to game.setFactionChoice(candidate, action).
 */
public final class MenuCanvas extends GameCanvas
{
    public GameMain game;
    /** Yes/No toggle in the secondary confirm panel. */
    public byte choiceIndex;
    /** Currently highlighted row in the faction candidate list. */
    public byte cursor;
    /** True once the player pressed the first confirm and the action panel is visible. */
    public boolean confirming;
    /** Factions shown in the list. */
    public Faction[] candidates;
    /** Number of factions written into candidates[]. */
    public byte count;
    /** Faction candidate list background. */
    public Image backgroundImage;
    /** Action-selection panel overlay. */
    public Image overlayImage;
    /** Cleared once a choice has been confirmed, so further keys are ignored. */
    public boolean active;
    
    public MenuCanvas(GameMain game)
    {
        super(false);
        choiceIndex = 0;
        cursor = 0;
        confirming = false;
        candidates = new Faction[7];
        count = 0;
        backgroundImage = ImageBank.loadImage("/lib83.jg");
        overlayImage = ImageBank.loadImage("/lib84.jg");
        active = true;
        setFullScreenMode(true);
        this.game = game;
        fillCandidates();
    }
    
    public final void paint(Graphics g)
    {
        drawMenu(g);
    }
    
    /** Key input for faction selection. Up/down move the cursor, fire confirms, the right soft key cancels. */
    public final void keyPressed(int keyCode)
    {
        if(!active)
            return;
        
        switch(keyCode)
        {
            // -5 or '5' confirms; -1/'2' is up, -2/'8' is down, -4/'6' and -3/'4' toggle the
            // choice; -7 cancels.
            case -5:
            case KEY_NUM5:
                confirm();
                break;
            
            case -1:
            case KEY_NUM2:
                if(!confirming && cursor > 0)
                    cursor--;
                break;
            
            case -2:
            case KEY_NUM8:
                // With count 0 the cursor stays at 0.
                if(!confirming && cursor < (count - 1))
                    cursor++;
                break;
            
            case -4:
            case KEY_NUM6:
            case -3:
            case KEY_NUM4:
                // The yes/no toggle only works after the first confirm.
                if(confirming)
                    choiceIndex ^= 1;
                break;
            
            case -7:
                // Cancel passes action 1 with the currently highlighted candidate, even before the
                // first confirm.
                game.setFactionChoice(candidates[cursor], 1);
                break;
            
        }
        repaint();
    }
    
    /** Advances to the action-confirm or finalizes via game callback based on confirming state. */
    public final void confirm()
    {
        if(confirming)
        {
            // active is cleared before the callback, so later keys cannot send a second choice.
            active = false;
            if(choiceIndex == 0)
            {
                game.setFactionChoice(candidates[cursor], 0);
                return;
            }
            game.setFactionChoice(candidates[cursor], 1);
        }
        else
        {
            confirming = true;
        }
    }
    
    public final void drawMenu(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(overlayImage, 12, 42, 20);
        // Rows are 16 px apart, matching the text rows drawn at 46 + 16 * index.
        g.drawImage(ImageBank.selectorImage, 20, 48 + 16 * cursor, 20);
        GameText.drawMenuTitle(g, (byte) 3, (byte) 0);
        GameText.drawCenteredText(g, "\u8bf7\u9009\u62e9\u52bf\u529b\u8fdb\u884c\u64cd\u4f5c");
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for(byte index = 0; index < count; index++)
        {
            if(index == cursor)
                g.setColor(16275794);
            else
                g.setColor(16777215);
            
            g.drawString(candidates[index].name, 30, 46 + 16 * index, 20);
            g.drawString("\u672a\u540c\u76df", 95, 46 + 16 * index, 17);
        }
        
        if(confirming)
            drawChoice(g);
        
    }
    
    public final void drawChoice(Graphics g)
    {
        // choiceIndex 0 puts the selector at x = 47 and 1 puts it at x = 92.
        g.drawImage(ImageBank.selectorImage, 47 + 45 * choiceIndex, 171, 20);
        g.drawImage(ImageBank.okButtonImage, 55, 166, 20);
        g.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
    }
    
    /** Checks whether faction is the second party of any alliance. */
    public final boolean isAllied(Faction faction, Faction playerFaction)
    {
        // Only faction is checked, against the second member of entries 0..UnitStats.count-1.
        for(byte index = 0; index < UnitStats.count; index++)
        {
            if(GameData.alliances[index].factionId == faction.factionId)
                return true;
        }
        return false;
    }
    
    /** Populates candidates[] with factions 1..7 other than the player's own and allied ones. */
    public final void fillCandidates()
    {
        for(byte index = 1; index < 8; index++)
        {
            if(GameData.factions[index].factionId != game.faction.factionId)
            {
                if(!isAllied(GameData.factions[index], game.faction))
                    candidates[count++] = GameData.factions[index];
            }
        }
    }
}
