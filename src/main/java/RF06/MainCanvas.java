/*
 * Draws the screens of a 176x220 MIDP game canvas through the one shared static Graphics,
 * screenGraphics: a scrolling header strip, '^'-separated text blocks, loading and status panels
 * with progress bars, an animated slide-in banner, a timer row, a countdown panel with a minimap
 * and an order list, rounded frames, and a selectable list. The methods depend on shared fields
 * rather than on arguments. drawSlideBanner advances animStep, scrollStep and slideX2, and
 * drawTimerRow and drawCountdownPanel read animStep to decide what to show. totalCount, baseCount
 * and orderList link drawCountdownPanel to drawOrderList. Most helpers reset the clip to the full
 * screen first, because other helpers leave narrower clips behind. Colours are built as 0x1000000
 * | r<<16 | g<<8 | b, and MIDP setColor ignores the top byte, so only the RGB part counts.
 */
package RF06;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so all drawing goes through the same screenGraphics and the
 * shared fields below rather than through per-instance state.
 */
public final class MainCanvas extends Canvas implements Runnable {

    private static final Font smallFont;
    private static Image cursorImage2;
    private static Image headerImage;
    private static Image backImage2;
    private static Image backgroundImage2;
    private static boolean imagesLoaded;
    public static Image logoImage;
    private static boolean initialized;
    /**
     * drawWrappedText treats the values 119, 121, -1 and 113 specially, and drawSelectableList
     * treats 120 specially.
     */
    public static int screenState2;
    public static long elapsedTime = 0L;
    static long startTime;
    /**
     * Serves as the progress value for the status and detail panels, where 0 means nothing is
     * drawn; drawDetailPanel also divides it by 15 to pick a level and by 3 to pick a caption.
     */
    public static int frameCounter = 0;
    public static int listTop;
    public static int slideX2;
    public static int mapCursorX;
    static Graphics backBuffer;
    private static Graphics screenGraphics;
    private static String scrollText;
    /**
     * Marquee position: refreshScrollText moves it left 3 px per call and wraps it back to 136.
     */
    private static int scrollX;
    /**
     * Width returned by the last drawText call in refreshScrollText; the parameter of the same
     * name in drawSelectableList hides this field inside that method.
     */
    private static int textWidth;
    private static int panelBottom;
    static int frameTime;
    private static String[] labels;
    private static byte[] altData;
    private static int boardMode;
    private static boolean dirty = true;
    /**
     * One-shot flag: drawStatusPanel repaints its background and title only on the call where this
     * is set, then clears it.
     */
    private static boolean pendingRefresh;
    public static String caption;
    /**
     * Unit numbers, read at indexes offset by 3 - totalCount, so the entries in use end at index 2
     * (or at index 5 when drawOrderList is given j = 3).
     */
    public static byte[] orderList;
    static String[] playerNames;
    /**
     * Highlighted row of drawSelectableList; rows are 17 px tall.
     */
    private static int cursor;
    /**
     * How far the banner lines have closed in; drawSlideBanner adds 3 per step from step 18
     * through step 22.
     */
    public static int scrollStep;
    public static int level;
    public static int highlightFlag;
    public static String[] strings;
    private static int[] iconIndexes;
    public static int baseCount;
    public static int totalCount;
    /**
     * Indexed by frameCounter / 15, so frameCounter must stay below 15 * length.
     */
    private static int[] levelIndices;
    /**
     * Per-level list of 8-byte sprite records: byte 0 is the sprite index, bytes 1 and 4 start
     * short values, byte 6 is a boolean flag, and bytes 3 and 7 are passed through as they are.
     */
    static byte[][][] gridData;
    public static int playerCount;
    /**
     * Animation step shared by the banner, timer row and countdown panel; only drawSlideBanner
     * increments it, once per call.
     */
    public static int animStep;
    public static String[][] cellNames;
    /**
     * Records of 10 bytes per cell: cell i starts at i * 10, and cellLabel and drawOrderList read
     * offsets 0, 2, 3, 5, 6 and 7 of each record.
     */
    public static byte[] cellData;
    public static int animFrame;

