/*
 * Shows a splash sequence, then runs the game loop on its own thread. While the splash is up,
 * run() repaints every 50 ms and paint() moves the splash through phases 0, 1 and 2. When the
 * splash sets finished, paint() sets running and run() moves to its main loop. That loop sets up
 * the font, painter and controller once, then each frame passes buffered keys to the controller,
 * repaints synchronously and waits out the frame delay. The input callbacks only write keyPress,
 * keyRelease and pendingKeyPress, and the loop reads them; 125 means no key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 游戏主画布：先显示启动画面，然后运行游戏主循环
 */
public final class GameCanvas extends Canvas implements Runnable {
    public MainMid midlet;
    /**
     * Set by paint() once the splash finishes; run() leaves its splash loop and keeps its main
     * loop going only while this is true.
     */
    boolean running = false;
    private GameMain controller = new GameMain();
    private Painter painter;
    Thread thread = null;
    public static TextMetrics font;
    // 125 表示没有按键
    int pendingKeyPress = 125;
    /**
     * A one-shot press that logicLoop consumes and resets to 125; pendingKeyPress keeps the key
     * until release, so it can be sent as a repeat.
     */
    int keyPress = 125;
    int keyRelease = 125;
    public static Graphics graphics;
    // Screen size for the HUD and shop screens; Device.setScreenSize keeps it in step with the
    // canvas.
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX = 120;
    // The confirm soft key is the left one, as DialogRenderer.confirmOnLeft says.
    public static boolean softKeysSwapped = true;
    // The scene's sprite map and stage, as the shop screens reach them.
    public static SpriteMap world;
    public static GameEngine level;

    public GameCanvas(MainMid m) {
	midlet = m;

	setFullScreenMode(true);
	Globals.splash = new DialogRenderer(240, 320, -1, true, true);

    }

    protected final void pointerPressed(int x, int y) {
	byte key = -1;
	// Taps inside a 30x20 box at the bottom-left corner map to the left soft key, and taps in the
	// bottom-right box map to code 13.
	if (x > 0 && y > Device.screenHeight - 20 && x < 30) {
	    key = Device.leftSoftKey;
	} else if (x > Device.screenWidth - 30 && y > Device.screenHeight - 20 && x < Device.screenWidth) {
	    key = 13;
	}
	// In state 3 with shop screen mode 1 or 2, a 20-pixel strip from panelY+180 to panelY+200
	// overrides the corner mapping: the left 36 px of the 170-wide panel gives the left soft key,
	// the right 36 px gives 13. With panelX 35, a tap at x 50 is the left key.
	if (GameMain.state == 3 && (GameEngine.screenMode == 1 || GameEngine.screenMode == 2) && y > SmsShopScreen.panelY + 200 - 20 && y < SmsShopScreen.panelY + 200) {
	    if (x > SmsShopScreen.panelX && x < SmsShopScreen.panelX + 36) {
		key = Device.leftSoftKey;
	    } else if (x > SmsShopScreen.panelX + 170 - 36 && x < SmsShopScreen.panelX + 170) {
		key = 13;
	    }
	}
	// Taps outside every zone leave the key buffers untouched.
	if (key != -1) {
	    keyPress = key;
	    pendingKeyPress = keyPress;
	}
    }

    protected final void keyPressed(int keyCode) {
	if (!loading) {
	    keyPress = Device.mapKey(keyCode);
	    pendingKeyPress = keyPress;
	} else {
	    DialogRenderer splash = Globals.splash;
	    boolean musicOn = controller.musicOn;
	    // The splash prompt is answered only once, and only after paint() has set promptShown.
	    // Confirm is -6 and cancel is -7, swapped when confirmOnLeft is false; -5 also confirms.
	    // The answer becomes the controller's music flag.
	    if (!splash.answered) {
		int fire = -5;
		int confirmKey = -6;
		int cancelKey = -7;
		if (!DialogRenderer.confirmOnLeft) {
		    confirmKey = -7;
		    cancelKey = -6;
		}
		if (splash.promptShown) {
		    if (keyCode == confirmKey || keyCode == fire) {
			splash.answered = true;
			splash.answer(true);
			musicOn = true;
		    } else if (keyCode == cancelKey) {
			splash.answered = true;
			splash.answer(false);
			musicOn = false;
		    }
		}
	    }
	    controller.musicOn = musicOn;
	}
    }

