// Stand-in for the SMS billing service: it draws the purchase texts but never sends a message,
// and every send ends unpaid (ST_FAILED). Only a test's own call to answerPaid() makes it pay.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The purchase state machine the shop drives: ST_CONFIRM asks, ST_SEND starts this sender on a
 * thread (the screen then shows 100, "sending"), and the sender ends in ST_FAILED or
 * ST_COMPLETE.
 */
class Sms implements Runnable {
    /** The state a completed purchase rests in: the success page, which the confirm key closes. */
    final int ST_IDLE = 5;
    final int ST_CONFIRM = 1;
    final int ST_SEND = 2;
    final int ST_FAILED = 3;
    final int ST_COMPLETE = 4;
    /** The screen's "sending" state, set right after the sender thread starts. */
    private static final int SENDING = 100;

    int SMS_State = 0;
    int width;
    int height;
    int textColor = 0xFFFFFF;
    /** 0: the send key is the left soft key. */
    int keyLayout = 0;
    int feeType = 0;
    int itemIndex;
    String vendorId;
    String gameId;
    String actionId;
    String modelId;
    String[] itemNames = new String[0];
    int[] prices = new int[0];
    /** Messages sent so far for each item. */
    int[] sentCounts = new int[0];
    SmsInfo info;
    boolean hasFreeMessage;
    private boolean paid = false;

    /** For tests only: every later send is answered as paid. */
    void answerPaid() {
        paid = true;
    }

    int getMessageCount() {
        return info.messageCount + (hasFreeMessage ? 1 : 0);
    }

    /** Waits for the screen to show "sending", then gives the answer. */
    public void run() {
        for (int i = 0; i < 40 && SMS_State != SENDING; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (paid) {
            sentCounts[itemIndex] = getMessageCount();
            SMS_State = ST_COMPLETE;
        } else {
            SMS_State = ST_FAILED;
        }
    }

    /** Draws text wrapped to w pixels, a '\n' starting a new line, down to y + h. */
    void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, boolean clear) {
        Font font = g.getFont();
        if (clear) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }
        g.setColor(textColor);
        int lineY = y;
        int start = 0;
        while (start < text.length() && lineY + font.getHeight() <= y + h) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= w) {
                end++;
            }
            if (end == start && text.charAt(end) != '\n') {
                end++;
            }
            g.drawString(text.substring(start, end), x, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += font.getHeight();
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
    }

    /** Draws one line of text in `color`, clipped to w pixels. */
    void drawTextLine(Graphics g, String text, int w, int x, int y, int lineHeight, int color) {
        g.setColor(color);
        g.setClip(x, y, w, lineHeight);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height);
    }
}