    /**
     * Picks a label string for cell i from its record in cellData. A nonzero legend wins first,
     * then a nonzero high nibble of byte 6. Otherwise the core byte selects a group, and the
     * owner, city and playersize bytes choose within that group.
     */
    private static String cellLabel(int i) {

        // Only the low 6 bits are kept, so legend ranges over 0..63, and legend n maps to
        // strings[195 + n], for example 2 gives strings[197].
        byte legend = (byte) (cellData[0 + i * 10 + 5] & 0xFF & (0 | 63));
        // A negative byte sign-extends when shifted, but the mask still leaves just the top
        // nibble, giving 0..15.
        byte cursorBonus = (byte) (cellData[0 + i * 10 + 6] >> 4 & (0 | 15));
        byte core = cellData[0 + i * 10 + 7];

        if (legend != 0)
            return strings[196 + legend - 1];
        if (cursorBonus != 0)
            return strings[184 + cursorBonus - 1];

        byte own = cellData[0 + i * 10 + 0];
        byte playersize = cellData[0 + i * 10 + 2];
        byte city = cellData[0 + i * 10 + 3];
        // Core values 0 to 3 each use their own block of strings from 212 to 231, and any other
        // core value falls through to the fixed error text at the end.
        if (core == 0) {
            if (city == 2 || city == 3) {
                return strings[212];
            }
            return strings[213];
        }
        if (core == 1) {
            if (own == 1) {
                return strings[214];
            }
            if (own == 0) {
                return strings[215];
            } else if (city == 3) {
                return strings[216];
            } else if (city == 2) {
                return strings[217];
            } else if (city == 1) {
                return strings[218];
            } else if (city == 0) {
                return strings[219];
            }

        } else if (core == 2) {
            // When playersize exceeds city, the city value chooses the string: playersize 3 with
            // city 2 gives strings[221]. Otherwise playersize chooses: 1 with city 1 gives
            // strings[225].
            if (playersize > city) {
                if (city == 3) {
                    return strings[220];
                } else if (city == 2) {
                    return strings[221];
                } else {
                    return strings[222];
                }
            } else if (playersize == 3) {
                return strings[223];
            } else if (playersize == 2) {
                return strings[224];
            } else {
                return strings[225];
            }

        } else if (core == 3) {
            if (own == 1) {
                return strings[226];
            }
            if (own == 0) {
                return strings[227];
            } else if (playersize == 3) {
                return strings[228];
            } else if (playersize == 2) {
                return strings[229];
            } else if (playersize == 1) {
                return strings[230];
            } else if (playersize == 0) {
                return strings[231];
            }
        }
        // Reached for a core outside 0..3, or when own, city or playersize holds a value that no
        // branch above tests for.
        return "Error , please contact Alex Reed and Sam Moore";
    }

