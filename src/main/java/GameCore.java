/*
 * Drives start-up and menu resources. init loads the map file and sprite sets m0.dat to m21.dat
 * only on the first call in the process, guarded by the static initialized flag, and creates the
 * shared TileBuffer screen. It then picks the stage, starts menu music, and on every call loads
 * the menu strings, UI pack and menu images. release drops the game link, UI pack and strings.
 * drawMap paints a grid of 16-pixel tiles or clears the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 游戏逻辑核心类
 */
public final class GameCore
{
    /** 游戏主入口引用 */
    GameMain game;

    /** 游戏阶段 */
    byte stage = 0;

    /** 首次运行标记 */
    static boolean firstRun = true;

    /** 菜单UI图集 */
    ImageSet menuImage;
    /** 游戏数据图集 */
    ImageSet dataImage;

    MapData gameData;
    ImageSlice uiPack;
    TextWrapper footerBuffer = new TextWrapper();
    public static TileBuffer screen;


    public static byte modeOff = 0;
    public static byte modeOn = 1;
    public static boolean loaded = false;
    public static byte mode = 0;
    public byte itemCount = 7;
    /** 主菜单当前选项 */
    byte keyUpCtrl = 0;
    /** 菜单箭头摆动量 */
    int caretOffset = 0;
    /** 片头动画是否已播放 */
    static boolean introPlayed = false;

    /** 是否已初始化 */
    static boolean initialized = false;

    /** 数据是否已就绪 */
    static boolean dataReady = false;

    byte dirty = 0;

    /** 是否已完成过一次初始化 */
    static boolean ready = false;

    /** 画面状态 */
    static DialogRenderer state;

    /** 更多提示图像 */
    Image moreImage = null;
    /** 计时器 */
    short timer = 0;
    byte sceneId = 0;
    byte sceneStep = 0;

    public String[] strings;

    protected final void init(GameMain game) {
        this.game = game;
        gameData = new MapData();
        gameData.loadCount = 0;
        firstRun = true;

        //__________________________建立引擎___________________________

        if (!initialized) {
            //-----加载地图
            try {
                // Any IOException is printed and init continues, possibly leaving later entries of
                // sprites null.
                gameData.loadMapEtc("/dong/dong.dat");
                gameData.sprites = new ImageSet[22         ]; //加载动画集
                for (int i = 0; i < 22; i++) {
                    gameData.sprites[i] = ImageSet.loadImage(new StringBuffer(String.valueOf("m")).append(i).append(".dat").toString());
                }
            }catch (IOException e) {e.printStackTrace();}
            try
            {
                screen = new TileBuffer();
                screen.setSize(GameConfig.A,GameConfig.B);
            }
            catch(Exception e){System.out.println(new StringBuffer("sef_Init:").append(e.toString()).toString());}
            // This is set even when loading failed, so later init calls never retry.
            initialized = true;
        }

        if (firstRun) {
            stage=5;
            SmsShopScreen .playMidi("mn.mid");
            firstRun = false;
        } else {
            if (!ready) {
                stage=2;
            } else {
                stage=5;
                SmsShopScreen.playMidi("mn.mid");
            }
        }
        uiPack = new ImageSlice();
        // If one of these throws an IOException, the loads after it are skipped and their fields
        // stay null.
        try {
            loadStrings("/menuword.dat");
            uiPack.load("ui.dat","/ui.bin");
            //-----加载UI动画
            menuImage = ImageSet.loadImage("menu.dat");
            dataImage =ImageSet.loadImage("datu.dat");
            moreImage=Image.createImage("/more.png");
        } catch (IOException e) {e.printStackTrace();}
        if(mode==modeOn)itemCount=7;
        ready=true;

    }

    //______________________________________________________________________
    //_____________________释放资源__________________________

    protected final void release() {
        // Call at most once per init, because a second call finds uiPack null and throws
        // NullPointerException.
        game = null;
        uiPack.release();
        uiPack = null;
        strings=null;
    }

    void drawMap(Painter g, boolean fullRefresh){
        if(fullRefresh){
            // Row i and column j pick tile i*15+j, drawn at x = j*16, y = i*16. For example, i=2,
            // j=3 draws tile 33 at (48, 32), and the grid covers 240 x 320 pixels.
            for(int i=0;i<20;i++) {
                for(int j=0;j<15;j++){
                    g.drawTile(dataImage, i*15+j,j<<4, i<<4, 0);
                }
            }
        }else {
            // Without a full refresh, the screen is cleared to black and the colour is left white.
            g.fillScreenRGB(0, 0, 0);
            g.setColorRGB(255, 255, 255);
        }
    }
    //---------------------- 加载文本字符串 ----------------------
    void loadStrings(String pathName) {
        int pos = 0;
        int count = 0;
        Object obj=new Object();
        try
        {	
            DataInputStream istream; //字符串数据文件流

            // Layout: a little-endian 16-bit count, then for each string a little-endian 16-bit
            // byte length followed by that many UTF-8 bytes.
            istream = new DataInputStream(obj.getClass().getResourceAsStream(pathName));
            byte[] countBytes = new byte[2];

            istream.readFully(countBytes);  //字符串个数
            count=readShort(countBytes);


            // On any exception the error is printed, strings keeps the entries read so far with
            // the rest null, and the stream is not closed.
            strings=new String[count];
            for(int i=0;i<count;i++)
            {
                byte[] buffer=new byte[2];
                istream.readFully(buffer);
                int length=readShort(buffer);

                byte[] bytes=new byte[length];
                istream.readFully(bytes);
                strings[pos++]=readString(bytes);

                System.out.println("data="+strings[pos-1]);
            }
            istream.close();
            System.gc();
        }
        catch(Exception e)
        {	System.out.println(new StringBuffer("LoadData:").append(e.toString()).toString());
            e.printStackTrace();
        }
    }

    /** 读取小端序16位整数 */
    private static short readShort(byte[] buf) {
        int offset = 0;
        short l = (short)(buf[offset]&0xFF);
        short h = (short)(buf[(offset + 1)]&0xFF);
        // Example: bytes 0x34 0x12 give 0x1234 = 4660. A high byte of 0x80 or more makes the
        // result negative, and a negative count makes new String[count] throw.
        return (short)(l | h << 8);
    }

    private static String readString(byte[] buf)
    {
        String s = "";
        try {
            // trim strips leading and trailing characters up to U+0020. A decode failure is
            // printed and yields an empty string.
            s = new String(buf, "UTF-8").trim();
        } catch (Exception e) {
            System.out.println(new StringBuffer("getString:").append(e.toString()).toString());
        }
        return s;
    }
}
