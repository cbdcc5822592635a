/*
 * Holds per-instance fields and a parts list, plus static per-bank tables shared by all instances:
 * frame data, box tables and tile images, indexed by bank number. drawSprite looks up a frame's
 * box in spriteData, converts the world position through Screen, and draws that image tile,
 * mirrored when flipped.
 */
import javax.microedition.lcdui.game.Sprite;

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

    // ==================== 动画数据 ====================

    /** 每个动画库的动作头与帧记录(SpriteLayers.setFrame/loadFrameData读取) */
    static byte[][] frameData;
    /** 每个动画库的图块表与包围框(SpriteLayers.paintQueue读取) */
    static byte[][] spriteData;
    /** 每个动画库的图块图像 */
    static ImageSet[] images;
    static byte[] headerTemp = new byte[8];
    static byte[] frameTemp = new byte[12];
    static byte[] entryTemp = new byte[8];

    /**
     * Draws image frame `frame` of `bank` with its box at world position x, y; the camera offset
     * is taken off here, and a flipped frame is mirrored about x.
     */
    static void drawSprite(Painter g, int x, int y, byte bank, byte frame, boolean flipX)
    {
        // frame is read as unsigned, so -56 selects slot 200.
        int slot = frame < 0 ? frame + 256 : frame;
        byte[] boxes = spriteData[bank];
        // For each slot, the table holds a little-endian offset at slot*3+2 and a record number at
        // slot*3+4. Records are 7 bytes, so offset 100 with number 2 starts at 114. A record holds
        // signed 16-bit left and top, then an unsigned width byte.
        int offset = boxes[slot * 3 + 2] & 0xFF | boxes[slot * 3 + 3] << 8;
        int record = offset + boxes[slot * 3 + 4] * 7;
        int left = (short)(boxes[record + 1] << 8 | boxes[record] & 0xFF);
        int top = (short)(boxes[record + 3] << 8 | boxes[record + 2] & 0xFF);
        int width = boxes[record + 4] & 0xFF;
        int screenX = Screen.toScreenX(x);
        int screenY = Screen.toScreenY(y);
        // With left 3 and width 10 at screen x 50, the tile is drawn at 53 unflipped and at 37
        // flipped.
        if (flipX)
        {
            g.drawTileAt(images[bank], slot, screenX - left - width, screenY + top, 0, Sprite.TRANS_MIRROR);
        }
        else
        {
            g.drawTile(images[bank], slot, screenX + left, screenY + top, 0);
        }
    }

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
