package Paris;

import SellaNia.GloftJ071;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {
   static final int[] lightColors = new int[]{16375779, 16176095, 16176095};
   static final int[] darkColors = new int[]{4049562, 10740421, 4049562};
   static final int[] bgColors = new int[]{16376799, 16179155, 16179155};
   static final int[] textColors = new int[]{6205980, 11468650, 6205980};
   static boolean initialized = false;
   static int frameCounter;
   static int currentLevel;
   static int[] hintTypes = new int[]{3, 13, 15, 14, 55, 56};
   static int[] bambooFrames = new int[]{5, 21, 23, 25, 55, 56};
   static int[] chainSequence = new int[]{62, 29, 7, 55, 56};
   static int[] coinTypes = new int[]{2, 150, 152, 154, 156, 55, 56};
   static int[] effectFramesC = new int[]{41, 42, 43, 55, 56};
   static int[] currentMenu;
   static int menuWidth = 0;
   static int[] cellTypes = new int[8];
   static int[][] menuStack = new int[8][];
   static boolean gameWon;
   static TextRenderer activeScreen;
   static int collectedBits = 0;
   static int achievedBits = 0;
   static int completedBits = 0;
   static byte clearedMask = 0;
   static int score = 0;
   static byte[] cellFilled = new byte[60];
   static byte[] saveBuffer = new byte[60];
   static int difficulty = 0;
   static byte currentLocale;
   static int columns = 8;
   static int rows = 7;
   static int[] tileTypes = new int[56];
   static byte[] cellFlags2 = new byte[56];
   static int cycleLength = 6;
   static int achievementMask = 0;
   static int gameMode;
   static int matchCount;
   static int chainCount;
   static int activeSlot;
   static int animTimer;
   static int helpTimer;
   static int animCounter;
   static int comboCount = 0;
   static int activeCount = 0;
   static int hintFromIdx;
   static int fadeLevel;
   static int colorScheme = 1;
   static boolean gameOver = false;
   static boolean autoAdvance = false;
   static int[] slotOrder = new int[6];
   static byte bestCol = -1;
   static byte bestRow = -1;
   static byte bestDir = -1;
   static int[] kindCounts = new int[6];
   static int[] kindAllTime = new int[6];
   static int rescueCount = 0;
   static int bonusA2 = 0;
   static int ammoLeft = 0;
   static int bonusC = 0;
   static int bestStreak = 0;
   static int bonusD = 0;
   static int bonusE = 0;
   static int bonusCount2 = 0;
   static int bonusG = 0;
   static int bonusH = 0;
   static int bonusI = 0;
   static int bonusJ = 0;
   static int bonusK = 0;
   static int scoreIndex = 0;
   static int bestScore = 0;
   static int activeMenu;
   static int screenType;
   static int endState;
   static boolean canGoBack;
   static int hintA;
   static int centerIcon;
   static String statusText;
   static String hintText;
   static String footerText;
   static String[] textTable;
   static int menuItemIndex;
   static int panelHeight2;
   static int panelOffsetX;
   static int panelY;
   static int lineGap;
   static short[] charOffsets;
   static int maxTitleWidth;
   static int maxSubtitleWidth;
   static int iconWidth;
   static Effect[] entries;
   static int spriteCount;
   static int activeSpriteCount;
   static boolean boardVisible;
   static int upgradeFlagsA;
   static int selectState;
   static int[] optionFlags;
   static int[] optionCodes;
   static int optionCount;
   static Random random;
   static boolean vibrateEnabled;
   static boolean commandPending;
   static int commandId;
   static int commandArg;
   static Player[] players;
   static long lastVibrateTime;
   static String[] mimeTypes;
   static int inputLockTimer;
   static int flags;
   static int keyState;
   static int keysPrevious;
   private static int keysDown;
   private static int keysUp;
   static int[] keyBuffer;
   static int holdX;
   static int holdY;
   static byte[][] byteTable;
   static short[][] shortTable2;
   static String resourcePath;
   static int resourceCount;
   static int[] resourceOffsets;
   static byte[][] resourceCache;
   static TextRenderer textRenderer;
   static TextRenderer[] images;

   private static void drawTextPanel(Graphics graphics) {
      int halfHeight = panelHeight2 / 2;
      int titleHeight;
      // The title and footer each take at most half the panel minus 2, and no more than their
      // measured size. The body gets the rest minus 4. For example, height 60 and title size 20
      // give a half of 30, a title of 20 and, with footer size 10, a body of 26.
      if ((titleHeight = halfHeight - 2) > maxTitleWidth) {
         titleHeight = maxTitleWidth;
      }

      int footerHeight;
      if ((footerHeight = halfHeight - 2) > maxSubtitleWidth) {
         footerHeight = maxSubtitleWidth;
      }

      int bodyHeight = panelHeight2 - titleHeight - footerHeight - 4;
      int panelX = panelOffsetX;
      int panelTop = panelY;
      drawPanelBar(graphics, panelX, panelTop, titleHeight, footerHeight, panelHeight2);
      // The text area is 174 pixels wide and shrinks by one icon width for each icon shown.
      int textWidth = 174;
      if (endState != -1 || hintA != -1) {
         textWidth = 174 - iconWidth;
      }

      if (centerIcon != -1) {
         textWidth -= iconWidth;
      }

      int bodyX;
      // Bit 4 anchors the text to the right, bit 8 shifts it right by the text width, and
      // otherwise it is centred.
      if ((lineGap & 4) != 0) {
         bodyX = 174 - textWidth;
      } else if ((lineGap & 8) != 0) {
         bodyX = panelOffsetX + textWidth;
      } else {
         bodyX = panelOffsetX + textWidth / 2;
      }

      int labelX = bodyX;
      if (endState == -1 && (lineGap & 4) == 0) {
         labelX = panelOffsetX + 88;
      }

      if (hintA != -1) {
         bodyX += iconWidth;
      }

      textRenderer.setPalette(10);
      if (bodyHeight > 0) {
         String bodyText = statusText;
         if (activeMenu == 2 || activeMenu == 4) {
            bodyText = textTable[menuItemIndex];
            // Line breaks are computed once and kept until charOffsets is cleared.
            if (charOffsets == null) {
               wrapText();
            }
         }

         graphics.setClip(panelOffsetX, panelY - halfHeight + 2 + titleHeight, 176, bodyHeight);
         textRenderer.setLineSpacing(1);
         textRenderer.drawWrapped(graphics, bodyText, charOffsets, bodyX, panelY + (titleHeight - footerHeight) / 2, 0, -1, lineGap);
         if (hintA != -1) {
            drawTile(graphics, hintA, iconWidth / 2, panelY, false);
            drawTileOverlay(graphics, hintA, iconWidth / 2, panelY);
         }
      }

      if (hintText != null) {
         graphics.setClip(0, panelY - halfHeight + 2, 176, titleHeight);
         textRenderer.setPalette(0);
         textRenderer.drawString(graphics, hintText, labelX, panelY - halfHeight + 2 + titleHeight / 2, lineGap);
      }

      // footer blinks: shown two frames out of four
      if (footerText != null && frameCounter % 4 < 2) {
         graphics.setClip(panelOffsetX, panelY + halfHeight - 2 - footerHeight, 176, footerHeight);
         textRenderer.setPalette(0);
         if (canGoBack || endState == -1) {
            textRenderer.drawString(graphics, footerText, labelX, panelY + (panelHeight2 - footerHeight) / 2 - 2, lineGap);
         } else {
            textRenderer.drawString(graphics, footerText, labelX / 2, panelY + halfHeight - 2 - footerHeight / 2, 3);
         }
      }

      // The full 176x220 clip is restored before the centre icon, so later drawing is not cut off.
      graphics.setClip(0, 0, 176, 220);
      if (centerIcon != -1 && screenType == 2) {
         TextRenderer sheet;
         Graphics target;
         int frame;
         // The value 1000 selects frame 0 of sheet 12 instead of a frame of sheet 10.
         if (centerIcon == 1000) {
            sheet = images[12];
            target = graphics;
            frame = 0;
         } else {
            sheet = images[10];
            target = graphics;
            frame = centerIcon;
         }

         sheet.drawFrame(target, frame, iconWidth / 2, panelY, 0, 0, 0);
      }

   }

   private static void clearMenu() {
      activeMenu = -1;
      resetInput(0);
   }

   private static boolean isMenuActive() {
      return activeMenu != -1;
   }

   private static void addSprite(Effect effect) {
      insertSprite(effect, 0);
   }

   // keeps entries sorted by priority; new sprites go after those of equal priority
   private static void insertSprite(Effect sp, int prio) {
      // Once 256 sprites are stored, new ones are dropped without notice.
      if (spriteCount == 256) return;
      sp.reserved = prio;

      int i;
      // The scan stops at the first entry whose priority is not higher, so equal priorities keep
      // the order they were added in.
      for(i = spriteCount; i > 0 && entries[i - 1].reserved > prio; --i) {
         ;
      }

      int j = spriteCount;

      while(j > i) {
         entries[j] = entries[j - 1];
         --j;
      }

      entries[i] = sp;
      ++spriteCount;
   }

   /**
    * The finished flag marks a sprite as counted, and the guard keeps activeSpriteCount from
    * counting it twice.
    */
   private static void markSpriteActive(Effect effect) {
      if (!effect.finished) {
         effect.finished = true;
         ++activeSpriteCount;
      }

   }

   static void markSpriteInactive(Effect effect) {
      if (effect.finished) {
         effect.finished = false;
         --activeSpriteCount;
      }

   }

   private static void removeDeadSprites() {
      int removed = 0;

      int i;
      for(i = 0; i < spriteCount; ++i) {
         // Sprites of kind 0 are dead and are removed without a final update. Live sprites are
         // updated before the array is compacted.
         if (entries[i].kind == 0) {
            if (entries[i].finished) {
               --activeSpriteCount;
            }

            entries[i] = null;
            ++removed;
         } else {
            entries[i].update();
         }
      }

      if (removed > 0) {
         // compact the array, keeping the order of the remaining sprites
         int next = 0;

         for(int slot = 0; slot < spriteCount; ++slot) {
            if (entries[slot] == null) {
               if (next <= slot) {
                  next = slot + 1;
               }

               // next only moves forward, so compaction is a single pass.
               for(; next < spriteCount && entries[next] == null; ++next) {
               }

               if (next == spriteCount) {
                  break;
               }

               entries[slot] = entries[next];
               entries[next] = null;
            }
         }

         // This holds because exactly the removed slots were nulled.
         spriteCount -= removed;
      }
   }

   private static void paintSprites(Graphics graphics) {
      int i;
      if (boardVisible && !gameOver && !isMenuActive()) {
         // the cursor is drawn between sprites of priority up to 50 and the rest
         for(i = 0; i < spriteCount && entries[i].reserved <= 50; ++i) {
            entries[i].render(graphics);
         }

         drawCursor(graphics);

         for(; i < spriteCount; ++i) {
            entries[i].render(graphics);
         }
      } else {
         for(i = 0; i < spriteCount; ++i) {
            entries[i].render(graphics);
         }
      }

   }

   private static void clearSprites() {
      for(int i = 0; i < spriteCount; ++i) {
         entries[i] = null;
      }

      activeSpriteCount = 0;
      activeCount = 0;
      spriteCount = 0;
   }

   private static void addUpgradeOption(int code) {
      // Scheme 0 offers no upgrades. The owned bits come from upgradeFlagsA or selectState,
      // depending on the scheme.
      if (colorScheme != 0) {
         int flag = 0;
         int owned;
         if (colorScheme == 1) {
            owned = upgradeFlagsA;
         } else {
            owned = selectState;
         }

         if (code == 21) {
            if ((owned & 4) == 0) {
               flag = 4;
            }
         } else if ((code & 128) != 0) {
            if ((owned & 8) == 0) {
               flag = 8;
            }
         } else if ((code & 4096) != 0 && (owned & 16) == 0) {
            flag = 16;
         }

         if (flag != 0) {
            // Only one pending option is kept per flag.
            for(int i = 0; i < optionCount; ++i) {
               if (optionFlags[i] == flag) {
                  return;
               }
            }

            optionFlags[optionCount] = flag;
            optionCodes[optionCount] = code;
            ++optionCount;
         }
      }
   }

   private static void applyUpgradeOption() {
      int titleId = -1;
      // Options are taken last-in first-out, and optionCount must be above 0 here.
      --optionCount;
      String[] lines = new String[2];
      int textId;
      if (optionFlags[optionCount] == 4) {
         lines[0] = getText(202);
         lines[1] = getText(203);
         textId = 201;
         titleId = textId;
      } else if (optionFlags[optionCount] == 8) {
         lines[0] = getText(199);
         lines[1] = getText(200);
         textId = 198;
         titleId = textId;
      } else if (optionFlags[optionCount] == 16) {
         lines[0] = getText(196);
         lines[1] = getText(197);
         textId = 195;
         titleId = textId;
      }

      initMenuFixed(2);
      hintA = optionCodes[optionCount];
      setMenuLines(lines);
      setSubtitle(getText(titleId));
      measureLines();
      // The flag is set in both masks, so this upgrade is not offered again under either scheme.
      upgradeFlagsA |= optionFlags[optionCount];
      selectState |= optionFlags[optionCount];
      setColors(-2389082, -4037499);
      setTransition(3, 3);
   }


   public static final int randomInt(int bound) {
      // bound must be positive; the result lies in 0..bound-1.
      return Math.abs(random.nextInt()) % bound;
   }

   private static int pickSlot(int col, int row) {
      if (gameMode == 4) {
         // Mode 4 always places kind 25.
         return 25;
      } else {
         // The cell index always uses a stride of 8, whatever the value of columns.
         int cell = col + row * 8;
         // For example, a 7x8 board with 6 kinds gives a limit of 56/6=9 tiles per kind.
         int limit = rows * columns / cycleLength;
         int tries = 0;
         int[] counts = new int[6];
         System.arraycopy(kindCounts, 0, counts, 0, 6);
         if (gameMode == 3) {
            // In mode 3 the active kind counts half, so it can appear more often.
            counts[activeSlot] /= 2;
         }

         // try up to 7 kinds that neither form a run nor exceed the per-kind limit
         int kind;
         boolean fits;
         do {
            kind = slotOrder[randomInt(cycleLength)];
            // The cell is set to each candidate so the run check can see it, then put back.
            int saved = tileTypes[cell];
            tileTypes[cell] = kind;
            boolean free = !isPartOfRun(col, row);
            boolean under = counts[kind] < limit;
            fits = free & under;
            tileTypes[cell] = saved;
            ++tries;
         } while(!fits && tries < 7);

         // After 7 failed tries, the last candidate is returned anyway.
         return kind;
      }
   }

   private static void resetState() {
      for(int i = 0; i < 6; ++i) {
         kindAllTime[i] = 0;
      }

      rescueCount = 0;
      bonusA2 = 0;
      ammoLeft = 0;
      bonusC = 0;
      bestStreak = 0;
      bonusD = 0;
      bonusE = 0;
      bonusCount2 = 0;
      bonusG = 0;
      bonusH = 0;
      bonusI = 0;
      bonusJ = 0;
      bonusK = 0;
      scoreIndex = 0;
      bestScore = 0;
      score = 0;
      upgradeFlagsA = 0;
      selectState = 0;
      achievedBits = 0;
      completedBits = 0;
      clearedMask = 0;
      achievementMask = 0;
      autoAdvance = false;
      collectedBits = 0;
      bestCol = -1;
      bestRow = -1;
      bestDir = -1;
      difficulty = 0;

      // This clears all 60 entries of both per-cell arrays.
      for(int i = 0; i < 60; ++i) {
         cellFilled[i] = 0;
         saveBuffer[i] = 0;
      }

   }

   private static void loadSounds() {
      loadResource("/snd", true);
      ByteArrayInputStream[] streams = new ByteArrayInputStream[32];

      for(int i = 0; i < 32; ++i) {
         try {
            byte[] data = readResource(i, false);
            streams[i] = new ByteArrayInputStream(data);
            // The stream is put back at its start before the player reads it.
            streams[i].reset();
            players[i] = Manager.createPlayer(streams[i], mimeTypes[2]);
            players[i].realize();
            players[i].prefetch();
            // Memory is collected after each player, since all 32 are prefetched. A failed sound
            // leaves its slot null.
            System.gc();
         } catch (Exception ignored) {
         }
      }

      // The sound index is released once every player holds its own data.
      unloadResource();
      System.gc();
   }

   // true while any player is in the STARTED state
   private static boolean anySoundReady() {
      try {
         for(int i = 0; i < 32; ++i) {
            if (players[i] != null && players[i].getState() == 400) {
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   private static void queueSound(int id) {
      dispatchCommand(id, 1);
   }

   // id -1 vibrates (at most once a second, and only when no sound is playing)
   private static void dispatchCommand(int id, int arg) {
      // Sound 18 is muted in mode 4.
      if (id == 18 && gameMode == 4) {
         return;
      }

      if (id == -1) {
         if (anySoundReady()) {
            return;
         }

         if (vibrateEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
            Display.getDisplay(GameEngine.midlet).vibrate(500);
            lastVibrateTime = System.currentTimeMillis();
         }
      } else {
         if (!GloftJ071.soundEnabled) {
            return;
         }

         // Only the latest request is kept until it is handled, and ids below -1 are ignored.
         if (id >= 0) {
            commandArg = arg;
            commandId = id;
            commandPending = true;
         }
      }

   }

   public static void resetGame() {
      try {
         // Only the last played sound is stopped, and only if it is in the STARTED state (400).
         if (players[SoundPlayer.lastPlayed] != null && players[SoundPlayer.lastPlayed].getState() == 400) {
            players[SoundPlayer.lastPlayed].stop();
         }
      } catch (Exception e) {
      }

   }

   private static void resetInput(int lockFrames) {
      // Every key state is cleared, and new presses are ignored for lockFrames updates.
      inputLockTimer = lockFrames;
      flags = 0;
      keyState = 0;
      keysPrevious = 0;
      keysDown = 0;
      keysUp = 0;
      holdX = 0;
      holdY = 0;
   }

   protected final void keyPressed(int keyCode) {
      // While the lock timer runs, presses and repeats are ignored but releases are still
      // recorded, so no key stays stuck down.
      if (inputLockTimer <= 0) {
         int mask = keyCodeToMask(keyCode);
         keysDown |= mask;
         // 32-entry ring buffer of pressed keys
         keyBuffer[holdX] = mask;
         // The write index wraps with & 31, and holdY counts stored presses up to 32, so old
         // entries are overwritten once the buffer is full.
         holdX = holdX + 1 & 31;
         if (holdY < 32) {
            ++holdY;
         }

      }
   }

   protected final void keyRepeated(int keyCode) {
      if (inputLockTimer <= 0) {
         keysDown |= keyCodeToMask(keyCode);
      }
   }

   protected final void keyReleased(int keyCode) {
      keysUp |= keyCodeToMask(keyCode);
   }

   private static int keyCodeToMask(int keyCode) {
      // Negative key codes are folded onto the same masks as positive ones.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
      case 1:
         return 1024;
      case 2:
         return 2048;
      case 3:
         return 4096;
      case 4:
         return 8192;
      case 5:
         return 16384;
      case 6:
         return 65536;
      case 7:
         return 32768;
      case 10:
         return 1048576;
      case 11:
         // Code 11 is mapped to no key at all.
         return 0;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      case 255:
         return 131072;
      default:
         return 0;
      }
   }

   private static void updateInput() {
      if (inputLockTimer > 0) {
         --inputLockTimer;
      }

      // A key pressed and released within the same frame stays in keysUp, so it reads as held for
      // this frame and is dropped on the next.
      flags &= ~keysUp;
      flags |= keysDown;
      keysUp &= keysDown;
      keysDown = 0;
      // keyState holds only the keys that went down since the last update, e.g. flags 6 after 2
      // gives keyState 4.
      keyState = flags & ~keysPrevious;
      keysPrevious = flags;
   }

   private static void setStringData(int table, byte[] text, byte[] offsets) {
      byteTable[table] = text;
      if (offsets != null) {
         // 16-bit little-endian count, then that many 16-bit little-endian offsets
         int count = (offsets[0] & 255) + ((offsets[1] & 255) << 8);
         shortTable2[table] = new short[count];

         for(int i = 0; i < count; ++i) {
            shortTable2[table][i] = (short)((offsets[i * 2 + 2] & 255) + ((offsets[i * 2 + 3] & 255) << 8));
         }
      } else {
         buildStringOffsets(table);
      }

   }

   // strings end with a 0 byte; codes 1 and 2 take the next byte with them
   private static void buildStringOffsets(int table) {
      int length = byteTable[table].length;
      int count = 0;

      for(int i = 0; i < length; ++i) {
         byte b = byteTable[table][i];
         // The byte after code 1 or 2 is skipped, so a 0 in that position does not end the string.
         if (b == 1 || b == 2) {
            ++i;
         } else if (b == 0) {
            ++count;
         }
      }

      shortTable2[table] = new short[count];
      int n = 0;

      for(int i = 0; i < length; ++i) {
         byte b = byteTable[table][i];
         if (b == 1 || b == 2) {
            ++i;
         } else if (b == 0) {
            // This stores the start of the next string, which is the offset format that getTextAt
            // expects.
            shortTable2[table][n++] = (short)(i + 1);
         }
      }

   }

   private static String getText(int index) {
      return getTextAt(0, index);
   }

   private static String getTextAt(int table, int index) {
      // Each offset points just past a string's 0 terminator, so the start is the previous offset
      // and the terminator is left out of the length. For "AB\0C\0" the offsets are 3 and 5, so
      // index 1 gives start 3 and length 5-3-1=1.
      int start = index == 0 ? 0 : shortTable2[table][index - 1] & 0xffff;
      int length = (shortTable2[table][index] & 0xffff) - start - 1;
      return length == 0 ? "" : new String(byteTable[table], start, length);
   }

   // header: 16-bit entry count, then 32-bit little-endian offsets, then the data
   private static boolean loadResource(String name, boolean cacheAll) {
      String path = new StringBuffer().append("/Paris").append(name).toString();
      // Only one resource file is open at a time, and loading a new one drops the previous index
      // and cache.
      unloadResource();
      resourcePath = path;

      try {
         System.gc();
         // An absolute path is looked up through a Class object, here the String class.
         InputStream in = "a".getClass().getResourceAsStream(path);
         System.gc();
         resourceCount = in.read() & 255;
         resourceCount += (in.read() & 255) << 8;
         resourceOffsets = new int[resourceCount];

         int i;
         for(i = 0; i < resourceCount; ++i) {
            resourceOffsets[i] = in.read() & 255;
            resourceOffsets[i] += (in.read() & 255) << 8;
            resourceOffsets[i] += (in.read() & 255) << 16;
            resourceOffsets[i] += (in.read() & 255) << 24;
         }

         if (cacheAll) {
            resourceCache = new byte[resourceCount][];

            // Entry data follows the header in order, so it is read straight from the same stream.
            // Sizes come from the next offset, so the last offset only marks the end and has no
            // entry of its own.
            for(i = 0; i < resourceCount - 1; ++i) {
               int size;
               if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                  resourceCache[i] = new byte[size];
                  in.read(resourceCache[i]);
               }
            }
         }

         in.close();
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void unloadResource() {
      resourcePath = null;
      resourceOffsets = null;
      resourceCache = (byte[][])null;
      resourceCount = 0;
      System.gc();
   }

   private static byte[] readResource(int index, boolean copy) {
      if (index < 0) return null;
      // The last offset is only an end marker, so valid indexes run from 0 to resourceCount-2.
      if (index >= resourceCount - 1) return null;

      int size;
      // An empty entry gives null rather than a zero-length array.
      if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
         return null;
      } else if (resourceCache != null) {
         if (copy) {
            byte[] data = new byte[size];
            System.arraycopy(resourceCache[index], 0, data, 0, size);
            return data;
         } else {
            // Without copy, the caller gets the cached array itself, and changes to it stay in the
            // cache.
            return resourceCache[index];
         }
      } else {
         byte[] data = null;

         try {
            InputStream in;
            (in = "a".getClass().getResourceAsStream(resourcePath)).skip((long)(2 + 4 * resourceCount + resourceOffsets[index]));
            data = new byte[size];
            in.read(data);
            in.close();
         } catch (Exception e) {
         }

         System.gc();
         return data;
      }
   }
}
