import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

// the rules under play: resource readers, animations, the ground, spawning
public class RulesTest extends PlayHarness
{
	private static final String PAK = "src/main/resources/d.pak";

	// record i of d.pak as the file holds it: the header gives each record's end offset
	private static byte[] record(int i) throws Exception
	{
		ByteBuffer pak = ByteBuffer.wrap(Files.readAllBytes(Paths.get(PAK)));
		// Layout: the count is a short at offset 1, then 5-byte entries start at offset 3, whose
		// int is a record's end. Record 0 starts after the table, and record i starts where i - 1
		// ends. For example, a count of 10 puts record 0 at 53.
		int start = i == 0 ? 3 + 5 * pak.getShort(1) : pak.getInt(3 + 5 * (i - 1));
		// The end offset is exclusive.
		return Arrays.copyOfRange(pak.array(), start, pak.getInt(3 + 5 * i));
	}

	@Test
	public void readersGiveThePaksRecordsAndTheStrings() throws Exception
	{
		play(1);
		int count = ByteBuffer.wrap(Files.readAllBytes(Paths.get(PAK))).getShort(1);
		assertEquals(count, num("GameAssets", "dataRecordCount"));
		// Checks the first, middle and last records.
		for (int i : new int[] {0, count / 2, count - 1})
			assertArrayEquals(record(i), (byte[]) loop(() -> call("GameAssets", "readAsset", "/d.pak", i)));

		// record 1 links later records: a PNG signature, then their bytes
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The 8-byte PNG signature; -119 is 0x89 as a signed byte.
		png.write(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10});
		DataInputStream link = new DataInputStream(new ByteArrayInputStream(record(1)));
		// Record 1 holds a count byte, then that many short record indices whose bytes are
		// appended in order.
		for (int n = link.readByte(); n > 0; n--)
			png.write(record(link.readShort()));
		assertArrayEquals(png.toByteArray(), (byte[]) loop(() -> call("GameAssets", "readAsset", "/d.pak", 1)));

		// a stream may hand over fewer bytes a read than were asked for: here one at a time
		byte[] bytes = record(2);
		InputStream trickle = new ByteArrayInputStream(bytes)
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
		// readFully has to keep reading until it has every byte asked for. The result is the bytes
		// after the first 3.
		assertArrayEquals(Arrays.copyOfRange(bytes, 3, bytes.length), (byte[]) call("GameAssets", "readFully", trickle, 3, bytes.length - 3));

		DataInputStream lang = new DataInputStream(Files.newInputStream(Paths.get("src/main/resources/lang.dat")));
		// lang.dat holds an int count, then that many strings in readUTF form.
		String[] strings = new String[lang.readInt()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = lang.readUTF();
		assertArrayEquals(strings, (String[]) get("GameAssets", "strings"));
	}

	@Test
	public void metricBoxesAndActionsLoopingOrOnce() throws Exception
	{
		play(1);
		// record 0: the type count, then type 0 (the player): its frame boxes, its actions
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(0), 1, 1 << 16));
		// Each frame has 5 shorts, compared with metric(0, frame, k).
		for (int frame = 0, frames = in.readByte(); frame < frames; frame++)
			for (int k = 0; k < 5; k++)
				assertEquals(in.readShort(), (int) (Integer) call("GameObject", "metric", 0, frame, k));
		in.readByte();
		// A byte and a length-prefixed block are skipped to reach the walk's frame list.
		in.skipBytes(in.readByte());
		byte[] walk = new byte[in.readByte()];
		in.readFully(walk);

		// the player's walk (action 1), a frame a tick: repeating it wraps, once it stays on its last
		Constructor<?> make = cls("GameObject").getDeclaredConstructors()[0];
		make.setAccessible(true);
		Object obj = make.newInstance((byte) 0, (byte) 1, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, null);
		// loops -1 repeats the action; 1 plays it once.
		for (byte loops : new byte[] {-1, 1})
		{
			call("GameObject", "setAction", obj, (byte) 1, true, loops);
			for (int i = 0; i <= walk.length + 1; i++)
			{
				int last = walk.length - 1;
				// For example, with 4 frames (last 3), ticks 4 and 5 show frames 0 and 1 when
				// repeating, and frame 3 twice when played once.
				assertEquals(walk[i <= last ? i : loops < 0 ? i - last - 1 : last], num(obj, "frame"));
				call("GameObject", "updateFrame", obj);
			}
		}
	}

	private static int groundY(int x, int y) throws Exception
	{
		return (Integer) call("SpriteCache", "groundY", call("SpriteCache", "findGround", x, y));
	}

	@Test
	public void groundUnderAPointAndAFullGroup() throws Exception
	{
		Object player = play(1);
		int x = num(player, "x"), y = num(player, "y");
		assertEquals("on ground", y, groundY(x, y));
		Object pit = first("enemies", 4, null);
		// The type 4 enemy stands in the pit, so at its x the ground is the pit floor at its y.
		assertEquals("over the pit, its floor", num(pit, "y"), groundY(num(pit, "x"), y));
		// level01.txt: above the door (column 35) the wall of rows 0-9
		Object door = first("platforms", 16, null);
		assertEquals("under a wall, the ground below", y, groundY(num(door, "x") + 4, num(door, "y") - 40));
		// x equal to levelWidth is just past the last column.
		assertEquals("beside the level, none", -1, groundY(num("SpriteCache", "levelWidth"), y));

		int spawned = (Integer) loop(() -> {
			int n = 0;
			// Spawns shots until spawn gives -1. The cap of 100 makes an endless spawn fail rather
			// than hang.
			while (n < 100 && (Byte) call("SpriteCache", "spawn", (byte) 5, (byte) 32, (byte) 6, x, y, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0) >= 0)
				n++;
			return n;
		});
		assertTrue("a full group gives -1", spawned > 0 && spawned < 100);
		// When the group is full, shotCount equals the array length.
		assertEquals(((Object[]) get("SpriteCache", "shots")).length, num("SpriteCache", "shotCount"));
	}
}
