package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * City-to-city resource transfer panel screen.
 * The player edits an amount for each of three resources digit by digit
 * (4 digit columns per row), then confirms with Yes/No on a fourth row.
 * Amounts are clamped so the target city does not exceed capacity.
 */
public final class TransferCanvas extends GameCanvas
{
    public GameMain game;
    /** Source city and target city for the transfer. */
    public City sourceCity;
    public City targetCity;
    /** Currently selected row (0-2 resources, 3 = confirm). */
    public byte selectedRow;
    /** Currently selected digit column (0=units, 1=tens, 2=hundreds, 3=thousands). */
    public byte selectedColumn;
    /** True once the confirm row is reached (Yes/No panel visible). */
    public boolean confirming;
    /** Digit array for the currently selected row: [units, tens, hundreds, thousands]. */
    public byte[] digits;
    /** Resolved amount for each resource. */
    public short[] transferAmounts;
    /** Maximum transferable amount per resource (source capped at 9999 - target). */
    public short[] maxAmounts;
    /** Yes/No toggle in the confirm panel (0=yes, 1=no). */
    public byte confirmIndex;
    /** True when actively editing digits of the selected resource row. */
    public boolean editing;
    public boolean showingWarning;
    /** Transfer panel background. */
    public Image backgroundImage;
    /** Cleared once a transfer has been confirmed, so further keys are ignored. */
    public boolean enabled;
    /** Source city inventory text drawn above the resource rows. */
    public String infoText;
    
    public TransferCanvas(GameMain game)
    {
        super(false);
        sourceCity = null;
        targetCity = null;
        selectedRow = 0;
        selectedColumn = 0;
        confirming = false;
        digits = new byte[] { 0, 0, 0, 0 };
        transferAmounts = new short[] { 0, 0, 0 };
        maxAmounts = new short[] { 0, 0, 0 };
        confirmIndex = 0;
        editing = false;
        showingWarning = false;
        enabled = true;
        setFullScreenMode(true);
        this.game = game;
        backgroundImage = ImageBank.loadImage("/lib90.jg");
    }
    
    /** Sets both city references and initializes transfer limits. */
    public final void setCities(City source, City target)
    {
        sourceCity = source;
        targetCity = target;
        updateLimits();
        infoText = "\u57ce\u5185\u91d1\u5b50:" + sourceCity.money + " \u7cae\u98df:" + sourceCity.food + " \u5b9d:" + sourceCity.treasures;
    }
    
    public final void paint(Graphics graphics)
    {
        drawPanel(graphics);
    }
    
    public final void drawPanel(Graphics graphics)
    {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameText.drawMenuTitle(graphics, (byte) 0, (byte) 3);
        GameText.drawCenteredText(graphics, infoText);
        drawAmounts(graphics);
        if(!confirming)
        {
            for(byte column = 0; column < 4; column++)
            {
                if(selectedColumn == column && editing)
                    graphics.setColor(16275794);
                else
                    graphics.setColor(16777215);
                
                // Digit 0 (units) is drawn at x = 115 and each higher digit 7 px further left;
                // rows are 25 px apart.
                graphics.drawString(String.valueOf((digits[column])), 115 - 7 * column, 79 + selectedRow * 25, 20);
            }
            if(editing)
                graphics.drawImage(ImageBank.pointerImage, 114 - 7 * selectedColumn, 73 + selectedRow * 25, 20);
        }
        if(showingWarning)
            drawWarning(graphics);
        
        if(confirming)
            drawConfirm(graphics);
        
    }
    
    public final void drawWarning(Graphics graphics)
    {
        graphics.drawImage(ImageBank.messageFrame, 88, 50, 17);
        graphics.drawImage(ImageBank.cursorImage, 77, 100, 17);
        graphics.setColor(16777215);
        graphics.drawString("\u8f93\u9001\u6570\u91cf\u4e0d\u80fd\u5168\u4e3a\u7a7a!", 88, 65, 17);
    }
    
