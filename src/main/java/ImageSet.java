/*
 * Holds the frames of one image set decoded from a .dat resource. loadPalette fills static
 * palettes shared by every set, and it must run before any set tagged SEPNG8 is loaded. load
 * checks a 4-byte header value against 0x190 and then reads a tag. SEPNG8 frames carry a palette
 * byte and one colour index per pixel, while SEPNG24 frames carry four ARGB bytes per pixel. An
 * optional loadFlags array chooses which frames to decode, drop or keep, and each skipped frame's
 * pixel bytes are still consumed so the reader stays aligned on the next frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图集数据
 * 管理多个Image的集合,提供资源加载能力
 */
public final class ImageSet {
    /** 来源文件名 */
    public String name = null;

    /** 子图像列表 */
    protected Image[] frames;

    /** 资源路径 */
    public static String basePath = "/da/";

    /** 颜色表 [paletteId][color数组] */
    private static int[][] palettes;

    /** 加载计数 */
    private static int loadCount = 0;

    // ==================== 加载逻辑 ====================

    /** 检查指定帧是否未加载 */
    public final boolean isFrameEmpty(int index) {
        // Throws NullPointerException if nothing has been loaded yet.
        return frames[index] == null;
    }

    /**
     * 加载颜色表文件
     * @param filename 颜色表文件名
     */
    public static void loadPalette(String filename) throws IOException
    {
        DataReader reader = new DataReader();
        reader.open(new StringBuffer(String.valueOf(ImageSet.basePath)).append(filename).toString());

        // 读取颜色表数量
        short paletteCount = reader.readUByteAsShort();
        if (paletteCount!=0){
            new StringBuffer("颜色表数量为:").append((int)paletteCount).toString() ;
        }
        // A zero count leaves any earlier palettes in place; otherwise the whole table is
        // replaced.
        if (paletteCount > 0) {
            palettes = new int[paletteCount][];

            for (int i = 0; i < paletteCount; i++) {
                // 每个颜色表的颜色数(0表示256个)
                short colorCount = reader.readUByteAsShort();
                if (colorCount == 0) {
                    colorCount = 256;
                }

                palettes[i] = new int[colorCount];

                for (int j = 0; j < colorCount; j++) {
                    short r = reader.readUByteAsShort();
                    short g = reader.readUByteAsShort();
                    short b = reader.readUByteAsShort();

                    // R=255G=0B=255表示透明
                    int alpha = (r == 255 && g == 0 && b == 255) ? 0 : 255;
                    // Packs as 0xAARRGGBB. For example, 16, 32, 48 gives 0xFF102030, and 255, 0,
                    // 255 gives 0x00FF00FF, which is fully transparent once createRGBImage
                    // processes alpha.
                    palettes[i][j] = alpha << 24 | (r << 16) | (g << 8) | b;
                }
            }
        }

        reader.close();
    }

