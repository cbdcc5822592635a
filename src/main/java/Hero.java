/*
 * Keeps the hero's stats and progress in instance fields, and per-stage, score and save values in
 * statics that other classes share. draw() plays the blink that puts the hero back at safeX/safeY.
 * hurt() applies damage and then refills hp, makes the hero fall back, or stops the engine.
 * touchObject() reacts to the object at (slot, targetRow) and opens chests, whose state in
 * chestFlags initStage() copies back onto a new stage's objects. addTurn() and addProgress() raise
 * stats from turn counts and from the monsterStats goal table, and save() and load() must keep one
 * field order.
 */
import java.util.Random;

public final class Hero {
    public static byte levelMode = 0;

    public static int hitCount = 0;
    public static int comboCount = 0;
    public static int coinCount = 0;
    public static int netEffect = -1;
    public static int lastFlag = 0;
    public static int capturedIndex = -1;
    public static byte comboPress = -1;
    public static byte tileState = 0;
    public static int spawnCount = 0;
    public static int lastIndex = -1;
    public static int stepCount = 0;
    public static byte phase = 0;
    Random random;
    /**
     * Row of the touched object within layer slot; initStage() resets it to -1.
     */
    public static int targetRow = -1;
    public static int targetCol = -1;
    public byte slot;
    public int selectedIndex;
    public boolean dead;
    /**
     * Position the blink in draw() returns the hero to at frame 10.
     */
    int safeX;
    int safeY;
    public int heroIndex;
    public boolean blinking;
    public short blinkTimer;
    /**
     * Eight entries, named equipSlots as well; initStage() overwrites entries 4 to 7 on stages
     * below level 12.
     */
    public byte[] skillCooldowns;
    public byte skillTimer;
    /**
     * Four entries, starting at 0; addTurn() only raises evolveStage to n + 1 while entry n is
     * above -1.
     */
    public byte[] heroLevels;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public byte attackPower;
    public byte defense;
    public byte speed;
    public byte experience;
    public byte rank;
    public byte heroType;
    public byte evolveStage;
    /**
     * 15 goal rows of 4 shorts: [0] is 1 once the reward was given, [1] is progress, [2] is the
     * goal, and [3] is the target id addProgress() matches (-1 where none is matched). initStats()
     * fills them.
     */
    public short[][] monsterStats;
    public boolean paused;
    public byte lastLevel;
    /**
     * 50 chests of 2 bytes: [0] is 1 once opened, and [1] is the state openChest() stored (0 for
     * object type 56, 1 for type 57).
     */
    public byte[][] chestFlags;
    public boolean stageChangePending;
    public byte pendingStage;
    public int savedX;
    public int savedY;
    public short turnCount;
    public byte actionTimer;
    public short bonusA;
    public byte bonusB;
    public short bonusC;
    public short bonusD;
    public short nextLevelExp;
    public byte bonusE;
    public byte bonusF;
    public static boolean gameOver = false;
    public static int bestScore = 0;
    public static int bestStage = 0;
    public static int savedA = 0;
    public static int savedB = 0;
    public static int savedC = 0;
    public static int savedD = 0;
    public static byte difficulty = 1;
    public static byte maxDifficulty = 10;
    public static byte baseCooldown = 30;
    public static byte stepSize = 2;
    /**
     * Added to savedD each time addTurn() carries turnCount past a multiple of 100.
     */
    public static byte expGain = 15;
    /** Set by the menu: Continue loads "djsave", New game starts fresh. */
    public static boolean loadFromSave = false;
    // Per-stage state MoveHandler keeps on the hero; -1 means none.
    public static int blinkCounter = 0;
    public static int specialTick = 0;
    public static int walkTicks = 0;
    public static byte pushSpeed = 0;
    public static int bossEventState = -1;
    public static int bossIndex = -1;
    public static int bossPhase = 0;
    public static int bossRound = 0;
    public static int bossSymbol = 0;
    public static int actionRequest = -1;
    public static int killScore = 0;
    public static int killBonus = 10;
    public static int captureScore = 0;
    public static int captureBonus = 50;
    public static int checkpointScore = 0;
    public static int checkpointBonus = 20;
    public static int bossScore = 0;
    public static int bossBonus = 500;
    public boolean needsRefresh;
    /**
     * Once set, hurt() ignores all further damage.
     */
    public boolean fellBack;
    /**
     * Set to 1 when the hero falls back; while it is above 0, addProgress() records nothing.
     */
    short pauseTimer;
    public TextBox textBox;
    public byte[] tileVariants;
    public byte animFrame;
    public byte idleTimer2;
    public short lastTurn;
    // The shop screens use these names for skillCooldowns and heroLevels.
    public byte[] equipSlots;
    public byte[] slotsOpened;
    public int ridingIndex = -1;
    public byte blockIndex = -1;
    public byte lastAction = -1;
    public boolean actionStarted = false;
    public int statusTimer = 0;
    public int buffTimer = 0;
    public int minionCount = 0;
    public int savedPoint = 0;
    public int level = 0;
    public int hitChance = 50;
    public int captureChance = 60;

