import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit ends the MIDlet (and not the JVM: MicroEmulator shows its launcher)
public class ExitTest extends EmulatorHarness
{
	/**
	 * Up from the first entry wraps to the last one, which is Exit (action 8).
	 */
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		toMenu();
		press(KEY_UP);
		assertEquals(8, action());
		press(KEY_FIRE);
		waitFor("the MIDlet to end", () -> !isGameRunning());
		// Exit writes the settings to the "gamesettings" record store before the MIDlet ends.
		assertTrue("settings saved", Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("gamesettings"));
	}
}
