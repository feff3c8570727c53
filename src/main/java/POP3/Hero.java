package POP3;

/**
 * The player (always actor slot 0): runs and turns with left/right, jumps with up, strikes with
 * fire, and takes what it touches.
 */
public final class Hero extends Actor
{
    static int coins;
    static int maxHealth = 60;
    static int powerUp;
    static Hero current;
    static Actor target;

    static final int RUN_SPEED = 0x300;
    static final int JUMP_SPEED = 0x1500;

    int endTimer;

    public Hero()
    {
        current = this;
        slotIndex = 0;
    }

    boolean init(short slot, int object, boolean persistent)
    {
        if (!super.init(slot, object, persistent))
        {
            return false;
        }
        health = maxHealth;
        endTimer = 0;
        // The camera starts on the hero, not where the last level left it.
        MainCanvas.setFocus(posX >> 8, (posY >> 8) - 20);
        return true;
    }

    void resume()
    {
        clearFlag(0x40000100);
        setAction(idleAction);
    }

    void update()
    {
        if (comboTimer > 0)
        {
            comboTimer--;
        }
        if (endTimer > 0)
        {
            // The bars close over the level's end, then the results follow.
            velX = 0;
            if (++endTimer > 20)
            {
                endTimer = 0;
                MainCanvas.setState(19);
            }
        }
        else if (action == ACT_DEAD)
        {
            velX = 0;
            if (actionTimer == 16)
            {
                MainCanvas.setState(24);
            }
        }
        else if (hasFlag(0x40000100) && !MainCanvas.anyPressed())
        {
            // Held after the power-up effect until a key is pressed.
            velX = 0;
        }
        else
        {
            clearFlag(0x40000100);
            control();
        }
        if (MainCanvas.hintMode)
        {
            // A hint shows while the hero stands in its object; move() finds it again.
            MainCanvas.hintMode = false;
            MainCanvas.dialogText = null;
        }
        move();
        if (action != ACT_DEAD && action != ACT_HURT && action != ACT_STRIKE)
        {
            setAction(onGround ? velX != 0 ? ACT_RUN : ACT_STAND : velY < 0 ? ACT_JUMP : ACT_FALL);
        }
        MainCanvas.setFocus(posX >> 8, (posY >> 8) - 20);
        animate();
    }

    private void control()
    {
        if (action == ACT_HURT)
        {
            if (actionTimer > 5)
            {
                setAction(ACT_STAND);
            }
            return;
        }
        if (action == ACT_STRIKE)
        {
            velX = 0;
            if (actionTimer == 2)
            {
                strike();
            }
            if (actionTimer > 5)
            {
                setAction(ACT_STAND);
            }
            return;
        }
        if (MainCanvas.inputBlocked)
        {
            velX = 0;
            return;
        }
        boolean left = MainCanvas.isHeld(4);
        boolean right = MainCanvas.isHeld(8);
        if (left != right)
        {
            velX = left ? -RUN_SPEED : RUN_SPEED;
            mirrored = left;
        }
        else
        {
            velX = 0;
        }
        if (onGround && MainCanvas.isPressed(1))
        {
            velY = -JUMP_SPEED;
            onGround = false;
        }
        if (MainCanvas.isPressed(16384))
        {
            setAction(ACT_STRIKE);
            velX = 0;
        }
    }

    // The blow reaches every enemy whose body it meets; a power-up doubles it.
    private void strike()
    {
        getRect(0, tempRect);
        for (int slot = MainCanvas.activeHead; slot >= 0; slot = MainCanvas.nextActor[slot])
        {
            Actor other = MainCanvas.actors[slot];
            if (other.kind == KIND_ENEMY && other.action != ACT_DEAD)
            {
                other.getRect(1, otherRect);
                if (MainCanvas.overlaps(tempRect, otherRect))
                {
                    other.hurt(powerUp > 0 ? 2 : 1, posX);
                    target = other.action == ACT_DEAD ? null : other;
                }
            }
        }
    }

    void hurt(int damage, int fromX)
    {
        if (action == ACT_DEAD || blinkTimer > 0 || endTimer > 0)
        {
            return;
        }
        health -= damage;
        blinkTimer = 16;
        velX = fromX < posX ? 0x200 : -0x200;
        velY = -0x600;
        MainCanvas.shaking = true;
        MainCanvas.shakeCount = 2;
        MainCanvas.hudActor.setFlag(0x40004000);
        MainCanvas.needsRedraw = true;
        if (health <= 0)
        {
            health = 0;
            target = null;
            setAction(ACT_DEAD);
        }
        else
        {
            setAction(ACT_HURT);
        }
        MainCanvas.playSound(3);
    }

    int hitMask()
    {
        return 1 << KIND_COIN | 1 << KIND_HEALTH | 1 << KIND_POWER | 1 << KIND_CHECKPOINT | 1 << KIND_END
                | 1 << KIND_TRIGGER | 1 << KIND_HINT;
    }

    void touch(Actor other)
    {
        if (action == ACT_DEAD)
        {
            return;
        }
        switch (other.kind)
        {
            case KIND_COIN:
                coins += other.health;
                if (coins > 99)
                {
                    coins = 99;
                }
                taken(other);
                break;
            case KIND_HEALTH:
                health += other.health;
                if (health > maxHealth)
                {
                    health = maxHealth;
                }
                taken(other);
                break;
            case KIND_POWER:
                powerUp = 1;
                MainCanvas.powerTimer = 240;
                MainCanvas.scoreParts[3]++;
                taken(other);
                MainCanvas.setTimedMode(true);
                MainCanvas.setState(15);
                break;
            case KIND_CHECKPOINT:
                if (!other.hasFlag(0x80000000 | FLAG_USED))
                {
                    // The hero's object moves to the checkpoint, so a retry starts there.
                    other.flags |= FLAG_USED;
                    setValue((short) 0x4002, other.posX >> 8);
                    setValue((short) 0x4003, other.posY >> 8);
                    MainCanvas.saveCheckpoint();
                    MainCanvas.showMessage(36);
                }
                break;
            case KIND_END:
                if (endTimer == 0)
                {
                    endTimer = 1;
                    MainCanvas.cinemaBars = true;
                    MainCanvas.fadeDirection = -1;
                    MainCanvas.fadeIconVisible = true;
                    MainCanvas.setInputBlocked(true);
                }
                break;
            case KIND_TRIGGER:
                other.startScript();
                break;
            case KIND_HINT:
                if (MainCanvas.scriptIndex < 0 && MainCanvas.levelStrings != null)
                {
                    MainCanvas.dialogText = MainCanvas.levelStrings[other.health];
                    MainCanvas.textStart = 0;
                    MainCanvas.hintMode = true;
                }
                break;
            default:
                break;
        }
    }

    private static void taken(Actor other)
    {
        other.collect();
        if (MainCanvas.survivalMode)
        {
            MainCanvas.survivalPickups++;
        }
        MainCanvas.hudActor.setFlag(0x40004000);
        MainCanvas.needsRedraw = true;
        MainCanvas.playSound(4);
    }
}
