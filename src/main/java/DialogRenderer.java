import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 启动画面与退出对话框. An instance is the splash GameCanvas paints while the game loads: phase 0
 * shows the logo and the music prompt, phase 1 a still, phase 2 a frame animation that ends with
 * finished. The statics hold the exit dialog of the main menu.
 */
final class DialogRenderer {
    static int screenWidth;
    static int screenHeight;
    /** The exit dialog's size: the same screen. */
    static int width;
    static int height;
    /** The confirm soft key is the left one. */
    static boolean confirmOnLeft;
    static boolean confirmFirst;
    /** Exit dialog page: 0 confirm exit, 1 more games, 2 visit the games channel. */
    static int mode = 0;
    static Image logoImage;

    int phase = 0;
    int ticks = 0;
    int animCounter = 0;
    int progress;
    byte frameIndex = 0;
    Image logo;
    Image firstExtraImage;
    Image secondExtraImage;
    /**
     * 0 background of phases 1 and 2, 1/2 empty and full progress segment, 3 label, 4 phase-1
     * image, 8 prompt, 9 prompt bar tile, 10 confirm icon, 11 cancel icon.
     */
    Image[] images = new Image[12];
    /** frames[f][k] = {image index or -1, x, y}; the last frame has fewer entries than its index. */
    byte[][][] frames = { { { -1, 0, 0 } }, { { -1, 0, 0 } }, { { -1, 0, 0 } } };
    boolean showPrompt;
    boolean promptShown = false;
    boolean answered = false;
    boolean finished = false;

    /**
     * These statics are shared with the exit dialog, so each new splash overwrites them.
     */
    DialogRenderer(int w, int h, int progress, boolean showPrompt, boolean confirmOnLeft) {
        screenWidth = w;
        screenHeight = h;
        width = w;
        height = h;
        DialogRenderer.confirmOnLeft = confirmOnLeft;
        confirmFirst = confirmOnLeft;
        this.progress = progress;
        this.showPrompt = showPrompt;
        logo = load("/logo/logo.png");
        // Slots 5, 6 and 7 are never loaded and stay null.
        int[] used = { 0, 1, 2, 3, 4, 8, 9, 10, 11 };
        for (int i = 0; i < used.length; i++) {
            images[used[i]] = load("/logo/" + used[i] + ".png");
        }
    }

    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("DialogRenderer:" + path + " " + e);
            // A missing image becomes a 1x1 image, so the splash still runs. The failure is only
            // printed.
            return Image.createImage(1, 1);
        }
    }

    /**
     * Ends the music prompt and moves on to phase 1; GameCanvas keeps the answer in
     * GameMain.started.
     */
    void answer(boolean yes) {
        showPrompt = false;
        phase = 1;
        ticks = 0;
    }

    /**
     * Drops every image and the frames. The instance cannot paint after this.
     */
    void release() {
        logo = null;
        firstExtraImage = null;
        secondExtraImage = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        frames = null;
    }

    /**
     * Keys of the exit dialog. Returns 0 to go back to the menu (page 0), 1 to quit (page 1) or
     * to go back (page 2), 2 after asking the platform to open the games channel (page 2), and -1
     * when the key only turned the page or did nothing.
     */
    static int selectOption(int key, int confirmKey, int backKey, MIDlet midlet) {
        // Page 0 back goes to page 1, and page 1 confirm goes to page 2. Nothing here sets mode
        // back to 0.
        switch (mode) {
        case 0:
            if (key == confirmKey) {
                return 0;
            } else if (key == backKey) {
                mode = 1;
            }
            break;
        case 1:
            if (key == confirmKey) {
                mode = 2;
            } else if (key == backKey) {
                return 1;
            }
            break;
        case 2:
            if (key == confirmKey) {
                // If the request fails, the error is only printed and 2 is still returned.
                try {
                    midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                } catch (Exception e) {
                    System.out.println("platformRequest:" + e);
                }
                return 2;
            } else if (key == backKey) {
                return 1;
            }
            break;
        default:
            break;
        }
        return -1;
    }
}
