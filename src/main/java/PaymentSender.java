import java.io.IOException;
import java.io.InputStream;

/**
 * 计费配置: the game's billing points (dj.smc2, read by GameMain) and the items it sells by SMS
 * (dj.smt2), handed to the SMS sender it extends.
 */
final class PaymentSender extends Sms {
    String ver2;
    int triggerRunning;
    int xpcodeA;
    /** 0 small screen, 1 normal. */
    int screenType;
    String[] smcData;
    byte[] st_Paras;
    byte[] para1;
    byte[] triggerState;

    /** A little-endian 16-bit length, then that many UTF-8 bytes. */
    static String readString(InputStream stream) throws IOException {
        // Bytes 0x05 0x00 give length 5. At end of stream read() returns -1, so the length goes
        // negative and the allocation throws.
        int length = stream.read() | stream.read() << 8;
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            // read may return fewer bytes than asked, so the loop repeats until the string is
            // complete.
            int n = stream.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("readString");
            }
            read += n;
        }
        return new String(data, "UTF-8");
    }

    /**
     * Reads the vendor, game, action and model ids (an empty action or model id means none),
     * then a count byte and per item its name and price.
     */
    void loadConfig(String name) {
        try {
            // A missing resource gives null here, and the resulting exception is caught below.
            InputStream stream = getClass().getResourceAsStream("/" + name);
            vendorId = readString(stream);
            gameId = readString(stream);
            actionId = emptyToNull(readString(stream));
            modelId = emptyToNull(readString(stream));
            int count = stream.read();
            itemNames = new String[count];
            prices = new int[count];
            for (int i = 0; i < count; i++) {
                itemNames[i] = readString(stream);
                // The price is a single byte, from 0 to 255.
                prices[i] = stream.read();
            }
            stream.close();
        } catch (Exception e) {
            // Failures are only printed; fields set before the failure keep their values.
            System.out.println("loadConfig:" + e);
        }
    }

    private static String emptyToNull(String s) {
        return s.length() == 0 ? null : s;
    }

    /** Starts every item with no message sent. */
    void loadRecords() {
        // One counter per price, so loadConfig must have run first.
        sentCounts = new int[prices.length];
    }
}
