import javax.microedition.lcdui.Graphics;

/**
 * 暂停与软键标签: resumes from the pause screen and draws the soft-key labels of the menus.
 */
final class HudRenderer {
    GameMain screen;

    /**
     * In the pause screen (state 0) '5' or the centre key returns to the state that was paused.
     * Keys during a transition (state 1) are ignored.
     */
    void handleKey(int key, byte state) {
        if (state == 0 && (key == 18 || key == 4)) {
            // Only states 2 and 3 restart music: the menu tune for 2 and the stage music for 3.
            GameMain.state = screen.savedState;
            if (GameMain.state == 2) {
                SmsShopScreen.playMidi("mn.mid");
            } else if (GameMain.state == 3) {
                GameEngine.playStageMusic();
            }
        }
    }

    static void drawLeftIcon(Painter g, byte cmd) {
        g.setColor(0xFFFFFF);
        // cmd indexes keyCmd; the label sits 2 pixels in from the bottom-left corner.
        g.drawString(GameMain.keyCmd[cmd], 2, g.height - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    static void drawRightIcon(Painter g, byte cmd) {
        g.setColor(0xFFFFFF);
        g.drawString(GameMain.keyCmd[cmd], g.width - 2, g.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
