/*
 * Checks the first moments of play on level 1 against the level's text map and the record store.
 * It covers the start position, walking into a coin, jumping, crouching, looking with keys * and
 * #, item pickup and respawn, signs under the hints setting, and checkpoints.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// a new game, walking, jumping, crouching, looking, items, signs, checkpoints
public class PlayTest extends PlayHarness
{
	@Test
	public void newGameStartsLevelOneAtItsStartAndSavesIt() throws Exception
	{
		Object player = play(1);
		assertEquals(1, num("GameCanvas", "levelNumber"));
		String map = new String(Files.readAllBytes(Paths.get("tools/content/level01.txt")));
		// The map starts after its "map" header line, 5 characters including both newlines.
		map = map.substring(map.indexOf("\nmap\n") + 5);
		int start = map.indexOf('@'), row = map.indexOf('\n') + 1;
		// Row length includes the newline, so '@' gives column start % row and row start / row.
		// For example, 41 chars a row and '@' at 85 give column 3 and row 2, so x 48 and feet at
		// the row's bottom, y 48.
		assertEquals(16 * (start % row), num(player, "x"));
		assertEquals(16 * (start / row + 1), num(player, "y"));
		assertEquals(1, savedLevel());
	}

	@Test
	public void keysWalkJumpCrouchAndLook() throws Exception
	{
		Object player = play(1);
		int x = num(player, "x"), y = num(player, "y"), height = num(player, "height");
		Object coin = first("items", 20, null);
		hold(KEY_RIGHT, "the coin", () -> flag(coin, "collected"));
		assertTrue(num(player, "x") > x);
		assertEquals(1, num(player, "coins"));
		assertEquals(num(coin, "points"), num(player, "score"));

		// The player must rise more than 30 px, then land back at the same y and return to
		// actionState 0.
		hold(KEY_UP, "a jump", () -> num(player, "y") < y - 30);
		waitFor("the landing, then standing", () -> num(player, "y") == y && num(player, "actionState") == 0);
		hold(KEY_DOWN, "a crouch", () -> num(player, "pose") == 3);
		assertTrue(num(player, "height") < height);

		// Key 42 is the MIDP * key. Looking up moves the camera target 40 px above the feet, and #
		// (35) moves it 40 px below.
		hold(42, "a look up", () -> num("GameCanvas", "pointerMode") == 1 && num("GameCanvas", "targetY") == y - 40);
		waitFor("the camera back", () -> num("GameCanvas", "pointerMode") == 0);
		hold(35, "a look down", () -> num("GameCanvas", "pointerMode") == 2 && num("GameCanvas", "targetY") == y + 40);
	}

	@Test
	public void itemsAreTakenAndAReturningOneComesBack() throws Exception
	{
		Object player = play(1);
		// The coin chosen has a positive decayTimer, so it should come back after being taken.
		Object coin = first("items", 20, o -> num(o, "decayTimer") > 0);
		Object life = first("items", 22, null), health = first("items", 21, null);
		set(player, "health", 5);
		put(num(coin, "x") - 30, num(coin, "y"));
		hold(KEY_RIGHT, "the items", () -> flag(health, "collected"));
		assertTrue(flag(life, "collected"));
		assertEquals(1, num(player, "coins"));
		assertEquals(4, num("GameState", "lives"));
		assertEquals(15, num(player, "health"));
		waitFor("the coin back", () -> !flag(coin, "collected"));
		assertTrue("an item without decayTimer stays taken", flag(life, "collected"));
	}

	@Test
	public void signShowsOnlyWithHintsAndCheckpointMovesHome() throws Exception
	{
		Object player = play(1);
		Object sign = first("blocks", 27, null), checkpoint = first("blocks", 26, null);
		int x = num(sign, "x") - 16, y = num(sign, "y");
		set("GameAssets", "hintsEnabled", false);
		put(x, y);
		hold(KEY_RIGHT, "a walk past the sign", () -> num(player, "x") > x + 32);
		// With hints off, walking past the sign shows nothing and does not mark the sign
		// collected.
		assertFalse(flag(canvas(), "messageShowing") || flag(sign, "collected"));

		set("GameAssets", "hintsEnabled", true);
		put(x, y);
		hold(KEY_RIGHT, "the sign's text", () -> flag(canvas(), "messageShowing"));
		assertEquals(string(num(sign, "kind")), get(canvas(), "currentText"));
		// Down is pressed up to 9 times, until the sign's message is gone.
		for (int i = 0; i < 9 && flag(canvas(), "messageShowing"); i++)
			press(KEY_DOWN);

		// Walking on to the checkpoint moves home to its x and y.
		hold(KEY_RIGHT, "the checkpoint", () -> num(player, "homeX") == num(checkpoint, "x"));
		assertEquals(num(checkpoint, "y"), num(player, "homeY"));
	}
}
