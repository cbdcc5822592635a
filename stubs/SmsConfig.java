// Stand-in for the SMS billing service: channel lookup; every channel costs 2 per message and
// none offers a free message.
/**
 * Channel tables of the billing service.
 */
final class SmsConfig {

    static boolean isNumeric(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** {address, content, price per message, notice, "true" when a free channel exists} */
    static String[] getChannelInfo(String vendorId, String gameId, String actionId, String modelId) {
        return new String[] { "1066" + vendorId, gameId + actionId + modelId, "2",
                "\u8d44\u8d39\u7531\u8fd0\u8425\u5546\u4ee3\u6536", "false" };
    }

    /** {address, content} of the free message; nulls when there is none. */
    static String[] getFreeChannelInfo(String vendorId, String gameId, String actionId, String modelId, String price) {
        return new String[] { null, null };
    }
}
