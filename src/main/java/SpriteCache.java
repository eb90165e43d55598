import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: its tile map, its objects by group, and the tile images it paints from. d.pak holds
 * the layout (record 0), the cursor (record 1, linked) and the levels 1 to 17 (records 5 to 21).
 */
final class SpriteCache
{
	static final int TILE = 16;
	
	// objects by group: 1 enemies, 2 platforms (lifts, doors and bridges, cracked walls), 3 items,
	// 4 blocks, 5 shots
	public static GameObject[] enemies = new GameObject[24];
	public static GameObject[] platforms = new GameObject[24];
	public static GameObject[] items = new GameObject[48];
	public static GameObject[] blocks = new GameObject[48];
	public static GameObject[] shots = new GameObject[16];
	public static short enemyCount, platformCount, itemCount, blockCount, shotCount;
	
	public static int levelWidth, levelHeight;
	
	// the tile map: rows[row][column] holds a tile id, 0 empty; every other id is solid ground
	public static byte[][] rows;
	
	// x of each tile id (from 1) in the style's tile sheet
	public static short[] frames;
	
	// the backdrop's top and bottom colours
	public static int[] palette;
	
	// tile images cut from the sheet on first use, by tile id
	public static Image[] cache;
	public static short cacheCount, cacheSize;
	public static int cacheHits, cacheMisses;
	
	private static byte level;


	public static final void loadLayout() throws IOException
	{
		DataInputStream in = open(0);
		// Record 0 holds: the type count; then per type, a frame count with 5 shorts per frame,
		// and an action count with a length and frame bytes for each action. The counts are signed
		// bytes, so at most 127.
		byte types = in.readByte();
		GameObject.boxes = new short[types][][];
		GameObject.actions = new byte[types][][];

		for (byte t = 0; t < types; t++)
		{
			GameObject.boxes[t] = new short[in.readByte()][5];

			for (byte f = 0; f < GameObject.boxes[t].length; f++)
				for (byte k = 0; k < 5; k++)
					GameObject.boxes[t][f][k] = in.readShort();

			GameObject.actions[t] = new byte[in.readByte()][];

			for (byte a = 0; a < GameObject.actions[t].length; a++)
			{
				GameObject.actions[t][a] = new byte[in.readByte()];
				in.readFully(GameObject.actions[t][a]);
			}
		}
	}


	public static final void loadGraphics() throws IOException
	{
		// record 1 links the chunks of the cursor's PNG
		byte[] buffer = GameAssets.readAsset("/d.pak", 1);
		GameAssets.cursorImage = Image.createImage(buffer, 0, buffer.length);
	}


	private static final DataInputStream open(int record) throws IOException
	{
		return new DataInputStream(new ByteArrayInputStream(GameAssets.readAsset("/d.pak", record)));
	}


