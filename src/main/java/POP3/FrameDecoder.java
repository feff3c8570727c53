/*
 * Turns palette-indexed frames read from the MainCanvas stream into RGB Images. load() reads the
 * flags, the header (palettes and pixel bytes), an optional size table and per-frame lengths, and
 * builds frameOffsets from them. createImages either builds every frame for one palette at once
 * (mode 0) or reserves slots in one of three static caches that all decoders share. Because
 * resetCache sizes its arrays from those reservations, it has to run after them. drawFrame decodes
 * frames on demand into the shared argbBuffer and evicts cached images round-robin.
 */
package POP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameDecoder
{
    /**
     * One ARGB table per palette, each holding the same number of colors.
     */
    int[][] palettes;
    byte[] pixelIndices;
    int dataLength;
    int flags;
    int[] frameOffsets;
    /**
     * Scratch buffer of 3600 pixels (for example 60x60) reused by decodeFrame; larger frames get a
     * fresh array instead.
     */
    private static int[] pixelBuffer;
    int paletteIndex;
    int frameBase;
    int bitShift;
    int bitMask;
    static int[] argbBuffer;
    /**
     * Two bytes per frame, width then height, used unless flag 0x400 gives one fixed size.
     */
    byte[] frameSizes;
    int fixedWidth;
    int fixedHeight;
    static int frameWidth;
    static int frameHeight;
    int frameCount;
    static Image[][] imageCache;
    /**
     * Per cache, a ring of the slot numbers decoded most recently; -1 marks an empty entry after
     * resetCache.
     */
    static short[][] cacheSlots;
    static int[] cacheBase;
    static int[] cacheCursor;
    static int[] cacheCapacity;
    int cacheOffset;
    int cacheIndex;


    static
    {
        pixelBuffer = new int[3600];

        imageCache = new Image[3][];
        cacheSlots = new short[3][];
        cacheBase = new int[3];
        cacheCursor = new int[3];
        cacheCapacity = new int[3];
    }

    public FrameDecoder()
    {
        // Starting at -1 lets the selectPalette(0) call in load() succeed and set frameBase.
        paletteIndex = -1;
    }


    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int transform, int anchor)
    {
        setFrameSize(frameIndex);
        // Frames of zero size draw nothing, as they stay null in createImages.
        if (frameWidth == 0 || frameHeight == 0)
        {
            return;
        }
        // Global slot index. Example: with frameCount 10 and palette 2, frameBase is 20; frame 3
        // with cacheOffset 40 lands in slot 63.
        int slot = frameIndex + frameBase + cacheOffset;
        if (imageCache[cacheIndex][slot] == null)
        {
            // The ring entry at the cursor holds the slot stored capacity decodes ago, and that
            // image is dropped before the entry is reused.
            int cursor = cacheCursor[cacheIndex];
            short prev = cacheSlots[cacheIndex][cursor];
            if (prev >= 0)
            {
                imageCache[cacheIndex][prev] = null;
            }
            cacheSlots[cacheIndex][cursor] = (short)slot;
            // The cursor wraps modulo the capacity that createImages accumulated and resetCache
            // applied.
            cacheCursor[cacheIndex] = (cacheCursor[cacheIndex] + 1) % cacheCapacity[cacheIndex];
            decodeFrame(frameIndex, frameWidth * frameHeight);
            imageCache[cacheIndex][slot] = Image.createRGBImage(argbBuffer, frameWidth, frameHeight, true);
        }
        g.drawRegion(imageCache[cacheIndex][slot], 0, 0, frameWidth, frameHeight, transform, x, y, anchor);
        argbBuffer = null;
    }


    public final Image[] createImages(int paletteIndex, int mode)
    {
        if (mode == 0)
        {
            // Only indices 0 to frameCount-1 are filled, using the selected palette; empty frames
            // stay null.
            Image[] result = new Image[palettes.length * frameCount];
            // Forcing -1 makes selectPalette accept the requested index even if it is already
            // current.
            this.paletteIndex = -1;
            selectPalette(paletteIndex);
            for (int i = 0; i < frameCount; i++)
            {
                setFrameSize(i);
                if (frameWidth > 0 && frameHeight > 0)
                {
                    decodeFrame(i, frameWidth * frameHeight);
                    result[i] = Image.createRGBImage(argbBuffer, frameWidth, frameHeight, true);
                }
            }
            return result;
        }
        else if (mode < 0)
        {
            // A negative mode reserves room for every frame of every palette, because the value
            // acts as a percentage per palette.
            mode = 100 * palettes.length;
        }
        cacheOffset = cacheBase[cacheIndex];
        cacheBase[cacheIndex] += palettes.length * frameCount;
        // Mode is a percentage of frameCount. For example, mode 50 with 20 frames adds 10 ring
        // entries to this cache.
        cacheCapacity[cacheIndex] += mode * frameCount / 100;
        return null;
    }

    private void setFrameSize(int frameIndex)
    {
        if ((flags & 0x400) != 0)
        {
            frameWidth = fixedWidth;
            frameHeight = fixedHeight;
        }
        else
        {
            int i = frameIndex << 1;
            frameWidth = frameSizes[i] & 0xff;
            frameHeight = frameSizes[i + 1] & 0xff;
        }
    }

    public final void load()
    {
        try
        {
            flags = MainCanvas.readInt();
            readHeader();
            // When flag 0x80000 is set, a frame count and size table follow the header, replacing
            // any count read there.
            if ((flags & 0x80000) != 0)
            {
                frameCount = MainCanvas.readShort();
                frameSizes = new byte[frameCount * 2];
                MainCanvas.readBytes(frameSizes);
            }
            // frameOffsets holds where each frame starts in pixelIndices. The lengths are w*h for
            // fixed-size frames, otherwise a byte per frame, or a short per frame when flag
            // 0x200000 is set.
            frameOffsets = new int[frameCount];
            int offset = 0;
            for (int i = 0; i < frameCount; i++)
            {
                frameOffsets[i] = offset;
                // Fixed-size frames are stored back to back. With 16x16 frames the offsets are 0,
                // 256, 512 and so on.
                if ((flags & 0x400) != 0)
                {
                    offset += fixedWidth * fixedHeight;
                }
                else if (0 == (flags & 0x200000))
                {
                    offset += MainCanvas.readByte() & 0xff;
                }
                else
                {
                    offset += MainCanvas.readShort();
                }
            }
            selectPalette(0);
            return;
        }
        catch (Exception ignored)
        {
            // loading errors are ignored
        }
        finally
        {
            // Runs whether or not loading threw, since exceptions are swallowed here.
            System.gc();
        }
    }

    private void decodeFrame(int frameIndex, int pixelCount)
    {
        // argbBuffer must hold at least pixelCount entries before the loops below write into it.
        argbBuffer = pixelCount > pixelBuffer.length ? new int[pixelCount] : pixelBuffer;
        int[] palette = palettes[paletteIndex];
        int srcIndex = frameOffsets[frameIndex];
        if ((flags & 0x400) != 0)
        {
            // Stepping back one lets the pre-increment in the loop read the first byte at
            // frameOffsets[frameIndex].
            srcIndex--;
            for (int i = -1; ++i < pixelCount;)
            {
                argbBuffer[i] = palette[pixelIndices[++srcIndex] & 0xff];
            }
            return;
        }
        // run-length encoded: the high bits hold the run length minus one, the low bits the palette index
        int i = 0;
        while (i < pixelCount)
        {
            // Example with bitShift 4 (bitMask 15): byte 0x3A gives a run of 3+1 = 4 pixels of
            // palette[10].
            int runLen = ((pixelIndices[srcIndex] & 0xff) >> bitShift) + 1;
            int color = palette[pixelIndices[srcIndex++] & bitMask];
            while (--runLen >= 0)
            {
                argbBuffer[i++] = color;
            }
        }
    }

    private void readHeader()
    {
        try
        {
            if ((flags & 0x400) != 0)
            {
                fixedWidth = MainCanvas.readByte() & 0xff;
                fixedHeight = MainCanvas.readByte() & 0xff;
                frameCount = MainCanvas.readShort();
            }
            else
            {
                bitShift = MainCanvas.readByte() & 0xff;
                // The high bitShift bits hold the run, the rest the color. Example: bitShift 4
                // gives 255 >> 4 = 15.
                bitMask = 255 >> 8 - bitShift;
            }
            dataLength = MainCanvas.readInt();
            // Read as a signed byte, so counts above 127 come out negative.
            byte numPalettes = MainCanvas.readByte();
            palettes = new int[numPalettes][];
            int numColors = MainCanvas.readByte() & 0xff;
            for (int p = 0; p < numPalettes; p++)
            {
                palettes[p] = new int[numColors];
                for (int c = 0; c < numColors; c++)
                {
                    if (0 != (flags & 0x400000))
                    {
                        palettes[p][c] = MainCanvas.readInt();
                    }
                    else
                    {
                        // expand a 4444 ARGB color to 8888
                        int packed = MainCanvas.readShort() & 0xffff;
                        int alpha = (packed & 0xf000) >>> 12;
                        int r = (packed & 0xf00) >>> 8;
                        int g = (packed & 0xf0) >>> 4;
                        int b = packed & 0xf;
                        // Each nibble is multiplied by 0x11 at its byte position, which repeats
                        // it. Example: 0xF8A3 becomes 0xFF88AA33.
                        palettes[p][c] = alpha * 285212672 & ~0xffffff | r * 1114112 & 0xff0000 | g * 4352 & 0xff00 | b * 17;
                    }
                }
            }
            pixelIndices = new byte[dataLength];
            MainCanvas.readBytes(pixelIndices);
            return;
        }
        catch (Exception ignored)
        {
            // loading errors are ignored
        }
        finally
        {
            System.gc();
        }
    }

    public final boolean selectPalette(int paletteIndex)
    {
        if (paletteIndex < palettes.length && this.paletteIndex != paletteIndex)
        {
            this.paletteIndex = paletteIndex;
            // Moves the slot base to this palette's block of frameCount slots in the cache.
            frameBase = frameCount * this.paletteIndex;
            return true;
        }
        return false;
    }

    public static void resetCache(int slot, int maxImages)
    {
        // A maxImages of 0 releases the whole cache and its reservations.
        if (maxImages == 0)
        {
            imageCache[slot] = null;
            cacheSlots[slot] = null;
            cacheBase[slot] = 0;
            cacheCursor[slot] = 0;
            cacheCapacity[slot] = 0;
            return;
        }
        // Reallocates when the cache is missing or the capacity changes. A value of -1 keeps the
        // capacity that createImages accumulated.
        if (imageCache[slot] == null || cacheSlots[slot] == null || cacheCapacity[slot] != maxImages && maxImages != -1)
        {
            if (maxImages > 0)
            {
                cacheCapacity[slot] = maxImages;
            }
            cacheSlots[slot] = new short[cacheCapacity[slot]];
            // One image entry for each slot reserved through createImages.
            imageCache[slot] = new Image[cacheBase[slot]];
        }
        for (int i = 0; i < imageCache[slot].length; i++)
        {
            imageCache[slot][i] = null;
        }
        for (int i = 0; i < cacheSlots[slot].length; i++)
        {
            cacheSlots[slot][i] = -1;
        }
    }
}
