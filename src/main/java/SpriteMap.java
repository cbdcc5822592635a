/**
 * Adds per-sprite unit data to the inherited sprite layers: a unit id indexing the GameConfig
 * tables, a current type and state, a saved variant type and an int parameter row. Type and state
 * changes go through applyTileChange, which picks the animation frame and flip from the tables and
 * reloads the saved variant. Collision boxes come from table offsets, the attack box or the base
 * box, and intersects compares any two. The frame-end hook runs per-layer unit logic, then mostly
 * resets the sprite to its saved variant. allocate2 has to run before allocateRow, which fills one
 * layer's rows.
 */
public final class SpriteMap extends SpriteLayers {
   /**
    * Per-sprite type that onFrameEnd switches back to; applyTileChange reloads it from
    * GameConfig.tileParamTable on each actual change of type or state, and setTileVariant sets it
    * directly.
    */
   private byte[][] tileVariants;
   /**
    * Current type per sprite; setTileUnit writes -1 here so that the setTile it calls next always
    * counts as a change.
    */
   private byte[][] tileTypes;
   /**
    * Unit id per sprite, set by setTileUnit; the per-unit GameConfig tables for boxes, frames,
    * parameters and default types are all indexed by it.
    */
   private byte[][] tileIds;
   /**
    * Current state per sprite; applyTileChange uses it to choose the frame offset and the
    * horizontal flip.
    */
   private byte[][] tileStates;
   /**
    * Per-sprite int row sized by GameConfig.paramCounts and filled from GameConfig.defaultParams
    * in setTileUnit; it stays null for units whose count is zero.
    */
   private int[][][] tileParams;
   private byte kindZero;
   /**
    * kindOne and kindThree are compared with the kind read from GameConfig.tileTypeTable in
    * applyTileChange; the constructor sets them to 1 and 3.
    */
   private byte kindOne;
   private byte kindThree;
   /**
    * onSpriteStep calls processMove on it for every step, and the layer 1 logic in onFrameEnd
    * calls performAction on it.
    */
   public MoveHandler controller;

   // boxKind selects the box: 0 = unit table box, 1 = sprite box, 2 = base box
   public final boolean intersects(int layer, int index, byte boxKind, int otherLayer, int otherIndex, byte otherBoxKind) {
      // A boxKind other than 0, 1 or 2 leaves its edges at 0, so that box has zero width and the
      // final test returns false.
      int firstLeft = 0;
      int firstRight = 0;
      int firstTop = 0;
      int firstBottom = 0;
      int secondLeft = 0;
      int secondRight = 0;
      int secondTop = 0;
      int secondBottom = 0;
      if(boxKind == 1) {
         firstLeft = this.getAttackLeft(layer, index);
         firstTop = this.getAttackTop(layer, index);
         firstRight = this.getAttackRight(layer, index);
         firstBottom = this.getAttackBottom(layer, index);
      } else if(boxKind == 0) {
         // For the unit table box, getLeft supplies the left edge: world x plus the
         // per-unit left offset.
         firstLeft = this.getLeft(layer, index);
         firstTop = this.getTop(layer, index);
         firstRight = this.getRight(layer, index);
         firstBottom = this.getBottom(layer, index);
      } else if(boxKind == 2) {
         firstLeft = this.getBaseLeft(layer, index);
         firstTop = this.getBaseTop(layer, index);
         firstRight = this.getBaseRight(layer, index);
         firstBottom = this.getBaseBottom(layer, index);
      }

      if(otherBoxKind == 1) {
         secondLeft = this.getAttackLeft(otherLayer, otherIndex);
         secondTop = this.getAttackTop(otherLayer, otherIndex);
         secondRight = this.getAttackRight(otherLayer, otherIndex);
         secondBottom = this.getAttackBottom(otherLayer, otherIndex);
      } else if(otherBoxKind == 0) {
         secondLeft = this.getLeft(otherLayer, otherIndex);
         secondTop = this.getTop(otherLayer, otherIndex);
         secondRight = this.getRight(otherLayer, otherIndex);
         secondBottom = this.getBottom(otherLayer, otherIndex);
      } else if(otherBoxKind == 2) {
         secondLeft = this.getBaseLeft(otherLayer, otherIndex);
         secondTop = this.getBaseTop(otherLayer, otherIndex);
         secondRight = this.getBaseRight(otherLayer, otherIndex);
         secondBottom = this.getBaseBottom(otherLayer, otherIndex);
      }

      // A zero-width box never hits; otherwise edges are inclusive, so horizontal spans 0..10 and
      // 10..20 overlap at x 10, while 0..10 and 11..20 do not.
      return firstLeft == firstRight || secondLeft == secondRight?false:firstRight >= secondLeft && firstLeft <= secondRight && firstTop <= secondBottom && firstBottom >= secondTop;
   }

   public final void setParam(int layer, int index, int slot, int value) {
      this.tileParams[layer][index][slot] = value;
   }

