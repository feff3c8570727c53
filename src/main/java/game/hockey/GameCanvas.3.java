/*
 * Drives the game's menu and competition screens as a state machine: processState reads
 * screenState2, tests held keys through keyHeld bit masks, updates shared static fields and picks
 * the next screen with setScreen. The static fields are shared by every case, so values set on one
 * screen are what later screens read: the two picks in iconIndexes, boardMode, the round counter
 * mode2 and the player's slot highlightSlot. Picks are made on screens 103 and 104. Round-based
 * pairings advance through screens 110, 111, 113 and 114, league-style rounds through 122, and
 * screen 106 tallies each result into winCounts before the next round is chosen.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so there is a single menu state for the whole program; processState and
 * the helpers it calls all read and write these same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int isoY;
    public static long elapsedTime = 0L;
    static long frameTime;
    static int detailLevel;
    static int[] bufferRows;
    static int[] cupShifts;
    /**
     * Grid read as boardCells[row][col]. A value of -1 marks a position the cursor on screen 103
     * does not stay on; other values are entry ids passed to isLocked and place.
     */
    public static byte[][] boardCells;
    /**
     * Row and column of the selection cursor on screen 103. The column wraps between curRow and
     * maxCol, and the row stays between 0 and 3.
     */
    private static int cursorRow;
    private static int cursorCol;
    private static int curRow;
    private static int maxCol;
    /**
     * Row and column of each confirmed pick, stored as pairs at index 2*selectionCount and
     * 2*selectionCount+1 so that a back step can return the cursor to where that pick was made.
     */
    private static int[] selectionHistory;
    public static int screenState2;
    public static int nextScreen;
    /**
     * Screen shown after screen 130 is confirmed; the code that opens screen 130 sets it to 115 or
     * 111.
     */
    private static int pendingReturn_target;
    /**
     * Entry id shown on screen 130. Its bit in bitmask is cleared at the same moment this is set.
     */
    private static int pendingPiece;
    private static int competitionMenu;
    private static int variant;
    public static int scrollOffset;
    private static Image backImage2;
    public static int level;
    private static boolean pendingReturn;
    private static int lastState2;
    private static int cursor;
    private static int levelIndex;
    /**
     * Copies of levelIndex and moveX, taken when screen 102 goes back to screen 120.
     */
    private static int savedCursorTemp;
    /**
     * Number of picks confirmed on screen 103, from 0 to 2. It also selects which element of
     * iconIndexes and which pair in selectionHistory the cursor writes.
     */
    private static int selectionCount;
    /**
     * The two current picks. In boardMode 0 they are entry ids; in the other modes they are slot
     * positions that are looked up in altData.
     */
    private static int[] iconIndexes;
    /**
     * Entry marked for a swap on screen 105, or -1 when no entry is marked.
     */
    static int dragIndex;
    static boolean compactMode;
    /**
     * First visible row of the 16-entry list on screen 105, kept between 0 and 5.
     */
    static int listTop;
    public static Image logoImage;
    private static boolean pendingRefresh;
    public static int animStep;
    public static int score;
    public static int moveCount;
    public static int glowColor;
    private static boolean hasPlayed;
    private static boolean showMoves;
    private static boolean humanFirst;
    private static int difficulty;
    /**
     * Combined choice from 0 to 3 on screen 104. Its quotient by 2 becomes the third argument of
     * place for the first pick, and its remainder by 2 does the same for the second pick.
     */
    public static int cursorIndex;
    /**
     * Preset on screen 107, from 0 to 4, each mapping to a fixed left/right weight pair. Preset 2
     * confirms with pendingX and pendingY instead of the weights.
     */
    private static int settingIndex;
    /**
     * Two weights on screen 107. Every branch that changes one sets the other so that they add up
     * to 10; on confirm they are turned into Side.instance.y and z.
     */
    private static int leftWeight;
    private static int rightWeight;
    public static boolean busy;
    /**
     * Set to 1 when screen 124 is opened from screen 101. Screen 124 then calls shutdown instead
     * of clearSave.
     */
    private static int hasSavedGame;
    public static int cursorX;
    private static boolean needsRedraw;
    private static int pendingX;
    private static int pendingY;
    public static int pieceCount;
    public static int animFrame;
    public static int playerCount;
    public static int activeColor;
    public static int highlightColor;
    public static int colorFilter1;
    public static int colorCount;
    public static int fontSize;
    public static int formationCount;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragColor;
    public static int cursorX2;
    public static int cursorY2;
    private static byte[] paletteIndex;
    public static int moveX;
    public static int savedScrollTemp;
    public static int orderMode;
    /**
     * Minutes per level index. Screen 102 multiplies the chosen entry by 60000 to get
     * levelDurationMillis.
     */
    private static final byte[] levelMinutes;
    private static int levelDurationMillis;
    private static boolean showHints;
    private static boolean showMarkers;
    /**
     * Slot order for rounds 3 to 6. Entries at an even index and the odd index after it are
     * paired, and the row for each round starts at rowOffsets[mode2 - 3].
     */
    private static byte[] pairBuffer;
    private static final byte[] rowOffsets;
    /**
     * Indexed by 7 - mode2 (4 down to 1 for rounds 3 to 6); gives how many entries of pairBuffer
     * screen 111 searches in the current round.
     */
    static final short[] stepSizes;
    /**
     * Maps a slot position to the entry id placed in it. When a pick is made, the slots are
     * searched linearly for an id.
     */
    private static byte[] altData;
    /**
     * Round counter. Rounds 0 to 2 use fixed arithmetic pairings within groups of four slots,
     * rounds 3 to 6 read pairBuffer, and 7 ends the bracket. Outside boardMode 1 it counts rounds
     * up to boardSize - 1.
     */
    private static int mode2;
    /**
     * Slot holding the player's own pick. groupIndex is this slot shifted right by 2.
     */
    private static int highlightSlot;
    private static int nextSlot;
    /**
     * Last result: 3 when Side.instance.delay is larger than Side.enemySide.delay, 2 when they are
     * equal, 1 otherwise.
     */
    private static byte defaultResult;
    private static boolean hasAlternate;
    private static int boardSize;
    private static int groupIndex;
    private static int boardMode;
    private static int variant2;
    private static int roundType;
    /**
     * One bit per entry id from 32 to 55, at bit id - 32. The bit is cleared when that entry is
     * shown on screen 130.
     */
    private static int bitmask;
    private static boolean aiEnabled;
    /**
     * 0 during the first AI bracket. Screen 113 sets it to 1 when it rebuilds a 32-slot bracket.
     */
    private static int phase;
    private static int finishFlag;
    /**
     * Three counters per entry id, at 3*id, 3*id+1 and 3*id+2. Screen 106 increments one of them:
     * the first when Side.instance.delay is larger, the second on a tie, the third otherwise.
     */
    private static byte[] winCounts;

    // Handles the key input of the current menu screen.
    private static void processState() {
        int n;
        // One case per screen id in screenState2. The keyHeld masks combine bits: 8448 is
        // 8192|256, 4352 is 4096|256, 68 is 64|4 and 85 is 64|16|4|1. Bit 16 moves a cursor
        // forward, bit 1 moves it back, bit 4 steps a value up and bit 64 steps it down.
        switch (screenState2) {
            case 15:
                if (keyHeld(8448)) {
                    setScreen(101);
                }
                break;
            case 101:
                lastState2 = 101;
                // The stepped cursor is passed through wrapIndex with a count of 3, which keeps
                // the main menu choice within its three entries.
                if (keyHeld(16)) {
                    n = cursor;
                    if (cursor == scrollOffset + 3 - 1) {
                        scrollOffset = scrollOffset == 0 ? 0 : scrollOffset + 1;
                    }
                    cursor = n + 1;
                    cursor = wrapIndex(cursor, 3);
                    break;
                }
                if (keyHeld(1)) {
                    n = cursor;
                    if (cursor == scrollOffset) {
                        scrollOffset = scrollOffset == 0 ? 0 : scrollOffset - 1;
                    }
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, 3);
                    break;
                }

                // Entry 0 starts a quick game with two random picks, entry 1 opens screen 119, and
                // entry 2 opens screen 124 with hasSavedGame set.
                if (keyHeld(8448)) {
                    level = cursor;
                    showMoves = false;
                    if (cursor == 0) {
                        showMoves = true;
                        levelIndex = 0;
                        boardMode = 0;
                        // Draws ids from 0 to 71 until isLocked returns false for the drawn id.
                        do {
                            iconIndexes[0] = randomInt(0, 71);
                        } while (isLocked(iconIndexes[0]));
                        // the opponent is drawn from the same group as the first pick
                        do {
                            iconIndexes[1] = iconIndexes[0] < 56 ? randomInt(0, 55) : randomInt(56, 71);
                        } while (iconIndexes[0] == iconIndexes[1] || isLocked(iconIndexes[1]));
                        place(0, iconIndexes[0], 0);
                        place(1, iconIndexes[1], 0);
                        showHints = false;
                        showMarkers = false;
                        cursorIndex = 0;
                        // When both picks share a paletteIndex value, the second pick is placed
                        // with variant 1 and cursorIndex starts at 1. This matches the mapping on
                        // screen 104, since 1/2 = 0 and 1%2 = 1.
                        if (paletteIndex[0] == paletteIndex[1]) {
                            cursorIndex = 1;
                            place(1, iconIndexes[1], 1);
                        }
                        setScreen(104);
                        return;
                    }
                    if (cursor == 1) {
                        setScreen(119);
                        return;
                    }
                    if (cursor == 2) {
                        hasSavedGame = 1;
                        setScreen(124);
                        return;
                    }
                }
                break;
            case 102:
                // Continues on the bit-256 key, or on bit 8192 unless the previous screen was 120.
                // When the previous screen was 120, it returns there and keeps moveX and
                // levelIndex in the saved copies.
                if (keyHeld(256) || lastState2 != 120 && keyHeld(8192)) {
                    if (lastState2 == 120) {
                        savedScrollTemp = moveX;
                        savedCursorTemp = levelIndex;
                        setScreen(lastState2);
                        return;
                    }
                    setScreen(103);
                    // For example, a levelMinutes entry of 5 gives 5*60*1000 = 300000 ms.
                    levelDurationMillis = levelMinutes[levelIndex] * 60 * 1000;
                    if (boardMode != 0) break;
                    // In boardMode 0, hints and markers are both turned on only when difficulty is
                    // 0.
                    showMarkers = showHints = difficulty == 0;
                    break;
                }
                // Back returns to lastState2. When that is screen 110 in competitionMenu 0 with
                // aiEnabled, variant2 is recomputed from phase: 1 in phase 0 and 0 in phase 1.
                if (keyHeld(4096)) {
                    setScreen(lastState2);
                    if (lastState2 == 110 && competitionMenu == 0 && aiEnabled) {
                        variant2 = phase == 0 ? 1 : 0;
                    }
                    if (lastState2 != 120) break;
                    savedScrollTemp = moveX;
                    savedCursorTemp = levelIndex;
                    break;
                }
                break;
            case 103:
                if (keyHeld(8448)) {
                    // A pick is accepted when aiEnabled is set, when boardMode is neither 0 nor 1,
                    // or when the cell's id is not locked. boardMode 2 repeats the isLocked check
                    // itself below.
                    if (aiEnabled || boardMode != 1 && boardMode != 0 || !isLocked(boardCells[cursorRow][cursorCol])) {
                        needsRedraw = true;
                        // In boardMode 1 the first pick fixes the player's slot. The id under the
                        // cursor is read first, the slots are reordered by shuffleSymbols, and
                        // then altData is searched for that id.
                        if (boardMode == 1 && selectionCount == 0) {
                            byte by = boardCells[cursorRow][cursorCol];
                            if (!aiEnabled && (roundType == 0 || roundType == 3)) {
                                variant2 = 0;
                                mode2 = 3;
                                shuffleSymbols(orderMode == 0, boardSize);
                                boolean bl = false;
                                // This loop also resets pairBuffer to 0, 1, 2 and so on. It does
                                // not stop at the match, so every slot is written.
                                for (int i = 0; i < boardSize; ++i) {
                                    pairBuffer[i] = (byte) i;
                                    if (altData[i] == by) {
                                        iconIndexes[0] = i;
                                        highlightSlot = i;
                                        bl = true;
                                    }
                                }
                                // If no slot holds the id, the id is handed to placeSymbol.
                                if (!bl) {
                                    placeSymbol(by, false);
                                }
                                setScreen(113);
                                return;
                            }
                            // fixedOrder is true only for roundType 4 with variant 0 and no AI; in
                            // that case shuffleSymbols gets false and placeSymbol gets true. All
                            // other cases shuffle according to orderMode == 0.
                            boolean fixedOrder = false;
                            if (!aiEnabled && roundType == 4 && variant == 0) {
                                shuffleSymbols(false, boardSize);
                                fixedOrder = true;
                            } else {
                                shuffleSymbols(orderMode == 0, boardSize);
                            }
                            boolean bl = false;
                            for (int i = 0; i < boardSize; ++i) {
                                if (altData[i] != by) continue;
                                iconIndexes[0] = i;
                                highlightSlot = i;
                                bl = true;
                                break;
                            }
                            if (!bl) {
                                placeSymbol(by, fixedOrder);
                            }
                            // For example, slot 13 gives groupIndex 13 >> 2 = 3, the fourth group
                            // of four slots.
                            groupIndex = highlightSlot >> 2;
                            setScreen(113);
                            return;
                        }
                        if (boardMode == 2 && selectionCount == 0) {
                            shuffleSymbols(orderMode == 0, boardSize);
                            byte by = boardCells[cursorRow][cursorCol];
                            if (isLocked(by)) {
                                return;
                            }
                            boolean bl = false;
                            for (int i = 0; i < boardSize; ++i) {
                                if (altData[i] != by) continue;
                                iconIndexes[0] = i;
                                highlightSlot = i;
                                bl = true;
                                break;
                            }
                            if (!bl) {
                                placeSymbol(by, false);
                            }
                            setScreen(113);
                        } else {
                            // Otherwise the pick is recorded. After the first pick the cursor
                            // jumps to row 0, column 1 when the first id was 0 and column 0
                            // otherwise, and that cell becomes the provisional second pick.
                            selectionHistory[selectionCount * 2] = cursorRow;
                            selectionHistory[selectionCount * 2 + 1] = cursorCol;
                            iconIndexes[selectionCount] = boardCells[cursorRow][cursorCol];
                            if (selectionCount == 0) {
                                ++selectionCount;
                                cursorCol = iconIndexes[0] == 0 ? 1 : 0;
                                cursorRow = 0;
                                selectionHistory[2] = cursorRow;
                                selectionHistory[3] = cursorCol;
                                iconIndexes[1] = boardCells[cursorRow][cursorCol];
                                place(selectionCount, iconIndexes[1], 0);
                            } else {
                                // After the second pick, cursorIndex and the second pick's variant
                                // are set the same way as on screen 101, then screen 104 opens.
                                cursorIndex = 0;
                                if (paletteIndex[0] == paletteIndex[1]) {
                                    cursorIndex = 1;
                                    place(1, iconIndexes[1], 1);
                                }
                                setScreen(104);
                            }
                        }
                    }
                } else if (keyHeld(4096)) {
                    // Back undoes the last pick and restores its cursor position from
                    // selectionHistory. With no picks left, it leaves to screen 101 when
                    // humanFirst is set and to 102 otherwise.
                    needsRedraw = true;
                    if (selectionCount > 0) {
                        --selectionCount;
                        cursorRow = selectionHistory[selectionCount * 2];
                        cursorCol = selectionHistory[selectionCount * 2 + 1];
                        place(selectionCount, boardCells[cursorRow][cursorCol], 0);
                    } else {
                        setScreen(humanFirst ? 101 : 102);
                    }
                }
                // Cursor movement only happens while fewer than two picks exist and a key in mask
                // 85 is held.
                if (selectionCount >= 2 || !keyHeld(85)) break;
                needsRedraw = true;
                // Column steps wrap between curRow and maxCol. Landing on a -1 cell sends the row
                // back to 0.
                if (keyHeld(4)) {
                    ++cursorCol;
                    if (cursorCol > maxCol) {
                        cursorCol = curRow;
                    }
                    if (boardCells[cursorRow][cursorCol] == -1) {
                        cursorRow = 0;
                    }
                } else if (keyHeld(64)) {
                    --cursorCol;
                    if (cursorCol < curRow) {
                        cursorCol = maxCol;
                    }
                    if (boardCells[cursorRow][cursorCol] == -1) {
                        cursorRow = 0;
                    }
                } else if (keyHeld(1)) {
                    if (cursorRow > 0) {
                        --cursorRow;
                    }
                } else if (keyHeld(16) && (aiEnabled && cursorCol >> 3 == 1 ? cursorRow < 1 : cursorRow < 3 && boardCells[cursorRow + 1][cursorCol] != -1)) {
                    ++cursorRow;
                }
                // The cell under the moved cursor becomes the provisional current pick.
                place(selectionCount, boardCells[cursorRow][cursorCol], 0);
                iconIndexes[selectionCount] = boardCells[cursorRow][cursorCol];
                break;
            case 104:
                if (keyHeld(8448)) {
                    refreshBoard();
                    // When activeColor equals highlightColor, highlightColor and colorCount are
                    // overwritten with fixed values.
                    if (activeColor == highlightColor) {
                        highlightColor = 8421504;
                        colorCount = 4210752;
                    }
                    // Quick games and humanFirst start at once with a random detailLevel of 0 or
                    // 1; otherwise screen 109 comes first.
                    if (humanFirst || showMoves) {
                        playerCount = 0;
                        n = randomInt(0, 1);
                        detailLevel = n;
                        getItemText(6);
                        break;
                    }
                    setScreen(109);
                    break;
                }
                // Back goes to screen 101 or 103 in boardMode 0, depending on showMoves, and to
                // screen 116 in boardModes 1 and 2.
                if (keyHeld(4096)) {
                    if (boardMode == 0) {
                        setScreen(showMoves ? 101 : 103);
                        break;
                    }
                    if (boardMode != 1 && boardMode != 2) break;
                    setScreen(116);
                    break;
                }
                // Left/right moves cursorIndex over 0 to 3. For example, 2 places the first pick
                // with 2/2 = 1 and the second with 2%2 = 0. boardMode 0 passes raw ids, and the
                // other modes map the slots through altData.
                if (!keyHeld(68)) break;
                n = cursorIndex;
                n = keyHeld(64) ? n - 1 : n + 1;
                cursorIndex = n;
                cursorIndex = wrapIndex(cursorIndex, 4);
                place(0, boardMode == 0 ? iconIndexes[0] : (int) altData[iconIndexes[0]], cursorIndex / 2);
                place(1, boardMode == 0 ? iconIndexes[1] : (int) altData[iconIndexes[1]], cursorIndex % 2);
                break;
            case 105:
                // Back leaves to screen 3 when busy and to 108 otherwise, clearing any mark and
                // the list scroll.
                if (keyHeld(4096)) {
                    setScreen(busy ? 3 : 108);
                    dragIndex = -1;
                    listTop = 0;
                }
                // listTop stays between 0 and 5 over the 16 entries. Moving down from entry 15
                // with listTop 5 resets listTop to 0 before wrapIndex handles cursor 16. Moving up
                // from entry 0 with listTop 0 sets listTop to 5.
                if (keyHeld(16)) {
                    n = cursor;
                    if (cursor == listTop + 10) {
                        listTop = listTop == 5 ? 0 : listTop + 1;
                    }
                    cursor = n + 1;
                    cursor = wrapIndex(cursor, 16);
                    needsRedraw = true;
                } else if (keyHeld(1)) {
                    n = cursor;
                    if (cursor == listTop) {
                        listTop = listTop == 0 ? 5 : listTop - 1;
                    }
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, 16);
                    needsRedraw = true;
                }
                // The first bit-256 press marks an entry. A second press on another entry swaps
                // the two with swapTiles and clears the mark; pressing the marked entry again only
                // clears it.
                if (keyHeld(256)) {
                    if (dragIndex == -1) {
                        dragIndex = cursor;
                    } else if (dragIndex != cursor) {
                        swapTiles(dragIndex, cursor);
                        dragIndex = -1;
                    } else if (dragIndex == cursor) {
                        dragIndex = -1;
                        needsRedraw = true;
                    }
                    needsRedraw = true;
                }
                if (!keyHeld(512) || dragIndex <= 0) break;
                dragIndex = -1;
                needsRedraw = true;
                break;
            case 106:
                // In boardMode 0 the result goes straight into the first pick's counters. Other
                // modes store it in defaultResult and count it through altData at 3*id + 3 -
                // result, which hits the same offsets: result 3 gives 3*id, 2 gives 3*id+1 and 1
                // gives 3*id+2.
                if (keyHeld(8448)) {
                    if (boardMode == 0) {
                        setScreen(101);
                        if (Side.instance.delay > Side.enemySide.delay && winCounts[3 * iconIndexes[0]] < 255) {
                            winCounts[3 * iconIndexes[0]] = (byte) (winCounts[3 * iconIndexes[0]] + 1);
                        } else if (Side.instance.delay == Side.enemySide.delay && winCounts[3 * iconIndexes[0] + 1] < 255) {
                            winCounts[3 * iconIndexes[0] + 1] = (byte) (winCounts[3 * iconIndexes[0] + 1] + 1);
                        } else if (winCounts[3 * iconIndexes[0] + 2] < 255) {
                            winCounts[3 * iconIndexes[0] + 2] = (byte) (winCounts[3 * iconIndexes[0] + 2] + 1);
                        }
                    } else {
                        defaultResult = Side.instance.delay > Side.enemySide.delay ? (byte) 3 : Side.instance.delay == Side.enemySide.delay ? (byte) 2 : (byte) 1;
                        if (winCounts[3 * altData[iconIndexes[0]] + 3 - defaultResult] < 255) {
                            winCounts[3 * altData[iconIndexes[0]] + 3 - defaultResult] = (byte) (winCounts[3 * altData[iconIndexes[0]] + 3 - defaultResult] + 1);
                        }
                        // Bracket play advances the round after tallyPairs. When variant2 is 1
                        // round 3 is skipped, so leaving round 2 goes straight to round 4.
                        if (boardMode == 1) {
                            tallyPairs();
                            ++mode2;
                            if (mode2 == 3 && variant2 == 1) {
                                ++mode2;
                            }
                        } else {
                            tallyCells();
                        }
                    }
                    // In AI bracket play, a win against an id from 32 to 55 that isLocked reports
                    // clears that id's bitmask bit (id 40 clears bit 8) and shows it on screen 130
                    // before returning to 115. Otherwise, at round 7 the player's own id is
                    // treated the same way, returning to 111.
                    if (boardMode == 1) {
                        if (aiEnabled && defaultResult == 3 && altData[iconIndexes[1]] >= 32 && altData[iconIndexes[1]] < 56) {
                            if (isLocked(altData[iconIndexes[1]])) {
                                bitmask &= ~(1 << altData[iconIndexes[1]] - 32);
                                pendingPiece = altData[iconIndexes[1]];
                                pendingReturn_target = 115;
                                place(1, pendingPiece, 0);
                                setScreen(130);
                                return;
                            }
                            if (mode2 == 7) {
                                byte by = altData[highlightSlot];
                                bitmask &= ~(1 << by - 32);
                                pendingPiece = by;
                                pendingReturn_target = 111;
                                place(1, pendingPiece, 0);
                                setScreen(130);
                                return;
                            }
                            setScreen(115);
                            return;
                        }
                        setScreen(115);
                        break;
                    }
                    if (boardMode == 2) {
                        setScreen(122);
                        break;
                    }
                    setScreen(101);
                    break;
                }
                break;
            case 107:
                // On confirm, preset 2 copies pendingX and pendingY into Side.instance. The other
                // presets use (5 - leftWeight) * 2 and (rightWeight - 5) * 2, since << binds after
                // the subtraction; for example left 3 and right 7 give y = 4 and z = 4.
                if (keyHeld(4352)) {
                    if (settingIndex == 2) {
                        Side.instance.y = pendingX;
                        Side.instance.z = pendingY;
                    } else {
                        Side.instance.y = 5 - leftWeight << 1;
                        Side.instance.z = rightWeight - 5 << 1;
                    }
                    setScreen(busy ? 3 : 108);
                }
                // On row 0, left/right cycles through formationCount formations and loads the
                // chosen one through Side.instance.loadFormation.
                if (cursor == 0 && keyHeld(68)) {
                    n = cursorX;
                    cursorX = keyHeld(4) ? n + 1 : n - 1;
                    cursorX = wrapIndex(cursorX, formationCount);
                    Side.instance.loadFormation(cursorX);
                    needsRedraw = true;
                }
                if (cursor == 1) {
                    if (keyHeld(4)) {
                        n = settingIndex;
                        settingIndex = n + 1;
                        settingIndex = wrapIndex(settingIndex, 5);
                    } else if (keyHeld(64)) {
                        n = settingIndex;
                        settingIndex = n - 1;
                        settingIndex = wrapIndex(settingIndex, 5);
                    }
                    // Presets 0 to 4 set left/right to 0/10, 3/7, 5/5, 7/3 and 10/0.
                    if (settingIndex == 4) {
                        rightWeight = 0;
                        leftWeight = 10;
                    } else if (settingIndex == 3) {
                        rightWeight = 3;
                        leftWeight = 7;
                    } else if (settingIndex == 2) {
                        leftWeight = 5;
                        rightWeight = 5;
                    } else if (settingIndex == 1) {
                        rightWeight = 7;
                        leftWeight = 3;
                    } else if (settingIndex == 0) {
                        rightWeight = 10;
                        leftWeight = 0;
                    }
                }
                // Rows 2 and 3 step one weight within 0 to 10 and set the other weight to 10 minus
                // it.
                if (cursor == 2) {
                    if (keyHeld(4) && leftWeight < 10) {
                        n = leftWeight;
                        leftWeight = n + 1;
                    } else if (keyHeld(64) && leftWeight > 0) {
                        n = leftWeight;
                        leftWeight = n - 1;
                    }
                    rightWeight = 10 - leftWeight;
                } else if (cursor == 3) {
                    if (keyHeld(4) && rightWeight < 10) {
                        n = rightWeight;
                        rightWeight = n + 1;
                    } else if (keyHeld(64) && rightWeight > 0) {
                        n = rightWeight;
                        rightWeight = n - 1;
                    }
                    leftWeight = 10 - rightWeight;
                }
                drawSmallIcon((int) 2);
                break;
            case 108:
                drawSmallIcon((int) 4);
                // Row 0 starts play, with a random detailLevel outside boardMode 0. Row 1 opens
                // screen 105, row 2 opens 107, and any other row returns to 101.
                if (keyHeld(8448)) {
                    if (cursor == 0) {
                        if (boardMode != 0) {
                            n = randomInt(0, 1);
                            detailLevel = n;
                        }
                        playerCount = 0;
                        getItemText(6);
                        break;
                    }
                    if (cursor == 1) {
                        setScreen(105);
                        break;
                    }
                    if (cursor == 2) {
                        setScreen(107);
                        break;
                    }
                    setScreen(101);
                    break;
                }
                if (!keyHeld(4096)) break;
                setScreen(109);
                break;
            case 109:
                if (keyHeld(8448)) {
                    setScreen(108);
                    break;
                }
                if (keyHeld(4096)) {
                    setScreen(104);
                    break;
                }
                break;
            case 110:
                drawSmallIcon(2);
                if (keyHeld(4096)) {
                    setScreen((int) 129);
                    break;
                }
                // With aiEnabled, row 0 begins phase 0 on a 16-slot bracket. Continuing is allowed
                // in phase 0 only after a round has been played, and in phase 1 at any round.
                if (keyHeld(8448)) {
                    if (aiEnabled) {
                        if (cursor == 0) {
                            phase = 0;
                            boardSize = 16;
                            resetBracket();
                            setScreen(102);
                            lastState2 = 110;
                            variant2 = phase == 0 ? 1 : 0;
                        } else if (phase == 0 && mode2 > 0 || phase == 1 && mode2 >= 0) {
                            setScreen(111);
                            place(0, altData[highlightSlot], 0);
                            variant2 = phase == 0 ? 1 : 0;
                        }
                        break;
                    }
                    // Without AI, the bracket has 32 slots for roundType 4 and 16 otherwise;
                    // continuing needs mode2 > 0.
                    if (boardMode == 1) {
                        if (cursor == 0) {
                            boardSize = roundType == 4 ? 32 : 16;
                            resetBracket();
                            setScreen(102);
                            lastState2 = 110;
                        } else if (mode2 > 0) {
                            setScreen(111);
                            place(0, altData[highlightSlot], 0);
                        }
                    } else if (cursor == 0) {
                        lastState2 = 110;
                        boardSize = 32 - variant2 * 16;
                        resetLeague();
                        shuffleTeams();
                        buildFixtures();
                        resetTable();
                        setScreen(102);
                    } else if (mode2 > 0) {
                        setScreen(122);
                        place(0, altData[highlightSlot], 0);
                    }
                }
                break;
            case 111:
                // pick the opponent slot for the current round
                if (mode2 == 0) {
                    // Rounds 0 to 2 pair slots inside their group of four. Slot 5 meets 4 in round
                    // 0, meets 7 in round 1 (5%4/2 = 0, so +2), and meets 6 in round 2 (4 + 3 -
                    // 1).
                    nextSlot = highlightSlot + (highlightSlot % 2 == 0 ? 1 : -1);
                } else if (mode2 == 1) {
                    if (highlightSlot % 4 / 2 == 0) {
                        nextSlot = (byte) (highlightSlot + 2);
                    } else {
                        nextSlot = (byte) (highlightSlot - 2);
                    }
                } else if (mode2 == 2) {
                    nextSlot = (byte) ((highlightSlot >> 2) * 4 + 3 - highlightSlot % 4);
                } else if (mode2 < 7) {
                    if (hasAlternate) {
                        setScreen(112);
                        return;
                    }
                    int i;
                    for (i = 0; i < GameCanvas.stepSizes[7 - mode2] && pairBuffer[GameCanvas.rowOffsets[mode2 - 3] + i] != highlightSlot; ++i) {
                        // searching the slot's position in this round
                    }
                    nextSlot = pairBuffer[GameCanvas.rowOffsets[mode2 - 3] + i + (i % 2 == 0 ? 1 : -1)];
                } else if (mode2 == 7) {
                    if (defaultResult == 1) {
                        setScreen(112);
                        return;
                    }
                    setScreen(113);
                    return;
                }
                iconIndexes[1] = nextSlot;
                place(1, altData[iconIndexes[1]], 0);
                // Hints and markers are shown from round 3 onward.
                showHints = showMarkers = mode2 > 2;
                // Rounds 1 and 2 go to screen 114 directly. Other rounds show screen 128 first,
                // unless AI is off and roundType is 2 or 3.
                if (mode2 != 0 && mode2 <= 2) {
                    setScreen(114);
                    break;
                }
                if (aiEnabled || roundType != 2 && roundType != 3) {
                    setScreen(128);
                    break;
                }
                setScreen(114);
                break;
            case 112:
                if (keyHeld(8448)) {
                    // The first confirm sets hasPlayed and calls resetScrollState; later confirms
                    // call reset.
                    if (!hasPlayed) {
                        hasPlayed = true;
                        resetScrollState();
                    } else {
                        reset();
                    }
                }
                break;
            case 113:
                // Ending the bracket in AI phase 0 starts phase 1. The player's id is read before
                // resetBracket and shuffleSymbols run, then handed to placeSymbol, so the same
                // entry is carried into the new 32-slot bracket.
                if (keyHeld(8448)) {
                    if (boardMode == 1) {
                        if (mode2 == 7) {
                            if (!aiEnabled || phase != 0) {
                                if (!hasPlayed) {
                                    hasPlayed = true;
                                    resetScrollState();
                                    return;
                                }
                                beginSelection();
                                return;
                            }
                            byte by = altData[highlightSlot];
                            setScreen(111);
                            phase = 1;
                            boardMode = 1;
                            variant2 = 0;
                            mode2 = 0;
                            boardSize = 32;
                            resetBracket();
                            needsRedraw = true;
                            boolean bl = false;
                            if (variant == 0) {
                                shuffleSymbols(false, boardSize);
                                bl = true;
                            } else {
                                shuffleSymbols(orderMode == 0, boardSize);
                            }
                            placeSymbol(by, bl);
                            groupIndex = highlightSlot >> 2;
                        } else if (mode2 == 3 + variant2 % 2) {
                            setScreen(111);
                        } else if (mode2 == 0) {
                            setScreen(111);
                        }
                    } else {
                        // Outside boardMode 1, a started league either ends play (resetScrollState
                        // on the first pass, beginSelection later) or, before the first round,
                        // opens screen 122.
                        if (mode2 != 0) {
                            if (!hasPlayed) {
                                hasPlayed = true;
                                resetScrollState();
                                return;
                            }
                            beginSelection();
                            return;
                        }
                        setScreen(122);
                    }
                    // cupShifts is cleared on every confirm until hasPlayed has been set.
                    if (!hasPlayed) {
                        cupShifts = null;
                    }
                }
                break;
            case 114:
                if (keyHeld(8448)) {
                    // Bracket play builds the candidate pairs. Otherwise, a pending return leaves
                    // to 101 with mode2 reset, and without one findPairedCell runs.
                    if (boardMode == 1) {
                        setScreen((int) (aiEnabled && phase != 1 || 0 < mode2 && mode2 < 3 ? 116 : 116));
                        buildCandidatePairs();
                    } else {
                        setScreen(116);
                        if (pendingReturn) {
                            mode2 = 0;
                            setScreen(101);
                            pendingReturn = false;
                        } else {
                            findPairedCell();
                        }
                    }
                } else if (keyHeld(4096)) {
                    setScreen((int) 101);
                }
                // In bracket play, left/right pages through boardSize >> 2 groups, for example 8
                // groups for 32 slots.
                if (boardMode == 1) {
                    if (keyHeld(4)) {
                        n = cursor;
                        cursor = n + 1;
                        cursor = wrapIndex(cursor, boardSize >> 2);
                        break;
                    }
                    if (!keyHeld(64)) break;
                    n = cursor;
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, boardSize >> 2);
                    break;
                }
                drawSmallIcon((int) (boardSize - 3));
                break;
            case 115:
                if (keyHeld(8448)) {
                    // The first round after the group rounds (3, or 4 when variant2 is odd) shows
                    // screen 126 before pairing.
                    if (mode2 == 3 + variant2 % 2 && boardMode == 1) {
                        setScreen(126);
                    } else {
                        setScreen(boardMode == 1 ? 111 : 114);
                    }
                }
                break;
            case 116:
                if (keyHeld(4096)) {
                    setScreen(114);
                    break;
                }
                if (keyHeld(8448)) {
                    setScreen(104);
                }
                break;
            case 119:
                if (keyHeld(4352)) {
                    setScreen(101);
                }
                break;
            case 120:
                if (keyHeld(4096)) {
                    if (busy) {
                        setScreen(3);
                        break;
                    }
                    setScreen(101);
                }
                break;
            case 121:
                if (keyHeld(4352)) {
                    setScreen(120);
                }
                break;
            case 122:
                // League rounds advance without a key. mode2 counts up to boardSize - 1, for
                // example 15 rounds with 16 entries. The last round leads to 113, or, when
                // finishFlag is set, to 114 with pendingReturn.
                if (mode2 == boardSize - 1) {
                    drawFooter();
                    if (finishFlag == 0) {
                        setScreen(113);
                        break;
                    }
                    setScreen(114);
                    pendingReturn = true;
                    break;
                }
                ++mode2;
                // The first round finds the paired cell and goes to 114; later rounds go through
                // 115.
                if (mode2 == 1) {
                    findPairedCell();
                    setScreen(114);
                    break;
                }
                drawFooter();
                setScreen(115);
                break;
            case 124:
                if (keyHeld(8448)) {
                    // Row 0 either clears the save and sets nextScreen directly (131 with two
                    // players, else 101) or, when opened from screen 101, calls shutdown. Any
                    // other row goes back.
                    if (cursor == 0) {
                        if (hasSavedGame == 0) {
                            clearSave();
                            nextScreen = playerCount == 2 ? 131 : 101;
                            busy = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        setScreen(busy ? 3 : 101);
                    }
                }
                drawSmallIcon((int) 2);
                break;
            case 125:
                if (keyHeld(4352)) {
                    // Goes back to screen 120 when level is -1 and to 101 otherwise.
                    setScreen((int) (level == -1 ? 120 : 101));
                }
                break;
            case 126:
                if (keyHeld(8448)) {
                    // Confirm goes to 112 when hasAlternate is set and to 111 otherwise;
                    // left/right page through the groups of four slots.
                    setScreen(hasAlternate ? 112 : 111);
                } else if (keyHeld(4)) {
                    n = cursor;
                    cursor = n + 1;
                    cursor = wrapIndex(cursor, boardSize >> 2);
                } else if (keyHeld(64)) {
                    n = cursor;
                    cursor = n - 1;
                    cursor = wrapIndex(cursor, boardSize >> 2);
                }
                break;
            case 127:
                drawSmallIcon(2);
                if (keyHeld(8448)) {
                    // The highlighted row becomes detailLevel before play starts.
                    detailLevel = cursor;
                    getItemText(6);
                }
                if (keyHeld(4096)) {
                    setScreen(showMoves ? 104 : 108);
                }
                break;
            case 128:
                if (keyHeld(8448)) {
                    setScreen((int) 114);
                }
                break;
            case 129:
                if (keyHeld(8448)) {
                    // In competitionMenu 0, row 0 sets up a 32-slot bracket with roundType 4 and
                    // row 1 turns on AI play. In competitionMenu 1, roundType comes from the row,
                    // with variant2 1 for roundType 1 or 2. Otherwise row 0 gives variant2 1 (16
                    // entries on screen 110) and row 1 gives variant2 0 (32 entries).
                    if (competitionMenu == 0) {
                        if (cursor == 0) {
                            boardMode = 1;
                            variant2 = 0;
                            roundType = 4;
                            mode2 = 0;
                            boardSize = 32;
                        } else if (cursor == 1) {
                            aiEnabled = true;
                            boardMode = 1;
                            mode2 = 0;
                            variant2 = phase == 0 ? 1 : 0;
                        }
                    } else if (competitionMenu == 1) {
                        boardMode = 1;
                        roundType = cursor;
                        variant2 = roundType != 1 && roundType != 2 ? 0 : 1;
                        mode2 = 0;
                    } else {
                        variant2 = 1 - cursor;
                        mode2 = 0;
                        boardSize = 32;
                        finishFlag = 0;
                        resetLeague();
                    }
                    setScreen(110);
                }
                if (keyHeld(4096)) {
                    setScreen(101);
                }
                break;
            case 130:
                if (keyHeld(8448)) {
                    // At round 7, if the id just shown differs from the player's own id, the
                    // player's id has its bit cleared and is shown on the same screen. The next
                    // confirm leaves for pendingReturn_target and resets animStep.
                    if (mode2 == 7 && pendingPiece != altData[highlightSlot]) {
                        bitmask &= ~(1 << altData[highlightSlot] - 32);
                        pendingPiece = altData[highlightSlot];
                        pendingReturn_target = 111;
                        place(1, pendingPiece, 0);
                        break;
                    }
                    setScreen((int) pendingReturn_target);
                    animStep = 0;
                }
                break;
            case 131:
                if (keyHeld(8448)) {
                    // Row 2 sets playerCount to 2. Other rows set it to 6 and store the row in
                    // Side.rotation.
                    if (cursor == 2) {
                        playerCount = 2;
                    } else {
                        playerCount = 6;
                        Side.rotation = cursor;
                    }
                    n = randomInt(0, 1);
                    detailLevel = n;
                    getItemText(6);
                } else if (keyHeld(4096)) {
                    setScreen((int) 101);
                }
                break;
            default:
                break;
        }
    }

}
