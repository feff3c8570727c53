package POP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A live level object: made from its object fields (0 type, 1 flags, 2 x, 3 y, 4 facing, 5 value,
 * 6..9 view rect, 10 script camera mode), moved against collision layer 2, animated from its
 * sprite sheet and drawn at its position (the feet, in 8.8 fixed point).
 */
public class Actor
{
    // Behaviours, read from sheetParams[type].
    static final int KIND_HERO = 1;
    static final int KIND_ENEMY = 2;
    static final int KIND_COIN = 3;
    static final int KIND_HEALTH = 4;
    static final int KIND_POWER = 5;
    static final int KIND_CHECKPOINT = 6;
    static final int KIND_END = 7;
    static final int KIND_TRIGGER = 8;
    static final int KIND_HINT = 9;

    // Actions; endScript relies on 1..3 being on the ground and 4..5 in the air, and the canvas
    // reads 3 as a script actor waiting for a key.
    static final int ACT_STAND = 1;
    static final int ACT_RUN = 2;
    static final int ACT_JUMP = 4;
    static final int ACT_FALL = 5;
    static final int ACT_STRIKE = 6;
    static final int ACT_HURT = 7;
    static final int ACT_DEAD = 8;

    // Animations of a sheet: 0 stand, 1 run, 2 air, 3 strike, 4 hurt, 5 dead.
    static final int[] ACTION_ANIMS = {0, 0, 1, 0, 2, 2, 3, 4, 5};

    // Flag bits 30 and 31 only name the bank; both banks live in flags. The low byte is kept in
    // the object at a checkpoint: 1 gone, 2 awake, 4 always active, 8 drawn, 0x20 used.
    static final int FLAG_GONE = 1;
    static final int FLAG_AWAKE = 2;
    static final int FLAG_DRAWN = 8;
    static final int FLAG_USED = 0x20;

    static final int GRAVITY = 0x300;
    static final int MAX_FALL = 0xc00;

    static Image[] loadingFrames;
    static short[] tempRect = new short[4];
    static short[] collisionRect = new short[4];
    static short[] otherRect = new short[4];
    static int pushX;
    static int pushY;
    static int comboCount;
    static int comboTimer;

    int slotIndex;
    int objectIndex = -1;
    int type;
    int kind;
    SpriteSheet sheet;
    int posX;
    int posY;
    int velX;
    int velY;
    boolean mirrored;
    boolean onGround;
    boolean persistent;
    boolean wasPersistent;
    int action;
    int idleAction = ACT_STAND;
    int actionTimer;
    int animation;
    int animStep;
    int animTimer;
    int frame;
    int flags;
    int drawLayer;
    int health;
    int blinkTimer;
    int cooldown;
    int scriptSlot = -1;
    int scriptTimer;
    short[] values = new short[32];

    static
    {
        // Four blank frames for the loading icon, drawn before any sheet of a level exists.
        loadingFrames = new Image[4];
        for (int i = 0; i < 4; i++)
        {
            loadingFrames[i] = Image.createImage(4 + i * 2, 4);
        }
    }

    static void drawCentered(Graphics g, Image image, int x, int y)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    static Actor create(int type, int animation, int x, int y, boolean mirrored)
    {
        Actor actor = new Actor();
        actor.slotIndex = -1;
        actor.type = type;
        actor.kind = MainCanvas.sheetParams[type];
        actor.sheet = MainCanvas.sheets[MainCanvas.sheetIds[type]];
        actor.posX = x;
        actor.posY = y;
        actor.mirrored = mirrored;
        actor.flags = FLAG_DRAWN;
        actor.setAnimation(animation);
        actor.refreshFrame();
        return actor;
    }

    static void resetAll()
    {
        pushX = 0;
        pushY = 0;
        comboCount = 0;
        comboTimer = 0;
        Hero.target = null;
        MainCanvas.setInputBlocked(false);
    }

    static void addTimedBonus()
    {
        // Each bonus keeps a kill chain open a little longer.
        comboTimer += 6;
    }

