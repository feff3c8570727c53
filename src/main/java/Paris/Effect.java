package Paris;

import SellaNia.SpriteFont;
import javax.microedition.lcdui.Graphics;

/**
 * A short-lived visual effect, updated and drawn once per tick.
 * When an effect is done its kind is set to 0 and it is handed back to
 * GameCanvas2.
 * Effect kinds:
 *  1 - sprite animation, played once unless flag 0x10000 is set
 *  2 - "+N" text that rises upward
 *  5 - sprite that moves toward a target, blinking before and after the move
 *  6 - particle burst
 *  7 - blinking "xN" label
 * Positions are fixed point with 8 fractional bits (kind 7 keeps plain pixels).
 */
final class Effect
{
    /** Fixed-point X position. */
    int x;
    /** Fixed-point Y position. */
    int y;
    /** Render flags. Bit 0x10000 keeps the animation looping. */
    int flags;
    SpriteFont sprites;
    /** Index of the animation currently playing in the sprite sheet. */
    int animIndex;
    /** Current frame index within the animation sequence. */
    int frameIndex;
    /** Ticks spent on the current frame; negative disables animation stepping. */
    int frameTick;
    /** Remaining ticks to wait before this effect becomes active. */
    int delay;
    int reserved;
    boolean finished;
    /** Parent effect for hierarchical offsets, or null if top-level. */
    Effect parent;
    /** Effect kind (see class documentation). 0 = idle/free. */
    int kind;
    /** Kind-specific parameter array. */
    int[] params;


    Effect()
    {
    }

    /**
     * Sets the sprite, the parent and the fixed-point position (px, py).
     */
    private Effect(SpriteFont spr, int px, int py, Effect parentEffect)
    {
        // There are 8 fractional bits, so 10 px is stored as 2560.
        x = px << 8;
        y = py << 8;
        sprites = spr;
        parent = parentEffect;
    }


    /**
     * Switches the displayed animation and resets the frame timer.
     * @param anim animation index to activate
     */
    private void setAnim(int anim)
    {
        if (anim != animIndex)
        {
            animIndex = anim;
            frameTick = 0;
            frameIndex = 0;
        }
    }

    /**
     * Returns true when the current animation has played through all
     * frames including their full inter-frame delay.
     */
    private boolean animDone()
    {
        // An animation can only be done on its last frame.
        if (frameIndex != sprites.getFrameCount(animIndex) - 1)
        {
            return false;
        }
        int durationTicks;
        // A frame duration of 0 means the frame is untimed, so reaching the last frame counts as
        // done.
        if ((durationTicks = sprites.getFrameDuration(animIndex, frameIndex)) != 0 && frameTick != durationTicks - 1)
        {
            return false;
        }
        return true;
    }

    /**
     * Draws this effect's sprite at its position after accumulating the
     * coordinates of all ancestor effects.
     */
    private void renderAt(Graphics graphics)
    {
        if (sprites == null)
        {
            return;
        }
        int px = x;
        int py = y;
        Effect ancestor;
        // The fixed-point positions of all ancestors are added before converting to pixels.
        for (Effect self = this; (ancestor = self.parent) != null; self = ancestor)
        {
            px += ancestor.x;
            py += ancestor.y;
        }
        px = toScreenX(px);
        py = toScreenY(py);
        // A negative frameTick means a whole frame (animIndex) is drawn, or a single module
        // (frameIndex) when animIndex is negative.
        if (frameTick >= 0)
        {
            // Bit 0x10000 is the looping flag, not a draw flag, so it is stripped here.
            sprites.drawAnimation(graphics, animIndex, frameIndex, px, py, flags & ~0x10000, 0, 0);
        }
        else if (animIndex >= 0)
        {
            sprites.drawFrame(graphics, animIndex, px, py, flags & ~0x10000, 0, 0);
        }
        else if (frameIndex >= 0)
        {
            sprites.drawModule(graphics, frameIndex, px, py, flags & ~0x10000, 0, 0);
        }
    }

    /** Advances a kind 1 animation; frees it after one full play unless looping. */
    private void updateWait()
    {
        if (animDone() && (flags & 65536) == 0)
        {
            kind = 0;
        }
        else
        {
            advanceFrame();
        }
    }

    /** Kind 1: draws the current animation frame. */
    private void drawAnim(Graphics graphics)
    {
        renderAt(graphics);
    }

