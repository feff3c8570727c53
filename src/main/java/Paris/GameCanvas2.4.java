package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable
{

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
    static int activeIndex = -1;
    static boolean isPaused;
    static long pausedTime;
    static long gameTickStartTime;
    static Image background;
    static Graphics bufferGraphics;
    static int cooldown2;
    static int currentLevel;
    static int currentArrow[] = {
        0, 1, 28, 6, 7, 62, 56
    };
    static int optionsMenu[] = {
        4, 16, 17, 18, 19, 20, 55, 56
    };
    static int chainSequence[] = {
        62, 29, 7, 55, 56
    };
    static int stageMenu[] = {
        2, 150, 152, 154, 156, 55, 56
    };
    static int extrasMenu[] = {
        41, 42, 43, 55, 56
    };
    static int soundMenu[] = {
        32, 33, 34, 55, 56
    };
    static int confirmMenu[] = {
        44, 45, 46, 55, 56
    };
    static int currentMenuItems[];
    static int cursorColumn;
    static int itemOffsetX[] = new int[8];
    static int itemOffsetY[] = new int[8];
    static boolean overlayVisible;
    static Sprite smallFont;
    static int collectedBits = 0;
    static int collectedA = 0;
    static int cursor;
    static int menuScroll;
    static int menuTop;
    static int menuBottom;
    static byte clearedMask = 0;
    static final int codePairs[] = {
        204, 0, 205, 320, 205, 321, 206, 195, 206, 198, 
        206, 201, 206, 193, 206, 191, 207, 8, 207, 9, 
        207, 10, 207, 11, 207, 12
    };
    static boolean compactLayout;
    static int score = 0;
    static byte cellFilled[] = new byte[60];
    static byte saveBuffer[] = new byte[60];
    static int difficulty = 0;
    static int selectedCell;
    static boolean answerShown;
    static boolean endingFlag;
    static int lastSelected = -1;
    static int currentStage;
    static int currentGroup;
    static int groupStart;
    static int groupEnd;
    static int rowStart;
    static int bonus;
    static int rowFlags[] = new int[8];
    static byte currentLocale;
    static int lastResult;
    static int nextStage;
    static int newMilestone;
    static int milestoneId;
    static int cursorStep;
    static boolean hasPendingSave;
    static boolean allCleared = false;
    static int columns = 8;
    static int rows = 7;
    static int cellCache[] = new int[56];
    static int cursorCol;
    static int cursorRow;
    static int bonusCounters[] = new int[5];
    static int moveCount;
    static int comboCount3;
    static int animTick;
    static int achievementMask = 0;
    static int gameMode;
    static int tileCount;
    static int matchCount;
    static int chainLength;
    static int lastMatch;
    static int currentRow;
    static int moveDirection;
    static int moveTimer;
    static int spriteCount;
    static int upgradeIndex;
    static boolean allowMove;
    static int activeCount = 0;
    static int comboCount2;
    static int bonusTimer;
    static int bonusPeriod;
    static int animOffset;
    static boolean animating;
    static int hintTimer;
    static int repeatDelay;
    static int pressedKey;
    static int glideSteps = 0;
    static int levelSeedBase;
    static int rescueCount = 0;
    static int optionCount;
    static int flags;
    static int keyState;
    static int keyBuffer[];
    static int holdX;
    static int holdY;
    static int lastAction;
    static int lastCursorB;
    static Sprite textRenderer;
    static Sprite dialog;
    static Sprite sprites[];
    static boolean cheatActive;
    static int cheatCounter;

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
        textRenderer.drawString(bufferGraphics, getText(i), 88, compactLayout ? 60 : 53, 17);
        i = 12;
        textRenderer.setPalette(i);
        String s = getText(j);
        short lineBreaks[] = textRenderer.wrapText(s, compactLayout ? 174 : 150);
        textRenderer.drawWrapped(bufferGraphics, s, lineBreaks, 88, compactLayout ? 132 : 130, 0, -1, 3);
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
            drawMenuItems(bufferGraphics, false);
            int y = 93;
            for (int j = 0; j < 5; j++)
            {
                if (cellFilled[rowStart + j] == 1)
                {
                    if (saveBuffer[rowStart + j] == 0)
                        sprites[17].drawFrame(bufferGraphics, 24, 161, y + 3, 0, 0, 0);
                    else
                    {
                        sprites[8].setPalette(3 - saveBuffer[rowStart + j]);
                        sprites[8].drawFrame(bufferGraphics, 1, 159, y, 0, 0, 0);
                    }
                }
                y += 13;
            }
            int k = groupStart / 15;
            int l = (selectedCell - groupStart) / 5;
            textRenderer.setPalette(12);
            textRenderer.drawString(bufferGraphics, getText(150 + (k * 2)), 88, 45, 17);
            textRenderer.drawString(bufferGraphics, (new StringBuffer()).append(l + 1).append("/").append(3).toString(), 88, 55, 17);
            textRenderer.drawString(bufferGraphics, (new StringBuffer()).append("<").append(getText(158 + (k * 3) + l)).append(">").toString(), 88, 65, 17);
            textRenderer.setMode(1);
            textRenderer.drawStringEmphasized(bufferGraphics, getText(174), 88, 165, 17);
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
        updateBanner();
    }

    private static boolean tryCompleteCell()
    {
        boolean flag = false;
        nextStage = -1;
        newMilestone = -1;
        milestoneId = -1;
        cursorStep = -1;
        // saveBuffer keeps the highest currentLocale reached for each cell and never lowers it.
        if (currentLocale > saveBuffer[selectedCell])
            saveBuffer[selectedCell] = currentLocale;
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
            if (endingFlag)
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
            drawMenuItems(bufferGraphics, false);
            textRenderer.setPalette(i);
            textRenderer.drawString(bufferGraphics, getText(173), 88, 60, 3);
            textRenderer.drawString(bufferGraphics, (new StringBuffer()).append(getText(118)).append(" ").append(score).toString(), 88, 70, 3);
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
            textRenderer.setMode(1);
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
        if (cheatActive)
        {
            // Completes every cell up to the highest unlocked stage
            cheatCounter = 0;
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
                currentLocale = 0;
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
        if (endingFlag)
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
        if (cooldown2 == 0)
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
            textRenderer.setMode(0);
            drawScreen(-1, false);
            dialog.drawString(bufferGraphics, getText(2), 88, 18, 3);
            String s = "";
            short lineBreaks[];
            byte palette;
            if (allCleared)
            {
                sprites[6].drawFrame(bufferGraphics, 0, 0, 202, 0, 0, 0);
                s = getText(171);
                int i = 12;
                textRenderer.setPalette(i);
                lineBreaks = textRenderer.wrapText(s, 96);
                palette = 70;
                i = 6;
                textRenderer.drawWrapped(bufferGraphics, s, lineBreaks, palette, 110, 0, -1, i);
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
                textRenderer.drawWrapped(bufferGraphics, s, lineBreaks, 88, 117, 0, -1, 3);
            }
            palette = 5;
            textRenderer.setPalette(palette);
            textRenderer.drawString(bufferGraphics, getText(83), 88, 208, 3);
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
        for (int j = 1; j <= chainSequence.length - 3; j++)
        {
            // Masks off the disabled and hidden bits 0x10000 and 0x20000 to compare the bare item
            // id.
            int k = chainSequence[j] & 0xfffcffff;
            if (k == 31)
                if (answerShown && !endingFlag)
                    chainSequence[j] &= 0xfffdffff;
                else
                    chainSequence[j] |= 0x20000;
            if (k == 30)
                if (gameMode == 8 || gameMode == 9)
                    chainSequence[j] |= 0x20000;
                else
                    chainSequence[j] &= 0xfffdffff;
        }

        // The game screen is pushed before the pause menu is shown so that it can be restored
        // afterwards.
        pushScreen();
        setMenu(chainSequence, 1);
        setScreen(5);
        // The board and sprites are drawn into the buffer so the menu has a backdrop.
        drawBoard(bufferGraphics);
        paintSprites(bufferGraphics);
        return true;
    }

    private static void tick()
    {
        if (activeCount > 0)
            activeCount--;
        removeDeadSprites();
        updateCounters();
        if (activeIndex >= 0)
            activeIndex--;
        // The pause menu is tried only when requested; if it opens, this frame's update is skipped
        if (((flags & 0x10000) != 0 || activeIndex == 0) && prepareFrame())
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
            // States 6 and 7 fall through into state 19, so they also run updateLevelEnd and
            // return.
            executeAction(33);
            /* fall through */

        case 7:
            executeAction(33);
            /* fall through */

        case 19:
            updateLevelEnd();
            return;

        case 8:
            updateIdle();
            break;

        case 10:
            animateSwap();
            break;

        case 12:
            refreshTimer();
            break;

        case 13:
            resetLevel();
            break;

        case 14:
            animateFlip();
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
            advanceStage();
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
                comboCount2++;
                // Every 12 ticks without allowMove, animOffset drops by one unless the animating
                // branch below handles it.
                if (comboCount2 >= 12)
                {
                    comboCount2 = 0;
                    rescueCount++;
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
                        // The period shrinks as rescueCount grows past levelSeedBase: 120 over the
                        // base gives 12 - 2 = 10 ticks, and it never goes below 1.
                        bonusPeriod = 12 - (rescueCount - levelSeedBase) / 60;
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
            glideSteps = 2;
            cursorCol--;
            // Steps off an edge wrap to the opposite side of the columns by rows board.
            if (cursorCol < 0)
                setCursor(columns - 1, cursorRow);
        }
        if ((i & 0x2040) != 0)
        {
            glideSteps = 2;
            cursorCol++;
            if (cursorCol >= columns)
                setCursor(0, cursorRow);
        }
        if ((i & 0x404) != 0)
        {
            glideSteps = 2;
            cursorRow--;
            if (cursorRow < 0)
                setCursor(cursorCol, rows - 1);
        }
        if ((i & 0x900) != 0)
        {
            glideSteps = 2;
            cursorRow++;
            if (cursorRow >= rows)
                setCursor(cursorCol, 0);
        }
    }

    private static boolean flushPendingMoves()
    {
        // keyBuffer is a ring of 32 entries
        for (int i = 0; i < holdY; i++)
        {
            repeatDelay = 12;
            // Replays the last holdY entries written before holdX; the & 0x1f wraps indexes, and
            // the +32 keeps the sum from going negative.
            pressedKey = keyBuffer[(holdX - holdY + i + 32) & 0x1f];
            moveCursor(pressedKey);
        }

        // A held key repeats first after 12 ticks and then every 2 ticks, and stops once it is no
        // longer set in flags.
        if (pressedKey != 0)
            if ((flags & pressedKey) == 0)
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
        holdX = 0;
        holdY = 0;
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
            openMenu(currentArrow);
        }
    }

    private static void countDownToMode()
    {
        animTick++;
        if (animTick == 10)
        {
            // The state saved in comboCount3 is restored before the game restarts.
            moveCount = comboCount3;
            restartGame();
        }
    }

}
