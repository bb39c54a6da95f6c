/*
 * Checks the shipped stage from resource 4, the player's walking and the view's scrolling,
 * stepping GameCanvas directly; one drawing check first sets up a MicroEmulator device. Commands
 * are the canvas game actions: 1 up, 2 left, 5 right, 6 down.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Start and move */
public class StageTest {

	@Test
	public void shippedStageLoadsIntoItsGroups() {
		GameCanvas.loadStage(Application.readResource(4));
		assertEquals(7, Entity.spriteData.length);
		// Sequences 0 and 1 are one shared array.
		assertSame(Entity.animSequences[0], Entity.animSequences[1]);
		assertEquals(63, Entity.effectDefs.length);
		assertEquals(18, Entity.imageRefs.length);

		// the player under both names, friendly units counted, a running stage in mode 0
		assertSame(GameCanvas.player, Entity.player);
		// The player is added after the level's entities, yet is the first type 0 in group 4,
		// because loaded friendly units are type 1.
		assertSame(GameCanvas.player, TestLevel.find(4, 0));
		assertNotNull(TestLevel.find(4, 1));
		// stats[1] counts the level's friendly units as they load.
		assertEquals(2, GameCanvas.stats[1]);
		assertEquals(-1, GameCanvas.endTimer);
		assertEquals(0, GameCanvas.mode);
		for (int type = 2; type <= 6; type++)
			assertNotNull("enemy " + type, TestLevel.find(5, type));
		for (int type = 28; type <= 34; type++) {
			if (type != 29)
				assertNotNull("item " + type, TestLevel.find(1, type));
		}
		assertNotNull(TestLevel.find(1, 36));
		assertNotNull("destructible scenery", TestLevel.find(3, 20));
		assertNotNull("wall pieces of type 3", TestLevel.find(0, 24));
		assertEquals(GameCanvas.worldHeight - GameCanvas.groundMargin, GameCanvas.viewY);
	}

	@Test
	public void heldDirectionWalksUntilSceneryOrUnitBlocks() throws Exception {
		new TestLevel(400, 0, true).effect(20, 58, 340).unit(0, 20, 346, 13, 2).load();
		Entity player = GameCanvas.player;
		player.setCommand(1);
		GameCanvas.step();
		int y = player.posY;
		// From the second step on, each step walks 2 pixels up, with walking frame 1.
		GameCanvas.step();
		assertEquals(1, player.animIndex);
		assertEquals(y - 2, player.posY);

		// stops under the crate's box
		TestLevel.steps(40);
		// The player's top, posY minus its height, stops at the crate's y of 340.
		assertEquals(340 + player.height, player.posY);

		// then left, and stops at the friendly unit
		player.setCommand(2);
		TestLevel.steps(40);
		player.clearCommand();
		Entity friend = TestLevel.find(4, 1);
		assertEquals(friend.posX + friend.width, player.posX);
		TestLevel.steps(2);
		assertEquals(12, player.animIndex);
	}

	@Test
	public void viewScrollsUpAndHoldsThePlayer() throws Exception {
		new TestLevel(600, 0, true).load();
		Entity player = GameCanvas.player;
		player.setCommand(1);
		TestLevel.steps(100);
		assertTrue(GameCanvas.viewY < 600 - GameCanvas.groundMargin);
		// The view follows 176 * 2 / 3 = 117 pixels above the player.
		assertEquals(player.posY - GameCanvas.groundMargin * 2 / 3, GameCanvas.viewY);

		// never down: the bottom of the view holds the player
		int viewY = GameCanvas.viewY;
		player.setCommand(6);
		TestLevel.steps(100);
		assertEquals(viewY, GameCanvas.viewY);
		// Going down never scrolls back; the player is held on the view's last row, viewY + 175.
		assertEquals(viewY + GameCanvas.groundMargin - 1, player.posY);

		// and the world's edge
		player.setCommand(5);
		TestLevel.steps(60);
		assertEquals(GameCanvas.worldWidth - player.width, player.posX);
	}

	@Test
	public void mirroredFrameDrawsTheFrameItMirrors() throws Exception {

		// MicroEmulator's device, as its headless start sets it up
		Field context = Headless.class.getDeclaredField("context");
		context.setAccessible(true);
		J2SEDevice device = new J2SEDevice();
		device.init((EmulatorContext) context.get(new Headless()));
		DeviceFactory.setDevice(device);
		MIDletBridge.setCurrentMIDlet(new Application());

		GameCanvas.loadStage(Application.readResource(4));
		// Each frame takes nine entries, so index frames is one past the stored frames: the
		// mirrored one.
		int frames = Entity.spriteData[0].length / 9;
		Image image = Image.createImage(32, 32);
		Entity.drawSprite(image.getGraphics(), 0, frames, 0, 31, Graphics.BOTTOM | Graphics.LEFT);
		int[] rgb = new int[32 * 32];
		// A new mutable image is white, so the non-white pixels are the painted ones.
		image.getRGB(rgb, 0, 32, 0, 0, 32, 32);
		int painted = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF)
				painted++;
		}
		assertEquals(Entity.spriteData[0][2] * Entity.spriteData[0][3], painted);
	}
}
