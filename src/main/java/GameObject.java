import javax.microedition.lcdui.Image;

/**
 * A thing in a level: the player, an enemy, a platform, an item, a block or a shot. x is the left
 * edge and y the bottom edge; width and height follow the current animation frame.
 */
class GameObject
{
	// frame boxes per type and frame: x in sheet, bottom y in sheet, width, height, x offset
	static short[][][] boxes;
	
	// frame sequences per type and action
	static byte[][][] actions;
	
	public byte type;
	public byte frame;
	public Image image;
	public int x;
	public int y;
	public short width;
	public short height;
	public byte facing = 1;
	public byte moveDir = 1;
	public boolean active = true;
	public boolean visible = true;
	public boolean collected;
	public boolean inAir;
	public byte pose;
	public short health;
	public short maxHealth;
	public byte damage;
	public short points;
	public byte spawnKind;
	public byte kind;
	public byte mode;
	public byte switchState;
	public short linkId;
	public int homeX;
	public int homeY;
	public short hitTimer = -1;
	public short decayTimer;
	public short respawnTime;
	public short respawnDelay;
	public byte[] dialogScript;
	
	// animation state: ticks per frame, current action, step in it, ticks in the step, loops left
	byte frameDelay;
	byte action;
	byte step;
	byte tick;
	byte loops;
	
	// motion in pixels per tick, kept by Physics and GameState
	int vx, vy;
	
	// ticks counted by Physics, e.g. between an enemy's shots
	short timer;


	/**
	 * The given health is also maxHealth, and the start point becomes homeX and homeY. setAction
	 * looks up frame, width and height, so boxes and actions must be loaded before any object is
	 * built.
	 */
	public GameObject(byte type, byte frameDelay, int x, int y, byte damage, short health, byte kind,
			short points, short linkId, short decayTimer, Image image)
	{
		this.type = type;
		this.frameDelay = frameDelay;
		this.damage = damage;
		this.health = health;
		this.maxHealth = health;
		this.kind = kind;
		this.points = points;
		this.linkId = linkId;
		this.decayTimer = decayTimer;
		this.image = image;
		moveTo(x, y);
		homeX = x;
		homeY = y;
		setAction(this, (byte) 0, true, (byte) -1);
	}


	public final void moveTo(int x, int y)
	{
		this.x = x;
		this.y = y;
	}


	/**
	 * Starts an action's frame sequence. loops -1 repeats it; a positive count plays it that many
	 * times and then stays on its last frame. Without restart a running action goes on.
	 */
	public static final void setAction(GameObject obj, byte action, boolean restart, byte loops)
	{
		if (!restart && obj.action == action)
			return;
		
		obj.action = action;
		obj.step = 0;
		obj.tick = 0;
		obj.loops = loops;
		setFrame(obj);
	}


	/**
	 * One animation step. Returns true when the action has just finished a pass (a repeating
	 * action wraps, a counted one reaches its last frame).
	 */
	public static final boolean updateFrame(GameObject obj)
	{
		byte[] sequence = actions[obj.type][obj.action];

		// A counted action that has run out (loops 0) stays on its frame. With frameDelay 3, the
		// step moves on every third call.
		if (obj.loops == 0 || ++obj.tick < obj.frameDelay)
			return false;

		obj.tick = 0;

		if (++obj.step < sequence.length)
		{
			setFrame(obj);
			return false;
		}

		// When a counted action uses up its last pass, it holds its last frame. A repeating one
		// (-1), or one with passes left, starts over at step 0.
		if (obj.loops > 0 && --obj.loops == 0)
			obj.step = (byte) (sequence.length - 1);
		else
			obj.step = 0;

		setFrame(obj);
		return true;
	}


	// true while a counted action still plays
	static final boolean playing(GameObject obj)
	{
		return obj.loops != 0;
	}


	private static final void setFrame(GameObject obj)
	{
		// Width and height come from the frame, so the object's box changes with each step of the
		// animation.
		obj.frame = actions[obj.type][obj.action][obj.step];
		obj.width = boxes[obj.type][obj.frame][2];
		obj.height = boxes[obj.type][obj.frame][3];
	}


	/**
	 * A frame's box: k 0 x in the sheet, 1 bottom y in the sheet, 2 width, 3 height, 4 x offset on
	 * screen.
	 */
	public static final int metric(int type, int frame, int k)
	{
		return boxes[type][frame][k];
	}
}
