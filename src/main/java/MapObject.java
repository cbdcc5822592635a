/**
 * 地图对象
 */
final class MapObject
{
    // ==================== 状态标识 ====================

    int phase;

    int tick;

    int flags;

    /** 路径数组, 长度取自所属地图的对象数 */
    int[] path;

    // ==================== 关联数据 ====================

    /** 所属地图索引 */
    int kind;

    int posX;

    int sizeX;

    public int screenX;

    int height;

    int speed;

    int layer;

    public int width;

    // ==================== 位置 ====================

    private int posY;

    private int screenY;

    // ==================== 操作方法 ====================

    /** 设置位置(保持screenX/screenY与位置的相对偏移) */
    public final void setPosition(int x, int y)
    {
        // Example: with posX 10 and screenX 14, setPosition(20, y) gives screenX 24.
        int dx = screenX - posX;
        int dy = screenY - posY;
        posX = x;
        posY = y;
        screenX = dx + posX;
        screenY = dy + posY;
    }

    /** 初始化对象(参数h未使用) */
    public final void init(int id, int x, int y, int l, int dx, int dy, int w, int h, int m, int n)
    {
        kind = id;
        posX = x;
        posY = y;
        sizeX = l;
        screenX = dx;
        screenY = dy;
        width = w;
        height = m;
        speed = n;

        // Clears phase, tick and flags, so a reused object starts fresh.
        phase = 0;
        tick = 0;
        flags = 0;

        // 分配路径数组
        if (GameMap.maps[kind].objectCount > 0)
        {
            path = null;
            path = new int[GameMap.maps[kind].objectCount];
        }
    }
}
