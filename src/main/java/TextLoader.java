/**
 * 文本表读取: a little-endian 16-bit count, then per string a little-endian 16-bit length and
 * that many UTF-8 bytes (the layout of menuword.dat).
 */
final class TextLoader {

    /**
     * Frees `old` and returns the strings in `path`, trimmed when `trim` is set; an unreadable
     * file gives an empty table.
     */
    static String[] load(String[] old, String path, boolean trim) {
        // Only the entries of the caller's array are cleared; the array itself is not reused for
        // the result.
        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                old[i] = null;
            }
        }
        DataReader reader = new DataReader();
        try {
            reader.open(path);
            String[] strings = new String[reader.readShort()];
            for (int i = 0; i < strings.length; i++) {
                // Masked to 0..65535 so that a length of 0x8000 or more reads as positive.
                int length = reader.readShort() & 0xFFFF;
                String s = new String(reader.readInto(new byte[length], 0, length), "UTF-8");
                strings[i] = trim ? s.trim() : s;
            }
            reader.close();
            return strings;
        } catch (Exception e) {
            System.out.println("TextLoader:" + path + " " + e);
            return new String[0];
        }
    }
}
