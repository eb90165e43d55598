/*
 * Checks that the Help and About texts can be paged with the down key: pageThrough waits for a
 * text in state 6, then presses down page by page, checking that each page starts where the last
 * ended and that paging wraps to the start. Both texts return to state 2, Help by the menu key and
 * About by fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Help and About, paged with the down key
public class TextsTest extends EmulatorHarness
{
	// pages through the text shown; returns the number of pages
	private static int pageThrough(String text) throws Exception
	{
		waitFor("the text", () -> state() == 6 && text.equals(get(canvas(), "currentText")));
		int pages = 1;
		waitFor("a page", () -> num("GameCanvas", "textSelEnd") > num("GameCanvas", "textSelStart"));
		// Each press moves textSelStart to the old end; paging stops once the end reaches the
		// text's length.
		while (num("GameCanvas", "textSelEnd") < text.length())
		{
			int end = num("GameCanvas", "textSelEnd");
			press(KEY_DOWN);
			assertEquals("the next page starts where the last ended", end, num("GameCanvas", "textSelStart"));
			waitFor("page " + ++pages, () -> num("GameCanvas", "textSelEnd") > end);
			// Caps the loop at 50 pages, so a page that never grows fails instead of looping on.
			assertTrue(pages < 50);
		}
		press(KEY_DOWN);
		assertEquals("after the last page the first", 0, num("GameCanvas", "textSelStart"));
		return pages;
	}

	private static String string(int index) throws Exception
	{
		return (String) call("GameAssets", "getString", (short) index);
	}

	@Test
	public void helpAndAboutPage() throws Exception
	{
		toMenu();
		choose(6);
		assertTrue("help spans pages", pageThrough(string(37)) > 1);
		press(KEY_MENU);
		assertEquals(2, state());

		choose(5);
		String about = (String) get(canvas(), "currentText");
		assertTrue(about, about.startsWith(string(0) + "\n") && about.contains("1.0.3"));
		pageThrough(about);
		press(KEY_FIRE);
		assertEquals(2, state());
	}
}
