package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turn and scoring logic for a board of 56 cells, eight columns by seven rows, indexed as row * 8
 * + col. All state is static, so only one game exists at a time.
 */
public final class GameCanvas2 extends Canvas implements Runnable
{

    static final int[] menuSizes =
    { 53, 42, 27, 15, 6
    };
    static final int[] lightColors =
    { 16375779, 16176095, 16176095
    };
    static final int[] darkColors =
    { 4049562, 10740421, 4049562
    };
    static final int[] textColors =
    { 6205980, 11468650, 6205980
    };
    static final int[] bonusIds =
    { 133, 45, 1, 89
    };
    static final int[] layoutCoords =
    { 29, 88, 146, 30, 88, 146
    };
    static long frameClock;
    static boolean isPaused;
    static Graphics screenGraphics;
    static int currentLevel;
    static int[] hintTypes =
    { 3, 13, 15, 14, 55, 56
    };
    static int[] flowerFrames =
    { 4, 16, 17, 18, 19, 20, 55, 56
    };
    static int[] bambooFrames =
    { 5, 21, 23, 25, 55, 56
    };
    static int[] chainSequence =
    { 62, 29, 7, 55, 56
    };
    static int[] coinTypes =
    { 2, 150, 152, 154, 156, 55, 56
    };
    static Sprite activeScreen;
    static int collectedA = 0;
    static int bonusMask = 0;
    static int keyFire = 0;
    static int drawCode;
    static boolean answerShown;
    static byte currentLocale;
    static int bonusCount;
    static int cursorStep;
    static int cols = 8;
    static int rows = 7;
    static int[] tileTypes = new int[56];
    static int[] cellOccupied = new int[56];
    static int[] boardGrid = new int[56];
    static byte[] cellFlags2 = new byte[56];
    static byte[] cellFlashTimers = new byte[56];
    static byte[] cellHighlights = new byte[56];
    static int[] cellCombos = new int[56];
    static int dealCount;
    static int[] cellFrames = new int[56];
    static int[] tileX = new int[56];
    static int[] tileY = new int[56];
    static int[] bonusCounters = new int[5];
    static int[] scoreThresholds =
    { 0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999
    };
    static int boardOriginX;
    static int boardOriginY;
    static int moveCount;
    static int animTick;
    static int gameMode;
    static int moveDirection;
    static int[] effectLengths = new int[32];
    static int[] effectPositions = new int[32];
    static byte[] effectTypes = new byte[32];
    static int effectIndex = -1;
    static int currentRow;
    static int levelMoves;
    static int score2;
    static int comboCount4;
    static int levelStep;
    static int targetScore;
    static int chainCount;
    static int cellTotal;
    static boolean allowMove;
    static int animOffset;
    static int animLimit = 1;
    static boolean animating;
    static int barTarget;
    static int basePoints;
    static int levelPoints;
    static int minCol;
    static int maxCol;
    static int minCol2;
    static int maxCol2;
    static byte clock;
    static int multiplier;
    static byte bestCol = -1;
    static byte bestRow = -1;
    static byte bestDir = -1;
    static boolean hasStarted;
    static boolean noFill;
    static int idleCounter = 0;
    static int[] kindCounts = new int[6];
    static int[] kindCollected = new int[6];
    static int[] highestRun = new int[6];
    static int kindTotal;
    static int comboHits;
    static int bonusA;
    static int bonusD = 0;
    static int bonusG = 0;
    static int bonusH = 0;
    static int bonusI = 0;
    static int bonusJ = 0;
    static int bonusK = 0;
    static int scoreIndex = 0;
    static int bestScore = 0;
    static int endState;
    static boolean canGoBack;
    static boolean isTransitionMenu;
    static int activeSpriteCount;
    static int flags;
    static int keyState;
    static int lastAction;
    static int lastCursorB;
    static Sprite bonusSprite;
    static Sprite[] sprites;
    static Sprite cursorSprite;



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
            // Grows the bounding box of the cleared cells. maxCol and maxCol2 are exclusive, and
            // the box later centres the score popup.
            if (col < minCol)
            {
                minCol = col;
            }
            if (col + 1 > maxCol)
            {
                maxCol = col + 1;
            }
            if (row < minCol2)
            {
                minCol2 = row;
            }
            if (row + 1 > maxCol2)
            {
                maxCol2 = row + 1;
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
        // Zero or negative scores produce no popup and leave score2 unchanged.
        if (scoreBonus <= 0) return;

        Effect effect = new Effect(2, new int[]
        { scoreBonus, 0
        }, bonusSprite, x, y);
        insertSprite(effect, 100);
        score2 += scoreBonus;
    }



