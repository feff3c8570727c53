package Paris;

import SellaNia.GloftJ071;
import SellaNia.SpriteFont;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

public final class GameCanvas2 extends Canvas implements Runnable {

    static final int[] menuSizes = new int[]{ 53, 42, 27, 15, 6 
    };
    static final int[] bottomBarFillColors = new int[]{ 4037322, 10733026, 4037322 
    };
    static final int[] lightColors = new int[]{ 16375779, 16176095, 16176095 
    };
    static final int[] bottomBarTargetColors = new int[]{ 6167730, 11430655, 6167730 
    };
    static final int[] darkColors = new int[]{ 4049562, 10740421, 4049562 
    };
    static final int[] bgColors = new int[]{ 16376799, 16179155, 16179155 
    };
    static final int[] textColors = new int[]{ 6205980, 11468650, 6205980 
    };
    static final int[] edgeColors = new int[]{ -65536, -8421505, -1470459, -16746752, -16776961, -65281 
    };
    static final int[] panelOffsets = {133, 45, 1, 89};
    static final int[] slotX = {29, 88, 146, 30, 88, 146};
    static final int[] slotY = {56, 62, 56, 110, 116, 110};
    static GameCanvas2 instance;
    static boolean paused = false;
    static int pauseCountdown = -1;
    static boolean quitRequested = false;
    static boolean frameReady;
    static long playTimeMillis;
    static long lastTickTime;
    static long currentTickTime;
    static boolean timingActive;
    static Image background;
    static Graphics screenGraphics;
    static int frameCounter;
    static int stateTicks;
    static int currentLevel;
    // menus: [title, items..., left soft key, right soft key]
    static int[] mainMenu = {0, 1, 28, 6, 7, 62, 56};
    static int[] modesMenu = {3, 13, 15, 14, 55, 56};
    static int[] languageMenu = {2, 150, 152, 154, 156, 55, 56};
    static int[] quitConfirmMenu = {41, 42, 43, 55, 56};
    static int[] resetConfirmMenu = {20, 36, 37, 55, 56};
    static int[] returnConfirmMenu = {38, 39, 40, 55, 56};
    static int[] exitConfirmMenu = {32, 33, 34, 55, 56};
    static int[] restartConfirmMenu = {44, 45, 46, 55, 56};
    static int[] currentMenu;
    static int cursorColumn;
    static int menuWidth = 0;
    static int itemCount;
    static int menuTextCount;
    static int delayTicks = 0;
    static int[] screenStack = new int[8];
    static int[][] menuStack = new int[8][];
    static int[] cursorStack = new int[8];
    static int stackIndex = -1;
    static boolean inGameMenu;
    static int menuOffset = 0;
    static int leftTarget;
    static int rightTarget;
    static long startTime;
    static SpriteFont backgroundSprite;
    static int loadCounter = 0;
    static int loadProgress = -1;
    static int loadTotal;
    static int scrollX = 0;
    static int scrollY = 0;
    static int scrollTargetX = 0;
    static int scrollTargetY = 0;
    static int scrollSpeedX = 0;
    static int scrollSpeedY = 0;
    static int cursorX;
    static int cursorY;
    static int cursorFrame;
    static int selectedRow;
    static int selectedColumn;
    static int selectedCell;
    static byte inputMode = 0;
    static boolean hintShown = false;
    static final int[] resourceIds = {204, 0, 205, 320, 205, 321, 206, 195, 206, 198, 206, 201, 206, 193, 206, 191, 207, 8, 207,
            9, 207, 10, 207, 11, 207, 12};
    static boolean resourcesLoaded;
    static int recordCount = 0;
    static byte[] saveData = new byte[60];
    static byte[] saveBackup = new byte[60];
    static int saveOffset = 0;
    static int saveSize;
    static boolean saveDirty;
    static boolean saveLoaded;
    static int selectedLevel = -1;
    static int level;
    static int stage;
    static int score = 0;
    static int highScore;
    static int moves;
    static int timeLeft;
    static int[] rowFlags = new int[8];
	static int difficulty = 0;
    static int comboCount = 0;
    static int chainCount;
    static int bonusCount;
    static int targetScore;
    static int levelScore;
    static boolean levelComplete;
    static boolean boardHidden = false;
	static int[] rowY = new int[9];

	static int[] columnX = new int[10];
    static int columns = 8;
    static int rows = 7;
    static int[] tileTypes = new int[56];
    static int[] tilesBackup = new int[56];
    static int[] tileStates = new int[56];
    static int[] fallDelays = new int[56];
    static int[] matchMarks = new int[56];
    static int[] boardGrid = new int[56];
    static byte[] cellFlashTimers = new byte[56];
    static byte[] cellHighlights = new byte[56];
    static int[] tileFrames = new int[56];
    static int tileCount;
    static int[] tileOffsets = new int[56];
    static int[] cellCombos = new int[56];
    static int[] tileX = new int[56];
    static int[] tileY = new int[56];
    static int[] targetX = new int[56];
    static int[] targetY = new int[56];
    static int matchCount;
    static int dropCount;
    static int[] bonusCounters = new int[5];
    static int[] bonusTimers = new int[5];
    static int scoreLevel;
    static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int displayScore;
    static int scoreStep;
    static int kindCount = 6;
    static int swapFrom;
    static int swapTo;
    static int swapStep;
    static int swapDirection;
    static int achievementMask = 0;
    static int hintCell;
    static int hintTimer;
    static int fallStep;
    static int fallSpeed;
    static int flashTimer;
    static int shakeTimer;
    static int[] effectLengths = new int[32];
    static int[] effectPositions = new int[32];
    static byte[] effectTypes = new byte[32];
    static int activeEffect = -1;
    static int effectCount;
    static int effectX;
    static int effectY;
    static int effectFrame;
    static int popupX;
    static int popupY;
    static int popupValue;
    static int popupTimer;
    static int bonusX;
    static int bonusY;
    static int bonusType;
    static int bonusTimer;
    static int messageId;
    static int messageTimer;
    static int messageY;
    static boolean boardLocked;
    static int[] edgeWalls = new int[56];
    static boolean edgeVisible = false;
    static int edgeFrame = 0;
    static int edgeTimer = 0;
    static int gaugeValue;
    static int gaugeTarget;
    static boolean tutorialActive = false;
    static int tutorialStep = 1;
    static int tutorialX;
    static int tutorialY;
    static int tutorialTimer;
    static int tutorialPage;
    static int pageCount = 1;
    static boolean pageChanged;
    static int arrowX;
    static int arrowY;
    static int arrowFrame;
    static int arrowDirection;
    static int arrowTimer;
    static int pendingCommand = -1;
    static boolean commandPending = false;
    static int fadeLevel;
    static int fadeStep;
    static int fadeTimer = 0;
    static int transitionX;
    static int transitionY;
    static boolean transitionActive = false;
    static boolean transitionDone;
    static int statsPage;
    static int statsScroll;
    static boolean statsShown = false;
    static int statsTimer;
    static byte[] recordData;
    static final int[] levelTargetScores = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    static final int[] levelTargetMoves = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static int levelNumber;
    static int[] slotFrame = new int[5];
    static int slotIndex;
    static int slotTimer;
    static int slotSpeed;
    static int slotResult;
    static int slotState;
    static int slotSpins;
    static byte slotMode;
    static int slotDelay;
    static byte firstPhrase = -1;
    static byte secondPhrase = -1;
    static byte thirdPhrase = -1;
    static boolean slotStopped;
    static boolean slotWon;
    static int prizeValue = 0;
    static int[] kindCounts = new int[6];
    static int[] kindScores = new int[6];
    static int[] kindTargets = new int[6];
    static int[] kindBonus = new int[6];
    static int goalKind;
    static int goalCount;
    static int goalProgress;
    static int goalTimer;
    static int goalFrame;
    static int[] kindFrames = new int[6];
    static int totalScore = 0;
    static int totalMatches = 0;
    static int totalCombos = 0;
    static int totalChains = 0;
    static int bestCombo = 0;
    static int bestChain = 0;
    static int gamesPlayed = 0;
    static int gamesWon = 0;
    static int levelsCleared = 0;
    static int bonusesCollected = 0;
    static int tilesCleared = 0;
    static int hintsUsed = 0;
    static int shufflesUsed = 0;
    static int playMinutes = 0;
    static int playHours = 0;
    static int[] kindAllTime = new int[6];
    static int shuffleCount;
    static int shuffleTimer;
    static int shuffleStep;
    static int[][] boardHistory;
    static int[][] statsHistory;
    static int saveSlot;
    static int saveSlotCount;
    static boolean keyHeld;
    static int dialogType;
    static int keyRepeatTimer;
    static int pointerX;
    static int pointerY;
    static int pointerState;
    static boolean pointerPressed;
    static boolean forceShow;
    static int hintA;
    static int centerIcon;
    static int popupLines;
    static String popupText;
    static String popupTitle;
    static String popupFooter;
    static String[] dialogPages;
    static int textLineCount;
    static int textScroll;
    static int textPage;
    static boolean textFinished;
    static int textX;
    static int textY;
    static int textBoxWidth;
    static int textBoxHeight;
    static int textTimer;
    static int textSpeed;
    static int textCursor;
    static int textStart;
    static int textEnd;
    static short[] textOffsets;
    static int textColor;
    static int textStyle;
    static int textAnchor;
    static Effect[] entries;
    static int spriteCount;
    static int entityIndex;
    static boolean entitiesDirty;
    static int activeSpriteCount;
    static int particleTimer;
    static int[] optionFlags;
    static int[] optionCodes;
    static int starFrame;
    static Random random;
    static boolean musicOn;
    static boolean vibrateEnabled;
    static int commandId;
    static int commandArg;
    static Player[] players;
    static long lastVibrateTime;
    static String[] mimeTypes;
    static int inputLockTimer;
    static int keysHeld;
    static int keyState;
    static int keysPrevious;
    private static int pointerStartX;
    private static int pointerStartY;
    static int[] keyBuffer;
    static int keyBufferHead;
    static int keyBufferCount;
    static byte[][] stringBytes;
    static short[][] stringEnds;
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceCache;
    static int lastAction;
    static int lastCursorB;
    static SpriteFont textRenderer;
    static SpriteFont bonusSprite;
    static SpriteFont dialog;
    static SpriteFont[] sprites;
    static SpriteFont background2;
    static SpriteFont cursorSprite;
    static boolean cheatEnabled;
    static int cheatProgress;
    static String inputText;

    static {
        // kindsPerLevel is local to this initializer and is not stored anywhere after it finishes.
        int[] kindsPerLevel = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        boardHistory = new int[16][56];
        statsHistory = new int[16][26];
        dialogType = -1;
        forceShow = false;
        hintA = -1;
        centerIcon = -1;
        entries = new Effect[256];
        spriteCount = 0;
        activeSpriteCount = 0;
        particleTimer = 0;
        optionFlags = new int[3];
        optionCodes = new int[3];
        random = new Random();
        musicOn = true;
        // Vibration follows the launcher's sound answer, as the sounds do.
        vibrateEnabled = GloftJ071.soundEnabled;
        commandPending = false;
        commandId = -2;
        players = new Player[32];
        lastVibrateTime = 0L;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        keyBuffer = new int[32];
        keyBufferHead = 0;
        keyBufferCount = 0;
        stringBytes = new byte[2][];
        stringEnds = new short[2][];
        inputText = "";
    }

    GameCanvas2 ()
    {
    	instance = this;
    	// The canvas is shown by GameEngine.resetState (refreshDisplay); a second setCurrent here
    	// would let the emulator hide it again after showing it, leaving the game paused.
    	setFullScreenMode( true );
    	( new Thread( this ) ).start();
    }

    protected final void showNotify() 
    {
    	Thread.yield();
    	paused = false;
    	resetInput(5);
    	// On return to view, the menu is dispatched again when the screen is the loading screen,
    	// or the main menu showing mainMenu with delayTicks at 0.
    	if( (getScreen() == 2 && currentMenu == mainMenu && delayTicks == 0)
    			|| getScreen() == 1 )
    	{
    		dispatchCommand( 0, -1 );
    	}
    }

    //show and hide must match
    protected final void hideNotify() 
    {
    	Thread.yield();
    	// Once the game has quit, dispose has released the menus and the launcher hides this
    	// canvas; there is nothing left to pause.
    	if (!quitRequested)
    	pauseGame();
    }

 	public final void refreshDisplay() {
 		Display.getDisplay(GameEngine.midlet).setCurrent(this);
 	}

    public static void pauseGame() 
    {
    	paused = true;
    	lastAction = -1;
    	resetGame();
    	resetInput(3);
    	delayTicks = 0;

    	switch ( getScreen() )
    	{
    	case 2:
    	case 5:
    		// While a game is paused on one of these menus, setMenu is called on the same menu
    		// again to rebuild its state, with the cursor on item 2.
    		if ( currentMenu == exitConfirmMenu || currentMenu == quitConfirmMenu || currentMenu == resetConfirmMenu || currentMenu == restartConfirmMenu )
    		{
    			setMenu( currentMenu, 2 );
    		}
    		else if ( currentMenu == returnConfirmMenu )
    		{
    			setMenu( currentMenu, 2 );
    		}
    		break;
    	case 4:
    		// Hiding the canvas during play sets pauseCountdown to 2 only when canPauseGame allows
    		// it.
    		if ( canPauseGame() )
    		{
    			pauseCountdown = 2;
    		}
    		break;
    	default:
    		break;
    	}
    }

    public static void releaseMemory() 
    {
    	// Drops references in groups, with System.gc() between them, so memory can be reclaimed a
    	// little at a time. After this call, any drawing or menu code that uses these arrays would
    	// throw a NullPointerException.
    	sprites = null;
    	mimeTypes = null;

    	System.gc();

    	kindCounts = null;
    	kindScores = null;
    	kindAllTime = null;
    	rowY = null;
    	columnX = null;

    	System.gc();

    	tileTypes = null;
    	tilesBackup = null;
    	matchMarks = null;
    	fallDelays = null;
    	boardGrid = null;

    	System.gc();

    	cellFlashTimers = null;
    	cellHighlights = null;
    	cellCombos = null;
    	tileX = null;
    	tileY = null;

    	System.gc();

    	targetX = null;
    	targetY = null;
    	bonusCounters = null;
    	scoreThresholds = null;
    	effectLengths = null;
    	System.gc();

    	effectPositions = null;
    	effectTypes = null;
    	edgeWalls = null;
    	slotFrame = null;
    	mainMenu = null;
    	System.gc();

    	modesMenu = null;
    	recordsMenu = null;
    	optionsMenu = null;
    	pauseMenu = null;
    	quitConfirmMenu = null;
    	System.gc();

    	resetConfirmMenu = null;
    	returnConfirmMenu = null;
    	exitConfirmMenu = null;
    	restartConfirmMenu = null;
    	currentMenu = null;
    	System.gc();

    	screenStack = null;
    	menuStack = null;
    	cursorStack = null;
    	dialogPages = null;
    	textOffsets = null;
    	System.gc();

    	optionFlags = null;
    	optionCodes = null;
    	recordData = null;
    	entries = null;
    	System.gc();
    }

