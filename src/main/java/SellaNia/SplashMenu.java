/*
 * Draws a paged splash menu one frame at a time on a MIDP Graphics and reports through drawFrame
 * when the menu is finished. The constructor picks sprite coordinates and font metrics by screen
 * width and reads each slide's link from the MIDlet's app properties. The first gameCount + 3
 * drawFrame calls run loadStep, which builds the glyph width table, loads the sprite sheet and a
 * plain and a red font image, then one splash image per step while a progress bar fills. Later
 * calls go to renderMenu, which draws the current slide, bobbing arrows and a blinking label and
 * acts on the key code passed in. Text is drawn glyph by glyph from the font images through
 * mapCharToGlyph and charWidths, with '^' marking line breaks.
 */
package SellaNia;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashMenu
{
	/**
	 * Static, so one setting covers every instance; configure sets it and renderMenu reads it to
	 * decide whether drawSoftKeys runs.
	 */
	static boolean showHud = true;
	/**
	 * Read by openDownloadUrl after platformRequest to decide whether notifyPaused is called.
	 */
	static boolean notifyPausedOnDownload	= false;
	/**
	 * Read by openDownloadUrl after platformRequest to decide whether destroyApp(true) is called.
	 */
	static boolean destroyOnDownload	= false;
	
	//# Pointer to graphics context
    Graphics	graphics;
    
	//# Display dimensions
    int		screenWidth, screenHeight;

    //# Specifies the size of the default font available
    int defaultCharWidth = 0;
    /**
     * Glyph cell height handed to drawRegion in drawGlyph; renderMenu also uses fontSize + 2 as
     * its line spacing.
     */
    int fontSize = 0;
    
    // # vertical offset of text drawn inside the highlighted boxes
    int textYOffset = 0;

    /**
     * Selects which fontImages entry drawGlyph reads: 0 is the plain font and 1 the red copy.
     * renderMenu sets it to 1 only around the presents text and restores it to 0 right after.
     */
    int fontImageIndex = 0;
    /**
     * Size of fontImages; loadStep fills both slots in step 1.
     */
    int fontImageCount = 2;
    
    //# font layout
    int[] charWidths;
    
    //# Y positions of the splash images
    int titleY, subtitleY;
    
    //# coords of arrows and HUD buttons
    int	      leftSpriteX = 0, leftSpriteY = 0, leftSpriteW = 0, leftSpriteH = 0;
    int	     rightSpriteX = 0, rightSpriteY = 0, rightSpriteW = 0, rightSpriteH = 0;
    /**
     * Source rectangles of the pressed arrows, drawn in place of the normal arrows while
     * leftAnimating or rightAnimating is set.
     */
    int   leftSpriteActiveX = 0, leftSpriteActiveY = 0, leftSpriteActiveW = 0, leftSpriteActiveH = 0;
    int  rightSpriteActiveX = 0, rightSpriteActiveY = 0, rightSpriteActiveW = 0, rightSpriteActiveH = 0;
    /**
     * Source rectangles for the soft-key button and the bottom bar that drawSoftKeys places in the
     * lower corners.
     */
    int        softKeyX = 0, softKeyY = 0, softKeyW = 0, softKeyH = 0;
    int      bottomBarX = 0, bottomBarY = 0, bottomBarW = 0, bottomBarH = 0;
    
    /**
     * Recomputed on each blink frame as 8 plus the widest line of the download label, so the red
     * box keeps a 4 pixel margin on each side.
     */
    int measuredBoxWidth = 0;
    /**
     * Height of the red box behind the download label: room for two font rows plus padding, set
     * per resolution in the constructor.
     */
    int boxHeight = 0;
    /**
     * Width and height of the box behind the single-line visit label on the last slide and on the
     * extra slot.
     */
    int subtitleBoxWidth = 0;
    int subtitleBoxHeight = 0;
    
    //# Game URLs
    String[] downloadUrls;
    //# Game titles
    String[] upperTitles;
    //# Misc labels used in UI
    String[] upperLabels;
    //# Ad resource name prefix
    static String adPrefix = null;
    
    /**
     * Loaded in load step 1; every arrow and soft-key sprite is cut from this one image.
     */
    Image	 spriteSheet = null;
    Image[]  fontImages = null;
    /**
     * One splash image per slide, filled in load steps 2 to gameCount + 1 and indexed by
     * currentGame.
     */
    Image[]  splashImages;
    
    //# HUD elements
    static Image newGameBadge = null;

    //# Menu state
    boolean 	initialized;
    /**
     * While true, the left, right and codes 5 and 6 keys toggle selectMode instead of changing
     * slides, and renderMenu holds the arrows still and hides the blinking label.
     */
    boolean 	inputLocked;
    boolean		selectMode;
    /**
     * Set by a left or right key; the pressed arrow sprite is shown until animTicks passes 4.
     */
    boolean     leftAnimating;
    boolean     rightAnimating;
    /**
     * Load step counter; reset to 0 when the menu closes so the next drawFrame call starts loading
     * again from step 0.
     */
    int 		frameCounter;
    /**
     * Key code copied in by drawFrame each frame and handled by the switch at the end of
     * renderMenu.
     */
    int			pendingKeyAction;
    
    /**
     * Number of splash slides. Valid currentGame values run from 0 to gameCount, and the value
     * gameCount is an extra slot with no splash image.
     */
    int 		gameCount = 0;
    int 		currentGame = 0;
    /**
     * Blink state is static, so every instance shares it; renderMenu flips blinkOn each time more
     * than blinkIntervalMs has passed since lastBlinkTime.
     */
    static long lastBlinkTime;
    static boolean blinkOn = false;
    static long blinkIntervalMs = 500;
    /**
     * Fields from here to scrollDirection drive the arrow bobbing: every scrollIntervalMs,
     * scrollPos moves one pixel, and blinkStep counts up to blinkMax before the direction flips.
     */
    long		lastScrollTime;
    int 		blinkStep = 0;
    int 		blinkMax = 5;
    long 		scrollIntervalMs = 50;
    int 		scrollPos = 0;
    int 		scrollDirection = 1;
    /**
     * Counts frames in which a pressed arrow was drawn. When both arrows are pressed it rises by 2
     * per frame.
     */
    int         animTicks = 0;
    
    /**
     * Chooses which lower corner holds the soft-key button and which holds the bottom bar in
     * drawSoftKeys.
     */
    boolean isTopLayout		= true;
    
    //# Pointers to objects constructing aggregated menu
    GloftJ071 		midlet;
    GameScreen 	 	callback;
    
    /**
     * CRC-32 lookup table, filled lazily by initCrcTable on the first updateCrc call.
     */
    long[] crcTable  = new long[256];
	boolean crcTableReady = false;
    
    /**
     * Preconditions: urlKeys needs at least lastGameIndex entries, titles needs lastGameIndex + 2
     * entries, and titles[lastGameIndex + 1] must contain '^', since substring is taken on both
     * sides of it. A width outside 128, 176, 220, 240 and 352 leaves every layout field at 0.
     */
    public SplashMenu( int screenWidth, int screenHeight, GloftJ071 midlet, GameScreen gameScreen, 
    		int lastGameIndex, boolean topLayout, String appName, 
    		String[] urlKeys, String[] titles, String downloadLabel, String visitLabel, String lastUrlKey, String moreLabel, String presentsLabel, int splashLastY, int splashNiceFontY)
	{
    	this.screenWidth 	= screenWidth;
        this.screenHeight 	= screenHeight;
        this.isTopLayout	= topLayout;
        
        this.midlet			= midlet;
        this.callback		= gameScreen;
        
        // For example, lastGameIndex 3 gives four splash slides 0 to 3, plus slot 4, whose link
        // comes from the URL-OPERATOR property.
        this.gameCount = lastGameIndex + 1;
        
        // Keeps any prefix already set by configure or by an earlier instance, because the field
        // is static.
        if( adPrefix == null )
            adPrefix = "ig_ads" + appName;

        System.out.println( "A" );
        // At 352 wide, sprites and font metrics are about twice the 176 set. boxHeight is 10 + 48
        // = 58 and subtitleBoxHeight is 10 + 24 = 34.
        if (screenWidth == 352)
        {
            leftSpriteX = 262;  leftSpriteY = 194;  leftSpriteW = 32;  leftSpriteH = 54;
           rightSpriteX = 296; rightSpriteY = 194; rightSpriteW = 32; rightSpriteH = 52;
           leftSpriteActiveX = 376;  leftSpriteActiveY = 194;  leftSpriteActiveW = 32;  leftSpriteActiveH = 54;
          rightSpriteActiveX = 410; rightSpriteActiveY = 194; rightSpriteActiveW = 32; rightSpriteActiveH = 54;           
              softKeyX = 352;   softKeyY = 194;   softKeyW = 20;   softKeyH = 20;
            bottomBarX = 330; bottomBarY = 216; bottomBarW = 24; bottomBarH = 20;
        
            defaultCharWidth = 14;
            fontSize = 24;

          titleY = 0;
          subtitleY = 0;
          
          boxHeight = 10 + (fontSize << 1 );
          subtitleBoxHeight = 10 + fontSize ;
        
          textYOffset = 2;
        }

        // Sprite coordinates shared by 176, 220 and 240. The blocks that follow set the font
        // metrics separately, so their order does not matter.
        if (screenWidth == 176 || screenWidth == 220 || screenWidth == 240)
        {
            leftSpriteX = 131;  leftSpriteY = 0;  leftSpriteW = 16;  leftSpriteH = 27;
           rightSpriteX = 148; rightSpriteY = 0; rightSpriteW = 16; rightSpriteH = 27;
           leftSpriteActiveX = 188;  leftSpriteActiveY = 0;  leftSpriteActiveW = 16;  leftSpriteActiveH = 27;
          rightSpriteActiveX = 205; rightSpriteActiveY = 0; rightSpriteActiveW = 16; rightSpriteActiveH = 27;           
              softKeyX = 176;   softKeyY = 0;   softKeyW = 10;   softKeyH = 10;
            bottomBarX = 165; bottomBarY = 11; bottomBarW = 12; bottomBarH = 10;            
        }

        if (screenWidth == 176 || screenWidth == 220)
        {
            defaultCharWidth = 7;
            fontSize = 12;

          titleY = 0;
          subtitleY = 0;
          
          // At fontSize 12 this gives a 29 pixel box for two rows and a 17 pixel box for one.
          boxHeight = 5  + (fontSize << 1 );
          subtitleBoxHeight = 5 + fontSize ;
          
          textYOffset = 1;          
        }        
        
        if (screenWidth == 240)
        {
        	defaultCharWidth = 8;
        	fontSize=16;
        	
        	// Shifts the splash image down on taller screens; for example, screenHeight 320 gives
        	// ((320 - 161) >> 1) - 8 = 79 - 8 = 71.
        	titleY = ((screenHeight - 161) >> 1) - 8; 
        	subtitleY = 20;
        
        	boxHeight = 5  + (fontSize << 1 );
        	subtitleBoxHeight = 5 + fontSize ;
        
        	textYOffset = 1;          
        }        
        
        if (screenWidth == 128)
        {
            leftSpriteX = 95;  leftSpriteY = 0;  leftSpriteW = 15;  leftSpriteH = 24;
           rightSpriteX = 110; rightSpriteY = 0; rightSpriteW = 15; rightSpriteH = 24;
           leftSpriteActiveX = 151;  leftSpriteActiveY = 0;  leftSpriteActiveW = 15;  leftSpriteActiveH = 24;
          rightSpriteActiveX = 168; rightSpriteActiveY = 0; rightSpriteActiveW = 15; rightSpriteActiveH = 24;           
              softKeyX = 140;   softKeyY = 1;   softKeyW = 10;   softKeyH = 9;
            bottomBarX = 130; bottomBarY = 12; bottomBarW = 10; bottomBarH = 9;
            
	        defaultCharWidth = 5;
	        fontSize = 9;
	        
	          // Clamped at 0 so short screens keep the image at the top; screenHeight 160 gives
	          // 20.
	          titleY = (screenHeight - 140 > 0) ? screenHeight - 140 : 0 ;
	          subtitleY = 0;
	        
	          boxHeight = 6  + (fontSize << 1 );
	          subtitleBoxHeight = 6 + fontSize;
	          
	          textYOffset = 2;            

        }
        System.out.println( "B" );		
        //# obtain info from JAR manifest
        this.downloadUrls = new String[ gameCount + 1 ];
        
        // Only the first gameCount - 1 entries come from urlKeys. The last game slot uses lastUrlKey
        // as its manifest key, and slot gameCount uses the fixed key URL-OPERATOR. getAppProperty
        // returns null for absent keys, which later code treats as "no link".
        for( int i = 0; i < gameCount -1; i++ )
        {
            this.downloadUrls[ i ] = this.midlet.getAppProperty( "URL-" + urlKeys[ i ] );
        }
        System.out.println( "C" );
        this.downloadUrls[ gameCount -1 ] = this.midlet.getAppProperty( "URL-" + lastUrlKey );
        
        this.downloadUrls[ gameCount ] = this.midlet.getAppProperty( "URL-OPERATOR" );               
        
        System.out.println( "D" );
        
        // Holds gameCount slide titles followed by the two halves of titles[gameCount], split at
        // its first '^'.
        this.upperTitles = new String[ gameCount + 2 ];
        
        for ( int i = 0; i < gameCount; i++)
        	this.upperTitles[ i ] = titles[ i ].toUpperCase();
        System.out.println( "E" );
        
        // For example, "ABC^DEF" stores "ABC" at index gameCount and "DEF" at gameCount + 1.
        int separatorIndex = titles[ gameCount ].indexOf( '^' );
        
        this.upperTitles[ gameCount ] = titles[ gameCount ].substring( 0, separatorIndex ).toUpperCase(); 

        this.upperTitles[ gameCount + 1 ] = titles[ gameCount ].substring( separatorIndex + 1, titles[gameCount].length() ).toUpperCase();
        System.out.println( "G" );
        
        // Index 0 is the download label for splash slides, 1 is the visit label for the last slide
        // and the extra slot, and 2 and 3 are the texts on the last slide.
        this.upperLabels = new String[ 4 ];
        this.upperLabels[ 0 ] = downloadLabel.toUpperCase();
        this.upperLabels[ 1 ] = visitLabel.toUpperCase();
        this.upperLabels[ 2 ] = moreLabel.toUpperCase();
        this.upperLabels[ 3 ] = presentsLabel.toUpperCase();
        
		// Entries stay null until loadStep fills them.
		this.splashImages	= new Image[ gameCount ];   
		this.fontImages = new Image[ fontImageCount ];

		System.out.println( "H" );
		//# Init menu state
        this.initialized = false;
        this.inputLocked = false;
        this.selectMode = true;
        this.frameCounter = 0;       
        // Both timers start now, so the first blink flip and the first arrow step wait a full
        // interval.
        this.lastBlinkTime = System.currentTimeMillis();
        this.lastScrollTime = System.currentTimeMillis();
        System.out.println( "I" );


	}
	
	
    /**
     * Returns true only on the frame the menu closes, after its images are released; every loading
     * frame returns false.
     */
    public final boolean drawFrame(Graphics gfx, int pendingKeyAction)
    {
    	// Stored before loading, because loadStep's drawProgressBar and all render helpers draw
    	// through this.graphics.
    	this.graphics = gfx;
    	
    	if (!this.initialized)
        {
            // Post-increment gives step numbers 0, 1, 2 and so on, and initialized turns true on
            // the frame that handles step gameCount + 2.
            this.initialized = this.loadStep(this.frameCounter++);
            return false;
        }
        else
        {
            // The code is acted on in every frame it is passed, so passing the same nonzero code
            // on two frames repeats the action.
            this.pendingKeyAction = pendingKeyAction;
            boolean done = this.renderMenu();            
            
            // # aggressive memory cleanup
            if( done )
            {
                // Splash images and the width table are dropped before the closing true is
                // returned.
                releaseResources();
                return true;
            }
        }

        return false;
	}
    
    
    // #################################################################
    //  LOADING AND INITIALIZATION
    // #################################################################

    private boolean loadStep(int step)
    {
        //# Show a progress bar
        drawProgressBar( this.graphics, step, this.gameCount + 2 );

        // Step 0 resets the selection and builds charWidths: 100 slots, each given the default
        // width, then overridden per resolution.
        if( step == 0 )
        {
            this.inputLocked  = false;
        	this.currentGame = 0;

            // # glyph width table, indexed by character code - 32
            this.charWidths = new int[ 100 ];
            
            // # for starters, give the default width to all glyphs
            for( int i = 0; i < this.charWidths.length; i++ )
            {
            	this.charWidths[ i ] = this.defaultCharWidth;
            }
                                
            // Slots follow mapCharToGlyph: codes 32 to 90 sit at code - 32 (space at 0, 'A' at
            // 33), and the supported accented capitals at 59 to 84.
            if ( this.screenWidth == 352 )
            {
                this.charWidths[ 0 ] = 6;
                this.charWidths[ 1 ] = 6;
                this.charWidths[ 2 ] = 14;
                this.charWidths[ 7 ] = 6;
                this.charWidths[ 12 ] = 8;
                this.charWidths[ 14 ] = 6;
                this.charWidths[ 26 ] = 6;
                this.charWidths[ 32 ] = 18;
                this.charWidths[ 41 ] = 6;
                this.charWidths[ 61 ] = 8;
                this.charWidths[ 69 ] = 8;
                this.charWidths[ 72 ] = 6;
                this.charWidths[ 79 ] = 10;
                this.charWidths[ 83 ] = 10;
            }
            else if ( this.screenWidth == 176 )
            {
                this.charWidths[ 0 ] = 3;
                this.charWidths[ 1 ] = 3;
                this.charWidths[ 2 ] = 7;
                this.charWidths[ 7 ] = 3;
                this.charWidths[ 12 ] = 4;
                this.charWidths[ 14 ] = 3;
                this.charWidths[ 26 ] = 3;
                this.charWidths[ 41 ] = 3;
                this.charWidths[ 61 ] = 4;
                this.charWidths[ 69 ] = 4;
                this.charWidths[ 72 ] = 3;
                this.charWidths[ 79 ] = 5;
                this.charWidths[ 83 ] = 5;
            }
            
            else if ( this.screenWidth == 220 )
            {
                this.charWidths[ 0 ] = 3;
                this.charWidths[ 1 ] = 3;
                this.charWidths[ 7 ] = 3;
                this.charWidths[ 12 ] = 4;
                this.charWidths[ 14 ] = 3;
                this.charWidths[ 26 ] = 3;
                this.charWidths[ 38 ] = 4;
                this.charWidths[ 41 ] = 3;
                this.charWidths[ 61 ] = 4;
                this.charWidths[ 69 ] = 4;
                this.charWidths[ 72 ] = 3;
                this.charWidths[ 79 ] = 5;
                this.charWidths[ 83 ] = 5;
            }            
            
            else if ( this.screenWidth == 240 )
            {
            	this.charWidths[ 0 ] = 4;
            	this.charWidths[ 1 ] = 3;
            	this.charWidths[ 2 ] = 5;
            	this.charWidths[ 3 ] = 10;
            	this.charWidths[ 4 ] = 7;
            	this.charWidths[ 6 ] = 10;
            	this.charWidths[ 7 ] = 3;
            	this.charWidths[ 8 ] = 5;
            	this.charWidths[ 9 ] = 5;
            	this.charWidths[ 10 ] = 7;
            	this.charWidths[ 11 ] = 9;
            	this.charWidths[ 12 ] = 3;
            	this.charWidths[ 13 ] = 5;
            	this.charWidths[ 14 ] = 3;
            	this.charWidths[ 15 ] = 6;
            	this.charWidths[ 17 ] = 5;
            	this.charWidths[ 26 ] = 3;
            	this.charWidths[ 27 ] = 3;
            	this.charWidths[ 31 ] = 7;
            	this.charWidths[ 32 ] = 13;
            	this.charWidths[ 33 ] = 11;
            	this.charWidths[ 35 ] = 9;
            	this.charWidths[ 36 ] = 9;
            	this.charWidths[ 39 ] = 10;
            	this.charWidths[ 41 ] = 3;
            	this.charWidths[ 42 ] = 7;
            	this.charWidths[ 43 ] = 10;
            	this.charWidths[ 45 ] = 11;
            	this.charWidths[ 46 ] = 9;
            	this.charWidths[ 47 ] = 10;
            	this.charWidths[ 48 ] = 9;
            	this.charWidths[ 49 ] = 10;
            	this.charWidths[ 50 ] = 9;
            	this.charWidths[ 51 ] = 9;
            	this.charWidths[ 52 ] = 9;
            	this.charWidths[ 53 ] = 9;
            	this.charWidths[ 54 ] = 11;
            	this.charWidths[ 55 ] = 15;
            	this.charWidths[ 56 ] = 9;
            	this.charWidths[ 57 ] = 9;
            	this.charWidths[ 58 ] = 9;
            	this.charWidths[ 59 ] = 11;
            	this.charWidths[ 60 ] = 11;
            	this.charWidths[ 61 ] = 4;
            	this.charWidths[ 62 ] = 9;
            	this.charWidths[ 63 ] = 9;
            	this.charWidths[ 64 ] = 11;
            	this.charWidths[ 65 ] = 10;
            	this.charWidths[ 66 ] = 9;
            	this.charWidths[ 67 ] = 11;
            	this.charWidths[ 68 ] = 10;
            	this.charWidths[ 69 ] = 4;
            	this.charWidths[ 70 ] = 9;
            	this.charWidths[ 71 ] = 9;
            	this.charWidths[ 72 ] = 3;
            	this.charWidths[ 73 ] = 8;
            	this.charWidths[ 74 ] = 9;
            	this.charWidths[ 75 ] = 9;
            	this.charWidths[ 76 ] = 9;
            	this.charWidths[ 77 ] = 11;
            	this.charWidths[ 78 ] = 9;
            	this.charWidths[ 79 ] = 4;
            	this.charWidths[ 80 ] = 10;
            	this.charWidths[ 81 ] = 9;
            	this.charWidths[ 82 ] = 9;
            	this.charWidths[ 83 ] = 5;
            	this.charWidths[ 84 ] = 11;
            }            
            
            else if ( this.screenWidth == 128 )
            {
            	this.charWidths[ 0 ] = 3;
            	this.charWidths[ 1 ] = 3;
            	this.charWidths[ 3 ] = 7;
            	this.charWidths[ 6 ] = 7;
            	this.charWidths[ 7 ] = 3;
            	
            	this.charWidths[ 8 ] = 4;
            	this.charWidths[ 9 ] = 4;
            	this.charWidths[ 10 ] = 7;
            	
            	this.charWidths[ 12 ] = 3;            	
            	
            	this.charWidths[ 14 ] = 3;
            	
            	this.charWidths[ 32 ] = 9;
            	
            	this.charWidths[ 41 ] = 3;            	
            	
            	this.charWidths[ 45 ] = 7;
            	
            	this.charWidths[ 49 ] = 6;
            	
            	this.charWidths[ 55 ] = 7;

            	this.charWidths[ 61 ] = 4;
            	
            	this.charWidths[ 69 ] = 4;
            	
            	this.charWidths[ 72 ] = 3;
            	
            	this.charWidths[ 74 ] = 6;
            	
            	this.charWidths[ 79 ] = 3;
            }
        }
        
        //# Load fonts and Sprites
        if( step == 1 )
        {
        	try
        	{
        		// Step 1 loads the sprite sheet and font. An exception anywhere in the try block
        		// skips the rest of it.
        		this.spriteSheet = Image.createImage("/ig_spr");

        		InputStream stream = getClass().getResourceAsStream( "/ig_fonts" );

        		//# temp array holding the raw png data
        		byte[] datArray = new byte[ stream.available() ];
        		// The buffer is sized by available() and filled by one read. fontImages[0] must be
        		// decoded before recolorPng, because recolorPng rewrites datArray in place.
        		stream.read( datArray );

        		// # make a plain copy of the font image
        		this.fontImages[0] = Image.createImage( datArray, 0, datArray.length);

        		// # create a colored copy of the font, red color
        		this.fontImages[1] = recolorPng( datArray, 0, 0xff0000 );
        			       
        		stream.close();

        		// The raw PNG bytes go out of scope here, so collection can reclaim them before
        		// the splash images load.
        		System.gc();
        	}
        	catch ( Exception e )
        	{
        		// A failure is only logged; loading goes on, and the affected images stay null.
        		System.out.println( "Exception loading sprites: " + e );
        	}            
        }       
        
        //# Load BG splash image (eg. ig_1)
        if( step > 1 &&  step < (2 + this.gameCount) )
        {
        	try
        	{
        		// Steps 2 to gameCount + 1 load resources "/ig_0" to "/ig_" + (gameCount - 1);
        		// step 2, for example, fills splashImages[0].
        		this.splashImages[ step - 2 ] = Image.createImage("/ig_" + Integer.toString( step - 2 ) );
        	}
        	catch ( Exception e )
        	{
        		// A missing splash is logged and its slot left null; loading still moves to the
        		// next step.
        		System.out.println( "Exception loading games splash: /ig_" + Integer.toString( step - 2 ) + " Exception: " + e );
        	}
        }

        //# Evaluate loadstate
        if( step == this.gameCount + 2)
        {
            // With gameCount 4, steps 0 to 6 run, and this returns true on the seventh frame.
            return true;
        }
        else
        {
            return false;
        }
    }               

    // #################################################################
    //  RENDERING
    // #################################################################

    private boolean renderMenu()
    {
    	//# cropper
    	this.graphics.setColor( 0x000000 );
   		// Resets the clip and blacks out the whole screen, since earlier frames may have left a
   		// smaller clip.
   		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // clearScreen covers a fixed 176 by 220 area and is skipped only on the last slide.
        if( this.currentGame != this.gameCount - 1 )
        {
        	clearScreen(this.graphics);
        }

        // The label blinks at about 2 Hz: it flips once more than 500 ms have passed since the
        // last flip.
        if( System.currentTimeMillis() - lastBlinkTime > this.blinkIntervalMs )
        {
            // # inverse swapping every 'interval' miliseconds to create SELECT blinking
        	this.blinkOn = !this.blinkOn;
        	this.lastBlinkTime = System.currentTimeMillis();
        }

        // Every 50 ms scrollPos moves one pixel. With blinkMax 5 it climbs from 0 to 5, flips
        // direction, then falls back to 0, so the arrows bob about 5 pixels.
        if ( System.currentTimeMillis() - lastScrollTime > this.scrollIntervalMs )
        {
            if( this.scrollDirection == 1 )
            {
                if( this.blinkStep < this.blinkMax  )
                {
                	this.blinkStep++;
                	this.scrollPos++;
                }
                else
                {
                    // # reset step to 0 and change scroll direction
                	this.blinkStep = 0;
                	this.scrollDirection = -1;
                }
            }

            // Checked after the first block on purpose: on a tick where the direction flips to -1,
            // this block runs in the same tick. For example, at scrollPos 5 that tick resets
            // blinkStep and then takes scrollPos to 4.
            if( this.scrollDirection == -1 )
            {
                if( this.blinkStep < this.blinkMax  )
                {
                	this.blinkStep++;
                	this.scrollPos--;
                }
                else
                {
                    // # reset step to 0 and change scroll direction
                	this.blinkStep = 0;
                	this.scrollDirection = 1;
                }
            }
            this.lastScrollTime = System.currentTimeMillis();
        }
        
        // A locked menu holds the arrows at the screen edge and hides the blinking box.
        if ( this.inputLocked == true )
        {
            this.scrollPos = 0;
            this.blinkOn = false;
            this.blinkStep = 0;
            this.scrollDirection = 1;
        }

        // # draw the main SPLASH BG
        if( this.currentGame < this.gameCount - 1 )
        {
        	// Anchor 17 is HCENTER | TOP, so the splash is centered horizontally at titleY.
        	this.graphics.drawImage( this.splashImages[ this.currentGame ], this.screenWidth >> 1 , titleY , 17  ) ;
                        
        	// wrapText inserts '^' breaks so each line fits within 25 pixels less than the screen
        	// width.
        	String line = this.wrapText( this.upperTitles[ this.currentGame ], this.screenWidth - 25 );
            
            // # count expected lines of text
            int expectedLines = 1;
                        
            for( int i = 0; i < line.length(); i++ )
                if( line.charAt( i ) == '^'  )
                    expectedLines++;
            
            // Places the text block just above the bottom edge. At 220 high with fontSize 12 and
            // two lines, y = 220 - 2 * 14 - 8 = 184.
            drawMultilineText(  this.graphics, line, this.screenWidth >> 1, this.screenHeight - expectedLines * (fontSize + 2) - 8, (fontSize+2), 1 );                            
        }
        else if( this.currentGame == this.gameCount - 1 )
        {
        	// The last slide stacks three texts: upperLabels[2], then upperLabels[3] in red, then
        	// the title. expectedLines starts at 2 to count the first line of the first two texts.
        	this.graphics.drawImage( this.splashImages[ this.currentGame ], this.screenWidth >> 1 , this.subtitleY , 17 );
            // Keeps the wrapped text clear of both arrows; at 176 wide the width is 176 - 2 * (5 +
            // 16) = 134.
            String line = this.wrapText( this.upperLabels[ 3 ], this.screenWidth - 2 * (this.blinkMax + this.rightSpriteW) );
            // # count expected lines of text
            int expectedLines = 2;
            
            for( int i = 0; i < line.length(); i++ )
                if( line.charAt( i ) == '^'  )
                    expectedLines++;
                        
            // The line count of the first two texts is saved before title lines are added, because
            // it sets how far below the base the title starts.
            int expectedPresentsLines = expectedLines;
            
            for (int i = 0; i < upperTitles[ currentGame ].length(); i++)
                if( this.upperTitles[ currentGame ].charAt( i ) == '^'  )
                    expectedLines++;

            // The stacked block is centered vertically, pushed down 20 pixels, and this first text
            // sits one line above that base.
            drawMultilineText(  this.graphics, this.upperLabels[ 2 ], this.screenWidth >> 1, ( ( this.screenHeight - expectedLines * (fontSize+2) ) >> 1 ) + 20 - (fontSize+2), (fontSize+2), 1 );
            
            // # change font to red and render more lines of text
            fontImageIndex = 1;
            drawMultilineText(  this.graphics, line, this.screenWidth >> 1, ( ( this.screenHeight - expectedLines * (fontSize+2) ) >> 1 ) + 20 , (fontSize+2), 1 );
            // Restored at once so every later text, including the label boxes, draws with the
            // plain font.
            fontImageIndex = 0;
            // The title starts expectedPresentsLines - 1 lines below the base. With a one-line red
            // text that is one line down, right under it.
            drawMultilineText(  this.graphics, this.upperTitles[ currentGame ],  this.screenWidth >> 1, ( ( this.screenHeight - expectedLines * (fontSize+2) ) >> 1 ) + 20 + (expectedPresentsLines - 1) * (fontSize+2), (fontSize+2), 1 );            
        }
        else
        {
            // Slot gameCount has no splash image. It draws two static GameScreen background images
            // inside a fixed 176 by 220 area, the second clipped to the band from y 88 to 176.
            this.graphics.setClip( 0, 0, 176, 220 );
            this.graphics.drawImage( GameScreen.backgroundImages[ 0 ], 0, 0, 0 );
            
            this.graphics.setClip( 0, 88, 176, 88 );
            this.graphics.drawImage( GameScreen.backgroundImages[ 1 ],  0, 0, 0 );
            
            this.graphics.setClip( 0, 0, 176, 220 );
        }

        // # draw the blinking download label
        if( this.blinkOn == true )
        {
        	// The box is filled in red, and the label inside is drawn with whichever font image is
        	// current.
        	this.graphics.setColor( 0xFF0000 );
        	this.graphics.setClip( 0, 0, this.screenWidth, this.screenHeight );
            
            if (this.currentGame < this.gameCount - 1)
            {
                // Only a link longer than six characters counts here, so a short or missing
                // property shows no box.
                if( this.downloadUrls[currentGame] != null && this.downloadUrls[ currentGame ].length() > 6 )
                {
                    // For "DOWNLOAD" at 176 wide, eight glyphs of 7 pixels give 56, so the box is
                    // 64 wide and starts at x = (176 - 64) >> 1 = 56.
                    this.measuredBoxWidth = 8 + maxLineWidth( upperLabels[ 0 ] );
                    this.graphics.fillRect( ( this.screenWidth - this.measuredBoxWidth ) >> 1, ( this.screenHeight - this.boxHeight ) >> 1, this.measuredBoxWidth, this.boxHeight );
                    drawMultilineText(  this.graphics, this.upperLabels[ 0 ], this.screenWidth >> 1, ( ( this.screenHeight - this.boxHeight ) >> 1 ) + this.textYOffset, this.fontSize, 1 );                                    
                }
            }
            
            else if( this.currentGame == this.gameCount - 1 )
            {
                if( this.downloadUrls[currentGame] != null && this.downloadUrls[ currentGame ].length() > 6 )
                {
                    // The visit label sits in a one-line box near the bottom edge, with a 20 pixel
                    // margin at 352 wide and 10 pixels otherwise.
                    this.subtitleBoxWidth = 8 + measureWidth( upperLabels[ 1 ] );
                    
                    if( this.screenWidth == 352)
                    {
                    	this.graphics.fillRect( ( this.screenWidth - this.subtitleBoxWidth ) >> 1, this.screenHeight - ( this.subtitleBoxHeight + 20 ), this.subtitleBoxWidth, this.subtitleBoxHeight);
                    	drawAlignedText(  this.graphics, this.upperLabels[ 1 ], this.screenWidth >> 1, this.screenHeight - ( this.subtitleBoxHeight + 20 ) + this.textYOffset, 1 );
                    }
                    else
                    {
                    	this.graphics.fillRect( ( this.screenWidth - this.subtitleBoxWidth ) >> 1, this.screenHeight - ( this.subtitleBoxHeight + 10 ), this.subtitleBoxWidth, this.subtitleBoxHeight);
                    	drawAlignedText(  this.graphics, this.upperLabels[ 1 ], this.screenWidth >> 1, this.screenHeight - ( this.subtitleBoxHeight + 10 ) + this.textYOffset, 1 );
                    }
                }
            }
            else
            {
                if( this.downloadUrls[currentGame] != null && this.downloadUrls[ currentGame ].length() > 6 )
                {
                    this.subtitleBoxWidth = 8 + measureWidth( this.upperLabels[ 1 ] );

                    if( this.screenWidth == 352 )
                    {
                    	this.graphics.fillRect( ( this.screenWidth - this.subtitleBoxWidth ) >> 1, this.screenHeight - ( this.subtitleBoxHeight + 20 ), this.subtitleBoxWidth, this.subtitleBoxHeight );
                    	drawAlignedText(  this.graphics, this.upperLabels[ 1 ], this.screenWidth >> 1, this.screenHeight - ( this.subtitleBoxHeight + 20 ) + this.textYOffset, 1 );
                    }
                    else
                    {
                    	this.graphics.fillRect( ( this.screenWidth - this.subtitleBoxWidth ) >> 1, this.screenHeight - ( this.subtitleBoxHeight + 10 ), this.subtitleBoxWidth, this.subtitleBoxHeight );
                    	drawAlignedText(  this.graphics, this.upperLabels[ 1 ], this.screenWidth >> 1, this.screenHeight - ( this.subtitleBoxHeight + 10 ) + this.textYOffset, 1 );
                    }
                }
            }            
        }
                   

        //# draw left scroller         
        if( !this.leftAnimating )
        {
        	// Anchor 20 is TOP | LEFT; the left arrow sits at x = scrollPos, centered vertically.
        	this.graphics.drawRegion( this.spriteSheet, this.leftSpriteX, this.leftSpriteY, this.leftSpriteW, this.leftSpriteH, 0, this.scrollPos, ( this.screenHeight - this.leftSpriteH ) >> 1, 20);
        }                            
        else
        {
        	this.graphics.drawRegion( this.spriteSheet, this.leftSpriteActiveX, this.leftSpriteActiveY, this.leftSpriteActiveW, this.leftSpriteActiveH, 0, this.scrollPos, ( this.screenHeight - this.leftSpriteActiveH ) >> 1, 20);
        	this.animTicks++;
        }
        
        //# draw right scroller
        if( !this.rightAnimating )
        {
        	// Anchor 24 is TOP | RIGHT, so the right arrow's right edge is at screenWidth -
        	// scrollPos and it mirrors the left arrow's motion.
        	this.graphics.drawRegion( this.spriteSheet, this.rightSpriteX, this.rightSpriteY, this.rightSpriteW, this.rightSpriteH, 0, this.screenWidth - this.scrollPos , ( this.screenHeight - this.rightSpriteH ) >> 1, 24);
        }                            
        else
        { 
        	this.graphics.drawRegion( this.spriteSheet, this.rightSpriteActiveX, this.rightSpriteActiveY, this.rightSpriteActiveW, this.rightSpriteActiveH, 0, this.screenWidth - this.scrollPos, ( this.screenHeight - this.rightSpriteActiveH ) >> 1, 24);
            this.animTicks++;
        }
        
        // A single pressed arrow stays highlighted for five frames; if both are pressed, animTicks
        // rises twice as fast.
        if( this.animTicks > 4 )
        {
            this.leftAnimating = false;
            this.rightAnimating = false;
            this.animTicks = 0;
        }
        
        if( SplashMenu.showHud )
        {
            // soft keys
            drawSoftKeys();
        }
                
        //# Handle pending keyevents
        switch ( this.pendingKeyAction )
        {
            // Code 2 closes the menu. Resetting initialized and frameCounter makes any later
            // drawFrame reload from step 0, and returning true makes drawFrame release resources.
            case ( 2 ):
            	this.initialized = false;
            	this.frameCounter = 0;
            	this.selectMode = true;
            	// # destroy menu 
            	return true;
		
            // Code 4 moves right and wraps from slot gameCount back to 0. The last slide is
            // skipped when its link is missing or shorter than six characters; with gameCount 4,
            // slide 2 then goes straight to slot 4.
            case ( 4 ):
                if (inputLocked == true)
                {
                	
                	this.selectMode = !this.selectMode;
                }
                else
                {
                	this.rightAnimating = true;
                	// # move right
                	this.currentGame = this.currentGame < this.gameCount ? this.currentGame + 1 : 0 ;
                
                	if (this.currentGame == this.gameCount - 1 && (this.downloadUrls[ currentGame ] == null || this.downloadUrls[ currentGame ].length() < 6 ))
                		this.currentGame++;
                }
                break;

            // Code 3 moves left and wraps from 0 to slot gameCount, skipping the last slide under
            // the same link test as moving right.
            case ( 3 ):                	                
                if( this.inputLocked == true )
                {
                	this.selectMode = !this.selectMode;
                }
                else
                {
                	this.leftAnimating = true;
                	// # move left
                	this.currentGame = this.currentGame > 0 ? this.currentGame - 1 : this.gameCount ;                                		
                
                	if( this.currentGame == this.gameCount - 1 && ( this.downloadUrls[ currentGame ] == null || this.downloadUrls[ currentGame ].length() < 6 ))
                		this.currentGame--;
                }
                break;
                
            //# select current entry
            case ( 1 ):   
                // When currentGame is 4, this sets splashDone and state on the GameScreen and
                // returns without opening a link or closing the menu.
                if( this.currentGame == 4 )
                {
                    this.callback.splashDone = true;
                    this.callback.state = 4;
                    return false;
                }
                
                System.out.println( "_currentGame: " + this.currentGame );
                	
                // Code 1 opens the current slot's link only if it is longer than six characters.
                if( this.downloadUrls[ currentGame ] != null && this.downloadUrls[ currentGame ].length() > 6 )
                    openDownloadUrl(currentGame);
                break;

            // Codes 5 and 6 matter only while input is locked, where they toggle selectMode.
            case ( 5 ):
                if( this.inputLocked == true )
                	this.selectMode = !this.selectMode;
                break;
                
            case ( 6 ):
                if ( this.inputLocked == true )
                	this.selectMode = !this.selectMode;                
                break;
                
            // Any other code, including 0, changes nothing.
            default:                                 	
        	break; 
        }

        return false;                            
    }
    
    
    /**
     * The soft-key button appears only when the current slot has a usable link or input is locked,
     * because && binds tighter than ||. The bottom bar is drawn every time drawSoftKeys runs.
     */
    private void drawSoftKeys()
    {    

        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT: in the top layout the button goes
        // bottom-left and the bar bottom-right, and the other layout swaps them.
        if( this.isTopLayout )
        {
            //  # draw NEW button and bottom bar
            if (this.downloadUrls[this.currentGame] != null && this.downloadUrls[ currentGame ].length() > 6 || this.inputLocked)
            {
            	this.graphics.drawRegion( this.spriteSheet, this.softKeyX, this.softKeyY, this.softKeyW, this.softKeyH, 0, 0, this.screenHeight, 36 );
            }
            this.graphics.drawRegion( this.spriteSheet, this.bottomBarX, this.bottomBarY, this.bottomBarW, this.bottomBarH, 0, this.screenWidth , this.screenHeight , 40 );
        }
        else
        {
        	
        	if (this.downloadUrls[this.currentGame] != null && this.downloadUrls[ currentGame ].length() > 6 || this.inputLocked)
            {
        		this.graphics.drawRegion( this.spriteSheet, this.softKeyX, this.softKeyY, this.softKeyW, this.softKeyH, 0, this.screenWidth , this.screenHeight , 40);
            }
            // # draw bottom bar
            this.graphics.drawRegion( this.spriteSheet, this.bottomBarX, this.bottomBarY, this.bottomBarW, this.bottomBarH, 0, 0, this.screenHeight, 36 );
        }
    }
    
    
    // #################################################################
    //  UTILITIES
    // #################################################################
    private static int mapCharToGlyph(int chr)
    {
        // Maps a character code to a glyph slot shared by charWidths and the font sheet. Codes
        // below 91 map to code - 32 (for example 'A', 65, maps to 33), and the listed accented
        // capitals map to 59 to 84.
        int index = chr;

        if (index < 91)
            return index - 32;

        // # accented Latin-1 characters
        if( index == 193 ) return 59; // Á
        if( index == 211 ) return 60; // Ó
        if( index == 205 ) return 61; // Í
        if( index == 201 ) return 62; // É
        if( index == 218 ) return 63; // Ú
        if( index == 196 ) return 64; // Ä
        if( index == 214 ) return 65; // Ö
        if( index == 220 ) return 66; // Ü

        if( index == 192 ) return 67; // À
        if( index == 210 ) return 68; // Ò
        if( index == 204 ) return 69; // Ì
        if( index == 200 ) return 70; // È
        if( index == 217 ) return 71; // Ù
        if( index == 161 ) return 72; // ¡
        if( index == 191 ) return 73; // ¿
        if( index == 223 ) return 74; // ß

        if( index == 199 ) return 75; // Ç
        if( index == 209 ) return 76; // Ñ

        if( index == 194 ) return 77; // Â
        if( index == 202 ) return 78; // Ê
        if( index == 206 ) return 79; // Î
        if( index == 212 ) return 80; // Ô
        if( index == 219 ) return 81; // Û
        if( index == 203 ) return 82; // Ë
        if( index == 207 ) return 83; // Ï
        if( index == 195 ) return 84; // Ã

        // Codes outside both ranges are returned unchanged.
        return index;
    }

    /**
     * Sums glyph widths and skips '^', '\r' and '\n'. A multi-line string therefore measures as
     * the width of all its lines end to end; "AB" at 176 wide measures 14.
     */
    private int measureWidth( String str )
    {
        int width = 0;
        for(int i = 0; i < str.length(); i++)
        {
        	if (
        		( str.charAt(i) =='^' ) || 
        		(str.charAt(i) == '\r') || 
        		(str.charAt(i) == '\n')
        		)
        	{
        		continue;
        	}
            width += this.charWidths[ mapCharToGlyph(str.charAt(i)) ];
        }
        return width;
    }
    
    
    /**
     * Splits the string at each existing '^', passes each piece through wrapLine with the same
     * width, and concatenates the results.
     */
    private String wrapText( String str, int width )
    {
        int separatorIndex = str.indexOf( '^' );

        if( separatorIndex >= 0 )
        {
            // Holds the positions of the '^' characters in order, and j counts them. The array is
            // sized to the string length, so every position fits.
            int[] arr = new int[ str.length() ];
            int j = 0;

            for( int i = 0; i < str.length(); i++ )
            {
                if( str.charAt( i ) == '^' )
                {
                    arr[ j++ ] = i;
                }
            }

            String result = wrapLine( str.substring( 0, arr[ 0 ] ), width );

            for( int i = 1; i < j; i++ )
            {
                result = result + wrapLine( str.substring( arr[ i - 1 ] + 1, arr[ i ] ), width);
            }
            result = result + wrapLine( str.substring( arr[ j - 1 ] + 1, str.length() ), width);

            return result;
        }
        else
        {
            return wrapLine( str, width );
        }
    }

    /**
     * Greedy word wrap that returns str with '^' in place of the space before each word that would
     * overflow. At 176 wide and width 30, "AB CD EF" becomes "AB^CD^EF", since each word is 14
     * wide and each space 3.
     */
    private String wrapLine( String str, int width )
    {
        int index = 0;
        int step = 1;

        int expectedWidth = 0;

        String word_temp, line = "";

        // # if string fits properly don't wrap it
        expectedWidth = measureWidth( str );

        // A string narrower than width, or one with no space after its first character, is
        // returned unchanged.
        if (expectedWidth < width)
        {
            return str;
        }

        // # find where first word ends
        if( ( index = str.indexOf( ' ' ) ) > 0 )
        {
            word_temp = str.substring( 0, index );
            expectedWidth = measureWidth( word_temp );

            // # while word is still found
            while( step > 0 )
            {
                line += word_temp;

                // # get next word
                word_temp = str.substring( index, str.length() );
                // step is the distance from the current space to the next one, or 0 when no space
                // follows, which ends the loop after the last word.
                step = word_temp.substring( 1, word_temp.length() ).indexOf( ' ' ) + 1;

                // # next word including its leading space
                if( step > 0 )
                {
                    word_temp = str.substring( index, index + step );
                }

                // # accumulate width
                expectedWidth = expectedWidth + measureWidth( word_temp );

                // # add new line break
                if( expectedWidth > width )
                {
                    // On overflow the word's leading space becomes '^', and the running width
                    // restarts at the width of that word alone.
                    word_temp = "^" + word_temp.substring( 1, word_temp.length() );
                    expectedWidth = measureWidth( word_temp.substring( 1, word_temp.length() ) );
                }

                if( step <= 0 )
                {
                    // # append the last word
                    line = line + word_temp;
                }

                // # jump
                index += step;
            }
        }
        else
        {
            line = str;
        }

        return line;
    }

    /**
     * Draws each '^'-separated line at the same x and moves down lineSpacing per line; the final
     * piece is drawn after the loop.
     */
    private void drawMultilineText(Graphics g, String str, int x, int y, int lineSpacing, int anchor)
    {
        int	 index = 0; 
        String left = null;

        while( ( index = str.indexOf( '^' ) ) > 0 )
        {
        	
            left = str.substring( 0, index );
            drawAlignedText( g, left, x, y, anchor );

            str = str.substring( index + 1, str.length() );
            index = str.indexOf( '^' );
            y += lineSpacing;
        }

        drawAlignedText( g, str, x, y, anchor);
    }

    /**
     * Returns the widest line of a '^'-separated string, so a box sized from it fits every line.
     */
    private int maxLineWidth( String str )
    {
        int index = 0;

        String left = null;

        int maxWidth = 0;

        while( ( index = str.indexOf( '^' ) ) > 0 )
        {
        	
            left = str.substring( 0, index  );

            if( measureWidth( left ) > maxWidth )
            {
                maxWidth = measureWidth( left );
            }

            str = str.substring( index + 1, str.length() );
        }

        if( measureWidth( str ) > maxWidth )
        {
            maxWidth = measureWidth( str );
        }

        return maxWidth;
    }

    /**
     * Anchor values follow MIDP Graphics: 4 is LEFT, 1 is HCENTER and 8 is RIGHT, and any other
     * value falls through with no offset. Centered text 56 wide at x = 88 starts at 60.
     */
    private void drawAlignedText(Graphics g, String str, int x, int y, int anchor)
    {
        int width = 0;
        int xOffset = 0;

        width = measureWidth( str );

    

        switch( anchor )
        {
            case 4:
                xOffset = 0;
                break;

                // # centered anchor
            case 1:
                xOffset = -(width >> 1);
                break;

                // # right-aligned anchor
            case 8:
                xOffset = -width;
                break;
        }

        int cursorX = x + xOffset;

        for( int i = 0; i < str.length(); i++ )
        {
        	if (
	        	( str.charAt( i ) == '^' ) || 
	        	(str.charAt( i ) == '\r') || 
	        	(str.charAt( i ) == '\n')
	        	)
	        	{
	        		continue;
	        	}
        	
            drawGlyph( g, str.charAt( i ), cursorX, y );
            // The cursor moves by each glyph's own width, which gives proportional spacing that
            // matches measureWidth.
            cursorX += this.charWidths[ mapCharToGlyph( str.charAt( i ) ) ];
        }
    }

    /**
     * The font sheet holds 16 glyphs per row in 32 pixel cells at 352 wide and 16 pixel cells
     * otherwise. 'A' (slot 33) is read from column 1, row 2, at (16, 32) on the 16 pixel grid.
     */
    private void drawGlyph(Graphics g, int chr, int x, int y )
    {
        int index = mapCharToGlyph( chr );
        
        if( this.screenWidth == 352)
        	g.drawRegion( this.fontImages[ this.fontImageIndex ], ( index % 16 ) * 32, ( index >> 4 ) * 32, this.charWidths[ index ], this.fontSize, 0, x, y, 20 );
        else
        	g.drawRegion( this.fontImages[ this.fontImageIndex ], ( index % 16 ) * 16, ( index >> 4 ) * 16, this.charWidths[ index ], this.fontSize, 0, x, y, 20 );
    }

    /**
     * Fills a fixed 176 by 220 area from the origin, whatever screenWidth and screenHeight are.
     */
    private static void clearScreen( Graphics g )
    {
    	g.setColor( 0x000000 );
    	g.fillRect( 0, 0, 176, 220 );                
    }

    /**
     * Asks the platform to handle the link, then pauses or destroys the MIDlet according to the
     * static flags. An exception from any of these calls is logged and the menu keeps running.
     */
    private void openDownloadUrl( int index )
    {
        try
        {
        	
        	this.midlet.platformRequest( this.downloadUrls[ index ] );            
        
        	if( SplashMenu.notifyPausedOnDownload == true)
        		this.midlet.notifyPaused();
        	
        	if( SplashMenu.destroyOnDownload == true)
        		this.midlet.destroyApp( true );            
        }
        catch( Exception e )
        {
            System.out.println( "Cannot start download..." );
        }
    }

    // #################################################################
    //  RESOURCE MANAGEMENT (LOADING AND FREEING)
    // #################################################################
    
    private void releaseResources()
    {
        // # ensure release of whatever remains in memory
        this.charWidths = null;
        // The badge is static, so clearing it affects every instance; configure loads it again
        // only while it is null.
        SplashMenu.newGameBadge = null;
        
        for( int i = 0; i < this.gameCount; i++ ) 
            this.splashImages[i] = null;

        System.gc();
    }
        
    /**
     * The outline is half the screen wide, starts a quarter in and sits two thirds down. The fill
     * grows with itemIndex; at 176 wide with gameCount 4, step 3 of 6 fills 88 * 3 / 6 = 44
     * pixels.
     */
    private void drawProgressBar( Graphics g, int itemIndex, int itemCount )
    {
    	SplashMenu.clearScreen( g );
    	
    	g.setColor( 0xffffff );
    	g.drawRect( this.screenWidth >> 2, (2 * this.screenHeight) / 3, this.screenWidth >> 1, 10);
    	g.fillRect( this.screenWidth >> 2, (2 * this.screenHeight) / 3, ((this.screenWidth >> 1) * itemIndex) / itemCount, 10);
    }

	 /**
	  * Static setup meant to run before a menu is built: it overwrites adPrefix and the three
	  * flags every time it is called.
	  */
	 public static void configure( String appName, boolean showHudOn, boolean notifyPausedOnDownloadOn, boolean destroyOnDownloadOn, boolean newGameBadgeExists )
	 {	
		SplashMenu.adPrefix  = "ig_ads" + appName;
		
		SplashMenu.showHud						= showHudOn;
		SplashMenu.notifyPausedOnDownload 		= notifyPausedOnDownloadOn;
		SplashMenu.destroyOnDownload 			= destroyOnDownloadOn;
		
        //# load the new game badge once, if requested
        if( newGameBadgeExists == true && SplashMenu.newGameBadge == null)
        {
        	try
	    	{
        		// A missing "/ig_new" resource is swallowed, which leaves the badge null.
        		SplashMenu.newGameBadge = Image.createImage( "/ig_new" );	    		        	
	    	}
	    	catch( Exception e )
	    	{}         	
        }
	 }
    
	
    /**
     * Recolors one PNG palette entry in place and decodes the result. It finds the PLTE chunk
     * type, reads the big-endian chunk length from the four bytes before it, writes the new RGB,
     * recomputes the chunk CRC and creates an Image from the patched bytes.
     */
    private Image recolorPng( byte[] imageData, int paletteIndex, int color )
    {
    	int offset = 0;
		
    	// # find palette chunkType (PLTE)
    	for( int i = 0; offset == 0 && i < imageData.length; i++ )
    	{
    		if( 
    			(imageData[ i ] & 0xFF) == 0x50 &&
    			(imageData[ i + 1 ] & 0xFF) == 0x4c &&
    			(imageData[ i + 2 ] & 0xFF) == 0x54 &&
    			(imageData[ i + 3 ] & 0xFF) == 0x45
    		)
    		{
    			// offset points at the first type byte. Once it is nonzero the loop condition
    			// stops the scan.
    			offset = i;
    		}
    	}
    	
    	// # find chunklength
		int length = 	(imageData[ offset - 4 ] << 24 	&	0xff000000 ) + 
						(imageData[ offset - 3 ] << 16	& 	0x00ff0000 ) + 
						(imageData[ offset - 2 ] << 8 	& 	0x0000ff00 ) + 
						(imageData[ offset - 1 ] << 0 	& 	0x000000ff );
		
		// # set the palette entry at paletteIndex to the given color
		imageData[ offset + 4 + 3 * paletteIndex     ] = (byte) ( ( color & 0xff0000 ) >> 16 );
		// Palette entries are three bytes each (R, G, B) starting right after the type, so entry n
		// begins at offset + 4 + 3n. Entry 0 with 0xff0000 becomes 0xFF, 0x00, 0x00.
		imageData[ offset + 4 + 3 * paletteIndex + 1 ] = (byte) ( ( color & 0x00ff00 ) >> 8  );
		imageData[ offset + 4 + 3 * paletteIndex + 2 ] = (byte) ( ( color & 0x0000ff )       );
		
		// # reconstruct whole chunk to calculate checksums
		byte[] pngChunk = new byte[ length + 4 ];
		
		// copy new CHUNK into array to calculate checksum
		System.arraycopy( imageData, offset, pngChunk, 0, length + 4 );
    	
		// # generate the CRC32 over chunk type and chunk data
		long crc = computeCrc( pngChunk, pngChunk.length );
		
		// # Correcting checksums (MSB order)
		imageData[ offset + 4 + length     ] = (byte) ( ( crc & 0xFF000000 ) >> 24 );
		// The CRC covers the type and data (length + 4 bytes) and is stored big-endian right after
		// the data, at offset + 4 + length.
		imageData[ offset + 4 + length + 1 ] = (byte) ( ( crc & 0x00FF0000 ) >> 16 );
		imageData[ offset + 4 + length + 2 ] = (byte) ( ( crc & 0x0000FF00 ) >> 8  );
		imageData[ offset + 4 + length + 3 ] = (byte) ( ( crc & 0x000000FF ) >> 0  );
				
		// Decodes from the patched buffer, so the caller's array now holds the recolored PNG too.
		return Image.createImage( imageData, 0, imageData.length );		
    }
    
    /**
     * Builds the byte-wise CRC-32 table used by PNG, with the reflected polynomial 0xEDB88320:
     * each entry is its index shifted right eight times, XORing in the polynomial whenever a 1 bit
     * drops out.
     */
    private void initCrcTable()
    {
		for( int i = 0; i < 256; i++ )
		{
			long c = i;

			for( int j = 0; j < 8; j++ )
			{
				if ( (c & 0x1) == 1 )
					c = 0xedb88320L ^ ( c >> 1 );
				else
					c = c >> 1;
			}

			crcTable[ i ] = c;
		}

		crcTableReady = true;
	}

	/**
	 * Table-driven CRC update over the first len bytes of buf, building the table on the first
	 * call.
	 */
	private long updateCrc( long crc, byte[] buf, int len )
	{
		long c = crc;

		if ( !crcTableReady )
			initCrcTable();

		for( int i = 0; i < len; i++ )
			c = crcTable[ (int) ( c ^ buf[ i ] ) & 0xff ] ^ ( c >> 8 );

		return c;
	}	

	private long computeCrc( byte[] buf, int len )
	{
		// Starts from all ones and inverts the result, as PNG's CRC-32 requires.
		return updateCrc( 0xffffffffL, buf, len ) ^ 0xffffffffL;
	}    
}
