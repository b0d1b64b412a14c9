package ObdaRel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//! The Midlet.
public class ObdaRel_2 extends MIDlet
{
	public ObdaRel_2 instance = null;
	
	private RaceCanvas game = null;
	
	/**
	 * The canvas is built, initialised and shown here, before startApp() runs.
	 */
	public ObdaRel_2()
	{
		instance = this;		
		
		game = new RaceCanvas(this);
		
		game.init();
		
		Display.getDisplay(this).setCurrent(game);
	}
	
	//! Impl method.
	protected final void startApp()
	{		
		// The canvas is current since the constructor; setting it again makes MicroEmulator queue a
		// hideNotify that stops the game thread.
		game.onShow();
	}

	//! Impl method.
	public final void destroyApp(boolean unconditional)
	{		
		// After this, game is null.
		game.release();
		
		game = null;
		
		System.gc();
	}
	
	//! Impl method.
	public final void pauseApp()
	{
		game.onHide();
	}
	
	//! Exits the app.
	public final void exitApp()
	{
		instance.destroyApp(false);
		
		instance.notifyDestroyed();
		
		instance = null;
		
		System.gc();
	}
	
}
