/*
 * Holds the MIDlet and a single game canvas in static fields. The constructor records the MIDlet,
 * start creates, shows and threads the canvas on its first call, and shutdown drops the references
 * and then asks the MIDlet to end.
 */
package RF06;

import SellaNia.GloftJ071;

import javax.microedition.lcdui.Display;

public final class GameLauncher {
	public static long constructCount = 1161981756646125696L;
	static GameLauncher instance;
	public static GloftJ071 midlet;
	static GameCanvas gameCanvas;

	public GameLauncher(GloftJ071 hockeyMidlet) {
		midlet = hockeyMidlet;
		instance = this;
		constructCount++;
	}

	public static void start() {
		// A null canvas means a first start. Later calls only show the canvas again, so each
		// canvas gets one thread.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			Display.getDisplay(midlet).setCurrent(gameCanvas);
			(new Thread(gameCanvas)).start();
		} else {
			// A resumed MIDlet shows the existing canvas again.
			Display.getDisplay(midlet).setCurrent(gameCanvas);
		}
	}

	public static void shutdown() {
		gameCanvas = null;
		instance = null;
		Thread.yield();
		if (midlet != null) {
			midlet.killDemo(true);
		}
		Thread.yield();
		midlet = null;
		System.gc();
		Thread.yield();
	}
}
