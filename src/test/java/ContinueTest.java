import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Continue brings back the saved level, score, lives, health and weapon
public class ContinueTest extends EmulatorHarness
{
	@Test
	public void continueRestoresTheSave() throws Exception
	{
		toMenu();
		choose(1);
		waitFor("play", () -> state() == 0);
		press(KEY_MENU);
		Object player = get("GameCanvas", "player");
		// The value is below the maximum but at least 1, so a restored value can't pass by
		// refilling health.
		int health = Math.max(1, num("GameState", "maxHealth") - 1);
		set(player, "score", 1234);
		set("GameState", "lives", 2);
		set(player, "health", health);
		set(player, "weapon", 1);
		// what the exit door does: the next level loads and the game is saved
		call(canvas(), "nextLevel");
		assertEquals(2, num("GameCanvas", "levelNumber"));
		int level = num(player, "level");
		// Action 8 saves the settings and ends the MIDlet.
		choose(8);
		waitFor("the MIDlet to end", () -> !isGameRunning());

		toMenu();
		// After the restart, the cursor must rest on action 3 for the fire key to pick it.
		assertEquals(3, action());
		press(KEY_FIRE);
		waitFor("play", () -> state() == 0);
		// Read again, since the restart made a new player from newly loaded classes.
		player = get("GameCanvas", "player");
		assertEquals(2, num("GameCanvas", "levelNumber"));
		assertEquals(level, num(player, "level"));
		assertEquals(1234, num(player, "score"));
		assertEquals(2, num("GameState", "lives"));
		assertEquals(health, num(player, "health"));
		assertEquals(1, num(player, "weapon"));
	}
}
