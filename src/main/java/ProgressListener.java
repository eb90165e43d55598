import javax.microedition.lcdui.Graphics;

final class ProgressListener
{
	private short x, y, width, height;

	// percent done, 0 to 100
	private byte progress;

	public ProgressListener(int x, int y, int width, int height)
	{
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}


	public final void update(int amount)
	{
		// Adds to the current value. loadLevel's 30 + 30 + 40 reaches 100.
		setProgress(progress + amount);
	}


	// kept within 0 to 100, so the bar never runs past its frame
	public final void setProgress(int value)
	{
		progress = (byte) (value < 0 ? 0 : value > 100 ? 100 : value);
	}


	public final void draw(Graphics g)
	{
		g.setColor(0x202020);
		g.fillRect(x, y, width, height);
		g.setColor(0x00c000);
		// A 120-wide bar at 50 fills 60 pixels.
		g.fillRect(x, y, width * progress / 100, height);
	}
}
