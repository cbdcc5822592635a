import java.io.IOException;

/**
 * 游戏场景(状态3): loads a stage into the sprite map, steps and draws it every frame, turns keys
 * into the hero's actions and runs the stage's script. The other files reach the scene's objects
 * under their own names: World, Play and SEPlay extend this class, so World.hero, Play.hud and
 * SEPlay.screenMode are the fields declared here.
 */
public class GameEngine implements ScriptHost {
    static Hero hero;
    static Hero player;
    /** The HUD, shop and purchase screens. */
    static SmsShopScreen gameData;
    static SmsShopScreen hud;
    static SmsShopScreen shop;
    /** The scene itself, as script host, as stage number and as key state. */
    static GameEngine sceneManager;
    static GameEngine level;
    static GameEngine progress;
    static GameEngine keys;
    static SpriteMap objects;
    static GameMain mApp;
    static GameMain engine;
    static ImageSet itemSprites;
    /** 0 play, 1 a panel is open, 2 the purchase screen, 3 the continues prompt. */
    static byte screenMode = 0;
    static byte soundState = 0;
    /** 2 once the hero has taken an exit. */
    static byte state = 0;

    /** Slots of layers 0 objects, 1 enemies, 2 hero, 3 unused, 4 effects, 5 scenery, 6 shots. */
    private static final int[] LAYER_SLOTS = { 32, 24, 1, 1, 48, 8, 24 };
    private static final short HERO_UNIT = 0;
    /** The game's key code of each digit 0..9. */
    private static final int[] DIGIT_KEYS = { 5, 6, 14, 7, 16, 18, 17, 8, 15, 9 };
    /** The text the list popup shows before making an item. */
    private static final byte CRAFT_QUESTION = 85;
    private static final int NUMBERS = 8;
    /**
     * Each row is {value, screen x, screen y, style, frames left}. A row with 0 frames left is
     * free.
     */
    private static int[][] numbers = new int[NUMBERS][5];

    /** The script message shown, or -1; the world stands still while it shows. */
    int cutsceneId = -1;
    /** Enemies stand still. */
    boolean paused = false;
    /** Boss 48 may act. */
    boolean bossActive = false;
    /** The hero may not pass this x, or -1. */
    int rightLimit = -1;
    int enemyCount = 0;
    int promptId = -1;
    ScriptRunner sound;
    /** The script message on screen, and the script track that waits for it to be read. */
    private TextBox message = new TextBox();
    private int messageTrack = -1;

    private int stageId = 0;
    private int nextStage = -1;
    /** The stage the exit the hero took leads to (the exit's first parameter). */
    private int exitStage = 0;
    /** The text box shows a town teleporter's question. */
    private boolean teleport = false;
    /**
     * 125 is the code Device.mapKey gives an unknown key. Here it means no key is held.
     */
    private int heldKey = 125;
    private byte heroAction = -1;
    /** The screen mode of the last frame: the world is frozen while it is not 0. */
    private byte lastMode = 0;
    /** The checkpoint last saved at. */
    private int savedPoint = 0;

    final void init(GameMain app) {
        mApp = app;
        engine = app;
        sceneManager = this;
        level = this;
        progress = this;
        keys = this;
        GameCanvas.level = this;
        Game.currentStage = this;
        objects = GameConfig.gameMap;
        GameCanvas.world = objects;
        hero = new Hero();
        player = hero;
        allocateLayers();
        if (Hero.loadFromSave) {
            hero.load();
        } else {
            hero.initStats();
        }
        shop = new SmsShopScreen();
        hud = shop;
        gameData = shop;
        // The first IOException skips the remaining loads of this block. It is only printed, so
        // the fields after it can stay null.
        try {
            shop.imageSet = new ImageSlice();
            shop.imageSet.load("ui.dat", "/ui.bin");
            shop.textTable = TextBox.loadTable("/data/text.dat");
            shop.texts = shop.textTable;
            shop.order = new Inventory();
            if (Hero.loadFromSave) {
                shop.order.load();
            }
            shop.smsPager = new TableList("/data/catalog.tbl");
            shop.smsPager.reset(0, 0, false);
            Recipe.table = new TableList("/data/recipe.tbl");
            shop.craftList = new ItemList("/data/store.dat");
            shop.craftList.reset(0, 0, false);
            ItemTable.items = new ShortTable();
            ItemTable.items.load("/data/item.tbl");
            ItemTable.items.values = TextBox.loadTable("/data/itemname.dat");
            itemSprites = ImageSet.loadImage("item.dat");
            shop.loadProgress();
        } catch (IOException e) {
            System.out.println("sef_Init:" + e);
        }
        sound = new ScriptRunner(this, false, 5, 5, 5);
    }

