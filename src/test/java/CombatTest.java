/*
 * Drives combat by calling GameCanvas.step on small TestLevel stages, giving the player the
 * commands the canvas makes of keys: 1 up, 2 left, 5 right, 6 down, 8 fire, and key codes 51, 55
 * and 57 for keys 3, 7 and 9. Each test loads its own stage, which resets score, stats and groups.
 * Entities are found by group and type: 0 remains, 1 items, 2 shots and effects, 3 blocking
 * scenery, 4 the player and friendly units, 5 enemies.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Fire, grenade, weapon cycle, stance, death, items and scenery */
public class CombatTest {

	/** One frame with the command held, then released */
	private static void press(int command) {
		// Clearing right after the step makes the command last exactly one frame.
		GameCanvas.player.setCommand(command);
		GameCanvas.step();
		GameCanvas.player.clearCommand();
	}

	@Test
	public void rifleShotFlashesHitsAndPushes() throws Exception {
		// The friend stands at the player's spawn x, 128 / 2 - 6 = 58, and 28 pixels above the
		// spawn y of 398, in line with an upward shot.
		new TestLevel(400, 0, true).unit(0, 58, 370, 13, 2).load();
		Entity friend = TestLevel.find(4, 1);
		press(1);
		GameCanvas.player.setCommand(8);
		for (int i = 0; i < 5 && TestLevel.find(2, 1) == null; i++)
			GameCanvas.step();
		GameCanvas.player.clearCommand();
		Entity flash = TestLevel.find(2, 1);
		assertNotNull("flash of an upward shot", flash);
		assertEquals(Graphics.HCENTER | Graphics.BOTTOM, flash.anchor);
		assertNotNull("impact", TestLevel.find(2, 3));
		TestLevel.steps(2);
		// Friendly units start at 10 health; the rifle is weapon 2.
		assertEquals(10 - Entity.weaponDamage[2], friend.health);

		// held fire hits again, and the hits push the friend up
		GameCanvas.player.setCommand(8);
		TestLevel.steps(10);
		assertTrue(friend.health < 9);
		// y shrinks upward, so a posY under 370 means the hits pushed the friend away from the
		// player.
		assertTrue(friend.posY < 370);
	}

	@Test
	public void armorTakesHitsBeforeHealth() throws Exception {
		new TestLevel(400, 0, true).unit(2, 58, 350, 3, 5).load();
		Entity player = GameCanvas.player;
		int[] armor = new int[3], health = new int[3];
		for (int hit = 0; hit < 3; hit++) {
			int before = player.armor + player.health;
			// Waits up to 200 frames for each change of armor plus health and records both.
			for (int i = 0; i < 200 && player.armor + player.health == before; i++)
				GameCanvas.step();
			armor[hit] = player.armor;
			health[hit] = player.health;
		}
		// The first hit takes armor down to 5, the second empties it without touching health, and
		// only the third cuts health from 30 to 25.
		assertArrayEquals(new int[] { 5, 0, 0 }, armor);
		assertArrayEquals(new int[] { 30, 30, 25 }, health);
		assertTrue(GameCanvas.healthChanged);
	}

	@Test
	public void heavyWeaponSpendsAmmoThenFallsBackAndCycles() throws Exception {
		new TestLevel(400, 0, true).effect(32, 59, 390).effect(34, 59, 380).load();
		Entity player = GameCanvas.player;
		player.setCommand(1);
		TestLevel.steps(12);
		assertEquals(15, player.ammo[3]);
		assertEquals(5, player.ammo[5]);
		assertEquals(5, player.weaponSlot);

		// key 7: one press, one step: 5 -> rifle -> 3 -> (4 has none) 5
		player.setCommand(55);
		// Held for three frames, key 7 still changes the weapon only once.
		TestLevel.steps(3);
		assertEquals(2, player.weaponSlot);
		press(55);
		assertEquals(3, player.weaponSlot);
		press(55);
		assertEquals(5, player.weaponSlot);

		// five shots of weapon 5 draw magenta lines, then back to weapon 3
		player.setCommand(8);
		for (int shots = 0; player.ammo[5] > 0 && shots < 100; shots++)
			GameCanvas.step();
		player.clearCommand();
		assertEquals(0, player.ammo[5]);
		// Out of ammo, the player falls back to weapon 3; weapon 5's shots left type 20 lines in
		// magenta.
		assertEquals(3, player.weaponSlot);
		assertEquals(0x00FF00FF, TestLevel.find(2, 20).color);
	}