    public final void run() {
        setScreen(0);
        while (!quitRequested) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();
            if (paused) {
                continue;
            }
            updateInput();
            frameReady = false;
            updateGame();
            frameReady = true;
            repaint();
            serviceRepaints();
            boolean throttle = true;
            // Levels 9 and 11, the splash (level 0) except on its tick 1, and loading (level 1)
            // until loadProgress is -2 run without the frame wait so they finish sooner.
            if (currentLevel == 9 || currentLevel == 11) {
                throttle = false;
            }
            if (currentLevel == 0 && stateTicks != 1) {
                throttle = false;
            }
            if (currentLevel == 1 && loadProgress != -2) {
                throttle = false;
            }
            if (throttle) {
                try {
                    // hold each frame for at least 83 ms
                    long now = System.currentTimeMillis();
                    while (true) {
                        long checked = now;
                        // Frame pacing: waits until 83 ms have passed since frameStart, about 12
                        // frames a second. The checked < frameStart test ends the wait if the
                        // clock goes backwards, so a clock reset cannot hang the loop.
                        if (now - frameStart >= 83L || checked < frameStart) {
                            break;
                        }
                        Thread.sleep(0L);
                        now = System.currentTimeMillis();
                    }
                } catch (Exception ex) {}
            }
            if (cheatProgress < 5) {
                cheatEnabled = false;
                if (keyState != 0) {
                    // the expected five-key sequence is packed one key per byte into the long
                    if ((keyState & 1 << (int) (77326780163L >> (5 - cheatProgress - 1 << 3) & 0xffL)) != 0) {
                        cheatProgress++;
                        // A correct key moves progress on and skips the rest of this pass. A wrong
                        // key resets progress to 0, and passes with no key pressed leave it as it
                        // is.
                        continue;
                    }
                    cheatProgress = 0;
                }
                continue;
            }
            // Reached only once five keys in a row matched. From then on cheatEnabled stays true
            // and the sequence is not checked again.
            cheatEnabled = true;
        }
        GameEngine.getInstance().dispose();
    }

    private static synchronized void updateGame()
    {
    	// Play time only builds up while level 4 is active. After any other level, timingActive is
    	// false, so the first tick back only records lastTickTime and does not count the time
    	// spent away.
    	if( currentLevel == 4 )
    	{
    		currentTickTime = System.currentTimeMillis();
    		if ( timingActive )
    		{
    			playTimeMillis += currentTickTime - lastTickTime;
    			// Once more than 60000 ms of play have built up, action 33 runs on every tick
    			// until something changes playTimeMillis.
    			if ( playTimeMillis > 60000L )
    			{
    				executeAction( 33 );
    			}
    		}	
    		lastTickTime = currentTickTime;
    		timingActive = true;
    	}
    	else
    	{
    		timingActive = false;
    	}

    	try
    	{
    		frameCounter++;
    		// While a text panel is up over a screen other than the menus (2 and 5) and forceShow
    		// is set, the normal per-level update is skipped. Only sprite cleanup runs, plus the
    		// counters on level 4.
    		if ( isMenuActive() &&
    			 currentLevel != 2 &&
    			 currentLevel != 5 )
    		{
    			updateDialog();
    			if ( forceShow )
    			{
    				removeDeadSprites();
    				if ( currentLevel == 4 )
    				{
    					updateCounters();
    				}
    				return;
    			}
    		}

    		stateTicks++;
    		switch ( currentLevel )
    		{
    		case 0:
    			loadStep();
    			break;

    		case 1:
    			updateLoading();
    			break;

    		case 2:
    			tickMenu();
    			break;

    		case 4:
    			tick();
    			break;

    		case 5:
    			tickInput();
    			break;

    		case 7:
    			resetBoardState();
    			break;

    		case 12:
    			handleKeys();
    			break;

    		case 13:
    			handleStartKeys();
    			break;

    		case 14:
    			handleLevelKeys();
    			break;

    		case 16:
    			handleCursorKeys();
    			break;

    		case 17:
    			pollInput();
    			break;

    		// Level 18 shares the input update with level 12 but returns early. Both paths end the
    		// update the same way because nothing follows the switch.
    		case 18:
    			handleKeys();
    			return;

    		default:
    			return;
    		}
    	}
    	catch ( Exception e )
    	{
    	}
    }

    public final synchronized void paint(Graphics g) {
    	// paint draws only a frame the game thread has finished updating. It clears the flag so
    	// repeat paint calls between updates draw nothing.
    	if (!frameReady) {
    		return;
    	}
    	frameReady = false;
    	try {
    		switch (currentLevel) {
    		case 0:
    			drawSplash(g);
    			break;
    		case 1:
    			drawLoading(g);
    			break;
    		case 2:
    		case 5:
    			drawGameFrame(g);
    			break;
    		case 4:
    			drawState(g);
    			if( canPauseGame() ) {
    				background2.drawFrame(g, 0, 8, 219, 0, 0, 0);
    			}
    			break;
    		case 7:
    			paintPrompt(g);
    			break;
    		case 12:
    			paintPage(g);
    			break;
    		case 14:
    			paintStatsScreen(g);
    			break;
    		case 16:
    			paintLevelSelect(g);
    			break;
    		case 17:
    			paintMessage(g);
    			break;
    		case 18:
    			paintResultPage(g);
    			break;
    		default:
    			break;
    		}
    		// The text panel is drawn over any screen except the two menu screens, and the same
    		// rule decides whether updateGame runs updateDialog.
    		if (isMenuActive() && currentLevel != 2 && currentLevel != 5) {
    			drawTextPanel(g);
    		}
    	} catch (Exception ex) {
    	}
    	if( !GloftJ071.restarting )
    	{
    		GameEngine.midlet.drawProgress( loadProgress * 18 / ( currentLevel == 0 ? 10 : 60 ) );
    		g.drawImage( GameEngine.midlet.getBuffer(), 0, 0, 0 );
    	}
    }

    private static void setScreen(int state) {
        currentLevel = state;
        // stateTicks starts at -1 because updateGame increments it before dispatching, so the
        // first tick of a new state sees 0.
        stateTicks = -1;
    }

    private static int getScreen() {
        return currentLevel;
    }

    // saves the current screen, menu and cursor on the stack
    private static void pushScreen() {
        // The stacks hold 8 entries, so nesting deeper than 8 screens overflows. Every push must
        // be matched by one popScreen or by clearScreenStack.
        stackIndex++;
        screenStack[stackIndex] = currentLevel;
        menuStack[stackIndex] = currentMenu;
        cursorStack[stackIndex] = cursorColumn;
        // A newly pushed screen starts with its cursor on the first item. The old cursor is kept
        // in cursorStack and put back by popScreen.
        cursorColumn = 1;
        stateTicks = 0;
    }

    private static void popScreen() {
        // popScreen restores the level directly rather than through setScreen, so stateTicks
        // becomes 0, not -1.
        currentLevel = screenStack[stackIndex];
        setMenu(menuStack[stackIndex], cursorStack[stackIndex]);
        stackIndex--;
        stateTicks = 0;
    }

    private static void clearScreenStack() {
        stackIndex = -1;
        stateTicks = 0;
    }

    private static void openMenu(int[] menu) {
        pushScreen();
        setMenu(menu, 1);
    }

    private static void setMenu( int[] menu, int cursorPos )
    {
        inGameMenu = false;
        // inGameMenu is true whenever any screen on the stack is level 4, so menus opened from
        // inside play get a different title style.
        for ( int i = 0; i <= stackIndex; i++ )
        {
            if ( screenStack[ i ] == 4 )
            {
                inGameMenu = true;
                break;
            }
        }

        // options that are switched off get the 0x10000 flag
        if ( menu == modesMenu )
        {
            // Walks the options-menu items, skipping the title and both soft keys. Bit i of
            // optionFlags matches item i+1; a clear bit marks the item with 0x10000, which
            // drawMenuItems shows in palette 6.
            for ( int i = 0; i < modesMenu.length - 3; i++ )
            {
                if ( ( achievementMask & 1 << i ) == 0 )
                {
                    modesMenu[ i + 1 ] |= 0x10000;
                }
                else
                {
                    modesMenu[ i + 1 ] &= ~0x10000;
                }
            }
        }

        menuWidth = 0;

        currentMenu = menu;
        cursorColumn = cursorPos;
        itemCount = 0;
        menuTextCount = 0;
        // Counts the items (every entry except the title and the two soft-key entries). The menu
        // width comes from the widest item that is neither hidden nor flagged 0x80000.
        for ( int i = 1; i <= ( currentMenu.length - 3 ); i++ )
        {
            if ( ( currentMenu[ i ] & 0x20000 ) == 0 )
            {
            	itemCount++;
                if ( ( currentMenu[ i ] & 0x80000 ) == 0 )
                {
                	menuTextCount++;
                	textRenderer.measureText( getLabel( currentMenu[ i ] & 0xFFFF ) );
                    if ( SpriteFont.textWidth > menuWidth )
                    {
                        menuWidth = SpriteFont.textWidth;
                    }
                }
            }
        }
        
        // move the cursor off hidden or disabled items
        if ( menuTextCount > 0 )
        {
            // Moves forward past items flagged hidden (0x20000) or not drawn as text (0x80000),
            // wrapping from the last item to index 1. The menuTextCount guard keeps this from
            // looping forever when no item qualifies.
            while ( ( currentMenu[ cursorColumn ] & ( 0x20000 | 0x80000 ) ) != 0 )
            {
            	cursorColumn++;
                if ( cursorColumn > ( currentMenu.length - 3 ) )
                {
                	cursorColumn = 1;
                }
            }
        }
        // The last two entries of every menu array are the left and right soft-key text ids.
        leftTarget = currentMenu[ currentMenu.length - 2 ];
        rightTarget = currentMenu[ currentMenu.length - 1 ];
    }

    private static int getIconIndex(int key) {
        if (key == 55) {
            return 20;
        }
        if (key == 7) {
            return 23;
        }
        if (key == 56) {
            return 21;
        }
        if (key == 57) {
            return 22;
        }
        return -1;
    }

    private static void drawBottomBar() {
        screenGraphics.setColor(-601386);
        // Draws a 6-pixel band at y 214 under a 12-pixel white strip at y 202, the area where the
        // soft-key labels sit at y 213.
        screenGraphics.fillRect(0, 214, 176, 6);
        screenGraphics.setColor(-1);
        screenGraphics.fillRect(0, 202, 176, 12);
    }

    private static void drawSoftKeys(Graphics g, int rightKey, int leftKey) {
        // Soft-key id 0x3e means that side has no label. A label for id 0x38 is moved 3 pixels to
        // the right.
        if (leftKey != 0x3e) {
            textRenderer.setPalette(4);
            int indent = 0;

            if (0x38 == leftKey) {
                indent = 3;
            }

            textRenderer.drawString(g, getText(leftKey), (20 - indent), 213, 36);

            int iconIndex;
            if ((iconIndex = getIconIndex(leftKey)) >= 0) {
                GameCanvas2.sprites[0x11].drawFrame(g, iconIndex, 10, 207, 0, 0, 0);
            }
        }

        if (rightKey != 0x3e) {
            textRenderer.setPalette(4);
            textRenderer.drawString(g, getText(rightKey), 0x9e, 213, 40);
            int iconIndex;
            if ((iconIndex = getIconIndex(rightKey)) >= 0) {
                GameCanvas2.sprites[0x11].drawFrame(g, iconIndex, 0xa6, 207, 0, 0, 0);
            }
        }
    }

	private static void drawMenuItems(Graphics gPointer, boolean selectMenu) {
		int index, fontIndex, offset, startY, shown;
		int MenuX, startX, menuHeight;

		MenuX = 88;

		// Item text is either right-anchored at x 161 (selectMenu) or placed so the widest item is
		// centred on the 176-pixel screen. For example, a width of 80 gives x = (176 - 80) / 2 + 4
		// = 52.
		startX = selectMenu ? 161 : (176 - menuWidth) / 2 + 4;
		menuHeight = (itemCount - 1) * 13;
		// The item block is centred on y 117, or on 101 for menus whose title id is 3, at 13
		// pixels per row. For example, 4 items give 117 - 19 - 13 = 85 as the base, with the first
		// item at 98.
		startY = 117 - (menuHeight / 2) - 13;

		if (currentMenu[0] == 3) {
			startY = 101 - (menuHeight / 2) - 13;
		}

		if (currentMenu == rowFlags) {
			startY += 2;
		}

		// menu title
		if ((currentMenu[0] & 0xffff) != 62) {
			if (inGameMenu) {
				textRenderer.setPalette(0);
				textRenderer.setLineSpacing(1);
				textRenderer.drawParagraph(
						gPointer,
						getLabel( currentMenu[ 0 ] & 0xFFFF ),
						88,
						55,
						3 	);
			} 
			else
			{
				String title = getLabel(currentMenu[0] & 0xffff);
				title.indexOf("\n");
				dialog.drawParagraph(
						gPointer,
						title,
						MenuX,
						18,
						3);
			}
		}

		// menu items
		shown = 1;
		for (index = 1; index <= (currentMenu.length - 3); index++) {
			offset = currentMenu[index];
			// Hidden items take no row; shown counts only visible items, so the rows stay next to
			// each other.
			if ((offset & 0x20000) == 0) {
				fontIndex = 4;
				// Palette choice: 0x10000 (a switched-off option) wins over 0x40000; otherwise
				// palette 4 is used.
				if ((offset & 0x10000) != 0) {
					fontIndex = 6;
				} else if ((offset & 0x40000) != 0) {
					fontIndex = 10;
				}

				textRenderer.setPalette(fontIndex);
				textRenderer.drawString(
						gPointer,
						getLabel(offset & 0xffff),
						startX,
						(startY + (13 * shown)),
						selectMenu ? 10 : 6
						);
				shown++;
			}
		}

		// resetConfirmMenu also shows text 35, wrapped to 158 pixels and placed above the item
		// block.
		if (currentMenu == resetConfirmMenu) {
			String ms = getText(35);
			textRenderer.setPalette(12);
			textRenderer.setLineSpacing(1);
			textRenderer.wrapText(ms, 158);
			textRenderer.drawWrapped(screenGraphics, ms, SpriteFont.lineBreaks, MenuX, 117 - menuHeight - 13, 0, 0xffffffff, 33);
		}
	}
	private static void drawMenu(final Graphics g, final boolean transitioning)
	{
		if (menuTextCount <= 0)
		{
			return;
		}

		final int menuX = transitioning ? 161 : ((176 - menuWidth) / 2) + 4;

		final int h = (itemCount - 1) * 13;
		int cursorY = 117 - (h / 2) - 13;

		if (currentMenu[0] == 3)
		{
			cursorY = 101 - (h / 2) - 13;
		}

		if (currentMenu == rowFlags)
		{
			cursorY += 2;
		}

		final int value = currentMenu[cursorColumn];

		// disabled entries above the cursor take no line
		int index = cursorColumn;
		for (int i = 1; i < cursorColumn; i++)
		{
			if ((currentMenu[i] & 0x20000) != 0)
			{
				index--;
			}
		}

		cursorY += index * 13;

		final String s = getLabel(value & 0xFFFF);

		textRenderer.measureText(s);
		int style = 5;
		if (delayTicks > 0)
		{
			style = 7;
		}
		else if ((value & 0x10000) != 0)
		{
			style = 7;
		}
		textRenderer.setPalette(style);
		int iX = menuX - 10;

		if (transitioning)
		{
			iX -= SpriteFont.textWidth;
		}

		textRenderer.drawString(g, s, menuX, cursorY, transitioning ? 10 : 6);
		sprites[23].drawAnimation(g, 1, frameCounter % 8, iX, cursorY, 0, 0, 0);

		if (blinkTicks > 0)
		{
			cursorSprite.drawAnimation(g, 2, (6 - blinkTicks) % 6, iX - 4, cursorY - 4, 0, 0, 0);
			blinkTicks--;
		}

		if (currentMenu == modesMenu && (value & 0x10000) != 0)
		{
			final String helpText = getText(188);
			textRenderer.setPalette(12);
			textRenderer.setLineSpacing(1);
			textRenderer.wrapText(helpText, 158);
			textRenderer.drawWrapped(g, helpText, SpriteFont.lineBreaks, 88, 189, 0, -1, 33);
		}
	}

	private static String getLabel(final int id)
	{
			if (id == 21)
			{
				return getText(musicOn ? id : id + 1);
			}
			else
			if (id == 23)
			{
				return getText(vibrateEnabled ? id : id + 1);
			}
			else
			if (id == 25)
			{
				return getText(id + colorScheme);
			}
			return getText(id);
	}

	private static void refreshCursor()
	{
		leftTarget = currentMenu[currentMenu.length - 2];
		rightTarget = currentMenu[currentMenu.length - 1];

		if ((currentMenu[cursorColumn] & 0x10000) != 0)
		{
			if (leftTarget == 56)
			{
				leftTarget = 62;
			}
			if (rightTarget == 56)
			{
				rightTarget = 62;
			}
		}

		drawBottomBar();
		drawSoftKeys(screenGraphics, leftTarget, rightTarget);
	}

	private static void handleInput()
	{
		if (delayTicks > 0)
		{
			delayTicks--;

			if (delayTicks == 0)
			{
				executeAction(currentMenu[cursorColumn]);
			}
			return;
		}

		if (cheatEnabled && currentMenu == modesMenu)
		{
			achievementMask = 255;
			lastCursorB = -1;
			lastAction = -1;
			setMenu(modesMenu, 1);
			cheatProgress = 0;
			return;
		}

		if (menuTextCount > 0)
		{
			final int prevCursor = cursorColumn;
			if ((keyState & 0x404) != 0)
			{
				blinkTicks = 6;
				do
				{
					cursorColumn--;
					if (cursorColumn <= 0)
					{
						cursorColumn = currentMenu.length - 3;
					}
				} while ((currentMenu[cursorColumn] & 0xa0000) != 0);
			}
			else if ((keyState & 0x900) != 0)
			{
				blinkTicks = 6;
				do
				{
					cursorColumn++;
					if (cursorColumn > currentMenu.length - 3)
					{
						cursorColumn = 1;
					}
				} while ((currentMenu[cursorColumn] & 0xa0000) != 0);
			}

			if (prevCursor != cursorColumn)
			{
				refreshCursor();
			}
		}

		if ((keyState & 0x8000) != 0)
		{
			if (leftTarget != 62)
			{
				executeAction(leftTarget);
			}
		}
		else if ((keyState & 0x10000) != 0)
		{
			if (rightTarget != 62)
			{
				executeAction(rightTarget);
			}
		}
		else if ((keyState & 0x4020) != 0)
		{
			if ((currentMenu[cursorColumn] & 0x10000) == 0 && menuTextCount > 0)
			{
				checkAction(currentMenu[cursorColumn] & 0xFFFF);
				delayTicks = 3;
			}
		}
	}

	private static void checkAction(final int action)
	{
		switch (action)
				{
			case 21:
			case 48:
			case 49:
			case 56:
				break;
			default:
				queueSound(2);
				break;
		}
	}

	private static void executeAction(int action)
	{
		if ((action & 0x10000) != 0)
		{
			return;
		}

		action &= 0xFFFF;
		switch (action)
		{
			case 21:
				musicOn = !musicOn;
				if (musicOn)
				{
					queueSound(2);
				}
				stateTicks = 0;
				break;
			case 23:
				vibrateEnabled = !vibrateEnabled;
				stateTicks = 0;
				break;
			case 25:
				colorScheme = (colorScheme + 1) % 3;
				stateTicks = 0;
				break;
			case 2:
				pushScreen();
				isCorrect = false;
				lastCursorB = -1;
				lastAction = -1;
				if (difficulty == 0)
				{
					currentStage = 0;
					currentGroup = 0;
					setScreen(13);
				}
				else
				{
					currentGroup = currentStage;
					toggleRowFlags();
				}
				if (!autoAdvance)
				{
					startGame();
				}
				break;
			case 1:
				pushScreen();
				isCorrect = true;
				if (difficulty == 0)
				{
					setScreen(13);
					lastAction = -1;
					lastCursorB = -1;
				}
				else
				{
					pickNextStage();
				}
				if (!autoAdvance)
				{
					startGame();
				}
				break;
			case 34:
			case 55:
				resetInput(2);
				popScreen();
				lastAction = -1;
				lastCursorB = -1;
				for (int i = 0; i < 56; i++)
				{
					cellFrames[i] = 2;
				}
				break;
			case 33:
				quitRequested = true;
				break;
			case 0:
			case 59:
				clearMenu();
				openMenu(returnConfirmMenu);
				cursorColumn = 2;
				break;
			case 30:
				openMenu(restartConfirmMenu);
				cursorColumn = 2;
				break;
			case 11:
				gameMode = 3;
				resetSession();
				setScreen(4);
				break;
			case 17:
				pushScreen();
				lastCursorB = -1;
				animTick = 0;
				setScreenState(18);
				setScreen(4);
				break;
			case 19:
				enterScreen(4, 5, 19);
				break;
			case 43:
				popScreen();
				lastAction = -1;
				resetInput(0);
				break;
			case 37:
				popScreen();
				lastAction = -1;
				resetInput(0);
				break;
			case 28:
				if (inGameMenu)
				{
					pushScreen();
					cursor = 0;
					lastAction = -1;
					lastCursorB = -1;
					infoPageType = 5;
					compactLayout = true;
					setScreen(18);
					infoPageCount = cueData.length / 2;
				}
				else
				{
					enterScreen(0, cueData.length / 2, 28);
				}
				break;
			case 8:
				gameMode = 0;
				resetSession();
				setScreen(4);
				break;
			case 29:
				resetInput(0);
				popScreen();
				lastAction = -1;
				lastCursorB = -1;
				for (int i = 0; i < 56; i++)
				{
					cellFrames[i] = 2;
				}
				break;
			case 42:
				lastCursorB = -1;
				lastAction = -1;
				popScreen();
				popScreen();
				popScreen();
				clearSprites();
				clearMenu();
				break;
			case 39:
				clearSprites();
				while (stackIndex >= 0)
				{
					popScreen();
				}
				break;
			case 15:
				pushScreen();
				gameMode = 9;
				resetSession();
				setScreen(4);
				break;
			case 46:
			case 40:
				popScreen();
				lastAction = -1;
				resetInput(0);
				break;
			case 13:
				pushScreen();
				gameMode = 1;
				resetSession();
				setScreen(4);
				break;
			case 45:
				restartGame();
				popScreen();
				popScreen();
				break;
			case 16:
				enterScreen(1, 3, 16);
				break;
			case 48:
				musicOn = true;
				drawMenu(screenGraphics, false);
				setScreen(1);
				break;
			case 49:
				musicOn = false;
				drawMenu(screenGraphics, false);
				setScreen(1);
				break;
			case 14:
				pushScreen();
				gameMode = 8;
				resetSession();
				setScreen(4);
				break;
			case 36:
			{
				resetState();
				final int savedIndex = cursorStack[stackIndex];
				popScreen();
				popScreen();
				executeAction(4);
				cursorColumn = savedIndex;
				lastAction = -1;
				resetInput(0);
			}
			break;
			case 18:
				enterScreen(2, 4, 18);
				break;
			case 4:
				openMenu(recordsMenu);
				for (int i = 0; i < recordsMenu.length; i++)
				{
					if ((recordsMenu[i] & 0xFFFF) == 17)
					{
						if (firstPhrase == -1)
						{
							recordsMenu[i] |= 0x90000;
						}
						else
						{
							recordsMenu[i] = recordsMenu[i] &= ~0x90000;
						}
					}
				}
				break;
			case 20:
				openMenu(resetConfirmMenu);
				cursorColumn = 2;
				break;
			case 3:
				openMenu(modesMenu);
				break;
			case 31:
				openMenu(quitConfirmMenu);
				cursorColumn = 2;
				break;
			case 10:
				gameMode = 2;
				resetSession();
				setScreen(4);
				break;
			case 5:
				openMenu(optionsMenu);
				break;
			case 6:
				enterScreen(3, 0, 6);
				break;
			case 7:
				openMenu(exitConfirmMenu);
				cursorColumn = 2;
				break;
			case 56:
				if (menuTextCount > 0)
				{
					checkAction(currentMenu[cursorColumn] & 0xFFFF);
					delayTicks = 3;
				}
				break;
			default:
				break;
		}
	}

	private static void drawScreen(final int renderMode, final boolean blurred)
	{
		screenGraphics.setClip(0, 0, 176, 220);

		sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		drawBottomBar();

		if (renderMode == -1)
		{
			sprites[0].setPalette(3);

			sprites[0].drawFrame(screenGraphics, 1, 58, 120, 0, 0, 0);

			sprites[0].setPalette(2);
			sprites[0].drawFrame(screenGraphics, 2, 58, 120, 0, 0, 0);

			screenGraphics.setColor(-680514);
			screenGraphics.drawRect(7, 39, 161, 155);

		}
		else
		{
			sprites[0].setPalette(renderMode);
			sprites[0].drawFrame(screenGraphics, 0, 58, 120, 0, 0, 0);
		}

		if (blurred)
		{
			sprites[7].drawFrame(screenGraphics, 0, 0, 202, 0, 0, 0);
		}
	}

	private static void tickMenu()
	{
		if (stateTicks == 1 && currentMenu == mainMenu)
		{
			if (introStep != 1)
			{
				dispatchCommand(0, -1);
			}
			introStep = 0;
		}
		handleInput();
	}

	private static void tickInput()
	{
		handleInput();
	}

	private static void drawGameFrame(final Graphics g)
	{
		if (stateTicks == -1)
		{
			stateTicks = 0;
		}


		if (lastCursorB != 0 || stateTicks == 0)
		{
			if (inGameMenu)
			{
				setColors(-2389082, -4037499);
				drawCurveBar(screenGraphics, 0, 113, 22, 13, 140);
			}
			else
			{
				drawScreen(-1, currentMenu == mainMenu);
			}

			if (currentMenu == pauseMenu)
			{
				if (answerShown)
				{
					String lineText = getText(isCorrect ? 1 : 2);
					lineText += "\n\u0001\u0002" + getText(150 + (2 * currentGroup));
					textRenderer.setLineSpacing(1);
					textRenderer.setPalette(0);
					textRenderer.drawParagraph(screenGraphics, lineText, 88, 55, 3);
				}
				else
				{
					int labelId = 0;
					switch (gameMode)
					{
						case 1:
							labelId = 13;
							break;
						case 8:
							labelId = 14;
							break;
						case 9:
							labelId = 15;
							break;
						default:
							break;
					}
					textRenderer.setPalette(0);
					textRenderer.drawString(screenGraphics, getText(labelId), 88, 55, 3);
				}
			}

			drawMenuItems(screenGraphics, currentMenu == mainMenu);
			refreshCursor();

			lastCursorB = 0;
		}

		g.drawImage(background, 0, 0, 20);
		drawMenu(g, currentMenu == mainMenu);
	}

	private static void loadStep()
	{
		switch (stateTicks)
		{
			case 0:
				return;
			case 1:
			{
				for (int i = 0; i < 7; i++)
				{
					tileTypes[i] = randomInt(6);
					tileY[i] = -22 - randomInt(44);
					tileX[i] = 11 + (i * 22);
				}
			}
			return;
			case 2:
			{
				for (int i = 0; i < 7; i++)
				{
					if (tileY[i] < 220)
					{
						stateTicks = 1;
					}
					tileY[i] += 16;
				}
			}
			return;
			case 3:
			{
				try
				{
					System.gc();
					background = Image.createImage(176, 220);
					screenGraphics = background.getGraphics();
					screenGraphics.setClip(0, 0, 176, 220);
					System.gc();
				}
				catch (Exception e)
				{
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 220);
				System.gc();
				startTime = System.currentTimeMillis();
			}
			return;
			case 4:
			{
				loadProgress = 0;
			}
			return;
			case 5:
				loadProgress++;
				loadResource("/d1", true);
				return;
			case 6:
				loadProgress++;
				textRenderer = new SpriteFont();
				textRenderer.load(readResource(0, false), 0);
				return;
			case 7:
				loadProgress++;
				bonusSprite = new SpriteFont();
				bonusSprite.load(readResource(1, false), 0);
				return;
			case 8:
				loadProgress++;
				dialog = new SpriteFont();
				dialog.load(readResource(2, false), 0);
				textRenderer.charMap = readResource(3, false);
				bonusSprite.charMap = textRenderer.charMap;
				dialog.charMap = textRenderer.charMap;
				animData = readResource(4, false);
				unloadResource();
				dialog.setLineSpacing(2);
				return;
			case 9:
			{
				loadProgress++;
				sprites = new SpriteFont[34];
				loadResource("/d3", true);
			}
			return;
			case 10:
				loadProgress++;
				sprites[0] = new SpriteFont();
				sprites[0].load(readResource(0, false), 0);
				return;
			case 11:
				loadProgress++;
				sprites[1] = new SpriteFont();
				sprites[1].load(readResource(1, false), 0);
				unloadResource();
				sprites[1].setBounds(0, 0, -1, -1);
				return;
			case 12:
			{
				loadProgress++;
				loadResource("/d5", true);
				sprites[17] = new SpriteFont();
				sprites[17].load(readResource(0, false), 0);
				sprites[23] = new SpriteFont();
				sprites[23].load(readResource(6, false), 0);
				sprites[18] = new SpriteFont();
				sprites[18].load(readResource(1, false), 0);
				cursorSprite = sprites[18];
				unloadResource();
			}
			return;
			case 13:
			{
				loadProgress++;
				loadResource("/d2", true);
			}
			return;
			case 14:
			{
				loadProgress++;
				activeScreen = new SpriteFont();
				activeScreen.load(readResource(0, false), 0);
				unloadResource();
				loadSounds();
			}
			return;
			default:
			{
				// leave the splash after three seconds, or at once if the clock went back
				long now;
				if ((now = System.currentTimeMillis()) < startTime || now - startTime > 3000)
				{
					loadProgress = -1;
					loadResource("/s", true);
					setStringData(0, readResource(0, false), readResource(1, false));
					unloadResource();
					musicOn = true;
					setScreen(1);
				}
			}
			return;
		}
	}

	private static void drawSplash(final Graphics g)
	{
		if (background == null)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			return;
		}

		drawProgressBar(screenGraphics, 202, loadProgress, 10);
		g.drawImage(background, 0, 0, 20);
	}

	private static void updateLoading()
	{
		loadProgress++;

		switch (stateTicks)
		{
			default:
				break;
			case 0:
				dispatchCommand(0, -1);
				introStep = 1;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 220);
				activeScreen.drawFrame(screenGraphics, 0, 0, 96, 0, 0, 0);
				activeScreen = null;
				System.gc();

				textRenderer.setPalette(10);
				textRenderer.drawString(screenGraphics, getText(330), 176, 219, 40);
				break;
			case 1:
				return;
			case 2:
				textRenderer.reset();
				textRenderer.setBounds(0, 0, -1, -1);
				textRenderer.setBounds(0x0A, 0, -1, -1);
				textRenderer.measureText(":00");
				bonusSprite.reset();
				bonusSprite.setBounds(0, 0, -1, -1);
				dialog.setLineSpacing(2);
				break;
			case 3:
				loadResource("/d3", true);
				loadIndex = 0;
				break;
			case 4:
			{
				if (loadIndex < 8)
				{
					if (sprites[loadIndex] == null)
					{
						sprites[loadIndex] = new SpriteFont();
						sprites[loadIndex].load(readResource(loadIndex, false), 0);
					}

					loadIndex++;
					stateTicks--;
					return;
				}
				else
				{
					unloadResource();
					loadResource("/d4", true);
				}
			}
			break;
			case 5:
			{
				if (loadIndex < 17)
				{
					sprites[loadIndex] = new SpriteFont();
					sprites[loadIndex].load(readResource(loadIndex - 8, false), 0);

					loadIndex++;
					stateTicks--;
					return;
				}
				else
				{
					unloadResource();
					loadResource("/d5", true);
				}
			}
			break;
			case 6:
			{
				if (loadIndex < 34)
				{
					if (sprites[loadIndex] == null)
					{
						sprites[loadIndex] = new SpriteFont();
						sprites[loadIndex].load(readResource(loadIndex - 17, false), 0);
					}
					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{
					}

					loadIndex++;
					stateTicks--;
				}
				else
				{
					unloadResource();
					background2 = sprites[17];
					cursorSprite = sprites[18];
					loadIndex = 17;
					return;
				}
			}
			return;
			case 7:
			{
				if (loadIndex < 33)
				{
					sprites[loadIndex].setBounds(0, 0, -1, -1);
					sprites[loadIndex].update();
					loadIndex++;
					stateTicks--;
					return;
				}
			}
			break;
			case 8:
			{
				sprites[1].setBounds(0, 0, -1, -1);
				sprites[1].update();

				for (int i = 0; i < 10; i++)
				{
					columnX[i] = i * 22;
				}

				for (int i = 0; i < 9; i++)
				{
					rowY[i] = i * 22;
				}
			}
			break;
			case 9:
			{
				GloftJ071.restarting = true;
				loadProgress = -2;
				if (keyState == 0)
				{
					stateTicks--;
				}
				return;
			}
			case 10:
				setMenu(mainMenu, 1);
				setScreen(2);
				break;
		}
	}

	private static void drawProgressBar(final Graphics g, final int y, final int value, final int max)
	{
		if (value < 0)
		{
			return;
		}
		g.setColor(-7323806);
		g.fillRect(7, y - 1, 162, 6);
		g.setColor(-1);
		g.drawRect(6, y - 2, 163, 7);

		int width = (160 * value) / max;

		if (width > 160)
		{
			width = 160;
		}
		g.setColor(-3509617);
		g.fillRect(8, y, width, 4);
	}

	private static void drawLoading(final Graphics g)
	{
		g.drawImage(background, 0, 0, 20);

		if (stateTicks >= 0)
		{
			drawProgressBar(g, 202, loadProgress, 60);
		}

		if (loadProgress == -2 && frameCounter % 10 < 5)
		{
			textRenderer.setPalette(5);
			textRenderer.drawString(g, getText(83), 88, 202, 3);
		}
	}

	private static String formatTime(int seconds, final boolean hours)
	{
		if (seconds == -1)
		{
			return "-:--";
		}

		int h = seconds / 3600;

		if (hours)
		{
			seconds -= h * 3600;
		}

		final int min = seconds / 60;
		final int sec = seconds % 60;
		String s = "";

		if (hours)
		{
			s += h;
			s += ":";

			if (min < 10)
			{
				s += "0";
			}
		}
		s += min;
		s += ":";

		if (sec < 10)
		{
			s += "0";
		}
		s += sec;

		return s;
	}

	final static int[] bonusIds = { 0x85, 0x2D, 1, 0x59};
	static final int[] fontIndices = {56, 62, 56, 110, 116, 110};

	static boolean initialized = false;
	static int[] recordsMenu = {4, 16, 17, 18, 19, 20, 55, 56};
	static int[] optionsMenu = {5, 21, 23, 25, 55, 56};
	static int[] pauseMenu = {62, 29, 7, 55, 56};
	static int[] coinTypes = {2, 150, 152, 154, 156, 55, 56};

	// CURRENTLY ACTIVE MENU

	static int blinkTicks = 0;
	static SpriteFont activeScreen;

	static int introStep = 0;

	static int loadIndex;

	static int cursor;
	static int infoPageCount;

	static int infoPageType;

	static final int[] cueData =
	{
		0xCC, 0, 0xCD, 320, 0xCD, 0x141, 0xCE, 195, 0xCE, 198, 0xCE, 201,
		0xCE, 193, 0xCE, 191, 0xCF, 8, 0xCF, 9, 0xCF, 10, 0xCF, 0xB, 0xCF, 0xC
	};

	static boolean compactLayout;

	static boolean answerShown;
	static boolean isCorrect;
	static int currentStage;
	static int currentGroup;

	static byte medalTier;
	static int[] cellFrames = new int[56];

	static int moveCount;
	static int animTick;

	static int gameMode;
	static int exitCode;
	static int activeSlot;
	static int iconAnimStep;
	static int activeCount = 0;

	static int colorScheme = 1;
	static boolean autoAdvance = false;

	static byte[] animData;

	static String statusText;

	    /**
	     * Draws the label left-aligned at x 15 and the value right-aligned at x 161 on the same
	     * row.
	     */
	    private static void drawInfoRow(int y, int labelId, String value) {
	        textRenderer.setPalette(12);
	        textRenderer.drawString(screenGraphics, getText(labelId), 15, y, 20);
	        textRenderer.drawString(screenGraphics, value, 161, y, 24);
	    }

	    private static void drawInfoLabel(int y, int labelId) {
	        textRenderer.setPalette(5);
	        textRenderer.drawString(screenGraphics, getText(labelId), 10, y, 20);
	    }

	    private static void drawStatsPage() {
	        String value;
	        int labelId;
	        int y;
	        switch (cursor) {
	            case 0:
	                drawInfoRow(61, 100, formatTime(playSeconds, true));
	                // A value below the threshold is shown as "-", meaning not yet meaningful:
	                // below 2 for mostRunsAtOnce and below 1 for longestCascade.
	                drawInfoRow(74, 101, mostRunsAtOnce < 2 ? "-" : Integer.toString(mostRunsAtOnce));
	                drawInfoRow(87, 102, longestCascade < 1 ? "-" : Integer.toString(longestCascade));
	                drawInfoRow(100, 103, Integer.toString(linesCleared));
	                drawInfoRow(113, 104, Integer.toString(recolorsUsed));
	                drawInfoRow(126, 105, Integer.toString(cycleTilesUsed));
	                drawInfoRow(139, 106, Integer.toString(runsOfThree));
	                drawInfoRow(152, 107, Integer.toString(runsOfFour));
	                value = Integer.toString(runsOfFive);
	                labelId = 108;
	                y = 165;
	                break;
	            case 1:
	                drawInfoLabel(59, 109);
	                drawInfoRow(72, 110, Integer.toString(tilesAllTime));
	                for (int i = 0; i < 6; i++) {
	                    // Lays out a two-column grid over the 176 px width. Even i goes to x 20
	                    // and odd i to x 108. The values are right-aligned at 73 and 161, and the
	                    // rows are 27 px apart.
	                    int x = (i % 2) * 176 / 2 + 20;
	                    int valueX = (i % 2 + 1) * 176 / 2 - 15;
	                    int rowY = 98 + (i >> 1) * 27;
	                    sprites[28 + i].drawFrame(screenGraphics, 0, x, rowY, 0, 0, 0);
	                    textRenderer.drawString(screenGraphics, Integer.toString(kindAllTime[i]), valueX, rowY, 10);
	                }
	                value = Integer.toString(bonusG);
	                labelId = 111;
	                y = 176;
	                break;
	            case 2:
	                drawInfoLabel(78, 2);
	                drawInfoRow(91, 118, Integer.toString(score));
	                drawInfoLabel(106, 13);
	                drawInfoRow(119, 112, Integer.toString(bonusCount2));
	                drawInfoLabel(134, 14);
	                // scoreIndex picks a rank name from text ids 214 and up.
	                value = getText(214 + scoreIndex);
	                labelId = 113;
	                y = 147;
	                break;
	            default:
	                return;
	        }
	        drawInfoRow(y, labelId, value);
	    }

	    private static void drawMenuPage(Graphics gfx) {
	        // Reaching one of the top two rank thresholds (scoreIndex 14 or more with 16 entries)
	        // sets achievement bit 0. These bits are only ever ORed in here, never cleared.
	        if (scoreIndex >= rankThresholds.length - 2) {
	            achievedBits |= 1;
	        }
	        if (bonusCount2 >= 20000) {
	            achievedBits |= 4;
	        }
	        for (int i = 0; i < 6; i++) {
	            // Each of the six kinds whose all-time count reaches 5000 sets its own bit in
	            // completedBits. Bit i matches sprites[28 + i] and medalX/medalY[i].
	            if (kindAllTime[i] >= 5000) {
	                completedBits |= 1 << i;
	            }
	        }
	        textRenderer.setPalette(12);
	        textRenderer.setLineSpacing(1);
	        String text;
	        switch (cursor) {
	            case 0:
	                for (int i = 0; i < 4; i++) {
	                    // Frame 1 is used for items already collected. bonusIds supplies the x
	                    // position of each of the four columns, not an id.
	                    sprites[9].setPalette((collectedBits & 1 << i) != 0 ? 1 : 0);
	                    sprites[9].drawFrame(gfx, 0, bonusIds[i], 40, 0, 0, 0);
	                    gfx.setColor(16777215);
	                    gfx.drawRect(bonusIds[i] - 1, 39, 43, 97);
	                    textRenderer.drawString(gfx, getText(142 + i), bonusIds[i] + 21, 141, 3);
	                }
	                // This runs as a second pass so the collected-item overlays are drawn on top
	                // of all four frames and their borders.
	                for (int i = 0; i < 4; i++) {
	                    if ((collectedBits & 1 << i) != 0) {
	                        sprites[10].drawFrame(gfx, i, bonusIds[i], 40, 0, 0, 0);
	                    }
	                }
	                // 15 means all four item bits are set.
	                text = getText(collectedBits == 15 ? 141 : 140);
	                break;
	            case 1:
	                if ((achievedBits & 1) != 0) {
	                    sprites[12].drawFrame(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(139);
	                } else {
	                    sprites[15].drawFrame(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(138);
	                }
	                break;
	            case 2:
	                if ((achievedBits & 2) != 0) {
	                    sprites[13].drawFrame(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(130);
	                } else {
	                    sprites[15].drawFrame(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(129);
	                }
	                break;
	            case 3:
	                if ((achievedBits & 4) != 0) {
	                    sprites[14].drawFrame(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(132);
	                } else {
	                    sprites[15].drawFrame(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(131);
	                }
	                break;
	            // Any cursor value above 3 falls through to the medal grid, which is page 5 of the
	            // 5 entered for this screen.
	            default:
	                for (int i = 0; i < 6; i++) {
	                    if ((completedBits & 1 << i) != 0) {
	                        sprites[11].drawFrame(gfx, 0, medalX[i], medalY[i], 0, 0, 0);
	                        sprites[28 + i].drawFrame(gfx, 0, medalX[i], medalY[i], 0, 0, 0);
	                    } else {
	                        sprites[15].drawFrame(gfx, 0, medalX[i], medalY[i], 0, 0, 0);
	                    }
	                }
	                int completedCount = 0;
	                for (int i = 0; i < 6; i++) {
	                    if ((completedBits & 1 << i) != 0) {
	                        completedCount++;
	                    }
	                }
	                text = getText(completedCount == 6 ? 136 : 135);
	                break;
	        }
	        short[] lines = textRenderer.wrapText(text, 160);
	        textRenderer.drawWrapped(gfx, text, lines, 88, 174, 0, -1, 3);
	    }

	    // Picks the next unlock notification to show, lowest bit first
	    private static void dequeueEvent() {
	        pendingEvent = 0;
	        if (collectedA != 0) {
	            for (int i = 0; i < 4; i++) {
	                if ((collectedA & 1 << i) != 0) {
	                    pendingEvent = 7 + i;
	                    // The bit leaves the queue and is moved into collectedBits in the same
	                    // step, so the item counts as owned before its screen is shown.
	                    collectedA &= ~(1 << i);
	                    collectedBits |= 1 << i;
	                    return;
	                }
	            }
	        }
	        if (bonusMask != 0) {
	            for (int i = 0; i < 6; i++) {
	                if ((bonusMask & 1 << i) != 0) {
	                    pendingEvent = 1 + i;
	                    bonusMask &= ~(1 << i);
	                    return;
	                }
	            }
	        }
	        if (keyFire != 0) {
	            for (int i = 0; i < 3; i++) {
	                if ((keyFire & 1 << i) != 0) {
	                    pendingEvent = 11 + i;
	                    keyFire &= ~(1 << i);
	                    // keyFire bit i maps to achievedBits bit i. Event 11 corresponds to bit 1,
	                    // which drawMenuPage also tests.
	                    achievedBits |= 1 << i;
	                    return;
	                }
	            }
	        }
	        if (cursorStep != -1) {
	            pendingEvent = 15 + cursorStep;
	            // stateChanged tells showStageImage to do its one-frame overlay pass before it
	            // loads the preview image.
	            stateChanged = true;
	            // -1 is the empty marker for this slot, so each cursorStep value is reported only
	            // once.
	            cursorStep = -1;
	            return;
	        }
	    }

	    /**
	     * Counts frames on the event screen. At frame 1 the sound is queued. From frame 10 on, any
	     * key moves to the next queued event, and when none is left the screen closes.
	     */
	    private static void updateStateTimer() {
	        animTick++;
	        if (animTick == 1) {
	            queueSound(30);
	        }
	        if (animTick >= 10 && keyState != 0) {
	            resetGame();
	            dequeueEvent();
	            if (pendingEvent == 0) {
	                updateOverlay();
	                return;
	            }
	            // Restarting the count at 0 keeps the 10-frame lockout for the next event and
	            // replays its sound. The -1 values force a full redraw.
	            animTick = 0;
	            lastAction = -1;
	            lastCursorB = -1;
	        }
	    }

	    private static void paintStageIntro(Graphics gfx) {
	        if (lastCursorB != 0) {
	            boolean canContinue = true;
	            lastCursorB = 0;
	            String displayText = null;
	            int textTopY = 174;
	            drawScreen(2, false);
	            dialog.drawString(screenGraphics, getText(19), 88, 18, 3);
	            // The checks run from the highest event number down, so each branch covers one
	            // range: 15 and up for stages, 13, 12, 11, then 7-10 for items, and 1-6 for
	            // medals.
	            if (pendingEvent >= 15) {
	                // While stateChanged is set, the stage preview is still doing its overlay
	                // pass, so the continue prompt is held back until the next repaint.
	                canContinue = !stateChanged;
	                // Sets cursor to the stage index because showStageImage reads clearedMask and
	                // the resource name from cursor.
	                cursor = pendingEvent - 15;
	                showStageImage(117);
	                displayText = getText(185);
	                screenGraphics.setColor(-601386);
	                screenGraphics.fillRect(0, 178, 176, 24);
	                textTopY = 190;
	            } else if (pendingEvent >= 13) {
	                sprites[14].drawFrame(screenGraphics, 0, 88, 96, 0, 0, 0);
	                displayText = getText(132);
	            } else if (pendingEvent >= 12) {
	                sprites[13].drawFrame(screenGraphics, 0, 88, 96, 0, 0, 0);
	                displayText = getText(130);
	            } else if (pendingEvent >= 11) {
	                sprites[12].drawFrame(screenGraphics, 0, 88, 96, 0, 0, 0);
	                displayText = getText(139);
	            } else if (pendingEvent >= 7) {
	                int indexA = pendingEvent - 7;
	                displayText = getText(146 + indexA);
	                sprites[10].drawFrame(screenGraphics, 4 + indexA, 88, 90, 0, 0, 0);
	            } else {
	                sprites[11].drawFrame(screenGraphics, 0, 88, 96, 0, 0, 0);
	                // Medal events 1-6 map to sprites 28-33, the same per-kind icons used on the
	                // stats and medal pages.
	                sprites[28 + pendingEvent - 1].drawFrame(screenGraphics, 0, 88, 96, 0, 0, 0);
	                displayText = getText(137);
	            }
	            if (canContinue) {
	                textRenderer.setPalette(5);
	                textRenderer.drawString(screenGraphics, getText(83), 88, 208, 3);
	            }
	            short[] lines = textRenderer.wrapText(displayText, 160);
	            textRenderer.setPalette(12);
	            textRenderer.setLineSpacing(1);
	            textRenderer.drawWrapped(screenGraphics, displayText, lines, 88, textTopY, 0, -1, 3);
	        }
	        if (lastAction != 0) {
	            gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	        }
	    }

	    /**
	     * Opens a paged info screen. screenType selects the page kind, with 0 for cue panels, 1
	     * for stats, 2 for stages, 3 for help and 4 for the medal menu, and itemCount is the
	     * number of pages. The -1 values force both the layer redraw and the blit.
	     */
	    private static void enterScreen(int screenType, int itemCount, int drawCode)
	    {
	        for(int i = 0; i < 6; i++)
	            slotOrder[i] = i;

	        clearSprites();
	        pushScreen();
	        compactLayout = false;
	        lastAction = -1;
	        lastCursorB = -1;
	        setScreen(12);
	        cursor = 0;
	        infoPageCount = itemCount;
	        infoPageType = screenType;
	        GameCanvas2.drawCode = drawCode;
	        stateChanged = true;
	        // The help screen always has two pages, whatever itemCount was passed in.
	        if(infoPageType == 3) {
	            infoPageCount = 2;
	        }
	    }

	    /**
	     * keyState masks: 0x1010 moves left, 0x2040 moves right, and 0x8000 goes back. The cursor
	     * wraps at both ends, so infoPageCount must be at least 1.
	     */
	    private static void handleKeys() {
	        if ((keyState & 0x1010) != 0) {
	            lastAction = -1;
	            lastCursorB = -1;
	            cursor--;
	            if (cursor < 0) {
	                cursor = infoPageCount - 1;
	            }
	            stateChanged = true;
	        }
	        if ((keyState & 0x2040) != 0) {
	            lastAction = -1;
	            lastCursorB = -1;
	            cursor++;
	            if (cursor >= infoPageCount) {
	                cursor = 0;
	            }
	            stateChanged = true;
	        }
	        // When cheatEnabled is set, the stage page (2) marks the current stage as cleared and
	        // the medal page (4) grants the award shown on the current page. Both force a redraw.
	        if (infoPageType == 2 && cheatEnabled) {
	            cheatProgress = 0;
	            clearedMask |= 1 << cursor;
	            lastAction = -1;
	            lastCursorB = -1;
	        }
	        if (infoPageType == 4 && cheatEnabled) {
	            if (cursor == 0) {
	                collectedBits = 15;
	            } else if (cursor >= 1 && cursor < 4) {
	                // Page 1 sets bit 0, page 2 sets bit 1 and page 3 sets bit 2 in achievedBits.
	                achievedBits |= 1 << cursor - 1;
	            } else {
	                completedBits = 63;
	            }
	            cheatProgress = 0;
	            lastAction = -1;
	            lastCursorB = -1;
	        }
	        if ((keyState & 0x8000) != 0) {
	            lastAction = -1;
	            lastCursorB = -1;
	            popScreen();
	        }
	        // Cue pages animate, so they are blitted again every frame.
	        if (infoPageType == 0) {
	            lastAction = -1;
	        }
	    }

	    private static void paintPage(Graphics gfx) {
	        // The page is drawn into the off-screen image only when lastCursorB is nonzero.
	        // Otherwise the stored image is reused.
	        if (lastCursorB != 0) {
	            lastCursorB = 0;
	            int softKeyMode = -1;
	            if (infoPageType == 2) {
	                softKeyMode = 2;
	            }
	            if (infoPageType == 4) {
	                softKeyMode = 2;
	            }
	            drawScreen(softKeyMode, false);
	            if (infoPageType == 0) {
	                // cueData holds (title, content) pairs. The even entry is the title text id
	                // and also the panel kind 204-207. With 13 pairs, cursor must stay below 13.
	                drawCode = cueData[cursor * 2];
	            }
	            dialog.drawString(screenGraphics, getText(drawCode), 88, 18, 3);
	            drawSoftKeys(screenGraphics, 55, 62);
	            textRenderer.setLineSpacing(1);
	            textRenderer.setPalette(12);
	            indicatorOffset = 1;
	            switch (infoPageType) {
	                case 0:
	                    drawCurrentPanel();
	                    break;
	                case 1:
	                    drawStatsPage();
	                    break;
	                case 2:
	                    showStageImage(117);
	                    break;
	                case 3: {
	                    textRenderer.setLineSpacing(1);
	                    int helpStart = 0;
	                    int separatorCount = 0;
	                    // Help text lives in ids 322-395, and pages are separated by entries equal
	                    // to "*". Page n starts after the n-th separator and runs up to the next
	                    // one, or to entry 74.
	                    if (cursor != 0) {
	                        for (int i = 0; i < 74; i++) {
	                            if (getText(322 + i).compareTo("*") == 0) {
	                                separatorCount++;
	                                if (separatorCount == cursor) {
	                                    helpStart = i + 1;
	                                    break;
	                                }
	                            }
	                        }
	                    }
	                    int helpEnd = 74;
	                    for (int j = helpStart + 1; j < 74; j++) {
	                        if (getText(322 + j).compareTo("*") == 0) {
	                            helpEnd = j;
	                            break;
	                        }
	                    }
	                    String buildString = "";
	                    for (int j = helpStart; j < helpEnd; j++) {
	                        buildString = buildString + getText(322 + j);
	                        // Line 2 of the help text has inputText appended to it.
	                        if (j == 2) {
	                            buildString = buildString + inputText + " ";
	                        }
	                        if (j != helpEnd - 1) {
	                            buildString = buildString + "\n";
	                        }
	                    }
	                    textRenderer.drawParagraph(screenGraphics, buildString, 88, 109, 3);
	                    break;
	                }
	                case 4:
	                    drawMenuPage(screenGraphics);
	                    break;
	                default:
	                    break;
	            }
	            textRenderer.setPalette(5);
	            textRenderer.drawString(screenGraphics, "< " + (cursor + 1) + " / " + infoPageCount + " >", 88, infoPageType != 4 && infoPageType != 2 ? 208 : 208, 3);
	            int labelTopY = 117;
	            if (infoPageType == 4) {
	                labelTopY = 174;
	            }
	            if (infoPageType == 2) {
	                labelTopY = 117;
	            }
	            background2.drawFrame(screenGraphics, 1, indicatorOffset, labelTopY, 0, 0, 0);
	            background2.drawFrame(screenGraphics, 2, 176 - indicatorOffset - 1, labelTopY, 0, 0, 0);
	        }
	        if (lastAction != 0) {
	            gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	            if (infoPageType == 0) {
	                if (drawCode == 204) {
	                    paintHud(gfx, false);
	                } else if (drawCode == 206) {
	                    drawHintPanel(gfx, false);
	                }
	            }
	        }
	    }

	    /**
	     * Stages not yet in clearedMask show a locked message instead. clearedMask is a byte, so
	     * only stages 0-7 can be marked.
	     */
	    private static void showStageImage(int centerY) {
	        if ((clearedMask & 1 << cursor) == 0) {
	            String text = getText(189);
	            textRenderer.setPalette(10);
	            textRenderer.setLineSpacing(0);
	            textRenderer.wrapText(text, 150);
	            textRenderer.drawWrapped(screenGraphics, text, SpriteFont.lineBreaks, 88, centerY, 0, -1, 3);
	            return;
	        }
	        // The first pass after a change draws only the overlay and bar, then requests another
	        // redraw. That splits the costly image load into a separate frame.
	        if (stateChanged) {
	            stateChanged = false;
	            lastCursorB = -1;
	            lastAction = -1;
	            updateOverlay();
	            drawBottomBar();
	            indicatorOffset = -10;
	            return;
	        }
	        lastAction = -1;
	        System.gc();
	        // The preview resource index is cursor*2. System.gc runs before and after so the
	        // temporary image can be reclaimed.
	        loadResource("/i" + cursor * 2, false);
	        SpriteFont previewImage;
	        (previewImage = new SpriteFont()).load(readResource(0, false), 0);
	        unloadResource();
	        int[] previewBounds = new int[4];
	        previewImage.getBounds(previewBounds, 0, 0, 0, 0, 0, 0);
	        // Bounds are in 8.8 fixed point, so a shift by 8 gives pixels. For example, 0x5800
	        // becomes 88 px.
	        int previewWidth = previewBounds[2] - previewBounds[0] >> 8;
	        int previewHeight = previewBounds[3] - previewBounds[1] >> 8;
	        // The arrow indicators sit 16 px left of the centered image, clamped at 0. A 176 px
	        // wide image puts them at the edge.
	        indicatorOffset = (176 - previewWidth) / 2 - 16;
	        if (indicatorOffset < 0) {
	            indicatorOffset = 0;
	        }
	        int previewX = (176 - previewWidth) / 2;
	        int previewY = centerY - previewHeight / 2;
	        previewImage.drawFrame(screenGraphics, 0, previewX, previewY, 0, 0, 0);
	        screenGraphics.setColor(10371440);
	        // Draws three nested frames 1, 2 and 3 px out: two in the edge color, then a white
	        // outer one.
	        screenGraphics.drawRect(previewX - 1, previewY - 1, previewWidth + 1, previewHeight + 1);
	        screenGraphics.drawRect(previewX - 2, previewY - 2, previewWidth + 3, previewHeight + 3);
	        screenGraphics.setColor(16777215);
	        screenGraphics.drawRect(previewX - 3, previewY - 3, previewWidth + 5, previewHeight + 5);
	        System.gc();
	        resetInput(2);
	    }

	    /**
	     * Uses the same cached-then-blit pattern as paintPage. The live panels 204 and 206 are
	     * drawn on top every frame.
	     */
	    private static void paintResultPage(Graphics gfx) {
	        if (lastCursorB != 0) {
	            lastCursorB = 0;
	            setColors(-2389082, -4037499);
	            drawCurveBar(screenGraphics, 0, 113, 13, 13, 140);
	            drawCode = cueData[cursor * 2];
	            textRenderer.setLineSpacing(1);
	            textRenderer.setPalette(12);
	            drawCurrentPanel();
	            textRenderer.setPalette(0);
	            textRenderer.drawString(screenGraphics, getText(drawCode), 88, 51, 3);
	            textRenderer.setPalette(5);
	            textRenderer.drawString(screenGraphics, "< " + (cursor + 1) + " / " + infoPageCount + " >", 88, 174, 3);
	            drawBottomBar();
	            drawSoftKeys(screenGraphics, 55, 62);
	        }
	        gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	        if (drawCode == 204) {
	            paintHud(gfx, false);
	        } else if (drawCode == 206) {
	            drawHintPanel(gfx, false);
	        }
	    }

	    private static void drawCurrentPanel() {
	        switch (drawCode) {
	            case 204:
	                paintHud(screenGraphics, true);
	                return;
	            case 205:
	                String text = getText(cueData[2 * cursor + 1]);
	                short[] lines = textRenderer.wrapText(text, compactLayout ? 174 : 150);
	                textRenderer.drawWrapped(screenGraphics, text, lines, 88, 109, 0, -1, 3);
	                return;
	            case 206:
	                drawHintPanel(screenGraphics, true);
	                return;
	            case 207:
	                showCodeEntry();
	                break;
	            default:
	                break;
	        }
	    }

	    /**
	     * typeId is the odd cueData entry, and it also serves as the title text id. Negative
	     * tileId values pick the animated sprites, and the others are tile ids. An unknown type
	     * falls back to empty text and tile 0.
	     */
	    private static void drawHintPanel(Graphics textMode, boolean compact) {
	        int typeId = cueData[cursor * 2 + 1];
	        String hintText = "";
	        int tileId = 0;
	        switch (typeId) {
	            case 191:
	                hintText = getText(192);
	                tileId = -1;
	                break;
	            case 193:
	                hintText = getText(194);
	                tileId = -2;
	                break;
	            case 195:
	                hintText = getText(196) + "\n" + getText(197);
	                tileId = 4096;
	                break;
	            case 198:
	                hintText = getText(199) + "\n" + getText(200);
	                tileId = 128;
	                break;
	            case 201:
	                hintText = getText(202) + "\n" + getText(203);
	                tileId = 21;
	                break;
	        }
	        if (compact) {
	            textRenderer.setPalette(10);
	            textRenderer.drawString(textMode, getText(typeId), 88, compactLayout ? 60 : 53, 17);
	            textRenderer.setPalette(12);
	            short[] lines = textRenderer.wrapText(hintText, compactLayout ? 174 : 150);
	            textRenderer.setLineSpacing(1);
	            textRenderer.drawWrapped(textMode, hintText, lines, 88, compactLayout ? 132 : 130, 0, -1, 3);
	            return;
	        }
	        int iconY = compactLayout ? 82 : 75;
	        if (tileId == -1) {
	            // frameCounter % 8 loops the animation through 8 frames.
	            sprites[25].drawAnimation(textMode, 0, frameCounter % 8, 88, iconY, 0, 0, 0);
	            return;
	        }
	        if (tileId == -2) {
	            sprites[27].drawAnimation(textMode, 2, frameCounter % 8, 88, iconY, 0, 0, 0);
	            return;
	        }
	        drawTile(textMode, tileId, 88, iconY, false);
	        drawTileOverlay(textMode, tileId, 88, iconY);
	    }

	    static final int[] frameFillColors = {16375779, 16176095, 16176095};

	    static final int[] frameEdgeColors = {4049562, 10740421, 4049562};

	    static final int[] altFillColors = {16376799, 16179155, 16179155};

	    static final int[] altEdgeColors = {6205980, 11468650, 6205980};

	    static final int[] medalX = {29, 88, 146, 30, 88, 146};

	    static final int[] medalY = {56, 62, 56, 110, 116, 110};

	    static boolean started = false;

	    static int selectedIndex = -1;

	    static int tickCount;

	    static int[] mainMenuIds = {62, 29, 7, 55, 56};

	    static int[] optionMenuIds = {2, 150, 152, 154, 156, 55, 56};

	    static int[] extrasMenuIds = {41, 42, 43, 55, 56};

	    static int[] pauseMenuIds = {20, 36, 37, 55, 56};

	    static int[] soundMenuIds = {38, 39, 40, 55, 56};

	    static int[] helpMenuIds = {32, 33, 34, 55, 56};

	    static int collectedBits = 0;

	    static int achievedBits = 0;

	    static int completedBits = 0;

	    static int collectedA = 0;

	    static int bonusMask = 0;

	    static int keyFire = 0;

	    static int pendingEvent;

	    static int drawCode;

	    static int indicatorOffset;

	    static byte clearedMask = 0;

	    static boolean stateChanged = false;

	    static int cursorStep;

	    static int[] rankThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};

	    static int menuIndex;

	    static int menuCount;

	    static int menuTop;

	    static int menuScroll;

	    static int[] slotOrder = new int[6];

	    static int playSeconds = 0;

	    static int tilesAllTime = 0;

	    static int linesCleared = 0;

	    static int recolorsUsed = 0;

	    static int cycleTilesUsed = 0;

	    static int mostRunsAtOnce = 0;

	    static int longestCascade = 0;

	    static int bonusCount2 = 0;

	    static int bonusG = 0;

	    static int runsOfThree = 0;

	    static int runsOfFour = 0;

	    static int runsOfFive = 0;

	    static int scoreIndex = 0;

    static final int colorTable0[] = {
        16375779, 16176095, 16176095
    };
    static final int colorTable1[] = {
        4049562, 10740421, 4049562
    };
    static final int colorTable2[] = {
        16376799, 16179155, 16179155
    };
    static final int colorTable3[] = {
        6205980, 11468650, 6205980
    };
    static final int colorTable4[] = {
        -65536, -8421505, -1470459, -16746752, -16776961, -65281
    };
    static final int bonusSoundTable[] = {
        133, 45, 1, 89
    };
    static final int slotXPositions[] = {
        29, 88, 146, 30, 88, 146
    };
    static boolean isPaused;
    static long pausedTime;
    static long gameTickStartTime;
    static int stageMenu[] = {
        2, 150, 152, 154, 156, 55, 56
    };
    static int extrasMenu[] = {
        41, 42, 43, 55, 56
    };
    static int soundMenu[] = {
        32, 33, 34, 55, 56
    };
    static int currentMenuItems[];
    static int itemOffsetX[] = new int[8];
    static int itemOffsetY[] = new int[8];
    static boolean overlayVisible;
    static int menuBottom;
    static final int codePairs[] = {
        204, 0, 205, 320, 205, 321, 206, 195, 206, 198, 
        206, 201, 206, 193, 206, 191, 207, 8, 207, 9, 
        207, 10, 207, 11, 207, 12
    };
    static byte cellFilled[] = new byte[60];
    static byte saveBuffer[] = new byte[60];
    static int lastSelected = -1;
    static int groupStart;
    static int groupEnd;
    static int rowStart;
    static int bonus;
    static int lastResult;
    static int nextStage;
    static int newMilestone;
    static int milestoneId;
    static boolean hasPendingSave;
    static boolean allCleared = false;
    static int[] cellCache = new int[56];
    static int cursorCol;
    static int cursorRow;
    static int savedMoveCount;
    static int chainLength;
    static int lastMatch;
    static int currentRow;
    static int moveDirection;
    static int moveTimer;
    static int upgradeIndex;
    static boolean allowMove;
    static int secondTicks;
    static int bonusPeriod;
    static int animOffset;
    static boolean animating;
    static int repeatDelay;
    static int pressedKey;
    static int cursorEaseSteps = 0;
    static int levelStartSeconds;
    static int optionCount;

    private static void showCodeEntry()
    {
        int i = codePairs[(cursor * 2) + 1];
        int j = 0;
        switch (i)
        {
        default:
            break;

        case 8:
            j = 208;
            break;

        case 9:
            j = 209;
            break;

        case 10:
            j = 210;
            break;

        case 11:
            j = 211;
            break;

        case 12:
            j = 212;
            break;
        }
        textRenderer.setPalette(10);
        textRenderer.drawString(screenGraphics, getText(i), 88, compactLayout ? 60 : 53, 17);
        i = 12;
        textRenderer.setPalette(i);
        String s = getText(j);
        short lineBreaks[] = textRenderer.wrapText(s, compactLayout ? 174 : 150);
        textRenderer.drawWrapped(screenGraphics, s, lineBreaks, 88, compactLayout ? 132 : 130, 0, -1, 3);
    }

    private static void toggleRowFlags()
    {
        // Stages that are still locked get the disabled bit
        for (int i = 0; i < 4; i++)
            if (isStageUnlocked(i))
                stageMenu[i + 1] &= 0xfffeffff;
            else
                stageMenu[i + 1] |= 0x10000;

        lastCursorB = -1;
        lastAction = -1;
        setMenu(stageMenu, 1);
        setScreen(14);
    }

    private static void paintLevelSelect(Graphics graphics)
    {
        if (lastCursorB != 0)
        {
            lastCursorB = 0;
            drawScreen(-1, false);
            drawMenuItems(screenGraphics, false);
            int y = 93;
            for (int j = 0; j < 5; j++)
            {
                if (cellFilled[rowStart + j] == 1)
                {
                    if (saveBuffer[rowStart + j] == 0)
                        sprites[17].drawFrame(screenGraphics, 24, 161, y + 3, 0, 0, 0);
                    else
                    {
                        sprites[8].setPalette(3 - saveBuffer[rowStart + j]);
                        sprites[8].drawFrame(screenGraphics, 1, 159, y, 0, 0, 0);
                    }
                }
                y += 13;
            }
            int k = groupStart / 15;
            int l = (selectedCell - groupStart) / 5;
            textRenderer.setPalette(12);
            textRenderer.drawString(screenGraphics, getText(150 + (k * 2)), 88, 45, 17);
            textRenderer.drawString(screenGraphics, (new StringBuffer()).append(l + 1).append("/").append(3).toString(), 88, 55, 17);
            textRenderer.drawString(screenGraphics, (new StringBuffer()).append("<").append(getText(158 + (k * 3) + l)).append(">").toString(), 88, 65, 17);
            textRenderer.setLineSpacing(1);
            textRenderer.drawString(screenGraphics, getText(174), 88, 165, 17);
        }
        if (lastAction != 0)
        {
            lastAction = 0;
            refreshCursor();
            graphics.drawImage(background, 0, 0, 20);
        }
        drawMenu(graphics, false);
    }

    private static void pickNextStage()
    {
        // difficulty counts unlocked cells, so (difficulty - 1) / 15 is the group of the highest
        // unlocked cell; with difficulty 20 that is group 1.
        currentGroup = (difficulty - 1) / 15;
        groupStart = currentGroup * 15;
        groupEnd = groupStart + 15;
        // A difficulty of 0 means a fresh game, which unlocks the first five cells and starts at
        // cell 0.
        if (difficulty == 0)
        {
            currentGroup = 0;
            difficulty = 5;
            selectFirstFreeSlot();
            selectedCell = 0;
            initSlot();
            lastSelected = selectedCell;
        } else
        {
            int i;
            // Counts the leading run of completed cells; it stops at the first empty cell or at
            // the unlock limit held in difficulty.
            for (i = 0; i < difficulty && cellFilled[i] != 0; i++);
            // Reaching 60 means every cell is complete, so a random cell is picked from the last
            // stage's final rows instead of a free one.
            if (i == 60)
            {
                currentStage = 3;
                currentGroup = currentStage;
                groupStart = currentGroup * 15;
                groupEnd = groupStart + 15;
                do
                    selectedCell = (60 - randomInt(4)) - 2;
                while (selectedCell == lastSelected);
            } else
            {
                int j;
                // Skips completed cells and also the previous cell, so the same cell is not
                // offered twice in a row.
                for (j = 0; j < difficulty && (cellFilled[j] != 0 || j == lastSelected); j++);
                // Every unlocked cell is either complete or the previous pick, so a random one is
                // taken from the last five unlocked cells instead.
                if (j == difficulty)
                    do
                        j = (difficulty - randomInt(5)) - 1;
                    while (j == lastSelected);
                selectedCell = j;
            }
            lastSelected = selectedCell;
            initSlot();
        }
        // currentStage ends up equal to currentGroup in every branch, including the all-complete
        // case, where both are 3.
        currentStage = currentGroup;
    }

    private static void buildRowFlags()
    {
        // Cells at or past the unlock limit are shown with every row entry disabled.
        boolean locked = selectedCell >= difficulty;
        // Rows are five cells wide; cell 13 gives rowStart 10, and bonus becomes 15, one past the
        // row's last cell.
        rowStart = selectedCell - selectedCell % 5;
        bonus = rowStart + 5;
        // Slot 0 is the title entry and slots 6 and 7 are fixed trailing entries; slots 1 to 5 are
        // the row's cells.
        rowFlags[0] = 2;
        rowFlags[6] = 55;
        rowFlags[7] = 56;
        for (int i = 0; i < 5; i++)
        {
            rowFlags[i + 1] = 8 + i;
            if (locked)
                rowFlags[i + 1] |= 0x10000;
            else
            if (cellFilled[rowStart + i] == 1)
                rowFlags[i + 1] |= 0x40000;
        }

        // The cursor starts on the selected cell; slot 0 is skipped, hence the +1.
        setMenu(rowFlags, (selectedCell - rowStart) + 1);
    }

    private static void selectFirstFreeSlot()
    {
        groupStart = currentGroup * 15;
        groupEnd = groupStart + 15;
        // If every cell of the group is complete, the last cell of the group is selected.
        selectedCell = groupEnd - 1;
        for (int i = groupStart; i < groupEnd; i++)
        {
            if (cellFilled[i] != 0)
                continue;
            selectedCell = i;
            break;
        }

        lastAction = -1;
        lastCursorB = -1;
        // The current screen is pushed first so that popScreen from the row screen returns to it.
        pushScreen();
        buildRowFlags();
        setScreen(16);
    }

    private static void initSlot()
    {
        // Each cell's mode is its column within the row, 0 to 4.
        gameMode = selectedCell % 5;
        moveDirection = 0;
        countTiles();
        setScreen(4);
        currentRow = selectedCell / 5;
        answerShown = true;
        initGame();
    }

    private static boolean tryCompleteCell()
    {
        boolean flag = false;
        nextStage = -1;
        newMilestone = -1;
        milestoneId = -1;
        cursorStep = -1;
        // saveBuffer keeps the highest medalTier reached for each cell and never lowers it.
        if (medalTier > saveBuffer[selectedCell])
            saveBuffer[selectedCell] = medalTier;
        // A cell counts only the first time it is completed, and only when allowMove was left true
        // by the finished play.
        if (allowMove && cellFilled[selectedCell] == 0)
        {
            cellFilled[selectedCell] = 1;
            int i = 0;
            for (int j = groupStart; j < groupEnd; j++)
                if (j <= difficulty && cellFilled[j] == 1)
                    i++;

            // Fifteen completions mean the whole group is done; otherwise every fifth completion
            // unlocks five more cells.
            if (i != 15)
            {
                if (i % 5 == 0)
                {
                    difficulty += 5;
                    // newMilestone is the index of the newly unlocked row; raising difficulty from
                    // 10 to 15 gives 2.
                    newMilestone = difficulty / 5 - 1;
                    switch (newMilestone)
                    {
                    case 1:
                        milestoneId = 13;
                        achievementMask |= 1;
                        break;

                    case 2:
                        cursorStep = 0;
                        break;

                    case 4:
                        milestoneId = 15;
                        achievementMask |= 2;
                        break;

                    case 5:
                        cursorStep = 1;
                        break;

                    case 7:
                        milestoneId = 14;
                        achievementMask |= 4;
                        break;

                    case 8:
                        cursorStep = 2;
                        break;

                    case 11:
                        cursorStep = 3;
                        break;
                    }
                }
            } else
            {
                // One bit per group: cell 31 is in group 2, so k is 4.
                int k = 1 << selectedCell / 15;
                if ((collectedBits & k) == 0)
                    collectedA |= k;
                // Completing the final group while all 60 cells are unlocked ends the game rather
                // than unlocking more.
                if (difficulty == 60)
                    allCleared = true;
                else
                {
                    difficulty += 5;
                    nextStage = currentGroup + 1;
                }
                flag = true;
            }
        }
        // Caps difficulty at the 60 cells that exist.
        if (difficulty > 60)
            difficulty = 60;
        if (cursorStep != -1)
            clearedMask |= 1 << cursorStep;
        return flag;
    }

    private static void resolveTurn()
    {
        // When the play produced no milestone, stage change or ending, the result screen is
        // skipped and play continues directly.
        if (newMilestone == -1 && milestoneId == -1 && cursorStep == -1 && nextStage == -1 && !allCleared)
        {
            continueGame(hasPendingSave);
            return;
        }
        lastAction = -1;
        lastCursorB = -1;
        setScreen(17);
    }

    private static void handleCursorKeys()
    {
        if ((keyState & 0x2040) != 0)
        {
            lastAction = -1;
            lastCursorB = -1;
            selectedCell += 5;
            // Vertical moves wrap within the 15-cell group, three rows of five.
            if (selectedCell >= groupEnd)
                selectedCell -= 15;
            buildRowFlags();
        }
        if ((keyState & 0x1010) != 0)
        {
            lastAction = -1;
            lastCursorB = -1;
            selectedCell -= 5;
            if (selectedCell < groupStart)
                selectedCell += 15;
            buildRowFlags();
        }
        if ((keyState & 0x900) != 0)
        {
            lastAction = -1;
            selectedCell++;
            // Horizontal moves wrap within the current five-cell row; bonus is one past the row's
            // last cell.
            if (selectedCell >= bonus)
                selectedCell = rowStart;
            // The menu column is one-based because slot 0 is the title entry.
            cursorColumn = (selectedCell - rowStart) + 1;
        }
        if ((keyState & 0x404) != 0)
        {
            lastAction = -1;
            selectedCell--;
            if (selectedCell < rowStart)
                selectedCell = bonus - 1;
            cursorColumn = (selectedCell - rowStart) + 1;
        }
        if ((keyState & 0x14020) != 0)
        {
            // Cells at or past difficulty are still locked and cannot be started.
            if (selectedCell < difficulty)
            {
                initSlot();
                queueSound(2);
            }
        } else
        if ((keyState & 0x8000) != 0)
        {
            lastCursorB = -1;
            lastAction = -1;
            popScreen();
        }
    }

    private static void handleStartKeys()
    {
        if ((keyState & 0x14020) != 0)
            if (isCorrect)
                pickNextStage();
            else
            {
                // Starting without the ending flag resets the unlock limit to the first five
                // cells.
                difficulty = 5;
                toggleRowFlags();
            }
    }

    private static void paintStatsScreen(Graphics graphics)
    {
        int i = 12;
        if (lastCursorB != 0)
        {
            lastCursorB = 0;
            drawScreen(-1, false);
            drawMenuItems(screenGraphics, false);
            textRenderer.setPalette(i);
            textRenderer.drawString(screenGraphics, getText(173), 88, 60, 3);
            textRenderer.drawString(screenGraphics, (new StringBuffer()).append(getText(118)).append(" ").append(score).toString(), 88, 70, 3);
        }
        if (lastAction != 0)
        {
            lastAction = 0;
            cursorColumn = 1 + currentGroup;
            refreshCursor();
            graphics.drawImage(background, 0, 0, 20);
            String s = getText(150 + (currentGroup * 2) + 1);
            short lineBreaks[] = textRenderer.wrapText(s, 160);
            textRenderer.setPalette(i);
            textRenderer.setLineSpacing(1);
            textRenderer.drawWrapped(graphics, s, lineBreaks, 88, 165, 0, -1, 3);
        }
        drawMenu(graphics, false);
    }

    private static void handleLevelKeys()
    {
        if ((keyState & 0x404) != 0)
        {
            lastAction = -1;
            currentGroup--;
            if (currentGroup < 0)
                currentGroup = 3;
        }
        if ((keyState & 0x900) != 0)
        {
            lastAction = -1;
            currentGroup++;
            if (currentGroup >= 4)
                currentGroup = 0;
        }
        if ((keyState & 0x8000) != 0)
        {
            executeAction(55);
            return;
        }
        if ((keyState & 0x14020) != 0 && isStageUnlocked(currentGroup))
        {
            currentStage = currentGroup;
            selectFirstFreeSlot();
            queueSound(2);
        }
        if (cheatEnabled)
        {
            // Completes every cell up to the highest unlocked stage
            cheatProgress = 0;
            lastAction = -1;
            lastCursorB = -1;
            int i = 0;
            for (int j = 0; j < 4; j++)
                if (isStageUnlocked(j))
                    i = j;

            collectedBits |= 1 << i;
            i++;
            // Completes cells 0 up to the end of the highest unlocked group; with group 2 unlocked
            // that is cells 0 to 44.
            for (int k = 0; k < i * 15; k++)
            {
                selectedCell = k;
                gameMode = selectedCell % 5;
                currentRow = selectedCell / 5;
                allowMove = true;
                // Group bounds are set for each cell so tryCompleteCell counts completions in the
                // right group and unlocks the next one.
                groupStart = k - k % 15;
                groupEnd = groupStart + 15;
                medalTier = 0;
                tryCompleteCell();
            }

            // The loop may have finished the final group, which would otherwise set the ending
            // state.
            allCleared = false;
            toggleRowFlags();
        }
    }

    private static boolean isStageUnlocked(int i)
    {
        // Stage i unlocks once difficulty passes its first cell; stage 2 needs difficulty above
        // 30.
        return i * 15 < difficulty;
    }

    private static void continueGame(boolean flag)
    {
        resetGame();
        if (nextStage != -1)
            currentGroup = nextStage;
        if (isCorrect)
        {
            pickNextStage();
            return;
        }
        if (flag)
        {
            lastCursorB = -1;
            lastAction = -1;
            // The first pop leaves the result screen; when the game is fully cleared a second pop
            // leaves the row screen as well.
            popScreen();
            if (allCleared)
                popScreen();
            else
                toggleRowFlags();
        } else
        {
            popScreen();
            selectFirstFreeSlot();
        }
    }

    private static void pollInput()
    {
        if (stateTicks == 0)
            queueSound(30);
        if (keyState != 0)
        {
            resetGame();
            // Returning to the stage list is used when a new stage was unlocked or the game was
            // cleared.
            continueGame(nextStage != -1 || allCleared);
            if (allCleared)
                allCleared = false;
        }
    }

    private static void paintMessage(Graphics graphics)
    {
        if (lastCursorB != 0)
        {
            lastCursorB = 0;
            textRenderer.setLineSpacing(0);
            drawScreen(-1, false);
            dialog.drawString(screenGraphics, getText(2), 88, 18, 3);
            String s = "";
            short lineBreaks[];
            byte palette;
            if (allCleared)
            {
                sprites[6].drawFrame(screenGraphics, 0, 0, 202, 0, 0, 0);
                s = getText(171);
                int i = 12;
                textRenderer.setPalette(i);
                lineBreaks = textRenderer.wrapText(s, 96);
                palette = 70;
                i = 6;
                textRenderer.drawWrapped(screenGraphics, s, lineBreaks, palette, 110, 0, -1, i);
            } else
            {
                if (nextStage != -1)
                {
                    // The \001 sequences are inline markers in the string passed to the text
                    // renderer around the stage name.
                    s = (new StringBuffer()).append(getText(187)).append("\001\f").append(getText(150 + (nextStage * 2))).append("\001\377").toString();
                } else
                {
                    if (newMilestone != -1)
                        s = (new StringBuffer()).append(s).append(getText(186)).append("\001\f").append(getText(158 + newMilestone)).append("\001\377\n\n").toString();
                    if (milestoneId != -1)
                        s = (new StringBuffer()).append(s).append(getText(184)).append("\001\f").append(getText(milestoneId)).append("\001\377\n").toString();
                }
                lineBreaks = textRenderer.wrapText(s, 156);
                palette = 1;
                textRenderer.setPalette(palette);
                textRenderer.drawWrapped(screenGraphics, s, lineBreaks, 88, 117, 0, -1, 3);
            }
            palette = 5;
            textRenderer.setPalette(palette);
            textRenderer.drawString(screenGraphics, getText(83), 88, 208, 3);
        }
        if (lastAction != 0)
        {
            graphics.drawImage(background, 0, 0, 0);
        }
    }

    private static void setScreenState(int i)
    {
        moveCount = i;
    }

    private static void updateCounters()
    {
        if (gameMode == 0)
        {
            allowMove = true;
            for (int i = 0; i < 5; i++)
            {
                // Counters stop at 1 when counting down; a counter already at 0 disables moves for
                // this tick.
                if (bonusCounters[i] > 1)
                    bonusCounters[i]--;
                if (bonusCounters[i] == 0)
                    allowMove = false;
            }
        }
    }

    private static boolean canPauseGame()
    {
        if (currentLevel != 4)
            return false;
        if (isMenuActive())
            return false;
        if (moveCount == 8 || moveCount == 18 || moveCount == 17 || moveCount == 21)
            return false;
        // State 6 may pause only during its first 200 ticks.
        return moveCount != 6 || animTick < 200;
    }

    private static boolean prepareFrame()
    {
        if (!canPauseGame())
        {
            if (isMenuActive())
            {
                // The cell cache is set to -1 while a menu is open.
                for (int i = 0; i < 56; i++)
                    cellCache[i] = -1;

            }
            return false;
        }
        resetGame();
        System.gc();
        for (int j = 1; j <= pauseMenu.length - 3; j++)
        {
            // Masks off the disabled and hidden bits 0x10000 and 0x20000 to compare the bare item
            // id.
            int k = pauseMenu[j] & 0xfffcffff;
            if (k == 31)
                if (answerShown && !isCorrect)
                    pauseMenu[j] &= 0xfffdffff;
                else
                    pauseMenu[j] |= 0x20000;
            if (k == 30)
                if (gameMode == 8 || gameMode == 9)
                    pauseMenu[j] |= 0x20000;
                else
                    pauseMenu[j] &= 0xfffdffff;
        }

        // The game screen is pushed before the pause menu is shown so that it can be restored
        // afterwards.
        pushScreen();
        setMenu(pauseMenu, 1);
        setScreen(5);
        // The board and sprites are drawn into the buffer so the menu has a backdrop.
        drawBoard(screenGraphics);
        paintSprites(screenGraphics);
        return true;
    }

    private static void tick()
    {
        if (activeCount > 0)
            activeCount--;
        removeDeadSprites();
        updateCounters();
        if (pauseCountdown >= 0)
            pauseCountdown--;
        // The pause menu is tried only when requested; if it opens, this frame's update is skipped
        if (((keysHeld & 0x10000) != 0 || pauseCountdown == 0) && prepareFrame())
            return;
        // In states 2 and 4 a pending upgrade option takes the whole tick.
        if (moveCount == 2 || moveCount == 4)
            if (optionCount > 0)
            {
                applyUpgradeOption();
                return;
            }
        switch (moveCount)
        {
        case 0:
            handleTurn();
            break;

        case 1:
            handleMove();
            break;

        case 2:
            advanceTurn();
            break;

        case 3:
            finishTurn();
            break;

        case 4:
            waitForInput();
            break;

        case 5:
            cycleSelection();
            break;

        case 6:
            // States 6 and 7 fall through into state 19, so they also run updateBanner and
            // return.
            executeAction(33);
            /* fall through */

        case 7:
            executeAction(33);
            /* fall through */

        case 19:
            updateBanner();
            return;

        case 8:
            updateIdle();
            break;

        case 10:
            swapTiles();
            break;

        case 12:
            idleStep();
            break;

        case 13:
            resetLevel();
            break;

        case 14:
            flipTiles();
            break;

        case 15:
            countDownToMenu();
            return;

        case 16:
            countDownToMode();
            return;

        case 17:
            generateLevel();
            break;

        case 18:
            tickWaitScreen();
            break;

        case 20:
            updateIntro();
            break;

        case 21:
            updateStateTimer();
            return;

        default:
            break;
        }
        switch (moveCount)
        {
        case 0:
        case 1:
            // State changes are checked only when animOffset has reached 0.
            if (animOffset == 0)
            {
                if (gameMode == 1 && !answerShown)
                {
                    setScreenState(6);
                    animTick = 0;
                    activeCount = 0;
                    return;
                }
                if (!allowMove && (gameMode == 0 || gameMode == 2 || gameMode == 1 || gameMode == 3))
                {
                    setScreenState(7);
                    // This check can never be true, because the outer condition only admits modes
                    // 0 to 3.
                    if (gameMode == 4)
                        animTick = 0;
                    activeCount = 0;
                    queueSound(20);
                    return;
                }
            }
            /* fall through */

        case 2:
        case 3:
        case 4:
            if (!allowMove)
            {
                secondTicks++;
                // Every 12 ticks without allowMove, animOffset drops by one unless the animating
                // branch below handles it.
                if (secondTicks >= 12)
                {
                    secondTicks = 0;
                    playSeconds++;
                    if (!animating)
                    {
                        animOffset--;
                        if (animOffset < 0)
                            animOffset = 0;
                    }
                }
                if (animating)
                {
                    bonusTimer++;
                    if (bonusTimer >= bonusPeriod)
                    {
                        bonusTimer = 0;
                        // The period shrinks as playSeconds grows past levelStartSeconds: 120 over the
                        // base gives 12 - 2 = 10 ticks, and it never goes below 1.
                        bonusPeriod = 12 - (playSeconds - levelStartSeconds) / 60;
                        if (bonusPeriod < 1)
                            bonusPeriod = 1;
                        animOffset--;
                        if (animOffset < 0)
                            animOffset = 0;
                    }
                }
                hintTimer++;
            }
            break;

        default:
            break;
        }
    }

    private static void moveCursor(int i)
    {
        if ((i & 0x1010) != 0)
        {
            cursorEaseSteps = 2;
            cursorCol--;
            // Steps off an edge wrap to the opposite side of the columns by rows board.
            if (cursorCol < 0)
                setCursor(columns - 1, cursorRow);
        }
        if ((i & 0x2040) != 0)
        {
            cursorEaseSteps = 2;
            cursorCol++;
            if (cursorCol >= columns)
                setCursor(0, cursorRow);
        }
        if ((i & 0x404) != 0)
        {
            cursorEaseSteps = 2;
            cursorRow--;
            if (cursorRow < 0)
                setCursor(cursorCol, rows - 1);
        }
        if ((i & 0x900) != 0)
        {
            cursorEaseSteps = 2;
            cursorRow++;
            if (cursorRow >= rows)
                setCursor(cursorCol, 0);
        }
    }

    private static boolean finishTurnFixed()
    {
        // keyBuffer is a ring of 32 entries
        for (int i = 0; i < keyBufferCount; i++)
        {
            repeatDelay = 12;
            // Replays the last keyBufferCount entries written before keyBufferHead; the & 0x1f wraps
            // indexes, and the +32 keeps the sum from going negative.
            pressedKey = keyBuffer[(keyBufferHead - keyBufferCount + i + 32) & 0x1f];
            moveCursor(pressedKey);
        }

        // A held key repeats first after 12 ticks and then every 2 ticks, and stops once it is no
        // longer set in keysHeld.
        if (pressedKey != 0)
            if ((keysHeld & pressedKey) == 0)
            {
                pressedKey = 0;
            } else
            {
                repeatDelay--;
                if (repeatDelay == 0)
                {
                    repeatDelay = 2;
                    moveCursor(pressedKey);
                }
            }
        // The buffered entries have been used, so the counts are cleared for the next tick.
        keyBufferHead = 0;
        keyBufferCount = 0;
        return false;
    }

    private static void countDownToMenu()
    {
        animTick++;
        // Runs once, on the tenth tick.
        if (animTick == 10)
        {
            clearScreenStack();
            setScreen(2);
            openMenu(mainMenu);
        }
    }

    private static void countDownToMode()
    {
        animTick++;
        if (animTick == 10)
        {
            // The state saved in savedMoveCount is restored before the game restarts.
            moveCount = savedMoveCount;
            restartGame();
        }
    }

	// constants
	static final int BORDERCOL[] = new int[] { 16375779, 16176095, 16176095 };
	static final int GRIDCOL[] = new int[] { 4049562, 10740421, 4049562 };
	static final int TEXTCOL[] = new int[] { 6205980, 11468650, 6205980 };
	static final int EXCOL[] = new int[] { -65536, -8421505, -1470459,
			-16746752, -16776961, -65281 };
	static long rendertime;
	static int startLevel[] = new int[] { 3, 13, 15, 14, 55, 56 };
	static int maxColTypes[] = new int[] { 4, 16, 17, 18, 19, 20, 55, 56 };
	static int colchain[] = new int[] { 62, 29, 7, 55, 56 };
	static int oslot;
	static int rowTables[][] = new int[8][];
	static SpriteFont spr_title;
	static byte m_savebuffer[] = new byte[60];
	static int levelTarget;
	static int levelTime;
	static byte saveVersion;
	static int bonusScore;
	static int timeLimit;
	static int[] cellOccupied = new int[56];
	static int moveLimit;
	static int currentTile;
	static int boardOriginX;
	static int boardOriginY;
	static int cycleLength = 6;
	static int keyDirection;
	static int hintTile;
	static int hoveredIndex;
	static int effectIndex = -1;
	static int levelMoves;
	static int gameScore;
	static int cascadeCount;
	static int levelStep;
	static int menuSelection;
	static boolean hintActive = false;
	static int hintFromIdx;
	static int hintToIdx;
	static boolean hintEdgeVertical = false;
	static int animLimit = 1;
	static int recolorFrom;
	static int recolorTo;
	static int active = -1;
	static int barValue;
	static int barTarget;
	static byte clock;
	static boolean noFill;
	static int chainStep = 0;
	static int bestLevel;
	static int arrowCancelTimer = 0;
	static int bestScore = 0;
	static boolean historyPending;
	static int dialogTimer;
	static boolean dialogAutoClose;

	private static void generateLevel() {
		animTick++;

		// send every tile towards a random screen edge
		if (animTick == 1) {
			// Each tile is sent off one of the four edges at random and jittered by up to ±32
			// pixels along that edge. The tiles are all off screen by tick 10, when the board is
			// reshuffled.
			for (int i = 0; i < 56; i++) {
				switch (randomInt(4)) {
				case 0:
					targetX[i] = -boardOriginX - 22;
					targetY[i] += 32 - randomInt(64);
					break;

				case 1:
					targetX[i] = 198;
					targetY[i] += 32 - randomInt(64);
					break;

				case 2:
					targetY[i] = -boardOriginY - 22;
					targetX[i] += 32 - randomInt(64);
					break;

				case 3:
					targetY[i] = 242;
					targetX[i] += 32 - randomInt(64);
					break;
				}
			}
		}

		// reshuffle until no fixed tile (type 6 and up) is part of a run
		if (animTick == 10) {
			int origx[] = new int[56];
			int origy[] = new int[56];
			for (int i = 0; i < 56; i++) {
				origx[i] = tileX[i];
				origy[i] = tileY[i];
			}
			int origtypes[] = new int[56];
			System.arraycopy(tileTypes, 0, origtypes, 0, 56);

			boolean go = true;
			do {
				go = true;
				shuffleBoard();
				// shuffleBoard may move the state or tick counter. Both are forced back so this
				// state keeps running and the tick stays at 10 during the retries.
				moveCount = 17;
				animTick = 10;

				int index = 0;
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++, index++) {
						if (origtypes[index] >= 6) {
							tileTypes[index] = origtypes[index];
							if (isPartOfRun(x, y))
								go = false;
						}
					}
				}
			} while (!go);

			drawTiles();

			// The tiles are drawn at the new layout, then the old screen positions are restored.
			// settleTilePositions then slides every tile from where it was to its new target.
			for (int i = 0; i < 56; i++) {
				tileX[i] = origx[i];
				tileY[i] = origy[i];
			}
		}

		if (animTick == 20) {
			animTick = moveCount = 0;
		}

		settleTilePositions(2);
	}

	private static void swapTiles() {
		if (animTick == 0) {
			// The index is split with %8 and /8 because the board is stored 8 tiles per row
			// whatever columns holds. For example, index 19 is column 3, row 2.
			int defx = hoveredIndex % 8;
			int defy = hoveredIndex / 8;
			targetX[hintTile] = columnX[defx];
			targetY[hintTile] = rowY[defy];

			defx = hintTile % 8;
			defy = hintTile / 8;
			targetX[hoveredIndex] = columnX[defx];
			targetY[hoveredIndex] = rowY[defy];
			queueSound(7);
		}

		// By tick 5 the two tiles are halfway, and they are sent back to their own cells. This
		// shows a swap that was refused.
		if (animTick == 5) {
			int defx = hoveredIndex % 8;
			int defy = hoveredIndex / 8;
			targetX[hoveredIndex] = columnX[defx];
			targetY[hoveredIndex] = rowY[defy];

			defx = hintTile % 8;
			defy = hintTile / 8;
			targetX[hintTile] = columnX[defx];
			targetY[hintTile] = rowY[defy];
		}

		if (animTick > 10) {
			keyBufferHead = keyBufferCount = moveCount = animTick = 0;
		}

		settleTilePositions(2);
		animTick++;
	}

	private static void flipTiles() {
		if (animTick == 0) {
			int defx = hoveredIndex % 8;
			int defy = hoveredIndex / 8;
			targetX[hintTile] = columnX[defx];
			targetY[hintTile] = rowY[defy];

			defx = hintTile % 8;
			defy = hintTile / 8;
			targetX[hoveredIndex] = columnX[defx];
			targetY[hoveredIndex] = rowY[defy];
			queueSound(27);
		}

		if (animTick == 5) {
			// Bit 0x80 of a tile value marks the colour-changer tile; its colour is the value
			// minus 128. If the picked tile carries the bit, the hovered tile's colour is
			// replaced, otherwise the picked one is.
			if ((moveDirection & 0x80) != 0) {
				recolorFrom = tileTypes[hoveredIndex] & 0xff;
				recolorTo = (moveDirection & 0xff) - 128;
				tileTypes[hintTile] = recolorTo;
			} else {
				recolorFrom = moveDirection & 0xff;
				recolorTo = (tileTypes[hoveredIndex] & 0xff) - 128;
				tileTypes[hoveredIndex] = recolorTo;
			}
		}

		// Both tiles are snapped to their cells, then tick and state are set to 1 and 4. This
		// matches the setup used after a successful move.
		if (animTick == 15) {
			tileX[hintTile] = (targetX[hintTile] = columnX[hintTile % 8]);
			tileY[hintTile] = (targetY[hintTile] = rowY[hintTile / 8]);
			tileX[hoveredIndex] = (targetX[hoveredIndex] = columnX[hoveredIndex % 8]);
			tileY[hoveredIndex] = (targetY[hoveredIndex] = rowY[hoveredIndex / 8]);

			// turn every tile of the old colour into the new one
			for (int i = 0; i < 56; i++) {
				// Only the low byte is compared and replaced, so any flag bits above 0xff are kept
				// on each changed tile. tilecount is moved one tile at a time, so its total stays
				// the same.
				if ((tileTypes[i] & 0xff) == recolorFrom) {
					tileTypes[i] = recolorTo + (tileTypes[i] & (~0xff));
					kindCounts[recolorFrom]--;
					kindCounts[recolorTo]++;
				}
			}
			cascadeCount = 0;
			animTick = 1;
			moveCount = 4;
		}

		settleTilePositions(2);
		animTick++;
	}

	private static void showTileEffect(int tile) {
		Effect e = new Effect(1, new int[] { 2 }, cursorSprite,
				boardOriginX + targetX[tile] + 7, boardOriginY
						+ targetY[tile] + 7);
		addSprite(e);
		animTick = 0;
		moveCount = 1;
	}

	private static void handleTurn() {
		hintTile = -1;

		if (historyPending) {
			saveHistory();
			boolean allFlipped = true;
			for (int i = 0; i < 56; i++) {
				if ((tileTypes[i] != 25) && (tileTypes[i] != 26)) {
					allFlipped = false;
					break;
				}
			}
			if (allFlipped) {
				allowMove = true;
				barValue = 1000;
				barTarget = 1000;
			}
		}

		if (allowMove) {
			animTick = 0;
			swapStep = 0;
			setScreenState(6);
			return;
		}

		// Fires only once per level: bit 0 of levelgoal is set here, so later turns skip this
		// menu.
		if ((gameMode == 8) && (scoreIndex == scoreThresholds.length - 2)
				&& ((achievedBits & 1) == 0)) {
			achievedBits |= 1;
			initMenuFixed(1);
			setColors(-2389082, -4037499);
			setText(getText(139));
			dialogAutoClose = true;
			dialogTimer = 1000;
			measureLines();
			return;
		}

		boolean hideKeyHeld = ((keysHeld & 1) != 0);
		// When bit 0 of keysHeld changes, the cached tile heights are no longer valid, so every entry
		// is reset to -1 to force a recompute.
		if (boardHidden != hideKeyHeld) {
			boardHidden = hideKeyHeld;
			for (int i = 0; i < 56; i++)
				cellCache[i] = -1;
		}

		if (boardHidden) {
			keyBufferHead = 0;
			keyBufferCount = 0;
			clearSprites();
			return;
		}

		if (finishTurnFixed()) {
			return;
		}

		// select the tile under the cursor
		if (((keyState & 0x4020) != 0) && (cursorEaseSteps == 0)) {
			int newtile = cursorCol + (cursorRow * 8);
			arrowCancelTimer = 0;
			moveDirection = tileTypes[newtile];
			hintTile = newtile;
			cellCache[newtile] = -1;

			boolean isMatching;
			// Type 21 takes the colour showing in the cycling slot at this moment. With colorcycle
			// 6 and 4 frames per colour, frame 25 gives slot ((24/4)%6)=0.
			if (moveDirection == 21) {
				currentTile = slotOrder[((frameCounter - 1) / 4) % cycleLength];
				tileTypes[newtile] = currentTile;
				levelMoves++;
				setScreenState(13);
				cycleTilesUsed++;
				animTick = 0;
				clearSprites();
				queueSound(28);
				return;
			}

			if ((moveDirection != 26) && (moveDirection != 25))
				queueSound(4);
			isMatching = isMovableTile(moveDirection);
			// Type 25 is never movable, even if isMovableTile says it is. It also gets no select
			// sound here.
			if (moveDirection == 25) {
				isMatching = false;
			}
			if (isMatching) {
				showTileEffect(newtile);
				return;
			}
		}

		if (!hintActive) {
			scanPossibleSwaps();
		}

		if (gameMode != 4) {
			if (hintActive && (comboCount == 0) && !allowMove) {
				setScreenState(17);
				animTick = 0;
				initMenuFixed(3);
				setColors(-2389082, -4037499);
				setText(getText(66));
				measureLines();
				setHoldDelay(24);
				return;
			}
		}

		// every 150 ticks, point out a random possible swap
		animTick++;
		if (animTick > 150) {
			animTick = 0;
			if (gameMode != 4) {
				if (hintActive && (comboCount > 0)) {
					// The scan starts at a random tile and a random edge, so the hint moves around
					// the board. Setting j and i past their limits leaves both loops after the
					// first edge found.
					int startindex = randomInt(56);
					for (int i = 0; i < 56; i++) {
						int ii = (startindex + i) % 56;
						int startedge = randomInt(4);
						for (int j = 0; j < 4; j++) {
							int jj = (startedge + j) % 4;
							if ((edgeWalls[ii] & (1 << jj)) != 0) {
								swapStep = 16;
								hintEdgeVertical = true;
								// The edge bits are 0 left, 1 right, 2 up, 3 down. A vertical edge
								// joins ii to ii±1 and a horizontal edge joins ii to ii±8.
								switch (jj + 1) {
								case 1:
									hintFromIdx = ii - 1;
									hintToIdx = ii;
									break;

								case 2:
									hintFromIdx = ii;
									hintToIdx = ii + 1;
									break;

								case 3:
									hintFromIdx = ii - 8;
									hintToIdx = ii;
									hintEdgeVertical = false;
									break;

								case 4:
									hintFromIdx = ii;
									hintToIdx = ii + 8;
									hintEdgeVertical = false;
									break;
								}
								j = 4;
								i = 56;
								int c = (cursorCol + (cursorRow * 8));
								// No hint is shown, only silence, when the edge touches the tile
								// already under the cursor.
								if ((hintFromIdx != c) && (hintToIdx != c)) {
									queueSound(3);
								} else {
									swapStep = 0;
								}
							}
						}
					}
				}
			}
		}

		// update all moving tiles
		settleTilePositions(2);

		// ending
		if (cheatEnabled) {
			cheatProgress = 0;

			if (gameMode == 4) {
				allowMove = true;
				barValue = barTarget = 1000;
				for (int i = 0; i < 5; i++) {
					bonusCounters[i] = 1;
				}
			} else if (gameMode == 9) {
				setScreenState(2);
				animTick = 2;
				allowMove = true;
			} else if (gameMode == 8) {
				if (scoreIndex < (scoreThresholds.length - 2)) {
					gameScore = scoreThresholds[scoreIndex + 1];
					bestScore = gameScore;
					// Here gameScore equals the next threshold, so barTarget is 1000. The
					// while loop then advances scoreIndex one step past it.
					barTarget = (gameScore * 1000)
							/ scoreThresholds[scoreIndex + 1];
					while (gameScore >= scoreThresholds[scoreIndex + 1]) {
						scoreIndex += 1;
					}
					initMenuFixed(3);
					setColors(-2389082, -4037499);
					String mystring;
					if (scoreIndex == (scoreThresholds.length - 2))
						mystring = getText(95);
					else
						mystring = getText(93) + "\n"
								+ getText(94) + scoreThresholds[scoreIndex + 1];
					setText(mystring);
					measureLines();
					dialogAutoClose = true;
					setHoldDelay(24);
					// barcount is recomputed against the new threshold. For example, 25 points on
					// the way to 50 gives 500.
					barTarget = (gameScore * 1000)
							/ scoreThresholds[scoreIndex + 1];
				}
			} else {
				allowMove = true;
				barValue = barTarget = 1000;
				for (int i = 0; i < 5; i++) {
					bonusCounters[i] = 1;
				}
			}
		}
	}

	private static void handleMove() {
		keyBufferHead = 0;
		keyBufferCount = 0;

		if (!hintActive) {
			scanPossibleSwaps();
		}

		// update all moving tiles
		settleTilePositions(2);

		// pressing select again cancels the move
		if (((keyState & 0x4020) != 0)) {
			int newtile = cursorCol + (cursorRow * 8);
			targetX[newtile] = columnX[cursorCol];
			targetY[newtile] = rowY[cursorRow];

			animTick = 0;
			moveCount = 0;
			return;
		}

		animTick++;
		if (animTick == 20) {
			animTick = 0;
			int newtile = cursorCol + (cursorRow * 8);
			Effect e = new Effect(1, new int[] { 2 }, cursorSprite,
					boardOriginX + targetX[newtile] + 7, boardOriginY
							+ targetY[newtile] + 7);
			addSprite(e);
		}

		// check if we can move to a certain direction
		keyDirection = 0;
		if (((keyState & 0x1010) != 0) && (cursorCol > 0))
			keyDirection = 1;
		else if (((keyState & 0x2040) != 0) && (cursorCol < (columns - 1)))
			keyDirection = 2;
		else if (((keyState & 0x404) != 0) && (cursorRow > 0))
			keyDirection = 3;
		else if (((keyState & 0x900) != 0) && (cursorRow < (rows - 1)))
			keyDirection = 4;

		if (keyDirection != 0) {
			int newtile = cursorCol + (cursorRow * 8);
			targetX[newtile] = columnX[cursorCol];
			targetY[newtile] = rowY[cursorRow];

			hoveredIndex = hintTile;
			switch (keyDirection) {
			case 1:
				if (cursorCol > 0) {
					hoveredIndex--;
				}
				break;

			case 2:
				if (cursorCol < (columns - 1)) {
					hoveredIndex++;
				}
				break;

			case 3:
				if (cursorRow > 0) {
					hoveredIndex -= 8;
				}
				break;

			case 4:
				if (cursorRow < (rows - 1)) {
					hoveredIndex += 8;
				}
				break;
			}
			boolean error = false;
			boolean cleared = false;

			// Type 26 cannot be the target of a move, and the state stays the same.
			if (tileTypes[hoveredIndex] == 26) {
				return;
			}

			// A colour-changer moved onto a plain tile of a different colour, or a plain tile
			// moved onto one, starts the colour change (state 14) in place of a slide.
			if ((moveDirection & 0x80) != 0) {
				if ((tileTypes[hoveredIndex] < 6)
						&& (tileTypes[hoveredIndex] != (moveDirection - 128))) {
					cleared = true;
				}
			}

			if (((tileTypes[hoveredIndex] & 0x80) != 0)
					&& (moveDirection < 6)) {
				if (moveDirection != (tileTypes[hoveredIndex] - 128)) {
					cleared = true;
				}
			}

			if (cleared) {
				animTick = 0;

				moveCount = 14;
				recolorFrom = -1;
				recolorTo = -1;

				recolorsUsed++;

				levelMoves++;
				if (gameMode == 4)
					historyPending = true;

				clearSprites();
				noFill = true;
			} else {
				// The move is tried on the live array to check for a run, then undone from
				// tilesBackup. This check must run before the real move below.
				for (int i = 0; i < 56; i++)
					tilesBackup[i] = tileTypes[i];
				if (swapTiles(keyDirection, cursorCol, cursorRow, false)) {
					error = hasRunAt(cursorCol, cursorRow);

					if (!error) {
						int nextX = cursorCol;
						int nextY = cursorRow;
						switch (keyDirection) {
						case 1:
							nextX -= 1;
							break;

						case 2:
							nextX += 1;
							break;

						case 3:
							nextY -= 1;
							break;

						case 4:
							nextY += 1;
							break;
						}
						// A run at either cell, the source or the destination, makes the move
						// valid.
						error = hasRunAt(nextX, nextY);
					}
				}
				for (int i = 0; i < 56; i++)
					tileTypes[i] = tilesBackup[i];

				// the move only happens if it makes a run
				if (error) {
					if (gameMode == 4)
						historyPending = true;

					tileX[newtile] = targetX[newtile];
					tileY[newtile] = targetY[newtile];
					swapTiles(keyDirection, cursorCol, cursorRow, true);

					cascadeCount = 0;
					animTick = 1;
					moveCount = 4;
					levelMoves++;
					clearSprites();
					noFill = false;
				} else {
					// No run was made: state 10 plays the swap-and-return animation.
					animTick = 0;
					moveCount = 10;
				}
			}
		}

	}

	private static void resetLevel() {
		finishTurnFixed();

		if (animating) {
			animOffset += 5;
			if (animOffset > animLimit) {
				animOffset = animLimit;
			}
		}

		clock = 7;
		int index = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++, index++) {
				if ((tileTypes[index] & 0xff) != currentTile) {
					cellOccupied[index] = 0;
				} else {
					cellOccupied[index] = 1;
				}
			}
		}

		Effect e = new Effect(1, 10, cursorSprite, 3, boardOriginX
				+ tileX[hintTile] + 11, boardOriginY + tileY[hintTile]
				+ 11);
		addSprite(e);

		cascadeCount = 1;
		levelStep = 0;
		matchCount = 0;
		effectIndex = 0;
		noFill = false;
		setScreenState(2);
		chainStep = 0;
		animTick = 0;
	}

	private static void finishTurn() {
		settleTilePositions(2);

		finishTurnFixed();
		findMatches();
		// A chain needs at least 3 matched tiles. Every cascade raises cascadeCount, and the best
		// value is recorded before it is raised.
		if (matchCount >= 3) {
			for (int i = 0; i < 56; i++)
				cellOccupied[i] = matchMarks[i];
			if (bestLevel < cascadeCount)
				bestLevel = cascadeCount;
			if (longestCascade < cascadeCount)
				longestCascade = cascadeCount;
			cascadeCount++;
			animTick = 0;
			chainStep = 0;
			moveCount = 2;
			return;
		}
		hintActive = false;
		animTick = 0;
		moveCount = 0;
	}

	private static void waitForInput() {
		finishTurnFixed();

		animTick++;

		if (animTick == 1) {
			dropAllColumns();
		}

		// Each step of the chain makes the tiles fall faster, 2 more per step, starting from 12.
		if (!(animateTiles(12 + (cascadeCount * 2)))) {
			moveCount = 3;
		} else if (animTick == 1) {
			if (cascadeCount == 1) {
				queueSound(18);
			}
		}
	}

	private static void idleStep() {
		// wait for tiles to stop moving
		if (!settleTilePositions(2)) {
			setLayout(-1);
			animTick = 0;
			moveCount = savedMoveCount;
		}
	}

	private static void cycleSelection() {
		// Any flag other than 0x40000 stops the layout cycling.
		if ((keysHeld & ~0x40000) != 0) {
			setLayout(-1);
			animTick = 0;
			moveCount = 0;
			return;
		}

		if (!settleTilePositions(2)) {
			active++;
			// active cycles through layouts 0 to 25 once the tiles have come to rest.
			if (active >= 26) {
				active = 0;
			}
			setLayout(active);
		}
	}
    static int[] mainMenuItems = {0, 1, 28, 6, 7, 62, 56};
    static int[] menuItems3 = {3, 13, 15, 14, 55, 56};
    static int[] menuItems4 = {4, 16, 17, 18, 19, 20, 55, 56};
    static int[] menuItems5 = {5, 21, 23, 25, 55, 56};
    static int[] menuItems62 = {62, 29, 7, 55, 56};
    static int[] menuItems2 = {2, 150, 152, 154, 156, 55, 56};
    static int[] menuItems41 = {41, 42, 43, 55, 56};
    static int[] menuItems38 = {38, 39, 40, 55, 56};
    static int[] menuItems32 = {32, 33, 34, 55, 56};
    static int[] menuItems44 = {44, 45, 46, 55, 56};
    static int[] workBuffer = new int[8];
    static SpriteFont baseSprite;
    static byte subState;
    static byte[] cellLayers = new byte[56];
    static int boardState;
    static int statusValue;
    static int displayedScore;
    static int clearedCount;
    static int cellTotal;
    static int animTimer;
    static int shownCollected;
    static int cursorDrawX;
    static int cursorDrawY;
    static int[] kindCollected = new int[6];
    static boolean boardVisible;
    static int statusCache;

    // Sets the starting position of every tile for the given fly-in layout.
    private static void setLayout(int layout) {
        // Layouts use a 22-pixel tile pitch on an 8x7 grid. Case 0 scatters the tiles randomly
        // within about -220 to 395 on x and -220 to 373 on y. Any layout number that is not listed
        // gives the final grid positions.
        switch (layout) {
            case 0: {
                for (int index = 0; index < 56; index++) {
                    targetX[index] = randomInt(616) - 220;
                    targetY[index] = randomInt(594) - 220;
                }
                break;
            }
            case 2: {
                for (int index = 0; index < 56; index++) {
                    targetX[index] = (index - 28) * 22 + 77;
                    targetY[index] = (index - 28) * 22 + 66;
                }
                break;
            }
            case 4: {
                for (int index = 0; index < 56; index++) {
                    targetX[index] = 77;
                    targetY[index] = 66;
                }
                break;
            }
            case 6: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        // Forms a diagonal fan. For example, x=0 and y=6 gives targetX 0 and
                        // targetY 143.
                        targetX[index] = (x - y + 7 - 1) * 22 / 2;
                        targetY[index] = (y - x + 8 - 1) * 22 / 2;
                    }
                }
                break;
            }
            case 8: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = (x + y) * 22 / 2;
                        targetY[index] = (x + y) * 22 / 2;
                    }
                }
                break;
            }
            case 10: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = x * 22 * 2 - 77;
                        targetY[index] = y * 22 * 2 - 66;
                    }
                }
                break;
            }
            case 12: {
                for (int index = 0; index < 56; index++) {
                    targetX[index] = randomInt(154);
                    targetY[index] = randomInt(132);
                }
                break;
            }
            case 14: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = x * 22;
                        targetY[index] = 66;
                    }
                }
                break;
            }
            case 16: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = 77;
                        targetY[index] = y * 22;
                    }
                }
                break;
            }
            case 18: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        // This layout and the next start the whole grid one board-width (176
                        // pixels) off to the right or to the left.
                        targetX[index] = x * 22 + 176;
                        targetY[index] = y * 22;
                    }
                }
                break;
            }
            case 20: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = x * 22 - 176;
                        targetY[index] = y * 22;
                    }
                }
                break;
            }
            case 22: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = (6 - y) * 22;
                        targetY[index] = x * 22;
                    }
                }
                break;
            }
            case 23: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = (7 - x) * 22;
                        targetY[index] = (6 - y) * 22;
                    }
                }
                break;
            }
            case 24: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        // Layouts 22, 23 and 24 start from rotated or mirrored versions of the
                        // grid.
                        int index = x + y * 8;
                        targetX[index] = y * 22;
                        targetY[index] = (7 - x) * 22;
                    }
                }
                break;
            }
            default: {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 8; x++) {
                        int index = x + y * 8;
                        targetX[index] = x * 22;
                        targetY[index] = y * 22;
                    }
                }
                break;
            }
        }
    }

    private static void drawTiles() {
        int y = boardOriginY;

        for (int row = 0; row < rows; row++, y += 22) {
            int x = boardOriginX;

            for (int col = 0; col < columns; col++, x += 22) {
                int idx = col + row * 8;
                if (tileTypes[idx] == 26) {
                    if (boardGrid[idx] >= 0 && boardGrid[idx] < 5) {
                        drawTileBack(screenGraphics, idx, x, y);
                        sprites[22]
                                .drawFrame(screenGraphics,
                                        boardGrid[idx],
                                        x + 11,
                                        y + 11,
                                        0, 0, 0);
                    }
                } else {
                    screenGraphics.setColor(-9211021);
                    screenGraphics.drawRect(x, y, 22, 22);
                    drawTileBack(screenGraphics, idx, x, y);
                }
            }
        }
    }

    private static void drawPlayfield() {
        // Centres the board around the point (88, 109) on the 176x220 screen. With 8 columns and 7
        // rows: boardOriginX = 88 - 176/2 = 0 and boardOriginY = 109 - 154/2 = 32.
        boardOriginX = 88 - columns * 22 / 2;
        boardOriginY = 109 - rows * 22 / 2;

        drawScreen(0, false);

        int iconX = 64;

        switch (gameMode) {
            case 0: {
                iconX = 60;
                break;
            }
            case 1: {
                iconX = answerShown ? 88 : 99;
                break;
            }
            case 2: {
                iconX = 72;
                break;
            }
            case 3: {
                iconX = 68;
                break;
            }
            case 4: {
                iconX = 68;
                break;
            }
            case 8: {
                iconX = 104;
                if (boardOriginY < 44) {
                    boardOriginY = 44;
                }
                break;
            }
            default:
                break;
        }

        sprites[2].drawFrame(screenGraphics, 0, iconX, 0, 0, 0, 0);
        screenGraphics.setColor(-601386);
        screenGraphics.drawLine(0, 31, 176, 31);
        screenGraphics.drawLine(0, 186, 176, 186);

        drawTiles();
    }

    private static void drawTileSprites(Graphics g) {
        for (int y = 0, rowOffset = 0; y < rows; y++, rowOffset += 8) {
            for (int x = 0, idx = rowOffset; x < columns; x++, idx++) {
                // A tile is redrawn only once it has settled in its grid cell and its cache entry
                // matches its type. Frame state 2 marks a cell that is waiting for this one
                // redraw, and state 1 marks a settled cell.
                if (tileX[idx] == columnX[x] && tileY[idx] == rowY[y]
                        && cellCache[idx] == tileTypes[idx]) {
                    if (cellFrames[idx] != 2) {
                        continue;
                    }
                    int ox = boardOriginX + columnX[x] + 11;
                    int oy = boardOriginY + rowY[y] + 11;
                    if (tileTypes[idx] == 26
                            && boardGrid[idx] >= 0 && boardGrid[idx] < 5) {
                        sprites[22]
                                .drawFrame(screenGraphics, boardGrid[idx], ox, oy, 0, 0, 0);
                    }
                    // The hint tile is never marked settled, so it keeps being redrawn on every
                    // frame.
                    if (idx != hintTile) {
                        drawTile(g, tileTypes[idx], ox, oy, false);
                        cellFrames[idx] = 1;
                    }
                } else if (cellFrames[idx] == 1
                        && tileTypes[idx] != 26) {
                    drawTileBack(g, idx, boardOriginX + columnX[x],
                            boardOriginY + rowY[y]);
                    cellFrames[idx] = 2;
                }
            }
        }
    }

    private static void drawOverlay(Graphics g) {
        drawTileSprites(screenGraphics);
        g.drawImage(background, 0, 0, 0);
        drawBoard(g);
        boardVisible = true;
        paintSprites(g);
        lastCursorB = 0;
    }

    private static void drawState(Graphics g) {
        // A non-zero lastCursorB forces a full repaint: the playfield is redrawn and the slot,
        // status and score caches are cleared so every cached element is drawn again.
        if (lastCursorB != 0) {
            drawPlayfield();
            statusCache = -1;

            for (int i = 0; i < 5; i++) {
                slotFrame[i] = -1;
            }
        }

        if (lastCursorB != 0) {
            displayedScore = -1;
        }

        switch (moveCount) {
            case 8: {
                paintResults(g);
                return;
            }
            case 17: {
                drawOverlay(g);
                return;
            }
            case 18: {
                paintSummary(g);
                return;
            }
            case 20: {
                paintTransition(g);
                return;
            }
            case 21: {
                paintStageIntro(g);
                return;
            }
            default: {
                drawTileSprites(screenGraphics);

                drawStatus();

                lastCursorB = 0;

                g.drawImage(background, 0, 0, 0);

                drawBoard(g);

                // The board counts as visible only in move states 0 to 4 and 14.
                boardVisible =
                        moveCount == 0 || moveCount == 1
                                || moveCount == 2 || moveCount == 3
                                || moveCount == 4
                                || moveCount == 14;
                paintSprites(g);
                return;
            }
        }
    }

    private static void drawStatus() {
        switch (gameMode) {
            case 0: {
                drawSlots(screenGraphics);
                refreshScoreDisplay();
                // animLimit must not be zero here. With animOffset = 30 and animLimit = 120, the
                // progress is 250 per mille.
                barTarget = animOffset * 1000 / animLimit;
                drawBottomBar(screenGraphics);
                return;
            }
            case 1: {
                if (lastCursorB != 0) {
                    textRenderer.setPalette(10);
                    textRenderer.drawString(
                            screenGraphics,
                            answerShown
                                    ? getText(86) + "$" + targetScore
                                    : getText(87) + "$" + bonusCount2,
                            1,
                            31,
                            36);
                }

                // Clamping keeps the progress from going over 1000 per mille.
                if (animOffset > animLimit) {
                    animOffset = animLimit;
                }

                barTarget = animOffset * 1000 / animLimit;
                drawBottomBar(screenGraphics);
                refreshScoreDisplay();
                return;
            }
            case 2: {
                textRenderer.setPalette(10);
                if (lastCursorB != 0) {
                    textRenderer.drawString(
                            screenGraphics,
                            getText(91),
                            175,
                            31,
                            40);
                }

                boolean animating = false;
                if (lastCursorB != 0 && iconAnimStep < 0) {
                    iconAnimStep = 0;
                }

                if (iconAnimStep >= 0) {
                    animating = true;
                    drawInClip(150, 0, 26, 22);

                    sprites[24]
                            .drawAnimation(
                                    screenGraphics,
                                    1,
                                    sprites[24].getFrameCount(1) - 1 - iconAnimStep,
                                    152,
                                    0, 0, 0, 0);

                    iconAnimStep--;
                }

                // The shown counter catches up with chainCount one step at a time. It moves only
                // after the previous icon animation has finished (iconAnimStep == -1), and each step
                // restarts that animation.
                if (clearedCount != chainCount || animating) {
                    if (clearedCount < chainCount && iconAnimStep == -1) {
                        clearedCount++;
                        iconAnimStep = sprites[24].getFrameCount(1) - 1;
                    }

                    bonusSprite.drawString(
                            screenGraphics,
                            Integer.toString(cellTotal - clearedCount),
                            163,
                            11,
                            3);
                }

                barTarget = animOffset * 1000 / animLimit;
                drawBottomBar(screenGraphics);
                refreshScoreDisplay();
                return;
            }
            case 3: {
                textRenderer.setPalette(10);

                if (lastCursorB != 0 && iconAnimStep < 0) {
                    iconAnimStep = 0;
                }

                if (iconAnimStep >= 0) {
                    sprites[24]
                            .drawFrame(screenGraphics, 0, 152, 0, 0, 0, 0);

                    sprites[28 + activeSlot]
                            .drawAnimation(
                                    screenGraphics,
                                    1,
                                    iconAnimStep,
                                    163,
                                    11,
                                    0, 0, 0);

                    iconAnimStep--;
                }

                if (shownCollected != kindCollected[activeSlot]
                        || lastCursorB != 0) {
                    // The shown count goes up by one at most every other frame and never passes
                    // animTimer.
                    if (shownCollected < kindCollected[activeSlot]
                            && shownCollected < animTimer
                            && frameCounter % 2 == 0) {
                        shownCollected++;
                        if (iconAnimStep == -1) {
                            iconAnimStep = sprites[28
                                    + activeSlot].getFrameCount(1) - 1;
                        }
                    }

                    drawInClip(140, 22, 35, 9);

                    textRenderer.drawString(
                            screenGraphics,
                            shownCollected + "/" + animTimer,
                            175,
                            31,
                            40);
                }

                barTarget = animOffset * 1000 / animLimit;
                drawBottomBar(screenGraphics);
                refreshScoreDisplay();
                return;
            }
            case 4:
                return;
            case 8: {
                // The score text is redrawn only when the score changes.
                if (displayedScore != gameScore) {
                    displayedScore = gameScore;
                    drawInClip(0, 0, 104, 32);

                    textRenderer.setPalette(10);
                    textRenderer.drawString(
                            screenGraphics,
                            scoreIndex == scoreThresholds.length - 2
                                    ? Integer.toString(gameScore)
                                    : gameScore + "/" + scoreThresholds[scoreIndex + 1],
                            1,
                            19,
                            36);

                    textRenderer.drawString(
                            screenGraphics,
                            getText(84)
                                    + getText(214 + scoreIndex),
                            1,
                            26,
                            6);
                }

                drawTopBar(screenGraphics);
                break;
            }
            default:
                break;
        }
    }

    private static void drawTile(Graphics g, int idx, int x, int y, boolean selected) {
        // Type 26 and any value with bit 0x8000 set draw nothing. Only the low byte picks the
        // kind, so flag bits such as 0x1000 do not change which tile is drawn.
        if (idx == 26 || (idx & 0x8000) != 0) {
            return;
        }
        int kind = idx & 0xff;

        if (moveCount == 14 && kind == recolorFrom && frameCounter % 4 < 2) {
            kind = recolorTo;
        }

        if (kind == 21) {
            // Cycling tile: shows each palette colour in turn.
            kind = slotOrder[frameCounter / 4 % cycleLength];
        }

        // Kinds 0 to 5 are normal tiles, and 128 to 133 are drawn with the sprites of kinds 0 to
        // 5. Kind 25 is drawn as nothing, and any other kind is drawn as a red square with its
        // number.
        if (kind < 0 || kind >= 6) {
            if (kind < 128 || kind >= 134) {
                if (kind == 25) {
                    return;
                }
                g.setColor(16711680);
                g.fillRect(x - 11, y - 11, 22, 22);
                textRenderer.drawString(g, "" + kind, x, y, 3);
                return;
            }
            kind -= 128;
            sprites[28 + kind].drawFrame(g, 1, x, y, 0, 0, 0);
            return;
        }

        if (selected) {
            sprites[28 + kind]
                    .drawAnimation(g, 1, frameCounter % 12, x, y, 0, 0, 0);
        } else {
            sprites[28 + kind].drawFrame(g, 0, x, y, 0, 0, 0);
        }
    }

    private static void drawTileOverlay(Graphics g, int idx, int x, int y) {
        SpriteFont spr;
        int anim, seq;

        if (idx == 26 || (idx & 0x8000) != 0) {
            return;
        }

        int kind = idx & 0xff;
        if (kind >= 0 && kind < 6) {
            // Flag 0x1000 marks a tile that gets the sparkle animation.
            if ((idx & 0x1000) == 0) {
                return;
            }

            spr = sprites[21];
            anim = 0;
            seq = frameCounter % 14;
        } else {
            // Special tiles 128 to 133 get the cursor sprite's animation 2, drawn 4 pixels up and
            // to the left.
            if (kind < 128 || kind >= 134) {
                return;
            }

            spr = cursorSprite;
            anim = 2;
            seq = frameCounter % 6;
            x -= 4;
            y -= 4;
        }
        spr.drawAnimation(g, anim, seq, x, y, 0, 0, 0);
    }

    private static void drawTileBack(Graphics g, int idx, int x, int y) {
        int seq = 11;

        // The highlighted back (frame 11) is used only for cells of type 26 whose grid value is 0
        // to 4. All other cells use frame 0 when their flag is positive, frame 4 when it is zero,
        // and frame 11 when it is negative.
        if (tileTypes[idx] != 26
                || boardGrid[idx] < 0 || boardGrid[idx] >= 5) {
            if (cellLayers[idx] > 0) {
                seq = 0;
            } else if (cellLayers[idx] == 0) {
                seq = 4;
            }
        }

        sprites[24].drawFrame(g, seq, x, y, 0, 0, 0);
    }

    private static void drawBoard(Graphics g) {
        if (boardHidden) return;

        // Drawing is clipped to the board area so tiles that fly in from outside the grid do not
        // paint over the rest of the screen. The clip is reset to the full 176x220 screen at the
        // end of the method.
        g.setClip(boardOriginX, boardOriginY,
                columns * 22, rows * 22);

        int cursorIdx = cursorCol + cursorRow * 8;

        int rowOffset = 0;

        for (int y = 0; y < rows; y++, rowOffset += 8) {
            for (int x = 0, idx = rowOffset; x < columns; x++, idx++) {
                int ox = boardOriginX + tileX[idx] + 11;
                int oy = boardOriginY + tileY[idx] + 11;
                boolean dirty = false;

                // The cycling tile 21 changes its look on every frame, so its cache entry is
                // cleared to force a redraw each time.
                if (tileTypes[idx] == 21) {
                    cellCache[idx] = -1;
                }

                // While moveCount is 14, tiles of recolorFrom blink. On two frames out of every
                // four, drawTile draws them as recolorTo.
                if (moveCount == 14
                        && (tileTypes[idx] & 0xff) == recolorFrom
                        && frameCounter % 4 < 2) {

                    cellCache[idx] = -1;
                    dirty = true;
                }

                boolean isSelected = (idx == cursorIdx && moveCount == 1);

                if ((cellFrames[idx] == 2) || isSelected) {
                    dirty = true;
                }

                if (dirty) {
                    drawTile(g, tileTypes[idx], ox, oy, isSelected);
                    cellCache[idx] = tileTypes[idx];
                }
                drawTileOverlay(g, tileTypes[idx], ox, oy);
            }
        }

        if (swapStep > 0) {
            // Two tiles wobble towards each other while being swapped.
            int offset = (swapStep & 7) << 1;

            if (offset > 8) offset = 16 - offset;

            int ca = boardOriginX + tileX[hintFromIdx];
            int ra = boardOriginY + tileY[hintFromIdx];
            int cb = boardOriginX + tileX[hintToIdx];
            int rb = boardOriginY + tileY[hintToIdx];

            drawTileBack(g, hintFromIdx, ca, ra);
            drawTileBack(g, hintToIdx, cb, rb);

            // The two tiles move in opposite directions along the swap axis, so they meet in the
            // middle.
            if (hintEdgeVertical) {
                ca += offset;
                cb -= offset;
            } else {
                ra += offset;
                rb -= offset;
            }

            ca += 11;
            cb += 11;
            ra += 11;
            rb += 11;

            drawTile(g, tileTypes[hintFromIdx], ca, ra, false);
            drawTileOverlay(g, tileTypes[hintFromIdx], ca, ra);

            drawTile(g, tileTypes[hintToIdx], cb, rb, false);
            drawTileOverlay(g, tileTypes[hintToIdx], cb, rb);
        }

        g.setClip(0, 0, 176, 220);
    }

    private static void drawSlots(Graphics g) {
        for (int i = 0; i < 5; i++) {
            int f;

            if (allowMove) {
                // While moves are allowed, each slot is highlighted on 2 frames out of every 5,
                // offset by its index, which gives a running-light effect. Otherwise a slot shows
                // its normal frame only when its counter is exactly 1.
                boolean t = (frameCounter - i) % 5 == 0
                        || (frameCounter - i) % 5 == 1;
                f = t ? (i + 5) : i;
            } else {
                f = bonusCounters[i] == 1 ? i : (i + 5);
            }

            // A slot is drawn only when its frame changes, which keeps buffer writes to a minimum.
            if (f != slotFrame[i]) {
                slotFrame[i] = f;
                int ox = 176 - menuSizes[i];
                sprites[22].drawFrame(g, f, ox, 8, 0, 0, 0);
            }
        }
    }

    /**
     * Places the cursor at once, with no easing.
     */
    private static void setCursor(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        cursorDrawX = columnX[cursorCol] + 11;
        cursorDrawY = rowY[cursorRow] + 11;
        cursorEaseSteps = 0;
    }

    private static void drawCursor(Graphics g) {
        int targetCx = columnX[cursorCol] + 11;
        int targetCy = rowY[cursorRow] + 11;
        int dx = targetCx - cursorDrawX;
        int dy = targetCy - cursorDrawY;
        // Ease the drawn cursor towards its cell over the remaining steps.
        if (cursorEaseSteps > 1) {
            dx /= cursorEaseSteps;
            dy /= cursorEaseSteps;
        }
        cursorDrawX += dx;
        cursorDrawY += dy;
        if (cursorEaseSteps > 0) {
            cursorEaseSteps--;
        }
        int sx = boardOriginX + cursorDrawX;
        int sy = boardOriginY + cursorDrawY;
        int idx = cursorCol + cursorRow * 8;
        if (moveCount == 0) {
            int kind = tileTypes[idx] & 0xff;
            // The tile under the cursor is animated only once the cursor has fully arrived, and
            // not while that tile is part of a running swap. The check uses cursorCol*22, so it
            // assumes columnX and rowY keep the plain 22-pixel grid.
            if (kind >= 0 && kind < 6 && !boardHidden && cursorDrawX == cursorCol * 22 + 11 && cursorDrawY == cursorRow * 22 + 11
                    && (swapStep <= 0 || hintFromIdx != idx && hintToIdx != idx)) {
                sprites[28 + kind].drawAnimation(g, 2, frameCounter / 2 % 4, sx, sy, 0, 0, 0);
            }
            background2.drawAnimation(g, 0, frameCounter / 2 % 4, sx, sy, 0, 0, 0);
        } else if (moveCount == 1) {
            background2.drawAnimation(g, 1, frameCounter % 4, sx - 11, sy - 11, 0, 0, 0);
        } else {
            background2.drawFrame(g, 10, sx, sy, 0, 0, 0);
        }
        drawTileOverlay(g, tileTypes[idx], boardOriginX + targetCx, boardOriginY + targetCy);
    }
	// Bottom bar palette: fill / background / pending target

	// Top bar palette: fill / background / pending target


	static long frameClock;
	static boolean isRunning;
	static int lastFrameTime;
	static int[] EFFECT_STRIP_TILE_IDS = { 41, 42, 43, 55, 56 };
	static byte[] levelBytes = new byte[60];

	static int coinX;
	static int coinY;
	static int coinSheetIndex;
	static int gamePhase;
	static int activeRow;
	static int cooldown;
	static boolean timeWarning = false;
	static boolean lastWarningState;
	static int lastBarTarget;
	static int lastBarValue;
	static boolean topBarVisible = false;

	private static void drawTopBar(Graphics g) {
		// The bar runs 0 to 1000; 1000 maps to 160 pixels, e.g. 500 fills 80.
		if (barTarget > 1000) {
			barTarget = 1000;
		}

		// Move the shown value toward the target in steps of 10
		if (barValue < barTarget) {
			barValue += 10;
			if (barValue > barTarget) {
				barValue = barTarget;
			}
		}
		if (barValue > barTarget) {
			barValue -= 10;
			if (barValue < barTarget) {
				barValue = barTarget;
			}
		}

		if (lastCursorB != 0) {
			g.setColor(-601386);
			g.fillRect(0, 32, 176, 12);

			g.setColor(-3507337);
			g.drawLine(7, 34, 168, 34);
			g.drawLine(7, 40, 168, 40);
			g.drawLine(6, 35, 6, 39);
			g.drawLine(169, 35, 169, 39);
		}

		int w = (barValue * 160) / 1000;
		if (w > 0) {
			for (int k = 0; k < 3; k++) {
				g.setColor(darkColors[k]);
				g.drawLine(8, 36 + k, 7 + w, 36 + k);
			}
		}
		if (w < 160) {
			for (int k = 0; k < 3; k++) {
				g.setColor(bgColors[k]);
				g.drawLine(8 + w, 36 + k, 167, 36 + k);
			}
		}

		// The gap between the shown value and the target is drawn in a third colour until the bar
		// catches up.
		if (barValue != barTarget) {
			int targetW = (barTarget * 160) / 1000;

			if (targetW > 160) {
				targetW = 160;
			}

			for (int k = 0; k < 3; k++) {
				g.setColor(textColors[k]);
				g.drawLine(8 + w, 36 + k, 7 + targetW, 36 + k);
			}
		}
	}

	private static void drawBottomBar(Graphics g) {
		boolean isFlashing = false;

		// Below 142 of 1000 the bar flashes every 3 frames out of 6, or stays lit while a move is
		// allowed or moveCount is 6 or 7.
		if (barTarget < 142) {
			if ((frameCounter % 6 < 3) || allowMove || (moveCount == 7) || (moveCount == 6)) {
				isFlashing = true;
			}

			// timeWarning latches, so the warning sound is queued once until the bar rises to 142
			// or more again.
			if (!allowMove && (moveCount != 7) && !anySoundReady() && !timeWarning) {
				timeWarning = true;
				queueSound(-1);
			}
		} else {
			timeWarning = false;
		}

		if (barTarget > 1000) {
			barTarget = 1000;
		}

		if (barValue < barTarget) {
			barValue += 10;
			if (barValue > barTarget) {
				barValue = barTarget;
			}
		}
		if (barValue > barTarget) {
			barValue -= 10;
			if (barValue < barTarget) {
				barValue = barTarget;
			}
		}

		// The frame is redrawn only on a full redraw request or when the flash state changes, to
		// save drawing each frame.
		if (((lastCursorB & 2) != 0) || (isFlashing != lastWarningState)) {
			lastCursorB |= 2;
			if (isFlashing) {
				g.setColor(-65536);
				g.fillRect(0, 202, 176, 11);
				g.setColor(-1);
				g.fillRect(15, 205, 154, 5);
			} else {
				g.setColor(-1);
				g.fillRect(0, 202, 176, 11);
			}
			sprites[25].drawFrame(g, 3, 16, 207, 0, 0, 0);
			g.setColor(-3507337);
			g.drawLine(15, 204, 168, 204);
			g.drawLine(15, 210, 168, 210);
			g.drawLine(14, 205, 14, 209);
			g.drawLine(169, 205, 169, 209);
		}

		if ((lastBarValue != barValue) || (barTarget != lastBarTarget)) {
			lastCursorB |= 2;
		}

		if ((lastCursorB & 2) != 0) {
			// The bottom bar is 152 pixels wide, e.g. 500 of 1000 fills 76.
			int w = (barValue * 152) / 1000;
			if (w > 0) {
				for (int k = 0; k < 3; k++) {
					g.setColor(bottomBarFillColors[k]);
					g.drawLine(16, 206 + k, 15 + w, 206 + k);
				}
			}
			if (w < 152) {
				for (int k = 0; k < 3; k++) {
					g.setColor(lightColors[k]);
					g.drawLine(16 + w, 206 + k, 167, 206 + k);
				}
			}

			if (barValue < barTarget) {
				int w2 = (barTarget * 152) / 1000;
				if (w2 > 152) {
					w2 = 152;
				}
				for (int k = 0; k < 3; k++) {
					g.setColor(bottomBarTargetColors[k]);
					g.drawLine(16 + w, 206 + k, 15 + w2, 206 + k);
				}
			}
		}

		// Saved so the next call redraws only when the value, target or flash state changed.
		lastBarValue = barValue;
		lastBarTarget = barTarget;
		lastWarningState = isFlashing;
	}

	private static void drawInClip(int x, int y, int w, int h) {
		int oldX = screenGraphics.getClipX();
		int oldY = screenGraphics.getClipY();
		int oldW = screenGraphics.getClipWidth();
		int oldH = screenGraphics.getClipHeight();

		screenGraphics.setClip(x, y, w, h);

		sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

		screenGraphics.setClip(oldX, oldY, oldW, oldH);
	}

	private static void refreshScoreDisplay() {
		// Nothing is drawn while the shown score is current.
		if (gameScore == displayedScore) return;
		bonusSprite.setPalette(0);
		// Measures the old text so its full width is cleared by the background before the new
		// value is drawn.
		bonusSprite.measureText("$" + displayedScore);
		drawInClip(1, 3, SpriteFont.textWidth, 17);
		bonusSprite.drawString(screenGraphics, "$" + gameScore, 1, 11, 6);
		displayedScore = gameScore;
	}

	private static void findMatches() {
		for (int i = 0; i < 56; i++) {
			matchMarks[i] = 0;
		}
		levelStep = 0;
		matchCount = 0;
		effectIndex = 0;
		for (int j = 0; j < rows; j++) {
			int k = j * 8;
			for (int i = 0; i < columns; i++) {
				// Cells already covered by an earlier run are skipped so the same run is not
				// counted twice.
				if ((matchMarks[k] == 0) && hasRunAt(i, j)) {
					// cooldown and exitCode are left by markRun as the run count and the cell
					// total for this cell.
					levelStep += cooldown;
					matchCount += exitCode;
					// cellOccupied holds only the runs found from this cell, so the totals gather into
					// matchMarks here.
					for (int l = 0; l < 56; l++) {
						matchMarks[l] += cellOccupied[l];
					}
				}
				k++;
			}
		}
		effectIndex = -1;
	}

	// Moves every tile toward its target position by a fixed step; true while anything still moves
	private static boolean animateTiles(int speed) {
		boolean flag = false;
		for (int j = 0; j < rows; j++) {
			int k = j * 8;
			for (int i = 0; i < columns; i++) {
				// Tiles still waiting count as moving, so a caller keeps calling until every
				// delayed tile has landed.
				if (fallDelays[k] > 0) {
					fallDelays[k]--;
					flag = true;
				} else {
					if (tileX[k] != targetX[k]) {
						// A gap smaller than the step is closed at once so the tile never passes
						// its target.
						if (Math.abs(tileX[k] - targetX[k]) < speed) {
							tileX[k] = targetX[k];
						} else {
							flag = true;
							if (tileX[k] < targetX[k]) {
								tileX[k] += speed;
							} else {
								tileX[k] -= speed;
							}
						}
					}
					if (tileY[k] != targetY[k]) {
						if (Math.abs(tileY[k] - targetY[k]) < speed) {
							tileY[k] = targetY[k];
						} else {
							flag = true;
							if (tileY[k] < targetY[k]) {
								tileY[k] += speed;
							} else {
								tileY[k] -= speed;
							}
						}
					}
				}
				k++;
			}
		}

		return flag;
	}

	// Moves every tile halfway toward its target position; true while anything still moves
	private static boolean settleTilePositions(int speed) {
		boolean flag = false;
		for (int j = 0; j < rows; j++) {
			int k = j * 8;
			for (int i = 0; i < columns; i++) {
				if (fallDelays[k] > 0) {
					fallDelays[k]--;
					flag = true;
				} else {
					if (tileX[k] != targetX[k]) {
						if (Math.abs(tileX[k] - targetX[k]) < speed) {
							tileX[k] = targetX[k];
						} else {
							flag = true;
						}
						// The snap above is overwritten by this halving, but with equal values the
						// average stays the same; integer division can leave a one pixel gap that
						// the next call closes.
						tileX[k] = (tileX[k] + targetX[k]) / 2;
					}

					if (tileY[k] != targetY[k]) {
						if (Math.abs(tileY[k] - targetY[k]) < speed) {
							tileY[k] = targetY[k];
						} else {
							flag = true;
						}
						tileY[k] = (tileY[k] + targetY[k]) / 2;
					}
				}
				k++;
			}
		}
		return flag;
	}

	private static void dropAllColumns() {
		activeRow = 4;
		for (int i = 0; i < 8; i++) {
			collapseColumn(activeRow, i, 6, true);
		}
	}

	// Swaps a tile with its neighbour in the given direction (1 left, 2 right, 3 up, 4 down)
	private static boolean swapTiles(int direction, int col, int row, boolean animate) {
		// Each swap moves the two tiles 22 pixels, one cell, back toward their old places so they
		// slide into the new ones.
		int idx = col + row * 8;
		int tmp = tileTypes[idx];

		switch (direction) {
		case 1: // left
			if (col == 0) {
				return false;
			}
			if (!isMovableTile(tileTypes[idx - 1])) {
				return false;
			}
			tileTypes[idx] = tileTypes[idx - 1];
			tileTypes[idx - 1] = tmp;
			if (animate) {
				tileX[idx] -= 22;
				tileX[idx - 1] += 22;
			}
			break;
		case 2: // right
			if (col == columns - 1) {
				return false;
			}
			if (!isMovableTile(tileTypes[idx + 1])) {
				return false;
			}
			tileTypes[idx] = tileTypes[idx + 1];
			tileTypes[idx + 1] = tmp;
			if (animate) {
				tileX[idx] += 22;
				tileX[idx + 1] -= 22;
			}
			break;
		case 3: // up
			if (row == 0) {
				return false;
			}
			if (!isMovableTile(tileTypes[idx - 8])) {
				return false;
			}
			tileTypes[idx] = tileTypes[idx - 8];
			tileTypes[idx - 8] = tmp;
			if (animate) {
				tileY[idx] -= 22;
				tileY[idx - 8] += 22;
			}
			break;
		case 4: // down
			if (row == rows - 1) {
				return false;
			}
			if (!isMovableTile(tileTypes[idx + 8])) {
				return false;
			}
			tileTypes[idx] = tileTypes[idx + 8];
			tileTypes[idx + 8] = tmp;
			if (animate) {
				tileY[idx] += 22;
				tileY[idx + 8] -= 22;
			}
			break;
		}
		return true;
	}

	private static boolean isBlocker(int tileValue) {
		if (tileValue == 26) {
			return true;
		}

		return false;
	}

	private static boolean isMovableTile(int tileValue) {
		// Only the low byte is compared, so a blocker with high flag bits still counts as fixed,
		// unlike isBlocker, which needs exactly 26.
		if ((tileValue & 0xff) != 26) {
			return true;
		}

		return false;
	}

	private static void setTileType(int tileIndex, int newType) {
		int oldType = tileTypes[tileIndex] & 0xff;
		// kindCounts tracks only the six plain kinds (0 to 5); other values change no count.
		if (oldType < 6) --kindCounts[oldType];
		tileTypes[tileIndex] = newType;
		int type = tileTypes[tileIndex] & 0xff;
		if (type < 6) ++kindCounts[type];
	}

	// Lets the tiles of one column fall into empty cells (25); blockers (26) keep their place
	private static void collapseColumn(int gravityType, int col, int startRow, boolean animate) {
		boolean refill = true;
		// Modes 4 and 6 never bring in new tiles.
		if ((gameMode == 4) || (gameMode == 6)) {
			refill = false;
		}

		int emptyRow = -1;

		switch (gravityType) {

		case 4: {
			for (int i = startRow; i >= 0; i--) {
				int tileValue = tileTypes[col + i * 8];
				if (isBlocker(tileValue)) {
					continue;
				}

				if (tileValue == 25) {
					emptyRow = i;
					// Skips down through the whole gap of empties and blockers; the i++ undoes the
					// extra step made by the outer loop's i--.
					while (i >= 0 && ((tileTypes[col + i * 8] == 25) || isBlocker(tileTypes[col + i * 8]))) {
						i--;
					}
					i++;
				} else if (emptyRow != -1) {
					tileTypes[col + emptyRow * 8] = tileTypes[col + i * 8];
					tileTypes[col + i * 8] = 25;

					if (animate) {
						// The moved tile keeps its old screen position by taking on the fall
						// distance, e.g. from row 2 into row 5 adds 22 * (2 - 5) = -66, so it
						// falls 66 pixels into place.
						tileY[col + emptyRow * 8] += 22 * (i - emptyRow);
						tileY[col + i * 8] = i * 22;
					}

					// Next free cell above, skipping blockers
					while (--emptyRow >= 0 && isBlocker(tileTypes[col + emptyRow * 8])) {
					}

					while (i >= 0 && ((tileTypes[col + i * 8] == 25) || isBlocker(tileTypes[col + i * 8]))) {
						i--;
					}
					i++;
				}
			}

			if (animate && (emptyRow != -1)) {
				if (refill) {
					// New tiles start stacked above the board
					for (int k = emptyRow; k >= 0; k--) {
						int cellIdx = col + k * 8;
						if (!isBlocker(tileTypes[cellIdx])) {
							setTileType(cellIdx, pickSlot(col, k));
							tileX[cellIdx] = col * 22;
							// Empty cells are stacked above row 0: with emptyRow = 2, rows 2, 1
							// and 0 start at y = -22, -44 and -66.
							tileY[cellIdx] = (-1 - emptyRow + k) * 22;
						}
					}

					// Stagger the start of each falling tile
					int delay = 0;
					// Walks bottom up so lower tiles start falling first, each moving tile waiting
					// one more frame than the one below.
					for (int k = rows - 1; k >= 0; k--) {
						int cellIdx = col + k * 8;
						if (tileY[cellIdx] != targetY[cellIdx]) {
							fallDelays[cellIdx] += delay;
							delay++;
						}
					}
				} else {
					// In modes 4 and 6 there is no refill and the top gap stays empty.
					tileTypes[col + emptyRow * 8] = 25;
				}
			}
		}
		break;

		default:
			break;
		}
	}

	private static boolean isPartOfRun(int x, int y) {
		int idx = x + y * 8;
		int n = tileTypes[idx] & 0xff;
		// Empty (25), flagged (0x80), 21 and blocker cells never make a run.
		if (n == 25 || (n & 0x80) != 0 || n == 21 || isBlocker(n)) {
			return false;
		}

		int left = x - 1, right = x + 1, runLength = 1, i = idx - 1;
		while (left >= 0 && (tileTypes[i] & 0xff) == n) {
			runLength++;
			left--;
			i--;
		}
		i = idx + 1;
		while (right < 8 && (tileTypes[i] & 0xff) == n) {
			runLength++;
			right++;
			i++;
		}
		if (runLength >= 3) {
			return true;
		}

		int up = y - 1, down = y + 1, verticalRun = 1, j = idx - 8;
		while (up >= 0 && (tileTypes[j] & 0xff) == n) {
			verticalRun++;
			up--;
			j -= 8;
		}
		j = idx + 8;
		while (down < 7 && (tileTypes[j] & 0xff) == n) {
			verticalRun++;
			down++;
			j += 8;
		}
		if (verticalRun >= 3) {
			return true;
		}

		return false;
	}

	private static boolean hasRunAt(int x, int y) {
		int tileValue = tileTypes[x + y * 8] & 0xff;
		if (tileValue == 25 || (tileValue & 0x80) != 0 || tileValue == 21 || isBlocker(tileValue)) {
			return false;
		}

		for (int i = 0; i < 56; i++) {
			cellOccupied[i] = 0;
		}
		exitCode = 0;
		cooldown = 0;
		markRun(x, y);
		return cooldown > 0;
	}

	// Marks the horizontal and vertical runs of three or more through (i, j)
	private static void markRun(int i, int j) {
		if (i < 0 || i >= 8 || j < 0 || j >= 7) {
			return;
		}

		int p, m;

		int idx = i + j * 8;
		int n = tileTypes[idx] & 0xff;
		if ((cellOccupied[idx] & 1) == 0) {
			p = i; // left end
			while (p >= 0 && n == (tileTypes[p + j * 8] & 0xff)) {
				p--;
			}

			m = i; // right end
			while (m < 8 && n == (tileTypes[m + j * 8] & 0xff)) {
				m++;
			}

			// m and p stop one past each end, so m - p - 1 is the run length; m - p > 3 means
			// three or more, e.g. p = 1, m = 5 gives a run of 3 covering cells 2 to 4.
			if (m - p > 3) {
				for (int k = p + 1; k < m; k++) {
					cellOccupied[k + j * 8] |= 1;
				}

				exitCode += (m - p) - 1;
				cooldown++;

				// Effect entries are written only while effectIndex is not negative; findMatches
				// sets it to 0 during its scan and back to -1 after, so lone hasRunAt calls record
				// nothing.
				if (effectIndex >= 0) {
					effectPositions[effectIndex] = p + j * 8 + 1;
					effectTypes[effectIndex] = 2;
					effectLengths[effectIndex++] = (m - p) - 1;
				}
			}
		}

		// Testing bits 1 and 2 means a cell already marked by a horizontal run is not scanned
		// vertically again from here.
		if ((cellOccupied[idx] & 3) == 0) {
			p = j; // top end
			while (p >= 0 && n == (tileTypes[i + p * 8] & 0xff)) {
				p--;
			}
			m = j; // bottom end
			while (m < 7 && n == (tileTypes[i + m * 8] & 0xff)) {
				m++;
			}
			if (m - p > 3) {
				for (int k = p + 1; k < m; k++) {
					cellOccupied[i + k * 8] |= 1;
				}

				exitCode += (m - p) - 1;
				cooldown++;

				if (effectIndex >= 0) {
					effectPositions[effectIndex] = i + (p + 1) * 8;
					effectTypes[effectIndex] = 4;
					effectLengths[effectIndex++] = (m - p) - 1;
				}
			}
		}
	}

	private static boolean isOtherColor(int tileValue, int idx) {
		// The flagged tile's base kind is taken as tileValue - 128; only a plain neighbour of
		// another kind counts.
		if ((tileTypes[idx] >= 0) && (tileTypes[idx] < 6) && (tileTypes[idx] != (tileValue - 128))) {
			return true;
		}

		return false;
	}

	// Counts the available moves and marks the swaps that would make a run
	private static void scanPossibleSwaps() {
		comboCount = 0;
		for (int i = 0; i < 56; i++) {
			edgeWalls[i] = 0;
		}
		int x, y;
		int idx = -1;
		for (y = 0; y < 7; y++) {
			for (x = 0; x < 8; x++) {
				++idx;

				if ((tileTypes[idx] & 0x80) != 0) {
					if ((x > 0) && isOtherColor(tileTypes[idx], idx - 1)) {
						comboCount++;
					}
					if ((x < columns - 1) && isOtherColor(tileTypes[idx], idx + 1)) {
						comboCount++;
					}
					if ((y > 0) && isOtherColor(tileTypes[idx], idx - 8)) {
						comboCount++;
					}
					if ((y < rows - 1) && isOtherColor(tileTypes[idx], idx + 8)) {
						comboCount++;
					}
				}

				if (tileTypes[idx] == 21) {
					comboCount++;
				}
			}
		}

		idx = -1;

		for (y = 0; y < 7; y++) {
			for (x = 0; x < 8; x++) {
				++idx;

				// The right neighbour of the last column would be the next row, so column 7 is
				// left out.
				if (x != 7) {
					if (isMovableTile(tileTypes[idx]) && isMovableTile(tileTypes[idx + 1])) {
						int tmp = tileTypes[idx];
						tileTypes[idx] = tileTypes[idx + 1];
						tileTypes[idx + 1] = tmp;
						if (isPartOfRun(x, y) || isPartOfRun(x + 1, y)) {
							// Bits mark which side of the pair can swap: 2 right, 1 left, 8 down,
							// 4 up.
							edgeWalls[idx] |= 2;
							edgeWalls[idx + 1] |= 1;

							comboCount += 2;
						}
						// Every trial swap is undone, so the board is unchanged when the scan
						// ends.
						tileTypes[idx + 1] = tileTypes[idx];
						tileTypes[idx] = tmp;
					}
				}
			}
		}

		idx = -1;

		// Only rows 0 to 5 are tested so idx + 8 stays on the board; idx then skips row 6, which
		// is never reached.
		for (y = 0; y < 6; y++) {
			for (x = 0; x < 8; x++) {
				++idx;

				if (isMovableTile(tileTypes[idx]) && isMovableTile(tileTypes[idx + 8])) {
					int tmp = tileTypes[idx];
					tileTypes[idx] = tileTypes[idx + 8];
					tileTypes[idx + 8] = tmp;
					if (isPartOfRun(x, y) || isPartOfRun(x, y + 1)) {
						edgeWalls[idx] |= 8;
						edgeWalls[idx + 8] |= 4;

						comboCount += 2;
					}
					tileTypes[idx + 8] = tileTypes[idx];
					tileTypes[idx] = tmp;
				}
			}
		}
		hintActive = true;
	}

	private static void startGame() {
		topBarVisible = true;
		pushScreen();
		setScreen(7);
		animTick = 0;
		lastAction = -1;
		lastCursorB = -1;
	}

	private static void resetBoardState() {
		// Any of these key bits leaves the screen and forces a full redraw; input is reset so the
		// same press is not handled again.
		if ((keyState & 0x14020) != 0) {
			popScreen();
			animTick = 0;
			lastAction = -1;
			lastCursorB = -1;
			resetInput(0);
			return;
		}
		lastAction = -1;
	}
    static long lastTime;
    static int[] menuBuffer = new int[8];
    static SpriteFont auxSheet;
    static byte[] recordBuffer = new byte[60];
    static byte modeFlag;
    static int lastMilestone;
    static int dealCount;
    static int stepCount;
    static int selectedItem;
    static int modeIndex;
    static int markedTile;
    static int eventCode;
    static int animIndex;
    static final int[] targetScores = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    static final int[] collectGoals = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static int basePoints;
    static int levelPoints;
    static int minCol;
    static int maxCol;
    static int minRow;
    static int maxRow;
    static boolean hasStarted;
    static int kindTotal;
    static int collectedThisMove;
    static int levelMostRuns;
    static int bonusH = 0;
    static int tilesCollected = 0;
    static int highlightKind;
    static int selectState;

    private static void paintPrompt(Graphics graphics)
    {
        // A pending full redraw rebuilds the off-screen panel and prompt before the background
        // image is copied to the screen.
        if (lastCursorB != 0)
        {
            lastCursorB = 0;
            drawScreen(-1, false);
            dialog.drawString(screenGraphics, getText(53), 88, 18, 3);
            paintHud(screenGraphics, true);
            drawSoftKeys(screenGraphics, 62, 57);
        }
        // The background image is copied out first so the animated sprites drawn afterwards sit on
        // top of it.
        if (lastAction != 0)
        {
            lastAction = 0;
            graphics.drawImage(background, 0, 0, 0);
            paintHud(graphics, false);
        }
    }

    private static void paintHud(Graphics graphics, boolean clr)
    {
        // The clear pass draws the centred text block and restarts the animation at its first
        // step.
        if (clr)
        {
            animIndex = 0;
            String text = getText(128);
            short[] widths = textRenderer.wrapText(text, 150);
            textRenderer.setPalette(12);
            textRenderer.setLineSpacing(0);
            textRenderer.drawWrapped(graphics, text, widths, 88,
                    (compactLayout ? 153 : 155), 0, -1, 3);
            return;
        }
        // each animation step: a count, then four bytes per sprite (sheet, frame, x and y offset)
        int pos = 0;
        // Skip the records of earlier steps: each holds one count byte plus four bytes per sprite,
        // so a step with 2 sprites spans 1 + 4*2 = 9 bytes.
        for (int k = 0; k < animIndex; k++)
            pos += 1 + 4 * animData[pos];
        byte count = animData[pos++];
        for (int k = 0; k < count; k++)
        {
            byte sheetIdx = animData[pos++];
            byte frame = animData[pos++];
            // Stored offsets are scaled to 22 percent, so a raw offset of 100 moves the sprite 22
            // pixels and -50 moves it -11.
            int xOff = animData[pos++] * 22 / 100;
            int yOff = animData[pos++] * 22 / 100;
            sprites[28 + sheetIdx].drawFrame(graphics, frame, 88 + xOff,
                    (compactLayout ? 99 : 96) + yOff, 0, 0, 0);
        }
        // The animation advances on every second frame and wraps to step 0 once the read position
        // reaches the end of the data.
        if (frameCounter % 2 == 0)
            animIndex = (pos >= animData.length ? 0 : animIndex + 1);
    }

    private static void resetSession()
    {
        selectState = 0;
        currentRow = 0;
        gameScore = 0;
        countTiles();
        answerShown = false;
        initGame();
    }

    private static void loadLevel()
    {
        int level;

        // Only levels 0 to 10 are read from the level resource; row 11 and above build a generated
        // board.
        if ((level = currentRow) >= 11)
        {
            // past the stored levels: full board with randomly placed cells
            columns = 8;
            rows = 7;
            setCursor(columns / 2, rows / 2);
            cycleLength = 6;

            for (int i = 0; i < 56; i++)
            {
                boardGrid[i] = -1;
            }

            for (int i = 0; i < 5; i++)
            {
                int cell;
                do
                {
                    // The cell index uses a row stride of 8 whatever the column count, so x + y*8
                    // always addresses the 56-entry arrays.
                    cell = randomInt(columns) + randomInt(rows) * 8;
                }
                while (boardGrid[cell] != -1);
                boardGrid[cell] = i;
            }

            placeSpecialTiles();
        }
        else
        {
            loadResource("/d8", true);
            byte[] levelData = readResource(level, false);
            unloadResource();

            columns = levelData[0];
            rows = levelData[1];
            setCursor(columns / 2, rows / 2);
            cycleLength = levelData[2];
            // Level data is the column count, the row count and the cycle length, then one byte
            // per cell in row order.
            int p = 3;
            for (int y = 0; y < rows; y++)
            {
                for (int x = 0; x < columns; x++)
                {
                    int idx = x + y * 8;
                    // Level bytes are read unsigned; codes 5, 6 and 7 map to 256, 512 and 768, the
                    // same values placeSpecialTiles writes, and 255 marks an empty cell (-1).
                    boardGrid[idx] = levelData[p++] & 0xFF;
                    if (boardGrid[idx] == 5)
                        boardGrid[idx] = 256;
                    if (boardGrid[idx] == 6)
                        boardGrid[idx] = 512;
                    if (boardGrid[idx] == 7)
                        boardGrid[idx] = 768;
                    if (boardGrid[idx] == 255)
                        boardGrid[idx] = -1;
                }
            }
        }

        for (int i = 0; i < 5; i++)
        {
            bonusCounters[i] = 0;
            slotFrame[i] = -1;
        }
        shuffleBoard();
    }

    private static void placeSpecialTiles()
    {
        // Each special value is tried at one random cell and skipped when that cell is already
        // taken, so fewer than three may be placed.
        int idx = randomInt(columns) + randomInt(rows) * 8;
        if (boardGrid[idx] == -1)
            boardGrid[idx] = 256;
        idx = randomInt(columns) + randomInt(rows) * 8;
        if (boardGrid[idx] == -1)
            boardGrid[idx] = 512;
        idx = randomInt(columns) + randomInt(rows) * 8;
        if (boardGrid[idx] == -1)
            boardGrid[idx] = 768;
    }

    private static void initGame()
    {
        for (int i = 0; i < 6; i++)
        {
            slotOrder[i] = i;
        }

        // One hundred random swaps of the six entries give the kind order that shuffleBoard deals
        // from.
        for (int i = 0; i < 100; i++)
        {
            int pickA = randomInt(6);
            int pickB = randomInt(6);
            int swap = slotOrder[pickA];
            slotOrder[pickA] = slotOrder[pickB];
            slotOrder[pickB] = swap;
        }
        selectState = 0;
        optionCount = 0;
        hintTile = -1;
        hoveredIndex = -1;
        lastAction = -1;
        lastCursorB = -1;
        displayedScore = -1;
        gameScore = 0;
        countTiles();
        allowMove = false;
        columns = 8;
        rows = 7;
        setCursor(columns / 2, rows / 2);
        hasStarted = true;
        hintTimer = 0;
        secondTicks = 0;
        bonusTimer = 0;
        animating = true;
        bonusPeriod = 12;
        levelMoves = 0;
        // levelStartSeconds takes the play seconds counted before this game.
        levelStartSeconds = playSeconds;
        collectedA = 0;
        bonusMask = 0;
        keyFire = 0;
        nextStage = -1;
        milestoneId = -1;
        newMilestone = -1;
        lastMilestone = -1;
        boardHidden = false;
        levelComplete = false;
        animOffset = 120;
        barValue = 1000;
        barTarget = 1000;
        hintTimer = 0;
        cycleLength = 6;
        animTick = 0;
        setScreenState(0);

        // Sprites are cleared and every cell emptied before the mode-specific set-up fills the
        // board.
        clearSprites();

        for (int i = 0; i < 56; i++)
        {
            boardGrid[i] = -1;
        }

        switch (gameMode)
        {
            case 0:
                loadLevel();
                break;
            case 1:
                if (answerShown)
                {
                    animOffset = 120;
                    // targetScores has 12 entries, so this mode expects currentRow between 0 and
                    // 11.
                    targetScore = targetScores[currentRow];
                }
                else
                    animOffset = 300;
                barValue = 1000;
                barTarget = 1000;
                shuffleBoard();
                placeSpecialTiles();
                break;
            case 2:
                animOffset = 120;
                cycleLength = 4;
                columns = 7;
                rows = 7;
                // The board size per row grows from 4x4 to 8x7; rows 6 and up also deal from five
                // kinds instead of four.
                if (answerShown)
                {
                    switch (currentRow)
                    {
                        case 0:
                            columns = 4;
                            rows = 4;
                            break;
                        case 1:
                            columns = 5;
                            rows = 4;
                            break;
                        case 2:
                            columns = 5;
                            rows = 5;
                            break;
                        case 3:
                            columns = 6;
                            rows = 5;
                            break;
                        case 4:
                            columns = 5;
                            rows = 6;
                            break;
                        case 5:
                            columns = 6;
                            rows = 6;
                            break;
                        case 6:
                            columns = 5;
                            rows = 6;
                            cycleLength = 5;
                            break;
                        case 7:
                            columns = 6;
                            rows = 5;
                            cycleLength = 5;
                            break;
                        case 8:
                            columns = 6;
                            rows = 6;
                            cycleLength = 5;
                            break;
                        case 9:
                            columns = 7;
                            rows = 6;
                            cycleLength = 5;
                            break;
                        case 10:
                            columns = 7;
                            rows = 7;
                            cycleLength = 5;
                            break;
                        case 11:
                            columns = 8;
                            rows = 7;
                            cycleLength = 5;
                            break;
                        default:
                            break;
                    }
                }

                setCursor(columns / 2, rows / 2);

                // The cell total is taken after the size is chosen so it matches the playable
                // area.
                cellTotal = columns * rows;

                chainCount = 0;
                clearedCount = 0;

                shuffleBoard();
                placeSpecialTiles();
                hasStarted = true;
                iconAnimStep = 0;
                break;
            case 3:
                animOffset = 120;
                cycleLength = 6;
                shuffleBoard();
                placeSpecialTiles();
                hasStarted = true;

                // The target kind is picked from the first cycleLength entries of slotOrder, the
                // same kinds the board is dealt from.
                activeSlot = slotOrder[randomInt(cycleLength)];
                // collectGoals has 12 entries, so currentRow must stay below 12 here.
                animTimer = collectGoals[currentRow];

                shownCollected = 0;
                iconAnimStep = 0;
                break;
            case 4:
                loadStage(currentRow);

                setCursor(columns / 2, rows / 2);

                hasStarted = false;
                break;
            case 8:
                barValue = 0;
                cycleLength = 6;
                gameScore = bestScore;
                // The bar target is the score's share of the next threshold in thousandths: a
                // score of 60 against a next threshold of 100 gives 600.
                barTarget = (gameScore * 1000) / scoreThresholds[scoreIndex + 1];
                shuffleBoard();
                hasStarted = false;
                break;
            case 9:
            {
                cycleLength = 6;

                shuffleBoard();
                // The special cell is kept off the board edge, so the board needs at least three
                // columns and three rows.
                int px = 1 + randomInt(columns - 2);
                int py = 1 + randomInt(rows - 2);
                boardGrid[px + py * 8] = 30;
                break;
            }
            default:
                break;
        }
        collectedThisMove = 0;
        levelMostRuns = 0;
        bestLevel = 0;
        bonusH = 0;

        resetInput(0);

        // Early rows drop tiles in from above; later rows fly them in from a random layout.
        if (currentRow <= 4)
        {
            // tiles start above the board, lower rows later than upper ones
            int s = 0;
            for (int k = 0; k < rows; k++)
            {
                // Each row gets a delay of twice its distance from the bottom row: with 7 rows,
                // row 0 gets 14 and row 6 gets 2.
                int value = 2 * (rows - k);
                for (int x = 0; x < 8; x++)
                {
                    tileY[s] = -22;
                    fallDelays[s] = value;
                    s++;
                }
            }

            // every column gets its own random extra height
            for (int col = 0; col < 8; col++)
            {
                // Every column is shifted up by its own random 0 to 21 pixels, so columns land at
                // different times.
                int pickA = randomInt(22);
                for (int k = 0; k < rows; k++)
                {
                    tileY[col + k * 8] -= pickA;
                }
            }
        }
        else
        {
            // setLayout writes the scatter positions into the target arrays; the swap below makes
            // them the start points and the board cells the destinations.
            setLayout(2 * randomInt(12));

            // move in from the chosen layout to the board positions
            for (int k = 0; k < 56; k++)
            {
                int value = tileX[k];
                tileX[k] = targetX[k];
                targetX[k] = value;

                value = tileY[k];
                tileY[k] = targetY[k];
                targetY[k] = value;
            }
        }
        // animLimit takes the mode's starting value so later increases of animOffset cannot go
        // past it.
        animLimit = animOffset;
        // The current state is kept so the intro can return to it after the banner state 19 ends.
        savedMoveCount = moveCount;
        setScreenState(19);
    }

    private static void countTiles()
    {
        for (int i = 0; i < 6; i++)
        {
            kindCounts[i] = 0;
            kindScores[i] = 0;
            kindCollected[i] = 0;
            kindBonus[i] = 0;
        }
        for (int i = 0; i < 56; i++)
        {
            // Only the six normal kinds are counted; the low byte is masked so values with flag
            // bits above it still count as their kind.
            if ((tileTypes[i] & 0xFF) < 6)
                kindCounts[tileTypes[i] & 0xFF]++;
        }

        kindTotal = 0;
    }

    private static void shuffleBoard()
    {
        do
        {
            for (int i = 0; i < 6; i++)
                kindCounts[i] = 0;

            dealCount = 0;

            // cells are stored row by row with a fixed stride of 8
            int idx = 0;
            for (int y = 0; y < 7; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // Cells outside the columns x rows area are filled with 26, the blocked value,
                    // so matching never reaches them.
                    if (x < columns && y < rows)
                    {
                        // Cells already set to 26 stay blocked and are left out of the kind
                        // counts.
                        if (boardGrid[idx] == 26)
                        {
                            tileTypes[idx] = 26;
                        }
                        else
                        {
                            tileTypes[idx] = slotOrder[randomInt(cycleLength)];
                            kindCounts[tileTypes[idx]]++;
                        }
                    }
                    else
                        tileTypes[idx] = 26;
                    idx++;
                }
            }

            // clear matches already present on the new board
            do
            {
                for (int i = 0; i < 56; i++)
                {
                    matchMarks[i] = 0;
                }

                matchCount = 0;
                for (int y = 0; y < rows; y++)
                {
                    for (int x = 0; x < columns; x++)
                    {
                        // Cells already marked are skipped so one run is not counted twice;
                        // hasRunAt fills cellOccupied with the run and cooldown with its length.
                        if (matchMarks[x + y * 8] == 0 && hasRunAt(x, y))
                        {
                            matchCount += cooldown;

                            for (int i = 0; i < 56; i++)
                            {
                                matchMarks[i] += cellOccupied[i];
                            }
                        }
                    }
                }

                for (int i = 0; i < 56; i++)
                {
                    if (matchMarks[i] != 0)
                    {
                        // Matched tiles become 25, the empty value, and gravity then refills them;
                        // the loop repeats until a fill makes no new match.
                        kindCounts[tileTypes[i]]--;
                        tileTypes[i] = 25;
                    }
                }

                dropAllColumns();
            }
            while (matchCount != 0);

            // If no swap can make a match, the whole deal is thrown away and dealt again.
            scanPossibleSwaps();

            // deal again until at least one move is possible
        }
        while (comboCount == 0);

        // Every tile's current and target position is set to its own cell, so nothing moves after
        // the deal.
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                int index = x + y * 8;
                tileX[index] = columnX[x];
                tileY[index] = rowY[y];
                targetX[index] = columnX[x];
                targetY[index] = rowY[y];
            }
        }

        for (int i = 0; i < 56; i++)
        {
            cellCache[i] = tileTypes[i];
            cellFrames[i] = 2;
            fallDelays[i] = 0;
            // During state 17 per-cell combo data survives the reshuffle.
            if (moveCount != 17)
            {
                cellLayers[i] = 1;
                cellCombos[i] = 0;
            }
        }

        // Mode 2 keeps its chain count across a reshuffle done in state 17.
        if (gameMode != 2 || moveCount != 17)
            chainCount = 0;

        hintActive = false;
        comboCount = 0;
    }

    private static void updateBanner()
    {
        if (animTick == 0)
        {
            if (currentRow <= 4)
            {
                // Tiles keep moving until the step reports they have settled; the timer then
                // starts the countdown to the message.
                if (!animateTiles(22))
                {
                    animTick = 1;
                    return;
                }
            }
            else if (!settleTilePositions(2))
            {
                animTick = 1;
                return;
            }
        }
        else
        {
            animTick++;
            // At tick 5 the mode's message is built; at tick 6 play begins in state 20.
            if (animTick == 5)
            {
                int textCode = -1;
                int labelCode = -1;
                switch (gameMode)
                {
                    case 0:
                        // Mode 0 shows its message only on the first row or after the answer has
                        // been shown.
                        if (answerShown || currentRow == 0)
                            textCode = 120;
                        labelCode = 8;
                        break;
                    case 1:
                        if (answerShown)
                        {
                            textCode = 122;
                            labelCode = 9;
                        }
                        else
                        {
                            textCode = 121;
                            labelCode = 13;
                        }
                        break;
                    case 2:
                        textCode = 127;
                        labelCode = 10;
                        break;
                    case 3:
                        textCode = 126;
                        labelCode = 11;
                        break;
                    case 4:
                        if (answerShown)
                            textCode = 124;
                        labelCode = 12;
                        break;
                    case 8:
                        textCode = 123;
                        labelCode = 14;
                        break;
                    case 9:
                        textCode = 125;
                        labelCode = 15;
                        break;
                    default:
                        break;
                }
                if (textCode != -1)
                {
                    initMenuFixed(1);
                    String text = getText(textCode);
                    // the '*' in the message stands for the goal value
                    if (answerShown && gameMode == 1)
                    {
                        // The '*' (character 42) must be present, or substring fails on index -1.
                        int star = text.indexOf(42);
                        text = text.substring(0, star) + targetScore + text.substring(star + 1);
                    }

                    if (gameMode == 3)
                    {
                        // The message colour is set to the target kind's edge colour, so
                        // activeSlot must be below 6.
                        textRenderer.palettes[3][1] = edgeColors[activeSlot];
                        int star = text.indexOf(42);
                        text = text.substring(0, star) + animTimer + text.substring(star + 1);
                        highlightKind = activeSlot;
                    }
                    setText(text);

                    setDialogTitle(getText(labelCode));

                    setColors(-2389082, -4037499);
                    measureLines();
                }
            }
            if (animTick == 6)
            {
                setScreenState(20);
                animTick = 0;
                queueSound(31);
            }
        }
    }

    private static void updateIntro()
    {
        animTick++;

        if (animTick == 1)
        {
            Effect effect;
            addSprite(effect = new Effect(1, new int[]{0}, sprites[16], 88, 109));
            trackEffect(effect);
        }

        if (spriteCount != 0)
        {
            for (int i = 0; i < spriteCount; i++)
            {
                if (entries[i] != null && entries[i].kind == 1
                        && entries[i].sprites == sprites[16])
                {
                    // The sprite's frame index is held at no less than its frame height minus 2.
                    int minY = entries[i].sprites.getFrameCount(0) - 2;
                    if (entries[i].frameIndex < minY)
                        entries[i].frameIndex = minY;
                }
            }
        }

        // The intro ends once no sprite is still active, and play returns to the saved state.
        if (activeSpriteCount == 0)
        {
            setScreenState(savedMoveCount);
            animTick = 0;
        }
    }

    private static void paintTransition(Graphics graphics)
    {
        if (lastCursorB != 0)
        {
            drawTileSprites(screenGraphics);
        }
        drawStatus();
        lastCursorB = 0;
        graphics.drawImage(background, 0, 0, 0);
        drawBoard(graphics);

        int band;
        // The black band grows 8 pixels per tick up to 24, so it covers 48 pixels around y 109
        // after three ticks.
        if ((band = animTick * 8) > 24)
            band = 24;

        graphics.setColor(0);
        graphics.fillRect(0, 109 - band, 176, band * 2);
        if (band >= 2)
        {
            graphics.setColor(-601386);
            graphics.drawLine(0, 109 - band + 1, 176, 109 - band + 1);
            graphics.drawLine(0, 109 + band - 2, 176, 109 + band - 2);
        }
        paintSprites(graphics);
    }

    private static void restartGame()
    {
        initGame();
    }

    private static void advanceClock()
    {
        // The clock only runs once the game has started, so flash times stay 0 before that.
        if (!hasStarted)
            return;
        clock++;
    }

    private static void collectTile(int tile)
    {
        int kind = tileTypes[tile] & 0xFF;

        // The flying effect is added before the kind check, so it is shown even for tiles the
        // count skips.
        if (gameMode == 3 && kind == activeSlot)
        {
            int x = boardOriginX + tileX[tile] + 11;
            int y = boardOriginY + tileY[tile] + 11;

            addSprite(new Effect(1, sprites[28 + kind], 0, x, y, 163, 11));
        }
        // Kinds 6 and up are not counted as collected.
        if (kind >= 6)
            return;

        tilesCollected++;
        collectedThisMove++;
        tilesAllTime++;
        kindCollected[kind]++;
        kindAllTime[kind]++;

        if (gameMode == 8)
        {
            levelPoints++;
        }
        else if (gameMode == 3 && kind == activeSlot && kindCollected[activeSlot] >= animTimer)
        {
            allowMove = true;
        }

        // Reaching exactly 5000 tiles of a kind sets that kind's bonus bit once.
        if (kindAllTime[kind] == 5000)
            bonusMask |= (1 << kind);
    }

    private static void floodFill(int baseIndex, int rowOrCol, boolean horizontal, int depth)
    {
        linesCleared++;

        if (animating)
        {
            animOffset += 5;
            // animOffset gains 5 per cleared line but never goes past animLimit.
            if (animOffset > animLimit)
                animOffset = animLimit;
        }

        if (gameMode != 8)
        {
            levelPoints += 5 * basePoints;
        }

        if (horizontal)
        {
            minCol = 0;
            maxCol = columns - 1;

            for (int col = 0; col < columns; col++)
            {
                int idx = col + rowOrCol * 8;

                // Empty cells (25) and blockers stop nothing; they are skipped and the line goes
                // on past them.
                if (tileTypes[idx] == 25 || isBlocker(tileTypes[idx]))
                    continue;

                // A cell is collected only the first time it is hit, while its flash timer is
                // still 0.
                if (cellFlashTimers[idx] == 0)
                    collectTile(idx);

                // A cell keeps the lowest depth that reached it; 0 counts as not set.
                if (cellHighlights[idx] == 0 || cellHighlights[idx] > depth)
                    cellHighlights[idx] = (byte) depth;

                // A cell is updated again only if this hit comes earlier by the clock, which stops
                // two crossing lines from looping for ever.
                if (cellFlashTimers[idx] == 0 || cellFlashTimers[idx] > clock)
                {
                    cellFlashTimers[idx] = clock;
                    advanceClock();
                    cellOccupied[idx] = 2; // horizontal

                    // this tile also clears its column
                    if ((tileTypes[idx] & 0x1000) != 0)
                        floodFill(col, rowOrCol, false, depth + 5);
                }
            }
        }
        else
        {
            minRow = 0;
            maxRow = rows - 1;

            for (int row = 0; row < rows; row++)
            {
                int idx = baseIndex + row * 8;

                if (tileTypes[idx] == 25 || isBlocker(tileTypes[idx]))
                    continue;

                if (cellFlashTimers[idx] == 0)
                    collectTile(idx);

                if (cellHighlights[idx] == 0 || cellHighlights[idx] > depth)
                    cellHighlights[idx] = (byte) depth;

                if (cellFlashTimers[idx] == 0 || cellFlashTimers[idx] > clock)
                {
                    cellFlashTimers[idx] = clock;
                    advanceClock();
                    cellOccupied[idx] = 1; // vertical

                    // this tile also clears its row
                    if ((tileTypes[idx] & 0x1000) != 0)
                        floodFill(baseIndex, row, true, depth + 5);
                }
            }
        }
    }
    static final int[] layoutCoords =
    { 29, 88, 146, 30, 88, 146
    };
    static int multiplier;
    static int[] highestRun = new int[6];
    static int comboHits;
    static int endState;
    static boolean canGoBack;



    private static void activateCell(int cellIndex)
    {
        // Only occupied, non-blocker cells that are not already flashing get activated, so
        // repeated calls for the same cell do nothing.
        if (cellOccupied[cellIndex] != 0 && cellFlashTimers[cellIndex] == 0 && !isBlocker(tileTypes[cellIndex]))
        {
            int col = cellIndex % 8;
            int row = cellIndex / 8;
            if (cellHighlights[cellIndex] == 0)
            {
                cellHighlights[cellIndex] = 1;
            }
            // Each activation takes the current clock value and then advances it, so cells cleared
            // later flash for a different length of time.
            cellFlashTimers[cellIndex] = clock;
            advanceClock();
            // A 0x1000 special clears its surroundings by flood fill before the tile itself is
            // collected.
            if ((tileTypes[cellIndex] & 0x1000) != 0)
            {
                floodFill(col, row, true, 5);
            }
            collectTile(cellIndex);
            // Grows the bounding box of the cleared cells. maxCol and maxRow are exclusive, and
            // the box later centres the score popup.
            if (col < minCol)
            {
                minCol = col;
            }
            if (col + 1 > maxCol)
            {
                maxCol = col + 1;
            }
            if (row < minRow)
            {
                minRow = row;
            }
            if (row + 1 > maxRow)
            {
                maxRow = row + 1;
            }
            return;
        }
    }



    private static void addMultiplierEffect(int factor, int x, int y)
    {
        queueSound(5);
        // The multiplier is multiplicative across pickups in one turn. It is reset to 1 at the
        // start of each scoring phase.
        multiplier *= factor;
        Effect effect = new Effect(1, new int[]
        { factor - 2
        }, sprites[27], x, y);
        addSprite(effect);
    }



    private static void addScoreEffect(int scoreBonus, int x, int y)
    {
        // Zero or negative scores produce no popup and leave gameScore unchanged.
        if (scoreBonus <= 0) return;

        Effect effect = new Effect(2, new int[]
        { scoreBonus, 0
        }, bonusSprite, x, y);
        insertSprite(effect, 100);
        gameScore += scoreBonus;
    }



    private static void advanceTurn()
    {
        int levelFactor = currentRow / 3 + 1;
        finishTurnFixed();
        // chainStep, set by bonus pickups, pauses the whole sequence for that many calls.
        if (chainStep > 0)
        {
            chainStep--;
            return;
        }
        // animTick moves the turn through its phases. Phase 1 scores and activates cells, phase 2
        // counts down the highlights, and phase 3 counts down the flash timers and collects
        // bonuses. The finish step runs only once no sprites remain.
        animTick++;
        if (gameMode == 9 && allowMove)
        {
            if (animTick == 3)
            {
                int textId = 181;
                if (levelMoves <= 1)
                {
                    textId = 175;
                } else if (levelMoves <= 10)
                {
                    textId = 177;
                } else if (levelMoves <= 30)
                {
                    textId = 179;
                }
                initMenuFixed(1);
                setText(getText(textId + randomInt(2)));
                setColors(-2389082, -4037499);
                if (randomInt(2) == 0)
                {
                    endState = 1;
                } else
                {
                    endState = 2;
                    canGoBack = false;
                }
                measureLines();
                return;
            }
            // Pick the most and the least collected kinds
            int most = 0;
            int least = 0;
            for (int kind = 1; kind < 6; kind++)
            {
                if (kindCollected[most] < kindCollected[kind])
                {
                    most = kind;
                }
                if (kindCollected[least] > kindCollected[kind])
                {
                    least = kind;
                }
            }
            // Derives the values from the most and least collected kinds. Each kind maps to a band
            // of five, 5*kind + 0..4.
            firstPhrase = (byte) (5 * most + randomInt(5));
            secondPhrase = (byte) (5 * least + randomInt(5));
            thirdPhrase = (byte) randomInt(26);
            lastCursorB = -1;
            animTick = 0;
            setScreenState(18);
            return;
        }
        if (animTick == 1)
        {
            animTick = 2;
            for (int cell = 0; cell < 56; cell++)
            {
                cellFlashTimers[cell] = 0;
                cellHighlights[cell] = 0;
            }

            minCol = columns;
            maxCol = 0;
            minRow = rows;
            maxRow = 0;
            clock = 7;
            basePoints = 0;
            levelPoints = 0;
            multiplier = 1;

            // Tallies how many runs of each length were matched: 3, 4 or 5 tiles. Longer runs are
            // not counted.
            for (int run = 0; run < levelStep; run++)
            {
                switch (effectLengths[run])
                {
                case 3:
                    runsOfThree++;
                    break;

                case 4:
                    runsOfFour++;
                    break;

                case 5:
                    runsOfFive++;
                    break;

                default:
                    break;
                }
            }

            if (levelStep > 1)
            {
                comboHits++;
            }

            if (levelMostRuns < levelStep)
            {
                levelMostRuns = levelStep;
            }

            if (mostRunsAtOnce < levelStep)
            {
                mostRunsAtOnce = levelStep;
            }

            if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3)
            {
                // First, determine the correct base score
                basePoints = answerShown ? 10 * levelFactor : 50;

                if (levelStep == 0)
                {
                    // Start with 4 times the base score
                    levelPoints = 4 * basePoints;

                    // Add basePoints for each occupied cell
                    for (int cell = 0; cell < 56; cell++)
                    {
                        if (cellOccupied[cell] != 0)
                        {
                            levelPoints += basePoints;
                        }
                    }
                } else
                {
                    int combinationFactor;
                    if (noFill)
                    {
                        // Count only the occupied cells
                        int occupied = 0;
                        for (int cell = 0; cell < 56; cell++)
                        {
                            if (cellOccupied[cell] != 0)
                            {
                                occupied++;
                            }
                        }
                        combinationFactor = occupied;
                    } else
                    {
                        int totalWeight = 0;
                        for (int run = 0; run < levelStep; run++)
                        {
                            // Each tile beyond three multiplies the weight by 4
                            int weight = 1;
                            // The weight is 4 raised to (length - 3). For example, lengths 3, 4
                            // and 5 give weights 1, 4 and 16. A run of 3 and a run of 5 give a
                            // total weight of 17 and, with levelStep 2 and cascadeCount 1, a factor
                            // of 2*17+1-1 = 34.
                            for (int extra = effectLengths[run] - 3; extra > 0; extra--)
                            {
                                weight *= 4;
                            }
                            totalWeight += weight;
                        }
                        // This is combinationFactor multiplied by basePoints. With no combo
                        // (cascadeCount == 1) the added term is zero.
                        combinationFactor = levelStep * totalWeight + cascadeCount - 1;
                    }

                    levelPoints = combinationFactor * basePoints;
                }
            }

            // Horizontal runs (type 2) step by 1 cell and vertical runs step by 8, one row.
            // effectPositions holds the first cell of each run.
            for (int run = 0; run < levelStep; run++)
            {
                int length = effectLengths[run];
                if (effectTypes[run] == 2)
                {
                    for (int k = 0; k < length; k++)
                    {
                        activateCell(effectPositions[run] + k);
                    }
                } else
                {
                    for (int k = 0; k < length; k++)
                    {
                        activateCell(effectPositions[run] + k * 8);
                    }
                }
            }

            // The second sweep activates any occupied cell that was not in a run. activateCell
            // skips cells that already have a flash timer, so no cell is handled twice.
            for (int cell = 0; cell < 56; cell++)
            {
                activateCell(cell);
            }

            if (bonusH > bonusG)
            {
                bonusG = bonusH;
            }
            kindTotal += levelStep;
            for (int run = 0; run < levelStep; run++)
            {
                int kind;
                if ((kind = tileTypes[effectPositions[run]]) < 6)
                {
                    highestRun[kind]++;
                }
            }

            int comboLevel;
            // Clamps to 4 so the switch below falls back to the loudest default sound for long
            // chains.
            if ((comboLevel = cascadeCount - 1) >= 5)
            {
                comboLevel = 4;
            }
            int soundId;
            if (levelStep == 1)
            {
                soundId = 17;
                switch (comboLevel)
                {
                case 0:
                    soundId = 13;
                    break;

                case 1:
                    soundId = 14;
                    break;

                case 2:
                    soundId = 15;
                    break;

                case 3:
                    soundId = 16;
                    break;

                default:
                    break;
                }
                queueSound(soundId);
            } else if (levelStep > 1)
            {
                soundId = 12;
                switch (comboLevel)
                {
                case 0:
                    soundId = 8;
                    break;

                case 1:
                    soundId = 9;
                    break;

                case 2:
                    soundId = 10;
                    break;

                case 3:
                    soundId = 11;
                    break;

                default:
                    break;
                }
                queueSound(soundId);
            }
        }
        if (animTick == 2)
        {
            for (int cell = 0; cell < 56; cell++)
            {
                // Resetting animTick to 1 here keeps the phase at 2 on the next call while any
                // highlight is still counting down. The ++ at the top of the method brings it back
                // to 2.
                if (cellFlashTimers[cell] != 0 && cellHighlights[cell] > 0)
                {
                    cellHighlights[cell]--;
                    animTick = 1;
                    if (cellHighlights[cell] == 0)
                    {
                        int col = cell % 8;
                        int row = cell / 8;
                        int x = boardOriginX + col * 22 + 11;
                        int y = boardOriginY + row * 22 + 11;
                        int kind;
                        if ((kind = tileTypes[cell] & 0xff) < 6)
                        {
                            insertSprite(new Effect(1, new int[]
                            { 0
                            }, sprites[28 + kind], x, y), 1);
                        } else
                        {
                            int frame = 2;
                            if ((tileTypes[cell] & 0x1000) != 0)
                            {
                                frame = 0;
                            }
                            addSprite(new Effect(1, new int[]
                            { frame
                            }, cursorSprite, x, y));
                        }
                        if (cellOccupied[cell] != 0)
                        {
                            if ((tileTypes[cell] & 0x1000) != 0)
                            {
                                int frame = cellOccupied[cell] == 1 ? 0 : 2;
                                addSprite(new Effect(1, new int[]
                                { frame
                                }, sprites[20], x, y));
                                addSprite(new Effect(1, new int[]
                                { frame + 1
                                }, sprites[20], x, y));
                                queueSound(25);
                            }
                            if (kind < 6)
                            {
                                kindCounts[kind]--;
                            }
                            tileTypes[cell] |= 0x8000;
                        }
                    }
                }
            }

            for (int run = 0; run < levelStep; run++)
            {
                int first = effectPositions[run];
                if (cellHighlights[first] == 0)
                {
                    // The last cell of the run, either along the row or down the column. The popup
                    // is centred between the first and last tile positions.
                    int last = effectTypes[run] == 2 ? first + effectLengths[run] - 1 : first + 8 * (effectLengths[run] - 1);
                    int x = boardOriginX + 11 + (tileX[first] + tileX[last]) / 2;
                    int y = boardOriginY + 11 + (tileY[first] + tileY[last]) / 2;
                    insertSprite(new Effect(1, 5, cursorSprite, 3, x, y), 1);
                }
            }
        }
        if (animTick == 3)
        {
            // Either of these flag bits shortens every pending flash timer to one tick, which
            // speeds up the collection phase.
            if ((keysHeld & 0x4020) != 0)
            {
                for (int cell = 0; cell < 56; cell++)
                {
                    if (cellFlashTimers[cell] > 0)
                    {
                        cellFlashTimers[cell] = 1;
                    }
                }
            }
            for (int cell = 0; cell < 56; cell++)
            {
                if (cellFlashTimers[cell] > 0)
                {
                    // Reset so the phase stays at 3 while any timer is still above zero.
                    animTick = 2;
                    cellFlashTimers[cell]--;
                    if (hasStarted && cellFlashTimers[cell] == 0)
                    {
                        int col = cell % 8;
                        int row = cell / 8;
                        int x = boardOriginX + col * 22;
                        int y = boardOriginY + row * 22;
                        cellCombos[cell]++;
                        if (cellCombos[cell] > dealCount)
                        {
                            dealCount = cellCombos[cell];
                        }
                        if (cellLayers[cell] > 0)
                        {
                            Effect effect = new Effect(1, new int[]
                            { 0
                            }, sprites[24], x, y);
                            addSprite(effect);
                            trackEffect(effect);
                            cellLayers[cell]--;
                            if (cellLayers[cell] == 0)
                            {
                                // When the last layer is removed from an empty cell, there is a 5%
                                // chance of seeding bonus 20, except in modes 4, 8 and 9 and only
                                // while animOffset is under half of animLimit.
                                if (boardGrid[cell] == -1 && gameMode != 4 && gameMode != 9 && gameMode != 8 && animOffset < animLimit / 2 && randomInt(100) < 5)
                                {
                                    boardGrid[cell] = 20;
                                }
                                if (gameMode == 2)
                                {
                                    chainCount++;
                                    if (chainCount == cellTotal)
                                    {
                                        allowMove = true;
                                    }
                                }
                                sprites[24].drawFrame(screenGraphics, 4, x, y, 0, 0, 0);
                            }
                        } else
                        {
                            Effect effect = new Effect(1, new int[]
                            { 1
                            }, sprites[24], x, y);
                            addSprite(effect);
                            trackEffect(effect);
                        }
                        queueSound(6);
                        if (boardGrid[cell] >= 0)
                        {
                            int bonus = boardGrid[cell];
                            x += 11;
                            y += 11;
                            if (bonus == 20)
                            {
                                // Bonus 20 advances animOffset by a quarter of animLimit, capped
                                // at animLimit.
                                animOffset += animLimit / 4;
                                if (animOffset > animLimit)
                                {
                                    animOffset = animLimit;
                                }
                                queueSound(21);
                                Effect effect = new Effect(1, new int[]
                                { 0
                                }, sprites[25], x, y);
                                effect.delay = 3;
                                addSprite(effect);
                                trackEffect(effect);
                                chainStep = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 768)
                            {
                                addMultiplierEffect(4, x, y);
                                chainStep = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 512)
                            {
                                addMultiplierEffect(3, x, y);
                                chainStep = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 256)
                            {
                                addMultiplierEffect(2, x, y);
                                chainStep = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 30)
                            {
                                queueSound(22);
                                Effect effect = new Effect(1, new int[]
                                { 0
                                }, sprites[26], x, y);
                                effect.flags = 65536;
                                effect.delay = 3;
                                addSprite(effect);
                                addSprite(new Effect(0, 20, sprites[19], 0, x, y));
                                addSprite(new Effect(0, 20, cursorSprite, 3, x, y));
                                chainStep = 20;
                                boardGrid[cell] = -1;
                                allowMove = true;
                            } else
                            {
                                queueSound(22);
                                // Bonus values 0..4 index menuSizes and bonusCounters, so other
                                // values here would be out of range.
                                int targetY = 176 - menuSizes[bonus];
                                int highlight = -1;
                                if (bonusCounters[bonus] == 0)
                                {
                                    bonusCounters[bonus] = 30;
                                    highlight = 10;
                                }
                                Effect effect = new Effect(5, new int[]
                                { targetY, 8, bonus, 9, highlight
                                }, sprites[22], x, y);
                                effect.delay = 3;
                                insertSprite(effect, 90);
                                trackEffect(effect);
                                addSprite(new Effect(0, 10, sprites[19], 0, x, y));
                                addSprite(new Effect(0, 10, cursorSprite, 3, x, y));
                                boolean allCollected = true;
                                for (int k = 0; k < 5; k++)
                                {
                                    if (bonusCounters[k] == 0)
                                    {
                                        allCollected = false;
                                    }
                                }

                                tileTypes[cell] = 26;
                                cellOccupied[cell] = 0;
                                cellFrames[cell] = 2;
                                drawTileBack(screenGraphics, cell, boardOriginX + tileX[cell], boardOriginY + tileY[cell]);
                                // The first pickup of each of the five bonus kinds sets its
                                // counter to 30. Once all five are non-zero, the round ends with a
                                // longer pause.
                                if (allCollected)
                                {
                                    chainStep = 50;
                                    allowMove = true;
                                    for (int kind = 0; kind < 6; kind++)
                                    {
                                        int sparkX = 20 + randomInt(136);
                                        int sparkY = 40 + randomInt(140);
                                        Effect spark = new Effect(0, 5, sprites[28 + kind], 0, sparkX, sparkY);
                                        spark.delay = 10 + kind * 5;
                                        addSprite(spark);
                                    }

                                    queueSound(23);
                                } else
                                {
                                    chainStep = 5;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (animTick >= 3 && activeSpriteCount == 0)
        {
            // The multiplier builds up from bonus cells during the turn, for example 2*3 = 6 after
            // two pickups. It is applied once here, before the score popup.
            levelPoints *= multiplier;
            addScoreEffect(levelPoints, boardOriginX + (minCol + maxCol) * 22 / 2, boardOriginY + (minRow + maxRow) * 22 / 2);
            if (gameMode == 1 && answerShown && gameScore >= targetScore)
            {
                allowMove = true;
            }
            if (gameMode == 8)
            {
                bestScore = gameScore;

                // The bar is scaled to 0..1000 against the next threshold. The final threshold of
                // 99999 acts as a sentinel, so scoreIndex + 1 stays inside the table while gameScore
                // is below it.
                barTarget = gameScore * 1000 / scoreThresholds[scoreIndex + 1];
                if (gameScore >= 99999)
                {
                    barTarget = 1000;
                } else if (gameScore >= scoreThresholds[scoreIndex + 1])
                {
                    // Can pass several thresholds in one turn. The score >= 99999 branch above
                    // keeps this from running past the sentinel.
                    while (gameScore >= scoreThresholds[scoreIndex + 1])
                    {
                        scoreIndex++;
                    }
                    initMenuFixed(3);
                    setColors(-2389082, -4037499);
                    String text;
                    // scoreIndex equal to length - 2 means the last real threshold was reached. A
                    // different message is shown there because no next target exists.
                    if (scoreIndex == scoreThresholds.length - 2)
                    {
                        text = getText(95);
                    } else
                    {
                        text = new StringBuffer().append(getText(93)).append("\n").append(getText(94)).append(scoreThresholds[scoreIndex + 1]).toString();
                    }
                    setText(text);
                    measureLines();
                    dialogAutoClose = true;
                    setHoldDelay(24);
                    barTarget = gameScore * 1000 / scoreThresholds[scoreIndex + 1];
                }
            }
            for (int cell = 0; cell < 56; cell++)
            {
                // Clears the "cleared this turn" bit that was set during the highlight phase. This
                // happens before specials are placed, so the tests for kinds below 6 see the real
                // kinds.
                tileTypes[cell] &= ~0x8000;
            }

            // Specials and the type-21 tile are created only on the first combo of a turn and only
            // when the board was not flood-cleared.
            if (cascadeCount == 1 && !noFill)
            {
                for (int run = 0; run < levelStep; run++)
                {
                    int length = effectLengths[run];
                    if (animating)
                    {
                        if (length > 10)
                        {
                            animOffset += 10;
                        } else
                        {
                            animOffset += length;
                        }
                        if (animOffset > animLimit)
                        {
                            animOffset = animLimit;
                        }
                    }
                    if (length >= 4)
                    {
                        // Search outwards from the middle of the run for a plain tile
                        int offset = length / 2;
                        int step = -1;
                        int target;
                        do
                        {
                            if (effectTypes[run] == 2)
                            {
                                target = effectPositions[run] + offset;
                            } else
                            {
                                target = effectPositions[run] + offset * 8;
                            }
                            // Only the plain kinds 0..5 can be upgraded. Cells already holding a
                            // special bit or a higher type are skipped and the search moves on.
                            if (tileTypes[target] < 0 || tileTypes[target] >= 6)
                            {
                                target = -1;
                                offset += step;
                                // Alternates the search around the middle of the run. With length
                                // 5 the offset starts at 2 and the step goes -1, +2, -3, +4, so
                                // the offsets tried are 2, 1, 3, 0, 4. The loop stops once the
                                // offset leaves 0..length-1.
                                step = (step < 0 ? 1 : -1) - step;
                            }
                        } while (offset >= 0 && offset < length && target == -1);
                        if (target != -1)
                        {
                            // Runs of four give the 0x1000 special and runs of five or more give
                            // 0x80. The original kind stays in the low byte, so "& 0xff" can
                            // recover it later.
                            int special = 4096;
                            if (length >= 5)
                            {
                                special = 128;
                            }
                            queueSound(special == 4096 ? 24 : 26);
                            int kind = tileTypes[target] & 0xff;
                            tileTypes[target] = kind | special;
                            cellOccupied[target] = 0;
                            addUpgradeOption(tileTypes[target]);
                        }
                    }
                }

                if (gameMode != 4 && levelStep > 1)
                {
                    int pickRun = randomInt(levelStep);
                    int pickPos = randomInt(effectLengths[pickRun]);
                    int startRun = pickRun;
                    int startPos = pickPos;
                    // Walks every cell of every run at most once, starting from a random cell and
                    // wrapping from the last run back to the first. If no cell is plain, the loop
                    // ends when it returns to the start and nothing is placed.
                    while (true)
                    {
                        int target;
                        if (effectTypes[pickRun] == 2)
                        {
                            target = effectPositions[pickRun] + pickPos;
                        } else
                        {
                            target = effectPositions[pickRun] + pickPos * 8;
                        }
                        boolean plain = tileTypes[target] >= 0 && tileTypes[target] < 6;
                        if (!plain)
                        {
                            pickPos++;
                            if (pickPos >= effectLengths[pickRun])
                            {
                                pickPos = 0;
                                pickRun++;
                                if (pickRun >= levelStep)
                                {
                                    pickRun = 0;
                                }
                            }
                            // Only loops again while the walk has not come back to its starting
                            // cell. Once it does, the "if (plain)" test below fails and the loop
                            // ends.
                            if (pickPos != startPos || pickRun != startRun)
                            {
                                continue;
                            }
                        }
                        if (plain)
                        {
                            tileTypes[target] = 21;
                            cellOccupied[target] = 0;
                            addUpgradeOption(tileTypes[target]);
                        }
                        break;
                    }
                }
            }
            // Cells still marked occupied after scoring are turned into type 25.
            for (int cell = 0; cell < 56; cell++)
            {
                if (cellOccupied[cell] != 0)
                {
                    tileTypes[cell] = 25;
                }
            }

            noFill = false;
            animTick = 0;
            // The turn is finished. Resetting animTick to 0 lets the next call start a fresh
            // scoring phase.
            moveCount = 4;
        }
        settleTilePositions(2);
    }

    private static void updateOverlay()
    {
        // When the answer is shown, the game is reset and the turn resolved immediately, without
        // going back to screen 2.
        if (answerShown)
        {
            resetGame();
            resolveTurn();
            return;
        }
        popScreen();
        setScreen(2);
    }

    private static void updateIdle()
    {
        animTick++;
        lastAction = -1;
        if (answerShown && animTick == 1 && bonusCount > 0)
        {
            queueSound(29);
        }
        // Waits at least 10 ticks and for a key press, so a held key cannot skip the screen at
        // once.
        if (animTick >= 10 && keyState != 0)
        {
            resetGame();
            countTiles();
            // Any outstanding collection, bonus or fire state, or a pending cursor step, sends
            // play to screen state 21 instead of the normal overlay.
            if (collectedA != 0 || bonusMask != 0 || keyFire != 0 || cursorStep != -1)
            {
                lastAction = -1;
                lastCursorB = -1;
                animTick = 0;
                dequeueEvent();
                setScreenState(21);
                return;
            }
            updateOverlay();
        }
    }
    static final int[] pinkPalette = {16375779, 16176095, 16176095};
    static final int[] tealPalette = {4049562, 10740421, 4049562};
    static final int[] peachPalette = {16376799, 16179155, 16179155};
    static final int[] greenPalette = {6205980, 11468650, 6205980};
    static int[] mainMenuEntries = {0, 1, 28, 6, 7, 62, 56};
    static int[] subMenuEntries = {3, 13, 15, 14, 55, 56};
    static int[] settingsMenuEntries = {4, 16, 17, 18, 19, 20, 55, 56};
    static int[] levelMenuEntries = {2, 150, 152, 154, 156, 55, 56};
    static int[] helpMenuEntries = {32, 33, 34, 55, 56};
    static int[] pauseMenuEntries = {44, 45, 46, 55, 56};
    static int awardLevel;
    static int animationTick;
    static int screenTicks;
    static int stepCounter;
    static int statusLimit;
    static int statusStep;
    static int statusTimer;
    static int statusDelay;
    static int statusOffset;
    static int statusTarget;
    static int statusPhase;
    static int statusFlags;
    static int[] colorScores = new int[6];
    static int maxCombo;
    static int bonusRounds;
    static int[] colorCounts = new int[6];
    static int totalMoves = 0;
    static int totalClears = 0;
    static int moveScore = 0;
    static int clearScore = 0;
    static int chainScore = 0;
    static int comboScore = 0;
    static int timeScore = 0;
    static int specialScore = 0;
    static int extraScore = 0;
    static int[] rankOrder = new int[6];
    static int chartBaseY;
    static int statsRowY;
    static int rankedCount;
    static int historyIndex;
    static int historyTop;
    static int dialogPhase;
    static int openTransition;
    static int closeTransition;
    static int dialogTicks;
    static String hintText;
    static String footerText;
    static int pageIndex;
    static int dialogDuration;
    static int dialogHeight;
    static int visibleHeight;
    static int dialogOffsetX;
    static int dialogBaseY;
    static int dialogY;
    static int lineGap;
    static int menuSlide;
    static int barTopColor;
    static int barBottomColor;
    static short[] wrappedLines;
    static int headerHeight;
    static int maxFooterHeight;
    static int iconWidth;

    private static void paintResults(Graphics graphics) {
        // The static layout is drawn once into the off-screen buffer. Later frames only copy the
        // buffer and draw the markers straight onto the screen.
        if (lastCursorB != 0) {
            lastCursorB = 0;
            int statsY;
            if (awardLevel > 0) {
                chartBaseY = 168;
                statsY = 105;
            } else {
                chartBaseY = 163;
                statsY = 100;
            }
            statsRowY = statsY;
            for (int i = 0; i < 6; i++) {
                rankOrder[i] = i;
            }
            // bubble sort of the colors by descending score
            boolean sorted;
            do {
                sorted = true;
                // The list is sorted in place, and swaps happen only on a strict less-than, so
                // colors with equal scores keep their index order.
                for (int i = 0; i < 5; i++) {
                    if (colorScores[rankOrder[i]] < colorScores[rankOrder[i + 1]]) {
                        sorted = false;
                        int swap = rankOrder[i];
                        rankOrder[i] = rankOrder[i + 1];
                        rankOrder[i + 1] = swap;
                    }
                }
            } while (!sorted);
            // colors without any score are left out of the chart
            rankedCount = 6;
            // Trailing zero scores are dropped after sorting, so the first rankedCount entries of
            // rankOrder are exactly the colors that scored. If every score is zero, the count is 0
            // and no chart is drawn.
            while (rankedCount > 0 && colorScores[rankOrder[rankedCount - 1]] == 0) {
                rankedCount--;
            }
            drawScreen(-1, false);
            dialog.drawString(screenGraphics, getText(99), 88, 18, 3);
            textRenderer.setPalette(12);
            for (int i = 0; i < rankedCount; i++) {
                // Markers are spread evenly over the 176-pixel width. With 3 ranked colors, x =
                // 44, 88 and 132.
                int x = (i + 1) * 176 / (rankedCount + 1);
                int score = colorScores[rankOrder[i]];
                textRenderer.drawString(screenGraphics, Integer.toString(score), x, chartBaseY + 11 + 2, 17);
            }
            drawInfoRow(statsRowY, 116, Integer.toString(clearedCount));
            drawInfoRow(statsRowY + 10, 119, Integer.toString(bestChain));
            drawInfoRow(statsRowY + 20, 101, maxCombo < 2 ? "-" : Integer.toString(maxCombo));
            drawInfoRow(statsRowY + 30, 102, bonusRounds < 1 ? "-" : Integer.toString(bonusRounds));
            if (answerShown) {
                if (gameMode != 4) {
                    drawInfoRow(50, 117, Integer.toString(levelScore));
                }
                if (awardLevel > 0) {
                    drawInfoRow(60, 97, Integer.toString(awardLevel));
                    // medalTier picks the palette from the top down, so tier 0 maps to palette 3.
                    sprites[8].setPalette(3 - medalTier);
                    sprites[8].drawFrame(screenGraphics, 1, 88, 78, 0, 0, 0);
                } else {
                    textRenderer.drawString(screenGraphics, getText(98), 88, 70, 17);
                }
                textRenderer.drawString(screenGraphics, getText(118), 15, 90, 20);
                textRenderer.setPalette(10);
                textRenderer.drawString(screenGraphics, Integer.toString(score), 161, 90, 24);
            } else {
                drawInfoRow(62, 117, Integer.toString(levelScore));
                drawInfoRow(72, 87, Integer.toString(bonusScore));
            }
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getText(83), 88, 208, 3);
        }
        if (lastAction != 0) {
            lastAction = 0;
            graphics.drawImage(background, 0, 0, 0);
            // Markers go onto the screen and not into the buffer, so they are drawn again on every
            // redraw.
            for (int i = 0; i < rankedCount; i++) {
                int x = (i + 1) * 176 / (rankedCount + 1);
                drawTile(graphics, rankOrder[i], x, chartBaseY, true);
            }
        }
    }

    private static void tickWaitScreen() {
        screenTicks++;
        lastAction = -1;
        // Input is ignored for the first 10 ticks, so a key still held from the previous screen
        // does not skip this one.
        if (screenTicks >= 10 && keyState != 0) {
            popScreen();
            setScreen(2);
        }
    }

    private static void paintSummary(Graphics graphics) {
        if (lastCursorB != 0) {
            lastCursorB = 0;
            drawScreen(-1, false);
            dialog.drawString(screenGraphics, getText(183), 88, 18, 3);
            // The three phrase indexes start at -1, so they have to be set before this screen is
            // built or the lookups land one entry below each base.
            String first = getText(229 + firstPhrase);
            String second = getText(259 + secondPhrase);
            String third = getText(289 + thirdPhrase);
            textRenderer.setPalette(12);
            textRenderer.setLineSpacing(0);
            textRenderer.wrapText(first, 156);
            // Zero times (lineHeight - 1) is the line-spacing term left out for spacing 0, so a
            // block's height is line height times the line count. Masking with 0xff reads the
            // count as unsigned.
            int firstHeight = (SpriteFont.lineHeight[0] - 1) * 0 + SpriteFont.lineHeight[0] * (textRenderer.lineCount[0] & 0xff);
            textRenderer.wrapText(second, 156);
            int secondHeight = (SpriteFont.lineHeight[0] - 1) * 0 + SpriteFont.lineHeight[0] * (textRenderer.lineCount[0] & 0xff);
            textRenderer.wrapText(third, 156);
            // center the three blocks vertically, 8 pixels apart
            int top = 117 - (firstHeight + secondHeight + ((SpriteFont.lineHeight[0] - 1) * 0 + SpriteFont.lineHeight[0] * (textRenderer.lineCount[0] & 0xff))) / 2 - 8;
            // Each text is wrapped again just before drawing because wrapText refills lineCount
            // and returns the lines for the string that was wrapped last.
            short[] firstLines = textRenderer.wrapText(first, 156);
            textRenderer.drawWrapped(screenGraphics, first, firstLines, 88, top, 0, -1, 17);
            short[] secondLines = textRenderer.wrapText(second, 156);
            textRenderer.drawWrapped(screenGraphics, second, secondLines, 88, top + firstHeight + 8, 0, -1, 17);
            short[] thirdLines = textRenderer.wrapText(third, 156);
            textRenderer.drawWrapped(screenGraphics, third, thirdLines, 88, top + firstHeight + secondHeight + 16, 0, -1, 17);
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getText(83), 88, 208, 3);
        }
        if (lastAction != 0) {
            lastAction = 0;
            graphics.drawImage(background, 0, 0, 0);
        }
    }

    private static void loadStage(int stage) {
        loadResource("/d7", true);
        byte[] data = readResource(stage, false);
        unloadResource();
        columns = data[0];
        rows = data[1];
        cycleLength = 6;
        int offset = 2;
        dealCount = 0;
        int index = 0;
        // The loop always covers the full 8x7 grid of 56 cells, whatever size the stage has. Cells
        // beyond the stage's own columns and rows are filled with tile 26.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                fallDelays[index] = 0;
                cellLayers[index] = 1;
                cellCombos[index] = 0;
                if (col < columns && row < rows) {
                    // Stage bytes are read as unsigned and consumed in row-major order, so the
                    // record must hold columns times rows tile bytes after the two size bytes.
                    tileTypes[index] = data[offset++] & 0xff;
                    if ((tileTypes[index] & 0x40) != 0) {
                        // Flag 0x40 in the record is moved to bit 0x1000, keeping the low 6 bits
                        // of the tile.
                        tileTypes[index] = tileTypes[index] & 0x3f | 0x1000;
                    }
                    if ((tileTypes[index] & 0x80) != 0) {
                        // This runs after the 0x40 step and masks with 0x3f again, so a byte that
                        // carries both flags keeps only 0x80.
                        tileTypes[index] = tileTypes[index] & 0x3f | 0x80;
                    }
                } else {
                    // cells outside the stage
                    tileTypes[index] = 26;
                }
                // Each cell is 22 pixels square. The current and target positions start equal, so
                // nothing moves when the stage is loaded.
                tileX[index] = col * 22;
                tileY[index] = row * 22;
                targetX[index] = col * 22;
                targetY[index] = row * 22;
                cellCache[index] = tileTypes[index];
                cellFrames[index] = 2;
                index++;
            }
        }
        // Both history indexes are set to -1, so the first saveHistory writes snapshot 0.
        historyIndex = -1;
        historyTop = -1;
        historyPending = true;
        levelComplete = false;
        comboCount = 0;
        levelScore = 0;
    }

    private static void stepHistory() {
        if (gameMode != 4) {
            return;
        }
        if ((keyState & 2) != 0) {
            // Stepping back stops at snapshot 0, and stepping forward stops at historyTop, the
            // newest snapshot saved.
            if (historyIndex <= 0) {
                return;
            }
            stepCounter--;
            historyIndex--;
        } else {
            if ((keyState & 8) == 0) {
                return;
            }
            if (historyIndex == historyTop) {
                return;
            }
            stepCounter++;
            historyIndex++;
        }
        // The board and all statistics are restored together from the same snapshot. The layout of
        // the columns must match saveHistory exactly: 0-13 are scalars, 14-19 are color counts and
        // 20-25 are color scores.
        for (int i = 0; i < 56; i++) {
            tileTypes[i] = boardHistory[historyIndex][i];
        }
        totalMoves = statsHistory[historyIndex][0];
        moveScore = statsHistory[historyIndex][1];
        clearScore = statsHistory[historyIndex][2];
        totalClears = statsHistory[historyIndex][3];
        totalChains = statsHistory[historyIndex][4];
        chainScore = statsHistory[historyIndex][5];
        timeScore = statsHistory[historyIndex][6];
        specialScore = statsHistory[historyIndex][7];
        extraScore = statsHistory[historyIndex][8];
        clearedCount = statsHistory[historyIndex][9];
        comboScore = statsHistory[historyIndex][10];
        bestChain = statsHistory[historyIndex][11];
        maxCombo = statsHistory[historyIndex][12];
        bonusRounds = statsHistory[historyIndex][13];
        for (int i = 0; i < 6; i++) {
            colorCounts[i] = statsHistory[historyIndex][14 + i];
            colorScores[i] = statsHistory[historyIndex][20 + i];
        }
        screenTicks = 0;
        animationTick = 0;
        drawTiles();
    }

    private static void saveHistory() {
        // A save always becomes the newest entry. Snapshots beyond the index are dropped because
        // historyTop is set to this index. The index is not bounds-checked here, so boardHistory
        // must have enough rows.
        historyIndex++;
        for (int i = 0; i < 56; i++) {
            boardHistory[historyIndex][i] = tileTypes[i];
        }
        statsHistory[historyIndex][0] = totalMoves;
        statsHistory[historyIndex][1] = moveScore;
        statsHistory[historyIndex][2] = clearScore;
        statsHistory[historyIndex][3] = totalClears;
        statsHistory[historyIndex][4] = totalChains;
        statsHistory[historyIndex][5] = chainScore;
        statsHistory[historyIndex][6] = timeScore;
        statsHistory[historyIndex][7] = specialScore;
        statsHistory[historyIndex][8] = extraScore;
        statsHistory[historyIndex][9] = clearedCount;
        statsHistory[historyIndex][10] = comboScore;
        statsHistory[historyIndex][11] = bestChain;
        statsHistory[historyIndex][12] = maxCombo;
        statsHistory[historyIndex][13] = bonusRounds;
        for (int i = 0; i < 6; i++) {
            statsHistory[historyIndex][14 + i] = colorCounts[i];
            statsHistory[historyIndex][20 + i] = colorScores[i];
        }
        historyTop = historyIndex;
        historyPending = false;
    }

    private static void initMenuFixed(int type) {
        dialogAutoClose = false;
        dialogPhase = 1;
        dialogType = type;
        dialogTicks = 0;
        endState = -1;
        canGoBack = true;
        forceShow = false;
        dialogHeight = 0;
        dialogY = 109;
        dialogBaseY = dialogY;
        setTransition(0, 0);
        statusText = "";
        hintText = null;
        // Only dialog types 1 and 2, which wait for a key, get a footer.
        footerText = type != 1 && type != 2 ? null : getText(83);
        hintA = -1;
        centerIcon = -1;
        lineGap = 3;
        barTopColor = -39254;
        barBottomColor = -39254;
        dialogTimer = 0;
        wrappedLines = null;
        // The height starts at 0 and the transition is set before the text is measured, so callers
        // must measure and set the transition again once the content is known.
        resetInput(0);
    }

    private static void openPersistentDialog(int type) {
        initMenuFixed(type);
        forceShow = true;
    }

    private static void setColors(int topColor, int bottomColor) {
        barTopColor = topColor;
        barBottomColor = bottomColor;
    }

    private static void setHoldDelay(int ticks) {
        dialogTimer = ticks;
        dialogDuration = ticks;
        resetInput(0);
    }

    private static void setText(String text) {
        statusText = text;
    }

    private static void setPages(String[] pages) {
        dialogPages = pages;
        pageIndex = 0;
    }

    private static void wrapDialogText() {
        int width = 174;
        // A choice or a left icon takes iconWidth from the 174-pixel text width, and a right icon
        // takes it again. For example, a right icon alone leaves 174 - 66 = 108.
        if (endState != -1 || hintA != -1) {
            width = 174 - iconWidth;
        }
        if (centerIcon != -1) {
            width -= iconWidth;
        }
        String text;
        // Types 2 and 4 show pages, and every other type shows statusText.
        if (dialogType != 2 && dialogType != 4) {
            text = statusText;
        } else {
            text = dialogPages[pageIndex];
        }
        wrappedLines = textRenderer.wrapText(text, width);
    }

    private static void layoutDialog() {
        iconWidth = 0;
        if (hintA != -1) {
            iconWidth = 40;
        }
        if (centerIcon != -1) {
            iconWidth = 66;
            lineGap = 6;
        }
        // A choice dialog overrides the icon widths and margin that were set above, so these steps
        // must stay in this order.
        if (endState == -1) {
            headerHeight = 13;
        } else {
            lineGap = canGoBack ? 6 : 10;
            headerHeight = 21;
            iconWidth = canGoBack ? 75 : 80;
        }
        maxFooterHeight = 13;
    }

    private static void measureLines() {
        layoutDialog();
        dialogHeight = 0;
        textRenderer.setLineSpacing(1);
        if (dialogType != 2 && dialogType != 4) {
            wrapDialogText();
            int height;
            // Height = (lineHeight - 1) for spacing 1, plus lineHeight times the number of lines,
            // plus header, footer and 16. For example, with lineHeight 10 and 3 lines: 9 + 30 + 13
            // + 13 + 16 = 81.
            if ((height = (SpriteFont.lineHeight[0] - 1) * 1 + SpriteFont.lineHeight[0] * (textRenderer.lineCount[0] & 0xff) + headerHeight + maxFooterHeight + 16) > dialogHeight) {
                dialogHeight = height;
            }
        } else {
            int width = 174;
            if (endState != -1 || hintA != -1) {
                width = 174 - iconWidth;
            }
            if (centerIcon != -1) {
                width -= iconWidth;
            }
            // the dialog is as high as its tallest page
            for (int i = 0; i < dialogPages.length; i++) {
                textRenderer.wrapText(dialogPages[i], width);
                int height;
                if ((height = (SpriteFont.lineHeight[0] - 1) * 1 + SpriteFont.lineHeight[0] * (textRenderer.lineCount[0] & 0xff) + headerHeight + maxFooterHeight + 16) > dialogHeight) {
                    dialogHeight = height;
                }
            }
        }
    }

    private static void setDialogTitle(String title) {
        hintText = title;
    }

    private static void setTransition(int openType, int closeType) {
        openTransition = openType;
        closeTransition = closeType;
        dialogOffsetX = 0;
        menuSlide = 0;
        int startY;
        switch (openTransition) {
            case 0:
                visibleHeight = 4;
                dialogOffsetX = 0;
                menuSlide = -88;
                startY = dialogBaseY;
                break;
            case 1:
                visibleHeight = dialogHeight;
                dialogOffsetX = -176;
                menuSlide = dialogOffsetX;
                startY = dialogBaseY;
                break;
            case 2:
                visibleHeight = dialogHeight;
                dialogOffsetX = 176;
                menuSlide = dialogOffsetX;
                // Case 2 returns before dialogY is assigned, so dialogY keeps its earlier value.
                return;
            case 3:
                visibleHeight = dialogHeight;
                // Start positions of -110 and 330 lie outside the 220-pixel-high screen, so the
                // dialog slides in from above or below.
                startY = -110;
                break;
            case 4:
                visibleHeight = dialogHeight;
                startY = 330;
                break;
            case 5:
                visibleHeight = dialogHeight;
                startY = dialogBaseY;
                break;
            default:
                return;
        }
        dialogY = startY;
    }

    // phase 1 opens the dialog, phase 2 waits for input or the timer, phase 3 closes it
    private static void updateDialog() {
        dialogTicks++;
        phases: switch (dialogPhase) {
            case 1:
                if (dialogTicks == 1) {
                    layoutDialog();
                    wrapDialogText();
                }
                switch (openTransition) {
                    case 0:
                        // Doubling from 4 reaches dialogHeight in a few ticks. After that the menu
                        // slides in by 44 pixels per tick from -88, which takes 2 ticks.
                        visibleHeight *= 2;
                        if (visibleHeight >= dialogHeight) {
                            visibleHeight = dialogHeight;
                            menuSlide += 44;
                            if (menuSlide < 0 && endState != -1) {
                                return;
                            }
                            menuSlide = 0;
                            break;
                        }
                        return;
                    case 1:
                        dialogOffsetX += 22;
                        if (dialogOffsetX >= 0) {
                            dialogOffsetX = 0;
                            break;
                        }
                        return;
                    case 2:
                        dialogOffsetX -= 22;
                        if (dialogOffsetX <= 0) {
                            dialogOffsetX = 0;
                            break;
                        }
                        return;
                    case 3:
                        dialogY += 22;
                        if (dialogY >= dialogBaseY) {
                            dialogY = dialogBaseY;
                            break;
                        }
                        return;
                    case 4:
                        dialogY -= 22;
                        if (dialogY <= dialogBaseY) {
                            dialogY = dialogBaseY;
                            break;
                        }
                        return;
                    case 5:
                        break;
                    default:
                        return;
                }
                // Every open transition ends here, and the tick counter is reset for phase 2.
                dialogTicks = 0;
                dialogPhase = 2;
                return;
            case 2:
                switch (dialogType) {
                    case 1:
                        if (keyState != 0) {
                            break;
                        }
                        return;
                    case 2:
                        if (keyState != 0) {
                            pageIndex++;
                            wrappedLines = null;
                            // Going past the last page clamps the index back to that page and
                            // closes the dialog.
                            if (pageIndex == dialogPages.length) {
                                pageIndex--;
                                break;
                            }
                        }
                        return;
                    case 3:
                        dialogTimer--;
                        if (dialogTimer > 0 && keyState == 0) {
                            return;
                        }
                        dialogTicks = 0;
                        dialogPhase = 3;
                        // When auto-close is set, the close transition starts on this same tick
                        // and does not wait for the next update.
                        if (dialogAutoClose) {
                            break phases;
                        }
                        return;
                    case 4:
                        dialogTimer--;
                        if (dialogTimer > 0 && keyState == 0) {
                            return;
                        }
                        // The timer restarts with the full duration for each page.
                        dialogTimer = dialogDuration;
                        pageIndex++;
                        wrappedLines = null;
                        if (pageIndex == dialogPages.length) {
                            pageIndex--;
                            break;
                        }
                        return;
                    default:
                        return;
                }
                dialogTicks = 0;
                dialogPhase = 3;
                return;
            case 3:
                switch (closeTransition) {
                    case 0:
                        // The menu slides out before the box starts to shrink.
                        if (endState != -1 && menuSlide > -88) {
                            menuSlide -= 44;
                            return;
                        }
                        visibleHeight /= 2;
                        // The box halves each tick and is closed once it is less than 4 pixels
                        // high.
                        if (visibleHeight < 4) {
                            break;
                        }
                        break phases;
                    case 1:
                        dialogOffsetX += 22;
                        if (dialogOffsetX >= 176) {
                            break;
                        }
                        break phases;
                    case 2:
                        dialogOffsetX -= 22;
                        if (dialogOffsetX <= -176) {
                            break;
                        }
                        break phases;
                    case 3:
                        dialogY += 22;
                        if (dialogY >= 330) {
                            break;
                        }
                        break phases;
                    case 4:
                        dialogY -= 22;
                        if (dialogY <= -110) {
                            break;
                        }
                        break phases;
                    case 5:
                        break;
                    default:
                        break phases;
                }
                clearMenu();
                break;
            default:
                break;
        }
    }

    private static void drawCurveBar(Graphics graphics, int x, int y, int topHeight, int bottomHeight, int height) {
        // The bar is centred on y, and half is rounded down. A 2-pixel coloured edge and white
        // line sit at the top and bottom, with the white fill between them. For example, with
        // height 64 and both colour heights 13, the middle fill is 64 - 13 - 13 - 4 = 34.
        int half = height / 2;
        graphics.setColor(barTopColor);
        graphics.drawLine(x, y - half, 176 + x, y - half);
        if (topHeight > 0) {
            graphics.fillRect(x, y - half + 2, 176, topHeight);
        }
        graphics.setColor(barBottomColor);
        graphics.drawLine(x, y + height - half - 1, 176 + x, y + height - half - 1);
        if (bottomHeight > 0) {
            // The bottom colour band is drawn upward from just inside the bottom edge lines.
            graphics.fillRect(x, y + height - half - 2 - bottomHeight, 176, bottomHeight);
        }
        graphics.setColor(-1);
        graphics.drawLine(x, y - half + 1, 176 + x, y - half + 1);
        graphics.drawLine(x, y + height - half - 2, 176 + x, y + height - half - 2);
        int middleHeight;
        if ((middleHeight = height - topHeight - bottomHeight - 4) > 0) {
            graphics.fillRect(x, y - half + 2 + topHeight, 176, middleHeight);
        }
    }

    private static void drawMessageBanner() {
        setColors(-2389082, -2389082);
        drawCurveBar(screenGraphics, 0, 110, 13, 13, 64);
        textRenderer.setPalette(11);
        textRenderer.drawString(screenGraphics, getText(96), 88, 110, 3);
    }
   static int[] cellTypes = new int[8];
   static int upgradeFlagsA;
   private static int keysDown;
   private static int keysUp;

   private static void drawTextPanel(Graphics graphics) {
      int halfHeight = visibleHeight / 2;
      int titleHeight;
      // The title and footer each take at most half the panel minus 2, and no more than their
      // measured size. The body gets the rest minus 4. For example, height 60 and title size 20
      // give a half of 30, a title of 20 and, with footer size 10, a body of 26.
      if ((titleHeight = halfHeight - 2) > headerHeight) {
         titleHeight = headerHeight;
      }

      int footerHeight;
      if ((footerHeight = halfHeight - 2) > maxFooterHeight) {
         footerHeight = maxFooterHeight;
      }

      int bodyHeight = visibleHeight - titleHeight - footerHeight - 4;
      int panelX = dialogOffsetX;
      int panelTop = dialogY;
      drawCurveBar(graphics, panelX, panelTop, titleHeight, footerHeight, visibleHeight);
      // The text area is 174 pixels wide and shrinks by one icon width for each icon shown.
      int textWidth = 174;
      if (endState != -1 || hintA != -1) {
         textWidth = 174 - iconWidth;
      }

      if (centerIcon != -1) {
         textWidth -= iconWidth;
      }

      int bodyX;
      // Bit 4 anchors the text to the right, bit 8 shifts it right by the text width, and
      // otherwise it is centred.
      if ((lineGap & 4) != 0) {
         bodyX = 174 - textWidth;
      } else if ((lineGap & 8) != 0) {
         bodyX = dialogOffsetX + textWidth;
      } else {
         bodyX = dialogOffsetX + textWidth / 2;
      }

      int labelX = bodyX;
      if (endState == -1 && (lineGap & 4) == 0) {
         labelX = dialogOffsetX + 88;
      }

      if (hintA != -1) {
         bodyX += iconWidth;
      }

      textRenderer.setPalette(10);
      if (bodyHeight > 0) {
         String bodyText = statusText;
         if (dialogType == 2 || dialogType == 4) {
            bodyText = dialogPages[pageIndex];
            // Line breaks are computed once and kept until wrappedLines is cleared.
            if (wrappedLines == null) {
               wrapDialogText();
            }
         }

         graphics.setClip(dialogOffsetX, dialogY - halfHeight + 2 + titleHeight, 176, bodyHeight);
         textRenderer.setLineSpacing(1);
         textRenderer.drawWrapped(graphics, bodyText, wrappedLines, bodyX, dialogY + (titleHeight - footerHeight) / 2, 0, -1, lineGap);
         if (hintA != -1) {
            drawTile(graphics, hintA, iconWidth / 2, dialogY, false);
            drawTileOverlay(graphics, hintA, iconWidth / 2, dialogY);
         }
      }

      if (hintText != null) {
         graphics.setClip(0, dialogY - halfHeight + 2, 176, titleHeight);
         textRenderer.setPalette(0);
         textRenderer.drawString(graphics, hintText, labelX, dialogY - halfHeight + 2 + titleHeight / 2, lineGap);
      }

      // footer blinks: shown two frames out of four
      if (footerText != null && frameCounter % 4 < 2) {
         graphics.setClip(dialogOffsetX, dialogY + halfHeight - 2 - footerHeight, 176, footerHeight);
         textRenderer.setPalette(0);
         if (canGoBack || endState == -1) {
            textRenderer.drawString(graphics, footerText, labelX, dialogY + (visibleHeight - footerHeight) / 2 - 2, lineGap);
         } else {
            textRenderer.drawString(graphics, footerText, labelX / 2, dialogY + halfHeight - 2 - footerHeight / 2, 3);
         }
      }

      // The full 176x220 clip is restored before the centre icon, so later drawing is not cut off.
      graphics.setClip(0, 0, 176, 220);
      if (centerIcon != -1 && dialogPhase == 2) {
         SpriteFont sheet;
         Graphics target;
         int frame;
         // The value 1000 selects frame 0 of sheet 12 instead of a frame of sheet 10.
         if (centerIcon == 1000) {
            sheet = sprites[12];
            target = graphics;
            frame = 0;
         } else {
            sheet = sprites[10];
            target = graphics;
            frame = centerIcon;
         }

         sheet.drawFrame(target, frame, iconWidth / 2, dialogY, 0, 0, 0);
      }

   }

   private static void clearMenu() {
      dialogType = -1;
      resetInput(0);
   }

   private static boolean isMenuActive() {
      return dialogType != -1;
   }

   private static void addSprite(Effect effect) {
      insertSprite(effect, 0);
   }

   // keeps entries sorted by priority; new sprites go after those of equal priority
   private static void insertSprite(Effect sp, int prio) {
      // Once 256 sprites are stored, new ones are dropped without notice.
      if (spriteCount == 256) return;
      sp.reserved = prio;

      int i;
      // The scan stops at the first entry whose priority is not higher, so equal priorities keep
      // the order they were added in.
      for(i = spriteCount; i > 0 && entries[i - 1].reserved > prio; --i) {
         ;
      }

      int j = spriteCount;

      while(j > i) {
         entries[j] = entries[j - 1];
         --j;
      }

      entries[i] = sp;
      ++spriteCount;
   }

   /**
    * The finished flag marks a sprite as counted, and the guard keeps activeSpriteCount from
    * counting it twice.
    */
   private static void trackEffect(Effect effect) {
      if (!effect.finished) {
         effect.finished = true;
         ++activeSpriteCount;
      }

   }

   static void markSpriteInactive(Effect effect) {
      if (effect.finished) {
         effect.finished = false;
         --activeSpriteCount;
      }

   }

   private static void removeDeadSprites() {
      int removed = 0;

      int i;
      for(i = 0; i < spriteCount; ++i) {
         // Sprites of kind 0 are dead and are removed without a final update. Live sprites are
         // updated before the array is compacted.
         if (entries[i].kind == 0) {
            if (entries[i].finished) {
               --activeSpriteCount;
            }

            entries[i] = null;
            ++removed;
         } else {
            entries[i].update();
         }
      }

      if (removed > 0) {
         // compact the array, keeping the order of the remaining sprites
         int next = 0;

         for(int slot = 0; slot < spriteCount; ++slot) {
            if (entries[slot] == null) {
               if (next <= slot) {
                  next = slot + 1;
               }

               // next only moves forward, so compaction is a single pass.
               for(; next < spriteCount && entries[next] == null; ++next) {
               }

               if (next == spriteCount) {
                  break;
               }

               entries[slot] = entries[next];
               entries[next] = null;
            }
         }

         // This holds because exactly the removed slots were nulled.
         spriteCount -= removed;
      }
   }

   private static void paintSprites(Graphics graphics) {
      int i;
      if (boardVisible && !boardHidden && !isMenuActive()) {
         // the cursor is drawn between sprites of priority up to 50 and the rest
         for(i = 0; i < spriteCount && entries[i].reserved <= 50; ++i) {
            entries[i].render(graphics);
         }

         drawCursor(graphics);

         for(; i < spriteCount; ++i) {
            entries[i].render(graphics);
         }
      } else {
         for(i = 0; i < spriteCount; ++i) {
            entries[i].render(graphics);
         }
      }

   }

   private static void clearSprites() {
      for(int i = 0; i < spriteCount; ++i) {
         entries[i] = null;
      }

      activeSpriteCount = 0;
      activeCount = 0;
      spriteCount = 0;
   }

   private static void addUpgradeOption(int code) {
      // Scheme 0 offers no upgrades. The owned bits come from upgradeFlagsA or selectState,
      // depending on the scheme.
      if (colorScheme != 0) {
         int flag = 0;
         int owned;
         if (colorScheme == 1) {
            owned = upgradeFlagsA;
         } else {
            owned = selectState;
         }

         if (code == 21) {
            if ((owned & 4) == 0) {
               flag = 4;
            }
         } else if ((code & 128) != 0) {
            if ((owned & 8) == 0) {
               flag = 8;
            }
         } else if ((code & 4096) != 0 && (owned & 16) == 0) {
            flag = 16;
         }

         if (flag != 0) {
            // Only one pending option is kept per flag.
            for(int i = 0; i < optionCount; ++i) {
               if (optionFlags[i] == flag) {
                  return;
               }
            }

            optionFlags[optionCount] = flag;
            optionCodes[optionCount] = code;
            ++optionCount;
         }
      }
   }

   private static void applyUpgradeOption() {
      int titleId = -1;
      // Options are taken last-in first-out, and optionCount must be above 0 here.
      --optionCount;
      String[] lines = new String[2];
      int textId;
      if (optionFlags[optionCount] == 4) {
         lines[0] = getText(202);
         lines[1] = getText(203);
         textId = 201;
         titleId = textId;
      } else if (optionFlags[optionCount] == 8) {
         lines[0] = getText(199);
         lines[1] = getText(200);
         textId = 198;
         titleId = textId;
      } else if (optionFlags[optionCount] == 16) {
         lines[0] = getText(196);
         lines[1] = getText(197);
         textId = 195;
         titleId = textId;
      }

      initMenuFixed(2);
      hintA = optionCodes[optionCount];
      setPages(lines);
      setDialogTitle(getText(titleId));
      measureLines();
      // The flag is set in both masks, so this upgrade is not offered again under either scheme.
      upgradeFlagsA |= optionFlags[optionCount];
      selectState |= optionFlags[optionCount];
      setColors(-2389082, -4037499);
      setTransition(3, 3);
   }


   public static final int randomInt(int bound) {
      // bound must be positive; the result lies in 0..bound-1.
      return Math.abs(random.nextInt() % bound);
   }

   private static int pickSlot(int col, int row) {
      if (gameMode == 4) {
         // Mode 4 always places kind 25.
         return 25;
      } else {
         // The cell index always uses a stride of 8, whatever the value of columns.
         int cell = col + row * 8;
         // For example, a 7x8 board with 6 kinds gives a limit of 56/6=9 tiles per kind.
         int limit = rows * columns / cycleLength;
         int tries = 0;
         int[] counts = new int[6];
         System.arraycopy(kindCounts, 0, counts, 0, 6);
         if (gameMode == 3) {
            // In mode 3 the active kind counts half, so it can appear more often.
            counts[activeSlot] /= 2;
         }

         // try up to 7 kinds that neither form a run nor exceed the per-kind limit
         int kind;
         boolean fits;
         do {
            kind = slotOrder[randomInt(cycleLength)];
            // The cell is set to each candidate so the run check can see it, then put back.
            int saved = tileTypes[cell];
            tileTypes[cell] = kind;
            boolean free = !isPartOfRun(col, row);
            boolean under = counts[kind] < limit;
            fits = free & under;
            tileTypes[cell] = saved;
            ++tries;
         } while(!fits && tries < 7);

         // After 7 failed tries, the last candidate is returned anyway.
         return kind;
      }
   }

   private static void resetState() {
      for(int i = 0; i < 6; ++i) {
         kindAllTime[i] = 0;
      }

      playSeconds = 0;
      tilesAllTime = 0;
      linesCleared = 0;
      recolorsUsed = 0;
      cycleTilesUsed = 0;
      mostRunsAtOnce = 0;
      longestCascade = 0;
      bonusCount2 = 0;
      bonusG = 0;
      bonusH = 0;
      runsOfThree = 0;
      runsOfFour = 0;
      runsOfFive = 0;
      scoreIndex = 0;
      bestScore = 0;
      score = 0;
      upgradeFlagsA = 0;
      selectState = 0;
      achievedBits = 0;
      completedBits = 0;
      clearedMask = 0;
      achievementMask = 0;
      autoAdvance = false;
      collectedBits = 0;
      firstPhrase = -1;
      secondPhrase = -1;
      thirdPhrase = -1;
      difficulty = 0;

      // This clears all 60 entries of both per-cell arrays.
      for(int i = 0; i < 60; ++i) {
         cellFilled[i] = 0;
         saveBuffer[i] = 0;
      }

   }

   private static void loadSounds() {
      loadResource("/snd", true);
      ByteArrayInputStream[] streams = new ByteArrayInputStream[32];

      for(int i = 0; i < 32; ++i) {
         try {
            byte[] data = readResource(i, false);
            streams[i] = new ByteArrayInputStream(data);
            // The stream is put back at its start before the player reads it.
            streams[i].reset();
            players[i] = Manager.createPlayer(streams[i], mimeTypes[2]);
            players[i].realize();
            players[i].prefetch();
            // Memory is collected after each player, since all 32 are prefetched. A failed sound
            // leaves its slot null.
            System.gc();
         } catch (Exception ignored) {
         }
      }

      // The sound index is released once every player holds its own data.
      unloadResource();
      System.gc();
   }

   // true while any player is in the STARTED state
   private static boolean anySoundReady() {
      try {
         for(int i = 0; i < 32; ++i) {
            if (players[i] != null && players[i].getState() == 400) {
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   private static void queueSound(int id) {
      dispatchCommand(id, 1);
   }

   // id -1 vibrates (at most once a second, and only when no sound is playing)
   private static void dispatchCommand(int id, int arg) {
      // Sound 18 is muted in mode 4.
      if (id == 18 && gameMode == 4) {
         return;
      }

      if (id == -1) {
         if (anySoundReady()) {
            return;
         }

         if (vibrateEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
            Display.getDisplay(GameEngine.midlet).vibrate(500);
            lastVibrateTime = System.currentTimeMillis();
         }
      } else {
         if (!GloftJ071.soundEnabled) {
            return;
         }

         // Only the latest request is kept until it is handled, and ids below -1 are ignored.
         if (id >= 0) {
            commandArg = arg;
            commandId = id;
            commandPending = true;
         }
      }

   }

   public static void resetGame() {
      try {
         // Only the last played sound is stopped, and only if it is in the STARTED state (400).
         if (players[SoundPlayer.lastPlayed] != null && players[SoundPlayer.lastPlayed].getState() == 400) {
            players[SoundPlayer.lastPlayed].stop();
         }
      } catch (Exception e) {
      }

   }

   private static void resetInput(int lockFrames) {
      // Every key state is cleared, and new presses are ignored for lockFrames updates.
      inputLockTimer = lockFrames;
      keysHeld = 0;
      keyState = 0;
      keysPrevious = 0;
      keysDown = 0;
      keysUp = 0;
      keyBufferHead = 0;
      keyBufferCount = 0;
   }

   protected final void keyPressed(int keyCode) {
      // While the lock timer runs, presses and repeats are ignored but releases are still
      // recorded, so no key stays stuck down.
      if (inputLockTimer <= 0) {
         int mask = keyCodeToMask(keyCode);
         keysDown |= mask;
         // 32-entry ring buffer of pressed keys
         keyBuffer[keyBufferHead] = mask;
         // The write index wraps with & 31, and keyBufferCount counts stored presses up to 32, so old
         // entries are overwritten once the buffer is full.
         keyBufferHead = keyBufferHead + 1 & 31;
         if (keyBufferCount < 32) {
            ++keyBufferCount;
         }

      }
   }

   protected final void keyRepeated(int keyCode) {
      if (inputLockTimer <= 0) {
         keysDown |= keyCodeToMask(keyCode);
      }
   }

   protected final void keyReleased(int keyCode) {
      keysUp |= keyCodeToMask(keyCode);
   }

   private static int keyCodeToMask(int keyCode) {
      // Negative key codes are folded onto the same masks as positive ones.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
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
      case 6:
         return 65536;
      case 7:
         return 32768;
      case 10:
         return 1048576;
      case 11:
         // Code 11 is mapped to no key at all.
         return 0;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      case 255:
         return 131072;
      default:
         return 0;
      }
   }

   private static void updateInput() {
      if (inputLockTimer > 0) {
         --inputLockTimer;
      }

      // A key pressed and released within the same frame stays in keysUp, so it reads as held for
      // this frame and is dropped on the next.
      keysHeld &= ~keysUp;
      keysHeld |= keysDown;
      keysUp &= keysDown;
      keysDown = 0;
      // keyState holds only the keys that went down since the last update, e.g. keysHeld 6 after 2
      // gives keyState 4.
      keyState = keysHeld & ~keysPrevious;
      keysPrevious = keysHeld;
   }

   private static void setStringData(int table, byte[] text, byte[] offsets) {
      stringBytes[table] = text;
      if (offsets != null) {
         // 16-bit little-endian count, then that many 16-bit little-endian offsets
         int count = (offsets[0] & 255) + ((offsets[1] & 255) << 8);
         stringEnds[table] = new short[count];

         for(int i = 0; i < count; ++i) {
            stringEnds[table][i] = (short)((offsets[i * 2 + 2] & 255) + ((offsets[i * 2 + 3] & 255) << 8));
         }
      } else {
         buildStringOffsets(table);
      }

   }

   // strings end with a 0 byte; codes 1 and 2 take the next byte with them
   private static void buildStringOffsets(int table) {
      int length = stringBytes[table].length;
      int count = 0;

      for(int i = 0; i < length; ++i) {
         byte b = stringBytes[table][i];
         // The byte after code 1 or 2 is skipped, so a 0 in that position does not end the string.
         if (b == 1 || b == 2) {
            ++i;
         } else if (b == 0) {
            ++count;
         }
      }

      stringEnds[table] = new short[count];
      int n = 0;

      for(int i = 0; i < length; ++i) {
         byte b = stringBytes[table][i];
         if (b == 1 || b == 2) {
            ++i;
         } else if (b == 0) {
            // This stores the start of the next string, which is the offset format that getTextAt
            // expects.
            stringEnds[table][n++] = (short)(i + 1);
         }
      }

   }

   private static String getText(int index) {
      return getTextAt(0, index);
   }

   private static String getTextAt(int table, int index) {
      // Each offset points just past a string's 0 terminator, so the start is the previous offset
      // and the terminator is left out of the length. For "AB\0C\0" the offsets are 3 and 5, so
      // index 1 gives start 3 and length 5-3-1=1.
      int start = index == 0 ? 0 : stringEnds[table][index - 1] & 0xffff;
      int length = (stringEnds[table][index] & 0xffff) - start - 1;
      return length == 0 ? "" : new String(stringBytes[table], start, length);
   }

   // header: 16-bit entry count, then 32-bit little-endian offsets, then the data
   private static boolean loadResource(String name, boolean cacheAll) {
      String path = new StringBuffer().append("/Paris").append(name).toString();
      // Only one resource file is open at a time, and loading a new one drops the previous index
      // and cache.
      unloadResource();
      resourcePath = path;

      try {
         System.gc();
         // An absolute path is looked up through a Class object, here the String class.
         InputStream in = "a".getClass().getResourceAsStream(path);
         System.gc();
         resourceCount = in.read() & 255;
         resourceCount += (in.read() & 255) << 8;
         resourceOffsets = new int[resourceCount];

         int i;
         for(i = 0; i < resourceCount; ++i) {
            resourceOffsets[i] = in.read() & 255;
            resourceOffsets[i] += (in.read() & 255) << 8;
            resourceOffsets[i] += (in.read() & 255) << 16;
            resourceOffsets[i] += (in.read() & 255) << 24;
         }

         if (cacheAll) {
            resourceCache = new byte[resourceCount][];

            // Entry data follows the header in order, so it is read straight from the same stream.
            // Sizes come from the next offset, so the last offset only marks the end and has no
            // entry of its own.
            for(i = 0; i < resourceCount - 1; ++i) {
               int size;
               if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                  resourceCache[i] = new byte[size];
                  new DataInputStream(in).readFully(resourceCache[i]);
               }
            }
         }

         in.close();
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void unloadResource() {
      resourcePath = null;
      resourceOffsets = null;
      resourceCache = (byte[][])null;
      resourceCount = 0;
      System.gc();
   }

   private static byte[] readResource(int index, boolean copy) {
      if (index < 0) return null;
      // The last offset is only an end marker, so valid indexes run from 0 to resourceCount-2.
      if (index >= resourceCount - 1) return null;

      int size;
      // An empty entry gives null rather than a zero-length array.
      if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
         return null;
      } else if (resourceCache != null) {
         if (copy) {
            byte[] data = new byte[size];
            System.arraycopy(resourceCache[index], 0, data, 0, size);
            return data;
         } else {
            // Without copy, the caller gets the cached array itself, and changes to it stay in the
            // cache.
            return resourceCache[index];
         }
      } else {
         byte[] data = null;

         try {
            InputStream in;
            (in = "a".getClass().getResourceAsStream(resourcePath)).skip(2 + 4 * resourceCount + resourceOffsets[index]);
            data = new byte[size];
            new DataInputStream(in).readFully(data);
            in.close();
         } catch (Exception e) {
         }

         System.gc();
         return data;
      }
   }
}
