/*
 * Loads a language's string table from a resource into packed byte entries, decodes entries into
 * Strings, wraps text into lines by pixel width, and draws text with either a system Font or a
 * bitmap font made of sprite frames. State is static and shared: two font slots, each with an
 * optional Font, a color, a sprite slot and a glyph table, plus the current font and the string
 * table. loadStrings must run before getString, and acquireFont before measuring or drawing with a
 * bitmap font. setFont picks the font that drawString, drawChars and drawLines use. Each width
 * query and draw call checks fonts[i] and takes the Font path if one is set, or the glyph path if
 * it is null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer
   extends SpriteSheet {


   // ======================================================================
   // Data
   // ======================================================================

   private static Font[] fonts = new Font[2];
   /**
    * Used only on the system-Font path of drawText.
    */
   private static int[] colors = new int[2];
   /**
    * Sprite slot returned by loadSprite; getFrameValue and drawAnchored read glyph metrics and
    * images from it.
    */
   private static int[] glyphSlots = new int[2];
   /**
    * Layout: [0] is the glyph count, [1] packs the space width in its low byte and a signed
    * per-char spacing in its high byte, and [2] onward hold the char codes, in frame order.
    */
   private static short[][] glyphData = new short[2][];
   /**
    * Stays -1 until setFont runs; drawText indexes arrays with it.
    */
   private static int currentFont = -1;
   /**
    * One packed entry per string index; an entry is null where the resource stored format 0.
    */
   private static byte[][] strings;


   // ======================================================================
   // Localized Strings
   // ======================================================================

   public final void loadStrings(int language) {
      String res_name;
      byte[] data;
      int offset;
      int fmt;
      int count;
      int i;
      strings = null;
      // Each resource name takes four bytes in stringFileNames and is cut short at the first zero
      // byte.
      int baseIdx = language << 2;
      int name_len = 0;
      while (name_len < 4 && ResourceLoader.stringFileNames[baseIdx + name_len] != 0) {
         name_len++;
      }
      // Builds the name from bytes as they stand; a name of fewer than four bytes ends at its
      // first zero.
      res_name = new String(ResourceLoader.stringFileNames, baseIdx, name_len);
      if ((data = this.readResource(res_name, -1)) != null) {
         offset = 0;
         // The first short is the entry count, and entries begin at offset 2.
         strings = new byte[count = ResourceLoader.readShort(data, offset)][];
         offset = 2;
         for (i = 0; i < count; i++) {
            int breakCount;
            // The format byte's low two bits give bytes per char, and bit 4 marks a break table
            // whose count is a short at offset + 3. Format 0 is a one-byte placeholder that leaves
            // a null entry.
            if ((fmt = data[offset]) != 0) {
               breakCount = ((fmt & 4) != 0) ? ResourceLoader.readShort(data, offset + 3) : 0;
               int bytesPerChar = fmt & 3;
               short len = ResourceLoader.readShort(data, offset + 1);
               // Each break record is 2 bytes, or 3 when the length exceeds 255. Example:
               // bytesPerChar 2, len 10, three breaks gives 3 + 20 + 2 + 3*2 = 31 bytes.
               int entry_len = 3 + len * bytesPerChar + (((breakCount != 0) ? (2 + breakCount * ((len > 255) ? 3 : 2)) : 0));
               // The whole entry, header included, is copied, so readers parse it from offset 0
               // with the same layout.
               strings[i] = new byte[entry_len];
               System.arraycopy(data, offset, strings[i], 0, entry_len);
               offset += entry_len;
            } else {
               offset++;
            }
         }
      }
   }

   public static String getString(int index) {
      byte[] data;
      int len;
      int start;
      char[] buf;
      int i;
      int k;
      // An index beyond the table throws, and a placeholder entry returns null.
      if ((data = strings[index]) != null) {
         len = ResourceLoader.readShort(data, 1);
         // Text starts after the 3-byte header, or at 5 when the break-count short is present.
         start = ((data[0] & 4) != 0) ? 5 : 3;
         buf = new char[len];
         // One-byte text is read unsigned, so byte 0xE9 becomes char 233, not -23.
         if ((data[0] & 3) == 1) {
            for (i = 0; i < len; i++) {
               buf[i] = (char)(data[start + i] & 255);
            }
         } else {
            for (i = 0; i < len; i++) {
               k = start + (i << 1);
               buf[i] = (char)ResourceLoader.readShort(data, k);
            }
         }
         return new String(buf);
      }
      return null;
   }


   // ======================================================================
   // Text Wrapping
   // ======================================================================

   public final String[] wrapText(String str, int font, int maxWidth) {

      String[] result = null;

      int len = str.length();
      // Re-encodes the string in the loadStrings entry layout (format 2, no break table), the
      // layout the parser below reads.
      byte[] src = new byte[3 + (len << 1)];
      src[0] = 2;
      src[1] = (byte)(len >> 8);
      src[2] = (byte)len;
      for (int i = 0; i < len; i++) {
         char c = str.charAt(i);
         src[3 + (i << 1)] = (byte)(c >> 8);
         src[4 + (i << 1)] = (byte)c;
      }

      // src[0] is always 2 here, so num_breaks is 0 and text starts at offset 3.
      short count = ResourceLoader.readShort(src, 1);
      short num_breaks = ((src[0] & 4) != 0) ? ResourceLoader.readShort(src, 3) : 0;
      int offset = (num_breaks != 0) ? 5 : 3;
      int bytesPerChar = src[0] & 3;
      // One extra cell holds a sentinel newline that flushes the last line in both passes.
      char[] chars = new char[count + 1];
      int[] char_widths = new int[count + 1];
      int stringWidth = 0;
      if (bytesPerChar == 1) {
         for (int i = 0; i < count; i++) {
            chars[i] = (char)(src[offset + i] & 255);
         }
      } else {
         for (int i = 0; i < count; i++) {
            chars[i] = (char)ResourceLoader.readShort(src, offset + (i << 1));
         }
      }
      chars[count] = '\n';
      for (int i = 0; i < count; i++) {
         char_widths[i] = getCharWidth(font, chars[i]);
         stringWidth += char_widths[i];
      }
      boolean hasNewline = false;
      for (int i = 0; i < count; i++) {
         if (chars[i] == '\n') {
            hasNewline = true;
         }
      }

      // Fast path: text that fits and has no newline comes back as a single line.
      if (stringWidth <= maxWidth && !hasNewline) {
         result = new String[1];
         result[0] = normalizeChars(new String(chars, 0, count));
      } else {
         int[] breaks = null;
         if (num_breaks != 0) {
            breaks = new int[num_breaks];
            // Break records are 2 bytes (position, flag) when there are under 256 chars, else 3
            // bytes (short position, flag). The flag goes in the top 8 bits and the position in
            // the low 24.
            if (count < 256) {
               for (int i = 0; i < num_breaks; i++) {
                  breaks[i] = src[offset + count * bytesPerChar + (i << 1)] & 255;
                  breaks[i] |= (src[offset + count * bytesPerChar + (i << 1) + 1] & 255) << 24;
               }
            } else {
               for (int i = 0; i < num_breaks; i++) {
                  breaks[i] = ResourceLoader.readShort(src, offset + count * bytesPerChar + (i << 1) + i);
                  breaks[i] |= (src[offset + count * bytesPerChar + (i << 1) + i + 2] & 255) << 24;
               }
            }
         }
         int w_space = getCharWidth(font, ' ');
         int w_hyphen = getCharWidth(font, '-');
         // First pass counts the lines, second pass fills them in
         for (int i = 0; i < 2; i++) {
            int line = 0;
            int line_start = 0;
            int word_width = 0;
            int word_length = 0;
            int line_width = 0;
            int next_break = 0;
            for (int k = 0; k <= count; k++) {
               char c = chars[k];
               // A break whose flag byte is zero costs a hyphen's width when it ends a line.
               boolean at_break = next_break < num_breaks && k == (breaks[next_break] & 16777215);
               int hyphen_width = (at_break && (breaks[next_break] & -16777216) == 0) ? w_hyphen : 0;
               if (c == ' ' || c == '\n' || at_break) {
                  // Example with every char and space 5 wide and maxWidth 30: for "ab cd ef", the
                  // line reaches 30 after "cd ", so "ef" (10) at the sentinel overflows. The lines
                  // become "ab cd" and "ef".
                  if (line_width + word_width + hyphen_width > maxWidth) {
                     // line_end is where the pending word starts, so the whole word moves to the
                     // next line.
                     int line_end = k - word_length;
                     // A line_width of 0 means a single word is wider than maxWidth. No empty line
                     // is emitted, and the word starts the line and overflows it.
                     if (line_width != 0) {
                        if (i == 1) {
                           // One trailing space is dropped from the emitted line.
                           result[line] = new String(chars, line_start, line_end - line_start - ((chars[line_end - 1] == ' ') ? 1 : 0));
                           // Appends the hyphen when the line ends exactly at a break whose flag
                           // byte is zero.
                           if (num_breaks != 0 && next_break != 0 && (breaks[next_break - 1] & 16777215) == line_end && (breaks[next_break - 1] & -16777216) == 0) {
                              result[line] = new StringBuffer().append(result[line]).append("-").toString();
                           }
                        }
                        line++;
                     }
                     line_start = line_end;
                     line_width = 0;
                  }
                  if (c == ' ') {
                     line_width += w_space;
                  }
                  line_width += word_width;
                  // At a break, the char at k starts the next word, so it seeds that word's width
                  // and length.
                  if (at_break) {
                     word_length = 1;
                     word_width = char_widths[k];
                  } else {
                     word_length = 0;
                     word_width = 0;
                  }
                  // A newline always ends a line, even an empty one, so "a\n\nb" gives three
                  // lines.
                  if (c == '\n') {
                     if (i == 1) {
                        result[line] = new String(chars, line_start, k - line_start);
                     }
                     line++;
                     line_start = k + 1;
                     line_width = 0;
                  }
               } else {
                  // Chars 172 and 160 measure as a space but do not split words; normalizeChars
                  // turns them into spaces afterwards.
                  if (c == 172 || c == 160) {
                     word_width += w_space;
                  } else {
                     word_width += char_widths[k];
                  }
                  // A break char was already counted when the word was reset.
                  if (at_break == false) {
                     word_length++;
                  }
               }
               if (at_break) {
                  next_break++;
               }
            }
            if (i == 0) {
               result = new String[line];
            }
         }

         for (int i = 0; i < result.length; i++) {
            result[i] = normalizeChars(result[i]);
         }
      }
      return result;
   }

   private static String normalizeChars(String s) {
      // Each call replaces one occurrence, so the loop runs until none is left.
      while (s.indexOf(172) != -1) {
         s = replaceOnce(s, "\u00ac", " ");
      }
      while (s.indexOf(160) != -1) {
         s = replaceOnce(s, "\u00a0", " ");
      }
      return s;
   }

   /**
    * Replaces only the first occurrence; the tail is appended only when the match is not at the
    * very end.
    */
   private static String replaceOnce(String s, String from, String to) {
      int index = s.indexOf(from);
      if (index == -1) {
         return s;
      } else {
         String result = new StringBuffer().append(s.substring(0, index)).append(to).toString();
         if (index != s.length() - from.length()) {
            result = new StringBuffer().append(result).append(s.substring(index + from.length())).toString();
         }
         return result;
      }
   }


   // ======================================================================
   // Font Management
   // ======================================================================

   public final int acquireFont(int fontId) {

      // Loads or reuses the sprite for this font. The sprite slot is the cache key. A matching
      // slot is reused, otherwise the first free slot is taken. When both slots are full the frame
      // is released and -1 is returned.
      int glyphSlot = this.loadSprite(fontId + 1, -1, 1, true);
      for (int i = 0; i < 2; i++) {
         if (glyphData[i] != null && glyphSlots[i] == glyphSlot) {
            return i;
         }
      }
      for (int i = 0; i < 2; i++) {
         if (fonts[i] == null && glyphData[i] == null) {
            // Fills the free slot with the glyph table and records its sprite slot as the cache
            // key.
            glyphData[i] = this.readShortArray(fontId);
            glyphSlots[i] = glyphSlot;
            return i;
         }
      }
      this.releaseFrame(glyphSlot);
      return -1;
   }

   /**
    * Searches codes from index 2 onward. The position found is also the frame index used with
    * getFrameValue, and -1 means unknown char or no table.
    */
   private static int findGlyph(int fontIdx, char c) {
      if (glyphData[fontIdx] != null) {
         for (int i = 0; i < glyphData[fontIdx][0]; i++) {
            if (glyphData[fontIdx][i + 2] == c) {
               return i;
            }
         }
      }
      return -1;
   }

   public final int getFontHeight(int fontIdx) {
      int result;
      if (fonts[fontIdx] == null) {
         // Bitmap font height comes from frame 0 of the font's sprite.
         result = this.getFrameValue(glyphSlots[fontIdx], 0, 0, 5);
      } else {
         result = fonts[fontIdx].getHeight();
      }
      return result;
   }

   public final int getTextWidth(int fontIdx, String str) {
      int length = str.length();
      int w = 0;
      for (int i = 0; i < length; i++) {
         w += getCharWidth(fontIdx, str.charAt(i));
      }
      return w;
   }


   // ======================================================================
   // Text Rendering
   // ======================================================================

   private int getCharWidth(int fontIdx, char c) {
      int result;
      int glyph;
      if (fonts[fontIdx] == null) {
         if (c == ' ') {
            result = (glyphData[fontIdx][1] & 255) + (byte)(glyphData[fontIdx][1] >> 8);
         } else if ((glyph = findGlyph(fontIdx, c)) == -1) {
            // Unknown chars measure 0, and drawText skips them without moving x.
            result = 0;
         } else {
            result = this.getFrameValue(glyphSlots[fontIdx], glyph, 0, 6) + (byte)(glyphData[fontIdx][1] >> 8);
         }
      } else {
         result = fonts[fontIdx].charWidth(c);
      }
      return result;
   }

   /**
    * currentFont is static and shared. It must be set before drawing, since drawText indexes
    * arrays with it and -1 would throw.
    */
   public static void setFont(Graphics g, int fontIdx) {
      if (fonts[fontIdx] != null) {
         g.setFont(fonts[fontIdx]);
      }
      currentFont = fontIdx;
   }

   private void drawText(Graphics g, String text, char[] chars, int offset, int length, int x, int y, int anchor) {
      // Culls text far off screen: with screenHeight 320, only y from -80 to 400 is drawn. 5 * h
      // >> 2 groups as (5 * h) >> 2.
      if (y < -(GameScreen.screenHeight >> 2)) {
         // do nothing
      } else if (y > 5 * GameScreen.screenHeight >> 2) {
         // do nothing
      } else {
         int h;
         int glyphSlot;
         int cellWidth;
         char c;
         int glyph;
         // VCENTER and BOTTOM become TOP by shifting y, because bitmap glyphs and drawString
         // text all draw top-aligned.
         if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            h = getFontHeight(currentFont);
            if ((anchor & Graphics.VCENTER) != 0) {
               y -= h >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
               y -= h;
            }
            anchor &= ~(Graphics.VCENTER | Graphics.BOTTOM);
            anchor |= Graphics.TOP;
         }
         if (fonts[currentFont] == null) {
            // h is reused here as the space advance.
            h = getCharWidth(currentFont, ' ');
            glyphSlot = glyphSlots[currentFont];
            cellWidth = this.getFrameValue(glyphSlot, 0, 0, 4);
            // HCENTER and RIGHT are resolved by measuring the text first.
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
               int textWidth = 0;
               for (int i = 0; i < length; i++) {
                  textWidth += getCharWidth(currentFont, (text != null) ? text.charAt(offset + i) : chars[offset + i]);
               }
               if ((anchor & Graphics.HCENTER) != 0) {
                  x -= textWidth >> 1;
               } else if ((anchor & Graphics.RIGHT) != 0) {
                  x -= textWidth;
               }
            }
            for (int i = 0; i < length; i++) {
               if ((c = (text != null) ? text.charAt(offset + i) : chars[offset + i]) == ' ') {
                  x += h;
               } else if ((glyph = findGlyph(currentFont, c)) != -1) {
                  // Glyphs use GameConfig.frameAnchor rather than the caller's anchor, since x and
                  // y were already adjusted. Each x is shifted by a frame value modulo the cell
                  // width.
                  this.drawAnchored(g, glyphSlot, glyph, (x - this.getFrameValue(glyphSlot, glyph, 0, 8) % cellWidth), y, GameConfig.frameAnchor);
                  x += getCharWidth(currentFont, c);
               }
            }
         } else {
            // The anchor passes through, with its vertical part already turned into TOP.
            g.setColor(colors[currentFont]);
            if (text != null) {
               g.drawString(text, x, y, anchor);
            } else {
               g.drawChars(chars, offset, length, x, y, anchor);
            }
         }
      }
   }

   public final void drawChars(Graphics g, char[] str, int offset, int x, int y, int anchor) {
      // Always draws exactly four chars, so str needs at least offset + 4 entries.
      drawText(g, null, str, offset, 4, x, y, anchor);
   }

   public final void drawString(Graphics g, String str, int x, int y, int anchor) {
      drawText(g, str, null, 0, str.length(), x, y, anchor);
   }

   /**
    * Centres or bottom-aligns the block as a whole: 3 lines of height 12 with VCENTER move y up by
    * 18.
    */
   public final void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int lineHeight) {

      int length = lines.length;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= lineHeight * length >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= lineHeight * length;
      }
      // Keeps only the horizontal bits and forces TOP, because y already accounts for the vertical
      // anchor; line i is drawn at y + lineHeight * i.
      anchor &= Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT;
      anchor |= Graphics.TOP;
      for (int i = 0; i < length; i++) {
         drawString(g, lines[i], x, y + lineHeight * i, anchor);
      }
   }
}
