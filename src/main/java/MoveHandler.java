/*
 * Runs per-sprite behaviour, one sprite per processMove call. The call picks a handler by layer:
 * the hero, enemies on layer 1, background objects on layer 0 and effects on layer 4. It also
 * wraps scenery on layer 5 and steers homing shots on layer 6 itself. Sprite state goes through
 * Game.sprites, with counters and once-per-touch latches kept in numbered properties, and handlers
 * share static state in Hero, World and Camera, such as the captive index, the net index and the
 * boss event state. Ordinary enemies use runSpriteAction and attackNearby, bosses their own
 * routines, and a captive is steered along the targets computePath stores.
 */
import java.util.Random;

public final class MoveHandler {
   /**
    * Shared by every instance and static helper here. nextInt() without a bound can be negative,
    * so nextInt() % 100 ranges from -99 to 99 and nextInt() % 20 from -19 to 19. Comparisons below
    * that skip Math.abs therefore count negative remainders, which changes their odds as traced at
    * each one.
    */
   public static Random random = new Random();
   /**
    * Layer-1 enemy indices the captive goes after, one per slot, filled by computePath; -1 marks
    * an empty slot. pathIndex says which slot is current.
    */
   private int[] pathSlots = new int[5];
   /**
    * Current slot in pathSlots, or -1 when there is none. computePath sets it to 0 as soon as a
    * slot is filled. The captive branch of runSpriteAction moves it forward past removed targets,
    * never beyond 4, so it always indexes pathSlots in range when it is not -1.
    */
   private byte pathIndex = 0;
   /**
    * Lifetime copied into the captive's property 7 when a capture succeeds. The captive branch of
    * runSpriteAction lowers that property by one each call, and by one more while no net exists,
    * so 800 lasts between 400 and 800 calls.
    */
   private short captiveLifetime = 800;
   /** Boss 1's beam: its hit box on screen, and which of its frames last set it (-1 none). */
   int beamX = 0;
   /**
    * All four values are screen coordinates, with the camera offsets Camera.bounds[0][3] and
    * [1][3] subtracted. updateBoss1 adds those offsets back before testing the hero's world box,
    * so any change must keep both sides in the same space.
    */
   int beamY = 0;
   int beamWidth = 0;
   int beamHeight = 0;
   /**
    * Frames 26 and 36 set 0 and frames 27 and 37 set 1. Any other frame of actions 5 and 6 sets -1
    * together with a zero-sized box.
    */
   byte beamState = 0;
   /**
    * Becomes true the first time any enemy is caught by the hero in action 2, and nothing in this
    * class resets it. Until then, hits on stage 1 only make enemies play their block action, and
    * the CellUpdater tick in handleEnemyMove also requires it.
    */
   public static boolean spawnFlag = false;
   /**
    * Remaining hit-stop frames. onHeroHit only starts a new stop when this is 0, so hits that land
    * during a stop neither extend nor restart it.
    */
   static byte hitStop = 0;

   /**
    * Dispatches one sprite by layer. The hero test comes first, so if Game.heroLayer equals one of
    * the numbered layers the hero branch wins. Nothing runs while the hero is paused or screenMode
    * is 1. The result is always true: an exception here is printed and swallowed, and each handler
    * also catches its own.
    */
   public final boolean processMove(int layer, int index) {
      try {
         if (!World.hero.paused && World.screenMode != 1) {
            if (layer == Game.heroLayer) {
               this.handleHeroMove(layer, index);
            } else if (layer == 1) {
               // While the level is paused, or the menu shows tip 120, enemies get zero velocity.
               // The early return skips handleEnemyMove, so neither their logic nor Physics.move
               // runs for them during that time.
               if (World.level.paused || World.hud.isMenuOpen() && World.hud.tipId == 120) {
                  Game.sprites.setVelocity(layer, index, (byte)0, (byte)0);
                  return true;
               }

               this.handleEnemyMove(layer, index);
            } else if (layer == 0) {
               this.handleBackMove(layer, index);
            } else if (layer == 4) {
               this.handleEffectMove(layer, index);
            } else if (layer == 5) {
               // scenery wraps around the world edges
               if (Game.sprites.getType(layer, index) == 17 || Game.sprites.getType(layer, index) == 8 || Game.sprites.getType(layer, index) == 9) {
                  // Only types 17, 8 and 9 wrap. A sprite whose left edge passes the limit in
                  // Camera.bounds[0][2] is put back at x 0, and one whose right edge is below 0 is
                  // put at that limit, so it reappears on the opposite side with its y unchanged.
                  if (Game.sprites.getLeft(layer, index) > Camera.bounds[0][2]) {
                     Game.sprites.setPosition(layer, index, 0, Game.sprites.getY(layer, index));
                  } else if (Game.sprites.getRight(layer, index) < 0) {
                     Game.sprites.setPosition(layer, index, Camera.bounds[0][2], Game.sprites.getY(layer, index));
                  }
               }
            } else if (layer == 6 && Game.sprites.getType(layer, index) == 31 && Game.sprites.getAction(layer, index) == 7) {
               // homing shot: steer towards its target at up to 15 pixels per step
               byte targetIndex = Game.sprites.getFirstParam(layer, index);
               // The target is the layer-1 sprite whose index is the shot's first parameter. The
               // shot aims its vertical middle (top plus half its height) at the target's top
               // edge, and its x at the target's x.
               int x = Game.sprites.getX(layer, index);
               int y = Game.sprites.getTop(layer, index) + Game.sprites.getHeight(layer, index) / 2;
               int targetX = Game.sprites.getX(1, targetIndex);
               int targetY = Game.sprites.getTop(1, targetIndex);
               // Only an exact match on both axes ends the chase and switches action 7 to 8. Each
               // step below is clamped to the remaining distance, so the shot lands exactly on the
               // point instead of overshooting, and this equality can be reached.
               if (x == targetX && y == targetY) {
                  if (Game.sprites.getAction(layer, index) == 7) {
                     Game.sprites.setAction(layer, index, (byte)8);
                  }
               } else {
                  // Each axis moves by the remaining distance, clamped to 15. A target 40 pixels
                  // to the left gives -15, one 9 pixels to the left gives -9, and an equal
                  // coordinate gives 0. The clamp also keeps both values inside a byte for
                  // setVelocity.
                  int stepX = 0;
                  int stepY = 0;
                  if (x > targetX) {
                     if (Math.abs(x - targetX) > 15) {
                        stepX = -15;
                     } else {
                        stepX = targetX - x;
                     }
                  } else if (x < targetX) {
                     if (Math.abs(x - targetX) > 15) {
                        stepX = 15;
                     } else {
                        stepX = targetX - x;
                     }
                  }

                  if (y > targetY) {
                     if (Math.abs(y - targetY) > 15) {
                        stepY = -15;
                     } else {
                        stepY = targetY - y;
                     }
                  } else if (y < targetY) {
                     if (Math.abs(y - targetY) > 15) {
                        stepY = 15;
                     } else {
                        stepY = targetY - y;
                     }
                  }

                  Game.sprites.setVelocity(layer, index, (byte)stepX, (byte)stepY);
               }
            }

            // This runs after whichever handler ran. While menu tip 120 is shown or a cutscene id
            // other than -1 is active, it overrides any velocity that handler set for this sprite.
            // Positions a handler already changed through setPosition are not undone.
            if (World.hud.isMenuOpen() && World.hud.tipId == 120 || World.level.cutsceneId != -1) {
               Game.sprites.setVelocity(layer, index, (byte)0, (byte)0);
            }
         }

         return true;
      } catch (Exception ex) {
         System.out.println("se_Move:" + ex.toString());
         return true;
      }
   }

   // true when the two boxes (left, right, top, bottom) overlap
   public static boolean rectsOverlap(int r0l, int r0r, int r0t, int r0b, int r1l, int r1r, int r1t, int r1b) {
      // Edges are inclusive. A box ending at x 10 and another starting at x 10 count as
      // overlapping, and so do boxes that only share a horizontal edge.
      return r0r >= r1l && r0l <= r1r && r0t <= r1b && r0b >= r1t;
   }

