import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// play helpers: a new game on a level, keys held, steps between two ticks of the game
class PlayHarness extends EmulatorHarness
{
	/**
	 * Keypad codes: 52 is the '4' key and 55 is the '7' key.
	 */
	static final int KEY_LEFT = 52, KEY_USE = 55;

	/**
	 * Like a predicate, but allowed to throw, since the reflection helpers do.
	 */
	interface Pred
	{
		boolean test(Object o) throws Exception;
	}

	// a fresh MIDlet, a new game, then level n loaded as the exit door loads the next one
	static Object play(int n) throws Exception
	{
		toMenu();
		choose(1);
		waitFor("play", () -> state() == 0);
		// levelNumber is set to n - 1 so that nextLevel moves on to n. Both run in one step.
		if (n > 1)
			loop(() -> {
				set("GameCanvas", "levelNumber", n - 1);
				return call(canvas(), "nextLevel");
			});
		return get("GameCanvas", "player");
	}

	// runs a step on the emulator's thread between two ticks
	static Object loop(Callable<Object> step) throws Exception
	{
		// The result is wrapped in an array so a null from the step still ends the wait.
		return ((Object[]) watch("a step of the game loop", () -> new Object[] {step.call()}))[0];
	}

	// runs the probe between the game's ticks (far faster than polls) until it gives something
	static Object watch(String what, Callable<Object> probe) throws Exception
	{
		Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
		// out[0] holds the result. out[1] holds the last exception, which is reported on a
		// timeout.
		Object[] out = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		Runnable[] step = new Runnable[1];
		step[0] = () -> {
			try
			{
				out[0] = probe.call();
			}
			catch (Throwable e)
			{
				out[1] = e;
			}
			// A null result queues the probe again for the next pass of the event queue.
			if (out[0] != null)
				done.countDown();
			else if (done.getCount() > 0)
				display.callSerially(step[0]);
		};
		display.callSerially(step[0]);
		boolean seen = done.await(20, TimeUnit.SECONDS);
		// Counting down after a timeout stops a step that is still queued from queueing itself
		// again.
		done.countDown();
		if (!seen)
			throw new AssertionError("timed out waiting for " + what + (out[1] == null ? "" : ": " + out[1]));
		return out[0];
	}

	// holds a key down until the check holds, and lets go of it on that tick
	static void hold(int key, String what, Check check) throws Exception
	{
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		access.keyPressed(key);
		watch(what, () -> {
			if (!check.holds())
				return null;
			// The key is released in the same step the check holds, so no further tick sees it
			// down.
			access.keyReleased(key);
			return true;
		});
	}

	// puts the player's feet at (x, y), the camera on it
	static void put(int x, int y) throws Exception
	{
		loop(() -> {
			call(get("GameCanvas", "player"), "moveTo", x, y);
			// Centring the camera brings the blocks around the point into view.
			return call("GameCanvas", "centerCamera", x, y);
		});
	}

	// the first object of a group (enemies, platforms, items, blocks, shots) of that type
	static Object first(String group, int type, Pred pred) throws Exception
	{
		Object[] all = (Object[]) get("SpriteCache", group);
		// Only the first count entries are live. enemies uses enemyCount, and other groups drop
		// the final s, as in shots to shotCount.
		int count = num("SpriteCache", group.equals("enemies") ? "enemyCount" : group.replaceAll("s$", "Count"));
		for (int i = 0; i < count; i++)
			if (num(all[i], "type") == type && (pred == null || pred.test(all[i])))
				return all[i];
		throw new AssertionError("no " + type + " in " + group);
	}

	static String string(int index) throws Exception
	{
		// Strings are indexed by a short.
		return (String) call("GameAssets", "getString", (short) index);
	}

	// the level that the save holds
	static int savedLevel() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("gamedata", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		// Record 1 of "gamedata"; its first byte is the level.
		return save[0];
	}
}
