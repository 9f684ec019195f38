/*
 * Runs the game as a MIDlet: the constructor stores the instance for shutdown, startApp makes a
 * new GameCanvas the current display and runs it on its own thread, and shutdown destroys and
 * releases that instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Fighter extends MIDlet
{	
    public static Fighter instance;
   	private static Display display;//显示对象
   	private GameCanvas gameCanvas;

	public Fighter()
	{
		instance = this;
	}
     
	public void startApp()
	{	
		display = Display.getDisplay(this);
	    gameCanvas = new GameCanvas();
        Thread gameThread = new Thread(gameCanvas);
        display.setCurrent(gameCanvas);
        gameThread.start();	
	}
	
	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	} 
	
	//退出
	public static void shutdown()
	{
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}

}
