import javax.microedition.lcdui.Image;

/**
 * The player: input, motion, shots, items, lives and score.
 */
final class GameState extends GameObject
{
	public static short lives;
	
	// coins the level asks before its exit opens
	public static short coinGoal;
	
	public static short maxHealth = 20;
	public static short maxCharge = 200;
	
	// the hit marker drawn over whoever was hit
	public static GameObject hitMarker;
	
	// actions that play once; the others repeat
	private static final String ONCE = "\3\6\7\10\13\14\21\23";
	
	public byte level;
	public short score;
	public byte weapon;
	public short coins;
	public short charge;
	public GameObject[] shots = new GameObject[3];
	public short shotDamage = 1;
	public byte shotsInFlight;
	public boolean onPlatform;
	public int platformIndex = -1;
	public short selectedIndex;
	public boolean nearExit;
	public boolean dead;
	
	// input: 0 right, 1 left, 2 up, 3 down, 5 up-left, 6 up-right, 7 use, 10 none
	public byte aimDir = 10;
	public byte actionState;
	public Image spriteSet;


	public GameState(byte type)
	{
		super(type, (byte) 3, 0, 0, (byte) 0, maxHealth, (byte) 0, (short) 0, (short) 0, (short) 0, SpriteCache.imageFor(type));
		spriteSet = image;
		// Each new player replaces the shared hit marker.
		hitMarker = new GameObject((byte) 35, (byte) 3, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0,
				(short) 0, SpriteCache.imageFor((byte) 35));
	}


	// a new game
	public final void restart()
	{
		lives = 3;
		score = 0;
		coins = 0;
		health = maxHealth;
		weapon = 0;
		reset();
	}


	// clears a moment of play; score and lives stay
	public final void reset()
	{
		vx = vy = 0;

		for (byte i = 0; i < shots.length; i++)
			shots[i] = null;

		hitTimer = -1;
		dead = false;
		onPlatform = false;
		inAir = false;
		pose = 0;
		charge = 0;
		aimDir = 10;
		setAnimation((byte) 0);
	}


	public final void update()
	{
		if (dead)
		{
			die();
			return;
		}

		for (byte i = 0; i < shots.length; i++)
		{
			if (shots[i] != null && shots[i].respawnDelay > 0)
				shots[i].respawnDelay--;
		}

		// Action 18 drains one charge per tick. charge is cleared before setAnimation is called,
		// because otherwise setAnimation would refuse the change while still charged.
		if (actionState == 18 && --charge <= 0)
		{
			charge = 0;
			setAnimation((byte) 0);
		}

		// a landing shows once the tick that touched down is over
		if ((actionState == 3 || actionState == 5) && !inAir && vy == 0)
			setAnimation((byte) 17);

		if (onPlatform)
		{
			GameObject p = SpriteCache.platforms[platformIndex];
			// The player stays on a platform only while it can be ridden, the feet sit 3 pixels
			// above its y, and the two boxes overlap across. A platform that moves away leaves the
			// player falling.
			onPlatform = rides(p) && y == p.y - 3 && x + width > p.x && x < p.x + p.width;
		}

		// Taken before the step sideways, so a jump tests the ground the player stood on at the
		// start of the tick.
		boolean ground = onGround();

		if (aimDir == 0 || aimDir == 1 || aimDir == 5 || aimDir == 6)
		{
			facing = moveDir = (byte) (aimDir == 0 || aimDir == 6 ? 1 : -1);

			if (pose == 3)
				stand();

			// The player walks 3 pixels a tick, and not at all into a wall or a closed door.
			if (!SpriteCache.blocked(x + facing * 3, y, width, height, true))
				x += facing * 3;

			if (ground && (aimDir == 0 || aimDir == 1) && (actionState == 0 || actionState == 10))
				setAnimation((byte) 1);
		}

		if ((aimDir == 2 || aimDir == 5 || aimDir == 6) && ground)
		{
			if (pose == 3)
			{
				stand();
			}
			else
			{
				// Each updateAir adds 1 first, so the rise covers 8 + 7 + ... + 1 = 36 pixels over
				// 8 ticks.
				vy = -9;
				onPlatform = false;
				setAnimation((byte) 3);
			}
		}
		else if (aimDir == 3 && ground && pose != 3)
		{
			pose = 3;
			setAnimation((byte) 4);
		}
		else if (aimDir == 7 && ground)
		{
			setAnimation((byte) 7);
		}
		else if (aimDir == 10 && actionState == 1)
		{
			setAnimation((byte) 0);
		}

		// walked off a ledge
		if (!onGround() && vy >= 0 && actionState != 3 && actionState != 5 && actionState != 6)
			setAnimation((byte) 5);

		updateFrame(this);

		// a state that played out hands back to standing
		if (!playing(this) && (actionState == 6 || actionState == 7 || actionState == 17 || actionState == 19))
			setAnimation(charge > 0 ? (byte) 18 : (byte) 0);
		else if (!playing(this) && (actionState == 11 || actionState == 12))
			setAnimation((byte) 10);

		// The player dies only once the top edge is below the level's bottom.
		if (y - height > SpriteCache.levelHeight)
			dead = true;

		inAir = vy < 0 || !onGround();
	}


