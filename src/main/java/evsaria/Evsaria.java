/*
 * MIDlet entry point that shows a StartCanvas on first start, stops background music on pause and
 * closes the music player on destroy; quit runs that destroy cleanup before telling the platform
 * the MIDlet has finished.
 */
package evsaria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.StartCanvas;

public class Evsaria extends MIDlet
{
        public Evsaria()
	{
	}

	public final void startApp()
	{
                // Only when no screen is current yet, so returning from a pause keeps the screen
                // the player was on instead of starting over.
                if (Display.getDisplay(this).getCurrent() == null)
                {
                    StartCanvas startCanvas = new StartCanvas(this);
                    Display.getDisplay(this).setCurrent(startCanvas);
                }
	}

	public final void pauseApp()
	{
          // Any exception from stopping the player is swallowed, so pausing never fails.
          try{  
            if ((GameData.sound!=null)&&(GameData.sound.musicOn)){
                GameData.sound.player.stop();
            }
          }
         catch (Exception ex){
         }   
	}

	public final void destroyApp(boolean unconditional)
	{
          try{
            if ((GameData.sound!=null)&&(GameData.sound.musicOn)){
                GameData.sound.player.close();
            }
            // Requests garbage collection after the player is closed; any exception is only
            // printed.
            System.gc();
          }
        catch (Exception ex){
            System.out.println(ex.toString());
        }
	}

	public final void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
    
}