    /**
     * Draws one frame of the header marquee, so it must be called once per frame to keep the text
     * moving.
     */
    private static void refreshScrollText() {

        // The strip is cleared first, because otherwise the text drawn in the previous frame would
        // smear as it moves.
        screenGraphics.setClip((0 & 0xff), (0 & 0xff), (176 & 0xff), (220 & 0xff));

        screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));
        screenGraphics.fillRect((0 & 0xff), (21 & 0xff), (176 & 0xff),
                (12 & 0xff));

        screenGraphics.setClip((0 & 0xff), (21 & 0xff), (176 & 0xff),
                (12 & 0xff));

        // The returned width is kept so the wrap check below knows when the last character has
        // left the screen.
        textWidth = drawText(screenGraphics, scrollText, scrollX, 25,
                1, 0, 0);
        scrollX -= 3;
        // The text wraps once it is entirely off the left edge: with width 200, it restarts at x
        // 136 after scrollX goes below -200.
        if (scrollX + textWidth < 0) {
            scrollX = 136;
        }

        // The full-screen clip is restored so later drawing is not confined to the 12-pixel strip.
        screenGraphics.setClip((0 & 0xff), (0 & 0xff), (176 & 0xff),
                (220 & 0xff));
    }

    // Draws the '^'-separated lines of s, one every i pixels, and returns the number of lines.
    private static int drawWrappedText(String s, int x, int y, int i, int j, int k, int l,
            int m) {
        int i1 = 0;
        int j1 = s.length();
        int k1 = 0;
        screenGraphics.setFont(smallFont);
        // Each pass takes one segment up to the next '^', or up to the end of the string. An empty
        // s draws nothing and returns 0, and "a^^b" yields three lines, one of them empty.
        while (i1 < j1) {
            int l1;
            if ((l1 = s.indexOf('^', i1)) == -1) {
                l1 = j1;
            }
            // Lines outside the screen are skipped but still counted, and y still advances, so
            // later lines keep their spacing.
            if (y > 0 && y < 220) {
                String s1 = s.substring(i1, l1);
                // States 119, 121 and -1 add per-line handling: a suffix on the eighth line, a
                // logo fragment, and yellow highlighting of lines that start with '-'.
                if (screenState2 == 119 || screenState2 == 121 || screenState2 == -1) {
                    if (k1 == 7 && screenState2 != 121) {
                        s1 += "Demo";
                    } else if (s1.indexOf("2006 GAMELOFT") != -1 && y >= 60 && y <= 154) {
                        if (screenState2 == -1) {
                            screenGraphics.setClip(x - 8, y, 6, 5);
                            screenGraphics.drawImage(logoImage, x - 6, y - 25, k);
                        } else {
                            screenGraphics.setClip(x - 38, y, 6, 5);
                            screenGraphics.drawImage(logoImage, x - 36, y, k);
                        }
                    }
                    highlightFlag = 0;
                    screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                            | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
                    // The leading '-' only marks the line: it is stripped before drawing, and
                    // highlightFlag = 1 is passed on to drawText.
                    if (s1.length() != 0 && s1.charAt(0) == '-') {
                        highlightFlag = 1;
                        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                                | (int) (255 & 0xff) << 8 | (int) (0 & 0xff)));
                        s1 = s1.substring(1, s1.length());
                    }
                }
                // With j == 0, the special states draw only lines inside the 60..154 window, and
                // the other states draw every visible line.
                if (j == 0) {
                    if (screenState2 == -1) {
                        screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                                | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));

                        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                                (176 & 0xff),
                                (220 & 0xff));
                    }
                    if (screenState2 != 119 && screenState2 != 121 && screenState2 != -1
                            || y >= 60 && y <= 154) {
                        if (screenState2 == 119) {
                            drawText(screenGraphics, s1, x, y, 1, 1, highlightFlag);
                        } else if (screenState2 == -1) {
                            drawText(screenGraphics, s1, x, y, 1, 0, 2);
                        } else {
                            drawText(screenGraphics, s1, x, y, 1, 0, highlightFlag);
                        }
                    }
                } else if (m == -1) {
                    // m == -1 means no list window, so every visible line is drawn; state 113
                    // passes 0 instead of 1 as drawText's fifth argument.
                    drawText(screenGraphics, s1, x, y, screenState2 == 113 ? 0 : 1, k, l);
                } else if (y >= listTop && y <= listTop + i * (m - 1)) {
                    drawText(screenGraphics, s1, x, y, 1, k, l);
                }
            }
            y += i;
            k1++;
            i1 = l1 + 1;
        }
        // The count includes skipped and empty segments, which lets callers size scrolling by the
        // total line count.
        return k1;
    }

    /**
     * Loading panel. With imagesLoaded it shows a black screen and a short bar filled against 31.
     * Without it, it shows a grey and black box with a title and a bar filled against 22.
     */
    private static void drawStatusPanel() {
        if (frameCounter == 0) {
            return;
        }

        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));

        if (imagesLoaded) {
            fillScreen(0);
            drawProgressBar(58, 150, 60, frameCounter + 13, 31);
        } else {
            // The full background and the title under strings[80] are drawn only once per request;
            // later calls only repaint the box and the bar.
            if (pendingRefresh) {
                fillScreen(29238);
                if (level != 0 && level != -2) {
                    drawText(screenGraphics, strings[80], 88, 65, 1,
                            1, 0);
                }
                pendingRefresh = false;
            }

            screenGraphics.setColor((16777216 | (int) (127 & 0xff) << 16
                    | (int) (127 & 0xff) << 8 | (int) (127 & 0xff)));
            screenGraphics.fillRect((30 & 0xff), (100 & 0xff),
                    (116 & 0xff), (12 & 0xff));
            screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                    | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));
            screenGraphics.fillRect((30 & 0xff), (112 & 0xff),
                    (116 & 0xff), (12 & 0xff));
            drawFrame(29, 99, 118, 26);
            screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                    | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
            drawText(screenGraphics, strings[163], 88, 103, 1, 1, 0);
            if (frameCounter == 0) {
                return;
            }
            // The bar fills in step with frameCounter and is full from frameCounter 22 on.
            drawProgressBar(48, 116, 80, frameCounter, 22);
        }

    }

    /**
     * Detail screen: shows a level description, a changing caption, a progress bar against 42, and
     * the sprites for the current level from gridData.
     */
    private static void drawDetailPanel() {
        int k;
        if (frameCounter == 0) {
            return;
        }
        fillScreen(1717547);
        drawButton(10, 55, 156, 112, 8355711, 1);
        drawPanel(screenGraphics, 10, 55, 157, 15);
        screenGraphics.setColor((16777216 | (int) (51 & 0xff) << 16
                | (int) (51 & 0xff) << 8 | (int) (51 & 0xff)));
        screenGraphics.fillRect(11, 156, 154, 11);
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        screenGraphics.drawLine(11, 156, 165, 156);
        drawText(screenGraphics, strings[112], 88, 58, 0, 1,
                0);
        // The level advances every 15 frames: frameCounter 31 reads levelIndices[2].
        k = levelIndices[frameCounter / 15];
        drawWrappedText(strings[164 + k], 26, 81, 9, 1, 0, 0, -1);
        if (playerCount == 2) {
            drawText(screenGraphics, strings[44],
                    88, 148, 1, 1, 0);
        } else if (playerCount == 6) {
            drawText(screenGraphics, strings[42 + Side.rotation], 88,
                    148, 1, 1, 0);
        } else if (frameCounter < 10) {
            if (playerNames[0] != null) {
                drawText(screenGraphics, playerNames[0] + " " + strings[304] + " " + playerNames[1], 88, 148, 1, 1, 0);
            }
        } else if ((frameCounter - 10) / 3 < 11) {
            drawText(screenGraphics, cellNames[0][(frameCounter - 10) / 3], 88, 148, 1, 1, 0);
        }

        drawProgressBar(48, 160, 80, frameCounter, 42);

        // No sprites are drawn when gridData, the level index or the level's entry is missing.
        if (gridData == null || k >= gridData.length || gridData[k] == null) {
            return;
        }
        for (int i = 0; i < gridData[k].length; i++) {
            // Each record of the level is painted in turn, so later records draw over earlier
            // ones.
            Sprite2.sprites[gridData[k][i][0]].paint(screenGraphics, gridData[k][i][3], readShort(gridData[k][i], 4),
                    gridData[k][i][6] == 1, false,
                    readShort(gridData[k][i], 1), gridData[k][i][7]);
        }

    }

    /**
     * Arguments are x, y, track width, value and maximum. The value is clamped to the maximum and
     * the fill is value * width / max: width 80, value 11 and max 22 give 40 px. max must be
     * positive.
     */
    private static void drawProgressBar(int i, int j, int k, int l,
            int i1) {
        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));

        if (imagesLoaded) {
            screenGraphics.setColor((16777216 | (int) (127 & 0xff) << 16
                    | (int) (127 & 0xff) << 8 | (int) (127 & 0xff)));
            screenGraphics.fillRect(i, j + 2,
                    k, 1 + (imagesLoaded ? 1 : 0));
            screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                    | (int) (116 & 0xff) << 8 | (int) (2 & 0xff)));
            // Clamping keeps the fill from running past the track when the counter keeps growing.
            if (l > i1) {
                l = i1;
            }
            // This branch runs only when imagesLoaded is true, so each ternary here always adds 1:
            // the track is 2 px tall and the outline 5 px.
            screenGraphics.fillRect(i, j + 2,
                    l * k / i1, 1 + (imagesLoaded ? 1 : 0));
            screenGraphics.setColor((16777216 | (int) (204 & 0xff) << 16
                    | (int) (204 & 0xff) << 8 | (int) (204 & 0xff)));
            screenGraphics.drawRect(i - 2, j,
                    k + 3, 4 + (imagesLoaded ? 1 : 0));

            return;
        }
        // Plain style: a white bar 4 px tall, a black outline, and an orange fill inset by 1 px on
        // each side.
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        screenGraphics.fillRect(i, j, k,
                (4 & 0xff));
        screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));
        screenGraphics.drawRect(i, j, k - 1,
                (3 & 0xff));
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (116 & 0xff) << 8 | (int) (2 & 0xff)));
        if (l > i1) {
            l = i1;
        }
        // The fill is 2 px narrower than the fraction, so a value of 0 gives a negative width, and
        // MIDP fillRect then draws nothing.
        screenGraphics.fillRect(i + 1, j + 1,
                l * k / i1 - 2, (2 & 0xff));
    }

    /**
     * Full-width grey band from y i, j px tall, with a white line at i + j and a black line just
     * below it.
     */
    private static void drawBand(int i, int j) {
        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));
        screenGraphics.setColor((16777216 | (int) (102 & 0xff) << 16
                | (int) (102 & 0xff) << 8 | (int) (102 & 0xff)));
        screenGraphics.fillRect((0 & 0xff), i,
                (176 & 0xff), j);
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        screenGraphics.drawLine((0 & 0xff), i + j,
                (176 & 0xff), i + j);
        screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));
        screenGraphics.drawLine((0 & 0xff), i + j + 1,
                (176 & 0xff), i + j + 1);
    }

    /**
     * Steps the banner animation by one frame per call through animStep; a new banner needs
     * animStep, scrollStep and slideX2 reset first. Up to step 22 two white lines grow in from
     * opposite edges by 36 px per step and reach full width at step 5.
     */
    private static void drawSlideBanner(String s) {
        screenGraphics.setClip((0 & 0xff), (65 & 0xff),
                (176 & 0xff), (31 & 0xff));
        if (animStep < 23) {
            screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                    | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
            screenGraphics.drawLine((0 & 0xff), 65 + scrollStep,
                    animStep * 36,
                    65 + scrollStep);
            screenGraphics.drawLine(176 - animStep * 36,
                    94 - scrollStep, (176 & 0xff),
                    94 - scrollStep);
        } else {

            screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                    | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
            screenGraphics.drawLine(slideX2,
                    65 + scrollStep, (176 & 0xff),
                    65 + scrollStep);
        }

        // From step 5 the band between the lines is filled. The image shows through step 16 and
        // the text s through step 17. Steps 18 to 22 close the band 3 px per step from each side:
        // after those five steps scrollStep is 15, and 28 - 30 gives a negative height, so no fill
        // is drawn.
        if (animStep > 4) {

            // Modes 8 and 5 use the second colour; every other mode uses the first.
            screenGraphics.setColor(Side.activeMode != 8 && Side.activeMode != 5 ? 6381153 : 16752128);

            screenGraphics.fillRect((0 & 0xff), 66 + scrollStep,
                    (176 & 0xff),
                    28 - scrollStep * 2);
            screenGraphics.setClip((0 & 0xff), (46 & 0xff),
                    (176 & 0xff), (220 & 0xff));

            if (animStep < 17) {
                screenGraphics.drawImage(backImage2, 128, 46, 0);
            }
            if (animStep < 18) {
                drawText(screenGraphics, s, 65, 80, 0, 1, 0);
            }
            if (animStep > 17 && animStep < 23) {
                scrollStep += 3;
            }
            // After step 22 only the top line remains, and its left end jumps 88 px per step, so
            // starting from 0 it is gone after two steps.
            if (animStep > 22) {
                slideX2 += 88;
            }
        }
        animStep++;
    }

    /**
     * Timer row under the banner, shown only while animStep is between 5 and 44 and never with 2
     * players.
     */
    private static void drawTimerRow() {
        if (playerCount == 2) {
            return;
        }
        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));
        drawSlideBar(164, 29, 50, 16752128);
        if (animStep > 4 && animStep < 45) {
            drawIconAt(0, 43, 172);
            drawCursor(screenGraphics, 43, 172, 0);
            drawIconAt(1, 118, 172);
            drawCursor(screenGraphics, 118, 172, 0);
            // With boardMode 0 the icon indexes pick labels directly; otherwise altData translates
            // them first.
            drawText(screenGraphics, labels[boardMode == 0 ? iconIndexes[0] : altData[iconIndexes[0]]],
                    40, 172, 0, 2, 0);
            drawText(screenGraphics, labels[boardMode == 0 ? iconIndexes[1] : altData[iconIndexes[1]]],
                    136, 172, 0, 0, 0);

            // In mode 1 with difficulty2 % 6 of 3 or more, each side's delay is shown only when
            // baseSide matches that side: difficulty2 10 gives 4, so the other side's number is
            // hidden.
            if (Side.activeMode != 1 || Side.baseSide == 0 || Side.difficulty2 % 6 < 3) {
                // Two-digit values shift 4 px less than one-digit values so the number stays close
                // to the colon at x 89.
                drawText(screenGraphics, "" + Side.instance.delay, 88 - (Side.instance.delay > 9 ? 4 : 8), 172, 0, 2, 0);
            }
            if (Side.activeMode != 1 || Side.baseSide == 1 || Side.difficulty2 % 6 < 3) {
                drawText(screenGraphics, "" + Side.enemySide.delay, 88 + (Side.enemySide.delay > 9 ? 6 : 10), 172, 0, 0, 0);
            }
            drawText(screenGraphics, ":", 89, 172, 0, 1, 0);
        }
    }

    /**
     * Countdown panel, drawn only once difficulty2 passes a threshold: above 40 in mode 6 and
     * above 240 in any other mode.
     */
    private static void drawCountdownPanel() {
        if (Side.activeMode == 6) {
            if (Side.difficulty2 <= 40) {
                return;
            }
        } else if (Side.difficulty2 <= 240) {
            return;
        }
        drawBadge();
        drawSlideBar(161, 32, 35, 8355711);
        // Between steps 5 and 29, the caption is shown when no orders are pending. Otherwise the
        // order list is shown, in its j = 3 style up to step 16 and its j = 0 style after that.
        if (animStep > 4 && animStep < 30) {
            if (totalCount == baseCount) {
                drawWrappedText(caption, 50, 166, 9, 1, 0, 0, -1);
            } else {
                drawOrderList(0, animStep < 17 ? 3 : 0);
                // At step 29 the pending count is cleared by setting totalCount to baseCount, so
                // the next panel shows the caption instead.
                if (animStep == 29 && totalCount != baseCount) {
                    totalCount = baseCount;
                }
            }
            drawTileImage(5, 141);
        }
    }

    /**
     * Minimap of side 0's units 1 to 10 inside a 160x92 frame at (8, 33). Units listed in
     * orderList are flagged, and below the map one row per pending order shows its type and name.
     * j = 3 gives the light style with an upward triangle and reads orderList three entries
     * further on.
     */
    private static void drawOrderList(int i, int j) {
        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));
        drawTiledFrame(8, 33, 160, 92);
        screenGraphics.setClip((0 & 0xff), (0 & 0xff), (176 & 0xff),
                (220 & 0xff));

        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        screenGraphics.drawRect(62, 97, 52, 28);
        screenGraphics.drawArc(62, 7, 52, 52, 180,
                180);
        drawSelector(88, 115, 0, false);
        for (int k = 1; k < 11; k++) {
            // The vertical source depends on role: role 3 uses pixelY - 6, role 2 uses altPixelY,
            // and every other role uses pixelX.
            int l = Side.sides[0].units[k].role == 3 ? Side.sides[0].units[k].pixelY - 6
                    : Side.sides[0].units[k].role == 2 ? Side.sides[0].units[k].altPixelY
                            : Side.sides[0].units[k].pixelX;

            // Steps 479 and 481 combined give y = 64 - v*32*92/1056: v = 0 lands at y 64 and v =
            // -33 at y 156.
            l = (l << 5) * 92 / 1056;

            l = 92 - (l + 15 + 46) + 33;
            // x = 87 + cellX*32*160/672, so cellX 0 lands one pixel left of the frame's centre at
            // 88.
            int j1 = (((Side.sides[0].units[k].cellX << 5)) * 160) / 672;
            j1 = (j1 - 1 + 80 + 8);
            boolean flag = false;
            // A unit is flagged when it appears among the totalCount - baseCount entries starting
            // at orderList[3 - totalCount]: totalCount 3 with baseCount 1 checks entries 0 and 1.
            for (int i1 = 0; i1 < totalCount - baseCount; i1++) {
                if (orderList[i1 + 3 - totalCount] == k) {
                    flag = true;
                    break;
                }
            }
            drawSelector(j1, l, Side.sides[0].units[k].role, flag);
        }
        drawIconAt(i, 50, 167);
        screenGraphics.setColor((16777216 | (int) (204 & 0xff) << 16
                | (int) (204 & 0xff) << 8 | (int) (204 & 0xff)));

        // Rows are 8 px apart from y 165, and the clip set below cuts them off at y 196.
        for (int row = 0; row < totalCount - baseCount; row++) {
            screenGraphics
                    .setColor(j == 3
                            ? (16777216 | (int) (204 & 0xff) << 16
                                    | (int) (204 & 0xff) << 8 | (int) (204 & 0xff))
                            : (16777216 | (int) (153 & 0xff) << 16
                                    | (int) (153 & 0xff) << 8 | (int) (153 & 0xff)));
            screenGraphics.setClip((50 & 0xff), (162 & 0xff),
                    (126 & 0xff), (34 & 0xff));
            screenGraphics.fillRect((68 & 0xff), 165 + row * 8,
                    (88 & 0xff), (8 & 0xff));
            screenGraphics
                    .setColor(j == 3
                            ? (16777216 | (int) (0 & 0xff) << 16
                                    | (int) (153 & 0xff) << 8 | (int) (0 & 0xff))
                            : (16777216 | (int) (255 & 0xff) << 16
                                    | (int) (102 & 0xff) << 8 | (int) (0 & 0xff)));
            // The triangle's base and apex swap with the style: j == 3 puts the apex at the top,
            // and any other value puts it at the bottom.
            screenGraphics.fillTriangle(
                    143,
                    (171 + row * 8) - (j == 3 ? 0 : 5),
                    152,
                    (171 + row * 8) - (j == 3 ? 0 : 5),
                    147,
                    (171 + row * 8) - (j == 3 ? 5 : 0));

            // The label is strings[105 + core], taking core from byte 7 of the unit's cellData
            // record, followed by the unit's name; with totalCount 3 and j 0, row 0 reads
            // orderList[0].
            drawText(
                    screenGraphics,
                    strings[105
                            + cellData[0 + orderList[row + j + 3 - totalCount] * 10 + 7]]
                            + "    "
                            + cellNames[0][orderList[row + j + 3 - totalCount]],
                    70, 166 + row * 8, 1, 0, j == 3 ? 2 : 0);
        }

    }

    /**
     * White outline of a w x h box at (x, y). Each edge stops 2 px short of the corners, and
     * single diagonal pixels round the corners off.
     */
    private static void drawFrame(int i, int j, int k, int l) {
        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        screenGraphics.drawLine(i, j + 2,
                i, j + l + -3);
        screenGraphics.drawLine(i + k + -1,
                j + 2, i + k + -1,
                j + l + -3);
        screenGraphics.drawLine(i + 2, j,
                i + k + -3, j);
        screenGraphics.drawLine(i + 2,
                j + l + -1, i + k + -3,
                j + l + -1);
        // A line whose two ends are the same point draws exactly one pixel.
        screenGraphics.drawLine(i + 1, j + 1,
                i + 1, j + 1);
        screenGraphics.drawLine(i + k + -2,
                j + 1, i + k + -2,
                j + 1);
        screenGraphics.drawLine(i + 1,
                j + l + -2, i + 1,
                j + l + -2);
        screenGraphics.drawLine(i + k + -2,
                j + l + -2, i + k + -2,
                j + l + -2);
    }

    /**
     * List box at (i, j), k px wide, with textX rows of 17 px. The cursor row is highlighted in
     * orange, and when selected is true each row gets a white entry box textWidth px wide at x
     * offset textY. textWidth here is the parameter, not the field.
     */
    private static void drawSelectableList(int i, int j, int k,
            int textX,
            int textY, int textWidth,
            boolean selected, boolean alternating) {
        screenGraphics.setClip((0 & 0xff), (0 & 0xff),
                (176 & 0xff), (220 & 0xff));
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        // Records y + 2 in panelBottom; the grey fill and outline below run 17 * rows px down, so
        // 5 rows at y 40 span to y 125.
        panelBottom = j + 2;
        screenGraphics.setColor((16777216 | (int) (85 & 0xff) << 16
                | (int) (85 & 0xff) << 8 | (int) (85 & 0xff)));
        screenGraphics.fillRect(i + 1, j + 1,
                k - 1,
                17 * textX - 1);

        // Odd rows are darkened over the grey fill, so row 0 keeps the lighter shade.
        if (alternating) {
            for (int l = 1; l < textX; l += 2) {
                screenGraphics.setColor((16777216 | (int) (51 & 0xff) << 16
                        | (int) (51 & 0xff) << 8 | (int) (51 & 0xff)));
                screenGraphics.fillRect(i + 1,
                        j + 1 + 17 * l, k - 1,
                        (17 & 0xff));
            }
        }

        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        screenGraphics.drawRect(i, j, k,
                17 * textX);
        screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));
        screenGraphics.drawLine(i + 1,
                j + 17 * textX + 1, i + k,
                j + 17 * textX + 1);
        screenGraphics.drawLine(i + k + 1,
                j + 1, i + k + 1,
                j + 17 * textX + 1);
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
        // The cursor highlight sits at j + 17 * cursor: cursor 2 with j 40 draws at y 74. It is
        // painted after the row shading so it stays on top.
        screenGraphics.drawRect(i,
                j + 17 * cursor, k, (17 & 0xff));
        screenGraphics.setColor((16777216 | (int) (235 & 0xff) << 16
                | (int) (94 & 0xff) << 8 | (int) (1 & 0xff)));
        screenGraphics.drawRect(i + 1,
                j + 17 * cursor + 1, k - 2,
                (15 & 0xff));
        screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                | (int) (158 & 0xff) << 8 | (int) (0 & 0xff)));
        screenGraphics.fillRect(i + 2,
                j + 17 * cursor + 2, k - 3,
                (14 & 0xff));

        if (!selected) {
            return;
        }

        for (int i1 = 0; i1 < textX; i1++) {
            // In state 120 entry boxes are drawn only for the first three rows, or only for the
            // first row when the list has 2 rows.
            if (screenState2 == 120 && (i1 > 2 || (textX == 2 && i1 > 0))) {
                continue;
            }
            screenGraphics.setColor((16777216 | (int) (255 & 0xff) << 16
                    | (int) (255 & 0xff) << 8 | (int) (255 & 0xff)));
            // Each box is white, 14 px tall and starts 2 px below its row's top, with black left
            // and top edges to look recessed.
            screenGraphics.fillRect(i + textY,
                    j + 2 + 17 * i1, textWidth,
                    (14 & 0xff));
            screenGraphics.setColor((16777216 | (int) (0 & 0xff) << 16
                    | (int) (0 & 0xff) << 8 | (int) (0 & 0xff)));
            screenGraphics.drawLine(i + textY,
                    j + 2 + 17 * i1, i + textY,
                    j + 2 + 17 * i1 + 12);
            screenGraphics.drawLine(i + textY,
                    j + 2 + 17 * i1,
                    i + textY + textWidth,
                    j + 2 + 17 * i1);
        }
    }
}
