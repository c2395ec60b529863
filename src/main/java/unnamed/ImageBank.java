package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds every shared image as a static field, loaded and released in groups so only the current
 * screen's set stays in memory.
 */
public final class ImageBank {

	public static Image bannerImage;
	public static Image introImage;
	public static Image titleImage;
	
	public static Image frameImage;
	public static Image[] frameImages;
	public static Image scrollImage;
	public static Image panelImage;
	public static Image buttonImage;
	public static Image selectorImage;
	public static Image iconImage;
	public static Image markerImage;
	public static Image sideImage;
	public static Image sideImageAlt;
	public static Image cursorImage;
	public static Image cursorImageAlt;
	public static Image[] menuImages;
	public static Image[] tabImages;
	public static Image[] arrowImages;
	public static Image[] portraitImages;
	public static Image[] rankImages;
	public static Image shadowImage;
	public static Image overlayImage;
	public static Image hudImage;
	
	public static Image mapImage;
	public static Image tileImage;
	public static Image roadImage;
	public static Image forestImage;
	public static Image hillImage;
	public static Image terrainSheet;
	public static Image waterImage;
	public static Image bridgeImage;
	public static Image castleImage;
	public static Image fortImage;
	public static Image[][] mapHighlights;
	public static Image[][] mapMarkers;
	
	public static Image[][] unitFrames;
	public static Image[][] unitFramesAlt;
	
	public static Image[] battleBackdrops;
	public static Image[] battleBackdropsAlt;
	public static Image[] effectImages;
	public static Image[] effectImagesAlt;
	
	public static Image[] dialogImages;
	public static Image[] dialogImagesAlt;
	public static Image[] buttonSets;
	public static Image[] buttonSetsAlt;
	public static Image headerImage;
	public static Image bodyImage;
	public static Image faceSheet;
	public static Image bigIconImage;
	public static Image[] faceImages;
	public static Image[] faceImagesExtra;
	public static Image footerImage;
	public static Image noticeImage;
	public static Image wideImage;
	public static Image iconSheet;
	public static Image[] iconImages;

	// Only used to reach getResourceAsStream
	public static Object lock = new Object();

	
	/**
	 * Loads the images used on every screen. Resource names are "/lib<n>.jg", with n counted up
	 * from a base per group.
	 */
	public static final void loadCommonImages() {
		int i;

		introImage = loadImage("/lib1.jg");
		titleImage = loadImage("/lib2.jg");
		
		portraitImages = new Image[6];
		// Portraits come from lib3 to lib8, which is i + 3 for i = 0..5.
		for (i = 0; i < 6; i++)
			portraitImages[i] = loadImage("/lib" + (i + 3) + ".jg");
		
		panelImage = loadImage("/lib9.jg");
		shadowImage = loadImage("/lib10.jg");
		bannerImage = loadImage("/lib11.jg");
		overlayImage = loadImage("/lib12.jg");
		buttonImage = loadImage("/lib13.jg");
		sideImage = loadImage("/lib16.jg");
		sideImageAlt = loadImage("/lib17.jg");
		cursorImage = loadImage("/lib18.jg");
		cursorImageAlt = loadImage("/lib19.jg");
		hudImage = loadImage("/lib20.jg");
		
		menuImages = new Image[2];
		tabImages = new Image[2];
		arrowImages = new Image[2];
		// Each pass loads one image per array: menus from lib21-22, tabs from lib23-24, arrows
		// from lib25-26.
		for (i = 0; i < 2; i++) {
			menuImages[i] = loadImage("/lib" + (i + 21) + ".jg");
			tabImages[i] = loadImage("/lib" + (i + 23) + ".jg");
			arrowImages[i] = loadImage("/lib" + (i + 25) + ".jg");
		}
		
		rankImages = new Image[5];
		// The loop starts at 1, so rankImages[0] stays null; ranks 1..4 map to lib27..lib30.
		for (i = 1; i < 5; i++)
			rankImages[i] = loadImage("/lib" + (i + 26) + ".jg");
	}
	
