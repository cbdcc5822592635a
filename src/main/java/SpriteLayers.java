/**
 * 精灵图层库
 */
 public class SpriteLayers
 {
   /**
    * All per-slot arrays below are indexed [layer][slot]; allocate sizes the outer dimension and
    * allocateSlot each row. frameDuration is byte 1 of the current 12-byte frame record: how many
    * paints the frame is held before paintQueue moves to the next one.
    */
   private byte[][] frameDuration;
   /**
    * Bytes 2 and 3 of the frame record; each paint copies them into drawX and drawY, with X
    * negated for flipped sprites.
    */
   private byte[][] frameStepX;
   private byte[][] frameStepY;
   /**
    * Counts paints spent on the current frame; setFrame and each frame advance reset it to 1, so a
    * frame with frameDuration 3 is painted three times.
    */
   private byte[][] repeatCount;
   /**
    * Action header byte 3; when a looping action ends with reverseFlag set, currentFrame is set to
    * this value before onFrameEnd runs.
    */
   private byte[][] animStep;
   /**
    * Action header byte 4: the action setFrame switches to when a looping action reaches endFrame.
    */
   private byte[][] nextBankAction;
   private byte[][] tagA;
   private byte[][] firstParam;
   private byte[][] secondParam;
   /**
    * Attack box from bytes 4 to 7 of the frame record, stored signed; getAttackWidth reads the
    * width as 0..255.
    */
   byte[][] attackX;
   byte[][] attackY;
   byte[][] attackWidth;
   byte[][] attackHeight;
   /**
    * Bytes 8 and 9 of the frame record; getFlipOffsetX mirrors the X offset for flipped sprites.
    */
   private byte[][] offsetX;
   private byte[][] offsetY;
   /**
    * Bytes 10 and 11 of the frame record, read back unsigned by getBoxWidth and getBoxHeight.
    */
   private byte[][] boxWidth;
   private byte[][] boxHeight;
   /**
    * Byte 0 of the frame record; paintQueue treats it as unsigned 0..255 to find the sprite's
    * 3-byte entry in SpriteBank.spriteData.
    */
   private byte[][] frameIndex;
   /**
    * Per-paint displacement that applyVelocity adds to worldX and worldY; paintQueue overwrites
    * both from the frame steps on every paint.
    */
   protected byte[][] drawX;
   protected byte[][] drawY;
   /**
    * Current action number; its header starts at byte action*8+2 of the bank's frame data.
    */
   byte[][] bankAction;
   /**
    * Selects which row of SpriteBank.frameData and SpriteBank.spriteData this slot reads, so it
    * must be set before setFrame.
    */
   private byte[][] bankIndex;
   /**
    * Matched by findSprite against a caller-supplied key.
    */
   private short[][] priorityKeys;
   /**
    * Action header byte 7: the frame number at which updateAnimation ends or restarts the action.
    */
   private short[][] endFrame;
   /**
    * Frame number within the current action; its record starts at dataOffset + currentFrame*12.
    */
   private short[][] currentFrame;
   private short[][] thirdParam;
   /**
    * Action header bytes 0 and 1, little-endian: where this action's frame records start in the
    * bank's frame data.
    */
   private short[][] dataOffset;
   /**
    * The row lengths of spriteIds set the slot count that insertSprite, paintQueue and resetHidden
    * loop over.
    */
   public short[][] spriteIds;
   /**
    * Slot where insertSprite starts looking for a free slot; addSprite leaves it one past the slot
    * it filled.
    */
   private int[] queueHead;
   /**
    * First slot paintQueue scans; unless resetOnPaint is set, it moves to scanBack slots before
    * the first visible sprite of the previous paint.
    */
   private int[] scanStart;
   private int[][] worldX;
   private int[][] worldY;
   private String[][] names;
   /**
    * Mirrors frame steps, offsets and the draw rectangle horizontally.
    */
   boolean[][] flipX;
   /**
    * Action header byte 5; while set, reaching endFrame switches to nextBankAction, otherwise the
    * action restarts at frame 0.
    */
   private boolean[][] loopFlag;
   /**
    * Action header byte 2; chooses between animStep and the last frame when a looping action ends.
    */
   private boolean[][] reverseFlag;
   /**
    * Whether the sprite's rectangle overlapped the screen bounds at its last paint.
    */
   private boolean[][] visibleFlag;
   /**
    * True marks a free slot: paintQueue skips it and insertSprite may reuse it. allocateSlot and
    * resetHidden set every slot true; addSprite clears it.
    */
   public boolean[][] hidden;
   /**
    * When true for a layer, paintQueue scans from slot 0 on every paint and never stops early.
    */
   boolean[] resetOnPaint;
   /**
    * Slots to back up from the first visible sprite; a first visible sprite at slot 10 makes the
    * next scan start at 6, and one at slot 2 makes it start at 0.
    */
   int scanBack = 4;
   /**
    * After paintQueue's rectangle step it holds left, top, right and bottom relative to the
    * sprite's screen position.
    */
   private short[] rectBuf; // 框坐标
   private byte[] entryBuf; // 框坐标(保存一组数据)
   private byte[] headerBuf; // 精灵8字节头
   private byte[] frameBuf; // 精灵帧数据12字节
   
   private byte[][] tagBuf1;
   private byte[][] tagBuf2;
   public int layerCount;
   /**
    * Per-slot counter that paintQueue decrements once per paint while positive; the sprite is not
    * drawn while the counter has a flagMask bit set.
    */
   private byte[][] flagsCounter;
   private byte flagMask = 2;
   
   
   /**
    * While a layer's byte is nonzero, paintQueue stops advancing repeatCount and currentFrame for
    * it, though frame data are still reloaded and updateAnimation still runs.
    */
   public byte[]  layerLocked;
   
   /**
    * 分配精灵资源列表 
    * @param count - 精灵图层个数
    */
   protected final void allocate(int count)
   {
     // Only the outer arrays are created here; each layer's rows stay null until allocateSlot runs
     // for it, so allocateSlot must follow before any per-slot method is used on that layer.
     this.headerBuf = new byte[6];
     this.frameBuf = new byte[12];
     this.rectBuf = new short[4];
     this.entryBuf = new byte[4];
     this.layerCount = count;
     this.resetOnPaint = new boolean[count];
     this.scanStart = new int[count];
     this.queueHead = new int[count];
     this.frameDuration = new byte[count][];
     this.frameStepX = new byte[count][];
     this.frameStepY = new byte[count][];
     this.repeatCount = new byte[count][];
     this.animStep = new byte[count][];
     this.nextBankAction = new byte[count][];
     this.attackX = new byte[count][];
     this.attackY = new byte[count][];
     this.attackWidth = new byte[count][];
     this.attackHeight = new byte[count][];
     this.offsetX = new byte[count][];
     this.offsetY = new byte[count][];
     this.boxWidth = new byte[count][];
     this.boxHeight = new byte[count][];
     this.bankIndex = new byte[count][];
     this.drawX = new byte[count][];
     this.drawY = new byte[count][];
     this.bankAction = new byte[count][];
     this.tagA = new byte[count][];
     this.frameIndex = new byte[count][];
     this.firstParam = new byte[count][];
     this.secondParam = new byte[count][];
     this.thirdParam = new short[count][];
     this.endFrame = new short[count][];
     this.currentFrame = new short[count][];
     this.names = new String[count][];
     this.dataOffset = new short[count][];
     this.spriteIds = new short[count][];
     this.priorityKeys = new short[count][];
     this.worldX = new int[count][];
     this.worldY = new int[count][];
     this.flipX = new boolean[count][];
     this.loopFlag = new boolean[count][];
     this.reverseFlag = new boolean[count][];
     this.visibleFlag = new boolean[count][];
     this.hidden = new boolean[count][];
     this.tagBuf1 = new byte[count][];
     this.tagBuf2 = new byte[count][];
     this.flagsCounter = new byte[count][];
     this.layerLocked = new byte[count];
   }
 
   /**
    * Gives one layer size slots in every per-slot array, marks them all hidden so insertSprite
    * treats them as free, and restarts its search at slot 0; calling it again drops that layer's
    * sprites.
    */
   protected final void allocateSlot(int layer, int size)
   {
     this.frameDuration[layer] = new byte[size];
     this.frameStepX[layer] = new byte[size];
     this.frameStepY[layer] = new byte[size];
     this.repeatCount[layer] = new byte[size];
     this.animStep[layer] = new byte[size];
     this.nextBankAction[layer] = new byte[size];
     this.attackX[layer] = new byte[size];
     this.attackY[layer] = new byte[size];
     this.attackWidth[layer] = new byte[size];
     this.attackHeight[layer] = new byte[size];
     this.offsetX[layer] = new byte[size];
     this.offsetY[layer] = new byte[size];
     this.boxWidth[layer] = new byte[size];
     this.boxHeight[layer] = new byte[size];
     this.bankIndex[layer] = new byte[size];
     this.drawX[layer] = new byte[size];
     this.drawY[layer] = new byte[size];
     this.bankAction[layer] = new byte[size];
     this.tagA[layer] = new byte[size];
     this.frameIndex[layer] = new byte[size];
     this.firstParam[layer] = new byte[size];
     this.secondParam[layer] = new byte[size];
     this.thirdParam[layer] = new short[size];
     this.endFrame[layer] = new short[size];
     this.currentFrame[layer] = new short[size];
     this.names[layer] = new String[size];
     this.dataOffset[layer] = new short[size];
     this.spriteIds[layer] = new short[size];
     this.priorityKeys[layer] = new short[size];
     this.worldX[layer] = new int[size];
     this.worldY[layer] = new int[size];
     this.flipX[layer] = new boolean[size];
     this.loopFlag[layer] = new boolean[size];
     this.reverseFlag[layer] = new boolean[size];
     this.visibleFlag[layer] = new boolean[size];
     this.hidden[layer] = new boolean[size];
     this.queueHead[layer] = 0;
     this.tagBuf1[layer] = new byte[size];
     this.tagBuf2[layer] = new byte[size];
     this.flagsCounter[layer] = new byte[size];
     for (int index = 0; index < this.spriteIds[layer].length; ++index)
       this.hidden[layer][index] = true;
   }
 
   public final void setWorldPos(int layer,int index,int x,int y)
   {
	   this.worldX[layer][index]=x;
	   this.worldY[layer][index]=y;
   }
   /**
    * paintQueue rewrites drawX and drawY from the frame steps on each paint, so these values last
    * only until that slot's next paint.
    */
   public final void setDrawOffset(int layer,int index,byte x,byte y)
   {
	   this.drawX[layer][index]=x;
	   this.drawY[layer][index]=y;
   }
   /**
    * A hidden slot is skipped by paintQueue and counts as free for insertSprite, so hiding a
    * sprite also releases its slot.
    */
   public final void setHidden(int layer,int index,boolean coverable)
   {
	   this.hidden[layer][index]=coverable;
   }
   /**
    * Returns the first non-hidden slot whose priority key equals priority, or -1; hidden slots are
    * skipped even if they still hold a matching key.
    */
   public final int findSprite(int layer,int priority)
   {
     int found = -1;
     for (int index = 0; index < this.priorityKeys[layer].length; ++index)
     {
       if ((this.priorityKeys[layer][index] != priority) || (this.hidden[layer][index] != false))
         continue;
       found = index;
       break;
     }
 
     return found;
   }
   public final int getAttackWidth(int layer,int index)
   {
     return ByteUtils.toUnsigned(this.attackWidth[layer][index]);
   }
   /**
    * When the sprite is flipped, the offset is mirrored around the origin and shifted back by the
    * unsigned width in boxWidth. For example, offsetX 3 with width 10 gives -13. The result is cast
    * to byte, so it wraps outside -128..127.
    */
   public final byte getFlipOffsetX(int layer,int index)
   {
     byte offset = 0;
     if (this.flipX[layer][index] != false)
       offset = (byte) (-this.offsetX[layer][index] - ByteUtils.toUnsigned(this.boxWidth[layer][index]));
     else
       offset = this.offsetX[layer][index];
     
     return offset;
   }
   /**
    * Unlike getFlipOffsetX, the Y offset is returned as stored, since flipping only mirrors
    * horizontally.
    */
   public final byte getOffsetY(int layer,int index)
   {
     return this.offsetY[layer][index];
   }
   public final int getBoxWidth(int layer,int index)
   {
     return ByteUtils.toUnsigned(this.boxWidth[layer][index]);
   }
   public final int getBoxHeight(int layer,int index)
   {
     return ByteUtils.toUnsigned(this.boxHeight[layer][index]);
   }
   /**
    * Returns the signed byte, so a stored index of 200 comes back as -56, while paintQueue maps it
    * to 200.
    */
   public final int getFrameIndex(int layer,int index)
   {
     return this.frameIndex[layer][index];
   }
   public final int getCurrentFrame(int layer,int index)
   {
     return this.currentFrame[layer][index];
   }
   public final int getWorldX(int layer,int index)
   {
     return this.worldX[layer][index];
   }
   public final int getWorldY(int layer,int index)
   {
     return this.worldY[layer][index];
   }
   public final int getDrawX(int layer,int index)
   {
     return this.drawX[layer][index];
   }
   public final int getDrawY(int layer,int index)
   {
     return this.drawY[layer][index];
   }
   protected final boolean isFlipped(int layer,int index)
   {
     return this.flipX[layer][index];
   }
   
   public final boolean isHidden(int layer,int index)
   {
     return this.hidden[layer][index];
   }
   public final byte getFirstParam(int layer,int index)
   {
     return this.firstParam[layer][index];
   }
   public final byte getSecondParam(int layer,int index)
   {
     return this.secondParam[layer][index];
   }
   public final short getThirdParam(int layer,int index)
   {
     return this.thirdParam[layer][index];
   }
   /**
    * paintQueue refreshes drawX and drawY before it calls onSpriteStep, so a call made from there
    * moves the sprite by the current frame's step, mirrored in X when flipped.
    */
   protected final void applyVelocity(int layer,int index)
   {
     this.worldX[layer][index] = (this.worldX[layer][index] + this.drawX[layer][index]);
     this.worldY[layer][index] = (this.worldY[layer][index] + this.drawY[layer][index]);
   }
   /**
    * Selects an action: frames restart at 0 and the 8-byte action header is read. For example,
    * bank action 3 reads from byte 3*8+2 = 26 of the bank's frame data.
    */
   protected final void setFrame(int layer,int index,int bankAction,int option)
   {
     // Reset first so that loadFrameData at the end reads frame 0 of the new action.
     this.currentFrame[layer][index] = 0;
     this.bankAction[layer][index] = (byte)bankAction;
     // 读取8字节动作头
     System.arraycopy(SpriteBank.frameData[this.bankIndex[layer][index]], (this.bankAction[layer][index] << 3) + 2, SpriteBank.headerTemp, 0, 8);
     // headerBuf now shares SpriteBank.headerTemp, so every field is read out before anything else
     // copies into that buffer.
     this.headerBuf = SpriteBank.headerTemp;
     // Little-endian: bytes 0x10 and 0x02 give 0x0210, so the action's frames start at byte 528.
     // Byte 6 of the header is not read.
     this.dataOffset[layer][index] = (short)(this.headerBuf[1] << 8 | this.headerBuf[0] & 0xFF);
     this.reverseFlag[layer][index] = (this.headerBuf[2] != 0);
     this.animStep[layer][index] = this.headerBuf[3];
     this.nextBankAction[layer][index] = this.headerBuf[4];
     this.loopFlag[layer][index] = (this.headerBuf[5] != 0);
     this.endFrame[layer][index] = this.headerBuf[7];
     // A new action's first frame starts with one paint already counted, as after any frame
     // advance.
     this.repeatCount[layer][index] = 1;
     loadFrameData(layer,index);
   }
   /**
    * Copies the 12-byte record for currentFrame into the per-slot fields; with dataOffset 528 and
    * currentFrame 2 it reads bytes 552 to 563. The sum is cast to short, so it wraps above 32767.
    */
   private final void loadFrameData(int layer,int index)
   {
     byte bank = this.bankIndex[layer][index];
     short frame = this.currentFrame[layer][index];
     short offset = this.dataOffset[layer][index];
     System.arraycopy(SpriteBank.frameData[bank], (short)(offset + frame * 12), SpriteBank.frameTemp, 0, 12);
     // frameBuf shares SpriteBank.frameTemp, so the fields are copied out immediately.
     this.frameBuf = SpriteBank.frameTemp;
 
     this.frameIndex[layer][index] = this.frameBuf[0];
     this.frameDuration[layer][index] = this.frameBuf[1];
     this.frameStepX[layer][index] = this.frameBuf[2];
     this.frameStepY[layer][index] = this.frameBuf[3];
     this.attackX[layer][index] = this.frameBuf[4];
     this.attackY[layer][index] = this.frameBuf[5];
     this.attackWidth[layer][index] = this.frameBuf[6];
     this.attackHeight[layer][index] = this.frameBuf[7];
     this.offsetX[layer][index] = this.frameBuf[8];
     this.offsetY[layer][index] = this.frameBuf[9];
     this.boxWidth[layer][index] = this.frameBuf[10];
     this.boxHeight[layer][index] = this.frameBuf[11];
   }
 
   /**
    * Handles a frame number that has reached endFrame after paintQueue's counter update; below
    * endFrame it does nothing.
    */
   private final void updateAnimation(int layer,int index)
   {
     if (this.loopFlag[layer][index])
     {
       // With endFrame 4, frames 0 to 3 play; when an advance makes currentFrame 4, the action
       // switches before frame 4's record would be loaded.
       if (this.currentFrame[layer][index] >= this.endFrame[layer][index])
       {
         this.loopFlag[layer][index] = false;
         // onFrameEnd sees this frame number; setFrame then resets it to 0 and re-reads loopFlag
         // from the new action's header.
         this.currentFrame[layer][index] = (this.reverseFlag[layer][index] ? (short)this.animStep[layer][index] : (short)(this.currentFrame[layer][index] - 1));
         onFrameEnd(layer,index);
         setFrame(layer,index,this.nextBankAction[layer][index],0);
       }
     }
     else if (this.currentFrame[layer][index] >= this.endFrame[layer][index])
     {
       // A non-looping action wraps to frame 0; when reached through a frame advance, paintQueue
       // then loads frame 0's record after this returns.
       this.currentFrame[layer][index] = 0;
       this.repeatCount[layer][index] = 1;
       onFrameEnd(layer,index);
     }
   }
 
   /**
    * Subclass hook called by updateAnimation when an action ends, before a looping action switches
    * to nextBankAction; setting hidden here stops that sprite's paint.
    */
   protected void onFrameEnd(int layer,int index)
   {
   }
 
   /**
    * Subclass hook called once per painted sprite after drawX and drawY are refreshed and before
    * visibility is checked; setting hidden here skips drawing.
    */
   protected void onSpriteStep(int layer,int index)
   {
   }
 
   /**
    * Fills slot index with a new sprite and starts bankAction at frame 0. bankIndex is stored
    * before setFrame because the header read depends on it.
    */
   protected final void addSprite(int layer,int index,byte bankIndex,int posX,int posY,short spriteId,byte tag,boolean flipX,String name,byte firstParam,byte secondParam,byte thirdParam,byte bankAction,short priorityKey)
   {
     this.queueHead[layer] = index;
     this.priorityKeys[layer][index] = priorityKey;
     this.worldX[layer][index] = posX;
     this.worldY[layer][index] = posY;
     this.tagA[layer][index] = tag;
     this.names[layer][index] = name;
     this.bankIndex[layer][index] = bankIndex;
     this.spriteIds[layer][index] = spriteId;
     this.hidden[layer][index] = false;
     this.flipX[layer][index] = flipX;
     this.visibleFlag[layer][index] = true;
     this.firstParam[layer][index] = firstParam;
     this.secondParam[layer][index] = secondParam;
     this.thirdParam[layer][index] = thirdParam;
     this.repeatCount[layer][index] = -1;
     this.bankAction[layer][index] = bankAction;
     this.tagBuf1[layer][index] = -1;
     this.tagBuf2[layer][index] = -1;
     setFrame(layer,index,bankAction,0);
     // Leaves queueHead one past the filled slot, so the next insertSprite search starts there.
     ++this.queueHead[layer];
   }
 
   /**
    * Finds a free (hidden) slot in two passes and fills it with addSprite, returning the slot or
    * -1 when the layer is full.
    */
   protected final int insertSprite(int layer,byte bankIndex,int posX,int posY,short spriteId,byte tag,boolean flipX,String name,byte firstParam,byte secondParam,byte thirdParam,byte bankAction,short priorityKey)
   {
     int found = -1;
     search:
     for (int pass = 0; pass < 2; ++pass)
     {
       // A head at or beyond the last slot wraps to 0 before scanning.
       this.queueHead[layer] = (this.queueHead[layer] >= this.spriteIds[layer].length - 1 ? 0 : this.queueHead[layer]);
       // Scans from the head to the end, advancing the head past each occupied slot. With 8 slots,
       // head 5, slots 5 to 7 occupied and slot 2 the first free one, the first pass fails and the
       // second finds slot 2.
       for (int slot = this.queueHead[layer]; slot < this.spriteIds[layer].length; ++slot)
       {
         if (this.hidden[layer][slot]) {
           found = slot;
           break search;
         }
         this.queueHead[layer] += 1;
       }
       // The second pass restarts at 0 so slots before the old head are also checked; if both
       // passes fail, the head is left at 0 and nothing is written.
       this.queueHead[layer] = 0;
     }
 
     if (found != -1)
       addSprite(layer,found,bankIndex,posX,posY,spriteId,tag,flipX,name,firstParam,secondParam,thirdParam,bankAction,priorityKey);
     
     return found;
   }

   /**
    * Animates and draws one layer for one paint: advances frames, refreshes per-paint steps, runs
    * the hooks, updates visibility, then either queues each sprite in GameConfig's sorted draw
    * queue or draws it directly.
    */
   public final void paintQueue(int layer,Painter g)
   {
	   try
	   {
       this.scanStart[layer] = (this.resetOnPaint[layer] ? 0 : this.scanStart[layer]);
       // Becomes 1 at the first visible sprite of this paint; later slots use it to decide whether
       // to stop early.
       byte foundVisible = 0;
       for (int index = this.scanStart[layer]; index < this.spriteIds[layer].length; ++index)
       {
    	   // An exception for one slot is caught at the end of this block and the loop carries on
    	   // with the next slot.
    	   try{
           if (this.hidden[layer][index]) {
            continue;
           }
           // repeatCount counts the paints spent on the current frame. Once it reaches the frame's
           // frameDuration, the next frame is loaded.
           if (this.repeatCount[layer][index] < this.frameDuration[layer][index])
         {
           if (this.layerLocked[layer] == 0)
           {
             this.repeatCount[layer][index]++;
           }
           updateAnimation(layer,index);
         }
         else
         {
           // The frame has been held for frameDuration paints, so move to the next one.
           // updateAnimation runs before loadFrameData, so a frame number that reached endFrame is
           // wrapped or replaced before its record is read.
           if (this.layerLocked[layer] == 0)
           {
             this.currentFrame[layer][index]++;
           }
           this.repeatCount[layer][index] = 1;
           updateAnimation(layer,index);
           loadFrameData(layer,index);
         }
         // The cast keeps the negated step a byte; a step of 5 becomes -5 for a flipped sprite.
         this.drawX[layer][index] = (byte)(this.flipX[layer][index] ? -this.frameStepX[layer][index] : this.frameStepX[layer][index]);
         this.drawY[layer][index] = this.frameStepY[layer][index];
         // Checked again because onFrameEnd, run inside updateAnimation, may have hidden the slot.
         if (this.hidden[layer][index]) {
           continue;
         }
         onSpriteStep(layer,index);
         // onSpriteStep may also have hidden it.
         if (this.hidden[layer][index]) {
           continue;
         }
         int screenX = Screen.toScreenX(this.worldX[layer][index]);
         int screenY = Screen.toScreenY(this.worldY[layer][index]);
         byte bank = this.bankIndex[layer][index];
         byte frame = this.frameIndex[layer][index];
         // Mapped to 0..255 so frame bytes above 127 still index forward.
         int frameSlot = frame < 0 ? frame + 256 : frame;
         // Each frame owns 3 bytes from byte 2 of the bank's sprite data: a little-endian
         // rectangle table offset and a rectangle index. Frame 5 reads bytes 17, 18 and 19.
         short rectOffset = (short)(SpriteBank.spriteData[bank][(frameSlot * 3 + 2)] & 0xFF | SpriteBank.spriteData[bank][(frameSlot * 3 + 3)] << 8);
         byte rectIndex = SpriteBank.spriteData[bank][(frameSlot * 3 + 4)];
         // Copies 8 bytes starting at rectOffset + rectIndex*7; offset 100 with index 2 starts at
         // byte 114.
         System.arraycopy(SpriteBank.spriteData[bank], rectOffset + rectIndex * 7, SpriteBank.entryTemp, 0, 8);
         this.entryBuf = SpriteBank.entryTemp;
         // Four little-endian shorts: x, y, width and height relative to the sprite's position.
         this.rectBuf[0] = (short)(this.entryBuf[1] << 8 | this.entryBuf[0] & 0xFF);
         this.rectBuf[1] = (short)(this.entryBuf[3] << 8 | this.entryBuf[2] & 0xFF);
         this.rectBuf[2] = (short)(this.entryBuf[5] << 8 | this.entryBuf[4] & 0xFF);
         this.rectBuf[3] = (short)(this.entryBuf[7] << 8 | this.entryBuf[6] & 0xFF);
         // Negative widths and heights get 256 added.
         int rectWidth = this.rectBuf[2] < 0 ? this.rectBuf[2] + 256 : this.rectBuf[2];
         int rectHeight = this.rectBuf[3] < 0 ? this.rectBuf[3] + 256 : this.rectBuf[3];
         // Flipped sprites mirror the left edge: x 3 with width 10 gives -13, the same rule as
         // getFlipOffsetX.
         this.rectBuf[0] = (short)(this.flipX[layer][index] ? -this.rectBuf[0] - rectWidth : this.rectBuf[0]);
         // From here rectBuf holds left, top, right and bottom.
         this.rectBuf[2] = (short)(this.rectBuf[0] + rectWidth);
         this.rectBuf[3] = (short)(this.rectBuf[1] + rectHeight);

         // Both branches end with visibleFlag true only if, after adding the screen position,
         // right > 0, bottom > 0, left < Screen.bounds[0][1] and top < Screen.bounds[1][1].
         if (this.visibleFlag[layer][index])
         {
           if (screenX + this.rectBuf[2] <= 0 || screenY + this.rectBuf[3] <= 0 || screenX + this.rectBuf[0] >= Screen.bounds[0][1] || screenY + this.rectBuf[1] >= Screen.bounds[1][1])
           {
             this.visibleFlag[layer][index] = false;
           }
         }
         else if (screenX + this.rectBuf[2] > 0 && screenY + this.rectBuf[3] > 0 && screenX + this.rectBuf[0] < Screen.bounds[0][1] && screenY + this.rectBuf[1] < Screen.bounds[1][1])
         {
           this.visibleFlag[layer][index] = true;
         }
         else
         {
           this.visibleFlag[layer][index] = false;
         }

         // The first visible sprite of this paint sets where the next paint begins, scanBack slots
         // earlier.
         if ((foundVisible == 0) && (this.visibleFlag[layer][index]))
         {
           this.scanStart[layer] = (index - this.scanBack < 0 ? 0 : index - this.scanBack);
           foundVisible = 1;
         }
         // After a visible sprite has been seen, an off-screen sprite whose worldX lies beyond
         // Screen.bounds[0][0] + Screen.bounds[0][1] ends the paint; later slots are neither
         // animated nor drawn, and this slot's flagsCounter is not decremented.
         if ((!this.resetOnPaint[layer]) && (!this.visibleFlag[layer][index]) && (foundVisible != 0) && (this.worldX[layer][index] > Screen.bounds[0][0] + Screen.bounds[0][1]))
         {
           return;
         }
         // Drawing is skipped while flagsCounter has a flagMask bit set.
         if ((this.visibleFlag[layer][index]) && ((this.flagsCounter[layer][index] & this.flagMask) == 0))
         {
             // With sorted drawing enabled for this layer, the sprite is only recorded in
             // GameConfig.queue; otherwise it is drawn at once.
             if(GameConfig.enabled == true && GameConfig.enabledLayers[layer] == true){
               LinkedArraySequenceQueue drawQueue = GameConfig.queue;
               // A sprite is queued only while the ring has a free node.
               if(drawQueue.ring.count != drawQueue.ring.capacity){
                IndexRing queue = drawQueue.ring;
                
                // The sort key for this sprite, compared with the keys of sprites already queued.
                int key = GameConfig.spriteMap.getKey(layer,index);
                short insertPos = -1;

                // 根据排序规则找插入位置
                short current = queue.head;
                // Walks count nodes from head through next and stops at the first node whose key
                // is at least the new key in descending order, or at most the new key in ascending
                // order.
                for (int i = 0; i < queue.count; i++) {
                    int currentKey = GameConfig.spriteMap.getKey(drawQueue.layers[current], drawQueue.indexes[current]);
                    boolean shouldInsert = (drawQueue.descending && currentKey >= key) || 
                                          (!drawQueue.descending && currentKey <= key);
                    
                    if (shouldInsert) {
                        insertPos = current;
                        break;
                    }
                    boolean outOfRange = current >= queue.capacity || current < 0;
                    new StringBuffer("索引越界 ").append(current).append("/").append(queue.capacity).toString();
                    current = outOfRange ? (short)-1 : queue.next[current];
                }

                // 没找到就插队尾
                if (insertPos < 0) {
                    insertPos = queue.tail;
                }

                if (insertPos >= 0) {
                    boolean full = queue.count == queue.capacity;
                    new StringBuffer("容量满了:").append(queue.count).append("/").append(queue.capacity).toString();
                    short slot;
                    if (full) {
                        slot = 0;
                    } else {
                        boolean outOfRange = insertPos >= queue.capacity || insertPos < 0;
                        new StringBuffer("索引越界 ").append(insertPos).append("/").append(queue.capacity).toString();
                        if (outOfRange) {
                            slot = 0;
                        } else {
                            // 从队尾取一个空闲节点
                            if (queue.tail == insertPos) {
                                // The tail node is filled in place and tail moves on to the
                                // following node.
                                slot = queue.tail;
                                queue.tail = queue.next[queue.tail];
                            } else if (queue.head == insertPos) {
                                // Inserting before head: the node before head becomes the new head
                                // and is filled.
                                queue.head = queue.prev[queue.head];
                                slot = queue.head;
                            } else {
                                // Otherwise the tail node is taken, tail advances, and the node is
                                // unlinked and relinked just before insertPos.
                                slot = queue.tail;
                                queue.tail = queue.next[queue.tail];

                                // 从原位置摘下
                                queue.next[queue.prev[slot]] = queue.next[slot];
                                queue.prev[queue.next[slot]] = queue.prev[slot];

                                // 插入到insertPos之前
                                queue.prev[slot] = queue.prev[insertPos];
                                queue.next[slot] = insertPos;
                                queue.next[queue.prev[slot]] = slot;
                                queue.prev[queue.next[slot]] = slot;
                            }
                            // One more node now holds a queued sprite.
                            queue.count++;
                        }
                    }

                    // 执行插入
                    drawQueue.layers[slot] = layer;
                    drawQueue.indexes[slot] = index;
                }
               }
               }else{
           	// The direct draw uses this slot's world position, bank, frame and flip.
           	SpriteBank.drawSprite(g,this.worldX[layer][index],this.worldY[layer][index],this.bankIndex[layer][index],this.frameIndex[layer][index],this.flipX[layer][index]);
              }
         }
         
         
         
         // With flagMask 2 and a counter of 7, paints see 7 and 6 (not drawn), 5 and 4 (drawn), 3
         // and 2 (not drawn), 1 and 0 (drawn), and the counter then stays at 0.
         if (this.flagsCounter[layer][index] <= 0) {
           continue;
         }
         this.flagsCounter[layer][index]--;
         
       }catch (Exception e)
       {
    	   String testLog = new StringBuffer(" error se_PaintSpriteQueue layer:").append(layer).append(" Index:").append(index).toString();
       }
       }
     }
   catch (Exception e)
     {
	   String testLog = new StringBuffer("Paint Expection ").append(e).toString();
     }
   }
   
   /**
    * Frees every slot of every layer and sends insertSprite and paintQueue back to slot 0; each
    * layer must already have its rows from allocateSlot.
    */
   public final void resetHidden()
   {
     for (int layer = 0; layer < this.spriteIds.length; ++layer) {
       for (int index = 0; index < this.spriteIds[layer].length; ++index)
         this.hidden[layer][index] = true;
     }
     for (int layer = 0; layer < this.spriteIds.length; ++layer) {
       this.queueHead[layer] = 0;
       this.scanStart[layer] = 0;
     }
   }
 
   /**
    * Drops every array, including the outer ones, so allocate and allocateSlot must run again
    * before the object is used.
    */
   protected final void release()
   {
     for (int layer = 0; layer < this.frameDuration.length; ++layer) {
       this.frameDuration[layer] = null;
       this.frameStepX[layer] = null;
       this.frameStepY[layer] = null;
       this.repeatCount[layer] = null;
       this.animStep[layer] = null;
       this.nextBankAction[layer] = null;
       this.tagA[layer] = null;
       this.firstParam[layer] = null;
       this.secondParam[layer] = null;
       this.attackX[layer] = null;
       this.attackY[layer] = null;
       this.attackWidth[layer] = null;
       this.attackHeight[layer] = null;
       this.offsetX[layer] = null;
       this.offsetY[layer] = null;
       this.boxWidth[layer] = null;
       this.boxHeight[layer] = null;
       this.frameIndex[layer] = null;
       this.drawX[layer] = null;
       this.drawY[layer] = null;
       this.bankAction[layer] = null;
       this.bankIndex[layer] = null;
       this.endFrame[layer] = null;
       this.currentFrame[layer] = null;
       this.thirdParam[layer] = null;
       this.names[layer] = null;
       this.dataOffset[layer] = null;
       this.spriteIds[layer] = null;
       this.worldX[layer] = null;
       this.worldY[layer] = null;
       this.flipX[layer] = null;
       this.loopFlag[layer] = null;
       this.reverseFlag[layer] = null;
       this.visibleFlag[layer] = null;
       this.hidden[layer] = null;
       this.tagBuf1[layer] = null;
       this.tagBuf2[layer] = null;
       this.flagsCounter[layer] = null;
     }
     this.frameDuration = null;
     this.frameStepX = null;
     this.frameStepY = null;
     this.repeatCount = null;
     this.animStep = null;
     this.nextBankAction = null;
     this.tagA = null;
     this.firstParam = null;
     this.secondParam = null;
     this.attackX = null;
     this.attackY = null;
     this.attackWidth = null;
     this.attackHeight = null;
     this.offsetX = null;
     this.offsetY = null;
     this.boxWidth = null;
     this.boxHeight = null;
     this.frameIndex = null;
     this.drawX = null;
     this.drawY = null;
     this.bankAction = null;
     this.bankIndex = null;
     this.endFrame = null;
     this.currentFrame = null;
     this.thirdParam = null;
     this.names = null;
     this.dataOffset = null;
     this.spriteIds = null;
     this.queueHead = null;
     this.scanStart = null;
     this.worldX = null;
     this.worldY = null;
     this.flipX = null;
     this.loopFlag = null;
     this.reverseFlag = null;
     this.visibleFlag = null;
     this.hidden = null;
     this.tagBuf1 = null;
     this.tagBuf2 = null;
     this.flagsCounter = null;
     this.headerBuf = null;
     this.frameBuf = null;
     this.rectBuf = null;
     this.entryBuf = null;
     this.layerLocked = null;
     // System.gc only requests a collection.
     System.gc();
   }
 }
