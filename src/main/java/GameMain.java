/*
 * Drives the game's top level as a byte-coded state machine held in the static field state: 0
 * draws a pause screen, 1 is a timed transition, 2 is the menu run by a GameCore, 3 is the play
 * scene run by a GameEngine, 4 hands keys and drawing to GameEngine.gameData, and 5 steps through
 * logo entries. The canvas calls init once, then per frame update, playMusic and paint, and
 * forwards key events to onKeyPressed, onKeyReleased and onKeyRepeated, which all switch on the
 * same state. Screens change through changeState, which parks the machine in state 1 so update can
 * release the old screen, build the new one and fill the loading bar across several frames. Within
 * state 2, menu.stage selects a sub-screen, and both the key handler and paint switch on it, so a
 * new stage needs a case in each.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Holds at most one menu and one scene reference. When moving between states 2 and 3, the
 * transition frees the menu before a scene is built and destroys the scene before a menu is built.
 */
public final class GameMain {
    /**
     * Receives keys in states 0 and 1; init links it back to this object through hud.screen.
     */
    private HudRenderer hud;
    /**
     * The canvas passed to init.
     */
    public GameCanvas midlet;
    /**
     * Menu owner for state 2, created in transition step 2 and released in step 1 when the menu is
     * being left.
     */
    private GameCore menu;
    /**
     * Play scene for state 3; kept across a 3 to 3 transition and destroyed only when the
     * transition leads back to the menu.
     */
    private GameEngine scene;
    /**
     * Static, so the canvas and every screen read one shared current state; changeState sets it to
     * 1 and update later sets it to nextState.
     */
    public static byte state;

    /**
     * Installed as the controller of GameConfig.map in init.
     */
    MoveHandler moveHandler;
    /**
     * Configured in init from the screen size, codeB, versionCode and the trigger records read
     * from smcResource.
     */
    PaymentSender mSms;
    private String ver2;
    private String codeB;
    /**
     * Resource names used by init: the first is parsed inline as a count followed by records, the
     * second is handed to PaymentSender.loadConfig.
     */
    private String smcResource;
    private String smtResource;
    /**
     * Copied to the sender's xpcodeA during init.
     */
    private int versionCode;

    boolean musicOn;
    /** Set while the app is in the background (hideNotify), cleared by showNotify. */
    boolean paused;

    /**
     * loadResources sets logoCount and builds one ImageSet slot and one three-byte logoTypes row
     * per entry; logoIndex and logoFrame track progress through them in paint state 5.
     */
    private byte logoCount;
    private byte[][] logoTypes;
    private ImageSet[] logoImages;
    int logoFrame;
    byte logoIndex;
    /**
     * Transition bookkeeping: changeState records prevState and nextState, transitionStep picks
     * which branch of state 1 runs on each update, and loadProgress fills the 100 px loading bar
     * and is clamped to 0 to 100.
     */
    private byte prevState;
    private byte nextState;
    private byte transitionStep;
    private byte loadProgress;
    /**
     * Stays false through the first transition, the one init starts toward the logos, so that
     * transition paints nothing; it becomes true when that transition ends and stays true.
     */
    private boolean showLoadingBar;
    /**
     * True until a GameEngine has been built; set back to true only when the scene is destroyed on
     * the way to the menu.
     */
    private boolean createScene;
    byte keyUpCtrl;
    /**
     * State recorded by showMenu before it switches straight to 4.
     */
    byte savedState;
    boolean backToMenu;
    /**
     * Seven soft-key captions: confirm, back, yes, no, skip, exit and change.
     */
    public static String[] keyCmd = { "确认", "返回", "是", "否", "跳过", "退出", "变更" };
    private byte keyCount;
    /**
     * Read after each menu paint: -1 does nothing, 0 is reset to -1, 1 blanks the screen and
     * becomes 2, and 2 blanks the screen on every later menu frame.
     */
    private byte pendingAction;
    private int se_Counter;
    private byte modeOn;
    private byte modeFree;

    /**
     * Only sets defaults; the controller does nothing useful until init receives the canvas.
     */
    public GameMain() {
        ver2 = "111";
        codeB = "N73";
        smcResource = "dj.smc2";
        smtResource = "dj.smt2";
        versionCode = 111;
        musicOn = false;
        logoCount = 0;
        logoFrame = 0;
        logoIndex = 0;
        prevState = 0;
        nextState = 0;
        transitionStep = 0;
        loadProgress = 0;
        showLoadingBar = false;
        createScene = true;
        keyUpCtrl = 0;
        savedState = 0;
        backToMenu = false;
        keyCount = 0;
        pendingAction = -1;
        se_Counter = 0;
        modeOn = 0;
        modeFree = 0;
    }

