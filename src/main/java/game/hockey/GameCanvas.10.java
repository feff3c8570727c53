/*
 * Draws a heads-up display (a sweeping power bar and a radar of the playing area), records each
 * frame's sprite draws into a ring buffer that can be stepped forward, stepped back or replayed,
 * and turns key events into per-frame bitmasks. Recording needs a fixed order each frame:
 * beginEventQueue stores the camera, enqueueSprite adds one four-short entry per sprite, and
 * commitEventQueue copies the finished record into shortBuffer. playEventQueue and
 * drawQueuedSprites decode eventBuffer back into renderView and sprite paint calls.
 * updateKeyStates must run once per frame before isKeyHeld, wasKeyReleased or isKeyTapped read the
 * edges it computes. The remaining static methods are fixed-point geometry, byte-order, colour and
 * random helpers, plus a resource loader.
 */
package game.hockey;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTime = 0L;
    public static int screenState = 1;
    private static Graphics screenGraphics;
    static long pauseElapsed;
    static long lastPaintTime;
    static long frameTime;
    static boolean inGameplay;
    static boolean painting;
    static int[] cupWidths;
    static int[] cupShifts;
    static int[] bufferRows;
    static int[][] palette;
    public static byte[][] boardCells;
    private static Image barImage;
    private static Image arrowImage2;
    private static Image backgroundImage;
    private static Image[] splashImages;
    static Graphics backBuffer;
    public static byte[] tileData;
    public static Image logoImage;
    static byte[][][] gridData;
    public static byte buttonState;
    public static int offsetX;
    public static int mode;
    protected static int cameraX;
    protected static int cameraY;
    public static int barLeft;
    public static int slideHeight;
    public static int slideBaseX;
    public static int slideBaseY;
    public static int slideStep;
    public static int pieceCount;
    public static int animFrame;
    public static int dragY;
    public static int dragStart;
    public static boolean barDirection;
    public static int scoreA;
    public static boolean barVisible;

    /**
     * Ring of 2580 shorts holding recorded frames back to back; each record starts and ends with
     * its own length, so it can be walked forward from its first slot or backward from its last.
     */
    private static short[] shortBuffer;
    /**
     * Ring index of the oldest kept record; commitEventQueue moves it past whole records to free
     * space, and stepping back stops here.
     */
    public static int menuCursor;
    /**
     * Ring index where the next record is written, one past the newest record; forward replay ends
     * when stateTimer reaches it.
     */
    public static int timerA;
    /**
     * Replay read position in shortBuffer, moved by whole record lengths in either direction.
     */
    public static int stateTimer;
    /**
     * Set by the first commit; while false, the free-space formula sees the whole buffer as empty.
     */
    public static boolean queueWrapped;
    /**
     * Staging record: slot 0 and the last slot hold the record length, slots 1 and 2 the camera,
     * then four shorts per sprite.
     */
    private static short[] eventBuffer;
    private static int queueLength;
    public static boolean replaying;
    /**
     * Forward steps taken minus steps back; stepping back refuses to go below zero.
     */
    private static int replayDepth;
    /**
     * Indexed by floorLog2 of a key bit: elapsedTime of that key's latest press.
     */
    private static long[] keyTimes;
    /**
     * Time between the latest two presses of the key in that slot, read by isKeyTapped.
     */
    private static long[] keyDurations;
    private static int keysDown;
    /**
     * Bits that became set between the last two updateKeyStates calls.
     */
    private static int keysHeld;
    /**
     * Bits that became clear between the last two updateKeyStates calls.
     */
    private static int keysReleased;
    private static int keysPrev;
    public static int activeColor;
    public static int highlightColor;
    public static int fontSize;
    public static int dragStartX;
    /**
     * Flipped on every drawRadar call so the markers alternate colours.
     */
    private static boolean radarToggle;
    private static Random random;
    public static int cursorX2;
    public static byte[] formData;
    public static short[][] hitCounts;
    /**
     * An entry of -1 or -2 selects white instead of a palette colour.
     */
    private static byte[] paletteIndex;

    private static void drawPowerBar() {
        // Besides deciding visibility, this guarantees captain is non-null and levelEnd differs
        // from levelIndex, which the divisions below and the marker step rely on.
        barVisible = ((Side.activeMode == 0 && mode != 99) || Side.gameOver2) && (Player2.possessor == null || Player2.possessor.getNearestPlayer.trailY == 0) && Player2.captain != null && Player2.captain.isInPenaltyArea() && Player2.levelIndex != Player2.levelEnd;
        if (!barVisible) {
            return;
        }
        // levelIndex maps to dragStart and levelEnd to dragStart + 45; 875520 is 45 times 19456,
        // so the fill covers -9728 to 9728. Example: levelIndex -19456 and levelEnd 19456 give a
        // range of 38912, fullWidth 22 and fillStart dragStart + 11.
        int fullWidth = 875520 / (Player2.levelEnd - Player2.levelIndex);
        int fillStart = dragStart + ((-9728 - Player2.levelIndex) * 45) / (Player2.levelEnd - Player2.levelIndex);
        int fillWidth;
        // Trims the fill so it stops at the bar's right end.
        if (fillStart + fullWidth <= dragStart + 45) {
            fillWidth = fullWidth;
        } else {
            fillWidth = dragStart + 45 - fillStart;
        }
        // Trims the fill at the left end, shrinking its width by the overshoot.
        if (fillStart < dragStart) {
            fillWidth = fillStart + fillWidth - dragStart;
            fillStart = dragStart;
        }
        screenGraphics.setClip(dragStart - 1 + offsetX, scoreA - 2, 60, 7);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(dragStart + offsetX, scoreA - 1, 45, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(dragStart - 1 + offsetX, scoreA - 2, 46, 6);
        // Narrow clip shows only a slice of barImage just right of the frame.
        screenGraphics.setClip(dragStart + 46 + offsetX, scoreA - 2, 15, 6);
        screenGraphics.drawImage(barImage, dragStart + 1 + offsetX, scoreA - 31, 0);
        // Full 176 by 220 clip is restored, or the narrow clip above would hide the fill.
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(16754250);
        screenGraphics.fillRect(fillStart + offsetX, scoreA - 1, fillWidth, 5);
        // The marker sweeps back and forth between the bar's ends
        if (Player2.viewX != 3 && (Player2.captain == null || Player2.captain.pendingAction != 4) || Side.activeMode != 0 && Side.alarm != 8) {
            // Step size is the captain's formationSlot; on reaching either end the marker is
            // pinned there and its direction flips.
            dragY += barDirection ? Player2.captain.formationSlot : -Player2.captain.formationSlot;
            if (dragY >= dragStart + 45) {
                dragY = dragStart + 45;
                barDirection = false;
            } else if (dragY <= dragStart) {
                dragY = dragStart;
                barDirection = true;
            }
        }
        // A 7 by 7 window clips barImage, shifted so its pixel at 61, 23 lands at the window's
        // corner, leaving only the marker visible.
        screenGraphics.setClip(dragY - 3 + offsetX, scoreA - 2, 7, 7);
        screenGraphics.drawImage(barImage, dragY - 3 - 61 + offsetX, scoreA - 2 - 23, 0);
    }

    // True when event recording is off for the current state
    private static boolean canRecordEvents() {
        // Records are therefore written only in screen state 4 when activeMode is 0, alarm is 9,
        // or activeMode 1 runs with alarm 0 and difficulty2 at most 14.
        if (screenState == 4 && (Side.activeMode == 0 || Side.alarm == 9 || (Side.activeMode == 1 && Side.alarm == 0 && Side.difficulty2 <= 14))) {
            return false;
        }
        return true;
    }

    /**
     * Resets queueLength to 3 so sprite entries start after the length and camera slots; must run
     * before enqueueSprite in each frame.
     */
    private static void beginEventQueue() {
        if (canRecordEvents()) {
            return;
        }
        queueLength = 3;
        eventBuffer[1] = (short)cameraX;
        eventBuffer[2] = (short)cameraY;
    }

    /**
     * Packs one sprite into four shorts: index times 256 plus paletteId, x doubled plus the flipX
     * bit, y doubled plus the flipY bit, then frame. Example: sprite 3, palette 2, x 50 flipped
     * gives 770 and 101. paletteId must fit in 8 bits or it spills into the index.
     */
    public static void enqueueSprite(int spriteIndex, int x, int y, boolean flipX, boolean flipY, int frame, int paletteId) {
        if (canRecordEvents()) {
            return;
        }
        eventBuffer[queueLength++] = (short)((spriteIndex << 8) + paletteId);
        eventBuffer[queueLength++] = (short)((x << 1) + (flipX ? 1 : 0));
        eventBuffer[queueLength++] = (short)((y << 1) + (flipY ? 1 : 0));
        eventBuffer[queueLength++] = (short)frame;
    }

    // Appends the current frame to the 2580-entry ring buffer, dropping the oldest frames to make room
    private static void commitEventQueue() {
        if (canRecordEvents()) {
            return;
        }
        // Free slots between tail and head. Example: timerA 2570, menuCursor 100 and wrapped gives
        // 2580 - 2570 + 100 = 110.
        int freeSpace = menuCursor >= timerA && queueWrapped ? menuCursor - timerA : 2580 - timerA + menuCursor;
        // Reserves the trailing length slot so the record can also be read backward.
        queueLength++;
        // Whole oldest records are dropped until the gap strictly exceeds the new record, so at
        // least one slot stays free after writing.
        while (freeSpace <= queueLength) {
            freeSpace += shortBuffer[menuCursor];
            menuCursor += shortBuffer[menuCursor];
            if (menuCursor >= 2580) {
                menuCursor -= 2580;
            }
        }

        // The length goes at both ends: the head slot is used for forward walking, the tail slot
        // for stepping back.
        eventBuffer[0] = (short)queueLength;
        eventBuffer[queueLength - 1] = (short)queueLength;
        int newTail;
        // Example: timerA 2570 and a 16-short record write 10 shorts at the end and 6 at the
        // start, leaving timerA at 6.
        if (timerA + queueLength < 2580) {
            System.arraycopy(eventBuffer, 0, shortBuffer, timerA, queueLength);
            newTail = timerA + queueLength;
        } else {
            int firstPart = 2580 - timerA;
            System.arraycopy(eventBuffer, 0, shortBuffer, timerA, firstPart);
            System.arraycopy(eventBuffer, firstPart, shortBuffer, 0, queueLength - firstPart);
            newTail = queueLength - firstPart;
        }

        timerA = newTail;
        queueWrapped = true;
    }

    /**
     * Shows one recorded frame per call: forward when replaying or key bit 4 is set, back when bit
     * 64 is set. Returns true only when forward replay reaches the newest frame; every other
     * outcome, including any exception, returns false.
     */
    private static boolean playEventQueue() {
        try {
            // 68 is bits 64 and 4 together, so either direction key enters playback.
            if (!replaying && !isKeyHeld(68) && !isKeyDown(68)) {
                return false;
            }

            if (replaying) {
                // Busy-waits 140 ms so automatic replay advances at a fixed pace.
                long waitUntil = 140L + System.currentTimeMillis();

                while (System.currentTimeMillis() < waitUntil) {
                }
            }

            if (replaying || isKeyHeld(4) || isKeyDown(4)) {
                if (stateTimer == timerA) {
                    return true;
                }

                // Length is read from the record's leading slot; a record crossing the buffer end
                // is copied in two parts.
                queueLength = shortBuffer[stateTimer];
                ++replayDepth;
                if (stateTimer + queueLength < 2580) {
                    System.arraycopy(shortBuffer, stateTimer, eventBuffer, 0, queueLength);
                } else {
                    int firstPart = 2580 - stateTimer;
                    System.arraycopy(shortBuffer, stateTimer, eventBuffer, 0, firstPart);
                    System.arraycopy(shortBuffer, 0, eventBuffer, firstPart, queueLength - firstPart);
                }

                stateTimer += queueLength;
                if (stateTimer >= 2580) {
                    stateTimer -= 2580;
                }
            } else if (!replaying && (isKeyHeld(64) || isKeyDown(64))) {
                if (stateTimer == menuCursor) {
                    return false;
                }

                // Stepping back is limited to records previously stepped over forward.
                if (replayDepth <= 0) {
                    return false;
                }

                --replayDepth;
                int lastIndex;
                // The slot just before stateTimer is the previous record's trailing length slot.
                if ((lastIndex = stateTimer - 1) < 0) {
                    lastIndex += 2580;
                }

                queueLength = shortBuffer[lastIndex];
                if (stateTimer - queueLength >= 0) {
                    System.arraycopy(shortBuffer, stateTimer - queueLength, eventBuffer, 0, queueLength);
                } else {
                    // Wrapped record: its tail from the buffer start goes to the end of
                    // eventBuffer, its head from the buffer end to the front.
                    System.arraycopy(shortBuffer, 0, eventBuffer, queueLength - stateTimer, stateTimer);
                    System.arraycopy(shortBuffer, 2580 - (queueLength - stateTimer), eventBuffer, 0, queueLength - stateTimer);
                }

                stateTimer -= queueLength;
                if (stateTimer < 0) {
                    stateTimer += 2580;
                }
            }

            renderView(eventBuffer[1], eventBuffer[2]);

            // Stops before queueLength - 1 so the trailing length slot is not decoded as a sprite;
            // the arithmetic shifts keep negative x and y.
            for (int index = 3; index < queueLength - 1; index += 4) {
                int spriteIndex = eventBuffer[index] >> 8;
                int paletteId = eventBuffer[index] & 255;
                int x = eventBuffer[index + 1] >> 1;
                int y = eventBuffer[index + 2] >> 1;
                boolean flipX = (eventBuffer[index + 1] & 1) == 1;
                boolean flipY = (eventBuffer[index + 2] & 1) == 1;
                short frame = eventBuffer[index + 3];
                Sprite2.sprites[spriteIndex].paint(screenGraphics, x, y, flipX, flipY, frame, paletteId);
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Repaints whatever record eventBuffer currently holds, recorded or loaded, with the same
     * decoding as playEventQueue.
     */
    private static void drawQueuedSprites() {
        renderView(eventBuffer[1], eventBuffer[2]);

        for (int index = 3; index < queueLength - 1; index += 4) {
            int spriteIndex = eventBuffer[index] >> 8;
            int paletteId = eventBuffer[index] & 255;
            int x = eventBuffer[index + 1] >> 1;
            int y = eventBuffer[index + 2] >> 1;
            boolean flipX = (eventBuffer[index + 1] & 1) == 1;
            boolean flipY = (eventBuffer[index + 2] & 1) == 1;
            short frame = eventBuffer[index + 3];
            Sprite2.sprites[spriteIndex].paint(screenGraphics, x, y, flipX, flipY, frame, paletteId);
        }

    }

    /**
     * Computes edges against the previous call, so calling it twice in one frame clears them.
     */
    private static void updateKeyStates() {
        keysHeld = ~keysPrev & keysDown;
        keysReleased = keysPrev & ~keysDown;
        keysPrev = keysDown;
    }

    /**
     * Accepts a new press only while no key is down, so keysDown holds at most one key's bit.
     */
    protected final void keyPressed(int keyCode) {
        int keyBit = keyToBit(keyCode);
        if (keysDown != 0) {
            return;
        } else {
            keysDown = keyBit;
            int slot = floorLog2(keyBit);
            // Interval since this key's previous press, in elapsedTime's units.
            keyDurations[slot] = elapsedTime - keyTimes[slot];
            keyTimes[slot] = elapsedTime;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Clears only this key's bit; unmapped codes give 0 and change nothing.
        keysDown &= ~keyToBit(keyCode);
    }

    public static boolean isKeyDown(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the press edge from updateKeyStates; in screen state 2 a match also plays sound 10 for
     * bits 12544 (4096, 8192, 256) or sound 11 for bits 1 and 16.
     */
    public static boolean isKeyHeld(int mask) {
        if (screenState == 2 && (keysHeld & mask) != 0 && (keysHeld & 12544) != 0) {
            playSound(10);
        } else if (screenState == 2 && (keysHeld & mask) != 0 && (keysHeld & 17) != 0) {
            playSound(11);
        }

        if ((keysHeld & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean wasKeyReleased(int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on the press edge when this key was also pressed shortly before: under 10 units for bit
     * 256, under 5 otherwise. mask must be a single bit, since floorLog2 picks the timing slot.
     */
    public static boolean isKeyTapped(int mask) {
        if (!isKeyHeld(mask)) {
            return false;
        } else {
            int slot = floorLog2(mask);
            if (mask == 256) {
                return keyDurations[slot] < 10L;
            } else {
                return keyDurations[slot] < 5L;
            }
        }
    }

    public static boolean isAnyKeyHeld() {
        // 4095 covers bits 0 to 11, so bits 4096 and 8192, mapped from codes -7 and -6, are not
        // counted.
        return isKeyHeld(4095);
    }

    /**
     * Codes 48 to 57, 35 and 42 are the characters 0 to 9, # and *; several negative codes share a
     * bit with a digit, so both keys act alike.
     */
    private static int keyToBit(int keyCode) {
        switch(keyCode) {
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
                return 256;
            case -4:
                return 4;
            case -3:
                return 64;
            case -2:
            case 56:
                return 16;
            case -1:
            case 50:
                return 1;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 52:
                return 64;
            case 53:
                return 256;
            case 54:
                return 4;
            case 55:
                return 32;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * fontSize and dragStartX receive darkened copies of the two colours, used as outlines by
     * drawRadar.
     */
    private static void updatePaletteColors() {
        activeColor = paletteIndex[0] != -1 && paletteIndex[0] != -2 ? Sprite2.palettes[paletteIndex[0]][4] : 16777215;
        fontSize = darkenColor(activeColor);
        highlightColor = paletteIndex[1] != -1 && paletteIndex[1] != -2 ? Sprite2.palettes[paletteIndex[1]][4] : 16777215;
        dragStartX = darkenColor(highlightColor);
    }

    // Each channel above 128 is lowered by 128, the others become 0
    private static int darkenColor(int color) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        // Example: 0xFFA050 gives 0x7F2000.
        return (red > 128 ? red - 128 : 0) << 16 | (green > 128 ? green - 128 : 0) << 8 | (blue > 128 ? blue - 128 : 0);
    }

    /**
     * Radar centre is 128, 192; positions shifted right by 12 become pixel offsets. Example: posX
     * 8192 gives 2, so dotX is 129 after the minus 1.
     */
    private static void drawRadar() {
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.drawRect(95, 171, 66, 42);
        screenGraphics.drawLine(128, 171, 128, 213);
        screenGraphics.drawRect(95, 181, 10, 22);
        screenGraphics.drawRect(151, 181, 10, 22);
        screenGraphics.drawArc(122, 186, 12, 12, 0, 360);

        // The enemy side is drawn first so the own side's dots overlap it.
        for (int index = 0; index < 11; ++index) {
            Sprite unit;
            if ((unit = Side.enemySide.units[index]) != null) {
                int dotX = 128 + (unit.posX >> 12) - 1;
                int dotY = 192 + (unit.posY >> 12) - 1;
                screenGraphics.setColor(dragStartX);
                // Each unit is a 3 by 3 outline in the darkened colour with its centre pixel in
                // the full colour.
                screenGraphics.drawRect(dotX - 1, dotY - 1, 2, 2);
                screenGraphics.setColor(highlightColor);
                screenGraphics.drawLine(dotX, dotY, dotX, dotY);
            }
        }

        for (int index = 0; index < 11; ++index) {
            Sprite unit;
            if ((unit = Side.instance.units[index]) != null) {
                int dotX = 128 + (unit.posX >> 12) - 1;
                int dotY = 192 + (unit.posY >> 12) - 1;
                screenGraphics.setColor(fontSize);
                screenGraphics.drawRect(dotX - 1, dotY - 1, 2, 2);
                screenGraphics.setColor(activeColor);
                screenGraphics.drawLine(dotX, dotY, dotX, dotY);
            }
        }

        // Blink between two colours on alternate frames
        if (radarToggle) {
            radarToggle = false;
            screenGraphics.setColor(16768134);
        } else {
            radarToggle = true;
            screenGraphics.setColor(15310398);
        }

        Sprite player = Sprite.mainPlayer;
        // The main player gets a blinking 4 by 4 square inside a 6 by 6 outline; focusUnit, if
        // set, gets the same shape in blue tones.
        int playerX = 128 + (player.posX >> 12) - 1;
        int playerY = 192 + (player.posY >> 12) - 1;
        screenGraphics.fillRect(playerX, playerY, 4, 4);
        screenGraphics.setColor(13193474);
        screenGraphics.drawRect(playerX - 1, playerY - 1, 5, 5);
        if (Side.focusUnit != null) {
            if (radarToggle) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }

            int focusX = 128 + (Side.focusUnit.posX >> 12) - 1;
            int focusY = 192 + (Side.focusUnit.posY >> 12) - 1;
            screenGraphics.fillRect(focusX, focusY, 4, 4);
            screenGraphics.setColor(20172);
            screenGraphics.drawRect(focusX - 1, focusY - 1, 5, 5);
        }

    }

    private static int readIntBE(byte[] data, int offset) {
        // Each byte is masked with 255 to stop sign extension from corrupting the higher bytes.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    public static short readShortBE(byte[] data, int offset) {
        // Bytes 0xFF and 0x38 give -200 after the cast to short.
        return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    private static int readIntLE(byte[] data, int offset) {
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
    }

    // Expands a 12-bit 0xRGB colour to opaque 0xAARRGGBB; 0 stays transparent
    public static int expandColor(short color) {
        if (color == 0) {
            return 0;
        } else {
            // Each nibble is duplicated into a full byte and alpha 0xFF added. Example: 0xF80
            // gives 0xFFFF8800.
            return -16777216 + ((color & 3840) << 12) + ((color & 3840) << 8) + ((color & 240) << 8) + ((color & 240) << 4) + ((color & 15) << 4) + (color & 15);
        }
    }

    /**
     * Binary search over bit positions. Example: 4096 passes 256 (8), then 4096 (12), fails 16384
     * and 8192, giving 12. Zero and negative values give 0.
     */
    private static int floorLog2(int value) {
        int result = 0;
        int threshold = 256;
        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        }

        if (value >= threshold) {
            result += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }

        if (value >= threshold) {
            result += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }

        if (value >= threshold) {
            result += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }

        if (value >= threshold) {
            ++result;
        }

        return result;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        } else {
            return value < min ? min : value;
        }
    }

    /**
     * Both ends are inclusive and reversed bounds are swapped. Example: randomRange(3, 1) returns
     * 1, 2 or 3.
     */
    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        } else {
            int swap;
            if (high < low) {
                swap = low;
                low = high;
                high = swap;
            }

            return Math.abs(random.nextInt()) % (high - low + 1) + low;
        }
    }

    /**
     * Gives the larger offset plus three eighths of the smaller. Example: 300, 400 gives 700 - 150
     * - 75 + 37 = 512, against a true 500.
     */
    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int smaller;
        if (dx > dy) {
            smaller = dy;
        } else {
            smaller = dx;
        }

        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Squares are taken with 8 fractional bits dropped, which sqrtFixed restores, so the
        // result is in the input's units. Offsets under 256 add nothing. Example: 3000, 4000 gives
        // 33000 + 60000 and a result near 4880.
        return sqrtFixed((dx >> 8) * dx + (dy >> 8) * dy);
    }

    // Approximate length after a fixed linear transform of the offset
    public static int isoDistance(int dx, int dy) {
        // Example: dx 1056, dy 0 gives 1342 and -448, doubled to -896, so the result is 1678.
        int scaledX = dy * 815 / 672 + dx * 1342 / 1056;
        int scaledY = dy * 272 / 672 + dx * -448 / 1056;
        return approxLength(scaledX, scaledY << 1);
    }

    public static boolean isOnOppositeSides(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int offset = bx * px - ax * px + by * py - ay * py;
        // Each side is the dot product of B to A with the point minus P; opposite signs mean P
        // projects strictly between A and B along AB.
        return dx * ax + dy * ay + offset > 0 ^ dx * bx + dy * by + offset > 0;
    }

    public static boolean isNearLine(int px, int py, int ax, int ay, int bx, int by, int tolerance) {
        // P equal to either endpoint counts as on the line.
        if ((px != ax || py != ay) && (px != bx || py != by)) {
            int dx = ax - bx;
            int dy = ay - by;
            int offset = bx * px - ax * px + by * py - ay * py;
            if (((dx * ax + dy * ay + offset > 0 ? 1 : 0) ^ (dx * bx + dy * by + offset > 0 ? 1 : 0)) != 0) {
                // The cross product is the distance from P to line AB times its length. Example: A
                // 0,0, B 10,0, P 5,2 gives 20, under 3 times 10 for tolerance 3; with P 5,4 it
                // gives 40 and fails.
                if (Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= tolerance * approxLength(dx, dy)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    // Newton iteration on a value with 8 fractional bits
    public static int sqrtFixed(int value) {
        if (value == 0) {
            return 0;
        } else {
            int guess = value;

            while(true) {
                // Solves x squared equals value times 256, so the result keeps 8 fractional bits;
                // dividing before multiplying by 256 keeps the intermediate smaller. Iteration
                // ends when two guesses differ by less than 256, one whole unit.
                int next = guess + value / guess * 256 >> 1;
                int high;
                int low;
                if (guess >= next) {
                    high = guess;
                    low = next;
                } else {
                    high = next;
                    low = guess;
                }

                if (high - low < 256) {
                    return guess;
                }

                guess = next;
            }
        }
    }

    public static void reportError(String message) {
        // The exception is caught inside the method, so callers never see it and execution always
        // continues.
        try {
            throw new Exception(message);
        } catch (Exception ignored) {
        }
    }

    private static void loadFormData() {
        try {
            // Format is one signed count byte followed by count records of 67 bytes; a count of 3
            // reads 201 bytes. Any failure is swallowed, leaving formData unset or partly filled.
            DataInputStream stream = new DataInputStream("/RF06/form.bin".getClass().getResourceAsStream("/RF06/form.bin"));
            cursorX2 = stream.readByte();
            formData = new byte[cursorX2 * 67];
            stream.readFully(formData);
            stream.close();
        } catch (Exception ignored) {
        }

    }

    public static void incrementHitCount(int row, int column) {
        // Indices are not range-checked here; an out-of-range row or column throws
        // ArrayIndexOutOfBoundsException.
        hitCounts[row][column]++;
    }
}
