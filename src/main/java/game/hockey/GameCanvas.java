/*
 * Drives the whole game from a single canvas. run() repaints about every 90 ms, and each paint()
 * dispatches on screenState to loading, intro, menu, gameplay, status, detail and splash screens.
 * Screens change only through enterScreen, which also resets the per-screen frameCounter that
 * every screen uses to time its animation. Nearly all state is static and shared with other
 * classes of the game, so calls must come from the paint thread. paint() drops re-entrant calls
 * through the painting flag. The gameplay screen runs a fixed order each frame: timer, world,
 * camera, view, sprites, HUD, hints and layers.
 */
package game.hockey;

import SellaNia.GloftJ071;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main canvas: game loop, screen state machine and frame rendering.
public final class GameCanvas extends Canvas implements Runnable {
   static {
      Font.getDefaultFont().getHeight();
   }

   /**
    * Output of toIso and fromIso, which both overwrite isoX and isoY, so read these right after
    * the call.
    */
   public static int isoX = 0;
   public static int isoY = 0;
   /**
    * Cleared only by shutdown(); run() then leaves its loop and tears down the launcher.
    */
   private static boolean gameLoopActive = true;
   /**
    * Counts paints on screen 4, so GameData.pauseUntil is compared against it in frames, not
    * milliseconds.
    */
   public static long elapsedTime = 0L;
   public static long repaintCount = 0L;
   /**
    * Current screen id, set only through enterScreen so that frameCounter is reset with it.
    */
   public static int screenState = 1;
   /**
    * Frames painted since the last enterScreen, incremented once at the end of each paint().
    */
   public static int frameCounter = 0;
   public static boolean isActive = true;
   private static Graphics screenGraphics;
   public static boolean drawingWorld = false;
   /**
    * Milliseconds accumulated across consecutive screen-4 paints; passing 60000 triggers
    * shutdown().
    */
   static long pauseElapsed = 0L;
   static long lastPaintTime = 0L;
   static long frameTime = 0L;
   /**
    * True when the previous paint was on screen 4, so time spent on other screens is never added
    * to pauseElapsed.
    */
   static boolean inGameplay = false;
   /**
    * Re-entry guard: a paint() that arrives while another is still running is dropped.
    */
   static boolean painting = false;
   private static boolean dirty2 = false;
   public static String[] strings;
   static int detailLevel = 0;
   static byte[][] cupBytes;
   static int[][] charMap;
   static int[] cupWidths;
   static int[] cupShifts;
   static int[] bufferRows;
   static int[][] palette;
   public static byte[][] boardCells;
   private static int cursorRow;
   private static int cursorCol;
   private static int curRow;
   private static int maxCol;
   private static int[] buffer = new int[4];
   public static int screenState2;
   public static int mode3 = 101;
   private static int menuState;
   private static int pendingPiece;
   private static int gameMode;
   private static int variant = 0;
   public static int scrollOffset = 0;
   private static Image tileImage;
   private static Image arrowImage;
   private static Image barImage;
   private static Image arrowImage2;
   private static Image fontImage;
   private static Image backImage;
   private static Image barFillImage;
   private static Image backgroundImage;
   private static Image cursorImage;
   private static Image arrowImage3;
   private static Image backImage2;
   private static Image bannerImage;
   private static Image highlightImage;
   private static Image headerImage;
   private static Image backgroundImage2;
   private static Image[] splashImages = new Image[2];
   private static Image cursorImage2;
   private static Image[] glyphImages = new Image[16];
   static Graphics backBuffer;
   static Graphics barFillGraphics;
   static Graphics iconGraphics;
   public static int level = 0;
   private static boolean pendingReturn = false;
   private static int lastState2 = 101;
   private static int cursorBase;
   private static int cursor;
   private static int levelIndex = 1;
   private static int savedCursorTemp = 1;
   private static int selectionCount = 0;
   private static int[] iconIndexes = new int[2];
   static int dragIndex = -1;
   static boolean compactMode;
   static int scrollX2 = 0;
   static int animFrame2 = 0;
   static int scrollY2;
   public static byte[] tileData = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
   public static boolean dirty = false;
   public static byte[] orderList = new byte[]{-1, -1, -1, -1, -1, -1};
   public static int baseCount = 3;
   public static int totalCount = GameCanvas.baseCount;
   private static int statusY = 0;
   private static int scrollX = 0;
   private static int textWidth = 0;
   private static String scrollText;
   public static int listTop2 = 0;
   public static Image logoImage;
   public static int highlightFlag = 0;
   private static boolean imagesLoaded = true;
   private static boolean pendingRefresh = false;
   static byte[][][] gridData;
   /**
    * Three distinct level picks made when screen 6 is entered.
    */
   private static int[] levelIndices = new int[3];
   public static int animStep = 0;
   public static int scrollStep = 0;
   public static int slideX2 = 0;
   public static int maxItems = 0;
   private static int panelBottom;
   public static final int[] stripeColors = new int[]{748054, 2327587};
   public static int animFrame3 = 0;
   public static int[] polyX = new int[5];
   public static int[] polyY = new int[5];
   public static byte buttonState = 0;
   public static int score = 0;
   public static int pulse = 0;
   public static int moveCount = 0;
   public static int glowColor = 16755370;
   public static short[][] pointTable;
   public static int cycleCount = 5;
   public static short[][] angleTable;
   private static boolean hasPlayed = false;
   private static boolean hardMode = false;
   private static boolean humanFirst = false;
   private static int difficulty = 0;
   public static int currentSetting;
   private static int settingIndex = 2;
   private static int leftWeight = 5;
   private static int rightWeight = 5;
   public static String[] hints = new String[2];
   public static boolean busy = false;
   private static int hasSavedGame = 0;
   public static int cursorX = 0;
   public static int cursorY = 0;
   private static final Font smallFont = Font.getFont(64, 0, 8);
   private static boolean needsRedraw = false;
   public static int nextScreen = 56;
   public static int offsetX = 8;
   private static int pendingX = -4;
   private static int pendingY = 8;
   public static int mode;
   public static long elapsedMillis;
   private static long lastTickMillis;
   public static int elapsedMinutes;
   public static int alpha;
   public static int lastSecondsShown;
   public static int counter;
   private static boolean blink;
   private static int keyA;
   private static int keyB;
   protected static int cameraX;
   protected static int cameraY;
   private static int velocityX;
   private static int velocityY;
   private static int followMode;
   private static boolean forceSnap;
   private static MidletHost followTarget;
   private static boolean targetIsActor;
   private static int targetX;
   private static int targetY;
   private static int stepX;
   private static int stepY;
   private static int stepCount;
   private static int startX;
   private static int startY;
   public static boolean cameraAtTarget;
   private static byte[] dataBlock;
   private static Image backBuffer2;
   private static Graphics backGraphics;
   private static Image smallImage;
   private static Image largeImage;
   private static boolean firstDraw;
   private static int dirtyLeft;
   private static int dirtyTop;
   private static int dirtyRight;
   private static int dirtyBottom;
   static long nextCameraTime = 0L;
   static final short[] cameraPresets = new short[]{
      779,
      229,
      796,
      229,
      827,
      214,
      606,
      679,
      620,
      713,
      639,
      727,
      670,
      726,
      702,
      746,
      717,
      743,
      766,
      760,
      829,
      774,
      996,
      758,
      2276,
      346,
      2211,
      247,
      2165,
      232,
      2148,
      215,
      2084,
      199,
      2067,
      200,
      1701,
      86,
      1684,
      71,
      1651,
      55,
      1605,
      39,
      1587,
      39,
      1526,
      8,
      123,
      455,
      91,
      456,
      91,
      520,
      106,
      553,
      140,
      553,
      174,
      569,
      190,
      567,
      237,
      601
   };
   /**
    * Parallel per-particle arrays, with index i in each describing the same particle among 60.
    */
   static final short[] particleX = new short[60];
   static final short[] particleY = new short[60];
   static final byte[] particleFallSpeed = new byte[60];
   static final byte[] particleDriftSpeed = new byte[60];
   static int bonus = 0;
   static int lastState = 0;
   static final int[] particleColors = new int[60];
   private static int spawnCounter;
   static boolean specialMode = false;
   public static boolean overlayVisible = false;
   private static boolean skipHud = true;
   public static String caption = null;
   public static int barX = 6;
   public static int barY = 172;
   public static int barMiddle = 92;
   public static int barTop = 18;
   public static int barRight = 88;
   public static int barBottom = 80;
   public static int barWidth = 30;
   public static int barHeight = 238;
   private static int barFrame = 0;
   private static int barPhase = 0;
   public static long idleStart = 0L;
   public static boolean logging = false;
   private static boolean overlayActive = true;
   public static boolean overlayOn = true;
   private static boolean hintsOn = true;
   static byte[][] lineSpacingTable;
   static final byte[] lineSpacing = new byte[]{10, 5};
   static final byte[] letterSpacing = new byte[]{0, 1};
   static final byte[] spaceWidth = new byte[]{6, 3};
   static final byte[] clipHeight = new byte[]{3, 3};
   static final byte[] clipWidth = new byte[]{11, 4};
   static final byte[] charOrder = new byte[]{65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78};
   static final byte[] accentOffset = new byte[]{0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3};
   static final boolean[] accentFlags = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true};
   public static int barFill = 0;
   public static int barPos = 0;
   public static boolean barDirection = true;
   public static int barMin = 8;
   public static int barY2 = 184;
   public static boolean barVisible = false;
   private static short[] ringBuffer;
   public static int queueHead;
   public static int queueTail;
   public static int replayHead;
   public static boolean queueWrapped;
   private static short[] eventBuffer = new short[228];
   private static int queueLength;
   public static boolean replaying = true;
   public static boolean replayFlag = false;
   private static int replayDepth = 0;
   private static long[] keyTimes = new long[14];
   private static long[] keyDurations = new long[14];
   private static int hideTick = 0;
   private static int keysHeld = 0;
   private static int keysReleased = 0;
   private static int keysPrev = 0;
   public static int playerCount;
   public static int activeColor = 0;
   public static int highlightColor = 0;
   public static int fontSize = 0;
   public static int dragStartX = 0;
   private static boolean radarToggle;
   private static Random random = new Random();
   public static int dragStartY = 365;
   public static int cursorX2 = 0;
   public static byte[] stateBytes;
   public static int cursorY2 = 10;
   public static int boardWidth = 0;
   public static int boardHeight = 1;
   public static int marginY = 2;
   public static int colorCount = 3;
   public static int pendingState = 4;
   public static int timeLeft = 5;
   public static int lastPressed = 6;
   public static int cursorSlot = 7;
   public static int cardIndex = 8;
   public static int selectedCard = 9;
   public static short[][] hitCounts = new short[2][cursorY2];
   private static byte[] commandQueue = new byte[500];
   static byte[] dataBlob;
   private static String[] labels = new String[72];
   static String[] playerNames = new String[2];
   public static String[][] cellNames = new String[2][16];
   public static String[] labelNames = new String[11];
   public static byte[][] cellFlags = new byte[2][4];
   public static byte[] cellData = new byte[320];
   private static byte[] paletteIndex = new byte[2];
   private static boolean soundEnabled;
   private static Player[] players;
   private static int currentPlayer;
   public static int moveX2;
   public static int moveY2 = 0;
   public static int moveCount2;
   private static final byte[] speedSteps = new byte[]{3, 5, 7, 10, 20};
   private static int levelDurationMillis = 300000;
   private static boolean showHints = true;
   private static boolean showMoves = true;
   public static final byte[] blobData = new byte[693];
   private static byte[][] cellState = new byte[32][7];
   private static byte[] rowFlags = new byte[32];
   private static final byte[] rowOffsets = new byte[]{0, 16, 24, 28, 30};
   static final short[] powersOfTwo = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
   private static byte[] tileFlags = new byte[32];
   private static byte[] symbolPool = new byte[56];
   private static int animCounterA = 0;
   private static int animCounterB = 0;
   private static int animCounterC = 0;
   private static byte[] cellBuffer = new byte[64];
   private static int pendingSteps = 0;
   private static byte defaultResult = 0;
   private static boolean hasAlternate;
   private static int boardSize = 0;
   private static int groupIndex = 0;
   private static int boardMode = 0;
   private static int variant2 = 0;
   private static int roundType;
   private static int bitmask = 16777215;
   private static boolean aiEnabled;
   private static int pauseTimer = 0;
   private static byte[][] latinSquare;
   private static byte[] rankOrder;
   private static int finishFlag = 0;
   private static int chosenIndex = 0;
   public static int levelIndex3 = 0;
   private static byte[] winCounts = new byte[236];
   private static byte[] choiceLog = new byte[14];
   private static int cheatStep;
   private static boolean cheatEnabled;
   private static boolean debugMenuOpen;
   private static boolean hidden;
   private static boolean wasHidden;

   /**
    * soundEnabled is copied from GloftJ071.busy once here and later decides whether screen 8 shows
    * its banner. initParticles runs before the first paint can use the particle arrays.
    */
   public GameCanvas() {
      soundEnabled = GloftJ071.busy;
      this.setFullScreenMode(true);
      initParticles();
   }

   /**
    * Projects world coordinates to screen space with fixed-point factors, where the sum is shifted
    * right by 8 after the per-term shifts, giving about a 1/65536 scale. z is subtracted before
    * the final shift, so it moves the point up by z/256 pixels. Example: toIso(0,0,0) gives isoX
    * 1175 and isoY 408.
    */
   public static void toIso(int x, int y, int z) {
      isoX = 1175 + ((y * 310 >> 8) + (x * 325 >> 8) >> 8);
      isoY = 408 + ((y * 103 >> 8) + (x * -108 >> 8) - z >> 8);
   }

   /**
    * Inverts toIso for z equal to 0 using the inverse 2x2 matrix. -66955 is the determinant, from
    * 310*-108 minus 325*103. The result is 256 times smaller than the coordinates toIso takes.
    * Example: fromIso(1175,408) gives 0,0.
    */
   public static void fromIso(int x, int y) {
      isoX = ((y - 408) * 310 - (x - 1175) * 103 << 8) / -66955;
      isoY = ((x - 1175) * -108 - (y - 408) * 325 << 8) / -66955;
   }

   @Override
   public final void run() {
      // Starting at 0 lets the first frame paint without waiting.
      long lastFrame = 0L;

      while (gameLoopActive) {
         // While hidden the loop only yields, so no repaint is issued and frameCounter does not
         // advance.
         if (hidden) {
            Thread.yield();
         } else {
            // wait until 90 ms have passed since the last frame (no wait on screen 5)
            do {
               Thread.yield();
            } while (System.currentTimeMillis() >= lastFrame
               && System.currentTimeMillis() < 90L + lastFrame
               && screenState != 5);

            // The timestamp is taken before painting, so paint time counts toward the 90 ms period
            // instead of adding to it.
            lastFrame = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint() returns, so frames never overlap and
            // repaintCount counts finished frames.
            this.serviceRepaints();
            ++repaintCount;
         }
      }

      // Reached only after shutdown() clears gameLoopActive.
      GameLauncher.shutdown();
      GameLauncher.instance = null;
   }

   /**
    * Errors while stopping audio are ignored so that the loop flag is always cleared.
    */
   private static void shutdown() {
      try {
         stopPlayer();
      } catch (Exception ignored) {
      }

      gameLoopActive = false;
   }

   /**
    * Every screen change restarts frameCounter at 0, and the frame-timed logic of each screen
    * depends on that reset.
    */
   public static void enterScreen(int screenId) {
      screenState = screenId;
      frameCounter = 0;
      if (screenId == 6) {
         // fill levelIndices with three distinct picks, never 13
         int count = 0;
         while (count < 3) {
            while (true) {
               int pick;
               // pickKey(0, 17) supplies a candidate; 13 is rejected and drawn again.
               if ((pick = pickKey(0, 17)) == 13) {
                  continue;
               }
               int k;
               // Scans the picks made so far; reaching k == count means the candidate is new.
               for (k = 0; k < count && levelIndices[k] != pick; k++) {
               }
               if (k == count) {
                  levelIndices[count] = pick;
                  count++;
                  break;
               }
            }
         }
      }
   }

   /**
    * Resets the clip to the full 176x220 screen first, because earlier drawing may have narrowed
    * it.
    */
   private static final void fillScreen(int color) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(color);
      screenGraphics.fillRect(0, 0, 176, 220);
   }

   @Override
   protected final void paint(Graphics graphics) {
      boolean playing;
      // Play time is tracked only on screen 4. Two paints at 1000 and 1090 ms add 90 to
      // pauseElapsed, but only if the previous paint was also on screen 4.
      if (screenState == 4) {
         frameTime = System.currentTimeMillis();
         if (inGameplay) {
            pauseElapsed += frameTime - lastPaintTime;
            if (pauseElapsed > 60000L) {
               shutdown();
            }
         }

         lastPaintTime = frameTime;
         playing = true;
      } else {
         playing = false;
      }

      inGameplay = playing;
      if (!painting) {
         painting = true;
         // Stored before anything else, because fillScreen and the draw helpers use screenGraphics
         // rather than the parameter.
         screenGraphics = graphics;
         refreshLayout();
         switch (screenState) {
            case 1:
               fillScreen(0);
               // The first loading frame is only cleared, so loading starts on frame 1 with a
               // visible progress bar.
               if (frameCounter == 0) {
                  break;
               }

               drawProgressBar(58, 150, 60, frameCounter, 31);
               loadStep();
               break;
            case 2:
               updateIntro();
               break;
            case 3:
               // The menu pass runs for a single frame before gameplay begins.
               updateMenu();
               enterScreen(4);
               break;
            case 4:
               ++elapsedTime;
               // While the debug menu is open it replaces the whole gameplay frame.
               if (cheatEnabled) {
                  handleDebugMenu();
                  if (debugMenuOpen) {
                     break;
                  }
               }

               // The back key is ignored in match states 101, 102 and 9 and in state 1 phase 0.
               // Otherwise it leaves the match: when playerCount is 6, levels below 2 return to
               // screen 3 and higher levels finish the match and pause. Any other playerCount goes
               // to screen 2, with setScreen(3) and busy set.
               if (wasKeyPressed(8192)
                  && GameData.matchState != 101
                  && GameData.matchState != 102
                  && GameData.matchState != 9
                  && (GameData.matchState != 1 || GameData.matchPhase != 0)) {
                  if (playerCount == 6) {
                     GameData.paused = false;
                     if (level < 2) {
                        playerCount = 0;
                        enterScreen(3);
                     } else {
                        finishMatch();
                        mode3 = 131;
                        GameData.paused = true;
                     }
                  } else {
                     enterScreen(2);
                     setScreen(3);
                     busy = true;
                  }
               }

               if (playerCount == 6 && !GameData.paused && wasKeyPressed(4096)) {
                  GameData.paused = true;
               }

               if (!GameData.paused && playerCount == 6 && (GameData.matchState == 0 || GameData.matchState == 2 && GameData.matchPhase == 3 || GameData.matchState == 1)) {
                  GameData.checkPause();
               }

               // A paused frame redraws view, sprites and title but skips the timer, world and
               // camera updates, so the match stays frozen. Key 256 resumes it only once
               // elapsedTime has passed GameData.pauseUntil.
               if (GameData.paused && screenState != 5) {
                  if (elapsedTime > GameData.pauseUntil && wasKeyPressed(256)) {
                     GameData.paused = false;
                  }

                  renderView(cameraX, cameraY);
                  drawSprites();
                  drawTitle();
                  break;
               }

               // The order matters: the timer and world advance before the camera follows, and the
               // view is rendered at the updated camera position.
               updateTimer();
               updateWorld();
               updateCamera(false);
               renderView(cameraX, cameraY);
               // drawingWorld is true only during this drawSprites call, which lets sprite code
               // tell in-play drawing from paused drawing.
               drawingWorld = true;
               drawSprites();
               drawingWorld = false;
               drawHud();
               // Hints are drawn only when enabled, outside mode 99, and when playerCount is
               // neither 2 nor 6. The match must also be in state 0 (with playerCount not 5), in
               // states 1 to 7 at phase 4, or in state 8 at phase 7.
               if (hintsOn
                  && mode != 99
                  && (GameData.matchState == 0 && playerCount != 5
                     || GameData.matchState <= 7 && GameData.matchState > 0 && GameData.matchPhase == 4
                     || GameData.matchState == 8 && GameData.matchPhase == 7)
                  && playerCount != 2
                  && playerCount != 6) {
                  drawHints();
               }

               // The map layers are drawn over the sprites and HUD. The top layer is skipped in
               // match state 8 or when overlayOn is off.
               if (GameData.matchState == 0 || GameData.matchState == 1 || GameData.matchState == 2 || GameData.matchPhase > 3 || GameData.eventId >= 10010) {
                  MidletHost.mainLayer.draw(graphics, cameraX, cameraY, Sprite.frameData);
                  if (overlayOn && GameData.matchState != 8) {
                     MidletHost.topLayer.draw(graphics, cameraX, cameraY, GameData.markerFrame);
                  }
               }

               drawDebug();
               break;
            case 5:
               loadMenuResources();
               drawStatusPanel();
               break;
            case 6:
               runPhase();
               drawDetailPanel();
               break;
            case 8:
               fillScreen(0);
               graphics.drawImage(tileImage, 0, 0, 0);
               // Without sound the banner is skipped: frameCounter jumps to 92, becomes 93 at the
               // end of this paint, and the prompt appears on the next frame.
               if (frameCounter == 1 && !soundEnabled) {
                  frameCounter = 92;
               }

               if (soundEnabled) {
                  // banner slides in, stays, then slides out
                  int boxY = 230;
                  // Frames 1 to 23 move the box from y 220 up to 198, frames 24 to 69 hold it at
                  // 197, and frames 70 to 92 move it from 198 back to 220. Later frames leave it
                  // at 230, below the 220-pixel screen.
                  if (frameCounter - 1 < 23) {
                     boxY = 220 - (frameCounter - 1);
                  } else if (frameCounter - 1 < 69) {
                     boxY = 197;
                  } else if (frameCounter - 1 < 92) {
                     boxY = 197 + (frameCounter - 69);
                  }

                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(26396);
                  graphics.fillRect(21, boxY + 1, 134, 21);
                  drawFrame(20, boxY, 136, 23);
                  drawWrappedText(strings[146], 88, boxY + 4, 9, 1, 1, 0, -1);
               }

               if (frameCounter > 92) {
                  // The prompt is visible for 5 frames out of every 10, which makes it blink.
                  if (frameCounter % 10 < 5) {
                     drawText(graphics, strings[182], 88, 204, 1, 1, 0);
                  }

                  if (wasKeyPressed(256)) {
                     enterScreen(2);
                     setScreen(mode3);
                     // The splash image is released and memory collected before the next
                     // background is created. Any failure is swallowed, leaving backgroundImage2
                     // unchanged.
                     tileImage = null;
                     System.gc();

                     try {
                        Thread.sleep(200L);
                        backgroundImage2 = Image.createImage(strings[305]);
                     } catch (Exception ignored) {
                     }
                  }
               }
               break;
            case 9:
               // Setting GloftJ071.restarting here stops the midlet update and overlay drawing at
               // the end of this and later paints.
               enterScreen(8);
               playSound(12);
               isActive = false;
               GloftJ071.restarting = true;
               break;
            default:
               break;
         }

         // Incremented after the switch, so a screen entered during this frame starts its next
         // frame at 1.
         ++frameCounter;
         if (busy) {
            // While busy, all 11 players of both teams gain one tick per frame whatever screen is
            // shown.
            for (int i = 0; i < 11; ++i) {
               GameData.homeTeam.players[i].ticks++;
               GameData.awayTeam.players[i].ticks++;
            }
         }

         if (!GloftJ071.restarting) {
            GameLauncher.midlet.update(frameCounter);
            graphics.drawImage(GameLauncher.midlet.getImage(), 0, 0, 0);
         }

         painting = false;
      }
   }

   // Loading screen: odd frames load one resource group, even frames collect garbage.
   private static void loadStep() {
      // paint() calls this only when frameCounter is not 0, and each value runs once, since
      // frameCounter advances one per frame.
      try {
         if ((frameCounter & 1) != 0) {
            new StringBuffer().append(frameCounter).append(" begin: ").toString();
         }

         // Loading is spread over frames 1 to 13, with one group per odd frame, so each frame
         // stays short enough to paint the progress bar.
         switch (frameCounter) {
            case 1:
               initLevel();
               break;
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            // Even frames and any unlisted value only collect garbage and sleep 200 ms, freeing
            // memory from the previous group before the next one loads.
            default:
               System.gc();
               Thread.sleep(200L);
               break;
            case 3:
               loadDataFiles();
               break;
            case 5:
               // Holds exactly the 977 bytes read from the table resource before section 3 is
               // parsed from it.
               byte[] tableData = new byte[977];
               readResource("/RF06/array.bin", tableData);
               loadTableSection(tableData, 3);
               loadSounds();
               break;
            case 7:
               resetTallies();
               break;
            case 9:
               tileImage = Image.createImage(strings[338]);
               logoImage = Image.createImage("/RF06/menu_font_mini_copyright.PNG");
               break;
            case 11:
               // bufferRows and palette are scratch space used only while the four glyph images
               // are unpacked, then dropped so the memory can be reclaimed.
               bufferRows = new int[4290];
               palette = new int[4][256];
               glyphImages[0] = loadPackedImage(strings[316], 0);
               glyphImages[4] = loadPackedImage(strings[317], 0);
               glyphImages[8] = loadPackedImage(strings[318], 0);
               glyphImages[12] = loadPackedImage(strings[319], 0);
               bufferRows = null;
               palette = (int[][])null;
               break;
            case 13:
               // Ends loading. enterScreen resets frameCounter to 0, and paint() then raises it to
               // 1 for screen 5.
               enterScreen(5);
         }

         if ((frameCounter & 1) != 0) {
            new StringBuffer().append(frameCounter).append(" end: ").toString();
         }
      } catch (Exception ex) {
         // A failing step is only printed; the next frame still runs the next step.
         ex.printStackTrace();
      }
   }

}
