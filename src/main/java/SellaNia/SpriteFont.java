/*
 * Reads a packed sprite resource into arrays of modules (width/height), frames
 * (partIndex/partCount into 4-byte part records), animation frames (5-byte aframe records) and
 * palettes, and draws from them. Drawing a frame walks its parts, each naming a module to decode
 * from pixelData through the current palette into the shared pixelBuffer. That buffer is wrapped
 * in an RGB image and drawn with a flip transform. The same data also acts as a bitmap font:
 * charMap maps a character to a part of frame 0. The static lineStart/lineEnd pair limits
 * measureText and drawString to a slice; drawParagraph, wrapText and drawWrapped set that pair for
 * each line and reset it to -1 afterwards.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont
{
  /**
   * Shared decode target for every SpriteFont; a module must have at most 16384 pixels (for
   * example 128x128). Each decode overwrites it, so its result is turned into an image before the
   * next decode.
   */
  public static int[] pixelBuffer = new int[16384];
  
  int frameCount;
  /**
   * Per-module draw offsets, read only when flag bit 0x2 is set in the header.
   */
  byte[] offsetX;
  byte[] offsetY;
  /**
   * Module sizes as unsigned bytes, indexed by module id; entry 0 also serves as the font's space
   * width and line height.
   */
  byte[] width;
  byte[] height;
  byte[] partCount;
  short[] partIndex;
  /**
   * Four bytes per part: module id, signed dx, signed dy, flip flags. Part 0's dx and dy also give
   * the font's letter spacing and vertical shift.
   */
  byte[] partData;
  byte[] animAframeCount;
  short[] animFirstAframe;
  /**
   * Five bytes per aframe: frame id, duration, signed dx, signed dy, flip flags.
   */
  byte[] aframeData;
  /**
   * Up to 16 slots; load fills only the first paletteCount.
   */
  public int[][] palettes;
  int paletteCount;
  private int paletteIndex;
  boolean hasAlpha;
  short pixelFormat;
  byte[] pixelData;
  int[] frameOffsets;
  Image[][] imageCache;
  public static int textWidth;
  static int textHeight;
  public byte[] charMap;
  private int lineSpacing = 0;
  /**
   * Four signed bytes per frame (x, y, width, height), read by getBounds.
   */
  byte[] frameRects;
  public short[] lineCount;
  /**
   * Same array as the last wrapText result: [0] is the line count, then the end index of each
   * line.
   */
  public static short[] lineBreaks;
  public static int[] lineHeight = new int[1];
  /**
   * Character range [lineStart, lineEnd) for measureText and drawString; -1 means the start or end
   * of the string.
   */
  static int lineStart = -1;
  static int lineEnd = -1;

  public SpriteFont(){}

  public final void load(byte[] data, int offset)
  {
    try
    {
      System.gc();
      // Skips the two header bytes that precede the little-endian 32-bit flags.
      offset++;
			offset += 1;
			int flags = 0;
			flags = flags + (data[(offset++)] & 0xFF);
			flags = flags + ((data[(offset++)] & 0xFF) << 8);
			flags = flags + ((data[(offset++)] & 0xFF) << 16);
			flags = flags + ((data[(offset++)] & 0xFF) << 24);
		
			frameCount = (data[(offset++)] & 0xFF);
			frameCount = frameCount + ((data[(offset++)] & 0xFF) << 8);
			if (frameCount > 0)
			{
				if ((flags & 0x2) != 0)
				{
					offsetX = new byte[frameCount];
					offsetY = new byte[frameCount];
				}
				width = new byte[frameCount];
				height = new byte[frameCount];
				for (int i = 0; i < frameCount; i++)
				{
					if ((flags & 0x2) != 0)
					{
						offsetX[i] = data[(offset++)];
						offsetY[i] = data[(offset++)];
					}
					width[i] = data[(offset++)];
					height[i] = data[(offset++)];
				}
			}
		
			int partDataCount = (data[(offset++)] & 0xFF);
			partDataCount = partDataCount + ((data[(offset++)] & 0xFF) << 8);
			if (partDataCount > 0)
			{
				// partDataCount counts 4-byte part records, so the byte length is count << 2.
				partData = new byte[partDataCount << 2];
				System.arraycopy(data, offset, partData, 0, partData.length);
				offset += partData.length;
			}
		
			int partIndexCount = (data[(offset++)] & 0xFF);
			partIndexCount = partIndexCount + ((data[(offset++)] & 0xFF) << 8);
			if (partIndexCount > 0)
			{
				partCount = new byte[partIndexCount];
				partIndex = new short[partIndexCount];
				for (int i = 0; i < partIndexCount; i++)
				{
					// Each frame entry is 4 bytes: part count, one ignored byte, then a 16-bit
					// first-part index.
					partCount[i] = data[(offset++)];
		
					offset++;
					partIndex[i] = ((short)(data[(offset++)] & 0xFF));
					partIndex[i] = ((short)(partIndex[i] + ((data[(offset++)] & 0xFF) << 8)));
				}
				
				// A 4-byte bounding rectangle per frame follows the frame entries.
				frameRects = new byte[partIndexCount << 2];
				System.arraycopy(data, offset, frameRects, 0, frameRects.length);
				offset += partIndexCount << 2;
			}
		
			int aframeCount = data[(offset++)] & 0xFF;
			aframeCount += ((data[(offset++)] & 0xFF) << 8);
			if (aframeCount > 0)
			{
				
				// Aframe records are 5 bytes each.
				aframeData = new byte[aframeCount * 5];
				System.arraycopy(data, offset, aframeData, 0, aframeData.length);
				offset += aframeData.length;
			}
		
			int animCount = (data[(offset++)] & 0xFF);
			animCount = animCount + ((data[(offset++)] & 0xFF) << 8);
			if (animCount > 0)
			{
				animAframeCount = new byte[animCount];
				animFirstAframe = new short[animCount];
				for (int i = 0; i < animCount; i++)
				{
					animAframeCount[i] = data[(offset++)];
					animFirstAframe[i] = ((short)(data[(offset++)] & 0xFF));
					animFirstAframe[i] = ((short)(animFirstAframe[i] + ((data[(offset++)] & 0xFF) << 8)));
				}
			}
			// Without modules there are no palettes or pixel data to read, so the rest of the
			// resource is left unread.
			if (frameCount <= 0)
			{
				System.gc();
			}
			else {
				short paletteFormat = (short)(data[(offset++)] & 0xFF);
				paletteFormat = (short)(paletteFormat | (data[(offset++)] & 0xFF) << 8);
		    		    
				paletteCount = data[(offset++)] & 0xFF;
				    		
				int paletteLen = data[(offset++)] & 0xFF;
				// A stored length of 0 stands for 256 entries, since one byte cannot hold 256.
				if (paletteLen == 0) paletteLen = 256;
				
				palettes = new int[16][];
				for (int i = 0; i < paletteCount; i++)
				{
					palettes[i] = new int[paletteLen];
					int colour;
					switch (paletteFormat)
					{
					// 16-bit entries with 4 bits per channel; each nibble n is widened to n<<4|n,
					// so 0xA becomes 0xAA. A top nibble other than 0xF marks the sprite as having
					// alpha.
					case 17476: 
						for (int j = 0; j < paletteLen; j++)
						{
							colour = data[(offset++)] & 0xFF;
							colour += ((data[(offset++)] & 0xFF) << 8);
							if ((colour & 0xF000) != 61440) this.hasAlpha = true; 
							colour = (colour & 0xF000) << 16 | (colour & 0xF000) << 12 | (colour & 0xF00) << 12 |
									(colour & 0xF00) << 8 | (colour & 0xF0) << 8 | (colour & 0xF0) << 4 | (colour & 0xF) << 4 | (colour & 0xF);
							
							palettes[i][j] = colour;
						}
						break;
					// Bit 15 set means opaque, clear means fully transparent; the three 5-bit
					// channels are moved to the top of their bytes.
					case 21781: 
						for (int j = 0; j < paletteLen; j++)
						{
							colour = data[(offset++)] & 0xFF;
							colour += ((data[(offset++)] & 0xFF) << 8);
							
							int alpha = -16777216;
							if ((colour & 0x8000) != 32768) { alpha = 0; this.hasAlpha = true; }
		    					
							colour = alpha | (colour & 0x7C00) << 9 | (colour & 0x3E0) << 6 | (colour & 0x1F) << 3;
							palettes[i][j] = colour;
						}
						break;
					// 5-6-5 colour channels moved to the top of their bytes; only the single value
					// 63519 becomes fully transparent.
					case 25861: 
						for (int j = 0; j < paletteLen; j++)
						{
							colour = data[(offset++)] & 0xFF;
							colour += ((data[(offset++)] & 0xFF) << 8);
							
							int alpha = -16777216;
							if (colour == 63519) { alpha = 0; this.hasAlpha = true; }
							
							colour = alpha | (colour & 0xF800) << 8 | (colour & 0x7E0) << 5 | (colour & 0x1F) << 3;
							palettes[i][j] = colour;
						}
						break;
					// Little-endian 32-bit ARGB taken as stored; any alpha other than 0xFF marks
					// the sprite as having alpha.
					case -30584: 
						for (int j = 0; j < paletteLen; j++)
						{
				      int argb = data[(offset++)] & 0xff;
			        argb += (data[(offset++)] & 0xff) << 8;
			        argb += (data[(offset++)] & 0xff) << 16;
			        argb += (data[(offset++)] & 0xff) << 24;
			        if ((argb & 0xff000000) != 0xff000000) this.hasAlpha = true; 
			        palettes[i][j] = argb;
						}
						break;
					}
				}
		
		    // pixel data
			this.pixelFormat = ((short)(data[(offset++)] & 0xFF));
			this.pixelFormat = ((short)(this.pixelFormat | (data[(offset++)] & 0xFF) << 8));
		    
			// Each module's data is a 16-bit length followed by that many bytes. The first pass
			// only sums the lengths and records start offsets, so that one exact-sized pixelData
			// array can be filled by the second pass.
			if (frameCount > 0)
			{
				this.frameOffsets = new int[frameCount];
				// first pass sums the frame lengths to size the buffer
				int d = offset;
				int bufferSize = 0;
				for (int i = 0; i < frameCount; i++)
				{
					int frameLength = data[d++] & 0xff;
					frameLength += ((data[d++] & 0xff) << 8);
					this.frameOffsets[i] = bufferSize;
					d += frameLength;
					bufferSize += frameLength;
				}
				this.pixelData = new byte[bufferSize];
				for (int i = 0; i < frameCount; i++)
				{
					int len = data[(offset++)] & 0xFF;
					len += ((data[(offset++)] & 0xFF) << 8);
					System.arraycopy(data, offset, this.pixelData, this.frameOffsets[i], len);
					offset += len;
				}
			}
			System.gc();
		}
    }
    catch (Exception e)
    {
      System.out.println("ERROR LOADING AURORA SPRITE" + e);
    }
  }

  public final void drawFrame(Graphics g, int frameId, int x, int y, int flags, int extraX, int extraY)
  {
    // The extra offsets are not used; each part is drawn at x, y with the caller's flags.
    int partcount = partCount[frameId] & 0xff;	
    for (int i = 0; i < partcount; i++) {
    	drawPart(g, frameId, i, x, y, flags);
    }
  }

  public final void drawModule(Graphics g, int module, int x, int y, int flags, int extraX, int extraY)
  {
    drawFrameParts(g, module, x, y, flags);
  }

  /** Draws aframe af of animation anim: its frame, moved by the aframe's offset and flipped by its flags. */
  public final void drawAnimation(Graphics g, int anim, int af, int x, int y, int flags, int extraX, int extraY)
  {
    // Example: animFirstAframe 10 and af 2 give offset 60, so the frame id is byte 60, the
    // duration byte 61, dx and dy bytes 62 and 63, and flags byte 64.
    int offset = (animFirstAframe[anim] + af) * 5;
    x = (flags & 0x1) != 0 ? x - aframeData[(offset + 2)] : x + aframeData[(offset + 2)];
    y = (flags & 0x2) != 0 ? y - aframeData[(offset + 3)] : y + aframeData[(offset + 3)];
    // The aframe's own flip bits are XORed with the caller's, so two horizontal flips cancel.
    drawFrame(g, aframeData[offset] & 0xFF, x, y, flags ^ (aframeData[(offset + 4)] & 0xF), extraX, extraY);
  }

  public final int getFrameCount(int anim)
  {
    return animAframeCount[anim] & 0xFF;
  }

  public final int getFrameDuration(int anim, int af)
  {
    return aframeData[((animFirstAframe[anim] + af) * 5 + 1)] & 0xFF;
  }

  /** Fills rect with the frame's rectangle (x, y, w, h bytes) as left, top, right, bottom in 8.8 fixed point. */
  public final void getBounds(int[] rect, int frameId, int flags, int x, int y, int extraX, int extraY)
  {
    int offset = frameId << 2;
    // The shift binds after the addition, so this is (x + rectX) << 8. Example: x 3, rectX -2 and
    // width 10 give rect[0] 256 and rect[2] 2816.
    rect[0] = x + frameRects[offset] << 8;
    rect[1] = y + frameRects[(offset + 1)] << 8;
    rect[2] = rect[0] + ((frameRects[(offset + 2)] & 0xFF) << 8);
    rect[3] = rect[1] + ((frameRects[(offset + 3)] & 0xFF) << 8);
  }

  private void drawPart(Graphics g, int frameId, int partno, int x, int y, int flags)
  {
    // Shift binds after the addition: the record offset is (first part of the frame + partno) * 4.
    int offset = partIndex[frameId] + partno << 2;
		
    int partFlags = partData[(offset + 3)] & 0xFF;
    frameId = partData[offset] & 0xFF;
    
    // Under a flip the part offset is subtracted and the module width or height also taken off, so
    // the module's far edge lands at the mirrored position. Example: x 100, dx 5, width 8 flipped
    // gives 87.
    x = (flags & 0x1) != 0 ? x - partData[(offset + 1)] : x + partData[(offset + 1)];
    y = (flags & 0x2) != 0 ? y - partData[(offset + 2)] : y + partData[(offset + 2)];
    if ((flags & 0x1) != 0) {
      x -= (width[frameId] & 0xFF);
    }
    if ((flags & 0x2) != 0) {
      y -= (height[frameId] & 0xFF);
    }
    drawFrameParts(g, frameId, x, y, flags ^ (partFlags & 0xF));
  }

  private void drawFrameParts(Graphics g, int frameId, int x, int y, int flags)
  {
    int w = width[frameId] & 0xFF;
    int h = height[frameId] & 0xFF;
    if (w <= 0 || h <= 0) {
      return;
    }
    Image img = null;
    // A cached image for the current palette is used when present; otherwise the module is decoded
    // and wrapped in a new RGB image on every draw.
    if (imageCache != null && imageCache[paletteIndex] != null) {
      img = imageCache[paletteIndex][frameId];
    }
    if (img == null)
    {
      int[] pixels = decodePixels(frameId);
      if (pixels == null) {
        return;
      }
      img = Image.createRGBImage(pixels, w, h, this.hasAlpha);
    }
    int imageW = img.getWidth();
    int imageH = img.getHeight();
    // drawRegion transforms are the MIDP Sprite constants: bit 1 alone uses TRANS_MIRROR (2), bit
    // 2 alone TRANS_MIRROR_ROT180 (1), i.e. a vertical flip, and both TRANS_ROT180 (3).
    if ((flags & 0x1) != 0) {
      if ((flags & 0x2) != 0) {
        g.drawRegion(img, 0, 0, imageW, imageH, 3, x, y, 0);
      } else {
        g.drawRegion(img, 0, 0, imageW, imageH, 2, x, y, 0);
      }
    } else if ((flags & 0x2) != 0) {
      g.drawRegion(img, 0, 0, imageW, imageH, 1, x, y, 0);
    } else {
      g.drawRegion(img, 0, 0, imageW, imageH, 0, x, y, GameScreen.textAnchor);
    }
  }

  private int[] decodePixels(int frameId)
  {
    // Returns null when no pixel data or palette is loaded, which makes drawFrameParts draw
    // nothing.
    if ((this.pixelData == null) || (this.frameOffsets == null)) {
      return null;
    }
    int w = width[frameId] & 0xFF;
    int h = height[frameId] & 0xFF;
    int[] buffer = pixelBuffer;
    int[] palette = palettes[paletteIndex];
    if (palette == null) {
      return null;
    }
    byte[] src = null;
    int s = 0;
    int d = 0;
    src = this.pixelData;
    s = this.frameOffsets[frameId];
    
    int pixelArea = w * h;
    int count;
    // Every branch writes w*h palette colours into the shared buffer in row order; an unknown
    // pixel format leaves the buffer as the previous decode left it.
    if (this.pixelFormat == 10225)
    {
      // values above 127 repeat the following palette entry (value - 128) times
      while (d < pixelArea)
      {
        count = src[(s++)] & 0xFF;
        if (count > 127)
        {
          // Example: bytes 0x83 0x05 give three pixels of palette[5]; a byte 0x05 alone gives one.
          int c = palette[(src[(s++)] & 0xFF)];
          for (count -= 128; count > 0; count--) {
            buffer[(d++)] = c;
          }
        }
        else
        {
          buffer[(d++)] = palette[count];
        }
      }
    }
    else if (this.pixelFormat == 5632)
    {
      while (d < pixelArea)
      {
        // Two pixels per byte, high nibble first; the 1024 and 512 branches pack four and eight,
        // highest bits first.
        buffer[(d++)] = palette[(src[s] >> 4 & 0xF)];
        buffer[(d++)] = palette[(src[s] & 0xF)];
        s++;
      }
    }
    else if (this.pixelFormat == 1024)
    {
      while (d < pixelArea)
      {
        buffer[(d++)] = palette[(src[s] >> 6 & 0x3)];
        buffer[(d++)] = palette[(src[s] >> 4 & 0x3)];
        buffer[(d++)] = palette[(src[s] >> 2 & 0x3)];
        buffer[(d++)] = palette[(src[s] & 0x3)];
        s++;
      }
    }
    else if (this.pixelFormat == 512)
    {
      while (d < pixelArea)
      {
        buffer[(d++)] = palette[(src[s] >> 7 & 0x1)];
        buffer[(d++)] = palette[(src[s] >> 6 & 0x1)];
        buffer[(d++)] = palette[(src[s] >> 5 & 0x1)];
        buffer[(d++)] = palette[(src[s] >> 4 & 0x1)];
        buffer[(d++)] = palette[(src[s] >> 3 & 0x1)];
        buffer[(d++)] = palette[(src[s] >> 2 & 0x1)];
        buffer[(d++)] = palette[(src[s] >> 1 & 0x1)];
        buffer[(d++)] = palette[(src[s] & 0x1)];
        s++;
      }
    }
    else if (this.pixelFormat == 22018)
    {
      while (d < pixelArea) {
        buffer[(d++)] = palette[(src[(s++)] & 0xFF)];
      }
    }
    else if (this.pixelFormat == 22258)
    {
      // values above 127 copy (value - 128) literal pixels, others repeat the next pixel
      while (d < pixelArea)
      {
        count = src[(s++)] & 0xFF;
        if (count > 127)
        {
          // Example: 0x82 a b gives the two pixels a and b, while 0x03 c gives c three times.
          for (count -= 128; count > 0; count--)
          {
            buffer[d] = palette[(src[(s++)] & 0xFF)];
            d++;
          }
        }
        else
        {
          int c = palette[(src[(s++)] & 0xFF)];
          for (; count > 0; count--)
          {
            buffer[d] = c;
            d++;
          }
        }
      }
    }
    
    return buffer;
  }

  public final void setPalette(int theIndex)
  {
		this.paletteIndex = theIndex;
  }

  public final void setLineSpacing(int spacing)
  {
    lineSpacing = spacing;
  }

  /** The image cache is not built; frames are decoded when drawn. */
  public final void setBounds(int palette, int first, int last, int unused)
  {
  }

  public final void update()
  {
  }

  public final void reset()
  {
  }

  final void prepare()
  {
    // Half the glyph height of module 0.
    lineSpacing = (height[0] & 0xFF) >> 1;
  }

  /**
   * Sets the static textWidth to the widest line and textHeight to the total height of the current
   * slice. Each glyph advances by its module width minus its part dx plus the spacing partData[1],
   * and one trailing spacing is removed at the end. Example: two glyphs 6 wide with dx 0 and
   * spacing 1 give 7 + 7 - 1 = 13.
   */
  public final void measureText(String s)
  {
    textWidth = 0;
    textHeight = (height[0] & 0xFF);
    int width = 0;
			
			int start = lineStart >= 0 ? lineStart : 0;
			int end = lineEnd >= 0 ? lineEnd : s.length();
    for (int i = start; i < end; i++)
    {
      char c = s.charAt(i);
					
					int charIndex;
      if (c > ' ')
      {
							// Characters above 255 are counted as char 0 so that charMap is never
							// indexed past 255.
							if (c > 255)
							{
    					 System.out.println("Unknown char: " + (int)c);
								c = '\000';
							}
           if (charMap == null)
           {
            System.out.println("ERROR: charMap is null !!!");
             break;
           }
           charIndex = charMap[c] & 0xFF;
      }
      else if (c == ' ')
      {
        width += (this.width[0] & 0xFF) + partData[1];
        continue;
      }
      else if (c == '\n')
      {
        if (width > textWidth) {
          textWidth = width;
        }
        width = 0;
        textHeight += lineSpacing + (this.height[0] & 0xFF);
        continue;
      }
      else
      {
        // \001 takes the next character as a palette number, which adds no width, so both
        // characters are skipped; \002 takes the next character's code as the part index directly.
        if (c == '\001') 
        {
          i++;
        }
        if (c == '\002')
        {
          i++;
          charIndex = s.charAt(i);
        }
        else
        {continue;}
      }
      int glyphIndex = partData[(charIndex << 2)] & 0xFF;
				
      width += (this.width[glyphIndex] & 0xFF) - partData[((charIndex << 2) + 1)] + partData[1];
    }
    if (width > textWidth) {
      textWidth = width;
    }
    if (textWidth > 0) {
      textWidth -= partData[1];
    }
  }

  public final void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    // Upper-cased first, so charMap only needs upper-case entries.
    text = text.toUpperCase();
				
    y -= partData[2];
    // 0x2B is RIGHT | HCENTER | BOTTOM | VCENTER; only these anchors need the slice measured.
    if ((anchor & 0x2B) != 0)
    {
      measureText(text);
      if ((anchor & 0x8) != 0)
      {
        x -= textWidth;
      }
      else if ((anchor & 0x1) != 0)
      {
        x -= textWidth >> 1;
      }
      if ((anchor & 0x20) != 0)
      {
        y -= textHeight;
      }
      else if ((anchor & 0x2) != 0)
      {
        y -= textHeight >> 1;
      }
    }
    int tx = x;
    int ty = y;
    int paletteBase = paletteIndex;
					
					int i;
     char c;
					
					int start = lineStart >= 0 ? lineStart : 0;
					int end = lineEnd >= 0 ? lineEnd : text.length();
      for (i = start; i < end; i++)
      {
      c = text.charAt(i);
      int charIndex;
      if (c > ' ')
      {
						// Characters beyond 255 are drawn as char 0, as measureText counts them.
						charIndex = charMap[c > 255 ? 0 : c] & 0xFF;
      }
      else if (c == ' ')
      {
        tx += (width[0] & 0xFF) + partData[1];
        continue;
      }
      else if (c == '\n')
      {
        tx = x;
        ty += lineSpacing + (height[0] & 0xFF);
        continue;
      }
      else
      {
        // \001 selects the palette given by the next character
        if (c == '\001') 
        {
						  i++;
						  c = text.charAt(i);
								paletteIndex = c;
								continue;
         }
        if (c == '\002')
        {
          i++;
          charIndex = text.charAt(i);
        }
        else
        {
        	continue;
        }
      }
      int frame = partData[(charIndex << 2)] & 0xFF;
      // Glyphs are parts of frame 0 drawn unflipped at the pen position.
      drawPart(g, 0, charIndex, tx, ty, 0);
      tx += (width[frame] & 0xFF) - partData[((charIndex << 2) + 1)] + partData[1];
    }
				
    // Any palette switch made by \001 lasts only for this call.
    paletteIndex = paletteBase;
  }

  public final void drawParagraph(Graphics g, String text, int x, int y, int anchor)
  {
    // Each '\n' ends a line and the string's end closes the last, so numLines is one more than the
    // number of newlines.
    int numLines = 0;
    int end = text.length();
    int[] lineEndings = new int[100];
    for (int i = 0; i < end; i++) {
      if (text.charAt(i) == '\n') {
        lineEndings[(numLines++)] = i;
      }
    }
    lineEndings[(numLines++)] = end;
				
    // Lines sit 3 pixels further apart than in drawString; with two lines and a BOTTOM anchor the
    // block moves up one lineHeight.
    int lineHeight = lineSpacing + (height[0] & 0xFF) + 3;
    if ((anchor & 0x20) != 0)
    {
      y -= lineHeight * (numLines - 1);
    }
    else if ((anchor & 0x2) != 0)
    {
      // Example: lineHeight 12 and three lines with VCENTER move the block up 12 * 2 >> 1 = 12.
      y -= (lineHeight * (numLines - 1) >> 1);
    }
    for (int i = 0; i < numLines; i++)
    {
      // Each line is the slice after the previous newline; drawString then measures only that
      // slice, so anchors apply per line.
      lineStart = (i > 0 ? 1 + lineEndings[(i - 1)] : 0);
      lineEnd = lineEndings[i];
      drawString(g, text, x, y + i * lineHeight, anchor);
    }
    // Restores the whole-string range for later drawString and measureText calls, since these fields
    // are static.
    lineStart = -1;
    lineEnd = -1;
  }

  /**
   * Breaks text into lines no wider than maxWidth, at spaces and at '\n'. Result [0] is the line
   * count, [1..count] the end of each line; it is also kept in lineCount and lineBreaks.
   */
  public final short[] wrapText(String text, int maxWidth)
  {
    short[] breaks = new short[text.length() + 2];
    int lines = 0;
    int start = 0;
    int lastSpace = -1;
    for (int i = 0; i <= text.length(); i++)
    {
      // The string's end is treated as a final newline so that the last line is always measured
      // and closed.
      char c = i < text.length() ? text.charAt(i) : '\n';
      if (c == '\001' || c == '\002')
      {
        i++;
        continue;
      }
      if (c != ' ' && c != '\n')
      {
        continue;
      }
      lineStart = start;
      lineEnd = i;
      measureText(text);
      // A word wider than maxWidth with no earlier space on its line is kept whole rather than
      // split.
      if (textWidth > maxWidth && lastSpace > start)
      {
        // too wide: break at the previous space and scan again from there
        breaks[(++lines)] = (short)lastSpace;
        start = lastSpace + 1;
        // The loop's increment resumes at lastSpace + 1. Example: for "AB CD EF" where only "AB
        // CD" fits, the end measures too wide, a break is stored at 5, scanning restarts at 6, and
        // the end then closes "EF" at 8, giving [2, 5, 8].
        i = lastSpace;
        lastSpace = -1;
        continue;
      }
      if (c == '\n')
      {
        breaks[(++lines)] = (short)i;
        start = i + 1;
        lastSpace = -1;
      }
      else
      {
        lastSpace = i;
      }
    }
    lineStart = -1;
    lineEnd = -1;
    breaks[0] = (short)lines;
    lineHeight[0] = height[0] & 0xFF;
    lineCount = breaks;
    lineBreaks = breaks;
    return breaks;
  }

  /** Draws lines first..last-1 (last -1 = all) of a wrapText result, each anchored as given. */
  public final void drawWrapped(Graphics g, String text, short[] breaks, int x, int y, int first, int last, int anchor)
  {
    if (last < 0 || last > breaks[0])
    {
      last = breaks[0];
    }
    int pitch = lineSpacing + (height[0] & 0xFF);
    // The block spans the lines minus one trailing gap. Example: pitch 12, spacing 4 and three
    // lines give 32, and VCENTER lifts it by 16.
    int blockHeight = pitch * (last - first) - lineSpacing;
    if ((anchor & 0x20) != 0)
    {
      y -= blockHeight;
    }
    else if ((anchor & 0x2) != 0)
    {
      y -= blockHeight >> 1;
    }
    for (int i = first; i < last; i++)
    {
      lineStart = i > 0 ? breaks[i] + 1 : 0;
      lineEnd = breaks[(i + 1)];
      // The vertical anchor bits are cleared because the whole block has already been shifted; the
      // horizontal bits still align each line on its own.
      drawString(g, text, x, y + (i - first) * pitch, anchor & ~0x22);
    }
    lineStart = -1;
    lineEnd = -1;
  }
}
