/** Enemy AI: per-unit state updates for the units of the sprite map that have an AI cell. */
public final class CellUpdater extends GameMap {
    /**
     * Action code of the phase most recently started by state 3. It is static, so all cells share
     * it and each phase start overwrites it.
     */
    private static int lastCode;

    /**
     * Runs one AI step for the unit at (col, row) against the target unit at (targetCol,
     * targetRow). It first counts down the cell's timers. For the four listed actions it then runs
     * a drop probe and an obstacle probe. Only if neither probe selected jumpAction does it run
     * the state machine on cells[col][row].state. States 5 and 8 are never handled here;
     * advanceState moves them on. State 0 is the only branch that checks targetRow for -1.
     */
    public static void tick(int col, int row, int targetCol, int targetRow) {
        int type = GameConfig.world.getType(col, row);
        // Units without an AI cell are skipped. Everything below indexes cells[col][row].
        if (cells[col][row] == null) return;

        // tick down all phase counters
        for (int index = 0; index < types[cells[col][row].typeIndex].phaseCount; index++)
            if (cells[col][row].counters[index] > 0)
                cells[col][row].counters[index]--;
        // pauseTimer falls by one per tick. State 3 sets it to respawnTime, and while it is above
        // zero, state 9 refuses to choose a phase.
        if (cells[col][row].pauseTimer > 0)
            cells[col][row].pauseTimer--;

        // Only these four actions take part in probing and state changes. Any other action, such
        // as jumpAction, just has its counters ticked.
        if (GameConfig.world.getAction(col, row) == types[type].idleAction || GameConfig.world.getAction(col, row) == types[type].walkAction
                || GameConfig.world.getAction(col, row) == types[type].windUpAction || GameConfig.world.getAction(col, row) == types[type].retreatAction) {
            // Snapshot of the unit's geometry for the first probe. Direction 3 probes toward
            // larger x (centre + probeDistance) and direction 2 toward smaller x.
            int cellRow = row, cellCol = col;
            int cellType = GameConfig.world.getType(cellCol, cellRow);
            int rightEdge = GameConfig.world.getRightEdge(cellCol, cellRow);
            int leftEdge = GameConfig.world.getLeftEdge(cellCol, cellRow);
            int topEdge = GameConfig.world.getTop(cellCol, cellRow);
            int centre = GameConfig.world.getX(cellCol, cellRow);
            byte cellDir = GameConfig.world.getDirection(cellCol, cellRow);

            // stays true while nothing ahead changed the tile
            boolean rightBlocked = true;
            // The probes run only when probeDistance and probeHeight are both non-zero. The strip
            // from the unit to probeDistance ahead must also have no rowHits 8 units either side
            // of topEdge. For directions other than 2 and 3, the two direction clauses pass
            // without testing anything.
            if (types[cellType].probeDistance != 0 && types[cellType].probeHeight != 0
                    && (cellDir != 3 || !TileCollision.rowHits(topEdge - 8, leftEdge, centre + types[cellType].probeDistance, 8, 192) && !TileCollision.rowHits(topEdge + 8, leftEdge, centre + types[cellType].probeDistance, 8, 192))
                    && (cellDir != 2 || !TileCollision.rowHits(topEdge - 8, centre - types[cellType].probeDistance, rightEdge, 8, 192) && !TileCollision.rowHits(topEdge + 8, centre - types[cellType].probeDistance, rightEdge, 8, 192))) {
                // Drop probe: the point at the leading edge, 8 units past topEdge, has no hit.
                if ((cellDir == 3 && !TileCollision.pointHits(rightEdge, topEdge + 8, 16))
                        || (cellDir == 2 && !TileCollision.pointHits(leftEdge, topEdge + 8, 16))) {
                    // modeRight picks the reaction. 0 turns back, 1 ignores the drop, 2 takes
                    // jumpAction if ground exists at probeDistance and otherwise turns back, and 3
                    // takes jumpAction or does nothing.
                    if (cells[cellCol][cellRow].modeRight == 0) {
                        // reverseDirection also puts the cell into state 4 unless it is in state
                        // 0.
                        reverseDirection(cellCol, cellRow);
                    } else if (cells[cellCol][cellRow].modeRight != 1) {
                        if (cells[cellCol][cellRow].modeRight == 2) {
                            // Ground is checked at the full probeDistance ahead. For example,
                            // direction 3, centre 100 and probeDistance 32 test x = 132.
                            if ((cellDir == 3 && TileCollision.pointHits(centre + types[cellType].probeDistance, topEdge + 8, 16))
                                    || (cellDir == 2 && TileCollision.pointHits(centre - types[cellType].probeDistance, topEdge + 8, 16))) {
                                GameConfig.world.setAction(cellCol, cellRow, types[cellType].jumpAction);
                                // Clearing the flag skips the second probe and the whole state
                                // machine for this tick. This way no state branch overwrites
                                // jumpAction with walkAction or another action.
                                rightBlocked = false;
                            } else reverseDirection(cellCol, cellRow);
                        } else if (cells[cellCol][cellRow].modeRight == 3) {
                            // Unlike mode 2, a miss here leaves direction and state as they were.
                            if ((cellDir == 3 && TileCollision.pointHits(centre + types[cellType].probeDistance, topEdge + 8, 16))
                                    || (cellDir == 2 && TileCollision.pointHits(centre - types[cellType].probeDistance, topEdge + 8, 16))) {
                                GameConfig.world.setAction(cellCol, cellRow, types[cellType].jumpAction);
                                rightBlocked = false;
                            }
                        }
                    }
                }
            }

            // The first probe may have flipped the direction through reverseDirection, so the
            // geometry is read again before the second probe uses the current facing.
            if (rightBlocked) {
                cellRow = row; cellCol = col;
                cellType = GameConfig.world.getType(cellCol, cellRow);
                topEdge = GameConfig.world.getTop(cellCol, cellRow);
                centre = GameConfig.world.getX(cellCol, cellRow);
                cellDir = GameConfig.world.getDirection(cellCol, cellRow);
                leftEdge = GameConfig.world.getLeftEdge(cellCol, cellRow);
                rightEdge = GameConfig.world.getRightEdge(cellCol, cellRow);
                boolean leftBlocked = true;
                // Same gate as the first probe, now evaluated with the current direction.
                if (types[cellType].probeDistance != 0 && types[cellType].probeHeight != 0
                        && (cellDir != 3 || !TileCollision.rowHits(topEdge - 8, leftEdge, centre + types[cellType].probeDistance, 8, 192) && !TileCollision.rowHits(topEdge + 8, leftEdge, centre + types[cellType].probeDistance, 8, 192))
                        && (cellDir != 2 || !TileCollision.rowHits(topEdge - 8, centre - types[cellType].probeDistance, rightEdge, 8, 192) && !TileCollision.rowHits(topEdge + 8, centre - types[cellType].probeDistance, rightEdge, 8, 192))) {
                    // Second probe: this looks for an obstacle at half of probeDistance in front
                    // at topEdge. For modes 2 and 3, jumpAction is only taken if the point
                    // probeHeight above it is free.
                    if ((cellDir == 3 && TileCollision.pointHits(centre + (types[cellType].probeDistance >> 1), topEdge, 16))
                            || (cellDir == 2 && TileCollision.pointHits(centre - (types[cellType].probeDistance >> 1), topEdge, 16))) {
                        // Mode 0 turns back at the obstacle.
                        if (cells[cellCol][cellRow].modeLeft == 0) {
                            reverseDirection(cellCol, cellRow);
                        } else if (cells[cellCol][cellRow].modeLeft != 1) {
                            if (cells[cellCol][cellRow].modeLeft == 2) {
                                // Example: direction 3, centre 100, topEdge 50, probeDistance 32
                                // and probeHeight 24 give an obstacle at (116, 50). jumpAction is
                                // taken only if (116, 26) has no hit.
                                if ((cellDir == 3 && !TileCollision.pointHits(centre + (types[cellType].probeDistance >> 1), topEdge - types[cellType].probeHeight, 16))
                                        || (cellDir == 2 && !TileCollision.pointHits(centre - (types[cellType].probeDistance >> 1), topEdge - types[cellType].probeHeight, 16))) {
                                    GameConfig.world.setAction(cellCol, cellRow, types[cellType].jumpAction);
                                    leftBlocked = false;
                                } else reverseDirection(cellCol, cellRow);
                            } else if (cells[cellCol][cellRow].modeLeft == 3) {
                                if ((cellDir == 3 && !TileCollision.pointHits(centre + (types[cellType].probeDistance >> 1), topEdge - types[cellType].probeHeight, 16))
                                        || (cellDir == 2 && !TileCollision.pointHits(centre - (types[cellType].probeDistance >> 1), topEdge - types[cellType].probeHeight, 16))) {
                                    GameConfig.world.setAction(cellCol, cellRow, types[cellType].jumpAction);
                                    leftBlocked = false;
                                }
                            }
                        }
                    }
                }

                // From here on, each state branch reads cells[col][row].state once, so a state set
                // inside a branch takes effect on the next tick.
                if (leftBlocked) {
                    // State 10 discards a result of 4, so the cell stays in state 10 until
                    // computeNextState yields another state. computeNextState can return 7, and
                    // then it also sets a new timer.
                    if (cells[col][row].state == 10) {
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        int nextState = computeNextState(cellCol, cellRow, targetCol, targetRow);
                        faceTarget(cellCol, cellRow, targetCol, targetRow);
                        if (nextState != 4) cells[cellCol][cellRow].state = nextState;
                        GameConfig.world.setAction(cellCol, cellRow, types[cellType].walkAction);
                    } else if (cells[col][row].state == 0) {
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        // The attack box starts at the unit position plus spawnOffset and has
                        // hitOffsetX by hitOffsetY as its size. It is passed to MathUtil.overlaps
                        // together with the target's position.
                        int atkX = GameConfig.world.getX(cellCol, cellRow) + types[cellType].spawnOffsetX;
                        int atkY = GameConfig.world.getY(cellCol, cellRow) + types[cellType].spawnOffsetY;
                        short atkW = types[cellType].hitOffsetX;
                        short atkH = types[cellType].hitOffsetY;

                        // With trigger 1 the cell wanders. tryMove returns true once the timer has
                        // run out, and randomizeDirection then picks a new action and a new timer.
                        if (cells[cellCol][cellRow].trigger != 0 && cells[cellCol][cellRow].trigger == 1)
                            if (tryMove(cellCol, cellRow)) randomizeDirection(cellCol, cellRow);

                        // A targetRow of -1 means there is no target, and state 0 then only
                        // wanders.
                        if (targetRow != -1) {
                            int targetX = GameConfig.world.getX(targetCol, targetRow);
                            int targetY = GameConfig.world.getY(targetCol, targetRow);
                            // A type with no phases never attacks. On overlap, the timer is reset
                            // to 0 so that computeNextState can later return 7. State 5 then waits
                            // for advanceState to move it to 9.
                            if (types[GameConfig.world.getType(cellCol, cellRow)].phaseCount > 0
                                    && MathUtil.overlaps(targetX, targetY, atkX, atkY, atkW, atkH)) {
                                cells[cellCol][cellRow].timer = 0;
                                cells[cellCol][cellRow].state = 5;
                                faceTarget(cellCol, cellRow, targetCol, targetRow);
                                GameConfig.world.setAction(cellCol, cellRow, types[GameConfig.world.getType(cellCol, cellRow)].windUpAction);
                            }
                        }
                    } else if (cells[col][row].state == 9) {
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        int atkX = GameConfig.world.getX(cellCol, cellRow) + types[cellType].spawnOffsetX;
                        int atkY = GameConfig.world.getY(cellCol, cellRow) + types[cellType].spawnOffsetY;
                        short atkW = types[cellType].hitOffsetX;
                        short atkH = types[cellType].hitOffsetY;
                        // Unlike state 0, this branch reads the target position without checking
                        // targetRow for -1.
                        int targetX = GameConfig.world.getX(targetCol, targetRow);
                        int targetY = GameConfig.world.getY(targetCol, targetRow);

                        if (MathUtil.overlaps(targetX, targetY, atkX, atkY, atkW, atkH)) {
                            // A behaviour value outside 1 to 4 keeps phaseChosen true and the
                            // current phase unchanged.
                            boolean phaseChosen = true;
                            if (cells[cellCol][cellRow].pauseTimer > 0) phaseChosen = false;
                            else if (types[cellType].behaviour == 1) cells[cellCol][cellRow].phase = 0;
                            else if (types[cellType].behaviour == 2) {
                                // next phase in turn whose counter has run out
                                int phase = cells[cellCol][cellRow].phase + 1, next = -1;
                                // Example: phaseCount 3, current phase 1 and counters [0,2,0]
                                // start the search at 2 and choose 2. With counters [1,2,3], phase
                                // 2 and then phase 0 are busy, the loop returns to phase 1, and
                                // next stays -1. The loop ends at the latest when it comes back
                                // round to the current phase.
                                if (phase > types[cellType].phaseCount - 1) phase = 0;
                                for (;;) {
                                    if (phase == cells[cellCol][cellRow].phase) {
                                        if (cells[cellCol][cellRow].counters[phase] <= 0) { next = phase; break; }
                                        break;
                                    } else if (cells[cellCol][cellRow].counters[phase] <= 0) {
                                        next = phase; break;
                                    } else if (++phase > types[cellType].phaseCount - 1) {
                                        phase = 0;
                                    }
                                }
                                if (next == -1) phaseChosen = false;
                                else cells[cellCol][cellRow].phase = next;
                            } else if (types[cellType].behaviour == 3) {
                                // random selection by weight
                                int roll = MathUtil.randomInRange(0, 100);
                                int threshold = types[cellType].phases[0].weight;
                                int phase = -1, i = 1;
                                for (;;) {
                                    if (i >= types[cellType].phaseCount) { phase = types[cellType].phaseCount - 1; break; }
                                    if (roll < threshold) { phase = i - 1; break; }
                                    roll = MathUtil.randomInRange(threshold, 100);
                                    threshold += types[cellType].phases[i].weight;
                                    i++;
                                }
                                if (phase == -1) phaseChosen = false;
                                else cells[cellCol][cellRow].phase = phase;
                            } else if (types[cellType].behaviour == 4) {
                                // sequence: first phase with zero counter
                                int phase = 0;
                                // Phases are scanned in index order. If every counter is still
                                // running, phase becomes -1 and no phase is chosen.
                                for (;;) {
                                    if (phase >= types[cellType].phaseCount) { phase = -1; break; }
                                    if (cells[cellCol][cellRow].counters[phase] <= 0) break;
                                    phase++;
                                }
                                if (phase == -1) phaseChosen = false;
                                else cells[cellCol][cellRow].phase = phase;
                            }

                            // No usable phase: the cell waits in state 6 and changes direction at
                            // random. The return skips setIdleState.
                            if (!phaseChosen) {
                                cells[cellCol][cellRow].state = 6;
                                randomizeDirection(cellCol, cellRow);
                                return;
                            } else {
                                // A result other than 4 is kept and ends the tick. A result of 4
                                // falls through to setIdleState below.
                                cells[cellCol][cellRow].state = computeNextState(cellCol, cellRow, targetCol, targetRow);
                                if (cells[cellCol][cellRow].state != 4) return;
                            }
                        }
                        // Reached when the target is outside the attack box or computeNextState
                        // returned 4.
                        setIdleState(cellCol, cellRow);
                    } else if (cells[col][row].state == 6) {
                        cellRow = row; cellCol = col;
                        // tryMove returns true once the timer runs out, and the cell then retries
                        // phase choice in state 9.
                        if (tryMove(col, row)) cells[cellCol][cellRow].state = 9;
                    } else if (cells[col][row].state == 7) {
                        // State 7 comes from computeNextState when the timer is 0 and the target
                        // is closer than the unit's width. The cell walks and leaves to state 2
                        // only under one of the two conditions below.
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        cellDir = GameConfig.world.getDirection(cellCol, cellRow);
                        leftEdge = GameConfig.world.getLeftEdge(cellCol, cellRow);
                        rightEdge = GameConfig.world.getRightEdge(cellCol, cellRow);
                        int bottomEdge = GameConfig.world.getBottom(cellCol, cellRow);
                        topEdge = GameConfig.world.getTop(cellCol, cellRow);
                        int cellDelta = GameConfig.world.getDeltaX(cellCol, cellRow);
                        centre = GameConfig.world.getX(cellCol, cellRow);
                        int centreY = GameConfig.world.getY(cellCol, cellRow);

                        GameConfig.world.setAction(cellCol, cellRow, types[cellType].walkAction);
                        // Example: width 32 and target x 200 give the range 184 to 216 for the
                        // unit's x. Outside it, the cell switches to state 2.
                        if (!MathUtil.withinRange(GameConfig.world.getX(cellCol, cellRow),
                                GameConfig.world.getX(targetCol, targetRow) - (GameConfig.world.getWidth(cellCol, cellRow) >> 1),
                                GameConfig.world.getX(targetCol, targetRow) + (GameConfig.world.getWidth(cellCol, cellRow) >> 1))) {
                            cells[cellCol][cellRow].state = 2;
                        } else if (((cellDir == 3 && TileCollision.columnHits(rightEdge + cellDelta, bottomEdge, topEdge, 8, 8))
                                && !TileCollision.pointHits(centre, centreY + 8, 192)) || ((cellDir == 2 && TileCollision.columnHits(leftEdge + cellDelta, bottomEdge, topEdge, 8, 4))
                                && !TileCollision.pointHits(centre, centreY + 8, 192))) {
                            // A wall ahead with no hit just below the centre also ends state 7. It
                            // uses the same test as tryMove's wall turn.
                            cells[cellCol][cellRow].state = 2;
                        }
                    } else if (cells[col][row].state == 1) {
                        // walkAction is set even when the result was 4 and setIdleState ran.
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        faceTarget(cellCol, cellRow, targetCol, targetRow);
                        cells[cellCol][cellRow].state = computeNextState(cellCol, cellRow, targetCol, targetRow);
                        if (cells[cellCol][cellRow].state == 4) setIdleState(cellCol, cellRow);
                        GameConfig.world.setAction(cellCol, cellRow, types[cellType].walkAction);
                    } else if (cells[col][row].state == 2) {
                        // faceTarget runs while the state is still 2. When retreatAction equals
                        // walkAction, the cell therefore faces away from the target.
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        faceTarget(cellCol, cellRow, targetCol, targetRow);
                        cells[cellCol][cellRow].state = computeNextState(cellCol, cellRow, targetCol, targetRow);
                        if (cells[cellCol][cellRow].state == 4) setIdleState(cellCol, cellRow);
                        GameConfig.world.setAction(cellCol, cellRow, types[cellType].retreatAction);
                    } else if (cells[col][row].state == 4) {
                        // Return-home state. homeY and travel bound the x range from homeY to
                        // homeY + travel. Out of range, the unit turns back toward it. Within 16
                        // of centerX, or once the timer runs out, it goes back to state 0.
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        centre = GameConfig.world.getX(cellCol, cellRow);
                        int centreY = GameConfig.world.getY(cellCol, cellRow);
                        int patrolFrom = cells[cellCol][cellRow].homeY;
                        int patrolRange = cells[cellCol][cellRow].travel;
                        GameConfig.world.setAction(cellCol, cellRow, types[cellType].walkAction);
                        // Example: homeY 100 and travel 64 give 100 to 164. A centre of 170 turns
                        // the unit to direction 2, and 90 turns it to direction 3.
                        if (!MathUtil.withinRange(centre, patrolFrom, patrolFrom + patrolRange)) {
                            if (centre > patrolFrom + patrolRange) GameConfig.world.setDirection(cellCol, cellRow, (byte) 2);
                            else if (centre < patrolFrom) GameConfig.world.setDirection(cellCol, cellRow, (byte) 3);
                        } else if (MathUtil.withinRange(centre, cells[cellCol][cellRow].centerX - 16, cells[cellCol][cellRow].centerX + 16)) {
                            cells[cellCol][cellRow].state = 0;
                        } else if (cells[cellCol][cellRow].timer <= 0) {
                            // The timer set by setIdleState is 75. After about 75 ticks inside the
                            // range, the current position is passed to snapTo and the cell resumes
                            // in state 0.
                            cells[cellCol][cellRow].snapTo(centre, centreY);
                            cells[cellCol][cellRow].state = 0;
                        }
                        // The timer falls on every tick of this state, including ticks spent
                        // turning back into range.
                        cells[cellCol][cellRow].timer--;
                    } else if (cells[col][row].state == 3) {
                        // Attack start. The pause before the next phase choice and the active
                        // phase's counter are set from the type, the phase code becomes the unit's
                        // action, and state 8 waits for advanceState to move it to 6.
                        cellRow = row; cellCol = col;
                        cellType = GameConfig.world.getType(cellCol, cellRow);
                        int activePhase = cells[cellCol][cellRow].phase;
                        cells[cellCol][cellRow].pauseTimer = types[cellType].respawnTime;
                        cells[cellCol][cellRow].counters[activePhase] = types[cellType].phases[activePhase].duration;
                        // The code is kept in lastCode and narrowed to byte for setAction.
                        lastCode = types[cellType].phases[activePhase].code;
                        GameConfig.world.setAction(cellCol, cellRow, (byte) lastCode);
                        cells[cellCol][cellRow].state = 8;
                    }
                }
            }
        }
    }