	// the fall of a lost life; then back at the checkpoint while lives remain
	private final void die()
	{
		// The first call starts the death action and returns. Later calls play it out; action 8
		// plays once.
		if (actionState != 8)
		{
			vx = 0;
			onPlatform = false;
			setAnimation((byte) 8);
			return;
		}

		updateFrame(this);

		if (!playing(this))
		{
			lives--;
			dead = false;

			// Only with lives left does the player go back to homeX, homeY at full health.
			if (lives > 0)
			{
				reset();
				moveTo(homeX, homeY);
				health = maxHealth;
			}
		}
	}


	private final void stand()
	{
		pose = 0;
		setAnimation((byte) 0);
	}


	// the tick's motion in the air: the jump arc, the fall (slow while charged) and the landing
	public final void updateAir()
	{
		// A fall speeds up by 1 each tick up to 8, or only up to 2 while charged. Charge does not
		// slow a rise.
		if (vy < (charge > 0 && vy > 0 ? 2 : 8))
			vy++;

		if (vx != 0 && !SpriteCache.blocked(x + vx, y, width, height, true))
			x += vx;

		// Movement goes one pixel at a time, so ground thinner than vy is never passed through.
		for (int i = 0; i < Math.abs(vy); i++)
		{
			if (vy < 0)
			{
				if (SpriteCache.blocked(x, y - 1, width, height, true))
				{
					vy = 0;
					break;
				}

				y--;
				continue;
			}

			for (short j = 0; j < SpriteCache.platformCount; j++)
			{
				GameObject p = SpriteCache.platforms[j];

				// a rising lift may have passed the feet by a pixel since the last tick
				if (p.type <= 14 && rides(p) && (y == p.y - 3 || y == p.y - 2) && x + width > p.x && x < p.x + p.width)
				{
					y = p.y - 3;
					onPlatform = true;
					platformIndex = j;
				}
			}

			if (onPlatform || SpriteCache.blocked(x, y + 1, width, 1, true))
			{
				vx = vy = 0;
				break;
			}

			y++;
		}

		// a fall whose last step reached the ground lands there
		if (vy > 0 && SpriteCache.blocked(x, y + 1, width, 1, true))
			vx = vy = 0;

		if (vy > 0 && actionState == 3)
			setAnimation((byte) 5);
	}


	// a platform can be stood on unless it vanished
	private static final boolean rides(GameObject p)
	{
		return p.active && p.action != 2;
	}


	// the fire key: a shot from a free slot whose cooldown is over
	public final void useItem()
	{
		if (actionState == 8)
			return;

		// weapon runs 0 to 2, so a shot deals 1 to 3.
		shotDamage = (short) (1 + weapon);

		for (byte i = 0; i < shots.length; i++)
		{
			// A slot is free when it is empty, or when its shot has ended and its 6-tick cooldown
			// (counted down in update) is over. All three slots in use means no shot.
			if (shots[i] == null || !shots[i].active && shots[i].respawnDelay <= 0)
			{
				// The shot starts at the front edge, half the player's height up; to the left it
				// starts 6 pixels before x.
				GameObject shot = new GameObject((byte) 33, (byte) 2, facing > 0 ? x + width : x - 6, y - (height >> 1),
						(byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, SpriteCache.imageFor((byte) 33));
				shot.facing = facing;
				shot.vx = facing * 8;
				shot.respawnTime = 6;
				shot.respawnDelay = 6;
				shots[i] = shot;
				setAnimation(inAir ? (byte) 12 : (byte) 11);
				return;
			}
		}
	}


	// a hit: no new hit until hitTimer runs out, and a knock-back
	public final void hurt()
	{
		// The knock-back is 3 pixels a tick against the facing, with a hop of 4 upwards.
		hitTimer = 20;
		onPlatform = false;
		setAnimation((byte) 6);
		vx = -facing * 3;
		vy = -4;
		inAir = true;
	}


	// takes items[selectedIndex]
	public final void collect()
	{
		GameObject item = SpriteCache.items[selectedIndex];

		if (item.type == 20)
			coins++;
		else if (item.type == 21)
			health = (short) Math.min(health + 10, maxHealth);
		else if (item.type == 22)
			lives++;
		else if (item.type == 23)
			charge = maxCharge;
		else if (item.type == 24 && weapon < 2)
			weapon++;

		score += item.points;
		item.collected = true;
		
		// a level's item comes back decayTimer ticks later; a dropped one (0) does not
		item.respawnTime = item.decayTimer;

		if (item.type == 23)
			setAnimation((byte) 18);
		else if (item.type != 20 && !inAir)
			setAnimation((byte) 19);
	}


	// false when the player's box stands in solid ground
	public final boolean moveSafely()
	{
		return !SpriteCache.blocked(x, y, width, height, true);
	}


	public final boolean onGround()
	{
		return onPlatform || SpriteCache.blocked(x, y + 1, width, 1, true);
	}


	/**
	 * Sets the current action and its animation; an action asked for again runs on. While charged
	 * only a hit or a death changes the look.
	 */
	public final void setAnimation(byte action)
	{
		if (charge > 0 && actionState == 18 && action != 6 && action != 8)
			return;

		actionState = action;
		setAction(this, action, false, ONCE.indexOf(action) >= 0 ? (byte) 1 : (byte) -1);
	}
}
