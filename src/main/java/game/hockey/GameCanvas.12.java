/*
 * Drives a canvas-based game screen and runs a tournament over boardSize slots, each holding a
 * symbol in altData and a seven-byte tally row in cellState. Setup fills symbolPool, draws symbols
 * into slots and marks one tracked slot in iconIndexes[0] and highlightSlot, while mode2 selects
 * the current round. Group play either pairs slots four at a time over three rounds or follows the
 * round-robin schedule in latinSquare, and each result updates the tallies that later decide the
 * ranking. Knockout rounds copy winners between segments of pairBuffer, and hasAlternate reports
 * whether the tracked slot failed to go through. Key sequences, a debug overlay and the hide and
 * show callbacks adjust the shared static screen state.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements Runnable {

  public static int isoX;
  public static int screenState;

  private static Graphics screenGraphics;

  static long lastFrameTime;

  static {
    // Set in a static initializer so screen state 1 holds before any instance exists.
    screenState = 1;
  }

  static int[][] charMap;
  static int[] cupShifts;

  static int[][] palette;
  public static int screenState2;
  private static Image arrowImage;
  private static Image backImage;
  static Graphics backBuffer;

  public static int level;
  private static int cursorBase;
  private static int cursor;
  private static int[] iconIndexes;
  static boolean compactMode;
  public static Image logoImage;
  private static boolean imagesLoaded;
  private static boolean pendingRefresh;

  public static int cycleCount;
  public static boolean busy;

  private static final Font smallFont;

  private static boolean needsRedraw;
  public static int nextScreen;
  public static int mode;
  public static int menuCursor;
  private static int hideTick;
  public static int playerCount;
  public static int activeColor;
  public static int highlightColor;
  public static int fontSize;
  public static int dragStartX,dragStartY,cursorX2;
  public static int cursorY2;
  public static int boardWidth, boardHeight;
  public static int marginY;
  public static int colorCount;
  public static int pendingState;
  public static int timeLeft;
  public static int lastPressed;

  static byte[] dataBlob;
  /**
   * One row per slot with seven columns: 0 holds a value copied from dataBlob, 1 accumulates 3 or
   * 1 per result, 2 to 4 count results by type, and 5 is read as a short when ranking.
   */
  private static byte[][] cellState;
  /**
   * Holds group qualifiers at offset 0 or 16, chosen by variant2, and each knockout round's
   * winners in the segment starting at the next rowOffsets entry.
   */
  private static byte[] pairBuffer;
  /**
   * Start index in pairBuffer of each knockout round; round mode2 reads pairs at rowOffsets[mode2
   * - 3] and writes winners at rowOffsets[mode2 - 2].
   */
  private static final byte[] rowOffsets;
  /**
   * Maps each slot to its symbol; -1 marks an empty slot after a random draw in shuffleSymbols.
   */
  private static byte[] altData;
  private static byte[] symbolPool;
  private static int mode2;
  private static int highlightSlot;
  /**
   * Current fixtures, four bytes per fixture with the two slot indexes in the first two bytes;
   * unused bytes hold -1.
   */
  private static byte[] cellBuffer;
  private static int cellCount;
  private static boolean hasAlternate;
  private static int boardSize;
  private static int boardMode;
  private static int variant2;
  private static int roundType;
  private static int bitmask;
  private static boolean aiEnabled;
  private static int pauseTimer;
  /**
   * Entry [i][j] with i < j gives the round in which slot i meets slot j; the diagonal and lower
   * half stay 0.
   */
  private static byte[][] latinSquare;
  private static byte[] rankOrder;
  private static int finishFlag;
  private static int chosenIndex;
  private static byte[] choiceLog;
  /**
   * Number of keys of the cheat sequence matched so far, from 0 to 4.
   */
  private static int cheatStep;
  private static boolean cheatEnabled;
  private static boolean debugMenuOpen;
  private static boolean hidden;
  private static boolean wasHidden;

  /**
   * Applies the results of round mode2: for mode2 0 to 2 it plays two fixtures in every group of
   * four and scores them, and for 3 to 6 it plays one knockout round from pairBuffer.
   */
  private static void tallyPairs() {
    cellCount = 0;
    for (int n = 0; n < 64; n++) {
      cellBuffer[n] = -1;
    }
    if (mode2 < 3) {
      // With group base b = m*4 the fixtures are (b, b+mode2+1) and (b+(4-mode2)/2, b+3-mode2/2),
      // giving (0,1)(2,3), (0,2)(1,3), (0,3)(1,2) over mode2 0, 1, 2, so each slot meets the other
      // three once.
      for (int m = 0; m < boardSize / 4; m++) {
        byte r = recordExchange(m * 4, m * 4 + mode2 + 1);
        // A result r bumps column 5-r of the first slot and 1+r of the second: r=3 hits columns 2
        // and 4, r=2 hits column 3 on both, r=1 hits 4 and 2.
        cellState[m * 4][5 - r] = (byte) ((int) cellState[m * 4][5 - r] + 1);
        cellState[m * 4 + mode2 + 1][1 + r] = (byte) ((int) cellState[m * 4 + mode2 + 1][1 + r] + 1);
        // Column 1 gets 3 for the first slot on r=3, 1 for each on r=2, and 3 for the second slot
        // on any other result.
        if (r == 3) {
          int _tmp = cellState[m * 4][1];
          cellState[m * 4][1] = (byte) (_tmp + 3);
        } else if (r == 2) {
          cellState[m * 4][1] = (byte) ((int) cellState[m * 4][1] + 1);
          int _tmp = cellState[m * 4 + mode2 + 1][1];
          cellState[m * 4 + mode2 + 1][1] = (byte) (_tmp + 1);
        } else {
          int _tmp = cellState[m * 4 + mode2 + 1][1];
          cellState[m * 4 + mode2 + 1][1] = (byte) (_tmp + 3);
        }
        r = recordExchange(m * 4 + (4 - mode2) / 2, m * 4 + 3 - mode2 / 2);
        cellState[m * 4 + (4 - mode2) / 2][5 - r] = (byte) ((int) cellState[m * 4 + (4 - mode2) / 2][5 - r] + 1);
        cellState[m * 4 + 3 - mode2 / 2][1 + r] = (byte) ((int) cellState[m * 4 + 3 - mode2 / 2][1 + r] + 1);
        if (r == 3) {
          int _tmp = cellState[m * 4 + (4 - mode2) / 2][1];
          cellState[m * 4 + (4 - mode2) / 2][1] = (byte) (_tmp + 3);
        } else if (r == 2) {
          cellState[m * 4 + (4 - mode2) / 2][1] = (byte) ((int) cellState[m * 4 + (4 - mode2) / 2][1] + 1);
          int _tmp = cellState[m * 4 + 3 - mode2 / 2][1];
          cellState[m * 4 + 3 - mode2 / 2][1] = (byte) (_tmp + 1);
        } else {
          int _tmp = cellState[m * 4 + 3 - mode2 / 2][1];
          cellState[m * 4 + 3 - mode2 / 2][1] = (byte) (_tmp + 3);
        }
      }
      // After the last group round each group is ranked and its top two are written out as
      // qualifiers.
      if (mode2 == 2) {
        for (int m = 0; m < boardSize / 4; m++) {
          byte[] q = new byte[4];
          short[] s = new short[4];
          for (int t = 0; t < 4; t++) {
            q[t] = cellState[m * 4 + t][1];
            s[t] = readShort(cellState[m * 4 + t], 5);
          }
          byte[] rank = {0, 1, 2, 3};
          for (int t = 0; t < 4; t++) {
            for (int u = t + 1; u < 4; u++) {
              // Exchange sort, descending by column 1 and then by the short at column 5; rank
              // keeps each entry's offset within the group in step with q and s.
              if (q[t] < q[u] || q[t] == q[u] && s[t] < s[u]) {
                short w = (short) q[t];
                q[t] = q[u];
                q[u] = (byte) w;
                w = (short) rank[t];
                rank[t] = rank[u];
                rank[u] = (byte) w;
                w = s[t];
                s[t] = s[u];
                s[u] = w;
              }
            }
          }
          // If the tracked slot sits third or fourth but ties exactly with second on both keys, it
          // is swapped into second place, so exact ties go its way.
          if (m * 4 <= highlightSlot && highlightSlot <= m * 4 + 3) {
            if (rank[3] + m * 4 == highlightSlot) {
              if (q[3] == q[1] && s[3] == s[1]) {
                byte t = rank[3];
                rank[3] = rank[1];
                rank[1] = t;
              }
            } else if (rank[2] + m * 4 == highlightSlot) {
              if (q[2] == q[1] && s[2] == s[1]) {
                byte t = rank[2];
                rank[2] = rank[1];
                rank[1] = t;
              }
            }
            // True when the tracked slot ended outside the top two of its group.
            hasAlternate = (rank[0] + m * 4 != highlightSlot && rank[1] + m * 4 != highlightSlot);
          }
          pairBuffer[variant2 % 2 * 16 + m * 2] = (byte) (rank[0] + m * 4);
          pairBuffer[variant2 % 2 * 16 + m * 2 + 1] = (byte) (rank[1] + m * 4);
        }
        // Crosses groups: with boardSize 16, [A1,A2,B1,B2,C1,C2,D1,D2] becomes
        // [A1,C1,B1,D1,A2,C2,B2,D2] after swapping index 1 with 4 and 3 with 6.
        for (int m = 0; m < boardSize / 8; m++) {
          byte t = pairBuffer[variant2 % 2 * 16 + m * 2 + 1];
          pairBuffer[variant2 % 2 * 16 + m * 2 + 1] = pairBuffer[variant2 % 2 * 16 + m * 2 + boardSize / 4];
          pairBuffer[variant2 % 2 * 16 + m * 2 + boardSize / 4] = t;
        }
      }
    } else if (mode2 < 7) {
      // Starts true and is cleared only when the tracked slot wins its pair here.
      hasAlternate = true;
      // Plays power(2, 6 - mode2) pairs: 8, 4, 2 and 1 for mode2 3 to 6.
      for (int m = 0; m < power(2, 6 - mode2); m++) {
        // A result of 3 advances the first slot of the pair; every other result advances the
        // second.
        if (recordExchange(pairBuffer[rowOffsets[mode2 - 3] + m * 2], pairBuffer[rowOffsets[mode2 - 3] + m * 2 + 1]) == 3) {
          pairBuffer[rowOffsets[mode2 - 2] + m] = pairBuffer[rowOffsets[mode2 - 3] + m * 2];
          if (pairBuffer[rowOffsets[mode2 - 3] + m * 2] == iconIndexes[0]) {
            hasAlternate = false;
          }
        } else {
          pairBuffer[rowOffsets[mode2 - 2] + m] = pairBuffer[rowOffsets[mode2 - 3] + m * 2 + 1];
          if (pairBuffer[rowOffsets[mode2 - 3] + m * 2 + 1] == iconIndexes[0]) {
            hasAlternate = false;
          }
        }
      }
    }
  }

  /**
   * Lists the fixtures of round mode2 into cellBuffer in the same order tallyPairs plays them and
   * stores the tracked slot's opponent in iconIndexes[1]; if the tracked slot has no fixture,
   * iconIndexes[1] keeps its previous value.
   */
  private static void buildCandidatePairs() {
    cellCount = 0;
    for (int n = 0; n < 64; n++) {
      cellBuffer[n] = -1;
    }
    if (mode2 < 3) {
      for (int m = 0; m < boardSize >> 2; m++) {
        cellBuffer[cellCount * 4] = (byte) (m * 4);
        cellBuffer[cellCount * 4 + 1] = (byte) (m * 4 + mode2 + 1);
        cellCount++;
        cellBuffer[cellCount * 4] = (byte) (m * 4 + (4 - mode2) / 2);
        cellBuffer[cellCount * 4 + 1] = (byte) (m * 4 + 3 - mode2 / 2);
        cellCount++;
      }
      // boardSize/2 fixtures were written, so all are scanned; the first match ends the search.
      for (int m = 0; m < boardSize >> 1; m++) {
        if (cellBuffer[m << 2] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[(m << 2) + 1];
          break;
        } else if (cellBuffer[(m << 2) + 1] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[(m << 2) + 0];
          break;
        }
      }
    } else if (mode2 < 7) {
      for (int m = 0; m < power(2, 6 - mode2); m++) {
        cellBuffer[cellCount * 4] = pairBuffer[rowOffsets[mode2 - 3] + m * 2];
        cellBuffer[cellCount * 4 + 1] = pairBuffer[rowOffsets[mode2 - 3] + m * 2 + 1];
        if (cellBuffer[cellCount * 4] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[cellCount * 4 + 1];
        } else if (cellBuffer[cellCount * 4 + 1] == iconIndexes[0]) {
          iconIndexes[1] = cellBuffer[cellCount * 4 + 0];
        }
        cellCount++;
      }
    }
  }

  /**
   * Integer power by repeated multiplication; e of 0 or less returns 1, and large results overflow
   * silently.
   */
  private static int power(int b, int e) {
    int r = 1;
    for (int n = 0; n < e; n++) {
      r *= b;
    }
    return r;
  }

  /**
   * Zeroes all seven tally columns of every row and sets the first cellState.length bracket
   * entries to -1, restarting from round 0.
   */
  private static void resetTallies() {
    mode2 = 0;
    for (int m = 0; m < cellState.length; m++) {
      for (int t = 0; t < 7; t++) {
        cellState[m][t] = 0;
      }
      pairBuffer[m] = -1;
    }
  }

  /**
   * Puts symbol t into a random slot and makes that slot the tracked one; t must be a valid index
   * into dataBlob.
   */
  private static void placeSymbol(byte t, boolean n) {
    int m;
    // when requested, reroll while the slot holds a symbol below 32 that is a multiple of 4
    if (n) do {
      // An empty slot holds -1, and -1 % 4 is -1 in Java, so empty slots are always accepted; if
      // no slot qualifies the loop never ends.
      m = randomInt(0, boardSize - 1);
    } while (altData[m] < 32 && altData[m] % 4 == 0);
    else {
      m = randomInt(0, boardSize - 1);
    }
    altData[m] = t;
    cellState[m][0] = dataBlob[altData[m]];
    iconIndexes[0] = m;
    highlightSlot = m;
  }

  /**
   * Builds a symbol pool of t entries from boardMode, roundType, aiEnabled and pauseTimer, then
   * fills altData and reloads cell states. With n false the first 32 pool entries are copied in
   * order; with n true m distinct symbols go into slots 0 to m-1 and the rest stay -1.
   */
  private static void shuffleSymbols(boolean n, int m) {
    int t = 16;
    if (boardMode == 1) {
      if (aiEnabled) {
        if (pauseTimer == 0) {
          for (int q = 0; q < 16; q++) {
            symbolPool[q] = (byte) (q + 32);
          }
        } else {
          t = 32;
          for (int q = 0; q < 32; q++) {
            symbolPool[q] = (byte) q;
          }
        }
      } else if (roundType == 2 || roundType == 3) {
        for (int q = 0; q < 16; q++) {
          symbolPool[q] = (byte) (q + 56);
        }
      } else {
        t = 32;
        for (int q = 0; q < 32; q++) {
          symbolPool[q] = (byte) q;
        }
        // Appends the symbols 32 to 55 whose bit in bitmask is clear; with bits 0 and 2 set, 32
        // and 34 are skipped and t ends at 54.
        for (int q = 32; q < 56; q++) {
          if (!isFlagSet(q)) {
            symbolPool[t] = (byte) q;
            t++;
          }
        }
      }
    } else if (boardMode == 2) {
      if (variant2 == 0) {
        t = 32;
        for (int q = 0; q < 32; q++) {
          symbolPool[q] = (byte) q;
        }
        for (int q = 32; q < 56; q++) {
          if (!isFlagSet(q)) {
            symbolPool[t] = (byte) q;
            t++;
          }
        }
      } else if (variant2 == 1) {
        for (int q = 0; q < 16; q++) {
          symbolPool[q] = (byte) (q + 56);
        }
      }
    }
    if (!n) {
      for (int q = 0; q < 32; q++) {
        altData[q] = symbolPool[q];
      }
    } else {
      for (int q = 0; q < altData.length; q++) {
        altData[q] = -1;
      }
      // pick m distinct symbols, stepping forward from a random start on collisions
      for (int q = 0; q < m; q++) {
        // m must not exceed the number of distinct pool entries for this draw to finish.
        int u = randomInt(0, t - 1);
        boolean w;
        while (true) {
          w = false;
          for (int v = 0; v < q; v++) {
            if (altData[v] == symbolPool[u]) {
              w = true;
              break;
            }
          }
          if (!w) break;
          // On a collision the index moves forward and is passed through wrapIndex with the pool
          // size t.
          u++;
          u = wrapIndex(u, t);
        }
        altData[q] = symbolPool[u];
      }
    }
    loadCellStates();
  }

  /**
   * Tests bit v-32 of bitmask for symbols 32 to 55, so v=35 tests bit 3; any other v reports
   * false.
   */
  private static boolean isFlagSet(int v) {
    if (v >= 32 && v < 56 && (bitmask & 1 << v - 32) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Must run after boardSize is set and before buildLatinSquare or rankSymbols, which index these
   * tables by boardSize.
   */
  private static void allocateTables() {
    latinSquare = new byte[boardSize][boardSize];
    rankOrder = new byte[boardSize];
  }

  /**
   * Like resetTallies, but over boardSize rows and leaving pairBuffer untouched.
   */
  private static void resetCounts() {
    mode2 = 0;
    for (int m = 0; m < boardSize; m++) {
      for (int t = 0; t < 7; t++) {
        cellState[m][t] = 0;
      }
    }
  }

  private static void resetIdentity() {
    for (int m = 0; m < boardSize; m++) {
      altData[m] = (byte) m;
    }
  }

  /**
   * Builds the round-robin schedule: slot 0 meets slot m in round m, and each later pair starts
   * from the round after the entry above it, wrapping past boardSize-1 back to 1 and stepping on
   * while slot m already plays that round. For boardSize 4 this yields round 1: (0,1)(2,3), round
   * 2: (0,2)(1,3), round 3: (0,3)(1,2).
   */
  private static void buildLatinSquare() {
    for (int m = 0; m < boardSize; m++) {
      for (int t = 0; t < boardSize; t++) {
        latinSquare[m][t] = 0;
      }
    }
    for (byte m = 1; m < boardSize; m++) {
      latinSquare[0][m] = m;
    }
    for (byte m = 1; m < boardSize - 1; m++) {
      for (int q = m + 1; q < boardSize; q++) {
        byte t = (byte) (latinSquare[m - 1][q] + 1);
        boolean n = false;
        do {
          // Brings t back into 1 to boardSize-1; with boardSize 4 a t of 4 becomes 1.
          if (t > boardSize - 1) {
            t -= (boardSize - 1);
          }
          n = false;
          // Checks column m, the rounds in which slot m already meets slots 0 to m-1.
          for (byte u = 0; u < m; u++) {
            if (latinSquare[u][m] == t) {
              n = true;
              break;
            }
          }
          if (!n) {
            break;
          }
          t++;
        } while (true);
        latinSquare[m][q] = t;
      }
    }
  }

  /**
   * Lists every pair scheduled in latinSquare for round mode2 into cellBuffer, records the tracked
   * slot's opponent in iconIndexes[1] and passes that opponent's symbol to loadRecord.
   */
  private static void findPairedCell() {
    // Clears boardSize*2 bytes, enough for boardSize/2 fixtures of four bytes.
    for (int n = 0; n < boardSize * 2; n++) {
      cellBuffer[n] = -1;
    }
    int m = 0;
    for (byte t = 0; t < boardSize; t++) {
      for (byte q = 0; q < boardSize; q++) {
        if (latinSquare[t][q] == mode2) {
          cellBuffer[4 * m] = t;
          cellBuffer[4 * m + 1] = q;
          if (cellBuffer[m * 4] == iconIndexes[0]) {
            iconIndexes[1] = cellBuffer[m * 4 + 1];
          } else if (cellBuffer[m * 4 + 1] == iconIndexes[0]) {
            iconIndexes[1] = cellBuffer[m * 4 + 0];
          }
          m++;
        }
      }
    }
    loadRecord(1, altData[iconIndexes[1]], 0);
  }

  /**
   * Plays and scores every latinSquare fixture of round mode2 with the same column updates and 3
   * or 1 points as the group stage of tallyPairs.
   */
  private static void tallyCells() {
    cellCount = 0;
    for (int m = 0; m < boardSize; m++) {
      for (int t = 0; t < boardSize; t++) {
        if (latinSquare[m][t] == mode2) {
          byte q = recordExchange(m, t);
          cellState[m][5 - q] = (byte) ((int) cellState[m][5 - q] + 1);
          cellState[t][1 + q] = (byte) ((int) cellState[t][1 + q] + 1);
          if (q == 3) {
            int _tmp = cellState[m][1];
            cellState[m][1] = (byte) (_tmp + 3);
          } else if (q == 2) {
            cellState[m][1] = (byte) ((int) cellState[m][1] + 1);
            int _tmp = cellState[t][1];
            cellState[t][1] = (byte) (_tmp + 1);
          } else {
            int _tmp = cellState[t][1];
            cellState[t][1] = (byte) (_tmp + 3);
          }
        }
      }
    }
    cellCount = cellCount;
  }

  /**
   * Orders all slots into rankOrder, highest column 1 first with the short at column 5 breaking
   * ties, then stores the tracked slot's position in finishFlag, 0 being top; entries equal on
   * both keys have no fixed order.
   */
  private static void rankSymbols() {
    byte[] q = new byte[boardSize];
    short[] s = new short[boardSize];
    for (int m = 0; m < boardSize; m++) {
      rankOrder[m] = (byte) m;
      q[m] = cellState[m][1];
      s[m] = readShort(cellState[m], 5);
    }
    for (int m = 0; m < boardSize; m++) {
      for (int t = m + 1; t < boardSize; t++) {
        if (q[m] < q[t] || (q[m] == q[t] && s[m] < s[t])) {
          short w = (short) q[m];
          q[m] = q[t];
          q[t] = (byte) w;
          w = (short) rankOrder[m];
          rankOrder[m] = rankOrder[t];
          rankOrder[t] = (byte) w;
          w = s[m];
          s[m] = s[t];
          s[t] = w;
        }
      }
    }
    for (int m = 0; m < boardSize; m++) {
      if (rankOrder[m] == iconIndexes[0]) {
        finishFlag = m;
      }
    }
  }

  /**
   * Logs the tracked slot's symbol under an index: 4 when aiEnabled, roundType in boardMode 1,
   * else 5+variant2; variant2 1 writes flag 1 to choiceLog[12] and the symbol to choiceLog[13].
   */
  private static void storeChoice() {
    int m;
    if (aiEnabled) {
      m = 4;
    } else {
      if (boardMode == 1) {
        m = roundType;
      } else {
        m = 5 + variant2;
      }
    }
    choiceLog[m * 2] = 1;
    choiceLog[m * 2 + 1] = altData[iconIndexes[0]];
    chosenIndex = m;
  }

  /**
   * Matches key codes 1024, 64, 128 and 32 in that order, one step per call; after the fourth the
   * mode stays on and a notice is drawn in the top-left corner on every call.
   */
  private static void updateCheatMode() {
    if (!cheatEnabled) {
      // cursorBase 1 restarts the sequence.
      if (cursorBase == 1) {
        cheatStep = 0;
      }
      // advance through the key sequence; any other key restarts it
      if ((cheatStep != 0 || !isKeyPressed(1024)) && (cheatStep != 1 || !isKeyPressed(64)) && (cheatStep != 2 || !isKeyPressed(128)) && (cheatStep != 3 || !isKeyPressed(32))) {
        if (anyKeyPressed()) {
          cheatStep = 0;
        }
      } else {
        cheatStep++;
      }
      if (cheatStep == 4) {
        cheatEnabled = true;
      }
    }
    if (cheatEnabled) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(0xffffff);
      screenGraphics.drawString("Cheat mode enabled", 0, 0, 0);
    }
  }

  /**
   * Runs only while Match.state is 0 and playerCount is not 2; key 2048 toggles the overlay, and
   * while it is open key 128 switches to mode 4 and keys 1 and 2 add a point to team 0 or team 1
   * and move the match to state 2.
   */
  private static void handleDebugMenu() {
    if (Match.state != 0) {
      return;
    }
    if (playerCount == 2) {
      return;
    }
    if (isKeyPressed(2048)) {
      debugMenuOpen = !debugMenuOpen;
    }
    if (!debugMenuOpen) {
      return;
    }
    // The overlay is drawn before keys are read, so a key pressed in the same call acts at once.
    fillScreen(0x000000);
    screenGraphics.setColor(0xffffff);

    screenGraphics.drawString("*: back", 0, 0, 0);
    screenGraphics.drawString("1: power cut", 0, 15, 0);
    screenGraphics.drawString("2: forza milan", 0, 30, 0);
    screenGraphics.drawString("3: qiao inter", 0, 45, 0);
    if (isKeyPressed(128)) {
      mode = 4;
      applyMode();
      debugMenuOpen = false;
    } else {
      int m;
      if (isKeyPressed(1)) {
        m = 0;
        Match.addEvent(1, 1, 0, 0);
        Match.teams[0].score = Match.teams[0].score + 1;
        drawMiniMap();
      } else {
        if (!isKeyPressed(2)) {
          return;
        }
        m = 1;
        Match.addEvent(1, 0, 0, 0);
        Match.teams[1].score = Match.teams[1].score + 1;
        drawMiniMap();
      }
      // m is the index of the team whose score was raised.
      enqueueMove(m);
      Match.nextState = 2;
      Match.stateChanged = true;
      debugMenuOpen = false;
    }
  }

  @Override
  protected final void hideNotify() {
    hidden = true;
    wasHidden = true;
    hideTick = 0;
    if (screenState == 4) {
      getItemText(2);
      setScreen(3);
      busy = true;
    } else if (screenState == 2 && screenState2 == 50) {
      setScreen(52);
    }
    // Exceptions from stopPlayer are discarded so they never leave this callback.
    try {
      stopPlayer();
    } catch (Exception _ex) {
    }
  }

  @Override
  protected final void showNotify() {
    hidden = false;
    needsRedraw = true;
    if (screenState == 5 && !imagesLoaded) {
      pendingRefresh = true;
    }
    // The two cursor rules test different sub-screens, so their order does not matter.
    if (screenState == 2 && (screenState2 == 124 || screenState2 == 53) && cursor == 0) {
      cursor = 1;
    }
    if (screenState == 2 && (screenState2 == 3 || screenState2 == 52) || screenState == 9) {
      cursor = 0;
    }
  }

}
