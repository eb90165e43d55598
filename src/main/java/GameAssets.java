/*
 * Loads game resources from three packed archives (images, sounds and a data pak), plays audio
 * tracks, and keeps high scores, a saved game and audio settings in the record store. loadPakIndex
 * must run before any asset read, because readAsset slices records using the offset and flag
 * tables it fills; loadImages, loadStyleImage, loadImageById and loadPlayers all read through
 * readAsset. Each archive has one shared stream that every read rewinds or reopens, so reads must
 * not overlap. initRecordStore must run before the score methods, since it sizes the score arrays
 * they index. All fields and methods are static.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class is used without creating an instance.
 */
final class GameAssets
{
	// gates the signs' hint texts
	public static boolean hintsEnabled = true;
	

	/**
	 * One stream per archive, shared by loadPakIndex and readAsset: each read calls reset() to
	 * rewind it when mark is supported, and opens a new resource stream when it is not or when
	 * reset() throws.
	 */
	private static volatile InputStream imageStream, soundStream, dataStream;

	// gates playback of the tracks above 3
	public static boolean musicEnabled = true;
	
	// gates playback of the tracks 0 to 3
	public static boolean soundEffectsOn = true;
	
	// current audio track being sounded
	public static int currentTrack = -1;

	/**
	 * 37 characters: '_' at index 0, then A to Z at 1 to 26, then 0 to 9 at 27 to 36.
	 */
	public static final char[] charset = { '_', 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9' };

	public static String version = "1.0.3";
	/**
	 * Filled by loadStrings and read by index through getString.
	 */
	private static String[] strings;
	
	public static Image tilesImage;
	public static Image backdropImage;
	/**
	 * 28 slots: loadImages fills 0 to 7 and 27, loadImageById fills 8 to 26 on demand, and
	 * unloadImages clears 8 to 26 again.
	 */
	public static Image[] images;
	public static Image logoImage;
	public static Image cursorImage;
	public static Image titleImage;
	// the health gauge and the arrow that asks for a key
	public static Image hudImage;
	
	/**
	 * loadImageById picks a different image for slot 26 when roomNum equals this value or this
	 * value plus one.
	 */
	public static byte maxLevel = 9;
	
	// last level style
	private static byte lastStyle, lastStyleSlot;
	
	/**
	 * Per-archive index, filled by loadPakIndex: entry i of the offsets table is the end offset of
	 * record i, and the data offset is where record 0 begins.
	 */
	static int imageRecordCount = 0;
	static int imageDataOffset;
	static int[] imageOffsets;
	static byte[] imageFlags;
	
	static int dataRecordCount = 0;
	static int dataDataOffset;
	static int[] dataOffsets;
	static byte[] dataFlags;
	
	static int soundRecordCount = 0;
	static int soundDataOffset;
	static int[] soundOffsets;
	static byte[] soundFlags;
	/**
	 * Used here as the object whose class opens the pak resources.
	 */
	static Object lock = new Object();
	
	// pseudorandom number generator
	public static Random random = new Random(System.currentTimeMillis());
	
	// table for the correct spritesheet type for each game level
	public static final byte[] styleTable = new byte[]{
		1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 2
	};
	

	/**
	 * Requires loadPakIndex to have run first. The listener gets ten calls of 2, so it advances by
	 * 20 in total.
	 */
	public static final void loadImages(ProgressListener progressListener) throws IOException
	{
		images = new Image[28];

		byte[] buffer = readAsset("/i.pak", 21);
		images[0] = Image.createImage(buffer, 0, buffer.length);
		buffer = readAsset("/i.pak", 34);
		images[1] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 2);
		images[2] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 9);
		images[3] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 30);
		images[4] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 29);
		images[5] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 20);
		images[6] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 19);
		images[7] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 23);
		titleImage = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 17);
		hudImage = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
		buffer = readAsset("/i.pak", 13);
		images[27] = Image.createImage(buffer, 0, buffer.length);
		progressListener.update(2);
	}
	
	
	/**
	 * Every pak starts with one byte that is skipped, a 2-byte big-endian record count, and then 5
	 * bytes per record: a 4-byte big-endian end offset and a flag byte. The count is cast to
	 * short, so a count above 32767 becomes negative.
	 */
	protected static final void loadPakIndex() throws IOException
	{
		// A stream kept from an earlier read is rewound when it supports mark; if reset() throws,
		// or mark is not supported, the resource is opened again.
		if (imageStream!=null&&imageStream.markSupported())
		{
			try
			{
				imageStream.reset();
			}
			catch (Exception e)
			{
				imageStream = lock.getClass().getResourceAsStream("/i.pak");
			}
		}
		else
			imageStream = lock.getClass().getResourceAsStream("/i.pak");
		InputStream fileStream = imageStream;

		fileStream.read();

		// High byte first: header bytes 0x00 0x2D give 45 records.
		imageRecordCount = (short) (((fileStream.read() & 0xff) << 8) | (fileStream.read() & 0xff));
		imageOffsets = new int[imageRecordCount];
		imageFlags = new byte[imageRecordCount];

		for (int i = 0; i < imageRecordCount; i++)
		{
			imageOffsets[i] = ((fileStream.read() & 0xff) << 24)
							| ((fileStream.read() & 0xff) << 16)
							| ((fileStream.read() & 0xff) << 8)
							| (fileStream.read() & 0xff);

			imageFlags[i] = (byte) (fileStream.read() & 0xff);
		}

		// Record data follows the header at 3 + 5n bytes: for 45 records, 3 + 45 + 180 = 228.
		imageDataOffset = 3 + imageRecordCount + (imageRecordCount << 2);
		
		// The closed stream stays in the field; the next read either rewinds it or falls back to
		// opening a new one.
		fileStream.close();
		
		
		if (soundStream!=null&&soundStream.markSupported())
		{
			try
			{
				soundStream.reset();
			}
			catch (Exception e)
			{
				soundStream = lock.getClass().getResourceAsStream("/s.pak");
			}
		}
		else
			soundStream = lock.getClass().getResourceAsStream("/s.pak");
		fileStream = soundStream;

		fileStream.read();

		soundRecordCount = (short) (((fileStream.read() & 0xff) << 8) | (fileStream.read() & 0xff));
		soundOffsets = new int[soundRecordCount];
		soundFlags = new byte[soundRecordCount];

		for (int i = 0; i < soundRecordCount; i++)
		{
			soundOffsets[i] = ((fileStream.read() & 0xff) << 24)
							| ((fileStream.read() & 0xff) << 16)
							| ((fileStream.read() & 0xff) << 8)
							| (fileStream.read() & 0xff);

			soundFlags[i] = (byte) (fileStream.read() & 0xff);
		}

		soundDataOffset = 3 + soundRecordCount + (soundRecordCount << 2);
		
		fileStream.close();
		
		if (dataStream!=null&&dataStream.markSupported())
		{
			try
			{
				dataStream.reset();
			}
			catch (Exception e)
			{
				dataStream = lock.getClass().getResourceAsStream("/d.pak");
			}
		}
		else
			dataStream = lock.getClass().getResourceAsStream("/d.pak");
		fileStream = dataStream;

		fileStream.read();

		dataRecordCount = (short) (((fileStream.read() & 0xff) << 8) | (fileStream.read() & 0xff));
		dataOffsets = new int[dataRecordCount];
		dataFlags = new byte[dataRecordCount];

		for (int i = 0; i < dataRecordCount; i++)
		{
			dataOffsets[i] = ((fileStream.read() & 0xff) << 24)
							| ((fileStream.read() & 0xff) << 16)
							| ((fileStream.read() & 0xff) << 8)
							| (fileStream.read() & 0xff);

			dataFlags[i] = (byte) (fileStream.read() & 0xff);
		}

		dataDataOffset = 3 + dataRecordCount + (dataRecordCount << 2);
		
		fileStream.close();
	}
	
	
	/**
	 * Picks the tables and shared stream of the named pak; any other name throws IOException.
	 * Record i spans from the end of record i-1 (or the data offset for i = 0) up to its own end
	 * offset.
	 */
	protected static final byte[] readAsset(String fileName, int index) throws IOException
	{
		int dataOffset = 0;
		int[] offsetTable = null;
		byte[] flagsTable = null;

		InputStream fileStream = null;

		if (fileName.equals("/i.pak"))
		{
			dataOffset = imageDataOffset;
			offsetTable = imageOffsets;
			flagsTable = imageFlags;
			
			if (imageStream!=null&&imageStream.markSupported())
			{
				try
				{
					imageStream.reset();
				}
				catch (Exception e)
				{
					imageStream = lock.getClass().getResourceAsStream(fileName);
				}
			}
			else
				imageStream = lock.getClass().getResourceAsStream(fileName);
			fileStream = imageStream;
		}
		else if (fileName.equals("/d.pak"))
		{
			dataOffset = dataDataOffset;
			offsetTable = dataOffsets;
			flagsTable = dataFlags;
			
			if (dataStream!=null&&dataStream.markSupported())
			{
				try
				{
					dataStream.reset();
				}
				catch (Exception e)
				{
					dataStream = lock.getClass().getResourceAsStream(fileName);
				}
			}
			else
				dataStream = lock.getClass().getResourceAsStream(fileName);
			fileStream = dataStream;
		}
		else if (fileName.equals("/s.pak"))
		{
			dataOffset = soundDataOffset;
			offsetTable = soundOffsets;
			flagsTable = soundFlags;
			
			if (soundStream!=null&&soundStream.markSupported())
			{
				try
				{
					soundStream.reset();
				}
				catch (Exception e)
				{
					soundStream = lock.getClass().getResourceAsStream(fileName);
				}
			}
			else
				soundStream = lock.getClass().getResourceAsStream(fileName);
			fileStream = soundStream;
		}
		else
		{
			throw new IOException();
		}

		// The stream has just been rewound or reopened, so offset is counted from the start of the
		// file. With a data offset of 228 and end offsets 1000 and 1500, index 0 reads 772 bytes
		// at 228, and index 1 reads 500 bytes at 1000.
		int offset = index > 0 ? offsetTable[index - 1] : dataOffset;
		int length = offsetTable[index] - offset;
		byte[] buffer = readFully(fileStream, offset, length);

		// linked record: a list of chunk indices joined behind a PNG signature
		if (flagsTable[index] == 1)
		{
			byte[] buffer2 = null;
			short[] linkIndices = new short[buffer[0]];

			for (int i = 0, j = 1; i < linkIndices.length; i++, j += 2)
				linkIndices[i] = (short) (((buffer[j] & 0xff) << 8) | (buffer[j + 1] & 0xff));

			// From here on, offset tracks the stream position, because each chunk is reached by
			// skipping forward from where the last read ended.
			offset += length;

			// -0x77 is 0x89 as a signed byte, so these eight bytes are the PNG file signature; the
			// linked chunks are appended after it in list order.
			byte[] newBuffer = new byte[]{ -0x77, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			outBuffer.write(newBuffer);

			for (int i = 0; i < linkIndices.length; i++)
			{
				// The skip is relative to the current position, so linked records must lie further
				// on and be listed in rising order. Example: position 2000 and link 5 with end
				// offsets 2300 and 2600 give a skip of 300, a length of 300, and a new position of
				// 2600.
				int skip = offsetTable[linkIndices[i] - 1] - offset;
				length = offsetTable[linkIndices[i]] - offsetTable[linkIndices[i] - 1];
				buffer2 = readFully(fileStream, skip, length);
				outBuffer.write(buffer2);
				offset += skip + length;
			}

			newBuffer = outBuffer.toByteArray();
			outBuffer.close();
			buffer = newBuffer;
		}

		// Closes the shared stream; the next read for this pak rewinds it or reopens it.
		fileStream.close();
		return buffer;
	}


	/**
	 * Skips offset bytes from the current position, then reads length bytes, over as many read()
	 * calls as the stream needs. If skip() keeps returning 0, for example at end of stream, the
	 * loop never ends.
	 */
	protected static final byte[] readFully(InputStream in, int offset, int length) throws IOException
	{
		// amt counts the bytes skipped so far, so each skip() asks only for what remains; with
		// offset 0, skip(0) is called once and the loop ends.
		int amt = 0;

		while ((amt += in.skip(offset - amt)) < offset);

		byte[] buffer = new byte[length];
		// DataInputStream.readFully blocks until length bytes arrive, or throws EOFException if
		// the stream ends first.
		new DataInputStream(in).readFully(buffer);

		return buffer;
	}


	/**
	 * Loads the tile sheet and the backdrop for the style of room roomNum (1-based index into
	 * styleTable). It reloads only when the style changes.
	 */
	public static final void loadStyleImage(byte roomNum) throws IOException
	{
		// roomNum must be 1 to 17, the length of styleTable; 0 or anything larger throws
		// ArrayIndexOutOfBoundsException.
		byte id = styleTable[roomNum - 1];

		// Style 1 uses tiles 18 with backdrop 40, style 2 uses tiles 22 with backdrop 41, and
		// style 3 uses tiles 24 with no backdrop.
		int res1 = 18;
		int res2 = 40;

		if (id == 1)
		{
			res1 = 18;
			res2 = 40;
		}
		else if (id == 2)
		{
			res1 = 22;
			res2 = 41;
		}
		else if (id == 3)
		{
			res1 = 24;
			res2 = 41;
		}
		
		byte[] buffer;

		// lastStyle starts at 0, which matches no style, so the first call always loads; repeated
		// calls for rooms of the same style load nothing.
		if (lastStyle != id)
		{
			buffer = readAsset("/i.pak", res1);
			tilesImage = Image.createImage(buffer, 0, buffer.length);
			lastStyle = id;
			
			// Style 3 has no backdrop. lastStyleSlot is set to -1 so that a later style 1 or 2 loads
			// its backdrop again.
			if (lastStyle==3)
			{
				backdropImage = null;
				lastStyleSlot = -1;
			}
			else if (lastStyleSlot!=res2)
			{
				buffer = readAsset("/i.pak", res2);
				backdropImage = Image.createImage(buffer, 0, buffer.length);
				lastStyleSlot = (byte)res2;
			}
		}
	}


	/**
	 * Loads the images needed by an object type if they are not loaded yet.
	 *
	 * @return The slot in the images array, or -1 if loading failed.
	 */
	public static final byte loadImageById(byte imageID, byte roomNum)
	{
		// Asset indices come from the image pak. Slots 19, 21, 22 and 23 pick their asset from the
		// style of roomNum at first load and stay cached until unloadImages, so a later room
		// reuses them as loaded.
		byte buffer[] = null;

		int res = -1;

		try
		{
			// IDs 4, 5 and 6 each fill two adjacent slots (8 and 9, 10 and 11, 12 and 13); only
			// the first slot of a pair is checked before loading.
			if (imageID == 4)
			{
				res = 8;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 35);
					images[res] = Image.createImage(buffer, 0, buffer.length);
					buffer = readAsset("/i.pak", 43);
					images[res + 1] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 5)
			{
				res = 10;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 36);
					images[res] = Image.createImage(buffer, 0, buffer.length);
					buffer = readAsset("/i.pak", 42);
					images[res + 1] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 6)
			{
				res = 12;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 38);
					images[res] = Image.createImage(buffer, 0, buffer.length);
					buffer = readAsset("/i.pak", 37);
					images[res + 1] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 7)
			{
				res = 14;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 39);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 8)
			{
				res = 15;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 44);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 9)
			{
				res = 16;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 16);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 10)
			{
				res = 17;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 10);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 11)
			{
				res = 18;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 8);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID >= 12 && imageID <= 14)
			{
				res = 19;

				if (images[res] == null)
				{
					// styleTable only holds 1, 2 or 3, so exactly one of these branches sets
					// buffer.
					if (styleTable[roomNum - 1] == 1)
						buffer = readAsset("/i.pak", 7);

					if (styleTable[roomNum - 1] == 2)
						buffer = readAsset("/i.pak", 25);

					if (styleTable[roomNum - 1] == 3)
						buffer = readAsset("/i.pak", 28);

					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 25)
			{
				res = 23;

				if (images[res] == null)
				{
					if (styleTable[roomNum - 1] == 3)
						buffer = readAsset("/i.pak", 14);
					else
						buffer = readAsset("/i.pak", 15);

					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 15)
			{
				res = 20;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 26);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID >= 16 && imageID <= 18)
			{
				res = 21;

				if (images[res] == null)
				{
					if (styleTable[roomNum - 1] == 3)
						buffer = readAsset("/i.pak", 31);
					else
						buffer = readAsset("/i.pak", 27);

					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 19)
			{
				res = 22;

				if (images[res] == null)
				{
					if (styleTable[roomNum - 1] == 3)
						buffer = readAsset("/i.pak", 32);
					else
						buffer = readAsset("/i.pak", 33);

					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 26 || imageID == 27
							|| imageID == 28)
			{
				// Slot 2 is filled by loadImages, so these IDs load nothing.
				res = 2;
			}
			else if (imageID == 29)
			{
				// IDs 29 and 30 share slot 26, so whichever is loaded first stays until
				// unloadImages clears it.
				res = 26;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 0);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 30)
			{
				res = 26;

				if (images[res] == null)
				{
					// With maxLevel 9, room 9 loads asset 12, room 10 loads asset 11, and every
					// other room loads asset 3.
					if (roomNum == maxLevel)
						buffer = readAsset("/i.pak", 12);
					else
						if (roomNum == maxLevel + 1)
							buffer = readAsset("/i.pak", 11);
						else
							buffer = readAsset("/i.pak", 3);

					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 2)
			{
				res = 24;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 5);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
			else if (imageID == 3)
			{
				res = 25;

				if (images[res] == null)
				{
					buffer = readAsset("/i.pak", 1);
					images[res] = Image.createImage(buffer, 0, buffer.length);
				}
			}
		}
		catch (IOException ioe)
		{
			// An IDs that matches no branch (0, 1 or 20 to 24) also returns -1, without reading
			// anything. Slots filled before the IOException keep their images.
			res = -1;
		}

		return (byte) res;
	}


	/**
	 * Clears only the on-demand slots 8 to 26, keeping 0 to 7, slot 27 and the style images,
	 * resets the SpriteCache fields, asks for a garbage collection and then sleeps for one second.
	 */
	public static final void unloadImages()
	{
		for (byte i = 8; i <= 26; i++)
		{
			images[i] = null;
		}
		
		SpriteCache.frames = null;
		SpriteCache.palette = null;
		SpriteCache.rows = null;
		SpriteCache.cache = null;
		SpriteCache.cacheCount = 0;
		SpriteCache.cacheSize = 0;
		SpriteCache.cacheHits = 0;
		SpriteCache.cacheMisses = 0;
		
		System.gc();
		
		try { Thread.sleep(1000); } catch (Exception ex) {}
	}
	
	// array of audio players
	public static Player[] players;
	
	/**
	 * Builds 22 players from sound pak records 0 to 21: records 0 to 3 as MIDI and the rest as
	 * AMR. Players 2 and 3 loop without end and all others play once. Any exception ends the loop
	 * silently, leaving the later slots null and the listener short of its 2 per track.
	 */
	public static final void loadPlayers(ProgressListener progressListener)
	{
		try
		{
			players = new Player[22];
	
			for (int i = 0; i < 22; i++)
			{
				byte[] buffer = readAsset("/s.pak", i);
				
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				
				if (i<=3)
					players[i] = Manager.createPlayer(bais, "audio/midi");
				else
					players[i] = Manager.createPlayer(bais, "audio/amr");
				
				if (i==2||i==3)
					players[i].setLoopCount(-1);
				else
					players[i].setLoopCount(1);
	
				players[i].realize();
				
				progressListener.update(2);
			}
		}
		catch (Exception e) {}
	}
	
	
	/**
	 * Plays an audio track.
	 *
	 * @param number Index of the audio track.
	 */
	public static final void playTrack(short number)
	{
		// A track from 0 to 3 does not start while track 3 is playing (a player that failed to load
		// is null). Tracks above 3 are gated by musicEnabled, and tracks 0 to 3 by soundEffectsOn.
		if ((musicEnabled&&number>3)||(soundEffectsOn&&number<=3&&(players[3]==null||players[3].getState()!=Player.STARTED)))
		{
			try
			{
				// A repeat request for track 21 while it is current but not playing is ignored, so
				// it does not start again; every other request stops the current track and starts
				// the new one.
				if (!(number==21&&currentTrack==21&&players[currentTrack].getState()!=Player.STARTED))
				{
					if (currentTrack>-1)
					{
						players[currentTrack].stop();
					}
					
					players[number].start();
				}
			}
			catch (Exception ex) {}

			// Set even when start() threw, so a failed track still counts as current.
			currentTrack = number;
		}
	}

	/**
	 * Stops all currently played audio tracks, if any.
	 */
	public static final void stopAllTracks()
	{
		try
		{
			// A null player throws here, and the catch ends the loop, so the players after it are
			// not checked.
			for (int i = 0; i < 22; i++)
			{
				if (players[i].getState()==Player.STARTED) players[i].stop();
			}
		} catch (Exception ex) {}
		
		currentTrack = -1;
	}
	
	
	public static final void loadStrings() throws Exception
	{
		// lang.dat holds a 4-byte count followed by that many modified-UTF strings, as
		// DataOutputStream.writeUTF writes them.
		InputStream is = new Object().getClass().getResourceAsStream("/lang.dat");
		DataInputStream dis = new DataInputStream(is);
		int stringCount = dis.readInt();
		strings = new String[stringCount];

		for (short i = 0; i < stringCount; i++)
		{
			strings[i] = dis.readUTF();
		}

		dis.close();
	}


	public static final String getString(short idx)
	{
		// The index is not checked; loadStrings must have run first.
		return strings[idx];
	}
	
	// array of high scores
	public static short[] highScores;
	
	// array of high score names
	public static String[] highScoreNames;
	
	// record store
	private static RecordStore recordStore;
	
	// number of high scores
	private static byte highScoreCount;
	
	// high score record store name
	private static String recordStoreName;
	

	/**
	 * Initializes the game's record store and loads any saved high scores.
	 * 
	 * @param recordStoreNameV Name of the RMS.
	 * @param highScoreCountV Number of high scores.
	 */
	public static final void initRecordStore(String recordStoreNameV, byte highScoreCountV)
	{
		// Must run before findScoreRank, addHighScore, getScoreText and getNameText, which index
		// the arrays sized here.
		recordStoreName = recordStoreNameV;
		highScoreCount = highScoreCountV;
		highScores = new short[highScoreCount];
		highScoreNames = new String[highScoreCount];
		
		loadHighScores();
	}

	
	/**
	 * Loads the high scores from record 1 of the RMS, writing default
	 * ones first if the store is empty.
	 */
	private static final void loadHighScores()
	{
		try
		{
			// The second argument creates the store when it does not exist. All exceptions are
			// swallowed, and on failure the arrays keep their zero and null values.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] buffer = null;
			
			if (recordStore.getNumRecords()==0)
			{
				// Defaults fall by 40 from 200: 200, 160, 120, 80 and 40 for five entries. The
				// names array holds five, so a count above five throws at names[5].
				String[] names = new String[] { "Eon 1", "Eon 2", "Eon 3", "Eon 4", "Eon 5" };
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
	
				for (int i = 0; i < highScoreCount; i++)
				{
					dos.writeShort(200 - (40 * i));
					dos.writeUTF(names[i]);
				}
				
				buffer = bos.toByteArray();
				recordStore.addRecord(buffer, 0, buffer.length);
			}
			
			// The first record added to a new store gets id 1, so the table always lives in record
			// 1.
			buffer = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);

			for (byte i = 0; i < highScoreCount; i++)
			{
				highScores[i] = dis.readShort();
				highScoreNames[i] = dis.readUTF();
			}

			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		}
		catch (Exception ex) {}
	}
	
	
	/**
	 * Saves the current high scores to the RMS.
	 */
	private static final void saveHighScores()
	{
		try
		{
			// Overwrites record 1, which loadHighScores creates; every exception is swallowed.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] buffer;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (byte i = 0; i < highScoreCount; i++)
			{
				dos.writeShort(highScores[i]);
				dos.writeUTF(highScoreNames[i]);
			}

			buffer = bos.toByteArray();
			recordStore.setRecord(1, buffer, 0, buffer.length);
			recordStore.closeRecordStore();
		}
		catch (Exception ex) {}
	}

	// returns the rank the score would take in the table, or -1 if it does not qualify
	public static final int findScoreRank(short scoreVal)
	{
		// The table is kept in descending order, and a tie ranks ahead of the stored score. With
		// 200, 160, 120, 80 and 40, a score of 120 gets rank 2 and a score of 30 gets -1.
		for (byte i = 0; i < highScoreCount; i++)
		{
			if (highScores[i] <= scoreVal)
				return i;
		}

		return -1;
	}

	// inserts the score at its rank, shifting lower ones down, and saves the table
	public static final void addHighScore(short scoreVal, String scoreName)
	{
		for (int i = 0; i < highScoreCount; i++)
		{
			// Uses the same >= test as findScoreRank, so both give the same rank. Adding 150 to
			// 200, 160, 120, 80, 40 stops at i = 2, moves 120 and 80 down and drops 40, giving
			// 200, 160, 150, 120, 80. A score below every entry changes nothing and is not saved.
			if (scoreVal >= highScores[i])
			{
				for (byte j = (byte)(highScoreCount - 1); j > i; j--)
				{
					highScores[j] = highScores[j - 1];
					highScoreNames[j] = highScoreNames[j - 1];
				}

				highScores[i] = scoreVal;
				highScoreNames[i] = scoreName;
				saveHighScores();
				return;
			}
		}
	}

	// high score values, one per line
	public static final String getScoreText()
	{
		String str = "";

		for (byte i = 0; i < highScoreCount; i++)
		{
			// Every line, including the last, ends with a newline.
			str += highScores[i] + "\n";
		}

		return str;
	}

	// high score names, one per line
	public static final String getNameText()
	{
		String str = "";

		for (byte i = 0; i < highScoreCount; i++)
		{
			str += highScoreNames[i] + "\n";
		}

		return str;
	}


	/**
	 * Saves the current game state.
	 *
	 * @param gs GameState object used by the game engine.
	 * @param levelState Extra level state byte stored with the save.
	 */
	public static final void saveGame(GameState gs, byte levelState) throws Exception
	{
		// The record is 9 bytes: level (1), score (2), lives (2), health (2), weapon (1) and
		// levelState (1). The first save adds record 1, and later saves overwrite it.
		RecordStore rs = RecordStore.openRecordStore("gamedata", true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(gs.level);
		dos.writeShort(gs.score);
		dos.writeShort(GameState.lives);
		dos.writeShort(gs.health);
		dos.writeByte(gs.weapon);
		dos.writeByte(levelState);
		byte[] bytes = baos.toByteArray();

		if (rs.getNumRecords() == 0)
			rs.addRecord(bytes, 0, bytes.length);
		else
			rs.setRecord(1, bytes, 0, bytes.length);

		dos.close();
		baos.close();
		rs.closeRecordStore();
	}

	
	/**
	 * Loads the saved previous state of the game.
	 * 
	 * @param gs GameState object used by the game engine.
	 * @return The saved level state byte, or -1 if there's been no save.
	 */
	public static final byte loadGame(GameState gs) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("gamedata", true);

		// Stays -1 when the store holds no record, and gs is then left unchanged.
		byte levelState = -1;

		try
		{
			if (rs.getNumRecords() > 0)
			{
				byte[] bytes = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Fields are read in the order saveGame writes them; any exception still
				// propagates after the finally block closes the store.
				gs.level = dis.readByte();
				gs.score = dis.readShort();
				GameState.lives = dis.readShort();
				gs.health = dis.readShort();
				gs.weapon = dis.readByte();
				levelState = dis.readByte();
				dis.close();
				bais.close();
			}
		}
		finally
		{
			rs.closeRecordStore();
		}

		return levelState;
	}


	/**
	 * Saves the audio settings flags.
	 */
	public static final void saveSettings() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("gamesettings", true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Three bytes, 1 for true and 0 for false, in the order loadSettings reads them back.
		dos.writeByte(musicEnabled?1:0);
		dos.writeByte(soundEffectsOn?1:0);
		dos.writeByte(hintsEnabled?1:0);
		byte[] bytes = baos.toByteArray();

		if (rs.getNumRecords() == 0)
			rs.addRecord(bytes, 0, bytes.length);
		else
			rs.setRecord(1, bytes, 0, bytes.length);

		dos.close();
		baos.close();
		rs.closeRecordStore();
	}

	
	/**
	 * Loads the saved settings flags, if any.
	 *
	 * @return Always -1.
	 */
	public static final byte loadSettings() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("gamesettings", true);
		
		try
		{
			if (rs.getNumRecords()>0)
			{
				byte[] bytes = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Any byte other than 1 reads as false.
				musicEnabled = dis.readByte()==1;
				soundEffectsOn = dis.readByte()==1;
				hintsEnabled = dis.readByte()==1;
				dis.close();
				bais.close();
			}
		}
		finally
		{
			rs.closeRecordStore();
		}
		
		return -1;
	}
}