    /**
     * Passes the given position to the cell's snapTo. cells[col][row] must not be null here.
     */
    public static void onInteract(int col, int row, int x, int y) {
        cells[col][row].snapTo(x, y);
    }

    /**
     * State 4 with a timer of 75. The state 4 branch counts this timer down before snapping home.
     */
    private static void setIdleState(int col, int row) {
        cells[col][row].state = 4;
        cells[col][row].timer = 75;
    }

    /**
     * Only directions 2 and 3 are swapped; any other direction is left as it is. A cell in state 0
     * keeps its state, and any other cell is sent to state 4.
     */
    private static void reverseDirection(int col, int row) {
        byte dir = GameConfig.world.getDirection(col, row);
        if (cells[col][row].state != 0) setIdleState(col, row);
        if (dir == 3) GameConfig.world.setDirection(col, row, (byte) 2);
        else if (dir == 2) GameConfig.world.setDirection(col, row, (byte) 3);
    }

    /**
     * State 6 makes tick drive the cell through tryMove until the timer runs out, after which it
     * moves to state 9.
     */
    public static void setWaiting(int col, int row) {
        cells[col][row].state = 6;
    }

    /**
     * Moves the wind-up state 5 on to phase choice (9) and the finished-attack state 8 on to
     * waiting (6). Any other state is left unchanged.
     */
    public static void advanceState(int col, int row) {
        if (cells[col][row].state == 5) cells[col][row].state = 9;
        else if (cells[col][row].state == 8) cells[col][row].state = 6;
    }

