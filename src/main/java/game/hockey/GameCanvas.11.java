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
package game.hockey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Part of the GameCanvas class that loads the match tables, sounds and music,
// queues player moves, and exchanges cell records.
// Members used here and declared in other parts of the class:
//   public static short readShort(byte[] data, int offset)
//   public static int randomInt(int min, int max)
//   int readInt(byte[] data, int offset)
public final class GameCanvas extends Canvas implements Runnable
{
    static long timeStamp;

    public static int screenState2;

    private static Image tileImage;

    private static Image arrowImage;

    private static Image barImage;

    private static Image cursorImage;

    private static Image arrowImage3;

    static Graphics backBuffer;

    public static Image logoImage;

    public static short[][] pointTable;

    private static boolean hardMode;

    private static boolean humanFirst;

    public static int cursorX;

    public static int cursorY;

    private static final Font textFont;

    public static int mode;

    public static int elapsedMinutes;

    public static int alpha;

    public static int dragStart;

    public static int scoreA;

    public static int menuCursor;

    public static int timerA;

    public static int stateTimer;

    public static int playerCount;

    public static int activeColor;

    /**
     * Move log of 5-byte slots, filled by enqueueMove at the slot given by the sum of both sides'
     * delays minus one; slots at 100 or above are never written.
     */
    private static byte[] commandQueue;

    static byte[] dataBlob;

    private static String[] labels;

    static String[] playerNames;

    public static String[][] cellNames;

    public static String[] labelNames;

    /**
     * Per side, four values unpacked from one byte in loadRecord, each stored as 3 minus a 2-bit
     * field.
     */
    public static byte[][] cellFlags;

    /**
     * Cell attributes, 160 bytes per side and 10 bytes per cell, so side n cell i starts at n *
     * 160 + i * 10; loadCells fills offsets 0 to 9 and loadRecord then overwrites offset 9 with a
     * palette id.
     */
    public static byte[] cellData;

    /**
     * Per side, the colour byte chosen in loadRecord, or -1 (side 0) or -2 (side 1) in its special
     * case.
     */
    private static byte[] lastSlot;

    private static boolean soundEnabled;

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

    public static int moveX;

    /**
     * Rows per cell; byte 0 is set by loadCellStates and bytes 5 and 6 hold a 16-bit value, high
     * byte first, that recordExchange adds to and subtracts from.
     */
    private static byte[][] cellState;

    private static byte[] altData;

    private static int mode2;

    /**
     * When one cell of an exchange equals this value, recordExchange uses the two sides' delays
     * instead of random counts.
     */
    private static int highlightSlot;

    /**
     * Exchange log of 4-byte records: first cell, second cell, first cell's count, second cell's
     * count; cellCount gives the next free record.
     */
    private static byte[] cellBuffer;

    private static int cellCount;

    private static byte defaultResult;

