import java.io.IOException;

/**
 * 地图单位AI数据: the AI state of each placed unit, cells[layer][slot] (null for units without
 * AI), and the AI description of each unit type, types[unit type] (null for types without AI).
 */
class GameMap {
    /**
     * One row per layer and one entry per placed unit; null entries are units without AI.
     */
    static Cell[][] cells;
    static CellType[] types;
    /** Per map kind, the number of path slots a MapObject keeps. */
    static MapInfo[] maps;

    /** One unit's AI state. */
    static final class Cell {
        int typeIndex;
        /** Cooldown of each attack phase. */
        int[] counters;
        int pauseTimer;
        /** Reaction to a drop ahead (modeRight) or an obstacle ahead (modeLeft): 0 turn, 1 ignore, 2/3 jump. */
        int modeRight;
        int modeLeft;
        int state;
        /** 1: wander while idle. */
        int trigger;
        byte timer;
        int phase;
        /** The patrol band runs from homeY to homeY + travel along x. */
        int homeY;
        int travel;
        /** Home point; within 16 pixels of it the unit counts as home. */
        int centerX;

        Cell(int type, int x, int modeRight, int modeLeft, int trigger, int travel) {
            typeIndex = type;
            // types must be loaded and types[type] non-null before a Cell is built, or this
            // throws.
            counters = new int[types[type].phaseCount];
            this.modeRight = modeRight;
            this.modeLeft = modeLeft;
            this.trigger = trigger;
            this.travel = travel;
            // Centres the band on x: x 100 with travel 40 gives homeY 80 and a band of 80 to 120.
            homeY = x - travel / 2;
            centerX = x;
        }

        /** Makes x, y the new home point. */
        void snapTo(int x, int y) {
            // Only centerX changes; homeY, and so the patrol band, keeps its value.
            centerX = x;
        }
    }

    /** The AI of one unit type. */
    static final class CellType {
        int phaseCount;
        int probeDistance;
        int probeHeight;
        /** The attack box: x/y + spawnOffset, hitOffsetX wide and hitOffsetY high. */
        int spawnOffsetX;
        int spawnOffsetY;
        short hitOffsetX;
        short hitOffsetY;
        /** How the next phase is chosen: 1 first, 2 in turn, 3 by weight, 4 first ready. */
        int behaviour;
        int respawnTime;
        int minDelay;
        int maxDelay;
        /** Actions: idle, walk, step back (state 2), jump, wind-up before an attack. */
        byte idleAction;
        byte walkAction;
        byte retreatAction;
        byte jumpAction;
        byte windUpAction;
        Phase[] phases;
    }

    /** One attack phase: its weight, cooldown, action and horizontal hit span. */
    static final class Phase {
        int weight;
        int duration;
        int code;
        int offset;
        int size;
    }

    static final class MapInfo {
        int objectCount;
    }

    /**
     * Reads types from a ShortTable file: per unit type phaseCount, probeDistance, probeHeight,
     * spawnOffsetX, spawnOffsetY, hitOffsetX, hitOffsetY, behaviour, respawnTime, minDelay,
     * maxDelay, the five actions from idleAction to windUpAction, then per phase weight, duration,
     * code, offset and size. Empty rows are types without AI.
     */
    static void loadTypes(String path) throws IOException {
        ShortTable table = new ShortTable();
        table.load(path);
        // One entry per table row; a null row leaves its entry null.
        types = new CellType[table.table.length];
        for (int unit = 0; unit < types.length; unit++) {
            short[] row = table.table[unit];
            if (row == null) {
                continue;
            }
            CellType type = new CellType();
            // row[0] sets how many five-short phase groups follow, so a row needs at least 16 + 5
            // * phaseCount shorts.
            type.phaseCount = row[0];
            type.probeDistance = row[1];
            type.probeHeight = row[2];
            type.spawnOffsetX = row[3];
            type.spawnOffsetY = row[4];
            type.hitOffsetX = row[5];
            type.hitOffsetY = row[6];
            type.behaviour = row[7];
            type.respawnTime = row[8];
            type.minDelay = row[9];
            type.maxDelay = row[10];
            // The casts keep only the low eight bits of each action.
            type.idleAction = (byte) row[11];
            type.walkAction = (byte) row[12];
            type.retreatAction = (byte) row[13];
            type.jumpAction = (byte) row[14];
            type.windUpAction = (byte) row[15];
            type.phases = new Phase[type.phaseCount];
            for (int i = 0; i < type.phaseCount; i++) {
                Phase phase = new Phase();
                // Phase i starts at 16 + 5 * i: phase 0 uses 16 to 20, phase 1 uses 21 to 25.
                phase.weight = row[16 + i * 5];
                phase.duration = row[17 + i * 5];
                phase.code = row[18 + i * 5];
                phase.offset = row[19 + i * 5];
                phase.size = row[20 + i * 5];
                type.phases[i] = phase;
            }
            types[unit] = type;
        }
    }
}