    // Collision code of a 16-pixel cell of layer 2; outside the map the sides and floor are walls.
    static int tileAt(int col, int row)
    {
        if (row < 0)
        {
            return 0;
        }
        if (col < 0 || col >= MainCanvas.layerCols[2] || row >= MainCanvas.layerRows[2])
        {
            return 10;
        }
        return MainCanvas.layerTiles[2][row * MainCanvas.layerCols[2] + col];
    }

    private static boolean solid(int col, int row)
    {
        return tileAt(col, row) == 10;
    }

    /**
     * Sets pushX and pushY (8.8) to move rect out of the walls (and out of other's body when given).
     * Each wall cell pushes along the shallower of its open sides, so inner edges never push.
     */
    static void collide(Actor other, short[] rect, boolean walls)
    {
        int px = 0;
        int py = 0;
        if (walls)
        {
            int l = rect[0];
            int t = rect[1];
            int r = rect[2];
            int b = rect[3];
            for (int row = t >> 4; row <= (b - 1) >> 4; row++)
            {
                for (int col = l >> 4; col <= (r - 1) >> 4; col++)
                {
                    if (!solid(col, row))
                    {
                        continue;
                    }
                    int best = 0x7fff;
                    int bx = 0;
                    int by = 0;
                    if (!solid(col, row - 1) && b - (row << 4) < best)
                    {
                        best = b - (row << 4);
                        bx = 0;
                        by = -best;
                    }
                    if (!solid(col, row + 1) && (row + 1 << 4) - t < best)
                    {
                        best = (row + 1 << 4) - t;
                        bx = 0;
                        by = best;
                    }
                    if (!solid(col - 1, row) && r - (col << 4) < best)
                    {
                        best = r - (col << 4);
                        bx = -best;
                        by = 0;
                    }
                    if (!solid(col + 1, row) && (col + 1 << 4) - l < best)
                    {
                        best = (col + 1 << 4) - l;
                        bx = best;
                        by = 0;
                    }
                    if (Math.abs(bx) > Math.abs(px))
                    {
                        px = bx;
                    }
                    if (Math.abs(by) > Math.abs(py))
                    {
                        py = by;
                    }
                }
            }
        }
        if (other != null)
        {
            other.getRect(1, otherRect);
            if (MainCanvas.overlaps(rect, otherRect))
            {
                px = rect[0] + rect[2] < otherRect[0] + otherRect[2] ? otherRect[0] - rect[2] : otherRect[2] - rect[0];
            }
        }
        pushX = px << 8;
        pushY = py << 8;
    }

    // Hands every drawn actor whose kind is in mask and whose body meets rect to the moving actor.
    static void checkHits(short[] rect, int mask)
    {
        Actor mover = MainCanvas.moveActor;
        for (int slot = MainCanvas.activeHead; slot >= 0; slot = MainCanvas.nextActor[slot])
        {
            Actor other = MainCanvas.actors[slot];
            if (other != mover && (mask & 1 << other.kind) != 0 && other.hasFlag(0x80000000 | FLAG_DRAWN)
                    && !other.hasFlag(0x80000000 | FLAG_GONE))
            {
                other.getRect(1, otherRect);
                if (MainCanvas.overlaps(rect, otherRect))
                {
                    mover.touch(other);
                }
            }
        }
    }

    boolean init(short slot, int object, boolean persistent)
    {
        if (object < 0)
        {
            return false;
        }
        int base = MainCanvas.objectOffsets[object];
        short[] data = MainCanvas.objectData;
        if ((data[base + 1] & FLAG_GONE) != 0)
        {
            return false;
        }
        slotIndex = slot;
        objectIndex = object;
        this.persistent = persistent;
        type = data[base];
        kind = MainCanvas.sheetParams[type];
        sheet = MainCanvas.sheets[MainCanvas.sheetIds[type]];
        flags = data[base + 1] & 0xff | FLAG_DRAWN;
        posX = data[base + 2] << 8;
        posY = data[base + 3] << 8;
        mirrored = (data[base + 4] & 1) != 0;
        health = data[base + 5];
        velX = 0;
        velY = 0;
        onGround = false;
        actionTimer = 0;
        blinkTimer = 0;
        cooldown = 0;
        scriptSlot = -1;
        scriptTimer = 0;
        drawLayer = kind >= KIND_TRIGGER ? -1 : kind == KIND_HERO ? 2 : kind == KIND_ENEMY ? 1 : 0;
        // Bound 0 of the sheet is the body (values 28..31), bound 1 the blow (values 24..27).
        short[] bounds = sheet.boundsData;
        for (int i = 0; i < 8 && i < bounds.length; i++)
        {
            values[i < 4 ? 28 + i : 20 + i] = bounds[i];
        }
        return true;
    }

