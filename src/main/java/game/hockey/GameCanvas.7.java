/*
 * Runs one frame of a hockey match: it advances the match clock, steps sprite physics and team AI,
 * moves the camera, draws the tile map and places the decorative flash, zone and particle effects,
 * all through static fields shared between methods. updateWorld moves sprites in world units, and
 * updateCamera turns the followed sprite's position into cameraX/cameraY through fromIso.
 * renderView then draws those map tiles into a 192×240 wrap-around back buffer and copies the
 * 176×220 view onto screenGraphics. The follow methods only set followMode and its target; nothing
 * moves until updateCamera runs. A forced camera move sets firstDraw, so the next renderView
 * redraws the whole view instead of only the newly exposed strips.
 */
package game.hockey;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Output of fromIso and toIso; callers read these right after the call.
     */
    public static int isoX,   isoY;
    public static long  elapsedTime   = 0;
    public static int   frameCounter   = 0;
    private static Graphics screenGraphics;
    static long   frameTime;
    private static Image   fontImage;
    private static Image   backgroundImage;
    public static byte[]       tileData;
    public static Image        logoImage;
    static byte[][][] gridData;
    public static int  cycleCount;
    public static int  cursorIndex;
    public static int  cursorX,         cursorY;
    public static int   nextScreen;
    public static int   offsetX;
    public static int  mode;
    public static long elapsedMillis;
    private static long lastTickMillis;
    public static int  elapsedMinutes;
    public static int  alpha;
    public static int lastSecondsShown;
    public static int counter;
    private static boolean  blink;
    private static int       keyA;
    private static int       keyB;
    /**
     * Top-left corner of the 176×220 view in map pixels, clamped to 0..keyA and 0..keyB.
     */
    protected static int     cameraX,      cameraY;
    private static int       velocityX,    velocityY;
    /**
     * 0 follows the puck carrier or chaser automatically, 1 follows followTarget, 2 pans in a
     * straight line to targetX/targetY.
     */
    private static int       followMode;
    private static boolean   forceSnap;
    private static Sprite    followTarget;
    private static boolean   targetIsActor;
    private static int       targetX,      targetY;
    /**
     * In 8.8 fixed point as pan steps for mode 2; in modes 0 and 1 they hold a plain pixel gap
     * that dampStep uses as its base speed.
     */
    private static int       stepX,        stepY;
    private static int       stepCount,    startX,     startY;
    public static boolean   cameraAtTarget;
    private static byte[]    dataBlock;
    private static Image     backBuffer2;
    private static Graphics  backGraphics;
    private static Image     smallImage;
    private static Image     largeImage;
    private static boolean   firstDraw;
    /**
     * Inclusive tile bounds held in the back buffer, so renderView can draw only the columns and
     * rows that changed.
     */
    private static int       dirtyLeft, dirtyTop,
                             dirtyRight, dirtyBottom;
    static long              nextCameraTime;
    /**
     * Flat (x, y) pairs chosen by index in updateCameraTarget; indexes reach 31, so at least 64
     * entries.
     */
    static final short[] cameraPresets;
    /**
     * Parallel arrays of 60 particles, indexed together in initParticles and updateParticles.
     */
    static final short[] particleX;
    static final short[] particleY;
    static final byte[] particleFallSpeed;
    static final byte[] particleDriftSpeed;
    /**
     * Extra sideways drift added to every particle until lastState counts down again.
     */
    static int           bonus;
    static int           lastState;
    static final int[]    particleColors;
    public static int             playerCount;
    private static Random                   random;
    private static int              levelDurationMillis;

    /**
     * Turns real milliseconds into a match clock. While Side.activeMode is nonzero, lastTickMillis
     * is reset each call, so time spent in other modes is not added once play resumes.
     */
    private static void updateTimer() {
        if (frameCounter == 1 || Side.activeMode != 0) {
            lastTickMillis = System.currentTimeMillis();

            return;
        } else if (playerCount == 2 || playerCount == 6) {
            return;
        } else if (mode == 99) {
            return;
        }
        if (!blink) {
            long now = System.currentTimeMillis();
            elapsedMillis += now - lastTickMillis;
            lastTickMillis = now;

            // 5400 game seconds pass over levelDurationMillis of real time.
            int fraction = (int) (5400L * elapsedMillis / levelDurationMillis);

            // With levelDurationMillis 180000 and elapsedMillis 90000, fraction is 2700 game
            // seconds, giving 45 minutes and 0 seconds.
            elapsedMinutes = fraction / 60;
            alpha = fraction % 60;
        }
        // The period ends once the minutes reach counter. Within ±67584 on x the end action always
        // starts; beyond it, it starts only in active mode 3 with a goal-box flag that depends on
        // which side the player is. Otherwise blink is set, which stops the clock from
        // accumulating until a later call clears it.
        if (elapsedMinutes >= counter) {
            boolean shouldReset = false;
            if (Sprite.mainPlayer.posX > 67584 || Sprite.mainPlayer.posX < -67584) {
                boolean inBox;
                if (Sprite.mainPlayer.posX > 67584) {
                    inBox = Side.activeMode != 0 && Side.activeMode == 3 && !Side.sides[Side.baseSide].isWithinGoalBox;
                } else {
                    inBox = Sprite.mainPlayer.posX < -67584 && Side.activeMode != 0 && Side.activeMode == 3 && Side.sides[Side.baseSide].isWithinGoalBox;
                }

                if (inBox) {
                    shouldReset = true;
                }
            } else {
                shouldReset = true;
            }

            if (shouldReset) {
                Side.startAction(9, Side.turnCounter, Sprite.mainPlayer.posX, Sprite.mainPlayer.posY);
                blink = false;
            } else {
                blink = true;
            }
            elapsedMinutes = counter;
            alpha = 0;
        }
        // The offset is added after the clamp and is recomputed from elapsedMillis on each running
        // tick, so it does not pile up across frames.
        if (mode == 2) {
            elapsedMinutes += 45;
        } else if (mode == 4) {
            elapsedMinutes += 15;
        }

        // drawClock is called if (game_time_seconds > game_time_seconds_display + 14)
        // || (game_time_seconds == 0) || (game_time_seconds + 14 < game_time_seconds_display)
        if (alpha > lastSecondsShown + 14 || alpha == 0 || alpha + 14 < lastSecondsShown) {
            // With lastSecondsShown 10, seconds 25 trigger a redraw but 24 do not; the wrap back
            // to 0 always redraws.
            drawClock();
            lastSecondsShown = alpha;
        }
    }

    /**
     * Physics runs from the last sprite to the first and only for moveMode 0. If Side.updateState2
     * returns true, the team and AI updates are skipped and only the main player's state moves on.
     */
    private static void updateWorld() {
        for (int i = Sprite.spriteCount - 1; i >= 0; i--) {
            Sprite sp = Sprite.sprites[i];
            if (sp.moveMode == 0) {
                sp.updatePhysics();
            }
        }
        Player2.resolveBallRace();
        if (Side.updateState2()) {
            Sprite.mainPlayer.updateState();
            return;
        }
        Side.updateActivePlayer();
        if (playerCount != 1 && playerCount != 4) {
            Side.home.updateState();
        }
        Side.away.updateState();
        // With playerCount 4 only the away leader thinks; otherwise each index from 10 down to 0
        // runs once for both teams.
        if (playerCount == 4) {
            Side.away.leader.updateAi();
        } else {
            for (int i = 10; i >= 0; i--) {
                Player2 unit;
                // In playerCount 6 with offsetY below 50, only idle home units run their AI.
                if (playerCount != 6 || Side.offsetY < 50 || Side.home.units[i].idle) {
                    Side.home.units[i].updateAi();
                }
                // For playerCount 1 and 2, and for the filtered cases of 6, the away side runs
                // just its leader, once, on the i == 0 pass.
                if (playerCount != 2 && playerCount != 1 && (playerCount != 6 || i == 0 || Side.activeMode != 0 || Side.offsetY >= 50 && i == 9)) {
                    unit = Side.away.units[i];
                } else {
                    if (i != 0) {
                        continue;
                    }
                    unit = Side.away.leader;
                }
                unit.updateAi();
            }
        }
        Sprite.mainPlayer.updateState();
    }

    // ---- modos de seguimento da câmera ----
    //
    public static void followDefault(boolean force) {
        // The force flag is stored and used by the next updateCamera, which snaps instead of
        // easing.
        followMode = 0;
        forceSnap = force;
    }

    public static void followSprite(boolean force, Sprite target, boolean actorFollow) {
        // Mode 1 keeps the given sprite until another follow call; actorFollow makes updateCamera
        // read its direction to lead the view, so the target must then be a Player2.
        followMode = 1;
        forceSnap = force;
        followTarget = target;
        targetIsActor = actorFollow;
    }

    // Shifts the target 29/20 pixels toward dir (0 = up-left, clockwise to 7 = left).
    public static void panInDirection(boolean force, int dist, int vx, int vy, int dir) {
        // dist ends up as the target x, vx as the target y and vy as the per-frame speed limit;
        // subtracting 88 and 110, half the view size, centres that point.
        switch (dir) {
            case 0: dist -= 29; vx -= 20; break;
            case 1: vx -= 20; break;
            case 2: dist += 29; vx -= 20; break;
            case 3: dist += 29; break;
            case 4: dist += 29; vx += 20; break;
            case 5: vx += 20; break;
            case 6: dist -= 29; vx += 20; break;
            case 7: dist -= 29; break;
        }
        followMode = 2;
        forceSnap = force;
        // Asking for the same target again keeps the running path and its stepCount instead of
        // restarting it.
        if (targetX == dist - 88 && targetY == vx - 110) return;
        targetX = dist - 88;
        targetY = vx - 110;
        targetX = clamp(targetX, 0, keyA);
        targetY = clamp(targetY, 0, keyB);
        int dx = Math.abs(targetX - cameraX);
        int dy = Math.abs(targetY - cameraY);
        // The longer axis moves at most vy pixels per frame and the shorter one is scaled by
        // dy/dx, so the path is a straight line. Example: dx 100, dy 50, vy 10 gives stepX 2560
        // and stepY 1280, that is 10 and 5 pixels.
        if (dx == 0 || dy == 0) {
            stepX = (clamp(vy, 0, dx) << 8);
            stepY = (clamp(vy, 0, dy) << 8);
        } else if (dx > dy) {
            stepX = (clamp(vy, 0, dx) << 8);
            stepY = stepX * dy / dx;
        } else {
            stepY = (clamp(vy, 0, dy) << 8);
            stepX = stepY * dx / dy;
        }
        if (targetX < cameraX) stepX = -stepX;
        if (targetY < cameraY) stepY = -stepY;
        // The path is rebuilt from the current position each time as start + step × stepCount, so
        // rounding does not build up frame after frame.
        stepCount = 1;
        startX = cameraX;
        startY = cameraY;
    }

    // ---- atualiza posição da câmera por frame ----
    //
     public static void updateCamera(boolean force) {
        // A pending forceSnap is used once and then cleared.
        if (forceSnap) {
            force = true;
            forceSnap = false;
        }

        if (followMode == 0) {
            boolean actorFollow;
            // The carrier is followed only after more than two ticks of possession, unless
            // Side.activeMode is nonzero; a chaser counts at once.
            if ((Player2.possessor != null && (Player2.possessionTicks > 2 || Side.activeMode != 0)) || Player2.nearestChaser != null) {
                followTarget = Player2.possessor != null ? Player2.possessor : Player2.nearestChaser;
                actorFollow = true;
            } else {
                followTarget = Sprite.mainPlayer;
                actorFollow = false;
            }
            targetIsActor = actorFollow;
        }

        if (followMode == 0 || followMode == 1) {
            fromIso(followTarget.posX, followTarget.posY, 0);
            // The gap between the converted position and the sprite's screenX/screenY becomes the
            // base speed dampStep builds on.
            stepX = isoX - followTarget.screenX;
            stepY = isoY - followTarget.screenY;
            targetX = isoX - 88;
            targetY = isoY - 110;
            // The target leads 29/20 pixels in the player's facing direction, using the same table
            // as panInDirection.
            if (targetIsActor) {
                switch (((Player2) followTarget).direction) {
                    case 0:
                        targetX -= 29;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += 29;
                        targetY -= 20;
                        break;
                    case 3:
                        targetX += 29;
                        break;
                    case 4:
                        targetX += 29;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= 29;
                        targetY += 20;
                        break;
                    case 7:
                        targetX -= 29;
                        break;
                }
            }
        }

        if (force) {
            // A snap can jump any distance, so the next renderView has to redraw every tile.
            firstDraw = true;
            cameraX = targetX;
            cameraY = targetY;
            velocityX = 0;
            velocityY = 0;
        } else if (followMode == 2) {
            cameraAtTarget = false;
            // Shifting right by 8 turns the fixed-point product into pixels.
            int nextStartX = startX + (stepX * stepCount >> 8);
            int nextStartY = startY + (stepY * stepCount >> 8);
            if (isClearPath(targetX, targetY, cameraX, cameraY, nextStartX, nextStartY)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (cameraX == targetX && cameraY == targetY) {
                // cameraAtTarget becomes true only on a call made after the camera is already on
                // the pan target.
                cameraAtTarget = true;
            } else {
                cameraX = nextStartX;
                cameraY = nextStartY;
                stepCount++;
            }
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int vx = dampStep(dx, stepX);
            int vy = dampStep(dy, stepY);
            // If an axis would reverse against last frame's motion it stops for this frame, which
            // keeps the view from shaking around the target.
            if (velocityX > 0 && vx < 0 || velocityX < 0 && vx > 0) {
                vx = 0;
            }
            if (velocityY > 0 && vy < 0 || velocityY < 0 && vy > 0) {
                vy = 0;
            }
            cameraX += vx;
            cameraY += vy;
            velocityX = vx;
            velocityY = vy;
        }

        cameraX = clamp(cameraX, 0, keyA);
        cameraY = clamp(cameraY, 0, keyB);

        // The zone sprite jumps to a fixed spot for each of four camera x bands;
        // updateCameraTarget uses the same band limits.
        if (cameraX < 504) {
            Sprite.zoneSprite.screenX = 98;
            Sprite.zoneSprite.screenY = 496;
        } else if (cameraX < 1175) {
            Sprite.zoneSprite.screenX = 913;
            Sprite.zoneSprite.screenY = 768;
        } else if (cameraX < 1847) {
            Sprite.zoneSprite.screenX = 1440;
            Sprite.zoneSprite.screenY = 48;
        } else {
            Sprite.zoneSprite.screenX = 2256;
            Sprite.zoneSprite.screenY = 320;
        }
    }
    /**
     * Returns the whole remaining distance when it fits within the previous step; otherwise moves
     * one pixel faster than that step (two when 16 or more remain), keeping delta's sign. Example:
     * delta 40 with prevStep 3 gives 5; delta 4 with prevStep 10 gives 4.
     */
    private static int dampStep(int delta, int prevStep) {
        if (Math.abs(delta) > Math.abs(prevStep)) {
            delta = (delta < 0 ? -1 : 1)
                    * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(prevStep));
        }
        return delta;
    }

    // ---- prepara buffer 192×240 ----
    //
    private static void createBackBuffer() {
        // 12 × 15 tiles: the inclusive tile span of a 176×220 view reaches at most 12 columns and
        // 15 rows, so every tile it touches fits.
        backBuffer2   = Image.createImage(192, 240);
        backGraphics  = backBuffer2.getGraphics();
    }

    // ---- renderiza mapa da posição (x,y) ----
    //
    private static void renderView(int x, int y) {
        // Tile bounds are inclusive, so right and bottom may name a partly visible tile.
        int left   = x >> 4;
        int top    = y >> 4;
        int right  = ((x + 176) >> 4);
        int bottom = ((y + 220) >> 4);

        // First draw redraws the whole view; later only the newly exposed tiles.
        if (firstDraw) {
            firstDraw = false;
            drawTiles(left, top, right, bottom);
            dirtyLeft   = left;  dirtyTop    = top;
            dirtyRight  = right; dirtyBottom = bottom;
        } else {
            // Only the strip between the old and new edge is drawn. Example: moving right from
            // columns 1..12 to 2..13 draws only column 13, into the slot column 1 used.
            if (dirtyLeft != left || dirtyRight != right) {
                int newL, newR;
                if (dirtyLeft < left || dirtyRight < right) {
                    newL = dirtyRight + 1; newR = right;
                } else {
                    newL = left;           newR = dirtyLeft - 1;
                }
                drawTiles(newL, top, newR, bottom);
                dirtyLeft   = left;
                dirtyRight  = right;
            }
            if (dirtyTop != top || dirtyBottom != bottom) {
                int newT, newB;
                if (dirtyTop < top || dirtyBottom < bottom) {
                    newT = dirtyBottom + 1; newB = bottom;
                } else {
                    newT = top;             newB = dirtyTop - 1;
                }
                drawTiles(left, newT, right, newB);
                dirtyTop    = top;
                dirtyBottom = bottom;
            }
        }

        // Wrap view coordinates into the 192×240 buffer.
        int w1 = 176; int h1 = 220;
        int w2 = 192; int h2 = 240;
        // The view's corners are taken modulo the buffer size. Example: x 100 gives bufX 100 and
        // bufRX 84, so the right edge has wrapped and the copy splits into widths 92 and 84.
        int bufX   = x % w2;
        int bufY   = y % h2;
        int bufRX  = (x + w1) % w2;
        int bufBY  = (y + h1) % h2;

        int srcX, srcY, cw, ch, dstX, dstY;
        if (bufRX > bufX) {
            if (bufBY > bufY) {
                // No wrap — copy whole view region in one blit.
                srcX = bufX; srcY = bufY; cw = w1; ch = h1; dstX = 0; dstY = 0;
            } else {
                // Wrapped vertically — split into 2 blits.
                blitBuffer(bufX, bufY, w1, h1 - bufBY, 0, 0);
                // The second piece comes from buffer row 0 and lands below the first.
                srcX = bufX; srcY = 0; cw = w1; ch = bufBY; dstX = 0; dstY = h1 - bufBY;
            }
        } else {
            if (bufBY > bufY) {
                // Wrapped horizontally.
                blitBuffer(bufX, bufY, w1 - bufRX, h1, 0, 0);
                srcX = 0; srcY = bufY; cw = bufRX; ch = h1; dstX = w1 - bufRX; dstY = 0;
            } else {
                // Wrapped both axes — 4 blits.
                blitBuffer(bufX, bufY, w1 - bufRX, h1 - bufBY, 0, 0);
                blitBuffer(bufX, 0,    w1 - bufRX, bufBY,      0, h1 - bufBY);
                blitBuffer(0, bufY, bufRX, h1 - bufBY,         w1 - bufRX, 0);
                srcX = 0; srcY = 0; cw = bufRX; ch = bufBY; dstX = w1 - bufRX; dstY = h1 - bufBY;
            }
        }
        // Final blit for the remaining region.
        blitBuffer(srcX, srcY, cw, ch, dstX, dstY);
        // Restore the full screen clip.
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawTiles(int left, int top, int right, int bottom) {
        // The map is 144 tiles wide with two bytes per tile; dataStep jumps from past right to the
        // next row's left column.
        int dataIdx   = (top * 144 + left) * 2;
        int dataStep  = (143 - right + left) * 2;
        int yPos      = (top << 4) % 240;
        int startPos  = (left << 4) % 192;

        for (int row = top; row <= bottom; row++) {
            int xPos = startPos;
            for (int col = left; col <= right; col++) {
                byte tile1 = dataBlock[dataIdx++],
                     tile2 = dataBlock[dataIdx++];

                // Bits 0x80 and 0x40 of each byte are the flip flags and the low six bits the tile
                // index.
                int flip = Sprite2.getFlipMode((tile1 & 0x80) != 0, (tile1 & 0x40) != 0);
                tile1 = (byte)(tile1 & 0x3f);
                // The base sheet is 5 tiles wide. Example: index 7 is read from sx 32, sy 16.
                int sx  = (tile1 % 5) << 4;
                int sy  = (tile1 / 5) << 4;
                // With the clip set to one 16×16 cell, drawing the whole sheet offset by the tile
                // position shows only that tile; flipped tiles need drawRegion with a transform.
                backGraphics.setClip(xPos, yPos, 16, 16);
                if (flip == 0) {
                    backGraphics.drawImage(smallImage, xPos - sx, yPos - sy, 0);
                } else {
                    backGraphics.drawRegion(smallImage, sx, sy, 16, 16, flip, xPos, yPos, 0);
                }
                // A second byte of -1 means the cell has no overlay; overlays come from an 8-wide
                // sheet drawn over the base in the same clip.
                if (tile2 != -1) {
                    flip = Sprite2.getFlipMode((tile2 & 0x80) != 0, (tile2 & 0x40) != 0);
                    tile2 = (byte)(tile2 & 0x3f);
                    sx = (tile2 % 8) << 4;
                    sy = (tile2 / 8) << 4;
                    if (flip == 0) {
                        backGraphics.drawImage(largeImage, xPos - sx, yPos - sy, 0);
                    } else {
                        backGraphics.drawRegion(largeImage, sx, sy, 16, 16, flip, xPos, yPos, 0);
                    }
                }
                // Target positions wrap at the buffer size in step with renderView's modulo reads.
                xPos += 16;
                if (xPos >= 192) xPos -= 192;
            }
            dataIdx += dataStep;
            yPos += 16;
            if (yPos >= 240) yPos -= 240;
        }
    }

    /**
     * The clip is reset on every call and then narrowed to the destination rectangle, so drawing
     * the whole buffer offset by (dx - sx, dy - sy) shows just the requested source region. In
     * mode 101 rows 24..195 are the only ones that can change.
     */
    private static void blitBuffer(int sx, int sy, int w, int h, int dx, int dy) {
        if (Side.activeMode == 101) {
            screenGraphics.setClip(0, 24, 176, 172);
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
        }
        screenGraphics.clipRect(dx, dy, w, h);
        screenGraphics.drawImage(backBuffer2, dx - sx, dy - sy, 0);
    }

    // ---- reposiciona o flashSprite num ponto aleatório ou num preset da zona atual ----
    //
    private static void updateCameraTarget() {
        // Runs only when elapsedTime reaches nextCameraTime; that delay is 1 to 5 elapsedTime
        // units.
        if (elapsedTime < nextCameraTime) return;

        // In mode 101 with the view bottom above y 320, a random point in view is tried. If it
        // falls outside the iso window, the call returns without resetting the timer, so it tries
        // again next frame.
        if (Side.activeMode == 101 && cameraY + 220 < 320) {
            Sprite.flashSprite.screenX = randomInRange(cameraX, cameraX + 176 - 1);
            Sprite.flashSprite.screenY = randomInRange(cameraY, cameraY + 220 - 1);
            toIso(Sprite.flashSprite.screenX, Sprite.flashSprite.screenY);
            // Only positions inside this world area are accepted.
            if (-528 >= isoX || isoX >= 528 || -672 >= isoY || isoY >= -426) {
                return;
            }
        } else {
            int rangeMin, rangeSize;
            // Pick the preset range from the current camera position.
            if (Side.activeMode == 101) {
                rangeMin = 0; rangeSize = 3;
            } else if (cameraX < 504) {
                rangeMin = 24; rangeSize = 8;
            } else if (cameraX < 1175) {
                rangeMin = 3;  rangeSize = 9;
            } else if (cameraX < 1847) {
                rangeMin = 18; rangeSize = 6;
            } else {
                rangeMin = 12; rangeSize = 6;
            }

            int idx = randomInRange(rangeMin, rangeMin + rangeSize - 1);
            Sprite.flashSprite.screenX = cameraPresets[idx * 2];
            Sprite.flashSprite.screenY = cameraPresets[idx * 2 + 1];
        }

        nextCameraTime = elapsedTime + randomInRange(1, 5);
        // The flash animation restarts from sequence 0 at each new spot.
        Sprite.flashSprite.setSequence(0, true);
    }

    /**
     * random.nextInt() % 100 lies in -99..99, so start positions can be negative and start up to
     * one screen off. Fall speeds come out between 1 and 11 and drift between -1 and 7; each
     * colour stays fixed for the particle's life.
     */
    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            particleX[i] = (short)(random.nextInt() % 100 * 176 / 100);
            particleY[i] = (short)(random.nextInt() % 100 * 220 / 100);
            particleFallSpeed[i]  = (byte)(6 + random.nextInt() % 100 * 6 / 100);
            particleDriftSpeed[i]   = (byte)(3 + random.nextInt() % 100 * 5 / 100);
            particleColors[i] = randomInRange(0, 0xffffff);
        }
    }

    private static void updateParticles() {
        int temp = 0;
        // lastState counts frames until the next gust: a new span of 121 to 279 frames with a
        // shared bonus drift of -9 to 9.
        if (lastState > 1) {
            lastState--;
        } else {
            lastState = 200 + random.nextInt() % 100 * 80 / 100;
            bonus   = random.nextInt() % 100 / 10;
        }
        for (int i = 0; i < 60; i++) {
            // One random int is shared by nine particles, each taking its next decimal digit.
            // Negative values give digits down to -9, which also count as below 2.
            if (i % 9 == 0) {
                temp = random.nextInt();
            }
            particleY[i] = (short)(particleY[i] + particleFallSpeed[i]);
            // Particles falling past the bottom come back in at the top; x wraps both ways because
            // bonus can be negative.
            if (particleY[i] > 220) particleY[i] = 0;

            particleX[i] = (short)(particleX[i] + particleDriftSpeed[i] + bonus);
             if (particleX[i] > 176) particleX[i] = 0;
            if (particleX[i] < 0)   particleX[i] += 176;

            int p = temp % 10;  temp /= 10;
            if (p > 8) particleDriftSpeed[i]++;
            if (p < 2) particleDriftSpeed[i]--;
            // Drift is kept non-negative and capped after each random nudge.
            if (particleDriftSpeed[i] < 0) particleDriftSpeed[i] = 0;
            if (particleDriftSpeed[i] > 5) particleDriftSpeed[i] = 4;

           // Particles are drawn straight onto screenGraphics as rectangles of 1 to 4 pixels on
           // each side, on top of whatever was copied to the screen before this call.
           screenGraphics.setColor(particleColors[i]);
            int cw = randomInRange(1, 4);
            int ch = randomInRange(1, 4);
            screenGraphics.fillRect(particleX[i], particleY[i], cw, ch);
        }
    }
}
