/*
 * Collects a name for a new general in a form with one command. An accepted name is stored in
 * GameData.newGeneralName and a GeneralEditCanvas opens with titleIndex. A rejected name returns
 * to GameData.mainCanvas with a message. showForm must be called to build and display the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import evsaria.Evsaria;

/**
 * Asks for a new name of at most four characters, then opens the editor.
 */
public final class DeployScreen implements CommandListener
{
    public Form form;
    public Command okCommand;
    public TextField nameField;
    public Evsaria game;
    /**
     * Passed unchanged to the GeneralEditCanvas constructor.
     */
    public byte titleIndex;
    
    public DeployScreen(final Evsaria game, final byte titleIndex)
    {
        // Type 7 is Command.EXIT with priority 1. The listener matches the command by identity, so
        // the type only affects where the device places it.
        this.okCommand = new Command("\u786e\u5b9a", 7, 1);
        // Constraint 0 is TextField.ANY, and the maximum size of 4 caps the name length.
        this.nameField = new TextField("\u65b0\u6b66\u5c06\u540d:", "", 4, 0);
        this.form = new Form("\u521b\u5efa\u65b0\u6b66\u5c06");
        this.game = game;
        this.titleIndex = titleIndex;
    }
    
    public final void showForm()
    {
        // Adds the field and command on each call, so showForm is meant to run once per instance.
        this.form.append(this.nameField);
        this.form.addCommand(this.okCommand);
        this.form.setCommandListener(this);
        Display.getDisplay(this.game).setCurrent(this.form);
    }
    
    public final void commandAction(final Command c, final Displayable d)
    {
        if (c == this.okCommand)
        {
            // A valid name is stored in GameData.newGeneralName before the editor opens. A rejected name
            // returns to the main canvas with a message.
            if (GameData.isValidName(this.nameField.getString()))
            {
                GameData.newGeneralName = this.nameField.getString();
                final GeneralEditCanvas editCanvas = new GeneralEditCanvas(this.game, this.titleIndex);
                Display.getDisplay(this.game).setCurrent(editCanvas);
            }
            else
            {
                GameData.mainCanvas.messageShown = true;
                GameData.mainCanvas.message = "\u6b64\u540d\u4e0d\u80fd\u521b\u5efa!";
                GameData.mainCanvas.state = 0;
                GameData.mainCanvas.inSubMenu = false;
                GameData.mainCanvas.cursor = 1;
                Display.getDisplay(this.game).setCurrent(GameData.mainCanvas);
            }
        }
    }
}
