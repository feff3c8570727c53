/*
 * Hosts the application: it owns one 176x220 off-screen image, runs a GameScreen on its own thread
 * as the menu, and can swap that menu for one of four game controllers. The runner, rfScreen,
 * parisScreen, popScreen and augtScreen fields together record which of these is live. Each
 * start*Screen method first calls releaseRunner, which stops the menu runner, and only then builds
 * its controller. killDemo clears all four controller fields and starts a fresh GameScreen. The
 * MIDlet lifecycle calls are passed to whichever controller is set, else to the menu runner.
 */
package SellaNia;

import POP3.AppController;

import Paris.GameEngine;

import AUGT3.GameController;

import RF06.GameLauncher;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftJ071 extends MIDlet
{
  private Image buffer = null;
  private Graphics bufferGraphics = null;
  public GameScreen runner;
  public GameEngine parisScreen = null;	//paris
  public GameController augtScreen = null;
  public AppController popScreen = null;	//pop
  public GameLauncher rfScreen = null;										//RF
  public static boolean restarting = false;
  public static GloftJ071 instance;
  public static boolean soundEnabled = false;
  public static boolean noScreenshots = false;
  
  /**
   * Draws a loading bar into the shared buffer for progress 0 to 18; larger values draw nothing.
   * The fill is 29 + 30*progress/10 pixels wide, so progress 18 gives 29 + 54 = 83, the exact
   * inside width of the 84-pixel outline.
   */
  public final void drawProgress(int progress)
  {
		if (progress > 18) {
				return;
		}
		bufferGraphics.setColor(0x000052de);
		bufferGraphics.drawRect(45, 141, 84, 4);
		bufferGraphics.setColor(0x00ffffff);
		bufferGraphics.fillRect(46, 142, (29 + (30 * progress)/10), 3);
  }

  public GloftJ071()
	{
		instance = this;
    try {
				// Created once and handed out through getBuffer and getBufferGraphics.
				this.buffer = Image.createImage(176, 220);
				this.bufferGraphics = buffer.getGraphics();
    } catch (Exception e) {
				System.out.println("Exception " + e + " in GloftJ071()");
    }
    this.runner = new GameScreen(this);
    (new Thread(this.runner)).start();
  }

  public final void startApp()
	{
		// Fields are checked in the order rf, paris, pop, augt, and only the first non-null one is
		// resumed; the menu runner is activated only when no controller is set.
		if(rfScreen != null) {	GameLauncher.start();	return; }
		if(parisScreen != null){ parisScreen.resetState();	return; }
		if(popScreen != null){ AppController.show();	return; }
		if(augtScreen != null){ GameController.start();	return; }
		if (this.runner != null) runner.activate();
  }

  public final void pauseApp()
	{
    try {
				if(rfScreen != null)
    		{
				    return;
    		}  		
    		if(parisScreen != null)
    		{
    			parisScreen.pauseState();
				    return;
    		}  		
    		if(popScreen != null)
    		{
				    return;
    		}  		
    		if(augtScreen != null)
    		{
    			GameController.pause();
				    return;
    		}
				this.runner.pauseGame();
    } catch (Exception e) {
				System.out.println("Exception " + e + " in pauseApp");
    }
  }

  public final void destroyApp(boolean unconditional)
  {
    try {
				exitApp();
    } catch (Exception e) {
				System.out.println("Exception " + e + " in destroyApp");
    }
  }

	/**
	 * Drops the menu runner so the collector can reclaim it before a controller is built, then
	 * logs free memory in kilobytes.
	 */
	final void releaseRunner()
	{
		if(runner != null){ runner.stop(); runner = null; }
		// A game about to start draws the loading overlay until it sets restarting itself.
		restarting = false;
		System.gc();
		System.out.println("MANAGER KILLED: " + Runtime.getRuntime().freeMemory()/1024);
	}

  public final void startPopScreen()
	{
		releaseRunner();
		popScreen = new AppController(this);
		AppController.show();
  }

	public final void startAugtScreen()
	{
		releaseRunner();
		augtScreen = new GameController(this);
		GameController.start();
  }

  public final void startParisScreen()
	{
		releaseRunner();
		parisScreen = new GameEngine(this);
		parisScreen.resetState();
  }

	public final void startRfScreen()
	{
		releaseRunner();
		rfScreen = new GameLauncher(this);
		GameLauncher.start();
  }

	public final void killDemo(boolean show)
	{
		// Records which game was live as 0 (rf), 1 (paris) or 2 (pop), with 3 for any other case,
		// and passes it to the new menu as menuIndex.
		int index;
		if (rfScreen != null)	index = 0;
		else if (parisScreen != null)	index = 1;
		else if (popScreen != null)	index = 2;
		else index = 3;
		rfScreen = null;	parisScreen = null;	popScreen = null;	augtScreen = null;
		System.out.println("KILL DEMO GAME CALLED!!!! " + show + " " + index);
		System.gc();
		Thread.yield();

		runner = new GameScreen(this);
		runner.paused = true;
		runner.needsRedraw = true;
		runner.state = 3;
		// Set after releaseRunner has already run, so the new menu sees it; startApp-style resume
		// happens through the activate call below.
		restarting = true;
		runner.menuIndex = index;
		(new Thread(runner)).start();

    runner.activate();
	}
	
  final void exitApp()
	{
		// The runner is stopped before notifyDestroyed, so its thread does not keep running after
		// the MIDlet reports destruction.
		releaseRunner();
    notifyDestroyed();
  }

	public final Graphics getBufferGraphics(){ return bufferGraphics; }
	public final Image getBuffer(){ return buffer; }
}