    /**
     * Facing uses direction 2 when the cell is to the right of the target and 3 when it is to the
     * left. The facing is reversed when retreatAction equals walkAction and the state is 2. Equal
     * centres leave the direction as it was.
     */
    private static void faceTarget(int col, int row, int targetCol, int targetRow) {
        int type = GameConfig.world.getType(col, row);
        int centre = GameConfig.world.getX(col, row);
        int targetCentre = GameConfig.world.getX(targetCol, targetRow);
        if (centre > targetCentre) {
            if (types[type].retreatAction != types[type].walkAction || cells[col][row].state != 2) GameConfig.world.setDirection(col, row, (byte) 2);
            else GameConfig.world.setDirection(col, row, (byte) 3);
        } else if (centre < targetCentre) {
            if (types[type].retreatAction == types[type].walkAction && cells[col][row].state == 2) GameConfig.world.setDirection(col, row, (byte) 2);
            else GameConfig.world.setDirection(col, row, (byte) 3);
        }
    }

    /**
     * Returns 4 when the target is outside the attack box. Otherwise it returns 7 when the timer
     * is 0 and the target is closer than the unit's width, 3 when the target x lies strictly
     * inside the phase hit span, or 1 or 2 by side. If the cell is already in the state that would
     * be returned, the result is 4.
     */
    private static int computeNextState(int col, int row, int targetCol, int targetRow) {
        // dir holds the facing from before the faceTarget call below, and the side checks use this
        // value.
        byte dir = GameConfig.world.getDirection(col, row);
        int type = GameConfig.world.getType(col, row);
        int atkX = GameConfig.world.getX(col, row) + types[type].spawnOffsetX;
        int atkY = GameConfig.world.getY(col, row) + types[type].spawnOffsetY;
        short atkW = types[type].hitOffsetX;
        short atkH = types[type].hitOffsetY;
        int targetX = GameConfig.world.getX(targetCol, targetRow);
        if (MathUtil.overlaps(targetX, GameConfig.world.getY(targetCol, targetRow), atkX, atkY, atkW, atkH)) {
            if (cells[col][row].timer == 0
                    && Math.abs(GameConfig.world.getX(col, row) - GameConfig.world.getX(targetCol, targetRow)) < GameConfig.world.getWidth(col, row)) {
                // Setting a fresh delay here means the next call returns 7 only once something
                // resets the timer to 0.
                cells[col][row].timer = (byte) MathUtil.randomInRange(types[type].minDelay, types[type].maxDelay);
                return 7;
            }
            faceTarget(col, row, targetCol, targetRow);
            // Example: direction 3, x 100, phase offset 10 and size 20 give the span 110 to 130. A
            // target at 120 returns 3.
            if (targetX > getLeftBound(col, row) && targetX < getLeftBound(col, row) + getHitWidth(col, row)) return 3;
            // With the span above, a target at 140 returns 1 under direction 3 and 2 under
            // direction 2. A target at 90 returns 2 under direction 3 and 1 under direction 2.
            if (dir == 3) {
                if (getLeftBound(col, row) < targetX) {
                    if (cells[col][row].state != 1) return 1;
                } else if (getLeftBound(col, row) + getHitWidth(col, row) > targetX && cells[col][row].state != 2) return 2;
            } else if (dir == 2) {
                if (getLeftBound(col, row) < targetX) {
                    if (cells[col][row].state != 2) return 2;
                } else if (getLeftBound(col, row) + getHitWidth(col, row) > targetX && cells[col][row].state != 1) return 1;
            }
        }
        return 4;
    }

