import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most game state lives in static fields, so it outlives any one GameCanvas instance and is shared
 * by every instance; the static block below sets those fields once, when the class loads.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * These are content-type strings of the kind MMAPI players are created with; which of them a
     * device can play differs from handset to handset.
     */
    private static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    private static int[] soundFormats = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    /**
     * Two slots, the same count as completedCounts, completionPercent, chapterClears, characterFrames and the
     * two cell tables read below.
     */
    private static int[] selectedLevel = new int[2];
    /**
     * Twenty-five entries, every one between 0 and 23. levelChartsAlt holds each entry plus 24, so a
     * change here needs the same change there.
     */
    private static int[] levelCharts = {5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
    /**
     * Entry for entry this is levelCharts plus 24. For example, 5 becomes 29 and 23 becomes 47.
     */
    private static int[] levelChartsAlt = {29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46,
            44, 40, 47};
    /**
     * This is read as 25 records of six ints, the same count as levelCharts. Each record's first
     * field runs 0 to 7, and its third field equals or sits close to songLengths at that
     * index. For example, the record starting 4 carries 214575, which is songLengths[4].
     */
    private static int[] levelTable = {
            5, 10, 169250, 2, -1, 116, 6, 10, 184250, 0, -1, 150, 4, 10, 214575, 0, -1, 120, 1, 10, 183467, 2, 2, 150,
            3, 10, 194158, 0, 0, 116, 2, 10, 260492, 0, -1, 120, 5, 5, 169250, 0, 1, 100, 6, 5, 184183, 0, -1, 120,
            4, 5, 214578, 2, 7, 100, 1, 5, 183467, 2, 4, 123, 0, 10, 160712, 0, -1, 150, 3, 5, 194500, 0, -1, 120,
            7, 10, 226100, 0, -1, 123, 2, 5, 260492, 2, 3, 150, 5, 1, 169250, 0, 12, 150, 0, 5, 160712, 0, -1, 150,
            6, 1, 184642, 2, -1, 100, 3, 1, 194500, 0, -1, 120, 7, 5, 226117, 0, -1, 120, 1, 1, 183467, 2, -1, 120,
            2, 1, 260492, 2, 3, 150, 6, 1, 184642, 2, -1, 100, 4, 1, 214575, 0, 13, 150, 0, 1, 160712, 0, 9, 120,
            7, 1, 226133, 2, 8, 150};
    /**
     * This uses the same 25-record, six-int layout as levelTable. Several fields differ, so it
     * cannot be treated as a copy of it.
     */
    private static int[] levelTableAlt = {
            5, 10, 168933, 2, -1, 116, 6, 10, 184158, 0, -1, 150, 4, 10, 217400, 0, -1, 120, 1, 10, 191992, 2, 2, 150,
            3, 10, 194483, 0, 0, 116, 2, 10, 260208, 0, -1, 120, 5, 5, 176359, 0, 1, 100, 6, 5, 184125, 0, -1, 120,
            4, 5, 217400, 2, 7, 100, 1, 5, 191992, 2, 4, 123, 0, 10, 160559, 0, -1, 150, 3, 5, 194483, 0, -1, 120,
            7, 10, 226092, 0, -1, 123, 2, 5, 260208, 2, 3, 150, 5, 1, 176359, 0, 12, 150, 0, 5, 160559, 0, 9, 120,
            6, 1, 184125, 2, -1, 100, 3, 1, 194483, 0, -1, 120, 7, 5, 226100, 0, -1, 120, 1, 1, 191992, 2, -1, 120,
            2, 1, 260208, 2, 3, 150, 6, 1, 184125, 2, -1, 100, 4, 1, 217400, 0, 13, 150, 0, 1, 160559, 0, -1, 150,
            7, 1, 226117, 2, 8, 150};
    private static int[] selectedChapter = new int[2];
    /**
     * Five triples. The first two values of each cover 0–4, 5–9, 10–14, 15–19 and 20–24, and the
     * third runs 26 to 30.
     */
    private static int[] chapterRanges = {0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
    /**
     * This starts with the same values as chapterRanges but is a separate array, so writes to one
     * never show in the other.
     */
    private static int[] chapterRangesAlt = {0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
    /**
     * There are eight values, one for each possible first field (0–7) of a levelTable record.
     */
    private static int[] songLengths = {160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133};
    private static int rowDuration;
    private static int[][] laneKeys;
    private static int[] timerPairs;
    private static int[] rangeLimits;
    private static int[] sideCharacterPos;
    private static int[] cacheSizes;
    private static int softKeyMode;
    private static int currentMenu;
    private static int menuSelection;
    private static int[] pauseMenuItems;
    private static int[][] menuTable;
    private static int[] menuItemSizes;
    private static int[] menuItemColors;
    private static int[][] laneLines;
    private static int[][] laneLinesAlt;
    private static int[] laneXOffsets;
    private static int[] laneXOffsetsAlt;
    private static Graphics graphics;
    private static boolean suspended;
    private static int menuState;
    private static boolean resumed;
    private static boolean hidden;
    private static int frameCount;
    private static int missAnimStep;
    private int suspendedSound = -1;
    private static long lastShowTime;
    private static long frameStartTime;
    static long frameDelta;
    private static boolean campaignMode;
    private static boolean fullRedraw;
    private static boolean optionsShown;
    private static boolean partialRedraw;
    private static boolean showSoundHint;
    private static int titleTime;
    private static int loadingStep;
    private static byte[][] sceneData;
    private static FrameSpec[] sceneSprites;
    private static int sequenceCount;
    private BitmapFont stageSprite;
    static int activeScene;
    static int animFrameTime;
    private BitmapFont titleSprite;
    private BitmapFont menuSprite;
    private int titleFrame;
    private static boolean titleMusicPending;
    private Image splashImage;
    private int splashTime;
    private String loadingText;
    private String songName;
    private static int lineLimit;
    static int dialogState;
    private static int dialogChoice;
    private int savedSoftKeyMode;
    private static int soundChoice;
    private static boolean introShown;
    private int nextMenu;
    private byte[] menuCharMapData;
    private BitmapFont[] characterSprites;
    private BitmapFont barSprite;
    private BitmapFont panelSprite;
    private BitmapFont checkboxSprite;
    private BitmapFont loadingBarSprite;
    private Image markerImage;
    private BitmapFont scenePreviewSprite;
    private static int firstVisibleRow;
    private static int selectionTimer;
    private static int tallyTimer;
    private static int blinkPhase;
    private static int blinkTimer;
    private static boolean showHelp;
    private static int savedCharacter;
    private static StringBuffer textBuffer;
    private static int textPageCount;
    private static int textPage;
    private static int textFirstLine;
    private static short[] textLineBreaks;
    private static int creditsLine;
    private static int creditsY;
    private static int helpTopic;
    private int pendingPoints;
    private int tallyPhase;
    private static int[] characterFrames;
    static int currentSlot;
    private static int levelProgress;
    private static int chosenCharacter;
    private static BitmapFont sharedSprite;
    static BitmapFont[] sprites;
    private int savedVolume;
    private int score;
    private int bounceLane;
    private int animCycle;
    private long missWindowEnd;
    private int shakeOffset;
    private int[] hitEffects;
    private static boolean songStarted;
    private int[] chartData;
    private int[] noteTimes;
    private byte[] noteKinds;
    private byte[] noteStates;
    private int[] noteLengths;
    private int chartLength;
    static int gameMode;
    private int sweepTimer;
    private int sweepColumn;
    private int sweepStep;
    private static int menuCursor;
    private static int achievementBits;
    private static int[] trailFirstGlyph;
    private static int[] trailLastGlyph;
    private static Image backgroundImage;
    private static Graphics backBuffer;
    static int resultsPhase;
    private int resultsTimer;
    private static boolean chapterUnlocked;
    static int countInPhase;
    private int tipPage;
    private int tipTopic;
    private static int[][] helpTextIds;
    private static boolean laneLabelsOn;
    private String hintText;
    private int laneX;
    private int laneY;
    private int depthY;
    private int noteFrame;
    private int perspectiveScale;
    private int firstPendingNote;
    private static long songTime;
    private static long failTime;
    private boolean isBonusMode;
    static boolean boostMode;
    private int cellValue;
    /**
     * The eight rows stay null until assigned, so a read before loading throws
     * NullPointerException.
     */
    private byte[][] boardCells = new byte[8][];
    private int[] trailRows;
    private byte[] heldJudgement;
    private byte[] laneHit;
    private byte[] laneNoteState;
    private byte[] laneJudgement;
    private byte[] laneInWindow;
    private byte[] laneEndDue;
    private int[] noteInWindow;
    private int beatLength;
    private int lastBeatStart;
    private int beatStart;
    private static int notesHit;
    private int onTimeHits;
    private int lateHits;
    private int earlyHits;
    private int missedNotes;
    private int outerLaneHits;
    private static int noteCount;
    private static int hitPercent;
    private static int maxCombo;
    private int comboCounter = 0;
    private int meterTier;
    private int comboMultiplier;
    private int pointFactor;
    static int meterLevel;
    private int meterProgress;
    private int boostGauge;
    private int boostTimeLeft;
    private static int laneFlashFrames;
    private int hurtTimer;
    private long nextSceneTime;
    private static int sceneStep;
    private int sceneTimeScale;
    private static boolean soundPlaying;
    private static int soundRequest;
    private int outerLanesUsed;
    private static int[] playParams;
    private int warningBlink;
    private int meterStep;
    static boolean newBeat;
    static int roundAnim;
    private static int hitLineY;
    private static int missStreak;
    private int[] laneSlopes = new int[5];
    private int laneGap;
    private static long meterBandTime;
    private static boolean meterStayedHigh;
    private static boolean meterStayedLow;
    private static boolean holdDropped;
    private static boolean bonusActive;
    private static boolean bonusAtHitLine;
    private static int bonusEnd;
    private static int bonusStart;
    private static int lastHeadRow;
    private boolean bonusPending;
    private static int bonusWindowFrames;
    private static int bonusClears;
    private int pauseCursor;
    private int popupTimer;
    private int popupTextId;
    private int gaugeFullTimer;
    private boolean resultShown = false;
    private static int pausePanel;
    private static int resultCursor;
    private static int[] clearMenuLabels;
    private static int[] retryMenuLabels;
    private static int pendingAchievements;
    private static int helpPage;
    private static int bossX;
    private static int bossY;
    private static int bossDir;
    private static int dialogPhase;
    private byte[] charMapData;
    private boolean invincible;
    private static boolean allUnlocked;
    private int enteredCode;
    private int codeModulus = 1;
    private static int freePlayDifficulty;
    private static int freePlaySong;
    private static int freePlayCharacter;
    private static int freePlayVenue;
    private static boolean wideWrap;
    private static int[][] rankTable;
    private static int[] completedCounts;
    private static int[] chapterClears;
    private static BitmapFont[] rewardSprites;
    private static int unlockedRewards;
    private static RecordStore recordStore;
    private static int scoresOffset;
    private static int freePlayOffset;
    private static int saveBufferSize;
    private static boolean hasSaveFile;
    private static int[] completionPercent;
    private static int totalPoints;
    private static int sidesCleared;
    private static boolean promoUnseen;
    private static String loadedPackName;
    private static int packEntryCount;
    private static byte[][] packEntries;
    private static byte[][] stringData;
    private static short[][] stringOffsets;
    private static int heldKeys;
    private static int justPressed;
    private static int justReleased;
    private static int pendingPresses;
    private static int pendingReleases;
    private long tickerTimer;
    private int tickerX;
    private int tickerWidth;
    private static int levelMenuMode;
    private static int blinkCount;
    private static boolean finalLevelCleared;
    private static boolean campaignCompleted;
    private static int endingDrawn;
    private static boolean soundOn;
    private static boolean musicRequested;
    private static int requestedMusic;
    private static int audioEnabled;
    private static int volumeLevel;
    private static Player musicPlayer;
    private static int currentMusic;
    private static ByteArrayInputStream[] soundStreams;
    private static int muteTimer;

    static {
        rowDuration = 20;
        laneKeys = new int[][]{{2, 4112, 17444, 8256, 8}, {0, 20528, 0, 24672, 0}};
        timerPairs = new int[]{0, 5000, 1, 5000};
        rangeLimits = new int[]{0, 6};
        sideCharacterPos = new int[]{120, 195, 120, 320};
        cacheSizes = new int[]{30, 50, 30};
        softKeyMode = 20;
        currentMenu = 0;
        menuSelection = 0;
        // Pairs for the pause list: a string id, then the action (0 to 4) that choosing it takes.
        pauseMenuItems = new int[]{515, 0, 509, 1, 544, 2, 517, 3, 519, 4};
        menuTable = new int[][]{{-1, 152, 0, 4, -1, 7, 4, 48, -1, 11, 13, 9, 17, 10, 14, 13, -1}, {0, 489, 1}, {4, 344, 2},
                {2, 16, 15}, {0, 220, 3, 233, -1, 232, -1}, {2, 15, 4}, {-1, 91, 5}, {0, 107, 6}, {3, 107, 7},
                {-1, 104, 8}, {11, 350, 9}, {12, 162, 10, 163, -1, 164, -1, 165, -1}, {2, 260, 12, 80, -1, 77, -1},
                {0, 11, 11}, {0, 10, 13}, {17, 9, 14}, {-1, 134, 16}, {0, 9, 0, 49, -1, 56, -1}, {-1, 134, 17}};
        // Nineteen (width, height) pairs, the plate drawMenuItem fills behind each panelSprite
        // frame. Two of the pairs are all zero.
        menuItemSizes = new int[]{240, 17, 240, 17, 240, 16, 78, 13, 240, 49, 0, 0, 240, 36, 240, 110, 240, 12, 0, 0, 150, 12, 240,
                32, 240, 101, 240, 40, 240, 60, 240, 58, 240, 101, 240, 18, 240, 70};
        // 16777215 is 0xFFFFFF and 10616832 is 0xA20000; both fit the 24-bit colour range.
        menuItemColors = new int[]{16777215, 0, 10616832};
        // Five rows, one per entry of laneXOffsets. The second and fourth values are 160 and 284
        // in every row.
        laneLines = new int[][]{{76, 160, 32, 284}, {97, 160, 74, 284}, {120, 160, 120, 284}, {141, 160, 166, 284},
                {163, 160, 208, 284}};
        // Five rows, matching laneLines. The second and fourth values are 95 and 176 in every
        // row.
        laneLinesAlt = new int[][]{{51, 95, 24, 176}, {79, 95, 70, 176}, {88, 95, 88, 176}, {97, 95, 106, 176},
                {124, 95, 152, 176}};
        // There are five lanes, laid out symmetrically about 0. laneXOffsetsAlt, laneLines,
        // laneLinesAlt and laneSlopes all have five slots to match, so the count must change
        // everywhere at once.
        laneXOffsets = new int[]{-92, -47, 0, 47, 92};
        laneXOffsetsAlt = new int[]{0, -25, 0, 25, 0};
        graphics = null;
        missAnimStep = 10;
        lastShowTime = 0L;
        campaignMode = false;
        fullRedraw = false;
        optionsShown = false;
        partialRedraw = false;
        loadingStep = 0;
        sceneData = new byte[1][];
        // Elements stay null until filled; only the array itself is allocated here.
        sceneSprites = new FrameSpec[40];
        titleMusicPending = true;
        lineLimit = 0;
        dialogState = 0;
        dialogChoice = 0;
        soundChoice = 1;
        introShown = false;
        blinkPhase = 0;
        showHelp = false;
        savedCharacter = -1;
        textPageCount = 0;
        textPage = 0;
        textFirstLine = 0;
        characterFrames = new int[]{0, 61};
        currentSlot = 0;
        chosenCharacter = -1;
        sprites = new BitmapFont[27];
        songStarted = false;
        menuCursor = 0;
        trailFirstGlyph = new int[]{0, 18, 36, 18, 0};
        trailLastGlyph = new int[]{17, 35, 37, 35, 17};
        backgroundImage = null;
        backBuffer = null;
        chapterUnlocked = false;
        helpTextIds = new int[][]{{50, 51, 52, 53, 54, 55}, {57, 58, 59, 60}};
        laneLabelsOn = true;
        newBeat = false;
        hitLineY = -1;
        missStreak = 0;
        meterStayedHigh = false;
        meterStayedLow = false;
        holdDropped = false;
        bonusEnd = 0;
        bonusStart = 0;
        lastHeadRow = -1;
        pausePanel = 0;
        clearMenuLabels = new int[]{723, 517};
        retryMenuLabels = new int[]{615, 516, 517};
        helpPage = 0;
        wideWrap = false;
        completedCounts = new int[2];
        chapterClears = new int[2];
        unlockedRewards = 0;
        // save layout offsets are derived from the sizes of the two cell tables
        saveBufferSize = (freePlayOffset = (scoresOffset = 32 + (getLevelTable(0).length + getLevelTable(1).length) / 6) + ((getLevelTable(0).length + getLevelTable(1).length) / 6 << 2)) + 192;
        hasSaveFile = false;
        completionPercent = new int[2];
        totalPoints = 0;
        sidesCleared = 0;
        promoUnseen = true;
        stringData = new byte[1][];
        stringOffsets = new short[1][];
        blinkCount = 0;
        finalLevelCleared = false;
        campaignCompleted = false;
        soundOn = true;
        musicRequested = false;
        requestedMusic = -2;
        currentMusic = -1;
        soundStreams = null;
    }


	public final void paint(Graphics g) {
		frameCount++;
		// Latch the key state of this frame: newly pressed and newly released bits
		int previousKeys = heldKeys;
		heldKeys = (heldKeys &= ~pendingReleases) | pendingPresses;
		pendingReleases &= pendingPresses;
		pendingPresses = 0;
		justPressed = heldKeys & ~previousKeys;
		justReleased = previousKeys & ~heldKeys;
		graphics = g;
		BitmapFont.setGraphics(g);

		frame: {
			try {
				if (this.codeModulus != 0) {
					if (wasPressed(1)) {
						appendDigit(0);
					}

					if (wasPressed(2)) {
						appendDigit(1);
					}

					if (wasPressed(4) || wasPressed(1024)) {
						appendDigit(2);
					}

					if (wasPressed(8)) {
						appendDigit(3);
					}

					if (wasPressed(16) || wasPressed(4096)) {
						appendDigit(4);
					}

					if (wasPressed(32)) {
						appendDigit(5);
					}

					if (wasPressed(64) || wasPressed(8192)) {
						appendDigit(6);
					}

					if (wasPressed(128)) {
						appendDigit(7);
					}

					if (wasPressed(256) || wasPressed(2048)) {
						appendDigit(8);
					}

					if (wasPressed(512)) {
						appendDigit(9);
					}

					// A confirmed numeric code triggers one of the hidden actions
					if (wasPressed(262144)) {
						switch (this.enteredCode) {
							case 77777:
								this.invincible = false;
								this.enteredCode = 0;
								break;
							case 77997:
								if (menuState == 8 && gameMode == 2) {
									if (campaignMode) {
										songTime = getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 2];
									} else {
										songTime = songLengths[freePlaySong];
									}

									notesHit = noteCount;
								}

								this.enteredCode = 0;
								break;
							case 79797:
								allUnlocked = true;

								for (int slot = 0; slot < 2; ++slot) {
									for (int cell = 0; cell < getLevelTable(slot).length / 6 - 1; ++cell) {
										rankTable[slot][cell] = 1;
									}
								}

								this.enteredCode = 0;
								break;
							case 99779:
								if (menuState == 8 && gameMode == 2) {
									meterLevel = -1;
									updateMeter(false);
								}

								this.enteredCode = 0;
								break;
							case 99999:
								this.invincible = true;
								this.enteredCode = 0;
								break;
							default:
								break;
						}
					}
				}

				this.resultShown = false;
				switch (menuState) {
					case -1:
						stopMidi();
						releaseSounds();
						break;
					case 0: {
						if (frameCount <= 1) {
							loadPack("/d5", 8L);
							byte[] logoData = takeEntry(3);
							this.splashImage = Image.createImage(logoData, 0, logoData.length);
							clearPack();
							this.splashTime = -1;
							graphics.setColor(0);
							showSplashScreen();
							break;
						}

						BitmapFont.initCaches(3);

						for (int i = 0; i < 3; ++i) {
							BitmapFont.initCache(i, cacheSizes[i]);
						}

						menuState = 11;
						if (sprites[0] == null) {
							sprites[0] = new BitmapFont();
							loadPack("/d0", 3L);
							this.charMapData = takeEntry(0);
							sprites[0].load(takeEntry(1), 0);
							clearPack();
							BitmapFont.loadCharMap(this.charMapData);
							sprites[0].buildPage(0, 0, -1, -1);
							sprites[0].setPage(3);
							BitmapFont.maxWidth = 120;
						}

						loadPack("/d1", -1L);
						this.loadingBarSprite = new BitmapFont();
						this.loadingBarSprite.load(takeEntry(11), 0);
						this.loadingBarSprite.buildPage(0, 0, -1, -1);
						sprites[3] = new BitmapFont();
						sprites[3].load(takeEntry(1), 0);
						this.nextMenu = -1;
						clearPack();
						sprites[3].buildPage(0, 0, -1, -1);
						loadPack("/d5", -1L);
						ByteArrayInputStream stream = new ByteArrayInputStream(takeEntry(8));
						this.markerImage = null;

						try {
							this.markerImage = Image.createImage(stream);
						} catch (IOException e) {
						}

						this.barSprite = new BitmapFont();
						this.barSprite.load(takeEntry(4), 0);
						this.scenePreviewSprite = new BitmapFont();
						this.scenePreviewSprite.load(takeEntry(14), 0);
						this.barSprite.prepare(0);
						this.scenePreviewSprite.buildPage(0, 0, -1, -1);
						this.scenePreviewSprite.release();
						this.panelSprite = new BitmapFont();
						this.panelSprite.load(takeEntry(6), 0);

						for (int i = 0; i < this.panelSprite.pageCount; ++i) {
							this.panelSprite.buildPage(i, 0, -1, -1);
						}

						this.panelSprite.release();
						clearPack();
						break;
					}
					case 1:
						initProgressData();
						resetCheats();
						loadGame();
						menuState = 12;
						this.splashImage = null;
						releaseSounds();
						volumeLevel = 0;
						soundStreams = new ByteArrayInputStream[9];
						loadPack("/str", -1L);
						loadStringTable(0, takeEntry(0), takeEntry(1));
						clearPack();
						break;
					case 5: {
						softKeyMode = -1;
						if (loadingStep < 0) {
							unloadMenuResources();
							System.gc();
							stopMidi();
							clearScreenAndKeys();
							switch (currentMenu) {
								case 0:
									if (menuTable[currentMenu][3 + (menuSelection << 1)] == 48) {
										promoUnseen = false;
										saveGame();
										System.gc();
										Renderer.init(GloftGRT2.instance, this, 240, 320);
										Renderer.show(getString(0, 0), 0);
										softKeyMode = 20;
										menuState = 13;
									}
									break;
								case 5:
								case 6:
								case 10:
									if (currentMenu == 10) {
										campaignMode = false;
									} else if (currentMenu == 5) {
										campaignMode = true;
									}

									screenInit(7, 0);
									break;
								default:
									break;
							}
							break frame;
						}

						updateLoadingScreen();
						loadingStep = loadStep(loadingStep);
						if (loadingStep >= 35) {
							if (Renderer.isAvailable()) {
								loadPack("/d5", -1L);
								ByteArrayInputStream stream = new ByteArrayInputStream(takeEntry(8));
								this.markerImage = null;

								try {
									this.markerImage = Image.createImage(stream);
								} catch (IOException e) {
								}

								clearPack();
							}

							if (!introShown) {
								menuState = 10;
								introShown = true;
								softKeyMode = 20;
								break;
							}

							menuState = 6;
							softKeyMode = -1;
							fullRedraw = true;
						}
						break;
					}
					case 6:
						if (menuState == 6) {
							switch (currentMenu) {
								case 0:
									softKeyMode = 0;
									break;
								case 3:
									if (finalLevelCleared) {
										softKeyMode = 0;
									}
									break;
								case 8:
								case 14:
								case 15:
									softKeyMode = 3;
									break;
								case 13:
									if (dialogState != 2 && dialogState != 1) {
										softKeyMode = 2;
									} else {
										softKeyMode = 0;
									}
									break;
								case 16:
									softKeyMode = 0;
									break;
								default:
									softKeyMode = 2;
									break;
							}

							if (resumed) {
								playMidi(0, this.suspendedSound);
							}

							blinkTimer += (int) frameDelta;
							if (menuTable[currentMenu][2] == 4 && levelMenuMode == 4) {
								if (blinkTimer >= 250) {
									blinkPhase = blinkPhase + 1 & 1;
									blinkTimer = 0;
								}
							} else if (blinkTimer >= 500) {
								blinkPhase = blinkPhase + 1 & 1;
								blinkTimer = 0;
								if (menuTable[currentMenu][2] == 4 && levelMenuMode == 7) {
									++blinkCount;
								}
							}

							if ((currentMenu == 5 || currentMenu == 10 || currentMenu == 12) && selectionTimer > -1) {
								selectionTimer += (int) frameDelta;
								if (selectionTimer >= 1000) {
									selectionTimer = -1;
								}
							}

							if (fullRedraw) {
								clearScreen();
								sprites[4].setPage(0);
								sprites[4].drawFrame(0, 120, 160, 0);
								if (currentMenu != 0 && currentMenu != 16) {
									if (currentMenu == 5) {
										drawMenuItem(0, 54 - this.panelSprite.getFrameHeight(6) + 1, 6, 1);
									}

									drawMenuItem(0, 22, 0, 0);
									if (currentMenu != 5) {
										drawBoxedText(2, sprites[0], getString(0, menuTable[currentMenu][1]), 4, 22 + this.panelSprite.getFrameHeight(0) / 2, 6);
									}

									if (currentMenu == 3) {
										drawMenuItem(0, 55, 0, 2);
										String progressLine;
										if (finalLevelCleared) {
											progressLine = getString(0, 38);
										} else {
											progressLine = formatString(347, completedCounts[currentSlot] + 1, true) + ", " + getString(0, getChapterRanges(currentSlot)[completedCounts[currentSlot] * 3 + 2]);
										}

										if (menuTable[currentMenu][2] != 15 || finalLevelCleared) {
											drawBoxedText(1, sprites[0], progressLine, 30, 55 + this.panelSprite.getFrameHeight(0) / 2, 3);
										}
									}
								}

								if (currentMenu == 0) {
									this.menuSprite.drawFrame(0, 120, 35, 0);
								} else {
									this.barSprite.drawFrame(0, 120, -20, 0);
								}

								if (currentMenu != 16 && menuTable[currentMenu][2] == 7) {
									drawBoxedText(1, sprites[1], formatThousands(totalPoints), 215, 310, 40);
								}
							}

							switch (menuTable[currentMenu][2]) {
								case 0:
									drawList();
									break;
								case 2:
									drawSideSelect();
									break;
								case 3:
									if (fullRedraw || partialRedraw) {
										if (partialRedraw && !fullRedraw) {
											graphics.setClip(0, this.barSprite.getFrameHeight(0), 240, 320 - this.barSprite.getFrameHeight(0));
											drawMenuBackground();
											this.barSprite.drawFrame(0, 120, 0, 0);
											graphics.setClip(0, 0, 240, 320);
										}

										if (selectionTimer != -1) {
											selectionTimer += (int) frameDelta;
											if (selectionTimer >= 1000) {
												selectionTimer = -1;
											}
										}

										if (menuSelection < this.characterSprites.length) {
											drawMenuItem(0, 85, 0, 2);
											sprites[3].drawFrame(45, 14, 85 + (this.panelSprite.getFrameHeight(0) - sprites[3].getFrameHeight(45)) / 2, 0);
											sprites[3].drawFrame(44, 226, 85 + (this.panelSprite.getFrameHeight(0) - sprites[3].getFrameHeight(44)) / 2, 0);
											this.characterSprites[menuSelection].drawFrame(characterFrames[currentSlot], 120, 230, 0);
											drawBoxedText(0, sprites[1], getString(0, menuTable[currentMenu][3 + (menuSelection << 1)]), 120, 85 + this.panelSprite.getFrameHeight(0) / 2, 3);
										}
									}
									break;
								case 4:
									if (levelMenuMode == 2) {
										if (!fullRedraw && !partialRedraw) {
											break;
										}

										if (partialRedraw && !fullRedraw) {
											graphics.setClip(0, this.barSprite.getFrameHeight(0), 240, 320 - this.barSprite.getFrameHeight(0));
											drawMenuBackground();
											this.barSprite.drawFrame(0, 120, 0, 0);
											graphics.setClip(0, 0, 240, 320);
										}

										drawBoxedText(2, sprites[0], getString(0, 220), 15, 22 + this.panelSprite.getFrameHeight(0) / 2, 6);
										drawBoxedText(0, sprites[0], getString(0, 19), 70, 45 + sprites[3].getFrameHeight(7) / 2, 3);
										drawChosenMark();
										if (menuSelection < this.characterSprites.length) {
											drawMenuItem(0, 85, 0, 2);
											sprites[3].drawFrame(62, 14, 85 + (this.panelSprite.getFrameHeight(0) >> 1), 0);
											sprites[3].drawFrame(62, 226, 85 + (this.panelSprite.getFrameHeight(0) >> 1), 0);
											this.characterSprites[menuSelection].drawFrame(0, 120, 230, 0);
											drawBoxedText(0, sprites[1], getString(0, menuTable[4][3 + (menuSelection << 1)]), 120, 85 + this.panelSprite.getFrameHeight(0) / 2, 3);
										}

										sprites[3].drawFrame(7, 140, 45, 0);
										sprites[3].drawFrame(9, 0, 45, 0);
									} else if (levelMenuMode == 3) {
										drawAchievementList();
										if (menuSelection >= 0) {
											drawMenuItem(0, 303, 6, 0);
											drawText(0, getString(0, menuSelection + 310), this.tickerX, 312, 6);
										}
									} else {
										drawChapterLevels();
									}
									break;
								case 6: {
									String text = getString(0, getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3 + 2]);
									// A leading \u0001 marker is not part of the displayed text
									if (text.startsWith("\u0001")) {
										text = text.substring(1);
									}

									short[] lines = sprites[1].wrapText(text, 240);
									sprites[1].setPage(0);
									sprites[1].drawWrapped(text, lines, 120, 160, 0, 3, 17);
									break;
								}
								case 7:
									if (fullRedraw || partialRedraw) {
										if (partialRedraw && !fullRedraw) {
											graphics.setClip(0, this.barSprite.getFrameHeight(0), 240, 320 - this.barSprite.getFrameHeight(1) - this.barSprite.getFrameHeight(0));
											drawMenuBackground();
											graphics.setClip(0, 0, 240, 320);
										}

										int descriptionId;
										if ((unlockedRewards & 1 << menuSelection) != 0) {
											descriptionId = 595 + menuSelection;
											drawText(0, getString(0, 577 + menuSelection), 120, this.barSprite.getFrameHeight(0), 17);
										} else {
											descriptionId = 342;
											drawText(0, getString(0, 343), 120, this.barSprite.getFrameHeight(0), 17);
										}

										rewardSprites[menuSelection].drawFrame(0, 120, 160, 0);
										drawLabel(0, getString(0, descriptionId), 120, 320 - this.barSprite.getFrameHeight(0), 236, 0, 17);
										drawText(0, "" + (menuSelection + 1) + "/" + 15, 120, 320 - (sprites[0].getBaseHeight() + sprites[0].getLeading()) - this.barSprite.getFrameHeight(1), 17);
									}
									break;
								case 8: {
									drawText(0, getString(0, 105), 120, this.barSprite.getFrameHeight(0), 17);
									int rewardIndex = getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 4];
									rewardSprites[rewardIndex].drawFrame(0, 60, this.barSprite.getFrameHeight(0) + (this.characterSprites[chosenCharacter].getFrameHeight(0) >> 1) + (rewardSprites[rewardIndex].getFrameHeight(0) >> 1), 0);
									break;
								}
								case 9:
									drawSongList();
									break;
								case 10:
									drawDifficultyList();
									break;
								case 11: {
									int top = 160 - 3 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) >> 1;
									if (fullRedraw || partialRedraw) {
										if (partialRedraw && !fullRedraw) {
											graphics.setClip(0, this.barSprite.getFrameHeight(0) + top, 240, 3 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2));
											drawMenuBackground();
											graphics.setClip(0, 0, 240, 320);
										}

										String line;
										if (soundOn) {
											line = getString(0, 276) + ": " + getString(0, 281);
										} else {
											line = getString(0, 276) + ": " + getString(0, 282);
										}

										if (menuSelection == 0) {
											drawBoxedText(1, sprites[1], line, 120, 0 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top, 17);
											measureLine(line, 0 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top);
										} else {
											drawBoxedText(0, sprites[1], line, 120, 0 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top, 17);
										}

										if (laneLabelsOn) {
											line = getString(0, 277) + ": " + getString(0, 281);
										} else {
											line = getString(0, 277) + ": " + getString(0, 282);
										}

										if (menuSelection == 1) {
											drawBoxedText(1, sprites[1], line, 120, 1 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top, 17);
											measureLine(line, 1 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + (320 - 3 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) >> 1));
										} else {
											drawBoxedText(0, sprites[1], line, 120, 1 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top, 17);
										}

										line = getString(0, 279);
										if (menuSelection == 2) {
											drawBoxedText(1, sprites[1], line, 120, 2 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top, 17);
											measureLine(line, 2 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top);
										} else {
											drawBoxedText(0, sprites[1], line, 120, 2 * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + this.barSprite.getFrameHeight(0) + top, 17);
										}
									}
									break;
								}
								case 12:
									drawMenuItem(0, 88, 0, 1);
									sprites[3].drawFrame(45, 14, 88 + (this.panelSprite.getFrameHeight(0) - sprites[3].getFrameHeight(45)) / 2, 0);
									sprites[3].drawFrame(44, 226, 88 + (this.panelSprite.getFrameHeight(0) - sprites[3].getFrameHeight(44)) / 2, 0);
									drawBoxedText(0, sprites[0], getString(0, menuTable[currentMenu][3 + (menuSelection << 1)]), 120, 88 + this.panelSprite.getFrameHeight(0) / 2, 3);
									this.scenePreviewSprite.drawFrame(menuSelection, 120, 122, 0);
									drawMenuItem(0, 248, 0, 1);
									drawBoxedText(1, sprites[0], getString(0, menuTable[currentMenu][3 + (menuSelection << 1)] + 7), 120, 248 + this.panelSprite.getFrameHeight(0) / 2, 3);
									break;
								case 13:
									drawScrollingText();
									break;
								case 14:
									drawHelpPage();
									break;
								case 15:
									drawStoryText();
									break;
								case 16:
									graphics.setColor(0);
									graphics.fillRect(0, 0, 240, 320);
									this.barSprite.drawFrame(0, 120, -20, 0);
									sprites[1].setPage(8);
									drawBoxedText(0, sprites[1], getString(0, 493), 120, 160, 3);
									endingDrawn = 1;
									break;
								case 17:
									dialogState = 5;
									dialogPhase = 56;
									drawDialogBox(47);
									if (blinkPhase == 0) {
										drawText(0, getString(0, 133), 120, 240, 3);
									}
									break;
								default:
									break;
							}

							drawOverlayMarker();
							fullRedraw = false;
							partialRedraw = false;
							if (dialogState != 2 && dialogState != 1) {
								handleInput();
							} else {
								updateDialog();
								if (menuTable[currentMenu][2] == 0) {
									if (dialogState == 3) {
										shutdown();
									} else {
										paintDialog(13);
									}
								} else if (menuTable[currentMenu][2] == 11) {
									if (dialogState == 2) {
										paintDialog(168);
									} else if (dialogState == 1) {
										paintDialog(170);
										menuSelection = 0;
									}

									if (dialogState == 3) {
										resetGame();
										openDialog(1);
									}
								} else if (menuTable[currentMenu][2] == 4) {
									paintDialog(348);
								}
							}
						}
						break;
					case 7:
						if (loadingStep < 0) {
							sprites[1] = null;
							sprites[5] = null;
							sprites[7] = null;
							sprites[6] = null;
							sharedSprite = null;
							backgroundImage = null;
							backBuffer = null;
							sprites[1] = null;
							sprites[2] = null;
							releaseBuffers();
							releaseGameSprites();
							if (isPlaying()) {
								stopMidi();
								closePlayer();
							}

							stopMidi();
							songStarted = false;
							this.songName = null;
							clearScreenAndKeys();
							screenInit(5, 0);
							break frame;
						}

						updateLoadingScreen();
						loadingStep = loadResources(loadingStep);
						break;
					case 8:
						if (menuState == 8) {
							if (softKeyMode == -1) {
								softKeyMode = 4;
							}

							if (suspended || resumed) {
								System.gc();
								drawScene();
								if (gameMode != 3) {
									openPauseMenu();
								}
							}

							if (wasPressed(65536)) {
								openPauseMenu();
							}

							blinkTimer += (int) frameDelta;
							if (blinkTimer >= 500) {
								blinkPhase = blinkPhase + 1 & 1;
								blinkTimer = 0;
							}

							switch (gameMode) {
								case 1:
									switch (countInPhase) {
										case 1: {
											softKeyMode = 21;
											if (wasPressed(4112)) {
												--this.tipPage;
												if (this.tipPage < 0) {
													this.tipPage = 0;
												}
											}

											if (wasPressed(8256)) {
												++this.tipPage;
												if (this.tipPage >= helpTextIds[this.tipTopic].length) {
													this.tipPage = helpTextIds[this.tipTopic].length - 1;
												}
											}

											if (wasPressed(16416)) {
												if (this.tipPage < helpTextIds[this.tipTopic].length - 1) {
													++this.tipPage;
												} else if (this.tipPage == helpTextIds[this.tipTopic].length - 1) {
													countInPhase = 2;
												}
											}

											drawScene();
											drawMenuItem(0, 30, 16, 1);
											drawBoxedText(0, sprites[1], getString(0, 544), 120, 37, 3);
											drawMenuItem(0, 45, 15, 2);
											drawLabel(0, getString(0, helpTextIds[this.tipTopic][this.tipPage]), 120, 45 + this.panelSprite.getFrameHeight(15) / 2, 236, 0, 3);
											int rowY = 45 + this.panelSprite.getFrameHeight(15);
											drawBoxedText(0, sprites[0], "" + (this.tipPage + 1) + "/" + helpTextIds[this.tipTopic].length, 120, rowY + 7, 3);
											if (this.tipPage > 0) {
												sprites[3].drawFrame(9, 100 - sprites[3].getFrameWidth(9), rowY + 7 - sprites[3].getFrameHeight(9) / 2, 0);
											}

											if (this.tipPage < helpTextIds[this.tipTopic].length - 1) {
												sprites[3].drawFrame(7, 140, rowY + 7 - sprites[3].getFrameHeight(7) / 2, 0);
											}

											rowY += 14;
											drawText(0, getString(0, 720), 120, rowY + 7, 3);
											drawLaneMarkers();
											if (wasPressed(32768)) {
												countInPhase = 2;
												softKeyMode = 4;
											}
											break;
										}
										case 2:
											this.sweepColumn = 0;
											this.sweepStep = 1;
											this.sweepTimer = 0;
											countInPhase = 3;
											softKeyMode = 4;
											sprites[1].setPage(0);
											drawScene();
											break;
										case 3:
											drawScene();
											break;
										case 4: {
											this.sweepTimer += (int) frameDelta;
											if (this.sweepColumn != -1 && this.sweepTimer >= 100) {
												this.sweepColumn += this.sweepStep;
												if (this.sweepColumn == 5) {
													this.sweepStep = -1;
												}

												this.sweepTimer = 0;
											}

											updateGame();
											tickHitEffects();
											drawScene();
											if (-songTime > 1666L) {
												sprites[1].drawString(getString(0, 710), 120, 64, 3);
												int lineY = 64 + ((sprites[1].getBaseHeight() + sprites[1].getLeading()) << 1);
												sprites[1].drawString(getString(0, 709), 120, lineY, 3);
												lineY += (sprites[1].getBaseHeight() + sprites[1].getLeading()) << 1;
												sprites[1].drawString(getString(0, 708), 120, lineY, 3);
											} else if (-songTime > 1250L) {
												sprites[1].drawString(getString(0, 711), 120, 106, 3);
											}
											break;
										}
										default:
											break;
									}
									break;
								case 2:
									tickHitEffects();
									updateGame();
									updateBeat();
									if (boostMode) {
										this.boostTimeLeft -= (int) frameDelta;
										this.boostGauge = roundDiv256((6000 << 8) / 10000 * this.boostTimeLeft);
										if (this.boostTimeLeft <= 0) {
											this.pointFactor = 1;
											boostMode = false;
											this.boostGauge = 0;
										}
									}

									updateShake();
									drawScene();
									if (meterLevel >= 36 && !meterStayedHigh) {
										meterBandTime = meterBandTime + frameDelta;
										if (meterBandTime >= 120000L) {
											meterStayedHigh = true;
										}
									} else if (meterLevel <= 8 && !meterStayedLow) {
										meterBandTime = meterBandTime + frameDelta;
										if (meterBandTime >= 60000L) {
											meterStayedLow = true;
										}
									} else {
										meterBandTime = 0L;
									}

									softKeyMode = 4;
									break;
								case 3:
									switch (pausePanel) {
										case 1:
											drawPausePanel();
											drawHelpPage();
											turnHelpPage();
											if (wasPressed(32768)) {
												System.gc();
												softKeyMode = 0;
												drawScene();
												drawPausePanel();
												pausePanel = 0;
											}
											break;
										case 2:
											updateDialog();
											drawScene();
											if (dialogState == 2) {
												paintDialog(517);
											} else if (dialogState == 3) {
												saveGame();
												screenInit(7, -loadingStep);
												this.nextMenu = 0;
											} else if (dialogState == 4) {
												pausePanel = 0;
												drawScene();
												drawPauseMenu();
											}
											break;
										case 3:
											updateDialog();
											drawScene();
											if (dialogState == 2) {
												paintDialog(519);
											} else if (dialogState == 3) {
												shutdown();
											} else if (dialogState == 4) {
												pausePanel = 0;
												drawScene();
												drawPauseMenu();
											}
											break;
										case 4:
											updateDialog();
											drawScene();
											if (dialogState == 2) {
												paintDialog(515);
											} else if (dialogState == 3) {
												restartLevel();
											} else if (dialogState == 4) {
												pausePanel = 0;
												drawScene();
												drawPauseMenu();
											}
											break;
										case 5: {
											if (wasPressed(32768)) {
												softKeyMode = 0;
												pausePanel = 0;
											} else if (wasPressed(65536) || wasReleased(16416)) {
												if (menuSelection == 0) {
													soundOn = !soundOn;
													if (soundOn) {
														playMidi(1, 8);
													} else {
														stopMidi();
													}
												} else if (menuSelection == 1) {
													saveGame();
													laneLabelsOn = !laneLabelsOn;
													saveGame();
												}
											}

											// The third row is not selectable, so the cursor skips it
											if (wasPressed(2304)) {
												++menuSelection;
												if (menuSelection == 2) {
													++menuSelection;
												}

												if (menuSelection >= 3) {
													menuSelection = 0;
												}
											} else if (wasPressed(1028)) {
												--menuSelection;
												if (menuSelection == 2) {
													--menuSelection;
												}

												if (menuSelection < 0) {
													menuSelection = 1;
												}
											}

											drawPausePanel();
											int rowY = 80 + this.panelSprite.getFrameHeight(0) + 10;
											int highlight;
											if (menuSelection == 0) {
												highlight = 1;
												drawMenuItem(0, rowY, 0, 2);
												sprites[3].drawFrame(61, 20, rowY + this.panelSprite.getFrameHeight(0) / 2, 0);
											} else {
												highlight = 0;
											}

											String line;
											if (soundOn) {
												line = getString(0, 511) + " " + getString(0, 507);
											} else {
												line = getString(0, 511) + " " + getString(0, 508);
											}

											drawBoxedText(highlight, sprites[1], line, 30, rowY + this.panelSprite.getFrameHeight(0) / 2, 6);
											rowY += this.panelSprite.getFrameHeight(0);
											if (menuSelection == 1) {
												highlight = 1;
												drawMenuItem(0, rowY, 0, 2);
												sprites[3].drawFrame(61, 20, rowY + this.panelSprite.getFrameHeight(0) / 2, 0);
											} else {
												highlight = 0;
											}

											if (laneLabelsOn) {
												line = getString(0, 512) + " " + getString(0, 507);
											} else {
												line = getString(0, 512) + " " + getString(0, 508);
											}

											drawBoxedText(highlight, sprites[1], line, 30, rowY + this.panelSprite.getFrameHeight(0) / 2, 6);
											break;
										}
										default:
											if (wasPressed(65536) || wasReleased(16416)) {
												switch (pauseMenuItems[(this.pauseCursor << 1) + 1]) {
													case 0:
														openDialog(2);
														pausePanel = 4;
														break;
													case 1:
														pausePanel = 5;
														menuSelection = 0;
														softKeyMode = 2;
														break;
													case 2:
														softKeyMode = 3;
														drawPausePanel();
														menuSelection = 0;
														helpPage = 0;
														System.gc();
														this.savedSoftKeyMode = softKeyMode;
														pausePanel = 1;
														fullRedraw = true;
														break;
													case 3:
														pausePanel = 2;
														openDialog(2);
														break;
													case 4:
														pausePanel = 3;
														openDialog(2);
														break;
													default:
														break;
												}
											}

											if (wasPressed(1028)) {
												this.pauseCursor = this.pauseCursor == 0 ? 4 : this.pauseCursor - 1;
											} else if (wasPressed(2304)) {
												this.pauseCursor = this.pauseCursor == 4 ? 0 : this.pauseCursor + 1;
											}

											drawPauseMenu();
											break;
									}
									break;
								case 4:
								case 5:
									updateResults();
									tickHitEffects();
									updateShake();
									drawScene();
									drawAchievementUnlock();
									drawScoreSummary();
									break;
								default:
									break;
							}
						}
						break;
					case 10:
						if (titleMusicPending) {
							playMidi(0, 5);
							titleMusicPending = false;
						}

						if (soundOn && !isPlaying()) {
							playMidi(0, 5);
						}

						++this.titleFrame;
						if (justPressed != 0) {
							clearKey();
							menuState = 6;
							softKeyMode = 0;
							this.titleSprite = null;
						} else {
							titleTime = (int) ((long) titleTime + frameDelta);
							this.titleSprite.drawFrame(0, 120, 160, 0);
							this.menuSprite.drawFrame(0, 120, 35, 0);
							if ((this.titleFrame >> 2 & 1) == 0) {
								drawText(0, getString(0, 148), 120, 180, 3);
							}

							drawText(0, "\u00a9 2009 Sample Studio", 120, 305, 3);
							if (showSoundHint && titleTime < 3000) {
								drawIntroHint();
							}
						}
						break;
					case 11:
						if (this.splashTime < 0) {
							this.splashTime = 0;
						} else {
							// Long stalls do not count towards the splash time
							this.splashTime = (int) ((long) this.splashTime + (frameDelta > 1000L ? 0L : frameDelta));
						}

						if (stringData[0] == null) {
							loadPack("/str", -1L);
							loadStringTable(0, takeEntry(0), takeEntry(1));
							clearPack();
						}

						showSplashScreen();
						if (this.splashTime > 3500) {
							menuState = 1;
						}
						break;
					case 12:
						if (wasPressed(1028)) {
							soundChoice = soundChoice - 1 < 0 ? 1 : (soundChoice - 1) % 2;
						}

						if (wasPressed(2304)) {
							soundChoice = (soundChoice + 1) % 2;
						}

						if (wasPressed(81952)) {
							menuState = 5;
							if (soundChoice == 0) {
								soundOn = true;
								showSoundHint = true;
							} else if (soundChoice == 1) {
								soundOn = false;
								showSoundHint = false;
							}
						} else {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 240, 320);
							drawGradientBar(graphics, 0, 160, 160, 240, 0, 3234484, 32, 0, true);
							this.barSprite.drawFrame(0, 120, -20, 0);
							this.barSprite.drawFrame(1, 0, 320, 0);
							if (softKeyMode == 20) {
								softKeyMode = 0;
							}

							drawMenuItem(0, 320 - this.panelSprite.getFrameHeight(0) >> 1, 0, 0);
							drawText(2, getString(0, 142), 120, 160, 3);
							if (soundChoice == 0) {
								drawMenuItem(0, 180, 1, 2);
								drawMenuItem(0, 180 + this.panelSprite.getFrameHeight(1) + 3, 1, 1);
								sprites[3].drawFrame(61, 70, 180 + this.panelSprite.getFrameHeight(1) / 2, 0);
							} else if (soundChoice == 1) {
								drawMenuItem(0, 180, 1, 1);
								drawMenuItem(0, 180 + this.panelSprite.getFrameHeight(1) + 3, 1, 2);
								sprites[3].drawFrame(61, 70, 180 + this.panelSprite.getFrameHeight(1) + 3 + this.panelSprite.getFrameHeight(1) / 2, 0);
							}

							drawText(0, getString(0, 90), 120, 180 + this.panelSprite.getFrameHeight(1) + 3 + (this.panelSprite.getFrameHeight(1) >> 1), 3);
							drawText(0, getString(0, 89), 120, 180 + (this.panelSprite.getFrameHeight(1) >> 1), 3);
						}
						break;
					case 13: {
						if (isPlaying()) {
							stopMidi();
						}

						int keyCode = 0;
						if (wasPressed(1024)) {
							keyCode = 21;
						} else if (wasPressed(2048)) {
							keyCode = 32;
						} else if (wasPressed(4112)) {
							keyCode = 23;
						} else if (wasPressed(8192)) {
							keyCode = 24;
						} else if (wasPressed(65536)) {
							keyCode = 25;
						} else if (wasPressed(16416)) {
							keyCode = 25;
						} else if (wasPressed(32768)) {
							keyCode = 26;
						} else if (wasPressed(1)) {
							keyCode = 0;
						} else if (wasPressed(2)) {
							keyCode = 0;
						} else if (wasPressed(256)) {
							keyCode = 32;
						} else if (wasPressed(8)) {
							keyCode = 0;
						} else if (wasPressed(16)) {
							keyCode = 23;
						} else if (wasPressed(32)) {
							keyCode = 25;
						} else if (wasPressed(64)) {
							keyCode = 24;
						} else if (wasPressed(128)) {
							keyCode = 0;
						} else if (wasPressed(4)) {
							keyCode = 21;
						} else if (wasPressed(512)) {
							keyCode = 0;
						} else if (wasPressed(524288)) {
							keyCode = 0;
						}

						boolean finished = Renderer.update(keyCode);
						Renderer.paint(graphics);
						if (finished) {
							screenInit(5, 0);
						}
						break;
					}
					default:
						break;
				}

				graphics.setClip(0, 0, 240, 320);
				if ((sprites[3] != null || menuState == 0) && softKeyMode != 20 && menuState != 5) {
					if (softKeyMode == 0 || softKeyMode == 1 || softKeyMode == 2) {
						if (menuState == 6 && this.barSprite != null) {
							this.barSprite.drawFrame(1, 0, 320, 0);
						}

						sprites[3].drawFrame(1, 10, 318, 0);
					}

					if (softKeyMode == 1) {
						sprites[3].drawFrame(0, 240 - sprites[3].getFrameWidth(0) - 1, 320 - sprites[3].getFrameHeight(0) - 1, 0);
					}

					if (softKeyMode == 4 || softKeyMode == 21) {
						sprites[3].drawFrame(0, 1, 320 - sprites[3].getFrameHeight(0) - 1, 0);
					}

					if (softKeyMode == 21) {
						sprites[3].drawFrame(44, 219, 320 - sprites[3].getFrameHeight(0) - 6, 0);
						sprites[3].drawFrame(44, 228, 320 - sprites[3].getFrameHeight(0) - 6, 0);
					}

					if (softKeyMode == 2 || softKeyMode == 3) {
						if (menuState == 6 && this.barSprite != null) {
							this.barSprite.drawFrame(2, 240, 320, 0);
						}

						sprites[3].drawFrame(2, 225, 318, 0);
					}
				}

				if (muteTimer > 0) {
					muteTimer = (int) ((long) muteTimer - frameDelta);
					if (muteTimer <= 0) {
						setVolume(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		resumed = false;
	}

  
	/**
	 * Clears the screen and the key state on a switch between the menus and a game.
	 */
	private static void clearScreenAndKeys() {
		clearScreen();
		clearKey();
	}

	/**
	 * Tells on the title screen, for its first seconds, that the sound was switched on.
	 */
	private void drawIntroHint() {
		drawMenuItem(0, 250, 0, 1);
		drawText(0, getString(0, 276) + ": " + getString(0, 281), 120, 250 + this.panelSprite.getFrameHeight(0) / 2, 3);
	}

	/**
	 * Marks the choice under the cursor with a check when it is the character already chosen,
	 * and with an empty box otherwise.
	 */
	private void drawChosenMark() {
		int frame = menuSelection == chosenCharacter ? 1 : 0;
		this.checkboxSprite.drawFrame(frame, 25, 65 - (this.checkboxSprite.getFrameHeight(frame) >> 1), 0);
	}

  public GameCanvas()
  {
    setFullScreenMode(true);
    
    Display.getDisplay(GloftGRT2.instance).setCurrent(this);
    
    // Starts the frame loop once the canvas is current.
    new Thread(this).start();
  }
  
  public final void showDisplay()
  {
    Display.getDisplay(GloftGRT2.instance).setCurrent(this);
  }
  
  public static void stopMusic()
  {
    stopMidi();
  }
  
  public final void hideNotify()
  {
    // ignore notifications arriving shortly after the canvas was shown
    if ((lastShowTime > 0L) && (System.currentTimeMillis() - lastShowTime < 2000L)) {
      return;
    }
    hidden = true;
    Thread.yield();
    // Remembers which sound was playing, or -1 when none was.
    suspendedSound = isPlaying() ? requestedMusic : -1;
    stopMidi();
    clearKey();
    // A yes/no dialog open while hidden falls back to the second choice.
    if (dialogState == 2) {
      dialogChoice = 1;
    }
    soundChoice = 1;
    suspended = true;
  }
  
  public final void showNotify()
  {
    // lastShowTime is refreshed only when this notification is accepted, so the 2000 ms window is
    // not stretched by ignored ones.
    if ((lastShowTime > 0L) && (System.currentTimeMillis() - lastShowTime < 2000L)) {
      return;
    }
    lastShowTime = System.currentTimeMillis();
    Thread.yield();
    hidden = false;
    // Only a show that follows an accepted hide flags a resume.
    if (suspended)
    {
      suspended = false;
      resumed = true;
    }
    fullRedraw = true;
  }
  
  public final void run()
  {
    menuState = 0;
    frameCount = 0;
    frameStartTime = System.currentTimeMillis();
    
    frameDelta = 0L;
    while (menuState != -1)
    {
      Thread.yield();
      
      frameDelta = (System.currentTimeMillis() - frameStartTime);
      
      // Recovers from the system clock jumping backwards or by more than ten hours (36,000,000 ms)
      // by pretending exactly one 66 ms frame passed, so the wait below neither spins nor stalls.
      if ((frameDelta < 0L) || (frameDelta > 36000000L))
      {
        frameDelta = 66L;
        frameStartTime = (System.currentTimeMillis() - frameDelta);
      }
      try
      {
        // Sleeps in 5 ms slices until at least 66 ms have passed since frameStartTime, capping the loop
        // at roughly 15 frames per second.
        while (frameDelta < 66L)
        {
          Thread.sleep(5L);
          frameDelta = (System.currentTimeMillis() - frameStartTime);
          if ((frameDelta < 0L) || (frameDelta > 36000000L))
          {
            frameDelta = 66L;
            frameStartTime = (System.currentTimeMillis() - frameDelta);
          }
        }
      }
      catch (Exception localException) {}
      // Moves frameStartTime up to the moment this frame's wait ended, so the next frame measures its
      // 66 ms from there.
      frameStartTime += frameDelta;
      if (!hidden)
      {
        repaint();
        serviceRepaints();
        if ((musicRequested) && 
          (soundOn) && 
          (requestedMusic >= 0))
        {
          // A different sound than the last one started must drop the old player first; only a
          // null musicPlayer is rebuilt below.
          if (currentMusic != requestedMusic)
          {
            stopMidi();
            closePlayer();
          }
          // Cleared before the attempt, so a player that fails to build or start is not retried
          // every frame.
          musicRequested = false;
          try
          {
            if (musicPlayer == null) {
              musicPlayer = buildPlayer(requestedMusic);
            }
            Player player = musicPlayer;
            if (player != null)
            {
              try
              {
                Thread.sleep(100L);
              }
              catch (Exception localException3) {}
              player.start();
              volumeLevel = 100;
              currentMusic = requestedMusic;
            }
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
        }
      }
    }
    // Reached only after shutdown sets menuState to -1.
    GloftGRT2.instance.destroyApp(true);
  }
  
  private static void clearSceneSprites()
  {
    // Clears from the top down and leaves sequenceCount at 0.
    while (sequenceCount > 0)
    {
      sceneSprites[(--sequenceCount)] = null;
    }
  }
  
  private void releaseGameSprites()
  {
    sprites[10] = null;
    sprites[13] = null;
    sprites[14] = null;
    sprites[11] = null;
    sprites[9] = null;
    
    stageSprite = null;
    
    clearSceneSprites();
    
    sceneData[0] = null;
    for (int i = 9; i < 27; i++) {
      sprites[i] = null;
    }
  }
  
  private static void buildSceneSprites()
  {
    // In play modes 4 and 1, or while roundAnim is 6, an already chosen sceneStep keeps the
    // current entries; in any other mode the table is always rebuilt.
    if ((gameMode != 4) && (gameMode != 1))
    {
      if (roundAnim == 6)
      {
        if (sceneStep >= 0) {
          return;
        }
        sceneStep = 0;
      }
    }
    else
    {
      if (sceneStep >= 0) {
        return;
      }
      sceneStep = 0;
    }
    activeScene = 0;
    
    // Two consecutive sceneStep values share one map.
    byte[] record = sceneData[(sceneStep >> 1)];
    
    // Holds at most 20 values; an entry with a larger value count overruns it. The same buffer is
    // passed to every FrameSpec.
    short[] specValues = new short[20];
    
    int readPos = 0;
    
    clearSceneSprites();
    
    sequenceCount = 0;
    // each entry: value count, then that many little-endian 16-bit values
    while (readPos < record.length)
    {
      int valueCount = record[(readPos++)] & 0xFF;
      // A zero count entry creates no FrameSpec, so sequenceCount can be smaller than the
      // number of entries in the data.
      if (valueCount != 0)
      {
        for (int i = 0; i < valueCount; i++) {
          specValues[i] = ((short)(record[(readPos++)] & 0xFF | (record[(readPos++)] & 0xFF) << 8));
        }
        sceneSprites[(sequenceCount++)] = new FrameSpec(specValues);
      }
    }
  }
  
  private void showSplashScreen()
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);
    // Centres the logo on the 240 by 320 screen.
    graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  private void screenInit(int screen, int startStep)
  {
    softKeyMode = -1;
    
    screenExit();
    
    menuState = screen;
    loadingStep = startStep;
    if ((menuState == 7) && (loadingStep == 0))
    {
      // Picks one of ten consecutive strings from 263 by the frame counter.
      loadingText = getString(0, 263 + frameCount % 10);
      if (campaignMode)
      {
        // Six ints per level table entry; the first one plus 352 picks the level name string.
        songName = getString(0, getLevelTable(currentSlot)[(selectedLevel[currentSlot] * 6)] + 352);
        return;
      }
      songName = getString(0, 352 + freePlaySong);
    }
  }
  
  private void screenExit()
  {
    loadingText = null;
    songName = null;
    
    if ((menuState == 7) && (loadingStep >= 0)) {
      sprites[4] = null;
    }
    System.gc();
  }
  
  private void updateLoadingScreen()
  {
    // Screen 5 finishes loading in 35 steps, every other loading screen in 52.
    int total = menuState == 5 ? 35 : 52;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    
    drawGradientBar(graphics, 0, 160, 160, 240, 0, 3234484, 32, 0, true);
    
    barSprite.drawFrame(0, 120, -20, 0);
    barSprite.drawFrame(3, 0, 87, 0);
    
    graphics.setColor(16777215);
    graphics.fillRect(0, 141, 240, 42);
    // Keeps the loading bar inside the white band below.
    graphics.setClip(0, 141, 240, 50);
    // Slides the bar in from the left: x runs from minus the frame width at step 0 to 0 at step
    // total. With a 240 pixel frame, step 26 of 52 gives x = -120.
    loadingBarSprite.drawFrame(0, loadingStep * loadingBarSprite.getFrameWidth(0) / total - loadingBarSprite.getFrameWidth(0), 171, 0);
    if (sprites[0] != null)
    {
      if (loadingText != null)
      {
        if ((menuState != 7) || (loadingStep < 52)) {
          drawText(2, getString(0, 0), 120, 110, 3);
        }
        drawText(2, songName, 120, 165, 3);
        lineLimit = 6;
        drawLabel(2, loadingText, 120, 240, 240, 0, 17);
        lineLimit = 0;
      }
      else
      {
        drawText(2, getString(0, 0), 120, 160, 3);
      }
    }
    softKeyMode = -1;
    // Loading for screen 7 ends at step 52 and hands over to screen 8.
    if ((menuState == 7) && (loadingStep >= 52))
    {
      screenExit();
      menuState = 8;
    }
  }
  
  private void openDialog(int state)
  {
    dialogState = state;
    dialogChoice = 1;
    // 56 is the phase in which paintDialog draws the yes/no choices.
    dialogPhase = 56;
    // softKeyMode is stored here and restored by updateDialog once the dialog is dismissed or
    // answered.
    savedSoftKeyMode = softKeyMode;
    softKeyMode = 0;
    clearKey();
    if (menuState != 6) {
      openPauseMenu();
    }
  }
  
  private void updateDialog()
  {
    if (suspended) {
      dialogChoice = 1;
    }
    switch (dialogState)
    {
    case 1: 
      if ((!wasReleased(16416)) && (!wasPressed(65536))) {
        break;
      }
      dialogState = 5;
      softKeyMode = savedSoftKeyMode;
      fullRedraw = true;
      return;
    case 2: 
      if (wasPressed(3332))
      {
        // Toggles between choice 0 and 1; addition binds before the mask.
        dialogChoice = dialogChoice + 1 & 0x1;
        return;
      }
      if (wasReleased(81952))
      {
        // Choice 0 confirms into state 3, any other into state 4.
        if (dialogChoice == 0) {
          dialogState = 3;
        } else {
          dialogState = 4;
        }
        fullRedraw = true;
        return;
      }
      break;
    case 3: 
    case 4: 
    case 5: 
      softKeyMode = savedSoftKeyMode;
      break;
    default: 
      break;
    }
  }
  
  private void drawDialogBox(int textId)
  {
    if (textId == -1) {
      return;
    }
    drawMenuItem(0, 85, 0, 0);
    drawBoxedText(2, sprites[1], getString(0, textId), 120, 85 + panelSprite.getFrameHeight(0) / 2, 3);
    int y = 85 + (panelSprite.getFrameHeight(0) + 15);
    int hintId = 543;
    if (menuState == 6) {
      hintId = 151;
    }
    drawMenuItem(0, y, 1, 0);
    drawBoxedText(2, sprites[1], getString(0, hintId), 120, y + panelSprite.getFrameHeight(1) / 2, 3);
    drawMenuItem(0, y + panelSprite.getFrameHeight(1), 6, 1);
  }
  
  private void paintDialog(int textId)
  {
    if (menuState == 6)
    {
      drawMenuBackground();
      barSprite.drawFrame(0, 120, -20, 0);
    }
    // State 1 shows a plain centred message; state 3 draws no box at all.
    if (dialogState == 1) {
      drawBoxedText(0, sprites[1], getString(0, textId), 120, 160, 3);
    } else if (dialogState != 3) {
      drawDialogBox(textId);
    }
    if (dialogPhase != 56) {
      return;
    }
    int y = 85 + panelSprite.getFrameHeight(0) + panelSprite.getFrameHeight(1) + 15;
    if (dialogState == 2)
    {
      int cursorY;
      if (dialogChoice == 0) {
        cursorY = y;
      } else {
        cursorY = y + panelSprite.getFrameHeight(0);
      }
      drawMenuItem(0, cursorY, 0, 2);
      sprites[3].drawFrame(61, 70, cursorY + panelSprite.getFrameHeight(0) / 2, 0);
      int yesId = 540;
      int noId = 541;
      if (menuState == 6)
      {
        yesId = 89;
        noId = 90;
      }
      drawText(dialogChoice == 0 ? 0 : 1, getString(0, yesId), 120, y + panelSprite.getFrameHeight(0) / 2, 3);
      drawText(dialogChoice == 0 ? 1 : 0, getString(0, noId), 120, y + panelSprite.getFrameHeight(0) + panelSprite.getFrameHeight(0) / 2, 3);
    }
  }
  
  /**
   * Performs one step of resource loading and returns the next step.
   */
  private int loadStep(int step)
  {
    switch (step)
    {
    case 1: 
      // With the sprite already loaded, steps 2 and 3 are skipped and the next step is 4.
      if (sprites[4] != null) {
        step += 2;
      }
      loadPack("/d5", 1L);
      break;
    case 2: 
      sprites[4] = new BitmapFont();
      sprites[4].load(takeEntry(0), 0);
      break;
    case 3: 
      sprites[4].prepare(0);
      clearPack();
      break;
    case 4: 
      loadPack("/d0", -1L);
      break;
    case 5: 
      sprites[1] = new BitmapFont();
      menuCharMapData = takeEntry(0);
      sprites[1].load(takeEntry(2), 0);
      BitmapFont.loadCharMap(menuCharMapData);
      BitmapFont.maxWidth = 120;
      clearPack();
      break;
    case 6: 
      // Two menu sprites per pair of menuTable[4] entries after the first three.
      characterSprites = new BitmapFont[menuTable[4].length - 3 >> 1];
      for (int i = 0; i < characterSprites.length; i++) {
        characterSprites[i] = new BitmapFont();
      }
      break;
    case 7: 
    case 8: 
    case 9: 
      // Splits the menu sprites into three near-equal batches; with 7 sprites the steps load
      // indices 0-1, 2-3 and 4-6.
      for (int i = characterSprites.length * (step - 7) / 3; i < characterSprites.length * (step - 6) / 3; i++)
      {
        loadPack("/d1", -1L);
        characterSprites[i] = new BitmapFont();
        characterSprites[i].load(takeEntry(i + 9), 0);
        characterSprites[i].prepare(1);
        clearPack();
      }
      break;
    case 10: 
      loadPack("/d5", -1L);
      // Null checks let these sprites survive repeated loads; they are only built once.
      if (panelSprite == null)
      {
        panelSprite = new BitmapFont();
        panelSprite.load(takeEntry(6), 0);
        for (int i = 0; i < panelSprite.pageCount; i++) {
          panelSprite.buildPage(i, 0, -1, -1);
        }
        panelSprite.release();
      }
      if (checkboxSprite == null)
      {
        checkboxSprite = new BitmapFont();
        checkboxSprite.load(takeEntry(7), 0);
        checkboxSprite.buildPage(0, 0, -1, -1);
        checkboxSprite.release();
      }
      break;
    case 11: 
      if (scenePreviewSprite == null)
      {
        scenePreviewSprite = new BitmapFont();
        scenePreviewSprite.load(takeEntry(14), 0);
        scenePreviewSprite.buildPage(0, 0, -1, -1);
        scenePreviewSprite.release();
      }
      if (barSprite == null)
      {
        barSprite = new BitmapFont();
        barSprite.load(takeEntry(4), 0);
        barSprite.prepare(0);
      }
      if (menuSprite == null)
      {
        menuSprite = new BitmapFont();
        menuSprite.load(takeEntry(2), 0);
        menuSprite.prepare(0);
      }
      if (markerImage == null)
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(takeEntry(8));
        try
        {
          markerImage = Image.createImage(stream);
        }
        catch (IOException e1)
        {
          // Loading continues without the marker image when the image data cannot be decoded.
          markerImage = null;
        }
      }
      clearPack();
      break;
    case 12: 
      rewardSprites = new BitmapFont[15];
      loadPack("/d7", -1L);
      break;
    case 13: 
    case 14: 
    case 15: 
    case 16: 
    case 17: 
      // Loads the 15 previews three per step over steps 13 to 17, all from the pack opened in step
      // 12.
      for (int i = 15 * (step - 13) / 5; i < 15 * (step - 12) / 5; i++)
      {
        rewardSprites[i] = new BitmapFont();
        rewardSprites[i].load(takeEntry(i), 0);
      }
      break;
    case 18: 
      clearPack();
      break;
    case 24: 
      sprites[1].prepare(2);
      firstVisibleRow = 0;
      selectionTimer = -1;
      blinkPhase = 0;
      blinkTimer = 0;
      blinkCount = 0;
      levelMenuMode = 1;
      break;
    case 25: 
      if (!introShown)
      {
        loadPack("/d5", 6L);
        titleSprite = new BitmapFont();
        titleSprite.load(takeEntry(1), 0);
        menuSprite = new BitmapFont();
        menuSprite.load(takeEntry(2), 0);
        clearPack();
        titleSprite.buildPage(0, 0, -1, -1);
        titleSprite.release();
        menuSprite.prepare(0);
        Renderer.init(GloftGRT2.instance, this, 240, 320);
      }
      break;
    case 27: 
      dialogPhase = 2;
      bossDir = -1;
      break;
    case 28: 
      // Unless finalLevelCleared is set, this returns 32, skipping steps 29 to 31 including the
      // endingDrawn reset.
      if (!finalLevelCleared) {
        step += 3;
      }
      break;
    case 30: 
      endingDrawn = 0;
      break;
    case 34: 
      // Opens menu 0 unless a menu was queued, then clears the queue.
      if (nextMenu == -1) {
        initMenu(0);
      } else {
        initMenu(nextMenu);
      }
      nextMenu = -1;
      break;
    default: 
      break;
    }
    step++;
    return step;
  }
  
  private void unloadMenuResources()
  {
    sprites[1] = null;
    sprites[2] = null;
    menuCharMapData = null;
    menuSprite = null;
    characterSprites = null;
    scenePreviewSprite = null;
    BitmapFont.clearCache(0);
    BitmapFont.clearCache(1);
    rewardSprites = null;
    bossDir = -1;
  }
  
  private void initMenu(int menu)
  {
    currentMenu = menu;
    menuSelection = 0;
    firstVisibleRow = 0;
    clearKey();
    dialogPhase = 56;
    // Menus whose first entry is -1 skip the per-slot selection setup.
    if (menuTable[currentMenu][0] != -1)
    {
      if (selectedChapter[currentSlot] == -1)
      {
        selectedChapter[currentSlot] = 0;
        selectedLevel[currentSlot] = 0;
      }
      if (currentMenu == 11) {
        campaignMode = false;
      }
      if (selectedLevel[currentSlot] == -1) {
        selectedLevel[currentSlot] = 0;
      }
      if (currentMenu == 4)
      {
        menuSelection = 0;
        if (selectionTimer == -1) {
          selectionTimer = 0;
        }
      }
      if ((currentMenu == 5) && (completedCounts[currentSlot] == 0) && (!allUnlocked)) {
        menuSelection = 0;
      }
      if (currentMenu == 5)
      {
        // select the first entry of the group that is not finished yet
        for (int i = getChapterRanges(currentSlot)[(selectedChapter[currentSlot] * 3)]; i <= getChapterRanges(currentSlot)[(selectedChapter[currentSlot] * 3 + 1)]; i++) {
          if (rankTable[currentSlot][i] == 0)
          {
            selectedLevel[currentSlot] = i;
            break;
          }
        }
        menuSelection = selectedLevel[currentSlot] - getChapterRanges(currentSlot)[(selectedChapter[currentSlot] * 3)];
        if (menuSelection >= 5) {
          menuSelection = 0;
        }
        if (menuSelection - firstVisibleRow >= 5) {
          firstVisibleRow = menuSelection - 5 + 1;
        }
        selectionTimer = 1000;
      }
    }
    if (currentMenu == 7)
    {
      if ((bossDir >= 114) && (bossDir <= 122)) {}
    }
    else if (currentMenu == 14)
    {
      creditsLine = 385;
      creditsY = 40960;
    }
    else if (currentMenu == 15)
    {
      helpPage = 0;
    }
    else if ((currentMenu != 13) && 
      ((currentMenu == 4) || (currentMenu == 6) || (currentMenu == 8) || (currentMenu == 0) || (currentMenu == 5) || (currentMenu == 3) || (currentMenu == 2) || (currentMenu == 11)))
    {
      if (currentMenu == 5)
      {
        if ((levelMenuMode == 2) || (levelMenuMode == 3)) {
          levelMenuMode = 1;
        }
      }
      else if (currentMenu == 3)
      {
        String text;
        if (finalLevelCleared) {
          text = getString(0, 45);
        } else {
          text = getString(0, 40 + selectedChapter[currentSlot]);
        }
        short[] lines = sprites[0].wrapText(text, 160);
        if (textLineBreaks != null) {
          textLineBreaks = null;
        }
        textLineBreaks = new short[lines.length];
        System.arraycopy(lines, 0, textLineBreaks, 0, lines.length);
        textPage = 0;
        // five lines per page
        textPageCount = lines[0] / 5;
        if (lines[0] % 5 != 0) {
          textPageCount++;
        }
      }
      else
      {
        tallyTimer = 0;
        if (currentMenu == 6) {
          if (failTime != -1L)
          {
            score = 0;
            tallyPhase = 2;
          }
          else
          {
            pendingPoints = score;
            tallyPhase = 0;
          }
        }
      }
    }
    // Entry 7 of the main menu is shown as 48 only when the overlay is available, and -1
    // otherwise.
    if (currentMenu == 0)
    {
      if (Renderer.isAvailable())
      {
        menuTable[currentMenu][7] = 48;
        return;
      }
      menuTable[currentMenu][7] = -1;
    }
  }
  
  private void shutdown()
  {
    clearPack();
    stopMidi();
    // Releases tracks 0 to 8 before ending the frame loop.
    for (int i = 0; i < 8; i++) {
      removeSound(i);
    }
    removeSound(8);
    
    menuState = -1;
  }
  
  private void openOverlay()
  {
    softKeyMode = 20;
    stopMidi();
    closePlayer();
    // Menu resources are dropped and collected before the overlay is built; promoUnseen false makes
    // the menu load again afterwards.
    unloadMenuResources();
    promoUnseen = false;
    clearPack();
    System.gc();
    Renderer.init(GloftGRT2.instance, this, 240, 320);
    Renderer.show(getString(0, 0), 0);
    menuState = 13;
  }


	/**
	 * Runs when the selected entry has no target state (-1), or when the row holds no entry pairs.
	 * It branches on the current stage.
	 */
	private void handleScreenConfirm() {
		switch (currentMenu) {
			case 0:
				// Entry values sit at 3 + 2*menuSelection: the label id first, then the target
				// state.
				if (menuTable[currentMenu][3 + (menuSelection << 1)] == 13) {
					if (dialogState != 2) {
						if (dialogState == 1) {
							return;
						}
						openDialog(2);
					}
				} else if (menuTable[currentMenu][3 + (menuSelection << 1)] == 48) {
					openOverlay();
				}
				// Label 4 resumes into state 2 once a character is chosen (chosenCharacter >= 0).
				// Otherwise it goes to state 4.
				if (menuTable[currentMenu][3 + (menuSelection << 1)] == 4) {
					if (chosenCharacter >= 0) {
						initMenu(2);
					} else {
						initMenu(4);
					}
				}
				return;
			case 1:
				initMenu(4);
				return;
			case 2:
				if (campaignMode) {
					selectedChapter[currentSlot] = completedCounts[currentSlot];
					initMenu(3);
				} else {
					initMenu(12);
				}
				return;
			case 3:
				if (finalLevelCleared) {
					if (Renderer.isAvailable()) {
						initMenu(16);
					} else {
						initMenu(0);
					}
					finalLevelCleared = false;
					return;
				}
				initMenu(5);
				return;
			case 4:
				System.gc();
				if (campaignMode) {
					// Put the cursor on the first open cell of the current section
					for (int i = getChapterRanges(currentSlot)[completedCounts[currentSlot] * 3];
					     i <= getChapterRanges(currentSlot)[completedCounts[currentSlot] * 3 + 1]; i++) {
						if (rankTable[currentSlot][i] == 0) {
							selectedLevel[currentSlot] = i;
							break;
						}
					}
					// If the search left the cursor below the last section's start, it is placed
					// on that section's end.
					if (selectedLevel[currentSlot] < getChapterRanges(currentSlot)[completedCounts[currentSlot] * 3]
							&& completedCounts[currentSlot] == getChapterRanges(currentSlot).length / 3 - 1) {
						selectedLevel[currentSlot] = getChapterRanges(currentSlot)[completedCounts[currentSlot] * 3
								+ 1];
					}
					if (completedCounts[currentSlot] > selectedChapter[currentSlot]) {
						selectedChapter[currentSlot] = completedCounts[currentSlot];
					}
					initMenu(2);
				} else {
					freePlayCharacter = menuSelection;
					selectionTimer = 0;
					initMenu(2);
				}
				return;
			case 5:
				if (levelMenuMode == 7 || levelMenuMode == 2 || levelMenuMode == 3) {
					return;
				}
				blinkCount = 0;
				softKeyMode = -2;
				levelMenuMode = 7;
				return;
			case 6:
				// After the tally, a level with a reward item unlocks it and shows its notice.
				if (getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 4] != -1) {
					unlockedRewards |= 1 << getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 4];
					initMenu(9);
				} else {
					initMenu(chapterUnlocked || finalLevelCleared ? 3 : 5);
				}
				chapterUnlocked = false;
				saveGame();
				return;
			case 9:
				initMenu(8);
				return;
			case 7:
				levelMenuMode = 1;
				initMenu(5);
				return;
			case 10:
				freePlaySong = menuSelection;
				loadingStep = -loadingStep;
				menuState = 5;
				return;
			case 11:
				freePlayDifficulty = menuSelection;
				initMenu(10);
				return;
			case 12:
				freePlayVenue = menuSelection;
				initMenu(11);
				return;
			case 13:
				// hasSaveFile is forced true for this branch only and restored afterwards, so the
				// caller keeps the value it had.
				boolean savedHasSaveFile = hasSaveFile;
				hasSaveFile = true;
				if (menuSelection == 2) {
					if (hasSaveFile && dialogState != 2 && dialogState != 1) {
						openDialog(2);
					}
				} else if (menuSelection == 0) {
					// Assigns and tests at once: turning the flag on queues a track, turning it
					// off stops and closes the player.
					if (soundOn = !soundOn) {
						playMidi(1, 8);
					} else {
						stopMidi();
						closePlayer();
					}
				} else if (menuSelection == 1) {
					// Saved both before and after the toggle.
					saveGame();
					laneLabelsOn = !laneLabelsOn;
					saveGame();
				}
				hasSaveFile = savedHasSaveFile;
				break;
			case 16:
				saveGame();
				finalLevelCleared = false;
				if (Renderer.isAvailable()) {
					openOverlay();
				} else {
					initMenu(0);
				}
				return;
			case 17:
				helpTopic = menuSelection;
				initMenu(15);
				return;
			case 18:
				openOverlay();
				return;
		}
	}

	/**
	 * Applies this frame's keys to the screen type in menuTable[currentMenu][2]. A changed
	 * selection or scroll position sets partialRedraw so the list is redrawn.
	 */
	private void handleInput() {
		int previousSelection = menuSelection;
		int previousScroll = firstVisibleRow;
		switch (menuTable[currentMenu][2]) {
			case 0:
				if (wasPressed(2304)) {
					menuSelection++;
					// Entry count is (row length - 3) / 2. For example, a row of length 11 holds 4
					// entries and wraps 4 back to 0.
					if (menuSelection >= (menuTable[currentMenu].length - 3) >> 1) {
						menuSelection = 0;
					}
					// Keeps the selection at most 9 rows below firstVisibleRow.
					while (menuSelection - firstVisibleRow > 9) {
						firstVisibleRow++;
					}
				}
				if (wasPressed(1028)) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = ((menuTable[currentMenu].length - 3) >> 1) - 1;
					}
					while (menuSelection - firstVisibleRow > 9) {
						firstVisibleRow++;
					}
				}
				// Skip separator entries
				if (menuTable[currentMenu][3 + (menuSelection << 1)] == -1) {
					// Runs the handler again so the same key moves past the separator. A row needs
					// at least one entry that is not -1.
					handleInput();
				}
				break;
			case 2:
				if (wasPressed(1028) || wasPressed(2304)) {
					menuSelection++;
					// Two-choice screen: the &1 toggles between 0 and 1 in either direction.
					menuSelection &= 1;
					fullRedraw = true;
				}
				if (menuSelection >= 2 || menuSelection < 0) {
					currentSlot = 0;
				} else {
					currentSlot = menuSelection;
				}
				break;
			case 3:
				if (wasPressed(8256)) {
					menuSelection++;
					if (menuSelection >= (menuTable[currentMenu].length - 3) >> 1) {
						menuSelection = 0;
					}
					selectionTimer = 0;
				}
				if (wasPressed(4112)) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = ((menuTable[currentMenu].length - 3) >> 1) - 1;
					}
					selectionTimer = 0;
				}
				break;
			case 4:
				if (levelMenuMode == 2 || levelMenuMode == 3) {
					softKeyMode = 3;
				}
				int levelCount;
				if (levelMenuMode == 3) {
					tickerTimer += frameDelta;
					if (tickerTimer >= 50L) {
						tickerX -= 3;
						if (tickerX + tickerWidth < 0) {
							tickerX = 240;
						}
					}
				}
				// Result 7 locks all navigation on this screen.
				boolean locked = levelMenuMode == 7;
				if (wasPressed(8256) && !locked) {
					if (levelMenuMode == 2) {
						levelMenuMode = 1;
						chosenCharacter = menuSelection;
						selectedChapter[currentSlot] = 0;
						saveGame();
					} else if (levelMenuMode == 3) {
						levelMenuMode = 2;
						menuSelection = chosenCharacter;
					} else {
						selectedChapter[currentSlot]++;
						// Without allUnlocked, paging stops at the furthest completed section.
						// With it, paging stops at the last section (getChapterRanges length / 3).
						if (!allUnlocked && selectedChapter[currentSlot] > completedCounts[currentSlot]
								|| allUnlocked && selectedChapter[currentSlot] >= getChapterRanges(currentSlot).length / 3) {
							selectedChapter[currentSlot]--;
							levelMenuMode = 3;
							resetTicker();
						}
					}
					resetLevelCursor();
					fullRedraw = true;
				} else if (wasPressed(4112) && !locked) {
					if (levelMenuMode == 2) {
						levelMenuMode = 3;
						resetTicker();
						chosenCharacter = menuSelection;
						saveGame();
					} else if (levelMenuMode == 3) {
						levelMenuMode = 1;
						selectedChapter[currentSlot] = completedCounts[currentSlot];
					} else {
						selectedChapter[currentSlot]--;
						if (selectedChapter[currentSlot] < 0) {
							selectedChapter[currentSlot] = 0;
							levelMenuMode = 2;
							menuSelection = chosenCharacter;
						}
					}
					resetLevelCursor();
					fullRedraw = true;
				} else {
					levelCount = getLastUnlockedLevel(selectedChapter[currentSlot], currentSlot) + 1;
					if (wasPressed(2304) && !locked) {
						menuSelection++;
						if (levelMenuMode == 2) {
							menuSelection %= (menuTable[4].length - 3) >> 1;
							chosenCharacter = menuSelection;
							saveGame();
						} else if (levelMenuMode == 3) {
							if (menuSelection >= 17) {
								menuSelection = 0;
								firstVisibleRow = 0;
							} else {
								if (menuSelection >= firstVisibleRow + 3) {
									firstVisibleRow++;
								}
							}
						} else {
							if (menuSelection >= levelCount) {
								menuSelection = 0;
								firstVisibleRow = 0;
							}
							selectedLevel[currentSlot] = getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3]
									+ menuSelection;
							selectionTimer = 0;
							if (menuSelection - firstVisibleRow >= 5) {
								firstVisibleRow = menuSelection - 5 + 1;
							}
						}
						resetTicker();
					}
					if (wasPressed(1028) && !locked) {
						menuSelection--;
						if (levelMenuMode == 2) {
							if (menuSelection < 0) {
								menuSelection = (menuTable[4].length - 3) >> 1;
								menuSelection--;
							}
							chosenCharacter = menuSelection;
							saveGame();
						} else if (levelMenuMode == 3) {
							if (menuSelection < 0) {
								menuSelection = 16;
								firstVisibleRow = 17 - 3;
							} else if (menuSelection < firstVisibleRow) {
								firstVisibleRow--;
								if (firstVisibleRow < 0) {
									firstVisibleRow = 0;
								}
							}
						} else {
							if (menuSelection < 0) {
								menuSelection = levelCount;
								menuSelection--;
								if (menuSelection - firstVisibleRow >= 5) {
									firstVisibleRow = menuSelection - 5 + 1;
								}
							}
							if (menuSelection - firstVisibleRow < 0) {
								firstVisibleRow = menuSelection;
							}
							selectedLevel[currentSlot] = getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3]
									+ menuSelection;
							selectionTimer = 0;
						}
						resetTicker();
					}
					switch (levelMenuMode) {
						case 5:
							if (dialogState == 5) {
								levelMenuMode = 1;
								completedCounts[currentSlot]++;
								// From here selectedChapter and completedCounts are one array, so a
								// write to either changes both.
								selectedChapter = completedCounts;
								selectedLevel[currentSlot] = getChapterRanges(currentSlot)[selectedChapter[currentSlot]
										* 3];
								initMenu(7);
								selectionTimer = 0;
								saveGame();
								fullRedraw = true;
							}
							break;
						case 6:
							if (blinkCount == 4) {
								// 1000 ms ends the selection timer on the next frame.
								selectionTimer = 1_000;
								saveGame();
								levelMenuMode = 1;
							}
							break;
						case 7:
							softKeyMode = 20;
							if (blinkCount == 4) {
								loadingStep = -loadingStep;
								menuState = 5;
							}
							break;
					}
				}
				if (levelMenuMode == 7) {
					return;
				}
				break;
			case 5:
				switch (tallyPhase) {
					case 0:
						tallyTimer += (int) frameDelta;
						if (tallyTimer >= 1_200) {
							tallyPhase = 1;
						}
						break;
					case 1:
						// Move the pending amount into the total, one step per frame
						if (pendingPoints > 0) {
							tallyTimer = 0;
							for (int mask = 1_000_000; mask > 0; mask /= 10) {
								if (pendingPoints / mask >= 1) {
									if (mask != 1) {
										mask >>= 2;
									}
									totalPoints += mask;
									pendingPoints -= mask;
									if (pendingPoints == 0) {
										// State 2 marks the transfer as finished.
										pendingPoints = 0;
										tallyPhase = 2;
									}
									break;
								}
							}
						}
						break;
					case 2:
						break;
				}
				if (wasPressed(8256) || wasPressed(4112)) {
					menuSelection++;
					menuSelection &= 1;
					fullRedraw = true;
				}
				break;
			case 7:
				if (wasPressed(8256)) {
					menuSelection++;
					if (menuSelection >= 15) {
						menuSelection = 0;
					}
				}
				if (wasPressed(4112)) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = 14;
					}
				}
				break;
			case 9:
				if (wasPressed(2304)) {
					menuSelection++;
					if (menuSelection >= 8) {
						menuSelection = 0;
						firstVisibleRow = 0;
					}
					if (menuSelection - firstVisibleRow >= 5) {
						firstVisibleRow = menuSelection - 4;
					}
					selectionTimer = 0;
				} else if (wasPressed(1028)) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = 8 - 1;
						firstVisibleRow = 8 - 5;
					}
					if (menuSelection - firstVisibleRow < 0) {
						firstVisibleRow = menuSelection;
					}
					selectionTimer = 0;
				}
				break;
			case 10:
				if (wasPressed(2304)) {
					menuSelection++;
					if (menuSelection >= 3) {
						menuSelection = 0;
					}
					fullRedraw = true;
				} else if (wasPressed(1028)) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = 3 - 1;
					}
					fullRedraw = true;
				}
				break;
			case 11:
				// Forced true while keys are handled so entry 2 stays selectable; the real value
				// is restored at the end of the case.
				boolean savedHasSaveFile = hasSaveFile;
				hasSaveFile = true;
				if (wasPressed(2304)) {
					menuSelection++;
					if (!hasSaveFile && menuSelection == 2) {
						menuSelection++;
					}
					if (menuSelection >= 3) {
						menuSelection = 0;
					}
				} else if (wasPressed(1028)) {
					menuSelection--;
					if (!hasSaveFile && menuSelection == 2) {
						menuSelection--;
					}
					if (menuSelection < 0) {
						if (hasSaveFile) {
							menuSelection = 3 - 1;
						} else {
							menuSelection = 3 - 1;
							menuSelection--;
						}
					}
				}
				hasSaveFile = savedHasSaveFile;
				break;
			case 12:
				if (wasPressed(8256)) {
					menuSelection++;
					if (menuSelection >= 2) {
						menuSelection = 0;
					}
				} else if (wasPressed(4112)) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = 2 - 1;
					}
				}
				freePlayVenue = menuSelection;
				break;
			case 13:
				if (wasPressed(2304)) {
					fullRedraw = true;
				} else if (wasPressed(1028)) {
					fullRedraw = true;
				}
				// Holding 2304 drains 600 per frame, holding 1028 drains 150, and holding neither
				// drains 300.
				if (isHeld(2304)) {
					creditsY -= 600;
				} else if (isHeld(1028)) {
					creditsY -= 150;
				} else {
					creditsY -= 300;
				}
				break;
			case 14:
				turnHelpPage();
				break;
			case 15:
				if (wasPressed(4112)) {
					textPage--;
					if (textPage < 0) {
						textPage = 0;
					}
					fullRedraw = true;
				}
				if (wasPressed(8256)) {
					textPage++;
					// Clamped to textPageCount - 1. With textPageCount 0 this gives -1.
					if (textPage >= textPageCount) {
						textPage = textPageCount - 1;
					}
					fullRedraw = true;
				}
				break;
			case 16:
				if (endingDrawn == 0) {
					return;
				}
				break;
		}
		if ((wasPressed(65536)
				|| wasReleased(16416))
				&& bossDir == -1
				&& menuTable[currentMenu][2] != 7) {
			if (menuTable[currentMenu][2] == 5) {
				// On the counting screen, confirming mid-count moves the whole pending amount into
				// the total at once and ends the count.
				if (pendingPoints != 0 && failTime == -1L) {
					if (tallyPhase <= 1) {
						totalPoints += pendingPoints;
						pendingPoints = 0;
						tallyPhase = 2;
						return;
					}
				}
			}
			executeAction();
			// For screen types above 4 (except 9 to 15) a confirm skips the full redraw. Type 11
			// skips it only once optionsShown is set from an earlier frame.
			if (menuTable[currentMenu][2] > 4 && menuTable[currentMenu][2] != 9
					&& menuTable[currentMenu][2] != 11
					&& menuTable[currentMenu][2] != 12
					&& menuTable[currentMenu][2] != 13
					&& menuTable[currentMenu][2] != 14
					&& menuTable[currentMenu][2] != 15
					&& menuTable[currentMenu][2] != 10
					|| menuTable[currentMenu][2] == 11 && optionsShown) {
				fullRedraw = false;
				if (menuTable[currentMenu][2] == 11) {
					partialRedraw = true;
				}
			} else {
				fullRedraw = true;
				if (menuTable[currentMenu][2] == 11) {
					optionsShown = true;
				}
			}
		} else if (wasPressed(32768) && (softKeyMode == 2 || softKeyMode == 3)) {
			if (menuTable[currentMenu][0] != -1) {
				if (menuTable[currentMenu][2] == 2 && campaignMode) {
					playMidi(0, 5);
					initMenu(0);
				} else if (menuTable[currentMenu][2] == 15) {
					if (!finalLevelCleared) {
						initMenu(menuTable[currentMenu][0]);
					}
				} else {
					if (menuTable[currentMenu][2] == 3) {
						playMidi(0, 5);
					}
					if (menuTable[currentMenu][2] == 4 && (levelMenuMode == 3 || levelMenuMode == 2)) {
						selectedChapter[currentSlot] = completedCounts[currentSlot];
					}
					if (menuTable[currentMenu][2] == 3 && !campaignMode) {
						// Restores the character remembered when label 7 left the campaign.
						chosenCharacter = savedCharacter;
					}
					initMenu(menuTable[currentMenu][0]);
				}
				fullRedraw = true;
			}
		} else {
			bossY += (int) frameDelta;
			if (wasReleased(16416) || wasPressed(65536)
			) {
				// Acts once bossX is -3 or more. Otherwise it adds 3 and sets bossY to
				// 501.
				if (3 >= 0 - bossX) {
					executeAction();
				} else {
					bossX += 3;
					bossY = 501;
				}
			}
		}
		if (menuTable[currentMenu][2] == 11) {
			optionsShown = true;
		} else {
			optionsShown = false;
		}
		if (previousScroll != firstVisibleRow) {
			partialRedraw = true;
		} else if (previousSelection != menuSelection) {
			partialRedraw = true;
		}
	}

	private void executeAction() {
		// Menu entries start at index 3 as pairs: label id, then target state
		if (menuTable[currentMenu].length > 4) {
			if (menuTable[currentMenu][3 + (menuSelection << 1)] == 4) {
				campaignMode = true;
			}
			// On type-3 screens the chosen row is kept in chosenCharacter, and it is saved only
			// in the campaign.
			if (menuTable[currentMenu][2] == 3) {
				chosenCharacter = menuSelection;
				if (campaignMode) {
					chosenCharacter = menuSelection;
					saveGame();
				}
			}
			if (menuTable[currentMenu][3 + (menuSelection << 1) + 1] != -1) {
				if (currentMenu == 0) {
					if (menuTable[currentMenu][3 + (menuSelection << 1)] == 7) {
						campaignMode = false;
						savedCharacter = chosenCharacter;
					}
				}
				initMenu(menuTable[currentMenu][3 + (menuSelection << 1) + 1]);
			} else {
				handleScreenConfirm();
			}
		} else {
			handleScreenConfirm();
		}
	}

	private static void clearScreen() {
		graphics.setColor(0);
		// The whole screen is a fixed 240 by 320.
		graphics.fillRect(0, 0, 240, 320);
	}

	private void drawMenuItem(int x, int y, int plateIndex, int colorIndex) {
		graphics.setColor(menuItemColors[colorIndex]);
		// menuItemSizes holds width then height per index, and menuItemColors holds the fill colour for
		// each colorIndex.
		graphics.fillRect(x, y + 1, menuItemSizes[plateIndex << 1], menuItemSizes[(plateIndex << 1) + 1]);
		panelSprite.setPage(colorIndex);
		panelSprite.drawFrame(plateIndex, x, y, 0);
	}

	private void drawSelectedItem(int x, int y, int column, int index, int flags) {
		drawMenuItem(0, y, index, 2);
		sprites[3].drawFrame(61, 15, y + panelSprite.getFrameHeight(index) / 2, 0);
	}

	private void drawStoryText() {
		if (menuTable[currentMenu][2] == 15 && !finalLevelCleared) {
			String title = new StringBuffer().append(formatString(347, completedCounts[currentSlot] + 1, true))
					.append(", ")
					.append(getString(0, getChapterRanges(currentSlot)[completedCounts[currentSlot] * 3 + 2]))
					.toString();
			// Clips to the 15-pixel title band so drawMenuBackground repaints only that strip.
			graphics.setClip(0, 55, panelSprite.getFrameWidth(0) - 43, 15);
			drawMenuBackground();
			wideWrap = true;
			drawMenuItem(0, 55, 0, 2);
			// Scrolling title text
			drawBoxedText(1, sprites[0], title,
					197 - frameCount % (panelSprite.getFrameWidth(0) + measureText(title, sprites[0])),
					55 + panelSprite.getFrameHeight(0) / 2, 6);
			graphics.setClip(0, 0, 240, 320);
			wideWrap = false;
		}
		// Everything below is drawn only on a full redraw.
		if (!fullRedraw) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 95, menuItemSizes[14], menuItemSizes[15]);
		graphics.setColor(14342874);
		// Five lines per page, so page 2 shows lines 10 to 14.
		textFirstLine = textPage * 5;
		sprites[0].setPage(2);
		for (int i = 0; i < 5; i++) {
			graphics.drawLine(0, 95 + 16 * (i + 1), 240, 95 + 16 * (i + 1));
			if (finalLevelCleared) {
				sprites[0].drawWrapped(getString(0, 45), textLineBreaks, 15,
						95 + 16 * (i + 1) - 12 - sprites[0].getFrameHeight(0), textFirstLine + i, 1, 0);
			} else {
				sprites[0].drawWrapped(getString(0, 40 + selectedChapter[currentSlot]), textLineBreaks, 15,
						95 + 16 * (i + 1) - 12 - sprites[0].getFrameHeight(0), textFirstLine + i, 1, 0);
			}
		}
		// The arrows are hidden on the first and last page.
		if (textPage != 0) {
			sprites[3].drawFrame(9, 102 - sprites[3].getFrameWidth(9), 187 - sprites[3].getFrameHeight(9) / 2, 0);
		}
		if (textPage != textPageCount - 1) {
			sprites[3].drawFrame(7, 138, 187 - sprites[3].getFrameHeight(7) / 2, 0);
		}
		sprites[0].drawString(new StringBuffer().append(textPage + 1).append("/").append(textPageCount).toString(),
				120, 187, 3);
		if (!finalLevelCleared) {
			softKeyMode = 2;
		}
	}

	private void drawList() {
		sprites[1].setLeading(5);
		if (!fullRedraw && !partialRedraw) {
			return;
		}
		// A partial redraw repaints the backdrop only from firstVisibleRow to the end of the list, using
		// the row pitch of item height + 2*spacing - 2.
		if (partialRedraw && !fullRedraw) {
			graphics.setClip(0, menuSprite.getFrameHeight(0),
					240,
					(sprites[1].getBaseHeight()
							+
							(sprites[1].getLeading() << 1) - 2)
							* (menuTable[currentMenu].length - 3 >> 1)
							- (sprites[1].getBaseHeight()
							+
							(sprites[1].getLeading() << 1) - 2)
							* firstVisibleRow);
			drawMenuBackground();
			graphics.setClip(0, 0, 240, 320);
		}
		int rowCount = 0;
		int skipped = 0;
		for (int item = firstVisibleRow;
		     item < menuTable[currentMenu].length - 3 >> 1 && rowCount < 9; ++item) {
			// On stage 0, the entry at index 7 (item 2) appears only when Renderer.isAvailable() is
			// true. A hidden entry does not use a row.
			if (Renderer.isAvailable() || currentMenu != 0 || 3 + (item << 1) != 7) {
				// A separator uses one of the 9 row slots but adds no vertical space, because
				// skipped cancels it out in rowY.
				if (menuTable[currentMenu][3 + (item << 1)] == -1) {
					++rowCount;
					++skipped;
					continue;
				}
				String label;
				// Label 4 shows string 5 instead when a stored position exists.
				if (menuTable[currentMenu][3 + (item << 1)] == 4 && chosenCharacter >= 0) {
					label = getString(0, 5);
				} else {
					label = getString(0, menuTable[currentMenu][3 + (item << 1)]);
				}
				// The row pitch is item height + 2*spacing. The -2 and +2 cancel out.
				int rowY = (rowCount - skipped) * (sprites[1].getBaseHeight()
						+
						(sprites[1].getLeading() << 1) - 2 + 2) + menuSprite.getFrameHeight(0) + 20;
				if (item == menuSelection) {
					drawMenuItem(0, rowY + 1, 0, 2);
					sprites[3].drawFrame(61, 15,
							rowY + 1
									+ panelSprite.getFrameHeight(0)
									/ 2, 0);
				} else if (menuTable[currentMenu][3 + (item << 1)] == 48) {
					drawMenuItem(0, rowY + 1, 0, 0);
				} else {
					drawMenuItem(0, rowY + 1, 0, 1);
				}
				int textStyle = 1;
				if (item == menuSelection) {
					textStyle = 0;
				} else if (menuTable[currentMenu][3 + (item << 1)] == 48) {
					textStyle = 2;
				}
				drawBoxedText(textStyle, sprites[1], label,
						25, rowY + panelSprite
								.getFrameHeight(0) / 2,
						6);
				// Scroll arrows when the list is longer than the screen
				if (menuTable[currentMenu].length - 3 >> 1 > 9) {
					sprites[3].drawFrame(14 + blinkPhase,
							120,
							barSprite
									.getFrameHeight(0)
									- sprites[3].getFrameHeight(14), 0);
					sprites[3].drawFrame(16 + blinkPhase,
							120,
							320 - barSprite.getFrameHeight(1), 0);
				}
				++rowCount;
			}
		}
	}


    /**
     * Draws the blinking marker beside the first row of menu 0 whose entry is 48. It is drawn only
     * when dialogState is neither 1 nor 2.
     */
    private void drawOverlayMarker() {
        if (!promoUnseen) {
            return;
        }
        if (currentMenu == 0 && dialogState != 2 && dialogState != 1) {
            int markerRow = -1;
            // Rows are pairs of entries starting at index 3, so a menu of length 21 has (21 - 3)
            // >> 1 = 9 rows. No more than nine rows are scanned.
            for (int row = firstVisibleRow; row < menuTable[currentMenu].length - 3 >> 1 && row < 9; row++) {
                if (menuTable[currentMenu][3 + (row << 1)] == 48) {
                    markerRow = row;
                    break;
                }
            }
            if (markerRow < 0) {
                return;
            }
            int y = markerRow * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2 + 2) + menuSprite.getFrameHeight(0) + 20 + 1;
            // The phase flips every 5 frames. On odd phases the arrow is shown; on even phases the
            // arrow area is painted over, in a different color for the selected row.
            if (promoUnseen && frameCount / 5 % 2 != 0) {
                graphics.setColor(16711680);
                graphics.drawImage(markerImage, 238, y + panelSprite.getFrameHeight(0) / 2, Graphics.RIGHT | Graphics.VCENTER);
                return;
            }
            if (markerRow == menuSelection) {
                graphics.setColor(10616832);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(240 - markerImage.getWidth() - 2, y, markerImage.getWidth() + 2, panelSprite.getFrameHeight(0) - 1);
            return;
        }
    }

    /**
     * Scrolls credit strings up to 467 inside the band from y 70 to 295. Positions are fixed point
     * with 8 fraction bits, so bx >> 8 is the pixel row.
     */
    private void drawScrollingText() {
        int fixedY = creditsY;
        int firstLine = creditsLine;
        graphics.setClip(0, 70, 240, 225);
        drawMenuBackground();
        for (int i = firstLine; i < 468; i++) {
            String line = getString(0, i);
            int onPlate = 0;
            int textStart = line.indexOf("#i");
            int fontPos = line.indexOf("#f");
            int fontIndex = 0;
            // A line marked "#i" is drawn on a menu-item plate. "#f" followed by a digit picks a
            // font; a second digit is skipped, and a non-digit leaves font 0.
            if (textStart != -1) {
                onPlate = 1;
                textStart += 2;
            } else {
                textStart = 0;
            }
            if (fontPos != -1) {
                textStart += 2;
                if ((fontIndex = line.charAt(textStart) - '0') >= 0 && fontIndex < 9) {
                    textStart++;
                    int digit;
                    if ((digit = line.charAt(textStart) - '0') >= 0 && digit < 9) {
                        textStart++;
                    }
                } else {
                    fontIndex = 0;
                }
            }
            String text = line.substring(textStart);
            // Line 391 keeps its text up to the first '%' and appends the MIDlet-Version property.
            if (i == 391) {
                String head = text.substring(0, text.indexOf('%'));
                text = new StringBuffer().append(head).append(GloftGRT2.instance.getAppProperty("MIDlet-Version"))
                        .toString();
            }
            if (onPlate != 0) {
                if ((fixedY >> 8) + panelSprite.getFrameHeight(0) >= 70) {
                    drawMenuItem(0, fixedY >> 8, 0, 0);
                    getFontSprite(fontIndex).setPage(2);
                    getFontSprite(fontIndex).drawString(text, 120, (fixedY >> 8) + panelSprite.getFrameHeight(0) / 2, 3);
                }
                // Plate lines advance by the glyph height plus 5 pixels (1280 = 5 << 8). Wrapped
                // text advances by its height plus 8 pixels (2048 = 8 << 8).
                fixedY += (panelSprite.getFrameHeight(0) << 8) + 1280;
            } else {
                short[] widths = getFontSprite(fontIndex).wrapText(text, 240);
                int lineHeight = getFontSprite(fontIndex).getLineOffset(widths[0]);
                if ((fixedY >> 8) + lineHeight >= 70) {
                    getFontSprite(fontIndex).setPage(0);
                    getFontSprite(fontIndex).drawWrapped(text, widths, 120, (fixedY >> 8) + lineHeight / 2, 0, -1, 3);
                }
                fixedY += (lineHeight << 8) + 2048;
            }
            // Lines that have scrolled above the visible area become the new starting point
            if (fixedY >> 8 < 70) {
                // After the last line the scroll restarts at line 385 from y 295 (75520 >> 8), the
                // bottom of the band.
                if (i == 467) {
                    creditsLine = 385;
                    creditsY = 75520;
                } else {
                    creditsY = fixedY;
                    creditsLine = i + 1;
                }
            }
            // Stops once a line starts below the band, since nothing further can be visible.
            if (fixedY >> 8 > 295) {
                break;
            }
        }
    }

    /**
     * Returns sprites[0] whatever the index, so every "#f" font digit draws with the same sprite.
     */
    private static BitmapFont getFontSprite(int index) {
        return sprites[0];
    }

    /**
     * Moves along the cursor table of helpTopic during state 6, otherwise of currentSlot,
     * clamped to 0 through length - 1. Forward keys are checked first, so they win when both
     * directions are pressed.
     */
    private static void turnHelpPage() {
        int topic = menuState == 6 ? helpTopic : currentSlot;
        if (!wasPressed(8256) && !wasPressed(64)) {
            if (wasPressed(4112) || wasPressed(16)) {
                if (--helpPage < 0) {
                    helpPage = 0;
                }
                fullRedraw = true;
            }
            return;
        }
        if (++helpPage >= helpTextIds[topic].length) {
            helpPage = helpTextIds[topic].length - 1;
        }
        fullRedraw = true;
    }

    /**
     * Only measures the text with sprites[1], and only when dialogState is neither 1 nor 2. The
     * second argument is ignored.
     */
    private void measureLine(String text, int unused) {
        if (dialogState != 2 && dialogState != 1) {
            measureText(text, sprites[1]);
            return;
        }
    }

    /**
     * Shows both sides, with the selected one blinking on the same 5-frame phase as the menu
     * marker. A character of -1 falls back to 1.
     */
    private void drawSideSelect() {
        if (chosenCharacter == -1) {
            chosenCharacter = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 2; i++) {
            if (i == menuSelection) {
                characterSprites[1].setPage(0);
                sprites[4].setPage(frameCount / 5 % 2);
            } else {
                characterSprites[1].setPage(0);
                sprites[4].setPage(1);
            }
            sprites[4].drawFrame(i + 1, 120, 160, 0);
            graphics.setClip(0, 12 + i * 145, 240, 145);
            characterSprites[chosenCharacter].drawFrame(characterFrames[i], sideCharacterPos[i << 1], sideCharacterPos[(i << 1) + 1], 0);
            graphics.setClip(0, 0, 240, 320);
        }
        sprites[4].drawFrame(3, 120, 160, 0);
        drawMenuItem(0, 22, 0, 0);
        drawBoxedText(2, sprites[0], getString(0, menuTable[currentMenu][1]), 4, 22 + panelSprite.getFrameHeight(0) / 2, 6);
        barSprite.drawFrame(0, 120, 0, 0);
        int spriteIndex = menuSelection == 0 ? 18 : 22;
        sprites[3].drawFrame(spriteIndex, 120 - sprites[3].getFrameWidth(spriteIndex) / 2, 180 - sprites[3].getFrameHeight(spriteIndex) / 2, 0);
        int side = menuSelection;
        int clearedCount = 0;
        // Completion counts levels scoring above 0 out of the side's levels (six table entries per
        // level), truncated; 7 of 25 gives 28.
        for (int i = 0; i < getLevelTable(side).length / 6; i++) {
            if (rankTable[side][i] > 0) {
                clearedCount++;
            }
        }
        int percent = clearedCount * 100 / (getLevelTable(side).length / 6);
        // The percentage badge is drawn only in campaign mode: on the left for side 0, on the
        // right for side 1.
        if (campaignMode) {
            graphics.setColor(16777215);
            if (menuSelection == 0) {
                graphics.fillRoundRect(-10, 80, 50, 13, 5, 5);
                drawBoxedText(1, sprites[0], new StringBuffer().append(percent).append("%").toString(), 20, 85, 3);
                return;
            }
            graphics.fillRoundRect(200, 130, 50, 13, 5, 5);
            drawBoxedText(1, sprites[0], new StringBuffer().append(percent).append("%").toString(), 220, 135, 3);
        }
    }

    /**
     * Counts bits 0 to 16 of achievementBits; 5 bits set give 500 / 17 = 29.
     */
    private static int getAchievementPercent() {
        int count = 0;
        for (int i = 0; i < 17; i++) {
            if ((achievementBits >> i & 1) != 0) {
                count++;
            }
        }
        return count * 100 / 17;
    }

    /**
     * Tests one achievement. When its condition holds, it sets the bit, saves and returns id;
     * otherwise it returns -1. The save runs every time the condition holds, even if the bit was
     * already set.
     */
    private static int unlockAchievement(int id) {
        boolean unlocked = false;
        switch (id) {
            case 0:
                if (maxCombo >= 25) {
                    unlocked = true;
                }
                break;
            case 1:
                if (maxCombo >= 50) {
                    unlocked = true;
                }
                break;
            case 2:
                if (maxCombo >= 100) {
                    unlocked = true;
                }
                break;
            case 3:
                if (maxCombo == noteCount) {
                    unlocked = true;
                }
                break;
            case 4:
                if (meterStayedHigh) {
                    unlocked = true;
                }
                break;
            case 5:
                if (meterStayedLow) {
                    unlocked = true;
                }
                break;
            case 6:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (completedCounts[p] > 1) {
                            unlocked = true;
                            break;
                        }
                    }
                }
                break;
            case 7:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (completedCounts[p] >= 1) {
                            int k;
                            // Every level from 0 through entry 4 of the side's grid steps must
                            // score at least 90. The scan stops at the first lower score, so
                            // reaching the end plus one means all passed.
                            for (k = 0; k <= getChapterRanges(p)[4] && rankTable[p][k] >= 90; k++) {
                                continue;
                            }
                            if (k == getChapterRanges(p)[4] + 1) {
                                unlocked = true;
                            }
                        }
                    }
                }
                break;
            case 8:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (completedCounts[p] > 3) {
                            unlocked = true;
                            break;
                        }
                    }
                }
                break;
            case 9:
                // Cases 9 and 11 do not require campaignMode, unlike cases 6, 7, 8 and 10.
                for (int p = 0; p < 2; p++) {
                    if (completedCounts[p] >= 3) {
                        int k;
                        for (k = getChapterRanges(p)[6]; k <= getChapterRanges(p)[10] && rankTable[p][k] >= 90; k++) {
                            continue;
                        }
                        if (k == getChapterRanges(p)[10] + 1) {
                            unlocked = true;
                        }
                    }
                }
                break;
            case 10:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (completedCounts[p] == 4 && rankTable[p][getChapterRanges(p)[13]] > 0) {
                            unlocked = true;
                            break;
                        }
                    }
                }
                break;
            case 11:
                for (int p = 0; p < 2; p++) {
                    if (completedCounts[p] >= 4) {
                        int k;
                        for (k = getChapterRanges(p)[12]; k <= getChapterRanges(p)[13] && rankTable[p][k] >= 90; k++) {
                            continue;
                        }
                        if (k == getChapterRanges(p)[13] + 1) {
                            unlocked = true;
                        }
                    }
                }
                break;
            case 12:
                for (int p = 0; p < 2; p++) {
                    if (rankTable[p][21] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 13:
                for (int p = 0; p < 2; p++) {
                    if (rankTable[p][20] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 14:
                for (int p = 0; p < 2; p++) {
                    if (rankTable[p][19] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 15:
                for (int p = 0; p < 2; p++) {
                    if (rankTable[p][17] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 16:
                for (int p = 0; p < 2; p++) {
                    // Counts only while chosenCharacter is 0.
                    if (rankTable[p][24] >= 90 && chosenCharacter == 0) {
                        unlocked = true;
                    }
                }
                break;
            default:
                break;
        }
        if (unlocked) {
            achievementBits |= 1 << id;
            saveGame();
            return id;
        }
        return -1;
    }

    /**
     * Runs one loading step per call and returns the next step number, so loading can be spread
     * across frames. Step numbers not listed only advance the counter. Step 52 returns 52 again,
     * so the sequence stops there.
     */
    private int loadResources(int step) {
        switch (step) {
            case 0:
                (backBuffer = (backgroundImage = Image.createImage(240, 320)).getGraphics()).setColor(0);
                backBuffer.fillRect(0, 0, 240, 320);
                releaseGameSprites();
                sprites[4] = null;
                break;
            case 1: {
                if (campaignMode) {
                    loadSound(getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6]);
                    prepareMusic(getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6]);
                } else {
                    loadSound(freePlaySong);
                    prepareMusic(freePlaySong);
                }
                loadPack("/d2", -1L);
                stageSprite = new BitmapFont();
                stageSprite.load(takeEntry(currentSlot), 0);
                BitmapFont.setGraphics(graphics);
                // The background is drawn once straight to the screen graphics. It is then loaded
                // again below and kept for step 30, which draws it into the back buffer.
                stageSprite.drawFrame(0, 120, -230, 0);
                stageSprite = null;
                clearPack();
                drawMultiplierBox(graphics, 228, -260, 10, 80);
                loadPack("/d2", -1L);
                stageSprite = new BitmapFont();
                stageSprite.load(takeEntry(currentSlot), 0);
                levelProgress = 0;
                byte[] raw;
                playParams = new int[(raw = takeEntry(4)).length / 2];
                for (int i = 0; i < raw.length / 2; i++) {
                    // Entries are signed 16-bit, low byte first. The first entry is then forced to
                    // 200.
                    playParams[i] = (short) (raw[i * 2] & 0xff | (raw[i * 2 + 1] & 0xff) << 8);
                }
                playParams[0] = 200;
                // Any nonzero variant selects the second set.
                int variant = (campaignMode ? getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 3] : freePlayVenue) == 0 ? 0 : 1;
                sprites[17] = new BitmapFont();
                sprites[17].load(takeEntry(variant + 7), 0);
                BitmapFont.setGraphics(backBuffer);
                sprites[17].drawFrame(0, 0, 0, 0);
                sprites[17] = null;
                sharedSprite = new BitmapFont();
                sharedSprite.load(takeEntry(0), 0);
                clearPack();
                break;
            }
            case 2: {
                loadPack("/d4", -1L);
                int chartIndex;
                if (campaignMode) {
                    chartIndex = currentSlot == 0 ? levelCharts[selectedLevel[currentSlot]] : levelChartsAlt[selectedLevel[currentSlot]];
                } else {
                    // Outside campaign mode tracks are numbered 8 per set and 24 per side. For
                    // example, track 3 of set 1 on side 1 is 3 + 8 + 24 = 35. The campaign tables
                    // follow the same split: each levelChartsAlt entry is the levelCharts
                    // entry plus 24.
                    chartIndex = freePlaySong + (freePlayDifficulty << 3) + (currentSlot == 0 ? 0 : 24);
                }
                int cursor = 0;
                byte[] raw = takeEntry(chartIndex);
                cursor++;
                int countLow = raw[0] & 0xff;
                cursor++;
                int total;
                int[] values = new int[total = countLow | (raw[1] & 0xff) << 8];
                // Values are 7-bit variable-length encoded; every third one is stored as a delta
                for (int n = 0; n < total; n++) {
                    int v;
                    if (((v = raw[cursor++] & 0xff) & 0x80) != 0) {
                        v &= 0x7f;
                        int part;
                        do {
                            part = raw[cursor++] & 0xff;
                            v = (v << 7) + (part & 0x7f);
                        } while ((part & 0x80) != 0);
                    }
                    // Values come in triples of time, kind and value. Each time after the first is
                    // added to the previous triple's time, so stored times 100 and 50 become 100
                    // and 150.
                    if (n > 0 && n % 3 == 0) {
                        values[n] = v + values[n - 3];
                    } else {
                        values[n] = v;
                    }
                }
                this.chartData = values;
                this.chartLength = this.chartData.length / 3;
                this.noteTimes = new int[this.chartLength];
                this.noteKinds = new byte[this.chartLength];
                this.noteStates = new byte[this.chartLength];
                this.noteLengths = new int[this.chartLength];
                for (int n = 0; n < this.chartLength; n++) {
                    this.noteTimes[n] = this.chartData[n * 3];
                    this.noteKinds[n] = (byte) this.chartData[n * 3 + 1];
                    this.noteLengths[n] = this.chartData[n * 3 + 2];
                }
                // noteKinds keeps the kinds exactly as loaded; noteStates is the copy that
                // changes during play.
                System.arraycopy(this.noteKinds, 0, this.noteStates, 0, this.chartLength);
                this.chartData = null;
                clearPack();
                loadPack("/d0", -1L);
                sprites[1] = new BitmapFont();
                menuCharMapData = takeEntry(0);
                sprites[1].load(takeEntry(2), 0);
                BitmapFont.loadCharMap(menuCharMapData);
                clearPack();
                break;
            }
            case 3: {
                loadPack("/d1", -1L);
                break;
            }
            case 4:
                sprites[5] = new BitmapFont();
                sprites[5].load(takeEntry(0), 0);
                break;
            case 5:
                sprites[7] = new BitmapFont();
                sprites[7].load(takeEntry(2), 0);
                break;
            case 6:
                sprites[6] = new BitmapFont();
                sprites[6].load(takeEntry(3), 0);
                break;
            case 9:
                sprites[1].prepare(2);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Steps 10 to 16 each process one seventh of the pages. With 14 pages, step 10
                // covers pages 0 and 1. The integer bounds meet exactly, so no page is skipped or
                // repeated. The last two pages get their own cell setup.
                for (int i = sprites[5].pageCount * (step - 10) / 7; i < sprites[5].pageCount * (step - 9) / 7; i++) {
                    if (i == sprites[5].pageCount - 2) {
                        sprites[5].buildPage(i, 4, 4, -1);
                    } else if (i != sprites[5].pageCount - 1) {
                        sprites[5].buildPage(i, 0, 11, -1);
                        sprites[5].buildPage(i, 0, 2, -1);
                        sprites[5].buildPage(i, 12, 14, -1);
                        sprites[5].buildPage(i, 15, -1, -1);
                    } else if (i == sprites[5].pageCount - 1) {
                        sprites[5].buildPage(i, 2, 11, -1);
                    }
                }
                break;
            case 17:
                sprites[5].release();
                break;
            case 18:
            case 19:
            case 20:
                // Same split as above across steps 18 to 20. Only pages below 5 take a frame
                // range, so trailFirstGlyph and trailLastGlyph need an entry for each of those
                // pages.
                for (int i = sprites[6].pageCount * (step - 18) / 3; i < sprites[6].pageCount * (step - 17) / 3; i++) {
                    if (i < 5) {
                        sprites[6].buildPage(i, trailFirstGlyph[i], trailLastGlyph[i], -1);
                    } else {
                        sprites[6].buildPage(i, 0, -1, -1);
                    }
                }
                break;
            case 21:
                sprites[6].release();
                break;
            case 23:
                hitEffects = new int[4];
                break;
            case 25:
                if (campaignMode && chosenCharacter < 0) {
                    chosenCharacter = 1;
                }
                break;
            case 27:
                sprites[11] = new BitmapFont();
                sprites[11].load(takeEntry(9 + (campaignMode ? chosenCharacter : freePlayCharacter)), 0);
                break;
            case 28:
                sprites[11].buildPage(0, 0, -1, -1);
                sprites[11].release();
                break;
            case 29:
                sprites[9] = new BitmapFont();
                sprites[9].load(takeEntry(4), 0);
                break;
            case 30:
                BitmapFont.setGraphics(backBuffer);
                sprites[9].drawFrame(0, 120, 210, 0);
                sprites[9] = null;
                BitmapFont.setGraphics(backBuffer);
                sprites[7].drawFrame(0, 0, 0, 0);
                BitmapFont.setGraphics(backBuffer);
                stageSprite.drawFrame(0, 120, 320, 0);
                stageSprite = null;
                break;
            case 31:
                sprites[10] = new BitmapFont();
                sprites[10].load(takeEntry(5), 0);
                break;
            case 32:
                sprites[10].buildPage(0, 0, -1, -1);
                sprites[10].release();
                break;
            case 33:
                sprites[13] = new BitmapFont();
                sprites[13].load(takeEntry(7), 0);
                sprites[14] = new BitmapFont();
                sprites[14].load(takeEntry(12), 0);
                break;
            case 34:
                sprites[13].buildPage(0, 0, -1, -1);
                sprites[13].release();
                if (sprites[14] == null) {
                }
                break;
            case 37:
                sprites[15] = new BitmapFont();
                sprites[15].load(takeEntry(8), 0);
                sprites[15].buildPage(0, 0, -1, -1);
                sprites[15].release();
                break;
            case 38:
                clearPack();
                break;
            case 39: {
                loadPack("/d6", -1L);
                break;
            }
            case 40: {
                // Unlike steps 1 and 42, this step keeps campaign variants as they are and maps
                // the free-play choice to 0 or 2.
                int variant = campaignMode ? getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 3] : (freePlayVenue == 0 ? 0 : 2);
                sceneData[0] = takeEntry(variant);
                clearPack();
                break;
            }
            case 41: {
                loadPack("/d3", -1L);
                break;
            }
            case 42:
            case 43:
            case 44: {
                int variant = (campaignMode ? getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 3] : freePlayVenue)
                        == 0 ? 0 : 1;
                int rangeStart = rangeLimits[variant];
                // The last variant's range ends at resource 10.
                int rangeEnd = variant < rangeLimits.length - 1 ? rangeLimits[variant + 1] : 10;
                // Each of the three steps loads one third of the variant's sprites
                for (int res = rangeStart + (rangeEnd - rangeStart) * (step - 42) / 3; res < rangeStart + (rangeEnd - rangeStart) * (step - 41) / 3; res++) {
                    // Sprites of the chosen variant land in slots from 16 upward; for example,
                    // rangeStart 4 puts resource 6 in slot 18.
                    int slot = res + 16 - rangeStart;
                    sprites[slot] = new BitmapFont();
                    sprites[slot].load(takeEntry(res), 0);
                    sprites[slot].buildPage(0, 0, -1, -1);
                    sprites[slot].release();
                }
                break;
            }
            case 45:
                clearPack();
                break;
            case 50: {
                for (int i = 0; i < 8; i++) {
                    this.boardCells[i] = new byte[160];
                }
                this.trailRows = new int[10];
                this.heldJudgement = new byte[5];
                this.noteInWindow = new int[5];
                this.laneHit = new byte[5];
                this.laneNoteState = new byte[5];
                this.laneJudgement = new byte[5];
                this.laneInWindow = new byte[5];
                this.laneEndDue = new byte[5];
                this.hitEffects = new int[10];
                // Entry 5 of the level's six-entry row is the divisor here and for animFrameTime. A
                // value of 120 gives beatLength 500 and animFrameTime about (2048000 / 120) / 256
                // = 66.7. A zero entry throws ArithmeticException.
                this.beatLength = 60000 / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 5];
                // Fixed point with 8 fraction bits: (140 << 8) / 152 = 235, about 0.92.
                this.perspectiveScale = (140 << 8) / 152;
                this.initGame();
                // Computed only while hitLineY is -1, then reused on later loads. 138 * 235 /
                // 256 is about 126.7, so the line sits near 297 after the 170 offset.
                if (hitLineY == -1) {
                    this.laneY = roundDiv256(138 * this.perspectiveScale);
                    this.laneY += 170;
                    hitLineY = this.laneY;
                }
                animFrameTime = roundDiv256((8000 << 8) / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 5]);
                break;
            }
            case 52:
                // Cancels the increment below, so the returned step stays 52.
                step--;
                break;
            default:
                break;
        }
        step++;
        return step;
    }


    private void drawScene() {
        graphics.setClip(0, 0, 240, 320);
        // A shakeOffset of -20 means no shake; the translate here must be undone by the matching
        // check before the HUD is drawn.
        if (this.shakeOffset != -20) {
            graphics.translate(this.shakeOffset, 0);
        }

        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (gameMode != 3) {
            // advance the animated sprites
            for (int index = 0; index < sequenceCount; ++index) {
                FrameSpec spec = sceneSprites[index];
                if (spec.sprite != null && spec.stepTime >= 0 && spec.anim != -1) {
                    // A non-negative stepTime is an elapsed-time counter in milliseconds for the
                    // current step; a negative stepTime marks a sprite that is drawn but never
                    // advanced.
                    spec.stepTime += (int) frameDelta;
                    // Sprites of kind 2 and sprite indexes 9, 10 and 13 only step on a frame where
                    // newBeat is set, so they stay in time with the music. Kind 3 is frozen
                    // while gameMode 1 has countInPhase 1 or 4, or while gameMode 2 shows animation
                    // 6.
                    if (spec.stepTime >= animFrameTime
                            && (spec.kind != 2 || newBeat)
                            && (spec.spriteIndex != 9 || newBeat)
                            && (spec.spriteIndex != 10 || newBeat)
                            && (spec.spriteIndex != 13 || newBeat)
                            && (spec.kind != 3
                            || (gameMode != 1 || countInPhase != 4) && (gameMode != 1 || countInPhase != 1) && (gameMode != 2 || spec.anim != 6))) {
                        // On the last step a sprite loops only when animFrameTime is positive. Two
                        // kind-3 cases take over the wrap: in gameMode 4 they move resultsPhase from
                        // 3 to 4, and in gameMode 1 they jump ahead.
                        if (spec.step >= spec.sprite.getAnimLength(spec.anim) - 1) {
                            if (animFrameTime > 0) {
                                if (spec.kind == 3 && gameMode == 4 && (spec.anim % 9 == 7 || spec.anim % 9 == 8)) {
                                    if (resultsPhase == 3 && gameMode == 4 && resultsPhase < 4) {
                                        resultsPhase = 4;
                                    }
                                } else if (spec.kind == 3 && gameMode == 1) {
                                    if (countInPhase == 3) {
                                        // This jumps to step 13 and sets countInPhase to 4, which
                                        // the gate above then uses to hold the sprite there while
                                        // in gameMode 1.
                                        spec.step = 13;
                                        spec.stepTime = 0;
                                        countInPhase = 4;
                                    }
                                } else {
                                    spec.step = 0;
                                    spec.stepTime = 0;
                                }
                            }
                        } else {
                            ++spec.step;
                            spec.stepTime = 0;
                        }
                    }
                }

                // The playParams[7] threshold is tested before playParams[6], so a level that
                // reaches both gets variant 1.
                int variant;
                switch (spec.kind) {
                    case 2:
                        if (boostMode) {
                            variant = 0;
                        } else if (meterLevel >= playParams[7]) {
                            variant = 1;
                        } else if (meterLevel >= playParams[6]) {
                            variant = 2;
                        } else {
                            variant = 3;
                        }

                        spec.setAnim(spec.baseAnim + variant);
                        break;
                    case 3:
                        spec.setAnim(spec.baseAnim + roundAnim);
                        break;
                    case 4:
                        variant = 0;
                        if (boostMode) {
                            variant = 1;
                        }

                        spec.setAnim(spec.baseAnim + variant);
                        break;
                    default:
                        break;
                }
            }
        }

        // Drawing is a separate pass, so every sprite is advanced before any is drawn. Which call
        // is used depends on the fields: stepTime >= 0 draws the current step of an animation,
        // else anim >= 0 draws a single image and step >= 0 a single frame.
        for (int index = 0; index < sequenceCount; ++index) {
            FrameSpec spec = sceneSprites[index];
            int drawX = spec.originX;
            int drawY = spec.originY;
            if (spec.sprite != null) {
                if (spec.stepTime >= 0) {
                    spec.sprite.drawAnimStep(spec.anim, spec.step, drawX, drawY, spec.transform);
                } else if (spec.anim >= 0) {
                    spec.sprite.drawImage(spec.anim, drawX, drawY, spec.transform);
                } else if (spec.step >= 0) {
                    spec.sprite.drawFrame(spec.step, drawX, drawY, spec.transform);
                }
            }
        }

        // soundRequest is cleared each frame. After the lane pass, 1 starts sound, 2 stops it and
        // any other value leaves it as it is.
        soundRequest = 0;

        // trailRows holds two slots per lane for lanes 0 to 4. Slot 2*lane is a start row and
        // slot 2*lane+1 is an end row; -1 means none this frame.
        for (int slot = 0; slot < 10; ++slot) {
            this.trailRows[slot] = -1;
        }

        for (int lane = 0; lane < 5; ++lane) {
            if (this.boardCells[lane][0] == 2) {
                this.trailRows[(lane << 1) + 1] = 0;
            }
        }

        // This reads rows 0 to 159 of lanes 0 to 4, so each of those board rows must hold at least
        // 160 cells.
        for (int row = 0; row < 160; ++row) {
            for (int lane = 0; lane < 5; ++lane) {
                this.cellValue = this.boardCells[lane][row];
                if (this.cellValue == 1) {
                    // A start row is recorded only at row 0 or where the cell above is non-zero. A
                    // later match in the same lane overwrites an earlier one.
                    if (row <= 0 || this.boardCells[lane][row - 1] != 0) {
                        this.trailRows[lane << 1] = row;
                        if (this.trailRows[(lane << 1) + 1] == -1) {
                            this.trailRows[(lane << 1) + 1] = 0;
                        }
                    }

                    this.updateLanes(false);
                }

                if (this.cellValue == 3) {
                    this.trailRows[(lane << 1) + 1] = row;
                    this.updateLanes(false);
                }
            }
        }

        this.updateLanes(true);
        if (soundRequest == 1) {
            setSoundPlaying(true);
        } else if (soundRequest == 2) {
            setSoundPlaying(false);
        }

        graphics.setClip(0, 0, 240, 320);
        if (gameMode != 1) {
            // Lane -2..2 maps to column 0..4, with base frames 44 to 48 and lit frames 49 to 53
            // (lane -2 uses 44 and 49). In slot 1 only columns 1 and 3 are drawn, using frames
            // 54/56 and 55/57.
            for (int lane = -2; lane <= 2; ++lane) {
                int baseFrame = lane + 2 + 44;
                int litFrame = lane + 2 + 49;
                if (currentSlot == 1) {
                    int column;
                    if ((column = lane + 2) == 1) {
                        baseFrame = 54;
                        litFrame = 56;
                    } else {
                        if (column != 3) {
                            continue;
                        }
                        baseFrame = 55;
                        litFrame = 57;
                    }
                }

                // A bounce lasts two frames. When bounceLane equals lane+3, the lane is drawn
                // 5 px left and the sign is flipped. The next frame draws it 5 px right and sets
                // -10, which no lane+3 (1 to 5) can match, so the bounce ends.
                this.laneX = 120;
                if (this.bounceLane == lane + 3) {
                    this.laneX -= 5;
                    this.bounceLane = -this.bounceLane;
                } else if (this.bounceLane == -(lane + 3)) {
                    this.laneX += 5;
                    this.bounceLane = -10;
                }

                // While outerLanesUsed is 0, the outer lanes use the page two from the end.
                if (this.outerLanesUsed == 0 && (lane == -2 || lane == 2)) {
                    sprites[5].setPage(sprites[5].pageCount - 2);
                } else {
                    sprites[5].setPage(lane + 2);
                }

                sprites[5].drawFrame(baseFrame, 120, 400, 0);
                // The lit overlay follows the key held for that column, except in gameMode 3 and
                // 4.
                if (gameMode != 4 && gameMode != 3 && isHeld(laneKeys[0][lane + 2])) {
                    sprites[5].drawFrame(litFrame, 120, 400, 0);
                }
            }
        } else if (countInPhase == 4) {
            for (int lane = -2; lane <= 2; ++lane) {
                int baseFrame = lane + 2 + 44;
                int litFrame = lane + 2 + 49;
                if (currentSlot == 1) {
                    int column;
                    if ((column = lane + 2) == 1) {
                        baseFrame = 54;
                        litFrame = 56;
                    } else {
                        if (column != 3) {
                            continue;
                        }
                        baseFrame = 55;
                        litFrame = 57;
                    }
                }

                if (this.outerLanesUsed != 0 || lane != -2 && lane != 2) {
                    this.laneX = 120;
                    sprites[5].setPage(lane + 2);
                    sprites[5].drawFrame(baseFrame, this.laneX, 400, 0);
                    // Columns up to sweepColumn are lit, so a sweepColumn of 2 lights columns 0,
                    // 1 and 2.
                    if (this.sweepColumn >= lane + 2) {
                        this.laneX = 120;
                        sprites[5].setPage(lane + 2);
                        sprites[5].drawFrame(litFrame, 120, 400, 0);
                    } else if (this.sweepStep == -1) {
                        this.laneX = 120;
                        sprites[5].setPage(lane + 2);
                        sprites[5].drawFrame(baseFrame, this.laneX, 400, 0);
                    }
                }
            }
        } else {
            for (int lane = -2; lane <= 2; ++lane) {
                int baseFrame = lane + 2 + 44;
                if (currentSlot == 1) {
                    int column;
                    if ((column = lane + 2) == 1) {
                        baseFrame = 54;
                    } else {
                        if (column != 3) {
                            continue;
                        }
                        baseFrame = 55;
                    }
                }

                if (this.outerLanesUsed != 0 || lane != -2 && lane != 2) {
                    this.laneX = 120;
                    sprites[5].setPage(lane + 2);
                    sprites[5].drawFrame(baseFrame, this.laneX, 400, 0);
                }
            }
        }

        for (int row = 0; row < 160; ++row) {
            for (int lane = 0; lane < 5; ++lane) {
                // Cells holding 1 or 100 are drawn as notes. Rows from 137 down are shown only
                // when laneNoteState for that lane is 4.
                if ((this.boardCells[lane][row] == 1 || this.boardCells[lane][row] == 100) && (row < 137 || row >= 137 && this.laneNoteState[lane] == 4)) {
                    this.computeNotePosition(lane, row);
                    // Rows inside bonusStart..bonusEnd use the last page and frame 58 as an
                    // overlay while bonusActive is set. This takes priority over the page for 100
                    // cells.
                    if (row <= bonusEnd && row >= bonusStart && bonusActive) {
                        sprites[5].setPage(sprites[5].pageCount - 1);
                    } else if (this.boardCells[lane][row] == 100) {
                        sprites[5].setPage(2);
                    } else {
                        sprites[5].setPage(lane);
                    }

                    // In boostMode, while animCycle is above 1, the frame id is moved up by 30.
                    if (boostMode && this.animCycle > 1) {
                        this.noteFrame += 30;
                    }

                    sprites[5].drawFrame(this.noteFrame, this.laneX, this.laneY, 0);
                    if (row <= bonusEnd && row >= bonusStart && bonusActive) {
                        sprites[5].drawFrame(58, this.laneX, this.laneY, 0);
                    }
                }
            }
        }

        for (int lane = -2; lane <= 2; ++lane) {
            if (this.outerLanesUsed == 0 && (lane == -2 || lane == 2)) {
                sprites[5].setPage(sprites[5].pageCount - 2);
            } else {
                sprites[5].setPage(lane + 2);
            }

            // hitEffects holds an (animation, frame) pair per column at 2*column; -1 in the first
            // slot means nothing to draw.
            if (this.hitEffects[lane + 2 << 1] != -1 && gameMode == 2) {
                int laneOffset;
                if (currentSlot == 0) {
                    laneOffset = laneXOffsets[lane + 2];
                } else {
                    laneOffset = laneXOffsetsAlt[lane + 2];
                }

                sprites[5].drawAnimStep(this.hitEffects[lane + 2 << 1], this.hitEffects[(lane + 2 << 1) + 1], laneOffset + 120, hitLineY + 3, 0);
            }
        }

        if (this.shakeOffset != -20) {
            graphics.translate(-this.shakeOffset, 0);
        }

        // This runs for five frames after missAnimStep is reset, drawing steps
        // min(missAnimStep/2, 2): 0, 0, 1, 1, 2.
        if (missAnimStep < 5) {
            int half;
            int frame = (half = missAnimStep >> 1) < 2 ? half : 2;
            sprites[15].drawAnimStep(0, frame, 120, 64, 0);
            ++missAnimStep;
        }

        // The elapsed count is 40 - laneFlashFrames. In boostMode the lanes appear one per tick
        // while it is under 5 (laneFlashFrames 38 shows lane 2). From 5 on only lane 2 is drawn, and
        // nothing is drawn once laneFlashFrames reaches 30.
        if (gameMode != 3 && laneFlashFrames > 0) {
            int frame = laneFlashFrames % sprites[5].getAnimLength(2);
            if (boostMode) {
                for (int lane = 0; lane < 5; ++lane) {
                    if ((currentSlot == 1 || this.outerLanesUsed != 0 || lane != 0 && lane != 4) && (currentSlot != 1 || lane != 0 && lane != 2 && lane != 4)
                            && (40 - laneFlashFrames < 5 || lane == 2) && (40 - laneFlashFrames == lane || 40 - laneFlashFrames >= 5) && laneFlashFrames > 30) {
                        this.computeNotePosition(lane, 137);
                        sprites[5].setPage(lane);
                        sprites[5].drawAnimStep(2, frame, this.laneX, hitLineY, 0);
                    }
                }
            }

            --laneFlashFrames;
        }

        // vertical bonus gauge on the left edge
        int fillHeight = this.boostGauge * 80 / 6000;
        graphics.setClip(2, 219 - fillHeight, 10, fillHeight);
        drawGradientBar(graphics, 2, 140, 80, 10, 15758090, 16777215, 10, 1, false);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawRect(2, 140, 10, 80);
        graphics.setColor(0);
        graphics.drawRect(3, 141, 8, 78);
        sprites[1].setLeading(3);

        for (int mark = 0; mark < 3; ++mark) {
            // Dividers at y 161, 180 and 199 split the gauge into quarters.
            graphics.drawLine(3, 142 + (mark + 1) * 19, 11, 142 + (mark + 1) * 19);
        }

        if (gameMode == 2) {
            // When the gauge fills, the message shows for 30 frames (60 counted down by 2), then
            // an empty string is drawn. Resetting to -1 below lets the next fill show it again.
            if (this.boostGauge == 6000) {
                if (this.gaugeFullTimer == -1) {
                    this.gaugeFullTimer = 60;
                }

                String message = "";
                if (this.gaugeFullTimer > 0) {
                    this.gaugeFullTimer -= 2;
                    message = getString(0, 700);
                }

                this.drawWrappedText(sprites[1], 0, message, 120, 100, 120, 0, 3);
            } else {
                this.gaugeFullTimer = -1;
            }

            if (this.comboMultiplier > 1 || boostMode) {
                drawMultiplierBox(graphics, 5, 140, 10, 80);
                // In boostMode the displayed multiplier is double comboMultiplier.
                drawBoxedText(0, sprites[0], "X" + (boostMode ? this.comboMultiplier << 1 : this.comboMultiplier), 10, 232, 3);
            }
        }

        for (int lane = -2; lane <= 2; ++lane) {
            if (laneLabelsOn && songStarted && (this.outerLanesUsed != 0 || lane != -2 && lane != 2)) {
                int column = lane + 2;
                int laneOffset;
                if (currentSlot == 0) {
                    laneOffset = laneXOffsets[column];
                } else {
                    laneOffset = laneXOffsetsAlt[column];
                    if (column != 1 && column != 3) {
                        continue;
                    }
                }

                drawBoxedText(2, sprites[1], getString(0, column + 523 + 5), laneOffset + 120, hitLineY - 3, 3);
            }
        }

        if (currentSlot == 1 && laneLabelsOn && songStarted) {
            drawBoxedText(2, sprites[0], getString(0, 530), 119, 300, 3);
        }

        if (gameMode != 3 && this.popupTimer > 0) {
            this.computeNotePosition(2, 137);
            // The popup text rises as popupTimer drops by 2 per frame; at 30 it sits at the base
            // height.
            drawBoxedText(0, sprites[1], getString(0, this.popupTextId), this.laneX,
                    this.laneY - (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) - (30 - this.popupTimer), 3);
            this.popupTimer -= 2;
        }

        sprites[7].drawFrame(0, 0, 0, 0);
        drawBoxedText(0, sprites[1], "" + this.score, 105, 15, 20);
        if (meterLevel <= 3 && this.warningBlink > meterLevel) {
            graphics.setColor(16711680);
        }

        // The bar starts 76 px into the centred frame 0. Past level 3, the marker moves one
        // meterStep per level; up to level 3 it moves a quarter step per level. It is clamped at x
        // 154.
        int barX = (240 - sprites[7].getFrameWidth(0) >> 1) + 76;
        int markerX;
        if (meterLevel > 3) {
            markerX = barX + roundDiv256(this.meterStep * (meterLevel - 3));
        } else {
            markerX = barX + roundDiv256(this.meterStep * meterLevel / 4);
        }

        if (markerX > 154) {
            markerX = 154;
        }

        int lift = this.animCycle > 1 ? 0 : 1;
        sprites[7].drawFrame(1, markerX - lift, 0, 0);
        if (meterLevel <= 3 && this.warningBlink > meterLevel) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, 239, 319);
        }

        if (countInPhase == 3 && gameMode != 3) {
            this.drawSongInfo();
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Alternates the shake sign and shrinks its size by one on each positive swing until it ends
     * on the -20 sentinel. Starting at 3, successive calls give -3, 2, -2, 1, -1, then -20.
     */
    private void updateShake() {
        if (this.shakeOffset != -20) {
            this.shakeOffset = -this.shakeOffset;
            if (this.shakeOffset > 0) {
                --this.shakeOffset;
            }

            if (this.shakeOffset == 0) {
                this.shakeOffset = -20;
            }
        }

    }

    /**
     * resultsPhase 1 starts the end-of-round sequence in updateResults. Unless the song failed, this
     * side's bit (tipTopic) is added to sidesCleared and saved before anything else.
     */
    private void startResults() {
        gameMode = 4;
        sceneStep = -1;
        buildSceneSprites();
        this.savedVolume = volumeLevel;
        if (failTime == -1L) {
            sidesCleared |= 1 << this.tipTopic;
            saveGame();
        } else {
            roundAnim = 8;
        }

        this.resultsTimer = 0;
        resultsPhase = 1;
    }

    /**
     * resultsPhase steps through the result sequence. Step 1 waits 2000 ms or a key release. Step 2
     * stores results once. Step 3 waits for the sprite pass to move it to 4. Step 4 collects
     * achievements, step 5 shows them one at a time, step 6 is the menu and step 7 leaves the
     * round.
     */
    private void updateResults() {
        if (gameMode == 5) {
            this.endRound();
        } else {
            if (resultsPhase != 1) {
                this.advanceSongClock();
                this.updateBeat();
            }

            switch (resultsPhase) {
                case 1:
                    this.updateGame();
                    this.resultsTimer += (int) frameDelta;
                    if (this.resultsTimer > 2000 || wasReleased(16416)) {
                        resultsPhase = 2;
                    }
                    break;
                case 2:
                    this.clearCellGrid();
                    this.endRound();
                    if (failTime == -1L) {
                        roundAnim = 7;
                    }

                    if (failTime == -1L) {
                        if (campaignMode) {
                            // noteCount must be non-zero here, or the division throws
                            // ArithmeticException.
                            int percent = notesHit * 100 / noteCount;
                            if (rankTable[currentSlot][selectedLevel[currentSlot]] < percent) {
                                rankTable[currentSlot][selectedLevel[currentSlot]] = percent;
                            }

                            // With n = table length / 6, each slot's entries 0..n-1 hold the best
                            // percent and n..2n-1 the best score. Entries from 2n hold a free-play
                            // percent at difficulty*8 + song. Each stored value is replaced only
                            // by a higher one.
                            if (rankTable[currentSlot][selectedLevel[currentSlot] + getLevelTable(currentSlot).length / 6] < this.score) {
                                rankTable[currentSlot][selectedLevel[currentSlot] + getLevelTable(currentSlot).length / 6] = this.score;
                            }

                            if (canOpenNextChapter(currentSlot)) {
                                // The 15-entry chapterRanges gives 5 groups of three, so
                                // completedCounts stops at 4.
                                if (completedCounts[currentSlot] + 1 < chapterRanges.length / 3) {
                                    chapterUnlocked = true;
                                    completedCounts[currentSlot]++;
                                }

                                selectedChapter[currentSlot] = completedCounts[currentSlot];
                                selectionTimer = 0;
                            } else {
                                levelMenuMode = 1;
                            }
                        } else {
                            hitPercent = notesHit * 100 / noteCount;
                            if (rankTable[currentSlot][(getLevelTable(currentSlot).length / 6 << 1) + (freePlayDifficulty << 3) + freePlaySong] < hitPercent) {
                                rankTable[currentSlot][(getLevelTable(currentSlot).length / 6 << 1) + (freePlayDifficulty << 3) + freePlaySong] = hitPercent;
                            }
                        }
                    }

                    resultsPhase = 3;
                    break;
                case 3:
                    this.resultsTimer = 0;
                    break;
                case 4:
                    if (isPlaying() && volumeLevel > 0) {
                        stopMidi();
                    }

                    if (pendingAchievements == 0) {
                        int mask = 0;
                        if (campaignMode && failTime == -1L) {
                            // Only the 17 achievement bits not yet set in achievementBits are
                            // checked; a negative result from unlockAchievement adds nothing.
                            for (int bit = 0; bit < 17; ++bit) {
                                if ((achievementBits >> bit & 1) == 0 && unlockAchievement(bit) >= 0) {
                                    mask |= 1 << unlockAchievement(bit);
                                }
                            }
                        } else {
                            mask = 0;
                        }

                        pendingAchievements = mask;
                    }

                    if (pendingAchievements > 0 && failTime == -1L) {
                        resultsPhase = 5;
                    } else {
                        resultCursor = 0;
                        resultsPhase = 6;
                    }
                    break;
                case 5:
                    if (wasReleased(81952)) {
                        // index of the lowest pending bit
                        int lowestBit = 0;
                        // Finds the lowest pending bit, so 0b1010 gives 1 and leaves 0b1000 for
                        // the next pass through step 4.
                        for (int bit = 0; bit < 17 && (pendingAchievements >> bit & 1) == 0; ++bit) {
                            ++lowestBit;
                        }

                        pendingAchievements ^= 1 << lowestBit;
                        resultsPhase = 4;
                    }
                    break;
                case 6: {
                    int optionCount = 0;
                    // The menu has two options after a cleared campaign level, and three
                    // otherwise. The cursor wraps at both ends.
                    softKeyMode = 0;
                    if (failTime == -1L && campaignMode) {
                        optionCount = 2;
                    } else if (failTime != -1L || !campaignMode) {
                        optionCount = 3;
                    }

                    if (wasPressed(2304)) {
                        ++resultCursor;
                        if (resultCursor >= optionCount) {
                            resultCursor = 0;
                        }
                    } else if (wasPressed(1028)) {
                        --resultCursor;
                        if (resultCursor < 0) {
                            resultCursor = optionCount - 1;
                        }
                    }

                    if (wasPressed(81952)) {
                        if (campaignMode) {
                            if (failTime == -1L) {
                                switch (resultCursor) {
                                    case 0:
                                        screenInit(7, -loadingStep);
                                        nextMenu = 6;
                                        break;
                                    case 1:
                                        screenInit(7, -loadingStep);
                                        nextMenu = 0;
                                }
                            } else if (failTime != -1L || failTime == -1L && finalLevelCleared && campaignCompleted) {
                                switch (resultCursor) {
                                    case 0:
                                        this.restartLevel();
                                        break;
                                    case 1:
                                        screenInit(7, -loadingStep);
                                        nextMenu = 5;
                                        break;
                                    case 2:
                                        screenInit(7, -loadingStep);
                                        nextMenu = 0;
                                }
                            }
                        } else {
                            switch (resultCursor) {
                                case 0:
                                    this.restartLevel();
                                    break;
                                case 1:
                                    screenInit(7, -loadingStep);
                                    nextMenu = 10;
                                    break;
                                case 2:
                                    screenInit(7, -loadingStep);
                                    nextMenu = 0;
                            }
                        }

                        saveGame();
                    }
                    break;
                }
                case 7:
                    gameMode = 5;
            }

        }
    }

    private void endRound() {
        if (isPlaying() || isPlaying()) {
            stopMidi();
            closePlayer();
        }

        setVolume(this.savedVolume);
        // finalLevelCleared is set when every entry but the current, still-uncleared one has a non-zero
        // result.
        if (failTime == -1L && campaignMode && rankTable[currentSlot][selectedLevel[currentSlot]] == 0) {
            int cleared = 0;

            for (int i = 0; i < getLevelTable(currentSlot).length / 6; ++i) {
                if (rankTable[currentSlot][i] > 0) {
                    ++cleared;
                }
            }

            if (cleared == getLevelTable(currentSlot).length / 6 - 1) {
                finalLevelCleared = true;
            }
        }

    }


    /**
     * Draws the lane markers and their labels.
     */
    private void drawLaneMarkers() {
        for (int offset = -2; offset <= 2; ++offset) {
            int lane = offset + 2;
            int frame = offset + 2 + 44;
            // In slot 1 only lanes 1 and 3 are drawn, using frames 54 and 55 instead of 44 plus
            // lane.
            if (currentSlot == 1) {
                if (lane == 1) {
                    frame = 54;
                } else {
                    if (lane != 3) {
                        continue;
                    }

                    frame = 55;
                }
            }

            laneX = 120;
            // While the outer lanes are inactive they show the second-to-last frame.
            if (outerLanesUsed == 0 && (offset == -2 || offset == 2)) {
                sprites[5].setPage(sprites[5].pageCount - 2);
                sprites[5].drawFrame(frame, laneX, 400, 0);
            } else {
                sprites[5].setPage(offset + 2);
                sprites[5].drawFrame(frame, laneX, 400, 0);
                int labelOffset = 0;
                if (currentSlot == 0) {
                    labelOffset = laneXOffsets[lane];
                } else {
                    labelOffset = laneXOffsetsAlt[lane];
                    if (lane != 1 && lane != 3) {
                        return;
                    }
                }

                // The label string id is 528 plus lane.
                drawBoxedText(2, sprites[1], getString(0, 523 + (offset + 2) + 5), laneX + labelOffset, hitLineY - 4, 3);
            }
        }
    }
    
    private void drawSongInfo() {
        if (campaignMode) {
            // Hint strings pair a title id at 352 plus n with body text at 10 ids further on.
            songName = getString(0, getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6] + 352);
            hintText = getString(0, getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6] + 352 + 10);
        } else {
            songName = getString(0, 352 + freePlaySong);
            hintText = getString(0, 352 + freePlaySong + 10);
        }

        if (menuState == 10) {
            songName = getString(0, 357);
            hintText = getString(0, 357 + 10);
        }

        // Clips and clears the 60-pixel strip below y 240 so old hint text does not show through.
        graphics.setClip(0, 240, 240, 60);
        graphics.setColor(0);
        graphics.fillRect(0, 240, 240, 60);
        drawBoxedText(0, sprites[1], songName, 15, 255, 0);
        drawBoxedText(1, sprites[0], hintText, 10, 275, 0);
    }
    
    private void restartLevel() {
        clearKey();
        initGame();
        // The previous player is stopped and closed before prepareMusic opens the next one. The
        // rewind after it starts playback from the top.
        stopMidi();
        closePlayer();
        if (campaignMode) {
            prepareMusic(getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6]);
        } else {
            prepareMusic(freePlaySong);
        }

        rewindPlayer(0L);
        soundRequest = 1;
        muteTimer = 0;
        setVolume(126);
        softKeyMode = 4;
    }

    private void openPauseMenu() {
        // && binds tighter than ||. Already being in the pause list, or being in state 4 with
        // resultsPhase 6, leaves everything unchanged.
        if (gameMode == 3 || gameMode == 4 && resultsPhase == 6) {
            return;
        }

        pauseCursor = 0;
        gameMode = 3;
        softKeyMode = 0;
        clearKey();
        pausePanel = 0;
        // Snapshot of volumeLevel taken as the pause begins.
        savedVolume = volumeLevel;
        stopMidi();
    }

    private void computeNotePosition(int lane, int row) {
        laneY = roundDiv256(row * (perspectiveScale - (137 - row + 1)));
        // laneY*150/150 equals laneY, so this is 100 plus laneY.
        depthY = 100 + laneY * 150 / 150;
        // Converts the 8.8 lane slope back to pixels, then shifts by whole lane gaps from lane 2
        // around x 120.
        laneX = roundDiv256(laneY * laneSlopes[lane]) + (lane - 2) * laneGap;
        laneX += 120;
        noteFrame = 13 - roundDiv256(((210 - depthY) * 13 << 8) / 110);
        // Only the upper bound is clamped. A depthY above 210 would otherwise push noteFrame
        // past 13.
        noteFrame = noteFrame > 13 ? 13 : noteFrame;
        // Added after laneX is computed, so the offset only affects later readers of laneY.
        laneY += 170;
    }

    private void initGame() {
        isBonusMode = false;
        boostMode = false;
        songStarted = false;
        soundPlaying = true;
        lastBeatStart = 0;
        missWindowEnd = 0L;
        shakeOffset = -20;
        bounceLane = -10;
        animCycle = 0;
        notesHit = 0;
        onTimeHits = 0;
        lateHits = 0;
        earlyHits = 0;
        missedNotes = 0;
        outerLaneHits = 0;
        maxCombo = 0;
        comboCounter = 0;
        meterTier = 1;
        pointFactor = 1;
        score = 0;
        boostGauge = 0;
        laneFlashFrames = 0;
        hurtTimer = 0;
        popupTimer = 0;
        popupTextId = 0;
        gameMode = 1;
        tipTopic = currentSlot == 0 ? 0 : 1;
        tipPage = 0;
        clearBonusSpan();
        // << binds tighter than &, so this tests bit tipTopic of sidesCleared. tipTopic is only
        // 0 or 1.
        if ((sidesCleared & 1 << tipTopic & 255) == 0) {
            countInPhase = 1;
        } else {
            countInPhase = 2;
        }

        // The clock starts negative, giving a 2500-unit lead-in before chart time zero.
        songTime = -2500L;
        firstPendingNote = 0;
        nextSceneTime = 0L;
        // Entries in the cell table are six ints per item. Field 5 picks sceneTimeScale: 100 or less
        // gives 125, 130–300 gives 75, and 101–129 or above 300 gives 100.
        if (getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 5] <= 100) {
            sceneTimeScale = 125;
        } else if (getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 5] > 129 && getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 5] <= 300) {
            sceneTimeScale = 75;
        } else {
            sceneTimeScale = 100;
        }

        outerLanesUsed = 0;
        noteCount = 0;

        int index;
        for (index = 0; index < chartLength; ++index) {
            // Any type 3 or 4 cell fills outer lanes 0 or 4. That enables those lanes for input
            // and for marker drawing.
            if (noteKinds[index] == 3 || noteKinds[index] == 4) {
                outerLanesUsed = 1;
            }

            // Types 5, 6 and 7 are not counted as living cells.
            if (noteKinds[index] != 5 && noteKinds[index] != 6 && noteKinds[index] != 7) {
                ++noteCount;
            }
        }

        noteStates = null;
        // This is a fresh copy of noteKinds each level, so markCellDone changes never touch the
        // loaded types.
        noteStates = new byte[chartLength];
        System.arraycopy(noteKinds, 0, noteStates, 0, chartLength);
        meterLevel = playParams[1];
        meterProgress = 0;
        warningBlink = 0;
        failTime = -1L;
        if (laneSlopes == null) {
            laneSlopes = new int[5];
        }

        laneGap = 0;
        int[][] bounds;
        if (currentSlot == 0) {
            bounds = laneLines;
        } else {
            bounds = laneLinesAlt;
        }

        // Slope of each lane in 8.8 fixed point
        for (index = 0; index < laneSlopes.length; ++index) {
            int width = bounds[index][2] - bounds[index][0];
            int height = bounds[index][3] - bounds[index][1];
            int slope = 0;
            // A lane with zero height gets slope 0 instead of dividing by zero. Width 40 over
            // height 160 gives (40<<8)/160 = 64, which is 0.25.
            if (height != 0) {
                slope = (width << 8) / height;
            }

            laneSlopes[index] = slope;
        }

        // This is the horizontal gap between lanes 1 and 2. computeNotePosition uses it to spread lanes
        // out from the centre lane.
        laneGap = bounds[2][0] - bounds[1][0];
        sceneStep = -1;
        buildSceneSprites();
        rewindPlayer(0L);
        // Integer division happens before the multiply. With playParams[5] of 40, 256/36 gives 7
        // per pixel of width beyond 160. playParams[5] must not be 4.
        meterStep = (1 << 8) / (playParams[5] - 4) * (sprites[7].getFrameWidth(0) - 160);
        clearCellGrid();

        for (index = 0; index < 10; index += 2) {
            hitEffects[index] = -1;
            hitEffects[index + 1] = 0;
        }

        missStreak = 0;
        comboMultiplier = 1;
        newBeat = false;
        roundAnim = 6;
        clearLaneFlags();
    }
    
    /**
     * Clears the cell state grid.
     */
    private void clearCellGrid() {
        // Every board column must hold at least 160 rows.
        for (int row = 159; row >= 0; --row) {
            for (int column = 0; column < 8; ++column) {
                boardCells[column][row] = 0;
            }
        }

    }

    private void updateMeter(boolean hit) {
        meterProgress += playParams[3];
        if (!hit) {
            ++missStreak;
            // The change depends on the streak length. Streaks of 1, 2, 4 and 6 change meterLevel
            // by +1, 0, -1 and -2.
            meterLevel -= (missStreak >> 1) - 1;
        } else {
            missStreak = 0;
            if (!boostMode) {
                meterProgress += playParams[2];
            } else {
                // Filling the meter makes the threshold check below fire at once. A hit in
                // boostMode therefore raises meterLevel by two.
                meterProgress = playParams[4];
                ++meterLevel;
            }
        }

        if (meterProgress >= playParams[4]) {
            meterProgress = 0;
            warningBlink = 0;
            ++meterLevel;
            if (meterLevel >= playParams[5]) {
                meterLevel = playParams[5];
            }

            updateMeterTier();
        } else if (-meterProgress >= playParams[4]) {
            meterProgress = 0;
            warningBlink = 0;
            --meterLevel;
            updateMeterTier();
            if (meterLevel < 0) {
                meterLevel = 0;
                // failTime stays -1 until the first time the level drops below 0, so startResults runs
                // only once. Its exceptions are swallowed so the meter update still finishes.
                if (failTime == -1L) {
                    failTime = songTime;

                    try {
                        this.startResults();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }

        // This is a hard cap of 40, applied after the playParams[5] cap.
        if (meterLevel > 40) {
            meterLevel = 40;
        }

    }

    private void updateMeterTier() {
        // Tiers only make sense when playParams[7] is at least playParams[6].
        if (meterLevel >= playParams[7]) {
            meterTier = 3;
        } else if (meterLevel >= playParams[6]) {
            meterTier = 2;
        } else {
            meterTier = 1;
        }

    }

    private void adjustBoostGauge(int amount) {
        if (boostMode) {
            return;
        }
        // While invincible, only gains apply.
        if (invincible && amount < 0) {
            return;
        }
        // Once boostGauge reaches exactly 6000 it is frozen, even against losses. That full value
        // is what lets key 257 switch on boostMode in handleLaneKeys.
        if (boostGauge != 6000) {
            boostGauge += amount;
            if (boostGauge < 0) {
                boostGauge = 0;
                return;
            }

            if (boostGauge > 6000) {
                boostGauge = 6000;
            }
        }

    }

    private void releaseBuffers() {
        noteTimes = null;
        noteKinds = null;
        noteLengths = null;
        noteStates = null;
        hitEffects = null;

        for (int column = 0; column < 8; ++column) {
            boardCells[column] = null;
        }

        laneEndDue = null;
        laneJudgement = null;
        laneInWindow = null;
        trailRows = null;
        heldJudgement = null;
        noteInWindow = null;
        laneNoteState = null;
        playParams = null;
    }

    private static void setSoundPlaying(boolean playing) {
        // The flag only changes while a track is playing, the game has started and the value
        // differs.
        if (!isPlaying() || soundPlaying == playing || !songStarted) {
            return;
        }

        try {
            soundPlaying = playing;
        } catch (Exception e) {
            ;
        }
    }

    private void tickHitEffects() {
        // hitEffects holds five pairs of sequence and frame, one pair per lane. A sequence of -1
        // means the slot is idle.
        for (int slot = 0; slot < 10; slot += 2) {
            if (hitEffects[slot] != -1) {
                ++hitEffects[slot + 1];
                // Sequence 0 plays once and then frees the slot. Other sequences loop from frame
                // 0.
                if (hitEffects[slot + 1] >= sprites[5].getAnimLength(hitEffects[slot])) {
                    if (hitEffects[slot] == 0) {
                        hitEffects[slot] = -1;
                    }

                    hitEffects[slot + 1] = 0;
                }
            } else {
                hitEffects[slot + 1] = 0;
            }
        }

    }

    private void startHitEffect(int lane) {
        int run = 0;
        // The scan window is uneven around hit row 137. With playParams[0] of 120 and rowDuration of
        // 10 it runs from row 147 down to row 121. rowDuration must not be zero.
        int row = 137 + ((playParams[0] >> 1) + playParams[0] / 3) / rowDuration;

        // Walks the rows around the hit line for a run of 1-cells closed by a 2- or 3-cell
        int runLength;
        while (true) {
            if (row < 137 - (playParams[0] + playParams[0] / 3) / rowDuration) {
                runLength = 0;
                break;
            }
            this.cellValue = this.boardCells[lane][row];
            if (this.cellValue == 1) {
                ++run;
            } else if (run > 0) {
                // A run of 1-cells only counts if a 2- or 3-cell closes it. Any other closing
                // value, or reaching the bottom of the window, gives 0.
                runLength = this.cellValue != 2 && this.cellValue != 3 ? 0 : run;
                break;
            }

            --row;
        }

        // Slot animation 1 plays for a closed run or a 2-cell on the hit row, and 0 otherwise.
        // Either way it restarts from frame 0.
        if (runLength <= 0 && boardCells[lane][137] != 2) {
            hitEffects[lane << 1] = 0;
        } else {
            hitEffects[lane << 1] = 1;
        }

        hitEffects[(lane << 1) + 1] = 0;
    }

    private void markCellDone(int lane) {
        int channel = 0;
        if (lane == 0 || lane == 4) {
            if (lane == 0) {
                channel = 3;
            } else if (lane == 4) {
                channel = lane;
            }
        } else {
            channel = lane - 1;
        }

        // markCellDone maps lane to channel as 0→3, 4→4 and 1–3→0–2. noteInWindow holds a cell
        // index. State 7 matches none of the lane cases in setCellValue, so a non-type-6 cell
        // marked here writes nothing further to the board.
        if (noteLengths[noteInWindow[channel]] <= 75) {
            noteStates[noteInWindow[channel]] = 7;
        }

    }
    
    private void recordHit(int lane) {
        ++notesHit;
        if (lane == 0 || lane == 4) {
            ++outerLaneHits;
        }

        this.updateCombo(true, lane);
        // maxCombo keeps the highest comboCounter reached.
        if (maxCombo < comboCounter) {
            maxCombo = comboCounter;
        }

    }

    private void handleLaneKeys() {
        for (int index = 0; index < 5; ++index) {
            int lane;
            if (index != 0 && index != 4 || outerLanesUsed != 0) {
                lane = index;
                if (isHeld(laneKeys[currentSlot][lane])) {
                    // Hold scoring runs every frame the key stays down. It needs an earlier hit
                    // (heldJudgement above 0) and a cell or tap flag still on the lane.
                    if (heldJudgement[lane] > 0 && (boardCells[lane][137] != 0 || laneJudgement[lane] != 0)) {
                        int points = 0;
                        if (campaignMode) {
                            points = 10 * comboMultiplier * pointFactor / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 1];
                        } else {
                            byte divisor = 1;
                            if (freePlayDifficulty == 0) {
                                divisor = 10;
                            } else if (freePlayDifficulty == 1) {
                                divisor = 5;
                            }

                            // Integer division truncates. With comboMultiplier and pointFactor at 1 and
                            // divisor 10, a hold frame scores 1, and tap values of 20, 18 and 15
                            // score 2, 1 and 1.
                            points = 10 * comboMultiplier * pointFactor / divisor;
                        }

                        score += points;
                        adjustBoostGauge(10);
                    } else {
                        heldJudgement[lane] = 0;
                    }
                }

                lane = index;
                // A laneNoteState value of 5 blocks re-scoring on this lane for as long as it stays
                // 5.
                if (wasPressed(laneKeys[currentSlot][lane]) && laneNoteState[lane] != 5) {
                    int points;
                    int divisor;
                    if (laneJudgement[lane] == 1) {
                        markCellDone(lane);
                        setSoundPlaying(true);
                        heldJudgement[lane] = 1;
                        laneHit[lane] = 1;
                        startHitEffect(lane);
                        points = 0;
                        if (campaignMode) {
                            points = 20 * comboMultiplier * pointFactor / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 1];
                        } else {
                            divisor = 1;
                            if (freePlayDifficulty == 0) {
                                divisor = 10;
                            } else if (freePlayDifficulty == 1) {
                                divisor = 5;
                            }

                            points = 20 * comboMultiplier * pointFactor / divisor;
                        }

                        score += points;
                        adjustBoostGauge(20);
                        ++onTimeHits;
                        recordHit(lane);
                        laneNoteState[lane] = 5;
                    } else if (laneJudgement[lane] == 3) {
                        markCellDone(lane);
                        setSoundPlaying(true);
                        heldJudgement[lane] = 3;
                        laneHit[lane] = 1;
                        startHitEffect(lane);
                        points = 0;
                        if (campaignMode) {
                            points = 18 * comboMultiplier * pointFactor / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 1];
                        } else {
                            divisor = 1;
                            if (freePlayDifficulty == 0) {
                                divisor = 10;
                            } else if (freePlayDifficulty == 1) {
                                divisor = 5;
                            }

                            points = 18 * comboMultiplier * pointFactor / divisor;
                        }

                        score += points;
                        adjustBoostGauge(18);
                        ++lateHits;
                        recordHit(lane);
                        laneNoteState[lane] = 5;
                    } else if (laneJudgement[lane] == 2) {
                        markCellDone(lane);
                        setSoundPlaying(true);
                        heldJudgement[lane] = 2;
                        laneHit[lane] = 1;
                        startHitEffect(lane);
                        points = 0;
                        if (campaignMode) {
                            points = 15 * comboMultiplier * pointFactor / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 1];
                        } else {
                            divisor = 1;
                            if (freePlayDifficulty == 0) {
                                divisor = 10;
                            } else if (freePlayDifficulty == 1) {
                                divisor = 5;
                            }

                            points = 15 * comboMultiplier * pointFactor / divisor;
                        }

                        score += points;
                        adjustBoostGauge(15);
                        ++earlyHits;
                        recordHit(lane);
                        laneNoteState[lane] = 5;
                    } else if (gameMode == 2) {
                        heldJudgement[lane] = 0;
                        missAnimStep = 0;
                        // The 500-unit window is only restarted once it has passed, so repeated
                        // misses do not keep extending it.
                        if (missWindowEnd < System.currentTimeMillis()) {
                            missWindowEnd = System.currentTimeMillis() + 500L;
                        }

                        shakeOffset = 2;
                        bounceLane = lane + 1;
                        comboCounter = 0;
                        comboMultiplier = 1;
                        updateMeter(false);
                        bonusPending = false;
                        if (bonusAtHitLine) {
                            clearBonusSpan();
                        }
                    }
                }

                // This check sits inside the lane loop, so it is evaluated for every enabled lane
                // each frame.
                if (wasPressed(257) && boostGauge == 6000 && gameMode == 2) {
                    boostMode = true;
                    pointFactor = 1;
                    boostTimeLeft = 10000;
                    popupTimer = 60;
                    popupTextId = 707;
                    laneFlashFrames = 40;
                }

                lane = index;
                if (wasReleased(laneKeys[currentSlot][lane])) {
                    // Releasing on a 2-cell stops the lane's slot animation. Releasing on a 3-cell
                    // scores the hold end.
                    if (boardCells[lane][137] == 2) {
                        hitEffects[lane << 1] = -1;
                        holdDropped = true;
                    }

                    if (boardCells[lane][137] == 3) {
                        int points = 0;
                        if (campaignMode) {
                            points = 10 * comboMultiplier * pointFactor / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 1];
                        } else {
                            int divisor = 1;
                            if (freePlayDifficulty == 0) {
                                divisor = 10;
                            } else if (freePlayDifficulty == 1) {
                                divisor = 5;
                            }

                            points = 10 * comboMultiplier * pointFactor / divisor;
                        }

                        score += points;
                    }

                    heldJudgement[lane] = 0;
                }
            }
        }

    }
    
    private static void clearBonusSpan() {
        if (bonusActive) {
            bonusActive = false;
            bonusEnd = 0;
            bonusStart = 0;
            bonusAtHitLine = false;
        }

    }
    
    private void setCellValue(int note, int row, int value) {
        // Cell states 0–4 map to board lanes 1, 2, 3, 0 and 4. The outer lanes 0 and 4 come from
        // states 3 and 4.
        if (noteStates[note] == 0) {
            boardCells[1][row] = (byte)value;
        } else if (noteStates[note] == 1) {
            boardCells[2][row] = (byte)value;
        } else if (noteStates[note] == 2) {
            boardCells[3][row] = (byte)value;
        } else if (noteStates[note] == 3) {
            boardCells[0][row] = (byte)value;
        } else if (noteStates[note] == 4) {
            boardCells[4][row] = (byte)value;
        } else if (noteKinds[note] == 6) {
            boardCells[6][row] = (byte)value;
            if (value == 1) {
                // A bonus start near the top of the board begins a new span and clears the old
                // bounds. The span becomes active once its end reaches hit row 137.
                if (row <= 2) {
                    bonusActive = true;
                    bonusEnd = 0;
                    bonusStart = 0;
                }

                bonusEnd = row;
                if (row >= 137) {
                    bonusAtHitLine = true;
                }
            }

            if (value == 3) {
                bonusStart = row + 10;
            }
        }

    }

    private void advanceSongClock() {
        songTime += frameDelta;
        int limit;
        if (campaignMode) {
            limit = getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 2] + 2000;
        } else {
            limit = songLengths[freePlaySong] + 2000;
        }

        // The level ends 2000 units after its listed length. Field 2 of the level table gives that
        // length, or songLengths in free play, so freePlaySong must be 0–7.
        if (songTime > (long)limit && gameMode != 4) {
            startResults();
        }
    }
    
    /**
     * Snaps the clock down to the last beat and flags when a new beat starts.
     */
    private void updateBeat() {
        beatStart = 0;
        newBeat = false;

        // Finds the largest multiple of beatLength not above songTime. With beatLength 500
        // and songTime 1234 the loop stops at 1500 and the subtraction leaves 1000. beatLength
        // must be positive or this loop never ends once songTime is at least 0.
        while (beatStart <= songTime) {
            beatStart += beatLength;
        }

        // While songTime is still negative the loop never runs, so beatStart becomes
        // -beatLength.
        beatStart -= this.beatLength;
        if (lastBeatStart != beatStart) {
            lastBeatStart = beatStart;
            newBeat = true;
        }
    }


    private void updateGame() {
        long now = System.currentTimeMillis();

        // Advance the background animation
        if (this.nextSceneTime <= now) {
            // The stage record has six values per entry: song at 0, difficulty at 1, length at 2
            // and animation mode at 3.
            int animMode = campaignMode
                    ? getLevelTable(currentSlot)[(selectedLevel[currentSlot] * 6) + 3]
                    : freePlayVenue;
            if (animMode == 0 || (animMode == 2 && sceneStep != 0)) {
                sceneStep = 0;
                // Doubling a millisecond timestamp puts the next change far past the current time.
                // The animation then freezes on frame 0, so state 2 plays the sequence only once.
                this.nextSceneTime <<= 1;
            } else {
                sceneStep = sceneStep + 2;
                if (sceneStep >= timerPairs.length) {
                    sceneStep = 0;
                }
                // timerPairs holds pairs of frame value and duration, scaled by sceneTimeScale as a
                // percentage: duration 200 at sceneTimeScale 50 waits 100. The length must be even or
                // reading sceneStep + 1 runs past the end.
                this.nextSceneTime = now + timerPairs[sceneStep + 1] * this.sceneTimeScale / 100;
                buildSceneSprites();
            }
        }

        advanceSongClock();

        // Runs once, when the count-in clock first reaches zero. songStarted stops the track being
        // queued again.
        if (!songStarted && songTime >= 0L) {
            gameMode = 2;

            if (roundAnim == 6) {
                roundAnim = 0;
            }

            if (campaignMode) {
                playMidi(0, getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6]);
            } else {
                playMidi(0, freePlaySong);
            }

            songStarted = true;
            // Rebasing to zero keeps the timeline starting exactly at the song start, even if the
            // first frame overshot.
            songTime = 0L;

            // reset
            meterStayedHigh = false;
            meterStayedLow = false;
            meterBandTime = 0L;
            bonusWindowFrames = 0;
            bonusClears = 0;
            hitPercent = 0;
        }

        // Rows run from 159 at the bottom up to 0, each covering rowDuration of song time. Row 159
        // starts 23 frames behind the clock and rowTime grows by rowDuration per row, so row 137 is
        // one frame behind. With rowDuration 20, row 159 is 460 behind and row 0 is 2720 ahead.
        long rowTime = songTime - 23 * rowDuration;

        // Skip notes that have completely scrolled past
        for (int note = this.firstPendingNote; note < this.chartLength && rowTime > this.noteTimes[note] + this.noteLengths[note]; note++) {
            this.firstPendingNote++;
        }

        long lookahead = songTime + rowDuration * 137;

        clearLaneFlags();
        for (int row = 159; row >= 0; row--) {
            for (int lane = 0; lane < 8; lane++) {
                this.boardCells[lane][row] = 0;
            }

            for (int note = this.firstPendingNote; note < this.chartLength && lookahead > this.noteTimes[note]; note++) {
                // Notes longer than 75 are holds. Value 2 fills the body rows and value 3 marks
                // the tail within half a row of its end.
                if (this.noteLengths[note] > 75) {
                    if (this.noteTimes[note] < rowTime && this.noteTimes[note] + this.noteLengths[note] > rowTime) {
                        setCellValue(note, row, 2);
                    }

                    if (this.noteTimes[note] + this.noteLengths[note] > rowTime - (rowDuration >> 1)
                            && this.noteTimes[note] + this.noteLengths[note] <= rowTime + (rowDuration >> 1)) {
                        setCellValue(note, row, 3);
                    }
                }

                if (this.noteTimes[note] > rowTime - (rowDuration >> 1) && this.noteTimes[note] <= rowTime + (rowDuration >> 1)) {
                    if (currentSlot == 1) {
                        // On slot 1, two non-special notes less than 10 apart count as a chord.
                        // Both heads are drawn with value 100, the earlier one on the row where
                        // its head was last placed.
                        if (note > 1 && this.noteStates[note] < 5 && this.noteStates[note - 1] < 5
                                && this.noteTimes[note] - this.noteTimes[note - 1] < 10) {
                            setCellValue(note, row, 100);
                            setCellValue(note - 1, lastHeadRow, 100);
                        } else {
                            setCellValue(note, row, 1);
                        }
                    } else {
                        setCellValue(note, row, 1);
                    }

                    lastHeadRow = row;
                }

                // Row 137 is the hit line
                if (row == 137) {
                    int hitWindow = playParams[0];
                    // A following note in the same lane that is due soon gets a fixed window of
                    // 100. This keeps the two notes' judgement windows from overlapping.
                    if (note < this.noteTimes.length - 1 && this.noteKinds[note + 1] == this.noteKinds[note]
                            && this.noteTimes[note + 1] - songTime < 900L
                            && this.noteTimes[note + 1] - this.noteTimes[note] < 800) {
                        hitWindow = 100;
                    }

                    // Three bands around the clock for window w. Within w/2 either side scores 1.
                    // Up to 2w late scores 3, and up to w early scores 2. With w = 100: on time is
                    // within 50, late reaches 200 behind, early reaches 100 ahead. An early note
                    // does not mark a press.
                    if (this.noteTimes[note] > songTime - (hitWindow >> 1) && this.noteTimes[note] < songTime + (hitWindow >> 1)) {
                        if (this.noteKinds[note] < 5) {
                            this.noteInWindow[this.noteKinds[note]] = note;
                        }

                        setLaneFlag(note, 1, this.laneJudgement, true);
                        markLaneFlag(note, 1, this.laneInWindow);
                    } else if (this.noteTimes[note] <= songTime - (hitWindow >> 1) && this.noteTimes[note] >= songTime - (hitWindow << 1)) {
                        if (this.noteKinds[note] < 5) {
                            this.noteInWindow[this.noteKinds[note]] = note;
                        }

                        setLaneFlag(note, 3, this.laneJudgement, true);
                        markLaneFlag(note, 1, this.laneInWindow);
                    } else if (this.noteTimes[note] > songTime + (hitWindow >> 1) && this.noteTimes[note] <= songTime + hitWindow) {
                        if (this.noteKinds[note] < 5) {
                            this.noteInWindow[this.noteKinds[note]] = note;
                        }

                        setLaneFlag(note, 2, this.laneJudgement, true);
                    }

                    // The press flag always uses the base window, even when the judgement window
                    // above was replaced.
                    if (this.noteTimes[note] > songTime - playParams[0] && this.noteTimes[note] <= songTime + playParams[0]) {
                        markLaneFlag(note, 1, this.laneInWindow);
                    }

                    // Hold tails accept an end exactly on the lower bound, while taps need it
                    // strictly inside.
                    if (this.noteLengths[note] > 75) {
                        if (this.noteTimes[note] + this.noteLengths[note] >= songTime - (playParams[0] >> 1)
                                && this.noteTimes[note] + this.noteLengths[note] <= songTime + (playParams[0] >> 1)) {
                            setLaneFlag(note, 1, this.laneEndDue, false);
                        }
                    } else if (this.noteTimes[note] + this.noteLengths[note] > songTime - (playParams[0] >> 1)
                            && this.noteTimes[note] + this.noteLengths[note] <= songTime + (playParams[0] >> 1)) {
                        setLaneFlag(note, 1, this.laneEndDue, false);
                    }
                }
            }

            rowTime += (long) rowDuration;
        }

        handleLaneKeys();
        // animCycle cycles 0 to 3 and drives the two-frame trail animation.
        this.animCycle = this.animCycle + 1 & 3;
        if (meterLevel <= 3) {
            this.warningBlink++;
            // Shift binds looser than +, so the limit is (meterLevel + 1) * 2. At meterLevel 3 the
            // counter wraps after passing 8.
            if (this.warningBlink > meterLevel + 1 << 1) {
                this.warningBlink = 0;
            }
        }
    }

    private void clearLaneFlags() {
        int i = 0;
        while (i < 5) {
            this.laneJudgement[i] = 0;
            this.laneInWindow[i] = 0;
            this.laneEndDue[i] = 0;
            i++;
        }
    }

    private void markLaneFlag(int note, int value, byte[] targetFlags) {
        if (this.noteStates[note] == 3 || this.noteStates[note] == 4 || this.noteStates[note] == 5 || this.noteStates[note] == 6 || this.noteStates[note] == 7) {
            // Same kind-to-lane mapping as setLaneFlag. Kinds 5 to 7 mark nothing.
            if (this.noteStates[note] == 3) {
                targetFlags[0] = 1;
            } else if (this.noteStates[note] == 4) {
                targetFlags[this.noteStates[note]] = 1;
            }
        } else {
            targetFlags[this.noteStates[note] + 1] = 1;
        }
    }

    private void setLaneFlag(int note, int value, byte[] targetFlags, boolean emitEvent) {
        // Lane mapping: kind 3 goes to lane 0, kind 4 to lane 4, and kinds 0 to 2 to lanes 1 to 3.
        // A status of 4 marks a note waiting to be hit, unless the lane is already at 5.
        if (this.noteStates[note] == 3 || this.noteStates[note] == 4 || this.noteStates[note] == 5 || this.noteStates[note] == 6 || this.noteStates[note] == 7) {
            if (this.noteStates[note] != 4 && this.noteStates[note] != 5 && this.noteStates[note] != 6 && this.noteStates[note] != 7) {
                targetFlags[0] = (byte) value;
                if (emitEvent && value != 0 && this.laneNoteState[0] != 5) {
                    this.laneNoteState[0] = 4;
                }
            } else if (this.noteStates[note] == 5 || this.noteStates[note] == 6 || this.noteStates[note] == 7) {
                // Kinds 5 to 7 in lane 6 touch no lane flags. A head starts the special. The
                // release call that follows, made without an event, ends it, adds 1500 health and
                // counts a clear.
                if (this.noteKinds[note] == 6) {
                    if (emitEvent) {
                        this.bonusPending = true;
                        bonusWindowFrames++;
                    } else if (this.bonusPending) {
                        this.bonusPending = false;
                        clearBonusSpan();
                        adjustBoostGauge(1500);
                        bonusClears++;
                    }
                }
            } else {
                targetFlags[this.noteStates[note]] = (byte) value;
                if (emitEvent && value != 0 && this.laneNoteState[this.noteStates[note]] != 5) {
                    this.laneNoteState[this.noteStates[note]] = 4;
                }
            }
        } else {
            targetFlags[this.noteStates[note] + 1] = (byte) value;
            if (emitEvent && value != 0 && this.laneNoteState[this.noteStates[note] + 1] != 5) {
                this.laneNoteState[this.noteStates[note] + 1] = 4;
            }
        }
    }

    private void updateCombo(boolean hit, int lane) {
        // While invincible, the combo ignores misses but still counts hits.
        if (this.invincible && !hit) {
            return;
        }
        updateMeter(hit);
        if (hit) {
            this.comboCounter++;
            // Every eighth hit in a row raises the combo level
            if (this.comboCounter - ((this.comboCounter / 8) << 3) == 0) {
                if (this.comboCounter != 0) {
                    this.comboMultiplier = Math.min((this.comboCounter >> 3) + 1, 4);
                }
                this.score += this.meterTier * 20 << 1;
                adjustBoostGauge((this.comboCounter / 8 + 1) * 20);
                laneFlashFrames = 40;
            }
        } else {
            this.comboCounter = 0;
            this.comboMultiplier = 1;
        }
    }

    private static boolean isInBonusRange(int row) {
        if (!bonusActive) {
            return false;
        }
        // Both ends are inclusive, and only while bonusActive is set.
        if (row < bonusStart || row > bonusEnd) {
            return false;
        }
        return true;
    }

    private void updateLanes(boolean finalPass) {
        for (int lane = 0; lane < 5; lane++) {
            if (this.laneJudgement[lane] == 0) {
                if (this.hitEffects[lane << 1] == 1 && this.boardCells[lane][137] == 0) {
                    this.hitEffects[lane << 1] = -1;
                }
                // A note that reached the hit line without being hit counts as a miss
                if (this.laneNoteState[lane] == 4 && failTime == -1L) {
                    updateCombo(false, -1);
                    setSoundPlaying(false);
                    missAnimStep = 0;
                    this.missedNotes++;
                    this.bonusPending = false;
                    if (bonusAtHitLine) {
                        bonusAtHitLine = false;
                        bonusActive = false;
                    }
                    this.laneHit[lane] = 0;
                    this.heldJudgement[lane] = 0;
                }
                this.laneNoteState[lane] = 0;
            }
        }
        for (int i = 0; i < 10; i += 2) {
            // trailRows holds a pair per lane, where -1 means unset. Entry i + 1 gives the top
            // edge and entry i the bottom edge.
            if ((this.trailRows[i] != -1 || finalPass) && this.trailRows[i + 1] != -1) {
                int frame = i + this.animCycle % 2;
                int page;
                // Frame 6 overlays the whole trail if either end lies in the bonus range.
                if (!isInBonusRange(this.trailRows[i + 1]) && !isInBonusRange(this.trailRows[i])) {
                    page = i >> 1;
                } else {
                    page = 6;
                }
                // Board rows map to screen y through the track perspective, offset by 170. A row's
                // scale shrinks by one step for each row above the hit line.
                this.laneY = roundDiv256(this.trailRows[i + 1] * (this.perspectiveScale - (137 - this.trailRows[i + 1] + 1)));
                this.laneY += 170;
                int top = this.laneY;
                int bottom;
                if (finalPass && this.trailRows[i] == -1) {
                    bottom = hitLineY;
                } else {
                    this.laneY = roundDiv256(this.trailRows[i] * (this.perspectiveScale - (137 - this.trailRows[i] + 1)));
                    this.laneY += 170;
                    bottom = this.laneY;
                }
                if (this.trailRows[i] >= 137 || this.trailRows[i] == -1) {
                    // A held lane stretches its trail down to hitLineY and uses frames i + 10
                    // and i + 11.
                    if (this.heldJudgement[i >> 1] > 0) {
                        frame = i + 10 + (this.animCycle > 1 ? 0 : 1);
                        bottom = hitLineY;
                        soundRequest = soundRequest != 2 ? 1 : 2;
                    } else if (this.boardCells[i >> 1][159] != 0 && this.laneEndDue[i >> 1] == 0) {
                        if (!holdDropped && (this.laneNoteState[i >> 1] == 5 || this.laneJudgement[i >> 1] != 0)) {
                            // Skipping here also skips the reset at the end of the loop, so this
                            // lane's trail rows stay set and are checked again next frame.
                            continue;
                        }
                        page = sprites[6].pageCount - 2;
                        soundRequest = 2;
                        this.hitEffects[i] = -1;
                        if (this.laneJudgement[i >> 1] == 0) {
                            holdDropped = false;
                        }
                    } else {
                        bottom = hitLineY;
                    }
                }
                // Nothing is drawn when the band is empty or inverted.
                if (bottom - top > 0) {
                    graphics.setClip(0, top, 240, bottom - top);
                    sprites[6].setPage(page);
                    sprites[6].drawFrame(frame, 120, 170, 0);
                }
                // Pairs are cleared after drawing, so each must be set again every frame to stay
                // visible.
                this.trailRows[i] = -1;
                this.trailRows[i + 1] = -1;
            }
        }
    }

    private static void drawMultiplierBox(Graphics g, int x, int y, int w, int h) {
        // The box is centred on x + 5, 20 by 16, filled and then outlined in a second colour.
        g.setColor(1597648);
        g.fillRoundRect((x + 5) - 10, y + 80 + 4, 20, 16, 7, 7);
        g.setColor(16316664);
        g.drawRoundRect((x + 5) - 10, y + 80 + 4, 20, 16, 7, 7);
    }

    private static void drawGradientBar(Graphics g, int x, int y, int h, int w, int rgb1, int rgb2, int fadeLength, int segmentShift, boolean vertical) {
        int stepY = 0;
        int r1 = (rgb1 >> 16) & 255;
        int g1 = (rgb1 >> 8) & 255;
        int b1 = rgb1 & 255;
        int r2 = (rgb2 >> 16) & 255;
        int g2 = (rgb2 >> 8) & 255;
        int b2 = rgb2 & 255;
        // Colour steps in 8.8 fixed point
        int stepR = ((r2 - r1) << 8) / (fadeLength >> segmentShift);
        int stepG = ((g2 - g1) << 8) / (fadeLength >> segmentShift);
        int stepB = ((b2 - b1) << 8) / (fadeLength >> segmentShift);
        if (vertical) {
            // Each band is stepY / 256 tall. The extra pixel in fillRect stops rounding from
            // leaving gaps between bands.
            stepY = (h << 8) / fadeLength;
        }
        for (int i = 0; i < fadeLength; i++) {
            int mod = i % (fadeLength >> segmentShift);
            int rgb;
            if (i < (fadeLength >> segmentShift)) {
                // Masking with 255 keeps rounding drift from carrying into the next channel.
                rgb = ((r1 + roundDiv256(stepR * mod)) & 255) << 16
                        | ((g1 + roundDiv256(stepG * mod)) & 255) << 8
                        | ((b1 + roundDiv256(stepB * mod)) & 255);
            } else {
                rgb = ((r2 - roundDiv256(stepR * mod)) & 255) << 16
                        | ((g2 - roundDiv256(stepG * mod)) & 255) << 8
                        | ((b2 - roundDiv256(stepB * mod)) & 255);
            }
            g.setColor(rgb);
            if (vertical) {
                g.fillRect(x, y + roundDiv256(i * stepY), w, roundDiv256(stepY) + 1);
            } else {
                // The horizontal form draws one column per step, so the bar is fadeLength wide.
                g.drawLine(x + i, y, x + i, y + h);
            }
        }
    }

    private void drawPausePanel() {
        resetClip();
        int textId;
        int textX;
        int textY;
        int anchor;
        switch (pausePanel) {
            case 1:
                // Dialog 1 centres its text at x 120. The others left-align at x 30, vertically
                // centred in the first row.
                drawMenuItem(0, 60, 16, 1);
                textId = 544;
                textX = 120;
                textY = 67;
                anchor = 3;
                drawMenuItem(0, 75, 15, 2);
                break;
            case 5:
                drawMenuItem(0, 80, 2, 0);
                textId = 509;
                textX = 30;
                textY = 80 + this.panelSprite.getFrameHeight(0) / 2;
                drawMenuItem(0, 80 + this.panelSprite.getFrameHeight(2), 4, 1);
                anchor = 6;
                break;
            default:
                drawMenuItem(0, 94, 2, 0);
                textId = 613;
                textX = 30;
                textY = 94 + this.panelSprite.getFrameHeight(0) / 2;
                drawMenuItem(0, 94 + this.panelSprite.getFrameHeight(2), 7, 1);
                anchor = 6;
                break;
        }
        drawBoxedText(2, sprites[1], getString(0, textId), textX, textY, anchor);
    }

    private static void resetClip() {
        // The panels are drawn over the whole frozen game frame.
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawPauseMenu() {
        // Dialogs 1 and 5 show no option list.
        if (pausePanel != 1 && pausePanel != 5) {
            drawPausePanel();
            int rowY = 113;
            for (int option = 0; option < 5; option++) {
                int selected = 0;
                if (this.pauseCursor == option) {
                    selected = 1;
                    drawMenuItem(0, rowY, 0, 2);
                    sprites[3].drawFrame(61, 20, rowY + this.panelSprite.getFrameHeight(0) / 2, 0);
                }
                // pauseMenuItems has two entries per option, and the even ones are string ids.
                drawBoxedText(selected, sprites[1], getString(0, pauseMenuItems[option << 1]), 30, rowY + this.panelSprite.getFrameHeight(1) / 2, 6);
                rowY += this.panelSprite.getFrameHeight(0);
            }
        }
    }

    private void drawAchievementUnlock() {
        if (resultsPhase == 5 && gameMode == 4) {
            // Index of the lowest set bit of the unlock mask
            int achievement = 0;
            // When the mask is zero, rank ends at 17, which selects the last of the 18 strings in
            // each block from 577 and from 595. A mask of 4 gives rank 2.
            for (int bit = 0; bit < 17 && (pendingAchievements >> bit & 1) == 0; bit++) {
                achievement++;
            }
            drawMenuItem(0, 69, 17, 1);
            drawBoxedText(0, sprites[1], getString(0, 573), 120, 69 + this.panelSprite.getFrameHeight(17) / 3 + 2, 3);
            int y = 69 + (this.panelSprite.getFrameHeight(17) + 20);
            drawMenuItem(0, y, 18, 1);
            drawMenuItem(0, y, 17, 0);
            drawBoxedText(2, sprites[0], getString(0, achievement + 577), 120, y + this.panelSprite.getFrameHeight(17) / 4, 3);
            this.checkboxSprite.drawFrame(1, 2, y + (this.panelSprite.getFrameHeight(17) - this.checkboxSprite.getFrameHeight(1)) / 2 - 10, 0);
            this.checkboxSprite.drawFrame(2, 2, y + (this.panelSprite.getFrameHeight(17) - this.checkboxSprite.getFrameHeight(1)) / 2 - 10, 0);
            drawBoxedText(0, sprites[0], getString(0, achievement + 595), 120, y + (this.panelSprite.getFrameHeight(17) + this.panelSprite.getFrameHeight(18)) / 2 + 5, 3);
            int y2 = y + (this.panelSprite.getFrameHeight(18) + 20);
            drawMenuItem(0, y2, 17, 2);
            drawBoxedText(0, sprites[1], getString(0, 536), 120, y2 + this.panelSprite.getFrameHeight(17) / 3 + 2, 3);
        }
    }

    private void drawScoreSummary() {
        if (resultsPhase == 6 && gameMode == 4) {
            softKeyMode = 0;
            int textLineHeight = sprites[0].getBaseHeight() + sprites[0].getLeading();
            int titleLineHeight = sprites[1].getBaseHeight() + sprites[1].getLeading();
            String title;
            if (campaignMode) {
                title = getString(0, getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6] + 352);
            } else {
                title = getString(0, 352 + freePlaySong);
            }
            drawMenuItem(0, 50, 11, 1);
            drawBoxedText(0, sprites[1], title, 10, 54, 0);
            if (failTime == -1L) {
                int songDifficulty = campaignMode
                        ? getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 1]
                        : freePlayDifficulty == 0 ? 10 : freePlayDifficulty == 1 ? 5 : 1;
                int labelId;
                switch (songDifficulty) {
                    case 1:
                        labelId = 731;
                        break;
                    case 5:
                        labelId = 730;
                        break;
                    case 10:
                        labelId = 729;
                        break;
                    default:
                        labelId = 729;
                        break;
                }
                drawBoxedText(0, sprites[0], formatString(728, labelId, false), 10, titleLineHeight + 50 + 6, 0);
            } else {
                drawBoxedText(0, sprites[0], getString(0, 733), 10, titleLineHeight + 50 + 6, 0);
            }
            int statsTop = 50 + this.panelSprite.getFrameHeight(11);
            int rowY = statsTop + 4;
            drawMenuItem(0, statsTop, 12, 0);
            drawBoxedText(2, sprites[0], getString(0, 732), 10, rowY, 0);
            if (failTime == -1L) {
                drawBoxedText(2, sprites[0], "100%", 230, rowY, 24);
            } else if (campaignMode) {
                // Progress is the fail point over the song length, truncated. Failing at 80356 of
                // a 160712 song shows 50%.
                drawBoxedText(2, sprites[0], "" + (failTime * 100L / getLevelTable(currentSlot)[selectedLevel[currentSlot] * 6 + 2]) + "%", 230, rowY, 24);
            } else {
                drawBoxedText(2, sprites[0], "" + (failTime * 100L / songLengths[freePlaySong]) + "%", 230, rowY, 24);
            }
            int y = textLineHeight + 0;
            drawBoxedText(2, sprites[0], getString(0, 617), 10, rowY + y, 0);
            // noteCount must be non-zero here or the division throws.
            drawBoxedText(2, sprites[0], "" + (notesHit * 100 / noteCount) + "%", 230, rowY + y, 24);
            int y2 = y + textLineHeight;
            drawBoxedText(2, sprites[0], getString(0, 618), 10, rowY + y2, 0);
            drawBoxedText(2, sprites[0], "" + this.onTimeHits, 230, rowY + y2, 24);
            int y3 = y2 + textLineHeight;
            drawBoxedText(2, sprites[0], getString(0, 619), 10, rowY + y3, 0);
            drawBoxedText(2, sprites[0], "" + maxCombo, 230, rowY + y3, 24);
            // Double spacing sets the score line apart from the stats.
            int y4 = y3 + (textLineHeight << 1);
            drawBoxedText(2, sprites[1], getString(0, 506), 10, rowY + y4, 0);
            drawBoxedText(2, sprites[1], "" + this.score, 230, rowY + y4, 24);
            int listTop = statsTop + (this.panelSprite.getFrameHeight(12) + 3);
            int cursorY = listTop + resultCursor * this.panelSprite.getFrameHeight(2);
            int itemCount;
            // A cleared campaign level offers two choices from clearMenuLabels. Every other
            // outcome offers three from retryMenuLabels.
            if (failTime == -1L && campaignMode) {
                itemCount = 2;
                drawMenuItem(0, listTop, 13, 1);
            } else {
                itemCount = 3;
                drawMenuItem(0, listTop, 14, 1);
            }
            drawSelectedItem(0, cursorY, 15, 2, 2);
            for (int i = 0; i < itemCount; i++) {
                int labelId;
                if (failTime == -1L && campaignMode) {
                    labelId = clearMenuLabels[i];
                } else {
                    labelId = retryMenuLabels[i];
                }
                int itemY = listTop + i * this.panelSprite.getFrameHeight(2);
                drawBoxedText(0, sprites[0], getString(0, labelId), 25, itemY + this.panelSprite.getFrameHeight(2) / 2 - 1, 6);
            }
        }
    }

    private void drawHelpPage() {
        if (!fullRedraw) {
            return;
        }
        // Screen state 6 shows tips for helpTopic instead of the current slot.
        int slot = menuState == 6 ? helpTopic : currentSlot;
        drawLabel(0, getString(0, helpTextIds[slot][helpPage]), 120, 75 + this.panelSprite.getFrameHeight(15) / 2, 236, 0, 3);
        int pageY = 75 + this.panelSprite.getFrameHeight(15) + 7;
        drawBoxedText(0, sprites[0], (helpPage + 1) + "/" + helpTextIds[slot].length, 120, pageY, 3);
        int page = helpPage + 1;
        int pageTotal = helpTextIds[slot].length;
        // Arrows appear only when there is a previous or next page.
        if (page > 1) {
            sprites[3].drawFrame(9, 100 - sprites[3].getFrameWidth(9), pageY - (sprites[3].getFrameHeight(9) >> 1), 0);
        }
        if (page < pageTotal) {
            sprites[3].drawFrame(7, 140, pageY - (sprites[3].getFrameHeight(7) >> 1), 0);
        }
    }


  private static void drawText(int color, String text, int x, int y, int anchor)
  {
    if (text.startsWith("\\n")) {
      return;
    }
    if (text.startsWith("\u0001")) {
      sprites[0].setPage(1);
      text = text.substring(1);
    }
    else {
      sprites[0].setPage(color);
    }
    sprites[0].drawString(text, x, y, anchor);
  }

  private void drawLabel(int color, String text, int x, int y, int width, int startLine, int anchor)
  {
    drawWrappedText(sprites[0], color, text, 120, y, width, 0, anchor);
  }

  private void drawWrappedText(BitmapFont font, int color, String text, int x, int y, int width, int startLine, int anchor)
  {
    int maxLines = 0;
    font.setPage(color);
    short[] lineBreaks = font.wrapText(text, width);
    if (lineLimit != 0) {
      maxLines = lineLimit;
    }
    else {
      maxLines = currentMenu == 14 ? (320 - barSprite.getFrameHeight(1) - sprites[3].getFrameHeight(16) - barSprite.getFrameHeight(0)) / (sprites[0].getBaseHeight() + sprites[0].getLeading()) : 3;
    }
    font.drawWrapped(text, lineBreaks, x, y, startLine, maxLines, anchor);
  }

  private static int measureText(String text, BitmapFont font)
  {
    font.measure(text);
    return BitmapFont.maxWidth;
  }

  private static void drawBoxedText(int color, BitmapFont font, String text, int x, int y, int anchor)
  {
    if (font == null) {
      return;
    }
    font.setPage(color);
    font.drawWrapped(text, font.wrapText(text, wideWrap ? 480 : 240), x, y, 0, 3, anchor);
  }

  private static String formatThousands(int value)
  {
    String result = "";
    int position = 1;
    if (value == 0) {
      result = result + value;
    }
    while (value >= 1)
    {
      int digit = value % 10;
      if ((position % 3 == 0) && (value >= 10)) {
        result = "" + ',' + digit + result;
      }
      else {
        result = "" + digit + result;
      }
      value = (value - digit) / 10;
      position++;
    }
    return result;
  }

  private void resetCheats()
  {
    invincible = false;
    allUnlocked = false;
    enteredCode = 0;
    codeModulus = 1;
    for (int j = 1; j < 5; j++) {
      codeModulus *= 10;
    }
  }

  private void appendDigit(int digit)
  {
    enteredCode %= codeModulus;
    enteredCode = enteredCode * 10 + digit;
  }

  private static int averageProgress(int row)
  {
    int sum = 0;
    for (int j = 0; j < 8; j++) {
      sum += rankTable[currentSlot][(getLevelTable(currentSlot).length / 6 << 1) + (row << 3) + j];
    }
    int average;
    if ((average = sum / 8) >= 92) {
      average = 100;
    }
    return average;
  }

  private void drawDifficultyList()
  {
    int rowY = 67;
    if (!fullRedraw) {
      return;
    }
    for (int i = 0; i < 3; i++)
    {
      if (i == menuSelection) {
        drawSelectedItem(0, rowY, 15, 0, 2);
        drawBoxedText(1, sprites[0], getString(0, menuTable[currentMenu][3 + (i << 1)]), 25, rowY + panelSprite.getFrameHeight(0) / 2, 6);
      }
      else {
        drawMenuItem(0, rowY, 0, 1);
        drawBoxedText(0, sprites[0], getString(0, menuTable[currentMenu][3 + (i << 1)]), 25, rowY + panelSprite.getFrameHeight(0) / 2, 6);
      }
      rowY += panelSprite.getFrameHeight(0);
      drawMenuItem(240 - panelSprite.getFrameWidth(10), rowY, 10, 0);
      drawBoxedText(1, sprites[0], getString(0, 261), 240 - panelSprite.getFrameWidth(10) + 2, rowY + panelSprite.getFrameHeight(10) / 2, 6);
      int percentX = 240 - sprites[3].getFrameWidth(12) - 20;
      drawBoxedText(1, sprites[0], new StringBuffer().append(averageProgress(i)).append("%").toString(), percentX, rowY + panelSprite.getFrameHeight(10) / 2, 10);
      rowY += panelSprite.getFrameHeight(10) + 12;
    }
  }

  private void drawSongList()
  {
    sprites[1].setLeading(3);
    if ((!fullRedraw) && (!partialRedraw))
    {
      int rowY;

      rowY = barSprite.getFrameHeight(0) - 10 + panelSprite.getFrameHeight(0) + (firstVisibleRow > 0 ? menuSelection - firstVisibleRow : menuSelection) * (panelSprite.getFrameHeight(0) + panelSprite.getFrameHeight(10) + 10);

      graphics.setClip(240 - panelSprite.getFrameWidth(10), rowY, panelSprite.getFrameWidth(10), 11);
      drawMenuBackground();
      wideWrap = true;
      drawMenuItem(240 - panelSprite.getFrameWidth(10), rowY, 10, 0);
      // the label scrolls horizontally with the frame counter
      drawBoxedText(2, sprites[0], getString(0, 362 + menuSelection), 240 - frameCount % (panelSprite.getFrameWidth(10) + measureText(getString(0, 362 + menuSelection), sprites[0])), rowY + panelSprite.getFrameHeight(0) / 3, 6);
      graphics.setClip(0, 0, 240, 320);
      wideWrap = false;
      return;
    }
    else if ((partialRedraw) && (!fullRedraw))
    {
      graphics.setClip(0, barSprite.getFrameHeight(0), 240, (264 - barSprite.getFrameHeight(1) - sprites[3].getFrameHeight(16) - barSprite.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) * (sprites[1].getBaseHeight() + (sprites[1].getLeading() << 1) - 2) + 2);

      drawMenuBackground();
      graphics.setClip(0, 0, 240, 320);
    }
    int rowY = barSprite.getFrameHeight(0) - 10;
    for (int j = firstVisibleRow; j < firstVisibleRow + 5; j++)
    {
      if (j == menuSelection)
      {
        drawMenuItem(0, rowY, 0, 2);
        drawBoxedText(0, sprites[0], getString(0, j + 352), 15, rowY + panelSprite.getFrameHeight(0) / 2, 6);

        sprites[3].drawFrame(61, 6, rowY + panelSprite.getFrameHeight(0) / 2, 0);
      }
      else
      {
        drawMenuItem(0, rowY, 0, 1);
        drawBoxedText(0, sprites[0], getString(0, j + 352), 15, rowY + panelSprite.getFrameHeight(0) / 2, 6);
      }
      rowY += panelSprite.getFrameHeight(0);
      drawMenuItem(240 - panelSprite.getFrameWidth(10), rowY, 10, 0);
      wideWrap = true;
      drawBoxedText(2, sprites[0], getString(0, j + 362), 240 - panelSprite.getFrameWidth(10) + 2, rowY + panelSprite.getFrameHeight(0) / 3, 6);
      wideWrap = false;
      rowY += panelSprite.getFrameHeight(10) + 10;
    }
  }

  private static void initProgressData()
  {
    rankTable = new int[2][];
    for (int i = 0; i < rankTable.length; i++)
    {
      rankTable[i] = new int[(getLevelTable(i).length / 6 << 1) + 24];
      for (int j = 0; j < rankTable[i].length; j++) {
        rankTable[i][j] = 0;
      }
    }
    for (int k = 0; k < completedCounts.length; k++) {
      completedCounts[k] = 0;
    }
  }

  private static int[] getChapterRanges(int slot)
  {
    int[] steps = null;
    if (slot == 0) {
      steps = chapterRanges;
    }
    else if (slot == 1) {
      steps = chapterRangesAlt;
    }
    return steps;
  }

  private static int[] getLevelTable(int slot)
  {
    int[] table = null;
    if (slot == 0) {
      table = levelTable;
    }
    else if (slot == 1) {
      table = levelTableAlt;
    }
    return table;
  }

  private static int getLastUnlockedLevel(int chapter, int slot)
  {
    int last = 0;
    if ((chapter < completedCounts[slot]) || (allUnlocked)) {
      last = getChapterRanges(currentSlot)[chapter * 3 + 1] - getChapterRanges(currentSlot)[chapter * 3];
    }
    else if (chapter == completedCounts[slot]) {
      last = chapterClears[slot];
    }
    return last;
  }

  private static boolean canOpenNextChapter(int slot)
  {
    int cleared = 0;
    boolean full = false;
    int chapterSize = getChapterRanges(slot)[completedCounts[slot] * 3 + 1] - getChapterRanges(slot)[completedCounts[slot] * 3] + 1;

    chapterClears[slot] = 0;
    for (int m = getChapterRanges(slot)[(completedCounts[slot] * 3)]; m <= getChapterRanges(slot)[(completedCounts[slot] * 3 + 1)]; m++) {
      if (rankTable[slot][m] > 0)
      {
        cleared++;
        chapterClears[slot] += 1;
      }
    }
    if (chapterClears[slot] >= chapterSize) {
      chapterClears[slot] = (chapterSize - 1);
    }
    if ((completedCounts[slot] < getChapterRanges(slot).length / 3 - 1) && (!allUnlocked))
    {
      if (cleared == chapterSize)
      {
        if (completedCounts[slot] < getChapterRanges(slot).length / 3 - 1) {
          chapterClears[slot] = 0;
        }
        full = true;
      }
    }
    else full = false;
    return full;
  }

  private static void closeStore()
  {
    if (recordStore == null) {
      return;
    }
    try
    {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    }
    recordStore = null;
    return;
  }

  private static void openStore(String name) throws RecordStoreException
  {
    recordStore = RecordStore.openRecordStore(name, true);
  }

  private static byte[] readRecord(String name)
  {
    byte[] data = null;
    try
    {
      openStore(name);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }

    }
    catch (RecordStoreException e)
    {
      data = null;
    }
    closeStore();
    return data;
  }

  private void loadGame()
  {
    byte[] data;
    if ((data = readRecord("GLEGENDS")) == null)
    {
      resetGame(); return;
    }
    if (data.length != saveBufferSize)
    {
      resetGame(); return;
    }
    int j;
    for (j = 0; j < data.length; j++)
      if ((j != 0) && (data[j] != 0) && (j != 5))
      {
        hasSaveFile = true;
        break;
      }
    promoUnseen = data[0] == 1;
    sidesCleared = data[1];
    campaignCompleted = data[2] != 0;
    for (j = 0; j < selectedLevel.length; j++) {
      selectedLevel[j] = data[(j + 3)];
    }
    totalPoints = (totalPoints = (totalPoints = (totalPoints = data[10] & 0xFF) | (data[11] & 0xFF) << 8) | (data[12] & 0xFF) << 16) | (data[13] & 0xFF) << 24;

    unlockedRewards = (unlockedRewards = (unlockedRewards = (unlockedRewards = data[14] & 0xFF) | (data[15] & 0xFF) << 8) | (data[16] & 0xFF) << 16) | (data[17] & 0xFF) << 24;

    if (textBuffer == null) {
      textBuffer = new StringBuffer();
    }
    char c1;
    for (j = 0; j < 8; j++) {
      if ((data[(j + 18)] < 255) && (data[(j + 18)] > 0)) {
        c1 = (char)(data[(j + 18)] & 0xFF);
        textBuffer.append(c1);
      }
    }
    chosenCharacter = data[26];

    laneLabelsOn = data[30] != 1;
    hasSaveFile = data[31] != 1;
    for (j = 0; j < 2; j++)
    {
      for (int chapter = 0; chapter < getChapterRanges(j).length / 3; chapter++) {
        if ((selectedLevel[j] >= getChapterRanges(currentSlot)[(chapter * 3)]) && (selectedLevel[j] <= getChapterRanges(currentSlot)[(chapter * 3 + 1)]))
        {
          selectedChapter[j] = chapter;
          break;
        }
      }
    }
    achievementBits = (achievementBits = (achievementBits = (achievementBits = data[6] & 0xFF) | (data[7] & 0xFF) << 8) | (data[8] & 0xFF) << 16) | (data[9] & 0xFF) << 24;

    int slotOffset = 0;
    for (j = 0; j < 2; j++)
    {
      if (j < 1) slotOffset = 0;
      else slotOffset += getLevelTable(j - 1).length / 6;
      int entry;
      for (entry = 0; entry < getLevelTable(j).length / 6; entry++)
      {
        rankTable[j][(entry + getLevelTable(j).length / 6)] = (data[(scoresOffset + (slotOffset << 2) + (entry << 2))] & 0xFF);

        rankTable[j][(entry + getLevelTable(j).length / 6)] |= (data[(scoresOffset + (slotOffset << 2) + (entry << 2) + 1)] & 0xFF) << 8;

        rankTable[j][(entry + getLevelTable(j).length / 6)] |= (data[(scoresOffset + (slotOffset << 2) + (entry << 2) + 2)] & 0xFF) << 16;

        rankTable[j][(entry + getLevelTable(j).length / 6)] |= (data[(scoresOffset + (slotOffset << 2) + (entry << 2) + 3)] & 0xFF) << 24;
      }

      for (entry = 0; entry < 24; entry++)
      {
        rankTable[j][(entry + (getLevelTable(currentSlot).length / 6 << 1))] = (data[(freePlayOffset + (j << 3) * 12 + (entry << 2))] & 0xFF);

        rankTable[j][(entry + (getLevelTable(currentSlot).length / 6 << 1))] |= (data[(freePlayOffset + (j << 3) * 12 + (entry << 2) + 1)] & 0xFF) << 8;

        rankTable[j][(entry + (getLevelTable(currentSlot).length / 6 << 1))] |= (data[(freePlayOffset + (j << 3) * 12 + (entry << 2) + 2)] & 0xFF) << 16;

        rankTable[j][(entry + (getLevelTable(currentSlot).length / 6 << 1))] |= (data[(freePlayOffset + (j << 3) * 12 + (entry << 2) + 3)] & 0xFF) << 24;
      }

      for (entry = 0; entry < getLevelTable(j).length / 6; entry++)
      {
        rankTable[j][entry] = data[(entry + slotOffset + 32)];
        if (rankTable[j][entry] > 0)
        {
          for (int chapter = 0; chapter < getChapterRanges(j).length / 3; chapter++) {
            if ((entry < getChapterRanges(j)[(chapter * 3)]) || (entry > getChapterRanges(j)[(chapter * 3 + 1)]))
              continue;
            completedCounts[j] = chapter;
            break;
          }
        }

      }

    }

    for (j = 0; j < 2; j++)
    {
      if ((canOpenNextChapter(j)) && (completedCounts[j] + 1 < getChapterRanges(j).length / 3))
        completedCounts[j] += 1;
    }
    updateCompletion();
  }

  static void saveGame()
  {
    if ((!campaignMode) && (menuTable[currentMenu][2] != 11) && (pausePanel != 5))
      chosenCharacter = savedCharacter;
    byte[] data;
    (data = new byte[saveBufferSize])[0] = (byte)(promoUnseen ? 1 : 0);
    data[1] = (byte)sidesCleared;
    if (!campaignCompleted)
    {
      if (resultsPhase == 6) {
        data[2] = (byte)(finalLevelCleared ? 1 : 0);
      }
      if (data[2] == 1) campaignCompleted = true; 
    }
    else { data[2] = 1; }

    // first unfinished cell of the current section, or its last cell
    int index;
    for (int slot = 0; slot < 2; slot++)
    {
      for (index = getChapterRanges(slot)[(completedCounts[slot] * 3)]; index <= getChapterRanges(slot)[(completedCounts[slot] * 3 + 1)]; index++)
      {
        if (rankTable[slot][index] != 0)
          continue;
        data[(slot + 3)] = (byte)index;
        break;
      }
      if (index > getChapterRanges(slot)[(completedCounts[slot] * 3 + 1)]) {
        data[(slot + 3)] = (byte)getChapterRanges(slot)[(completedCounts[slot] * 3 + 1)];
      }
    }
    // 32-bit values are stored little-endian
    data[10] = (byte)totalPoints;
    data[11] = (byte)(totalPoints >> 8 & 255);
    data[12] = (byte)(totalPoints >> 16 & 255);
    data[13] = (byte)(totalPoints >> 24);

    data[14] = (byte)unlockedRewards;
    data[15] = (byte)(unlockedRewards >> 8 & 255);
    data[16] = (byte)(unlockedRewards >> 16 & 255);
    data[17] = (byte)(unlockedRewards >> 24);

    data[6] = (byte)achievementBits;
    data[7] = (byte)(achievementBits >> 8 & 255);
    data[8] = (byte)(achievementBits >> 16 & 255);
    data[9] = (byte)(achievementBits >> 24);
    if (textBuffer != null) {
      for (index = 0; index < 8; index++) {
        if (index < textBuffer.length())
          data[(index + 18)] = (byte)textBuffer.charAt(index);
        else {
          data[(index + 18)] = -1;
        }
      }
    }
    data[26] = (byte)chosenCharacter;

    if (laneLabelsOn)
      data[30] = 0;
    else data[30] = 1;
    if (hasSaveFile) data[31] = 0;
    else data[31] = 1;

    int slotOffset = 0;
    for (int slot = 0; slot < 2; slot++)
    {
      if (slot < 1) slotOffset = 0;
      else slotOffset += getLevelTable(slot - 1).length / 6;
      for (index = 0; index < getLevelTable(slot).length / 6; index++) {
        data[(index + 32 + slotOffset)] = (byte)rankTable[slot][index];
      }
      for (index = 0; index < getLevelTable(slot).length / 6; index++)
      {
        data[(scoresOffset + (slotOffset << 2) + (index << 2))] = (byte)rankTable[slot][(index + getLevelTable(currentSlot).length / 6)];
        data[(scoresOffset + (slotOffset << 2) + (index << 2) + 1)] = (byte)(rankTable[slot][(index + getLevelTable(currentSlot).length / 6)] >> 8 & 255);

        data[(scoresOffset + (slotOffset << 2) + (index << 2) + 2)] = (byte)(rankTable[slot][(index + getLevelTable(currentSlot).length / 6)] >> 16 & 255);

        data[(scoresOffset + (slotOffset << 2) + (index << 2) + 3)] = (byte)(rankTable[slot][(index + getLevelTable(currentSlot).length / 6)] >> 24);
      }

      for (index = 0; index < 24; index++)
      {
        data[(freePlayOffset + (slot << 3) * 12 + (index << 2))] = (byte)rankTable[slot][(index + (getLevelTable(currentSlot).length / 6 << 1))];

        data[(freePlayOffset + (slot << 3) * 12 + (index << 2) + 1)] = (byte)(rankTable[slot][(index + (getLevelTable(currentSlot).length / 6 << 1))] >> 8 & 255);

        data[(freePlayOffset + (slot << 3) * 12 + (index << 2) + 2)] = (byte)(rankTable[slot][(index + (getLevelTable(currentSlot).length / 6 << 1))] >> 16 & 255);

        data[(freePlayOffset + (slot << 3) * 12 + (index << 2) + 3)] = (byte)(rankTable[slot][(index + (getLevelTable(currentSlot).length / 6 << 1))] >> 24);
      }

    }

    try
    {
      openStore("GLEGENDS");
      if (recordStore.getNumRecords() > 0) recordStore.setRecord(1, data, 0, data.length); else
        recordStore.addRecord(data, 0, data.length);
      hasSaveFile = true;
    }
    catch (RecordStoreException e) {
    }
    closeStore();
    updateCompletion();
  }

  private static void updateCompletion()
  {
    int cleared = 0;
    for (int j = 0; j < 2; j++)
    {
      cleared = getLevelTable(j).length / 6;
      for (int k = 0; k < getLevelTable(j).length / 6; k++) {
        if (rankTable[j][k] != 0)
          continue;
        cleared--;
      }
      completionPercent[j] = (cleared * 100 / (getLevelTable(currentSlot).length / 6));
    }
  }

  private static void resetGame()
  {
    if (rankTable != null) {
      for (int i = 0; i < rankTable.length; i++)
        for (int j = 0; j < rankTable[i].length; j++)
          rankTable[i][j] = 0;
    }
    laneLabelsOn = true;
    for (int j = 0; j < 2; j++) {
      completedCounts[j] = 0;
      selectedLevel[j] = 0;
      selectedChapter[j] = 0;
      chapterClears[j] = 0;
    }
    levelProgress = 0;
    totalPoints = 0;
    chosenCharacter = -1;
    menuCursor = 0;
    sidesCleared = 0;
    campaignCompleted = false;
    finalLevelCleared = false;
    achievementBits = 0;
    unlockedRewards = 0;
    if (rewardSprites != null) {
      for (int i = 0; i < getLevelTable(currentSlot).length / 6; i++) {
        if (getLevelTable(currentSlot)[(i * 6 + 4)] == -1)
          continue;
        if ((unlockedRewards & 1 << getLevelTable(currentSlot)[(i * 6 + 4)]) != 0)
          rewardSprites[getLevelTable(currentSlot)[(i * 6 + 4)]].setPage(0);
        else {
          rewardSprites[getLevelTable(currentSlot)[(i * 6 + 4)]].setPage(1);
        }
      }
    }
    textBuffer = null;
    textBuffer = new StringBuffer();
    saveGame();
    hasSaveFile = false;
  }

  private static int roundDiv256(int value)
  {
    return value + 128 >> 8;
  }


    // Loads a resource pack; only the entries whose bit is set in mask are kept.
    private static void loadPack(String name, long mask) {
        // A substring match on the last loaded name is enough to skip the reload, so a name
        // contained in the previous one counts as already loaded.
        if (loadedPackName != null && loadedPackName.indexOf(name) != -1) {
            return;
        }
        clearPack();
        loadedPackName = name;
        try {
            InputStream inputstream = "a".getClass().getResourceAsStream(name);
            // The header is a 2-byte little-endian entry count. For example, bytes 03 00 give 3
            // entries.
            packEntryCount = inputstream.read() & 255;
            packEntryCount += (inputstream.read() & 255) << 8;
            int[] offsets = new int[packEntryCount];
            // Each offset is 4 bytes, little-endian. Entry i spans offsets[i] to offsets[i+1], so
            // the last offset only marks the end and yields no entry.
            for (int i = 0; i < packEntryCount; i++) {
                offsets[i] = inputstream.read() & 255;
                offsets[i] += (inputstream.read() & 255) << 8;
                offsets[i] += (inputstream.read() & 255) << 16;
                offsets[i] += (inputstream.read() & 255) << 24;
            }

            packEntries = new byte[packEntryCount][];
            for (int i = 0; i < packEntryCount - 1; i++) {
                int size = offsets[i + 1] - offsets[i];
                if (size > 0) {
                    // Java masks a long shift distance to 6 bits, so entry 64 and above reuse bit
                    // i % 64 of the mask. A mask of -1L keeps every entry.
                    if ((mask & 1L << i) != 0L) {
                        packEntries[i] = new byte[size];
                        inputstream.read(packEntries[i]);
                    } else {
                        inputstream.skip(size);
                    }
                }
            }

            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Resetting loadedPackName makes the next loadPack reload, even for the same name.
     */
    private static void clearPack() {
        loadedPackName = null;
        packEntries = null;
        packEntryCount = 0;
    }

    private static byte[] takeEntry(int index) {
        // The slot is nulled as the bytes are handed out, so the pack stops holding them. A second
        // call for the same index returns null.
        byte[] data = packEntries[index];
        packEntries[index] = null;
        return data;
    }

    private static void loadStringTable(int tableIndex, byte[] text, byte[] offsets) {
        stringData[0] = text;
        if (offsets != null) {
            // The table is a 2-byte little-endian count followed by that many 2-byte little-endian
            // offsets. Like the scanned offsets below, each one must point one past its string's
            // end, because getString subtracts 1.
            int count = offsets[0] & 255 | (offsets[1] & 255) << 8;
            stringOffsets[0] = new short[count];
            int pos = 2;
            for (int l = 0; l < count; l++) {
                // Java evaluates the operands left to right, so the first k++ reads the low byte.
                stringOffsets[0][l] = (short) ((offsets[pos++] & 255) + ((offsets[pos++] & 255) << 8));
            }

        } else {
            // Strings are zero-terminated; each offset points just past a terminator.
            int count = 0;
            for (int pos = 0; pos < stringData[0].length; pos++) {
                if (stringData[0][pos] == 0) {
                    count++;
                }
            }

            stringOffsets[0] = new short[count];
            count = 0;
            for (int l = 0; l < stringData[0].length; l++) {
                if (stringData[0][l] == 0) {
                    // Example: "ab\0c\0" gives offsets {3, 5}.
                    stringOffsets[0][count++] = (short) (l + 1);
                }
            }

        }
    }

    /**
     * Only the first "%s0" is replaced. With argIsNumber set it becomes the number arg; otherwise
     * it becomes string arg. Example: "Level %s0" with arg = 4 and argIsNumber set gives "Level 4".
     */
    private static String formatString(int templateId, int arg, boolean argIsNumber) {
        int markerPos = 0;
        String s = null;
        s = getString(0, templateId);
        if ((markerPos = s.indexOf("%s0")) != -1) {
            String tail = s.substring(markerPos + 3, s.length());
            String head = s.substring(0, markerPos);
            if (argIsNumber) {
                s = (new StringBuffer()).append(head)
                        .append(arg)
                        .append(tail).toString();
            } else {
                s = (new StringBuffer()).append(head)
                        .append(getString(0, arg))
                        .append(tail).toString();
            }
        }
        return s;
    }

    private static String getString(int tableIndex, int id) {
        int start = 0;
        int length = 0;
        String s = null;
        // Offsets are stored as short and read back with & 0xffff, so positions up to 65535 are
        // valid. String 0 always starts at 0.
        start = id == 0 ? 0 : stringOffsets[0][id - 1] & 0xffff;
        // The -1 drops the zero terminator. With offsets {3, 5}, string 1 starts at 3 and has
        // length 5 - 3 - 1 = 1.
        length = (stringOffsets[0][id] & 0xffff) - start - 1;
        try {
            s = new String(stringData[0], start, length, "utf-8");
        } catch (UnsupportedEncodingException _ex) {
            s = "";
        }
        return s;
    }

    /**
     * Clears all five key masks so no press or release carries into the next screen.
     */
    private static void clearKey() {
        heldKeys = 0;
        justPressed = 0;
        justReleased = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    protected final void keyPressed(int keyCode) {
        // Pressed bits accumulate in pendingPresses, and released bits accumulate in pendingReleases.
        pendingPresses |= toKeyBit(keyCode);
        // Codes -6 and -7 are also recorded as released in the same call.
        if (keyCode == -6 || keyCode == -7) {
            keyReleased(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        pendingReleases |= toKeyBit(keyCode);
    }

    // Maps a key code to its bit in the key masks.
    private static int toKeyBit(int keyCode) {
        // Negative codes are folded to positive, so -1 and 1 map to the same bit.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            // Digit keys '0' to '9' (codes 48 to 57) take bits 0 to 9, codes 1 to 8 take bits 10
            // to 17, '*' takes bit 18 and '#' takes bit 19. Unknown codes give 0 and set nothing.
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
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 7:
                return 32768;
            case 6:
                return 65536;
            case 8:
                return 131072;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_POUND:
                return 524288;
            case -110:
                return 2097152;
            case -100:
                return 1048576;
            default:
                return 0;
        }
    }

    private static boolean wasPressed(int keys) {
        if ((justPressed & keys) != 0) {
            return true;
        }
        return false;
    }

    private static boolean wasReleased(int keys) {
        if ((justReleased & keys) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int keys) {
        if ((heldKeys & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Thresholds are 90, 80, 50 and 30. Any other non-zero value, including a negative one, gives
     * 1 star, and only 0 gives none.
     */
    private static int calculateStars(int percent) {
        if (percent >= 90) {
            return 5;
        }
        if (percent >= 80) {
            return 4;
        }
        if (percent >= 50) {
            return 3;
        }
        if (percent >= 30) {
            return 2;
        }
        if (percent != 0) {
            return 1;
        }
        return 0;
    }

    private void drawMenuBackground() {
        clearScreen();
        // The background frame is drawn at the centre of the 240x320 screen.
        sprites[4].drawFrame(0, 240 / 2, 320 / 2, 0);
    }

    private void resetTicker() {
        tickerTimer = 0;
        // The ticker text starts at screen centre. Its width is taken from BitmapFont.maxWidth
        // after measure.
        tickerX = 240 / 2;
        if (menuSelection >= 0) {
            sprites[0].measure(getString(0, 310 + menuSelection));
            tickerWidth = BitmapFont.maxWidth;
        }
    }

    private void drawAchievementList() {
        if (!fullRedraw && !partialRedraw) {
            return;
        }
        if (partialRedraw && !fullRedraw) {
            // The background redraw is clipped to below the header, whose height is barSprite
            // frame 0, so the header is kept.
            graphics.setClip(0, barSprite.getFrameHeight(0), (240), (320) - barSprite.getFrameHeight(0));
            drawMenuBackground();
            barSprite.drawFrame(0, 240 / 2, 0, 0);
            graphics.setClip(0, 0, (240), (320));
        }
        drawBoxedText(2, sprites[0], getString(0, 24), 45, 22 + panelSprite.getFrameHeight(0) / 2, (0x4) | (0x2));
        drawBoxedText(0, sprites[0], getString(0, 219), 140 / 2, 90 / 2
                + sprites[3].getFrameHeight(7) / 2,
                (0x2) | (0x1));
        requestBlinkRedraw();
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(-5, 128 / 2, (300) / 2, 24 / 2, 12 / 2, 12 / 2);
        drawText(0, getString(0, 261), 24 / 2, 140 / 2, (0x4) | (0x2));
        drawText(0, (new StringBuffer()).append(getAchievementPercent()).append("%").toString(), (224) / 2, 140 / 2,
                (0x4) | (0x2));
        int rowHeight = panelSprite.getFrameHeight(0) + 56 / 2;
        int row = 0;
        // Three rows are shown from firstVisibleRow. Row n sits at y = 106 + n * rowHeight + 10.
        for (int achievement = firstVisibleRow; achievement < firstVisibleRow + 3; achievement++) {
            int rowY = 212 / 2 + rowHeight * row + 20 / 2;
            if (achievement == menuSelection) {
                drawSelectedItem(0, rowY, (0xf), 0, 2);
            } else {
                drawMenuItem(0, rowY, (0x0), 1);
            }
            drawBoxedText(0, sprites[0], getString(0, achievement + 291), 132 / 2, rowY + panelSprite.getFrameHeight(0) / 2 - 2 / 2,
                    (0x4) | (0x2));
            // Bit i1 of achievementBits picks the check frame. A cleared bit also draws the lock
            // icon at the right edge.
            if ((achievementBits >> achievement & 1) != 0) {
                checkboxSprite.drawFrame(1, 50 / 2, rowY + (panelSprite.getFrameHeight(0) - checkboxSprite.getFrameHeight(1)) / 2, 0);
            } else {
                checkboxSprite.drawFrame(0, 50 / 2, rowY + (panelSprite.getFrameHeight(0) - checkboxSprite.getFrameHeight(0)) / 2, 0);
                sprites[3].drawFrame(13, (240) - sprites[3].getFrameWidth(13) - 4 / 2,
                        rowY + panelSprite.getFrameHeight(0) - sprites[3].getFrameHeight(13), 0);
            }
            if (achievement == menuSelection) {
                checkboxSprite.drawFrame(2, 50 / 2,
                        rowY + (panelSprite.getFrameHeight(0) - checkboxSprite.getFrameHeight(0)) / 2, 0);
            }
            ++row;
        }

        sprites[3].drawFrame(7, 280 / 2, 90 / 2, 0);
        sprites[3].drawFrame(9, 0, 90 / 2, 0);
    }

    private void drawChapterLevels() {
        if (levelMenuMode != 1) {
            partialRedraw = true;
        }
        // With neither flag set, only the header ticker is repainted.
        if (!fullRedraw && !partialRedraw) {
            // Scrolling title ticker in the header.
            graphics.setClip(0, 44 / 2, panelSprite.getFrameWidth(0) / 2, 15);
            wideWrap = true;
            drawMenuItem(0, 44 / 2, (0x0), 0);
            // x = 240 - frameCount % (panel width + text width), so the text moves left one pixel
            // per frame. It restarts once it has fully left the panel.
            drawBoxedText(2, sprites[0], getString(0, getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3 + 2]), (240) - frameCount
                    % (panelSprite.getFrameWidth(0) + measureText(getString(0, getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3 + 2]), sprites[0])), 44 / 2 + panelSprite.getFrameHeight(0) / 3,
                    (0x4) | (0x2));
            graphics.setClip(0, 0, (240), (320));
            wideWrap = false;
        } else {
            if (partialRedraw && !fullRedraw) {
                graphics.setClip(0, barSprite.getFrameHeight(0), (240), 5 * (panelSprite.getFrameHeight(0) + panelSprite.getFrameHeight(1) + 10 / 2));
                drawMenuBackground();
                if (levelMenuMode == 1) {
                    graphics.setClip(0, 0, (240), (320));
                }
            }
            int row = 0;
            // The level info list holds three values per chapter: first level, last level and
            // title string index.
            int level = getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3] + firstVisibleRow;
            int rowY = barSprite.getFrameHeight(0);
            // At most five levels are listed per screen, starting firstVisibleRow levels into the
            // chapter.
            for (; level <= getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3 + 1]
                    && row < 5; ++row) {
                // In state 7 only the selected level is drawn, so the other rows just advance rowY
                // by their height.
                if (levelMenuMode == 7 && level != selectedLevel[currentSlot]) {
                    rowY += sprites[0].getBaseHeight() + sprites[0].getLeading() + sprites[3].getFrameHeight(11);
                } else {
                    boolean highlighted;
                    if (level == selectedLevel[currentSlot]
                            && (levelMenuMode != 7 || (frameCount & 2) != 0)) {
                        highlighted = true;
                    } else {
                        highlighted = false;
                    }
                    int stars;
                    if (levelMenuMode == 0x4 && level == 0) {
                        stars = calculateStars(0);
                        if (blinkPhase != 0) {
                            // This gives -1, which leaves every star slot empty.
                            --stars;
                        }
                    } else {
                        stars = calculateStars(rankTable[currentSlot][level]);
                    }
                    int lastUnlocked = getLastUnlockedLevel(selectedChapter[currentSlot], currentSlot);
                    if (level == selectedLevel[currentSlot]) {
                        drawMenuItem((240) - menuItemSizes[0], rowY, (0x0), 2);
                        if (lastUnlocked >= 1) {
                            sprites[3].drawFrame(61, 12 / 2, rowY + panelSprite.getFrameHeight(0) / 2,
                                    0);
                        }
                    } else {
                        drawMenuItem((240) - menuItemSizes[0], rowY, (0x0), 1);
                    }
                    // Rows up to the section value are drawn plainly. Later rows get a lock icon,
                    // and their text is shifted right by the icon's width.
                    if (firstVisibleRow + row <= lastUnlocked) {
                        // Each level has 6 values in getLevelTable. The first is the name's
                        // string index minus 352.
                        drawBoxedText(highlighted ? 1 : 0, sprites[0], getString(0, getLevelTable(currentSlot)[level * 6] + 352), (240) - menuItemSizes[0] + 30 / 2,
                                rowY + panelSprite.getFrameHeight(0) / 2,
                                (0x4) | (0x2));
                    } else {
                        drawBoxedText(highlighted ? 1 : 0, sprites[0], getString(0, getLevelTable(currentSlot)[level * 6] + 352), (240) - menuItemSizes[0] + 30 / 2 + sprites[3].getFrameWidth(13) + 2 / 2,
                                rowY + panelSprite.getFrameHeight(0) / 2,
                                (0x4) | (0x2));
                        sprites[3].drawFrame(13, (240) - menuItemSizes[0] + 30 / 2,
                                rowY + panelSprite.getFrameHeight(0) / 2 - sprites[3].getFrameHeight(13) / 2, 0);
                    }
                    rowY += panelSprite.getFrameHeight(0);
                    drawMenuItem((240) - menuItemSizes[6], rowY, (0x3), 0);
                    int xStart = (240) -
                            menuItemSizes[6] + 30 / 2;
                    int startY = rowY + (panelSprite.getFrameHeight(3) - sprites[3].getFrameHeight(11)) / 2;
                    // Five star slots: empty frame 12, filled frame 11.
                    for (int count = -2; count <= 2; count++) {
                        sprites[3].drawFrame(12, xStart + (count + 2) * sprites[3].getFrameWidth(11),
                                startY, 0);
                        // Slot n (0 to 4) is filled when the star count is at least n + 1.
                        if (stars >= count + 2 + 1) {
                            sprites[3].drawFrame(11, xStart + (count + 2) * sprites[3].getFrameWidth(11),
                                    startY, 0);
                        }
                    }

                    rowY += panelSprite.getFrameHeight(3) + 10 / 2;
                }
                ++level;
            }

            drawBoxedText(0, sprites[0], (new StringBuffer()).append("CHAPTER ").append(selectedChapter[currentSlot] + 1).toString(),
                    140 / 2, 90 / 2
                            + sprites[3].getFrameHeight(7) / 2,
                    (0x2) | (0x1));
            requestBlinkRedraw();
            sprites[3].drawFrame(7, 280 / 2, 90 / 2, 0);
            sprites[3].drawFrame(9, 0, 90 / 2, 0);
        }
    }

    private static void resetLevelCursor() {
        selectedLevel[currentSlot] = getChapterRanges(currentSlot)[selectedChapter[currentSlot] * 3];
        // State 2 keeps the current menuSelection.
        if (levelMenuMode != 0x2) {
            menuSelection = 0;
        }
        selectionTimer = 0;
        firstVisibleRow = 0;
    }

    private static void requestBlinkRedraw() {
        if (levelMenuMode == 0x7) {
            // In state 7 a partial redraw is requested only while blinkTimer is 0.
            if (blinkTimer == 0) {
                partialRedraw = true;
            } else {
                partialRedraw = false;
            }
        }
    }

    private static void loadSound(int id) {
        // Sound bytes are cached per id, so each "/snd" resource is read once until removeSound
        // clears it.
        if (soundStreams[id] != null) {
            return;
        }
        String filename = (new StringBuffer()).append("/snd").append(id).toString();
        // Mask -1L keeps every entry, and entry 0 is the sound data. clearPack afterwards so the
        // pack is not kept alongside the cached copy.
        loadPack(filename, -1L);
        byte[] soundData = takeEntry(0);
        clearPack();
        try {
            soundStreams[id] = new ByteArrayInputStream(soundData);
        } catch (Exception _ex) {
        }
        setVolume(100);
        System.gc();
    }

    private static void prepareMusic(int soundId) {
        if (!soundOn) {
            return;
        }
        // Only one Player exists at a time, so the previous one is closed first.
        if (musicPlayer != null) {
            musicPlayer.close();
        }
        musicPlayer = buildPlayer(soundId);
        currentMusic = soundId;
    }

    private static void removeAllSounds() {
        // Sound ids 0 to 8 are cleared.
        for (int i = 0; i < 9; i++) {
            removeSound(i);

        }

    }

    private static void removeSound(int id) {
        if (id < 0) {
            return;
        }

        if (soundStreams != null) {
            soundStreams[id] = null;
        }

        // The player is closed only when it belongs to the sound being removed.
        if (id == currentMusic) {
            currentMusic = -1;

            if (musicPlayer != null) {
                musicPlayer.close();
            }

            musicPlayer = null;
        }

    }

    private static boolean isPlaying() {
        if (currentMusic >= 0) {
            try {
                if ((musicPlayer == null) || (musicPlayer.getState() != Player.STARTED)) {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private static void playMidi(final int rate, final int soundId) {
        if (soundId < 0 || soundOn == false) {
            return;
        }
        // While a request is pending, later requests are dropped, so the first one wins.
        if (musicRequested == true) {
            if (requestedMusic != -1) {
                return;
            }
        }
        requestedMusic = soundId;
        audioEnabled = rate;
        musicRequested = true;
    }

    private static Player buildPlayer(int soundId) {
        Player player = null;
        try {
            if (soundStreams[soundId] == null) {
                loadSound(soundId);
            }
            // The stream is rewound so the cached bytes play from the start on every new Player.
            soundStreams[soundId].reset();
            player = Manager
                    .createPlayer(soundStreams[soundId],
                            mimeTypes[soundFormats[soundId]]);
            player.realize();
            Thread.yield();
            // These second calls advance a player whose state did not move yet.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            Thread.yield();
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            Thread.yield();
        } catch (Exception exception) {
        }
        // This is null if createPlayer throws.
        return player;
    }

    private static void stopMidi() {
        if (currentMusic >= 0) {
            try {
                final Player p = musicPlayer;

                if (p != null) {
                    // Only the stored value is reset here. The player's VolumeControl is not
                    // touched.
                    volumeLevel = 100;
                    p.stop();
                    // Rewinding makes the next start play from the beginning.
                    p.setMediaTime(0L);
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void closePlayer() {
        if (soundOn == false) {
            return;
        }

        if (musicPlayer != null) {
            musicPlayer.close();
        }

        musicPlayer = null;
        currentMusic = -1;
    }

    private static void setVolume(final int level) {
        try {
            // volume is stored even when there is no player. A missing VolumeControl ends in the
            // caught exception.
            volumeLevel = level;
            final Controllable controllable = musicPlayer;

            if (controllable != null) {
                final VolumeControl vc = (VolumeControl) controllable
                        .getControl("VolumeControl");
                vc.setLevel(level);
            }
        } catch (final Exception e) {
        }
    }

    private static void rewindPlayer(final long mediaTime) {
        if (currentMusic < 0) {
            return;
        }
        try {
            final Player p = musicPlayer;
            if (p == null) {
                return;
            }

            // This always rewinds to 0.
            p.setMediaTime(0L);
        } catch (Exception e) {
            return;
        }
    }

    static void releaseSounds() {
        // Players are closed before soundStreams is dropped, since removeSound only touches it
        // while it is non-null.
        removeAllSounds();
        musicPlayer = null;
        soundStreams = null;
    }
}
