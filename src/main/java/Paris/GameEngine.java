/*
 * Creating a GameEngine stores the midlet and the engine in static fields and builds a GameCanvas2
 * plus a SoundPlayer, which starts its own thread. resetState and pauseState forward to
 * GameCanvas2. dispose frees game memory, stops the sound loop, drops references, calls killDemo
 * and requests garbage collection.
 */
package Paris;

import SellaNia.GloftJ071;

public final class GameEngine
{

    public static GloftJ071 midlet;
    private GameCanvas2 gameState;
    private SoundPlayer soundPlayer;
    private static GameEngine instance;


    public static GameEngine getInstance()
    {
        return instance;
    }

    public GameEngine(GloftJ071 midletRef)
    {
        midlet = midletRef;
        instance = this;
        gameState = new GameCanvas2();
        soundPlayer = new SoundPlayer();
    }

    public final void resetState()
    {
        gameState.refreshDisplay();
    }

    public final void pauseState()
    {
        GameCanvas2.pauseGame();
    }

    public final void dispose()
    {
        GameCanvas2.releaseMemory();
        // stop() only clears the running flag, so the sound thread ends at its next loop check.
        SoundPlayer.stop();
        gameState = null;
        soundPlayer = null;
        Thread.yield();
        if (midlet != null)
        {
            midlet.killDemo(true);
        }
        Thread.yield();
        midlet = null;
        System.gc();
        Thread.yield();
    }
}