    boolean release()
    {
        return !persistent || hasFlag(0x80000000 | FLAG_GONE);
    }

    void activate()
    {
        setAction(idleAction);
        setAnimation(0);
        refreshFrame();
    }

    void onRemoved()
    {
        scriptSlot = -1;
        if (Hero.target == this)
        {
            Hero.target = null;
        }
    }

    void preUpdate()
    {
        if (blinkTimer > 0)
        {
            blinkTimer--;
        }
        if (cooldown > 0)
        {
            cooldown--;
        }
        actionTimer++;
    }

    void update()
    {
        if (hasFlag(0x80000000 | FLAG_GONE))
        {
            // Taken pickups and fallen enemies leave on their own update, never in another's.
            MainCanvas.removeActor(slotIndex);
            return;
        }
        if (kind == KIND_ENEMY)
        {
            updateEnemy();
        }
        if ((MainCanvas.actorFlags[type] & 0x10) != 0)
        {
            move();
            // The object's position and rect (with its cell mask) follow it, so the canvas keeps
            // it while it is in view and spawns it again where it left.
            MainCanvas.offsetRect(MainCanvas.getObjectRect(objectIndex, tempRect),
                    (posX >> 8) - getValue((short) 0x4002), (posY >> 8) - getValue((short) 0x4003));
            System.arraycopy(tempRect, 0, MainCanvas.objectData, MainCanvas.objectOffsets[objectIndex] + 6, 4);
            MainCanvas.objectCellMasks[objectIndex] = MainCanvas.cellMask(tempRect);
            setValue((short) 0x4002, posX >> 8);
            setValue((short) 0x4003, posY >> 8);
        }
        animate();
    }

    private void updateEnemy()
    {
        Hero hero = MainCanvas.hero;
        if (action == ACT_DEAD)
        {
            velX = 0;
            if (actionTimer > 12)
            {
                setValue((short) 0x4001, getValue((short) 0x4001) | FLAG_GONE);
                flags |= FLAG_GONE;
            }
            return;
        }
        if (action == ACT_HURT)
        {
            if (actionTimer > 4)
            {
                setAction(ACT_STAND);
            }
            return;
        }
        int dx = (hero.posX >> 8) - (posX >> 8);
        int dy = (hero.posY >> 8) - (posY >> 8);
        boolean sees = hero.health > 0 && MainCanvas.approxDistance(dx, dy) < 100 && (dy < 0 ? -dy : dy) < 48
                && MainCanvas.lineOfSight(posX >> 8, (posY >> 8) - 16, hero.posX >> 8, (hero.posY >> 8) - 16);
        if (sees)
        {
            flags |= FLAG_AWAKE;
            if (Hero.target == null)
            {
                Hero.target = this;
            }
            mirrored = dx < 0;
        }
        if ((flags & FLAG_AWAKE) != 0 && hero.health > 0)
        {
            hero.getRect(1, otherRect);
            getRect(0, tempRect);
            if (MainCanvas.overlaps(tempRect, otherRect))
            {
                // Within reach: stand and strike every 20 frames.
                velX = 0;
                if (cooldown == 0)
                {
                    setAction(ACT_STRIKE);
                    cooldown = 20;
                    hero.hurt(5, posX);
                }
                else if (action == ACT_STRIKE && actionTimer > 4)
                {
                    setAction(ACT_STAND);
                }
                return;
            }
            velX = dx < 0 ? -0x140 : 0x140;
            setAction(ACT_RUN);
        }
        else
        {
            velX = 0;
            setAction(ACT_STAND);
        }
    }

