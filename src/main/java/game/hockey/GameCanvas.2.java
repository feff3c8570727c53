/*
 * Loads and frees the game's images, tables and sprites in small steps spread over successive
 * frames. loadMenuResources and loadGameImages each run one step per call, picked by the shared
 * frameCounter, and both begin by calling releaseResources so that menu and match assets are never
 * held at the same time. Packed images are decoded by loadPackedImage through the shared static
 * palette and rgbData buffers, which the caller allocates at a size large enough beforehand and
 * may drop afterwards. loadData parses one binary file into strings, a key block and sprite data
 * in a fixed order, and loadTableSection splits another blob into frame, coordinate and short
 * tables.
 */
package game.hockey;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameCanvas extends Canvas implements Runnable {
   /**
    * Read by loadPackedImage: on screen 5 existing palette rows are reused instead of reallocated,
    * and on screens 5 and 6 the palette is kept after decoding.
    */
   public static int currentScreenIndex = 1;
   /**
    * Step selector for both loaders; only odd values do work, and the caller must advance it
    * between calls.
    */
   public static int frameCounter = 0;
   static long lastFrameTime;
   private static boolean portrait;
   public static String[] strings;
   static int detailLevel;
   static byte[][] cupPixels;
   static int[][] cupPalettes;
   static int[] cupPaletteSizes;
   static int[] cupShifts;
   /**
    * Output buffer for decoded pixels, shared by every loadPackedImage call; its length must cover
    * width times height of each image decoded while it is allocated.
    */
   static int[] rgbData;
   static int[][] palette;
   public static byte[][] goalPlayerCoordinates;
   private static int[] tempValues;
   public static int nextScreen;
   private static Image mainMenuBackgroundImage;
   private static Image loadingBarImage;
   private static Image smilesImage;
   private static Image stripImage;
   private static Image progressBarImage;
   private static Image arrowtImage;
   private static Image starsImage;
   private static Image spinnerImage;
   private static Image starsImageSmall;
   private static Image gameOverImage;
   private static Image scoreRankImage;
   private static Image scoreboardImage;
   private static Image[] logoImages;
   private static Image achievementImage;
   private static Image[] playerImages;
   static Graphics stripGraphics;
   static Graphics progressBarGraphics;
   static Graphics bufferGraphics;
   public static int matchState;
   /**
    * Decides whether menu loading builds the scoreboard image and which screen it ends on.
    */
   private static boolean repainted;
   static byte[][][] frameData;
   public static short[][] shortTable;
   public static short[][] secondShortTable;
   public static boolean loadingResources;
   public static int ownFormation;
   public static int enemyFormation;
   private static int keyA;
   private static int keyB;
   private static byte[] dataBlock;
   private static Image smallCursorImage;
   private static Graphics smallCursorGraphics;
   private static Image goalImage;
   private static Image goalImage2;
   static int auxValue;
   static byte[][] extraByteTable;
   public static int selectedIndex;
   private static short[] shortBuffer;
   public static int pauseCountdown;
   public static int playerCount;
   static byte[] zipResources;
   public static int lastPlayerIndex;

   /**
    * Performs one step of the menu loading sequence per call. Odd counters from 1 to 31 each do a
    * slice of work, while even and other values run garbage collection and sleep 200 ms so memory
    * is reclaimed between heavy loads. Any exception is printed and that step is simply passed.
    */
   private static void loadMenuResources() {
      try {
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" loadMenuRes begin: ").toString();
         switch (frameCounter) {
            case 1:
               // Frees match assets first so menu images are decoded into as much free memory as
               // possible.
               releaseResources();
               break;
            case 3:
               if (!repainted) {
                  scoreboardImage = Image.createImage(strings[305]);
               }
               break;
            case 5:
               // Seven cup slots match the index loadPackedImage derives from the digit after
               // "cup" in a path, where '1' maps to slot 0 and '7' to slot 6.
               palette = new int[4][256];
               cupPixels = new byte[7][];
               cupPalettes = new int[7][];
               cupShifts = new int[7];
               cupPaletteSizes = new int[7];
               break;
            case 7:
               loadDatabase();
               break;
            case 9:
               logoImages[0] = Image.createImage(strings[306]);
               logoImages[1] = Image.createImage(strings[307]);
               break;
            case 11:
               // One 9620-int buffer serves every packed image decoded in steps 11 to 23, so each
               // of those images must fit in it.
               rgbData = new int[9620];
               playerImages[1] = loadPackedImage(strings[316], 1);
               playerImages[2] = loadPackedImage(strings[316], 2);
               smilesImage = loadPackedImage(strings[315], 0);
               scoreRankImage = loadPackedImage(strings[328], 0);
               break;
            case 13:
               achievementImage = loadPackedImage(strings[329], 0);
               break;
            case 15:
               playerImages[5] = loadPackedImage(strings[317], 1);
               playerImages[6] = loadPackedImage(strings[317], 2);
               playerImages[7] = loadPackedImage(strings[317], 3);
               loadingBarImage = loadPackedImage(strings[320], 0);
               break;
            case 17:
               playerImages[9] = loadPackedImage(strings[318], 1);
               playerImages[10] = loadPackedImage(strings[318], 2);
               playerImages[13] = loadPackedImage(strings[319], 1);
               playerImages[14] = loadPackedImage(strings[319], 2);
               playerImages[15] = loadPackedImage(strings[319], 3);
               break;
            case 19:
               starsImage = loadPackedImage(strings[325], 0);
               break;
            case 21:
               arrowtImage = loadPackedImage(strings[321], 0);
               // In landscape the break ends the step here; in portrait control falls through into
               // case 23, so the game-over image is also decoded in this same step.
               if (!portrait) {
                  break;
               }
            case 23:
               gameOverImage = loadPackedImage(strings[327], 0);
               break;
            case 25:
               // All packed images of this sequence are built by now, so the decode buffers are
               // dropped; any later decode must allocate rgbData again.
               palette = null;
               rgbData = null;
               break;
            case 27: {
               // The whole table blob is read at once; sections 0, 1, 2 and 4 are parsed, and
               // section 3 is skipped, so extraByteTable keeps whatever it already held.
               byte[] data = new byte[977];
               readResource("/RF06/array.bin", data);
               for (int i = 0; i < 5; i++)
                  if (i != 3)
                     loadTableSection(data, i);

               break;
            }
            case 29:
               playerCount = 0;
               loadMusic();
               break;
            case 31:
               loadingResources = false;
               // The flag is cleared only on this path, so the next menu load will create the
               // scoreboard image again.
               if (repainted) {
                  switchToScreen(9);
                  repainted = false;
                  System.gc();
               } else {
                  switchToScreen(2);
                  showScreen(nextScreen);
               }
               break;
            default:
               System.gc();
               Thread.sleep(200);
               break;
         }
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" end: ").toString();
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Drops every menu and match image, table and buffer reference so the collector can reclaim
    * them, then forces collection and waits 200 ms. Only slots of logoImages, playerImages and
    * Sprite2.images are cleared, not the arrays, so those arrays must already exist. Until a
    * loader runs again, all of these fields are null.
    */
   private static void releaseResources() {
      try {
         // Освобождаем все изображения по одному
         achievementImage = null;
         scoreboardImage = null;
         playerImages[15] = null;
         playerImages[14] = null;
         playerImages[13] = null;
         playerImages[10] = null;
         playerImages[9] = null;
         playerImages[7] = null;
         playerImages[6] = null;
         playerImages[5] = null;
         playerImages[2] = null;
         playerImages[1] = null;
         mainMenuBackgroundImage = null;
         cupPixels = null;
         cupPalettes = null;
         cupPaletteSizes = null;
         cupShifts = null;

         logoImages[1] = null;
         logoImages[0] = null;

         Sprite2.images[2] = null;
         Sprite2.images[4] = null;

         goalPlayerCoordinates = null;
         shortTable = null;
         secondShortTable = null;

         arrowtImage = null;
         loadingBarImage = null;
         smilesImage = null;
         scoreRankImage = null;
         gameOverImage = null;
         starsImageSmall = null;
         spinnerImage = null;
         starsImage = null;

         bufferGraphics = null;
         progressBarImage = null;
         stripImage = null;
         rgbData = null;

         smallCursorImage = null;
         smallCursorGraphics = null;
         goalImage = null;
         goalImage2 = null;

         stripImage = null;
         stripGraphics = null;
         progressBarImage = null;
         progressBarGraphics = null;
         zipResources = null;
         shortBuffer = null;

         System.gc();
         Thread.sleep(200);
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Match-side counterpart of loadMenuResources, using the same odd-step scheme up to 43. Step 1
    * builds icons before everything is freed and music stops, and the last step loads formations
    * and switches to screen 3.
    */
   private static void loadGameImages() {
      try {
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" begin: ").toString();
         switch (frameCounter) {
            case 1:
               buildIcons();
               releaseResources();
               stopMusic();
               break;
            case 3:
               createBackgroundImage();
               break;
            case 5:
               goalImage2 = Image.createImage(strings[309]);
               break;
            case 7:
               Sprite2.images[4] = Image.createImage("/RF06/goal_new.png");
               break;
            case 9:
               // A blank mutable 80 by 128 image that steps 11 and 13 compose from two packed
               // halves.
               goalImage = Image.createImage(80, 128);
               break;
            case 11: {
               // Each goal half must fit in 5200 ints, because the buffer is sized once for both
               // steps 11 and 13.
               rgbData = new int[5200];
               Image image = loadPackedImage(strings[310], detailLevel);
               Graphics graphics = goalImage.getGraphics();
               // The upper half is drawn one row high with no clip; the next step clips to rows 64
               // to 127 and draws the lower half from y 63, so the lower half wins wherever they
               // overlap.
               graphics.drawImage(image, 0, -1, 0);
               break;
            }
            case 13: {
               Image image1 = loadPackedImage(strings[311], detailLevel);
               Graphics graphics1 = goalImage.getGraphics();
               graphics1.setClip(0, 64, 80, 64);
               graphics1.drawImage(image1, 0, 63, 0);
               // Steps 15 and 17 decode nothing, so the buffer is released here; each later
               // decoding step sizes rgbData for its own images and drops it again.
               rgbData = null;
               break;
            }
            case 15:
            case 21:
            case 27:
            case 31:
               break;
            case 17:
               shortBuffer = new short[2580];
               break;
            case 19:
               rgbData = new int[2500];
               loadingBarImage = loadPackedImage(strings[320], 0);
               break;
            case 23:
               spinnerImage = loadPackedImage(strings[314], 0);
               break;
            case 25:
               arrowtImage = loadPackedImage(strings[321], 0);
               rgbData = null;
               break;
            case 29:
               rgbData = new int[1800];
               starsImage = loadPackedImage(strings[325], 0);
               break;
            case 33:
               starsImageSmall = loadPackedImage(strings[313], 0);
               rgbData = null;
               break;
            case 35:
               rgbData = new int[980];
               playerImages[5] = loadPackedImage(strings[317], 1);
               playerImages[6] = loadPackedImage(strings[317], 2);
               playerImages[7] = loadPackedImage(strings[317], 3);
               rgbData = null;
               break;
            case 37:
               rgbData = new int[198];
               playerImages[9] = loadPackedImage(strings[318], 1);
               playerImages[10] = loadPackedImage(strings[318], 2);
               playerImages[13] = loadPackedImage(strings[319], 1);
               playerImages[14] = loadPackedImage(strings[319], 2);
               playerImages[15] = loadPackedImage(strings[319], 3);
               rgbData = null;
               break;
            case 39:
               rgbData = new int[675];
               gameOverImage = loadPackedImage(strings[327], 0);
               rgbData = null;
               break;
            case 41:
               // Both mutable images are filled with colour 0 so later drawing starts from a known
               // background.
               stripImage = Image.createImage(74, 11);
               stripGraphics = stripImage.getGraphics();
               stripGraphics.setClip(0, 0, 74, 11);
               stripGraphics.setColor(0);
               stripGraphics.fillRect(0, 0, 74, 11);
               progressBarImage = Image.createImage(64, 5);
               progressBarGraphics = progressBarImage.getGraphics();
               progressBarGraphics.setColor(0);
               progressBarGraphics.fillRect(0, 0, 64, 5);
               break;
            case 43:
               // Frame records are dropped here because the match does not use them; only menu
               // step 27 rebuilds them.
               frameData = null;
               // Each side's current formation is recorded before it is loaded, so the two static
               // fields mirror what Side now holds.
               ownFormation = Side.instance.formation;
               enemyFormation = Side.enemySide.formation;
               Side.instance.loadFormation(ownFormation);
               Side.enemySide.loadFormation(enemyFormation);
               // Only for lastPlayerIndex 0 or 1 with matchState below 2 does the player count
               // become 6; otherwise it keeps its earlier value, which menu step 29 sets to 0.
               if (lastPlayerIndex <= 1 && matchState < 2) {
                  playerCount = 6;
                  Side.rotation = lastPlayerIndex;
               }
               switchToScreen(3);
               break;
            default:
               System.gc();
               Thread.sleep(200);
               break;
         }
         if ((frameCounter & 1) != 0)
            new StringBuffer().append(frameCounter).append(" end: ").toString();
      } catch (Exception exception1) {
         exception1.printStackTrace();
      }
   }

   // Reads a run-length encoded, palette-indexed image; "cup" files only keep their palettes and pixel data.
   private static Image loadPackedImage(String path, int paletteIndex) throws Exception {
      // Header as read: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte,
      // shift, data length as an int, palette count and colour count, then palette count times
      // colour count ARGB ints, then pixel bytes.
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      stream.skipBytes(4);
      int width = stream.readUnsignedShort();
      int height = stream.readUnsignedShort();
      stream.skipBytes(1);
      int shift = stream.readUnsignedByte();
      // Shift binds looser than subtraction, so this is 255 >> (8 - shift) and keeps the low shift
      // bits; shift 4 gives 255 >> 4 = 15.
      int mask = 255 >> 8 - shift;
      int dataLength = stream.readInt();
      int paletteCount = stream.readUnsignedByte();
      int colorCount = stream.readUnsignedByte();
      // On screen 5 the rows already allocated are written in place, so they must hold at least
      // the colour count of this file.
      if (currentScreenIndex != 5)
         palette = new int[paletteCount][];
      if (path.substring(1, 4).equals("cup")) {
         int cup = path.charAt(4) - 49;
         cupPalettes[cup] = new int[paletteCount * colorCount];
         cupPaletteSizes[cup] = colorCount;
      }
      for (int row = 0; row < paletteCount; row++) {
         if (currentScreenIndex != 5)
            palette[row] = new int[colorCount];
         for (int col = 0; col < colorCount; col++) {
            int color = stream.readInt();
            // Every entry with zero alpha becomes 0, so all fully transparent colours are equal.
            if ((color & 0xff000000) == 0)
               color = 0;
            palette[row][col] = color;
            if (path.substring(1, 4).equals("cup"))
               cupPalettes[path.charAt(4) - 49][row * colorCount + col] = color;
         }

      }

      // Cup files end here: the packed bytes are kept undecoded along with their shift, and null
      // is returned instead of an image.
      if (path.substring(1, 4).equals("cup")) {
         int cup = path.charAt(4) - 49;
         cupShifts[cup] = shift;
         cupPixels[cup] = new byte[dataLength];
         stream.readFully(cupPixels[cup]);
         stream.close();
         return null;
      }
      int pos = 0;
      int total = width * height;
      while (pos < total) {
         // The bits above shift hold the run length minus one and the low bits hold the colour
         // index; with shift 4, byte 0x23 gives run 2 + 1 = 3 and index 3, so three pixels of
         // colour 3.
         int packed = stream.readUnsignedByte() & 255;
         int run = (packed >> shift) + 1;
         int color = palette[paletteIndex][packed & mask];
         // Pixels are written in whole runs, and the outer loop ends once pos reaches or passes
         // width times height.
         for (int end = pos + run; pos < end; pos++)
            rgbData[pos] = color;

      }

      // The palette is kept for screens 5 and 6 and dropped otherwise, so on other screens each
      // decode builds a new one.
      if (currentScreenIndex != 5 && currentScreenIndex != 6)
         palette = null;
      stream.close();
      // Alpha processing is on, so pixels coloured 0 by the alpha rule above come out transparent.
      return Image.createRGBImage(rgbData, width, height, true);
   }

   /**
    * Reads the sections of one file in a fixed order, each opening with a count of 4-byte entries;
    * the first section's entries are skipped whole. An exception stops loading quietly, leaving
    * every later section unread.
    */
   private static void loadData() {
      try {
         DataInputStream stream = new DataInputStream("/RF06/o.bin".getClass().getResourceAsStream("/RF06/o.bin"));
         int i = stream.readUnsignedShort();
         stream.skipBytes(i * 4);
         readStrings(stream);
         readKeyBlock(stream);
         readSubSection(stream);
         readObjectList(stream);
         stream.close();
      } catch (Exception exception) {

      }
   }

   /**
    * The count serves both as the number of 4-byte entries skipped and as the number of
    * modified-UTF-8 strings read after them.
    */
   private static void readStrings(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      stream.skipBytes(i * 4);
      strings = new String[i];
      for (int j = 0; j < i; j++)
         strings[j] = stream.readUTF();

   }

   /**
    * The value from the first 4-byte offset, minus the 12 skipped bytes, sets the data block size;
    * a first offset of 112 gives a 100-byte block.
    */
   private static void readKeyBlock(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      byte[] offsets;
      stream.readFully(offsets = new byte[i * 4]);
      stream.skip(12);
      GameCanvas.dataBlock = new byte[readInt(offsets, 0) - 12];
      stream.readFully(GameCanvas.dataBlock);
      keyA = 2127;
      keyB = 595;
   }

   private static void readSubSection(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      stream.skipBytes(i * 4);
      // Sprite.load consumes the rest of this section, which must come before readObjectList
      // because that method links the sprites it creates.
      Sprite.load(stream);
   }

   /**
    * Reads the animation objects, each behind 2 skipped bytes, setting renderMode to the index
    * before read runs. Each sprite is then bound to the object at its spriteType and restarted on
    * its sequence, so every spriteType must be below the object count.
    */
   private static void readObjectList(DataInputStream stream) throws Exception {
      int i = stream.readUnsignedShort();
      Sprite2.sprites = new Sprite2[i];
      for (int j = 0; j < i; j++) {
         stream.skipBytes(2);
         Sprite2.sprites[j] = new Sprite2();
         Sprite2.sprites[j].renderMode = j;
         Sprite2.sprites[j].read(stream);
      }

      for (int n = 0; n < Sprite.spriteCount; n++) {
         Sprite.sprites[n].animation = Sprite2.sprites[Sprite.sprites[n].spriteType];
         Sprite.sprites[n].setSequence(Sprite.sprites[n].animSequence, true);
      }

   }

   /**
    * The blob starts with a short count and that many shorts; section 0 begins right after them,
    * and section n begins that far on plus the value of entry n - 1. With count 4 the header takes
    * 10 bytes, so section 2 starts at 10 plus the short at offset 4. Each section holds a row
    * count byte, then rows, each with a length byte first.
    */
   private static void loadTableSection(byte[] data, int section) {
      int count = readShort(data, 0);
      int pos = 2 + count * 2;
      if (section != 0)
         pos += readShort(data, 2 + (section - 1) * 2);
      if (section == 0) {
         int rows;
         // Frame rows hold records of a fixed 8 bytes each, copied out of the blob.
         frameData = new byte[rows = data[pos++]][][];
         for (int row = 0; row < rows; row++) {
            byte length = data[pos++];
            frameData[row] = new byte[length][];
            for (int col = 0; col < length; col++) {
               frameData[row][col] = new byte[8];
               System.arraycopy(data, pos, frameData[row][col], 0, 8);
               pos += 8;
            }

         }

      } else if (section == 2 || section == 4) {
         int rows;
         short[][] table = new short[rows = data[pos++]][];
         for (int row = 0; row < rows; row++) {
            byte length = data[pos++];
            table[row] = new short[length];
            for (int col = 0; col < length; col++) {
               // Shorts occupy two bytes each, so pos moves by 2 per entry.
               table[row][col] = readShort(data, pos);
               pos += 2;
            }

         }

         if (section == 2)
            shortTable = table;
         else
            secondShortTable = table;
      } else if (section == 1 || section == 3) {
         int rows;
         byte[][] table = new byte[rows = data[pos++]][];
         for (int row = 0; row < rows; row++) {
            byte length = data[pos++];
            table[row] = new byte[length];
            // Byte rows are copied whole, and pos moves past them by their length.
            System.arraycopy(data, pos, table[row], 0, length);
            pos += length;
         }

         if (section == 1)
            goalPlayerCoordinates = table;
         else
            extraByteTable = table;
      }
   }
}
