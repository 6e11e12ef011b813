import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final public class Game extends Canvas implements Runnable {

	// *** VARIÁVEIS ESTÁTICAS DA CLASSE Game ***
	public static Graphics    g;
	public static Image       backBuffer;
	public static Graphics    backBufferGraphics;
	public static boolean     backBufferStale;
	public static Random      rand =  new Random();

	public static int         frameCountdown;
	public static int         phase;
	public static long        lastFrameTime;
	public static long        previousFrameTime;
	public static int         tickTime;
	public static int         language;

	public static Sprite[]    sprites = new Sprite[306];

	public static Actor[]     sortedActors =    new Actor[64];
	public static byte[]      sortKeys =   new byte[64];
	public static byte[]      prevSlots =        new byte[64];
	public static byte[]      nextSlots =        new byte[64];

	public static long        usedSlots;
	public static int         sortHead;
	public static int         sortCursor;
	public static int         sortTail;
	
	public static byte[][]    pairBuffers =            {null, null};
	public static Actor       actorListHead =       null;
	public static Actor       lastLinkedActor =            null;
	public static Actor       actorInsertPoint =            null;
	
	public static int         gameState;
	public static int         subState;
	public static int         previousState;
	public static int         previousSubState;

	public static boolean     inputLocked;
	public static boolean     redrawNeeded;
	public static int         redrawFlags;
	public static boolean     paused;
	public static int         messageId =          -1;
	public static int         messageMode;

	public static int         scrollOffset;
	public static int         maxOffset;   
	public static int         messageUnit;
	public static int         scriptStart;
	public static int         currentScript;
	public static int         storyProgress;
	public static int         scriptFlags;
	public static int         actionTimer;
	public static byte[]      cursorData =             new byte[2];
	public static short[]     timers =                 new short[6];
	public static short[]     counters =               new short[4];
	public static byte[]      roomStates =           new byte[20];
	public static byte[][]    scripts;  

	public static int         menuState;
	public static int[]       usedActions =   new int[20];
	public static int         chapter;
	public static int         noticeId;

	public static int         clock2;
	public static int         doneMask;
	public static byte[]      chosenUnits =  new byte[5];

	public static boolean     freshStart;
	public static byte[][][]  sequences;
	public static int         runningSequence;

	public static int         sequenceOffset;
	public static int         sequenceStep;
	public static byte[]      fadeHeader =   new byte[3];
	public static int         heldTime;
	public static Sprite      font;
	public static byte[]      fontData, spriteArchives;
	public static byte[]      spriteFlags =   new byte[306];
	public static short[]     paletteMasks =  new short[306];
	public static byte[][]    paletteAssignments = new byte[100][2];
	public static int         assignmentCount;
	public static Actor       drawingActor;
	public static int         currentRoom;

	public static byte[][]    obstacles;
	public static byte[][]    hotspots;
	public static byte[][]    hotspotData;
	public static byte[][]    actionData;
	public static boolean     isNight;
	public static byte[]      lockedHotspot =   new byte[2];
	public static byte[][][]  roomEvents =   new byte[2][][];
	public static byte[]      entryPoints;
	public static int         mapStartRoom;
	public static int         openRooms;
	public static int         closedRooms;
	public static int         shownOpenRooms;
	public static int         newMapSlots;
	public static byte[]      mapSlots;
	public static byte[]      roomSlots;

	public static int         goalRoom;
	public static byte[]      travelMinutes;

	public static Actor       activeMenu;
	public static long        activeFlagsMask;
	public static byte[]      activeEntries;
	public static byte[]      looks;
	public static byte[]      rankThresholds;
	public static byte[]      emotes =            new byte[47];
	public static Actor[]     actors =                 new Actor[47];
	public static short[][]   unitDialogs =          new short[47][3];
	public static long        summonMask;

	public static boolean     keepLastMessage;
	public static int[][]     cameraBounds =           new int[4][4];
	public static byte[][]    stats =             new byte[3][];
	public static int[]       clock =                  new int[2];
	public static int         hero =             0;
	public static byte[]      playerName =         { '!' };
	public static byte[]      likes;
	public static short[][]   dailyCounts =           new short[47][5];
	public static byte[][]    unitMoods =            new byte[3][47];

	public static byte[]      talkAnims;
	public static byte[]      talkCosts;
	public static byte[][]    actionAnims =            new byte[3][];
	public static byte[][]    actionEffects =         new byte[3][];
	public static byte[][]    menuItems;
	public static byte[][]    menus;
	public static byte[]      ringCoords;
	public static int         menuId;
	public static int         menuX;
	public static int         menuY;
	public static byte        previousMenuRow;
	public static int         listPage;
	public static int         selectedRowY;
	public static int         busyFlag;
	// Actor keeps 2 here while a unit walks to its target or the player acts, else 0. The tutorial
	// flags in busyFlag are another thing.
	public static int         busyState;
	public static byte        moreGamesSeen =             0;
	public static int[][]     dirtyRects =             new int[20][4];
	public static int[][]     savedRects = new int[20][4];
	public static int         dirtyCount;
	public static int[]       slotIndices =            new int[4];
	public static int         leftLabelId;
	public static byte[]      leftLabel;
	public static int         rightLabelId;
	public static byte[]      rightLabel;
	public static Actor       dialogAnimation;
	public static int         actionMinutes;
	public static int         actionMoney;
	public static byte[][]    itemRanges =             new byte[2][];
	public static byte[][]    outfits =             new byte[2][];
	public static byte[][]    extraOutfits =        new byte[2][];
	public static int         unlockedOutfits =               64;
	public static int         alternateSet;
	public static int         cursorSlot;
	public static int         nameCursor;
	public static int         screenState;
	public static int         backdropType;
	public static int         overlayIndex;
	public static int         overlayBank;
	public static byte[][]    particlePositions =          new byte[8][2];
	public static int[]       savedPos =               new int[2];
	public static int         transitionType;
	public static int[][]     flakes;
	public static int         promptText;
	public static int         promptTable;
	public static int         promptAnswer;
	public static int         promptShown;
	public static byte[]      answerSequence =         new byte[10];
	public static int         roundLength;
	public static int         maxRoundLength;
	public static int         symbolIndex;
	public static int         expectedInput;
	public static int         jobPay;
	public static int         jobMode;
	public static int         symbolCount;
	public static int         launchTimer;
	public static int         livesLeft;
	public static byte[][]    iconData =               new byte[4][4];
	public static byte[]      iconBytes;
	public static int[][]     jobRecords =          new int[3][2];
	public static int[]       keyMasks =               { 0x100, 0x1, 0x1, 0x8, 0x4, 0x2 };
	public static int         comboStep =              0;
	
	public static final int[] palette =                { 0xFFFFFF, 0xFF0000, 0xFFFF00, 0xFF00FF }; 
	public static int[]       gradientBuffer;
	public static int         pressedKeys;
	public static int         heldKeys;
	public static int         clickPending;
	public static int         cooldown;

	private static byte[][][] stringTables = new byte[13][][];

	public static String      lastResourcePath;
	public static int         resourceCount;
	public static int         nextResourceIndex;
	public static int[]       resourceOffsets;
	public static byte[][]    resourceData;
	public static InputStream resourceStream;
	public static int[]       trackTypes =           new int[33];
	public static String[]    audioMimeTypes =         { "audio/midi", "audio/x-amr", "audio/x-wav" };
	public static MediaPlayerThread  playerThread;
	public static ByteArrayInputStream[] trackStreams = new ByteArrayInputStream[33];
	public static Player      musicPlayer;
	
	public static boolean     soundEnabled = true;
	public static Options     options = new Options();
	public static long        stopTime =   0;
	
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
		// startApp makes the canvas current through reclaimDisplay.
		new Thread(this).start();
	}

	// MÉTODO RESPONSÁVEL POR O APLICATIVO RECEBE O CONTROLE EXCLUSIVO DA TELA
	public final void reclaimDisplay() {
		inputLocked = false;
		redrawNeeded = true;
		// Setting the canvas again while it is current would hide it after showing it (so on a
		// resume), which locks input.
		if (Display.getDisplay(GloftCANI.instance).getCurrent() != this)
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
				GloftCANI.instance.platformRequest(options.url);
			}
			catch (Exception exception) {}
		}
		// The display is released whether or not the platform request succeeded, because any
		// exception from it is ignored.
		Display.getDisplay(GloftCANI.instance).setCurrent(null);
	}

	// MÉTODO CHAMADO QUANDO A APLICAÇÃO SAI DA TELA
	public final void hideNotify() {
		// Leaving the screen stops the music and locks input. showNotify unlocks it and asks for
		// a full redraw.
		stopTrack();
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
			
			previousFrameTime = lastFrameTime;
			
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
		
		// States 3 and 14 have no handler here. In those states a frame only counts frameCountdown
		// down.
		switch (gameState) {
			case 1:
				showSplash();
				break;
			case 2:
				updateSoundPrompt();
				break;
			case 4:
				loadGameData();
				break;
			case 5:
				updateTitleScreen();
				break;
			case 6:
				updateMainMenu();
				break;
			case 7:
				updateCreation();
				break;
			case 8:
				loadRoom();
				break;
			case 9:
				loadMap();
				break;
			case 10:
				updateRoom();
				break;
			case 11:
				updateMap();
				break;
			case 12:
				updateGameMenu();
				break;
			case 13:
				updateHelpScreen();
				break;
			case 15:
				updateMoreGames();
				break;
			case 16:
				updateJob();
				break;
			case 17:
				loadTexts();
				break;
			case 18:
				updateEnding();
				break;
			case 19:
				updateAfterEnding();
				break;
		} 
		
		// frameCountdown drops by one after every frame and stops at 0, so at about 83 ms per frame
		// a value of 25 lasts roughly two seconds.
		frameCountdown--;
		
		if (frameCountdown < 0)
			frameCountdown = 0; 
		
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
			
			frameCountdown = 29;
			
			phase++;
		}
		
		if (phase == 1) {
			// frameCountdown starts at 29 and falls by one per frame, so the fade runs from
			// (30-29)*255/30 = 8 up to 30*255/30 = 255 when frameCountdown reaches 0.
			Sprite.fadeLevel = (30 - frameCountdown) * 255 / 30;
		}
		
		g.setColor(0);
		
		g.fillRect(0, 0, 128, 160);
		
		sprites[0].drawFrame(g, 0, 64, 80, 0, 0, 0);
		
		if (phase == 1) {
			// The fade is reset right after the splash draw so that later sprites are drawn
			// unfaded.
			Sprite.fadeLevel = 0;
			
			if (frameCountdown == 0) {
				phase = 2;
				// frameCountdown 1 becomes 0 at the end of this frame, so the full image stays on
				// screen for one extra frame before the state changes.
				frameCountdown = 1;
			} 
		} else if (phase == 2 && frameCountdown == 0) {
			sprites[0] = null;
			
			changeState(4, 0, 0);
		} 
		
		if (redrawNeeded)
			redrawNeeded = false; 
		
