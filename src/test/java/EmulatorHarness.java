import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator as org.microemu.app.Headless does (record stores in
 * memory). The game's classes are reached only through the class loader MicroEmulator loaded
 * them with: naming one here would load a second, unrewritten copy.
 */
class EmulatorHarness
{
	interface Check
	{
		boolean holds() throws Exception;
	}

	// key codes: 0, 2 up, 8 down, 6 right, 5 fire, and the menu key (Backspace)
	static final int KEY_0 = 48, KEY_UP = 50, KEY_DOWN = 56, KEY_RIGHT = 54, KEY_FIRE = 53, KEY_MENU = -8;

	private static boolean started;
	private static ClassLoader loader;

	/**
	 * Starts a fresh MIDlet and waits for the "press 0" prompt. The first start is Headless.main;
	 * later ones end the running MIDlet and start it again in the same emulator, which keeps the
	 * record stores and loads the game's classes anew (as a restart of the phone's MIDlet does).
	 */
	static void start() throws Exception
	{
		launch();
		waitFor("the \"press 0\" prompt", () -> state() == 1 && num(canvas(), "loadStep") == 3);
	}

	// start() without the wait for the prompt
	static void launch() throws Exception
	{
		if (!started)
			Headless.main(new String[] {"Game"});
		else
		{
			// Ending a running game goes through exit(), so its settings are saved before the
			// restart.
			if (isGameRunning())
				exitGame();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		started = true;
		waitFor("the Game MIDlet", () -> isGameRunning());
		// Refreshed on each launch, since each start loads the game's classes anew and cls() must
		// find those.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	// a fresh MIDlet at its main menu
	static void toMenu() throws Exception
	{
		start();
		press(KEY_0);
		waitFor("the main menu", () -> state() == 2);
	}

	static boolean isGameRunning()
	{
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("Game");
	}

	// Game.midlet.exit(), what menu action 8 calls; the emulator then shows its launcher
	static void exitGame() throws Exception
	{
		call(get("Game", "midlet"), "exit");
		waitFor("the MIDlet to end", () -> !isGameRunning());
	}

	static Class<?> cls(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	static Object canvas()
	{
		// This is null until the display is set up; waitFor counts the resulting exception as not
		// yet.
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return access == null ? null : access.getCurrent();
	}

	static int state() throws Exception
	{
		return num(canvas(), "state");
	}

	// target: an object, or a class name for a static member
	private static Field field(Object target, String name) throws Exception
	{
		// Superclasses are searched too, so fields GameState inherits, such as health, are found.
		// A String target always names a class.
		for (Class<?> c = target instanceof String ? cls((String) target) : target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name) throws Exception
	{
		return field(target, name).get(target instanceof String ? null : target);
	}

	static int num(Object target, String name) throws Exception
	{
		return ((Number) get(target, name)).intValue();
	}

	static boolean flag(Object target, String name) throws Exception
	{
		return ((Boolean) get(target, name)).booleanValue();
	}

	// sets a field, the number narrowed to the field's type
	static void set(Object target, String name, Object value) throws Exception
	{
		Field f = field(target, name);
		Class<?> t = f.getType();
		if (value instanceof Number)
		{
			Number n = (Number) value;
			// Field.set won't narrow an Integer into a short or byte field, so 1234 for score is
			// passed as a short. Other types are passed as int.
			value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : (Object) n.intValue();
		}
		f.set(target instanceof String ? null : target, value);
	}

	// the first method of that name and argument count, called by method handle: a Method invoked
	// 15 times gets an accessor class that MicroEmulator's class loader can't load
	static Object call(Object target, String name, Object... args) throws Exception
	{
		boolean statics = target instanceof String;
		for (Class<?> c = statics ? cls((String) target) : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					try
					{
						// A static method is called directly; an instance method is first bound to
						// its target.
						return (statics ? h : h.bindTo(target)).invokeWithArguments(args);
					}
					catch (Throwable t)
					{
						// Errors are wrapped so callers only need to handle Exception.
						throw t instanceof Exception ? (Exception) t : new Exception(t);
					}
				}
		throw new NoSuchMethodException(name);
	}

	// Keys queue on the emulator's event thread; a runnable queued behind them tells when
	// the game has handled them (or the key ended the MIDlet).
	static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			Object midlet = MIDletBridge.getCurrentMIDlet();
			DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
			// Press and release go together, and the latch waits for both to be handled.
			access.keyPressed(key);
			access.keyReleased(key);
			CountDownLatch done = new CountDownLatch(1);
			access.getDisplay().callSerially(done::countDown);
			waitFor("key " + key + " handled", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
		}
	}

	// the menu's current action
	static int action() throws Exception
	{
		// currentMenuActions is indexed by the cursor.
		return ((byte[]) get(canvas(), "currentMenuActions"))[num(canvas(), "menuCursor")];
	}

	// moves the menu cursor down to that action and selects it
	static void choose(int action) throws Exception
	{
		for (int i = 0; action() != action; i++)
		{
			// Gives up after 11 presses down; fail throws and ends the loop.
			if (i > 10)
				fail("no menu action " + action);
			press(KEY_DOWN);
		}
		press(KEY_FIRE);
	}

	// polls every 20 ms for up to 20 s; an exception (nothing there yet) counts as not yet
	static void waitFor(String what, Check check) throws Exception
	{
		// A check that holds is seen within about 20 ms. One that never holds fails after 20 s,
		// with the last exception in the message.
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (true)
		{
			try
			{
				if (check.holds())
					return;
			}
			catch (Exception e)
			{
				last = e;
			}
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + (last == null ? "" : ": " + last));
			Thread.sleep(20);
		}
	}
}
