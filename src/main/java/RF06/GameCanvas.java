/*
 * Drives the whole game from a single canvas. run() repaints about every 90 ms, and each paint()
 * dispatches on screenState to loading, intro, menu, gameplay, status, detail and splash screens.
 * Screens change only through enterScreen, which also resets the per-screen frameCounter that
 * every screen uses to time its animation. Nearly all state is static and shared with other
 * classes of the game, so calls must come from the paint thread. paint() drops re-entrant calls
 * through the painting flag. The gameplay screen runs a fixed order each frame: timer, world,
 * camera, view, sprites, HUD, hints and layers.
 */
package RF06;

import SellaNia.GloftJ071;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Output of fromIso and toIso; callers read these right after the call.
     */
   /**
    * Output of toIso and fromIso, which both overwrite isoX and isoY, so read these right after
    * the call.
    */
   public static int isoX = 0;
   /**
    * Cleared only by shutdown(); run() then leaves its loop and tears down the launcher.
    */
   private static boolean gameLoopActive = true;
   /**
    * Counts paints on screen 4, so Team.pauseUntil is compared against it in frames, not
    * milliseconds.
    */
   public static long elapsedTime = 0L;
   public static long repaintCount = 0L;
   public static boolean isActive = true;
   /**
    * Milliseconds accumulated across consecutive screen-4 paints; passing 60000 triggers
    * shutdown().
    */
   static long pauseElapsed = 0L;
   static long lastPaintTime = 0L;
   /**
    * True when the previous paint was on screen 4, so time spent on other screens is never added
    * to pauseElapsed.
    */
   static boolean inGameplay = false;
   /**
    * Re-entry guard: a paint() that arrives while another is still running is dropped.
    */
   static boolean painting = false;
   static byte[][] cupBytes;
   static int[][] charMap;
   static int[] cupWidths;
   static int[] cupShifts;
   static int[][] palette;
   private static int cursorCol;
   private static int curRow;
   private static int maxCol;
    /**
     * Row and column of each confirmed pick, stored as pairs at index 2*selectionCount and
     * 2*selectionCount+1 so that a back step can return the cursor to where that pick was made.
     */
   private static int[] selectionHistory = new int[4];
   public static int menuScreen = 101;
   private static int menuState;
   private static int gameMode;
   private static int variant = 0;
   private static Image tileImage;
   private static Image arrowImage;
   private static Image barImage;
   private static Image arrowImage2;
   private static Image fontImage;
   private static Image backImage;
   private static Image barFillImage;
   private static Image backgroundImage;
   private static Image cursorImage;
   private static Image arrowImage3;
   private static Image backImage2;
   private static Image bannerImage;
   private static Image highlightImage;
   private static Image headerImage;
   private static Image[] splashImages = new Image[2];
   private static Image cursorImage2;
    /**
     * Indexed as font * 4 + idx for the base glyph strips; the accent strips for the same font and
     * idx sit 8 entries further on.
     */
   private static Image[] glyphImages = new Image[16];
   static Graphics backBuffer;
   static Graphics barFillGraphics;
   static Graphics iconGraphics;
   private static boolean pendingReturn = false;
   private static int lastState2 = 101;
   private static int levelIndex = 1;
    /**
     * Copies of levelIndex and moveX, taken when screen 102 goes back to screen 120.
     */
   private static int savedCursorTemp = 1;
    /**
     * The two current picks. In boardMode 0 they are entry ids; in the other modes they are slot
     * positions that are looked up in altData.
     */
   private static int[] iconIndexes = new int[2];
    /**
     * Entry marked for a swap on screen 105, or -1 when no entry is marked.
     */
   static int dragIndex = -1;
   static boolean compactMode;
   static int scrollY2;
    /**
     * Position map for tile rows. Indexes 0 to 10 are the main list and 11 to 15 the reserve rows.
     * A value below 11 names a main-list tile, and collectTiles adds 20 to mark a reserve row as
     * collected.
     */
   public static byte[] tileData = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Filled by collectTiles. Entries 0 to 2 hold reserve rows that received a main-list tile, and
     * entries 3 to 5 hold main rows that received a reserve tile.
     */

    /**
     * Unit numbers, read at indexes offset by 3 - totalCount, so the entries in use end at index 2
     * (or at index 5 when drawOrderList is given j = 3).
     */
   public static byte[] orderList = new byte[]{-1, -1, -1, -1, -1, -1};
   public static int baseCount = 3;
   public static int totalCount = GameCanvas.baseCount;
   private static String scrollText;
   public static int listTop2 = 0;
   public static Image logoImage;
   public static int highlightFlag = 0;
   /**
    * Decides whether menu loading builds the scoreboard image and which screen it ends on.
    */
   private static boolean imagesLoaded = true;
   static byte[][][] gridData;
    /**
     * Indexed by frameCounter / 15, so frameCounter must stay below 15 * length.
     */
   /**
    * Three distinct level picks made when screen 6 is entered.
    */
   private static int[] levelIndices = new int[3];
   public static int maxItems = 0;
   private static int panelBottom;

    /**
     * Two colors that alternate on the stripes of the mini pitch, picked by k % 2.
     */
   public static final int[] stripeColors = new int[]{748054, 2327587};

    /**
     * Scratch corner arrays shared by drawArrowPair and drawRotatedQuad; each call overwrites
     * entries 0 to 3, so they need at least four entries.
     */
   public static int[] polyX = new int[5];
   public static int[] polyY = new int[5];
   public static int glowColor = 16755370;
   public static int cycleCount = 5;
   private static boolean hardMode = false;
   private static int difficulty = 0;
   public static int currentSetting;
    /**
     * Preset on screen 107, from 0 to 4, each mapping to a fixed left/right weight pair. Preset 2
     * confirms with pendingX and pendingY instead of the weights.
     */
   private static int settingIndex = 2;
    /**
     * Two weights on screen 107. Every branch that changes one sets the other so that they add up
     * to 10; on confirm they are turned into Team.homeTeam.y and z.
     */
   private static int leftWeight = 5;
   private static int rightWeight = 5;
   public static String[] hints = new String[2];
   public static int awayFormation = 0;
   private static final Font smallFont = Font.getFont(64, 0, 8);
   public static int nextScreen = 56;
   public static int offsetX = 8;

	/**
	 * Resume position handed to the home team when setupMatch runs with playerCount 2.
	 */
   private static int pendingX = -4;
   private static int pendingY = 8;
   public static int mode;
   public static long elapsedMillis;
   private static long lastTickMillis;
   public static int elapsedMinutes;
   public static int alpha;
   public static int lastSecondsShown;
   public static int counter;
   private static boolean blink;
   private static int keyA;
   private static int keyB;
   protected static int cameraY;
   private static int velocityX;
   private static int velocityY;
   private static boolean forceSnap;
   private static boolean targetIsActor;
   private static int targetX;
   private static int targetY;
    /**
     * In 8.8 fixed point as pan steps for mode 2; in modes 0 and 1 they hold a plain pixel gap
     * that dampStep uses as its base speed.
     */
   private static int stepX;
   private static int stepY;
   private static int stepCount;
   private static int startX;
   private static int startY;
   public static boolean cameraAtTarget;
   private static byte[] dataBlock;
   private static Image backBuffer2;
   private static Graphics backGraphics;
   private static Image smallImage;
   private static Image largeImage;
   private static boolean firstDraw;
    /**
     * Inclusive tile bounds held in the back buffer, so renderView can draw only the columns and
     * rows that changed.
     */
   private static int dirtyLeft;
   private static int dirtyTop;
   private static int dirtyRight;
   private static int dirtyBottom;
   static long nextCameraTime = 0L;
    /**
     * Flat (x, y) pairs chosen by index in updateCameraTarget; indexes reach 31, so at least 64
     * entries.
     */
   static final short[] cameraPresets = new short[]{
      779,
      229,
      796,
      229,
      827,
      214,
      606,
      679,
      620,
      713,
      639,
      727,
      670,
      726,
      702,
      746,
      717,
      743,
      766,
      760,
      829,
      774,
      996,
      758,
      2276,
      346,
      2211,
      247,
      2165,
      232,
      2148,
      215,
      2084,
      199,
      2067,
      200,
      1701,
      86,
      1684,
      71,
      1651,
      55,
      1605,
      39,
      1587,
      39,
      1526,
      8,
      123,
      455,
      91,
      456,
      91,
      520,
      106,
      553,
      140,
      553,
      174,
      569,
      190,
      567,
      237,
      601
   };
    /**
     * Parallel arrays of 60 particles, indexed together in initParticles and updateParticles.
     */
   /**
    * Parallel per-particle arrays, with index i in each describing the same particle among 60.
    */
   static final short[] particleX = new short[60];
   static final short[] particleY = new short[60];
   static final byte[] particleFallSpeed = new byte[60];
   static final byte[] particleDriftSpeed = new byte[60];
   static int lastState = 0;
   static final int[] particleColors = new int[60];
   private static int spawnCounter;
   static boolean specialMode = false;
   public static boolean overlayVisible = false;
   private static boolean skipHud = true;
   public static int barX = 6;
   public static int barY = 172;
   public static int barMiddle = 92;
   public static int barTop = 18;
   public static int barRight = 88;
   public static int barBottom = 80;
   public static int barWidth = 30;
   public static int barHeight = 238;
   private static int barFrame = 0;
   private static int barPhase = 0;
   public static long idleStart = 0L;
   public static boolean logging = false;
   private static boolean overlayActive = true;
   public static boolean overlayOn = true;
   private static boolean hintsOn = true;
   static byte[][] lineSpacingTable;
    /**
     * Height in pixels of one glyph row in a font strip, which is also the height of the clip for
     * a line of text.
     */
   static final byte[] lineSpacing = new byte[]{10, 5};
   static final byte[] letterSpacing = new byte[]{0, 1};
   static final byte[] spaceWidth = new byte[]{6, 3};
   static final byte[] clipHeight = new byte[]{3, 3};
   static final byte[] clipWidth = new byte[]{11, 4};
    /**
     * For each accented letter, its base capital as a character code; subtracting 65 gives the
     * extraByteTable and strip row index.
     */
   static final byte[] charOrder = new byte[]{65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78};
   static final byte[] accentOffset = new byte[]{0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3};
    /**
     * True draws the accent in a clipHeight band above the line; false draws it in a band just
     * below the line.
     */
   static final boolean[] accentFlags = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true};
   public static int barFill = 0;
   public static boolean barDirection = true;
   public static int dragStart = 8;
   public static int scoreA = 184;
   public static boolean barVisible = false;
   private static short[] ringBuffer;
   public static int queueHead;
   public static int queueTail;
   public static int replayHead;
    /**
     * Staging record: slot 0 and the last slot hold the record length, slots 1 and 2 the camera,
     * then four shorts per sprite.
     */
   private static short[] eventBuffer = new short[228];
   private static int queueLength;
   public static boolean replaying = true;
   public static boolean replayFlag = false;
    /**
     * Indexed by floorLog2 of a key bit: elapsedTime of that key's latest press.
     */
   private static long[] keyTimes = new long[14];
    /**
     * Time between the latest two presses of the key in that slot, read by isKeyTapped.
     */
   private static long[] keyDurations = new long[14];
   private static int hideTick = 0;
   private static int keysPrev = 0;
   public static int playerCount;
   private static Random random = new Random();
   public static int dragStartY = 365;
   public static byte[] stateBytes;
   public static int cursorY2 = 10;
   public static int boardWidth = 0;
   public static int boardHeight = 1;
   public static int marginY = 2;
   public static int colorCount = 3;
   public static int pendingState = 4;
   public static int timeLeft = 5;
   public static int lastPressed = 6;
   public static int cursorSlot = 7;
   public static int cardIndex = 8;
   public static int selectedCard = 9;
   public static short[][] hitCounts = new short[2][cursorY2];
    /**
     * Read as 5-byte entries, one per goal: team, player id, credited team, then minute, where -1
     * and -2 are shown as "--".
     */


    /**
     * Move log of 5-byte slots, filled by enqueueMove at the slot given by the sum of both sides'
     * delays minus one; slots at 100 or above are never written.
     */
   private static byte[] commandQueue = new byte[500];
   static byte[] dataBlob;
   private static String[] labels = new String[72];
   static String[] playerNames = new String[2];
   public static String[][] cellNames = new String[2][16];
   public static String[] labelNames = new String[11];

    /**
     * Per side, four values unpacked from one byte in loadRecord, each stored as 3 minus a 2-bit
     * field.
     */
   public static byte[][] cellFlags = new byte[2][4];
    /**
     * Ten bytes per tile row. Bytes 0 to 3 feed the arrow and wedge values, byte 4 picks the icon
     * frame, byte 7 the label for rows past 10, and byte 8 is the id matched against goal entries.
     */


    /**
     * Per-slot bytes; drawMenuGrid reads slot k's kind at index k * 10 + 7, so slot 15 reads index
     * 157.
     */


    /**
     * Cell attributes, 160 bytes per side and 10 bytes per cell, so side n cell i starts at n *
     * 160 + i * 10; loadCells fills offsets 0 to 9 and loadRecord then overwrites offset 9 with a
     * palette id.
     */

    /**
     * Records of 10 bytes per cell: cell i starts at i * 10, and cellLabel and drawOrderList read
     * offsets 0, 2, 3, 5, 6 and 7 of each record.
     */
   public static byte[] cellData = new byte[320];
    /**
     * An entry of -1 or -2 selects white instead of a palette colour.
     */


    /**
     * Per side, the colour byte chosen in loadRecord, or -1 (side 0) or -2 (side 1) in its special
     * case.
     */
   private static byte[] paletteIndex = new byte[2];
   private static boolean soundEnabled;
   public static int moveX2;
   public static int moveY2 = 0;
   public static int moveCount2;
    /**
     * Minutes per level index. Screen 102 multiplies the chosen entry by 60000 to get
     * levelDurationMillis.
     */
   private static final byte[] speedSteps = new byte[]{3, 5, 7, 10, 20};
   private static int levelDurationMillis = 300000;
   private static boolean showHints = true;
   private static boolean showMoves = true;
   public static final byte[] blobData = new byte[693];

    /**
     * Rows per cell; byte 0 is set by loadCellStates and bytes 5 and 6 hold a 16-bit value, high
     * byte first, that recordExchange adds to and subtracts from.
     */

  /**
   * One row per slot with seven columns: 0 holds a value copied from dataBlob, 1 accumulates 3 or
   * 1 per result, 2 to 4 count results by type, and 5 is read as a short when ranking.
   */
   private static byte[][] cellState = new byte[32][7];
    /**
     * Maps a slot position to the entry id placed in it. When a pick is made, the slots are
     * searched linearly for an id.
     */

  /**
   * Maps each slot to its symbol; -1 marks an empty slot after a random draw in shuffleSymbols.
   */
   private static byte[] altData = new byte[32];
  /**
   * Start index in pairBuffer of each knockout round; the current round reads pairs at rowOffsets[round
   * - 3] and writes winners at rowOffsets[round - 2].
   */
   private static final byte[] rowOffsets = new byte[]{0, 16, 24, 28, 30};
    /**
     * Indexed by 7 - round (4 down to 1 for rounds 3 to 6); gives how many entries of pairBuffer
     * screen 111 searches in the current round.
     */
   static final short[] powersOfTwo = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
    /**
     * Slot order for rounds 3 to 6. Entries at an even index and the odd index after it are
     * paired, and the row for each round starts at rowOffsets[round - 3].
     */


    /**
     * Read from rowOffsets[timeout - 3] onward by drawSlotIcons, each entry being an index into
     * altData.
     */

  /**
   * Holds group qualifiers at offset 0 or 16, chosen by variant2, and each knockout round's
   * winners in the segment starting at the next rowOffsets entry.
   */
   private static byte[] pairBuffer = new byte[32];
   private static byte[] symbolPool = new byte[56];
   private static int animCounterA = 0;
   private static int animCounterB = 0;
   private static int animCounterC = 0;

    /**
     * Exchange log of 4-byte records: first cell, second cell, first cell's count, second cell's
     * count; cellCount gives the next free record.
     */

  /**
   * Current fixtures, four bytes per fixture with the two slot indexes in the first two bytes;
   * unused bytes hold -1.
   */
   private static byte[] cellBuffer = new byte[64];
   private static int pendingSteps = 0;
   private static boolean hasAlternate;
   private static int roundType;
    /**
     * One bit per entry id from 32 to 55, at bit id - 32. The bit is cleared when that entry is
     * shown on screen 130.
     */


    /**
     * beginSelection clears the bit k, from 16 to 23, that matches the first set flag it finds.
     */
   private static int bitmask = 16777215;
   private static boolean aiEnabled;
   private static byte[] rankOrder;
   public static int levelIndex3 = 0;
    /**
     * Three counters per entry id, at 3*id, 3*id+1 and 3*id+2. Screen 106 increments one of them:
     * the first when Team.homeTeam.score is larger, the second on a tie, the third otherwise.
     */
   private static byte[] winCounts = new byte[236];
   private static byte[] choiceLog = new byte[14];
   private static boolean cheatEnabled;
   private static boolean debugMenuOpen;
   private static boolean hidden;
   private static boolean wasHidden;
   /**
    * Current screen id, set only through enterScreen so that frameCounter is reset with it.
    */
   /**
    * Read by loadPackedImage: on screen 5 existing palette rows are reused instead of reallocated,
    * and on screens 5 and 6 the palette is kept after decoding.
    */
   public static int screenState = 1;
   /**
    * Frames painted since the last enterScreen, incremented once at the end of each paint().
    */

    /**
     * Serves as the progress value for the status and detail panels, where 0 means nothing is
     * drawn; drawDetailPanel also divides it by 15 to pick a level and by 3 to pick a caption.
     */
   /**
    * Step selector for both loaders; only odd values do work, and the caller must advance it
    * between calls.
    */
   public static int frameCounter = 0;
   static long lastFrameTime;
   private static boolean portrait;
   static int detailLevel;
   static byte[][] cupPixels;
   static int[][] cupPalettes;
   static int[] cupPaletteSizes;
    /**
     * Allocated as a fresh 2886-int array each time screen 125 or 113 is entered.
     */
   /**
    * Output buffer for decoded pixels, shared by every loadPackedImage call; its length must cover
    * width times height of each image decoded while it is allocated.
    */
   static int[] bufferRows;
   private static int[] tempValues;
   private static Image mainMenuBackgroundImage;
   private static Image iconImage;
   private static Image stripImage;
   private static Image progressBarImage;
   private static Image hudImage;
   private static Image smallIconImage;
   private static Image scrollingImage;
   static Graphics stripGraphics;
   static Graphics progressBarGraphics;
   static Graphics bufferGraphics;
   public static int matchState;
   public static boolean loadingResources;
   public static int ownFormation;
   public static int enemyFormation;
   private static Image smallCursorImage;
   private static Graphics smallCursorGraphics;
   private static Image goalImage;
   static int auxValue;
   public static int selectedIndex;
   public static int pauseCountdown;
   static byte[] zipResources;
   public static int lastPlayerIndex = 2;
    public static int isoY;
    static long frameTime;
    /**
     * Grid read as boardCells[row][col]. A value of -1 marks a position the cursor on screen 103
     * does not stay on; other values are entry ids passed to isLocked and place.
     */
    public static byte[][] boardCells;
	/**
	 * Column and row of the cursor; neither is read by any method here.
	 */
    /**
     * Row and column of the selection cursor on screen 103. The column wraps between curRow and
     * maxCol, and the row stays between 0 and 3.
     */
    private static int cursorRow;
    /**
     * Screen shown after screen 130 is confirmed; the code that opens screen 130 sets it to 115 or
     * 111.
     */
    private static int pendingReturnScreen;
    /**
     * Entry id shown on screen 130. Its bit in bitmask is cleared at the same moment this is set.
     */
    private static int pendingPiece;
    private static int competitionMenu;
    public static int level;
    /**
     * Number of picks confirmed on screen 103, from 0 to 2. It also selects which element of
     * iconIndexes and which pair in selectionHistory the cursor writes.
     */
    private static int selectionCount;
    /**
     * First visible row of the 16-entry list on screen 105, kept between 0 and 5.
     */
    static int listTop;
    public static int moveCount;
    private static boolean hasPlayed;
    private static boolean humanFirst;
    /**
     * Combined choice from 0 to 3 on screen 104. Its quotient by 2 becomes the third argument of
     * place for the first pick, and its remainder by 2 does the same for the second pick.
     */
    public static int cursorIndex;
    public static boolean busy;
	/**
	 * Holds 0 or 1 and is added to 80 to choose the dialog string, strings[80] or strings[81], on
	 * screens 53 and 124.
	 */
    /**
     * Set to 1 when screen 124 is opened from screen 101. Screen 124 then calls shutdown instead
     * of clearSave.
     */
    private static int hasSavedGame;
    public static int homeFormation;
    private static boolean needsRedraw;
    public static int pieceCount;
    public static int animFrame;
    public static int activeColor;
    public static int highlightColor;
    public static int colorFilter1;
    public static int dragStartX;
    public static int fontSize;
    public static int formationCount;
    public static int dragColor;
    public static int moveX;
    public static int savedScrollTemp;
    public static int orderMode;
    private static boolean showMarkers;

    /**
     * Passed to drawSlotIcons as its timeout; reset and beginSelection set it back to 0.
     */
    /**
     * Round counter. Rounds 0 to 2 use fixed arithmetic pairings within groups of four slots,
     * rounds 3 to 6 read pairBuffer, and 7 ends the bracket. Outside boardMode 1 it counts rounds
     * up to boardSize - 1.
     */
    private static int round;
    private static int nextSlot;
    /**
     * Last result: 3 when Team.homeTeam.score is larger than Team.awayTeam.score, 2 when they are
     * equal, 1 otherwise.
     */
    private static byte defaultResult;
    private static int boardSize;
    private static int groupIndex;
    private static int boardMode;
    /**
     * 0 during the first AI bracket. Screen 113 sets it to 1 when it rebuilds a 32-slot bracket.
     */
    private static int phase;
    private static int finishFlag;
    /**
     * Horizontal offset of the scrolling name in the screen 105 ticker. drawBoard raises it by 2
     * on each frame and wraps it to a negative start once the text has fully passed.
     */
    static int scrollX2;
    /**
     * Frame counter for the screen 105 ticker. Frames up to 5 draw the growing line, and later
     * frames draw the scrolling text.
     */
    static int animFrame2;
    public static boolean dirty;
    /**
     * Top y of the upward-scrolling text in drawMessage. It drops by 2 per draw and restarts at
     * 170.
     */
    private static int statusY;
    public static byte buttonState;
    private static boolean hasPlayed2;
    private static int chosenIndex;

    /**
     * Target of every helper that takes no Graphics argument; drawHeader draws to its argument,
     * but the footer it calls always goes here.
     */
    private static Graphics screenGraphics;

    static long updateTime;

    /**
     * While false, the row flagged in drawItemList also shows invitedImage beside its text.
     */
    private static boolean dirty2;

    /**
     * Text table; drawItemList reads entries from idx onward, and drawDirectionArrows reads
     * entries 59 to 64.
     */
    public static String[] strings;

    private static int[] buffer;
    /**
     * drawWrappedText treats the values 119, 121, -1 and 113 specially, and drawSelectableList
     * treats 120 specially.
     */
    /**
     * Current screen id; helpers compare it with 101, 105, 107, 109, 114, 120, 128 and 132 to pick
     * their variant.
     */
    public static int screenState2;

    public static int animState;

    /**
     * First row of the three-row window that drawItemList shows on screen 101.
     */
    public static int scrollOffset;

    private static Image invitedImage;

    /**
     * Strip image with 16-pixel bands; drawItemList shifts it up by 16 for unselected rows so a
     * different band shows through the 16-pixel clip.
     */
    private static Image backgroundImage2;

    private static boolean showExit;
    /**
     * Highlighted row of drawSelectableList; rows are 17 px tall.
     */
    /**
     * Marker index from 0 to 15 drawn with the animated sequence 19 on screen 105; when it equals
     * dragIndex the cursor look wins, because it is tested first.
     */
    private static int cursor;
    /**
     * Animation step shared by the banner, timer row and countdown panel; only drawSlideBanner
     * increments it, once per call.
     */
    /**
     * Step counter shared by drawScrollTicks and drawSlideBar, incremented on every drawing call
     * and zeroed by resetScrollState.
     */
    public static int animStep;

    public static int slideX;

    /**
     * Cycles 0, 1, 2, 3, 0 and advances only when a selected row is drawn, which makes the
     * selection slice and the invitedImage jiggle.
     */
    public static int animFrame3;

    /**
     * Horizontal scroll position of the background, from 0 to 224; it wraps to 0 on reaching 225.
     */
    public static int backgroundScroll;

    /**
     * Runs 1 to 80 and back to 1; it picks the angleTable row (pulse % 8) and the blink of the
     * marker center.
     */
    public static int pulse;

    /**
     * Rows of x and y offsets from the background's origin, picked by moveCount or by an altData
     * value.
     */
    public static short[][] pointTable;

    /**
     * Rows of two values scaled by 10000; drawRotatedQuad only ever uses rows 0 to 7.
     */
    public static short[][] angleTable;

    public static int queuedState;

    /**
     * When 0, drawSlotIcons draws 32 icons in its first mode, otherwise 16.
     */
    private static int variant2;

    private static int pauseTimer;
	static Graphics offscreenGraphics;
	// frame counter of the current screen
	private static int cursorBase;
	/**
	 * cardIndex above shifts every element of the replay control bar horizontally by the same
	 * amount.
	 */
	public static int slideWidth;
	public static int slideHeight, slideBaseX, slideBaseY;
	public static int levelIndex2;
    /**
     * 0 follows the puck carrier or chaser automatically, 1 follows followTarget, 2 pans in a
     * straight line to targetX/targetY.
     */
    private static int       followMode;
    private static Sprite    followTarget;
    /**
     * Extra sideways drift added to every particle until lastState counts down again.
     */
    static int           bonus;
    private static boolean firstRun = true;
    /**
     * Compared with turboEndTick and Player2.shotBarUntil, and its parity picks the turbo flash
     * color.
     */
    public static long tick = 0L;
    public static int stage = 1;
    /**
     * Drives the clock blink: while clockBlinking is set in phase 0, the digits are hidden
     * whenever blinkCounter % 10 is below 5.
     */
    public static int blinkCounter = 0;
    /**
     * When set, drawScene updates the entities after drawing them, so rendering and simulation
     * step together.
     */
    public static boolean drawingWorld;
    private static boolean suspended;
    public static int selection;
    private static Image rinkImage;
    public static int periodIndex;
    public static int periodMinutes;
    private static boolean clockBlinking;
    /**
     * Top-left corner of the 176×220 view in map pixels, clamped to 0..keyA and 0..keyB.
     */
    /**
     * Camera offset passed to every updateScreenPosition and draw call in this class.
     */
    protected static int cameraX;
    /**
     * Counts calls since drawScene last updated the puck; reset to 0 on each puck update.
     */
    private static int puckUpdateCounter;
    static boolean goalAnimation;
    public static boolean bannerAnimating;
    /**
     * Cleared at the start of every non-menu drawHudOverlay call and set only by the phase switch,
     * so the score and meters appear only in phases that ask for them.
     */
    private static boolean drawHud;
    public static String caption;
    /**
     * Last banner position computed by drawIntroBanner; it persists between frames, so from timer
     * 21 to 34 the banner stays where the slide-out left it.
     */
    private static int bannerX;
    private static int turboWidth;
    /**
     * Set to tick + 300 when turbo starts; once tick reaches it, turbo ends and the team's charge
     * drops to 0.
     */
    public static long turboEndTick;
    public static boolean turboActive;
    private static boolean effectsEnabled;
    /**
     * indicatorEnd and indicatorTime drive a 45-step interpolation of the indicator's y in
     * drawScene.
     */
    public static int indicatorEnd;
    public static int indicatorTime;
    public static boolean showIndicator;
    /**
     * Indexed [font][charIndex]: 0-25 are letters, 26-35 digits and 36 onward the punctuation in
     * the order of the punctuation lookup string.
     */
    static byte[][] extraByteTable;
    public static int barLeft;
    public static int slideStep;
    public static int dragY;

    /**
     * Ring of 2580 shorts holding recorded frames back to back; each record starts and ends with
     * its own length, so it can be walked forward from its first slot or backward from its last.
     */
    private static short[] shortBuffer;
    /**
     * Ring index of the oldest kept record; commitEventQueue moves it past whole records to free
     * space, and stepping back stops here.
     */
    public static int menuCursor;
	/**
	 * Replay end position; screen 50 compares it with stateTimer (current position) and
	 * menuCursor (start position), all on a scale that wraps at 2580.
	 */
    /**
     * Ring index where the next record is written, one past the newest record; forward replay ends
     * when stateTimer reaches it.
     */
    public static int timerA;
    /**
     * Replay read position in shortBuffer, moved by whole record lengths in either direction.
     */
    public static int stateTimer;
    /**
     * Set by the first commit; while false, the free-space formula sees the whole buffer as empty.
     */
    public static boolean queueWrapped;
    /**
     * Forward steps taken minus steps back; stepping back refuses to go below zero.
     */
    private static int replayDepth;
    private static int keysDown;
    /**
     * Bits that became set between the last two updateKeyStates calls.
     */
    private static int keysHeld;
    /**
     * Bits that became clear between the last two updateKeyStates calls.
     */
    private static int keysReleased;
    /**
     * Flipped on every drawRadar call so the markers alternate colours.
     */
    private static boolean radarToggle;
    public static byte[] formData;
    static long timeStamp;

    /**
     * Audio players; loadSounds fills the low indexes from s.bin and loadMusic puts the music in
     * index 12.
     */
    private static Player[] players;

    /**
     * Index of the last player started by playSound; stopPlayer and the interrupt test in
     * playSound read it.
     */
    private static int currentPlayer;
    /**
     * Slot holding the player's own pick. groupIndex is this slot shifted right by 2.
     */
    /**
     * When one cell of an exchange equals this value, recordExchange uses the two sides' delays
     * instead of random counts.
     */
    private static int highlightSlot;

    private static int cellCount;
  /**
   * Entry [i][j] with i < j gives the round in which slot i meets slot j; the diagonal and lower
   * half stay 0.
   */
  private static byte[][] latinSquare;
  /**
   * Number of keys of the cheat sequence matched so far, from 0 to 4.
   */
  private static int cheatStep;
    private static boolean initialized;
    static long startTime;
    public static int mapCursorX;
    /**
     * Marquee position: refreshScrollText moves it left 3 px per call and wraps it back to 136.
     */
    private static int scrollX;
    /**
     * Width returned by the last drawText call in refreshScrollText; the parameter of the same
     * name in drawSelectableList hides this field inside that method.
     */
    private static int textWidth;
    /**
     * One-shot flag: drawStatusPanel repaints its background and title only on the call where this
     * is set, then clears it.
     */
    private static boolean pendingRefresh;
    /**
     * How far the banner lines have closed in; drawSlideBanner adds 3 per step from step 18
     * through step 22.
     */
    public static int scrollStep;
    /**
     * Per-level list of 8-byte sprite records: byte 0 is the sprite index, bytes 1 and 4 start
     * short values, byte 6 is a boolean flag, and bytes 3 and 7 are passed through as they are.
     */
    static byte[][][] frameData;

   static {
      Font.getDefaultFont().getHeight();
   }

   /**
    * soundEnabled is copied from GloftJ071.soundEnabled once here and later decides whether screen 8 shows
    * its banner. initParticles runs before the first paint can use the particle arrays.
    */
   public GameCanvas() {
      soundEnabled = GloftJ071.soundEnabled;
      this.setFullScreenMode(true);
      initParticles();
   }

   /**
    * Projects world coordinates to screen space with fixed-point factors, where the sum is shifted
    * right by 8 after the per-term shifts, giving about a 1/65536 scale. z is subtracted before
    * the final shift, so it moves the point up by z/256 pixels. Example: toIso(0,0,0) gives isoX
    * 1175 and isoY 408.
    */
   public static void toIso(int x, int y, int z) {
      isoX = 1175 + ((y * 310 >> 8) + (x * 325 >> 8) >> 8);
      isoY = 408 + ((y * 103 >> 8) + (x * -108 >> 8) - z >> 8);
   }

   /**
    * Inverts toIso for z equal to 0 using the inverse 2x2 matrix. -66955 is the determinant, from
    * 310*-108 minus 325*103. The result is 256 times smaller than the coordinates toIso takes.
    * Example: fromIso(1175,408) gives 0,0.
    */
   public static void fromIso(int x, int y) {
      isoX = ((y - 408) * 310 - (x - 1175) * 103 << 8) / -66955;
      isoY = ((x - 1175) * -108 - (y - 408) * 325 << 8) / -66955;
   }

   @Override
   public final void run() {
      // Starting at 0 lets the first frame paint without waiting.
      long lastFrame = 0L;

      while (gameLoopActive) {
         // While hidden the loop only yields, so no repaint is issued and frameCounter does not
         // advance.
         if (hidden) {
            Thread.yield();
         } else {
            // wait until 90 ms have passed since the last frame (no wait on screen 5)
            do {
               Thread.yield();
            } while (System.currentTimeMillis() >= lastFrame
               && System.currentTimeMillis() < 90L + lastFrame
               && screenState != 5);

            // The timestamp is taken before painting, so paint time counts toward the 90 ms period
            // instead of adding to it.
            lastFrame = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint() returns, so frames never overlap and
            // repaintCount counts finished frames.
            this.serviceRepaints();
            ++repaintCount;
         }
      }

      // Reached only after shutdown() clears gameLoopActive.
      GameLauncher.shutdown();
      GameLauncher.instance = null;
   }

   /**
    * Errors while stopping audio are ignored so that the loop flag is always cleared.
    */
   private static void shutdown() {
      try {
         stopPlayer();
      } catch (Exception ignored) {
      }

      gameLoopActive = false;
   }

   /**
    * Every screen change restarts frameCounter at 0, and the frame-timed logic of each screen
    * depends on that reset.
    */
   public static void enterScreen(int screenId) {
      screenState = screenId;
      frameCounter = 0;
      if (screenId == 6) {
         // fill levelIndices with three distinct picks, never 13
         int count = 0;
         while (count < 3) {
            while (true) {
               int pick;
               // randomRange(0, 17) supplies a candidate; 13 is rejected and drawn again.
               if ((pick = randomRange(0, 17)) == 13) {
                  continue;
               }
               int k;
               // Scans the picks made so far; reaching k == count means the candidate is new.
               for (k = 0; k < count && levelIndices[k] != pick; k++) {
               }
               if (k == count) {
                  levelIndices[count] = pick;
                  count++;
                  break;
               }
            }
         }
      }
   }

   /**
    * Resets the clip to the full 176x220 screen first, because earlier drawing may have narrowed
    * it.
    */
   private static final void fillScreen(int color) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(color);
      screenGraphics.fillRect(0, 0, 176, 220);
   }

   @Override
   protected final void paint(Graphics graphics) {
      boolean playing;
      // Play time is tracked only on screen 4. Two paints at 1000 and 1090 ms add 90 to
      // pauseElapsed, but only if the previous paint was also on screen 4.
      if (screenState == 4) {
         frameTime = System.currentTimeMillis();
         if (inGameplay) {
            pauseElapsed += frameTime - lastPaintTime;
            if (pauseElapsed > 60000L) {
               shutdown();
            }
         }

         lastPaintTime = frameTime;
         playing = true;
      } else {
         playing = false;
      }

      inGameplay = playing;
      if (!painting) {
         painting = true;
         // Stored before anything else, because fillScreen and the draw helpers use screenGraphics
         // rather than the parameter.
         screenGraphics = graphics;
         updateKeyStates();
         switch (screenState) {
            case 1:
               fillScreen(0);
               // The first loading frame is only cleared, so loading starts on frame 1 with a
               // visible progress bar.
               if (frameCounter == 0) {
                  break;
               }

               drawProgressBar(58, 150, 60, frameCounter, 31);
               loadStep();
               break;
            case 2:
               updateScreen();
               break;
            case 3:
               // The menu pass runs for a single frame before gameplay begins.
               setupMatch();
               enterScreen(4);
               break;
            case 4:
               ++elapsedTime;
               // While the debug menu is open it replaces the whole gameplay frame.
               if (cheatEnabled) {
                  handleDebugMenu();
                  if (debugMenuOpen) {
                     break;
                  }
               }

               // The back key is ignored in match states 101, 102 and 9 and in state 1 phase 0.
               // Otherwise it leaves the match: when playerCount is 6, levels below 2 return to
               // screen 3 and higher levels finish the match and pause. Any other playerCount goes
               // to screen 2, with setScreen(3) and busy set.
               if (isKeyHeld(8192)
                  && Team.phase != 101
                  && Team.phase != 102
                  && Team.phase != 9
                  && (Team.phase != 1 || Team.subPhase != 0)) {
                  if (playerCount == 6) {
                     Team.paused = false;
                     if (level < 2) {
                        playerCount = 0;
                        enterScreen(3);
                     } else {
                        resetBoard();
                        menuScreen = 131;
                        Team.paused = true;
                     }
                  } else {
                     enterScreen(2);
                     setScreen(3);
                     busy = true;
                  }
               }

               if (playerCount == 6 && !Team.paused && isKeyHeld(4096)) {
                  Team.paused = true;
               }

               if (!Team.paused && playerCount == 6 && (Team.phase == 0 || Team.phase == 2 && Team.subPhase == 3 || Team.phase == 1)) {
                  Team.checkPause();
               }

               // A paused frame redraws view, sprites and title but skips the timer, world and
               // camera updates, so the match stays frozen. Key 256 resumes it only once
               // elapsedTime has passed Team.pauseUntil.
               if (Team.paused && screenState != 5) {
                  if (elapsedTime > Team.pauseUntil && isKeyHeld(256)) {
                     Team.paused = false;
                  }

                  renderView(cameraX, cameraY);
                  drawScene();
                  drawTitle();
                  break;
               }

               // The order matters: the timer and world advance before the camera follows, and the
               // view is rendered at the updated camera position.
               updateTimer();
               updateWorld();
               updateCamera(false);
               renderView(cameraX, cameraY);
               // drawingWorld is true only during this drawSprites call, which lets sprite code
               // tell in-play drawing from paused drawing.
               drawingWorld = true;
               drawScene();
               drawingWorld = false;
               drawHudOverlay();
               // Hints are drawn only when enabled, outside mode 99, and when playerCount is
               // neither 2 nor 6. The match must also be in state 0 (with playerCount not 5), in
               // states 1 to 7 at phase 4, or in state 8 at phase 7.
               if (hintsOn
                  && mode != 99
                  && (Team.phase == 0 && playerCount != 5
                     || Team.phase <= 7 && Team.phase > 0 && Team.subPhase == 4
                     || Team.phase == 8 && Team.subPhase == 7)
                  && playerCount != 2
                  && playerCount != 6) {
                  drawHints();
               }

               // The map layers are drawn over the sprites and HUD. The top layer is skipped in
               // match state 8 or when overlayOn is off.
               if (Team.phase == 0 || Team.phase == 1 || Team.phase == 2 || Team.subPhase > 3 || Team.eventId >= 10010) {
                  Sprite.homeSpriteD.draw(graphics, cameraX, cameraY, Sprite.frameData);
                  if (overlayOn && Team.phase != 8) {
                     Sprite.puckSprite.draw(graphics, cameraX, cameraY, Team.markerFrame);
                  }
               }

               drawDebug();
               break;
            case 5:
               loadMenuResources();
               drawStatusPanel();
               break;
            case 6:
               loadGameImages();
               drawDetailPanel();
               break;
            case 8:
               fillScreen(0);
               graphics.drawImage(tileImage, 0, 0, 0);
               // Without sound the banner is skipped: frameCounter jumps to 92, becomes 93 at the
               // end of this paint, and the prompt appears on the next frame.
               if (frameCounter == 1 && !soundEnabled) {
                  frameCounter = 92;
               }

               if (soundEnabled) {
                  // banner slides in, stays, then slides out
                  int boxY = 230;
                  // Frames 1 to 23 move the box from y 220 up to 198, frames 24 to 69 hold it at
                  // 197, and frames 70 to 92 move it from 198 back to 220. Later frames leave it
                  // at 230, below the 220-pixel screen.
                  if (frameCounter - 1 < 23) {
                     boxY = 220 - (frameCounter - 1);
                  } else if (frameCounter - 1 < 69) {
                     boxY = 197;
                  } else if (frameCounter - 1 < 92) {
                     boxY = 197 + (frameCounter - 69);
                  }

                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(26396);
                  graphics.fillRect(21, boxY + 1, 134, 21);
                  drawFrame(20, boxY, 136, 23);
                  drawWrappedText(strings[146], 88, boxY + 4, 9, 1, 1, 0, -1);
               }

               if (frameCounter > 92) {
                  // The prompt is visible for 5 frames out of every 10, which makes it blink.
                  if (frameCounter % 10 < 5) {
                     drawText(graphics, strings[182], 88, 204, 1, 1, 0);
                  }

                  if (isKeyHeld(256)) {
                     enterScreen(2);
                     setScreen(menuScreen);
                     // The splash image is released and memory collected before the next
                     // background is created. Any failure is swallowed, leaving backgroundImage2
                     // unchanged.
                     tileImage = null;
                     System.gc();

                     try {
                        Thread.sleep(200L);
                        backgroundImage2 = Image.createImage(strings[305]);
                     } catch (Exception ignored) {
                     }
                  }
               }
               break;
            case 9:
               // Setting GloftJ071.restarting here stops the midlet update and overlay drawing at
               // the end of this and later paints.
               enterScreen(8);
               playSound(12);
               isActive = false;
               GloftJ071.restarting = true;
               break;
            default:
               break;
         }

         // Incremented after the switch, so a screen entered during this frame starts its next
         // frame at 1.
         ++frameCounter;
         if (busy) {
            // While busy, all 11 players of both teams gain one tick per frame whatever screen is
            // shown.
            for (int i = 0; i < 11; ++i) {
               Team.homeTeam.players[i].ticks++;
               Team.awayTeam.players[i].ticks++;
            }
         }

         if (!GloftJ071.restarting) {
            GameLauncher.midlet.drawProgress(frameCounter * 18 / 31);
            graphics.drawImage(GameLauncher.midlet.getBuffer(), 0, 0, 0);
         }

         painting = false;
      }
   }

   // Loading screen: odd frames load one resource group, even frames collect garbage.
   private static void loadStep() {
      // paint() calls this only when frameCounter is not 0, and each value runs once, since
      // frameCounter advances one per frame.
      try {
         if ((frameCounter & 1) != 0) {
            new StringBuffer().append(frameCounter).append(" begin: ").toString();
         }

         // Loading is spread over frames 1 to 13, with one group per odd frame, so each frame
         // stays short enough to paint the progress bar.
         switch (frameCounter) {
            case 1:
               loadFormData();
               break;
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            // Even frames and any unlisted value only collect garbage and sleep 200 ms, freeing
            // memory from the previous group before the next one loads.
            default:
               System.gc();
               Thread.sleep(200L);
               break;
            case 3:
               loadData();
               break;
            case 5:
               // Holds exactly the 977 bytes read from the table resource before section 3 is
               // parsed from it.
               byte[] tableData = new byte[977];
               readResource("/RF06/array.bin", tableData);
               loadTableSection(tableData, 3);
               loadSounds();
               break;
            case 7:
               resetTallies();
               break;
            case 9:
               tileImage = Image.createImage(strings[338]);
               logoImage = Image.createImage("/RF06/menu_font_mini_copyright.PNG");
               break;
            case 11:
               // bufferRows and palette are scratch space used only while the four glyph images
               // are unpacked, then dropped so the memory can be reclaimed.
               bufferRows = new int[4290];
               palette = new int[4][256];
               glyphImages[0] = loadPackedImage(strings[316], 0);
               glyphImages[4] = loadPackedImage(strings[317], 0);
               glyphImages[8] = loadPackedImage(strings[318], 0);
               glyphImages[12] = loadPackedImage(strings[319], 0);
               bufferRows = null;
               palette = (int[][])null;
               break;
            case 13:
               // Ends loading. enterScreen resets frameCounter to 0, and paint() then raises it to
               // 1 for screen 5.
               enterScreen(5);
         }

         if ((frameCounter & 1) != 0) {
            new StringBuffer().append(frameCounter).append(" end: ").toString();
         }
      } catch (Exception ex) {
         // A failing step is only printed; the next frame still runs the next step.
         ex.printStackTrace();
      }
   }

   /*
   * Loads and frees the game's images, tables and sprites in small steps spread over successive
   * frames. loadMenuResources and loadGameImages each run one step per call, picked by the shared
   * frameCounter, and both begin by calling releaseResources so that menu and match assets are never
   * held at the same time. Packed images are decoded by loadPackedImage through the shared static
   * palette and bufferRows buffers, which the caller allocates at a size large enough beforehand and
   * may drop afterwards. loadData parses one binary file into strings, a key block and sprite data
   * in a fixed order, and loadTableSection splits another blob into frame, coordinate and short
   * tables.
   */
   /**
    * Performs one step of the menu loading sequence per call. Odd counters from 1 to 31 each do a
    * slice of work, while even and other values run garbage collection and sleep 200 ms so memory
    * is reclaimed between heavy loads. Any exception is printed and that step is simply passed.
    */
   private static void loadMenuResources() {
      try {
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" loadMenuRes begin: ").toString();
         switch (frameCounter) {
            case 1:
               // Frees match assets first so menu images are decoded into as much free memory as
               // possible.
               releaseResources();
               break;
            case 3:
               if (!imagesLoaded) {
                  backgroundImage2 = Image.createImage(strings[305]);
               }
               break;
            case 5:
               // Seven cup slots match the index loadPackedImage derives from the digit after
               // "cup" in a path, where '1' maps to slot 0 and '7' to slot 6.
               palette = new int[4][256];
               cupPixels = new byte[7][];
               cupPalettes = new int[7][];
               cupShifts = new int[7];
               cupPaletteSizes = new int[7];
               break;
            case 7:
               loadDatabase();
               break;
            case 9:
               splashImages[0] = Image.createImage(strings[306]);
               splashImages[1] = Image.createImage(strings[307]);
               break;
            case 11:
               // One 9620-int buffer serves every packed image decoded in steps 11 to 23, so each
               // of those images must fit in it.
               bufferRows = new int[9620];
               glyphImages[1] = loadPackedImage(strings[316], 1);
               glyphImages[2] = loadPackedImage(strings[316], 2);
               iconImage = loadPackedImage(strings[315], 0);
               smallIconImage = loadPackedImage(strings[328], 0);
               break;
            case 13:
               scrollingImage = loadPackedImage(strings[329], 0);
               break;
            case 15:
               glyphImages[5] = loadPackedImage(strings[317], 1);
               glyphImages[6] = loadPackedImage(strings[317], 2);
               glyphImages[7] = loadPackedImage(strings[317], 3);
               barImage = loadPackedImage(strings[320], 0);
               break;
            case 17:
               glyphImages[9] = loadPackedImage(strings[318], 1);
               glyphImages[10] = loadPackedImage(strings[318], 2);
               glyphImages[13] = loadPackedImage(strings[319], 1);
               glyphImages[14] = loadPackedImage(strings[319], 2);
               glyphImages[15] = loadPackedImage(strings[319], 3);
               break;
            case 19:
               cursorImage = loadPackedImage(strings[325], 0);
               break;
            case 21:
               arrowImage3 = loadPackedImage(strings[321], 0);
               // In landscape the break ends the step here; in portrait control falls through into
               // case 23, so the game-over image is also decoded in this same step.
               if (!portrait) {
                  break;
               }
            case 23:
               backImage2 = loadPackedImage(strings[327], 0);
               break;
            case 25:
               // All packed images of this sequence are built by now, so the decode buffers are
               // dropped; any later decode must allocate bufferRows again.
               palette = null;
               bufferRows = null;
               break;
            case 27: {
               // The whole table blob is read at once; sections 0, 1, 2 and 4 are parsed, and
               // section 3 is skipped, so extraByteTable keeps whatever it already held.
               byte[] data = new byte[977];
               readResource("/RF06/array.bin", data);
               for (int i = 0; i < 5; i++)
                  if (i != 3)
                     loadTableSection(data, i);

               break;
            }
            case 29:
               playerCount = 0;
               loadMusic();
               break;
            case 31:
               loadingResources = false;
               // The flag is cleared only on this path, so the next menu load will create the
               // scoreboard image again.
               if (imagesLoaded) {
                  enterScreen(9);
                  imagesLoaded = false;
                  System.gc();
               } else {
                  enterScreen(2);
                  setScreen(menuScreen);
               }
               break;
            default:
               System.gc();
               Thread.sleep(200);
               break;
         }
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" end: ").toString();
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Drops every menu and match image, table and buffer reference so the collector can reclaim
    * them, then forces collection and waits 200 ms. Only slots of splashImages, glyphImages and
    * Sprite2.images are cleared, not the arrays, so those arrays must already exist. Until a
    * loader runs again, all of these fields are null.
    */
   private static void releaseResources() {
      try {
         // Освобождаем все изображения по одному
         scrollingImage = null;
         backgroundImage2 = null;
         glyphImages[15] = null;
         glyphImages[14] = null;
         glyphImages[13] = null;
         glyphImages[10] = null;
         glyphImages[9] = null;
         glyphImages[7] = null;
         glyphImages[6] = null;
         glyphImages[5] = null;
         glyphImages[2] = null;
         glyphImages[1] = null;
         mainMenuBackgroundImage = null;
         cupPixels = null;
         cupPalettes = null;
         cupPaletteSizes = null;
         cupShifts = null;

         splashImages[1] = null;
         splashImages[0] = null;

         Sprite2.images[2] = null;
         Sprite2.images[4] = null;

         boardCells = null;
         pointTable = null;
         angleTable = null;

         arrowImage3 = null;
         barImage = null;
         iconImage = null;
         smallIconImage = null;
         backImage2 = null;
         bannerImage = null;
         hudImage = null;
         cursorImage = null;

         bufferGraphics = null;
         progressBarImage = null;
         stripImage = null;
         bufferRows = null;

         smallCursorImage = null;
         smallCursorGraphics = null;
         goalImage = null;
         largeImage = null;

         stripImage = null;
         stripGraphics = null;
         progressBarImage = null;
         progressBarGraphics = null;
         zipResources = null;
         shortBuffer = null;

         System.gc();
         Thread.sleep(200);
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Match-side counterpart of loadMenuResources, using the same odd-step scheme up to 43. Step 1
    * builds icons before everything is freed and music stops, and the last step loads formations
    * and switches to screen 3.
    */
   private static void loadGameImages() {
      try {
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" begin: ").toString();
         switch (frameCounter) {
            case 1:
               buildIcons();
               releaseResources();
               stopMusic();
               break;
            case 3:
               createBackBuffer();
               break;
            case 5:
               largeImage = Image.createImage(strings[309]);
               break;
            case 7:
               Sprite2.images[4] = Image.createImage("/RF06/goal_new.png");
               break;
            case 9:
               // A blank mutable 80 by 128 image that steps 11 and 13 compose from two packed
               // halves.
               goalImage = Image.createImage(80, 128);
               break;
            case 11: {
               // Each goal half must fit in 5200 ints, because the buffer is sized once for both
               // steps 11 and 13.
               bufferRows = new int[5200];
               Image image = loadPackedImage(strings[310], detailLevel);
               Graphics graphics = goalImage.getGraphics();
               // The upper half is drawn one row high with no clip; the next step clips to rows 64
               // to 127 and draws the lower half from y 63, so the lower half wins wherever they
               // overlap.
               graphics.drawImage(image, 0, -1, 0);
               break;
            }
            case 13: {
               Image image = loadPackedImage(strings[311], detailLevel);
               Graphics graphics = goalImage.getGraphics();
               graphics.setClip(0, 64, 80, 64);
               graphics.drawImage(image, 0, 63, 0);
               // Steps 15 and 17 decode nothing, so the buffer is released here; each later
               // decoding step sizes bufferRows for its own images and drops it again.
               bufferRows = null;
               break;
            }
            case 15:
            case 21:
            case 27:
            case 31:
               break;
            case 17:
               shortBuffer = new short[2580];
               break;
            case 19:
               bufferRows = new int[2500];
               barImage = loadPackedImage(strings[320], 0);
               break;
            case 23:
               hudImage = loadPackedImage(strings[314], 0);
               break;
            case 25:
               arrowImage3 = loadPackedImage(strings[321], 0);
               bufferRows = null;
               break;
            case 29:
               bufferRows = new int[1800];
               cursorImage = loadPackedImage(strings[325], 0);
               break;
            case 33:
               bannerImage = loadPackedImage(strings[313], 0);
               bufferRows = null;
               break;
            case 35:
               bufferRows = new int[980];
               glyphImages[5] = loadPackedImage(strings[317], 1);
               glyphImages[6] = loadPackedImage(strings[317], 2);
               glyphImages[7] = loadPackedImage(strings[317], 3);
               bufferRows = null;
               break;
            case 37:
               bufferRows = new int[198];
               glyphImages[9] = loadPackedImage(strings[318], 1);
               glyphImages[10] = loadPackedImage(strings[318], 2);
               glyphImages[13] = loadPackedImage(strings[319], 1);
               glyphImages[14] = loadPackedImage(strings[319], 2);
               glyphImages[15] = loadPackedImage(strings[319], 3);
               bufferRows = null;
               break;
            case 39:
               bufferRows = new int[675];
               backImage2 = loadPackedImage(strings[327], 0);
               bufferRows = null;
               break;
            case 41:
               // Both mutable images are filled with colour 0 so later drawing starts from a known
               // background.
               stripImage = Image.createImage(74, 11);
               stripGraphics = stripImage.getGraphics();
               stripGraphics.setClip(0, 0, 74, 11);
               stripGraphics.setColor(0);
               stripGraphics.fillRect(0, 0, 74, 11);
               progressBarImage = Image.createImage(64, 5);
               progressBarGraphics = progressBarImage.getGraphics();
               progressBarGraphics.setColor(0);
               progressBarGraphics.fillRect(0, 0, 64, 5);
               break;
            case 43:
               // Frame records are dropped here because the match does not use them; only menu
               // step 27 rebuilds them.
               frameData = null;
               // Each side's current formation is recorded before it is loaded, so the two static
               // fields mirror what Side now holds.
               ownFormation = Team.homeTeam.formation;
               enemyFormation = Team.awayTeam.formation;
               Team.homeTeam.loadFormation(ownFormation);
               Team.awayTeam.loadFormation(enemyFormation);
               // Only for lastPlayerIndex 0 or 1 with matchState below 2 does the player count
               // become 6; otherwise it keeps its earlier value, which menu step 29 sets to 0.
               if (lastPlayerIndex <= 1 && matchState < 2) {
                  playerCount = 6;
                  Team.rotation = lastPlayerIndex;
               }
               enterScreen(3);
               break;
            default:
               System.gc();
               Thread.sleep(200);
               break;
         }
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" end: ").toString();
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   // Reads a run-length encoded, palette-indexed image; "cup" files only keep their palettes and pixel data.
   private static Image loadPackedImage(String path, int paletteIndex) throws Exception {
      // Header as read: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte,
      // shift, data length as an int, palette count and colour count, then palette count times
      // colour count ARGB ints, then pixel bytes.
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      stream.skipBytes(4);
      int width = stream.readUnsignedShort();
      int height = stream.readUnsignedShort();
      stream.skipBytes(1);
      int shift = stream.readUnsignedByte();
      // Shift binds looser than subtraction, so this is 255 >> (8 - shift) and keeps the low shift
      // bits; shift 4 gives 255 >> 4 = 15.
      int mask = 255 >> 8 - shift;
      int dataLength = stream.readInt();
      int paletteCount = stream.readUnsignedByte();
      int colorCount = stream.readUnsignedByte();
      // On screen 5 the rows already allocated are written in place, so they must hold at least
      // the colour count of this file.
      if (screenState != 5)
         palette = new int[paletteCount][];
      if (path.substring(1, 4).equals("cup")) {
         int cup = path.charAt(4) - 49;
         cupPalettes[cup] = new int[paletteCount * colorCount];
         cupPaletteSizes[cup] = colorCount;
      }
      for (int row = 0; row < paletteCount; row++) {
         if (screenState != 5)
            palette[row] = new int[colorCount];
         for (int col = 0; col < colorCount; col++) {
            int color = stream.readInt();
            // Every entry with zero alpha becomes 0, so all fully transparent colours are equal.
            if ((color & 0xff000000) == 0)
               color = 0;
            palette[row][col] = color;
            if (path.substring(1, 4).equals("cup"))
               cupPalettes[path.charAt(4) - 49][row * colorCount + col] = color;
         }

      }

      // Cup files end here: the packed bytes are kept undecoded along with their shift, and null
      // is returned instead of an image.
      if (path.substring(1, 4).equals("cup")) {
         int cup = path.charAt(4) - 49;
         cupShifts[cup] = shift;
         cupPixels[cup] = new byte[dataLength];
         stream.readFully(cupPixels[cup]);
         stream.close();
         return null;
      }
      int pos = 0;
      int total = width * height;
      while (pos < total) {
         // The bits above shift hold the run length minus one and the low bits hold the colour
         // index; with shift 4, byte 0x23 gives run 2 + 1 = 3 and index 3, so three pixels of
         // colour 3.
         int packed = stream.readUnsignedByte() & 255;
         int run = (packed >> shift) + 1;
         int color = palette[paletteIndex][packed & mask];
         // Pixels are written in whole runs, and the outer loop ends once pos reaches or passes
         // width times height.
         for (int end = pos + run; pos < end; pos++)
            bufferRows[pos] = color;

      }

      // The palette is kept for screens 5 and 6 and dropped otherwise, so on other screens each
      // decode builds a new one.
      if (screenState != 5 && screenState != 6)
         palette = null;
      stream.close();
      // Alpha processing is on, so pixels coloured 0 by the alpha rule above come out transparent.
      return Image.createRGBImage(bufferRows, width, height, true);
   }

   /**
    * Reads the sections of one file in a fixed order, each opening with a count of 4-byte entries;
    * the first section's entries are skipped whole. An exception stops loading quietly, leaving
    * every later section unread.
    */
   private static void loadData() {
      try {
         DataInputStream stream = new DataInputStream("/RF06/o.bin".getClass().getResourceAsStream("/RF06/o.bin"));
         int i = stream.readUnsignedShort();
         stream.skipBytes(i * 4);
         readStrings(stream);
         readKeyBlock(stream);
         readSubSection(stream);
         readObjectList(stream);
         stream.close();
      } catch (Exception exception) {

      }
   }

   /**
    * The count serves both as the number of 4-byte entries skipped and as the number of
    * modified-UTF-8 strings read after them.
    */
   private static void readStrings(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      stream.skipBytes(i * 4);
      strings = new String[i];
      for (int j = 0; j < i; j++)
         strings[j] = stream.readUTF();

   }

   /**
    * The value from the first 4-byte offset, minus the 12 skipped bytes, sets the data block size;
    * a first offset of 112 gives a 100-byte block.
    */
   private static void readKeyBlock(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      byte[] offsets;
      stream.readFully(offsets = new byte[i * 4]);
      stream.skip(12);
      GameCanvas.dataBlock = new byte[readIntBE(offsets, 0) - 12];
      stream.readFully(GameCanvas.dataBlock);
      keyA = 2127;
      keyB = 595;
   }

   private static void readSubSection(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      stream.skipBytes(i * 4);
      // Sprite.load consumes the rest of this section, which must come before readObjectList
      // because that method links the sprites it creates.
      Sprite.load(stream);
   }

   /**
    * Reads the animation objects, each behind 2 skipped bytes, setting renderMode to the index
    * before read runs. Each sprite is then bound to the object at its spriteType and restarted on
    * its sequence, so every spriteType must be below the object count.
    */
   private static void readObjectList(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      Sprite2.sprites = new Sprite2[i];
      for (int j = 0; j < i; j++) {
         stream.skipBytes(2);
         Sprite2.sprites[j] = new Sprite2();
         Sprite2.sprites[j].renderMode = j;
         Sprite2.sprites[j].read(stream);
      }

      for (int n = 0; n < Sprite.spriteCount; n++) {
         Sprite.sprites[n].animation = Sprite2.sprites[Sprite.sprites[n].spriteType];
         Sprite.sprites[n].setSequence(Sprite.sprites[n].animSequence, true);
      }

   }

   /**
    * The blob starts with a short count and that many shorts; section 0 begins right after them,
    * and section n begins that far on plus the value of entry n - 1. With count 4 the header takes
    * 10 bytes, so section 2 starts at 10 plus the short at offset 4. Each section holds a row
    * count byte, then rows, each with a length byte first.
    */
   private static void loadTableSection(byte[] data, int section) {
      int count = readShortBE(data, 0);
      int pos = 2 + count * 2;
      if (section != 0)
         pos += readShortBE(data, 2 + (section - 1) * 2);
      if (section == 0) {
         int rows;
         // Frame rows hold records of a fixed 8 bytes each, copied out of the blob.
         frameData = new byte[rows = data[pos++]][][];
         for (int row = 0; row < rows; row++) {
            byte length = data[pos++];
            frameData[row] = new byte[length][];
            for (int col = 0; col < length; col++) {
               frameData[row][col] = new byte[8];
               System.arraycopy(data, pos, frameData[row][col], 0, 8);
               pos += 8;
            }

         }

      } else if (section == 2 || section == 4) {
         int rows;
         short[][] table = new short[rows = data[pos++]][];
         for (int row = 0; row < rows; row++) {
            byte length = data[pos++];
            table[row] = new short[length];
            for (int col = 0; col < length; col++) {
               // Shorts occupy two bytes each, so pos moves by 2 per entry.
               table[row][col] = readShortBE(data, pos);
               pos += 2;
            }

         }

         if (section == 2)
            pointTable = table;
         else
            angleTable = table;
      } else if (section == 1 || section == 3) {
         int rows;
         byte[][] table = new byte[rows = data[pos++]][];
         for (int row = 0; row < rows; row++) {
            byte length = data[pos++];
            table[row] = new byte[length];
            // Byte rows are copied whole, and pos moves past them by their length.
            System.arraycopy(data, pos, table[row], 0, length);
            pos += length;
         }

         if (section == 1)
            boardCells = table;
         else
            extraByteTable = table;
      }
   }

   /*
   * Drives the game's menu and competition screens as a state machine: processState reads
   * screenState2, tests held keys through keyHeld bit masks, updates shared static fields and picks
   * the next screen with setScreen. The static fields are shared by every case, so values set on one
   * screen are what later screens read: the two picks in iconIndexes, boardMode, the round counter
   * round and the player's slot highlightSlot. Picks are made on screens 103 and 104. Round-based
   * pairings advance through screens 110, 111, 113 and 114, league-style rounds through 122, and
   * screen 106 tallies each result into winCounts before the next round is chosen.
   */

   /**
   * Every field is static, so there is a single menu state for the whole program; processState and
   * the helpers it calls all read and write these same fields.
   */
    // Handles the key input of the current menu screen.
    private static void processState() {
        int n;
        // One case per screen id in screenState2. The keyHeld masks combine bits: 8448 is
        // 8192|256, 4352 is 4096|256, 68 is 64|4 and 85 is 64|16|4|1. Bit 16 moves a cursor
        // forward, bit 1 moves it back, bit 4 steps a value up and bit 64 steps it down.
        switch (screenState2) {
            case 15:
                if (isKeyHeld(8448)) {
                    setScreen(101);
                }
                break;
            case 101:
                lastState2 = 101;
                // The stepped cursor is passed through wrapIndex with a count of 3, which keeps
                // the main menu choice within its three entries.
                if (isKeyHeld(16)) {
                    n = cursor;
                    if (cursor == scrollOffset + 3 - 1) {
                        scrollOffset = scrollOffset == 0 ? 0 : scrollOffset + 1;
                    }
                    cursor = n + 1;
                    cursor = wrapIndex(cursor, 3);
                    break;
                }
                if (isKeyHeld(1)) {
                    n = cursor;
                    if (cursor == scrollOffset) {
                        scrollOffset = scrollOffset == 0 ? 0 : scrollOffset - 1;
                    }
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, 3);
                    break;
                }

                // Entry 0 starts a quick game with two random picks, entry 1 opens screen 119, and
                // entry 2 opens screen 124 with hasSavedGame set.
                if (isKeyHeld(8448)) {
                    level = cursor;
                    showMoves = false;
                    if (cursor == 0) {
                        showMoves = true;
                        levelIndex = 0;
                        boardMode = 0;
                        // Draws ids from 0 to 71 until isLocked returns false for the drawn id.
                        do {
                            iconIndexes[0] = randomRange(0, 71);
                        } while (isFlagSet(iconIndexes[0]));
                        // the opponent is drawn from the same group as the first pick
                        do {
                            iconIndexes[1] = iconIndexes[0] < 56 ? randomRange(0, 55) : randomRange(56, 71);
                        } while (iconIndexes[0] == iconIndexes[1] || isFlagSet(iconIndexes[1]));
                        loadRecord(0, iconIndexes[0], 0);
                        loadRecord(1, iconIndexes[1], 0);
                        showHints = false;
                        showMarkers = false;
                        cursorIndex = 0;
                        // When both picks share a paletteIndex value, the second pick is placed
                        // with variant 1 and cursorIndex starts at 1. This matches the mapping on
                        // screen 104, since 1/2 = 0 and 1%2 = 1.
                        if (paletteIndex[0] == paletteIndex[1]) {
                            cursorIndex = 1;
                            loadRecord(1, iconIndexes[1], 1);
                        }
                        setScreen(104);
                        return;
                    }
                    if (cursor == 1) {
                        setScreen(119);
                        return;
                    }
                    if (cursor == 2) {
                        hasSavedGame = 1;
                        setScreen(124);
                        return;
                    }
                }
                break;
            case 102:
                // Continues on the bit-256 key, or on bit 8192 unless the previous screen was 120.
                // When the previous screen was 120, it returns there and keeps moveX and
                // levelIndex in the saved copies.
                if (isKeyHeld(256) || lastState2 != 120 && isKeyHeld(8192)) {
                    if (lastState2 == 120) {
                        savedScrollTemp = moveX;
                        savedCursorTemp = levelIndex;
                        setScreen(lastState2);
                        return;
                    }
                    setScreen(103);
                    // For example, a speedSteps entry of 5 gives 5*60*1000 = 300000 ms.
                    levelDurationMillis = speedSteps[levelIndex] * 60 * 1000;
                    if (boardMode != 0) break;
                    // In boardMode 0, hints and markers are both turned on only when difficulty is
                    // 0.
                    showMarkers = showHints = difficulty == 0;
                    break;
                }
                // Back returns to lastState2. When that is screen 110 in competitionMenu 0 with
                // aiEnabled, variant2 is recomputed from phase: 1 in phase 0 and 0 in phase 1.
                if (isKeyHeld(4096)) {
                    setScreen(lastState2);
                    if (lastState2 == 110 && competitionMenu == 0 && aiEnabled) {
                        variant2 = phase == 0 ? 1 : 0;
                    }
                    if (lastState2 != 120) break;
                    savedScrollTemp = moveX;
                    savedCursorTemp = levelIndex;
                    break;
                }
                break;
            case 103:
                if (isKeyHeld(8448)) {
                    // A pick is accepted when aiEnabled is set, when boardMode is neither 0 nor 1,
                    // or when the cell's id is not locked. boardMode 2 repeats the isLocked check
                    // itself below.
                    if (aiEnabled || boardMode != 1 && boardMode != 0 || !isFlagSet(boardCells[cursorRow][cursorCol])) {
                        needsRedraw = true;
                        // In boardMode 1 the first pick fixes the player's slot. The id under the
                        // cursor is read first, the slots are reordered by shuffleSymbols, and
                        // then altData is searched for that id.
                        if (boardMode == 1 && selectionCount == 0) {
                            byte id = boardCells[cursorRow][cursorCol];
                            if (!aiEnabled && (roundType == 0 || roundType == 3)) {
                                variant2 = 0;
                                round = 3;
                                shuffleSymbols(orderMode == 0, boardSize);
                                boolean found = false;
                                // This loop also resets pairBuffer to 0, 1, 2 and so on. It does
                                // not stop at the match, so every slot is written.
                                for (int i = 0; i < boardSize; ++i) {
                                    pairBuffer[i] = (byte) i;
                                    if (altData[i] == id) {
                                        iconIndexes[0] = i;
                                        highlightSlot = i;
                                        found = true;
                                    }
                                }
                                // If no slot holds the id, the id is handed to placeSymbol.
                                if (!found) {
                                    placeSymbol(id, false);
                                }
                                setScreen(113);
                                return;
                            }
                            // fixedOrder is true only for roundType 4 with variant 0 and no AI; in
                            // that case shuffleSymbols gets false and placeSymbol gets true. All
                            // other cases shuffle according to orderMode == 0.
                            boolean fixedOrder = false;
                            if (!aiEnabled && roundType == 4 && variant == 0) {
                                shuffleSymbols(false, boardSize);
                                fixedOrder = true;
                            } else {
                                shuffleSymbols(orderMode == 0, boardSize);
                            }
                            boolean found = false;
                            for (int i = 0; i < boardSize; ++i) {
                                if (altData[i] != id) continue;
                                iconIndexes[0] = i;
                                highlightSlot = i;
                                found = true;
                                break;
                            }
                            if (!found) {
                                placeSymbol(id, fixedOrder);
                            }
                            // For example, slot 13 gives groupIndex 13 >> 2 = 3, the fourth group
                            // of four slots.
                            groupIndex = highlightSlot >> 2;
                            setScreen(113);
                            return;
                        }
                        if (boardMode == 2 && selectionCount == 0) {
                            shuffleSymbols(orderMode == 0, boardSize);
                            byte id = boardCells[cursorRow][cursorCol];
                            if (isFlagSet(id)) {
                                return;
                            }
                            boolean found = false;
                            for (int i = 0; i < boardSize; ++i) {
                                if (altData[i] != id) continue;
                                iconIndexes[0] = i;
                                highlightSlot = i;
                                found = true;
                                break;
                            }
                            if (!found) {
                                placeSymbol(id, false);
                            }
                            setScreen(113);
                        } else {
                            // Otherwise the pick is recorded. After the first pick the cursor
                            // jumps to row 0, column 1 when the first id was 0 and column 0
                            // otherwise, and that cell becomes the provisional second pick.
                            selectionHistory[selectionCount * 2] = cursorRow;
                            selectionHistory[selectionCount * 2 + 1] = cursorCol;
                            iconIndexes[selectionCount] = boardCells[cursorRow][cursorCol];
                            if (selectionCount == 0) {
                                ++selectionCount;
                                cursorCol = iconIndexes[0] == 0 ? 1 : 0;
                                cursorRow = 0;
                                selectionHistory[2] = cursorRow;
                                selectionHistory[3] = cursorCol;
                                iconIndexes[1] = boardCells[cursorRow][cursorCol];
                                loadRecord(selectionCount, iconIndexes[1], 0);
                            } else {
                                // After the second pick, cursorIndex and the second pick's variant
                                // are set the same way as on screen 101, then screen 104 opens.
                                cursorIndex = 0;
                                if (paletteIndex[0] == paletteIndex[1]) {
                                    cursorIndex = 1;
                                    loadRecord(1, iconIndexes[1], 1);
                                }
                                setScreen(104);
                            }
                        }
                    }
                } else if (isKeyHeld(4096)) {
                    // Back undoes the last pick and restores its cursor position from
                    // selectionHistory. With no picks left, it leaves to screen 101 when
                    // humanFirst is set and to 102 otherwise.
                    needsRedraw = true;
                    if (selectionCount > 0) {
                        --selectionCount;
                        cursorRow = selectionHistory[selectionCount * 2];
                        cursorCol = selectionHistory[selectionCount * 2 + 1];
                        loadRecord(selectionCount, boardCells[cursorRow][cursorCol], 0);
                    } else {
                        setScreen(humanFirst ? 101 : 102);
                    }
                }
                // Cursor movement only happens while fewer than two picks exist and a key in mask
                // 85 is held.
                if (selectionCount >= 2 || !isKeyHeld(85)) break;
                needsRedraw = true;
                // Column steps wrap between curRow and maxCol. Landing on a -1 cell sends the row
                // back to 0.
                if (isKeyHeld(4)) {
                    ++cursorCol;
                    if (cursorCol > maxCol) {
                        cursorCol = curRow;
                    }
                    if (boardCells[cursorRow][cursorCol] == -1) {
                        cursorRow = 0;
                    }
                } else if (isKeyHeld(64)) {
                    --cursorCol;
                    if (cursorCol < curRow) {
                        cursorCol = maxCol;
                    }
                    if (boardCells[cursorRow][cursorCol] == -1) {
                        cursorRow = 0;
                    }
                } else if (isKeyHeld(1)) {
                    if (cursorRow > 0) {
                        --cursorRow;
                    }
                } else if (isKeyHeld(16) && (aiEnabled && cursorCol >> 3 == 1 ? cursorRow < 1 : cursorRow < 3 && boardCells[cursorRow + 1][cursorCol] != -1)) {
                    ++cursorRow;
                }
                // The cell under the moved cursor becomes the provisional current pick.
                loadRecord(selectionCount, boardCells[cursorRow][cursorCol], 0);
                iconIndexes[selectionCount] = boardCells[cursorRow][cursorCol];
                break;
            case 104:
                if (isKeyHeld(8448)) {
                    updatePaletteColors();
                    // When activeColor equals highlightColor, highlightColor and dragStartX are
                    // overwritten with fixed values.
                    if (activeColor == highlightColor) {
                        highlightColor = 8421504;
                        dragStartX = 4210752;
                    }
                    // Quick games and humanFirst start at once with a random detailLevel of 0 or
                    // 1; otherwise screen 109 comes first.
                    if (humanFirst || showMoves) {
                        playerCount = 0;
                        n = randomRange(0, 1);
                        detailLevel = n;
                        enterScreen(6);
                        break;
                    }
                    setScreen(109);
                    break;
                }
                // Back goes to screen 101 or 103 in boardMode 0, depending on showMoves, and to
                // screen 116 in boardModes 1 and 2.
                if (isKeyHeld(4096)) {
                    if (boardMode == 0) {
                        setScreen(showMoves ? 101 : 103);
                        break;
                    }
                    if (boardMode != 1 && boardMode != 2) break;
                    setScreen(116);
                    break;
                }
                // Left/right moves cursorIndex over 0 to 3. For example, 2 places the first pick
                // with 2/2 = 1 and the second with 2%2 = 0. boardMode 0 passes raw ids, and the
                // other modes map the slots through altData.
                if (!isKeyHeld(68)) break;
                n = cursorIndex;
                n = isKeyHeld(64) ? n - 1 : n + 1;
                cursorIndex = n;
                cursorIndex = wrapIndex(cursorIndex, 4);
                loadRecord(0, boardMode == 0 ? iconIndexes[0] : altData[iconIndexes[0]], cursorIndex / 2);
                loadRecord(1, boardMode == 0 ? iconIndexes[1] : altData[iconIndexes[1]], cursorIndex % 2);
                break;
            case 105:
                // Back leaves to screen 3 when busy and to 108 otherwise, clearing any mark and
                // the list scroll.
                if (isKeyHeld(4096)) {
                    setScreen(busy ? 3 : 108);
                    dragIndex = -1;
                    listTop = 0;
                }
                // listTop stays between 0 and 5 over the 16 entries. Moving down from entry 15
                // with listTop 5 resets listTop to 0 before wrapIndex handles cursor 16. Moving up
                // from entry 0 with listTop 0 sets listTop to 5.
                if (isKeyHeld(16)) {
                    n = cursor;
                    if (cursor == listTop + 10) {
                        listTop = listTop == 5 ? 0 : listTop + 1;
                    }
                    cursor = n + 1;
                    cursor = wrapIndex(cursor, 16);
                    needsRedraw = true;
                } else if (isKeyHeld(1)) {
                    n = cursor;
                    if (cursor == listTop) {
                        listTop = listTop == 0 ? 5 : listTop - 1;
                    }
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, 16);
                    needsRedraw = true;
                }
                // The first bit-256 press marks an entry. A second press on another entry swaps
                // the two with swapTiles and clears the mark; pressing the marked entry again only
                // clears it.
                if (isKeyHeld(256)) {
                    if (dragIndex == -1) {
                        dragIndex = cursor;
                    } else if (dragIndex != cursor) {
                        swapTiles(dragIndex, cursor);
                        dragIndex = -1;
                    } else if (dragIndex == cursor) {
                        dragIndex = -1;
                        needsRedraw = true;
                    }
                    needsRedraw = true;
                }
                if (!isKeyHeld(512) || dragIndex == -1) break;
                dragIndex = -1;
                needsRedraw = true;
                break;
            case 106:
                // In boardMode 0 the result goes straight into the first pick's counters. Other
                // modes store it in defaultResult and count it through altData at 3*id + 3 -
                // result, which hits the same offsets: result 3 gives 3*id, 2 gives 3*id+1 and 1
                // gives 3*id+2.
                if (isKeyHeld(8448)) {
                    if (boardMode == 0) {
                        setScreen(101);
                        if (Team.homeTeam.score > Team.awayTeam.score && winCounts[3 * iconIndexes[0]] < 255) {
                            winCounts[3 * iconIndexes[0]] = (byte) (winCounts[3 * iconIndexes[0]] + 1);
                        } else if (Team.homeTeam.score == Team.awayTeam.score && winCounts[3 * iconIndexes[0] + 1] < 255) {
                            winCounts[3 * iconIndexes[0] + 1] = (byte) (winCounts[3 * iconIndexes[0] + 1] + 1);
                        } else if (winCounts[3 * iconIndexes[0] + 2] < 255) {
                            winCounts[3 * iconIndexes[0] + 2] = (byte) (winCounts[3 * iconIndexes[0] + 2] + 1);
                        }
                    } else {
                        defaultResult = Team.homeTeam.score > Team.awayTeam.score ? (byte) 3 : Team.homeTeam.score == Team.awayTeam.score ? (byte) 2 : (byte) 1;
                        if (winCounts[3 * altData[iconIndexes[0]] + 3 - defaultResult] < 255) {
                            winCounts[3 * altData[iconIndexes[0]] + 3 - defaultResult] = (byte) (winCounts[3 * altData[iconIndexes[0]] + 3 - defaultResult] + 1);
                        }
                        // Bracket play advances the round after tallyPairs. When variant2 is 1
                        // round 3 is skipped, so leaving round 2 goes straight to round 4.
                        if (boardMode == 1) {
                            tallyPairs();
                            ++round;
                            if (round == 3 && variant2 == 1) {
                                ++round;
                            }
                        } else {
                            tallyCells();
                        }
                    }
                    // In AI bracket play, a win against an id from 32 to 55 that isLocked reports
                    // clears that id's bitmask bit (id 40 clears bit 8) and shows it on screen 130
                    // before returning to 115. Otherwise, at round 7 the player's own id is
                    // treated the same way, returning to 111.
                    if (boardMode == 1) {
                        if (aiEnabled && defaultResult == 3 && altData[iconIndexes[1]] >= 32 && altData[iconIndexes[1]] < 56) {
                            if (isFlagSet(altData[iconIndexes[1]])) {
                                bitmask &= ~(1 << altData[iconIndexes[1]] - 32);
                                pendingPiece = altData[iconIndexes[1]];
                                pendingReturnScreen = 115;
                                loadRecord(1, pendingPiece, 0);
                                setScreen(130);
                                return;
                            }
                            if (round == 7) {
                                byte id = altData[highlightSlot];
                                bitmask &= ~(1 << id - 32);
                                pendingPiece = id;
                                pendingReturnScreen = 111;
                                loadRecord(1, pendingPiece, 0);
                                setScreen(130);
                                return;
                            }
                            setScreen(115);
                            return;
                        }
                        setScreen(115);
                        break;
                    }
                    if (boardMode == 2) {
                        setScreen(122);
                        break;
                    }
                    setScreen(101);
                    break;
                }
                break;
            case 107:
                // On confirm, preset 2 copies pendingX and pendingY into Team.homeTeam. The other
                // presets use (5 - leftWeight) * 2 and (rightWeight - 5) * 2, since << binds after
                // the subtraction; for example left 3 and right 7 give y = 4 and z = 4.
                if (isKeyHeld(4352)) {
                    if (settingIndex == 2) {
                        Team.homeTeam.y = pendingX;
                        Team.homeTeam.z = pendingY;
                    } else {
                        Team.homeTeam.y = 5 - leftWeight << 1;
                        Team.homeTeam.z = rightWeight - 5 << 1;
                    }
                    setScreen(busy ? 3 : 108);
                }
                // On row 0, left/right cycles through formationCount formations and loads the
                // chosen one through Team.homeTeam.loadFormation.
                if (cursor == 0 && isKeyHeld(68)) {
                    n = homeFormation;
                    homeFormation = isKeyHeld(4) ? n + 1 : n - 1;
                    homeFormation = wrapIndex(homeFormation, formationCount);
                    Team.homeTeam.loadFormation(homeFormation);
                    needsRedraw = true;
                }
                if (cursor == 1) {
                    if (isKeyHeld(4)) {
                        n = settingIndex;
                        settingIndex = n + 1;
                        settingIndex = wrapIndex(settingIndex, 5);
                    } else if (isKeyHeld(64)) {
                        n = settingIndex;
                        settingIndex = n - 1;
                        settingIndex = wrapIndex(settingIndex, 5);
                    }
                    // Presets 0 to 4 set left/right to 0/10, 3/7, 5/5, 7/3 and 10/0.
                    if (settingIndex == 4) {
                        rightWeight = 0;
                        leftWeight = 10;
                    } else if (settingIndex == 3) {
                        rightWeight = 3;
                        leftWeight = 7;
                    } else if (settingIndex == 2) {
                        leftWeight = 5;
                        rightWeight = 5;
                    } else if (settingIndex == 1) {
                        rightWeight = 7;
                        leftWeight = 3;
                    } else if (settingIndex == 0) {
                        rightWeight = 10;
                        leftWeight = 0;
                    }
                }
                // Rows 2 and 3 step one weight within 0 to 10 and set the other weight to 10 minus
                // it.
                if (cursor == 2) {
                    if (isKeyHeld(4) && leftWeight < 10) {
                        n = leftWeight;
                        leftWeight = n + 1;
                    } else if (isKeyHeld(64) && leftWeight > 0) {
                        n = leftWeight;
                        leftWeight = n - 1;
                    }
                    rightWeight = 10 - leftWeight;
                } else if (cursor == 3) {
                    if (isKeyHeld(4) && rightWeight < 10) {
                        n = rightWeight;
                        rightWeight = n + 1;
                    } else if (isKeyHeld(64) && rightWeight > 0) {
                        n = rightWeight;
                        rightWeight = n - 1;
                    }
                    leftWeight = 10 - rightWeight;
                }
                moveCursor(2);
                break;
            case 108:
                moveCursor(4);
                // Row 0 starts play, with a random detailLevel outside boardMode 0. Row 1 opens
                // screen 105, row 2 opens 107, and any other row returns to 101.
                if (isKeyHeld(8448)) {
                    if (cursor == 0) {
                        if (boardMode != 0) {
                            n = randomRange(0, 1);
                            detailLevel = n;
                        }
                        playerCount = 0;
                        enterScreen(6);
                        break;
                    }
                    if (cursor == 1) {
                        setScreen(105);
                        break;
                    }
                    if (cursor == 2) {
                        setScreen(107);
                        break;
                    }
                    setScreen(101);
                    break;
                }
                if (!isKeyHeld(4096)) break;
                setScreen(109);
                break;
            case 109:
                if (isKeyHeld(8448)) {
                    setScreen(108);
                    break;
                }
                if (isKeyHeld(4096)) {
                    setScreen(104);
                    break;
                }
                break;
            case 110:
                moveCursor(2);
                if (isKeyHeld(4096)) {
                    setScreen(129);
                    break;
                }
                // With aiEnabled, row 0 begins phase 0 on a 16-slot bracket. Continuing is allowed
                // in phase 0 only after a round has been played, and in phase 1 at any round.
                if (isKeyHeld(8448)) {
                    if (aiEnabled) {
                        if (cursor == 0) {
                            phase = 0;
                            boardSize = 16;
                            resetTallies();
                            setScreen(102);
                            lastState2 = 110;
                            variant2 = phase == 0 ? 1 : 0;
                        } else if (phase == 0 && round > 0 || phase == 1 && round >= 0) {
                            setScreen(111);
                            loadRecord(0, altData[highlightSlot], 0);
                            variant2 = phase == 0 ? 1 : 0;
                        }
                        break;
                    }
                    // Without AI, the bracket has 32 slots for roundType 4 and 16 otherwise;
                    // continuing needs round > 0.
                    if (boardMode == 1) {
                        if (cursor == 0) {
                            boardSize = roundType == 4 ? 32 : 16;
                            resetTallies();
                            setScreen(102);
                            lastState2 = 110;
                        } else if (round > 0) {
                            setScreen(111);
                            loadRecord(0, altData[highlightSlot], 0);
                        }
                    } else if (cursor == 0) {
                        lastState2 = 110;
                        boardSize = 32 - variant2 * 16;
                        allocateTables();
                        resetIdentity();
                        buildLatinSquare();
                        resetCounts();
                        setScreen(102);
                    } else if (round > 0) {
                        setScreen(122);
                        loadRecord(0, altData[highlightSlot], 0);
                    }
                }
                break;
            case 111:
                // pick the opponent slot for the current round
                if (round == 0) {
                    // Rounds 0 to 2 pair slots inside their group of four. Slot 5 meets 4 in round
                    // 0, meets 7 in round 1 (5%4/2 = 0, so +2), and meets 6 in round 2 (4 + 3 -
                    // 1).
                    nextSlot = highlightSlot + (highlightSlot % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    if (highlightSlot % 4 / 2 == 0) {
                        nextSlot = (byte) (highlightSlot + 2);
                    } else {
                        nextSlot = (byte) (highlightSlot - 2);
                    }
                } else if (round == 2) {
                    nextSlot = (byte) ((highlightSlot >> 2) * 4 + 3 - highlightSlot % 4);
                } else if (round < 7) {
                    if (hasAlternate) {
                        setScreen(112);
                        return;
                    }
                    int i;
                    for (i = 0; i < GameCanvas.powersOfTwo[7 - round] && pairBuffer[GameCanvas.rowOffsets[round - 3] + i] != highlightSlot; ++i) {
                        // searching the slot's position in this round
                    }
                    nextSlot = pairBuffer[GameCanvas.rowOffsets[round - 3] + i + (i % 2 == 0 ? 1 : -1)];
                } else if (round == 7) {
                    if (defaultResult == 1) {
                        setScreen(112);
                        return;
                    }
                    setScreen(113);
                    return;
                }
                iconIndexes[1] = nextSlot;
                loadRecord(1, altData[iconIndexes[1]], 0);
                // Hints and markers are shown from round 3 onward.
                showHints = showMarkers = round > 2;
                // Rounds 1 and 2 go to screen 114 directly. Other rounds show screen 128 first,
                // unless AI is off and roundType is 2 or 3.
                if (round != 0 && round <= 2) {
                    setScreen(114);
                    break;
                }
                if (aiEnabled || roundType != 2 && roundType != 3) {
                    setScreen(128);
                    break;
                }
                setScreen(114);
                break;
            case 112:
                if (isKeyHeld(8448)) {
                    // The first confirm sets hasPlayed and calls resetScrollState; later confirms
                    // call reset.
                    if (!hasPlayed) {
                        hasPlayed = true;
                        resetScrollState();
                    } else {
                        reset();
                    }
                }
                break;
            case 113:
                // Ending the bracket in AI phase 0 starts phase 1. The player's id is read before
                // resetBracket and shuffleSymbols run, then handed to placeSymbol, so the same
                // entry is carried into the new 32-slot bracket.
                if (isKeyHeld(8448)) {
                    if (boardMode == 1) {
                        if (round == 7) {
                            if (!aiEnabled || phase != 0) {
                                if (!hasPlayed) {
                                    hasPlayed = true;
                                    resetScrollState();
                                    return;
                                }
                                beginSelection();
                                return;
                            }
                            byte id = altData[highlightSlot];
                            setScreen(111);
                            phase = 1;
                            boardMode = 1;
                            variant2 = 0;
                            round = 0;
                            boardSize = 32;
                            resetTallies();
                            needsRedraw = true;
                            boolean found = false;
                            if (variant == 0) {
                                shuffleSymbols(false, boardSize);
                                found = true;
                            } else {
                                shuffleSymbols(orderMode == 0, boardSize);
                            }
                            placeSymbol(id, found);
                            groupIndex = highlightSlot >> 2;
                        } else if (round == 3 + variant2 % 2) {
                            setScreen(111);
                        } else if (round == 0) {
                            setScreen(111);
                        }
                    } else {
                        // Outside boardMode 1, a started league either ends play (resetScrollState
                        // on the first pass, beginSelection later) or, before the first round,
                        // opens screen 122.
                        if (round != 0) {
                            if (!hasPlayed) {
                                hasPlayed = true;
                                resetScrollState();
                                return;
                            }
                            beginSelection();
                            return;
                        }
                        setScreen(122);
                    }
                    // cupShifts is cleared on every confirm until hasPlayed has been set.
                    if (!hasPlayed) {
                        cupShifts = null;
                    }
                }
                break;
            case 114:
                if (isKeyHeld(8448)) {
                    // Bracket play builds the candidate pairs. Otherwise, a pending return leaves
                    // to 101 with round reset, and without one findPairedCell runs.
                    if (boardMode == 1) {
                        setScreen(aiEnabled && phase != 1 || 0 < round && round < 3 ? 116 : 116);
                        buildCandidatePairs();
                    } else {
                        setScreen(116);
                        if (pendingReturn) {
                            round = 0;
                            setScreen(101);
                            pendingReturn = false;
                        } else {
                            findPairedCell();
                        }
                    }
                } else if (isKeyHeld(4096)) {
                    setScreen(101);
                }
                // In bracket play, left/right pages through boardSize >> 2 groups, for example 8
                // groups for 32 slots.
                if (boardMode == 1) {
                    if (isKeyHeld(4)) {
                        n = cursor;
                        cursor = n + 1;
                        cursor = wrapIndex(cursor, boardSize >> 2);
                        break;
                    }
                    if (!isKeyHeld(64)) break;
                    n = cursor;
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, boardSize >> 2);
                    break;
                }
                moveCursor(boardSize - 3);
                break;
            case 115:
                if (isKeyHeld(8448)) {
                    // The first round after the group rounds (3, or 4 when variant2 is odd) shows
                    // screen 126 before pairing.
                    if (round == 3 + variant2 % 2 && boardMode == 1) {
                        setScreen(126);
                    } else {
                        setScreen(boardMode == 1 ? 111 : 114);
                    }
                }
                break;
            case 116:
                if (isKeyHeld(4096)) {
                    setScreen(114);
                    break;
                }
                if (isKeyHeld(8448)) {
                    setScreen(104);
                }
                break;
            case 119:
                if (isKeyHeld(4352)) {
                    setScreen(101);
                }
                break;
            case 120:
                if (isKeyHeld(4096)) {
                    if (busy) {
                        setScreen(3);
                        break;
                    }
                    setScreen(101);
                }
                break;
            case 121:
                if (isKeyHeld(4352)) {
                    setScreen(120);
                }
                break;
            case 122:
                // League rounds advance without a key. round counts up to boardSize - 1, for
                // example 15 rounds with 16 entries. The last round leads to 113, or, when
                // finishFlag is set, to 114 with pendingReturn.
                if (round == boardSize - 1) {
                    drawFooter();
                    if (finishFlag == 0) {
                        setScreen(113);
                        break;
                    }
                    setScreen(114);
                    pendingReturn = true;
                    break;
                }
                ++round;
                // The first round finds the paired cell and goes to 114; later rounds go through
                // 115.
                if (round == 1) {
                    findPairedCell();
                    setScreen(114);
                    break;
                }
                drawFooter();
                setScreen(115);
                break;
            case 124:
                if (isKeyHeld(8448)) {
                    // Row 0 either clears the save and sets menuScreen directly (131 with two
                    // players, else 101) or, when opened from screen 101, calls shutdown. Any
                    // other row goes back.
                    if (cursor == 0) {
                        if (hasSavedGame == 0) {
                            resetBoard();
                            menuScreen = playerCount == 2 ? 131 : 101;
                            busy = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        setScreen(busy ? 3 : 101);
                    }
                }
                moveCursor(2);
                break;
            case 125:
                if (isKeyHeld(4352)) {
                    // Goes back to screen 120 when level is -1 and to 101 otherwise.
                    setScreen(level == -1 ? 120 : 101);
                }
                break;
            case 126:
                if (isKeyHeld(8448)) {
                    // Confirm goes to 112 when hasAlternate is set and to 111 otherwise;
                    // left/right page through the groups of four slots.
                    setScreen(hasAlternate ? 112 : 111);
                } else if (isKeyHeld(4)) {
                    n = cursor;
                    cursor = n + 1;
                    cursor = wrapIndex(cursor, boardSize >> 2);
                } else if (isKeyHeld(64)) {
                    n = cursor;
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, boardSize >> 2);
                }
                break;
            case 127:
                moveCursor(2);
                if (isKeyHeld(8448)) {
                    // The highlighted row becomes detailLevel before play starts.
                    detailLevel = cursor;
                    enterScreen(6);
                }
                if (isKeyHeld(4096)) {
                    setScreen(showMoves ? 104 : 108);
                }
                break;
            case 128:
                if (isKeyHeld(8448)) {
                    setScreen(114);
                }
                break;
            case 129:
                if (isKeyHeld(8448)) {
                    // In competitionMenu 0, row 0 sets up a 32-slot bracket with roundType 4 and
                    // row 1 turns on AI play. In competitionMenu 1, roundType comes from the row,
                    // with variant2 1 for roundType 1 or 2. Otherwise row 0 gives variant2 1 (16
                    // entries on screen 110) and row 1 gives variant2 0 (32 entries).
                    if (competitionMenu == 0) {
                        if (cursor == 0) {
                            boardMode = 1;
                            variant2 = 0;
                            roundType = 4;
                            round = 0;
                            boardSize = 32;
                        } else if (cursor == 1) {
                            aiEnabled = true;
                            boardMode = 1;
                            round = 0;
                            variant2 = phase == 0 ? 1 : 0;
                        }
                    } else if (competitionMenu == 1) {
                        boardMode = 1;
                        roundType = cursor;
                        variant2 = roundType != 1 && roundType != 2 ? 0 : 1;
                        round = 0;
                    } else {
                        variant2 = 1 - cursor;
                        round = 0;
                        boardSize = 32;
                        finishFlag = 0;
                        allocateTables();
                    }
                    setScreen(110);
                }
                if (isKeyHeld(4096)) {
                    setScreen(101);
                }
                break;
            case 130:
                if (isKeyHeld(8448)) {
                    // At round 7, if the id just shown differs from the player's own id, the
                    // player's id has its bit cleared and is shown on the same screen. The next
                    // confirm leaves for pendingReturnScreen and resets animStep.
                    if (round == 7 && pendingPiece != altData[highlightSlot]) {
                        bitmask &= ~(1 << altData[highlightSlot] - 32);
                        pendingPiece = altData[highlightSlot];
                        pendingReturnScreen = 111;
                        loadRecord(1, pendingPiece, 0);
                        break;
                    }
                    setScreen(pendingReturnScreen);
                    animStep = 0;
                }
                break;
            case 131:
                if (isKeyHeld(8448)) {
                    // Row 2 sets playerCount to 2. Other rows set it to 6 and store the row in
                    // Team.rotation.
                    lastPlayerIndex = cursor;
                    if (cursor == 2) {
                        playerCount = 2;
                    } else {
                        playerCount = 6;
                        Team.rotation = cursor;
                    }
                    n = randomRange(0, 1);
                    detailLevel = n;
                    enterScreen(6);
                } else if (isKeyHeld(4096)) {
                    setScreen(101);
                }
                break;
            default:
                break;
        }
    }

   /*
   * Draws and drives the game's menu screens on a 176 by 220 canvas, with every method sharing
   * static state. setScreen stores the new screen number in screenState2 and seeds the cursor,
   * scroll positions and per-screen data. The draw methods read that state on each repaint and
   * advance their own scroll and animation counters. Tile rows are kept as parallel data: a 10-byte
   * record per row in cellData, a name per row in cellNames[0], and a position map in tileData.
   * swapTiles edits these together, and collectTiles later turns the map into orderList.
   * updateStatusText builds the ticker line for the current screen from the same state.
   */
    public static void setScreen(int screen)
    {
        // Scroll state is kept only when the move is into or out of screen 3, so the ticker on
        // screen 3 is not restarted.
        if (screenState2 != 3 && screen != 3)
        {
            resetScrollState();
        }
        hasPlayed2 = false;
        screenState2 = screen;
        needsRedraw = true;
        cursor = 0;
        cursorBase = 0;
        // Default scroll start is the canvas width (176), and the message text starts at y 130.
        // Cases below override only the values they need.
        scrollX = 176;
        statusY = 130;
        switch (screen)
        {
            // Picks the column range of the selection grid. boardMode 0 uses columns 0 to 23.
            // boardMode 1 uses 0 to 15, or 16 to 23 when roundType is 2 or 3. boardMode 2 chooses
            // by variant2. aiEnabled overrides all of these with 8 to 15.
            case 103:
                cursorRow = 0;
                if (boardMode == 0)
                {
                    cursorCol = 0;
                    maxCol = 23;
                }
                else if (boardMode == 1)
                {
                    if (roundType != 2
                            && roundType != 3)
                    {
                        cursorCol = 0;
                        maxCol = 15;
                    }
                    else
                    {
                        cursorCol = 16;
                        maxCol = 23;
                    }
                }
                else if (boardMode == 2)
                {
                    cursorCol = (variant2 == 0 ? 0 : 16);
                    maxCol = (variant2 == 0 ? 15 : 23);
                }
                if (aiEnabled)
                {
                    cursorCol = 8;
                    maxCol = 15;
                }
                // curRow keeps the first column of the range. Both icon slots start on that cell,
                // and the first record is loaded into slot 0.
                curRow = cursorCol;
                selectionCount = 0;
                iconIndexes[0] = iconIndexes[1] = boardCells[cursorRow][cursorCol];
                loadRecord(selectionCount, iconIndexes[0], 0);
                break;
            case 124:
            case 53:
                cursor = 1;
                break;
            case 106:
                statusY = 148;
                break;
            case 114:
            case 126:
                if (boardMode == 1)
                {
                    // Four slots per group, so for example highlightSlot 9 gives group 2.
                    groupIndex = highlightSlot >> 2;
                    cursor = groupIndex;
                    break;
                }
                cursor = finishFlag;
                // Keeps at least four entries after the cursor. For example, with boardSize 10, a
                // finishFlag of 8 is clamped to 6.
                if (cursor > boardSize - 4)
                {
                    cursor = boardSize - 4;
                }
                break;
            case 101:
                cursor = level;
                humanFirst = false;
                aiEnabled = false;
                break;
            case 130:
                animStep = 0;
                break;
            case 125:
                bufferRows = new int[2886];
                if (chosenIndex == 0)
                {
                    Sprite2.buildPalette(0, -3, 0, 0, 0, 0, 0);
                    break;
                }
                cursor = chosenIndex;
                loadRecord(0, choiceLog[cursor * 2 + 1], 0);
                break;
            case 113:
                bufferRows = new int[2886];
                break;
            // With cursorIndex 0, both loads use variant 0. If the two loads leave equal paletteIndex
            // values, the second slot is reloaded with variant 1 so the pair differs.
            case 104:
                if (boardMode != 0)
                {
                    cursorIndex = 0;
                    loadRecord(0, altData[iconIndexes[0]], cursorIndex / 2);
                    loadRecord(1, altData[iconIndexes[1]], cursorIndex % 2);
                    if (paletteIndex[0] == paletteIndex[1])
                    {
                        cursorIndex = 1;
                        loadRecord(1, altData[iconIndexes[1]], 1);
                    }
                }
                break;
            case 129:
                aiEnabled = false;
                break;
            case 102:
                // Restores the level index and move offset that were saved before leaving this
                // screen.
                levelIndex = savedCursorTemp;
                moveX = savedScrollTemp;
                break;
            case 110:
                hasAlternate = false;
                break;
        }
    }

    /**
     * Correct for any value from -size upward. For example, with size 5, -1 becomes 4 and 5
     * becomes 0.
     */
    private static int wrapIndex(int value, int size)
    {
        return (value + size) % size;
    }

    /**
     * Key 16 is tested first, so only one step is taken per call even if both keys are reported
     * pressed.
     */
    private static void moveCursor(int count)
    {
        if (isKeyHeld(16))
        {
            cursor = wrapIndex(cursor + 1, count);
            needsRedraw = true;
        }
        else if (isKeyHeld(1))
        {
            cursor = wrapIndex(cursor - 1, count);
            needsRedraw = true;
        }
    }

    /**
     * Draws the right-hand panel. Screen 105 shows the record under the cursor and its comparison
     * with the dragged record plus a ticker; screen 109 shows a fixed hint with the cellFlags[0]
     * values.
     */
    private static void drawBoard()
    {
        screenGraphics.setClip(0, 0, 176, 220);
        drawButton(97, 46, 81, 133, 10986151, 0);

        if (busy)
        {
            drawFlag(0, 104, 51);
        }
        else
        {
            // In boardMode 0 the icon index is used directly; other modes map it through altData.
            drawIcon(screenGraphics, boardMode == 0 ? iconIndexes[0] : altData[iconIndexes[0]], 104, 51);
            drawShadowFrame(screenGraphics, 104, 51, 0);
        }
        drawText(screenGraphics, playerNames[0], 122, 54, 1, 0, 2);

        if (screenState2 == 105)
        {
            // Draw the arrows
            drawDirectionArrows(
                    buttonState,
                    135,
                    154,
                    15,
                    cursor == 0 || cursor == 11);

            int cursorBaseIndex = cursor * 10;
            // Each value is drawn as (5 - v) * 2 pixels from the centre at 135,154, so 5 gives 0
            // and 0 gives 10. Bytes 3 and 2 are passed in swapped order.
            drawArrowPair(
                    135,
                    154,
                    (5 - cellData[cursorBaseIndex]) * 2,
                    (5 - cellData[cursorBaseIndex + 1]) * 2,
                    (5 - cellData[cursorBaseIndex + 3]) * 2,
                    (5 - cellData[cursorBaseIndex + 2]) * 2,
                    false,
                    false);

            if (dragIndex != -1)
            {
                int dragBaseIndex = dragIndex * 10;
                // When the cursor sits on the dragged row, only the highlighted pair is drawn.
                // Otherwise four wedges, one per quadrant, link the dragged values to the cursor
                // values.
                boolean end = cursor == dragIndex;
                byte direction = cellData[dragBaseIndex];
                byte color = cellData[dragBaseIndex + 1];
                byte orientation = cellData[dragBaseIndex + 2];
                byte str2 = cellData[dragBaseIndex + 3];

                drawArrowPair(
                        135,
                        154,
                        (5 - direction) * 2,
                        (5 - color) * 2,
                        (5 - str2) * 2,
                        (5 - orientation) * 2,
                        true,
                        end);

                if (!end)
                {
                    byte other = cellData[cursorBaseIndex];
                    byte anotherColor = cellData[cursorBaseIndex + 1];
                    byte thing = cellData[cursorBaseIndex + 2];
                    byte fourth = cellData[cursorBaseIndex + 3];

                    drawWedge(
                            135,
                            154,
                            (5 - direction) * 2,
                            (-(5 - orientation)) * 2,
                            (5 - other) * 2,
                            (-(5 - thing)) * 2);

                    drawWedge(
                            135,
                            154,
                            (-(5 - color)) * 2,
                            (-(5 - orientation)) * 2,
                            (-(5 - anotherColor)) * 2,
                            (-(5 - thing)) * 2);

                    drawWedge(
                            135,
                            154,
                            (-(5 - color)) * 2,
                            (5 - str2) * 2,
                            (-(5 - anotherColor)) * 2,
                            (5 - fourth) * 2);

                    drawWedge(
                            135,
                            154,
                            (5 - direction) * 2,
                            (5 - str2) * 2,
                            (5 - other) * 2,
                            (5 - fourth) * 2);
                }
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(98, 114, 81, 13);

            screenGraphics.drawLine(105, 101, 171, 101);
            screenGraphics.drawLine(171, 66, 171, 101);

            screenGraphics.setColor(0);
            for (int i = 1; i < 5; i++)
            {
                screenGraphics.drawLine(98, 114 - i, 137 - i, 114 - i);
                screenGraphics.drawLine(138 + i, 101 + i, 171, 101 + i);
            }

            screenGraphics.setColor(6381153);
            screenGraphics.drawLine(98, 109, 132, 109);
            screenGraphics.drawLine(179, 113, 137, 113);
            screenGraphics.drawLine(133, 109, 137, 113);
            screenGraphics.drawLine(98, 127, 179, 127);

            // For frames 1 to 5 an orange line grows leftward by 18 pixels per frame, from a
            // single point at x 179 to x 107.
            if (animFrame2 - 1 <= 4)
            {
                screenGraphics.setColor(15623680);
                screenGraphics.setClip(98, 113, 81, 15);
                screenGraphics.drawLine(179 - (animFrame2 - 1) * 18, 121, 179, 121);
            }
            else
            {
                String text = cellLabel(cursor);

                // compactMode is switched on only for this one drawText call.
                compactMode = true;
                drawText(screenGraphics, text, 107 - scrollX2, 118, 1, 0, 0);
                compactMode = false;

                scrollX2 = scrollX2 < measureText(text, 1) + 30
                        ? scrollX2 + 2
                        : -(measureText(text, 1) + 30);

                // shrinking bars that uncover the scrolling text
                int revealStep = animFrame2 - 4;
                screenGraphics.setColor(0);
                // revealStep is 2 on frame 6, giving 5-pixel bars; from frame 7 on they are 0
                // high, so the text is fully shown.
                screenGraphics.fillRect(98, 114, 81, revealStep < 3 ? 7 - revealStep : 0);
                screenGraphics.fillRect(98, 121 + revealStep, 81, revealStep < 3 ? 7 - revealStep : 0);
            }

            // Incremented on every draw of screen 105, so the animation moves only as fast as
            // repaints happen.
            animFrame2++;
        }
        else if (screenState2 == 109)
        {
            drawText(screenGraphics, strings[103], 133, 109, 1, 1, 2);
            drawText(screenGraphics, hints[0], 133, 120, 1, 1, 2);

            // buttonState is cleared here, so screen 109 always draws the arrows in their neutral
            // state.
            buttonState = 0;
            drawDirectionArrows(
                    buttonState,
                    135,
                    154,
                    15,
                    false);

            drawArrowPair(
                    135,
                    154,
                    (5 - cellFlags[0][3]) * 2,
                    (5 - cellFlags[0][2]) * 2,
                    (5 - cellFlags[0][1]) * 2,
                    (5 - cellFlags[0][0]) * 2,
                    true,
                    false);
        }

        drawMenuGrid(103, 65);
    }

    /**
     * Each call moves the text up 2 pixels, so the message scrolls only as fast as it is redrawn.
     */
    private static void drawMessage(String message)
    {
        screenGraphics.setClip(0, 0, 176, 220);
        drawButton(5, 56, 166, 102, 10986151, 1);

        screenGraphics.setClip(5, 62, 166, 96);
        screenGraphics.setColor(16777215);

        // The anchor combines Graphics.TOP with HCENTER for screen 119, centred at x 88, or with
        // LEFT at x 20 for other screens.
        int measuredHeight = drawWrappedText(
                message,
                screenState2 == 119 ? 88 : 20,
                statusY,
                15,
                0,
                0x10 | (screenState2 == 119 ? 1 : 4),
                0,
                -1);

        statusY -= 2;

        // restart the scroll once the text has left the box
        if (statusY + measuredHeight * 15 < 50)
        {
            statusY = 170;
        }
    }

    /**
     * Draws 11 rows of 12 pixels from listTop, starting at y 50. Each row shows a label, a name
     * and an icon.
     */
    private static void drawTileList()
    {
        int rowY = 50;

        for (int j = listTop; j < listTop + 11; j++)
        {
            screenGraphics.setClip(0, 0, 176, 220);

            if (j < 11)
            {
                screenGraphics.setColor(j % 2 == 0 ? 13355465 : 12303291);
                screenGraphics.fillRect(-2, rowY - 3, 92, 13);

                screenGraphics.setColor(14736861);
                screenGraphics.drawLine(15, rowY - 3, 15, 178);
                screenGraphics.drawLine(31, rowY - 3, 31, 178);
            }

            if (screenState2 == 105)
            {
                // In screen 105, the dragged row gets the strongest fill and the cursor row a
                // framed highlight. Rows past the main list are darker, and red when their
                // tileData value shows they were collected.
                if (j == dragIndex)
                {
                    screenGraphics.setColor(15425025);
                    screenGraphics.fillRect(-2, rowY - 2, 92, 11);
                }
                else if (j == cursor)
                {
                    screenGraphics.setColor(16751166);
                    screenGraphics.fillRect(1, rowY - 2, 89, 11);
                    screenGraphics.setColor(15425025);
                    screenGraphics.drawRect(1, rowY - 2, 88, 10);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(0, rowY - 2, 0, rowY + 12 - 2);
                }
                else if (j > 10)
                {
                    screenGraphics.setColor(tileData[j] >= 20 ? 10027008 : j % 2 == 1 ? 9013641 : 7500145);
                    screenGraphics.fillRect(-2, rowY - 3, 92, 13);

                    screenGraphics.setColor(5658198);
                    screenGraphics.drawLine(15, rowY - 3, 15, 178);
                    screenGraphics.drawLine(31, rowY - 3, 31, 178);
                }
            }

            screenGraphics.setColor(j < 11 ? 14736861 : 5658198);
            screenGraphics.drawLine(-2, rowY - 3, 89, rowY - 3);

            // Whitening the lines above the cursor row and the row below it frames the cursor row.
            if (screenState2 == 105 && (j == cursor || j == cursor + 1))
            {
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(-2, rowY - 3, 89, rowY - 3);
            }

            // Main-list rows take their label from the players of Team.homeTeam. Reserve rows take
            // it from byte 7 of their record.
            int playerNameIndex = j < 11 ? Team.homeTeam.players[j].labelIndex : cellData[0 + j * 10 + 7];
            drawText(
                    screenGraphics,
                    strings[105 + playerNameIndex],
                    19,
                    rowY + 1,
                    1,
                    0,
                    2);

            drawText(screenGraphics, cellNames[0][j], 34, rowY + 1, 1, 0, 2);

            screenGraphics.setClip(2, rowY - 1, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(2, rowY - 1, 8, 8);

            // pick the 8 pixel frame of the icon strip
            int tileOrientation = cellData[0 + j * 10 + 4];
            // bannerImage is a vertical strip of 8-pixel frames seen through the 8x8 clip. Any
            // byte-4 value other than 0, 1 or 2 shows the fourth frame.
            if (tileOrientation == 0)
            {
                screenGraphics.drawImage(bannerImage, 2, rowY - 1, 20);
            }
            else if (tileOrientation == 1)
            {
                screenGraphics.drawImage(bannerImage, 2, rowY - 1 - 8, 20);
            }
            else if (tileOrientation == 2)
            {
                screenGraphics.drawImage(bannerImage, 2, rowY - 1 - 16, 20);
            }
            else
            {
                screenGraphics.drawImage(bannerImage, 2, rowY - 1 - 24, 20);
            }

            rowY += 12;
        }

        screenGraphics.setClip(0, 0, 176, 220);

        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(-2, 46, 92, 133);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(91, 47, 91, 179);
        screenGraphics.drawLine(-1, 180, 91, 180);
    }

    /**
     * Swaps two rows of the list. Every check below can reject the swap silently; when busy, the
     * position map is also updated and the change is marked dirty.
     */
    private static void swapTiles(int tileA, int tileB)
    {
        if (tileA == tileB)
            return;

        // A reserve row already marked collected (value 20 or more) cannot swap with a main-list
        // row.
        if (tileData[tileA < tileB ? tileB : tileA] >= 20
                && (tileA < tileB ? tileA : tileB) < 11)
            return;

        // Among indexes below 22, slots 0 and 11 may only swap with each other. For 0 and 5, the
        // product 0 passes the first test and 11 * 16 % 121 = 55, so the swap is rejected. For 0
        // and 11, 11 * 22 % 121 = 0, so it is allowed.
        if ((tileA * tileB) % 11 == 0 && ((tileA + 11) * (tileB + 11)) % 121 != 0)
            return;

        if (busy)
        {
            int countBaseBarTilesForPlayer = 0;
            byte tmpTileSwap = tileData[tileA];
            tileData[tileA] = tileData[tileB];
            tileData[tileB] = tmpTileSwap;

            // Counts reserve rows 11 to 15 that now hold a main-list tile or are already
            // collected. More than 3 such rows undoes the position swap and abandons the whole
            // move.
            for (int countheBaseTilesCounter = 0; countheBaseTilesCounter < 5; countheBaseTilesCounter++)
            {
                if (tileData[11 + countheBaseTilesCounter] < 11 || tileData[11 + countheBaseTilesCounter] >= 20)
                    countBaseBarTilesForPlayer++;
                if (countBaseBarTilesForPlayer > 3)
                {
                    // undo the swap
                    tmpTileSwap = tileData[tileB];
                    tileData[tileB] = tileData[tileA];
                    tileData[tileA] = tmpTileSwap;
                    return;
                }
            }
        }

        // The 10-byte records and names are swapped even when not busy. In that case tileData is
        // left unchanged.
        int indexSwapA = 0 + tileA * 10;
        int indexSwapB = 0 + tileB * 10;
        for (int i = 0; i < 10; i++)
        {
            byte tmpSwap = cellData[indexSwapA + i];

            /* Switch parallel bytes */
            cellData[indexSwapA + i] = cellData[indexSwapB + i];
            cellData[indexSwapB + i] = tmpSwap;
        }
        String tmpSwap2 = cellNames[0][tileA];

        /* Switch Strings */
        cellNames[0][tileA] = cellNames[0][tileB];
        cellNames[0][tileB] = tmpSwap2;

        if (busy)
        {
            dirty = true;
        }
    }

    /**
     * Turns the position map into orderList, using baseCount as the number of reserve rows still
     * to be filled.
     */
    public static void collectTiles()
    {
        if (baseCount == 0)
        {
            return;
        }

        int baseCountLeft = baseCount;

        for (int y = 0; y < 5; y++)
        {
            if (tileData[11 + y] < 11)
            {
                // Fills orderList from index 0 upward. For example, with baseCount 3, the first
                // matching reserve row goes to entry 0 and the next to entry 1.
                orderList[3 - baseCount] = (byte) (11 + y);
                tileData[11 + y] += 20;
                baseCount--;
            }
        }

        for (int y = 0; y < 11; y++)
        {
            if (tileData[y] > 10)
            {
                // baseCountLeft keeps the count from before the first loop. With a starting value
                // of 3, main rows holding reserve tiles fill entries 3, 4 and 5.
                orderList[6 - baseCountLeft] = (byte) y;
                baseCountLeft--;
            }
        }

        /* Reset tile indexes */
        for (int y = 0; y < 11; y++)
        {
            // Only the main list is reset to the identity map. Reserve entries keep their +20
            // marks.
            tileData[y] = (byte) y;
        }
    }

    private static void drawTileImage(int x, int y)
    {
        // Limits drawing to one 40 by 45 frame of cursorImage at x,y.
        screenGraphics.setClip(x, y, 40, 45);
        screenGraphics.drawImage(cursorImage, x, y, 0);
    }

    private static void updateStatusText(boolean clear, boolean drawBg)
    {
        screenGraphics.setClip(0, 0, 176, 220);

        // The game view is redrawn underneath only while busy and not asked to clear.
        if (!clear && busy)
        {
            renderView(cameraX, cameraY);
            drawScene();
        }

        if (drawBg && backgroundImage != null)
        {
            screenGraphics.setClip(0, 0, 176, 220);

            // The background strip is repeated every 2 pixels from y 28 to the bottom of the
            // canvas.
            for (int y = 28; y < 220; y += 2)
            {
                screenGraphics.drawImage(backgroundImage, 0, y, 0);
            }
        }

        if (screenState2 == 108)
        {
            scrollText = playerNames[0] + " " + strings[304] + " " + playerNames[1];
        }
        else if (screenState2 == 3)
        {
            // Builds the match ticker: names, minute, score, then up to 100 goal entries.
            if (playerCount != 2)
            {
                scrollText = playerNames[0] + " " + strings[304] + " " + playerNames[1] + "    "
                        + elapsedMinutes + "'" + "    " + Team.homeTeam.score + " : "
                        + Team.awayTeam.score + "    ";

                int goalCount = Team.homeTeam.score + Team.awayTeam.score;

                if (goalCount > 100)
                {
                    goalCount = 100;
                }

                for (int i = 0; i < goalCount; i++)
                {
                    int cheerFrom;

                    // When the credited team differs from the scoring side, the entry is marked
                    // "OG" and the scorer is looked up in the credited team instead.
                    if (commandQueue[i * 5] != commandQueue[i * 5 + 2])
                    {
                        scrollText += "OG ";
                        cheerFrom = commandQueue[i * 5 + 2];
                    }
                    else
                    {
                        cheerFrom = commandQueue[i * 5];
                    }

                    if (cheerFrom == 0)
                    {
                        // Team 0 scorers are found by matching the id to byte 8 of the first 16
                        // records, so the name follows the row even after swaps. Other scorers are
                        // indexed directly in cellNames[1].
                        for (int j = 0; j < 16; j++)
                        {
                            if (commandQueue[i * 5 + 1] == cellData[0 + j * 10 + 8])
                            {
                                scrollText += cellNames[0][j] + " ";
                                break;
                            }
                        }
                    }
                    else
                    {
                        scrollText += cellNames[1][commandQueue[i * 5 + 1]] + " ";
                    }

                    scrollText += " " + (commandQueue[i * 5 + 3] != -1 && commandQueue[i * 5 + 3] != -2
                            ? "" + commandQueue[i * 5 + 3] + "'  "
                            : "--  ");
                }
            }
            else
            {
                scrollText = strings[23];
            }
        }
        else if (screenState2 == 101
                || screenState2 == 110
                || screenState2 == 124
                || (screenState2 == 114 && boardMode == 2)
                || screenState2 == 131)
        {
            scrollText = strings[149];
        }
        else if (screenState2 == 114
                && round < 3 && boardMode == 1)
        {
            scrollText = strings[150];
        }
        else if (screenState2 == 102
                || screenState2 == 107)
        {
            scrollText = strings[151];
        }
        else if (screenState2 == 103)
        {
            // Columns 8 to 15 get a row-dependent text: strings[277] for rows 0 and 1, and
            // strings[278] otherwise.
            if (cursorCol > 7 && cursorCol < 16)
            {
                scrollText = strings[277 + (cursorRow < 2 ? 0 : 1)];
            }
            else
            {
                scrollText = strings[154];
            }
        }
        else if (screenState2 == 104)
        {
            scrollText = strings[155];
        }
        else if (screenState2 == 121
                || screenState2 == 119)
        {
            scrollText = strings[153];
        }
        else if (screenState2 == 125)
        {
            scrollText = strings[156];
        }
        else if (screenState2 == 105)
        {
            // The '~' mark in the template is replaced by the number of reserve rows still to be
            // filled.
            scrollText = replaceChar(strings[275], '~', "" + baseCount);
        }
        else
        {
            scrollText = strings[148];
        }
    }

    private static void drawDialog(String title, boolean showOkButton, boolean showBackButton)
    {
        drawHeader(screenGraphics);

        drawText(screenGraphics, title, 88, 6, 0, 1, 0);

        if (showOkButton)
        {
            // Both soft-key labels sit at y 213, the right one at x 171 and the left one at x 5.
            // Screens 114 and 120 use their own label strings.
            drawText(screenGraphics, strings[screenState2 == 114 ? 0 : 142], 171, 213, 1, 2, 3);
        }

        if (showBackButton)
        {
            drawText(screenGraphics, strings[screenState2 == 120 ? 12 : 141], 5, 213, 1, 0, 3);
        }
    }

   /*
   * Draws menu and transition screens on a 176 by 220 canvas, using static helpers that share one
   * static Graphics target and a set of static animation counters. Most helpers are called once per
   * frame and advance their own counters (animStep, slideX, scrollStep, backgroundScroll, pulse, cycleCount,
   * animFrame3) as they draw, so an animation's speed is one step per call. The screen id held in
   * screenState2 picks which variant a helper draws. reset and beginSelection switch screens and clear
   * the shared transition counters through resetScrollState, which must run before a new transition
   * starts.
   */

   /**
   * All state is static, so every helper reads and writes the same counters no matter which instance
   * is painting.
   */
    // Draws the small striped pitch with a marker for each player.
    private static void drawMenuGrid(int x, int y) {
        screenGraphics.setClip(0, 0, 176, 220);
        // Seven 5-pixel stripes at y + 5k exactly fill the 35-pixel-high pitch.
        for (int k = 0; k < 7; k++) {
            screenGraphics.setColor(stripeColors[k % 2]);
            screenGraphics.fillRect(
                x,
                y + k * 35 / 7,
                67,
                5
            );
        }
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x, y, 67, 35);
        screenGraphics.drawLine(x + 33, y, x + 33, y + 35);
        screenGraphics.drawRect(x, y + 10, 8, 15);
        screenGraphics.drawRect(x + 67 - 8, y + 10, 8, 15);
        screenGraphics.drawArc(x + 33 - 8, y + 17 - 8, 16, 16, 0, 360);

        // Marker 0 sits at a fixed spot 32 pixels left of center; markers 1 to 10 come from the
        // team's sprites, and the kind picks sequence 17, 18 or 16.
        for (int k = 0; k < 11; k++) {
            int markerY;
            int markerX;
            int sequence;
            if (k == 0) {
                markerX = -32;
                markerY = 0;
                sequence = 16;
            } else {
                Player2 player = Team.teams[0].players[k];
                if (player.role == 3) {
                    sequence = 17;
                } else if (player.role == 2) {
                    sequence = 18;
                } else {
                    sequence = 16;
                }
                // Scale pitch coordinates down to the mini pitch.
                markerX = player.y << 5;
                // Example: barPos 10 gives 320 * 67 / 1056 = 20 and gridY 7 gives 224 * 35 / 672 =
                // 11, both offsets from the pitch center at x + 33, y + 17.
                markerY = player.x << 5;
                markerX *= 67;
                markerX /= 1056;
                markerY *= 35;
                markerY /= 672;
            }
            // A 3 by 3 clip keeps each marker sprite to one small dot around its point.
            screenGraphics.setClip(markerX - 1 + 33 + x, markerY - 1 + 17 + y, 3, 3);
            if (k == cursor && screenState2 == 105) {
                Sprite.homeSpriteB.setSequence(19, false);
                // Advancing the frame on every call is what animates the cursor; the other markers
                // keep whatever frame they have.
                Sprite.homeSpriteB.advanceFrame();
                Sprite.homeSpriteB.animation.paint(
                    screenGraphics,
                    markerX + 33 + x,
                    markerY + 17 + y + 2,
                    false,
                    false,
                    Sprite.homeSpriteB.frameId,
                    0
                );
            } else if (k == dragIndex && screenState2 == 105) {
                Sprite.shadowSprite.setSequence(20, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    markerX + 33 + x,
                    markerY + 17 + y + 2,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            } else {
                Sprite.shadowSprite.setSequence(sequence, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    markerX + 33 + x,
                    markerY + 17 + y + 2,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            }
        }
        // Screens 107 and 109 show only the pitch, without the row of markers 11 to 15.
        if (screenState2 == 107 || screenState2 == 109) {
            return;
        }

        for (int k = 11; k < 16; k++) {
            // Markers 11 to 15 sit in a row at y 102, 5 pixels apart: x is 147, 152, 157, 162 and
            // 167.
            screenGraphics.setClip(147 + (k - 11) * 5, 102, 3, 3);
            if (k == cursor && screenState2 == 105) {
                Sprite.homeSpriteB.setSequence(19, false);
                Sprite.homeSpriteB.advanceFrame();
                Sprite.homeSpriteB.animation.paint(
                    screenGraphics,
                    147 + (k - 11) * 5,
                    104,
                    false,
                    false,
                    Sprite.homeSpriteB.frameId,
                    0
                );
            } else if (k == dragIndex && screenState2 == 105) {
                Sprite.shadowSprite.setSequence(20, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    147 + (k - 11) * 5,
                    104,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            } else {
                byte pjs = cellData[(0) + (k - 0) * (59 - 49) + (66 - 59)];
                int ddx;
                if (pjs == 3) {
                    ddx = 17;
                } else if (pjs == 2) {
                    ddx = 18;
                } else {
                    ddx = 16;
                }
                Sprite.shadowSprite.setSequence(ddx, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    147 + (k - 11) * 5,
                    104,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            }
        }
    }

    private static void drawItemList(Graphics graphics, int x, int y, int rows, int selectedRow, int idx, int oy) {
        // Screen 101 draws only the three rows from scrollOffset, while other screens draw rows 0
        // to rows - 1; each row takes 16 pixels plus a 3-pixel gap, so the stride is 19.
        for (int i = 0 + (screenState2 == 101 ? scrollOffset : 0); i < (screenState2 == 101 ? scrollOffset + 3 : rows); i++) {
            graphics.setClip(x, y, 110, 16);
            if (selectedRow != i) {
                graphics.drawImage(backgroundImage2, x - 10, y - 16, 0);
            } else {
                graphics.drawImage(backgroundImage2, x - 10, y - 0, 0);
            }
            if (selectedRow == i) {
                // The selected row also gets a 10-pixel-wide slice of the strip that slides left
                // as animFrame3 grows.
                graphics.setClip(x - 3 - animFrame3, y, 10, 16);
                graphics.drawImage(backgroundImage2, x - 3 - animFrame3, y, 0);
                animFrame3 = animFrame3 < 3 ? ++animFrame3 : 0;
            }
            boolean tut = false;
            // On screen 101, row 8 is flagged and drawn with text style 1, which overrides the
            // selected style 2.
            if (screenState2 == 101 && i == 8) {
                tut = true;
            }
            if (tut && !dirty2) {
                graphics.setClip(x + 110 + animFrame3, y + 5 - 2, 21, 9);
                graphics.drawImage(invitedImage, x + 110 + animFrame3, y + 5 - 2, 0);
            }
            // oy is added to x for the text, and text sits 5 pixels below the row's top.
            drawText(graphics, strings[idx + i], x + oy, y + 5, 1, 0, tut ? 1 : (selectedRow == i ? 2 : 0));
            y += 16 + 3;
        }
    }

    private static void drawHeader(Graphics graphics) {
        // The clip reaches y 33 so the black block at y 27 to 34 under the tab is included.
        graphics.setClip(0, 0, 176, 33);
        graphics.setColor(1717547);
        graphics.fillRect(0, 0, 176, 22);
        // A 16 by 4 tab hangs under the left end of the bar, and the triangle slopes from the
        // tab's right edge back up to the bar.
        graphics.fillRect(0, 22, 0 + 16, 4);
        graphics.fillTriangle(0 + 16, 22 + 3, 0 + 16, 22, 0 + 16 + 4, 22);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 27, 16, 8);
        graphics.setColor(15425025);
        graphics.drawLine(0, 25, 0 + 16, 25);
        graphics.drawLine(0 + 16 + 4, 22 - 2, 0 + 16 - 1, 25);
        graphics.drawLine(0 + 16 + 5, 22 - 2, 176, 22 - 2);
        graphics.setColor(16752128);
        graphics.drawLine(0, 25 + 1, 0 + 16 - 1, 25 + 1);
        graphics.drawLine(0 + 16 + 4 - 1, 22, 0 + 16, 25);
        graphics.drawLine(0 + 16 + 4, 22 - 1, 176, 22 - 1);
        drawFooter();
    }

    private static void drawFooter() {
        screenGraphics.setClip(0, 208, 176, 32);
        screenGraphics.setColor(937293);
        for (int k = 0; k < 3; k++) {
            // Each of the three lines at y 208 to 210 is one pixel longer than the one above (38,
            // 39, 40), forming sloped shoulders above the filled band at y 211 to 219; screens 120
            // and 114 or 132 lengthen the left or right side by 17.
            screenGraphics.drawLine(0, 208 + k, 38 + k + (((screenState2 == 120)) ? 17 : 0), 208 + k);
            screenGraphics.drawLine(176, 208 + k, 176 - 38 - k - (((screenState2 == 114 || screenState2 == 132)) ? 17 : 0), 208 + k);
        }
        screenGraphics.fillRect(0, 211, 176, 9);
    }

    private static void drawPolygon(Graphics graphics, int[] xData, int[] yData, int edges) {
        for (int i = 0; i < edges; i++) {
            // The last edge wraps to point 0 to close the shape; edges 0 draws nothing.
            graphics.drawLine(xData[i], yData[i], xData[i < edges - 1 ? i + 1 : 0], yData[i < edges - 1 ? i + 1 : 0]);
        }
    }

    private static void drawButton(int x, int y, int width, int height, int col, int dir) {
        // The clip is one pixel larger to the left and top and wider to the right and below so the
        // border and the one-pixel black shadow are not cut off.
        screenGraphics.setClip(x - 1, y - 1, width + 3, height + 5);
        screenGraphics.setColor(col);
        screenGraphics.fillRect(x, y, width, height);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawRect(x, y, width, height);
        screenGraphics.setColor(0, 0, 0);
        // dir 0 puts the shadow on the left and bottom, dir 1 on the right and bottom, and any
        // other value draws none.
        if (dir == 0) {
            screenGraphics.drawLine(x - 1, y + 1, x - 1, y + height);
            screenGraphics.drawLine(x - 1, y + height + 1, x + width - 1, y + height + 1);
        }
        if (dir == 1) {
            screenGraphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height);
            screenGraphics.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);
        }
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawDirectionArrows(byte arrowKeys, int x, int y, int radius, boolean opposite) {
        // Each bit of arrowKeys picks one label's style: bit clear gives 2, bit set gives 1; 0x01
        // is top, 0x02 left, 0x04 bottom, 0x08 right. With opposite false the labels are strings
        // 61, 64, 62 and 59; opposite true swaps the top to 63 and the left to 60.
        drawText(screenGraphics, strings[54 + 7 + (opposite ? 2 : 0)], x, y - radius - 6, 1, 1, (arrowKeys & 0x01) == 0 ? 2 : 1);
        drawText(screenGraphics, strings[54 + 6 + (opposite ? 0 : 4)], x - radius - 1, y - 1, 1, 2, (arrowKeys & 0x02) == 0 ? 2 : 1);
        drawText(screenGraphics, strings[54 + 8], x, y + radius + 1 + 1, 1, 1, (arrowKeys & 0x04) == 0 ? 2 : 1);
        drawText(screenGraphics, strings[54 + 5], x + radius + 1 + 1, y - 1, 1, 0, (arrowKeys & 0x08) == 0 ? 2 : 1);

        screenGraphics.setColor(255, 255, 255);
        screenGraphics.setClip(0, 0, 176, 220);
        // Two triangles sharing the vertical axis make a white diamond of the given radius; only
        // its right-hand edges get a black outline.
        screenGraphics.fillTriangle(x, y - radius, x, y + radius, x - radius, y);
        screenGraphics.fillTriangle(x, y - radius, x, y + radius, x + radius, y);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.drawLine(x + 1, y - radius, x + radius + 1, y);
        screenGraphics.drawLine(x + 1, y + radius, x + radius + 1, y);
    }

    private static void drawArrowPair(int x, int y, int arrowLength, int tailLength, int headWidth, int headHeight, boolean topActive, boolean bottomActive) {
        // The four points are top (x, y - headHeight), tip (x + arrowLength, y), bottom (x, y +
        // headWidth) and tail (x - tailLength, y); the two fills share the tail-to-tip diagonal.
        polyX[0] = x;
        polyY[0] = y - headHeight;
        polyX[1] = x + arrowLength;
        polyY[1] = y;
        polyX[2] = x;
        polyY[2] = y + headWidth;
        polyX[3] = x - tailLength;
        polyY[3] = y;
        screenGraphics.setColor(topActive ? 39423 : 16764057);
        // bottomActive takes precedence over topActive, and the default colors apply only when
        // both are false.
        screenGraphics.setColor(bottomActive ? 6773877 : topActive ? 39423 : 16764057);
        screenGraphics.fillTriangle(polyX[0], polyY[0], polyX[1], polyY[1], polyX[3], polyY[3]);
        screenGraphics.fillTriangle(polyX[2], polyY[2], polyX[1], polyY[1], polyX[3], polyY[3]);
        screenGraphics.setColor(topActive ? 255 : 16750848);
        screenGraphics.setColor(bottomActive ? 6698527 : topActive ? 255 : 16750848);
        drawPolygon(screenGraphics, polyX, polyY, 4);
    }

    private static void drawWedge(int x, int y, int x2, int y2, int x3, int y3) {
        screenGraphics.setColor(6773877);
        // The first triangle is a right triangle at (x, y) whose legs are the shorter horizontal
        // offset of x2 and x3 and the shorter vertical offset of y2 and y3.
        screenGraphics.fillTriangle(x, y, x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
        // True when one vector is shorter horizontally and the other vertically; for example x2
        // 10, y2 -4, x3 -6, y3 8 gives legs of -6 and -4 and adds a second triangle out to the
        // point from computeOffsetX and computeOffsetY.
        if (absValue(x2) < absValue(x3) && absValue(y2) > absValue(y3) || absValue(x2) > absValue(x3) && absValue(y2) < absValue(y3)) {
            screenGraphics.fillTriangle(x + (solveX(x2, y2, x3, y3)), y + (solveY(x2, y2, x3, y3)), x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
            screenGraphics.setColor(absValue(x2) < absValue(x3) ? 255 : 6698527);
            screenGraphics.drawLine(x + (solveX(x2, y2, x3, y3)), y + (solveY(x2, y2, x3, y3)), x + (absValue(x2) < absValue(x3) ? x2 : x3), y);
            screenGraphics.setColor(absValue(x2) > absValue(x3) ? 255 : 6698527);
            screenGraphics.drawLine(x + (solveX(x2, y2, x3, y3)), y + (solveY(x2, y2, x3, y3)), x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
        } else {
            // Both comparisons hold only when the absolute values of x2 and x3 are equal.
            if (absValue(x2) >= absValue(x3) && absValue(x2) <= absValue(x3)) {
                screenGraphics.setColor(absValue(y2) < absValue(y3) ? 255 : 6698527);
                screenGraphics.drawLine(x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
            } else {
                screenGraphics.setColor(absValue(x2) < absValue(x3) ? 255 : 6698527);
                screenGraphics.drawLine(x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
            }
        }
    }

    private static int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart, so for it this returns the same negative
        // value.
        return value < 0 ? -value : value;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16751166);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(255, 255, 255);
        // Drawing width - 1 by height - 1 keeps the white border inside the filled area, and the
        // second border is inset by one pixel.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(15425025);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    // Animates a white line sliding in, then out again, one step per call.
    private static void drawScrollTicks(int height, int y, int halfDelay, int fullDelay, int fullTime) {
        // With t = animStep - halfDelay, steps 0 to fullDelay slide a 70-pixel line in from the
        // right edge. height is the x it stops at: with height 100 the step is (176 - 100) >> 1 =
        // 38, so the line starts at 176, 138, then 100 and stays there.
        if (animStep - halfDelay < fullDelay + 1 && animStep - halfDelay >= 0) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawLine(176 - slideX, y, 176 - slideX + 70, y);
            slideX = 176 - slideX - 1 > height ? slideX + ((176 - height) >> 1) : slideX;
        } else {
            // Only t = fullDelay + 2 meets this, resetting slideX to the stop point; t =
            // fullDelay + 1 draws nothing.
            if (animStep - halfDelay > fullDelay + 1 && animStep - halfDelay < fullDelay + 3) {
                slideX = height;
            } else {
                // Steps fullTime to fullDelay + fullTime slide the line on to the right by the
                // same step until slideX reaches 176; this phase is never reached on a step the
                // earlier branches already took.
                if (animStep - halfDelay < fullDelay + fullTime + 1 && animStep - halfDelay >= fullTime) {
                    screenGraphics.setClip(0, y - 1, 176, 2);
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.drawLine(slideX, y, slideX + 70, y);
                    slideX = slideX < 176 ? slideX + ((176 - height) >> 1) : slideX;
                }
            }
        }
        animStep++;
    }

    private static void drawSlideBar(int y, int height, int progressScale, int color) {
        // After progressScale + 20 steps the bar stops drawing, and animStep is no longer advanced
        // here.
        if (animStep > progressScale + 20) {
            return;
        }
        // Per-step shrink of the bar; height 40 gives (20) / 4 = 5.
        int ty = (height >> 1) / 4;
        screenGraphics.setClip(0, y, 176, height + 1);
        screenGraphics.setColor(255, 255, 255);
        if (animStep < progressScale) {
            // The two edge lines grow from opposite sides by 36 pixels per step, so by step 5 (180
            // pixels) they span the full 176 width.
            screenGraphics.drawLine(0, y + scrollStep, animStep * 36, y + scrollStep);
            screenGraphics.drawLine(176 - (animStep * 36), y + height - scrollStep, 176, y + height - scrollStep);
        } else {
            // After the lines meet, a single middle line is drawn from slideX; slideX grows by
            // 88 per step beyond progressScale, so starting from 0 it is gone two steps later.
            screenGraphics.drawLine(slideX, y + height / 2, 176, y + height / 2);
        }
        if (animStep > 4) {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, y + 1 + scrollStep, 176, height - 1 - scrollStep * 2);
            // During the five steps before progressScale the fill shrinks by 2 * ty per step; with
            // height 40 it goes 39, 29, 19, 9, then to -1, and fillRect draws nothing for a height
            // of zero or less.
            scrollStep = animStep > progressScale - 6 && animStep < progressScale ? scrollStep + ty : scrollStep;
            slideX = animStep > progressScale ? slideX + 88 : slideX;
        }
        animStep++;
    }

    private static void drawTiledFrame(int x, int y, int width, int height) {
        if (backImage != null) {
            screenGraphics.setClip(x, y, width, height);
            for (int ty = y; ty < y + height; ty += 2) {
                screenGraphics.drawImage(backImage, x, ty, 0);
            }
        }
        // drawRect covers width + 1 by height + 1 pixels, so the clip is grown by one to keep the
        // right and bottom edges.
        screenGraphics.setClip(x, y, width + 1, height + 1);
        screenGraphics.setColor(0x00FFFFFF);
        screenGraphics.drawRect(x, y, width, height);
    }

    // Scrolls the background image and draws either the slot icons or the pulsing marker.
    private static void drawBackground() {
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.fillRect(0, 30, 176, 200);
        // Two copies of the image 225 pixels apart move right by one pixel per call; the k = 0
        // copy is skipped once backgroundScroll passes 176, the screen width. For example at backgroundScroll 200 only
        // the copy at -25 is drawn.
        for (int k = 0; k < 2; k++) {
            if (k == 0 && backgroundScroll > 176) {
            } else {
                screenGraphics.drawImage(scrollingImage, backgroundScroll - k * 225, 46, 0);
            }
        }
        if (screenState2 == 128) {
            for (int k = 0; k < 2; k++) {
                if (k == 0 && backgroundScroll > 176) {
                } else {
                    drawSlotIcons(round, backgroundScroll - k * 225);
                }
            }
        } else {
            // Adding 257 raises green and blue by one each; from the reset color 0xFFAAAA it takes
            // 85 steps to reach white, 0xFFFFFF, where it stays.
            highlightColor = highlightColor < 16777215 ? highlightColor += 257 : 16777215;
            for (int k = 0; k < 2; k++) {
                if (k == 0 && backgroundScroll > 176) {
                } else {
                    // cycleCount is the quad's size, so the marker grows by one unit per call.
                    drawRotatedQuad(backgroundScroll - k * 225 + pointTable[moveCount][0], 46 + pointTable[moveCount][1], highlightColor, pulse, cycleCount);
                    screenGraphics.setColor(0x00FFFFFF);
                    screenGraphics.fillRect(backgroundScroll - k * 225 + pointTable[moveCount][0] - 2, 46 + pointTable[moveCount][1] - 2, 5, 5);
                    screenGraphics.setColor(pulse % 7 < 5 ? 16751001 : 16777215);
                    screenGraphics.fillRect(backgroundScroll - k * 225 + pointTable[moveCount][0] - 1, 46 + pointTable[moveCount][1] - 1, 3, 3);
                }
            }
            pulse = pulse == 80 ? 1 : ++pulse;
            // After cycleCount passes 70 it restarts at 5 (6 after the increment below), the color
            // returns to 0xFFAAAA and pickPointIndex chooses a new pointTable row.
            if (cycleCount > 70) {
                cycleCount = 5;
                highlightColor = 16755370;
                moveCount = randomRange(0, 47);
            }
            cycleCount++;
        }
        backgroundScroll++;
        if (backgroundScroll - 225 == 0) {
            backgroundScroll = 0;
        }
    }

    // The highlighted slot blinks by being skipped for half of every ten frames.
    private static void drawSlotIcons(int timeout, int baseX) {
        if (timeout == 0) {
            int count = variant2 == 0 ? 32 : 16;
            for (int k = 0; k < count; k++) {
                if (k == highlightSlot && backgroundScroll % 10 < 5) {
                } else {
                    drawSmallIcon(screenGraphics, altData[k], baseX - 5 + pointTable[altData[k]][0], 46 + pointTable[altData[k]][1]);
                }
            }
        } else {
            // Only timeout 3 to 6 draws anything in this mode; 1, 2 and values above 6 draw
            // nothing. The entry count is power(2, 7 - timeout), read from pairBuffer starting at
            // rowOffsets[timeout - 3].
            if (timeout > 2) {
                if (timeout < 7) {
                    for (int k = 0; k < power(2, 7 - timeout); k++) {
                        // Here the blink compares the pairBuffer entry, not the altData value,
                        // with highlightSlot.
                        if (pairBuffer[rowOffsets[timeout - 3] + k] == highlightSlot && backgroundScroll % 10 < 5) {
                        } else {
                            // altData values above 47 are skipped, so they are never used as a
                            // pointTable row here.
                            if (altData[pairBuffer[rowOffsets[timeout - 3] + k]] > 47) {
                                continue;
                            }
                            drawSmallIcon(screenGraphics, altData[pairBuffer[rowOffsets[timeout - 3] + k]], baseX - 5 + pointTable[altData[pairBuffer[rowOffsets[timeout - 3] + k]]][0], 46 + pointTable[altData[pairBuffer[rowOffsets[timeout - 3] + k]]][1]);
                        }
                    }
                }
            }
        }
    }

    private static void drawRotatedQuad(int x, int y, int color, int icon, int angle) {
        // angleTable entries are scaled by 10000, so with an entry of 6000 and 8000 and angle 20
        // the half-diagonal is x2 12, y2 16.
        int x2 = angle * angleTable[icon % 8][0] / 10000;
        int y2 = angle * angleTable[icon % 8][1] / 10000;
        // Each corner is the previous one turned 90 degrees around (x, y), so the four points form
        // a square whose corner direction comes from the table row.
        polyX[0] = x - x2;
        polyY[0] = y - y2;
        polyX[1] = x + y2;
        polyY[1] = y - x2;
        polyX[2] = x + x2;
        polyY[2] = y + y2;
        polyX[3] = x - y2;
        polyY[3] = y + x2;
        screenGraphics.setColor(color);
        drawPolygon(screenGraphics, polyX, polyY, 4);
    }

    private static void reset() {
        setScreen(101);
        round = 0;
        // The transition counters are zeroed so the next screen's slide starts from its first
        // step.
        resetScrollState();
        hasPlayed = false;
    }

    private static void beginSelection() {
        int flag = 0;
        // Looks through flags 48 to 55 and stops at the first one that is set; for example if flag
        // 50 is first, bit 18 of bitmask is cleared and pendingState becomes 50 before loadRecord
        // runs.
        for (int k = 16; k < 24; k++) {
            if (!isFlagSet(32 + k)) {
            } else {
                bitmask &= ~(1 << k);
                pendingState = 32 + k;
                loadRecord(1, pendingState, 0);
                flag = 1;
                break;
            }
        }
        // storeChoice runs whether or not a flag was found.
        storeChoice();
        bufferRows = null;
        if (flag != 0) {
            menuState = 125;
        }
        // A found flag leads to screen 130 with menuState set to 125; otherwise screen 125 is
        // shown directly.
        setScreen(flag != 0 ? 130 : 125);
        round = 0;
        pauseTimer = 0;
        resetScrollState();
        hasPlayed = false;
    }

    public static void resetScrollState() {
        // Zeroes the three counters that drawScrollTicks and drawSlideBar advance, so they need
        // this before each new transition.
        animStep = 0;
        slideX = 0;
        scrollStep = 0;
    }

   /*
   * Runs a screen state machine and the match and phase bookkeeping for a game canvas, with all
   * state held in static fields shared across methods. updateScreen dispatches on screenState2: each
   * case draws its panels, reads keys, and either changes screens or hands control to processState,
   * then advances the cursorBase frame counter that blink effects key off. setupMatch clears both
   * teams, scores and targeting in GameData and Sprite and places players according to playerCount
   * and humanFirst. nextPhase, isPhaseComplete and advanceRound step mode through timed phases, and
   * advanceRound saves progress after every step.
   */
	/**
	 * Replaces only the first occurrence of the character; later ones stay. For example,
	 * replaceChar("a%b%", '%', "12") gives "a12b%". If the character is absent, s itself is
	 * returned.
	 */
	public static String replaceChar(String s, char toBeReplaced, String replaceWith) {
		StringBuffer buffer = new StringBuffer(s);
		int pos = s.indexOf(toBeReplaced);
		if (pos != -1) {
			buffer.deleteCharAt(pos);
			return buffer.insert(pos, replaceWith).toString();
		}
		return s;
	}

	/**
	 * Returns the x coordinate, truncated toward zero, where the line through (a1,0) and (0,b1)
	 * meets the line through (a2,0) and (0,b2). For example, (4,2,2,4) gives -16 / -12 = 1, where
	 * the exact value is 4/3. A zero denominator, which happens with parallel lines, throws
	 * ArithmeticException.
	 */
	private static int solveX(int a1, int b1, int a2, int b2) {
		return a1 * a2 * (b1 - b2) / (a2 * b1 - a1 * b2);
	}

	/**
	 * Returns the matching y coordinate for the same pair of lines, by the same rounding and with
	 * the same denominator; (4,2,2,4) also gives 1.
	 */
	private static int solveY(int a1, int b1, int a2, int b2) {
		return b1 * b2 * (a2 - a1) / (a2 * b1 - a1 * b2);
	}

	/**
	 * Handles one step of the current screen: drawing, key handling and transitions. The default
	 * case does nothing except advance the frame counter.
	 */
	private static void updateScreen() {
		switch (screenState2) {
		case 3:
			
			// In mode 99, or with playerCount 2, the second label skips two string slots, so the
			// list shows strings[76] and strings[79].
			boolean b102 = mode == 99;
			if (needsRedraw) {
				renderView(cameraX, cameraY);
				drawScene();
				drawHeaderForState();
				updateStatusText(true, true);
				
				drawSelectableList(30, 63, 116, 2, 22, 72, false, true);
				for (int i = 0; i < 2; ++i) {
					int id = i;
					if ((b102 || playerCount == 2) && id > 0)
						id += 2;
					drawText(screenGraphics, strings[76+id], 44, panelBottom + i * 17 + 5, 1, 0, i == cursor ? 2 : 3);
				}
				// A pending wasHidden flag uses up this redraw and leaves needsRedraw set, so the
				// panel is drawn again on the next call.
				if (wasHidden)
					wasHidden = false;
				else
					needsRedraw = false;
			}
			refreshScrollText();
					
			drawDialog(strings[113], true, true);

			moveCursor(2);
			// The cursor is remapped exactly as the labels were, so id equals the shown string's
			// index minus 76.
			int id = cursor;
			if ((b102 || playerCount == 2) && id > 0)
				id += 2;
			if (isKeyHeld(8448)) {
				if (id == 0) {
					enterScreen(4);
					busy = false;
				} else if (id == 1 || id == 3) {
					hasSavedGame = 1;
					setScreen(124);
				}
			} else if (isKeyHeld(4096)) {
				enterScreen(4);
				busy = false;
			}
			break;
		case 5:
			// replaying stays false on this screen until one of the two keys is pressed, and then
			// screen 3 takes over.
			replaying = false;
			playEventQueue();
			screenGraphics.setColor(0xff, 0, 0);
			screenGraphics.drawString(strings[77], 0, 0, 0);
			if (isKeyHeld(256) || isKeyHeld(8192)) {
				replaying = true;
				setScreen(3);
				busy = true;
			}
			break;
		case 50:
			playEventQueue();	
			if (isKeyHeld(256))
				replaying = !replaying;
			// Leaves the replay when that key is pressed, or when the other key is pressed after
			// playback has reached its end position.
			if (isKeyHeld(8192) || (stateTimer == timerA && isKeyHeld(256))) {
				replaying = true;
				firstDraw = true;
				Team.replayFinished = true;
				enterScreen(4);
				break;
			}
			drawHeader(104, false);
		
			
			// True for 5 of every 10 frames, which makes the marker blink.
			if (cursorBase%10 < 5)
				drawText(screenGraphics,"R",5,8,0,0,0);
			
			if (isKeyHeld(64) || isKeyDown(64)) {
				screenGraphics.setColor(251, 207, 2);  
				replaying = false;
			}
			else
				screenGraphics.setColor(0xff, 0xff, 0xff);
			drawText(screenGraphics,"4",5+cardIndex,213,1,0,0);			

			GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
			
			// Left move arrow
			screenGraphics.fillTriangle(20+cardIndex, 210, 12+cardIndex, 214, 20+cardIndex, 218);
			screenGraphics.fillRect(20+cardIndex, 210, 3, 8);
			
			// Progress bar
			screenGraphics.setColor(0xff, 0xff, 0xff);
			screenGraphics.drawRect(24+cardIndex, 211, 36, 5);
			screenGraphics.setColor(0xe4, 0x8c, 0x06);					
			int time = stateTimer;
			int endTime = timerA;
			
			// Progress is measured from the start position menuCursor. For example, with
			// menuCursor 2500, stateTimer 100 and timerA 600, both values go negative and wrap to
			// 180 and 680, so the bar fill is 35*180/680 = 9 pixels.
			time -= menuCursor;
			endTime -= menuCursor;			
			
			// positions wrap around after 2580
			if (time < 0)
				time = stateTimer + 2580 - menuCursor;
			if (endTime <= 0)
				endTime = timerA + 2580 - menuCursor;
			screenGraphics.fillRect(25+cardIndex, 212, 35 * time / endTime, 4);

			// Right move arrow		
			if (isKeyHeld(4) || isKeyDown(4)) {
				screenGraphics.setColor(251, 207, 2);   
				replaying = false;
			}
			else
				screenGraphics.setColor(0xff, 0xff, 0xff);
			
			screenGraphics.fillRect(62+cardIndex, 210, 2, 8);
			screenGraphics.fillTriangle(64+cardIndex, 210, 72+cardIndex, 214, 64+cardIndex, 218);
			drawText(screenGraphics,"6",75+cardIndex,213,1,0,0);
			
			// Stop / pause / play indicator
			if (stateTimer == timerA) {
				screenGraphics.setColor(0xff, 0, 0);
				screenGraphics.fillRect(90+cardIndex, 211, 8, 8);
			} else if (replaying) {
				if (cursorBase%10 < 5) {
					screenGraphics.setColor(0xff, 0, 0);
					screenGraphics.fillRect(90+cardIndex, 211, 4, 8);
					screenGraphics.fillRect(96+cardIndex, 211, 4, 8);	
				}
			} else  {
				if (cursorBase%10 < 5) {
					screenGraphics.setColor(0, 0xff, 0);
					screenGraphics.fillTriangle(91+cardIndex, 210, 99+cardIndex, 214, 91+cardIndex, 218);
				}
			}
			drawText(screenGraphics,"5",105+cardIndex,213,1,0,0);
			break;
			
		case 51:
			// Rewinds playback to the start position and forces a full first draw before showing
			// the replay screen.
			firstDraw = true;
			stateTimer = menuCursor;
			setScreen(50);
			break;
		// labelOffset skips three slots after the first entry, so the labels are strings[76], strings[80]
		// and strings[81].
		case 52:
			drawQueuedSprites();
			updateStatusText(true, true);
			drawSelectableList(30, 63, 116, 3, 22, 72, false, true);
			for (int i = 0; i < 3; ++i) {
				int labelOffset = i;
				if (labelOffset > 0)
					labelOffset += 3;
				drawText(screenGraphics, strings[76+labelOffset], 44, panelBottom + i * 17 + 5, 1, 0, i == cursor ? 2 : 3);
			}
			scrollText = strings[149];
			refreshScrollText();
				
			drawDialog(strings[113], false, true);

			moveCursor(3);
			// Entry 0 returns to the replay. Entries 1 and 2 both open screen 53, and the
			// hasSavedGame value they set chooses its dialog text.
			if (isKeyHeld(8448)) {
				if (cursor == 0) {
					drawQueuedSprites();
					setScreen(50);
				} else if (cursor == 1) {
					setScreen(53);
					hasSavedGame = 0;
				} else if (cursor == 2) {
					setScreen(53);
					hasSavedGame = 1;
				}
			}
			break;
		case 53:
			drawQueuedSprites();
			updateStatusText(true, true);
			drawSelectableList(30, 63, 116, 2, 22, 72, false, true);
			for (int i = 0; i < 2; ++i)
				drawText(screenGraphics, strings[109+i], 44, panelBottom + i * 17 + 5, 1, 0, i == cursor ? 2 : 3);

			scrollText = strings[149];
			refreshScrollText();
				
			drawDialog(strings[80+hasSavedGame], false, true);

			moveCursor(2);
			if (isKeyHeld(8448)) {
				// Confirming on screen 53 depends on the value chosen on screen 52: 0 rebuilds the
				// board and switches menuScreen to 101, and 1 calls shutdown. The second entry goes
				// back to screen 52.
				if (cursor == 0) {
					if (hasSavedGame == 0) {
						resetBoard();
						drawQueuedSprites();
						updateStatusText(false, true);
						scrollText = strings[149];
						refreshScrollText();
						drawDialog(strings[113], false, false);
						isActive = true;
						menuScreen = 101;
					} else
						shutdown();
				} else 
					setScreen(52);
			}
			break;
		case 101:	
			// Sound 12 plays when the frame counter equals 1. isActive is cleared only when sound
			// is enabled.
			if (cursorBase == 1 && isActive) {
				playSound(12);
				
				if (soundEnabled)
					isActive = false;
			}
			if (needsRedraw) {
				updateStatusText(true, false);
			
				if (!busy) {
					screenGraphics.setClip(0, 0, 176, 220);
					drawBackground();
				}
				
				drawItemList(screenGraphics, 33, 47, 3, cursor, 17, 12);
			}
			refreshScrollText();
				
			drawDialog(strings[0], false, true);

			processState();
			updateCheatMode();
			break;
		case 104:
			if (needsRedraw) {
				updateStatusText(true, false);
				needsRedraw = false;
			}
			
			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}

			drawBand(51, 22);
			// With boardMode 0 the icon number comes straight from iconIndexes; in other board
			// modes it is looked up through altData.
			drawIcon(screenGraphics, (boardMode == 0 ? iconIndexes[0] : altData[iconIndexes[0]]), 15, 57);
			drawFrame(screenGraphics, 15, 57);
			drawText(screenGraphics,playerNames[0], 33, 60, 1, 0, 0);
			
			drawIcon(screenGraphics, (boardMode == 0 ? iconIndexes[1] : altData[iconIndexes[1]]), 148, 57);
			drawFrame(screenGraphics, 148, 57);

			drawText(screenGraphics,playerNames[1], 143, 60, 1, 2, 0);
			
			refreshScrollText();

			GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
			// Outer border
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawRect(7, 95, 161, 49);
			screenGraphics.setColor(0xA7A2A7);
			screenGraphics.fillRect(8, 96, 160, 48);
			// Bottom bar
			screenGraphics.setColor(0xFF9E00);
			screenGraphics.fillRect(8, 96 + 48, 160, 12);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(7, 144, 161, 12);
			screenGraphics.setColor(0xEB5E01);
			screenGraphics.drawRect(8, 144 + 1, 159, 10);
			// Shadow lines
			screenGraphics.setColor(0x000000);
			screenGraphics.drawLine(8, 157, 168, 157);
			screenGraphics.drawLine(169, 96, 169, 157);

			// cursorIndex holds two binary choices: the quotient by 2 picks the left label and the
			// remainder picks the right. For example, cursorIndex 2 shows strings[66] on the left
			// and strings[65] on the right.
			drawText(screenGraphics,strings[65+cursorIndex/2], 60, 148, 1, 1, 2);
			drawText(screenGraphics,strings[65+cursorIndex%2], 116, 148, 1, 1, 2);
			drawCardSlot(88, 145, 60, 1);
			
			GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
			
			
			// The animation advances only on even frames, so it runs at half the screen's step
			// rate.
			if (cursorBase%2 == 0 ) 
				Sprite.goalieSprite.advanceFrame();
			Sprite.goalieSprite.setSequence(82, false);
			
			Sprite.goalieSprite.animation.paint(screenGraphics, 60, 133, ((Sprite) Sprite.goalieSprite).flipX, ((Sprite) Sprite.goalieSprite).flipY, Sprite.goalieSprite.frameId, 0);
			Sprite.goalieSprite.animation.paint(screenGraphics, 116, 133, ((Sprite) Sprite.goalieSprite).flipX, ((Sprite) Sprite.goalieSprite).flipY, Sprite.goalieSprite.frameId, 1);
			
			drawDialog(strings[3], true, true);
			processState();
			break;
		case 110:
			if (needsRedraw)
				updateStatusText(true, false);
			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}

			if (needsRedraw) {
				drawButton(12, 120, 150, 64, 0x999999, 1);
				if (cursor == 0) {
					if (aiEnabled)
						drawWrappedText(strings[126], 22, 135, 9, 1, 0, 2, -1);
					else
						drawText(screenGraphics,strings[120+ (boardMode-1)*2], 22, 140, 1, 0, 2);
					
					drawText(screenGraphics, strings[124], 22, 153, 1, 0, 2);

					drawWrappedText(strings[125], 22, 160, 9, 1, 0, 2, -1);
				} else {
					if (round != 0 || (aiEnabled && pauseTimer == 1)) {
						drawIcon(screenGraphics, altData[iconIndexes[0]], 40, 135);
						loadRecord(0, altData[iconIndexes[0]], 0);
						drawText(screenGraphics,playerNames[0], 60, 139, 1, 0, 2);
						if (boardMode == 1) {
							// Builds the displayed score from round. For example, with AI off,
							// roundType not 4, variant2 0 and round 5, the score is 5-3 = 2
							// against a target of 4. With AI on, variant2 1 and round 5, the score
							// is 5-1 = 4, raised to 10 when pauseTimer is 1, against 13.
							int score = (!aiEnabled && roundType!=4) ? round - (variant2==0 ? 3:(round<=3 ? 0:1)) : round - (round<3?0:variant2%2);
							if (aiEnabled && pauseTimer == 1)
								score+=6;
							int target= aiEnabled ? 13 : (roundType==4?7:4+(variant2%2)*2);
							drawText(screenGraphics,strings[128]+":  " + score + " "+strings[302]+" " + target, 88, 160, 1, 1, 2);
						} else 
							drawText(screenGraphics,strings[128]+":  " + round + " "+strings[302]+" " + (31-(variant2%2)*16), 88, 160, 1, 1, 2);
					} else
						drawWrappedText((aiEnabled) ? strings[127] : strings[121+ (boardMode-1)*2], 22, 140, 9, 1, 0, 2, -1);
				}
			}
			drawItemList(screenGraphics,30,67,2,cursor,82,25);
				
			refreshScrollText();
			drawDialog(strings[83], true, true);
			
			
			processState();
			
			break;
		case 109:	
			if (needsRedraw) {
				updateStatusText(true, false);
				needsRedraw = false;
			}

			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}
		
			drawTileList();
			drawBoard();
			
			refreshScrollText();
				
			drawDialog(strings[9], true, true);
	
			processState();	
			break;
			
		case 119:	
			if (needsRedraw) {
				updateStatusText(true, false);
				needsRedraw = false;
			}
			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}
			refreshScrollText();
			drawMessage(strings[162]);
			
			drawDialog(strings[26], true, false);
			processState();
		
			break;
		case 124:
			if (needsRedraw) {
				// While busy, the status text is drawn with the flags swapped compared with the
				// idle case.
				updateStatusText(!busy, busy);
				drawHeaderForState();
				needsRedraw = false;
			}

			if (!busy) {
				drawBackground();
			}
			drawSelectableList(28, 85, 120, 2, 20, 80, false, true);
			for (int i = 0; i < 2; ++i) {
				drawText(screenGraphics, strings[109+i], 88, panelBottom + i * 17 + 5, 1, 1, i == cursor ? 2 : 3);
			}
			refreshScrollText();
				
			drawDialog(strings[80+hasSavedGame], false, true);

			processState();
			break;
		default:
			break;
		}
		// Incremented after every case, including the default, so the blink tests and the
		// cursorBase == 1 check see a steadily rising count.
		cursorBase++;
	}

	/**
	 * Resets both teams and all match counters before kickoff. playerCount chooses the setup: 4
	 * only recentres the view; 1, 2 and 6 go straight to play state 2; every other value rebuilds
	 * the formation.
	 */
	private static void setupMatch() {
		caption = playerNames[0] + " " + strings[304] + " " + playerNames[1];
		Team.homeTeam.frameStart = 0;
		Team.awayTeam.frameStart = 1;
		// With playerCount 3 both teams start at frame 1.
		if (playerCount == 3)
			Team.homeTeam.frameStart = 1;
		else if (playerCount == 2) {
			Team.homeTeam.resumeX = pendingX;
			Team.homeTeam.resumeY = pendingY;
		}
		Team.attackingSide = 0;
		Team.homeTeam.attacksRight = true;
		Team.awayTeam.attacksRight = false;
		// Only the first cursorY2 hit counters of each team are cleared.
		for (int i = 0; i < cursorY2; i++) {
			hitCounts[0][i] = 0;
			hitCounts[1][i] = 0;
		}
		Team.homeTeam.score = 0;
		Team.awayTeam.score = 0;
		Team.pendingPath = null;
		Team.pendingPathData = null;
		Sprite.carrier = null;
		Sprite.targets[0] = null;
		Sprite.targets[1] = null;
		Sprite.targetLocked[0] = false;
		Sprite.targetLocked[1] = false;
		Team.selectedIndex = -1;
		for (int j = 0; j < 2; j++)
			for (int k = 0; k < 11; k++)
				Team.teams[j].players[k].reset();

		for (int j = 0; j < 2; j++) {
			Team.teams[j].passCount = 0;
			Team.teams[j].shotCount = 0;
		}

		Team.goalScored = false;
		Team.lastTouch = -1;

		if (playerCount == 4) {
			Sprite.resetPosition(83968, 0);
			updateCamera(true);
			Team.ballOwner = 0;
		} else {
			if (playerCount != 2 && playerCount != 1 && playerCount != 6) {
				Team.resetFormation();
				Team.ballOwner = -1;
				Team.previousOwner = Team.ballOwner;
				if (!humanFirst) {
					panInDirection(true, 567, 112, 0, -1);
					updateCamera(true);
					Team.startSetPiece(101, Team.attackingSide, 0, 0);
					Sprite.resetPosition(0, 0);
				}

				// Every player of each side gets the same target: x -1280 for the home side, 2560
				// for the opponent, and a shared y. state 4 is applied immediately.
				for (int l = 0; l < 11; l++) {
					(Team.homeTeam.players[l]).targetX = -1280;
					(Team.homeTeam.players[l]).targetY = -102656;
					(Team.homeTeam.players[l]).state = 4;
					(Team.homeTeam.players[l]).applyState(true);

					(Team.awayTeam.players[l]).targetX = 2560;
					(Team.awayTeam.players[l]).targetY = -102656;
					(Team.awayTeam.players[l]).state = 4;
					(Team.awayTeam.players[l]).applyState(true);
				}

			} else
				Team.startSetPiece(2, Team.attackingSide, 0, 0);

			// mode is set to 0 so that nextPhase moves it to 1, with a 0-minute clock and alpha
			// 45.
			mode = 0;
			nextPhase();
			drawScorePanel();
		}

		// Runs after the branches above, so humanFirst overrides whatever mode and play state they
		// chose.
		if (humanFirst) {
			mode = 99;
			Team.shootoutRound = 0;
			Team.attackingSide = 0;
			Team.homeTeam.attacksRight = true;
			Team.awayTeam.attacksRight = false;
			Sprite.resetPosition(103936, 256);
			updateCamera(true);
			Team.startSetPiece(8, Team.attackingSide, 103680, 256);
		}

		// Start and end replay positions both restart at 0.
		menuCursor = 0;
		timerA = 0;
		queueWrapped = false;
		// With playerCount 0 this is playSound(0), so playerCount values 0 and 3 play the same
		// sound.
		if (playerCount == 0)
			playSound(playerCount);
		else if (playerCount == 3)
			playSound(0);
	}

	/**
	 * Redraws the view, then refills the 16-cell board: each cell is randomized and tileData is
	 * set to the identity 0..15. The first six orderList entries are cleared to -1. tileData must
	 * hold at least 16 entries and orderList at least 6.
	 */
	public static void resetBoard() {
		enterScreen(5);
		renderView(cameraX, cameraY);
		drawScene();
		updateStatusText(false, true);
		refreshScrollText();
		drawDialog(strings[113], false, false);
		isActive = true;
		for (int i = 0; i < 16; ++i) {
			randomizeCell(0, i);
			tileData[i] = (byte) i;
			if (i < 6)
				orderList[i] = -1;
		}
		baseCount = 3;
		totalCount = 3;
	}

	/**
	 * Modes 2 and 4 end unless their option (showHints or showMoves) is on and the scores are
	 * tied, so a tie with the option on keeps play going. Mode 99 always ends, and every other
	 * mode never does.
	 */
	public static boolean isPhaseComplete() {
		boolean result = false;
		if (mode == 2) {
			result = (!showHints || Team.homeTeam.score != Team.awayTeam.score);
		} else if (mode == 4) {
			result = (!showMoves || Team.homeTeam.score != Team.awayTeam.score);
		} else if (mode == 99) {
			result = true;
		}
		return result;
	}

	/**
	 * A finished phase rebuilds the board, switches menuScreen to 106 and raises levelIndex2, capped at
	 * 255. A tie in mode 4 moves to mode 99 with team 0 in control. Any other unfinished phase
	 * swaps the active team and control flags before calling nextPhase.
	 */
	public static void advanceRound() {
		if (isPhaseComplete()) {
			resetBoard();
			menuScreen = 106;
			if (levelIndex2 < 255)
				++levelIndex2;
		} else {
			if (mode == 4) {
				mode = 99;
				Team.shootoutRound = 0;
				Team.attackingSide = 0;
				Team.homeTeam.attacksRight = true;
				Team.awayTeam.attacksRight = false;
				Team.startSetPiece(8, Team.attackingSide, 103936, 256);
			} else {
				Team.attackingSide = 1 - Team.attackingSide;
				Team.homeTeam.attacksRight = !Team.homeTeam.attacksRight;
				Team.awayTeam.attacksRight = !Team.awayTeam.attacksRight;
				Team.startSetPiece(2, Team.attackingSide, 0, 0);
				nextPhase();
			}
		}
		// Save errors are swallowed, so a failed save never stops the round from advancing.
		try {
			saveProgress();
		} catch (Exception e) {}
	}

	/**
	 * Advances mode and resets the phase clock. Entering mode 2 gives 45 minutes, mode 4 gives 15
	 * and any other mode 0. counter is 45 up to mode 2 and 15 after that, so going from mode 2 to
	 * mode 3 gives 0 minutes and counter 15.
	 */
	private static void nextPhase() {
		++mode;
		elapsedMillis = 0;
		elapsedMinutes = (mode == 2 ? 45 : (mode == 4 ? 15 : 0));

		alpha = 0;
		blink = false;
		counter = ((mode <= 2) ? 45 : 15);
	}

   /*
   * Runs one frame of a hockey match: it advances the match clock, steps sprite physics and team AI,
   * moves the camera, draws the tile map and places the decorative flash, zone and particle effects,
   * all through static fields shared between methods. updateWorld moves sprites in world units, and
   * updateCamera turns the followed sprite's position into cameraX/cameraY through fromIso.
   * renderView then draws those map tiles into a 192×240 wrap-around back buffer and copies the
   * 176×220 view onto screenGraphics. The follow methods only set followMode and its target; nothing
   * moves until updateCamera runs. A forced camera move sets firstDraw, so the next renderView
   * redraws the whole view instead of only the newly exposed strips.
   */
    /**
     * Turns real milliseconds into a match clock. While Team.phase is nonzero, lastTickMillis
     * is reset each call, so time spent in other modes is not added once play resumes.
     */
    private static void updateTimer() {
        if (frameCounter == 1 || Team.phase != 0) {
            lastTickMillis = System.currentTimeMillis();

            return;
        } else if (playerCount == 2 || playerCount == 6) {
            return;
        } else if (mode == 99) {
            return;
        }
        if (!blink) {
            long now = System.currentTimeMillis();
            elapsedMillis += now - lastTickMillis;
            lastTickMillis = now;

            // 5400 game seconds pass over levelDurationMillis of real time.
            int fraction = (int) (5400L * elapsedMillis / levelDurationMillis);

            // With levelDurationMillis 180000 and elapsedMillis 90000, fraction is 2700 game
            // seconds, giving 45 minutes and 0 seconds.
            elapsedMinutes = fraction / 60;
            alpha = fraction % 60;
        }
        // The period ends once the minutes reach counter. Within ±67584 on x the end action always
        // starts; beyond it, it starts only in active mode 3 with a goal-box flag that depends on
        // which side the player is. Otherwise blink is set, which stops the clock from
        // accumulating until a later call clears it.
        if (elapsedMinutes >= counter) {
            boolean shouldReset = false;
            if (Sprite.mainPlayer.posX > 67584 || Sprite.mainPlayer.posX < -67584) {
                boolean inBox;
                if (Sprite.mainPlayer.posX > 67584) {
                    inBox = Team.phase != 0 && Team.phase == 3 && !Team.teams[Team.restartTeam].isWithinGoalBox;
                } else {
                    inBox = Sprite.mainPlayer.posX < -67584 && Team.phase != 0 && Team.phase == 3 && Team.teams[Team.restartTeam].isWithinGoalBox;
                }

                if (inBox) {
                    shouldReset = true;
                }
            } else {
                shouldReset = true;
            }

            if (shouldReset) {
                Team.startSetPiece(9, Team.attackingSide, Sprite.mainPlayer.posX, Sprite.mainPlayer.posY);
                blink = false;
            } else {
                blink = true;
            }
            elapsedMinutes = counter;
            alpha = 0;
        }
        // The offset is added after the clamp and is recomputed from elapsedMillis on each running
        // tick, so it does not pile up across frames.
        if (mode == 2) {
            elapsedMinutes += 45;
        } else if (mode == 4) {
            elapsedMinutes += 15;
        }

        // drawClock is called if (game_time_seconds > game_time_seconds_display + 14)
        // || (game_time_seconds == 0) || (game_time_seconds + 14 < game_time_seconds_display)
        if (alpha > lastSecondsShown + 14 || alpha == 0 || alpha + 14 < lastSecondsShown) {
            // With lastSecondsShown 10, seconds 25 trigger a redraw but 24 do not; the wrap back
            // to 0 always redraws.
            drawClock();
            lastSecondsShown = alpha;
        }
    }

    /**
     * Physics runs from the last sprite to the first and only for moveMode 0. If Team.updateState2
     * returns true, the team and AI updates are skipped and only the main player's state moves on.
     */
    private static void updateWorld() {
        for (int i = Sprite.spriteCount - 1; i >= 0; i--) {
            Sprite sp = Sprite.sprites[i];
            if (sp.moveMode == 0) {
                sp.updatePhysics();
            }
        }
        Player2.resolveBallRace();
        if (Team.updateState2()) {
            Sprite.mainPlayer.updateState();
            return;
        }
        Team.updateActivePlayer();
        if (playerCount != 1 && playerCount != 4) {
            Team.homeTeam.updateState();
        }
        Team.awayTeam.updateState();
        // With playerCount 4 only the away leader thinks; otherwise each index from 10 down to 0
        // runs once for both teams.
        if (playerCount == 4) {
            Team.awayTeam.players[0].updateAi();
        } else {
            for (int i = 10; i >= 0; i--) {
                Player2 unit;
                // In playerCount 6 with offsetY below 50, only idle home units run their AI.
                if (playerCount != 6 || Team.offsetY < 50 || Team.homeTeam.players[i].idle) {
                    Team.homeTeam.players[i].updateAi();
                }
                // For playerCount 1 and 2, and for the filtered cases of 6, the away side runs
                // just its leader, once, on the i == 0 pass.
                if (playerCount != 2 && playerCount != 1 && (playerCount != 6 || i == 0 || Team.phase != 0 || Team.offsetY >= 50 && i == 9)) {
                    unit = Team.awayTeam.players[i];
                } else {
                    if (i != 0) {
                        continue;
                    }
                    unit = Team.awayTeam.players[0];
                }
                unit.updateAi();
            }
        }
        Sprite.mainPlayer.updateState();
    }

    // ---- modos de seguimento da câmera ----
    //
    public static void followDefault(boolean force) {
        // The force flag is stored and used by the next updateCamera, which snaps instead of
        // easing.
        followMode = 0;
        forceSnap = force;
    }

    public static void followSprite(boolean force, Sprite target, boolean actorFollow) {
        // Mode 1 keeps the given sprite until another follow call; actorFollow makes updateCamera
        // read its direction to lead the view, so the target must then be a Player2.
        followMode = 1;
        forceSnap = force;
        followTarget = target;
        targetIsActor = actorFollow;
    }

    // Shifts the target 29/20 pixels toward dir (0 = up-left, clockwise to 7 = left).
    public static void panInDirection(boolean force, int dist, int vx, int vy, int dir) {
        // dist ends up as the target x, vx as the target y and vy as the per-frame speed limit;
        // subtracting 88 and 110, half the view size, centres that point.
        switch (dir) {
            case 0: dist -= 29; vx -= 20; break;
            case 1: vx -= 20; break;
            case 2: dist += 29; vx -= 20; break;
            case 3: dist += 29; break;
            case 4: dist += 29; vx += 20; break;
            case 5: vx += 20; break;
            case 6: dist -= 29; vx += 20; break;
            case 7: dist -= 29; break;
        }
        followMode = 2;
        forceSnap = force;
        // Asking for the same target again keeps the running path and its stepCount instead of
        // restarting it.
        if (targetX == dist - 88 && targetY == vx - 110) return;
        targetX = dist - 88;
        targetY = vx - 110;
        targetX = clamp(targetX, 0, keyA);
        targetY = clamp(targetY, 0, keyB);
        int dx = Math.abs(targetX - cameraX);
        int dy = Math.abs(targetY - cameraY);
        // The longer axis moves at most vy pixels per frame and the shorter one is scaled by
        // dy/dx, so the path is a straight line. Example: dx 100, dy 50, vy 10 gives stepX 2560
        // and stepY 1280, that is 10 and 5 pixels.
        if (dx == 0 || dy == 0) {
            stepX = (clamp(vy, 0, dx) << 8);
            stepY = (clamp(vy, 0, dy) << 8);
        } else if (dx > dy) {
            stepX = (clamp(vy, 0, dx) << 8);
            stepY = stepX * dy / dx;
        } else {
            stepY = (clamp(vy, 0, dy) << 8);
            stepX = stepY * dx / dy;
        }
        if (targetX < cameraX) stepX = -stepX;
        if (targetY < cameraY) stepY = -stepY;
        // The path is rebuilt from the current position each time as start + step × stepCount, so
        // rounding does not build up frame after frame.
        stepCount = 1;
        startX = cameraX;
        startY = cameraY;
    }

    // ---- atualiza posição da câmera por frame ----
    //
     public static void updateCamera(boolean force) {
        // A pending forceSnap is used once and then cleared.
        if (forceSnap) {
            force = true;
            forceSnap = false;
        }

        if (followMode == 0) {
            boolean actorFollow;
            // The carrier is followed only after more than two ticks of possession, unless
            // Team.phase is nonzero; a chaser counts at once.
            if ((Player2.possessor != null && (Player2.possessionTicks > 2 || Team.phase != 0)) || Player2.nearestChaser != null) {
                followTarget = Player2.possessor != null ? Player2.possessor : Player2.nearestChaser;
                actorFollow = true;
            } else {
                followTarget = Sprite.mainPlayer;
                actorFollow = false;
            }
            targetIsActor = actorFollow;
        }

        if (followMode == 0 || followMode == 1) {
            toIso(followTarget.posX, followTarget.posY, 0);
            // The gap between the converted position and the sprite's screenX/screenY becomes the
            // base speed dampStep builds on.
            stepX = isoX - followTarget.screenX;
            stepY = isoY - followTarget.screenY;
            targetX = isoX - 88;
            targetY = isoY - 110;
            // The target leads 29/20 pixels in the player's facing direction, using the same table
            // as panInDirection.
            if (targetIsActor) {
                switch (((Player2) followTarget).direction) {
                    case 0:
                        targetX -= 29;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += 29;
                        targetY -= 20;
                        break;
                    case 3:
                        targetX += 29;
                        break;
                    case 4:
                        targetX += 29;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= 29;
                        targetY += 20;
                        break;
                    case 7:
                        targetX -= 29;
                        break;
                }
            }
        }

        if (force) {
            // A snap can jump any distance, so the next renderView has to redraw every tile.
            firstDraw = true;
            cameraX = targetX;
            cameraY = targetY;
            velocityX = 0;
            velocityY = 0;
        } else if (followMode == 2) {
            cameraAtTarget = false;
            // Shifting right by 8 turns the fixed-point product into pixels.
            int nextStartX = startX + (stepX * stepCount >> 8);
            int nextStartY = startY + (stepY * stepCount >> 8);
            if (isOnOppositeSides(targetX, targetY, cameraX, cameraY, nextStartX, nextStartY)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (cameraX == targetX && cameraY == targetY) {
                // cameraAtTarget becomes true only on a call made after the camera is already on
                // the pan target.
                cameraAtTarget = true;
            } else {
                cameraX = nextStartX;
                cameraY = nextStartY;
                stepCount++;
            }
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int vx = dampStep(dx, stepX);
            int vy = dampStep(dy, stepY);
            // If an axis would reverse against last frame's motion it stops for this frame, which
            // keeps the view from shaking around the target.
            if (velocityX > 0 && vx < 0 || velocityX < 0 && vx > 0) {
                vx = 0;
            }
            if (velocityY > 0 && vy < 0 || velocityY < 0 && vy > 0) {
                vy = 0;
            }
            cameraX += vx;
            cameraY += vy;
            velocityX = vx;
            velocityY = vy;
        }

        cameraX = clamp(cameraX, 0, keyA);
        cameraY = clamp(cameraY, 0, keyB);

        // The zone sprite jumps to a fixed spot for each of four camera x bands;
        // updateCameraTarget uses the same band limits.
        if (cameraX < 504) {
            Sprite.homeSpriteD.screenX = 98;
            Sprite.homeSpriteD.screenY = 496;
        } else if (cameraX < 1175) {
            Sprite.homeSpriteD.screenX = 913;
            Sprite.homeSpriteD.screenY = 768;
        } else if (cameraX < 1847) {
            Sprite.homeSpriteD.screenX = 1440;
            Sprite.homeSpriteD.screenY = 48;
        } else {
            Sprite.homeSpriteD.screenX = 2256;
            Sprite.homeSpriteD.screenY = 320;
        }
    }
    /**
     * Returns the whole remaining distance when it fits within the previous step; otherwise moves
     * one pixel faster than that step (two when 16 or more remain), keeping delta's sign. Example:
     * delta 40 with prevStep 3 gives 5; delta 4 with prevStep 10 gives 4.
     */
    private static int dampStep(int delta, int prevStep) {
        if (Math.abs(delta) > Math.abs(prevStep)) {
            delta = (delta < 0 ? -1 : 1)
                    * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(prevStep));
        }
        return delta;
    }

    // ---- prepara buffer 192×240 ----
    //
    private static void createBackBuffer() {
        // 12 × 15 tiles: the inclusive tile span of a 176×220 view reaches at most 12 columns and
        // 15 rows, so every tile it touches fits.
        backBuffer2   = Image.createImage(192, 240);
        backGraphics  = backBuffer2.getGraphics();
    }

    // ---- renderiza mapa da posição (x,y) ----
    //
    private static void renderView(int x, int y) {
        // Tile bounds are inclusive, so right and bottom may name a partly visible tile.
        int left   = x >> 4;
        int top    = y >> 4;
        int right  = ((x + 176) >> 4);
        int bottom = ((y + 220) >> 4);

        // First draw redraws the whole view; later only the newly exposed tiles.
        if (firstDraw) {
            firstDraw = false;
            drawTiles(left, top, right, bottom);
            dirtyLeft   = left;  dirtyTop    = top;
            dirtyRight  = right; dirtyBottom = bottom;
        } else {
            // Only the strip between the old and new edge is drawn. Example: moving right from
            // columns 1..12 to 2..13 draws only column 13, into the slot column 1 used.
            if (dirtyLeft != left || dirtyRight != right) {
                int newL, newR;
                if (dirtyLeft < left || dirtyRight < right) {
                    newL = dirtyRight + 1; newR = right;
                } else {
                    newL = left;           newR = dirtyLeft - 1;
                }
                drawTiles(newL, top, newR, bottom);
                dirtyLeft   = left;
                dirtyRight  = right;
            }
            if (dirtyTop != top || dirtyBottom != bottom) {
                int newT, newB;
                if (dirtyTop < top || dirtyBottom < bottom) {
                    newT = dirtyBottom + 1; newB = bottom;
                } else {
                    newT = top;             newB = dirtyTop - 1;
                }
                drawTiles(left, newT, right, newB);
                dirtyTop    = top;
                dirtyBottom = bottom;
            }
        }

        // Wrap view coordinates into the 192×240 buffer.
        int viewWidth = 176; int viewHeight = 220;
        int bufferWidth = 192; int bufferHeight = 240;
        // The view's corners are taken modulo the buffer size. Example: x 100 gives bufX 100 and
        // bufRX 84, so the right edge has wrapped and the copy splits into widths 92 and 84.
        int bufX   = x % bufferWidth;
        int bufY   = y % bufferHeight;
        int bufRX  = (x + viewWidth) % bufferWidth;
        int bufBY  = (y + viewHeight) % bufferHeight;

        int srcX, srcY, cw, ch, dstX, dstY;
        if (bufRX > bufX) {
            if (bufBY > bufY) {
                // No wrap — copy whole view region in one blit.
                srcX = bufX; srcY = bufY; cw = viewWidth; ch = viewHeight; dstX = 0; dstY = 0;
            } else {
                // Wrapped vertically — split into 2 blits.
                blitBuffer(bufX, bufY, viewWidth, viewHeight - bufBY, 0, 0);
                // The second piece comes from buffer row 0 and lands below the first.
                srcX = bufX; srcY = 0; cw = viewWidth; ch = bufBY; dstX = 0; dstY = viewHeight - bufBY;
            }
        } else {
            if (bufBY > bufY) {
                // Wrapped horizontally.
                blitBuffer(bufX, bufY, viewWidth - bufRX, viewHeight, 0, 0);
                srcX = 0; srcY = bufY; cw = bufRX; ch = viewHeight; dstX = viewWidth - bufRX; dstY = 0;
            } else {
                // Wrapped both axes — 4 blits.
                blitBuffer(bufX, bufY, viewWidth - bufRX, viewHeight - bufBY, 0, 0);
                blitBuffer(bufX, 0,    viewWidth - bufRX, bufBY,      0, viewHeight - bufBY);
                blitBuffer(0, bufY, bufRX, viewHeight - bufBY,         viewWidth - bufRX, 0);
                srcX = 0; srcY = 0; cw = bufRX; ch = bufBY; dstX = viewWidth - bufRX; dstY = viewHeight - bufBY;
            }
        }
        // Final blit for the remaining region.
        blitBuffer(srcX, srcY, cw, ch, dstX, dstY);
        // Restore the full screen clip.
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawTiles(int left, int top, int right, int bottom) {
        // The map is 144 tiles wide with two bytes per tile; dataStep jumps from past right to the
        // next row's left column.
        int dataIdx   = (top * 144 + left) * 2;
        int dataStep  = (143 - right + left) * 2;
        int yPos      = (top << 4) % 240;
        int startPos  = (left << 4) % 192;

        for (int row = top; row <= bottom; row++) {
            int xPos = startPos;
            for (int col = left; col <= right; col++) {
                byte tile1 = dataBlock[dataIdx++],
                     tile2 = dataBlock[dataIdx++];

                // Bits 0x80 and 0x40 of each byte are the flip flags and the low six bits the tile
                // index.
                int flip = Sprite2.getFlipMode((tile1 & 0x80) != 0, (tile1 & 0x40) != 0);
                tile1 = (byte)(tile1 & 0x3f);
                // The base sheet is 5 tiles wide. Example: index 7 is read from sx 32, sy 16.
                int sx  = (tile1 % 5) << 4;
                int sy  = (tile1 / 5) << 4;
                // With the clip set to one 16×16 cell, drawing the whole sheet offset by the tile
                // position shows only that tile; flipped tiles need drawRegion with a transform.
                backGraphics.setClip(xPos, yPos, 16, 16);
                if (flip == 0) {
                    backGraphics.drawImage(goalImage, xPos - sx, yPos - sy, 0);
                } else {
                    backGraphics.drawRegion(goalImage, sx, sy, 16, 16, flip, xPos, yPos, 0);
                }
                // A second byte of -1 means the cell has no overlay; overlays come from an 8-wide
                // sheet drawn over the base in the same clip.
                if (tile2 != -1) {
                    flip = Sprite2.getFlipMode((tile2 & 0x80) != 0, (tile2 & 0x40) != 0);
                    tile2 = (byte)(tile2 & 0x3f);
                    sx = (tile2 % 8) << 4;
                    sy = (tile2 / 8) << 4;
                    if (flip == 0) {
                        backGraphics.drawImage(largeImage, xPos - sx, yPos - sy, 0);
                    } else {
                        backGraphics.drawRegion(largeImage, sx, sy, 16, 16, flip, xPos, yPos, 0);
                    }
                }
                // Target positions wrap at the buffer size in step with renderView's modulo reads.
                xPos += 16;
                if (xPos >= 192) xPos -= 192;
            }
            dataIdx += dataStep;
            yPos += 16;
            if (yPos >= 240) yPos -= 240;
        }
    }

    /**
     * The clip is reset on every call and then narrowed to the destination rectangle, so drawing
     * the whole buffer offset by (dx - sx, dy - sy) shows just the requested source region. In
     * mode 101 rows 24..195 are the only ones that can change.
     */
    private static void blitBuffer(int sx, int sy, int w, int h, int dx, int dy) {
        if (Team.phase == 101) {
            screenGraphics.setClip(0, 24, 176, 172);
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
        }
        screenGraphics.clipRect(dx, dy, w, h);
        screenGraphics.drawImage(backBuffer2, dx - sx, dy - sy, 0);
    }

    // ---- reposiciona o flashSprite num ponto aleatório ou num preset da zona atual ----
    //
    private static void updateCameraTarget() {
        // Runs only when elapsedTime reaches nextCameraTime; that delay is 1 to 5 elapsedTime
        // units.
        if (elapsedTime < nextCameraTime) return;

        // In mode 101 with the view bottom above y 320, a random point in view is tried. If it
        // falls outside the iso window, the call returns without resetting the timer, so it tries
        // again next frame.
        if (Team.phase == 101 && cameraY + 220 < 320) {
            Sprite.puckSprite.screenX = randomRange(cameraX, cameraX + 176 - 1);
            Sprite.puckSprite.screenY = randomRange(cameraY, cameraY + 220 - 1);
            fromIso(Sprite.puckSprite.screenX, Sprite.puckSprite.screenY);
            // Only positions inside this world area are accepted.
            if (-528 >= isoX || isoX >= 528 || -672 >= isoY || isoY >= -426) {
                return;
            }
        } else {
            int rangeMin, rangeSize;
            // Pick the preset range from the current camera position.
            if (Team.phase == 101) {
                rangeMin = 0; rangeSize = 3;
            } else if (cameraX < 504) {
                rangeMin = 24; rangeSize = 8;
            } else if (cameraX < 1175) {
                rangeMin = 3;  rangeSize = 9;
            } else if (cameraX < 1847) {
                rangeMin = 18; rangeSize = 6;
            } else {
                rangeMin = 12; rangeSize = 6;
            }

            int idx = randomRange(rangeMin, rangeMin + rangeSize - 1);
            Sprite.puckSprite.screenX = cameraPresets[idx * 2];
            Sprite.puckSprite.screenY = cameraPresets[idx * 2 + 1];
        }

        nextCameraTime = elapsedTime + randomRange(1, 5);
        // The flash animation restarts from sequence 0 at each new spot.
        Sprite.puckSprite.setSequence(0, true);
    }

    /**
     * random.nextInt() % 100 lies in -99..99, so start positions can be negative and start up to
     * one screen off. Fall speeds come out between 1 and 11 and drift between -1 and 7; each
     * colour stays fixed for the particle's life.
     */
    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            particleX[i] = (short)(random.nextInt() % 100 * 176 / 100);
            particleY[i] = (short)(random.nextInt() % 100 * 220 / 100);
            particleFallSpeed[i]  = (byte)(6 + random.nextInt() % 100 * 6 / 100);
            particleDriftSpeed[i]   = (byte)(3 + random.nextInt() % 100 * 5 / 100);
            particleColors[i] = randomRange(0, 0xffffff);
        }
    }

    private static void updateParticles() {
        int temp = 0;
        // lastState counts frames until the next gust: a new span of 121 to 279 frames with a
        // shared bonus drift of -9 to 9.
        if (lastState > 1) {
            lastState--;
        } else {
            lastState = 200 + random.nextInt() % 100 * 80 / 100;
            bonus   = random.nextInt() % 100 / 10;
        }
        for (int i = 0; i < 60; i++) {
            // One random int is shared by nine particles, each taking its next decimal digit.
            // Negative values give digits down to -9, which also count as below 2.
            if (i % 9 == 0) {
                temp = random.nextInt();
            }
            particleY[i] = (short)(particleY[i] + particleFallSpeed[i]);
            // Particles falling past the bottom come back in at the top; x wraps both ways because
            // bonus can be negative.
            if (particleY[i] > 220) particleY[i] = 0;

            particleX[i] = (short)(particleX[i] + particleDriftSpeed[i] + bonus);
             if (particleX[i] > 176) particleX[i] = 0;
            if (particleX[i] < 0)   particleX[i] += 176;

            int p = temp % 10;  temp /= 10;
            if (p > 8) particleDriftSpeed[i]++;
            if (p < 2) particleDriftSpeed[i]--;
            // Drift is kept non-negative and capped after each random nudge.
            if (particleDriftSpeed[i] < 0) particleDriftSpeed[i] = 0;
            if (particleDriftSpeed[i] > 5) particleDriftSpeed[i] = 4;

           // Particles are drawn straight onto screenGraphics as rectangles of 1 to 4 pixels on
           // each side, on top of whatever was copied to the screen before this call.
           screenGraphics.setColor(particleColors[i]);
            int cw = randomRange(1, 4);
            int ch = randomRange(1, 4);
            screenGraphics.fillRect(particleX[i], particleY[i], cw, ch);
        }
    }

   /*
   * Draws one frame of an ice hockey match onto a MIDP canvas and advances the match entities at the
   * same time. drawScene walks the shared Sprite table and builds a draw list sorted by screen y. It
   * then fixes the order of puck and goal near either end, draws puck trails and effects, and
   * finally calls update on the entities when drawingWorld is set. drawHudOverlay picks the overlay for
   * the current Team.phase: intro banner, captions, shootout table, replay message, or the score,
   * turbo and shot meters. All state is static; screenGraphics is the target, cameraX and cameraY
   * offset every world position, and several images act as atlases whose parts are picked by
   * shifting the image under a clip rectangle.
   */

   /**
   * Every member is static, so the canvas keeps one shared frame state, and the helpers depend on
   * screenGraphics, the images and the two extra Graphics being set before any draw call.
   */
    /**
     * Expects cameraX and cameraY to be set. The draw list is rebuilt from zero on each call, and
     * entity updates run only after all drawing, so what is drawn is the state left by the
     * previous update.
     */
    private static void drawScene() {
        beginEventQueue();
        Sprite.drawCount = 0;
        int savedX = 0;
        int savedY = 0;
        for (int index = 0; index < Sprite.spriteCount; index++) {
            Sprite entity;
            // Entities in state 3 are skipped entirely; state 2 entities are drawn at once, before
            // any sorted entity, so they end up beneath all of them.
            if ((entity = Sprite.sprites[index]).moveMode != 3) {
                entity.updateScreen(cameraX, cameraY);
                // Only visible entities go on, except kind 2, which is handled even when not
                // visible.
                if (entity.onScreen || entity.spriteType == 2) {
                    if (entity.moveMode == 2) {
                        entity.draw(screenGraphics, cameraX, cameraY);
                    } else {
                        if (entity.spriteType == 2) {
                            // the puck is sorted by its shadow position
                            savedX = entity.screenX;
                            savedY = entity.screenY;
                            entity.screenX = Sprite.shadowScreenX;
                            entity.screenY = Sprite.shadowScreenY;
                            if (Player2.puckRaised) {
                                entity.screenY--;
                            }
                        }
                        Player2 player;
                        // In view modes 1 and 2, a player of a team with controlType 1 whose
                        // actionTimer is nonzero is left out of the draw list and so is not drawn
                        // this frame.
                        if (playerCount != 2 && playerCount != 1 || entity.spriteType != 0 || (player = (Player2) entity).team.controlType != 1 || player.actionTimer == 0) {
                            // insert into the draw list ordered by screen y
                            int slot;
                            // Insertion sort by screen y. The scan stops at the first entry whose
                            // y is not smaller, so a newcomer goes ahead of entries with equal y,
                            // and lower y is drawn first. Example: ys 10, 30, 30 plus a new 30
                            // gives slot 1.
                            for (slot = 0; slot < Sprite.drawCount && Sprite.teamSprites[slot].screenY < entity.screenY; slot++) {}
                            // Shifts from the end back toward slot so no entry is overwritten
                            // before it moves; drawList needs room for drawCount + 1 entries.
                            for (int last = Sprite.drawCount; last > slot; last--) {
                                Sprite.teamSprites[last] = Sprite.teamSprites[last - 1];
                            }
                            Sprite.teamSprites[slot] = entity;
                            Sprite.drawCount++;
                        }
                    }
                }
            }
        }
        // Restores the screen position saved during sorting, so the puck is drawn at its real
        // place even though it was sorted by its shadow.
        Sprite.mainPlayer.screenX = savedX;
        Sprite.mainPlayer.screenY = savedY;
        // The goal order is corrected only when the puck's x is beyond 135168 in either direction;
        // elsewhere the y sort alone decides.
        if (Sprite.mainPlayer.posX > 135168 || Sprite.mainPlayer.posX < -135168) {
            // near a goal: fix the order of goal and puck
            int goalSlot = -1;
            int puckSlot = -1;
            for (int slot = 0; slot < Sprite.drawCount; slot++) {
                Sprite entity;
                if ((entity = Sprite.teamSprites[slot]).spriteType == 3) {
                    goalSlot = slot;
                } else if (entity.spriteType == 2) {
                    puckSlot = slot;
                }
            }
            // Needs both a kind 3 and a kind 2 entry in the list; if several kind 3 entries exist,
            // the last one found is used.
            if (goalSlot != -1 && puckSlot != -1) {
                Sprite[] drawList;
                // Lower slots draw first. If the goal comes before the puck and isPuckBehind is
                // false, the puck takes the goal's slot and the entries from the goal on shift one
                // later, so the goal covers the puck. If the puck comes first and isPuckBehind is
                // true, the entries after it slide back and the puck lands just after the goal.
                // Example: goal 2, puck 5, not behind: slots 2 to 4 move to 3 to 5 and the puck
                // takes slot 2.
                if (goalSlot < puckSlot) {
                    if (!Sprite.isBehindGoal()) {
                        for (int slot = puckSlot; slot > goalSlot; slot--) {
                            Sprite.teamSprites[slot] = Sprite.teamSprites[slot - 1];
                        }
                        drawList = Sprite.teamSprites;
                        drawList[goalSlot] = Sprite.mainPlayer;
                    }
                } else if (Sprite.isBehindGoal()) {
                    for (int slot = puckSlot; slot < goalSlot; slot++) {
                        Sprite.teamSprites[slot] = Sprite.teamSprites[slot + 1];
                    }
                    drawList = Sprite.teamSprites;
                    drawList[goalSlot] = Sprite.mainPlayer;
                }
            }
        }
        // Drawn before the sorted list, so entities cover it; it sits on the x line the home team
        // attacks toward.
        if (showIndicator) {
            int indicatorX = Team.homeTeam.attacksRight ? 135168 : -135168;
            // Linear move over 45 ticks: a gap of 0 between indicatorEnd and indicatorTime gives
            // indicatorStartY and a gap of 45 gives indicatorEndY. Example: start 0, end 9000, gap
            // 15 gives 3000.
            int indicatorY = Player2.indicatorStartY + (Player2.indicatorEndY - Player2.indicatorStartY) * (indicatorEnd - indicatorTime) / 45;
            Sprite.homeSpriteA.setSequence(Team.homeTeam.attacksRight ? 23 : 24, true);
            // project leaves its result in isoX and isoY, which are copied to the marker
            // before drawing.
            toIso(indicatorX, indicatorY, 0);
            Sprite.homeSpriteA.screenX = isoX;
            Sprite.homeSpriteA.screenY = isoY;
            Sprite.homeSpriteA.draw(screenGraphics, cameraX, cameraY);
        }
        for (int index = 0; index < Sprite.drawCount; index++) {
            // The trail is drawn just before the puck itself, either during turbo when
            // trailEnabled is set and assistLevel is 0, or during goalAnimation.
            if (Sprite.teamSprites[index].spriteType == 2 && (Sprite.trailEnabled && turboActive && Player2.captain.team.assistLevel == 0 || goalAnimation)) {
                // draw the puck trail from its stored positions
                Sprite.drawingTrail = true;
                Sprite trailed;
                // The puck's real position, animation timer and frame are saved because each trail
                // sample overwrites them.
                int savedPuckX = (trailed = Sprite.teamSprites[index]).posX;
                int savedPuckY = trailed.posY;
                int savedPuckZ = trailed.posZ;
                int savedAnimTimer = trailed.frameTicks;
                int savedFrame = trailed.frameId;
                // Samples lie trailStride ints apart, with x, y and z first; when shotType is 7 no
                // sample is drawn.
                for (int step = 0; step < Sprite.ghostCount && Sprite.gameState != 7; step++) {
                    int sample = step;
                    trailed.posX = Sprite.ghostPositions[sample * Sprite.ghostStride];
                    trailed.posY = Sprite.ghostPositions[sample * Sprite.ghostStride + 1];
                    trailed.posZ = Sprite.ghostPositions[sample * Sprite.ghostStride + 2];
                    Sprite target;
                    int animation;
                    // Base animation 5 is used when the controlled player has the skill bit
                    // matching shot type 9, 1 or 2, when the partner has bit 1, or during
                    // goalAnimation; otherwise the base is 1.
                    if (Sprite.gameState == 9 && (Player2.captain.skillFlags & 2) != 0 || Sprite.gameState == 1 && (Player2.captain.skillFlags & 8) != 0
                            || Sprite.gameState == 2 && (Player2.captain.skillFlags & 4) != 0 || Player2.partner != null && (Player2.partner.skillFlags & 1) != 0 || goalAnimation) {
                        target = trailed;
                        animation = 5;
                    } else {
                        target = trailed;
                        animation = 1;
                    }
                    // The index falls as step rises: with trailLength 4 and base 1, steps 0 to 3
                    // use animations 4, 3, 2 and 1.
                    target.setSequence(animation + Sprite.ghostCount - step - 1, true);
                    trailed.updateScreen(cameraX, cameraY);
                    trailed.draw(screenGraphics, cameraX, cameraY);
                }
                trailed.posX = savedPuckX;
                trailed.posY = savedPuckY;
                trailed.posZ = savedPuckZ;
                // setAnimation(0) comes first so the restored timer and frame are not replaced;
                // the screen position is then recomputed so the normal draw below shows the real
                // puck.
                trailed.setSequence(0, true);
                trailed.frameTicks = savedAnimTimer;
                trailed.frameId = savedFrame;
                trailed.updateScreen(cameraX, cameraY);
                Sprite.drawingTrail = false;
            }
            Sprite.teamSprites[index].draw(screenGraphics, cameraX, cameraY);
        }
        // The goal effect is drawn and then advanced; goalAnimation clears once the effect reports
        // finished, which also stops trails that it triggered.
        if (goalAnimation) {
            Sprite.centerSprite.draw(screenGraphics, cameraX, cameraY);
            Sprite.centerSprite.advanceFrame();
            if (((Sprite) Sprite.centerSprite).animFinished) {
                goalAnimation = false;
            }
        }
        if (drawingWorld) {
            for (int index = 0; index < Sprite.spriteCount; index++) {
                Sprite entity;
                if ((entity = Sprite.sprites[index]).spriteType == 2) {
                    // Update rate follows speed. Speed is |vx| + |vy| + |vz| capped at 1024, and
                    // interval = 10 - (speed >> 6). An interval of 8 or more, meaning speed below
                    // 192, means no update here at all. Example: speed 320 gives interval 5, so
                    // counter values 0 to 4 skip and the puck updates on every sixth call. Speed
                    // 640 or more gives an interval of 0 or less and an update on every call.
                    int speed;
                    if ((speed = Math.abs(entity.velX) + Math.abs(entity.velY) + Math.abs(entity.velZ)) > 1024) {
                        speed = 1024;
                    }
                    int interval = 10 - (speed >> 6);
                    if (puckUpdateCounter++ < interval || interval >= 8) {
                        continue;
                    }
                    puckUpdateCounter = 0;
                } else if (entity.moveMode == 3) {
                    continue;
                }
                entity.advanceFrame();
            }
        }
        // The overlay effect comes after endScene and is advanced before drawing, in phases 101
        // and 1 or when showOverlay is set.
        commitEventQueue();
        if (Team.phase == 101 || Team.phase == 1 || Team.showOverlay) {
            Sprite.overlayEffect.advanceFrame();
            Sprite.overlayEffect.draw(screenGraphics, cameraX, cameraY);
        }
    }

    /**
     * Copies the 9 by 7 region at (94, 15) of Sprite2.images[1] to (2, 211) using transform 3,
     * which is the MIDP Sprite 180 degree rotation.
     */
    private static void drawSoftKeyIcon() {
        screenGraphics.drawRegion(Sprite2.images[1], 94, 15, 9, 7, 3, 2, 211, 0);
    }

    /**
     * The soft-key icon is skipped in phases 101, 102 and 9, in subphase 0 of phase 1, and in view
     * mode 6. View mode 2 gets only the shot bar; view mode 6 gets the shot bar plus a bottom
     * strip filled with color 0 holding two strings.
     */
    private static void drawHudOverlay() {
        if (Team.phase != 101 && Team.phase != 102 && Team.phase != 9 && (Team.phase != 1 || Team.subPhase != 0) && playerCount != 6) {
            drawSoftKeyIcon();
        }
        drawShotBar();
        if (playerCount == 6) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 209, 176, 11);
            // The left text is entry 45 while level is below 2 and entry 46 otherwise; entry
            // 145 is placed at x 168.
            drawText(screenGraphics, strings[level < 2 ? 45 : 46], 8, 212, 1, 0, 0);
            drawText(screenGraphics, strings[145], 168, 212, 1, 2, 0);
        }
        if (playerCount != 2 && playerCount != 6) {
            drawHud = false;
            // Each phase may draw its own overlay and may set drawHud; the captions of phases 3 to
            // 7 show only while Team.timer is 250 or less.
            switch (Team.phase) {
                case 1:
                    drawRinkBackground();
                    // The rink foreground and score image show only in subphases 0 to 2, and the
                    // banner only while timer is 100 or less.
                    if (Team.subPhase <= 2) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawRinkForeground();
                        screenGraphics.drawImage(stripImage, 101, 5, 0);
                    }
                    if (Team.timer > 100) {
                        break;
                    }
                    drawIntroBanner();
                    break;
                case 2:
                    if (Team.subPhase == 3) {
                        drawTimerRow();
                    }
                    break;
                case 3:
                    if (Team.subPhase == 3) {
                        drawCountdownPanel();
                    }
                    if (Team.timer > 250) {
                        break;
                    }
                    drawSlideBanner(strings[99]);
                    break;
                case 4:
                    if (Team.subPhase == 3) {
                        new StringBuffer().append(strings[129]).append(' ').append(strings[130]).toString();
                        drawCountdownPanel();
                    }
                    if (Team.timer > 250) {
                        break;
                    }
                    drawSlideBanner(strings[96]);
                    break;
                case 5:
                    if (Team.subPhase == 3) {
                        drawCountdownPanel();
                    }
                    if (Team.timer > 250) {
                        break;
                    }
                    drawSlideBanner(strings[97]);
                    break;
                case 6:
                    if (Team.subPhase == 3) {
                        drawCountdownPanel();
                    }
                    if (Team.timer > 250) {
                        break;
                    }
                    drawSlideBanner(strings[101]);
                    break;
                case 7:
                    if (Team.subPhase == 3) {
                        drawCountdownPanel();
                    }
                    if (Team.timer > 250) {
                        break;
                    }
                    drawSlideBanner(strings[102]);
                    break;
                case 8:
                    // For set piece 1, a marker is placed off players[0] of the home team: y -
                    // 7680 for direction -1, y + 5120 for direction 1. The second project call
                    // replaces the first outside mode 99 when the defender's team does not
                    // attack right, moving x from -1280 to +1280.
                    if (Team.subPhase == 3 && Team.setPiece == 1) {
                        Sprite taker = Team.homeTeam.players[0];
                        Sprite marker;
                        if (Team.direction == -1) {
                            toIso(taker.posX - 1280, taker.posY - 7680, 0);
                            if (mode != 99 && !Team.defender.team.attacksRight) {
                                toIso(taker.posX + 1280, taker.posY - 7680, 0);
                            }
                            Sprite.homeSpriteA.screenX = isoX;
                            Sprite.homeSpriteA.screenY = isoY;
                            // The animation is set only when it differs, so the running one is not
                            // set again on every frame.
                            if (Sprite.homeSpriteA.animSequence != 27) {
                                Sprite.homeSpriteA.setSequence(27, true);
                            }
                            marker = Sprite.homeSpriteA;
                            marker.draw(screenGraphics, cameraX, cameraY);
                            Sprite.homeSpriteA.advanceFrame();
                        } else if (Team.direction == 1) {
                            toIso(taker.posX - 1280, taker.posY + 5120, 0);
                            if (mode != 99 && !Team.defender.team.attacksRight) {
                                toIso(taker.posX + 1280, taker.posY + 5120, 0);
                            }
                            Sprite.homeSpriteA.screenX = isoX;
                            Sprite.homeSpriteA.screenY = isoY;
                            if (Sprite.homeSpriteA.animSequence != 28) {
                                Sprite.homeSpriteA.setSequence(28, true);
                            }
                            marker = Sprite.homeSpriteA;
                            marker.draw(screenGraphics, cameraX, cameraY);
                            Sprite.homeSpriteA.advanceFrame();
                        }
                    }
                    if (Team.timer > 245) {
                        break;
                    }
                    // In mode 99, once at least one round is recorded, a result table replaces
                    // the caption.
                    if (mode == 99 && Team.shootoutRound != 0) {
                        // shootout result table
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawButton(30, 140, 116, 36, 6710886, 1);
                        drawButton(30, 176, 116, 13, 0, 1);
                        screenGraphics.setClip(0, 0, 176, 220);
                        screenGraphics.setColor(3355443);
                        screenGraphics.drawLine(56, 158, 144, 158);
                        for (int column = 0; column < 5; column++) {
                            screenGraphics.drawLine(56 + 18 * column, 141, 56 + 18 * column, 175);
                        }
                        drawFlag(0, 35, 144);
                        drawFrame(screenGraphics, 35, 144);
                        drawFlag(1, 35, 162);
                        drawFrame(screenGraphics, 35, 162);
                        drawText(screenGraphics, strings[100], 88, 181, 1, 1, 0);
                        // Shows (shootoutRound - 1) % 10 + 1 results, two per column: shot n goes
                        // to column n / 2 and row n % 2. Example: round 3 shows 3 results, the
                        // third at (83, 149); round 11 wraps back to 1.
                        for (int shot = 0; shot < (Team.shootoutRound - 1) % 10 + 1; shot++) {
                            // Animation 22 marks a true result and 21 a false one; the frame is
                            // drawn straight through the sprite.
                            Sprite.homeSpriteA.setSequence(Team.shootoutResults[shot] ? 22 : 21, false);
                            Sprite.homeSpriteA.animation.paint(screenGraphics, 65 + 18 * (shot / 2), 149 + 18 * (shot % 2), false, false, Sprite.homeSpriteA.frameId, 0);
                        }
                        break;
                    }
                    screenGraphics.setColor(0);
                    drawSlideBanner(strings[100]);
                    break;
                case 9:
                    // drawHud was cleared above, so in this phase the HUD is drawn only on the
                    // frame where timer equals 1.
                    if (Team.timer == 1) {
                        drawHud = true;
                    }
                    // In stage 5 the field and the whole scene are drawn here as well, beneath the
                    // replay overlay.
                    if (stage == 5) {
                        renderView(cameraX, cameraY);
                        drawScene();
                    }
                    if (Team.timer < 55) {
                        drawTimerRow();
                        break;
                    }
                    // Timer 55 calls finishReplay; above 55 a band is drawn, with the message
                    // while animStep is between 5 and 74.
                    if (Team.timer == 55) {
                        finishReplay();
                        break;
                    }
                    drawSlideBar(161, 32, 80, 8355711);
                    if (animStep > 4 && animStep < 75) {
                        drawWrappedText(caption, 50, 166, 9, 1, 0, 0, -1);
                        drawTileImage(5, 141);
                    }
                    break;
                case 101:
                case 102:
                    if (Team.phase == 101) {
                        drawRinkBackground();
                        drawHeader(104, true);
                        screenGraphics.setClip(0, 24, 176, 172);
                        drawRinkForeground();
                    }
                    // Phase 101 gives menu page 0 and phase 102 gives page 1; only 101 redraws the
                    // rink first.
                    drawPanel(Team.phase - 101);
                    break;
                default:
                    drawHud = true;
                    break;
            }
            if (drawHud) {
                // In mode 99 only the turbo meter is drawn. Otherwise the method draws a
                // target marker for shot types 1 and 10 unless targetHidden is set, then the score
                // image at (101, 5), the turbo meter and the banner effect.
                if (mode != 99) {
                    if ((Sprite.gameState == 1 || Sprite.gameState == 10) && !Sprite.targetHidden) {
                        toIso(Sprite.targetX, Sprite.targetY, 0);
                        Sprite.homeSpriteA.screenX = isoX;
                        Sprite.homeSpriteA.screenY = isoY;
                        Sprite.homeSpriteA.setSequence(10, true);
                        Sprite.homeSpriteA.draw(screenGraphics, cameraX, cameraY);
                    }
                    screenGraphics.drawImage(stripImage, 101, 5, 0);
                    drawTurboMeter();
                    drawBannerEffect();
                } else {
                    drawTurboMeter();
                }
            } else if (Team.phase == 8 && Team.subPhase > 1) {
                screenGraphics.setClip(0, 0, 176, 220);
                if (mode != 99) {
                    screenGraphics.drawImage(stripImage, 101, 5, 0);
                }
                drawTurboMeter();
            } else if ((Team.phase == 7 || Team.phase == 3 || Team.phase == 6 || Team.phase == 5 || Team.phase == 4) && Team.subPhase > 3) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.drawImage(stripImage, 101, 5, 0);
                drawTurboMeter();
            }
            // Every non-menu path restores the full 176 by 220 clip, so later drawing is not cut
            // by a clip left over from a helper.
            screenGraphics.setClip(0, 0, 176, 220);
            return;
        }
    }

    /**
     * Shown while a shot is charged or under way, or until tick reaches shotBarUntil. Widths scale
     * a 0 to 12 value onto 45 pixels: shotPower 6 gives 45 * 6 / 12 = 22. The peak strip is capped
     * at 45 pixels; the power strip is not.
     */
    private static void drawShotBar() {
        int peakWidth = 0;
        if (Player2.shotPhase == 5 && Player2.shotPower >= 3 || Player2.shotPhase == 2 || Player2.shotPhase == 3 || Player2.captain != null && (Player2.captain.actionState == 3 || Player2.captain.actionState == 4)
                || tick < Player2.shotBarUntil) {
            // For an active player in action state 3 or 4, the bar is hidden at x of 49152 or more
            // when the team does not attack right, and at -49152 or less when it does.
            if (Player2.captain != null && (Player2.captain.actionState == 3 || Player2.captain.actionState == 4)) {
                if (!Player2.captain.team.attacksRight) {
                    if (Player2.captain.posX >= 49152) {
                        return;
                    }
                } else if (Player2.captain.posX <= -49152) {
                    return;
                }
            }
            if (Player2.shotPeak != 0) {
                int scaled = 45 * Player2.shotPeak;
                if (Player2.shotPhase == 2) {}
                peakWidth = scaled / 12;
                screenGraphics.setClip(barX + 1 + offsetX, barY + 1, peakWidth < 45 ? peakWidth : 45, 6);
                // hudImage is an atlas: drawing it 28 pixels above the clip shows its rows 28 to
                // 33 in the 6-pixel strip, and the power strip below shows rows 23 to 28.
                screenGraphics.drawImage(hudImage, barX + 1 + offsetX, barY + 1 - 28, 0);
            }
            int scaled = 45 * Player2.shotPower;
            if (Player2.shotPhase == 2) {}
            int powerWidth = scaled / 12;
            screenGraphics.setClip(barX + 1 + offsetX, barY + 1, powerWidth, 6);
            screenGraphics.drawImage(hudImage, barX + 1 + offsetX, barY + 1 - 23, 0);
            // The unfilled part starts after the wider of the two strips and runs to pixel 47.
            // Example: peak 30 and power 22 fill from offset 31 onward.
            int filled = peakWidth > powerWidth ? peakWidth : powerWidth;
            screenGraphics.setClip(barX + 1 + filled + offsetX, barY + 1, 47 - filled, 6);
            screenGraphics.setColor(8355711);
            screenGraphics.fillRect(barX + 1 + filled + offsetX, barY + 1, 47 - filled, 6);
            screenGraphics.setClip(barX + offsetX, barY, 46, 8);
            // The frame and end cap come from other parts of hudImage, each clipped to a fixed
            // box, before the outline is drawn and the clip is reset.
            screenGraphics.drawImage(hudImage, barX - 1 + offsetX, barY - 1, 0);
            screenGraphics.setClip(barX + 47 + offsetX, barY + 1, 15, 6);
            screenGraphics.drawImage(hudImage, barX + 47 - 46 + offsetX, barY + 1 - 23, 0);
            screenGraphics.setClip(barX + offsetX, barY, 47, 13);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(barX + offsetX, barY, 46, 7);
            screenGraphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Redraws the 74 by 11 score box in stripGraphics: background, two outlines, the icon of each
     * team, the score text such as "3-1" centred near x 24, and then the clock.
     */
    public static void drawScorePanel() {
        stripGraphics.setClip(0, 0, 74, 11);
        stripGraphics.setColor(16751166);
        stripGraphics.fillRect(0, 0, 48, 11);
        stripGraphics.setColor(16777215);
        stripGraphics.drawRect(0, 0, 73, 10);
        stripGraphics.setColor(15425025);
        stripGraphics.drawRect(1, 1, 71, 8);
        if (highlightImage != null) {
            stripGraphics.setClip(3, 2, 8, 7);
            // One 8 by 7 icon sheet serves both teams: y 2 shows its rows 0 to 6 and y -5 shows
            // rows 7 to 13.
            stripGraphics.drawImage(highlightImage, 3, 2, 0);
            stripGraphics.setClip(37, 2, 8, 7);
            stripGraphics.drawImage(highlightImage, 37, -5, 0);
        }
        drawText(stripGraphics, new StringBuffer().append(Team.homeTeam.score).append("-").append(Team.awayTeam.score).toString(), 24, 3, 1, 1, 2);
        drawClock();
    }

    /**
     * Clears the clock box on each call, leaving it empty on blink-off frames. Both fields are
     * zero-padded: 5 elapsedMinutes and 7 alpha give "05:07".
     */
    private static void drawClock() {
        stripGraphics.setClip(46, 1, 27, 9);
        stripGraphics.setColor(6381153);
        stripGraphics.fillRect(46, 1, 27, 9);
        if (clockBlinking && blinkCounter % 10 < 5 && Team.phase == 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        if (elapsedMinutes < 10) {
            buffer.append('0');
        }
        buffer.append(elapsedMinutes);
        buffer.append(':');
        if (alpha < 10) {
            buffer.append('0');
        }
        buffer.append(alpha);
        drawText(stripGraphics, buffer.toString(), 60, 3, 1, 1, 0);
    }

    /**
     * Timeline by Team.timer: from 0 to 4 the banner moves from barHeight by minus barWidth
     * per tick, from 5 to 14 it holds at barRight, from 15 to 20 it moves on from the target
     * at the same speed, and from 21 to 34 it keeps its last position. From 35 on, the match
     * summary is drawn instead.
     */
    private static void drawIntroBanner() {
        if (Team.timer < 35) {
            // slide in, hold and blink, slide out
            int start;
            int elapsed;
            int position;
            if (Team.timer < 5) {
                start = barHeight;
                elapsed = Team.timer;
                position = start - elapsed * barWidth;
                bannerX = position;
            } else if (Team.timer < 15) {
                position = barRight;
                bannerX = position;
            } else if (Team.timer < 21) {
                start = barRight;
                elapsed = Team.timer - 15;
                position = start - elapsed * barWidth;
                bannerX = position;
            }
            // During the hold it blinks: timers 8, 9, 12 and 13 draw nothing.
            if (Team.timer > 5 && Team.timer < 15 && Team.timer % 4 < 2) {
                return;
            }
            // The banner is drawn centred on bannerX.
            screenGraphics.setClip(bannerX - (barMiddle >> 1), barBottom, barMiddle, barTop);
            screenGraphics.drawImage(bannerImage, bannerX - (barMiddle >> 1), barBottom, 0);
            return;
        }
        drawTimerRow();
    }

    /**
     * Skipped in view modes 3 and 6. A charge above 107 starts turbo for 300 ticks, during which
     * the meter flashes between two colors on even and odd ticks. When turbo ends, the charge
     * resets to 0 and nothing is filled that frame. Otherwise the width is charge * 45 / 110, so a
     * charge of 55 gives 22, and the rest is covered.
     */
    private static void drawTurboMeter() {
        if (playerCount != 3 && playerCount != 6) {
            Player2 active;
            if ((active = Player2.captain) != null) {
                if (!turboActive && active.team.turboCharge > 107) {
                    turboActive = true;
                    turboEndTick = tick + 300L;
                }
                Graphics target;
                int left;
                int top;
                int width;
                if (turboActive) {
                    if (tick >= turboEndTick) {
                        turboActive = false;
                        active.team.turboCharge = 0;
                    } else {
                        // flashing full meter while turbo lasts
                        screenGraphics.setClip(7 + offsetX, 195, 45, 6);
                        Graphics flashTarget;
                        int color;
                        if (tick % 2L == 0L) {
                            flashTarget = screenGraphics;
                            color = 16777215;
                        } else {
                            flashTarget = screenGraphics;
                            color = 75421;
                        }
                        flashTarget.setColor(color);
                        target = screenGraphics;
                        left = 7 + offsetX;
                        top = 195;
                        width = 45;
                        target.fillRect(left, top, width, 6);
                    }
                } else {
                    turboWidth = active.team.turboCharge * 45 / 110;
                    screenGraphics.setClip(7 + offsetX, 195, 45, 6);
                    screenGraphics.drawImage(hudImage, 7 + offsetX, 167, 0);
                    screenGraphics.setColor(8355711);
                    target = screenGraphics;
                    left = 7 + turboWidth + offsetX;
                    top = 195;
                    width = 45 - turboWidth;
                    target.fillRect(left, top, width, 6);
                }
            }
            // The meter frame and the label image are drawn even when there is no active player.
            screenGraphics.setClip(5 + offsetX, 193, 70, 23);
            screenGraphics.drawImage(hudImage, 5 + offsetX, 193, 0);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(progressBarImage, 7 + offsetX, 206, 0);
            return;
        }
    }

    /**
     * Unlike the goal effect, this one is advanced before it is drawn; bannerAnimating clears once
     * it finishes, and nothing runs unless effectsEnabled is set.
     */
    private static void drawBannerEffect() {
        if (effectsEnabled && bannerAnimating) {
            Sprite.refereeSprite.screenX = cameraX + 88;
            Sprite.refereeSprite.screenY = 28 + cameraY;
            Sprite.refereeSprite.advanceFrame();
            Sprite.refereeSprite.draw(screenGraphics, cameraX, cameraY);
            if (((Sprite) Sprite.refereeSprite).animFinished) {
                bannerAnimating = false;
            }
        }
    }

    /**
     * Clears the 64 by 5 label area in progressBarGraphics and writes the text around x 32.
     */
    public static void drawLabel(String text) {
        progressBarGraphics.setClip(0, 0, 64, 5);
        progressBarGraphics.setColor(0);
        progressBarGraphics.fillRect(0, 0, 64, 5);
        drawText(progressBarGraphics, text, 32, 0, 1, 1, 0);
    }

    /**
     * iconImage is a column of 10-pixel rows; icon n shows rows from (n + 1) * 10, so row 0 is
     * never shown by this method.
     */
    private static void drawIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(x, y, 13, 10);
        graphics.drawImage(iconImage, x, y - (icon + 1) * 10, 0);
    }

    /**
     * Draws a one-pixel bottom line and a two-pixel right edge in the given color along a 13 by 10
     * cell.
     */
    private static void drawShadowFrame(Graphics graphics, int x, int y, int color) {
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 10, x + 13, y + 10);
        graphics.fillRect(x + 13, y + 1, 2, 10);
    }

    /**
     * Draws a one-pixel outline just outside a 13 by 10 cell, the size used by drawIcon and
     * drawFlag.
     */
    private static void drawFrame(Graphics graphics, int x, int y) {
        graphics.setClip(x - 1, y - 1, 15, 12);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 14, 11);
    }

    /**
     * Uses the same scheme as drawIcon with 8 by 7 cells: icon n shows rows from (n + 1) * 7.
     */
    private static void drawSmallIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(x, y, 8, 7);
        graphics.drawImage(smallIconImage, x, y - (icon + 1) * 7, 0);
    }

    /**
     * Team 0 shows fontImage rows 0 to 9 and team 1 shows rows 10 to 19; the shootout table uses
     * both.
     */
    private static void drawFlag(int team, int x, int y) {
        screenGraphics.setClip(x, y, 13, 10);
        screenGraphics.drawImage(fontImage, x, y - team * 10, 0);
    }

   /*
   * Draws parts of a hockey match screen on a fixed 176x220 display, using a bitmap font stored as
   * vertical glyph strips and a timeline driven by Team.timer and animStep. measureText and drawText
   * sort each character the same way (letters and digits, punctuation, parentheses, accented
   * capitals, everything else), so measured widths match drawn advances; drawText measures first to
   * align the text, then clips and draws one glyph at a time. drawPanel steps through timed phases:
   * sliding player names and a scrolling caption, or a small overview of each team with a caption
   * that changes every 12 ticks. Every method draws through the shared screenGraphics, which none of
   * them assign, and most paths reset the clip to the full screen before returning.
   */
    /**
     * Skipped when playerCount is 2. Otherwise it builds two images, each with the two icons for
     * iconIndexes[0] and [1] stacked vertically: 10px apart in the 13x20 image and 7px apart in
     * the 8x14 image. When boardMode is not 0, the indexes first pass through altData.
     * iconGraphics is left pointing at highlightImage.
     */
    private static void buildIcons() {
        if (playerCount == 2) {
            return;
        }
        fontImage = Image.createImage(13, 20);
        iconGraphics = fontImage.getGraphics();
        if (boardMode == 0) {
            drawIcon(iconGraphics, iconIndexes[0], 0, 0);
            drawIcon(iconGraphics, iconIndexes[1], 0, 10);
        } else {
            drawIcon(iconGraphics, altData[iconIndexes[0]], 0, 0);
            drawIcon(iconGraphics, altData[iconIndexes[1]], 0, 10);
        }
        highlightImage = Image.createImage(8, 14);
        iconGraphics = highlightImage.getGraphics();
        if (boardMode == 0) {
            drawSmallIcon(iconGraphics, iconIndexes[0], 0, 0);
            drawSmallIcon(iconGraphics, iconIndexes[1], 0, 7);
        } else {
            drawSmallIcon(iconGraphics, altData[iconIndexes[0]], 0, 0);
            drawSmallIcon(iconGraphics, altData[iconIndexes[1]], 0, 7);
        }
    }

    /**
     * Selects effect sequence 13 + slot, advances one frame and paints it twice, offset from the
     * point. Slot 1 places the copies at x - offset and x + offset, and only the left copy passes
     * true in the first flag. Other slots place them at y - offset and y + offset, and only the
     * lower copy passes true in the second flag.
     */
    private static void drawCardSlot(int x, int y, int offset, int slot) {
        y += 5;
        Sprite.homeSpriteB.setSequence(13 + slot, false);
        Sprite.homeSpriteB.advanceFrame();
        if (slot == 1) {
            Sprite.homeSpriteB.animation.paint(screenGraphics, x - offset, y, true, false, Sprite.homeSpriteB.frameId, 0);
            Sprite.homeSpriteB.animation.paint(screenGraphics, x + offset, y, false, false, Sprite.homeSpriteB.frameId, 0);
        } else {
            Sprite.homeSpriteB.animation.paint(screenGraphics, x, y - offset, false, false, Sprite.homeSpriteB.frameId, 0);
            Sprite.homeSpriteB.animation.paint(screenGraphics, x, y + offset, false, true, Sprite.homeSpriteB.frameId, 0);
        }
    }

    /**
     * flag 0 runs the intro timeline (names, then a caption). A nonzero flag runs the lineup
     * overview, for team 1 around ticks 10-176 and team 2 around ticks 196-362.
     */
    private static void drawPanel(int flag) {
        if (flag != 0) {
            drawHeader(104, false);
            // The grey strip covers ticks 6-171 and 193-357. The scroll ticks run over 6-185 and
            // again after 192, with resetScrollState called exactly at tick 186 between the two
            // runs.
            if ((Team.timer > 5 && Team.timer < 172) || (Team.timer > 192 && Team.timer < 358)) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0x7f7f7f);
                screenGraphics.fillRect(0, 154, 176, 24);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(-1, 154, 178, 23);
            }
            if (Team.timer > 5 && Team.timer < 186) {
                drawScrollTicks(50, 166, 0, 3, 161);
            }
            if (Team.timer - 186 == 0) {
                resetScrollState();
            }
            if (Team.timer > 192) {
                drawScrollTicks(50, 166, 0, 3, 161);
            }
        }
        // outside the first team's window, switch to the second team's window or stop
        if ((Team.timer < 10 || Team.timer > 176) && flag != 0) {
            // Only ticks 197-361 continue here, and they are forced to the second team. Ticks
            // 10-176 keep the flag the caller passed.
            if (Team.timer <= 196 || Team.timer >= 362) {
                return;
            }
            flag = 2;
        }
        if (flag == 0) {
            // Ticks 20-99 fall through to the name animation below. Tick 100 resets the scroll
            // once, and later ticks show the caption.
            if (Team.timer < 20 || Team.timer >= 100) {
                if (Team.timer == 100) {
                    resetScrollState();
                    return;
                }
                if (Team.timer > 100) {
                    drawSlideBar(142, 32, 80, 0x7f7f7f);
                    if (animStep > 4 && animStep < 75) {
                        int step = animStep - 4;
                        // Cycle length in steps: 62 / 3 = 20 when maxItems is 235, otherwise 62 /
                        // 4 = 15.
                        int cycle = 62 / (maxItems == 235 ? 3 : 4);
                        screenGraphics.setClip(0, 144, 176, 30);
                        screenGraphics.setColor(0x7f7f7f);
                        screenGraphics.fillRect(0, 154, 176, 30);
                        listTop2 = 147;
                        // The caption holds still for the first 10 steps. After that, each cycle
                        // moves it up 1px per step for 9 steps and then pauses. Example with a
                        // cycle of 15 and step = 30: (30-10) % 15 = 5, plus (20/15) * 9 = 9, so it
                        // moves up 14px and is drawn at y = 133.
                        drawWrappedText(caption, 50, 147 - (step <= 10 ? 0 : (step - 10) % cycle < 9 ? ((step - 10) % cycle) + ((step - 10) / cycle * 9) : ((step - 10) / cycle * 9) + 9), 9, 1, 0, 0, 3);
                        drawTileImage(5, 121);
                    }
                }
                return;
            }
            drawSlideBar(80, 53, 50, 0x7f7f7f);
            if (animStep > 4) {
                if (Team.timer < 30 && animStep < 45) {
                    // The names slide in at 20px per tick from opposite sides. At tick 29, 190 -
                    // 9*20 = 10 and -14 + 9*20 = 166, which are exactly the resting positions used
                    // from tick 30 on.
                    drawText(screenGraphics, playerNames[0], 190 - (Team.timer - 20) * 20, 85, 0, 0, 0);
                    drawText(screenGraphics, playerNames[1], -14 + (Team.timer - 20) * 20, 117, 0, 2, 0);
                    return;
                }
                if (animStep < 45) {
                    drawText(screenGraphics, playerNames[0], 10, 85, 0, 0, 0);
                    drawText(screenGraphics, playerNames[1], 166, 117, 0, 2, 0);
                }
                if (animStep < 47) {
                    // Shows a 36x15 window of arrowImage3 with the image shifted left by offsetX,
                    // so changing offsetX scrolls what shows through the window.
                    screenGraphics.setClip(72, 100, 36, 15);
                    screenGraphics.drawImage(arrowImage3, 72 - offsetX, 100, 0);
                    return;
                }
            }
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
            drawTiledFrame(8, 33, 160, 92);
            // Ticks since this team's window opened: 10 for team 1, 196 for team 2. Each 12-tick
            // slot shows one caption: 0-11 the name, 12-23 the hint, 24-35 player 0, then player
            // i2 during offsets 24 + 12*i2 to 35 + 12*i2.
            int offset = (flag == 1 ? Team.timer : Team.timer) - (flag == 1 ? 10 : 196);
            if (offset >= 0 && offset < 12) {
                drawText(screenGraphics, playerNames[flag - 1], 70, 159 + lineSpacing[1], 1, 0, 0);
            }
            if (offset >= 12 && offset < 24) {
                drawText(screenGraphics, strings[103] + ": " + hints[flag - 1], 70, 159 + lineSpacing[1], 1, 0, 0);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(62, 97, 52, 28);
            screenGraphics.drawArc(62, 7, 52, 52, 180, 180);
            // The blink window, ticks 34-45 (offset 24-35 for team 1), lines up with player 0's
            // caption slot.
            drawSelector(88, 115, 0, Team.timer >= 34 && Team.timer < 46 || (Team.timer < 232 && Team.timer > 219));
            if (offset >= 24 && offset < 36) {
                // cellData holds 160 bytes per team and 10 per player; byte 7 of a player's block
                // picks the label from strings[105 + value].
                drawText(screenGraphics, strings[105 + cellData[(flag - 1) * 160 + 0 + 7]] + "  " + cellNames[flag - 1][0], 70, 159 + lineSpacing[1], 1, 0, 0);
            }
            // map each player's pitch position onto the small overview
            for (int i2 = 1; i2 < 11; i2++) {
                Player2 player;
                // Role 3 uses startY - 6, role 2 uses homeY and the rest use the live y.
                // Multiplying by 32*92/1056 maps y = 33 to 92px, and the next line maps x = 21 to
                // 32*160/672 = 160px, so these fill the 160x92 frame drawn above.
                int scaledY = (((player = Team.teams[flag - 1].players[i2]).role == 3 ? player.startY - 6 : player.role == 2 ? player.homeY : player.y) << 5) * 92 / 1056;
                int pixelX = (player.x << 5) * 160 / 672;
                // The screen row works out to 64 - scaledY. Only the player whose caption slot is
                // current blinks, and only in the first 6 ticks of every 12 (team 2 counts from
                // tick 186).
                drawSelector(pixelX - 1 + 80 + 8, 92 - (scaledY + 15 + 46) + 33, player.role, ((offset - 24) / 12 == i2) && (flag == 1 ? Team.timer % 12 < 6 : (Team.timer - 186) % 12 < 6));
                if ((offset - 24) / 12 == i2) {
                    drawText(screenGraphics, strings[105 + cellData[(flag - 1) * 160 + i2 * 10 + 7]] + "  " + cellNames[flag - 1][i2], 70, 159 + lineSpacing[1], 1, 0, 0);
                }
            }
            // After state 101, the team icon is drawn with a black frame until offset 156.
            if (Team.phase - 101 > 0 && offset < 156) {
                drawFlag(flag - 1, 50, 159);
                screenGraphics.setClip(50, 159, 14, 11);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(50, 159, 13, 10);
                drawTileImage(5, 129);
            }
        }
    }

    /**
     * Draws a 4x4 square at x - 2: one colour for modes 0 and 1, another for mode 2, a third for
     * the rest. When blink is set it is overdrawn in the highlight colour on even ticks, so it
     * flashes every other frame.
     */
    private static void drawSelector(int x, int y, int mode, boolean blink) {
        screenGraphics.setClip(x - 2, y, 10, 10);
        screenGraphics.setColor(mode == 0 || mode == 1 ? 48177 : mode == 2 ? 3645659 : 13381181);
        screenGraphics.fillRect(x - 2, y, 4, 4);
        if (blink & Team.timer % 2 == 0) {
            screenGraphics.setColor(16768904);
            screenGraphics.fillRect(x - 2, y, 4, 4);
        }
    }

    /**
     * Lower and upper case share glyphs: 'A'-'Z' and 'a'-'z' both give 0-25, digits give 26-35
     * (for example '7' gives 33), and anything else gives -1 so the caller tries the other
     * lookups.
     */
    private static int charToIndex(char ch) {
        if (ch < 'A' || ch > 'Z') {
            if (ch < '0' || ch > '9') {
                if (ch < 'a' || ch > 'z') {
                    return -1;
                }
                return ch - 'a';
            }
            return 26 + ch - '0';
        }
        return ch - 'A';
    }

    // width in pixels of the text in the given bitmap font
    private static int measureText(String text, int font) {
        int width = 0;
        for (int i2 = 0, len = text.length(); i2 < len; i2++) {
            char ch = text.charAt(i2);
            int charIndex;
            if ((charIndex = charToIndex(ch)) != -1) {
                width += extraByteTable[font][charIndex] + letterSpacing[font];
            } else {
                int idx2;
                int idx3;
                if ((idx3 = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    // Punctuation glyphs start at index 36 and are always followed by a 1px gap
                    // instead of the font's letterSpacing.
                    width += extraByteTable[font][36 + idx3] + 1;
                } else if ((idx2 = "()".indexOf(ch)) != -1) {
                    width += 4;
                } else if (((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) != -1)
                    || ((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - 32)) != -1)) {
                    width += extraByteTable[font][charOrder[idx2] - 65] + letterSpacing[font];
                } else {
                    // Any other character, space included, advances by the font's fixed
                    // spaceWidth.
                    width += spaceWidth[font];
                }
            }
        }
        return width;
    }

    // draws the text glyph by glyph from the font strips; accented letters get their accent drawn separately
    private static int drawText(Graphics graphics, String text, int x, int y, int font, int halign, int idx) {
        if (text == null) {
            return 0;
        }
        // Measured before drawing so halign 1 can centre and halign 2 can right-align. For
        // example, width 40 centred on x = 88 starts at 68.
        int width = measureText(text, font);
        int drawX = x;
        if (halign == 1) {
            drawX = x - (width >> 1);
        } else if (halign == 2) {
            drawX = x - width;
        }
        // compactMode always clips to the band from 98 to 179. When neither branch applies, the
        // clip the caller set stays in force.
        if (compactMode) {
            graphics.setClip(98, y, 81, lineSpacing[font]);
        } else if ((screenState2 != 113 || (boardMode != 1 || round != 7) && (boardMode != 2 || round == 0)) || (aiEnabled && pauseTimer == 0)) {
            graphics.setClip(drawX, y, width + 20, lineSpacing[font]);
        }
        for (int i2 = 0, len = text.length(); i2 < len; i2++) {
            char ch = text.charAt(i2);
            int charIndex;
            if ((charIndex = charToIndex(ch)) != -1) {
                // Each strip stacks the glyphs vertically, one lineSpacing row each. Drawing the
                // strip at y - charIndex * lineSpacing puts the wanted row inside the one-line
                // clip, so with a spacing of 10, 'C' (index 2) is drawn at y - 20.
                graphics.drawImage(glyphImages[font * 4 + idx], drawX, y - charIndex * lineSpacing[font], Graphics.TOP | Graphics.LEFT);
                drawX += extraByteTable[font][charIndex] + letterSpacing[font];
            } else {
                int idx2;
                if ((charIndex = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    graphics.drawImage(glyphImages[font * 4 + idx], drawX, y - (36 + charIndex) * lineSpacing[font], Graphics.TOP | Graphics.LEFT);
                    drawX += extraByteTable[font][36 + charIndex] + 1;
                } else if ((idx2 = "()".indexOf(ch)) != -1) {
                    // Parentheses come from 4x5 cells in logoImage: '(' at rows 5, 15 or 30 and
                    // ')' at rows 10, 20 or 35, for idx 0, 1 or any other value.
                    if (idx2 == 0) {
                        if (idx == 1) {
                            graphics.setClip(drawX, y, 4, 5);
                            graphics.drawImage(logoImage, drawX, y - 15, 0);
                        } else if (idx == 0) {
                            graphics.setClip(drawX, y, 4, 5);
                            graphics.drawImage(logoImage, drawX, y - 5, 0);
                        } else {
                            graphics.setClip(drawX, y, 4, 5);
                            graphics.drawImage(logoImage, drawX, y - 30, 0);
                        }
                    } else {
                        if (idx == 1) {
                            graphics.setClip(drawX, y, 4, 5);
                            graphics.drawImage(logoImage, drawX, y - 20, 0);
                        } else if (idx == 0) {
                            graphics.setClip(drawX, y, 4, 5);
                            graphics.drawImage(logoImage, drawX, y - 10, 0);
                        } else {
                            graphics.setClip(drawX, y, 4, 5);
                            graphics.drawImage(logoImage, drawX, y - 35, 0);
                        }
                    }
                    // The cell clip is replaced by the line clip again before the next glyph is
                    // drawn.
                    graphics.setClip(compactMode ? 98 : drawX, y, compactMode ? 81 : (width + 20), lineSpacing[font]);
                    graphics.clipRect(compactMode ? 98 : drawX, y, compactMode ? 81 : (width + 20), lineSpacing[font]);
                    drawX += 4;
                } else if (((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) != -1)
                    || ((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - 32)) != -1)) {
                    // The base capital is drawn first. Its accent then comes from the accent
                    // strip, row accentOffset, clipped to a band clipHeight tall above the line or
                    // just below it.
                    int charIdx = charOrder[idx2] - 65;
                    graphics.drawImage(glyphImages[font * 4 + idx], drawX, y - charIdx * lineSpacing[font], Graphics.TOP | Graphics.LEFT);
                    if (accentFlags[idx2]) {
                        // For font 0 and base index 8 ('I'), the accent band starts 1px further
                        // left and is extraByteTable + 2 wide, instead of the font's fixed clipWidth.
                        boolean adjust = font == 0 && charIdx == 8;
                        graphics.setClip(compactMode ? 98 : (drawX - (adjust ? 1 : 0)), y - clipHeight[font], compactMode ? 81 : (adjust ? (extraByteTable[font][charIdx] + 2) : clipWidth[font]), clipHeight[font]);
                        graphics.clipRect(compactMode ? 98 : (drawX - (adjust ? 1 : 0)), y - clipHeight[font], compactMode ? 81 : (adjust ? (extraByteTable[font][charIdx] + 2) : clipWidth[font]), clipHeight[font]);
                        graphics.drawImage(glyphImages[font * 4 + idx + 8], drawX - (adjust ? 1 : 0), y - clipHeight[font] - clipHeight[font] * accentOffset[idx2], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(compactMode ? 98 : drawX, y + lineSpacing[font], compactMode ? 81 : clipWidth[font], clipHeight[font]);
                        graphics.clipRect(compactMode ? 98 : drawX, y + lineSpacing[font], compactMode ? 81 : clipWidth[font], clipHeight[font]);
                        graphics.drawImage(glyphImages[font * 4 + idx + 8], drawX, y + lineSpacing[font] - clipHeight[font] * accentOffset[idx2], Graphics.TOP | Graphics.LEFT);
                    }
                    // The line clip is restored after the accent band so the following glyphs are
                    // not cut to that band.
                    graphics.setClip(compactMode ? 98 : drawX, y, compactMode ? 81 : (width + 20), lineSpacing[font]);
                    graphics.clipRect(compactMode ? 98 : drawX, y, compactMode ? 81 : (width + 20), lineSpacing[font]);
                    drawX += extraByteTable[font][charIdx] + letterSpacing[font];
                } else {
                    drawX += spaceWidth[font];
                }
            }
        }
        // The full-screen clip is restored for the next caller, and the value returned is the
        // width measured before drawing.
        graphics.setClip(0, 0, 176, 220);
        return width;
    }

    /**
     * Counts fields separated by '^'. Each search starts two characters past the last match, so a
     * '^' at position 0 or right after another '^' is not counted. Example: "A^B^C" finds
     * positions 1 and 3, giving 3.
     */
    private static int countFields(String s) {
        int count = 1;
        int idx = -1;
        while ((idx = s.indexOf('^', idx + 2)) > 0) {
            count++;
        }
        return count;
    }

    /**
     * strings[148] is hidden only when animFrame is 0, and animFrame cycles 0-15, so the text
     * blinks off one frame in sixteen. The message box height is fields * 10 + 5; for 3 fields
     * that is 35, which puts the bar at 162, the text at 167 and the tile at 137.
     */
    private static void drawTitle() {
        drawHeader(level < 2 ? 45 : 46, false);
        if (animFrame != 0) {
            drawText(screenGraphics, strings[148], 88, 12, 1, 1, 1);
        }
        if (++animFrame > 15) {
            animFrame = 0;
        }
        int height = countFields(strings[Team.messageIndex]) * 10 + 5;
        if (animStep < 44) {
            drawSlideBar(175 - height + 22, height, 50, 0x7f7f7f);
            if (animStep >= 44) {
                animStep = 43;
            }
        }
        drawWrappedText(strings[Team.messageIndex], 50, 180 - height + 22, 10, 1, 0, 0, -1);
        drawTileImage(5, 150 - height + 22);
    }

    /**
     * Fills a 24px black band at the top, then a bottom band 24px tall when tall is set and 11px
     * otherwise. Unless textId is -1, it writes strings[textId] left-aligned at 8,212 inside the
     * bottom band.
     */
    private static void drawHeader(int textId, boolean tall) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 24);
        screenGraphics.fillRect(0, 220 - (tall ? 24 : 11), 176, tall ? 24 : 11);
        if (textId != -1) {
            drawText(screenGraphics, strings[textId], 8, 212, 1, 0, 0);
        }
    }

    private static void drawHeaderForState() {
        int textId;
        boolean tall;
        // State 101 gets the tall bottom band and state 102 the short one, both without text.
        // Every other state draws nothing.
        if (Team.phase == 101) {
            textId = -1;
            tall = true;
        } else {
            if (Team.phase != 102) {
                return;
            }
            textId = -1;
            tall = false;
        }
        drawHeader(textId, tall);
    }

   /*
   * Draws a heads-up display (a sweeping power bar and a radar of the playing area), records each
   * frame's sprite draws into a ring buffer that can be stepped forward, stepped back or replayed,
   * and turns key events into per-frame bitmasks. Recording needs a fixed order each frame:
   * beginEventQueue stores the camera, enqueueSprite adds one four-short entry per sprite, and
   * commitEventQueue copies the finished record into shortBuffer. playEventQueue and
   * drawQueuedSprites decode eventBuffer back into renderView and sprite paint calls.
   * updateKeyStates must run once per frame before isKeyHeld, wasKeyReleased or isKeyTapped read the
   * edges it computes. The remaining static methods are fixed-point geometry, byte-order, colour and
   * random helpers, plus a resource loader.
   */
    private static void drawPowerBar() {
        // Besides deciding visibility, this guarantees captain is non-null and levelEnd differs
        // from levelIndex, which the divisions below and the marker step rely on.
        barVisible = ((Team.phase == 0 && mode != 99) || Team.gameOver2) && (Player2.possessor == null || Player2.possessor.team.index == 0) && Player2.captain != null && Player2.captain.isInPenaltyArea() && Player2.levelIndex != Player2.levelEnd;
        if (!barVisible) {
            return;
        }
        // levelIndex maps to dragStart and levelEnd to dragStart + 45; 875520 is 45 times 19456,
        // so the fill covers -9728 to 9728. Example: levelIndex -19456 and levelEnd 19456 give a
        // range of 38912, fullWidth 22 and fillStart dragStart + 11.
        int fullWidth = 875520 / (Player2.levelEnd - Player2.levelIndex);
        int fillStart = dragStart + ((-9728 - Player2.levelIndex) * 45) / (Player2.levelEnd - Player2.levelIndex);
        int fillWidth;
        // Trims the fill so it stops at the bar's right end.
        if (fillStart + fullWidth <= dragStart + 45) {
            fillWidth = fullWidth;
        } else {
            fillWidth = dragStart + 45 - fillStart;
        }
        // Trims the fill at the left end, shrinking its width by the overshoot.
        if (fillStart < dragStart) {
            fillWidth = fillStart + fillWidth - dragStart;
            fillStart = dragStart;
        }
        screenGraphics.setClip(dragStart - 1 + offsetX, scoreA - 2, 60, 7);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(dragStart + offsetX, scoreA - 1, 45, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(dragStart - 1 + offsetX, scoreA - 2, 46, 6);
        // Narrow clip shows only a slice of barImage just right of the frame.
        screenGraphics.setClip(dragStart + 46 + offsetX, scoreA - 2, 15, 6);
        screenGraphics.drawImage(barImage, dragStart + 1 + offsetX, scoreA - 31, 0);
        // Full 176 by 220 clip is restored, or the narrow clip above would hide the fill.
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(16754250);
        screenGraphics.fillRect(fillStart + offsetX, scoreA - 1, fillWidth, 5);
        // The marker sweeps back and forth between the bar's ends
        if (Player2.viewX != 3 && (Player2.captain == null || Player2.captain.pendingAction != 4) || Team.phase != 0 && Team.subPhase != 8) {
            // Step size is the captain's formationSlot; on reaching either end the marker is
            // pinned there and its direction flips.
            dragY += barDirection ? Player2.captain.formationSlot : -Player2.captain.formationSlot;
            if (dragY >= dragStart + 45) {
                dragY = dragStart + 45;
                barDirection = false;
            } else if (dragY <= dragStart) {
                dragY = dragStart;
                barDirection = true;
            }
        }
        // A 7 by 7 window clips barImage, shifted so its pixel at 61, 23 lands at the window's
        // corner, leaving only the marker visible.
        screenGraphics.setClip(dragY - 3 + offsetX, scoreA - 2, 7, 7);
        screenGraphics.drawImage(barImage, dragY - 3 - 61 + offsetX, scoreA - 2 - 23, 0);
    }

    // True when event recording is off for the current state
    private static boolean canRecordEvents() {
        // Records are therefore written only in screen state 4 when activeMode is 0, alarm is 9,
        // or activeMode 1 runs with alarm 0 and difficulty2 at most 14.
        if (screenState == 4 && (Team.phase == 0 || Team.subPhase == 9 || (Team.phase == 1 && Team.subPhase == 0 && Team.timer <= 14))) {
            return false;
        }
        return true;
    }

    /**
     * Resets queueLength to 3 so sprite entries start after the length and camera slots; must run
     * before enqueueSprite in each frame.
     */
    private static void beginEventQueue() {
        if (canRecordEvents()) {
            return;
        }
        queueLength = 3;
        eventBuffer[1] = (short)cameraX;
        eventBuffer[2] = (short)cameraY;
    }

    /**
     * Packs one sprite into four shorts: index times 256 plus paletteId, x doubled plus the flipX
     * bit, y doubled plus the flipY bit, then frame. Example: sprite 3, palette 2, x 50 flipped
     * gives 770 and 101. paletteId must fit in 8 bits or it spills into the index.
     */
    public static void enqueueSprite(int spriteIndex, int x, int y, boolean flipX, boolean flipY, int frame, int paletteId) {
        if (canRecordEvents()) {
            return;
        }
        eventBuffer[queueLength++] = (short)((spriteIndex << 8) + paletteId);
        eventBuffer[queueLength++] = (short)((x << 1) + (flipX ? 1 : 0));
        eventBuffer[queueLength++] = (short)((y << 1) + (flipY ? 1 : 0));
        eventBuffer[queueLength++] = (short)frame;
    }

    // Appends the current frame to the 2580-entry ring buffer, dropping the oldest frames to make room
    private static void commitEventQueue() {
        if (canRecordEvents()) {
            return;
        }
        // Free slots between tail and head. Example: timerA 2570, menuCursor 100 and wrapped gives
        // 2580 - 2570 + 100 = 110.
        int freeSpace = menuCursor >= timerA && queueWrapped ? menuCursor - timerA : 2580 - timerA + menuCursor;
        // Reserves the trailing length slot so the record can also be read backward.
        queueLength++;
        // Whole oldest records are dropped until the gap strictly exceeds the new record, so at
        // least one slot stays free after writing.
        while (freeSpace <= queueLength) {
            freeSpace += shortBuffer[menuCursor];
            menuCursor += shortBuffer[menuCursor];
            if (menuCursor >= 2580) {
                menuCursor -= 2580;
            }
        }

        // The length goes at both ends: the head slot is used for forward walking, the tail slot
        // for stepping back.
        eventBuffer[0] = (short)queueLength;
        eventBuffer[queueLength - 1] = (short)queueLength;
        int newTail;
        // Example: timerA 2570 and a 16-short record write 10 shorts at the end and 6 at the
        // start, leaving timerA at 6.
        if (timerA + queueLength < 2580) {
            System.arraycopy(eventBuffer, 0, shortBuffer, timerA, queueLength);
            newTail = timerA + queueLength;
        } else {
            int firstPart = 2580 - timerA;
            System.arraycopy(eventBuffer, 0, shortBuffer, timerA, firstPart);
            System.arraycopy(eventBuffer, firstPart, shortBuffer, 0, queueLength - firstPart);
            newTail = queueLength - firstPart;
        }

        timerA = newTail;
        queueWrapped = true;
    }

    /**
     * Shows one recorded frame per call: forward when replaying or key bit 4 is set, back when bit
     * 64 is set. Returns true only when forward replay reaches the newest frame; every other
     * outcome, including any exception, returns false.
     */
    private static boolean playEventQueue() {
        try {
            // 68 is bits 64 and 4 together, so either direction key enters playback.
            if (!replaying && !isKeyHeld(68) && !isKeyDown(68)) {
                return false;
            }

            if (replaying) {
                // Busy-waits 140 ms so automatic replay advances at a fixed pace.
                long waitUntil = 140L + System.currentTimeMillis();

                while (System.currentTimeMillis() < waitUntil) {
                }
            }

            if (replaying || isKeyHeld(4) || isKeyDown(4)) {
                if (stateTimer == timerA) {
                    return true;
                }

                // Length is read from the record's leading slot; a record crossing the buffer end
                // is copied in two parts.
                queueLength = shortBuffer[stateTimer];
                ++replayDepth;
                if (stateTimer + queueLength < 2580) {
                    System.arraycopy(shortBuffer, stateTimer, eventBuffer, 0, queueLength);
                } else {
                    int firstPart = 2580 - stateTimer;
                    System.arraycopy(shortBuffer, stateTimer, eventBuffer, 0, firstPart);
                    System.arraycopy(shortBuffer, 0, eventBuffer, firstPart, queueLength - firstPart);
                }

                stateTimer += queueLength;
                if (stateTimer >= 2580) {
                    stateTimer -= 2580;
                }
            } else if (!replaying && (isKeyHeld(64) || isKeyDown(64))) {
                if (stateTimer == menuCursor) {
                    return false;
                }

                // Stepping back is limited to records previously stepped over forward.
                if (replayDepth <= 0) {
                    return false;
                }

                --replayDepth;
                int lastIndex;
                // The slot just before stateTimer is the previous record's trailing length slot.
                if ((lastIndex = stateTimer - 1) < 0) {
                    lastIndex += 2580;
                }

                queueLength = shortBuffer[lastIndex];
                if (stateTimer - queueLength >= 0) {
                    System.arraycopy(shortBuffer, stateTimer - queueLength, eventBuffer, 0, queueLength);
                } else {
                    // Wrapped record: its tail from the buffer start goes to the end of
                    // eventBuffer, its head from the buffer end to the front.
                    System.arraycopy(shortBuffer, 0, eventBuffer, queueLength - stateTimer, stateTimer);
                    System.arraycopy(shortBuffer, 2580 - (queueLength - stateTimer), eventBuffer, 0, queueLength - stateTimer);
                }

                stateTimer -= queueLength;
                if (stateTimer < 0) {
                    stateTimer += 2580;
                }
            }

            renderView(eventBuffer[1], eventBuffer[2]);

            // Stops before queueLength - 1 so the trailing length slot is not decoded as a sprite;
            // the arithmetic shifts keep negative x and y.
            for (int index = 3; index < queueLength - 1; index += 4) {
                int spriteIndex = eventBuffer[index] >> 8;
                int paletteId = eventBuffer[index] & 255;
                int x = eventBuffer[index + 1] >> 1;
                int y = eventBuffer[index + 2] >> 1;
                boolean flipX = (eventBuffer[index + 1] & 1) == 1;
                boolean flipY = (eventBuffer[index + 2] & 1) == 1;
                short frame = eventBuffer[index + 3];
                Sprite2.sprites[spriteIndex].paint(screenGraphics, x, y, flipX, flipY, frame, paletteId);
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Repaints whatever record eventBuffer currently holds, recorded or loaded, with the same
     * decoding as playEventQueue.
     */
    private static void drawQueuedSprites() {
        renderView(eventBuffer[1], eventBuffer[2]);

        for (int index = 3; index < queueLength - 1; index += 4) {
            int spriteIndex = eventBuffer[index] >> 8;
            int paletteId = eventBuffer[index] & 255;
            int x = eventBuffer[index + 1] >> 1;
            int y = eventBuffer[index + 2] >> 1;
            boolean flipX = (eventBuffer[index + 1] & 1) == 1;
            boolean flipY = (eventBuffer[index + 2] & 1) == 1;
            short frame = eventBuffer[index + 3];
            Sprite2.sprites[spriteIndex].paint(screenGraphics, x, y, flipX, flipY, frame, paletteId);
        }

    }

    /**
     * Computes edges against the previous call, so calling it twice in one frame clears them.
     */
    private static void updateKeyStates() {
        keysHeld = ~keysPrev & keysDown;
        keysReleased = keysPrev & ~keysDown;
        keysPrev = keysDown;
    }

    /**
     * Accepts a new press of a mapped key only while no key is down, so keysDown holds at most
     * one key's bit.
     */
    protected final void keyPressed(int keyCode) {
        int keyBit = keyToBit(keyCode);
        if (keysDown != 0 || keyBit == 0) {
            return;
        } else {
            keysDown = keyBit;
            int slot = floorLog2(keyBit);
            // Interval since this key's previous press, in elapsedTime's units.
            keyDurations[slot] = elapsedTime - keyTimes[slot];
            keyTimes[slot] = elapsedTime;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Clears only this key's bit; unmapped codes give 0 and change nothing.
        keysDown &= ~keyToBit(keyCode);
    }

    public static boolean isKeyDown(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the press edge from updateKeyStates; in screen state 2 a match also plays sound 10 for
     * bits 12544 (4096, 8192, 256) or sound 11 for bits 1 and 16.
     */
    public static boolean isKeyHeld(int mask) {
        if (screenState == 2 && (keysHeld & mask) != 0 && (keysHeld & 12544) != 0) {
            playSound(10);
        } else if (screenState == 2 && (keysHeld & mask) != 0 && (keysHeld & 17) != 0) {
            playSound(11);
        }

        if ((keysHeld & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean wasKeyReleased(int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on the press edge when this key was also pressed shortly before: under 10 units for bit
     * 256, under 5 otherwise. mask must be a single bit, since floorLog2 picks the timing slot.
     */
    public static boolean isKeyTapped(int mask) {
        if (!isKeyHeld(mask)) {
            return false;
        } else {
            int slot = floorLog2(mask);
            if (mask == 256) {
                return keyDurations[slot] < 10L;
            } else {
                return keyDurations[slot] < 5L;
            }
        }
    }

    public static boolean isAnyKeyHeld() {
        // 4095 covers bits 0 to 11, so bits 4096 and 8192, mapped from codes -7 and -6, are not
        // counted.
        return isKeyHeld(4095);
    }

    /**
     * Codes 48 to 57, 35 and 42 are the characters 0 to 9, # and *; several negative codes share a
     * bit with a digit, so both keys act alike.
     */
    private static int keyToBit(int keyCode) {
        switch(keyCode) {
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
                return 256;
            case -4:
                return 4;
            case -3:
                return 64;
            case -2:
            case 56:
                return 16;
            case -1:
            case 50:
                return 1;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 52:
                return 64;
            case 53:
                return 256;
            case 54:
                return 4;
            case 55:
                return 32;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * fontSize and dragStartX receive darkened copies of the two colours, used as outlines by
     * drawRadar.
     */
    private static void updatePaletteColors() {
        activeColor = paletteIndex[0] != -1 && paletteIndex[0] != -2 ? Sprite2.palettes[paletteIndex[0]][4] : 16777215;
        fontSize = darkenColor(activeColor);
        highlightColor = paletteIndex[1] != -1 && paletteIndex[1] != -2 ? Sprite2.palettes[paletteIndex[1]][4] : 16777215;
        dragStartX = darkenColor(highlightColor);
    }

    // Each channel above 128 is lowered by 128, the others become 0
    private static int darkenColor(int color) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        // Example: 0xFFA050 gives 0x7F2000.
        return (red > 128 ? red - 128 : 0) << 16 | (green > 128 ? green - 128 : 0) << 8 | (blue > 128 ? blue - 128 : 0);
    }

    /**
     * Radar centre is 128, 192; positions shifted right by 12 become pixel offsets. Example: posX
     * 8192 gives 2, so dotX is 129 after the minus 1.
     */
    private static void drawRadar() {
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.drawRect(95, 171, 66, 42);
        screenGraphics.drawLine(128, 171, 128, 213);
        screenGraphics.drawRect(95, 181, 10, 22);
        screenGraphics.drawRect(151, 181, 10, 22);
        screenGraphics.drawArc(122, 186, 12, 12, 0, 360);

        // The enemy side is drawn first so the own side's dots overlap it.
        for (int index = 0; index < 11; ++index) {
            Sprite unit;
            if ((unit = Team.awayTeam.players[index]) != null) {
                int dotX = 128 + (unit.posX >> 12) - 1;
                int dotY = 192 + (unit.posY >> 12) - 1;
                screenGraphics.setColor(dragStartX);
                // Each unit is a 3 by 3 outline in the darkened colour with its centre pixel in
                // the full colour.
                screenGraphics.drawRect(dotX - 1, dotY - 1, 2, 2);
                screenGraphics.setColor(highlightColor);
                screenGraphics.drawLine(dotX, dotY, dotX, dotY);
            }
        }

        for (int index = 0; index < 11; ++index) {
            Sprite unit;
            if ((unit = Team.homeTeam.players[index]) != null) {
                int dotX = 128 + (unit.posX >> 12) - 1;
                int dotY = 192 + (unit.posY >> 12) - 1;
                screenGraphics.setColor(fontSize);
                screenGraphics.drawRect(dotX - 1, dotY - 1, 2, 2);
                screenGraphics.setColor(activeColor);
                screenGraphics.drawLine(dotX, dotY, dotX, dotY);
            }
        }

        // Blink between two colours on alternate frames
        if (radarToggle) {
            radarToggle = false;
            screenGraphics.setColor(16768134);
        } else {
            radarToggle = true;
            screenGraphics.setColor(15310398);
        }

        Sprite player = Sprite.mainPlayer;
        // The main player gets a blinking 4 by 4 square inside a 6 by 6 outline; focusUnit, if
        // set, gets the same shape in blue tones.
        int playerX = 128 + (player.posX >> 12) - 1;
        int playerY = 192 + (player.posY >> 12) - 1;
        screenGraphics.fillRect(playerX, playerY, 4, 4);
        screenGraphics.setColor(13193474);
        screenGraphics.drawRect(playerX - 1, playerY - 1, 5, 5);
        if (Player2.captain != null) {
            if (radarToggle) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }

            int focusX = 128 + (Player2.captain.posX >> 12) - 1;
            int focusY = 192 + (Player2.captain.posY >> 12) - 1;
            screenGraphics.fillRect(focusX, focusY, 4, 4);
            screenGraphics.setColor(20172);
            screenGraphics.drawRect(focusX - 1, focusY - 1, 5, 5);
        }

    }

    private static int readIntBE(byte[] data, int offset) {
        // Each byte is masked with 255 to stop sign extension from corrupting the higher bytes.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    public static short readShortBE(byte[] data, int offset) {
        // Bytes 0xFF and 0x38 give -200 after the cast to short.
        return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    private static int readIntLE(byte[] data, int offset) {
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
    }

    // Expands a 12-bit 0xRGB colour to opaque 0xAARRGGBB; 0 stays transparent
    public static int expandColor(short color) {
        if (color == 0) {
            return 0;
        } else {
            // Each nibble is duplicated into a full byte and alpha 0xFF added. Example: 0xF80
            // gives 0xFFFF8800.
            return -16777216 + ((color & 3840) << 12) + ((color & 3840) << 8) + ((color & 240) << 8) + ((color & 240) << 4) + ((color & 15) << 4) + (color & 15);
        }
    }

    /**
     * Binary search over bit positions. Example: 4096 passes 256 (8), then 4096 (12), fails 16384
     * and 8192, giving 12. Zero and negative values give 0.
     */
    private static int floorLog2(int value) {
        int result = 0;
        int threshold = 256;
        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        }

        if (value >= threshold) {
            result += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }

        if (value >= threshold) {
            result += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }

        if (value >= threshold) {
            result += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }

        if (value >= threshold) {
            ++result;
        }

        return result;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        } else {
            return value < min ? min : value;
        }
    }

    /**
     * Both ends are inclusive and reversed bounds are swapped. Example: randomRange(3, 1) returns
     * 1, 2 or 3.
     */
    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        } else {
            int swap;
            if (high < low) {
                swap = low;
                low = high;
                high = swap;
            }

            return Math.abs(random.nextInt()) % (high - low + 1) + low;
        }
    }

    /**
     * Gives the larger offset plus three eighths of the smaller. Example: 300, 400 gives 700 - 150
     * - 75 + 37 = 512, against a true 500.
     */
    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int smaller;
        if (dx > dy) {
            smaller = dy;
        } else {
            smaller = dx;
        }

        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Squares are taken with 8 fractional bits dropped, which sqrtFixed restores, so the
        // result is in the input's units. Offsets under 256 add nothing. Example: 3000, 4000 gives
        // 33000 + 60000 and a result near 4880.
        return sqrtFixed((dx >> 8) * dx + (dy >> 8) * dy);
    }

    // Approximate length after a fixed linear transform of the offset
    public static int isoDistance(int dx, int dy) {
        // Example: dx 1056, dy 0 gives 1342 and -448, doubled to -896, so the result is 1678.
        int scaledX = dy * 815 / 672 + dx * 1342 / 1056;
        int scaledY = dy * 272 / 672 + dx * -448 / 1056;
        return approxLength(scaledX, scaledY << 1);
    }

    public static boolean isOnOppositeSides(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int offset = bx * px - ax * px + by * py - ay * py;
        // Each side is the dot product of B to A with the point minus P; opposite signs mean P
        // projects strictly between A and B along AB.
        return dx * ax + dy * ay + offset > 0 ^ dx * bx + dy * by + offset > 0;
    }

    public static boolean isNearLine(int px, int py, int ax, int ay, int bx, int by, int tolerance) {
        // P equal to either endpoint counts as on the line.
        if ((px != ax || py != ay) && (px != bx || py != by)) {
            int dx = ax - bx;
            int dy = ay - by;
            int offset = bx * px - ax * px + by * py - ay * py;
            if (((dx * ax + dy * ay + offset > 0 ? 1 : 0) ^ (dx * bx + dy * by + offset > 0 ? 1 : 0)) != 0) {
                // The cross product is the distance from P to line AB times its length. Example: A
                // 0,0, B 10,0, P 5,2 gives 20, under 3 times 10 for tolerance 3; with P 5,4 it
                // gives 40 and fails.
                if (Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= tolerance * approxLength(dx, dy)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    // Newton iteration on a value with 8 fractional bits
    public static int sqrtFixed(int value) {
        if (value == 0) {
            return 0;
        } else {
            int guess = value;

            while(true) {
                // Solves x squared equals value times 256, so the result keeps 8 fractional bits;
                // dividing before multiplying by 256 keeps the intermediate smaller. Iteration
                // ends when two guesses differ by less than 256, one whole unit.
                int next = guess + value / guess * 256 >> 1;
                int high;
                int low;
                if (guess >= next) {
                    high = guess;
                    low = next;
                } else {
                    high = next;
                    low = guess;
                }

                if (high - low < 256) {
                    return guess;
                }

                guess = next;
            }
        }
    }

    public static void reportError(String message) {
        // The exception is caught inside the method, so callers never see it and execution always
        // continues.
        try {
            throw new Exception(message);
        } catch (Exception ignored) {
        }
    }

    private static void loadFormData() {
        try {
            // Format is one signed count byte followed by count records of 67 bytes; a count of 3
            // reads 201 bytes. Any failure is swallowed, leaving formData unset or partly filled.
            DataInputStream stream = new DataInputStream("/RF06/form.bin".getClass().getResourceAsStream("/RF06/form.bin"));
            formationCount = stream.readByte();
            formData = new byte[formationCount * 67];
            stream.readFully(formData);
            stream.close();
        } catch (Exception ignored) {
        }

    }

    public static void incrementHitCount(int row, int column) {
        // Indices are not range-checked here; an out-of-range row or column throws
        // ArrayIndexOutOfBoundsException.
        hitCounts[row][column]++;
    }

   /*
   * Unpacks a match database resource into shared static tables and drives sound playback, move
   * recording and two-cell exchanges. loadDatabase must run first, because loadNameTable,
   * loadRecord, loadCells, readString and loadCellStates all read dataBlob. loadRecord fills one
   * side's name, formation, palettes and flags and calls loadCells for that side's 16 cells, then
   * rewrites each cell's byte 9 as a palette id. loadSounds must run before playSound, stopPlayer,
   * loadMusic or stopMusic, since they all index the players array. enqueueMove and recordExchange
   * append fixed-size records to commandQueue and cellBuffer and adjust 16-bit values stored in
   * cellState rows.
   */

    /**
     * Returns n when moveX is 0 and n3 when it is 2; any other value, including 1, returns n2.
     */
    public static int pickByMode(final int n, final int n2, final int n3)
    {
        if (GameCanvas.moveX == 0)
        {
            return n;
        }
        if (GameCanvas.moveX == 2)
        {
            return n3;
        }
        return n2;
    }

    /**
     * Settles an exchange between cells first and second, logs it to cellBuffer and returns 3, 2 or 1 as
     * first's count is higher than, equal to or lower than second's, or a fixed result when either cell is
     * highlightSlot.
     */
    private static byte recordExchange(int first, int second)
    {
        if (first == GameCanvas.highlightSlot)
        {
            // First cell is the highlighted one, so its count is this side's delay and the other
            // cell's is the enemy delay.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) first;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) second;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) Team.homeTeam.score;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) Team.awayTeam.score;
            GameCanvas.cellCount++;
            short stored = GameCanvas.readShortBE(GameCanvas.cellState[first], 5);
            // The difference is added to first and subtracted from second; the cast and byte writes keep
            // only 16 bits, so the value wraps beyond the short range.
            short total = (short) (stored + (Team.homeTeam.score - Team.awayTeam.score));
            GameCanvas.cellState[first][5] = (byte) ((total & 65280) >> 8);
            GameCanvas.cellState[first][6] = (byte) (total & 255);
            stored = GameCanvas.readShortBE(GameCanvas.cellState[second], 5);
            total = (short) (stored + (Team.awayTeam.score - Team.homeTeam.score));
            GameCanvas.cellState[second][5] = (byte) ((total & 65280) >> 8);
            GameCanvas.cellState[second][6] = (byte) (total & 255);
            return GameCanvas.defaultResult;
        }
        if (second == GameCanvas.highlightSlot)
        {
            // Mirror of the previous case: second is highlighted, so the delays swap places in the
            // record and in the adjustments.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) second;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) first;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) Team.homeTeam.score;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) Team.awayTeam.score;
            GameCanvas.cellCount++;
            short readShort = GameCanvas.readShortBE(GameCanvas.cellState[first], 5);
            final int firstTotal = readShort + (Team.awayTeam.score - Team.homeTeam.score);
            GameCanvas.cellState[first][5] = (byte) ((firstTotal & 65280) >> 8);
            GameCanvas.cellState[first][6] = (byte) (firstTotal & 255);
            readShort = GameCanvas.readShortBE(GameCanvas.cellState[second], 5);
            final int secondTotal = readShort + (Team.homeTeam.score - Team.awayTeam.score);
            GameCanvas.cellState[second][5] = (byte) ((secondTotal & 65280) >> 8);
            GameCanvas.cellState[second][6] = (byte) (secondTotal & 255);
            // Returns the mirror of defaultResult on the 1-to-3 scale, since here second holds the
            // highlighted slot.
            return (byte) (4 - GameCanvas.defaultResult);
        }
        final int[] array = new int[2];
        array[0] = GameCanvas.cellState[first][0];
        array[1] = GameCanvas.cellState[second][0];
        // mean is the mean of both cells' byte 0 and strongerIndex is the index of the higher one, with ties
        // going to first; for 90 and 30 the mean is 60, strongerIndex is 0 and baseCount is (90 - 60) / 10 = 3.
        final int mean = (array[0] + array[1]) / 2;
        final int strongerIndex = (array[0] >= array[1]) ? 0 : 1;
        int baseCount = (array[strongerIndex] - mean) / 10;
        if (baseCount == 0)
        {
            // A gap under 10, such as 72 against 68, gives 0 and is raised to 1 so the stronger
            // cell still has a base count.
            baseCount = 1;
        }
        // strongCount is the stronger cell's count, the base shifted by randomRange(-2, 2) and kept
        // non-negative; weakCount is the weaker cell's count from randomRange(0, 2).
        int strongCount = baseCount + randomRange(-2, 2);
        if (strongCount < 0)
        {
            strongCount = 0;
        }
        int weakCount = randomRange(0, 2);
        // When round is above 2 a tie is broken in the stronger cell's favour, so the 2 result
        // cannot come from this path.
        if (GameCanvas.round > 2 && weakCount == strongCount)
        {
            strongCount++;
        }
        int readShort2;
        int weakTotal;
        if (strongerIndex == 0)
        {
            // first is the stronger cell here: it gains strongCount - weakCount and second gains the opposite, so both
            // adjustments sum to zero.
            short readShort = GameCanvas.readShortBE(GameCanvas.cellState[first], 5);
            final int strongTotal = readShort + (strongCount - weakCount);
            GameCanvas.cellState[first][5] = (byte) ((strongTotal & 65280) >> 8);
            GameCanvas.cellState[first][6] = (byte) (strongTotal & 255);
            readShort = GameCanvas.readShortBE(GameCanvas.cellState[second], 5);
            weakTotal = readShort + (weakCount - strongCount);
            GameCanvas.cellState[second][5] = (byte) ((weakTotal & 65280) >> 8);
            GameCanvas.cellState[second][6] = (byte) (weakTotal & 255);
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) first;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) second;
            // Counts are written in first, second order, so the stronger count goes first in this branch.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) strongCount;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) weakCount;
            GameCanvas.cellCount++;
            if (strongCount > weakCount)
            {
                return 3;
            }
            if (strongCount == weakCount)
            {
                return 2;
            }
            return 1;
        }
        else
        {
            // second is the stronger cell, so it gains strongCount - weakCount and first loses the same amount.
            readShort2 = GameCanvas.readShortBE(GameCanvas.cellState[second], 5);
            final int strongTotal = readShort2 + (strongCount - weakCount);
            GameCanvas.cellState[second][5] = (byte) ((strongTotal & 65280) >> 8);
            GameCanvas.cellState[second][6] = (byte) (strongTotal & 255);
            readShort2 = GameCanvas.readShortBE(GameCanvas.cellState[first], 5);
            weakTotal = readShort2 + (weakCount - strongCount);
            GameCanvas.cellState[first][5] = (byte) ((weakTotal & 65280) >> 8);
            GameCanvas.cellState[first][6] = (byte) (weakTotal & 255);
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) first;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) second;
            // first is weaker here, so its count weakCount goes first, keeping the record in first, second order.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) weakCount;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) strongCount;
            GameCanvas.cellCount++;
            // The result stays from first's side: a win for the stronger second returns 1.
            if (strongCount > weakCount)
            {
                return 1;
            }
            if (strongCount == weakCount)
            {
                return 2;
            }
            return 3;
        }
    }

    /**
     * Writes one 5-byte record for the unit involved in the current play into commandQueue and
     * then moves lastPossessor's fatigue up or down by 5 depending on whether teamIndex matches that
     * unit's nearest player's team.
     */
    public static void enqueueMove(final int teamIndex)
    {
        // In mode 99 the unit is Player2.shooter; otherwise it is the current possessor, falling
        // back to the last one when nobody holds it.
        final Player2 player2 = (GameCanvas.mode == 99) ? Player2.shooter : ((Player2.possessor != null) ? Player2.possessor : Player2.lastPossessor);
        int slot;
        // Slot index is the total of both sides' delays minus one, so records land in play order;
        // from 100 on the call returns without writing or changing fatigue.
        if ((slot = Team.homeTeam.score + Team.awayTeam.score - 1) >= 100)
        {
            return;
        }
        GameCanvas.commandQueue[slot * 5] = (byte) teamIndex;
        GameCanvas.commandQueue[slot * 5 + 2] = (byte) player2.team.index;
        // Byte 3 is a time marker: the minute plus 90 in modes 3 and 4, -2 or -1 in mode 99
        // depending on humanFirst, and the plain minute otherwise.
        if (GameCanvas.mode == 3 || GameCanvas.mode == 4)
        {
            GameCanvas.commandQueue[slot * 5 + 3] = (byte) (GameCanvas.elapsedMinutes + 90);
        }
        else if (GameCanvas.mode == 99)
        {
            if (GameCanvas.humanFirst)
            {
                GameCanvas.commandQueue[slot * 5 + 3] = -2;
            }
            else
            {
                GameCanvas.commandQueue[slot * 5 + 3] = -1;
            }
        }
        else
        {
            GameCanvas.commandQueue[slot * 5 + 3] = (byte) GameCanvas.elapsedMinutes;
        }
        GameCanvas.commandQueue[slot * 5 + 4] = (byte) GameCanvas.alpha;
        storeIndex:
        {
            // For a nonzero team, byte 1 is the unit's own index; for team 0 it is the original
            // position that loadCells stored at offset 8 of the matching side-0 cell.
            if (player2.team.index != 0)
            {
                GameCanvas.commandQueue[slot * 5 + 1] = (byte) player2.index;
            }
            else
            {
                for (int i = 0; i < 16; ++i)
                {
                    // The names are compared by reference, so a match needs the very String object
                    // held in cellNames; with no match byte 1 keeps whatever it held before.
                    if (GameCanvas.labelNames[player2.index] == GameCanvas.cellNames[0][i])
                    {
                        GameCanvas.commandQueue[slot * 5 + 1] = GameCanvas.cellData[8 + i * 10];
                        break storeIndex;
                    }
                }
            }
        }
        // Fatigue is changed on lastPossessor, not on the unit chosen above, by +5 when teamIndex equals
        // that unit's nearest player's team and by -5 otherwise.
        if (teamIndex == player2.team.index)
        {
            Player2.lastPossessor.fatigue += 5;
        }
        else
        {
            Player2.lastPossessor.fatigue -= 5;
        }
    }

    /**
     * Reads the database into a fresh 17900-byte buffer, then builds the label table from it.
     */
    private static void loadDatabase()
    {
        GameCanvas.dataBlob = new byte[17900];
        readResource("/RF06/db.bin", GameCanvas.dataBlob);
        loadNameTable();
    }

    private static void loadNameTable()
    {
        // Each of the 72 records is 16 bytes starting at offset 72; the 3-character label sits at
        // offset 3, right after the name offset and length that loadRecord reads, and is decoded
        // with the platform default charset.
        for (int i = 0; i < 72; ++i)
        {
            GameCanvas.labels[i] = new String(GameCanvas.dataBlob, 72 + i * 16 + 3, 3);
        }
    }

    /**
     * Copies one database byte per cell into byte 0 of its state row, using altData as the offset
     * table; only the first boardSize rows are set.
     */
    private static void loadCellStates()
    {
        for (int i = 0; i < GameCanvas.boardSize; ++i)
        {
            GameCanvas.cellState[i][0] = GameCanvas.dataBlob[GameCanvas.altData[i]];
        }
    }

    /**
     * Loads record recordIndex of the 16-byte table for the given side, with colourSet choosing between the record's two
     * colour triples.
     */
    private static void loadRecord(final int side, final int recordIndex, final int colourSet)
    {
        int offset = 72 + recordIndex * 16;
        final short nameOffset = readShortBE(GameCanvas.dataBlob, offset);
        offset += 2;
        final byte nameLength = GameCanvas.dataBlob[offset++];
        GameCanvas.playerNames[side] = readString(nameOffset, nameLength);
        // Skips the 3-byte label that loadNameTable reads.
        offset += 3;
        // Two colour triples follow: primary2, primary24, primary21 are used when colourSet is 0
        // and alternate2, alternate24, alternate21 otherwise.
        final byte primary2 = GameCanvas.dataBlob[offset++];
        final byte primary24 = GameCanvas.dataBlob[offset++];
        final byte primary21 = GameCanvas.dataBlob[offset++];
        final byte alternate2 = GameCanvas.dataBlob[offset++];
        final byte alternate24 = GameCanvas.dataBlob[offset++];
        final byte alternate21 = GameCanvas.dataBlob[offset++];
        if (side == 0)
        {
            // The next byte is a formation number, kept in homeFormation for side 0 or awayFormation for side
            // 1 and passed to that side's loadFormation.
            GameCanvas.homeFormation = GameCanvas.dataBlob[offset++];
            Team.homeTeam.loadFormation(GameCanvas.homeFormation);
        }
        else
        {
            GameCanvas.awayFormation = GameCanvas.dataBlob[offset++];
            Team.awayTeam.loadFormation(GameCanvas.awayFormation);
        }
        // Record 55, or record 47 on side 1 when playerCount is 6, takes the special path that
        // stores -1 or -2 in paletteIndex and passes that value to buildPalette in place of 19.
        if (recordIndex != 55 && (GameCanvas.playerCount != 6 || recordIndex != 47 || side != 1))
        {
            if (colourSet == 0)
            {
                GameCanvas.paletteIndex[side] = primary2;
                Sprite2.buildPalette(side, 19, primary2, primary24, primary21, 19, 19);
            }
            else
            {
                GameCanvas.paletteIndex[side] = alternate2;
                Sprite2.buildPalette(side, 19, alternate2, alternate24, alternate21, 19, 19);
            }
        }
        else if (colourSet == 0)
        {
            GameCanvas.paletteIndex[side] = -1;
            Sprite2.buildPalette(side, -1, primary2, primary24, primary21, 19, 19);
        }
        else
        {
            GameCanvas.paletteIndex[side] = -2;
            Sprite2.buildPalette(side, -2, alternate2, alternate24, alternate21, 19, 19);
        }
        // The next short is the 1-based number of this side's first cell record, handed to
        // loadCells.
        final int firstCellRecord = readShortBE(GameCanvas.dataBlob, offset);
        offset += 2;
        loadCells(side, firstCellRecord);
        final byte flagBits = GameCanvas.dataBlob[offset];
        // One packed byte gives four flags, highest bits first, each stored as 3 minus its field;
        // for 0x1B the flags are 3, 2, 1, 0.
        GameCanvas.cellFlags[side][0] = (byte) (3 - (flagBits >> 6 & 0x3));
        GameCanvas.cellFlags[side][1] = (byte) (3 - (flagBits >> 4 & 0x3));
        GameCanvas.cellFlags[side][2] = (byte) (3 - (flagBits >> 2 & 0x3));
        GameCanvas.cellFlags[side][3] = (byte) (3 - (flagBits & 0x3));
        int paletteCount = 0;
        final byte[][] array = new byte[22][2];
        for (int i = 0; i < 16; ++i)
        {
            // Offset 9 of each cell still holds the raw byte copied by loadCells; it is read here
            // and then replaced with a palette id.
            final int cellOffset = side * 160 + i * 10 + 9;
            if (recordIndex != 55 && (GameCanvas.playerCount != 6 || recordIndex != 47 || side != 1))
            {
                // palette0 is bits 6 and 7 plus 12 and palette18 is bits 3 to 5 plus 15; a 3-bit field of 4
                // makes palette18 take palette0's value.
                final byte palette0 = (byte) ((GameCanvas.cellData[cellOffset] >> 6 & 0x3) + 12);
                byte palette18 = (byte) ((GameCanvas.cellData[cellOffset] >> 3 & 0x7) + 15);
                if (palette18 - 15 == 4)
                {
                    palette18 = palette0;
                }
                boolean found = false;
                // Reuses an earlier palette when the same pair was already built, so cells with
                // equal pairs share an id; the search starts at entry 1.
                for (int j = 1; j < paletteCount; ++j)
                {
                    if (array[j][0] == palette18 && array[j][1] == palette0)
                    {
                        found = true;
                        GameCanvas.cellData[cellOffset] = (byte) (6 + 22 * side + j);
                        break;
                    }
                }
                if (!found)
                {
                    array[paletteCount][0] = palette18;
                    array[paletteCount][1] = palette0;
                    if (colourSet == 0)
                    {
                        // Palette ids for a side run from 6 + 22 * side, so side 0 uses 6 to 27 and
                        // side 1 starts at 28; at most 16 are built because there are 16 cells.
                        Sprite2.buildPalette(6 + 22 * side + paletteCount, 19, primary2, primary24, primary21, palette0, palette18);
                    }
                    else
                    {
                        Sprite2.buildPalette(6 + 22 * side + paletteCount, 19, alternate2, alternate24, alternate21, palette0, palette18);
                    }
                    GameCanvas.cellData[cellOffset] = (byte) (6 + 22 * side + paletteCount);
                    ++paletteCount;
                }
            }
            else
            {
                // In the special case every cell takes the side number as its palette id.
                GameCanvas.cellData[cellOffset] = (byte) side;
            }
        }
    }

    /**
     * Fills the 16 cells of side from 7-byte records starting at offset 1224; cell i reads record firstRecord
     * + i - 1, so firstRecord of 1 starts at the first record.
     */
    private static void loadCells(final int side, final int firstRecord)
    {
        for (int i = 0; i < 16; ++i)
        {
            final int base = side * 160 + i * 10;
            int offset = 1224 + 7 * (firstRecord + i - 1);
            final int nameOffset = readShortBE(GameCanvas.dataBlob, offset);
            // Each record starts with a short string offset and a length byte for the cell's name,
            // decoded by readString.
            GameCanvas.cellNames[side][i] = readString(nameOffset, GameCanvas.dataBlob[offset += 2]);
            ++offset;
            // The next byte is kept whole at offset 9 and its low two bits at offset 7.
            GameCanvas.cellData[base + 7] = (byte) (GameCanvas.dataBlob[offset] & 0x3);
            GameCanvas.cellData[base + 9] = GameCanvas.dataBlob[offset];
            ++offset;
            final short flagBits = (short) GameCanvas.dataBlob[offset];
            // Four 2-bit fields, lowest bits first, become offsets 0 to 3 as 3 minus the field;
            // 0x1B gives 0, 1, 2, 3, the reverse order of cellFlags.
            GameCanvas.cellData[base] = (byte) (3 - (flagBits & 0x3));
            GameCanvas.cellData[base + 1] = (byte) (3 - (flagBits >> 2 & 0x3));
            GameCanvas.cellData[base + 2] = (byte) (3 - (flagBits >> 4 & 0x3));
            GameCanvas.cellData[base + 3] = (byte) (3 - (flagBits >> 6 & 0x3));
            // Offset 4 is set only in screen states 103 and 110 or in hard mode; otherwise it
            // keeps its earlier value.
            if (GameCanvas.screenState2 == 103 || GameCanvas.screenState2 == 110 || GameCanvas.hardMode)
            {
                randomizeCell(side, i);
            }
            ++offset;
            GameCanvas.cellData[base + 5] = GameCanvas.dataBlob[offset];
            ++offset;
            GameCanvas.cellData[base + 6] = GameCanvas.dataBlob[offset];
            // Offset 8 records the cell's original position, which enqueueMove later reads.
            GameCanvas.cellData[base + 8] = (byte) i;
        }
    }

    /**
     * Sets offset 4 of one cell from a draw of randomRange(1, 100): up to 50 gives 1, 51 to 70 gives
     * 0 and above 70 gives 2.
     */
    private static void randomizeCell(final int side, final int cell)
    {
        final int base = side * 160 + cell * 10;
        final int random = randomRange(1, 100);
        if (random <= 50)
        {
            GameCanvas.cellData[base + 4] = 1;
        }
        else if (random <= 70)
        {
            GameCanvas.cellData[base + 4] = 0;
        }
        else
        {
            GameCanvas.cellData[base + 4] = 2;
        }
    }

    /**
     * Returns the count from a single read, which may be less than the buffer length, or -1 when
     * any exception occurs, including a resource that cannot be opened.
     */
    private static int readResource(final String s, final byte[] b)
    {
        try
        {
            final InputStream inputStream = s.getClass().getResourceAsStream(s);
            int read = 0;
            for (int n; read < b.length && (n = inputStream.read(b, read, b.length - read)) > 0; read += n) {
            }
            inputStream.close();
            return read;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /**
     * Names live in a string area at offset 9288; each byte becomes a char from 0 to 255, unlike
     * the labels, which use the default charset.
     */
    private static String readString(final int offset, final int length)
    {
        final char[] value = new char[length];
        for (int i = 0; i < length; ++i)
        {
            value[i] = (char) (GameCanvas.dataBlob[offset + 9288 + i] & 255);
        }
        return new String(value);
    }

    /**
     * Builds the sound players once; a second call returns at once because players is already set.
     */
    private static void loadSounds()
    {
        if (GameCanvas.players != null)
        {
            return;
        }
        try
        {
            final String s = "/RF06/s.bin";
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            final byte[] header = new byte[4];
            dataInputStream.readFully(header);
            // The file starts with a 4-byte clip count followed by one 4-byte offset per entry;
            // clip i's length is the next offset minus its own.
            final int count = readIntBE(header, 0);
            final byte[] offsets = new byte[count * 4];
            dataInputStream.readFully(offsets, 0, count * 4);
            GameCanvas.players = new Player[count];
            // Only count - 1 clips are read, since the last offset only marks where the final clip
            // ends.
            for (int i = 0; i < count - 1; ++i)
            {
                final byte[] b = new byte[(readIntBE(offsets, (i + 1) * 4) - readIntBE(offsets, i * 4))];
                dataInputStream.readFully(b, 0, b.length);
                ByteArrayInputStream byteArrayInputStream;
                // Clip 0 is created as AMR audio and every later clip as MIDI; each is realized
                // right away so starting it later is quicker.
                if (i < 1)
                {
                    byteArrayInputStream = new ByteArrayInputStream(b);
                    GameCanvas.players[i] = Manager.createPlayer(byteArrayInputStream, "audio/amr");
                }
                else
                {
                    byteArrayInputStream = new ByteArrayInputStream(b);
                    GameCanvas.players[i] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                }
                if (GameCanvas.players[i] != null)
                    GameCanvas.players[i].realize();
                byteArrayInputStream.close();
            }
            dataInputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        loadMusic();
    }

    private static void loadMusic()
    {
        // Music is loaded only when index 12 is empty, so after stopMusic a later call reloads it.
        if (GameCanvas.players[12] != null)
        {
            return;
        }
        try
        {
            // The music resource is read into a fixed 5669-byte buffer and played as MIDI.
            final byte[] array = new byte[5669];
            readResource("/RF06/mc.bin", array);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            GameCanvas.players[12] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            GameCanvas.players[12].realize();
            byteArrayInputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stops, deallocates and closes the music player, then empties index 12 so loadMusic can build
     * it again.
     */
    private static void stopMusic()
    {
        if (GameCanvas.players[12] == null)
        {
            return;
        }
        try
        {
            GameCanvas.players[12].stop();
            GameCanvas.players[12].deallocate();
            GameCanvas.players[12].close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        GameCanvas.players[12] = null;
        System.gc();
    }

    /**
     * Starts sound n after stopping the current one; out-of-range indexes and disabled sound
     * return at once.
     */
    public static void playSound(final int n)
    {
        if (n < 0 || n >= GameCanvas.players.length)
        {
            return;
        }
        if (!GameCanvas.soundEnabled)
        {
            return;
        }
        // Sounds 10 and 11 do not interrupt sound 12 while it is playing
        if (GameCanvas.players[n] != null && ((GameCanvas.currentPlayer != n && (n != 10 && n != 11 || GameCanvas.currentPlayer != 12)) || GameCanvas.players[GameCanvas.currentPlayer] == null || GameCanvas.players[GameCanvas.currentPlayer].getState() != 400))
        {
            try
            {
                stopPlayer();
                GameCanvas.currentPlayer = n;
                GameCanvas.players[GameCanvas.currentPlayer].start();
                // A short pause after starting gives the player time to begin.
                Thread.sleep(10L);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return;
        }
    }

    /**
     * Stopping a STARTED player leaves it PREFETCHED (300), so the second check then deallocates
     * it back to REALIZED; exceptions pass to playSound.
     */
    private static void stopPlayer() throws Exception
    {
        if (GameCanvas.players[GameCanvas.currentPlayer] == null)
        {
            return;
        }
        if (GameCanvas.players[GameCanvas.currentPlayer].getState() == 400)
        {
            GameCanvas.players[GameCanvas.currentPlayer].stop();
        }
        if (GameCanvas.players[GameCanvas.currentPlayer].getState() == 300)
        {
            GameCanvas.players[GameCanvas.currentPlayer].deallocate();
        }
    }

   /*
   * Drives a canvas-based game screen and runs a tournament over boardSize slots, each holding a
   * symbol in altData and a seven-byte tally row in cellState. Setup fills symbolPool, draws symbols
   * into slots and marks one tracked slot in iconIndexes[0] and highlightSlot, while round selects
   * the current round. Group play either pairs slots four at a time over three rounds or follows the
   * round-robin schedule in latinSquare, and each result updates the tallies that later decide the
   * ranking. Knockout rounds copy winners between segments of pairBuffer, and hasAlternate reports
   * whether the tracked slot failed to go through. Key sequences, a debug overlay and the hide and
   * show callbacks adjust the shared static screen state.
   */
  static {
    // Set in a static initializer so screen state 1 holds before any instance exists.
    screenState = 1;
  }

  /**
   * Applies the results of the current round: for round 0 to 2 it plays two fixtures in every group of
   * four and scores them, and for 3 to 6 it plays one knockout round from pairBuffer.
   */
  private static void tallyPairs() {
    cellCount = 0;
    for (int n = 0; n < 64; n++) {
      cellBuffer[n] = -1;
    }
    if (round < 3) {
      // With group base b = m*4 the fixtures are (b, b+round+1) and (b+(4-round)/2, b+3-round/2),
      // giving (0,1)(2,3), (0,2)(1,3), (0,3)(1,2) over round 0, 1, 2, so each slot meets the other
      // three once.
      for (int m = 0; m < boardSize / 4; m++) {
        byte r = recordExchange(m * 4, m * 4 + round + 1);
        // A result r bumps column 5-r of the first slot and 1+r of the second: r=3 hits columns 2
        // and 4, r=2 hits column 3 on both, r=1 hits 4 and 2.
        cellState[m * 4][5 - r] = (byte) (cellState[m * 4][5 - r] + 1);
        cellState[m * 4 + round + 1][1 + r] = (byte) (cellState[m * 4 + round + 1][1 + r] + 1);
        // Column 1 gets 3 for the first slot on r=3, 1 for each on r=2, and 3 for the second slot
        // on any other result.
        if (r == 3) {
          cellState[m * 4][1] = (byte) (cellState[m * 4][1] + 3);
        } else if (r == 2) {
          cellState[m * 4][1] = (byte) (cellState[m * 4][1] + 1);
          cellState[m * 4 + round + 1][1] = (byte) (cellState[m * 4 + round + 1][1] + 1);
        } else {
          cellState[m * 4 + round + 1][1] = (byte) (cellState[m * 4 + round + 1][1] + 3);
        }
        r = recordExchange(m * 4 + (4 - round) / 2, m * 4 + 3 - round / 2);
        cellState[m * 4 + (4 - round) / 2][5 - r] = (byte) (cellState[m * 4 + (4 - round) / 2][5 - r] + 1);
        cellState[m * 4 + 3 - round / 2][1 + r] = (byte) (cellState[m * 4 + 3 - round / 2][1 + r] + 1);
        if (r == 3) {
          cellState[m * 4 + (4 - round) / 2][1] = (byte) (cellState[m * 4 + (4 - round) / 2][1] + 3);
        } else if (r == 2) {
          cellState[m * 4 + (4 - round) / 2][1] = (byte) (cellState[m * 4 + (4 - round) / 2][1] + 1);
          cellState[m * 4 + 3 - round / 2][1] = (byte) (cellState[m * 4 + 3 - round / 2][1] + 1);
        } else {
          cellState[m * 4 + 3 - round / 2][1] = (byte) (cellState[m * 4 + 3 - round / 2][1] + 3);
        }
      }
      // After the last group round each group is ranked and its top two are written out as
      // qualifiers.
      if (round == 2) {
        for (int m = 0; m < boardSize / 4; m++) {
          byte[] q = new byte[4];
          short[] s = new short[4];
          for (int t = 0; t < 4; t++) {
            q[t] = cellState[m * 4 + t][1];
            s[t] = readShortBE(cellState[m * 4 + t], 5);
          }
          byte[] rank = {0, 1, 2, 3};
          for (int t = 0; t < 4; t++) {
            for (int u = t + 1; u < 4; u++) {
              // Exchange sort, descending by column 1 and then by the short at column 5; rank
              // keeps each entry's offset within the group in step with q and s.
              if (q[t] < q[u] || q[t] == q[u] && s[t] < s[u]) {
                short w = (short) q[t];
                q[t] = q[u];
                q[u] = (byte) w;
                w = (short) rank[t];
                rank[t] = rank[u];
                rank[u] = (byte) w;
                w = s[t];
                s[t] = s[u];
                s[u] = w;
              }
            }
          }
          // If the tracked slot sits third or fourth but ties exactly with second on both keys, it
          // is swapped into second place, so exact ties go its way.
          if (m * 4 <= highlightSlot && highlightSlot <= m * 4 + 3) {
            if (rank[3] + m * 4 == highlightSlot) {
              if (q[3] == q[1] && s[3] == s[1]) {
                byte t = rank[3];
                rank[3] = rank[1];
                rank[1] = t;
              }
            } else if (rank[2] + m * 4 == highlightSlot) {
              if (q[2] == q[1] && s[2] == s[1]) {
                byte t = rank[2];
                rank[2] = rank[1];
                rank[1] = t;
              }
            }
            // True when the tracked slot ended outside the top two of its group.
            hasAlternate = (rank[0] + m * 4 != highlightSlot && rank[1] + m * 4 != highlightSlot);
          }
          pairBuffer[variant2 % 2 * 16 + m * 2] = (byte) (rank[0] + m * 4);
          pairBuffer[variant2 % 2 * 16 + m * 2 + 1] = (byte) (rank[1] + m * 4);
        }
        // Crosses groups: with boardSize 16, [A1,A2,B1,B2,C1,C2,D1,D2] becomes
        // [A1,C1,B1,D1,A2,C2,B2,D2] after swapping index 1 with 4 and 3 with 6.
        for (int m = 0; m < boardSize / 8; m++) {
          byte t = pairBuffer[variant2 % 2 * 16 + m * 2 + 1];
          pairBuffer[variant2 % 2 * 16 + m * 2 + 1] = pairBuffer[variant2 % 2 * 16 + m * 2 + boardSize / 4];
          pairBuffer[variant2 % 2 * 16 + m * 2 + boardSize / 4] = t;
        }
      }
    } else if (round < 7) {
      // Starts true and is cleared only when the tracked slot wins its pair here.
      hasAlternate = true;
      // Plays power(2, 6 - round) pairs: 8, 4, 2 and 1 for round 3 to 6.
      for (int m = 0; m < power(2, 6 - round); m++) {
        // A result of 3 advances the first slot of the pair; every other result advances the
        // second.
        if (recordExchange(pairBuffer[rowOffsets[round - 3] + m * 2], pairBuffer[rowOffsets[round - 3] + m * 2 + 1]) == 3) {
          pairBuffer[rowOffsets[round - 2] + m] = pairBuffer[rowOffsets[round - 3] + m * 2];
          if (pairBuffer[rowOffsets[round - 3] + m * 2] == iconIndexes[0]) {
            hasAlternate = false;
          }
        } else {
          pairBuffer[rowOffsets[round - 2] + m] = pairBuffer[rowOffsets[round - 3] + m * 2 + 1];
          if (pairBuffer[rowOffsets[round - 3] + m * 2 + 1] == iconIndexes[0]) {
            hasAlternate = false;
          }
        }
      }
    }
  }

  /**
   * Lists the fixtures of the current round into cellBuffer in the same order tallyPairs plays them and
   * stores the tracked slot's opponent in iconIndexes[1]; if the tracked slot has no fixture,
   * iconIndexes[1] keeps its previous value.
   */
  private static void buildCandidatePairs() {
    cellCount = 0;
    for (int n = 0; n < 64; n++) {
      cellBuffer[n] = -1;
    }
    if (round < 3) {
      for (int m = 0; m < boardSize >> 2; m++) {
        cellBuffer[cellCount * 4] = (byte) (m * 4);
        cellBuffer[cellCount * 4 + 1] = (byte) (m * 4 + round + 1);
        cellCount++;
        cellBuffer[cellCount * 4] = (byte) (m * 4 + (4 - round) / 2);
        cellBuffer[cellCount * 4 + 1] = (byte) (m * 4 + 3 - round / 2);
        cellCount++;
      }
      // boardSize/2 fixtures were written, so all are scanned; the first match ends the search.
      for (int m = 0; m < boardSize >> 1; m++) {
        if (cellBuffer[m << 2] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[(m << 2) + 1];
          break;
        } else if (cellBuffer[(m << 2) + 1] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[(m << 2) + 0];
          break;
        }
      }
    } else if (round < 7) {
      for (int m = 0; m < power(2, 6 - round); m++) {
        cellBuffer[cellCount * 4] = pairBuffer[rowOffsets[round - 3] + m * 2];
        cellBuffer[cellCount * 4 + 1] = pairBuffer[rowOffsets[round - 3] + m * 2 + 1];
        if (cellBuffer[cellCount * 4] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[cellCount * 4 + 1];
        } else if (cellBuffer[cellCount * 4 + 1] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[cellCount * 4 + 0];
        }
        cellCount++;
      }
    }
  }

  /**
   * Integer power by repeated multiplication; e of 0 or less returns 1, and large results overflow
   * silently.
   */
  private static int power(int b, int e) {
    int r = 1;
    for (int n = 0; n < e; n++) {
      r *= b;
    }
    return r;
  }

  /**
   * Zeroes all seven tally columns of every row and sets the first cellState.length bracket
   * entries to -1, restarting from round 0.
   */
  private static void resetTallies() {
    round = 0;
    for (int m = 0; m < cellState.length; m++) {
      for (int t = 0; t < 7; t++) {
        cellState[m][t] = 0;
      }
      pairBuffer[m] = -1;
    }
  }

  /**
   * Puts symbol t into a random slot and makes that slot the tracked one; t must be a valid index
   * into dataBlob.
   */
  private static void placeSymbol(byte t, boolean n) {
    int m;
    // when requested, reroll while the slot holds a symbol below 32 that is a multiple of 4
    if (n) do {
      // An empty slot holds -1, and -1 % 4 is -1 in Java, so empty slots are always accepted; if
      // no slot qualifies the loop never ends.
      m = randomRange(0, boardSize - 1);
    } while (altData[m] < 32 && altData[m] % 4 == 0);
    else {
      m = randomRange(0, boardSize - 1);
    }
    altData[m] = t;
    cellState[m][0] = dataBlob[altData[m]];
    iconIndexes[0] = m;
    highlightSlot = m;
  }

  /**
   * Builds a symbol pool of t entries from boardMode, roundType, aiEnabled and pauseTimer, then
   * fills altData and reloads cell states. With n false the first 32 pool entries are copied in
   * order; with n true m distinct symbols go into slots 0 to m-1 and the rest stay -1.
   */
  private static void shuffleSymbols(boolean n, int m) {
    int t = 16;
    if (boardMode == 1) {
      if (aiEnabled) {
        if (pauseTimer == 0) {
          for (int q = 0; q < 16; q++) {
            symbolPool[q] = (byte) (q + 32);
          }
        } else {
          t = 32;
          for (int q = 0; q < 32; q++) {
            symbolPool[q] = (byte) q;
          }
        }
      } else if (roundType == 2 || roundType == 3) {
        for (int q = 0; q < 16; q++) {
          symbolPool[q] = (byte) (q + 56);
        }
      } else {
        t = 32;
        for (int q = 0; q < 32; q++) {
          symbolPool[q] = (byte) q;
        }
        // Appends the symbols 32 to 55 whose bit in bitmask is clear; with bits 0 and 2 set, 32
        // and 34 are skipped and t ends at 54.
        for (int q = 32; q < 56; q++) {
          if (!isFlagSet(q)) {
            symbolPool[t] = (byte) q;
            t++;
          }
        }
      }
    } else if (boardMode == 2) {
      if (variant2 == 0) {
        t = 32;
        for (int q = 0; q < 32; q++) {
          symbolPool[q] = (byte) q;
        }
        for (int q = 32; q < 56; q++) {
          if (!isFlagSet(q)) {
            symbolPool[t] = (byte) q;
            t++;
          }
        }
      } else if (variant2 == 1) {
        for (int q = 0; q < 16; q++) {
          symbolPool[q] = (byte) (q + 56);
        }
      }
    }
    if (!n) {
      for (int q = 0; q < 32; q++) {
        altData[q] = symbolPool[q];
      }
    } else {
      for (int q = 0; q < altData.length; q++) {
        altData[q] = -1;
      }
      // pick m distinct symbols, stepping forward from a random start on collisions
      for (int q = 0; q < m; q++) {
        // m must not exceed the number of distinct pool entries for this draw to finish.
        int u = randomRange(0, t - 1);
        boolean w;
        while (true) {
          w = false;
          for (int v = 0; v < q; v++) {
            if (altData[v] == symbolPool[u]) {
              w = true;
              break;
            }
          }
          if (!w) break;
          // On a collision the index moves forward and is passed through wrapIndex with the pool
          // size t.
          u++;
          u = wrapIndex(u, t);
        }
        altData[q] = symbolPool[u];
      }
    }
    loadCellStates();
  }

  /**
   * Tests bit v-32 of bitmask for symbols 32 to 55, so v=35 tests bit 3; any other v reports
   * false.
   */
  private static boolean isFlagSet(int v) {
    if (v >= 32 && v < 56 && (bitmask & 1 << v - 32) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Must run after boardSize is set and before buildLatinSquare or rankSymbols, which index these
   * tables by boardSize.
   */
  private static void allocateTables() {
    latinSquare = new byte[boardSize][boardSize];
    rankOrder = new byte[boardSize];
  }

  /**
   * Like resetTallies, but over boardSize rows and leaving pairBuffer untouched.
   */
  private static void resetCounts() {
    round = 0;
    for (int m = 0; m < boardSize; m++) {
      for (int t = 0; t < 7; t++) {
        cellState[m][t] = 0;
      }
    }
  }

  private static void resetIdentity() {
    for (int m = 0; m < boardSize; m++) {
      altData[m] = (byte) m;
    }
  }

  /**
   * Builds the round-robin schedule: slot 0 meets slot m in round m, and each later pair starts
   * from the round after the entry above it, wrapping past boardSize-1 back to 1 and stepping on
   * while slot m already plays that round. For boardSize 4 this yields round 1: (0,1)(2,3), round
   * 2: (0,2)(1,3), round 3: (0,3)(1,2).
   */
  private static void buildLatinSquare() {
    for (int m = 0; m < boardSize; m++) {
      for (int t = 0; t < boardSize; t++) {
        latinSquare[m][t] = 0;
      }
    }
    for (byte m = 1; m < boardSize; m++) {
      latinSquare[0][m] = m;
    }
    for (byte m = 1; m < boardSize - 1; m++) {
      for (int q = m + 1; q < boardSize; q++) {
        byte t = (byte) (latinSquare[m - 1][q] + 1);
        boolean n = false;
        do {
          // Brings t back into 1 to boardSize-1; with boardSize 4 a t of 4 becomes 1.
          if (t > boardSize - 1) {
            t -= (boardSize - 1);
          }
          n = false;
          // Checks column m, the rounds in which slot m already meets slots 0 to m-1.
          for (byte u = 0; u < m; u++) {
            if (latinSquare[u][m] == t) {
              n = true;
              break;
            }
          }
          if (!n) {
            break;
          }
          t++;
        } while (true);
        latinSquare[m][q] = t;
      }
    }
  }

  /**
   * Lists every pair scheduled in latinSquare for the current round into cellBuffer, records the tracked
   * slot's opponent in iconIndexes[1] and passes that opponent's symbol to loadRecord.
   */
  private static void findPairedCell() {
    // Clears boardSize*2 bytes, enough for boardSize/2 fixtures of four bytes.
    for (int n = 0; n < boardSize * 2; n++) {
      cellBuffer[n] = -1;
    }
    int m = 0;
    for (byte t = 0; t < boardSize; t++) {
      for (byte q = 0; q < boardSize; q++) {
        if (latinSquare[t][q] == round) {
          cellBuffer[4 * m] = t;
          cellBuffer[4 * m + 1] = q;
          if (cellBuffer[m * 4] == iconIndexes[0]) {
            iconIndexes[1] = cellBuffer[m * 4 + 1];
          } else if (cellBuffer[m * 4 + 1] == iconIndexes[0]) {
            iconIndexes[1] = cellBuffer[m * 4 + 0];
          }
          m++;
        }
      }
    }
    loadRecord(1, altData[iconIndexes[1]], 0);
  }

  /**
   * Plays and scores every latinSquare fixture of the current round with the same column updates and 3
   * or 1 points as the group stage of tallyPairs.
   */
  private static void tallyCells() {
    cellCount = 0;
    for (int m = 0; m < boardSize; m++) {
      for (int t = 0; t < boardSize; t++) {
        if (latinSquare[m][t] == round) {
          byte q = recordExchange(m, t);
          cellState[m][5 - q] = (byte) (cellState[m][5 - q] + 1);
          cellState[t][1 + q] = (byte) (cellState[t][1 + q] + 1);
          if (q == 3) {
            cellState[m][1] = (byte) (cellState[m][1] + 3);
          } else if (q == 2) {
            cellState[m][1] = (byte) (cellState[m][1] + 1);
            cellState[t][1] = (byte) (cellState[t][1] + 1);
          } else {
            cellState[t][1] = (byte) (cellState[t][1] + 3);
          }
        }
      }
    }
    cellCount = cellCount;
  }

  /**
   * Orders all slots into rankOrder, highest column 1 first with the short at column 5 breaking
   * ties, then stores the tracked slot's position in finishFlag, 0 being top; entries equal on
   * both keys have no fixed order.
   */
  private static void rankSymbols() {
    byte[] q = new byte[boardSize];
    short[] s = new short[boardSize];
    for (int m = 0; m < boardSize; m++) {
      rankOrder[m] = (byte) m;
      q[m] = cellState[m][1];
      s[m] = readShortBE(cellState[m], 5);
    }
    for (int m = 0; m < boardSize; m++) {
      for (int t = m + 1; t < boardSize; t++) {
        if (q[m] < q[t] || (q[m] == q[t] && s[m] < s[t])) {
          short w = (short) q[m];
          q[m] = q[t];
          q[t] = (byte) w;
          w = (short) rankOrder[m];
          rankOrder[m] = rankOrder[t];
          rankOrder[t] = (byte) w;
          w = s[m];
          s[m] = s[t];
          s[t] = w;
        }
      }
    }
    for (int m = 0; m < boardSize; m++) {
      if (rankOrder[m] == iconIndexes[0]) {
        finishFlag = m;
      }
    }
  }

  /**
   * Logs the tracked slot's symbol under an index: 4 when aiEnabled, roundType in boardMode 1,
   * else 5+variant2; variant2 1 writes flag 1 to choiceLog[12] and the symbol to choiceLog[13].
   */
  private static void storeChoice() {
    int m;
    if (aiEnabled) {
      m = 4;
    } else {
      if (boardMode == 1) {
        m = roundType;
      } else {
        m = 5 + variant2;
      }
    }
    choiceLog[m * 2] = 1;
    choiceLog[m * 2 + 1] = altData[iconIndexes[0]];
    chosenIndex = m;
  }

  /**
   * Matches key codes 1024, 64, 128 and 32 in that order, one step per call; after the fourth the
   * mode stays on and a notice is drawn in the top-left corner on every call.
   */
  private static void updateCheatMode() {
    if (!cheatEnabled) {
      // cursorBase 1 restarts the sequence.
      if (cursorBase == 1) {
        cheatStep = 0;
      }
      // advance through the key sequence; any other key restarts it
      if ((cheatStep != 0 || !isKeyHeld(1024)) && (cheatStep != 1 || !isKeyHeld(64)) && (cheatStep != 2 || !isKeyHeld(128)) && (cheatStep != 3 || !isKeyHeld(32))) {
        if (isAnyKeyHeld()) {
          cheatStep = 0;
        }
      } else {
        cheatStep++;
      }
      if (cheatStep == 4) {
        cheatEnabled = true;
      }
    }
    if (cheatEnabled) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(0xffffff);
      screenGraphics.drawString("Cheat mode enabled", 0, 0, 0);
    }
  }

  /**
   * Runs only while Team.phase is 0 and playerCount is not 2; key 2048 toggles the overlay, and
   * while it is open key 128 switches to mode 4 and keys 1 and 2 add a point to team 0 or team 1
   * and move the match to state 2.
   */
  private static void handleDebugMenu() {
    if (Team.phase != 0) {
      return;
    }
    if (playerCount == 2) {
      return;
    }
    if (isKeyHeld(2048)) {
      debugMenuOpen = !debugMenuOpen;
    }
    if (!debugMenuOpen) {
      return;
    }
    // The overlay is drawn before keys are read, so a key pressed in the same call acts at once.
    fillScreen(0x000000);
    screenGraphics.setColor(0xffffff);

    screenGraphics.drawString("*: back", 0, 0, 0);
    screenGraphics.drawString("1: power cut", 0, 15, 0);
    screenGraphics.drawString("2: forza milan", 0, 30, 0);
    screenGraphics.drawString("3: qiao inter", 0, 45, 0);
    if (isKeyHeld(128)) {
      mode = 4;
      applyMode();
      debugMenuOpen = false;
    } else {
      int m;
      if (isKeyHeld(1)) {
        m = 0;
        Team.startSetPiece(1, 1, 0, 0);
        Team.teams[0].score = Team.teams[0].score + 1;
        drawScorePanel();
      } else {
        if (!isKeyHeld(2)) {
          return;
        }
        m = 1;
        Team.startSetPiece(1, 0, 0, 0);
        Team.teams[1].score = Team.teams[1].score + 1;
        drawScorePanel();
      }
      // m is the index of the team whose score was raised.
      enqueueMove(m);
      Team.nextState = 2;
      Team.stateChanged = true;
      debugMenuOpen = false;
    }
  }

  @Override
  protected final void hideNotify() {
    hidden = true;
    wasHidden = true;
    hideTick = 0;
    if (screenState == 4) {
      enterScreen(2);
      setScreen(3);
      busy = true;
    } else if (screenState == 2 && screenState2 == 50) {
      setScreen(52);
    }
    // Exceptions from stopPlayer are discarded so they never leave this callback.
    try {
      stopPlayer();
    } catch (Exception _ex) {
    }
  }

  @Override
  protected final void showNotify() {
    hidden = false;
    needsRedraw = true;
    if (screenState == 5 && !imagesLoaded) {
      pendingRefresh = true;
    }
    // The two cursor rules test different sub-screens, so their order does not matter.
    if (screenState == 2 && (screenState2 == 124 || screenState2 == 53) && cursor == 0) {
      cursor = 1;
    }
    if (screenState == 2 && (screenState2 == 3 || screenState2 == 52) || screenState == 9) {
      cursor = 0;
    }
  }

   /*
   * Draws the screens of a 176x220 MIDP game canvas through the one shared static Graphics,
   * screenGraphics: a scrolling header strip, '^'-separated text blocks, loading and status panels
   * with progress bars, an animated slide-in banner, a timer row, a countdown panel with a minimap
   * and an order list, rounded frames, and a selectable list. The methods depend on shared fields
   * rather than on arguments. drawSlideBanner advances animStep, scrollStep and slideX, and
   * drawTimerRow and drawCountdownPanel read animStep to decide what to show. totalCount, baseCount
   * and orderList link drawCountdownPanel to drawOrderList. Most helpers reset the clip to the full
   * screen first, because other helpers leave narrower clips behind. Colours are built as 0x1000000
   * | r<<16 | g<<8 | b, and MIDP setColor ignores the top byte, so only the RGB part counts.
   */

   /**
   * Every field and helper is static, so all drawing goes through the same screenGraphics and the
   * shared fields below rather than through per-instance state.
   */
    /**
     * Picks a label string for cell i from its record in cellData. A nonzero legend wins first,
     * then a nonzero high nibble of byte 6. Otherwise the core byte selects a group, and the
     * owner, city and playersize bytes choose within that group.
     */
    private static String cellLabel(int i) {

        // Only the low 6 bits are kept, so legend ranges over 0..63, and legend n maps to
        // strings[195 + n], for example 2 gives strings[197].
        byte legend = (byte) (cellData[0 + i * 10 + 5] & 0xFF & (0 | 63));
        // A negative byte sign-extends when shifted, but the mask still leaves just the top
        // nibble, giving 0..15.
        byte cursorBonus = (byte) (cellData[0 + i * 10 + 6] >> 4 & (0 | 15));
        byte core = cellData[0 + i * 10 + 7];

        if (legend != 0)
            return strings[196 + legend - 1];
        if (cursorBonus != 0)
            return strings[184 + cursorBonus - 1];

        byte own = cellData[0 + i * 10 + 0];
        byte playersize = cellData[0 + i * 10 + 2];
        byte city = cellData[0 + i * 10 + 3];
        // Core values 0 to 3 each use their own block of strings from 212 to 231, and any other
        // core value falls through to the fixed error text at the end.
        if (core == 0) {
            if (city == 2 || city == 3) {
                return strings[212];
            }
            return strings[213];
        }
        if (core == 1) {
            if (own == 1) {
                return strings[214];
            }
            if (own == 0) {
                return strings[215];
            } else if (city == 3) {
                return strings[216];
            } else if (city == 2) {
                return strings[217];
            } else if (city == 1) {
                return strings[218];
            } else if (city == 0) {
                return strings[219];
            }

        } else if (core == 2) {
            // When playersize exceeds city, the city value chooses the string: playersize 3 with
            // city 2 gives strings[221]. Otherwise playersize chooses: 1 with city 1 gives
            // strings[225].
            if (playersize > city) {
                if (city == 3) {
                    return strings[220];
                } else if (city == 2) {
                    return strings[221];
                } else {
                    return strings[222];
                }
            } else if (playersize == 3) {
                return strings[223];
            } else if (playersize == 2) {
                return strings[224];
            } else {
                return strings[225];
            }

        } else if (core == 3) {
            if (own == 1) {
                return strings[226];
            }
            if (own == 0) {
                return strings[227];
            } else if (playersize == 3) {
                return strings[228];
            } else if (playersize == 2) {
                return strings[229];
            } else if (playersize == 1) {
                return strings[230];
            } else if (playersize == 0) {
                return strings[231];
            }
        }
        // Reached for a core outside 0..3, or when own, city or playersize holds a value that no
        // branch above tests for.
        return "Error , please contact Alex Reed and Sam Moore";
    }

    /**
     * Draws one frame of the header marquee, so it must be called once per frame to keep the text
     * moving.
     */
    private static void refreshScrollText() {

        // The strip is cleared first, because otherwise the text drawn in the previous frame would
        // smear as it moves.
        screenGraphics.setClip(0, 0, 176, 220);

        screenGraphics.setColor((16777216 | 0 << 16
                | 0 << 8 | 0));
        screenGraphics.fillRect(0, 21, 176,
                12);

        screenGraphics.setClip(0, 21, 176,
                12);

        // The returned width is kept so the wrap check below knows when the last character has
        // left the screen.
        textWidth = drawText(screenGraphics, scrollText, scrollX, 25,
                1, 0, 0);
        scrollX -= 3;
        // The text wraps once it is entirely off the left edge: with width 200, it restarts at x
        // 136 after scrollX goes below -200.
        if (scrollX + textWidth < 0) {
            scrollX = 136;
        }

        // The full-screen clip is restored so later drawing is not confined to the 12-pixel strip.
        screenGraphics.setClip(0, 0, 176,
                220);
    }

    // Draws the '^'-separated lines of s, one every lineHeight pixels, and returns the number of lines.
    private static int drawWrappedText(String s, int x, int y, int lineHeight, int j, int k, int l,
            int visibleRows) {
        int start = 0;
        int length = s.length();
        int lineCount = 0;
        screenGraphics.setFont(smallFont);
        // Each pass takes one segment up to the next '^', or up to the end of the string. An empty
        // s draws nothing and returns 0, and "a^^b" yields three lines, one of them empty.
        while (start < length) {
            int end;
            if ((end = s.indexOf('^', start)) == -1) {
                end = length;
            }
            // Lines outside the screen are skipped but still counted, and y still advances, so
            // later lines keep their spacing.
            if (y > 0 && y < 220) {
                String line = s.substring(start, end);
                // States 119, 121 and -1 add per-line handling: a suffix on the eighth line, a
                // logo fragment, and yellow highlighting of lines that start with '-'.
                if (screenState2 == 119 || screenState2 == 121 || screenState2 == -1) {
                    if (lineCount == 7 && screenState2 != 121) {
                        line += "Demo";
                    } else if (line.indexOf("2006 GAMELOFT") != -1 && y >= 60 && y <= 154) {
                        if (screenState2 == -1) {
                            screenGraphics.setClip(x - 8, y, 6, 5);
                            screenGraphics.drawImage(logoImage, x - 6, y - 25, k);
                        } else {
                            screenGraphics.setClip(x - 38, y, 6, 5);
                            screenGraphics.drawImage(logoImage, x - 36, y, k);
                        }
                    }
                    highlightFlag = 0;
                    screenGraphics.setColor((16777216 | 255 << 16
                            | 255 << 8 | 255));
                    // The leading '-' only marks the line: it is stripped before drawing, and
                    // highlightFlag = 1 is passed on to drawText.
                    if (line.length() != 0 && line.charAt(0) == '-') {
                        highlightFlag = 1;
                        screenGraphics.setColor((16777216 | 255 << 16
                                | 255 << 8 | 0));
                        line = line.substring(1, line.length());
                    }
                }
                // With j == 0, the special states draw only lines inside the 60..154 window, and
                // the other states draw every visible line.
                if (j == 0) {
                    if (screenState2 == -1) {
                        screenGraphics.setColor((16777216 | 0 << 16
                                | 0 << 8 | 0));

                        screenGraphics.setClip(0, 0,
                                176,
                                220);
                    }
                    if (screenState2 != 119 && screenState2 != 121 && screenState2 != -1
                            || y >= 60 && y <= 154) {
                        if (screenState2 == 119) {
                            drawText(screenGraphics, line, x, y, 1, 1, highlightFlag);
                        } else if (screenState2 == -1) {
                            drawText(screenGraphics, line, x, y, 1, 0, 2);
                        } else {
                            drawText(screenGraphics, line, x, y, 1, 0, highlightFlag);
                        }
                    }
                } else if (visibleRows == -1) {
                    // visibleRows == -1 means no list window, so every visible line is drawn; state 113
                    // passes 0 instead of 1 as drawText's fifth argument.
                    drawText(screenGraphics, line, x, y, screenState2 == 113 ? 0 : 1, k, l);
                } else if (y >= listTop && y <= listTop + lineHeight * (visibleRows - 1)) {
                    drawText(screenGraphics, line, x, y, 1, k, l);
                }
            }
            y += lineHeight;
            lineCount++;
            start = end + 1;
        }
        // The count includes skipped and empty segments, which lets callers size scrolling by the
        // total line count.
        return lineCount;
    }

    /**
     * Loading panel. With imagesLoaded it shows a black screen and a short bar filled against 31.
     * Without it, it shows a grey and black box with a title and a bar filled against 22.
     */
    private static void drawStatusPanel() {
        if (frameCounter == 0) {
            return;
        }

        screenGraphics.setClip(0, 0,
                176, 220);

        if (imagesLoaded) {
            fillScreen(0);
            drawProgressBar(58, 150, 60, frameCounter + 13, 31);
        } else {
            // The full background and the title under strings[80] are drawn only once per request;
            // later calls only repaint the box and the bar.
            if (pendingRefresh) {
                fillScreen(29238);
                if (level != 0 && level != -2) {
                    drawText(screenGraphics, strings[80], 88, 65, 1,
                            1, 0);
                }
                pendingRefresh = false;
            }

            screenGraphics.setColor((16777216 | 127 << 16
                    | 127 << 8 | 127));
            screenGraphics.fillRect(30, 100,
                    116, 12);
            screenGraphics.setColor((16777216 | 0 << 16
                    | 0 << 8 | 0));
            screenGraphics.fillRect(30, 112,
                    116, 12);
            drawFrame(29, 99, 118, 26);
            screenGraphics.setColor((16777216 | 255 << 16
                    | 255 << 8 | 255));
            drawText(screenGraphics, strings[163], 88, 103, 1, 1, 0);
            if (frameCounter == 0) {
                return;
            }
            // The bar fills in step with frameCounter and is full from frameCounter 22 on.
            drawProgressBar(48, 116, 80, frameCounter, 22);
        }

    }

    /**
     * Detail screen: shows a level description, a changing caption, a progress bar against 42, and
     * the sprites for the current level from frameData.
     */
    private static void drawDetailPanel() {
        int k;
        if (frameCounter == 0) {
            return;
        }
        fillScreen(1717547);
        drawButton(10, 55, 156, 112, 8355711, 1);
        drawPanel(screenGraphics, 10, 55, 157, 15);
        screenGraphics.setColor((16777216 | 51 << 16
                | 51 << 8 | 51));
        screenGraphics.fillRect(11, 156, 154, 11);
        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        screenGraphics.drawLine(11, 156, 165, 156);
        drawText(screenGraphics, strings[112], 88, 58, 0, 1,
                0);
        // The level advances every 15 frames: frameCounter 31 reads levelIndices[2].
        k = levelIndices[frameCounter / 15];
        drawWrappedText(strings[164 + k], 26, 81, 9, 1, 0, 0, -1);
        if (playerCount == 2) {
            drawText(screenGraphics, strings[44],
                    88, 148, 1, 1, 0);
        } else if (playerCount == 6) {
            drawText(screenGraphics, strings[42 + Team.rotation], 88,
                    148, 1, 1, 0);
        } else if (frameCounter < 10) {
            if (playerNames[0] != null) {
                drawText(screenGraphics, playerNames[0] + " " + strings[304] + " " + playerNames[1], 88, 148, 1, 1, 0);
            }
        } else if ((frameCounter - 10) / 3 < 11) {
            drawText(screenGraphics, cellNames[0][(frameCounter - 10) / 3], 88, 148, 1, 1, 0);
        }

        drawProgressBar(48, 160, 80, frameCounter, 42);

        // No sprites are drawn when frameData, the level index or the level's entry is missing.
        if (frameData == null || k >= frameData.length || frameData[k] == null) {
            return;
        }
        for (int i = 0; i < frameData[k].length; i++) {
            // Each record of the level is painted in turn, so later records draw over earlier
            // ones.
            Sprite2.sprites[frameData[k][i][0]].paint(screenGraphics, frameData[k][i][3], readShortBE(frameData[k][i], 4),
                    frameData[k][i][6] == 1, false,
                    readShortBE(frameData[k][i], 1), frameData[k][i][7]);
        }

    }

    /**
     * Arguments are x, y, track width, value and maximum. The value is clamped to the maximum and
     * the fill is value * width / max: width 80, value 11 and max 22 give 40 px. max must be
     * positive.
     */
    private static void drawProgressBar(int x, int y, int width, int value,
            int max) {
        screenGraphics.setClip(0, 0,
                176, 220);

        if (imagesLoaded) {
            screenGraphics.setColor((16777216 | 127 << 16
                    | 127 << 8 | 127));
            screenGraphics.fillRect(x, y + 2,
                    width, 1 + (imagesLoaded ? 1 : 0));
            screenGraphics.setColor((16777216 | 255 << 16
                    | 116 << 8 | 2));
            // Clamping keeps the fill from running past the track when the counter keeps growing.
            if (value > max) {
                value = max;
            }
            // This branch runs only when imagesLoaded is true, so each ternary here always adds 1:
            // the track is 2 px tall and the outline 5 px.
            screenGraphics.fillRect(x, y + 2,
                    value * width / max, 1 + (imagesLoaded ? 1 : 0));
            screenGraphics.setColor((16777216 | 204 << 16
                    | 204 << 8 | 204));
            screenGraphics.drawRect(x - 2, y,
                    width + 3, 4 + (imagesLoaded ? 1 : 0));

            return;
        }
        // Plain style: a white bar 4 px tall, a black outline, and an orange fill inset by 1 px on
        // each side.
        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        screenGraphics.fillRect(x, y, width,
                4);
        screenGraphics.setColor((16777216 | 0 << 16
                | 0 << 8 | 0));
        screenGraphics.drawRect(x, y, width - 1,
                3);
        screenGraphics.setColor((16777216 | 255 << 16
                | 116 << 8 | 2));
        if (value > max) {
            value = max;
        }
        // The fill is 2 px narrower than the fraction, so a value of 0 gives a negative width, and
        // MIDP fillRect then draws nothing.
        screenGraphics.fillRect(x + 1, y + 1,
                value * width / max - 2, 2);
    }

    /**
     * Full-width grey band from y i, j px tall, with a white line at i + j and a black line just
     * below it.
     */
    private static void drawBand(int i, int j) {
        screenGraphics.setClip(0, 0,
                176, 220);
        screenGraphics.setColor((16777216 | 102 << 16
                | 102 << 8 | 102));
        screenGraphics.fillRect(0, i,
                176, j);
        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        screenGraphics.drawLine(0, i + j,
                176, i + j);
        screenGraphics.setColor((16777216 | 0 << 16
                | 0 << 8 | 0));
        screenGraphics.drawLine(0, i + j + 1,
                176, i + j + 1);
    }

    /**
     * Steps the banner animation by one frame per call through animStep; a new banner needs
     * animStep, scrollStep and slideX reset first. Up to step 22 two white lines grow in from
     * opposite edges by 36 px per step and reach full width at step 5.
     */
    private static void drawSlideBanner(String s) {
        screenGraphics.setClip(0, 65,
                176, 31);
        if (animStep < 23) {
            screenGraphics.setColor((16777216 | 255 << 16
                    | 255 << 8 | 255));
            screenGraphics.drawLine(0, 65 + scrollStep,
                    animStep * 36,
                    65 + scrollStep);
            screenGraphics.drawLine(176 - animStep * 36,
                    94 - scrollStep, 176,
                    94 - scrollStep);
        } else {

            screenGraphics.setColor((16777216 | 255 << 16
                    | 255 << 8 | 255));
            screenGraphics.drawLine(slideX,
                    65 + scrollStep, 176,
                    65 + scrollStep);
        }

        // From step 5 the band between the lines is filled. The image shows through step 16 and
        // the text s through step 17. Steps 18 to 22 close the band 3 px per step from each side:
        // after those five steps scrollStep is 15, and 28 - 30 gives a negative height, so no fill
        // is drawn.
        if (animStep > 4) {

            // Modes 8 and 5 use the second colour; every other mode uses the first.
            screenGraphics.setColor(Team.phase != 8 && Team.phase != 5 ? 6381153 : 16752128);

            screenGraphics.fillRect(0, 66 + scrollStep,
                    176,
                    28 - scrollStep * 2);
            screenGraphics.setClip(0, 46,
                    176, 220);

            if (animStep < 17) {
                screenGraphics.drawImage(backImage2, 128, 46, 0);
            }
            if (animStep < 18) {
                drawText(screenGraphics, s, 65, 80, 0, 1, 0);
            }
            if (animStep > 17 && animStep < 23) {
                scrollStep += 3;
            }
            // After step 22 only the top line remains, and its left end jumps 88 px per step, so
            // starting from 0 it is gone after two steps.
            if (animStep > 22) {
                slideX += 88;
            }
        }
        animStep++;
    }

    /**
     * Timer row under the banner, shown only while animStep is between 5 and 44 and never with 2
     * players.
     */
    private static void drawTimerRow() {
        if (playerCount == 2) {
            return;
        }
        screenGraphics.setClip(0, 0,
                176, 220);
        drawSlideBar(164, 29, 50, 16752128);
        if (animStep > 4 && animStep < 45) {
            drawFlag(0, 43, 172);
            drawShadowFrame(screenGraphics, 43, 172, 0);
            drawFlag(1, 118, 172);
            drawShadowFrame(screenGraphics, 118, 172, 0);
            // With boardMode 0 the icon indexes pick labels directly; otherwise altData translates
            // them first.
            drawText(screenGraphics, labels[boardMode == 0 ? iconIndexes[0] : altData[iconIndexes[0]]],
                    40, 172, 0, 2, 0);
            drawText(screenGraphics, labels[boardMode == 0 ? iconIndexes[1] : altData[iconIndexes[1]]],
                    136, 172, 0, 0, 0);

            // In mode 1 with difficulty2 % 6 of 3 or more, each side's delay is shown only when
            // baseSide matches that side: difficulty2 10 gives 4, so the other side's number is
            // hidden.
            if (Team.phase != 1 || Team.restartTeam == 0 || Team.timer % 6 < 3) {
                // Two-digit values shift 4 px less than one-digit values so the number stays close
                // to the colon at x 89.
                drawText(screenGraphics, "" + Team.homeTeam.score, 88 - (Team.homeTeam.score > 9 ? 4 : 8), 172, 0, 2, 0);
            }
            if (Team.phase != 1 || Team.restartTeam == 1 || Team.timer % 6 < 3) {
                drawText(screenGraphics, "" + Team.awayTeam.score, 88 + (Team.awayTeam.score > 9 ? 6 : 10), 172, 0, 0, 0);
            }
            drawText(screenGraphics, ":", 89, 172, 0, 1, 0);
        }
    }

    /**
     * Countdown panel, drawn only once difficulty2 passes a threshold: above 40 in mode 6 and
     * above 240 in any other mode.
     */
    private static void drawCountdownPanel() {
        if (Team.phase == 6) {
            if (Team.timer <= 40) {
                return;
            }
        } else if (Team.timer <= 240) {
            return;
        }
        drawBadge();
        drawSlideBar(161, 32, 35, 8355711);
        // Between steps 5 and 29, the caption is shown when no orders are pending. Otherwise the
        // order list is shown, in its j = 3 style up to step 16 and its j = 0 style after that.
        if (animStep > 4 && animStep < 30) {
            if (totalCount == baseCount) {
                drawWrappedText(caption, 50, 166, 9, 1, 0, 0, -1);
            } else {
                drawOrderList(0, animStep < 17 ? 3 : 0);
                // At step 29 the pending count is cleared by setting totalCount to baseCount, so
                // the next panel shows the caption instead.
                if (animStep == 29 && totalCount != baseCount) {
                    totalCount = baseCount;
                }
            }
            drawTileImage(5, 141);
        }
    }

    /**
     * Minimap of side 0's units 1 to 10 inside a 160x92 frame at (8, 33). Units listed in
     * orderList are flagged, and below the map one row per pending order shows its type and name.
     * j = 3 gives the light style with an upward triangle and reads orderList three entries
     * further on.
     */
    private static void drawOrderList(int i, int j) {
        screenGraphics.setClip(0, 0,
                176, 220);
        drawTiledFrame(8, 33, 160, 92);
        screenGraphics.setClip(0, 0, 176,
                220);

        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        screenGraphics.drawRect(62, 97, 52, 28);
        screenGraphics.drawArc(62, 7, 52, 52, 180,
                180);
        drawSelector(88, 115, 0, false);
        for (int k = 1; k < 11; k++) {
            // The vertical source depends on role: role 3 uses pixelY - 6, role 2 uses altPixelY,
            // and every other role uses pixelX.
            int markerY = Team.teams[0].players[k].role == 3 ? Team.teams[0].players[k].startY - 6
                    : Team.teams[0].players[k].role == 2 ? Team.teams[0].players[k].homeY
                            : Team.teams[0].players[k].y;

            // Steps 479 and 481 combined give y = 64 - v*32*92/1056: v = 0 lands at y 64 and v =
            // -33 at y 156.
            markerY = (markerY << 5) * 92 / 1056;

            markerY = 92 - (markerY + 15 + 46) + 33;
            // x = 87 + cellX*32*160/672, so cellX 0 lands one pixel left of the frame's centre at
            // 88.
            int markerX = (((Team.teams[0].players[k].x << 5)) * 160) / 672;
            markerX = (markerX - 1 + 80 + 8);
            boolean flag = false;
            // A unit is flagged when it appears among the totalCount - baseCount entries starting
            // at orderList[3 - totalCount]: totalCount 3 with baseCount 1 checks entries 0 and 1.
            for (int entry = 0; entry < totalCount - baseCount; entry++) {
                if (orderList[entry + 3 - totalCount] == k) {
                    flag = true;
                    break;
                }
            }
            drawSelector(markerX, markerY, Team.teams[0].players[k].role, flag);
        }
        drawFlag(i, 50, 167);
        screenGraphics.setColor((16777216 | 204 << 16
                | 204 << 8 | 204));

        // Rows are 8 px apart from y 165, and the clip set below cuts them off at y 196.
        for (int row = 0; row < totalCount - baseCount; row++) {
            screenGraphics
                    .setColor(j == 3
                            ? (16777216 | 204 << 16
                                    | 204 << 8 | 204)
                            : (16777216 | 153 << 16
                                    | 153 << 8 | 153));
            screenGraphics.setClip(50, 162,
                    126, 34);
            screenGraphics.fillRect(68, 165 + row * 8,
                    88, 8);
            screenGraphics
                    .setColor(j == 3
                            ? (16777216 | 0 << 16
                                    | 153 << 8 | 0)
                            : (16777216 | 255 << 16
                                    | 102 << 8 | 0));
            // The triangle's base and apex swap with the style: j == 3 puts the apex at the top,
            // and any other value puts it at the bottom.
            screenGraphics.fillTriangle(
                    143,
                    (171 + row * 8) - (j == 3 ? 0 : 5),
                    152,
                    (171 + row * 8) - (j == 3 ? 0 : 5),
                    147,
                    (171 + row * 8) - (j == 3 ? 5 : 0));

            // The label is strings[105 + core], taking core from byte 7 of the unit's cellData
            // record, followed by the unit's name; with totalCount 3 and j 0, row 0 reads
            // orderList[0].
            drawText(
                    screenGraphics,
                    strings[105
                            + cellData[0 + orderList[row + j + 3 - totalCount] * 10 + 7]]
                            + "    "
                            + cellNames[0][orderList[row + j + 3 - totalCount]],
                    70, 166 + row * 8, 1, 0, j == 3 ? 2 : 0);
        }

    }

    /**
     * White outline of a w x h box at (x, y). Each edge stops 2 px short of the corners, and
     * single diagonal pixels round the corners off.
     */
    private static void drawFrame(int x, int y, int w, int h) {
        screenGraphics.setClip(0, 0,
                176, 220);
        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        screenGraphics.drawLine(x, y + 2,
                x, y + h + -3);
        screenGraphics.drawLine(x + w + -1,
                y + 2, x + w + -1,
                y + h + -3);
        screenGraphics.drawLine(x + 2, y,
                x + w + -3, y);
        screenGraphics.drawLine(x + 2,
                y + h + -1, x + w + -3,
                y + h + -1);
        // A line whose two ends are the same point draws exactly one pixel.
        screenGraphics.drawLine(x + 1, y + 1,
                x + 1, y + 1);
        screenGraphics.drawLine(x + w + -2,
                y + 1, x + w + -2,
                y + 1);
        screenGraphics.drawLine(x + 1,
                y + h + -2, x + 1,
                y + h + -2);
        screenGraphics.drawLine(x + w + -2,
                y + h + -2, x + w + -2,
                y + h + -2);
    }

    /**
     * List box at (x, y), width px wide, with the given number of rows of 17 px. The cursor row is
     * highlighted in orange, and when selected is true each row gets a white entry box boxWidth px
     * wide at x offset boxOffset.
     */
    private static void drawSelectableList(int x, int y, int width,
            int rows,
            int boxOffset, int boxWidth,
            boolean selected, boolean alternating) {
        screenGraphics.setClip(0, 0,
                176, 220);
        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        // Records y + 2 in panelBottom; the grey fill and outline below run 17 * rows px down, so
        // 5 rows at y 40 span to y 125.
        panelBottom = y + 2;
        screenGraphics.setColor((16777216 | 85 << 16
                | 85 << 8 | 85));
        screenGraphics.fillRect(x + 1, y + 1,
                width - 1,
                17 * rows - 1);

        // Odd rows are darkened over the grey fill, so row 0 keeps the lighter shade.
        if (alternating) {
            for (int row = 1; row < rows; row += 2) {
                screenGraphics.setColor((16777216 | 51 << 16
                        | 51 << 8 | 51));
                screenGraphics.fillRect(x + 1,
                        y + 1 + 17 * row, width - 1,
                        17);
            }
        }

        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        screenGraphics.drawRect(x, y, width,
                17 * rows);
        screenGraphics.setColor((16777216 | 0 << 16
                | 0 << 8 | 0));
        screenGraphics.drawLine(x + 1,
                y + 17 * rows + 1, x + width,
                y + 17 * rows + 1);
        screenGraphics.drawLine(x + width + 1,
                y + 1, x + width + 1,
                y + 17 * rows + 1);
        screenGraphics.setColor((16777216 | 255 << 16
                | 255 << 8 | 255));
        // The cursor highlight sits at y + 17 * cursor: cursor 2 with y 40 draws at y 74. It is
        // painted after the row shading so it stays on top.
        screenGraphics.drawRect(x,
                y + 17 * cursor, width, 17);
        screenGraphics.setColor((16777216 | 235 << 16
                | 94 << 8 | 1));
        screenGraphics.drawRect(x + 1,
                y + 17 * cursor + 1, width - 2,
                15);
        screenGraphics.setColor((16777216 | 255 << 16
                | 158 << 8 | 0));
        screenGraphics.fillRect(x + 2,
                y + 17 * cursor + 2, width - 3,
                14);

        if (!selected) {
            return;
        }

        for (int row = 0; row < rows; row++) {
            // In state 120 entry boxes are drawn only for the first three rows, or only for the
            // first row when the list has 2 rows.
            if (screenState2 == 120 && (row > 2 || (rows == 2 && row > 0))) {
                continue;
            }
            screenGraphics.setColor((16777216 | 255 << 16
                    | 255 << 8 | 255));
            // Each box is white, 14 px tall and starts 2 px below its row's top, with black left
            // and top edges to look recessed.
            screenGraphics.fillRect(x + boxOffset,
                    y + 2 + 17 * row, boxWidth,
                    14);
            screenGraphics.setColor((16777216 | 0 << 16
                    | 0 << 8 | 0));
            screenGraphics.drawLine(x + boxOffset,
                    y + 2 + 17 * row, x + boxOffset,
                    y + 2 + 17 * row + 12);
            screenGraphics.drawLine(x + boxOffset,
                    y + 2 + 17 * row,
                    x + boxOffset + boxWidth,
                    y + 2 + 17 * row);
        }
    }

    // Engine's match helpers used by Sprite.
    static boolean allowFlag;
    static boolean goalFlag;
    static int ballLane;
    static int laneBase;
    static int scaleFactor = 256;

    /**
     * After a goal the goal effect starts from its first frame; drawScene draws it while
     * goalAnimation is set.
     */
    static void resetPlay() {
        goalAnimation = true;
        Sprite.centerSprite.setSequence(0, true);
    }

    static void refreshScore(int team) {
        drawScorePanel();
        enqueueMove(team);
    }

    // A post or crossbar hit holds nothing up in this demo.
    static void setDelay(int n) {
    }

    /**
     * Nothing is stored: the demo keeps no saved game.
     */
    private static void saveProgress() {
    }

    /**
     * Starts the clock of the current mode, as nextPhase does after its ++mode.
     */
    private static void applyMode() {
        --mode;
        nextPhase();
    }

    /**
     * The replay ends on its menu screen, which rewinds and opens the replay view.
     */
    static void finishReplay() {
        enterScreen(2);
        setScreen(51);
    }

    /**
     * Camera flashes over the rink: updateCameraTarget places the flash sprite.
     */
    private static void drawRinkBackground() {
        updateCameraTarget();
        Sprite.puckSprite.advanceFrame();
        Sprite.puckSprite.draw(screenGraphics, cameraX, cameraY);
    }

    private static void drawRinkForeground() {
        updateParticles();
    }

    private static void drawHints() {
        drawPowerBar();
        drawRadar();
    }

    private static void drawDebug() {
    }

    private static void drawBadge() {
    }
}