    // Applies gravity and velocity, then the push out of the walls through the canvas.
    final void move()
    {
        velY += GRAVITY;
        if (velY > MAX_FALL)
        {
            velY = MAX_FALL;
        }
        posX += velX;
        posY += velY;
        MainCanvas.moveActorWithCollision();
        onGround = pushY < 0;
        if (onGround)
        {
            // One pixel down each frame keeps the feet pressed on the floor.
            velY = 0x100;
        }
        else if (pushY > 0 && velY < 0)
        {
            velY = 0;
        }
        if (pushX != 0)
        {
            velX = 0;
        }
    }

    // Steps the current animation; the sheet's anim entries are frame numbers, its duration the
    // frames per step.
    final void animate()
    {
        if (sheet == null || animation >= sheet.animParts.length)
        {
            return;
        }
        int wanted = action >= 0 && action < ACTION_ANIMS.length ? ACTION_ANIMS[action] : animation;
        if (wanted != animation && wanted < sheet.animParts.length)
        {
            setAnimation(wanted);
        }
        else if (++animTimer >= sheet.animDurations[animation])
        {
            animTimer = 0;
            if (++animStep >= sheet.animParts[animation].length)
            {
                animStep = 0;
            }
        }
        refreshFrame();
    }

    void touch(Actor other)
    {
    }

    void hurt(int damage, int fromX)
    {
        if (action == ACT_DEAD || blinkTimer > 0)
        {
            return;
        }
        health -= damage;
        blinkTimer = 6;
        velX = fromX < posX ? 0x200 : -0x200;
        if (health <= 0)
        {
            setAction(ACT_DEAD);
            MainCanvas.scoreParts[2]++;
            comboCount = comboTimer > 0 ? comboCount + 1 : 1;
            comboTimer = 30;
            if (MainCanvas.survivalMode)
            {
                MainCanvas.survivalKills++;
                MainCanvas.survivalChain += comboCount - 1;
            }
            if (Hero.target == this)
            {
                Hero.target = null;
            }
        }
        else
        {
            setAction(ACT_HURT);
        }
        MainCanvas.playSound(3);
    }

    // Hides the actor for good: its object is marked gone so it neither respawns nor comes back
    // from a later checkpoint.
    final void collect()
    {
        setValue((short) 0x4001, getValue((short) 0x4001) | FLAG_GONE);
        flags |= FLAG_GONE;
        flags &= ~FLAG_DRAWN;
    }

    // A script trigger: starts the script this object takes part in, once.
    final void startScript()
    {
        if ((flags & FLAG_USED) != 0 || MainCanvas.scriptIndex >= 0)
        {
            return;
        }
        flags |= FLAG_USED;
        setValue((short) 0x4001, getValue((short) 0x4001) | FLAG_USED);
        int script = MainCanvas.findScript(objectIndex);
        if (script >= 0)
        {
            MainCanvas.scriptIndex = script;
            MainCanvas.scriptObject = objectIndex;
            MainCanvas.scriptActor = this;
            setScripted(true);
        }
    }

