/*
 * Draws parts of a hockey match screen on a fixed 176x220 display, using a bitmap font stored as
 * vertical glyph strips and a timeline driven by Match.tick and animStep. measureText and drawText
 * sort each character the same way (letters and digits, punctuation, parentheses, accented
 * capitals, everything else), so measured widths match drawn advances; drawText measures first to
 * align the text, then clips and draws one glyph at a time. drawPanel steps through timed phases:
 * sliding player names and a scrolling caption, or a small overview of each team with a caption
 * that changes every 12 ticks. Every method draws through the shared screenGraphics, which none of
 * them assign, and most paths reset the clip to the full screen before returning.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long repaintCount = 0L;
    public static boolean isActive = true;
    private static Graphics screenGraphics;
    static long frameTime;
    public static String[] strings;
    static byte[][] cupBytes;
    static int[][] charMap;
    public static int screenState2;
    public static int mode3;
    private static Image fontImage;
    private static Image arrowImage3;
    private static Image highlightImage;
    private static Image cursorImage2;
    /**
     * Indexed as font * 4 + idx for the base glyph strips; the accent strips for the same font and
     * idx sit 8 entries further on.
     */
    private static Image[] glyphImages;
    static Graphics iconGraphics;
    public static int level;
    private static int[] iconIndexes;
    static boolean compactMode;
    public static int listTop2;
    public static Image logoImage;
    public static int animStep;
    public static int maxItems;
    public static String[] hints;
    static int lastState;
    public static String caption;
    public static int barX;
    public static int barY;
    public static int offsetX;
    /**
     * Indexed [font][charIndex]: 0-25 are letters, 26-35 digits and 36 onward the punctuation in
     * the order of the punctuation lookup string.
     */
    static byte[][] charWidths;
    /**
     * Height in pixels of one glyph row in a font strip, which is also the height of the clip for
     * a line of text.
     */
    static final byte[] lineSpacing;
    static final byte[] letterSpacing;
    static final byte[] spaceWidth;
    static final byte[] clipHeight;
    static final byte[] clipWidth;
    /**
     * For each accented letter, its base capital as a character code; subtracting 65 gives the
     * charWidths and strip row index.
     */
    static final byte[] charOrder;
    static final byte[] accentOffset;
    /**
     * True draws the accent in a clipHeight band above the line; false draws it in a band just
     * below the line.
     */
    static final boolean[] accentFlags;
    public static int animFrame;
    public static int playerCount;
    public static int cardIndex;
    static String[] playerNames;
    public static String[][] cellNames;
    public static byte[] cellData;
    private static byte[] altData;
    private static int mode2;
    private static int boardMode;
    private static boolean aiEnabled;
    private static int pauseTimer;

    /**
     * Skipped when playerCount is 2. Otherwise it builds two images, each with the two icons for
     * iconIndexes[0] and [1] stacked vertically: 10px apart in the 13x20 image and 7px apart in
     * the 8x14 image. When boardMode is not 0, the indexes first pass through altData.
     * iconGraphics is left pointing at highlightImage.
     */
    private static void buildIcons() {
        if (playerCount == 2) {
            return;
        }
        fontImage = Image.createImage(13, 20);
        iconGraphics = fontImage.getGraphics();
        if (boardMode == 0) {
            drawArrowUp(iconGraphics, iconIndexes[0], 0, 0);
            drawArrowUp(iconGraphics, iconIndexes[1], 0, 10);
        } else {
            drawArrowUp(iconGraphics, altData[iconIndexes[0]], 0, 0);
            drawArrowUp(iconGraphics, altData[iconIndexes[1]], 0, 10);
        }
        highlightImage = Image.createImage(8, 14);
        iconGraphics = highlightImage.getGraphics();
        if (boardMode == 0) {
            drawSmallIcon(iconGraphics, iconIndexes[0], 0, 0);
            drawSmallIcon(iconGraphics, iconIndexes[1], 0, 7);
        } else {
            drawSmallIcon(iconGraphics, altData[iconIndexes[0]], 0, 0);
            drawSmallIcon(iconGraphics, altData[iconIndexes[1]], 0, 7);
        }
    }

    /**
     * Selects effect sequence 13 + slot, advances one frame and paints it twice, offset from the
     * point. Slot 1 places the copies at x - offset and x + offset, and only the left copy passes
     * true in the first flag. Other slots place them at y - offset and y + offset, and only the
     * lower copy passes true in the second flag.
     */
    private static void drawCardSlot(int x, int y, int offset, int slot) {
        y += 5;
        Resources.effectSprite.setSequence(13 + slot, false);
        Resources.effectSprite.advanceFrame();
        if (slot == 1) {
            Resources.effectSprite.animation.paint(screenGraphics, x - offset, y, true, false, Resources.effectSprite.frameId, 0);
            Resources.effectSprite.animation.paint(screenGraphics, x + offset, y, false, false, Resources.effectSprite.frameId, 0);
        } else {
            Resources.effectSprite.animation.paint(screenGraphics, x, y - offset, false, false, Resources.effectSprite.frameId, 0);
            Resources.effectSprite.animation.paint(screenGraphics, x, y + offset, false, true, Resources.effectSprite.frameId, 0);
        }
    }

    /**
     * flag 0 runs the intro timeline (names, then a caption). A nonzero flag runs the lineup
     * overview, for team 1 around ticks 10-176 and team 2 around ticks 196-362.
     */
    private static void drawPanel(int flag) {
        if (flag != 0) {
            drawHeader(104, false);
            // The grey strip covers ticks 6-171 and 193-357. The scroll ticks run over 6-185 and
            // again after 192, with resetScrollState called exactly at tick 186 between the two
            // runs.
            if ((Match.tick > 5 && Match.tick < 172) || (Match.tick > 192 && Match.tick < 358)) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0x7f7f7f);
                screenGraphics.fillRect(0, 154, 176, 24);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(-1, 154, 178, 23);
            }
            if (Match.tick > 5 && Match.tick < 186) {
                drawScrollTicks(50, 166, 0, 3, 161);
            }
            if (Match.tick - 186 == 0) {
                resetScrollState();
            }
            if (Match.tick > 192) {
                drawScrollTicks(50, 166, 0, 3, 161);
            }
        }
        // outside the first team's window, switch to the second team's window or stop
        if ((Match.tick < 10 || Match.tick > 176) && flag != 0) {
            // Only ticks 197-361 continue here, and they are forced to the second team. Ticks
            // 10-176 keep the flag the caller passed.
            if (Match.tick <= 196 || Match.tick >= 362) {
                return;
            }
            flag = 2;
        }
        if (flag == 0) {
            // Ticks 20-99 fall through to the name animation below. Tick 100 resets the scroll
            // once, and later ticks show the caption.
            if (Match.tick < 20 || Match.tick >= 100) {
                if (Match.tick == 100) {
                    resetScrollState();
                    return;
                }
                if (Match.tick > 100) {
                    drawSlideBar(142, 32, 80, 0x7f7f7f);
                    if (animStep > 4 && animStep < 75) {
                        int i2 = animStep - 4;
                        // Cycle length in steps: 62 / 3 = 20 when maxItems is 235, otherwise 62 /
                        // 4 = 15.
                        int i3 = 62 / (maxItems == 235 ? 3 : 4);
                        screenGraphics.setClip(0, 144, 176, 30);
                        screenGraphics.setColor(0x7f7f7f);
                        screenGraphics.fillRect(0, 154, 176, 30);
                        listTop2 = 147;
                        // The caption holds still for the first 10 steps. After that, each cycle
                        // moves it up 1px per step for 9 steps and then pauses. Example with a
                        // cycle of 15 and i2 = 30: (30-10) % 15 = 5, plus (20/15) * 9 = 9, so it
                        // moves up 14px and is drawn at y = 133.
                        drawWrappedText(caption, 50, 147 - (i2 <= 10 ? 0 : (i2 - 10) % i3 < 9 ? ((i2 - 10) % i3) + ((i2 - 10) / i3 * 9) : ((i2 - 10) / i3 * 9) + 9), 9, 1, 0, 0, 3);
                        drawTileImage(5, 121);
                    }
                }
                return;
            }
            drawSlideBar(80, 53, 50, 0x7f7f7f);
            if (animStep > 4) {
                if (Match.tick < 30 && animStep < 45) {
                    // The names slide in at 20px per tick from opposite sides. At tick 29, 190 -
                    // 9*20 = 10 and -14 + 9*20 = 166, which are exactly the resting positions used
                    // from tick 30 on.
                    drawText(screenGraphics, playerNames[0], 190 - (Match.tick - 20) * 20, 85, 0, 0, 0);
                    drawText(screenGraphics, playerNames[1], -14 + (Match.tick - 20) * 20, 117, 0, 2, 0);
                    return;
                }
                if (animStep < 45) {
                    drawText(screenGraphics, playerNames[0], 10, 85, 0, 0, 0);
                    drawText(screenGraphics, playerNames[1], 166, 117, 0, 2, 0);
                }
                if (animStep < 47) {
                    // Shows a 36x15 window of arrowImage3 with the image shifted left by offsetX,
                    // so changing offsetX scrolls what shows through the window.
                    screenGraphics.setClip(72, 100, 36, 15);
                    screenGraphics.drawImage(arrowImage3, 72 - offsetX, 100, 0);
                    return;
                }
            }
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
            drawTiledFrame(8, 33, 160, 92);
            // Ticks since this team's window opened: 10 for team 1, 196 for team 2. Each 12-tick
            // slot shows one caption: 0-11 the name, 12-23 the hint, 24-35 player 0, then player
            // i2 during offsets 24 + 12*i2 to 35 + 12*i2.
            int offset = (flag == 1 ? Match.tick : Match.tick) - (flag == 1 ? 10 : 196);
            if (offset >= 0 && offset < 12) {
                drawText(screenGraphics, playerNames[flag - 1], 70, 159 + lineSpacing[1], 1, 0, 0);
            }
            if (offset >= 12 && offset < 24) {
                drawText(screenGraphics, strings[103] + ": " + hints[flag - 1], 70, 159 + lineSpacing[1], 1, 0, 0);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(62, 97, 52, 28);
            screenGraphics.drawArc(62, 7, 52, 52, 180, 180);
            // The blink window, ticks 34-45 (offset 24-35 for team 1), lines up with player 0's
            // caption slot.
            drawSelector(88, 115, 0, Match.tick >= 34 && Match.tick < 46 || (Match.tick < 236 && Match.tick > 218));
            if (offset >= 24 && offset < 36) {
                // cellData holds 160 bytes per team and 10 per player; byte 7 of a player's block
                // picks the label from strings[105 + value].
                drawText(screenGraphics, strings[105 + cellData[(flag - 1) * 160 + 0 + 7]] + "  " + cellNames[flag - 1][0], 70, 159 + lineSpacing[1], 1, 0, 0);
            }
            // map each player's pitch position onto the small overview
            for (int i2 = 1; i2 < 11; i2++) {
                Player2 player;
                // Role 3 uses startY - 6, role 2 uses homeY and the rest use the live y.
                // Multiplying by 32*92/1056 maps y = 33 to 92px, and the next line maps x = 21 to
                // 32*160/672 = 160px, so these fill the 160x92 frame drawn above.
                int scaledY = (((player = Match.teams[flag - 1].players[i2]).role == 3 ? player.startY - 6 : player.role == 2 ? player.homeY : player.y) << 5) * 92 / 1056;
                int pixelX = (player.x << 5) * 160 / 672;
                // The screen row works out to 64 - scaledY. Only the player whose caption slot is
                // current blinks, and only in the first 6 ticks of every 12 (team 2 counts from
                // tick 186).
                drawSelector(pixelX - 1 + 80 + 8, 92 - (scaledY + 15 + 46) + 33, player.role, ((offset - 24) / 12 == i2) && (flag == 1 ? Match.tick % 12 < 6 : (Match.tick - 186) % 12 < 6));
                if ((offset - 24) / 12 == i2) {
                    drawText(screenGraphics, strings[105 + cellData[(flag - 1) * 160 + i2 * 10 + 7]] + "  " + cellNames[flag - 1][i2], 70, 159 + lineSpacing[1], 1, 0, 0);
                }
            }
            // After state 101, the team icon is drawn with a black frame until offset 156.
            if (Match.state - 101 > 0 && offset < 156) {
                drawIconAt(flag - 1, 50, 159);
                screenGraphics.setClip(50, 159, 14, 11);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(50, 159, 13, 10);
                drawTileImage(5, 129);
            }
        }
    }

    /**
     * Draws a 4x4 square at x - 2: one colour for modes 0 and 1, another for mode 2, a third for
     * the rest. When blink is set it is overdrawn in the highlight colour on even ticks, so it
     * flashes every other frame.
     */
    private static void drawSelector(int x, int y, int mode, boolean blink) {
        screenGraphics.setClip(x - 2, y, 10, 10);
        screenGraphics.setColor(mode == 0 || mode == 1 ? 48177 : mode == 2 ? 3645659 : 13381181);
        screenGraphics.fillRect(x - 2, y, 4, 4);
        if (blink & Match.tick % 2 == 0) {
            screenGraphics.setColor(16768904);
            screenGraphics.fillRect(x - 2, y, 4, 4);
        }
    }

    /**
     * Lower and upper case share glyphs: 'A'-'Z' and 'a'-'z' both give 0-25, digits give 26-35
     * (for example '7' gives 33), and anything else gives -1 so the caller tries the other
     * lookups.
     */
    private static int charToIndex(char ch) {
        if (ch < 'A' || ch > 'Z') {
            if (ch < '0' || ch > '9') {
                if (ch < 'a' || ch > 'z') {
                    return -1;
                }
                return ch - 'a';
            }
            return 26 + ch - '0';
        }
        return ch - 'A';
    }

    // width in pixels of the text in the given bitmap font
    private static int measureText(String text, int font) {
        int width = 0;
        for (int i2 = 0, len = text.length(); i2 < len; i2++) {
            char ch = text.charAt(i2);
            int charIndex;
            if ((charIndex = charToIndex(ch)) != -1) {
                width += charWidths[font][charIndex] + letterSpacing[font];
            } else {
                int idx2;
                int idx3;
                if ((idx3 = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    // Punctuation glyphs start at index 36 and are always followed by a 1px gap
                    // instead of the font's letterSpacing.
                    width += charWidths[font][36 + idx3] + 1;
                } else if ((idx2 = "()".indexOf(ch)) != -1) {
                    width += 4;
                } else if (((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) != -1)
                    || ((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - 32)) != -1)) {
                    width += charWidths[font][charOrder[idx2] - 65] + letterSpacing[font];
                } else {
                    // Any other character, space included, advances by the font's fixed
                    // spaceWidth.
                    width += spaceWidth[font];
                }
            }
        }
        return width;
    }

    // draws the text glyph by glyph from the font strips; accented letters get their accent drawn separately
    private static int drawText(Graphics graphics, String text, int x, int y, int font, int halign, int idx) {
        if (text == null) {
            return 0;
        }
        // Measured before drawing so halign 1 can centre and halign 2 can right-align. For
        // example, width 40 centred on x = 88 starts at 68.
        int width = measureText(text, font);
        int var3 = x;
        if (halign == 1) {
            var3 = x - (width >> 1);
        } else if (halign == 2) {
            var3 = x - width;
        }
        // compactMode always clips to the band from 98 to 179. When neither branch applies, the
        // clip the caller set stays in force.
        if (compactMode) {
            graphics.setClip(98, y, 81, lineSpacing[font]);
        } else if ((screenState2 != 113 || (boardMode != 1 || mode2 != 7) && (boardMode != 2 || mode2 == 0)) || (aiEnabled && pauseTimer == 0)) {
            graphics.setClip(var3, y, width + 20, lineSpacing[font]);
        }
        for (int i2 = 0, len = text.length(); i2 < len; i2++) {
            char ch = text.charAt(i2);
            int charIndex;
            if ((charIndex = charToIndex(ch)) != -1) {
                // Each strip stacks the glyphs vertically, one lineSpacing row each. Drawing the
                // strip at y - charIndex * lineSpacing puts the wanted row inside the one-line
                // clip, so with a spacing of 10, 'C' (index 2) is drawn at y - 20.
                graphics.drawImage(glyphImages[font * 4 + idx], var3, y - charIndex * lineSpacing[font], Graphics.TOP | Graphics.LEFT);
                var3 += charWidths[font][charIndex] + letterSpacing[font];
            } else {
                int idx2;
                if ((charIndex = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    graphics.drawImage(glyphImages[font * 4 + idx], var3, y - (36 + charIndex) * lineSpacing[font], Graphics.TOP | Graphics.LEFT);
                    var3 += charWidths[font][36 + charIndex] + 1;
                } else if ((idx2 = "()".indexOf(ch)) != -1) {
                    // Parentheses come from 4x5 cells in logoImage: '(' at rows 5, 15 or 30 and
                    // ')' at rows 10, 20 or 35, for idx 0, 1 or any other value.
                    if (idx2 == 0) {
                        if (idx == 1) {
                            graphics.setClip(var3, y, 4, 5);
                            graphics.drawImage(logoImage, var3, y - 15, 0);
                        } else if (idx == 0) {
                            graphics.setClip(var3, y, 4, 5);
                            graphics.drawImage(logoImage, var3, y - 5, 0);
                        } else {
                            graphics.setClip(var3, y, 4, 5);
                            graphics.drawImage(logoImage, var3, y - 30, 0);
                        }
                    } else {
                        if (idx == 1) {
                            graphics.setClip(var3, y, 4, 5);
                            graphics.drawImage(logoImage, var3, y - 20, 0);
                        } else if (idx == 0) {
                            graphics.setClip(var3, y, 4, 5);
                            graphics.drawImage(logoImage, var3, y - 10, 0);
                        } else {
                            graphics.setClip(var3, y, 4, 5);
                            graphics.drawImage(logoImage, var3, y - 35, 0);
                        }
                    }
                    // The cell clip is replaced by the line clip again before the next glyph is
                    // drawn.
                    graphics.setClip(var3, y, width + 20, lineSpacing[font]);
                    graphics.clipRect(var3, y, width + 20, lineSpacing[font]);
                    var3 += 4;
                } else if (((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) != -1)
                    || ((idx2 = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - 32)) != -1)) {
                    // The base capital is drawn first. Its accent then comes from the accent
                    // strip, row accentOffset, clipped to a band clipHeight tall above the line or
                    // just below it.
                    int charIdx = charOrder[idx2] - 65;
                    graphics.drawImage(glyphImages[font * 4 + idx], var3, y - charIdx * lineSpacing[font], Graphics.TOP | Graphics.LEFT);
                    if (accentFlags[idx2]) {
                        // For font 0 and base index 8 ('I'), the accent band starts 1px further
                        // left and is charWidths + 2 wide, instead of the font's fixed clipWidth.
                        boolean adjust = font == 0 && charIdx == 8;
                        graphics.setClip(compactMode ? 98 : (var3 - (adjust ? 1 : 0)), y - clipHeight[font], compactMode ? 81 : (adjust ? (charWidths[font][charIdx] + 2) : (int) clipWidth[font]), clipHeight[font]);
                        graphics.clipRect(compactMode ? 98 : (var3 - (adjust ? 1 : 0)), y - clipHeight[font], compactMode ? 81 : (adjust ? (charWidths[font][charIdx] + 2) : (int) clipWidth[font]), clipHeight[font]);
                        graphics.drawImage(glyphImages[font * 4 + idx + 8], var3 - (adjust ? 1 : 0), y - clipHeight[font] - clipHeight[font] * accentOffset[idx2], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(compactMode ? 98 : var3, y + lineSpacing[font], compactMode ? 81 : (int) clipWidth[font], clipHeight[font]);
                        graphics.clipRect(compactMode ? 98 : var3, y + lineSpacing[font], compactMode ? 81 : (int) clipWidth[font], clipHeight[font]);
                        graphics.drawImage(glyphImages[font * 4 + idx + 8], var3, y + lineSpacing[font] - clipHeight[font] * accentOffset[idx2], Graphics.TOP | Graphics.LEFT);
                    }
                    // The line clip is restored after the accent band so the following glyphs are
                    // not cut to that band.
                    graphics.setClip(compactMode ? 98 : var3, y, compactMode ? 81 : (width + 20), lineSpacing[font]);
                    graphics.clipRect(compactMode ? 98 : var3, y, compactMode ? 81 : (width + 20), lineSpacing[font]);
                    var3 += charWidths[font][charIdx] + letterSpacing[font];
                } else {
                    var3 += spaceWidth[font];
                }
            }
        }
        // The full-screen clip is restored for the next caller, and the value returned is the
        // width measured before drawing.
        graphics.setClip(0, 0, 176, 220);
        return width;
    }

    /**
     * Counts fields separated by '^'. Each search starts two characters past the last match, so a
     * '^' at position 0 or right after another '^' is not counted. Example: "A^B^C" finds
     * positions 1 and 3, giving 3.
     */
    private static int countFields(String s) {
        int count = 1;
        int idx = -1;
        while ((idx = s.indexOf('^', idx + 2)) > 0) {
            count++;
        }
        return count;
    }

    /**
     * strings[148] is hidden only when animFrame is 0, and animFrame cycles 0-15, so the text
     * blinks off one frame in sixteen. The message box height is fields * 10 + 5; for 3 fields
     * that is 35, which puts the bar at 162, the text at 167 and the tile at 137.
     */
    private static void drawTitle() {
        drawHeader(level < 2 ? 45 : 46, false);
        if (animFrame != 0) {
            drawText(screenGraphics, strings[148], 88, 12, 1, 1, 1);
        }
        if (++animFrame > 15) {
            animFrame = 0;
        }
        int height = countFields(strings[Match.messageIndex]) * 10 + 5;
        if (animStep < 44) {
            drawSlideBar(175 - height + 22, height, 50, 0x7f7f7f);
            if (animStep >= 44) {
                animStep = 43;
            }
        }
        drawWrappedText(strings[Match.messageIndex], 50, 180 - height + 22, 10, 1, 0, 0, -1);
        drawTileImage(5, 150 - height + 22);
    }

    /**
     * Fills a 24px black band at the top, then a bottom band 24px tall when tall is set and 11px
     * otherwise. Unless textId is -1, it writes strings[textId] left-aligned at 8,212 inside the
     * bottom band.
     */
    private static void drawHeader(int textId, boolean tall) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 24);
        screenGraphics.fillRect(0, 220 - (tall ? 24 : 11), 176, tall ? 24 : 11);
        if (textId != -1) {
            drawText(screenGraphics, strings[textId], 8, 212, 1, 0, 0);
        }
    }

    private static void drawHeaderForState() {
        int textId;
        boolean tall;
        // State 101 gets the tall bottom band and state 102 the short one, both without text.
        // Every other state draws nothing.
        if (Match.state == 101) {
            textId = -1;
            tall = true;
        } else {
            if (Match.state != 102) {
                return;
            }
            textId = -1;
            tall = false;
        }
        drawHeader(textId, tall);
    }
}
