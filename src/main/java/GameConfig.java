import java.io.IOException;

/**
 * 全局配置: the screen, the one sprite map (SpriteMap) under all the names the files use, the hero's
 * place in it, the stage's collision map and the per-unit tables the map reads.
 */
class GameConfig {
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int centerX = 120;
    static int centerY = 160;
    static boolean smallScreen = false;
    static boolean ready = false;
    /** Size of the intro's fade buffer. */
    static int A = 240;
    static int B = 20;

    static SpriteMap map;
    static SpriteMap gameMap;
    static SpriteMap world;
    static SpriteMap spriteMap;
    static SpriteMap sprites;
    /** The hero's layer and slot. */
    static int heroLayer = 2;
    static int heroIndex = 0;
    /** The collision map of the current stage. */
    static TileCollision blockMap;
    static TileCollision tileMap;
    /** The scene, which knows the current stage number. */
    static GameEngine currentStage;
    /** Cleared while the boss's symbol event takes the hero's input. */
    static boolean inputEnabled = true;
    /** Sorted drawing through queue; off, so sprites are drawn as they are stepped. */
    static boolean enabled = false;
    static boolean[] enabledLayers;
    static LinkedArraySequenceQueue queue;

    // Per unit type: sprite bank, parameter count and defaults, the unit box offsets and size.
    static byte[] spriteTable;
    static int[] paramCounts;
    static int[][] defaultParams;
    static int[] leftOffsets;
    static int[] topOffsets;
    static int[] widths;
    static int[] heights;
    // Per unit type and action: flip kind, bank action, the action that follows it, fallback.
    static byte[][] tileTypeTable;
    static int[][] frameTable;
    static byte[][] tileParamTable;
    static byte[][] defaultTileTypes;

    /**
     * Creates the sprite map and loads the unit tables (units.tbl), the sprite banks (banks.bin
     * and their images bN.dat) and the unit AI (ai.tbl).
     */
    static void initialize() throws IOException {
        // There is one SpriteMap under five names. Replacing it under one name alone would leave
        // the others on the old map.
        map = new SpriteMap();
        gameMap = map;
        world = map;
        spriteMap = map;
        sprites = map;
        loadUnits("/data/units.tbl");
        loadBanks("/data/banks.bin");
        GameMap.loadTypes("/data/ai.tbl");
    }

    /**
     * ShortTable rows, one per unit type: bank, left, top, width, height, action count, then per
     * action its flip kind, bank action, following action and fallback, then the parameters.
     */
    private static void loadUnits(String path) throws IOException {
        ShortTable table = new ShortTable();
        table.load(path);
        // One row per unit type, indexed by type.
        int count = table.table.length;
        spriteTable = new byte[count];
        paramCounts = new int[count];
        defaultParams = new int[count][];
        leftOffsets = new int[count];
        topOffsets = new int[count];
        widths = new int[count];
        heights = new int[count];
        tileTypeTable = new byte[count][];
        frameTable = new int[count][];
        tileParamTable = new byte[count][];
        defaultTileTypes = new byte[count][];
        for (int unit = 0; unit < count; unit++) {
            short[] row = table.table[unit];
            // A null row leaves that type's bank 0, its box 0 and its per-action and parameter
            // arrays null.
            if (row == null) {
                continue;
            }
            spriteTable[unit] = (byte) row[0];
            leftOffsets[unit] = row[1];
            topOffsets[unit] = row[2];
            widths[unit] = row[3];
            heights[unit] = row[4];
            int actions = row[5];
            tileTypeTable[unit] = new byte[actions];
            frameTable[unit] = new int[actions];
            tileParamTable[unit] = new byte[actions];
            defaultTileTypes[unit] = new byte[actions];
            for (int a = 0; a < actions; a++) {
                // With 2 actions, action 1 reads row[10..13] and the parameters start at row[14].
                tileTypeTable[unit][a] = (byte) row[6 + a * 4];
                frameTable[unit][a] = row[7 + a * 4];
                tileParamTable[unit][a] = (byte) row[8 + a * 4];
                defaultTileTypes[unit][a] = (byte) row[9 + a * 4];
            }
            int first = 6 + actions * 4;
            // The parameters are whatever follows the actions. A row of exactly 6 + 4 * actions
            // entries has none.
            paramCounts[unit] = row.length - first;
            defaultParams[unit] = new int[paramCounts[unit]];
            for (int p = 0; p < paramCounts[unit]; p++) {
                defaultParams[unit][p] = row[first + p];
            }
        }
    }

    /**
     * A bank count byte, then per bank a little-endian length and the frame data, and a
     * little-endian length and the sprite data; bank N's images are bN.dat.
     */
    private static void loadBanks(String path) throws IOException {
        DataReader reader = new DataReader();
        reader.open(path);
        int count = reader.readUByteAsShort();
        SpriteBank.frameData = new byte[count][];
        SpriteBank.spriteData = new byte[count][];
        SpriteBank.images = new ImageSet[count];
        for (int bank = 0; bank < count; bank++) {
            // The mask reads the length as unsigned, so a length can be up to 65535 bytes.
            int length = reader.readShort() & 0xFFFF;
            SpriteBank.frameData[bank] = reader.readInto(new byte[length], 0, length);
            length = reader.readShort() & 0xFFFF;
            SpriteBank.spriteData[bank] = reader.readInto(new byte[length], 0, length);
        }
        reader.close();
        // The images are loaded only after the whole bank file has been read and closed.
        for (int bank = 0; bank < count; bank++) {
            SpriteBank.images[bank] = ImageSet.loadImage("b" + bank + ".dat");
        }
    }

    /**
     * After this, map is null under every name until initialize runs again.
     */
    static void release() {
        map = null;
        gameMap = null;
        world = null;
        spriteMap = null;
        sprites = null;
        blockMap = null;
        tileMap = null;
        currentStage = null;
        SpriteBank.frameData = null;
        SpriteBank.spriteData = null;
        SpriteBank.images = null;
        GameMap.types = null;
    }
}