    /**
     * While blinking, the timer counts up each frame; at frame 10 the hero is put back at the
     * safe point with state 0, and once it passes 40 the blink ends and the screen area is
     * refreshed.
     */
    public final void draw(Painter gfx) {
        if (blinking) {
            blinkTimer++;
            if (blinkTimer == 10) {
                World.objects.setPosition(Game.heroLayer, Game.heroIndex, safeX, safeY);
                World.objects.setState(Game.heroLayer, Game.heroIndex, (byte)0);
            } else if (blinkTimer > 40) {
                blinkTimer = 0;
                blinking = false;
                Screen.refresh(15, 15);
            }
        }
        // from frame 30 of a blink the hero is only drawn every third frame
        if (blinkTimer <= 0 || blinkTimer >= 30) {
            if (blinkTimer > 0 && blinkTimer < 40 && blinkTimer % 3 == 0) {
                World.objects.paint(2, gfx);
            } else if (blinkTimer == 0) {
                World.objects.paint(2, gfx);
            }
        }
    }

    /**
     * Picks a base from the ground tile under the hero (0 for unlisted tiles) and adds
     * random.nextInt() % 3, which lies in -2 to 2 because Java's remainder takes the dividend's
     * sign. Results of 0 or less become 1: tile 2 with a draw of -2 gives 0 and then 1, and an
     * unlisted tile yields 1 or 2.
     */
    public final int groundBonus() {
        int base = 0;
        byte tile = World.objects.groundAt(Game.heroLayer, Game.heroIndex);
        switch(tile) {
        case 2:
            base = 2;
            break;
        case 11:
            base = 10;
            break;
        case 13:
        case 14:
        case 15:
        case 16:
            base = 10;
            break;
        case 17:
            base = 15;
            break;
        case 18:
            base = 20;
            break;
        case 19:
            base = 4;
            break;
        case 20:
            base = 30;
            break;
        case 30:
            base = 10;
            break;
        default:
            break;
        }
        int result;
        if ((result = base + random.nextInt() % 3) <= 0) {
            result = 1;
        }

        return result;
    }

    /**
     * Ground tile 22 or an earlier fall-back makes the hero immune. Otherwise the number is shown
     * at the hero's screen position, which is the world position minus the view offsets
     * Screen.view[0][3] and Screen.view[1][3]. Effect 4 is added with a variant of 0 or 1. kind 0
     * sets hero state 8, kind 1 sets state 9, and other kinds leave the state alone.
     */
    public final void hurt(int kind, int damage) {
        if (World.objects.groundAt(Game.heroLayer, Game.heroIndex) == 22 || fellBack) return;
        Play.showNumber((short)damage, World.objects.getX(Game.heroLayer, Game.heroIndex) - Screen.view[0][3],
                World.objects.getY(Game.heroLayer, Game.heroIndex) - Screen.view[1][3], 0);
        World.objects.addEffect(4, World.objects.getX(Game.heroLayer, Game.heroIndex),
            World.objects.getY(Game.heroLayer, Game.heroIndex),
            (short)45,
            (byte)Math.abs(random.nextInt() % 2), (byte)3, (byte)0, (byte)0, (byte)0,
            (short)999);
        if (kind == 0) {
            World.objects.setState(Game.heroLayer, Game.heroIndex, (byte)8);
        } else if (kind == 1) {
            World.objects.setState(Game.heroLayer, Game.heroIndex, (byte)9);
        }

        hp -= damage;
        if (hp <= 0) {
            // Below level 12 a lethal hit only refills hp.
            if (World.progress.level() < 12) {
                hp = maxHp;
                return;
            }

            // From level 12 hp is refilled as well. In mode 0 the hero falls back once, with state
            // 9 and pauseTimer 1. In other modes a positive saveLevel spends a continue; otherwise
            // the engine stops and Play.hud.open(0, 6) is called.
            hp = maxHp;
            if (Config.mode == 0) {
                if (!fellBack) {
                    World.objects.setState(Game.heroLayer, Game.heroIndex, (byte)9);
                    fellBack = true;
                    pauseTimer = 1;
                    return;
                }
            } else {
                SmsShopScreen hud;
                if ((hud = Play.hud).saveLevel > 0) {
                    Play.hud.useContinue();
                } else {
                    Play.engine.stop();
                    Play.hud.open(0, 6);
                }
            }
        }

    }