    /**
     * Computes max transferable amounts. Source cannot exceed 9999 minus what
     * target already holds (per resource). treasures caps at 99.
     */
    public final void updateLimits()
    {
        // Example: a target holding 9000 and a source holding 1500 gives a maximum of 999, so the
        // target never exceeds 9999.
        maxAmounts[0] = (sourceCity.money + targetCity.money) > 9999 ? (short)(9999 - targetCity.money) : sourceCity.money;
        maxAmounts[1] = (sourceCity.food + targetCity.food) > 9999 ? (short)(9999 - targetCity.food) : sourceCity.food;
        // Same rule with a cap of 99; the limits are computed only in setCities.
        maxAmounts[2] = (sourceCity.treasures + targetCity.treasures) > 99 ? (short)(99 - targetCity.treasures) : sourceCity.treasures;
    }
    
    /**
     * Renders the three resource rows; the amounts of the rows other than
     * the selected one are drawn as plain numbers.
     */
    public final void drawAmounts(Graphics graphics)
    {
        graphics.drawImage(ImageBank.sideImageAlt, 80, 77, 20);
        graphics.drawImage(ImageBank.sideImageAlt, 80, 102, 20);
        graphics.drawImage(ImageBank.sideImageAlt, 80, 127, 20);
        if(selectedRow == 0)
        {
            graphics.drawImage(ImageBank.moneyIcons[0], 50, 75, 17);
            graphics.drawImage(ImageBank.foodIcons[0], 50, 100, 17);
            graphics.drawImage(ImageBank.treasureIcons[0], 50, 125, 17);
            graphics.drawString(String.valueOf(transferAmounts[1]), 110, 104, 17);
            graphics.drawString(String.valueOf(transferAmounts[2]), 110, 129, 17);
        }
        else if(selectedRow == 1)
        {
            graphics.drawImage(ImageBank.moneyIcons[1], 50, 75, 17);
            graphics.drawImage(ImageBank.foodIcons[1], 50, 100, 17);
            graphics.drawImage(ImageBank.treasureIcons[0], 50, 125, 17);
            graphics.drawString(String.valueOf(transferAmounts[0]), 110, 79, 17);
            graphics.drawString(String.valueOf(transferAmounts[2]), 110, 129, 17);
        }
        else if(selectedRow == 2)
        {
            graphics.drawImage(ImageBank.moneyIcons[1], 50, 75, 17);
            graphics.drawImage(ImageBank.foodIcons[0], 50, 100, 17);
            graphics.drawImage(ImageBank.treasureIcons[1], 50, 125, 17);
            graphics.drawString(String.valueOf(transferAmounts[0]), 110, 79, 17);
            graphics.drawString(String.valueOf(transferAmounts[1]), 110, 104, 17);
        }
        else
        {
            graphics.drawImage(ImageBank.moneyIcons[1], 50, 75, 17);
            graphics.drawImage(ImageBank.foodIcons[0], 50, 100, 17);
            graphics.drawImage(ImageBank.treasureIcons[0], 50, 125, 17);
            graphics.drawString(String.valueOf(transferAmounts[0]), 110, 79, 17);
            graphics.drawString(String.valueOf(transferAmounts[1]), 110, 104, 17);
            graphics.drawString(String.valueOf(transferAmounts[2]), 110, 129, 17);
        }
    }
    
    public final void drawConfirm(Graphics graphics)
    {
        graphics.drawImage(ImageBank.selectorImage, 47 + 45 * confirmIndex, 171, 20);
        graphics.drawImage(ImageBank.okButtonImage, 55, 166, 20);
        graphics.drawImage(ImageBank.cancelButtonImage, 100, 166, 20);
    }
    
