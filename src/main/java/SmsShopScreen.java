/*
 * Manages the in-game overlays and the paid SMS purchase flow. It draws the HUD bars and quick
 * slots, timed tips, a two-answer list popup, a number picker, a three-row menu and three list
 * panels (bag, craft, shop). openSmsScreen validates the billing ids and builds the offer text.
 * handleSmsKey pages through that text and then moves to screen state 1, where paintSmsScreen
 * renders each SEPlay.mApp.mSms state; on ST_COMPLETE, applyPurchase grants the item and
 * saveProgress writes the flags to the "djsmssave" record. closeSmsScreen restores GameMain.state,
 * restarts background MIDI through playMidi and picks the next SEPlay.screenMode, while the show,
 * paint and key methods of each popup share its visibility fields and reset clears them all.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Per-game shop and overlay state lives in instance fields. The MIDI fields are static so playMidi
 * and stopMidi can run without an instance.
 */
public final class SmsShopScreen {
   /**
    * Raised together with gold by purchases 0 and 5 (1000 and 10000), and stored as an int in the
    * save record.
    */
   public int points = 0;
   /**
    * Inventory behind the HUD quick slots and the bag panel rows; purchase 0 adds six of item 0 to
    * it.
    */
   public Inventory order;
   /**
    * Backs the shop panel. A visible cell maps to a table index through getIndex, and column 1 of
    * that entry is the item id drawn.
    */
   TableList smsPager;
   /**
    * Backs the craft panel rows, its selection arrow and its scroll marker.
    */
   ItemList craftList;
   public ImageSlice imageSet;
   /**
    * Text entries as arrays of character codes, indexed by text id. Tips, the list popup, the menu
    * labels (38 to 40), panel titles and prompts all read from here.
    */
   short[][] textTable;
   public static boolean restoreSavedPosition = false;
   byte bufferA = 0;
   byte bufferB = 0;
   byte bufferC = 0;
   byte bufferD = 0;
   byte bufferE = 0;
   /**
    * Left edge of the 170-pixel-wide panel, centred on screen: a 240-pixel-wide screen gives (240
    * - 170) / 2 = 35.
    */
   public static final short panelX = (short)((GameCanvas.screenWidth - 170) / 2);
   /**
    * Top edge of the 200-pixel-tall panel, centred the same way: a 320-pixel-tall screen gives
    * (320 - 200) / 2 = 60.
    */
   public static final short panelY = (short)((GameCanvas.screenHeight - 200) / 2);
   /**
    * Anchor for the detail text that cursor.paintRange draws inside any of the three panels, 20
    * pixels in from the panel's left edge.
    */
   final short cursorX = (short)(panelX + 20);
   /**
    * Vertical anchor for that detail text, 139 pixels below the panel's top edge, under the four
    * item rows.
    */
   final short cursorY = (short)(panelY + 139);
   /**
    * Draws the detail text of the selected row in the bag, craft and shop panels.
    */
   TextBox cursor = new TextBox();
   byte spareByteA = 0;
   byte spareByteB = 0;
   /**
    * Id of the current tip. Tip 120 never times out and closes only on key 5. Tip 57 is followed
    * by tip 81 when it is dismissed by a key.
    */
   public byte tipId = 0;
   private boolean tipsVisible = false;
   /**
    * Frames left before a tip hides itself. showTips sets it to 40, and paintTips counts it down
    * once per painted frame, except for tip 120.
    */
   private byte tipsTimer = 0;
   TextBox tipsBox = new TextBox();
   private short tipsScroll;
   /**
    * Screen width captured when the tip opened. It sets both the panel width and the wrap width
    * (minus a 20-pixel margin).
    */
   private short tipsScreenWidth;
   private short tipsY;
   private short tipsHeight;
   /**
    * Left x for a single-line tip, centring its characters on the screen.
    */
   private short tipsX;
   /**
    * Ensures Sound.setState(1) runs only once per showing of tip 120, whether showTips or
    * paintTips starts it.
    */
   private boolean tipsSoundPlayed = false;
   private byte listPopupTextId = 0;
   private boolean listPopupVisible = false;
   TextBox listPopupBox = new TextBox();
   private short listPopupX;
   private short listPopupY;
   private short listPopupWidth;
   /**
    * Starts at the full screen height, which is the wrap height given to the first showListPopup;
    * that method then replaces it with the height fitted to the wrapped lines.
    */
   private short listPopupHeight = (short)GameCanvas.screenHeight;
   /**
    * Result of the last handleListPopupKey that closed the popup: 0 for keys 4 and 12, 1 for key
    * 13.
    */
   byte listPopupAnswer = 0;
   /**
    * Current picker value. handleNumberPickerKey keeps it between 1 and pickerMax.
    */
   byte pickerValue = 0;
   private byte pickerMax = 1;
   private boolean numberPickerVisible = false;
   private short numberPickerX = 0;
   private short numberPickerY = 0;
   private short numberPickerWidth = 0;
   private short numberPickerHeight = 0;
   public boolean menuVisible = false;
   /**
    * Selected menu row (0 to 2). paintMenu draws the arrow 30 pixels lower per row.
    */
   byte menuCursor = 0;
   private short menuHeight = 110;
   private short menuWidth = 80;
   /**
    * Centres the 80 by 110 menu; a 240-pixel-wide screen gives x = 80.
    */
   private short menuX = (short)((GameCanvas.screenWidth - menuWidth) / 2);
   private short menuY = (short)((GameCanvas.screenHeight - menuHeight) / 2);
   TextBox spareBox = new TextBox();
   boolean bagPanelVisible = false;
   /**
    * Zero while the bag list has focus. Only then are the row arrow and the detail text drawn.
    */
   byte bagPickerState = 0;
   boolean craftPanelVisible = false;
   /**
    * Zero while the craft list has focus, with the same drawing effect as bagPickerState.
    */
   byte craftQuestionState = 0;
   boolean shopPanelVisible = false;
   /**
    * Zero while the shop list has focus, which shows the row arrow and the detail text.
    */
   byte shopCursorState = 0;
   /**
    * Paged offer text shown in SMS screen state 0. openSmsScreen fills it and handleSmsKey scrolls
    * and pages it.
    */
   TextWrapper smsMessage = new TextWrapper();
   /**
    * Purchase flags and counters, written in a fixed order by saveProgress and read back in the
    * same order by loadProgress.
    */
   byte saveFlag1 = 0;
   /**
    * Remaining continues. Purchase 6 sets it to 5 and useContinue lowers it by one. While it is
    * positive, closing purchase 6 shows the continue prompt.
    */
   byte saveLevel = 0;
   byte saveFlag2 = 0;
   byte saveFlag3 = 0;
   byte saveFlag4 = 0;
   byte saveFlag5 = 0;
   byte saveFlag6 = 0;
   byte saveFlag7 = 0;
   /**
    * 0 shows smsMessage, 1 hands painting and keys to the Sms states, and 2 waits for key 13
    * before closing.
    */
   private int screenState;
   /**
    * Index of the purchase being offered. It selects sms.prices and sms.itemNames, becomes
    * sms.itemIndex and decides the screen mode on close.
    */
   private int pendingAction;
   /**
    * Holds the continue-count prompt built by showSaveLevelPrompt.
    */
   TextBox sendPrompt = new TextBox();
   /**
    * Decoded strings read by loadStrings, one per resource entry.
    */
   String[] strings;
   TextWrapper smsDialog = new TextWrapper();
   /**
    * While true, paintTips draws nothing and does not count its timer down. reset clears it.
    */
   boolean paintLocked = false;
   // Hero and MoveHandler read the text table under this name.
   short[][] texts;
   // Set while the hero leaves the stage through an exit.
   boolean exiting = false;
   /**
    * True once midiPlayer has started. playMidi refuses to load another track until stopMidi
    * clears it.
    */
   private static boolean midiLoaded;
   /**
    * Limits playMidi to a single retry after MediaException -18.
    */
   private static boolean midiRetried;
   private static Player midiPlayer;
   /**
    * Volume level given to the VolumeControl; playMidi sets it to 30 before each load.
    */
   private static byte midiVolume = 0;

   /**
    * Draws a digit string with sprite frames placed 6 pixels apart, and "/" with frame 67. Align 0
    * and 1 use digit frames 57 + d, and align 2 and 3 use frames 71 + d. Align 0 and 2 treat x as
    * the left edge, while 1 and 3 treat it as the right edge: "12" with align 1 at x = 100 starts
    * at 100 - 12 = 88. Any other character makes Integer.parseInt throw NumberFormatException.
    */
   public final void drawNumber(Painter painter, String text, int x, int y, int align) {
      int startX = x;
      if(align == 0) {
         startX = x;
      } else if(align == 1) {
         startX = x - text.length() * 6;
      } else if(align == 2) {
         startX = x;
      } else if(align == 3) {
         startX = x - text.length() * 6;
      }

      for(int index = 0; index < text.length(); ++index) {
         if(text.substring(index, index + 1).equals("/")) {
            painter.drawFrame(this.imageSet.sheet, 67, startX + index * 6, y, 0);
         } else if(align < 2) {
            painter.drawFrame(this.imageSet.sheet, 57 + Integer.parseInt(text.substring(index, index + 1)), startX + index * 6, y, 0);
         } else {
            painter.drawFrame(this.imageSet.sheet, 71 + Integer.parseInt(text.substring(index, index + 1)), startX + index * 6, y, 0);
         }
      }

   }

