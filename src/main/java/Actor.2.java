/*
 * Actor holds one game object's tile position, bounds, state and per-kind settings, built from a
 * short[] record. Tiles are 10 units wide, so positions and edges are divided by 10 before
 * GameState.getTile is read. groundOffset samples tiles around the feet into static scratch
 * fields, and moveAndCollide uses those fields to lift the actor onto ground and push it out of
 * walls, then sets centerX and centerY. chooseAction, tryEngage, inAttackRange and isLineBlocked
 * compare this actor with GameState.playerSprite. All statics are shared by every actor, so the
 * values from one call are only good until the next actor's call.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Renderable
{
	/**
	 * Set to posX2 << 8 in the constructor, so it has 8 more fractional bits than posX2; for
	 * example, posX2 37 gives 9472.
	 */
	public int posX;
	private int     posY;
	/**
	 * Starts as record entry 6, whose bit 0x1 sets facingLeft; the constructor and applyCommand
	 * set or clear bits 0x10, 0x20 and 0x80.
	 */
	public int flags;
	/**
	 * Stays -1 until an action is applied; moveAndCollide and the player checks compare it with
	 * action codes.
	 */
	public int state = -1;
	/**
	 * Holds left, top, right and bottom in world units; the tile index of an edge is that edge
	 * divided by 10.
	 */
	public int[] bounds;
	public int[] altBounds;
	public int[] hitBounds;
	private int[] path;
	public PagedText animation;
	public Actor target;
	public Actor carrier;
	public int velX;
	private int     velY;
	/**
	 * World position in units; posX2 / 10 is the tile column that groundOffset samples.
	 */
	public int posX2;
	public int posY2;
	/**
	 * Defaults to 1; the constructor sets 2 for kinds 3 and 4.
	 */
	private int activeRange = 1;
	public boolean facingLeft;
	public int damage;
	public int kind;
	private int extraA;
	public int actionTimer;
	public int flags2;
	private int rangeFlag;
	public int health2;
	private boolean armed = false;
	private int angle;
	public int angleStep;
	public int baseY;
	public int linkId;
	private int maxHealth;
	private int role;
	private int rangeRight;
	private int altTargetIndex;
	private int mode;
	private static boolean cached = false;
	/**
	 * A scratch rectangle that inAttackRange fills on each call and every instance shares.
	 */
	private static int[] frameTable = new int[4];
	public static int[] ammo;
	public static Actor activeController;
	public static Actor cameraRef;
	public static Actor attacker;
	
	/**
	 * Midpoint of bounds, set at the end of each moveAndCollide.
	 */
	private static int centerX, centerY;
	/**
	 * Tile codes written by groundOffset. Codes 10 and up count as foot ground, 12 and up block
	 * the line of sight, and 18 and up are walls.
	 */
	private static int floorCode;
	private static int ceilCode;
	private static int hitStreak;
	private static int mode2;
	private static int belowCode;
	private static int bulletCount;
	private static int dragRight;
	private static int leftCount;
	private static int lowerRightCode;
	private static int leftWallHeight;
	private static int rightWallHeight;
	/**
	 * Set when groundOffset finds standing ground other than code 18; settleOnGround loops until
	 * it is true.
	 */
	public static   boolean               active;
	private static boolean leftBlocked;
	private static boolean rightBlocked;
	private static boolean inWater;
	private static boolean airControl;
	
	/**
	 * Indexed by GameState.characterType, so only indices 0 to 2 exist.
	 */
	private static int[] healthByDifficulty = {
			100, 120, 150
	};
	
	// Reads the tiles around the feet and returns how far the actor stands into the floor or slope.
	private int groundOffset() {
		computeBounds();
		int n3 = 0;
		// n5 is one unit below the bottom edge, which is the row the feet rest in.
		final int n4 = bounds[1];
		final int n5 = bounds[3] + 1;
		active = false;
		// airControl starts true while the actor moves vertically; the branches below clear it or
		// force it on.
		airControl = (velY != 0);
		final int n6 = posX2 / 10;
		floorCode = GameState.getTile(n6, n4 / 10);
		ceilCode = GameState.getTile(n6, n4 / 10 + 1);
		mode2 = GameState.getTile(n6, n5 / 10);
		hitStreak = GameState.getTile(n6, n5 / 10 - 1);
		belowCode = GameState.getTile(n6, n5 / 10 + 1);
		leftCount = GameState.getTile(n6 - 1, n5 / 10);
		lowerRightCode = GameState.getTile(n6 + 1, n5 / 10);
		// n3 starts as the depth into the foot tile; for example, a bottom of 44 gives n5 45, so
		// n3 is 5.
		if (mode2 >= 10 || 7 == mode2 || 23 == mode2) {
			n3 = (n5 % 10);
			// When the top tile and the tile under it are both solid, the actor is embedded, so no
			// snapping is done.
			if (floorCode >= 12 && ceilCode >= 12) {
				airControl = false;
			}
			else if (hitStreak >= 10) {
				n3 += 10;
				belowCode = mode2;
				mode2 = hitStreak;
				inWater = false;
			}
			if (mode2 != 18) {
				active = true;
			}
			// n7 is half the x offset inside the tile (0 to 4). The surface height is n7, n7 + 5,
			// 10 - n7 or 5 - n7 for codes 14/24 to 17/27; for example, posX2 47 gives n7 3, so
			// code 16 subtracts 7.
			if (((mode2 >= 14 && mode2 <= 17)) || ((mode2 >= 24 && mode2 <= 27))) {
				final int n7 = (posX2 % 10) >> 1;
				if (mode2 == 14 || mode2 == 24) {
					n3 -= n7;
				}
				else if (mode2 == 15 || mode2 == 25) {
					n3 -= n7 + 5;
					// Kind 9 gets one unit less lift on these slopes, so it sits one unit lower.
					if (kind == 9) {
						--n3;
					}
				}
				else if (mode2 == 16 || mode2 == 26) {
					n3 -= 5 - n7 + 5;
				}
				else if (mode2 == 17 || mode2 == 27) {
					n3 -= 5 - n7;
				}
				inWater = false;
				airControl = true;
			}
			else if (mode2 == 12) {
				n3 -= posX2 % 10;
				inWater = false;
				airControl = true;
			}
			else if (mode2 == 13) {
				n3 -= 10 - posX2 % 10;
				inWater = false;
				airControl = true;
			}
		}
		return n3;
	}
	
	/**
	 * With b false it only probes the walls; with b true it also snaps to the ground and pushes
	 * out of walls.
	 */
	private void moveAndCollide(final boolean b) {
		// groundOffset clears inWater on stepped and sloped ground, so the wall push below runs
		// only on flat ground or in the air.
		inWater = true;
		final int n = groundOffset();
		int leftWallX = bounds[0] - 1;
		int rightWallX = bounds[2] + 1;
		int top = bounds[1];
		// The probe stops 5 units above the bottom, so a low step is not taken for a wall.
		int n4 = bounds[3] - 5;
		if (state == 12 || state == 154 || state == 30 || state == 31) {
			n4 -= 5;
		}
		leftBlocked = false;
		rightBlocked = false;
		// bulletCount and dragRight are reused as the running maximum tile codes of the left and
		// right probe columns.
		bulletCount = 0;
		dragRight = 0;
		if (b) {
			// A ground foot tile lifts the actor by the offset. Otherwise a solid top tile pushes
			// it down below that tile: a top of 33 gets +8, so the top lands on 41.
			if (airControl && state != 54 && state != 55) {
				if (mode2 >= 10) {
					posY2 -= n;
				}
				else if (floorCode >= 12) {
					posY2 += (10 - (top % 10) + 1);
				}
			}
			// The snap moved the actor, so the probe edges are read again.
			computeBounds();
			leftWallX = bounds[0] - 1;
			rightWallX = bounds[2] + 1;
			top = bounds[1];
			n4 = bounds[3] - 5;
		}
		// These are the tiles one row above the top; if they are walls too, the wall height is
		// counted from that row.
		final int n5 = GameState.getTile(leftWallX / 10, top / 10 - 1);
		final int tile9 = GameState.getTile(rightWallX / 10, top / 10 - 1);
		int n11;
		int tile10;
		// The scan stops at the first row where either side reaches a wall code. For example, with
		// top 30 and n4 59, a hit at row 4 with no wall above gives a height of 5 - 4 + 1 = 2.
		for (int i = top / 10; i <= n4 / 10; i++) {
			n11 = GameState.getTile(leftWallX / 10, i);
			if (n11 > bulletCount) {
				bulletCount = n11;
				if (bulletCount >= 18) {
					if (n5 >= 18) {
						leftWallHeight = n4 / 10 - (top / 10 - 1) + 1;
					}
					else {
						leftWallHeight = n4 / 10 - i + 1;
					}
					leftBlocked = true;
				}
			}
			tile10 = GameState.getTile(rightWallX / 10, i);
			if (tile10 > dragRight) {
				dragRight = tile10;
				if (dragRight >= 18) {
					if (tile9 >= 18) {
						rightWallHeight = n4 / 10 - (top / 10 - 1) + 1;
					}
					else {
						rightWallHeight = n4 / 10 - i + 1;
					}
					rightBlocked = true;
				}
			}
			if (leftBlocked || rightBlocked) {
				break;
			}
		}
		if (b && inWater) {
			// When both sides or neither side is blocked there is no push, and both flags end
			// false.
			if (leftBlocked == rightBlocked) {
				rightBlocked = false;
				leftBlocked = false;
			}
			else if (velX <= 0) {
				if (leftBlocked) {
					// Moves right so the left edge starts the next column. For leftWallX 43, (53 %
					// 10) is 3, so the shift is +6 and the left edge goes from 44 to 50; the +10
					// keeps the remainder non-negative at -1.
					posX2 += ((10 - (leftWallX + 10) % 10) - 1);
					groundOffset();
				}
				else {
					// Moves left by the overshoot. rightWallX 57 shifts by -7, so the right edge
					// goes from 56 to 49, and groundOffset is run again for the new column.
					posX2 -= rightWallX % 10;
					groundOffset();
				}
			}
			else if (rightBlocked) {
				posX2 -= rightWallX % 10;
				groundOffset();
			}
			else {
				posX2 += ((10 - (leftWallX + 10) % 10) - 1);
				groundOffset();
			}
		}
		computeBounds();
		centerX = bounds[0] + bounds[2] >> 1;
		centerY = bounds[1] + bounds[3] >> 1;
	}
	
	private boolean isBlockedAhead() {
		// Within the first 20 units it never reports a wall. It uses the flags from the last
		// moveAndCollide and falls back to facing when velX is 0.
		if (posX2 < 20) {
			return false;
		}
		if (velX < 0) {
			return leftBlocked;
		}
		if (velX > 0) {
			return rightBlocked;
		}
		if (facingLeft) {
			return leftBlocked;
		}
		return rightBlocked;
	}
	
	/**
	 * Returns an action code: 0 is none, 1 armed attack, 2 close, 4 and 5 level-range, 6 overlap,
	 * 7 player just above.
	 */
	private int chooseAction() {
		final int n = GameState.playerSprite.posX2 - posX2;
		final int n2 = GameState.playerSprite.posY2 - posY2;
		if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
			if (armed) {
				return 1;
			}
			return 6;
		}
		else if (n2 <= -20 && n2 >= -40) {
			if (n >= (facingLeft ? -13 : 0) && n <= (facingLeft ? 0 : 13)) {
				return 7;
			}
		}
		// While the player is in these states, no action is chosen.
		if (GameState.playerSprite.state == 203 || GameState.playerSprite.state == (GameState.hudVisible ? 244 : 4)) {
			return 0;
		}
		if (rangeFlag != 0 && isLineBlocked(GameState.playerSprite)) {
			return 0;
		}
		if (n2 < -34 || n2 > 96) {
			return 0;
		}
		// Acts only when the player is on the side the actor faces; being at the same x counts as
		// left.
		if (facingLeft == n <= 0) {
			int n3 = n;
			int n4 = n2;
			if (n3 < 0) {
				n3 = -n3;
			}
			if (n4 < 0) {
				n4 = -n4;
			}
			// For example, n = -60, n2 = 5, facing left and unarmed gives 5; n = -85 with n2 = 30
			// gives 2.
			if (n4 <= 10) {
				if (n3 <= 90) {
					if (armed) {
						return 1;
					}
					return 5;
				}
				else if (flags2 == 3) {
					return 4;
				}
			}
			if (n3 <= 80) {
				return 2;
			}
			if (n3 <= 70) {
				return 1;
			}
			// Kind 21 keeps attacking out to 280 units.
			if (kind == 21 && n3 <= 280) {
				return 1;
			}
		}
		return 0;
	}
	
	private boolean tryEngage(final Actor actor) {
		// While both shared flags are set, every call reports an engagement.
		if (blockHeld && engaged) {
			return true;
		}
		if (isLineBlocked(actor)) {
			return false;
		}
		if (GameState.playerSprite.state == 203 || GameState.playerSprite.state == (GameState.hudVisible ? 244 : 4)) {
			return false;
		}
		if (combo && blockHeld && engaged && (GameState.playerSprite.state == (GameState.hudVisible ? 234 : 119) || GameState.playerSprite.state == (GameState.hudVisible ? 233 : 30) || GameState.playerSprite.state == (GameState.hudVisible ? 229 : 69))) {
			return false;
		}
		if (!collidesWithPlayer()) {
			return false;
		}
		// Engages when within 70 units inside the attack range, or when the boxes overlap. This is
		// accepted only while flags2 is 0 and then sets it to 1, so one engagement starts at most
		// once.
		final int abs = Math.abs(posX2 - actor.posX2);
		if ((inAttackRange(actor) && abs < 70) || rectsOverlap(actor.bounds, bounds)) {
			if (flags2 == 0) {
				if (!isAhead(GameState.playerSprite)) {
					// Turns to face the player before engaging.
					facingLeft = !facingLeft;
				}
				if (blockHeld && engaged) {
					if (!isAhead(GameState.playerSprite)) {
						return false;
					}
					blockHeld = false;
					combo = false;
				}
				flags2 = 1;
				if (kind == 9) {
					if (blockHeld && (GameState.playerSprite.state == 69 || GameState.playerSprite.state == 31)) {
						GameState.playerSprite.setActionMapped2(2);
					}
					// Kind 9 starts action 41 when armed and 6 when not.
					setActionMapped2(armed ? 41 : 6);
				}
				return true;
			}
		}
		return false;
	}
	
	private boolean canReachPlayer() {
		return inAttackRange(GameState.playerSprite) && !isLineBlocked(GameState.playerSprite);
	}
	
	/**
	 * Only kind 9 gets a nonzero box. Other kinds test against a zero-size box at their own
	 * centre.
	 */
	private boolean inAttackRange(final Actor actor) {
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		switch (kind) {
			case 9: {
				// Integer division allows a vertical gap of up to 19 units.
				if (Math.abs(posY2 - actor.posY2) / 10 > 1) {
					return false;
				}
				n2 = 70;
				n3 = -34;
				n = 96;
				break;
			}
		}
		final Actor actor2 = actor;
		final Actor actor3 = this;
		final int n7 = actor2.bounds[0] + actor2.bounds[2] >> 1;
		final int n8 = actor2.bounds[1] + actor2.bounds[3] >> 1;
		final int n9 = actor3.bounds[0] + actor3.bounds[2] >> 1;
		final int n10 = actor3.bounds[1] + actor3.bounds[3] >> 1;
		int n13;
		int n14;
		if (!actor3.facingLeft) {
			n13 = 0;
			n14 = n2;
		}
		else {
			n13 = -n2;
			n14 = 0;
		}
		// The box runs 70 units ahead of this centre, from 34 above to 96 below. For example,
		// facing right with centre (100,50), the box is (100,16) to (170,146).
		frameTable[0] = n9 + n13;
		frameTable[1] = n10 + n3;
		frameTable[2] = n9 + n14;
		frameTable[3] = n10 + n;
		// The test uses the other actor's centre.
		return pointInRect(n7, n8, frameTable);
	}
	
	// Walks the tile line between both centres and reports whether a solid tile lies on it.
	private boolean isLineBlocked(final Actor actor) {
		final int n = bounds[0] + bounds[2] >> 1;
		final int n2 = bounds[1] + bounds[3] >> 1;
		final int n3 = actor.bounds[0] + actor.bounds[2] >> 1;
		final int n4 = actor.bounds[1] + actor.bounds[3] >> 1;
		int n5 = n / 10;
		int n6 = n3 / 10;
		int n7 = n2 / 10;
		int n8 = n4 / 10;
		final int n9 = n6 - n5;
		final int n10 = n8 - n7;
		final int n11 = (n9 >= 0) ? 1 : -1;
		final int n12 = (n10 >= 0) ? 1 : -1;
		final int n13 = Math.abs(n9);
		final int n14 = Math.abs(n10);
		int n15;
		if (n13 > n14) {
			// This is a Bresenham stepping along the longer axis in tile coordinates. The target's
			// own tile is never tested, and the same tile returns false.
			for (n15 = n13 >> 1; n5 != n6; n5 += n11) {
				if (GameState.getTile(n5, n7) >= 12) {
					return true;
				}
				if ((n15 += n14) > n13) {
					n7 += n12;
					n15 -= n13;
				}
			}
		}
		else {
			for (n15 = n14 >> 1; n7 != n8; n7 += n12) {
				if (GameState.getTile(n5, n7) >= 12) {
					return true;
				}
				if ((n15 += n13) > n14) {
					n5 += n11;
					n15 -= n14;
				}
			}
		}
		return false;
	}
	
	/**
	 * Clears the shared pointers, counters, flags and the 32-slot pool. Fields not listed here
	 * keep their values.
	 */
	public static void resetStatics() {
		Actor.activeController = null;
		Actor.cameraRef = null;
		Actor.ammo = null;
		Actor.attacker = null;
		Actor.selectedUnit = null;
		Actor.cameraX = 0;
		Actor.bonusCount = 0;
		Actor.objectCount = 0;
		Actor.pausedFlag = false;
		Actor.flashing = false;
		blockHeld = false;
		Actor.combo = false;
		Actor.autoFire2 = false;
		GameState.playerSprite = null;
		GameState.enemySprite = null;
		GameState.exitActor = null;
		GameState.doorActor = null;
		Actor.cached = false;
		for (int i = 0; i < 32; ++i) {
			Actor.actorPool[i] = null;
		}
		Actor.coins = 0;
	}
	
	private void setTimer(final int attacks) {
		// A negative value stays until resetTimer sets it back to 0.
		if (this.attacks >= 0) {
			this.attacks = attacks;
		}
	}
	
	private void resetTimer() {
		attacks = 0;
	}
	
	/**
	 * The record holds the kind in 0, damage in 1, position in 2 and 3, the initial action in 5
	 * and flags in 6; later entries depend on the kind.
	 */
	public Actor(final short[] array) {
		this.damage = array[1];
		this.posX2 = array[2];
		this.posY2 = array[3];
		this.posX = (this.posX2 << 8);
		this.posY = (this.posY2 << 8);
		this.kind = array[0];
		this.facingLeft = ((array[6] & 0x1) != 0x0);
		this.flags = array[6];
		// Kinds mapped to -1 get no animation layer.
		if (Actor.kindToSprite[this.kind] != -1) {
			this.animation = GameState.getLayer(Actor.kindToSprite[this.kind]);
		}
		switch (this.kind) {
			case 0: {
				this.actionTimer = 101;
				// Each kind 0 actor replaces the shared ammo array and fills slot 1 with
				// GameState.barMax.
				Actor.ammo = new int[2];
				Actor.ammo[1] = GameState.barMax;
				this.flags2 = 2;
				this.health2 = 3;
				break;
			}
			case 2: {
				this.actionTimer = 300;
				this.flags |= 0x80;
				break;
			}
			case 3: {
				if (array[5] == 26) {
					this.actionTimer = 102;
				}
				else {
					this.actionTimer = 1;
				}
				if (array[5] == 17) {
					// Subtype 17 stores the horizontal extent around the start as posX2 - a7 and
					// posX2 + a8.
					this.angle = this.posX2 - array[7];
					this.angleStep = this.posX2 + array[8];
				}
				else {
					this.angle = array[7];
					this.baseY = array[8];
				}
				if (array[5] == 0 || array[5] == 15 || array[5] == 32) {
					this.actionTimer = 2;
				}
				this.activeRange = 2;
				this.linkId = array[9];
				this.altTargetIndex = array[10];
				break;
			}
			case 4: {
				this.actionTimer = 0;
				if (array[5] == 10 || array[5] == 19) {
					this.actionTimer = 20;
				}
				if (array[5] == 92) {
					this.actionTimer = 120;
				}
				this.angle = array[4];
				this.baseY = array[5];
				this.linkId = array[7];
				this.maxHealth = array[8];
				this.angleStep = array[9];
				this.mode = array[10];
				this.activeRange = 2;
				break;
			}
			case 5: {
				this.actionTimer = 300;
				this.baseY = array[4];
				this.linkId = array[7];
				this.maxHealth = array[8];
				this.role = array[9];
				this.angle = array[10];
				this.angleStep = array[11];
				this.flags |= 0x80;
				break;
			}
			case 6: {
				GameState.exitActor = this;
				this.angle = array[7];
				this.angleStep = array[8];
				this.linkId = array[9];
				this.actionTimer = 100;
				break;
			}
			case 8: {
				this.actionTimer = 0;
				this.linkId = array[11];
				this.altTargetIndex = array[12];
				this.mode = array[13];
				this.role = array[14];
				this.extraA = array[15];
				break;
			}
			case 9: {
				this.actionTimer = 100;
				// linkId takes record entry 2, which is the x position.
				this.linkId = array[2];
				this.role = 1;
				this.rangeRight = array[4];
				// rangeRight 1 or 3 gives role 0, 4 gives role 2, and any other value gives role
				// 1.
				if (this.rangeRight == 1 || this.rangeRight == 3) {
					this.role = 0;
				}
				if (this.rangeRight == 4) {
					this.role = 2;
				}
				this.health2 = Actor.healthByDifficulty[GameState.characterType];
				this.angle = array[7];
				this.angleStep = array[8];
				this.altTargetIndex = array[9];
				this.mode = array[10];
				this.maxHealth = array[11];
				this.path = new int[1];
				// A negative entry 12 leaves the animation frame unchanged, but it is still kept
				// in path[0].
				if (array[12] >= 0) {
					this.animation.setFrame(array[12]);
				}
				this.path[0] = array[12];
				break;
			}
			case 10: {
				this.actionTimer = 0;
				this.linkId = array[7];
				this.baseY = array[8];
				break;
			}
			case 11: {
				this.actionTimer = 99;
				this.role = 0;
				this.path = new int[2];
				// Record value 3 maps to role 4, not 3.
				if (array[4] == 1) {
					this.role = 1;
				}
				else if (array[4] == 2) {
					this.role = 2;
				}
				else if (array[4] == 3) {
					this.role = 4;
				}
				this.path[0] = array[7];
				this.path[1] = array[10];
				this.detectRange = array[7];
				break;
			}
			case 12: {
				this.actionTimer = 302;
				this.angle = array[7];
				this.baseY = array[8];
				break;
			}
			case 13: {
				this.actionTimer = 200;
				if (array[5] == 1) {
					// Subtype 1 adds flags 0x80 and 0x10 and registers itself as
					// GameState.doorActor.
					this.flags = (int)(this.flags | 0x80 | 0x10);
					GameState.doorActor = this;
					break;
				}
				break;
			}
			case 14: {
				this.actionTimer = -1;
				break;
			}
			case 15: {
				if ((array[6] & 0x20) != 0x0) {
					this.flags = (int)(this.flags | 0x80 | 0x20);
				}
				if (array[5] == 5) {
					// 2048 in the << 8 scale is 8 units.
					this.velX = 2048;
				}
				this.actionTimer = 200;
				this.altTargetIndex = array[7];
				break;
			}
			case 17: {
				this.angle = array[7];
				this.angleStep = array[8];
				this.linkId = array[9];
				this.actionTimer = 1;
				if (array[5] == 28 || array[5] == 4 || array[5] == 18) {
					if (array[5] == 28) {
						this.actionTimer = 2;
					}
				}
				break;
			}
			case 18: {
				this.actionTimer = 100;
				this.health2 = Actor.frameDelays[GameState.characterType];
				break;
			}
			case 20: {
				this.actionTimer = 301;
				break;
			}
			case 21: {
				this.actionTimer = 102;
				this.health2 = 900;
				// linkId keeps a copy of the starting health of 900.
				this.linkId = this.health2;
				this.maxHealth = 0;
				break;
			}
			case 22: {
				this.extraA = array[4];
				this.linkId = array[13];
				this.maxHealth = array[14];
				this.flags |= 0x10;
				break;
			}
			case 25: {
				this.actionTimer = 99;
				break;
			}
			case 26: {
				this.actionTimer = 101;
				this.path = new int[2];
				this.path[0] = array[7];
				this.path[1] = array[6];
				// Only a flags word of exactly 1 faces left, and this overrides the bit 0x1 test.
				if (this.path[1] == 1) {
					this.facingLeft = true;
				}
				else {
					this.facingLeft = false;
				}
				if (this.animation != null) {
					this.animation.setFrame(this.path[0]);
					break;
				}
				break;
			}
			case 28: {
				this.actionTimer = 101;
				break;
			}
		}
		// Kinds 22 and 23 get no initial action.
		if (this.kind != 22 && this.kind != 23) {
			this.setActionMapped2(array[5]);
		}
		if (this.kind == 0 || this.kind == 1) {
			// Kinds 0 and 1 drop onto the ground at creation.
			this.settleOnGround();
		}
		else if (this.kind != 12 && this.kind != 22 && this.kind != 8) {
			if (this.kind == 23) {
				this.bounds = new int[4];
				this.altBounds = new int[4];
				this.hitBounds = new int[4];
				this.bounds[0] = this.posX2 + array[7];
				this.bounds[1] = this.posY2 + array[8];
				this.bounds[2] = this.bounds[0] + array[9];
				this.bounds[3] = this.bounds[1] + array[10];
				// Each kind 23 adds a five-slot entry at GameState.bossPhase and then advances it;
				// the fifth slot stays 0.
				GameState.mapData[GameState.bossPhase] = new int[5];
				GameState.mapData[GameState.bossPhase][0] = this.bounds[0];
				GameState.mapData[GameState.bossPhase][1] = this.bounds[1];
				GameState.mapData[GameState.bossPhase][2] = this.bounds[2];
				GameState.mapData[GameState.bossPhase][3] = this.bounds[3];
				++GameState.bossPhase;
				return;
			}
			if (this.kind == 5) {
				this.bounds = new int[4];
				this.altBounds = new int[4];
				this.hitBounds = new int[4];
				this.bounds[0] = this.posX2;
				this.bounds[1] = this.posY2;
				// Kind 5 uses its position as the corner and takes its size from entries 12 and
				// 13.
				this.bounds[2] = this.bounds[0] + array[12];
				this.bounds[3] = this.bounds[1] + array[13];
				return;
			}
			this.computeBounds();
		}
		else {
			this.bounds = new int[4];
			this.altBounds = new int[4];
			this.hitBounds = new int[4];
			// Kinds 12, 22 and 8 get a fixed box from entries 7 to 10; kind 22 also gets altBounds
			// from entries 11 and 12.
			this.bounds[0] = this.posX2 + array[7];
			this.bounds[1] = this.posY2 + array[8];
			this.bounds[2] = this.bounds[0] + array[9];
			this.bounds[3] = this.bounds[1] + array[10];
			if (this.kind == 22) {
				this.altBounds[0] = this.posX2;
				this.altBounds[1] = this.posY2;
				this.altBounds[2] = this.altBounds[0] + array[11];
				this.altBounds[3] = this.altBounds[1] + array[12];
				return;
			}
		}
	}
	
	// Drops the actor tile by tile until it stands on ground.
	private void settleOnGround() {
		while (true) {
			// velY 1 makes groundOffset set airControl, so the snap runs; each miss lowers the
			// actor one row of 10 units.
			this.velY = 1;
			this.moveAndCollide(true);
			this.velY = 0;
			if (Actor.active) {
				break;
			}
			this.posY2 += 10;
		}
	}
	
	public final void applyTrigger(final short[] array) {
		// Kind 1 with subtype 3 sets its timer to 1. Kinds 4 and 3 in the listed states pass their
		// area to markArea with false.
		if (this.kind == 1 && array[5] == 3) {
			this.actionTimer = 1;
		}
		else {
			if (this.kind == 4 && (this.state == 32 || this.state == 33 || this.state == 34)) {
				this.markArea(this.altBounds, false);
				return;
			}
			if (this.kind == 3 && this.state == 30) {
				this.markArea(this.bounds, false);
			}
		}
	}
	
	/**
	 * Command 0 adds n2 to actionTimer, 1 edits flag bits by n2, and 2 removes the sprite from
	 * GameState.
	 */
	final void applyCommand(final int n, final int n2) {
		switch (n) {
			case 0: {
				if (n2 != 0) {
					this.actionTimer += n2;
				}
				return;
			}
			case 1: {
				if (n2 == 1) {
					// n2 1 clears 0x20, 0 sets 0x20 and 2 sets 0x10; any other value does nothing.
					this.flags = (int)(this.flags & 0xFFFFFFDF);
					return;
				}
				if (n2 == 0) {
					this.flags = (int)(this.flags | 0x20);
					return;
				}
				if (n2 == 2) {
					this.flags = (int)(this.flags | 0x10);
					return;
				}
				break;
			}
			case 2: {
				GameState.removeSprite(this);
				break;
			}
		}
	}
	
	public static Actor selectedUnit = null;
	private static int objectCount;
	public static int globalCounter;
	public static int cameraX;
	public static int bonusCount;
	private static Actor[] actorPool = new Actor[32];
	public static int coins;
	private static boolean pausedFlag = false;
	private static boolean flashing = false;
	public static boolean combo = false;
	public static boolean blockHeld = false;
	public static boolean bossMode = false;
	public static boolean engaged = false;
	public static boolean autoFire2 = false;
	/**
	 * Indexed by kind; -1 means no animation layer.
	 */
	public static final int[] kindToSprite = {
			0, 1, 2, 3, 4, 2, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 16, 17, 18, 19,
			20, 21, -1, -1, 23, 25, 0, -1, -1, -1,
			-1
	};
	public static Graphics graphics;
	private int attacks = 0;
	private static int frameDelays[];
	/**
	 * Defaults to 10; kind 11 takes record entry 7.
	 */
	private int detectRange = 10;
}