    /** 清理颜色表 */
    public static void clearPalettes() {
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            // After this, loading an SEPNG8 set throws until loadPalette runs again.
            palettes = null;
        }
    }

    // ==================== 查询方法 ====================

    /** 获取帧高度 */
    public final int getFrameHeight() {
        // Sizes come from frame 0, which throws if that frame was never decoded.
        return frames[0].getHeight();
    }

    /** 获取帧宽度 */
    public final int getFrameWidth() {
        return frames[0].getWidth();
    }

    public final int getFrameHeightAt(int index) {
        return frames[index].getHeight();
    }

    public final int getFrameWidthAt(int index) {
        return frames[index].getWidth();
    }

    /** 获取帧数量 */
    public final int getFrameCount() {
        return frames.length;
    }

    /** 比较名称 */
    public final boolean hasName(String filename) {
        // This is an exact path match. loadImage stores the bare file name here, but setSource
        // then replaces it with the basePath-prefixed path it compares against.
        if (name == null) {
            return false;
        }
        return name.equals(filename);
    }

    /** 释放资源 */
    public final void release()
    {
        name = null;
        releaseFrames();
    }

    /** 释放帧数组 */
    private void releaseFrames() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i] = null;
            }
            frames = null;
        }
    }

    private static Image createFrameImage(Image oldFrame, int[] rgbData, int width, int height) {
        // Passing true makes createRGBImage honour each pixel's alpha byte.
        Image newFrame = Image.createRGBImage(rgbData, width, height, true);
        return newFrame;
    }

    private void readRawFrames(DataReader reader, boolean[] loadFlags) throws IOException {
        // An array of the same length is reused so that frames already decoded survive; any other
        // count discards them all.
        short frameCount = reader.readShort();
        if (frames == null) {
            frames = new Image[frameCount];
        }
        else if (frames.length != frameCount) {
            releaseFrames();
            frames = new Image[frameCount];
        }
        for (int i = 0; i < frameCount; i++)
        {
            short width = reader.readVarShort();
            short height = reader.readVarShort();
            int pixelCount = width * height;
            boolean shouldLoad = true;
            // loadFlags must have at least frameCount entries.
            if (loadFlags != null) {
                shouldLoad = loadFlags[i];
            }
            // There are four cases. Flagged and empty decodes the frame; flagged and present keeps
            // it; unflagged and present drops it; unflagged and empty leaves it. Only the first
            // case reads the pixels rather than skipping them.
            if ((frames[i] == null) && (shouldLoad)) {
                int[] rgb = new int[pixelCount];
                for (int p = 0; p < pixelCount; p++)
                {
                    // Bytes are read left to right as alpha, red, green, blue, so 0xFF 0x10 0x20
                    // 0x30 gives 0xFF102030.
                    rgb[p] = ((reader.readByte() << 24 & 0xFF000000) | (reader.readByte() << 16 & 0xFF0000) | (reader.readByte() << 8 & 0xFF00) | reader.readByte() & 0xFF);
                }
                frames[i] = createFrameImage(frames[i], rgb, width, height);
                new StringBuffer("create Image:").append(i).toString();
            } else {
                if ((shouldLoad) || (frames[i] == null)) {
                    new StringBuffer("skip Image:").append(i).toString();
                } else {
                    frames[i] = null;
                    new StringBuffer("delete Image:").append(i).toString();
                }
                // Four bytes per pixel, so a 10 x 8 frame skips 320 bytes.
                reader.skipBytes(pixelCount << 2);
            }
        }
    }

    public final void load(String filename, boolean[] loadFlags) throws IOException {
        DataReader reader = new DataReader();
        reader.open(filename);
		// The header value must be 0x190 and the tag SEPNG8 or SEPNG24. Otherwise nothing past the
		// tag is read and frames stay as they were.
		int magic = ByteUtils.readInt(reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), false);
        String tag = reader.readUtf();
        if (magic == 0x190)
        {
            if (tag.equals("SEPNG8"))
            {
                short frameCount = reader.readShort();

                if (frames == null)
                {
                    frames = new Image[frameCount];
                }
                else if (frames.length != frameCount)
                {
                    releaseFrames();
                    frames = new Image[frameCount];
                }
                for (int k = 0; k < frameCount; k++)
                {
                    short width = reader.readVarShort();
                    short height = reader.readVarShort();
                    int pixelCount = width * height;
                    boolean shouldLoad = true;
                    if (loadFlags != null) {
                        shouldLoad = loadFlags[k];
                    }
                    if ((frames[k] == null) && (shouldLoad))
                    {
                        int[] rgb = new int[pixelCount];
                        // The palette byte is read signed and shifted right by one, so 6 selects
                        // palette 3.
                        int paletteId = reader.readByte();
                        int paletteIndex = paletteId >> 1;

                        for (int idx = 0; idx < pixelCount; idx++)
                        {
                            // Each index, 0..255, must be below the chosen palette's colour count.
                            int colorIndex = reader.readUByteAsShort();
                            int color = palettes[paletteIndex][colorIndex];
                            rgb[idx] = color;
                        }

                        frames[k] = createFrameImage(frames[k], rgb, width, height);
                    }
                    else
                    {
                        if (shouldLoad || frames[k] == null)
                        {
                            new StringBuffer("skip Image:").append(k).toString();
                        }
                        else
                        {
                            frames[k] = null;
                            new StringBuffer("delete Image:").append(k).toString();
                        }
                        // One palette byte plus one index byte per pixel, so a 10 x 8 frame skips
                        // 81 bytes.
                        reader.skipBytes(pixelCount + 1);
                    }
                }
            }
            else if (tag.equals("SEPNG24"))
            {
                readRawFrames(reader, loadFlags);
            }
        }
        reader.close();
    }
    /**
     * 创建空白图像集合
     * @param width 空白图像宽度
     * @param height 空白图像高度
     * @return 图像实例
     */
    public static ImageSet createBlank(int width, int height)
    {
        ImageSet imgSet = new ImageSet();
        imgSet.frames = new Image[1];
        // name stays null, so hasName is false for any path and a later setSource loads over this
        // frame.
        imgSet.frames[0] = Image.createImage(width, height);

        return imgSet;
    }

    /**
     * 加载图像文件
     * @param filename 图像文件名
     * @return 图像实例
     */
    public static ImageSet loadImage(String filename) throws IOException
    {
        new StringBuffer("se_loadImage:").append(filename).toString();

        ImageSet imgSet = new ImageSet();
        imgSet.name = filename;

        // 加载图像
        imgSet.setSource(new StringBuffer(String.valueOf(basePath)).append(filename).toString());

        return imgSet;
    }

    /**
     * 设置图像来源并加载
     * @param source 图像文件路径
     */
    public final void setSource(String source) throws IOException
    {
        // A source equal to the last path loaded returns at once without touching frames.
        if (this.hasName(source))
        {
            return;
        }

        this.name = null;
        // name is set before loading, so if load throws, a later call with the same path returns
        // early and frames stay as they are.
        this.name = source;

        // 根据文件扩展名判断加载方式
        if (source.indexOf(".dat") != -1)
        {
            // Only paths containing .dat are decoded; any other source just becomes the name.
            load(source, null);
        }
    }
    /**
     * 解码颜色表帧
     * @param param1 参数1(未使用)
     * @param frameIndex 帧索引
     */
    public final void decodePaletteFrame(int param1, int frameIndex)
    {
        // 计算RGB数据大小
        int rgbSize = ((byte[]) null).length - 3;
        int[] rgbData = new int[rgbSize];

        int offset = 0;
        int paletteSwitch = 0;

        // 读取颜色表ID
        int b0 = ((byte[]) null)[0];
        int paletteId = b0 >> 1;

        // 读取宽高
        int b1 = ((byte[]) null)[1];
        int b2 = ((byte[]) null)[2];

        short width = (b1 < 0) ? (short)(b1 + 256) : (short)b1;
        short height = (b2 < 0) ? (short)(b2 + 256) : (short)b2;

        // 解码颜色索引为RGB值
        for (int i = 3; i < ((byte[]) null).length; i++)
        {
            int colorIndex = ((byte[]) null)[i];

            if (colorIndex < 0)
            {
                colorIndex += 256;
            }

            int color = palettes[paletteId][colorIndex];
            rgbData[i - 3] = color;
        }

        // 创建图像
        frames[frameIndex] = createFrameImage(
                frames[frameIndex],
                rgbData,
                width,
                height
        );
    }
}
