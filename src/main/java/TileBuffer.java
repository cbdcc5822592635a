/**
 * Holds a block of ARGB pixels sized by setSize, fills it with one color and draws it repeatedly
 * through Painter.drawRgb to cover a rectangle. setSize must run before fill or any drawing.
 */
public final class TileBuffer {
    int[] pixels;
    int width;
    int height;

    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.pixels = null;
        this.pixels = new int[w * h];
    }

    public final void fill(int alpha, int rgb) {
        // rgb must fit in 24 bits, or its higher bits merge into the alpha byte; for example,
        // alpha 0x80 with rgb 0 gives half-transparent black, 0x80000000.
        int color = (alpha << 24) | rgb;
        int[] pixels = this.pixels;
        int length = this.pixels.length;
        int filledCount = 1;
        int previousFilled = 0;
        int nextAvailable = 1;
        // Doubles the filled prefix on each pass by copying it forward
        while (previousFilled < length) {
            // For length 10, pixels 0 and 1 are set directly, then copies fill 2..3 and 4..7, and
            // the last pass copies only 2 pixels into 8..9.
            if (filledCount == 1) {
                pixels[previousFilled] = color;
            } else {
                System.arraycopy(pixels, 0, pixels, previousFilled, filledCount);
            }
            previousFilled = nextAvailable;
            filledCount = nextAvailable;
            nextAvailable = previousFilled + filledCount;
            if (nextAvailable < length) {
                continue;
            }
            filledCount = length - previousFilled;
            nextAvailable = length;
        }
        this.pixels = pixels;
    }

    // Tiles start at column 0; the x argument is not used
    public final void drawTiled(Painter painter, int x, int y, int width, int height) {
        // With a zero tile width, left would never advance and the loop below would not end.
        if (this.width == 0 || this.height == 0) {
            return;
        }
        int endX = width;
        int endY = y + height;
        int left = 0;
        int top = y;
        // The first tile is cut down when the area is smaller than the buffer.
        int drawWidth = this.width < width ? this.width : width;
        int drawHeight = this.height < height ? this.height : height;
        while (true) {
            painter.drawRgb(this.pixels, 0, drawWidth, left, top, drawWidth, drawHeight, true);
            left += this.width;
            if (left >= endX) {
                top += this.height;
                if (top >= endY) {
                    return;
                }
                if (top + this.height >= endY) {
                    drawHeight = endY - top;
                } else {
                    drawHeight = this.height;
                }
                left = 0;
            }
            // The last tile in a row is cut to the width left; a 16-pixel buffer over a width of
            // 40 draws tiles 16, 16 and 8 wide.
            if (left + this.width >= endX) {
                drawWidth = endX - left;
            } else {
                drawWidth = this.width;
            }
        }
    }

    /** The intro fade calls fill under this name. */
    public final void setFade(int alpha, int rgb) {
        fill(alpha, rgb);
    }

    public final void fill(Painter painter, int x, int y, int width, int height) {
        drawTiled(painter, x, y, width, height);
    }
}