    /**
     * Plays this actor's keyframes of the running script at scriptStep. A key is 8 bytes: s16
     * step, s16 x, s16 y, u8 animation (bit 7: cut, the camera jumps), s8 text (-1 keep, -2 clear).
     */
    void scriptUpdate()
    {
        byte[] keys = MainCanvas.scriptData[MainCanvas.scriptIndex][scriptSlot];
        int step = MainCanvas.scriptStep;
        int count = keys.length / 8;
        int k = 0;
        while (k + 1 < count && MainCanvas.toShort(keys[(k + 1) * 8], keys[(k + 1) * 8 + 1]) <= step)
        {
            k++;
        }
        int at = k * 8;
        int keyStep = MainCanvas.toShort(keys[at], keys[at + 1]);
        int x = MainCanvas.toShort(keys[at + 2], keys[at + 3]);
        int y = MainCanvas.toShort(keys[at + 4], keys[at + 5]);
        if (k + 1 < count && step >= keyStep)
        {
            int next = at + 8;
            int span = MainCanvas.toShort(keys[next], keys[next + 1]) - keyStep;
            int nx = MainCanvas.toShort(keys[next + 2], keys[next + 3]);
            int ny = MainCanvas.toShort(keys[next + 4], keys[next + 5]);
            if (span > 0)
            {
                x += (nx - x) * (step - keyStep) / span;
                y += (ny - y) * (step - keyStep) / span;
            }
        }
        if (x << 8 != posX)
        {
            mirrored = x << 8 < posX;
        }
        posX = x << 8;
        posY = y << 8;
        scriptTimer = (keys[at + 6] & 0x80) != 0 && step == keyStep ? 1 : 0;
        if (step == keyStep || step == 0)
        {
            int anim = keys[at + 6] & 0x7f;
            if (anim != animation)
            {
                setAnimation(anim);
            }
            int text = keys[at + 7];
            if (text == -2)
            {
                MainCanvas.dialogText = null;
            }
            else if (text >= 0 && MainCanvas.levelStrings != null && text < MainCanvas.levelStrings.length)
            {
                MainCanvas.dialogText = MainCanvas.levelStrings[text];
                MainCanvas.textStart = 0;
            }
        }
        if (sheet != null && animation < sheet.animParts.length && ++animTimer >= sheet.animDurations[animation])
        {
            animTimer = 0;
            animStep = (animStep + 1) % sheet.animParts[animation].length;
        }
        refreshFrame();
    }

    // The script's own actor is kept while the camera follows it, even out of view.
    void setScripted(boolean scripted)
    {
        if (scripted)
        {
            wasPersistent = persistent;
            persistent = true;
        }
        else
        {
            persistent = wasPersistent;
            setAction(idleAction);
            velX = 0;
        }
    }

    int getValue(short key)
    {
        if ((key & 0x4000) != 0)
        {
            return MainCanvas.objectData[MainCanvas.objectOffsets[objectIndex] + (key & 0xff)];
        }
        return values[key & 0xff];
    }

    void setValue(short key, int value)
    {
        if ((key & 0x4000) != 0)
        {
            MainCanvas.objectData[MainCanvas.objectOffsets[objectIndex] + (key & 0xff)] = (short) value;
            return;
        }
        values[key & 0xff] = (short) value;
    }

    boolean hasFlag(int flag)
    {
        return (flags & flag & 0x3fffffff) != 0;
    }

    void setFlag(int flag)
    {
        flags |= flag & 0x3fffffff;
    }

    void clearFlag(int flag)
    {
        flags &= ~(flag & 0x3fffffff);
    }

    void setAction(int action)
    {
        if (this.action != action)
        {
            this.action = action;
            actionTimer = 0;
        }
    }

    void setAnimation(int animation)
    {
        this.animation = animation;
        animStep = 0;
        animTimer = 0;
    }

    void refreshFrame()
    {
        if (sheet != null && animation < sheet.animParts.length && sheet.animParts[animation].length > 0)
        {
            frame = sheet.animParts[animation][animStep % sheet.animParts[animation].length];
        }
    }

    // Rect 1 is the body, rect 0 the blow, both mirrored with the actor, in world pixels.
    void getRect(int which, short[] out)
    {
        int at = which == 1 ? 28 : 24;
        int x = posX >> 8;
        int y = posY >> 8;
        if (mirrored)
        {
            out[0] = (short) (x - values[at + 2]);
            out[2] = (short) (x - values[at]);
        }
        else
        {
            out[0] = (short) (x + values[at]);
            out[2] = (short) (x + values[at + 2]);
        }
        out[1] = (short) (y + values[at + 1]);
        out[3] = (short) (y + values[at + 3]);
    }

    int hitMask()
    {
        return 0;
    }

    void draw(Graphics g)
    {
        // A hurt actor blinks.
        if (sheet == null || (blinkTimer & 1) != 0)
        {
            return;
        }
        sheet.drawParts(frame, (posX >> 8) - MainCanvas.cameraX, (posY >> 8) - MainCanvas.cameraY, mirrored);
    }
}
