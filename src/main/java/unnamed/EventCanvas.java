/*
 * Shows one full-screen game event as a picture with a wrapped message, then hands control back to
 * the GameThread through notifyWaiters after the player presses a key. Each constructor fills the
 * fields its event types read, loads the shared header image and calls loadEvent, which picks the
 * event image and builds message from eventType. For type 3 the first key press swaps in the
 * splash image, and the notification is sent from that paint instead. The keyAvailable and
 * advancePending flags keep notifyWaiters to one call per canvas on either path.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class EventCanvas extends GameCanvas {
	/**
	 * Selects the branch in loadEvent. Values 1 to 13 each have a case; any other value leaves
	 * eventImage null and message as the constructor left it.
	 */
	public byte eventType = 0;
	public Image titleImage;
	public Image eventImage;
	public GameThread director;
	public City attacker;
	public City defender;
	public General follower;
	public General leader;
	public City[] cities;
	public byte cityCount;
	public String message;
	/**
	 * Set only by type 3 in loadEvent. keyPressed reads it to show the loading screen instead of
	 * notifying.
	 */
	public boolean followUpPending = false;
	public boolean showingLoadingScreen = false;
	public boolean keyAvailable = true;
	public boolean advancePending = true;
	
	/**
	 * Used for types 1 to 5, whose messages read attacker.lordName and defender.name.
	 */
	public EventCanvas(byte type, GameThread gameThread, City source, City target) {
		super(false);
		setFullScreenMode(true);
		eventType = type;
		director = gameThread;
		attacker = source;
		defender = target;
		titleImage = ImageBank.loadImage("/lib119.jg");
		loadEvent();
	}
	
	/**
	 * Used for type 12, whose message names follower first and then leader.
	 */
	public EventCanvas(byte type, GameThread gameThread, General follower, General leader) {
		super(false);
		setFullScreenMode(true);
		eventType = type;
		director = gameThread;
		this.follower = follower;
		this.leader = leader;
		titleImage = ImageBank.loadImage("/lib119.jg");
		loadEvent();
	}
	
	/**
	 * Used for the types that prefix message (6 to 9 and 13). The city list is built before
	 * loadEvent runs so that the event text can be put in front of it. Only the first count
	 * entries of targets are read, so with count 2 and cities named A and B, message ends with " A
	 * B".
	 */
	public EventCanvas(byte type, GameThread gameThread, City[] targets, byte count) {
		super(false);
		setFullScreenMode(true);
		eventType = type;
		director = gameThread;
		cities = targets;
		cityCount = count;
		titleImage = ImageBank.loadImage("/lib119.jg");
		message = "波及城市:";
		
		for (byte i = 0; i < cityCount; ++i) {
			message += " " + cities[i].name;
		}
		
		loadEvent();
	}
	
	/**
	 * showingLoadingScreen only becomes true after the first key on a type 3 event, so every other
	 * event always draws the event view.
	 */
	public final void paint(Graphics screen) {
		if (showingLoadingScreen) {
			drawLoadingScreen(screen);
		} else {
			drawEvent(screen);
		}
	}
	
	/**
	 * keyAvailable lets only the first key press count. For type 3, that press shows the loading
	 * screen instead, and the game continues from drawLoadingScreen.
	 */
	public final void keyPressed(int key) {
		if (keyAvailable) {
			keyAvailable = false;
			
			if (followUpPending) {
				followUpPending = false;
				showingLoadingScreen = true;
				repaint();
			} else {
				// For every type except 3, this is the only place the GameThread is woken.
				director.notifyWaiters();
			}
		}
	}
	
	public final void loadEvent() {
		switch (eventType) {
			case 1:
				eventImage = ImageBank.loadImage("/lib120.jg");
				message = attacker.lordName + " 率军攻打 " + defender.name + "...";
				break;
			case 2:
				eventImage = ImageBank.loadImage("/lib121.jg");
				message = attacker.lordName + " 占领空城 " + defender.name + "!";
				break;
			case 3:
				eventImage = ImageBank.loadImage("/lib120.jg");
				message = attacker.lordName + " 率军攻打 " + defender.name + "...";
				followUpPending = true;
				break;
			case 4:
				eventImage = ImageBank.loadImage("/lib122.jg");
				message = attacker.lordName + " 率军攻占了 " + defender.name + "!";
				break;
			case 5:
				eventImage = ImageBank.loadImage("/lib123.jg");
				message = attacker.lordName + " 攻打 " + defender.name + "失败了!";
				break;
			case 6:
				eventImage = ImageBank.loadImage("/lib124.jg");
				// Prepends the event text to the city list built by the array constructor. Cases
				// 7, 8, 9 and 13 do the same.
				message = " 发生旱灾！" + message;
				break;
			case 7:
				eventImage = ImageBank.loadImage("/lib125.jg");
				message = "发生水灾！" + message;
				break;
			case 8:
				eventImage = ImageBank.loadImage("/lib126.jg");
				message = "发生蝗灾！" + message;
				break;
			case 9:
				eventImage = ImageBank.loadImage("/lib127.jg");
				message = "发生瘟疫！" + message;
				break;
			case 10:
				eventImage = ImageBank.loadImage("/lib128.jg");
				message = "收金的季节到了!";
				break;
			case 11:
				eventImage = ImageBank.loadImage("/lib129.jg");
				message = "收粮的季节到了!";
				break;
			case 12:
				eventImage = ImageBank.loadImage("/lib130.jg");
				message = follower.name + "跟随 " + leader.name + " 加入我军为君主效力!";
				break;
			case 13:
				eventImage = ImageBank.loadImage("/lib136.jg");
				message = "百姓发生骚乱," + message;
		}
	}
	
	public final void drawEvent(Graphics screen) {
		screen.setColor(0);
		// Clears a fixed 176 by 208 area before drawing. Anchor 17 is HCENTER|TOP, so both images
		// are centred on x 88.
		screen.fillRect(0, 0, 176, 208);
		screen.drawImage(titleImage, 88, 15, 17);
		screen.drawImage(eventImage, 88, 24, 17);
		// 16777215 is 0xFFFFFF, white text on the black fill.
		screen.setColor(16777215);
		screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		GameText.drawWrappedText(screen, message, (byte) 17, 10, 150);
	}
	
	/**
	 * The flags are cleared on the first paint, so notifyWaiters is called at most once even if the
	 * canvas repaints.
	 */
	public final void drawLoadingScreen(Graphics screen) {
		showingLoadingScreen = false;
		screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		screen.setColor(16777215);
		// Anchor 20 is TOP|LEFT, so the splash image is drawn from the screen corner.
		screen.drawImage(ImageBank.splashImage, 0, 0, 20);
		
		if (advancePending) {
			advancePending = false;
			director.notifyWaiters();
		}
	}
}
