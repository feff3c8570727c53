package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    static final int[] menuSizes = {53, 42, 27, 15, 6};
    static final int[] lightColors = {16375779, 16176095, 16176095};
    static final int[] darkColors = {4049562, 10740421, 4049562};
    static final int[] edgeColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] fontIndices = {56, 62, 56, 110, 116, 110};
    static Image background;
    static Graphics screenGraphics;
    static int frameCounter;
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
    static Sprite baseSprite;
    static boolean answerShown;
    static byte subState;
    static int[] columnX = new int[10];
    static int[] rowY = new int[9];
    static int columns = 8;
    static int rows = 7;
    static int[] tileTypes = new int[56];
    static int[] boardGrid = new int[56];
    static byte[] cellFlags2 = new byte[56];
    static int boardState;
    static int[] cellCache = new int[56];
    static int[] cellFrames = new int[56];
    static int[] tileX = new int[56];
    static int[] tileY = new int[56];
    static int[] targetX = new int[56];
    static int[] targetY = new int[56];
    static int cursorCol;
    static int cursorRow;
    static int[] bonusCounters = new int[5];
    static int[] slotFrame = new int[5];
    static int statusValue;
    static int[] scoreThresholds = {
            0, 10, 25, 50, 100,
            250, 500, 750, 1000, 1500, 2500, 3000,
            5000, 7500, 10000, 99999
    };
    static int boardOriginX;
    static int boardOriginY;
    static int activeCount = 6;
    static int moveCount;
    static int gameMode;
    static int hintTile;
    static int score2;
    static int displayedScore;
    static int targetScore;
    static int chainCount;
    static int shownCount;
    static int cellTotal;
    static int activeSlot;
    static int collectTarget;
    static int shownCollected;
    static int gameTimer2;
    static boolean allowMove;
    static int swapStep = 0;
    static int hintFromIdx;
    static int fadeLevel;
    static boolean hintHorizontal = false;
    static int gameTimer4;
    static int gameTimer = 1;
    static int flashType;
    static int flashReplacement;
    static boolean gameOver = false;
    static int cursorDrawX;
    static int cursorDrawY;
    static int cursorEaseSteps = 0;
    static int progressPermille;
    static int[] randomPalette = new int[6];
    static int[] kindCollected = new int[6];
    static int bonusCount2 = 0;
    static int scoreIndex = 0;
    static boolean boardVisible;
    static int statusCache;
    static int lastCursorB;
    static Sprite textRenderer;
    static Sprite bonusSprite;
    static Sprite[] sprites;
    static Sprite selectorSprite;
    static Sprite cursorSprite;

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
        // rows: originX = 88 - 176/2 = 0 and originY = 109 - 154/2 = 32.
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
                paintTitle(g);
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
                // gameTimer must not be zero here. With gameTimer4 = 30 and gameTimer = 120, the
                // progress is 250 per mille.
                progressPermille = gameTimer4 * 1000 / gameTimer;
                drawBottomBar(screenGraphics);
                return;
            }
            case 1: {
                if (lastCursorB != 0) {
                    textRenderer.setSpacing(10);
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
                if (gameTimer4 > gameTimer) {
                    gameTimer4 = gameTimer;
                }

                progressPermille = gameTimer4 * 1000 / gameTimer;
                drawBottomBar(screenGraphics);
                refreshScoreDisplay();
                return;
            }
            case 2: {
                textRenderer.setSpacing(10);
                if (lastCursorB != 0) {
                    textRenderer.drawString(
                            screenGraphics,
                            getText(91),
                            175,
                            31,
                            40);
                }

                boolean animating = false;
                if (lastCursorB != 0 && gameTimer2 < 0) {
                    gameTimer2 = 0;
                }

                if (gameTimer2 >= 0) {
                    animating = true;
                    drawInClip(150, 0, 26, 22);

                    sprites[24]
                            .drawAnimation(
                                    screenGraphics,
                                    1,
                                    sprites[24].getFrameCount(1) - 1 - gameTimer2,
                                    152,
                                    0, 0, 0, 0);

                    gameTimer2--;
                }

                // The shown counter catches up with chainCount one step at a time. It moves only
                // after the previous icon animation has finished (gameTimer2 == -1), and each step
                // restarts that animation.
                if (shownCount != chainCount || animating) {
                    if (shownCount < chainCount && gameTimer2 == -1) {
                        shownCount++;
                        gameTimer2 = sprites[24].getFrameCount(1) - 1;
                    }

                    bonusSprite.drawString(
                            screenGraphics,
                            Integer.toString(cellTotal - shownCount),
                            163,
                            11,
                            3);
                }

                progressPermille = gameTimer4 * 1000 / gameTimer;
                drawBottomBar(screenGraphics);
                refreshScoreDisplay();
                return;
            }
            case 3: {
                textRenderer.setSpacing(10);

                if (lastCursorB != 0 && gameTimer2 < 0) {
                    gameTimer2 = 0;
                }

                if (gameTimer2 >= 0) {
                    sprites[24]
                            .drawFrame(screenGraphics, 0, 152, 0, 0, 0, 0);

                    sprites[28 + activeSlot]
                            .drawAnimation(
                                    screenGraphics,
                                    1,
                                    gameTimer2,
                                    163,
                                    11,
                                    0, 0, 0);

                    gameTimer2--;
                }

                if (shownCollected != kindCollected[activeSlot]
                        || lastCursorB != 0) {
                    // The shown count goes up by one at most every other frame and never passes
                    // collectTarget.
                    if (shownCollected < kindCollected[activeSlot]
                            && shownCollected < collectTarget
                            && frameCounter % 2 == 0) {
                        shownCollected++;
                        if (gameTimer2 == -1) {
                            gameTimer2 = sprites[28
                                    + activeSlot].getFrameCount(1) - 1;
                        }
                    }

                    drawInClip(140, 22, 35, 9);

                    textRenderer.drawString(
                            screenGraphics,
                            shownCollected + "/" + collectTarget,
                            175,
                            31,
                            40);
                }

                progressPermille = gameTimer4 * 1000 / gameTimer;
                drawBottomBar(screenGraphics);
                refreshScoreDisplay();
                return;
            }
            case 4:
                return;
            case 8: {
                // The score text is redrawn only when the score changes.
                if (displayedScore != score2) {
                    displayedScore = score2;
                    drawInClip(0, 0, 104, 32);

                    textRenderer.setSpacing(10);
                    textRenderer.drawString(
                            screenGraphics,
                            scoreIndex == scoreThresholds.length - 2
                                    ? Integer.toString(score2)
                                    : score2 + "/" + scoreThresholds[scoreIndex + 1],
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

        if (moveCount == 14 && kind == flashType && frameCounter % 4 < 2) {
            kind = flashReplacement;
        }

        if (kind == 21) {
            // Cycling tile: shows each palette colour in turn.
            kind = randomPalette[frameCounter / 4 % activeCount];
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
        Sprite spr;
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
            if (cellFlags2[idx] > 0) {
                seq = 0;
            } else if (cellFlags2[idx] == 0) {
                seq = 4;
            }
        }

        sprites[24].drawFrame(g, seq, x, y, 0, 0, 0);
    }

    private static void drawBoard(Graphics g) {
        if (gameOver) return;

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

                // While moveCount is 14, tiles of flashType blink. On two frames out of every
                // four, drawTile draws them as flashReplacement.
                if (moveCount == 14
                        && (tileTypes[idx] & 0xff) == flashType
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
            int cb = boardOriginX + tileX[fadeLevel];
            int rb = boardOriginY + tileY[fadeLevel];

            drawTileBack(g, hintFromIdx, ca, ra);
            drawTileBack(g, fadeLevel, cb, rb);

            // The two tiles move in opposite directions along the swap axis, so they meet in the
            // middle.
            if (hintHorizontal) {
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

            drawTile(g, tileTypes[fadeLevel], cb, rb, false);
            drawTileOverlay(g, tileTypes[fadeLevel], cb, rb);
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
            if (kind >= 0 && kind < 6 && !gameOver && cursorDrawX == cursorCol * 22 + 11 && cursorDrawY == cursorRow * 22 + 11
                    && (swapStep <= 0 || hintFromIdx != idx && fadeLevel != idx)) {
                sprites[28 + kind].drawAnimation(g, 2, frameCounter / 2 % 4, sx, sy, 0, 0, 0);
            }
            selectorSprite.drawAnimation(g, 0, frameCounter / 2 % 4, sx, sy, 0, 0, 0);
        } else if (moveCount == 1) {
            selectorSprite.drawAnimation(g, 1, frameCounter % 4, sx - 11, sy - 11, 0, 0, 0);
        } else {
            selectorSprite.drawFrame(g, 10, sx, sy, 0, 0, 0);
        }
        drawTileOverlay(g, tileTypes[idx], boardOriginX + targetCx, boardOriginY + targetCy);
    }
}