    /** Steps the animation one tick forward, wrapping to frame 0 after the last frame. */
    private void advanceFrame()
    {
        int duration;
        if (sprites == null)
        {
            return;
        }
        else if (frameTick < 0)
        {
            return;
        }
        else if ((duration = sprites.getFrameDuration(animIndex, frameIndex)) == 0)
        {
            return;
        }
        // Worked example with duration 3: the frame stays for 3 ticks, then the next frame begins.
        frameTick++;
        if (duration > frameTick)
        {
            return;
        }
        frameTick = 0;
        if (++frameIndex >= sprites.getFrameCount(animIndex))
        {
            frameIndex = 0;
        }
    }

    /** Converts a fixed-point 8.8 X coordinate to screen pixel X. */
    private static int toScreenX(int worldX)
    {
        return worldX >> 8;
    }

    /** Converts a fixed-point 8.8 Y coordinate to screen pixel Y. */
    private static int toScreenY(int worldY)
    {
        return worldY >> 8;
    }


    /** Primary constructor; initialises the shared fields then dispatches by kind. */
    Effect(int kind, int[] args, SpriteFont spr, int px, int py)
    {
        this(spr, px, py, null);
        this.kind = kind;
        switch (this.kind)
        {
            case 1:
                setAnim(args[0]);
                break;

            case 2:
                params = new int[3];
                params[0] = args[0];
                params[1] = args[1];
                params[2] = 0;
                sprites.measureText(new StringBuffer().append("+").append(params[0]).toString());
                // Clamps the text centre so the string stays within the 176-pixel width.
                if (SpriteFont.textWidth / 2 + (x >> 8) >= 176)
                {
                    // The shift binds last, so this is (176 - width/2) << 8.
                    x = 176 - SpriteFont.textWidth / 2 << 8;
                }
                if ((x >> 8) - SpriteFont.textWidth / 2 <= 0)
                {
                    x = SpriteFont.textWidth / 2 << 8;
                }
                break;

            case 5:
                x = px << 8;
                y = py << 8;
                params = new int[8];
                params[0] = args[0] << 8;
                params[1] = args[1] << 8;
                params[2] = args[2];
                params[3] = args[3];
                params[4] = args[4];
                // The move step is one sixth of the distance, truncated. A 60 px distance gives
                // 2560 per step, which is 10 px.
                params[5] = (params[0] - x) / 6;
                params[6] = (params[1] - y) / 6;
                params[7] = 6;
                break;

            case 7:
                params = new int[2];
                params[0] = args[0];
                params[1] = args[1];
                // Kind 7 keeps plain pixel coordinates, not fixed point.
                x = px;
                y = py;
                break;
        }
    }

    /**
     * Ticks this effect by one frame.
     * Decrements the delay counter if positive, then dispatches to the
     * kind-specific update method. Hands the effect to GameCanvas2 when
     * kind becomes 0.
     */
    final void update()
    {
        if (delay > 0)
        {
            delay--;
            return;
        }
        switch (kind)
        {
            case 1:
                updateWait();
                break;

            case 2:
                updateRise();
                break;

            case 5:
                updateSlide();
                break;

            case 6:
                updateParticles();
                break;

            case 7:
                updateTimer();
                break;
        }
        // A finished effect is handed back in the same tick it ends.
        if (kind == 0)
        {
            GameCanvas2.markSpriteInactive(this);
        }
    }

    /**
     * Draws this effect for one frame.
     * Skips drawing entirely if the delay counter is still positive.
     */
    final void render(Graphics graphics)
    {
        if (delay > 0)
        {
            return;
        }
        switch (kind)
        {
            case 1:
                drawAnim(graphics);
                break;

            case 2:
                drawText(graphics);
                break;

            case 5:
                drawBlink(graphics);
                break;

            case 6:
                drawParticles(graphics);
                break;

            case 7:
                drawLabel(graphics);
                break;
        }
    }


    /** Kind 2: rises 2 px per tick and frees itself after 11 ticks. */
    private void updateRise()
    {
        params[2]++;
        // 512 is 2 px in fixed point.
        y -= 512;
        if (params[2] > 10)
        {
            kind = 0;
        }
    }

