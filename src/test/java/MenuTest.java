/*
 * Checks menu navigation using menuCursor and the action under it. It covers wrapping at both ends
 * of the main menu, entering settings and leaving them, and the pause menu's Resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// menus move and wrap, select; the pause menu and Resume
public class MenuTest extends EmulatorHarness
{
	@Test
	public void mainMenuMovesWrapsAndSelects() throws Exception
	{
		toMenu();
		int length = ((byte[]) get(canvas(), "mainMenuActions")).length;
		// From cursor 0, up wraps to the last entry.
		press(KEY_UP);
		assertEquals(length - 1, num(canvas(), "menuCursor"));
		press(KEY_DOWN);
		assertEquals(0, num(canvas(), "menuCursor"));
		// Pressing down once per entry comes back around to the first.
		for (int i = 0; i < length; i++)
			press(KEY_DOWN);
		assertEquals(0, num(canvas(), "menuCursor"));

		choose(14);
		assertSame(get(canvas(), "settingsMenuActions"), get(canvas(), "currentMenuActions"));
		assertEquals(0, num(canvas(), "menuCursor"));
		// Up from the top of settings wraps to its last entry, action 20, and fire on it returns
		// to the main menu.
		press(KEY_UP);
		assertEquals(20, action());
		press(KEY_FIRE);
		assertSame(get(canvas(), "mainMenuActions"), get(canvas(), "currentMenuActions"));
		assertEquals(2, state());
	}

	@Test
	public void pauseMenuAndResume() throws Exception
	{
		toMenu();
		choose(1);
		waitFor("play", () -> state() == 0);
		press(KEY_MENU);
		assertEquals(2, state());
		assertSame(get(canvas(), "pauseMenuActions"), get(canvas(), "currentMenuActions"));
		// The pause menu opens with its cursor on action 2, and fire on it resumes play.
		assertEquals(2, action());
		press(KEY_FIRE);
		waitFor("play again", () -> state() == 0);
	}
}
