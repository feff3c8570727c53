package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable
{
    static final int[] lightColors = {16375779, 16176095, 16176095};
    static final int[] darkColors = {4049562, 10740421, 4049562};
    static final int[] edgeColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] bonusIds = {133, 45, 1, 89};
    static final int[] fontIndices = {56, 62, 56, 110, 116, 110};
    static GameCanvas2 instance;
    static long lastTime;
    static boolean isRunning;
    static Image background;
    static Graphics screenGraphics;
    static int frameCounter;
    static int[] hintTypes = {3, 13, 15, 14, 55, 56};
    static int[] flowerFrames = {4, 16, 17, 18, 19, 20, 55, 56};
    static int[] chainSequence = {62, 29, 7, 55, 56};
    static int[] coinTypes = {2, 150, 152, 154, 156, 55, 56};
    static int[] iconSetD = {20, 36, 37, 55, 56};
    static int[] creditsItems = {38, 39, 40, 55, 56};
    static int[] menuBuffer = new int[8];
    static SpriteSheet auxSheet;
    static int collectedA = 0;
    static int bonusMask = 0;
    static int keyFire = 0;
    static boolean compactLayout;
    static byte[] recordBuffer = new byte[60];
    static boolean answerShown;
    static byte modeFlag;
    static int milestoneId;
    static int newMilestone;
    static int lastMilestone;
    static int nextStage;
    static int[] columnX = new int[10];
    static int[] rowY = new int[9];
    static int columns = 8;
    static int rows = 7;
    static int[] tileTypes = new int[56];
    static int[] cellOccupied = new int[56];
    static int[] matchMarks = new int[56];
    static int[] cellFlags = new int[56];
    static int[] boardGrid = new int[56];
    static byte[] cellFlags2 = new byte[56];
    static byte[] cellFlashTimers = new byte[56];
    static byte[] cellHighlights = new byte[56];
    static int[] cellCombos = new int[56];
    static int dealCount;
    static int[] cellCache = new int[56];
    static int[] cellFrames = new int[56];
    static int[] tileX = new int[56];
    static int[] tileY = new int[56];
    static int[] targetX = new int[56];
    static int[] targetY = new int[56];
    static int stepCount;
    static int[] bonusCounters = new int[5];
    static int[] slotFrame = new int[5];
    static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int boardOriginX;
    static int boardOriginY;
    static int cycleLength = 6;
    static int screenState;
    static int returnState;
    static int stateTimer;
    static int selectedItem;
    static int menuOffset = 0;
    static int gameMode;
    static int modeIndex;
    static int hintTile;
    static int hoveredIndex;
    static int markedTile;
    static int cooldown;
    static int selectedIndex = -1;
    static int currentRow;
    static int levelMoves;
    static int score2;
    static int displayedScore;
    static int matchCount;
    static int targetScore;
    static int chainCount;
    static int clearedCount;
    static int cellTotal;
    static int activeSlot;
    static int animTimer;
    static int animCounter;
    static int helpTimer;
    static boolean allowMove;
    static boolean hintActive = false;
    static int comboCount = 0;
    static int eventCode;
    static int comboCount2;
    static int bonusTimer;
    static int bonusPeriod;
    static int animOffset;
    static int animLimit = 1;
    static boolean animating;
    static int hintTimer;
    static boolean gameOver = false;
    static int barValue;
    static int barTarget;
    static int animIndex;
    static byte[] animData;
    static final int[] targetScores = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    static final int[] collectGoals = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static int levelSeedBase;
    static int[] slotOrder = new int[6];
    static int basePoints;
    static int levelPoints;
    static int minCol;
    static int maxCol;
    static int minCol2;
    static int maxCol2;
    static byte clock;
    static boolean hasStarted;
    static int[] kindCounts = new int[6];
    static int[] kindScores = new int[6];
    static int[] kindCollected = new int[6];
    static int[] kindBonus = new int[6];
    static int kindTotal;
    static int collectedThisMove;
    static int bonusA;
    static int bonusH;
    static int bestLevel;
    static int[] kindAllTime = new int[6];
    static int totalScore = 0;
    static int bonusA2 = 0;
    static int ammoLeft = 0;
    static int tilesCollected = 0;
    static int scoreIndex = 0;
    static int bestScore = 0;
    static boolean levelComplete;
    static int highlightKind;
    static String statusText;
    static Effect[] entries;
    static int entryCount;
    static int activeSpriteCount;
    static int selectState;
    static int optionCount;
    static int spriteCount;
    static int lastAction;
    static int lastCursorB;
    static SpriteSheet textRenderer;
    static SpriteSheet dialog;
    static SpriteSheet[] sprites;

    private static void paintPrompt(Graphics graphics)
    {
        // A pending full redraw rebuilds the off-screen panel and prompt before the background
        // image is copied to the screen.
        if (lastCursorB != 0)
        {
            lastCursorB = 0;
            drawScreen(-1, false);
            dialog.drawPanel(screenGraphics, getText(53), 88, 18, 3);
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
            short[] widths = textRenderer.layoutText(text, 150);
            textRenderer.setFontSize(12);
            textRenderer.setAlignment(0);
            textRenderer.drawText(graphics, text, widths, 88,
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
            sprites[28 + sheetIdx].draw(graphics, frame, 88 + xOff,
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
        score2 = 0;
        countTiles();
        initGame();
        answerShown = false;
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
        score2 = 0;
        countTiles();
        allowMove = false;
        columns = 8;
        rows = 7;
        setCursor(columns / 2, rows / 2);
        hasStarted = true;
        hintTimer = 0;
        comboCount2 = 0;
        bonusTimer = 0;
        animating = true;
        bonusPeriod = 12;
        levelMoves = 0;
        // The level seed base takes the running total score at the start of the game.
        levelSeedBase = totalScore;
        collectedA = 0;
        bonusMask = 0;
        keyFire = 0;
        nextStage = -1;
        milestoneId = -1;
        newMilestone = -1;
        lastMilestone = -1;
        gameOver = false;
        levelComplete = false;
        animOffset = 120;
        barValue = 1000;
        barTarget = 1000;
        hintTimer = 0;
        cycleLength = 6;
        stateTimer = 0;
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
                helpTimer = 0;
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

                animCounter = 0;
                helpTimer = 0;
                break;
            case 4:
                loadStage(currentRow);

                setCursor(columns / 2, rows / 2);

                hasStarted = false;
                break;
            case 8:
                barValue = 0;
                cycleLength = 6;
                score2 = bestScore;
                // The bar target is the score's share of the next threshold in thousandths: a
                // score of 60 against a next threshold of 100 gives 600.
                barTarget = (score2 * 1000) / scoreThresholds[scoreIndex + 1];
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
        bonusA = 0;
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
                    cellFlags[s] = value;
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
        returnState = screenState;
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

                applyGravityAll();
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
            cellFlags[i] = 0;
            // During state 17 per-cell combo data survives the reshuffle.
            if (screenState != 17)
            {
                cellFlags2[i] = 1;
                cellCombos[i] = 0;
            }
        }

        // Mode 2 keeps its chain count across a reshuffle done in state 17.
        if (gameMode != 2 || screenState != 17)
            chainCount = 0;

        hintActive = false;
        comboCount = 0;
    }

    private static void updateBanner()
    {
        if (stateTimer == 0)
        {
            if (currentRow <= 4)
            {
                // Tiles keep moving until the step reports they have settled; the timer then
                // starts the countdown to the message.
                if (!animateTilePositions(22))
                {
                    stateTimer = 1;
                    return;
                }
            }
            else if (!settleTilePositions(2))
            {
                stateTimer = 1;
                return;
            }
        }
        else
        {
            stateTimer++;
            // At tick 5 the mode's message is built; at tick 6 play begins in state 20.
            if (stateTimer == 5)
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
                        textRenderer.colorTable[3][1] = edgeColors[activeSlot];
                        int star = text.indexOf(42);
                        text = text.substring(0, star) + animTimer + text.substring(star + 1);
                        highlightKind = activeSlot;
                    }
                    setText(text);

                    setSubtitle(getText(labelCode));

                    setColors(-2389082, -4037499);
                    measureLines();
                }
            }
            if (stateTimer == 6)
            {
                setScreenState(20);
                stateTimer = 0;
                queueSound(31);
            }
        }
    }

    private static void updateIntro()
    {
        stateTimer++;

        if (stateTimer == 1)
        {
            Effect effect;
            addSprite(effect = new Effect(1, new int[]{0}, sprites[16], 88, 109));
            markSpriteActive(effect);
        }

        if (spriteCount != 0)
        {
            for (int i = 0; i < entryCount; i++)
            {
                if (entries[i] != null && entries[i].kind == 1
                        && entries[i].sprites == sprites[16])
                {
                    // The sprite's frame index is held at no less than its frame height minus 2.
                    int minY = entries[i].sprites.getFrameHeight(0) - 2;
                    if (entries[i].frameIndex < minY)
                        entries[i].frameIndex = minY;
                }
            }
        }

        // The intro ends once no sprite is still active, and play returns to the saved state.
        if (activeSpriteCount == 0)
        {
            setScreenState(returnState);
            stateTimer = 0;
        }
    }

    private static void paintTransition(Graphics graphics)
    {
        if (lastCursorB != 0)
        {
            drawFrame(screenGraphics);
        }
        drawStatus();
        lastCursorB = 0;
        graphics.drawImage(background, 0, 0, 0);
        drawBoard(graphics);

        int band;
        // The black band grows 8 pixels per tick up to 24, so it covers 48 pixels around y 109
        // after three ticks.
        if ((band = stateTimer * 8) > 24)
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
        bonusA2++;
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
        ammoLeft++;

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
            minCol2 = 0;
            maxCol2 = rows - 1;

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
}