   public final int getParam(int layer, int index, int slot) {
      return this.tileParams[layer][index][slot];
   }

   public final int getType(int layer, int index) {
      // Returns the unit id, not the current type; getTileType returns the type.
      return this.tileIds[layer][index];
   }

   public final void setTileFlag(int layer, int index, byte value) {
      // setVelocityX writes through this method, and getVelocityX and getDeltaX read the value
      // back through getDrawX.
      this.drawX[layer][index] = value;
   }

   public final void setTileAux(int layer, int index, byte value) {
      this.drawY[layer][index] = value;
   }

   public final int getLeft(int layer, int index) {
      // Left edge is world x plus GameConfig.leftOffsets for the unit id, e.g. x 100 with offset
      // -8 gives 92; getRight adds widths, so width 16 gives 108.
      return this.getWorldX(layer, index) + GameConfig.leftOffsets[this.tileIds[layer][index]];
   }

   public final int getRight(int layer, int index) {
      return this.getLeft(layer, index) + GameConfig.widths[this.tileIds[layer][index]];
   }

   public final int getTop(int layer, int index) {
      // Top and bottom follow the same scheme with topOffsets and heights.
      return this.getWorldY(layer, index) + GameConfig.topOffsets[this.tileIds[layer][index]];
   }

   public final int getBottom(int layer, int index) {
      return this.getTop(layer, index) + GameConfig.heights[this.tileIds[layer][index]];
   }

   public final int getWidthOf(int layer, int index) {
      return GameConfig.widths[this.tileIds[layer][index]];
   }

   public final int getHeightOf(int layer, int index) {
      return GameConfig.heights[this.tileIds[layer][index]];
   }

   public final int getBaseLeft(int layer, int index) {
      // The base box uses the inherited flip-aware offset and box size instead of the per-unit
      // tables.
      return this.getWorldX(layer, index) + this.getFlipOffsetX(layer, index);
   }

   public final int getBaseRight(int layer, int index) {
      return this.getBaseLeft(layer, index) + this.getBoxWidth(layer, index);
   }

   public final int getBaseTop(int layer, int index) {
      return this.getWorldY(layer, index) + this.getOffsetY(layer, index);
   }

   public final int getBaseBottom(int layer, int index) {
      return this.getBaseTop(layer, index) + this.getBoxHeight(layer, index);
   }

   private int getAttackLeft(int layer, int index) {
      byte offset;
      // When flipped the box is mirrored about the sprite's x: the left offset becomes minus
      // attackX minus the width, e.g. attackX 5 and width 20 give -25 instead of +5.
      if(this.flipX[layer][index]) {
         // The width is read unsigned, so stored widths of 128 to 255 count as positive; the sum
         // is cast back to byte.
         offset = (byte)(-this.attackX[layer][index] - ByteUtils.toUnsigned(this.attackWidth[layer][index]));
      } else {
         offset = this.attackX[layer][index];
      }

      return this.getWorldX(layer, index) + offset;
   }

   private int getAttackRight(int layer, int index) {
      // The right edge adds the inherited getAttackWidth to the possibly mirrored left edge.
      return this.getAttackLeft(layer, index) + this.getAttackWidth(layer, index);
   }

   private int getAttackTop(int layer, int index) {
      return this.getWorldY(layer, index) + this.attackY[layer][index];
   }

   private int getAttackBottom(int layer, int index) {
      // attackHeight is read unsigned, so heights of 128 to 255 stay positive.
      return this.getAttackTop(layer, index) + ByteUtils.toUnsigned(this.attackHeight[layer][index]);
   }

   protected final void onSpriteStep(int layer, int index) {
      // processMove runs on every step, but applyVelocity only while layerLocked for this layer is
      // 0, so setting it to 1 skips the velocity step and keeps the moves.
      this.controller.processMove(layer, index);
      if(this.layerLocked[layer] == 0) {
         this.applyVelocity(layer, index);
      }

   }

