/**
 * 设备: screen size and the mapping of raw key codes to the game's key codes.
 */
final class Device {
    static int screenWidth = 240;
    static int screenHeight = 320;
    /** True until the first game frame has read the canvas size. */
    static boolean sizeChanged = true;
    /** The left soft key confirms. */
    static final byte leftSoftKey = 12;

    /**
     * Takes the canvas size for every holder of the screen size.
     */
    static void setScreenSize(int width, int height) {
        // The size is copied into every class that keeps its own copy. A class that also caches
        // the size must be added here, or it keeps the start-up size.
        screenWidth = width;
        screenHeight = height;
        GameConfig.screenWidth = width;
        GameConfig.screenHeight = height;
        // A 240-wide screen gives centerX 120. An odd width rounds down.
        GameConfig.centerX = width / 2;
        GameConfig.centerY = height / 2;
        GameCanvas.screenWidth = width;
        GameCanvas.screenHeight = height;
        GameCanvas.centerX = width / 2;
        // Screen.bounds[axis][1] is the view size along that axis: 0 is x, 1 is y.
        Screen.bounds[0][1] = width;
        Screen.bounds[1][1] = height;
    }

    /**
     * Arrows -1..-4 give 0 up, 1 down, 2 left, 3 right; fire -5 gives 4; the soft keys -6 and -7
     * give 12 and 13; '2', '8', '4', '6', '5' give 14..18; '0', '1', '3', '7', '9' give 5..9.
     * Any other key is 125.
     */
    static int mapKey(int keyCode) {
        switch (keyCode) {
        case -1:
            return 0;
        case -2:
            return 1;
        case -3:
            return 2;
        case -4:
            return 3;
        case -5:
            return 4;
        case -6:
            return leftSoftKey;
        case -7:
            return 13;
        // The digit cases match the key code, which is the character code of the digit.
        case '2':
            return 14;
        case '8':
            return 15;
        case '4':
            return 16;
        case '6':
            return 17;
        case '5':
            return 18;
        case '0':
            return 5;
        case '1':
            return 6;
        case '3':
            return 7;
        case '7':
            return 8;
        case '9':
            return 9;
        default:
            // GameEngine uses 125 as "no key held".
            return 125;
        }
    }
}