    /** Kind 2: draws the floating "+N" text at the current position. */
    private void drawText(Graphics graphics)
    {
        int px = toScreenX(x);
        int py = toScreenY(y);
        sprites.setPalette(params[1]);
        sprites.drawString(graphics, new StringBuffer().append("+").append(params[0]).toString(), px, py, 3);
        sprites.setPalette(0);
    }


    /** Kind 5: waits, moves to the target in 6 steps, then lingers. */
    private void updateSlide()
    {
        // params[3] counts down the wait before the move begins.
        if (params[3] > 0)
        {
            params[3]--;
            if (params[3] == 0)
            {
                GameCanvas2.markSpriteInactive(this);
            }
            return;
        }
        if (params[7] > 0)
        {
            x += params[5];
            y += params[6];
            params[7]--;
            if (params[7] == 0)
            {
                // The last step snaps to the exact target, which absorbs the remainder lost when
                // dividing by 6.
                x = params[0];
                y = params[1];
            }
            return;
        }
        if (params[4] > 0)
        {
            params[4]--;
        }
        else
        {
            kind = 0;
        }
    }

    /** Kind 5: draws the sprite, switching to its highlighted version every other tick while waiting. */
    private void drawBlink(Graphics graphics)
    {
        int blink = params[2];
        // The highlighted module (index + 5) shows on even ticks of the wait and of the linger
        // after the move. It never shows during the move.
        if (params[3] > 0 ? params[3] % 2 == 0 : params[7] == 0 && params[4] % 2 == 0)
        {
            blink += 5;
        }
        sprites.drawModule(graphics, blink, x >> 8, y >> 8, 0, 0, 0);
    }


    /** Kind 7: counts down the label timer then frees the effect slot. */
    private void updateTimer()
    {
        if (params[1] > 0)
        {
            params[1]--;
            return;
        }
        kind = 0;
    }

    /** Kind 7: draws the "xN" label, switching palette every tick. */
    private void drawLabel(Graphics graphics)
    {
        // The palette alternates between 0 and 1 as the timer counts down.
        sprites.setPalette(params[1] % 2);
        sprites.drawString(graphics, new StringBuffer().append("x").append(params[0]).toString(), x, y, 3);
    }

    /**
     * Kind 6 constructor: creates a burst of particles.
     * Mode 0 particles slow down over time and pick their start frame from
     * their speed; mode 1 particles fall under gravity and start on a random
     * frame. Each particle is given a random velocity.
     * @param mode      particle motion mode
     * @param count     number of particles to emit
     * @param spr       sprite sheet to animate
     * @param spriteSet animation index of the particle art
     * @param px        X centre of the particle burst
     * @param py        Y centre of the particle burst
     */
    Effect(int mode, int count, SpriteFont spr, int spriteSet, int px, int py)
    {
        this(spr, px, py, null);
        kind = 6;
        setAnim(spriteSet);
        params = new int[3 + count * 5];
        params[0] = mode;
        params[1] = count;
        // In modes 0 and 1, params[2] counts live particles and drops by one as each one dies.
        params[2] = count;
        int maxFrame = sprites.getFrameCount(animIndex) - 1;
        for (int i = 0; i < count; i++)
        {
            int base = 3 + i * 5;
            params[base + 0] = px << 8;
            params[base + 1] = py << 8;
            int vx = 2560 - GameCanvas2.randomInt(5120);
            int vy = 2560 - GameCanvas2.randomInt(5120);
            params[base + 2] = vx;
            params[base + 3] = vy;
            if (mode == 0)
            {
                vx = vx < 0 ? -vx : vx;
                vy = vy < 0 ? -vy : vy;
                int t;
                // In mode 0, faster particles start on later frames. For example, maxFrame 4 with
                // |vx|+|vy| = 5120 gives 4*5120/10240 - 1 = 1.
                if ((t = maxFrame * (vx + vy) / 10240 - 1) < 0)
                {
                    t = 0;
                }
                params[base + 4] = t;
            }
            else
            {
                params[base + 4] = GameCanvas2.randomInt(maxFrame + 1);
            }
        }


    }