    /**
     * Builds the shared services in a fixed order and then starts the first transition. All steps
     * sit inside one try, so any exception prints a stack trace and skips every remaining step; in
     * that case loadResources is left to the on-demand call in paint state 5, which runs while
     * logoImages is still null.
     */
    protected final void init(GameCanvas gameCanvas) {
        try {
            // Stored first so that code reached later in this method can use the canvas.
            midlet = gameCanvas;

            // ready is raised before GameConfig.initialize runs.
            GameConfig.ready = true;

            // basePath is assigned ahead of every ImageSet load in this method, the palette load
            // included.
            ImageSet.basePath = "/da/";
            ImageSet.loadPalette("pt.plte");

            System.out.println("sssssss");
            GameConfig.initialize();

            System.out.println("222222");

            moveHandler = new MoveHandler();
            System.out.println("333333");

            // map is read from GameConfig right after initialize, so the controller can only be
            // installed once initialize has run.
            GameConfig.map.controller = moveHandler;

            System.out.println("44444444");

            // Two players, with three flag bytes and two volume bytes per player; playMusic
            // indexes them as flags[index * 3] and volumes[0 or 2] and volumes[1 or 3] for players
            // 0 and 1.
            MusicPlayer.players = new Player[2 * 1];
            MusicPlayer.flags = new byte[3 * 1 * 2];
            MusicPlayer.volumes = new byte[2 * 1 * 2];

            System.out.println("5555");

            hud = new HudRenderer();
            System.out.println("666");

            // Back link so the HUD can reach this controller.
            hud.screen = this;

            System.out.println("7777");

            // Target 5 is the logo state. state becomes 1 at this call, so even if a later step
            // throws, the frame loop still runs the transition into the logos.
            changeState((byte) 5);
            System.out.println("888");

            mSms = new PaymentSender();
            int screenType;
            // screenType is 0 on small screens and 1 otherwise.
            if (GameConfig.smallScreen) {
                screenType = 0;
            } else {
                screenType = 1;
            }
            PaymentSender sender = mSms;
            sender.width = GameConfig.screenWidth;
            sender.height = GameConfig.screenHeight;
            sender.ver2 = codeB;
            // The trigger flag is cleared before the trigger tables are built below.
            sender.triggerRunning = 0;

            sender.xpcodeA = versionCode;

            sender.screenType = screenType;

            try {
                // The path starts with a slash, so it is looked up from the root of the
                // application's resources. The format is one count byte, then per record a string
                // in PaymentSender.readString's format and two single bytes; a count byte of 2
                // means two such records. A missing resource, a short file or a count that casts
                // to a negative byte throws, and the empty catch swallows it, so the four arrays
                // may be left unassigned while setup carries on.
                InputStream stream = new Object().getClass().getResourceAsStream("/" + smcResource);
                byte cc = (byte) stream.read();
                sender.smcData = new String[cc];
                sender.st_Paras = new byte[cc];
                sender.para1 = new byte[cc];
                sender.triggerState = new byte[cc];
                for (int i = 0; i < cc; i++) {
                    sender.smcData[i] = PaymentSender.readString(stream);
                    sender.st_Paras[i] = (byte) stream.read();
                    sender.para1[i] = (byte) stream.read();
                    // Every record starts with trigger state 0.
                    sender.triggerState[i] = 0;
                }
                stream.close();
                // Runs after the stream is closed so garbage from the parse can be reclaimed
                // before the next load.
                System.gc();
            } catch (Exception ex) {
            }

            // loadConfig runs before loadRecords, and both run even when the table read above
            // failed.
            sender.loadConfig(smtResource);
            sender.loadRecords();
            // Colour table for TextWrapper tags, indexed 0 to 5; index 0 keeps the default 0.
            int[] colors = new int[6];
            colors[1] = 0x00FFFFFF;
            colors[2] = 0x00FF0000;
            colors[3] = 0x0000FF00;
            colors[4] = 0x000000FF;
            colors[5] = 0x00FF00FF;

            // TextWrapper's static layout settings are taken from the canvas font, so they follow
            // whatever font the canvas holds at this point.
            TextWrapper.font = GameCanvas.font;
            TextWrapper.tagColors = colors;
            // A tab is as wide as one CJK character.
            TextWrapper.tabWidth = TextWrapper.font.cjkWidth;
            // lineHeight is also the step the stage 12 scroller uses to decide when its text has
            // moved out of view.
            TextWrapper.lineHeight = TextWrapper.font.lineHeight;

            // 先加载LOGO资源
            loadResources();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /** The canvas starts the controller under this name. */
    final void startGame(GameCanvas gameCanvas) {
        init(gameCanvas);
    }

    /**
     * Drops the HUD, releases the menu or scene if one is live, then clears palettes and
     * GameConfig. It does not reset state or touch the logo arrays; clearResources handles those.
     */
    protected final void releaseResources() {
        if (hud != null) {
            hud = null;
        }
        if (menu != null) {
            menu.release();
            menu = null;
        }
        if (scene != null) {
            scene.destroy();
            scene = null;
        }
        ImageSet.clearPalettes();

        GameConfig.release();
    }

    /**
     * Routes one key press by state. States 0 and 1 hand it to the HUD, 3 to the scene and 4 to
     * GameEngine.gameData; state 2 runs the menu logic inline on menu.stage, and state 5 ignores
     * keys. Key codes are compared as raw numbers, and the same codes recur across stages: 2 and 3
     * step a selection or page text, 12, 4 and 18 act on the current item, and 13 leaves most
     * sub-screens for stage 5.
     */
    protected final void onKeyPressed(int keyCode) {
        System.out.println(("aKeyCode" + keyCode));
        switch (state) {
            // States 0 and 1 share the HUD handler, so keys pressed during a transition reach the
            // HUD rather than the screen being built or torn down.
            case 0:
                hud.handleKey(keyCode, state);
                break;
            case 1:       // 状态转换状态
                hud.handleKey(keyCode, state);
                break;
            case 2:       // 菜单状态

                // paint switches on the same stage numbers, so a stage's input and drawing live in
                // two separate switches that have to agree.
                switch (menu.stage) {
                    case 1:
                        // Stage 1: code 12 moves to the music question; code 13 clears the
                        // canvas's running flag.
                        if (keyCode == 12) {
                            menu.stage = 2;
                        } else if (keyCode == 13) {
                            menu.game.midlet.running = false;
                        }
                        break;
                    case 2:
                        // Stage 2 turns music on with 12 or off with 13. The intro in stage 3
                        // plays only while introPlayed is false; after that the menu goes straight
                        // to the title in stage 4.
                        if (keyCode == 12) {
                            if (!GameCore.introPlayed) {
                                menu.stage = 3;
                                GameCore.introPlayed = true;
                            } else {
                                menu.stage = 4;
                            }
                            MusicPlayer.setEnabled(true);

                        } else if (keyCode == 13) {
                            MusicPlayer.setEnabled(false);
                            if (!GameCore.introPlayed) {
                                menu.stage = 3;
                                GameCore.introPlayed = true;
                            } else {
                                menu.stage = 4;
                            }
                        }
                        // Runs for every key in stage 2, including codes other than 12 and 13,
                        // which leave the stage unchanged.
                        SmsShopScreen.playMidi("mn.mid");
                        break;
                    case 3:
                        // Stage 3 is the intro. Skipping needs menu.timer above 50, the same
                        // threshold at which paint starts drawing the skip label, and only code 13
                        // skips.
                        if (menu.timer > 50) {
                            if (keyCode == 13) {
                                menu.stage = 4;
                                // On skip the intro's frame rows and sprites are dropped so the
                                // data can be collected; the arrays are nulled afterwards, so a
                                // second pass finds nothing to free.
                                MapData mapData = menu.gameData;
                                if (mapData.tileTypes != null) {
                                    // One row per intro frame, width rows in all; rows already
                                    // null are skipped.
                                    for (int jj = 0; jj < mapData.width; jj++) {
                                        if (mapData.tileTypes[jj] != null) {
                                            mapData.tileTypes[jj] = null;
                                            mapData.layer1[jj] = null;
                                            mapData.layer2[jj] = null;
                                        }
                                    }
                                    mapData.tileTypes = null;
                                    mapData.layer1 = null;
                                    mapData.layer2 = null;
                                }
                                if (mapData.sprites != null) {
                                    for (int jj = 0; jj < mapData.sprites.length; jj++) {
                                        if (mapData.sprites[jj] != null) {
                                            mapData.sprites[jj].release();
                                            mapData.sprites[jj] = null;
                                        }
                                    }
                                    mapData.sprites = null;
                                }
                            }
                        }
                        break;
                    // Stage 4 is the title: any key opens the main menu.
                    case 4:
                        System.out.println(("aKeyCode==" + keyCode));
                        menu.stage = 5;
                        break;
                    case 5:
                        // The selection wraps at both ends: with itemCount 7, code 2 on item 0
                        // gives 6 and code 3 on item 6 gives 0.
                        if (keyCode == 2) {
                            menu.keyUpCtrl = (byte) (--menu.keyUpCtrl < 0 ? menu.itemCount - 1 : menu.keyUpCtrl);
                        } else if (keyCode == 3) {
                            menu.keyUpCtrl = (byte) (++menu.keyUpCtrl > (byte) (menu.itemCount - 1) ? 0 : menu.keyUpCtrl);
                        } else if (keyCode == 12 || keyCode == 4 || keyCode == 18) {

                            // GameCore.mode 0 and GameCore.modeOn share most items but swap 3 and
                            // 4 between help text and music settings, and item 5 shows fixed about
                            // text in mode 0 and ResourceLoader.info in modeOn; paint swaps the
                            // label tiles to match. Any other mode gives the keys no action.
                            if (GameCore.mode == 0) {
                                switch (menu.keyUpCtrl) {
                                    case 0:
                                        // Item 0 starts a new game. If the save store named djsave
                                        // opens, stage 17 shows strings[16] and waits for a
                                        // choice; otherwise stage 12 scrolls strings[13] and the
                                        // hero is set not to load from a save.
                                        if (StoreBuffer.openStore("djsave") == true) {
                                            StoreBuffer.flushStore();
                                            menu.stage = 17;
                                            menu.footerBuffer.clear();
                                            menu.footerBuffer.setText(menu.strings[16], (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 40), false, 0);
                                        } else {
                                            menu.stage = 12;
                                            menu.footerBuffer.clear();
                                            menu.footerBuffer.setText(menu.strings[13], (GameConfig.screenWidth - 20), (GameConfig.screenHeight - 40), true, (GameConfig.screenHeight - 40));

                                            Hero.loadFromSave = false;
                                        }
                                        break;
                                    case 1:
                                        // Item 1 continues: with a save, Hero.loadFromSave is set
                                        // before enterScene so it is already true when the
                                        // transition builds the scene; without one, stage 18 shows
                                        // strings[15].
                                        if (StoreBuffer.openStore("djsave")) {
                                            Hero.loadFromSave = true;
                                            StoreBuffer.flushStore();
                                            menu.game.enterScene();
                                        } else {
                                            Hero.loadFromSave = false;
                                            menu.stage = 18;
                                            menu.footerBuffer.release();
                                            menu.footerBuffer.setText(menu.strings[15], (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 80), false, 0);

                                        }
                                        break;
                                    case 2:
                                        // Item 2 makes a platform request and then ends the
                                        // MIDlet; if either call throws, the catch ends the MIDlet
                                        // anyway.
                                        try {
                                            MIDlet app = (MIDlet) menu.game.midlet.midlet;
                                            app.platformRequest("http://portal.example/gamecms/go/jpgd");
                                            app.notifyDestroyed();

                                        } catch (Exception ex) {
                                            ((MIDlet) menu.game.midlet.midlet).notifyDestroyed();
                                            ex.printStackTrace();
                                        }
                                        break;
                                    case 3:

                                        // The help text strings[0] is laid out once on entry to
                                        // stage 7; paint only renders and pages it.
                                        menu.stage = 7;
                                        menu.footerBuffer.release();
                                        menu.footerBuffer.setText(menu.strings[0], (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 80), false, 0);
                                        break;
                                    case 4:

                                        menu.stage = 6;
                                        break;
                                    case 5:

                                        // The # sequences in the about text are handed to
                                        // TextWrapper's tag parsing rather than shown as
                                        // characters.
                                        menu.stage = 8;
                                        menu.footerBuffer.release();
                                        String aboutText = "#r游戏名称：#r真封神豪侠传#r版本号：v1.0.0#r示例工作室版权所有#r客服电话：000－00000000#r邮箱：support@studio.example";
                                        menu.footerBuffer.setText(aboutText, (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 80), false, 0);

                                        break;
                                    case 6:

                                        // Item 6 opens the exit dialog in stage 11.
                                        menu.stage = 11;

                                        break;
                                }
                            } else if (GameCore.mode == GameCore.modeOn) {

                                // Same actions as mode 0 with items 3 and 4 swapped; item 2 here
                                // makes the platform request and ends the MIDlet only if the
                                // request throws.
                                switch (menu.keyUpCtrl) {
                                    case 0:
                                        if (StoreBuffer.openStore("djsave") == true) {
                                            StoreBuffer.flushStore();
                                            menu.stage = 17;
                                            menu.footerBuffer.clear();
                                            menu.footerBuffer.setText(menu.strings[16], (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 40), false, 0);
                                        } else {
                                            menu.stage = 12;
                                            menu.footerBuffer.clear();
                                            menu.footerBuffer.setText(menu.strings[13], (GameConfig.screenWidth - 20), (GameConfig.screenHeight - 40), true, (GameConfig.screenHeight - 40));
                                            Hero.loadFromSave = false;
                                        }
                                        break;
                                    case 1:
                                        if (StoreBuffer.openStore("djsave")) {
                                            Hero.loadFromSave = true;
                                            StoreBuffer.flushStore();
                                            menu.game.enterScene();
                                        } else {
                                            Hero.loadFromSave = false;
                                            menu.stage = 18;
                                            menu.footerBuffer.release();
                                            menu.footerBuffer.setText(menu.strings[15], (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 80), false, 0);
                                        }
                                        break;
                                    case 2:
                                        try {
                                            MIDlet app = (MIDlet) menu.game.midlet.midlet;
                                            app.platformRequest("http://portal.example/gamecms/go/jpgd");

                                        } catch (Exception ex) {
                                            ((MIDlet) menu.game.midlet.midlet).notifyDestroyed();
                                            ex.printStackTrace();
                                        }

                                        break;
                                    case 3:

                                        menu.stage = 6;

                                        break;
                                    case 4:

                                        menu.stage = 7;
                                        menu.footerBuffer.release();
                                        menu.footerBuffer.setText(menu.strings[0], (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 80), false, 0);
                                        break;
                                    case 5:

                                        menu.stage = 8;
                                        menu.footerBuffer.release();
                                        // Concatenating onto an empty string turns a null info
                                        // into the text "null" rather than throwing.
                                        String aboutText = "" + ResourceLoader.info;
                                        menu.footerBuffer.setText(aboutText, (GameConfig.screenWidth - 40), (GameConfig.screenHeight - 80), false, 0);
                                        break;
                                    case 6:

                                        menu.stage = 11;

                                        break;
                                }
                            }


                        }

                        break;
                    case 6:
                        // Stage 6 toggles music on 12 by inverting MusicPlayer.isPlaying(), and
                        // stops the MIDI when the result is off; 13 returns to the main menu.
                        if (keyCode == 12) {
                            MusicPlayer.setEnabled(!MusicPlayer.isPlaying());
                            if (!MusicPlayer.isPlaying()) {
                                SmsShopScreen.stopMidi();
                            }
                        } else if (keyCode == 13) {
                            menu.stage = 5;
                        }
                        // Called for every key in this stage, after any toggle.
                        SmsShopScreen.playMidi("mn.mid");

                        break;
                    case 7:
                        // Paging moves only when the buffer reports room in that direction, so
                        // extra presses at either end do nothing.
                        if (keyCode == 3) {
                            if (menu.footerBuffer.canScrollDown()) {
                                menu.footerBuffer.pageDown();
                            }
                        } else if (keyCode == 2 && menu.footerBuffer.canScrollUp()) {
                            menu.footerBuffer.pageUp();
                        } else if (keyCode == 13) {
                            menu.stage = 5;
                        }
                        break;
                    case 8:
                        // The about page also pages down on 12.
                        if (keyCode == 12 || keyCode == 3) {
                            if (menu.footerBuffer.canScrollDown()) {
                                menu.footerBuffer.pageDown();
                            }

                        } else if (keyCode == 2 && menu.footerBuffer.canScrollUp()) {
                            menu.footerBuffer.pageUp();

                        } else if (keyCode == 13) {
                            menu.stage = 5;
                        }


                        break;
                    case 10:
                        // Stage 10 leaves only on 13.
                        if (keyCode == 13) {
                            menu.stage = 5;
                        }
                        break;

                    case 11:
                        // selectOption returns the option index the key chose, and its meaning
                        // depends on DialogRenderer.mode: in mode 0 index 0 returns to the menu,
                        // in mode 1 index 1 ends the MIDlet, and in mode 2 index 1 returns to the
                        // menu and resets mode to 0 while index 2 ends the MIDlet.
                        int diaIndex = DialogRenderer.selectOption(keyCode, 12, 13, menu.game.midlet.midlet);
                        if (diaIndex == 0 && DialogRenderer.mode == 0) {
                            menu.stage = 5;
                        } else if (diaIndex == 1 && DialogRenderer.mode == 1) {
                            ((MIDlet) menu.game.midlet.midlet).notifyDestroyed();
                        } else if (diaIndex == 1 && DialogRenderer.mode == 2) {
                            menu.stage = 5;
                            DialogRenderer.mode = 0;
                        } else if (diaIndex == 2 && DialogRenderer.mode == 2) {
                            ((MIDlet) menu.game.midlet.midlet).notifyDestroyed();
                        }
                        break;

                    case 12:
                        // Stage 12 waits for 13 to start play; enterScene acts only while state is
                        // 2.
                        if (keyCode == 13) {
                            menu.game.enterScene();
                        }

                        break;

                    case 17:
                        // Stages 17 and 18 share handling: 13 returns to the menu, and 12, 4 or 18
                        // begin a new game through the stage 12 text with loadFromSave cleared.
                        if (keyCode == 13) {
                            menu.stage = 5;
                        } else if (keyCode == 12 || keyCode == 4 || keyCode == 18) {
                            menu.stage = 12;
                            menu.footerBuffer.clear();
                            menu.footerBuffer.setText(menu.strings[13], (GameConfig.screenWidth - 20), (GameConfig.screenHeight - 40), true, (GameConfig.screenHeight - 40));

                            Hero.loadFromSave = false;
                        }
                        break;

                    case 18:
                        if (keyCode == 13) {
                            menu.stage = 5;
                            break;
                        } else if (keyCode == 12 || keyCode == 4 || keyCode == 18) {
                            menu.stage = 12;
                            menu.footerBuffer.clear();
                            menu.footerBuffer.setText(menu.strings[13], (GameConfig.screenWidth - 20), (GameConfig.screenHeight - 40), true, (GameConfig.screenHeight - 40));
                            Hero.loadFromSave = false;
                        }
                        break;

                    // Stages 9 and 13 take no keys here.
                    case 9:
                        break;
                    case 13:
                        break;
                }
                break;
            case 3:
                // Scene keys go straight to the GameEngine.
                scene.handleKey(keyCode);

                break;
            case 4:
                // State 4 uses the static GameEngine.gameData, not the scene field.
                GameEngine.gameData.handleKey(keyCode);
                break;
        }
    }

    /**
     * Only the play scene receives key releases; every other state drops them.
     */
    protected final void onKeyReleased(int keyCode) {
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                this.scene.keyReleased(keyCode);
                break;
            case 4:
            default:
                return;
        }
    }

    /**
     * Only the play scene receives repeats; every other state drops them.
     */
    protected final void onKeyRepeated(int keyCode) {
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                this.scene.keyRepeated(keyCode);
                break;
            case 4:
        }
    }