	/**
	 * Loads a level and puts the player at its start.
	 *
	 * @return false when d.pak holds no such level.
	 */
	public static final boolean loadLevel(GameCanvas canvas, byte levelNum, ProgressListener progress)
	{
		// Level n is record 4 + n, so 4 + n must stay below dataRecordCount.
		if (levelNum < 1 || 4 + levelNum >= GameAssets.dataRecordCount)
			return false;

		try
		{
			// The previous level's images go before the new style's are loaded.
			GameAssets.unloadImages();
			progress.update(30);
			level = levelNum;
			GameAssets.loadStyleImage(level);
			DataInputStream in = open(4 + level);
			short cols = in.readShort();
			// The row count follows the column count in the record. The map is rows[row][column].
			rows = new byte[in.readByte()][cols];
			levelWidth = cols * TILE;
			levelHeight = rows.length * TILE;
			palette = new int[] { in.readInt(), in.readInt() };
			frames = new short[in.readByte()];

			for (byte i = 0; i < frames.length; i++)
				frames[i] = in.readShort();

			for (byte r = 0; r < rows.length; r++)
				in.readFully(rows[r]);

			cacheSize = (short) frames.length;
			// Tile ids start at 1, so the cache has one slot more than frames. Id n is at frames[n
			// - 1] in the sheet.
			cache = new Image[cacheSize + 1];
			progress.update(30);

			GameState player = GameCanvas.player;
			player.moveTo(in.readShort(), in.readShort());
			player.homeX = player.x;
			player.homeY = player.y;
			player.level = level;
			player.coins = 0;
			player.onPlatform = false;
			GameCanvas.companion.moveTo(player.x, player.y - 30);
			GameState.coinGoal = in.readShort();

			// Counts start at 0, so spawn refills every group from slot 0, and earlier objects
			// past the new counts are no longer reached.
			enemyCount = platformCount = itemCount = blockCount = shotCount = 0;

			// Each object record holds a group, spawn's arguments in order, then switchState,
			// facing (also moveDir), spawnKind, and a script length followed by its bytes.
			for (byte n = in.readByte(); n > 0; n--)
			{
				byte group = in.readByte();
				byte slot = spawn(group, in.readByte(), in.readByte(), in.readShort(), in.readShort(),
						in.readByte(), in.readShort(), in.readByte(), in.readShort(), in.readShort(),
						in.readShort(), in.readByte());
				GameObject obj = group(group)[slot];
				obj.switchState = in.readByte();
				obj.facing = obj.moveDir = in.readByte();
				obj.spawnKind = in.readByte();
				byte length = in.readByte();

				if (length > 0)
				{
					obj.dialogScript = new byte[length];
					in.readFully(obj.dialogScript);
				}

				// enemies face their way; open doors and hidden platforms play into their state
				if (group == 1 && obj.facing < 0)
					GameObject.setAction(obj, (byte) 1, true, (byte) -1);
				else if (obj.type >= 16 && obj.type <= 18 && (obj.mode & 1) == 1)
					GameObject.setAction(obj, (byte) 1, true, (byte) 1);
				else if (obj.type >= 12 && obj.type <= 15 && obj.mode == 2)
					GameObject.setAction(obj, (byte) 2, true, (byte) 1);
			}

			// Hazards left from the previous level are dropped.
			Physics.reset();
			progress.update(40);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}


	private static final GameObject[] group(byte group)
	{
		// Any group other than 1 to 4 means shots.
		return group == 1 ? enemies : group == 2 ? platforms : group == 3 ? items : group == 4 ? blocks : shots;
	}


	private static final short count(byte group)
	{
		return group == 1 ? enemyCount : group == 2 ? platformCount : group == 3 ? itemCount : group == 4 ? blockCount
				: shotCount;
	}


	/**
	 * Puts a new object into the first free slot of a group.
	 *
	 * @return The slot, or -1 when the group is full.
	 */
	public static final byte spawn(byte group, byte type, byte frameDelay, int x, int y, byte damage,
			short health, byte kind, short points, short linkId, short decayTimer, byte mode)
	{
		GameObject[] objects = group(group);
		short count = count(group);
		short slot = 0;

		// a slot that was freed (inactive) is used again before the group grows
		while (slot < count && objects[slot].active)
			slot++;

		// Only a full group of active objects reaches the array's end.
		if (slot == objects.length)
			return -1;

		objects[slot] = new GameObject(type, frameDelay, x, y, damage, health, kind, points, linkId,
				decayTimer, imageFor(type));
		objects[slot].mode = mode;

		// The count grows only when the new object lands past the last used slot.
		if (slot == count)
		{
			count++;

			if (group == 1)
				enemyCount = count;
			else if (group == 2)
				platformCount = count;
			else if (group == 3)
				itemCount = count;
			else if (group == 4)
				blockCount = count;
			else
				shotCount = count;
		}

		return (byte) slot;
	}


	// the sheet an object type is drawn from; every object takes its image from here
	static final Image imageFor(byte type)
	{
		// All item types 20 to 24 share one sheet.
		if (type >= 20 && type <= 24)
			return GameAssets.images[4];

		switch (type)
		{
			case 0:
			case 1:
				return GameAssets.images[0];
			case 31:
				return GameAssets.images[7];
			case 32:
				return GameAssets.images[6];
			case 33:
				return GameAssets.images[3];
			case 34:
				return GameAssets.images[5];
			case 35:
				return GameAssets.images[27];
			default:
				// Other types load by level, so level must be set before a level's objects are
				// spawned.
				return GameAssets.images[GameAssets.loadImageById(type, level)];
		}
	}


	public static final GameObject findSprite(byte group, byte type)
	{
		GameObject[] objects = group(group);
		short count = count(group);

		// Returns the first match among the used slots, active or not.
		for (short i = 0; i < count; i++)
		{
			if (objects[i].type == type)
				return objects[i];
		}

		return null;
	}


	/**
	 * The ground under a point: the first solid tile at or below y in x's column, as row * columns
	 * + column, or -1 when there is none.
	 */
	public static final short findGround(int x, int y)
	{
		int col = x / TILE;

		// x / TILE rounds toward zero, so a negative x would wrongly give column 0 without the x <
		// 0 test.
		if (x < 0 || col >= rows[0].length)
			return -1;

		// The search starts at the first row whose top is at or below y: y 17 starts at row 2 (top
		// 32), y 16 at row 1.
		for (int r = y <= 0 ? 0 : (y + TILE - 1) / TILE; r < rows.length; r++)
		{
			if (rows[r][col] != 0)
				return (short) (r * rows[0].length + col);
		}

		return -1;
	}


	// the top y of a ground tile that findGround gave
	public static final int groundY(short index)
	{
		// Dividing by the column count gives the row. With 100 columns, index 305 is row 3, at top
		// y 48.
		return index < 0 ? -1 : index / rows[0].length * TILE;
	}


	// a level pixel in solid ground; beside the level counts as wall, above and below as open
	static final boolean isSolid(int x, int y)
	{
		// The x < 0 test is also needed because x / TILE rounds toward zero.
		if (x < 0 || x >= levelWidth)
			return true;

		return y >= 0 && y < levelHeight && rows[y / TILE][x / TILE] != 0;
	}


	/**
	 * Whether the box (left x, bottom y) holds solid ground, or, with walls set, a closed door or
	 * a standing wall.
	 */
	static final boolean blocked(int x, int y, int width, int height, boolean walls)
	{
		// Points are sampled every 16 pixels plus the last column and row, so every tile the box
		// touches is tested. A box 20 wide tests x, x + 16 and x + 19.
		for (int px = x; ; px += TILE)
		{
			if (px > x + width - 1)
				px = x + width - 1;

			for (int py = y - height; ; py += TILE)
			{
				if (py > y - 1)
					py = y - 1;

				if (isSolid(px, py))
					return true;

				if (py == y - 1)
					break;
			}

			if (px == x + width - 1)
				break;
		}

		for (short i = 0; walls && i < platformCount; i++)
		{
			GameObject p = platforms[i];

			// This counts a standing wall (type 19) or a door with even mode (closed). A
			// platform's box spans p.y - p.height to p.y.
			if (p.active && (p.type == 19 || p.type >= 16 && p.type <= 18 && (p.mode & 1) == 0)
					&& p.x + p.width > x && p.x < x + width && p.y > y - height && p.y - p.height < y)
				return true;
		}

		return false;
	}


	public static final void drawLevel(Graphics g, byte levelNum)
	{
		int w = GameCanvas.canvasWidth;
		int h = GameCanvas.canvasHeight;
		fillGradient(g, 0, 0, w, h, palette[0] >> 16 & 0xff, palette[0] >> 8 & 0xff, palette[0] & 0xff,
				palette[1] >> 16 & 0xff, palette[1] >> 8 & 0xff, palette[1] & 0xff, 4);
		Image back = GameAssets.backdropImage;

		// the style's backdrop scrolls at half the camera's pace
		if (back != null)
		{
			// The backdrop starts at -(cameraX / 2 mod width). At cameraX 300 with a 128-wide
			// image that is -22. Anchor 36 is BOTTOM | LEFT.
			for (int bx = -((GameCanvas.cameraX >> 1) % back.getWidth()); bx < w; bx += back.getWidth())
				g.drawImage(back, bx, h, 36);
		}

		int top = GameCanvas.hudTop - GameCanvas.cameraY;

		// Drawing starts at the camera's first row and column and stops at the first one past the
		// screen edge.
		for (int r = Math.max(0, GameCanvas.cameraY / TILE); r < rows.length && r * TILE + top < h; r++)
		{
			for (int c = GameCanvas.cameraX / TILE; c < rows[r].length && c * TILE - GameCanvas.cameraX < w; c++)
			{
				if (rows[r][c] > 0)
					g.drawImage(tile(rows[r][c]), c * TILE - GameCanvas.cameraX, r * TILE + top, 20);
			}
		}
	}


	// a tile's image, cut from the style's sheet the first time it is drawn
	private static final Image tile(byte id)
	{
		if (cache[id] != null)
		{
			cacheHits++;
			return cache[id];
		}

		cacheMisses++;
		Image img = Image.createImage(TILE, TILE);
		// The sheet is drawn shifted left by the tile's x into a 16 by 16 image, which keeps only
		// that tile from the sheet's top row.
		img.getGraphics().drawImage(GameAssets.tilesImage, -frames[id - 1], 0, 20);
		cache[id] = img;
		cacheCount++;
		return img;
	}


	/**
	 * Fills a box with a vertical blend from the first colour to the second, in bands step pixels
	 * high.
	 */
	public static final void fillGradient(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1,
			int r2, int g2, int b2, int step)
	{
		for (int i = 0; i < h; i += step)
		{
			// At band i the colour is i / h of the way: red 0 to 200 over h 100 gives 100 at i 50.
			// The last band may run up to step - 1 pixels past h.
			g.setColor(r1 + (r2 - r1) * i / h, g1 + (g2 - g1) * i / h, b1 + (b2 - b1) * i / h);
			g.fillRect(x, y + i, w, step);
		}
	}
}
