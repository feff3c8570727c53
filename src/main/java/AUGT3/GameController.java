package AUGT3;

import SellaNia.GloftJ071;

/**
 * Controller of title 3. This build bundles no code or data of that game, so starting it hands
 * straight back to the launcher, which then shows the title's store screen.
 */
public final class GameController
{
    public static GloftJ071 midlet;

    public GameController(GloftJ071 midlet)
    {
        GameController.midlet = midlet;
    }

    public static void start()
    {
        // As in the other controllers, the reference is cleared after the hand-back, so a second
        // call does nothing.
        if (midlet != null)
        {
            midlet.killDemo(true);
        }
        midlet = null;
    }

    public static void pause()
    {
    }
}
