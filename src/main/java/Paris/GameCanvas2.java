package Paris;

import SellaNia.GloftJ071;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    static int pendingState = -1;
    static boolean quitRequested = false;
    static boolean frameReady;
    static long playTimeMillis;
    static long lastTickTime;
    static long currentTickTime;
    static boolean timingActive;
    static Image screenImage;
    static Graphics screenGraphics;
    static int timeElapsed;
    static int stateTicks;
    static int currentLevel;
    // menus: [title, items..., left soft key, right soft key]
    static int[] emptyFrames = {0, 1, 28, 6, 7, 62, 56};
    static int[] optionsMenu = {3, 13, 15, 14, 55, 56};
    static int[] infoMenu = {4, 16, 17, 18, 19, 20, 55, 56};
    static int[] settingsMenu = {5, 21, 23, 25, 55, 56};
    static int[] confirmMenu = {62, 29, 7, 55, 56};
    static int[] languageMenu = {2, 150, 152, 154, 156, 55, 56};
    static int[] effectFramesC = {41, 42, 43, 55, 56};
    static int[] iconSetD = {20, 36, 37, 55, 56};
    static int[] creditsItems = {38, 39, 40, 55, 56};
    static int[] arrowSequence = {32, 33, 34, 55, 56};
    static int[] exitItems = {44, 45, 46, 55, 56};
    static int[] currentMenu;
    static int cursorColumn;
    static int menuWidth = 0;
    static int itemCount;
    static int menuTextCount;
    static int resetTimer = 0;
    static int[] screenStack = new int[8];
    static int[][] menuStack = new int[8][];
    static int[] cursorStack = new int[8];
    static int stackIndex = -1;
    static boolean inGameMenu;
    static int menuOffset = 0;
    static int leftTarget;
    static int rightTarget;
    static long menuTimer;
    static Sprite backgroundSprite;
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
    static int score;
    static int highScore;
    static int moves;
    static int timeLeft;
    static int[] rowFlags = new int[8];
    static byte difficulty;
    static int comboCount;
    static int chainCount;
    static int bonusCount;
    static int targetScore;
    static int levelScore;
    static boolean levelComplete;
    static boolean gameOver = false;
    static int[] rowY = new int[10];
    static int[] columnX = new int[9];
    static int boardColumns = 8;
    static int boardRows = 7;
    static int[] tileTypes = new int[56];
    static int[] tilesBackup = new int[56];
    static int[] tileStates = new int[56];
    static int[] tileTimers = new int[56];
    static int[] matchMarks = new int[56];
    static int[] cellFlags = new int[56];
    static byte[] boardGrid = new byte[56];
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
    static int optionFlags = 0;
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
    static int[] slotFrame = new int[6];
    static int slotIndex;
    static int slotTimer;
    static int slotSpeed;
    static int slotResult;
    static int slotState;
    static int slotSpins;
    static byte slotMode;
    static int slotDelay;
    static byte firstSymbol = -1;
    static byte secondSymbol = -1;
    static byte thirdSymbol = -1;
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
    static int[][] savedBoards;
    static int[][] savedStates;
    static int saveSlot;
    static int saveSlotCount;
    static boolean keyHeld;
    static int heldKey;
    static int keyRepeatTimer;
    static int pointerX;
    static int pointerY;
    static int pointerState;
    static boolean pointerPressed;
    static boolean forceShow;
    static int popupTextId;
    static int popupIconId;
    static int popupLines;
    static String popupText;
    static String popupTitle;
    static String popupFooter;
    static String[] textLines;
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
    static Entity[] entities;
    static int entityCount;
    static int entityIndex;
    static boolean entitiesDirty;
    static int particleCount;
    static int particleTimer;
    static int[] starX;
    static int[] starY;
    static int starFrame;
    static Random random;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean soundPlaying;
    static int currentSound;
    static int soundLoop;
    static Player[] players;
    static long soundStartTime;
    static String[] mimeTypes;
    static int inputState;
    static int keysHeld;
    static int keysPressed;
    static int keysReleased;
    private static int pointerStartX;
    private static int pointerStartY;
    static int[] soundIds;
    static int soundQueueHead;
    static int soundQueueTail;
    static byte[][] packData;
    static short[][] packOffsets;
    static String packName;
    static int packIndex;
    static int[] packSizes;
    static byte[][] packEntries;
    static int lastAction;
    static int actionTimer;
    static Sprite textRenderer;
    static Sprite smallFont;
    static Sprite dialog;
    static Sprite[] sprites;
    static Sprite indicatorSprite;
    static Sprite cursorSprite;
    static boolean cheatEnabled;
    static int cheatProgress;
    static String inputText;

    static {
        // kindsPerLevel is local to this initializer and is not stored anywhere after it finishes.
        int[] kindsPerLevel = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        savedBoards = new int[16][56];
        savedStates = new int[16][26];
        heldKey = -1;
        forceShow = false;
        popupTextId = -1;
        popupIconId = -1;
        entities = new Entity[256];
        entityCount = 0;
        particleCount = 0;
        particleTimer = 0;
        starX = new int[3];
        starY = new int[3];
        random = new Random();
        soundEnabled = true;
        vibrationEnabled = true;
        soundPlaying = false;
        currentSound = -2;
        players = new Player[32];
        soundStartTime = 0L;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        soundIds = new int[32];
        soundQueueHead = 0;
        soundQueueTail = 0;
        packData = new byte[2][];
        packOffsets = new short[2][];
        inputText = "";
    }

    GameCanvas2 ()
    {
    	instance = this;
    	Display.getDisplay( GameEngine.midlet ).setCurrent( this );
    	setFullScreenMode( true );
    	( new Thread( this ) ).start();
    }

    protected final void showNotify() 
    {
    	Thread.yield();
    	paused = false;
    	resetInput(5);
    	// On return to view, the menu is dispatched again when the screen is the loading screen,
    	// or the main menu showing emptyFrames with resetTimer at 0.
    	if( (getScreen() == 2 && currentMenu == emptyFrames && resetTimer == 0)
    			|| getScreen() == 1 )
    	{
    		dispatchCommand( 0, -1 );
    	}
    }

    //show and hide must match
    protected final void hideNotify() 
    {
    	Thread.yield();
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
    	resetTimer = 0;

    	switch ( getScreen() )
    	{
    	case 2:
    	case 5:
    		// While a game is paused on one of these menus, setMenu is called on the same menu
    		// again to rebuild its state, with the cursor on item 2.
    		if ( currentMenu == arrowSequence || currentMenu == effectFramesC || currentMenu == iconSetD || currentMenu == exitItems )
    		{
    			setMenu( currentMenu, 2 );
    		}
    		else if ( currentMenu == creditsItems )
    		{
    			setMenu( currentMenu, 2 );
    		}
    		break;
    	case 4:
    		// Hiding the canvas during play sets pendingState to 2 only when canPauseGame allows
    		// it.
    		if ( canPauseGame() )
    		{
    			pendingState = 2;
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
    	cellFlags = null;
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
    	emptyFrames = null;
    	System.gc();

    	optionsMenu = null;
    	infoMenu = null;
    	settingsMenu = null;
    	confirmMenu = null;
    	effectFramesC = null;
    	System.gc();

    	iconSetD = null;
    	creditsItems = null;
    	arrowSequence = null;
    	exitItems = null;
    	currentMenu = null;
    	System.gc();

    	screenStack = null;
    	menuStack = null;
    	cursorStack = null;
    	textLines = null;
    	textOffsets = null;
    	System.gc();

    	starX = null;
    	starY = null;
    	recordData = null;
    	entities = null;
    	System.gc();
    }

    public final void run() {
        setState(0);
        while (!quitRequested) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();
            if (paused) {
                continue;
            }
            pollInput();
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
                if (keysPressed != 0) {
                    // the expected five-key sequence is packed one key per byte into the long
                    if ((keysPressed & 1 << (int) (77326780163L >> (5 - cheatProgress - 1 << 3) & 0xffL)) != 0) {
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
        GameEngine.getInstance().exitGame();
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
    		timeElapsed++;
    		// While a text panel is up over a screen other than the menus (2 and 5) and forceShow
    		// is set, the normal per-level update is skipped. Only sprite cleanup runs, plus the
    		// counters on level 4.
    		if ( isMenuActive() &&
    			 currentLevel != 2 &&
    			 currentLevel != 5 )
    		{
    			updateTransition();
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
    			tickMatchCheck();
    			break;

    		case 12:
    			updateInput2();
    			break;

    		case 13:
    			updateTutorial();
    			break;

    		case 14:
    			updateStats();
    			break;

    		case 16:
    			updatePhase2();
    			break;

    		case 17:
    			loadStep2();
    			break;

    		// Level 18 shares the input update with level 12 but returns early. Both paths end the
    		// update the same way because nothing follows the switch.
    		case 18:
    			updateInput2();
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
    				indicatorSprite.drawFrame(g, 0, 8, 219, 0, 0, 0);
    			}
    			break;
    		case 7:
    			paintPrompt(g);
    			break;
    		case 12:
    			paintNotice(g);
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
    		// rule decides whether updateGame runs updateTransition.
    		if (isMenuActive() && currentLevel != 2 && currentLevel != 5) {
    			drawTextPanel(g);
    		}
    	} catch (Exception ex) {
    	}
    	if( !GloftJ071.overlayDisabled )
    	{
    		GameEngine.midlet.updateOverlay( loadProgress );
    		g.drawImage( GameEngine.midlet.getOverlayImage(), 0, 0, 0 );
    	}
    }

    private static void setState(int state) {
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
        // popScreen restores the level directly rather than through setState, so stateTicks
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
        if ( menu == optionsMenu )
        {
            // Walks the options-menu items, skipping the title and both soft keys. Bit i of
            // optionFlags matches item i+1; a clear bit marks the item with 0x10000, which
            // drawMenuItems shows in palette 6.
            for ( int i = 0; i < optionsMenu.length - 3; i++ )
            {
                if ( ( optionFlags & 1 << i ) == 0 )
                {
                    optionsMenu[ i + 1 ] |= 0x10000;
                }
                else
                {
                    optionsMenu[ i + 1 ] &= ~0x10000;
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
                    if ( Sprite.measuredWidth > menuWidth )
                    {
                        menuWidth = Sprite.measuredWidth;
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
				textRenderer.drawLines(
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
				dialog.drawLines(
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

		// The iconSetD menu also shows text 35, wrapped to 158 pixels and placed above the item
		// block.
		if (currentMenu == iconSetD) {
			String ms = getText(35);
			textRenderer.setPalette(12);
			textRenderer.setLineSpacing(1);
			textRenderer.wrapText(ms, 158);
			textRenderer.drawWrapped(screenGraphics, ms, Sprite.lineBreaks, MenuX, 117 - menuHeight - 13, 0, 0xffffffff, 33);
		}
	}
}
