/*
 * Wraps an LCDUI Font to measure strings and single characters, and keeps reference glyph widths
 * and a line height that initMetrics either reads from the font or sets to fixed values, depending
 * on measured.
 */
import javax.microedition.lcdui.Font;

public final class TextMetrics {
   protected Font font;
   public boolean measured = false;
   public byte cjkWidth = 16;
   private byte upperWidth = 16;
   private byte lowerWidth = 16;
   public byte lineHeight = 20;

   public TextMetrics(Font font) {
      this.font = font;
      // measured is still false when the constructor body runs, so initMetrics is not called here
      // and the declared defaults stay.
      if(this.measured) {
         this.initMetrics((byte)16, (byte)16, (byte)8, (byte)20);
      }

   }

   public final int stringWidth(String text) {
      char[] chars = text.toCharArray();
      return this.font.charsWidth(chars, 0, chars.length);
   }

   public final int charWidth(char c) {
      return this.font.charWidth(c);
   }

   // only the upper-case fallback width is taken from the arguments
   public final void initMetrics(byte defaultCjkWidth, byte defaultUpperWidth, byte defaultLowerWidth, byte defaultLineHeight) {
      if(this.measured) {
         this.cjkWidth = (byte)this.font.charWidth('\u56fd');
         this.upperWidth = (byte)this.font.charWidth('M');
         this.lowerWidth = (byte)this.font.charWidth('m');
         this.lineHeight = (byte)this.font.getHeight();
         // Any result of zero or less falls back; since widths are cast to byte, a width over 127
         // turns negative and falls back too, e.g. 200 becomes -56.
         if(this.cjkWidth <= 0) {
            this.cjkWidth = 16;
         }

         if(this.upperWidth <= 0) {
            this.upperWidth = defaultUpperWidth;
         }

         if(this.lowerWidth <= 0) {
            this.lowerWidth = 8;
         }

         if(this.lineHeight <= 0) {
            this.lineHeight = 20;
         }
      } else {
         this.cjkWidth = 16;
         this.upperWidth = defaultUpperWidth;
         this.lowerWidth = 8;
         this.lineHeight = 20;
      }

   }
}
