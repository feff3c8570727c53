package Paris;

import javax.microedition.media.control.VolumeControl;

/**
 * Background sound player thread.
 *
 * Runs in a background thread and plays queued sounds by monitoring
 * the shared GameCanvas2.commandPending flag. When a command is pending, it
 * lowers its own priority, sets volume and loop count, starts the
 * corresponding Player, and records the last-played sound index in lastPlayed.
 */
final class SoundPlayer implements Runnable
{
    /** Whether the player thread loop is active. */
    static volatile boolean running;
    /** Index of the most recently played sound. */
    static int lastPlayed;


    /** Constructor starting the background player thread. */
    SoundPlayer()
    {
        running = true;
        new Thread(this).start();
    }


    /** Signals the player thread to terminate on its next iteration. */
    public static void stop()
    {
        // The loop ends only at its next check. A Player that is already playing is not stopped
        // here.
        running = false;
    }


    /** Main loop. Clears the command flag, then plays the queued sound. */
    public final void run()
    {
        while (running)
        {
            // While nothing is pending, the loop sleeps between checks.
            if (GameCanvas2.commandPending)
            {
                if (GameCanvas2.musicOn && GameCanvas2.commandId >= 0)
                {
                    GameCanvas2.resetGame();
                    // The flag is cleared before playback starts, so a Player that throws does not
                    // trigger another attempt.
                    GameCanvas2.commandPending = false;
                    try
                    {
                        // 1 is Thread.MIN_PRIORITY, which keeps playback setup behind the game
                        // thread.
                        Thread.currentThread().setPriority(1);
                        Thread.yield();
                        ((VolumeControl)GameCanvas2.players[GameCanvas2.commandId].getControl("VolumeControl")).setLevel(90);
                        // commandArg is passed as the Player loop count, where -1 loops without
                        // end.
                        GameCanvas2.players[GameCanvas2.commandId].setLoopCount(GameCanvas2.commandArg);
                        Thread.yield();
                        GameCanvas2.players[GameCanvas2.commandId].start();
                        @SuppressWarnings("unused")
                        long now = System.currentTimeMillis();
                        lastPlayed = GameCanvas2.commandId;
                    }
                    catch (Exception _ex) { /* player errors during playback are non-fatal */ }
                }
                else
                {
                    // sound switched off: the request is dropped
                    GameCanvas2.commandPending = false;
                }
            }
            else
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException _ex) {}
            }
        }
    }
}