    public final void keyPressed(int keyCode)
    {
        if(!enabled)
            return;
        
        // Any key dismisses the warning and returns to the first row without doing anything else.
        if(showingWarning)
        {
            showingWarning = false;
            confirming = false;
            selectedRow = 0;
            repaint();
            return;
        }
        switch(keyCode)
        {
            case -5:
            case KEY_NUM5:
                toggleEditing();
                break;
            
            case -4:
            case KEY_NUM6:
                moveCursorRight();
                break;
            
            case -3:
            case KEY_NUM4:
                moveCursorLeft();
                break;
            
            case -1:
            case KEY_NUM2:
                selectUp();
                break;
            
            case -2:
            case KEY_NUM8:
                selectDown();
                break;
            
            case -7:
                game.advanceOnCancel(1);
                break;
        }
        repaint();
    }
    
    public final void moveCursorLeft()
    {
        if(!confirming && selectedColumn < 3)
            selectedColumn++;
        
        if(confirming)
            confirmIndex ^= 1;
    }
    
    public final void moveCursorRight()
    {
        if(!confirming && selectedColumn > 0)
            selectedColumn--;
        
        if(confirming)
            confirmIndex ^= 1;
    }
    
    public final void selectUp()
    {
        // Moving up from the confirm row leaves the Yes/No panel.
        if(selectedRow == 3)
            confirming = false;
        
        if(!editing && !confirming)
        {
            if(selectedRow > 0)
                selectedRow--;
            
            // Reloads the digit array so it always shows the currently selected row.
            digits = GameData.rules.encodeDigits(transferAmounts[selectedRow]);
        }
        else if(editing)
        {
            GameData.rules.incrementDigit(digits, selectedColumn);
            // Adds a digit step, then undoes it when isValueAbove reports against the row's
            // maximum.
            if(GameData.rules.isValueAbove((maxAmounts[selectedRow]), digits))
                GameData.rules.decrementDigit(digits, selectedColumn);
            
        }
    }
    
    public final void selectDown()
    {
        if(!editing && !confirming)
        {
            if(selectedRow < 3)
                selectedRow++;
            
            // Reaching row 3 switches to confirming without loading digits, because there is no
            // amount to edit there.
            if(selectedRow == 3)
            {
                confirming = true;
                return;
            }
            digits = GameData.rules.encodeDigits(transferAmounts[selectedRow]);
        }
        else if(editing)
        {
            GameData.rules.decrementDigit(digits, selectedColumn);
            // The decrement is undone under the same isValueAbove test.
            if(GameData.rules.isValueAbove((maxAmounts[selectedRow]), digits))
                GameData.rules.incrementDigit(digits, selectedColumn);
            
        }
    }
    
    public final void toggleEditing()
    {
        if(!confirming)
        {
            if(editing)
                transferAmounts[selectedRow] = GameData.rules.decodeDigits(digits);
            else
                digits = GameData.rules.encodeDigits(transferAmounts[selectedRow]);
            
            editing = !editing;
            return;
        }
        if(confirmIndex == 0)
        {
            // A transfer with all three amounts zero shows the warning instead.
            if(!isAllZero())
            {
                // enabled is cleared before the transfer so later keys cannot repeat it.
                enabled = false;
                transferResources();
                game.advanceOnCancel(0);
            }
            else
            {
                showingWarning = true;
            }
        }
        else
        {
            game.advanceOnCancel(1);
        }
    }
    
    /** Returns true if all three transfer amounts are zero (cannot transfer nothing). */
    public final boolean isAllZero()
    {
        for(byte resource = 0; resource < 3; resource++)
        {
            if(transferAmounts[resource] > 0)
                return false;
        }
        return true;
    }
    
    /** Executes the transfer: subtract from source, add to target. */
    public final void transferResources()
    {
        // The amounts are not rechecked here; they are bounded only by the limits applied while
        // editing.
        sourceCity.money -= transferAmounts[0];
        sourceCity.food -= transferAmounts[1];
        sourceCity.treasures -= transferAmounts[2];
        targetCity.money += transferAmounts[0];
        targetCity.food += transferAmounts[1];
        targetCity.treasures += transferAmounts[2];
    }
}