//TERMINO DE DESENHAR O SPLASHSCREEN
	}

	private static void loadGameData() {
		if (phase == 0) {
			if (stringTables[0] == null) {
				openResource("/t0", true);
				
				loadStringTable(0, resourceData[0]);
				
				closeResource();
			}
			
			openResource("/d0", true);
			
			fontData = resourceData[0];
			
			spriteArchives = resourceData[1];
			
			closeResource();
			
			spriteFlags[1] = 2;
			
			paletteMasks[1] = 3;
			
			rebuildSpriteLayers();
			
			font = sprites[1];
			
			font.fontData = fontData;
			
			phase++;
		}
		if (phase == 1 || redrawNeeded) {
			g.setColor(0);
			
			g.fillRect(0, 0, 128, 160);
			
			font.paletteIndex = 1;
			
			font.drawTextBox(g, getTableBytes(0, 198), 0, 64, 80, 96, 120, Graphics.VCENTER | Graphics.HCENTER);
		} 
		
		if (phase == 1) {
			if (!options.enabled) {
				options.load();
			}
			
			openResource("/d0", true);
			
			int offset = 0;
			
			menuItems = new byte[resourceData[2][0]][];
			
			// This reads the same count byte as menuItems and then steps past it, so both arrays
			// always have the same length. The count is a signed byte, so it is limited to 127.
			menus = new byte[resourceData[2][offset++]][4];
			
			for (int j = 0; j < menuItems.length; j++) {
				// Each record is a 4-byte state header whose first byte is the label length,
				// followed by that many label bytes. For example, a header starting with 3 makes
				// the record 4 + 3 = 7 bytes long.
				System.arraycopy(resourceData[2], offset, menus[j], 0, 4);
				
				offset += 4;
				
				menuItems[j] = new byte[menus[j][0]];
				
				System.arraycopy(resourceData[2], offset, menuItems[j], 0, menuItems[j].length);
				
				offset += menuItems[j].length;
			}
			
			if (!options.enabled) {
				// Without the More Games service, bit 0x4 of the current menu's enable mask is
				// cleared.
				menus[menuId][3] &= 0xFFFFFFFB;
			}
			
			ringCoords = new byte[resourceData[2][offset++]];
			
			System.arraycopy(resourceData[2], offset, ringCoords, 0, ringCoords.length);
			
			int k = 0;
			
			// The script count is read unsigned (up to 255), but each script length is signed. A
			// length byte of 128 or more would give a negative size and throw
			// NegativeArraySizeException.
			scripts = new byte[resourceData[6][k++] & 0xFF][];
			
			for (int j = 0; j < scripts.length; j++) {
				scripts[j] = new byte[resourceData[6][k++]];
				
				System.arraycopy(resourceData[6], k, scripts[j], 0, scripts[j].length);
				
				k += scripts[j].length;
			}
			
			k = 0;
			
			sequences = new byte[resourceData[7][k++]][][];
			
			for (int j = 0; j < sequences.length; j++) {
				sequences[j] = new byte[3][];
				
				for (int layer = 0; layer < 3; layer++) {
					// Layer lengths are masked to 0..255. Every sequence always has exactly three
					// steps.
					sequences[j][layer] = new byte[resourceData[7][k++] & 0xFF];
					
					System.arraycopy(resourceData[7], k, sequences[j][layer], 0, sequences[j][layer].length);
					
					k += sequences[j][layer].length;
				} 
			} 
			
			rankThresholds = resourceData[3];
			
			looks = resourceData[4];
			
			likes = resourceData[5];
			
			talkAnims = resourceData[22];
			
			talkCosts = resourceData[23];
			
			actionAnims[0] = resourceData[24];
			
			actionAnims[1] = resourceData[28];
			
			actionAnims[2] = resourceData[26];
			
			actionEffects[0] = resourceData[25];
			
			actionEffects[1] = resourceData[29];
			
			actionEffects[2] = resourceData[27];
			
			pairBuffers[0] = resourceData[12];
			
			pairBuffers[1] = resourceData[13];
			
			extraOutfits[0] = resourceData[30];
			
			extraOutfits[1] = resourceData[31];
			
			iconBytes = resourceData[33];
			
			Actor.palette = resourceData[32];
			
			entryPoints = resourceData[34];
			
			closeResource();
			
			phase++;
		}
		else if (phase == 2) {
			openResource("/n0", true);
			
			loadTrack(0, 0);
			
			loadTrack(28, 0);
			
			loadTrack(19, 0);
			
			loadTrack(8, 0);
			
			loadTrack(7, 0);
			
			loadTrack(9, 0);
			
			loadTrack(10, 0);
			
			loadTrack(13, 0);
			
			loadTrack(14, 0);
			
			loadTrack(15, 0);
			
			loadTrack(18, 0);
			
			loadTrack(16, 0);
			
			loadTrack(17, 0);
			
			loadTrack(29, 0);
			
			loadTrack(11, 0);
			
			loadTrack(25, 0);
			
			loadTrack(26, 0);
			
			loadTrack(1, 0);
			
			loadTrack(3, 0);
			
			loadTrack(2, 0);
			
			loadTrack(6, 0);
			
			loadTrack(20, 0);
			
			loadTrack(21, 0);
			
			loadTrack(24, 0);
			
			loadTrack(23, 0);
			
			loadTrack(30, 0);
			
			loadTrack(5, 0);
			
			closeResource();
			
			phase++;
		}
		else if (phase == 3) {
			spriteFlags[2] = 2;
			
			paletteMasks[2] = 1;
			
			spriteFlags[125] = 2;
			
			paletteMasks[125] = 1;
			
			rebuildSpriteLayers();
			
			phase++;
		}
		else if (phase == 4) {
			backBuffer = Image.createImage(128, 160);
			
			backBufferGraphics = backBuffer.getGraphics();
			
			lockedHotspot[0] = -1;
			
			stats[0] = new byte[12];
			
			stats[1] = new byte[47];
			
			stats[2] = new byte[14];
			
			syncRecordStore(false);
			
			phase++;
			
			// Phase 5 waits about 25 frames with no progress bar before the texts are loaded.
			frameCountdown = 25;
		}
		else if (phase == 5 && frameCountdown == 0) {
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

	private static void loadTexts() {
		language = 0;
		
		for (int j = 0; j < 13; j++) {
			unloadStringTable(j);
		}
		
		openResource(new StringBuffer().append("/t").append(language).toString(), true);
		
		loadStringTable(0, resourceData[0]);
		
		loadStringTable(1, resourceData[1]);
		
		loadStringTable(2, resourceData[2]);
		
		closeResource();
		
		redrawFlags = -1;
		
		// When previousState is 6, the main menu is skipped and play goes straight to state 6.
		if (previousState == 6) {
			setTexts(0, 0, 0, 0);
			
			changeState(6, 0, 0);
			
			return;
		}
		
		changeState(2, 0, 0);
	}

	private static void updateSoundPrompt() {
		if (phase == 0 || redrawNeeded) {
			g.setColor(0);
			
			g.fillRect(0, 0, 128, 160);
			
			showPrompt(188, 0);
			
			phase++;
		}
		
		updatePrompt();
		
		// promptAnswer 2 turns sound on and 1 turns it off. Either answer then moves on to state 5.
		if (promptAnswer == 2) {
			soundEnabled = true;
		} else if (promptAnswer == 1) {
			soundEnabled = false;
		} 
		
		if (promptAnswer != 0) {
			promptAnswer = 0;
			
			changeState(5, 0, 0);
		} 
		
		if (redrawNeeded)
			redrawNeeded = false; 
	} 

	private static void showPrompt(int text, int table) {
		promptText = text;
		promptTable = table;
		promptShown = 1;
		// Clearing promptAnswer stops an answer left from an earlier prompt from acting on this
		// one.
		promptAnswer = 0;
	}

	private static void updatePrompt() {
		if (promptShown != 1)
			return; 
		sprites[125].drawFrame(g, 34, 64, 80, 0, 0, 0);
		font.paletteIndex = 0;
		font.drawTextBox(g, getTableBytes(promptTable, promptText), 0, 64, 80, 96, 80, Graphics.VCENTER | Graphics.HCENTER);
		if (gameState != 12) {
			setTexts(9, 8, 0, 1);
		} else {
			setTexts(210, 209, 1, 1);
		} 
		redrawFlags |= 0x6;
		drawTexts();
		// Key 0x8000 gives promptAnswer 1 and key 0x10000 gives promptAnswer 2. Clearing
		// promptShown hides the prompt on the following frames.
		if ((pressedKeys & 0x8000) != 0) {
			consumeInput(1);
			promptAnswer = 1;
			promptShown = 0;
		} 
		if ((pressedKeys & 0x10000) != 0) {
			consumeInput(1);
			promptAnswer = 2;
			promptShown = 0;
		} 
	}

	private static void updateTitleScreen() {
		if (phase == 0) {
			sprites[2].drawFrame(backBufferGraphics, 0, 64, 80, 0, 0, 0);
			spriteFlags[2] = 6;
			rebuildSpriteLayers();
			redrawFlags = -1;
			phase++;
		} 
		if (redrawNeeded)
			redrawNeeded = false; 
		redrawFlags = -1;
		if (redrawFlags == -1) {
			drawRegion(0, 0, 128, 160, 0, 0);
			// The prompt is drawn only during the first 500 ms of each second, which makes it
			// blink.
			if (lastFrameTime % 1000L < 500L) {
				g.setColor(16711680);
				// The box is centred with 2 pixels of margin on each side. For a line 60 pixels
				// wide that gives x = (128 - 60 - 4) / 2 = 32 and a width of 64.
				g.fillRect((128 - Sprite.lineWidths[0] - 4) / 2, 90, Sprite.lineWidths[0] + 4, 9);
				
				font.paletteIndex = 1;
				Sprite.grayscale = true;
				font.drawText(g, getTableBytes(0, 10), 64, 92, Graphics.TOP | Graphics.HCENTER);
				Sprite.grayscale = false;
			} 
			playTrack(0);
			redrawFlags = 0;
		} 
		// 0x14020 combines the bits 0x10000, 0x4000 and 0x20. Any of these leaves the title
		// screen.
		if ((pressedKeys & 0x14020) != 0) {
			changeState(6, 1, 0);
			consumeInput(1);
		} 
	}

	private static void updateMainMenu() {
		if (phase == 0) {
			clearRoomData();
			if (stringTables[0] == null) {
				openResource(new StringBuffer().append("/t").append(language).toString(), true);
				loadStringTable(0, resourceData[0]);
				closeResource();
			} 
			spriteFlags[125] = 2;
			paletteMasks[125] = 1;
			spriteFlags[2] = 2;
			paletteMasks[2] = 1;
			rebuildSpriteLayers();
			openResource("/n0", true);
			loadTrack(0, 0);
			closeResource();
			backBuffer = Image.createImage(128, 160);
			backBufferGraphics = backBuffer.getGraphics();
			sprites[2].drawFrame(backBufferGraphics, 0, 64, 80, 0, 0, 0);
			spriteFlags[2] = 6;
			rebuildSpriteLayers();
			phase++;
		} 
		if (phase == 1) {
			setMenu(0, 64, 50);
			
			sprites[125].drawFrame(backBufferGraphics, 0, 64, 80, 0, 0, 0);
			
			redrawFlags = -1;
			frameCountdown = 0;
			phase++;
		} 
		playTrack(0);
		// Bit 0x1 of menu 0 and bit 0x2 of menu 11 follow storyProgress. When it drops back to
		// 0, both bits are cleared and their cursors are reset.
		if (storyProgress == 0 && ((menus[0][3] & 0x1) != 0 || (menus[11][3] & 0x2) != 0)) {
			menus[0][3] = (byte)(menus[0][3] & 0xFFFFFFFE);
			menus[0][1] = 1;
			menus[11][3] = (byte)(menus[11][3] & 0xFFFFFFFD);
			menus[11][1] = 0;
		} else if (storyProgress > 0) {
			menus[0][3] = (byte)(menus[0][3] | 0x1);
			menus[11][3] = (byte)(menus[11][3] | 0x2);
		} 
		redrawFlags = -1;
		dirtyCount = 0;
		drawRegion(0, 0, 128, 160, 0, 0);
		
		drawMenuItems(g, 17, 10, 1, 125, 0, true, 0, 0);
		if (menuId == 0 && pressedKeys != 0 && checkComboKey()) {
			setMenu(10, 64, 50); 
			redrawFlags = -1;
		}
		
		if (promptShown != 1) {
			if (menuId == 0) {
				setTexts(0, 7, 0, 0);
			} else {
				setTexts(4, 7, 0, 0);
			} 
			drawTexts();
			redrawFlags = 0;
			moveMenuCursor(1);
			if (frameCountdown > 0)
				redrawFlags |= 0x1; 
			if ((redrawFlags & 0x1) != 0)
				dirtyRects[dirtyCount++] = savedRects[2]; 
			if ((pressedKeys & 0x14020) != 0) {
				consumeInput(6);
				// The confirm action fires when frameCountdown reaches 1. After being set to 6 it
				// drops once per frame, so the action runs five frames after the key press.
				frameCountdown = 6;
			} 
			if ((pressedKeys & 0x8000) != 0 && (menuId == 10 || menuId == 11)) {
				setMenu(0, 64, 50); 
				redrawFlags = -1;
			}
			if (frameCountdown == 1)
				switch (menuItems[menuId][menus[menuId][1]]) {
					case 11:
						stopTrack();
						changeState(8, 0, 0);
						break;
					case 12:
						stopTrack();
						if ((menus[menuId][3] & 0x1) != 0) {
							showPrompt(190, 0);
							break;
						} 
						changeState(7, 0, 0);
						break;
					case 14:
						setMenu(11, 64, 50);
						redrawFlags = -1;
						break;
					case 15:
						changeState(13, 0, 0);
						break;
					case 16:
						if (options.enabled) {
							stopTrack();
							changeState(15, 0, 0);
							moreGamesSeen = 1;
							syncRecordStore(true);
						} 
						break;
					case 17:
						showPrompt(189, 0);
						break;
					case 18:
						stopTrack();
						// When hero is non-zero, each choice uses the preset six higher,
						// for example 0 becomes 6.
						if (hero == 0) {
							loadPreset(0);
						} else {
							loadPreset(6);
						} 
						changeState(8, 0, 0);
						break;
					case 19:
						stopTrack();
						if (hero == 0) {
							loadPreset(2);
						} else {
							loadPreset(8);
						} 
						changeState(8, 0, 0);
						break;
					case 20:
						stopTrack();
						if (hero == 0) {
							loadPreset(1);
						} else {
							loadPreset(7);
						} 
						changeState(8, 0, 0);
						break;
					case 21:
						stopTrack();
						if (hero == 0) {
							loadPreset(3);
						} else {
							loadPreset(9);
						} 
						changeState(8, 0, 0);
						break;
					case 22:
						stopTrack();
						if (hero == 0) {
							loadPreset(4);
						} else {
							loadPreset(10);
						} 
						changeState(8, 0, 0);
						break;
					case 23:
						stopTrack();
						if (hero == 0) {
							loadPreset(5);
						} else {
							loadPreset(11);
						} 
						changeState(8, 0, 0);
						break;
					case 24:
						soundEnabled = !soundEnabled;
						if (!soundEnabled) {
							stopTrack();
							break;
						} 
						playTrack(28);
						break;
					case 27:
						showPrompt(190, 0);
						break;
					default:
						break;
				}
		} else {
			updatePrompt();
		} 
		// The confirmation answer is applied only while the cursor is still on the label that
		// asked for it, and promptAnswer is cleared so it cannot fire twice.
		if (menuItems[menuId][menus[menuId][1]] == 17) {
			if (promptAnswer == 2)
				changeState(0, 0, 0); 
			promptAnswer = 0;
		}
		else if (menuItems[menuId][menus[menuId][1]] == 27) {
			if (promptAnswer == 2) {
				resetGame();
				
				syncRecordStore(true);
				
				frameCountdown = 0;
				
				phase = 0;
				
				language = -1;
				
				changeState(17, 0, 0);
			} else {
				if (promptAnswer == 1)
					frameCountdown = 0; 
			} 
			promptAnswer = 0;
		}
		else if (menuItems[menuId][menus[menuId][1]] == 12) {
			if (promptAnswer == 2) {
				resetGame();
				
				syncRecordStore(true);
				
				changeState(7, 0, 0);
				
				frameCountdown = 0;
			} else if (promptAnswer == 1) {
				frameCountdown = 0;
			} 
			promptAnswer = 0;
		} 
		if (redrawNeeded)
			redrawNeeded = false; 
	}

	private static void updateHelpScreen() {
		String msg = "";
		if (phase == 0 || redrawNeeded) {
			if (phase == 0) {
				screenState = 0;
				phase++;
			} 
			// msg is built only on the entry frame or a redraw. On other frames it stays empty,
			// and it is drawn only on page 0.
			msg = new StringBuffer().append("^V.").append(GloftCANI.instance.getAppProperty("MIDlet-Version")).append("^").toString();
			font.reset();
			setTexts(4, 5, 0, 1);
			// 65542 is 0x10006: bit 0x10000 requests one page redraw, and the flag is cleared
			// again after drawing.
			redrawFlags = 65542;
			redrawNeeded = false;
		} 
		playTrack(0);
		if ((redrawFlags & 0x10000) != 0) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
			font.paletteIndex = 1;
			// screenState 0 to 8 shows pages 28 to 36. Reaching 9 leaves the screen.
			font.drawText(g, getTableBytes(0, 28 + screenState), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			if (screenState == 0)
				font.drawText(g, msg, 64, 50, Graphics.VCENTER | Graphics.HCENTER); 
			font.animFrame = 0;
			drawTexts();
			redrawFlags &= 0xFFFEFFFF;
		} 
		if ((pressedKeys & 0x14020) != 0) {
			consumeInput(1);
			screenState++;
			redrawFlags = 65542;
			if (screenState == 8) {
				redrawFlags = 65542;
				setTexts(4, 3, 0, 1);
			} 
			if (screenState == 9) {
				font.animFrame = 0;
				// When previousState is 6, the main menu is re-entered at phase 1, which skips its
				// phase 0 loading.
				changeState(6, (previousState == 6) ? 1 : 0, 0);
			}
		}
		if ((pressedKeys & 0x8000) != 0) {
			consumeInput(1);
			
			font.animFrame = 0;

			changeState(6, (previousState == 6) ? 1 : 0, 0);
		}
	} 

    /**
     * Phase 0 only shows the paused message and advances; later calls turn the pressed keys into
     * one key code for Options.
     */
    private static void updateMoreGames() {
        // INPUT
        if (phase == 0) {
            if (Options.paused) {
                Options.showMessage(getTableString(0, 187));
                phase++;
                return;
            }
        } else {
            // map the pressed key bit to a key code
            int key = 0;
            // Only the first set bit in this order is used; the high bits are tested before bits
            // 1..0x200, and 0x4000 and 0x10000 both give 25.
            if ((pressedKeys & 0x400) != 0) {
                key = 21;
                consumeInput(1);
            } else if ((pressedKeys & 0x800) != 0) {
                key = 32;
                consumeInput(1);
            } else if ((pressedKeys & 0x1000) != 0) {
                key = 23;
                consumeInput(1);
            } else if ((pressedKeys & 0x2000) != 0) {
                key = 24;
                consumeInput(1);
            } else if ((pressedKeys & 0x4000) != 0 || (pressedKeys & 0x10000) != 0) {
                key = 25;
                consumeInput(1);
            } else if ((pressedKeys & 0x8000) != 0) {
                key = 26;
                consumeInput(1);
            } else {
                if ((pressedKeys & 1) != 0) {
                    key = 1;
                    consumeInput(1);
                } else if ((pressedKeys & 2) != 0) {
                    key = 2;
                    consumeInput(1);
                } else if ((pressedKeys & 4) != 0) {
                    key = 3;
                    consumeInput(1);
                } else if ((pressedKeys & 8) != 0) {
                    key = 4;
                    consumeInput(1);
                } else if ((pressedKeys & 0x10) != 0) {
                    key = 5;
                    consumeInput(1);
                } else if ((pressedKeys & 0x20) != 0) {
                    key = 6;
                    consumeInput(1);
                } else if ((pressedKeys & 0x40) != 0) {
                    key = 7;
                    consumeInput(1);
                } else if ((pressedKeys & 0x80) != 0) {
                    key = 8;
                    consumeInput(1);
                } else if ((pressedKeys & 0x100) != 0) {
                    key = 9;
                    consumeInput(1);
                } else if ((pressedKeys & 0x200) != 0) {
                    key = 10;
                    consumeInput(1);
                }
            }
            // capture key pressed
            if (Options.handleKey(key)) {
                consumeInput(1);
                redrawFlags = 14;
                changeState(6, 0, 0);
            }
            if (Options.activeDialog != null) {
                changeState(0, 0, 0);
            }
            Options.paint(g);
        }
    }

    /**
     * Draws the menu page chosen by screenState (0, 1 or 2) and handles its keys; previousState ==
     * 10 selects a mode without name entry that leaves through state 8.
     */
    private static void updateCreation() {
        if (redrawNeeded) {
            redrawNeeded = false;
        }
        // Phase 0 clears the screen, shows the message and returns; phase 1 loads resources and
        // falls through to phase 2, which draws the page background into the back buffer. Later
        // frames skip both.
        if (phase == 0) {
            // screen display phase
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            font.paletteIndex = 1;
            String message = (previousState != 10 ? getTableString(0, 187) : getTableString(1, 219));
            font.drawText(g, message, 64, 135, Graphics.TOP | Graphics.HCENTER);
            phase++;
            return;
        } else if (phase == 1) {
            // String table 0 is loaded only while stringTables[0] is still null.
            if (stringTables[0] == null) {
                openResource("/t" + language, true);
                loadStringTable(0, resourceData[0]);
                closeResource();
            }
            openResource("/d0", true);
            activeEntries = resourceData[16];
            if (previousState != 10) {
                resetSortList();

                activeFlagsMask = 1L;
                hero = 0;

                loadActorSprites();
                // Both slots refer to the same actor.
                actors[1] = actors[0];
                dialogAnimation = new Actor(resourceData[17]);

                outfits[0] = resourceData[18];
                outfits[1] = resourceData[19];
            } else {
                clearRoomData();
                activeFlagsMask = 1L;
                loadActorSprites();
                outfits[0] = extraOutfits[0];
                outfits[1] = extraOutfits[1];
            }
            activeMenu = new Actor(resourceData[9]);
            itemRanges[0] = resourceData[10];
            itemRanges[1] = resourceData[11];
            closeResource();
            if (previousState != 10) {
                openResource("/t" + language, true);
                loadStringTable(4, resourceData[4]);
                closeResource();
            }
            // Old references are cleared and System.gc() run before allocating the new 128x160
            // buffer, so the old image can be reclaimed first.
            if (previousState == 10) {
                backBuffer = null;
                backBufferGraphics = null;
                System.gc();
                backBuffer = Image.createImage(128, 160);
                backBufferGraphics = backBuffer.getGraphics();
                screenState = 1;
                rebuildSpriteLayers();
                // Item 0 maps to slot 6 and item k to slot k - 1.
                if (alternateSet == 0) {
                    cursorSlot = 6;
                } else {
                    cursorSlot = alternateSet - 1;
                }
            } else {
                spriteFlags[124] = 0;
                rebuildSpriteLayers();
                screenState = 0;
                cursorSlot = -1;
            }
            setSubState(0);
            phase++;
        }
        if (phase == 2) {
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 144, 128, 16);
            sprites[125].drawFrame(backBufferGraphics, 2, 64, 80, 0, 0, 0);
            font.paletteIndex = 1;
            int index = 41;
            if (previousState == 10) {
                index = 42;
            }
            font.drawText(backBufferGraphics, getTableBytes(0, index), 3, 13, Graphics.TOP | Graphics.LEFT);
            sprites[125].drawFrame(backBufferGraphics, (previousState == 10) ? 43 : 3 + screenState, 64, 80, 0, 0, 0);
            phase++;
        }
        // -1 enables every section gated by the redrawFlags bit tests below.
        redrawFlags = -1;
        drawRegion(0, 0, 128, 160, 0, 0);
        if ((screenState == 0 || screenState == 1) && previousState != 10) {
            activeMenu.advance();
            activeMenu.paintRelative(g, 0, 105, 37);
        }
        if (screenState == 0) {
            if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
                sprites[125].drawFrame(g, 6, 15 + 40 * subState, 33, 0, 0, 0);
                font.paletteIndex = 1;
                font.drawText(g, getTableBytes(0, 51), 34, 37, Graphics.TOP | Graphics.HCENTER);
                font.drawText(g, getTableBytes(0, 52), 74, 37, Graphics.TOP | Graphics.HCENTER);
            }
            if (subState == 0) {
                drawBlinkPair(49, 82, 57);
                if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
                    for (int i2 = 0; i2 < 2; i2++) {
                        if (i2 == hero) {
                            sprites[125].drawFrame(g, 32, 53 + hero * 12, 52, 0, 0, 0);
                        }
                        sprites[125].drawFrame(g, 7 + i2, 53 + i2 * 12, 52, 0, 0, 0);
                    }
                    font.paletteIndex = 0;
                    font.drawText(g, getTableBytes(0, 39 + hero), 64, 73, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
                    // looks holds 12 bytes per character: six (index, flags) pairs. Bits 4-6
                    // of the first flags byte give a value 0..4; e.g. 0x35 gives 3.
                    int skinTone = (looks[(hero * 6 * 2) + 1] & 0x70) >> 4;
                    if (sprites[4].frameData == null) {
                        spriteFlags[3] = 2;
                        paletteMasks[3] = (short) (gameState != 7 ? 0 : -1);
                        spriteFlags[4] = 2;
                        paletteMasks[4] = (short) (gameState != 7 ? 0 : 63);
                        rebuildSpriteLayers();
                    }
                    for (int i3 = 0; i3 < 5; i3++) {
                        sprites[4].paletteIndex = i3;
                        sprites[4].drawFrame(g, 0, 49 + i3 * 7, 60, 0, 0, 0);
                    }
                    sprites[125].drawFrame(g, 16, 49 + skinTone * 7, 60, 0, 0, 0);
                    font.paletteIndex = 0;
                    font.drawText(g, getTableBytes(0, 54 + skinTone), 64, 73, Graphics.TOP | Graphics.HCENTER);
                }
                drawBlinkPair(43, 87, 60);
            }
        } else if (screenState == 1) {
            if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
                sprites[125].drawFrame(g, 33, 21 + 13 * subState, 33, 0, 0, 0);
                sprites[125].drawFrame(g, 9 + subState, 21 + 13 * subState, 33, 0, 0, 0);
            }
            if (subState == 0) {
                int index;
                if (previousState != 10) {
                    index = 59 + 5 * hero + cursorSlot;
                } else {
                    if (cursorSlot == 6) {
                        index = 43;
                    } else if (cursorSlot == 0) {
                        index = 44 + hero;
                    } else {
                        index = 45 + cursorSlot;
                    }
                }
                font.paletteIndex = 0;
                font.drawText(g, getTableBytes(0, index), 25, 60, Graphics.TOP | Graphics.LEFT);
            } else {
                if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
                    // Entry indexes are relative to itemRanges[character][1]; text for character 0
                    // starts at 69, for character 1 at 134.
                    int menu = looks[hero * 6 * 2 + (subState << 1)] & 0xff;
                    byte[] commandName = getTableBytes(0, (hero == 0 ? 69 : 134) + (menu - (itemRanges[hero][1] & 0xff)));
                    font.paletteIndex = 0;
                    font.drawText(g, commandName, 25, 60, Graphics.TOP | Graphics.LEFT);
                }
                if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
                    // 16 colour swatches in two rows of eight
                    for (int i1 = 0, x1 = 0, y1 = 0; i1 < 16; i1++) {
                        if (i1 > 7) {
                            x1 = -48;
                            y1 = 7;
                        }
                        sprites[3].paletteIndex = i1;
                        sprites[3].drawFrame(g, 0, 42 + x1 + i1 * 6, 80 + y1, 0, 0, 0);
                    }
                    int code = looks[hero * 6 * 2 + (subState << 1) + 1] & 0xf;
                    int y21 = 0, x2 = 0;
                    if (code > 7) {
                        x2 = -48;
                        y21 = 7;
                    }
                    sprites[125].drawFrame(g, 16, 42 + x2 + code * 6, 80 + (y21), 0, 0, 0);
                }
                drawBlinkPair(26, 106, 82);
            }
            if (subState != 5) {
                drawBlinkIcons(64, 53, 71);
            }
        } else if (screenState == 2) {
            if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
                font.drawText(g, getTableBytes(0, 53), 34, 38, Graphics.TOP | Graphics.HCENTER);
            }
            if (redrawFlags == -1 || (redrawFlags & 0x100000) != 0) {
                if (subState == 0) {
                    g.setColor(153);
                    g.fillRect(24, 68, nameCursor * 6, 7);
                    font.paletteIndex = 1;
                } else {
                    font.paletteIndex = 0;
                }
                for (int i1 = 0; i1 <= nameCursor; i1++) {
                    Sprite.setTextRange(i1, i1 + 1);
                    font.drawText(g, playerName, 26 + (i1 * 6), 69, Graphics.TOP | Graphics.HCENTER);
                }
                // blinking text cursor
                if ((lastFrameTime % 1000L) < 500L && subState != 2) {
                    font.paletteIndex = 0;
                    font.drawText(g, "_", 26 + nameCursor * 6, 69, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (redrawFlags == -1 || (redrawFlags & 0x10000) != 0) {
            int index = 182 + screenState;
            if (screenState == 2 && subState == 2) {
                index++;
            }
            if (previousState == 10) {
                index = 186;
            }
            font.paletteIndex = 0;
            font.drawTextBox(g, getTableBytes(0, index), 0, 38, 122, 80, 30, Graphics.VCENTER | Graphics.LEFT);
        }

        drawTexts();
        Actor.playerUnit.advanceFrame(0);
        if (Actor.playerUnit.isMainFrameDone()) {
            // % 4 of a negative int is negative in Java, so absValue gives 0..3 and animations
            // 27..30.
            Actor.playerUnit.setAnim(27 + absValue(rand.nextInt() % 4));
        }
        Actor.playerUnit.paintRelative(g, 0, 15, 136);
        redrawFlags = 1;
        int textEnd = 6, textStart = 4;
        if (screenState == 2 && subState != 2) {
            textEnd = 3;
            textStart = 1;
        } else {
            if (previousState != 10) {
                textEnd = 6;
                textStart = 4;
            } else {
                textEnd = 7;
                textStart = 0;
            }
        }
        setTexts(textStart, textEnd, 0, 1);
        // scroll menus
        int scrollStep = 0;
        if (screenState == 1) {
            // 0x404 and 0x900 give ±2 on page 1; 0x1010 and 0x2040 give ±1 on pages 0 and 1 and
            // override a ±2 set above when both are held.
            if ((pressedKeys & 0x404) != 0) {
                scrollStep = -2;
            }
            if ((pressedKeys & 0x900) != 0) {
                scrollStep = 2;
            }
        }
        if (screenState == 0 || screenState == 1) {
            if ((pressedKeys & 0x1010) != 0) {
                scrollStep = -1;
            }
            if ((pressedKeys & 0x2040) != 0) {
                scrollStep = 1;
            }
        }

        if ((pressedKeys & 0x10000) != 0) {
            consumeInput(1);
            if (previousState == 10) {
                changeState(8, 0, 0);
            } else {
                if (screenState == 2 && subState != 2) {
                    setSubState(2);
                } else {
                    // A typed name is kept only when it is non-empty, does not start with 0x21
                    // (the initial byte of playerName) and page 2 is shown; otherwise the
                    // character's default name is used.
                    if (playerName != null && playerName.length != 0 && playerName[0] != 0 && playerName[0] != 0x21
                            && screenState != 0 && screenState != 1) {
                        // nameCursor indexes the last letter, so it is counted only when set.
                        // Example: "AB" with nameCursor 1 on 'B' keeps 2 bytes.
                        if (playerName[nameCursor] != 0) {
                            nameCursor++;
                        }
                        byte[] text = new byte[nameCursor];
                        System.arraycopy(playerName, 0, text, 0, nameCursor);
                        playerName = text;
                    } else {
                        playerName = getTableBytes(0, 37 + hero);
                    }
                    // Menu resources are released and references dropped before the game is reset
                    // and state 10 entered.
                    closeResource();
                    spriteFlags[124] = 2;
                    rebuildSpriteLayers();
                    activeMenu = null;
                    outfits[0] = null;
                    outfits[1] = null;
                    itemRanges[0] = null;
                    itemRanges[1] = null;
                    cursorData[0] = (byte) -1;
                    cursorData[1] = (byte) -1;
                    setSubState(0);
                    stopTrack();
                    resetGame();
                    syncRecordStore(true);
                    startSequence(1);
                    changeState(10, 0, 0);
                    runSequenceStep();

                }
            }
        }
        if ((pressedKeys & 0x8000) != 0) {
            consumeInput(1);
            if (previousState != 10) {
                if (screenState == 0 && subState == 0) {
                    changeState(6, 0, 0);
                } else if (screenState == 2 && subState == 0) {
                    nameCursor = 0;
                    playerName[nameCursor] = 0;
                    setSubState(1);
                } else if (screenState == 2 && subState == 1) {
                    if (nameCursor > 0) {
                        // With a letter tap still pending (frameCountdown nonzero), or at the last
                        // position 11 holding a letter, only the current letter is cleared and the
                        // position is kept.
                        if (frameCountdown == 0 && (nameCursor != 11 || playerName[nameCursor] == 0)) {
                            nameCursor--;
                        } else {
                            frameCountdown = 0;
                        }
                        playerName[nameCursor] = 0;
                    }
                } else {
                    if (screenState == 0 || screenState == 1) {
                        setSubState(subState - 1);
                    } else {
                        setSubState(-1);
                    }
                    if (subState == -1) {
                        screenState--;
                        // Going back past row 0 lands on the last row of the previous page: row 1
                        // for page 0, row 5 for page 1.
                        setSubState(2 + screenState * 4 - 1);
                        phase = 2;
                    }
                }
            }
        }
        // Once frameCountdown is 1 the pending letter is accepted: the position advances and is
        // cleared so the next tap starts a new letter. Capped at 11, the last index of the 12-byte
        // name buffer.
        if (frameCountdown == 1 && nameCursor < 11) {
            nameCursor++;
            playerName[nameCursor] = 0;
        }
        if (screenState == 2 && (pressedKeys & 0x3fc) != 0 && subState != 2) {
            if (subState == 0) {
                nameCursor = 0;
                playerName[nameCursor] = 0;
                setSubState(1);
            }
            // multi-tap text entry: each key cycles through its group of letters
            byte base = 0x41;
            int limit = 3;
            for (int i1 = 0; i1 < 8; i1++) {
                limit = 3;
                if (i1 == 5 || i1 == 7) {
                    limit = 4;
                }
                if ((pressedKeys & (4 << i1)) != 0) {
                    break;
                }
                base += limit;
            }
            // An empty position takes the group's first letter; a letter from another group moves
            // to the next position (never past index 11); the same group cycles, e.g. A, B, C, A.
            if (playerName[nameCursor] == 0) {
                playerName[nameCursor] = base;
            } else if (playerName[nameCursor] < base || playerName[nameCursor] >= base + limit) {
                if (nameCursor < 11) {
                    nameCursor++;
                    playerName[nameCursor] = base;
                }
            } else {
                playerName[nameCursor]++;
                if (playerName[nameCursor] >= base + limit) {
                    playerName[nameCursor] = base;
                }
            }
            frameCountdown = 25;
            consumeInput(1);
        } else if ((pressedKeys & 0x4020) != 0 && previousState != 10) {
            consumeInput(1);
            if (screenState == 0 || screenState == 1) {
                setSubState(subState + 1);
                // Page 0 has rows 0..1 and page 1 rows 0..5 (2 + screenState * 4 rows); passing the
                // last row moves to the next page, and phase 2 redraws its background.
                if (subState == 2 + screenState * 4) {
                    screenState++;
                    if (screenState == 2) {
                        // The default name is copied into a 12-byte buffer with the entry position
                        // just past it; entry code below indexes 0..11, so the default must be at
                        // most 11 bytes.
                        byte[] text = getTableBytes(0, 37 + hero);
                        nameCursor = text.length;
                        playerName = new byte[12];
                        System.arraycopy(text, 0, playerName, 0, text.length);
                    }
                    // First entry to page 1 in the normal mode: slot 4 with a step of -2 makes the
                    // scroll code below move to slot (4 - 1 + slotCount) % slotCount = 3 and load
                    // that slot's commands into the sheet.
                    if (screenState == 1 && cursorSlot == -1) {
                        cursorSlot = 4;
                        scrollStep = -2;
                    }
                    setSubState(0);
                    phase = 2;

                }
            }
        } else if ((pressedKeys & 0x4020) != 0 && previousState == 10) {
            consumeInput(1);
            changeState(8, 0, 0);
        }
        if (scrollStep != 0) {
            consumeInput(1);
            if (screenState == 0) {
                if (subState == 0) {
                    // Parsed as (hero + 1) & 1, so any step toggles between
                    // characters 0 and 1 regardless of direction.
                    hero = hero + 1 & 1;
                    Actor.playerUnit.direction = hero;
                    // Old frame ids are flagged 7 and the layers rebuilt before frameIds are
                    // overwritten, then the new ids are set up; the other scroll branches keep the
                    // same order.
                    for (int i2 = 0; i2 < 8; i2++) {
                        spriteFlags[Actor.playerUnit.frameIds[i2]] = 7;
                    }
                    rebuildSpriteLayers();
                    for (int i3 = 0; i3 < 8; i3++) {
                        int index = (hero == 0 ? 6 : 74);
                        int active = 1;
                        if (i3 == 0) {
                            spriteFlags[index] = 2;
                            paletteMasks[index] = 1;
                        } else {
                            if (i3 == 7) {
                                index = Actor.playerUnit.frameIds[i3];
                                active = 1;
                            } else {
                                active = i3;
                                index = looks[(hero * 6 * 2) + ((active - 1) << 1)] & 255;
                            }
                            int flags = looks[(hero * 6 * 2) + ((active - 1) << 1) + 1];
                            Actor.playerUnit.params[i3] = (byte) assignSpriteSlot(index, flags);
                        }
                        Actor.playerUnit.frameIds[i3] = (short) index;
                    }
                    cursorSlot = -1;
                } else if (subState == 1) {
                    for (int i4 = 0; i4 < 7; i4++) {
                        spriteFlags[Actor.playerUnit.frameIds[i4 + 1]] = 7;
                    }
                    rebuildSpriteLayers();
                    for (int i5 = 0; i5 < 7; i5++) {
                        spriteFlags[Actor.playerUnit.frameIds[i5 + 1]] = 2;
                        if (i5 != 6) {
                            int tone = ((looks[(hero * 6 * 2) + (i5 << 1) + 1] & 0x70) >> 4);
                            // The step is ±1 here; adding 5 keeps the value in 0..4, e.g. 0 - 1 +
                            // 5 = 4.
                            tone = (tone + scrollStep + 5) % 5;
                            looks[(hero * 6 * 2) + (i5 << 1) + 1] &= ~0x70;
                            looks[(hero * 6 * 2) + (i5 << 1) + 1] |= (tone << 4);
                        } else {
                            looks[(hero * 6 * 2) + (i5 << 1) + 1] = looks[(hero * 6 * 2) + 1];
                        }
                        int flags = looks[(hero * 6 * 2) + (i5 << 1) + 1];
                        Actor.playerUnit.params[i5] = (byte) assignSpriteSlot(Actor.playerUnit.frameIds[i5 + 1], flags);
                    }

                }

            } else if (screenState == 1) {
                // Row 0 picks a slot and reacts only to ±2 steps; ±1 is ignored.
                if (subState == 0 && (scrollStep / 2) != 0) {
                    int slotCount = outfits[0].length / 10;
                    if (previousState == 10) {
                        slotCount++;
                        // skip slots whose bit is not set in the mask
                        do {
                            // Adding slotCount keeps the left operand non-negative when stepping
                            // back. unlockedOutfits must have at least one bit set below slotCount,
                            // or this loop does not end; with unlockedOutfits at 64 only slot 6
                            // passes.
                            cursorSlot = (cursorSlot + (scrollStep / 2) + slotCount) % slotCount;
                        } while ((unlockedOutfits & (1 << cursorSlot)) == 0);
                        // Slot 6 maps to item 0 and slot k to item k + 1, the inverse of the
                        // mapping set in phase 1.
                        if (cursorSlot == 6) {
                            alternateSet = 0;
                        } else {
                            alternateSet = cursorSlot + 1;
                        }
                    } else {
                        cursorSlot = (cursorSlot + (scrollStep / 2) + slotCount) % slotCount;
                    }
                    for (int i6 = 2; i6 < 7; i6++) {
                        spriteFlags[Actor.playerUnit.frameIds[i6]] = 7;
                    }
                    for (int i1 = 0; i1 < 5; i1++) {
                        int cmd;
                        int colour;
                        // In mode 10 the extra slot 6 shows the character's own sheet entries
                        // instead of level data.
                        if (previousState == 10 && cursorSlot == 6) {
                            int offset = hero * 6 * 2 + (i1 + 1) * 2;
                            cmd = looks[offset] & 255;
                            colour = looks[offset + 1] & 15;
                        } else {
                            int offset = cursorSlot * 5 * 2 + i1 * 2;
                            cmd = outfits[hero][offset] & 255;
                            colour = outfits[hero][offset + 1] & 15;
                        }
                        spriteFlags[cmd] = 2;
                        Actor.playerUnit.frameIds[i1 + 2] = (short) cmd;
                        int flags;
                        // In the normal mode the slot's commands and colours are written into the
                        // sheet; in mode 10 they are only shown and the sheet keeps its bytes.
                        if (previousState != 10) {
                            looks[hero * 6 * 2 + (i1 + 1) * 2 + 1] &= ~15;
                            looks[hero * 6 * 2 + (i1 + 1) * 2 + 1] |= colour;
                            looks[hero * 6 * 2 + (i1 + 1) * 2] = (byte) cmd;
                            flags = looks[hero * 6 * 2 + (i1 + 1) * 2 + 1];
                        } else {
                            flags = looks[hero * 6 * 2 + (i1 + 1) * 2 + 1] & ~15 | colour;
                        }
                        Actor.playerUnit.params[i1 + 2] = (byte) assignSpriteSlot(cmd, flags);
                    }
                } else if (subState > 0) {
                    int offset = hero * 6 * 2 + (subState << 1);
                    if ((scrollStep / 2) != 0) {
                        spriteFlags[Actor.playerUnit.frameIds[subState + 1]] = 7;
                        int index = looks[offset] & 0xff;
                        byte flags = looks[offset + 1];
                        int first = itemRanges[hero][subState] & 0xff;
                        int last = itemRanges[hero][subState + 1] & 0xff;
                        int base;
                        // step within [first, last) until an entry with a name is found
                        do {
                            base = (hero == 0 ? 69 : 134);
                            // Wraps inside [first, last); adding last - first keeps the left
                            // operand of % non-negative. Example: first 10, last 14, index 10,
                            // step -1 gives 10 + (10 - 1 - 10 + 4) % 4 = 13. The range must hold
                            // at least one entry with text, or this loop does not end.
                            index = first + (index + scrollStep / 2 - first + last - first) % (last - first);
                        } while (getTableBytes(0, base + index - (itemRanges[hero][1] & 0xff)).length < 1);
                        looks[offset] = (byte) index;
                        Actor.playerUnit.frameIds[subState + 1] = (short) index;
                        Actor.playerUnit.params[subState + 1] = (byte) assignSpriteSlot(index, flags);
                    } else {
                        // attribute change
                        int index = looks[offset] & 0xff;
                        int swatch = (looks[offset + 1] & 0xf);
                        // The step is ±1 here since ±2 takes the branch above; adding 16 keeps
                        // 0..15, e.g. 0 - 1 + 16 = 15.
                        swatch = (swatch + scrollStep + 16) % 16;
                        looks[offset + 1] &= ~0x0F;
                        looks[offset + 1] |= swatch;
                        Actor.playerUnit.params[subState + 1] = (byte) assignSpriteSlot(index, looks[hero * 6 * 2 + (subState << 1) + 1]);
                    }

                }
            }
            rebuildSpriteLayers();
        }
    }

    /**
     * The width is progress * 118 / max pixels, e.g. 50 of 100 gives 59; max must be nonzero.
     */
    private static void drawProgressBar(int progress, int max) {
        g.setColor(0xff0000);
        g.fillRect(5, 152, progress * 118 / max, 1);
    }

    private static void loadRoom() {
        // clock[1] counts minutes, so 1290 gives hour 21. Night is before 07:00 or from 20:00 on.
        int hour = (clock[1] / 60) % 24;

        if (!(hour < 20 && hour >= 7))
            isNight = true;
        else
            isNight = false;

        if (phase == 0 || redrawNeeded) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            stopTrack();
            // redrawNeeded repeats phases 0 and 1 without advancing phase.
            if (phase == 0)
                phase++;
        }

        if (phase == 1 || redrawNeeded) {
            // Sprite 135 is enabled only for this screen. After drawing it is switched to 6, the
            // value clearRoomData gives to entries it drops.
            spriteFlags[135] = 2;
            paletteMasks[135] = 1;
            rebuildSpriteLayers();
            openResource(new StringBuffer().append("/t").append(language).toString(), true);
            loadStringTable(3, resourceData[3]);
            closeResource();
            sprites[135].drawFrame(g, 0, 64, 0, 0, 0, 0);
            font.paletteIndex = 1;
            // nextInt() % 50 can be negative, so absValue keeps the index in 0..49.
            font.drawTextBox(g, getTableBytes(3, 0 + absValue(rand.nextInt() % 50)), 0, 64, 70, 118, 80, Graphics.TOP | Graphics.HCENTER);
            font.drawText(g, getTableBytes(1, 219), 64, 140, Graphics.TOP | Graphics.HCENTER);
            unloadStringTable(3);
            spriteFlags[135] = 6;
            rebuildSpriteLayers();
            redrawNeeded = false;
            if (phase == 1) {
                phase++;
            }
        }

        if (phase == 2) {
            if (runningSequence == 0 && (menuItems[0][menus[0][1]] != 13 || menuItems[10][menus[10][1]] != 18))
                syncRecordStore(true);
            unloadStringTable(0);
            clearRoomData();
            phase++;
        } else if (phase == 3) {
            phase++;
        } else {
            if (phase == 4) {
                openResource("/r0", true);

                // Each room owns two consecutive records in "/r0": record 2n builds an Actor, and
                // record 2n+1 holds the tables parsed below.
                int roomRecord = (currentRoom << 1), off = 0;
                // constructed only for its side effects
                new Actor(resourceData[roomRecord++]);
                // Both tables are sized from byte 0. Only the second read advances off.
                roomEvents[0] = new byte[(int) resourceData[roomRecord][0] & 0xFF][];
                roomEvents[1] = new byte[(int) resourceData[roomRecord][off++] & 0xFF][];

                for (int i = 0; i < roomEvents[0].length; i++)
                    for (int j = 0; j < 2; j++) {
                        // Each event has two length-prefixed blobs: its condition list and its
                        // script. Lengths are read signed, so each blob holds at most 127 bytes.
                        roomEvents[j][i] = new byte[(int) resourceData[roomRecord][off++]];
                        System.arraycopy(resourceData[roomRecord], off, roomEvents[j][i], 0, roomEvents[j][i].length);
                        off += roomEvents[j][i].length;
                    }

                // With no saved state for this room and no dialog, the setup pass builds
                // activeEntries and activeFlagsMask itself. Otherwise both are read from the
                // record below.
                if (runningSequence == 0 && roomStates[currentRoom] == -1) {
                    freshStart = false;
                    doneMask = 0;

                    runEvents(1);
                } else
                    freshStart = true;

                byte ncount = resourceData[roomRecord][off++];

                if (runningSequence != 0 || roomStates[currentRoom] != -1)
                    activeFlagsMask = readLong(resourceData[roomRecord], off + (((int) roomStates[currentRoom]) << 3));

                // The mask block is skipped by its full size whether or not a mask was read.
                off += (ncount << 3);

                int nEntries = resourceData[roomRecord][off++] & 0xFF;

                if (runningSequence != 0 || roomStates[currentRoom] != -1) {
                    // Five bytes per entry, in the layout loadActorSprites expects.
                    activeEntries = new byte[nEntries * 5];
                    System.arraycopy(resourceData[roomRecord], off, activeEntries, 0, activeEntries.length);
                }

                off += (nEntries * 5);

                obstacles = new byte[resourceData[roomRecord][off++]][];

                for (int i = 0; i < obstacles.length; i++) {
                    obstacles[i] = new byte[resourceData[roomRecord][off++]];
                    System.arraycopy(resourceData[roomRecord], off, obstacles[i], 0, obstacles[i].length);
                    off += obstacles[i].length;
                }

                hotspots = new byte[resourceData[roomRecord][off++]][];
                for (int i = 0; i < hotspots.length; i++) {
                    hotspots[i] = new byte[resourceData[roomRecord][off++]];
                    System.arraycopy(resourceData[roomRecord], off, hotspots[i], 0, hotspots[i].length);
                    off += hotspots[i].length;
                }

                // Table C has no count byte and always matches table B's count.
                hotspotData = new byte[hotspots.length][];
                for (int i = 0; i < hotspotData.length; i++) {
                    hotspotData[i] = new byte[resourceData[roomRecord][off++]];
                    System.arraycopy(resourceData[roomRecord], off, hotspotData[i], 0, hotspotData[i].length);
                    off += hotspotData[i].length;
                }

                actionData = new byte[resourceData[roomRecord][off++]][];
                for (int i = 0; i < actionData.length; i++) {
                    actionData[i] = new byte[resourceData[roomRecord][off++]];
                    System.arraycopy(resourceData[roomRecord], off, actionData[i], 0, actionData[i].length);
                    off += actionData[i].length;
                }

                closeResource();

                phase++;
            } else {
                if (phase == 5) {

                    openResource("/d0", true);

                    // Must follow phase 4, which fills activeEntries and activeFlagsMask.
                    loadActorSprites();

                    dialogAnimation = new Actor(resourceData[17]);
                    closeResource();

                    openResource(new StringBuffer().append("/t").append(language).toString(), true);

                    // Tables 4..3+chapter hold the earlier chapters' texts and are dropped; the
                    // current chapter's table comes right after them.
                    for (int i = 0; i < chapter; i++) {
                        unloadStringTable(4 + i);
                    }

                    loadStringTable(4 + chapter, resourceData[4 + chapter]);

                    closeResource();

                    phase++;
                } else {
                    if (phase == 6) {

                        int spriteId;
                        spriteFlags[125] = 2;
                        paletteMasks[125] = 1;

                        for (int i = 0; i < 9; i++) {
                            spriteFlags[126 + i] = 2;
                            paletteMasks[126 + i] = 1;
                        }

                        // Both branches take the second byte of sheet entry 1 for unit hero.
                        // For hero 1, looks is read at index 15.
                        if (alternateSet != 0)
                            spriteId = extraOutfits[hero][(alternateSet - 1) * 5 * 2 + 1];
                        else
                            spriteId = looks[hero * 6 * 2 + 2 + 1] & 0xFF;
                        assignSpriteSlot(hero == 0 ? 26 : 87, spriteId);

                        rebuildSpriteLayers();

                        // scrolling buffer
                        backBuffer = Image.createImage(cameraBounds[2][2] - cameraBounds[2][0], cameraBounds[2][3] - cameraBounds[2][1]);
                        backBufferGraphics = backBuffer.getGraphics();

                        backBufferStale = true;

                        for (int i = 0; i < cameraBounds[1].length; i++)
                            cameraBounds[3][i] = cameraBounds[1][i];

                        if (goalRoom == currentRoom)
                            goalRoom = 0;

                        setSubState(0);

                        if (runningSequence == 0 && roomStates[currentRoom] == -1)
                            runEvents(2);

                        Actor.playerUnit.selectTarget(Actor.playerUnit.xs[0], Actor.playerUnit.ys[0]);

                        releaseTrack(0);
                        phase++;
                    } else {
                        if (phase == 7) {
                            font.paletteIndex = 1;

                            g.setColor(0);
                            g.fillRect(0, 138, 128, 10);
                            // Shows the prompt during the first half of each second, so it blinks.
                            if (lastFrameTime % 1000L < 500L)
                                font.drawText(g, getTableBytes(1, 218), 64, 140, Graphics.TOP | Graphics.HCENTER);

                            if ((pressedKeys & 0x14020) != 0) {
                                changeState(10, 0, 0);
                                if (currentRoom == 3)
                                    playTrack(16);
                                else if (currentRoom == 18)
                                    playTrack(14);
                                else if (currentRoom == 4)
                                    playTrack(18);
                                else if (currentRoom == 15)
                                    playTrack(15);
                                else if (currentRoom == 6)
                                    playTrack(13);
                                else if (currentRoom == 8)
                                    playTrack(17);
                                consumeInput(3);
                                startTransition(13);
                                setTexts(200, 200, 1, 0);
                            }
                        }
                    }
                }
            }
        }

        if (redrawNeeded)
            redrawNeeded = false;
        // Phase counts up to 7, the same total passed to the progress bar.
        drawProgressBar(phase, 7);
    }

    private static void runEvents(int mode) {
        int bestPriority = 0;

        for (int i = 0; i < roomEvents[0].length; i++) {
            // doneMask is an int, so only events 0..31 get distinct bits; larger indices wrap the
            // shift.
            if ((doneMask & (1 << i)) != 0)
                continue;

            boolean ok = true;
            int c, v, v2, pr = 0;

            // Conditions are read as (type, value) byte pairs. Type 1 takes one extra byte, type 2
            // peeks at one without consuming it, and any other type consumes just its pair.
            scan:
            for (int j = 0; j < roomEvents[0][i].length; ) {
                v = roomEvents[0][i][j++];
                v2 = roomEvents[0][i][j++] & 0xFF;

                switch (v) {
                    case 3: {
                        pr = v2;

                        // bestPriority is a running maximum over every scanned event, failing ones
                        // included. An event therefore fires only if no earlier event had a higher
                        // type-3 value. Events without type 3 keep pr at 0.
                        if (pr > bestPriority)
                            bestPriority = pr;

                        break;
                    }

                    case 1: {
                        c = roomEvents[0][i][j++] & 0xFF;
                        int clk = (clock[1] / 60) % 24;

                        // Hour window [v2, c) that may wrap past midnight. For v2=22, c=6, c
                        // becomes 30. A clock hour of 2 becomes 26, and 22 <= 26 < 30 passes.
                        if (c < v2)
                            c += 24;

                        if (clk < v2)
                            clk += 24;

                        if (!(v2 <= clk && c > clk)) {
                            ok = false;
                            break scan;
                        }
                        break;
                    }

                    case 2: {
                        c = roomEvents[0][i][j] & 0xFF;

                        // storyProgress must lie in [v2, c] inclusive. Because the scan stops
                        // here, a type-2 condition has to be the last entry.
                        if (v2 > storyProgress || c < storyProgress)
                            ok = false;
                        // a range condition ends the scan
                        break scan;
                    }
                }
            }

            if (ok) {
                if (pr == bestPriority) {
                    doneMask |= (1 << i);
                    runEvent(i, mode);
                }
            }
        }
    }

    private static void runEvent(int event, int mode) {
        // Mode 1 is the setup pass. Modes 2 and 3 run actions. Any other mode steps over every
        // byte without reading arguments.
        for (int i = 0; i < roomEvents[1][event].length; ) {
            byte op = roomEvents[1][event][i++];

            if (mode == 1) {
                // In setup only ops 4 and 6 may run. Any other op clears the event's done bit so
                // runEvents can pick it up again in a later pass.
                if (op != 4 && op != 6) {
                    doneMask &= ~(1 << event);
                    return;
                }

                switch (op) {
                    case 4: {
                        byte unitCount = roomEvents[1][event][i++];

                        activeEntries = new byte[unitCount * 5];
                        activeFlagsMask = 0L;

                        // Each entry takes five script bytes: an id, then four bytes stored at
                        // offsets 3, 4, 2, 1 in that order. loadActorSprites reads 3 and 4 as
                        // halved coordinates.
                        for (int j = 0; j < unitCount; j++) {
                            activeFlagsMask |= (1 << j);

                            int unit = resolveUnit(roomEvents[1][event][i++]);

                            activeEntries[j * 5] = (byte) unit;
                            activeEntries[j * 5 + 3] = roomEvents[1][event][i++];
                            activeEntries[j * 5 + 4] = roomEvents[1][event][i++];
                            activeEntries[j * 5 + 2] = roomEvents[1][event][i++];
                            activeEntries[j * 5 + 1] = roomEvents[1][event][i++];
                        }
                        continue;
                    }

                    case 6: {
                        byte placeCount = roomEvents[1][event][i++];
                        byte from = roomEvents[1][event][i++];
                        byte to = roomEvents[1][event][i++];

                        for (int v = 0; v < 47; v++) {
                            boolean ok = true;

                            // Picks a value in [from, to) that differs from
                            // chosenUnits[0..placeCount-1], with up to 47 tries. If every try
                            // collides, the last draw is kept. to must differ from from, or the
                            // modulo divides by zero.
                            chosenUnits[placeCount] = (byte) (from + absValue(rand.nextInt() % (to - from)));

                            for (int j = 0; j < placeCount; j++) {
                                if (chosenUnits[placeCount] == chosenUnits[j])
                                    ok = false;
                            }

                            if (ok)
                                break;
                        }
                        continue;
                    }

                    default:
                        continue;
                }
            }

            if (mode != 2 && mode != 3)
                continue;

            // When freshStart is set, reaching op 4 or 6 undoes the done bit and stops the script.
            if (freshStart && (op == 4 || op == 6)) {
                doneMask &= ~(1 << event);
                return;
            }

            switch (op) {
                case 1: {
                    int unit = resolveUnit(roomEvents[1][event][i++]);

                    if (unit >= 2 && unit < 47 && actors[unit] != null
                            && (actors[unit].flags[0] & 4) != 0) {
                        if (mode == 3) {
                            actors[unit].targetX = actors[unit].anchorX;
                            actors[unit].targetY = actors[unit].anchorY;
                            // Coordinates are stored halved in one byte and doubled here. A byte
                            // of 60 becomes 120, so the range is 0..510.
                            actors[unit].xs[0] = (entryPoints[currentRoom << 1] & 0xFF) << 1;
                            int oldY = actors[unit].ys[0];
                            actors[unit].ys[0] = (entryPoints[(currentRoom << 1) + 1] & 0xFF) << 1;
                            resortSlot(actors[unit].sortSlot, actors[unit].ys[0] - oldY > 0);
                            Actor.moveTimer = 100;
                            actors[unit].state = 8;
                        }
                        // Op 1 only acts on units with flag 4 set and always clears that flag. In
                        // mode 3 the unit is also placed at the room's entry point from entryPoints
                        // and sent toward its anchor.
                        actors[unit].flags[0] &= ~4;
                    }
                    continue;
                }

                case 2: {
                    int unit = resolveUnit(roomEvents[1][event][i++]);

                    if (unit >= 2 && unit < 47 && actors[unit] != null
                            && (actors[unit].flags[0] & 4) == 0) {
                        // Op 2 only acts on units without flag 4. Mode 2 just sets the flag. Mode
                        // 3 walks the unit toward the entry point without setting it.
                        if (mode == 2) {
                            actors[unit].flags[0] |= 4;
                            continue;
                        }
                        actors[unit].targetX = (entryPoints[currentRoom << 1] & 0xFF) << 1;
                        actors[unit].targetY = (entryPoints[(currentRoom << 1) + 1] & 0xFF) << 1;
                        Actor.moveTimer = 100;
                        actors[unit].state = 7;
                    }
                    continue;
                }

                case 3:
                    closedRooms |= 1;
                    continue;

                case 4:
                case 6:
                    if (mode == 3)
                        changeState(8, 0, 0);
                    return;

                case 5: {
                    int unit = resolveUnit(roomEvents[1][event][i++]);

                    if (unit >= 2 && unit < 47 && actors[unit] != null) {
                        actors[unit].xs[0] = (roomEvents[1][event][i++] & 0xFF) << 1;
                        actors[unit].ys[0] = (roomEvents[1][event][i++] & 0xFF) << 1;
                        continue;
                    }
                    // Skipping the two argument bytes keeps the script stream aligned when the
                    // unit is absent or out of the 2..46 range.
                    i += 2;
                    continue;
                }

                case 7: {
                    int unit = resolveUnit(roomEvents[1][event][i++]);

                    if (unit >= 2 && unit < 47 && actors[unit] != null) {
                        actors[unit].targetX = (roomEvents[1][event][i++] & 0xFF) << 1;
                        actors[unit].targetY = (roomEvents[1][event][i++] & 0xFF) << 1;
                        actors[unit].state = 9;
                        actors[unit].flags[0] &= ~4;
                        Actor.moveTimer = 100;
                        continue;
                    }
                    i += 2;
                    continue;
                }

                case 8: {
                    int unit = resolveUnit(roomEvents[1][event][i++]);

                    if (unit >= 2 && unit < 47 && actors[unit] != null) {
                        actors[unit].setAnim(roomEvents[1][event][i++] & 0xFF);
                        // flags[0] is replaced whole, not merged.
                        actors[unit].flags[0] = (short) roomEvents[1][event][i++];
                        continue;
                    }
                    i += 2;
                    continue;
                }

                default:
                    continue;
            }
        }
    }

    private static void updateDayNightFlags() {
        int clk = (clock[1] / 60) % 24;

        // Bit 8 is set outside 08:00..22:59, and bit 0x80000 outside 08:00..19:59.
        if (clk <= 22 && clk >= 8)
            closedRooms &= ~8;
        else
            closedRooms |= 8;

        if (clk <= 19 && clk >= 8)
            closedRooms &= ~0x80000;
        else
            closedRooms |= 0x80000;

        // Only room 3 sets menu bit 2: from 10 to 14, or from 14 to 22 when chapter is 1.
        if (clk >= 10 && clk < 14 && currentRoom == 3)
            menuState |= 2;
        else if (clk >= 14 && clk < 22 && currentRoom == 3 && chapter == 1)
            menuState |= 2;
        else
            menuState &= ~2;
    }

    private static int getRank(int unit) {
        int add = 0;

        // Counts leading entries not above unit, assuming the map is ascending. For {5, 10, 20}
        // and 12 it returns 2.
        for (; add < rankThresholds.length && unit >= rankThresholds[add]; add++);

        return add;
    }

    public static boolean isFeatureEnabled(int num) {
        int flags0 = (hero == 0 ? -634362560 : 630032952),
                flags1 = (hero == 0 ? 4 : 8);

        // Treats the two ints as one 64-bit set: bits 0..31 come from flags0 and 32 upward from
        // flags1.
        return ((num < 32 ? (flags0 >> num) : (flags1 >> (num - 32))) & 0x1) == 1;
    }

    private static int resolveUnit(int unit) {
        // Ids 47..51 are placeholders for the values chosen by script op 6 in chosenUnits[0..4].
        if (unit >= 47 && unit <= 51)
            unit = chosenUnits[unit - 47];

        // With hero 1, ids 0, 32 and 34 move up by one. loadActorSprites applies the same
        // rule.
        if ((unit == 32 || unit == 34 || unit == 0)
                && hero == 1)
            unit++;

        return unit;
    }

    private static void loadActorSprites() {
        if (sprites[3] == null) {
            spriteFlags[3] = 2;
            // Set only the first time, while sprite 3 is still null.
            paletteMasks[3] = gameState != 7 ? (short) 0 : (short) -1;

            spriteFlags[4] = 2;
            paletteMasks[4] = gameState != 7 ? (short) 0 : (short) 63;
        }

        // The same template record is rewritten for every unit before each Actor is built from it.
        byte[] temp = resourceData[8];
        int unit, idxFlags;

        for (int i = 0; i < 64; i++) {
            // Bits above 31 are tested here, but script op 4 sets them with an int shift.
            if ((activeFlagsMask & (1L << i)) != 0L) {
                idxFlags = i * 5;

                unit = (int) activeEntries[idxFlags];

                if (hero == 1 && (unit == 0 || unit == 32 || unit == 34))
                    unit++;

                temp[3] &= ~7;
                // Only the low three bits are replaced. The entry byte is ORed unmasked, so it
                // must be 0..7.
                temp[3] |= (activeEntries[idxFlags + 1]);

                temp[6] = activeEntries[idxFlags + 2];

                writeShort(temp, 7, (short) ((activeEntries[idxFlags + 3] & 0xFF) << 1));
                writeShort(temp, 9, (short) ((activeEntries[idxFlags + 4] & 0xFF) << 1));

                for (int k = 0; k < 6; k++) {
                    // Units 0 and 1 take entries 1..5 from the alternate sheet when one is
                    // selected, with the high bit set on the second byte. Entry 0 always comes
                    // from looks.
                    if ((unit == 0 || unit == 1) && (alternateSet != 0) && k != 0) {
                        temp[12 + 3 * k] = extraOutfits[unit][(alternateSet - 1) * 5 * 2 + ((k - 1) << 1)];
                        temp[13 + 3 * k] = (byte) (extraOutfits[unit][(alternateSet - 1) * 5 * 2 + ((k - 1) << 1) + 1] | 128);
                    } else {
                        temp[12 + 3 * k] = looks[unit * 6 * 2 + (k << 1)];
                        temp[13 + 3 * k] = looks[unit * 6 * 2 + (k << 1) + 1];
                    }
                }

                if (unit == 0 || unit == 1) {
                    temp[5] = (byte) (hero == 0 ? 6 : 74);
                    temp[0] = 1;
                } else {
                    temp[5] = (byte) (((int) temp[12] & 0xFF) == 7 ? 6 : 74);
                    temp[0] = 3;
                }

                temp[31] = temp[13];

                actors[unit] = new Actor(temp);

                lastLinkedActor.unitId = unit;

                lastLinkedActor.rank = getRank(unit);
            }
        }
    }

    private static void clearRoomData() {
        for (int i = 0; i < spriteFlags.length; i++) {
            // Entries in state 1 are moved to 6 except the listed ones. Entries 7, 72, 73, 75 and
            // 123 are then forced to 7 regardless.
            if (spriteFlags[i] == 1 && i != 1 && i != 3 && i != 4 && i != 5
                    && i != 124 && i != 125)
                spriteFlags[i] = 6;

            if (i == 7 || i == 72 || i == 75 || i == 123 || i == 73)
                spriteFlags[i] = 7;
        }

        rebuildSpriteLayers();

        clearActorList();
        resetSortList();

        obstacles = hotspots = hotspotData = actionData = null;

        Actor.actionIndex = -1;
        Actor.focusUnit = null;
        redrawFlags = 0;
        actionTimer = 0;
        Actor.greetedUnits = 0L;

        // References are dropped before System.gc() so the back buffer can be reclaimed.
        backBuffer = null;
        backBufferGraphics = null;
        Sprite.cacheEnabled = false;
        System.gc();
    }

    private static void updateRoom() {
        int tickedThisFrame = 0;
        dirtyCount = 0;
        if (redrawNeeded) {
            changeState(12, 0, 0);
            redrawNeeded = false;
            return;
        }
        if (previousState == 12 && (subState == 1 || subState == 3)) {
            Actor.playerUnit.selectTarget(Actor.playerUnit.xs[0], Actor.playerUnit.ys[0]);
            setSubState(0);
        }
        if (subState == 0) {
            boolean secondElapsed = false;
            int elapsed;
            // Only frame gaps under 1000 ms are added to the accumulator, so a long stall adds
            // nothing instead of firing a burst of one-second ticks.
            if ((elapsed = (int)(lastFrameTime - previousFrameTime)) < 1000) {
                tickTime += elapsed;
            }
            if (tickTime > 1000) {
                if (actionTimer > 0) {
                    --actionTimer;
                }
                if (timers[3] > 0) {
                    --timers[3];
                }
                // timers[4] counts whole seconds. When it reaches 1 it starts the 8-second display
                // run in timers[3] and raises flag 0x20000, which the overlay code further down
                // acts on.
                if (timers[4] > 0) {
                    if (timers[4] == 1) {
                        timers[3] = 8;
                        redrawFlags |= 0x20000;
                    }
                    --timers[4];
                }
                // Subtracting 1000 rather than zeroing keeps the leftover milliseconds. Because
                // each gap is under 1000, tickTime stays below 2000 and at most one tick fires per
                // frame.
                tickTime -= 1000;
                secondElapsed = true;
            }
            if (runningSequence == 0) {
                if (secondElapsed) {
                    dialogAnimation.onTick();
                    tickedThisFrame = 1;
                }
                // Skipped on a frame that ran the one-second tick, so the tick and this key action
                // never happen in the same frame.
                if ((pressedKeys & 0x10000) != 0 && openRooms != 0 && tickedThisFrame == 0) {
                    changeState(9, 0, 0);
                    consumeInput(1);
                }
            }
        }
        if ((pressedKeys & 0x8000) != 0 && tickedThisFrame == 0 && (subState == 0 || subState == 4)) {
            stopTrack();
            changeState(12, 0, 0);
            consumeInput(1);
        }
        // Runs only on a tick frame, when the state byte of the current room is -1.
        if (tickedThisFrame != 0 && roomStates[currentRoom] == -1) {
            runEvents(3);
            updateDayNightFlags();
        }
        if (runningSequence != 0 && subState != 4) {
            runSequenceStep();
        }
        for (Actor actor = actorListHead; actor != null; actor = actor.nextUnit) {
            if (subState == 0) {
                actor.update();
                continue;
            } else {
                // Outside sub-state 0, only actors whose first animation id is 4, 6, 10 or 12 pick
                // a command. All other actors are frozen.
                if (actor.animIds[0] != 4 && actor.animIds[0] != 6 && actor.animIds[0] != 10 && actor.animIds[0] != 12) continue;
                actor.chooseCommand(0);
                continue;
            }
        }
        if (subState == 0) {
            easeCamera();
        }
        scrollCamera();
        updateEntities();
        // Matching scripts run at most once per second tick. They are held back while busy, during
        // transitions 12 and 13, or while the player unit is not in state 0.
        if (tickedThisFrame != 0 && busyFlag == 0 && transitionType != 12 && transitionType != 13 && Actor.playerUnit.state == 0) {
            runMatchingScript(1);
        }
        // Everything below draws the play screen, so it runs only in state 10.
        if (gameState != 10) {
            return;
        }
        if (backdropType != 0 && backdropType != 6) {
            drawBackdrop();
        } else {
            // The viewport starts 16 px down the screen. Its width and height come from
            // cameraBounds[1], and the source offset is cameraBounds[1] minus cameraBounds[2].
            drawRegion(cameraBounds[1][0] - cameraBounds[2][0], cameraBounds[1][1] - cameraBounds[2][1], cameraBounds[1][2] - cameraBounds[1][0], cameraBounds[1][3] - cameraBounds[1][1], 0, 16);
            g.setClip(0, 16, cameraBounds[1][2] - cameraBounds[1][0], cameraBounds[1][3] - cameraBounds[1][1]);
            if (subState == 0) {
                for (Actor actor = actorListHead; actor != null; actor = actor.nextUnit) {
                    // The primarySlot pass is drawn before the tile layer and the secondarySlot
                    // pass after it, so secondary parts appear over the tiles.
                    actor.paint(g, actor.primarySlot, 0 - cameraBounds[1][0], 16 - cameraBounds[1][1]);
                }
            }
            drawWorld(g, 0, 16);
            if (subState == 0) {
                for (Actor actor = actorListHead; actor != null; actor = actor.nextUnit) {
                    actor.paint(g, actor.secondarySlot, 0 - cameraBounds[1][0], 16 - cameraBounds[1][1]);
                }
            }
            if (lockedHotspot[0] == currentRoom && subState == 0 && runningSequence == 0 && Actor.playerUnit.state != 2 && transitionType != 13 && transitionType != 12) {
                int frameId = 4;
                if (Actor.actionIndex == lockedHotspot[1]) {
                    frameId = 5;
                }
                dialogAnimation.setFrame(dialogAnimation.entryCount - 1, frameId);
                dialogAnimation.advanceFrame(dialogAnimation.entryCount - 1);
                // Bit 4 is cleared on the last entry only while it is painted here, and set again
                // right after.
                dialogAnimation.flags[dialogAnimation.entryCount - 1] = (byte)(dialogAnimation.flags[dialogAnimation.entryCount - 1] & 0xFFFFFFFB);
                // The table stores half-scale coordinates. For example, a byte of 30 gives x 60,
                // and a byte of 20 gives y 40 + 16 = 56.
                dialogAnimation.paintRelative(g, dialogAnimation.entryCount - 1, (hotspotData[lockedHotspot[1]][2] & 0xFF) << 1, ((hotspotData[lockedHotspot[1]][3] & 0xFF) << 1) + 16);
                dialogAnimation.flags[dialogAnimation.entryCount - 1] = (byte)(dialogAnimation.flags[dialogAnimation.entryCount - 1] | 4);
            }
            if (backdropType == 6) {
                drawBackdrop();
            }
            drawTransition(0);
            // Restores the full 128x160 clip after the viewport clip set above.
            g.setClip(0, 0, 128, 160);
        }
        switch (subState) {
            case 1: {
                if (menuId != 2) {
                    drawTalkRing(g);
                    drawTalkMenu(g);
                    moveMenuCursor(1);
                    // 0x14020 is the union of 0x10000, 0x4000 and 0x20, the same confirm keys that
                    // drawNotice and advanceText test.
                    if ((pressedKeys & 0x14020) != 0) {
                        consumeInput(6);
                        frameCountdown = 6;
                    }
                    if (frameCountdown == 1) {
                        // If clock[0] plus actionMoney is negative, message 232 is shown in
                        // sub-state 2 instead of starting the action.
                        if (clock[0] + actionMoney < 0) {
                            showNotice(232);
                        } else {
                            Actor.actionSlot = menuId;
                            Actor.playerUnit.state = 3;
                            Actor.playerUnit.timer = 10;
                            setSubState(0);
                        }
                    }
                    if ((pressedKeys & 0x8000) != 0) {
                        setMenu(2, 0, 0);
                        consumeInput(1);
                    }
                } else {
                    drawTalkRing(g);
                    moveMenuCursor(1);
                    moveMenuCursor(2);
                    if ((pressedKeys & 0x14020) != 0) {
                        consumeInput(6);
                        frameCountdown = 6;
                    }
                    if (frameCountdown == 1) {
                        // Menu id 9 is a special case. Bit 0x10 of menus[9][3] is set or
                        // cleared first, and when it is cleared, a value of 4 in menus[9][1]
                        // drops to 3.
                        if (3 + menus[menuId][1] == 9) {
                            if (stats[0][11] != 0 && Actor.focusUnit.unitId != 12) {
                                menus[9][3] = (byte)(menus[9][3] | 0x10);
                            } else {
                                menus[9][3] = (byte)(menus[9][3] & 0xFFFFFFEF);
                                if (menus[9][1] == 4) {
                                    menus[9][1] = 3;
                                }
                            }
                        }
                        setMenu(3 + menus[menuId][1], 56, 35);
                    }
                    if ((pressedKeys & 0x8000) != 0) {
                        Actor.playerUnit.selectTarget(Actor.playerUnit.xs[0], Actor.playerUnit.ys[0]);
                        setSubState(0);
                        consumeInput(1);
                    }
                }
                setTexts(201, 206, 1, 0);
                break;
            }
            case 2: {
                drawNotice();
                setTexts(200, 204, 1, 0);
                break;
            }
            case 3: {
                drawMenuPanel(g);
                moveMenuCursor(1);
                if ((pressedKeys & 0x14020) != 0) {
                    consumeInput(6);
                    frameCountdown = 6;
                }
                if (frameCountdown == 1) {
                    // The target byte sits after actionOffset in the row for actionIndex, shifted
                    // by the current menu choice. It is masked to 0..255.
                    int target = hotspotData[Actor.actionIndex][Actor.actionOffset + 1 + menus[menuId][1]] & 0xFF;
                    setSubState(0);
                    Actor.playerUnit.runAction(target);
                }
                if ((pressedKeys & 0x8000) != 0) {
                    Actor.playerUnit.selectTarget(Actor.playerUnit.xs[0], Actor.playerUnit.ys[0]);
                    setSubState(0);
                    consumeInput(1);
                }
                setTexts(201, 206, 1, 0);
                break;
            }
            case 4: {
                // Returns -1 only on a confirm press while maxOffset is -1. Any other confirm
                // press pages the text by jumping scrollOffset to maxOffset.
                if (advanceText() == -1) {
                    setSubState(0);
                    if (messageMode == 1) {
                        endBackdrop();
                    } else if (messageMode == 3) {
                        if (messageUnit >= 0 && keepLastMessage) {
                            cursorData[0] = (byte)messageId;
                            cursorData[1] = (byte)messageUnit;
                            keepLastMessage = false;
                        }
                    } else if (messageMode == 2) {
                        runScriptCommands();
                        if (messageUnit >= 0) {
                            if (counters[3] == 2) {
                                unitDialogs[messageUnit][0] = (short)messageId;
                                unitDialogs[messageUnit][1] = counters[1];
                                unitDialogs[messageUnit][2] = counters[2];
                                counters[3] = 0;
                                cursorData[0] = (byte)messageId;
                                cursorData[1] = (byte)messageUnit;
                                // Once the record is stored, all six timers are zeroed, which also
                                // stops any running message cycle.
                                for (int i = 0; i < timers.length; ++i) {
                                    timers[i] = 0;
                                }
                            } else {
                                short[] record = unitDialogs[messageUnit];
                                unitDialogs[messageUnit][2] = 0;
                                record[1] = 0;
                            }
                            // This sets timers[4] to 2 with timers[3] already at 8. After two
                            // second ticks timers[4] hits 1, which reloads timers[3] to 8 and sets
                            // 0x20000, so the message for messageId appears about two seconds
                            // later.
                            if (timers[0] == 2) {
                                timers[5] = (short)messageId;
                                timers[0] = 0;
                                timers[3] = 8;
                                timers[4] = 2;
                            }
                            if (keepLastMessage) {
                                cursorData[0] = (byte)messageId;
                                cursorData[1] = (byte)messageUnit;
                                keepLastMessage = false;
                            }
                        }
                    } else if (messageMode == 5) {
                        setTexts(200, 200, 1, 0);
                        setSubState(1);
                        setMenu(2, 0, 0);
                    }
                    // Both values are reset after any command result, including command types not
                    // handled above.
                    messageId = 0;
                    messageUnit = 0;
                } else {
                    if (messageMode == 5 || messageMode == 6) {
                        drawSpeechBox(2, messageId);
                    } else if (messageMode == 7) {
                        drawSpeechBox(1, messageId);
                    } else {
                        drawSpeechBox(4 + chapter, messageId);
                    }
                    Actor.unitApproaching = false;
                }
                setTexts(208, 204, 1, runningSequence != 0 || backdropType != 0 ? 1 : 0);
                break;
            }
        }
        if (subState == 0 && runningSequence == 0) {
            if (Actor.focusUnit != null && Actor.focusUnit.state == 4 && Actor.playerUnit.state != 3 && backdropType == 0) {
                // The info box goes to y 43 when the focus unit is more than 86 px down the view,
                // and to y 139 otherwise.
                int infoY = Actor.focusUnit.ys[0] - cameraBounds[1][1] > 86 ? 43 : 139;
                drawUnitInfo(Actor.focusUnit.unitId, 64, infoY, false, true);
            } else if ((redrawFlags & 0x20000) != 0) {
                // Display cycle driven by timers[3]: values 8 and 7 play animation 19, values 6
                // down to 1 show the message for timers[5], and 0 clears the flag and sets
                // timers[4] to 60 for the next run.
                if (timers[3] >= 7) {
                    playTrack(19);
                } else if (timers[3] == 0) {
                    timers[4] = 60;
                    redrawFlags &= 0xFFFDFFFF;
                } else {
                    sprites[124].drawFrame(g, 56, 64, 131, 0, 0, 0);
                    font.paletteIndex = 0;
                    Sprite.setTextRange(timers[1], timers[2]);
                    font.drawText(g, getTableBytes(4 + chapter, timers[5]), 64, 131, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // setSubState stores the previous sub-state in previousSubState, so a nonzero value here
        // means we just came back to sub-state 0 from another one.
        if (subState == 0 && previousSubState != 0) {
            setTexts(200, 200, 1, 0);
            redrawFlags |= 0x180000;
            previousSubState = 0;
        }
        // previousState differs from 10 only on the first frame after entering state 10. These
        // flags are set once, and previousState is then marked as 10.
        if (gameState == 10 && previousState != 10) {
            redrawFlags |= 0xC0000;
            if (subState == 0) {
                redrawFlags |= 0x100000;
            }
            previousState = 10;
        }
        if (busyFlag != 0 && subState == 0) {
            redrawFlags |= 0x1C0000;
        }
        if (runningSequence != 0) {
            if (Actor.hudSlide == 0) {
                if (subState == 4) {
                    setTexts(208, 204, 1, 1);
                } else {
                    setTexts(208, 200, 1, 1);
                }
            } else {
                redrawFlags |= 0x1C0000;
            }
        } else if (Actor.hudSlide > 0) {
            setTexts(200, 200, 1, 1);
            redrawFlags |= 0x1C0000;
        } else if (subState == 0 && (redrawFlags & 0x100000) == 0) {
            // Flag 0x1000000 is set only when 0x100000 was not raised earlier this frame.
            redrawFlags |= 0x1000000;
        }
        if (subState == 0 && (transitionType == 12 || transitionType == 13)) {
            redrawFlags |= 0x1C0000;
        }
        if (runningSequence != 0 && Actor.hudSlide == 0) {
            if (subState != 4) {
                font.paletteIndex = 1;
                font.drawText(g, new StringBuffer().append("0: ").append(getTableString(1, 205)).toString(), 64, 150, Graphics.TOP | Graphics.HCENTER);
            } else {
                redrawFlags |= 0x80006;
            }
        }
        dialogAnimation.update();
        drawTexts();
        drawTransition(1);
        // Once actionTimer has counted down to 0 while script 147 is current, the game switches to
        // state 18.
        if (actionTimer == 0 && currentScript == 147) {
            changeState(18, 0, 0);
        }
    }

    /**
     * noticeId holds the message id that drawNotice shows once sub-state 2 is active.
     */
    public static void showNotice(int message) {
        noticeId = message;
        setTexts(200, 200, 1, 0);
        setSubState(2);
    }

    private static void drawNotice() {
        sprites[124].drawFrame(g, 40, 64, 80, 0, 0, 0);
        font.drawTextBox(g, getTableBytes(1, noticeId), 0, 64, 80, 118, 30, Graphics.VCENTER | Graphics.HCENTER);
        if ((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x10000) != 0) {
            consumeInput(1);
            setSubState(0);
        }
    }

    private static int advanceText() {
        if ((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x10000) != 0) {
            consumeInput(1);
            if (maxOffset == -1) {
                maxOffset = 0;
                scrollOffset = 0;
                return -1;
            }
            scrollOffset = maxOffset;
        }
        return 0;
    }

    private static void drawSpeechBox(int table, int id) {
        sprites[124].drawFrame(g, 40, 64, 126, 0, 0, 0);
        font.paletteIndex = 0;
        if (messageMode == 4) {
            Sprite.setTextRange(counters[1], counters[2]);
        }
        maxOffset = font.drawTextBox(g, getTableBytes(table, id), scrollOffset, 5, 113, 118, 30, Graphics.TOP | Graphics.LEFT);
        dialogAnimation.timer = 15;
        // Alternates between frame 124 and 125 every 500 ms. For example, at time % 1000 = 700 the
        // offset is 1.
        sprites[125].drawFrame(g, 27, 124 + (int)(lastFrameTime % 1000L / 500L), 138, 1, 0, 0);
        drawUnitInfo(messageUnit, 64, 110, false, true);
    }

    /**
     * Draws the unit's name plate and relationship bar, with an optional rank icon and a scrolling
     * line of text.
     */
    private static void drawUnitInfo(int unitId, int drawX, int drawY, boolean showLarge, boolean showDetail) {
        int iconIndex = -1;
        int rankIndex = -1;
        int xOffset = showLarge ? 8 : 0;
        int actOffset = showLarge ? 22 : 0;
        int offset = showLarge ? -11 : 0;
        int unit = resolveUnit(unitId);
        int lookupUnit = unit;
        // Units 33 and 35 are looked up as the value one below.
        if (unit == 33 || unit == 35) {
            --lookupUnit;
        }
        if (lookupUnit > 1) {
            // The rank must be below 9 and must map back to the same value in rankThresholds;
            // otherwise no icon is chosen.
            if ((rankIndex = getRank(lookupUnit) - 1) < 9) {
                if (lookupUnit == rankThresholds[rankIndex]) {
                    iconIndex = rankIndex;
                    // With hero of 1, value 32 uses the next icon and value 34 uses the
                    // previous one.
                    if (lookupUnit == 32 && hero == 1) {
                        ++iconIndex;
                    }
                    if (lookupUnit == 34 && hero == 1) {
                        --iconIndex;
                    }
                }
            } else {
                rankIndex = -1;
            }
        }
        if (unit > 1) {
            int frameVariant;
            // per-value bit masks choose between two frame variants
            if (unit < 32) {
                frameVariant = -131056574 >> unit & 1;
            } else {
                frameVariant = 22534 >> unit - 32 & 1;
            }
            sprites[124].drawFrame(g, 42 + frameVariant, drawX - xOffset, drawY, 0, 0, 0);
            Actor.drawRelationBar(unit, drawX + 59, drawY - 12, xOffset);
            font.paletteIndex = 0;
            if (dialogAnimation.timer > 2) {
                if (showLarge) {
                    font.drawText(g, getTableBytes(2, unit), drawX - 32 - xOffset, drawY - 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    font.drawText(g, getTableBytes(2, unit), drawX + 19, drawY - 10, Graphics.TOP | Graphics.RIGHT);
                }
            } else if (Actor.focusUnit != null && Actor.focusUnit.state == 4) {
                byte[] scrollText = getTableBytes(2, 48 + unit - 2);
                if (dialogAnimation.timer == 0) {
                    ++dialogAnimation.textScroll;
                    // The text shifts 6 px left per step and wraps to the start after its length
                    // plus 7 steps.
                    if (dialogAnimation.textScroll >= scrollText.length + 7) {
                        dialogAnimation.textScroll = 0;
                    }
                    dialogAnimation.timer = 2;
                }
                int clipExtra = 0;
                // When no rank icon is drawn (rank outside 0..5), the clip is 13 px wider to use
                // the free space.
                if (rankIndex < 0 || rankIndex > 5) {
                    clipExtra = 13;
                }
                g.setClip(drawX + 19 - 45 - clipExtra, drawY - 10, 45 + clipExtra, 6);
                font.drawText(g, scrollText, drawX + 19 - dialogAnimation.textScroll * 6, drawY - 10, Graphics.TOP | Graphics.LEFT);
                // Resets the clip that was narrowed for the scrolling text.
                g.setClip(0, 0, 128, 160);
            }
            if (rankIndex >= 0 && rankIndex <= 5) {
                if (!showLarge) {
                    sprites[124].drawFrame(g, 34 + rankIndex, drawX - 38 - xOffset, drawY - 14, 0, 0, 0);
                } else if (showDetail && iconIndex >= 0) {
                    sprites[124].drawFrame(g, 157, drawX + 43 - xOffset, drawY - 32, 0, 0, 0);
                    sprites[124].drawFrame(g, 34 + rankIndex, drawX + 43 - xOffset, drawY - 32, 0, 0, 0);
                    font.paletteIndex = 0;
                    font.drawText(g, getTableBytes(1, 168 + rankIndex), drawX + 43 - xOffset - 1, drawY - 28, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (showLarge) {
                sprites[125].drawFrame(g, 7 + frameVariant, drawX - 43 - xOffset, drawY - 14, 0, 0, 0);
            }
        }
        // Icon sprites are checked for null because an entry in the 126+ range may not be loaded.
        if (showDetail && iconIndex >= 0 && sprites[126 + iconIndex] != null) {
            sprites[124].drawFrame(g, 44, drawX + actOffset, drawY + offset, 0, 0, 0);
            sprites[126 + iconIndex].drawFrame(g, 0, drawX - 62 + actOffset, drawY + offset - 25, 0, 0, 0);
        }
    }

    public static void changeState(int state, int newPhase, int newActionCode) {
        // From state 10 outside a dialog, a request for state 8 goes to startTransition(12) and
        // leaves the state fields unchanged.
        if (gameState == 10 && state == 8 && runningSequence == 0) {
            startTransition(12);
            return;
        }
        // The frame loop compares previousState against 10 and 12.
        previousState = gameState;
        gameState = state;
        phase = newPhase;
        frameCountdown = newActionCode;
    }

    public static void setSubState(int state) {
        // The old sub-state is saved in previousSubState. The frame loop reads this to detect a
        // return to sub-state 0.
        previousSubState = subState;
        subState = state;
    }

    // falling particles: two staggered copies of 40 flakes within the given band
    private static void drawSnowflakes(int top, int height) {
        if (flakes == null) {
            flakes = new int[40][];
            for (int i = 0; i < 40; i++) {
                flakes[i] = new int[4];
                // x starts in 0..63. y is spread evenly over 128 rows with 0..2 jitter; for
                // example, i = 20 gives 64..66. Size is 1..3, and the color is taken from the
                // first three palette entries.
                flakes[i][0] = absValue(rand.nextInt() % 64);
                flakes[i][1] = 128 * i / 40 + absValue(rand.nextInt()) % 3;
                flakes[i][2] = absValue(rand.nextInt()) % 20 % 3 + 1;
                flakes[i][3] = palette[absValue(rand.nextInt()) % 3];
            }
        }
        for (int i = 0; i < 40; i++) {
            flakes[i][0] += rand.nextInt() % 4;
            // Each frame a flake falls 1 or 2 px and drifts -3..3 px. Once past row 128 it
            // restarts at the top with a new x.
            flakes[i][1] += absValue(rand.nextInt() % 2) + 1;
            if (flakes[i][1] > 128) {
                flakes[i][0] = absValue(rand.nextInt()) % 64;
                flakes[i][1] = absValue(rand.nextInt()) % 3;
            }
        }
        // The second copy is shifted 64 px right and 80 px down, giving 80 visible flakes from 40
        // records.
        for (int copy = 0; copy < 2; copy++) {
            int yShift = copy * 80;
            for (int i = 0; i < 40; i++) {
                g.setColor(flakes[i][3]);
                int x;
                if ((x = flakes[i][0] + copy * 64) < 0) {
                    x += 128;
                }
                // Rows wrap modulo height - 3, so height must be greater than 3.
                g.fillRect(x % 128, top + (flakes[i][1] + yShift) % (height - 3), flakes[i][2], flakes[i][2]);
            }
        }
    }

    /**
     * Fills the rectangle in fillColor, then draws a rounded band bandHeight high in bandColor
     * whose centre line sits on the bottom edge.
     */
    private static void drawBandedRect(Graphics graphics, int fillColor, int bandColor, int x, int y, int width, int height, int bandHeight) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(bandColor);
        graphics.fillRoundRect(x, y + height - (bandHeight >> 1), width, bandHeight, width, bandHeight);
    }

    private static void beginBackdrop(int type, int overlay, int bank, int event) {
        phase = 0;
        backdropType = type;
        overlayIndex = overlay;
        overlayBank = bank;
        if (event != -1) {
            showMessage(event, -1, 1);
        }
        // The player unit's animation and position, and actor 39's animation, are saved here so
        // endBackdrop can put them back.
        Actor.savedAnimIds[0] = Actor.playerUnit.animIds[0];
        if (actors[39] != null) {
            Actor.savedAnimIds[1] = actors[39].animIds[0];
        }
        savedPos[0] = Actor.playerUnit.xs[0];
        savedPos[1] = Actor.playerUnit.ys[0];
    }

    private static void endBackdrop() {
        backBufferStale = true;
        backdropType = 0;
        // Sets bit 4 on every entry again, the same bit the play screen sets after painting the
        // marker.
        for (int i = 0; i < dialogAnimation.entryCount; i++) {
            dialogAnimation.flags[i] |= 4;
        }
        // In state 8 the player unit keeps its current animation, but its position is still
        // restored.
        if (gameState != 8) {
            // Masked to the low 8 bits so the stored id is read back as 0..255.
            Actor.playerUnit.setAnim(Actor.savedAnimIds[0] & 0xff);
        }
        if (actors[39] != null) {
            actors[39].setAnim(Actor.savedAnimIds[1] & 0xff);
        }
        Actor.playerUnit.xs[0] = savedPos[0];
        Actor.playerUnit.ys[0] = savedPos[1];
    }

    /**
     * Draws the current background. Static layers go into backBuffer once, while phase is 0.
     * The cursor, roses, card and snow go onto g on every call.
     */
    private static void drawBackdrop() {
        // bit flags selecting which background layers are drawn
        int backgroundType = 0;
        if (backdropType == 1) {
            backgroundType = 1;
        } else if (backdropType == 2) {
            backgroundType = 3;
        } else if (backdropType == 3) {
            backgroundType = 108;
            playTrack(24);
        } else if (backdropType == 4) {
            backgroundType = 76;
            playTrack(24);
        } else if (backdropType == 5) {
            backgroundType = 124;
            playTrack(23);
        } else if (backdropType == 6) {
            backgroundType = 32;
        }

        // phase becomes 1 after this, so the static layers are drawn only once per background.
        if (phase == 0) {
            // Bits 1 and 4 are exclusive, and the black fill wins.
            if ((backgroundType & 1) != 0) {
                backBufferGraphics.setColor(0);
                backBufferGraphics.fillRect(0, 0, 128, 128);
            } else if ((backgroundType & 4) != 0) {
                sprites[124].drawFrame(backBufferGraphics, 144, 64, 64, 0, 0, 0);
            }
            if ((backgroundType & 2) != 0) {
                drawBandedRect(backBufferGraphics, 8546346, 16445296, 37, 0, 53, 64, 30);
            }
            if ((backgroundType & 8) != 0) {
                drawBandedRect(backBufferGraphics, 8543073, 7505042, 26, 0, 76, 58, 42);
                drawBandedRect(backBufferGraphics, 16741397, 16772470, 37, 0, 53, 58, 30);
            }
            if ((backgroundType & 0x10) != 0) {
                drawBandedRect(backBufferGraphics, 3103937, 7319537, 0, 0, 22, 68, 20);
                drawBandedRect(backBufferGraphics, 3103937, 7319537, 106, 0, 22, 68, 20);
            }
            // Frame 145 and the title text are drawn last so they sit above the other layers.
            if ((backgroundType & 0x4) != 0) {
                sprites[124].drawFrame(backBufferGraphics, 145, 64, 64, 0, 0, 0);
                font.paletteIndex = 1;
                font.drawText(backBufferGraphics, getTableString(1, 220), 64, 7, Graphics.TOP | Graphics.HCENTER);
            }
            phase++;
        }
        if (backdropType != 6) {
            drawRegion(0, 0, 128, 128, 0, 16);
        }
        if ((backgroundType & 1) != 0) {
            Actor.playerUnit.update();
            Actor.playerUnit.paint(g, 0, 0, 0);
        } else if ((backgroundType & 8) != 0) {
            Actor.playerUnit.setAnim(44);
            Actor.playerUnit.update();
            Actor.playerUnit.paintRelative(g, 0, 64, 80);
        }
        if ((backgroundType & 0x40) != 0) {
            for (int i = 0; i < 8; i++) {
                if (dialogAnimation.animIds[i] != 19) {
                    dialogAnimation.setFrame(i, 19);
                    // Eight roses spread over a small grid with random jitter. nextInt() % 10 can
                    // be negative, hence absValue giving 0..9. For example, i=3 gives x 30 plus
                    // jitter, and i=5 gives 0 plus jitter.
                    particlePositions[i][0] = (byte) (10 * (i / 2) - signum(i - 4) * 2 * 10 * (i % 2) + absValue(rand.nextInt() % 10));
                    particlePositions[i][1] = (byte) (5 * (i / 2) + absValue(rand.nextInt() % 5));
                } else {
                    dialogAnimation.flags[i] &= ~4;
                    dialogAnimation.advanceFrame(i);
                    // Each rose is drawn twice, 78 pixels apart. The y byte is masked so it stays
                    // 0..255.
                    dialogAnimation.paintRelative(g, i, 5 + particlePositions[i][0], 95 + (particlePositions[i][1] & 0xff));
                    dialogAnimation.paintRelative(g, i, 83 + particlePositions[i][0], 95 + (particlePositions[i][1] & 0xff));
                    if (dialogAnimation.isFrameDone(i)) {
                        // Resetting the id makes the next frame restart the animation at a new
                        // random spot.
                        dialogAnimation.animIds[i] = 0;
                    }
                }
            }
        }
        if (overlayIndex != -1) {
            Actor.drawCard(overlayIndex, overlayBank, 0, 30, 98, stats[overlayBank][overlayIndex], -1, 1);
        }
        if ((backgroundType & 0x20) != 0) {
            drawSnowflakes(16, 80);
        }
    }

    /**
     * Records the transition and arms its counters: transitions 7 to 10 start at 15, and 12 and 13
     * at 4. Transition 0 drops the gradient buffer, so the next transition allocates a fresh one.
     */
    private static void startTransition(int type) {
        transitionType = type;
        if (transitionType != 7 && transitionType != 8 && transitionType != 9 && transitionType != 10) {
            if (transitionType != 12 && transitionType != 13) {
                if (transitionType == 0) {
                    gradientBuffer = null;
                }
                return;
            }
            frameCountdown = 4;
            return;
        }
        frameCountdown = 15;
        actionTimer = 15;
    }

    /**
     * Mode 1 draws the bars and the fades, mode 0 the gradient bands. Each call renders one frame
     * for the current frameCountdown.
     */
    private static void drawTransition(int mode) {
        if (mode == 1 && (transitionType == 7 || transitionType == 8)) {
            // Transition 7 grows the bars with frameCountdown and transition 8 with its complement.
            // At 10 each bar is 80 rows, and the two together cover the 160-row screen.
            int i = transitionType == 7 ? frameCountdown : 10 - frameCountdown;
            int h = i * 80 / 10;
            g.setColor(0);
            g.fillRect(0, 0, 128, h);
            g.fillRect(0, 160 - h, 128, h);
            if (frameCountdown == 0) {
                actionTimer = 0;
                startTransition(0);
                return;
            }
            actionTimer = 1;
            return;
        }

        if (mode == 0 && (transitionType == 9 || transitionType == 10)) {
            if (frameCountdown == 0 && transitionType == 10) {
                actionTimer = 0;
            }
            if (gradientBuffer == null) {
                // The 512 entries hold four 128-pixel rows, the height of one band strip.
                gradientBuffer = new int[512];
            }
            // top and bottom fading bands, mirrored horizontally
            for (int i2 = 0; i2 < 2; i2++) {
                // l is the ramp width for the current band. It starts at 64 and drops by 12, 12,
                // 8, 8, 8, 4, 4, 4, 4, reaching 0 from k 40 on.
                int l = 64;
                for (int k = 0; k < 64; k += 4) {
                    int i;
                    if (k >= 4 && k < 40) {
                        if (k < 12) {
                            i = 12;
                        } else if (k < 23) {
                            i = 8;
                        } else {
                            i = 4;
                        }
                    } else {
                        i = 0;
                    }
                    for (int xOrig = 0; xOrig < 64; xOrig++) {
                        for (int x = 0; x < 4; x++) {
                            // Each of the four rows narrows the ramp by a quarter of i, so the
                            // bands taper smoothly.
                            int xOld = l - x * i / 4;
                            if (frameCountdown > 0 && transitionType == 9) {
                                xOld *= frameCountdown;
                            }
                            if (frameCountdown >= 0 && transitionType == 10) {
                                xOld *= 16 - frameCountdown;
                            }
                            int color = 0xFFFFFF;
                            // When xOld is 0 no pixel lies left of it, so the division is never
                            // reached and those rows stay fully transparent white.
                            if (xOrig < xOld) {
                                // Alpha falls linearly from 255 at the edge to 0 at xOld. With
                                // xOld 64, xOrig 32 gives 127.
                                int alpha = (xOld - xOrig) * 255 / xOld;
                                if (alpha > 255) {
                                    alpha = 255;
                                }
                                color |= alpha << 24;
                            }
                            // Each colour is written at both ends of the row for left-right
                            // symmetry. The bottom pass fills rows in reverse order, so it mirrors
                            // the top vertically.
                            gradientBuffer[xOrig + (i2 == 0 ? x : 3 - x) * 128] = color;
                            gradientBuffer[127 - xOrig + (i2 == 0 ? x : 3 - x) * 128] = color;
                        }
                    }
                    g.drawRGB(gradientBuffer, 0, 128, 0, i2 == 0 ? 16 + k : 160 - (16 + k) - 4, 128, 4, true);
                    if (i > 0) {
                        l -= i;
                    }
                }
            }
        } else if (mode == 1 && (transitionType == 12 || transitionType == 13)) {
            // This is black with uniform alpha. Transition 12 with frameCountdown 1 gives 191, and
            // transition 13 with the same gives 63.
            int alpha = 255 * (transitionType == 12 ? 4 - frameCountdown : frameCountdown) / 4;
            int color = alpha << 24;
            if (gradientBuffer == null) {
                gradientBuffer = new int[512];
            }
            for (int j = 0; j < 512; j++) {
                gradientBuffer[j] = color;
            }
            // The buffer holds only four rows, so the screen is covered in 40 strips.
            for (int t = 0; t < 160; t += 4) {
                g.drawRGB(gradientBuffer, 0, 128, 0, t, 128, 4, true);
            }
            actionTimer = 1;
            if (frameCountdown == 0) {
                if (transitionType == 12) {
                    changeState(0, 0, 0);
                    changeState(8, 0, 0);
                }
                startTransition(0);
                setTexts(200, 200, 1, 0);
            }
        }
    }

    /**
     * Starts a message spoken by a unit. messageUnit must be 0..63 since it indexes a bit in
     * Actor.greetedUnits.
     */
    public static void showMessage(int message, int speaker, int mode) {
        messageId = message;
        maxOffset = 0;
        scrollOffset = 0;
        messageUnit = resolveUnit(speaker);
        Actor.greetedUnits |= 1L << messageUnit;
        // Entry 0 keeps its effects in mode 2.
        if (mode == 2 && messageUnit > 0) {
            unitDialogs[messageUnit][2] = 0;
            unitDialogs[messageUnit][1] = 0;
        }
        messageMode = mode;
        // Mode 8 leaves the menu mode and the saved selections unchanged.
        if (mode != 8) {
            setSubState(4);
            timers[3] = 0;
            timers[0] = 0;
            counters[3] = 0;
        }
    }

    /**
     * Commands start four bytes past the condition block, after byte 0 and the trailer read by
     * runMatchingScript. Each command has cmd, type, size and value bytes, and some read one or
     * two more. Unknown types consume only those four.
     */
    private static void runScriptCommands() {
        // commands follow the condition block of the active script
        int curOff = 1 + (scripts[currentScript][0] + 4);
        while (curOff < scripts[currentScript].length) {
            byte cmd = scripts[currentScript][curOff++];
            byte type = scripts[currentScript][curOff++];
            byte size = scripts[currentScript][curOff++];
            int value = scripts[currentScript][curOff++] & 0xff;
            switch (type) {
                case 0:
                    switch (cmd) {
                        case 0:
                            storyProgress = value;
                            for (int i = 0; i < 47; i++) {
                                for (int j = 0; j < 3; j++) {
                                    unitDialogs[i][j] = 0;
                                }
                            }
                            // Later searches begin at this script, so earlier scripts are never
                            // matched again.
                            scriptStart = currentScript;
                            continue;
                        case 1:
                            scriptFlags = value;
                            continue;
                        case 2:
                            actionTimer = value;
                            continue;
                        case 5:
                            startSequence(value);
                            continue;
                        case 7:
                            stats[1][value] = scripts[currentScript][curOff++];
                            if (stats[1][value] == 0 && value == 6 || value == 14) {
                                for (int i = 0; i < dailyCounts.length; i++) {
                                    for (int j = 0; j < dailyCounts[i].length; j++) {
                                        dailyCounts[i][j] = 0;
                                    }
                                }
                            }
                            continue;
                        case 11:
                            unlockedOutfits |= 1 << value;
                            continue;
                        case 13:
                            roomStates[value] = scripts[currentScript][curOff++];
                            // Cases 13 and 17 leave the inner switch, so they also play animation
                            // value. The other cases continue past it.
                            break;
                        case 17:
                            break;
                        case 18:
                            emotes[value] = scripts[currentScript][curOff++];
                            continue;
                        case 19:
                            lockedHotspot[0] = (byte) value;
                            lockedHotspot[1] = (byte) (scripts[currentScript][curOff++] & 0xff);
                            // The operand is stored as a byte, so 255 reads back as -1 and marks
                            // both entries unset.
                            if (lockedHotspot[1] == -1) {
                                lockedHotspot[0] = -1;
                            }
                            continue;
                        case 20:
                            goalRoom = value;
                            continue;
                        case 22: {
                            int index = resolveUnit(value);
                            // summonMask is a long, so resolveUnit must yield 0..63 here.
                            summonMask |= 1L << index;
                            actors[index].targetX = 0;
                            actors[index].targetY = 0;
                            Actor.moveTimer = 100;
                            continue;
                        }
                        case 23: {
                            int index = resolveUnit(value);
                            summonMask |= 1L << index;
                            // entryPoints holds x,y pairs per room at half scale. A byte of 60
                            // puts the target at 120.
                            actors[index].targetX = (entryPoints[currentRoom << 1] & 0xff) << 1;
                            actors[index].targetY = (entryPoints[(currentRoom << 1) + 1] & 0xff) << 1;
                            continue;
                        }
                        case 25:
                            busyFlag = value;
                            continue;
                        default:
                            continue;
                    }
                    playTrack(value);
                    continue;
                case 3:
                    switch (cmd) {
                        case 1:
                            if (size == 2) {
                                // With size 2 the value becomes 16 bits and is OR-ed into var.
                                // Bits are never cleared here.
                                value |= (scripts[currentScript][curOff++] & 0xff) << 8;
                            }
                            scriptFlags |= value;
                            continue;
                        case 4:
                            openRooms |= 1 << value;
                            continue;
                        default:
                            continue;
                    }
                case 5:
                    switch (cmd) {
                        case 10:
                            Actor.addEffect(value, 2, scripts[currentScript][curOff++], false);
                            continue;
                        case 12:
                            Actor.addEffect(value, 0, scripts[currentScript][curOff++], false);
                            continue;
                        case 21: {
                            int amount = scripts[currentScript][curOff++] & 0xff;
                            if (size == 3) {
                                amount |= (scripts[currentScript][curOff++] & 0xff) << 8;
                            }
                            Actor.addEffect(value, 3, amount, false);
                            continue;
                        }
                        default:
                            continue;
                    }
                case 6:
                    switch (cmd) {
                        case 21: {
                            int amount = scripts[currentScript][curOff++] & 0xff;
                            if (size == 3) {
                                amount |= (scripts[currentScript][curOff++] & 0xff) << 8;
                            }
                            // This matches type 5 command 21 except that the amount is negated.
                            Actor.addEffect(value, 3, -amount, false);
                            continue;
                        }
                        default:
                            continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * Scans scripts from scriptStart onward and runs the first one whose conditions all hold. Byte
     * 0 of a script is the length of its condition block. Each condition is field, comparison,
     * size and value bytes, and some fields read one or two more. Returns false while actionTimer
     * is still running or when nothing matches.
     */
    public static boolean runMatchingScript(int world) {
        if (actionTimer > 0) {
            return false;
        }
        for (int j4 = scriptStart; j4 < scripts.length; j4++) {
            int i = 0;
            byte[] script = scripts[j4];
            i++;
            byte size = script[0];
            int matched = 1;
            // Extra operand bytes are counted inside the block, so i lands exactly on the trailer
            // when every condition passes.
            while (i < size + 1) {
                byte k = scripts[j4][i++];
                byte k2 = scripts[j4][i++];
                byte ie = scripts[j4][i++];
                int value = scripts[j4][i++] & 0xff;
                int now = 0;
                // Fields 6 and 8 are compared only when world is 2. Otherwise now stays 0, as it
                // does for unknown fields.
                switch (k) {
                    case 0:
                        now = storyProgress;
                        break;
                    case 1:
                        now = scriptFlags;
                        if (ie == 2) {
                            // This is a sixteen-bit value, low byte first: bytes 0x34 then 0x12
                            // give 0x1234.
                            value |= (scripts[j4][i++] & 0xff) << 8;
                        }
                        break;
                    case 3:
                        now = currentRoom;
                        break;
                    case 4:
                        now = openRooms;
                        break;
                    case 6:
                        if (world == 2) {
                            value = resolveUnit(value);
                            now = Actor.focusUnit.unitId;
                        }
                        break;
                    case 7:
                        now = stats[1][value];
                        value = scripts[j4][i++] & 0xff;
                        break;
                    case 8:
                        if (world == 2) {
                            now = Actor.focusUnit.rank;
                        }
                        break;
                    case 9:
                        now = usedActions[scripts[j4][i++]];
                        break;
                    case 10:
                        now = stats[2][value];
                        value = scripts[j4][i++] & 0xff;
                        break;
                    case 11:
                        now = alternateSet - 1;
                        break;
                    case 12:
                        now = stats[0][value];
                        value = scripts[j4][i++] & 0xff;
                        if (ie == 3) {
                            value |= (scripts[j4][i++] & 0xff) << 8;
                        }
                        break;
                    case 14:
                        now = hero;
                        break;
                    case 16: {
                        int index = resolveUnit(value);
                        int row = scripts[j4][i++] & 0xff;
                        now = unitMoods[row][index];
                        value = scripts[j4][i++] & 0xff;
                        break;
                    }
                    case 21:
                        now = clock[value];
                        value = scripts[j4][i++] & 0xff;
                        if (ie == 3) {
                            value |= (scripts[j4][i++] & 0xff) << 8;
                        }
                        break;
                    case 26:
                        now = menuState;
                        break;
                    default:
                        break;
                }
                // Comparisons are 0 equal, 1 now at least value, 2 now at most value, 3 some bit
                // shared, 4 no bit shared. An unknown comparison never fails the condition.
                switch (k2) {
                    case 0:
                        if (now != value) {
                            matched = 0;
                        }
                        break;
                    case 1:
                        if (now < value) {
                            matched = 0;
                        }
                        break;
                    case 2:
                        if (now > value) {
                            matched = 0;
                        }
                        break;
                    case 3:
                        if ((now & value) == 0) {
                            matched = 0;
                        }
                        break;
                    case 4:
                        if ((now & value) != 0) {
                            matched = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (matched != 0) {
                    continue;
                }
                // scripts are ordered by scene, so later ones cannot match either
                if (k == 0 && value > storyProgress + 1) {
                    j4 = scripts.length;
                }
                break;
            }
            if (matched != 0) {
                currentScript = j4;
                // The trailer after the conditions holds two message numbers and an info byte. 255 in
                // both means the script carries commands instead.
                int first = scripts[j4][i++] & 0xff;
                int second = scripts[j4][i++] & 0xff;
                byte info = scripts[j4][i];
                if (first == 255 && second == 255) {
                    runScriptCommands();
                } else if (hero != 0 && second != 255) {
                    showMessage(second, info, 2);
                } else {
                    showMessage(first, info, 2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the sequence at step 0, offset 0, and snaps the player's target to its position.
     */
    private static void startSequence(int sequence) {
        if (sequence != 1 && runningSequence != 1 && sequenceStep != 2) {
            Actor.hudSlide = 5;
        }
        setTexts(200, 200, 1, 0);
        runningSequence = sequence;
        sequenceStep = 0;
        sequenceOffset = 0;
        Actor.playerUnit.targetX = Actor.playerUnit.xs[0];
        Actor.playerUnit.targetY = Actor.playerUnit.ys[0];
    }

    /**
     * Plays the opcode list sequences[runningSequence-1][sequenceStep] from the saved stage.
     * Opcodes 7, 8, 9 and 13 return to wait, leaving the stage mid-list so the next call resumes
     * there.
     */
    private static void runSequenceStep() {
        int sequenceIndex = runningSequence - 1;
        // Key bit 1 during step 1 jumps straight to step 2.
        if ((pressedKeys & 1) != 0 && sequenceStep == 1) {
            consumeInput(1);
            sequenceStep = 2;
            sequenceOffset = 0;
            actionTimer = 0;
        }
        if (actionTimer > 0) {
            return;
        }
        while (sequenceOffset < sequences[sequenceIndex][sequenceStep].length) {
            switch (sequences[sequenceIndex][sequenceStep][sequenceOffset++]) {
                case 1:
                    currentRoom = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    phase = 0;
                    changeState(8, 0, 0);
                    continue;
                case 2: {
                    byte value = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    byte flag = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    roomStates[flag] = value;
                    continue;
                }
                case 3: {
                    int n = resolveUnit(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    actors[n].setAnim(sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff);
                    actors[n].flags[0] &= ~1;
                    actors[n].flags[0] |= sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    continue;
                }
                case 4:
                    // Opcode 4 ignores its one operand.
                    sequenceOffset++;
                    continue;
                case 5: {
                    int n = resolveUnit(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    actors[n].flags[0] |= 4;
                    continue;
                }
                case 6: {
                    int n = resolveUnit(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    actors[n].flags[0] &= ~4;
                    continue;
                }
                case 7: {
                    int n = resolveUnit(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    actors[n].targetX = (sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff) << 1;
                    actors[n].targetY = (sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff) << 1;
                    return;
                }
                case 8:
                    showMessage(sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff, sequences[sequenceIndex][sequenceStep][sequenceOffset++], 3);
                    return;
                case 9:
                    actionTimer = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    return;
                case 10:
                    storyProgress = sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff;
                    continue;
                case 11:
                    playTrack(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    continue;
                case 12: {
                    byte value = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    if (value == 0) {
                        endBackdrop();
                        backBufferStale = true;
                        continue;
                    }
                    beginBackdrop(value, -1, -1, -1);
                    continue;
                }
                case 13: {
                    byte next = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    // For hero 1, sequence 2 is replaced by 34.
                    if (next == 2 && hero == 1) {
                        next = 34;
                    }
                    startSequence(next);
                    return;
                }
                case 14: {
                    int n = resolveUnit(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    actors[n].xs[0] = (sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff) << 1;
                    actors[n].ys[0] = (sequences[sequenceIndex][sequenceStep][sequenceOffset++] & 0xff) << 1;
                    continue;
                }
                case 15:
                    // fadeHeader has three entries, and heldTime is not reset here.
                    fadeHeader[heldTime++] = sequences[sequenceIndex][sequenceStep][sequenceOffset++];
                    continue;
                case 16:
                    startTransition(sequences[sequenceIndex][sequenceStep][sequenceOffset++]);
                    continue;
                case 19: {
                    // skip to 9:00 of the next day
                    int d = clock[1] / 60 / 24 + 1;
                    // clock[1] counts minutes: 1500 (day 1, 01:00) gives day 2, and 2*1440+540 =
                    // 3420.
                    clock[1] = d * 24 * 60 + 540;
                    continue;
                }
                case 20: {
                    chapter++;
                    // Index 5 is reached only with hero 0 and index 6 only with hero 1.
                    // With hero 0, index 5 goes on to 7.
                    if (hero == 1 && chapter == 5) {
                        chapter++;
                    }
                    if (hero == 0 && chapter == 6) {
                        chapter++;
                    }
                    redrawFlags &= ~0x20000;
                    timers[4] = 0;
                    for (int i = 0; i < 47; i++) {
                        unitDialogs[i][2] = 0;
                        unitDialogs[i][1] = 0;
                    }
                    cursorData[1] = 0;
                    cursorData[0] = 0;
                    continue;
                }
                default:
                    continue;
            }
        }
        // This is reached only when the list ran out, not after an early return. Step 2 is the
        // last step: finishing it ends the sequence and sets runningSequence to 0.
        if (sequenceOffset == sequences[sequenceIndex][sequenceStep].length) {
            sequenceOffset = 0;
            if (sequenceStep == 2) {
                runningSequence = 0;
                for (int i = 0; i < 47; i++) {
                    if (actors[i] != null) {
                        actors[i].state = 0;
                    }
                }
                Actor.hudSlide = 5;
                sequenceStep = 0;
                return;
            }
            sequenceStep++;
        }
    }

    /**
     * A three-stage loader: 0 draws the loading screen, 1 loads the data, 2 switches state. The
     * screen is redrawn whenever redrawNeeded is set.
     */
    private static void loadMap() {
        if (phase == 0 || redrawNeeded) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            font.drawText(g, getTableString(1, 219), 64, 135, Graphics.TOP | Graphics.HCENTER);
            if (phase == 0) {
                phase++;
            }
        }

        if (phase == 1) {
            stopTrack();
            openResource("/d0", true);
            mapSlots = resourceData[14];
            roomSlots = resourceData[15];
            travelMinutes = resourceData[35];
            activeMenu = new Actor(resourceData[21]);
            clearRoomData();
            spriteFlags[137] = 2;
            paletteMasks[137] = 1;
            rebuildSpriteLayers();
            newMapSlots = 0;
            // Each bit that was clear at the last load and is set now adds the bit roomSlots[i].
            // For example, prev 0b01 and now 0b11 adds 1 << roomSlots[1].
            if (shownOpenRooms != openRooms) {
                // collect the bits unlocked since the last load
                for (int i = 0; i < 20; i++) {
                    if ((shownOpenRooms & 1 << i) == 0 && (openRooms & 1 << i) != 0) {
                        newMapSlots |= 1 << roomSlots[i];
                    }
                }
                frameCountdown = 10;
            }
            // Stored so the same unlocks are not reported again on the next load.
            shownOpenRooms = openRooms;
            mapStartRoom = currentRoom;
            phase++;
        }
        if (phase == 2) {
            phase = 0;
            setSubState(0);
            changeState(11, 0, 0);
        }

        drawProgressBar(phase, 2);
        if (redrawNeeded) {
            redrawNeeded = false;
        }
    }

  private static void updateMap() {
        // set to 1 once a room has been chosen
        int confirm = 0;

        sprites[137].drawFrame(g, 0, 64, 80, 0, 0, 0);

        int selected = roomSlots[currentRoom];
        if(redrawNeeded) {
            redrawNeeded = false;
        }

        if(newMapSlots != 0 || goalRoom != 0) {
            if(newMapSlots != 0) {
                activeMenu.setFrame(1, 18);
            } else if(selected != roomSlots[goalRoom]) {
                activeMenu.setFrame(1, 4);
            } else {
                activeMenu.setFrame(1, 5);
            }

            activeMenu.advanceFrame(1);
        }

        for(int slot = 0; slot < 8; ++slot) {
            if((openRooms & 1 << mapSlots[3 * slot]) != 0) {
                if(slot == selected) {
                    // Blinks: the frame is drawn only during the first 500 ms of each second.
                    if(lastFrameTime % 1000L < 500L) {
                        sprites[137].drawFrame(g, 5 + slot, 64, 80, 0, 0, 0);
                    }

                    activeMenu.setFrame(0, 0);
                    activeMenu.advance();
                    activeMenu.paintRelative(g, 0, mapSlots[3 * slot + 1] & 255, mapSlots[3 * slot + 2] & 255);
                } else {
                    sprites[137].drawFrame(g, 1, mapSlots[3 * slot + 1] & 255, mapSlots[3 * slot + 2] & 255, 0, 0, 0);
                }

                if((newMapSlots & 1 << slot) != 0) {
                    activeMenu.paintRelative(g, 1, mapSlots[3 * slot + 1] & 255, mapSlots[3 * slot + 2] & 255);
                    // The second pass sets bit 0 of flags[1] for this call only. The value -2 is
                    // ~1, so the bit is cleared again before the next slot.
                    activeMenu.flags[1] |= 1;
                    activeMenu.paintRelative(g, 1, mapSlots[3 * slot + 1] & 255, mapSlots[3 * slot + 2] & 255);
                    activeMenu.flags[1] &= -2;
                    // The slot's change bit stays set, and its animation keeps playing, until no
                    // action is pending and frame set 1 has finished.
                    if(frameCountdown == 0 && activeMenu.isFrameDone(1)) {
                        newMapSlots &= ~(1 << slot);
                    }
                } else if(goalRoom != 0 && slot == roomSlots[goalRoom]) {
                    activeMenu.paintRelative(g, 1, mapSlots[3 * slot + 1] & 255, (mapSlots[3 * slot + 2] & 255) - 10);
                }
            }
        }

        // travelMinutes has 8 entries per row. The row comes from the start room's slot and the
        // column from the highlighted slot: start slot 2 with highlighted slot 5 reads index 21.
        actionMinutes = travelMinutes[roomSlots[mapStartRoom] * 8 + selected];
        g.setColor(0);
        g.fillRect(0, 144, 128, 16);
        g.fillRect(0, 0, 128, 16);
        font.paletteIndex = 1;
        font.drawText(g, getTableString(1, 137 + mapSlots[3 * selected]), 64, 6, Graphics.TOP | Graphics.HCENTER);
        redrawFlags |= 6;
        drawTexts();
        if(subState == 0) {
            if((pressedKeys & 4112) != 0 || (pressedKeys & 1028) != 0) {
                consumeInput(1);

                do {
                    // Adding 8 before subtracting keeps the value non-negative, because Java's %
                    // keeps the sign of the left side: slot 0 steps back to 7, not -1. Both loops
                    // skip slots whose room bit is clear in openRooms, so at least one of the
                    // 8 slots must be unlocked or they never end.
                    selected = (selected + 8 - 1) % 8;
                } while((openRooms & 1 << mapSlots[3 * selected]) == 0);
            }

            if((pressedKeys & 8256) != 0 || (pressedKeys & 2304) != 0) {
                consumeInput(1);

                do {
                    selected = (selected + 1) % 8;
                } while((openRooms & 1 << mapSlots[3 * selected]) == 0);
            }

            currentRoom = mapSlots[3 * selected];
            if((pressedKeys & 81952) != 0) {
                consumeInput(1);
                int count = 0;

                // Collects every unlocked entry of the 20 that belongs to the highlighted slot.
                // Each is stored as 137 plus the entry number, which is the same text id used for
                // the slot title above.
                for(int entry = 0; entry < 20; ++entry) {
                    if(roomSlots[entry] == selected && (openRooms & 1 << entry) != 0) {
                        menuItems[1][count++] = (byte)(137 + entry);
                    }
                }

                // Byte 0 holds the list length and byte 1 the cursor, which starts on the first
                // entry.
                menus[1][0] = (byte)count;
                menus[1][3] = -1;
                menus[1][1] = 0;
                frameCountdown = 0;
                setMenu(1, 44, 70);
                setSubState(1);
            }

            if((pressedKeys & 32768) != 0) {
                confirm = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if(subState == 1) {
            drawMenuPanel(g);
            moveMenuCursor(1);
            if((pressedKeys & 81952) != 0) {
                consumeInput(6);
                frameCountdown = 6;
            }

            if((pressedKeys & 32768) != 0) {
                consumeInput(1);
                setSubState(0);
            }

            if(frameCountdown == 1) {
                confirm = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if(subState == 2) {
            drawNotice();
            setTexts(200, 204, 1, 0);
        }

        if(confirm != 0) {
            if(subState == 1) {
                // menuItems holds 137 plus the entry number, and values above 127 come back
                // negative as a byte. For entry 3 the byte is -116; & 255 gives 140, and 140 - 137
                // gives 3 again.
                currentRoom = (menuItems[1][menus[1][1]] & 255) - 137;
            } else {
                // Outside the submenu, confirming uses mapStartRoom rather than the highlighted
                // room.
                currentRoom = mapStartRoom;
            }

            // Room 3 is refused once clock[1] is more than 10080 ahead of clock2.
            if(currentRoom == 3 && clock[1] - clock2 > 10080) {
                showNotice(236);
                return;
            }

            // A room whose bit is set in closedRooms cannot be entered.
            if((closedRooms & 1 << currentRoom) != 0) {
                showNotice(234);
                return;
            }

            spriteFlags[137] = 6;
            // The menu and counters are reset before changeState, so the next state starts with
            // phase 0 and no pending action.
            activeMenu = null;
            frameCountdown = 0;
            phase = 0;
            Actor.addEffect(1, 3, actionMinutes, false);
            changeState(8, 0, 0);
        }

    }

    private static void updateGameMenu() {
        // number of pages the current tab can be scrolled through
        int pageCount = 0;
        // Phase 0 is one-time setup; the increment keeps it from running again until phase is
        // reset.
        if(phase == 0) {
            stopTrack();
            sprites[125].drawFrame(backBufferGraphics, 17, 64, 64, 0, 0, 0);
            setMenu(12, 64, 70);
            // An odd busyFlag opens the screen on tab 1, with that tab's message already running.
            if(busyFlag % 2 == 1) {
                showMessage(243, 32, 8);
                screenState = 1;
            } else {
                screenState = 0;
            }

            listPage = 0;
            scrollOffset = 0;
            ++phase;
        }

        if(redrawNeeded) {
            redrawNeeded = false;
        }

        // Setting every bit lets the header draw unless drawRegion changes redrawFlags. The
        // header is also drawn when bit 16 is set, and that bit is then cleared (-65537 is
        // ~65536).
        redrawFlags = -1;
        drawRegion(0, 0, 128, 128, 0, 16);
        if(redrawFlags == -1 || (redrawFlags & 65536) != 0) {
            font.paletteIndex = 1;
            font.drawText(g, getTableBytes(1, 174 + screenState), 10, 44, Graphics.TOP | Graphics.LEFT);
            sprites[125].drawFrame(g, 33, 17 + screenState * 14, 31, 0, 0, 0);
            sprites[125].drawFrame(g, 18 + screenState, 17 + screenState * 14, 31, 0, 0, 0);
            redrawFlags &= -65537;
        }

        drawBlinkPair(10, 118, 36);
        if(screenState < 4) {
            drawBlinkIcons(116, 54, 138);
        }

        if((screenState == 2 || screenState == 4) && Actor.playerUnit.sprites[0].data != null) {
            sprites[125].drawFrame(g, 37, 8, 57, 0, 0, 0);
            drawingActor = Actor.playerUnit;
            Actor.playerUnit.sprites[0].drawFrame(g, 0, 22, 100, 0, 0, 0);
        }

        if(screenState == 1) {
            dialogAnimation.timer = 15;
            drawUnitInfo(cursorData[1], 60, 66, true, false);
            sprites[125].drawFrame(g, 26, 64, 65, 0, 0, 0);

            try {
                font.paletteIndex = 0;
                // If wrapped text throws, the exception is dropped and maxOffset keeps its
                // previous value.
                maxOffset = font.drawTextBox(g, getTableBytes(4 + chapter, cursorData[0]), scrollOffset, 10, 70, 100, 72, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }
        } else if(screenState == 2) {
            pageCount = 2;

            for(int line = 0; line < 6; ++line) {
                int entry;
                // Eleven entries (0 to 10), six per page: page 0 shows 0 to 5 and page 1 shows 6
                // to 10, which matches pageCount 2.
                if((entry = listPage * 6 + line) <= 10) {
                    Actor.drawCard(entry, 0, 0, 39, 50 + line * 15, stats[0][entry], -1, 0);
                }
            }
        } else if(screenState == 3) {
            pageCount = 7;
            int offset = 0;
            int column = 0;

            do {
                int item;
                if(listPage == 6) {
                    if(column == 0) {
                        item = 34;
                    } else {
                        item = 32;
                    }
                } else {
                    // Rows 0 to 5 list 5 items each from item 2 on. Row 6 holds only items 34 and
                    // 32, and the loop breaks after the second.
                    item = 2 + listPage * 5 + column;
                }

                // An item that is the mapped entry for its cost takes 40 pixels, others 13. The
                // offset grows before drawing, so the first item already sits below 50. The loop
                // stops once the offset passes 95.
                if(item == rankThresholds[getRank(item) - 1]) {
                    offset += 40;
                } else {
                    offset += 13;
                }

                dialogAnimation.timer = 15;
                drawUnitInfo(item, 60, 50 + offset, true, true);
                if(listPage == 6 && column == 1) {
                    break;
                }

                ++column;
            } while(offset <= 95);
        } else if(screenState == 4) {
            pageCount = 1;

            for(int line = 0; line < 6; ++line) {
                int entry;
                // Entries start at 1, so the single page shows entries 1 to 6.
                if((entry = listPage * 6 + line + 1) < 7) {
                    Actor.drawCard(entry, 2, 0, 39, 50 + line * 15, stats[2][entry], -1, 0);
                }
            }
        } else if(screenState == 5) {
            sprites[125].drawFrame(g, 39, 64, 80, 0, 0, 0);
            font.paletteIndex = 0;
            font.drawText(g, playerName, 83, 56, Graphics.TOP | Graphics.RIGHT);
            font.paletteIndex = 1;
            font.drawText(g, getTableBytes(1, 193), 10, 69, Graphics.TOP | Graphics.LEFT);
            font.drawText(g, getTableBytes(1, 191), 110, 69, Graphics.TOP | Graphics.RIGHT);
            font.paletteIndex = 0;

            for(int line = 0; line < 5; ++line) {
                font.drawText(g, getTableBytes(1, 195 + line), 10, 79 + line * 12, Graphics.TOP | Graphics.LEFT);
                int level = chapter;
                // Chapter value 6 counts as 5 when hero is 1.
                if(chapter == 6 && hero == 1) {
                    level = 5;
                }

                // Lines 0 to level - 2 are lit: with level 4, lines 0 to 2 blink and the rest show
                // the plain frame. Nothing is lit once storyProgress reaches 140.
                if(level - 2 >= line && storyProgress < 140) {
                    if(lastFrameTime % 1000L < 500L) {
                        sprites[125].drawFrame(g, 40, 83, 76 + line * 12, 0, 0, 0);
                    }

                    sprites[125].drawFrame(g, 45, 83, 76 + line * 12, 0, 0, 0);
                } else {
                    sprites[125].drawFrame(g, 46, 83, 76 + line * 12, 0, 0, 0);
                }
            }
        } else if(screenState == 6) {
            for(int line = 0; line < 3; ++line) {
                sprites[125].drawFrame(g, 41, 64, 55 + line * 30, 0, 0, 0);
                sprites[125].drawFrame(g, 42, 15, 68 + line * 30, 0, 0, 0);
                sprites[125].drawFrame(g, 42, 66, 68 + line * 30, 0, 0, 0);
                int labelId;
                int recordIndex;
                String amountText;
                String countText;
                if(line == 0) {
                    // hero swaps the order of records 1 and 2; the last row always shows
                    // record 0.
                    labelId = hero == 0?153:149;
                    recordIndex = hero == 0?1:2;
                } else if(line == 1) {
                    labelId = hero == 0?149:153;
                    recordIndex = hero == 0?2:1;
                } else {
                    labelId = 226;
                    recordIndex = 0;
                }

                font.paletteIndex = 0;
                font.drawText(g, getTableBytes(1, labelId), 64, 55 + line * 30 + 3, Graphics.TOP | Graphics.HCENTER);
                // A zero amount marks an empty record and shows ??? for both fields. Chapter 1
                // places the $ after the number.
                if(jobRecords[recordIndex][0] != 0) {
                    if(language != 1) {
                        amountText = "$ " + Actor.formatNumber(jobRecords[recordIndex][0]);
                    } else {
                        amountText = Actor.formatNumber(jobRecords[recordIndex][0]) + " $";
                    }

                    countText = "" + jobRecords[recordIndex][1];
                } else {
                    if(language != 1) {
                        amountText = "$ ???";
                    } else {
                        amountText = "??? $";
                    }

                    countText = "???";
                }

                font.drawText(g, amountText, 58, 68 + line * 30 + 3, Graphics.TOP | Graphics.RIGHT);
                font.drawText(g, countText, 100, 68 + line * 30 + 3, Graphics.TOP | Graphics.RIGHT);
                sprites[124].drawFrame(g, 164, 102, 68 + line * 30 + 2, 0, 0, 0);
            }
        } else if(screenState == 0) {
            drawMenuItems(g, 17, 10, 1, 125, 0, false, 1, 0);
        }

        redrawFlags = 786438;
        dialogAnimation.update();
        if(promptShown != 1) {
            // Each tab s owns two bits of busyFlag: bit 2s+1 marks its message as started and bit
            // 2s+2 as finished. For tab 3 these are bits 7 and 8. While started and not finished,
            // input goes to the message instead of the tabs.
            if((busyFlag & 1 << (screenState << 1) + 1) != 0 && (busyFlag & 1 << (screenState << 1) + 2) == 0) {
                setTexts(200, 204, 1, runningSequence == 0 && backdropType == 0?0:1);
            } else if(screenState == 0) {
                setTexts(201, 206, 1, 0);
            } else {
                setTexts(201, 200, 1, 0);
            }

            drawTexts();
            if((busyFlag & 1 << (screenState << 1) + 1) != 0 && (busyFlag & 1 << (screenState << 1) + 2) == 0) {
                if(advanceText() == -1) {
                    // The finished bit keeps this tab's message from starting again.
                    busyFlag |= 1 << (screenState << 1) + 2;
                    messageId = 0;
                } else {
                    drawSpeechBox(1, messageId);
                }
            } else {
                if(screenState != 0) {
                    if((pressedKeys & 1028) != 0) {
                        consumeInput(1);
                        --listPage;
                        if(listPage < 0) {
                            listPage = 0;
                        }

                        scrollOffset = 0;
                    }

                    if((pressedKeys & 2304) != 0) {
                        consumeInput(1);
                        ++listPage;
                        // row is clamped to 0 .. pageCount - 1. Tab 1 has pageCount 0, so row
                        // becomes -1 there.
                        if(listPage >= pageCount) {
                            listPage = pageCount - 1;
                        }

                        if(maxOffset > scrollOffset) {
                            scrollOffset = maxOffset;
                        }
                    }
                } else {
                    moveMenuCursor(1);
                    if((pressedKeys & 81952) != 0) {
                        consumeInput(6);
                        frameCountdown = 6;
                    }

                    if(frameCountdown == 1) {
                        switch(menuItems[menuId][menus[menuId][1]] & 255) {
                            case 181:
                                soundEnabled = !soundEnabled;
                                if(!soundEnabled) {
                                    stopTrack();
                                } else {
                                    playTrack(28);
                                }
                                break;
                            case 184:
                                redrawFlags = 524288;
                                dialogAnimation.update();
                                showPrompt(248, 1);
                                break;
                            case 185:
                                redrawFlags = 524288;
                                dialogAnimation.update();
                                showPrompt(247, 1);
                        }

                        frameCountdown = 0;
                    }
                }

                if((pressedKeys & 4112) != 0) {
                    consumeInput(1);
                    --screenState;
                    listPage = 0;
                    // Tabs wrap around in both directions over 0 to 6, and each change returns to
                    // the first page.
                    if(screenState < 0) {
                        screenState = 6;
                    }
                }

                if((pressedKeys & 8256) != 0) {
                    consumeInput(1);
                    ++screenState;
                    listPage = 0;
                    if(screenState > 6) {
                        screenState = 0;
                    }
                }

                // Only tabs 1 to 4 have a message, and only when busyFlag is nonzero. Tab s uses
                // action 243 + s - 1, so tab 3 uses 245; the tab 1 message at setup uses 243 for
                // the same reason.
                if(screenState > 0 && screenState < 5 && busyFlag != 0 && (busyFlag & 1 << (screenState << 1) + 2) == 0) {
                    busyFlag |= 1 << 1 + (screenState << 1);
                    showMessage(243 + screenState - 1, 32, 8);
                }

                if((pressedKeys & 32768) != 0) {
                    consumeInput(1);
                    g.setColor(0);
                    // Clears the full 128x160 screen before returning to the state saved in
                    // previousState. Resetting busyFlag lets the tab messages run again on the next
                    // visit.
                    g.fillRect(0, 0, 128, 160);
                    changeState(previousState, 0, 0);
                    backBufferStale = true;
                    busyFlag = 0;
                    maxOffset = 0;
                    scrollOffset = 0;
                    actionTimer = 1;
                }
            }
        } else {
            updatePrompt();
        }

        // Entries 185 and 184 leave this screen for state 0 or 6 once promptAnswer reaches 2.
        // promptAnswer is zeroed on every frame that either entry is highlighted, whatever its
        // value.
        if((menuItems[menuId][menus[menuId][1]] & 255) == 185) {
            if(promptAnswer == 2) {
                changeState(0, 0, 0);
            }

            promptAnswer = 0;
            return;
        }

        if((menuItems[menuId][menus[menuId][1]] & 255) == 184) {
            if(promptAnswer == 2) {
                changeState(6, 0, 0);
            }

            promptAnswer = 0;
        }

    }

    // === Screens ===
    private static void updateJob() {
        if (redrawNeeded) {
            changeState(12, 0, 0);
            redrawNeeded = false;
            return;
        }
        if (previousState == 12) phase = 2;
        if (phase == 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            font.paletteIndex = 0x01;
            font.drawText(g, getTableString(1, 0xDB), 64, 80, Graphics.TOP | Graphics.HCENTER);
            setSubState(0);
            maxOffset = -1; messageMode = 0;
            phase = 1;
        } else if (phase == 1) {
            // Any other room keeps the previous jobMode. iconBytes stores one byte per mode in
            // groups of three: offset 0 is the symbol count, 3 the starting length, 6 the length
            // limit, and the rest text and layout.
            if (currentRoom == 3) jobMode = 0;
            else if (currentRoom == 16) jobMode = 1;
            else if (currentRoom == 12) jobMode = 2;
            symbolCount = iconBytes[0 + jobMode];
            roundLength = iconBytes[3 + jobMode];
            maxRoundLength = iconBytes[6 + jobMode];
            livesLeft = 3; jobPay = 0;
            // Requests the mode's sprite with frame mask 1, so only frame 0 is prerendered.
            spriteFlags[138 + jobMode] = 0x02;
            paletteMasks[138 + jobMode] = 0x01;
            rebuildSpriteLayers();
            setSubState(1);
            phase = 2;
        }
        if (phase < 2) return; 
        if ((pressedKeys & 0x8000) != 0) {
            consumeInput(0x01);
            changeState(12, 0, 0);
            return;
        }
        switch (subState) {
            case 1: {
                symbolIndex = 0;
                answerSequence[symbolIndex] = (byte)(absValue(rand.nextInt()) % symbolCount);
                if (jobMode >= 1) {
                    iconData[0][1] = 0x01; iconData[0][2] = (byte)0x82;
                    for (int iconIndex = 1; iconIndex < 4; iconIndex++) iconData[iconIndex][1] = (byte)(iconIndex - 1);
                    iconData[0][0] = 0x01;
                }
                setSubState(2);
            } break;
            case 2: {
                // Each new symbol differs from the one before it, so symbolCount must be at least 2
                // or this inner loop never ends.
                while (symbolIndex < roundLength) {              
                    symbolIndex++;
                    do {
                        answerSequence[symbolIndex] = (byte)(absValue(rand.nextInt()) % symbolCount);
                    } while (answerSequence[symbolIndex] == answerSequence[symbolIndex - 1]);
                }
                // Only the first round of a mode goes through step 3. Later rounds go straight to
                // playback.
                if (roundLength == iconBytes[3 + jobMode]) {
                    setSubState(3);
                } else {
                    symbolIndex = -1; frameCountdown = 0x08;
                    setSubState(4);
                }
            } break;
            case 3: {
                if (advanceText() == -1) {
                    symbolIndex = -1; frameCountdown = 0x08;
                    setSubState(4);
                }
            } break;
            case 4: {
                if (frameCountdown == 0) {
                    // Playback index. It starts at -1, shows one symbol per countdown, and ends
                    // back at -1 once all roundLength symbols are shown.
                    frameCountdown = 0x08; symbolIndex++;
                    if (symbolIndex == roundLength) {
                        symbolIndex = -1;
                        setSubState(5);
                    } else {
                        expectedInput = answerSequence[symbolIndex];
                    }
                }
            } break;
            case 5: {
                int pressed = -1;
                if ((pressedKeys & 0x404) != 0) pressed = 0;
                else if ((pressedKeys & 0x900) != 0) pressed = 2;
                else if ((pressedKeys & 0x2040) != 0) pressed = 1;
                else if ((pressedKeys & 0x1010) != 0) pressed = 3;
                if (jobMode == 0) {
                    if (pressed == -1) break;
                    consumeInput(0x01);
                    // symbolIndex starts at -1, so the first key press is checked against
                    // answerSequence[0].
                    expectedInput = pressed; symbolIndex++;
                    frameCountdown = 0x10;
                    if (expectedInput == answerSequence[symbolIndex]) {
                        if (symbolIndex == roundLength - 1) setSubState(7);
                    } else {
                        setSubState(6);
                    }
                } else {
                    if (pressed == 1) {
                        consumeInput(0x01);
                        // The catcher column stays in 0-2, the same range as the falling icons'
                        // columns.
                        if (iconData[0][1] < 2) iconData[0][1]++;
                    }
                    if (pressed == 3) {
                        consumeInput(0x01);
                        if (iconData[0][1] > 0) iconData[0][1]--;
                    }
                    // A -1 here marks the first frame of this step. All three icons are reset to
                    // the top and the launch timer restarts.
                    if (symbolIndex == -1 || launchTimer == 0) {
                        launchTimer = 9; expectedInput = absValue(rand.nextInt()) % 7;
                    }
                    if (launchTimer > 0) launchTimer--;
                    for (int iconIndex = 1; iconIndex < 4; iconIndex++) {
                        // In mode 2 the catch height rises 4 pixels per symbol already stacked.
                        // With 2 stacked it is 130-(5*4)=110; other modes use a fixed 118.
                        int catchY = jobMode == 2 ? 0x82 - (symbolIndex + 0x03) * 4 : 0x76;
                        if (symbolIndex == -1 || (iconData[iconIndex][2] & 0xFF) >= catchY) {
                            if (symbolIndex != -1 && iconData[iconIndex][1] == iconData[0][1]) {
                                boolean hit = false;
                                if (jobMode != 2) {
                                    for (int k = 0; k < roundLength; k++) {
                                        // Mode 1 accepts the symbols in any order. A match is set
                                        // to -1 so it counts once and stops being drawn.
                                        if (answerSequence[k] == iconData[iconIndex][0] - 0x02) {
                                            answerSequence[k] = -1; hit = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // Mode 2 accepts only the next symbol in sequence.
                                    hit = (answerSequence[symbolIndex] == iconData[iconIndex][0] - 0x02);
                                }
                                if (hit) {
                                    symbolIndex++;
                                    if (symbolIndex == roundLength) {
                                        frameCountdown = 0x10; setSubState(7);
                                    } else {
                                        playTrack(28);
                                    }
                                } else {
                                    frameCountdown = 0x10; setSubState(6);
                                }
                            }
                            // 0x1B is the parked height at the top. An icon at that height does
                            // not fall until it is launched below.
                            iconData[iconIndex][2] = 0x1B;
                            iconData[iconIndex][0] = (byte)(2 + (absValue(rand.nextInt()) % symbolCount));
                            if (jobMode == 2 && absValue(rand.nextInt() % 0x04) < 1)
                                iconData[iconIndex][0] += (absValue(rand.nextInt()) % 0x03);
                        }
                        // && binds before ||. Moving icons always fall 5 pixels. A parked icon
                        // starts only on the frame the timer reaches 0, and only when its bit
                        // (iconIndex-1) is set in the mask drawn 9 frames earlier.
                        if (iconData[iconIndex][2] != 0x1B || launchTimer == 0
                                && (expectedInput & (1 << (iconIndex - 1))) != 0 && iconData[iconIndex][2] == 0x1B)
                            iconData[iconIndex][2] += 5;
                    }
                    if (symbolIndex == -1) symbolIndex++;
                }
            } break;
            case 6: {
                if (frameCountdown == 0) {
                    playTrack(26);
                    livesLeft--;
                    if (livesLeft > 0) setSubState(9);
                    else setSubState(8);
                }
            } break;
            case 7: {
                if (frameCountdown == 0) {
                    // Pay grows by 30 times the finished length: a 4-symbol round gives 120.
                    jobPay += (0x1E * roundLength);
                    if (roundLength < (maxRoundLength - 1)) {
                        roundLength++;
                        playTrack(28);
                        if (jobMode != 0) setSubState(1);
                        else setSubState(2);
                    } else {
                        playTrack(25);
                        setSubState(8);
                    }
                }
            } break;
            case 8: {
                if ((pressedKeys & 0x14020) != 0) {
                    consumeInput(0x01);
                    changeState(10, 0, 0);
                    setSubState(0);
                    spriteFlags[139 + jobMode] = 0x06;
                    rebuildSpriteLayers();
                    if (jobPay != 0) {
                        // On exit the pay is added to this mode's total and its second counter
                        // goes up by 4.
                        jobRecords[jobMode][0] += jobPay;
                        Actor.addEffect(0, 3, jobPay, false);
                    }
                    jobRecords[jobMode][1] += 4;
                    Actor.addEffect(1, 3, 240, false);
                }
            } break;
            case 9: {
                if ((pressedKeys & 0x14020) != 0) {
                    consumeInput(0x01);
                    if (jobMode == 0) {
                        // Setting the index to the full length skips regeneration in step 2, so
                        // the same sequence is replayed.
                        symbolIndex = roundLength; setSubState(2);
                    } else {
                        setSubState(1);
                    }
                }
            } break;
            default: break;
        }
        sprites[138 + jobMode].drawFrame(g, 0, 64, 80, 0,0,0);
        font.paletteIndex = iconBytes[9 + jobMode];
        font.drawText(g, getTableString(1, iconBytes[12 + jobMode] & 0xFF), iconBytes[15 + jobMode] & 0xFF, iconBytes[18 + jobMode] & 0xFF, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 16);
        g.fillRect(0, 144, 128, 16);
        sprites[124].drawFrame(g, 126, 1, 10, 0,0,0);
        font.paletteIndex = 0x01;
        font.drawText(g, (jobPay + ""), 11, 7, Graphics.TOP | Graphics.LEFT);
        font.paletteIndex = iconBytes[21 + jobMode];
        font.drawText(g, getTableBytes(1, 0xE7), iconBytes[24 + jobMode] & 0xFF, iconBytes[27 + jobMode] & 0xFF, Graphics.TOP | Graphics.LEFT);
        // The round number counts from 1 at the mode's starting length.
        font.drawText(g, (roundLength - iconBytes[3 + jobMode] + 1) + "", 128, iconBytes[27 + jobMode] & 0xFF, Graphics.TOP | Graphics.RIGHT);
        font.drawText(g, getTableBytes(1, 0xE6), iconBytes[24 + jobMode] & 0xFF, (iconBytes[27 + jobMode] & 0xFF) + 10, Graphics.TOP | Graphics.LEFT);
        font.drawText(g, (livesLeft + ""), 128, (iconBytes[27 + jobMode] & 0xFF) + 10, Graphics.TOP | Graphics.RIGHT);
        if (subState >= 3) {
            if (jobMode == 0) {
                // An odd frameCountdown blinks the highlight during playback and input.
                if (frameCountdown > 0 && frameCountdown % 0x02 == 1 && symbolIndex != -1) {
                    int dx = 0; int dy = 0;
                    if (expectedInput == 0 || expectedInput == 2) dy = (expectedInput - 1) * 23;
                    if (expectedInput == 1 || expectedInput == 3) dx = (2 - expectedInput) * 23;
                    // The offsets match the pad loop below, which stores the vertical offset in dx
                    // and the horizontal one in dy. Input 0 is up, 2 down, 1 right, 3 left.
                    sprites[138 + jobMode].drawFrame(g, 7, 38 + dx, 81 + dy, 0,0,0);
                }
                sprites[138 + jobMode].drawFrame(g, 1, 64, 80, 0,0,0);
                for (int i = 0; i < 4; i++) {
                    int dx = 0; int dy = 0;
                    if (i == 0 || i == 2) dx = (i - 1) * 23;
                    if (i == 1 || i == 3) dy = (2 - i) * 23;
                    sprites[138 + jobMode].drawFrame(g, 2 + answerSequence[i], 38 + dy, 81 + dx, 0,0,0);
                    if (frameCountdown > 0 && symbolIndex != -1 && expectedInput == i)
                        sprites[138 + jobMode].drawFrame(g, 0x06, 38 + dy, 81 + dx, 0,0,0);
                }
            } else if (jobMode >= 1) {
                if (jobMode == 1) {
                    for (int i = 0; i < roundLength; i++) {
                        if (subState != 4 || i != symbolIndex || frameCountdown % 0x02 != 1) {
                            if (answerSequence[i] != -1) {
                                sprites[138 + jobMode].drawFrame(g, 0x02 + answerSequence[i],
                                        97 + (i % 2) * 19, 48 + (i * 11), 0,0,0);
                            }
                        }
                    }
                } else if (jobMode == 2) {
                    sprites[138 + jobMode].drawFrame(g, 1, 108, 130, 0,0,0);
                    for (int i = 0; i < roundLength; i++) {
                        int off = 0;
                        if (subState == 4) {
                            // The current symbol slides down as frameCountdown counts down: at 8 it
                            // is 86 pixels up, at 4 it is 43.
                            if (i == symbolIndex) off = (frameCountdown * 0x56) / 0x08; 
                            if (i > symbolIndex) continue;
                        }
                        sprites[138 + jobMode].drawFrame(g, 0x02 + answerSequence[i], 108,
                                130 - ((i + 1) * 4) - off, 0,0,0);
                    }
                    if (subState > 4) sprites[138 + jobMode].drawFrame(g, 0x0A, 108,
                            130 - ((roundLength + 1) * 4), 0,0,0);
                }
                if (subState >= 5 && symbolIndex != -1) {
                    for (int i = 0; i < 4; i++) {
                        sprites[138 + jobMode].drawFrame(g, iconData[i][0],
                                16 + iconData[i][1] * 27, iconData[i][2] & 0xFF, 0,0,0);
                    }
                    if (jobMode == 2) {
                        for (int i = 0; i < symbolIndex; i++) {
                            sprites[138 + jobMode].drawFrame(g, answerSequence[i] + 2,
                                    16 + iconData[0][1] * 27, (iconData[0][2] & 0xFF) - ((i + 1) * 4), 0,0,0);
                        }
                        if (symbolIndex == roundLength)
                            sprites[138 + jobMode].drawFrame(g, 0x0A, 16 + iconData[0][1] * 27,
                                    (iconData[0][2] & 0xFF) - ((roundLength + 1) * 4), 0,0,0);
                    }
                }
            }
        }
        if (subState != 8 && subState != 9) {
            if (subState == 3) drawSpeechBox(1, 221 + jobMode);
        } else {
            font.paletteIndex = 0x00;
            sprites[124].drawFrame(g, 0x28, 64, 80, 0,0,0);
            if (subState == 8) {
                font.drawText(g, getTableBytes(1, 0xE3), 64, 70, Graphics.TOP | Graphics.HCENTER);
                String payText;
                if (language != 1) payText = "$ " + Actor.formatNumber(jobPay);
                else payText = Actor.formatNumber(jobPay) + " $";
                font.drawText(g, payText, 64, 84, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawTextBox(g, getTableBytes(1, jobMode == 0 ? 0xE5 : 0xE4),
                        0, 64, 80, 96, 80, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        int rightText = 0xC8; 
        if (subState == 8 || subState == 9 || subState == 3) rightText = 0xCC; 
        setTexts(0xD0, rightText, 1, 0);
        redrawFlags |= 0x06;
        drawTexts();
        if (subState == 6 || subState == 7) {
            int resultAnim = subState == 7 ? 13 : 11;
            dialogAnimation.setAnim(resultAnim);
            dialogAnimation.flags[0] &= (~0x04);
            dialogAnimation.advance();
            dialogAnimation.paintRelative(g, 0, iconBytes[30 + jobMode] & 0xFF, iconBytes[33 + jobMode] & 0xFF);
        }
    }

    private static void updateEnding() {
        if (phase == 0) {
            spriteFlags[136] = 0x02;
            paletteMasks[136] = 0x01;
            rebuildSpriteLayers();
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        sprites[136].drawFrame(g, 0, 64, 80, 0,0,0);
        font.paletteIndex = 0x00;
        // Phase 0 requests sprite 136 with frame 0 only, before it is drawn.
        font.drawText(g, (new String(playerName)) + " " + getTableString(2, 0x2F), 64, 68, Graphics.TOP | Graphics.HCENTER);
        playTrack(0);
        setTexts(200, 204, 1, 0);
        redrawFlags |= 0x06; drawTexts();
        if ((pressedKeys & 0x14020) != 0) {
            gameState = 19;
            consumeInput(0x01);
        }
    }

    private static void updateAfterEnding() {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        font.paletteIndex = 0x01;
        font.drawTextBox(g, getTableBytes(1, 0xF9), 0, 64, 80, 96, 120, Graphics.VCENTER | Graphics.HCENTER);
        setTexts(200, 204, 1, 0); 
        redrawFlags |= 0x06; drawTexts();
        if ((pressedKeys & 0x14020) != 0) {
            consumeInput(0x01);
            spriteFlags[2] = 0x02;
            paletteMasks[2] = 0x01;
            rebuildSpriteLayers();
            // stringTables[0] being null means this language's string table has not been loaded
            // yet.
            if (stringTables[0] == null) {
                openResource(("/t" + language), true);
                loadStringTable(0, resourceData[0]); 
                closeResource();
            }
            for (int i = 0; i < roomStates.length; i++) roomStates[i] = (byte)0xFF;
            currentRoom = 0x00;
            storyProgress = 0xFFFFFF;
            for (int i = 0; i < 6; i++) timers[i] = 0; 
            for (int i = 0; i < 47; i++)
                for (int j = 0; j < 3; j++) unitDialogs[i][j] = 0; 
            for (int i = 0; i < cursorData.length; i++)
                cursorData[i] = 0;
            syncRecordStore(true); 
            stopTrack();
            // The old 128x160 buffer is released before gc so that it can be reclaimed before the
            // new one is allocated.
            backBuffer = null; backBufferGraphics = null;
            System.gc();
            backBuffer = Image.createImage(128, 160);
            backBufferGraphics = backBuffer.getGraphics();
            // The next state depends on the sound-effects option: 15 when on, 6 when off.
            if (Options.sfxOn) changeState(15, 0, 0);
            else changeState(6, 0, 0);
        }
    }

    public static int assignSpriteSlot(int id, int frame) {
        int index = 1;
        int c;
        for (c = 0; c < assignmentCount; c++) {
            // Counts the variants already stored for this id until one with the same 7-bit frame
            // turns up. The result is that variant's position among the id's entries. With frames
            // 0x11 and 0x23 stored, asking for 0x23 returns 1, and asking for 0x30 appends a third
            // entry and returns 2.
            if ((paletteAssignments[c][0] & 0xFF) == id) {
                if (paletteAssignments[c][1] == (frame & 0x7F)) break;
                index++;
            }
        }
        if (c == assignmentCount) {
            // For a new variant, paletteMasks holds the variant count. rebuildSpriteLayers uses it
            // as frameCount when bit 0x80 is set.
            paletteMasks[id] = (short)index;
            paletteAssignments[assignmentCount][0] = (byte)id;
            // Only 7 bits are kept. Bits 0-3 later pick a palette from sprites[3] and bits 4-6 one
            // from sprites[4]. At most 100 entries fit before rebuildSpriteLayers resets the
            // count.
            paletteAssignments[assignmentCount++][1] = (byte)(frame & 0x7F);
        }
        spriteFlags[id] = (byte)0x82;
        return (index - 1);
    }

    private static void rebuildSpriteLayers() {
        boolean[] storage = new boolean[14];
        for (int i = 0; i < 306; i++) {
            // Flag 6 releases the whole sprite and its paletteMasks. Flag 7 drops only the rendered
            // frames. Either way the flag returns to 0.
            if (spriteFlags[i] >= 0x06 && spriteFlags[i] <= 0x07) {
                if (sprites[i] != null) {
                    sprites[i].frameImages = null;
                    if (spriteFlags[i] == 0x06) {
                        sprites[i].frameData = null;
                        sprites[i].pixelData = null;
                        sprites[i].palette = null;
                        sprites[i].mask = null;
                        sprites[i].tileMap = null;
                        sprites[i].widths = null;
                        sprites[i].heights = null;
                        sprites[i].offsets = null;
                        sprites[i].clipRects = null;
                        sprites[i].anchors = null;
                        sprites[i].flips = null;
                        sprites[i].rowCounts = null;
                        sprites[i].alphas = null;
                        sprites[i].extras = null;                  
                        sprites[i] = null; paletteMasks[i] = 0x00;
                    }
                }
                spriteFlags[i] = 0x00;
            }
            if ((spriteFlags[i] & 0x0F) == 0x02) {
                // A low nibble of 2 marks a sprite to load. spriteArchives holds two bytes per
                // sprite: the archive number, which must be 0-13, then the entry inside it. Each
                // needed archive is opened once.
                storage[spriteArchives[i << 1]] = true;
            }
        }
        System.gc();
        for (int z = 0; z < 14; z++) {
            if (storage[z]) {
                openResource(("/s" + z), true);
                for (int i = 0; i < 306; i++) {
                    if ((spriteFlags[i] & 0x0F) == 0x02 && spriteArchives[i << 1] == z) {
                        if (sprites[i] == null) {
                            sprites[i] = new Sprite();
                            int ss = 0;
                            if ((spriteFlags[i] & 0x40) != 0)
                                if (i < 3 || i > 0x7B) ss = 1;
                            sprites[i].load(resourceData[spriteArchives[(i << 1) + 1]], 0, ss);
                        }
                        // A sprite whose load left no frameData is marked as done without any
                        // frames being built.
                        if ((spriteFlags[i] & 0x0F) != 0x02 || sprites[i].frameData == null) {
                            spriteFlags[i] = 0x01;
                            continue;
                        }
                        if ((spriteFlags[i] & 0x80) != 0) {
                            sprites[i].frameCount = paletteMasks[i];
                            for (int j = 0, k = 0; k < assignmentCount; k++) {
                                if ((paletteAssignments[k][0] & 0xFF) == i) {
                                    int palA = (paletteAssignments[k][1] & 0x0F);
                                    int palB = (paletteAssignments[k][1] & 0x70) >> 4;
                                    if (j != 0) {                                              
                                        if (sprites[i].palettes[j] == null) {
                                            // Variant 0 uses the base palette itself. Every later
                                            // variant starts as a copy of it.
                                            sprites[i].palettes[j] = new int[sprites[i].palettes[0].length];
                                            System.arraycopy(sprites[i].palettes[0], 0, sprites[i].palettes[j], 0, sprites[i].palettes[j].length);
                                        }
                                    }
                                    // Overwrites entries 3-5 from sprites[3] and 10-15 from
                                    // sprites[4], so those two sprites must already hold palettes.
                                    System.arraycopy(sprites[3].palettes[palA], 0, sprites[i].palettes[j], 3, 3);
                                    System.arraycopy(sprites[4].palettes[palB], 0, sprites[i].palettes[j], 10, 6);
                                    j++;
                                }
                                if (j == sprites[i].frameCount) break;
                            }
                        } else if (paletteMasks[i] != 0x00) {
                            // Without bit 0x80, paletteMasks is a bit mask of frames 0-15 to
                            // prerender. A value of 1 builds frame 0 only. frameData is then
                            // dropped to save memory.
                            for (int j = 0; j < 16; j++) {
                                if ((paletteMasks[i] & (1 << j)) != 0) {
                                    if (sprites[i].frameImages == null ||
                                            (sprites[i].frameImages != null && sprites[i].frameImages[j] == null)) {
                                        sprites[i].loadFrame(j, 0, -1, -1);
                                    }
                                }
                            }
                            sprites[i].frameData = null;
                        }
                        spriteFlags[i] = 0x01;
                    }
                }
                closeResource();
            }
        }
        // Assignments apply to one rebuild only. After this, assignSpriteSlot fills
        // paletteAssignments from the start again.
        assignmentCount = 0x00;
    }

    public static void linkActor(Actor actor) {
        if (actorListHead == null) {
            actorListHead = actor;
            actorInsertPoint = actor;
            actor.nextUnit = null;
        } else {
            // Later actors are inserted directly after the first one. Linking A, B, C gives A, C,
            // B.
            actor.nextUnit = actorInsertPoint.nextUnit;
            actorInsertPoint.nextUnit = actor;
        }
        lastLinkedActor = actor;
    }

    private static void clearActorList() {
        if (actorListHead != null) {
            // Only the static references are dropped. The actors' next fields are left as they
            // were.
            actorInsertPoint = null;
            actorListHead = null;
            lastLinkedActor = null;
        }
    }

    // Puts the actor into a free slot and links it in order of its coordinate keyIndex
    public static void addSortedActor(Actor actor, int keyIndex) {
        sortCursor = sortTail;
        // Searches from the slot after the tail for a free bit in usedSlots, wrapping at 64; with
        // an empty list the tail is -1, so the search starts at slot 0.
        int slot = sortCursor;
        do {
            slot = (slot + 1) % 64;
        } while ((usedSlots & 1L << slot) != 0L);
        actor.sortSlot = (byte) slot;
        sortedActors[slot] = actor;
        sortKeys[slot] = (byte) keyIndex;
        // Walks backwards from the tail. An equal key does not stop the walk, so a new actor goes
        // before the actors already holding the same key. Keys 3,5,5 plus a new 5 give 3,new,5,5.
        findInsertPosition(slot, false);
        linkSlot(slot);
    }

    // Walks from sortCursor and leaves it on the slot the given one goes after (-1: at the head)
    private static void findInsertPosition(int slot, boolean forward) {
        // In backward mode the cursor ends on the last slot passed whose key is smaller, or -1
        // when none is. In forward mode it moves only past slots whose key is not greater, so it
        // keeps its starting value if the first slot already has a larger key.
        byte[] links = forward ? nextSlots : prevSlots;
        int direction = forward ? 1 : -1;
        for (int current = sortCursor; current != -1; current = links[current]) {
            if (!forward) {
                sortCursor = current;
            }
            // sortKeys is read unsigned, so each actor is compared on its own chosen
            // coordinate.
            if (direction * sortedActors[slot].ys[sortKeys[slot] & 0xff]
                    < direction * sortedActors[current].ys[sortKeys[current] & 0xff]) {
                return;
            }
            if (forward) {
                sortCursor = current;
            }
        }
        if (!forward) {
            sortCursor = -1;
        }
    }

    // Links the slot after sortCursor, or at the head when the cursor is -1
    private static void linkSlot(int slot) {
        if (sortCursor != -1) {
            // Splices the slot after the cursor. Its prev link is set below from the same cursor,
            // so sortCursor must not change between findInsertPosition and this call.
            nextSlots[slot] = nextSlots[sortCursor];
            nextSlots[sortCursor] = (byte) slot;
        } else {
            nextSlots[slot] = (byte) sortHead;
            sortHead = slot;
        }
        if (nextSlots[slot] != -1) {
            prevSlots[nextSlots[slot]] = (byte) slot;
        } else {
            // A slot with no successor becomes the tail. That is how the first actor sets both
            // head and tail.
            sortTail = (byte) slot;
        }
        prevSlots[slot] = (byte) sortCursor;
        usedSlots |= 1L << slot;
    }

    private static void resetSortList() {
        usedSlots = 0L;
        sortHead = -1;
        sortCursor = -1;
        sortTail = -1;
    }

    private static void unlinkSlot(int slot) {
        // A slot that is both head and tail (the only one) moves both, leaving the list empty.
        if (slot == sortHead) {
            sortHead = nextSlots[slot];
        }
        if (slot == sortTail) {
            sortTail = prevSlots[slot];
        }
        if (nextSlots[slot] != -1) {
            prevSlots[nextSlots[slot]] = prevSlots[slot];
        }
        if (prevSlots[slot] != -1) {
            nextSlots[prevSlots[slot]] = nextSlots[slot];
        }
        // Frees the bit so addSortedActor can reuse the slot. The entry in sortedActors stays.
        usedSlots &= ~(1L << slot);
    }

    /**
     * sortCursor is set before findInsertPosition runs. The unlink and link steps run only if that
     * call left sortCursor at a value other than slot.
     */
    public static void resortSlot(int slot, boolean forward) {
        sortCursor = slot;
        findInsertPosition(slot, forward);
        if (sortCursor != slot) {
            unlinkSlot(slot);
            linkSlot(slot);
        }
    }

    private static void updateEntities() {
        if (Actor.roomUnit != null) {
            for (int pos = Actor.firstAnimatedEntry; pos < Actor.roomUnit.entryCount; ++pos) {
                if (Actor.roomUnit.frameTimer[pos] >= 0)
                    Actor.roomUnit.advanceFrame(pos);
            }
        }

        // nextSlots holds the next index of a linked list that starts at sortHead and ends at
        // -1. sortKeys is masked to read it as 0..255.
        for (int pos = sortHead; pos != -1; pos = nextSlots[pos])
            sortedActors[pos].advanceFrame(sortKeys[pos] & 0xff);
    }

    private static void drawWorld(Graphics g, int wX, int wY) {
        if (Actor.roomUnit != null) {
            // The last two entries of the room unit are not drawn here.
            for (int pos = Actor.firstAnimatedEntry; pos < Actor.roomUnit.entryCount - 2; ++pos) {
                if ((Actor.roomUnit.flags[pos] & 0x80) == 0 && Actor.intersects(Actor.roomUnit.getBounds(pos), cameraBounds[1]) && ((!isNight && (Actor.roomUnit.flags[pos] & 0x20) == 0) || (isNight && (Actor.roomUnit.flags[pos] & 0x40) == 0))) {
                    if (Actor.roomUnit.frameIds[pos] == 250 || Actor.roomUnit.frameIds[pos] == 167)
                        if (Actor.roomUnit.animIds[pos] >= 0 && Actor.playerUnit.animIds[0] >= 70 && Actor.playerUnit.animIds[0] <= 72) {
                            drawingActor = Actor.playerUnit;
                            Actor.playerUnit.sprites[0].drawAnimationFrame(g, 69, 0, Actor.playerUnit.xs[0] + wX - cameraBounds[1][0], Actor.playerUnit.ys[0] + wY - cameraBounds[1][1], Actor.playerUnit.flags[0], 0, 0);
                        }

                    Actor.roomUnit.paint(g, pos, wX - cameraBounds[1][0], wY - cameraBounds[1][1]);
                }
            }
        }

        for (int oldPos = sortHead; oldPos != -1; oldPos = nextSlots[oldPos]) {
            if (Actor.intersects(sortedActors[oldPos].getBounds(sortKeys[oldPos] & 0xff), cameraBounds[1])) {
                if (sortedActors[oldPos].frameIds[sortKeys[oldPos] & 0xff] == 250 || sortedActors[oldPos].frameIds[sortKeys[oldPos] & 0xff] == 167)
                    if (sortedActors[oldPos].animIds[sortKeys[oldPos] & 0xff] >= 0 && Actor.playerUnit.animIds[0] >= 70 && Actor.playerUnit.animIds[0] <= 72) {
                        drawingActor = Actor.playerUnit;
                        Actor.playerUnit.sprites[0].drawAnimationFrame(g, 69, 0, Actor.playerUnit.xs[0] + wX - cameraBounds[1][0], Actor.playerUnit.ys[0] + wY - cameraBounds[1][1], Actor.playerUnit.flags[0], 0, 0);
                    }

                sortedActors[oldPos].paint(g, sortKeys[oldPos] & 0xff, wX - cameraBounds[1][0], wY - cameraBounds[1][1]);
            }
        }
    }

    private static void scrollCamera() {
        for (int axis = 0; axis < 4; axis++) {
            int direction;
            direction = axis < 2 ? 1 : -1;

            // Axes 0 and 1 are the left and top edges (direction +1); axes 2 and 3 are the right
            // and bottom edges (direction -1). The test fires when the view (row 1) has moved past
            // the back buffer area (row 2) on that side.
            if (cameraBounds[1][axis] * direction < cameraBounds[2][axis] * direction) {
                int screenDist = cameraBounds[2][axis % 2 + 2] - cameraBounds[2][axis % 2];

                // Re-anchors the buffer area, keeping its size. Normally its far edge lines up
                // with the view's far edge; if that would put its near edge past the limit in row
                // 0, it is pinned to the limit. With size 128, view left 90 and limit 100, the
                // area becomes 100..228.
                if (direction * (cameraBounds[1][(axis + 2) % 4] - direction * screenDist) < direction * cameraBounds[0][axis]) {
                    cameraBounds[2][(axis + 2) % 4] = cameraBounds[0][axis] + direction * screenDist;
                    cameraBounds[2][axis] = cameraBounds[0][axis];
                } else {
                    cameraBounds[2][(axis + 2) % 4] = cameraBounds[1][(axis + 2) % 4];
                    cameraBounds[2][axis] = cameraBounds[1][(axis + 2) % 4] - direction * screenDist;
                }

                backBufferStale = true;
            }
        }

        if (backBufferStale) {
            if (Actor.roomUnit != null) {
                // The back buffer is repainted only with the leading run of static entries: the
                // loop stops at the first entry that is hidden (flag 0x80) or animated (frameTimer
                // >= 0), and Actor.firstAnimatedEntry then holds that index. updateEntities and
                // drawWorld start at Actor.firstAnimatedEntry, so static entries must come first in
                // the room unit's list.
                for (Actor.firstAnimatedEntry = 0; Actor.firstAnimatedEntry < Actor.roomUnit.entryCount && (Actor.roomUnit.flags[Actor.firstAnimatedEntry] & 0x80) == 0 && Actor.roomUnit.frameTimer[Actor.firstAnimatedEntry] < 0; ++Actor.firstAnimatedEntry) {
                    if ((!isNight && (Actor.roomUnit.flags[Actor.firstAnimatedEntry] & 0x20) == 0) || (isNight && (Actor.roomUnit.flags[Actor.firstAnimatedEntry] & 0x40) == 0))
                        if ((Actor.playerUnit.direction == 0 && (Actor.roomUnit.flags[Actor.firstAnimatedEntry] & 0x200) == 0) || (Actor.playerUnit.direction == 1 && (Actor.roomUnit.flags[Actor.firstAnimatedEntry] & 0x100) == 0))
                            if (Actor.intersects(Actor.roomUnit.getBounds(Actor.firstAnimatedEntry), cameraBounds[1]))
                                Actor.roomUnit.paint(backBufferGraphics, Actor.firstAnimatedEntry, -cameraBounds[2][0], -cameraBounds[2][1]);
                }
            }

            backBufferStale = false;
        }
    }

    // Outside state 10, while effect flags are set, only the dirty regions get redrawn
    private static void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        // An redrawFlags value of -1 (or state 10) means the whole region is copied.
        if (redrawFlags != -1 && gameState != 10) {
            if ((redrawFlags & 1) != 0)
                flushDirtyRegions();
            return;
        }

        g.drawRegion(backBuffer, srcX, srcY, width, height, 0, destX, destY, 0);
    }

    private static void flushDirtyRegions() {
        // Rectangles are stored as x1, y1, x2, y2. Each one is copied from the back buffer to the
        // same place on screen.
        for (int r = 0; r < dirtyCount; r++)
            g.drawRegion(backBuffer, dirtyRects[r][0], dirtyRects[r][1], dirtyRects[r][2] - dirtyRects[r][0], dirtyRects[r][3] - dirtyRects[r][1], 0, dirtyRects[r][0], dirtyRects[r][1], 0);

        dirtyCount = 0;
    }

    private static void easeCamera() {
        for (int axis = 0; axis < 2; axis++) {
            int cameraDistX;
            // Each call moves the view a fifth of the way to the target in row 3, rounded toward
            // zero. A distance of 23 moves 4, and -7 moves -1. Both edges move together, so the
            // view's size stays the same.
            if (absValue(cameraDistX = cameraBounds[3][axis] - cameraBounds[1][axis]) >= 5) {
                cameraBounds[1][axis] += cameraDistX / 5;
                cameraBounds[1][axis + 2] += cameraDistX / 5;
            } else if (cameraDistX != 0) {
                cameraBounds[3][axis] = cameraBounds[1][axis];
                cameraBounds[3][axis + 2] = cameraBounds[1][axis + 2];
            }
        }
    }

    public static void setMenu(int menu, int xPos, int yPos) {
        menuId = menu;
        menuX = xPos;
        menuY = yPos;
        previousMenuRow = -1;

        if (menu == 0)
            comboStep = 0;
    }

    private static void drawTalkRing(Graphics g) {
        int selectedFrame = 0;

        // The selected box always lands at x = 0, because (0 + sel) % 7 == sel. It is drawn last,
        // over frame 14, using frame sel + 7. With sel = 3, boxes 1..6 show frames 4, 5, 6, 0, 1,
        // 2. The selection must be in 0..6, or selectedFrame stays 0.
        for (int x = 0; x < 7; x++) {
            int frame = (x + menus[2][1]) % 7;
            if (menus[2][1] != frame) {
                sprites[124].drawFrame(g, 132, ringCoords[x << 1] & 0xff, ringCoords[(x << 1) + 1] & 0xff, 0, 0, 0);
                sprites[124].drawFrame(g, frame, ringCoords[x << 1] & 0xff, ringCoords[(x << 1) + 1] & 0xff, 0, 0, 0);
            } else
                selectedFrame = frame + 7;
        }

        sprites[124].drawFrame(g, 14, ringCoords[0] & 0xff, ringCoords[1] & 0xff, 0, 0, 0);
        sprites[124].drawFrame(g, selectedFrame, ringCoords[0] & 0xff, ringCoords[1] & 0xff, 0, 0, 0);

        if ((menus[2][3] & (1 << menus[2][1])) != 0)
            font.paletteIndex = 0;
        else
            font.paletteIndex = 1;

        font.drawText(g, getTableBytes(1, menuItems[2][menus[2][1]] & 0xff), 90, 32, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void drawMenuPanel(Graphics g) {
        int itemCount = 0;
        int menuWidth = 0;

        // The shadow pass finds the widest enabled label from the clip rect that each draw leaves
        // behind.
        for (int item = 0; item < menus[menuId][0]; item++) {
            if ((menus[menuId][3] & (1 << item)) != 0) {
                itemCount++;
                font.measureText(g, getTableBytes(1, menuItems[menuId][item] & 0xff), menuX, menuY, 0);

                if (menuWidth < Sprite.clipRect[2] - Sprite.clipRect[0])
                    menuWidth = Sprite.clipRect[2] - Sprite.clipRect[0];
            }
        }

        menuWidth += 10;

        // Menu 1 is right-aligned to x = 128.
        if (menuId == 1)
            menuX = 128 - menuWidth + 6;

        g.setColor(0x303030);
        // The panel has a dark shadow offset by 3 pixels, a face and a border. Its height matches
        // a line height of 10.
        g.fillRect(menuX - 5, menuY - 1, menuWidth, (itemCount * 10) + 2);
        g.setColor(0xff511f);
        g.fillRect(menuX - 8, menuY - 4, menuWidth, (itemCount * 10) + 2);
        g.setColor(0xba0307);
        g.drawRect(menuX - 9, menuY - 5, menuWidth + 1, (itemCount * 10) + 3);

        drawMenuItems(g, 0, 10, -1, -1, menuWidth - 2, true, 1, 0);
        redrawFlags |= 8;
        actionMoney = 0;

        if (gameState == 10) {
            actionMinutes = 0;
            int i = hotspotData[Actor.actionIndex][Actor.actionOffset + 1 + menus[menuId][1]] & 0xff;
            short actionFlags;

            // Record layout: with flag 0x400 clear, the money is at offset 3 and the time at 5.
            // With 0x400 set, there is no money and the time is at 3. With 0x200 set, there is no
            // time.
            if (((actionFlags = readShort(actionData[i], 1)) & 0x400) == 0)
                actionMoney = readShort(actionData[i], 3);

            if ((actionFlags & 0x200) == 0) {
                actionMinutes = readShort(actionData[i], ((actionFlags & 0x400) == 0 ? 5 : 3));
            }
        }

        // Minutes become hh:mm by padding with "0" and keeping the last two characters, so 125
        // gives "02:05". Hours above 99 keep only their last two digits.
        String hourText = ("0" + actionMinutes / 60);
        hourText = hourText.substring(hourText.length() - 2);
        String minuteText = ("0" + actionMinutes % 60);
        minuteText = minuteText.substring(minuteText.length() - 2);
        // selectedRowY is the selected row's y, which drawMenuItems records. It must run first.
        int y2 = selectedRowY + 10 - 12;
        sprites[124].drawFrame(g, 162 + (actionMoney != 0 ? 1 : 0), menuX - 11, y2, 0, 0, 0);
        font.paletteIndex = 0;
        font.drawText(g, hourText + ":" + minuteText, menuX - 13, y2 + 2, Graphics.TOP | Graphics.RIGHT);

        if (actionMoney != 0)
            font.drawText(g, "" + actionMoney, menuX - 13, y2 + 12, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawTalkMenu(Graphics g) {
        int row;
        for (row = 0; row < menus[menuId][0]; row++)
            sprites[124].drawFrame(g, 15, menuX - 5, menuY + (row * 9) - 3, 0, 0, 0);

        sprites[124].drawFrame(g, 17, menuX - 5, menuY + (row * 9) - 3, 0, 0, 0);

        drawMenuItems(g, 0, 9, 16, 124, -1, false, 1, 5);
        redrawFlags |= 8;
        actionMoney = 0;
        actionMinutes = 0;

        // This path expects menuId >= 3. Menus 3..6 read the time from talkCosts.
        if (menuId <= 6) {
            actionMinutes = talkCosts[(menuId - 3) * 2 + 1];
        } else {
            int pos = 0;
            // skip the records of the entries before the selected one
            for (int i = 0; i < menus[menuId][1]; i++) {
                int skip = actionEffects[menuId - 7][pos++] * 2;
                pos += skip;
            }

            // Each record is a count byte followed by that many key/value pairs. For example, [2,
            // 12, 5, 13, 90] gives actionMoney 5 and time 90, shown as "01:30".
            byte entries = actionEffects[menuId - 7][pos++];
            for (int i = 0; i < entries; i++) {
                byte key = actionEffects[menuId - 7][pos++];
                byte value = actionEffects[menuId - 7][pos++];

                if (key == 12) {
                    actionMoney = value;
                    // -12 is scaled to -1200.
                    if (actionMoney == -12)
                        actionMoney *= 100;
                } else if (key == 13) {
                    actionMinutes = value;
                }
            }
        }

        String hourText = ("0" + actionMinutes / 60);
        hourText = hourText.substring(hourText.length() - 2);
        String minuteText = ("0" + actionMinutes % 60);
        minuteText = minuteText.substring(minuteText.length() - 2);
        int y2 = selectedRowY + 9 - 12;
        sprites[124].drawFrame(g, 162 + (actionMoney != 0 ? 1 : 0), menuX - 6, y2, 0, 0, 0);
        font.paletteIndex = 0;
        font.drawText(g, hourText + ":" + minuteText, menuX - 8, y2 + 2, Graphics.TOP | Graphics.RIGHT);

        if (actionMoney != 0)
            font.drawText(g, "" + actionMoney, menuX - 8, y2 + 12, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawMenuItems(Graphics g, int anchor, int lineHeight, int cursorFrame, int spriteIndex, int highlightWidth, boolean skipEmpty, int textSet, int xOffset) {
        // Bit 8 redraws every row. Bit 1 redraws only the old and new selection.
        if ((redrawFlags & 8) != 0 || (redrawFlags & 1) != 0) {
            int y = menuY;

            for (int item = 0; item < menus[menuId][0]; item++) {
                if (item == menus[menuId][1]) {
                    selectedRowY = y;
                    // The highlight is drawn only on even frameCountdown values.
                    if (frameCountdown % 2 == 0) {
                        if (cursorFrame >= 0) {
                            sprites[spriteIndex].drawFrame(g, cursorFrame, menuX, y, 0, 0, 0);
                            sprites[spriteIndex].measureFrame(slotIndices, cursorFrame, 0, 0, 0, -menuX, -y);
                            // The cursor frame's bounds are kept in savedRects[2].
                            System.arraycopy(slotIndices, 0, savedRects[2], 0, slotIndices.length);
                        } else if (highlightWidth > 0) {
                            g.setColor(0xfff5aa);
                            g.fillRect(menuX - 7, y - 3, highlightWidth, 10);
                        }
                    }
                }

                // entry 16 of menu 0 is only listed when the options allow it
                if (menuId == 0 && (menuItems[menuId][item] & 0xff) == 16) {
                    // The continue also skips the y step, so a hidden entry takes no line.
                    if (!Options.showHidden)
                        continue;

                    if (item != menus[menuId][1]) {
                        font.measureText(g, getTableBytes(textSet, menuItems[menuId][item] & 0xff), (menuX + xOffset), y, anchor);
                        g.setColor(0xf90947);
                        g.fillRect(Sprite.clipRect[0] - 2, Sprite.clipRect[1] + 2, (Sprite.clipRect[2] - Sprite.clipRect[0]) + 3, (Sprite.clipRect[3] - Sprite.clipRect[1]) + 1);
                    }

                    // Blinks during the first half of each second.
                    if (moreGamesSeen == 0)
                        if (lastFrameTime % 1000L < 500L) {
                            sprites[125].drawFrame(g, 4 * 11, 105, y - 1, 0, 0, 0);
                        }
                }

                if ((redrawFlags & 8) != 0 || item == previousMenuRow || item == menus[menuId][1]) {
                    if ((menus[menuId][3] & (1 << item)) != 0 && (menuId != 0 || (menuItems[menuId][item] & 0xff) != 16))
                        font.paletteIndex = 0;
                    else
                        font.paletteIndex = 1;

                    // When skipEmpty is true, a disabled entry's y -= lineHeight cancels the step
                    // below.
                    if ((menus[menuId][3] & (1 << item)) != 0 || (((menus[menuId][3] & (1 << item)) == 0) && skipEmpty == false)) {
                        // Menu 11 item 24 and menu 12 item 181 append an on or off label that
                        // follows soundEnabled.
                        if (menuId == 11 && (menuItems[menuId][item] & 0xff) == 24 || menuId == 12 && (menuItems[menuId][item] & 0xff) == 181) {
                            String txt = new String(getTableBytes(textSet, (menuItems[menuId][item] & 0xff)));

                            if (soundEnabled)
                                txt += new String(getTableBytes(textSet, (menuId == 11 ? 25 : 0xb6)));
                            else
                                txt += new String(getTableBytes(textSet, (menuId == 11 ? 26 : 0xb7)));

                            font.drawText(g, txt, (menuX + xOffset), y, anchor);

                        } else if (menuId != 0 && gameState == 10)
                            font.drawText(g, getTableBytes(textSet, menuItems[menuId][item] & 0xff), (menuX + xOffset) - 4, y, anchor);

                        else
                            font.drawText(g, getTableBytes(textSet, menuItems[menuId][item] & 0xff), (menuX + xOffset), y, anchor);

                        if (item == menus[menuId][1])
                            sprites[125].drawFrame(g, 27, Sprite.clipRect[0] - 4, Sprite.clipRect[1] + lineHeight / 2, 1, 0, 0);

                    } else {
                        // disabled entries take no line
                        y -= lineHeight;
                    }
                }
                y += lineHeight;
            }

            redrawFlags &= ~8;
        }
    }

    private static void drawBlinkPair(int x1, int x2, int y) {
        if (lastFrameTime % 1000L < 500L) {
            sprites[125].drawFrame(g, 27, x1, y, 0, 0, 0);
            sprites[125].drawFrame(g, 27, x2, y, 1, 0, 0);
        }
    }

    private static void drawBlinkIcons(int x, int y1, int y2) {
        if (lastFrameTime % 1000L < 500L) {
            sprites[125].drawFrame(g, 28, x, y1, 0, 0, 0);
            sprites[125].drawFrame(g, 29, x, y2, 0, 0, 0);
        }
    }

    // Bit 1 of cursorDirection takes the vertical keys, bit 2 the horizontal ones
    private static void moveMenuCursor(int cursorDirection) {
        // These masks come from keyToMask. 0x900 is key 8 or code -2, 0x2040 is key 6 or -4, 0x404
        // is key 2 or -1, and 0x1010 is key 4 or -3.
        if (((cursorDirection & 1) != 0 && (pressedKeys & 0x900) != 0) || ((cursorDirection & 2) != 0 && (pressedKeys & 0x2040) != 0)) {
            // Clearing the keys means one press moves the cursor only one step.
            consumeInput(1);
            // The old selection is kept in previousMenuRow so drawMenuItems can redraw just that
            // row and the new one.
            previousMenuRow = menus[menuId][1];

            redrawFlags |= 1;

            int i;
            // Steps forward with wraparound until it finds an item whose bit in the enabled mask
            // menus[m][3] is set. At least one item must be enabled, or the search never
            // ends.
            for (i = (menus[menuId][1] + 1) % menus[menuId][0]; (menus[menuId][3] & (1 << i)) == 0; i = (i + 1) % menus[menuId][0])
                ;

            menus[menuId][1] = (byte) i;

        } else if (((cursorDirection & 1) != 0 && (pressedKeys & 0x404) != 0) || ((cursorDirection & 2) != 0 && (pressedKeys & 0x1010) != 0)) {
            consumeInput(1);
            previousMenuRow = menus[menuId][1];

            redrawFlags |= 1;

            int i;
            if ((i = menus[menuId][1] - 1) < 0)
                i += menus[menuId][0];

            while ((menus[menuId][3] & (1 << i)) == 0)
                if (--i < 0)
                    i += menus[menuId][0];

            menus[menuId][1] = (byte) i;
        }
    }

    /**
     * The right text id comes first. Both texts reload only when either id changes. Bits 2 and 4
     * mark the left and right texts for redraw.
     */
    public static void setTexts(int rightTextId, int leftTextId, int textSet, int option) {
        if (leftLabelId != leftTextId || rightLabelId != rightTextId) {
            leftLabelId = leftTextId;
            leftLabel = getTableBytes(textSet, leftTextId);
            redrawFlags |= 0x80002;

            rightLabelId = rightTextId;
            rightLabel = getTableBytes(textSet, rightTextId);
            redrawFlags |= 0x80004;
        }
    }

    private static void drawTexts() {
        font.paletteIndex = 0;

        if (leftLabel != null) {
            if ((redrawFlags & 2) != 0) {
                // The backing frame is drawn only for text longer than one byte.
                if (leftLabel.length > 1) {
                    sprites[125].drawFrame(g, 4 * 11 + 3, 0, 160, 0, 0, 0);
                }

                font.drawText(g, leftLabel, 17, 160, Graphics.BOTTOM | Graphics.HCENTER);
                // The drawn text's bounds go to savedRects[0] for the left text and savedRects[1]
                // for the right.
                System.arraycopy(Sprite.clipRect, 0, savedRects[0], 0, Sprite.clipRect.length);
                redrawFlags &= ~2;
            }
        }

        if (rightLabel != null) {
            if ((redrawFlags & 4) != 0) {
                if (rightLabel.length > 1) {
                    sprites[125].drawFrame(g, 4 * 11 + 4, 128, 160, 0, 0, 0);
                }

                font.drawText(g, rightLabel, (128 - 17), 160, Graphics.BOTTOM | Graphics.HCENTER);
                System.arraycopy(Sprite.clipRect, 0, savedRects[1], 0, Sprite.clipRect.length);
                redrawFlags &= ~4;
            }
        }
    }

    /**
     * Zeroes both key masks and blocks keyPressed until cooldown is back to 0.
     */
    public static void consumeInput(int frames) {
        cooldown = frames;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (cooldown > 0)
            return;

        // This replaces the mask rather than adding to it, so only the last pressed key is held.
        heldKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int i) {
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // A key already in pressedKeys is dropped from heldKeys. Any other key is recorded in
        // clickPending.
        if ((pressedKeys & mask) != 0) {
            heldKeys &= ~mask;
            return;
        }
        clickPending |= mask;
    }

    // Maps a key code to its bit in the input masks
    private static int keyToMask(int keyCode) {
        // The digit keys map to bits 0..9, * and # to bits 18 and 19, and the negative codes to
        // bits 10..16. Unknown codes give 0, which changes no mask.
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 23:
                return 131072;
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
        }

        return 0;
    }

    private static void resetGame() {
        for (int i = 0; i < roomStates.length; ++i)
            roomStates[i] = -1;

        for (int i = 0; i < 3; ++i) {
            // All three stats arrays must already be allocated.
            for (int j = 0; j < stats[i].length; ++j)
                stats[i][j] = 0;
        }

        for (int i = 0; i < 2; ++i)
            clock[i] = 0;

        openRooms = 0;
        shownOpenRooms = 0;
        chapter = 0;

        for (int i = 0; i < cameraBounds.length; ++i) {
            for (int j = 0; j < cameraBounds[0].length; ++j)
                cameraBounds[i][j] = j < 2 ? 0 : 128;
        }

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j)
                jobRecords[i][j] = 0;
        }

        for (int i = 0; i < 6; ++i)
            timers[i] = 0;

        for (int i = 0; i < 47; ++i) {
            for (int j = 0; j < 3; ++j)
                unitDialogs[i][j] = 0;
        }

        clock2 = -10080;
        alternateSet = 0;
        unlockedOutfits = 64;
        storyProgress = 0;
        scriptStart = 0;
        scriptFlags = 0;
        busyFlag = 0;

        for (int i = 0; i < 20; ++i)
            usedActions[i] = 0;

        clock[0] = 250;
        clock[1] = 540;

        stats[0][0] = 80;
        stats[0][1] = 40;
        stats[0][2] = 40;
        stats[0][3] = 60;
        stats[0][4] = 100;

        // stats[1] must be longer than 32 + hero.
        stats[1][32 + hero] = 60;

        for (int i = 0; i < cursorData.length; ++i)
            cursorData[i] = 0;

        if (gameState == 4)
            language = -1;
    }

    private static void loadPreset(int preset) {
        int offset = 0;

        openResource("/rs0", true);

        byte[] l = resourceData[preset];

        currentRoom = l[offset++];

        storyProgress = l[offset++] & 0xFF;

        scriptFlags = readInt(l, offset);
        offset += 4;

        scriptStart = l[offset++] & 0xFF;

        openRooms = readInt(l, offset);
        offset += 4;

        shownOpenRooms = readInt(l, offset);
        offset += 4;

        chapter = l[offset++];
        hero = l[offset++];
        alternateSet = l[offset++];
        unlockedOutfits = l[offset++];

        System.arraycopy(l, offset, roomStates, 0, roomStates.length);
        offset += roomStates.length;

        System.arraycopy(l, offset, stats[0], 0, stats[0].length);
        offset += stats[0].length;

        for (int i = 0; i < 2; ++i) {
            clock[i] = readInt(l, offset);
            offset += 4;
        }

        System.arraycopy(l, offset, stats[1], 0, stats[1].length);
        offset += stats[1].length;

        System.arraycopy(l, offset, stats[2], 0, stats[2].length);
        offset += stats[2].length;

        // skip the looks slice and the playerName block
        offset += 12;

        offset++;
        offset += 12;

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j) {
                jobRecords[i][j] = readInt(l, offset);
                offset += 4;
            }
        }

        for (int i = 0; i < 6; ++i) {
            timers[i] = readShort(l, offset);
            offset += 2;
        }

        for (int i = 0; i < 47; ++i) {
            for (int j = 0; j < 3; ++j) {
                unitDialogs[i][j] = readShort(l, offset);
                offset += 2;
            }
        }

        for (int i = 0; i < 2; ++i) {
            cursorData[i] = l[offset++];
        }

        // skip language
        offset++;
        clock2 = readInt(l, offset);

        closeResource();
    }

    private static void syncRecordStore(boolean asSave) {
        final int SAVE_RS_MAX_RECORD_SIZE = 471;
        int offset = 0;

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("campus", true);
            RecordEnumeration recordEnumeration = rs.enumerateRecords(null, null, false);

            if (asSave) {
                byte[] l = new byte[SAVE_RS_MAX_RECORD_SIZE];

                l[offset++] = (byte) currentRoom;
                l[offset++] = (byte) storyProgress;
                offset = writeInt(l, offset, scriptFlags);
                l[offset++] = (byte) scriptStart;
                offset = writeInt(l, offset, openRooms);
                offset = writeInt(l, offset, shownOpenRooms);
                l[offset++] = (byte) chapter;
                l[offset++] = (byte) hero;
                l[offset++] = (byte) alternateSet;
                l[offset++] = (byte) unlockedOutfits;

                System.arraycopy(roomStates, 0, l, offset, roomStates.length);
                offset += roomStates.length;

                System.arraycopy(stats[0], 0, l, offset, stats[0].length);
                offset += stats[0].length;

                for (int i = 0; i < 2; ++i) {
                    offset = writeInt(l, offset, clock[i]);
                }

                System.arraycopy(stats[1], 0, l, offset, stats[1].length);
                offset += stats[1].length;

                System.arraycopy(stats[2], 0, l, offset, stats[2].length);
                offset += stats[2].length;

                System.arraycopy(looks, hero * 6 * 2, l, offset, 12);
                offset += 12;

                l[offset++] = (byte) playerName.length;
                System.arraycopy(playerName, 0, l, offset, playerName.length);
                offset += 12;

                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 2; ++j) {
                        offset = writeInt(l, offset, jobRecords[i][j]);
                    }
                }

                for (int i = 0; i < 6; ++i) {
                    offset = writeShort(l, offset, timers[i]);
                }

                for (int i = 0; i < 47; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        offset = writeShort(l, offset, unitDialogs[i][j]);
                    }
                }

                for (int i = 0; i < 2; ++i) {
                    l[offset++] = cursorData[i];
                }

                l[offset++] = (byte) language;
                offset = writeInt(l, offset, clock2);

                l[offset] = moreGamesSeen;

                if (recordEnumeration.hasNextElement()) {
                    rs.setRecord(recordEnumeration.nextRecordId(), l, 0, l.length);
                } else {
                    rs.addRecord(l, 0, l.length);
                }
            } else {
                if (recordEnumeration.hasNextElement()) {
                    byte[] l = rs.getRecord(recordEnumeration.nextRecordId());

                    currentRoom = l[offset++];
                    storyProgress = l[offset++] & 0xFF;
                    scriptFlags = readInt(l, offset);
                    offset += 4;

                    scriptStart = l[offset++] & 0xFF;
                    openRooms = readInt(l, offset);
                    offset += 4;

                    shownOpenRooms = readInt(l, offset);
                    offset += 4;

                    chapter = l[offset++];
                    hero = l[offset++];
                    alternateSet = l[offset++];
                    unlockedOutfits = l[offset++];

                    System.arraycopy(l, offset, roomStates, 0, roomStates.length);
                    offset += roomStates.length;

                    System.arraycopy(l, offset, stats[0], 0, stats[0].length);
                    offset += stats[0].length;

                    for (int i = 0; i < 2; ++i) {
                        clock[i] = readInt(l, offset);
                        offset += 4;
                    }

                    System.arraycopy(l, offset, stats[1], 0, stats[1].length);
                    offset += stats[1].length;

                    System.arraycopy(l, offset, stats[2], 0, stats[2].length);
                    offset += stats[2].length;

                    System.arraycopy(l, offset, looks, hero * 6 * 2, 12);
                    offset += 12;

                    playerName = new byte[l[offset++]];
                    System.arraycopy(l, offset, playerName, 0, playerName.length);
                    offset += 12;

                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            jobRecords[i][j] = readInt(l, offset);
                            offset += 4;
                        }
                    }

                    for (int i = 0; i < 6; ++i) {
                        timers[i] = readShort(l, offset);
                        offset += 2;
                    }

                    for (int i = 0; i < 47; ++i) {
                        for (int j = 0; j < 3; ++j) {
                            unitDialogs[i][j] = readShort(l, offset);
                            offset += 2;
                        }
                    }

                    for (int i = 0; i < 2; ++i) {
                        cursorData[i] = l[offset++];
                    }

                    language = l[offset++];
                    clock2 = readInt(l, offset);

                    offset += 4;

                    // moreGamesSeen
                    moreGamesSeen = l[offset];
                } else {
                    resetGame();
                }
            }

            recordEnumeration.destroy();
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    private static void loadStringTable(int table, byte[] pack) {
        if (stringTables[table] != null) {
            return;
        }

        int offset = 0,
                l;

        // strings count
        short c = readShort(pack, 0);
        offset += 2;

        stringTables[table] = new byte[c][];

        for (int i = 0; i < c; ++i) {
            // count string size (zero-terminated)
            for (l = 0; pack[offset + l] != '\u0000'; ++l) {
            }

            stringTables[table][i] = new byte[l];
            System.arraycopy(pack, offset, stringTables[table][i], 0, l);
            offset += l + 1;
        }
    }

    private static void unloadStringTable(int table) {
        if (stringTables[table] == null) {
            return;
        }

        for (int i = 0; i < stringTables[table].length; ++i) {
            stringTables[table][i] = null;
        }

        stringTables[table] = null;
    }

    public static String getTableString(int set, int id) {
        if (id < 0 || id >= stringTables[set].length) {
            return "";
        }

        return new String(stringTables[set][id]);
    }

    public static byte[] getTableBytes(int set, int id) {
        return stringTables[set][id];
    }

    private static int writeShort(byte[] l, int offset, short i) {
        l[offset++] = (byte) (i & 255);
        l[offset++] = (byte) (i >>> 8 & 255);

        return offset;
    }

    public static short readShort(byte[] l, int offset) {
        return (short) ((l[offset++] & 255) | (l[offset] & 255) << 8);
    }

    private static int writeInt(byte[] l, int offset, int i) {
        l[offset++] = (byte) (i & 255);
        l[offset++] = (byte) (i >>> 8 & 255);
        l[offset++] = (byte) (i >>> 16 & 255);
        l[offset++] = (byte) (i >>> 24 & 255);

        return offset;
    }

    public static int readInt(byte[] l, int offset) {
        return
                (l[offset++] & 255)
                | (l[offset++] & 255) << 8
                | (l[offset++] & 255) << 16
                | (l[offset] & 255) << 24;
    }

    private static long readLong(byte[] l, int offset) {
        long v = 0;

        for (int i = 0; i < 8; ++i) {
            v |= (long) (l[offset++] & 255) << (8 * i);
        }

        return v;
    }

    public static boolean openResource(String path, boolean cacheAll) {
        // a path that failed to open last time is not retried
        if (path.equals(lastResourcePath)) {
            return false;
        }

        // close the current resource if opened
        closeResource();

        try {
            resourceStream = ("a").getClass().getResourceAsStream(path);

            // records count
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;

            resourceOffsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }

            if (cacheAll) {
                resourceData = new byte[resourceCount][];

                for (int i = 0; i < resourceCount - 1; ++i) {
                    int l = resourceOffsets[i + 1] - resourceOffsets[i];

                    if (l > 0) {
                        resourceData[i] = new byte[l];
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
            } else {
                nextResourceIndex = 0;
            }

            return true;
        } catch (Exception ex) {
        }

        lastResourcePath = path;
        System.gc();

        return false;
    }

    public static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
            }
        }

        lastResourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;

        System.gc();
    }

    public static byte[] readResource(int index) {
        // check if we have any records
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }

        // record size
        int l = resourceOffsets[index + 1] - resourceOffsets[index];

        if (l == 0) {
            return null;
        }

        if (resourceData == null) {
            byte[] ret = null;

            try {
                // the stream only reads forward
                if (index < nextResourceIndex) {
                    return null;
                }

                int skip = resourceOffsets[index] - resourceOffsets[nextResourceIndex];

                DataInputStream in = new DataInputStream(resourceStream);
                if (skip > 0) {
                    in.skipBytes(skip);
                }

                ret = new byte[l];
                in.readFully(ret);

                nextResourceIndex = index + 1;
            } catch (Exception ex) {
            }

            System.gc();

            return ret;
        }

        return resourceData[index];
    }

    public static int absValue(int i) {
        return (i >= 0) ? i : -i;
    }

    public static int signum(int i) {
        return (i >= 0) ? 1 : -1;
    }

    private static void loadTrack(int index, int type) {
        if (trackStreams[index] != null) {
            return;
        }

        try {
            trackTypes[index] = type;

            byte[] l = resourceData[index];
            if (l == null) {
                trackStreams[index] = null;
            } else {
                trackStreams[index] = new ByteArrayInputStream(l);
            }
        } catch (Exception ex) {
        }

        System.gc();

        // One player thread serves every track: several would race for the same request.
        if (playerThread == null) {
            playerThread = new MediaPlayerThread();
            new Thread(playerThread).start();
        }
    }

    private static boolean isTrackPlaying() {
        return MediaPlayerThread.isPlaying();
    }

    public static void playTrack(int index) {
        if (!soundEnabled || index < 0 || index >= 33) {
            return;
        }

        long sinceStop = System.currentTimeMillis() - stopTime;

        if (sinceStop < 1000) {
            return;
        }

        if (isTrackPlaying()) {
            return;
        }

        if (playerThread != null) {
            MediaPlayerThread.requestTrack(index);
        }
    }

    public static void stopTrack() {
        if (playerThread != null) {
            MediaPlayerThread.stopPlayer();
        }
    }

    private static void releaseTrack(int index) {
        try {
            if (!soundEnabled) {
                return;
            }

            if (trackStreams[index] != null) {
                trackStreams[index] = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }
}