    /**
     * Near x edge of the current phase's hit span. Directions 3 and 0 place it offset ahead of x,
     * and directions 2 and 1 place it offset plus size behind x. Example: x 100, offset 10, size
     * 20 give 110 or 70. It is 0 for types without phases.
     */
    private static int getLeftBound(int col, int row) {
        if (types[GameConfig.world.getType(col, row)].phaseCount == 0) return 0;
        if (GameConfig.world.getDirection(col, row) == 3 || GameConfig.world.getDirection(col, row) == 0)
            return GameConfig.world.getX(col, row) + types[GameConfig.world.getType(col, row)].phases[cells[col][row].phase].offset;
        if (GameConfig.world.getDirection(col, row) == 2 || GameConfig.world.getDirection(col, row) == 1)
            return GameConfig.world.getX(col, row) - types[GameConfig.world.getType(col, row)].phases[cells[col][row].phase].offset
                    - types[GameConfig.world.getType(col, row)].phases[cells[col][row].phase].size;
        return 0;
    }

    /**
     * Width of the current phase's hit span, or 0 when the type has no phases.
     */
    private static int getHitWidth(int col, int row) {
        if (types[GameConfig.world.getType(col, row)].phaseCount == 0) return 0;
        return types[GameConfig.world.getType(col, row)].phases[cells[col][row].phase].size;
    }

