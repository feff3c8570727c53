/*
 * Loads and draws sprites in two formats, chosen by the version number at the head of the stream.
 * Version 346 loads run-length-encoded pixels and palettes and draws a frame by decoding it into a
 * shared buffer for drawRGB. Other versions name an image and describe each frame as image regions
 * drawn with drawRegion. Images, palettes, the palette table and the pixel buffer are static and
 * shared by every instance, so the first 346 load must run before buildPalette or paintFrame.
 */
package RF06;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprite2 {
	public static Sprite2[] sprites;
	public static Image[] images = new Image[9];
	public int renderMode;

	private int version;
	private int imageIndex;
	private byte[] regions;
	private short[][] frames;
	private byte[] frameBounds;
	private byte[] pixelData;
	private int[] pixelOffsets;
	private short[] shadowOffsets;
	private byte[] shadowData;
	public short[] partIndices;
	public short[] partStarts;
	public byte[] partCounts;
	private static int pixelShift;
	private static int pixelMask;
	public static int[][] palettes;
	private static int[][] paletteTable = new int[50][32];
	private static int[] rowBuffer = new int[1280];

	/**
	 * The version selects the format, and both formats end with the same part-group table. For
	 * version 346 the palette file is chosen by whether palettes are already loaded.
	 */
	public final void read(DataInputStream is) throws Exception {
		this.version = is.readUnsignedShort();
		// For example, version 344 gives slot 3 of the nine-entry images array.
		this.imageIndex = version - 341;
		if (version == 346) {
			if (palettes == null) {
				loadPaletteFile(GameCanvas.strings[330]);
				initPalettes();
			} else {
				loadPaletteFile(GameCanvas.strings[312]);
			}
		} else {
			// Versions 345 and 343 load no image here, and each other slot is loaded only once and
			// then shared.
			if (version != 345 && version != 343 && images[imageIndex] == null) {
				System.out.println(new StringBuffer().append("/")
						.append(GameCanvas.strings[version]).toString());
				images[imageIndex] = Image.createImage(new StringBuffer().append("/RF06/").append(GameCanvas.strings[version]).toString());
			}
			int regionCount = is.readUnsignedShort();
			// There are four bytes per region: source x, y, width and height. They are stored as
			// bytes and later read back as 0 to 255 with & 0xff.
			regions = new byte[regionCount * 4];
			for (int i = 0; i < regionCount; i++) {
				regions[i * 4] = (byte) is.readUnsignedShort();
				regions[i * 4 + 1] = (byte) is.readUnsignedShort();
				regions[i * 4 + 2] = (byte) is.readUnsignedByte();
				regions[i * 4 + 3] = (byte) is.readUnsignedByte();
			}
			int frameCount = is.readUnsignedShort();
			frames = new short[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				is.skipBytes(2);
				int partTotal = is.readUnsignedByte();
				// Each part takes four shorts: region index, flip flags, x offset and y offset.
				frames[i] = new short[partTotal * 4];
				for (int j = 0; j < partTotal * 4; j++) {
					frames[i][j] = (short) is.readUnsignedShort();
				}
			}
		}
		this.partIndices = new short[is.readUnsignedShort()];
		int partGroupCount = is.readUnsignedShort();
		this.partStarts = new short[partGroupCount];
		this.partCounts = new byte[partGroupCount];
		int cursor = 0;
		// partStarts[i] and partCounts[i] mark group i's slice of the flat partIndices array. For
		// example, counts 2 and 3 give starts 0 and 2. Each index is stored low byte first.
		for (int i = 0; i < partGroupCount; i++) {
			is.skipBytes(1);
			int count = is.readUnsignedByte();
			partCounts[i] = (byte) count;
			partStarts[i] = (short) cursor;
			for (int j = 0; j < count; j++) {
				int lo = is.readUnsignedByte();
				int hi = is.readUnsignedByte();
				partIndices[cursor++] = (short) (lo + (hi << 8));
			}

		}

	}

	private void loadPaletteFile(String path) throws Exception {
		DataInputStream is;
		(is = new DataInputStream(path.getClass()
				.getResourceAsStream(path)))
				.skipBytes(4);
		pixelShift = is.readUnsignedByte();
		// The subtraction binds before the shift. With pixelShift 5 this gives 255 >> 3 = 31, so
		// the low 5 bits select one of 32 palette slots and the high 3 bits hold the run length.
		pixelMask = 255 >> 8 - pixelShift;
		int pixelCount = is.readInt();
		int paletteCount = is.readUnsignedByte();
		is.skip(1L);
		// Only the first file fills palettes. Later files read and discard their entries to keep
		// the stream aligned.
		if (palettes == null) {
			palettes = new int[paletteCount][32];
			for (int i = 0; i < paletteCount; i++) {
				for (int j = 0; j < 32; j++) {
					short color;
					// Colours with a zero top nibble are set to 0 before expansion.
					if (((color = (short) is.readUnsignedShort()) & 0xf000) == 0)
						color = 0;
					palettes[i][j] = GameCanvas.expandColor(color);
				}
			}
		} else {
			for (int i = 0; i < paletteCount; i++) {
				for (int j = 0; j < 32; j++) {
					is.readUnsignedShort();
				}
			}
		}
		pixelData = new byte[pixelCount];
		is.readFully(pixelData);
		int frameTotal = is.readUnsignedShort();
		frameBounds = new byte[frameTotal * 4];
		is.readFully(frameBounds);
		pixelOffsets = new int[frameTotal];
		for (int i = 0; i < frameTotal; i++) {
			pixelOffsets[i] = is.readInt();
		}

		// This is a reference comparison, which matches because read passes this exact array
		// element.
		if (path == GameCanvas.strings[312]) {
			shadowOffsets = new short[frameTotal];
			for (int i = 0; i < frameTotal; i++) {
				shadowOffsets[i] = is.readShort();
			}
			shadowData = new byte[is.readShort()];
			is.readFully(shadowData);
		}
		is.close();
	}

	/**
	 * Fills palette table entries 0 to 5 from the loaded palettes.
	 */
	private static void initPalettes() {
		buildPalette(0, 19, 0, 0, 0, 0, 0);
		buildPalette(1, 19, 4, 4, 4, 4, 0);
		buildPalette(2, 6, 6, 6, 6, 6, 6);
		buildPalette(3, 22, 22, 22, 22, 22, 22);
		buildPalette(4, 21, 21, 21, 21, 21, 21);
		buildPalette(5, 20, 20, 20, 20, 20, 20);
	}

	// each palette argument names the source palette for the slots starting at that index
	public static void buildPalette(int index, int type, int palette2, int palette24, int palette21,
			int palette0, int palette18) {
		// Types -1 and -3 fill a flat colour with slot 31 set to 0. Type -2 keeps only three
		// ranges and zeroes the rest.
		if (type == -1) {
			for (int i = 0; i < 32; i++) {
				paletteTable[index][i] = 0xff000000;
			}
			paletteTable[index][31] = 0;
			return;
		}
		if (type == -2) {
			for (int i = 0; i < 32; i++) {
				paletteTable[index][i] = 0;
			}
			System.arraycopy(palettes[palette2], 2, paletteTable[index], 2, 8);
			System.arraycopy(palettes[palette21], 21, paletteTable[index], 21, 3);
			System.arraycopy(palettes[palette24], 24, paletteTable[index], 24, 6);
			return;
		} else if (type == -3) {
			for (int i = 0; i < 32; i++) {
				paletteTable[index][i] = 0xff555555;
			}
			paletteTable[index][31] = 0;
			return;
		}

		// The order matters. Slots 10 to 20 come from type, but slots 13 to 17 are then
		// overwritten from palette0 and 18 to 20 from palette18, so palette type supplies only 10
		// to 12 and 30 to 31.
		System.arraycopy(palettes[palette0], 0, paletteTable[index], 0, 2);
		System.arraycopy(palettes[palette2], 2, paletteTable[index], 2, 8);
		System.arraycopy(palettes[type], 10, paletteTable[index], 10, 11);
		System.arraycopy(palettes[palette0], 13, paletteTable[index], 13, 5);
		System.arraycopy(palettes[palette18], 18, paletteTable[index], 18, 3);
		System.arraycopy(palettes[palette21], 21, paletteTable[index], 21, 3);
		System.arraycopy(palettes[palette24], 24, paletteTable[index], 24, 6);
		System.arraycopy(palettes[type], 30, paletteTable[index], 30, 2);

	}

	/**
	 * Both flips together are a 180 degree rotation, and a vertical flip alone is a mirror plus
	 * that rotation.
	 */
	public static int getFlipMode(boolean xFlip, boolean yFlip) {
		if (xFlip) {
			if (yFlip)
				return Sprite.TRANS_ROT180;
			else
				return Sprite.TRANS_MIRROR;

		} else if (yFlip)
			return Sprite.TRANS_MIRROR_ROT180;
		return Sprite.TRANS_NONE;
	}

	public final void paint(Graphics g, int x, int y, boolean xFlip,
			boolean yFlip, int frame, int paletteIndex) {
		// The clip is reset before every draw, and paintFrame clamps its drawRGB area to it.
		if (Team.phase == 101)
			g.setClip(0, 24, 176, 172);
		else
			g.setClip(0, 0, 176, 220);
		if (version == 346) {
			paintFrame(g, x, y, xFlip, frame, paletteIndex);
			return;
		}
		paintParts(g, x, y, xFlip, yFlip, frame);
	}

	// sprite render //
	private void paintParts(Graphics g, int x, int y, boolean xFlip,
			boolean yFlip, int count) {
		Image image = images[imageIndex];
		short[] parts = frames[count];
		for (int i = 0; i < parts.length; i += 4) {
			int partIndex = (parts[i] & 0xffff) << 2;
			int pieceFlags = parts[i + 1] & 0xffff;
			int srcX = regions[partIndex] & 0xff;
			int srcY = regions[partIndex + 1] & 0xff;
			int width = regions[partIndex + 2] & 0xff;
			int height = regions[partIndex + 3] & 0xff;
			boolean mirrorX = xFlip ^ (pieceFlags & 0x1) != 0;
			boolean mirrorY = yFlip ^ (pieceFlags & 0x2) != 0;
			int destX = x;
			int destY = y;
			// Flipping negates the offset around x, y; the pieces of a flipped sprite then shift
			// back by their size so they cover the mirrored span.
			destX = xFlip ? destX - parts[i + 2] : destX + parts[i + 2];
			destY = yFlip ? destY - parts[i + 3] : destY + parts[i + 3];
			if (xFlip) {
				destX -= width;
			}
			if (yFlip) {
				destY -= height;
			}
			int transform = getFlipMode(mirrorX, mirrorY);
			// Pieces that are entirely off the 176 by 220 screen are skipped.
			if (destX + width < 0 || destX >= 176 || destY + height < 0
					|| destY >= 220)
				;
			else
				g.drawRegion(image, srcX, srcY, width, height, transform,
						destX, destY, Graphics.TOP | Graphics.LEFT);
		}

	}

	private void paintFrame(Graphics g, int x, int y, boolean xFlip, int frame,
			int paletteIndex) {
		// Bit 0x80 of the palette index requests the shadow patch and is stripped before the table
		// lookup.
		boolean shadow = (paletteIndex & 0x80) != 0;
		paletteIndex &= ~0x80;
		int spriteW = frameBounds[frame * 4] & 0xff;
		int spriteH = frameBounds[frame * 4 + 1] & 0xff;
		byte spriteX = frameBounds[frame * 4 + 2];
		byte spriteY = frameBounds[frame * 4 + 3];
		// The width and height are unsigned, while the x and y offsets are signed. An x-flip
		// places the frame at x - width - offset.
		int drawX = x + (xFlip ? -spriteW - spriteX : spriteX);
		int drawY = y + spriteY;
		int pixel;
		if (drawX + spriteW < 0 || drawX >= 176)
			return;
		if (drawY + spriteH < 0 || drawY >= 220)
			return;

		// The decoded frame must fit in the 1280-entry rowBuffer.
		int pixelCount = spriteW * spriteH;
		int rowIndex = 0;
		int dataIndex = pixelOffsets[frame];
		int[] palette = paletteTable[paletteIndex];

		// run-length decode: high bits are the run length, low bits the colour index
		while (rowIndex < pixelCount) {
			pixel = pixelData[dataIndex++] & 0xff;
			// Each byte writes count + 1 pixels because the inner loop runs to end inclusive. With
			// shift 5, byte 67 gives count 2 and colour 3, so 3 pixels are written.
			int count = pixel >> pixelShift;
			int colorIndex = pixel & pixelMask;
			int color = palette[colorIndex];
			int end = rowIndex + count;
			while (rowIndex <= end) {
				rowBuffer[rowIndex++] = color;
			}
		}

		// The shadow block is drawn only when renderMode is 1 and the frame has a shadow offset
		// other than -1.
		if (renderMode == 1 && shadow && shadowOffsets[frame] != -1) {
			int idx = shadowOffsets[frame];
			// A big-endian position in the buffer starts a 5 by 5 block of palette indices. Adding
			// spriteW - 5 after each block row moves to the next buffer row.
			int shadowX = GameCanvas.readShortBE(shadowData, idx);
			int shadowSkip = spriteW - 5;
			idx += 2;
			for (int y2 = 0; y2 < 5; y2++) {
				for (int x2 = 0; x2 < 5; x2++)
					rowBuffer[shadowX++] = palette[shadowData[idx++]];

				shadowX += shadowSkip;
			}

		}

		// This runs after the shadow patch, so the patch is mirrored too. pixel ends each row on
		// its last index, so the next increment lands on the following row's start.
		if (xFlip) { // reverse pixels horizontally
			pixel = -1;
			for (int y2 = 0; y2 < spriteH; y2++) {
				pixel++;
				int left = pixel;
				pixel += spriteW - 1;
				for (int right = pixel; left < right;) {
					int temp = rowBuffer[left];
					rowBuffer[left++] = rowBuffer[right];
					rowBuffer[right--] = temp;
				}

			}
		}
		// Only the part inside the clip goes to drawRGB: MicroEmulator's drawRGB neither clips
		// nor accepts pixels outside the screen.
		int clipX = Math.max(Math.max(drawX, g.getClipX()), 0);
		int clipY = Math.max(Math.max(drawY, g.getClipY()), 0);
		int clipW = Math.min(Math.min(drawX + spriteW, g.getClipX() + g.getClipWidth()), 176) - clipX;
		int clipH = Math.min(Math.min(drawY + spriteH, g.getClipY() + g.getClipHeight()), 220) - clipY;
		if (clipW > 0 && clipH > 0)
			g.drawRGB(rowBuffer, (clipY - drawY) * spriteW + clipX - drawX, spriteW, clipX, clipY, clipW, clipH, true);
	}
}
