/*
 * Checks switches, doors, lifts, the exit and dialog scenes on levels started by play. ride
 * compares the player's offset on a platform before and after it has moved. useExit stands on the
 * exit with or without the coin goal and presses key 7. walkIntoScene and scene walk into a dialog
 * and step through it with fire, collecting each line. The waitFor labels give the states compared
 * here: 0 for play, 3 for level complete, 9 for the end of the game and 10 for a scene.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// switches, the exit door, scenes
public class LevelTest extends PlayHarness
{
	@Test
	public void keySevenOnASwitchPansToTheDoorAndOpensIt() throws Exception
	{
		play(1);
		Object button = first("blocks", 25, null), door = first("platforms", 16, null);
		put(num(button, "x"), num(button, "y"));
		int width = num("GameCanvas", "screenWidth");
		// The door must start beyond the camera's right edge, so that the pan to it can be seen.
		assertTrue(num("GameCanvas", "cameraX") + width <= num(door, "x"));
		hold(KEY_USE, "the switch", () -> num(canvas(), "actionTimer") != 0);
		// This only counts while actionTimer runs, so it must be the switch's pan that brings the
		// door into view.
		watch("the camera on the door", () -> num(canvas(), "actionTimer") > 0 && num("GameCanvas", "cameraX") + width > num(door, "x") ? true : null);
		waitFor("the door open", () -> num(door, "mode") % 2 == 1);
		waitFor("the camera back", () -> num(canvas(), "actionTimer") == 0);
	}

	@Test
	public void landingOnASwitchMovesAPlatformToRide() throws Exception
	{
		Object player = play(2);
		Object button = first("blocks", 25, null), platform = first("platforms", 12, null);
		// The player starts 30 px above the button, so a landing, not a placement, trips it.
		put(num(button, "x"), num(button, "y") - 30);
		watch("a landing on the switch", () -> num(canvas(), "actionTimer") != 0 ? true : null);
		waitFor("the platform moving", () -> num(platform, "switchState") == 3);
		// The player is placed 16 px in from the platform's left and 20 px above it, so it falls
		// onto the moving platform.
		put(num(platform, "x") + 16, num(platform, "y") - 20);
		ride(player, platform, "x");
	}

	@Test
	public void aRisingLiftCatchesAFallAndCarriesThePlayerUp() throws Exception
	{
		Object player = play(16);
		Object lift = first("platforms", 12, null);
		// once it rises, 14 px over its top: there the feet pass the rising top by a pixel between two ticks
		watch("the lift rising", () -> {
			if (num(lift, "switchState") != 4)
				return null;
			// watch stops on the first tick the probe returns true, so the player is placed only
			// once, on the first rising tick.
			call(player, "moveTo", num(lift, "x") + 16, num(lift, "y") - 17);
			return true;
		});
		ride(player, lift, "y");
	}

	// the player lands on a platform and keeps its place on it while the platform moves 24 px
	private static void ride(Object player, Object platform, String axis) throws Exception
	{
		// The first tick the player is on the platform, both coordinates along the axis are
		// recorded.
		int[] ride = (int[]) watch("a ride", () -> flag(player, "onPlatform") ? new int[] {num(platform, axis), num(player, axis)} : null);
		int[] on = (int[]) watch("a ride on", () -> Math.abs(num(platform, axis) - ride[0]) >= 24 && flag(player, "onPlatform") ? new int[] {num(platform, axis), num(player, axis)} : null);
		// The offset must not change, e.g. platform 100 with player 84 must become platform 124
		// with player 108.
		assertEquals(ride[1] - ride[0], on[1] - on[0]);
	}

	// key 7 at the exit door, with the coins the level asks or none
	private static void useExit(Object player, boolean coins) throws Exception
	{
		Object exit = first("blocks", 29, null);
		set(player, "coins", coins ? num("GameState", "coinGoal") : 0);
		put(num(exit, "x"), num(exit, "y"));
		// key 7 looks at the blocks that the last tick found in view
		waitFor("the exit in view", () -> flag(exit, "visible"));
		press(KEY_USE);
	}

	@Test
	public void exitNeedsCoinsThenLoadsAndSavesTheNextLevel() throws Exception
	{
		Object player = play(1);
		useExit(player, false);
		// Without coins, the exit shows string 67 and play goes on.
		assertEquals(string(67), get(canvas(), "currentText"));
		assertEquals(0, state());
		useExit(player, true);
		assertEquals(3, state());
		// The test waits for the next level to finish loading, and for its number to be 2, before
		// it reads the save.
		waitFor("level 2", () -> flag(canvas(), "nextLevelLoaded") && num("GameCanvas", "levelNumber") == 2);
		assertEquals(2, savedLevel());
		press(KEY_0);
		waitFor("play", () -> state() == 0);
		// After key 0 the player carries the new level number.
		assertEquals(2, num(player, "level"));
	}

	@Test
	public void theLastLevelsExitEndsTheGame() throws Exception
	{
		Object player = play(17);
		// loadLevel is called for level 18 inside loop and must return false, so level 17 is the
		// last one.
		assertEquals(false, loop(() -> call("SpriteCache", "loadLevel", canvas(), (byte) 18, get("GameCanvas", "progressBar"))));
		useExit(player, true);
		waitFor("the level-complete screen", () -> state() == 3 && flag(canvas(), "nextLevelLoaded"));
		press(KEY_0);
		waitFor("the end of the game", () -> state() == 9);
		assertEquals(0, num("GameState", "lives"));
	}

	// plays a scene through with the fire key; gives its lines as "tone:text"
	private static List<String> scene() throws Exception
	{
		List<String> lines = new ArrayList<>();
		while (true)
		{
			// A line is ready once introPhase is 4 and a message is showing; the wait also ends if
			// the scene has already closed.
			waitFor("a line", () -> state() != 10 || num("GameCanvas", "introPhase") == 4 && flag(canvas(), "messageShowing"));
			if (state() != 10)
				return lines;
			assertTrue("letterbox", num("GameCanvas", "clipTop") > 0);
			// Tone and text are read in one step, so both come from the same tick.
			lines.add((String) loop(() -> num("GameCanvas", "dialogTone") + ":" + get(canvas(), "currentText")));
			int index = num("GameCanvas", "dialogIndex");
			// Fire is pressed up to 20 times, until the dialog index moves or the scene ends.
			for (int i = 0; i < 20 && num("GameCanvas", "dialogIndex") == index && state() == 10; i++)
				press(KEY_FIRE);
			// The cap of 50 lines stops the loop from running forever if a scene never ends.
			assertTrue(lines.size() < 50);
		}
	}

	// walks right into the level's dialog block
	private static void walkIntoScene() throws Exception
	{
		Object block = first("blocks", 28, null);
		// The player starts 20 px left of the dialog block, so holding right walks straight into
		// it.
		put(num(block, "x") - 20, num(block, "y"));
		hold(KEY_RIGHT, "the scene", () -> state() == 10);
	}

	@Test
	public void levelOneDialogPlaysItsSpeakersLines() throws Exception
	{
		play(1);
		byte[] script = (byte[]) get(first("blocks", 28, null), "dialogScript");
		List<String> lines = new ArrayList<>();
		// The script stores pairs of tone and string index, e.g. bytes 2 and 40 give "2:" followed
		// by string 40.
		for (int i = 0; i < script.length; i += 2)
			lines.add(script[i] + ":" + string(script[i + 1]));
		walkIntoScene();
		assertEquals(lines, scene());
		assertEquals(0, state());
	}

	@Test
	public void losingToTheBossPlaysItsSceneAndOpensTheExit() throws Exception
	{
		Object player = play(11);
		Object boss = first("enemies", 6, null);
		useExit(player, true);
		assertEquals("shut before the boss scene", 0, state());
		set(player, "health", 1);
		put(num(boss, "x"), num(boss, "y"));
		waitFor("the boss scene", () -> state() == 10);
		assertFalse(scene().isEmpty());
		assertEquals(0, state());
		useExit(player, true);
		assertEquals(3, state());
	}

	@Test
	public void theClosingSceneEndsTheGame() throws Exception
	{
		play(17);
		walkIntoScene();
		assertFalse(scene().isEmpty());
		assertEquals(9, state());
		// The closing scene goes straight to state 9 and sets gameOverFlag, without returning to
		// play.
		assertTrue(flag("GameCanvas", "gameOverFlag"));
	}
}
