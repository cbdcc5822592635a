/*
 * Wraps a MIDP Graphics together with the width and height of its drawing area, so callers can
 * draw ImageSet frames, shapes, text and RGB blocks through one object. setGraphics, or create
 * which calls it, must run before any drawing method, since each one forwards to the stored
 * Graphics. The frame-drawing methods return without drawing when the set is null or the index is
 * out of range. The fill and clip helpers treat the stored width and height as the whole area.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {
    Graphics graphics;
    public int width;
    public int height;

    /**
     * Width and height are not checked against the Graphics; they are used only by the whole-area
     * helpers below.
     */
    public final void setGraphics(final Graphics graphics, final int width, final int height) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
    }

    public final void setFont(final TextMetrics textMetrics) {
        this.graphics.setFont(textMetrics.font);
    }

    /**
     * Drawing goes onto frame 0's image, so that frame must be mutable, because MIDP
     * Image.getGraphics throws IllegalStateException for an immutable image.
     */
    public static Painter create(final ImageSet set) {
        final Painter painter = new Painter();
        painter.setGraphics(set.frames[0].getGraphics(), set.getFrameWidth(), set.getFrameHeight());
        return painter;
    }

    public final void drawTile(final ImageSet imageSet, final int index, final int x, final int y, final int anchor) {
        // A null set or an index outside 0 to frameCount-1 ends the call with nothing drawn; for
        // example, index 5 on a 5-frame set is skipped.
        boolean invalid = imageSet == null;
        if (invalid) {
            return;
        }
        // Bad indices are skipped silently.
        invalid = (index < 0 || index >= imageSet.getFrameCount());
        if (invalid) {
            return;
        }
        this.graphics.drawImage(imageSet.frames[index], x, y, anchor);
    }

    public final void drawTileAt(final ImageSet imageSet, final int index, final int x, final int y, final int anchor, final int transform) {
        // The whole frame at index is the source region, so only transform and anchor shape the
        // result.
        this.drawTileRegion(imageSet, index, x, y, anchor, transform, 0, 0, imageSet.getFrameWidthAt(index), imageSet.getFrameHeightAt(index));
    }

    public final void drawTileRegion(final ImageSet imageSet, final int index, final int x, final int y, final int anchor, final int transform, final int srcX, final int srcY, final int srcWidth, final int srcHeight) {
        boolean invalid = imageSet == null;
        if (invalid) {
            return;
        }
        invalid = (index < 0 || index >= imageSet.getFrameCount());
        if (invalid) {
            return;
        }
        // The source region is passed on as given; MIDP drawRegion throws IllegalArgumentException
        // if it reaches outside the frame.
        this.graphics.drawRegion(imageSet.frames[index], srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
    }

    public final void drawTileCentered(final ImageSet set, int x, int y, final int anchor) {
        // Draws frame 0 with anchor 0, which MIDP treats as TOP|LEFT, so (x, y) is the frame's
        // top-left corner.
        this.drawTile(set, 0, x, y, 0);
    }

    public final void drawTileWithAnchor(final ImageSet set, final int x, final int y, final int anchor, final int srcX, final int srcY, final int srcWidth, final int srcHeight) {
        this.drawTileRegion(set, 0, x, y, 0, 0, srcX, srcY, srcWidth, srcHeight);
    }

    public final void setColor(final int color) {
        this.graphics.setColor(color);
    }

    public final void setColorRGB(final int red, final int green, final int blue) {
        this.graphics.setColor(red, green, blue);
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final void clipToBounds() {
        // With a width of 240 and a height of 320, the clip becomes (0, 0, 240, 320).
        this.setClip(0, 0, this.width, this.height);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(final int x, final int y, final int w, final int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public final void fillRect(final int x, final int y, final int w, final int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawString(final String s, final int x, final int y, final int anchor) {
        this.graphics.drawString(s, x, y, anchor);
    }

    public final void fillScreenRGB(final int red, final int green, final int blue) {
        this.setColorRGB(red, green, blue);
        // The color stays set, so later line, rect and text calls use it until it is changed.
        this.fillRect(0, 0, this.width, this.height);
    }

    public final void fillScreen(final int color) {
        this.setColor(color);
        this.fillRect(0, 0, this.width, this.height);
    }

    public final void drawRgb(final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        // rgbData is read from its first element, with alpha processing on, so the top byte of
        // each pixel acts as its alpha.
        this.graphics.drawRGB(rgbData, 0, scanlength, x, y, width, height, true);
    }

    /**
     * Right wins when anchor holds every bit of both flags. With size 20 and x 100, right gives 80
     * and center gives 90; an odd size 21 centers to 90 because the shift rounds down.
     */
    public static int alignX(int x, final int size, final int anchor, final int centerFlag, final int rightFlag) {
        if ((anchor & rightFlag) == rightFlag) {
            x -= size;
        } else if ((anchor & centerFlag) == centerFlag) {
            x -= size >> 1;
        }
        return x;
    }

    public final void setColor(final int red, final int green, final int blue) {
        this.setColorRGB(red, green, blue);
    }

    public final void resetClip() {
        this.clipToBounds();
    }

    public final void drawFrame(final ImageSet imageSet, final int index, final int x, final int y, final int anchor) {
        this.drawTile(imageSet, index, x, y, anchor);
    }

    public final void drawFrameTransformed(final ImageSet imageSet, final int index, final int x, final int y, final int anchor, final int transform) {
        this.drawTileAt(imageSet, index, x, y, anchor, transform);
    }
}
