/*
 * Draws one frame of an ice hockey match onto a MIDP canvas and advances the match entities at the
 * same time. drawScene walks the shared Entity table and builds a draw list sorted by screen y. It
 * then fixes the order of puck and goal near either end, draws puck trails and effects, and
 * finally calls update on the entities when updating is set. drawHudOverlay picks the overlay for
 * the current Match.phase: intro banner, captions, shootout table, replay message, or the score,
 * turbo and shot meters. All state is static; screenGraphics is the target, cameraX and cameraY
 * offset every world position, and several images act as atlases whose parts are picked by
 * shifting the image under a clip rectangle.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the canvas keeps one shared frame state, and the helpers depend on
 * screenGraphics, the images and the two extra Graphics being set before any draw call.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenX;
    public static int screenY;
    private static boolean firstRun = true;
    /**
     * Compared with turboEndTick and Player.shotBarUntil, and its parity picks the turbo flash
     * color.
     */
    public static long tick = 0L;
    public static int stage = 1;
    /**
     * Drives the clock blink: while clockBlinking is set in phase 0, the digits are hidden
     * whenever blinkCounter % 10 is below 5.
     */
    public static int blinkCounter = 0;
    private static Graphics screenGraphics;
    /**
     * When set, drawScene updates the entities after drawing them, so rendering and simulation
     * step together.
     */
    public static boolean updating;
    static long lastFrameTime;
    private static boolean suspended;
    public static String[] texts;
    public static int selection;
    private static Image hudImage;
    private static Image iconImage;
    private static Image flagImage;
    private static Image scoreImage;
    private static Image labelImage;
    private static Image rinkImage;
    private static Image bannerImage;
    private static Image scoreIconImage;
    private static Image smallIconImage;
    static Graphics scoreGraphics;
    static Graphics labelGraphics;
    public static int menuIndex;
    public static int messageTimer;
    public static int difficulty;
    public static int hudOffsetX;
    public static int gameMode;
    public static int minutes;
    public static int seconds;
    public static int periodIndex;
    public static int periodMinutes;
    private static boolean clockBlinking;
    /**
     * Camera offset passed to every updateScreenPosition and draw call in this class.
     */
    protected static int cameraX;
    protected static int cameraY;
    static int scrollStep;
    /**
     * Counts calls since drawScene last updated the puck; reset to 0 on each puck update.
     */
    private static int puckUpdateCounter;
    static boolean goalAnimation;
    public static boolean bannerAnimating;
    /**
     * Cleared at the start of every non-menu drawHudOverlay call and set only by the phase switch,
     * so the score and meters appear only in phases that ask for them.
     */
    private static boolean drawHud;
    public static String messageText;
    public static int shotBarX;
    public static int shotBarY;
    public static int bannerWidth;
    public static int bannerHeight;
    public static int bannerTargetX;
    public static int bannerY;
    public static int bannerSpeed;
    public static int bannerStartX;
    /**
     * Last banner position computed by drawIntroBanner; it persists between frames, so from timer
     * 21 to 34 the banner stays where the slide-out left it.
     */
    private static int bannerX;
    private static int turboWidth;
    /**
     * Set to tick + 300 when turbo starts; once tick reaches it, turbo ends and the team's charge
     * drops to 0.
     */
    public static long turboEndTick;
    public static boolean turboActive;
    private static boolean effectsEnabled;
    /**
     * indicatorEnd and indicatorTime drive a 45-step interpolation of the indicator's y in
     * drawScene.
     */
    public static int indicatorEnd;
    public static int indicatorTime;
    public static boolean showIndicator;
    public static int viewMode;

    /**
     * Expects cameraX and cameraY to be set. The draw list is rebuilt from zero on each call, and
     * entity updates run only after all drawing, so what is drawn is the state left by the
     * previous update.
     */
    private static void drawScene() {
        beginScene();
        Entity.drawCount = 0;
        int savedX = 0;
        int savedY = 0;
        for (int index = 0; index < Entity.entityCount; index++) {
            Entity entity;
            // Entities in state 3 are skipped entirely; state 2 entities are drawn at once, before
            // any sorted entity, so they end up beneath all of them.
            if ((entity = Entity.entities[index]).state != 3) {
                entity.updateScreenPosition(cameraX, cameraY);
                // Only visible entities go on, except kind 2, which is handled even when not
                // visible.
                if (entity.visible || entity.kind == 2) {
                    if (entity.state == 2) {
                        entity.draw(screenGraphics, cameraX, cameraY);
                    } else {
                        if (entity.kind == 2) {
                            // the puck is sorted by its shadow position
                            savedX = entity.screenX;
                            savedY = entity.screenY;
                            entity.screenX = Entity.puckSortX;
                            entity.screenY = Entity.puckSortY;
                            if (Player.puckRaised) {
                                entity.screenY--;
                            }
                        }
                        Player player;
                        // In view modes 1 and 2, a player of a team with controlType 1 whose
                        // actionTimer is nonzero is left out of the draw list and so is not drawn
                        // this frame.
                        if (viewMode != 2 && viewMode != 1 || entity.kind != 0 || (player = (Player) entity).team.controlType != 1 || player.actionTimer == 0) {
                            // insert into the draw list ordered by screen y
                            int slot;
                            // Insertion sort by screen y. The scan stops at the first entry whose
                            // y is not smaller, so a newcomer goes ahead of entries with equal y,
                            // and lower y is drawn first. Example: ys 10, 30, 30 plus a new 30
                            // gives slot 1.
                            for (slot = 0; slot < Entity.drawCount && Entity.drawList[slot].screenY < entity.screenY; slot++) {}
                            // Shifts from the end back toward slot so no entry is overwritten
                            // before it moves; drawList needs room for drawCount + 1 entries.
                            for (int last = Entity.drawCount; last > slot; last--) {
                                Entity.drawList[last] = Entity.drawList[last - 1];
                            }
                            Entity.drawList[slot] = entity;
                            Entity.drawCount++;
                        }
                    }
                }
            }
        }
        // Restores the screen position saved during sorting, so the puck is drawn at its real
        // place even though it was sorted by its shadow.
        Entity.puck.screenX = savedX;
        Entity.puck.screenY = savedY;
        // The goal order is corrected only when the puck's x is beyond 135168 in either direction;
        // elsewhere the y sort alone decides.
        if (Entity.puck.x > 135168 || Entity.puck.x < -135168) {
            // near a goal: fix the order of goal and puck
            int goalSlot = -1;
            int puckSlot = -1;
            for (int slot = 0; slot < Entity.drawCount; slot++) {
                Entity entity;
                if ((entity = Entity.drawList[slot]).kind == 3) {
                    goalSlot = slot;
                } else if (entity.kind == 2) {
                    puckSlot = slot;
                }
            }
            // Needs both a kind 3 and a kind 2 entry in the list; if several kind 3 entries exist,
            // the last one found is used.
            if (goalSlot != -1 && puckSlot != -1) {
                Entity[] drawList;
                // Lower slots draw first. If the goal comes before the puck and isPuckBehind is
                // false, the puck takes the goal's slot and the entries from the goal on shift one
                // later, so the goal covers the puck. If the puck comes first and isPuckBehind is
                // true, the entries after it slide back and the puck lands just after the goal.
                // Example: goal 2, puck 5, not behind: slots 2 to 4 move to 3 to 5 and the puck
                // takes slot 2.
                if (goalSlot < puckSlot) {
                    if (!Entity.isPuckBehind()) {
                        for (int slot = puckSlot; slot > goalSlot; slot--) {
                            Entity.drawList[slot] = Entity.drawList[slot - 1];
                        }
                        drawList = Entity.drawList;
                        drawList[goalSlot] = Entity.puck;
                    }
                } else if (Entity.isPuckBehind()) {
                    for (int slot = puckSlot; slot < goalSlot; slot++) {
                        Entity.drawList[slot] = Entity.drawList[slot + 1];
                    }
                    drawList = Entity.drawList;
                    drawList[goalSlot] = Entity.puck;
                }
            }
        }
        // Drawn before the sorted list, so entities cover it; it sits on the x line the home team
        // attacks toward.
        if (showIndicator) {
            int indicatorX = Match.homeTeam.attacksRight ? 135168 : -135168;
            // Linear move over 45 ticks: a gap of 0 between indicatorEnd and indicatorTime gives
            // indicatorStartY and a gap of 45 gives indicatorEndY. Example: start 0, end 9000, gap
            // 15 gives 3000.
            int indicatorY = Player.indicatorStartY + (Player.indicatorEndY - Player.indicatorStartY) * (indicatorEnd - indicatorTime) / 45;
            Entity.marker.setAnimation(Match.homeTeam.attacksRight ? 23 : 24, true);
            // project leaves its result in screenX and screenY, which are copied to the marker
            // before drawing.
            project(indicatorX, indicatorY, 0);
            Entity.marker.screenX = screenX;
            Entity.marker.screenY = screenY;
            Entity.marker.draw(screenGraphics, cameraX, cameraY);
        }
        for (int index = 0; index < Entity.drawCount; index++) {
            // The trail is drawn just before the puck itself, either during turbo when
            // trailEnabled is set and assistLevel is 0, or during goalAnimation.
            if (Entity.drawList[index].kind == 2 && (Entity.trailEnabled && turboActive && Player.controlled.team.assistLevel == 0 || goalAnimation)) {
                // draw the puck trail from its stored positions
                Entity.drawingTrail = true;
                Entity trailed;
                // The puck's real position, animation timer and frame are saved because each trail
                // sample overwrites them.
                int savedPuckX = (trailed = Entity.drawList[index]).x;
                int savedPuckY = trailed.y;
                int savedPuckZ = trailed.z;
                int savedAnimTimer = trailed.animTimer;
                int savedFrame = trailed.frame;
                // Samples lie trailStride ints apart, with x, y and z first; when shotType is 7 no
                // sample is drawn.
                for (int step = 0; step < Entity.trailLength && Entity.shotType != 7; step++) {
                    int sample = step;
                    trailed.x = Entity.trailPositions[sample * Entity.trailStride];
                    trailed.y = Entity.trailPositions[sample * Entity.trailStride + 1];
                    trailed.z = Entity.trailPositions[sample * Entity.trailStride + 2];
                    Entity target;
                    int animation;
                    // Base animation 5 is used when the controlled player has the skill bit
                    // matching shot type 9, 1 or 2, when the partner has bit 1, or during
                    // goalAnimation; otherwise the base is 1.
                    if (Entity.shotType == 9 && (Player.controlled.skillFlags & 2) != 0 || Entity.shotType == 1 && (Player.controlled.skillFlags & 8) != 0
                            || Entity.shotType == 2 && (Player.controlled.skillFlags & 4) != 0 || Player.partner != null && (Player.partner.skillFlags & 1) != 0 || goalAnimation) {
                        target = trailed;
                        animation = 5;
                    } else {
                        target = trailed;
                        animation = 1;
                    }
                    // The index falls as step rises: with trailLength 4 and base 1, steps 0 to 3
                    // use animations 4, 3, 2 and 1.
                    target.setAnimation(animation + Entity.trailLength - step - 1, true);
                    trailed.updateScreenPosition(cameraX, cameraY);
                    trailed.draw(screenGraphics, cameraX, cameraY);
                }
                trailed.x = savedPuckX;
                trailed.y = savedPuckY;
                trailed.z = savedPuckZ;
                // setAnimation(0) comes first so the restored timer and frame are not replaced;
                // the screen position is then recomputed so the normal draw below shows the real
                // puck.
                trailed.setAnimation(0, true);
                trailed.animTimer = savedAnimTimer;
                trailed.frame = savedFrame;
                trailed.updateScreenPosition(cameraX, cameraY);
                Entity.drawingTrail = false;
            }
            Entity.drawList[index].draw(screenGraphics, cameraX, cameraY);
        }
        // The goal effect is drawn and then advanced; goalAnimation clears once the effect reports
        // finished, which also stops trails that it triggered.
        if (goalAnimation) {
            Entity.goalEffect.draw(screenGraphics, cameraX, cameraY);
            Entity.goalEffect.update();
            if (((Entity) Entity.goalEffect).finished) {
                goalAnimation = false;
            }
        }
        if (updating) {
            for (int index = 0; index < Entity.entityCount; index++) {
                Entity entity;
                if ((entity = Entity.entities[index]).kind == 2) {
                    // Update rate follows speed. Speed is |vx| + |vy| + |vz| capped at 1024, and
                    // interval = 10 - (speed >> 6). An interval of 8 or more, meaning speed below
                    // 192, means no update here at all. Example: speed 320 gives interval 5, so
                    // counter values 0 to 4 skip and the puck updates on every sixth call. Speed
                    // 640 or more gives an interval of 0 or less and an update on every call.
                    int speed;
                    if ((speed = Math.abs(entity.velocityX) + Math.abs(entity.velocityY) + Math.abs(entity.velocityZ)) > 1024) {
                        speed = 1024;
                    }
                    int interval = 10 - (speed >> 6);
                    if (puckUpdateCounter++ < interval || interval >= 8) {
                        continue;
                    }
                    puckUpdateCounter = 0;
                } else if (entity.state == 3) {
                    continue;
                }
                entity.update();
            }
        }
        // The overlay effect comes after endScene and is advanced before drawing, in phases 101
        // and 1 or when showOverlay is set.
        endScene();
        if (Match.phase == 101 || Match.phase == 1 || Match.showOverlay) {
            Entity.overlayEffect.update();
            Entity.overlayEffect.draw(screenGraphics, cameraX, cameraY);
        }
    }

    /**
     * Copies the 9 by 7 region at (94, 15) of Resources.images[1] to (2, 211) using transform 3,
     * which is the MIDP Sprite 180 degree rotation.
     */
    private static void drawSoftKeyIcon() {
        screenGraphics.drawRegion(Resources.images[1], 94, 15, 9, 7, 3, 2, 211, 0);
    }

    /**
     * The soft-key icon is skipped in phases 101, 102 and 9, in subphase 0 of phase 1, and in view
     * mode 6. View mode 2 gets only the shot bar; view mode 6 gets the shot bar plus a bottom
     * strip filled with color 0 holding two texts.
     */
    private static void drawHudOverlay() {
        if (Match.phase != 101 && Match.phase != 102 && Match.phase != 9 && (Match.phase != 1 || Match.subPhase != 0) && viewMode != 6) {
            drawSoftKeyIcon();
        }
        drawShotBar();
        if (viewMode == 6) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 209, 176, 11);
            // The left text is entry 45 while menuIndex is below 2 and entry 46 otherwise; entry
            // 145 is placed at x 168.
            drawText(screenGraphics, texts[menuIndex < 2 ? 45 : 46], 8, 212, 1, 0, 0);
            drawText(screenGraphics, texts[145], 168, 212, 1, 2, 0);
        }
        if (viewMode != 2 && viewMode != 6) {
            drawHud = false;
            // Each phase may draw its own overlay and may set drawHud; the captions of phases 3 to
            // 7 show only while Match.timer is 250 or less.
            switch (Match.phase) {
                case 1:
                    drawRinkBackground();
                    // The rink foreground and score image show only in subphases 0 to 2, and the
                    // banner only while timer is 100 or less.
                    if (Match.subPhase <= 2) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawRinkForeground();
                        screenGraphics.drawImage(scoreImage, 101, 5, 0);
                    }
                    if (Match.timer > 100) {
                        break;
                    }
                    drawIntroBanner();
                    break;
                case 2:
                    if (Match.subPhase == 3) {
                        drawMatchSummary();
                    }
                    break;
                case 3:
                    if (Match.subPhase == 3) {
                        drawEventSummary();
                    }
                    if (Match.timer > 250) {
                        break;
                    }
                    drawCaption(texts[99]);
                    break;
                case 4:
                    if (Match.subPhase == 3) {
                        new StringBuffer().append(texts[129]).append(' ').append(texts[130]).toString();
                        drawEventSummary();
                    }
                    if (Match.timer > 250) {
                        break;
                    }
                    drawCaption(texts[96]);
                    break;
                case 5:
                    if (Match.subPhase == 3) {
                        drawEventSummary();
                    }
                    if (Match.timer > 250) {
                        break;
                    }
                    drawCaption(texts[97]);
                    break;
                case 6:
                    if (Match.subPhase == 3) {
                        drawEventSummary();
                    }
                    if (Match.timer > 250) {
                        break;
                    }
                    drawCaption(texts[101]);
                    break;
                case 7:
                    if (Match.subPhase == 3) {
                        drawEventSummary();
                    }
                    if (Match.timer > 250) {
                        break;
                    }
                    drawCaption(texts[102]);
                    break;
                case 8:
                    // For set piece 1, a marker is placed off players[0] of the home team: y -
                    // 7680 for direction -1, y + 5120 for direction 1. The second project call
                    // replaces the first outside gameMode 99 when the defender's team does not
                    // attack right, moving x from -1280 to +1280.
                    if (Match.subPhase == 3 && Match.setPiece == 1) {
                        Entity taker = Match.homeTeam.players[0];
                        Entity marker;
                        if (Match.direction == -1) {
                            project(taker.x - 1280, taker.y - 7680, 0);
                            if (gameMode != 99 && !Match.defender.team.attacksRight) {
                                project(taker.x + 1280, taker.y - 7680, 0);
                            }
                            Entity.marker.screenX = screenX;
                            Entity.marker.screenY = screenY;
                            // The animation is set only when it differs, so the running one is not
                            // set again on every frame.
                            if (Entity.marker.animation != 27) {
                                Entity.marker.setAnimation(27, true);
                            }
                            marker = Entity.marker;
                            marker.draw(screenGraphics, cameraX, cameraY);
                            Entity.marker.update();
                        } else if (Match.direction == 1) {
                            project(taker.x - 1280, taker.y + 5120, 0);
                            if (gameMode != 99 && !Match.defender.team.attacksRight) {
                                project(taker.x + 1280, taker.y + 5120, 0);
                            }
                            Entity.marker.screenX = screenX;
                            Entity.marker.screenY = screenY;
                            if (Entity.marker.animation != 28) {
                                Entity.marker.setAnimation(28, true);
                            }
                            marker = Entity.marker;
                            marker.draw(screenGraphics, cameraX, cameraY);
                            Entity.marker.update();
                        }
                    }
                    if (Match.timer > 245) {
                        break;
                    }
                    // In gameMode 99, once at least one round is recorded, a result table replaces
                    // the caption.
                    if (gameMode == 99 && Match.shootoutRound != 0) {
                        // shootout result table
                        screenGraphics.setClip(0, 0, 176, 220);
                        fillPanel(30, 140, 116, 36, 6710886, 1);
                        fillPanel(30, 176, 116, 13, 0, 1);
                        screenGraphics.setClip(0, 0, 176, 220);
                        screenGraphics.setColor(3355443);
                        screenGraphics.drawLine(56, 158, 144, 158);
                        for (int column = 0; column < 5; column++) {
                            screenGraphics.drawLine(56 + 18 * column, 141, 56 + 18 * column, 175);
                        }
                        drawFlag(0, 35, 144);
                        drawFrame(screenGraphics, 35, 144);
                        drawFlag(1, 35, 162);
                        drawFrame(screenGraphics, 35, 162);
                        drawText(screenGraphics, texts[100], 88, 181, 1, 1, 0);
                        // Shows (shootoutRound - 1) % 10 + 1 results, two per column: shot n goes
                        // to column n / 2 and row n % 2. Example: round 3 shows 3 results, the
                        // third at (83, 149); round 11 wraps back to 1.
                        for (int shot = 0; shot < (Match.shootoutRound - 1) % 10 + 1; shot++) {
                            // Animation 22 marks a true result and 21 a false one; the frame is
                            // drawn straight through the sprite.
                            Entity.marker.setAnimation(Match.shootoutResults[shot] ? 22 : 21, false);
                            Entity.marker.sprite.drawFrame(screenGraphics, 65 + 18 * (shot / 2), 149 + 18 * (shot % 2), false, false, Entity.marker.frame, 0);
                        }
                        break;
                    }
                    screenGraphics.setColor(0);
                    drawCaption(texts[100]);
                    break;
                case 9:
                    // drawHud was cleared above, so in this phase the HUD is drawn only on the
                    // frame where timer equals 1.
                    if (Match.timer == 1) {
                        drawHud = true;
                    }
                    // In stage 5 the field and the whole scene are drawn here as well, beneath the
                    // replay overlay.
                    if (stage == 5) {
                        drawField(cameraX, cameraY);
                        drawScene();
                    }
                    if (Match.timer < 55) {
                        drawMatchSummary();
                        break;
                    }
                    // Timer 55 calls finishReplay; above 55 a band is drawn, with the message
                    // while messageTimer is between 5 and 74.
                    if (Match.timer == 55) {
                        finishReplay();
                        break;
                    }
                    fillBand(161, 32, 80, 8355711);
                    if (messageTimer > 4 && messageTimer < 75) {
                        drawWrappedText(messageText, 50, 166, 9, 1, 0, 0, -1);
                        drawPrompt(5, 141);
                    }
                    break;
                case 101:
                case 102:
                    if (Match.phase == 101) {
                        drawRinkBackground();
                        prepareScreen(104, true);
                        screenGraphics.setClip(0, 24, 176, 172);
                        drawRinkForeground();
                    }
                    // Phase 101 gives menu page 0 and phase 102 gives page 1; only 101 redraws the
                    // rink first.
                    drawMenuPage(Match.phase - 101);
                    break;
                default:
                    drawHud = true;
                    break;
            }
            if (drawHud) {
                // In gameMode 99 only the turbo meter is drawn. Otherwise the method draws a
                // target marker for shot types 1 and 10 unless targetHidden is set, then the score
                // image at (101, 5), the turbo meter and the banner effect.
                if (gameMode != 99) {
                    if ((Entity.shotType == 1 || Entity.shotType == 10) && !Entity.targetHidden) {
                        project(Entity.targetX, Entity.targetY, 0);
                        Entity.marker.screenX = screenX;
                        Entity.marker.screenY = screenY;
                        Entity.marker.setAnimation(10, true);
                        Entity.marker.draw(screenGraphics, cameraX, cameraY);
                    }
                    screenGraphics.drawImage(scoreImage, 101, 5, 0);
                    drawTurboMeter();
                    drawBannerEffect();
                } else {
                    drawTurboMeter();
                }
            } else if (Match.phase == 8 && Match.subPhase > 1) {
                screenGraphics.setClip(0, 0, 176, 220);
                if (gameMode != 99) {
                    screenGraphics.drawImage(scoreImage, 101, 5, 0);
                }
                drawTurboMeter();
            } else if ((Match.phase == 7 || Match.phase == 3 || Match.phase == 6 || Match.phase == 5 || Match.phase == 4) && Match.subPhase > 3) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.drawImage(scoreImage, 101, 5, 0);
                drawTurboMeter();
            }
            // Every non-menu path restores the full 176 by 220 clip, so later drawing is not cut
            // by a clip left over from a helper.
            screenGraphics.setClip(0, 0, 176, 220);
            return;
        }
    }

    /**
     * Shown while a shot is charged or under way, or until tick reaches shotBarUntil. Widths scale
     * a 0 to 12 value onto 45 pixels: shotPower 6 gives 45 * 6 / 12 = 22. The peak strip is capped
     * at 45 pixels; the power strip is not.
     */
    private static void drawShotBar() {
        int peakWidth = 0;
        if (Player.shotPhase == 5 && Player.shotPower >= 3 || Player.shotPhase == 2 || Player.shotPhase == 3 || Player.activePlayer != null && (Player.activePlayer.actionState == 3 || Player.activePlayer.actionState == 4)
                || tick < Player.shotBarUntil) {
            // For an active player in action state 3 or 4, the bar is hidden at x of 49152 or more
            // when the team does not attack right, and at -49152 or less when it does.
            if (Player.activePlayer != null && (Player.activePlayer.actionState == 3 || Player.activePlayer.actionState == 4)) {
                if (!Player.activePlayer.team.attacksRight) {
                    if (Player.activePlayer.x >= 49152) {
                        return;
                    }
                } else if (Player.activePlayer.x <= -49152) {
                    return;
                }
            }
            if (Player.shotPeak != 0) {
                int scaled = 45 * Player.shotPeak;
                if (Player.shotPhase == 2) {}
                peakWidth = scaled / 12;
                screenGraphics.setClip(shotBarX + 1 + hudOffsetX, shotBarY + 1, peakWidth < 45 ? peakWidth : 45, 6);
                // hudImage is an atlas: drawing it 28 pixels above the clip shows its rows 28 to
                // 33 in the 6-pixel strip, and the power strip below shows rows 23 to 28.
                screenGraphics.drawImage(hudImage, shotBarX + 1 + hudOffsetX, shotBarY + 1 - 28, 0);
            }
            int scaled = 45 * Player.shotPower;
            if (Player.shotPhase == 2) {}
            int powerWidth = scaled / 12;
            screenGraphics.setClip(shotBarX + 1 + hudOffsetX, shotBarY + 1, powerWidth, 6);
            screenGraphics.drawImage(hudImage, shotBarX + 1 + hudOffsetX, shotBarY + 1 - 23, 0);
            // The unfilled part starts after the wider of the two strips and runs to pixel 47.
            // Example: peak 30 and power 22 fill from offset 31 onward.
            int filled = peakWidth > powerWidth ? peakWidth : powerWidth;
            screenGraphics.setClip(shotBarX + 1 + filled + hudOffsetX, shotBarY + 1, 47 - filled, 6);
            screenGraphics.setColor(8355711);
            screenGraphics.fillRect(shotBarX + 1 + filled + hudOffsetX, shotBarY + 1, 47 - filled, 6);
            screenGraphics.setClip(shotBarX + hudOffsetX, shotBarY, 46, 8);
            // The frame and end cap come from other parts of hudImage, each clipped to a fixed
            // box, before the outline is drawn and the clip is reset.
            screenGraphics.drawImage(hudImage, shotBarX - 1 + hudOffsetX, shotBarY - 1, 0);
            screenGraphics.setClip(shotBarX + 47 + hudOffsetX, shotBarY + 1, 15, 6);
            screenGraphics.drawImage(hudImage, shotBarX + 47 - 46 + hudOffsetX, shotBarY + 1 - 23, 0);
            screenGraphics.setClip(shotBarX + hudOffsetX, shotBarY, 47, 13);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(shotBarX + hudOffsetX, shotBarY, 46, 7);
            screenGraphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Redraws the 74 by 11 score box in scoreGraphics: background, two outlines, the icon of each
     * team, the score text such as "3-1" centred near x 24, and then the clock.
     */
    public static void drawScorePanel() {
        scoreGraphics.setClip(0, 0, 74, 11);
        scoreGraphics.setColor(16751166);
        scoreGraphics.fillRect(0, 0, 48, 11);
        scoreGraphics.setColor(16777215);
        scoreGraphics.drawRect(0, 0, 73, 10);
        scoreGraphics.setColor(15425025);
        scoreGraphics.drawRect(1, 1, 71, 8);
        if (scoreIconImage != null) {
            scoreGraphics.setClip(3, 2, 8, 7);
            // One 8 by 7 icon sheet serves both teams: y 2 shows its rows 0 to 6 and y -5 shows
            // rows 7 to 13.
            scoreGraphics.drawImage(scoreIconImage, 3, 2, 0);
            scoreGraphics.setClip(37, 2, 8, 7);
            scoreGraphics.drawImage(scoreIconImage, 37, -5, 0);
        }
        drawText(scoreGraphics, new StringBuffer().append(Match.homeTeam.score).append("-").append(Match.awayTeam.score).toString(), 24, 3, 1, 1, 2);
        drawClock();
    }

    /**
     * Clears the clock box on each call, leaving it empty on blink-off frames. Both fields are
     * zero-padded: 5 minutes and 7 seconds give "05:07".
     */
    private static void drawClock() {
        scoreGraphics.setClip(46, 1, 27, 9);
        scoreGraphics.setColor(6381153);
        scoreGraphics.fillRect(46, 1, 27, 9);
        if (clockBlinking && blinkCounter % 10 < 5 && Match.phase == 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        if (minutes < 10) {
            buffer.append('0');
        }
        buffer.append(minutes);
        buffer.append(':');
        if (seconds < 10) {
            buffer.append('0');
        }
        buffer.append(seconds);
        drawText(scoreGraphics, buffer.toString(), 60, 3, 1, 1, 0);
    }

    /**
     * Timeline by Match.timer: from 0 to 4 the banner moves from bannerStartX by minus bannerSpeed
     * per tick, from 5 to 14 it holds at bannerTargetX, from 15 to 20 it moves on from the target
     * at the same speed, and from 21 to 34 it keeps its last position. From 35 on, the match
     * summary is drawn instead.
     */
    private static void drawIntroBanner() {
        if (Match.timer < 35) {
            // slide in, hold and blink, slide out
            int start;
            int elapsed;
            int position;
            if (Match.timer < 5) {
                start = bannerStartX;
                elapsed = Match.timer;
                position = start - elapsed * bannerSpeed;
                bannerX = position;
            } else if (Match.timer < 15) {
                position = bannerTargetX;
                bannerX = position;
            } else if (Match.timer < 21) {
                start = bannerTargetX;
                elapsed = Match.timer - 15;
                position = start - elapsed * bannerSpeed;
                bannerX = position;
            }
            // During the hold it blinks: timers 8, 9, 12 and 13 draw nothing.
            if (Match.timer > 5 && Match.timer < 15 && Match.timer % 4 < 2) {
                return;
            }
            // The banner is drawn centred on bannerX.
            screenGraphics.setClip(bannerX - (bannerWidth >> 1), bannerY, bannerWidth, bannerHeight);
            screenGraphics.drawImage(bannerImage, bannerX - (bannerWidth >> 1), bannerY, 0);
            return;
        }
        drawMatchSummary();
    }

    /**
     * Skipped in view modes 3 and 6. A charge above 107 starts turbo for 300 ticks, during which
     * the meter flashes between two colors on even and odd ticks. When turbo ends, the charge
     * resets to 0 and nothing is filled that frame. Otherwise the width is charge * 45 / 110, so a
     * charge of 55 gives 22, and the rest is covered.
     */
    private static void drawTurboMeter() {
        if (viewMode != 3 && viewMode != 6) {
            Player active;
            if ((active = Player.activePlayer) != null) {
                if (!turboActive && active.team.turboCharge > 107) {
                    turboActive = true;
                    turboEndTick = tick + 300L;
                }
                Graphics target;
                int left;
                int top;
                int width;
                if (turboActive) {
                    if (tick >= turboEndTick) {
                        turboActive = false;
                        active.team.turboCharge = 0;
                    } else {
                        // flashing full meter while turbo lasts
                        screenGraphics.setClip(7 + hudOffsetX, 195, 45, 6);
                        Graphics flashTarget;
                        int color;
                        if (tick % 2L == 0L) {
                            flashTarget = screenGraphics;
                            color = 16777215;
                        } else {
                            flashTarget = screenGraphics;
                            color = 75421;
                        }
                        flashTarget.setColor(color);
                        target = screenGraphics;
                        left = 7 + hudOffsetX;
                        top = 195;
                        width = 45;
                        target.fillRect(left, top, width, 6);
                    }
                } else {
                    turboWidth = active.team.turboCharge * 45 / 110;
                    screenGraphics.setClip(7 + hudOffsetX, 195, 45, 6);
                    screenGraphics.drawImage(hudImage, 7 + hudOffsetX, 167, 0);
                    screenGraphics.setColor(8355711);
                    target = screenGraphics;
                    left = 7 + turboWidth + hudOffsetX;
                    top = 195;
                    width = 45 - turboWidth;
                    target.fillRect(left, top, width, 6);
                }
            }
            // The meter frame and the label image are drawn even when there is no active player.
            screenGraphics.setClip(5 + hudOffsetX, 193, 70, 23);
            screenGraphics.drawImage(hudImage, 5 + hudOffsetX, 193, 0);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(labelImage, 7 + hudOffsetX, 206, 0);
            return;
        }
    }

    /**
     * Unlike the goal effect, this one is advanced before it is drawn; bannerAnimating clears once
     * it finishes, and nothing runs unless effectsEnabled is set.
     */
    private static void drawBannerEffect() {
        if (effectsEnabled && bannerAnimating) {
            Entity.bannerEffect.screenX = cameraX + 88;
            Entity.bannerEffect.screenY = 28 + cameraY;
            Entity.bannerEffect.update();
            Entity.bannerEffect.draw(screenGraphics, cameraX, cameraY);
            if (((Entity) Entity.bannerEffect).finished) {
                bannerAnimating = false;
            }
        }
    }

    /**
     * Clears the 64 by 5 label area in labelGraphics and writes the text around x 32.
     */
    public static void drawLabel(String text) {
        labelGraphics.setClip(0, 0, 64, 5);
        labelGraphics.setColor(0);
        labelGraphics.fillRect(0, 0, 64, 5);
        drawText(labelGraphics, text, 32, 0, 1, 1, 0);
    }

    /**
     * iconImage is a column of 10-pixel rows; icon n shows rows from (n + 1) * 10, so row 0 is
     * never shown by this method.
     */
    private static void drawIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(x, y, 13, 10);
        graphics.drawImage(iconImage, x, y - (icon + 1) * 10, 0);
    }

    /**
     * Draws a one-pixel bottom line and a two-pixel right edge in the given color along a 13 by 10
     * cell.
     */
    private static void drawShadowFrame(Graphics graphics, int x, int y, int color) {
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 10, x + 13, y + 10);
        graphics.fillRect(x + 13, y + 1, 2, 10);
    }

    /**
     * Draws a one-pixel outline just outside a 13 by 10 cell, the size used by drawIcon and
     * drawFlag.
     */
    private static void drawFrame(Graphics graphics, int x, int y) {
        graphics.setClip(x - 1, y - 1, 15, 12);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 14, 11);
    }

    /**
     * Uses the same scheme as drawIcon with 8 by 7 cells: icon n shows rows from (n + 1) * 7.
     */
    private static void drawSmallIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(x, y, 8, 7);
        graphics.drawImage(smallIconImage, x, y - (icon + 1) * 7, 0);
    }

    /**
     * Team 0 shows flagImage rows 0 to 9 and team 1 shows rows 10 to 19; the shootout table uses
     * both.
     */
    private static void drawFlag(int team, int x, int y) {
        screenGraphics.setClip(x, y, 13, 10);
        screenGraphics.drawImage(flagImage, x, y - team * 10, 0);
    }
}
