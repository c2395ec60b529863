/*
 * Shows the text of an action's result beside the acting general's avatar on a fixed background,
 * then waits for a key. setGeneral must run before the canvas is shown, since drawing reads
 * general.id. The first key press after setGeneral hands control back through owner.resumeStep.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ResultCanvas3 extends GameCanvas {

	// Resources
	public Image background;
	
	public GameMain owner;
	
	public boolean active = true;
	public boolean splashOnExit = false;
	
	public General general;
	
	public String resultText = "";
	
	
	public ResultCanvas3(GameMain main) {
		super(false);
		setFullScreenMode(true);
		this.owner = main;
		this.background = ImageBank.loadImage("/lib117.jg");
	}
	
	
	public final void paint(Graphics g) {
		drawResult(g);
	}
	
	/**
	 * Only the first key press after setGeneral acts. A splash screen is shown first when splashOnExit
	 * is set, and then the owner resumes.
	 */
	public final void keyPressed(int keyCode) {
		SplashCanvas splash;
		
		if (active) {
			active = false;
			if (splashOnExit) {
				splash = new SplashCanvas();
				Display.getDisplay(owner.midlet).setCurrent(splash);
				serviceRepaints();
			}
			
			owner.resumeStep();
		}
	}
	
	public final void drawResult(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setColor(0x00FFFFFF);
		// Each repaint reloads the avatar from its resource; custom ids above 228 go through
		// avatarTable.
		g.drawImage(ImageBank.loadAvatarImage(general.id), 72, 40, Graphics.LEFT | Graphics.TOP);
		
		GameText.drawWrappedText(g, resultText, (byte)10, 38, 108);
		GameText.drawCenteredText(g, "执行结果");
	}
	
	/**
	 * Re-arms keyPressed so the next key acts again.
	 */
	public final void setGeneral(General gen) {
		general = gen;
		active = true;
	}
}
