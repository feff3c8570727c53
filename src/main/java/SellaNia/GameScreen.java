/*
 * Runs a menu front end on a MIDP GameCanvas. A worker thread runs run(), which first loads fonts,
 * images and strings from the packed "/d1" archive and then repaints about every 100 ms until
 * stopped. Each paint calls dispatchState(), which turns the key bitmasks gathered by the key
 * callbacks into one-frame edges and runs the handler for the current state value, drawing into
 * the midlet's back buffer before that buffer is copied to the screen. Handlers change screens
 * only by assigning shared fields such as state, returnState, menuIndex, selectedIndex and
 * needsRedraw. Those fields carry the flow from intro animation, sound question and splash to the
 * game list, slideshow, option panels and the hand-off to a chosen game or a store URL. Any
 * handler that draws text depends on loadResources having filled textFont and the string table
 * first.
 */
package SellaNia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas whose fields hold all screen, input and resource state; the run() thread drives frames
 * while the platform calls the key and visibility callbacks on its own thread.
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Rows of the game list; the row order matches menuIndex cases 0..3 in updateLaunchScreen and
     * openStoreUrl, and updateGameList wraps selection at index 3, so the length is tied to those
     * switches.
     */
    String[] gameTitles = {"Real Football", "Paris Hilton", "Prince of Persia", "Asphalt 3"};
    String selectGameText = "Seleccione un juego";
    private boolean optionsFromList;
    /**
     * One icon per list row, loaded from resources "/0" to "/3"; stays null when screenshots are
     * disabled, and the list then draws titles without icons.
     */
    Image[] itemIcons;
    SplashMenu menu = null;
    /**
     * Passed unchanged, with reviews and the two prompts below, to the SplashMenu built in
     * startMenu.
     */
    String[] urlKeys = {"BBRK", "TRMA", "BRBO"};
    String[] reviews = {"\"Un juego excelente\" 8.5/10 Gamespot", "¡Rueda y sortea los peligros de la isla!", "¿Quieres estimular tus neuronas?", "5 PARA^DESCARGARLO!", "5 PARA^DESCARGARLO!"};
    String downloadPrompt = "PRESIONE 5^PARA DESCARGARLO!";
    String visitPrompt = "5 PARA VISITAR!";
    String moreLabel = "Mas";
    
    /**
     * Static; run() calls exitApp after its loop ends only when this was set, which openStoreUrl
     * does before handing the URL to the platform.
     */
    public static boolean exitRequested = false;
    /**
     * Set to an anchor value around several spriteSheet.drawFrame calls and put back to 0 right
     * after each one.
     */
    static int textAnchor;
    Image cornerImage = null;

    /* Menu selection */
    boolean exitSelected = false;
    /**
     * Highlighted row, shared by the option panels (0..2) and the game list (0..3); entering an
     * option panel resets it to 0, so returning to the list always starts on the first row.
     */
    int selectedIndex = 0;

    /* Main loop and state */
    boolean initialized = false;
    boolean splashDone = false;
    /**
     * Starts true so the first activate() performs setCurrent; while paused, run() skips
     * repainting but keeps its frame timing.
     */
    boolean paused = true;
    /**
     * Ends run()'s loop; set by stop() and by openStoreUrl.
     */
    boolean stopped = false;

    /**
     * Drawing target for every handler; it paints into backBuffer, which paint() copies to the
     * real screen.
     */
    Graphics graphics;
    Image backBuffer;

    /**
     * Start time of the current frame; run() measures the 100 ms frame period and the elapsed
     * total from it.
     */
    long lastTime = System.currentTimeMillis();
    GloftJ071 midlet;

    /**
     * Screen code read by dispatchState: 0 sound question, 1 intro, 2 title slideshow, 3 ad, 4/7
     * transition, 5 splash, 8 launch, 9 wait, 10/11/12 option panels, 14 exit prompt, 15 credits,
     * 16/17 promo menu, 18 game list.
     */
    int state = 1;
    /**
     * State the exit prompt (14) restores when it is dismissed; each panel that opens the prompt
     * stores its own state here first.
     */
    int returnState;

    /* Intro animation variables */
    Random random = new Random();
    /**
     * Per-state frame counter; each handler resets or cycles it, so its meaning depends on the
     * current state.
     */
    int stateTimer = 0;
    /**
     * Side-shot offset; it moves by scrollDir each title frame and bounces between -1 and 6.
     */
    int scrollX = 0;
    int scrollDir = 1;

    /* Background and sprite resources */
    SpriteFont shotSprite = null;
    SpriteFont textFont = null;
    Image splashImage;
    Image[] slideImages = new Image[4];
    SpriteFont spriteSheet;
    Image leftShot; 
    Image rightShot;
    Image overlayImage;

    /* Intro effect state */
    int animStep = -1;
    /**
     * One colour per curtain segment; drawCurtain uses only the first `colors` entries, at most
     * eight here.
     */
    int[] palette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Eight segments times twenty rows times two ends equals 320 entries, stored as pairs of left
     * inset and right inset.
     */
    int[] curtainPoints = new int[320];

    /* Resource archive state */
    int archiveCount;
    /**
     * Streaming mode only: index of the next entry the stream is positioned at, so reads can only
     * move forward.
     */
    int archivePos;
    int[] archiveOffsets;
    /**
     * Cached entry bytes in cached mode; null in streaming mode, which is how readEntry tells the
     * two apart.
     */
    byte[][] archiveEntries;
    InputStream archiveStream;

    /* String table */
    private byte[] textData;
    /**
     * End offset of each string, one past its terminator, so string i starts at textOffsets[i -
     * 1].
     */
    private short[] textOffsets;

    /* Input state */
    int prevKeys;
    /**
     * Keys newly pressed this frame; handlers read only this.
     */
    int edgeKeys;
    /**
     * Keys currently down as set by the callbacks; keyPressed replaces it, so presses leave at
     * most one bit set.
     */
    int heldKeys;
    /**
     * Releases noted before any frame saw the press; dispatchState clears them from heldKeys after
     * one edge.
     */
    int releasedKeys;
    /**
     * While above zero, keyPressed and keyRepeated ignore input.
     */
    int inputLock;

    /* Menu selection variables */
    int menuIndex = 0;
    /**
     * Set by any handler that needs its next screen fully redrawn; static screens draw only while
     * it is true.
     */
    boolean needsRedraw = true;
    /**
     * Milliseconds added up by run(); the sound question resets it to 0.
     */
    int elapsed;
    /**
     * Countdowns set by updateTitle; when one reaches 0 the slideshow steps left or right.
     */
    int leftHold;
    int rightHold;

    /* Static assets */
    static Image menuBackground = null;
    /**
     * Static frame count during which the ad screen ignores its keys; it is never reset, so only
     * the first 50 ad frames of the run are locked.
     */
    static int introTimer = 50;
    /**
     * Static pre-rendered full screens; prepareBackgrounds fills empty slots only, so the images
     * outlive a GameScreen instance.
     */
    public static Image[] backgroundImages = new Image[2];

    /**
     * Takes the midlet's back buffer and its Graphics; loadResources fetches both again before the
     * first frame.
     */
    GameScreen(GloftJ071 game) {
        super(false);
        setFullScreenMode(true);
        midlet = game;
        graphics = game.getBufferGraphics();
        backBuffer = game.getBuffer();
        // activate() shows the canvas: a second setCurrent of the same canvas, queued before the
        // first has landed, makes the emulator hide it again.
    }

    /* Exit confirmation panel: left soft key quits, back returns */
    private void showPromptPanel() {
        // Redrawn every frame in state 14 over the band clipped to y 100..155, so it overlays
        // whatever screen opened it.
        needsRedraw = false;
        graphics.setClip(0, 100, 176, 55);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 100, 176, 54);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 100, 176, 100);
        graphics.drawLine(0, 154, 176, 154);
        graphics.setColor(0);
        graphics.fillRect(88, 63, 100, 12);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(88, 63, 100, 12);
        textFont.drawString(graphics, getString(19), 88, 115, 17);
        textFont.drawString(graphics, getString(22), 2, 150, 36);
        textFont.drawString(graphics, getString(23), 174, 150, 40);
        // Left soft key (-6 mask) unloads resources and exits; the return skips the back test
        // below.
        if ((edgeKeys & 65536) != 0) {
            stop();
            midlet.exitApp();
            return;
        } else if ((edgeKeys & 32768) != 0 || (edgeKeys & 4194304) != 0) {
            state = returnState;
        }
    }

    /* Resume the canvas when it becomes visible again */
    public final void activate() {
        // setCurrent runs only while paused, so repeated activate calls do not queue a second
        // setCurrent.
        if (paused) {
            paused = false;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Clearing initialized makes the transition panel redraw in full once the canvas is shown
     * again.
     */
    protected final void hideNotify() {
        paused = true;
        initialized = false;
    }

    protected final void showNotify() {
        paused = false;
    }

    public final void pauseGame() {
        paused = true;
    }

    /**
     * Frees assets before stopped ends run()'s loop.
     */
    public final void stop() {
        unloadResources();
        stopped = true;
    }

    /* Load images and text for the menu flow */
    private void loadResources() {
        // Order matters: the string table and textFont must exist before prepareBackgrounds, which
        // draws text with both.
        System.out.println("LOADING ALL");
        backBuffer = midlet.getBuffer();
        graphics = midlet.getBufferGraphics();
        openArchive("/d1", true);
        try {
            // Entries 3 and 4 are the string data and its index; they are released once
            // initStrings holds the data array.
            initStrings(readEntry(3, false), readEntry(4, false));
            releaseEntry(3);
            releaseEntry(4);
            textFont = new SpriteFont();
            // charMap is assigned before load, the order the font setup here relies on.
            textFont.charMap = readEntry(1, false);
            textFont.load(readEntry(2, false), 0);
            textFont.prepare();
            spriteSheet = new SpriteFont();
            spriteSheet.load(readEntry(5, false), 0);
            byte[] data = readEntry(13, false);
            overlayImage = Image.createImage(data, 0, data.length);
            prepareBackgrounds();
            // Entries 0 and 6 to 12 and the four icons load only when screenshots are enabled;
            // otherwise those fields stay null and every draw of them is guarded.
            if (!GloftJ071.noScreenshots) {
                System.out.println("loading screenshots");
                shotSprite = new SpriteFont();
                shotSprite.load(readEntry(0, false), 0);
                byte[] leftData = readEntry(6, false);
                leftShot = Image.createImage(leftData, 0, leftData.length);
                byte[] rightData = readEntry(7, false);
                rightShot = Image.createImage(rightData, 0, rightData.length);
                byte[] cornerData = readEntry(8, false);
                cornerImage = Image.createImage(cornerData, 0, cornerData.length);
                byte[] r0 = readEntry(9, false);
                slideImages[0] = Image.createImage(r0, 0, r0.length);
                byte[] r1 = readEntry(10, false);
                slideImages[1] = Image.createImage(r1, 0, r1.length);
                byte[] r2 = readEntry(11, false);
                slideImages[2] = Image.createImage(r2, 0, r2.length);
                byte[] r3 = readEntry(12, false);
                slideImages[3] = Image.createImage(r3, 0, r3.length);
                itemIcons = new Image[4];
                for (int i = 0; i < itemIcons.length; i++) {
                    // Icons come from separate resources rather than from the archive.
                    itemIcons[i] = Image.createImage("/" + i);
                }
            }
            // Releasing only drops the archive's references; images already decoded and arrays
            // kept by a SpriteFont stay alive.
            for (int i = 0; i < 14; i++) {
                releaseEntry(i);
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading Images");
        }
        closeArchive();
    }

    /* Release image and text data */
    private void unloadResources() {
        // Nulls every loaded asset, including the static logo box, so the garbage collector can
        // reclaim them; backgroundImages stays filled.
        shotSprite = null;
        if (textFont != null) {
            textFont.charMap = null;
        }
        textFont = null;
        splashImage = null;
        cornerImage = null;
        slideImages = null;
        leftShot = null;
        rightShot = null;
        overlayImage = null;
        menuBackground = null;
        spriteSheet = null;
        System.gc();
    }

    /* Main game loop */
    public final void run() {
        // Loads everything on this thread before the first frame, so paint never runs handlers
        // without resources.
        loadResources();
        while (!stopped) {
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            try {
                // Sleeps in 10 ms steps until 100 ms have passed since lastTime; if a frame took
                // 130 ms, this loop sleeps no further, giving roughly ten frames per second.
                while (System.currentTimeMillis() - lastTime < 100L) {
                    Thread.sleep(10L);
                }
            } catch (Exception ignored) {}
            // Adds the whole frame time, render and wait included, before lastTime moves to now.
            elapsed += (int) (System.currentTimeMillis() - lastTime);
            lastTime = System.currentTimeMillis();
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {}
        }
        // Runs after the loop has ended, so exitApp follows the store request only when
        // openStoreUrl set the flag.
        if (exitRequested) {
            midlet.exitApp();
        }
    }

    /* Render current frame */
    public final void paint(Graphics g) {
        // A handler exception is logged and the back buffer is still copied, so the last drawn
        // image stays on screen.
        try {
            dispatchState();
        } catch (Exception e) {
            System.out.println("Exception " + e + " in paint");
        }
        g.drawImage(backBuffer, 0, 0, 0);
        System.gc();
    }

    /* Update logic based on current state */
    private void dispatchState() {
        // Edge is held and not seen before: pressing NUM5 gives held 32, released 32; the next
        // frame yields edge 32, prev 32, held 0; the frame after yields edge 0 and prev 0.
        edgeKeys = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        // A key released before this frame saw it was kept held for this one edge; it is dropped now.
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        // Unlisted values such as 6 and 13 draw nothing, leaving the back buffer unchanged.
        switch (state) {
            case 0:
                updateStartMenu();
                break;
            case 1:
                // Returns each frame until the intro reports done, then switches to the sound
                // question with a fresh timer.
                if (!runIntroFrame()) {
                    return;
                }
                state = 0;
                stateTimer = 0;
                break;
            case 2:
                updateTitle();
                break;
            case 3:
                updateAdScreen();
                break;
            case 4:
                beginTransition();
                break;
            case 5:
                updateLogoSplash();
                break;
            case 7:
                initialized = false;
                updateTransitionIn();
                break;
            case 8:
                updateLaunchScreen();
                break;
            case 9:
                // Leaving the splash frees its image here, the first frame of state 9.
                if (splashImage != null) {
                    splashImage = null;
                    System.gc();
                }
                initialized = false;
                updateWaitScreen();
                break;
            case 10:
                updateOptionsMenu();
                break;
            case 11:
                updateToggleMenu();
                break;
            case 12:
                updateTransitionMenu();
                break;
            case 14:
                showPromptPanel();
                break;
            case 15:
                updateCreditsScreen();
                break;
            case 16:
                startMenu();
                break;
            case 17:
                // Maps edges to a menu code: 3 for NUM2, NUM4, -1 or -3; 4 for NUM6, NUM8, -2 or
                // -4; 1 for NUM5, -5 or -6; 2 for -7 or -11; 0 for none. The first matching group
                // wins.
                int k = (edgeKeys & 5140) != 0 ? 3 : (edgeKeys & 10560) != 0 ? 4 : (edgeKeys & 81952) != 0 ? 1 : (edgeKeys & 32768) != 0 || (edgeKeys & 4194304) != 0 ? 2 : 0;
                // A true return from the promo menu sends control to the game list with the
                // slideshow reset to slide 0.
                if (menu.drawFrame(graphics, k)) {
                    menuIndex = 0;
                    needsRedraw = true;
                    state = 18;
                }
                break;
            case 18:
                updateGameList();
                break;
            default:
                break;
        }
    }

    /* Seed random offsets for the curtain wipe */
    private void randomizeCurtain() {
        // Each row's inset is random 0..49, plus 20 per segment, plus (row - 10) squared; for row
        // 0 of segment 2 that is 0..49 + 40 + 100, so rows near the centre start narrowest in.
        int idx = 0;
        for (int seg = 0; seg < 8; seg++) {
            for (int row = 0; row < 20; row++) {
                int offset = row - 10;
                if (offset < 0) {
                    offset = -offset;
                }
                int base = offset * offset;
                curtainPoints[idx++] = Math.abs(random.nextInt() % 50) + (seg * 20) + base;
                curtainPoints[idx++] = Math.abs(random.nextInt() % 50) + (seg * 20) + base;
            }
        }
    }
    
    /* Draw the animated curtain strips */
    private void drawCurtain(int colors, int shift) {
        // Each row spans from left inset minus shift*10 to 176 minus right inset plus shift*10;
        // with an inset of 30 and shift 14, left is -110, so the line starts off screen. Rows
        // whose ends cross are skipped.
        int idx = 0;
        for (int c = 0; c < colors; c++) {
            graphics.setColor(palette[c]);
            for (int row = 0; row < 20; row++) {
                int left = curtainPoints[idx++] - shift * 10;
                int right = 176 - curtainPoints[idx++] + shift * 10;
                if (left < right) {
                    graphics.drawLine(left, 100 + row, right, 100 + row);
                }
            }
        }
    }

    /* Run one frame of the opening animation; return true when done */
    private boolean runIntroFrame() {
        // Timeline: frame 10 clears and reseeds, 11..14 draw 2,4,6,8 segments with shift
        // 14,10,6,2, 15..18 draw 2,4,6,8 with shift 2,4,6,8, 19 draws the shot sprite, and frame
        // 47 ends the intro.
        animStep++;
        // stateTimer is 0 on the first call, so frame 0 clears the screen as well; the increment
        // keeps later frames from clearing.
        if (animStep == 10 || stateTimer == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            stateTimer++;
        }
        if (animStep == 10) {
            randomizeCurtain();
        }
        // Wipes the band y 90..130 each curtain frame so the shrinking strips do not smear.
        if (animStep >= 11 && animStep <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 90, 176, 40);
        }
        if (animStep >= 11 && animStep <= 14) {
            int step = (animStep - 10) * 2;
            drawCurtain(step, 2 * (9 - step));
        }
        if (animStep >= 15 && animStep <= 18) {
            int step = (animStep - 14) * 2;
            drawCurtain(step, step);
        }
        if (animStep == 19 && shotSprite != null) {
            shotSprite.drawFrame(graphics, 0, 93, 110, 0, 0, 0);
        }
        // With 100 ms frames the intro lasts about 4.7 seconds.
        if (animStep == 47) {
            return true;
        }
        return false;
    }

    /* Open archive data; optionally cache all entries in memory */
    private void openArchive(String path, boolean cache) {
        // Format: 2-byte little-endian count, then count 4-byte little-endian offsets; entry i
        // spans offsets[i] to offsets[i + 1].
        closeArchive();
        try {
            // Resolved through the String class, so the path is absolute within the application's
            // resources.
            archiveStream = "a".getClass().getResourceAsStream(path);
            archiveCount = archiveStream.read() & 0xFF;
            archiveCount += (archiveStream.read() & 0xFF) << 8;
            archiveOffsets = new int[archiveCount];
            for (int i = 0; i < archiveCount; i++) {
                int o = archiveStream.read() & 0xFF;
                o += (archiveStream.read() & 0xFF) << 8;
                o += (archiveStream.read() & 0xFF) << 16;
                o += (archiveStream.read() & 0xFF) << 24;
                archiveOffsets[i] = o;
            }
            if (cache) {
                archiveEntries = new byte[archiveCount][];
                // Entries are read back to back in offset order; a zero-length entry leaves a null
                // slot and consumes nothing.
                for (int i = 0; i < archiveCount - 1; i++) {
                    int len = archiveOffsets[i + 1] - archiveOffsets[i];
                    if (len > 0) {
                        archiveEntries[i] = new byte[len];
                        new DataInputStream(archiveStream).readFully(archiveEntries[i]);
                    }
                }
                archiveStream.close();
                archiveStream = null;
                System.gc();
            } else {
                // Streaming mode keeps the stream open and positioned at entry 0.
                archivePos = 0;
            }
        } catch (Exception ignored) {}
        System.gc();
    }

    /* Close archive streams and free cached entries */
    private void closeArchive() {
        if (archiveStream != null) {
            try {
                archiveStream.close();
                archiveStream = null;
            } catch (Exception ignored) {}
        }
        archiveOffsets = null;
        archiveEntries = null;
        archiveCount = 0;
        System.gc();
    }

    /* Free a cached archive entry */
    private void releaseEntry(int idx) {
        // Ignores indexes outside 0..count-2 and streaming mode, where there is nothing cached.
        if (idx >= 0 && idx < archiveCount - 1 && archiveEntries != null) {
            archiveEntries[idx] = null;
        }
    }

    /* Read a resource from the archive; optionally copy the data */
    private byte[] readEntry(int idx, boolean copy) {
        // Out-of-range indexes and zero-length entries give null, which callers such as
        // Image.createImage will then fail on.
        if (idx < 0 || idx >= archiveCount - 1) {
            return null;
        }
        int size = archiveOffsets[idx + 1] - archiveOffsets[idx];
        if (size == 0) {
            return null;
        }
        if (archiveEntries != null) {
            if (copy) {
                byte[] out = new byte[size];
                System.arraycopy(archiveEntries, idx, out, 0, size);
                return out;
            }
            // Without copy the cached array itself is returned, so callers share it with the cache
            // until releaseEntry.
            return archiveEntries[idx];
        }
        byte[] result = null;
        try {
            // The stream only moves forward; an entry behind archivePos gives null.
            if (idx < archivePos) {
                return null;
            }
            // Skips the gap from the current position; after reading entry 2, archivePos is 3, and
            // reading 5 skips offsets[5] - offsets[3] bytes.
            int skip = archiveOffsets[idx] - archiveOffsets[archivePos];
            if (skip > 0) {
                archiveStream.skip(skip);
            }
            result = new byte[size];
            // A single read call may return fewer bytes than size; the count is not checked.
            archiveStream.read(result);
            archivePos = idx + 1;
        } catch (Exception ignored) {}
        System.gc();
        return result;
    }

    /* Initialize string lookup tables */
    private void initStrings(byte[] data, byte[] index) {
        // With an index, the layout is a 2-byte little-endian count followed by count 2-byte
        // little-endian end offsets.
        textData = data;
        if (index != null) {
            int count = (index[0] & 0xFF) | ((index[1] & 0xFF) << 8);
            textOffsets = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                // Both bytes are taken as unsigned, but the short stores offsets up to 65535 as
                // negatives; getString masks them back.
                textOffsets[i] = (short) ((index[pos++] & 0xFF) + ((index[pos++] & 0xFF) << 8));
            }
        } else {
            // Without an index, each zero byte ends a string and its end offset is the position
            // after it.
            int count = 0;
            for (int i = 0; i < textData.length; i++) {
                if (textData[i] == 0) {
                    count++;
                }
            }
            textOffsets = new short[count];
            int idx = 0;
            for (int i = 0; i < textData.length; i++) {
                if (textData[i] == 0) {
                    textOffsets[idx++] = (short) (i + 1);
                }
            }
        }
    }

    /* Fetch a null-terminated string by index */
    private String getString(int idx) {
        // Out-of-range indexes give an empty string rather than failing.
        if (idx < 0 || idx >= textOffsets.length) {
            return "";
        }
        // Example: data "AB\0C\0" has offsets 3 and 5; index 1 starts at 3 with length 5 - 3 - 1 =
        // 1, giving "C".
        int start = (idx == 0) ? 0 : (textOffsets[idx - 1] & 0xFFFF);
        int end = (textOffsets[idx] & 0xFFFF) - start - 1;
        return (end == 0) ? "" : new String(textData, start, end);
    }

    /* Set the input lock and clear all key state */
    private void setInputLock(int lock) {
        // Zeroing all key state means a key already down produces no edge until pressed again.
        inputLock = lock;
        prevKeys = 0;
        edgeKeys = 0;
        heldKeys = 0;
    }

    protected final void keyPressed(int key) {
        if (inputLock > 0) {
            return;
        }
        // Replacing, not OR-ing, keeps only the newest key.
        heldKeys = keyToMask(key);
        // A new press is a new edge, even if the last frame took an earlier tap of the same key.
        prevKeys &= ~heldKeys;
        // Calling keyReleased right away notes the release, so the bit is cleared as soon as the
        // next frame has seen it. A press is therefore seen as one edge even on devices that never
        // send a release.
        keyReleased(key);
    }

    /**
     * A repeat sets the bit again without a release, so once prevKeys has dropped it another edge
     * fires.
     */
    protected final void keyRepeated(int key) {
        if (inputLock > 0) {
            return;
        }
        heldKeys = keyToMask(key);
    }

    protected final void keyReleased(int key) {
        int mask = keyToMask(key);
        // If a frame already saw the press the bit can clear now; otherwise it is deferred so the
        // press still yields one edge.
        if ((prevKeys & mask) != 0) {
            heldKeys &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    /* Map key codes to internal bitmasks */
    private static int keyToMask(int key) {
        // Masks are single bits; handlers test groups such as 16416 = NUM5 | -5 and 2304 = NUM8 |
        // -2.
        switch (key) {
            case KEY_NUM0: return 1;
            case KEY_NUM1: return 2;
            case KEY_NUM2: return 4;
            case KEY_NUM3: return 8;
            case KEY_NUM4: return 16;
            case KEY_NUM5: return 32;
            case KEY_NUM6: return 64;
            case KEY_NUM7: return 128;
            case KEY_NUM8: return 256;
            case KEY_NUM9: return 512;
            // Negative codes are device key codes outside the standard numeric set; unknown keys
            // map to 0 and are ignored.
            case -1: return 1024;
            case -2: return 2048;
            case -3: return 4096;
            case -4: return 8192;
            case -5: return 16384;
            case -6: return 65536;
            case -7: return 32768;
            case KEY_STAR: return 262144;
            case KEY_POUND: return 524288;
            case 8: return 131072;
            case -11: return 4194304;
            default: return 0;
        }
    }

    /* Cycle through the slide images and show captions */
    private void updateSlideshow() {
        // Hold counters start at 1, so the step happens on the same frame as the key edge.
        if (leftHold > 0) {
            leftHold--;
            if (leftHold == 0) {
                menuIndex--;
                // Stepping left past slide 0 or right past slide 4 leaves for the game list.
                if (menuIndex < 0) {
                    menuIndex = 0;
                    selectedIndex = 0;
                    state = 18;
                    needsRedraw = true;
                    stateTimer = 0;
                    return;
                }
                needsRedraw = true;
            }
        }
        if (rightHold > 0) {
            rightHold--;
            if (rightHold == 0) {
                menuIndex++;
                if (menuIndex >= 5) {
                    selectedIndex = 0;
                    state = 18;
                    stateTimer = 0;
                    needsRedraw = true;
                    return;
                }
                needsRedraw = true;
            }
        }
        // Slide 4 is the prebuilt background; slides 0-3 show slideImages and caption strings
        // 14-17.
        if (menuIndex >= 4) {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(backgroundImages[0], 0, 0, 0);
        } else {
            String caption;
            // After a full redraw only the band y 88..176 is repainted, which keeps the image
            // above it.
            if (needsRedraw) {
                graphics.setClip(0, 0, 176, 220);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 88, 176, 88);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            // slideImages entries stay null when screenshots are disabled, so only the caption is
            // drawn.
            if (slideImages[menuIndex] != null) {
                graphics.drawImage(slideImages[menuIndex], 88, 8, 17);
            }
            switch (menuIndex) {
                case 0:
                    caption = getString(14);
                    break;
                case 1:
                    caption = getString(15);
                    break;
                case 2:
                    caption = getString(16);
                    break;
                case 3:
                    caption = getString(17);
                    break;
                default:
                    caption = "";
                    break;
            }
            // A menuIndex outside 0..3 cannot reach here, so the empty default is never drawn.
            textFont.drawParagraph(graphics, caption.toUpperCase(), 88, 190, 17);
        }
        drawSideShots(graphics);
    }

    /* Draw the logo box and heading text */
    private void drawLogo() {
        // Built once from strings 1 and 6, then reused every frame.
        if (menuBackground == null) {
            menuBackground = Image.createImage(106, 38);
            Graphics g = menuBackground.getGraphics();
            g.setColor(16711680);
            g.fillRect(0, 0, 106, 38);
            textFont.setPalette(0);
            textFont.drawString(g, getString(1), 53, 9, 17);
            textFont.drawString(g, getString(6), 53, 19, 17);
        }
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        graphics.drawImage(menuBackground, 35, 100, 20);
    }

    /* Handle input and slideshow on the title screen */
    private void updateTitle() {
        // Left group (NUM2, NUM4, -1, -3) or right group (NUM6, NUM8, -2, -4); only one hold
        // counter is active at a time.
        if ((edgeKeys & 5140) != 0) {
            leftHold = 1;
            rightHold = 0;
        } else if ((edgeKeys & 10560) != 0) {
            leftHold = 0;
            rightHold = 1;
        }
        updateSlideshow();
        // Resetting to -1 before the increment makes stateTimer cycle 0..6, seven frames; the logo
        // shows on 0..3 and the label on 3..6.
        if (stateTimer >= 6) {
            stateTimer = -1;
        }
        stateTimer++;
        // scrollX bounces between -1 and 6, moving the side shots by up to 7 pixels.
        scrollX += scrollDir;
        if (scrollX > 5 || scrollX < 0) {
            scrollDir *= -1;
        }
        drawFrameOverlay(214);
        if (menuIndex < 4 && stateTimer >= 0 && stateTimer < 4) {
            drawLogo();
        } else if (menuIndex >= 4) {
            if (stateTimer >= 3) {
                textFont.setPalette(0);
                graphics.setColor(16711680);
                graphics.fillRect(56, 196, 64, 16);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(56, 196, 64, 16);
                textFont.drawString(graphics, getString(1), 88, 200, 17);
            }
            textFont.drawParagraph(graphics, getString(9), 88, 110, 3);
            drawSideShots(graphics);
        }
        // Fire or NUM5 clears input; slide 4 opens the promo menu, other slides start the
        // transition for that game.
        if ((edgeKeys & 16416) != 0) {
            setInputLock(0);
            switch (menuIndex) {
                case 4:
                    needsRedraw = true;
                    state = 16;
                    return;
                default:
                    break;
            }
            state = 4;
            stateTimer = 0;
        }
        // Left soft key opens the options panel; key -11 returns to the game list.
        if ((edgeKeys & 65536) != 0) {
            state = 10;
            selectedIndex = 0;
        }
        if ((edgeKeys & 4194304) != 0) {
            needsRedraw = true;
            state = 18;
        }
    }

    /* Render the promo/ad screen and handle the download key */
    private final void updateAdScreen() {
        // Redraws the full screen every frame and uses menuIndex as the sprite frame for the
        // current game.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        textAnchor = 17;
        spriteSheet.drawFrame(graphics, 4, 88, 4, 0, 0, 0);
        textAnchor = 0;
        textAnchor = 3;
        spriteSheet.drawFrame(graphics, menuIndex, 88, 110, 0, 0, 0);
        textAnchor = 0;
        textFont.drawParagraph(graphics, getString(2), 88, 152, 17);
        // stateTimer cycles from -5 up to 6, so the download box shows on the non-positive half
        // and blinks.
        if (stateTimer <= 0) {
            textFont.setPalette(0);
            textFont.drawParagraph(graphics, getString(3), 88, 180, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(28, 178, 120, 39);
        }
        drawFrameOverlay(214);
        if (stateTimer >= 6) {
            stateTimer = -6;
        }
        stateTimer++;
        // Keys are ignored until the static introTimer runs out.
        if (introTimer > 0) {
            introTimer--;
            return;
        }
        // Fire or NUM5 requests the store URL for the current game, which also stops the loop.
        if ((edgeKeys & 16416) != 0) {
            openStoreUrl(menuIndex);
            return;
        }
        if ((edgeKeys & 65536) != 0) {
            state = 11;
        }
    }

    /* Draw the start prompt and store the chosen answer */
    private void updateStartMenu() {
        // Answers the sound question: right soft, NUM0 or -11 turn sound off; left soft or NUM5
        // turn it on. Both move to the splash with timers cleared.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        textFont.setPalette(0);
        textFont.drawString(graphics, getString(0), 88, 45, 17);
        textFont.setPalette(0);
        textFont.drawString(graphics, getString(22), 2, 215, 36);
        textFont.drawString(graphics, getString(23), 174, 215, 40);
        if ((edgeKeys & 32768) != 0 || (edgeKeys & 1) != 0 || (edgeKeys & 4194304) != 0) {
            GloftJ071.soundEnabled = false;
            elapsed = 0;
            state = 5;
            stateTimer = 0;
        }
        if ((edgeKeys & 65536) != 0 || (edgeKeys & 32) != 0) {
            GloftJ071.soundEnabled = true;
            elapsed = 0;
            state = 5;
            stateTimer = 0;
        }
    }

    /* Draw a vertical banded background strip */
    private void drawGradient() {
        // Uses 16.16 fixed point: h = (220 << 16) / 31 = 465094, about 7.1 pixels per band.
        int y1 = 0;
        int h = (220 << 16) / 31;
        int r1 = 0;
        int g1 = 57 << 16;
        int b1 = 156 << 16;
        int stepR = (r1 - 0) / 16;
        int stepG = (g1 - 0) / 16;
        int stepB = (b1 - 0) / 16;

        for (int band = 0; band < 31; band++) {
            // dir climbs 0..15 over bands 0..15 and falls 14..0 over 16..30, so the middle band is
            // brightest.
            int dir = band > 15 ? 31 - band - 1 : band;
            // At dir 15, green is (57 << 16) / 16 * 15 >> 16 = 53 and blue is 146; red stays 0.
            int r = 0 + (stepR * dir >> 16);
            int g = 0 + (stepG * dir >> 16);
            int b = 0 + (stepB * dir >> 16);
            graphics.setColor(0xFF000000 | r << 16 | g << 8 | b);
            // The +1 height closes the one-pixel gaps that the truncated band edges would
            // otherwise leave.
            graphics.fillRect(0, y1 >> 16, 176, ((y1 + h) >> 16) - (y1 >> 16) + 1);
            y1 += h;
        }

        textFont.setPalette(0);
        textFont.drawString(graphics, getString(7), 88, 110, 3);
        textFont.drawParagraph(graphics, getString(10).toUpperCase(), 88, 190, 3);
    }

    /* Display the splash image until a key press or timeout */
    private void updateLogoSplash() {
        // The first frame loads and draws the splash, then returns; if loading fails the timer
        // starts counting at once.
        if (splashImage == null) {
            try {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                splashImage = Image.createImage("/splash.png");
                graphics.drawImage(splashImage, 88, 0, 17);
                if (textFont != null) {
                    textFont.setPalette(0);
                    textFont.drawParagraph(graphics, getString(11), 88, 210, 33);
                }
                return;
            } catch (Exception e) {
                System.out.println("Error loading splash");
            }
        }
        // Left soft, NUM5 or -5 jump the timer past 50, skipping the remaining wait of about five
        // seconds.
        stateTimer++;
        if ((edgeKeys & 65536) != 0 || (edgeKeys & 32) != 0 || (edgeKeys & 16384) != 0) {
            stateTimer = 200;
        }
        if (stateTimer >= 50) {
            needsRedraw = true;
            state = 9;
            stateTimer = 0;
            leftHold = 0;
            rightHold = 0;
        }
    }

    /* Jump into a menu transition state */
    private void beginTransition() {
        // State 4 exists only to reach 7 on the next frame.
        state = 7;
    }

    /* Render the transition panel and wait for input */
    private void updateTransitionIn() {
        // dispatchState clears initialized before every call in state 7, so this block redraws the
        // panel each frame.
        if (!initialized) {
            initialized = true;
            // A menuIndex of 5 launches on the next frame, though this frame still draws.
            if (menuIndex == 5) {
                state = 8;
            }

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            textAnchor = 17;
            spriteSheet.drawFrame(graphics, 4, 88, 4, 0, 0, 0);
            textAnchor = 0;
            textAnchor = 3;
            spriteSheet.drawFrame(graphics, menuIndex, 88, 110, 0, 0, 0);
            textAnchor = 0;
            textFont.drawParagraph(graphics, getString(18), 88, 160, 17);
            drawFrameOverlay(214);
            if (cornerImage != null) {
                graphics.drawImage(cornerImage, 173, 220, 40);
            }
        }
        if (stateTimer >= 3) {
            textFont.setPalette(0);
            textFont.drawString(graphics, getString(1), 88, 200, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(56, 196, 64, 16);
        }
        if (stateTimer >= 6) {
            stateTimer = -1;
        }
        stateTimer++;
        // Right soft or -11 goes back to the slideshow, fire or NUM5 launches, and left soft opens
        // the three-item menu.
        if ((edgeKeys & 32768) != 0 || (edgeKeys & 4194304) != 0) {
            needsRedraw = true;
            state = 2;
        } else if ((edgeKeys & 16416) != 0) {
            state = 8;
        } else if ((edgeKeys & 65536) != 0) {
            state = 12;
            selectedIndex = 0;
        }
    }

    /* Brief logo screen shown after the splash */
    private void updateWaitScreen() {
        // When splashDone is set the wait screen is skipped for the title; otherwise it shows for
        // 25 frames and then opens the game list.
        if (splashDone) {
            state = 2;
            return;
        }

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        textAnchor = 3;
        spriteSheet.drawFrame(graphics, 4, 88, 110, 0, 0, 0);
        textAnchor = 0;
        ++stateTimer;
        if (stateTimer >= 25) {
            state = 18;
        }
    }

    /* Options list: resume, credits or exit */
    private void updateOptionsMenu() {
        // Redrawn each frame over a clipped band; row highlights sit at y 105, 119 and 133.
        graphics.setClip(0, 100, 176, 55);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 100, 176, 54);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 100, 176, 100);
        graphics.drawLine(0, 154, 176, 154);
        if (selectedIndex == 0) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 105, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 105, 100, 12);
        } else if (selectedIndex == 1) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 119, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 119, 100, 12);
        } else if (selectedIndex == 2) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 133, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 133, 100, 12);
        }
        // Label rows are string 29 at y 107, 28 at 121 and 21 at 135, matching selectedIndex 0, 1
        // and 2.
        textFont.drawString(graphics, getString(28), 88, 121, 17);
        textFont.drawString(graphics, getString(29), 88, 107, 17);
        textFont.drawString(graphics, getString(21), 88, 135, 17);
        if ((edgeKeys & 4194304) != 0) {
            needsRedraw = true;
            // optionsFromList is set once the options are opened from the game list, so leaving options
            // returns there instead of to the title screen.
            state = optionsFromList ? 18 : 2;
        }
        // Down (NUM8, -2) and up (NUM2, -1) wrap within 0..2.
        if ((edgeKeys & 2304) != 0) {
            selectedIndex = (selectedIndex == 2) ? 0 : selectedIndex + 1;
        }
        if ((edgeKeys & 1028) != 0) {
            selectedIndex = (selectedIndex == 0) ? 2 : selectedIndex - 1;
        }
        // Row 2 opens the exit prompt returning here, row 1 shows credits, and row 0 goes back.
        if ((edgeKeys & 16416) != 0) {
            if (selectedIndex == 2) {
                returnState = state;
                state = 14;
            } else if (selectedIndex == 1) {
                needsRedraw = true;
                state = 15;
            } else {
                needsRedraw = true;
                state = optionsFromList ? 18 : 2;
            }
        }
    }

    /* Two-item menu on the ad screen; the second item opens the exit prompt */
    private void updateToggleMenu() {
        // NUM2, NUM8, -1 or -2 flip between the two rows at y 114 and y 128.
        needsRedraw = false;
        if ((edgeKeys & 3332) != 0) {
            exitSelected = !exitSelected;
        }
        graphics.setClip(0, 100, 176, 55);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 100, 176, 54);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 100, 176, 100);
        graphics.drawLine(0, 154, 176, 154);
        if (exitSelected) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 128, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 128, 100, 12);
        } else {
            graphics.setColor(16711680);
            graphics.fillRect(38, 114, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 114, 100, 12);
        }
        textFont.drawString(graphics, getString(21), 88, 130, 17);
        textFont.drawString(graphics, getString(29), 88, 116, 17);
        // Key -11 or choosing the first row returns to the ad screen.
        if ((edgeKeys & 4194304) != 0) {
            needsRedraw = true;
            state = 3;
        }
        if ((edgeKeys & 16416) != 0) {
            if (exitSelected) {
                returnState = state;
                state = 14;
            } else {
                needsRedraw = true;
                state = 3;
            }
        }
    }
 
    /* Three-item menu on the transition screen */
    private void updateTransitionMenu() {
        // Same three-row layout as the options panel; row 0 goes back to the transition, row 1 to
        // the slideshow, row 2 to the exit prompt.
        needsRedraw = false;
        if ((edgeKeys & 2304) != 0) {
            selectedIndex = (selectedIndex == 2) ? 0 : selectedIndex + 1;
        }
        if ((edgeKeys & 1028) != 0) {
            selectedIndex = (selectedIndex == 0) ? 2 : selectedIndex - 1;
        }
        graphics.setClip(0, 100, 176, 55);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 100, 176, 54);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 100, 176, 100);
        graphics.drawLine(0, 154, 176, 154);
        if (selectedIndex == 0) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 105, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 105, 100, 12);
        } else if (selectedIndex == 1) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 119, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 119, 100, 12);
        } else if (selectedIndex == 2) {
            graphics.setColor(16711680);
            graphics.fillRect(38, 133, 100, 12);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(38, 133, 100, 12);
        }
        textFont.drawString(graphics, getString(5), 88, 121, 17);
        textFont.drawString(graphics, getString(29), 88, 107, 17);
        textFont.drawString(graphics, getString(21), 88, 135, 17);
        if ((edgeKeys & 4194304) != 0) {
            needsRedraw = true;
            state = 7;
        }
        if ((edgeKeys & 16416) != 0) {
            if (selectedIndex == 2) {
                returnState = state;
                state = 14;
            } else if (selectedIndex == 1) {
                needsRedraw = true;
                state = 2;
            } else {
                state = 7;
            }
        }
    }
	
	/* Show the loading screen and hand over to the selected game */
	private void updateLaunchScreen() {
		// The gradient is drawn into the back buffer before the midlet switches to the chosen
		// game.
		stateTimer++;
		drawGradient();
		// Any menuIndex outside 0..3 stays in state 8 and redraws the gradient each frame.
		switch (menuIndex) {
			case 0:
				midlet.startRfScreen();
				return;
			case 1:
				midlet.startParisScreen();
				return;
			case 2:
				midlet.startPopScreen();
				return;
			case 3:
				midlet.startAugtScreen();
				return;
		}
	}

	/* Draw the overlay frame near the bottom of the screen */
	private void drawFrameOverlay(int anchorY) {
		// Anchor 20 is TOP|LEFT, so anchorY 214 puts the image's top edge at y 212.
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, 2, anchorY - 2, 20);
		}
	}

	/* Open a store/promotion URL for the selected game */
	final void openStoreUrl(int menuIndex) {
		// Games 0..3 use their own application properties; any other index uses the operator URL.
		String url = null;
		switch (menuIndex) {
			case 0:
				url = GloftJ071.instance.getAppProperty("URL-RF06");
				break;
			case 1:
				url = GloftJ071.instance.getAppProperty("URL-PHBJ");
				break;
			case 2:
				url = GloftJ071.instance.getAppProperty("URL-PPTT");
				break;
			case 3:
				url = GloftJ071.instance.getAppProperty("URL-ASP3");
				break;
			default:
				url = GloftJ071.instance.getAppProperty("URL-OPERATOR");
				break;
		}
		try {
			Thread.sleep(10L);
			// If the property is absent, url is null, trim throws before stopped is set, and the
			// exception is logged with the screen still running.
			System.out.println("Browsing: " + url.trim());
			// The flags are set before platformRequest, so the run loop ends and exits the app
			// after the request.
			stopped = true;
			GameScreen.exitRequested = true;
			GloftJ071.instance.platformRequest(url);
		} catch (Exception e) {
			System.out.println("Exception " + e + " in openStoreUrl");
		}
	}

	/* Display credits text and wait for input */
	private void updateCreditsScreen() {
		// Drawn once per entry; while needsRedraw stays false the buffer keeps the text.
		if (needsRedraw) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			textFont.drawString(graphics, "EXAMPLE MEGA HITS", 88, 5, 17);
			textFont.drawString(graphics, "VERSION " + midlet.getAppProperty("MIDlet-Version"), 88, 15, 17);
			textFont.drawString(graphics, "INFO Y SOPORTE", 88, 40, 17);
			textFont.drawString(graphics, "WWW.PUBLISHER.EXAMPLE", 88, 50, 17);
			textFont.drawString(graphics, "SUPPORT@PUBLISHER.EXAMPLE", 88, 60, 17);
			textFont.drawString(graphics, "EXAMPLE STUDIO", 88, 75, 17);
			textFont.drawString(graphics, "JOHN DOE", 88, 85, 17);
			textFont.drawString(graphics, "JANE ROE", 88, 95, 17);
			textFont.drawString(graphics, "ALEX SMITH", 88, 105, 17);
			if (cornerImage != null) {
				graphics.drawImage(cornerImage, 173, 220, 40);
			}
			needsRedraw = false;
		}
		// Right soft or -11 returns to the list or the title, depending on where the options were
		// opened.
		if ((edgeKeys & 32768) != 0 || (edgeKeys & 4194304) != 0) {
			needsRedraw = true;
			state = optionsFromList ? 18 : 2;
		}
	}

    /* Create the promotional menu and switch to it */
    private void startMenu() {
		// The promo menu is built fresh on each entry and gets its key codes from dispatchState's
		// state 17 branch.
		menuIndex = 0;
		SplashMenu.configure("MegaHits", true, false, true, false);
		menu = new SplashMenu(176, 220, midlet, this, 3, true, "JOHN", urlKeys, reviews, downloadPrompt, visitPrompt, "A", moreLabel, "B", 0, 16777215);
		state = 17;
	}

    /* Pre-render the full-screen background images */
    private void prepareBackgrounds() {
		// Refills only empty slots, so a second load reuses the static images.
		if (backgroundImages == null) {
			backgroundImages = new Image[2];
		}
		Graphics g;
		// Slot 1 holds string 4 centred on a black screen.
		if (backgroundImages[1] == null) {
			backgroundImages[1] = Image.createImage(176, 220);
			g = backgroundImages[1].getGraphics();
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			textFont.setPalette(0);
			textFont.drawParagraph(g, getString(4), 88, 119, 3);
		}
		// Slot 0 holds sprite frame 4 at the top; the slideshow's promo slide draws it.
		if (backgroundImages[0] == null) {
			backgroundImages[0] = Image.createImage(176, 220);
			g = backgroundImages[0].getGraphics();
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			textAnchor = 17;
			spriteSheet.drawFrame(g, 4, 88, 0, 0, 0, 0);
			textAnchor = 0;
		}
	}

	/* Draw the side screenshot panels */
	private void drawSideShots(Graphics g) {
		// Anchors 6 (VCENTER|LEFT) and 10 (VCENTER|RIGHT) make the shots slide inward as scrollX
		// grows.
		if (leftShot != null) {
			g.drawImage(leftShot, 0 + scrollX, 118, 6);
		}
		if (rightShot != null) {
			g.drawImage(rightShot, 176 - scrollX, 118, 10);
		}
	}

	/* Game selection list */
	private void updateGameList() {
		// Drawn only after needsRedraw; every key that changes the list sets it again.
		if (needsRedraw) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			textAnchor = 17;
			spriteSheet.drawFrame(graphics, 4, 88, 0, 0, 0, 0);
			textAnchor = 0;
			graphics.setColor(16777215);
			textFont.drawString(graphics, selectGameText, 88, 80, 33);
			graphics.setColor(10066329);
			graphics.drawRect(30, 88, 116, 123);
			// Horizontal lines on every other row inside the box give the striped panel.
			for (int y = 88; y < 211; y += 2) {
				graphics.drawLine(30, y, 146, y);
			}
			int count = gameTitles.length;
			for (int i = 0; i < count; i++) {
				if (itemIcons != null) {
					// Rows are 25 pixels apart starting at y 110; icons sit 3 pixels above the
					// title baseline.
					graphics.drawImage(itemIcons[i], 35, 110 + i * 25 - 3, 0);
				}
				textFont.drawString(graphics, gameTitles[i], 60, 110 + i * 25, 0);
			}
			graphics.setColor(16711680);
			// The highlight uses the same 25-pixel spacing, so selectedIndex 2 frames y 155..175.
			graphics.drawRect(30, 110 + selectedIndex * 25 - 5, 116, 20);
			drawSideShots(graphics);
			drawFrameOverlay(214);
			needsRedraw = false;
		}
		// NUM4 or -3 jumps to the promo slide, NUM6 or -4 to the first game slide.
		if ((edgeKeys & 4112) != 0) {
			needsRedraw = true;
			menuIndex = 4;
			state = 2;
		} else if ((edgeKeys & 8256) != 0) {
			needsRedraw = true;
			menuIndex = 0;
			state = 2;
		}
		// Selection wraps within the four rows 0..3.
		if ((edgeKeys & 2304) != 0) {
			selectedIndex = (selectedIndex == 3) ? 0 : selectedIndex + 1;
			needsRedraw = true;
		}
		if ((edgeKeys & 1028) != 0) {
			selectedIndex = (selectedIndex == 0) ? 3 : selectedIndex - 1;
			needsRedraw = true;
		}
		// Fire or NUM5 opens the slideshow on the chosen game.
		if ((edgeKeys & 16416) != 0) {
			needsRedraw = true;
			menuIndex = selectedIndex;
			state = 2;
		}
		// Marks the options panel as opened from the list so that leaving it returns here.
		if ((edgeKeys & 65536) != 0) {
			optionsFromList = true;
			state = 10;
			selectedIndex = 0;
		}
	}
}