    /**
     * Runs once per frame. State 1 is the transition between screens and walks transitionStep 0
     * to 4 over several frames, so each step gets a frame to itself and a System.gc() pass before
     * the next one allocates.
     */
    protected final void update() {
        switch (state) {
            case 0:
                break;
            case 1:         // 状态转换状态
                // Step 0 stops the MIDI and spends a frame doing nothing else.
                if (transitionStep == 0) {
                    SmsShopScreen.stopMidi();
                    transitionStep = 1;
                } else if (transitionStep == 1) {
                    // Step 1 frees whatever belongs to prevState.
                    switch (prevState) {
                        case 2:
                            if (menu != null) {
                                menu.release();
                                menu = null;
                            }
                            break;
                        case 3:
                            // Leaving the scene for the menu destroys it; going from scene to
                            // scene only resets map flags, so step 2 reuses the existing
                            // GameEngine.
                            if (nextState == 2) {
                                if (scene != null) {
                                    GameEngine.resetMapFlags();
                                    scene.destroy();
                                    scene = null;
                                }
                                // Setting createScene makes the next entry into state 3 build a
                                // fresh GameEngine instead of reusing the destroyed one.
                                createScene = true;
                            } else if (nextState == 3) {
                                if (scene != null) {
                                    GameEngine.resetMapFlags();
                                }
                            }
                            break;
                    }
                    System.gc();
                    transitionStep = 2;
                } else if (transitionStep == 2) {
                    // Step 2 builds the owner for nextState. Other targets, such as 5 after init,
                    // build nothing and only wait out the bar.
                    switch (nextState) {
                        case 2:
                            menu = new GameCore();
                            menu.init(this);
                            break;
                        case 3:
                            // A fresh engine gets init followed by switchSceneLoad; a kept engine
                            // gets switchSceneLoad alone.
                            if (createScene == true) {
                                scene = new GameEngine();
                                scene.init(this);

                                System.out.println("sef_Init(this)");

                                scene.switchSceneLoad();

                                System.out.println("sef_SwitchSceneLoad()");

                                createScene = false;
                                break;
                            } else {
                                scene.switchSceneLoad();
                            }
                            break;
                    }
                    System.gc();
                    transitionStep = 3;
                } else if (transitionStep == 3) {
                    // Step 3 adds 10 plus the increment below per frame. From 3 after step 2 the
                    // values run 14, 25, 36, 47, 58, 69, 80, 91, then 101, which sets step 4 and
                    // ends clamped at 100, so the bar fills in nine frames.
                    loadProgress += 10;
                    if (loadProgress >= 100) {
                        transitionStep = 4;
                    }
                } else if (loadProgress >= 100 && transitionStep == 4) {
                    state = nextState;

                    // Because this is the only place showLoadingBar turns true, the first
                    // transition runs without a bar.
                    if (showLoadingBar == false) {
                        showLoadingBar = true;
                    }
                }
                // loadProgress peaks at 102 before the clamp, well inside byte range.
                loadProgress++;
                if (loadProgress > 100) {
                    loadProgress = 100;
                }

                break;
            case 2:         // 菜单状态
                break;
            case 3:
                // In play, each frame goes to the scene.
                scene.update();
                break;
        }
    }

