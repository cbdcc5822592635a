/**
 * 字节转换: the resource files store numbers low byte first.
 */
final class ByteUtils {

    /**
     * Masking drops the sign extension, so byte -1 gives 255.
     */
    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    static short readShort(byte first, byte second, boolean bigEndian) {
        if (bigEndian) {
            return (short) ((first & 0xFF) << 8 | second & 0xFF);
        }
        // Low byte first: first 0x34 and second 0x12 give 0x1234.
        return (short) ((second & 0xFF) << 8 | first & 0xFF);
    }

    static int readInt(byte b0, byte b1, byte b2, byte b3, boolean bigEndian) {
        if (bigEndian) {
            return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b3 & 0xFF;
        }
        // Little-endian: b0 is the lowest byte and b3 the highest, which carries the sign.
        return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
    }
}