   /**
    * Updates the hero: start-of-action effects, the special attack of action 22, the walk-to-idle
    * change, blocks, riding, the walk into place for a boss event, the safe position, hazard
    * tiles, the right limit and two timers. An exception is printed and skips the rest of the
    * body. Physics.move below still runs afterwards, unless the hero is riding, in which case this
    * method does not call it.
    */
   private void handleHeroMove(int layer, int index) {
      Hero hero = World.hero;

      try {
         byte action = Game.sprites.getAction(layer, index);
         int tick = Game.sprites.getFrameTick(layer, index);
         // This block runs once per action: on the first call, or when the action differs from
         // lastAction. Both flags are updated at its end, so later calls in the same action skip
         // every spawn inside it.
         if (hero.lastAction != action || !hero.actionStarted) {
            boolean showEffect = false;
            int effectFrame = -1;
            // Actions 13 to 20 map to frames 0 to 7 of effect type 30, that is action minus 13.
            // Each is spawned on layer 4 at the hero's position with the hero's direction.
            if (action == 13) {
               effectFrame = 0;
               showEffect = true;
            } else if (action == 14) {
               effectFrame = 1;
               showEffect = true;
            } else if (action == 15) {
               effectFrame = 2;
               showEffect = true;
            } else if (action == 16) {
               effectFrame = 3;
               showEffect = true;
            } else if (action == 17) {
               effectFrame = 4;
               showEffect = true;
            } else if (action == 18) {
               effectFrame = 5;
               showEffect = true;
            } else if (action == 19) {
               effectFrame = 6;
               showEffect = true;
            } else if (action == 20) {
               effectFrame = 7;
               showEffect = true;
            }

            if (showEffect) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)30, (byte)effectFrame, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            // Actions 3, 5 and 32 add their effect only when the new action is also on frame tick
            // 0. Actions 2, 11, 30 and 38 add theirs at the start of the action on any tick.
            if (action == 3 && tick == 0) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)31, (byte)0, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            if ((action == 5 || action == 32) && tick == 0) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)36, (byte)0, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            if (action == 2) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)36, (byte)1, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            if (action == 11) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)30, (byte)8, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            if (action == 30) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)30, (byte)9, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            if (action == 38) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)30, (byte)10, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }

            // Action 22 starts the special attack with a type-31 action-3 effect 45 pixels above
            // the hero and 5 pixels to the side, negative when the hero faces direction 2. The
            // type-31 action-3 branch of handleEffectMove then keeps it at that offset.
            if (action == 22) {
               int offsetX = 5;
               if (Game.sprites.getDirection(layer, index) == 2) {
                  offsetX = -5;
               }

               Game.sprites.addSprite(4, Game.sprites.getX(layer, index) + offsetX, Game.sprites.getY(layer, index) - 45, (short)31, (byte)3, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
               // At evolve stage 1, the start of action 22 also adds three sprites on layer 6: two
               // type-4 action-39 sprites facing 2 and 3, and a type-30 action-11 sprite. Layer 6
               // is the layer attackNearby scans for special-attack hits.
               if (hero.evolveStage == 1) {
                  Game.sprites.addSprite(6, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)4, (byte)39, (byte)2, (byte)0, (byte)0, (byte)0, (short)999);
                  Game.sprites.addSprite(6, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)4, (byte)39, (byte)3, (byte)0, (byte)0, (byte)0, (short)999);
                  Game.sprites.addSprite(6, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)30, (byte)11, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
               }
            }

            if (hero.lastAction != action) {
               hero.lastAction = action;
            }

            if (!hero.actionStarted) {
               hero.actionStarted = true;
            }
         }

         // blinkCounter is static. Any nonzero value climbs by one per call and resets to 0 once
         // it passes 10, so a counter at 1 is back at 0 after ten calls.
         if (Hero.blinkCounter > 0 && ++Hero.blinkCounter > 10) {
            Hero.blinkCounter = 0;
         }

         // The net is spawned once, on a key frame of action 12, 30 pixels ahead of the hero and
         // 50 above it. Its layer-4 index goes into Hero.netEffect. A new net is only made while
         // that field is -1, so every path that ends a capture attempt sets it back to -1.
         if (action == 12 && Game.sprites.getKeyFrame(layer, index) != 0 && Hero.netEffect == -1) {
            if (Game.sprites.getDirection(layer, index) == 2) {
               Hero.netEffect = Game.sprites.addSprite(4, Game.sprites.getX(layer, index) - 30, Game.sprites.getY(layer, index) - 50, (short)31, (byte)4, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            } else {
               Hero.netEffect = Game.sprites.addSprite(4, Game.sprites.getX(layer, index) + 30, Game.sprites.getY(layer, index) - 50, (short)31, (byte)4, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
            }
         }

         // While action 22 lasts, specialTick counts calls and layer 1 is locked; any other action
         // resets the count to 0. Evolve stages 1 and 2 add nothing here, stage 3 drops pairs of
         // shots, and stage 4 fires homing shots.
         if (action == 22) {
            ++Hero.specialTick;
            Game.sprites.layerLocked[1] = 1;
            if (hero.evolveStage != 1 && hero.evolveStage != 2) {
               if (hero.evolveStage == 3) {
                  // From tick 21, the remainder modulo 31 picks a wave: 21 puts a pair 10 pixels
                  // either side of the hero, 24 puts it at 40, 27 at 70 and 30 at 100, and
                  // remainder 0 is skipped. For example, tick 54 gives 23 and no shots, while tick
                  // 55 gives 24 and a pair at 40 pixels. Shots start 20 pixels below the bottom of
                  // the hero's box.
                  if (Hero.specialTick >= 21) {
                     int spawnY = Game.sprites.getY(layer, index) + Game.sprites.getBoxOffsetY(layer, index) + Game.sprites.getBoxHeight(layer, index) + 20;
                     int cycle;
                     if ((cycle = Hero.specialTick % 31) != 0 && (cycle % 21 == 0 || cycle % 24 == 0 || cycle % 27 == 0 || cycle % 30 == 0)) {
                        int leftX = Game.sprites.getX(layer, index) - 10;
                        if (cycle % 24 == 0) {
                           leftX -= 30;
                        } else if (cycle % 27 == 0) {
                           leftX -= 60;
                        } else if (cycle % 30 == 0) {
                           leftX -= 90;
                        }

                        // The left shot faces direction 2 and the right one direction 3. Both are
                        // type 31, action 6, on layer 6.
                        Game.sprites.addSprite(6, leftX, spawnY, (short)31, (byte)6, (byte)2, (byte)0, (byte)0, (byte)0, (short)999);
                        int rightX = Game.sprites.getX(layer, index) + 10;
                        if (cycle % 24 == 0) {
                           rightX += 30;
                        } else if (cycle % 27 == 0) {
                           rightX += 60;
                        } else if (cycle % 30 == 0) {
                           rightX += 90;
                        }

                        Game.sprites.addSprite(6, rightX, spawnY, (short)31, (byte)6, (byte)3, (byte)0, (byte)0, (byte)0, (short)999);
                     }
                  }
               } else if (hero.evolveStage == 4 && Hero.specialTick > 30 && Hero.specialTick % 10 == 0) {
                  // At stage 4, on ticks 40, 50, 60 and so on, every layer-1 enemy that isInView
                  // accepts gets a type-31 action-7 shot on layer 6. The shot's first parameter is
                  // that enemy's index, and processMove then steers it onto the enemy each call.
                  for(int i = 0; i < Game.sprites.spriteIds[1].length; ++i) {
                     if (isInView(1, i)) {
                        Game.sprites.addSprite(6, Game.sprites.getX(layer, index), Game.sprites.getTop(layer, index), (short)31, (byte)7, (byte)3, (byte)i, (byte)0, (byte)0, (short)999);
                     }
                  }
               }
            }
         } else {
            Hero.specialTick = 0;
         }

         // walkTicks counts consecutive calls in action 1. The check comes before the counter
         // update, so an idle action 0 seen right after more than 35 walking calls turns into
         // action 3, and the update below then resets the count.
         if (action == 0 && Hero.walkTicks > 35) {
            Game.sprites.setAction(layer, index, (byte)3);
         }

         if (action == 1) {
            ++Hero.walkTicks;
         } else {
            Hero.walkTicks = 0;
         }

         // In actions 4, 5, 6 and 21, a nonzero Hero.pushSpeed replaces the horizontal velocity
         // and keeps the vertical one. A speed of 0 leaves the velocity as it was.
         if ((action == 4 || action == 5 || action == 6 || action == 21) && Hero.pushSpeed != 0) {
            Game.sprites.setVelocity(layer, index, Hero.pushSpeed, (byte)Game.sprites.getVelocityY(layer, index));
         }

         // handleBackMove sets blockIndex while the hero is near a type-32 or type-33 layer-0
         // sprite in action 0. This block clears it after use, so each setting is acted on once.
         // The overlap test shifts the hero's box by the current horizontal velocity, that is, it
         // uses where the hero is about to be.
         if (hero.blockIndex != -1) {
            byte speedX = (byte)Game.sprites.getVelocityX(layer, index);
            int heroLeft = Game.sprites.getLeft(Game.heroLayer, Game.heroIndex) + speedX;
            int heroTop = Game.sprites.getTop(Game.heroLayer, Game.heroIndex);
            int heroRight = Game.sprites.getRight(Game.heroLayer, Game.heroIndex) + speedX;
            int heroBottom = Game.sprites.getBottom(Game.heroLayer, Game.heroIndex);
            int blockLeft = Game.sprites.getLeft(0, hero.blockIndex);
            int blockTop = Game.sprites.getTop(0, hero.blockIndex);
            if (rectsOverlap(heroLeft, heroRight, heroTop, heroBottom, blockLeft, Game.sprites.getRight(0, hero.blockIndex), blockTop, Game.sprites.getBottom(0, hero.blockIndex))) {
               // A hero left of the block and facing direction 3 has its x set to the block's left
               // edge minus half its own width, and its horizontal speed zeroed. The mirror case
               // needs direction 2 and uses the block's right edge. A hero facing away from the
               // block is not stopped.
               if (Game.sprites.getLeft(Game.heroLayer, Game.heroIndex) < Game.sprites.getLeft(0, hero.blockIndex)) {
                  if (Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 3) {
                     Game.sprites.setPosition(Game.heroLayer, Game.heroIndex, Game.sprites.getLeft(0, hero.blockIndex) - Game.sprites.getWidth(Game.heroLayer, Game.heroIndex) / 2, Game.sprites.getY(Game.heroLayer, Game.heroIndex));
                     Game.sprites.setVelocityX(layer, index, (byte)0);
                  }
               } else if (Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 2) {
                  Game.sprites.setPosition(Game.heroLayer, Game.heroIndex, Game.sprites.getRight(0, hero.blockIndex) + Game.sprites.getWidth(Game.heroLayer, Game.heroIndex) / 2, Game.sprites.getY(Game.heroLayer, Game.heroIndex));
                  Game.sprites.setVelocityX(layer, index, (byte)0);
               }
            }

            hero.blockIndex = -1;
         }

         if (hero.ridingIndex != -1) {
            // carried along by the platform, but stopped by walls
            Game.sprites.setVelocity(layer, index, (byte)(Game.sprites.getVelocityX(layer, index) + Game.sprites.getVelocityX(hero.slot, hero.ridingIndex)), (byte)(Game.sprites.getVelocityY(layer, index) + Game.sprites.getVelocityY(hero.slot, hero.ridingIndex)));
            // hero.slot names the platform's layer, set when the ride began. After the platform's
            // velocity is added, the body's bottom corner one step ahead is tested for a wall:
            // flag 4 on the left, flag 8 on the right.
            int speedX = Game.sprites.getVelocityX(layer, index);
            int bodyLeft = Game.sprites.getBodyLeft(layer, index);
            int bodyRight = Game.sprites.getBodyRight(layer, index);
            int bodyBottom = Game.sprites.getBodyBottom(layer, index);
            if (speedX < 0 && Physics.isBlocked(bodyLeft + speedX, bodyBottom, 4)) {
               // Snaps to the 16-pixel tile grid; the shift binds after the addition. bodyLeft 37
               // gives (37 / 16 + 1) * 16 = 48, and subtracting the box offset then adding 1 puts
               // the body's left edge at 49.
               Game.sprites.setPosition(layer, index, (bodyLeft / 16 + 1 << 4) - Game.sprites.getBoxOffsetX(layer, index) + 1, Game.sprites.getY(layer, index));
               speedX = 0;
            }

            // The right case snaps to the start of the current column. bodyRight 70 gives 64, and
            // subtracting the box width, the box offset and 1 puts the body's right edge one pixel
            // before 64.
            if (speedX > 0 && Physics.isBlocked(bodyRight + speedX, bodyBottom, 8)) {
               Game.sprites.setPosition(layer, index, (bodyRight / 16 << 4) - Game.sprites.getBoxWidth(layer, index) - Game.sprites.getBoxOffsetX(layer, index) - 1, Game.sprites.getY(layer, index));
            }
         }

         // Boss event state 0 walks the hero to a spot 60 pixels from the boss, on the side the
         // boss faces, and then moves the state to 1. Other states are not handled here.
         if (Hero.bossEventState != -1) {
            if (Hero.bossEventState == 0) {
               int heroX = Game.sprites.getX(layer, index);
               int bossX = Game.sprites.getX(1, Hero.bossIndex);
               byte bossDir;
               int targetX;
               if ((bossDir = Game.sprites.getDirection(1, Hero.bossIndex)) == 2) {
                  targetX = Game.sprites.getX(1, Hero.bossIndex) - 60;
               } else {
                  targetX = Game.sprites.getX(1, Hero.bossIndex) + 60;
               }

               // The arrival window is 10 pixels wide and lies past the spot in the direction the
               // boss faces. With the boss facing 3 and the spot at 200, x 195 keeps walking
               // right, 200 to 210 stops, and 211 walks left. With the boss facing 2, the window
               // is 190 to 200.
               if (heroX < targetX && bossDir == 3 || heroX < targetX - 10 && bossDir == 2 || heroX > targetX && bossDir == 2 || heroX > targetX + 10 && bossDir == 3) {
                  int walkDir = -1;
                  if (heroX < targetX && bossDir == 3 || heroX < targetX - 10 && bossDir == 2) {
                     walkDir = 3;
                  } else if (heroX > targetX && bossDir == 2 || heroX > targetX + 10 && bossDir == 3) {
                     walkDir = 2;
                  }

                  // Walking starts only from idle action 0, or is re-aimed when the hero already
                  // walks the other way. Any other action of the hero is not interrupted by the
                  // approach.
                  if (Game.sprites.getAction(layer, index) == 0 || Game.sprites.getAction(layer, index) == 1 && Game.sprites.getDirection(layer, index) != walkDir) {
                     Game.sprites.setActionDirection(layer, index, (byte)1, (byte)walkDir);
                  }
               } else {
                  int faceDir;
                  if (heroX < bossX) {
                     faceDir = 3;
                  } else {
                     faceDir = 2;
                  }

                  // On arrival the hero is snapped exactly onto the spot and made idle facing the
                  // boss. The state becomes 1, so this block stops running until the state is set
                  // to 0 again.
                  Game.sprites.setPosition(layer, index, targetX, Game.sprites.getY(layer, index));
                  Game.sprites.setActionDirection(layer, index, (byte)0, (byte)faceDir);
                  Hero.bossEventState = 1;
               }
            }
         }

         // The safe position is saved only in actions 0, 1 and 2, and only with tile 1 under both
         // bottom corners, one pixel below the box.
         if ((action == 0 || action == 1 || action == 2) && Game.tileMap.getTile(Game.sprites.getLeft(Game.heroLayer, Game.heroIndex), Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) + 1) == 1 && Game.tileMap.getTile(Game.sprites.getRight(Game.heroLayer, Game.heroIndex), Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) + 1) == 1) {
            hero.safeX = Game.sprites.getX(Game.heroLayer, Game.heroIndex);
            hero.safeY = Game.sprites.getY(Game.heroLayer, Game.heroIndex);
         }

         // Tile 5 under the left bottom corner starts camera effect 1, sets blinking and calls
         // damage(0, 5) on every call the hero stays there. The same tile removes any layer-1
         // sprite except type 21 in handleEnemyMove.
         if (Game.tileMap.getTile(Game.sprites.getLeft(Game.heroLayer, Game.heroIndex), Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) + 1) == 5) {
            Camera.startEffect(1, 1);
            hero.blinking = true;
            hero.damage(0, 5);
         }

         // A right limit other than -1 zeroes the horizontal speed whenever the right edge plus
         // that speed would pass it.
         if (World.level.rightLimit != -1 && Game.sprites.getRight(layer, index) + Game.sprites.getVelocityX(layer, index) > World.level.rightLimit) {
            Game.sprites.setVelocityX(layer, index, (byte)0);
         }

         // Both timers count down by one per call and stop at 0.
         if (hero.statusTimer > 0) {
            --hero.statusTimer;
         }

         if (hero.buffTimer > 0) {
            --hero.buffTimer;
         }
      } catch (Exception ex) {
         System.out.println("HeroMove:" + ex.toString());
      }

      if (hero.ridingIndex == -1) {
         Physics.move(layer, index);
      }

   }

   /**
    * Runs the per-type logic for a layer-1 sprite, skipped while a dialog is open. Then, for every
    * type, come the optional captive tick, Physics.move and removal over tile 5, and these run
    * even if the per-type part threw. Ordinary enemies pass their action numbers to
    * runSpriteAction in the order block, hurt, down, caught, lift, air-hurt, air-fall, throw,
    * ignore, and to attackNearby; -1 means the type has no such action.
    */
   private void handleEnemyMove(int layer, int index) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         int type = Game.sprites.getType(layer, index);
         if (!World.level.isDialogOpen()) {
            if (type == 29) {
               this.runSpriteAction(layer, index, 6, 2, 3, 7, 10, 11, 12, 13, 14);
               // For type 29, a key frame of action 5 adds a type-35 sprite 10 pixels ahead on
               // layer 4. handleEffectMove shows sparks when that sprite touches the hero.
               if (action == 5 && Game.sprites.getKeyFrame(layer, index) != 0) {
                  Game.sprites.addSprite(4, Game.sprites.getDirection(layer, index) == 2 ? Game.sprites.getX(layer, index) - 10 : Game.sprites.getX(layer, index) + 10, Game.sprites.getY(layer, index), (short)35, (byte)0, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
               }

               attackNearby(layer, index, 2, 3, 10, 11, 12, 13);
            } else if (type == 60) {
               // contact damage while not in action 5
               if (Game.sprites.getAction(layer, index) != 5) {
                  if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
                     // Property 3 latches the touch, so damage equal to property 2 is dealt once
                     // per contact, and separating clears it. In action 5 the latch is left
                     // untouched.
                     if (Game.sprites.getProperty(layer, index, 3) == 0) {
                        Game.sprites.setProperty(layer, index, 3, 1);
                        World.hero.damage(0, Game.sprites.getProperty(layer, index, 2));
                     }
                  } else {
                     Game.sprites.setProperty(layer, index, 3, 0);
                  }
               }

               this.runSpriteAction(layer, index, -1, 4, 5, 7, -1, -1, -1, -1, -1);
               attackNearby(layer, index, 4, 5, -1, -1, -1, -1);
            } else if (type == 63) {
               this.runSpriteAction(layer, index, 5, 2, 3, 6, 9, 10, 11, 12, 13);
               attackNearby(layer, index, 2, 3, 9, 10, 11, 12);
            } else if (type == 64) {
               // updateSummoner runs before runSpriteAction, so a hit in the same call can
               // override the action it chose.
               updateSummoner(layer, index);
               this.runSpriteAction(layer, index, 6, 2, 3, 7, 10, 11, 12, 13, 14);
               attackNearby(layer, index, 2, 3, 10, 11, 12, 13);
            } else if (type == 65) {
               this.runSpriteAction(layer, index, 6, 2, 3, 7, 10, 11, 12, 13, 14);
               attackNearby(layer, index, 2, 3, 10, 11, 12, 13);
            } else if (type == 61) {
               this.runSpriteAction(layer, index, 5, 2, 3, 6, 9, 10, 11, 12, 13);
               attackNearby(layer, index, 2, 3, 9, 10, 11, 12);
            } else if (type == 68) {
               byte state;
               // Outside actions 5 and 8, property 3 records each call whether the hero is within
               // 100 pixels horizontally and 50 vertically, both limits exclusive.
               if ((state = Game.sprites.getAction(layer, index)) != 5 && state != 8) {
                  int heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex);
                  int heroY = Game.sprites.getY(Game.heroLayer, Game.heroIndex);
                  int x = Game.sprites.getX(layer, index);
                  int y = Game.sprites.getY(layer, index);
                  if (heroX > x - 100 && heroX < x + 100 && heroY > y - 50 && heroY < y + 50) {
                     Game.sprites.setProperty(layer, index, 3, 1);
                  } else {
                     Game.sprites.setProperty(layer, index, 3, 0);
                  }

                  // The type-35 sprite comes on a key frame of action 7, 5 pixels ahead and 10
                  // above.
                  if (state == 7 && Game.sprites.getKeyFrame(layer, index) != 0) {
                     Game.sprites.addSprite(4, Game.sprites.getDirection(layer, index) == 2 ? Game.sprites.getX(layer, index) - 5 : Game.sprites.getX(layer, index) + 5, Game.sprites.getY(layer, index) - 10, (short)35, (byte)0, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
                  }
               }

               // ignoreAction 0 means a type-68 enemy takes no hero hits while it is in action 0.
               this.runSpriteAction(layer, index, -1, 4, 5, 8, -1, -1, -1, -1, 0);
               attackNearby(layer, index, 4, 5, -1, -1, -1, -1);
            } else if (type == 69) {
               // A key frame of action 5 adds a type-69 action-6 sprite on layer 4, 40 pixels
               // ahead and 30 above. handleEffectMove removes it once it is off screen and makes
               // it deal 10 damage once per touch.
               if (Game.sprites.getAction(layer, index) == 5 && Game.sprites.getKeyFrame(layer, index) != 0) {
                  Game.sprites.addSprite(4, Game.sprites.getDirection(layer, index) == 2 ? Game.sprites.getX(layer, index) - 40 : Game.sprites.getX(layer, index) + 40, Game.sprites.getY(layer, index) - 30, (short)69, (byte)6, Game.sprites.getDirection(layer, index), (byte)0, (byte)0, (byte)0, (short)999);
               }

               this.runSpriteAction(layer, index, 7, 2, 3, 8, 11, 12, 13, 14, 15);
               attackNearby(layer, index, 2, 3, 11, 12, 13, 14);
            } else if (type == 46) {
               // Boss 1 also takes special-attack hits through attackNearby, with hurt action 2
               // and down action 10. Boss 2 takes none here. Boss 3 runs only while bossActive and
               // calls attackNearby itself.
               this.updateBoss1(layer, index);
               attackNearby(layer, index, 2, 10, -1, -1, -1, -1);
            } else if (type == 47) {
               this.updateBoss2(layer, index);
            } else if (type == 48) {
               if (World.level.bossActive) {
                  this.updateBoss3(layer, index);
               }
            } else if (type == 21) {
               // moving platform
               if (Game.sprites.getProperty(layer, index, 5) == 0) {
                  // This setup runs on the first call only: property 5 marks it done and property
                  // 6 becomes the horizontal speed, 5 for first parameter 3 and -5 for 2. Any
                  // other parameter leaves property 6 at whatever it held.
                  if (Game.sprites.getFirstParam(layer, index) == 3) {
                     Game.sprites.setProperty(layer, index, 6, 5);
                  } else if (Game.sprites.getFirstParam(layer, index) == 2) {
                     Game.sprites.setProperty(layer, index, 6, -5);
                  }

                  Game.sprites.setProperty(layer, index, 5, 1);
               }

               // A wall in the direction of travel turns the platform at a lower speed. Moving
               // right into a wall (flag 8) gives -3; moving left into one (flag 4) gives 3.
               if (Game.sprites.getProperty(layer, index, 6) > 0 && Physics.isBlocked(Game.sprites.getBodyRight(layer, index), Game.sprites.getBodyBottom(layer, index), 8)) {
                  Game.sprites.setProperty(layer, index, 6, -3);
               }

               if (Game.sprites.getProperty(layer, index, 6) < 0 && Physics.isBlocked(Game.sprites.getBodyLeft(layer, index), Game.sprites.getBodyBottom(layer, index), 4)) {
                  Game.sprites.setProperty(layer, index, 6, 3);
               }

               // Boarding needs the hero not to be riding anything, and one of two cases: falling
               // with its body bottom above the platform's body top plus 10, or no vertical speed
               // with its bottom at least 10 pixels above that top. Riding stores this index and
               // layer in the hero, and handleHeroMove then adds the platform's velocity to the
               // hero's.
               if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)2)) {
                  if (World.hero.ridingIndex == -1 && (Game.sprites.getVelocityY(Game.heroLayer, Game.heroIndex) > 0 && Game.sprites.getBodyBottom(Game.heroLayer, Game.heroIndex) < Game.sprites.getBodyTop(layer, index) + 10 || Game.sprites.getVelocityY(Game.heroLayer, Game.heroIndex) == 0 && Game.sprites.getBodyBottom(Game.heroLayer, Game.heroIndex) + 10 <= Game.sprites.getBodyTop(layer, index))) {
                     World.hero.ridingIndex = index;
                     World.hero.slot = (byte)layer;
                     // A falling hero lands: it gets action 7, and its y is set so the bottom of
                     // its box rests on the platform's body top.
                     if (Game.sprites.getVelocityY(Game.heroLayer, Game.heroIndex) > 0) {
                        Game.sprites.setAction(Game.heroLayer, Game.heroIndex, (byte)7);
                        Game.sprites.setPosition(Game.heroLayer, Game.heroIndex, Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getBodyTop(layer, index) - Game.sprites.getBoxHeight(Game.heroLayer, Game.heroIndex) - Game.sprites.getBoxOffsetY(Game.heroLayer, Game.heroIndex));
                     }

                     // The platform goes to action 3, and setSavedAction keeps the action it had.
                     // Setting property 7 to 1 starts its motion, so the platform stays still
                     // until first boarded.
                     if (action != 3) {
                        byte previousAction = Game.sprites.getAction(layer, index);
                        Game.sprites.setAction(layer, index, (byte)3);
                        Game.sprites.setSavedAction(layer, index, previousAction);
                     }

                     Game.sprites.setProperty(layer, index, 7, 1);
                  }
               } else if (World.hero.ridingIndex == index) {
                  // Losing contact while riding this platform ends the ride.
                  World.hero.ridingIndex = -1;
               }

               // Property 7 is never cleared in this branch. Once boarded, the platform keeps
               // moving horizontally at property 6 and keeps its vertical speed.
               if (Game.sprites.getProperty(layer, index, 7) != 0) {
                  Game.sprites.setVelocity(layer, index, (byte)Game.sprites.getProperty(layer, index, 6), (byte)Game.sprites.getVelocityY(layer, index));
               }
            }
         }
      } catch (Exception ex) {
         System.out.println("MIDDLEMOVE:" + ex.toString());
      }

      int enemyType;
      // For types 29, 61, 63, 65 and 69, CellUpdater.tick is called with this enemy and the hero
      // under three conditions: spawnFlag is set, the enemy is not the captive, and it is not in
      // its caught action, which is what isNotTargetable reduces to here.
      if ((Hero.capturedIndex != index || Hero.capturedIndex == index && Hero.netEffect == -1) && ((enemyType = Game.sprites.getType(layer, index)) == 29 || enemyType == 63 || enemyType == 65 || enemyType == 61 || enemyType == 69) && spawnFlag && Hero.capturedIndex != index && isNotTargetable(layer, index)) {
         CellUpdater.tick(layer, index, Game.heroLayer, Game.heroIndex);
      }

      // Physics.move runs for every layer-1 sprite here. Afterwards, any type except 21 whose left
      // bottom corner is over tile 5 is removed. If it was the captive, the capture index is
      // cleared first, so nothing keeps pointing at it.
      Physics.move(layer, index);
      if (Game.sprites.getType(layer, index) != 21 && Game.tileMap.getTile(Game.sprites.getLeft(layer, index), Game.sprites.getBottom(layer, index) + 1) == 5) {
         if (Hero.capturedIndex == index) {
            Hero.capturedIndex = -1;
         }

         Game.sprites.setRemoved(layer, index, true);
      }

   }

   /**
    * Runs layer-4 sprites by type and action: the item drop, the type-31 net and special effects,
    * boss and enemy projectiles, the boss-event symbol, coins, and the marker over a caught enemy.
    * Contact damage is mostly latched by property 5, set while touching and cleared on separation,
    * so one touch hurts once.
    */
   private void handleEffectMove(int layer, int index) {
      try {
         int type = Game.sprites.getType(layer, index);
         byte action = Game.sprites.getAction(layer, index);
         if (type == 72) {
            // item drop: picked up on contact with the hero
            if (Physics.isBlocked(Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), 2) && Physics.isBlocked(Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), 1) && Physics.isBlocked(Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), 4) && Physics.isBlocked(Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), 8)) {
               // The drop is removed when its origin is blocked for all four flags 1, 2, 4 and 8.
               Game.sprites.setRemoved(layer, index, true);
            } else if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
               // Property 13 latches the pickup so one contact is handled once. One unit of the
               // item in the first parameter goes into the bag. If the bag has no room for it, the
               // drop stays and message 44 is shown.
               if (Game.sprites.getProperty(layer, index, 13) == 0) {
                  if (World.hud.order.getCount(Game.sprites.getFirstParam(layer, index), 1) == 0) {
                     World.hud.showMessage((byte)44, null);
                  } else {
                     World.hud.order.addItem(Game.sprites.getFirstParam(layer, index), 1);
                     // The message joins text 53 with the item's name text.
                     World.hud.showMessage((byte)99, SmsShopScreen.concat(World.hud.texts[53], ItemTable.getText(Game.sprites.getFirstParam(layer, index), 1)));
                     Game.sprites.setRemoved(layer, index, true);
                  }

                  // The latch is set whatever the outcome and cleared only once contact ends, so
                  // message 44 shows once per touch, not on every call.
                  Game.sprites.setProperty(layer, index, 13, 1);
               }
            } else {
               Game.sprites.setProperty(layer, index, 13, 0);
            }
         } else if (type == 31 && action == 2) {
            // Net action 2 just follows the hero's position each call.
            Game.sprites.setPosition(layer, index, Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getY(Game.heroLayer, Game.heroIndex));
         } else if (type == 31 && action == 5) {
            // capture net holding an enemy
            Game.sprites.setProperty(layer, index, 7, Game.sprites.getProperty(layer, index, 7) + 1);
            // Property 7 counts calls since the net closed on the enemy. Property 6 stays 0 until
            // the capture roll succeeds.
            if (Game.sprites.getProperty(layer, index, 6) == 0) {
               if (Game.sprites.getProperty(layer, index, 7) >= 40 && Game.sprites.getProperty(layer, index, 7) == 40) {
                  // The roll happens once, when the count reaches exactly 40. The remainder spans
                  // -99 to 99, and the capture fails only when it is at least captureChance; a
                  // chance of 30 fails for 30 to 99, so it succeeds about 65% of the time.
                  // saveFlag4 equal to 1 makes every roll succeed. Failure resets the count, plays
                  // action 9 and clears both the net and captive indices.
                  if (random.nextInt() % 100 >= World.hero.captureChance && World.hud.saveFlag4 != 1) {
                     Game.sprites.setProperty(layer, index, 7, 0);
                     Game.sprites.setAction(layer, index, (byte)9);
                     Hero.netEffect = -1;
                     Hero.capturedIndex = -1;
                  } else {
                     // Success adds captureBonus and records stat 13 with this sprite's type. It
                     // fills the path with computePath while capturedIndex still names the
                     // captive, and sets the net's property 6, so later calls take the branches
                     // below.
                     Hero.captureScore += Hero.captureBonus;
                     World.hero.addStat(13, Game.sprites.getType(layer, index), 1);
                     this.computePath();
                     Game.sprites.setProperty(layer, index, 6, 1);
                     // The captured enemy on layer 1 gets property 6 = 1, marking it as captured,
                     // and property 7 = captiveLifetime as its lifetime countdown.
                     Game.sprites.setProperty(1, Hero.capturedIndex, 6, 1);
                     Game.sprites.setProperty(1, Hero.capturedIndex, 7, this.captiveLifetime);
                  }
               }
            } else if (Game.sprites.getProperty(layer, index, 7) < 50) {
               // After success, counts 41 to 49 lower the net 4 pixels per call, 36 in all. Counts
               // 50 to 60 only wait, and above 60 the captive's type decides the outcome.
               Game.sprites.setPosition(layer, index, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index) + 4);
            } else if (Game.sprites.getProperty(layer, index, 7) > 60) {
               // Types 68 and 64 are used up: captive and net are removed, and a type-71 effect
               // appears where the captive was, or for 64 a type-72 drop with first parameter 74.
               // Any other type is released into action 0 with a type-31 action-10 marker over it.
               // capturedIndex stays set, so that enemy remains the captive and is steered while
               // its property-7 lifetime runs.
               if (Game.sprites.getType(1, Hero.capturedIndex) == 68) {
                  Game.sprites.setRemoved(1, Hero.capturedIndex, true);
                  Game.sprites.setRemoved(layer, index, true);
                  Game.sprites.addSprite(4, Game.sprites.getX(1, Hero.capturedIndex), Game.sprites.getY(1, Hero.capturedIndex), (short)71, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
                  Hero.netEffect = -1;
                  Hero.capturedIndex = -1;
               } else if (Game.sprites.getType(1, Hero.capturedIndex) == 64) {
                  Game.sprites.addSprite(4, Game.sprites.getX(1, Hero.capturedIndex), Game.sprites.getY(1, Hero.capturedIndex), (short)72, (byte)0, (byte)3, (byte)74, (byte)0, (byte)0, (short)0);
                  Game.sprites.setRemoved(1, Hero.capturedIndex, true);
                  Game.sprites.setRemoved(layer, index, true);
                  Hero.netEffect = -1;
                  Hero.capturedIndex = -1;
               } else {
                  Game.sprites.setProperty(layer, index, 7, 0);
                  Game.sprites.setProperty(layer, index, 6, 0);
                  Game.sprites.setRemoved(layer, index, true);
                  Game.sprites.setAction(1, Hero.capturedIndex, (byte)0);
                  Game.sprites.addSprite(4, Game.sprites.getX(1, Hero.capturedIndex), Game.sprites.getTop(1, Hero.capturedIndex), (short)31, (byte)10, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
                  Hero.netEffect = -1;
               }
            }

            // A net not in failure action 9 and not yet removed is dropped once there is no
            // captive or the captive has been removed.
            if (Game.sprites.getAction(layer, index) != 9 && !Game.sprites.isRemoved(layer, index) && (Hero.capturedIndex == -1 || Hero.capturedIndex != -1 && Game.sprites.isRemoved(1, Hero.capturedIndex))) {
               Game.sprites.setRemoved(layer, index, true);
            }
         } else if (type == 31 && action == 10) {
            // The action-10 marker rides 20 pixels above the captive's top. It is removed with the
            // captive, or once the capture ends.
            if (Hero.capturedIndex != -1 && !Game.sprites.isRemoved(1, Hero.capturedIndex)) {
               if (!Game.sprites.isRemoved(1, Hero.capturedIndex)) {
                  Game.sprites.setPosition(layer, index, Game.sprites.getX(1, Hero.capturedIndex), Game.sprites.getTop(1, Hero.capturedIndex) - 20);
               }
            } else {
               Game.sprites.setRemoved(layer, index, true);
            }
         } else if (type == 69) {
            int screenX;
            // The screen x is the sprite's x minus the camera offset. Leaving 0 to
            // Camera.bounds[0][1] removes the shot, and the hit test below still runs on that
            // call.
            if ((screenX = Game.sprites.getX(layer, index) - Camera.bounds[0][3]) < 0 || screenX > Camera.bounds[0][1]) {
               Game.sprites.setRemoved(layer, index, true);
            }

            if (Game.sprites.collides(layer, index, (byte)1, Game.heroLayer, Game.heroIndex, (byte)2)) {
               if (Game.sprites.getProperty(layer, index, 5) == 0) {
                  Game.sprites.setProperty(layer, index, 5, 1);
                  World.hero.damage(0, 10);
               }
            } else {
               Game.sprites.setProperty(layer, index, 5, 0);
            }
         } else if (type == 31 && action == 3) {
            int offsetX = 5;
            if (Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 2) {
               offsetX = -5;
            }

            Game.sprites.setPosition(layer, index, Game.sprites.getX(Game.heroLayer, Game.heroIndex) + offsetX, Game.sprites.getY(Game.heroLayer, Game.heroIndex) - 45);
         } else if (type == 47) {
            if (action == 10) {
               if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
                  if (Game.sprites.getProperty(layer, index, 5) == 0) {
                     addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
                     World.hero.damage(0, 10);
                  }

                  Game.sprites.setProperty(layer, index, 5, 1);
               } else {
                  Game.sprites.setProperty(layer, index, 5, 0);
               }

               byte dir;
               int backDir;
               if ((dir = Game.sprites.getDirection(layer, index)) == 2) {
                  backDir = 3;
               } else {
                  backDir = 2;
               }

               if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)1)) {
                  Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)47, (byte)11, (byte)backDir, Game.sprites.getFirstParam(layer, index), (byte)0, (byte)0, (short)0);
                  Game.sprites.setRemoved(layer, index, true);
                  addHitEffect(layer, index, (short)45, (byte)0);
               }

               byte bossAction;
               // A shot lives only while its boss stays in the attack that fired it: action 3 or
               // its follow-up 4 for action-10 shots, and 5 or its follow-up 6 for action-12
               // shots, as finishBoss2Action chains them.
               if ((bossAction = Game.sprites.getAction(1, Game.sprites.getFirstParam(layer, index))) != 3 && bossAction != 4) {
                  Game.sprites.setRemoved(layer, index, true);
               }
            } else if (action == 12) {
               // The action-12 shot hurts 15 once per touch and cannot be sent back.
               if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
                  if (Game.sprites.getProperty(layer, index, 5) == 0) {
                     World.hero.damage(0, 15);
                     addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
                  }

                  Game.sprites.setProperty(layer, index, 5, 1);
               } else {
                  Game.sprites.setProperty(layer, index, 5, 0);
               }

               byte bossAction;
               if ((bossAction = Game.sprites.getAction(1, Game.sprites.getFirstParam(layer, index))) != 5 && bossAction != 6) {
                  Game.sprites.setRemoved(layer, index, true);
               }
            } else if (action == 11 && Game.sprites.collides(layer, index, (byte)2, 1, Game.sprites.getFirstParam(layer, index), (byte)2)) {
               // reflected shot hits the boss
               addHitEffect(1, Hero.bossIndex, (short)45, (byte)0);
               // The returned shot counts hits in the boss's property 6. The first hit puts the
               // boss in action 8 and opens the boss event: a type-66 symbol sprite 60 pixels
               // above the boss, property 8 set, bossEventState 0 so handleHeroMove walks the hero
               // into place, bossRound 0, and input turned off. Until updateBoss2 clears property
               // 6, later hits only play action 2.
               Game.sprites.setProperty(1, Game.sprites.getFirstParam(layer, index), 6, Game.sprites.getProperty(1, Game.sprites.getFirstParam(layer, index), 6) + 1);
               if (Game.sprites.getProperty(1, Game.sprites.getFirstParam(layer, index), 6) == 1) {
                  Game.sprites.setAction(1, Game.sprites.getFirstParam(layer, index), (byte)8);
                  // The symbol is rolled twice, each time from 0 to 9. The sprite starts with the
                  // first value, but the type-66 branch keeps its action equal to Hero.bossSymbol,
                  // so it switches to the second value on its next update.
                  Hero.bossSymbol = Math.abs(random.nextInt() % 10);
                  Game.sprites.addSprite(4, Game.sprites.getX(1, Game.sprites.getFirstParam(layer, index)), Game.sprites.getY(1, Game.sprites.getFirstParam(layer, index)) - 60, (short)66, (byte)Hero.bossSymbol, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
                  Game.sprites.setProperty(1, Game.sprites.getFirstParam(layer, index), 8, 1);
                  Hero.bossEventState = 0;
                  Hero.bossRound = 0;
                  Hero.bossSymbol = Math.abs(random.nextInt() % 10);
                  Game.inputEnabled = false;
               } else {
                  Game.sprites.setAction(1, Game.sprites.getFirstParam(layer, index), (byte)2);
               }

               Game.sprites.setRemoved(layer, index, true);
            }
         } else if (type == 66) {
            // First parameter 0 is the boss-event symbol. It is removed once bossEventState is
            // back to -1, and otherwise kept on Hero.bossSymbol while its action is below 10.
            // Parameter 1 is the marker handleBackMove adds for targetRow, and it goes when
            // targetRow is cleared. Parameter 99 stays 15 pixels above the hero's body top while a
            // prompt id is set.
            if (Game.sprites.getFirstParam(layer, index) == 0) {
               if (action < 10) {
                  if (Hero.bossEventState == -1) {
                     Game.sprites.setRemoved(layer, index, true);
                  } else if (Hero.bossSymbol != action) {
                     Game.sprites.setAction(layer, index, (byte)Hero.bossSymbol);
                  }
               }
            } else if (Game.sprites.getFirstParam(layer, index) == 1) {
               if (Hero.targetRow == -1) {
                  Game.sprites.setRemoved(layer, index, true);
               }
            } else if (Game.sprites.getFirstParam(layer, index) == 99) {
               Game.sprites.setPosition(layer, index, Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getBodyTop(Game.heroLayer, Game.heroIndex) - 15);
               if (World.level.promptId == -1) {
                  Game.sprites.setRemoved(layer, index, true);
               }
            }
         } else if (type == 35) {
            // Type 35 only shows sparks on the hero on the first call of a touch; no damage is
            // dealt here. Property 5 counts contact calls and resets on separation.
            if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
               if (Game.sprites.getProperty(layer, index, 5) == 0) {
                  addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
               }

               Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
            } else {
               Game.sprites.setProperty(layer, index, 5, 0);
            }
         } else if (type == 67) {
            // coin flies towards the hero after a short delay
            Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
            // After more than 10 calls, the coin homes on a point 30 pixels above the hero's y,
            // moving up to 10 pixels per axis per call: 25 pixels away moves 10, 7 away moves 7.
            // The step is this position minus the target, which is why it is subtracted.
            if (Game.sprites.getProperty(layer, index, 5) > 10) {
               short stepX;
               if (Game.sprites.getX(layer, index) != Game.sprites.getX(Game.heroLayer, Game.heroIndex)) {
                  if (Math.abs(stepX = (short)(Game.sprites.getX(layer, index) - Game.sprites.getX(Game.heroLayer, Game.heroIndex))) > 10) {
                     if (stepX > 0) {
                        stepX = 10;
                     } else {
                        stepX = -10;
                     }
                  }
               } else {
                  stepX = 0;
               }

               short stepY;
               if (Game.sprites.getY(layer, index) != Game.sprites.getY(Game.heroLayer, Game.heroIndex) - 30) {
                  if (Math.abs(stepY = (short)(Game.sprites.getY(layer, index) - (Game.sprites.getY(Game.heroLayer, Game.heroIndex) - 30))) > 10) {
                     if (stepY > 0) {
                        stepY = 10;
                     } else {
                        stepY = -10;
                     }
                  }
               } else {
                  stepY = 0;
               }

               Game.sprites.setPosition(layer, index, Game.sprites.getX(layer, index) - stepX, Game.sprites.getY(layer, index) - stepY);
               // Touching the hero removes the coin and adds 10 gold. finishEnemyAction spawns
               // these coins from a defeated enemy's property 4.
               if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
                  Game.sprites.setRemoved(layer, index, true);
                  Inventory.addGold(10);
               }
            }
         } else if (type == 30 && action == 9) {
            // This is the effect handleHeroMove adds at the start of hero action 30. It follows
            // the hero and is removed as soon as the hero leaves that action.
            Game.sprites.setPosition(layer, index, Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getY(Game.heroLayer, Game.heroIndex));
            if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 30) {
               Game.sprites.setRemoved(layer, index, true);
            }
         } else if (type == 48 && action == 5) {
            // updateBoss3 places this sprite at the hero during its action 4; it hurts 8 once per
            // touch.
            if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
               if (Game.sprites.getProperty(layer, index, 5) == 0) {
                  World.hero.damage(0, 8);
                  Game.sprites.setProperty(layer, index, 5, 1);
               }
            } else {
               Game.sprites.setProperty(layer, index, 5, 0);
            }
         } else if (type == 73) {
            // marker that stays above an enemy while it keeps its action
            if (Game.sprites.getAction(1, Game.sprites.getFirstParam(layer, index)) == Game.sprites.getSecondParam(layer, index) && !Game.sprites.isRemoved(1, Game.sprites.getFirstParam(layer, index))) {
               // runSpriteAction adds this marker when an enemy is caught, with the enemy's index,
               // caught action and type as its three parameters, so it lives while the enemy stays
               // caught. Offsets from the owner's top and x are: types 69 and 61, 20 up and 10
               // across; type 68, 30 up and 5 across; type 29, 5 up and 5 across; all others, 10
               // up and 20 across. The across shift is positive when the owner faces direction 2.
               short ownerType = Game.sprites.getThirdParam(layer, index);
               byte ownerIndex = Game.sprites.getFirstParam(layer, index);
               int x = Game.sprites.getX(1, ownerIndex);
               int y = Game.sprites.getTop(1, ownerIndex) - 10;
               byte ownerDir = Game.sprites.getDirection(1, ownerIndex);
               if (ownerType != 69 && ownerType != 61) {
                  if (ownerType == 68) {
                     y -= 20;
                     if (ownerDir == 2) {
                        x += 5;
                     } else {
                        x -= 5;
                     }
                  } else if (ownerType == 29) {
                     y += 5;
                     if (ownerDir == 2) {
                        x += 5;
                     } else {
                        x -= 5;
                     }
                  } else if (ownerDir == 2) {
                     x += 20;
                  } else {
                     x -= 20;
                  }
               } else {
                  y -= 10;
                  if (ownerDir == 2) {
                     x += 10;
                  } else {
                     x -= 10;
                  }
               }

               Game.sprites.setPosition(layer, index, x, y);
            } else {
               Game.sprites.setRemoved(layer, index, true);
            }
         }
      } catch (Exception ex) {
         System.out.println("EFFECTMOVE:" + ex.toString());
      }

   }

   /**
    * Runs layer-0 sprites by type, returning right after the matching branch. It sets and clears
    * hero.blockIndex and Hero.targetRow, starts and ends rides on types 11, 28 and 70, links
    * type-55 switches to type-33 gates, and raises hero.savedPoint.
    */
   private void handleBackMove(int layer, int index) {
      try {
         int type = Game.sprites.getType(layer, index);
         byte action = Game.sprites.getAction(layer, index);
         if (type == 24) {
            // Type 24 in action 0 starts action 1 with a random direction, 2 or 3, when the hero
            // touches it. In action 1 it is removed once its x or y leaves the range 0 to
            // Camera.bounds[0][2] or [1][2].
            if (action == 0) {
               if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)2)) {
                  Game.sprites.setActionDirection(layer, index, (byte)1, (byte)(Math.abs(random.nextInt() % 2) + 2));
                  return;
               }

               return;
            }

            if (action == 1 && (Game.sprites.getX(layer, index) < 0 || Game.sprites.getX(layer, index) > Camera.bounds[0][2] || Game.sprites.getY(layer, index) < 0 || Game.sprites.getY(layer, index) > Camera.bounds[1][2])) {
               Game.sprites.setRemoved(layer, index, true);
               return;
            }

            return;
         }

         if (type == 10) {
            // Type 10 in action 0 switches to action 1 when its bottom is above the hero's and the
            // hero's x is within 80 pixels of its own, exclusive.
            if (action == 0) {
               if (Game.sprites.getBottom(layer, index) < Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) && Game.sprites.getX(Game.heroLayer, Game.heroIndex) > Game.sprites.getX(layer, index) - 80 && Game.sprites.getX(Game.heroLayer, Game.heroIndex) < Game.sprites.getX(layer, index) + 80) {
                  Game.sprites.setAction(layer, index, (byte)1);
                  return;
               }

               return;
            }

            if (action == 2) {
               // In action 2 it deals 15 on the first call of a contact and counts contact calls
               // in property 5. It is removed once its box top, measured from the camera's
               // vertical offset, passes Camera.bounds[1][1].
               if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)2)) {
                  if (Game.sprites.getProperty(layer, index, 5) == 0) {
                     World.hero.damage(0, 15);
                  }

                  Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
               } else {
                  Game.sprites.setProperty(layer, index, 5, 0);
               }

               if (Game.sprites.getY(layer, index) + Game.sprites.getBoxOffsetY(layer, index) - Camera.bounds[1][3] > Camera.bounds[1][1]) {
                  Game.sprites.setRemoved(layer, index, true);
                  return;
               }
            }

            return;
         }

         // The hero's box is widened by 10 pixels on each side, so the reaction starts just before
         // contact. In action 0, an overlap claims targetRow if it is free, sets hero.slot to this
         // layer and adds a type-66 marker with first parameter 1, twenty pixels above the body.
         // It also sets blockIndex so handleHeroMove keeps the hero out. Without the overlap, a
         // targetRow held by this sprite is released.
         if (type == 32) {
            int heroLeft = Game.sprites.getLeft(Game.heroLayer, Game.heroIndex) - 10;
            int heroTop = Game.sprites.getTop(Game.heroLayer, Game.heroIndex);
            int heroRight = Game.sprites.getRight(Game.heroLayer, Game.heroIndex) + 10;
            int heroBottom = Game.sprites.getBottom(Game.heroLayer, Game.heroIndex);
            int left = Game.sprites.getLeft(layer, index);
            int top = Game.sprites.getTop(layer, index);
            int right = Game.sprites.getRight(layer, index);
            int bottom = Game.sprites.getBottom(layer, index);
            if (Game.sprites.getAction(layer, index) == 0 && rectsOverlap(heroLeft, heroRight, heroTop, heroBottom, left, right, top, bottom)) {
               if (Hero.targetRow == -1) {
                  Hero.targetRow = index;
                  World.hero.slot = (byte)layer;
                  Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getBodyTop(layer, index) - 20, (short)66, (byte)5, (byte)3, (byte)1, (byte)index, (byte)0, (short)0);
               }

               World.hero.blockIndex = (byte)index;
               return;
            }

            if (Hero.targetRow == index) {
               Hero.targetRow = -1;
               return;
            }

            return;
         }

         // Type 33 blocks the hero like type 32 but claims no targetRow. It only blocks in action
         // 0, and a type-55 switch moves it between actions 0 and 2.
         if (type == 33) {
            int heroLeft = Game.sprites.getLeft(Game.heroLayer, Game.heroIndex) - 10;
            int heroTop = Game.sprites.getTop(Game.heroLayer, Game.heroIndex);
            int heroRight = Game.sprites.getRight(Game.heroLayer, Game.heroIndex) + 10;
            int heroBottom = Game.sprites.getBottom(Game.heroLayer, Game.heroIndex);
            int left = Game.sprites.getLeft(layer, index);
            int top = Game.sprites.getTop(layer, index);
            int right = Game.sprites.getRight(layer, index);
            int bottom = Game.sprites.getBottom(layer, index);
            if (Game.sprites.getAction(layer, index) == 0 && rectsOverlap(heroLeft, heroRight, heroTop, heroBottom, left, right, top, bottom)) {
               World.hero.blockIndex = (byte)index;
            }

            // A hero whose bottom is above this sprite's top, and who faces toward it from either
            // side, has this call's horizontal velocity taken back off its x.
            if ((Game.sprites.getLeft(Game.heroLayer, Game.heroIndex) < Game.sprites.getLeft(layer, index) && Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 3 || Game.sprites.getLeft(Game.heroLayer, Game.heroIndex) > Game.sprites.getLeft(layer, index) && Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 2) && Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) < Game.sprites.getTop(layer, index)) {
               Game.sprites.setPosition(Game.heroLayer, Game.heroIndex, Game.sprites.getX(Game.heroLayer, Game.heroIndex) - Game.sprites.getVelocityX(Game.heroLayer, Game.heroIndex), Game.sprites.getY(Game.heroLayer, Game.heroIndex));
               return;
            }

            return;
         }

         if (type == 50 || type == 51 || type == 52 || type == 53 || type == 54 || type == 56 || type == 57 || type == 62) {
            // On stage 12, a type-51 sprite with second parameter 10 is removed at once.
            if (Game.currentStage.getStageId() == 12 && type == 51 && Game.sprites.getSecondParam(layer, index) == 10) {
               Game.sprites.setRemoved(layer, index, true);
               return;
            }

            // Types 54, 56, 57 and 62 always use the prompt code below. Types 50 to 53 do
            // something only on the listed stages: in action 1 they reach the code that raises
            // savedPoint, and in any other action the prompt code.
            if (type != 50 && type != 51 && type != 52 && type != 53 || Game.currentStage.getStageId() == 12 || Game.currentStage.getStageId() == 53 || Game.currentStage.getStageId() == 32 || Game.currentStage.getStageId() == 22 || Game.currentStage.getStageId() == 65 || Game.currentStage.getStageId() == 67 || Game.currentStage.getStageId() == 65 || Game.currentStage.getStageId() == 79 || Game.currentStage.getStageId() == 83) {
               if (type != 50 && type != 51 && type != 52 && type != 53 || action != 1) {
                  if (Game.currentStage.getStageId() == 12 && Game.sprites.getSecondParam(layer, index) == 10) {
                     Game.sprites.setRemoved(layer, index, true);
                  }

                  // The prompt only applies while the hero is in action 0 or 1, with its bottom at
                  // most 10 pixels below this sprite's bottom. Otherwise a targetRow held by this
                  // sprite is released.
                  if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 0 && Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 1 || Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) > Game.sprites.getBottom(layer, index) + 10) {
                     if (Hero.targetRow == index) {
                        Hero.targetRow = -1;
                        return;
                     }

                     return;
                  }

                  // On touch, stage 3 plays sound scr4 once and stage 5 marks a type-54 sprite
                  // once, both through property 5. Then targetRow is claimed if free, with the
                  // same type-66 marker as type 32, placed 20 pixels above this sprite's box top.
                  if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)2)) {
                     if (Game.currentStage.getStageId() == 3 && Game.sprites.getProperty(layer, index, 5) == 0) {
                        World.level.sound.play("scr4");
                        Game.sprites.setProperty(layer, index, 5, 1);
                     }

                     if (Game.currentStage.getStageId() == 5 && Game.sprites.getProperty(layer, index, 5) == 0 && type == 54) {
                        Game.sprites.setProperty(layer, index, 5, 1);
                     }

                     if (Hero.targetRow == -1) {
                        Hero.targetRow = index;
                        World.hero.slot = (byte)layer;
                        Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index) + Game.sprites.getBoxOffsetY(layer, index) - 20, (short)66, (byte)5, (byte)3, (byte)1, (byte)index, (byte)0, (short)0);
                        return;
                     }

                     return;
                  }

                  if (Hero.targetRow == index) {
                     Hero.targetRow = -1;
                     return;
                  }

                  return;
               }

               // checkpoint reached
               if (Game.sprites.getFirstParam(layer, index) != 0 && Game.sprites.getFirstParam(layer, index) <= World.hero.level + 1) {
                  // This works once the hero's level plus 1 reaches the nonzero first parameter;
                  // for example, parameter 3 needs level 2 or higher. The sprite goes to action 0.
                  // If the second parameter is above savedPoint, savedPoint is raised to it,
                  // checkpointBonus is added, and text 67 plus that parameter is shown joined with
                  // text 78.
                  Game.sprites.setAction(layer, index, (byte)0);
                  if (World.hero.savedPoint < Game.sprites.getSecondParam(layer, index)) {
                     Hero.checkpointScore += Hero.checkpointBonus;
                     World.hero.savedPoint = Game.sprites.getSecondParam(layer, index);
                     World.hud.showMessage((byte)99, SmsShopScreen.concat(World.hud.texts[67 + Game.sprites.getSecondParam(layer, index)], World.hud.texts[78]));
                     return;
                  }
               }

               return;
            }

            return;
         }

         if (type == 55) {
            // On the first step this switch finds its linked type-33 gate. The link is the gate
            // whose third parameter equals this switch's first parameter, and the gate's index is
            // stored in property 6. The gate is searched in the layer named by hero.slot.
            if (Game.sprites.getProperty(layer, index, 5) == 0) {
               Game.sprites.setProperty(layer, index, 5, 1);

               for(int i = 0; i < Game.sprites.spriteIds[World.hero.slot].length; ++i) {
                  if (Game.sprites.getType(World.hero.slot, i) == 33 && Game.sprites.getFirstParam(layer, index) == Game.sprites.getThirdParam(World.hero.slot, i)) {
                     Game.sprites.setProperty(layer, index, 6, i);
                     break;
                  }
               }
            }

            // Without the hero on it, the switch stays pressed only while a live enemy of type 61,
            // 63, 64, 65, 68 or 69 overlaps it. Once released, it clears property 8; coming from
            // action 0, it goes to action 1 and puts its gate into action 0, the state in which
            // type 33 blocks.
            if (!Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)2)) {
               boolean pressed = false;

               for(int i = 0; i < Game.sprites.spriteIds[1].length; ++i) {
                  int enemyType = Game.sprites.getType(1, i);
                  if (!Game.sprites.isRemoved(1, i) && (enemyType == 61 || enemyType == 63 || enemyType == 64 || enemyType == 65 || enemyType == 68 || enemyType == 69) && Game.sprites.collides(layer, index, (byte)2, 1, i, (byte)2)) {
                     pressed = true;
                     break;
                  }
               }

               if (!pressed) {
                  Game.sprites.setProperty(layer, index, 8, 0);
                  if (action == 0) {
                     Game.sprites.setAction(layer, index, (byte)1);
                     Game.sprites.setAction(World.hero.slot, Game.sprites.getProperty(layer, index, 6), (byte)0);
                     return;
                  }

                  return;
               }
            }

            // On stage 4, the first press while property 7 is 0 only sets action 0 and marks
            // properties 7 and 8, returning before the gate is touched. Later presses pass on to
            // the code below.
            if (Game.currentStage.getStageId() == 4 && (Game.currentStage.getStageId() != 4 || Game.sprites.getProperty(layer, index, 7) == 0)) {
               Game.sprites.setAction(layer, index, (byte)0);
               if (Game.sprites.getProperty(layer, index, 8) == 0 && Game.sprites.getProperty(layer, index, 7) == 0) {
                  Game.sprites.setProperty(layer, index, 8, 1);
                  Game.sprites.setProperty(layer, index, 7, 1);
                  return;
               }

               return;
            }

            // A press coming from action 1 returns the switch to action 0 and puts the gate into
            // action 2, in which type 33 no longer sets blockIndex.
            if (action == 1) {
               Game.sprites.setAction(layer, index, (byte)0);
               Game.sprites.setAction(World.hero.slot, Game.sprites.getProperty(layer, index, 6), (byte)2);
               return;
            }

            return;
         }

         if (type == 12) {
            // Type 12 changes from action 0 to 1 when the hero touches it, and does nothing more
            // here.
            if (action == 0 && Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)2)) {
               Game.sprites.setAction(layer, index, (byte)1);
               return;
            }

            return;
         }

         // Types 11, 28 and 70 can be ridden. Property 5 is 0 while they can be boarded. After the
         // hero leaves with actionRequest 1, the property counts calls and resets once it passes
         // 10, so boarding is blocked for ten calls.
         if (type != 11 && type != 28 && type != 70) {
            return;
         }

         if (Game.sprites.getProperty(layer, index, 5) == 0) {
            if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)2)) {
               // Boarding uses the same rule as type 21, but with getBottom and getTop instead of
               // the body edges. A landing hero is placed 3 pixels lower than a flush fit.
               if (World.hero.ridingIndex == -1 && (Game.sprites.getVelocityY(Game.heroLayer, Game.heroIndex) > 0 && Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) <= Game.sprites.getTop(layer, index) + 10 || Game.sprites.getVelocityY(Game.heroLayer, Game.heroIndex) == 0 && Game.sprites.getBottom(Game.heroLayer, Game.heroIndex) + 10 <= Game.sprites.getTop(layer, index))) {
                  World.hero.ridingIndex = index;
                  World.hero.slot = (byte)layer;
                  if (Game.sprites.getVelocityY(Game.heroLayer, Game.heroIndex) > 0) {
                     Game.sprites.setAction(Game.heroLayer, Game.heroIndex, (byte)7);
                     Game.sprites.setPosition(Game.heroLayer, Game.heroIndex, Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getBodyTop(layer, index) - Game.sprites.getBoxHeight(Game.heroLayer, Game.heroIndex) - Game.sprites.getBoxOffsetY(Game.heroLayer, Game.heroIndex) + 3);
                  }
               }

               // actionRequest 1 while touching ends the ride: the hero goes to action 6, the
               // request is consumed by setting it to -1, and property 5 starts the ten-call
               // pause.
               if (Hero.actionRequest == 1) {
                  Game.sprites.setProperty(layer, index, 5, 1);
                  Game.sprites.setAction(Game.heroLayer, Game.heroIndex, (byte)6);
                  World.hero.ridingIndex = -1;
                  Hero.actionRequest = -1;
                  return;
               }

               return;
            }

            // Losing contact ends the ride. Physics.move is run for the hero here, since
            // handleHeroMove skips it while ridingIndex is set.
            if (World.hero.ridingIndex == index) {
               World.hero.ridingIndex = -1;
               Physics.move(Game.heroLayer, Game.heroIndex);
               return;
            }

            return;
         }

         // During the pause, a hero still marked as riding this sprite is moved once and released.
         if (World.hero.ridingIndex == index) {
            Physics.move(Game.heroLayer, Game.heroIndex);
            World.hero.ridingIndex = -1;
         }

         Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
         if (Game.sprites.getProperty(layer, index, 5) <= 10) {
            return;
         }

         Game.sprites.setProperty(layer, index, 5, 0);
      } catch (Exception ex) {
         System.out.println("backMove:" + ex.toString());
      }

   }

   // fills the path slots with the nearest enemies on the captured enemy's row, left or right
   private void computePath() {
      // Candidates are scanned by sprite index, not by position: leftIndex walks down from
      // capturedIndex - 1 and rightIndex up from capturedIndex + 1. Each stops at the first live
      // enemy of the listed types whose bottom is within 4 pixels of the captive's. Each slot
      // takes the found candidate that is closer in x and moves that side's cursor past it. When
      // neither side finds one, the method returns and later slots stay -1.
      int capturedX = Game.sprites.getX(1, Hero.capturedIndex);
      int capturedBottom = Game.sprites.getBottom(1, Hero.capturedIndex);
      int leftIndex = Hero.capturedIndex - 1;
      int rightIndex = Hero.capturedIndex + 1;
      // pathIndex stays -1 unless at least one slot is filled.
      this.pathIndex = -1;

      for(int slot = 0; slot < 5; ++slot) {
         this.pathSlots[slot] = -1;
      }

      for(int slot = 0; slot < 5; ++slot) {
         if (this.pathSlots[slot] == -1) {
            if (leftIndex != -1) {
               for(int i = leftIndex; i >= 0; --i) {
                  int type;
                  if (i != Hero.capturedIndex && !Game.sprites.isRemoved(1, i) && ((type = Game.sprites.getType(1, i)) == 29 || type == 61 || type == 63 || type == 64 || type == 65 || type == 68 || type == 68 || type == 69) && Game.sprites.getBottom(1, i) + 5 > capturedBottom && Game.sprites.getBottom(1, i) - 5 < capturedBottom) {
                     leftIndex = i;
                     break;
                  }

                  // Reaching index 0 without a match marks the left side as exhausted; the right
                  // scan does the same at the array's last index.
                  if (i == 0) {
                     leftIndex = -1;
                  }
               }
            }

            if (rightIndex != -1) {
               for(int i = rightIndex; i < Game.sprites.spriteIds[1].length; ++i) {
                  int type;
                  if (i != Hero.capturedIndex && !Game.sprites.isRemoved(1, i) && ((type = Game.sprites.getType(1, i)) == 29 || type == 61 || type == 63 || type == 64 || type == 65 || type == 68 || type == 68 || type == 69) && Game.sprites.getBottom(1, i) + 5 > capturedBottom && Game.sprites.getBottom(1, i) - 5 < capturedBottom) {
                     rightIndex = i;
                     break;
                  }

                  if (i == Game.sprites.spriteIds[1].length - 1) {
                     rightIndex = -1;
                  }
               }
            }

            if (rightIndex > Game.sprites.spriteIds[1].length - 1) {
               rightIndex = -1;
            }

            // A distance of -1 marks a side with no candidate, and the four cases below choose
            // from the two distances.
            int leftDistance;
            if (leftIndex >= 0) {
               leftDistance = capturedX - Game.sprites.getX(1, leftIndex);
            } else {
               leftDistance = -1;
            }

            int rightDistance;
            if (rightIndex >= 0) {
               rightDistance = Game.sprites.getX(1, rightIndex) - capturedX;
            } else {
               rightDistance = -1;
            }

            if (leftDistance == -1 && rightDistance == -1) {
               return;
            }

            if (leftDistance != -1 && rightDistance == -1) {
               this.pathSlots[slot] = leftIndex;
               this.pathIndex = 0;
               --leftIndex;
            } else if (rightDistance != -1 && leftDistance == -1) {
               this.pathSlots[slot] = rightIndex;
               this.pathIndex = 0;
               ++rightIndex;
            } else if (leftDistance < rightDistance) {
               this.pathSlots[slot] = leftIndex;
               this.pathIndex = 0;
               --leftIndex;
            } else if (rightDistance < leftDistance) {
               this.pathSlots[slot] = rightIndex;
               this.pathIndex = 0;
               ++rightIndex;
            }
         }
      }

   }

   /**
    * Updates boss 1. It stores its index in Hero.bossIndex, and when it is in action 10 while the
    * hero is not in action 22, it plays bossend and adds bossBonus once, latched by property 13.
    * It tests the beam in actions 5 and 6, picks an attack every 160 calls in actions 0 and 1, and
    * handles body contact in both directions.
    */
   private void updateBoss1(int layer, int index) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         Hero.bossIndex = index;
         if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 22 && action == 10 && Game.sprites.getProperty(layer, index, 13) == 0) {
            World.level.sound.play("bossend");
            Hero.bossScore += Hero.bossBonus;
            Game.sprites.setProperty(layer, index, 13, 1);
         }

         if (action != 0 && action != 1) {
            if (action == 5 || action == 6) {
               // beam attack: the hit area depends on the current frame
               int frameId = Game.sprites.getFrameId(layer, index);
               byte dir = Game.sprites.getDirection(layer, index);
               // Frames 26 and 36 give a 12-pixel-high beam, and frames 27 and 37 a 14-pixel one;
               // in each pair the first frame's beam sits 30 pixels higher. Any other frame zeroes
               // the box.
               if (frameId != 26 && frameId != 36) {
                  if (frameId != 27 && frameId != 37) {
                     this.beamX = 0;
                     this.beamY = 0;
                     this.beamWidth = 0;
                     this.beamHeight = 0;
                     this.beamState = -1;
                  } else {
                     this.beamHeight = 14;
                     if (frameId == 27) {
                        this.beamY = Game.sprites.getY(layer, index) - Camera.bounds[1][3] - 58;
                     } else {
                        this.beamY = Game.sprites.getY(layer, index) - Camera.bounds[1][3] - 28;
                     }

                     // Facing 2, the beam runs from the screen's left edge to 56 pixels left of
                     // the boss: a boss at screen x 200 gives x 0 and width 144. Facing 3, it
                     // starts 55 pixels right of the boss and reaches Camera.bounds[0][1]. A
                     // negative width makes it span the whole screen width.
                     if (dir == 2) {
                        this.beamX = Game.sprites.getX(layer, index) - Camera.bounds[0][3] - 56;
                        this.beamWidth = this.beamX;
                        this.beamX = 0;
                        if (this.beamWidth < 0) {
                           this.beamWidth = Camera.bounds[0][1];
                        }
                     } else {
                        this.beamX = Game.sprites.getX(layer, index) - Camera.bounds[0][3] + 55;
                        this.beamWidth = Camera.bounds[0][1] - this.beamX;
                        if (this.beamWidth < 0) {
                           this.beamX = 0;
                           this.beamWidth = Camera.bounds[0][1];
                        }
                     }

                     this.beamState = 1;
                  }
               } else {
                  this.beamHeight = 12;
                  if (frameId == 26) {
                     this.beamY = Game.sprites.getY(layer, index) - Camera.bounds[1][3] - 57;
                  } else {
                     this.beamY = Game.sprites.getY(layer, index) - Camera.bounds[1][3] - 27;
                  }

                  if (dir == 2) {
                     this.beamX = Game.sprites.getX(layer, index) - Camera.bounds[0][3] - 56;
                     this.beamWidth = this.beamX;
                     // For frames 26 and 36, a width beyond the screen width is also cut back to
                     // it.
                     if (this.beamWidth < 0 || this.beamWidth > Camera.bounds[0][1]) {
                        this.beamWidth = Camera.bounds[0][1];
                     }

                     this.beamX = 0;
                  } else {
                     this.beamX = Game.sprites.getX(layer, index) - Camera.bounds[0][3] + 55;
                     this.beamWidth = Camera.bounds[0][1] - this.beamX;
                     if (this.beamWidth < 0) {
                        this.beamX = 0;
                        this.beamWidth = Camera.bounds[0][1];
                     }
                  }

                  this.beamState = 0;
               }

               // The hero is hit only on beam frames, and only when its box overlaps the beam
               // moved back into world coordinates. Property 6 counts overlapping calls, and
               // damage(1, 20) with sparks happens only on the first, so staying in the beam hurts
               // once until the hero leaves it.
               if (frameId != 26 && frameId != 36 && frameId != 27 && frameId != 37 || !rectsOverlap(Game.sprites.getLeft(Game.heroLayer, Game.heroIndex), Game.sprites.getRight(Game.heroLayer, Game.heroIndex), Game.sprites.getTop(Game.heroLayer, Game.heroIndex), Game.sprites.getBottom(Game.heroLayer, Game.heroIndex), this.beamX + Camera.bounds[0][3], this.beamX + this.beamWidth + Camera.bounds[0][3], this.beamY + Camera.bounds[1][3], this.beamY + this.beamHeight + Camera.bounds[1][3])) {
                  Game.sprites.setProperty(layer, index, 6, 0);
               } else {
                  if (Game.sprites.getProperty(layer, index, 6) == 0) {
                     World.hero.damage(1, 20);
                     addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
                  }

                  Game.sprites.setProperty(layer, index, 6, Game.sprites.getProperty(layer, index, 6) + 1);
               }
            }
         } else {
            // In actions 0 and 1, property 5 counts calls; at 160 it picks the next action facing
            // the hero and resets. Within 60 pixels, nextInt() % 100 <= 70 picks 7 about 85% of
            // the time, since every negative remainder passes, and 4 otherwise. Within 100 pixels,
            // >= 50 picks 7 about 25% of the time. Farther away, nextInt() % 10 < 5 picks 5 about
            // 75% of the time and 6 otherwise.
            Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
            int bossX = Game.sprites.getX(layer, index);
            int heroX;
            int faceDir;
            if ((heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex)) < bossX) {
               faceDir = 2;
            } else {
               faceDir = 3;
            }

            if (Game.sprites.getProperty(layer, index, 5) >= 160) {
               if (heroX > bossX - 60 && heroX < bossX + 60) {
                  if (random.nextInt() % 100 <= 70) {
                     Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  } else {
                     Game.sprites.setActionDirection(layer, index, (byte)4, (byte)faceDir);
                  }
               } else if (heroX > bossX - 100 && heroX < bossX + 100) {
                  if (random.nextInt() % 100 >= 50) {
                     Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  } else {
                     Game.sprites.setActionDirection(layer, index, (byte)4, (byte)faceDir);
                  }
               } else if (random.nextInt() % 10 < 5) {
                  Game.sprites.setActionDirection(layer, index, (byte)5, (byte)faceDir);
               } else {
                  Game.sprites.setActionDirection(layer, index, (byte)6, (byte)faceDir);
               }

               Game.sprites.setProperty(layer, index, 5, 0);
            }
         }

         // Body contact calls damage(1, 15) when property 9 is 0. While the contact lasts,
         // property 9 flips every call, so a long touch hurts every other call. Property 9 is not
         // cleared when contact ends.
         if (Game.sprites.collides(layer, index, (byte)1, Game.heroLayer, Game.heroIndex, (byte)2)) {
            if (Game.sprites.getProperty(layer, index, 9) == 0) {
               World.hero.damage(1, 15);
               Game.sprites.setProperty(layer, index, 9, 1);
            } else {
               Game.sprites.setProperty(layer, index, 9, 0);
            }
         }

         // A hero hit is handled only on the first call of a contact, with property 7 counting
         // contact calls. If the boss is outside actions 4, 5, 6 and 11 to 16 and the hero is in
         // action 2, the boss goes to action 8. Otherwise, if the boss is also outside action 8,
         // 70% of hits give action 7 with effect 49 and no damage. The rest deal damage.
         if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)1, layer, index, (byte)2)) {
            World.hero.refreshStatus();
            if (Game.sprites.getProperty(layer, index, 7) == 0) {
               int faceDir;
               if (Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 2) {
                  faceDir = 3;
               } else {
                  faceDir = 2;
               }

               if (action != 4 && action != 5 && action != 6 && action != 15 && action != 16 && action != 11 && action != 12 && action != 13 && action != 14 && Game.sprites.getAction(Game.heroLayer, Game.heroIndex) == 2) {
                  Game.sprites.setActionDirection(layer, index, (byte)8, (byte)faceDir);
               } else if (action != 8 && action != 4 && action != 5 && action != 6 && action != 15 && action != 16 && action != 11 && action != 12 && action != 13 && action != 14 && Math.abs(random.nextInt() % 100) < 70) {
                  Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  addHitEffect(layer, index, (short)49, (byte)0);
               } else {
                  // critical is 1 about 30% of the time and adds a random 0 to power - 1; a power
                  // of 20 deals 20 plain, or 20 to 39 critical. A power of 0 makes the remainder
                  // throw, and the catch below prints it. applyBossHit then plays death action 10
                  // or the hurt action.
                  int critical = Math.abs(random.nextInt() % 100) < 70 ? 0 : 1;
                  int damage = critical == 0 ? World.hero.getAttackPower() : World.hero.getAttackPower() + Math.abs(random.nextInt() % World.hero.getAttackPower());
                  Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 0) - damage);
                  World.showDamage((short)damage, Game.sprites.getX(layer, index) - Camera.bounds[0][3], Game.sprites.getTop(layer, index) - Camera.bounds[1][3], critical);
                  applyBossHit(layer, index, 4, 5, 6, -1, -1, -1, -1, 2, 10, faceDir);
               }
            }

            Game.sprites.setProperty(layer, index, 7, Game.sprites.getProperty(layer, index, 7) + 1);
            return;
         }

         Game.sprites.setProperty(layer, index, 7, 0);
      } catch (Exception ex) {
         System.out.println("Boss1AI:" + ex.toString());
      }

   }

   /**
    * Finishes a hit on a boss. With health (property 0) at or below 0, it records stat 9 for the
    * type and plays deathAction facing direction. Otherwise it plays action 2, unless the boss is
    * in imageLeft, action 5 or attackLeft, and adds sparks.
    */
   private static void applyBossHit(int layer, int index, int imageLeft, int imageRight, int attackLeft, int attackRight, int skillLeft, int skillRight, int skill2Left, int skill2Right, int deathAction, int direction) {
      byte action = Game.sprites.getAction(layer, index);
      if (Game.sprites.getProperty(layer, index, 0) <= 0) {
         World.hero.addStat(9, Game.sprites.getType(layer, index), 1);
         if (action != -1 && action != -1 && action != -1 && action != -1) {
            Game.sprites.setActionDirection(layer, index, (byte)deathAction, (byte)direction);
         }
      } else {
         if (action != imageLeft && action != 5 && action != attackLeft && action != -1 && action != imageLeft && action != 5 && action != attackLeft) {
            Game.sprites.setActionDirection(layer, index, (byte)2, (byte)direction);
         }

         addHitEffect(layer, index, (short)45, (byte)0);
      }

   }

   /**
    * Chooses boss 1's next action from its current action and the hero's distance, with faceDir
    * pointing toward the hero. Every path returns false, except an exception, which is printed and
    * returns true.
    */
   public static boolean finishBoss1Action(int layer, int index) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         int bossX = Game.sprites.getX(layer, index);
         int heroX;
         int faceDir;
         if ((heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex)) < bossX) {
            faceDir = 2;
         } else {
            faceDir = 3;
         }

         // Actions 15 and 3 without health go to 10, action 10 is kept, and actions 11 to 13
         // settle into 13.
         if ((action == 15 || action == 3) && Game.sprites.getProperty(layer, index, 0) <= 0) {
            Game.sprites.setAction(layer, index, (byte)10);
            return false;
         }

         if (action == 10) {
            return false;
         }

         if (action == 11 || action == 12 || action == 13) {
            Game.sprites.setAction(layer, index, (byte)13);
            return false;
         }

         // After action 7 the distance rule of updateBoss1 applies, except that the middle band
         // uses <= 50, which picks 7 about 75% of the time.
         if (action == 7) {
            if (heroX > bossX - 60 && heroX < bossX + 60) {
               if (random.nextInt() % 100 <= 70) {
                  Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  return false;
               }

               Game.sprites.setActionDirection(layer, index, (byte)4, (byte)faceDir);
               return false;
            }

            if (heroX > bossX - 100 && heroX < bossX + 100) {
               if (random.nextInt() % 100 <= 50) {
                  Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  return false;
               }

               Game.sprites.setActionDirection(layer, index, (byte)4, (byte)faceDir);
               return false;
            }

            if (random.nextInt() % 10 < 5) {
               Game.sprites.setActionDirection(layer, index, (byte)5, (byte)faceDir);
               return false;
            }

            Game.sprites.setActionDirection(layer, index, (byte)6, (byte)faceDir);
            return false;
         }

         // After action 2, the remainder <= 10 test, which every negative remainder passes, sends
         // the boss to action 4 about 55% of the time and to idle 0 otherwise.
         if (action == 2) {
            if (random.nextInt() % 100 <= 10) {
               Game.sprites.setActionDirection(layer, index, (byte)4, (byte)faceDir);
               return false;
            }

            Game.sprites.setActionDirection(layer, index, (byte)0, (byte)faceDir);
            return false;
         }

         if (action == 15) {
            Game.sprites.setAction(layer, index, (byte)16);
         }

         // Other actions walk toward a hero more than 150 pixels away, and use and save action 9
         // when the hero is within 30. Otherwise the boss idles about 15% of the time (remainder
         // above 70) and walks the rest.
         if (heroX < bossX - 150 || heroX > bossX + 150) {
            Game.sprites.setActionDirection(layer, index, (byte)1, (byte)faceDir);
            return false;
         }

         if (heroX > bossX - 30 && heroX < bossX + 30) {
            Game.sprites.setActionDirection(layer, index, (byte)9, (byte)faceDir);
            Game.sprites.setSavedAction(layer, index, (byte)9);
            return false;
         }

         if (random.nextInt() % 100 > 70) {
            Game.sprites.setActionDirection(layer, index, (byte)0, (byte)faceDir);
            return false;
         }

         Game.sprites.setActionDirection(layer, index, (byte)1, (byte)faceDir);
         return false;
      } catch (Exception ex) {
         System.out.println("Boss1ActionFinish:" + ex.toString());
         return true;
      }
   }

   /**
    * Updates boss 2. It stores its index and plays bossend once in action 14. It resolves a
    * finished boss event through property 8, fires shots on frame 12 tick 2 of actions 3, 5 and 7,
    * turns at walls while idle or walking, and picks an attack every 160 calls. Its health falls
    * only through the event phases, not through hero hits.
    */
   private void updateBoss2(int layer, int index) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         Hero.bossIndex = index;
         if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 22 && action == 14 && Game.sprites.getProperty(layer, index, 13) == 0) {
            World.level.sound.play("bossend");
            Hero.bossScore += Hero.bossBonus;
            Game.sprites.setProperty(layer, index, 13, 1);
         }

         // Property 8, set when a returned shot opens the boss event, makes each call wait until
         // bossEventState is back to -1. Then the event flag and the hit count are cleared, and
         // bossRound is checked against the phase goal.
         if (Game.sprites.getProperty(layer, index, 8) != 0) {
            if (Hero.bossEventState == -1) {
               Game.sprites.setProperty(layer, index, 8, 0);
               Game.sprites.setProperty(layer, index, 6, 0);
               // Phase 0 needs round 4, phase 1 round 6 and phase 2 round 8. Round 8 ends the
               // fight with health 0, stat 9 and action 8. Otherwise health becomes two thirds of
               // property 1 in phase 0 or one third in phase 1, so 900 gives 600 and then 300; the
               // phase advances and the round count restarts. Missing the goal sends the boss to
               // action 7.
               if (Hero.bossPhase == 0 && Hero.bossRound == 4 || Hero.bossPhase == 1 && Hero.bossRound == 6 || Hero.bossPhase == 2 && Hero.bossRound == 8) {
                  if (Hero.bossRound == 8) {
                     Game.sprites.setProperty(layer, index, 0, 0);
                     World.hero.addStat(9, Game.sprites.getType(layer, index), 1);
                     Game.sprites.setAction(layer, index, (byte)8);
                  } else {
                     if (Hero.bossPhase == 0) {
                        Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 1) / 3 << 1);
                     } else if (Hero.bossPhase == 1) {
                        Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 1) / 3);
                     }

                     ++Hero.bossPhase;
                     Hero.bossRound = 0;
                     Game.sprites.setAction(layer, index, (byte)2);
                  }
               } else {
                  Game.sprites.setAction(layer, index, (byte)7);
               }
            }
         } else {
            int frameId = Game.sprites.getFrameId(layer, index);
            int tick = Game.sprites.getFrameTick(layer, index);
            byte dir = Game.sprites.getDirection(layer, index);
            int x = Game.sprites.getX(layer, index);
            if (action != 0 && action != 1) {
               if (action == 3) {
                  // Action 3 fires a type-47 action-10 shot 25 pixels ahead and 30 up, carrying
                  // the boss index. Action 5 fires an action-12 shot the same way. Both fire only
                  // on frame 12 at tick 2, so once per pass through that frame.
                  if (frameId == 12 && tick == 2) {
                     if (dir == 2) {
                        x -= 25;
                     } else {
                        x += 25;
                     }

                     int y = Game.sprites.getY(layer, index) - 30;
                     Game.sprites.addSprite(4, x, y, (short)47, (byte)10, dir, (byte)index, (byte)0, (byte)0, (short)0);
                  }
               } else if (action == 5) {
                  if (frameId == 12 && tick == 2) {
                     if (dir == 2) {
                        x -= 25;
                     } else {
                        x += 25;
                     }

                     int y = Game.sprites.getY(layer, index) - 30;
                     Game.sprites.addSprite(4, x, y, (short)47, (byte)12, dir, (byte)index, (byte)0, (byte)0, (short)0);
                  }
               } else if (action == 7) {
                  // Action 7 adds a type-35 sprite at its own height the same way. It also hurts
                  // the hero 15 once per touch through property 9, which resets on separation.
                  if (frameId == 12 && tick == 2) {
                     if (dir == 2) {
                        x -= 25;
                     } else {
                        x += 25;
                     }

                     int y = Game.sprites.getY(layer, index);
                     Game.sprites.addSprite(4, x, y, (short)35, (byte)0, dir, (byte)0, (byte)0, (byte)0, (short)0);
                  }

                  if (Game.sprites.collides(layer, index, (byte)1, Game.heroLayer, Game.heroIndex, (byte)2)) {
                     if (Game.sprites.getProperty(layer, index, 9) == 0) {
                        World.hero.damage(0, 15);
                        addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
                     }

                     Game.sprites.setProperty(layer, index, 9, Game.sprites.getProperty(layer, index, 9) + 1);
                  } else {
                     Game.sprites.setProperty(layer, index, 9, 0);
                  }
               }
            } else if (dir == 2 && (Physics.isBlocked(Game.sprites.getLeft(layer, index), Game.sprites.getTop(layer, index), 4) || Game.sprites.getLeft(layer, index) <= 0)) {
               // In actions 0 and 1, a wall or the level edge ahead turns the boss and stops its
               // horizontal motion for that call. Otherwise property 5 counts toward the next
               // choice.
               Game.sprites.setDirection(layer, index, (byte)3);
               Game.sprites.setVelocityX(layer, index, (byte)0);
            } else if (dir == 3 && (Physics.isBlocked(Game.sprites.getRight(layer, index), Game.sprites.getTop(layer, index), 8) || Game.sprites.getRight(layer, index) >= Camera.bounds[0][2])) {
               Game.sprites.setDirection(layer, index, (byte)2);
               Game.sprites.setVelocityX(layer, index, (byte)0);
            } else {
               Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
               int bossX = Game.sprites.getX(layer, index);
               int heroX;
               int faceDir;
               if ((heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex)) < bossX) {
                  faceDir = 2;
               } else {
                  faceDir = 3;
               }

               // At 160, a hero within 100 pixels gets action 3 and one within 150 gets action 7.
               // Farther away, about a quarter of the time (remainder >= 50) the boss jumps to 70
               // pixels from the hero, on the side it was on, and uses action 7; otherwise it
               // walks.
               if (Game.sprites.getProperty(layer, index, 5) >= 160) {
                  if (heroX > bossX - 100 && heroX < bossX + 100) {
                     if (random.nextInt() % 100 <= 40) {
                        Game.sprites.setActionDirection(layer, index, (byte)3, (byte)faceDir);
                     } else {
                        Game.sprites.setActionDirection(layer, index, (byte)3, (byte)faceDir);
                     }
                  } else if (heroX > bossX - 150 && heroX < bossX + 150) {
                     Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  } else if (random.nextInt() % 100 >= 50) {
                     if (faceDir == 2) {
                        Game.sprites.setPosition(layer, index, Game.sprites.getX(Game.heroLayer, Game.heroIndex) + 70, Game.sprites.getY(layer, index));
                     } else {
                        Game.sprites.setPosition(layer, index, Game.sprites.getX(Game.heroLayer, Game.heroIndex) - 70, Game.sprites.getY(layer, index));
                     }

                     Game.sprites.setActionDirection(layer, index, (byte)7, (byte)faceDir);
                  } else {
                     Game.sprites.setActionDirection(layer, index, (byte)1, (byte)faceDir);
                  }

                  Game.sprites.setProperty(layer, index, 5, 0);
               }
            }
         }

         // On the first call of a hero hit in the listed actions, onHeroHit adds MP and
         // applyBossHit plays hurt action 2. Once the event has set health to 0, it plays death
         // action 14 instead. Health itself is not changed here.
         if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)1, layer, index, (byte)2)) {
            if (Game.sprites.getProperty(layer, index, 7) == 0) {
               int faceDir;
               if (Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 2) {
                  faceDir = 3;
               } else {
                  faceDir = 2;
               }

               if (action == 0 || action == 1 || action == 2 || action == 3 || action == 9 || action == 5 || action == 7 || action == 4 || action == 6) {
                  if (Math.abs(random.nextInt() % 100) < 70) {
                     World.hero.getAttackPower();
                  } else {
                     World.hero.getAttackPower();
                     Math.abs(random.nextInt() % World.hero.getAttackPower());
                  }

                  onHeroHit();
                  applyBossHit(layer, index, 3, 5, 7, -1, -1, -1, -1, 2, 14, faceDir);
               }
            }

            Game.sprites.setProperty(layer, index, 7, Game.sprites.getProperty(layer, index, 7) + 1);
            return;
         }

         Game.sprites.setProperty(layer, index, 7, 0);
      } catch (Exception ex) {
         System.out.println("Boss2AI:" + ex.toString());
      }

   }

   /**
    * Chooses boss 2's next action. Action 8 leads to 14, and 3 and 5 lead to their second stages 4
    * and 6. Actions 9, 4 and 6 are kept, as is any action while property 8 holds a boss event.
    */
   public static void finishBoss2Action(int layer, int index) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         int bossX = Game.sprites.getX(layer, index);
         int heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex);
         if (action == 8) {
            Game.sprites.setAction(layer, index, (byte)14);
            return;
         }

         if (action == 9) {
            return;
         }

         if (action == 3) {
            Game.sprites.setAction(layer, index, (byte)4);
            return;
         }

         if (action == 5) {
            Game.sprites.setAction(layer, index, (byte)6);
            return;
         }

         if (action == 4 || action == 6) {
            return;
         }

         // After action 2, a hero within 150 pixels gets action 7; otherwise nothing changes.
         if (action == 2) {
            if (heroX > bossX - 150 && heroX < bossX + 150) {
               Game.sprites.setAction(layer, index, (byte)7);
               return;
            }

            if (heroX > bossX - 100 && heroX < bossX + 100) {
               if (random.nextInt() % 100 <= 40) {
                  Game.sprites.setAction(layer, index, (byte)5);
                  return;
               }

               Game.sprites.setAction(layer, index, (byte)3);
               return;
            }

            return;
         }

         if (Game.sprites.getProperty(layer, index, 8) != 0) {
            return;
         }

         // Within 60 pixels the boss keeps walking in its current direction. Beyond that it idles
         // about 15% of the time and otherwise walks toward the hero, which also overrides the
         // far-range choice just above.
         int faceDir;
         if (heroX < bossX) {
            faceDir = 2;
         } else {
            faceDir = 3;
         }

         if (heroX < bossX - 150 || heroX > bossX + 150) {
            Game.sprites.setActionDirection(layer, index, (byte)1, (byte)faceDir);
         }

         if (heroX > bossX - 60 && heroX < bossX + 60) {
            Game.sprites.setActionDirection(layer, index, (byte)1, Game.sprites.getDirection(layer, index));
            return;
         }

         if (random.nextInt() % 100 > 70) {
            Game.sprites.setActionDirection(layer, index, (byte)0, (byte)faceDir);
            return;
         }

         Game.sprites.setActionDirection(layer, index, (byte)1, (byte)faceDir);
      } catch (Exception ex) {
         System.out.println("Boss2ActionFinish:" + ex.toString());
      }

   }

   /**
    * Updates boss 3, which handleEnemyMove only calls while bossActive. It plays bossend once when
    * health runs out while the hero is not in action 22, and caps health on stage 11. It picks
    * attacks from idle with two timers, hurts the hero in actions 2 and 3, spawns sprites from
    * actions 2, 3 and 4, and takes hero hits without changing its action.
    */
   private void updateBoss3(int layer, int index) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         Hero.bossIndex = index;
         if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 22 && Game.sprites.getProperty(layer, index, 0) <= 0 && Game.sprites.getProperty(layer, index, 13) == 0) {
            World.level.sound.play("bossend");
            Hero.bossScore += Hero.bossBonus;
            Game.sprites.setProperty(layer, index, 13, 1);
         }

         // This runs at most once per boss, since property 1 is 1500 afterwards; maximum and
         // current health are both set to 1500.
         if (Game.currentStage.getStageId() == 11 && Game.sprites.getProperty(layer, index, 1) > 1500) {
            Game.sprites.setProperty(layer, index, 1, 1500);
            Game.sprites.setProperty(layer, index, 0, 1500);
         }

         // Both counters only run in idle action 0. Every 160 calls the hero's x picks the attack:
         // between bossX - 60 and bossX - 20 gives action 2, at or right of bossX - 20 gives 4,
         // between bossX - 100 and bossX - 60 gives 3, and farther left gives nothing. Property 14
         // forces action 4 every 205 idle calls regardless.
         if (action == 0) {
            Game.sprites.setProperty(layer, index, 5, Game.sprites.getProperty(layer, index, 5) + 1);
            Game.sprites.setProperty(layer, index, 14, Game.sprites.getProperty(layer, index, 14) + 1);
            if (Game.sprites.getProperty(layer, index, 5) >= 160) {
               Game.sprites.setProperty(layer, index, 5, 0);
               int bossX = Game.sprites.getX(layer, index);
               int heroX;
               if ((heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex)) > bossX - 60) {
                  if (heroX < bossX - 20) {
                     Game.sprites.setAction(layer, index, (byte)2);
                  } else {
                     Game.sprites.setAction(layer, index, (byte)4);
                  }
               } else if (heroX > bossX - 100) {
                  Game.sprites.setAction(layer, index, (byte)3);
               }
            }

            if (Game.sprites.getProperty(layer, index, 14) >= 205) {
               Game.sprites.setAction(layer, index, (byte)4);
               Game.sprites.setProperty(layer, index, 14, 0);
            }
         } else if (action == 2) {
            // Contact during action 2 hurts 20 once per touch, counted in property 6. On key
            // frames, a type-34 sprite is added 78 pixels to the left, facing 3.
            if (Game.sprites.collides(layer, index, (byte)1, Game.heroLayer, Game.heroIndex, (byte)2)) {
               if (Game.sprites.getProperty(layer, index, 6) == 0) {
                  World.hero.damage(0, 20);
                  addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
               }

               Game.sprites.setProperty(layer, index, 6, Game.sprites.getProperty(layer, index, 6) + 1);
            } else {
               Game.sprites.setProperty(layer, index, 6, 0);
            }

            if (Game.sprites.getKeyFrame(layer, index) != 0) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index) - 78, Game.sprites.getY(layer, index), (short)34, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
            }
         } else if (action == 3) {
            // Action 3 fires one type-35 shot facing 2 at frame 25 tick 10, 17 pixels left of and
            // 15 below the boss's origin. It also hurts 15 once per touch through property 6.
            int frameId = Game.sprites.getFrameId(layer, index);
            int tick = Game.sprites.getFrameTick(layer, index);
            int shotY = Game.sprites.getY(layer, index) + 15;
            int shotX = Game.sprites.getX(layer, index) - 17;
            if (frameId == 25 && tick == 10) {
               Game.sprites.addSprite(4, shotX, shotY, (short)35, (byte)0, (byte)2, (byte)0, (byte)0, (byte)0, (short)0);
            }

            if (Game.sprites.collides(layer, index, (byte)1, Game.heroLayer, Game.heroIndex, (byte)2)) {
               if (Game.sprites.getProperty(layer, index, 6) == 0) {
                  World.hero.damage(0, 15);
                  addHitEffect(Game.heroLayer, Game.heroIndex, (short)45, (byte)0);
               }

               Game.sprites.setProperty(layer, index, 6, Game.sprites.getProperty(layer, index, 6) + 1);
            } else {
               Game.sprites.setProperty(layer, index, 6, 0);
            }
         } else if (action == 4 && Game.sprites.getKeyFrame(layer, index) != 0) {
            // Action 4 places a type-48 action-5 sprite at the hero's x and the middle of the
            // hero's box; handleEffectMove turns it into 8 contact damage.
            Game.sprites.addSprite(4, Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getY(Game.heroLayer, Game.heroIndex) + Game.sprites.getBoxOffsetY(Game.heroLayer, Game.heroIndex) + Game.sprites.getBoxHeight(Game.heroLayer, Game.heroIndex) / 2, (short)48, (byte)5, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
         }

         // A hero hit is counted once per contact by property 9. It deals plain power or, about
         // 30% of the time, power plus 0 to power - 1, taken from health together with onHeroHit,
         // the damage number and sparks.
         if (Game.sprites.collides(layer, index, (byte)2, Game.heroLayer, Game.heroIndex, (byte)1)) {
            World.hero.refreshStatus();
            if (Game.sprites.getProperty(layer, index, 9) == 0) {
               int critical;
               int damage = (critical = Math.abs(random.nextInt() % 100) < 70 ? 0 : 1) == 0 ? World.hero.getAttackPower() : World.hero.getAttackPower() + Math.abs(random.nextInt() % World.hero.getAttackPower());
               onHeroHit();
               Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 0) - damage);
               World.showDamage((short)damage, Game.sprites.getX(layer, index) - Camera.bounds[0][3], Game.sprites.getTop(layer, index) - Camera.bounds[1][3], critical);
               if (Game.sprites.getProperty(layer, index, 0) <= 0 && Game.sprites.getProperty(layer, index, 9) == 0) {
                  Game.sprites.setProperty(layer, index, 9, 1);
               }

               addHitEffect(layer, index, (short)45, (byte)0);
               Game.sprites.setProperty(layer, index, 9, 1);
            }
         } else {
            Game.sprites.setProperty(layer, index, 9, 0);
         }

         // Passes hurt action 1 only. As a boss type, it uses property 12 as its special-shot
         // latch in attackNearby.
         attackNearby(layer, index, 1, -1, -1, -1, -1, -1);
      } catch (Exception ex) {
         System.out.println("Boss3AI:" + ex.toString());
      }

   }

   /**
    * Actions 1 to 4 of boss 3 end in idle 0; any other action is kept.
    */
   public static void finishBoss3Action(int layer, int index) {
      try {
         byte action;
         if ((action = Game.sprites.getAction(layer, index)) != 1 && action != 2 && action != 3 && action != 4) {
            return;
         }

         Game.sprites.setAction(layer, index, (byte)0);
      } catch (Exception ex) {
         System.out.println("Boss3ActionFinish:" + ex.toString());
      }

   }

   // spawns two hit sparks scattered around the sprite's center
   private static void addHitEffect(int layer, int index, short effectType, byte variant) {
      // Each spark is offset by nextInt() % 20 on both axes, up to 19 pixels either way from the x
      // and from the middle of the box height. Both sparks share one random frame, 0 or 1, and
      // effect 49 forces it to 0.
      int frame = Math.abs(random.nextInt() % 2);
      if (effectType == 49) {
         frame = 0;
      }

      try {
         Game.sprites.addSprite(4, Game.sprites.getX(layer, index) + random.nextInt() % 20, Game.sprites.getY(layer, index) + Game.sprites.getBoxOffsetY(layer, index) + Game.sprites.getBoxHeight(layer, index) / 2 + random.nextInt() % 20, effectType, (byte)frame, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
         Game.sprites.addSprite(4, Game.sprites.getX(layer, index) + random.nextInt() % 20, Game.sprites.getY(layer, index) + Game.sprites.getBoxOffsetY(layer, index) + Game.sprites.getBoxHeight(layer, index) / 2 + random.nextInt() % 20, effectType, (byte)frame, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
      } catch (Exception ex) {
         System.out.println("AddTeXiao:" + ex.toString());
      }

   }

   /**
    * Runs combat for an ordinary enemy. With property 6 at 0 the enemy is free: it takes hero hits
    * once per contact through property 5, can be netted in its caught action, and deals contact
    * damage once per touch through property 9. With property 6 set it is the captive and runs down
    * its lifetime in property 7. Properties 10 and 11 hold a block timer and a flag that ends
    * further blocks.
    */
   private void runSpriteAction(int layer, int index, int blockAction, int hurtAction, int downAction, int caughtAction, int liftAction, int airHurtAction, int airFallAction, int throwAction, int ignoreAction) {
      byte heroAction = Game.sprites.getAction(Game.heroLayer, Game.heroIndex);
      int faceDir = 2;
      byte action = Game.sprites.getAction(layer, index);
      int type = Game.sprites.getType(layer, index);
      // The block timer counts down from 150, and reaching 0 sets property 11, so each enemy
      // blocks for one stretch at most. Being caught sets property 11 as well.
      if (Game.sprites.getProperty(layer, index, 10) > 0) {
         Game.sprites.setProperty(layer, index, 10, Game.sprites.getProperty(layer, index, 10) - 1);
         if (Game.sprites.getProperty(layer, index, 10) == 0) {
            Game.sprites.setProperty(layer, index, 11, 1);
         }
      }

      if (Game.sprites.getProperty(layer, index, 6) == 0) {
         // A hit needs the enemy outside ignoreAction, the hero not in action 12, no hit yet in
         // this contact, and the enemy not being the captive. faceDir ends as 3 when the hero
         // faces 2 and stays 2 otherwise, the opposite of the hero's facing.
         if (action != ignoreAction && Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)1, layer, index, (byte)2)) {
            if (heroAction != 12 && Game.sprites.getProperty(layer, index, 5) == 0 && Hero.capturedIndex != index) {
               Game.sprites.setProperty(layer, index, 5, 1);
               if (Game.sprites.getDirection(Game.heroLayer, Game.heroIndex) == 2) {
                  faceDir = 3;
               }

               if (action != downAction) {
                  // A hero in action 2 catches any type but 60 instead of damaging it. Outside its
                  // lift, air-hurt, air-fall and throw actions, the enemy enters caughtAction with
                  // sparks, its block state cleared and spawnFlag set, and gets a type-73 marker
                  // if it was not already caught. From lift, air-hurt or air-fall it goes to
                  // air-hurt, and a throw is left alone.
                  if (heroAction == 2 && type != 60) {
                     if (action != liftAction && action != airHurtAction && action != airFallAction && action != throwAction) {
                        Game.sprites.setProperty(layer, index, 11, 1);
                        Game.sprites.setProperty(layer, index, 10, 0);
                        spawnFlag = true;
                        if (action != caughtAction) {
                           Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getTop(layer, index), (short)73, (byte)0, (byte)3, (byte)index, (byte)caughtAction, (byte)type, (short)999);
                        }

                        Game.sprites.setActionDirection(layer, index, (byte)caughtAction, (byte)faceDir);
                        addHitEffect(layer, index, (short)45, (byte)0);
                     } else if (action != throwAction) {
                        Game.sprites.setActionDirection(layer, index, (byte)airHurtAction, (byte)faceDir);
                        addHitEffect(layer, index, (short)45, (byte)0);
                     }
                  } else {
                     // hitChance is the percent chance of a plain hit, and saveFlag3 equal to 1
                     // makes every hit plain; the others are critical and add 0 to power - 1. On
                     // stage 1, before spawnFlag is first set, every hit becomes the block action
                     // with effect 49 and no damage.
                     int normalHit = Math.abs(random.nextInt() % 100) < World.hero.hitChance ? 1 : 0;
                     if (World.hud.saveFlag3 == 1) {
                        normalHit = 1;
                     }

                     int damage = normalHit == 1 ? World.hero.getAttackPower() : World.hero.getAttackPower() + Math.abs(random.nextInt() % World.hero.getAttackPower());
                     onHeroHit();
                     if (Game.currentStage.getStageId() == 1 && !spawnFlag) {
                        Game.sprites.setActionDirection(layer, index, (byte)blockAction, (byte)faceDir);
                        addHitEffect(layer, index, (short)49, (byte)0);
                     } else {
                        // Outside the lift, air and throw actions, a fresh enemy has about a 9%
                        // chance per hit (Math.abs of the remainder above 90) to start a 150-call
                        // block. Hits in those actions cancel any block, and types 68 and 60 never
                        // block.
                        if (action != liftAction && action != airHurtAction && action != airFallAction && action != throwAction) {
                           if (Game.sprites.getProperty(layer, index, 10) == 0 && Game.sprites.getProperty(layer, index, 11) == 0 && Math.abs(random.nextInt() % 100) > 90) {
                              Game.sprites.setProperty(layer, index, 10, 150);
                           }
                        } else {
                           Game.sprites.setProperty(layer, index, 10, 0);
                        }

                        if (type == 68 || type == 60) {
                           Game.sprites.setProperty(layer, index, 10, 0);
                        }

                        // A blocking enemy plays its block action with effect 49 and takes no
                        // damage. Otherwise health drops by the damage, and the number shows as
                        // critical when normalHit is 0.
                        if (Game.sprites.getProperty(layer, index, 10) > 0) {
                           Game.sprites.setActionDirection(layer, index, (byte)blockAction, (byte)faceDir);
                           addHitEffect(layer, index, (short)49, (byte)0);
                        } else {
                           Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 0) - damage);
                           World.showDamage((short)damage, Game.sprites.getX(layer, index) - Camera.bounds[0][3], Game.sprites.getTop(layer, index) - Camera.bounds[1][3], 1 - normalHit);
                           byte heroState = Game.sprites.getAction(Game.heroLayer, Game.heroIndex);
                           int targetType = Game.sprites.getType(layer, index);
                           byte state = Game.sprites.getAction(layer, index);
                           int health = Game.sprites.getProperty(layer, index, 0);
                           // This is skipped while the enemy is in its throw action. With no
                           // health and the hero not in action 20, the enemy goes down, or to
                           // air-fall from lift or air-hurt, and types 29 and 68 also leave a
                           // type-71 effect. With health, or with the hero in action 20, types
                           // other than 68 and 60 are lifted by hero action 15 and thrown by 20.
                           // Otherwise they take hurtAction, or airHurtAction from the air
                           // actions; 68 and 60 always take hurtAction.
                           if (state != throwAction) {
                              if (health <= 0 && heroState != 20) {
                                 if (targetType == 29 || targetType == 68) {
                                    Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)71, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
                                 }

                                 if (state != liftAction && state != airHurtAction && state != airFallAction) {
                                    Game.sprites.setActionDirection(layer, index, (byte)downAction, (byte)faceDir);
                                 } else if (state == liftAction || state == airHurtAction) {
                                    Game.sprites.setActionDirection(layer, index, (byte)airFallAction, (byte)faceDir);
                                 }
                              } else if (targetType != 68 && targetType != 60) {
                                 if (heroState == 15) {
                                    Game.sprites.setActionDirection(layer, index, (byte)liftAction, (byte)faceDir);
                                 } else if (heroState == 20) {
                                    Game.sprites.setActionDirection(layer, index, (byte)throwAction, (byte)faceDir);
                                 } else if (state != liftAction && state != airHurtAction && state != airFallAction) {
                                    Game.sprites.setActionDirection(layer, index, (byte)hurtAction, (byte)faceDir);
                                 } else {
                                    Game.sprites.setActionDirection(layer, index, (byte)airHurtAction, (byte)faceDir);
                                 }
                              } else {
                                 Game.sprites.setActionDirection(layer, index, (byte)hurtAction, (byte)faceDir);
                              }
                           }

                           addHitEffect(layer, index, (short)45, (byte)0);
                        }
                     }
                  }
               }
            }
         } else {
            Game.sprites.setProperty(layer, index, 5, 0);
         }

         // The net catches this enemy only while the net is in action 4, the enemy is in
         // caughtAction, and the two overlap. The net then moves to action 5, ten pixels above the
         // enemy's box top, and capturedIndex names the enemy; handleEffectMove then runs the
         // capture roll.
         if (Hero.netEffect != -1 && Game.sprites.getAction(4, Hero.netEffect) == 4 && action == caughtAction && Game.sprites.collides(4, Hero.netEffect, (byte)2, layer, index, (byte)2)) {
            Game.sprites.setAction(4, Hero.netEffect, (byte)5);
            Game.sprites.setPosition(4, Hero.netEffect, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index) + Game.sprites.getBoxOffsetY(layer, index) - 10);
            Hero.capturedIndex = index;
         }

         // Contact damage is 8 for type 65 in action 5, 15 for type 29 in action 5 or type 68 in
         // action 7, and property 2 otherwise. Property 9 limits it to once per touch.
         if (Game.sprites.collides(Game.heroLayer, Game.heroIndex, (byte)2, layer, index, (byte)1)) {
            if (Game.sprites.getProperty(layer, index, 9) == 0) {
               if (type == 65 && action == 5) {
                  World.hero.damage(0, 8);
               } else if (type == 29 && action == 5 || type == 68 && action == 7) {
                  World.hero.damage(0, 15);
               } else {
                  World.hero.damage(0, Game.sprites.getProperty(layer, index, 2));
               }
            }

            Game.sprites.setProperty(layer, index, 9, 1);
         } else {
            Game.sprites.setProperty(layer, index, 9, 0);
         }
      } else {
         // captured: counts down while the path slots are advanced past removed sprites
         Game.sprites.setProperty(layer, index, 7, Game.sprites.getProperty(layer, index, 7) - 1);
         // Type 69 only idles while captured. Other types lose a second point of lifetime per call
         // once the net is gone, and pathIndex moves forward past removed targets, at most four
         // steps. It becomes -1 if slot 4 is reached and holds no live enemy.
         if (Game.sprites.getProperty(layer, index, 7) > 0) {
            if (type == 69) {
               Game.sprites.setAction(layer, index, (byte)0);
            } else {
               try {
                  if (Hero.netEffect == -1 && Game.sprites.getProperty(layer, index, 7) > 0) {
                     Game.sprites.setProperty(layer, index, 7, Game.sprites.getProperty(layer, index, 7) - 1);
                     if (this.pathIndex != -1 && this.pathIndex <= 4 && this.pathSlots[this.pathIndex] != -1) {
                        for(int attempt = 0; attempt < 4; ++attempt) {
                           if (Game.sprites.isRemoved(1, this.pathSlots[this.pathIndex])) {
                              if (this.pathIndex >= 4) {
                                 this.pathIndex = 4;
                                 if (this.pathSlots[this.pathIndex] != -1 && !Game.sprites.isRemoved(1, this.pathSlots[this.pathIndex])) {
                                    break;
                                 }

                                 this.pathIndex = -1;
                                 break;
                              }

                              ++this.pathIndex;
                              if (this.pathSlots[this.pathIndex] != -1 && !Game.sprites.isRemoved(1, this.pathSlots[this.pathIndex])) {
                                 break;
                              }
                           }
                        }
                     }
                  }
               } catch (Exception ex) {
                  System.out.println("SpriteAI:" + ex.toString());
               }
            }
         } else {
            // When the lifetime is over, types 29 and 68 leave a type-71 effect and others show
            // sparks, and health is set to 0. The sprite is removed when nothing (flag 2) is under
            // either bottom corner; otherwise it takes the down action, in which finishEnemyAction
            // treats it as defeated. The capture then ends.
            if (type != 29 && type != 68) {
               addHitEffect(layer, index, (short)45, (byte)0);
            } else {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)71, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
            }

            Game.sprites.setProperty(layer, index, 0, 0);
            if (!Physics.isBlocked(Game.sprites.getLeft(layer, index), Game.sprites.getBottom(layer, index) + 1, 2) && !Physics.isBlocked(Game.sprites.getRight(layer, index), Game.sprites.getBottom(layer, index) + 1, 2)) {
               Game.sprites.setRemoved(layer, index, true);
            } else {
               Game.sprites.setAction(layer, index, (byte)downAction);
            }

            Hero.capturedIndex = -1;
            Game.sprites.setProperty(layer, index, 6, 0);
         }
      }

      // hitCount rises on every call that begins with the enemy in caughtAction, not once per
      // catch.
      if (action == caughtAction) {
         ++Hero.hitCount;
      }

   }

   // SpriteMap calls finishEnemyAction under this name when an enemy action ends.
   public final boolean performAction(int layer, int index, int finishedAction, int downAction, int fallAction) {
      return this.finishEnemyAction(layer, index, finishedAction, downAction, fallAction);
   }

   /**
    * Decides what an enemy does next. When its action equals finishedAction, it goes back to idle
    * 0, except the captive while a net exists, which repeats the action. Otherwise a captive is
    * steered by steerCaptive. An enemy in downAction or fallAction with no health is defeated: it
    * may drop an item, stats and counts are updated, and it is removed, scattering coins. Returns
    * false when it set a new action and true otherwise.
    */
   public final boolean finishEnemyAction(int layer, int index, int finishedAction, int downAction, int fallAction) {
      try {
         byte action = Game.sprites.getAction(layer, index);
         int type = Game.sprites.getType(layer, index);
         if (action == finishedAction) {
            if (Hero.capturedIndex == index) {
               if (Hero.netEffect != -1) {
                  Game.sprites.setAction(layer, index, action);
                  return false;
               }

               Game.sprites.setAction(layer, index, (byte)0);
               return false;
            }

            Game.sprites.setAction(layer, index, (byte)0);
            return false;
         }

         if (Hero.capturedIndex == index) {
            // The captive steers toward the current path target only when pathIndex is set, its
            // slot holds an index, and that enemy is still present. Otherwise steerCaptive gets -1
            // and the captive wanders.
            if (this.pathIndex != -1 && (this.pathIndex == -1 || this.pathSlots[this.pathIndex] != -1) && (this.pathIndex == -1 || this.pathSlots[this.pathIndex] == -1 || !Game.sprites.isRemoved(1, this.pathSlots[this.pathIndex]))) {
               this.steerCaptive(layer, index, 1, this.pathSlots[this.pathIndex]);
               return false;
            }

            this.steerCaptive(layer, index, 1, -1);
            return false;
         }

         if ((action == downAction || action == fallAction) && Game.sprites.getProperty(layer, index, 0) <= 0) {
            // defeated: roll an item drop
            int defeatedType = Game.sprites.getType(layer, index);
            // roll is 1 to 100. Half the time a generic drop is tried: half of those give item 48
            // plus a bucket out of 9 when roll is 25 or less, and the other half give item 12 when
            // roll is 35 or less. The remaining half uses the type's table, base plus bucket plus
            // 4 under a type threshold; type 63 with roll 30 and a bucket roll of 71 gives 9 + 1 +
            // 4 = 14.
            int roll = Math.abs(random.nextInt() % 100) + 1;
            int itemId = -1;
            if (Math.abs(random.nextInt() % 100) < 50) {
               if (Math.abs(random.nextInt() % 100) < 50) {
                  if (roll <= 25) {
                     itemId = 48 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 9);
                  }
               } else if (roll <= 35) {
                  itemId = 12;
               }
            } else {
               switch(defeatedType) {
                  case 29:
                     if (roll < 65) {
                        itemId = 29 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 7) + 4;
                     }
                     break;
                  case 61:
                     if (roll < 55) {
                        itemId = 18 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 5) + 4;
                     }
                     break;
                  case 63:
                     if (roll < 40) {
                        itemId = 9 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 2) + 4;
                     }
                     break;
                  case 64:
                     if (roll < 50) {
                        itemId = 14 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 4) + 4;
                     }
                     break;
                  case 65:
                     if (roll < 45) {
                        itemId = 11 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 3) + 4;
                     }
                     break;
                  case 68:
                     if (roll < 70) {
                        itemId = 36 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 8) + 4;
                     }
                     break;
                  case 69:
                     if (roll < 60) {
                        itemId = 23 + bucketIndex(Math.abs(random.nextInt() % 100) + 1, 6) + 4;
                     }
                     break;
                  default:
                     break;
               }
            }

            // Ids above 56 are cut to 56, and before stage 12 nothing drops at all.
            if (itemId > 56) {
               itemId = 56;
            }

            int dropId = itemId;
            if (Game.currentStage.getStageId() < 12) {
               dropId = -1;
            }

            if (dropId != -1) {
               Game.sprites.addSprite(4, Game.sprites.getX(layer, index), Game.sprites.getY(layer, index), (short)72, (byte)0, (byte)3, (byte)dropId, (byte)0, (byte)0, (short)0);
            }

            // Bookkeeping: stat 7 for the type, one fewer enemy in the level, one fewer minion for
            // a type-60 sprite so updateSummoner can add more, and killBonus added to killScore.
            World.hero.addStat(7, Game.sprites.getType(layer, index), 1);
            World.level.enemyCount--;
            if (type == 60) {
               World.hero.minionCount--;
            }

            Game.sprites.setRemoved(layer, index, true);
            Hero.killScore += Hero.killBonus;
            // The captive leaves no coins and reaches the final return true. Other enemies spawn
            // as many coins as property 4 says, each within 19 pixels of the enemy, and the
            // type-67 code turns each into 10 gold.
            if (Hero.capturedIndex != index) {
               int coins = Game.sprites.getProperty(layer, index, 4);

               for(int i = 0; i < coins; ++i) {
                  Game.sprites.addSprite(4, Game.sprites.getX(layer, index) + random.nextInt() % 20, Game.sprites.getY(layer, index) + random.nextInt() % 20, (short)67, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)999);
               }

               return true;
            }
         }
      } catch (Exception ex) {
         System.out.println("SetChongFaish:" + ex.toString());
      }

      return true;
   }

   /**
    * True when the enemy is outside its caught state: always for types without a caught action,
    * and otherwise unless it is in that action or is the captive while a net exists. The caught
    * actions here match the caughtAction values handleEnemyMove passes to runSpriteAction.
    */
   public static boolean isNotTargetable(int layer, int index) {
      int type = Game.sprites.getType(layer, index);
      byte action = Game.sprites.getAction(layer, index);
      int caughtAction = -1;
      switch(type) {
         case 29:
            caughtAction = 7;
            break;
         case 61:
            caughtAction = 6;
            break;
         case 63:
            caughtAction = 6;
            break;
         case 64:
            caughtAction = 7;
            break;
         case 65:
            caughtAction = 7;
            break;
         case 68:
            caughtAction = 8;
            break;
         case 69:
            caughtAction = 8;
            break;
         default:
            break;
      }

      if (caughtAction == -1) {
         return true;
      } else {
         return action != caughtAction && (index != Hero.capturedIndex || Hero.netEffect == -1);
      }
   }

   /**
    * Applies damage that does not come from the hero's direct hits: contact with the captive, and
    * the special attack during hero action 22. The captive never takes either. Each hit lowers
    * health (property 0) only while it is above 0, then sets the hurt, down or air-fall action as
    * the given numbers allow, with -1 meaning the type has none.
    */
   private static void attackNearby(int layer, int index, int hurtAction, int downAction, int liftAction, int airHurtAction, int airFallAction, int throwAction) {
      try {
         int critical = 0;
         if (Hero.capturedIndex == index) {
            return;
         }

         int type = Game.sprites.getType(layer, index);
         // hit by the captured enemy
         if (Hero.capturedIndex != -1 && Hero.capturedIndex != index && Game.sprites.collides(layer, index, (byte)2, 1, Hero.capturedIndex, (byte)1) && Game.sprites.getProperty(layer, index, 5) == 0) {
            int damage;
            // Captive contact needs property 5 at 0, the same latch runSpriteAction sets during a
            // hero hit. Damage is the captive's property 2 plus -2 to 2, replaced by 1 to 5 if not
            // positive, and doubled as a critical about 29% of the time. Property 2 of 6 gives 4
            // to 8, or 8 to 16 when doubled.
            if ((damage = Game.sprites.getProperty(1, Hero.capturedIndex, 2) + random.nextInt() % 3) <= 0) {
               damage = Math.abs(random.nextInt() % 5) + 1;
            }

            if (Math.abs(random.nextInt() % 100) > 70) {
               critical = 1;
               damage += damage;
            }

            addHitEffect(layer, index, (short)45, (byte)0);
            World.showDamage((short)damage, Game.sprites.getX(layer, index) - Camera.bounds[0][3], Game.sprites.getTop(layer, index) - Camera.bounds[1][3], critical);
            if (Game.sprites.getProperty(layer, index, 0) > 0) {
               byte state = Game.sprites.getAction(layer, index);
               Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 0) - damage);
               // Outside the throw and air actions, health at or below 0 gives the down action and
               // otherwise the hurt action. In lift, air-hurt or air-fall a living enemy goes to
               // air-fall, and a throw is not interrupted.
               if (state != throwAction && state != liftAction && state != airHurtAction && state != airFallAction) {
                  if (Game.sprites.getProperty(layer, index, 0) <= 0 && downAction != -1) {
                     if (downAction != -1) {
                        Game.sprites.setAction(layer, index, (byte)downAction);
                     }
                  } else if (hurtAction != -1) {
                     Game.sprites.setAction(layer, index, (byte)hurtAction);
                  }
               } else if (Game.sprites.getProperty(layer, index, 0) > 0 && state != throwAction && airFallAction != -1) {
                  Game.sprites.setAction(layer, index, (byte)airFallAction);
               }
            }
         }

         // Everything below needs the hero in action 22; otherwise the method returns here.
         if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 22) {
            return;
         }

         // hit by the hero's special attack shots
         if (World.hero.evolveStage != 2) {
            // Outside stage 2, every live layer-6 shot is tested, and at stage 4 only type 60 or
            // an enemy with zero x or y velocity can be hit. The first touching shot deals 10
            // times the stage plus -4 to 4, and the method returns. Property 5, or 12 for bosses,
            // latches the hit, and each shot checked without contact clears that latch.
            for(int i = 0; i < Game.sprites.spriteIds[6].length; ++i) {
               if (!Game.sprites.isRemoved(6, i) && (World.hero.evolveStage != 4 || type == 60 || Game.sprites.getVelocityX(layer, index) == 0 || Game.sprites.getVelocityY(layer, index) == 0)) {
                  if (World.hero.evolveStage != 2 && Game.sprites.collides(layer, index, (byte)2, 6, i, (byte)1)) {
                     if ((type != 48 && type != 47 && type != 46 || Game.sprites.getProperty(layer, index, 12) != 0) && (type == 48 || type == 47 || type == 46 || Game.sprites.getProperty(layer, index, 5) != 0)) {
                        return;
                     }

                     int baseDamage = 0;
                     if (type != 48 && type != 47 && type != 46) {
                        Game.sprites.setProperty(layer, index, 5, 1);
                     } else {
                        Game.sprites.setProperty(layer, index, 12, 1);
                     }

                     if (World.hero.evolveStage == 1) {
                        baseDamage = 10;
                     } else if (World.hero.evolveStage == 2) {
                        baseDamage = 20;
                     } else if (World.hero.evolveStage == 3) {
                        baseDamage = 30;
                     } else if (World.hero.evolveStage == 4) {
                        baseDamage = 40;
                     }

                     int damage = baseDamage + random.nextInt() % 5;
                     addHitEffect(layer, index, (short)45, (byte)0);
                     World.showDamage((short)damage, Game.sprites.getX(layer, index) - Camera.bounds[0][3], Game.sprites.getTop(layer, index) - Camera.bounds[1][3], critical);
                     if (Game.sprites.getProperty(layer, index, 0) > 0) {
                        byte state = Game.sprites.getAction(layer, index);
                        Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 0) - damage);
                        if (state != throwAction && state != liftAction && state != airHurtAction && state != airFallAction) {
                           if (Game.sprites.getProperty(layer, index, 0) <= 0 && downAction != -1) {
                              if (downAction != -1) {
                                 Game.sprites.setAction(layer, index, (byte)downAction);
                                 return;
                              }

                              return;
                           }

                           if (hurtAction != -1) {
                              Game.sprites.setAction(layer, index, (byte)hurtAction);
                              return;
                           }

                           return;
                        }

                        if (Game.sprites.getProperty(layer, index, 0) > 0 && state != throwAction && airFallAction != -1) {
                           Game.sprites.setAction(layer, index, (byte)airFallAction);
                           return;
                        }
                     }

                     return;
                  }

                  if (type != 48 && type != 47 && type != 46) {
                     Game.sprites.setProperty(layer, index, 5, 0);
                  } else {
                     Game.sprites.setProperty(layer, index, 12, 0);
                  }
               }
            }

            return;
         }

         // Stage 2 instead hits every enemy in view for 20 plus -4 to 4 on each tick that is a
         // multiple of 15. There is no latch, and no check that health is still above 0 as the
         // other two sources make.
         if (World.hero.evolveStage != 2 || Hero.specialTick % 15 != 0 || !isInView(layer, index)) {
            return;
         }

         int damage = 20 + random.nextInt() % 5;
         Game.sprites.setProperty(layer, index, 0, Game.sprites.getProperty(layer, index, 0) - damage);
         addHitEffect(layer, index, (short)45, (byte)0);
         World.showDamage((short)damage, Game.sprites.getX(layer, index) - Camera.bounds[0][3], Game.sprites.getTop(layer, index) - Camera.bounds[1][3], critical);
         byte state;
         if ((state = Game.sprites.getAction(layer, index)) != throwAction && state != liftAction && state != airHurtAction && state != airFallAction) {
            if (Game.sprites.getProperty(layer, index, 0) <= 0 && downAction != -1) {
               if (downAction != -1) {
                  Game.sprites.setAction(layer, index, (byte)downAction);
                  return;
               }

               return;
            }

            if (hurtAction != -1) {
               Game.sprites.setAction(layer, index, (byte)hurtAction);
               return;
            }

            return;
         }

         if (Game.sprites.getProperty(layer, index, 0) <= 0 || state == throwAction || airFallAction == -1) {
            return;
         }

         Game.sprites.setAction(layer, index, (byte)airFallAction);
      } catch (Exception ex) {
         System.out.println("AttackNpcOK=" + ex.toString());
         System.out.println("aListIndex===" + index);
      }

   }

   /**
    * True for a live, non-captive enemy or boss of the listed types whose box overlaps the screen
    * rectangle at the camera offset, edges inclusive. It picks the targets for stage 4 homing
    * shots and stage 2 damage.
    */
   public static boolean isInView(int layer, int index) {
      if (Game.sprites.isRemoved(layer, index)) {
         return false;
      } else if (Hero.capturedIndex == index) {
         return false;
      } else {
         int type;
         if ((type = Game.sprites.getType(layer, index)) != 46 && type != 47 && type != 48 && type != 29 && type != 60 && type != 61 && type != 63 && type != 64 && type != 65 && type != 68 && type != 69) {
            return false;
         }

         int left = Game.sprites.getLeft(layer, index) - Camera.bounds[0][3];
         int top = Game.sprites.getTop(layer, index) - Camera.bounds[1][3];
         int right = Game.sprites.getRight(layer, index) - Camera.bounds[0][3];
         int bottom = Game.sprites.getBottom(layer, index) - Camera.bounds[1][3];
         if (right >= 0 && bottom >= 0 && left <= Game.screenWidth && top <= Game.screenHeight) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Type 64 acts outside actions 7 and 10 to 15. When property 3 is 0 and the hero enters the
    * area 120 pixels either side and between y - 30 and y + 150, all exclusive, it reacts. If the
    * hero is within 50 pixels across and 10 vertically, it turns to the hero with action 4;
    * otherwise it starts action 5. Property 3 then counts every call and resets after passing 100,
    * a cooldown of about 100 calls.
    */
   private static void updateSummoner(int layer, int index) {
      int heroX = Game.sprites.getX(Game.heroLayer, Game.heroIndex);
      int heroY = Game.sprites.getY(Game.heroLayer, Game.heroIndex);
      int x = Game.sprites.getX(layer, index);
      int y = Game.sprites.getY(layer, index);
      byte action;
      if ((action = Game.sprites.getAction(layer, index)) != 10 && action != 11 && action != 12 && action != 13 && action != 14 && action != 15 && action != 7) {
         if (x - 120 < heroX && x + 120 > heroX && y + 150 > heroY && y - 30 < heroY && Game.sprites.getProperty(layer, index, 3) == 0) {
            if (x - 50 < heroX && x + 50 > heroX && y + 10 > heroY && y - 10 < heroY) {
               if (heroX < x) {
                  Game.sprites.setActionDirection(layer, index, (byte)4, (byte)2);
               } else {
                  Game.sprites.setActionDirection(layer, index, (byte)4, (byte)3);
               }
            } else {
               Game.sprites.setAction(layer, index, (byte)5);
            }

            Game.sprites.setProperty(layer, index, 3, Game.sprites.getProperty(layer, index, 3) + 1);
         }

         if (Game.sprites.getProperty(layer, index, 3) > 0) {
            Game.sprites.setProperty(layer, index, 3, Game.sprites.getProperty(layer, index, 3) + 1);
            if (Game.sprites.getProperty(layer, index, 3) > 100) {
               Game.sprites.setProperty(layer, index, 3, 0);
            }
         }

         // summons up to ten minions in total
         if (Game.sprites.getAction(layer, index) == 5 && Game.sprites.getKeyFrame(layer, index) != 0) {
            // Each key frame of action 5 rolls 1 to 3 minions and adds none if the total would
            // pass 10; with 8 alive, a roll of 3 adds nothing and a roll of 2 adds both. Each
            // minion appears within 99 pixels across and 49 vertically.
            byte count = (byte)(Math.abs(random.nextInt() % 3) + 1);
            if (World.hero.minionCount + count <= 10) {
               World.hero.minionCount += count;

               for(int i = 0; i < count; ++i) {
                  Game.sprites.addSprite(1, Game.sprites.getX(layer, index) + random.nextInt() % 100, Game.sprites.getY(layer, index) + random.nextInt() % 50, (short)60, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)999);
               }
            }
         }
      }

   }

   /**
    * Adds one MP, clamped to 0 through maxMp, and refreshes the hero's status. It starts a hit
    * stop unless the hero is in action 19 or 30.
    */
   private static void onHeroHit() {
      Hero hero = World.hero;
      ++hero.mp;
      if (hero.mp < 0) {
         hero.mp = 0;
      } else if (hero.mp > hero.maxMp) {
         hero.mp = hero.maxMp;
      }

      World.hero.refreshStatus();
      if (Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 19 && Game.sprites.getAction(Game.heroLayer, Game.heroIndex) != 30) {
         // A hit that lands outside a hit-stop starts one of two frames: every layer is locked
         // until the scene counts it down.
         if (hitStop == 0) {
            hitStop = 2;
            setLayersLocked((byte)1);
         }

      }
   }

   /**
    * Writes the same lock value to layers 0, 1, 2, 4, 5 and 6; layer 3 is left as it is.
    */
   public static void setLayersLocked(byte locked) {
      Game.sprites.layerLocked[1] = locked;
      Game.sprites.layerLocked[2] = locked;
      Game.sprites.layerLocked[0] = locked;
      Game.sprites.layerLocked[5] = locked;
      Game.sprites.layerLocked[4] = locked;
      Game.sprites.layerLocked[6] = locked;
   }

   // moves a captured enemy towards the target enemy, or wanders when there is none
   private void steerCaptive(int layer, int index, int mode, int targetIndex) {
      try {
         int type;
         // Type 69 only idles. For types 29, 61, 63 and 65, the switch below fills in the per-type
         // action numbers. Any other type keeps them all at 0, so its idle and walk checks both
         // match action 0.
         if ((type = Game.sprites.getType(layer, index)) == 69) {
            Game.sprites.setAction(layer, index, (byte)0);
            return;
         }

         int x = Game.sprites.getX(layer, index);
         int targetX = 0;
         int waitAction = 0;
         int walkAction = 0;
         int attackAction = 0;
         int removeAction = 0;
         int randomDir = 0;
         int fallAction = 0;
         int landAction = 0;
         byte action = Game.sprites.getAction(layer, index);
         if (targetIndex != -1) {
            targetX = Game.sprites.getX(1, targetIndex);
            if (random.nextInt() % 100 < 50) {
               randomDir = 2;
            } else {
               randomDir = 3;
            }
         }

         switch(type) {
            case 29:
               walkAction = 1;
               waitAction = 4;
               attackAction = 8;
               removeAction = 3;
               fallAction = 9;
               landAction = 14;
               break;
            case 61:
               walkAction = 1;
               waitAction = 4;
               attackAction = 7;
               removeAction = 3;
               fallAction = 8;
               landAction = 13;
               break;
            case 63:
               walkAction = 1;
               waitAction = 4;
               attackAction = 7;
               removeAction = 3;
               fallAction = 8;
               landAction = 13;
               break;
            case 65:
               walkAction = 1;
               waitAction = 4;
               attackAction = 8;
               removeAction = 3;
               fallAction = 9;
               landAction = 14;
               break;
            default:
               break;
         }

         // removeAction, 3 for all four types, deletes the captive.
         if (action == removeAction) {
            Game.sprites.setRemoved(layer, index, true);
            return;
         }

         // Idle or walking with no ground (flag 2) under both bottom corners starts the fall
         // action. Falling lasts until flag 32 is found under either corner; then the land action
         // plays and computePath rebuilds the path from the new spot.
         if ((action == 0 || action == walkAction) && !Physics.isBlocked(Game.sprites.getLeft(layer, index), Game.sprites.getBottom(layer, index) + 1, 2) && !Physics.isBlocked(Game.sprites.getRight(layer, index), Game.sprites.getBottom(layer, index) + 1, 2)) {
            Game.sprites.setAction(layer, index, (byte)fallAction);
            return;
         }

         if (action == fallAction) {
            if (!Physics.isBlocked(Game.sprites.getLeft(layer, index), Game.sprites.getBottom(layer, index) + 1, 32) && !Physics.isBlocked(Game.sprites.getRight(layer, index), Game.sprites.getBottom(layer, index) + 1, 32)) {
               return;
            }

            Game.sprites.setAction(layer, index, (byte)landAction);
            this.computePath();
            return;
         }

         // With a live target, the captive walks toward it when more than 40 pixels away and
         // attacks facing it when within 19. In between, it waits 71% of the time, attacks about
         // 14% and idles about 15%.
         if (targetIndex != -1 && !Game.sprites.isRemoved(1, targetIndex)) {
            int faceDir;
            if (x < targetX) {
               faceDir = 3;
            } else {
               faceDir = 2;
            }

            if (x < targetX - 40) {
               Game.sprites.setActionDirection(layer, index, (byte)walkAction, (byte)3);
               return;
            }

            if (x > targetX + 40) {
               Game.sprites.setActionDirection(layer, index, (byte)walkAction, (byte)2);
               return;
            }

            if (x > targetX - 20 && x < targetX + 20) {
               Game.sprites.setActionDirection(layer, index, (byte)attackAction, (byte)faceDir);
               return;
            }

            if (Math.abs(random.nextInt() % 100) > 70) {
               if (Math.abs(random.nextInt() % 100) > 50) {
                  Game.sprites.setActionDirection(layer, index, (byte)attackAction, (byte)faceDir);
                  return;
               }

               Game.sprites.setActionDirection(layer, index, (byte)0, (byte)faceDir);
               return;
            }

            Game.sprites.setActionDirection(layer, index, (byte)waitAction, (byte)faceDir);
            return;
         }

         // Without a target, 70% of calls take an action. nextInt() % 2 == 1 holds only for
         // positive odd numbers, so about a quarter of those attack and the rest walk; the other
         // 30% idle.
         if (Math.abs(random.nextInt() % 100) < 70) {
            if (random.nextInt() % 2 == 1) {
               Game.sprites.setActionDirection(layer, index, (byte)attackAction, (byte)randomDir);
               return;
            }

            Game.sprites.setActionDirection(layer, index, (byte)walkAction, (byte)randomDir);
            return;
         }

         Game.sprites.setActionDirection(layer, index, (byte)0, (byte)randomDir);
      } catch (Exception ex) {
         System.out.println("SpriteKZAi:" + ex.toString());
      }

   }

   // maps a roll of 1..100 onto one of the given number of equal buckets
   private static int bucketIndex(int roll, int parts) {
      int bucket = 0;
      // step is 100 / parts, so parts 3 gives 33: rolls 1 to 33 give 0, 34 to 66 give 1, and 67 to
      // 100 give 2, with the last bucket taking the remainder. The pass at value 0 never
      // increments, which keeps bucket 0 for the first full step.
      byte step = (byte)(100 / parts);

      for(int value = 0; value <= 100; value += step) {
         if (roll < value + 1) {
            return bucket;
         }

         if (value + step <= 100 && value > 0) {
            ++bucket;
         }
      }

      return bucket;
   }
}
