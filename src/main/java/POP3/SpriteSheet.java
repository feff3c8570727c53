/*
 * Holds one sprite sheet's tables, read in a fixed order from the MainCanvas stream, and draws a
 * frame as a list of rectangles cut from one shared image. load() picks the image and decoder out
 * of the MainCanvas tables by imageId, then reads the rectangles, frame data, part lists, offsets,
 * timings, animations and bounds. partStarts is built as running sums of partCounts. drawParts
 * applies either the pending static clip or the full screen, then draws each of the frame's parts,
 * mirroring them horizontally on request. The clip fields are static and shared by all sheets.
 */
package POP3;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public byte[] partRects;     // 4 bytes per part: srcX, srcY, w, h
    public byte[] partSources;   // 4 bytes per entry: rect index, flip flags, dx, dy
    public byte[] partCounts;    // number of parts per frame
    public short[] partStarts;   // starting part index per frame
    public byte[] partOffsets;
    public Image image;
    public byte[] timings;
    public byte[] animPartCounts;
    public byte[] animDurations;
    public short[][] animParts;
    public short[] boundsData;
    public int imageId = -1;
    public byte[] frameData;
    public FrameDecoder frameDecoder;


    /**
     * These extremes mean no limit. They are clamped to the screen only when drawParts applies
     * them.
     */
    static int clipTop = -2147483648;
    static int clipLeft = -2147483648;
    static int clipRight = 2147483647;
    static int clipBottom = 2147483647;
    static boolean clipDirty = false;


    public final void drawParts(int partIndex, int cx, int cy, boolean mirrored)
    {

        if (clipDirty)
        {

            // Clamp to the screen. Example: clipLeft -5 becomes 0 and clipRight 300 becomes 176.
            int l = clipLeft > 0 ? clipLeft : 0;
            int t = clipTop > 0 ? clipTop : 0;
            int r = clipRight < 176 ? clipRight : 176;
            int b = clipBottom < 202 ? clipBottom : 202;

            // Reset to unbounded and clear the dirty flag, so the clip applies to this call only
            // and later calls fall back to the full screen.
            clipLeft = 0x80000000;
            clipTop = 0x80000000;
            clipRight = 0x7fffffff;
            clipBottom = 0x7fffffff;

            MainCanvas.currentGraphics.setClip(l, t, r - l, b - t);
            MainCanvas.currentGraphics.clipRect(l, t, r - l, b - t);
            clipDirty = false;
        }
        else
        {
            MainCanvas.currentGraphics.setClip(0, 0, 176, 220);
        }

        byte[] src = partSources;
        // Parts are 4 bytes each. Example: partStarts 3 and count 2 cover bytes 12 to 19.
        int end = (partStarts[partIndex] << 2) + ((partCounts[partIndex] & 0xff) << 2);
        for (int i = partStarts[partIndex] << 2; i < end; i += 4)
        {
            final int pid = (src[i] & 0xff) << 2;
            final int flip = src[i + 1];
            final int sx = partRects[pid] & 0xff;
            final int sy = partRects[pid + 1] & 0xff;
            final int w = partRects[pid + 2] & 0xff;
            final int h = partRects[pid + 3] & 0xff;
            int drawX = cx;
            int flipBits = flip;
            int dx;
            // Mirroring negates the x offset and toggles bit 2, the horizontal mirror bit of the
            // transform passed to drawRegion.
            if (mirrored)
            {
                dx = drawX - src[i + 2];
                flipBits = flip ^ 2;
            }
            else
            {
                dx = drawX + src[i + 2];
            }
            int dy = cy + src[i + 3];
            // A flipped part is moved back by its size so it occupies the mirrored side of its
            // offset.
            if ((flipBits & 2) != 0)
            {
                dx -= w;
            }
            if ((flipBits & 1) != 0)
            {
                dy -= h;
            }

            // Parts lying fully outside the 176x220 screen are skipped.
            if (dx + w > 0 && dx < 176 && dy + h > 0 && dy < 220)
            {
                if (image != null)
                {
                    // Anchor 20 is TOP|LEFT, so (dx, dy) is the part's top-left corner.
                    MainCanvas.currentGraphics.drawRegion(image, sx, sy, w, h, flipBits, dx, dy, 20);
                }
            }
        }
    }

    public final void load() throws Exception
    {
        imageId = MainCanvas.readShort();
        // The image and decoder come from MainCanvas tables, which must already be filled for this
        // imageId.
        image = MainCanvas.sheetImages[imageId][0];
        frameDecoder = MainCanvas.sheetDecoders[imageId];

        int numRects = MainCanvas.readShort();
        partRects = new byte[numRects * 4];
        MainCanvas.readBytes(partRects);
        int numFrames = MainCanvas.readShort();
        frameData = new byte[numFrames * 2];
        MainCanvas.readBytes(frameData);
        // Masked so the count reads as unsigned, up to 65535.
        int numSrcParts = MainCanvas.readShort() & 0xffff;
        partSources = new byte[numSrcParts * 4];
        partCounts = new byte[numFrames];
        partStarts = new short[numFrames];
        MainCanvas.readBytes(partSources);
        MainCanvas.readBytes(partCounts);
        // Running sum of counts. Example: counts 2, 3, 1 give starts 0, 2, 5.
        partStarts[0] = 0;
        for (int i = 0; i < numFrames - 1; i++)
        {
            partStarts[i + 1] = partStarts[i];
            partStarts[i + 1] += partCounts[i] & 0xff;
        }
        int numOffsetEntries = MainCanvas.readShort();
        partOffsets = new byte[numOffsetEntries * 4];
        MainCanvas.readBytes(partOffsets);
        int numTimingEntries = MainCanvas.readShort();
        timings = new byte[numTimingEntries * 4];
        MainCanvas.readBytes(timings);
        int numAnims = MainCanvas.readShort();
        animPartCounts = new byte[numAnims];
        animParts = new short[numAnims][];
        animDurations = new byte[numAnims];
        for (int i = 0; i < numAnims; i++)
        {
            int partCount = MainCanvas.readByte() & 0xff;
            animPartCounts[i] = (byte)partCount;
            animParts[i] = new short[partCount];
            for (int j = 0; j < partCount; j++)
            {
                animParts[i][j] = MainCanvas.readShort();
            }
            animDurations[i] = MainCanvas.readByte();
        }
        // Signed byte count; four shorts are read per bounds entry.
        byte numBounds = MainCanvas.readByte();
        boundsData = new short[numBounds * 4];
        for (int i = 0; i < numBounds * 4; i++)
        {
            boundsData[i] = MainCanvas.readShort();
        }
        clipDirty = false;
    }
}
