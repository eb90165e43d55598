/*
 * Checks start-up: while state is 1 it samples loadStep and the progress bar until step 3 or 20 s.
 * Then it checks that only key 0 leaves the prompt for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// loading screen with its bar, the "press 0" prompt, the main menu
public class StartTest extends EmulatorHarness
{
	@Test
	public void loadingThenPromptThenMainMenu() throws Exception
	{
		launch();
		waitFor("the loading screen", () -> state() == 1);
		List<Integer> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			assertEquals("state while loading", 1, state());
			int step = num(canvas(), "loadStep");
			int p = num(get("GameCanvas", "progressBar"), "progress");
			// Only changes are recorded, so the list must strictly rise and hold more than one
			// value.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != p)
				seen.add(p);
			if (step == 3 || System.currentTimeMillis() > end)
				break;
			Thread.sleep(1);
		}
		assertTrue("bar moves while loading: " + seen, seen.size() > 1);
		for (int i = 1; i < seen.size(); i++)
			assertTrue("bar never goes back: " + seen, seen.get(i) > seen.get(i - 1));
		assertTrue("bar filled while loading: " + seen, seen.get(seen.size() - 1) >= 25);

		// the prompt waits for 0 and no other key
		press(KEY_FIRE, KEY_UP);
		// A short sleep gives the wrong keys time to act before the state is checked.
		Thread.sleep(300);
		assertEquals(1, state());
		assertEquals(3, num(canvas(), "loadStep"));
		press(KEY_0);
		waitFor("the main menu", () -> state() == 2);
		assertSame(get(canvas(), "mainMenuActions"), get(canvas(), "currentMenuActions"));
		assertEquals(0, num(canvas(), "menuCursor"));
	}
}