    /** Gives every layer of the sprite map its slots, all free. */
    private static void allocateLayers() {
        objects.allocate2(LAYER_SLOTS.length);
        for (int layer = 0; layer < LAYER_SLOTS.length; layer++) {
            objects.allocateRow(layer, LAYER_SLOTS[layer]);
            // Units spawned in play (enemies' summons, effects, nets, shots) may take any slot, so
            // those layers are stepped whole on every paint and none is left behind; the placed
            // objects of layer 0 and the scenery act from when they come into view.
            objects.resetOnPaint[layer] = layer == 1 || layer == 4 || layer == 6;
        }
    }

    /**
     * Loads the stage the scene is going to: on the first entry stage 1, or the saved one when
     * continuing; later the one an exit, a teleporter or the return item asked for.
     */
    final void switchSceneLoad() {
        // Only the first entry has no nextStage, and only a later entry saves at the end.
        boolean changed = nextStage != -1;
        if (!changed) {
            stageId = Hero.loadFromSave ? hero.pendingStage : 1;
        } else {
            stageId = nextStage;
            nextStage = -1;
        }
        try {
            loadStage(stageId);
        } catch (Exception e) {
            System.out.println("sef_SwitchSceneLoad:" + e);
        }
        // A loaded save puts the hero back where it was saved.
        if (SmsShopScreen.restoreSavedPosition) {
            objects.setPosition(Game.heroLayer, Game.heroIndex, hero.savedX, hero.savedY);
            SmsShopScreen.restoreSavedPosition = false;
        }
        // The stage's objects, switches and gates are on layer 0.
        hero.slot = 0;
        hero.resetChests();
        hero.initStage();
        // The previous stage's script tracks are stopped before this stage's script "sN" is
        // loaded.
        sound.stopAll();
        try {
            sound.loadScript("s" + stageId, false);
        } catch (Exception e) {
            System.out.println("loadScript:" + e);
        }
        // Nothing waits for a message, a pause or a boss gate left over from the previous stage.
        cutsceneId = -1;
        messageTrack = -1;
        paused = false;
        bossActive = false;
        rightLimit = -1;
        promptId = -1;
        state = 0;
        screenMode = 0;
        hero.stageChangePending = false;
        // A blink begun in the stage left (a pit) must not put the hero back at that stage's
        // safe point: the safe point is now the new stage's start.
        hero.blinking = false;
        hero.blinkTimer = 0;
        // The safe point is read after the saved position has been restored, so a continued game
        // returns the hero to where it was saved.
        hero.safeX = objects.getX(Game.heroLayer, Game.heroIndex);
        hero.safeY = objects.getY(Game.heroLayer, Game.heroIndex);
        Game.inputEnabled = true;
        heldKey = 125;
        Screen.follow(objects.getX(Game.heroLayer, Game.heroIndex), objects.getY(Game.heroLayer, Game.heroIndex));
        playStageMusic();
        // Reaching another stage is progress: the game is saved at its entry.
        savedPoint = hero.savedPoint;
        // The first entry does not save, so continuing a game does not immediately rewrite the
        // save it has just read.
        if (changed) {
            hero.save(stageId);
            shop.order.save();
        }
    }

