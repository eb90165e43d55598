import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet
{
	public static Game midlet;
	public static Display display;

	public Game()
	{
	}


	protected final void startApp()
	{
		// A resume after pauseApp finds the canvas already there.
		if (midlet != null)
			return;

		midlet = this;
		display = Display.getDisplay(this);

		// A failure in any of these loads ends startApp with a RuntimeException, so the canvas is
		// never shown.
		try
		{
			GameAssets.loadPakIndex();
			GameAssets.loadStrings();
			GameAssets.loadSettings();
		}
		catch (Exception e)
		{
			// Without the pak index and the strings nothing can run.
			throw new RuntimeException(e.toString());
		}

		display.setCurrent(new GameCanvas());
	}


	protected final void pauseApp()
	{
	}


	protected final void destroyApp(boolean unconditional)
	{
	}


	public final void exit()
	{
		try
		{
			// A failed save is ignored so that notifyDestroyed still runs.
			GameAssets.saveSettings();
		}
		catch (Exception e)
		{
		}

		notifyDestroyed();
	}
}