    /**
     * Only units in idleAction or walkAction are changed. The choices are to stop (idleAction),
     * walk in a random direction (walkAction), or turn round and stop. A new random timer is then
     * set.
     */
    private static void randomizeDirection(int col, int row) {
        int type = GameConfig.world.getType(col, row);
        byte dir = GameConfig.world.getDirection(col, row);
        if (GameConfig.world.getAction(col, row) == types[type].idleAction || GameConfig.world.getAction(col, row) == types[type].walkAction) {
            // Values 0, 1 and 2 are handled; any other value changes only the timer.
            int choice = MathUtil.randomInRange(0, 3);
            if (choice == 0) GameConfig.world.setAction(col, row, types[type].idleAction);
            else if (choice == 1) {
                // A sub value other than 0 or 1 keeps the current direction but still walks.
                int sub = MathUtil.randomInRange(0, 2);
                if (sub == 0) GameConfig.world.setDirection(col, row, (byte) 2);
                else if (sub == 1) GameConfig.world.setDirection(col, row, (byte) 3);
                GameConfig.world.setAction(col, row, types[type].walkAction);
            } else if (choice == 2) {
                if (dir == 3) GameConfig.world.setDirection(col, row, (byte) 2);
                else if (dir == 2) GameConfig.world.setDirection(col, row, (byte) 3);
                GameConfig.world.setAction(col, row, types[type].idleAction);
            }
            // The new delay is set only for units in idleAction or walkAction; other units keep
            // their timer.
            cells[col][row].timer = (byte) MathUtil.randomInRange(types[type].minDelay, types[type].maxDelay);
        }
    }

