import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources lang.dat, i.pak, s.pak and d.pak into src/main/resources from the
 * text in tools/content. Run it from the project's root: java tools/PakBuilder.java
 * The output is the same, byte for byte, on every run.
 *
 * The text files (a line starting with # is a comment, except in a level's map):
 * lang.txt     "index text": the strings of lang.dat; \n in a text breaks the line. lang.dat holds
 *              0 up to the highest index listed; an index not listed is an empty string.
 * images.txt   "image colour [WxH]" for each i.pak image 0-44: a blank PNG of that one colour
 *              (RRGGBB), at least WxH, grown to hold the frames that layout.txt puts on it.
 * layout.txt   "type images : frames : actions" for the types 0-35 in order (d.pak record 0).
 *              images: the i.pak sheets the type is drawn from, e.g. 21,34. frames: WxH, or WxH*n
 *              for n alike, laid left to right with their bottom at y = H, after the frames of
 *              earlier types on the same sheets. actions: frame indices, actions separated by /.
 * objects.txt  "tiles" and the chars of the map's ground tiles (ids 1.. in that order, tile t cut
 *              at (16(t-1), 0) of the style's tile sheet); then the object letters every map knows:
 *              "letter type field=value ..." ("letter letter ..." starts from that letter's
 *              fields). Fields, 0 unless given: delay (ticks per frame, 3), damage, health, kind,
 *              points, link, decay, mode, state (switchState), facing (1), spawn (spawnKind), dx,
 *              dy (pixels added to the position), script (tone:string,... of a dialog block 28).
 * levelNN.txt  level NN (01-17): "sky RRGGBB RRGGBB" (backdrop top and bottom colour), "goal n"
 *              (coins the exit asks), "key ..." (this level's letters, as in objects.txt), then
 *              "map" and the map's rows, top to bottom (missing top rows and row ends are empty).
 *              A cell is '.' (empty), a tile char, '@' (the player's start) or an object letter:
 *              in column c and row r it puts the left edge at x = 16c and the bottom (feet) at
 *              y = 16(r + 1), on the top of the tile below.
 */
public class PakBuilder
{
	static final String IN = "tools/content/";
	static final String OUT = "src/main/resources/";
	static final List<String> FIELDS = Arrays.asList("type", "delay", "damage", "health", "kind",
			"points", "link", "decay", "mode", "state", "facing", "spawn", "dx", "dy");
	/**
	 * The PNG file signature; -0x77 is the byte 0x89.
	 */
	static final byte[] SIGNATURE = { -0x77, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	static String[] strings;
	static int[] colour = new int[45], sheetW = new int[45], sheetH = new int[45];
	static String tiles = "";
	static Map<Character, int[]> letters = new HashMap<>();
	static Map<Character, byte[]> scripts = new HashMap<>();


	public static void main(String[] args) throws IOException
	{
		readStrings();
		readImages();
		byte[] layout = readLayout();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// lang.dat: the string count as an int, then each string by writeUTF, which throws on one
		// over 65535 encoded bytes.
		out.writeInt(strings.length);

		for (String s : strings)
			out.writeUTF(s);

		write("lang.dat", bytes.toByteArray());

		for (String line : lines("objects.txt"))
		{
			String[] w = line.trim().split("\\s+");

			if (w[0].equals("tiles"))
				tiles = w[1];
			else
				define("objects.txt", w, letters, scripts);
		}

		// Each of these sheets gets a 16x16 cell per tile char; e.g. 6 tile chars need at least
		// 96x16.
		for (int id : new int[] { 18, 22, 24 })
			grow(id, tiles.length() * 16, 16);

		List<byte[]> records = new ArrayList<>();

		// Sheet sizes are final only here, after readLayout and the tiles line have grown them.
		for (int i = 0; i < 45; i++)
			records.add(png(sheetW[i], sheetH[i], colour[i]));

		writePak("i.pak", records, -1);

		records.clear();

		for (int i = 0; i < 22; i++)
			records.add(i <= 3 ? midi() : amr());

		writePak("s.pak", records, -1);

		// d.pak: 0 layout, 1 the cursor image (linked: records 2, 3, 4), 2-4 its PNG chunks, 5-21 levels
		records.clear();
		records.add(layout);
		// A count byte 3, then the shorts 2, 3, 4: the records this one links.
		records.add(new byte[] { 3, 0, 2, 0, 3, 0, 4 });
		// An 8x5 white PNG, as its three chunks without the signature.
		records.addAll(Arrays.asList(chunks(8, 5, 0xffffff)));

		for (int level = 1; level <= 17; level++)
			records.add(readLevel(level));

		writePak("d.pak", records, 1);
	}


	static List<String> lines(String name) throws IOException
	{
		List<String> lines = new ArrayList<>();

		for (String line : Files.readAllLines(Paths.get(IN + name), StandardCharsets.UTF_8))
		{
			// Only a # in the first column makes a comment.
			if (line.trim().length() > 0 && !line.startsWith("#"))
				lines.add(line);
		}

		return lines;
	}


	static void fail(String message)
	{
		throw new IllegalArgumentException(message);
	}


	static void readStrings() throws IOException
	{
		Map<Integer, String> map = new HashMap<>();
		int count = 0;

		for (String line : lines("lang.txt"))
		{
			int space = line.indexOf(' ');
			// A line with only an index gives an empty string; a repeated index keeps its last
			// text.
			int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			map.put(index, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
			count = Math.max(count, index + 1);
		}

		strings = new String[count];

		for (int i = 0; i < count; i++)
			strings[i] = map.getOrDefault(i, "");
	}


	static void readImages() throws IOException
	{
		for (String line : lines("images.txt"))
		{
			String[] w = line.trim().split("\\s+");
			int id = Integer.parseInt(w[0]);
			// Bit 24 marks the id as listed, so black (000000) still passes the check below; the
			// byte casts in chunks drop it.
			colour[id] = Integer.parseInt(w[1], 16) | 0x1000000;

			if (w.length > 2)
				grow(id, Integer.parseInt(w[2].split("x")[0]), Integer.parseInt(w[2].split("x")[1]));
		}

		for (int id = 0; id < 45; id++)
		{
			if (colour[id] == 0)
				fail("images.txt: no image " + id);
		}
	}


	static void grow(int id, int w, int h)
	{
		// Sizes only grow, so every size asked for by images.txt, layout.txt or the tiles is kept
		// as a lower bound.
		sheetW[id] = Math.max(sheetW[id], w);
		sheetH[id] = Math.max(sheetH[id], h);
	}


	static byte[] readLayout() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// next[s] is the first free x on sheet s.
		int[] next = new int[45];
		int type = 0;
		out.writeByte(36);

		for (String line : lines("layout.txt"))
		{
			String[] part = line.split(":");
			String[] head = part[0].trim().split("\\s+");

			// Types must come as 0, 1, 2 ... in order, each line with exactly two colons.
			if (part.length != 3 || Integer.parseInt(head[0]) != type)
				fail("layout.txt: type " + type + " expected: " + line);

			String[] sheets = head[1].split(",");
			int x = 0, h = 0;

			// A type on several sheets starts at the furthest free x among them, so its frames
			// share one x on every sheet.
			for (String s : sheets)
				x = Math.max(x, next[Integer.parseInt(s)]);

			List<int[]> frames = new ArrayList<>();

			for (String f : part[1].trim().split("\\s+"))
			{
				String[] g = f.split("[x*]");
				int fw = Integer.parseInt(g[0]), fh = Integer.parseInt(g[1]);

				// E.g. 16x24*2 from x = 0 gives frames at x 0 and 16 and leaves x at 32.
				for (int i = g.length > 2 ? Integer.parseInt(g[2]) : 1; i > 0; i--, x += fw)
					frames.add(new int[] { x, fh, fw, fh, 0 });

				h = Math.max(h, fh);
			}

			for (String s : sheets)
			{
				next[Integer.parseInt(s)] = x;
				grow(Integer.parseInt(s), x, h);
			}

			// Counts, action lengths and frame indices are each written as one byte.
			out.writeByte(frames.size());

			for (int[] f : frames)
			{
				for (int v : f)
					out.writeShort(v);
			}

			String[] actions = part[2].split("/");
			out.writeByte(actions.length);

			for (String a : actions)
			{
				String[] steps = a.trim().split("\\s+");
				out.writeByte(steps.length);

				for (String s : steps)
				{
					int frame = Integer.parseInt(s);

					if (frame >= frames.size())
						fail("layout.txt: type " + type + " has no frame " + frame);

					out.writeByte(frame);
				}
			}

			type++;
		}

		if (type != 36)
			fail("layout.txt: 36 types expected, " + type + " found");

		return bytes.toByteArray();
	}


	static void define(String file, String[] w, Map<Character, int[]> keys, Map<Character, byte[]> keyScripts)
	{
		char letter = w[0].charAt(0);
		int[] v = new int[FIELDS.size()];
		byte[] script = new byte[0];

		// A number starts a new type with delay 3 and facing 1; a letter copies that letter's
		// fields and script.
		if (Character.isDigit(w[1].charAt(0)))
		{
			v[0] = Integer.parseInt(w[1]);
			v[1] = 3;
			v[10] = 1;
		}
		else if (keys.containsKey(w[1].charAt(0)))
		{
			// A copy, so the fields set below leave the base letter unchanged.
			v = keys.get(w[1].charAt(0)).clone();
			script = keyScripts.get(w[1].charAt(0));
		}
		else
			fail(file + ": unknown letter " + w[1]);

		for (int i = 2; i < w.length; i++)
		{
			String[] kv = w[i].split("=");

			if (kv[0].equals("script"))
			{
				String[] pairs = kv[1].split("[,:]");
				script = new byte[pairs.length];

				for (int j = 0; j < pairs.length; j++)
				{
					// Values alternate tone, string, and each must fit a byte, or Byte.parseByte
					// throws.
					script[j] = Byte.parseByte(pairs[j]);

					if ((j & 1) == 1 && strings[script[j]].isEmpty())
						fail(file + ": empty string " + script[j] + " in a script");
				}
			}
			else if (FIELDS.indexOf(kv[0]) > 0)
				v[FIELDS.indexOf(kv[0])] = Integer.parseInt(kv[1]);
			else
				fail(file + ": unknown field " + w[i]);
		}

		// A letter defined again replaces its earlier fields.
		keys.put(letter, v);
		keyScripts.put(letter, script);
	}


	static byte[] readLevel(int level) throws IOException
	{
		String file = String.format("level%02d.txt", level);
		// Copies, so a level's key lines reach only this level.
		Map<Character, int[]> keys = new HashMap<>(letters);
		Map<Character, byte[]> keyScripts = new HashMap<>(scripts);
		List<String> map = null;
		int top = 0, bottom = 0, goal = 0;

		for (String line : Files.readAllLines(Paths.get(IN + file), StandardCharsets.UTF_8))
		{
			String[] w = line.trim().split("\\s+");

			// After "map" every line is a row, even a blank or # one.
			if (map != null)
				map.add(line.trim());
			else if (line.startsWith("#") || w[0].isEmpty())
				continue;
			else if (w[0].equals("sky"))
			{
				top = Integer.parseInt(w[1], 16);
				bottom = Integer.parseInt(w[2], 16);
			}
			else if (w[0].equals("goal"))
				goal = Integer.parseInt(w[1]);
			else if (w[0].equals("key"))
				define(file, Arrays.copyOfRange(w, 1, w.length), keys, keyScripts);
			else if (w[0].equals("map"))
				map = new ArrayList<>();
			else
				fail(file + ": unknown line " + line);
		}

		// Trailing blank rows are dropped before the rows are counted.
		while (map != null && map.size() > 0 && map.get(map.size() - 1).isEmpty())
			map.remove(map.size() - 1);

		if (map == null || map.size() > 127)
			fail(file + ": no map");

		// At least 15 rows and 12 columns; short maps get empty rows on top, so a 10-row map's
		// first row becomes row 5.
		int rows = Math.max(15, map.size()), cols = 12;

		while (map.size() < rows)
			map.add(0, "");

		for (String row : map)
			cols = Math.max(cols, row.length());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(cols);
		out.writeByte(rows);
		out.writeInt(top);
		out.writeInt(bottom);
		// The tile count, then each tile's x on its sheet: 0, 16, 32 ...
		out.writeByte(tiles.length());

		for (int t = 0; t < tiles.length(); t++)
			out.writeShort(t * 16);

		List<int[]> objects = new ArrayList<>();
		int startX = -1, startY = -1, coins = 0, exits = 0;

		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				char ch = c < map.get(r).length() ? map.get(r).charAt(c) : '.';
				// Tile id 1.. for a tile char, else 0; a char in tiles is a tile even if it is
				// also a letter.
				out.writeByte(tiles.indexOf(ch) + 1);

				if (ch == '@')
				{
					if (startX >= 0)
						fail(file + ": two starts");

					// E.g. c = 3, r = 14 gives (48, 240).
					startX = c * 16;
					startY = (r + 1) * 16;
				}
				else if (ch != '.' && tiles.indexOf(ch) < 0)
				{
					if (!keys.containsKey(ch))
						fail(file + ": unknown letter " + ch);

					objects.add(new int[] { ch, c, r });
				}
			}
		}

		if (startX < 0 || objects.size() > 127)
			fail(file + ": no start, or more than 127 objects");

		out.writeShort(startX);
		out.writeShort(startY);
		out.writeShort(goal);
		out.writeByte(objects.size());

		for (int[] o : objects)
		{
			int[] v = keys.get((char) o[0]);
			byte[] script = keyScripts.get((char) o[0]);
			int type = v[0];
			// 4-11 give group 1, 12-19 group 2, 20-24 group 3, 25-30 group 4, above 30 group 0;
			// types under 4 land in group 2, hence the type < 4 test.
			int group = type >= 4 && type <= 11 ? 1 : type <= 19 ? 2 : type <= 24 ? 3 : type <= 30 ? 4 : 0;

			if (type < 4 || group == 0)
				fail(file + ": type " + type + " is not a level object");

			if (type == 20)
				coins++;

			if (type == 29 || type == 30)
				exits++;

			if (type == 27 && strings[v[4]].isEmpty())
				fail(file + ": the sign's string " + v[4] + " is empty");

			if (type == 28 && script.length == 0)
				fail(file + ": a dialog block without a script");

			// The link field of type 25 must equal the type of some object in this level.
			if (type == 25 && !hasType(objects, keys, v[6]))
				fail(file + ": no platform of type " + v[6] + " for a switch");

			// Record: bytes group, type, delay; shorts x + dx, y + dy; byte damage; short health;
			// byte kind; shorts points, link, decay; bytes mode, state, facing, spawn; script
			// length byte and script.
			out.writeByte(group);
			out.writeByte(type);
			out.writeByte(v[1]);
			out.writeShort(o[1] * 16 + v[12]);
			out.writeShort((o[2] + 1) * 16 + v[13]);
			out.writeByte(v[2]);
			out.writeShort(v[3]);
			out.writeByte(v[4]);
			out.writeShort(v[5]);
			out.writeShort(v[6]);
			out.writeShort(v[7]);
			out.writeByte(v[8]);
			out.writeByte(v[9]);
			out.writeByte(v[10]);
			out.writeByte(v[11]);
			out.writeByte(script.length);
			out.write(script);
		}

		// Checked after all objects: the goal may not exceed the type 20 objects, and a type 29 or
		// 30 is required.
		if (coins < goal || exits == 0)
			fail(file + ": " + coins + " coins for the goal " + goal + ", " + exits + " exits");

		return bytes.toByteArray();
	}


	static boolean hasType(List<int[]> objects, Map<Character, int[]> keys, int type)
	{
		for (int[] o : objects)
		{
			if (keys.get((char) o[0])[0] == type)
				return true;
		}

		return false;
	}


	// a blank PNG of one colour, as its IHDR, IDAT and IEND chunks
	static byte[][] chunks(int w, int h, int rgb) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// IHDR: width, height, 8 bits a sample, colour type 2 (RGB), compression and filter 0, no
		// interlace.
		out.writeInt(w);
		out.writeInt(h);
		out.write(new byte[] { 8, 2, 0, 0, 0 });
		byte[] header = bytes.toByteArray();

		// Each row is a filter byte 0 and 3w RGB bytes; 8x5 gives 5 x 25 = 125 bytes.
		byte[] raw = new byte[h * (1 + 3 * w)];

		for (int i = 0; i < raw.length; i++)
		{
			int x = i % (1 + 3 * w);
			// (x - 1) % 3 picks the shifts 16, 8, 0: red, green, blue.
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
		}

		// Deflater writes a zlib stream by default, the form IDAT holds.
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		bytes.reset();
		byte[] buffer = new byte[4096];

		while (!deflater.finished())
			bytes.write(buffer, 0, deflater.deflate(buffer));

		deflater.end();
		return new byte[][] { chunk("IHDR", header), chunk("IDAT", bytes.toByteArray()), chunk("IEND", new byte[0]) };
	}


	static byte[] chunk(String type, byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		// The CRC covers type and data, not the length.
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
		return bytes.toByteArray();
	}


	static byte[] png(int w, int h, int rgb) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(SIGNATURE);

		for (byte[] chunk : chunks(w, h, rgb))
			bytes.write(chunk);

		return bytes.toByteArray();
	}


	// one second of silence (96 ticks a beat, end of track after 192 ticks), so a loop does not spin
	static byte[] midi()
	{
		// 0x81 0x40 is the variable-length delta 192, before FF 2F 00.
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x81, 0x40, (byte) 0xff, 0x2f, 0 };
	}


	// the AMR header and one frame without data
	static byte[] amr()
	{
		return new byte[] { '#', '!', 'A', 'M', 'R', '\n', 0x7c };
	}


	static void writePak(String name, List<byte[]> records, int linked) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The table is 3 header bytes and 5 per record, so the first record starts at 3 + 5n.
		int end = 3 + 5 * records.size();
		out.writeByte(0);
		out.writeShort(records.size());

		for (int i = 0; i < records.size(); i++)
		{
			end += records.get(i).length;
			// Each entry is its record's end from the file's start; records of 10 and 4 bytes
			// after a 13-byte table end at 23 and 27.
			out.writeInt(end);
			// Only the record at index linked is flagged; -1 flags none.
			out.writeByte(i == linked ? 1 : 0);
		}

		for (byte[] record : records)
			out.write(record);

		write(name, bytes.toByteArray());
	}


	static void write(String name, byte[] data) throws IOException
	{
		Files.createDirectories(Paths.get(OUT));
		Files.write(Paths.get(OUT + name), data);
		System.out.println(OUT + name + ": " + data.length + " bytes");
	}
}
