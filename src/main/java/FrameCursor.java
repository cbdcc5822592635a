/**
 * Tracks a position in a scrolling list as offset (the first visible row) plus index (the row
 * inside a window of perFrame * framesPerStep rows). Subclasses supply getTotal. With lookupMode
 * -1, positions map to themselves and the length is getTotal; otherwise they map through
 * lookupTable, limited to lookupLength. perFrame is 0 until reset or a caller sets it, and
 * getCurrentFrame divides by it.
 */
public abstract class FrameCursor{

    /** 单帧播放次数 */
    public byte perFrame;
    /** 每次播放的步数 */
    private byte framesPerStep;
    /** 偏移量 */
    short offset = 0;
    /** 帧索引 */
    public short index = 0;
    /** 查找模式(-1: 顺序模式) */
    public byte lookupMode = -1;
    /** 查找表 */
    short[] lookupTable;
    /** 查找表长度 */
    short lookupLength;

    public final int getCurrentFrame()
    {
        // Example: perFrame 2 with index 5 gives 2. After reset, perFrame is 1, so this equals
        // index.
        return index / perFrame;
    }

    abstract int getTotal();
    abstract int resolve(int pos);
    /** 是否可越过末尾继续前进 */
    private boolean ended;

    /** 重置游标(参数未使用) */
    public final void reset(int total, int step, boolean force)
    {
        // Sets a window of 1 x 4 = 4 rows at the top of the list.
        this.perFrame = 1;
        this.framesPerStep = 4;
        this.offset = 0;
        this.index = 0;
        this.ended = false;
    }

    /** 清空查找表 */
    protected final void clearLookup() {
        if (lookupTable != null)
        {
            lookupTable = null;
        }
        lookupLength = 0;
        // Returns to sequential mode, so getLength and lookup use getTotal and identity again.
        lookupMode = -1;
    }

    public final void retreat(int total)
    {
        // Moves up inside the window first and scrolls only when index is 0.
        if (this.index >= 1) { //更新动画帧位置
            this.index-- ;
            return;
        }
        if (this.offset > 1) {
            this.offset-- ;
            return;
        }
        this.offset = 0;
        this.index = 0;
    }

    /** 前进 */
    public final void advance(int total)
    {
        int i = this.perFrame * this.framesPerStep;
        int j = getLength(); // 总长度

        // 未到末尾时前进; 到达末尾时停在最后一屏
        if (((this.offset + this.index + 1 < j) || (this.ended)))
        {
            //--------------------------------------------------------
            if (this.index + 1 < i)
            {
                this.index = (short)(this.index + 1);
                return;
            }
            this.offset = (short)(this.offset + 1);
            return;
            //--------------------------------------------------------
        }

        // At the last item, a list that fills the window parks on the window's last row. With
        // window 4 and length 10, that gives index 3, offset 6, position 9. A shorter list stays
        // put.
        if (i <= j)
        {
            this.index = (short)(i - 1);
            this.offset = (short)(j - i);
        }
    }

    /** 从指定位置查找 */
    protected final int lookupAt(int pos)
    {
        return lookup(this.offset + pos);
    }

    /** 在查找表中查找指定位置的值 */

    private int lookup(int pos)
    {
        //------------------------------------------------------
        if (this.lookupMode == -1)
        {
            return pos;
        }
        //------------------------------------------------------
        if ((this.lookupLength != 0) && (pos < this.lookupLength))
        {
            return this.lookupTable[pos];
        }
        return -1;
        //------------------------------------------------------
    }

    /** 获取当前帧 */
    public final int getPosition()
    {
        return this.offset + this.index;
    }

    /** 查找当前位置的值 */
    protected final int currentValue()
    {
        return lookup(getPosition());
    }

    /** 获取长度 */
    protected final int getLength()
    {
        if (this.lookupMode == -1)
        {
            return getTotal();
        }
        return this.lookupLength;
    }

    /** The shop panels read the cursor row and the scroll position under these names. */
    public final int getSelectedRow()
    {
        return getCurrentFrame();
    }

    public final int getScrollRow()
    {
        // Returns offset + index, not offset alone.
        return getPosition();
    }
}
