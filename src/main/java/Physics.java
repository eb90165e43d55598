/**
 * Moves every object one tick by its type and steps its animation.
 */
final class Physics
{
	// what enemies fire: each costs the player its damage on contact
	public static GameObject[] hazards = new GameObject[8];


	public static final void reset()
	{
		for (byte i = 0; i < hazards.length; i++)
			hazards[i] = null;
	}


	/**
	 * One tick of an object.
	 *
	 * @return Whether it is in the air after the move.
	 */
	public static final boolean update(GameObject obj)
	{
		boolean passEnded = GameObject.updateFrame(obj);
		// The animation steps before the move. passEnded lets the types 31 and 32 vanish after one
		// pass.
		byte type = obj.type;

		if (type == 1)
		{
			// the companion floats behind the player's back
			GameState player = GameCanvas.player;
			obj.facing = player.facing;
			// The companion aims 16 pixels behind and 20 above the player, at no more than 4
			// pixels an axis a tick. From 10 pixels away it moves 4.
			obj.x += approach(player.x - player.facing * 16 - obj.x);
			obj.y += approach(player.y - 20 - obj.y);
			return true;
		}
		else if (type >= 4 && type <= 11)
		{
			return updateEnemy(obj);
		}
		else if (type >= 12 && type <= 15)
		{
			// platforms travel while switched (3 forwards, 4 back) and turn at solid ground;
			// mode bit 0 picks the vertical axis
			if (obj.switchState == 3 || obj.switchState == 4)
			{
				int step = obj.switchState == 3 ? 1 : -1;
				int nx = (obj.mode & 1) == 0 ? obj.x + step : obj.x;
				int ny = (obj.mode & 1) == 0 ? obj.y : obj.y + step;

				// the platform's box is drawn from y - 3 down
				if (SpriteCache.blocked(nx, ny + obj.height - 3, obj.width, obj.height, false)
						|| ny + obj.height - 3 > SpriteCache.levelHeight || ny - 3 < 0)
					obj.switchState = (byte) (7 - obj.switchState);
				else
					obj.moveTo(nx, ny);
			}
		}
		else if (type >= 16 && type <= 18)
		{
			// a door is open (odd mode) once its opening action has played, closed once its
			// closing one has
			if (!GameObject.playing(obj) && obj.action > 0)
				obj.mode = (byte) (obj.action == 1 ? 1 : 0);
		}
		else if (type == 19)
		{
			if (obj.health <= 0)
				obj.active = obj.visible = false;
		}
		else if (type >= 20 && type <= 24)
		{
			// a dropped item (kind 127) falls to the ground
			if (obj.kind == 127)
				return fall(obj);
		}
		else if (type == 31 || type == 32)
		{
			if (passEnded)
				obj.visible = false;
		}
		else if (type == 33 || type == 34)
		{
			// shots and hazards fly straight until they hit ground
			obj.x += obj.vx;

			// The test uses the leading edge at half height, so a shot stops as its front enters
			// ground.
			if (SpriteCache.isSolid(obj.x + (obj.vx > 0 ? obj.width : 0), obj.y - (obj.height >> 1)))
				obj.active = obj.visible = false;

			return true;
		}

		return false;
	}


	private static final int approach(int distance)
	{
		return distance > 4 ? 4 : distance < -4 ? -4 : distance;
	}


	// gravity; returns whether obj is still in the air
	private static final boolean fall(GameObject obj)
	{
		// y is the bottom edge, so this tests the pixel just under the middle of the feet.
		if (SpriteCache.isSolid(obj.x + (obj.width >> 1), obj.y))
		{
			obj.vy = 0;
			return false;
		}

		if (obj.vy < 8)
			obj.vy++;

		// Movement goes one pixel at a time so the object stops right on top of ground.
		for (int i = 0; i < obj.vy; i++)
		{
			if (SpriteCache.isSolid(obj.x + (obj.width >> 1), obj.y))
				break;

			obj.y++;
		}

		return true;
	}


	private static final boolean updateEnemy(GameObject enemy)
	{
		byte type = enemy.type;

		// type 8 flies; the others fall to the ground and walk on it
		if (type != 8 && fall(enemy))
			return true;

		// after an attack the walk goes on
		if (enemy.action == 2 && !GameObject.playing(enemy))
			GameObject.setAction(enemy, (byte) (enemy.moveDir > 0 ? 0 : 1), true, (byte) -1);

		int speed = type == 7 || type == 10 ? 2 : 1;
		int nx = enemy.x + enemy.moveDir * speed;
		// This is the front column at the new position. Testing the pixel at y under it finds a
		// ledge.
		int edge = enemy.moveDir > 0 ? nx + enemy.width - 1 : nx;

		// turn at a wall, and at a ledge unless flying
		if (SpriteCache.blocked(nx, enemy.y, enemy.width, enemy.height, true)
				|| type != 8 && !SpriteCache.isSolid(edge, enemy.y))
		{
			enemy.facing = enemy.moveDir = (byte) -enemy.moveDir;
			GameObject.setAction(enemy, (byte) (enemy.moveDir > 0 ? 0 : 1), true, (byte) -1);
		}
		else
		{
			enemy.x = nx;
		}

		// armed shooters fire at the player ahead of them; the boss more often
		GameState player = GameCanvas.player;

		// The timer counts only for armed shooters, and it keeps counting while the player is out
		// of reach. Once due, the shot comes the first tick the player is ahead, within 120 pixels
		// across and 40 up or down.
		if (enemy.switchState != 0 && (type == 6 || type == 9 || type == 11) && ++enemy.timer >= (type == 6 ? 30 : 60)
				&& (player.x - enemy.x) * enemy.facing > 0 && Math.abs(player.x - enemy.x) < 120
				&& Math.abs(player.y - enemy.y) < 40)
		{
			for (byte i = 0; i < hazards.length; i++)
			{
				// With all eight hazards in flight nothing fires; the timer is not reset, so the
				// shooter tries again next tick.
				if (hazards[i] == null || !hazards[i].active)
				{
					GameObject hazard = new GameObject((byte) 34, (byte) 2, enemy.facing > 0 ? enemy.x + enemy.width : enemy.x,
							enemy.y - (enemy.height >> 1), enemy.damage, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0,
							SpriteCache.imageFor((byte) 34));
					// Hazards fly at 4 pixels a tick, half the player's shot speed.
					hazard.vx = enemy.facing * 4;
					hazard.spawnKind = type;
					hazards[i] = hazard;
					enemy.timer = 0;
					GameObject.setAction(enemy, (byte) 2, true, (byte) 1);
					break;
				}
			}
		}

		return false;
	}
}
