/*
 * Runs the game on one MIDP canvas. run() repaints every 80 ms on its own thread. paint() turns
 * queued key snapshots into this frame's key bits, then dispatches on the static state number to
 * draw and advance the loading, menu, level, dialog and result screens. Resources come through one
 * shared input stream indexed by offset tables, either plain or LZMA-unpacked in memory, and
 * packed palette images are rebuilt as PNG bytes. A level is a set of tile layers drawn into a
 * wrap-around buffer as the camera scrolls, plus object records that get actors from a 50-slot
 * pool while they are in view. Most state is static and shared with Actor, Hero, SpriteSheet and
 * FrameDecoder.
 */
package POP3;

import SellaNia.GloftJ071;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * run() is the frame loop thread and paint() is the per-frame dispatcher. keyPressed and
 * keyReleased feed the key queue that paint drains once per frame.
 */
public final class MainCanvas extends Canvas implements Runnable {

    // Characters available in the bitmap font, in glyph order.
    static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$";

    /**
     * Current screen number, read by the switch in paint. It starts at 1, so the first painted
     * frame loads the base resources and sounds. Most changes go through setState, which also does
     * timing and score bookkeeping; a few places assign it directly and skip that bookkeeping.
     */
    static int state = 1;
    static int level;
    static boolean cinemaBars;
    static int frameTick;
    static boolean exitRequested;
    static boolean paused;
    static int difficulty;
    static int deathCount;
    static long startTick;
    static long pauseTick;
    /**
     * Level result rows: [0] deaths, [1] health lost, [2] and [3] values saved with each
     * checkpoint, [4] coins, [5] seconds played. [6] is the total that setState computes on
     * entering state 19.
     */
    static int[] scoreParts = new int[7];
    /**
     * Points per row of scoreParts. The entry at index 5 sits on the time row, but both setState
     * and the results screen use timeBonus for that row instead.
     */
    static final int[] SCORE_WEIGHTS = {-100, -5, 50, 100, 10, -1};
    static int[] bestScores;
    static int totalScore;
    /**
     * Survival results: [0] kills, [1] pickups, [2] coins, [3] seconds, and [4] the total weighted
     * by SURVIVAL_WEIGHTS.
     */
    static int[] resultParts = new int[5];
    static final int[] SURVIVAL_WEIGHTS = {10, 20, 10, 1};
    static int bestSurvival;
    static int bestSurvivalOther;
    static boolean quitPending;
    /**
     * Dirty flag for the HUD strip: drawHud repaints the bars, health and coins only while it is
     * set, or while timed mode is on.
     */
    static boolean needsRedraw = false;
    static int blinkCounter = 0;
    static int iconTimer = 0;
    static int flashStep = 0;
    static int powerTimer = 0;
    static Actor hudActor;
    static final int[] PAUSE_MENU = {9, 6};
    static final int[] CONFIRM_MENU = {9, 10};
    static final int[] MAIN_MENU_FULL = {0, 5, 4, 6};
    static final int[] MAIN_MENU = {0, 5, 4, 6};
    static final int[] OPTIONS_MENU;
    static final int DIGITS_OFFSET;
    static final int UPPER_OFFSET;
    static final int LOWER_OFFSET;
    static final int CHARSET_LENGTH;
    static int textStart;
    static int textNext;
    static int fontStyle;
    static short[] glyphBuffer;
    static int cursor;
    static int arrowPhase;
    static String dialogText;
    static int dialogMode;
    static Image dialogImage;
    /**
     * Key masks of the unlock sequence. By keyMask, 256 comes from key code 55 and 512 from key
     * code 57, the Canvas number keys 7 and 9.
     */
    final int[] cheatKeys = {256, 512, 256, 512};
    static int cheatStep;
    static Graphics currentGraphics;
    static boolean painting;
    static int dialogIndex;
    static boolean hintMode;
    static boolean hintDrawn;
    static int returnState;
    static int helpPage;
    static boolean confirmPending;
    static long playTime;
    static long lastPlayCheck;
    static long playNow;
    static boolean playTimerRunning;
    static int fadeStep;
    static int fadeDirection;
    static boolean fadeIconVisible;
    static final int[] BAR_COLORS;
    static final int[] BAR_WIDTHS;
    static Random random;
    static DataInputStream input;
    static int progress;
    static int loadIndex;
    static int streamPos;
    static int entryCount;
    static int[] offsets;
    static String[] strings;
    static SpriteSheet[] sheets;
    static Image[][] sheetImages;
    static FrameDecoder[] sheetDecoders;
    static byte[] levelMaps;
    static byte[] sheetIds;
    static byte[] sheetParams;
    static byte[] actorFlags;
    static int levelCount;
    static int sheetCount;
    static int commonSheetCount;
    static int[] levelSheetMasks;
    static FrameDecoder font;
    static short[] atanTable;
    static short[] sinTable;
    static short[] cosTable;
    /**
     * keysHeld has the bits down this frame. keysPressed has the bits that went down since the
     * previous frame. keysDoubleTapped holds a repeated press for a single frame.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysDoubleTapped;
    static int lastTap;
    static int tapTicks;
    static int keyState;
    /**
     * Ring buffer of full key-state snapshots, written by the key callbacks and read one per frame
     * by updateKeys. One slot always stays empty so that queueWrite == queueRead means empty,
     * which leaves room for five snapshots.
     */
    private static int[] keyQueue;
    private static int queueWrite;
    private static int queueRead;
    static boolean mapVisible;
    static boolean mapDirty;
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;
    static int bufferWidth;
    static int bufferHeight;
    static Image mapBuffer;
    static Graphics mapGraphics;
    static int layerCount;
    static int[] layerCols;
    static int[] layerRows;
    static int[] layerPixelWidth;
    static int[] layerPixelHeight;
    static byte[][] layerTiles;
    static int[] tilesetCols;
    static int[] layerTilesets;
    static byte[][] tilesetData;
    static Image[] tilesetImages;
    /**
     * For each drawn layer, three palette variants of its tileset: 1 in timed mode, 2 outside
     * timed mode on levels 5 and 6, 0 otherwise. setTimedMode copies the chosen one into
     * tilesetImages.
     */
    static Image[][] tilesetVariants;
    static FrameDecoder[] tilesetDecoders;
    static boolean useDecoders;
    static int cameraX;
    static int cameraY;
    static short[] viewRect;
    /**
     * Fixed pool of 50 actors. Slot 0 holds the Hero, created in the static initializer.
     */
    static Actor[] actors;
    /**
     * nextActor and prevActor link the pool into two doubly linked lists that share these arrays:
     * the active list from activeHead and the free list from freeHead, with -1 ending a list.
     */
    static int[] nextActor;
    static int[] prevActor;
    static int activeHead;
    static int freeHead;
    static int[] drawNext;
    static int iterNext;
    static int fastTime;
    static int slowTime;
    static int objectCount;
    /**
     * Object records of the loaded level, each starting at objectOffsets[object] counted in
     * shorts. Word 1 is the flags word tested in update; words 6 to 9 are the rectangle returned
     * by getObjectRect. The whole array is copied to and from 4000-short snapshot arrays, so a
     * level's records must fit in that size.
     */
    static short[] objectData;
    static short[] objectOffsets;
    static short[] objectActors;
    /**
     * Per object, the cellMask of its rectangle. startLevel computes these once, and update tests
     * them against the view's mask before the exact overlap test.
     */
    static long[] objectCellMasks;
    static String[] levelStrings;
    static int cutsceneId;
    static byte[] dialogScript;
    static int heroObject;
    static Hero hero;
    static boolean cheatUnlocked;
    static int gameTicks;
    static int hudHeight;
    static boolean survivalMode;
    static int survivalTime;
    static int survivalFrames;
    static int survivalKills;
    static int survivalChain;
    static int survivalPickups;
    static int survivalClock;
    static int survivalStreak;
    /**
     * Snapshots of objectData for the last checkpoint and for the untouched level start.
     */
    static short[] checkpointObjects;
    static short[] initialObjects;
    /**
     * Entries 20 to 23 hold scoreParts rows 3 and 2, the power-up and the coins at the last
     * checkpoint.
     */
    static short[] checkpointValues;
    static int messageId;
    static int messageTimer;
    static boolean shaking;
    static int shakeCount;
    static int shakeOffset;
    static int focusX;
    static int focusY;
    /**
     * scriptIndex is -1 when no script runs. scriptStep stays -1 after a script is chosen, until
     * update has called startScript on the next tick.
     */
    static int scriptIndex;
    static int scriptStep;
    static int scriptTicks;
    static int scriptCount;
    static short[] scriptLengths;
    static byte[] scriptActorCounts;
    static short[][] scriptActorIds;
    /**
     * Per script and per actor track, the keyframe bytes, 8 bytes per key.
     */
    static byte[][][] scriptData;
    static int scriptObject;
    static Actor scriptActor;
    static boolean inputBlocked;
    static boolean timedMode;
    static int timedTicks;
    static int activeCount;
    static Actor moveActor;
    static int[] sparkLife;
    static int[] sparkDx;
    static int[] sparkDy;
    static int sparksReady;
    static int levelsUnlocked;
    static int lastLevel;
    static boolean musicOn;
    static boolean soundOn;
    static Player[] players;
    static int currentSound;
    static int pngWidth;
    static int pngHeight;
    static int pngDepth;
    static int paletteSize;
    static int hasTransparency;
    static int dataLength;
    static int trnsLength;
    static int pngSize;
    static int pngHeaderSize;
    static int pngPos;
    static int[] crcTable;
    static byte[] pngBuffer;
    static byte[] rcInput;
    static int rcLength;
    static long rcRange;
    static long rcCode;
    static byte[] lzOutput;
    static int rcPos;
    /**
     * LZMA probability model of 11-bit values, reset to 1024 (one half) before decoding.
     * lzmaUnpack allocates it and drops it afterwards.
     */
    private static short[] rcProbs;

    static {
        OPTIONS_MENU = new int[]{7, 8};
        // These offsets let drawChars map 0–9, A–Z and a–z by arithmetic. That works because each
        // of those runs is contiguous in CHARSET.
        DIGITS_OFFSET = CHARSET.indexOf(48);
        UPPER_OFFSET = CHARSET.indexOf(65);
        LOWER_OFFSET = CHARSET.indexOf(97);
        CHARSET_LENGTH = CHARSET.length();
        glyphBuffer = new short[50];
        BAR_COLORS = new int[]{0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
        BAR_WIDTHS = new int[]{20, 9, 5, 12, 5, 5, 6, 5, 4, 17};
        atanTable = new short[33];
        sinTable = new short[65];
        cosTable = new short[65];
        keyQueue = new int[6];
        viewRect = new short[4];
        actors = new Actor[50];
        nextActor = new int[50];
        prevActor = new int[50];
        drawNext = new int[50];
        // The Hero takes slot 0 and the other slots get their index here, although resetActors
        // later sets every slotIndex to -1 before a level starts.
        actors[0] = hero = new Hero();
        for (int i = 1; i < 50; i++) {
            actors[i] = new Actor();
            actors[i].slotIndex = i;
        }
        mapVisible = true;
        // The 192x224 wrap-around map buffer is created once at class load. Every level and every
        // splash screen reuses it.
        createMapBuffer();
        checkpointObjects = new short[4000];
        initialObjects = new short[4000];
        checkpointValues = new short[32];
        shaking = false;
        shakeCount = 0;
        shakeOffset = 4;
        focusX = 88;
        focusY = 101;
        sparkLife = new int[30];
        sparkDx = new int[30];
        sparkDy = new int[30];
        sparksReady = 0;
        pngWidth = 0;
        pngHeight = 0;
        pngDepth = 0;
        paletteSize = 0;
        hasTransparency = 0;
        dataLength = 0;
        trnsLength = 0;
        pngSize = 0;
        pngHeaderSize = 0;
        pngPos = 0;
        pngBuffer = null;
    }

    /**
     * Leaves full-screen mode off, resets the loading percentage and starts run() on a new thread.
     */
    final void start() {
        setFullScreenMode(false);
        progress = 0;
        new Thread(this).start();
    }

    // The first call stops the main loop, the second one shuts the application down.
    private static void exit() {
        if (!exitRequested) {
            exitRequested = true;
            return;
        }
        AppController.shutdown();
    }

    /**
     * Records when the canvas was hidden, so showNotify can move startTick forward by the hidden
     * time and keep the level timer from counting it.
     */
    protected final void hideNotify() {
        paused = true;
        pauseTick = System.currentTimeMillis();
        System.gc();
    }

    protected final void showNotify() {
        paused = false;
        needsRedraw = true;
        // Moving startTick forward by the hidden interval removes that time from the seconds
        // computed in setState.
        startTick += System.currentTimeMillis() - pauseTick;
        // A canvas hidden in state 10 comes back through setState(11), which also records
        // pauseTick. State 38 is moved to 42 directly, and state 42 only gets its cursor reset.
        if (state == 10) {
            setState(11);
        } else if (state == 38) {
            state = 42;
        } else if (state == 42) {
            cursor = 0;
        }
        resetKeys();
        System.gc();
    }

    /**
     * Frame loop. Each pass repaints synchronously unless the canvas is hidden, then yields until
     * 80 ms have passed since the previous pass began.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();
        while (true) {
            long start = frameStart;
            if (exitRequested) {
                break;
            }
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // In state 9 the start is pushed back 75 ms, so the wait is about 5 ms and the level
            // loading steps run almost back to back.
            if (state == 9) {
                start = System.currentTimeMillis() + 5L - 80L;
            }
            // The second condition ends the wait if the clock goes backwards. Without it, the loop
            // would spin until the difference reached 80 ms.
            while (System.currentTimeMillis() - start < 80L && System.currentTimeMillis() >= start) {
                Thread.yield();
            }
            frameStart = System.currentTimeMillis();
        }
        // The loop only breaks once exitRequested is set, so this call always takes the second
        // branch of exit() and shuts the application down.
        exit();
    }

    /**
     * Switches screens and does the bookkeeping tied to a transition: it stops sound 6 when
     * leaving state 7, resets frameTick, keeps time spent in state 11 out of the level timer,
     * turns a survival death into the results, and computes and records scores on entering state
     * 19.
     */
    static void setState(int newState) {
        if (state == 7) {
            stopSound(6);
        }
        frameTick = 0;
        // The cursor survives any transition into or out of state 3; every other transition resets
        // it to 0.
        if (newState != 3 && state != 3) {
            cursor = 0;
        }
        // A request to enter state 11 from state 24 is ignored, after frameTick and the cursor
        // have already been reset.
        if (state == 24 && newState == 11) {
            return;
        }
        // Leaving state 11 adds the time spent there to startTick, and entering it records
        // pauseTick, so seconds spent in that state are not counted as level time.
        if (state == 11) {
            startTick += System.currentTimeMillis() - pauseTick;
        }
        if (newState == 11) {
            pauseTick = System.currentTimeMillis();
        }
        // In survival mode, entering state 24 becomes the results state 19, with quitPending set.
        if (survivalMode && newState == 24) {
            newState = 19;
            quitPending = true;
        }
        if (newState == 19) {
            if (survivalMode) {
                // Example: 5 kills, 3 pickups, 2 coins and 60 seconds give 5*10 + 3*20 + 2*10 +
                // 60*1 = 190.
                resultParts[0] = survivalKills;
                resultParts[1] = survivalPickups;
                resultParts[2] = Hero.coins;
                resultParts[3] = (int) ((System.currentTimeMillis() - startTick) / 1000L);
                resultParts[4] = 0;
                for (int i = 0; i < 4; i++) {
                    resultParts[4] += resultParts[i] * SURVIVAL_WEIGHTS[i];
                }
                // The best survival total is kept separately for the last level index and for any
                // other level.
                if (level == levelCount - 1) {
                    if (bestSurvival < resultParts[4]) {
                        bestSurvival = resultParts[4];
                    }
                } else if (bestSurvivalOther < resultParts[4]) {
                    bestSurvivalOther = resultParts[4];
                }
            } else {
                // Example: 1 death, 20 health lost, rows 2 and 3 at 2 and 1, 7 coins, finished
                // before fastTime: -100 - 100 + 100 + 100 + 70 + 5000 = 5070.
                scoreParts[0] = deathCount;
                scoreParts[1] = Hero.maxHealth - hero.health;
                scoreParts[4] = Hero.coins;
                scoreParts[5] = (int) ((System.currentTimeMillis() - startTick) / 1000L);
                scoreParts[6] = 0;
                // Row 5, the seconds, is skipped here because its points come from timeBonus just
                // below.
                for (int i = 0; i < 6; i++) {
                    if (i != 5) {
                        scoreParts[6] += scoreParts[i] * SCORE_WEIGHTS[i];
                    }
                }
                scoreParts[6] += timeBonus(scoreParts[5]);
                // totalScore grows only by the improvement over the level's previous best; a worse
                // result changes nothing.
                if (bestScores[level] < scoreParts[6]) {
                    totalScore += scoreParts[6] - bestScores[level];
                    bestScores[level] = scoreParts[6];
                }
            }
        }
        state = newState;
        // Entering state 9 outside survival remembers the level, which the level list later uses
        // as its starting cursor.
        if (state == 9 && !survivalMode) {
            lastLevel = level;
        }
    }

    /**
     * Points for the level time, compared with the per-level limits read from the level data.
     * Under fastTime gives 5000, over slowTime gives 2000, and anything else, including exactly
     * either limit, gives 3000.
     */
    private static int timeBonus(int seconds) {
        if (seconds < fastTime) {
            return 5000;
        }
        if (seconds > slowTime) {
            return 2000;
        }
        return 3000;
    }

    /**
     * Rectangles are short[4] as left, top, right, bottom. Touching edges do not count as overlap,
     * and a rectangle whose left equals its right never overlaps anything.
     */
    static boolean overlaps(short[] rect, short[] other) {
        if (rect[0] != rect[2] && other[0] != other[2] && rect[0] < other[2] && rect[2] > other[0] && rect[1] < other[3] && rect[3] > other[1]) {
            return true;
        }
        return false;
    }

    /**
     * Grows rect in place to the bounding box of both rectangles; other is left unchanged.
     */
    static void unionRect(short[] rect, short[] other) {
        rect[0] = (rect[0] < other[0] ? rect : other)[0];
        rect[1] = (rect[1] < other[1] ? rect : other)[1];
        rect[2] = (rect[2] > other[2] ? rect : other)[2];
        rect[3] = (rect[3] > other[3] ? rect : other)[3];
    }

    static void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Unlike overlaps, the edges are inclusive here: a point on the right or bottom edge counts as
     * inside.
     */
    static boolean containsPoint(short[] rect, int x, int y) {
        if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
            return true;
        }
        return false;
    }