    /**
     * While in state 3 this also checks scene triggers first. Then, for each player whose
     * getValue(index, 0) is 1 and whose first volume byte is 1, it starts the player with
     * getValue(index, 1) as loop count and the second volume byte as level, and clears the request
     * flag.
     */
    protected final void playMusic() {
        switch (GameMain.state) {
            case 3:
                this.scene.checkSceneTrigger();
                break;
        }
        try {
            if (MusicPlayer.players != null) {
                for (int index = 0; index < MusicPlayer.players.length; ++index) {
                    byte volOffset;
                    // Player 0 uses volume bytes 0 and 1, player 1 bytes 2 and 3.
                    if (index == 0) {
                        volOffset = 0;
                    } else {
                        volOffset = 2;
                    }
                    if (MusicPlayer.getValue(index, 0) != 1 || MusicPlayer.volumes[0 + volOffset] != 1) {
                        continue;
                    }
                    int loopCount = MusicPlayer.getValue(index, 1);
                    byte volume = MusicPlayer.volumes[1 + volOffset];
                    // A player already playing is not restarted, but its request flag is still
                    // cleared below.
                    if (MusicPlayer.players[index].getState() != Player.STARTED) {
                        // realize comes before setLoopCount and start; the level is set only once
                        // the player reports STARTED and exposes a VolumeControl.
                        MusicPlayer.players[index].realize();
                        MusicPlayer.players[index].setLoopCount(loopCount);
                        MusicPlayer.players[index].start();
                        if (MusicPlayer.players[index] != null && MusicPlayer.players[index].getState() == Player.STARTED) {
                            VolumeControl vc = (VolumeControl) MusicPlayer.players[index].getControl("VolumeControl");
                            if (vc != null) {
                                vc.setLevel(volume);
                            }
                        }
                    }
                    // Cleared after each handled player, so one request starts a player at most
                    // once.
                    MusicPlayer.flags[index * 3] = 0;
                }

                return;

            }
            return;
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the current state. Menu stages mostly draw through the Painter, while stages 9 and 11
     * and the more-games image in stage 5 draw on GameCanvas.graphics directly. Some stages change
     * menu state while drawing: stage 3 advances the intro and may jump to stage 4, and stages 4,
     * 5 and 12 advance their animation counters, so those animations only progress as paint is
     * called.
     */
    protected final void paint(Painter painter) {

        switch (GameMain.state) {
            case 0:
                painter.fillScreenRGB(0, 0, 0);
                painter.setColor(0xFFFFFF);
                // Positions are offset from the centre by multiples of one CJK character's width;
                // the two-character pause label moves left by one width, so with centerX 120 and a
                // width of 12 it spans 108 to 132.
                painter.drawString("暂停", GameConfig.centerX - GameCanvas.font.charWidth('帮'), GameConfig.centerY - 30, 0);
                painter.drawString("按5或中键继续", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 5 / 2, GameConfig.centerY, 0);
                return;
            case 1:          // 状态转换状态
                // Until showLoadingBar is true, state 1 paints nothing.
                if (showLoadingBar) {
                    painter.fillScreenRGB(0, 0, 0);
                    painter.setColor(0xFFFFFF);
                    // The bar is 100 px wide so that loadProgress (0 to 100) maps one-to-one to
                    // pixels.
                    painter.fillRect((GameConfig.screenWidth - 100) / 2, GameConfig.screenHeight - 20, 100, 3);
                    painter.setColor(0xFFFF00);
                    painter.fillRect((GameConfig.screenWidth - 100) / 2, GameConfig.screenHeight - 20, loadProgress, 3);
                    painter.setColor(0xFFFFFF);
                    // Left offset of four character widths plus one pixel.
                    painter.drawString("读取中....请稍候", GameConfig.centerX - 1 - (GameCanvas.font.charWidth('帮') << 2), GameConfig.screenHeight - 50, 0);
                    return;
                }
                break;
            case 2:          // 菜单状态
                Painter g = painter;
                switch (menu.stage) {
                    case 1:
                        // Stage 1 draws the map background, a heading and the footer text, with
                        // soft-key label 0 on the left and 5 on the right.
                        menu.drawMap(g, false);
                        g.drawString("版权信息", GameConfig.centerX - (GameCanvas.font.charWidth('帮') << 1), 10, 0);

                        menu.footerBuffer.render(g, 10, 40);
                        menu.game.drawKey(g, (byte) 0, (byte) 5, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;
                    case 2:
                        menu.drawMap(g, false);
                        g.drawString("是否开启音乐", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 3, GameConfig.centerY - 30, 0);

                        menu.game.drawKey(g, (byte) 2, (byte) 3, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;

                    case 3:
                        // timer counts paints of the intro; both the frame advance below and the
                        // skip threshold in onKeyPressed read it.
                        menu.timer++;
                        g.setColorRGB(0, 0, 0);
                        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                        MapData intro = menu.gameData;
                        // Intro sprites are placed relative to a fixed origin of (120, 160),
                        // whatever the screen size.
                        int originX = 120;
                        int originY = 160;

                        // paint tile map
                        if (intro.tileTypes[intro.loadCount] != null) {
                            for (int i = 0; i < intro.tileTypes[intro.loadCount].length; i = i + 1) {
                                g.drawTileCentered(intro.sprites[intro.tileTypes[intro.loadCount][i]], originX + intro.layer1[intro.loadCount][i], originY + intro.layer2[intro.loadCount][i], 0);
                            }
                        }

                        // paint the text and background
                        if ((menu.gameData.loadCount > 50) && ((menu.gameData.loadCount < 53) || (menu.gameData.loadCount > 64))) {
                            if (menu.gameData.loadCount != 51 && menu.gameData.loadCount != 52) {
                                if (menu.gameData.loadCount == 95 || menu.gameData.loadCount == 96) {
                                    g.setColorRGB(255, 255, 255);
                                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                }
                            } else {
                                g.setColorRGB(0, 0, 0);
                                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            }
                        } else {
                            g.setColorRGB(0, 0, 0);
                            g.fillRect(0, 0, GameConfig.screenWidth, 101);
                            g.fillRect(0, GameConfig.screenHeight - 101, GameConfig.screenWidth, 101);
                            if (menu.gameData.loadCount == 63 || menu.gameData.loadCount == 64) {
                                if (menu.gameData.loadCount == 63) {
                                    GameCore.screen.setFade(150, 0x0);
                                    GameCore.screen.fill(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                } else {
                                    GameCore.screen.setFade(200, 0xff);
                                    GameCore.screen.fill(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                }
                            }
                        }

                        // The intro advances on even timer values, one frame per two paints, and
                        // ends once it reaches its last row at width - 1.
                        if (menu.timer % 2 == 0) {
                            boolean ended;
                            if (intro.loadCount >= intro.width - 1) {
                                ended = true;
                            } else {
                                intro.loadCount++;
                                ended = false;
                            }

                            if (ended == true) {
                                menu.stage = 4;
                            }
                        }

                        // Hard cap of 194 paints; at two paints per frame advance this covers 97
                        // advances.
                        if (menu.timer >= 96 + 98) {
                            menu.stage = 4;
                        }

                        if (menu.timer > 50) {
                            g.setColorRGB(0xff, 0xff, 0xff);
                            // Small screens put the skip label two characters in from the right
                            // edge; larger ones at the left edge.
                            if (GameConfig.smallScreen) {
                                g.drawString("跳过", GameConfig.screenWidth - (GameCanvas.font.charWidth('跳') << 1), GameConfig.screenHeight - GameCanvas.font.lineHeight, 0);
                            } else {
                                g.drawString("跳过", 0, GameConfig.screenHeight - GameCanvas.font.lineHeight, 0);
                            }
                        }
                        break;

                    case 4:
                        g.fillScreenRGB(0, 0, 0);
                        g.setColorRGB(0xff, 0xff, 0xff);
                        // 20 rows of 15 tiles at 16 px cover 240 by 320; tile number j + i * 15
                        // walks the image row by row, so row 2 column 3 draws tile 33 at (48, 32).
                        for (int i = 0; i < 20; i++) {
                            for (int j = 0; j < 15; j++) {
                                g.drawTile(menu.menuImage, j + i * 15, j * 16, i * 16, 0);
                            }
                        }
                        g.setColorRGB(0, 0, 0);

                        // sceneId cycles 0 to 10, and the prompt is hidden when it is a multiple
                        // of 3 (0, 3, 6, 9), so it shows on 7 of every 11 paints.
                        menu.sceneId++;
                        if (menu.sceneId > 10) {
                            menu.sceneId = 0;
                        }
                        if (menu.sceneId % 3 != 0) {
                            // Four black copies shifted one pixel each way form an outline under
                            // the white text drawn last.
                            g.setColorRGB(0, 0, 0);
                            g.drawString("按任意键开始", GameConfig.centerX - 1 - GameCanvas.font.charWidth('帮') * 5 / 2, GameConfig.screenHeight - 40, 0);
                            g.drawString("按任意键开始", GameConfig.centerX + 1 - GameCanvas.font.charWidth('帮') * 5 / 2, GameConfig.screenHeight - 40, 0);
                            g.drawString("按任意键开始", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 5 / 2, GameConfig.screenHeight - 40 - 1, 0);
                            g.drawString("按任意键开始", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 5 / 2, GameConfig.screenHeight - 40 + 1, 0);

                            g.setColorRGB(255, 255, 255);
                            g.drawString("按任意键开始", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 5 / 2, GameConfig.screenHeight - 40, 0);

                        }
                        break;

                    case 5:

                        g.fillScreenRGB(0, 0, 0);
                        g.setColorRGB(255, 255, 255);
                        for (int i = 0; i < 20; i++) {
                            for (int j = 0; j < 15; j++) {
                                g.drawTile(menu.menuImage, j + i * 15, j * 16, i * 16, 0);
                            }
                        }

                        g.drawTileCentered(menu.menuImage, 0, 0, 0);

                        // red_menu lists the label tiles for the selected item. Item 2 has no
                        // entry because it draws moreImage instead.
                        byte red_menu[] = null;
                        if (GameCore.mode == 0) {
                            switch (menu.keyUpCtrl) {
                                case 0:
                                    red_menu = new byte[3];
                                    red_menu[0] = 82;
                                    red_menu[1] = 83;
                                    red_menu[2] = 84;
                                    break;
                                case 1:
                                    red_menu = new byte[4];
                                    red_menu[0] = 85;
                                    red_menu[1] = 86;
                                    red_menu[2] = 83;
                                    red_menu[3] = 84;
                                    break;
                                case 3:
                                    red_menu = new byte[4];
                                    red_menu[0] = 83;
                                    red_menu[1] = 84;
                                    red_menu[2] = 91;
                                    red_menu[3] = 92;
                                    break;
                                case 4:
                                    red_menu = new byte[4];
                                    red_menu[0] = 83;
                                    red_menu[1] = 84;
                                    red_menu[2] = 87;
                                    red_menu[3] = 88;
                                    break;
                                case 5:
                                    red_menu = new byte[4];
                                    red_menu[0] = 89;
                                    red_menu[1] = 90;
                                    red_menu[2] = 83;
                                    red_menu[3] = 84;
                                    break;
                                case 6:
                                    red_menu = new byte[4];
                                    red_menu[0] = 93;
                                    red_menu[1] = 94;
                                    red_menu[2] = 83;
                                    red_menu[3] = 84;
                                    break;

                            }
                        } else if (GameCore.mode == GameCore.modeOn) {
                            switch (menu.keyUpCtrl) {
                                case 0:
                                    red_menu = new byte[3];
                                    red_menu[0] = 82;
                                    red_menu[1] = 83;
                                    red_menu[2] = 84;
                                    break;
                                case 1:
                                    red_menu = new byte[4];
                                    red_menu[0] = 85;
                                    red_menu[1] = 86;
                                    red_menu[2] = 83;
                                    red_menu[3] = 84;
                                    break;
                                case 3:
                                    red_menu = new byte[4];
                                    red_menu[0] = 83;
                                    red_menu[1] = 84;
                                    red_menu[2] = 87;
                                    red_menu[3] = 88;
                                    break;
                                case 4:
                                    red_menu = new byte[4];
                                    red_menu[0] = 83;
                                    red_menu[1] = 84;
                                    red_menu[2] = 91;
                                    red_menu[3] = 92;
                                    break;
                                case 5:
                                    red_menu = new byte[4];
                                    red_menu[0] = 89;
                                    red_menu[1] = 90;
                                    red_menu[2] = 83;
                                    red_menu[3] = 84;
                                    break;
                                case 6:
                                    red_menu = new byte[4];
                                    red_menu[0] = 93;
                                    red_menu[1] = 94;
                                    red_menu[2] = 83;
                                    red_menu[3] = 84;
                                    break;

                            }

                        }

                        // startX centres a 130 px strip: the left arrow sits at startX, labels
                        // start 25 px in and the right arrow sits at startX + 105, so on a 240 px
                        // screen startX is 55. Arrows sit at screenHeight - 35.
                        int startX = (GameConfig.screenWidth - 50 - 80) / 2;
                        int currentY = (GameConfig.screenHeight - 25 - 10);
                        int k = 16;

                        // Draw the caret.
                        menu.caretOffset++;
                        if (menu.caretOffset > 6) {
                            menu.caretOffset = 0;
                        }

                        g.drawTile(menu.uiPack.imageSet, 81, startX - menu.caretOffset / 2, currentY, 0);

                        g.drawTileAt(menu.uiPack.imageSet, 81, startX + 80 + 25 + menu.caretOffset / 2, currentY, 0, Sprite.TRANS_MIRROR);

                        // Labels stand on a baseline at screenHeight - 17.
                        currentY = GameConfig.screenHeight - 17;

                        // Item 2 draws moreImage on the raw Graphics after resetting the clip,
                        // bottom-centred 3 px below the baseline.
                        if (menu.keyUpCtrl == 2) {
                            GameCanvas.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                            GameCanvas.graphics.drawImage(menu.moreImage, (GameConfig.screenWidth) / 2, currentY + 3, Graphics.HCENTER | Graphics.BOTTOM);
                        } else {
                            for (int i2 = 0; i2 < red_menu.length; i2++) {
                                // Three labels are spaced 26 px apart and four 20 px, each centred
                                // in its slot by (k - 16) / 2; with startX 55 and four labels the
                                // x positions are 82, 102, 122 and 142. The y subtracts each
                                // frame's height so the bottoms line up on the baseline.
                                if (red_menu.length == 3) {
                                    k = 26;
                                } else if (red_menu.length == 4) {
                                    k = 20;
                                }

                                g.drawTile(menu.uiPack.imageSet, red_menu[i2], startX + 25 + i2 * k + ((k - 16) / 2), currentY - menu.uiPack.imageSet.getFrameHeightAt(red_menu[i2]), 0);
                            }

                        }

                        break;

                    case 6:
                        // Stage 6 reports the current music state as 开 or 关 beneath the question.
                        menu.drawMap(g, true);

                        g.setColorRGB(0xff, 0xff, 0xff);

                        g.drawString("是否开启音乐", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 3, GameConfig.centerY - 30, 0);
                        if (MusicPlayer.isPlaying()) {
                            g.drawString("开", GameConfig.centerX, GameConfig.centerY, 0);
                        } else {
                            g.drawString("关", GameConfig.centerX, GameConfig.centerY, 0);
                        }

                        menu.game.drawKey(g, (byte) 6, (byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                        break;

                    case 7:
                        menu.drawMap(g, true);
                        g.setColorRGB(0xff, 0xff, 0xff);

                        // Stage 7 draws paging arrows only when the buffer can scroll that way.
                        g.drawString("帮助", (GameConfig.centerX - GameCanvas.font.charWidth('帮')), 5, 0);

                        if (menu.footerBuffer.canScrollDown()) {
                            g.drawString(">", GameConfig.screenWidth - GameCanvas.font.stringWidth(">") - 5, GameConfig.screenHeight / 2 - 10, 0);
                        }
                        if (menu.footerBuffer.canScrollUp()) {
                            g.drawString("<", 5, GameConfig.screenHeight / 2 - 10, 0);
                        }

                        menu.footerBuffer.render(g, 20, 40);
                        menu.game.drawKey(g, (byte) -1, (byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;

                    case 8:
                        menu.drawMap(g, true);
                        g.setColorRGB(0xff, 0xff, 0xff);

                        g.drawString("关于", (GameConfig.centerX - GameCanvas.font.charWidth('帮')), 20, 0);

                        menu.footerBuffer.render(g, 20, 40);

                        if (menu.footerBuffer.canScrollDown()) {
                            g.drawString(">>", GameConfig.screenWidth - GameCanvas.font.stringWidth(">>") - 5, GameConfig.screenHeight / 2 - 10, 0);
                        }
                        if (menu.footerBuffer.canScrollUp()) {
                            g.drawString("<<", 5, GameConfig.screenHeight / 2 - 10, 0);
                        }

                        menu.game.drawKey(g, (byte) -1, (byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;

                    // Stage 9 paints a confirmation on the canvas Graphics within DialogRenderer's
                    // size; confirmFirst decides which side each button label takes.
                    case 9: {
                        Graphics graphics = GameCanvas.graphics;
                        graphics.setClip(0, 0, DialogRenderer.width, DialogRenderer.height);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, DialogRenderer.width, DialogRenderer.height);
                        graphics.setColor(0xffffff);

                        graphics.drawString("你确定要访问", DialogRenderer.width / 2, DialogRenderer.height / 2 - 25, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("游戏频道并退", DialogRenderer.width / 2, DialogRenderer.height / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("出游戏吗？", DialogRenderer.width / 2, DialogRenderer.height / 2 + 25, Graphics.HCENTER | Graphics.TOP);

                        if (DialogRenderer.confirmFirst) {
                            graphics.drawString("确认", 2, DialogRenderer.height - 25, 0);
                            graphics.drawString("返回", DialogRenderer.width - 2 - graphics.getFont().stringWidth("返回"), DialogRenderer.height - 25, 0);
                        } else {
                            graphics.drawString("返回", 2, DialogRenderer.height - 25, 0);
                            graphics.drawString("确认", DialogRenderer.width - 2 - graphics.getFont().stringWidth("确认"), DialogRenderer.height - 25, 0);
                        }

                        break;
                    }

                    case 10:
                        menu.drawMap(g, true);

                        g.drawString("无存档", GameConfig.centerX - GameCanvas.font.charWidth('帮') * 3 / 2, 10, 0);
                        menu.game.drawKey(g, (byte) -1, (byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;

                    case 11: {
                        Graphics graphics = GameCanvas.graphics;

                        // Mode 0 is the plain exit question; yes is red and no green, on sides
                        // chosen by confirmFirst. Right-side labels are inset by the width of one
                        // CJK character.
                        if (DialogRenderer.mode == 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, DialogRenderer.width, DialogRenderer.height);
                            graphics.setColor(0xffffff);
                            graphics.drawString("确认退出", DialogRenderer.width / 2, DialogRenderer.height / 2, Graphics.HCENTER | Graphics.TOP);
                            if (DialogRenderer.confirmFirst) {
                                graphics.setColor(0x6DA82F);
                                graphics.drawString("否", 2, DialogRenderer.height - 25, 0);
                                graphics.setColor(0xff0000);
                                graphics.drawString("是", DialogRenderer.width - 2 - graphics.getFont().stringWidth("返"), DialogRenderer.height - 25, 0);
                            } else {
                                graphics.setColor(0xff0000);
                                graphics.drawString("是", 2, DialogRenderer.height - 25, 0);
                                graphics.setColor(0x6DA82F);
                                graphics.drawString("否", DialogRenderer.width - 2 - graphics.getFont().stringWidth("确"), DialogRenderer.height - 25, 0);
                            }
                            break;
                        }
                        // The back image is loaded on first use; if loading fails it stays null
                        // and the load is tried again on the next paint.
                        if (DialogRenderer.logoImage == null) {
                            try {
                                DialogRenderer.logoImage = Image.createImage("/logo/back.png");
                            } catch (Exception ex) {
                                System.out.println("DrawExit Load Image Error");
                            }
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, DialogRenderer.width, DialogRenderer.height);
                        graphics.drawImage(DialogRenderer.logoImage, DialogRenderer.width / 2, DialogRenderer.height / 2, Graphics.HCENTER | Graphics.VCENTER);

                        // Mode 2 asks to visit the channel and exit; any other non-zero mode shows
                        // the more-games text with confirm and exit buttons.
                        if (DialogRenderer.mode == 2) {
                            graphics.setColor(0xffffff);
                            graphics.drawString("确认访问游", DialogRenderer.width / 2, DialogRenderer.height / 2 - 25, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("戏频道并退", DialogRenderer.width / 2, DialogRenderer.height / 2, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("出游戏", DialogRenderer.width / 2, DialogRenderer.height / 2 + 25, Graphics.HCENTER | Graphics.TOP);

                            if (!DialogRenderer.confirmFirst) {
                                graphics.drawString("否", 2, DialogRenderer.height - 25, 0);
                                graphics.drawString("是", DialogRenderer.width - 2 - graphics.getFont().stringWidth("退"), DialogRenderer.height - 25, 0);
                            } else {
                                graphics.drawString("是", 2, DialogRenderer.height - 25, 0);
                                graphics.drawString("否", DialogRenderer.width - 2 - graphics.getFont().stringWidth("确"), DialogRenderer.height - 25, 0);
                            }
                            break;
                        }

                        graphics.setColor(0xffffff);
                        graphics.drawString("更多精彩游戏", DialogRenderer.width / 2, DialogRenderer.height / 2 - 25, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("尽在游戏频道", DialogRenderer.width / 2, DialogRenderer.height / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("wap.games.example", DialogRenderer.width / 2, DialogRenderer.height / 2 + 25, Graphics.HCENTER | Graphics.TOP);

                        if (DialogRenderer.confirmFirst) {
                            graphics.setColor(0xff0000);
                            graphics.drawString("确认", 2, DialogRenderer.height - 25, 0);
                            graphics.setColor(0x6DA82F);
                            graphics.drawString("退出", DialogRenderer.width - 2 - graphics.getFont().stringWidth("退出"), DialogRenderer.height - 25, 0);
                        } else {
                            graphics.setColor(0x6DA82F);
                            graphics.drawString("退出", 2, DialogRenderer.height - 25, 0);
                            graphics.setColor(0xff0000);
                            graphics.drawString("确认", DialogRenderer.width - 2 - graphics.getFont().stringWidth("确认"), DialogRenderer.height - 25, 0);
                        }

                        break;
                    }

                    case 12: {
                        menu.drawMap(g, false);

                        // scrolling text of the footer buffer
                        TextWrapper wrapper = menu.footerBuffer;
                        // Stage 12 lays out and scrolls the footer text inline on every paint.
                        if (wrapper.text != null) {
                            // The clip is narrowed to the text view here and restored by
                            // clipToBounds after the loop.
                            g.setClip(wrapper.anchorX, wrapper.anchorY, wrapper.maxWidth, wrapper.viewHeight);
                            wrapper.prepare(g, 10, 10);
                            // Word-by-word layout: a '#' starts a tag that parseTag consumes up to
                            // the index it returns, or is laid out as text when it returns -1; a
                            // newline breaks the line.
                            for (int index = 0; index < wrapper.text.length; index++) {
                                if (wrapper.text[index] == '#') {
                                    int tagEnd;
                                    if ((tagEnd = wrapper.parseTag(index + 1)) != -1) {
                                        index = tagEnd;
                                        continue;
                                    }
                                } else if (wrapper.text[index] == '\n') {
                                    wrapper.newLine(index, true);
                                    continue;
                                }
                                if (index > wrapper.text.length - 1) {
                                    break;
                                }
                                index = wrapper.readWord(index);
                                // Wraps when the current line plus the word and a 1 px gap would
                                // pass maxWidth.
                                if (wrapper.originX + wrapper.lineWidth + TextWrapper.font.stringWidth(wrapper.currentWord) + 1 > wrapper.originX + wrapper.maxWidth) {
                                    wrapper.newLine(index, false);
                                }
                                // Only words whose line overlaps the view vertically are drawn,
                                // but every word still advances the layout.
                                if (wrapper.lineY + TextWrapper.lineHeight >= wrapper.anchorY && wrapper.lineY <= wrapper.anchorY + wrapper.viewHeight) {
                                    wrapper.drawWord(g);
                                }
                                // Each word adds its width plus a 1 px gap.
                                wrapper.lineWidth += TextWrapper.font.stringWidth(wrapper.currentWord) + 1;
                                wrapper.currentWord = "";
                            }
                            // Scrolling starts on the second frame. Once the text has moved fully
                            // above the view (totalItems lines of lineHeight px), it restarts from
                            // the bottom and finished is set.
                            if (wrapper.scrollFrames > 0) {
                                wrapper.scrollY--;
                                if (wrapper.scrollY < 0 && Math.abs(wrapper.scrollY) >= wrapper.totalItems * TextWrapper.lineHeight) {
                                    wrapper.scrollY = wrapper.viewHeight;
                                    wrapper.finished = true;
                                }
                            }
                            wrapper.scrollFrames++;
                            g.clipToBounds();
                        }

                        // Only the right soft-key label, 4, is drawn.
                        menu.game.drawKey(g, (byte) -1, (byte) 4, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;
                    }

                    case 17:
                        // Stages 17 and 18 draw the same frame; only their footer text differs.
                        menu.drawMap(g, false);
                        menu.footerBuffer.render(g, 20, 20);

                        menu.game.drawKey(g, (byte) 0, (byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;

                    case 18:
                        menu.drawMap(g, false);
                        menu.footerBuffer.render(g, 20, 20);

                        menu.game.drawKey(g, (byte) 0, (byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        break;

                }

                // Runs after any menu stage; case 2 blanks the screen over whatever the stage
                // drew.
                switch (pendingAction) {
                    case 0:
                        pendingAction = -1;
                        return;
                    case 1:
                        painter.fillScreen(0);
                        pendingAction = 2;
                        return;
                    case 2:
                        painter.fillScreen(0);
                        break;
                }
                return;


            case 3:
                // States 3 and 4 draw through the scene or the static gameData.
                scene.paint(painter);
                return;
            case 4:
                GameEngine.gameData.paint(painter);
                return;


            case 5:
                // Logo data is loaded on demand here if init did not reach loadResources.
                if (logoImages == null) {
                    loadResources();
                }
                // draw the logo
                if (logoIndex < logoCount) {

                    // Each of the logoCount logo entries stays for 45 frames. After the last one
                    // nothing further happens in this state.
                    if (logoFrame < 45) {
                        // logoFrame climbs from 0 to 45 with one early-returning paint per step,
                        // and the paint that finds 45 resets it and moves to the next entry, so
                        // each entry spans 46 paints.
                        logoFrame += 1;
                        return;
                    } else if (logoIndex < logoCount) {
                        logoFrame = 0;
                        logoIndex += 1;
                    }

                }

                break;
        }
    }

    /**
     * Two logo entries. Only index 1 gets an image here, and an I/O failure leaves it null while
     * logoTypes is still allocated.
     */
    private void loadResources() {
        this.logoCount = (byte) 2;
        this.logoImages = new ImageSet[this.logoCount];

        try {
            // dj.dat is read first, and an IOException there also skips the sphinx.dat load.
            ResourceLoader.loadImage("/dj.dat");
            this.logoImages[1] = ImageSet.loadImage("sphinx.dat");
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.print("se_loadLogo:" + ex.toString());
        }

        this.logoTypes = new byte[this.logoCount][3];

        for (int i = 0; i < this.logoTypes.length; ++i) {
            for (int j = 0; j < this.logoTypes[i].length; ++j) {
                this.logoTypes[i][j] = 0;
            }
        }

    }

    /**
     * Drops the logo images and rows, then the arrays, so a later paint in state 5 would call
     * loadResources again.
     */
    final void clearResources() {
        int i;
        if (this.logoImages != null) {
            for (i = 0; i < this.logoImages.length; ++i) {
                if (this.logoImages[i] != null) {
                    this.logoImages[i] = null;
                }
            }

            this.logoImages = null;
        }

        if (this.logoTypes != null) {
            for (i = 0; i < this.logoTypes.length; ++i) {
                if (this.logoTypes[i] != null) {
                    this.logoTypes[i] = null;
                }
            }

            this.logoTypes = null;
        }

    }

    /**
     * Moves from the menu (2) into the game scene (3). Menu items call it to start or continue a
     * game.
     */
    public final void enterScene() {
        // Music stops even when the state check below fails.
        SmsShopScreen.stopMidi();

        // Outside state 2 nothing but the music stop happens.
        if (state == 2) {
            changeState((byte) 3);
        }
    }

    /**
     * Mirrors enterScene: acts only from state 3, and the transition then destroys the scene and
     * builds a new GameCore.
     */
    public final void returnToMenu() {
        SmsShopScreen.stopMidi();

        if (state == 3) {
            changeState((byte) 2);
        }
    }

    /** The purchase screen ends a declined game-over offer under this name. */
    public final void finishSms() {
        returnToMenu();
    }

    /**
     * Switches to state 4 at once, with no transition and no release of the current screen, so the
     * menu or scene stays allocated while GameEngine.gameData takes keys and drawing; savedState
     * keeps the state it came from.
     */
    public final void showMenu() {
        savedState = state;
        state = 4;
        SmsShopScreen.stopMidi();
    }

    /** The hero stops the scene for the game-over offer under this name. */
    public final void stop() {
        showMenu();
    }

    /**
     * Only records the request; the old screen stays live until update reaches step 1. Calling it
     * during a transition records 1 as prevState, so step 1 then frees nothing.
     */
    final void changeState(byte newState) {
        this.prevState = state;
        this.nextState = newState;
        this.transitionStep = 0;
        this.loadProgress = 0;
        state = 1;
    }

    private static boolean useDirectDraw = true;

    /**
     * Draws up to two soft-key labels, key0 on the left and key1 on the right, with -1 skipping a
     * side. The clip spans from x across w and from the top of the screen down h.
     */
    public final void drawKey( Painter g, byte key0, byte key1, int x, int y, int w, int h )
	{
		g.setClip( x, 0, w, h );
		if ( key0 != ( byte ) -1 ) drawKey( g, key0, true, x, 0, w, h);
		if ( key1 != ( byte ) -1 ) drawKey( g, key1, false, x, 0, w, h);

	}

    /**
     * Sends cmd to HudRenderer's left or right icon drawer according to left.
     */
    private void drawKey(Painter g, byte cmd, boolean left, int x, int y, int w, int h) {

        if (useDirectDraw) {
            if (left) {
                HudRenderer.drawLeftIcon(g, cmd);
                return;
            }
            HudRenderer.drawRightIcon(g, cmd);
            return;
        } else {
            if (left) {
                HudRenderer.drawLeftIcon(g, cmd);
                return;
            }
            HudRenderer.drawRightIcon(g, cmd);
        }
    }


}