    public final void damage(int kind, int damage) {
        hurt(kind, damage);
    }

    public final int getAttackPower() {
        return attackPower;
    }

    /**
     * Acts on the object at row targetRow of layer slot. It returns -1 for types 62, 33, 56 and
     * 57, and for 50 to 53 away from level 12; it returns 0 otherwise, including after showing a
     * text. Text boxes open 120 to the left of Screen.view[0][1], at y 80. Any exception is
     * printed and yields 0.
     */
    public final byte touchObject() {
        try {
            int type;
            if ((type = World.objects.getType(slot, targetRow)) == 62) {
                Play.state = 2;
                Sound.play((byte)1);
                Play.hud.exiting = true;
                return -1;
            }

            if (type == 33) return -1;

            if (type == 32) {
                textBox.clear();
                textBox.show(Play.hud.texts[54],
                        Screen.view[0][1] - 120, 80, false, 2);
                return 0;
            }

            // Types 50 to 53 skip this block and go to the stage branch below.
            if (type != 50 && type != 51 && type != 52 && type != 53) {
                if (type == 54) {
                    textBox.clear();
                    textBox.show(Play.hud.texts[55],
                            Screen.view[0][1] - 120, 80, false, 2);
                    return 0;
                }

                if (type == 56) {
                    World.objects.setState(slot, targetRow, (byte)2);
                    // State 2 shows the chest object as opened. The object's param is the chest
                    // index into chestFlags, and its value is the item id.
                    openChest(World.objects.getParam(slot, targetRow), 0,
                            World.objects.getValue(slot, targetRow), 1);
                    return -1;
                } else {
                    if (type == 57) {
                        World.objects.setState(slot, targetRow, (byte)2);
                        openChest(World.objects.getParam(slot, targetRow), 1,
                                World.objects.getValue(slot, targetRow), 1);
                        return -1;
                    }

                    return 0;
                }
            } else if (World.progress.level() != 12) {
                pendingStage = 12;
                stageChangePending = true;
                return -1;
            } else {
                pendingStage = World.objects.getParam(slot, targetRow);
                textBox.clear();
                textBox.show(SmsShopScreen.concat(Play.hud.texts[67
                        + World.objects.getValue(slot, targetRow)], Play.hud.texts[77]),
                        Screen.view[0][1] - 120,
                    80, false, 2);
                return 0;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("SetObjectString:").append(e
                    .toString()).toString());
            return 0;
        }
    }

