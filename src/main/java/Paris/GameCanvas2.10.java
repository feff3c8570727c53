package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    static final int[] pinkPalette = {16375779, 16176095, 16176095};
    static final int[] tealPalette = {4049562, 10740421, 4049562};
    static final int[] peachPalette = {16376799, 16179155, 16179155};
    static final int[] greenPalette = {6205980, 11468650, 6205980};
    static final int[] panelOffsets = {56, 62, 56, 110, 116, 110};
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int[] mainMenuEntries = {0, 1, 28, 6, 7, 62, 56};
    static int[] subMenuEntries = {3, 13, 15, 14, 55, 56};
    static int[] settingsMenuEntries = {4, 16, 17, 18, 19, 20, 55, 56};
    static int[] levelMenuEntries = {2, 150, 152, 154, 156, 55, 56};
    static int[] helpMenuEntries = {32, 33, 34, 55, 56};
    static int[] pauseMenuEntries = {44, 45, 46, 55, 56};
    static int totalScore = 0;
    static boolean campaignMode;
    static byte medalTier;
    static int awardLevel;
    static int boardColumns = 8;
    static int boardRows = 7;
    static int[] tiles = new int[56];
    static int[] tileTimers = new int[56];
    static byte[] tileVisible = new byte[56];
    static int[] tileCounters = new int[56];
    static int boardTimer;
    static int[] displayedTiles = new int[56];
    static int[] tileModes = new int[56];
    static int[] tileX = new int[56];
    static int[] tileY = new int[56];
    static int[] tileTargetX = new int[56];
    static int[] tileTargetY = new int[56];
    static int colorCount = 6;
    static int animationTick;
    static int screenTicks;
    static int gameMode;
    static int stepCounter;
    static int levelScore;
    static int statusValue;
    static int statusLimit;
    static int statusStep;
    static int statusTimer;
    static int statusDelay;
    static int statusOffset;
    static int statusTarget;
    static int statusPhase;
    static int statusFlags;
    static boolean levelComplete = false;
    static int comboCount = 0;
    static int menuSelection;
    static byte firstPhraseIndex = -1;
    static byte secondPhraseIndex = -1;
    static byte thirdPhraseIndex = -1;
    static int[] colorScores = new int[6];
    static int clearedCount;
    static int bestChain;
    static int maxCombo;
    static int bonusRounds;
    static int[] colorCounts = new int[6];
    static int totalMoves = 0;
    static int totalClears = 0;
    static int totalChains = 0;
    static int moveScore = 0;
    static int clearScore = 0;
    static int bonusScore = 0;
    static int chainScore = 0;
    static int comboScore = 0;
    static int timeScore = 0;
    static int specialScore = 0;
    static int extraScore = 0;
    static int[] rankOrder = new int[6];
    static int chartBaseY;
    static int statsRowY;
    static int rankedCount;
    static int[][] boardHistory;
    static int[][] statsHistory;
    static int historyIndex;
    static int historyTop;
    static boolean historyReset;
    static int dialogType;
    static int dialogPhase;
    static int openTransition;
    static int closeTransition;
    static int dialogChoice;
    static boolean canEscape;
    static boolean dialogPersistent;
    static int leftIconId;
    static int rightIconId;
    static int dialogTicks;
    static String dialogText;
    static String dialogTitle;
    static String dialogFooter;
    static String[] dialogPages;
    static int pageIndex;
    static int dialogTimer;
    static int dialogDuration;
    static boolean dialogAutoClose;
    static int dialogHeight;
    static int visibleHeight;
    static int dialogOffsetX;
    static int dialogBaseY;
    static int dialogY;
    static int textMargin;
    static int menuSlide;
    static int barTopColor;
    static int barBottomColor;
    static short[] wrappedLines;
    static int headerHeight;
    static int footerHeight;
    static int iconWidth;
    static int keyState;
    static int redrawPending;
    static int rebuildPending;
    static SpriteFont textFont;
    static SpriteFont titleFont;
    static SpriteFont[] sprites;

    private static void paintResults(Graphics graphics) {
        // The static layout is drawn once into the off-screen buffer. Later frames only copy the
        // buffer and draw the markers straight onto the screen.
        if (rebuildPending != 0) {
            rebuildPending = 0;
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
            drawBackdrop(-1, false);
            titleFont.drawString(bufferGraphics, getText(99), 88, 18, 3);
            textFont.setPalette(12);
            for (int i = 0; i < rankedCount; i++) {
                // Markers are spread evenly over the 176-pixel width. With 3 ranked colors, x =
                // 44, 88 and 132.
                int x = (i + 1) * 176 / (rankedCount + 1);
                int score = colorScores[rankOrder[i]];
                textFont.drawString(bufferGraphics, Integer.toString(score), x, chartBaseY + 11 + 2, 17);
            }
            drawStatLine(statsRowY, 116, Integer.toString(clearedCount));
            drawStatLine(statsRowY + 10, 119, Integer.toString(bestChain));
            drawStatLine(statsRowY + 20, 101, maxCombo < 2 ? "-" : Integer.toString(maxCombo));
            drawStatLine(statsRowY + 30, 102, bonusRounds < 1 ? "-" : Integer.toString(bonusRounds));
            if (campaignMode) {
                if (gameMode != 4) {
                    drawStatLine(50, 117, Integer.toString(levelScore));
                }
                if (awardLevel > 0) {
                    drawStatLine(60, 97, Integer.toString(awardLevel));
                    // medalTier picks the palette from the top down, so tier 0 maps to palette 3.
                    sprites[8].setPalette(3 - medalTier);
                    sprites[8].drawFrame(bufferGraphics, 1, 88, 78, 0, 0, 0);
                } else {
                    textFont.drawString(bufferGraphics, getText(98), 88, 70, 17);
                }
                textFont.drawString(bufferGraphics, getText(118), 15, 90, 20);
                textFont.setPalette(10);
                textFont.drawString(bufferGraphics, Integer.toString(totalScore), 161, 90, 24);
            } else {
                drawStatLine(62, 117, Integer.toString(levelScore));
                drawStatLine(72, 87, Integer.toString(bonusScore));
            }
            textFont.setPalette(5);
            textFont.drawString(bufferGraphics, getText(83), 88, 208, 3);
        }
        if (redrawPending != 0) {
            redrawPending = 0;
            graphics.drawImage(bufferImage, 0, 0, 0);
            // Markers go onto the screen and not into the buffer, so they are drawn again on every
            // redraw.
            for (int i = 0; i < rankedCount; i++) {
                int x = (i + 1) * 176 / (rankedCount + 1);
                drawColorMarker(graphics, rankOrder[i], x, chartBaseY, true);
            }
        }
    }

    private static void tickWaitScreen() {
        screenTicks++;
        redrawPending = -1;
        // Input is ignored for the first 10 ticks, so a key still held from the previous screen
        // does not skip this one.
        if (screenTicks >= 10 && keyState != 0) {
            popScreen();
            setScreen(2);
        }
    }

    private static void paintSummary(Graphics graphics) {
        if (rebuildPending != 0) {
            rebuildPending = 0;
            drawBackdrop(-1, false);
            titleFont.drawOutlinedString(bufferGraphics, getText(183), 88, 18, 3);
            // The three phrase indexes start at -1, so they have to be set before this screen is
            // built or the lookups land one entry below each base.
            String first = getText(229 + firstPhraseIndex);
            String second = getText(259 + secondPhraseIndex);
            String third = getText(289 + thirdPhraseIndex);
            textFont.setPalette(12);
            textFont.setLineSpacing(0);
            textFont.wrapLines(first, 156);
            // Zero times (lineHeight - 1) is the line-spacing term left out for spacing 0, so a
            // block's height is line height times the line count. Masking with 0xff reads the
            // count as unsigned.
            int firstHeight = (SpriteFont.lineHeight[0] - 1) * 0 + SpriteFont.lineHeight[0] * (textFont.lineCount[0] & 0xff);
            textFont.wrapLines(second, 156);
            int secondHeight = (SpriteFont.lineHeight[0] - 1) * 0 + SpriteFont.lineHeight[0] * (textFont.lineCount[0] & 0xff);
            textFont.wrapLines(third, 156);
            // center the three blocks vertically, 8 pixels apart
            int top = 117 - (firstHeight + secondHeight + ((SpriteFont.lineHeight[0] - 1) * 0 + SpriteFont.lineHeight[0] * (textFont.lineCount[0] & 0xff))) / 2 - 8;
            // Each text is wrapped again just before drawing because wrapLines refills lineCount
            // and returns the lines for the string that was wrapped last.
            short[] firstLines = textFont.wrapLines(first, 156);
            textFont.drawWrapped(bufferGraphics, first, firstLines, 88, top, 0, -1, 17);
            short[] secondLines = textFont.wrapLines(second, 156);
            textFont.drawWrapped(bufferGraphics, second, secondLines, 88, top + firstHeight + 8, 0, -1, 17);
            short[] thirdLines = textFont.wrapLines(third, 156);
            textFont.drawWrapped(bufferGraphics, third, thirdLines, 88, top + firstHeight + secondHeight + 16, 0, -1, 17);
            textFont.setPalette(5);
            textFont.drawString(bufferGraphics, getText(83), 88, 208, 3);
        }
        if (redrawPending != 0) {
            redrawPending = 0;
            graphics.drawImage(bufferImage, 0, 0, 0);
        }
    }

    private static void loadStage(int stage) {
        loadPresetRecord("/d7", true);
        byte[] data = readPresetRecord(stage, false);
        unloadPresetRecord();
        boardColumns = data[0];
        boardRows = data[1];
        colorCount = 6;
        int offset = 2;
        boardTimer = 0;
        int index = 0;
        // The loop always covers the full 8x7 grid of 56 cells, whatever size the stage has. Cells
        // beyond the stage's own columns and rows are filled with tile 26.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                tileTimers[index] = 0;
                tileVisible[index] = 1;
                tileCounters[index] = 0;
                if (col < boardColumns && row < boardRows) {
                    // Stage bytes are read as unsigned and consumed in row-major order, so the
                    // record must hold columns times rows tile bytes after the two size bytes.
                    tiles[index] = data[offset++] & 0xff;
                    if ((tiles[index] & 0x40) != 0) {
                        // Flag 0x40 in the record is moved to bit 0x1000, keeping the low 6 bits
                        // of the tile.
                        tiles[index] = tiles[index] & 0x3f | 0x1000;
                    }
                    if ((tiles[index] & 0x80) != 0) {
                        // This runs after the 0x40 step and masks with 0x3f again, so a byte that
                        // carries both flags keeps only 0x80.
                        tiles[index] = tiles[index] & 0x3f | 0x80;
                    }
                } else {
                    // cells outside the stage
                    tiles[index] = 26;
                }
                // Each cell is 22 pixels square. The current and target positions start equal, so
                // nothing moves when the stage is loaded.
                tileX[index] = col * 22;
                tileY[index] = row * 22;
                tileTargetX[index] = col * 22;
                tileTargetY[index] = row * 22;
                displayedTiles[index] = tiles[index];
                tileModes[index] = 2;
                index++;
            }
        }
        // Both history indexes are set to -1, so the first saveHistory writes snapshot 0.
        historyIndex = -1;
        historyTop = -1;
        historyReset = true;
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
            tiles[i] = boardHistory[historyIndex][i];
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
        refreshBoard();
    }

    private static void saveHistory() {
        // A save always becomes the newest entry. Snapshots beyond the index are dropped because
        // historyTop is set to this index. The index is not bounds-checked here, so boardHistory
        // must have enough rows.
        historyIndex++;
        for (int i = 0; i < 56; i++) {
            boardHistory[historyIndex][i] = tiles[i];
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
        historyReset = false;
    }

    private static void openDialog(int type) {
        dialogAutoClose = false;
        dialogPhase = 1;
        dialogType = type;
        dialogTicks = 0;
        dialogChoice = -1;
        canEscape = true;
        dialogPersistent = false;
        dialogHeight = 0;
        dialogY = 109;
        dialogBaseY = dialogY;
        setTransition(0, 0);
        dialogText = "";
        dialogTitle = null;
        // Only dialog types 1 and 2, which wait for a key, get a footer.
        dialogFooter = type != 1 && type != 2 ? null : getText(83);
        leftIconId = -1;
        rightIconId = -1;
        textMargin = 3;
        barTopColor = -39254;
        barBottomColor = -39254;
        dialogTimer = 0;
        wrappedLines = null;
        // The height starts at 0 and the transition is set before the text is measured, so callers
        // must measure and set the transition again once the content is known.
        setDialogAnimation(0);
    }

    private static void openPersistentDialog(int type) {
        openDialog(type);
        dialogPersistent = true;
    }

    private static void setBarColors(int topColor, int bottomColor) {
        barTopColor = topColor;
        barBottomColor = bottomColor;
    }

    private static void setDialogTimer(int ticks) {
        dialogTimer = ticks;
        dialogDuration = ticks;
        setDialogAnimation(0);
    }

    private static void setText(String text) {
        dialogText = text;
    }

    private static void setPages(String[] pages) {
        dialogPages = pages;
        pageIndex = 0;
    }

    private static void wrapDialogText() {
        int width = 174;
        // A choice or a left icon takes iconWidth from the 174-pixel text width, and a right icon
        // takes it again. For example, a right icon alone leaves 174 - 66 = 108.
        if (dialogChoice != -1 || leftIconId != -1) {
            width = 174 - iconWidth;
        }
        if (rightIconId != -1) {
            width -= iconWidth;
        }
        String text;
        // Types 2 and 4 show pages, and every other type shows dialogText.
        if (dialogType != 2 && dialogType != 4) {
            text = dialogText;
        } else {
            text = dialogPages[pageIndex];
        }
        wrappedLines = textFont.wrapLines(text, width);
    }

    private static void layoutDialog() {
        iconWidth = 0;
        if (leftIconId != -1) {
            iconWidth = 40;
        }
        if (rightIconId != -1) {
            iconWidth = 66;
            textMargin = 6;
        }
        // A choice dialog overrides the icon widths and margin that were set above, so these steps
        // must stay in this order.
        if (dialogChoice == -1) {
            headerHeight = 13;
        } else {
            textMargin = canEscape ? 6 : 10;
            headerHeight = 21;
            iconWidth = canEscape ? 75 : 80;
        }
        footerHeight = 13;
    }

    private static void measureDialogHeight() {
        layoutDialog();
        dialogHeight = 0;
        textFont.setLineSpacing(1);
        if (dialogType != 2 && dialogType != 4) {
            wrapDialogText();
            int height;
            // Height = (lineHeight - 1) for spacing 1, plus lineHeight times the number of lines,
            // plus header, footer and 16. For example, with lineHeight 10 and 3 lines: 9 + 30 + 13
            // + 13 + 16 = 81.
            if ((height = (SpriteFont.lineHeight[0] - 1) * 1 + SpriteFont.lineHeight[0] * (textFont.lineCount[0] & 0xff) + headerHeight + footerHeight + 16) > dialogHeight) {
                dialogHeight = height;
            }
        } else {
            int width = 174;
            if (dialogChoice != -1 || leftIconId != -1) {
                width = 174 - iconWidth;
            }
            if (rightIconId != -1) {
                width -= iconWidth;
            }
            // the dialog is as high as its tallest page
            for (int i = 0; i < dialogPages.length; i++) {
                textFont.wrapLines(dialogPages[i], width);
                int height;
                if ((height = (SpriteFont.lineHeight[0] - 1) * 1 + SpriteFont.lineHeight[0] * (textFont.lineCount[0] & 0xff) + headerHeight + footerHeight + 16) > dialogHeight) {
                    dialogHeight = height;
                }
            }
        }
    }

    private static void setDialogTitle(String title) {
        dialogTitle = title;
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
                            if (menuSlide < 0 && dialogChoice != -1) {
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
                        if (dialogChoice != -1 && menuSlide > -88) {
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
                closeDialog();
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
        setBarColors(-2389082, -2389082);
        drawCurveBar(bufferGraphics, 0, 110, 13, 13, 64);
        textFont.setPalette(11);
        textFont.drawString(bufferGraphics, getText(96), 88, 110, 3);
    }
}
