/*
 * Draws menu and transition screens on a 176 by 220 canvas, using static helpers that share one
 * static Graphics target and a set of static animation counters. Most helpers are called once per
 * frame and advance their own counters (animStep, slideX2, scrollStep, score, pulse, cycleCount,
 * animFrame3) as they draw, so an animation's speed is one step per call. The screen id held in
 * animState2 picks which variant a helper draws. reset and beginSelection switch screens and clear
 * the shared transition counters through resetScrollState, which must run before a new transition
 * starts.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every helper reads and writes the same counters no matter which instance
 * is painting.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static long repaintCount = 0L;

    public static boolean isActive = true;

    /**
     * Target of every helper that takes no Graphics argument; drawHeader draws to its argument,
     * but the footer it calls always goes here.
     */
    private static Graphics screenGraphics;

    public static boolean drawingWorld;

    static long updateTime;

    /**
     * While false, the row flagged in drawItemList also shows invitedImage beside its text.
     */
    private static boolean dirty2;

    /**
     * Text table; drawItemList reads entries from idx onward, and drawDirectionArrows reads
     * entries 59 to 64.
     */
    public static String[] strings;

    static int[] bufferRows;

    private static int[] buffer;

    /**
     * Current screen id; helpers compare it with 101, 105, 107, 109, 114, 120, 128 and 132 to pick
     * their variant.
     */
    public static int animState2;

    public static int animState;

    private static int menuState;

    private static int pendingState;

    /**
     * First row of the three-row window that drawItemList shows on screen 101.
     */
    public static int scrollOffset;

    private static Image invitedImage;

    private static Image backgroundImage;

    private static Image backImage;

    private static Image scrollingImage;

    /**
     * Strip image with 16-pixel bands; drawItemList shifts it up by 16 for unselected rows so a
     * different band shows through the 16-pixel clip.
     */
    private static Image backgroundImage2;

    private static boolean showExit;

    /**
     * Marker index from 0 to 15 drawn with the animated sequence 19 on screen 105; when it equals
     * dragIndex the cursor look wins, because it is tested first.
     */
    private static int cursor;

    static int dragIndex;

    static boolean compactMode;

    public static Image logoImage;

    private static boolean imagesLoaded;

    private static boolean pendingRefresh;

    /**
     * Step counter shared by drawScrollTicks and drawSlideBar, incremented on every drawing call
     * and zeroed by resetScrollState.
     */
    public static int animStep;

    public static int scrollStep;

    public static int slideX2;

    /**
     * Two colors that alternate on the stripes of the mini pitch, picked by k % 2.
     */
    public static final int[] stripeColors;

    /**
     * Cycles 0, 1, 2, 3, 0 and advances only when a selected row is drawn, which makes the
     * selection slice and the invitedImage jiggle.
     */
    public static int animFrame3;

    /**
     * Scratch corner arrays shared by drawArrowPair and drawRotatedQuad; each call overwrites
     * entries 0 to 3, so they need at least four entries.
     */
    public static int[] polyX;

    public static int[] polyY;

    /**
     * Horizontal scroll position of the background, from 0 to 224; it wraps to 0 on reaching 225.
     */
    public static int score;

    /**
     * Runs 1 to 80 and back to 1; it picks the angleTable row (pulse % 8) and the blink of the
     * marker center.
     */
    public static int pulse;

    public static int moveCount;

    public static int highlightColor;

    /**
     * Rows of x and y offsets from the background's origin, picked by moveCount or by an altData
     * value.
     */
    public static short[][] pointTable;

    public static int cycleCount;

    /**
     * Rows of two values scaled by 10000; drawRotatedQuad only ever uses rows 0 to 7.
     */
    public static short[][] angleTable;

    private static boolean hasPlayed;

    public static int queuedState;

    /**
     * Per-slot bytes; drawMenuGrid reads slot k's kind at index k * 10 + 7, so slot 15 reads index
     * 157.
     */
    public static byte[] cellData;

    /**
     * Read from rowOffsets[timeout - 3] onward by drawSlotIcons, each entry being an index into
     * altData.
     */
    private static byte[] pairBuffer;

    private static final byte[] rowOffsets;

    private static byte[] altData;

    /**
     * Passed to drawSlotIcons as its timeout; reset and beginSelection set it back to 0.
     */
    private static int mode2;

    private static int highlightSlot;

    /**
     * When 0, drawSlotIcons draws 32 icons in its first mode, otherwise 16.
     */
    private static int variant2;

    /**
     * beginSelection clears the bit k, from 16 to 23, that matches the first set flag it finds.
     */
    private static int bitmask;

    private static int pauseTimer;

    // Draws the small striped pitch with a marker for each player.
    private static void drawMenuGrid(int x, int y) {
        screenGraphics.setClip(0, 0, 176, 220);
        // Seven 5-pixel stripes at y + 5k exactly fill the 35-pixel-high pitch.
        for (int k = 0; k < 7; k++) {
            screenGraphics.setColor(stripeColors[k % 2]);
            screenGraphics.fillRect(
                x,
                y + k * 35 / 7,
                67,
                5
            );
        }
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x, y, 67, 35);
        screenGraphics.drawLine(x + 33, y, x + 33, y + 35);
        screenGraphics.drawRect(x, y + 10, 8, 15);
        screenGraphics.drawRect(x + 67 - 8, y + 10, 8, 15);
        screenGraphics.drawArc(x + 33 - 8, y + 17 - 8, 16, 16, 0, 360);

        // Marker 0 sits at a fixed spot 32 pixels left of center; markers 1 to 10 come from the
        // team's sprites, and the kind picks sequence 17, 18 or 16.
        for (int k = 0; k < 11; k++) {
            int oay;
            int oax;
            int ovx2;
            if (k == 0) {
                oax = -32;
                oay = 0;
                ovx2 = 16;
            } else {
                Player sprite2 = GameData.teams[0].sprites[k];
                int ovx = sprite2.barPos;
                if (sprite2.kind == 3) {
                    ovx2 = 17;
                } else if (sprite2.kind == 2) {
                    ovx2 = 18;
                } else {
                    ovx2 = 16;
                }
                // Scale pitch coordinates down to the mini pitch.
                oax = ovx << 5;
                // Example: barPos 10 gives 320 * 67 / 1056 = 20 and gridY 7 gives 224 * 35 / 672 =
                // 11, both offsets from the pitch center at x + 33, y + 17.
                oay = sprite2.gridY << 5;
                oax *= 67;
                oax /= 1056;
                oay *= 35;
                oay /= 672;
            }
            // A 3 by 3 clip keeps each marker sprite to one small dot around its point.
            screenGraphics.setClip(oax - 1 + 33 + x, oay - 1 + 17 + y, 3, 3);
            if (k == cursor && animState2 == 105) {
                Sprite.homeSpriteB.setSequence(19, false);
                // Advancing the frame on every call is what animates the cursor; the other markers
                // keep whatever frame they have.
                Sprite.homeSpriteB.advanceFrame();
                Sprite.homeSpriteB.animation.paint(
                    screenGraphics,
                    oax + 33 + x,
                    oay + 17 + y + 2,
                    false,
                    false,
                    Sprite.homeSpriteB.frameId,
                    0
                );
            } else if (k == dragIndex && animState2 == 105) {
                Sprite.shadowSprite.setSequence(20, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    oax + 33 + x,
                    oay + 17 + y + 2,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            } else {
                Sprite.shadowSprite.setSequence(ovx2, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    oax + 33 + x,
                    oay + 17 + y + 2,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            }
        }
        // Screens 107 and 109 show only the pitch, without the row of markers 11 to 15.
        if (animState2 == 107 || animState2 == 109) {
            return;
        }

        for (int k = 11; k < 16; k++) {
            // Markers 11 to 15 sit in a row at y 102, 5 pixels apart: x is 147, 152, 157, 162 and
            // 167.
            screenGraphics.setClip(147 + (k - 11) * 5, 102, 3, 3);
            if (k == cursor && animState2 == 105) {
                Sprite.homeSpriteB.setSequence(19, false);
                Sprite.homeSpriteB.advanceFrame();
                Sprite.homeSpriteB.animation.paint(
                    screenGraphics,
                    147 + (k - 11) * 5,
                    104,
                    false,
                    false,
                    Sprite.homeSpriteB.frameId,
                    0
                );
            } else if (k == dragIndex && animState2 == 105) {
                Sprite.shadowSprite.setSequence(20, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    147 + (k - 11) * 5,
                    104,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            } else {
                byte pjs = cellData[(0) + (k - 0) * (59 - 49) + (66 - 59)];
                int ddx;
                if (pjs == 3) {
                    ddx = 17;
                } else if (pjs == 2) {
                    ddx = 18;
                } else {
                    ddx = 16;
                }
                Sprite.shadowSprite.setSequence(ddx, false);
                Sprite.shadowSprite.animation.paint(
                    screenGraphics,
                    147 + (k - 11) * 5,
                    104,
                    false,
                    false,
                    Sprite.shadowSprite.frameId,
                    0
                );
            }
        }
    }

    private static void drawItemList(Graphics graphics, int x, int y, int rows, int selectedRow, int idx, int oy) {
        // Screen 101 draws only the three rows from scrollOffset, while other screens draw rows 0
        // to rows - 1; each row takes 16 pixels plus a 3-pixel gap, so the stride is 19.
        for (int i = 0 + (animState2 == 101 ? scrollOffset : 0); i < (animState2 == 101 ? scrollOffset + 3 : rows); i++) {
            graphics.setClip(x, y, 110, 16);
            if (selectedRow != i) {
                graphics.drawImage(backgroundImage2, x - 10, y - 16, 0);
            } else {
                graphics.drawImage(backgroundImage2, x - 10, y - 0, 0);
            }
            if (selectedRow == i) {
                // The selected row also gets a 10-pixel-wide slice of the strip that slides left
                // as animFrame3 grows.
                graphics.setClip(x - 3 - animFrame3, y, 10, 16);
                graphics.drawImage(backgroundImage2, x - 3 - animFrame3, y, 0);
                animFrame3 = animFrame3 < 3 ? ++animFrame3 : 0;
            }
            boolean tut = false;
            // On screen 101, row 8 is flagged and drawn with text style 1, which overrides the
            // selected style 2.
            if (animState2 == 101 && i == 8) {
                tut = true;
            }
            if (tut && !dirty2) {
                graphics.setClip(x + 110 + animFrame3, y + 5 - 2, 21, 9);
                graphics.drawImage(invitedImage, x + 110 + animFrame3, y + 5 - 2, 0);
            }
            // oy is added to x for the text, and text sits 5 pixels below the row's top.
            drawText(graphics, strings[idx + i], x + oy, y + 5, 1, 0, tut ? 1 : (selectedRow == i ? 2 : 0));
            y += 16 + 3;
        }
    }

    private static void drawHeader(Graphics graphics) {
        // The clip reaches y 33 so the black block at y 27 to 34 under the tab is included.
        graphics.setClip(0, 0, 176, 33);
        graphics.setColor(1717547);
        graphics.fillRect(0, 0, 176, 22);
        // A 16 by 4 tab hangs under the left end of the bar, and the triangle slopes from the
        // tab's right edge back up to the bar.
        graphics.fillRect(0, 22, 0 + 16, 4);
        graphics.fillTriangle(0 + 16, 22 + 3, 0 + 16, 22, 0 + 16 + 4, 22);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 27, 16, 8);
        graphics.setColor(15425025);
        graphics.drawLine(0, 25, 0 + 16, 25);
        graphics.drawLine(0 + 16 + 4, 22 - 2, 0 + 16 - 1, 25);
        graphics.drawLine(0 + 16 + 5, 22 - 2, 176, 22 - 2);
        graphics.setColor(16752128);
        graphics.drawLine(0, 25 + 1, 0 + 16 - 1, 25 + 1);
        graphics.drawLine(0 + 16 + 4 - 1, 22, 0 + 16, 25);
        graphics.drawLine(0 + 16 + 4, 22 - 1, 176, 22 - 1);
        drawFooter();
    }

    private static void drawFooter() {
        screenGraphics.setClip(0, 208, 176, 32);
        screenGraphics.setColor(937293);
        for (int k = 0; k < 3; k++) {
            // Each of the three lines at y 208 to 210 is one pixel longer than the one above (38,
            // 39, 40), forming sloped shoulders above the filled band at y 211 to 219; screens 120
            // and 114 or 132 lengthen the left or right side by 17.
            screenGraphics.drawLine(0, 208 + k, 38 + k + (((animState2 == 120)) ? 17 : 0), 208 + k);
            screenGraphics.drawLine(176, 208 + k, 176 - 38 - k - (((animState2 == 114 || animState2 == 132)) ? 17 : 0), 208 + k);
        }
        screenGraphics.fillRect(0, 211, 176, 9);
    }

    private static void drawPolygon(Graphics graphics, int[] xData, int[] yData, int edges) {
        for (int i = 0; i < edges; i++) {
            // The last edge wraps to point 0 to close the shape; edges 0 draws nothing.
            graphics.drawLine(xData[i], yData[i], xData[i < edges - 1 ? i + 1 : 0], yData[i < edges - 1 ? i + 1 : 0]);
        }
    }

    private static void drawButton(int x, int y, int width, int height, int col, int dir) {
        // The clip is one pixel larger to the left and top and wider to the right and below so the
        // border and the one-pixel black shadow are not cut off.
        screenGraphics.setClip(x - 1, y - 1, width + 3, height + 5);
        screenGraphics.setColor(col);
        screenGraphics.fillRect(x, y, width, height);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawRect(x, y, width, height);
        screenGraphics.setColor(0, 0, 0);
        // dir 0 puts the shadow on the left and bottom, dir 1 on the right and bottom, and any
        // other value draws none.
        if (dir == 0) {
            screenGraphics.drawLine(x - 1, y + 1, x - 1, y + height);
            screenGraphics.drawLine(x - 1, y + height + 1, x + width - 1, y + height + 1);
        }
        if (dir == 1) {
            screenGraphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height);
            screenGraphics.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);
        }
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawDirectionArrows(byte arrowKeys, int x, int y, int radius, boolean opposite) {
        // Each bit of arrowKeys picks one label's style: bit clear gives 2, bit set gives 1; 0x01
        // is top, 0x02 left, 0x04 bottom, 0x08 right. With opposite false the labels are strings
        // 61, 64, 62 and 59; opposite true swaps the top to 63 and the left to 60.
        drawText(screenGraphics, strings[54 + 7 + (opposite ? 2 : 0)], x, y - radius - 6, 1, 1, (arrowKeys & 0x01) == 0 ? 2 : 1);
        drawText(screenGraphics, strings[54 + 6 + (opposite ? 0 : 4)], x - radius - 1, y - 1, 1, 2, (arrowKeys & 0x02) == 0 ? 2 : 1);
        drawText(screenGraphics, strings[54 + 8], x, y + radius + 1 + 1, 1, 1, (arrowKeys & 0x04) == 0 ? 2 : 1);
        drawText(screenGraphics, strings[54 + 5], x + radius + 1 + 1, y - 1, 1, 0, (arrowKeys & 0x08) == 0 ? 2 : 1);

        screenGraphics.setColor(255, 255, 255);
        screenGraphics.setClip(0, 0, 176, 220);
        // Two triangles sharing the vertical axis make a white diamond of the given radius; only
        // its right-hand edges get a black outline.
        screenGraphics.fillTriangle(x, y - radius, x, y + radius, x - radius, y);
        screenGraphics.fillTriangle(x, y - radius, x, y + radius, x + radius, y);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.drawLine(x + 1, y - radius, x + radius + 1, y);
        screenGraphics.drawLine(x + 1, y + radius, x + radius + 1, y);
    }

    private static void drawArrowPair(int x, int y, int arrowLength, int tailLength, int headWidth, int headHeight, boolean topActive, boolean bottomActive) {
        // The four points are top (x, y - headHeight), tip (x + arrowLength, y), bottom (x, y +
        // headWidth) and tail (x - tailLength, y); the two fills share the tail-to-tip diagonal.
        polyX[0] = x;
        polyY[0] = y - headHeight;
        polyX[1] = x + arrowLength;
        polyY[1] = y;
        polyX[2] = x;
        polyY[2] = y + headWidth;
        polyX[3] = x - tailLength;
        polyY[3] = y;
        screenGraphics.setColor(topActive ? 39423 : 16764057);
        // bottomActive takes precedence over topActive, and the default colors apply only when
        // both are false.
        screenGraphics.setColor(bottomActive ? 6773877 : topActive ? 39423 : 16764057);
        screenGraphics.fillTriangle(polyX[0], polyY[0], polyX[1], polyY[1], polyX[3], polyY[3]);
        screenGraphics.fillTriangle(polyX[2], polyY[2], polyX[1], polyY[1], polyX[3], polyY[3]);
        screenGraphics.setColor(topActive ? 255 : 16750848);
        screenGraphics.setColor(bottomActive ? 6698527 : topActive ? 255 : 16750848);
        drawPolygon(screenGraphics, polyX, polyY, 4);
    }

    private static void drawWedge(int x, int y, int x2, int y2, int x3, int y3) {
        screenGraphics.setColor(6773877);
        // The first triangle is a right triangle at (x, y) whose legs are the shorter horizontal
        // offset of x2 and x3 and the shorter vertical offset of y2 and y3.
        screenGraphics.fillTriangle(x, y, x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
        // True when one vector is shorter horizontally and the other vertically; for example x2
        // 10, y2 -4, x3 -6, y3 8 gives legs of -6 and -4 and adds a second triangle out to the
        // point from computeOffsetX and computeOffsetY.
        if (absValue(x2) < absValue(x3) && absValue(y2) > absValue(y3) || absValue(x2) > absValue(x3) && absValue(y2) < absValue(y3)) {
            screenGraphics.fillTriangle(x + (computeOffsetX(x2, y2, x3, y3)), y + (computeOffsetY(x2, y2, x3, y3)), x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
            screenGraphics.setColor(absValue(x2) < absValue(x3) ? 255 : 6698527);
            screenGraphics.drawLine(x + (computeOffsetX(x2, y2, x3, y3)), y + (computeOffsetY(x2, y2, x3, y3)), x + (absValue(x2) < absValue(x3) ? x2 : x3), y);
            screenGraphics.setColor(absValue(x2) > absValue(x3) ? 255 : 6698527);
            screenGraphics.drawLine(x + (computeOffsetX(x2, y2, x3, y3)), y + (computeOffsetY(x2, y2, x3, y3)), x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
        } else {
            // Both comparisons hold only when the absolute values of x2 and x3 are equal.
            if (absValue(x2) >= absValue(x3) && absValue(x2) <= absValue(x3)) {
                screenGraphics.setColor(absValue(y2) < absValue(y3) ? 255 : 6698527);
                screenGraphics.drawLine(x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
            } else {
                screenGraphics.setColor(absValue(x2) < absValue(x3) ? 255 : 6698527);
                screenGraphics.drawLine(x + (absValue(x2) < absValue(x3) ? x2 : x3), y, x, y + (absValue(y2) < absValue(y3) ? y2 : y3));
            }
        }
    }

    private static int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart, so for it this returns the same negative
        // value.
        return value < 0 ? -value : value;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16751166);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(255, 255, 255);
        // Drawing width - 1 by height - 1 keeps the white border inside the filled area, and the
        // second border is inset by one pixel.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(15425025);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    // Animates a white line sliding in, then out again, one step per call.
    private static void drawScrollTicks(int height, int y, int halfDelay, int fullDelay, int fullTime) {
        // With t = animStep - halfDelay, steps 0 to fullDelay slide a 70-pixel line in from the
        // right edge. height is the x it stops at: with height 100 the step is (176 - 100) >> 1 =
        // 38, so the line starts at 176, 138, then 100 and stays there.
        if (animStep - halfDelay < fullDelay + 1 && animStep - halfDelay >= 0) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawLine(176 - slideX2, y, 176 - slideX2 + 70, y);
            slideX2 = 176 - slideX2 - 1 > height ? slideX2 + ((176 - height) >> 1) : slideX2;
        } else {
            // Only t = fullDelay + 2 meets this, resetting slideX2 to the stop point; t =
            // fullDelay + 1 draws nothing.
            if (animStep - halfDelay > fullDelay + 1 && animStep - halfDelay < fullDelay + 3) {
                slideX2 = height;
            } else {
                // Steps fullTime to fullDelay + fullTime slide the line on to the right by the
                // same step until slideX2 reaches 176; this phase is never reached on a step the
                // earlier branches already took.
                if (animStep - halfDelay < fullDelay + fullTime + 1 && animStep - halfDelay >= fullTime) {
                    screenGraphics.setClip(0, y - 1, 176, 2);
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.drawLine(slideX2, y, slideX2 + 70, y);
                    slideX2 = slideX2 < 176 ? slideX2 + ((176 - height) >> 1) : slideX2;
                }
            }
        }
        animStep++;
    }

    private static void drawSlideBar(int y, int height, int progressScale, int color) {
        // After progressScale + 20 steps the bar stops drawing, and animStep is no longer advanced
        // here.
        if (animStep > progressScale + 20) {
            return;
        }
        // Per-step shrink of the bar; height 40 gives (20) / 4 = 5.
        int ty = (height >> 1) / 4;
        screenGraphics.setClip(0, y, 176, height + 1);
        screenGraphics.setColor(255, 255, 255);
        if (animStep < progressScale) {
            // The two edge lines grow from opposite sides by 36 pixels per step, so by step 5 (180
            // pixels) they span the full 176 width.
            screenGraphics.drawLine(0, y + scrollStep, animStep * 36, y + scrollStep);
            screenGraphics.drawLine(176 - (animStep * 36), y + height - scrollStep, 176, y + height - scrollStep);
        } else {
            // After the lines meet, a single middle line is drawn from slideX2; slideX2 grows by
            // 88 per step beyond progressScale, so starting from 0 it is gone two steps later.
            screenGraphics.drawLine(slideX2, y + height / 2, 176, y + height / 2);
        }
        if (animStep > 4) {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, y + 1 + scrollStep, 176, height - 1 - scrollStep * 2);
            // During the five steps before progressScale the fill shrinks by 2 * ty per step; with
            // height 40 it goes 39, 29, 19, 9, then to -1, and fillRect draws nothing for a height
            // of zero or less.
            scrollStep = animStep > progressScale - 6 && animStep < progressScale ? scrollStep + ty : scrollStep;
            slideX2 = animStep > progressScale ? slideX2 + 88 : slideX2;
        }
        animStep++;
    }

    private static void drawTiledFrame(int x, int y, int width, int height) {
        if (backImage != null) {
            screenGraphics.setClip(x, y, width, height);
            for (int ty = y; ty < width; ty += 2) {
                screenGraphics.drawImage(backImage, x, ty, 0);
            }
        }
        // drawRect covers width + 1 by height + 1 pixels, so the clip is grown by one to keep the
        // right and bottom edges.
        screenGraphics.setClip(x, y, width + 1, height + 1);
        screenGraphics.setColor(0x00FFFFFF);
        screenGraphics.drawRect(x, y, width, height);
    }

    // Scrolls the background image and draws either the slot icons or the pulsing marker.
    private static void drawBackground() {
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.fillRect(0, 30, 176, 200);
        // Two copies of the image 225 pixels apart move right by one pixel per call; the k = 0
        // copy is skipped once score passes 176, the screen width. For example at score 200 only
        // the copy at -25 is drawn.
        for (int k = 0; k < 2; k++) {
            if (k == 0 && score > 176) {
            } else {
                screenGraphics.drawImage(scrollingImage, score - k * 225, 46, 0);
            }
        }
        if (animState2 == 128) {
            for (int k = 0; k < 2; k++) {
                if (k == 0 && score > 176) {
                } else {
                    drawSlotIcons(mode2, score - k * 225);
                }
            }
        } else {
            // Adding 257 raises green and blue by one each; from the reset color 0xFFAAAA it takes
            // 85 steps to reach white, 0xFFFFFF, where it stays.
            highlightColor = highlightColor < 16777215 ? highlightColor += 257 : 16777215;
            for (int k = 0; k < 2; k++) {
                if (k == 0 && score > 176) {
                } else {
                    // cycleCount is the quad's size, so the marker grows by one unit per call.
                    drawRotatedQuad(score - k * 225 + pointTable[moveCount][0], 46 + pointTable[moveCount][1], highlightColor, pulse, cycleCount);
                    screenGraphics.setColor(0x00FFFFFF);
                    screenGraphics.fillRect(score - k * 225 + pointTable[moveCount][0] - 2, 46 + pointTable[moveCount][1] - 2, 5, 5);
                    screenGraphics.setColor(pulse % 7 < 5 ? 16751001 : 16777215);
                    screenGraphics.fillRect(score - k * 225 + pointTable[moveCount][0] - 1, 46 + pointTable[moveCount][1] - 1, 3, 3);
                }
            }
            pulse = pulse == 80 ? 1 : ++pulse;
            // After cycleCount passes 70 it restarts at 5 (6 after the increment below), the color
            // returns to 0xFFAAAA and pickPointIndex chooses a new pointTable row.
            if (cycleCount > 70) {
                cycleCount = 5;
                highlightColor = 16755370;
                moveCount = pickPointIndex(0, 47);
            }
            cycleCount++;
        }
        score++;
        if (score - 225 == 0) {
            score = 0;
        }
    }

    // The highlighted slot blinks by being skipped for half of every ten frames.
    private static void drawSlotIcons(int timeout, int baseX) {
        if (timeout == 0) {
            int count = variant2 == 0 ? 32 : 16;
            for (int k = 0; k < count; k++) {
                if (k == highlightSlot && score % 10 < 5) {
                } else {
                    drawSmallIcon(screenGraphics, altData[k], baseX - 5 + pointTable[altData[k]][0], 46 + pointTable[altData[k]][1]);
                }
            }
        } else {
            // Only timeout 3 to 6 draws anything in this mode; 1, 2 and values above 6 draw
            // nothing. The entry count is power(2, 7 - timeout), read from pairBuffer starting at
            // rowOffsets[timeout - 3].
            if (timeout > 2) {
                if (timeout < 7) {
                    for (int k = 0; k < power(2, 7 - timeout); k++) {
                        // Here the blink compares the pairBuffer entry, not the altData value,
                        // with highlightSlot.
                        if (pairBuffer[rowOffsets[timeout - 3] + k] == highlightSlot && score % 10 < 5) {
                        } else {
                            // altData values above 47 are skipped, so they are never used as a
                            // pointTable row here.
                            if (altData[pairBuffer[rowOffsets[timeout - 3] + k]] > 47) {
                                continue;
                            }
                            drawSmallIcon(screenGraphics, altData[pairBuffer[rowOffsets[timeout - 3] + k]], baseX - 5 + pointTable[altData[pairBuffer[rowOffsets[timeout - 3] + k]]][0], 46 + pointTable[altData[pairBuffer[rowOffsets[timeout - 3] + k]]][1]);
                        }
                    }
                }
            }
        }
    }

    private static void drawRotatedQuad(int x, int y, int color, int icon, int angle) {
        // angleTable entries are scaled by 10000, so with an entry of 6000 and 8000 and angle 20
        // the half-diagonal is x2 12, y2 16.
        int x2 = angle * angleTable[icon % 8][0] / 10000;
        int y2 = angle * angleTable[icon % 8][1] / 10000;
        // Each corner is the previous one turned 90 degrees around (x, y), so the four points form
        // a square whose corner direction comes from the table row.
        polyX[0] = x - x2;
        polyY[0] = y - y2;
        polyX[1] = x + y2;
        polyY[1] = y - x2;
        polyX[2] = x + x2;
        polyY[2] = y + y2;
        polyX[3] = x - y2;
        polyY[3] = y + x2;
        screenGraphics.setColor(color);
        drawPolygon(screenGraphics, polyX, polyY, 4);
    }

    private static void reset() {
        setScreen(101);
        mode2 = 0;
        // The transition counters are zeroed so the next screen's slide starts from its first
        // step.
        resetScrollState();
        hasPlayed = false;
    }

    private static void beginSelection() {
        int flag = 0;
        // Looks through flags 48 to 55 and stops at the first one that is set; for example if flag
        // 50 is first, bit 18 of bitmask is cleared and pendingState becomes 50 before loadRecord
        // runs.
        for (int k = 16; k < 24; k++) {
            if (!isFlagSet(32 + k)) {
            } else {
                bitmask &= ~(1 << k);
                pendingState = 32 + k;
                loadRecord(1, pendingState, 0);
                flag = 1;
                break;
            }
        }
        // storeChoice runs whether or not a flag was found.
        storeChoice();
        bufferRows = null;
        if (flag != 0) {
            menuState = 125;
        }
        // A found flag leads to screen 130 with menuState set to 125; otherwise screen 125 is
        // shown directly.
        setScreen(flag != 0 ? 130 : 125);
        mode2 = 0;
        pauseTimer = 0;
        resetScrollState();
        hasPlayed = false;
    }

    public static void resetScrollState() {
        // Zeroes the three counters that drawScrollTicks and drawSlideBar advance, so they need
        // this before each new transition.
        animStep = 0;
        slideX2 = 0;
        scrollStep = 0;
    }
}