    /**
     * Counts the cell timer down while steering the unit. It turns at walls while walking, or
     * turns back when the next step would leave the homeY to homeY + travel range. It returns true
     * without decrementing once the timer is at or below 0.
     */
    private static boolean tryMove(int col, int row) {
        int type = GameConfig.world.getType(col, row);
        byte dir = GameConfig.world.getDirection(col, row);
        int centre = GameConfig.world.getX(col, row);
        int centreY = GameConfig.world.getY(col, row);
        int delta = GameConfig.world.getDeltaX(col, row);
        int rightEdge = GameConfig.world.getRightEdge(col, row);
        int leftEdge = GameConfig.world.getLeftEdge(col, row);
        int bottomEdge = GameConfig.world.getBottom(col, row);
        int topEdge = GameConfig.world.getTop(col, row);
        int leftLimit = cells[col][row].homeY;
        int rightLimit = cells[col][row].travel;
        // Example: a timer of 3 gives three ticks returning false, and the fourth returns true.
        if (cells[col][row].timer <= 0) return true;
        // Wall turns apply only while walking (walkAction) and only where there is no floor just
        // below the centre.
        if ((GameConfig.world.getAction(col, row) == types[type].walkAction)
                && ((dir == 3 && TileCollision.columnHits(rightEdge + delta, bottomEdge, topEdge, 8, 8) && !TileCollision.pointHits(centre, centreY + 8, 192))
                || (dir == 2 && TileCollision.columnHits(leftEdge + delta, bottomEdge, topEdge, 8, 4) && !TileCollision.pointHits(centre, centreY + 8, 192)))) {
            if (dir == 3) GameConfig.world.setDirection(col, row, (byte) 2);
            else if (dir == 2) GameConfig.world.setDirection(col, row, (byte) 3);
        } else if (!MathUtil.withinRange(centre + delta, leftLimit, leftLimit + rightLimit)) {
            if (delta > 0 && centre + delta > leftLimit + rightLimit) GameConfig.world.setDirection(col, row, (byte) 2);
            else if (delta < 0 && centre + delta < leftLimit) GameConfig.world.setDirection(col, row, (byte) 3);
        }
        // Only the direction is changed here; this method never changes the position.
        cells[col][row].timer--;
        return false;
    }
}
