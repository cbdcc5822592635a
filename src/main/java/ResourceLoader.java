/*
 * Reads a packed resource holding two flag bytes, nine length-prefixed UTF-8 strings and an
 * optional image. It then sets the static info, trial and servicePhone fields from those strings
 * and returns the image. Any exception is caught and logged, and whatever image was built by then
 * is returned.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static String[] strings;
    private static byte[] flags;
    public static String info = "";
    public static boolean trial = false;
    public static String servicePhone = "";

    public static Image loadImage(final String path) {
        Image image = null;
        Object o1 = null;
        // Both arrays are rebuilt on every call, so values from an earlier load are dropped.
        ResourceLoader.strings = new String[9];
        ResourceLoader.flags = new byte[2];
        final Object base = new Object();
        try {
            final InputStream stream = base.getClass().getResourceAsStream(path);
            final byte[] single = {0};
            stream.read(single);
            ResourceLoader.flags[0] = single[0];
            stream.read(single);
            ResourceLoader.flags[1] = single[0];
            for (int i = 0; i < 9; ++i) {
                final byte[] lengthBytes = new byte[2];
                stream.read(lengthBytes);
                final byte[] data = new byte[readShort(lengthBytes)];
                stream.read(data);
                ResourceLoader.strings[i] = getString(data);
                System.out.println("data=" + ResourceLoader.strings[i]);
            }
            final byte[] lengthBytes = new byte[2];
            stream.read(lengthBytes);
            final short length;
            // A zero length means the resource has no image, and null is returned.
            if ((length = readShort(lengthBytes)) != 0) {
                final byte[] imageBytes = new byte[length];
                stream.read(imageBytes);
                image = Image.createImage(imageBytes, 0, imageBytes.length);
            }
            stream.close();
            ResourceLoader.info = "#r代理发行：#r" + ResourceLoader.strings[2] + "#r内容提供：#r示例工作室#r客服电话：" + ResourceLoader.strings[3] + "#r客服邮箱：" + ResourceLoader.strings[8];
            // Fields 5 to 7 must parse as integers. Otherwise the catch runs after info has
            // already been set, and trial and servicePhone keep their old values.
            Integer.parseInt(ResourceLoader.strings[5]);
            Integer.parseInt(ResourceLoader.strings[6]);
            Integer.parseInt(ResourceLoader.strings[7]);
            // A second flag byte of 0 sets trial to true; any other value sets it to false.
            if (ResourceLoader.flags[1] == 0) {
                ResourceLoader.trial = true;
            } else {
                ResourceLoader.trial = false;
            }
            ResourceLoader.servicePhone = ResourceLoader.strings[3];
            System.gc();
            return image;
        } catch (Exception ex) {
            System.out.println("LoadData:" + ex.toString());
            ex.printStackTrace();
            return image;
        }
    }

    // Little-endian 16-bit value
    private static short readShort(final byte[] array) {
        // For example, {0x34, 0x12} gives 0x1234. A high byte of 0x80 or more gives a negative
        // short, which makes the array allocation in loadImage throw and end in its catch.
        return (short) (((short) (array[0] & 0xFF) | (short) ((array[1] & 0xFF) << 8)));
    }

    private static String getString(final byte[] bytes) {
        String s = "";
        try {
            // On a decoding error, the empty string is returned.
            s = new String(bytes, "UTF-8").trim();
        } catch (Exception ex) {
            System.out.println("getString:" + ex.toString());
        }
        return s;
    }
}
