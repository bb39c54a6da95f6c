import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	/** World and view: the view is 128 wide, groundMargin high */
	public static int worldWidth = 128, worldHeight;
	public static int viewX, viewY;
	public static int groundMargin = 176;

	/** Background ring buffer: buffer row scrollOffset holds world row scrollY */
	public static Image mapImage;
	public static int scrollY, scrollOffset;
	private static final int SCENERY_HEIGHT = 32;	// tallest scenery picture

	/** Stage state */
	public static Entity player;
	public static int endTimer = -1;
	public static boolean gameOver;
	public static boolean playerHurt, healthChanged;
	public static int frame;
	public static int score, bonusTime, stageBonus;
	public static int mode;
	public static boolean flatWorld;

	/** Per unit type: friendly units and kills, and the score of a kill */
	public static int[] stats = new int[7];
	public static int[] statDeltas = { 0, -1, 10, 50, 20, 40, 100 };
	public static int difficulty = 1;
	public static int[] upgrades = new int[3];

	/** Frames the stage runs on after its end, and the frame time */
	private static final int END_FRAMES = 30;
	private static final int FRAME_TIME = 70;

	public static Display display;
	private static Random random = new Random();
	private static Hashtable sprites = new Hashtable();
	private static Image[] images = new Image[8];
	private static Player[] sounds = new Player[7];

	public GameCanvas() {
		setFullScreenMode(true);
		loadStage(Application.readResource(4));
		mapImage = Image.createImage(worldWidth, groundMargin + SCENERY_HEIGHT);

		// sounds 0-6; a phone without sound plays none
		for (int i = 0; i < sounds.length; i++) {
			try {
				sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + i + ".wav"), "audio/x-wav");
				sounds[i].prefetch();
			} catch (Throwable e) {
				sounds[i] = null;
			}
		}
	}

	/** Loads the tables and the level, spawns the player at the bottom */
	public static final void loadStage(byte[] level) {
		Entity.loadSpriteData();
		Entity.loadAnimData();
		Entity.loadEffectDefs();
		Entity.loadImageRefs();
		Entity.maxHealth = new int[] { 30, 10, 10, 30, 12, 20, 80 };
		Entity.entityGroups = new Entity[6][16];
		stats = new int[7];
		frame = score = bonusTime = stageBonus = 0;
		endTimer = -1;
		gameOver = false;
		try {
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(level));

			// header: world height, mode, flat world
			worldHeight = data.readShort();
			mode = data.readByte();
			flatWorld = data.readByte() != 0;
			while (data.available() > 0) {
				Entity entity = new Entity();
				entity.readState(data);
				int group;
				if (entity.kind == 0) {
					group = Entity.isEnemyType(entity.type) ? 5 : 4;
				} else if (entity.type >= 28 && entity.type <= 37) {
					group = 1;
				} else {
					group = Entity.effectDefs[entity.type][5] > 0 ? 3 : 0;	// scenery with depth blocks
				}
				addSprite(entity, group);
			}
		} catch (Exception e) {
		}
		player = new Entity();
		player.spawnUnit(worldWidth / 2 - 6, worldHeight - 2, 0, 0);
		Entity.player = player;
		addSprite(player, 4);
		viewX = 0;
		viewY = worldHeight - groundMargin;
	}

	/** One frame: every entity thinks and updates, the removed ones leave, the view follows the player */
	public static final void step() {
		if (endTimer >= 0)
			endTimer++;

		// tick then update, entity by entity: what a unit spawns shows once before its own update
		for (int c = 0; c < Entity.entityGroups.length; c++) {
			for (int i = 0; i < Entity.entityGroups[c].length && Entity.entityGroups[c][i] != null; i++) {
				Entity.entityGroups[c][i].tick();
				Entity.entityGroups[c][i].update();
			}
		}

		// keep the groups packed
		for (int c = 0; c < Entity.entityGroups.length; c++) {
			Entity[] group = Entity.entityGroups[c];
			int count = 0;
			for (int i = 0; i < group.length && group[i] != null; i++) {
				if (!group[i].removed)
					group[count++] = group[i];
			}
			while (count < group.length && group[count] != null)
				group[count++] = null;
		}
		frame++;

		// scroll up with the player, never down
		int top = player.posY - groundMargin * 2 / 3;
		if (top < viewY)
			viewY = Math.max(top, 0);
	}

	public final void run() {
		while (true) {
			long start = System.currentTimeMillis();
			if (endTimer < END_FRAMES)
				step();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(FRAME_TIME - (System.currentTimeMillis() - start), 1));
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		int left = (getWidth() - worldWidth) / 2;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		// scenery into the ring buffer, the pieces on show
		int bufferHeight = mapImage.getHeight();
		scrollY = viewY;
		scrollOffset = viewY % bufferHeight;
		Graphics map = mapImage.getGraphics();
		map.setColor(0x406030);
		map.fillRect(0, 0, worldWidth, bufferHeight);
		for (int c = 0; c <= 3; c += 3) {
			for (int i = 0; Entity.entityGroups[c][i] != null; i++) {
				Entity entity = Entity.entityGroups[c][i];
				if (isScenery(entity) && entity.posY > viewY
						&& entity.posY - Entity.effectDefs[entity.type][3] < viewY + groundMargin)
					entity.draw(map);
			}
		}
		g.setClip(left, 0, worldWidth, groundMargin);
		g.drawImage(mapImage, left, -scrollOffset, Graphics.TOP | Graphics.LEFT);
		g.drawImage(mapImage, left, bufferHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);

		// items, units and projectiles over it
		g.translate(left, 0);
		int[] order = { 0, 1, 3, 4, 5, 2 };
		for (int o = 0; o < order.length; o++) {
			Entity[] group = Entity.entityGroups[order[o]];
			for (int i = 0; i < group.length && group[i] != null; i++) {
				if (!isScenery(group[i]))
					group[i].draw(g);
			}
		}
		g.translate(-left, 0);
		g.setClip(0, 0, getWidth(), getHeight());

		// status line: score, then health, armor, weapon and its ammo, grenades
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString("SCORE " + score, left, groundMargin + 1, Graphics.TOP | Graphics.LEFT);
		if (playerHurt || healthChanged)
			g.setColor(0xFF4040);
		playerHurt = healthChanged = false;
		String weapon = player.weaponSlot > 2 ? " W" + player.weaponSlot + ":" + player.ammo[player.weaponSlot] : " RIFLE";
		g.drawString("H" + player.health + " A" + player.armor + weapon + " G" + player.ammo[1],
				left, groundMargin + 1 + font.getHeight(), Graphics.TOP | Graphics.LEFT);

		// the end
		if (endTimer >= END_FRAMES) {
			g.setColor(0xFFFFFF);
			g.drawString(gameOver ? "THE END" : "GAME OVER", getWidth() / 2, groundMargin / 2 - font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("SCORE " + score, getWidth() / 2, groundMargin / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Scenery is drawn into the background, the rest onto the screen */
	private static final boolean isScenery(Entity entity) {
		return entity.kind == 1 && entity.type < 28;
	}

	protected final void keyPressed(int keyCode) {
		int command = toCommand(keyCode);
		if (command != 0)
			player.setCommand(command);
	}

	protected final void keyReleased(int keyCode) {
		if (toCommand(keyCode) == Entity.sPendingCommand)
			player.clearCommand();
	}

	/** Game actions UP, LEFT, RIGHT, DOWN, FIRE and keys 3, 7, 9 */
	private final int toCommand(int keyCode) {
		if (keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9)
			return keyCode;
		int action = getGameAction(keyCode);
		if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE)
			return action;
		return 0;
	}

	public static final void addSprite(Entity entity, int group) {
		Entity[] entities = Entity.entityGroups[group];
		int count = 0;
		while (count < entities.length && entities[count] != null)
			count++;

		// keep a null at the end
		if (count + 1 >= entities.length) {
			Entity[] grown = new Entity[entities.length * 2];
			System.arraycopy(entities, 0, grown, 0, entities.length);
			Entity.entityGroups[group] = entities = grown;
		}
		entities[count] = entity;
	}

	public static final void addScore(int points) {
		score += points;
	}

	public static final int randomInt(int n) {
		return random.nextInt(n);
	}

	/** The w x h picture cell of image: cells stand side by side */
	public static final Image getSprite(int image, int cell, int w, int h) {
		Integer key = new Integer(((image * 128 + cell) * 128 + w) * 128 + h);
		Image sprite = (Image) sprites.get(key);
		if (sprite == null) {
			try {
				if (images[image] == null)
					images[image] = Image.createImage("/" + image + ".png");
			} catch (Exception e) {
				throw new RuntimeException("no image " + image);
			}
			sprite = Image.createImage(images[image], cell * w, 0, w, h, Sprite.TRANS_NONE);
			sprites.put(key, sprite);
		}
		return sprite;
	}

	public static final void playSound(int id) {
		try {
			sounds[id].stop();
			sounds[id].setMediaTime(0);
			sounds[id].start();
		} catch (Throwable e) {
		}
	}

	public static final void stopSound(int id) {
		try {
			sounds[id].stop();
		} catch (Throwable e) {
		}
	}

	public static final void stopSounds() {
		for (int i = 0; i < sounds.length; i++)
			stopSound(i);
	}

	/** Starts sound id unless it plays */
	public static final void resumeSound(int id) {
		try {
			if (sounds[id].getState() != Player.STARTED)
				sounds[id].start();
		} catch (Throwable e) {
		}
	}

	public static final void vibrate() {
		if (display != null)
			display.vibrate(100);
	}
}
