/*
 * Runs units on TestLevel stages by stepping GameCanvas: enemy waypoints and alerting, friendly
 * units against enemies in modes 0 and 1, and the unit types 3, 5 and 6. It ends with the two ways
 * a stage stops: the flyer's death sets gameOver, which paint shows as THE END, and the player's
 * death leaves it false, which paint shows as GAME OVER.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies, friendly units and mode, special units, the end */
public class UnitsTest {

	private static int centerX(Entity entity) {
		return entity.posX + entity.width / 2;
	}

	@Test
	public void enemyWalksItsWaypointsAndWaitsAtEach() throws Exception {
		// The path reads as x, y steps: 40 right, then 40 back; from x 20 the centre should reach
		// about 60.
		new TestLevel(400, 0, true).unit(2, 20, 100, 3, 2, 40, 0, -40, 0).load();
		Entity enemy = TestLevel.find(5, 2);
		TestLevel.steps(30);
		assertTrue(Math.abs(centerX(enemy) - 60) < 3);
		int x = enemy.posX;
		TestLevel.steps(40);
		// It waits at the waypoint through the next 40 frames.
		assertEquals("waits", x, enemy.posX);
		TestLevel.steps(40);
		assertTrue("back to the next", Math.abs(centerX(enemy) - 20) < 3);
	}

	@Test
	public void enemyChasesFromFurtherOnceAlertedAndWoundedOnesSmoke() throws Exception {
		// The first enemy is 98 pixels above the player's 398; the second, placed with frame 11,
		// starts wounded.
		new TestLevel(400, 0, true).unit(2, 58, 300, 3, 2).unit(2, 10, 100, 11, 2).load();
		Entity enemy = TestLevel.find(5, 2);
		TestLevel.steps(20);
		assertEquals("too far to spot", 300, enemy.posY);

		// a shot wakes it, and it comes for the player
		GameCanvas.player.setCommand(1);
		GameCanvas.step();
		GameCanvas.player.setCommand(8);
		// A shot alerts the enemy, which then walks down toward the player.
		TestLevel.steps(5);
		GameCanvas.player.clearCommand();
		assertTrue(enemy.alerted);
		TestLevel.steps(10);
		assertTrue(enemy.posY > 300);

		// the one placed wounded starts at half health, stalls and smokes
		Entity wounded = Entity.entityGroups[5][1];
		// Half of 10; smoke is type 10 or 11, waited for up to 100 frames.
		assertEquals(5, wounded.health);
		boolean smoke = false;
		for (int i = 0; i < 100 && !smoke; i++) {
			GameCanvas.step();
			smoke = TestLevel.find(2, 10) != null || TestLevel.find(2, 11) != null;
		}
		assertTrue(smoke);
	}

	@Test
	public void friendlyUnitsFightInModeZeroAndAllGoForThePlayerInModeOne() throws Exception {
		new TestLevel(400, 0, true).unit(0, 20, 300, 13, 2).unit(2, 20, 250, 3, 2).load();
		Entity friend = TestLevel.find(4, 1);
		Entity enemy = TestLevel.find(5, 2);
		TestLevel.steps(40);
		assertTrue("they fight", friend.health < 10 && enemy.health < 10);

		// an enemy drawn with the friendly units' sheet is fought all the same
		TestLevel level = new TestLevel(400, 0, true);
		// sheet 1 draws the enemy with the friendly units' sheet; they must fight all the same.
		level.sheet = 1;
		level.unit(0, 20, 300, 13, 2).unit(2, 20, 250, 3, 2).load();
		friend = TestLevel.find(4, 1);
		enemy = TestLevel.find(5, 2);
		TestLevel.steps(40);
		assertTrue("they fight", friend.health < 10 && enemy.health < 10);

		// mode 1: the enemy leaves the friend for the player, and its kill drops a bonus
		new TestLevel(400, 1, true).unit(0, 90, 250, 13, 2).unit(2, 20, 250, 3, 2).load();
		friend = TestLevel.find(4, 1);
		enemy = TestLevel.find(5, 2);
		// Manhattan distance between the two, taken before and after 20 frames.
		int distance = Math.abs(centerX(enemy) - centerX(GameCanvas.player)) + Math.abs(enemy.posY - GameCanvas.player.posY);
		TestLevel.steps(20);
		assertTrue(Math.abs(centerX(enemy) - centerX(GameCanvas.player)) + Math.abs(enemy.posY - GameCanvas.player.posY) < distance);
		assertEquals(10, friend.health);
		enemy.pendingDamage = 20;
		TestLevel.steps(12);
		assertNotNull(TestLevel.find(1, 37));
	}

