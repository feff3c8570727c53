/*
 * Draws and drives the game's menu screens on a 176 by 220 canvas, with every method sharing
 * static state. setScreen stores the new screen number in screenState2 and seeds the cursor,
 * scroll positions and per-screen data. The draw methods read that state on each repaint and
 * advance their own scroll and animation counters. Tile rows are kept as parallel data: a 10-byte
 * record per row in cellData, a name per row in cellNames[0], and a position map in tileData.
 * swapTiles edits these together, and collectTiles later turns the map into orderList.
 * updateStatusText builds the ticker line for the current screen from the same state.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static long elapsedTime = 0L;
    private static Graphics screenGraphics;
    static long frameTime;
    public static String[] strings;
    static byte[][] cupBytes;
    static int[] cupShifts;
    /**
     * Allocated as a fresh 2886-int array each time screen 125 or 113 is entered.
     */
    static int[] bufferRows;
    public static byte[][] boardCells;
    private static int cursorRow;
    private static int cursorCol;
    private static int curRow;
    private static int maxCol;
    public static int screenState2;
    public static int screenState;
    private static Image backgroundImage;
    private static Image cursorImage;
    private static Image bannerImage;
    private static Image highlightImage;
    public static int level;
    private static int cursorBase;
    private static int cursor;
    private static int levelIndex;
    private static int savedCursorTemp;
    private static int selectionCount;
    private static int[] iconIndexes;
    static int dragIndex;
    static boolean compactMode;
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
    static int listTop;
    /**
     * Position map for tile rows. Indexes 0 to 10 are the main list and 11 to 15 the reserve rows.
     * A value below 11 names a main-list tile, and collectTiles adds 20 to mark a reserve row as
     * collected.
     */
    public static byte[] tileData;
    public static boolean dirty;
    /**
     * Filled by collectTiles. Entries 0 to 2 hold reserve rows that received a main-list tile, and
     * entries 3 to 5 hold main rows that received a reserve tile.
     */
    public static byte[] orderList;
    public static int baseCount;
    /**
     * Top y of the upward-scrolling text in drawMessage. It drops by 2 per draw and restarts at
     * 170.
     */
    private static int statusY;
    private static int scrollX;
    private static String scrollText;
    public static int animStep;
    public static byte buttonState;
    private static boolean hasPlayed2;
    private static boolean humanFirst;
    public static int cursorIndex;
    public static String[] hints;
    public static boolean busy;
    private static boolean needsRedraw;
    public static int mode;
    public static int elapsedMinutes;
    protected static int cameraX;
    protected static int cameraY;
    public static int playerCount;
    /**
     * Read as 5-byte entries, one per goal: team, player id, credited team, then minute, where -1
     * and -2 are shown as "--".
     */
    private static byte[] commandQueue;
    static String[] playerNames;
    public static String[][] cellNames;
    public static byte[][] cellFlags;
    /**
     * Ten bytes per tile row. Bytes 0 to 3 feed the arrow and wedge values, byte 4 picks the icon
     * frame, byte 7 the label for rows past 10, and byte 8 is the id matched against goal entries.
     */
    public static byte[] cellData;
    private static byte[] lastSlot;
    public static int moveX;
    public static int savedScrollTemp;
    private static byte[] altData;
    private static int mode2;
    private static int highlightSlot;
    private static boolean hasAlternate;
    private static int boardSize;
    private static int groupIndex;
    private static int boardMode;
    private static int variant2;
    private static int roundType;
    private static boolean aiEnabled;
    private static int finishFlag;
    private static int chosenIndex;
    private static byte[] choiceLog;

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
                    Sprites.buildPalette(0, -3, 0, 0, 0, 0, 0);
                    break;
                }
                cursor = chosenIndex;
                loadRecord(0, choiceLog[cursor * 2 + 1], 0);
                break;
            case 113:
                bufferRows = new int[2886];
                break;
            // With cursorIndex 0, both loads use variant 0. If the two loads leave equal lastSlot
            // values, the second slot is reloaded with variant 1 so the pair differs.
            case 104:
                if (boardMode != 0)
                {
                    cursorIndex = 0;
                    loadRecord(0, altData[iconIndexes[0]], cursorIndex / 2);
                    loadRecord(1, altData[iconIndexes[1]], cursorIndex % 2);
                    if (lastSlot[0] == lastSlot[1])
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
        if (isKeyPressed(16))
        {
            cursor = wrapIndex(cursor + 1, count);
            needsRedraw = true;
        }
        else if (isKeyPressed(1))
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
            drawIconAt(0, 104, 51);
        }
        else
        {
            // In boardMode 0 the icon index is used directly; other modes map it through altData.
            drawArrowUp(screenGraphics, boardMode == 0 ? iconIndexes[0] : (int) altData[iconIndexes[0]], 104, 51);
            drawCursor(screenGraphics, 104, 51, 0);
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
                String text = getItemText(cursor);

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

            // Main-list rows take their label from the players of GameData.tick. Reserve rows take
            // it from byte 7 of their record.
            int playerNameIndex = j < 11 ? GameData.tick.players[j].labelIndex : (int) cellData[0 + j * 10 + 7];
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
            drawViewOverlay();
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
                        + elapsedMinutes + "'" + "    " + GameData.tick.score + " : "
                        + GameData.awayTeam.score + "    ";

                int truncate3 = GameData.tick.score + GameData.awayTeam.score;

                if (truncate3 > 100)
                {
                    truncate3 = 100;
                }

                for (int i = 0; i < truncate3; i++)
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
                && mode2 < 3 && boardMode == 1)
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
            scrollText = replacePlaceholder(strings[275], '~', "" + baseCount);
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

}