    /**
     * Closes every chest opened with state 0 (type 56) and leaves state-1 chests (type 57) open.
     * An exception is printed and ends the loop.
     */
    public final void resetChests() {
        try {
            for (int i = 0; i < 50; ++i) {
                if (chestFlags[i][1] == 0) {
                    chestFlags[i][0] = 0;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("InitBX:").append(e
                    .toString()).toString());
        }
    }

    /**
     * chest must lie in 0 to 49. Marks it opened and stores state in column 1 for resetChests().
     * Then shows text 53 followed by the item's text as message 99, and adds one of item to the
     * hud order.
     */
    private void openChest(int chest, int state, int item, int count) {
        chestFlags[chest][0] = 1;
        chestFlags[chest][1] = (byte)state;
        Play.hud.showMessage((byte)99, SmsShopScreen.concat(Play.hud.texts[53], ItemTable.getText(item, 1)));
        Play.hud.order.addItem(item, 1);
    }

    /**
     * Sets each layer-0 object of type 56 or 57 whose chest is marked opened to state 2. It then
     * clears the per-stage statics and the hero's turn and action timers, plays sound 0, resets
     * the hud and puts the hero in state 0. Any exception is printed, and the steps after it are
     * skipped.
     */
    public final void initStage() {
        try {
            int i;
            for (i = 0; i < World.objects.spriteIds[0].length; ++i) {
                if (!World.objects.isRemoved(0, i)) {
                    int type = World.objects.getType(0, i);

                    // The chest parameter indexes chestFlags, so it must lie in 0 to 49.
                    byte chest = World.objects.getParam(0, i);
                    if (type == 56) {
                        if (chestFlags[chest][0] == 1) {
                            World.objects.setState(0, i, (byte)2);
                        }
                    } else if (type == 57 && chestFlags[chest][0] == 1) {
                        World.objects.setState(0, i, (byte)2);
                    }
                }
            }

            netEffect = -1; lastFlag = 0; capturedIndex = -1; targetRow = -1; selectedIndex = -1;
            bonusF = 0;
            if (World.progress.level() < 12) {
                skillCooldowns[4] = 17;
                skillCooldowns[5] = 18;
                skillCooldowns[6] = 19;
                skillCooldowns[7] = 20;
            }

            comboPress = -1; tileState = 0; spawnCount = 0; lastIndex = -1;
            stepCount = 0; targetRow = -1; targetCol = -1;
            Sound.play((byte)0);
            Play.hud.reset();
            phase = 0;
            actionTimer = 0;
            turnCount = 0;
            World.objects.setState(Game.heroLayer, Game.heroIndex, (byte)0);
        } catch (Exception e) {
            System.out.println(new StringBuffer("InitLevelBX:").append(e
                    .toString()).toString());
        }
    }

    /**
     * Sets actionTimer to 60. When the hud's saveFlag2 is 1 it adds 10 turns; otherwise it adds 1,
     * resetting animFrame when counting from 0. Crossing a hundred pays expGain into savedD:
     * lastTurn 95 and turnCount 105 give 0 < 1, so savedD grows by 15 at the default expGain.
     */
    public final void addTurn() {
        actionTimer = 60;
        SmsShopScreen hud;
        if ((hud = Play.hud).saveFlag2 == 1) {
            turnCount += 10;
        } else {
            if (turnCount == 0) {
                animFrame = 0;
            }

            turnCount++;
        }

        if (idleTimer2 <= 0) {
            idleTimer2 = 9;
        }

        if (lastTurn / 100 < turnCount / 100) {
            savedD += expGain;
        }

        lastTurn = turnCount;
        // Evolution only applies from level 13 and advances at most one stage per call. The
        // thresholds are 40, 80, 120 and 160 turns, and each is gated by heroLevels[stage - 1]
        // being above -1. With evolveStage 0 and turnCount 90, one call gives 1 and the next call
        // gives 2.
        if (World.progress.level() < 13) {
            return;
        }

        if (evolveStage < 1 && turnCount >= 40
                && heroLevels[0] > -1) {
            evolveStage = 1;
        } else if (evolveStage < 2 && turnCount >= 80
                && heroLevels[1] > -1) {
            evolveStage = 2;
        } else if (evolveStage < 3 && turnCount >= 120
                && heroLevels[2] > -1) {
            evolveStage = 3;
        } else if (evolveStage < 4 && turnCount >= 160
                && heroLevels[3] > -1) {
            evolveStage = 4;
        }
        // Brings an evolveStage above 4, such as one read by load(), back to 4 while heroLevels[3]
        // is above -1.
        if (evolveStage > 4 && heroLevels[3] > -1) {
            evolveStage = 4;
        }
    }

    public final void refreshStatus() {
        addTurn();
    }

    /**
     * Clears the reward flag and the progress of all 15 rows and sets each goal and target id.
     * Rows 10 to 14 get target -1 because addProgress() never matches them by target: rows 10 and
     * 11 are chosen by kind alone, and rows 12 and 13 by their index.
     */
    public final void initStats() {
        for (int i = 0; i < 15; i++) {
            monsterStats[i][0] = 0;
            monsterStats[i][1] = 0;

            switch(i) {
            case 0:
                monsterStats[i][2] = 100;
                monsterStats[i][3] = 63;
                break;
            case 1:
                monsterStats[i][2] = 20;
                monsterStats[i][3] = 64;
                break;
            case 2:
                monsterStats[i][2] = 50;
                monsterStats[i][3] = 65;
                break;
            case 3:
                monsterStats[i][2] = 150;
                monsterStats[i][3] = 60;
                break;
            case 4:
                monsterStats[i][2] = 70;
                monsterStats[i][3] = 61;
                break;
            case 5:
                monsterStats[i][2] = 40;
                monsterStats[i][3] = 69;
                break;
            case 6:
                monsterStats[i][2] = 60;
                monsterStats[i][3] = 29;
                break;
            case 7:
                monsterStats[i][2] = 30;
                monsterStats[i][3] = 68;
                break;
            case 8:
                monsterStats[i][2] = 1;
                monsterStats[i][3] = 47;
                break;
            case 9:
                monsterStats[i][2] = 1;
                monsterStats[i][3] = 46;
                break;
            case 10:
                monsterStats[i][2] = 100;
                monsterStats[i][3] = -1;
                break;
            case 11:
                monsterStats[i][2] = 200;
                monsterStats[i][3] = -1;
                break;
            case 12:
                monsterStats[i][2] = 100;
                monsterStats[i][3] = -1;
                break;
            case 13:
                monsterStats[i][2] = 200;
                monsterStats[i][3] = -1;
                break;
            case 14:
                monsterStats[i][2] = 1;
                monsterStats[i][3] = -1;
                break;
            default:
                break;
            }
        }

    }

    /**
     * Records progress toward a monsterStats goal and gives its stat reward once. Nothing happens
     * while pauseTimer is above 0, below level 12, or for a kind of 14 and above. A rewarded row
     * becomes heroType, and its message is shown with id 120.
     */
    public final void addProgress(int kind, int target, int amount) {
        int reached = 0;
        int index = kind;
        short[] message = null;
        short[] separator = new short[]
            {35, 114};
        if (pauseTimer > 0) {
            return;
        }

        if (World.progress.level() < 12) {
            return;
        }

        // For a kind up to 9, rows 0 to kind are scanned, and only the first row whose target id
        // equals target gains amount. Example: kind 5 with target 69 reaches row 5 (goal 40),
        // while kind 3 with the same target finds no row.
        if (index <= 9) {
            for (int i = 0; i <= index; i++) {
                if (monsterStats[i][3] == target) {
                    monsterStats[i][1] = (short)(monsterStats[i][1] + amount);
                    if (monsterStats[i][1] >= monsterStats[i][2]) {
                        reached = 1;
                        index = i;
                    }
                    break;
                }
            }
        } else if (index <= 11) {
            // Kinds 10 and 11 set rows 10 and 11 to amount rather than adding it, and each of
            // these rows can reward once. An amount of 150 passes row 10's goal of 100 but not row
            // 11's goal of 200. When both rows pass in one call, their messages are joined with
            // the separator and index ends at 11.
            int first = 0;
            monsterStats[10][1] = (short)amount;
            if (monsterStats[10][0] == 0
                    && monsterStats[10][1] >= monsterStats[10][2]) {
                monsterStats[10][0] = 1;
                attackPower++; reached = 1;
                message = buildMessage(Play.hud.texts[52],
                        Play.hud.texts[14],
                        Play.hud.texts[29], 114);
                first = 1; index = 10;
            }

            monsterStats[11][1] =
                    (short)amount;
            if (monsterStats[11][1] >= monsterStats[11][2]
                    && monsterStats[11][0] == 0) {
                monsterStats[11][0] = 1;
                attackPower++;
                reached = 1;
                if (first != 0) {
                    message = SmsShopScreen.concat(message, separator);
                }

                message = SmsShopScreen.concat(message,
                        buildMessage(Play.hud.texts[52],
                                Play.hud.texts[15],
                                Play.hud.texts[30], 114));
                index = 11;
            }
        } else if (index <= 13) {
            // Kinds 12 and 13 add to their own row.
            monsterStats[index][1] = (short)(monsterStats[index][1] + amount);
            if (monsterStats[index][1] >= monsterStats[index][2]) {
                reached = 1;
            }
        }

        // Rows 10 and 11 set their done flag above. For every other row, a flag that is already 1
        // cancels the reward, so each goal pays only once.
        if ((index <= 9 || index > 11) && reached != 0) {
            if (monsterStats[index][0] == 0) {
                monsterStats[index][0] = 1;
            } else {
                reached = 0;
            }
        }

        // Rows 0 to 3 add 5 to maxMp, rows 4 to 7 add 1 speed, row 8 adds 1 speed and 1 attack,
        // row 9 adds 2 of each, and rows 12 and 13 add 1 attack. Rows 10 and 11 gave their attack
        // above.
        if (reached != 0) {
            if (index <= 3) {
                maxMp += 5;
            } else if (index <= 7) {
                speed++;
            } else if (index <= 8) {
                speed++;
                attackPower++;
            } else if (index <= 9) {
                speed += 2;
                attackPower += 2;
            } else if (index > 11 && index <= 13) {
                attackPower++;
            }

            // Rows 10 and 11 built theirs above from the same texts, 4 + index and 19 + index.
            if (index <= 9 || index > 11) {
                message = buildMessage(Play.hud.texts[52],
                            Play.hud.texts[4 + index],
                        Play.hud.texts[19 + index], 114);
            }

            heroType = (byte)index;
            System.out.println(new StringBuffer("Hero=======================")
                    .append(heroType).toString());
            Play.hud.showMessage((byte)120, message);
        }

    }

    public final void addStat(int kind, int target, int amount) {
        addProgress(kind, target, amount);
    }

    // joins the first two parts, then appends the separator and the text after the first 114 in the third part
    private short[] buildMessage(short[] title, short[] name, short[] detail, int marker) {
        short[] separator = new short[]
            {35, 114};
        short[] head = SmsShopScreen.concat(title, name);
        int markerValue = 114;
        int start = -1;

        for (int i = 0; i < detail.length; ++i) {
            if (detail[i] == markerValue) {
                start = i + 1;
                break;
            }
        }

        // detail must contain a 114. Example: detail {5, 114, 7, 8} gives start 2 and length 2, so
        // the result is title, name, 35, 114, 7, 8.
        int length = detail.length - start;
        short[] tail = new short[length];

        for (int i = 0; i < length; ++i) {
            tail[i] = detail[start + i];
        }

        tail = SmsShopScreen.concat(separator, tail);
        return SmsShopScreen.concat(head, tail);
    }

    /**
     * When SaveFile.open returns false, nothing changes. Otherwise every field is read in save()'s
     * order. heroLevels is read at its current length, which must equal the length it was saved
     * with. pendingStage receives the stage id save() was given, and the hero is moved to the
     * saved position with restoreSavedPosition raised.
     */
    public final void load() {
        if (!SaveFile.open("djsave")) return;
        hp = SaveFile.readShort();
        maxHp = SaveFile.readShort();
        mp = SaveFile.readShort();
        maxMp = SaveFile.readShort();
        attackPower = SaveFile.readByte();
        defense = SaveFile.readByte();
        speed = SaveFile.readByte();
        experience = SaveFile.readByte();
        evolveStage = SaveFile.readByte();
        rank = SaveFile.readByte();

        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 4; ++j) {
                monsterStats[i][j] = SaveFile.readShort();
            }
        }