	@Test
	public void wallBuilderCrushesFriendsAndLeavesWallPieces() throws Exception {
		// The pieces in group 0 are there as soon as loading ends, before any step.
		new TestLevel(400, 0, false).unit(3, 0, 300, 14, 2).unit(0, 70, 300, 13, 2).load();
		int pieces = TestLevel.count(0);
		assertTrue(pieces > 0);
		TestLevel.steps(80);
		assertNull("crushed", TestLevel.find(4, 1));
		assertEquals(0, GameCanvas.stats[1]);
		assertTrue("pieces along its way", TestLevel.count(0) > pieces + 1);

		// a flat world has none
		new TestLevel(400, 0, true).unit(3, 0, 300, 14, 2).unit(0, 70, 300, 13, 2).load();
		TestLevel.steps(80);
		assertNull(TestLevel.find(0, 24));
	}

	@Test
	public void twinGunFiresTwoShotsInOneThirdOfItsCycle() throws Exception {
		new TestLevel(400, 0, true).unit(5, 40, 200, 15, 2).load();
		for (int i = 0; i < 75; i++) {
			// Phase is taken before the step: frames 0-24 give phase 0, 25-49 phase 1, and 50-74
			// phase 2.
			int phase = GameCanvas.frame / 25 % 3;
			GameCanvas.step();
			int shots = 0;
			int firstX = 0;
			for (int j = 0; j < TestLevel.count(2); j++) {
				Entity flash = Entity.entityGroups[2][j];
				// The second type 2 flash must lie 26 pixels right of the first.
				if (flash.type == 2 && shots++ == 0)
					firstX = flash.posX;
				else if (flash.type == 2)
					assertEquals(firstX + 26, flash.posX);
			}
			if (phase != 1)
				assertEquals(0, shots);
			else
				assertTrue(shots == 0 || shots == 2);
		}
	}

	@Test
	public void flyingUnitReentersFromThePlayersSideAndItsDeathEndsTheGame() throws Exception {
		new TestLevel(400, 0, true).unit(6, 52, 300, 3, 2).load();
		Entity flyer = TestLevel.find(5, 6);
		assertEquals(36, flyer.altitude);
		int i = 0;
		// Up to 200 frames for the flyer to re-enter 10 pixels below the view's top.
		while (i++ < 200 && flyer.posY != GameCanvas.viewY + 10)
			GameCanvas.step();
		assertTrue("from the left, as the player is in the left half", flyer.posX < 0);
		int lastX = flyer.posX;
		while (i++ < 300 && centerX(flyer) < centerX(GameCanvas.player)) {
			GameCanvas.step();
			// Its x never falls while its centre is still left of the player's.
			assertTrue(flyer.posX >= lastX);
			lastX = flyer.posX;
		}
		int y = flyer.posY;
		TestLevel.steps(20);
		assertTrue("then down", flyer.posY > y);

		flyer.pendingDamage = 100;
		TestLevel.steps(10);
		assertTrue(GameCanvas.gameOver);
		assertTrue(GameCanvas.endTimer >= 0);
	}

	@Test
	public void playersDeathFreezesTheStageAndCountsToTheEnd() throws Exception {
		new TestLevel(400, 0, true).unit(2, 20, 100, 3, 2, 40, 0, -40, 0).load();
		Entity player = GameCanvas.player;
		Entity enemy = TestLevel.find(5, 2);
		player.armor = 0;
		player.pendingDamage = 100;
		int i = 0;
		while (i++ < 50 && GameCanvas.endTimer < 0)
			GameCanvas.step();
		// The step of the death sets endTimer to 0; step raises it only from the next call on.
		assertEquals(0, GameCanvas.endTimer);
		assertFalse(GameCanvas.gameOver);
		assertNotNull("corpse", TestLevel.find(0, 26));
		int x = enemy.posX;
		TestLevel.steps(10);
		// Each step adds one, and the enemy's x holds, though the same enemy walks its waypoints
		// while the player lives.
		assertEquals(10, GameCanvas.endTimer);
		assertEquals("frozen", x, enemy.posX);
	}
}
