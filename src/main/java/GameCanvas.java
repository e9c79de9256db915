import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
    private static int[] frameCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    /**
     * Two slots, the same count as completedCounts, completionPercent, inputY, laneOffsets and the
     * two cell tables read below.
     */
    private static int[] cursorIndex = new int[2];
    /**
     * Twenty-five entries, every one between 0 and 23. altOrder holds each entry plus 24, so a
     * change here needs the same change there.
     */
    private static int[] cellIndexMap = {5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
    /**
     * Entry for entry this is cellIndexMap plus 24. For example, 5 becomes 29 and 23 becomes 47.
     */
    private static int[] altOrder = {29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46,
            44, 40, 47};
    /**
     * This is read as 25 records of six ints, the same count as cellIndexMap. Each record's first
     * field runs 0 to 7, and its third field equals or sits close to melodyBaseValues at that
     * index. For example, the record starting 4 carries 214575, which is melodyBaseValues[4].
     */
    private static int[] melodyData = {
            5, 10, 169250, 2, -1, 116, 6, 10, 184250, 0, -1, 150, 4, 10, 214575, 0, -1, 120, 1, 10, 183467, 2, 2, 150,
            3, 10, 194158, 0, 0, 116, 2, 10, 260492, 0, -1, 120, 5, 5, 169250, 0, 1, 100, 6, 5, 184183, 0, -1, 120,
            4, 5, 214578, 2, 7, 100, 1, 5, 183467, 2, 4, 123, 0, 10, 160712, 0, -1, 150, 3, 5, 194500, 0, -1, 120,
            7, 10, 226100, 0, -1, 123, 2, 5, 260492, 2, 3, 150, 5, 1, 169250, 0, 12, 150, 0, 5, 160712, 0, -1, 150,
            6, 1, 184642, 2, -1, 100, 3, 1, 194500, 0, -1, 120, 7, 5, 226117, 0, -1, 120, 1, 1, 183467, 2, -1, 120,
            2, 1, 260492, 2, 3, 150, 6, 1, 184642, 2, -1, 100, 4, 1, 214575, 0, 13, 150, 0, 1, 160712, 0, 9, 120,
            7, 1, 226133, 2, 8, 150};
    /**
     * This uses the same 25-record, six-int layout as melodyData. Several fields differ, so it
     * cannot be treated as a copy of it.
     */
    private static int[] melodyDataAlt = {
            5, 10, 168933, 2, -1, 116, 6, 10, 184158, 0, -1, 150, 4, 10, 217400, 0, -1, 120, 1, 10, 191992, 2, 2, 150,
            3, 10, 194483, 0, 0, 116, 2, 10, 260208, 0, -1, 120, 5, 5, 176359, 0, 1, 100, 6, 5, 184125, 0, -1, 120,
            4, 5, 217400, 2, 7, 100, 1, 5, 191992, 2, 4, 123, 0, 10, 160559, 0, -1, 150, 3, 5, 194483, 0, -1, 120,
            7, 10, 226092, 0, -1, 123, 2, 5, 260208, 2, 3, 150, 5, 1, 176359, 0, 12, 150, 0, 5, 160559, 0, 9, 120,
            6, 1, 184125, 2, -1, 100, 3, 1, 194483, 0, -1, 120, 7, 5, 226100, 0, -1, 120, 1, 1, 191992, 2, -1, 120,
            2, 1, 260208, 2, 3, 150, 6, 1, 184125, 2, -1, 100, 4, 1, 217400, 0, 13, 150, 0, 1, 160559, 0, -1, 150,
            7, 1, 226117, 2, 8, 150};
    private static int[] cursorIndexAlt = new int[2];
    /**
     * Five triples. The first two values of each cover 0–4, 5–9, 10–14, 15–19 and 20–24, and the
     * third runs 26 to 30.
     */
    private static int[] rangeTable = {0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
    /**
     * This starts with the same values as rangeTable but is a separate array, so writes to one
     * never show in the other.
     */
    private static int[] rangeTableAlt = {0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
    /**
     * There are eight values, one for each possible first field (0–7) of a melodyData record.
     */
    private static int[] melodyBaseValues = {160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133};
    private static int frameRate;
    private static int[][] colorTables;
    private static int[] timerPairs;
    private static int[] rangeLimits;
    private static int[] displaySize;
    private static int[] buttonSizes;
    private static int bonusCount;
    private static int currentStage;
    private static int activePlayer;
    private static int[] actionTable2;
    private static int[][] commandTable;
    private static int[] cellSizes;
    private static int[] bonusTable;
    private static int[][] actionTable;
    private static int[][] buttonBoundsB;
    private static int[] laneXOffsets;
    private static int[] laneYOffsets;
    private static Graphics graphics;
    private static boolean gameOver;
    private static int menuState;
    private static boolean continueAllowed;
    private static boolean isShowingLog;
    private static int selectedIndex;
    private static int stepSize;
    private int pendingAction = -1;
    private static long lastFrameTime;
    private static long frameStartTime;
    static long currentTime;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static int keyRow;
    private static int scrollY;
    private static byte[][] sampleBuffers;
    private static FrameSpec[] sprites2;
    private static int sequenceCount;
    private BitmapFont mainSprite;
    static int activeScene;
    static int lastPage;
    private BitmapFont titleSprite;
    private BitmapFont menuSprite;
    private int frameIndex;
    private static boolean pendingReset;
    private Image splashImage;
    private int imageIndex;
    private String titleText;
    private String messageText;
    private static int lives;
    private static int actionCode;
    private static int ammo;
    private int mapWidth;
    private static int difficulty2;
    private static boolean introShown;
    private int currentDisplayIdx;
    private byte[] dataBuffer;
    private BitmapFont[] spriteSet;
    private BitmapFont iconSprite;
    private BitmapFont cursorSprite;
    private BitmapFont frameSprite;
    private BitmapFont arrowSprite;
    private Image overlayImage;
    private BitmapFont hudSprite;
    private static int viewX;
    private static int viewY;
    private static int viewOffset;
    private static int blinkPhase;
    private static int blinkTimer;
    private static boolean showHelp;
    private static int savedCursor;
    private static StringBuffer textBuffer;
    private static int hitCount;
    private static int itemIndex;
    private static int musicVolume;
    private static short[] noteValues;
    private static int scoreValue;
    private static int highScore;
    private static int comboCount;
    private int offsetX;
    private int offsetY;
    private static int[] laneOffsets;
    static int currentSlot;
    private static int levelProgress;
    private static int delayTimer;
    private static BitmapFont sharedSprite;
    static BitmapFont[] sprites;
    private int hudLayerOffset;
    private int cellBaseY;
    private int cellScrollY;
    private int keyState;
    private long stateStartTime;
    private int phaseStep;
    private int[] playerItems;
    private static boolean gameStarted;
    private int[] laneStates;
    private int[] laneTimers;
    private byte[] readBuffer;
    private byte[] writeBuffer;
    private int[] scoreDigits;
    private int animFrame;
    static int gameMode;
    private int targetX;
    private int targetY;
    private int targetIndex;
    private static int menuCursor;
    private static int menuTop;
    private static int[] cursorOffsetX;
    private static int[] cursorOffsetY;
    private static Image backgroundImage;
    private static Graphics backBuffer;
    static int fadeAlpha;
    private int timerCounter;
    private static boolean levelUnlocked;
    static int lastInput;
    private int scoreCountdown;
    private int animTick2;
    private static int[][] itemLists;
    private static boolean hasSaveFile2;
    private String statusText;
    private int shockDelay;
    private int selectedItem;
    private int meterTimer;
    private int bossWidth;
    private int bossHeight;
    private int bossHp;
    private static long pauseStartTime;
    private static long pausedDuration;
    private boolean isBonusMode;
    static boolean debugMode;
    private int tick;
    /**
     * The eight rows stay null until assigned, so a read before loading throws
     * NullPointerException.
     */
    private byte[][] imageBuffers = new byte[8][];
    private int[] imageOffsets;
    private byte[] mapLayer;
    private byte[] objectLayer;
    private byte[] collisionLayer;
    private byte[] eventLayer;
    private byte[] tileFlags;
    private byte[] spawnData;
    private int[] spawnTimers;
    private int spawnIndex;
    private int spawnCount;
    private int spawnDelay;
    private static int waveIndex;
    private int playerX;
    private int playerY;
    private int playerSpeed;
    private int playerDir;
    private int playerState;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    private int comboCounter = 0;
    private int bulletX;
    private int bulletY;
    private int bulletDir;
    static int scoreMultiplier;
    private int enemyX;
    private int enemyY;
    private int enemyType;
    private static int enemyCount;
    private int hurtTimer;
    private long lastHitTime;
    private static int totalScore;
    private int flashTimer;
    private static boolean beatChanged;
    private static int beatIndex;
    private int beatTimer;
    private static int[] beatPattern;
    private int noteIndex;
    private int noteTimer;
    static boolean isPaused;
    static int pauseSelection;
    private static int baseY;
    private static int missStreak;
    private int[] laneHits = new int[5];
    private int judgeIndex;
    private static long judgeTime;
    private static boolean bonusUnlocked;
    private static boolean bonusAvailable;
    private static boolean allowHold;
    private static boolean holdActive;
    private static boolean releaseNeeded;
    private static int bonusEnd;
    private static int bonusStart;
    private static int lastSpawnRow;
    private boolean needsRedraw;
    private static int perfectTotal;
    private static int failTotal;
    private int resultX;
    private int resultY;
    private int resultW;
    private int resultH;
    private boolean resultShown = false;
    private static int bestTime;
    private static int bestScore;
    private static int[] perfectLabels;
    private static int[] itemIds;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossX;
    private static int bossY;
    private static int bossDir;
    private static int bossAttack;
    private byte[] saveData;
    private boolean saveDirty;
    private static boolean loadFailed;
    private int confirmIndex;
    private int pageCount = 1;
    private static int helpPage;
    private static int helpLines;
    private static int helpScroll;
    private static int helpTotal;
    private static boolean clipping;
    private static int[][] rankTable;
    private static int[] completedCounts;
    private static int[] inputY;
    private static BitmapFont[] digitSprites;
    private static int menuScreen;
    private static RecordStore recordStore;
    private static int saveHeaderSize;
    private static int gridOffset;
    private static int saveBufferSize;
    private static boolean hasSaveFile;
    private static int[] completionPercent;
    private static int elapsedTime;
    private static int difficulty;
    private static boolean firstRun;
    private static String playerName;
    private static int checksumAlt;
    private static byte[][] levelChunks;
    private static byte[][] levelData;
    private static short[][] noteTables;
    private static int heldKeys;
    private static int lastPointerY;
    private static int dragX;
    private static int dragY;
    private static int dragDistance;
    private long pressTime;
    private int lastPointerX;
    private int pressedKey;
    private static int releasedKey;
    private static int bonusCounter;
    private static boolean hardMode;
    private static boolean canAdvance;
    private static int phaseCount;
    private static boolean soundOn;
    private static boolean ended;
    private static int lastKeyCode;
    private static int audioEnabled;
    private static int volumeLevel;
    private static Player musicPlayer;
    private static int currentMusic;
    private static ByteArrayInputStream[] soundStreams;
    private static int pauseFlag;

    static {
        int[] stageStarts = {0, 2, 10, 16, 29};
        frameRate = 20;
        colorTables = new int[][]{{2, 4112, 17444, 8256, 8}, {0, 20528, 0, 24672, 0}};
        timerPairs = new int[]{0, 5000, 1, 5000};
        rangeLimits = new int[]{0, 6};
        int[] layoutValues = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169,
                51, 70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88,
                238, 157, 116, 6, 234, 1};
        displaySize = new int[]{120, 195, 120, 320};
        buttonSizes = new int[]{30, 50, 30};
        bonusCount = 20;
        currentStage = 0;
        activePlayer = 0;
        // These are pairs. The second value of each runs 0 to 4 in order, one per lane of
        // laneXOffsets.
        actionTable2 = new int[]{515, 0, 509, 1, 544, 2, 517, 3, 519, 4};
        commandTable = new int[][]{{-1, 152, 0, 4, -1, 7, 4, 48, -1, 11, 13, 9, 17, 10, 14, 13, -1}, {0, 489, 1}, {4, 344, 2},
                {2, 16, 15}, {0, 220, 3, 233, -1, 232, -1}, {2, 15, 4}, {-1, 91, 5}, {0, 107, 6}, {3, 107, 7},
                {-1, 104, 8}, {11, 350, 9}, {12, 162, 10, 163, -1, 164, -1, 165, -1}, {2, 260, 12, 80, -1, 77, -1},
                {0, 11, 11}, {0, 10, 13}, {17, 9, 14}, {-1, 134, 16}, {0, 9, 0, 49, -1, 56, -1}, {-1, 134, 17}};
        // Nineteen pairs, the same count as the rows of commandTable. Two of the pairs are all
        // zero.
        cellSizes = new int[]{240, 17, 240, 17, 240, 16, 78, 13, 240, 49, 0, 0, 240, 36, 240, 110, 240, 12, 0, 0, 150, 12, 240,
                32, 240, 101, 240, 40, 240, 60, 240, 58, 240, 101, 240, 18, 240, 70};
        // 16777215 is 0xFFFFFF and 10616832 is 0xA20000; both fit the 24-bit colour range.
        bonusTable = new int[]{16777215, 0, 10616832};
        // Five rows, one per entry of laneXOffsets. The second and fourth values are 160 and 284
        // in every row.
        actionTable = new int[][]{{76, 160, 32, 284}, {97, 160, 74, 284}, {120, 160, 120, 284}, {141, 160, 166, 284},
                {163, 160, 208, 284}};
        // Five rows, matching actionTable. The second and fourth values are 95 and 176 in every
        // row.
        buttonBoundsB = new int[][]{{51, 95, 24, 176}, {79, 95, 70, 176}, {88, 95, 88, 176}, {97, 95, 106, 176},
                {124, 95, 152, 176}};
        // There are five lanes, laid out symmetrically about 0. laneYOffsets, actionTable,
        // buttonBoundsB and laneHits all have five slots to match, so the count must change
        // everywhere at once.
        laneXOffsets = new int[]{-92, -47, 0, 47, 92};
        laneYOffsets = new int[]{0, -25, 0, 25, 0};
        graphics = null;
        stepSize = 10;
        lastFrameTime = 0L;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        scrollY = 0;
        sampleBuffers = new byte[1][];
        // Elements stay null until filled; only the array itself is allocated here.
        sprites2 = new FrameSpec[40];
        pendingReset = true;
        lives = 0;
        actionCode = 0;
        ammo = 0;
        difficulty2 = 1;
        introShown = false;
        blinkPhase = 0;
        showHelp = false;
        savedCursor = -1;
        hitCount = 0;
        itemIndex = 0;
        musicVolume = 0;
        int[] textIds = {352, 353, 354, 355, 356, 357, 358, 359, 360};
        laneOffsets = new int[]{0, 61};
        currentSlot = 0;
        delayTimer = -1;
        sprites = new BitmapFont[27];
        gameStarted = false;
        menuCursor = 0;
        cursorOffsetX = new int[]{0, 18, 36, 18, 0};
        cursorOffsetY = new int[]{17, 35, 37, 35, 17};
        backgroundImage = null;
        backBuffer = null;
        levelUnlocked = false;
        itemLists = new int[][]{{50, 51, 52, 53, 54, 55}, {57, 58, 59, 60}};
        hasSaveFile2 = true;
        isPaused = false;
        baseY = -1;
        missStreak = 0;
        bonusUnlocked = false;
        bonusAvailable = false;
        allowHold = false;
        bonusEnd = 0;
        bonusStart = 0;
        lastSpawnRow = -1;
        bestTime = 0;
        perfectLabels = new int[]{723, 517};
        itemIds = new int[]{615, 516, 517};
        bossTimer = 0;
        clipping = false;
        completedCounts = new int[2];
        inputY = new int[2];
        menuScreen = 0;
        // save layout offsets are derived from the sizes of the two cell tables
        saveBufferSize = (gridOffset = (saveHeaderSize = 32 + (getCellTable(0).length + getCellTable(1).length) / 6) + ((getCellTable(0).length + getCellTable(1).length) / 6 << 2)) + 192;
        hasSaveFile = false;
        completionPercent = new int[2];
        elapsedTime = 0;
        difficulty = 0;
        firstRun = true;
        new Random(System.currentTimeMillis());
        levelData = new byte[1][];
        noteTables = new short[1][];
        bonusCounter = 0;
        hardMode = false;
        canAdvance = false;
        soundOn = true;
        ended = false;
        lastKeyCode = -2;
        currentMusic = -1;
        soundStreams = null;
    }
}