	@Test
	public void grenadeRisesFallsAndBlasts() throws Exception {
		new TestLevel(400, 0, true).effect(31, 59, 390).effect(20, 56, 345).unit(0, 76, 345, 13, 2)
				.effect(22, 30, 345).load();
		Entity player = GameCanvas.player;
		Entity friend = TestLevel.find(4, 1);
		player.setCommand(1);
		TestLevel.steps(4);
		assertEquals(2, player.ammo[1]);
		press(51);
		assertEquals(1, player.ammo[1]);
		Entity grenade = TestLevel.find(2, 5);
		assertNotNull(grenade);
		int highest = 0;
		// Up to 40 frames for the type 5 grenade to become the type 7 blast, tracking its peak
		// altitude.
		for (int i = 0; i < 40 && grenade.type != 7; i++) {
			GameCanvas.step();
			highest = Math.max(highest, grenade.altitude);
		}
		assertTrue(highest > GameCanvas.groundMargin);
		assertEquals(7, grenade.type);
		assertNotNull("crater", TestLevel.find(0, 12));
		TestLevel.steps(3);

		// the crate lies as debris, the friend two blast frames hurt, the barrel far off stands
		assertNull(TestLevel.find(3, 20));
		assertNotNull(TestLevel.find(0, 25));
		// The friend stands in the blast for two frames, each taking the grenade's damage,
		// weaponDamage[1].
		assertEquals(10 - 2 * Entity.weaponDamage[1], friend.health);
		assertNotNull(TestLevel.find(3, 22));
	}

	@Test
	public void stanceKeyGoesDownMovesAndComesBack() throws Exception {
		new TestLevel(400, 0, true).load();
		Entity player = GameCanvas.player;
		// Key 9 lowers the player: frame 16 on the way, 24 once down; lowered, it moves 1 pixel a
		// frame, and rising shows 20, then standing frame 12.
		press(57);
		assertEquals(16, player.animIndex);
		TestLevel.steps(3);
		assertEquals(24, player.animIndex);
		int x = player.posX;
		player.setCommand(2);
		TestLevel.steps(4);
		assertEquals(24, player.animIndex);
		assertEquals(x - 4, player.posX);
		press(57);
		assertEquals(20, player.animIndex);
		TestLevel.steps(3);
		assertEquals(12, player.animIndex);
	}

	@Test
	public void deadUnitsExplodeLeaveCorpsesDropWeaponsAndCount() throws Exception {
		new TestLevel(400, 0, true).unit(2, 58, 360, 3, 3).unit(0, 10, 398, 13, 2).load();
		Entity enemy = TestLevel.find(5, 2);
		Entity friend = TestLevel.find(4, 1);
		enemy.pendingDamage = 20;
		friend.pendingDamage = 20;
		TestLevel.steps(2);
		assertEquals(4, enemy.animIndex);
		assertNotNull("explosion of type 2", TestLevel.find(2, 15));
		assertNotNull("explosion", TestLevel.find(2, 12));
		TestLevel.steps(10);
		assertNull(TestLevel.find(5, 2));
		assertNull(TestLevel.find(4, 1));
		assertNotNull("corpse of the friend", TestLevel.find(0, 26));
		assertNotNull("weapon 3 dropped", TestLevel.find(1, 32));
		// Score holds the enemy kill alone: statDeltas[2] = 10 times difficulty; stats[2] counts
		// kills, and stats[1] counts the friendly units left.
		assertEquals(GameCanvas.statDeltas[2] * GameCanvas.difficulty, GameCanvas.score);
		assertEquals(1, GameCanvas.stats[2]);
		assertEquals(0, GameCanvas.stats[1]);
	}

	@Test
	public void itemsApplyOrStayWhenTheyChangeNothing() throws Exception {
		new TestLevel(400, 0, true).effect(28, 59, 390).effect(30, 59, 380).effect(36, 59, 370).load();
		Entity player = GameCanvas.player;
		player.setCommand(1);
		TestLevel.steps(20);
		Entity armor = Entity.entityGroups[1][0];
		assertTrue("full armor leaves armor", armor.type == 28 || armor.type == 29);
		assertNotNull("full health leaves health", TestLevel.find(1, 30));
		// Only item 36 applies at first, adding 100 to score and to bonusTime.
		assertEquals(100, GameCanvas.score);
		assertEquals(100, GameCanvas.bonusTime);

		// hurt, the player takes them on the way back
		player.armor = 0;
		player.health = 1;
		player.setCommand(6);
		TestLevel.steps(20);
		assertEquals(10, player.armor);
		assertEquals(30, player.health);
		assertEquals(0, TestLevel.count(1));
	}

	@Test
	public void blastsTurnSceneryIntoTheNextEffect() throws Exception {
		new TestLevel(400, 0, true).effect(21, 70, 300).effect(19, 40, 300).effect(23, 90, 250).load();
		Entity tree = TestLevel.find(3, 21);
		Entity hut = TestLevel.find(3, 23);
		blast(62, 296);
		blast(100, 246);
		// The blast at x 62 is left of the tree at 70, so the tree falls right as type 49.
		assertEquals("pushed right, falls right", 49, tree.type);
		assertNotNull("rock stands", TestLevel.find(3, 19));
		assertTrue(hut.type >= 42 && hut.type <= 44);
		blast(100, 246);
		assertNull("burnt out", TestLevel.find(3, hut.type));
	}

	/**
	 * A projectile spawned with 7, the type a thrown grenade ends as, blasts at x, y; four frames
	 * let it act.
	 */
	private static void blast(int x, int y) {
		Entity grenade = new Entity();
		grenade.spawnProjectile(x, y, 0, 7);
		GameCanvas.addSprite(grenade, 2);
		TestLevel.steps(4);
	}
}
