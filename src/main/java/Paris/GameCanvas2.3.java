package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable{

	    /**
	     * Draws the label left-aligned at x 15 and the value right-aligned at x 161 on the same
	     * row.
	     */
	    private static void drawInfoRow(int y, int labelId, String value) {
	        fonts.setFrame(12);
	        fonts.drawString(g, getText(labelId), 15, y, 20);
	        fonts.drawString(g, value, 161, y, 24);
	    }

	    private static void drawInfoLabel(int y, int labelId) {
	        fonts.setFrame(5);
	        fonts.drawString(g, getText(labelId), 10, y, 20);
	    }

	    private static void drawStatsPage() {
	        String value;
	        int labelId;
	        int y;
	        switch (cursor) {
	            case 0:
	                drawInfoRow(61, 100, formatTime(rescueCount, true));
	                // A value below the threshold is shown as "-", meaning not yet meaningful:
	                // below 2 for bonusD and below 1 for bonusE.
	                drawInfoRow(74, 101, bonusD < 2 ? "-" : Integer.toString(bonusD));
	                drawInfoRow(87, 102, bonusE < 1 ? "-" : Integer.toString(bonusE));
	                drawInfoRow(100, 103, Integer.toString(ammoLeft));
	                drawInfoRow(113, 104, Integer.toString(bonusC));
	                drawInfoRow(126, 105, Integer.toString(bestStreak));
	                drawInfoRow(139, 106, Integer.toString(bonusI));
	                drawInfoRow(152, 107, Integer.toString(bonusJ));
	                value = Integer.toString(bonusK);
	                labelId = 108;
	                y = 165;
	                break;
	            case 1:
	                drawInfoLabel(59, 109);
	                drawInfoRow(72, 110, Integer.toString(bonusA2));
	                for (int i = 0; i < 6; i++) {
	                    // Lays out a two-column grid over the 176 px width. Even i goes to x 20
	                    // and odd i to x 108. The values are right-aligned at 73 and 161, and the
	                    // rows are 27 px apart.
	                    int x = (i % 2) * 176 / 2 + 20;
	                    int valueX = (i % 2 + 1) * 176 / 2 - 15;
	                    int rowY = 98 + (i >> 1) * 27;
	                    sprites[28 + i].draw(g, 0, x, rowY, 0, 0, 0);
	                    fonts.drawString(g, Integer.toString(kindAllTime[i]), valueX, rowY, 10);
	                }
	                value = Integer.toString(bonusG);
	                labelId = 111;
	                y = 176;
	                break;
	            case 2:
	                drawInfoLabel(78, 2);
	                drawInfoRow(91, 118, Integer.toString(score));
	                drawInfoLabel(106, 13);
	                drawInfoRow(119, 112, Integer.toString(bonusCount2));
	                drawInfoLabel(134, 14);
	                // scoreIndex picks a rank name from text ids 214 and up.
	                value = getText(214 + scoreIndex);
	                labelId = 113;
	                y = 147;
	                break;
	            default:
	                return;
	        }
	        drawInfoRow(y, labelId, value);
	    }

	    private static void drawMenuPage(Graphics gfx) {
	        // Reaching one of the top two rank thresholds (scoreIndex 14 or more with 16 entries)
	        // sets achievement bit 0. These bits are only ever ORed in here, never cleared.
	        if (scoreIndex >= rankThresholds.length - 2) {
	            achievedBits |= 1;
	        }
	        if (bonusCount2 >= 20000) {
	            achievedBits |= 4;
	        }
	        for (int i = 0; i < 6; i++) {
	            // Each of the six kinds whose all-time count reaches 5000 sets its own bit in
	            // completedBits. Bit i matches sprites[28 + i] and medalX/medalY[i].
	            if (kindAllTime[i] >= 5000) {
	                completedBits |= 1 << i;
	            }
	        }
	        fonts.setFrame(12);
	        fonts.setStyle(1);
	        String text;
	        switch (cursor) {
	            case 0:
	                for (int i = 0; i < 4; i++) {
	                    // Frame 1 is used for items already collected. bonusIds supplies the x
	                    // position of each of the four columns, not an id.
	                    sprites[9].setFrame((collectedBits & 1 << i) != 0 ? 1 : 0);
	                    sprites[9].draw(gfx, 0, bonusIds[i], 40, 0, 0, 0);
	                    gfx.setColor(16777215);
	                    gfx.drawRect(bonusIds[i] - 1, 39, 43, 97);
	                    fonts.drawString(gfx, getText(142 + i), bonusIds[i] + 21, 141, 3);
	                }
	                // This runs as a second pass so the collected-item overlays are drawn on top
	                // of all four frames and their borders.
	                for (int i = 0; i < 4; i++) {
	                    if ((collectedBits & 1 << i) != 0) {
	                        sprites[10].draw(gfx, i, bonusIds[i], 40, 0, 0, 0);
	                    }
	                }
	                // 15 means all four item bits are set.
	                text = getText(collectedBits == 15 ? 141 : 140);
	                break;
	            case 1:
	                if ((achievedBits & 1) != 0) {
	                    sprites[12].draw(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(139);
	                } else {
	                    sprites[15].draw(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(138);
	                }
	                break;
	            case 2:
	                if ((achievedBits & 2) != 0) {
	                    sprites[13].draw(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(130);
	                } else {
	                    sprites[15].draw(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(129);
	                }
	                break;
	            case 3:
	                if ((achievedBits & 4) != 0) {
	                    sprites[14].draw(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(132);
	                } else {
	                    sprites[15].draw(gfx, 0, 88, 96, 0, 0, 0);
	                    text = getText(131);
	                }
	                break;
	            // Any cursor value above 3 falls through to the medal grid, which is page 5 of the
	            // 5 entered for this screen.
	            default:
	                for (int i = 0; i < 6; i++) {
	                    if ((completedBits & 1 << i) != 0) {
	                        sprites[11].draw(gfx, 0, medalX[i], medalY[i], 0, 0, 0);
	                        sprites[28 + i].draw(gfx, 0, medalX[i], medalY[i], 0, 0, 0);
	                    } else {
	                        sprites[15].draw(gfx, 0, medalX[i], medalY[i], 0, 0, 0);
	                    }
	                }
	                int completedCount = 0;
	                for (int i = 0; i < 6; i++) {
	                    if ((completedBits & 1 << i) != 0) {
	                        completedCount++;
	                    }
	                }
	                text = getText(completedCount == 6 ? 136 : 135);
	                break;
	        }
	        short[] lines = fonts.wrapText(text, 160);
	        fonts.drawWrapped(gfx, text, lines, 88, 174, 0, -1, 3);
	    }

	    // Picks the next unlock notification to show, lowest bit first
	    private static void dequeueEvent() {
	        pendingEvent = 0;
	        if (collectedA != 0) {
	            for (int i = 0; i < 4; i++) {
	                if ((collectedA & 1 << i) != 0) {
	                    pendingEvent = 7 + i;
	                    // The bit leaves the queue and is moved into collectedBits in the same
	                    // step, so the item counts as owned before its screen is shown.
	                    collectedA &= ~(1 << i);
	                    collectedBits |= 1 << i;
	                    return;
	                }
	            }
	        }
	        if (bonusMask != 0) {
	            for (int i = 0; i < 6; i++) {
	                if ((bonusMask & 1 << i) != 0) {
	                    pendingEvent = 1 + i;
	                    bonusMask &= ~(1 << i);
	                    return;
	                }
	            }
	        }
	        if (keyFire != 0) {
	            for (int i = 0; i < 3; i++) {
	                if ((keyFire & 1 << i) != 0) {
	                    pendingEvent = 11 + i;
	                    keyFire &= ~(1 << i);
	                    // keyFire bit i maps to achievedBits bit i. Event 11 corresponds to bit 1,
	                    // which drawMenuPage also tests.
	                    achievedBits |= 1 << i;
	                    return;
	                }
	            }
	        }
	        if (cursorStep != -1) {
	            pendingEvent = 15 + cursorStep;
	            // stateChanged tells showStageImage to do its one-frame overlay pass before it
	            // loads the preview image.
	            stateChanged = true;
	            // -1 is the empty marker for this slot, so each cursorStep value is reported only
	            // once.
	            cursorStep = -1;
	            return;
	        }
	    }

	    /**
	     * Counts frames on the event screen. At frame 1 the sound is queued. From frame 10 on, any
	     * key moves to the next queued event, and when none is left the screen closes.
	     */
	    private static void updateStateTimer() {
	        fadeLevel++;
	        if (fadeLevel == 1) {
	            queueSound(30);
	        }
	        if (fadeLevel >= 10 && keyState != 0) {
	            resetGame();
	            dequeueEvent();
	            if (pendingEvent == 0) {
	                exitEventScreen();
	                return;
	            }
	            // Restarting the count at 0 keeps the 10-frame lockout for the next event and
	            // replays its sound. The -1 values force a full redraw.
	            fadeLevel = 0;
	            lastAction = -1;
	            lastCursorB = -1;
	        }
	    }

	    private static void paintStageIntro(Graphics gfx) {
	        if (lastCursorB != 0) {
	            boolean canContinue = true;
	            lastCursorB = 0;
	            String displayText = null;
	            int textTopY = 174;
	            drawScreen(2, false);
	            dialog.drawString(g, getText(19), 88, 18, 3);
	            // The checks run from the highest event number down, so each branch covers one
	            // range: 15 and up for stages, 13, 12, 11, then 7-10 for items, and 1-6 for
	            // medals.
	            if (pendingEvent >= 15) {
	                // While stateChanged is set, the stage preview is still doing its overlay
	                // pass, so the continue prompt is held back until the next repaint.
	                canContinue = !stateChanged;
	                // Sets cursor to the stage index because showStageImage reads clearedMask and
	                // the resource name from cursor.
	                cursor = pendingEvent - 15;
	                showStageImage(117);
	                displayText = getText(185);
	                g.setColor(-601386);
	                g.fillRect(0, 178, 176, 24);
	                textTopY = 190;
	            } else if (pendingEvent >= 13) {
	                sprites[14].draw(g, 0, 88, 96, 0, 0, 0);
	                displayText = getText(132);
	            } else if (pendingEvent >= 12) {
	                sprites[13].draw(g, 0, 88, 96, 0, 0, 0);
	                displayText = getText(130);
	            } else if (pendingEvent >= 11) {
	                sprites[12].draw(g, 0, 88, 96, 0, 0, 0);
	                displayText = getText(139);
	            } else if (pendingEvent >= 7) {
	                int indexA = pendingEvent - 7;
	                displayText = getText(146 + indexA);
	                sprites[10].draw(g, 4 + indexA, 88, 90, 0, 0, 0);
	            } else {
	                sprites[11].draw(g, 0, 88, 96, 0, 0, 0);
	                // Medal events 1-6 map to sprites 28-33, the same per-kind icons used on the
	                // stats and medal pages.
	                sprites[28 + pendingEvent - 1].draw(g, 0, 88, 96, 0, 0, 0);
	                displayText = getText(137);
	            }
	            if (canContinue) {
	                fonts.setFrame(5);
	                fonts.drawString(g, getText(83), 88, 208, 3);
	            }
	            short[] lines = fonts.wrapText(displayText, 160);
	            fonts.setFrame(12);
	            fonts.setStyle(1);
	            fonts.drawWrapped(g, displayText, lines, 88, textTopY, 0, -1, 3);
	        }
	        if (lastAction != 0) {
	            gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	        }
	    }

	    /**
	     * Opens a paged info screen. screenType selects the page kind, with 0 for cue panels, 1
	     * for stats, 2 for stages, 3 for help and 4 for the medal menu, and itemCount is the
	     * number of pages. The -1 values force both the layer redraw and the blit.
	     */
	    private static void enterScreen(int screenType, int itemCount, int drawCode)
	    {
	        for(int i = 0; i < 6; i++)
	            slotOrder[i] = i;

	        clearSprites();
	        pushScreen();
	        compactLayout = false;
	        lastAction = -1;
	        lastCursorB = -1;
	        setScreen(12);
	        cursor = 0;
	        itemCount2 = itemCount;
	        fadeLevel2 = screenType;
	        GameCanvas2.drawCode = drawCode;
	        stateChanged = true;
	        // The help screen always has two pages, whatever itemCount was passed in.
	        if(fadeLevel2 == 3) {
	            itemCount2 = 2;
	        }
	    }

	    /**
	     * keyState masks: 0x1010 moves left, 0x2040 moves right, and 0x8000 goes back. The cursor
	     * wraps at both ends, so itemCount2 must be at least 1.
	     */
	    private static void handleKeys() {
	        if ((keyState & 0x1010) != 0) {
	            lastAction = -1;
	            lastCursorB = -1;
	            cursor--;
	            if (cursor < 0) {
	                cursor = itemCount2 - 1;
	            }
	            stateChanged = true;
	        }
	        if ((keyState & 0x2040) != 0) {
	            lastAction = -1;
	            lastCursorB = -1;
	            cursor++;
	            if (cursor >= itemCount2) {
	                cursor = 0;
	            }
	            stateChanged = true;
	        }
	        // When endingFlag is set, the stage page (2) marks the current stage as cleared and
	        // the medal page (4) grants the award shown on the current page. Both force a redraw.
	        if (fadeLevel2 == 2 && endingFlag) {
	            idleCounter = 0;
	            clearedMask |= 1 << cursor;
	            lastAction = -1;
	            lastCursorB = -1;
	        }
	        if (fadeLevel2 == 4 && endingFlag) {
	            if (cursor == 0) {
	                collectedBits = 15;
	            } else if (cursor >= 1 && cursor < 4) {
	                // Page 1 sets bit 0, page 2 sets bit 1 and page 3 sets bit 2 in achievedBits.
	                achievedBits |= 1 << cursor - 1;
	            } else {
	                completedBits = 63;
	            }
	            idleCounter = 0;
	            lastAction = -1;
	            lastCursorB = -1;
	        }
	        if ((keyState & 0x8000) != 0) {
	            lastAction = -1;
	            lastCursorB = -1;
	            popScreen();
	        }
	        // Cue pages animate, so they are blitted again every frame.
	        if (fadeLevel2 == 0) {
	            lastAction = -1;
	        }
	    }

	    private static void paintPage(Graphics gfx) {
	        // The page is drawn into the off-screen image only when lastCursorB is nonzero.
	        // Otherwise the stored image is reused.
	        if (lastCursorB != 0) {
	            lastCursorB = 0;
	            int softKeyMode = -1;
	            if (fadeLevel2 == 2) {
	                softKeyMode = 2;
	            }
	            if (fadeLevel2 == 4) {
	                softKeyMode = 2;
	            }
	            drawScreen(softKeyMode, false);
	            if (fadeLevel2 == 0) {
	                // cueData holds (title, content) pairs. The even entry is the title text id
	                // and also the panel kind 204-207. With 13 pairs, cursor must stay below 13.
	                drawCode = cueData[cursor * 2];
	            }
	            dialog.drawString(g, getText(drawCode), 88, 18, 3);
	            drawSoftKeys(g, 55, 62);
	            fonts.setStyle(1);
	            fonts.setFrame(12);
	            indicatorOffset = 1;
	            switch (fadeLevel2) {
	                case 0:
	                    drawCurrentPanel();
	                    break;
	                case 1:
	                    drawStatsPage();
	                    break;
	                case 2:
	                    showStageImage(117);
	                    break;
	                case 3: {
	                    fonts.setStyle(1);
	                    int helpEnd = 0;
	                    int emptyCount = 0;
	                    // Help text lives in ids 322-395, and pages are separated by entries equal
	                    // to "*". Page n starts after the n-th separator and runs up to the next
	                    // one, or to entry 74.
	                    if (cursor != 0) {
	                        for (int i = 0; i < 74; i++) {
	                            if (getText(322 + i).compareTo("*") == 0) {
	                                emptyCount++;
	                                if (emptyCount == cursor) {
	                                    helpEnd = i + 1;
	                                    break;
	                                }
	                            }
	                        }
	                    }
	                    int helpEnd1 = 74;
	                    for (int j = helpEnd + 1; j < 74; j++) {
	                        if (getText(322 + j).compareTo("*") == 0) {
	                            helpEnd1 = j;
	                            break;
	                        }
	                    }
	                    String buildString = "";
	                    for (int j = helpEnd; j < helpEnd1; j++) {
	                        buildString = buildString + getText(322 + j);
	                        // Line 2 of the help text has emptyText appended to it.
	                        if (j == 2) {
	                            buildString = buildString + emptyText + " ";
	                        }
	                        if (j != helpEnd1 - 1) {
	                            buildString = buildString + "\n";
	                        }
	                    }
	                    fonts.drawBlock(g, buildString, 88, 109, 3);
	                    break;
	                }
	                case 4:
	                    drawMenuPage(g);
	                    break;
	                default:
	                    break;
	            }
	            fonts.setFrame(5);
	            fonts.drawString(g, "< " + (cursor + 1) + " / " + itemCount2 + " >", 88, fadeLevel2 != 4 && fadeLevel2 != 2 ? 208 : 208, 3);
	            int labelTopY = 117;
	            if (fadeLevel2 == 4) {
	                labelTopY = 174;
	            }
	            if (fadeLevel2 == 2) {
	                labelTopY = 117;
	            }
	            background2.draw(g, 1, indicatorOffset, labelTopY, 0, 0, 0);
	            background2.draw(g, 2, 176 - indicatorOffset - 1, labelTopY, 0, 0, 0);
	        }
	        if (lastAction != 0) {
	            gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	            if (fadeLevel2 == 0) {
	                if (drawCode == 204) {
	                    paintHud(gfx, false);
	                } else if (drawCode == 206) {
	                    drawHintPanel(gfx, false);
	                }
	            }
	        }
	    }

	    /**
	     * Stages not yet in clearedMask show a locked message instead. clearedMask is a byte, so
	     * only stages 0-7 can be marked.
	     */
	    private static void showStageImage(int centerY) {
	        if ((clearedMask & 1 << cursor) == 0) {
	            String text = getText(189);
	            fonts.setFrame(10);
	            fonts.setStyle(0);
	            fonts.wrapText(text, 150);
	            fonts.drawWrapped(g, text, Sprite.defaultLines, 88, centerY, 0, -1, 3);
	            return;
	        }
	        // The first pass after a change draws only the overlay and bar, then requests another
	        // redraw. That splits the costly image load into a separate frame.
	        if (stateChanged) {
	            stateChanged = false;
	            lastCursorB = -1;
	            lastAction = -1;
	            updateOverlay();
	            drawBottomBar();
	            indicatorOffset = -10;
	            return;
	        }
	        lastAction = -1;
	        System.gc();
	        // The preview resource index is cursor*2. System.gc runs before and after so the
	        // temporary image can be reclaimed.
	        loadResource("/i" + cursor * 2, false);
	        Sprite previewImage;
	        (previewImage = new Sprite()).setData(readResource(0, false), 0);
	        unloadResource();
	        int[] previewBounds = new int[4];
	        previewImage.getBounds(previewBounds, 0, 0, 0, 0, 0, 0);
	        // Bounds are in 8.8 fixed point, so a shift by 8 gives pixels. For example, 0x5800
	        // becomes 88 px.
	        int previewWidth = previewBounds[2] - previewBounds[0] >> 8;
	        int previewHeight = previewBounds[3] - previewBounds[1] >> 8;
	        // The arrow indicators sit 16 px left of the centered image, clamped at 0. A 176 px
	        // wide image puts them at the edge.
	        indicatorOffset = (176 - previewWidth) / 2 - 16;
	        if (indicatorOffset < 0) {
	            indicatorOffset = 0;
	        }
	        int previewX = (176 - previewWidth) / 2;
	        int previewY = centerY - previewHeight / 2;
	        previewImage.draw(g, 0, previewX, previewY, 0, 0, 0);
	        g.setColor(10371440);
	        // Draws three nested frames 1, 2 and 3 px out: two in the edge color, then a white
	        // outer one.
	        g.drawRect(previewX - 1, previewY - 1, previewWidth + 1, previewHeight + 1);
	        g.drawRect(previewX - 2, previewY - 2, previewWidth + 3, previewHeight + 3);
	        g.setColor(16777215);
	        g.drawRect(previewX - 3, previewY - 3, previewWidth + 5, previewHeight + 5);
	        System.gc();
	        resetInput(2);
	    }

	    /**
	     * Uses the same cached-then-blit pattern as paintPage. The live panels 204 and 206 are
	     * drawn on top every frame.
	     */
	    private static void paintResultPage(Graphics gfx) {
	        if (lastCursorB != 0) {
	            lastCursorB = 0;
	            setColors(-2389082, -4037499);
	            drawPanelBar(g, 0, 113, 13, 13, 140);
	            drawCode = cueData[cursor * 2];
	            fonts.setStyle(1);
	            fonts.setFrame(12);
	            drawCurrentPanel();
	            fonts.setFrame(0);
	            fonts.drawString(g, getText(drawCode), 88, 51, 3);
	            fonts.setFrame(5);
	            fonts.drawString(g, "< " + (cursor + 1) + " / " + itemCount2 + " >", 88, 174, 3);
	            drawBottomBar();
	            drawSoftKeys(g, 55, 62);
	        }
	        gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	        if (drawCode == 204) {
	            paintHud(gfx, false);
	        } else if (drawCode == 206) {
	            drawHintPanel(gfx, false);
	        }
	    }

	    private static void drawCurrentPanel() {
	        switch (drawCode) {
	            case 204:
	                paintHud(g, true);
	                return;
	            case 205:
	                String text = getText(cueData[2 * cursor + 1]);
	                short[] lines = fonts.wrapText(text, compactLayout ? 174 : 150);
	                fonts.drawWrapped(g, text, lines, 88, 109, 0, -1, 3);
	                return;
	            case 206:
	                drawHintPanel(g, true);
	                return;
	            case 207:
	                drawTextPanel();
	                break;
	            default:
	                break;
	        }
	    }

	    /**
	     * typeId is the odd cueData entry, and it also serves as the title text id. Negative
	     * tileId values pick the animated sprites, and the others are tile ids. An unknown type
	     * falls back to empty text and tile 0.
	     */
	    private static void drawHintPanel(Graphics textMode, boolean compact) {
	        int typeId = cueData[cursor * 2 + 1];
	        String hintText = "";
	        int tileId = 0;
	        switch (typeId) {
	            case 191:
	                hintText = getText(192);
	                tileId = -1;
	                break;
	            case 193:
	                hintText = getText(194);
	                tileId = -2;
	                break;
	            case 195:
	                hintText = getText(196) + "\n" + getText(197);
	                tileId = 4096;
	                break;
	            case 198:
	                hintText = getText(199) + "\n" + getText(200);
	                tileId = 128;
	                break;
	            case 201:
	                hintText = getText(202) + "\n" + getText(203);
	                tileId = 21;
	                break;
	        }
	        if (compact) {
	            fonts.setFrame(10);
	            fonts.drawString(textMode, getText(typeId), 88, compactLayout ? 60 : 53, 17);
	            fonts.setFrame(12);
	            short[] lines = fonts.wrapText(hintText, compactLayout ? 174 : 150);
	            fonts.setStyle(1);
	            fonts.drawWrapped(textMode, hintText, lines, 88, compactLayout ? 132 : 130, 0, -1, 3);
	            return;
	        }
	        int iconY = compactLayout ? 82 : 75;
	        if (tileId == -1) {
	            // frameCounter % 8 loops the animation through 8 frames.
	            sprites[25].drawAnimated(textMode, 0, frameCounter % 8, 88, iconY, 0, 0, 0);
	            return;
	        }
	        if (tileId == -2) {
	            sprites[27].drawAnimated(textMode, 2, frameCounter % 8, 88, iconY, 0, 0, 0);
	            return;
	        }
	        drawTile(textMode, tileId, 88, iconY, false);
	        drawTileOverlay(textMode, tileId, 88, iconY);
	    }

	    static final int[] frameFillColors = {16375779, 16176095, 16176095};

	    static final int[] frameEdgeColors = {4049562, 10740421, 4049562};

	    static final int[] altFillColors = {16376799, 16179155, 16179155};

	    static final int[] altEdgeColors = {6205980, 11468650, 6205980};

	    static final int[] bonusIds = {
	        133, 45, 1, 89
	    };

	    static final int[] medalX = {29, 88, 146, 30, 88, 146};

	    static final int[] medalY = {56, 62, 56, 110, 116, 110};

	    static boolean started = false;

	    static int selectedIndex = -1;

	    static boolean paused = false;

	    static Image background;

	    static Graphics g;

	    static int frameCounter;

	    static int tickCount;

	    static int[] mainMenuIds = {62, 29, 7, 55, 56};

	    static int[] optionMenuIds = {2, 150, 152, 154, 156, 55, 56};

	    static int[] extrasMenuIds = {41, 42, 43, 55, 56};

	    static int[] pauseMenuIds = {20, 36, 37, 55, 56};

	    static int[] soundMenuIds = {38, 39, 40, 55, 56};

	    static int[] helpMenuIds = {32, 33, 34, 55, 56};

	    static int collectedBits = 0;

	    static int achievedBits = 0;

	    static int completedBits = 0;

	    static int collectedA = 0;

	    static int bonusMask = 0;

	    static int keyFire = 0;

	    static int pendingEvent;

	    static int cursor;

	    static int itemCount2;

	    static int fadeLevel2;

	    static int drawCode;

	    static int indicatorOffset;

	    static byte clearedMask = 0;

	    static boolean stateChanged = false;

	    static final int[] cueData = {
	        204, 0, 205, 320, 205, 321, 206, 195, 206, 198, 206, 201, 206, 193, 206, 191, 
	        207, 8, 207, 9, 207, 10, 207, 11, 207, 12
	    };

	    static boolean compactLayout;

	    static int score = 0;

	    static byte gameMode;

	    static int cursorStep;

	    static int[] rankThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};

	    static int fadeLevel;

	    static int menuIndex;

	    static int menuCount;

	    static int menuTop;

	    static int menuScroll;

	    static int[] slotOrder = new int[6];

	    static int[] kindAllTime = new int[6];

	    static int rescueCount = 0;

	    static int bonusA2 = 0;

	    static int ammoLeft = 0;

	    static int bonusC = 0;

	    static int bestStreak = 0;

	    static int bonusD = 0;

	    static int bonusE = 0;

	    static int bonusCount2 = 0;

	    static int bonusG = 0;

	    static int bonusI = 0;

	    static int bonusJ = 0;

	    static int bonusK = 0;

	    static int scoreIndex = 0;

	    static String statusText;

	    static int keyState;

	    static int lastAction;

	    static int lastCursorB;

	    static Sprite fonts;

	    static Sprite dialog;

	    static Sprite[] sprites;

	    static Sprite background2;

	    static boolean endingFlag;

	    static int idleCounter;

	    static String emptyText;
	    
	}
