/*
 * Holds the shared images in static fields and loads them from numbered resources "/libN.jg" and
 * "/avatar/<id>.jg". loadCommonImages and loadFieldImages fill two groups, cutting sheets into
 * cells and mirrored copies. The release methods drop references so memory can be reclaimed, and
 * reloadCommonImages restores the common part. Every file passes through loadImage or
 * loadAvatarImage, which read the whole resource, overwrite its first 16 bytes, decode it, and
 * return null when reading or decoding fails. A field stays null until its load method has run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBank {

	public static Image menuCursorImage;
	public static Image mapBackground;
	public static Image mapCursorImage;
	
	public static Image factionMarkerSheet;
	public static Image[] factionMarkers;
	public static Image splashImage;
	public static Image panelImage;
	public static Image generalListBackground;
	public static Image selectorImage;
	public static Image okButtonImage;
	public static Image cancelButtonImage;
	public static Image pointerImage;
	public static Image sideImageAlt;
	public static Image cursorImage;
	public static Image cursorImageAlt;
	public static Image[] treasureIcons;
	public static Image[] moneyIcons;
	public static Image[] foodIcons;
	public static Image[] subMenuImages;
	public static Image[] resourceIcons;
	public static Image shadowImage;
	public static Image menuBarImage;
	public static Image messageFrame;
	
	public static Image unitSheet;
	public static Image commandBarImage;
	public static Image moveCursorImage;
	public static Image menuPanelImage;
	public static Image formationCursorImage;
	public static Image unitFrameSheet;
	public static Image actedOverlayImage;
	public static Image battleOverlayImage;
	public static Image duelBackground;
	public static Image portraitFrame;
	/**
	 * Indexed [i][j]: rows 1-3 hold 11 cells each, and row 0 is allocated but left empty.
	 */
	public static Image[][] enemyUnitImages;
	public static Image[][] playerUnitImages;
	
	/**
	 * For i from 0 to 3: slot 0 comes from sheet column i + 4, slot 1 from column i + 8, slot 3
	 * from column i, and slot 2 is that cell mirrored.
	 */
	public static Image[][] enemyUnitFrames;
	public static Image[][] playerUnitFrames;
	
	public static Image[] duelistImages;
	/**
	 * Each Alt array, like index 1 of victorImages and surrenderImages, holds mirrored 60 by 60
	 * copies of the plain images at the same index.
	 */
	public static Image[] duelistImagesAlt;
	public static Image[] effectImages;
	public static Image[] effectImagesAlt;
	
	public static Image[] victorImages;
	public static Image[] surrenderImages;
	public static Image[] fallImages;
	public static Image[] fallImagesAlt;
	public static Image tacticBackground;
	public static Image messageBarImage;
	public static Image tileSheet;
	public static Image generalInfoBackground;
	/**
	 * 18 cells of 16 by 16, cut left to right from the top row of tileSheet.
	 */
	public static Image[] tileImages;
	public static Image[] tacticImages;
	public static Image formationBackground;
	public static Image noticeImage;
	public static Image wideImage;
	public static Image arrowSheet;
	public static Image[] arrowImages;

	// Only used to reach getResourceAsStream
	public static Object resourceAnchor = new Object();

	
	/**
	 * Loads lib1 to lib30, skipping lib14 and lib15. releaseCommonImages and reloadCommonImages
	 * later drop and restore part of this group.
	 */
	public static final void loadCommonImages() {
		int i;

		mapBackground = loadImage("/lib1.jg");
		mapCursorImage = loadImage("/lib2.jg");
		
		subMenuImages = new Image[6];
		// Sub-menu bars come from lib3 to lib8, which is i + 3 for i = 0..5.
		for (i = 0; i < 6; i++)
			subMenuImages[i] = loadImage("/lib" + (i + 3) + ".jg");
		
		panelImage = loadImage("/lib9.jg");
		shadowImage = loadImage("/lib10.jg");
		menuCursorImage = loadImage("/lib11.jg");
		menuBarImage = loadImage("/lib12.jg");
		generalListBackground = loadImage("/lib13.jg");
		pointerImage = loadImage("/lib16.jg");
		sideImageAlt = loadImage("/lib17.jg");
		cursorImage = loadImage("/lib18.jg");
		cursorImageAlt = loadImage("/lib19.jg");
		messageFrame = loadImage("/lib20.jg");
		
		treasureIcons = new Image[2];
		moneyIcons = new Image[2];
		foodIcons = new Image[2];
		// Each pass loads one image per array: treasure from lib21-22, money from lib23-24, food
		// from lib25-26.
		for (i = 0; i < 2; i++) {
			treasureIcons[i] = loadImage("/lib" + (i + 21) + ".jg");
			moneyIcons[i] = loadImage("/lib" + (i + 23) + ".jg");
			foodIcons[i] = loadImage("/lib" + (i + 25) + ".jg");
		}
		
		resourceIcons = new Image[5];
		// The loop starts at 1, so resourceIcons[0] stays null; types 1..4 map to lib27..lib30.
		for (i = 1; i < 5; i++)
			resourceIcons[i] = loadImage("/lib" + (i + 26) + ".jg");
	}
	
	/**
	 * Drops only the images that reloadCommonImages reloads; all others stay loaded.
	 */
	public static final void releaseCommonImages() {
		splashImage = null;
		panelImage = null;
		generalListBackground = null;
		cursorImage = null;
		cursorImageAlt = null;
		treasureIcons = null;
		subMenuImages = null;
		shadowImage = null;
		menuBarImage = null;
	}
	
	/**
	 * Reloads what releaseCommonImages dropped, from the same resource numbers, plus splashImage
	 * from lib107.
	 */
	public static final void reloadCommonImages() {
		splashImage = loadImage("/lib107.jg");
		panelImage = loadImage("/lib9.jg");
		generalListBackground = loadImage("/lib13.jg");
		cursorImage = loadImage("/lib18.jg");
		cursorImageAlt = loadImage("/lib19.jg");
		
		treasureIcons = new Image[2];
		for (int i = 0; i < 2; i++)
			treasureIcons[i] = loadImage("/lib" + (i + 21) + ".jg");
		
		subMenuImages = new Image[6];
		for (int i = 0; i < 6; i++)
			subMenuImages[i] = loadImage("/lib" + (i + 3) + ".jg");
		
		shadowImage = loadImage("/lib10.jg");
		menuBarImage = loadImage("/lib12.jg");
	}
	
	/**
	 * Loads lib31 to lib82 for the field screens and cuts the sheets into cells. Each source image
	 * must cover every region asked of it, since createImage rejects a region that falls outside
	 * its image. releaseFieldImages clears these fields again.
	 */
	public static final void loadFieldImages() {
		int i, j;
		
		tileSheet = loadImage("/lib31.jg");
		tileImages = new Image[18];
		// tileSheet must be at least 18 × 16 = 288 px wide.
		for (i = 0; i < 18; i++)
			tileImages[i] = Image.createImage(tileSheet, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
		
		tacticBackground = loadImage("/lib32.jg");
		
		tacticImages = new Image[16];
		// tacticImages come from lib33 to lib48, which is i + 33 for i = 0..15.
		for (i = 0; i < 16; i++)
			tacticImages[i] = loadImage("/lib" + (i + 33) + ".jg");
		
		messageBarImage = loadImage("/lib49.jg");
		generalInfoBackground = loadImage("/lib50.jg");
		unitSheet = loadImage("/lib51.jg");
		commandBarImage = loadImage("/lib52.jg");
		moveCursorImage = loadImage("/lib53.jg");
		menuPanelImage = loadImage("/lib54.jg");
		formationCursorImage = loadImage("/lib55.jg");
		unitFrameSheet = loadImage("/lib56.jg");
		battleOverlayImage = loadImage("/lib57.jg");
		actedOverlayImage = loadImage("/lib58.jg");
		duelBackground = loadImage("/lib59.jg");
		portraitFrame = loadImage("/lib60.jg");
		formationBackground = loadImage("/lib61.jg");
		noticeImage = loadImage("/lib62.jg");
		arrowSheet = loadImage("/lib63.jg");
		wideImage = loadImage("/lib64.jg");
		
		enemyUnitFrames = new Image[4][4];
		playerUnitFrames = new Image[4][4];
		for (i = 0; i < 4; i++) {
			playerUnitFrames[i] = new Image[4];
			enemyUnitFrames[i] = new Image[4];
		}
		
		// Slots 3 and 2 hold the same cell facing right and mirrored. Row y = 0 feeds enemyUnitFrames
		// and row y = 16 feeds playerUnitFrames.
		for (i = 0; i < 4; i++) {
			enemyUnitFrames[i][3] = Image.createImage(unitFrameSheet, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
			enemyUnitFrames[i][2] = Image.createImage(unitFrameSheet, i * 16, 0, 16, 16, Sprite.TRANS_MIRROR);
			
			playerUnitFrames[i][3] = Image.createImage(unitFrameSheet, i * 16, 16, 16, 16, Sprite.TRANS_NONE);
			playerUnitFrames[i][2] = Image.createImage(unitFrameSheet, i * 16, 16, 16, 16, Sprite.TRANS_MIRROR);
		}
		
		// The sheet needs 12 columns of 16 px, 192 px in all. For example, i = 2 reads x 96 for
		// slot 0 and x 160 for slot 1.
		for (i = 0; i < 4; i++) {
			enemyUnitFrames[i][0] = Image.createImage(unitFrameSheet, (i + 4) * 16, 0, 16, 16, Sprite.TRANS_NONE);
			enemyUnitFrames[i][1] = Image.createImage(unitFrameSheet, (i + 8) * 16, 0, 16, 16, Sprite.TRANS_NONE);
			
			playerUnitFrames[i][0] = Image.createImage(unitFrameSheet, (i + 4) * 16, 16, 16, 16, Sprite.TRANS_NONE);
			playerUnitFrames[i][1] = Image.createImage(unitFrameSheet, (i + 8) * 16, 16, 16, 16, Sprite.TRANS_NONE);
		}
		
		// Both sizes are allocated here, but the loop below starts at 1, so row 0 keeps null
		// entries.
		enemyUnitImages = new Image[4][11];
		playerUnitImages = new Image[4][11];
		
		for (i = 1; i < 4; i++) {
			playerUnitImages[i] = new Image[11];
			enemyUnitImages[i] = new Image[11];
			
			for (j = 0; j < 11; j++) {
				// The cells step by 15 px but are 16 px wide, so neighbouring cells share one
				// pixel column. Player units use sheet rows 0-2 and enemy units rows 3-5, so the
				// sheet must be at least 166 x 91 px.
				playerUnitImages[i][j] = Image.createImage(unitSheet, j * 15, (i - 1) * 15, 16, 16, Sprite.TRANS_NONE);
				enemyUnitImages[i][j] = Image.createImage(unitSheet, j * 15, (i + 2) * 15, 16, 16, Sprite.TRANS_NONE);
			}
		}
		
		duelistImages = new Image[2];
		duelistImagesAlt = new Image[2];
		
		for (i = 0; i < 2; i++) {
			// Resource numbers continue from the loads above: duelists lib65-66, effects lib67-77,
			// victor lib78, surrender lib79 and falls lib80-82.
			duelistImages[i] = loadImage("/lib" + (i + 65) + ".jg");
			// Only the top-left 60 by 60 region is mirrored, so each source image must be at least
			// that large.
			duelistImagesAlt[i] = Image.createImage(duelistImages[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		}
		
		effectImages = new Image[11];
		effectImagesAlt = new Image[11];
		
		for (i = 0; i < 11; i++) {
			effectImages[i] = loadImage("/lib" + (i + 67) + ".jg");
			effectImagesAlt[i] = Image.createImage(effectImages[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		}
		
		victorImages = new Image[2];
		surrenderImages = new Image[2];
		
		victorImages[0] = loadImage("/lib78.jg");
		victorImages[1] = Image.createImage(victorImages[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		
		surrenderImages[0] = loadImage("/lib79.jg");
		surrenderImages[1] = Image.createImage(surrenderImages[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		
		fallImages = new Image[3];
		fallImagesAlt = new Image[3];
		
		for (i = 0; i < 3; i++) {
			fallImages[i] = loadImage("/lib" + (i + 80) + ".jg");
			fallImagesAlt[i] = Image.createImage(fallImages[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
		}
		
		arrowImages = new Image[8];
		
		// Indexes 0-3 take the first 16 px cell rotated 90, rotated 270, plain and mirrored;
		// indexes 4-7 repeat that order for the cell at x 16.
		arrowImages[0] = Image.createImage(arrowSheet, 0, 0, 16, 16, Sprite.TRANS_ROT90);
		arrowImages[1] = Image.createImage(arrowSheet, 0, 0, 16, 16, Sprite.TRANS_ROT270);
		arrowImages[2] = Image.createImage(arrowSheet, 0, 0, 16, 16, Sprite.TRANS_NONE);
		arrowImages[3] = Image.createImage(arrowSheet, 0, 0, 16, 16, Sprite.TRANS_MIRROR);
		arrowImages[4] = Image.createImage(arrowSheet, 16, 0, 16, 16, Sprite.TRANS_ROT90);
		arrowImages[5] = Image.createImage(arrowSheet, 16, 0, 16, 16, Sprite.TRANS_ROT270);
		arrowImages[6] = Image.createImage(arrowSheet, 16, 0, 16, 16, Sprite.TRANS_NONE);
		arrowImages[7] = Image.createImage(arrowSheet, 16, 0, 16, 16, Sprite.TRANS_MIRROR);
	}
	
	public static final void releaseFieldImages() {
		tileSheet = null;
		tileImages = null;
		tacticBackground = null;
		tacticImages = null;
		messageBarImage = null;
		generalInfoBackground = null;
		unitSheet = null;
		commandBarImage = null;
		moveCursorImage = null;
		menuPanelImage = null;
		formationCursorImage = null;
		unitFrameSheet = null;
		battleOverlayImage = null;
		actedOverlayImage = null;
		duelBackground = null;
		portraitFrame = null;
		enemyUnitFrames = null;
		playerUnitFrames = null;
		enemyUnitImages = null;
		playerUnitImages = null;
		duelistImages = null;
		duelistImagesAlt = null;
		effectImages = null;
		effectImagesAlt = null;
		victorImages = null;
		surrenderImages = null;
		fallImages = null;
		fallImagesAlt = null;
		formationBackground = null;
		noticeImage = null;
		arrowSheet = null;
		wideImage = null;
		// Asks the VM to collect now that the field images are unreferenced; this is only a hint.
		System.gc();
	}

	
	public static final Image loadImage(String path) {
		Image img = null;
		byte[] data = null;
		int size = 0;
		
		try {
			// A missing resource makes getResourceAsStream return null. The read then throws, the
			// first catch takes it, and null is returned.
			InputStream stream = resourceAnchor.getClass().getResourceAsStream(path);
			// Reads until the end of the stream, however the reads are split.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = stream.read(chunk); n > 0; n = stream.read(chunk)) bytes.write(chunk, 0, n);
			data = bytes.toByteArray();
			// The header is written over the first 16 bytes rather than inserted. So size is the
			// resource length, and each resource must hold at least 16 bytes.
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

		// A decode failure only prints a message; img stays null and is returned the same way as
		// after a read failure.
		try {
			img = Image.createImage(data, 0, size);
		}
		catch (Exception e) {
			System.out.println("Create Image Error!" + path);
		}
		
		return img;
	}
	
	/**
	 * Loads "/avatar/<id>.jg" using the same header patch as loadImage.
	 */
	public static final Image loadAvatarImage(short id) {
		Image img = null;
		byte[] data = null;
		int size = 0;
		
		try {
			InputStream stream;
			
			// Custom generals' ids, 229 upward, are mapped through GameData.avatarTable, so id 231
			// loads the file numbered avatarTable[2]. An index outside the table throws inside the
			// try and also yields null, and the error message then shows the mapped id.
			if (id > 228)
				id = GameData.avatarTable[(id - 229)];
			
			stream = resourceAnchor.getClass().getResourceAsStream("/avatar/" + id + ".jg");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = stream.read(chunk); n > 0; n = stream.read(chunk)) bytes.write(chunk, 0, n);
			data = bytes.toByteArray();
			size = data.length;
			stream.close();
		}
		catch (Exception e) {
			System.out.println("Load resource error - " + id);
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
			System.out.println("Create Avatar Error!" + id);
		}
		
		return img;
	}
}
