/*
 * Runs the game as a MIDlet. The constructor builds the GameCanvas, and startApp starts the canvas
 * thread and makes the canvas current. pauseApp passes to canvas.hideNotify, and destroyApp calls
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid  extends MIDlet{
	private GameCanvas canvas = null;
	private boolean initialized = false;
	private Display display;

    public MainMid()
    {	initialized = false;
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        initialized = true;

    }
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    protected void pauseApp()
    {
        canvas.hideNotify();

    }

    protected void startApp() throws MIDletStateChangeException
    {	if(initialized)
        {	if(canvas.thread==null)
            {	canvas.pendingKeyPress=125;
                canvas.keyPress=125;
                canvas.keyRelease=125;

                // A thread starts only when none is stored, so repeated startApp calls while
                // canvas.thread is set start no second one.
                canvas.thread = new Thread(canvas);
                canvas.thread.start();  //启动游戏
            }
        }
        display.setCurrent(canvas);
    }
}