   /**
    * Draws a 9-pixel-high bar: a dark background of the full width, then 16-pixel segment frames
    * clipped to width * value / max, so only the filled share shows. For example, hp 50 of 100 on
    * width 84 shows 42 pixels. Type 0 uses frame 26, 1 uses 46, 2 uses 27, 3 uses 28, and any
    * other type keeps 26. max must not be zero because it divides.
    */
   void drawBar(Painter painter, int x, int y, int value, int max, int width, int type) {
      // width / 16 segments, plus one when that quotient is nonzero. Width 84 gives 5 + 1 = 6
      // segments covering 96 pixels, and the clip cuts off the excess.
      byte segments = (byte)(width / 16);
      int frame = 26;
      if(width / 16 != 0) {
         ++segments;
      }

      switch(type) {
      case 0:
         frame = 26;
         break;
      case 1:
         frame = 46;
         break;
      case 2:
         frame = 27;
         break;
      case 3:
         frame = 28;
      }

      // Resets the clip first so a clip left by earlier drawing cannot cut off the background
      // fill.
      painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      painter.setColor(40, 32, 136);
      painter.fillRect(x, y, width, 9);
      // clip to the filled part so the segment frames only show up to the current value
      painter.setClip(x, y, width * value / max, 9);

      for(int segment = 0; segment < segments; ++segment) {
         painter.drawFrame(this.imageSet.sheet, frame, x + (segment << 4), y, 0);
      }

      // Leaves the full-screen clip in place for the drawing that follows.
      painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Draws the HP and MP bars, the frame corners, the soft-key corners, three bottom slots (left
    * and right quick items, middle evolve icon) and, during a boss fight, a boss health bar.
    */
   public final void paintHud(Painter painter) {
      // Values above 1000 are written back as 999 before drawing, so the player's stats themselves
      // are changed here; exactly 1000 is left as it is.
      if(SEPlay.player.maxHp > 1000) {
         SEPlay.player.maxHp = 999;
      }

      if(SEPlay.player.hp > 1000) {
         SEPlay.player.hp = 999;
      }

      // No bar is drawn at zero or below, which also keeps the clip width from going negative.
      if(SEPlay.player.hp > 0) {
         this.drawBar(painter, 16, 14, SEPlay.player.hp, SEPlay.player.maxHp, 84, 0);
      }

      if(SEPlay.player.maxMp > 1000) {
         SEPlay.player.maxMp = 999;
      }

      if(SEPlay.player.mp > 1000) {
         SEPlay.player.mp = 999;
      }

      if(SEPlay.player.mp > 0) {
         this.drawBar(painter, 142, 14, SEPlay.player.mp, SEPlay.player.maxMp, 84, 1);
      }

      painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.imageSet.drawPart(painter, 0, new int[1], 4, -5);
      // The swapped setting trades corners between frame parts 1 and 2.
      if(GameCanvas.softKeysSwapped) {
         this.imageSet.drawPart(painter, 1, new int[1], 0, GameCanvas.screenHeight - 23);
         this.imageSet.drawPart(painter, 2, new int[1], GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 23);
      } else {
         this.imageSet.drawPart(painter, 2, new int[1], 0, GameCanvas.screenHeight - 23);
         this.imageSet.drawPart(painter, 1, new int[1], GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 23);
      }

      // The three slots sit 32 pixels apart around the screen centre: centre - 44, centre - 12 and
      // centre + 20.
      int leftSlotX = GameCanvas.centerX - 44;
      int middleSlotX = GameCanvas.centerX - 12;
      int rightSlotX = GameCanvas.centerX + 20;
      int slotY = GameCanvas.screenHeight - 23;
      this.imageSet.drawPart(painter, 3, new int[1], leftSlotX, slotY);
      this.imageSet.drawPart(painter, 3, new int[1], middleSlotX, slotY);
      this.imageSet.drawPart(painter, 3, new int[1], rightSlotX, slotY);
      // A quick slot holding -1 is empty, so no icon or count is drawn; its label frame (68) below
      // is drawn either way.
      if(this.order.quickSlots[0] != -1) {
         painter.drawFrame(SEPlay.itemSprites, ItemTable.getValue(this.order.quickSlots[0], 4), leftSlotX + 4, slotY + 4, 0);
         this.drawNumber(painter, String.valueOf(SEPlay.shop.order.getSlotCount(0)), leftSlotX, slotY, 2);
      }

      painter.drawFrame(SEPlay.shop.imageSet.sheet, 68, leftSlotX + 9, slotY + 17, 0);
      if(this.order.quickSlots[1] != -1) {
         painter.drawFrame(SEPlay.itemSprites, ItemTable.getValue(this.order.quickSlots[1], 4), rightSlotX + 4, slotY + 4, 0);
         this.drawNumber(painter, String.valueOf(SEPlay.shop.order.getSlotCount(1)), rightSlotX, slotY, 2);
      }

      painter.drawFrame(SEPlay.shop.imageSet.sheet, 69, rightSlotX + 9, slotY + 17, 0);
      // Evolve stages map to icons as 1 to 41, 2 to 42, 3 to 46 and 4 to 45; any other positive
      // stage keeps 41. The icon shows only from stage 3 onward.
      if(GameCanvas.level.getNumber() >= 3 && SEPlay.player.evolveStage > 0) {
         int icon = 41;
         switch(SEPlay.player.evolveStage) {
         case 1:
            icon = 41;
            break;
         case 2:
            icon = 42;
            break;
         case 3:
            icon = 46;
            break;
         case 4:
            icon = 45;
         }

         painter.drawFrame(SEPlay.itemSprites, icon, middleSlotX + 4, slotY + 4, 0);
      }

      painter.drawFrame(SEPlay.shop.imageSet.sheet, 70, middleSlotX + 10, slotY + 17, 0);
      // Boss bar: a red fill of current * barWidth / maximum inside a white outline, 40 pixels
      // above the bottom. On a 240-pixel screen, 110 of 220 hp fills 110 of the 220 pixels.
      if(Hero.bossIndex != -1) {
         int current = GameCanvas.world.getUnitStat(1, Hero.bossIndex, 0);
         int maximum = GameCanvas.world.getUnitStat(1, Hero.bossIndex, 1);
         short barWidth = (short)(GameCanvas.screenWidth - 20);
         painter.setColor(255, 0, 0);
         painter.fillRect(10, GameCanvas.screenHeight - 40, current * barWidth / maximum, 5);
         painter.setColor(255, 255, 255);
         painter.drawRect(10, GameCanvas.screenHeight - 40, barWidth, 5);
      }
   }

   /**
    * Applies a consumable by type. It returns false with no change, after a tip, when the item
    * would have no effect, and true otherwise. Types 0 to 2 heal 20, 50 or 100 capped at maxHp.
    * Any negative type takes the full-heal branch. Types 3, 5, 6 and 7 raise a stat up to its cap,
    * type 4 sends the hero to stage 12, and types above 7 change nothing but still return true.
    */
   public final boolean applyItem(int itemType) {
      if(itemType < 3) {
         if(SEPlay.player.hp >= SEPlay.player.maxHp) {
            this.showTips((byte)35, null);
            return false;
         }

         if(itemType == 0) {
            SEPlay.player.hp += 20;
         } else if(itemType == 1) {
            SEPlay.player.hp += 50;
         } else if(itemType == 2) {
            SEPlay.player.hp += 100;
         } else {
            SEPlay.player.hp = SEPlay.player.maxHp;
         }

         if(SEPlay.player.hp > SEPlay.player.maxHp) {
            SEPlay.player.hp = SEPlay.player.maxHp;
         }
      } else if(itemType == 3) {
         if(SEPlay.player.maxMp >= 999) {
            this.showTips((byte)35, null);
            return false;
         }

         SEPlay.player.maxMp += 50;
         if(SEPlay.player.maxMp > 999) {
            SEPlay.player.maxMp = 999;
         }
      } else if(itemType == 4) {
         // On stages 32, 45, 61, 75 and 90, type 4 is refused with tip 84; on stage 12 itself it
         // is refused with tip 35.
         if(GameCanvas.level.getNumber() == 32 || GameCanvas.level.getNumber() == 45 || GameCanvas.level.getNumber() == 61 || GameCanvas.level.getNumber() == 75 || GameCanvas.level.getNumber() == 90) {
            this.showTips((byte)84, null);
            return false;
         }

         if(GameCanvas.level.getNumber() == 12) {
            this.showTips((byte)35, null);
            return false;
         }

         // Requests the move to stage 12. The pending flag is set again after the sound change,
         // with the same value.
         SEPlay.player.stageChangePending = true;
         SEPlay.player.pendingStage = 12;
         // A soundState of 1 is switched to 0, and Sound is told the same.
         if(SEPlay.soundState == 1) {
            SEPlay.soundState = 0;
            Sound.setState((byte)0);
         }

         SEPlay.player.stageChangePending = true;
      } else if(itemType == 5) {
         // Attack power is capped at the defense value: 38 against 40 becomes 43 and is then cut
         // to 40.
         if(SEPlay.player.attackPower >= SEPlay.player.defense) {
            this.showTips((byte)35, null);
            return false;
         }

         SEPlay.player.attackPower += 5;
         if(SEPlay.player.attackPower > SEPlay.player.defense) {
            SEPlay.player.attackPower = SEPlay.player.defense;
         }
      } else if(itemType == 6) {
         // Speed is capped at the experience value, the same way attack power is capped at
         // defense.
         if(SEPlay.player.speed >= SEPlay.player.experience) {
            this.showTips((byte)35, null);
            return false;
         }

         SEPlay.player.speed += 5;
         if(SEPlay.player.speed > SEPlay.player.experience) {
            SEPlay.player.speed = SEPlay.player.experience;
         }
      } else if(itemType == 7) {
         if(SEPlay.player.maxHp >= 999) {
            this.showTips((byte)35, null);
            return false;
         }

         // Unlike the MP case, the cap check here uses >=, so reaching exactly 999 also stores
         // 999.
         SEPlay.player.maxHp += 20;
         if(SEPlay.player.maxHp >= 999) {
            SEPlay.player.maxHp = 999;
         }
      }

      return true;
   }

   /**
    * Returns true when the key was taken by the tip. While the hero stands on tile 22, the tip
    * counts as hidden and no key is taken. An ordinary tip closes on any key; tip 120 closes only
    * on key 5.
    */
   public final boolean handleTipsKey(int key) {
      if(this.tipsVisible && GameCanvas.world.getTile(Game.heroLayer, Game.heroIndex) == 22) {
         return false;
      } else if(this.tipId != 120) {
         if(this.tipsVisible) {
            this.tipsVisible = false;
            if(SEPlay.soundState == 0) {
               Sound.setState((byte)0);
            }

            // Closing tip 57 opens tip 81 straight away, so the two show in sequence.
            if(this.tipId == 57) {
               this.showTips((byte)81, null);
            }

            return true;
         } else {
            return false;
         }
      } else if(key == 5 && this.tipsVisible) {
         this.tipsVisible = false;
         // Clears the guard so the next showing of tip 120 starts its sound again.
         this.tipsSoundPlayed = false;
         if(SEPlay.soundState == 0) {
            Sound.setState((byte)0);
         }

         // If the hero's tile holds 1 when tip 120 is dismissed, it is set to 0.
         if(GameCanvas.world.getTile(Game.heroLayer, Game.heroIndex) == 1) {
            GameCanvas.world.setTile(Game.heroLayer, Game.heroIndex, (byte)0);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Hides the current tip immediately, bypassing its timer, and resets Sound when soundState is
    * 0.
    */
   public final void hideTips() {
      this.tipsVisible = false;
      if(SEPlay.soundState == 0) {
         Sound.setState((byte)0);
      }

   }

   /**
    * Opens a tip for 40 frames. A null text means textTable[id] is used. The text wraps to the
    * screen width minus 20, and the panel height is lineHeight * lines + 20, centred vertically.
    * Any exception is printed and the method returns, with the fields set before the failure
    * keeping their new values.
    */
   public final void showTips(byte id, short[] text) {
      try {
         this.tipId = id;
         this.tipsVisible = true;
         this.tipsTimer = 40;
         this.tipsScreenWidth = (short)GameCanvas.screenWidth;
         this.tipsBox.clear();
         if(text == null) {
            this.tipsBox.setText(this.textTable[id], this.tipsScreenWidth - 20, GameCanvas.screenHeight, false, 1);
            // Centres a single line: a 240-pixel width with charWidth 12 and 10 codes gives (240 -
            // 120) / 2 = 60.
            this.tipsX = (short)((this.tipsScreenWidth - TextBox.charWidth * this.textTable[this.tipId].length) / 2);
         } else {
            this.tipsBox.setText(text, this.tipsScreenWidth - 20, GameCanvas.screenHeight, false, 1);
            this.tipsX = (short)((this.tipsScreenWidth - TextBox.charWidth * text.length) / 2);
         }

         byte lines = (byte)this.tipsBox.lineCount;
         this.tipsScroll = 0;
         this.tipsHeight = (short)(GameCanvas.font.lineHeight * lines + 20);
         this.tipsY = (short)((GameCanvas.screenHeight - this.tipsHeight) / 2);
         // Tip 120 starts its sound at once unless the hero is on tile 22; in that case paintTips
         // starts it on the first frame the tip is drawn.
         if(id == 120 && GameCanvas.world.getTile(Game.heroLayer, Game.heroIndex) != 22) {
            this.tipsSoundPlayed = true;
            Sound.setState((byte)1);
         }

      } catch (Exception exception) {
         System.out.println(new StringBuffer("showTs:").append(exception.toString()).toString());
      }
   }

   /**
    * Paints and ages the tip once per frame. This is where a timed tip hides itself; the last
    * frame is still drawn.
    */
   public final void paintTips(Painter painter) {
      if(!this.paintLocked) {
         if(this.tipsVisible && GameCanvas.world.getTile(Game.heroLayer, Game.heroIndex) == 22) {
            return;
         }

         if(this.tipsVisible) {
            if(this.tipId == 120 && !this.tipsSoundPlayed) {
               this.tipsSoundPlayed = true;
               Sound.setState((byte)1);
            }

            // Resets SEPlay.keys on every frame a tip is drawn.
            SEPlay.keys.reset();
            // Tip 120 is not counted down, so it stays until handleTipsKey or hideTips closes it.
            if(this.tipId != 120) {
               --this.tipsTimer;
            }

            if(this.tipsTimer <= 0) {
               this.tipsVisible = false;
               if(SEPlay.soundState == 0) {
                  Sound.setState((byte)0);
               }
            }

            this.imageSet.drawPanel(painter, 0, 0, this.tipsY, this.tipsScreenWidth, this.tipsHeight);
            painter.setColor(255, 255, 255);
            // A single line is centred with tipsX, while wrapped text starts at the 10-pixel
            // margin.
            if(this.tipsBox.lineCount == 1) {
               this.tipsBox.paint(painter, 0 + this.tipsX, this.tipsY + 10);
            } else {
               this.tipsBox.paint(painter, 10, this.tipsY + 10);
            }

            // Tip 120 also gets a sprite in the panel's bottom-right corner.
            if(this.tipId == 120) {
               GameCanvas.drawSprite(painter, 66, 33, 0 + this.tipsScreenWidth - 15, this.tipsY + this.tipsHeight - 15, false);
            }

         }
      }
   }

   public final boolean isTipsVisible() {
      // Reports false while the hero is on tile 22, matching the guards in handleTipsKey and
      // paintTips.
      return this.tipsVisible && GameCanvas.world.getTile(Game.heroLayer, Game.heroIndex) == 22?false:this.tipsVisible;
   }

   // Hero, MoveHandler, SpriteMap and GameMain reach these screens under their own names.
   public final void showMessage(byte id, short[] text) {
      this.showTips(id, text);
   }

   /**
    * Reports only the tip state, not menuVisible.
    */
   public final boolean isMenuOpen() {
      return this.isTipsVisible();
   }

   public final boolean isTipsShowing() {
      return this.isTipsVisible();
   }

   public final void paint(Painter painter) {
      this.paintSmsScreen(painter);
   }

   public final void handleKey(int key) {
      this.handleSmsKey(key);
   }

   public final void open(int mode, int itemIndex) {
      this.openSmsScreen(mode, itemIndex);
   }

   /**
    * Spends one continue after a lethal hit and saves the count.
    */
   public final void useContinue() {
      --this.saveLevel;
      this.saveProgress();
   }

   /**
    * Closes every popup, menu and panel when a stage starts.
    */
   public final void reset() {
      this.tipsVisible = false;
      this.listPopupVisible = false;
      this.numberPickerVisible = false;
      this.menuVisible = false;
      this.bagPanelVisible = false;
      this.craftPanelVisible = false;
      this.shopPanelVisible = false;
      this.exiting = false;
      this.paintLocked = false;
   }

   /**
    * Opens the popup at panelX, 50 pixels below panelY and 170 wide, wraps textTable[textId] and
    * fits the height to the wrapped lines plus 20. The println calls print progress markers.
    */
   public final void showListPopup(byte textId) {
      System.out.println("==1");
      this.listPopupTextId = textId;
      this.listPopupVisible = true;
      this.listPopupX = panelX;
      this.listPopupY = (short)(panelY + 50);
      this.listPopupWidth = 170;
      System.out.println("==2");
      this.listPopupBox.clear();
      this.listPopupBox.setText(this.textTable[textId], this.listPopupWidth, this.listPopupHeight, false, 1);
      byte lines = (byte)this.listPopupBox.lineCount;
      this.listPopupHeight = (short)(GameCanvas.font.lineHeight * lines + 20);
      System.out.println("==6");
   }

   /**
    * A single line is centred using its code count times charWidth; wrapped text starts 10 pixels
    * in.
    */
   public final void paintListPopup(Painter painter) {
      if(this.listPopupVisible) {
         this.imageSet.drawPanel(painter, 0, this.listPopupX, this.listPopupY, this.listPopupWidth, this.listPopupHeight);
         painter.setColor(255, 255, 255);
         if(this.listPopupBox.lineCount == 1) {
            this.listPopupBox.paint(painter, this.listPopupX + (this.listPopupWidth - TextBox.charWidth * this.textTable[this.listPopupTextId].length) / 2, this.listPopupY + 10);
         } else {
            this.listPopupBox.paint(painter, this.listPopupX + 10, this.listPopupY + 10);
         }

      }
   }

   /**
    * Keys 4 and 12 set listPopupAnswer to 0, and key 13 sets it to 1. Both close the popup. Other
    * keys are not consumed.
    */
   public final boolean handleListPopupKey(int key) {
      if(key != 4 && key != 12) {
         if(key == 13) {
            this.listPopupAnswer = 1;
            this.listPopupVisible = false;
            return true;
         } else {
            return false;
         }
      } else {
         this.listPopupAnswer = 0;
         this.listPopupVisible = false;
         return true;
      }
   }

   /**
    * Opens the picker with upper bound max. A bound of 99 starts at 1, and any other bound starts
    * at the bound itself. The 70-pixel box is centred in the 170 by 200 panel: a line height of 16
    * gives a height of 36 and y = panelY + 82.
    */
   void showNumberPicker(byte max) {
      this.pickerMax = max;
      this.numberPickerVisible = true;
      if(max == 99) {
         this.pickerValue = 1;
      } else {
         this.pickerValue = max;
      }

      this.numberPickerWidth = 70;
      this.numberPickerHeight = (short)(GameCanvas.font.lineHeight + 20);
      this.numberPickerX = (short)(panelX + (170 - this.numberPickerWidth) / 2);
      this.numberPickerY = (short)(panelY + (200 - this.numberPickerHeight) / 2);
   }

   public final void paintNumberPicker(Painter painter) {
      if(this.numberPickerVisible) {
         this.imageSet.drawPanel(painter, 0, this.numberPickerX, this.numberPickerY, this.numberPickerWidth, this.numberPickerHeight);
         painter.setColor(255, 255, 255);
         String value = String.valueOf(this.pickerValue);
         painter.drawString(value, this.numberPickerX + (this.numberPickerWidth - GameCanvas.font.stringWidth(value)) / 2, this.numberPickerY + 10, 0);
      }
   }

   /**
    * Returns 0 while the picker stays open, including after keys 2 and 3 move the value within 1
    * to pickerMax. It returns 1 after keys 12 or 4 and 2 after key 13; both of those close the
    * picker.
    */
   public final byte handleNumberPickerKey(int key) {
      if(key == 2) {
         if(this.pickerValue > 1) {
            --this.pickerValue;
         }
      } else if(key == 3) {
         if(this.pickerValue < this.pickerMax) {
            ++this.pickerValue;
         }
      } else {
         if(key == 12 || key == 4) {
            this.numberPickerVisible = false;
            return 1;
         }

         if(key == 13) {
            this.numberPickerVisible = false;
            return 2;
         }
      }

      return 0;
   }

   /**
    * Draws three rows 30 pixels apart, labelled with textTable[38] to [40], and arrow frame 56
    * beside the row at menuCursor, then the soft keys.
    */
   public final void paintMenu(Painter painter) {
      if(this.menuVisible) {
         this.imageSet.drawPanel(painter, 0, this.menuX, this.menuY, this.menuWidth, this.menuHeight);

         for(int row = 0; row < 3; ++row) {
            this.imageSet.drawPart(painter, 10, new int[1], this.menuX + this.menuWidth - 50, this.menuY + 10 + row * 30);
            painter.setColor(255, 255, 255);
            TextBox.drawText(painter, this.textTable[38 + row], this.menuX + this.menuWidth - 50 + 4, this.menuY + 10 + 3 + row * 30, 0);
         }

         painter.drawFrame(this.imageSet.sheet, 56, this.menuX + this.menuWidth - 50 - 20, this.menuY + 10 + 5 + this.menuCursor * 30, 0);
         this.paintSoftKeys(painter);
      }
   }

   /**
    * All three panels share one layout: frame part 5 at the panel corner, a title box, four
    * visible rows 22 pixels apart in a single column, the arrow at the selected row while the list
    * has focus, the detail text, a scroll marker and the soft-key icons. The titles are
    * textTable[39] for bag, [38] for craft and [40] for shop.
    */
   public final void paintPanels(Painter painter) {
      if(this.bagPanelVisible) {
         this.imageSet.drawPart(painter, 5, new int[1], panelX, panelY);
         painter.setColor(16, 10, 84);
         painter.fillRect(panelX + 24, panelY + 8, 124, 33);
         painter.setColor(255, 255, 255);
         TextBox.drawText(painter, this.textTable[39], panelX + 85 - 14, panelY + 8 + 10, 0);

         for(int row = 0; row < 4; ++row) {
            for(int col = 0; col < 1; ++col) {
               int item;
               if((item = this.order.getItem(col, row)) != -1) {
                  painter.drawFrame(SEPlay.itemSprites, ItemTable.getValue(item, 4), panelX + 33 + (col << 4), panelY + 45 + row * 22, 0);
                  painter.setColor(255, 255, 255);
                  TextBox.drawText(painter, ItemTable.getText(item, 1), panelX + 33 + 18 + (col << 4), panelY + 47 + row * 22, 0);
                  // The bag amount is drawn right-aligned (align 1) at 69 pixels past the name's
                  // start, lowered 5 pixels.
                  this.drawNumber(painter, String.valueOf(SEPlay.shop.order.getAmount(row, col)), panelX + 33 + 18 + (col << 4) + 69, panelY + 47 + row * 22 + 5, 1);
               }

               if(this.bagPickerState == 0 && row == this.order.getSelectedRow()) {
                  painter.drawFrame(this.imageSet.sheet, 56, panelX + 5 + (col << 4), panelY + 50 + row * 22, 0);
               }
            }
         }

         // Detail text is drawn only when the selected bag cell holds an item; the column is
         // cursorIndex modulo columns.
         if(this.bagPickerState == 0 && this.order.getItem(this.order.cursorIndex % this.order.columns, this.order.getSelectedRow()) != -1) {
            painter.setColor(255, 255, 255);
            this.cursor.paintRange(painter, this.cursorX, this.cursorY, -1, 5, true);
            // paintRange may leave a narrow clip, so the full screen is restored for the scroll
            // marker.
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         painter.setColor(40, 36, 136);
         int barOffset;
         // Marker offset is 71 * scrollRow / (itemCount - 1). With 9 items at scroll row 4 that is
         // 71 * 4 / 8 = 35, so the marker sits at panelY + 84. One item or none keeps it at the
         // top and avoids dividing by zero.
         if(this.order.itemCount - 1 <= 0) {
            barOffset = 0;
         } else {
            barOffset = 71 * this.order.getScrollRow() / (this.order.itemCount - 1);
         }

         painter.fillRect(panelX + 137, panelY + 49 + barOffset, 7, 4);
         // Soft-key icons 47 and 48 trade sides with the swapped setting, as in paintHud.
         if(GameCanvas.softKeysSwapped) {
            painter.drawFrame(this.imageSet.sheet, 47, panelX + 12, panelY + 200 - 20, 0);
            painter.drawFrame(this.imageSet.sheet, 48, panelX + 170 - 36, panelY + 200 - 20, 0);
         } else {
            painter.drawFrame(this.imageSet.sheet, 48, panelX + 12, panelY + 200 - 20, 0);
            painter.drawFrame(this.imageSet.sheet, 47, panelX + 170 - 36, panelY + 200 - 20, 0);
         }
      }

      if(this.craftPanelVisible) {
         this.imageSet.drawPart(painter, 5, new int[1], panelX, panelY);
         painter.setColor(16, 10, 84);
         painter.fillRect(panelX + 24, panelY + 8, 124, 33);
         painter.setColor(255, 255, 255);
         TextBox.drawText(painter, this.textTable[38], panelX + 85 - 14, panelY + 8 + 10, 0);

         for(int row = 0; row < 4; ++row) {
            for(int col = 0; col < 1; ++col) {
               int item;
               if((item = this.craftList.getItem(col, row)) != -1) {
                  painter.drawFrame(SEPlay.itemSprites, ItemTable.getValue(item, 4), panelX + 33 + (col << 4), panelY + 45 + row * 22, 0);
                  painter.setColor(255, 255, 255);
                  TextBox.drawText(painter, ItemTable.getText(item, 1), panelX + 33 + 18 + (col << 4), panelY + 47 + row * 22, 0);
               }

               if(this.craftQuestionState == 0 && row == this.craftList.getSelectedRow()) {
                  painter.drawFrame(this.imageSet.sheet, 56, panelX + 5 + (col << 4), panelY + 50 + row * 22, 0);
               }
            }
         }

         // The craft detail text needs a non-empty selection, checked through getSelectedItem.
         if(this.craftQuestionState == 0 && this.craftList.getSelectedItem() != -1) {
            painter.setColor(255, 255, 255);
            this.cursor.paintRange(painter, this.cursorX, this.cursorY, -1, 5, true);
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         painter.setColor(40, 36, 136);
         int barOffset;
         if(this.craftList.count - 1 <= 0) {
            barOffset = 0;
         } else {
            barOffset = 71 * this.craftList.getScrollRow() / (this.craftList.count - 1);
         }

         painter.fillRect(panelX + 137, panelY + 49 + barOffset, 7, 4);
         if(GameCanvas.softKeysSwapped) {
            painter.drawFrame(this.imageSet.sheet, 47, panelX + 12, panelY + 200 - 20, 0);
            painter.drawFrame(this.imageSet.sheet, 48, panelX + 170 - 36, panelY + 200 - 20, 0);
         } else {
            painter.drawFrame(this.imageSet.sheet, 48, panelX + 12, panelY + 200 - 20, 0);
            painter.drawFrame(this.imageSet.sheet, 47, panelX + 170 - 36, panelY + 200 - 20, 0);
         }
      }

      if(this.shopPanelVisible) {
         // Any exception while drawing the shop panel is printed and the panel stays partly drawn
         // for that frame.
         try {
            this.imageSet.drawPart(painter, 5, new int[1], panelX, panelY);
            painter.setColor(16, 10, 84);
            painter.fillRect(panelX + 24, panelY + 8, 124, 33);
            painter.setColor(255, 255, 255);
            TextBox.drawText(painter, this.textTable[40], panelX + 85 - 14, panelY + 8 + 10, 0);

            for(int row = 0; row < 4; ++row) {
               for(int col = 0; col < 1; ++col) {
                  int item;
                  // The visible cell is turned into a table index first, and column 1 of that
                  // entry is the item id; -1 leaves the row blank.
                  if((item = this.smsPager.getEntry(this.smsPager.getIndex(col, row), 1)) != -1) {
                     painter.drawFrame(SEPlay.itemSprites, ItemTable.getValue(item, 4), panelX + 33 + (col << 4), panelY + 45 + row * 22, 0);
                     painter.setColor(255, 255, 255);
                     TextBox.drawText(painter, ItemTable.getText(item, 1), panelX + 33 + 18 + (col << 4), panelY + 47 + row * 22, 0);
                  }

                  if(this.shopCursorState == 0 && row == this.smsPager.getSelectedRow()) {
                     painter.drawFrame(this.imageSet.sheet, 56, panelX + 5 + (col << 4), panelY + 50 + row * 22, 0);
                  }
               }
            }

            // Unlike bag and craft, the shop draws its detail text whenever it has focus, without
            // checking for an empty row.
            if(this.shopCursorState == 0) {
               painter.setColor(255, 255, 255);
               this.cursor.paintRange(painter, this.cursorX, this.cursorY, -1, 5, true);
               painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            painter.setColor(40, 36, 136);
            int barOffset;
            if(this.smsPager.getCount() - 1 <= 0) {
               barOffset = 0;
            } else {
               barOffset = 71 * this.smsPager.getScrollRow() / (this.smsPager.getCount() - 1);
            }

            painter.fillRect(panelX + 137, panelY + 49 + barOffset, 7, 4);
            if(GameCanvas.softKeysSwapped) {
               painter.drawFrame(this.imageSet.sheet, 47, panelX + 12, panelY + 200 - 20, 0);
               painter.drawFrame(this.imageSet.sheet, 48, panelX + 170 - 36, panelY + 200 - 20, 0);
            } else {
               painter.drawFrame(this.imageSet.sheet, 48, panelX + 12, panelY + 200 - 20, 0);
               painter.drawFrame(this.imageSet.sheet, 47, panelX + 170 - 36, panelY + 200 - 20, 0);
            }
         } catch (Exception exception) {
            System.out.println(new StringBuffer("paintHC:").append(exception.toString()).toString());
         }
      }

   }

   /**
    * Returns the character codes of an item's column-3 value; without fullPrice the value is
    * divided by 3 first. For example, 100 becomes 33, giving {51, 51}, which are '3' and '3'.
    * Returns null if an exception is caught before the array is made.
    */
   static short[] getGoodsNum(int itemId, boolean fullPrice) {
      short[] digits = null;

      try {
         int price = ItemTable.getValue(itemId, 3);
         if(!fullPrice) {
            price = (short)(price / 3);
         }

         digits = new short[String.valueOf(price).length()];

         // Digits are filled from the last slot back. The division stops at a single digit, so 105
         // gives 53, 48, 49 ('5', '0', '1') in reverse order.
         for(int index = digits.length - 1; index >= 0; --index) {
            digits[index] = (short)(48 + price % 10);
            if(price / 10 > 0) {
               price /= 10;
            }
         }
      } catch (Exception exception) {
         System.out.println(new StringBuffer("GetGoodsNum:").append(exception.toString()).toString());
      }

      return digits;
   }

   /**
    * Builds the recipe materials line: textTable[80], then each material's name codes, one count
    * character from digitChar and textTable[58][0], with digitChar(10) between materials.
    */
   short[] buildMaterialText(byte recipe) {
      byte materialCount = (byte)Recipe.getProperty(recipe, 5);
      short length = 0;
      int position = 0;

      for(int material = 0; material < materialCount; ++material) {
         // Space per material is the name length plus the decimal length of its count plus 1, with
         // 1 more before the next material. Names of 3 and 2 codes with counts 2 and 1 need (3 + 1
         // + 1) + 1 + (2 + 1 + 1) = 10 codes after the prefix.
         length = (short)(length + ItemTable.getText(Recipe.getMaterial(recipe, material), 1).length + String.valueOf(Recipe.getMaterialCount(recipe, material)).length() + 1);
         if(material < materialCount - 1) {
            ++length;
         }
      }

      short[] text = new short[length + this.textTable[80].length];

      int index;
      for(index = 0; index < this.textTable[80].length; ++index) {
         text[position] = this.textTable[80][index];
         ++position;
      }

      for(index = 0; index < materialCount; ++index) {
         short[] name = ItemTable.getText(Recipe.getMaterial(recipe, index), 1);

         for(int charIndex = 0; charIndex < name.length; ++charIndex) {
            text[position] = name[charIndex];
            ++position;
         }

         text[position] = digitChar(Recipe.getMaterialCount(recipe, index));
         ++position;
         text[position] = this.textTable[58][0];
         ++position;
         if(index < materialCount - 1) {
            text[position] = digitChar(10);
            ++position;
         }
      }

      return text;
   }

   /**
    * Maps 0 to 9 to the ASCII digit codes 48 to 57, 10 to 44 (comma) and 11 to 47 (slash); any
    * other value falls back to 49 ('1').
    */
   public static short digitChar(int value) {
      short character = 49;
      switch(value) {
      case 0:
         character = 48;
         break;
      case 1:
         character = 49;
         break;
      case 2:
         character = 50;
         break;
      case 3:
         character = 51;
         break;
      case 4:
         character = 52;
         break;
      case 5:
         character = 53;
         break;
      case 6:
         character = 54;
         break;
      case 7:
         character = 55;
         break;
      case 8:
         character = 56;
         break;
      case 9:
         character = 57;
         break;
      case 10:
         character = 44;
         break;
      case 11:
         character = 47;
      }

      return character;
   }

   /**
    * Joins two code arrays, treating null as empty, so two nulls give an empty array. partIndex
    * only feeds the error message.
    */
   public static short[] concat(short[] first, short[] second) {
      int partIndex = 0;
      int total = 0;
      if(first != null) {
         total = 0 + first.length;
      }

      if(second != null) {
         total += second.length;
      }

      short[] result = new short[total];

      try {
         int position = 0;
         if(first != null) {
            for(int index = 0; index < first.length; ++index) {
               result[position] = first[index];
               ++position;
            }

            ++partIndex;
         }

         if(second != null) {
            for(int index = 0; index < second.length; ++index) {
               result[position] = second[index];
               ++position;
            }

            return result;
         }
      } catch (Exception exception) {
         System.out.println(new StringBuffer("GetShort;").append(exception.toString()).toString());
         System.out.println(new StringBuffer("aIndex=").append(partIndex).toString());
      }

      return result;
   }

   /**
    * Paints the full-screen backdrop and then the current SMS screen state. State 0 shows the
    * paged offer text. State 1 draws the text for the current Sms state, and also grants the
    * purchase once Sms reports completion.
    */
   public final void paintSmsScreen(Painter painter) {
      this.imageSet.drawPanel(painter, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      switch(this.screenState) {
      case 0:
         int textHeight = GameCanvas.screenHeight - 40;
         painter.setColor(255, 255, 255);
         this.smsMessage.paint(painter, 20, 20);
         // The page counter "current / total" appears only when the text has more than one line,
         // centred horizontally (anchor 17).
         if(this.smsMessage.lineCount > 1) {
            painter.drawString(new StringBuffer(String.valueOf(this.smsMessage.currentLine)).append(" / ").append(this.smsMessage.lineCount).toString(), GameCanvas.screenWidth / 2, 20 + textHeight - 60, 17);
         }

         // The two soft-key labels trade sides with the swapped setting; in the unswapped layout
         // they are offset by panelX.
         if(GameCanvas.softKeysSwapped) {
            painter.drawString("\u70b9\u64ad", 12, GameCanvas.screenHeight - 30, 0);
            painter.drawString("\u8fd4\u56de", GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 30, 0);
         } else {
            painter.drawString("\u8fd4\u56de", panelX + 12, GameCanvas.screenHeight - 30, 0);
            painter.drawString("\u70b9\u64ad", panelX + 170 - 36, GameCanvas.screenHeight - 30, 0);
         }
         break;
      case 1:
         // 16777215 is 0xFFFFFF, which is white.
         SEPlay.mApp.mSms.textColor = 16777215;
         Sms sms = SEPlay.mApp.mSms;
         Graphics graphics = GameCanvas.graphics;
         switch(sms.SMS_State) {
         case 1:
            graphics.setClip(0, 0, sms.width, sms.height);
            // A feeType other than 0 and 9999 selects the first wording. Both wordings report the
            // total, the count already sent from sentCounts[itemIndex] and the next number, then
            // add sms.info.notice.
            if(sms.feeType != 0 && sms.feeType != 9999) {
               String text = new StringBuffer("\u5171\u9700\u53d1\u9001").append(sms.getMessageCount()).append("\u6761\u77ed\u4fe1\uff0c\n\u5df2\u6210\u529f\u53d1\u9001").append(sms.sentCounts[sms.itemIndex]).append("\u6761\uff0c\n\u5c06\u8981\u53d1\u9001\u7b2c").append(sms.sentCounts[sms.itemIndex] + 1).append("\u6761,\u70b9\u51fb'\u70b9\u64ad'\u7ee7\u7eed\u3002").toString();
               if(sms.hasFreeMessage) {
                  text = new StringBuffer(String.valueOf(text)).append("\n\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002").toString();
               }

               sms.drawWrappedText(graphics, new StringBuffer(String.valueOf(text)).append("\n").append(sms.info.notice).toString(), 10, 10, sms.width - 20, sms.height - 50, true);
            } else {
               String text = new StringBuffer("\u5171\u9700\u53d1\u9001").append(sms.getMessageCount()).append("\u6761\u77ed\u4fe1\u3002\n\u5df2\u6210\u529f\u53d1\u9001").append(sms.sentCounts[sms.itemIndex]).append("\u6761\uff0c\n\u5c06\u8981\u53d1\u9001\u7b2c").append(sms.sentCounts[sms.itemIndex] + 1).append("\u6761,\u70b9\u51fb'\u70b9\u64ad'\u7ee7\u7eed\u3002").toString();
               if(sms.hasFreeMessage) {
                  text = new StringBuffer(String.valueOf(text)).append("\n\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002").toString();
               }

               sms.drawWrappedText(graphics, new StringBuffer(String.valueOf(text)).append("\n").append(sms.info.notice).toString(), 10, 10, sms.width - 20, sms.height - 50, true);
            }

            graphics.setColor(sms.textColor);
            // keyLayout 0 puts the confirm label on the left and the back label on the right; any
            // other value swaps them.
            if(sms.keyLayout == 0) {
               graphics.drawString("\u8fd4\u56de", sms.width - 25, sms.height - 25, 17);
               graphics.drawString("\u70b9\u64ad", 25, sms.height - 25, 17);
            } else {
               graphics.drawString("\u8fd4\u56de", 25, sms.height - 25, 17);
               graphics.drawString("\u70b9\u64ad", sms.width - 25, sms.height - 25, 17);
            }
            break;
         case 2:
            (new Thread(sms)).start();
            // The state moves to 100 right after starting the thread, so later paints show the
            // sending line instead of starting another thread.
            sms.SMS_State = 100;
            break;
         case 3:
            graphics.setClip(0, 0, sms.width, sms.height);
            sms.drawWrappedText(graphics, new StringBuffer("\u53d1\u9001\u7b2c").append(sms.sentCounts[sms.itemIndex] + 1).append("\u6761\u4fe1\u606f\u5931\u8d25,\u9700\u8981\u91cd\u65b0\u53d1\u9001\u4e48?").toString(), 10, 10, sms.width - 20, sms.height - 50, true);
            graphics.setColor(sms.textColor);
            if(sms.keyLayout == 0) {
               graphics.drawString("\u8fd4\u56de", sms.width - 25, sms.height - 25, 17);
               graphics.drawString("\u786e\u5b9a", 25, sms.height - 25, 17);
            } else {
               graphics.drawString("\u8fd4\u56de", 25, sms.height - 25, 17);
               graphics.drawString("\u786e\u5b9a", sms.width - 25, sms.height - 25, 17);
            }
            break;
         case 4:
            graphics.setClip(0, 0, sms.width, sms.height);
            if(sms.feeType != 0 && sms.feeType != 9999) {
               sms.drawWrappedText(graphics, "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548!", 10, 10, sms.width - 20, sms.height - 50, true);
            } else {
               sms.drawWrappedText(graphics, "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548!", 10, 10, sms.width - 20, sms.height - 50, true);
            }
            break;
         case 5:
            graphics.setClip(0, 0, sms.width, sms.height);
            if(sms.feeType != 0) {
               int feeType = sms.feeType;
            }

            sms.drawWrappedText(graphics, "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548!", 10, 10, sms.width - 20, sms.height - 50, true);
            graphics.setColor(sms.textColor);
            if(sms.keyLayout == 0) {
               graphics.drawString("\u786e\u5b9a", 25, sms.height - 25, 17);
            } else {
               graphics.drawString("\u786e\u5b9a", sms.width - 25, sms.height - 25, 17);
            }
            break;
         case 100:
            graphics.setClip(0, 0, sms.width, sms.height);
            sms.drawTextLine(graphics, "\u53d1\u9001\u4e2d...", sms.width - 20, 10, 10, 25, sms.textColor);
            break;
         default:
            break;
         }

         System.out.println(new StringBuffer("SEPlay.mApp.mSms.SMS_State==").append(SEPlay.mApp.mSms.SMS_State).append(",SEPlay.mApp.mSms.ST_COMPLETE=").append(SEPlay.mApp.mSms.ST_COMPLETE).toString());
         // Checked on every paint in state 1. The state is set back to ST_IDLE before
         // applyPurchase so the purchase is applied once.
         if(SEPlay.mApp.mSms.SMS_State == SEPlay.mApp.mSms.ST_COMPLETE) {
            SEPlay.mApp.mSms.SMS_State = SEPlay.mApp.mSms.ST_IDLE;
            this.applyPurchase(SEPlay.mApp.mSms.itemIndex);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Grants purchase 0 to 8: 0 gives flag 1, 1000 gold and points plus six of item 0; 1 to 4 set
    * flags 2 to 5; 5 gives 10000 gold and points; 6 sets five continues; 7 fills equip slots 4 to
    * 7 with 17 to 20; 8 opens slots 0 to 3. Every index, including an unknown one, ends with a
    * save.
    */
   private void applyPurchase(int purchase) {
      switch(purchase) {
      case 0:
         this.saveFlag1 = 1;
         Inventory.addGold(1000);
         this.points += 1000;

         for(int count = 0; count < 6; ++count) {
            this.order.addItem(0, 1);
         }
         break;
      case 1:
         this.saveFlag2 = 1;
         break;
      case 2:
         this.saveFlag3 = 1;
         break;
      case 3:
         this.saveFlag4 = 1;
         break;
      case 4:
         this.saveFlag5 = 1;
         break;
      case 5:
         Inventory.addGold(10000);
         this.points += 10000;
         break;
      case 6:
         this.saveLevel = 5;
         break;
      case 7:
         this.saveFlag6 = 1;
         SEPlay.player.equipSlots[4] = 17;
         SEPlay.player.equipSlots[5] = 18;
         SEPlay.player.equipSlots[6] = 19;
         SEPlay.player.equipSlots[7] = 20;
         break;
      case 8:
         this.saveFlag7 = 1;
         SEPlay.player.slotsOpened[0] = 1;
         SEPlay.player.slotsOpened[1] = 1;
         SEPlay.player.slotsOpened[2] = 1;
         SEPlay.player.slotsOpened[3] = 1;
         break;
      default:
         break;
      }

      this.saveProgress();
   }

   /**
    * Record layout: six bytes (flag1, saveLevel, flags 2 to 5), the points int, then flags 6 and
    * 7, for 12 bytes. loadProgress must read in exactly this order.
    */
   final void saveProgress() {
      RecordWriter.open("djsmssave", 20);
      RecordWriter.writeByte(this.saveFlag1);
      RecordWriter.writeByte(this.saveLevel);
      RecordWriter.writeByte(this.saveFlag2);
      RecordWriter.writeByte(this.saveFlag3);
      RecordWriter.writeByte(this.saveFlag4);
      RecordWriter.writeByte(this.saveFlag5);
      RecordWriter.writeInt(this.points);
      RecordWriter.writeByte(this.saveFlag6);
      RecordWriter.writeByte(this.saveFlag7);
      RecordWriter.close();
   }

   /**
    * Reads "djsmssave" back in the order saveProgress writes it, and gives the hero the skill and
    * evolution slots that purchases 7 and 8 opened.
    */
   final void loadProgress() {
      // When the record cannot be opened, every field keeps its current value.
      if(!SaveFile.open("djsmssave")) {
         return;
      }

      this.saveFlag1 = SaveFile.readByte();
      this.saveLevel = SaveFile.readByte();
      this.saveFlag2 = SaveFile.readByte();
      this.saveFlag3 = SaveFile.readByte();
      this.saveFlag4 = SaveFile.readByte();
      this.saveFlag5 = SaveFile.readByte();
      this.points = SaveFile.readInt();
      this.saveFlag6 = SaveFile.readByte();
      this.saveFlag7 = SaveFile.readByte();
      SaveFile.close();
      if(this.saveFlag6 == 1) {
         SEPlay.player.equipSlots[4] = 17;
         SEPlay.player.equipSlots[5] = 18;
         SEPlay.player.equipSlots[6] = 19;
         SEPlay.player.equipSlots[7] = 20;
      }

      if(this.saveFlag7 == 1) {
         SEPlay.player.slotsOpened[0] = 1;
         SEPlay.player.slotsOpened[1] = 1;
         SEPlay.player.slotsOpened[2] = 1;
         SEPlay.player.slotsOpened[3] = 1;
      }

   }

   /**
    * Opens the offer screen for purchase itemIndex. The vendor and game ids must be three digits.
    * The action and model ids may be null (then "00" and "000") but otherwise need two and three
    * digits. The price string must be numeric, at most two characters and even. Any failed check
    * throws IllegalArgumentException. Otherwise it builds sms.info from SmsConfig and wraps the
    * offer text into smsMessage.
    */
   public final void openSmsScreen(int mode, int itemIndex) {
      int textWidth = GameCanvas.screenWidth - 40;
      int textHeight = GameCanvas.screenHeight - 40;
      this.screenState = 0;
      this.pendingAction = (byte)itemIndex;
      // The screen mode is set before validation, so it stays 2 if an exception is thrown.
      SEPlay.screenMode = 2;
      if(!this.smsMessage.isEmpty()) {
         this.smsMessage.clear();
      }

      TextWrapper message = this.smsMessage;
      Sms sms = SEPlay.mApp.mSms;
      int action = this.pendingAction;
      String vendorId = sms.vendorId;
      String gameId = sms.gameId;
      String actionId = sms.actionId;
      String modelId = sms.modelId;
      String price = new StringBuffer().append(sms.prices[action]).toString();
      if(vendorId != null && gameId != null && vendorId.length() == 3 && gameId.length() == 3 && SmsConfig.isNumeric(vendorId) && SmsConfig.isNumeric(gameId)) {
         if(actionId != null && (actionId.length() != 2 || !SmsConfig.isNumeric(actionId))) {
            throw new IllegalArgumentException("\u65e0\u6548\u52a8\u4f5cID\uff01");
         }

         if(modelId != null && (modelId.length() != 3 || !SmsConfig.isNumeric(modelId))) {
            throw new IllegalArgumentException("\u65e0\u6548\u673a\u578bID\uff01");
         }

         if(price != null && price.length() <= 2 && SmsConfig.isNumeric(price)) {
            if(Integer.parseInt(price) % 2 != 0) {
               throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
            }

            SmsInfo info = new SmsInfo();
            String model = modelId == null ? "000" : modelId;
            String actionCode = actionId == null ? "00" : actionId;
            int total = Integer.parseInt(price);
            // Channel fields: 0 address, 1 content, 2 price per message, 3 notice, and 4 "true"
            // when a free message channel also exists.
            String[] channel = SmsConfig.getChannelInfo(vendorId, gameId, actionCode, model);
            int perMessage = Integer.parseInt(channel[2]);
            info.address = channel[0];
            info.content = channel[1];
            info.pricePerMessage = perMessage;
            info.notice = channel[3];
            // Whole number of messages: a total of 6 at 2 per message gives 3.
            info.messageCount = total / perMessage;
            if(channel[4].equals("true")) {
               String[] freeChannel = SmsConfig.getFreeChannelInfo(vendorId, gameId, actionCode, model, price);
               info.freeAddress = freeChannel[0];
               info.freeContent = freeChannel[1];
            }

            sms.info = info;
            // The free message is used only when both its address and content came back.
            if(sms.info.freeAddress != null && sms.info.freeContent != null) {
               sms.hasFreeMessage = true;
            } else {
               sms.hasFreeMessage = false;
            }

            String text = new StringBuffer("\u70b9\u51fb\u201c\u70b9\u64ad\u201d\uff0c\u60a8\u5c06\u83b7\u53d6").append(sms.itemNames[action]).append("\u4fe1\u606f\u8d39").append(sms.info.pricePerMessage).append("\u5143/\u6761(\u5171\u53d1\u9001").append(sms.getMessageCount()).append("\u6761\u77ed\u4fe1,\u5408\u8ba1").append(sms.prices[action]).append("\u5143),\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002").toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(sms.info.notice).toString();
            if(sms.hasFreeMessage) {
               text = new StringBuffer(String.valueOf(text)).append("\n\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002").toString();
            }

            // The wrap height is rounded down to whole lines. A 320-pixel screen gives 280 - 60 =
            // 220, and with 16-pixel lines that is 13 * 16 = 208.
            message.setText(text, textWidth, (textHeight - 60) / GameCanvas.font.lineHeight * GameCanvas.font.lineHeight, false, 0);
            return;
         }

         throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
      }

      throw new IllegalArgumentException("\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
   }

   /**
    * Leaves the SMS screen. When GameMain.state is 4 it restores savedState and restarts music. It
    * then picks the next screen mode from pendingAction and clears screenState and pendingAction.
    */
   private void closeSmsScreen() {
      GameMain app = SEPlay.mApp;
      if(GameMain.state == 4) {
         GameMain.state = app.savedState;
         // Stages 13 to 22, 43 to 53, 62 to 67, 76 to 79 and 84 to 90 use ry.mid, and all others
         // use rx.mid. playMidi does nothing while a track is still loaded.
         if(GameCanvas.level.getNumber() >= 13 && GameCanvas.level.getNumber() <= 22 || GameCanvas.level.getNumber() >= 43 && GameCanvas.level.getNumber() <= 53 || GameCanvas.level.getNumber() >= 62 && GameCanvas.level.getNumber() <= 67 || GameCanvas.level.getNumber() >= 76 && GameCanvas.level.getNumber() <= 79 || GameCanvas.level.getNumber() >= 84 && GameCanvas.level.getNumber() <= 90) {
            playMidi("ry.mid");
         } else {
            playMidi("rx.mid");
         }
      }

      // Indices 1 to 5 go to screen mode 1. The exception is 5 while the craft panel is open,
      // which returns to mode 0.
      if(this.pendingAction > 0 && this.pendingAction < 6) {
         if(this.pendingAction != 5 || !this.craftPanelVisible) {
            SEPlay.screenMode = 1;
         } else {
            SEPlay.screenMode = 0;
         }
      } else if(this.pendingAction == 6) {
         if(this.pendingAction == 6) {
            if(this.saveLevel > 0) {
               this.showSaveLevelPrompt();
            } else {
               SEPlay.screenMode = 0;
            }
         } else {
            SEPlay.screenMode = 0;
         }

         if(this.saveLevel <= 0) {
            SEPlay.mApp.finishSms();
            this.saveProgress();
         }
      } else {
         SEPlay.screenMode = 0;
      }

      this.screenState = 0;
      this.pendingAction = 0;
   }

   /**
    * Routes keys by screen state. In state 0, keys 14 and 0 scroll up, 15 and 1 scroll down, 13
    * closes, and 12, 18 and 4 page forward; after the last page the screen moves to state 1. In
    * state 1 the effect depends on the Sms state. In state 2 only key 13 closes.
    */
   public final void handleSmsKey(int key) {
      switch(this.screenState) {
      case 0:
         if(key == 14 || key == 0) {
            this.smsMessage.scrollUp();
            return;
         }

         if(key == 15 || key == 1) {
            this.smsMessage.scrollDown();
            return;
         }

         if(key == 13) {
            this.smsMessage.clear();
            this.closeSmsScreen();
            return;
         }

         if(key == 12 || key == 18 || key == 4) {
            if(!this.smsMessage.isEmpty()) {
               TextWrapper message = this.smsMessage;
               boolean lastPage;
               if(message.hasPages()) {
                  // Pages advance by lineLength. With 30 items and 13 per page the offsets are 0,
                  // 13 and 26; at 26, 26 + 13 >= 30 marks the last page.
                  if(message.offset + message.lineLength < message.totalItems) {
                     message.offset += message.lineLength;
                     ++message.currentLine;
                     lastPage = false;
                  } else {
                     lastPage = true;
                  }
               } else {
                  // Without pages the key only calls nextLine, so this press does not reach the
                  // send step.
                  message.nextLine();
                  lastPage = false;
               }

               if(lastPage) {
                  this.screenState = 1;
                  Sms sms = SEPlay.mApp.mSms;
                  sms.itemIndex = this.pendingAction;
                  // Sending waits for confirmation in ST_CONFIRM, but a free message skips
                  // straight to ST_SEND.
                  sms.SMS_State = sms.ST_CONFIRM;
                  if(sms.hasFreeMessage) {
                     sms.SMS_State = sms.ST_SEND;
                  }

                  return;
               }
            }
         }
         break;
      case 1:
         boolean finished = false;
         switch(SEPlay.mApp.mSms.SMS_State) {
         case 1:
            // Sms state 1: key 12 starts sending and key 13 leaves without sending.
            if(key == 12) {
               SEPlay.mApp.mSms.SMS_State = SEPlay.mApp.mSms.ST_SEND;
            } else if(key == 13) {
               finished = true;
            }
            break;
         case 3:
            // Failed state: keys 12, 18 or 4 retry by returning to ST_SEND, while key 13 sets
            // state 0 and leaves.
            if(key == 12 || key == 18 || key == 4) {
               Sms sms = SEPlay.mApp.mSms;
               if(sms.SMS_State == sms.ST_FAILED) {
                  sms.SMS_State = sms.ST_SEND;
               }
            } else if(key == 13) {
               Sms sms = SEPlay.mApp.mSms;
               if(sms.SMS_State == sms.ST_FAILED) {
                  sms.SMS_State = 0;
               }

               finished = true;
            }
            break;
         case 5:
            // Success state: keys 12, 18 or 4 close the screen.
            if(key == 12 || key == 18 || key == 4) {
               finished = true;
            }
         }

         if(finished) {
            this.closeSmsScreen();
            return;
         }
         break;
      case 2:
         if(key == 13) {
            this.closeSmsScreen();
         }
      }

   }

   /**
    * Builds textTable[65], one count character and textTable[66] into sendPrompt, then switches to
    * screen mode 3. A saveLevel of 3 puts code 51 in the middle; values above 11 show digitChar's
    * fallback.
    */
   public final void showSaveLevelPrompt() {
      this.sendPrompt.clear();
      short[] digit;
      (digit = new short[1])[0] = digitChar(this.saveLevel);
      short[] prefix = concat(this.textTable[65], digit);
      short[] text = concat(prefix, this.textTable[66]);
      this.sendPrompt.setText(text, GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 40, true, 0);
      SEPlay.screenMode = 3;
   }

   /**
    * Reads a string resource: a little-endian 16-bit count, then for each entry a little-endian
    * 16-bit length and that many UTF-8 bytes, trimmed. An exception is printed and leaves the
    * entries read so far in strings.
    */
   void loadStrings(String path) {
      int index = 0;
      Object anchor = new Object();

      try {
         DataInputStream stream = new DataInputStream(anchor.getClass().getResourceAsStream(path));
         byte[] header = new byte[2];
         stream.readFully(header);
         short count = readShort(header);
         this.strings = new String[count];

         for(int entry = 0; entry < count; ++entry) {
            byte[] sizeBytes = new byte[2];
            stream.readFully(sizeBytes);
            byte[] data = new byte[readShort(sizeBytes)];
            stream.readFully(data);
            this.strings[index] = toUtf8String(data);
            System.out.println(new StringBuffer("data=").append(this.textTable[index]).toString());
            ++index;
         }

         stream.close();
         System.gc();
      } catch (Exception exception) {
         System.out.println(new StringBuffer("LoadData:").append(exception.toString()).toString());
         exception.printStackTrace();
      }

   }

   // little-endian 16-bit value
   private static short readShort(byte[] bytes) {
      // Low byte first: {0x34, 0x12} gives 0x1234, which is 4660. A high byte of 0x80 or more
      // yields a negative short.
      return (short)((short)(bytes[0] & 255) | (short)((bytes[1] & 255) << 8));
   }

   /**
    * Decodes the bytes as UTF-8 and trims them. If decoding throws, the initial value is returned.
    */
   private static String toUtf8String(byte[] bytes) {
      String text = "";

      try {
         text = (new String(bytes, "UTF-8")).trim();
      } catch (Exception exception) {
         System.out.println(new StringBuffer("getString:").append(exception.toString()).toString());
      }

      return text;
   }

   /**
    * Draws frame 13 mirrored and plain side by side in both bottom corners as soft-key
    * backgrounds, then icons 47 and 48 on sides chosen by the swapped setting.
    */
   public final void paintSoftKeys(Painter painter) {
      painter.drawFrameTransformed(this.imageSet.sheet, 13, 0, GameCanvas.screenHeight - 24, 0, Sprite.TRANS_MIRROR);
      painter.drawFrame(this.imageSet.sheet, 13, 20, GameCanvas.screenHeight - 24, 0);
      painter.drawFrameTransformed(this.imageSet.sheet, 13, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 24, 0, Sprite.TRANS_MIRROR);
      painter.drawFrame(this.imageSet.sheet, 13, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 24, 0);
      if(GameCanvas.softKeysSwapped) {
         painter.drawFrame(this.imageSet.sheet, 47, 8, GameCanvas.screenHeight - 19, 0);
         painter.drawFrame(this.imageSet.sheet, 48, GameCanvas.screenWidth - 34, GameCanvas.screenHeight - 19, 0);
      } else {
         painter.drawFrame(this.imageSet.sheet, 48, 8, GameCanvas.screenHeight - 19, 0);
         painter.drawFrame(this.imageSet.sheet, 47, GameCanvas.screenWidth - 34, GameCanvas.screenHeight - 19, 0);
      }

   }

   /**
    * Loads and loops a MIDI resource at volume 30, but only while MusicPlayer reports playing and
    * no track is loaded, so changing tracks needs stopMidi first. Loop count -1 repeats it without
    * end.
    */
   public static void playMidi(String name) {
      Object anchor = new Object();

      try {
         if(!MusicPlayer.isPlaying()) {
            return;
         }

         if(midiLoaded) {
            return;
         }

         midiVolume = 30;
         InputStream stream = anchor.getClass().getResourceAsStream((new StringBuffer("/")).append(name).toString());
         midiPlayer = Manager.createPlayer(stream, "audio/midi");
         midiPlayer.setLoopCount(-1);
         midiPlayer.prefetch();
         VolumeControl control = (VolumeControl)midiPlayer.getControl("VolumeControl");
         control.setLevel(midiVolume);
         midiPlayer.start();
         midiLoaded = true;
      } catch (Exception exception) {
         System.out.println(new StringBuffer("Open mid Err ").append(exception).toString());
         // The player that did not start is closed. On MediaException -18, loading is tried once
         // more.
         if(midiPlayer != null) {
            midiPlayer.close();
         }

         // midiRetried is set around the nested call, so a second failure with the same code does
         // not recurse again.
         if(exception.toString().equals("javax.microedition.media.MediaException: -18") && !midiRetried) {
            stopMidi();
            midiRetried = true;
            playMidi(name);
            midiRetried = false;
         }
      }

   }

   /**
    * Closes the loaded player and clears midiLoaded so the next playMidi can load a track; it does
    * nothing when none is loaded.
    */
   public static void stopMidi() {
      try {
         if(!midiLoaded) {
            return;
         }

         midiPlayer.realize();
         midiPlayer.close();
         midiLoaded = false;
      } catch (Exception exception) {
         System.out.println(new StringBuffer("Close Mid Err ").append(exception).toString());
      }

   }
}
