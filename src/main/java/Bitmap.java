/*
 * Holds an image as a width×height array of 16-bit ARGB 4444 pixels and draws it through the Nokia
 * DirectGraphics API. A bitmap comes from a PNG resource, which can be recoloured first by
 * rewriting its palette chunk, or from one cell of a larger sheet, or as a flipped or rotated view
 * that shares another bitmap's pixel array. Each bitmap carries a drawing offset, set by setAnchor
 * and adjusted by move, which drawAligned adds after aligning by the anchor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {
   /**
    * Row-major, width entries per row; the transform constructor shares this array, so writes to
    * it show in every view built from it.
    */
   public short[] pixels;
   public int width;
   public int height;
   /**
    * Added to the draw position in drawAligned; setAnchor assigns it for right and centre anchors,
    * and move adds to it.
    */
   private int offsetX;
   private int offsetY;
   /**
    * DirectGraphics transform flags passed to drawPixels; 0 draws the pixels unchanged.
    */
   private int manipulation = 0;

   /**
    * Copies cell (col, row) of a sheet cut into cellWidth×cellHeight tiles, one row per arraycopy;
    * the cell must lie inside the source or arraycopy throws. Example: col 2, row 1, 16×16 cells
    * in a 64-wide sheet start at (0+16)*64+32 = 1056.
    */
   public Bitmap(Bitmap source, int col, int row, int cellWidth, int cellHeight) {
      this.width = cellWidth;
      this.height = cellHeight;
      int baseX = col * cellWidth;
      int baseY = row * cellHeight;
      this.pixels = new short[cellWidth * cellHeight];

      for(int y = 0; y < cellHeight; ++y) {
         System.arraycopy(source.pixels, (y + baseY) * source.width + baseX, this.pixels, y * cellWidth, cellWidth);
      }

   }

   /**
    * Bit 1 flips horizontally, 2 flips vertically, and 4, 8 and 16 rotate by 90, 180 and 270;
    * several bits combine into one flag set. The pixel array is shared with source, not copied.
    */
   public Bitmap(Bitmap source, int transform) {
      this.pixels = source.pixels;
      this.width = source.width;
      this.height = source.height;
      this.offsetX = source.offsetX;
      this.offsetY = source.offsetY;
      int t = 0;
      if ((transform & 1) != 0) {
         t = DirectGraphics.FLIP_HORIZONTAL;
      }

      if ((transform & 2) != 0) {
         t |= DirectGraphics.FLIP_VERTICAL;
      }

      if ((transform & 4) != 0) {
         t |= DirectGraphics.ROTATE_90;
      }

      if ((transform & 8) != 0) {
         t |= DirectGraphics.ROTATE_180;
      }

      if ((transform & 16) != 0) {
         t |= DirectGraphics.ROTATE_270;
      }

      this.manipulation = t;
   }

   /**
    * Decodes the named PNG resource and reads its pixels back in 4444 ARGB format.
    */
   public Bitmap(String name) throws Exception {
      byte[] data = Res.readBytes(name + ".png");
      Image img = DirectUtils.createImage(data, 0, data.length);
      this.width = img.getWidth();
      this.height = img.getHeight();
      DirectGraphics dg = DirectUtils.getDirectGraphics(img.getGraphics());
      this.pixels = new short[this.width * this.height];
      dg.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   /**
    * Left and top anchors leave the current offset as it is. When manipulation is exactly one
    * flip, the matching sides are swapped, so a right-anchored frame stays on the right after its
    * pixels are mirrored.
    */
   public final void setAnchor(int anchor, int spriteWidth, int spriteHeight) {
      int h = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
      int v = anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM);
      // flipped bitmaps swap left/right or top/bottom alignment
      if (this.manipulation == DirectGraphics.FLIP_HORIZONTAL) {
         if ((h & Graphics.LEFT) != 0) {
            h = Graphics.RIGHT;
         } else if ((h & Graphics.RIGHT) != 0) {
            h = Graphics.LEFT;
         }
      } else if (this.manipulation == DirectGraphics.FLIP_VERTICAL) {
         if ((v & Graphics.TOP) != 0) {
            v = Graphics.BOTTOM;
         } else if ((v & Graphics.BOTTOM) != 0) {
            v = Graphics.TOP;
         }
      }

      anchor = h | v;
      if ((anchor & Graphics.RIGHT) != 0) {
         this.offsetX = spriteWidth - this.width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         // Subtraction binds tighter than the shift, so this is half the spare space: a cell of 32
         // and a width of 20 give 6.
         this.offsetX = spriteWidth - this.width >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         this.offsetY = spriteHeight - this.height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         this.offsetY = spriteHeight - this.height >> 1;
      }

   }

   public final void move(int dx, int dy) {
      this.offsetX += dx;
      this.offsetY += dy;
   }

   public final void draw(Graphics g, int x, int y) {
      this.drawAligned(g, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Moves (x, y) from the anchor point to the top-left corner using this bitmap's size, then adds
    * the offsets. Example: HCENTER|BOTTOM for a 20×10 bitmap at (50, 40) draws from (40, 30) plus
    * the offset.
    */
   public final void drawAligned(Graphics g, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= this.width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= this.width;
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.height >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.height;
      }

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // The true argument makes drawPixels honour the alpha channel of the 4444 pixels.
      dg.drawPixels(this.pixels, true, 0, this.width, x + this.offsetX, y + this.offsetY, this.width, this.height, this.manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   /**
    * Palette indexes other than 1 recolour the PNG bytes before decoding; working on a copy leaves
    * the array returned by Res.readBytes unmodified.
    */
   public Bitmap(String name, int paletteIndex) {
      byte[] data = Res.readBytes(name + ".png");
      if (paletteIndex != 1) {
         byte[] copy = new byte[data.length];
         System.arraycopy(data, 0, copy, 0, data.length);
         applyPalette(data = copy, paletteIndex);
      }

      Image img = DirectUtils.createImage(data, 0, data.length);
      this.width = img.getWidth();
      this.height = img.getHeight();
      DirectGraphics dg = DirectUtils.getDirectGraphics(img.getGraphics());
      this.pixels = new short[this.width * this.height];
      dg.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   // rewrites the PNG's PLTE chunk in place (grayscale or palette swap) and recomputes its CRC
   public static final void applyPalette(byte[] data, int paletteIndex) {
      // Any exception, such as reading past the end of a short array, is printed, and data may be
      // left partly rewritten.
      try {
         // The fallback is where the chunk after IHDR starts: the 8-byte PNG signature plus the
         // 25-byte IHDR chunk. The scan replaces it with the start of the length field, 4 bytes
         // before the first "PLT" found.
         int pos = 33;
         int limit = data.length - 3;

         int length;
         int i;
         for(i = 0; i < limit; ++i) {
            if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T') {
               pos = i - 4;
               break;
            }
         }

         // The chunk length is a big-endian 32-bit value.
         length = (data[pos] & 255) << 24;
         i = pos + 1;
         length |= (data[i] & 255) << 16;
         ++i;
         length |= (data[i] & 255) << 8;
         ++i;
         length |= data[i] & 255;
         // The PNG CRC-32 starts at all ones and covers the 4 chunk-type bytes and then the data,
         // but not the length.
         int crc = -1;

         for(int c = 0; c < 4; ++c) {
            crc = updateCrc(data[pos + 4 + c], crc);
         }

         pos += 8;
         int r = 0;
         int g = 0;
         int b = 0;

         // Each palette entry is 3 bytes, R, G and B; with index 1 the colours stay as they are,
         // but the CRC is still recomputed.
         for(i = pos; i < pos + length; i += 3) {
            r = data[i] & 255;
            g = data[i + 1] & 255;
            b = data[i + 2] & 255;
            if (paletteIndex == 0) {
               // Index 0 turns every entry except this one colour into a gray equal to the average
               // of its channels, so (30, 60, 90) becomes 60.
               if (r != 244 || g != 244 || b != 230) {
                  int n = (r + g + b) / 3;
                  data[i] = (byte)n;
                  data[i + 1] = (byte)n;
                  data[i + 2] = (byte)n;
               }
            } else if (paletteIndex != 1) {
               // Any other index replaces an entry that equals row a of palette 1 with row a of
               // the target palette; entries with no match stay.
               int[][] srcPalette = ColorUtil.palettes[1];
               int[][] dstPalette = ColorUtil.palettes[paletteIndex];

               for(int a = 0; a < srcPalette.length; ++a) {
                  if (srcPalette[a][0] == r && srcPalette[a][1] == g && srcPalette[a][2] == b) {
                     data[i] = (byte)dstPalette[a][0];
                     data[i + 1] = (byte)dstPalette[a][1];
                     data[i + 2] = (byte)dstPalette[a][2];
                     break;
                  }
               }
            }

            crc = updateCrc(data[i], crc);
            crc = updateCrc(data[i + 1], crc);
            crc = updateCrc(data[i + 2], crc);
         }

         // After the final complement, the CRC is stored big-endian in the 4 bytes right after the
         // data, where PNG keeps it.
         crc = ~crc;
         i = pos + length;
         data[i++] = (byte)(crc >> 24);
         data[i++] = (byte)(crc >> 16);
         data[i++] = (byte)(crc >> 8);
         data[i++] = (byte)crc;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Folds one byte into a running CRC-32 bit by bit with the reflected polynomial 0xEDB88320 used
    * by PNG and zlib; the caller supplies the starting -1 and the final complement.
    */
   public static final int updateCrc(byte value, int crc) {
      crc ^= value & 255;

      for(int i = 0; i < 8; ++i) {
         if ((crc & 1) != 0) {
            crc = crc >>> 1 ^ 0xEDB88320;
         } else {
            crc >>>= 1;
         }
      }

      return crc;
   }
}
