/**
 * 文本框: wraps text held as UTF-16 code units (short[]) with the same '#' tags as TextWrapper,
 * which does the layout.
 */
final class TextBox {
    /** Width of one CJK glyph, used to centre a single line. */
    static int charWidth = 16;
    /** Number of wrapped lines of the current text. */
    int lineCount = 0;
    private TextWrapper wrapper = new TextWrapper();

    void clear() {
        wrapper.clear();
        lineCount = 0;
    }

    boolean setText(short[] text, int width, int pageHeight, boolean paged, int spacing) {
        // charWidth is static and shared by every TextBox; it takes TextWrapper.tabWidth only when
        // that is positive, otherwise it keeps its last value.
        charWidth = TextWrapper.tabWidth > 0 ? TextWrapper.tabWidth : charWidth;
        wrapper.clear();
        // A null text becomes an empty string, so the wrapper is always given a string.
        boolean done = wrapper.setText(toString(text), width, pageHeight, paged, spacing);
        // Read after setText so lineCount matches the text just wrapped.
        lineCount = wrapper.totalItems;
        return done;
    }

    /** Hero fills its text box under this name. */
    boolean show(short[] text, int width, int pageHeight, boolean paged, int spacing) {
        return setText(text, width, pageHeight, paged, spacing);
    }

    /** True while the box holds text. */
    boolean hasText() {
        return !wrapper.isReleased();
    }

    void paint(Painter g, int x, int y) {
        wrapper.render(g, x, y);
    }

    /**
     * Draws the text inside a clip `lines` lines high, starting at line `first` (-1 for the top).
     */
    void paintRange(Painter g, int x, int y, int first, int lines, boolean clip) {
        int lineHeight = TextWrapper.lineHeight;
        if (clip) {
            g.setClip(x, y, wrapper.maxWidth, lines * lineHeight);
        }
        // A negative first counts as 0. The text is shifted up by first lines so line first lands
        // at y; for example, first 3 with a lineHeight of 16 draws at y - 48.
        wrapper.render(g, x, y - (first < 0 ? 0 : first) * lineHeight);
    }

    static void drawText(Painter g, short[] text, int x, int y, int anchor) {
        g.drawString(toString(text), x, y, anchor);
    }

    /** Reads a TextLoader table as UTF-16 code units. */
    static short[][] loadTable(String path) {
        String[] strings = TextLoader.load(null, path, true);
        short[][] table = new short[strings.length][];
        for (int i = 0; i < strings.length; i++) {
            table[i] = toShorts(strings[i]);
        }
        return table;
    }

    static short[] toShorts(String s) {
        short[] text = new short[s.length()];
        for (int i = 0; i < text.length; i++) {
            // The cast keeps all 16 bits, so toShorts and toString give back every char unchanged,
            // surrogate halves included.
            text[i] = (short) s.charAt(i);
        }
        return text;
    }

    private static String toString(short[] text) {
        if (text == null) {
            return "";
        }
        char[] chars = new char[text.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) text[i];
        }
        return new String(chars);
    }
}
