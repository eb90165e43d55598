import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// game over, name entry when the score ranks, the table kept in the record store
public class HighScoreTest extends EmulatorHarness
{
	/**
	 * Starts a game, then sets the given score and no lives left, so the game ends on the coming
	 * ticks.
	 */
	private static void gameOver(int score) throws Exception
	{
		toMenu();
		choose(1);
		waitFor("play", () -> state() == 0);
		set(get("GameCanvas", "player"), "score", score);
		set("GameState", "lives", 0);
	}

	@Test
	public void rankingScoreEntersNameAndKeepsIt() throws Exception
	{
		gameOver(500);
		waitFor("name entry", () -> state() == 7);
		// A____ -> BC___: up on the first letter, right, up three times on the second
		press(KEY_UP, KEY_RIGHT, KEY_UP, KEY_UP, KEY_UP);
		// The menu key confirms the name and opens the score table (state 5).
		press(KEY_MENU);
		assertEquals(5, state());
		assertEquals(500, ((short[]) get("GameAssets", "highScores"))[0]);
		assertEquals("BC   ", ((String[]) get("GameAssets", "highScoreNames"))[0]);
		// The table's text starts with the new top score.
		assertTrue((String) get(canvas(), "currentText"), ((String) get(canvas(), "currentText")).startsWith("500\n"));
		press(KEY_FIRE);
		// Fire leaves the table for the main menu.
		assertEquals(2, state());

		// a new run reads the table back from the record store; 0 does not rank
		gameOver(0);
		// These values are read back from the store at the new run's start, before the 0 score
		// could enter the table.
		assertEquals(500, ((short[]) get("GameAssets", "highScores"))[0]);
		assertEquals("BC   ", ((String[]) get("GameAssets", "highScoreNames"))[0]);
		waitFor("the score table", () -> state() == 5);
	}
}