    /**
     * /stage/N.map: little-endian column and row counts, a tile code byte per 16-pixel tile
     * (row by row), the hero's x and y, a unit count byte, then per unit its layer, x, y, type,
     * action, direction and three parameters, and for units with AI the reactions to a drop and
     * to an obstacle, the wander flag and the patrol width.
     */
    private void loadStage(int id) throws IOException {
        DataReader reader = new DataReader();
        reader.open("/stage/" + id + ".map");
        // The map is columns * rows bytes. A 20-column map is 320 pixels wide.
        int columns = reader.readShort();
        int rows = reader.readShort();
        byte[] codes = reader.readInto(new byte[columns * rows], 0, columns * rows);
        GameConfig.blockMap = new TileCollision(columns, rows, codes);
        GameConfig.tileMap = GameConfig.blockMap;
        Screen.setWorld(columns << 4, rows << 4);
        // Clears every layer the previous stage filled before the new units are placed.
        allocateLayers();
        Game.heroLayer = 2;
        Game.heroIndex = 0;
        int heroX = reader.readShort();
        int heroY = reader.readShort();
        // Direction 3 is the right key's code, which is the value setActionDirection also receives
        // for walking right.
        objects.placeUnit(Game.heroLayer, Game.heroIndex, heroX, heroY, HERO_UNIT, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        int[] used = new int[LAYER_SLOTS.length];
        enemyCount = 0;
        int count = reader.readUByteAsShort();
        for (int i = 0; i < count; i++) {
            // The layer byte indexes used[], so it must be 0..6.
            int layer = reader.readByte();
            int x = reader.readShort();
            int y = reader.readShort();
            short type = reader.readUByteAsShort();
            byte action = reader.readByte();
            byte direction = reader.readByte();
            byte first = reader.readByte();
            byte second = reader.readByte();
            byte third = reader.readByte();
            // Within a layer, slots follow the units' order in the file, starting at 0.
            int slot = used[layer]++;
            objects.placeUnit(layer, slot, x, y, type, action, direction, first, second, third, (short) 0);
            // The AI fields are present only for types that have an ai.tbl entry. The file must
            // follow the same rule, or every later unit is misread.
            if (GameMap.types[type] != null) {
                // Java evaluates arguments left to right, so the reads follow the file order: drop
                // reaction, obstacle reaction, wander flag, patrol width.
                GameMap.cells[layer][slot] = new GameMap.Cell(type, x, reader.readByte(), reader.readByte(), reader.readByte(), reader.readShort());
            }
            // Layer 1 holds the enemies, and their count is script variable 1.
            if (layer == 1) {
                enemyCount++;
            }
        }
        reader.close();
    }

    /** Level music: ry.mid on stages 13-22, 43-53, 62-67, 76-79 and 84-90, rx.mid elsewhere. */
    static void playStageMusic() {
        // Reads the scene through the static alias, so this needs init to have run and destroy not
        // yet. For example, stage 45 plays ry.mid.
        int n = progress.stageId;
        if (n >= 13 && n <= 22 || n >= 43 && n <= 53 || n >= 62 && n <= 67 || n >= 76 && n <= 79 || n >= 84 && n <= 90) {
            SmsShopScreen.playMidi("ry.mid");
        } else {
            SmsShopScreen.playMidi("rx.mid");
        }
    }

    final int getNumber() {
        return stageId;
    }

    final int level() {
        return stageId;
    }

    final int getStageId() {
        return stageId;
    }

    final boolean isDialogOpen() {
        return cutsceneId != -1;
    }

    final boolean isWaiting() {
        return isDialogOpen();
    }

    /** Forgets the held key, so it does not act on a screen that has just opened. */
    final void reset() {
        heldKey = 125;
    }

    /** True while the hero takes orders: no event, message or knock-back holds it. */
    private boolean heroFree() {
        // Tip 120 also holds the hero while it shows.
        return Game.inputEnabled && cutsceneId == -1 && !hero.fellBack && !(shop.isTipsVisible() && shop.tipId == 120);
    }

    final void update() {
        // The purchase screen freezes everything: hit-stop, the scripts, the numbers and the
        // camera.
        if (screenMode == 2) {
            return;
        }
        // The hit-stop a hero's hit starts freezes the layers for MoveHandler.hitStop frames.
        if (MoveHandler.hitStop > 0 && --MoveHandler.hitStop == 0) {
            MoveHandler.setLayersLocked((byte) 0);
        }
        // The world stands still behind the menu, the panels and the purchase screens, and the
        // panels close when play goes on.
        if (screenMode != lastMode) {
            lastMode = screenMode;
            // The locks change only when the mode changes, not on every frame.
            MoveHandler.setLayersLocked(screenMode == 0 ? (byte) 0 : (byte) 1);
            if (screenMode == 0) {
                shop.menuVisible = false;
                shop.bagPanelVisible = false;
                shop.craftPanelVisible = false;
                shop.shopPanelVisible = false;
            }
        }
        byte action = objects.getAction(Game.heroLayer, Game.heroIndex);
        // A combo press waits in Hero.comboPress until the next hit starts.
        if (action != heroAction) {
            heroAction = action;
            Hero.comboPress = -1;
        }
        if (screenMode == 0 && heroFree()) {
            // Holding left or right from standing or walking makes the hero walk that way.
            // Releasing stops only the walk action, so any other action runs on.
            if ((heldKey == 2 || heldKey == 3) && (action == 0 || action == 1)) {
                objects.setActionDirection(Game.heroLayer, Game.heroIndex, (byte) 1, (byte) heldKey);
            } else if (heldKey != 2 && heldKey != 3 && action == 1) {
                objects.setAction(Game.heroLayer, Game.heroIndex, (byte) 0);
            }
        }
        for (int i = 0; i < NUMBERS; i++) {
            if (numbers[i][4] > 0) {
                numbers[i][4]--;
                // A number rises 1 pixel per frame during its 15 frames.
                numbers[i][2]--;
            }
        }
        runTracks();
        // A checkpoint that moved the hero's saved point on saves the game there.
        if (hero.savedPoint != savedPoint) {
            savedPoint = hero.savedPoint;
            hero.save(stageId);
            shop.order.save();
        }
        Screen.follow(objects.getX(Game.heroLayer, Game.heroIndex), objects.getY(Game.heroLayer, Game.heroIndex));
    }

    /**
     * Draws the stage. Painting a layer also steps its sprites (paintQueue), and Hero.draw paints
     * layer 2, so the hero is not painted again here.
     */
    final void paint(Painter g) {
        if (screenMode == 2) {
            shop.paintSmsScreen(g);
            return;
        }
        // Painting order is back to front: scenery 5, objects 0, enemies 1, the hero, shots 6,
        // effects 4.
        g.clipToBounds();
        g.fillScreenRGB(96, 128, 192);
        paintTiles(g);
        objects.paint(5, g);
        objects.paint(0, g);
        objects.paint(1, g);
        hero.draw(g);
        objects.paint(6, g);
        objects.paint(4, g);
        g.clipToBounds();
        for (int i = 0; i < NUMBERS; i++) {
            if (numbers[i][4] > 0) {
                // Style 0 draws with font style 0; every other style draws with 2.
                shop.drawNumber(g, String.valueOf(numbers[i][0]), numbers[i][1], numbers[i][2], numbers[i][3] == 0 ? 0 : 2);
            }
        }
        shop.paintHud(g);
        if (hero.textBox.hasText()) {
            shop.imageSet.drawPanel(g, 0, 50, 60, GameCanvas.screenWidth - 100, hero.textBox.lineCount * GameCanvas.font.lineHeight + 20);
            hero.textBox.paint(g, 60, 70);
        }
        shop.paintMenu(g);
        shop.paintPanels(g);
        shop.paintListPopup(g);
        shop.paintNumberPicker(g);
        shop.paintTips(g);
        if (screenMode == 3) {
            shop.imageSet.drawPanel(g, 0, 10, 80, GameCanvas.screenWidth - 20, shop.sendPrompt.lineCount * GameCanvas.font.lineHeight + 20);
            shop.sendPrompt.paint(g, 20, 90);
        }
        if (cutsceneId != -1) {
            int height = message.lineCount * GameCanvas.font.lineHeight + 20;
            shop.imageSet.drawPanel(g, 0, 10, GameCanvas.screenHeight - 40 - height, GameCanvas.screenWidth - 20, height);
            message.paint(g, 20, GameCanvas.screenHeight - 30 - height);
        }
    }

    /** The collision tiles in view: ground brown, solid blocks grey, pits black. */
    private static void paintTiles(Painter g) {
        // Bounds[axis][3] is the view offset in pixels. The shift by 4 turns it into a 16-pixel
        // tile index.
        int left = Screen.bounds[0][3] >> 4;
        int top = Screen.bounds[1][3] >> 4;
        // One more tile on each axis covers a tile that is only partly in view.
        for (int row = top; row <= top + (Screen.bounds[1][1] >> 4) + 1; row++) {
            for (int column = left; column <= left + (Screen.bounds[0][1] >> 4) + 1; column++) {
                int code = GameConfig.blockMap.get(column << 4, row << 4);
                // Code 0 is not drawn, and neither is any tile at or beyond bounds[axis][2].
                if (code == 0 || row << 4 >= Screen.bounds[1][2] || column << 4 >= Screen.bounds[0][2]) {
                    continue;
                }
                g.setColor(code == 1 ? 0x8B5A2B : code == 5 ? 0x101010 : 0x808080);
                g.fillRect(Screen.toScreenX(column << 4), Screen.toScreenY(row << 4), 16, 16);
            }
        }
    }

    /** A number that rises from screen x, y for 15 frames; style 0 is hero damage. */
    static void showNumber(short value, int x, int y, int style) {
        // Takes the first free row. When all 8 rows are busy, the number is not shown.
        for (int i = 0; i < NUMBERS; i++) {
            if (numbers[i][4] == 0) {
                // Only the magnitude is drawn, so -5 shows as 5.
                numbers[i][0] = Math.abs(value);
                numbers[i][1] = x;
                numbers[i][2] = y;
                numbers[i][3] = style;
                numbers[i][4] = 15;
                return;
            }
        }
    }

    /** MoveHandler shows damage numbers under this name. */
    static void showDamage(short value, int x, int y, int style) {
        showNumber(value, x, y, style);
    }

    /**
     * Keys in play: left and right walk, fire attacks (again during a hit to chain the next one),
     * the right soft key strikes to stun, down or '8' throws the net, up or '2' acts on the object
     * the hero stands at or jumps off a raft, '5' uses the special once it is charged, '4' and '6'
     * use the quick slots and the left soft key opens the menu.
     */
    final void handleKey(int key) {
        // The key is held before any mode check, so walking resumes with it once play goes on.
        heldKey = key;
        if (screenMode == 2) {
            shop.handleSmsKey(key);
            return;
        }
        if (screenMode == 3) {
            // Keys 12, 4 and 18 (left soft key, fire, '5') confirm throughout play.
            if (key == 12 || key == 4 || key == 18) {
                screenMode = 0;
            }
            return;
        }
        if (shop.handleTipsKey(key)) {
            return;
        }
        if (cutsceneId != -1) {
            if (key == 12 || key == 4 || key == 18) {
                cutsceneId = -1;
                // Reading the message lets the track that showed it go on.
                sound.wakeTrack(messageTrack);
                messageTrack = -1;
            }
            return;
        }
        if (screenMode == 1) {
            handlePanelKey(key);
            return;
        }
        if (Hero.bossEventState == 1) {
            handleSymbolKey(key);
            return;
        }
        if (!heroFree()) {
            return;
        }
        if (hero.textBox.hasText()) {
            // Any key closes the hero's text box. That key does nothing else.
            hero.textBox.clear();
            // Confirming a town teleporter's question takes the hero to its stage.
            if (teleport && (key == 12 || key == 4 || key == 18)) {
                hero.stageChangePending = true;
            }
            teleport = false;
            return;
        }
        byte action = objects.getAction(Game.heroLayer, Game.heroIndex);
        // The hero takes new orders only while standing (0) or walking (1).
        boolean ready = action == 0 || action == 1;
        switch (key) {
        case 4:
            if (ready) {
                objects.setAction(Game.heroLayer, Game.heroIndex, (byte) 13);
            } else if (action >= 13 && action < 20) {
                Hero.comboPress = 1;
            }
            break;
        case 0:
        case 14:
            if (Hero.targetRow != -1) {
                int type = objects.getType(hero.slot, Hero.targetRow);
                // The exit's stage is read before touchObject, which may lead to it.
                exitStage = objects.getParam(hero.slot, Hero.targetRow);
                // Only types 50..53 in stage 12 are teleporters that ask first.
                teleport = stageId == 12 && type >= 50 && type <= 53;
                hero.touchObject();
            } else if (hero.ridingIndex != -1) {
                Hero.actionRequest = 1;
            }
            break;
        case 1:
        case 15:
            if (ready) {
                objects.setAction(Game.heroLayer, Game.heroIndex, (byte) 12);
            }
            break;
        case 13:
            if (ready) {
                objects.setAction(Game.heroLayer, Game.heroIndex, (byte) 2);
            }
            break;
        case 18:
            if (ready && hero.evolveStage > 0) {
                objects.setAction(Game.heroLayer, Game.heroIndex, (byte) 22);
            }
            break;
        case 16:
        case 17:
            // '4' (16) uses quick slot 0 and '6' (17) uses quick slot 1.
            if (shop.order.quickSlots[key - 16] != -1) {
                useItem(shop.order.quickSlots[key - 16], 1);
            }
            break;
        case 12:
            shop.menuVisible = true;
            shop.menuCursor = 0;
            screenMode = 1;
            break;
        default:
            break;
        }
    }

    /**
     * The boss's symbol event: the digit shown over the boss wins a round and shows the next
     * one; the last round of the boss's phase (4, 6 or 8) or any other key ends the event.
     */
    private void handleSymbolKey(int key) {
        if (key == DIGIT_KEYS[Hero.bossSymbol]) {
            Hero.bossRound++;
            // nextInt() % 10 lies in -9..9, and abs turns it into a digit 0..9.
            Hero.bossSymbol = Math.abs(MoveHandler.random.nextInt() % 10);
            // Phase 0 needs 4 rounds, phase 1 needs 6 and phase 2 needs 8. A wrong key falls
            // through and ends the event at once.
            if (Hero.bossRound < 4 + 2 * Hero.bossPhase) {
                return;
            }
        }
        Hero.bossEventState = -1;
        Game.inputEnabled = true;
    }

    /**
     * The in-game menu (row 0 the warehouse, 1 the bag, 2 the catalog) and its panels: up and
     * down move, the left soft key, fire or '5' choose, the right soft key goes back.
     */
    private void handlePanelKey(int key) {
        boolean up = key == 0 || key == 14;
        boolean down = key == 1 || key == 15;
        boolean choose = key == 12 || key == 4 || key == 18;
        if (shop.menuVisible) {
            if (up || down) {
                // Adding 2 mod 3 moves back one: cursor 0 with up goes to 2.
                shop.menuCursor = (byte) ((shop.menuCursor + (up ? 2 : 1)) % 3);
            } else if (choose) {
                shop.menuVisible = false;
                shop.craftPanelVisible = shop.menuCursor == 0;
                shop.bagPanelVisible = shop.menuCursor == 1;
                shop.shopPanelVisible = shop.menuCursor == 2;
            } else if (key == 13) {
                screenMode = 0;
            }
        } else if (shop.bagPanelVisible) {
            handleBagKey(key, up, down, choose);
        } else if (shop.craftPanelVisible) {
            if (shop.craftQuestionState == 1) {
                if (shop.handleListPopupKey(key)) {
                    shop.craftQuestionState = 0;
                    // Answer 0 is yes.
                    if (shop.listPopupAnswer == 0) {
                        craft(shop.craftList.getSelectedItem());
                    }
                }
            } else if (up) {
                shop.craftList.retreat(0);
            } else if (down) {
                shop.craftList.advance(0);
            } else if (choose) {
                shop.showListPopup(CRAFT_QUESTION);
                shop.craftQuestionState = 1;
            } else if (key == 13) {
                shop.craftPanelVisible = false;
                shop.menuVisible = true;
            }
        } else if (shop.shopPanelVisible) {
            if (up) {
                shop.smsPager.retreat(0);
            } else if (down) {
                shop.smsPager.advance(0);
            } else if (choose) {
                shop.openSmsScreen(0, shop.smsPager.getValue(shop.smsPager.getPosition(), 0));
            } else if (key == 13) {
                shop.shopPanelVisible = false;
                shop.menuVisible = true;
            }
        }
    }

    /**
     * The bag: choosing an item asks how many to use; '4' and '6' put it in the left or right
     * quick slot.
     */
    private void handleBagKey(int key, boolean up, boolean down, boolean choose) {
        Inventory bag = shop.order;
        // Read before the picker answers, so the item used is the one that was chosen. It is -1
        // when the bag shows none.
        int item = bag.getSelectedItem();
        if (shop.bagPickerState == 1) {
            byte result = shop.handleNumberPickerKey(key);
            if (result != 0) {
                shop.bagPickerState = 0;
                if (result == 1) {
                    useItem(item, shop.pickerValue);
                }
            }
        } else if (up || down) {
            bag.moveCursor(up ? -1 : 1);
        } else if (choose && item != -1) {
            shop.showNumberPicker((byte) bag.countOf(item));
            shop.bagPickerState = 1;
        } else if ((key == 16 || key == 17) && item != -1) {
            bag.quickSlots[key - 16] = item;
        } else if (key == 13) {
            shop.bagPanelVisible = false;
            shop.menuVisible = true;
        }
    }

    /** Uses up to n of item id while it has an effect; the items used leave the bag. */
    private void useItem(int id, int n) {
        int used = 0;
        // Stops at the first use without effect, so only the uses that worked leave the bag.
        while (used < n && shop.applyItem(ItemTable.getValue(id, 0))) {
            used++;
            // A return item has done its work once the hero is on the way to the town.
            if (hero.stageChangePending) {
                break;
            }
        }
        if (used > 0) {
            shop.order.removeAmount(id, used);
        }
        if (hero.stageChangePending) {
            screenMode = 0;
        }
    }

    /**
     * Makes `item` from the recipe whose product it is, when the bag holds its materials;
     * otherwise the message lists what it needs.
     */
    private void craft(int item) {
        // Only the first recipe whose product is item is tried.
        for (int recipe = 0; recipe < Recipe.table.getTotalCount(); recipe++) {
            if (Recipe.getProperty(recipe, 1) != item) {
                continue;
            }
            if (shop.order.getCount(item, 1) == 0) {
                // No room for the product: the materials stay, as a full bag refuses a pickup.
                shop.showTips((byte) 44, null);
            } else if (Recipe.table.fitsInto(shop.order, recipe, 0)) {
                // The materials are taken before the product is added.
                Recipe.table.applyTo(shop.order, recipe, 0);
                shop.order.addItem(item, 1);
                shop.showTips((byte) 99, SmsShopScreen.concat(shop.texts[53], ItemTable.getText(item, 1)));
            } else {
                shop.showTips((byte) 99, shop.buildMaterialText((byte) recipe));
            }
            return;
        }
        // No recipe makes this item.
        shop.showTips((byte) 35, null);
    }

    final void keyReleased(int key) {
        heldKey = 125;
    }

    final void keyRepeated(int key) {
        heldKey = key;
    }

    /**
     * Once per frame after painting: an exit, a teleporter or the return item has asked for
     * another stage, so the scene goes through a transition to it.
     */
    final void checkSceneTrigger() {
        // Only one change of stage can be pending. Later requests wait until switchSceneLoad
        // clears nextStage.
        if (nextStage != -1) {
            return;
        }
        // A pending stage from a teleporter or the return item wins over an exit taken in the same
        // frame.
        if (hero.stageChangePending) {
            nextStage = hero.pendingStage;
        } else if (state == 2) {
            nextStage = exitStage;
        } else {
            return;
        }
        hero.stageChangePending = false;
        state = 0;
        // State 3 is the scene itself, so switchSceneLoad runs again with nextStage set.
        mApp.changeState((byte) 3);
    }

    final void destroy() {
        // The check lets destroy run more than once.
        if (sound != null) {
            sound.release();
            sound = null;
        }
        hero = null;
        player = null;
        gameData = null;
        hud = null;
        shop = null;
        sceneManager = null;
        level = null;
        progress = null;
        keys = null;
        objects = null;
        mApp = null;
        engine = null;
        itemSprites = null;
        GameCanvas.world = null;
        GameCanvas.level = null;
        Game.currentStage = null;
    }

    /** Clears what a stage leaves behind in static state before the next one or the menu. */
    static void resetMapFlags() {
        // objects is null after destroy, so this can also run from the menu.
        if (objects != null && objects.layerLocked != null) {
            for (int layer = 0; layer < objects.layerLocked.length; layer++) {
                objects.layerLocked[layer] = 0;
            }
        }
        MoveHandler.hitStop = 0;
        MoveHandler.spawnFlag = false;
        Hero.netEffect = -1;
        Hero.capturedIndex = -1;
        Hero.targetRow = -1;
        Hero.bossIndex = -1;
        Hero.bossEventState = -1;
        Hero.bossPhase = 0;
        Hero.bossRound = 0;
        Hero.actionRequest = -1;
        for (int i = 0; i < NUMBERS; i++) {
            numbers[i][4] = 0;
        }
    }

    /**
     * Runs the commands the stage script has queued, one track after the other; a track whose
     * command shows a message waits until the message is read.
     */
    private void runTracks() {
        // The loop stops at the first track that shows a message. The tracks after it run only
        // once the message is read.
        for (int track = 0; track < sound.trackCount && messageTrack == -1; track++) {
            if (sound.trackActive[track] == 1) {
                sound.currentTrack = track;
                // A command executeCommand does not know goes to checkCondition.
                if (!executeCommand(sound.trackNote[track])) {
                    checkCondition(sound.trackNote[track]);
                }
                if (cutsceneId != -1) {
                    messageTrack = track;
                } else {
                    // A track that did not show a message goes on at once.
                    sound.wakeTrack(track);
                }
            }
        }
    }

    /** Script variables: 0 the stage, 1 the enemies left, 2 whether boss 48 may act, 3 the hero's hp. */
    public int resolveOperand(int operand) {
        switch (operand) {
        case 0:
            return stageId;
        case 1:
            return enemyCount;
        case 2:
            return bossActive ? 1 : 0;
        case 3:
            return hero.hp;
        default:
            // Any other variable reads as 0.
            return 0;
        }
    }

    /**
     * Script commands: 1 shows text argument 0 of the script's table and waits for the confirm
     * key; 2 stops (1) or frees (0) the enemies and the hero's input; 3 opens (1) or closes (0)
     * the gate that lets boss 48 act; 4 sets the x the hero may not pass (-1 none).
     */
    public boolean executeCommand(int command) {
        // Argument 0 is read for every command before the switch.
        int value = sound.getArg(0);
        switch (command) {
        case 1:
            message.setText(sound.getTextArg(0), GameCanvas.screenWidth - 40, GameCanvas.screenHeight, false, 0);
            // The message id keeps the world still until it is read: isDialogOpen is true while it
            // is set.
            cutsceneId = value;
            return true;
        case 2:
            paused = value != 0;
            // Stopping the enemies also takes the hero's input, and freeing them gives it back.
            Game.inputEnabled = value == 0;
            return true;
        case 3:
            bossActive = value != 0;
            return true;
        case 4:
            rightLimit = value;
            return true;
        default:
            return false;
        }
    }

    /** A command the scene does not know is skipped. */
    public void checkCondition(int command) {
        System.out.println("script command " + command + " skipped");
    }
}
