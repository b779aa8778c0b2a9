/*
 * MIDlet lifecycle wrapper that builds the game canvas at construction, shows it on start, stops
 * all sound on pause, and clears the display on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet 
{
    private Display display = null;
    private GameCanvas canvas = null;

    public Game()
    {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this, display);
    }

	public void startApp() 
	{
        // If the canvas's isRunning flag is not set, startApp leaves the current screen unchanged.
        if(canvas.isRunning)
            canvas.display.setCurrent(canvas);
	}

    public void pauseApp()
    {
        // 暂停应用程序
        GameLoop.sound.stopAll();
        notifyPaused();
    }

    public final void quit()
    {   
        // Cleanup runs here because the platform does not call destroyApp after notifyDestroyed.
        destroyApp(true);
        // 通知平台销毁应用程序
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
        canvas = null;
    }
}