    protected final void keyReleased(int keyCode) {
	keyRelease = Device.mapKey(keyCode);
	// Clearing the held key stops logicLoop from sending further repeats.
	pendingKeyPress = 125;
    }

    protected final void paint(Graphics g) {
	graphics = g;
	if (running) {

	    // loading is still true here only during the first main-loop pass, when run() repaints
	    // before its slow setup.
	    if (loading) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(16777215);
		g.drawString("加载中请稍等", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

		return;
	    }
	    // A size change is applied when the next frame is painted, before the painter picks up the
	    // new screen size.
	    if (Device.sizeChanged) {
		Device.setScreenSize(getWidth(), getHeight());
		Device.sizeChanged = false;
	    }
	    painter.setGraphics(g, Device.screenWidth, Device.screenHeight);
	    painter.setFont(font);
	    controller.paint(painter);
	} else {
	    //加载画面
	    System.out.println("22222222222222");
	    g.setColor(0, 0, 0);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    DialogRenderer splash = Globals.splash;
	    switch (splash.phase) {
	    case 0: {
		g.setColor(0);
		g.fillRect(0, 0, DialogRenderer.screenWidth, DialogRenderer.screenHeight);
		int blockHeight = splash.logo.getHeight() + 10 + splash.images[3].getHeight();
		// The logo, gap and bar are centred with extra room for half a logo. With height 320, logo
		// 60 and images[3] 20, the block is 90 and top is (320-90-30)/2 = 100.
		int top = (DialogRenderer.screenHeight - blockHeight - splash.logo.getHeight() / 2) / 2;
		g.drawImage(splash.logo, DialogRenderer.screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP);
		// The bar is images[3], 3 px, then five cells of images[1] width with 1 px gaps. Cells
		// below progress use images[2] and the rest use images[1], so progress 2 fills the first
		// two cells.
		int barWidth = splash.images[3].getWidth() + 3 + splash.images[1].getWidth() * 5 + 5;
		int barLeft = (DialogRenderer.screenWidth - barWidth) / 2;
		if (splash.progress != -1) {
		    for (int k = 0; k < 5; k++) {
			if (k < splash.progress) {
			    g.drawImage(splash.images[2],
				    barLeft + splash.images[3].getWidth() + 3 + k * splash.images[1].getWidth() + k,
				    top + splash.logo.getHeight() + 20, 0);
			} else {
			    g.drawImage(splash.images[1],
				    barLeft + splash.images[3].getWidth() + 3 + k * splash.images[1].getWidth() + k,
				    top + splash.logo.getHeight() + 20, 0);
			}
		    }
		    g.drawImage(splash.images[3], barLeft, top + splash.logo.getHeight() + 10, 0);
		}
		g.drawImage(splash.images[3], DialogRenderer.screenWidth / 2, top + splash.logo.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
		// After 15 splash ticks this either moves to phase 1 or, if showPrompt is set, draws the
		// prompt and sets promptShown, which lets keyPressed accept an answer. While showPrompt is
		// set, the phase is not advanced here.
		if (splash.ticks > 15) {
		    if (!splash.showPrompt) {
			splash.phase = 1;
			break;
		    }
		    splash.promptShown = true;
		    g.drawImage(splash.images[8], DialogRenderer.screenWidth / 2,
			    DialogRenderer.screenHeight - splash.images[10].getHeight() - 5
				    - splash.images[9].getHeight() - splash.images[8].getHeight(), Graphics.HCENTER | Graphics.TOP);
		    // Tiles images[9] across the width; the +1 covers the leftover part of the last tile.
		    for (int k = 0; k < DialogRenderer.screenWidth / splash.images[9].getWidth() + 1; k++) {
			g.drawImage(splash.images[9], k * splash.images[9].getWidth(),
				DialogRenderer.screenHeight - splash.images[10].getHeight() - 4
					- splash.images[9].getHeight(), 0);
		    }
		    // 确认/取消图标按软键位置摆放
		    if (DialogRenderer.confirmOnLeft) {
			g.drawImage(splash.images[10], 2, DialogRenderer.screenHeight - splash.images[10].getHeight() - 2, 0);
			g.drawImage(splash.images[11], DialogRenderer.screenWidth - splash.images[11].getWidth() - 2,
				DialogRenderer.screenHeight - splash.images[11].getHeight() - 2, 0);
		    } else {
			g.drawImage(splash.images[11], 2, DialogRenderer.screenHeight - splash.images[11].getHeight() - 2, 0);
			g.drawImage(splash.images[10], DialogRenderer.screenWidth - splash.images[10].getWidth() - 2,
				DialogRenderer.screenHeight - splash.images[10].getHeight() - 2, 0);
		    }
		}
		break;
	    }
	    case 1: {
		g.setColor(0);
		g.fillRect(0, 0, DialogRenderer.screenWidth, DialogRenderer.screenHeight);
		int left = (DialogRenderer.screenWidth - splash.images[0].getWidth()) / 2;
		int top = (DialogRenderer.screenHeight - splash.images[0].getHeight()) / 2;
		g.drawImage(splash.images[0], left, top, 0);
		g.drawImage(splash.images[3], left + 14, top + 81, 0);
		g.drawImage(splash.images[4], left + splash.images[3].getWidth() + 18, top + 87, 0);
		// Moves to phase 2 after 15 ticks and resets ticks so the animation phase starts its own
		// count.
		if (splash.ticks > 15) {
		    splash.phase = 2;
		    splash.ticks = 0;
		}
		break;
	    }
	    case 2: {
		g.setColor(0);
		g.fillRect(0, 0, DialogRenderer.screenWidth, DialogRenderer.screenHeight);
		int left = (DialogRenderer.screenWidth - splash.images[0].getWidth()) / 2;
		int top = (DialogRenderer.screenHeight - splash.images[0].getHeight()) / 2;
		g.drawImage(splash.images[0], left, top, 0);
		// Each frame entry is {image id, dx, dy}, relative to the top-left of images[0]. Id -1 is
		// skipped, 30 and 31 pick the extra images, and any other id indexes images.
		for (int k = 0; k < splash.frames[splash.frameIndex].length; k++) {
		    if (splash.frames[splash.frameIndex][k][0] != -1) {
			if (splash.frames[splash.frameIndex][k][0] == 30) {
			    g.drawImage(splash.firstExtraImage, left + splash.frames[splash.frameIndex][k][1],
				    top + splash.frames[splash.frameIndex][k][2], 0);
			} else if (splash.frames[splash.frameIndex][k][0] == 31) {
			    g.drawImage(splash.secondExtraImage, left + splash.frames[splash.frameIndex][k][1],
				    top + splash.frames[splash.frameIndex][k][2], 0);
			} else {
			    g.drawImage(splash.images[splash.frames[splash.frameIndex][k][0]],
				    left + splash.frames[splash.frameIndex][k][1],
				    top + splash.frames[splash.frameIndex][k][2], 0);
			}
		    }
		}
		splash.animCounter++;
		// 每两帧前进一格动画，停在最后一格
		if (splash.animCounter % 2 == 0) {
		    // Moves ahead one frame on every second paint and stays on the last one. With 4 frames
		    // at index 3, the increment gives 4, which is clamped back to 3.
		    splash.frameIndex = ++splash.frameIndex > splash.frames.length - 1
			    ? (byte) (splash.frames.length - 1) : splash.frameIndex;
		    // finished needs frameIndex past the last entry index of the current frame's list, and
		    // more than 60 ticks in this phase.
		    if (splash.frameIndex > splash.frames[splash.frameIndex].length - 1 && splash.ticks > 60) {
			splash.finished = true;
		    }
		}
		break;
	    }
	    default:
		break;
	    }
	    splash.ticks++;
	    // Setting running ends run()'s splash loop and starts the main loop.
	    if (Globals.splash.finished) {
		running = true;
	    }
	}
    }

    public final void run() {
	System.out.print("启动剩余内存：" + Runtime.getRuntime().freeMemory());
	// Repaints about every 50 ms while the splash plays; paint() does all the splash logic.
	while (!running && loading) {
	    System.out.println("1111111111");

	    this.repaintNow();
	    try {
		Thread.sleep(50);
	    } catch (InterruptedException e) {
		e.printStackTrace();

	    }
	}
	while (running) { //主运行循环
	    // One-time setup; clearing loading first means later passes skip it, and the exit path
	    // below runs only after setup.
	    if (loading) {
		repaintNow();
		loading = false;
		font = new TextMetrics(Font.getFont(0, 0, Font.SIZE_SMALL));
		font.measured = true;
		font.initMetrics((byte) 16, (byte) 12, (byte) 8, (byte) 20);
		controller.startGame(this);
		painter = new Painter();

		running = true;

		lastFrameTime = System.currentTimeMillis();

		// The splash is released only if it finished. Its music answer goes to the player, and the
		// controller is switched to state 2.
		if (Globals.splash.finished) {
		    //启动游戏
		    Globals.splash.release();
		    Globals.splash = null;
		    // controller.musicOn holds the sound choice made on the splash prompt in keyPressed();
		    // it turns music on or off here.
		    MusicPlayer.setEnabled(controller.musicOn);
		    controller.logoFrame = 0;
		    controller.logoIndex = 0;
		    controller.clearResources();
		    controller.changeState((byte) 2);
		}
	    }
	    frameStartTime = System.currentTimeMillis();
	    logicLoop();

	    repaintNow();

	    controller.playMusic();
	    // Yields until frameDelay ms have passed since the frame began, so a frame takes at least
	    // 55 ms.
	    while (System.currentTimeMillis() - frameStartTime < frameDelay) {
		Thread.yield();
	    }
	    // Count frames, reset every second
	    if (System.currentTimeMillis() - lastFrameTime >= 1000) {
		fpsCounter = 0;
		lastFrameTime = System.currentTimeMillis();
	    } else {
		++fpsCounter;
	    }
	}
	// Reached once running goes false; resources are released and the MIDlet is destroyed only if
	// setup ran.
	if (!loading) {
	    controller.releaseResources();
	    controller = null;
	    System.out.print("退出剩余内存：" + Runtime.getRuntime().freeMemory());
	    try {
		midlet.destroyApp(true);
	    } catch (MIDletStateChangeException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Draws frame b of unit a's sprite bank at screen position x, y.
     */
    public static void drawSprite(Painter g, int a, int b, int x, int y, boolean flipX) {
	// Shifts x and y by Screen.bounds[0][3] and Screen.bounds[1][3], and picks the bank from
	// GameConfig.spriteTable[a]. b is cast to byte, so values above 127 wrap.
	SpriteBank.drawSprite(g, x + Screen.bounds[0][3], y + Screen.bounds[1][3], GameConfig.spriteTable[a], (byte) b, flipX);
    }

    private void repaintNow() {
	repaint();
	// serviceRepaints blocks until paint() returns, so frame logic and drawing never overlap, and
	// the loading text shows before setup begins.
	serviceRepaints();
    }

    private void logicLoop() {
	if (controller != null) {
	    // With no new press, the held key (possibly 125) is sent as a repeat. Releases are sent
	    // before presses, and each one-shot key is reset to 125 after use.
	    if (keyPress == 125) {
		controller.onKeyRepeated(pendingKeyPress);
	    }
	    if (keyRelease != 125) {
		controller.onKeyReleased(keyRelease);
		keyRelease = 125;
	    }
	    if (keyPress != 125) {
		controller.onKeyPressed(keyPress);
		keyPress = 125;
	    }
	}
	controller.update();

    }

    private long frameStartTime;
    private int frameDelay = 55;
    private int fpsCounter;
    private long lastFrameTime;
    private boolean loading = true;

    protected final void hideNotify() {
	if (running) {
	    // On hide, a held key counts as released. States 1 to 3 are saved to savedState and
	    // replaced by 0 with paused set, and the shop MIDI is stopped.
	    keyRelease = pendingKeyPress;
	    pendingKeyPress = 125;
	    GameMain game = controller;
	    switch (GameMain.state) {
	    case 1:
	    case 2:
	    case 3:
		game.savedState = GameMain.state;
		GameMain.state = 0;
		game.paused = true;
		break;
	    default:
		break;
	    }
	    SmsShopScreen.stopMidi();
	}
    }

    protected final void showNotify() {
	// Only clears paused; GameMain.state stays at 0 here, and savedState is left for the
	// controller.
	if (running && controller.paused) {
	    controller.paused = false;
	}
    }
}
