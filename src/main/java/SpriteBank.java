/**
 * 动画图集数据
 */
final class SpriteBank
{
    // ==================== 属性 ====================

    byte typeId;
    byte subType;

    byte hpMax;
    byte hp;

    byte atk;
    byte def;

    public short posX;
    public short posY;

    public short sizeX;
    public short sizeY;

    byte state;
    byte dir;

    short timer;
    short delay;

    byte count;
    /** 本部件包含的附属帧列表 */
    FrameEntry[] parts;

    byte layerId;

    /** 移除所有部件(释放) */
    public final void clearParts()
    {
        if (parts != null)
        {
            for (int i = 0; i < parts.length; ++i)
            {
                if (parts[i] != null)
                {
                    parts[i] = null;
                }
            }
            parts = null;
        }
    }
}
