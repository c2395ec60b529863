package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that only shows ImageBank.splashImage, loaded by MainCanvas.
 */
public final class SplashCanvas extends GameCanvas {

    public SplashCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.drawImage(ImageBank.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