    /**
     * Approximates the length of (dx, dy) without a square root, as ax + ay minus 5/8 of the
     * smaller component. Example: (30, 40) gives 70 - 15 - 7 + 3 = 51, where the exact length is
     * 50.
     */
    static int approxDistance(int dx, int dy) {
        int ax = dx >= 0 ? dx : -dx;
        int ay = dy >= 0 ? dy : -dy;
        int min = ax > ay ? ay : ax;
        return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Walks from (x0, y0) to (x1, y1) in 8.8 fixed point, taking about two samples per 16-pixel
     * tile along the longer axis. It fails as soon as a sample lands on a tile whose Actor.tileAt
     * code is 10. The start point is not tested, the end point is. Example: dx 64, dy 0 gives 8
     * steps of 8 pixels.
     */
    static boolean lineOfSight(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
        // Short segments still get one sample, and this also keeps the divisions below away from
        // zero.
        if (steps < 1) {
            steps = 1;
        }
        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int x = x0 << 8;
        int y = y0 << 8;
        for (int i = 0; i < steps; i++) {
            x += stepX;
            y += stepY;
            if (10 == Actor.tileAt((x >> 8) / 16, (y >> 8) / 16)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the 18-pixel status strip. Sheet part 10 is drawn every frame, but the bars, health
     * and coin digits are only repainted while needsRedraw or timed mode is set. needsRedraw is
     * cleared after such a repaint unless a blink or timed mode is still going.
     */
    private static void drawHud(Graphics graphics) {
        if (survivalMode) {
            // Survival mode forces the repaint every frame because its countdown bar changes on
            // every tick.
            needsRedraw = true;
        }
        SpriteSheet hud = sheets[sheetIds[10]];
        hud.drawParts(10, 87, 0, false);
        // powerTimer counts frames of an active power-up; when it reaches zero the power-up ends
        // and the strip is repainted.
        if (Hero.powerUp > 0 && --powerTimer == 0) {
            Hero.powerUp = 0;
            needsRedraw = true;
        }
        if (needsRedraw || timedMode) {
            graphics.setClip(0, 0, 176, 18);
            graphics.setColor(1143422);
            graphics.fillRect(19, 6, 118, 12);
            if (!timedMode) {
                if (!survivalMode) {
                    graphics.setColor(Hero.powerUp > 0 ? 702413 : 1143422);
                    graphics.fillRect(19, 6, 118, 12);
                } else {
                    int[] colors = new int[]{16711680, 16776960, 702413};
                    // Bar colour by remaining survival time. The divisor 301 keeps the index at 2
                    // when survivalTime is at its full 300. Example: 150 gives index 1 and a bar
                    // 45 of 90 pixels wide.
                    int colorIndex = colors.length * survivalTime / 301;
                    graphics.setColor(0);
                    graphics.fillRect(47, 8, 90, 8);
                    graphics.setColor(colors[colorIndex]);
                    graphics.fillRect(47, 8, 90 * survivalTime / 300, 8);
                }
            } else {
                int color;
                // In timed mode the 27-pixel box steps through four colours and then the base
                // colour, one step per frame, because flashStep returns to 0 on its fifth step.
                switch (++flashStep) {
                    case 1:
                        color = 702413;
                        break;
                    case 2:
                        color = 3992063;
                        break;
                    case 3:
                        color = 7274495;
                        break;
                    case 4:
                        color = 16777215;
                        break;
                    default:
                        flashStep = 0;
                        color = 1143422;
                        break;
                }
                graphics.setColor(color);
                graphics.fillRect(19, 6, 27, 12);
                // Remaining timed-mode time as a bar, where 60 ticks map to 90 pixels. Example:
                // after 30 ticks the bar is 45 - 1 = 44 pixels.
                int barWidth = (60 - timedTicks) * 90 / 60 - 1;
                graphics.setColor(3992063);
                graphics.fillRect(47, 8, barWidth, 8);
            }
            graphics.setColor(5384232);
            graphics.fillRect(42, 3, 76, 3);
            // Health is drawn on a 76-pixel scale that 60 fills, and negative health still draws
            // one unit. Example: health 30 gives 38 pixels.
            int healthWidth = (hero.health < 0 ? 1 : hero.health) * 76 / 60;
            graphics.setColor(blinkCounter % 2 == 0 ? 16672872 : 16777215);
            graphics.drawLine(42, 4, 42 + healthWidth, 4);
            graphics.setColor(blinkCounter % 2 == 0 ? 16711680 : 16777215);
            graphics.drawLine(42, 3, 42 + healthWidth, 3);
            graphics.drawLine(42, 5, 42 + healthWidth, 5);
            hud.drawParts(9, 87, 0, false);
            int coins = Hero.coins;
            hud.drawParts(11 + coins / 10, 87, 0, false);
            hud.drawParts(11 + coins % 10, 95, 0, false);
            // While hudActor carries flag 1073758208 the health line alternates colours. After
            // five repaints the flag is cleared and the blinking stops.
            if (hudActor.hasFlag(1073758208)) {
                if (blinkCounter == 4) {
                    hudActor.clearFlag(1073758208);
                    blinkCounter = 0;
                } else {
                    blinkCounter++;
                }
            } else if (!timedMode) {
                needsRedraw = false;
            }
        }
        // Part 2 is drawn on the four frames where the incremented count reaches 40 to 43. The
        // next frame draws part 1 and restarts the count at 0.
        if (iconTimer > 42) {
            iconTimer = 0;
            hud.drawParts(1, 87, 0, false);
        } else if (++iconTimer >= 40) {
            hud.drawParts(2, 87, 0, false);
        }
        if (survivalMode) {
            hud.drawParts(21, 87, 0, false);
        }
    }

    /**
     * Creates hudActor through Actor.create; drawHud reads and clears its flag to drive the health
     * blink. Also forces a full strip repaint on the next drawHud.
     */
    private static void initHud() {
        hudActor = Actor.create(10, 1, 22272, 0, false);
        blinkCounter = 0;
        needsRedraw = true;
    }

    // Draws up to maxLines lines; splits on '|' or wraps at spaces. Returns true if the text ends above the screen.
    private static boolean drawText(String text, int start, int x, int y, int anchor, int maxLines, int lineLength,
            boolean splitOnBar, int style, int palette) {
        fontStyle = style;
        currentGraphics.setClip(0, 0, 176, 220);
        font.selectPalette(palette);
        int end = start;
        int length = text.length();
        // Each pass finds the end of one line. With splitOnBar it is the next '|'; otherwise it is
        // lineLength characters ahead, moved back to the last space so words are not split.
        // Example: "HELLO WORLD AGAIN" with lineLength 8 yields "HELLO ", "WORLD " and "AGAIN".
        for (; maxLines > 0; maxLines--) {
            if (splitOnBar) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else if ((end += lineLength) < length) {
                for (; end > start && text.charAt(end) != ' '; end--) {}
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            // A line below the screen stops the drawing. Lines at or above the top are laid out
            // but not drawn, so callers can scroll text upward by lowering y.
            if (y > 220) {
                return false;
            }
            if (y > 0) {
                drawChars(text, start, end, x, y, anchor);
            }
            // textNext becomes -1 once the whole text has been laid out. Otherwise it holds where
            // the next call should start, which state 16 uses to page through long dialog text.
            if (end == length) {
                textNext = -1;
                if (y < 0) {
                    return true;
                }
                return false;
            }
            // Lines are 13 pixels apart, and after a '|' split the separator itself is skipped.
            y += 13;
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
        textNext = start;
        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts lines using the same splitting rules as drawText but with no line limit, so callers
     * can size and centre a block of text before drawing it.
     */
    private static int countLines(String text, int start, int lineLength, boolean splitOnBar) {
        int end = start;
        int length = text.length();
        int lines = 0;
        while (true) {
            if (splitOnBar) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else if ((end += lineLength) < length) {
                for (; end > start && text.charAt(end) != ' '; end--) {}
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            lines++;
            if (end == length) {
                return lines;
            }
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
    }

    /**
     * Lays out one line in two passes. The first pass turns characters into font frame numbers in
     * glyphBuffer and sums their widths; the second pass draws them. Anchor 8 (Graphics.RIGHT)
     * ends the line at x, 1 (HCENTER) centres it, and 4 (LEFT) skips the width sum. glyphBuffer
     * has 50 entries, so one line can hold at most 50 characters.
     */
    private static void drawChars(String text, int start, int end, int x, int y, int anchor) {
        int drawX = x;
        int width = 0;
        for (int pos = start; pos < end; pos++) {
            char ch = text.charAt(pos);
            // Letters and digits are mapped by offset; any other character is searched in CHARSET.
            // A character that is not found falls back to glyph 0, the space.
            int glyph = ch >= 'a' && ch <= 'z' ? ch - 97 + LOWER_OFFSET
                    : ch >= 'A' && ch <= 'Z' ? ch - 65 + UPPER_OFFSET
                    : ch >= '0' && ch <= '9' ? ch - 48 + DIGITS_OFFSET
                    : CHARSET.indexOf(ch);
            if (glyph < 0) {
                glyph = 0;
            }
            // Each font style is a block of CHARSET_LENGTH frames, so style 1 starts at frame
            // CHARSET_LENGTH.
            glyphBuffer[pos - start] = (short) (glyph + fontStyle * CHARSET_LENGTH);
            if (glyph >= 0 && anchor != 4) {
                // frameSizes holds two values per frame, and the first is used as the advance
                // width. Styles above 0 add one extra pixel after each character.
                width += font.frameSizes[(glyph + fontStyle * CHARSET_LENGTH) * 2];
                if (fontStyle > 0) {
                    width++;
                }
            }
        }
        if (anchor == 8) {
            drawX = x - width;
        } else if (anchor == 1) {
            drawX = x - width / 2;
        }
        for (int pos = start; pos < end; pos++) {
            short frame = glyphBuffer[pos - start];
            // The first glyph of each style block, the space, is only advanced over and never
            // drawn. Anchor 36 is BOTTOM|LEFT, so y is the bottom of the line.
            if (frame % CHARSET_LENGTH != 0) {
                font.drawFrame(currentGraphics, frame, drawX, y, 0, 36);
            }
            if (frame >= 0) {
                drawX += font.frameSizes[frame << 1];
                if (fontStyle > 0) {
                    drawX++;
                }
            }
        }
    }

    /**
     * Centres the items vertically in 13-pixel rows. Example: 4 items sit at y 110, 123, 136 and
     * 149, since (220 - 52) / 2 + 26 = 110. OPTIONS_MENU labels get string 22 appended when the
     * setting is on and string 24 when it is off. The item under the cursor is framed by marker
     * glyphs.
     */
    private static void drawMenu(int[] items) {
        int count = items.length;
        for (int item = 0; item < count; item++) {
            int y = (220 - count * 13) / 2 + (item + 2) * 13;
            String label = strings[items[item]];
            if (items == OPTIONS_MENU) {
                if (item == 0) {
                    label = new StringBuffer().append(label).append(" : ").append(strings[musicOn ? 22 : 24]).toString();
                } else {
                    label = new StringBuffer().append(label).append(" : ").append(strings[soundOn ? 22 : 24]).toString();
                }
            }
            drawText(cursor == item ? new StringBuffer().append("~ ").append(label).append(" $").toString() : label, 0, 88,
                    y, 1, 1, 23, false, 0, 0);
        }
    }

    /**
     * Draws leftLabel anchored left at the bottom-left corner and rightLabel anchored right at the
     * bottom-right corner; the right label is the first parameter.
     */
    private static void drawSoftkeys(String rightLabel, String leftLabel) {
        drawText(leftLabel, 0, 0, 220, 4, 1, 36, false, 1, 0);
        drawText(rightLabel, 0, 176, 220, 8, 1, 36, false, 1, 0);
    }

    /**
     * Shows only the selected item, framed by marker glyphs, on the bottom line over the bars
     * drawn by drawFade. Items 7 and 8 also show their on or off state.
     */
    private static void drawMenuBar(int[] items) {
        drawFade();
        arrowPhase = 2 - arrowPhase;
        String label = strings[items[cursor]];
        if (items[cursor] == 7) {
            label = new StringBuffer().append(label).append(" : ").append(strings[musicOn ? 22 : 24]).toString();
        }
        if (items[cursor] == 8) {
            label = new StringBuffer().append(label).append(" : ").append(strings[soundOn ? 22 : 24]).toString();
        }
        drawText(new StringBuffer().append("$ ").append(label).append(" ~").toString(), 0, 88, 214, 1, 1, 23, false, 0, 0);
    }

    /**
     * Mask 5 joins bits 1 and 4, and mask 10 joins bits 2 and 8, from keyMask. The keys mapped to
     * those bits, among them number keys 2 and 4, then 8 and 6, move the cursor back or forward,
     * wrapping at both ends. Returns whether the cursor moved.
     */
    private static boolean moveCursor(int count) {
        if (isPressed(5)) {
            cursor--;
            if (cursor < 0) {
                cursor = count - 1;
            }
            return true;
        }
        if (isPressed(10)) {
            cursor++;
            if (cursor >= count) {
                cursor = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Acts on the menu entry under the cursor, identified by its string index. State 42 uses its
     * own key masks and handles only entries 9 and 10; every other state confirms with mask 24576,
     * bits 16384 and 8192.
     */
    private static void handleMenu(int item) {
        // In state 42, entry 9 returns to state 38 without setState, and entry 10 goes to state 7
        // through setState so its bookkeeping runs. Bit 8192 on its own also returns to 38.
        if (state == 42) {
            if (isPressed(20608)) {
                playSound(5);
                frameTick = -1;
                int next;
                switch (item) {
                    case 9:
                        needsRedraw = true;
                        next = 38;
                        break;
                    case 10:
                        setState(7);
                        next = 7;
                        break;
                    default:
                        return;
                }
                state = next;
                return;
            }
            if (isPressed(8192)) {
                needsRedraw = true;
                state = 38;
                return;
            }
        } else if (isPressed(24576)) {
            playSound(5);
            frameTick = -1;
            switch (item) {
                // Entries 0 and 1 lead to state 21, which reads cursor as the difficulty. setState
                // resets the cursor, so it is loaded with the current difficulty only after that
                // call.
                case 0:
                    level = 0;
                    setState(21);
                    cursor = difficulty;
                    returnState = 7;
                    return;
                case 1:
                    setState(8);
                    cursor = lastLevel;
                    return;
                case 2:
                    // Entry 2 plays the last level index in survival mode, loaded through state 9.
                    level = levelCount - 1;
                    cursor = 0;
                    survivalMode = true;
                    setState(9);
                    return;
                case 3:
                    setState(18);
                    return;
                case 4:
                    setState(6);
                    return;
                case 5:
                    setState(22);
                    return;
                case 6:
                    System.gc();
                    setState(3);
                    return;
                case 7:
                    musicOn = !musicOn;
                    return;
                case 8:
                    soundOn = !soundOn;
                    break;
                // On this branch, entry 9 resumes play with setState(10) and entry 10 opens the
                // confirmation of state 27.
                case 9:
                    needsRedraw = true;
                    if (state == 42) {
                        state = 38;
                        return;
                    }
                    setState(10);
                    return;
                case 10:
                    if (state == 42) {
                        setState(7);
                        state = 7;
                        return;
                    }
                    setState(27);
                    return;
                // Entry 11 sets confirmPending, so state 12 asks for confirmation first instead of
                // restarting at once.
                case 11:
                    confirmPending = true;
                    setState(12);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Only mode 1 draws anything. The text appears line by line: blinkCounter rises each frame and
     * blinkCounter / 4 + 1 lines are shown. That is capped at 4 lines for dialog modes 1 and 2,
     * and at 3 for mode 0, which draws its picture between two gradient lines above the text.
     */
    private void drawDialog(int mode) {
        if (mode == 1) {
            drawSoftkeys(strings[18], strings[25]);
            if (dialogText != null) {
                blinkCounter++;
                if (dialogMode == 1) {
                    if (blinkCounter >= 16) {
                        blinkCounter = 15;
                    }
                    drawText(dialogText, textStart, 38, 36, 4, blinkCounter / 4 + 1, 19, false, 0, 0);
                    drawGradientLine(17, 15);
                    drawGradientLine(81, 15);
                    drawGradientLine(111, -15);
                    drawGradientLine(175, -15);
                    return;
                }
                if (dialogMode == 2) {
                    if (blinkCounter >= 16) {
                        blinkCounter = 15;
                    }
                    drawText(dialogText, textStart, 12, 130, 4, blinkCounter / 4 + 1, 19, false, 0, 0);
                    drawGradientLine(17, 15);
                    drawGradientLine(81, 15);
                    drawGradientLine(111, -15);
                    drawGradientLine(175, -15);
                    return;
                }
                if (dialogMode == 0) {
                    currentGraphics.setClip(0, 0, 176, 220);
                    drawGradientLine(10, 0);
                    drawGradientLine(11 + dialogImage.getHeight(), 0);
                    currentGraphics.drawImage(dialogImage, 88, 11, 17);
                    if (blinkCounter >= 12) {
                        blinkCounter = 11;
                    }
                    drawText(dialogText, textStart, 88, 176, 1, blinkCounter / 4 + 1, 23, false, 0, 0);
                }
            }
        }
    }

    protected final void paint(Graphics graphics) {
        // Total play time in a level is limited to one minute; after that the game exits.
        boolean timing;
        // Only state 10 with no running script adds to playTime. The first such frame after any
        // other state only records lastPlayCheck, so time spent elsewhere is never counted.
        if (state == 10 && scriptIndex < 0) {
            playNow = System.currentTimeMillis();
            if (playTimerRunning) {
                playTime += playNow - lastPlayCheck;
                if (playTime > 60000L) {
                    exit();
                }
            }
            lastPlayCheck = playNow;
            timing = true;
        } else {
            timing = false;
        }
        playTimerRunning = timing;
        // painting blocks a nested paint while a frame is in progress; it is cleared after the
        // overlay at the end.
        if (painting) {
            return;
        }
        painting = true;
        currentGraphics = graphics;
        // frameTick counts frames since the last setState reset it to 0, so a state sees 1 on its
        // first painted frame. Several states load resources only when frameTick == 1.
        frameTick++;
        // Key edges are computed here, once per frame, before any state code calls isPressed.
        updateKeys();
        try {
            switch (state) {
                // Startup loading runs one loadStep per frame until it reports 100. Then sound and
                // music are switched on and the splash state 26 follows.
                case 0:
                    fillBand(graphics, 0, 0, 220);
                    if (progress < 100) {
                        progress = loadStep();
                        break;
                    }
                    progress = 0;
                    musicOn = true;
                    soundOn = true;
                    setState(26);
                    GloftJ071.restarting = true;
                    resetSheetCaches(200);
                    break;
                // Initial state. Strings, font and sounds are loaded in a single frame, before the
                // stepped loading of state 0.
                case 1:
                    loadBase();
                    loadSounds();
                    setState(0);
                    frameTick = 0;
                    break;
                // Quit confirmation. From the main menu (returnState 7) it is drawn over the
                // splash buffer; otherwise over the paused level. Bit 8192 exits and bit 4096
                // returns to returnState.
                case 3:
                    {
                        int textY;
                        if (returnState == 7) {
                            graphics.setClip(0, 0, 176, 220);
                            graphics.drawImage(mapBuffer, 0, 0, 20);
                            textY = 110;
                        } else {
                            graphics.translate(0, hudHeight);
                            drawWorld(graphics);
                            graphics.translate(0, -hudHeight);
                            drawHud(graphics);
                            drawFade();
                            textY = 214;
                        }
                        drawText(strings[33], 0, 88, textY, 1, 1, 23, false, 1, 0);
                        drawSoftkeys(strings[24], strings[22]);
                        if (isPressed(8192)) {
                            exit();
                            break;
                        }
                        if (isPressed(4096)) {
                            cursor = 0;
                            setState(returnState);
                        }
                        break;
                    }
                // Scrolling text. strings[31] moves up 2 pixels per frame from the bottom, and
                // once it has scrolled fully past, frameTick is reset to start over. Black bands
                // at the top and bottom hide lines as they enter and leave.
                case 6:
                    {
                        fillBand(graphics, 0, 0, 220);
                        int lines = countLines(strings[31], 0, 23, true);
                        drawText(strings[31], 0, 88, 220 - frameTick * 2, 1, lines, 23, true, 1, 0);
                        // Example: 10 lines, 130 pixels, restart when frameTick * 2 - 220 reaches
                        // 130, which is at frameTick 175.
                        if (frameTick * 2 - 220 >= lines * 13) {
                            frameTick = 0;
                        }
                        fillBand(graphics, 0, 0, 13);
                        fillBand(graphics, 0, 207, 13);
                        drawSoftkeys(strings[21], strings[18]);
                        if (isPressed(20480)) {
                            setState(7);
                        }
                        break;
                    }
                // Main menu over the splash image, which loadSplash draws into mapBuffer on the
                // first frame. returnState 7 lets the help and quit screens come back here.
                case 7:
                    {
                        if (frameTick == 1) {
                            loadSplash(1);
                        }
                        cinemaBars = false;
                        // Entering the key sequence unlocks all levels.
                        if (isPressed(cheatKeys[cheatStep])) {
                            // The post-increment means the toggle happens on the fourth matching
                            // key, when cheatStep was 3; any other key press starts the sequence
                            // over.
                            if (cheatStep++ >= 3) {
                                cheatUnlocked = !cheatUnlocked;
                                cheatStep = 0;
                            }
                        } else if (anyPressed()) {
                            cheatStep = 0;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(mapBuffer, 0, 0, 20);
                        int[] menu = levelsUnlocked > 1 ? MAIN_MENU_FULL : MAIN_MENU;
                        if (cheatUnlocked) {
                            menu = MAIN_MENU_FULL;
                        }
                        drawMenu(menu);
                        moveCursor(menu.length);
                        handleMenu(menu[cursor]);
                        drawSoftkeys(strings[18], strings[19]);
                        returnState = 7;
                        break;
                    }
                // Level list with one row per unlocked level, or every level except the last when
                // the unlock sequence was entered. Confirming stores the cursor as the level and
                // goes through state 21 with the difficulty loaded as cursor.
                case 8:
                    {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(mapBuffer, 0, 0, 20);
                        int count = levelsUnlocked;
                        if (cheatUnlocked) {
                            count = levelCount - 1;
                        }
                        for (int item = 0; item < count; item++) {
                            int y = (220 - count * 13) / 2 + (item + 2) * 13;
                            drawText((cursor == item
                                    ? new StringBuffer().append("~ ").append(strings[44]).append(" ").append(item + 1)
                                    .append(" $") : new StringBuffer().append(strings[44]).append(" ").append(item + 1))
                                    .toString(), 0, 88, y, 1, 1, 23, true, 0, 0);
                        }
                        drawSoftkeys(strings[21], strings[19]);
                        moveCursor(count);
                        if (isPressed(24576)) {
                            level = cursor;
                            setState(21);
                            cursor = difficulty;
                            returnState = 8;
                            survivalMode = false;
                            playSound(5);
                            break;
                        }
                        if (isPressed(4096)) {
                            cursor = 0;
                            setState(7);
                        }
                        break;
                    }
                // Level loading. Runs one loadLevelStep per frame behind an animated screen and a
                // progress line. At 100 the level is reset to its start, built and entered as
                // state 10.
                case 9:
                    {
                        if (loadLevelStep(level) >= 100) {
                            progress = 0;
                            restoreLevel(1);
                            startLevel();
                            initHud();
                            resetKeys();
                            playSound(2);
                            setState(10);
                            break;
                        }
                        SpriteSheet loadingSheet = sheets[sheetIds[20]];
                        fillBand(graphics, 0, 0, 220);
                        // Swapping the sheet image each frame cycles through the four palette
                        // variants that loadSheetImages decodes for this sheet.
                        loadingSheet.image = sheetImages[sheetIds[20]][frameTick % 4];
                        Actor.drawCentered(graphics, Actor.loadingFrames[frameTick % 4], 88, 110);
                        loadingSheet.drawParts(0, 88, 155, false);
                        drawText(strings[32], 0, 88, 116, 1, 1, 23, false, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(5592405);
                        graphics.drawLine(0, 198, 176, 198);
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 198, 176 * progress / 100, 198);
                        break;
                    }
                // Level play. Runs one update() per frame, then draws the world shifted below the
                // 18-pixel strip, the HUD, the message banner, any dialog, and the script prompts.
                case 10:
                    {
                        // Taken before update(), so the checks below use whether a script was
                        // running when this frame began, even if update() ends it.
                        boolean scriptRunning = scriptIndex >= 0;
                        update();
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        if (survivalMode) {
                            int total = survivalKills + survivalChain + survivalPickups;
                            drawText(new StringBuffer().append(strings[43]).append(" : ").append(total).toString(), 0,
                                    173, 15, 8, 1, 23, false, 0, 0);
                        }
                        graphics.translate(0, -hudHeight);
                        // Once a hint box is gone, the HUD is repainted, because the fillBand that
                        // drew the hint covered its strip.
                        if (hintDrawn && dialogText == null) {
                            hintDrawn = false;
                            needsRedraw = true;
                        }
                        drawHud(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        // A new message opens as a black bar 58, then 117, then 176 pixels wide
                        // before the text shows. It stays until messageTimer, set to 20 by
                        // showMessage, runs out.
                        if (messageTimer > 0) {
                            if (messageTimer >= 20) {
                                graphics.fillRect(0, hudHeight, 58, 13);
                            } else if (messageTimer >= 19) {
                                graphics.fillRect(0, hudHeight, 117, 13);
                            } else {
                                graphics.fillRect(0, hudHeight, 176, 13);
                                drawText(strings[messageId], 0, 88, 13 + hudHeight, 1, 1, 23, false, 0, 0);
                            }
                            messageTimer--;
                        }
                        drawText("#", 0, 3, 217, 4, 1, 23, false, 0, 0);
                        if (cinemaBars) {
                            drawFade();
                        }
                        if (dialogText != null) {
                            if (hintMode && difficulty != 2) {
                                fillBand(currentGraphics, 0, 0, 44);
                                hintDrawn = true;
                            }
                            // Dialog text is centred in the top five 13-pixel rows: one line is
                            // drawn at y 26, three lines start at y 13. Hints are not shown at
                            // difficulty 2.
                            if (!hintMode || difficulty != 2) {
                                int lines = countLines(dialogText, textStart, 36, false);
                                drawText(dialogText, textStart, 88, 13 * (5 - lines) / 2, 1, lines, 36, false, 1, 0);
                                // During a script, bit 4096 runs update() without drawing until
                                // the dialog text is cleared, fast-forwarding the game to the end
                                // of that line.
                                if (scriptRunning && isPressed(4096)) {
                                    while (dialogText != null) {
                                        update();
                                    }
                                }
                            }
                        }
                        // When the script actor's value under key 16394 is 0, the skip prompt is
                        // shown, and confirming runs the script to its end through skipScript.
                        if (scriptActor != null && scriptActor.getValue((short) 16394) == 0 && scriptRunning) {
                            drawSoftkeys(strings[dialogText == null ? 18 : 25], strings[27]);
                            if (isPressed(24576)) {
                                skipScript();
                            }
                        }
                        // Pausing is only allowed if no script was running at the start of the
                        // frame.
                        if (isPressed(8192) && !scriptRunning) {
                            setState(11);
                            break;
                        }
                        // quitPending is set by setState when a survival run ends inside update().
                        // In that same frame the level is unloaded and exit() asks run() to stop.
                        if (quitPending) {
                            unloadLevel();
                            quitPending = false;
                            exit();
                        }
                        break;
                    }
                // Pause. The frozen level is shown under the letterbox bars, with PAUSE_MENU shown
                // one item at a time by drawMenuBar. returnState 11 brings the help and quit
                // screens back here.
                case 11:
                    {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawHud(graphics);
                        if (cinemaBars) {
                            drawFade();
                        }
                        drawMenuBar(PAUSE_MENU);
                        drawSoftkeys(strings[18], strings[19]);
                        moveCursor(PAUSE_MENU.length);
                        handleMenu(PAUSE_MENU[cursor]);
                        returnState = 11;
                        break;
                    }
                // Restart confirmation over the level. Bit 4096 goes back to pause. Bit 8192
                // clears confirmPending, so the next frame falls through to the restart below.
                case 12:
                    if (confirmPending) {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawHud(graphics);
                        drawFade();
                        drawText(strings[12], 0, 88, 214, 1, 1, 36, false, 1, 0);
                        drawSoftkeys(strings[24], strings[22]);
                        if (isPressed(8192)) {
                            confirmPending = false;
                            break;
                        }
                        if (isPressed(4096)) {
                            confirmPending = false;
                            setState(11);
                        }
                        break;
                    }
                    // A restart goes back to the level's initial records with a fresh checkpoint
                    // and timer, without reloading any resources.
                    restoreLevel(1);
                    startLevel();
                    initHud();
                    resetKeys();
                    setState(10);
                    break;
                // The map is hidden for the first five frames, then sparks are drawn around the
                // hero. Any key resumes play and leaves timed mode; after frame 20 play resumes on
                // its own.
                case 15:
                    if (frameTick < 6) {
                        mapVisible = false;
                    } else {
                        Hero.current.setFlag(1073742080);
                        if (anyPressed()) {
                            mapVisible = true;
                            setTimedMode(false);
                            setState(10);
                            hero.resume();
                        } else if (frameTick > 20) {
                            mapVisible = true;
                            setState(10);
                            break;
                        }
                    }
                    graphics.translate(0, hudHeight);
                    drawWorld(currentGraphics);
                    // Sparks are centred on the hero's screen position, and vertically halfway
                    // between its values under keys 8221 and 8223.
                    drawSparks(graphics, (hero.posX >> 8) - cameraX,
                            (hero.posY >> 8) - cameraY + (hero.getValue((short) 8221) + hero.getValue((short) 8223)) / 2);
                    graphics.translate(0, -hudHeight);
                    drawHud(graphics);
                    break;
                // Dialog sequence. dialogScript holds (mode, text id) byte pairs. Confirming first
                // pages through the current text, then moves to the next pair; after the last pair
                // it goes to the next level.
                case 16:
                    fillBand(graphics, 0, 0, 220);
                    if (dialogMode != 0) {
                        drawFrameDecor(2);
                    }
                    drawDialog(1);
                    if (isPressed(24576)) {
                        // textNext > 0 means drawText stopped before the end of the text, so the
                        // next page starts there.
                        if (textNext > 0) {
                            blinkCounter = 0;
                            textStart = textNext;
                            break;
                        }
                        dialogIndex++;
                        textStart = 0;
                        int entry = dialogIndex * 2;
                        // A pair with a negative mode is not shown: the index still advances and
                        // the previous text stays on screen until the next press. A text id
                        // outside levelStrings also keeps the previous text.
                        if (dialogIndex < dialogScript.length / 2 && dialogScript[entry] >= 0) {
                            blinkCounter = 0;
                            dialogMode = dialogScript[entry];
                            byte textId = dialogScript[entry + 1];
                            if (levelStrings != null && textId < levelStrings.length) {
                                dialogText = levelStrings[textId];
                            }
                            break;
                        }
                        if (dialogIndex >= dialogScript.length / 2) {
                            blinkCounter = 0;
                            nextLevel();
                        }
                    }
                    break;
                // Cutscene loading after a level. With no cutscene it moves straight on; otherwise
                // it loads the script and strings step by step, then starts the dialog in state
                // 16.
                case 17:
                    {
                        if (cutsceneId < 0) {
                            nextLevel();
                            break;
                        }
                        if (loadCutsceneStep(cutsceneId) >= 100) {
                            progress = 0;
                            startDialog();
                            setState(16);
                            break;
                        }
                        fillBand(graphics, 0, 0, 220);
                        graphics.setColor(5592405);
                        graphics.drawLine(0, 198, 176, 198);
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 198, 176 * progress / 100, 198);
                        break;
                    }
                // Options. Cursor 0 toggles music and cursor 1 toggles sound. The confirm sound
                // plays after the toggle, so it is only heard if sound is now on.
                case 18:
                    {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(mapBuffer, 0, 0, 20);
                        drawMenu(OPTIONS_MENU);
                        drawSoftkeys(strings[21], strings[26]);
                        moveCursor(2);
                        if (isPressed(24576)) {
                            if (cursor == 0) {
                                musicOn = !musicOn;
                            } else {
                                soundOn = !soundOn;
                            }
                            playSound(5);
                            break;
                        }
                        if (isPressed(4096)) {
                            setState(7);
                        }
                        break;
                    }
                // Results. Rows appear one every 4 frames, then the total and a blinking prompt
                // after revealTicks. After survival, a key press switches to a replay question
                // that returns to the main menu or loads the survival level again. Otherwise it
                // goes to the cutscene loader, state 17.
                case 19:
                    {
                        if (confirmPending && survivalMode) {
                            fillBand(graphics, 0, 0, 220);
                            drawText(strings[37], 0, 88, 110, 1, 1, 36, false, 1, 0);
                            drawSoftkeys(strings[24], strings[22]);
                            if (isPressed(4096)) {
                                setState(7);
                                confirmPending = false;
                                break;
                            }
                            if (isPressed(8192)) {
                                level = levelCount - 1;
                                survivalMode = true;
                                setState(9);
                                confirmPending = false;
                            }
                            break;
                        }
                        if (frameTick == 1) {
                            loadSplash(1);
                        }
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(mapBuffer, 0, 0, 20);
                        int titleId;
                        int revealTicks;
                        int rowCount;
                        int timeRow;
                        int[] values;
                        int[] weights;
                        if (survivalMode) {
                            titleId = 54;
                            revealTicks = 20;
                            rowCount = 4;
                            timeRow = 3;
                            values = resultParts;
                            weights = SURVIVAL_WEIGHTS;
                        } else {
                            titleId = 46;
                            revealTicks = 28;
                            rowCount = 6;
                            timeRow = 5;
                            values = scoreParts;
                            weights = SCORE_WEIGHTS;
                        }
                        drawText(strings[titleId], 0, 88, 73, 1, 1, 36, false, 1, 0);
                        for (int row = 0; row < (frameTick >= revealTicks ? rowCount : frameTick / 4); row++) {
                            drawText(strings[titleId + 1 + row], 0, 8, 100 + row * 12, 4, 1, 36, false, 1, 0);
                            StringBuffer valueText;
                            // The seconds row is shown as H:MM:SS. Example: 3725 seconds gives
                            // hours 1, minutes 2 and seconds 5, shown as 1:02:05.
                            if (row == timeRow) {
                                int seconds = values[row];
                                int hours = seconds / 3600;
                                int rest = seconds - hours * 3600;
                                String time = new StringBuffer().append(hours).append(":").toString();
                                int minutes = rest / 60;
                                int secs = rest - minutes * 60;
                                if (minutes < 10) {
                                    time = new StringBuffer().append(time).append("0").toString();
                                }
                                String timeWithMinutes = new StringBuffer().append(time).append(minutes).append(":").toString();
                                if (secs < 10) {
                                    timeWithMinutes = new StringBuffer().append(timeWithMinutes).append("0").toString();
                                }
                                valueText = new StringBuffer().append(timeWithMinutes).append(secs);
                            } else {
                                valueText = new StringBuffer().append(values[row]).append("");
                            }
                            drawText(valueText.toString(), 0, 132, 100 + row * 12, 8, 1, 23, false, 1, 0);
                            int points;
                            // Points per row repeat the weighting used by setState, so the rows
                            // add up to the stored total.
                            if (row == timeRow && !survivalMode) {
                                points = timeBonus(values[row]);
                            } else {
                                points = values[row] * weights[row];
                            }
                            drawText(new StringBuffer().append(points).append("").toString(), 0, 167, 100 + row * 12, 8,
                                    1, 36, false, 1, 0);
                        }
                        if (frameTick > revealTicks) {
                            drawText(strings[53], 0, 8, 198, 4, 1, 36, false, 1, 0);
                            drawText(new StringBuffer().append(values[rowCount]).append("").toString(), 0, 167, 198, 8,
                                    1, 36, false, 1, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, 206, 176, 14);
                            if (frameTick % 8 >= 4) {
                                drawText(strings[41], 0, 88, 217, 1, 3, 28, false, 1, 0);
                            }
                            if (anyPressed()) {
                                if (survivalMode) {
                                    confirmPending = true;
                                    break;
                                }
                                setState(17);
                            }
                        }
                        break;
                    }
                // Applies the difficulty held in cursor and starts level loading. Callers load
                // cursor with the current difficulty before coming here, so the difficulty is
                // kept.
                case 21:
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawImage(mapBuffer, 0, 0, 20);
                    difficulty = cursor;
                    cursor = 0;
                    setState(9);
                    survivalMode = false;
                    playSound(5);
                    break;
                // Help with three pages. Bits 4 and 8 from keyMask page backward and forward with
                // wrap-around, since (page + 2) % 3 equals page - 1 modulo 3.
                case 22:
                    {
                        fillBand(graphics, 0, 0, 220);
                        drawFrameDecor(1);
                        switch (helpPage) {
                            case 0:
                                drawText(strings[59], 0, 88, 38, 1, 14, 23, true, 1, 0);
                                break;
                            case 1:
                                drawText(strings[63], 0, 88, 38, 1, 14, 23, true, 1, 0);
                                break;
                            case 2:
                                drawText(strings[65], 0, 88, 38, 1, 14, 23, true, 1, 0);
                                break;
                            default:
                                break;
                        }
                        drawText(new StringBuffer().append("$   ").append(helpPage + 1).append(" / 3").append("   ~")
                                .toString(), 0, 88, 219, 1, 1, 23, false, 1, 0);
                        drawSoftkeys(strings[21], strings[18]);
                        if (isPressed(4096)) {
                            setState(returnState);
                            break;
                        }
                        if (isPressed(4)) {
                            helpPage = (helpPage + 2) % 3;
                            break;
                        }
                        if (isPressed(8)) {
                            helpPage = (helpPage + 1) % 3;
                        }
                        break;
                    }
                // After a death, bit 8192 continues and bit 4096 quits to the main menu. On
                // difficulty 1, the fourth continue restarts the level from scratch instead of
                // from the checkpoint.
                case 24:
                    {
                        if (frameTick == 1) {
                            playSound(1);
                        }
                        fillBand(graphics, 0, 0, 220);
                        drawText(strings[35], 0, 88, 26, 1, 4, 24, false, 0, 0);
                        drawText(strings[difficulty == 1 && deathCount + 1 >= 4 ? 40 : 38], 0, 88, 110, 1, 20, 20,
                                false, 0, 0);
                        // Remaining continues are shown for any difficulty but 0. Example on
                        // difficulty 1: with deathCount 2 one remains, and continuing makes it 3,
                        // still from the checkpoint. The next continue reaches 4 and starts fresh
                        // with deathCount 0.
                        if (difficulty != 0 && 4 - deathCount - 1 > 0) {
                            drawText(new StringBuffer().append(strings[39]).append(" - ").append(4 - deathCount - 1)
                                    .toString(), 0, 88, 162, 1, 20, 20, false, 0, 0);
                        }
                        drawSoftkeys(strings[24], strings[22]);
                        if (isPressed(8192)) {
                            deathCount++;
                            int fresh;
                            if (difficulty == 1 && deathCount >= 4) {
                                deathCount = 0;
                                fresh = 1;
                            } else {
                                fresh = 0;
                            }
                            restoreLevel(fresh);
                            startLevel();
                            initHud();
                            resetKeys();
                            setState(10);
                            break;
                        }
                        if (isPressed(4096)) {
                            unloadLevel();
                            resetSheetCaches(200);
                            setState(7);
                        }
                        break;
                    }
                // Title screen. On the first frame the splash is drawn with palette 0 and sound 6
                // starts. The prompt shows 4 frames out of every 8, and any key opens the main
                // menu.
                case 26:
                    if (frameTick == 1) {
                        loadSplash(0);
                        playSound(6);
                    }
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawImage(mapBuffer, 0, 0, 20);
                    if (frameTick % 8 >= 4) {
                        drawText(strings[41], 0, 88, 194, 1, 3, 28, false, 0, 0);
                    }
                    if (anyPressed()) {
                        setState(7);
                    }
                    break;
                // Quit-level confirmation over the paused level. Bit 8192 unloads the level and
                // returns to the main menu; bit 4096 returns to pause.
                case 27:
                    {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawHud(graphics);
                        drawFade();
                        drawText(strings[34], 0, 88, 214, 1, 1, 36, false, 1, 0);
                        drawSoftkeys(strings[24], strings[22]);
                        if (isPressed(8192)) {
                            unloadLevel();
                            resetSheetCaches(200);
                            setState(7);
                            break;
                        }
                        if (isPressed(4096)) {
                            setState(11);
                        }
                        break;
                    }
                // Draws CONFIRM_MENU in a 50-pixel band over the splash buffer; handleMenu has
                // separate handling for this state.
                case 42:
                    {
                        graphics.setClip(0, 100, 176, 50);
                        graphics.setColor(0);
                        graphics.fillRect(0, 110, 176, 50);
                        graphics.setClip(0, 100, 176, 50);
                        graphics.drawImage(mapBuffer, 0, 0, 20);
                        int[] menu = CONFIRM_MENU;
                        drawMenu(menu);
                        moveCursor(menu.length);
                        handleMenu(menu[cursor]);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception ignored) {}
        // Until GloftJ071.restarting is set, which state 0 does once loading is done, the midlet
        // draws progress scaled to 0–18 and its buffer image is drawn over the frame.
        if (!GloftJ071.restarting) {
            AppController.midlet.drawProgress(progress * 18 / 100);
            graphics.drawImage(AppController.midlet.getBuffer(), 0, 0, 0);
        }
        painting = false;
    }

    /**
     * Shows the first pair of dialogScript and resets paging. For mode 0 the picture comes from a
     * resource chosen by level, for levels 0, 2 and 4.
     */
    private static void startDialog() {
        dialogMode = dialogScript[0];
        if (levelStrings != null) {
            dialogText = levelStrings[dialogScript[1]];
        }
        blinkCounter = 0;
        dialogIndex = 0;
        textStart = 0;
        if (dialogMode == 0) {
            try {
                if (level == 0) {
                    dialogImage = Image.createImage("/g1.png");
                    return;
                }
                if (level == 2) {
                    dialogImage = Image.createImage("/g2.png");
                    return;
                }
                if (level == 4) {
                    dialogImage = Image.createImage("/g3.png");
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Draws letterbox bars sized by fadeStep. Direction 1 shrinks them one step per frame down to
     * 0, and direction -1 grows them two steps per frame. Bar size stops changing at step 8.
     * Example: step 4 gives a 77-pixel top bar and a 66-pixel bottom bar; at step 8 both are 111
     * pixels and cover the whole 220-pixel screen.
     */
    private static void drawFade() {
        boolean showIcon = false;
        boolean showText = false;
        if (fadeDirection == 1) {
            fadeStep--;
            if (fadeStep < 0) {
                fadeStep = 0;
                fadeDirection = 0;
            }
            fadeIconVisible = false;
        } else if (fadeDirection == -1) {
            fadeStep += 2;
            if (fadeStep > 8) {
                showIcon = true;
            }
            if (fadeStep > 32 && level == levelCount - 2) {
                showText = true;
            }
        } else {
            fadeStep = 0;
            fadeIconVisible = false;
        }
        int step = fadeStep > 8 ? 8 : fadeStep;
        int top = 44 + step * 67 / 8;
        int bottom = 22 + step * 89 / 8;
        currentGraphics.setClip(0, 0, 176, 220);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 176, top);
        currentGraphics.fillRect(0, 220 - bottom, 176, bottom);
        // The two-tone edge lines are only drawn while the bars have not closed.
        if (step != 8) {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, top, 176, top);
            currentGraphics.drawLine(0, 220 - bottom - 1, 176, 220 - bottom - 1);
            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, top + 1, 176, top + 1);
            currentGraphics.drawLine(0, 220 - bottom - 2, 176, 220 - bottom - 2);
        }
        if (fadeIconVisible && showIcon) {
            SpriteSheet icon = sheets[sheetIds[36]];
            icon.drawParts(0, 88, 110, false);
            if (showText) {
                drawText(strings[42], 0, 88, 146, 1, 1, 23, false, 0, 0);
            }
        }
    }

    private static void fillBand(Graphics graphics, int color, int y, int height) {
        graphics.setClip(0, y, 176, height);
        graphics.setColor(color);
        graphics.fillRect(0, y, 176, height);
    }

    /**
     * Style 1 draws sheet parts 3 and 4 at the top and bottom edges; any other style draws parts 6
     * and 7.
     */
    private static void drawFrameDecor(int style) {
        SpriteSheet frame = sheets[sheetIds[10]];
        if (style == 1) {
            frame.drawParts(3, 88, 0, false);
            frame.drawParts(4, 88, 207, false);
        } else {
            frame.drawParts(6, 2, 26, false);
            frame.drawParts(7, 152, 122, false);
        }
    }

    // Renders the splash image into the map buffer.
    private static void loadSplash(int palette) throws Exception {
        // mapBuffer doubles as the splash canvas; startLevel's full scrollMap redraw later
        // replaces it with map tiles.
        setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/splash.gli")));
        FrameDecoder splash = new FrameDecoder();
        splash.cacheIndex = 1;
        splash.load();
        FrameDecoder.resetCache(1, 0);
        splash.createImages(0, -1);
        FrameDecoder.resetCache(1, -1);
        splash.selectPalette(palette);
        mapGraphics.setClip(0, 0, 176, 220);
        // The 154 frames form an 11 by 14 grid of 16-pixel tiles, 176 by 224 pixels, which fills
        // the map buffer.
        for (int frame = 153; frame >= 0; frame--) {
            splash.drawFrame(mapGraphics, frame, frame % 11 * 16, frame / 11 * 16, 0, 20);
        }
        FrameDecoder.resetCache(1, 0);
        setInput(null);
        System.gc();
    }

    /**
     * Draws a 176-pixel horizontal line starting at x. The ten colour runs total 88 pixels and are
     * drawn forward and then mirrored, from colour 0 through the table and back.
     */
    private static void drawGradientLine(int y, int x) {
        int lineX = x;
        currentGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < BAR_COLORS.length; i++) {
            currentGraphics.setColor(BAR_COLORS[i]);
            currentGraphics.drawLine(lineX, y, lineX + BAR_WIDTHS[i] - 1, y);
            lineX += BAR_WIDTHS[i];
        }
        for (int i = BAR_COLORS.length - 1; i >= 0; i--) {
            currentGraphics.setColor(BAR_COLORS[i]);
            currentGraphics.drawLine(lineX, y, lineX + BAR_WIDTHS[i] - 1, y);
            lineX += BAR_WIDTHS[i];
        }
    }

    /**
     * Returns a value from min to max inclusive. Example: (3, 5) takes the random value modulo 3
     * and adds 3.
     */
    static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // Angle of a vector in 256 steps per full turn.
    static int atan2(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = dx >= 0 ? dx : -dx;
        int ay = dy >= 0 ? dy : -dy;
        // The smaller component over the larger, in 4.12 fixed point, is looked up in atanTable,
        // whose 32 steps span one eighth of a turn. For steeper vectors the angle is taken from
        // 64, a quarter turn.
        int angle = ax >= ay ? atanIndex((ay << 12) / ax) : 64 - atanIndex((ax << 12) / ay);
        // The first-quadrant angle a is mirrored into the quadrant of (dx, dy): 256 - a for
        // negative dy, 128 - a for negative dx, and 128 + a when both are negative.
        if (dx >= 0) {
            if (dy >= 0) {
                return angle;
            }
            return 256 - angle;
        }
        if (dy >= 0) {
            return 128 - angle;
        }
        return 128 + angle;
    }

    /**
     * Binary search over the 33 entries of atanTable, which must be ascending. Five halvings from
     * index 16 narrow low and high around ratio, and the nearer of the two is returned.
     */
    private static int atanIndex(int ratio) {
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (atanTable[mid] > ratio) {
                high = mid;
                mid -= step;
                continue;
            }
            low = mid;
            mid += step;
        }
        if (atanTable[high] - ratio < ratio - atanTable[low]) {
            return high;
        }
        return low;
    }

    /**
     * Folds the 256-step angle into a quarter-turn index from 0 to 64 for the 65-entry table, then
     * scales length by the table value in 4.12 fixed point. The result is negative for angles
     * strictly between 64 and 192. Example: angle 160 folds to 96 and then 32, and the value is
     * negated. Angles must be 0 to 255.
     */
    static int cos(int length, int angle) {
        int index = angle;
        if (angle >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        int value = length * cosTable[index] >> 12;
        if (angle > 64 && angle < 192) {
            return -value;
        }
        return value;
    }

    /**
     * Uses the same folding as cos; the result is negative for angles above 128.
     */
    static int sin(int length, int angle) {
        int index = angle;
        if (angle >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        int value = length * sinTable[index] >> 12;
        if (angle <= 128) {
            return value;
        }
        return -value;
    }

    /**
     * Closes the previous stream and drops its offset table before switching; passing null just
     * closes the current stream.
     */
    private static void setInput(DataInputStream stream) throws Exception {
        if (input != null) {
            offsets = null;
            input.close();
        }
        input = stream;
    }

    /**
     * Reads an entry count, then that many big-endian ints into offsets[1..], with offsets[0] = 0.
     * Entry i spans offsets[i] to offsets[i + 1], measured from the end of this table. streamPos
     * and loadIndex restart at 0 for the stepped readers.
     */
    private static void readOffsets() throws Exception {
        streamPos = 0;
        loadIndex = 0;
        entryCount = readShort();
        offsets = new int[entryCount + 1];
        offsets[0] = 0;
        for (int i = 1; i < entryCount + 1; i++) {
            offsets[i] = readInt();
        }
    }

    private static void skip(long count) throws Exception {
        input.skip(count);
    }

    static byte readByte() throws Exception {
        return input.readByte();
    }

    static void readBytes(byte[] buffer) throws Exception {
        input.read(buffer);
    }

    static short readShort() throws Exception {
        return input.readShort();
    }

    /**
     * Joins two bytes big-endian; masking the low byte stops its sign from spreading. Example: (1,
     * -1) gives 0x01FF, 511.
     */
    static short toShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    static int readInt() throws Exception {
        return input.readInt();
    }

    /**
     * Opens the string file, skips to string table number table, and reads a count followed by
     * that many readUTF strings.
     */
    private static String[] loadStrings(int table) throws Exception {
        setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/t")));
        readOffsets();
        skip(offsets[table]);
        short count = readShort();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = input.readUTF();
        }
        setInput(null);
        return result;
    }

    /**
     * Loads what every later screen needs: the random generator, string table 0 and the font,
     * whose images are created at once.
     */
    private static void loadBase() throws Exception {
        System.gc();
        random = new Random();
        System.gc();
        strings = loadStrings(0);
        System.gc();
        // Writes the version name into the credits text.
        String version = "Demo";
        String credits = strings[31];
        // Text is kept up to 9 characters from the "|VERS" marker, then the version string is
        // added, then the rest is kept from the next '|' after the marker. The marker must be
        // present.
        int marker = credits.indexOf("|VERS");
        int markerEnd = credits.indexOf(124, marker + 1);
        strings[31] = new StringBuffer().append(credits.substring(0, marker + 9)).append(version)
                .append(credits.substring(markerEnd)).toString();
        setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/font.gli")));
        font = new FrameDecoder();
        font.load();
        font.cacheIndex = 2;
        font.createImages(0, -1);
        FrameDecoder.resetCache(2, -1);
        setInput(null);
        System.gc();
    }

    // One step of the startup loading; returns the progress in percent.
    private static int loadStep() {
        try {
            done: {
                int next;
                // Progress bands: up to 5 count idle frames. At 5–6 the configuration file is
                // read: counts, per-level sheet masks, id tables and trig tables. At 8–9 the image
                // pack is opened. 10–60 decode one sheet image per frame, 62–90 load one sprite
                // sheet per frame, and 91–100 create sheet images.
                if (progress < 5) {
                    next = progress + 1;
                } else if (progress < 7) {
                    setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/c")));
                    sheetCount = readByte();
                    commonSheetCount = readByte();
                    levelCount = readByte();
                    levelMaps = new byte[levelCount];
                    levelSheetMasks = new int[levelCount];
                    bestScores = new int[levelCount];
                    readBytes(levelMaps);
                    for (int i = 0; i < levelCount; i++) {
                        levelSheetMasks[i] = readInt();
                    }
                    byte idCount = readByte();
                    sheetIds = new byte[idCount];
                    sheetParams = new byte[idCount];
                    actorFlags = new byte[idCount];
                    readBytes(sheetIds);
                    readBytes(sheetParams);
                    readBytes(actorFlags);
                    // Each table value is two bytes, high byte first. The static initializer sized
                    // the arrays at 33 atan, 65 sin and 65 cos entries.
                    for (int i = 0; i < 33; i++) {
                        atanTable[i] = toShort(readByte(), readByte());
                    }
                    for (int i = 0; i < 65; i++) {
                        sinTable[i] = toShort(readByte(), readByte());
                    }
                    for (int i = 0; i < 65; i++) {
                        cosTable[i] = toShort(readByte(), readByte());
                    }
                    setInput(null);
                    next = 7;
                } else if (progress < 8) {
                    next = 8;
                } else if (progress < 9) {
                    sheetImages = new Image[sheetCount][];
                    sheetDecoders = new FrameDecoder[sheetCount];
                    setInput(openCompressed("/POP3/ia.lz", 21000));
                    next = 9;
                } else if (progress < 10) {
                    readOffsets();
                    next = 10;
                } else if (progress < 60) {
                    loadSheetImages(loadIndex, loadIndex);
                    // Spreads the remaining percent evenly over the remaining entries, so the last
                    // entry lands exactly on 60. Example: at 10 with 5 entries the steps go 20,
                    // 30, 40, 50, 60.
                    next = progress + (60 - progress) / (entryCount - loadIndex++);
                } else if (progress < 61) {
                    setInput(null);
                    next = 61;
                } else if (progress < 62) {
                    sheets = new SpriteSheet[sheetCount];
                    setInput(openCompressed("/POP3/aa.lz", 30000));
                    next = 62;
                } else if (progress < 63) {
                    readOffsets();
                    next = 63;
                } else if (progress < 90) {
                    sheets[loadIndex] = new SpriteSheet();
                    sheets[loadIndex].load();
                    next = progress + (90 - progress) / (entryCount - loadIndex++);
                } else {
                    if (progress < 91) {
                        setInput(null);
                        progress = 91;
                        loadIndex = 0;
                        // Reaching 91 takes a frame of its own and resets loadIndex, so the next
                        // band walks the sheets from 0.
                        break done;
                    }
                    if (progress >= 100) {
                        break done;
                    }
                    refreshSheet(loadIndex, true, false);
                    next = progress + (100 - progress) / (entryCount - loadIndex++);
                }
                progress = next;
            }
            System.gc();
        } catch (Exception ignored) {}
        return progress;
    }

    // One step of loading a level; returns the progress in percent.
    private static int loadLevelStep(int levelIndex) {
        try {
            done: {
                int next;
                if (progress < 1) {
                    unloadLevel();
                    next = 1;
                    // When every sheet is common to all levels, the level-sheet bands are skipped
                    // and loading goes on with the map at 33.
                    if (commonSheetCount == sheetCount) {
                        next = 33;
                    }
                } else if (progress < 2) {
                    setInput(openCompressed("/POP3/ib.lz", 14000));
                    next = 2;
                } else if (progress < 3) {
                    readOffsets();
                    next = 3;
                } else if (progress < 20) {
                    int sheet = loadIndex + commonSheetCount;
                    // Bit sheet of the level's mask selects the sheets this level needs; the
                    // others are skipped. skip is relative, so the stream moves from streamPos,
                    // the end of the last entry read, to the start of the wanted entry. Sheet
                    // numbers must stay below 32 to fit the int mask.
                    if ((levelSheetMasks[level] & 1 << sheet) != 0) {
                        skip(offsets[loadIndex] - streamPos);
                        loadSheetImages(sheet, loadIndex);
                        streamPos = offsets[loadIndex + 1];
                    }
                    next = progress + (20 - progress) / (entryCount - loadIndex++);
                } else if (progress < 21) {
                    setInput(null);
                    next = 21;
                } else if (progress < 22) {
                    setInput(openCompressed("/POP3/ab.lz", 12000));
                    readOffsets();
                    next = 22;
                } else if (progress < 32) {
                    int sheet = loadIndex + commonSheetCount;
                    if ((levelSheetMasks[level] & 1 << sheet) != 0) {
                        skip(offsets[loadIndex] - streamPos);
                        sheets[sheet] = new SpriteSheet();
                        sheets[sheet].load();
                        streamPos = offsets[loadIndex + 1];
                    }
                    next = progress + (32 - progress) / (entryCount - loadIndex++);
                } else if (progress < 33) {
                    setInput(null);
                    next = 33;
                } else if (progress < 34) {
                    setInput(openCompressed("/POP3/m.lz", 27000));
                    readOffsets();
                    skip(offsets[levelMaps[levelIndex]]);
                    next = 34;
                } else if (progress < 35) {
                    readByte();
                    layerCount = readByte();
                    layerCols = new int[layerCount];
                    layerRows = new int[layerCount];
                    layerPixelWidth = new int[layerCount];
                    layerPixelHeight = new int[layerCount];
                    layerTiles = new byte[layerCount][];
                    tilesetCols = new int[layerCount];
                    layerTilesets = new int[layerCount];
                    progress = 35;
                    loadIndex = 0;
                    break done;
                } else if (progress < 40) {
                    // Each layer record gives a tileset index, then columns and rows as shorts,
                    // then two bytes and ten more that are skipped, then one tile byte per cell in
                    // row order.
                    int layer = loadIndex;
                    layerTilesets[layer] = readByte();
                    layerCols[layer] = readShort();
                    layerRows[layer] = readShort();
                    readByte();
                    readByte();
                    skip(10L);
                    layerPixelWidth[layer] = layerCols[layer] * 16;
                    layerPixelHeight[layer] = layerRows[layer] * 16;
                    int size = layerCols[layer] * layerRows[layer];
                    layerTiles[layer] = new byte[size];
                    readBytes(layerTiles[layer]);
                    next = progress + (40 - progress) / (layerCount - loadIndex++);
                } else if (progress < 41) {
                    setInput(null);
                    next = 41;
                } else if (progress < 42) {
                    // Layer 2 is never drawn; its codes 0xFF and 3 are remapped to 0 and 10.
                    for (int i = 0; i < layerTiles[2].length; i++) {
                        if (layerTiles[2][i] == -1) {
                            layerTiles[2][i] = 0;
                        } else if (layerTiles[2][i] == 3) {
                            layerTiles[2][i] = 10;
                        }
                    }
                    // useDecoders is cleared here, so the byte-array tileset path is the one taken
                    // for levels.
                    useDecoders &= false;
                    if (useDecoders) {
                        tilesetDecoders = new FrameDecoder[layerCount];
                    } else {
                        tilesetData = new byte[layerCount][];
                        tilesetImages = new Image[layerCount];
                        tilesetVariants = new Image[layerCount][3];
                    }
                    next = 42;
                } else if (progress < 43) {
                    setInput(openCompressed("/POP3/l.lz", 24000));
                    readOffsets();
                    next = 43;
                } else if (progress < 61) {
                    int layer = loadIndex;
                    if (layer != 2) {
                        if (useDecoders) {
                            int shared = findSharedLayer(layer);
                            if (shared == layer) {
                                int tileset = layerTilesets[layer];
                                skip(offsets[tileset] - streamPos);
                                tilesetDecoders[layer] = new FrameDecoder();
                                tilesetDecoders[layer].cacheIndex = 1;
                                tilesetDecoders[layer].load();
                                streamPos = offsets[tileset + 1];
                            } else {
                                tilesetDecoders[layer] = tilesetDecoders[shared];
                            }
                        } else {
                            // Only the first layer to use a tileset reads it; findSharedLayer
                            // returns the layer itself only in that case.
                            int shared = findSharedLayer(layer);
                            if (shared == layer) {
                                int tileset = layerTilesets[layer];
                                skip(offsets[tileset] - streamPos);
                                tilesetData[layer] = new byte[offsets[tileset + 1] - offsets[tileset]];
                                readBytes(tilesetData[layer]);
                                streamPos = offsets[tileset + 1];
                                System.gc();
                            }
                        }
                    }
                    next = progress + (61 - progress) / (layerCount - loadIndex++);
                } else if (progress < 62) {
                    setInput(null);
                    progress = 62;
                    loadIndex = 0;
                    break done;
                } else if (progress < 65) {
                    int layer = loadIndex;
                    if (layer != 2) {
                        if (useDecoders) {
                            if (tilesetDecoders[layer] != null) {
                                tilesetDecoders[layer].createImages(0, -1);
                            }
                        } else if (tilesetData[layer] != null) {
                            // Each tileset entry loses its 8 leading bytes, and the rest is
                            // decoded once per palette variant before the packed bytes are
                            // released.
                            byte[] png = new byte[tilesetData[layer].length - 8];
                            System.arraycopy(tilesetData[layer], 8, png, 0, tilesetData[layer].length - 8);
                            tilesetVariants[layer][0] = decodeImage(png, 0, 0);
                            tilesetVariants[layer][1] = decodeImage(png, 0, 1);
                            tilesetVariants[layer][2] = decodeImage(png, 0, 2);
                            tilesetImages[layer] = tilesetVariants[layer][0];
                            tilesetCols[layer] = tilesetImages[layer].getWidth() / 16;
                            tilesetData[layer] = null;
                        } else {
                            // A layer whose tileset was read for an earlier layer shares that
                            // layer's images, variants and column count.
                            int shared = findSharedLayer(layer);
                            tilesetImages[layer] = tilesetImages[shared];
                            tilesetVariants[layer] = tilesetVariants[shared];
                            tilesetCols[layer] = tilesetCols[shared];
                        }
                    }
                    next = progress + (65 - progress) / (layerCount - loadIndex++);
                } else if (progress < 66) {
                    setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/s")));
                    readOffsets();
                    skip(offsets[levelIndex]);
                    next = 66;
                } else if (progress < 70) {
                    readInt();
                    fastTime = readShort();
                    slowTime = readShort();
                    objectCount = readShort();
                    objectOffsets = new short[objectCount];
                    objectActors = new short[objectCount];
                    objectCellMasks = new long[objectCount];
                    // The size field is in bytes, hence the division by 2.
                    objectData = new short[readShort() / 2];
                    next = 70;
                } else if (progress < 77) {
                    short dataPos = 0;
                    for (int object = 0; object < objectCount; object++) {
                        int start = dataPos / 2;
                        objectOffsets[object] = (short) start;
                        // Each object record holds 10 shorts plus the count in its first byte, and
                        // offsets are kept in shorts. Example: counts 2 and then 0 put object 0 at
                        // 0 with 12 shorts and object 1 at 12 with 10.
                        int size = readByte() + 10;
                        for (int i = 0; i < size; i++) {
                            objectData[start + i] = readShort();
                        }
                        dataPos += size * 2;
                    }
                    heroObject = readShort();
                    next = 77;
                } else if (progress < 80) {
                    scriptCount = readByte();
                    scriptLengths = new short[scriptCount];
                    scriptActorCounts = new byte[scriptCount];
                    scriptActorIds = new short[scriptCount][];
                    scriptData = new byte[scriptCount][][];
                    for (int script = 0; script < scriptCount; script++) {
                        scriptLengths[script] = readShort();
                        byte actorCount = readByte();
                        scriptActorCounts[script] = actorCount;
                        scriptActorIds[script] = new short[actorCount];
                        scriptData[script] = new byte[actorCount][];
                        for (int slot = 0; slot < actorCount; slot++) {
                            scriptActorIds[script][slot] = readShort();
                            byte keyCount = readByte();
                            scriptData[script][slot] = new byte[keyCount * 8];
                            readBytes(scriptData[script][slot]);
                        }
                    }
                    next = 80;
                } else if (progress < 81) {
                    next = 81;
                } else if (progress < 82) {
                    // loadIndex holds the level's string table until it is loaded.
                    loadIndex = readByte();
                    cutsceneId = readByte();
                    setInput(null);
                    next = 82;
                } else if (progress < 86) {
                    // A negative table number leaves levelStrings null, as unloadLevel set it.
                    if (loadIndex >= 0) {
                        levelStrings = loadStrings(loadIndex);
                    }
                    next = 86;
                } else if (progress < 88) {
                    // The untouched records are kept so restoreLevel(1) can restart the level
                    // without reading the file again.
                    System.arraycopy(objectData, 0, initialObjects, 0, objectData.length);
                    next = 88;
                } else {
                    if (progress >= 100) {
                        break done;
                    }
                    resetSheetCaches(160);
                    FrameDecoder.resetCache(1, 120);
                    FrameDecoder.resetCache(2, -1);
                    next = 100;
                }
                progress = next;
            }
            System.gc();
        } catch (Exception ignored) {}
        return progress;
    }

    /**
     * Empties FrameDecoder cache 0, recreates the images of each loaded sheet that has a frame
     * decoder, then sets cache 0 to size.
     */
    private static void resetSheetCaches(int size) {
        FrameDecoder.resetCache(0, 0);
        for (int i = 0; i < sheetCount; i++) {
            refreshSheet(i, false, false);
        }
        FrameDecoder.resetCache(0, size);
    }

    /**
     * Drops the map, object records, scripts and level texts, marks scripts as not running and
     * empties the decoder caches. Then it releases every sheet from commonSheetCount upward and
     * rebuilds the common sheets' images with cache size 200.
     */
    private static void unloadLevel() {
        clearMap();
        objectData = null;
        objectOffsets = null;
        objectActors = null;
        objectCellMasks = null;
        scriptLengths = null;
        scriptActorCounts = null;
        scriptActorIds = null;
        scriptData = null;
        scriptIndex = -1;
        scriptStep = -1;
        scriptObject = -1;
        cinemaBars = false;
        levelStrings = null;
        dialogText = null;
        dialogScript = null;
        dialogImage = null;
        FrameDecoder.argbBuffer = null;
        FrameDecoder.resetCache(0, 0);
        FrameDecoder.resetCache(1, 0);
        FrameDecoder.resetCache(2, -1);
        for (int i = sheetCount - 1; i >= 0; i--) {
            refreshSheet(i, false, true);
        }
        System.gc();
        resetSheetCaches(200);
    }

    /**
     * With release, sheets at commonSheetCount or above are dropped together with their decoder
     * and images, while common sheets stay. Without release, images are recreated through the
     * sheet's decoder unless skipImages is set. Unloaded slots are ignored.
     */
    private static void refreshSheet(int index, boolean skipImages, boolean release) {
        SpriteSheet sheet = sheets[index];
        if (sheet == null) {
            return;
        }
        if (release) {
            if (index >= commonSheetCount) {
                sheets[index] = null;
                sheetDecoders[index] = null;
                sheetImages[index] = null;
                return;
            }
        } else if (sheet.frameDecoder != null && !skipImages) {
            sheetDecoders[index].createImages(0, -1);
        }
    }

    /**
     * Three steps: unload the level, read the cutscene's string table number and its (mode, text
     * id) pairs from the cutscene file, then load that string table.
     */
    private static int loadCutsceneStep(int cutscene) {
        try {
            if (progress < 1) {
                unloadLevel();
                progress = 1;
            } else if (progress < 50) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/st")));
                readOffsets();
                skip(offsets[cutscene]);
                loadIndex = readByte();
                // The count is in pairs, so the byte array is twice as long.
                dialogScript = new byte[readShort() << 1];
                readBytes(dialogScript);
                setInput(null);
                progress = 50;
            } else if (progress < 88) {
                levelStrings = loadStrings(loadIndex);
                progress = 88;
            } else if (progress < 100) {
                progress = 100;
            }
        } catch (Exception ignored) {}
        return progress;
    }

    /**
     * Reads one image entry. A nonzero first byte marks a packed palette image, whose 8 leading
     * bytes are dropped before decoding; the sheets named by sheetIds 0, 11 and 32 get two palette
     * variants, and sheetIds 20 gets four. A zero first byte means the rest is an image file,
     * handed to Image.createImage as it is.
     */
    private static void loadSheetImages(int sheet, int entry) throws Exception {
        Image[] images;
        int slot;
        Image image;
        if (readByte() != 0) {
            byte[] data = new byte[offsets[entry + 1] - offsets[entry] - 1];
            readBytes(data);
            byte[] png = new byte[offsets[entry + 1] - offsets[entry] - 1 - 8];
            System.arraycopy(data, 8, png, 0, data.length - 8);
            if (sheet == sheetIds[32]) {
                sheetImages[sheet] = new Image[2];
                sheetImages[sheet][0] = decodeImage(png, 0, 0);
                images = sheetImages[sheet];
                slot = 1;
                image = decodeImage(png, 0, 1);
            } else if (sheet == sheetIds[0]) {
                sheetImages[sheet] = new Image[2];
                sheetImages[sheet][0] = decodeImage(png, 0, 0);
                images = sheetImages[sheet];
                slot = 1;
                image = decodeImage(png, 0, 1);
            } else if (sheet == sheetIds[20]) {
                sheetImages[sheet] = new Image[4];
                sheetImages[sheet][0] = decodeImage(png, 0, 0);
                sheetImages[sheet][1] = decodeImage(png, 0, 1);
                sheetImages[sheet][2] = decodeImage(png, 0, 2);
                images = sheetImages[sheet];
                slot = 3;
                image = decodeImage(png, 0, 3);
            } else if (sheet == sheetIds[11]) {
                sheetImages[sheet] = new Image[2];
                sheetImages[sheet][0] = decodeImage(png, 0, 0);
                images = sheetImages[sheet];
                slot = 1;
                image = decodeImage(png, 0, 1);
            } else {
                sheetImages[sheet] = new Image[1];
                images = sheetImages[sheet];
                slot = 0;
                image = decodeImage(png, 0, 0);
            }
        } else {
            byte[] data = new byte[offsets[entry + 1] - offsets[entry] - 1];
            readBytes(data);
            sheetImages[sheet] = new Image[1];
            images = sheetImages[sheet];
            slot = 0;
            image = Image.createImage(data, 0, data.length);
        }
        images[slot] = image;
    }

    /**
     * Forgets every held key, edge and queued snapshot, so a key held across a screen change only
     * counts once it is pressed again.
     */
    static void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysDoubleTapped = 0;
        lastTap = 0;
        tapTicks = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueRead = 0;
        queueWrite = 0;
    }

    /**
     * Appends a snapshot unless the buffer is full; when full the event is dropped and false is
     * returned.
     */
    private static boolean queueKeys(int keys) {
        if ((queueWrite + 1) % 6 == queueRead) {
            return false;
        }
        keyQueue[queueWrite] = keys;
        queueWrite = (queueWrite + 1) % 6;
        return true;
    }

    /**
     * Takes the oldest snapshot. With none queued it uses the current keyState, so held keys stay
     * held.
     */
    private static int nextKeys() {
        if (queueWrite == queueRead) {
            return keyState;
        }
        int keys = keyQueue[queueRead];
        queueRead = (queueRead + 1) % 6;
        return keys;
    }

    /**
     * Takes one snapshot per frame, so a press and a release inside one frame show up on two
     * frames instead of being lost. keysPressed gets the bits that were up on the previous frame.
     */
    private static void updateKeys() {
        int keys = nextKeys();
        keysPressed = ~keysHeld & keys;
        keysHeld = keys;
        tapTicks++;
        if (keysPressed != 0) {
            // A new press of the same keys as the last tap, fewer than 4 frames later, counts as a
            // double tap. Example: press, release and press on frames 0, 1 and 2 give tapTicks 2,
            // so it is a double tap. The tap is then forgotten, so a third press starts over.
            if (lastTap != 0 && tapTicks < 4 && lastTap == keysPressed) {
                keysDoubleTapped = keysPressed;
                lastTap = 0;
                return;
            }
            tapTicks = 0;
            keysDoubleTapped = 0;
            lastTap = keysPressed;
            return;
        }
        // keysDoubleTapped lasts one frame; it is cleared on the next frame that has no new press.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean anyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    static boolean isDoubleTapped(int mask) {
        if ((keysDoubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Key callbacks only update keyState and queue a snapshot; paint reads the queue.
     */
    protected final void keyPressed(int keyCode) {
        keyState |= keyMask(keyCode);
        queueKeys(keyState);
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyMask(keyCode);
        queueKeys(keyState);
    }

    /**
     * Maps key codes to the bits tested by isPressed and isHeld. Codes 48–57, 35 and 42 are the
     * MIDP Canvas KEY_NUM0–KEY_NUM9, KEY_POUND and KEY_STAR. Several codes share a bit, such as 50
     * and -1 for bit 1. Unknown codes give 0 and are ignored.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case 22:
                return 4096;
            case -6:
            case 21:
                return 8192;
            case -5:
            case 20:
            case 53:
                return 16384;
            case -4:
            case 5:
            case 54:
                return 8;
            case -3:
            case 2:
            case 52:
                return 4;
            case -2:
            case 6:
            case 56:
                return 2;
            case -1:
            case 1:
            case 50:
                return 1;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Chains all 50 slots into the free list in order and empties the active list. slotIndex -1
     * marks each actor as unused.
     */
    private static void resetActors() {
        activeCount = 0;
        for (int i = 0; i < 50; i++) {
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actors[i].slotIndex = -1;
        }
        prevActor[0] = -1;
        nextActor[49] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Brings a loaded level to its first frame. It resets actor state and the survival counters,
     * stops scripts, computes each object's cell mask and spawns the hero object. Then it snaps
     * the camera, draws the whole map and runs one update() so objects already in view have
     * actors.
     */
    private static void startLevel() {
        Actor.resetAll();
        hudHeight = 18;
        if (survivalMode) {
            survivalFrames = 0;
            survivalTime = 300;
            survivalKills = 0;
            survivalChain = 0;
            survivalPickups = 0;
            survivalClock = 10000;
            survivalStreak = 0;
            Actor.comboCount = 0;
            Actor.comboTimer = 0;
        }
        messageTimer = 0;
        quitPending = false;
        dialogText = null;
        // timedMode is set to true first because setTimedMode returns early when nothing changes.
        // The call therefore always runs, installing the normal tileset variants and marking the
        // map dirty.
        timedMode = true;
        setTimedMode(false);
        scriptIndex = -1;
        scriptStep = -1;
        scriptObject = -1;
        scriptActor = null;
        cinemaBars = false;
        fadeDirection = 0;
        for (int object = 0; object < objectCount; object++) {
            objectActors[object] = -1;
            getObjectRect(object, Actor.tempRect);
            objectCellMasks[object] = cellMask(Actor.tempRect);
        }
        mapVisible = true;
        spawnActor(heroObject, true);
        hero.activate();
        updateCamera(false);
        scrollMap(cameraX, cameraY, true);
        gameTicks = 0;
        setTimedMode(false);
        needsRedraw = true;
        update();
        System.gc();
    }

    /**
     * Stores rows 3 and 2, the power-up and the coins in checkpointValues 20 to 23. Each active
     * actor gets clearFlag(-2147483646) and then its flags masked with 0x300000ff written under
     * key 16385, before objectData is copied into the snapshot.
     */
    static void saveCheckpoint() {
        checkpointValues[20] = (short) scoreParts[3];
        checkpointValues[21] = (short) scoreParts[2];
        checkpointValues[22] = (short) Hero.powerUp;
        checkpointValues[23] = (short) Hero.coins;
        for (int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
            actors[slot].clearFlag(-2147483646);
            actors[slot].setValue((short) 16385, actors[slot].flags & 0x300000ff);
        }
        System.arraycopy(objectData, 0, checkpointObjects, 0, objectData.length);
    }

    /**
     * Empties the actor pool. With fresh 0 it reloads the checkpoint snapshot and values.
     * Otherwise it reloads the initial records, resets deaths, the timer, rows 2 and 3, the
     * power-up and the coins, and saves that as the new checkpoint.
     */
    private static void restoreLevel(int fresh) {
        resetActors();
        if (fresh == 0) {
            System.arraycopy(checkpointObjects, 0, objectData, 0, objectData.length);
            scoreParts[3] = checkpointValues[20];
            scoreParts[2] = checkpointValues[21];
            Hero.powerUp = checkpointValues[22];
            Hero.coins = checkpointValues[23];
            return;
        }
        System.arraycopy(initialObjects, 0, objectData, 0, objectData.length);
        deathCount = 0;
        startTick = System.currentTimeMillis();
        scoreParts[3] = 0;
        scoreParts[2] = 0;
        Hero.powerUp = 0;
        Hero.coins = 0;
        saveCheckpoint();
    }

    /**
     * One game tick, in order: survival and timed-mode clocks, spawning and removing actors by
     * view, each active actor's update or script step, script progress and camera, then
     * incremental map scrolling.
     */
    private static void update() {
        gameTicks++;
        if (survivalMode && scriptIndex < 0) {
            survivalFrames++;
            survivalClock++;
            // survivalTime starts at 300 and drops by one per tick while no script runs. Reaching
            // 0 ends the run through setState(24), which survival mode turns into the results.
            survivalTime--;
            if (survivalTime <= 0) {
                setState(24);
                return;
            }
        }
        if (timedMode) {
            timedTicks++;
            if (timedTicks >= 60) {
                setTimedMode(false);
            }
        }
        // The cheap cell-mask test filters objects before the exact rectangle overlap. Objects
        // with flag 4 always count as in view.
        long viewMask = cellMask(viewRect);
        for (int object = objectCount - 1; object >= 0; object--) {
            short objectFlags = objectData[1 + objectOffsets[object]];
            boolean inView = (objectFlags & 4) == 4
                    || ((objectCellMasks[object] & viewMask) != 0L && overlaps(viewRect, getObjectRect(object, Actor.tempRect)));
            boolean outOfView = !inView;
            short actorSlot = objectActors[object];
            Actor actor;
            if (inView && actorSlot < 0 && (actor = spawnActor(object, false)) != null) {
                actor.activate();
            }
            if (outOfView) {
                Actor removed;
                if (actorSlot >= 0 && (removed = removeActor(actorSlot)) != null) {
                    removed.onRemoved();
                }
                // When an object with bits 0x10 and 0x02 leaves the view, bit 0x02 is cleared in
                // its flags word; key 16385 addresses word 1 of its record in setObjectValue.
                if ((objectFlags & 0x12) == 18) {
                    setObjectValue(object, (short) 16385, objectFlags & ~2);
                }
            }
        }
        boolean scripted = scriptStep >= 0 && scriptIndex >= 0;
        // iterNext is read before the actor runs, because removing that actor relinks its
        // nextActor entry into the free list.
        for (int slot = activeHead; slot >= 0; slot = iterNext) {
            iterNext = nextActor[slot];
            Actor actor = actors[slot];
            actor.preUpdate();
            if (scripted && actor.scriptSlot >= 0) {
                actor.scriptUpdate();
            } else {
                // Actors whose type has bit 0x10 in actorFlags become moveActor before their
                // update, for moveActorWithCollision.
                if ((actorFlags[actor.type] & 0x10) != 0) {
                    setMoveActor(actor);
                }
                actor.update();
            }
        }
        if (scriptIndex >= 0) {
            if (scriptStep < 0) {
                startScript();
            } else {
                // scriptTicks grows by 3 per step either way: in timed mode a step takes 3 ticks,
                // otherwise every tick is a step.
                if (timedMode) {
                    scriptTicks++;
                    if (scriptTicks % 3 == 0) {
                        scriptStep++;
                    }
                } else {
                    scriptTicks += 3;
                    scriptStep++;
                }
                if (scriptStep >= scriptLengths[scriptIndex]) {
                    endScript();
                } else {
                    boolean smooth;
                    // A key 16394 value of 2 keeps the current focus. Otherwise the camera follows
                    // the script actor, easing while its scriptTimer is 0 and snapping otherwise.
                    if (scriptActor.getValue((short) 16394) == 2) {
                        smooth = true;
                    } else {
                        focusX = scriptActor.posX >> 8;
                        focusY = scriptActor.posY >> 8;
                        smooth = scriptActor.scriptTimer == 0;
                    }
                    updateCamera(smooth);
                    // When the script actor's action is 3, any key clears its action, and any key
                    // without bit 2 ends the script.
                    if (scriptActor.action == 3 && anyPressed()) {
                        scriptActor.setAction(-1);
                        if (!isPressed(2)) {
                            endScript();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }
        scrollMap(cameraX, cameraY, mapDirty);
        mapDirty = false;
        if ((gameTicks & 0x7f) == 127) {
            System.gc();
        }
    }

    /**
     * Unlocks and advances to the next level. Reaching the last index, which survival uses,
     * unlocks every regular level and goes to the scrolling text of state 6 instead of loading it.
     * Does nothing in survival mode.
     */
    private static void nextLevel() {
        if (survivalMode) {
            return;
        }
        level++;
        int next;
        if (level == levelCount - 1) {
            if (levelsUnlocked < levelCount - 1) {
                levelsUnlocked = levelCount - 1;
            }
            lastLevel = 0;
            next = 6;
        } else {
            lastLevel = level;
            if (levelsUnlocked < level + 1) {
                levelsUnlocked = level + 1;
            }
            next = 9;
        }
        setState(next);
    }

    static void showMessage(int id) {
        messageId = id;
        messageTimer = 20;
    }

    // Draws the map and the visible actors sorted by draw layer.
    private static void drawWorld(Graphics graphics) {
        // While shaking, the picture is moved by shakeOffset and the sign is flipped. The second
        // translate after drawing uses the flipped value and undoes the first, so the next frame
        // shakes the other way, until shakeCount runs out.
        if (shaking) {
            graphics.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
        }
        drawMap(graphics, cameraX, cameraY);
        int drawHead = -1;
        for (int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
            int layer = actors[slot].drawLayer;
            if (layer >= 0 && actors[slot].hasFlag(-2147483640)) {
                int after = drawHead;
                int before = -1;
                // Inserts into a list linked through drawNext, ascending by drawLayer. A new actor
                // goes before others of the same layer, so among equal layers the actors visited
                // later draw first. Actors with a negative layer, or for which
                // hasFlag(-2147483640) is false, are not drawn.
                for (; after >= 0 && actors[after].drawLayer < layer; after = drawNext[after]) {
                    before = after;
                }
                if (before < 0) {
                    drawHead = slot;
                } else {
                    drawNext[before] = slot;
                }
                drawNext[slot] = after;
            }
        }
        int current = drawHead;
        while (true) {
            iterNext = current;
            if (iterNext < 0) {
                break;
            }
            actors[iterNext].draw(graphics);
            current = drawNext[iterNext];
        }
        if (shaking) {
            graphics.translate(0, shakeOffset);
            if (shakeCount-- == 0) {
                shaking = false;
            }
            needsRedraw = true;
        }
    }

    static void setFocus(int x, int y) {
        focusX = x;
        focusY = y;
    }

    /**
     * Aims the 176x202 view so the focus sits at (88, 101) in it, clamped to layer 1's size.
     * Smooth mode caps the larger axis at 30 pixels, keeps the direction and moves half. Example:
     * a gap of (100, 20) becomes (30, 5), and the camera moves (15, 2).
     */
    private static void updateCamera(boolean smooth) {
        int targetX;
        if ((targetX = focusX - 88) < 0) {
            targetX = 0;
        }
        if (targetX >= layerPixelWidth[1] - 176) {
            targetX = layerPixelWidth[1] - 176 - 1;
        }
        int targetY;
        if ((targetY = focusY - 101) < 0) {
            targetY = 0;
        }
        if (targetY >= layerPixelHeight[1] - 202) {
            targetY = layerPixelHeight[1] - 202 - 1;
        }
        if (smooth) {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int ax = dx >= 0 ? dx : -dx;
            int ay = dy >= 0 ? dy : -dy;
            if (ax > ay) {
                if (ax > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (ax < ay && ay > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            cameraX += dx / 2;
            cameraY += dy / 2;
        } else {
            // Snapping also moves the focus onto the clamped target, so the next smooth call
            // starts from a matching point.
            cameraX = targetX;
            cameraY = targetY;
            focusX = targetX + 88;
            focusY = targetY + 101;
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 176);
        viewRect[3] = (short) (cameraY + 202);
    }

    /**
     * Returns the first script whose actor list contains actorId, or -1 if there is none.
     */
    static int findScript(int actorId) {
        for (int script = 0; script < scriptCount; script++) {
            for (int slot = 0; slot < scriptActorCounts[script]; slot++) {
                if (scriptActorIds[script][slot] == actorId) {
                    return script;
                }
            }
        }
        return -1;
    }

    /**
     * Runs on the first tick of a script. It leaves timed mode and clears every active actor's
     * script slot. Then it gives the script's actors their slots, spawning them when needed, and
     * lets each take one step at once. Letterbox bars turn on when the script actor's key 16394
     * value is 0 or 3.
     */
    private static void startScript() {
        setTimedMode(false);
        for (int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
            actors[slot].scriptSlot = -1;
        }
        scriptStep = 0;
        scriptTicks = 0;
        for (int slot = 0; slot < scriptActorCounts[scriptIndex]; slot++) {
            Actor actor = getObjectActor(scriptActorIds[scriptIndex][slot]);
            actor.scriptSlot = slot;
            actor.scriptTimer = 0;
            actor.scriptUpdate();
        }
        if (hero.scriptSlot >= 0) {
            Hero.target = null;
        }
        dialogText = null;
        if (scriptActor.getValue((short) 16394) == 0 || scriptActor.getValue((short) 16394) == 3) {
            cinemaBars = true;
        }
    }

    /**
     * Stops the script and takes its object's actor out of scripted mode. If the hero took part,
     * it gets an animation matching its last action and its flags are reset.
     */
    static void endScript() {
        scriptIndex = -1;
        scriptStep = -1;
        short actorSlot;
        if ((actorSlot = objectActors[scriptObject]) >= 0) {
            actors[actorSlot].setScripted(false);
        }
        scriptObject = -1;
        scriptActor = null;
        cinemaBars = false;
        dialogText = null;
        if (hero.scriptSlot >= 0) {
            int action;
            if ((action = hero.action) == 1 || action == 2 || action == 3) {
                hero.setAnimation(action == 2 ? 1 : 0);
                hero.setAction(hero.idleAction);
                hero.refreshFrame();
            }
            if (action == 4 || action == 5) {
                hero.setAnimation(2);
                hero.refreshFrame();
            }
            if (action == 121) {
                hero.setAnimation(36);
                hero.refreshFrame();
            }
            hero.flags &= 0x300000ff;
            hero.setFlag(1107296256);
        }
        needsRedraw = true;
    }

    /**
     * Runs whole ticks without drawing until the script ends, so everything the script does still
     * happens.
     */
    private static void skipScript() {
        while (scriptIndex >= 0 && scriptStep >= 0) {
            update();
        }
    }

    static void setInputBlocked(boolean blocked) {
        inputBlocked = blocked;
    }

    /**
     * Switching on grants five Actor.addTimedBonus calls and repaints the HUD. Either way, layers
     * 0 and 1 get the matching tileset variant, and mapDirty makes the next update redraw the
     * whole map.
     */
    static void setTimedMode(boolean enabled) {
        if (timedMode == enabled) {
            return;
        }
        timedMode = enabled;
        timedTicks = 0;
        if (enabled) {
            for (int i = 0; i < 5; i++) {
                Actor.addTimedBonus();
            }
            needsRedraw = true;
        }
        for (int layer = 0; layer < 2; layer++) {
            int variant = enabled ? 1 : level != 5 && level != 6 ? 0 : 2;
            tilesetImages[layer] = tilesetVariants[layer][variant];
        }
        mapDirty = true;
    }

    /**
     * Takes the head of the free list and lets Actor.init accept or refuse the object. On success
     * the slot is pushed onto the active list and recorded for the object. Returns null when all
     * 50 slots are in use or init refuses; a negative object gives an actor tied to no record.
     */
    static Actor spawnActor(int object, boolean persistent) {
        short slot;
        if ((slot = (short) freeHead) < 0) {
            return null;
        }
        if (actors[slot].init(slot, object, persistent)) {
            if (object >= 0) {
                objectActors[object] = slot;
            }
            freeHead = nextActor[slot];
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }
            nextActor[slot] = activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = slot;
            }
            activeHead = slot;
            activeCount++;
            return actors[slot];
        }
        return null;
    }

    /**
     * Asks the actor to release. If it agrees, the slot is unlinked from the active list, pushed
     * onto the free list, and its object is marked as having no actor. If release refuses, null is
     * returned and everything stays linked.
     */
    static Actor removeActor(int slot) {
        int object = actors[slot].objectIndex;
        if (actors[slot].release()) {
            if (object >= 0) {
                objectActors[object] = -1;
            }
            if (prevActor[slot] >= 0) {
                nextActor[prevActor[slot]] = nextActor[slot];
            } else {
                activeHead = nextActor[slot];
            }
            if (nextActor[slot] >= 0) {
                prevActor[nextActor[slot]] = prevActor[slot];
            }
            prevActor[slot] = -1;
            nextActor[slot] = freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = (short) slot;
            }
            freeHead = (short) slot;
            activeCount--;
            return actors[slot];
        }
        return null;
    }

    /**
     * Spawns a persistent actor for the object when it has none, so callers get one whenever a
     * slot is free.
     */
    static Actor getObjectActor(int object) {
        if (objectActors[object] < 0) {
            Actor actor = spawnActor(object, true);
            actor.activate();
        }
        return actors[objectActors[object]];
    }

    static short[] getObjectRect(int object, short[] rect) {
        System.arraycopy(objectData, objectOffsets[object] + 6, rect, 0, 4);
        return rect;
    }

    /**
     * Keys with bit 0x4000 address a word of the object record, indexed by their low 8 bits, so
     * 16385 is word 1, the flags. Other keys address the values of the object's current actor,
     * which must exist.
     */
    private static void setObjectValue(int object, short key, int value) {
        short[] target;
        int index;
        if ((key & 0x4000) == 16384) {
            target = objectData;
            index = (key & 0xff) + objectOffsets[object];
        } else {
            target = actors[objectActors[object]].values;
            index = key & 0xff;
        }
        target[index] = (short) value;
    }

    // Bit mask of the 256-pixel map cells covered by a rectangle.
    static long cellMask(short[] rect) {
        // Cells are 256-pixel squares of layer 1, numbered row by row; bit row * columns + column
        // is set for each cell the rectangle touches. Example: in a map 1024 pixels wide there are
        // 4 columns, and x 300 to 600 in row 0 sets bits 1 and 2, mask 6. The grid must fit in 64
        // cells, since Java reduces long shift counts modulo 64.
        long mask = 0L;
        int maxX = layerPixelWidth[1] - 1 >> 8;
        int maxY = layerPixelHeight[1] - 1 >> 8;
        int right;
        if ((right = rect[2] >> 8) > maxX) {
            right = maxX;
        }
        int bottom;
        if ((bottom = rect[3] >> 8) > maxY) {
            bottom = maxY;
        }
        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }
        int stride = maxX + 1;
        long rowBit = 1L << top * stride;
        for (; top <= bottom; top++) {
            for (int x = left; x <= right; x++) {
                mask |= rowBit << x;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    private static void createMapBuffer() {
        bufferWidth = 192;
        bufferHeight = 224;
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        mapGraphics = mapBuffer.getGraphics();
    }

    private static void clearMap() {
        layerCols = null;
        layerRows = null;
        layerPixelWidth = null;
        layerPixelHeight = null;
        layerTiles = null;
        tilesetCols = null;
        layerTilesets = null;
        tilesetData = null;
        tilesetImages = null;
        tilesetVariants = null;
        tilesetDecoders = null;
    }

    // Redraws the tiles that scrolled into the wrap-around map buffer.
    private static void scrollMap(int x, int y, boolean full) {
        // The buffer holds 12 columns and 14 rows of tiles, and tile (col, row) lives at (col * 16
        // mod 192, row * 16 mod 224). A full draw fills the whole range. Otherwise only the
        // columns or rows that entered the range since the last call are drawn, since the rest are
        // still in place.
        int left = x / 16;
        int right = left + 11;
        int top = y / 16;
        int bottom = top + 12 + 1;
        if (full) {
            drawTiles(left, top, right, bottom);
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
        }
        if (tileLeft != left || tileRight != right) {
            int from;
            int to;
            // Example: moving right from columns 3–14 to 4–15 draws only column 15, over the new
            // row range.
            if (tileLeft < left) {
                from = tileRight + 1;
                to = right;
            } else {
                from = left;
                to = tileLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if (tileTop != top || tileBottom != bottom) {
            int from;
            int to;
            if (tileTop < top) {
                from = tileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = tileTop - 1;
            }
            drawTiles(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
    }

    /**
     * Copies the 176x202 view out of the wrap-around buffer. Where the view crosses the buffer's
     * right or bottom edge, the copy splits into two or four clipped blits. Example: x 180 gives
     * srcX 180 and endX 164, so 12 columns come from 180–191 and 164 columns from 0–163.
     */
    private static void drawMap(Graphics graphics, int x, int y) {
        if (!mapVisible) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 202);
            graphics.fillRect(0, 0, 176, 202);
            return;
        }
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int endX = (x + 176) % bufferWidth;
        int endY = (y + 202) % bufferHeight;
        if (endX > srcX) {
            if (endY > srcY) {
                blitBuffer(graphics, srcX, srcY, 176, 202, 0, 0);
            } else {
                blitBuffer(graphics, srcX, srcY, 176, 202 - endY, 0, 0);
                blitBuffer(graphics, srcX, 0, 176, endY, 0, 202 - endY);
            }
        } else if (endY > srcY) {
            blitBuffer(graphics, srcX, srcY, 176 - endX, 202, 0, 0);
            blitBuffer(graphics, 0, srcY, endX, 202, 176 - endX, 0);
        } else {
            blitBuffer(graphics, srcX, srcY, 176 - endX, 202 - endY, 0, 0);
            blitBuffer(graphics, srcX, 0, 176 - endX, endY, 0, 202 - endY);
            blitBuffer(graphics, 0, srcY, endX, 202 - endY, 176 - endX, 0);
            blitBuffer(graphics, 0, 0, endX, endY, 176 - endX, 202 - endY);
        }
    }

    /**
     * Clamps the range to layer 0's size and draws each cell at its wrap-around buffer position,
     * clipped to 16x16, stacking every layer except 2 and 3. In each cell byte, low 7 bits of 127
     * mean empty, and bit 0x80 selects transform 2, Sprite.TRANS_MIRROR.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerCols[0]) {
            right = layerCols[0] - 1;
        }
        if (bottom >= layerRows[0]) {
            bottom = layerRows[0] - 1;
        }
        int bufY = top * 16 % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int bufX = left * 16 % bufferWidth;
            for (int col = left; col <= right; col++) {
                mapGraphics.setClip(bufX, bufY, 16, 16);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer != 2 && layer != 3) {
                        int cell = layerTiles[layer][layerCols[layer] * row + col] & 0xff;
                        int transform = 0;
                        if ((cell & 0x80) != 0) {
                            transform = 2;
                        }
                        int tile;
                        if ((tile = cell & 0x7f) != 127) {
                            int tileY = tile / tilesetCols[layer] * 16;
                            int tileX = tile % tilesetCols[layer] * 16;
                            // Untransformed tiles are drawn by offsetting the whole tileset image
                            // so the clip shows only the wanted tile; mirrored tiles use
                            // drawRegion.
                            if (transform == 0) {
                                mapGraphics.drawImage(tilesetImages[layer], bufX - tileX, bufY - tileY, 20);
                            } else {
                                mapGraphics.drawRegion(tilesetImages[layer], tileX, tileY, 16, 16, transform, bufX, bufY, 20);
                            }
                        }
                    }
                }
                bufX += 16;
                if (bufX >= bufferWidth) {
                    bufX -= bufferWidth;
                }
            }
            bufY += 16;
            if (bufY >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
    }

    /**
     * Draws mapBuffer shifted so that buffer point (srcX, srcY) lands at (dstX, dstY), clipped to
     * the target rectangle.
     */
    private static void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 20);
    }

    static void setMoveActor(Actor actor) {
        moveActor = actor;
    }

    /**
     * Applies the push that Actor.collide reports for moveActor's rectangle 1, then clears the
     * position's low 8 bits, its fraction in 8.8 fixed point. Hits are then checked at the
     * corrected rectangle. Always returns 0.
     */
    static int moveActorWithCollision() {
        moveActor.getRect(1, Actor.collisionRect);
        Actor.collide(null, Actor.collisionRect, true);
        if (Actor.pushX != 0) {
            moveActor.posX += Actor.pushX;
            moveActor.posX &= ~0xff;
        }
        if (Actor.pushY != 0) {
            moveActor.posY += Actor.pushY;
            moveActor.posY &= ~0xff;
        }
        moveActor.getRect(1, Actor.collisionRect);
        Actor.checkHits(Actor.collisionRect, moveActor.hitMask());
        return 0;
    }

    // Index of the first layer that uses the same tileset.
    private static int findSharedLayer(int layer) {
        int other;
        // Returns layer itself when no earlier layer uses its tileset.
        for (other = 0; other < layer && layerTilesets[other] != layerTilesets[layer]; other++) {}
        return other;
    }

    /**
     * Thirty sparks radiate from (x, y), each with a random direction of length 768 and a life of
     * up to 15. Its distance is life * direction >> 8, so a spark starts up to 45 pixels out,
     * moves inward as its life falls, and respawns at 15 when life runs out. Each spark is a line
     * half again as long as its offset.
     */
    private static void drawSparks(Graphics graphics, int x, int y) {
        if (sparksReady == 0) {
            sparksReady = 1;
            for (int i = 0; i < 30; i++) {
                int angle = Math.abs(random.nextInt()) % 256;
                sparkDx[i] = sin(768, angle);
                sparkDy[i] = cos(768, angle);
                sparkLife[i] = Math.abs(random.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; i++) {
            sparkLife[i]--;
            if (sparkLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 256;
                sparkDx[i] = sin(768, angle);
                sparkDy[i] = cos(768, angle);
                sparkLife[i] = 15;
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // Four shades, starting at white and each 0x111111 darker, draw groups of 7 or 8 sparks:
        // indexes 0–6, 7–14, 15–21 and 22–29.
        for (int shade = 0; shade < 4; shade++) {
            graphics.setColor(16777215 - 1118481 * shade);
            for (int i = shade * 30 / 4; i < (shade + 1) * 30 / 4; i++) {
                int life = sparkLife[i];
                int offsetX = life * sparkDx[i] >> 8;
                int offsetY = life * sparkDy[i] >> 8;
                graphics.drawLine(x + offsetX, y + offsetY, x + offsetX + (offsetX >> 1), y + offsetY + (offsetY >> 1));
            }
        }
    }

    /**
     * Reads the whole sound file into one array and creates a realized MIDI player from each
     * entry's slice; empty entries stay null. Any failure is ignored.
     */
    private static void loadSounds() {
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/sou")));
            readOffsets();
            players = new Player[entryCount];
            byte[] data = new byte[offsets[entryCount]];
            int[] soundOffsets = offsets;
            readBytes(data);
            setInput(null);
            System.gc();
            for (int i = 0; i < entryCount; i++) {
                int size;
                if ((size = soundOffsets[i + 1] - soundOffsets[i]) > 0) {
                    InputStream stream = new ByteArrayInputStream(data, soundOffsets[i], size);
                    players[i] = Manager.createPlayer(stream, "audio/midi");
                    players[i].realize();
                    stream.close();
                }
            }
            System.gc();
            currentSound = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Ids up to 6 follow the sound setting and higher ids follow the music setting. The last
     * started sound is stopped before another starts, so only one plays at a time.
     */
    static void playSound(int sound) {
        if (!GloftJ071.soundEnabled) {
            return;
        }
        if (sound <= 6) {
            if (!soundOn) {
                return;
            }
        } else if (!musicOn) {
            return;
        }
        // A sound already playing is not restarted.
        if (players[sound] != null && players[sound].getState() != Player.STARTED) {
            if (currentSound >= 0) {
                stopSound(currentSound);
            }
            currentSound = sound;
            try {
                players[sound].start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Missing players and player errors are ignored.
     */
    private static void stopSound(int sound) {
        try {
            if (players[sound] == null) {
                return;
            }
            if (players[sound].getState() == Player.STARTED) {
                players[sound].stop();
            }
            // Deallocating a prefetched player releases the audio resources.
            if (players[sound].getState() == Player.PREFETCHED) {
                players[sound].deallocate();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds the PNG in pngBuffer, creates the image and releases the buffer; any failure
     * returns null.
     */
    private static Image decodePng(byte[] data, int offset) {
        try {
            pngBuffer = null;
            buildPng(data, offset);
            Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
            pngBuffer = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // Variants share the pixels and use an alternate palette stored after the image data.
    private static Image decodeImage(byte[] data, int offset, int variant) throws Exception {
        if (variant <= 0) {
            return decodePng(data, offset);
        }
        readImageHeader(data, offset);
        int rowBytes = (pngWidth * pngDepth + 7) / 8;
        int pixelBytes = (rowBytes + 1) * pngHeight;
        byte[] savedPalette = new byte[paletteSize];
        System.arraycopy(data, offset + 4, savedPalette, 0, paletteSize);
        // Variant v's palette is read from offset 4 + pixel bytes + 16 + v * paletteSize and
        // copied over the main palette. The original is saved and put back after decoding, so data
        // is unchanged afterwards; decodePng catches its own errors, so the restore always runs.
        System.arraycopy(data, offset + 4 + pixelBytes + 16 + paletteSize * variant, data, offset + 4, paletteSize);
        Image image = decodePng(data, offset);
        System.arraycopy(savedPalette, 0, data, offset + 4, paletteSize);
        return image;
    }

    // Rebuilds a full PNG file from the packed header, palette and compressed pixels.
    private static void buildPng(byte[] data, int offset) {
        // Packed layout from offset: a 4-byte header word, the palette, the filtered pixel rows
        // with one filter byte each, the 4-byte Adler checksum, and 4 bytes copied as the IDAT
        // CRC.
        int pos = offset;
        readImageHeader(data, pos);
        int width = pngWidth;
        int height = pngHeight;
        computePngSize(width, height, pngDepth, paletteSize, hasTransparency);
        pos += 4;
        writePngHeader(data, width, height, pngDepth, paletteSize, pos, hasTransparency, dataLength);
        int pixels = pos + paletteSize;
        System.arraycopy(data, pixels, pngBuffer, pngPos, dataLength);
        writePngEnd(dataLength, data, pixels + dataLength);
    }

    /**
     * Writes everything before the pixel bytes into a new pngBuffer sized by computePngSize, which
     * must run first. The IHDR and PLTE CRCs are computed here; offsets 12 and 37 are where their
     * type fields begin, after the 8-byte signature and the 25-byte IHDR chunk.
     */
    private static void writePngHeader(byte[] data, int width, int height, int depth, int paletteBytes, int paletteOffset,
            int transparency, int pixelBytes) {
        pngBuffer = new byte[pngSize];
        pngPos = 0;
        // PNG signature
        writeBytes(-1991225785, 4);
        writeBytes(218765834, 4);
        // IHDR chunk, colour type 3 (indexed)
        writeBytes(13, 4);
        writeBytes(1229472850, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(depth, 1);
        // These 4 bytes hold the colour type followed by zero compression, filter and interlace
        // bytes.
        writeBytes(50331648, 4);
        writeBytes(crc32(-1, pngBuffer, 12, 17), 4);
        // PLTE chunk
        writeBytes(paletteBytes, 4);
        writeBytes(1347179589, 4);
        System.arraycopy(data, paletteOffset, pngBuffer, pngPos, paletteBytes);
        pngPos += paletteBytes;
        writeBytes(crc32(-1, pngBuffer, 37, paletteBytes + 4), 4);
        if (transparency != 0) {
            writeTrns(1);
        }
        // IDAT chunk with a zlib header and a single stored block
        writeBytes(11 + pixelBytes, 4);
        writeBytes(1229209940, 4);
        writeBytes(7904257, 3);
        // A stored deflate block carries LEN as two little-endian bytes, followed by its one's
        // complement NLEN; the byte swap builds that order. Example: 272 pixel bytes (0x0110) are
        // written as 0x10, 0x01. A stored block can hold at most 65535 bytes.
        int length = (pixelBytes << 8 | pixelBytes >> 8 & 0xff) & 0xffff;
        writeBytes(length, 2);
        writeBytes(~length, 2);
    }

    /**
     * buildPng already copied the pixel bytes in, so the position only skips over them. The
     * checksum, the IDAT CRC and the fixed IEND chunk follow.
     */
    private static void writePngEnd(int pixelBytes, byte[] data, int pos) {
        int adler = readBigEndian(data, pos, 4);
        pngPos += pixelBytes;
        writeBytes(adler, 4);
        writeBytes(readBigEndian(data, pos + 4, 4), 4);
        // IEND chunk
        writeBytes(0, 4);
        writeBytes(1229278788, 4);
        writeBytes(-1371381630, 4);
    }

    /**
     * The 32-bit header packs bit 30 as transparency, bits 26–29 as bit depth, 17–25 as width,
     * 8–16 as height, and 0–7 as palette entries minus one. Example: 16 colours give a 48-byte
     * palette.
     */
    private static void readImageHeader(byte[] data, int offset) {
        int header = readBigEndian(data, offset, 4);
        hasTransparency = header >> 30 & 1;
        pngDepth = header >> 26 & 0xf;
        paletteSize = ((header & 0xff) + 1) * 3;
        pngHeight = header >> 8 & 0x1ff;
        pngWidth = header >> 17 & 0x1ff;
    }

    /**
     * Each row takes its packed pixel bytes plus one filter byte. Example: width 32 at depth 4
     * gives 16-byte rows, and 16 rows make 17 * 16 = 272 data bytes. With a 48-byte palette and no
     * tRNS, the file is 33 + 60 + 295 + 12 = 400 bytes.
     */
    private static int computePngSize(int width, int height, int depth, int paletteBytes, int transparency) {
        int rowBytes = (width * depth + 7) / 8;
        trnsLength = transparency == 0 ? 0 : 13;
        dataLength = (rowBytes + 1) * height;
        pngSize = 33 + (paletteBytes + 12) + trnsLength + (dataLength + 11 + 12) + 12;
        pngHeaderSize = 33 + paletteBytes + 12 + trnsLength + 4;
        return rowBytes;
    }

    /**
     * Writes the low count bytes of value, most significant first.
     */
    private static void writeBytes(int value, int count) {
        for (; count > 0; count--) {
            pngBuffer[pngPos++] = (byte) (value >> (count - 1) * 8);
        }
    }

    /**
     * Table-driven CRC-32 as PNG uses it; callers seed it with -1 and the result comes back
     * inverted.
     */
    private static int crc32(int seed, byte[] buffer, int offset, int length) {
        int crc = seed;
        buildCrcTable();
        for (int i = 0; i < length; i++) {
            // Same as crc >>> 8: for a negative crc the sign bit is cleared before the shift and
            // put back as bit 23.
            int shifted = crc >= 0 ? crc >> 8 : (crc ^ 0x80000000) >> 8 | 0x800000;
            int index = (crc ^ buffer[offset + i]) & 0xff;
            crc = crcTable[index] ^ shifted;
        }
        return ~crc;
    }

    // tRNS chunk: every palette entry opaque except the last one.
    private static void writeTrns(int count) {
        // With count 1, as writePngHeader passes, the chunk holds a single alpha of 0 for palette
        // index 0, and PNG treats entries past the chunk as opaque. The chunk's 13 bytes match
        // trnsLength.
        writeBytes(count, 4);
        int chunkStart = pngPos;
        writeBytes(1951551059, 4);
        for (int i = 0; i < count - 1; i++) {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crc32(-1, pngBuffer, chunkStart, count + 4), 4);
    }

    private static int readBigEndian(byte[] data, int offset, int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            result = result << 8 | data[offset + i] & 0xff;
        }
        return result;
    }

    /**
     * Built once, on first use, with the reflected polynomial 0xedb88320.
     */
    private static void buildCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int k = 0; k < 8; k++) {
                // value >> 1 with the sign bit cleared equals value >>> 1.
                value = (value & 1) != 0 ? 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000)
                        : value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
            }
            crcTable[n] = value;
        }
    }

    // Reads an LZMA-compressed resource and returns a stream over the unpacked data.
    private static DataInputStream openCompressed(String path, int maxSize) {
        // The compressed resource must fit in maxSize bytes, and only the bytes returned by this
        // single read are unpacked. Returns a stream over lzOutput, or null on any failure.
        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            byte[] buffer = new byte[maxSize];
            byte[] data = new byte[stream.read(buffer)];
            System.arraycopy(buffer, 0, data, 0, data.length);
            stream.close();
            System.gc();
            lzmaUnpack(data);
            System.gc();
            return new DataInputStream(new ByteArrayInputStream(lzOutput));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Past the end of the input it returns 255 instead of failing.
     */
    private static int rcNextByte() {
        if (rcPos == rcLength) {
            return 255;
        }
        return rcInput[rcPos++] & 0xff;
    }

    /**
     * Starts the range decoder with the full 32-bit range and the first 5 input bytes as the code.
     */
    private static void rcInit(byte[] data, int length) {
        rcInput = data;
        rcLength = length;
        rcPos = 0;
        rcCode = 0L;
        rcRange = 4294967295L;
        for (int i = 0; i < 5; i++) {
            rcCode = rcCode << 8 | rcNextByte();
        }
    }

    /**
     * Splits the range by the 11-bit probability of a 0. A 0 moves that probability 1/32 of the
     * way toward 2048, and a 1 moves it down by 1/32 of itself. When the range drops below 2^24,
     * one more byte is shifted in.
     */
    private static int rcDecodeBit(int probIndex) {
        long bound = (rcRange >> 11) * rcProbs[probIndex];
        if (rcCode < bound) {
            rcRange = bound;
            int delta = 2048 - rcProbs[probIndex];
            rcProbs[probIndex] += delta >> 5;
            if (rcRange < 16777216L) {
                rcCode = rcCode << 8 | rcNextByte();
                rcRange <<= 8;
            }
            return 0;
        }
        rcRange -= bound;
        rcCode -= bound;
        rcProbs[probIndex] -= rcProbs[probIndex] >> 5;
        if (rcRange < 16777216L) {
            rcCode = rcCode << 8 | rcNextByte();
            rcRange <<= 8;
        }
        return 1;
    }

    /**
     * Literal decoding right after a match. Each bit uses the probability set picked by the
     * matching bit of the byte at rep0, until a bit differs; the plain literal tree then finishes.
     * Returns 256 to 511, and callers keep the low 8 bits.
     */
    private static int decodeMatched(int base, byte match) {
        int symbol = 1;
        do {
            int matchBit = match >> 7 & 1;
            match <<= 1;
            int bit = rcDecodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | rcDecodeBit(base + symbol)) {}
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Eight bits down a 256-node tree starting at symbol 1; the result is 256 plus the byte.
     */
    private static int decodeLiteral(int base) {
        int symbol = 1;
        while ((symbol = symbol << 1 | rcDecodeBit(base + symbol)) < 256) {}
        return symbol;
    }

    /**
     * Reads bits most significant first through a probability tree; subtracting 1 << bits removes
     * the leading 1. Example: bits 3 reading 1, 0, 1 gives 13 - 8 = 5.
     */
    private static int decodeBitTree(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + rcDecodeBit(base + symbol);
        }
        return symbol - (1 << bits);
    }

    /**
     * Returns the length minus 2. A first 0 bit picks a 3-bit value 0–7 per posState, the next
     * choice gives 8–15, and otherwise it is 16 plus 8 bits, up to 271.
     */
    private static int decodeLength(int base, int posState) {
        if (rcDecodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (rcDecodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Same tree walk as decodeBitTree, but the bits form the result least significant first.
     */
    private static int decodeReverse(int base, int bits) {
        int index = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = rcDecodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Reads bits at a fixed probability of one half by halving the range. Works on local copies
     * that are written back at the end.
     */
    private static int decodeDirect(int bits) {
        long range = rcRange;
        long code = rcCode;
        int result = 0;
        for (int i = bits; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | rcNextByte();
            }
        }
        rcRange = range;
        rcCode = code;
        return result;
    }

    /**
     * LZMA decoding into lzOutput until outSize bytes. Each step decodes a literal, a single byte
     * repeated from rep0, a repeat of one of the last four distances, or a new match.
     * Probabilities start at index 0 for match flags, 192–228 for repeat choices, 240 for short
     * repeats, 432 for distance slots, 688 and 802 for distance bits, 818 and 1332 for lengths,
     * and 1846 for literals, 768 per context.
     */
    private static void lzmaDecode(int probsSize, int lc, int lp, int pb, byte[] data, int outSize) {
        int length = data.length;
        int probCount = 1846 + (768 << lc + lp);
        short[] probs = rcProbs;
        int lzState = 0;
        int afterMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int pos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        // Returns without output when the caller's table is too small for this lc and lp.
        if (probsSize < probCount * 2) {
            return;
        }
        for (int i = 0; i < probCount; i++) {
            probs[i] = 1024;
        }
        rcInit(data, length);
        while (pos < outSize) {
            int posState = pos & posMask;
            if (rcDecodeBit(0 + (lzState << 4) + posState) == 0) {
                // The top lc bits of the previous byte and the low lp bits of the position pick
                // one 768-entry literal block. Example: lc 3, lp 0 and previous byte 0xA0 pick
                // block 5.
                int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // After a literal the state falls back toward 0: below 4 it becomes 0, 4 to 9 lose
                // 3, and 10 and 11 lose 6.
                if (lzState < 4) {
                    lzState = 0;
                } else if (lzState < 10) {
                    lzState -= 3;
                } else {
                    lzState -= 6;
                }
                if (afterMatch != 0) {
                    prevByte = decodeMatched(literalBase, lzOutput[pos - rep0]) & 0xff;
                    afterMatch = 0;
                } else {
                    prevByte = decodeLiteral(literalBase) & 0xff;
                }
                lzOutput[pos++] = (byte) prevByte;
                continue;
            }
            afterMatch = 1;
            int len;
            if (rcDecodeBit(192 + lzState) == 1) {
                if (rcDecodeBit(204 + lzState) == 0) {
                    // A 0 here is a short repeat: one byte copied from distance rep0.
                    if (rcDecodeBit(240 + (lzState << 4) + posState) == 0) {
                        lzState = lzState < 7 ? 9 : 11;
                        prevByte = lzOutput[pos - rep0] & 0xff;
                        lzOutput[pos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // Using rep1, rep2 or rep3 moves that distance to the front and shifts the
                    // ones before it back.
                    int distance;
                    if (rcDecodeBit(216 + lzState) == 0) {
                        distance = rep1;
                    } else {
                        if (rcDecodeBit(228 + lzState) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                lzState = lzState < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                lzState = lzState < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // The distance slot comes from a 6-bit tree chosen by the decoded length, where
                // values 3 and up share one tree. Slots 0–3 are the distance itself; a larger slot
                // gives (2 or 3) << directBits plus extra bits. Example: slot 6 has base 8 and 2
                // extra bits, distances 8–11. Slots 14 and up read direct bits, then 4 aligned
                // bits.
                int slot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                int distance;
                if (slot >= 4) {
                    int directBits = (slot >> 1) - 1;
                    int base = (2 | slot & 1) << directBits;
                    distance = slot < 14 ? base + decodeReverse(688 + base - slot - 1, directBits)
                            : base + (decodeDirect(directBits - 4) << 4) + decodeReverse(802, 4);
                } else {
                    distance = slot;
                }
                rep0 = distance;
                // rep0 is kept as distance + 1, the number of bytes back to copy from, and must
                // not exceed the bytes already written.
                rep0++;
            }
            // Match lengths start at 2, and the copy stops at outSize even if the match would run
            // past it.
            len += 2;
            do {
                prevByte = lzOutput[pos - rep0] & 0xff;
                lzOutput[pos++] = (byte) prevByte;
            } while (--len > 0 && pos < outSize);
        }
    }

    // Unpacks LZMA data with a 13-byte header (properties, then the unpacked size).
    private static void lzmaUnpack(byte[] data) throws Exception {
        byte[] header = new byte[13];
        byte[] packed = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, packed, 0, packed.length);
        int[] properties = new int[5];
        for (int i = 0; i < 5; i++) {
            properties[i] = header[i] & 0xff;
        }
        int outSize = 0;
        // The size is read as 4 little-endian bytes from header bytes 5 to 8; header bytes 9 to 12
        // are ignored.
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        int props = properties[0];
        int pb = 0;
        // The properties byte encodes (pb * 5 + lp) * 9 + lc. Example: 93 gives pb 2, lp 0 and lc
        // 3.
        for (; props >= 45; props -= 45) {
            pb++;
        }
        int lp = 0;
        for (; props >= 9; props -= 9) {
            lp++;
        }
        int lc = props;
        int probCount = 1846 + (768 << lc + lp);
        lzOutput = new byte[outSize];
        // The table is sized exactly, so lzmaDecode's size check passes. Afterwards rcProbs and
        // the input are dropped, leaving only lzOutput in memory.
        rcProbs = new short[probCount];
        lzmaDecode(probCount * 2, lc, lp, pb, packed, outSize);
        rcProbs = null;
        rcInput = null;
        System.gc();
    }
}