    /**
     * Kind 6 constructor: creates a burst of particles that travel from a
     * source point toward a destination point over 10 ticks.
     * @param count     number of particles
     * @param spr       sprite sheet to animate
     * @param spriteSet animation index of the particle art
     * @param sx        source X
     * @param sy        source Y
     * @param dx        destination X (velocity is derived from this)
     * @param dy        destination Y
     */
    Effect(int count, SpriteFont spr, int spriteSet, int sx, int sy, int dx, int dy)
    {
        this(spr, sx, sy, null);
        kind = 6;
        setAnim(spriteSet);
        params = new int[3 + count * 5];
        params[0] = 2;
        params[1] = count;
        // In mode 2, params[2] counts ticks instead: the effect ends after 10.
        params[2] = 10;
        int maxFrame = sprites.getFrameCount(animIndex) - 1;
        for (int i = 0; i < count; i++)
        {
            int base = 3 + i * 5;
            // Start positions are spread 22 px around the source. The shift binds last, so the
            // whole sum is scaled.
            params[base + 0] = sx - 11 + GameCanvas2.randomInt(22) << 8;
            params[base + 1] = sy - 11 + GameCanvas2.randomInt(22) << 8;
            int vx = dx - sx << 8;
            int vy = dy - sy << 8;
            // Each step is one tenth of the distance, so the particles arrive after the 10 ticks.
            params[base + 2] = vx / 10;
            params[base + 3] = vy / 10;
            params[base + 4] = GameCanvas2.randomInt(maxFrame + 1);
        }
    }

    /**
     * Kind 6: steps all live particles by one tick.
     * Mode 0 slows particles by 1/8 per tick, mode 1 adds gravity, and
     * mode 2 keeps a constant velocity for a fixed number of ticks.
     * In modes 0 and 1 particles are deactivated (vx=vy=0) when they leave
     * the screen area or slow below 1 pixel per tick. The effect frees itself
     * when the counter in params[2] reaches 0.
     */
    private void updateParticles()
    {
        int mode = params[0];
        int count = params[1];
        for (int p = 0; p < count; p++)
        {
            int base = 3 + p * 5;
            int vx = params[base + 2];
            int vy = params[base + 3];
            // A velocity of zero on both axes marks a dead particle.
            if (vx == 0 && vy == 0)
            {
                continue;
            }
            int px = params[base + 0];
            int py = params[base + 1];
            int newX;
            int dy;
            if (mode != 0 && mode != 2)
            {
                newX = px + vx;
                // In mode 1 this step uses vy + 128, then vy grows by 256 for the next step, as
                // under gravity.
                dy = vy + 128;
            }
            else
            {
                newX = px + vx;
                dy = vy;
            }
            int newY = py + dy;
            params[base + 0] = newX;
            params[base + 1] = newY;
            if (mode == 0)
            {
                vx = 7 * vx >> 3;
                vy = 7 * vy >> 3;
            }
            else if (mode == 1)
            {
                vy += 256;
            }
            // 45056 and 56320 are 176 and 220 px in fixed point. Speeds under 256 (1 px per tick)
            // on both axes also end a particle.
            if (mode != 2 && (newX < 0 || newX > 45056 || newY < 0 || newY > 56320 || vx > -256 && vx < 256 && vy > -256 && vy < 256))
            {
                vx = 0;
                vy = 0;
                params[2]--;
            }
            params[base + 2] = vx;
            params[base + 3] = vy;
        }

        if (mode == 2)
        {
            params[2]--;
        }
        if (params[2] == 0)
        {
            kind = 0;
        }
    }

    /** Kind 6: draws all active particles at their current positions. */
    private void drawParticles(Graphics graphics)
    {
        int mode = params[0];
        int count = params[1];
        int maxFrame = sprites.getFrameCount(animIndex) - 1;
        for (int p = 0; p < count; p++)
        {
            int base = 3 + p * 5;
            int vx = params[base + 2];
            int vy = params[base + 3];
            if (vx == 0 && vy == 0)
            {
                continue;
            }
            // The effect's own x and y are overwritten per particle so renderAt can draw each one.
            // They keep the last particle's position.
            x = params[base + 0];
            y = params[base + 1];
            if (mode == 0)
            {
                // In mode 0 the frame advances once per draw and holds on the last frame. Other
                // modes wrap to frame 0.
                frameIndex = params[base + 4]++;
                if (frameIndex > maxFrame)
                {
                    frameIndex = maxFrame;
                }
            }
            else
            {
                frameIndex = params[base + 4];
                if (++frameIndex > maxFrame)
                {
                    frameIndex = 0;
                }
                params[base + 4] = frameIndex;
            }
            renderAt(graphics);
        }
    }
}
