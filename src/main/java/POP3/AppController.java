/*
 * Keeps one static midlet reference and one lazily created MainCanvas. The constructor must run
 * before show(), because show() reads the midlet field. The first show() creates and starts the
 * canvas, and every call then makes it current on the midlet's Display. shutdown() calls killDemo
 * on the midlet, clears the reference and asks for garbage collection.
 */
package POP3;

import SellaNia.GloftJ071;

import javax.microedition.lcdui.Display;

public final class AppController
{
    public static GloftJ071 midlet;
    public static AppController instance = null;
    public static MainCanvas screen = null;


    public AppController(GloftJ071 midlet)
    {
        AppController.midlet = midlet;
        AppController.instance = this;
    }

    public static void show()
    {
        if (screen == null)
        {
            screen = new MainCanvas();
            screen.start();
            // Full-screen mode is switched on only when the MIDlet-Icon application property is
            // present.
            screen.setFullScreenMode(midlet.getAppProperty("MIDlet-Icon") != null);
        }
        Display.getDisplay(midlet).setCurrent(screen);
    }

    public static void shutdown()
    {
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
