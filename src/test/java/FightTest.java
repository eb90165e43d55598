/*
 * Checks combat by driving the game through PlayHarness. Each test starts a level with play, picks
 * actors with first, moves the player with put or moveTo, then waits on fields read by name.
 * Writes and reads that must not be split by a tick of the game thread go through loop or watch,
 * so they run together between two ticks. The tests reset hitTimer by hand so that a hit can
 * repeat.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// shots against enemies and walls, harm and death; the rules of motion and hits
public class FightTest extends PlayHarness
{
	@Test
	public void shotsKillAnEnemyForItsPointsAPuffAndItsDrop() throws Exception
	{
		Object player = play(1);
		Object enemy = first("enemies", 4, null);
		// The player stands 40 px left of the enemy on its row, so the two shots have a short way
		// to go.
		put(num(enemy, "x") - 40, num(enemy, "y"));
		press(KEY_FIRE, KEY_FIRE);
		waitFor("the kill", () -> !flag(enemy, "active"));
		// The score equals the kill's points only if nothing else has scored since the new game
		// began.
		assertEquals(num(enemy, "points"), num(player, "score"));
		// The puff is the first type-32 shot, and it must appear at the dead enemy's x.
		Object puff = first("shots", 32, null);
		assertEquals(num(enemy, "x"), num(puff, "x"));
		// The drop's type is the enemy's spawnKind, and the kind 127 filter keeps a level item of
		// the same type from being picked instead.
		Object drop = first("items", num(enemy, "spawnKind"), o -> num(o, "kind") == 127);
		assertEquals(num(enemy, "x"), num(drop, "x"));
	}

	@Test
	public void shotsWearAWallDownUntilItOpens() throws Exception
	{
		Object player = play(8);
		Object wall = first("platforms", 19, null);
		// The key is released on the tick the player faces left, so the player turns but does not
		// walk away.
		hold(KEY_LEFT, "a turn to the wall", () -> num(player, "facing") < 0);
		for (int health = num(wall, "health"); health > 0; health--)
		{
			assertTrue(flag(wall, "active"));
			// worn is copied into a local so the lambda can use it; each shot must take exactly
			// one point of health.
			int worn = health - 1;
			press(KEY_FIRE);
			waitFor("a hit on the wall", () -> num(wall, "health") == worn);
		}
		waitFor("the wall open", () -> !flag(wall, "active"));
	}

	// puts the player on the enemy, its last hit over
	private static Object touch(Object player, Object enemy) throws Exception
	{
		// Both writes run in one step, so no tick comes between clearing hitTimer and landing on
		// the enemy.
		return loop(() -> {
			set(player, "hitTimer", -1);
			return call(player, "moveTo", num(enemy, "x"), num(enemy, "y"));
		});
	}

	@Test
	public void touchesCostHealthOnceAHitThenALifeThenTheGame() throws Exception
	{
		Object player = play(1);
		Object enemy = first("enemies", 4, null);
		// The expected health after one hit uses integer division, e.g. maxHealth 20 and damage 5
		// give 20 - 2 = 18.
		int max = num("GameState", "maxHealth"), hit = max - num(enemy, "damage") / 2;
		// After a lost life the player must be back at home with full health, so all three values
		// are packed into one comparable string.
		String home = num(player, "homeX") + " " + num(player, "homeY") + " " + max;
		touch(player, enemy);
		// watch gives the health on the first tick it drops below max.
		assertEquals(hit, watch("a hit", () -> num(player, "health") < max ? num(player, "health") : null));
		// held on the enemy while the hit timer runs: no second hit
		assertEquals(hit, watch("ticks on the enemy", () -> call(player, "moveTo", num(enemy, "x"), num(enemy, "y")) == null
				&& num(player, "hitTimer") < 10 ? num(player, "health") : null));

		set(player, "health", 1);
		touch(player, enemy);
		// The probe fires the tick lives falls to 2 and captures the position and health at that
		// moment.
		assertEquals(home, watch("a life lost", () -> num("GameState", "lives") == 2
				? num(player, "x") + " " + num(player, "y") + " " + num(player, "health") : null));

		set("GameState", "lives", 1);
		set(player, "health", 1);
		touch(player, enemy);
		// With one life left, a hit on 1 health ends the game; what follows depends on whether the
		// score ranks.
		waitFor("the end of the game", () -> state() == 9);
		waitFor("name entry or the score table", () -> state() == 7 || state() == 5);
	}

	@Test
	public void enemiesTurnAtWallsAndLedges() throws Exception
	{
		play(2);
		Object enemy = first("enemies", 5, null);
		int y = num(enemy, "y");
		// level02.txt: it walks on ground that ends at x 592 and meets a wall at x 688
		for (int[] c : new int[][] {{688 - num(enemy, "width"), 1}, {592, -1}})
		{
			// In one step the enemy is placed at the edge, given a direction, and updated once.
			// The result packs direction and x into one int, e.g. a wall at 688 with width 32 and
			// direction 1 should give -1000 + 656 = -344.
			int turn = (Integer) loop(() -> {
				call(enemy, "moveTo", c[0], y);
				set(enemy, "moveDir", c[1]);
				call("Physics", "update", enemy);
				return num(enemy, "moveDir") * 1000 + num(enemy, "x");
			});
			// The same x with the opposite direction means the enemy turned without stepping past
			// the edge.
			assertEquals(-c[1] * 1000 + c[0], turn);
		}
	}

	@Test
	public void aHazardHitsThePlayerAndIsGone() throws Exception
	{
		Object player = play(5);
		Object enemy = first("enemies", 9, null);
		// it fires on its next tick (far from the start it has not moved yet)
		set(enemy, "timer", 59);
		// The player stands 30 px left of the enemy so its shot reaches the player.
		put(num(enemy, "x") - 30, num(enemy, "y"));
		Object[] hazards = (Object[]) get("Physics", "hazards");
		// The probe waits for slot 0 to hold a hazard that is no longer active, meaning its hit is
		// spent.
		int health = (Integer) watch("a hazard's hit", () -> hazards[0] != null && !flag(hazards[0], "active") ? num(player, "health") : null);
		// This holds only because the player starts the level at full health.
		assertEquals(num("GameState", "maxHealth") - num(hazards[0], "damage"), health);
		assertFalse(flag(hazards[0], "visible"));
	}

	@Test
	public void aShotOnlyFromAFreeSlotAndItStopsAtTheGround() throws Exception
	{
		Object player = play(1);
		hold(KEY_LEFT, "a turn to the wall", () -> num(player, "facing") < 0);
		Object[] shots = (Object[]) get(player, "shots");
		// All firing happens in one step, so no shot can expire in between. The snapshot shows
		// every slot filled, and the extra useItem must leave the array unchanged.
		Object[][] fired = (Object[][]) loop(() -> {
			for (int i = 0; i < shots.length; i++)
				call(player, "useItem");
			Object[] all = shots.clone();
			call(player, "useItem");
			return new Object[][] {all, shots.clone()};
		});
		assertFalse(Arrays.asList(fired[0]).contains(null));
		assertArrayEquals("no fourth shot", fired[0], fired[1]);
		waitFor("the shots stopped", () -> !flag(fired[0][0], "active"));
		int x = num(fired[0][0], "x");
		// The level uses 16 px columns, so x from 0 to 15 lies in column 0.
		assertTrue("in the level's left wall (column 0), not off the screen", x >= 0 && x < 16);
	}
}