	/**
	 * Drops only the images that loadBattleImages reloads; all others stay loaded.
	 */
	public static final void releaseCommonImages() {
		scrollImage = null;
		panelImage = null;
		buttonImage = null;
		cursorImage = null;
		cursorImageAlt = null;
		menuImages = null;
		portraitImages = null;
		shadowImage = null;
		overlayImage = null;
	}
	
	/**
	 * Reloads what releaseCommonImages dropped, from the same resource numbers, plus scrollImage
	 * from lib107.
	 */
	public static final void loadBattleImages() {
		scrollImage = loadImage("/lib107.jg");
		panelImage = loadImage("/lib9.jg");
		buttonImage = loadImage("/lib13.jg");
		cursorImage = loadImage("/lib18.jg");
		cursorImageAlt = loadImage("/lib19.jg");
		
		menuImages = new Image[2];
		for (int i = 0; i < 2; i++)
			menuImages[i] = loadImage("/lib" + (i + 21) + ".jg");
		
		portraitImages = new Image[6];
		for (int i = 0; i < 6; i++)
			portraitImages[i] = loadImage("/lib" + (i + 3) + ".jg");
		
		shadowImage = loadImage("/lib10.jg");
		overlayImage = loadImage("/lib12.jg");
	}
	
	/**
	 * Loads the field and map images. Several arrays are cut from sheets, so each sheet must be
	 * loaded before it is sliced.
	 */
	public static final void loadFieldImages() {
		int i, j;
		
		faceSheet = loadImage("/lib31.jg");
		faceImages = new Image[18];
		for (i = 0; i < 18; i++)
			faceImages[i] = Image.createImage(faceSheet, i * 16, 0, 16, 16, 0);
		
		headerImage = loadImage("/lib32.jg");
		
		faceImagesExtra = new Image[16];
		for (i = 0; i < 16; i++)
			faceImagesExtra[i] = loadImage("/lib" + (i + 33) + ".jg");
		
		bodyImage = loadImage("/lib49.jg");
		bigIconImage = loadImage("/lib50.jg");
		mapImage = loadImage("/lib51.jg");
		tileImage = loadImage("/lib52.jg");
		roadImage = loadImage("/lib53.jg");
		forestImage = loadImage("/lib54.jg");
		hillImage = loadImage("/lib55.jg");
		terrainSheet = loadImage("/lib56.jg");
		bridgeImage = loadImage("/lib57.jg");
		waterImage = loadImage("/lib58.jg");
		castleImage = loadImage("/lib59.jg");
		fortImage = loadImage("/lib60.jg");
		footerImage = loadImage("/lib61.jg");
		noticeImage = loadImage("/lib62.jg");
		iconSheet = loadImage("/lib63.jg");
		wideImage = loadImage("/lib64.jg");
		
		// The inner arrays are allocated again just below; the second dimension is 4 either way.
		unitFrames = new Image[4][4];
		unitFramesAlt = new Image[4][4];
		for (i = 0; i < 4; i++) {
			unitFramesAlt[i] = new Image[4];
			unitFrames[i] = new Image[4];
		}
		
		// Slots 3 and 2 hold the same cell facing right and mirrored. Row y = 0 feeds unitFrames
		// and row y = 16 feeds unitFramesAlt.
		for (i = 0; i < 4; i++) {
			unitFrames[i][3] = Image.createImage(terrainSheet, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
			unitFrames[i][2] = Image.createImage(terrainSheet, i * 16, 0, 16, 16, Sprite.TRANS_MIRROR);
			
			unitFramesAlt[i][3] = Image.createImage(terrainSheet, i * 16, 16, 16, 16, Sprite.TRANS_NONE);
			unitFramesAlt[i][2] = Image.createImage(terrainSheet, i * 16, 16, 16, 16, Sprite.TRANS_MIRROR);
		}
		
		// Slots 0 and 1 take cells 4..7 and 8..11 of the same row. For example, i = 1 reads x = 80
		// and x = 144.
		for (i = 0; i < 4; i++) {
			unitFrames[i][0] = Image.createImage(terrainSheet, (i + 4) * 16, 0, 16, 16, Sprite.TRANS_NONE);
			unitFrames[i][1] = Image.createImage(terrainSheet, (i + 8) * 16, 0, 16, 16, Sprite.TRANS_NONE);
			
			unitFramesAlt[i][0] = Image.createImage(terrainSheet, (i + 4) * 16, 16, 16, 16, Sprite.TRANS_NONE);
			unitFramesAlt[i][1] = Image.createImage(terrainSheet, (i + 8) * 16, 16, 16, 16, Sprite.TRANS_NONE);
		}
		
		mapHighlights = new Image[4][11];
		mapMarkers = new Image[4][11];
		
		// Index 0 is never filled, so callers must use rows 1..3 only.
		for (i = 1; i < 4; i++) {
			mapMarkers[i] = new Image[11];
			mapHighlights[i] = new Image[11];
			
			for (j = 0; j < 11; j++) {
				// The cells step by 15 px but are 16 px wide, so neighbouring cells share one
				// pixel column. Markers use sheet rows 0-2 and highlights use rows 3-5, so the
				// sheet must be at least 166 x 91 px.
				mapMarkers[i][j] = Image.createImage(mapImage, j * 15, (i - 1) * 15, 16, 16, Sprite.TRANS_NONE);
				mapHighlights[i][j] = Image.createImage(mapImage, j * 15, (i + 2) * 15, 16, 16, Sprite.TRANS_NONE);
			}
		}
		
		battleBackdrops = new Image[2];
		battleBackdropsAlt = new Image[2];
		
		for (i = 0; i < 2; i++) {
			battleBackdrops[i] = loadImage("/lib" + (i + 65) + ".jg");
			// Each "Alt" image is the mirrored top-left 60x60 of its source, so every source must
			// be at least 60x60.
			battleBackdropsAlt[i] = Image.createImage(battleBackdrops[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		}
		
		effectImages = new Image[11];
		effectImagesAlt = new Image[11];
		
		for (i = 0; i < 11; i++) {
			effectImages[i] = loadImage("/lib" + (i + 67) + ".jg");
			effectImagesAlt[i] = Image.createImage(effectImages[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		}
		
		dialogImages = new Image[2];
		dialogImagesAlt = new Image[2];
		
		dialogImages[0] = loadImage("/lib78.jg");
		dialogImages[1] = Image.createImage(dialogImages[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		
		dialogImagesAlt[0] = loadImage("/lib79.jg");
		dialogImagesAlt[1] = Image.createImage(dialogImagesAlt[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		
		buttonSets = new Image[3];
		buttonSetsAlt = new Image[3];
		
		for (i = 0; i < 3; i++) {
			buttonSets[i] = loadImage("/lib" + (i + 80) + ".jg");
			buttonSetsAlt[i] = Image.createImage(buttonSets[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		}
		
		iconImages = new Image[8];
		
		// Each group of four uses one 16x16 cell in the order ROT90, ROT270, NONE, MIRROR: cell x
		// = 0 fills slots 0-3 and cell x = 16 fills slots 4-7.
		iconImages[0] = Image.createImage(iconSheet, 0, 0, 16, 16, Sprite.TRANS_ROT90);
		iconImages[1] = Image.createImage(iconSheet, 0, 0, 16, 16, Sprite.TRANS_ROT270);
		iconImages[2] = Image.createImage(iconSheet, 0, 0, 16, 16, Sprite.TRANS_NONE);
		iconImages[3] = Image.createImage(iconSheet, 0, 0, 16, 16, Sprite.TRANS_MIRROR);
		iconImages[4] = Image.createImage(iconSheet, 16, 0, 16, 16, Sprite.TRANS_ROT90);
		iconImages[5] = Image.createImage(iconSheet, 16, 0, 16, 16, Sprite.TRANS_ROT270);
		iconImages[6] = Image.createImage(iconSheet, 16, 0, 16, 16, Sprite.TRANS_NONE);
		iconImages[7] = Image.createImage(iconSheet, 16, 0, 16, 16, Sprite.TRANS_MIRROR);
	}
	
	/**
	 * Clears every field loaded by loadFieldImages and then asks for a collection to free them.
	 */
	public static final void releaseFieldImages() {
		faceSheet = null;
		faceImages = null;
		headerImage = null;
		faceImagesExtra = null;
		bodyImage = null;
		bigIconImage = null;
		mapImage = null;
		tileImage = null;
		roadImage = null;
		forestImage = null;
		hillImage = null;
		terrainSheet = null;
		bridgeImage = null;
		waterImage = null;
		castleImage = null;
		fortImage = null;
		unitFrames = null;
		unitFramesAlt = null;
		mapHighlights = null;
		mapMarkers = null;
		battleBackdrops = null;
		battleBackdropsAlt = null;
		effectImages = null;
		effectImagesAlt = null;
		dialogImages = null;
		dialogImagesAlt = null;
		buttonSets = null;
		buttonSetsAlt = null;
		footerImage = null;
		noticeImage = null;
		iconSheet = null;
		wideImage = null;
		System.gc();
	}

	
	/**
	 * Reads a whole resource and decodes it as an image. The first 16 bytes of each file are
	 * overwritten, so stored files must keep those bytes as padding. If loading or decoding fails,
	 * the error is printed and null is returned.
	 */
	public static final Image loadImage(String path) {
		Image img = null;
		byte[] data = null;
		int size = 0;
		
		try {
			InputStream stream = lock.getClass().getResourceAsStream(path);
			// Reads until the end of the stream, however the reads are split.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = stream.read(chunk); n > 0; n = stream.read(chunk)) bytes.write(chunk, 0, n);
			data = bytes.toByteArray();
			size = data.length;
			stream.close();
		}
		catch (Exception e) {
			System.out.println("Load resource error - " + path);
			return null;
		}
		
		// Insert PNG header
		data[0] = (byte)137;
		 data[1] = (byte)80;
		 data[2] = (byte)78;
		 data[3] = (byte)71;
		 data[4] = (byte)13;
		 data[5] = (byte)10;
		 data[6] = (byte)26;
		 data[7] = (byte)10;
		 data[8] = (byte)0;
		 data[9] = (byte)0;
		 data[10] = (byte)0;
		 data[11] = (byte)13;
		 data[12] = (byte)73;
		 data[13] = (byte)72;
		 data[14] = (byte)68;
		 data[15] = (byte)82;

		try {
			// Decodes exactly size bytes, which is the length reported when the resource was
			// opened.
			img = Image.createImage(data, 0, size);
		}
		catch (Exception e) {
			System.out.println("Create Image Error!" + path);
		}
		
		return img;
	}
	
	/**
	 * Loads "/avatar/<num>.jg" using the same header patch as loadImage.
	 */
	public static final Image loadAvatarImage(short num) {
		Image img = null;
		byte[] data = null;
		int size = 0;
		
		try {
			InputStream stream;
			
			// Ids 229 and up are custom generals, which map through avatarTable to a stock avatar.
			// For example, id 230 uses avatarTable[1].
			if (num > 228)
				num = GameData.avatarTable[(num - 229)];
			
			stream = lock.getClass().getResourceAsStream("/avatar/" + num + ".jg");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = stream.read(chunk); n > 0; n = stream.read(chunk)) bytes.write(chunk, 0, n);
			data = bytes.toByteArray();
			size = data.length;
			stream.close();
		}
		catch (Exception e) {
			System.out.println("Load resource error - " + num);
			return null;
		}
		
		// Insert PNG header
		data[0] = (byte)137;
		 data[1] = (byte)80;
		 data[2] = (byte)78;
		 data[3] = (byte)71;
		 data[4] = (byte)13;
		 data[5] = (byte)10;
		 data[6] = (byte)26;
		 data[7] = (byte)10;
		 data[8] = (byte)0;
		 data[9] = (byte)0;
		 data[10] = (byte)0;
		 data[11] = (byte)13;
		 data[12] = (byte)73;
		 data[13] = (byte)72;
		 data[14] = (byte)68;
		 data[15] = (byte)82;

		try {
			img = Image.createImage(data, 0, size);
		}
		catch (Exception e) {
			System.out.println("Create Avatar Error!" + num);
		}
		
		return img;
	}
}