        for (int i = 0; i < 50; ++i) {
            for (int j = 0; j < 2; ++j) {
                chestFlags[i][j] = SaveFile.readByte();
            }
        }

        for (int i = 0; i < heroLevels.length; ++i) {
            heroLevels[i] = SaveFile.readByte();
            System.out.println(new StringBuffer("mHeroBSList=i").append(i)
                    .append(",Value=").append(heroLevels[i]).toString());
        }

        turnCount = SaveFile.readShort();
        actionTimer = SaveFile.readByte();
        bonusA = SaveFile.readShort();
        bonusB = SaveFile.readByte();
        bonusC = SaveFile.readShort();
        bonusD = SaveFile.readShort();
        pendingStage = SaveFile.readByte();
        savedX = SaveFile.readInt();
        savedY = SaveFile.readInt();
        nextLevelExp = SaveFile.readShort();
        bonusE = SaveFile.readByte();
        bestScore = SaveFile.readInt();
        bestStage = SaveFile.readInt();
        savedA = SaveFile.readInt();
        savedB = SaveFile.readInt();
        savedC = SaveFile.readInt();
        savedD = SaveFile.readInt();

        heroType = SaveFile.readByte();

        SaveFile.close();
        SmsShopScreen.restoreSavedPosition = true;
        World.objects.setPosition(Game.heroLayer, Game.heroIndex, savedX, savedY);
    }

    /**
     * Writes "djsave" field for field in the order load() reads it. The stage being played goes
     * where load() takes the stage from (pendingStage), and the hero's position where it takes the
     * position from (savedX and savedY).
     */
    public final void save(int stageId) {
        SaveFile.open("djsave", 285);
        SaveFile.writeShort(hp);
        SaveFile.writeShort(maxHp);
        SaveFile.writeShort(mp);
        SaveFile.writeShort(maxMp);
        SaveFile.writeByte(attackPower);
        SaveFile.writeByte(defense);
        SaveFile.writeByte(speed);
        SaveFile.writeByte(experience);
        SaveFile.writeByte(evolveStage);
        SaveFile.writeByte(rank);

        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 4; ++j) {
                SaveFile.writeShort(monsterStats[i][j]);
            }
        }

        for (int i = 0; i < 50; ++i) {
            for (int j = 0; j < 2; ++j) {
                SaveFile.writeByte(chestFlags[i][j]);
            }
        }

        for (int i = 0; i < heroLevels.length; ++i) {
            SaveFile.writeByte(heroLevels[i]);
        }

        SaveFile.writeShort(turnCount);
        SaveFile.writeByte(actionTimer);
        SaveFile.writeShort(bonusA);
        SaveFile.writeByte(bonusB);
        SaveFile.writeShort(bonusC);
        SaveFile.writeShort(bonusD);
        SaveFile.writeByte(stageId);
        SaveFile.writeInt(World.objects.getX(Game.heroLayer, Game.heroIndex));
        SaveFile.writeInt(World.objects.getY(Game.heroLayer, Game.heroIndex));
        SaveFile.writeShort(nextLevelExp);
        SaveFile.writeByte(bonusE);
        SaveFile.writeInt(bestScore);
        SaveFile.writeInt(bestStage);
        SaveFile.writeInt(savedA);
        SaveFile.writeInt(savedB);
        SaveFile.writeInt(savedC);
        SaveFile.writeInt(savedD);

        SaveFile.writeByte(heroType);
        SaveFile.close();
    }

    public Hero() {
        random = new Random();
        slot = 0;
        selectedIndex = -1;
        dead = false;
        safeX = 0;
        safeY = 0;
        heroIndex = -1;
        blinking = false;
        blinkTimer = 0;
        skillCooldowns = new byte[8];
        skillTimer = 0;
        heroLevels = new byte[4];
        // These are the same array objects as skillCooldowns and heroLevels, so a write through
        // either name is seen by both.
        equipSlots = skillCooldowns;
        slotsOpened = heroLevels;
        hp = 100;
        maxHp = 100;
        mp = 100;
        maxMp = 100;
        attackPower = 10;
        defense = 100;
        speed = 10;
        experience = 50;
        rank = -1;
        heroType = -1;
        evolveStage = 0;
        monsterStats = new short[15][4];
        paused = false;
        lastLevel = -1;
        chestFlags = new byte[50][2];
        stageChangePending = false;
        pendingStage = 0;
        savedX = 0;
        savedY = 0;
        turnCount = 0;
        actionTimer = 0;
        bonusA = 0;
        bonusB = 0;
        bonusC = 0;
        bonusD = 0;
        nextLevelExp = 11;
        bonusE = 0;
        bonusF = 0;
        needsRefresh = false;
        fellBack = false;
        pauseTimer = 0;
        textBox = new TextBox();
        tileVariants = new byte[]
        { 30, 31, 32 };
        animFrame = 0;
        idleTimer2 = 0;
        lastTurn = 0;
    }
}
