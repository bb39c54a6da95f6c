/*
 * Runs every object in the game world: units (kind 0), effects and pickups (kind 1), and
 * projectiles and beams (kind 2) all share one mutable class. spawnUnit, spawnEffect,
 * spawnProjectile or readState set the kind and the bounding box, and each frame tick() runs unit
 * logic (think) or projectile motion (advanceAnimation), then update() applies queued damage,
 * projectile stage chains and effect transitions, and draw() renders by kind. Units look up sprite
 * frames in the static spriteData and animSequences tables, and effects and projectiles look
 * theirs up in effectDefs and imageRefs, so the load methods must run before any spawn, readState
 * or draw. Hits, pushes, collisions, alerts and pickups all work by scanning the static
 * entityGroups arrays, where each row ends at its first null. Player input reaches think() only
 * through the static sPendingCommand.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Entity {

	/** World position (foot point) */
	public int posX, posY;
	public int altitude;				// height above ground (projectiles and type 6)
	public int width, height, depth;	// bounding box

	/** Identity and behavior */
	public int kind;					// 0 = unit, 1 = effect, 2 = projectile
	public int type;					// subtype: unit type, effect type, or projectile type
	/**
	 * Row index into spriteData and animSequences for units; readState reads it from the stream
	 * only for type 2 and otherwise sets it to the type.
	 */
	public int sheet;

	/** Visual state */
	public int animIndex;				// current animation sequence index
	/**
	 * Each step takes three ints in the sequence array: frame id, x offset and y offset, so the
	 * step count of a sequence is its length / 3.
	 */
	private int animStep;				// current frame within sequence
	private int flip;					// draw flags for projectiles (non-zero draws mirrored)

	/**
	 * Set when the object has finished its job; every spawn method and readState clear it again.
	 */
	public boolean removed;
	/**
	 * Set by markNearbyAlerted; it raises the lock distance in findNearestTarget from 100 to 180
	 * and turns off the x4 weighting of targets in sequence groups 6 and 7.
	 */
	public boolean alerted;

	/** Pending player command: 1, 2, 5 and 6 move, 8 and 51 attack,
	 * 55 cycles the weapon, 57 switches to the attack sequence.
	 * Player input sets this; think() reads it. */
	public static int sPendingCommand;

	/** Entity-specific data */
	public int color;
	public int anchor;					// draw anchor for projectiles
	/**
	 * Direction of the last hit: 0 left, 1 up, 2 right, 3 down, -1 none. A unit is moved by it
	 * once in think, and an effect uses it in update to pick a variant.
	 */
	public int pushDir;

	/** Entity-specific data */
	private int lifeTimer;
	/**
	 * Raised by one on every think call and set back to 0 on each shot; a shot needs it to exceed
	 * the weapon's cooldown.
	 */
	private int fireTimer;
	/**
	 * For effects, update counts this down to 0, and an effect can change to its next type only at
	 * 0, so health = 2 there delays the next change.
	 */
	public int health;
	public int armor;
	/**
	 * Allocated with six slots only for type 0 units, one entry per weapon slot; slot 2 fires
	 * without an ammo check.
	 */
	public int[] ammo;
	/**
	 * Index into all four weapon tables; 2 is the default slot and the one the player falls back
	 * to.
	 */
	public int weaponSlot;
	/**
	 * Flat x,y pairs. A unit reads its patrol path here from readState; a type 5 projectile stores
	 * its single drop point here.
	 */
	private int[] waypoints;
	/**
	 * Type 6 units use it as the hover delay before diving; patrolling units use it as the pause
	 * at a waypoint.
	 */
	private int waitTicks;
	private int waypointIndex;
	
	/** Weapon tables indexed by weapon slot */
	public static int[] powerGain = { 1, 2, 0, 15, 10, 5 };
	/**
	 * Damage per hit; damageNearby always applies slot 1's value of 4, which is exactly the
	 * threshold update needs to advance an effect.
	 */
	public static int[] weaponDamage = { 1, 4, 1, 2, 3, 5 };
	/**
	 * Shots need fireTimer above this, so slot 2 can fire every third think call.
	 */
	public static int[] weaponCooldown = { 1, 7, 2, 2, 2, 3 };
	/**
	 * Maximum reach of a shot in pixels; performAttack scales it by 56/91 for up and down shots.
	 */
	public static int[] weaponRange = { 10, 60, 80, 150, 150, 150 };
	/**
	 * Percentage applied to the cooldown of non-player units. The integer division means only
	 * whole hundreds matter: 150 still gives a factor of 1, 250 gives 2.
	 */
	public static int cooldownScale = 100;
	/**
	 * Widened hit band for slot 1 in performAttack; other weapons use 5.
	 */
	private static int meleeRange = 10;
	
	/** Maximum health lookup per entity type */
	public static int[] maxHealth;
	
	/** Corpse effect type for each entity type on death (-1 means no corpse) */
	private static int[] corpseTypes = {
		26, 26, -1, -1, -1, -1, -1
	};
	
	/** Indexed by sprites */
	public static int[][] spriteData;
	/**
	 * Indexed [sheet][sequence][3 * step + field]. Sequences come in groups of four facings (left,
	 * up, right, down), so animIndex % 4 is the facing and animIndex - animIndex % 4 is the group.
	 * Group 4 is the death sequence, group 8 is used at half health and group 12 for standing and
	 * shooting.
	 */
	public static int[][][] animSequences;
	
	/** Indexed by effects */
	public static int[][] effectDefs;
	/**
	 * Two values per projectile type, passed to getSprite as its size; for explosions, half of the
	 * first one is the damage radius.
	 */
	public static int[][] imageRefs;
	
	/** Game data */
	public static Entity[][] entityGroups;
	public static Entity player;
	
	/**
	 * Reinitialises this object as a unit so that instances can be reused; sheet must be a valid
	 * row of both sprite tables.
	 */
	public final void spawnUnit(int posX, int posY, int type, int sheet) {
		// reset values
		removed = false;
		kind = 0;

		this.type = type;
		this.posX = posX;
		this.posY = posY;
		this.sheet = sheet;
		animIndex = 0;
		animStep = 0;
		
		// initialize bounding box from first frame
		int firstFrame = animSequences[sheet][animIndex][animStep * 3];
		// Frame ids from the sprite count upward stand for the same frames mirrored. With 10
		// frames in the sheet, id 13 reads the box of frame 3.
		if (firstFrame >= spriteData[sheet].length / 9)
			firstFrame -= spriteData[sheet].length / 9;
		width = spriteData[sheet][2 + firstFrame * 9];
		height = spriteData[sheet][4 + firstFrame * 9];
		depth = spriteData[sheet][5 + firstFrame * 9];
		
		// reset these
		fireTimer = 0;
		weaponSlot = 0;	
		pushDir = -1;	
		// Units other than type 0 keep whatever ammo and armor this object held before.
		health = maxHealth[type];
				
		if (type == 0) {

			// initial weapon and ammo
			weaponSlot = 2;
			// Only type 0 starts with slot 2 and a fresh ammo array, all zero.
			ammo = new int[ 6 ];		
			for (int i = 0; i < ammo.length; i++) {
				ammo[i] = 0;
			}

			// initial armor
			armor = 10;
		}
		
		// initial altitude
		altitude = type == 6 ? 36 : 0;
		
		// reset flag
		alerted = false;
	}
	
	/**
	 * Effect rows hold: [0] image index, [2] width, [3] a height used for drawing, [4] box height,
	 * [5] depth, [6] next effect type, negative for none.
	 */
	public final void spawnEffect(int posX, int posY, int type) {
		// reset values
		removed = false;
		kind = 1;
		// Type 39 is replaced once by its own next type, so it never exists as itself.
		if (type == 39)
			type = Entity.effectDefs[ type ][ 6 ];
		this.type = type;
		this.posX = posX;
		this.posY = posY;
		
		// initialize bounding box
		width = Entity.effectDefs[type][2];
		height = Entity.effectDefs[type][4];
		depth = Entity.effectDefs[type][5];
		
		// reset values
		lifeTimer = 0;
		pushDir = -1;
	}
	
	/**
	 * Projectiles get an empty box; beams set width and depth afterwards to hold the line's
	 * extent.
	 */
	public final void spawnProjectile(int posX, int posY, int altitude, int type) {
		// reset values
		removed = false;
		kind = 2;
		
		this.type = type;
		this.posX = posX;
		this.posY = posY;			
		this.altitude = altitude;

		// initialize bounding box
		width = 0;
		height = 0;
		depth = 0;
		flip = 0;
		
		// sound effects
		if (type == 7 || type == 8 || type == 9
				|| (type >= 12 && type != 20)) {

			// start vibration
			GameCanvas.vibrate();
		}
		// Types 7, 12 and 15 are the first stages of explosion chains; sound 5 is restarted from
		// the top for each.
		if (type == 7 || type == 12 || type == 15) {

			// restart with sound 5
			GameCanvas.stopSounds();
			GameCanvas.playSound(5);
		}
	}
	
	/** Should call each frame */
	public final void tick() {
		// Effects do nothing here; everything they do happens in update.
		if (kind == 0) {

			// update animation frames
			think();
		} else if (kind == 2) {

			// update position and animation frames
			advanceAnimation();
		}
		
	}
	
	/** Should call this after tick */
	public final void update() {
		// Projectile types step through chains: 12, 13, 100, 14; 15, 16, 101, 102, 17; and 3, 4.
		// Any type below 5 or above 9 that has no successor is removed, so the chain ends (14, 17,
		// 4), single frames such as the slot 2 shot (types 0 to 2) and beams (type 20) last one
		// update each. Types 5 to 9 are left to advanceAnimation.
		if (kind == 2) {

			// next projectile type
			if (type == 12) {
				type = 13;
			} else if (type == 13) {
				type = 100;
			} else if (type == 100) {
				type = 14;
			} else if (type == 15) {
				type = 16;
			} else if (type == 16) {
				type = 101;
			} else if (type == 101) {
				type = 102;
			} else if (type == 102) {
				type = 17;
			} else if (type == 3) {
				type = 4;
			} else if (type < 5 || type > 9) {

				// remove the projectile
				removed = true;
			}
						
			// Vibration is renewed each frame while a shaking stage is still alive.
			if (!removed
					&& (type == 7 || type == 8 || type == 9 || (type >= 12 && type != 20))) {

				// start vibration
				GameCanvas.vibrate();				
			}
		} else if (kind == 0) {
			
			// receive pending damage
			if (pendingDamage > 0 && GameCanvas.endTimer < 0) {
				// Armor absorbs damage first. With armor 10 and 4 pending, armor drops to 6 and
				// health stays; with armor 3 and 5 pending, armor becomes 0 and health loses 2.
				// While endTimer is 0 or more, damage stays queued.
				lastHit = pendingDamage;
				if (armor > pendingDamage) {
					armor -= pendingDamage;
					pendingDamage = 0;
					if (Entity.player == this)
						GameCanvas.playerHurt = true;
				} else {
					pendingDamage -= armor;
					if (Entity.player == this && armor > 0)
						GameCanvas.playerHurt = true;
					armor = 0;
				}
				if (Entity.player == this && pendingDamage > 0)
					GameCanvas.healthChanged = true;
				// Health never drops below 0; think treats 0 as dead.
				health = Math.max(health - pendingDamage, 0);
				pendingDamage = 0;
			}
		} else if (kind == 1) {
			
			// decrement life
			if (lifeTimer > 0) {
				// Effects count lifeTimer and health down by one per update; both are used as
				// delays elsewhere.
				lifeTimer--;
			}
			
			// decrement health
			if (health > 0) {
				health--;
			}
			
			// randomize explosions
			if (type >= 42 && type <= 44) {
				// Explosion sprites 42 to 44 are swapped at random every frame.
				type = 42 + GameCanvas.randomInt(3);
			}
			
			// animate items
			if (type == 28 || type == 29) {
				// Items 28/29 and 36/37 alternate every 4 frames: frame 9 gives 2 % 2 = 0 and type
				// 28, frame 12 gives 1 and type 29. Math.abs keeps the offset at 0 or 1 if frame
				// is negative.
				type = 28 + Math.abs(GameCanvas.frame / 4 % 2);
			} else if (type == 36 || type == 37) {
				type = 36 + Math.abs(GameCanvas.frame / 4 % 2);
			} else if (type == 62 || type == 61) {
				// Above y 40, type 61 is shown while the top of the player is within 30 pixels
				// vertically, otherwise type 62.
				if (posY > 40) {
					type = 62;
				} else if (Math.abs((Entity.player.posY - Entity.player.height) - posY) < 30) {
					type = 61;
				} else {
					type = 62;
				}
			}
			
			// change to next type
			else if (pendingDamage >= 4
					&& type != Entity.effectDefs[type][6]
					&& health <= 0) {
				
				// add next effect
				if (Entity.effectDefs[type][6] < 0) {
					removed = true;
				} else {
					// Items 28, 29, 36, 37, 61 and 62 never reach this branch. Otherwise an effect
					// hit for at least 4 and with no health left turns into effectDefs[type][6],
					// or is removed if that is negative.
					int nextType = Entity.effectDefs[type][6];
					if (nextType == 48 && pushDir == 2)
						nextType++;
					// spawnEffect rewrites this same object, so from here on type holds the next
					// type and pushDir is -1.
					spawnEffect(posX, posY, nextType);
					health = 2;	
					
					// after adding next effect
					if (type < 29) {
						// A next type below 29 is not kept in place: this object is removed and a
						// new effect of that type is handed to addSprite with 0.
						removed = true;
						Entity effect = new Entity();
						effect.spawnEffect(posX, posY, type);
						GameCanvas.addSprite(effect, 0);		
					} else if (type == 48) {
						if (pushDir == 2) {
							type++;
						}
					}
					pushDir = -1;
				}
			}
			// pending damage is consumed
			pendingDamage = 0;
		}
	}
	
	public static final boolean isEnemyType( int type ) {
		// Types 0 and 1 are the player's side; every other type counts as an enemy.
		return ( type != 0 && type != 1 );
	}
	
	/** Damage taken in the last hit, used for the push distance */
	public int lastHit;
	
	/**
	 * Damage collected from hits during the frame; update applies it to units and consumes it for
	 * effects.
	 */
	public int pendingDamage;
	
	/**
	 * Decides one frame of a unit. It picks a facing and an attack wish from the player's command,
	 * a damage stall or the AI; maps them to a sequence target; then advances or switches the
	 * animation, moves through tryMoveTo with the step offset and any push, and finally fires if
	 * the cooldown allows. A target of -1 means nothing chosen yet.
	 */
	private final void think() {
		fireTimer++;

		int animTarget = -1;
		int attackDir = -1;	// 0..3, or -1 for none
		// Group base of the current sequence, e.g. animIndex 14 gives group 12 and facing 2.
		int currentGroup = animIndex - animIndex % 4;
		boolean doAttack = false;
		boolean fireSpecial = false;
		
		// player handling
		if (this == GameCanvas.player && GameCanvas.endTimer < 0) {

			// read pending command
			switch (sPendingCommand) {
			// Move commands map to facings: 2 left, 1 up, 5 right, 6 down. Move and fire commands
			// are not cleared here, so they repeat every frame until setCommand or clearCommand
			// changes them.
			case 1: attackDir = 1; break;
			case 2: attackDir = 0; break;
			case 5: attackDir = 2; break;
			case 6: attackDir = 3; break;
			case 8:
				doAttack = true;
				GameCanvas.stageBonus = 0;
				break;
			case 51:
				// Heavy fire needs ammo in slot 1; without it the command does nothing.
				if (ammo[ 1 ] > 0) {
					doAttack = true;
					fireSpecial = true;
					GameCanvas.stageBonus = 0;
				}
				break;
			case 55:
				// Steps to the next slot that has ammo and wraps to 2. With ammo {0,0,0,5,0,3} and
				// slot 3, slot 4 is skipped and 5 is chosen; from 5 it wraps to 2. Slots 0 and 1
				// are never reached by cycling.
				weaponSlot++;
				while (weaponSlot < ammo.length && ammo[weaponSlot] <= 0)
					weaponSlot++;
				if (weaponSlot >= ammo.length) {
					weaponSlot = 2;
				}
				sPendingCommand = 0;	// consume: one press = one cycle
				break;
			case 57:
				// From standing or walking groups the switch goes to group 16, and from groups 24
				// and 28 to group 20, keeping the facing.
				if (currentGroup == 12 
						|| currentGroup == 0
						|| currentGroup == 8) {
					animTarget = 16 + animIndex % 4;
				} else if (currentGroup == 24 
						|| currentGroup == 28) {
					animTarget = 20 + animIndex % 4;
				}
				sPendingCommand = 0;	// consume
				break;
			}
		} else if (Entity.isEnemyType(type)
				&& GameCanvas.randomInt(Entity.maxHealth[type]) >= health) {
			
			// damaged enemies stall more often as health drops
			if (health > 0) {
				
				// -2 changes no sequence yet fails the checks below that test for -1, so a stalled
				// unit neither idles nor restarts shooting.
				animTarget = -2;
				
				// type 6 keeps steering
				if (type == 6) {
					int[] res = chooseDirection();
					attackDir = res[0];
					doAttack = res[1] != 0;
				}
				
				// spawn damage projectile
				if (pushDir < 0) {
					// While not being pushed, a stalled unit leaves a type 10 or 11 projectile at
					// its centre, picked at random.
					Entity proj = new Entity();
					if (GameCanvas.randomInt(2) == 1) {
						proj.spawnProjectile(posX + width / 2, posY + 1, depth / 2 + height / 2,
								10);
					} else {
						proj.spawnProjectile(posX + width / 2, posY + 1, depth / 2 + height / 2,
								11);
					}
					proj.anchor = Graphics.HCENTER | Graphics.VCENTER;
					GameCanvas.addSprite(proj, 2);
				}
			}
		} else {
			if (GameCanvas.endTimer < 0) {
				// AI units choose only while the game is not ending.
				int[] res = chooseDirection();
				attackDir = res[0];
				doAttack = res[1] != 0;
			}
		}
		
		if (attackDir >= 0) {
			if (currentGroup == 12 
					|| currentGroup == 0
					|| currentGroup == 8) {
				// At half health or less, units whose sheet has group 8 walk with it: maxHealth 10
				// and health 5 gives 8 + facing.
				if (health <= maxHealth[type] / 2
						&& animSequences[sheet].length > 8
						&& animSequences[sheet][8] != null)
					animTarget = 8 + attackDir;
				else
					animTarget = 0 + attackDir;
			} else if (currentGroup == 24 
					|| currentGroup == 28) {
				animTarget = 24 + attackDir;
			}
		}
		int currentDir = animIndex % 4;
		
		// switch to the death sequence
		if (health <= 0) {	
			// Death sequence 4 is chosen on every frame while health is 0.
			animTarget = 4;
			
			// add explosion
			if (animIndex != 4) {
				Entity proj = new Entity();
				if (type == 2) {
					proj.spawnProjectile(posX + width / 2, posY, (depth + height) / 2,
							15);
				} else {
					proj.spawnProjectile(posX + width / 2, posY, (depth + height) / 2,
							12);
				}
				proj.anchor = Graphics.HCENTER | Graphics.VCENTER;
				GameCanvas.addSprite(proj, 2);
			}
			
			// no death sequence: die right away
			if (4 >= animSequences[sheet].length
					|| animSequences[ sheet ][ 4 ] == null
					|| animSequences[ sheet ][ 4 ].length <= 0) {
				onDeath();
				return;
			}
		}
		
		int newFrame = 0;
		
		// keep playing the current sequence
		if (currentGroup == 4
				|| currentGroup == 20 || currentGroup == 16
				|| (currentGroup == 12 
					&& animTarget < 0 && animStep > 0
					&& (animStep < 3 || !doAttack))) {
			animTarget = animIndex;
		}
		
		// stop walking when idle
		if (animTarget == -1 && !doAttack 
				&& (currentGroup == 0 || currentGroup == 8)) {	
			// A walking unit with no new facing and no attack turns to standing in the same
			// facing.
			animTarget = 12 + currentDir;
		}
		
		// restart the shooting sequence once the cooldown has passed
		if (animTarget == -1
				&& sheet <= 1 && currentGroup == 12
						&& doAttack) {
			// When the cooldown has passed, the shooting sequence restarts from step 1. The target
			// equals animIndex, so the step branch below advances to step 2: animStep 4 becomes 1,
			// then 2.
			int fireCooldown = Entity.weaponCooldown[weaponSlot];
			if (type != 0) {
				fireCooldown *= (Entity.cooldownScale / 100);
			}
			if (fireTimer < 0 || fireTimer > fireCooldown) {
				animTarget = 12 + currentDir;
				if (animStep != 0)
					animStep = 1;
			}
		}
		
		// make sure target is valid
		if (animTarget >= animSequences[sheet].length)
			animTarget = -1;
		
		// leave a finished sequence
		if (animTarget == animIndex && animStep == animSequences[sheet][ animIndex ].length / 3 - 1) {
			if (currentGroup == 20 
					|| currentGroup == 12) {
				animTarget = 12 + currentDir;
			} else if (currentGroup == 16) {
				animTarget = 24 + currentDir;
			}
		}
		
		// reset stuff
		if (type >= 3) {
			// Types 3 and above cannot be pushed.
			pushDir = -1;
		}
		
		// new position
		if (animTarget >= 0 || pushDir >= 0) {
			int newPosX = posX, newPosY = posY;
			
			// new position
			if (animTarget == animIndex) {
				newFrame = animStep + 1;
				if (newFrame >= animSequences[sheet][ animIndex ].length / 3) {
					newFrame = 0;
					
					// death sequence finished
					if (currentGroup == 4) {
						onDeath();
						return;
					}
				}
				newPosX += animSequences[sheet][ animIndex ][ newFrame * 3 + 1];
				newPosY += animSequences[sheet][ animIndex ][ newFrame * 3 + 2];
			}
			
			// just change animation
			else if (animTarget >= 0) {
				// New sequence: the position shifts by half the size change so that the box stays
				// centred. Width 20 to 16 adds 2 to posX; height 30 to 24 lifts the foot point by
				// 3.
				int nextWidth;
				int nextHeight;

				// center position
				int frameId = animSequences[sheet][animIndex][animStep * 3];
				if (frameId >= spriteData[sheet].length / 9) {
					frameId -= spriteData[sheet].length / 9;
				}
				nextWidth = spriteData[sheet][2 + frameId * 9];
				nextHeight = spriteData[sheet][4 + frameId * 9];
				
				// reset to frame 0
				newFrame = 0;
				frameId = animSequences[sheet][animTarget][0];
				if (frameId >= spriteData[sheet].length / 9) {
					frameId -= spriteData[sheet].length / 9;
				}
				nextWidth -= spriteData[sheet][2 + frameId * 9];
				nextHeight -= spriteData[sheet][4 + frameId * 9];
				
				newPosX = posX + nextWidth / 2;
				newPosY = posY - nextHeight / 2;
			}
			
			// no animation change
			else {
				// Only a push: sequence and step stay as they are.
				animTarget = animIndex;
				newFrame = animStep;
			}
			
			// apply push
			if (pushDir >= 0) {
				// The push distance is the last hit capped at 5: a hit of 3 pushes 3 pixels, a hit
				// of 8 pushes 5.
				int pushSpeed = Math.min(lastHit, 5);
				switch (pushDir) {
				case 0:
					newPosX -= pushSpeed;			
					break;
				case 1:
					newPosY -= pushSpeed;			
					break;
				case 2:
					newPosX += pushSpeed;	
					break;
				case 3:
					newPosY += pushSpeed;			
					break;
				}
				pushDir = -1;
			}
			
			// The box of the frame about to be shown decides whether the move fits.
			int frameId = animSequences[sheet][animTarget][newFrame * 3];
			if (frameId >= spriteData[sheet].length / 9) {
				frameId -= spriteData[sheet].length / 9;
			}
			int newWidth = spriteData[sheet][2 + frameId * 9];
			int newHeight = spriteData[sheet][4 + frameId * 9];
			// tryMoveTo already stores position and size on success; only the animation state and
			// depth are set here.
			if (tryMoveTo(newPosX, newPosY, newWidth, newHeight, false)) {
				animIndex = animTarget;
				animStep = newFrame;
				depth = spriteData[sheet][5 + frameId * 9];
				
				// spawn wall pieces in steps of 3
				if (type == 3 && !GameCanvas.flatWorld && posX % 3 == 0) {
					// A type 3 unit drops a column of two wall pieces, 14 apart, every time posX
					// is a multiple of 3. Facing left, the column goes at posX + 5 rounded down to
					// a multiple of 3 (posX 30 gives 33); otherwise at posX + 37 rounded down.
					int edgeX;
					if (animIndex % 4 == 0) {
						edgeX = posX + 3 + 3 - 1;
					} else {
						edgeX = posX + 37;
					}
					int pieceX = edgeX - edgeX % 3;
					Entity effect = new Entity();
					effect.spawnEffect(pieceX, posY, 24);
					GameCanvas.addSprite(effect, 0);	
					
					effect = new Entity();
					effect.spawnEffect(pieceX, posY - 14, 24);
					GameCanvas.addSprite(effect, 0);
				}
			} else if (health <= 0) {
				// Dying units move and change frames even where the space is blocked.
				animIndex = animTarget;
				animStep = newFrame;
				posX = newPosX;
				posY = newPosY;
				width = spriteData[sheet][2 + frameId * 9];
				height = spriteData[sheet][4 + frameId * 9];
				depth = spriteData[sheet][5 + frameId * 9];
			} else {
				// on collision play the sequence backwards
				if (animIndex == animTarget) {	
					// A blocked group 16 or 20 sequence swaps to its partner at the mirrored step,
					// so the animation plays backwards; with 5 steps, step 1 becomes step 3.
					if (animIndex - animIndex % 4 == 20) {
						animIndex = 16 + animIndex % 4;
						animStep = animSequences[sheet][animIndex].length / 3 - animStep - 1;
					} else if (animIndex - animIndex % 4 == 16) {		
						animIndex = 20 + animIndex % 4;
						animStep = animSequences[sheet][animIndex].length / 3 - animStep - 1;
					}
				}
			}
		}
		
		// attack action
		if (doAttack) {
			// The cooldown is checked again here because walking units can reach this point
			// without the check above.
			int fireCooldown = Entity.weaponCooldown[weaponSlot];
			if (type != 0) {
				fireCooldown *= (Entity.cooldownScale / 100);
			}
			if (fireTimer < 0 || fireTimer > fireCooldown) {
				
				// get target slot position
				int[] targetSlot = getTargetSlot(animIndex, animStep);

				// Frames whose direction entry is negative have no muzzle point and cannot fire.
				if (targetSlot != null) {
					int savedWeapon = weaponSlot;
					if (this == player) {
						
						// heavy fire uses slot 1
						if (fireSpecial) {
							// Heavy fire uses slot 1 just for this shot; savedWeapon puts the
							// normal slot back afterwards.
							weaponSlot = 1;
						}
						
						// out of ammo
						if (weaponSlot != 2 
								&& ammo[weaponSlot] == 0) {
							weaponSlot = savedWeapon;
							// Returning here also ends think for this frame.
							return;
						}
						
						// consume ammo
						ammo[weaponSlot]--;
					}
	
					// fire the shot
					fireTimer = 0;
					performAttack(targetSlot, false);
					markNearbyAlerted(targetSlot[0], targetSlot[1]);
					// Type 5 fires a second shot 26 pixels to the right of the first.
					if (type == 5) {
						targetSlot[0] += 26;
						performAttack(targetSlot, false);
					}
					weaponSlot = savedWeapon;
								
					// correct weapon slot for next shot
					if (this == player && weaponSlot != 2
							&& ammo[weaponSlot] <= 0) {
						 // After a weapon runs dry, the highest slot from 5 down to 3 that still
						 // has ammo is chosen, else slot 2: with ammo[3] = 4 and slots 4 and 5
						 // empty, slot 3 is chosen.
						 weaponSlot = 5;
						 while (weaponSlot > 2
								 && ammo[weaponSlot] <= 0) {
							 weaponSlot--;
						 }
					}
				}
			}
		}
	}
	
	/**
	 * Returns {x, y, z, direction} of the muzzle for a step, taken from the frame's fields 6 to 9,
	 * or null if the direction is negative.
	 */
	private final int[] getTargetSlot(int sequence, int frame) {
		
		// frames past the sprite count are mirrored
		int frameId = animSequences[sheet][sequence][frame * 3];
		int targetX, targetY, targetZ;
		int dir;
		if (frameId >= spriteData[sheet].length / 9) {
			frameId -= spriteData[sheet].length / 9;
			// A mirrored frame takes its x offset from the right edge and swaps left and right.
			// Width 20 with offset 3 gives posX + 16, and direction 0 becomes 2.
			targetX = posX + width - 1 - spriteData[sheet][6 + frameId * 9];
			dir = spriteData[sheet][9 + frameId * 9];
			if (dir == 0)
				dir = 2;
			else if (dir == 2)
				dir = 0;
		} else {
			targetX = posX + spriteData[sheet][6 + frameId * 9];
			dir = spriteData[sheet][9 + frameId * 9];
		}
		// The y offset is measured up from the foot point; z is the shot's height above the
		// ground.
		targetY = posY - spriteData[sheet][8 + frameId * 9];
		targetZ = spriteData[sheet][7 + frameId * 9];
		int[] targetSlot = new int[]{targetX, targetY, targetZ, dir};
				
		return (dir >= 0 ? targetSlot : null);
	}
	
	/**
	 * Called once the death animation has finished, or at once when the sheet has none.
	 */
	private final void onDeath() {
		
		// corpse
		if (corpseTypes[type] >= 0) {
			removed = true;

			Entity corpse = new Entity();
			corpse.spawnEffect(posX, posY, corpseTypes[type]);
			corpse.posX += (width - corpse.width) / 2;
			corpse.posY -= (height - corpse.height) / 2;
			GameCanvas.addSprite(corpse, 0);
		}
		
		// drop item and count the kill
		if (this != GameCanvas.player) {
			removed = true;

			// drop items
			Entity item = new Entity();
			int newEffect = -1;
			// The drop depends on the dead unit's weapon: slot 1 gives 31, slots 3 to 5 give 32 to
			// 34 if the player holds under 20 of that ammo or mode is 0. Otherwise in mode 1 an
			// enemy drops 37 when the player has full armor and health, else armor (29) if armor
			// is not above health, else health (30).
			if (weaponSlot == 1) {
				newEffect = 31;
			} else if (weaponSlot >= 3
					&& (player.ammo[weaponSlot] < 20 || GameCanvas.mode == 0)) {
				newEffect = 32 + weaponSlot - 3;
			} else if (GameCanvas.mode == 1) {
				if (Entity.isEnemyType(type)
						&& player.armor == 10
						&& player.health == Entity.maxHealth[player.type]) {
					newEffect = 37;
				} else if (player.armor <= player.health) {
					newEffect = 29;
				} else {
					newEffect = 30;
				}
			}
			// Types 5 and 6 never drop items.
			if (newEffect >= 0 && type != 6 && type != 5) {
				item.spawnEffect(posX, posY, newEffect);
				// update() here sets the item's first frame; lifeTimer 7 then keeps it hidden and
				// out of reach for 7 updates.
				item.update();
				item.posX += (width - item.width) / 2;
				item.posY -= (height - item.height) / 2;
				item.lifeTimer = 7;
				GameCanvas.addSprite(item, 1);
			}
			
			// update score
			if (GameCanvas.statDeltas[type] > 0) {
				GameCanvas.stats[type]++;
				GameCanvas.addScore(GameCanvas.statDeltas[type] * GameCanvas.difficulty);
			} else {
				GameCanvas.stats[type]--;
			}
				
		} else if (GameCanvas.endTimer < 0) {
			// The player's death starts endTimer only if it has not started already.
			GameCanvas.endTimer = 0;
		}
		
		// stop sound 4
		if (type == 3) {
			// Stops the sound that chooseDirection resumes while type 3 moves sideways.
			GameCanvas.stopSound(4);
		}
		
		// type 6 ends the game
		if (type == 6) {
			GameCanvas.stopSound(6);	
			GameCanvas.endTimer = 0;
			GameCanvas.gameOver = true;
		}
	}
	
	/**
	 * Explosion hit on every entity in groups 3 and up whose box edge lies within distance of this
	 * point. Vertical gaps are scaled by 91/56. With distance 10, a box 6 pixels away sideways and
	 * level in y gives 36 < 100 and is hit. The damage replaces any queued damage rather than
	 * adding to it, and effects are pushed away from the centre.
	 */
	private final void damageNearby(int distance) {
		int distance2 = distance * distance;
		markNearbyAlerted(posX, posY);
		for (int c = entityGroups.length - 1; c >= 3; c--) {
			if (entityGroups[c] == null)
				continue;
			for (int i = 0; i < entityGroups[c].length; i++) {
				if (entityGroups[c][i] == null)
					break;
				
				// distance from the box edge
				Entity entity = entityGroups[c][i];
				int x = Math.max(0, Math.abs(entity.posX + entity.width / 2 - posX) - entity.width / 2);
				int y = expandCoord(Math.max(0, Math.abs(entity.posY - entity.height / 2 - posY) - entity.height / 2));
				if (x * x + y * y < distance2) {
					entity.pendingDamage = weaponDamage[1];
					if (entity.kind == 1) {
						if (entity.posX + entity.width / 2 > posX) {
							entity.pushDir = 2;
						} else {
							entity.pushDir = 0;
						}
					}		
				}
			}
		}
	}
	
	/** Scales a length by 56/91 */
	private static final int compressCoord(int value) {
		// Integer scaling truncates: 91 gives 56, 10 gives 6.
		return value * 56 / 91;
	}
	
	/** Scales a length by 91/56 */
	private static final int expandCoord(int value) {
		return value * 91 / 56;
	}
	
	/**
	 * Finds the nearest entity in groups 3 and up along the shot direction; with checkOnly true it
	 * only returns it. Otherwise it damages that unit, adds the visible shot, alerts enemies at
	 * the end point and plays a sound. Each hit shrinks damageRange to the gap to that entity, so
	 * a later entity counts only if it is closer.
	 */
	private final Entity performAttack(int[] targetSlot, boolean checkOnly) {
		int damageRange = Entity.weaponRange[weaponSlot];
		
		Entity hitEntity = null;
		
		int x = targetSlot[0];
		int y = targetSlot[1];
		int z = targetSlot[2];
		int dir = targetSlot[3];
		// Up and down shots reach 56/91 as far.
		if (dir % 2 == 1)
			damageRange = compressCoord(damageRange);
		
		// by finding target
		int marginX = 5;
		if (weaponSlot == 1)
			marginX = meleeRange;
		// The band around the shot line is 5 pixels wide, 10 for slot 1, with the vertical band
		// scaled (5 gives 3, 10 gives 6).
		int marginY = compressCoord(marginX);
		for (int c = entityGroups.length - 1; c >= 3; c--) {
			if (entityGroups[c] == null)
				continue;
			
			// no margin for group 3
			if (c == 3 && weaponSlot != 1) {
				marginX = 0;
				marginY = 0;
			}
			for (int i = 0; i < entityGroups[c].length; i++) {
				if (entityGroups[c][i] == null)
					break;
				
				Entity entity = entityGroups[c][i];
				if (entity == this)
					continue;
				// Slot 1 ignores effects once it already has a unit as its target.
				if (weaponSlot == 1 && entity.kind == 1 && 
						hitEntity != null && hitEntity.kind != 1)
					continue;
				
				// damage target
				switch (dir) {
				case 0:
					// Leftward: the target must straddle the shot's y band and overlap [x - range,
					// x]. With x 100, range 80 and a box from 50 to 70, the target is hit and the
					// range becomes 30.
					if (y <= entity.posY - entity.height - marginY
							|| y > entity.posY + marginY
							|| x - damageRange >= entity.posX + entity.width
							|| x < entity.posX)
						break;
					damageRange = x - (entity.posX + entity.width );
					hitEntity = entity;
					break;
				case 1:
					if (y < entity.posY- entity.height
							|| y - damageRange >= entity.posY
							|| x < entity.posX - marginX
							|| x >= entity.posX + entity.width + marginX)
						break;
					damageRange = y - entity.posY;
					hitEntity = entity;
					break;
				case 2:					
					if (y <= entity.posY- entity.height - marginY
							|| y > entity.posY + marginY
							|| x + damageRange <= entity.posX
							|| x > entity.posX + entity.width)
						break;
					damageRange = entity.posX - x;
					hitEntity = entity;
					break;
				case 3:
					if (y > entity.posY
							|| y + damageRange <= entity.posY- entity.height
							|| x < entity.posX - marginX
							|| x >= entity.posX + entity.width + marginX)
						break;
					damageRange = entity.posY- entity.height - y;
					hitEntity = entity;
					break;
				}
			}
		}
		
		// don't actually attack (for target checking only)
		if (checkOnly)
			return hitEntity;
		// A target overlapping the muzzle gives a negative gap, which is clamped to 0.
		if (damageRange < 0)
			damageRange = 0;
		
		// minimum range for the player's slot 1
		if (type == 0 && weaponSlot == 1 && damageRange < 20)
			damageRange = 20;

		// x2, y2 is the end point of the shot, damageRange away along the direction.
		int x2 = x;
		int y2 = y;
		int z2 = z;
		switch (dir) {
		case 0:
			x2 -= damageRange;
			break;
		case 1:
			y2 -= damageRange;
			break;
		case 2:
			x2 += damageRange;
			break;
		case 3:
			y2 += damageRange;
			break;
		}
		
		// damage the hit unit and show an impact
		if (hitEntity != null && weaponSlot != 1) {
			// Slot 1 does no direct damage; its harm comes from the explosion of its falling
			// projectile. Only units take damage and a push here, while effects just show the
			// impact, whose height is capped at the target's depth.
			if (z2 > hitEntity.depth)
				z2 = hitEntity.depth;
			if (hitEntity.kind == 0) {
				hitEntity.pendingDamage += Entity.weaponDamage[weaponSlot];
				hitEntity.pushDir = dir;
			}
			Entity impact = new Entity();
			impact.spawnProjectile(x2, y2, z2, 3);
			impact.anchor = Graphics.HCENTER | Graphics.VCENTER;
			GameCanvas.addSprite(impact, 2);
		}
				
		Entity proj = new Entity();
		if (weaponSlot == 2) {				
			int shotAnchor = 0;
			int shotFlip = 0;
			int shotType = 0;
			// The slot 2 shot sprite is anchored at its muzzle end: type 0 for both horizontal
			// directions (flipped to the right), 1 up, 2 down.
			switch (dir) {
			case 0:
				shotType = 0;
				shotAnchor = Graphics.RIGHT | Graphics.VCENTER;
				break;
			case 1:
				shotType = 1;
				shotAnchor = Graphics.BOTTOM | Graphics.HCENTER;
				break;
			case 2:
				shotType = 0;
				shotAnchor = Graphics.LEFT | Graphics.VCENTER;
				shotFlip = 1;
				break;
			case 3:
				shotType = 2;
				shotAnchor = Graphics.TOP | Graphics.HCENTER;
				break;
			}
			proj.spawnProjectile(x, y, z, shotType);
			proj.anchor = shotAnchor;
			proj.flip = shotFlip;							
		} else if (weaponSlot == 1) {
			proj.spawnProjectile(x, y, z, 5);
			proj.anchor = Graphics.BOTTOM | Graphics.HCENTER;
			// advanceAnimation lifts this projectile and drops it on this point.
			proj.waypoints = new int[]{ x2, y2 };
		} else {
			int beamColor;
			if (weaponSlot == 3) {
				beamColor = 0x0000AAFF;
			} else if (weaponSlot == 4) {
				beamColor = 0x00FF0000;
			} else {
				beamColor = 0x00FF00FF;
			}
			// Swaps the ends so the beam starts at the lower point.
			if (y < y2) {
				int y3 = y2; y2 = y; y = y3;
				int z3 = z2; z2 = z; z = z3;
				int x3 = x2; x2 = x; x = x3;
			}
			proj.spawnProjectile(x, y, z, 20);
			proj.color = beamColor;
			proj.width = x2 - x;
			// Stores the screen-height difference: draw goes from y - z to y - z - depth, which
			// equals y2 - z2, so the line ends at the far point.
			proj.depth = z2 - y2 - (z - y);
		}
		GameCanvas.addSprite(proj, 2);

		markNearbyAlerted(x2, y2);
		
		int sfx = -1;
		
		// play sound
		switch (weaponSlot) {
		case 2:
			sfx = 1;
			break;
		case 3:
			sfx = 2;
			break;
		case 4:
		case 5:
			sfx = 3;
			break;
		}
		if (sfx >= 0)
			GameCanvas.playSound(sfx);

		return hitEntity;
	}

	/** Try to move to a position return false if the position can't be reached */
	public final boolean tryMoveTo(int newPosX, int newPosY,
			int newWidth, int newHeight, boolean checkOnly) {
		
		// free flight mode
		if (type == 6 && kind == 0) {
			// Type 6 units ignore world bounds and every obstacle.
			posX = newPosX;
			posY = newPosY;
			width = newWidth;
			height = newHeight;
			
			return true;
		}
		
		// Up to 19 entities closer than 15 pixels are remembered for the final overlap test.
		Entity[] blockingEntities = new Entity[20];
		
		// doubled center positions
		int centerX = newPosX * 2 + newWidth;
		int centerY = newPosY * 2 - newHeight;
		int blockingCount = 0;
		
		// boundary check
		int resolveDepth = 0;
		if (newPosX < 0) {

			if (checkOnly)
				return false;
			resolveDepth++;
			newPosX = 0;
		}
		if (newPosX + newWidth > GameCanvas.worldWidth) {

			if (checkOnly)
				return false;
			resolveDepth++;
			newPosX = GameCanvas.worldWidth - newWidth;
		}
		// top
		if (newPosY - newHeight + 1 < 15) {

			if (checkOnly)
				return false;
			resolveDepth++;
			newPosY = 15 + newHeight - 1;
		}
		// ground
		int groundLevel = GameCanvas.worldHeight;
		// The player's ground line follows the view instead of the world height.
		if (this == Entity.player)
			groundLevel = GameCanvas.viewY + GameCanvas.groundMargin;
		if (newPosY >= groundLevel) {

			if (checkOnly)
				return false;
			resolveDepth++;
			newPosY = groundLevel - 1;
		}
		
		// entity collision
		for (int c = Entity.entityGroups.length - 1; c >= 3; c--) {
			if (entityGroups[c] == null)
				continue;

			for (int i = 0; i < entityGroups[c].length; i++) { 
				if (entityGroups[c][i] == null)
					break;
				Entity obst = entityGroups[c][i];
				// Skips itself and flying type 6 units; a type 3 probe also ignores player-side
				// units, which it runs into and damages instead.
				if (obst == this
						|| (obst.type == 6
								&& obst.kind == 0)
						|| (checkOnly
								&& kind == 0 && type == 3
								&& obst.kind == 0 && obst.type < 2))
					continue;
				
				// collision
				int solidDistance = Math.max(Math.abs(centerX - obst.posX * 2 - obst.width) - newWidth - obst.width,
						Math.abs(centerY - obst.posY * 2 + obst.height) - newHeight - obst.height);
				if (solidDistance < 30 && blockingCount < blockingEntities.length - 1) {
					blockingEntities[blockingCount] = entityGroups[c][i];
					blockingCount++;
					if (solidDistance < 0) {
						
						// can't move on collision
						if (checkOnly)
							return false;
						
						// damage obstacle
						if (kind == 0
								&& type == 3 && obst.kind == 0
								&& obst.type < 2) {
							// Each blocked move of a type 3 into a player-side unit queues 5
							// damage on it.
							obst.pendingDamage += 5;
						}
						
						// resolve collision
						if (resolveDepth > 1)
							return false;
						int colDX = centerX - obst.posX * 2 - obst.width;
						int colDY = centerY - obst.posY * 2 + obst.height;
						// Pushes out along the axis with the larger separation, to the touching
						// edge of the obstacle.
						if (Math.abs(colDX) - newWidth - obst.width >= Math.abs(colDY) - newHeight 
								- obst.height) {
							
							// horizontal
							if (colDX <= 0) {
								newPosX = obst.posX - newWidth;
							} else {
								newPosX = obst.posX + obst.width;
							}
							centerX = newPosX * 2 + newWidth;
						} else {
							
							// vertical
							if (colDY <= 0) {
								// colDY <= 0 means this box is above the obstacle, so its foot
								// goes to the obstacle's top; otherwise its top goes to the
								// obstacle's foot.
								newPosY = obst.posY - obst.height;
							} else {
								newPosY = obst.posY + newHeight;
							}
							centerY = newPosY * 2 - newHeight;
						}
					}
				}
			}
		}

		// if only checking collision
		if (checkOnly)
			return true;
		
		// adjust position if near or outside bounds
		if (resolveDepth > 0) {
			
			// only adjust position if we can
			if (newPosX < 0 || newPosX + newWidth > GameCanvas.worldWidth
					|| newPosY - newHeight + 1 < 0 || newPosY >= groundLevel) {
				return false;
			}
				
			// make sure new position doesn't hit any object
			for (int i = 0; i < blockingEntities.length; i++) {
				if (blockingEntities[i] == null)
					break;
				Entity closestObst = blockingEntities[i];
				int solidDistance = Math.max(Math.abs(centerX - closestObst.posX * 2 - closestObst.width) - newWidth
								- closestObst.width, Math.abs(centerY - closestObst.posY * 2
								+ closestObst.height)
								- newHeight
								- closestObst.height);
				if (solidDistance < 0)
					return false;
			}
		}
		
		posX = newPosX;
		posY = newPosY;
		width = newWidth;
		height = newHeight;
		
		// the player collects touched items
		if (entityGroups[1] != null) {
			for (int i = 0; i < entityGroups[1].length; i++) {
				if (entityGroups[1][i] == null)
					break;
				
				// collision
				Entity item = entityGroups[1][i];
				
				if (item == this)
					continue;
				int solidDistance = Math.max(Math.abs(centerX - item.posX * 2 - item.width) - newWidth - item.width,
						Math.abs(centerY - item.posY * 2 + item.height) - newHeight - item.height);
				if (solidDistance < 0 && this == Entity.player) {
					item.applyInteraction(this);
				}
			}
		}

		return true;
	}
	
	/** This entity gets directly collected by the other entity */
	private final void applyInteraction(Entity entity) {
		// The item is taken by default; pickups the collector cannot use set removed back to false
		// and stay. Any type not listed is still taken.
		if (entity.health <= 0 || lifeTimer > 0)
			return;
		removed = true;
		int newWeapon = -1;
		switch (type) {
		case 28:
		case 29:
			// Types 28 and 29 refill armor to 10 and type 30 refills health, each only if it is
			// below the maximum.
			if (entity.armor < 10) {
				entity.armor = 10;
				GameCanvas.playerHurt = true;
			} else {
				removed = false;
			}
			break;
		case 30:
			if (entity.health < Entity.maxHealth[entity.type]) {
				entity.health = Entity.maxHealth[entity.type];
				GameCanvas.healthChanged = true;
			} else {
				removed = false;
			}
			break;
		case 31:
			newWeapon = 1;
			break;
		case 32:
			newWeapon = 3;
			break;
		case 33:
			newWeapon = 4;
			break;
		case 34:
			newWeapon = 5;
			break;
		case 36:
		case 37:
			// Types 36 and 37 add 100 * difficulty to both bonusTime and score.
			GameCanvas.bonusTime += 100 * GameCanvas.difficulty;
			GameCanvas.addScore(100 * GameCanvas.difficulty);
			removed = true;
			break;
		}
		
		// sound effect
		if (removed) {
			GameCanvas.playSound(0);
		}
		
		// give weapon
		if (newWeapon >= 0) {
			// A higher slot is selected only if the player had no ammo for it; other collectors
			// switch whenever it is higher.
			if (newWeapon > entity.weaponSlot
					&& (entity != player || entity.ammo[newWeapon] == 0)) { 
				entity.weaponSlot = newWeapon;
			}
			if (entity.ammo != null) {
				// Ammo rises by powerGain * (2 + upgrades[2]) / 2, capped at 25 * (2 +
				// upgrades[2]) / 2. With upgrades[2] = 1, slot 3 gains 22, capped at 37.
				entity.ammo[newWeapon] = Math.min(entity.ammo[newWeapon] + 
						Entity.powerGain[newWeapon] * (2 + GameCanvas.upgrades[2]) / 2,
						25 * (2 + GameCanvas.upgrades[2]) / 2);
			}
		}
	}
		
	private final Entity findNearestTarget() {
		
		// in mode 1 every unit targets the player
		if (GameCanvas.mode == 1) {
			// In mode 1 every unit targets the player while it is alive, whatever its distance.
			return (player.health > 0 ? player : null);
		}
		Entity[] entities;
		if (Entity.isEnemyType(type)) {
			// Enemies look in group 4, player-side units in group 5.
			entities = Entity.entityGroups[ 4 ];
		} else {
			entities = Entity.entityGroups[ 5 ];
		}
		int maxLockDistance = 100;
		if (alerted)
			maxLockDistance = 180;
		int minDist2 = maxLockDistance * maxLockDistance;	// distance squared
		int centerX = posX + width / 2;
		int centerY = posY - height / 2;
		Entity nearestTarget = null;
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] == null)
				break;
			if (entities[i].health > 0) {	// alive
				int diffX = entities[i].posX + entities[i].width / 2
						- centerX;
				int diffY = expandCoord(entities[i].posY - entities[i].height
						/ 2 - centerY);
				// Targets in sequence groups 6 and 7 count their squared distance four times
				// unless this unit is alerted, which halves the range. At 60 pixels, 3600 * 4 =
				// 14400 exceeds 10000 and is ignored; at 40 the target is taken.
				int weightX = 1;
				if ((entities[i].animIndex / 4 == 6
						|| entities[i].animIndex / 4 == 7) && !alerted)
					weightX = 4;
				if ((diffX * diffX + diffY * diffY) * weightX < minDist2) {
					nearestTarget = entities[i];
					// The stored best is the unweighted distance, so later candidates compare
					// against the real distance.
					minDist2 = (diffX * diffX + diffY * diffY);
				}
			}
		}
		return nearestTarget;
	}
	
	/** Alert all enemies in range */
	private static final void markNearbyAlerted(int x, int y) {
		if (GameCanvas.mode == 1)
			return;
		for (int c = 5; c >= 4; c--) {	// enemies only
			if (Entity.entityGroups[c] == null)
				continue;
			for (int i = 0; i < Entity.entityGroups[c].length; i++) { 
				if (Entity.entityGroups[c][i] == null)
					break;				
				Entity enemy = Entity.entityGroups[c][i];
				int diffX = Math.abs(enemy.posX + enemy.width / 2 - x);
				int diffY = Entity.expandCoord(Math.abs(enemy.posY - enemy.height / 2 - y));
				
				// Uses x plus scaled y, not a circle, and skips all of it in mode 1.
				if (diffX + diffY < 100) {
					enemy.alerted = true;
				}
			}
		}
	}
	
	/**
	 * Returns {facing or -1, attack 0 or 1} for AI units.
	 */
	private final int[] chooseDirection() {
		int dir = -1;
		int dstX = -100, dstY = 0;
		boolean attack = false;
		
		// type 5 attacks during one third of a 75-frame cycle
		if (type == 5) {
			// Type 5 never moves and attacks while frame / 25 % 3 is 1, i.e. frames 25 to 49 of
			// every 75.
			int frame = GameCanvas.frame / 25 % 3;
			if (frame != 1)
				frame = 0;
			return new int[] { -1, frame };
		}
		
		// type 6 flies back and forth
		else if (type == 6) {
			int topY;
			// Type 6 keeps flying the way it faces while the player's centre is ahead of its own.
			// Once it has passed, it hovers for 8 calls, then dives downward until its top passes
			// the ground line.
			if (animIndex % 4 == 0 && player.posX + player.width / 2 < posX + width / 2 + 1
					&& waitTicks == 8) {
				dir = 0;
			} else if (animIndex % 4 == 2 && player.posX + player.width / 2 > posX + width / 2 - 1 
					&& waitTicks == 8) {
				dir = 2;
			} else if (waitTicks <= 0) {
				dir = 3;
			} else {
				waitTicks--;
			}
			
			// re-enter from a side once below the view
			topY = posY - height - depth - altitude;
			// It then reappears at viewY + 10, off the left edge heading right if the player's
			// centre is left of x 64, else at x 168 heading left.
			if (topY > GameCanvas.viewY + GameCanvas.groundMargin) {
				posY = GameCanvas.viewY + 10;
				if (player.posX + player.width / 2 < 64) {
					posX = -40 - width;
					dir = 2;
					waitTicks = 8;
				} else {
					posX = 168;
					dir = 0;
					waitTicks = 8;
				}
			}
			GameCanvas.resumeSound(6);
			
			return new int[] { dir, 1 };
		}
		
		// follow waypoints unless a target is found
		if (waypoints != null) {
			// Without waypoints dstX stays -100, and a negative dstX means no movement.
			dstX = waypoints[waypointIndex * 2];
			dstY = waypoints[waypointIndex * 2 + 1];
		}
		Entity nearestTarget = findNearestTarget();
		if (nearestTarget != null) {
			int[] targetSlot = getTargetSlot(animIndex, animStep);
			Entity hitEntity = null;
			if (targetSlot != null) {
				hitEntity = performAttack(targetSlot, true);
			}
			// Attacks only if the muzzle probe hits a living unit of the other side.
			if (targetSlot != null && hitEntity != null && hitEntity.kind == 0
					&& Entity.isEnemyType(type) != Entity.isEnemyType(hitEntity.type)
					&& hitEntity.health > 0) {
				attack = true;
			}
			dstX = nearestTarget.posX + nearestTarget.width / 2;
			dstY = nearestTarget.posY - nearestTarget.height / 2;
		}
						
		// chase them down if not attacking
		int deltaX = dstX - posX - width / 2;
		// Both deltas are taken to this unit's centre, not its foot point.
		int deltaY = dstY - posY + height / 2;
		
		if (dstX >= 0 && !attack) {
			
			// ignore small steps
			if (Math.abs(deltaX) < 3)
				deltaX = 0;
			if (Math.abs(deltaY) < 3)
				deltaY = 0;
			
			int[][] directions = {
					// left, up, right, down
					{ -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 }
			};
			
			// try the direction facing to
			int currentDir = (animIndex % 4);
			
			// candidate directions in order of preference
			int[] sortedDirections = new int[4];
			int newDirs = 0;
			// The order is: current facing if it closes the gap, then turning toward the target
			// (for types 3 and up, any facing that closes it). Types below 3 add sideways facings,
			// then the current one as fallback, then turns away. Facing left with deltas -20, -10
			// gives [0, 1, 3].
			if (currentDir < animSequences[type].length
					&& (deltaX * directions[currentDir][0] 
					+ deltaY * directions[currentDir][1]) > 0
					&& animSequences[type][currentDir] != null) {
				sortedDirections[newDirs] = currentDir;
				newDirs++;
			}
			// then perpendicular directions towards the target
			for (int i = 0; i < 4; i++) {
				if (i < animSequences[type].length
						&& (i != currentDir && i % 2 != currentDir % 2 || type >= 3)
						&& (deltaX * directions[i][0] 
								+ deltaY * directions[i][1]) > 0
								&& animSequences[type][i] != null) {
					sortedDirections[newDirs] = i;
					newDirs++;
				}
			}
			
			if (type < 3) {
					
				// directions across the target axis
				for (int i = 0; i < 4; i++) {
					if (i < animSequences[type].length
							&& (i == currentDir || i % 2 != currentDir % 2)
							&& (deltaX * directions[i][0] 
									+ deltaY * directions[i][1]) == 0
									&& animSequences[type][i] != null) {
						sortedDirections[newDirs] = i;
						newDirs++;
					}
				}
				
				// keep the current direction as a fallback
				int j = 0;
				while (j < newDirs && sortedDirections[j] != currentDir) {
					j++;
				}
				if (j >= newDirs) {
					sortedDirections[newDirs] = currentDir;
					newDirs++;
				}
				
				// directions leading away come last
				for (int i = 0; i < 4; i++) {
					if (i < animSequences[type].length
							&& i % 2 != currentDir % 2
							&& (deltaX * directions[i][0] 
									+ deltaY * directions[i][1]) < 0
									&& animSequences[type][i] != null) {
						sortedDirections[newDirs] = i;
						newDirs++;
					}
				}
			}
			
			// first direction that is free; turning needs more room
			int j = 0;
			// Keeping the facing needs 1 free pixel, turning needs 5 free pixels in the new
			// direction.
			for (; j < newDirs; j++) {
				if ((sortedDirections[j] == currentDir
						&& tryMoveTo(
								posX + directions[sortedDirections[j]][0],
								posY + directions[sortedDirections[j]][1],
								width, height, true)) || 
								(sortedDirections[j] != currentDir
								&& tryMoveTo(
										posX + 5 * directions[sortedDirections[j]][0],
										posY + 5 * directions[sortedDirections[j]][1],
										width, height, true))) {
					break;
				}
			}
			
			// No facing is chosen if nothing is free or the target has been reached.
			if (j < newDirs && (deltaX != 0 || deltaY != 0)) {
				dir = sortedDirections[j];
			} else {
				dir = -1;
			}
			
			// wait at a waypoint
			if (deltaX == 0 && deltaY == 0 && nearestTarget == null && waypoints != null) {
				// At a waypoint with no target the unit stops for 50 calls, then moves to the next
				// pair, wrapping: with 3 pairs, index 2 goes to 0.
				if (waitTicks <= 0) {
					dir = -1;
					waitTicks = 50;
				} else {
					waitTicks--;
					
					// next waypoint
					if (waitTicks <= 0) {
						waypointIndex = (waypointIndex + 1) % (waypoints.length / 2);
					}
				}
			}
		}
		
		// sound 4 while type 3 moves sideways
		if (type == 3) {
			if (dir == 0 || dir == 2) {
				GameCanvas.resumeSound(4);
			}
		}
		
		return new int[] { dir, (attack ? 1 : 0) };
	}
	
	/** Projectile movement and explosion stages. */
	private final void advanceAnimation() {
		
		// Explosion stages 7, 8 and 9 each last one tick before removal; other types besides 5 and
		// 6 are left to update.
		if (type != 5 && type != 6) {
			
			// explosion stages
			if (type == 7) {
				type = 8;
			} else if (type == 8) {
				type = 9;
			} else if (type == 9) {
				removed = true;
			}
		} else {
			int dstX = waypoints[ waypointIndex * 2 ];
			int dstY = waypoints[ waypointIndex * 2 + 1 ];	
			if (type == 5) {
				
				// rise, then drop onto the target
				if (altitude > GameCanvas.groundMargin) {
					posX = dstX;
					posY = dstY;
					type = 6;
				} else {
					altitude += 15;
				}
			} else {
				// Type 6 falls 15 per tick; on reaching the ground it turns into explosion stage 7
				// and leaves effect 12 centred below it.
				if (altitude <= 0) {
					type = 7;
					anchor = Graphics.HCENTER | Graphics.VCENTER;
					altitude = 10;
					Entity effect = new Entity();
					effect.spawnEffect(posX, posY, 12);
					effect.posX -= effect.width / 2;
					effect.posY += effect.height / 2;
					GameCanvas.addSprite(effect, 0);
				}
				altitude = (altitude - 15 >= 0 ? altitude - 15 : 0);
			}
		}
		
		// explosion damage
		if (type >= 7 && type <= 8) {
			// Stages 7 and 8 each deal one round of area damage, radius half the stage's image
			// width.
			damageNearby(imageRefs[ type ][ 0 ] / 2);
		}
	}
	
	/** set next command by this player */
	public final void setCommand( int command ) {
		// Writes the shared static field, so the command applies to whichever unit is
		// GameCanvas.player.
		sPendingCommand = command;
	}
	
	/** clear next command, so the player won't act */
	public final void clearCommand() {
		sPendingCommand = 0;
	}
	
	public static final void drawFrame(Graphics g, int type, int posX, int posY, int anchor, int flags) {

		// draw the frame without scroll
		if (flags == 0) {
			// Projectile images come from getSprite with 1 and the type's two imageRefs values; a
			// non-zero flags value draws the image mirrored through the Nokia DirectGraphics
			// extension.
			g.drawImage(GameCanvas.getSprite(1,
					type, Entity.imageRefs[type][0],
					Entity.imageRefs[type][1]), posX, posY, anchor);
		} else {
			// horizontal flip
			DirectUtils.getDirectGraphics(g).drawImage(
					GameCanvas.getSprite(1, type, Entity.imageRefs[type][0],
							Entity.imageRefs[type][1]), posX, posY, anchor,
							DirectGraphics.FLIP_HORIZONTAL);
		}
	}
	
	public final void draw(Graphics g) {
		if (kind == 0) {

			// draw with normal palette
			drawSprite(g, sheet, animSequences[sheet][animIndex][animStep * 3],
					posX - GameCanvas.viewX, posY - GameCanvas.viewY, Graphics.BOTTOM | Graphics.LEFT);
		} else if (kind == 1) {
			if (lifeTimer > 0)
				return;
			Image img = GameCanvas.getSprite(
					Entity.effectDefs[type][0],
					Entity.effectDefs[type][1],
					Entity.effectDefs[type][2],
					Entity.effectDefs[type][3]);
			// Items (28 and above) use view coordinates; lower effects are placed against the
			// scrolling map image.
			if (this.type >= 28) {
				
				// draw item at position
				g.drawImage(img, posX - GameCanvas.viewX, posY - GameCanvas.viewY,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				// A low effect is drawn where its top lies above the map's bottom edge in scroll
				// space, and drawn again one map height up when its foot is past that edge; one
				// straddling the edge is drawn twice.
				if (GameCanvas.scrollY
						+ GameCanvas.mapImage.getHeight()
						- GameCanvas.scrollOffset 
						> posY - Entity.effectDefs[type][3]) {
					g.drawImage(img, posX, posY - GameCanvas.scrollY
							+ GameCanvas.scrollOffset, Graphics.BOTTOM
							| Graphics.LEFT);
				}
				
				// draw again to wrap around
				if (GameCanvas.scrollY
						+ GameCanvas.mapImage.getHeight()
						- GameCanvas.scrollOffset 
						<= posY) {
					g.drawImage(img, posX, posY - GameCanvas.scrollY
							- (GameCanvas.mapImage.getHeight() - GameCanvas.scrollOffset),
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		} else if (kind == 2) {
			// Beams are drawn as lines; every other projectile is drawn lifted by its altitude.
			if (type == 20) {
				g.setColor(color);
				g.drawLine(posX - GameCanvas.viewX, posY - altitude- GameCanvas.viewY, 
						posX - GameCanvas.viewX + width, posY - altitude - GameCanvas.viewY - depth);
				return;
			}
			
			// some stages reuse the image of another type
			int imageType = type;
			// Chain stages 100, 101 and 102 and stage 9 reuse the images of 12, 16, 15 and 7.
			if (imageType == 101) {
				imageType = 16;
			} else if (imageType == 102) {
				imageType = 15;
			} else if (imageType == 100) {
				imageType = 12;
			} else if (imageType == 9) {
				imageType = 7;
			}
			drawFrame(g, imageType, posX - GameCanvas.viewX, posY - altitude - GameCanvas.viewY, anchor, flip);
		}
	}
			
	public final void readState( DataInputStream dataInputStream ) throws Exception {
		
		// Stream record: kind, type and posX as signed bytes, posY as a short. Units then add an
		// optional sheet byte, animIndex, weaponSlot and a waypoint list.
		kind = dataInputStream.readByte();
		type = dataInputStream.readByte();
			
		posX = dataInputStream.readByte();
		posY = dataInputStream.readShort();
		if (kind == 0) {
			// Loaded units never get type 0; that type comes only from spawnUnit.
			if (type == 0)
				type = 1;
			if (type == 2)
				sheet = dataInputStream.readByte();
			else
				sheet = type;

			animIndex = dataInputStream.readByte();
			weaponSlot = dataInputStream.readByte();
			
			// read waypoints (path)
			int waypointCount = dataInputStream.readByte();
			if (!Entity.isEnemyType(type)) {
				
				// add to player stats
				GameCanvas.stats[ type ]++;
			}
			if (waypointCount > 0) {
				waypoints = new int[waypointCount];
				int[] src = new int[]{posX, posY};
				for (int i = 0; i < waypoints.length; i++) {
					// Each byte is a signed offset from the previous x or y, starting at the
					// unit's position. Position (10, 100) and bytes 5, -3, 0, 7 give (15, 97) and
					// (15, 104).
					waypoints[i] = src[i % 2]
							+ dataInputStream.readByte();
					src[i % 2] = waypoints[i];
				}
			}
			
			// re-initialize stuff
			if (type == 6)
				altitude = 36;
			alerted = false;
			pushDir = -1;
			
			// fill the span with wall pieces
			if (type == 3 && !GameCanvas.flatWorld) {
				// The starting x is posX + 5 rounded down to a multiple of 3, matching the pieces
				// think lays while moving. posX 30 gives columns 33 to 66, 12 columns of two
				// pieces.
				int firstPieceX = (posX + 3 + 3 - 1);
				firstPieceX -= firstPieceX % 3;
				for (int x = firstPieceX; x < posX + 37; x += 3) {
					Entity effect = new Entity();
					effect.spawnEffect(x, posY, 24);
					GameCanvas.addSprite(effect, 0);	
					
					effect = new Entity();
					effect.spawnEffect(x, posY - 14, 24);
					GameCanvas.addSprite(effect, 0);
				}
			}
		}
		
		// initialize according to type
		removed = false;
		if (kind == 1) {
			// Effects are loaded with the same type 39 substitution and box as spawnEffect.
			if (type == 39)
				type = Entity.effectDefs[ type ][ 6 ];
			width = Entity.effectDefs[type][2];
			height = Entity.effectDefs[type][4];
			depth = Entity.effectDefs[type][5];
			pushDir = -1;
		} else {
			animStep = 0;
			int frameId = animSequences[sheet][animIndex][animStep * 3];
			if (frameId >= spriteData[sheet].length / 9) {
				frameId -= spriteData[sheet].length / 9;
			}
			width = spriteData[sheet][2 + frameId * 9];
			height = spriteData[sheet][4 + frameId * 9];
			depth = spriteData[sheet][5 + frameId * 9];
			
			// reset these
			fireTimer = 0;
			pendingDamage = 0;
			pushDir = -1;
			if (type == 0) {
				
				// initial weapon and ammo
				weaponSlot = 2;
				ammo = new int[ 6 ];		
				
				// initial armor
				armor = 10;
			}
			health = maxHealth[type];
			
			// units placed in sequence group 2 start at half health
			if (animIndex / 4 == 2)
				health /= 2;
		}
	}
	
	public static final void drawSprite(Graphics g, int sheet, int frame,
			int toX, int toY, int anchor) {
		// Ids up to twice the frame count are valid; anything else draws nothing.
		if (spriteData == null || sheet >= spriteData.length
				|| frame >= spriteData[sheet].length / 9 * 2)
			return;
		
		// frames past the sprite count are drawn mirrored
		int flip = 0;
		if (frame >= spriteData[sheet].length / 9) {
			frame -= spriteData[sheet].length / 9;
			flip = DirectGraphics.FLIP_HORIZONTAL;
		}
		DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.getSprite(spriteData[sheet][0], 
				spriteData[ sheet ][ 9 * frame + 1 ], 
				spriteData[ sheet ][ 9 * frame + 2 ], 
				spriteData[ sheet ][ 9 * frame + 3 ]),
				toX, toY, anchor, flip );
	}
	
	/**
	 * Sets up spriteData from resource 0: a sheet count, then for each sheet a frame count and 1 +
	 * 9 * count signed bytes.
	 */
	public static final void loadSpriteData() {
		
		// already loaded
		if (spriteData != null)
			return;
		
		try
		{
			DataInputStream data = new DataInputStream(
					new ByteArrayInputStream(Application.readResource(0)));
		
			// frame data
			int spriteCount = data.readByte();
			// A count of 1 is raised to 2 so that index 1 exists.
			if (spriteCount == 1)
				spriteCount ++;
			spriteData = new int[ spriteCount ][];
			for (int i = 0; i < spriteData.length; i++) {
				
				// sheet 1 shares the data of sheet 0
				if ( i != 1 )
				{
					// Row layout: [0] image index, then 9 values per frame f at 9f + 1 to 9f + 9:
					// three getSprite arguments (the second is the width), height, depth, muzzle
					// x, muzzle z, muzzle y and shot direction.
					spriteData[ i ] = new int[ 1 + data.readByte() * 9 ];
					for (int j = 0; j < spriteData[i].length; j++)
						spriteData[i][j] = data.readByte();
				}
				else
					spriteData[ 1 ] = spriteData[ 0 ];
			}
		}
		catch ( Exception e){}
	}
	
	public static final void loadImageRefs()
	{
		if ( imageRefs != null )
			return;
		
		try
		{
			byte[] buffer = Application.readResource(3);
			DataInputStream data = new DataInputStream(
					new ByteArrayInputStream(buffer));
		
			// width and height per projectile type
			imageRefs = new int[ buffer.length / 2 ][];
			for (int i = 0; i < imageRefs.length; i++) {
				imageRefs[ i ] = new int[ 2 ];
				for (int j = 0; j < imageRefs[i].length; j++)
					imageRefs[i][j] = data.readByte();
			}
		}
		catch ( Exception e ) {}
	}
	
	public static final void loadEffectDefs()
	{
		// already loaded
		if (effectDefs != null)
			return;
		
		try
		{
			DataInputStream data = new DataInputStream(
					new ByteArrayInputStream(Application.readResource(2)));
		
			// effect data
			effectDefs = new int[ data.readByte() ][];
			for (int i = 0; i < effectDefs.length; i++) {
				effectDefs[ i ] = new int[ 7 ];
				for (int j = 0; j < effectDefs[i].length; j++)
					effectDefs[i][j] = data.readByte();
				// The image index is offset by 4 on load.
				effectDefs[ i ][ 0 ] += 4;	// shift image index
			}
		}
		catch ( Exception e ) {}
	}

	public static final void loadAnimData() {
		
		// already loaded
		if (animSequences != null)
			return;
		
		try
		{
			DataInputStream data = new DataInputStream(
					new ByteArrayInputStream(Application.readResource(1)));
		
			// animation data
			int spriteCount = data.readByte();
			if (spriteCount == 1)
				spriteCount ++;
			animSequences = new int[spriteCount][][];
			for (int i = 0; i < animSequences.length; i++) {
				if ( i != 1 )
				{
					animSequences[ i ] = new int[ data.readByte() ][];
					for (int j = 0; j < animSequences[i].length; j++) {
						int len = data.readByte();
						// A length of 0 or less leaves the sequence null, which think checks for
						// groups 4 and 8.
						if (len > 0) {
							animSequences[i][j] = new int[len];
							for (int k = 0; k < animSequences[i][j].length; k++)
								animSequences[i][j][k] = data.readByte();
						}
					}
				}
				else
					animSequences[ 1 ] = animSequences[ 0 ]; // shares sheet 0
			}
		}
		catch ( Exception e){}
	}
	
}
