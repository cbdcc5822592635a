import java.io.IOException;

/**
 * 界面图集: the UI frames (ui.dat) and, from ui.bin, the parts and panels built from them.
 */
final class ImageSlice {
    ImageSet imageSet;
    /** The shop screens call the same atlas by this name. */
    ImageSet sheet;
    /** parts[part][piece] = {frame, dx, dy} */
    private short[][][] parts;
    /** panels[style] = {fill RGB, border RGB} */
    private int[][] panels;

    /**
     * ui.bin: a part count byte; per part a piece count byte and per piece a frame byte and
     * little-endian dx and dy; then a panel style count byte and per style the fill and border
     * colours as three bytes each.
     */
    void load(String atlas, String layout) throws IOException {
        imageSet = ImageSet.loadImage(atlas);
        // Both names point at one atlas, so release clears both.
        sheet = imageSet;
        DataReader reader = new DataReader();
        reader.open(layout);
        try {
            // Counts are unsigned bytes, so there are at most 255 parts, pieces per part or panel
            // styles.
            parts = new short[reader.readUByteAsShort()][][];
            for (int part = 0; part < parts.length; part++) {
                parts[part] = new short[reader.readUByteAsShort()][3];
                for (int piece = 0; piece < parts[part].length; piece++) {
                    parts[part][piece][0] = reader.readUByteAsShort();
                    // Offsets are signed shorts, so a piece may sit left of or above x, y.
                    parts[part][piece][1] = reader.readShort();
                    parts[part][piece][2] = reader.readShort();
                }
            }
            panels = new int[reader.readUByteAsShort()][2];
            for (int style = 0; style < panels.length; style++) {
                for (int k = 0; k < 2; k++) {
                    // Java evaluates left to right, so the bytes pack as 0xRRGGBB: 0x20, 0x40,
                    // 0x80 gives 0x204080.
                    panels[style][k] = reader.readUByteAsShort() << 16 | reader.readUByteAsShort() << 8 | reader.readUByteAsShort();
                }
            }
        } catch (RuntimeException e) {
            // Short or malformed data surfaces as an IOException naming the file; the reader is
            // closed either way.
            throw new IOException(layout + ": " + e);
        } finally {
            reader.close();
        }
    }

    void release() {
        if (imageSet != null) {
            imageSet.release();
        }
        imageSet = null;
        sheet = null;
        parts = null;
        panels = null;
    }

    /** Draws the pieces of `part` at x, y; `size` is not used. */
    void drawPart(Painter g, int part, int[] size, int x, int y) {
        for (int piece = 0; piece < parts[part].length; piece++) {
            g.drawTile(imageSet, parts[part][piece][0], x + parts[part][piece][1], y + parts[part][piece][2], 0);
        }
    }

    void drawPanel(Painter g, int style, int x, int y, int w, int h) {
        g.setColor(panels[style][0]);
        g.fillRect(x, y, w, h);
        g.setColor(panels[style][1]);
        // The outline is drawn at w - 1 and h - 1 so it covers the same w by h pixels as the fill.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