    private static void advanceTurn()
    {
        int levelFactor = currentRow / 3 + 1;
        flushPendingMoves();
        // idleCounter, set by bonus pickups, pauses the whole sequence for that many calls.
        if (idleCounter > 0)
        {
            idleCounter--;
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
                setText(getText(textId + getRandomInt(2)));
                setColors(-2389082, -4037499);
                if (getRandomInt(2) == 0)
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
            bestCol = (byte) (5 * most + getRandomInt(5));
            bestRow = (byte) (5 * least + getRandomInt(5));
            bestDir = (byte) getRandomInt(26);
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

            minCol = cols;
            maxCol = 0;
            minCol2 = rows;
            maxCol2 = 0;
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
                    bonusI++;
                    break;

                case 4:
                    bonusJ++;
                    break;

                case 5:
                    bonusK++;
                    break;

                default:
                    break;
                }
            }

            if (levelStep > 1)
            {
                comboHits++;
            }

            if (bonusA < levelStep)
            {
                bonusA = levelStep;
            }

            if (bonusD < levelStep)
            {
                bonusD = levelStep;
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
                            // total weight of 17 and, with levelStep 2 and comboCount4 1, a factor
                            // of 2*17+1-1 = 34.
                            for (int extra = effectLengths[run] - 3; extra > 0; extra--)
                            {
                                weight *= 4;
                            }
                            totalWeight += weight;
                        }
                        // This is combinationFactor multiplied by basePoints. With no combo
                        // (comboCount4 == 1) the added term is zero.
                        combinationFactor = levelStep * totalWeight + comboCount4 - 1;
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
            if ((comboLevel = comboCount4 - 1) >= 5)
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
            if ((flags & 0x4020) != 0)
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
                        if (cellFlags2[cell] > 0)
                        {
                            Effect effect = new Effect(1, new int[]
                            { 0
                            }, sprites[24], x, y);
                            addSprite(effect);
                            trackEffect(effect);
                            cellFlags2[cell]--;
                            if (cellFlags2[cell] == 0)
                            {
                                // When the last layer is removed from an empty cell, there is a 5%
                                // chance of seeding bonus 20, except in modes 4, 8 and 9 and only
                                // while animOffset is under half of animLimit.
                                if (boardGrid[cell] == -1 && gameMode != 4 && gameMode != 9 && gameMode != 8 && animOffset < animLimit / 2 && getRandomInt(100) < 5)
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
                                sprites[24].draw(screenGraphics, 4, x, y, 0, 0, 0);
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
                                effect.layer = 3;
                                addSprite(effect);
                                trackEffect(effect);
                                idleCounter = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 768)
                            {
                                addMultiplierEffect(4, x, y);
                                idleCounter = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 512)
                            {
                                addMultiplierEffect(3, x, y);
                                idleCounter = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 256)
                            {
                                addMultiplierEffect(2, x, y);
                                idleCounter = 5;
                                boardGrid[cell] = -1;
                            } else if (bonus == 30)
                            {
                                queueSound(22);
                                Effect effect = new Effect(1, new int[]
                                { 0
                                }, sprites[26], x, y);
                                effect.flags = 65536;
                                effect.layer = 3;
                                addSprite(effect);
                                addSprite(new Effect(0, 20, sprites[19], 0, x, y));
                                addSprite(new Effect(0, 20, cursorSprite, 3, x, y));
                                idleCounter = 20;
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
                                effect.layer = 3;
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
                                    idleCounter = 50;
                                    allowMove = true;
                                    for (int kind = 0; kind < 6; kind++)
                                    {
                                        int sparkX = 20 + getRandomInt(136);
                                        int sparkY = 40 + getRandomInt(140);
                                        Effect spark = new Effect(0, 5, sprites[28 + kind], 0, sparkX, sparkY);
                                        spark.layer = 10 + kind * 5;
                                        addSprite(spark);
                                    }

                                    queueSound(23);
                                } else
                                {
                                    idleCounter = 5;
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
            addScoreEffect(levelPoints, boardOriginX + (minCol + maxCol) * 22 / 2, boardOriginY + (minCol2 + maxCol2) * 22 / 2);
            if (gameMode == 1 && answerShown && score2 >= targetScore)
            {
                allowMove = true;
            }
            if (gameMode == 8)
            {
                bestScore = score2;

                // The bar is scaled to 0..1000 against the next threshold. The final threshold of
                // 99999 acts as a sentinel, so scoreIndex + 1 stays inside the table while score2
                // is below it.
                barTarget = score2 * 1000 / scoreThresholds[scoreIndex + 1];
                if (score2 >= 99999)
                {
                    barTarget = 1000;
                } else if (score2 >= scoreThresholds[scoreIndex + 1])
                {
                    // Can pass several thresholds in one turn. The score >= 99999 branch above
                    // keeps this from running past the sentinel.
                    while (score2 >= scoreThresholds[scoreIndex + 1])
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
                    isTransitionMenu = true;
                    setHoldDelay(24);
                    barTarget = score2 * 1000 / scoreThresholds[scoreIndex + 1];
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
            if (comboCount4 == 1 && !noFill)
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
                    int pickRun = getRandomInt(levelStep);
                    int pickPos = getRandomInt(effectLengths[pickRun]);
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
        popDelayedEventA();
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

}
