/*
 * Shows the save slots held in GameData.saveSlots and lets the player resume one of them. Keys
 * move a cursor row (selectedSlot). Confirming an occupied row sets slotSelected, and from then on
 * left and right flip choice between the two buttons. Confirming choice 0 blocks input, switches
 * paint to the splash image and starts a GameThread for that slot. Choice 1, the exit key, or
 * confirming when every slot is empty returns to GameData.mainCanvas with its state, inSubMenu and
 * cursor reset.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import evsaria.Evsaria;

/**
 * Lists five save slots; a slot counts as occupied when its rulerId is nonzero.
 */
public final class ArmyScreen extends GameCanvas
{
    public Evsaria game;
    /**
     * Index into GameData.saveSlots, kept in 0..4 by the up and down keys.
     */
    public byte selectedSlot;
    public Image background;
    /**
     * Once true, up and down no longer move the cursor; nothing in this class sets it back to
     * false.
     */
    public boolean slotSelected;
    /**
     * 0 picks the first button (resume), 1 the second (back to the main canvas).
     */
    public byte choice;
    /**
     * While true, paint shows the splash image instead of the slot list.
     */
    public boolean loading;
    /**
     * Cleared when a resume starts, so later keys are ignored while the game thread loads.
     */
    public boolean acceptingInput;
    
    public ArmyScreen(final Evsaria game)
    {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them.
        super(false);
        this.selectedSlot = 0;
        this.slotSelected = false;
        this.choice = 0;
        this.loading = false;
        this.acceptingInput = true;
        this.setFullScreenMode(true);
        this.background = ImageBank.loadImage("/lib94.jg");
        this.game = game;
    }
    
    public final void paint(final Graphics g)
    {
        if (this.loading)
        {
            // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the screen origin.
            g.drawImage(ImageBank.splashImage, 0, 0, 20);
        }
        else
        {
            this.drawSlots(g);
        }
    }
    
    public final void keyPressed(final int keyCode)
    {
        if (!this.acceptingInput)
        {
            return;
        }
        // Each action is bound to a negative device key code and to a number key, so both work.
        switch (keyCode)
        {
        case -5:
        case KEY_NUM5:
        {
            this.confirmSelection();
            break;
        }
        case -1:
        case KEY_NUM2:
        {
            if (!this.slotSelected && this.selectedSlot > 0) --this.selectedSlot;
            break;
        }
        case -2:
        case KEY_NUM8:
        {
            if (!this.slotSelected && this.selectedSlot < 4) ++this.selectedSlot;
            break;
        }
        case -3:
        case KEY_NUM4:
        case -4:
        case KEY_NUM6:
        {
            this.toggleChoice();
            break;
        }
        // This is the only key that leaves the screen without confirming.
        case -7:
        {
            GameData.mainCanvas.state = 0;
            GameData.mainCanvas.inSubMenu = false;
            GameData.mainCanvas.cursor = 1;
            Display.getDisplay(this.game).setCurrent(GameData.mainCanvas);
            break;
        }
        }
        // Runs after every key that gets past the input check, including keys that change nothing.
        this.repaint();
    }
    
    public final void confirmSelection()
    {
        // No return follows, but with every slot empty slotSelected stays false and the else-if
        // below finds rulerId 0, so nothing else changes.
        if (this.allSlotsEmpty())
        {
            GameData.mainCanvas.state = 0;
            GameData.mainCanvas.inSubMenu = false;
            GameData.mainCanvas.cursor = 1;
            Display.getDisplay(this.game).setCurrent(GameData.mainCanvas);
        }
        if (this.slotSelected)
        {
            if (this.choice == 0)
            {
                // The flags are set before repaint so that the next paint shows the splash, not
                // the list.
                this.acceptingInput = false;
                this.loading = true;
                GameData.mainCanvas = null;
                this.repaint();
                final GameThread gameThread = new GameThread(this.game, null);
                // These fields are written before start(), so the new thread sees them when it
                // runs.
                gameThread.slotIndex = this.selectedSlot;
                gameThread.resumeRequested = true;
                gameThread.start();
            }
            else
            {
                GameData.mainCanvas.state = 0;
                GameData.mainCanvas.inSubMenu = false;
                GameData.mainCanvas.cursor = 1;
                Display.getDisplay(this.game).setCurrent(GameData.mainCanvas);
            }
        }
        else if (GameData.saveSlots[this.selectedSlot].rulerId != 0)
        {
            // Only a slot with a nonzero rulerId can be selected; an empty row ignores the confirm
            // key.
            this.slotSelected = true;
        }
    }
    
    public final void toggleChoice()
    {
        if (this.slotSelected)
        {
            // XOR with 1 flips 0 to 1 and 1 to 0.
            this.choice ^= 0x1;
        }
    }
    
    public final void drawSlots(final Graphics screen)
    {
        screen.drawImage(this.background, 0, 0, 20);
        screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        screen.setColor(16275794);
        screen.drawString("\u8f7d\u5165\u8fdb\u5ea6", 30, 4, 20);
        if (this.allSlotsEmpty())
        {
            // Anchor 17 is TOP|HCENTER, so the text is centred on x 88.
            screen.drawString("\u65e0\u5b58\u8d2e\u8bb0\u5f55", 88, 100, 17);
            return;
        }
        for (byte i = 0; i < GameData.saveSlots.length; ++i)
        {
            if (this.selectedSlot == i)
            {
                // The highlight colour marks the cursor row; all other rows are drawn in white
                // (16777215 is 0xFFFFFF).
                screen.setColor(16275794);
            }
            else
            {
                screen.setColor(16777215);
            }
            if (GameData.saveSlots[i].rulerId == 0)
            {
                // Rows are 24 pixels apart from y 50, so slot 4 is drawn at y 146.
                screen.drawString("\u7a7a\u8bb0\u5f55", 88, 50 + 24 * i, 17);
            }
            else
            {
                screen.drawString(GameData.saveSlots[i].rulerName + "  " + String.valueOf(GameData.saveSlots[i].year) + "\u5e74" + String.valueOf(GameData.saveSlots[i].month) + "\u6708", 88, 50 + 24 * i, 17);
            }
        }
        if (this.slotSelected)
        {
            this.drawButtons(screen);
        }
    }
    
    public final void drawButtons(final Graphics g)
    {
        // The selector lands at x 47 or 92, 8 pixels left of the first button at 55 or the second
        // at 100.
        g.drawImage(ImageBank.selectorImage, 47 + 45 * this.choice, 185, 20);
        g.drawImage(ImageBank.okButtonImage, 55, 180, 20);
        g.drawImage(ImageBank.cancelButtonImage, 100, 180, 20);
    }
    
    public final boolean allSlotsEmpty()
    {
        for (byte i = 0; i < GameData.saveSlots.length; ++i)
        {
            if (GameData.saveSlots[i].rulerId != 0)
            {
                return false;
            }
        }
        return true;
    }
}