    private static int boardSize;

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
     * Settles an exchange between cells n and n2, logs it to cellBuffer and returns 3, 2 or 1 as
     * n's count is higher than, equal to or lower than n2's, or a fixed result when either cell is
     * highlightSlot.
     */
    private static byte recordExchange(int n, int n2)
    {
        if (n == GameCanvas.highlightSlot)
        {
            // First cell is the highlighted one, so its count is this side's delay and the other
            // cell's is the enemy delay.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) n;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) n2;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) Side.instance.delay;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) Side.enemySide.delay;
            GameCanvas.cellCount++;
            short n4 = GameCanvas.readShort(GameCanvas.cellState[n], 5);
            // The difference is added to n and subtracted from n2; the cast and byte writes keep
            // only 16 bits, so the value wraps beyond the short range.
            short n5 = (short) (n4 + (Side.instance.delay - Side.enemySide.delay));
            GameCanvas.cellState[n][5] = (byte) ((n5 & 65280) >> 8);
            GameCanvas.cellState[n][6] = (byte) (n5 & 255);
            n4 = GameCanvas.readShort(GameCanvas.cellState[n2], 5);
            n5 = (short) (n4 + (Side.enemySide.delay - Side.instance.delay));
            GameCanvas.cellState[n2][5] = (byte) ((n5 & 65280) >> 8);
            GameCanvas.cellState[n2][6] = (byte) (n5 & 255);
            return GameCanvas.defaultResult;
        }
        if (n2 == GameCanvas.highlightSlot)
        {
            // Mirror of the previous case: n2 is highlighted, so the delays swap places in the
            // record and in the adjustments.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) n2;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) n;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) Side.instance.delay;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) Side.enemySide.delay;
            GameCanvas.cellCount++;
            short readShort = GameCanvas.readShort(GameCanvas.cellState[n], 5);
            final int n6 = readShort + (Side.enemySide.delay - Side.instance.delay);
            GameCanvas.cellState[n][5] = (byte) ((n6 & 65280) >> 8);
            GameCanvas.cellState[n][6] = (byte) (n6 & 255);
            readShort = GameCanvas.readShort(GameCanvas.cellState[n2], 5);
            final int n7 = readShort + (Side.instance.delay - Side.enemySide.delay);
            GameCanvas.cellState[n2][5] = (byte) ((n7 & 65280) >> 8);
            GameCanvas.cellState[n2][6] = (byte) (n7 & 255);
            // Returns the mirror of defaultResult on the 1-to-3 scale, since here n2 holds the
            // highlighted slot.
            return (byte) (4 - GameCanvas.defaultResult);
        }
        final int[] array = new int[2];
        array[0] = GameCanvas.cellState[n][0];
        array[1] = GameCanvas.cellState[n2][0];
        // n8 is the mean of both cells' byte 0 and n9 is the index of the higher one, with ties
        // going to n; for 90 and 30 the mean is 60, n9 is 0 and n10 is (90 - 60) / 10 = 3.
        final int n8 = (array[0] + array[1]) / 2;
        final int n9 = (array[0] >= array[1]) ? 0 : 1;
        int n10 = (array[n9] - n8) / 10;
        if (n10 == 0)
        {
            // A gap under 10, such as 72 against 68, gives 0 and is raised to 1 so the stronger
            // cell still has a base count.
            n10 = 1;
        }
        // n11 is the stronger cell's count, the base shifted by randomInt(-2, 2) and kept
        // non-negative; n12 is the weaker cell's count from randomInt(0, 2).
        int n11 = n10 + randomInt(-2, 2);
        if (n11 < 0)
        {
            n11 = 0;
        }
        int n12 = randomInt(0, 2);
        // When mode2 is above 2 a tie is broken in the stronger cell's favour, so the 2 result
        // cannot come from this path.
        if (GameCanvas.mode2 > 2 && n12 == n11)
        {
            n11++;
        }
        int readShort2;
        int n14;
        if (n9 == 0)
        {
            // n is the stronger cell here: it gains n11 - n12 and n2 gains the opposite, so both
            // adjustments sum to zero.
            short readShort = GameCanvas.readShort(GameCanvas.cellState[n], 5);
            final int n13 = readShort + (n11 - n12);
            GameCanvas.cellState[n][5] = (byte) ((n13 & 65280) >> 8);
            GameCanvas.cellState[n][6] = (byte) (n13 & 255);
            readShort = GameCanvas.readShort(GameCanvas.cellState[n2], 5);
            n14 = readShort + (n12 - n11);
            GameCanvas.cellState[n2][5] = (byte) ((n14 & 65280) >> 8);
            GameCanvas.cellState[n2][6] = (byte) (n14 & 255);
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) n;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) n2;
            // Counts are written in n, n2 order, so the stronger count goes first in this branch.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) n11;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) n12;
            int n15 = GameCanvas.cellCount + 1;
            GameCanvas.cellCount = n15;
            if (n11 > n12)
            {
                return 3;
            }
            if (n11 == n12)
            {
                return 2;
            }
            return 1;
        }
        else
        {
            // n2 is the stronger cell, so it gains n11 - n12 and n loses the same amount.
            readShort2 = GameCanvas.readShort(GameCanvas.cellState[n2], 5);
            final int n16 = readShort2 + (n11 - n12);
            GameCanvas.cellState[n2][5] = (byte) ((n16 & 65280) >> 8);
            GameCanvas.cellState[n2][6] = (byte) (n16 & 255);
            readShort2 = GameCanvas.readShort(GameCanvas.cellState[n], 5);
            n14 = readShort2 + (n12 - n11);
            GameCanvas.cellState[n][5] = (byte) ((n14 & 65280) >> 8);
            GameCanvas.cellState[n][6] = (byte) (n14 & 255);
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4] = (byte) n;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 1] = (byte) n2;
            // n is weaker here, so its count n12 goes first, keeping the record in n, n2 order.
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 2] = (byte) n12;
            GameCanvas.cellBuffer[GameCanvas.cellCount * 4 + 3] = (byte) n11;
            final int n17 = GameCanvas.cellCount + 1;
            GameCanvas.cellCount = n17;
            // The result stays from n's side: a win for the stronger n2 returns 1.
            if (n11 > n12)
            {
                return 1;
            }
            if (n11 == n12)
            {
                return 2;
            }
            return 3;
        }
    }

    /**
     * Writes one 5-byte record for the unit involved in the current play into commandQueue and
     * then moves lastPossessor's fatigue up or down by 5 depending on whether n matches that
     * unit's nearest player's team.
     */
    public static void enqueueMove(final int n)
    {
        // In mode 99 the unit is Side.currentUnit; otherwise it is the current possessor, falling
        // back to the last one when nobody holds it.
        final Player2 player2 = (GameCanvas.mode == 99) ? Side.currentUnit : ((Player2.possessor != null) ? Player2.possessor : Player2.lastPossessor);
        int slot;
        // Slot index is the total of both sides' delays minus one, so records land in play order;
        // from 100 on the call returns without writing or changing fatigue.
        if ((slot = Side.instance.delay + Side.enemySide.delay - 1) >= 100)
        {
            return;
        }
        GameCanvas.commandQueue[slot * 5] = (byte) n;
        GameCanvas.commandQueue[slot * 5 + 2] = (byte) player2.getNearestPlayer.team;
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
            if (player2.getNearestPlayer.team != 0)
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
        // Fatigue is changed on lastPossessor, not on the unit chosen above, by +5 when n equals
        // that unit's nearest player's team and by -5 otherwise.
        if (n == player2.getNearestPlayer.team)
        {
            final Player2 lastPossessor = Player2.lastPossessor;
            lastPossessor.fatigue += 5;
        }
        else
        {
            final Player2 lastPossessor2 = Player2.lastPossessor;
            lastPossessor2.fatigue -= 5;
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
     * Loads record n2 of the 16-byte table for side n, with n3 choosing between the record's two
     * colour triples.
     */
    private static void loadRecord(final int n, final int n2, final int n3)
    {
        int n4 = 72 + n2 * 16;
        final short nameOffset = readShort(GameCanvas.dataBlob, n4);
        n4 += 2;
        final byte nameLength = GameCanvas.dataBlob[n4++];
        GameCanvas.playerNames[n] = readString(nameOffset, nameLength);
        // Skips the 3-byte label that loadNameTable reads.
        n4 += 3;
        // Two colour triples follow: n5, n6, n7 are used when n3 is 0 and n8, n9, n10 otherwise.
        final byte n5 = GameCanvas.dataBlob[n4++];
        final byte n6 = GameCanvas.dataBlob[n4++];
        final byte n7 = GameCanvas.dataBlob[n4++];
        final byte n8 = GameCanvas.dataBlob[n4++];
        final byte n9 = GameCanvas.dataBlob[n4++];
        final byte n10 = GameCanvas.dataBlob[n4++];
        if (n == 0)
        {
            // The next byte is a formation number, kept in cursorX for side 0 or cursorY for side
            // 1 and passed to that side's loadFormation.
            GameCanvas.cursorX = GameCanvas.dataBlob[n4++];
            Side.instance.loadFormation(GameCanvas.cursorX);
        }
        else
        {
            GameCanvas.cursorY = GameCanvas.dataBlob[n4++];
            Side.enemySide.loadFormation(GameCanvas.cursorY);
        }
        // Record 55, or record 47 on side 1 when playerCount is 6, takes the special path that
        // stores -1 or -2 in lastSlot and passes that value to buildPalette in place of 19.
        if (n2 != 55 && (GameCanvas.playerCount != 6 || n2 != 47 || n != 1))
        {
            if (n3 == 0)
            {
                GameCanvas.lastSlot[n] = n5;
                Sprite2.buildPalette(n, 19, n5, n6, n7, 19, 19);
            }
            else
            {
                GameCanvas.lastSlot[n] = n8;
                Sprite2.buildPalette(n, 19, n8, n9, n10, 19, 19);
            }
        }
        else if (n3 == 0)
        {
            GameCanvas.lastSlot[n] = -1;
            Sprite2.buildPalette(n, -1, n5, n6, n7, 19, 19);
        }
        else
        {
            GameCanvas.lastSlot[n] = -2;
            Sprite2.buildPalette(n, -2, n8, n9, n10, 19, 19);
        }
        // The next short is the 1-based number of this side's first cell record, handed to
        // loadCells.
        final int n11 = readShort(GameCanvas.dataBlob, n4);
        n4 += 2;
        loadCells(n, n11);
        final byte n12 = GameCanvas.dataBlob[n4];
        // One packed byte gives four flags, highest bits first, each stored as 3 minus its field;
        // for 0x1B the flags are 3, 2, 1, 0.
        GameCanvas.cellFlags[n][0] = (byte) (3 - (n12 >> 6 & 0x3));
        GameCanvas.cellFlags[n][1] = (byte) (3 - (n12 >> 4 & 0x3));
        GameCanvas.cellFlags[n][2] = (byte) (3 - (n12 >> 2 & 0x3));
        GameCanvas.cellFlags[n][3] = (byte) (3 - (n12 & 0x3));
        int n13 = 0;
        final byte[][] array = new byte[22][2];
        for (int i = 0; i < 16; ++i)
        {
            // Offset 9 of each cell still holds the raw byte copied by loadCells; it is read here
            // and then replaced with a palette id.
            final int n14 = n * 160 + i * 10 + 9;
            if (n2 != 55 && (GameCanvas.playerCount != 6 || n2 != 47 || n != 1))
            {
                // n15 is bits 6 and 7 plus 12 and n16 is bits 3 to 5 plus 15; a 3-bit field of 4
                // makes n16 take n15's value.
                final byte n15 = (byte) ((GameCanvas.cellData[n14] >> 6 & 0x3) + 12);
                byte n16 = (byte) ((GameCanvas.cellData[n14] >> 3 & 0x7) + 15);
                if (n16 - 15 == 4)
                {
                    n16 = n15;
                }
                boolean b = false;
                // Reuses an earlier palette when the same pair was already built, so cells with
                // equal pairs share an id; the search starts at entry 1.
                for (int j = 1; j < n13; ++j)
                {
                    if (array[j][0] == n16 && array[j][1] == n15)
                    {
                        b = true;
                        GameCanvas.cellData[n14] = (byte) (6 + 22 * n + j);
                        break;
                    }
                }
                if (!b)
                {
                    array[n13][0] = n16;
                    array[n13][1] = n15;
                    if (n3 == 0)
                    {
                        // Palette ids for side n run from 6 + 22 * n, so side 0 uses 6 to 27 and
                        // side 1 starts at 28; at most 16 are built because there are 16 cells.
                        Sprite2.buildPalette(6 + 22 * n + n13, 19, n5, n6, n7, n15, n16);
                    }
                    else
                    {
                        Sprite2.buildPalette(6 + 22 * n + n13, 19, n8, n9, n10, n15, n16);
                    }
                    GameCanvas.cellData[n14] = (byte) (6 + 22 * n + n13);
                    ++n13;
                }
            }
            else
            {
                // In the special case every cell takes the side's own palette id n.
                GameCanvas.cellData[n14] = (byte) n;
            }
        }
    }

    /**
     * Fills side n's 16 cells from 7-byte records starting at offset 1224; cell i reads record n2
     * + i - 1, so n2 of 1 starts at the first record.
     */
    private static void loadCells(final int n, final int n2)
    {
        for (int i = 0; i < 16; ++i)
        {
            final int n3 = n * 160 + i * 10;
            int n4 = 1224 + 7 * (n2 + i - 1);
            final int n5 = readShort(GameCanvas.dataBlob, n4);
            // Each record starts with a short string offset and a length byte for the cell's name,
            // decoded by readString.
            GameCanvas.cellNames[n][i] = readString(n5, GameCanvas.dataBlob[n4 += 2]);
            ++n4;
            // The next byte is kept whole at offset 9 and its low two bits at offset 7.
            GameCanvas.cellData[n3 + 7] = (byte) (GameCanvas.dataBlob[n4] & 0x3);
            GameCanvas.cellData[n3 + 9] = GameCanvas.dataBlob[n4];
            ++n4;
            final short n6 = (short) GameCanvas.dataBlob[n4];
            // Four 2-bit fields, lowest bits first, become offsets 0 to 3 as 3 minus the field;
            // 0x1B gives 0, 1, 2, 3, the reverse order of cellFlags.
            GameCanvas.cellData[n3] = (byte) (3 - (n6 & 0x3));
            GameCanvas.cellData[n3 + 1] = (byte) (3 - (n6 >> 2 & 0x3));
            GameCanvas.cellData[n3 + 2] = (byte) (3 - (n6 >> 4 & 0x3));
            GameCanvas.cellData[n3 + 3] = (byte) (3 - (n6 >> 6 & 0x3));
            // Offset 4 is set only in screen states 103 and 110 or in hard mode; otherwise it
            // keeps its earlier value.
            if (GameCanvas.screenState2 == 103 || GameCanvas.screenState2 == 110 || GameCanvas.hardMode)
            {
                randomizeCell(n, i);
            }
            ++n4;
            GameCanvas.cellData[n3 + 5] = GameCanvas.dataBlob[n4];
            ++n4;
            GameCanvas.cellData[n3 + 6] = GameCanvas.dataBlob[n4];
            // Offset 8 records the cell's original position, which enqueueMove later reads.
            GameCanvas.cellData[n3 + 8] = (byte) i;
        }
    }

    /**
     * Sets offset 4 of one cell from a draw of randomInt(1, 100): up to 50 gives 1, 51 to 70 gives
     * 0 and above 70 gives 2.
     */
    private static void randomizeCell(final int n, final int n2)
    {
        final int n3 = n * 160 + n2 * 10;
        final int random = randomInt(1, 100);
        if (random <= 50)
        {
            GameCanvas.cellData[n3 + 4] = 1;
        }
        else if (random <= 70)
        {
            GameCanvas.cellData[n3 + 4] = 0;
        }
        else
        {
            GameCanvas.cellData[n3 + 4] = 2;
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
            final int read = inputStream.read(b);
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
    private static String readString(final int n, final int n2)
    {
        final char[] value = new char[n2];
        for (int i = 0; i < n2; ++i)
        {
            value[i] = (char) (GameCanvas.dataBlob[n + 9288 + i] & 255);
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
            dataInputStream.read(header);
            // The file starts with a 4-byte clip count followed by one 4-byte offset per entry;
            // clip i's length is the next offset minus its own.
            final int count = readInt(header, 0);
            final byte[] offsets = new byte[count * 4];
            dataInputStream.readFully(offsets, 0, count * 4);
            GameCanvas.players = new Player[count];
            // Only count - 1 clips are read, since the last offset only marks where the final clip
            // ends.
            for (int i = 0; i < count - 1; ++i)
            {
                final byte[] b = new byte[(readInt(offsets, (i + 1) * 4) - readInt(offsets, i * 4))];
                dataInputStream.read(b, 0, b.length);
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
}
