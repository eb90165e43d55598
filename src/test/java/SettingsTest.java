/*
 * Turns off music, sound effects and hints from the settings menu, ends the MIDlet, relaunches it
 * and checks the toggles were kept. flags joins the three values in a fixed order so one string
 * compares all of them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// music, sound and hints toggles, kept across runs
public class SettingsTest extends EmulatorHarness
{
	private static String flags() throws Exception
	{
		return flag("GameAssets", "musicEnabled") + " " + flag("GameAssets", "soundEffectsOn") + " " + flag("GameAssets", "hintsEnabled");
	}

	@Test
	public void togglesSurviveARestart() throws Exception
	{
		toMenu();
		assertEquals("true true true", flags());
		choose(14);
		press(KEY_FIRE);
		assertEquals("false true true", flags());
		press(KEY_DOWN, KEY_FIRE, KEY_DOWN, KEY_FIRE);
		assertEquals("false false false", flags());
		press(KEY_DOWN, KEY_FIRE);
		choose(8);
		waitFor("the MIDlet to end", () -> !isGameRunning());

		toMenu();
		assertEquals("false false false", flags());
	}
}
