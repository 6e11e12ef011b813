import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final public class Game extends Canvas implements Runnable {

	// *** VARIÁVEIS ESTÁTICAS DA CLASSE Game ***
	public static Graphics    g;
	public static Image       theBackBuffer;
	public static Graphics    theBackBufferG2D;
	public static boolean     backBufferReady;
	public static Random      rand =  new Random();

	public static int         actionCode;
	public static int         phase;
	public static long        lastFrameTime;
	public static long        frameDuration;
	public static int         keyHeld;
	public static int         chapterId;

	public static Sprite[]    sprites = new Sprite[306];

	public static Actor[]     animations =    new Actor[64];
	public static byte[]      entityIndex =   new byte[64];
	public static byte[]      flagsB =        new byte[64];
	public static byte[]      buffer =        new byte[64];

	public static long        randomSeed;
	public static int         entityHead;
	public static int         frameIndex;
	public static int         menuIndex;
	
	public static byte[][]    pairBuffers =            {null, null};
	public static Actor       currentAnimation =       null;
	public static Actor       activeActor =            null;
	public static Actor       currentMenu =            null;
	
	public static int         gameState;
	public static int         cursorCol;
	public static int         cursorX2;
	public static int         cursorY;

	public static boolean     inputLocked;
	public static boolean     redrawNeeded;
	public static int         effectFlags;
	public static boolean     paused;
	public static int         selectedIndex =          -1;
	public static int         commandType;

	public static int         scrollOffset;
	public static int         maxOffset;   
	public static int         currentSlot2;
	public static int         energy;
	public static int         currentScript;
	public static int         backgroundColor;
	public static int         dragCount;
	public static int         actionTimer;
	public static byte[]      cursorData =             new byte[2];
	public static short[]     timers =                 new short[6];
	public static short[]     counters =               new short[4];
	public static byte[]      entityStates =           new byte[20];
	public static byte[][]    scripts;  

	public static int         menuState;
	public static int[]       slotCounts =   new int[20];
	public static int         cameraX;
	public static int         cameraY;

	public static int         clock2;
	public static int         doneMask;
	public static byte[]      configBytes =  new byte[5];

	public static boolean     freshStart;
	public static byte[][][]  levelTiles;
	public static int         inDialog;

	public static int         byteOffset;
	public static int         cursorDir;
	public static byte[]      fadeHeader =   new byte[3];
	public static int         heldTime;
	public static Sprite      font;
	public static byte[]      levelData, itemData;
	public static byte[]      tileFlags =   new byte[306];
	public static short[]     tileValues =  new short[306];
	public static byte[][]    messageTable = new byte[100][2];
	public static int         assignmentCount;
	public static Actor       activeActor2;
	public static int         currentLevel;

	public static byte[][]    dataTableA;
	public static byte[][]    dataTableB;
	public static byte[][]    dataTableC;
	public static byte[][]    dataTableD;
	public static boolean     isNight;
	public static byte[]      dialogKeys =   new byte[2];
	public static byte[][][]  frameTable =   new byte[2][][];
	public static byte[]      bgData;
	public static int         currentSlot;
	public static int         currentFlags;
	public static int         eventFlags;
	public static int         bestScore;
	public static int         changedFlags;
	public static byte[]      menuData;
	public static byte[]      flagMap;

	public static int         fadeSteps;
	public static byte[]      scoreData;

	public static Actor       activeMenu;
	public static long        activeFlagsMask;
	public static byte[]      activeEntries;
	public static byte[]      charSheetA;
	public static byte[]      itemIndexMap;
	public static byte[]      objectKinds =            new byte[47];
	public static Actor[]     actors =                 new Actor[47];
	public static short[][]   entityRecords =          new short[47][3];
	public static long        entityTimer;

	public static boolean     levelCleared;
	public static int[][]     cameraBounds =           new int[4][4];
	public static byte[][]    dataBlocks =             new byte[3][];
	public static int[]       clock =                  new int[2];
	public static int         bonusCount =             0;
	public static byte[]      separatorBytes =         { '!' };
	public static byte[]      uiData;
	public static short[][]   objectBounds =           new short[47][5];
	public static byte[][]    objectFlags =            new byte[3][47];

	public static byte[]      spriteGfx;
	public static byte[]      mapTiles;
	public static byte[][]    frameLayers =            new byte[3][];
	public static byte[][]    frameLayersAlt =         new byte[3][];
	public static byte[][]    labelData;
	public static byte[][]    levelStates;
	public static byte[]      boxCoords;
	public static int         currentLevel2;
	public static int         chapter;
	public static int         chapterStep;
	public static byte        flagByte;
	public static int         pendingCount;
	public static int         fadeStep;
	public static int         busyFlag;
	public static byte        blinkPhase =             0;
	public static int[][]     dirtyRects =             new int[20][4];
	public static int[][]     savedRects = new int[20][4];
	public static int         dirtyCount;
	public static int[]       slotIndices =            new int[4];
	public static int         dialogIndex;
	public static byte[]      dialogData;
	public static int         dialogStep;
	public static byte[]      dialogText;
	public static Actor       dialogAnimation;
	public static int         menuOffset;
	public static int         bonus;
	public static byte[][]    levelDataA =             new byte[2][];
	public static byte[][]    levelDataB =             new byte[2][];
	public static byte[][]    alternateSheets =        new byte[2][];
	public static int         maxItems =               64;
	public static int         alternateSet;
	public static int         cursorSlot;
	public static int         jumpHeight;
	public static int         screenState;
	public static int         backdropType;
	public static int         overlayIndex;
	public static int         overlayBank;
	public static byte[][]    menuPositions =          new byte[8][2];
	public static int[]       savedPos =               new int[2];
	public static int         bossPhase;
	public static int[][]     gridCells;
	public static int         pendingX;
	public static int         pendingY;
	public static int         exitMode;
	public static int         inputReady;
	public static byte[]      answerSequence =         new byte[10];
	public static int         levelBonus;
	public static int         comboCount;
	public static int         bossHealth;
	public static int         expectedInput;
	public static int         enemyCount;
	public static int         modeIndex;
	public static int         gemCount;
	public static int         hintTimer;
	public static int         livesLeft;
	public static byte[][]    iconData =               new byte[4][4];
	public static byte[]      iconBytes;
	public static int[][]     cameraBounds2 =          new int[3][2];
	public static int[]       keyMasks =               { 0x100, 0x1, 0x1, 0x8, 0x4, 0x2 };
	public static int         comboStep =              0;
	
	public static final int[] palette =                { 0xFFFFFF, 0xFF0000, 0xFFFF00, 0xFF00FF }; 
	public static int[]       colorLookup;
	public static int         pressedKeys;
	public static int         heldKeys;
	public static int         clickPending;
	public static int         cooldown;

	private static byte[][][] animationStore = new byte[13][][];

	public static String      lastResourcePath;
	public static int         bonusTimer;
	public static int         nextResourceIndex;
	public static int[]       resourceOffsets;
	public static byte[][]    resourceData;
	public static InputStream resourceStream;
	public static int[]       loadProgress =           new int[33];
	public static String[]    audioMimeTypes =         { "audio/midi", "audio/x-amr", "audio/x-wav" };
	public static MediaPlayerThread  loader;
	public static ByteArrayInputStream[] preloadStreams = new ByteArrayInputStream[33];
	public static Player      musicPlayer;
	
	public static boolean     soundEnabled = true;
	public static long        idleTimer =   0;
	
	/**
	 * Checks whether a key combination has been entered correctly.
	 *
	 * <p>The combination being checked is stored in the static array {@link #keyMasks}.
	 * The algorithm works as follows:
	 * <ol>
	 *   <li>If heldKeys contains the current element of keyMasks array,
	 *       increment comboStep.</li>
	 *   <li>If not, reset comboStep to 0.</li>
	 * </ol>
	 * In both cases, the bits 0x28b of heldKeys are cleared.
	 * <p>The combination is correct if comboStep is equal to keyMasks.length;
	 * comboStep is then reset to 0.
	 *
	 * @return true if the complete combination was recognized, false otherwise
	 */
	private static boolean checkComboKey() {
	    // A miss resets comboStep to 0 without testing the same keys against keyMasks[0]. Two
	    // consecutive steps expect 0x1, so that bit must be seen on two separate calls.
	    if ((heldKeys & keyMasks[comboStep]) != 0) {
	        comboStep++;
	    } else {
	    	comboStep = 0;
	    }
	    // 0x28b clears bits 0x1, 0x2, 0x8, 0x80 and 0x200. The 0x100 and 0x4 bits in keyMasks are
	    // not among them, so they stay set in heldKeys after this call.
	    heldKeys &= ~0x28b;
	    // The assignment inside the condition always yields true, so a completed combination
	    // returns true and also sets comboStep back to 0. That keeps keyMasks[comboStep] in range
	    // on the next call.
	    return ((comboStep == keyMasks.length) ? ((comboStep = 0) == 0) : false);
	}

	public Game() {
		setFullScreenMode(true);
		// The canvas is made current before the thread starts, so the first repaint targets this
		// screen.
		Display.getDisplay(GloftCANI.instance).setCurrent(this);
		new Thread(this).start();
	}

	// MÉTODO RESPONSÁVEL POR O APLICATIVO RECEBE O CONTROLE EXCLUSIVO DA TELA
	public final void reclaimDisplay() {
		inputLocked = false;
		redrawNeeded = true;
		Display.getDisplay(GloftCANI.instance).setCurrent(this);
	}

	// MÉTODO RESPONSÁVEL POR SUSPENDER O LOOP DO JOGO
	public static void pauseGame() {
		inputLocked = true;
	}

	// MÉTODO RESPONSÁVEL POR ABRIR A URL DEFINIDA NAS OPÇÕES E LIBERAR A TELA
	public static void openPlatformUrl() {
		if (options.url != null) {
			try {
				((MIDlet) GloftCANI.instance).platformRequest(options.url);
			}
			catch (Exception exception) {}
		}
		// The display is released whether or not the platform request succeeded, because any
		// exception from it is ignored.
		Display.getDisplay(GloftCANI.instance).setCurrent(null);
	}

	// MÉTODO CHAMADO QUANDO A APLICAÇÃO SAI DA TELA
	public final void hideNotify() {
		// Leaving the screen stops the loader and locks input. showNotify unlocks it and asks for
		// a full redraw.
		stopLoader();
		inputLocked = true;
	}

	// MÉTODO CHAMADO QUANDO A APLICAÇÃO VOLTA PARA A TELA
	public final void showNotify() { 
		inputLocked = false;
		redrawNeeded = true;
	}

	// MÉTODO RESPONSÁVEL POR RODAR O APLICATIVO
	public final void run() { 
		changeState(1, 0, 0);

// ================== THE GAME LOOP =============================
		
		while (gameState != 0) {
			Thread.yield();
			
			// While input is locked the loop keeps yielding without drawing, so hideNotify pauses
			// rendering without ending the thread.
			if (inputLocked) {
				continue;
			}
			
			if (cooldown > 0)
				cooldown--;
			
			// frameDuration receives the start time of the previous frame, not a length. Reading
			// it after this line gives the gap when subtracted from lastFrameTime.
			frameDuration = lastFrameTime;
			
			lastFrameTime = System.currentTimeMillis();
			
			repaint();
			// serviceRepaints blocks until paint has returned, so the 83 ms wait below measures
			// the frame including its drawing, which caps the rate near 12 frames per second.
			serviceRepaints();
			Thread.yield();

			//ESPERA ATÉ COMPLETAR 83 MILISSEGUNDOS DESDE O INÍCIO DO FRAME
			do {
				Thread.yield();
			}
			while (System.currentTimeMillis() - lastFrameTime < 83L);
		}

		//ENCERRA O APLICATIVO CONTROLADOR DO JOGO
		GloftCANI.instance.destroyApp(true);
	}

	// MÉTODO RESPONSÁVEL POR PINTAR TODOS OS FRAMES DO APLICATIVO
	public final void paint(Graphics g2) { 
		//EVITA PINTURA REENTRANTE
		if (paused)
			return;
		
		// This flag blocks re-entrant painting while renderState is still running.
		paused = true;
		
		renderState(g2);
		
		paused = false;
	}

	private static void renderState(Graphics graphics) {
		// pressedKeys is a snapshot taken before the state handler runs, so the whole frame sees
		// one consistent key set.
		pressedKeys = heldKeys;
		
		g = graphics;
		
		// States 3 and 14 have no handler here. In those states a frame only counts actionCode
		// down.
		switch (gameState) {
			case 1:
				showSplash();
				break;
			case 2:
				updateMenuScreen();
				break;
			case 4:
				loadGameData();
				break;
			case 5:
				updateBlinkingText();
				break;
			case 6:
				updateGameplay();
				break;
			case 7:
				renderFrame();
				break;
			case 8:
				updateGameState();
				break;
			case 9:
				updateLoading();
				break;
			case 10:
				updateGame();
				break;
			case 11:
				updateEndScreen();
				break;
			case 12:
				updateOptionsMenu();
				break;
			case 13:
				updateVersionScreen();
				break;
			case 15:
				handleInput();
				break;
			case 16:
				runGameplayScreen();
				break;
			case 17:
				startLevel();
				break;
			case 18:
				drawGameOverScreen();
				break;
			case 19:
				resetGameState();
				break;
		} 
		
		// actionCode works as a frame countdown. It drops by one after every frame and stops at 0,
		// so at about 83 ms per frame a value of 25 lasts roughly two seconds.
		actionCode--;
		
		if (actionCode < 0)
			actionCode = 0; 
		
		// A pending click discards every held key once the frame has been handled, so each click
		// counts for a single frame only.
		if (clickPending != 0) {
			heldKeys = 0;
		}
		
		clickPending = 0;
		
		// g is valid only while renderState runs. Static drawing code that uses g outside a frame
		// would hit null.
		g = null;
	}

	private static void showSplash() {
		if (phase == 0) {
			openResource("/s0", true);
			
			sprites[0] = new Sprite();
			
			sprites[0].load(resourceData[0], 0, 0);
			
			closeResource();
			
			actionCode = 29;
			
			phase++;
		}
		
		if (phase == 1) {
			// actionCode starts at 29 and falls by one per frame, so the fade runs from
			// (30-29)*255/30 = 8 up to 30*255/30 = 255 when actionCode reaches 0.
			Sprite.fadeLevel = (30 - actionCode) * 255 / 30;
		}
		
		g.setColor(0);
		
		g.fillRect(0, 0, 128, 160);
		
		sprites[0].draw(g, 0, 64, 80, 0, 0, 0);
		
		if (phase == 1) {
			// The fade is reset right after the splash draw so that later sprites are drawn
			// unfaded.
			Sprite.fadeLevel = 0;
			
			if (actionCode == 0) {
				phase = 2;
				// actionCode 1 becomes 0 at the end of this frame, so the full image stays on
				// screen for one extra frame before the state changes.
				actionCode = 1;
			} 
		} else if (phase == 2 && actionCode == 0) {
			sprites[0] = null;
			
			changeState(4, 0, 0);
		} 
		
		if (redrawNeeded)
			redrawNeeded = false; 
		
//TERMINO DE DESENHAR O SPLASHSCREEN
	}

	private static void loadGameData() {
		if (phase == 0) {
			if (animationStore[0] == null) {
				openResource("/t0", true);
				
				loadStringTable(0, resourceData[0]);
				
				closeResource();
			}
			
			openResource("/d0", true);
			
			levelData = resourceData[0];
			
			itemData = resourceData[1];
			
			closeResource();
			
			tileFlags[1] = 2;
			
			tileValues[1] = 3;
			
			rebuildSpriteLayers();
			
			font = sprites[1];
			
			font.levelData = levelData;
			
			phase++;
		}
		if (phase == 1 || redrawNeeded) {
			g.setColor(0);
			
			g.fillRect(0, 0, 128, 160);
			
			font.mode = 1;
			
			font.drawTextBox(g, getSpriteData(0, 198), 0, 64, 80, 96, 120, 3);
		} 
		
		if (phase == 1) {
			if (!options.enabled) {
				options.load();
			}
			
			openResource("/d0", true);
			
			int offset = 0;
			
			labelData = new byte[resourceData[2][0]][];
			
			// This reads the same count byte as labelData and then steps past it, so both arrays
			// always have the same length. The count is a signed byte, so it is limited to 127.
			levelStates = new byte[resourceData[2][offset++]][4];
			
			for (int j = 0; j < (labelData).length; j++) {
				// Each record is a 4-byte state header whose first byte is the label length,
				// followed by that many label bytes. For example, a header starting with 3 makes
				// the record 4 + 3 = 7 bytes long.
				System.arraycopy(resourceData[2], offset, levelStates[j], 0, 4);
				
				offset += 4;
				
				labelData[j] = new byte[levelStates[j][0]];
				
				System.arraycopy(resourceData[2], offset, labelData[j], 0, (labelData[j]).length);
				
				offset += (labelData[j]).length;
			}
			
			if (!options.enabled) {
				// Without saved options, bit 0x4 of the current level's flags byte is cleared.
				levelStates[currentLevel2][3] &= 0xFFFFFFFB;
			}
			
			boxCoords = new byte[resourceData[2][offset++]];
			
			System.arraycopy(resourceData[2], offset, boxCoords, 0, boxCoords.length);
			
			int k = 0;
			
			// The script count is read unsigned (up to 255), but each script length is signed. A
			// length byte of 128 or more would give a negative size and throw
			// NegativeArraySizeException.
			scripts = new byte[resourceData[6][k++] & 0xFF][];
			
			for (int j = 0; j < (scripts).length; j++) {
				scripts[j] = new byte[resourceData[6][k++]];
				
				System.arraycopy(resourceData[6], k, scripts[j], 0, (scripts[j]).length);
				
				k += (scripts[j]).length;
			}
			
			k = 0;
			
			levelTiles = new byte[resourceData[7][k++]][][];
			
			for (int j = 0; j < (levelTiles).length; j++) {
				levelTiles[j] = new byte[3][];
				
				for (int layer = 0; layer < 3; layer++) {
					// Layer lengths are masked to 0..255. Every level always has exactly three
					// layers.
					levelTiles[j][layer] = new byte[resourceData[7][k++] & 0xFF];
					
					System.arraycopy(resourceData[7], k, levelTiles[j][layer], 0, levelTiles[j][layer].length);
					
					k += levelTiles[j][layer].length;
				} 
			} 
			
			itemIndexMap = resourceData[3];
			
			charSheetA = resourceData[4];
			
			uiData = resourceData[5];
			
			spriteGfx = resourceData[22];
			
			mapTiles = resourceData[23];
			
			frameLayers[0] = resourceData[24];
			
			frameLayers[1] = resourceData[28];
			
			frameLayers[2] = resourceData[26];
			
			frameLayersAlt[0] = resourceData[25];
			
			frameLayersAlt[1] = resourceData[29];
			
			frameLayersAlt[2] = resourceData[27];
			
			pairBuffers[0] = resourceData[12];
			
			pairBuffers[1] = resourceData[13];
			
			alternateSheets[0] = resourceData[30];
			
			alternateSheets[1] = resourceData[31];
			
			iconBytes = resourceData[33];
			
			Actor.palette = resourceData[32];
			
			bgData = resourceData[34];
			
			closeResource();
			
			phase++;
		}
		else if (phase == 2) {
			openResource("/n0", true);
			
			loadObject(0, 0);
			
			loadObject(28, 0);
			
			loadObject(19, 0);
			
			loadObject(8, 0);
			
			loadObject(7, 0);
			
			loadObject(9, 0);
			
			loadObject(10, 0);
			
			loadObject(13, 0);
			
			loadObject(14, 0);
			
			loadObject(15, 0);
			
			loadObject(18, 0);
			
			loadObject(16, 0);
			
			loadObject(17, 0);
			
			loadObject(29, 0);
			
			loadObject(11, 0);
			
			loadObject(25, 0);
			
			loadObject(26, 0);
			
			loadObject(1, 0);
			
			loadObject(3, 0);
			
			loadObject(2, 0);
			
			loadObject(6, 0);
			
			loadObject(20, 0);
			
			loadObject(21, 0);
			
			loadObject(24, 0);
			
			loadObject(23, 0);
			
			loadObject(30, 0);
			
			loadObject(5, 0);
			
			closeResource();
			
			phase++;
		}
		else if (phase == 3) {
			tileFlags[2] = 2;
			
			tileValues[2] = 1;
			
			tileFlags[125] = 2;
			
			tileValues[125] = 1;
			
			rebuildSpriteLayers();
			
			phase++;
		}
		else if (phase == 4) {
			theBackBuffer = Image.createImage(128, 160);
			
			theBackBufferG2D = theBackBuffer.getGraphics();
			
			dialogKeys[0] = -1;
			
			dataBlocks[0] = new byte[12];
			
			dataBlocks[1] = new byte[47];
			
			dataBlocks[2] = new byte[14];
			
			syncRecordStore(false);
			
			phase++;
			
			// Phase 5 waits about 25 frames with no progress bar before the level data is loaded.
			actionCode = 25;
		}
		else if (phase == 5 && actionCode == 0) {
			changeState(17, 0, 0);
		}

		// Loading is split across frames so that the progress bar is redrawn between the slow
		// steps.
		if (phase != 5) {
			drawProgressBar(phase, 4);
		}
		
		if (redrawNeeded) {
			redrawNeeded = false;
		}
	}

	private static void startLevel() {
		chapterId = 0;
		
		for (int j = 0; j < 13; j++) {
			loadLevelData(j);
		}
		
		openResource(new StringBuffer().append("/t").append(chapterId).toString(), true);
		
		loadStringTable(0, resourceData[0]);
		
		loadStringTable(1, resourceData[1]);
		
		loadStringTable(2, resourceData[2]);
		
		closeResource();
		
		effectFlags = -1;
		
		// When cursorX2 is 6, the main menu is skipped and play goes straight to state 6.
		if (cursorX2 == 6) {
			setTexts(0, 0, 0, 0);
			
			changeState(6, 0, 0);
			
			return;
		}
		
		changeState(2, 0, 0);
	}

	private static void updateMenuScreen() {
		if (phase == 0 || redrawNeeded) {
			g.setColor(0);
			
			g.fillRect(0, 0, 128, 160);
			
			setPendingTarget(188, 0);
			
			phase++;
		}
		
		handleSelection();
		
		// exitMode 2 turns sound on and 1 turns it off. Either answer then moves on to state 5.
		if (exitMode == 2) {
			soundEnabled = true;
		} else if (exitMode == 1) {
			soundEnabled = false;
		} 
		
		if (exitMode != 0) {
			exitMode = 0;
			
			changeState(5, 0, 0);
		} 
		
		if (redrawNeeded)
			redrawNeeded = false; 
	} 

	private static void setPendingTarget(int pendingX2, int pendingY2) {
		pendingX = pendingX2;
		pendingY = pendingY2;
		inputReady = 1;
		// Clearing exitMode stops an answer left from an earlier prompt from acting on this one.
		exitMode = 0;
	}

	private static void handleSelection() {
		if (inputReady != 1)
			return; 
		sprites[125].draw(g, 34, 64, 80, 0, 0, 0);
		font.mode = 0;
		font.drawTextBox(g, getSpriteData(pendingY, pendingX), 0, 64, 80, 96, 80, 3);
		if (gameState != 12) {
			setTexts(9, 8, 0, 1);
		} else {
			setTexts(210, 209, 1, 1);
		} 
		effectFlags |= 0x6;
		drawTexts();
		// Key 0x8000 gives exitMode 1 and key 0x10000 gives exitMode 2. Clearing inputReady hides
		// the prompt on the following frames.
		if ((pressedKeys & 0x8000) != 0) {
			consumeInput(1);
			exitMode = 1;
			inputReady = 0;
		} 
		if ((pressedKeys & 0x10000) != 0) {
			consumeInput(1);
			exitMode = 2;
			inputReady = 0;
		} 
	}

	private static void updateBlinkingText() {
		if (phase == 0) {
			sprites[2].draw(theBackBufferG2D, 0, 64, 80, 0, 0, 0);
			tileFlags[2] = 6;
			rebuildSpriteLayers();
			effectFlags = -1;
			phase++;
		} 
		if (redrawNeeded)
			redrawNeeded = false; 
		effectFlags = -1;
		if (effectFlags == -1) {
			drawRegionOrFlush(0, 0, 128, 160, 0, 0);
			// The prompt is drawn only during the first 500 ms of each second, which makes it
			// blink.
			if (lastFrameTime % 1000L < 500L) {
				g.setColor(16711680);
				// The box is centred with 2 pixels of margin on each side. For a line 60 pixels
				// wide that gives x = (128 - 60 - 4) / 2 = 32 and a width of 64.
				g.fillRect((128 - Sprite.lineWidths[0] - 4) / 2, 90, Sprite.lineWidths[0] + 4, 9);
				
				font.mode = 1;
				Sprite.grayscale = true;
				font.drawFrame(g, getSpriteData(0, 10), 64, 92, 17);
				Sprite.grayscale = false;
			} 
			playAnimation(0);
			effectFlags = 0;
		} 
		// 0x14020 combines the bits 0x10000, 0x4000 and 0x20. Any of these leaves the title
		// screen.
		if ((pressedKeys & 0x14020) != 0) {
			changeState(6, 1, 0);
			consumeInput(1);
		} 
	}

	private static void updateGameplay() {
		if (phase == 0) {
			clearLevelData();
			if (animationStore[0] == null) {
				openResource(new StringBuffer().append("/t").append(chapterId).toString(), true);
				loadStringTable(0, resourceData[0]);
				closeResource();
			} 
			tileFlags[125] = 2;
			tileValues[125] = 1;
			tileFlags[2] = 2;
			tileValues[2] = 1;
			rebuildSpriteLayers();
			openResource("/n0", true);
			loadObject(0, 0);
			closeResource();
			theBackBuffer = Image.createImage(128, 160);
			theBackBufferG2D = theBackBuffer.getGraphics();
			sprites[2].draw(theBackBufferG2D, 0, 64, 80, 0, 0, 0);
			tileFlags[2] = 6;
			rebuildSpriteLayers();
			phase++;
		} 
		if (phase == 1) {
			setMenu(0, 64, 50);
			
			sprites[125].draw(theBackBufferG2D, 0, 64, 80, 0, 0, 0);
			
			effectFlags = -1;
			actionCode = 0;
			phase++;
		} 
		playAnimation(0);
		// Bit 0x1 of level 0 and bit 0x2 of level 11 follow backgroundColor. When it drops back to
		// 0, both bits are cleared and their cursors are reset.
		if (backgroundColor == 0 && ((levelStates[0][3] & 0x1) != 0 || (levelStates[11][3] & 0x2) != 0)) {
			levelStates[0][3] = (byte)(levelStates[0][3] & 0xFFFFFFFE);
			levelStates[0][1] = 1;
			levelStates[11][3] = (byte)(levelStates[11][3] & 0xFFFFFFFD);
			levelStates[11][1] = 0;
		} else if (backgroundColor > 0) {
			levelStates[0][3] = (byte)(levelStates[0][3] | 0x1);
			levelStates[11][3] = (byte)(levelStates[11][3] | 0x2);
		} 
		effectFlags = -1;
		dirtyCount = 0;
		drawRegionOrFlush(0, 0, 128, 160, 0, 0);
		
		drawMenuItems(g, 17, 10, 1, 125, 0, true, 0, 0);
		if (currentLevel2 == 0 && pressedKeys != 0 && checkComboKey()) {
			setMenu(10, 64, 50); 
			effectFlags = -1;
		}
		
		if (inputReady != 1) {
			if (currentLevel2 == 0) {
				setTexts(0, 7, 0, 0);
			} else {
				setTexts(4, 7, 0, 0);
			} 
			drawTexts();
			effectFlags = 0;
			moveMenuCursor(1);
			if (actionCode > 0)
				effectFlags |= 0x1; 
			if ((effectFlags & 0x1) != 0)
				dirtyRects[dirtyCount++] = savedRects[2]; 
			if ((pressedKeys & 0x14020) != 0) {
				consumeInput(6);
				// The confirm action fires when actionCode reaches 1. After being set to 6 it
				// drops once per frame, so the action runs five frames after the key press.
				actionCode = 6;
			} 
			if ((pressedKeys & 0x8000) != 0 && (currentLevel2 == 10 || currentLevel2 == 11)) {
				setMenu(0, 64, 50); 
				effectFlags = -1;
			}
			if (actionCode == 1)
				switch (labelData[currentLevel2][levelStates[currentLevel2][1]]) {
					case 11:
						stopLoader();
						changeState(8, 0, 0);
						break;
					case 12:
						stopLoader();
						if ((levelStates[currentLevel2][3] & 0x1) != 0) {
							setPendingTarget(190, 0);
							break;
						} 
						changeState(7, 0, 0);
						break;
					case 14:
						setMenu(11, 64, 50);
						effectFlags = -1;
						break;
					case 15:
						changeState(13, 0, 0);
						break;
					case 16:
						if (options.enabled) {
							stopLoader();
							changeState(15, 0, 0);
							blinkPhase = 1;
							syncRecordStore(true);
						} 
						break;
					case 17:
						setPendingTarget(189, 0);
						break;
					case 18:
						stopLoader();
						// When bonusCount is non-zero, each choice uses the item index six higher,
						// for example 0 becomes 6.
						if (bonusCount == 0) {
							activateItem(0);
						} else {
							activateItem(6);
						} 
						changeState(8, 0, 0);
						break;
					case 19:
						stopLoader();
						if (bonusCount == 0) {
							activateItem(2);
						} else {
							activateItem(8);
						} 
						changeState(8, 0, 0);
						break;
					case 20:
						stopLoader();
						if (bonusCount == 0) {
							activateItem(1);
						} else {
							activateItem(7);
						} 
						changeState(8, 0, 0);
						break;
					case 21:
						stopLoader();
						if (bonusCount == 0) {
							activateItem(3);
						} else {
							activateItem(9);
						} 
						changeState(8, 0, 0);
						break;
					case 22:
						stopLoader();
						if (bonusCount == 0) {
							activateItem(4);
						} else {
							activateItem(10);
						} 
						changeState(8, 0, 0);
						break;
					case 23:
						stopLoader();
						if (bonusCount == 0) {
							activateItem(5);
						} else {
							activateItem(11);
						} 
						changeState(8, 0, 0);
						break;
					case 24:
						soundEnabled = !soundEnabled;
						if (!soundEnabled) {
							stopLoader();
							break;
						} 
						playAnimation(28);
						break;
					case 27:
						setPendingTarget(190, 0);
						break;
					default:
						break;
				}
		} else {
			handleSelection();
		} 
		// The confirmation answer is applied only while the cursor is still on the label that
		// asked for it, and exitMode is cleared so it cannot fire twice.
		if (labelData[currentLevel2][levelStates[currentLevel2][1]] == 17) {
			if (exitMode == 2)
				changeState(0, 0, 0); 
			exitMode = 0;
		}
		else if (labelData[currentLevel2][levelStates[currentLevel2][1]] == 27) {
			if (exitMode == 2) {
				resetGame();
				
				syncRecordStore(true);
				
				actionCode = 0;
				
				phase = 0;
				
				chapterId = -1;
				
				changeState(17, 0, 0);
			} else {
				if (exitMode == 1)
					actionCode = 0; 
			} 
			exitMode = 0;
		}
		else if (labelData[currentLevel2][levelStates[currentLevel2][1]] == 12) {
			if (exitMode == 2) {
				resetGame();
				
				syncRecordStore(true);
				
				changeState(7, 0, 0);
				
				actionCode = 0;
			} else if (exitMode == 1) {
				actionCode = 0;
			} 
			exitMode = 0;
		} 
		if (redrawNeeded)
			redrawNeeded = false; 
	}

	private static void updateVersionScreen() {
		String msg = "";
		if (phase == 0 || redrawNeeded) {
			if (phase == 0) {
				screenState = 0;
				phase++;
			} 
			// msg is built only on the entry frame or a redraw. On other frames it stays empty,
			// and it is drawn only on page 0.
			msg = new StringBuffer().append("^V.").append(((MIDlet)GloftCANI.instance).getAppProperty("MIDlet-Version")).append("^").toString();
			font.reset();
			setTexts(4, 5, 0, 1);
			// 65542 is 0x10006: bit 0x10000 requests one page redraw, and the flag is cleared
			// again after drawing.
			effectFlags = 65542;
			redrawNeeded = false;
		} 
		playAnimation(0);
		if ((effectFlags & 0x10000) != 0) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
			font.mode = 1;
			// screenState 0 to 8 shows pages 28 to 36. Reaching 9 leaves the screen.
			font.drawFrame(g, getSpriteData(0, 28 + screenState), 64, 80, 3);
			if (screenState == 0)
				font.drawText(g, msg, 64, 50, 3); 
			font.animFrame = 0;
			drawTexts();
			effectFlags &= 0xFFFEFFFF;
		} 
		if ((pressedKeys & 0x14020) != 0) {
			consumeInput(1);
			screenState++;
			effectFlags = 65542;
			if (screenState == 8) {
				effectFlags = 65542;
				setTexts(4, 3, 0, 1);
			} 
			if (screenState == 9) {
				font.animFrame = 0;
				// When cursorX2 is 6, gameplay state 6 is re-entered at phase 1, which skips its
				// phase 0 loading.
				changeState(6, (cursorX2 == 6) ? 1 : 0, 0);
			}
		}
		if ((pressedKeys & 0x8000) != 0) {
			consumeInput(1);
			
			font.animFrame = 0;

			changeState(6, (cursorX2 == 6) ? 1 : 0, 0);
		}
	} 
}