   protected final void onFrameEnd(int layer, int index) {
      MoveHandler handler = this.controller;
      // keep starts true and is changed only by the layer 4 and layer 1 branches; every branch
      // sets restore, which the last step reads.
      boolean keep = true;
      int unitType = GameConfig.gameMap.getType(layer, index);
      boolean restore;
      // Layer 4: the checks below decide whether to hide the sprite; every path except kind 30
      // with type 9 ends with result true, so the sprite is then restored to its saved variant.
      if(layer == 4) {
         boolean result;
         decided: {
            ended: {
               int kind = GameConfig.gameMap.getType(layer, index);
               byte type = GameConfig.gameMap.getTileType(layer, index);
               boolean hide = true;
               // Kind 31 with type 2 escapes hiding here only while the hero sprite's type is also
               // 2.
               if(kind == 31 && type == 2) {
                  if(GameConfig.gameMap.getTileType(GameConfig.heroLayer, GameConfig.heroIndex) == 2) {
                     hide = false;
                  }
               } else if(kind == 31 && type == 4) {
                  // Type 4 clears Hero.netEffect to -1, and the sprite is then hidden.
                  Hero.netEffect = -1;
               } else if(kind == 31 && type == 5) {
                  hide = false;
               } else if(kind == 47) {
                  if(type != 10 && type != 12) {
                     // Type 11 skips hiding unless it has state 2 with x minus
                     // Screen.regions[0][3] below 0, or state 3 with that difference above
                     // Screen.regions[0][1].
                     if(type == 11 && (GameConfig.gameMap.getWorldX(layer, index) - Screen.regions[0][3] >= 0 || GameConfig.gameMap.getTileState(layer, index) != 2) && (GameConfig.gameMap.getWorldX(layer, index) - Screen.regions[0][3] <= Screen.regions[0][1] || GameConfig.gameMap.getTileState(layer, index) != 3)) {
                        result = true;
                        break decided;
                     }
                  } else {
                     // Types 10 and 12 reset the layer-1 sprite whose index getFirstParam gives to
                     // type 0, then fall through to hiding.
                     GameConfig.gameMap.setTileType(1, GameConfig.gameMap.getFirstParam(layer, index), (byte)0);
                  }
               } else {
                  // This else also covers kind 31 with types other than 2, 4 and 5; kinds 66, 67,
                  // 72, 73 and kind 31 with type 10 skip hiding, kind 30 with type 9 also skips
                  // the restore, and anything else is hidden.
                  if(kind == 66 || kind == 67) {
                     result = true;
                     break decided;
                  }

                  if(kind == 30 && type == 9) {
                     result = false;
                     break decided;
                  }

                  if(kind == 31 && type == 10) {
                     break ended;
                  }

                  if(kind == 72 || kind == 73) {
                     result = true;
                     break decided;
                  }
               }

               if(hide) {
                  GameConfig.gameMap.setHidden(layer, index, true);
               }
            }

            result = true;
         }

         keep = result;
         restore = keep;
      } else if(layer == 6) {
         // Layer 6 keeps unit 31 at type 7 with no restore; every other sprite on this layer is
         // hidden and then restored.
         if(unitType == 31 && GameConfig.gameMap.getTileType(layer, index) == 7) {
            GameConfig.gameMap.setTileType(layer, index, (byte)7);
            restore = false;
         } else {
            GameConfig.gameMap.setHidden(layer, index, true);
            restore = true;
         }
      } else if((GameEngine.gameData.isTipsShowing() && GameEngine.gameData.tipId == 120 || GameEngine.sceneManager.cutsceneId != -1) && layer != 4) {
         restore = true;
      } else if(layer == GameConfig.heroLayer) {
         Hero hero = GameEngine.hero;
         byte type = GameConfig.gameMap.getTileType(layer, index);
         // While hero.fellBack is set, layer 2 is locked, which makes onSpriteStep skip
         // applyVelocity there, and paused and dead are left as they are.
         if(hero.fellBack) {
            GameConfig.gameMap.layerLocked[2] = 1;
         } else {
            // With comboPress 1, types 13 to 19 map to 23 to 29, e.g. 15 becomes 25; the local
            // type still holds the value read before this change.
            if(Hero.comboPress != -1 && Hero.comboPress == 1 && type >= 13 && type < 20) {
               GameConfig.gameMap.setTileType(layer, index, (byte)(23 + (type - 13)));
            }

            // Type 22 resets evolveStage and unlocks layer 1; type 9 switches to 6 only when
            // GameConfig.blockMap reads 0 at both bottom corners of the hero's table box.
            if(type == 22) {
               hero.evolveStage = 0;
               GameConfig.gameMap.layerLocked[1] = 0;
            } else if(type == 9 && GameConfig.blockMap.get(GameConfig.gameMap.getLeft(GameConfig.heroLayer, GameConfig.heroIndex), GameConfig.gameMap.getBottom(GameConfig.heroLayer, GameConfig.heroIndex)) == 0 && GameConfig.blockMap.get(GameConfig.gameMap.getRight(GameConfig.heroLayer, GameConfig.heroIndex), GameConfig.gameMap.getBottom(GameConfig.heroLayer, GameConfig.heroIndex)) == 0) {
               GameConfig.gameMap.setTileType(GameConfig.heroLayer, GameConfig.heroIndex, (byte)6);
            }

            hero.paused = false;
            hero.dead = false;
         }

         // restore is true here, so the hero then switches to the saved variant of whatever type
         // it now has.
         restore = keep;
      } else if(layer == 1) {
         // Layer 1: while the scene manager is paused or waiting, no unit logic runs; paused
         // restores directly, and waiting gives result true, which also restores.
         if(GameEngine.sceneManager.paused) {
            restore = true;
         } else {
            int kind = GameConfig.gameMap.getType(layer, index);
            byte type = GameConfig.gameMap.getTileType(layer, index);
            // proceed defaults to true and takes performAction's return for the kinds that call
            // it; it becomes result, so false leaves the sprite on its current type.
            boolean proceed = true;
            boolean result;
            handled: {
               if(GameEngine.sceneManager.isWaiting()) {
                  result = true;
               } else {
                  if(kind == 29) {
                     proceed = handler.performAction(layer, index, 7, 3, 14);
                  } else {
                     if(kind == 60) {
                        // Kind 60 with type 5 is hidden; otherwise, while its base box misses the
                        // hero's, it sets type 3 or 2 by comparing y, or type 1 with state 2 or 3
                        // by comparing x.
                        byte state = GameConfig.gameMap.getTileType(layer, index);
                        if(state == 5) {
                           GameConfig.gameMap.setHidden(layer, index, true);
                        } else {
                           int heroX = GameConfig.gameMap.getWorldX(GameConfig.heroLayer, GameConfig.heroIndex);
                           int heroY = GameConfig.gameMap.getWorldY(GameConfig.heroLayer, GameConfig.heroIndex);
                           int unitX = GameConfig.gameMap.getWorldX(layer, index);
                           int unitY = GameConfig.gameMap.getWorldY(layer, index);
                           if(!GameConfig.gameMap.intersects(layer, index, (byte)2, GameConfig.heroLayer, GameConfig.heroIndex, (byte)2)) {
                              // randomly close in vertically or horizontally
                              if(Math.abs(MoveHandler.random.nextInt() % 100) > 50) {
                                 // abs(nextInt() % 100) lies in 0..99, so 51..99 (49 of 100
                                 // values) take the y branch; equal coordinates on the chosen axis
                                 // leave the type unchanged.
                                 if(heroY > unitY) {
                                    GameConfig.gameMap.setTileType(layer, index, (byte)3);
                                 } else if(heroY < unitY) {
                                    GameConfig.gameMap.setTileType(layer, index, (byte)2);
                                 }
                              } else if(heroX < unitX) {
                                 GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)2);
                              } else if(heroX > unitX) {
                                 GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)3);
                              }
                           }
                        }

                        // Kind 60 always ends with result false, so it is not restored, and this
                        // performAction return is ignored.
                        handler.performAction(layer, index, 7, 5, -1);
                        result = false;
                        break handled;
                     }

                     if(kind == 61) {
                        proceed = handler.performAction(layer, index, 6, 3, 13);
                     } else if(kind == 63) {
                        proceed = handler.performAction(layer, index, 6, 3, 13);
                     } else if(kind == 64) {
                        proceed = handler.performAction(layer, index, 7, 3, 14);
                     } else if(kind == 65) {
                        proceed = handler.performAction(layer, index, 7, 3, 14);
                     } else {
                        if(kind == 68) {
                           // Kind 68 with a type other than 5 or 8 reacts to the hero when
                           // parameter slot 3 is 1, and otherwise picks one of five moves at
                           // random.
                           byte state = GameConfig.gameMap.getTileType(layer, index);
                           if(state != 5 && state != 8) {
                              if(GameConfig.gameMap.getParam(layer, index, 3) == 1) {
                                 int heroX = GameConfig.gameMap.getWorldX(GameConfig.heroLayer, GameConfig.heroIndex);
                                 int heroY = GameConfig.gameMap.getWorldY(GameConfig.heroLayer, GameConfig.heroIndex);
                                 int unitX = GameConfig.gameMap.getWorldX(layer, index);
                                 int unitY = GameConfig.gameMap.getWorldY(layer, index);
                                 // Given the first intersects call, heroX always meets one of the
                                 // two 20-pixel tests, so this branch runs exactly when the two
                                 // base boxes overlap.
                                 if(GameConfig.gameMap.intersects(layer, index, (byte)2, GameConfig.heroLayer, GameConfig.heroIndex, (byte)2) && (!GameConfig.gameMap.intersects(layer, index, (byte)2, GameConfig.heroLayer, GameConfig.heroIndex, (byte)2) || heroX >= unitX - 20 || heroX <= unitX + 20)) {
                                    if(GameConfig.gameMap.intersects(layer, index, (byte)2, GameConfig.heroLayer, GameConfig.heroIndex, (byte)2)) {
                                       int facing;
                                       // Facing is 2 when the hero is left of the unit and 3
                                       // otherwise; the same rule recurs below.
                                       if(heroX < unitX) {
                                          facing = 2;
                                       } else {
                                          facing = 3;
                                       }

                                       // nextInt() % 2 is 0 for even numbers and 1 or -1 for odd
                                       // ones, giving about even odds; setTileVariant comes after
                                       // setTile because a type change reloads the variant from
                                       // the table.
                                       if(MoveHandler.random.nextInt() % 2 == 0) {
                                          GameConfig.gameMap.setTile(layer, index, (byte)9, (byte)facing);
                                          GameConfig.gameMap.setTileVariant(layer, index, (byte)9);
                                       } else {
                                          GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)facing);
                                          GameConfig.gameMap.setTileVariant(layer, index, (byte)1);
                                       }
                                    }
                                 } else {
                                    // roll is 0..99; with the hero within 60 in x and 15 in y of
                                    // the unit (exclusive bounds), rolls 31..99 pick action 6 or 7
                                    // facing the hero, and rolls 0..30 use the positioning rules
                                    // below.
                                    byte roll = (byte)Math.abs(MoveHandler.random.nextInt() % 100);
                                    if(heroX > unitX - 60 && heroX < unitX + 60 && heroY > unitY - 15 && heroY < unitY + 15) {
                                       if(roll > 30) {
                                          int action;
                                          if(MoveHandler.random.nextInt() % 2 == 0) {
                                             action = 6;
                                          } else {
                                             action = 7;
                                          }

                                          int facing;
                                          if(heroX < unitX) {
                                             facing = 2;
                                          } else {
                                             facing = 3;
                                          }

                                          GameConfig.gameMap.setTile(layer, index, (byte)action, (byte)facing);
                                       } else {
                                          int facing;
                                          if(heroX < unitX) {
                                             facing = 2;
                                          } else {
                                             facing = 3;
                                          }

                                          // heroY over unitY by more than 10 sets type 3, under it
                                          // by more than 10 sets 2; otherwise x decides: type 0
                                          // facing the hero within 60, else type 1 with state 2
                                          // (hero left) or 3. E.g. heroY = unitY + 12 gives 3.
                                          if(heroY - 10 > unitY) {
                                             GameConfig.gameMap.setTileType(layer, index, (byte)3);
                                          } else if(heroY + 10 < unitY) {
                                             GameConfig.gameMap.setTileType(layer, index, (byte)2);
                                          } else if(heroX < unitX - 60) {
                                             GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)2);
                                          } else if(heroX <= unitX + 60) {
                                             GameConfig.gameMap.setTile(layer, index, (byte)0, (byte)facing);
                                          } else {
                                             GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)3);
                                          }
                                       }
                                    } else {
                                       int facing;
                                       if(heroX < unitX) {
                                          facing = 2;
                                       } else {
                                          facing = 3;
                                       }

                                       if(heroY - 10 > unitY) {
                                          GameConfig.gameMap.setTileType(layer, index, (byte)3);
                                       } else if(heroY + 10 < unitY) {
                                          GameConfig.gameMap.setTileType(layer, index, (byte)2);
                                       } else if(heroX < unitX - 60) {
                                          GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)2);
                                       } else if(heroX <= unitX + 60) {
                                          GameConfig.gameMap.setTile(layer, index, (byte)0, (byte)facing);
                                       } else {
                                          GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)3);
                                       }
                                    }
                                 }
                              } else {
                                 // Without slot 3 set to 1, abs(nextInt() % 5) in 0..4 picks type
                                 // 0, 2 or 3, or type 1 with state 2 or 3, each about a fifth of
                                 // the time.
                                 switch(Math.abs(MoveHandler.random.nextInt() % 5)) {
                                 case 0:
                                    GameConfig.gameMap.setTileType(layer, index, (byte)0);
                                    break;
                                 case 1:
                                    GameConfig.gameMap.setTileType(layer, index, (byte)2);
                                    break;
                                 case 2:
                                    GameConfig.gameMap.setTileType(layer, index, (byte)3);
                                    break;
                                 case 3:
                                    GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)2);
                                    break;
                                 case 4:
                                    GameConfig.gameMap.setTile(layer, index, (byte)1, (byte)3);
                                 }
                              }
                           }

                           // Like kind 60, kind 68 ends with result false, which skips the waiting
                           // and advance steps and the restore.
                           handler.performAction(layer, index, 8, 5, -1);
                           result = false;
                           break handled;
                        }

                        if(kind == 69) {
                           proceed = handler.performAction(layer, index, 8, 3, 15);
                        } else if(kind == 46) {
                           // A false return from finishBoss1Action gives result false and skips
                           // the steps below; the other boss hooks leave proceed true, and kind 48
                           // runs only while bossActive is set.
                           if(!MoveHandler.finishBoss1Action(layer, index)) {
                              result = false;
                              break handled;
                           }
                        } else if(kind == 47) {
                           MoveHandler.finishBoss2Action(layer, index);
                        } else if(kind == 48 && GameEngine.sceneManager.bossActive) {
                           MoveHandler.finishBoss3Action(layer, index);
                        }
                     }
                  }

                  // This step runs before advanceState. Both need spawnFlag, a target check, and
                  // an index different from Hero.capturedIndex.
                  if((kind == 29 && type == 2 || kind == 61 && type == 2 || kind == 63 && type == 2 || kind == 65 && type == 2 || kind == 69 && type == 2) && MoveHandler.spawnFlag && MoveHandler.isNotTargetable(layer, index) && Hero.capturedIndex != index) {
                     CellUpdater.setWaiting(layer, index);
                  }

                  // Unlike the step above, this one does not need type 2, so it applies to kinds
                  // 29, 61, 63, 65 and 69 with any type.
                  if((kind != 69 || Hero.capturedIndex != index) && (kind == 29 || kind == 63 || kind == 65 || kind == 61 || kind == 69) && MoveHandler.spawnFlag && MoveHandler.isNotTargetable(layer, index) && Hero.capturedIndex != index) {
                     CellUpdater.advanceState(layer, index);
                  }

                  result = proceed;
               }
            }

            keep = result;
            restore = keep;
         }
      } else {
         // Any other layer is only restored; on layer 0, kind 10 with type 1 is first set to type
         // 2 and then restored to that type's saved variant.
         if(layer == 0) {
            int kind = GameConfig.gameMap.getType(layer, index);
            byte type = GameConfig.gameMap.getTileType(layer, index);
            if(kind == 10 && type == 1) {
               GameConfig.gameMap.setTileType(layer, index, (byte)2);
            }
         }

         restore = keep;
      }

      // tileVariants is reloaded from GameConfig.tileParamTable on each change, so a type set
      // earlier in this method is replaced by that type's table variant unless setTileVariant
      // changed it since.
      if(restore) {
         this.setTileType(layer, index, this.tileVariants[layer][index]);
      }

   }

   protected final void allocate2(int layers) {
      // The superclass arrays come first; each layer's rows stay null until allocateRow fills
      // them.
      super.allocate(layers);
      this.tileTypes = new byte[layers][];
      this.tileIds = new byte[layers][];
      this.tileStates = new byte[layers][];
      this.tileParams = new int[layers][][];
      this.tileVariants = new byte[layers][];
      MapLayerData.allocateRows(layers);
   }

   protected final void allocateRow(int layer, int size) {
      // allocateRow writes into the outer arrays that allocate2 creates, so it needs that call
      // first; tileParams rows stay null until setTileUnit.
      super.allocateSlot(layer, size);
      this.tileTypes[layer] = new byte[size];
      this.tileIds[layer] = new byte[size];
      this.tileStates[layer] = new byte[size];
      this.tileParams[layer] = new int[size][];
      this.tileVariants[layer] = new byte[size];
      MapLayerData.allocateCells(layer, size);
   }

   protected final void releaseArrays() {
      // Rows are counted from the inherited spriteIds, so every layer below layerCount needs its
      // rows allocated; super.release runs last, after this class's arrays are dropped.
      for(int layer = 0; layer < this.layerCount; ++layer) {
         for(int index = 0; index < this.spriteIds[layer].length; ++index) {
            this.tileParams[layer][index] = null;
         }

         this.tileParams[layer] = null;
         this.tileTypes[layer] = null;
         this.tileVariants[layer] = null;
         this.tileIds[layer] = null;
         this.tileStates[layer] = null;
      }

      this.tileParams = null;
      this.tileTypes = null;
      this.tileIds = null;
      this.tileStates = null;
      this.tileVariants = null;
      MapLayerData.clear();
      super.release();
   }

   public final byte getTileType(int layer, int index) {
      return this.tileTypes[layer][index];
   }

   public final byte getTileState(int layer, int index) {
      return this.tileStates[layer][index];
   }

   public final void setTile(int layer, int index, byte type, byte state) {
      // setTile and setTileType pass force true, which restarts the frame at 0 on any change;
      // setTileState passes false, which calls setFrame only when the frame differs from
      // bankAction.
      this.applyTileChange(layer, index, type, state, true);
   }

   public final void setTileType(int layer, int index, byte type) {
      this.applyTileChange(layer, index, type, this.tileStates[layer][index], true);
   }

   public final void setTileState(int layer, int index, byte state) {
      this.applyTileChange(layer, index, this.tileTypes[layer][index], state, false);
   }

   public final void resetTileToDefault(int layer, int index) {
      // Takes the next type for this unit id and current type from GameConfig.defaultTileTypes and
      // applies it with setTileType.
      this.setTileType(layer, index, GameConfig.defaultTileTypes[this.tileIds[layer][index]][this.tileTypes[layer][index]]);
   }

   public final void setTileVariant(int layer, int index, byte variant) {
      this.tileVariants[layer][index] = variant;
   }

   private void applyTileChange(int layer, int index, byte type, byte state, boolean force) {
      // A negative type hides the sprite and leaves type, state, variant, frame and flip as they
      // were.
      if(type < 0) {
         this.setHidden(layer, index, true);
      } else {
         byte kind = GameConfig.tileTypeTable[this.tileIds[layer][index]][type];
         int frame = GameConfig.frameTable[this.tileIds[layer][index]][type];
         // When both type and state match the current ones nothing happens even with force, so
         // setting the same pair again does not restart the animation.
         if(this.tileTypes[layer][index] != type || this.tileStates[layer][index] != state) {
            this.tileTypes[layer][index] = type;
            // Each change reloads the saved variant from the table, so onFrameEnd calls
            // setTileVariant after setTile when it wants a different one.
            this.tileVariants[layer][index] = GameConfig.tileParamTable[this.tileIds[layer][index]][type];
            this.tileStates[layer][index] = state;
            boolean flipped = false;
            // Kind 0: state 2 flips, states 0 and 1 keep isFlipped, and any other state is
            // unflipped; the frame is the table frame.
            if(kind == 0) {
               if(state == 2) {
                  flipped = true;
               } else if(state == 1 || state == 0) {
                  flipped = this.isFlipped(layer, index);
               }
            } else if(kind == this.kindOne) {
               if(state == 1) {
                  frame += 1;
               } else if(state == 2) {
                  frame += 2;
                  flipped = true;
               } else if(state == 3) {
                  frame += 2;
               }
            } else if(kind == this.kindThree) {
               if(state == 2) {
                  flipped = true;
               } else if(state == 1) {
                  frame += 1;
                  flipped = this.isFlipped(layer, index);
               } else if(state == 0) {
                  flipped = this.isFlipped(layer, index);
               }
            }

            if(!force) {
               if(frame != this.bankAction[layer][index]) {
                  this.setFrame(layer, index, frame, 0);
               }
            } else {
               this.setFrame(layer, index, frame, 0);
            }

            this.flipX[layer][index] = flipped;
         }

      }
   }

   public final int spawnUnit(int layer, int x, int y, short unitType, byte type, byte state, byte arg1, byte arg2, byte arg3, short extra) {
      // The index that insertSprite returns is the slot that receives the unit data.
      int index = super.insertSprite(layer, GameConfig.spriteTable[unitType], x, y, unitType, (byte)0, false, "", arg1, arg2, arg3, (byte)0, extra);
      this.setTileUnit(layer, index, unitType, type, state);
      return index;
   }

   private void setTileUnit(int layer, int index, int unitType, byte type, byte state) {
      // The unit id is stored first because every table lookup below is indexed by it.
      this.tileIds[layer][index] = (byte)unitType;
      // Any parameter row left from the slot's previous unit is dropped and rebuilt from the new
      // unit's defaults.
      if(this.tileParams[layer][index] != null) {
         this.tileParams[layer][index] = null;
      }

      if(GameConfig.paramCounts[this.tileIds[layer][index]] > 0) {
         this.tileParams[layer][index] = new int[GameConfig.paramCounts[this.tileIds[layer][index]]];

         for(int slot = 0; slot < GameConfig.paramCounts[this.tileIds[layer][index]]; ++slot) {
            this.tileParams[layer][index][slot] = GameConfig.defaultParams[this.tileIds[layer][index]][slot];
         }
      }

      // -1 differs from every non-negative type, so the setTile below always counts as a change
      // and sets frame, flip and variant even if the slot held the same type and state before.
      this.tileTypes[layer][index] = -1;
      this.setTile(layer, index, type, state);
   }

   public final void placeUnit(int layer, int index, int x, int y, short unitType, byte type, byte state, byte arg1, byte arg2, byte arg3, short extra) {
      // Unlike spawnUnit the caller chooses the index, and the inherited addSprite with the longer
      // parameter list is called, not the overload defined below.
      super.addSprite(layer, index, GameConfig.spriteTable[unitType], x, y, unitType, (byte)0, false, "", arg1, arg2, arg3, (byte)0, extra);
      this.setTileUnit(layer, index, unitType, type, state);
   }

   public SpriteMap() {
      this.kindZero = 0;
      this.kindOne = 1;
      this.kindThree = 3;
   }

   // MoveHandler (Game.sprites), CellUpdater (GameConfig.world), Hero (World.objects), the shop
   // screens (GameCanvas.world) and SpriteLayers' draw queue (GameConfig.spriteMap) call the
   // members above under these names.
   public final int getX(int layer, int index) {
      return this.getWorldX(layer, index);
   }

   public final int getY(int layer, int index) {
      return this.getWorldY(layer, index);
   }

   public final void setPosition(int layer, int index, int x, int y) {
      this.setWorldPos(layer, index, x, y);
   }

   /**
    * Action maps to type and direction to state, so setDirection goes through setTileState and
    * restarts the frame only when it differs from bankAction.
    */
   public final byte getAction(int layer, int index) {
      return this.getTileType(layer, index);
   }

   public final void setAction(int layer, int index, byte action) {
      this.setTileType(layer, index, action);
   }

   public final byte getDirection(int layer, int index) {
      return this.getTileState(layer, index);
   }

   public final void setDirection(int layer, int index, byte direction) {
      this.setTileState(layer, index, direction);
   }

   public final void setActionDirection(int layer, int index, byte action, byte direction) {
      this.setTile(layer, index, action, direction);
   }

   /**
    * Writes tileVariants, the type that onFrameEnd restores.
    */
   public final void setSavedAction(int layer, int index, byte action) {
      this.setTileVariant(layer, index, action);
   }

   public final int getProperty(int layer, int index, int slot) {
      return this.getParam(layer, index, slot);
   }

   public final void setProperty(int layer, int index, int slot, int value) {
      this.setParam(layer, index, slot, value);
   }

   /**
    * Overloads the inherited addSprite that placeUnit uses; this one lets insertSprite pick the
    * index through spawnUnit, as addEffect also does.
    */
   public final int addSprite(int layer, int x, int y, short unitType, byte type, byte state, byte arg1, byte arg2, byte arg3, short extra) {
      return this.spawnUnit(layer, x, y, unitType, type, state, arg1, arg2, arg3, extra);
   }

   public final boolean collides(int layer, int index, byte boxKind, int otherLayer, int otherIndex, byte otherBoxKind) {
      return this.intersects(layer, index, boxKind, otherLayer, otherIndex, otherBoxKind);
   }

   /**
    * Removed maps to the inherited hidden flag, the same one that applyTileChange sets for a
    * negative type.
    */
   public final void setRemoved(int layer, int index, boolean removed) {
      this.setHidden(layer, index, removed);
   }

   public final boolean isRemoved(int layer, int index) {
      return this.isHidden(layer, index);
   }

   public final int getWidth(int layer, int index) {
      return this.getWidthOf(layer, index);
   }

   public final int getHeight(int layer, int index) {
      return this.getHeightOf(layer, index);
   }

   public final int getBodyLeft(int layer, int index) {
      return this.getBaseLeft(layer, index);
   }

   public final int getBodyRight(int layer, int index) {
      return this.getBaseRight(layer, index);
   }

   public final int getBodyTop(int layer, int index) {
      return this.getBaseTop(layer, index);
   }

   public final int getBodyBottom(int layer, int index) {
      return this.getBaseBottom(layer, index);
   }

   public final int getBoxOffsetX(int layer, int index) {
      return this.getFlipOffsetX(layer, index);
   }

   public final int getBoxOffsetY(int layer, int index) {
      return this.getOffsetY(layer, index);
   }

   public final int getVelocityX(int layer, int index) {
      return this.getDrawX(layer, index);
   }

   public final int getVelocityY(int layer, int index) {
      return this.getDrawY(layer, index);
   }

   public final void setVelocity(int layer, int index, byte x, byte y) {
      this.setDrawOffset(layer, index, x, y);
   }

   public final void setVelocityX(int layer, int index, byte x) {
      this.setTileFlag(layer, index, x);
   }

   public final int getFrameId(int layer, int index) {
      return this.getFrameIndex(layer, index);
   }

   public final int getFrameTick(int layer, int index) {
      return this.getCurrentFrame(layer, index);
   }

   /**
    * Returns the inherited attack width, the same value getAttackRight adds to the left edge.
    */
   public final int getKeyFrame(int layer, int index) {
      return this.getAttackWidth(layer, index);
   }

   public final int getLeftEdge(int layer, int index) {
      return this.getLeft(layer, index);
   }

   public final int getRightEdge(int layer, int index) {
      return this.getRight(layer, index);
   }

   public final int getDeltaX(int layer, int index) {
      return this.getDrawX(layer, index);
   }

   public final void setState(int layer, int index, byte type) {
      this.setTileType(layer, index, type);
   }

   public final void paint(int layer, Painter g) {
      this.paintQueue(layer, g);
   }

   /**
    * groundAt, getTile and getAction all return the current type.
    */
   public final byte groundAt(int layer, int index) {
      return this.getTileType(layer, index);
   }

   public final int addEffect(int layer, int x, int y, short unitType, byte type, byte state, byte arg1, byte arg2, byte arg3, short extra) {
      return this.spawnUnit(layer, x, y, unitType, type, state, arg1, arg2, arg3, extra);
   }

   /**
    * This two-argument overload returns the byte from getFirstParam, not a slot of tileParams like
    * the three-argument getParam.
    */
   public final byte getParam(int layer, int index) {
      return this.getFirstParam(layer, index);
   }

   public final int getValue(int layer, int index) {
      return this.getSecondParam(layer, index);
   }

   public final byte getTile(int layer, int index) {
      return this.getTileType(layer, index);
   }

   /**
    * This three-argument overload sets only the type and keeps the state, unlike the four-argument
    * setTile.
    */
   public final void setTile(int layer, int index, byte type) {
      this.setTileType(layer, index, type);
   }

   public final int getUnitStat(int layer, int index, int slot) {
      return this.getParam(layer, index, slot);
   }

   public final int getKey(int layer, int index) {
      return this.getWorldY(layer, index);
   }
}
