/*
 * Holds one game actor's animation state, world position and collision boxes, alongside many
 * static fields shared by every actor. setAction and setActionMapped switch the animation state,
 * restart its frame counters and mark the boxes stale. advanceFrame steps through the frames, and
 * computeBounds reads the current frame's boxes from the PagedText sheet and shifts them to world
 * coordinates at posX2/posY2. The collision helpers then compare those boxes with the player's or
 * with GameState.viewBounds, so computeBounds must run after a state change and before the boxes
 * are read. alignTo combines a state change with snapping the position to 10-unit tile cells, and
 * updateDistance provides the cheap range gate used before a full collision test.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game entity: animation state, bounding boxes and collision helpers.
 */
public final class Actor implements Renderable {
	/**
	 * Set to posX2 << 8 in the constructor, so it has 8 more fractional bits than posX2; for
	 * example, posX2 37 gives 9472.
	 */
  // Fixed-point (8 fractional bits) position used for the rope and rotating frames
    /**
     * posX and posY are read only in state 192, to aim a launch at the carrier. posX2 and posY2
     * are the coordinates that the state rules move, snap to tiles and test against the tile grid.
     */
    /**
     * Fixed-point x with 8 fractional bits; posX2 holds the whole-pixel value posX >> 8, as
     * updateControls sets both together.
     */
    // Position and velocity are fixed-point with 8 fractional bits.
    /**
     * Horizontal origin in 1/256 units of posX2: update adds the step to it and shifts the sum
     * right by 8 to get posX2.
     */
    /**
     * posX and posY are 8.8 fixed point, and posX2 and posY2 are their integer parts. The code
     * divides those integer parts by 10 to get a tile index, so posX2 = 57 lies in tile column 5.
     */
    public int posX;
    /**
     * Vertical counterpart of posX, combined with the step the same way to give posY2.
     */
    private int posY;

	/**
	 * Starts as record entry 6, whose bit 0x1 sets facingLeft; the constructor and applyCommand
	 * set or clear bits 0x10, 0x20 and 0x80.
	 */
    /**
     * Many states set bit 64 here when their animation finishes. In states 216 and 217 a value of
     * exactly 0 picks the negative horizontal direction for velocity and acceleration.
     */
    /**
     * Bit 0x80 is the only bit used here; update sets it on projectiles and on GameState.doorActor once
     * they are done.
     */
    /**
     * Bit 0 always mirrors facingLeft and is rewritten at the end of runFrame. Bit 0x10 tracks a
     * kind-9 actor's flags2, and bit 0x80 is set once the idle animation in state 0 or 87 has
     * finished.
     */
    /** Status flags; bit 6 pauses the animation, bit 8 marks an actor carried by another. */
    public int flags;

    /**
     * Holds -1 when there is no previous state. States 30, 31 and 119 read it to return to 69 or
     * 239 when they came from there. State 48 reads it to stay put only after 51, and the walking
     * block reads it to compare against 202.
     */
    /**
     * Kind 9 reads this field only to clear target when it equals 8.
     */
    /**
     * State held before the last change. It is not overwritten when leaving state 34 (243 in HUD
     * mode), and trySnapToGround refuses to snap when it is 49.
     */
    private int prevState = -1;
    /**
     * A one-shot state queued for states 62 to 64, 220 and 221; -1 means nothing is queued. It is
     * consumed and reset to -1 when their animation ends, so a queued 0 only ever applies once.
     */
    /**
     * Queued follow-up state; checkBossTrigger fills it only while it is -1.
     */
    private int nextState = -1;

	/**
	 * Stays -1 until an action is applied; moveAndCollide and the player checks compare it with
	 * action codes.
	 */
  /**
   * Starts at -1 so no action number matches until an action is set.
   */
    /**
     * The current state number that the big switch dispatches on; -1 matches no case and runs the
     * default rule. Many rules use a second number while GameState.hudVisible is true, for example
     * 241 in place of 22, 243 in place of 34 and 239 in place of 69.
     */
    /**
     * Starts at -1, which matches no case, so updateState does nothing until a state is set.
     */
    /**
     * Starts at -1, which matches no case in the switches below, so nothing state-specific runs
     * until setActionMapped gives the actor a real state.
     */
    /**
     * Current action id, -1 until the first action is set; in this code it is changed only through
     * setActionMapped.
     */
    /** Animation state code, selects a row of frames in {@link #animation}. */
    public int state = -1;

    /**
     * Together with frameTick, the test phase == 1 && frameTick == 0 gates actions that must run
     * once per animation, such as launch velocities and sounds. State 188 instead tests phase
     * parity, and entering state 187 writes phase from aimAngle.
     */
    /**
     * Direction of the drag vector from GameState.getDirection, refreshed on every projectile update.
     */
    /** Current frame index within the current state's sequence. */
    public int phase;

    /** Ticks spent on the current frame; negative when no frame sequence is used. */
    private int frameTick;

    /** Total ticks elapsed since the current state started. */
    private int elapsed;

	/**
	 * Holds left, top, right and bottom in world units; the tile index of an edge is that edge
	 * divided by 10.
	 */
    /**
     * Bounds are read as at least four ints. Indices 0 and 2 are the horizontal edges, averaged
     * for a centre; indices 1 and 3 are the vertical edges, with bounds[3] used as the feet row
     * and bounds[3] - bounds[1] as the height that several drops add to posY2.
     */
    /**
     * Pixel box, refreshed by computeBounds before findTargets and aimAndFire read it; used as
     * left, top, right, bottom, so (bounds[0] + bounds[2]) << 7 is the centre x already scaled by
     * 256 into fixed point.
     */
    /**
     * Indices 0 and 2 are averaged to get a horizontal centre, and index 1 gives a row; both are
     * divided by 10 to convert them to tile units for GameState.getTile.
     */
    /**
     * Indices are read as [0] left, [1] top, [2] right, [3] bottom; several cases refresh it with
     * computeBounds before testing overlap.
     */
    /**
     * A rectangle stored as [left, top, right, bottom]. Indices 0 and 2 are compared with x
     * positions and indices 1 and 3 with y positions, and posX2/10, posY2/10 give the tile cell
     * passed to GameState.getTile.
     */
  /**
   * Indexes 0 and 2 are the horizontal edges and 1 and 3 the vertical edges, as the overlap and
   * tile tests below read them; states that read it call computeBounds first.
   */
   /**
    * Rectangle as {left, top, right, bottom}, matching how the camera-limit checks in
    * updateInteraction compare bounds[0..3] with limitLeft, limitTop, limitRight and limitBottom.
    */
    /**
     * Rectangle as [left, top, right, bottom] filled by computeBounds; tile lookups divide these
     * by 10.
     */
    /**
     * The layout is left, top, right, bottom: index 0 and index 2 give the side tile columns,
     * index 3 is the feet, and index 1 is the top that a rider stands on.
     */
    /**
     * Main box as left, top, right, bottom in world coordinates once computeBounds has run; it is
     * allocated lazily together with altBounds and hitBounds.
     */
    public int[] bounds;
    /**
     * Box whose centre is where the camera point starts and returns to in updateCamera, and where
     * the ray starts in aimAndFire.
     */
    /**
     * Tested against the player's bounds in states 47, 49, 62, 64, 65, 66, 119 and 121–129,
     * separately from bounds.
     */
    /**
     * A second rectangle. updateAi and the launcher use it as the reach of an attack against the
     * player, and checkPickups uses it as the zone the player must stand in.
     */
  /**
   * Second rectangle: this object's is tested in states 6 and 20–25, the player's in states 4, 5,
   * 18 and 20–25.
   */
    /**
     * Hit area: attackNearby tests other actors' bounds against it, and states 15 and 17 test it
     * against the player.
     */
    /**
     * The attack box uses the same layout as bounds. When index 0 equals index 2 the box has zero
     * width, and the contact, counter and hit checks treat that as having no attack box.
     */
    /**
     * Second box, read from layer 1 of the frame; pushPlayer uses it instead of bounds for kind 10
     * in state 3 and kind 17 in state 20.
     */
    public int[] altBounds;
    /** Collision hitbox bounds. */
    public int[] hitBounds;
    /**
     * Only element 0 is read; it is the frame handed to the animation at the start of
     * updateSpecialMoves.
     */
    /**
     * For kind 26, element 0 selects the sheet pose in draw.
     */
    private int[] path;

    /**
     * When set, runFrame calls computeBounds after the dispatch, so collision boxes follow the
     * position change made earlier in the same frame.
     */
    /** Set when the state changes; cleared once the bounds are recomputed. */
    private boolean dirty;

    /** Sprite sheet, assigned externally. */
    public PagedText animation;

    /**
     * A companion actor that states 9, 10 and 230 move onto this actor's position and facing each
     * frame. A target of kind 12 is released there instead, and many state exits clear this to
     * null.
     */
    /**
     * In state 19 this object is placed above this one each frame and its 0x80 flag is set or
     * cleared by whether the player can reach it.
     */
  /**
   * In state 26, the object created by spawnChain and kept hanging below this one.
   */
    /**
     * In kind 9 a non-null target marks an engaged actor. Grab state 9/13 spawns only while target
     * is null and grabs only while it is set, and most hurt, fall and throw paths reset it to
     * null.
     */
    public Actor target;

    /**
     * The actor being ridden or held. State 4 copies its facing and centre from it, states 76, 178
     * and 179 require it to overlap the player sprite, and states 157, 174, 175 and 208 behave
     * differently when it is null.
     */
    /**
     * Actor this one stands on; stepOnPlatform reads its bounds as a slope and its state to decide
     * whether the actor is pinned to one end.
     */
    /**
     * Set through setCarrier; cases check its kind (3 or 4) and state to decide when this object
     * follows along.
     */
    /**
     * updateAi reads bounds[0] and bounds[2] of the player's carrier as the two edges this actor
     * can jump to.
     */
    /**
     * In kind-9 state 54 this actor and its carrier get the same horizontal velocity until the
     * carrier can no longer advance.
     */
    /** Actor currently carried by this one. */
    public Actor carrier;
    public Actor partner;
    /**
     * Horizontal velocity; a projectile clears it because it sets its position directly, and state
     * 16 reverses and halves it on a wall.
     */
    /**
     * velX is added to posX every frame in 8.8 units. A value of 1365 moves about 5.3 pixels per
     * frame, and 341 moves about 1.3.
     */
    public int velX;
    /**
     * velY persists between frames. accelX and accelY are added to velocity once and then cleared,
     * so a state that wants steady acceleration must set it again each frame.
     */
    private int velY;
    private int accelX;
    private int accelY;

	/**
	 * World position in units; posX2 / 10 is the tile column that groundOffset samples.
	 */
  /**
   * Position used for collision and tiles; dividing by 10 gives the tile column or row.
   */
    /**
     * World position where one tile is 10 units wide, so getTile(posX2 / 10, ...) reads its cell;
     * for example posX2 = 47 is column 4.
     */
    /** World position. */
    public int posX2;
    /**
     * World Y; the snapping code treats the world as 10-unit rows and often places it at row*10-1,
     * one unit above a row boundary.
     */
    public int posY2;

    private int hitCooldown = 0;
    private int invulnTimer = 0;
    private boolean landed = false;

    public int health;
    private Actor grabber;

    /** Coarse distance from the camera centre; see {@link #updateDistance()}. */
    public int baseSpeed = 10;
    /** Draw order key; GameState draws the visible actors in ascending depth. */
    public int depth;
    /**
     * Set at the end of runFrame from posX2 and facing, so it changes whenever the actor moves
     * sideways or turns; GameState's camera speeds up while it keeps changing.
     */
    public int direction;

	/**
	 * Defaults to 1; the constructor sets 2 for kinds 3 and 4.
	 */
    /**
     * Largest baseSpeed at which collidesWithPlayer still does the full box test.
     */
    private int activeRange = 1;
    /**
     * Chooses the sign of state 16's horizontal acceleration and which bounds edge is checked for
     * walls; the player's value sets the throw direction in state 17.
     */
    /**
     * Passed to the sheet as 1 to get mirrored boxes, and decides which side trySnapToGround
     * probes.
     */
    public boolean facingLeft;
    public int damage;

    /**
     * Compared on other actors (carrier, target, attacker) against 4, 8, 12, 16 and 17 to choose
     * ride, release or interaction behaviour.
     */
    /**
     * Type id that attackNearby and the projectile hit code branch on to choose a reaction.
     */
    /**
     * kind selects the branch of the dispatch switch in runFrame. Unlisted kinds do nothing except
     * the bounds and facing bookkeeping at the end.
     */
    /** Actor type, selects behaviour and box layout. */
    public int kind;

    private int extraA;
    /**
     * State 203 pins this to 99. State 201 hands actionTimer - 1 to the carrier, and the hook code
     * passes the selected unit's value plus one to setupSpawn.
     */
    /**
     * Countdown used by states 16 and 24, loaded from angleStep when those states start.
     */
  /**
   * Forced to 101 every frame in states 37 and 38, and set to 1 when the player grabs a state-26
   * object.
   */
    public int actionTimer;
    public int flags2;
    private int extraB;
    /**
     * Reduced by costTable[GameState.difficulty] per hit; reaching the limit switches the actor to its
     * defeat action.
     */
    public int health2;
    /**
     * charging becomes true on entering patrol state 3 or 35 and enables the wall and range
     * turn-around check.
     */
    private boolean charging = false;
    /**
     * armed makes kind 9 use its alternate state numbers: 33, 35, 40 and 43 instead of 2, 3, 10
     * and 25.
     */
    private boolean armed = false;
    /**
     * Countdown used by states 49 and 205. State 206 loads 18 before returning to 205, and 205
     * tests delay-- > 0, so it stays for 18 frames (18 down to 1) and on the 19th falls through to
     * knockBack.
     */
  /**
   * Frame counter in state 6; in ground state 1, a countdown that starts at 60.
   */
    public int delay;
    private int attackPower;
    /**
     * Only bit 0 is read, on the carrier, to choose facingLeft when state 4 dismounts.
     */
    /**
     * In state 3 this is the x position at which the actor stops. It is set from the player's
     * carrier's carrier in state 10.
     */
  /**
   * Orbit angle in ground state 28, advanced by angleStep each frame; in state 6 a non-zero value
   * turns on timed triggering.
   */
    /**
     * In kind 9, angle and angleStep are patrol limits in tiles to the left and to the right of
     * the anchor in linkId. For role 2 they are the sighting distance, multiplied by 10, behind
     * and ahead.
     */
    private int angle;
    /**
     * On the carrier, a value of 1 makes state 4 wait until GameState.fadeTarget equals
     * GameState.fadeLevel, then updates the camera with GameState.CAM_SNAP and zeroes fadeTarget.
     */
    /**
     * Serves several roles by state: delay reload for 16 and 24, frame countdown in 42, vertical
     * speed in 57/58, and in states 0/4 it picks between attaching the player (0) and setting
     * GameState.fadeTarget.
     */
    /**
     * The state that state 3 switches to once the actor passes angle; state 10 sets it to 25.
     */
    public int angleStep;
    /**
     * Holds the id of a linked object for findSpriteById; -1 means no link, and state 57/58 clears
     * it to -1 once resolved.
     */
  /**
   * Reused per state: orbit radius in state 28, frame threshold in state 6, effect argument in
   * state 4.
   */
    /**
     * For kind 16 selects between two reaction sets, 0 or 1, in attackNearby.
     */
    public int baseY;
    /**
     * Read on selectedUnit together with altTargetIndex. A negative linkId releases a unit that
     * lies at smaller posX2 while this actor faces left; a negative altTargetIndex does the same
     * for a unit at larger posX2 while facing right.
     */
    /**
     * checkPickups uses this value to choose the kind of trigger. In updateAi state 10 it instead
     * holds a snapshot of health2, used to measure how much damage was taken since the snapshot.
     */
    /**
     * Id of a linked actor looked up with GameState.findSpriteById, -1 for none; on a kind 22 actor the
     * values 10 to 13 pick which Game counter is zeroed.
     */
    /**
     * linkId has several uses. It is the patrol anchor x in kind 9, a frame countdown in state 55,
     * and a message id in kind-10 state 4, where a value of 0 or below shows nothing.
     */
    public int linkId;
    /**
     * maxHealth is used as a second link id (-1 for none); mode is a sign multiplier for platform
     * speed in 57/58 and picks which carrier state to follow in 47/49.
     */
    /**
     * checkPickups passes the attached sprite's value to GameState.findSpriteById, so here it
     * serves as the id of a linked sprite.
     */
    /**
     * For kind 16 with baseY 1, maxHealth minus health2 is the damage taken so far; a kind 9 actor
     * with value 1 goes straight to action 55 when hit.
     */
    int maxHealth;
  /**
   * Set in state 6: 1 when the timer triggered state 7, 0 when the player did; state 7 spawns
   * effects only for 0.
   */
    /**
     * In kind 5, a role of -1 changes the game state, and any other value is used as a message
     * index. In kind 9, role 2 is a stationary guard that has its own push, sighting and turning
     * logic.
     */
    private int role;
    private int rangeRight;
   /**
    * Index passed to GameState.findSpriteById to reach a linked actor; -1 means no link.
    */
    /**
     * altTargetIndex is passed to GameState.findSpriteById to find the carrier. A value of -1 means
     * there is no carrier to look up.
     */
    private int altTargetIndex;
    /**
     * Passed to setSpinOut as spin; the value 1 picks state 13 on landing, and any other value
     * picks state 9.
     */
    /**
     * mode picks the grab pair: mode 0 uses player action 99 with actor state 11, and any other
     * value uses 100 with 12.
     */
    private int mode;
    /**
     * When set together with debugEnabled, the whole update becomes free movement in steps of 20
     * with no physics.
     */
    public static boolean cutscene;
    private static boolean cached = false;
	/**
	 * A scratch rectangle that inAttackRange fills on each call and every instance shares.
	 */
    private static int[] frameTable = new int[4];
  /**
   * Shared by all actors; index 1 is the pool that hits, falls and kinds of source take from or
   * add to.
   */
    /**
     * Shared; ammo[1] at or below 0 forces state 40 at the start of every update, and state 40
     * writes 0 back when it starts.
     */
   /**
    * Index 1 is raised by spawnWeights[GameState.difficulty] on collection and always clamped to
    * GameState.barMax.
    */
    /**
     * Kind 5 state 4 treats the trigger as live only while ammo[1] is above zero.
     */
    public static int[] ammo;
    /**
     * When non-null, several fall-off checks (knockBack when not active) are skipped, and states
     * 110 to 112 and 246 to 248 place posY2 one unit below its bounds[1] instead of lifting by a
     * fixed step.
     */
    /**
     * The platform currently carrying the player, or null; shared by all instances so only one
     * platform captures the player.
     */
    /**
     * Either this or active must be set before the player can grab a state 17 object.
     */
    public static Actor activeController;
    public static Actor cameraRef;
    /**
     * Cleared by states 93, 191 and 192. An attacker of kind 16 lets the interact input switch to
     * state 24.
     */
    /**
     * Set to the actor running updateAi, and cleared when that actor's defeat animation in state
     * 14 ends.
     */
    /**
     * Cleared when a projectile lands on a kind 9 selectedUnit.
     */
    /**
     * attacker is set to a kind-9 actor each frame it stays in attack state 6 or 41. It is cleared
     * when that actor falls (state 27) or finishes a knockdown.
     */
    public static Actor attacker;
  /**
   * Indexed by GameState.difficulty, so it holds one entry per character type (0 to 2).
   */
    /**
     * Indexed by GameState.difficulty; tryReload subtracts the entry from ammo[1].
     */
    private static int[] costs = {
            10, 10, 20
    };
    /**
     * Player energy maximum per GameState.difficulty; GameState copies it into barMax, the cap of
     * ammo[1], and its HUD shows it as 8 slots on difficulty 0 and 6 otherwise (10 each).
     */
    public static int[] maxEnergy = {
            80, 60, 60
    };
    /** First half: state codes; second half: the key checked for each of them. */
    private static int[] stateCodes = {
            62, 63, 64, 65568, 65568
    };
	
	/**
	 * Midpoint of bounds, set at the end of each moveAndCollide.
	 */
    /**
     * Target centre used by alignTo when flag 4 (horizontal) or 1<<5 (vertical) is given.
     */
    private static int centerX;
    private static int centerY;
	/**
	 * Tile codes written by groundOffset. Codes 10 and up count as foot ground, 12 and up block
	 * the line of sight, and 18 and up are walls.
	 */
    /**
     * Tile codes around the actor, compared with values such as 26, 20, 19, 12, 9, 7, 5, 3 and 2
     * to choose transitions. updatePlayer calls moveAndCollide(false) before the checks that read them.
     */
  /**
   * Read in state 14: 22 blocks the jump and turn keys, and 12 or more turns a jump key into a
   * detach with alignTo.
   */
    private static int floorCode;
    private static int ceilCode;
    private static int lowerCode;
    private static int footCode;
    private static int belowCode;
    /**
     * In grab states 11 and 12, a value of exactly 20 in leftCode or rightCode drags the held
     * player 10 units right or left each frame. leftCode is checked first.
     */
    private static int leftCode;
    private static int lowerRightCode;
    /**
     * Wall-height codes on each side. Values 1, 2 and 3 pick states 110, 111 and 112 (246 to 248
     * while the HUD is visible) when state 12 runs into a tile code of 19 or more.
     */
    private static int leftWallHeight;
    private static int flashTimer;
    private static int sampleX;
    private static int sampleY;
	/**
	 * Set when groundOffset finds standing ground other than code 18; settleOnGround loops until
	 * it is true.
	 */
    /**
     * Cleared at the start of the update when flags2 has bit 16 outside state 40, or bit 128. Many
     * rules branch on it, for example 91 versus 92 and whether a fall ends in knockBack.
     */
    /**
     * Together with activeController, this decides whether the actor reacts to input at all; when
     * both are unset, the decision methods return false.
     */
    public static boolean active;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    private static boolean inWater;
    private static boolean airControl;
    public static final int[] stateSlots = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20,
            21, -1, -1, 23, 25, 0, -1, -1, -1, -1};
    /**
     * Shared drawing target for draw; it must be assigned before any actor is drawn.
     */
    public static Graphics graphics;
  /**
   * Reset to 0 on the player when a state-18 object is struck.
   */
    /**
     * Contact damage from an attack state is dealt only while attacks is 0.
     */
    private int attacks = 0;
    /**
     * Counts down by one per update while positive and never goes below zero here.
     */
    /**
     * tryReload starts a reload only while this is 0, then sets it to 3.
     */
    private static int objectCount;
    public static int difficulty;
    private static int pressCount;
    private static int repeatCount;
    private static boolean busy;
    private static boolean locked;
    private static boolean waiting;
    private static boolean holding;
    private static boolean blocked;
    private static boolean stalled;
    private static boolean suspended;
    private static boolean latched;
   /**
    * Set to this actor's extraA while the player stands in a state-28 zone, and reset to -1 when
    * the player leaves it.
    */
    private static int pendingState = -1;
    /**
     * chargeTime grows by 6 on each frame that the player overlaps a kind-10 actor in state 2 or
     * 3, and it is capped at GameState.maxCharge.
     */
    public static int chargeTime;
    public static boolean debugEnabled = false;
    private static boolean showHitboxes = false;
    private static boolean levelDone = false;
    /**
     * While true, the tile re-check after movement is skipped. It is set entering states 20 and
     * 21, on the state 55 and 57 drops and on a wall contact in state 22, and cleared by states 6,
     * 21, 34, 57 and the walking block.
     */
    private static boolean godMode = false;
    private static boolean jumpBoost = false;
    /**
     * Has two meanings: updateCamera uses 0 for flying out and 1 for flying back, and
     * updateControls overwrites it with the sign of swingAngle, 1 or -1.
     */
    private static int moveState;
    /**
     * Together with bonusCount, the camera or pivot point in fixed point; a pair of zeros means
     * unset, and updateCamera then restarts from the actor's centre.
     */
    public static int cameraX;
    public static int velocityFloor;
    /**
     * Target point for state 140: [0] is the x goal and [1] the y goal. Both are reset to 0 when
     * the actor arrives within 8 units.
     */
    /**
     * Receives the linked actor's pixel position when updateCamera chooses action 140.
     */
    private static int[] counters = new int[2];
  /**
   * Together with cooldownTimer and mouseY, these hold line end points in 8.8 fixed point, since
   * render shifts them right by 8 before drawing.
   */
    /**
     * dragStartX and dragStartY hold the ray origin in aimAndFire, and cooldownTimer and mouseY
     * hold its moving tip, all in fixed point.
     */
    /**
     * With dragStartY this is the start of the vector every projectile follows.
     */
    private static int dragStartX;
    private static int dragStartY;
    /**
     * With mouseY this is the end of that vector and also the point a projectile snaps to when it
     * would overshoot.
     */
    private static int cooldownTimer;
    private static int mouseY;
    /**
     * The unit picked by findTargets for the hook. It is released and cleared when its animation
     * finishes, when it stops colliding, or when it sits on the wrong side, and is always null
     * after state 140 arrives.
     */
    /**
     * Actor a projectile in state 1 or 12 resolves against on arrival; it is cleared afterwards,
     * so it is resolved at most once.
     */
    public static Actor selectedUnit = null;
    /**
     * Scratch list rebuilt by findTargets and aimAndFire; it is cleared to null first, so the
     * first null ends a scan.
     */
    private static Actor[] actorPool = new Actor[32];
  /**
   * Degrees with 90 as the start value; render maps it to sprite frames and to phase.
   */
    /**
     * Reset to 90 when state 187 starts; phase then becomes (90 - 30 + 10) / 20 = 3.
     */
    /**
     * Aim angle in degrees, kept within 30..150; at 90 the ray has no x step.
     */
    /**
     * aimAngle feeds the phase given to a deflected thrown actor: (90 - 30 + 10) / 20 = 3.
     */
    private static int aimAngle = 90;
    public static int fireTimer;
    public static boolean chasing;
    /**
     * Saves angleStep before state 42 counts it down, so the value can be restored afterwards.
     */
    private int aimX;
    /**
     * Set to 8 whenever the 1 input is held with actionMask 2 in the post-processing.
     */
    /**
     * Shared meter: set to 8 as a countdown when entering 21, and filled by contacts in states
     * 39–40.
     */
    /**
     * A meter shared by all actors and filled by isSkidding. Any player state other than the three
     * skid states resets it to zero.
     */
    public static int coins;
    /**
     * Gate so that one continuous contact in state 40 adds to coins only once; re-armed when the
     * player moves off.
     */
    private static boolean contactArmed = true;
    /**
     * Shot counter for specialWeapon: each fire goes to state 220 and decrements it. At 0 or below,
     * state 227 is used instead and the counter returns to the -1 marker.
     */
    public int specialAmmo = -1;
    private static boolean pausedFlag = false;
    private static boolean flashing = false;
    public static boolean combo = false;
    /**
     * With engaged also set and the 65568 input held, the whole update is skipped for that frame.
     */
    /**
     * Toggled by updateTowing. While it and engaged are both true, updateChase and setSpinOut
     * return at once and do nothing.
     */
    public static boolean blockHeld = false;
    public static boolean bossMode = false;
    public static boolean engaged = false;
    public static boolean autoMode = false;
    public static boolean specialWeapon = false;
	
	/**
	 * Indexed by GameState.difficulty, so only indices 0 to 2 exist.
	 */
    /**
     * This table is indexed by GameState.difficulty, not by difficulty. Kind 9 compares health2
     * against half of the entry, so characterType 1 gives 120 >> 1 = 60.
     */
    private static int[] healthByDifficulty = {
            100, 120, 150
    };
    private static int[] frameDelays = {
            100, 120, 150
    };
    /**
     * Damage per hit, indexed by GameState.difficulty.
     */
    /**
     * costTable and damageTableB give the health taken from a kind-9 actor per player hit, indexed
     * by GameState.difficulty. damageTableB is used for player state 64.
     */
    private static int[] costTable = {
            40, 30, 30
    };
    private static int[] damageTableB = {
            40, 30, 30
    };
    private static int[] spawnWeights = {
            20, 20, 20
    };
   /**
    * Owner of the slope segment the player last dropped off with the key test in drawSegment; that
    * owner's segment is not snapped to again until the player stops overlapping it.
    */
    private static Actor spare;
    /**
     * Set while riding a kind 4 carrier in state 114 with the 16388 input held, and consumed once
     * when state 22 detaches from that carrier.
     */
    /**
     * While jumpHeld is true, the patrol code skips tryEngage against the player but can still
     * engage GameState.exitActor.
     */
    private boolean jumpHeld = false;
    /**
     * Only ever cleared, by states 6 and 228.
     */
    /**
     * Set to null on HUD-hidden frames and in state 233; nothing shown here gives it a value.
     */
    private Actor ridePartner = null;
    /**
     * Swing radius factor; updateControls clamps it to 4..16 and then nudges it one step per frame
     * back into 8..12.
     */
    /**
     * Number of 1350-unit fixed-point segments between the pivot and the rider; placeRider and the
     * grab test multiply by it.
     */
    private int speed = 1;
	/**
	 * Defaults to 10; kind 11 takes record entry 7.
	 */
    /**
     * Segment limit of the swing; the grab reach is 1350 * detectRange and the rider can descend
     * only to detectRange - 4.
     */
    private int detectRange = 10;
    private int angularVel = 0;
    private int swingAngle = 0;
    public static int objectiveCount;
   /**
    * Indexed by GameState.difficulty; state 16 copies this entry into energy, and angleTable's entry into
    * bestScore.
    */
    /**
     * Value energy is reset to by the pickups in states 27 and 0, indexed by GameState.difficulty.
     */
    public static final int[] rangeTable = {
            15, 10, 5
    };
    /**
     * Value bestScore is reset to by the pickups in states 28 and 13, indexed by GameState.difficulty.
     */
    public static final int[] angleTable = {
            15, 10, 5
    };
    /**
     * Selects the attack behaviour: 0 fires from the stance, 1 uses energy and states 162 and 187,
     * 2 enables hook states 91 and 92, and 8 enters the aim state 187.
     */
  /**
   * Must be 0 for key mask 65568 to put the player into state 160 in states 20–25.
   */
    /**
     * Any nonzero actionMask makes isTargetable return false and blocks the grab in state 9/13.
     * The checkpoint saves actionMask together with allowedMask.
     */
    public static int actionMask;
    /**
     * Read only with actionMask 1. A positive value lets the 65568 input enter aim state 187, and
     * state 186 calls tryAction(0) only when it is at or below 0.
     */
    public static int energy;
    public static int bestScore = 0;
    /**
     * Bit 2 lets walking and post-processing turn on hookActive, so findTargets and selectedUnit
     * are only touched when it is set.
     */
    public static int allowedMask;
    public static int flagBits;

    /**
     * Drops the three box arrays and the target and partner references; carrier is left as is, and
     * computeBounds reallocates the boxes on its next full run.
     */
    final void clearLinks() {
        bounds = null;
        altBounds = null;
        hitBounds = null;
        target = null;
        partner = null;
    }

    /**
     * Attaches {@code carrier} as this actor's carried child. Replacing or clearing a carry also
     * clears the previous child's "carried" flag bit ({@code 1<<8}).
     */
    private void setCarrier(Actor carrier) {
        // The old child's bit 8 is cleared first, so the bit stays set only on the actor that is
        // currently carried.
        if (this.carrier != null) {
            this.carrier.flags &= ~(1 << 8);
            this.carrier = null;
        }
        // Passing null just detaches the current child.
        if (carrier != null) {
            this.carrier = carrier;
            carrier.flags |= (1 << 8);
        }
    }

    /**
     * Sets a new animation state code. When the state actually changes, resets {@link #phase},
     * {@link #frameTick} and {@link #elapsed} and clears the paused-animation flag.
     */
    final void setAction(int action) {
        // While the block is held and engaged, or in boss mode, a request for 21 or 22 is ignored
        // when the actor is currently in 239 or 69.
        if (((blockHeld && engaged) || bossMode) && (action == 21 || action == 22) && (state == 239 || state == 69)) {
            return;
        }
        // For kind 0, entering 36 (or 243 in HUD mode, only when it is a real change) stores the
        // current posY2 in the static difficulty.
        if (kind == 0) {
            if (GameState.hudVisible) {
                if (action == 243 && action != state) {
                    difficulty = posY2;
                }
            } else if (action == 36) {
                difficulty = posY2;
            }
            // Going from 49 to 36 moves the actor down by its box height, e.g. bounds[1]=40 and
            // bounds[3]=70 give posY2 += 30; bounds must already exist.
            if (action == 36 && state == 49) {
                posY2 += bounds[3] - bounds[1];
            }
            // State 4 (244 in HUD mode) can only be left for 5 (245) or 203; any other request
            // returns with nothing changed.
            if (state == (GameState.hudVisible ? 244 : 4) && action != (GameState.hudVisible ? 245 : 5)
                    && action != 203) {
                return;
            }
        }
        if (GameState.state == 8 && kind == 9 && action == 0) {
            GameState.incrementCounter(0);
        }
        // Setting the same code again does nothing, so a running animation is not restarted.
        if (action != state) {
            if (state != (GameState.hudVisible ? 243 : 34)) {
                prevState = state;
            }
            state = action;
            phase = 0;
            frameTick = 0;
            elapsed = 0;
            flags &= ~(1 << 6);
            // Stays true until computeBounds does a full recompute; the early-return kinds there
            // never clear it.
            dirty = true;
        }
    }

    /**
     * Like {@link #setAction(int)}, but for kind 0 in HUD mode first maps the state code to its alternate variant.
     */
    final void setActionMapped(int action) {
        // Unlike setAction, 21 and 22 are refused here whatever the current state is.
        if (((blockHeld && engaged) || bossMode)
                && (action == 21 || action == 22))
            return;
        // Codes missing from this table pass through unchanged, and none of the mapped 2xx results
        // is itself a key.
        if (GameState.hudVisible && kind == 0) {
            switch (action) {
                case 6:
                    action = 228;
                    break;
                case 48:
                case 49:
                    action = 249;
                    break;
                case 40:
                    action = 238;
                    break;
                case 11:
                    action = 235;
                    break;
                case 12:
                    action = 234;
                    break;
                case 80:
                    action = 257;
                    break;
                case 81:
                    action = 255;
                    break;
                case 10:
                    action = 230;
                    break;
                case 0:
                case 1:
                case 30:
                    action = 233;
                    break;
                case 69:
                    action = 239;
                    break;
                case 21:
                    action = 240;
                    break;
                case 22:
                    action = 241;
                    break;
                case 62:
                    action = 236;
                    break;
                case 36:
                case 34:
                    action = 243;
                    break;
                case 4:
                    action = 244;
                    break;
                case 5:
                    action = 245;
                    break;
                case 2:
                    action = 226;
                    break;
                case 9:
                    action = 237;
                    break;
                case 50:
                    action = 250;
                    break;
                case 51:
                    action = 251;
                    break;
                case 106:
                    action = 219;
                    break;
            }
        }
        if (kind == 0) {
            // In HUD mode 36 has already been mapped to 243, so the checks on 36 below only match
            // outside HUD mode.
            if (!GameState.hudVisible && action == 36 && GameState.level != 1) {
                difficulty = posY2;
            }
            if (action == 36 && state == 49) {
                posY2 += bounds[3] - bounds[1];
            }
            if (state == (GameState.hudVisible ? 244 : 4) && action != (GameState.hudVisible ? 245 : 5)
                    && action != 203) {
                return;
            }
        }
        if (GameState.state == 8 && kind == 9 && action == 0) {
            GameState.incrementCounter(0);
        }
        if (action != state) {
            if (state != (GameState.hudVisible ? 243 : 34)) {
                prevState = state;
            }
            state = action;
            phase = 0;
            frameTick = 0;
            elapsed = 0;
            flags &= ~(1 << 6);
            dirty = true;
        }
    }

    /**
     * Returns true on the last tick of the current state's final frame (or on that frame at all,
     * for a zero-delay frame).
     */
    final boolean isAnimationDone() {
        // The frame index must be the last one, e.g. phase 3 for a four-frame state.
        if (phase != animation.frameCount(state) - 1) return false;
        int frames;
        // A delay of 0 holds the frame forever, so reaching it counts as done. Otherwise the tick
        // must be delay-1, e.g. delay 5 needs frameTick 4.
        if ((frames = animation.frameDelay(state, phase)) != 0 && frameTick != frames - 1) return false;
        return true;
    }

    /**
     * Draws the actor at its current position. Does nothing if no animation sheet is assigned.
     */
    final void draw(int offsetX, int offsetY) {
        if (animation == null) return;

        // Kind 26 takes its pose from path[0], and kinds 0 and 28 force pose 0; other kinds leave
        // the sheet's pose as it is.
        if (kind == 26) {
            animation.setPalette(path[0]);
        } else if (kind == 0) {
            animation.setPalette(0);
        }
        if (kind == 28) {
            animation.setPalette(0);
        }

        // The mode follows the signs. With frameTick >= 0 the animated frame is drawn. With a
        // negative frameTick and state >= 0 the state's single sprite is drawn, and with both
        // negative, phase is a direct frame index; if all three are negative, nothing is drawn.
        if (frameTick >= 0) {
            animation.drawFrame(graphics, state, phase, posX2, posY2, flags, offsetX, offsetY);
        } else if (state >= 0) {
            animation.drawSprite(graphics, state, posX2, posY2, flags);
        } else if (phase >= 0) {
            animation.drawFrame(graphics, phase, posX2, posY2, flags, offsetX, offsetY);
        }
    }

    /**
     * Advances the animation frame counter, wrapping back to frame 0 after the last
     * frame.
     */
    final void advanceFrame() {
        // Bit 6 pauses the animation, a negative frameTick marks static drawing, and a zero delay
        // holds the frame, so none of these advance.
        if ((flags & (1 << 6)) != 0 || animation == null)
            return;
        if (frameTick < 0)
            return;
        int frames;
        if ((frames = animation.frameDelay(state, phase)) == 0)
            return;
        // With delay 3, ticks 1 and 2 stay on the frame, and on the third tick frameTick resets
        // and phase advances, so each frame lasts exactly delay ticks.
        frameTick++;
        elapsed++;
        if (frames > frameTick) return;
        frameTick = 0;
        phase++;
        // Wrapping to frame 0 also resets the attacks count, so it starts fresh on each animation
        // cycle.
        if (phase >= animation.frameCount(state)) {
            phase = 0;
            attacks = 0;
        }
    }

    /**
     * Recomputes {@link #bounds}, {@link #altBounds} and {@link #hitBounds} from the current animation frame
     * and offsets them into world coordinates. Kinds 5, 22 and 23, and kinds 8 and 12 in some cases,
     * keep the bounds they already have.
     */
    public final int[] computeBounds() {
        // Kinds 5 and 22, kind 12 unless the current level's frameDurations entry is 3, and kind 8
        // in that case or in state 21 return the existing bounds unchanged, which may still be
        // null.
        if (kind == 22 || (kind == 8 && (GameState.levelTilesets[GameState.level] != 3 || state == 21)) || kind == 5
                || (kind == 12 && GameState.levelTilesets[GameState.level] != 3)) {
            return bounds;
        }
        if (kind == 23) {
            return bounds;
        }
        dirty = false;

        // All three arrays are created together, so a non-null bounds means the other two exist as
        // well.
        if (bounds == null) {
            bounds = new int[4];
            altBounds = new int[4];
            hitBounds = new int[4];
        }

        if (animation != null) {
            if (frameTick >= 0) {
                // Layer 0 of the current frame gives the main box relative to the actor origin;
                // facingLeft selects the mirrored variant.
                animation.accumulateOffset(bounds, state, phase, 0, (facingLeft ? 1 : 0));
            } else {
                if (state >= 0) {
                    animation.resetMetrics(bounds, state);
                } else {
                    if (phase >= 0) {
                        animation.accumulatePosition(bounds, phase, 0, (facingLeft ? 1 : 0));
                    }
                }
            }
            if (frameTick >= 0) {
                animation.accumulateOffset(altBounds, state, phase, 1, (facingLeft ? 1 : 0));
            } else {
                animation.accumulatePosition(altBounds, state >= 0 ? state : phase, 1, (facingLeft ? 1 : 0));
            }
            // Kind 11 uses a detection box that spans detectRange*5 on each side and the same
            // distance below the origin, e.g. detectRange 10 gives -50..50 by 0..50.
            if (kind == 11) {
                hitBounds[0] = -detectRange * 5;
                hitBounds[1] = 0;
                hitBounds[2] = detectRange * 5;
                hitBounds[3] = detectRange * 5;
            } else if (kind == 26) {
                animation.accumulateBox(hitBounds, state, phase, 0, 0, (facingLeft ? 1 : 0));
            } else if (frameTick >= 0) {
                // For frame-driven and static drawing alike, the hit box is a copy of the main
                // box.
                for (int index = 0; index < 4; index++) {
                    hitBounds[index] = bounds[index];
                }
            } else {
                for (int index = 0; index < 4; index++) {
                    hitBounds[index] = bounds[index];
                }
            }
        }

        // Shifts the relative boxes to world coordinates, e.g. [-5,-20,5,0] at (100,200) becomes
        // [95,180,105,200].
        bounds[0] += posX2;
        bounds[1] += posY2;
        bounds[2] += posX2;
        bounds[3] += posY2;

        altBounds[0] += posX2;
        altBounds[1] += posY2;
        altBounds[2] += posX2;
        altBounds[3] += posY2;

        hitBounds[0] += posX2;
        hitBounds[1] += posY2;
        hitBounds[2] += posX2;
        hitBounds[3] += posY2;
        return bounds;
    }

    /**
     * Edges are inclusive, so boxes that only touch (a[2]==b[0]) count as overlapping. A null or
     * too-short array raises an exception, which is caught and reported as no overlap.
     */
    static boolean rectsOverlap(int[] a, int[] b) {
        try {
            if (a[0] > b[2]) return false;
            if (a[2] < b[0]) return false;
            if (a[1] > b[3]) return false;
            if (a[3] < b[1]) return false;
            // Degenerate (single-point) boxes never overlap.
            if (a[0] == a[2] && a[1] == a[3]) return false;
            if (b[0] == b[2] && b[1] == b[3]) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Inclusive test against a left, top, right, bottom box.
     */
    private static boolean pointInRect(int x, int y, int[] rect) {
        if (x < rect[0]) return false;
        if (x > rect[2]) return false;
        if (y < rect[1]) return false;
        if (y > rect[3]) return false;
        return true;
    }

    /**
     * Recomputes {@link #baseSpeed} as a coarse distance of this actor from the camera centre.
     */
    public final void updateDistance() {
        // The camera centre is taken as 64 and 64 units past the camera origin.
        int dx = posX2 - (GameState.cameraX + 64);
        int dy = posY2 - (GameState.cameraY + 64);
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        // Vertical distance counts in 112-unit steps for kind 11 with role 4 and in 56-unit steps
        // otherwise; horizontal uses 128. For example dx=300 and dy=60 give 2+1=3.
        if (kind == 11 && role == 4) {
            baseSpeed = (dx / 128) + (dy / 112);
        } else {
            baseSpeed = (dx / 128) + (dy / 56);
        }
    }

    /**
     * Overlap test against the player. Short-circuits on the cheap
     * {@link #baseSpeed} distance gate before doing a full bounds computation.
     */
    public final boolean collidesWithPlayer() {
        // Kind 8 in state 27 skips the distance gate and recompute and tests its existing bounds
        // directly.
        if (kind == 8 && state == 27) {
            return rectsOverlap(GameState.viewBounds, bounds);
        }
        updateDistance();
        // With the default activeRange of 1, only actors within about one coarse step of the
        // camera centre get a full test.
        if (baseSpeed <= activeRange) {
            computeBounds();
            if (kind == 12) {
                // A kind 12 actor whose bounds were never built counts as a hit.
                if (bounds == null) return true;
                // The player's box is copied so narrowing it below does not change the player's
                // own bounds.
                int[] box = new int[4];
                for (int index = 0; index < 4; index++) {
                    box[index] = GameState.playerSprite.bounds[index];
                }
                // In player states 11 and 12, the player's front edge is pulled in by 5 units.
                if (GameState.playerSprite.state == 11 || GameState.playerSprite.state == 12) {
                    if (!GameState.playerSprite.facingLeft) {
                        box[2] -= 5;
                    } else {
                        box[0] += 5;
                    }
                }
                if (42 == GameState.playerSprite.state) {
                    return false;
                }
                return rectsOverlap(box, bounds);
            } else {
                // Other kinds test hitBounds, not bounds, against GameState.viewBounds.
                return rectsOverlap(GameState.viewBounds, hitBounds);
            }
        }
        return false;
    }

    /**
     * Sets the given state and aligns the position to the new bounds according to the bits of {@code flags};
     * with bit 0 set, the state is applied after the alignment instead of before it.
     */
    private void alignTo(int code, int flags) {
        // The mapping applies to every kind, unlike the one in setActionMapped. That method maps
        // again afterwards, but none of these results is a key there, so the second pass changes
        // nothing.
        if (GameState.hudVisible) {
            switch (code) {
                case 48:
                case 49:
                    code = 249;
                    break;
                case 40:
                    code = 238;
                    break;
                case 11:
                    code = 235;
                    break;
                case 12:
                    code = 234;
                    break;
                case 10:
                    code = 230;
                    break;
                case 0:
                case 1:
                case 30:
                    code = 233;
                    break;
                case 69:
                    code = 239;
                    break;
                case 62:
                    code = 236;
                    break;
                case 51:
                    code = 251;
                    break;
                case 50:
                    code = 250;
                    break;
                case 9:
                    code = 237;
                    break;
                case 2:
                    code = 226;
                    break;
            }
        }
        // Without bit 0 the new state is applied and the boxes are recomputed first, so the
        // alignment uses the new frame; with bit 0 it uses the boxes already computed.
        if ((flags & 1) == 0) {
            setActionMapped(code);
            computeBounds();
        }
        // Only the first matching horizontal flag applies: 1<<11 left edge, 1<<12 right edge, 4
        // centre on centerX, 8 cell middle. For example, with flag 8, posX2=123 becomes
        // 123-(3-5)=125.
        if ((flags & (1 << 11)) != 0) {
            posX2 = bounds[0];
        } else if ((flags & (1 << 12)) != 0) {
            posX2 = bounds[2];
        } else if ((flags & 4) != 0) {
            int mid = bounds[0] + bounds[2] >> 1;
            posX2 += centerX - mid;
        } else if ((flags & 8) != 0) {
            posX2 -= posX2 % 10 - 5;
        }
        // Only the first matching vertical flag applies. 1<<13 floors the bottom to a row (87
        // gives 79) and 1<<14 rounds it (87 gives 89). 1<<8 uses the top's row (43 gives 39) and
        // 1<<9 the row after it (43 gives 49).
        if ((flags & 64) != 0) {
            posY2 = bounds[1];
        } else if ((flags & 128) != 0) {
            posY2 = bounds[3];
        } else if ((flags & (1 << 13)) != 0) {
            posY2 = bounds[3] / 10 * 10 - 1;
        } else if ((flags & (1 << 14)) != 0) {
            posY2 = (bounds[3] + 5) / 10 * 10 - 1;
        } else if ((flags & (1 << 8)) != 0) {
            posY2 = bounds[1] / 10 * 10 - 1;
        } else if ((flags & (1 << 9)) != 0) {
            posY2 = (bounds[1] / 10 + 1) * 10 - 1;
        } else if ((flags & (1 << 5)) != 0) {
            int mid = bounds[1] + bounds[3] >> 1;
            posY2 += centerY - mid;
        } else if ((flags & (1 << 10)) != 0) {
            // Adds the distance from the top edge to the origin once more.
            posY2 += posY2 - bounds[1];
        }
        // Flag 1<<4 is checked independently and after the others, snapping Y to the middle of its
        // 10-unit cell.
        if ((flags & (1 << 4)) != 0) {
            posY2 -= posY2 % 10 - 5;
        }
        if ((flags & 1) != 0) {
            setActionMapped(code);
        }
    }

    /**
     * Switches to state 36 centred vertically, moves down slightly and starts a vertical motion
     * with the given velocity.
     */
    private void knockBack(int vy) {
        // Flag 1<<5 centres the new box vertically on centerY before the downward nudge.
        alignTo(36, (1 << 5));
        posY2 += 5;
        velY = vy;
        accelY = 1024;
    }

    /**
     * Starts a reload when the cooldown is over: spends ammo, bumps counter 3 and marks the game state dirty.
     */
    private static boolean tryReload() {
        // Returns true whenever the cooldown is 0, even if ammo[1] was not above 0 and nothing was
        // spent.
        if (objectCount == 0) {
            objectCount = 3;
            if (ammo[1] > 0) {
                ammo[1] -= costs[GameState.difficulty];
                GameState.incrementCounter(3);
            }
            GameState.dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Queues the follow-up state from {@link #stateCodes} when the current state matches one of its
     * entries and that entry's key is held.
     */
    private void checkBossTrigger() {
        if (nextState != -1) return;
        int[] codes = stateCodes;
        // With five entries the half is (5+1)>>1=3, so k runs over 0 and 1 and the key for code k
        // is at index k+3.
        for (int k = 0; k < ((codes.length + 1) >> 1) - 1; k++) {
            if ((state == codes[k]) && GameState.isHeld(codes[k + ((codes.length + 1) >> 1)])) {
                // The queued state is the next code in the list (62 leads to 63, 63 to 64) unless
                // specialWeapon forces 220.
                nextState = specialWeapon ? 220 : codes[k + 1];
                break;
            }
        }
    }

    /**
     * Keeps the player from walking into this actor: on overlap, places the player beside it
     * and stops the player's horizontal motion.
     */
    private void pushPlayer() {
        int[] box;
        // Kind 10 in state 3 and kind 17 in state 20 block with their second box.
        if ((kind == 10 && state == 3) || (kind == 17 && state == 20)) {
            box = altBounds;
        } else {
            box = bounds;
        }
        // The push applies only while the player is in a state up to 36 or in 233–243.
        if (rectsOverlap(GameState.playerSprite.bounds, box)
                && !(blockHeld && engaged)
                && (GameState.playerSprite.state <= 36 || (GameState.playerSprite.state >= 233 && GameState.playerSprite.state <= 243))) {
            // A player to the left is placed so the half-widths just meet, e.g. actor at 200,
            // player width 20 and box width 30 give 200-10-15=175; the right side mirrors this.
            if (GameState.playerSprite.posX2 <= posX2 && (GameState.playerSprite.velX > 0 || GameState.playerSprite.state == 9 && GameState.playerSprite.velX <= 0)) {
                GameState.playerSprite.posX2 = posX2 - (GameState.playerSprite.bounds[2] - GameState.playerSprite.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.velX = 0;
            } else if (GameState.playerSprite.posX2 > posX2 && (GameState.playerSprite.velX < 0 || GameState.playerSprite.state == 9 && GameState.playerSprite.velX >= 0)) {
                GameState.playerSprite.posX2 = posX2 + (GameState.playerSprite.bounds[2] - GameState.playerSprite.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.velX = 0;
            }
        }
    }

    /**
     * Checks the tile ahead at head height; if it is a ledge tile (code 19 or above) with free space
     * around it, snaps onto its edge, switches state (unless the tile is 26) and returns true.
     */
    private boolean trySnapToGround() {
        // The row is taken just below the top edge, and the probe column lies 2 units beyond the
        // leading edge; other is the column behind it.
        int row = (bounds[1] + 5) / 10;
        int col, other;
        if (facingLeft) {
            col = (bounds[0] - 2) / 10;
            other = col + 1;
        } else {
            col = (bounds[2] + 2) / 10;
            other = col - 1;
        }
        int tile;
        // The tile must be 19 or higher and empty above, the column behind must be empty over rows
        // -1 to +2, and the previous state must not be 49.
        if ((tile = GameState.getTile(col, row)) >= 19
                && prevState != 49
                && GameState.getTile(col, row - 1) <= 0
                && GameState.getTile(other, row) <= 0
                && GameState.getTile(other, row - 1) <= 0
                && GameState.getTile(other, row + 1) <= 0
                && GameState.getTile(other, row + 2) <= 0) {
            // Facing left snaps to the tile's right edge (col*10+10), otherwise to its left edge,
            // one unit above the row top.
            posX2 = facingLeft ? (col * 10 + 10) : (col * 10);
            posY2 = row * 10 - 1;
            if (tile != 26) {
                // Tile 21 leads to state 83, other qualifying tiles to 48, and tile 26 keeps the
                // current state; the static godMode flag is cleared in every snapping case.
                setActionMapped(tile == 21 ? 83 : 48);
            }
            godMode = false;
            return true;
        }
        return false;
    }


/*
 * Actor holds one game object's tile position, bounds, state and per-kind settings, built from a
 * short[] record. Tiles are 10 units wide, so positions and edges are divided by 10 before
 * GameState.getTile is read. groundOffset samples tiles around the feet into static scratch
 * fields, and moveAndCollide uses those fields to lift the actor onto ground and push it out of
 * walls, then sets centerX and centerY. chooseAction, tryEngage, inAttackRange and isLineBlocked
 * compare this actor with GameState.playerSprite. All statics are shared by every actor, so the
 * values from one call are only good until the next actor's call.
 */

	private int chosenAction;
	private static int rightCode;
	private static int leftCount;
	private static int rightWallHeight;
	
	// Reads the tiles around the feet and returns how far the actor stands into the floor or slope.
	private int groundOffset() {
		computeBounds();
		int lift = 0;
		// feetY is one unit below the bottom edge, which is the row the feet rest in.
		final int topY = bounds[1];
		final int feetY = bounds[3] + 1;
		active = false;
		// airControl starts true while the actor moves vertically; the branches below clear it or
		// force it on.
		airControl = (velY != 0);
		final int column = posX2 / 10;
		floorCode = GameState.getTile(column, topY / 10);
		ceilCode = GameState.getTile(column, topY / 10 + 1);
		footCode = GameState.getTile(column, feetY / 10);
		lowerCode = GameState.getTile(column, feetY / 10 - 1);
		belowCode = GameState.getTile(column, feetY / 10 + 1);
		leftCount = GameState.getTile(column - 1, feetY / 10);
		lowerRightCode = GameState.getTile(column + 1, feetY / 10);
		// lift starts as the depth into the foot tile; for example, a bottom of 44 gives feetY 45, so
		// lift is 5.
		if (footCode >= 10 || 7 == footCode || 23 == footCode) {
			lift = (feetY % 10);
			// When the top tile and the tile under it are both solid, the actor is embedded, so no
			// snapping is done.
			if (floorCode >= 12 && ceilCode >= 12) {
				airControl = false;
			}
			else if (lowerCode >= 10) {
				lift += 10;
				belowCode = footCode;
				footCode = lowerCode;
				inWater = false;
			}
			if (footCode != 18) {
				active = true;
			}
			// halfX is half the x offset inside the tile (0 to 4). The surface height is halfX, halfX + 5,
			// 10 - halfX or 5 - halfX for codes 14/24 to 17/27; for example, posX2 47 gives halfX 3, so
			// code 16 subtracts 7.
			if (((footCode >= 14 && footCode <= 17)) || ((footCode >= 24 && footCode <= 27))) {
				final int halfX = (posX2 % 10) >> 1;
				if (footCode == 14 || footCode == 24) {
					lift -= halfX;
				}
				else if (footCode == 15 || footCode == 25) {
					lift -= halfX + 5;
					// Kind 9 gets one unit less lift on these slopes, so it sits one unit lower.
					if (kind == 9) {
						--lift;
					}
				}
				else if (footCode == 16 || footCode == 26) {
					lift -= 5 - halfX + 5;
				}
				else if (footCode == 17 || footCode == 27) {
					lift -= 5 - halfX;
				}
				inWater = false;
				airControl = true;
			}
			else if (footCode == 12) {
				lift -= posX2 % 10;
				inWater = false;
				airControl = true;
			}
			else if (footCode == 13) {
				lift -= 10 - posX2 % 10;
				inWater = false;
				airControl = true;
			}
		}
		return lift;
	}
	
	/**
	 * With snap false it only probes the walls; with snap true it also snaps to the ground and pushes
	 * out of walls.
	 */
	private void moveAndCollide(final boolean snap) {
		// groundOffset clears inWater on stepped and sloped ground, so the wall push below runs
		// only on flat ground or in the air.
		inWater = true;
		final int lift = groundOffset();
		int leftWallX = bounds[0] - 1;
		int rightWallX = bounds[2] + 1;
		int top = bounds[1];
		// The probe stops 5 units above the bottom, so a low step is not taken for a wall.
		int probeBottom = bounds[3] - 5;
		if (state == 12 || state == 154 || state == 30 || state == 31) {
			probeBottom -= 5;
		}
		leftBlocked = false;
		rightBlocked = false;
		// leftCode and rightCode are reused as the running maximum tile codes of the left and
		// right probe columns.
		leftCode = 0;
		rightCode = 0;
		if (snap) {
			// A ground foot tile lifts the actor by the offset. Otherwise a solid top tile pushes
			// it down below that tile: a top of 33 gets +8, so the top lands on 41.
			if (airControl && state != 54 && state != 55) {
				if (footCode >= 10) {
					posY2 -= lift;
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
			probeBottom = bounds[3] - 5;
		}
		// These are the tiles one row above the top; if they are walls too, the wall height is
		// counted from that row.
		final int leftAboveCode = GameState.getTile(leftWallX / 10, top / 10 - 1);
		final int rightAboveCode = GameState.getTile(rightWallX / 10, top / 10 - 1);
		int leftProbeCode;
		int rightProbeCode;
		// The scan stops at the first row where either side reaches a wall code. For example, with
		// top 30 and probeBottom 59, a hit at row 4 with no wall above gives a height of 5 - 4 + 1 = 2.
		for (int i = top / 10; i <= probeBottom / 10; i++) {
			leftProbeCode = GameState.getTile(leftWallX / 10, i);
			if (leftProbeCode > leftCode) {
				leftCode = leftProbeCode;
				if (leftCode >= 18) {
					if (leftAboveCode >= 18) {
						leftWallHeight = probeBottom / 10 - (top / 10 - 1) + 1;
					}
					else {
						leftWallHeight = probeBottom / 10 - i + 1;
					}
					leftBlocked = true;
				}
			}
			rightProbeCode = GameState.getTile(rightWallX / 10, i);
			if (rightProbeCode > rightCode) {
				rightCode = rightProbeCode;
				if (rightCode >= 18) {
					if (rightAboveCode >= 18) {
						rightWallHeight = probeBottom / 10 - (top / 10 - 1) + 1;
					}
					else {
						rightWallHeight = probeBottom / 10 - i + 1;
					}
					rightBlocked = true;
				}
			}
			if (leftBlocked || rightBlocked) {
				break;
			}
		}
		if (snap && inWater) {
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
		final int dx = GameState.playerSprite.posX2 - posX2;
		final int dy = GameState.playerSprite.posY2 - posY2;
		if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
			if (armed) {
				return 1;
			}
			return 6;
		}
		else if (dy <= -20 && dy >= -40) {
			if (dx >= (facingLeft ? -13 : 0) && dx <= (facingLeft ? 0 : 13)) {
				return 7;
			}
		}
		// While the player is in these states, no action is chosen.
		if (GameState.playerSprite.state == 203 || GameState.playerSprite.state == (GameState.hudVisible ? 244 : 4)) {
			return 0;
		}
		if (chosenAction != 0 && isLineBlocked(GameState.playerSprite)) {
			return 0;
		}
		if (dy < -34 || dy > 96) {
			return 0;
		}
		// Acts only when the player is on the side the actor faces; being at the same x counts as
		// left.
		if (facingLeft == dx <= 0) {
			int distX = dx;
			int distY = dy;
			if (distX < 0) {
				distX = -distX;
			}
			if (distY < 0) {
				distY = -distY;
			}
			// For example, dx = -60, dy = 5, facing left and unarmed gives 5; dx = -60 with dy = 30
			// gives 1, and dx = -75 with dy = 30 gives 2.
			if (distY <= 10) {
				if (distX <= 90) {
					if (armed) {
						return 1;
					}
					return 5;
				}
				else if (flags2 == 3) {
					return 4;
				}
			}
			if (distX <= 70) {
				return 1;
			}
			if (distX <= 80) {
				return 2;
			}
			// Kind 21 keeps attacking out to 280 units.
			if (kind == 21 && distX <= 280) {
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
						GameState.playerSprite.setActionMapped(2);
					}
					// Kind 9 starts action 41 when armed and 6 when not.
					setActionMapped(armed ? 41 : 6);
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
		int reachDown = 0;
		int reachAhead = 0;
		int reachUp = 0;
		switch (kind) {
			case 9: {
				// Integer division allows a vertical gap of up to 19 units.
				if (Math.abs(posY2 - actor.posY2) / 10 > 1) {
					return false;
				}
				reachAhead = 70;
				reachUp = -34;
				reachDown = 96;
				break;
			}
		}
		final int otherX = actor.bounds[0] + actor.bounds[2] >> 1;
		final int otherY = actor.bounds[1] + actor.bounds[3] >> 1;
		final int selfX = bounds[0] + bounds[2] >> 1;
		final int selfY = bounds[1] + bounds[3] >> 1;
		int leftOffset;
		int rightOffset;
		if (!facingLeft) {
			leftOffset = 0;
			rightOffset = reachAhead;
		}
		else {
			leftOffset = -reachAhead;
			rightOffset = 0;
		}
		// The box runs 70 units ahead of this centre, from 34 above to 96 below. For example,
		// facing right with centre (100,50), the box is (100,16) to (170,146).
		frameTable[0] = selfX + leftOffset;
		frameTable[1] = selfY + reachUp;
		frameTable[2] = selfX + rightOffset;
		frameTable[3] = selfY + reachDown;
		// The test uses the other actor's centre.
		return pointInRect(otherX, otherY, frameTable);
	}
	
	// Walks the tile line between both centres and reports whether a solid tile lies on it.
	private boolean isLineBlocked(final Actor actor) {
		final int fromX = bounds[0] + bounds[2] >> 1;
		final int fromY = bounds[1] + bounds[3] >> 1;
		final int toX = actor.bounds[0] + actor.bounds[2] >> 1;
		final int toY = actor.bounds[1] + actor.bounds[3] >> 1;
		int col = fromX / 10;
		int endCol = toX / 10;
		int row = fromY / 10;
		int endRow = toY / 10;
		final int spanX = endCol - col;
		final int spanY = endRow - row;
		final int stepX = (spanX >= 0) ? 1 : -1;
		final int stepY = (spanY >= 0) ? 1 : -1;
		final int lenX = Math.abs(spanX);
		final int lenY = Math.abs(spanY);
		int error;
		if (lenX > lenY) {
			// This is a Bresenham stepping along the longer axis in tile coordinates. The target's
			// own tile is never tested, and the same tile returns false.
			for (error = lenX >> 1; col != endCol; col += stepX) {
				if (GameState.getTile(col, row) >= 12) {
					return true;
				}
				if ((error += lenY) > lenX) {
					row += stepY;
					error -= lenX;
				}
			}
		}
		else {
			for (error = lenY >> 1; row != endRow; row += stepY) {
				if (GameState.getTile(col, row) >= 12) {
					return true;
				}
				if ((error += lenX) > lenY) {
					col += stepX;
					error -= lenY;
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
		GameState.bonus = 0;
		blockHeld = false;
		Actor.combo = false;
		Actor.specialWeapon = false;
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
	
	// A blank actor for spawnActor, which sets the fields it needs.
	Actor() {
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
				this.health2 = Actor.healthByDifficulty[GameState.difficulty];
				this.angle = array[7];
				this.angleStep = array[8];
				this.altTargetIndex = array[9];
				this.mode = array[10];
				this.maxHealth = array[11];
				this.path = new int[1];
				// A negative entry 12 leaves the animation frame unchanged, but it is still kept
				// in path[0].
				if (array[12] >= 0) {
					this.animation.setPalette(array[12]);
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
					this.flags = this.flags | 0x80 | 0x10;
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
					this.flags = this.flags | 0x80 | 0x20;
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
				this.health2 = Actor.frameDelays[GameState.difficulty];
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
					this.animation.setPalette(this.path[0]);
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
			this.setActionMapped(array[5]);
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
				// Each kind 23 adds a five-slot entry at GameState.zoneCount and then advances it;
				// the fifth slot stays 0.
				GameState.zoneRects[GameState.zoneCount] = new int[5];
				GameState.zoneRects[GameState.zoneCount][0] = this.bounds[0];
				GameState.zoneRects[GameState.zoneCount][1] = this.bounds[1];
				GameState.zoneRects[GameState.zoneCount][2] = this.bounds[2];
				GameState.zoneRects[GameState.zoneCount][3] = this.bounds[3];
				++GameState.zoneCount;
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
	 * Command 0 adds value to actionTimer, 1 edits flag bits by value, and 2 removes the sprite from
	 * GameState.
	 */
	final void applyCommand(final int command, final int value) {
		switch (command) {
			case 0: {
				if (value != 0) {
					this.actionTimer += value;
				}
				return;
			}
			case 1: {
				if (value == 1) {
					// A value of 1 clears 0x20, 0 sets 0x20 and 2 sets 0x10; any other value does nothing.
					this.flags = this.flags & 0xFFFFFFDF;
					return;
				}
				if (value == 0) {
					this.flags = this.flags | 0x20;
					return;
				}
				if (value == 2) {
					this.flags = this.flags | 0x10;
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
	public static int globalCounter;
	public static int bonusCount;
	/**
	 * Indexed by kind; -1 means no animation layer.
	 */
	public static final int[] kindToSprite = {
			0, 1, 2, 3, 4, 2, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 16, 17, 18, 19,
			20, 21, -1, -1, 23, 25, 0, -1, -1, -1,
			-1
	};


/*
 * Each Actor draws itself once per frame through render() and reacts to game events through
 * handleEvent(), a dispatcher keyed by an event code. render() moves the shared GameState.cameraY
 * up by 24 while it draws, then restores it. Besides the sprite, it can draw chains, aim lines or
 * ropes, and it ends by advancing the animation. handleEvent() changes action, position, velocity
 * and the static ammo pool, then recomputes bounds when dirty is set. spawnActor() leaves its new
 * actor in the static cameraRef, and applyAction() moves that actor into target and clears
 * cameraRef, so the two calls must stay paired.
 */

  public int[] auxBounds;

  /**
   * Always returns true. Kind 8 returns early, so it never gets the camera offset or the animation
   * advance.
   */
  public final boolean render() {
    if (kind == 8) {
      switch (state) {
        case 27:
          flags |= 0x10;
          if (extraA == 1) {
            drawSegment(bounds, false, this);
          } else {
            drawSegment(bounds, true, this);
          }
          break;
        default:
          break;
      }

      return true;
    }

    if (collidesWithPlayer()) {

      if (kind == 11) {
        Graphics g = graphics;
        // posX is 8.8 fixed point, so shifting right by 8 gives pixels before the camera is
        // subtracted.
        int x = (posX >> 8) - GameState.cameraX;
        int y = (posY >> 8) - GameState.cameraY;
        int angle = swingAngle;
        // The products are shifted back by 8, so dx and dy stay in the same fixed-point units as
        // px and py.
        int dx = 1350 * GameState.cos(angle >> 8) >> 8;
        int dy = 1350 * GameState.sin(angle >> 8) >> 8;
        // 2880 is half of 5760, so the division rounds to the nearest step: angle 0 gives
        // (23040+2880)/5760 = 4, and angle -23040 gives frame 0.
        int frame = (angle + 23040 + 2880) / 5760;
        // The chain normally has detectRange-1 links, or speed-1 when role is 4 and the player is
        // the carrier.
        int linkCount = detectRange - 1;
        int px = x << 8;
        int py = y << 8;
        if (role == 4 && ridePartner == GameState.playerSprite) linkCount = speed - 1;
        animation.drawFrame(g, 9, x, y, flags, 0, 0);
        // The first link always sits one step straight down from the head, whatever the angle;
        // later links follow dx and dy.
        py += 1350;
        // chain of segments along the current angle
        for (int i = 1; i <= linkCount; i++) {
          animation.drawFrame(g, frame, px >> 8, py >> 8, 0, 0, 0);
          px += dx;
          py += dy;
        }
      } else {
        if (kind == 1) {
          animation.setPalette(baseY);
        }

        if (kind == 9) {
          animation.setPalette(path[0]);
        }

        // Bit 128 hides only the body; the line overlays below still draw.
        if ((flags & 128) == 0) {
          if (kind == 0 && state == 93) {
            Graphics g = graphics;
            int x = (posX >> 8) - GameState.cameraX;
            int y = (posY >> 8) - GameState.cameraY;
            int angle = swingAngle * (facingLeft? -1 : 1);
            // facingLeft mirrors the angle; angle 0 gives (23040+2560)/5120 = 5, so frame 341 is
            // drawn.
            int frame = (angle + 23040 + 2560) / 5120;
            animation.drawFrame(g, frame + 336, x, y, flags, 0, 0);
          } else {
            // Draws only when the selected unit lies in front of the way this actor faces.
            if (kind == 0 && state == 140 &&
                    selectedUnit != null && (facingLeft && posX2 > selectedUnit.posX2 || !facingLeft && posX2 < selectedUnit.posX2)) {

                  Graphics g = graphics;
                  if (selectedUnit != null) {
                      int[] bnd = computeBounds();
                      int width = bnd[2] - bnd[0];
                      int height = bnd[3] - bnd[1];
                      g.setColor(0xFF0000);
                      // Two lines one pixel apart give a two-pixel red beam from the front edge at
                      // the top of the bounds.
                      g.drawLine(posX2 - GameState.cameraX + (facingLeft? -width : width), posY2 - GameState.cameraY - height, selectedUnit.posX2 - GameState.cameraX, selectedUnit.posY2 - GameState.cameraY);
                      g.drawLine(posX2 - GameState.cameraX + (facingLeft? -width : width), posY2 - GameState.cameraY - height - 1, selectedUnit.posX2 - GameState.cameraX, selectedUnit.posY2 - GameState.cameraY - 1);
                  }
              }

            draw(GameState.cameraX, GameState.cameraY);
          }
        }
      }

      if (kind == 0 && state == 187 && GameState.state != 16) {
        drawAlongLine(graphics, GameState.getLayer(12), 2, dragStartX, dragStartY, cooldownTimer, mouseY);
        // stateTimer%4>>1 yields 0,0,1,1, so the marker alternates frames every two ticks.
        GameState.getLayer(12).drawFrame(graphics, 2, GameState.idleFrames % 4 >> 1, (cooldownTimer >> 8) - GameState.cameraX, (mouseY >> 8) - GameState.cameraY, 0, 0, 0);
      } else if (kind == 0 && (cameraX != 0 || bonusCount != 0) && (state == 91 || state == 190 || state == 92 || state == 191 || state == 93)) {
        computeBounds();
        // (a+b)<<7 is the midpoint in 8.8: edges 10 and 30 give 40<<7 = 5120 = 20<<8.
        drawAlongLine(graphics, GameState.getLayer(12), 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, cameraX, bonusCount);
      } else if (kind == 16 && (state == 19 || state == 20 || state == 22)) {
        computeBounds();
        GameState.playerSprite.computeBounds();
        drawAlongLine(graphics, GameState.getLayer(12), 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, GameState.playerSprite.altBounds[0] + GameState.playerSprite.altBounds[2] << 7, GameState.playerSprite.altBounds[1] + GameState.playerSprite.altBounds[3] << 7);
      } else if (kind == 0 && carrier != null && (state == 192 || state == 208)) {
        computeBounds();
        drawAlongLine(graphics, GameState.getLayer(12), 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, carrier.bounds[0] + carrier.bounds[2] << 7, carrier.bounds[1] + carrier.bounds[3] << 7);
      } else if (kind == 13 && state == 7) {
        // aimAngle 90 maps to -90 and 120 maps to 60; the sign flips when the player faces left.
        int angle = aimAngle <= 90? -aimAngle : 180 - aimAngle;
        if (GameState.playerSprite.facingLeft)
            angle = -angle;

        // Frame = (angle+101)/22+11, so -90 picks frame 11 and 90 picks frame 19.
        drawAlongLine(graphics, GameState.getLayer(10), (angle + 90 + 11) / 22 + 11, dragStartX, dragStartY, posX2 << 8, posY2 << 8);
      } else if (kind == 16 && (state == 5 || state == 6 || state == 7 || state == 9)) {
        computeBounds();
        drawAlongLine(graphics, GameState.getLayer(12), 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, carrier.bounds[0] + carrier.bounds[2] << 7, carrier.bounds[1] + carrier.bounds[3] << 7);
      }

    }

    if (kind == 0 && state == 187) {
      // aimAngle 30 gives phase 0 and 90 gives phase 3, rounding to the nearest 20 degrees.
      phase = (aimAngle - 30 + 10) / 20;
    } else if (!GameState.inGameState || animation == GameState.getLayer(15)) {
        // While attacks counts down, frames do not advance. On reaching zero it drops to -1, so
        // that tick also skips, and later ticks advance normally.
        if (attacks > 0) {
            if (--attacks == 0)
                --attacks;
        } else {
            advanceFrame();
        }
    }

    return true;
  }

  /**
   * What argA and argB mean depends on eventCode. The call is ignored while canContinue is set.
   */
  private void handleEvent(int eventCode, int argA, int argB, Actor other) {
    if (GameState.canContinue) return;

    // Code 4 is handled as code 42 (reload, action 36) while the player is in a special state.
    if (eventCode == 4 && isSpecialType(GameState.playerSprite.state)) {
        eventCode = 42;
        velX = 0;
    }

    switch (eventCode) {
      case 4:
        // When the player is in state 4, 5 or 40, the return below also skips the bounds
        // recompute.
        if (GameState.playerSprite.state != 4 && GameState.playerSprite.state != 5 && GameState.playerSprite.state != 40) {
          if (GameState.playerSprite.state == 158 || GameState.playerSprite.state == 159 || GameState.playerSprite.state == 160) {
            // Player states 158 to 160 take two from the pool before any other handling.
            ammo[1] -= 2;
          }

          if (state != 9 && tryReload()) {
            GameState.playerSprite.health2 = 3;
            // These player states map to action 173, states 158 to 160 to action 161 facing the
            // source, and all others to action 9 with a sound chosen by hudVisible.
            if (GameState.playerSprite.state != 37 && GameState.playerSprite.state != 38 && GameState.playerSprite.state != 164 && GameState.playerSprite.state != 165 && GameState.playerSprite.state != 166 && GameState.playerSprite.state != 171 && GameState.playerSprite.state != 172) {
              if (GameState.playerSprite.state != 158 && GameState.playerSprite.state != 159 && GameState.playerSprite.state != 160) {
                setActionMapped(9);
                if (GameState.hudVisible) {
                  GameState.playSound(35);
                } else {
                  GameState.playSound(27);
                }
                if (other.kind == 9 || other.kind == 6 || other.kind == 16 || other.kind == 21) {
                  facingLeft = other.posX2 < posX2;
                }

                velX = 0;
                if (isBlockedAhead()) {
                  velX = 0;
                }
              } else {
                setActionMapped(161);
                facingLeft = other.posX2 < posX2;

                velX = 0;
                if (isBlockedAhead()) {
                  velX = 0;
                }
              }
            } else {
              setActionMapped(173);
            }
          }

          // The ammo bonus for a kind 21 source depends on a separate tryReload call.
          if (tryReload()) {
            if (other.kind == 21) {
              ++ammo[1];
            }
          }

          break;
        }

        return;
      case 6:
        // Snaps to x=argB at the source's y and cancels all motion.
        setActionMapped(argA);
        posX2 = argB;
        posY2 = other.posY2;
        accelY = 0;
        velY = 0;
        velX = 0;
        break;
      case 8:
      case 24:
        setActionMapped(argA);
        accelY = 0;
        velY = 0;
        velX = 0;
        // The attach point is the source's altBounds origin when the source is in state 6, and its
        // bounds origin otherwise.
        if (other.state != 6) {
          posX2 = other.bounds[0];
          posY2 = other.bounds[1];
        } else {
          posX2 = other.altBounds[0];
          posY2 = other.altBounds[1];
        }
        break;
      case 9:
      case 25:
        // Only when already in action argA. Velocity becomes the pixel gap in 8.8, so a 3-pixel gap
        // gives 768, then the actor snaps and gravity 1024 applies.
        if (state == argA) {
          velX = (other.bounds[0] - posX2) << 8;
          velY = (other.bounds[1] - posY2) << 8;
          posX2 = other.bounds[0];
          posY2 = other.bounds[1];
          accelY = 1024;
          alignTo(36, 32);
        }
        break;
      case 11:
        if (argA != 0) {
          facingLeft = argA < 0;
        }
        if (state == 217) {
          if (!facingLeft) {
            // State 217 first moves one bounds width toward the facing side.
            posX2 += bounds[2] - bounds[0];
          } else if (facingLeft) {
            posX2 -= bounds[2] - bounds[0];
          }
        }
        if (argA == 0) {
          setActionMapped(24);
        } else {
          setActionMapped(22);
        }
        posY2 = other.bounds[1];
        // argA=25 gives velX (25-20)<<8 = 1280, and argA=0 gives -5120 with action 24.
        velY = argB << 8;
        velX = argA - 20;
        velX <<= 8;
        break;
      case 18:
        tryReload();
        setActionMapped(106);
        break;
      case 42:
        tryReload();
        setActionMapped(36);
        break;
      case 20:
      case 28:
        setActionMapped(36);
        if (tryReload()) {
          if (other.kind == 21) {
            ++ammo[1];
          }
        }
        GameState.playerSprite.health2 = 3;
        break;
      case 21: {
        // fall damage grows with the height fallen since the stored start position
        int fallRows = (posY2 - difficulty) / 10 - 8;
        int loss = 0;
        if (fallRows > 0) {
          if (difficulty != 0) {
            if (fallRows < 2) {
              loss = costs[1];
            } else if (fallRows < 4) {
              loss = 4 * costs[1];
            } else {
              loss = 8 * costs[1];
            }
          }
        }

        if (fallRows > 0) {
          ammo[1] -= loss;
          // When the pool falls below the cost for the current character, the player takes action
          // 40 and the pool is set to 0.
          if (ammo[1] < costs[GameState.difficulty]) {
            GameState.playerSprite.setActionMapped(40);
            ammo[1] = 0;
          }
          GameState.dirty = true;
        }
        break;
      }
      case 26:
        facingLeft = other.facingLeft;
        // Copies the source's facing, then moves right when facing left and left otherwise, with
        // an upward start of 2730.
        velX = this.facingLeft? 2730 : -2730;
        velY = -2730;
        accelY = 1024;
        alignTo(36, 32);
        break;
      case 29:
        facingLeft = !other.facingLeft;
        setActionMapped(10);
        velX = 0;
        break;
      case 30:
        setActionMapped(argA);
        // Keeps the sign of the current motion; zero counts as leftward.
        velX = velX > 0? 1194 : -1194;
        break;
      case 31:
        if (flags2 > 1) {
          flags2 |= 8;
        }
        break;
      case 32:
        if (flags2 > 1) {
          flags2 |= 4;
        } else {
          // Within 100 units on either side, flags2 is cleared.
          int distance = posX2 - other.posX2;
          if (distance > -100 && distance < 100) {
            flags2 = 0;
          }
        }
        break;
      case 37:
        posX2 = argA;
        posY2 = argB;
        setActionMapped(106);
        break;
      default:
        break;
    }

    if (dirty) {
      computeBounds();
    }
  }

  private void applyAction(int spawnKind, int layerId, int action, int timer) {
    if (target != null) {
        target = null;
    }

    // Whatever target held is dropped without clearLinks; the new actor comes back in cameraRef.
    spawnActor(spawnKind, layerId, action, timer);
    target = cameraRef;
    cameraRef = null;
  }

  /**
   * Sets the action before copying position and facing, then computes bounds last so they match
   * the copied position.
   */
  public final void spawnActor(int spawnKind, int layerId, int action, int timer) {
      (cameraRef = new Actor()).damage = -1;
      cameraRef.baseSpeed = 0;
      cameraRef.kind = spawnKind;
      cameraRef.animation = GameState.getLayer(layerId);
      cameraRef.setActionMapped(action);
      cameraRef.actionTimer = timer;
      cameraRef.posX2 = posX2;
      cameraRef.posY2 = posY2;
      cameraRef.facingLeft = facingLeft;
      cameraRef.computeBounds();
  }

  /**
   * Unlinks the target before dropping the reference, unlike the reset in applyAction.
   */
  public final void releaseTarget() {
    if (target != null) {
      target.clearLinks();
      target = null;
    }
  }


// Actor: a game entity with movement, collision and per-state update rules keyed on `state`.

    /**
     * Counts consecutive updates in which velY had to be clamped to 1877; any update with velY at
     * or below 1877 resets it to 0.
     */
    private static int scrollOffset;
    /**
     * Incremented once per update while in state 12 or 234.
     */
    private static int comboCount;
    /**
     * Per-update permissions. They are all reset to false right after moveAndCollide, set by the
     * current state's rule, and consumed by the shared post-processing in the same update.
     */
    private static boolean attackReady;
    private static boolean interactable;
    private static boolean blinking;
    private static boolean dialogOpen;
    private static boolean hookActive;
    private static boolean slideReady;
    private static boolean dropReady;
    private static boolean ladderReady;

    /**
     * Runs one frame for this actor. The order is: early exits, velocity clamp and flags2
     * normalising, moveAndCollide, a tile-based correction, the state switch routed through
     * labelled blocks, then shared post-processing for hazards, hook, attack, interaction,
     * climbing and ladder snapping. Failing the hazard test instead forces state 40. Several paths
     * return early, and a return skips everything after it.
     */
    private void updatePlayer() {
        // Free-move mode: velocities are zeroed each frame and only the first of the four input
        // masks found held or pressed moves posX2 or posY2 by 20. The order of the nested checks
        // sets the priority: 4112 beats 8256, which beats 16388, which beats 33024.
        if (cutscene && debugEnabled) {
            velY = 0;
            velX = 0;
            if (!GameState.isHeld(4112) && !GameState.isPressedThisFrame(4112)) {
                if (!GameState.isHeld(8256) && !GameState.isPressedThisFrame(8256)) {
                    if (!GameState.isHeld(16388) && !GameState.isPressedThisFrame(16388)) {
                        if (GameState.isHeld(33024) || GameState.isPressedThisFrame(33024)) {
                            posY2 += 20;
                        }
                        return;
                    }
                    posY2 -= 20;
                    return;
                }
                posX2 += 20;
                return;
            }
            posX2 -= 20;
            return;
        }
        // Skips the entire update, including movement, while blocking is engaged with 65568 held.
        if (blockHeld && engaged && GameState.isHeld(65568)) {
            return;
        }
        // In state 118, queued input is discarded every frame unless the 262144 mask is held or
        // pressed.
        if (state == 118 && !GameState.isHeld(262144) && !GameState.isPressedThisFrame(262144)) {
            GameState.clearKeys();
        }
        if (objectCount > 0) {
            objectCount--;
        }
        // Checked before anything else moves, so an empty ammo[1] sends the actor into state 40 on
        // the same frame.
        if (ammo[1] <= 0) {
            setActionMapped(40);
        }
        // Because && binds tighter than ||, this reads (bit 16 set and state not 40) or bit 128
        // set. Either case marks the actor inactive, recomputes bounds and skips movement and
        // state logic entirely.
        if ((flags2 & 16) != 0 && state != 40 || (flags2 & 128) != 0) {
            active = false;
            computeBounds();
            return;
        }
        // Clamps falling speed before moveAndCollide. For example velY 2000 becomes 1877 and
        // scrollOffset goes from 0 to 1; a later frame with velY 1500 resets scrollOffset to 0.
        if (velY > 1877) {
            velY = 1877;
            scrollOffset++;
        } else {
            scrollOffset = 0;
        }
        // Keeps flags2 consistent with GameState.bonus. With a bonus, any value above 1 drops to
        // 1; without one, a value of 0 or 1 becomes 2. For example flags2 5 with bonus 3 becomes
        // 1, and flags2 1 with bonus 0 becomes 2.
        if (GameState.bonus > 0) {
            if (flags2 > 1) {
                flags2 = 1;
            }
        } else if (flags2 <= 1) {
            flags2 = 2;
        }
        // posY2 is remembered so the tile correction below can put the vertical position back
        // after moveAndCollide.
        int prevY = posY2;
        // The flag passed is state <= 36, or state <= 243 while the HUD is visible.
        moveAndCollide(state <= (GameState.hudVisible ? 243 : 36));
        attackReady = false;
        interactable = false;
        blinking = false;
        dialogOpen = false;
        hookActive = false;
        slideReady = false;
        dropReady = false;
        ladderReady = false;
        // In state 22 (241), a code of 26 on the side chosen by facingLeft (rightCode when facing
        // left) turns on godMode, which skips the correction block below for this and later
        // frames.
        if (state == (GameState.hudVisible ? 241 : 22) && (facingLeft ? rightCode : leftCode) == 26) {
            godMode = true;
        }
        // States 52 to 57 move along tile code 26 under their own rules, so they are excluded. The
        // others get posY2 restored and fresh tile codes before deciding whether to latch onto
        // code 26.
        if (!godMode && (state < 52 || state > 57)) {
            posY2 = prevY;
            moveAndCollide(false);
            // For these states a code-26 tile ahead or underfoot starts state 56 with a 512 push.
            // Otherwise, a code-26 tile below with none underfoot drops posY2 by the actor's
            // height and enters state 57.
            switch (state) {
                case 6:
                case 12:
                case 16:
                case 34:
                case 36:
                case 48:
                case 49:
                case 243:
                case 249:
                    if ((facingLeft ? leftCode : rightCode) != 26 && floorCode != 26) {
                        if (belowCode == 26 && floorCode != 26) {
                            posY2 += bounds[3] - bounds[1];
                            velX = 0;
                            setActionMapped(57);
                        }
                        break;
                    }
                    velX = facingLeft ? -512 : 512;
                    setActionMapped(56);
                    break;
            }
            // Special and ground states latch onto a code-26 tile ahead, or onto one underfoot
            // unless in state 22 (241), with a faster 3072 push. They then apply the same
            // drop-to-57 check as above, so both may fire in one frame, and the later
            // setActionMapped wins.
            if (isSpecialType(state) || isGroundType(state)) {
                if ((facingLeft ? leftCode : rightCode) == 26 || state != (GameState.hudVisible ? 241 : 22) && floorCode == 26) {
                    velX = facingLeft ? -3072 : 3072;
                    setActionMapped(56);
                }
                if (belowCode == 26 && floorCode != 26) {
                    posY2 += bounds[3] - bounds[1];
                    velX = 0;
                    setActionMapped(57);
                }
            }
        }
        // Breaking out of a labelled block runs the shared handling that follows that block.
        stateUpdate: {
            // Plain break leaves the switch and runs the turn, drop or attack input below. break
            // walking runs the walking block, break standing runs the standing check and then the
            // landing decision, break landing runs only the landing decision, and break
            // stateUpdate goes straight to post-processing.
            landing: {
                standing: {
                    walking: {
                        switch (state) {
                            case 0:
                            case 71:
                            case 233:
                                break standing;
                            case 1:
                            case 2:
                            case 11:
                            case 26:
                            case 69:
                            case 154:
                            case 199:
                            case 226:
                            case 235:
                            case 239:
                                break landing;
                            case 4:
                            case 5:
                            case 244:
                            case 245:
                                // Each frame the camera is updated with the frame counter. When
                                // the animation ends, state 4 dismounts at the carrier's
                                // horizontal centre and bounds[3]. It waits if the carrier's
                                // angleStep is 1 and the camera values differ, and goes to 203
                                // when there is no carrier. State 5 and the others return to 0.
                                GameState.updateCamera(GameState.CAM_NO_SMOOTH);
                                if (isAnimationDone()) {
                                    flags |= 64;
                                    if (state == (GameState.hudVisible ? 244 : 4)) {
                                        if (carrier != null) {
                                            if (carrier.angleStep != 1 || GameState.fadeTarget == GameState.fadeLevel) {
                                                facingLeft = (carrier.angle & 1) != 0;
                                                posX2 = carrier.bounds[0] + carrier.bounds[2] >> 1;
                                                posY2 = carrier.bounds[3];
                                                computeBounds();
                                                if (carrier.angleStep == 1) {
                                                    GameState.updateCamera(GameState.CAM_SNAP);
                                                    GameState.fadeTarget = 0;
                                                }
                                                setActionMapped(GameState.hudVisible ? 245 : 5);
                                                // The carrier is read for facing and position before
                                                // being cleared, so this order must be kept.
                                                setCarrier(null);
                                            }
                                        } else {
                                            setActionMapped(203);
                                        }
                                    } else {
                                        setActionMapped(0);
                                    }
                                    velX = 0;
                                }
                                break stateUpdate;
                            case 6:
                            case 228:
                                // Holds the actor still; a jump or a facing-side input moves to
                                // state 22. A 94324 press asks decideAction for a new state at
                                // once; otherwise the finished animation picks 69 when floorCode
                                // exceeds 12, else 0.
                                godMode = false;
                                ridePartner = null;
                                velX = 0;
                                velY = 0;
                                accelY = 0;
                                if (GameState.isHeld(16388) || facingLeft && GameState.isHeld(2) || !facingLeft && GameState.isHeld(8)) {
                                    setActionMapped(22);
                                    target = null;
                                }
                                if (GameState.isPressedThisFrame(94324)) {
                                    target = null;
                                    decideAction();
                                    break stateUpdate;
                                }
                                if (isAnimationDone()) {
                                    target = null;
                                    setActionMapped(floorCode > 12 ? 69 : 0);
                                }
                                break stateUpdate;
                            case 8:
                                // The sound starts once at the first tick of phase 1. Velocity
                                // points opposite to facingLeft (facing left gives +1024), and a
                                // finished animation tries decideAction before decideIdle.
                                if (phase == 1 && frameTick == 0) {
                                    GameState.playSound(10);
                                }
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                velX = facingLeft ? 1024 : -1024;
                                if (isAnimationDone()) {
                                    flags |= 64;
                                    if (!decideAction()) {
                                        decideIdle();
                                    }
                                }
                                break stateUpdate;
                            case 9:
                            case 10:
                            case 230:
                                {
                                    // Halves velX every frame, so 1024 becomes 512, then 256, then
                                    // 128, while velY is pinned at 0.
                                    velX /= 2;
                                    velY = 0;
                                    accelY = 0;
                                    if (target != null && target.kind == 12) {
                                        releaseTarget();
                                    } else if (target != null) {
                                        target.facingLeft = facingLeft;
                                        target.posX2 = posX2;
                                        target.posY2 = posY2;
                                    }
                                    if (!active && activeController == null) {
                                        knockBack(0);
                                    }
                                    int ahead;
                                    // A tile code of 19 or more on the side opposite facingLeft
                                    // stops horizontal motion.
                                    if ((ahead = facingLeft ? rightCode : leftCode) >= 19) {
                                        velX = 0;
                                    }
                                    if (isAnimationDone()) {
                                        target = null;
                                        decideAction();
                                    }
                                    break stateUpdate;
                                }
                            case 12:
                            case 234:
                                comboCount++;
                                // Only a moving actor that reaches a tile code of 19 or more
                                // ahead, with no activeController, switches to a lift state chosen
                                // by the wall height on that side. Every other case goes to the
                                // standing check.
                                if (velX != 0) {
                                    int side = facingLeft ? leftWallHeight : rightWallHeight;
                                    int ahead;
                                    if ((ahead = facingLeft ? leftCode : rightCode) >= 19) {
                                        if (side == 1 && activeController == null) {
                                            velX = 0;
                                            velY = 0;
                                            setActionMapped(GameState.hudVisible ? 246 : 110);
                                            break stateUpdate;
                                        }
                                        if (side == 2 && activeController == null) {
                                            velX = 0;
                                            velY = 0;
                                            setActionMapped(GameState.hudVisible ? 247 : 111);
                                            break stateUpdate;
                                        }
                                        if (side == 3 && activeController == null) {
                                            velX = 0;
                                            velY = 0;
                                            setActionMapped(GameState.hudVisible ? 248 : 112);
                                            break stateUpdate;
                                        }
                                    }
                                }
                                break standing;
                            case 15:
                            case 18:
                            case 19:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 35:
                            case 97:
                            case 193:
                            case 241:
                                // Airborne states allow attack, slide and ladder handling in
                                // post-processing. The hook is allowed only when actionMask is
                                // exactly 2, unlike the walking block, which tests allowedMask.
                                attackReady = true;
                                slideReady = true;
                                ladderReady = true;
                                if (actionMask == 2) {
                                    hookActive = true;
                                }
                                accelY = 1024;
                                // Launch velocities are applied once at the first tick of phase 1,
                                // except in state 19, whose velocity is set by state 59 before
                                // entry. State 25 moves backward at 512, states 15 and 35 move
                                // forward at 1024, state 24 has no horizontal speed, and the rest
                                // move forward at 1024, all with velY -2730.
                                if (phase == 1 && frameTick == 0 && state != 19) {
                                    if (state == 25) {
                                        velX = facingLeft ? 512 : -512;
                                    } else if (state == 15) {
                                        velX = facingLeft ? -1024 : 1024;
                                    } else if (state == 35) {
                                        velX = facingLeft ? -1024 : 1024;
                                    } else {
                                        Actor dest;
                                        int step;
                                        if (state == 24) {
                                            dest = this;
                                            step = 0;
                                        } else {
                                            dest = this;
                                            step = facingLeft ? -1024 : 1024;
                                        }
                                        dest.velX = step;
                                    }
                                    if (state != 97 && state != 35) {
                                        int currentState = state;
                                    }
                                    velY = -2730;
                                    // A state 22 (241) jump from a kind 4 carrier in state 114
                                    // detaches from it and consumes jumpHeld.
                                    if (carrier != null && state == (GameState.hudVisible ? 241 : 22) && carrier.kind == 4 && carrier.state == 114) {
                                        velX = facingLeft ? -1024 : 1024;
                                        velY = -2730;
                                        carrier = null;
                                        if (jumpHeld) {
                                            velY = -2730;
                                            jumpHeld = false;
                                        }
                                    }
                                }
                                // When blocked ahead in these jump states, horizontal speed keeps
                                // its sign but drops to magnitude 341, for example 1024 becomes
                                // 341 and -1024 becomes -341.
                                if (isBlockedAhead() && (state == (GameState.hudVisible ? 241 : 22) || state == 25 || state == 15
                                        || state == 19)) {
                                    velX = velX > 0 ? 341 : -341;
                                }
                                // Rising into a floorCode of 20 or more ends the jump with
                                // knockBack(0).
                                if (floorCode >= 20 && velY < 0) {
                                    knockBack(0);
                                }
                                if (state == 193) {
                                    GameState.clearKeys();
                                }
                                if (state == 193) {
                                    slideReady = false;
                                }
                                // Only while falling (velY > 0) does entering a tile code of 12 or
                                // more call beginJump(false).
                                if (velY > 0 && (footCode >= 12 && lowerCode >= 12 || footCode >= 12 || belowCode >= 12)) {
                                    beginJump(false);
                                }
                                // A finished jump animation aligns to state 36 and runs a second
                                // moveAndCollide(true) in the same frame.
                                if (isAnimationDone()) {
                                    alignTo(36, 36);
                                    moveAndCollide(true);
                                }
                                break stateUpdate;
                            case 16:
                            case 36:
                                break walking;
                            case 17:
                                // State 17 waits still, then launches into 18 with forward 1024
                                // and upward -2730.
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    setActionMapped(18);
                                    velX = facingLeft ? -1024 : 1024;
                                    velY = -2730;
                                }
                                break stateUpdate;
                            case 20:
                                {
                                    // Each frame pushes forward 1024 and up -1365 until the
                                    // animation ends, then enters 21 with godMode on.
                                    velX = facingLeft ? -1024 : 1024;
                                    boolean hudShown = GameState.hudVisible;
                                    velY = -1365;
                                    if (isAnimationDone()) {
                                        setActionMapped(21);
                                        godMode = true;
                                    }
                                    break stateUpdate;
                                }
                            case 21:
                            case 240:
                                // Holds still with godMode still on, then clears it and jumps into
                                // 22 with the same velocities whichever way hudVisible is set.
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    godMode = false;
                                    setActionMapped(22);
                                    velX = facingLeft ? -1024 : 1024;
                                    if (GameState.hudVisible) {
                                        velY = -2730;
                                    } else {
                                        velY = -2730;
                                    }
                                }
                                break stateUpdate;
                            case 27:
                                // State 27 only lasts while a carrier exists.
                                if (carrier == null) {
                                    knockBack(0);
                                }
                                break stateUpdate;
                            case 28:
                                // State 28 ends with knockBack carrying the current velY once
                                // 33024 is held.
                                if (GameState.isHeld(33024)) {
                                    knockBack(velY);
                                }
                                break stateUpdate;
                            case 29:
                                if (isAnimationDone()) {
                                    flags |= 64;
                                }
                                break stateUpdate;
                            case 30:
                            case 31:
                            case 119:
                                // Without active or a controller, these states end at once. State
                                // 30 also slides at 1194 in the facing direction.
                                if (!active && activeController == null) {
                                    interactable = false;
                                    knockBack(0);
                                    break stateUpdate;
                                }
                                if (state == 30) {
                                    velX = facingLeft ? -1194 : 1194;
                                }
                                // On hitting something while moving, velocity stops and
                                // alignTo(state, 4) re-enters the same state.
                                if (isBlockedAhead() && velX != 0) {
                                    velX = 0;
                                    alignTo(state, 4);
                                }
                                if (isAnimationDone()) {
                                    velX = 0;
                                    // When finished, the actor returns to 69 (239) if that was the
                                    // previous state, else to 0. In the 0 case tiles are rescanned
                                    // and floorCode above 12 turns it into 69.
                                    setActionMapped(prevState == (GameState.hudVisible ? 239 : 69) ? GameState.hudVisible ? 239 : 69 : 0);
                                    if (state == 0) {
                                        moveAndCollide(false);
                                        if (floorCode > 12) {
                                            setActionMapped(69);
                                        }
                                    }
                                }
                                break stateUpdate;
                            case 33:
                                // Input on the facing side moves to state 90. The side tile must
                                // keep code 20 or the actor drops with knockBack.
                                if (GameState.isPressedThisFrame(16388) || facingLeft && GameState.isPressedThisFrame(8264) || !facingLeft && GameState.isPressedThisFrame(4114)) {
                                    setActionMapped(90);
                                }
                                if ((facingLeft ? leftCode : rightCode) != 20) {
                                    knockBack(0);
                                }
                                // Entering tile code 7 or 23 undoes this frame's vertical step.
                                // The code uses velY >> 8 as the position change, so velY 512
                                // gives 2 units, then state 71.
                                if (footCode == 7 || footCode == 23) {
                                    posY2 -= velY >> 8;
                                    velY = 0;
                                    setActionMapped(71);
                                }
                                if (footCode >= 19) {
                                    decideAction();
                                }
                                break stateUpdate;
                            case 34:
                            case 243:
                                godMode = false;
                                break walking;
                            case 37:
                            case 38:
                            case 165:
                            case 166:
                            case 172:
                            case 173:
                                // Until the animation ends, these states just wait. Afterwards, 37
                                // flips facing and falls through to the post-switch input, 166
                                // turns and launches, and 38, 165, 172 and 173 go straight to the
                                // post-switch input.
                                if (isAnimationDone()) {
                                    if (state == 37) {
                                        facingLeft = !facingLeft;
                                        GameState.clearKeys();
                                        break;
                                    }
                                    if (state != 166) {
                                        break;
                                    }
                                    // The speed for alignTo is chosen from the facing before the
                                    // flip: 2048 when facing left, 4096 otherwise. posX2 then
                                    // moves to the bounds edge on the new side and a small hop is
                                    // applied.
                                    int speed = facingLeft ? 2048 : 4096;
                                    facingLeft = !facingLeft;
                                    posX2 = facingLeft ? bounds[0] : bounds[2];
                                    velX = facingLeft ? -1365 : 1365;
                                    velY = -341;
                                    if (!GameState.isPressedThisFrame(10) && !GameState.isPressedThisFrame(10) && !GameState.isHeld(10) && !GameState.isHeld(10)) {
                                        alignTo(36, speed);
                                    } else {
                                        alignTo(22, speed);
                                    }
                                }
                                break stateUpdate;
                            case 40:
                            case 238:
                                // The first tick empties ammo[1], drops the target, plays sound 31
                                // and starts the fade.
                                if (phase == 1 && frameTick == 0) {
                                    ammo[1] = 0;
                                    target = null;
                                    GameState.playSound(31);
                                    GameState.fadeOut = true;
                                }
                                // velX is quartered every frame (1024, 256, 64, 16), and when the
                                // animation ends the game state changes to 12. The return skips
                                // all shared post-processing.
                                velX >>= 2;
                                velY = 0;
                                accelY = 0;
                                if (isAnimationDone()) {
                                    GameState.setState(12);
                                    GameState.menuIndex = 0;
                                }
                                return;
                            case 41:
                            case 66:
                            case 80:
                            case 81:
                            case 82:
                            case 167:
                            case 168:
                            case 169:
                            case 181:
                            case 182:
                            case 195:
                            case 229:
                            case 257:
                                // These states have no rule of their own and only get
                                // post-processing.
                                break stateUpdate;
                            case 43:
                                if (isAnimationDone()) {
                                    setActionMapped(47);
                                }
                                break stateUpdate;
                            case 202:
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    posY2 = bounds[3];
                                    setActionMapped(36);
                                }
                            case 44:
                                // Holds still; when finished moves to state 59.
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    setActionMapped(59);
                                }
                                break stateUpdate;
                            case 45:
                                // A finished state 45 goes to 59 if 127999 is pressed, otherwise
                                // to 47. State 47 returns to 45 on attack or either horizontal
                                // input, so the two alternate.
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    if (GameState.isPressedThisFrame(127999)) {
                                        setActionMapped(59);
                                    } else {
                                        setActionMapped(47);
                                    }
                                }
                                break stateUpdate;
                            case 47:
                                // 4112 sets facingLeft and 8256 clears it; if both are held, 8256
                                // wins because it is checked second.
                                if (GameState.isHeld(4112)) {
                                    facingLeft = true;
                                }
                                if (GameState.isHeld(8256)) {
                                    facingLeft = false;
                                }
                                if (!GameState.isHeld(65568) && !GameState.isPressedThisFrame(65568) && !GameState.isHeld(4112) && !GameState.isHeld(8256)) {
                                    break stateUpdate;
                                }
                                setActionMapped(45);
                                break stateUpdate;
                            case 48:
                            case 249:
                                // Leaves state 48 (249) for 50 unless it was entered from 51.
                                // Otherwise jump or away-from-facing input triggers it, and
                                // dropReady lets 33024 drop in post-processing.
                                if (prevState != 51 || GameState.isPressedThisFrame(16388) || facingLeft && GameState.isPressedThisFrame(4114) || !facingLeft && GameState.isPressedThisFrame(8264)) {
                                    setActionMapped(50);
                                }
                                dropReady = true;
                                break stateUpdate;
                            case 49:
                                // delay decrements each frame. When it reaches 0, or the tile 5
                                // units ahead at mid-body has a code below 12, the actor lets go,
                                // moves down by its height and drops.
                                if (--delay == 0 || GameState.getTile((posX2 + (facingLeft ? -5 : 5)) / 10, (posY2 + 5) / 10) < 12) {
                                    releaseTarget();
                                    posY2 += bounds[3] - bounds[1];
                                    knockBack(0);
                                }
                                // Jump or away-from-facing input lets go early into state 50.
                                if (!GameState.isPressedThisFrame(16388) && (!facingLeft || !GameState.isPressedThisFrame(4114)) && (facingLeft || !GameState.isPressedThisFrame(8264))) {
                                    break stateUpdate;
                                }
                                releaseTarget();
                                setActionMapped(50);
                                break stateUpdate;
                            case 50:
                            case 250:
                                if (isAnimationDone()) {
                                    // When finished, steps 5 units forward and aligns to 69 if
                                    // floorCode exceeds 12, else 0.
                                    posX2 += facingLeft ? -5 : 5;
                                    alignTo(floorCode > 12 ? 69 : 0, 9);
                                }
                                break stateUpdate;
                            case 51:
                                if (isAnimationDone()) {
                                    setActionMapped(48);
                                }
                                break stateUpdate;
                            case 52:
                                {
                                    // Tile coordinates are posX2 / 10 and bounds[1] / 10, so one
                                    // grid cell spans 10 units. Moving on requires a code-26 tile
                                    // one cell to the right at head height, otherwise the actor
                                    // settles into 57.
                                    if (GameState.getTile(posX2 / 10 + 1, bounds[1] / 10) != 26) {
                                        velY = 0;
                                        velX = 0;
                                        setActionMapped(57);
                                        break stateUpdate;
                                    }
                                    moveAndCollide(false);
                                    velY = 0;
                                    velX = 1024;
                                    // If the right, lower-right and floor codes are all 0, the
                                    // actor has left the code-26 area and jumps off via state 23
                                    // facing right.
                                    if (rightCode == 0 && lowerRightCode == 0 && floorCode == 0) {
                                        if (facingLeft) {
                                            facingLeft = false;
                                        }
                                        velY = 0;
                                        velX = 0;
                                        setActionMapped(23);
                                        break stateUpdate;
                                    }
                                    if (isAnimationDone()) {
                                        velX = 0;
                                        setActionMapped(57);
                                    }
                                    break stateUpdate;
                                }
                            case 53:
                                {
                                    // Mirror of state 52. It tests one cell to the left, and here
                                    // any non-26 code on the left, lower-left and floor (rather
                                    // than 0) ends the move in state 23.
                                    if (GameState.getTile(posX2 / 10 - 1, bounds[1] / 10) != 26) {
                                        velY = 0;
                                        velX = 0;
                                        setActionMapped(57);
                                        break stateUpdate;
                                    }
                                    moveAndCollide(false);
                                    velY = 0;
                                    velX = -1024;
                                    if (leftCode != 26 && leftCount != 26 && floorCode != 26) {
                                        if (!facingLeft) {
                                            facingLeft = true;
                                        }
                                        velY = 0;
                                        velX = 0;
                                        setActionMapped(23);
                                        break stateUpdate;
                                    }
                                    if (isAnimationDone()) {
                                        velX = 0;
                                        setActionMapped(57);
                                    }
                                    break stateUpdate;
                                }
                            case 54:
                                velY = -1024;
                                // Climbs at -1024 while the cell 5 units above the head has code
                                // 26. At the top vertical speed stops and, if 16388 was pressed,
                                // the animation check is skipped for this frame.
                                if (GameState.getTile(posX2 / 10, (bounds[1] - 5) / 10) != 26) {
                                    velY = 0;
                                    if (GameState.isPressedThisFrame(16388)) {
                                        break stateUpdate;
                                    }
                                }
                                if (isAnimationDone()) {
                                    velY = 0;
                                    setActionMapped(57);
                                }
                                break stateUpdate;
                            case 55:
                                {
                                    // Descends at 1024, then stops when the animation ends and
                                    // settles into 57 if still on code 26. A floorCode of 0 means
                                    // nothing is left to hold, so the actor moves down 10, turns
                                    // left and drops with knockBack(-2730).
                                    velY = 1024;
                                    if (isAnimationDone()) {
                                        velY = 0;
                                    }
                                    moveAndCollide(false);
                                    if (isAnimationDone() && floorCode == 26) {
                                        setActionMapped(57);
                                    }
                                    if (floorCode == 0) {
                                        if (!facingLeft) {
                                            facingLeft = true;
                                        }
                                        velY = 0;
                                        velX = 0;
                                        posY2 += 10;
                                        godMode = true;
                                        knockBack(-2730);
                                    }
                                    break stateUpdate;
                                }
                            case 56:
                                if (isAnimationDone()) {
                                    // When finished, an actor with code 26 on both sides but not
                                    // underfoot moves down by its height before rescanning. It
                                    // then enters 23 unless all three codes are 26, in which case
                                    // it settles into 57.
                                    if (floorCode != 26 && leftCode == 26 && rightCode == 26) {
                                        posY2 += bounds[3] - bounds[1];
                                    }
                                    moveAndCollide(false);
                                    if (floorCode != 26 || leftCode != 26 || rightCode != 26) {
                                        setActionMapped(23);
                                        break stateUpdate;
                                    }
                                    velY = 0;
                                    velX = 0;
                                    setActionMapped(57);
                                }
                                if (floorCode == 26 && leftCode == 26 && rightCode == 26) {
                                    velY = 0;
                                    velX = 0;
                                    setActionMapped(57);
                                }
                                break stateUpdate;
                            case 57:
                                {
                                    // Hub state for code-26 movement. A press of 8256 goes to 52,
                                    // 4112 goes to 53, 16388 goes to 54 and 33024 goes to 55, each
                                    // only if the target cell has code 26. Held 2 or 8 next to a
                                    // non-26 cell enters 20 with godMode on.
                                    moveAndCollide(false);
                                    velX = 0;
                                    velY = 0;
                                    godMode = false;
                                    if (GameState.isPressedThisFrame(8256)) {
                                        if (GameState.getTile(bounds[0] / 10 + 1, bounds[1] / 10) == 26) {
                                            facingLeft = false;
                                            velX = 1024;
                                            setActionMapped(52);
                                            break stateUpdate;
                                        }
                                    } else if (GameState.isPressedThisFrame(4112)) {
                                        if (GameState.getTile(bounds[2] / 10 - 1, bounds[1] / 10) == 26) {
                                            facingLeft = true;
                                            velX = -1024;
                                            setActionMapped(53);
                                            break stateUpdate;
                                        }
                                    } else if (GameState.isPressedThisFrame(16388)) {
                                        if (GameState.getTile(posX2 / 10, (bounds[1] - 5) / 10) == 26) {
                                            setActionMapped(54);
                                            godMode = false;
                                            break stateUpdate;
                                        }
                                    } else {
                                        if (GameState.isPressedThisFrame(33024)) {
                                            velY = 1024;
                                            setActionMapped(55);
                                            godMode = false;
                                            break stateUpdate;
                                        }
                                        if ((GameState.isPressedThisFrame(2) || GameState.isHeld(2)) && (GameState.getTile(posX2 / 10 - 1, posY2 / 10) != 26
                                                || GameState.getTile(posX2 / 10 - 1, posY2 / 10 - 1) != 26)) {
                                            if (!facingLeft) {
                                                facingLeft = true;
                                            }
                                            setActionMapped(20);
                                            godMode = true;
                                            break stateUpdate;
                                        }
                                        if ((GameState.isPressedThisFrame(8) || GameState.isHeld(8)) && (GameState.getTile(posX2 / 10 + 1, posY2 / 10) != 26
                                                || GameState.getTile(posX2 / 10 + 1, posY2 / 10 - 1) != 26)) {
                                            if (facingLeft) {
                                                facingLeft = false;
                                            }
                                            setActionMapped(20);
                                            godMode = true;
                                            break stateUpdate;
                                        }
                                    }
                                    // With no code 26 anywhere around, the actor moves down 10 and
                                    // drops.
                                    if (leftCode != 26 && rightCode != 26 && floorCode != 26 && belowCode != 26) {
                                        posY2 += 10;
                                        godMode = true;
                                        knockBack(-2730);
                                        break stateUpdate;
                                    }
                                    // Code 26 only below the feet moves the actor down by its
                                    // height and restarts 57.
                                    if (floorCode != 26 && belowCode == 26) {
                                        posY2 += bounds[3] - bounds[1];
                                        godMode = false;
                                        setActionMapped(57);
                                    }
                                    if (isAnimationDone()) {
                                        setActionMapped(57);
                                    }
                                    break stateUpdate;
                                }
                            case 59:
                                {
                                    // Waits until 16388 or the facing-side input (2 or 8) is
                                    // released, then launches into 19 with velX ±1536 and velY
                                    // -2048 and clears queued input.
                                    if (!GameState.isReleased(16388) && !GameState.isReleased(facingLeft ? 2 : 8)) {
                                        break stateUpdate;
                                    }
                                    int savedX = posX2;
                                    boolean savedFacing = facingLeft;
                                    posX2 = savedX;
                                    posY2 = posY2;
                                    velX = facingLeft ? -1536 : 1536;
                                    velY = -2048;
                                    setActionMapped(19);
                                    GameState.clearKeys();
                                    break stateUpdate;
                                }
                            case 61:
                                if (isAnimationDone()) {
                                    alignTo(36, 32);
                                }
                                break stateUpdate;
                            case 62:
                            case 63:
                            case 64:
                            case 220:
                            case 221:
                                hookActive = false;
                                // A GameState.bonus of 0 queues state 0, so the finished animation
                                // goes there instead of asking decideAction.
                                checkBossTrigger();
                                if (GameState.bonus == 0) {
                                    nextState = 0;
                                }
                                if (isAnimationDone()) {
                                    if (nextState != -1) {
                                        setActionMapped(nextState);
                                        nextState = -1;
                                    } else {
                                        decideAction();
                                    }
                                }
                                break stateUpdate;
                            case 68:
                            case 70:
                                if (isAnimationDone()) {
                                    // State 68 ends in 69 and state 70 ends in 1.
                                    if (state == 68) {
                                        setActionMapped(69);
                                    } else {
                                        setActionMapped(1);
                                    }
                                }
                                break stateUpdate;
                            case 76:
                            case 178:
                            case 179:
                                // Only continues while a carrier exists and overlaps the player
                                // sprite's bounds; otherwise the carrier is dropped and the actor
                                // falls.
                                if (carrier != null && (carrier == null || rectsOverlap(GameState.playerSprite.bounds, carrier.bounds))) {
                                    // Riding a kind 4 carrier in state 114: horizontal input sets
                                    // facing, jump or horizontal input leaves via 22, and 33024
                                    // steps off by the carrier's width to the side opposite
                                    // facingLeft before falling.
                                    if (state == 76 && carrier.kind == 4 && carrier.state == 114) {
                                        velY = 0;
                                        velX = 0;
                                        if (GameState.isHeld(2)) {
                                            facingLeft = true;
                                        }
                                        if (GameState.isHeld(8)) {
                                            facingLeft = false;
                                        }
                                        if (GameState.isHeld(16388)) {
                                            jumpHeld = true;
                                        }
                                        if (GameState.isHeld(16388) || GameState.isHeld(2) || GameState.isHeld(8)) {
                                            setActionMapped(22);
                                        }
                                        if (GameState.isHeld(33024)) {
                                            if (!facingLeft) {
                                                posX2 -= carrier.bounds[2] - carrier.bounds[0];
                                            } else {
                                                posX2 += carrier.bounds[2] - carrier.bounds[0];
                                            }
                                            knockBack(0);
                                        }
                                    }
                                    break stateUpdate;
                                }
                                carrier = null;
                                knockBack(0);
                                break stateUpdate;
                            case 83:
                                if (isAnimationDone()) {
                                    // When finished, moves 15 units in the facing direction and
                                    // continues as 36.
                                    posX2 += facingLeft ? -15 : 15;
                                    setActionMapped(36);
                                }
                                break stateUpdate;
                            case 84:
                                // States 84 and 85 alternate: 84 waits for 65568, and 85 returns
                                // to 84 when its animation ends.
                                velY = 0;
                                if (GameState.isHeld(65568)) {
                                    setActionMapped(85);
                                }
                                break stateUpdate;
                            case 85:
                                velY = 0;
                                if (isAnimationDone()) {
                                    setActionMapped(84);
                                }
                                break stateUpdate;
                            case 90:
                            case 104:
                                // After the animation, facing flips and a fresh velocity is set. A
                                // floorCode of 20 gives velY 0, which is taken as the signal to
                                // knockBack instead of aligning to 35.
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -1024 : 1024;
                                    velY = floorCode == 20 ? 0 : -2730;
                                    if (velY == 0) {
                                        knockBack(0);
                                    } else {
                                        alignTo(35, 36);
                                    }
                                }
                                break stateUpdate;
                            case 92:
                                // No break: state 92 sets gravity and then shares the 91, 190 and
                                // 208 rule, where it calls updateHook every frame. The others call
                                // it only when their animation ends.
                                accelY = 1024;
                            case 91:
                            case 190:
                            case 208:
                                // State 208 with no carrier does no hook work and only stops
                                // vertical motion while footCode is 20.
                                if (state == 208 && carrier == null) {
                                    if (footCode == 20) {
                                        accelY = 0;
                                        velY = 0;
                                    }
                                    break stateUpdate;
                                }
                                if (state == 92) {
                                    updateCamera();
                                    break stateUpdate;
                                }
                                if (isAnimationDone()) {
                                    flags |= 64;
                                    updateCamera();
                                }
                                break stateUpdate;
                            case 93:
                            case 191:
                                // Clears the shared attacker before updateControls runs.
                                attacker = null;
                                updateControls();
                                break stateUpdate;
                            case 99:
                            case 100:
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    flags |= 64;
                                }
                                break stateUpdate;
                            case 106:
                            case 219:
                                if (isAnimationDone()) {
                                    // When finished, pushes 512 in the facing direction and enters
                                    // 21.
                                    velX = facingLeft ? -512 : 512;
                                    setActionMapped(21);
                                }
                                break stateUpdate;
                            case 231:
                                // No break: state 231 zeroes motion, then uses the shared 107 and
                                // 209 rule of asking decideAction when finished.
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                            case 107:
                            case 209:
                                if (isAnimationDone()) {
                                    decideAction();
                                }
                                break stateUpdate;
                            case 110:
                            case 111:
                            case 112:
                                if (isAnimationDone()) {
                                    if (activeController == null) {
                                        // Without a controller the lift is (state - 110 + 1) * 10,
                                        // so state 110 rises 10, 111 rises 20 and 112 rises 30.
                                        // posX2 then moves half the actor's width in the facing
                                        // direction before aligning to 0.
                                        posY2 -= (state - 110 + 1) * 10;
                                    } else {
                                        posY2 = activeController.bounds[1] + 1;
                                    }
                                    posX2 += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                                    alignTo(0, 9);
                                }
                                break stateUpdate;
                            case 127:
                                // The target is released every frame while the animation plays,
                                // then the actor stops and enters 135.
                                releaseTarget();
                                if (isAnimationDone()) {
                                    velX = 0;
                                    velY = 0;
                                    setActionMapped(135);
                                }
                                break stateUpdate;
                            case 134:
                                {
                                    // Moves sideways only while the cell beside the actor in the
                                    // facing direction has code 7 or 23; otherwise it stops in
                                    // 135. Jump goes to 42, 33024 moves down by the height and
                                    // drops, and a horizontal press sets facing and velX ±341.
                                    int leftTile = GameState.getTile(posX2 / 10 - 1, posY2 / 10);
                                    int rightTile = GameState.getTile(posX2 / 10 + 1, posY2 / 10);
                                    if (facingLeft && leftTile != 7 && leftTile != 23 || !facingLeft && rightTile != 7 && rightTile != 23) {
                                        velX = 0;
                                        setActionMapped(135);
                                        break stateUpdate;
                                    }
                                    if (GameState.isHeld(16388)) {
                                        setActionMapped(42);
                                        break stateUpdate;
                                    }
                                    if (GameState.isHeld(33024)) {
                                        posY2 += bounds[3] - bounds[1];
                                        knockBack(0);
                                        break stateUpdate;
                                    }
                                    if (GameState.isPressedThisFrame(4112)) {
                                        facingLeft = true;
                                        velX = -341;
                                        break stateUpdate;
                                    }
                                    if (GameState.isPressedThisFrame(8256)) {
                                        facingLeft = false;
                                        velX = 341;
                                        break stateUpdate;
                                    }
                                    if (isAnimationDone()) {
                                        setActionMapped(135);
                                        velX = 0;
                                    }
                                    break stateUpdate;
                                }
                            case 135:
                                // Snaps posY2 up to the next multiple of 5, for example 43 + (5 -
                                // 3) = 45; 45 is left unchanged.
                                if (posY2 % 5 != 0) {
                                    posY2 += 5 - posY2 % 5;
                                }
                                if (isAnimationDone()) {
                                    flags |= 64;
                                    if (GameState.isHeld(16388)) {
                                        setActionMapped(42);
                                    } else if (GameState.isHeld(33024)) {
                                        posY2 += bounds[3] - bounds[1];
                                        knockBack(0);
                                    } else if (GameState.isPressedThisFrame(4112)) {
                                        facingLeft = true;
                                        setActionMapped(134);
                                        velX = -341;
                                    } else if (GameState.isPressedThisFrame(8256)) {
                                        facingLeft = false;
                                        setActionMapped(134);
                                        velX = 341;
                                    }
                                    // After a horizontal press starts 134, the same side-cell
                                    // check cancels the move at once when there is no code 7 or 23
                                    // in that direction.
                                    if (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(8256)) {
                                        int leftTile = GameState.getTile(posX2 / 10 - 1, posY2 / 10);
                                        int rightTile = GameState.getTile(posX2 / 10 + 1, posY2 / 10);
                                        if (facingLeft && leftTile != 7 && leftTile != 23 || !facingLeft && rightTile != 7 && rightTile != 23) {
                                            velX = 0;
                                            setActionMapped(135);
                                        }
                                    }
                                }
                                break stateUpdate;
                            case 140:
                                {
                                    int tx = counters[0];
                                    int ty = counters[1];
                                    // Speeds start at 1536 horizontally and 1792 vertically toward
                                    // the target.
                                    velX = posX2 < counters[0] ? 1536 : -1536;
                                    velY = posY2 < counters[1] ? 1792 : -1792;
                                    // Scale the shorter axis so the move heads straight at the target point.
                                    if (Math.abs(counters[0] - posX2) > Math.abs(counters[1] - posY2)) {
                                        // Example: from (0,0) to (100,50), dx 100 > dy 50, so velY
                                        // = 1792 * 50 / 100 = 896 and velX stays 1536. Math.max(1,
                                        // ...) keeps the divisor nonzero when both distances are
                                        // 0.
                                        velY = velY * Math.abs(counters[1] - posY2) / Math.max(1, Math.abs(counters[0] - posX2));
                                    } else {
                                        velX = velX * Math.abs(counters[0] - posX2) / Math.max(1, Math.abs(counters[1] - posY2));
                                    }
                                    // Within 8 units on both axes the actor snaps to the target,
                                    // starts falling at 512 in state 36, clears the target point
                                    // and drops the selected unit and its target.
                                    if (Math.abs(posX2 - tx) <= 8 && Math.abs(posY2 - ty) <= 8) {
                                        posX2 = tx;
                                        posY2 = ty;
                                        velX = 0;
                                        velY = 512;
                                        setActionMapped(36);
                                        counters[0] = 0;
                                        counters[1] = 0;
                                        if (selectedUnit != null && selectedUnit.target != null) {
                                            selectedUnit.releaseTarget();
                                        }
                                        selectedUnit = null;
                                        break stateUpdate;
                                    }
                                    // Once one axis is within 8 it is snapped and zeroed while the
                                    // other keeps closing; the horizontal check comes first and
                                    // skips the vertical one in that frame.
                                    if (Math.abs(posX2 - tx) <= 8) {
                                        posX2 = tx;
                                        velX = 0;
                                        break stateUpdate;
                                    }
                                    if (Math.abs(posY2 - ty) <= 8) {
                                        posY2 = ty;
                                        velY = 0;
                                    }
                                    break stateUpdate;
                                }
                            case 155:
                                interactable = true;
                                break stateUpdate;
                            case 157:
                            case 174:
                            case 175:
                                // No break: without a carrier, states 157, 174 and 175 call
                                // decideAction, then share state 176's rule of marking the actor
                                // interactable.
                                if (carrier == null) {
                                    decideAction();
                                }
                            case 176:
                                interactable = true;
                                break stateUpdate;
                            case 158:
                                // These states only hold while floorCode is 5. Otherwise posY2
                                // drops to bounds[3] and the actor enters 36.
                                if (floorCode != 5) {
                                    posY2 = bounds[3];
                                    setActionMapped(36);
                                    break stateUpdate;
                                }
                                // Centres posY2 in the cell row of the head, for example bounds[1]
                                // 137 gives 13 * 10 + 5 = 135.
                                posY2 = bounds[1] / 10 * 10 + 5;
                                velX = 0;
                                // With actionMask 1 and 65568 held the actor aims and fires in
                                // state 162. Other masks go to 160. A facing-side press keeps
                                // moving in 158, and an opposite input flips facing.
                                if (actionMask == 1 && GameState.isHeld(65568)) {
                                    setActionMapped(162);
                                    computeBounds();
                                    aimAndFire();
                                } else if (GameState.isHeld(65568)) {
                                    setActionMapped(160);
                                    break stateUpdate;
                                }
                                if (facingLeft ? GameState.isPressedThisFrame(4112) : GameState.isPressedThisFrame(8256)) {
                                    setActionMapped(158);
                                    velX = facingLeft ? -1024 : 1024;
                                    break stateUpdate;
                                }
                                if (facingLeft ? GameState.isHeld(8256) : GameState.isPressedThisFrame(4112)) {
                                    facingLeft = !facingLeft;
                                    break stateUpdate;
                                }
                                if (isAnimationDone()) {
                                    setActionMapped(159);
                                }
                                break stateUpdate;
                            case 159:
                            case 162:
                                // Each frame re-selects 162 for actionMask 1. For other masks it
                                // calls tryAction(0) and stays in 159.
                                if (actionMask == 1) {
                                    setActionMapped(162);
                                } else {
                                    tryAction(0);
                                    setActionMapped(159);
                                }
                                // On a kind 17 carrier in state 28 the floorCode test is skipped.
                                // 33024 leaves to 36 and jump or facing-side input leaves to 23.
                                if (carrier != null && carrier.kind == 17 && carrier.state == 28) {
                                    if (state == 162) {
                                        aimAndFire();
                                    }
                                    if (state != 162 && state != 163 && GameState.isHeld(65568)) {
                                        setActionMapped(160);
                                        break stateUpdate;
                                    }
                                    if (GameState.isPressedThisFrame(33024)) {
                                        setActionMapped(36);
                                        break stateUpdate;
                                    }
                                    if (!GameState.isPressedThisFrame(16388) && (facingLeft ? !GameState.isPressedThisFrame(2) : !GameState.isPressedThisFrame(8))) {
                                        if (facingLeft ? GameState.isHeld(8256) : GameState.isPressedThisFrame(4112)) {
                                            facingLeft = !facingLeft;
                                        }
                                        break stateUpdate;
                                    }
                                    setActionMapped(23);
                                    break stateUpdate;
                                }
                                if (floorCode != 5) {
                                    posY2 = bounds[3];
                                    setActionMapped(36);
                                    break stateUpdate;
                                }
                                posY2 = bounds[1] / 10 * 10 + 5;
                                velX = 0;
                                if (state == 162) {
                                    aimAndFire();
                                }
                                // States 162 and 163 do not start state 160 from 65568.
                                if (state != 162 && state != 163 && GameState.isHeld(65568)) {
                                    setActionMapped(160);
                                    break stateUpdate;
                                }
                                if (GameState.isPressedThisFrame(33024)) {
                                    posY2 = bounds[3];
                                    setActionMapped(36);
                                    break stateUpdate;
                                }
                                if (facingLeft ? GameState.isPressedThisFrame(4112) : GameState.isPressedThisFrame(8256)) {
                                    setActionMapped(158);
                                    break stateUpdate;
                                }
                                if (facingLeft ? GameState.isHeld(8256) : GameState.isPressedThisFrame(4112)) {
                                    facingLeft = !facingLeft;
                                }
                                break stateUpdate;
                            case 160:
                            case 161:
                                velX = 0;
                                // Holds horizontal position until the animation ends, then returns
                                // to 159.
                                if (isAnimationDone()) {
                                    setActionMapped(159);
                                }
                                break stateUpdate;
                            case 163:
                                if (isAnimationDone()) {
                                    setActionMapped(162);
                                }
                                break stateUpdate;
                            case 164:
                            case 171:
                                // States 164 and 171 have no rule and go directly to the
                                // post-switch input below.
                                break;
                            case 177:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                // Without a carrier the actor drops, but the rest still runs. When
                                // finished it flips, leaves like state 90, tells the carrier (if
                                // any) to enter 21 and then clears it.
                                if (carrier == null) {
                                    knockBack(0);
                                }
                                if (isAnimationDone()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -1024 : 1024;
                                    velY = floorCode == 20 ? 0 : -2730;
                                    alignTo(35, 36);
                                    if (carrier != null) {
                                        carrier.setActionMapped(21);
                                    }
                                    setCarrier(null);
                                }
                                break stateUpdate;
                            case 183:
                                if (isAnimationDone()) {
                                    setActionMapped(80);
                                }
                                break stateUpdate;
                            case 184:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    setActionMapped(185);
                                }
                                break stateUpdate;
                            case 185:
                                // Moves 853 per frame in the facing direction with no vertical
                                // motion. When finished, it moves posX2 30 in the facing direction
                                // and posY2 down 48, then falls as 36.
                                velX = facingLeft ? -853 : 853;
                                velY = 0;
                                accelY = 0;
                                accelX = 0;
                                if (isAnimationDone()) {
                                    posX2 += facingLeft ? -30 : 30;
                                    posY2 += 48;
                                    setActionMapped(36);
                                }
                                break stateUpdate;
                            case 186:
                                // Waits until the shared door actor has bit 128 in flags. Then,
                                // with actionMask 1 and no energy, it calls tryAction(0) before
                                // decideAction; otherwise it resets to 0, asks decideAction and
                                // clears queued input.
                                if ((GameState.doorActor.flags & 128) != 0) {
                                    if (actionMask == 1 && energy <= 0) {
                                        tryAction(0);
                                        decideAction();
                                    } else {
                                        setActionMapped(0);
                                        decideAction();
                                        GameState.clearKeys();
                                    }
                                }
                                break stateUpdate;
                            case 187:
                                // Aiming continues every frame with aimAndFire until 12368 is
                                // pressed, which resets to 0 and asks decideAction.
                                if (GameState.isPressedThisFrame(12368)) {
                                    setActionMapped(0);
                                    decideAction();
                                    break stateUpdate;
                                }
                                aimAndFire();
                                break stateUpdate;
                            case 188:
                                // Returns to 186 on even phase values.
                                if (phase % 2 == 0) {
                                    setActionMapped(186);
                                }
                                break stateUpdate;
                            case 192:
                                if (phase == 1 && frameTick == 0) {
                                    // At the first tick the velocity is aimed at where the carrier
                                    // will be after 9 of its own steps, divided over 8 frames. For
                                    // example carrier posX 100 and velX 10 with posX 20 gives (100
                                    // + 90 - 20) / 8 = 21.
                                    if (carrier.target != null) {
                                        carrier.releaseTarget();
                                    }
                                    velX = (carrier.posX + carrier.velX * 9 - posX) / 8;
                                    velY = (carrier.posY + carrier.velY * 9 - posY) / 8;
                                }
                                // When finished, the actor is freed from the carrier and launched
                                // as 193 with velX ±2048 and velY -2730.
                                if (isAnimationDone()) {
                                    attacker = null;
                                    setCarrier(null);
                                    setActionMapped(193);
                                    velX = facingLeft ? -2048 : 2048;
                                    velY = -2730;
                                }
                                break stateUpdate;
                            case 194:
                                if (isAnimationDone()) {
                                    flags |= 64;
                                }
                                break stateUpdate;
                            case 201:
                                velY = 0;
                                velX = 0;
                                if (isAnimationDone()) {
                                    if (carrier != null) {
                                        // When finished, the carrier receives this actor's
                                        // actionTimer minus one before moving on to 202.
                                        carrier.actionTimer = actionTimer - 1;
                                    }
                                    setActionMapped(202);
                                }
                                break stateUpdate;
                            case 203:
                                // actionTimer is held at 99 every frame until 33024 moves to 204,
                                // which returns to 0 when finished.
                                actionTimer = 99;
                                if (GameState.isPressedThisFrame(33024)) {
                                    setActionMapped(204);
                                }
                                break stateUpdate;
                            case 204:
                                if (isAnimationDone()) {
                                    setActionMapped(0);
                                }
                                break stateUpdate;
                            case 205:
                                // While active, decideAction takes over at once.
                                if (active) {
                                    decideAction();
                                    break stateUpdate;
                                }
                                // Stays only while delay counts down and footCode is 3. A
                                // horizontal press moves to 206, jump or facing-side input moves
                                // to 17, and expiry drops the actor and moves it 11 units down.
                                if (delay-- > 0 && footCode == 3) {
                                    if (GameState.isPressedThisFrame(4112)) {
                                        facingLeft = true;
                                        setActionMapped(206);
                                        break stateUpdate;
                                    }
                                    if (GameState.isPressedThisFrame(8256)) {
                                        facingLeft = false;
                                        setActionMapped(206);
                                        break stateUpdate;
                                    }
                                    if (!GameState.isHeld(16388) && (!facingLeft || !GameState.isHeld(2)) && (facingLeft || !GameState.isHeld(8))) {
                                        break stateUpdate;
                                    }
                                    setActionMapped(17);
                                    break stateUpdate;
                                }
                                knockBack(0);
                                posY2 += 11;
                                break stateUpdate;
                            case 206:
                                // Moves at 1194 in the facing direction but stops against a side
                                // code of 12 or more. Losing footCode 3 drops the actor.
                                velX = facingLeft ? -1194 : 1194;
                                if (leftCode >= 12 && velX < 0) {
                                    velX = 0;
                                }
                                if (rightCode >= 12 && velX > 0) {
                                    velX = 0;
                                }
                                if (active) {
                                    decideAction();
                                    break stateUpdate;
                                }
                                if (footCode != 3) {
                                    knockBack(0);
                                    break stateUpdate;
                                }
                                if (!GameState.isHeld(16388) && (!facingLeft || !GameState.isHeld(2)) && (facingLeft || !GameState.isHeld(8))) {
                                    if (GameState.isPressedThisFrame(4112)) {
                                        facingLeft = true;
                                        setActionMapped(206);
                                    } else if (GameState.isPressedThisFrame(8256)) {
                                        facingLeft = false;
                                        setActionMapped(206);
                                    }
                                    // When finished without jump input, motion stops, delay is
                                    // reloaded with 18 and the actor returns to 205.
                                    if (isAnimationDone()) {
                                        accelY = 0;
                                        accelX = 0;
                                        velY = 0;
                                        velX = 0;
                                        delay = 18;
                                        setActionMapped(205);
                                    }
                                    break stateUpdate;
                                }
                                setActionMapped(17);
                                break stateUpdate;
                            case 215:
                                if (isAnimationDone()) {
                                    setActionMapped(216);
                                }
                                break stateUpdate;
                            case 216:
                                // Sets upward velocity and acceleration every frame. Horizontal
                                // speed and acceleration are negative when flags is 0 and positive
                                // otherwise, until the animation ends in 36.
                                velY = -682;
                                accelY = -512;
                                accelX = flags == 0 ? -1365 : 1365;
                                velX = flags == 0 ? -682 : 682;
                                if (isAnimationDone()) {
                                    setActionMapped(36);
                                }
                                break stateUpdate;
                            case 217:
                                if (isAnimationDone()) {
                                    setActionMapped(218);
                                }
                                break stateUpdate;
                            case 218:
                                // Cancels horizontal motion left by 217 and returns to 0 when
                                // finished.
                                velX = 0;
                                accelX = 0;
                                if (isAnimationDone()) {
                                    setActionMapped(0);
                                }
                                break stateUpdate;
                            case 222:
                            case 223:
                            case 224:
                                // These states freeze the actor and block interaction, then clear
                                // queued input and go to 69 when finished; 254 and 256 below end
                                // in 233 and 229 instead.
                                velY = 0;
                                velX = 0;
                                interactable = false;
                                if (isAnimationDone()) {
                                    GameState.clearKeys();
                                    setActionMapped(69);
                                }
                                break stateUpdate;
                            case 227:
                                if (isAnimationDone()) {
                                    setActionMapped(0);
                                }
                                break stateUpdate;
                            case 246:
                            case 247:
                            case 248:
                                if (isAnimationDone()) {
                                    if (activeController == null) {
                                        // Same lift as 110 to 112, shifted by 246, so 246 rises
                                        // 10, 247 rises 20 and 248 rises 30, then aligns to 233.
                                        posY2 -= (state - 246 + 1) * 10;
                                    } else {
                                        posY2 = activeController.bounds[1] + 1;
                                    }
                                    posX2 += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                                    alignTo(233, 9);
                                }
                                break stateUpdate;
                            case 254:
                                velY = 0;
                                velX = 0;
                                interactable = false;
                                if (isAnimationDone()) {
                                    GameState.clearKeys();
                                    setActionMapped(233);
                                }
                                break stateUpdate;
                            case 256:
                                velY = 0;
                                velX = 0;
                                interactable = false;
                                if (isAnimationDone()) {
                                    GameState.clearKeys();
                                    setActionMapped(229);
                                }
                                break stateUpdate;
                            default:
                                // State 98 flips and moves 13 units against the new facing when
                                // finished.
                                if (state == 98 && isAnimationDone()) {
                                    facingLeft = !facingLeft;
                                    posX2 += facingLeft ? 13 : -13;
                                }
                                if (isAnimationDone()) {
                                    // In state 118 a finished animation with jump or a horizontal
                                    // input enters 23. Other states drop with knockBack when
                                    // decideAction finds nothing; state 118 just stays.
                                    if (state == 118 && (GameState.isHeld(16388) || GameState.isHeld(8) || GameState.isHeld(2))) {
                                        setActionMapped(23);
                                    } else if (!decideAction() && state != 118) {
                                        knockBack(0);
                                    }
                                }
                                break stateUpdate;
                        }
                        // Turn, drop or attack input for the states that break out of the switch.
                        if (GameState.isPressedThisFrame(12378)) {
                            velY = 0;
                            if (!facingLeft && GameState.isPressedThisFrame(4114) || facingLeft && GameState.isPressedThisFrame(8264)) {
                                setActionMapped(166);
                                break stateUpdate;
                            }
                            setActionMapped(37);
                            break stateUpdate;
                        }
                        if (GameState.isPressedThisFrame(33024)) {
                            // While active, 33024 realigns to 0 and flips facing. Inactive actors
                            // drop with knockBack(1877).
                            if (active) {
                                alignTo(0, 8193);
                                facingLeft = !facingLeft;
                                velY = 0;
                                GameState.clearKeys();
                                break stateUpdate;
                            }
                            knockBack(1877);
                            break stateUpdate;
                        }
                        if (GameState.isHeld(65568)) {
                            setActionMapped(172);
                            velY = 0;
                            break stateUpdate;
                        }
                        setActionMapped(164);
                        velY = 0;
                        break stateUpdate;
                    }
                    // Walking and running states.
                    attackReady = true;
                    slideReady = true;
                    ladderReady = true;
                    if ((allowedMask & 2) != 0) {
                        hookActive = true;
                    }
                    // Any tile code of 12 or more at the centre or below, or codes 7, 23 or 3,
                    // ends walking with beginJump. The argument is true only for code 3.
                    if (prevState != 202 && footCode >= 12 && lowerCode >= 12 || footCode >= 12 || belowCode >= 12 || footCode == 7 || footCode == 23 || footCode == 3
                            || belowCode == 3) {
                        boolean flag = state == (GameState.hudVisible ? 243 : 34);
                        beginJump(footCode == 3 || belowCode == 3);
                        godMode = false;
                        // In state 34 (243) with code 19 at centre and lower, the actor instead
                        // grabs: it shifts posX2 by a quarter width (20 wide gives 5, plus 2 while
                        // the HUD is visible), rises 10 (14 with the HUD), enters 50 and allows
                        // dropping.
                        if (flag && footCode == 19 && lowerCode == 19) {
                            if (!facingLeft) {
                                posX2 -= bounds[2] - bounds[0] >> 2;
                            } else {
                                posX2 += (bounds[2] - bounds[0] >> 2) + (GameState.hudVisible ? 2 : 0);
                            }
                            posY2 -= GameState.hudVisible ? 14 : 10;
                            velX = velX > 0 ? 512 : -512;
                            setActionMapped(50);
                            dropReady = true;
                        }
                        if (!GameState.hudVisible) {
                            handleEvent(21, 0, 0, this);
                        }
                        break stateUpdate;
                    }
                    // Applies gravity, limits the speed against obstacles to ±341 and returns to
                    // state 34 when another walking animation ends.
                    accelY = 1024;
                    if (isBlockedAhead() && velX != 0) {
                        velX = velX > 0 ? 341 : -341;
                    }
                    if (state != (GameState.hudVisible ? 243 : 34) && isAnimationDone()) {
                        setActionMapped(34);
                    }
                    break stateUpdate;
                }
                // Standing states.
                godMode = false;
                if (GameState.getTile(posX2 / 10, (posY2 - (bounds[3] - bounds[1])) / 10) == 20 && GameState.getTile(posX2 / 10, posY2 / 10 - 1) != 20) {
                    setActionMapped(68);
                    break stateUpdate;
                }
            }
            // In state 69 (239) horizontal motion stops. If decideAction finds no new state, the
            // target and interaction are cleared and the actor drops.
            if (state == (GameState.hudVisible ? 239 : 69)) {
                velX = 0;
            }
            if (!decideAction()) {
                target = null;
                interactable = false;
                knockBack(0);
            }
        }
        // Post-processing only runs when neither centre nor floor has code 2 and isOnFinishTile() is
        // false. States 99 and 100 are exempt; any other actor failing this test stops vertically
        // and enters state 40.
        if (footCode != 2 && floorCode != 2 && !isOnFinishTile() || state == 99 || state == 100) {
            if (floorCode == 6 || footCode == 6) {
                handleEvent(18, 0, 0, this);
            }
            // flags2 bit 8 suppresses the hook for one update and is then cleared. For example 13
            // becomes 13 & -9 = 5. A flags2 of 0 becomes 1.
            if ((flags2 & 8) != 0) {
                hookActive = false;
                flags2 &= -9;
            } else if (flags2 == 0) {
                flags2 = 1;
            }
            // Bit 4 skips hook and attack handling for one update and is cleared, for example 5
            // becomes 5 & -5 = 1.
            if ((flags2 & 4) != 0) {
                flags2 &= -5;
            } else if (hookActive) {
                if ((allowedMask & 2) != 0) {
                    if (selectedUnit != null && selectedUnit.isAnimationDone()) {
                        selectedUnit.releaseTarget();
                        selectedUnit = null;
                    }
                    // With flags2 below 2 only tryAction(0) runs. Otherwise findTargets receives
                    // the centre scaled by 256, because << binds looser than +: bounds 100 and 120
                    // give 220 << 7 = 28160 = 110 * 256.
                    if (flags2 < 2) {
                        tryAction(0);
                    } else {
                        findTargets(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
                        if (selectedUnit != null) {
                            // A selected unit without a target gets one from setupSpawn, and that
                            // target is then kept at the unit's bounds centre every update.
                            if (selectedUnit.target == null) {
                                selectedUnit.applyAction(13, 12, 8, selectedUnit.actionTimer + 1);
                                selectedUnit.target.facingLeft = false;
                            }
                            selectedUnit.target.posX2 = (selectedUnit.bounds[0] + selectedUnit.bounds[2]) / 2;
                            selectedUnit.target.posY2 = (selectedUnit.bounds[1] + selectedUnit.bounds[3]) / 2;
                            if (selectedUnit.posX2 < posX2 && selectedUnit.linkId < 0 && facingLeft || selectedUnit.posX2 > posX2 && selectedUnit.altTargetIndex < 0 && !facingLeft) {
                                selectedUnit.releaseTarget();
                                selectedUnit = null;
                            }
                        }
                    }
                }
                // Attack input needs 1 held, or 65568 held while active, and is blocked while
                // riding a kind 8 carrier in state 3. The player sprite gets tryAction(2) for
                // input 1 and tryAction(0) for 65568.
                if ((GameState.isHeld(1) || GameState.isHeld(65568) && active) && (carrier == null || carrier.kind != 8 || carrier.state != 3)) {
                    if (GameState.isHeld(1)) {
                        GameState.playerSprite.tryAction(2);
                    }
                    if (GameState.isHeld(65568)) {
                        GameState.playerSprite.tryAction(0);
                    }
                    // actionMask 0 fires from the stance. With specialWeapon each shot uses state 220
                    // and costs one specialAmmo; at 0 or below it switches to 227 and resets to -1.
                    // Without specialWeapon, states 69, 30 and 75 fire as 75 and the others as 62.
                    if (actionMask == 0 && GameState.isHeld(65568) && !GameState.hudVisible) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        if (specialWeapon) {
                            if (specialAmmo <= 0) {
                                setActionMapped(227);
                                specialAmmo = -1;
                            } else {
                                setActionMapped(220);
                                specialAmmo--;
                            }
                        } else {
                            setActionMapped(state != (GameState.hudVisible ? 239 : 69) && state != 30 && state != 75 ? 62 : 75);
                        }
                        GameState.playSound(13);
                    } else if (actionMask != 8 && (actionMask != 1 || energy <= 0) || state == 187 || !GameState.isHeld(65568)) {
                        // With actionMask 2 and input 1 held, a selected unit that collides with
                        // the player starts hook state 91 when active (stopping motion) or 92
                        // otherwise. One that does not collide is released.
                        if (actionMask == 2 && GameState.isHeld(1)) {
                            if (selectedUnit != null) {
                                if (selectedUnit.collidesWithPlayer()) {
                                    if (active) {
                                        velX = 0;
                                        velY = 0;
                                        accelY = 0;
                                        setActionMapped(91);
                                    } else {
                                        setActionMapped(92);
                                    }
                                    GameState.playSound(14);
                                } else {
                                    selectedUnit.releaseTarget();
                                    selectedUnit = null;
                                }
                            }
                            coins = 8;
                        }
                    } else {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        setActionMapped(187);
                        GameState.clearKeys();
                        aimAngle = 90;
                        // The initial aim phase is computed from aimAngle 90: (90 - 30 + 10) / 20
                        // = 3, before bounds are recomputed and the first shot is aimed.
                        phase = (aimAngle - 30 + 10) / 20;
                        computeBounds();
                        aimAndFire();
                    }
                }
            }
            // Floor codes 7, 23 and 9 cancel any interaction allowed earlier in this update.
            if (floorCode == 7 || floorCode == 23 || floorCode == 9) {
                interactable = false;
            }
            if (interactable) {
                // With 16398 held, a kind 16 attacker plus jump while active or controlled gives
                // state 24. Otherwise climbing needs the cell above the head to have a code of 12
                // or less, plus jump or facing-side input, and chooses 2 with a bonus, else 22 or
                // 21.
                if (GameState.isHeld(16398)) {
                    if (attacker != null && attacker.kind == 16 && GameState.isHeld(16388) && (active || activeController != null)) {
                        setActionMapped(24);
                        velY = 0;
                    } else if (GameState.getTile((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12
                            && (GameState.isHeld(16388) || facingLeft && GameState.isHeld(2) || !facingLeft && GameState.isHeld(8))) {
                        velY = 0;
                        if (GameState.bonus > 0) {
                            setActionMapped(2);
                        } else if (state != (GameState.hudVisible ? 239 : 69) && state != 31 && state != 30) {
                            if (!active && activeController == null) {
                                setActionMapped(22);
                            } else {
                                setActionMapped(21);
                            }
                        } else if (GameState.getTile((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12) {
                            setActionMapped(21);
                        }
                    }
                    // Queued input is cleared whenever 16398 is held during interaction, even if
                    // no state was chosen.
                    GameState.clearKeys();
                } else if ((facingLeft && GameState.isComboPressed(8256) || !facingLeft && GameState.isComboPressed(4112)) && GameState.bonus > 0) {
                    setActionMapped(25);
                    velX = 0;
                    velY = 0;
                }
            }
            // Holding 33024 inside tile code 7 or 23 enters 127.
            if ((footCode == 7 || footCode == 23) && GameState.isHeld(33024)) {
                setActionMapped(127);
            }
            if (attackReady) {
                // footCode 10 aligns to 41 with speed 137 and stops. When floor or ceiling code
                // and lower code are all 9 away from this case, jump input or state 36 (243)
                // aligns to 41 with 40; otherwise an allowed slide that snaps to ground stops
                // motion.
                if (footCode == 10) {
                    alignTo(41, 137);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                } else if (floorCode != 9 && ceilCode != 9 || lowerCode != 9) {
                    if (slideReady && trySnapToGround()) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                    }
                } else if (GameState.isHeld(16388) || state == (GameState.hudVisible ? 243 : 36)) {
                    alignTo(41, 40);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                }
            }
            // dropReady from states 48 and 249 lets 33024 drop with knockBack(1877) and releases a
            // kind 12 target.
            if (dropReady && GameState.isHeld(33024)) {
                knockBack(1877);
                if (target != null && target.kind == 12) {
                    releaseTarget();
                }
            }
            if (blinking && GameState.isPressedThisFrame(4112) || dialogOpen && GameState.isPressedThisFrame(8256)) {
                alignTo(36, 32);
                posX2 += facingLeft ? -10 : 10;
                velX = facingLeft ? -1024 : 1024;
                velY = -341;
            }
            // Landing on floorCode 5 with ladderReady enters 159, stops all motion and centres
            // posY2 in its cell row as states 158 and 159 do.
            if (ladderReady && floorCode == 5) {
                setActionMapped(159);
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                posY2 = bounds[1] / 10 * 10 + 5;
            }
            if (pendingState >= 0 && GameState.isHeld(65568)) {
                if (pendingState == 0) {
                    setActionMapped(215);
                    accelX = 0;
                    velX = 0;
                    velY = -682;
                    accelY = -512;
                    return;
                }
                setActionMapped(217);
                accelY = 0;
                velY = 0;
                velX = flags == 0 ? 2218 : -2218;
                accelX = flags == 0 ? 1365 : -1365;
            }
            return;
        }
        velY = 0;
        accelY = 0;
        setActionMapped(40);
    }


/*
 * Runs an actor's per-frame behaviour in several modes: a camera point that flies from the actor
 * to a chosen unit and back, a pendulum swing that hangs the player sprite from that point, target
 * picking by distance or by a ray cast along an aim angle, landing after a fall, and sliding along
 * a sloped carrier. Positions are kept in fixed point with 8 fractional bits, next to whole-pixel
 * copies, and pixel boxes are read from bounds and altBounds. The static fields carry the camera
 * point, moveState, actorPool and the ray state between calls and between actors. GameState
 * supplies input, tiles, trig tables and the item pool.
 */


    // Moves the camera point toward the selected unit (or ahead of the actor) and acts on arrival.
    private void updateCamera() {
        // Centre of altBounds in fixed point: the pixel sum shifted by 7 equals the midpoint times
        // 256. For example, 100 + 140 gives 240 << 7 = 30720, which is pixel 120.
        int tx = altBounds[0] + altBounds[2] << 7;
        int ty = altBounds[1] + altBounds[3] << 7;
        // A zero pair means there is no camera point yet, so it starts at the actor's centre in
        // the outbound phase.
        if (cameraX == 0 && bonusCount == 0) {
            moveState = 0;
            cameraX = tx;
            bonusCount = ty;
        }
        int goalX;
        int goalY;
        if (selectedUnit == null) {
            // Without a selected unit, the goal lies 140 pixels (35840 / 256) ahead in the facing
            // direction.
            goalX = facingLeft ? tx - 35840 : tx + 35840;
            goalY = ty;
        } else {
            goalX = selectedUnit.bounds[0] + selectedUnit.bounds[2] << 7;
            goalY = selectedUnit.bounds[1] + selectedUnit.bounds[3] << 7;
        }
        if (moveState == 0) {
            int dist;
            // Moves a fixed 70 pixels (17920) per call along the direction to the goal; a zero
            // distance snaps straight to the goal and skips the division. Example: a goal 35840 to
            // the right with no y offset gives dist 35840, so cameraX grows by 17920.
            if ((dist = GameState.approxHypot(goalX - cameraX, goalY - bonusCount)) == 0) {
                cameraX = goalX;
                bonusCount = goalY;
            } else {
                cameraX += 17920 * (goalX - cameraX) / dist;
                bonusCount += 17920 * (goalY - bonusCount) / dist;
            }
            // Arrival means any remaining distance under one step. With no unit the phase flips to
            // return; otherwise the unit's kind and state pick the interaction.
            if (dist < 17920) {
                if (selectedUnit == null) {
                    moveState = 1;
                    return;
                }
                // The linked actor is chosen by which side of the unit this actor is on: linkId
                // when it is to the right, altTargetIndex otherwise. Velocities point toward that
                // actor, and the camera point is cleared either way.
                if (selectedUnit.kind == 3 && selectedUnit.state == 8) {
                    int sx = 0;
                    int sy = 0;
                    cameraX = 0;
                    bonusCount = 0;
                    if (posX2 > selectedUnit.posX2 && selectedUnit.linkId >= 0 && GameState.playerSprite.isAhead(selectedUnit)) {
                        sx = GameState.findSpriteById(selectedUnit.linkId).posX2;
                        sy = GameState.findSpriteById(selectedUnit.linkId).posY2;
                        velX = posX2 < sx ? 1536 : -1536;
                        velY = posY2 < sy ? 1792 : -1792;
                    } else if (posX2 <= selectedUnit.posX2 && selectedUnit.altTargetIndex >= 0 && GameState.playerSprite.isAhead(selectedUnit)) {
                        sx = GameState.findSpriteById(selectedUnit.altTargetIndex).posX2;
                        sy = GameState.findSpriteById(selectedUnit.altTargetIndex).posY2;
                        velX = posX2 < sx ? 1536 : -1536;
                        velY = posY2 < sy ? 1792 : -1792;
                    }
                    // A found link stores its position in counters and starts action 140. Without
                    // one, including a link at pixel 0 on either axis, action 0 is taken.
                    if (sx > 0 && sy > 0) {
                        counters[0] = sx;
                        counters[1] = sy;
                        setActionMapped(140);
                        return;
                    }
                    setActionMapped(0);
                    return;
                }
                // Kind 17 is handled only while the carrier is absent or not in state 7. When not
                // skidding and not in state 92, a coin count of zero or less gives actions 231 and
                // 5 and clears the selection and camera. Otherwise the 208/6 pair starts, the unit
                // becomes the carrier and a helper spawns 40 pixels ahead.
                if (selectedUnit.kind == 17 && (carrier == null || carrier.state != 7)) {
                    if (!isSkidding(65568) && state != 92) {
                        if (coins <= 0) {
                            setActionMapped(231);
                            selectedUnit.setActionMapped(5);
                            target = null;
                            selectedUnit = null;
                            bonusCount = 0;
                            cameraX = 0;
                            return;
                        }
                        setActionMapped(208);
                        selectedUnit.setActionMapped(6);
                        setCarrier(selectedUnit);
                        spawnHelper(8, posX2 + 40, bounds[1]);
                        return;
                    }
                    setActionMapped(209);
                    selectedUnit.setActionMapped(7);
                    setCarrier(selectedUnit);
                    selectedUnit.target = null;
                    selectedUnit = null;
                    target = null;
                    bonusCount = 0;
                    cameraX = 0;
                    return;
                }
                // Kind 9 follows the same pattern as kind 17 with other action numbers and a
                // helper 20 pixels above the top of bounds. Its last branch leaves this actor's
                // target in place.
                if (selectedUnit.kind == 9) {
                    if (!isSkidding(65568) && state != 92) {
                        if (coins <= 0) {
                            setActionMapped(231);
                            selectedUnit.setActionMapped(2);
                            target = null;
                            selectedUnit = null;
                            bonusCount = 0;
                            cameraX = 0;
                            return;
                        }
                        setActionMapped(208);
                        selectedUnit.setActionMapped(30);
                        setCarrier(selectedUnit);
                        spawnHelper(8, posX2, bounds[1] - 20);
                        return;
                    }
                    setActionMapped(192);
                    selectedUnit.setActionMapped(28);
                    setCarrier(selectedUnit);
                    selectedUnit = null;
                    bonusCount = 0;
                    cameraX = 0;
                    return;
                }
            }
        } else {
            // Return phase: the point steps back toward the actor's centre at the same speed. On
            // arrival the point and the selection are cleared and decideAction picks the next
            // action.
            int dist;
            if ((dist = GameState.approxHypot(cameraX - tx, bonusCount - ty)) == 0) {
                cameraX = tx;
                bonusCount = ty;
            } else {
                cameraX -= 17920 * (cameraX - tx) / dist;
                bonusCount -= 17920 * (bonusCount - ty) / dist;
            }
            if (dist < 17920) {
                cameraX = 0;
                bonusCount = 0;
                selectedUnit = null;
                decideAction();
            }
        }
    }

    // Swings the player around the camera point and places it on the arc.
    private void updateControls() {
        // Pendulum in fixed point: swingAngle is the angle times 256 and advances by twice the angular
        // velocity, while the cosine of the whole angle pulls the velocity back. Each zero
        // crossing, seen as a sign change in moveState, removes one eighth of the velocity, so the
        // swing decays.
        if (angularVel != 0 || swingAngle != 0) {
            swingAngle += angularVel << 1;
            angularVel -= GameState.cos(swingAngle >> 8) << 1;
            int prevMove = moveState;
            moveState = swingAngle > 0 ? 1 : -1;
            if (prevMove != moveState) {
                angularVel -= angularVel >> 3;
            }
            GameState.playerSprite.facingLeft = angularVel < 0;
        }
        // Held combos only turn the actor; the single presses below jump off the swing.
        if (GameState.isComboPressed(4112)) {
            facingLeft = true;
        } else if (GameState.isComboPressed(8256)) {
            facingLeft = false;
        } else {
            // Jumping off uses action 36 with a fixed launch of 1024 sideways and -2730
            // vertically. Clearing the camera point and selection ends the swing.
            if (GameState.isPressedThisFrame(2)) {
                facingLeft = true;
                setActionMapped(36);
                velX = facingLeft ? -1024 : 1024;
                velY = -2730;
                cameraX = 0;
                bonusCount = 0;
                selectedUnit = null;
                return;
            }
            if (GameState.isPressedThisFrame(8)) {
                facingLeft = false;
                setActionMapped(36);
                velX = facingLeft ? -1024 : 1024;
                velY = -2730;
                cameraX = 0;
                bonusCount = 0;
                selectedUnit = null;
                return;
            }
            // A push adds energy only while the swing is at rest on that side or moving that way.
            // Example: from swingAngle = 0, this press sets -1280 and adds (15360 - 1280) / 60 = 234
            // to angularVel. Later pushes move swingAngle 512 toward zero, and the amount added
            // shrinks as swingAngle nears -15360.
            if (GameState.isPressedThisFrame(8256)) {
                if (swingAngle <= 0 && angularVel >= 0) {
                    if (swingAngle <= 0 && swingAngle > -1280) {
                        swingAngle = -1280;
                    } else {
                        swingAngle += 512;
                    }
                    angularVel += (15360 + swingAngle) / 60;
                }
                setActionMapped(93);
            } else if (GameState.isPressedThisFrame(4112)) {
                if (swingAngle >= 0 && angularVel <= 0) {
                    if (swingAngle >= 0 && swingAngle < 1280) {
                        swingAngle = 1280;
                    } else {
                        swingAngle -= 512;
                    }
                    angularVel -= (15360 - swingAngle) / 60;
                }
                setActionMapped(93);
            } else if (GameState.isPressedThisFrame(16388)) {
                if (speed > 8) {
                    speed--;
                }
            } else if (GameState.isPressedThisFrame(33024)) {
                if (speed < 12) {
                    speed++;
                }
            } else if (state != 191 && (isAnimationDone() || phase == 0)) {
                setActionMapped(191);
            }
        }
        // Clamps speed to 4..16, then moves it one step back toward 8..12 each frame.
        if (speed > 16) {
            speed = 16;
        }
        if (speed < 4) {
            speed = 4;
        }
        if (speed > 12) {
            speed--;
        }
        if (speed < 8) {
            speed++;
        }
        Actor player = GameState.playerSprite;
        // Radius is 1706 per speed unit, so speed 10 gives 17060, and the trig products are scaled
        // back with >> 8. The vertical offset is an absolute value, so the player's y is never
        // smaller than the pivot's.
        int speedScale = speed * 1706;
        int angleIdx = swingAngle >> 8;
        int dx = speedScale * GameState.cos(angleIdx) >> 8;
        int dy = speedScale * GameState.sin(angleIdx) >> 8;
        // The player is placed directly on the arc, and its velocity and acceleration are zeroed
        // so its own movement does not shift it off.
        player.posX = cameraX + dx;
        player.posY = bonusCount + Math.abs(dy);
        player.posX2 = player.posX >> 8;
        player.posY2 = player.posY >> 8;
        player.accelY = 0;
        player.accelX = 0;
        player.velY = 0;
        player.velX = 0;
        // Clamps the swing to ±15360, that is ±60 whole angle units, and stops it there.
        if (swingAngle < -15360) {
            swingAngle = -15360;
            angularVel = 0;
        }
        if (swingAngle > 15360) {
            swingAngle = 15360;
            angularVel = 0;
        }
        // Snaps to rest only when both values lie in 0..127. Negative values have high bits set,
        // so a small negative angle or velocity never passes this test.
        if ((swingAngle & ~0x7f) == 0 && (angularVel & ~0x7f) == 0) {
            angularVel = 0;
            swingAngle = 0;
        }
    }

    // Picks the nearest reachable target around the given fixed-point position.
    private void findTargets(int originX, int originY) {
        for (int k = 0; k < 32; k++) {
            actorPool[k] = null;
        }
        int count = 0;
        for (int n = 0; n < GameState.poolCount; n++) {
            Actor candidate;
            // Collects three groups. Kind 3 in state 8 within 280 pixels of the player, and kind
            // 17 in state 5 or 6, count only while above this actor. Kind 9 in state 2, 3, 33 or
            // 35 counts when within 20 pixels vertically and 280 pixels overall, with maxHealth 2.
            // Every candidate must be ahead of the player, with the player's flags2 at most 2.
            if ((candidate = GameState.items[n]) != null && ((candidate.kind == 3 && candidate.state == 8 && GameState.approxHypot(candidate.posX2 - GameState.playerSprite.posX2, candidate.posY2 - GameState.playerSprite.posY2) < 280
                    || candidate.kind == 17 && (candidate.state == 5 || candidate.state == 6)) && GameState.playerSprite.flags2 <= 2 && GameState.playerSprite.isAhead(candidate) && posY2 > candidate.posY2 || candidate.kind
                    == 9 && (candidate.state == 3 || candidate.state == 2 || candidate.state == 35 || candidate.state == 33)
                    && Math.abs(candidate.posY2 - GameState.playerSprite.posY2) / 10 < 2 && GameState.approxHypot(candidate.posX2 - GameState.playerSprite.posX2, candidate.posY2 - GameState.playerSprite.posY2) < 280 && candidate.maxHealth == 2)
                    && GameState.playerSprite.isAhead(candidate) && GameState.playerSprite.flags2 <= 2) {
                actorPool[count++] = candidate;
            }
        }
        // The search starts at the distance of (32768, 28672). selectedUnit is not reset, so an
        // earlier choice still steers the preference below.
        int best = GameState.approxHypot(32768, 28672);
        for (int n = 0; n < 32 && actorPool[n] != null; n++) {
            actorPool[n].computeBounds();
            int candidateDistance;
            // A candidate wins when it is nearer than the best so far, or when it is not kind 3
            // while the current choice is kind 3. It must also lie within 32768 (128 pixels), and
            // a kind 3 candidate never replaces a choice of another kind.
            if (((candidateDistance = GameState.approxHypot((actorPool[n].bounds[0] + actorPool[n].bounds[2] << 7) - originX, (actorPool[n].bounds[1] + actorPool[n].bounds[3] << 7) - originY))
                    < best || actorPool[n].kind != 3 && selectedUnit != null && selectedUnit.kind == 3) && candidateDistance < 32768
                    && (actorPool[n].kind != 3 || selectedUnit == null || selectedUnit.kind == 3)) {
                best = candidateDistance;
                attacker = selectedUnit = actorPool[n];
            }
        }
        // A kind 17 choice is kept only while the player is in a ground state.
        if (selectedUnit != null && selectedUnit.kind == 17 && !isGroundType(GameState.playerSprite.state)) {
            selectedUnit = null;
            attacker = null;
        }
    }

    // Aims along a ray from the actor's centre, selects the first actor it crosses and fires.
    private void aimAndFire() {
        // Maps aimAngle 30..150 to phase 0..6 in 20-degree steps, rounding to nearest: 90 gives
        // (90 - 20) / 20 = 3.
        this.phase = (aimAngle - 30 + 10) / 20;
        // Aiming runs only while the door actor has flag 0x80 set, and, when actionMask is 1, only
        // while energy is positive.
        if ((GameState.doorActor.flags & 0x80) != 0 && (actionMask != 1 || energy > 0)) {
            // In states 158, 159 and 162 the angle is held at 90. Otherwise presses change it by 5
            // or set it to 50 or 130 depending on facing, and it is then clamped to 30..150.
            if (state != 162 && state != 159 && state != 158) {
                if (GameState.isPressedThisFrame(16388)) {
                    aimAngle -= 5;
                } else if (GameState.isPressedThisFrame(33024)) {
                    aimAngle += 5;
                }
                if (facingLeft) {
                    if (GameState.isPressedThisFrame(128)) {
                        aimAngle = 130;
                    } else if (GameState.isPressedThisFrame(2)) {
                        aimAngle = 50;
                    }
                } else if (GameState.isPressedThisFrame(512)) {
                    aimAngle = 130;
                } else if (GameState.isPressedThisFrame(8)) {
                    aimAngle = 50;
                }
                if (aimAngle > 150) {
                    aimAngle = 150;
                }
                if (aimAngle < 30) {
                    aimAngle = 30;
                }
            } else {
                aimAngle = 90;
            }
            // The previous selection is dropped on every call and rebuilt by the ray; a held kind
            // 13 target is released first.
            if (selectedUnit != null && selectedUnit.target != null && selectedUnit.target.kind == 13) {
                selectedUnit.releaseTarget();
            }
            selectedUnit = null;
            int tx = altBounds[0] + altBounds[2] << 7;
            int ty = altBounds[1] + altBounds[3] << 7;
            int startX = tx;
            Actor self = this;
            int count = 0;
            for (int k = 0; k < 32; k++) {
                actorPool[k] = null;
            }
            for (int k = 0; k < GameState.poolCount; k++) {
                Actor candidate;
                // actionMask picks the candidate set: 1 takes kinds 9, 6 and 21 plus the listed
                // kind and state pairs, and 8 takes only kind 3 in state 8. All must pass
                // isTargetable, with the player's flags2 at most 2.
                if ((candidate = GameState.items[k]) != null && GameState.playerSprite.flags2 <= 2 && (actionMask == 1 && (candidate.kind == 9 || candidate.kind == 6
                        || candidate.kind == 21 || candidate.kind == 4 && candidate.state == 10 || candidate.kind == 4 && candidate.state == 39
                        || candidate.kind == 4 && candidate.state == 40 || candidate.kind == 4 && candidate.state == 55 || candidate.kind == 10 && candidate.state == 4
                        || candidate.kind == 15 && candidate.state == 2 || candidate.kind == 3 && candidate.state == 18 || candidate.kind == 3 && candidate.state == 32
                        || candidate.kind == 3 && candidate.state == 30) || actionMask == 8 && candidate.kind == 3 && candidate.state == 8) && candidate.isTargetable()) {
                    actorPool[count++] = candidate;
                }
            }
            // The ray starts at the centre of altBounds; the origin and the moving tip are kept in
            // the shared static fields.
            dragStartX = startX;
            dragStartY = ty;
            cooldownTimer = dragStartX;
            mouseY = dragStartY;
            // Per-step offsets come from the trig tables at 90 - aimAngle, so 90 steps only along
            // y toward smaller values, and facing left mirrors the x step.
            int dxStep = 2 * GameState.sin(90 - aimAngle) * (self.facingLeft ? -1 : 1);
            int dyStep = -2 * GameState.cos(90 - aimAngle);
            int gx = (dragStartX >> 8) / 10;
            int gy = (dragStartY >> 8) / 10;
            // Marches the tip until it leaves the 128 by 112 pixel view at cameraX, cameraY, or
            // enters a tile of value 12 or more. Tiles are 10 pixels square, and each cell is
            // checked once, the starting cell included.
            scan: while (true) {
                int cx = (cooldownTimer >> 8) / 10;
                int cy = (mouseY >> 8) / 10;
                if (cooldownTimer < GameState.cameraX << 8 || cooldownTimer > GameState.cameraX + 128 << 8 || (mouseY < GameState.cameraY << 8 || mouseY > GameState.cameraY + 128 << 8)) {
                    break;
                }
                if (dragStartX == cooldownTimer && dragStartY == mouseY) {
                    if (GameState.getTile(cx, cy) >= 12) {
                        break;
                    }
                } else if (gx != cx || gy != cy) {
                    if (GameState.getTile(cx, cy) >= 12) {
                        break;
                    }
                    gx = cx;
                    gy = cy;
                }
                // The first candidate whose box contains the tip becomes both selectedUnit and
                // attacker and ends the march. Otherwise the tip advances and the outer loop
                // repeats.
                int k = 0;
                while (true) {
                    if (k >= 32 || actorPool[k] == null) {
                        cooldownTimer += dxStep;
                        mouseY += dyStep;
                        continue scan;
                    }
                    Actor candidate;
                    (candidate = actorPool[k]).computeBounds();
                    if (pointInRect(cooldownTimer >> 8, mouseY >> 8, candidate.bounds)) {
                        attacker = candidate;
                        selectedUnit = candidate;
                        break;
                    }
                    k++;
                }
                break;
            }
            // Holding 65568 fires: motion stops and the shooter takes action 188, or 163 in states
            // 158, 159 and 162. The door actor is placed at the ray origin with the same facing
            // and phase, and its flag 0x80 is cleared, so this aiming block is skipped until the
            // flag is set again.
            if (GameState.isHeld(65568)) {
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                setActionMapped(state != 162 && state != 159 && state != 158 ? 188 : 163);
                GameState.doorActor.facingLeft = facingLeft;
                GameState.doorActor.posX = dragStartX;
                GameState.doorActor.posY = dragStartY;
                GameState.doorActor.posX2 = dragStartX >> 8;
                GameState.doorActor.posY2 = dragStartY >> 8;
                GameState.doorActor.flags &= ~0x80;
                GameState.doorActor.phase = (aimAngle - 30 + 10) / 20;
                attacker = null;
                // Mode 1 uses up one energy and sets GameState.chasing. Once none remain the
                // actor calls tryAction(0), then decideAction unless it is in state 162 or 163, in
                // which case it takes 159.
                if (actionMask == 1) {
                    GameState.doorActor.setActionMapped(1);
                    energy--;
                    GameState.chasing = true;
                } else if (actionMask == 8) {
                    GameState.doorActor.setActionMapped(7);
                }
                if (actionMask == 1 && energy <= 0) {
                    tryAction(0);
                    if (state != 162 && state != 163) {
                        decideAction();
                        return;
                    }
                    setActionMapped(159);
                    return;
                }
                // State 187 uses a doubled phase index, 0..12 in steps of 2.
                if (state == 187) {
                    this.phase = (aimAngle - 30 + 10) / 20 << 1;
                }
            }
            return;
        }
    }

    // Snaps to the tile row below and picks the landing action from the fall height.
    private void beginJump(boolean fromAir) {
        // Snaps to the last pixel row before a 10-pixel boundary: bounds[3] = 57 gives 58 / 10 *
        // 10 - 1 = 49, and bounds[3] = 59 gives 59.
        posY2 = (bounds[3] + 1) / 10 * 10;
        posY2--;
        // Drops one more cell when the tile code below crosses a threshold that footCode does not:
        // code 3 when landing from the air, or 12 and above otherwise.
        if (fromAir) {
            if (footCode != 3 && belowCode == 3) {
                posY2 += 10;
            }
        } else if (footCode < 12 && belowCode >= 12) {
            posY2 += 10;
        }
        velY = 1;
        int jumped = 0;
        // Landing from the air stops the actor, sets delay 18 and starts action 205. Otherwise the
        // fall height in cells, measured from difficulty, picks action 30 at 6 or more and 6 below
        // that; state 16, now or before, always gives 30.
        if (fromAir) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            delay = 18;
            setActionMapped(205);
        } else if (state != 16 && prevState != 16) {
            if ((posY2 - difficulty) / 10 >= 6) {
                setActionMapped(30);
                velX = 0;
            } else {
                setActionMapped(6);
                velX = 0;
            }
            jumped = 1;
        } else {
            setActionMapped(30);
            velX = 0;
        }
        // A fall of 8 cells or more also spawns child 21 unless a cutscene runs or the HUD is
        // visible. For example, difficulty 100 and posY2 189 give 89 / 10 = 8.
        if (state != 16 && prevState != 16 && !fromAir && jumped != 0 && (posY2 - difficulty) / 10 >= 8 && !cutscene && !GameState.hudVisible && !GameState.hudVisible) {
            handleEvent(21, 0, 0, this);
        }
    }

    // Moves the actor along the slope of the carrier it stands on.
    private void stepOnPlatform() {
        // On a carrier in state 2, pressing the direction away from the current facing detaches
        // the actor, turns it and starts action 22.
        if (carrier.state == 2) {
            if (facingLeft && GameState.isPressedThisFrame(8)) {
                setCarrier(null);
                facingLeft = false;
                setActionMapped(22);
            } else if (!facingLeft && GameState.isPressedThisFrame(2)) {
                setCarrier(null);
                facingLeft = true;
                setActionMapped(22);
            }
        }
        // Detaching above leaves carrier null, so the slope logic is skipped.
        if (carrier != null) {
            accelY = 0;
            velY = 0;
            velX = 0;
            // The slope runs toward the side where the carrier's box centre lies relative to its
            // posX2. edgeA is the far end on that side and edgeB the near end, and the actor faces
            // toward edgeA.
            int towardRight = carrier.bounds[0] + carrier.bounds[2] >> 1 > carrier.posX2 ? 1 : 0;
            int edgeA;
            int edgeB;
            if (carrier.bounds[0] == carrier.bounds[2]) {
                edgeB = edgeA = carrier.bounds[0];
            } else if (towardRight != 0) {
                edgeB = carrier.bounds[0];
                edgeA = carrier.bounds[2];
            } else {
                edgeB = carrier.bounds[2];
                edgeA = carrier.bounds[0];
            }
            int y1 = carrier.bounds[1];
            int y2 = carrier.bounds[3];
            facingLeft = towardRight == 0;
            posX2 += velX >> 8;
            int atEdge = 0;
            // On a moving slope, reaching edgeA pins the actor there, and passing behind edgeB
            // knocks it back and detaches it. Carrier state 3 or 21, or state 2 at elapsed 1, pins
            // it at edgeA at once.
            if (carrier.state != 3 && carrier.state != 21 && (carrier.state != 2 || carrier.elapsed != 1)) {
                if (towardRight != 0) {
                    if (posX2 >= edgeA) {
                        atEdge = 1;
                        posX2 = edgeA;
                    } else if (posX2 < edgeB) {
                        knockBack(0);
                        setCarrier(null);
                        return;
                    }
                } else if (posX2 <= edgeA) {
                    atEdge = 1;
                    posX2 = edgeA;
                } else if (posX2 > edgeB) {
                    knockBack(0);
                    setCarrier(null);
                    return;
                }
            } else {
                velX = 0;
                posX2 = edgeA;
                atEdge = 1;
            }
            // In states 178, 179 and 76 the actor walks at 682 toward edgeA until the edge, then
            // takes 76 for carrier state 3 or 179 for state 2.
            if (state == 178 || state == 179 || state == 76) {
                if (atEdge == 0) {
                    velX = facingLeft ? -682 : 682;
                    setActionMapped(178);
                } else {
                    velX = 0;
                    if (carrier.state == 3) {
                        setActionMapped(76);
                    } else if (carrier.state == 2) {
                        setActionMapped(179);
                    }
                }
            }
            // Height is linear along the slope, from y2 at edgeB to y1 at edgeA, with 8 extra bits
            // kept through the division. Example: edgeB 100, edgeA 140, y1 50, y2 90 and posX2 120
            // give 40 * 20 / 40 = 20, so posY2 = 70. A box with no width has the actor pinned at
            // edgeA, so it takes y1.
            if (carrier.state != 3 && carrier.state != 21 && (carrier.state != 2 || carrier.elapsed != 1) && edgeA != edgeB) {
                posY2 = y2 - (((y2 - y1) * (towardRight != 0 ? posX2 - edgeB : edgeB - posX2) << 8) / (towardRight != 0 ? edgeA - edgeB : edgeB - edgeA) >> 8);
            } else {
                posY2 = y1;
            }
            // In state 76 on a carrier in state 3, only carrier phase 5 counts. The target is
            // placed 20 pixels above the top and 40 pixels behind the facing side, with its 0x80
            // flag cleared. The matching press releases it, starts action 177 and sets carrier
            // flag 0x40. In other phases the target gets flag 0x80.
            if (state == 76 && carrier.state == 3) {
                if (carrier.phase > 4 && carrier.phase < 6) {
                    if (target == null) {
                        applyAction(12, 11, facingLeft ? 9 : 10, 302);
                    }
                    target.posY2 = bounds[1] - 20;
                    target.posX2 = posX2 + (facingLeft ? 40 : -40);
                    target.facingLeft = false;
                    target.flags &= ~0x80;
                    if (facingLeft ? GameState.isPressedThisFrame(24652) : GameState.isPressedThisFrame(20502)) {
                        if (target != null) {
                            releaseTarget();
                        }
                        setActionMapped(177);
                        carrier.flags |= 0x40;
                        return;
                    }
                } else if (target != null) {
                    target.flags |= 0x80;
                    return;
                }
            } else {
                // At the edge, a press of 65568 starts action 27; when that animation ends the
                // actor moves to 76 and the carrier to its action 3.
                if (atEdge != 0 && state != 27 && state != 76 && GameState.isPressedThisFrame(65568)) {
                    setActionMapped(27);
                    return;
                }
                if (state == 27 && isAnimationDone()) {
                    setActionMapped(76);
                    carrier.setActionMapped(3);
                }
            }
        }
    }


/**
 * Turns one frame of player input into movement for an actor, reading key presses, held keys, tile
 * values and counters from GameState and writing velX, velY, facingLeft and an action through
 * setActionMapped. decideAction is the entry point. A press toward the facing direction goes to
 * decideAttack; other input falls back to decideIdle. The AI and decision flags are static, so
 * every Actor shares them and a change made for one actor is seen by all. Each method returns
 * false only when neither active nor activeController is set, and true when the frame's input was
 * handled, including the early exits for bossMode and blockHeld.
 */


    private boolean decideAction() {
        // This runs before any early return, so ridePartner is cleared even on frames that end at the
        // bossMode or blockHeld checks.
        if (!GameState.hudVisible) {
            ridePartner = null;
        } else if (state == 233) {
            ridePartner = null;
        }
        // On these presses the method returns with no change to velocity, facing or action, so the
        // previous frame's motion carries on.
        if (bossMode) {
            if (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(8256) || GameState.isPressedThisFrame(33024)) {
                return true;
            }
        }
        // The three visual flags are cleared whenever blockHeld is set, even when no key below
        // causes a return.
        if (blockHeld) {
            interactable = false;
            blinking = false;
            dialogOpen = false;
            if (GameState.hudVisible && (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(2) || GameState.isPressedThisFrame(8256) || GameState.isPressedThisFrame(8) || GameState.isPressedThisFrame(33024))) {
                return true;
            }
            if (!GameState.hudVisible && (GameState.isPressedThisFrame(2) || GameState.isPressedThisFrame(8))) {
                return true;
            }
        }
        // These per-frame values are reset only after both early exits, so a bossMode or blockHeld
        // return keeps last frame's linkId and flags.
        linkId = 0;
        attackReady = true;
        interactable = !autoMode;
        hookActive = true;
        // The state compared here is 239 with the HUD shown and 69 without it.
        if (state == (GameState.hudVisible ? 239 : 69)) {
            if (GameState.isPressedThisFrame(4112)) {
                // With the HUD visible, blockHeld plus code 4112 has already returned above, so
                // this branch runs only with the HUD hidden.
                if (blockHeld) {
                    // A press away from the current facing only turns the actor; a second press in
                    // the same direction then steps it with action 119 at 512.
                    if (facingLeft) {
                        setActionMapped(119);
                        velX = isBlockedAhead() ? 0 : -512;
                    } else {
                        facingLeft = true;
                    }
                } else if (facingLeft) {
                    // Action and speed use different tests: with changeCounter 2 and the key held
                    // long, the action is 30 but velX is still -512, not -1194.
                    setActionMapped(GameState.changeCounter < 4 && !GameState.isHeldLong(4112) ? 31 : 30);
                    velX = isBlockedAhead() ? 0 : (GameState.changeCounter < 4 ? -512 : -1194);
                } else {
                    facingLeft = true;
                }
            } else if (GameState.isPressedThisFrame(8256)) {
                if (blockHeld) {
                    if (!facingLeft) {
                        setActionMapped(119);
                        velX = isBlockedAhead() ? 0 : 512;
                    } else {
                        facingLeft = false;
                    }
                } else if (!facingLeft) {
                    setActionMapped(GameState.changeCounter < 4 && !GameState.isHeldLong(8256) ? 31 : 30);
                    velX = isBlockedAhead() ? 0 : (GameState.changeCounter < 4 ? 512 : 1194);
                } else {
                    facingLeft = false;
                }
            }
            // Without code 16388 the frame ends here; with it, control falls through to the normal
            // attack and movement handling below.
            if (!GameState.isPressedThisFrame(16388)) {
                if (!active && activeController == null) {
                    return false;
                }
                return true;
            }
        }
        // Normal attack/movement
        if (GameState.isPressedThisFrame(4112) && state != 118) {
            // Pressing toward the side already faced leads to an attack. Pressing the other way
            // turns the actor, and only moves it when flags2 is 0.
            if (facingLeft) {
                return decideAttack();
            }
            if (flags2 == 0) {
                setActionMapped(12);
                facingLeft = true;
                velX = -10 * 273; // -2730
                // Facing and action are set before the blocked test, so a blocked actor still
                // turns but gets velX 0.
                velX = isBlockedAhead() ? 0 : velX;
                return true;
            }
            // With flags2 nonzero the actor only turns, and decideIdle then resets velX to 0.
            facingLeft = true;
        } else if (GameState.isPressedThisFrame(8256) && state != 118) {
            if (!facingLeft) {
                return decideAttack();
            }
            if (flags2 == 0) {
                setActionMapped(12);
                facingLeft = false;
                velX = 2730;
                velX = isBlockedAhead() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else {
            // Because state is already 11 in the second clause, that clause holds only while the
            // state-11 animation is unfinished, which keeps action 11 and zero speed until it
            // ends.
            if ((state == 12 && comboCount >= 8) ||
                (state == 11 && (state != 11 || !isAnimationDone()))) {
                setActionMapped(11);
                velX = 0;
                return true;
            }
        }
        return decideIdle();
    }

    private boolean decideIdle() {
        // Both velocities are zeroed first, so every return from here, including the early ones,
        // leaves the actor stopped.
        velX = 0;
        velY = 0;
        if (bossMode) {
            if (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(8256) || GameState.isPressedThisFrame(33024)) {
                return true;
            }
        }
        if (blockHeld) {
            interactable = false;
            blinking = false;
            dialogOpen = false;
            if (GameState.hudVisible && (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(2) || GameState.isPressedThisFrame(8256) || GameState.isPressedThisFrame(8) || GameState.isPressedThisFrame(33024))) {
                return true;
            }
            if (!GameState.hudVisible && (GameState.isPressedThisFrame(2) || GameState.isPressedThisFrame(8))) {
                return true;
            }
        }
        if (active || activeController != null) {
            if (state == 69 && !blockHeld && !autoMode) {
                // Example: bounds[0]=40, bounds[2]=60 and bounds[1]=120 read the tile at column 5,
                // row 11, the row just above row 12.
                if (GameState.getTile(((bounds[0] + bounds[2]) / 2) / 10, (bounds[1] / 10) - 1) <= 12 &&
                    GameState.isPressedThisFrame(16388)) {
                    setActionMapped(70);
                    GameState.clearKeys();
                }
            } else if (state != 2 && GameState.isPressedThisFrame(33024) && !GameState.hudVisible) {
                setActionMapped(68);
            } else if (GameState.getTile(((bounds[0] + bounds[2]) / 2) / 10, (bounds[1] / 10) - 1) <= 12 && GameState.bonus > 0) {
                setActionMapped(2);
            } else if (GameState.idleFrames % 100 == 0) {
                setActionMapped(1);
            } else if (state == 71) {
                if (GameState.isPressedThisFrame(2) || GameState.isHeld(2)) {
                    facingLeft = true;
                    setActionMapped(21);
                } else if (GameState.isPressedThisFrame(8) || GameState.isHeld(8)) {
                    facingLeft = false;
                    setActionMapped(21);
                }
            } else if (state != 1 || isAnimationDone()) {
                if (state != 118) {
                    if ((flags2 & 8) != 0) {
                        setActionMapped(200);
                    } else if (footCode == 7) {
                        setActionMapped(71);
                    } else {
                        setActionMapped(state == 75 ? 69 : 0);
                    }
                }
            }
        } else {
            // With no controller, the actor gets knockBack(0) and both boost flags are cleared
            // instead of any action.
            knockBack(0);
            interactable = false;
            hookActive = false;
            return false;
        }
        // These checks read state after the branch above has run, so an action set there can
        // decide whether they apply.
        if (state == (GameState.hudVisible ? 226 : 2)) {
            interactable = false;
            if (GameState.isPressedThisFrame(16388)) {
                setActionMapped(21);
            } else if (GameState.isPressedThisFrame(2)) {
                facingLeft = true;
                setActionMapped(21);
            } else if (GameState.isPressedThisFrame(8)) {
                facingLeft = false;
                setActionMapped(21);
            } else if (GameState.isPressedThisFrame(33024)) {
                setActionMapped(69);
            }
        }
        if (state == (GameState.hudVisible ? 233 : 0)) {
            // Holding the key opposite to the facing flips it; dialogOpen becomes true when the
            // actor now faces right, and blinking when it faces left.
            if ((GameState.isHeld(2) && !facingLeft) || (GameState.isHeld(8) && facingLeft)) {
                facingLeft = !facingLeft;
                dialogOpen = !facingLeft;
                blinking = facingLeft;
            }
        }
        return true;
    }

    private boolean decideAttack() {
        velY = 0;
        if (bossMode) {
            if (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(8256) || GameState.isPressedThisFrame(33024)) {
                return true;
            }
        }
        if (blockHeld) {
            interactable = false;
            blinking = false;
            dialogOpen = false;
            if (GameState.hudVisible && (GameState.isPressedThisFrame(4112) || GameState.isPressedThisFrame(2) || GameState.isPressedThisFrame(8256) || GameState.isPressedThisFrame(8) || GameState.isPressedThisFrame(33024))) {
                return true;
            }
            if (!GameState.hudVisible && (GameState.isPressedThisFrame(2) || GameState.isPressedThisFrame(8))) {
                return true;
            }
        }
        // Unlike decideIdle, this inactive exit applies no knockBack and leaves velX as it was.
        if (!active && activeController == null) {
            interactable = false;
            hookActive = false;
            return false;
        }
        if ((flags2 & 8) != 0) {
            setActionMapped(199);
            velX = facingLeft ? -512 : 512;
        } else if (footCode > 18 && ((facingLeft && leftCount < 12 && !leftBlocked) ||
                  (!facingLeft && lowerRightCode < 12 && !rightBlocked))) {
            setActionMapped(GameState.hudVisible ? 233 : 26);
            velX = facingLeft ? -512 : 512;
        } else if (GameState.getTile(posX2 / 10, (posY2 / 10) - 2) == 20) {
            setActionMapped(69);
            velX = 0;
        } else {
            // comboCount starts again from 0 only when entering action 12 from another state, so
            // repeated frames in state 12 keep its value.
            if (state != 12) {
                comboCount = 0;
            }
            if (footCode == 7) {
                setActionMapped(72);
            } else {
                setActionMapped(12);
            }
            if (facingLeft) {
                if (footCode != 7) {
                    // Example: facing left with leftCode 20 gives -341; with leftCode 17 or
                    // 23 it gives -1024.
                    velX = (leftCode >= 18 && leftCode <= 22) ? -341 : -1024;
                } else {
                    velX = -341;
                }
            } else if (footCode == 7) {
                velX = 341;
            } else {
                velX = (rightCode >= 18 && rightCode <= 22) ? 341 : 1024;
            }
        }
        // Compute velY based on footCode
        if (footCode == 14 || footCode == 15) {
            velY = velX >> 1;
        } else if (footCode == 17 || footCode == 16) {
            velY = (-velX) >> 1;
        } else if (footCode == 12) {
            velY = velX;
        } else if (footCode == 13) {
            velY = -velX;
        }
        // Negative results are clamped to 0. With velX -1024, footCode 14 gives -512 and is clamped
        // to 0, while footCode 16 gives 512 and is kept.
        if (velY < 0) {
            velY = 0;
        }
        return true;
    }


/**
 * Runs one game object's per-frame behaviour as a state machine keyed on the int state. Each case
 * tests overlap between this object's boxes and the player sprite held by GameState, reads input
 * through GameState, and moves itself, the player, a linked object or pooled items to new states
 * through setActionMapped. Links to other objects are ids in linkId or maxHealth, resolved with
 * findSpriteById and kept as carrier through setCarrier; many cases wait for isAnimationDone
 * before moving on. The static fields coins, contactArmed and activeController are shared by every
 * instance, so the meter used in states 20–21 and 39–40 is global and only one platform can hold
 * the player at a time. States link into loops such as 15→16→17→removal, 19→20→21→22→24→25→19 and
 * 39→40→41→42→43→39.
 */


    /**
     * Runs the behaviour for the actor's current state.
     */
    private void updateState()
    {
        // Unlisted states fall through to default and do nothing this frame.
        switch (state)
        {
            case 0:
            case 4:
            case 126:
            case 131:
                // Only objects with a link, through linkId or maxHealth, react here.
                if (linkId != -1 || maxHealth != -1)
                {
                    // The player must overlap this object and either be active or be riding a
                    // platform.
                    if ((active || activeController != null) && rectsOverlap(GameState.playerSprite.bounds, bounds))
                    {
                        // A press is consumed by clearKeys below, so other objects processed later
                        // this frame do not see the same press.
                        if (GameState.isPressedThisFrame(16388))
                        {
                            if (linkId != -1)
                            {
                                // angleStep 0 attaches the player to the linked object; any other
                                // value only sets GameState.fadeTarget.
                                if (angleStep == 0)
                                {
                                    Actor linkedActor = GameState.findSpriteById(linkId);
                                    if (linkedActor != null)
                                        GameState.playerSprite.setCarrier(linkedActor);
                                }
                                else
                                {
                                    GameState.fadeTarget = 0x40;
                                }

                                // The target player state is 0xF4 while hudVisible is set and 4
                                // otherwise; the reset runs only if the player is not already in
                                // it, so repeat presses do not restart it.
                                if (GameState.playerSprite.state != (GameState.hudVisible ? 0xF4 : 4))
                                {
                                    // Motion is zeroed and posX2 aligned to this object before
                                    // switching, so the player does not drift out of position.
                                    GameState.playerSprite.velX = GameState.playerSprite.velY = GameState.playerSprite.accelX = GameState.playerSprite.accelY = 0;
                                    GameState.playerSprite.posX2 = posX2;
                                    GameState.playerSprite.setActionMapped(GameState.hudVisible ? 0xF4 : 4);
                                }
                            }
                            GameState.clearKeys();
                        }

                        // With angleStep 1 the player is re-attached to the linked object every
                        // frame while in the target state, and gets flag 64 once its animation
                        // ends.
                        if (linkId != -1 && angleStep == 1 && GameState.playerSprite.state == (GameState.hudVisible ? 0xF4 : 4))
                        {
                            if (GameState.playerSprite.isAnimationDone())
                            {
                                GameState.playerSprite.flags |= 64;
                            }

                            Actor linkedActor = GameState.findSpriteById(linkId);
                            if (linkedActor != null)
                            {
                                GameState.playerSprite.setCarrier(linkedActor);
                            }
                        }
                    }

                    // If the carrier is in state 39, switch to state 18
                    if (maxHealth != -1 && carrier != null && carrier.kind == 4 && carrier.state == 39)
                    {
                        setActionMapped(18);
                        return;
                    }
                }
                break;

            case 1:
            case 127:
            case 3:
                // Holding the input while overlapping consumes it, so a held key does not trigger
                // other objects.
                if (linkId != -1)
                {
                    if (GameState.isHeld(16388) && rectsOverlap(GameState.playerSprite.bounds, bounds))
                    {
                        GameState.clearKeys();
                    }
                }

                // The carrier is resolved lazily from the maxHealth id and retried each frame
                // while it stays null.
                if (carrier == null && this.maxHealth != -1)
                {
                    setCarrier(GameState.findSpriteById(this.maxHealth));
                }

                // If the carrier is in state 42, switch to state 5
                if (carrier != null && carrier.kind == 4 && carrier.state == 42)
                {
                    setActionMapped(5);
                    return;
                }
                break;

            case 5: // Wait for animation to finish, then go to state 4
                if (isAnimationDone())
                {
                    setActionMapped(4);
                    return;
                }
                break;

            case 6:
                // Needs a fresh press, not a held key, and overlap with the player.
                if (GameState.isPressedThisFrame(16388) && rectsOverlap(GameState.playerSprite.bounds, bounds))
                {
                    // posY2 must be less than the player's posY2 plus 2: with posY2 100, player 99
                    // gives 1 and passes, player 98 gives 2 and fails.
                    if (posY2 - GameState.playerSprite.posY2 < 2)
                    {
                        // This object becomes GameState.focusObject, and the player's action 19
                        // receives this object's state as an argument.
                        GameState.focusObject = this;
                        GameState.playerSprite.handleEvent(19, this.state, 0, this);
                        GameState.clearKeys();
                    }
                }
                break;

            case 11:
            case 8:
                if (isAnimationDone())
                {
                    // Flag 64 is set once the animation ends, the same bit case 0 sets on the
                    // player.
                    flags |= 64;
                }
                break;

            case 15:
                // Only on the first frame of the animation are the bounds computed and the area
                // marked with false; state 17 marks it with true before removal.
                if (phase == 0 && frameTick == 0)
                {
                    computeBounds();
                    markArea(bounds, false);
                }

                // Move the top edge up while the tile value there is above 12
                if (GameState.getTile(this.posX2 / 10, this.bounds[1] / 10) > 12)
                {
                    // The top edge climbs one tile (10 units) per frame while the tile there
                    // exceeds 12: a top of 85 reads row 8, and if that tile is above 12 the top
                    // becomes 75.
                    this.bounds[1] -= 10;
                }

                if (rectsOverlap(GameState.playerSprite.bounds, bounds))
                {
                    setActionMapped(16);
                    // The countdown for state 16 is loaded from angleStep on the same frame the
                    // state changes.
                    this.delay = this.angleStep;
                    return;
                }
                break;

            case 16:
                this.delay--;
                // The delay must drop below zero as well as the animation ending; with angleStep 3
                // it reads 2, 1, 0, -1, so the earliest switch is the fourth frame.
                if (this.delay < 0)
                {
                    if (isAnimationDone())
                    {
                        setActionMapped(17);
                        return;
                    }
                }
                break;

            case 17: // Clear the area, then remove this actor
                // The area is cleared on the first frame of phase 1, before the object is removed
                // when the animation ends.
                if (phase == 1 && frameTick == 0)
                {
                    markArea(this.bounds, true);
                }
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                    return;
                }
                break;

            case 18: // Wait for animation to finish, then go to state 3
                if (isAnimationDone())
                {
                    setActionMapped(3);
                    return;
                }
                break;

            case 19:

                // Bounds are refreshed every frame before the reach test.
                computeBounds();

                // && binds tighter than ||, so this reads (not active and no platform) or no
                // overlap; either one marks the target with 0x80 and skips the rest.
                if (!active && activeController == null || !rectsOverlap(GameState.playerSprite.bounds, this.bounds))
                {
                    // Set flag 0x80 on the linked actor
                    if (this.target != null)
                    {
                        this.target.flags |= 0x80;
                    }
                    break;
                }
                // On this input the carried target is dropped, this object goes to 20, and the
                // player switches to 194 with its motion stopped and X aligned here.
                if (GameState.isPressedThisFrame(65568))
                {
                    if (this.target != null)
                    {
                        releaseTarget();
                    }
                    setActionMapped(20);

                    GameState.playerSprite.setActionMapped(194);
                    // Stop player movement
                    GameState.playerSprite.velX = GameState.playerSprite.velY = GameState.playerSprite.accelX = GameState.playerSprite.accelY = 0;

                    // Sync player X position
                    GameState.playerSprite.posX2 = this.posX2;
                }
                else
                {
                    // Without input the target is placed 22 units above this object's top edge,
                    // facing right, every frame.
                    if (this.target == null)
                        applyAction(12, 11, 4, 0x12E);

                    // Clear flag 0x80 on the linked actor
                    this.target.flags &= ~0x80;

                    // Place the linked actor above this one
                    this.target.posY2 = this.bounds[1] - 22;
                    this.target.posX2 = this.posX2;
                    this.target.facingLeft = false;
                }
                break;

            case 20:
                if (this.isAnimationDone())
                {
                    // Loads the shared meter with 8 as the countdown that state 21 watches.
                    coins = 8;
                    setActionMapped(21);
                    GameState.playerSprite.setActionMapped(195);
                    // The player's side car is spawned with arguments 16 and 45 at the same
                    // moment.
                    GameState.playerSprite.spawnSideCar(16, 45);
                }
                break;

            case 21:
                // Leaving early on input goes to 22; otherwise the case waits for the shared coins
                // to reach zero, which it does not change itself.
                if (this.isSkidding(65568))
                {
                    GameState.playerSprite.releaseTarget();
                    GameState.playerSprite.setActionMapped(196);
                    setActionMapped(22);
                }
                else if (coins <= 0)
                {
                    GameState.playerSprite.releaseTarget();
                    GameState.playerSprite.decideAction();
                    setActionMapped(23);
                }
                break;

            case 22:
                if (isAnimationDone())
                {
                    Actor linkedActor;
                    if (linkId != -1 && (linkedActor = GameState.findSpriteById(linkId)) != null)
                    {
                        // Release flag 1 is set only when it is still clear, so it is set once.
                        if (GameState.isReleaseClear(1))
                        {
                            GameState.setReleaseFlag(1);
                        }

                        // The linked object goes to 5 with flag 0x10, which state 47 needs before
                        // it resolves its carrier.
                        linkedActor.setActionMapped(5);
                        linkedActor.flags |= 0x10;

                    }

                    // The delay for state 24 is loaded from angleStep here.
                    delay = angleStep;
                    setActionMapped(24);
                    flags |= 0x10;
                }
                break;

            case 23:
                if (isAnimationDone())
                {
                    setActionMapped(19);
                }
                break;

            case 24:
                // Ends once delay reaches zero or below: angleStep 3 counts 2, 1, 0 and switches
                // on the third frame.
                this.delay--;

                // When the player is in state 5, end the delay at once
                if (GameState.playerSprite.state == 5)
                {
                    // While the player is in state 5 the wait ends on this frame.
                    this.delay = 0;
                }

                if (this.delay <= 0)
                {
                    setActionMapped(25);
                }
                break;

            case 25:
                if (isAnimationDone())
                {
                    Actor linkedActor;
                    if (linkId != -1 && (linkedActor = GameState.findSpriteById(linkId)) != null)
                    {
                        // The linked object goes to 18, which then returns to 3, while this object
                        // loops back to 19.
                        linkedActor.setActionMapped(18);
                    }

                    setActionMapped(19);
                    delay = 0;
                }
                break;

            case 26: // Slows the player down to 40% while overlapping
                if (active && GameState.playerSprite.state != 13 && GameState.playerSprite.state != 14 && rectsOverlap(GameState.playerSprite.bounds, bounds))
                {
                    // Integer math truncates toward zero, and the cut repeats every overlapping
                    // frame: 100 becomes 40, then 16; 7 becomes 2 and -7 becomes -2. Player states
                    // 13 and 14 are exempt.
                    GameState.playerSprite.velX = GameState.playerSprite.velX * 40 / 100;
                }
                break;

            case 28:
                if (isAnimationDone())
                {
                    // interactNearby runs once, as the animation ends, before the removal state.
                    interactNearby();
                    setActionMapped(29);
                }
                break;

            case 29: // Wait for animation to finish, then remove this actor
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;

            case 35: // Clear the area, then remove this actor
                if (phase == 1 && frameTick == 0)
                {
                    computeBounds();
                    markArea(bounds, true);
                }
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;


            case 30:
                // On the first animation frame the area is marked with false, as in state 15.
                if (phase == 0 && frameTick == 0)
                {
                    computeBounds();
                    markArea(bounds, false);
                }
                if (active || activeController != null)
                {
                    // If the player's second bounds overlap, switch the player to state 8
                    if (rectsOverlap(GameState.playerSprite.altBounds, bounds))
                    {
                        GameState.playerSprite.setActionMapped(8);
                    }
                }
                break;

            case 31: // Clear the area, then remove this actor
                if (phase == 1 && frameTick == 0)
                {
                    computeBounds();
                    markArea(bounds, true);
                }
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;

            case 32:
            case 33:
            case 34:
                // Knock-back applies when the player is not in 36 and is in a state passing
                // isSpecialType or in 32, 48 or 49.
                if (GameState.playerSprite.state != 36 && (isSpecialType(GameState.playerSprite.state) ||
                    GameState.playerSprite.state == 32 || GameState.playerSprite.state == 48 || GameState.playerSprite.state == 49) &&
                    rectsOverlap(GameState.playerSprite.bounds, bounds))
                {
                    GameState.playerSprite.knockBack(0x755);
                }
                // State 32 only knocks back; states 33 and 34 also trigger action 4 on every
                // overlapping frame.
                if (rectsOverlap(GameState.playerSprite.bounds, bounds) && state != 32)
                {
                    GameState.playerSprite.handleEvent(4, 0, 0, this);
                }
                break;

            case 38: // Wait for animation, then go to state 36
                if (isAnimationDone())
                {
                    setActionMapped(36);
                }
                break;

            case 39:
                // The carrier is resolved from linkId and retried while it stays null.
                if (carrier == null && linkId != -1)
                {
                    setCarrier(GameState.findSpriteById(linkId));
                }

                if (isTargetable() && rectsOverlap(bounds, GameState.playerSprite.altBounds))
                {
                    GameState.playerSprite.setTimer(2);
                    // The meter restarts at 19 on contact, the sound plays, and the carrier is
                    // sent to 37.
                    coins = 0;
                    coins += 19;
                    GameState.playSound(0xA);
                    setActionMapped(40);
                    if (carrier != null)
                    {
                        carrier.setActionMapped(37);
                    }
                }
                break;

            case 40:
            {
                // Each fresh contact adds 19 once; otherwise the meter drops 1 per frame. From 19,
                // staying on adds 19 to 38, then 5 frames off leave 33, and touching again gives
                // 52, which reaches 40 and switches to 41.
                if (rectsOverlap(bounds, GameState.playerSprite.altBounds) && contactArmed)
                {
                    GameState.playSound(0xA);
                    coins += 19;
                    contactArmed = false;
                }
                else
                {
                    coins--;

                    // Re-arm once the player no longer overlaps
                    if (!rectsOverlap(bounds, GameState.playerSprite.altBounds))
                    {
                        contactArmed = true;
                    }
                }

                // The meter is clamped at zero so the next check sees 0 and returns to 39.
                if (coins < 0)
                    coins = 0;

                if (coins >= 40)
                {
                    // Release flag 4 is set only when still clear; the meter is reset before the
                    // switch to 41 and the carrier goes to 38.
                    if (GameState.isReleaseClear(4))
                    {
                        GameState.setReleaseFlag(4);
                    }
                    coins = 0;
                    setActionMapped(41);
                    if (carrier != null)
                    {
                        carrier.setActionMapped(38);
                    }
                }
                else
                {
                    if (coins <= 0)
                    {
                        // An empty meter returns this object to 39 and its carrier to 36.
                        setActionMapped(39);
                        if (carrier != null)
                        {
                            carrier.setActionMapped(36);
                        }
                    }
                }
                break;
            }


            case 41:
                // A kind-4 item in state 55 overlapping this object sends it to 53; the animation
                // check below still runs on the same frame.
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 4 && GameState.items[j].state == 55)
                    {
                        if (rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            setActionMapped(53);
                            break;
                        }
                    }
                }
                if (isAnimationDone())
                {
                    // angleStep is saved because state 42 counts it down.
                    aimX = angleStep;
                    setActionMapped(42);
                }
                break;


            case 42:
                // Post-decrement: angleStep 2 tests 2, 1, 0 and switches on the third frame,
                // leaving -1, which is then restored from aimX; the wait is angleStep + 1 frames.
                if (angleStep-- <= 0)
                {
                    angleStep = aimX;
                    setActionMapped(43);
                }
                break;


            case 43:
                // Contact with a kind-3 item in state 0 interrupts to 44; otherwise the animation
                // end returns to 39.
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && GameState.items[j].state == 0)
                    {
                        if (rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            setActionMapped(44);
                            break;
                        }
                    }
                }
                if (isAnimationDone())
                {
                    setActionMapped(39);
                }
                break;

            case 44:
                // Any kind-3 item in state 0 that does not overlap sends this object to 45.
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && GameState.items[j].state == 0)
                    {
                        if (!rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            setActionMapped(45);
                        }
                    }
                }
                break;

            case 45:
                if (isAnimationDone())
                {
                    setActionMapped(39);
                }
                break;

            case 47:
                // The carrier is resolved only after flag 0x10 is set, as state 22 does on the
                // linked object.
                if (carrier == null && linkId != -1 && (flags & 0x10) != 0)
                {
                    setCarrier(GameState.findSpriteById(linkId));
                }
                // mode 1 follows a carrier in 39, other modes follow 42; state 49 uses the
                // opposite pair, so the object alternates with its carrier.
                if (mode == 1)
                {
                    if (carrier != null && carrier.kind == 4 && carrier.state == 39)
                    {
                        setActionMapped(48);
                    }
                }
                else
                {
                    if (carrier != null && carrier.kind == 4 && carrier.state == 42)
                    {
                        setActionMapped(48);
                    }
                }

                // Player contact with altBounds stops this object's vertical motion and sends the
                // player to 40 every overlapping frame.
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds))
                {
                    accelY = 0;
                    velY = 0;
                    GameState.playerSprite.setActionMapped(40);
                }
                break;

            case 48:
                if (isAnimationDone())
                {
                    setActionMapped(49);
                }
                break;

            case 49:
                if (mode == 1)
                {
                    // The carrier is resolved only in mode 1 and only once flag 0x10 is set.
                    if (carrier == null && linkId != -1 && (flags & 0x10) != 0 && mode == 1)
                    {
                        if (carrier == null && linkId != -1)
                        {
                            setCarrier(GameState.findSpriteById(linkId));
                        }
                    }
                    if (carrier != null && carrier.kind == 4 && carrier.state == 42)
                    {
                        setActionMapped(51);
                    }
                }
                else
                {
                    if (carrier != null && carrier.kind == 4 && carrier.state == 39)
                    {
                        setActionMapped(50);
                    }
                }
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds))
                {
                    accelY = 0;
                    velY = 0;
                    GameState.playerSprite.setActionMapped(40);
                }
                break;

            case 50:
                if (isAnimationDone())
                {
                    setActionMapped(51);
                }
                break;

            case 51:
                if (isAnimationDone())
                {
                    setActionMapped(47);
                }

                // Sends at most one overlapping kind-6 item per frame to 5 with a sound, because
                // of the break; items already in 6 are skipped.
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 6 && GameState.items[j].state != 6)
                    {
                        if (rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            GameState.items[j].setActionMapped(5);
                            GameState.playSound(0x1F);
                            break;
                        }
                    }
                }
                break;

            case 53:
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    // Contact with a kind-4 item in state 56 moves to 54, which rejoins the
                    // countdown at 42 like state 41.
                    if (GameState.items[j].kind == 4 && GameState.items[j].state == 56)
                    {
                        if (rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            setActionMapped(54);
                        }
                    }
                }
                break;

            case 54:
                if (isAnimationDone())
                {
                    aimX = angleStep;
                    setActionMapped(42);
                }
                break;
			
			case 55: // Nothing
				break;
			
            case 56: // Remove actor when animation finishes
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;

            case 57:
                // No break: state 57 zeroes vertical speed, then shares all of state 58's logic.
                velY = 0;
            case 58:
            {
                // The carrier is resolved once: linkId is cleared to -1, X is aligned to the
                // carrier and all motion is zeroed.
                if (carrier == null && linkId != -1)
                {
                    Actor linkedActor;
                    if ((linkedActor = GameState.findSpriteById(linkId)) != null)
                    {
                        setCarrier(linkedActor);

                        linkId = -1;
                        posX2 = carrier.posX2;
                        accelX = accelY = velX = velY = 0;

                        if (state == 58)
                        {
                            // Speed has 8 fraction bits: angleStep 2 with mode -1 gives -512,
                            // moving 2 units per frame (velY >> 8). A zero product drops back to
                            // 57.
                            velY = angleStep << 8;
                            velY *= mode;

                            if (velY == 0)
                            {
                                setActionMapped(57);
                            }
                        }
                    }
                }

                // Reverse vertical direction at the carrier's top or bottom edge
                boolean flag = state == 58 && carrier != null && (posY2 + (velY >> 8) > carrier.bounds[3] && velY > 0 || posY2 + (velY >> 8) < carrier.bounds[1] && velY < 0);

                // The next position is posY2 + (velY >> 8): with posY2 150, velY 512 and carrier
                // bottom 151, 152 passes the edge and velY flips. It flips only when moving toward
                // the edge, so it cannot flip back and forth past it.
                if (flag)
                {
                    velY = -velY;
                }
                // Bounds are refreshed after the speed is settled and before the player test.
                computeBounds();

                if (activeController == null)
                {
                    // Capture needs a free slot, a player not moving up (velY >= 0), the player's
                    // X strictly inside this object's box, and overlap.
                    if (GameState.playerSprite.velY >= 0 && GameState.playerSprite.posX2 > bounds[0] && GameState.playerSprite.posX2 < bounds[2] && rectsOverlap(GameState.playerSprite.bounds, bounds))
                    {
                        activeController = this;
                        int direction = (angleStep * mode);

                        // A still platform in 57 starts moving as 58 when ridden, with the same
                        // speed formula as above.
                        if (direction != 0 && state == 57)
                        {
                            velY = angleStep << 8;
                            velY *= mode;
                            setActionMapped(58);
                        }

                        GameState.playerSprite.setActionMapped(6);
                        // The player is pinned one unit past the top edge and takes all four
                        // motion values from this platform.
                        GameState.playerSprite.posY2 = bounds[1] + 1;

                        // Sync physics
                        GameState.playerSprite.velX = velX;
                        GameState.playerSprite.velY = velY;
                        GameState.playerSprite.accelX = accelX;
                        GameState.playerSprite.accelY = accelY;

                        // Input 16388, or a direction input matching the player's facing (2 when
                        // facing left, 8 when facing right), sends the player to 22.
                        if (GameState.isPressedThisFrame(16388) || GameState.isHeld(16388) ||
                            GameState.playerSprite.facingLeft && (GameState.isPressedThisFrame(2) || GameState.isHeld(2)) ||
                            !GameState.playerSprite.facingLeft && (GameState.isPressedThisFrame(8) || GameState.isHeld(8)))
                        {
                            GameState.playerSprite.setActionMapped(22);
                        }
                    }

                }
                else if (activeController == this)
                {
                    // The slot is freed when overlap ends; while it holds, only vertical position
                    // and motion are shared, not horizontal.
                    if (!rectsOverlap(GameState.playerSprite.bounds, bounds))
                    {
                        activeController = null;
                    }
                    else
                    {
                        // Keep the player on top and share vertical movement
                        GameState.playerSprite.posY2 = bounds[1] + 1;
                        GameState.playerSprite.velY = velY;
                        GameState.playerSprite.accelY = accelY;
                    }
                }
                break;
            }

            case 61:
                // actionTimer is rewritten every frame this state lasts.
                actionTimer = 0x66;
                // Moves on when a kind-3 carrier reaches 24, or when there is no carrier and the
                // animation ends.
                if (carrier != null && carrier.kind == 3 && carrier.state == 24)
                {
                    setActionMapped(62);
                }

                if (carrier == null && isAnimationDone())
                {
                    setActionMapped(62);
                }
                break;

            case 62:
                computeBounds();

                // Player contact stops this object and sends the player to 40, ending this frame's
                // case.
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds))
                {
                    accelY = 0;
                    velY = 0;
                    GameState.playerSprite.setActionMapped(40);
                    break;
                }

                // The player's carrier or any pool item of kind 3 in state 0 or 23 overlapping
                // this object sends it to 63.
                if (GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.kind == 3 && (GameState.playerSprite.carrier.state == 0 || GameState.playerSprite.carrier.state == 23)
                    && rectsOverlap(bounds, GameState.playerSprite.carrier.bounds))
                {
                    setActionMapped(63);
                    break;
                }

                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && (GameState.items[j].state == 0 || GameState.items[j].state == 23)
                        && rectsOverlap(bounds, GameState.items[j].bounds))
                    {
                        setActionMapped(63);
                        return;
                    }
                }

                // With nothing touching, the animation end goes to 65.
                if (isAnimationDone())
                {
                    setActionMapped(65);
                }
                break;

            case 63:
            {
                // Player contact sends the player to 40 every frame while in 63.
                if (rectsOverlap(bounds, GameState.playerSprite.bounds))
                {
                    GameState.playerSprite.setActionMapped(40);
                }

                boolean flag = true;
                // The player keeps what it carries only if its kind-3 carrier overlaps here and
                // the player is in 0x9D or 0xAF; otherwise it drops it.
                if (GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.kind == 3 && (GameState.playerSprite.carrier.state == 23 || GameState.playerSprite.carrier.state == 0)
                    && rectsOverlap(bounds, GameState.playerSprite.carrier.bounds))
                {
                    if (GameState.playerSprite.state != 0x9D && GameState.playerSprite.state != 0xAF)
                    {
                        GameState.playerSprite.releaseTarget();
                    }
                    flag = false;
                }
                else
                {
                    GameState.playerSprite.releaseTarget();
                }

                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && (GameState.items[j].state == 23 || GameState.items[j].state == 0))
                    {
                        if (rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            // Overlapping kind-3 items get flag 0x10; non-overlapping ones lose
                            // it and their target.
                            GameState.items[j].flags |= 0x10;

                            if (GameState.items[j].state != 23)
                            {
                                GameState.items[j].target = null;
                            }

                            flag = false;
                        }
                        else
                        {
                            GameState.items[j].flags &= ~0x10;
                            GameState.items[j].target = null;
                        }
                    }
                }

                // flag stays true only when no kind-3 item in state 0 or 23 overlaps, and only
                // then does the object move to 64.
                if (flag)
                {
                    setActionMapped(64);
                }
                break;
            }

            case 64:
                // Same contact checks as state 62, but the animation end leads to 66.
                computeBounds();

                if (rectsOverlap(GameState.playerSprite.bounds, altBounds))
                {
                    accelY = 0;
                    velY = 0;
                    GameState.playerSprite.setActionMapped(40);
                    break;
                }

                if (GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.kind == 3 && (GameState.playerSprite.carrier.state == 0 || GameState.playerSprite.carrier.state == 23)
                    && rectsOverlap(bounds, GameState.playerSprite.carrier.bounds))
                {
                    setActionMapped(63);
                    break;
                }

                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && (GameState.items[j].state == 0 || GameState.items[j].state == 23)
                        && rectsOverlap(bounds, GameState.items[j].bounds))
                    {
                        setActionMapped(63);
                        return;
                    }
                }

                if (isAnimationDone())
                {
                    setActionMapped(66);
                }
                break;

            case 65:
                computeBounds();
                // The carrier is resolved from the maxHealth id while it stays null.
                if (maxHealth != -1 && carrier == null)
                {
                    setCarrier(GameState.findSpriteById(maxHealth));
                }
                if (carrier != null && carrier.kind == 3 && carrier.state == 25)
                {
                    setActionMapped(66);
                }
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds))
                {
                    accelY = 0;
                    velY = 0;
                    GameState.playerSprite.setActionMapped(40);
                    break;
                }
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && (GameState.items[j].state == 0 || GameState.items[j].state == 23)
                        && rectsOverlap(bounds, GameState.items[j].bounds))
                    {
                        // An overlapping kind-3 item is reset to 0, its and the player's velX are
                        // zeroed, and it is pushed out on its own side.
                        GameState.items[j].setActionMapped(0);
                        GameState.playerSprite.velX = (GameState.items[j].velX) = 0;
                        // Push the item out to the side it came from
                        if (GameState.items[j].posX2 <= posX2)
                        {
                            // Pushed left so its right edge lands one unit left of this left edge:
                            // bounds[0] 100 and item right 105 shift posX2 by -6.
                            GameState.items[j].posX2 += bounds[0] - GameState.items[j].bounds[2] - 1;
                            return;
                        }
                        if (GameState.items[j].posX2 > posX2)
                        {
                            // Pushed right so its left edge lands one unit past this right edge:
                            // bounds[2] 140 and item left 135 shift posX2 by +6.
                            GameState.items[j].posX2 += bounds[2] - GameState.items[j].bounds[0] + 1;
                        }
                        return;
                    }
                }
                // Without a carrier, the animation end moves to 66; with one, only a carrier in 25
                // does.
                if (carrier == null && isAnimationDone())
                {
                    setActionMapped(66);
                }
                break;

            case 66:
                // Same checks as state 64, but the animation end returns to 61, closing the
                // 61→62→65→66→61 loop.
                computeBounds();
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds))
                {
                    accelY = 0;
                    velY = 0;
                    GameState.playerSprite.setActionMapped(40);
                    break;
                }
                if (GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.kind == 3 && (GameState.playerSprite.carrier.state == 0 || GameState.playerSprite.carrier.state == 23)
                     && rectsOverlap(bounds, GameState.playerSprite.carrier.bounds))
                {
                    setActionMapped(63);
                    break;
                }
                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && (GameState.items[j].state == 0 || GameState.items[j].state == 23)
                        && rectsOverlap(bounds, GameState.items[j].bounds))
                    {
                        setActionMapped(63);
                        return;
                    }
                }
                if (isAnimationDone())
                {
                    setActionMapped(61);
                }
                break;

            case 68:
                break;

            case 69: // Clear the area, then remove this actor
                // Unlike states 17, 31 and 35, the area is recomputed and cleared every frame
                // until removal.
                computeBounds();
                markArea(bounds, true);
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;

            case 94:
            case 95:
            case 98:
                if (rectsOverlap(bounds, GameState.playerSprite.altBounds))
                {
                    // Only player states 62 or 75 count; then every flag of the linked object, if
                    // it is still present, is cleared and this object goes to 99.
                    if (GameState.playerSprite.state == 62 || GameState.playerSprite.state == 75)
                    {
                        Actor linkedActor;
                        if (this.linkId >= 0 && (linkedActor = GameState.findSpriteById(this.linkId)) != null)
                        {
                            linkedActor.flags = 0;
                        }
                        setActionMapped(99);
                    }
                }
                break;

            case 99: // Remove actor when animation finishes
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;

            case 114:
            {
                computeBounds();
                // Player states 76, 22, 36 and 40 are excluded; 76 is the state set below, so a
                // grabbed player is not grabbed again.
                if (GameState.playerSprite.state != 76 && GameState.playerSprite.state != 22
                    && GameState.playerSprite.state != 36 && GameState.playerSprite.state != 40
                    && rectsOverlap(GameState.playerSprite.bounds, bounds))
                {
                    // negativeX is the player's X minus this X: player at 50, this at 60 gives
                    // -10, so a player facing right is caught, and one facing left is not.
                    int negativeX = GameState.playerSprite.posX2 - posX2;
                    // Only when the player faces this actor
                    boolean left_flag = !(negativeX <= 0 && !GameState.playerSprite.facingLeft ||
                                                        negativeX > 0 && GameState.playerSprite.facingLeft);
                    if (!left_flag)
                    {
                        // The player is pinned 4 units right and down from this object, stopped,
                        // and has carrier assigned directly rather than through setCarrier.
                        GameState.playerSprite.posX2 = posX2 + 4;
                        GameState.playerSprite.posY2 = posY2 + 4;
                        GameState.playerSprite.velX = GameState.playerSprite.velY = 0;
                        GameState.playerSprite.carrier = this;
                        GameState.playerSprite.setActionMapped(76);
                        break;
                    }
                }
                break;
            }

            case 119:
                // Removal starts only after the animation ends and the player touches altBounds.
                if (isAnimationDone() && rectsOverlap(altBounds, GameState.playerSprite.bounds))
                {
                    setActionMapped(120);
                }
                break;

            case 120: // Remove actor when animation finishes
                if (isAnimationDone())
                {
                    GameState.removeSprite(this);
                }
                break;

            case 121:
            case 122:
            case 123:
                if (rectsOverlap(altBounds, GameState.playerSprite.bounds))
                {
                    // Player state 50 takes no hit; hits land only once this object's animation
                    // has ended.
                    if (GameState.playerSprite.state != 50)
                    {
                        if (isAnimationDone())
                        {
                            if (GameState.playerSprite.state == 135)
                            {
                                GameState.playerSprite.handleEvent(4, attackPower, 0, this);
                                // - binds tighter than >>, so this is half the box height: top 10
                                // and bottom 40 give 15, and the player moves by that before
                                // knockBack(0).
                                int halfHeight = GameState.playerSprite.bounds[3] - GameState.playerSprite.bounds[1] >> 1;
                                GameState.playerSprite.posY2 += halfHeight;
                                GameState.playerSprite.knockBack(0);
                            }
                            else GameState.playerSprite.handleEvent(4, attackPower, 0, this);
                        }
                    }
                }
                break;

            case 128:
            case 129:
                // Same as 121–123 but without waiting for the animation, so a hit lands on every
                // overlapping frame.
                if (rectsOverlap(altBounds, GameState.playerSprite.bounds))
                {
                    if (GameState.playerSprite.state != 50)
                    {
                        if (GameState.playerSprite.state == 135)
                        {
                            GameState.playerSprite.handleEvent(4, attackPower, 0, this);
                            int halfHeight = GameState.playerSprite.bounds[3] - GameState.playerSprite.bounds[1] >> 1;
                            GameState.playerSprite.posY2 += halfHeight;
                            GameState.playerSprite.knockBack(0);
                        }
                        else GameState.playerSprite.handleEvent(4, attackPower, 0, this);
                    }
                }
                break;

            default:
                break;
        }
    }


/**
 * Actor holds the state of one moving game object: a position (posX2, posY2), velocity and
 * acceleration, facing, a numeric state, two rectangles (bounds and altBounds) and links to other
 * actors. Each behaviour method is a per-frame state machine. It reads GameState.playerSprite,
 * tests rectangles with rectsOverlap, waits on isAnimationDone and moves to a new state with
 * setActionMapped. updateAi runs a walking and attacking enemy, updateChase and setSpinOut run a
 * pursuer, checkPickups runs linked trigger zones, updateTowing runs a grab toggle and
 * updateSpecialMoves runs a three-state launcher. Static fields are shared by every instance, so
 * one actor's update can change how another actor behaves.
 */

    
    /**
     * The meter grows while the player is in state 195, 91 or 208 and key is held: by 5 in state
     * 208 without a carrier, by 8 otherwise. It drops by 1 each call the key is not held and never
     * goes below 0. For example, holding in state 195 from 0 gives 8, 16, 24, 32, 40, so the fifth
     * call returns true.
     */
    private static boolean isSkidding(int key) {
        if (GameState.playerSprite.state == 195 || GameState.playerSprite.state == 91 || GameState.playerSprite.state == 208) {
            if (GameState.isHeld(key)) {
                if (GameState.playerSprite.state == 208 && GameState.playerSprite.carrier == null) {
                    coins += 5;
                } else {
                    coins += 8;
                }
            } else {
                coins--;
            }
            if (coins < 0) {
                coins = 0;
            }
            if (coins >= 40) {
                return true;
            }
            return false;
        }
        coins = 0;
        return false;
    }
    
    /**
     * Runs one frame of an enemy. First the switch handles the current state, and states 2 and 13
     * go on to the shared movement choice. After that come the damage check against the player's
     * attack rectangle, the player-contact block, the health thresholds, the charge-loop counter
     * and the turn at the level edges.
     */
    private void updateAi() {
        if (collidesWithPlayer()) {
            flags |= 16;
        }
        // checkOverlap decides whether the player's altBounds can damage this actor at the end of
        // the frame. canTurn picks between walking and jumping to a carrier edge.
        boolean checkOverlap = false;
        boolean canTurn = false;
        if (state != 22 && state != 14) {
            checkOverlap = true;
            canTurn = true;
        }
        // Bounds are refreshed before any overlap test, so every test this frame uses the current
        // position.
        computeBounds();
        attacker = this;
        // The result is cached for the decisions below, but some later checks call chooseAction
        // again instead of using the cached value.
        chosenAction = chooseAction();
        // States 2 and 13 leave the switch with a plain break and run the shared wandering logic below it
        decide: {
            switch (state) {
                // Turns to face the player and attacks as soon as chooseAction returns any
                // non-zero value.
                case 1:
                    checkOverlap = true;
                    if (!isAhead(GameState.playerSprite)) {
                        facingLeft = !facingLeft;
                    }
                    if (chosenAction != 0) {
                        setActionMapped(4);
                    }
                    break decide;
                case 2:
                    break;
                // Moves at 2048 in the facing direction and stops completely once posX2 passes
                // angle. For example, facing left with angle 300, it stops on the first frame that
                // posX2 is below 300 and then enters angleStep.
                case 3:
                    velX = facingLeft ? -2048 : 2048;
                    if (facingLeft) {
                        if (posX2 < angle) {
                            accelY = 0;
                            velY = 0;
                            accelX = 0;
                            velX = 0;
                            setActionMapped(angleStep);
                        }
                    } else if (posX2 > angle) {
                        accelY = 0;
                        velY = 0;
                        accelX = 0;
                        velX = 0;
                        setActionMapped(angleStep);
                    } 
                    break decide;
                // When the animation ends, the actor either returns to walking (state 2) or stops.
                // If it stops, it jumps to a randomly chosen edge of the player's carrier, copies
                // the player's y when isGroundType accepts the player's state, and enters state
                // 20.
                case 4:
                    checkOverlap = true;
                    if (isAnimationDone()) {
                        if (canTurn) {
                            setActionMapped(2);
                        } else {
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            if (GameState.randomRange(0, 2) == 1) {
                                posX2 = GameState.playerSprite.carrier.bounds[0];
                            } else {
                                posX2 = GameState.playerSprite.carrier.bounds[2];
                            } 
                            if (isGroundType(GameState.playerSprite.state)) {
                                posY2 = GameState.playerSprite.posY2;
                            }
                            setActionMapped(20);
                        } 
                    }
                    break decide;
                // Without a break, a state-5 actor whose animation is still running falls through
                // into the state 6 code and then the state 7/8 code, so the attack-hit check also
                // runs in state 5.
                case 5:
                    checkOverlap = true;
                    if (isAnimationDone()) {
                        setActionMapped(6);
                        break decide;
                    } 
                // The roll from randomRange(0, 10) picks the next state: below 2 gives state 7, 2
                // or 3 gives state 8, and 4 or more gives state 13. After state 7 or 8 the code
                // falls into the next case, so the new attack's hit check runs in this same frame
                // with freshly computed bounds.
                case 6:
                    checkOverlap = true;
                    if (isAnimationDone()) {
                        int roll;
                        if ((roll = GameState.randomRange(0, 10)) < 2) {
                            setActionMapped(7);
                            computeBounds();
                        } else {
                            if (roll >= 4) {
                                setActionMapped(13);
                                break decide;
                            }
                            setActionMapped(8);
                            computeBounds();
                        }
                    } 
                case 7:
                case 8:
                    checkOverlap = true;
                    // States 5 and 6 also reach this code, so velX is cleared only when the actor
                    // is really in an attack state.
                    if (state == 7 || state == 8) {
                        velX = 0;
                    }
                    // If the attack rectangle touches the player, the player is hit. Damage type
                    // 20 is used when isSpecialType accepts the player's state, and type 4
                    // otherwise. setTimer(3) runs only while attacks is 0.
                    if (rectsOverlap(altBounds, GameState.playerSprite.bounds)) {
                        if (attacks == 0) {
                            setTimer(3);
                        }
                        if (isSpecialType(GameState.playerSprite.state)) {
                            GameState.playerSprite.handleEvent(20, 0, 0, this);
                        } else {
                            GameState.playerSprite.handleEvent(4, 0, 0, this);
                        } 
                    }
                    if (isAnimationDone()) {
                        // After the attack, an actor within 64 units of the player backs away at
                        // 512 and enters state 13. Any other actor walks forward at 1024 in state
                        // 2.
                        if (Math.abs(posX2 - GameState.playerSprite.posX2) < 64) {
                            velX = facingLeft ? 512 : -512;
                            setActionMapped(13);
                            break decide;
                        } 
                        velX = facingLeft ? -1024 : 1024;
                        setActionMapped(2);
                    } 
                    break decide;
                case 9:
                    if (isAnimationDone()) {
                        setActionMapped(2);
                    }
                    break decide;
                // If health has dropped more than 360 since the snapshot in linkId, the snapshot
                // is reset to the current health2. Then, if the player's carrier has its own
                // carrier, the actor heads for that actor's x in state 23 and will switch to 25 on
                // arrival. For example, snapshot 900 and health 500 give 400 > 360, which triggers
                // it.
                case 10:
                    if (linkId - health2 > 360) {
                        linkId = health2;
                        if (GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.carrier != null) {
                            angle = GameState.playerSprite.carrier.carrier.posX2;
                            angleStep = 25;
                            setActionMapped(23);
                            break decide;
                        } 
                    } 
                    if (isAnimationDone()) {
                        setActionMapped(25);
                    }
                    break decide;
                // Only the attack rectangle hurts the player here; clearing checkOverlap stops the
                // player from damaging the actor during this state.
                case 11:
                    checkOverlap = false;
                    if (rectsOverlap(altBounds, GameState.playerSprite.bounds)) {
                        if (attacks == 0) {
                            setTimer(3);
                        }
                        if (isSpecialType(GameState.playerSprite.state)) {
                            GameState.playerSprite.handleEvent(20, 0, 0, this);
                        } else {
                            GameState.playerSprite.handleEvent(4, 0, 0, this);
                        } 
                    }
                    if (isAnimationDone()) {
                        setActionMapped(17);
                    }
                    break decide;
                case 12:
                    if (rectsOverlap(altBounds, GameState.playerSprite.bounds)) {
                        if (attacks == 0) {
                            setTimer(3);
                        }
                        if (isSpecialType(GameState.playerSprite.state)) {
                            GameState.playerSprite.handleEvent(20, 0, 0, this);
                        } else {
                            GameState.playerSprite.handleEvent(4, 0, 0, this);
                        } 
                    }
                    if (isAnimationDone()) {
                        setActionMapped(22);
                    }
                    break decide;
                // Near either level edge (x below 50 or above (layerCount - 5) * 10), the actor
                // moves forward at 1024 and enters state 5. Otherwise the plain break leads into
                // the shared movement choice.
                case 13:
                    if (posX2 < 50 || posX2 > (GameState.mapWidth - 5) * 10) {
                        velX = facingLeft ? -1024 : 1024;
                        setActionMapped(5);
                        break decide;
                    } 
                    break;
                // A defeated actor waits for its animation, then sets flag bit 64 and moves
                // GameState to state 15.
                case 14:
                    if (isAnimationDone()) {
                        flags |= 64;
                        GameState.setState(15);
                        attacker = null;
                    } 
                    break decide;
                // A charge at 1024 in which the body rectangle, not altBounds, hurts the player.
                case 17:
                    checkOverlap = false;
                    velX = facingLeft ? -1024 : 1024;
                    if (rectsOverlap(bounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                    }
                    if (isAnimationDone()) {
                        setActionMapped(18);
                    }
                    break decide;
                // State 18 sets its speed, then shares the state 19 code. The cycle 17, 18, 19, 17
                // continues until the GameState.cursorX counter further down reaches 100.
                case 18:
                    velX = facingLeft ? -1024 : 1024;
                case 19:
                    checkOverlap = false;
                    if (rectsOverlap(altBounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                    }
                    if (isAnimationDone()) {
                        // State 18 stops and moves on to state 19, and state 19 starts the charge
                        // again in state 17.
                        if (state == 18) {
                            velX = 0;
                            setActionMapped(19);
                        } else {
                            setActionMapped(17);
                        } 
                    } 
                    break decide;
                case 20:
                    if (isAnimationDone()) {
                        setActionMapped(2);
                    }
                    break decide;
                // Sets up a 90-frame wait in state 22.
                case 21:
                    if (isAnimationDone()) {
                        delay = 90;
                        setActionMapped(22);
                    } 
                    break decide;
                case 22:
                    delay--;
                    // The wait ends early when the player is not in state 76 and chooseAction
                    // returns 1.
                    if (delay <= 0 || (GameState.playerSprite.state != 76 && chooseAction() == 1)) {
                        setActionMapped(20);
                    }
                    break decide;
                // States 23 to 27 only pass their own number back to setActionMapped each frame.
                case 23:
                    setActionMapped(23);
                    break decide;
                case 24:
                    setActionMapped(24);
                    break decide;
                case 25:
                    setActionMapped(25);
                    break decide;
                case 26:
                    setActionMapped(26);
                    break decide;
                case 27:
                    setActionMapped(27);
                    break decide;
                default:
                    break decide;
            } 
            // Reached only by states 2 and 13. When chooseAction returns 0 the actor goes back to
            // state 2. Otherwise it turns toward the player, and if it was in state 13 it also
            // stops and drops to state 2.
            if (chooseAction() == 0) {
                setActionMapped(2);
            } else {
                if (!isAhead(GameState.playerSprite)) {
                    if (state == 13) {
                        setActionMapped(2);
                        velX = 0;
                    }
                    facingLeft = !facingLeft;
                }
                // Due to operator precedence, this reads as: chosenAction is 6, or (chosenAction
                // is above 3 and the state is 2). Either case stops the actor and picks state 5 or
                // 13 at random.
                if (chosenAction == 6 || chosenAction > 3 && state == 2) {
                    velX = 0;
                    if (GameState.randomRange(0, 2) == 0) {
                        setActionMapped(5);
                    } else {
                        setActionMapped(13);
                    }
                } else if (canTurn) {
                    if (state == 13) {
                        velX = facingLeft ? 512 : -512;
                    } else {
                        velX = facingLeft ? -1024 : 1024;
                    }
                } else if (state == 13) {
                    if (GameState.randomRange(0, 2) == 1) {
                        setActionMapped(21);
                        velX = 0;
                    } else {
                        setActionMapped(2);
                        velX = facingLeft ? -1024 : 1024;
                    }
                } else {
                    accelY = 0;
                    velY = 0;
                    accelX = 0;
                    velX = 0;
                    if (Math.abs(GameState.playerSprite.carrier.bounds[0] - posX2) < Math.abs(GameState.playerSprite.carrier.bounds[2] - posX2)) {
                        posX2 = GameState.playerSprite.carrier.bounds[0];
                    } else {
                        posX2 = GameState.playerSprite.carrier.bounds[2];
                    }
                    if (isGroundType(GameState.playerSprite.state)) {
                        posY2 = GameState.playerSprite.posY2;
                    }
                    setActionMapped(20);
                }
                // Distance is measured in tiles (posX2 / 10). For example, a gap of 61 gives 6 >
                // 5, so the actor leaves state 13.
                if (state == 13 && Math.abs(GameState.playerSprite.posX2 - posX2) / 10 > 5) {
                    setActionMapped(2);
                }
            }
        }
        // When the player's attack rectangle touches this actor, two random draws are compared.
        // The first draw has health2 as its lower bound. If the first draw is smaller, the actor
        // enters state 25 and takes no damage. Otherwise it loses 151 health and enters state 14
        // at zero or below, or state 10 if health remains.
        if (checkOverlap && rectsOverlap(bounds, GameState.playerSprite.altBounds)) {
            if (GameState.randomRange(health2, 900) < GameState.randomRange(0, 900)) {
                setActionMapped(25);
            } else {
                health2 -= 151;
                if (health2 <= 0) {
                    setActionMapped(14);
                } else {
                    setActionMapped(10);
                } 
            } 
        }
        // Applies only when the actor is within the 128 units to the right of cameraX, within 40
        // units of the player vertically, and in a state below 17 that is not one of the listed
        // exceptions. The player then takes attack 32 and bonus is set to 30. If the player is not
        // facing the actor, the player is turned round, keys are cleared, this actor is stopped
        // and the player re-decides its action.
        if (posX2 < GameState.cameraX + 128 && posX2 > GameState.cameraX && state < 17 && state != 11 && state != 0 && state != 22 && state != 12 && state != 14 && Math.abs(posY2 - GameState.playerSprite.posY2) < 40) {
            GameState.playerSprite.handleEvent(32, 0, 0, this);
            GameState.bonus = 30;
            if (!GameState.playerSprite.isAhead(this)) {
                GameState.playerSprite.facingLeft = !GameState.playerSprite.facingLeft;
                GameState.clearKeys();
                accelY = 0;
                velY = 0;
                accelX = 0;
                velX = 0;
                GameState.playerSprite.decideAction();
            } 
        } else {
            GameState.bonus = 0;
        } 
        // Action 6 also pushes the player every frame until the actor is defeated.
        if (chosenAction == 6 && state != 14) {
            pushPlayer();
        }
        // cursorY2 moves through Renderable.thresholds, so each threshold triggers state 25 only
        // once. For example, with thresholds {600, 300} and health 590, 590 - 600 <= 0 advances
        // cursorY2 to 1 and sends the actor to state 25.
        if (GameState.cursorY2 < Renderable.thresholds.length && health2 - Renderable.thresholds[GameState.cursorY2] <= 0) {
            GameState.cursorY2++;
            setActionMapped(25);
            velX = 0;
        } 
        // The counter is a static field on GameState, so every actor in states 17 to 19 advances
        // the same count. When it reaches 100 it is reset and the actor returns to state 13.
        if (state >= 17 && state <= 19 && ++GameState.cursorX >= 100) {
            GameState.cursorX = 0;
            setActionMapped(13);
        } 
        if (chooseAction() == 0 && state != 11) {
            int savedX = posX2;
            boolean facing = facingLeft;
            posX2 = savedX;
        }
        // Turns round at the edges only while facing outward. For example, with layerCount 40 the
        // right limit is 350.
        if (posX2 <= 50 && facingLeft || posX2 >= (GameState.mapWidth - 5) * 10 && !facingLeft) {
            facingLeft = !facingLeft;
        } 
    }
    
    /**
     * Each linkId from 10 to 13 owns one GameState limit: leftBound (left), rightBound (right),
     * boundTop (top) or boundBottom (bottom). The limit is cleared first if it still holds this actor's
     * edge, and is set again below only while the trigger still applies. This way a limit lapses
     * once the player leaves the zone.
     */
    private void checkPickups() {
        if (linkId == 10 && bounds[0] == GameState.leftBound) {
            GameState.leftBound = 0;
        }
        if (linkId == 11 && bounds[2] == GameState.rightBound) {
            GameState.rightBound = 0;
        }
        if (linkId == 12 && bounds[1] == GameState.boundTop) {
            GameState.boundTop = 0;
        }
        if (linkId == 13 && bounds[3] == GameState.boundBottom) {
            GameState.boundBottom = 0;
        }
        // Nothing else happens unless this actor's bounds overlap the GameState.viewBounds
        // rectangle, nor while the player's flags2 has bit 0x20.
        if (!rectsOverlap(bounds, GameState.viewBounds)) {
            return;
        }
        Actor sprite = GameState.playerSprite;
        if ((GameState.playerSprite.flags2 & 0x20) != 0) {
            return;
        }
        // A linkId 1 trigger reacts only when the player is inside its altBounds zone.
        if (linkId == 1 && 
            !rectsOverlap(sprite.bounds, altBounds)) {
            return;
        }
        switch (linkId) {
            // When the player overlaps this actor and is not in state 66, the actor is marked.
            // Otherwise a stale attached sprite that no longer touches the player is detached.
            // Once the sprite linked through maxHealth passes isSafeTarget, the attachment is
            // dropped and this actor removes itself.
            case 0:
            case 2:
                if (rectsOverlap(sprite.bounds, bounds) && sprite.state != 66) {
                    GameState.attachCamera(this);
                } else if (GameState.followTarget != null && !rectsOverlap(sprite.bounds, GameState.followTarget.bounds)) {
                    GameState.detachCamera();
                } 
                if (rectsOverlap(sprite.bounds, bounds) && GameState.followTarget != null && GameState.findSpriteById(GameState.followTarget.maxHealth) != null && isSafeTarget(GameState.findSpriteById(GameState.followTarget.maxHealth))) {
                    GameState.detachCamera();
                    GameState.removeSprite(this);
                    return;
                } 
                break;
            case 1:
                // Marks only when nothing is attached yet. A missing linked sprite also counts as
                // safe, so the actor also removes itself when findSpriteById finds nothing.
                if (GameState.followTarget == null && rectsOverlap(sprite.bounds, altBounds)) {
                    GameState.attachCamera(this);
                }
                if (GameState.followTarget != null && isSafeTarget(GameState.findSpriteById(GameState.followTarget.maxHealth))) {
                    GameState.detachCamera();
                    GameState.removeSprite(this);
                    return;
                } 
                break;
            case 3:
                // A one-shot trigger: the offset from this actor's position to altBounds' right
                // and bottom edges is subtracted from the player's position. For example, posX2
                // 200 with altBounds[2] 260 and player x 500 gives cameraShiftY 440. A zero offset
                // leaves the matching value unchanged.
                if (rectsOverlap(sprite.bounds, bounds)) {
                    if (altBounds[2] - posX2 != 0) {
                        GameState.targetX = GameState.focusObject.posX2 - (altBounds[2] - posX2);
                    }
                    if (altBounds[3] - posY2 != 0) {
                        GameState.targetY = GameState.focusObject.posY2 - (altBounds[3] - posY2);
                    }
                    GameState.removeSprite(this);
                    return;
                } 
                break;
            case 10:
                if (rectsOverlap(bounds, GameState.viewBounds) && rectsOverlap(altBounds, sprite.bounds)) {
                    GameState.leftBound = bounds[0];
                    // With extraA set to 1, the player is held at 10 units inside the left limit
                    // while facing left, or while in state 10 facing right. For example, with
                    // limit 300 and the player at 305, the player is moved to 310 and stopped.
                    if (extraA == 1 && GameState.playerSprite.posX2 <= GameState.leftBound + 10 && ((GameState.playerSprite.facingLeft && GameState.playerSprite.state != 10) || (!GameState.playerSprite.facingLeft && GameState.playerSprite.state == 10))) {
                        GameState.playerSprite.velX = 0;
                        GameState.playerSprite.posX2 = GameState.leftBound + 10;
                        return;
                    } 
                } 
                break;
            case 11:
                if (rectsOverlap(bounds, GameState.viewBounds) && rectsOverlap(altBounds, sprite.bounds)) {
                    GameState.rightBound = bounds[2];
                    // The same clamp at 10 units inside the right limit, applied only while the
                    // player faces right.
                    if (extraA == 1 && GameState.playerSprite.posX2 >= GameState.rightBound - 10 && !GameState.playerSprite.facingLeft) {
                        GameState.playerSprite.velX = 0;
                        GameState.playerSprite.posX2 = GameState.rightBound - 10;
                        return;
                    } 
                } 
                break;
            case 12:
                if (rectsOverlap(bounds, GameState.viewBounds) && rectsOverlap(altBounds, sprite.bounds)) {
                    GameState.boundTop = bounds[1];
                    return;
                } 
                break;
            case 13:
                if (rectsOverlap(bounds, GameState.viewBounds) && rectsOverlap(altBounds, sprite.bounds))
                    GameState.boundBottom = bounds[3];
                break;
        } 
    }
    
    /**
     * Returns true for null and for four kind/state pairs: kind 6 in state 6, kind 9 in state 0,
     * and kind 16 in state 17 or 27 depending on baseY being 0 or 1. checkPickups uses the result
     * to decide when a trigger may remove itself.
     */
    private static boolean isSafeTarget(Actor actor) {
        if (actor == null) {
            return true;
        }
        if (actor.kind == 6 && actor.state == 6 || actor.kind == 9 && actor.state == 0 || (actor.kind == 16 && actor.baseY == 0 && actor.state == 17) || (actor.kind == 16 && actor.baseY == 1 && actor.state == 27)) {
            return true;
        }
        return false;
    }
    
    private boolean isOnFinishTile() {
        // Looks up the tile under the actor's own position, posX2/10 and posY2/10.
        if (GameState.getTile(posX2 / 10, posY2 / 10) == 2) {
            return true;
        }
        return false;
    }
    
    private boolean isWallAhead() {
        int nextTile;
        // Checks the tile one column ahead in the facing direction on the same row. Tile codes of
        // 12 and above count as blocking, the same threshold isSolidBelow uses.
        if (GameState.getTile(nextTile = posX2 / 10 + (facingLeft ? -1 : 1), posY2 / 10) >= 12) {
            return true;
        }
        return false;
    }
    
    private boolean isAhead(Actor other) {
        // True when other is on the side the actor faces. At equal x the comparison is false, so
        // other counts as ahead only when the actor faces right.
        if (other.posX2 < posX2 == facingLeft) {
            return true;
        }
        return false;
    }
    
    /**
     * Unless a grab is active, the actor always faces the player and marks contact with flag bit
     * 16 and bonus 30. The armed flag switches each state to its alternate number: 40 for 10, 35
     * for 3, 33 for 2 and 34 for 4.
     */
    private void updateChase() {
        if (blockHeld && engaged) {
            return;
        }
        flags |= 16;
        GameState.bonus = 30;
        facingLeft = GameState.playerSprite.posX2 < posX2;
        int dx = Math.abs(GameState.playerSprite.posX2 - posX2);
        int dy = Math.abs(GameState.playerSprite.posY2 - posY2);
        // If the player is far away (more than 140 units horizontally or 34 vertically) and there
        // is no action, a 60-frame timer starts. When it runs out or contact is lost, the actor
        // drops the chase: flag bit 16, bonus and flags2 are cleared, and charging and armed are
        // reset.
        if (chosenAction == 0 && (dx > 140 || dy > 34)) {
            if (delay == 0) {
                delay = 60;
                setActionMapped(armed ? 40 : 10);
                return;
            }
            delay--;
            if (delay <= 0 || !collidesWithPlayer()) {
                flags &= 0xFFFFFFEF;
                GameState.bonus = 0;
                flags2 = 0;
                if (charging) {
                    setActionMapped(armed ? 35 : 3);
                } else {
                    setActionMapped(armed ? 33 : 2);
                } 
                charging = false;
                armed = false;
                return;
            } 
        } else if (chosenAction == 6) {
            setActionMapped(armed ? 40 : 10);
            // The post-decrement tests the value before it drops. For example, delay 0 spins out
            // at once and leaves delay at -1.
            if (delay-- <= 0) {
                setSpinOut(13, 9, mode);
                return;
            } 
        } else if (chosenAction == 5) {
            // attackPower is kept at 1 or more. The test uses < 0 instead of <= 0, so action 5
            // waits one frame longer than action 6.
            if (attackPower++ <= 0) {
                attackPower = 1;
            }
            if (delay-- < 0) {
                setSpinOut(13, 9, mode);
                return;
            } 
            setActionMapped(armed ? 40 : 10);
        } else if (chosenAction == 2) {
            if (delay-- <= 0) {
                setActionMapped(armed ? 40 : 10);
                return;
            } 
        } else if (chosenAction == 1) {
            setActionMapped(armed ? 34 : 4);
        } 
    }
    
    /**
     * Launches the actor sideways at 1365. A landed actor enters state 13 or 9 depending on spin,
     * and an airborne one holds its state 40 or 10.
     */
    private void setSpinOut(int first, int second, int spin) {
        if (blockHeld && engaged) {
            return;
        }
        velX = facingLeft ? -1365 : 1365;
        if (landed) {
            setActionMapped((spin == 1) ? 13 : 9);
        } else {
            setActionMapped(armed ? 40 : 10);
        } 
    }
    
    /**
     * The lines after applyAction treat target as the newly created actor. They place it 64 units
     * right of cameraX, at cameraY + 64 - dy, facing right.
     */
    private void spawnSideCar(int dx, int dy) {
        applyAction(12, 11, dx, 302);
        target.facingLeft = false;
        target.posX2 = GameState.cameraX + 64;
        target.posY2 = GameState.cameraY + 64 - dy;
    }
    
    private void snapToLeader() {
        if (carrier != null && carrier.kind == 17) {
            posX2 = carrier.posX2;
            posY2 = carrier.posY2;
        } else {
            // Without a kind-17 carrier, y snaps to the middle of the tile row containing the top
            // edge. For example, bounds[1] of 237 gives 235.
            posY2 = bounds[1] / 10 * 10 + 5;
        } 
    }
    
    private boolean tryPickupItem() {
        // The player's attack rectangle must touch this actor. The hit costs 250 health, plays
        // looped sound 31 and puts the actor in state 61.
        if (rectsOverlap(GameState.playerSprite.altBounds, bounds)) {
            GameState.playerSprite.setTimer(2);
            health2 -= 250;
            GameState.playSound(31);
            setActionMapped(61);
            return true;
        } 
        return false;
    }
    
    private boolean tryBumpAhead() {
        // Works only while the player's carrier is in states 20 to 25.
        if (GameState.playerSprite.carrier != null && (GameState.playerSprite.carrier.state >= 26 || GameState.playerSprite.carrier.state < 20)) {
            return false;
        }
        if (GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.state != 25 && 
            rectsOverlap(GameState.playerSprite.carrier.bounds, bounds)) {
            // The product is zero or negative when the carrier is stopped or moving toward this
            // actor. Its speed then grows by a quarter and reverses. For example, -800 becomes
            // -1000 and then 1000. The carrier moves on to its next state.
            if (GameState.playerSprite.carrier.velX * (GameState.playerSprite.carrier.posX2 - posX2) <= 0 && 
                canReachPlayer()) {
                GameState.playerSprite.carrier.velX += GameState.playerSprite.carrier.velX >> 2;
                GameState.playerSprite.carrier.velX = -GameState.playerSprite.carrier.velX;
                setActionMapped(60);
                GameState.playerSprite.carrier.setActionMapped(GameState.playerSprite.carrier.state + 1);
            } 
        }
        // The carrier's altBounds touching this actor ends the exchange: the carrier enters 26,
        // this actor enters 27 and the method returns true.
        if (GameState.playerSprite.carrier != null && 
            rectsOverlap(GameState.playerSprite.carrier.altBounds, bounds)) {
            GameState.playerSprite.carrier.setActionMapped(26);
            setActionMapped(27);
            return true;
        } 
        return false;
    }
    
    private void spawnHelper(int ignored, int targetX, int targetY) {
        // Spawns only while no target exists, so repeated calls keep the first helper and do not
        // move it.
        if (target == null) {
            applyAction(12, 11, 8, 302);
            target.posX2 = targetX;
            target.posY2 = targetY;
            target.facingLeft = false;
        } 
    }
    
    private boolean isSolidBelow() {
        // Bounds are recomputed first so that the bottom corners reflect the current position. The
        // row checked is the one just below bounds[3]. For example, bounds {100, _, 139, 199} test
        // tiles (10, 20) and (13, 20).
        computeBounds();
        int leftTile = GameState.getTile(bounds[0] / 10, (bounds[3] + 1) / 10);
        int rightTile = GameState.getTile(bounds[2] / 10, (bounds[3] + 1) / 10);
        if (leftTile >= 12 || rightTile >= 12) {
            return true;
        }
        return false;
    }
    
    private void updateTowing() {
        switch (state) {
            case 2:
                // State 2 sets engaged and then shares the state 0 code. In that state a grab also
                // centres the player on this actor.
                engaged = true;
            case 0:
                // The check is skipped while the player is already in the grab state: 238 with the
                // HUD shown, 40 without.
                if (rectsOverlap(bounds, GameState.playerSprite.bounds) && GameState.playerSprite.state != (GameState.hudVisible ? 238 : 40)) {
                    if (!GameState.hudVisible && (GameState.playerSprite.state == 0 || (blockHeld && GameState.playerSprite.state == 2))) {
                        GameState.playerSprite.setActionMapped(69);
                    }
                    engaged = true;
                    // Key 16388 toggles the grab. It releases when blockHeld is set or the
                    // player's actionTimer is 98, and otherwise it grabs. Clearing the keys
                    // afterwards keeps the same press from toggling again in the same frame.
                    if (GameState.isHeld(16388) || GameState.isPressedThisFrame(16388)) {
                        if (blockHeld || GameState.playerSprite.actionTimer == 98) {
                            blockHeld = false;
                            combo = false;
                            GameState.playerSprite.setActionMapped(GameState.hudVisible ? 254 : 222);
                        } else {
                            blockHeld = true;
                            combo = true;
                            GameState.playerSprite.setActionMapped(GameState.hudVisible ? 256 : 223);
                            if (state == 2) {
                                // Places the player at the horizontal centre of bounds.
                                GameState.playerSprite.posX2 = bounds[0] + (bounds[2] - bounds[0] >> 1);
                            }
                        } 
                        GameState.playerSprite.velX = 0;
                        GameState.clearKeys();
                    }
                    // While grabbed, the player points at this actor through grabber, and
                    // actionTimer 98 marks the grab for the toggle above. On release, only the
                    // actor that owns grabber clears it and sets actionTimer to 100.
                    if (blockHeld) {
                        combo = true;
                        GameState.playerSprite.grabber = this;
                        GameState.playerSprite.actionTimer = 98;
                    } else if (GameState.playerSprite.grabber == this) {
                        GameState.playerSprite.grabber = null;
                        GameState.playerSprite.actionTimer = 100;
                    } 
                } 
                break;
        } 
    }
    
    /**
     * A launcher cycle: state 145 waits for its animation and arms state 144. In 144, a player
     * touching altBounds is turned to match this actor, hit with attack 24/146 and the launcher
     * enters 143. When 143 ends, the player is thrown forward at 1024 with upward velY -2730, and
     * flag bit 64 is cleared.
     */
    private void updateSpecialMoves() {
        if (animation != null) {
            animation.setPalette(path[0]);
        }
        switch (state) {
            case 143:
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds)) {
                    GameState.playerSprite.handleEvent(24, 146, 0, this);
                }
                if (isAnimationDone()) {
                    setActionMapped(145);
                    flags &= 0xFFFFFFBF;
                    GameState.playerSprite.setActionMapped(22);
                    if (facingLeft) {
                        GameState.playerSprite.facingLeft = true;
                    } else {
                        GameState.playerSprite.facingLeft = false;
                    } 
                    GameState.playerSprite.velX = GameState.playerSprite.facingLeft ? -1024 : 1024;
                    GameState.playerSprite.velY = -2730;
                } 
                break;
            case 144:
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds)) {
                    if (facingLeft) {
                        GameState.playerSprite.facingLeft = true;
                    } else {
                        GameState.playerSprite.facingLeft = false;
                    } 
                    GameState.playerSprite.handleEvent(24, 146, 0, this);
                    setActionMapped(143);
                } 
                break;
            case 145:
                if (isAnimationDone()) {
                    setActionMapped(144);
                }
                break;
        } 
    }


/*
 * Runs the per-frame, per-state behaviour of one game object and how it acts on the player held in
 * GameState.playerSprite. updateState2 and updateGround each switch on the object's state. They
 * test bounding-box overlaps against the player or pooled items, attach or detach the player
 * through setCarrier, and move to another state with setActionMapped, often only once
 * isAnimationDone reports the current animation finished. updateGround hands states 4, 5 and 18 on
 * to pushPlayer. Tile lookups divide posX2 and posY2 by 10, so positions are in tenths of a
 * tile. The static flags active, activeController, floorCode, difficulty and actionMask are shared
 * by all instances and steer several branches.
 */

/** A game object, such as the player or an entry of {@link GameState#items}. */


  /** Per-state interaction between this object and the player. */
  private void updateState2() {
    // States 0, 23 and 10 have no player interaction and return at once.
    switch (state) {
      case 0:
      case 23:
        return;
      case 2:
        // Boarding test: player not carried, player flags2 equal to 2, player x strictly inside
        // this object's horizontal bounds, same facing, and a ground state. Integer division by 10
        // gives a tolerance under one tile across and under two tiles down: a gap of 9 gives 0 and
        // passes, a gap of 10 gives 1 and fails.
        computeBounds();
        if (GameState.playerSprite.carrier == null && GameState.playerSprite.flags2 == 2
            && bounds[0] < GameState.playerSprite.posX2 && bounds[2] > GameState.playerSprite.posX2
            && Math.abs((posX2 - GameState.playerSprite.posX2) / 10) < 1
            && Math.abs((posY2 - GameState.playerSprite.posY2) / 10) < 2
            && facingLeft == GameState.playerSprite.facingLeft
            && isGroundType(GameState.playerSprite.state)) {
          Actor player = GameState.playerSprite;
          // Own vertical speed and the player's horizontal speed are zeroed before attaching, so
          // the ride starts from rest.
          velY = 0;
          player.velX = 0;
          GameState.playerSprite.setCarrier(this);
          GameState.playerSprite.setActionMapped(179);
        }
        // The carried player rides the slope each frame unless in state 40.
        if (GameState.playerSprite.carrier == this && GameState.playerSprite.state != 40) {
          GameState.playerSprite.stepOnPlatform();
          break;
        }
        break;
      case 3:
      case 21:
        // States 3 and 21 keep moving a carried player and drop back to state 2 once the
        // animation ends.
        computeBounds();
        if (GameState.playerSprite.carrier == this && GameState.playerSprite.state != 40) {
          GameState.playerSprite.stepOnPlatform();
        }
        if (isAnimationDone()) {
          setActionMapped(2);
          break;
        }
        break;
      case 4:
        {
          int centerX;
          // Bounce test: overlap, player not rising (velY >= 0), and the midpoint of the player's
          // bounds[1] and bounds[3] below this bounds[1]. Example: player edges 100 and 140 give
          // 120, which triggers only if bounds[1] exceeds 120. State 5 blocks a retrigger until
          // its animation ends.
          if (rectsOverlap(GameState.playerSprite.bounds, bounds)
              && GameState.playerSprite.velY >= 0
              && (centerX = (GameState.playerSprite.bounds[1] + GameState.playerSprite.bounds[3]) >> 1)
              < bounds[1]) {
            GameState.playerSprite.tryAction(2);
            GameState.playerSprite.facingLeft = !facingLeft;
            GameState.playerSprite.handleEvent(11, angle, baseY, this);
            setActionMapped(5);
            break;
          }
          break;
        }
      case 5:
        if (isAnimationDone()) {
          setActionMapped(4);
        }
        break;
      case 6:
        // Counts frames. With angle non-zero, reaching baseY (e.g. 30 frames for baseY 30) sets
        // role to 1 and fires without the player.
        delay++;
        role = (angle != 0 && delay >= baseY) ? 1 : 0;
        // Fires either on overlap with altBounds while the player faces the same way, or by the
        // timer; only the player trigger spawns effect 24 here.
        if ((rectsOverlap(GameState.playerSprite.bounds, altBounds)
            && GameState.playerSprite.facingLeft == facingLeft)
            || role != 0) {
          delay = 0;
          if (role == 0) {
            GameState.playerSprite.handleEvent(24, 66, 0, this);
          }
          setActionMapped(7);
        }
        break;
      case 7:
        {
          computeBounds();
          // When the animation ends, the player is launched in state 36 with velX of ±512 by this
          // object's facing, and posY2 is moved down 20 units.
          if (isAnimationDone()) {
            setActionMapped(6);
            GameState.playerSprite.setActionMapped(36);
            GameState.playerSprite.velX = facingLeft ? -512 : 512;
            GameState.playerSprite.posY2 += 20;
          } else if (role == 0) {
            // While the animation runs, bounds with width spawn effect 24; zero-width bounds away
            // from posX2 spawn effect 25.
            if (bounds[0] != bounds[2]) {
              GameState.playerSprite.handleEvent(24, 66, 0, this);
            } else if (bounds[0] != posX2) {
              GameState.playerSprite.handleEvent(25, 66, 0, this);
            }
          }
          break;
        }
      case 10:
        return;
      case 14:
        {
          // Player state 40 always releases the player and stops this object.
          if (GameState.playerSprite.state == 40) {
            velX = 0;
            GameState.playerSprite.setCarrier(null);
            break;
          }
          computeBounds();
          // Two ways to grab while not carried and bonus is 0 or less: overlap plus a special
          // state or key 16388 in a ground state; or key 33024 with posX2 inside the player's
          // horizontal bounds and this top 1–9 units below the player's bounds[3].
          if (GameState.playerSprite.carrier == null && GameState.bonus <= 0) {
            if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
              if (isSpecialType(GameState.playerSprite.state)
                  || (GameState.isPressedThisFrame(16388)
                  && isGroundType(GameState.playerSprite.state))) {
                GameState.playerSprite.setCarrier(this);
                GameState.playerSprite.setActionMapped(41);
                GameState.playerSprite.posX2 = posX2;
                // The player is only moved when this object's bounds[1] is the larger value; the
                // new posY2 adds the player's own height (bounds[3] minus bounds[1]).
                if (bounds[1] > GameState.playerSprite.bounds[1]) {
                  GameState.playerSprite.posY2 = bounds[1]
                      + GameState.playerSprite.bounds[3]
                      - GameState.playerSprite.bounds[1];
                }
                velX = 0;
                velY = 0;
                break;
              }
            } else if (posX2 > GameState.playerSprite.bounds[0]
                && posX2 < GameState.playerSprite.bounds[2]
                && bounds[1] - GameState.playerSprite.bounds[3] > 0
                && bounds[1] - GameState.playerSprite.bounds[3] < 10
                && GameState.isPressedThisFrame(33024)) {
              GameState.playerSprite.setCarrier(this);
              GameState.playerSprite.setActionMapped(41);
              // Player bounds are recomputed after entering state 41 and before they are used for
              // the vertical offset.
              GameState.playerSprite.computeBounds();
              GameState.playerSprite.posX2 = posX2;
              GameState.playerSprite.posY2 = bounds[1]
                  + GameState.playerSprite.bounds[3]
                  - GameState.playerSprite.bounds[1];
              velX = 0;
              velY = 0;
              break;
            }
            break;
          } else if (GameState.playerSprite.carrier == this) {
            if (GameState.playerSprite.state == 40) {
              GameState.playerSprite.setCarrier(null);
              break;
            }
            if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
              if (!isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.posX2 = posX2;
              }
              if (GameState.isPressedThisFrame(16388) && floorCode != 22) {
                GameState.playerSprite.velX = 0;
                // floorCode 12 or more, other than 22, detaches with alignTo(42, 257); lower
                // values start state 167 at velY -1536, zeroed again if the player is lifted.
                if (floorCode >= 12) {
                  GameState.playerSprite.setCarrier(null);
                  GameState.playerSprite.alignTo(42, 257);
                  GameState.clearKeys();
                  break;
                }
                GameState.playerSprite.setActionMapped(167);
                GameState.playerSprite.velY = -1536;
                if (bounds[1] > GameState.playerSprite.bounds[1]) {
                  GameState.playerSprite.posY2 = bounds[1]
                      + GameState.playerSprite.bounds[3]
                      - GameState.playerSprite.bounds[1];
                  GameState.playerSprite.velY = 0;
                  break;
                }
                break;
              } else if (GameState.isPressedThisFrame(33024)) {
                GameState.playerSprite.velX = 0;
                // With active set, key 33024 detaches with alignTo(0, 8201); otherwise the player
                // starts state 168 at velY 1536.
                if (active) {
                  GameState.playerSprite.setCarrier(null);
                  GameState.playerSprite.alignTo(0, 8201);
                  GameState.clearKeys();
                  break;
                }
                GameState.playerSprite.setActionMapped(168);
                GameState.playerSprite.velY = 1536;
                break;
              } else if (GameState.isPressedThisFrame(4112) && isPathClear(true)) {
                velX = GameState.playerSprite.velX = -512;
                facingLeft = GameState.playerSprite.facingLeft = true;
                setActionMapped(22);
                GameState.playerSprite.setActionMapped(169);
                break;
              } else if (GameState.isPressedThisFrame(8256) && isPathClear(false)) {
                velX = GameState.playerSprite.velX = 512;
                facingLeft = GameState.playerSprite.facingLeft = false;
                setActionMapped(22);
                GameState.playerSprite.setActionMapped(169);
                break;
              } else if (GameState.isPressedThisFrame(2)
                  && floorCode != 22
                  && !isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.facingLeft = true;
                GameState.playerSprite.setActionMapped(22);
                break;
              } else if (GameState.isPressedThisFrame(8)
                  && floorCode != 22
                  && !isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.facingLeft = false;
                GameState.playerSprite.setActionMapped(22);
                break;
              } else if (!isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.setActionMapped(41);
                GameState.playerSprite.velX = GameState.playerSprite.velY = 0;
                GameState.playerSprite.posX2 = posX2;
                break;
              }
              break;
            }
            GameState.playerSprite.setCarrier(null);
            break;
          }
          break;
        }
      case 15:
        computeBounds();
        break;
      case 16:
        {
          computeBounds();
          // Capture: an overlapping player is snapped to this position, stopped and set to 184;
          // skipping states 184 and 185 stops the capture restarting every frame.
          if (GameState.playerSprite.state != 184
              && GameState.playerSprite.state != 185
              && rectsOverlap(GameState.playerSprite.bounds, bounds)) {
            GameState.playerSprite.posX2 = posX2;
            GameState.playerSprite.posY2 = posY2;
            GameState.playerSprite.velY = 0;
            GameState.playerSprite.velX = 0;
            GameState.playerSprite.setActionMapped(184);
            break;
          }
          break;
        }
      case 18:
        // Only when targetable: overlap with the player's altBounds resets its attacks, calls
        // setTimer(2) and moves this object to 19.
        if (isTargetable()) {
          if (rectsOverlap(GameState.playerSprite.altBounds, bounds)) {
            Actor player = GameState.playerSprite;
            player.attacks = 0;
            player.setTimer(2);
            setActionMapped(19);
          }
        }
        break;
      case 19:
        {
          Actor linked;
          // In phase 2 the linked object's bit 128 is cleared (-129 is ~128). When the animation
          // ends, bit 32 is cleared (-33 is ~32), the link is dropped and this object removed.
          if (phase == 2
              && linkId != -1
              && (linked = GameState.findSpriteById(linkId)) != null) {
            linked.flags &= -129;
          }
          if (isAnimationDone()) {
            if (linkId != -1) {
              Actor linkedSprite;
              if ((linkedSprite = GameState.findSpriteById(linkId)) != null) {
                linkedSprite.flags &= -33;
              }
              linkId = -1;
            }
            GameState.removeSprite(this);
            break;
          }
          break;
        }
      case 20:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
          break;
        }
        break;
      case 22:
        {
          if (GameState.playerSprite.state == 40) {
            velX = 0;
            setActionMapped(14);
            GameState.playerSprite.setCarrier(null);
            break;
          }
          if (isAnimationDone()) {
            velX = 0;
            setActionMapped(14);
            GameState.playerSprite.setActionMapped(41);
          }
          GameState.playerSprite.velY = 0;
          GameState.playerSprite.velX = velX;
          GameState.playerSprite.posX2 = posX2;
          break;
        }
      case 24:
      case 25:
        {
          // A hit is the player or the first pooled item of kind 3 in states 0, 23, 37 or 38
          // overlapping bounds; that item gets flag 16, and release flag 2 is set only if it was
          // clear.
          boolean hit = false;
          if (rectsOverlap(bounds, GameState.playerSprite.bounds)) {
            hit = true;
          }
          if (!hit) {
            for (int i = 0; i < GameState.poolCount; i++) {
              if (GameState.items[i] == null || GameState.items[i].kind != 3
                  || (GameState.items[i].state != 0
                  && GameState.items[i].state != 23
                  && GameState.items[i].state != 37
                  && GameState.items[i].state != 38)
                  || !rectsOverlap(bounds, GameState.items[i].bounds)) {
                continue;
              }
              if (GameState.isReleaseClear(2)) {
                GameState.setReleaseFlag(2);
              }
              GameState.items[i].flags |= 16;
              hit = true;
              break;
            }
          }
          // State 24 goes to 25 on a hit. State 25 sets flag 64 once when its animation ends and
          // sends the linked object to 5; losing the hit returns to 24 and sends the linked object
          // to 18.
          if (state == 24) {
            if (hit) {
              setActionMapped(25);
            }
          } else {
            if (isAnimationDone() && (flags & 64) == 0) {
              flags |= 64;
              Actor linked;
              if (linkId != -1
                  && (linked = GameState.findSpriteById(linkId)) != null) {
                linked.setActionMapped(5);
              }
            }
            if (!hit) {
              setActionMapped(24);
              Actor linked;
              if (linkId != -1
                  && (linked = GameState.findSpriteById(linkId)) != null) {
                linked.setActionMapped(18);
              }
            }
          }
          break;
        }
      case 26:
        if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
          // Grab needs key 33024, active set and the player not already carried by this object;
          // the hanging target is detached first and actionTimer set to 1.
          if (GameState.isPressedThisFrame(33024)
              && GameState.playerSprite.carrier != this
              && active) {
            if (target != null) {
              releaseTarget();
            }
            GameState.playerSprite.setActionMapped(201);
            GameState.playerSprite.setCarrier(this);
            GameState.playerSprite.posX2 = posX2;
            actionTimer = 1;
            break;
          }
          // Otherwise the chain is created on demand and kept 20 units below bounds[3], at the
          // same x, facing right, with bit 128 cleared; out of overlap the player is released and
          // bit 128 set again.
          if (target == null) {
            applyAction(12, 11, 6, 302);
          }
          target.flags &= -129;
          target.posY2 = bounds[3] + 20;
          target.posX2 = posX2;
          target.facingLeft = false;
          break;
        } else {
          if (GameState.playerSprite.carrier == this) {
            GameState.playerSprite.setCarrier(null);
          }
          if (target != null) {
            target.flags |= 128;
          }
          break;
        }
      case 27:
        {
          computeBounds();
          // Stops a kind-3 carrier in state 0 or 23 that the player rides toward this object. A
          // positive velX times the x offset means it moves toward it: at x 100 with velX 512 and
          // this at 150, 512 × 50 > 0, so it is stopped.
          if (GameState.playerSprite.carrier != null
              && GameState.playerSprite.carrier.kind == 3
              && (GameState.playerSprite.carrier.state == 0
              || GameState.playerSprite.carrier.state == 23)
              && GameState.playerSprite.carrier.velX
              * (posX2 - GameState.playerSprite.carrier.posX2) > 0
              && rectsOverlap(GameState.playerSprite.carrier.bounds, bounds)) {
            GameState.playerSprite.carrier.setActionMapped(0);
            GameState.playerSprite.decideAction();
            Actor player = GameState.playerSprite;
            GameState.playerSprite.carrier.velX = 0;
            player.velX = 0;
            GameState.playerSprite.setCarrier(null);
            break;
          } else {
            // Without such a rider, every pooled kind-3 item moving toward this object under the
            // same test is set to state 0 and stopped.
            for (int i = 0; i < GameState.poolCount; i++) {
              if (GameState.items[i].kind == 3
                  && (GameState.items[i].state == 0 || GameState.items[i].state == 23)
                  && rectsOverlap(GameState.items[i].bounds, bounds)
                  && GameState.items[i].velX * (posX2 - GameState.items[i].posX2) > 0) {
                GameState.items[i].setActionMapped(0);
                GameState.items[i].velX = 0;
              }
            }
            break;
          }
        }
      case 31:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
          break;
        }
        break;
      case 33:
        {
          // The linked kind-3 object in state 35 is sent to state 8 once, since linkId is cleared
          // afterwards.
          if (linkId != -1) {
            Actor linked;
            if ((linked = GameState.findSpriteById(linkId)) != null
                && linked.kind == 3
                && linked.state == 35) {
              linked.setActionMapped(8);
            }
            linkId = -1;
          }
          // Fall speed is capped at 5120.
          if (velY > 5120) {
            velY = 5120;
          }
          int tile;
          // Lands on a tile value of 20 or more, or 2, in the current cell: posY2 snaps down to
          // the cell's top row (137 becomes 130) and the state moves to 34.
          if (((tile = GameState.getTile(posX2 / 10, posY2 / 10)) >= 20 || tile == 2)) {
            velY = 0;
            posY2 = posY2 / 10 * 10;
            setActionMapped(34);
            break;
          }
          break;
        }
      case 34:
        if (isAnimationDone()) {
          flags |= 64;
          break;
        }
        break;
      case 36:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
          break;
        }
        break;
      case 37:
        // States 37 and 38 swap on isSolidBelow: 37 waits until it is clear, then 38
        // accelerates downward at 512 until it is blocked again.
        actionTimer = 101;
        if (!isSolidBelow()) {
          setActionMapped(38);
          break;
        }
        break;
      case 38:
        {
          actionTimer = 101;
          if (isSolidBelow()) {
            setActionMapped(37);
            computeBounds();
            // On stopping, the area is marked and posY2 is set one unit below the start of the
            // tile row holding bounds[3]: 247 gives 241.
            markArea(bounds, false);
            posY2 = (bounds[3] / 10) * 10 + 1;
            velY = accelY = 0;
            break;
          } else {
            accelY = 512;
          }
          break;
        }
      case 43:
        {
          // Pickup needs flags to be exactly 128 or anything other than it, not a bit test; on
          // touch the linked object's flags are all cleared if it is still present, a bonus
          // added, sound 24 looped and state 44 entered.
          if (rectsOverlap(GameState.playerSprite.bounds, computeBounds())
              && flags != 128) {
            Actor linked;
            if (linkId >= 0 && (linked = GameState.findSpriteById(linkId)) != null) {
              linked.flags = 0;
            }
            GameState.incrementCounter(4);
            GameState.playSound(24);
            setActionMapped(44);
            break;
          }
          break;
        }
      case 44:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
        }
        break;
      default:
        break;
    }
  }

  /** Per-state ground and collision handling; states 4, 5 and 18 then run {@link #pushPlayer()}. */
  private void updateGround() {
    // Most cases return, so only states 4, 5 and 18 reach pushPlayer at the end.
    switch (state) {
      case 0:
        {
          int gap;
          // Runs only when (posY2 - difficulty) / 10 is 8 or less, i.e. below 90 for non-negative
          // values: 89 gives 0, 90 gives 1 and skips.
          if ((gap = ((posY2 - difficulty) / 10) - 8) <= 0) {
            // A player in a special state who overlaps is snapped to this position, stopped and
            // set to state 44.
            if (isSpecialType(GameState.playerSprite.state)
                && rectsOverlap(GameState.playerSprite.bounds, bounds)
                && (state != 19 || phase > 4)) {
              GameState.playerSprite.posX2 = posX2;
              GameState.playerSprite.posY2 = posY2;
              Actor player = GameState.playerSprite;
              GameState.playerSprite.velY = 0;
              player.velX = 0;
              GameState.playerSprite.setActionMapped(44);
              return;
            }
            return;
          } else {
            return;
          }
        }
      case 1:
        {
          int gap;
          if ((gap = ((posY2 - difficulty) / 10) - 8) <= 0) {
            if (isSpecialType(GameState.playerSprite.state)
                && rectsOverlap(GameState.playerSprite.bounds, bounds)
                && (state != 19 || phase > 4)) {
              GameState.playerSprite.posX2 = posX2;
              GameState.playerSprite.posY2 = posY2;
              Actor player = GameState.playerSprite;
              GameState.playerSprite.velY = 0;
              player.velX = 0;
              GameState.playerSprite.setActionMapped(44);
              // Catching the player starts a 60-frame countdown; player state 19 cancels it, and
              // it stops at 1.
              delay = 60;
            }
            if (GameState.playerSprite.state == 19) {
              delay = 0;
            }
            if (delay > 1) {
              delay--;
            }
            // At 1, a player in state 47 or 45, or in 59 with its animation finished, is released:
            // this object goes to 2, the player to 36, moved 33 units down.
            if (delay == 1
                && (GameState.playerSprite.state == 47
                || GameState.playerSprite.state == 45
                || (GameState.playerSprite.state == 59
                && GameState.playerSprite.isAnimationDone()))) {
              setActionMapped(2);
              GameState.playerSprite.setActionMapped(36);
              GameState.playerSprite.posY2 += 33;
              delay = 0;
              return;
            }
            return;
          } else {
            return;
          }
        }
      case 2:
        if (isAnimationDone()) {
          setActionMapped(3);
          return;
        }
        return;
      case 4:
      case 5:
        // Only when active is set or an activeController exists does overlap with the player's
        // altBounds put the player into state 8.
        if (active || activeController != null) {
          if (rectsOverlap(GameState.playerSprite.altBounds, bounds)) {
            GameState.playerSprite.setActionMapped(8);
          }
        }
        break;
      case 7:
        // Falls at velY 4096 until the tile below is 2 or 12 or more, then enters 8; effect 4 is
        // spawned on the player when overlapping while posY2 is above the player's bounds[1].
        velY = 4096;
        if (GameState.getTile(posX2 / 10, (posY2 / 10) + 1) == 2
            || GameState.getTile(posX2 / 10, (posY2 / 10) + 1) >= 12) {
          velY = 0;
          setActionMapped(8);
        }
        if (rectsOverlap(bounds, GameState.playerSprite.bounds)
            && posY2 < GameState.playerSprite.bounds[1]) {
          GameState.playerSprite.handleEvent(4, 0, 0, this);
          return;
        }
        return;
      case 8:
      case 12:
        velY = 0;
        if (isAnimationDone()) {
          GameState.removeSprite(this);
        }
        return;
      case 9:
        if (isAnimationDone()) {
          setActionMapped(11);
          return;
        }
        return;
      case 10:
        if (isAnimationDone()) {
          setActionMapped(7);
          return;
        }
        return;
      case 11:
        // Same fall as state 7, but the player check comes first and landing leads to state 12.
        velY = 4096;
        if (rectsOverlap(bounds, GameState.playerSprite.bounds)
            && posY2 < GameState.playerSprite.bounds[1]) {
          GameState.playerSprite.handleEvent(4, 0, 0, this);
        }
        if (GameState.getTile(posX2 / 10, (posY2 / 10) + 1) != 2
            && GameState.getTile(posX2 / 10, (posY2 / 10) + 1) < 12) {
          return;
        }
        velY = 0;
        setActionMapped(12);
        return;
      case 13:
        if (isAnimationDone()) {
          setActionMapped(15);
          return;
        }
        return;
      case 14:
        if (isAnimationDone()) {
          setActionMapped(16);
          return;
        }
        return;
      case 18:
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        // Keeps the object in the middle of its tile row (posY2 137 becomes 135). Leaving tile
        // type 5 stops it and sets state 26.
        posY2 = (posY2 / 10) * 10 + 5;
        velY = 0;
        if (GameState.getTile(posX2 / 10, posY2 / 10) != 5) {
          velX = 0;
          setActionMapped(26);
        }
        // Only state 20 moves here, before the player checks.
        if (state == 20) {
          pushPlayer();
        }
        // Player bounds meeting this altBounds spawn effect 4; all but state 20 then end in 26.
        if (rectsOverlap(GameState.playerSprite.bounds, altBounds)) {
          velX = 0;
          GameState.playerSprite.handleEvent(4, 0, 0, this);
          if (state != 20) {
            setActionMapped(26);
            return;
          }
          return;
        } else {
          // A zero or negative velX times the x offset means this object is not moving away from
          // the player.
          if (rectsOverlap(GameState.playerSprite.bounds, bounds)
              && velX * (posX2 - GameState.playerSprite.posX2) <= 0) {
            if (actionMask == 0 && GameState.isPressedThisFrame(65568)) {
              GameState.playerSprite.setActionMapped(160);
            }
          }
          if (isTargetable()
              && rectsOverlap(GameState.playerSprite.altBounds, bounds)
              && velX * (posX2 - GameState.playerSprite.posX2) <= 0) {
            // Struck: state 20 starts at ±1536 by the player's facing; later states gain a quarter
            // and reverse, 1024 becoming -1280. The state then advances one and the player becomes
            // carried.
            if (state == 20) {
              velX = GameState.playerSprite.facingLeft ? -1536 : 1536;
            } else {
              velX += velX >> 2;
              velX = -velX;
            }
            setActionMapped(state + 1);
            GameState.playerSprite.setCarrier(this);
            GameState.playerSprite.setTimer(2);
            return;
          }
          return;
        }
      case 26:
        if (isAnimationDone()) {
          // When the final animation ends, the player is released before this object is removed.
          GameState.playerSprite.setCarrier(null);
          GameState.removeSprite(this);
          return;
        }
        return;
      case 27:
        return;
      case 28:
        {
          if (GameState.playerSprite.state == 40) {
            GameState.playerSprite.setCarrier(null);
          }
          // attach to the linked object and keep the current distance as orbit radius
          if (carrier == null) {
            setCarrier(GameState.findSpriteById(linkId));
            if (carrier != null) {
              baseY = GameState.approxHypot(Math.abs(posX2 - carrier.posX2) << 8,
                  Math.abs(posY2 - carrier.posY2) << 8);
              baseY >>= 8;
            }
          }
          // x follows sin and y follows cos of angle around the carrier, each product shifted
          // right by 8; without a linked object the position stays as it is.
          if (carrier != null) {
            posX2 = carrier.posX2 + ((baseY * GameState.sin(angle)) >> 8);
            posY2 = carrier.posY2 + ((baseY * GameState.cos(angle)) >> 8);
          }
          angle += angleStep;
          // A special-state player touching this object is attached only if flag 256 is clear;
          // leaving the overlap releases it.
          if (isSpecialType(GameState.playerSprite.state)) {
            if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
              if (GameState.playerSprite.carrier != this && (flags & 256) == 0) {
                GameState.playerSprite.setCarrier(this);
                GameState.playerSprite.setActionMapped(159);
                GameState.clearKeys();
              }
            } else if (GameState.playerSprite.carrier == this) {
              GameState.playerSprite.setCarrier(null);
            }
          }
          // In states 159, 160, 162 and 163 the carried player is pinned to the orbit point with
          // all speeds and accelerations zeroed.
          if (GameState.playerSprite.carrier == this
              && (GameState.playerSprite.state == 162
              || GameState.playerSprite.state == 163
              || GameState.playerSprite.state == 159
              || GameState.playerSprite.state == 160)) {
            GameState.playerSprite.accelX = GameState.playerSprite.accelY =
                GameState.playerSprite.velX = GameState.playerSprite.velY = 0;
            GameState.playerSprite.posX2 = posX2;
            GameState.playerSprite.posY2 = posY2;
            return;
          }
          return;
        }
      default:
        return;
    }
    pushPlayer();
  }

  /** True when the three tile columns ahead are passable on both the upper and lower row. */
  private boolean isPathClear(boolean left) {
    // Starts at the tile column of the leading edge: left uses bounds[0], so 57 checks columns 5,
    // 4, 3.
    int step = left ? -1 : 1;
    int startX = left ? (bounds[0] / 10) : (bounds[2] / 10);
    // yTop is one row above the row of bounds[3] and yBottom one row below that of bounds[1]; tile
    // values above 12 block.
    int x = startX, yTop = (bounds[3] / 10) - 1, yBottom = (bounds[1] / 10) + 1;

    for (int n = 0; n < 3; n++) {
      if (GameState.getTile(x, yTop) > 12) {
        return false;
      }
      if (GameState.getTile(x, yBottom) > 12) {
        return false;
      }
      x += step;
    }
    return true;
  }


/*
 * Actor implements Renderable and holds per-object position, velocity, bounds and state, plus
 * static fields shared by every actor: ammo, mode switches such as bossMode and autoMode, the
 * slope owner in spare, and the Graphics used for drawing. Each update method switches on this
 * actor's state and mostly tests its bounds against GameState.playerSprite, then changes states, moves the
 * player, calls Game services or removes itself. drawSegment draws a sloped line and, while the
 * player touches it, snaps the player onto it. interactNearby applies overlap rules to the other
 * actors in GameState.objects. outcode and clipLine test whether a line crosses a rectangle, using
 * Cohen-Sutherland clipping. graphics must be assigned before drawSegment runs.
 */

   private static boolean jumpable;
   private static boolean climbing;
   private int[] drawFromRect;

   /**
    * Runs one tick of this actor's state machine. Most states wait for an overlap with the player
    * or for isAnimationDone before calling setActionMapped to move on.
    */
   private void updateState3() {
          // Set on every call, whatever the state.
          dirty = true;
          switch (this.state) {
              case 0:
              case 1:
                  if (isGroundType(GameState.playerSprite.state) && Actor.rectsOverlap(GameState.playerSprite.bounds, bounds)) {
                      // Flag 2 is cleared once it is seen, so this message is only requested on
                      // the first collection while the flag is set.
                      if (GameState.hasFlag(2)) {
                          GameState.clearFlag(2);
                          if (GameState.showMessage(0, 0, 57, -1)) {
                              GameState.setState(21);
                          }
                      }
                      int[] iArr = ammo;
                      // Example: ammo[1]=8, weight 3, cap 10 gives 11, which the next check clamps
                      // to 10.
                      iArr[1] = iArr[1] + spawnWeights[GameState.difficulty];
                      if (ammo[1] > GameState.barMax) {
                          ammo[1] = GameState.barMax;
                      }
                      // State 10 shares the case with 7 and 12, so the actor removes itself once
                      // that animation finishes.
                      setActionMapped(10);
                      GameState.playSound(24);
                      GameState.dirty = true;
                      return;
                  }
                  break;

              case 2:
                  // Contact with altBounds is tested first, so spawnEffect wins over the state-3
                  // transition when both rectangles overlap.
                  if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.altBounds)) {
                      GameState.playerSprite.handleEvent(4, 0, 0, this);
                      return;
                  }
                  if (Actor.rectsOverlap(GameState.playerSprite.altBounds, this.bounds)) {
                      setActionMapped(3);
                  }
                  // facingLeft becomes true when this actor is to the left of the player.
                  this.facingLeft = this.posX2 < GameState.playerSprite.posX2;
                  return;

              case 3:
                  // States 3 and 4 form a chain: 3 moves to 4 when its animation ends, and 4 then
                  // clears a flag bit.
                  if (isAnimationDone()) {
                      setActionMapped(4);
                      return;
                  }
                  break;

              case 4:
                  if (isAnimationDone()) {
                      // -17 is ~0x10, so only bit 0x10 is cleared and every other flag is kept.
                      this.flags &= -17;
                  }
                  return;

              case 5:
                  // Walks until blocked, then turns round and keeps speed 2048 in the new
                  // direction.
                  moveAndCollide(true);
                  if (isBlockedAhead()) {
                      facingLeft = !facingLeft;
                      this.velX = facingLeft ? -2048 : 2048;
                  }
                  // States 5 and 6 switch at a distance of 64. At exactly 64 neither test passes,
                  // so the actor stays in its current state.
                  if (Math.abs(GameState.playerSprite.posX2 - this.posX2) > 64) {
                      this.velX = 0;
                      setActionMapped(6);
                      return;
                  }
                  break;

              case 6:
                  if (Math.abs(GameState.playerSprite.posX2 - this.posX2) < 64) {
                      facingLeft = this.posX2 < GameState.playerSprite.posX2;
                      // Resumes walking, with the sign of the velocity taken from the direction
                      // just chosen.
                      this.velX = facingLeft ? -2048 : 2048;
                      setActionMapped(5);
                      return;
                  }
                  break;

              case 7:
              // Terminal states: the actor waits for its animation to end and then removes itself
              // from GameState.
              case 10:
              case 12:
                  if (isAnimationDone()) {
                      GameState.removeSprite(this);
                      return;
                  }
                  break;

              case 11:
                  if (isGroundType(GameState.playerSprite.state) && rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                      // A sidekick in state 18 is moved on to 19 together with this pickup.
                      if (GameState.altPlayer.state == 18) {
                          GameState.altPlayer.setActionMapped(19);
                      }
                      setActionMapped(12);
                      GameState.playSound(24);
                      if (GameState.showMessage(0, 0, 70, -1)) {
                          GameState.setState(21);
                      }
                      GameState.playerSprite.setActionMapped(89);
                      GameState.clearKeys();
                      // These lines zero the player's
                      // velX, velY, accelX and accelY and the player stops dead.
                      Actor actor = GameState.playerSprite;
                      actor.accelY = 0;
                      actor.accelX = 0;
                      actor.velY = 0;
                      actor.velX = 0;
                      return;
                  }
                  break;

              case 13:
                  if (isGroundType(GameState.playerSprite.state) && rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                      setActionMapped(14);
                      GameState.playerSprite.setActionMapped(89);
                      GameState.playSound(24);
                      GameState.clearKeys();
                      Actor actor = GameState.playerSprite;
                      actor.accelY = 0;
                      actor.accelX = 0;
                      actor.velY = 0;
                      actor.velX = 0;
                      return;
                  }
                  break;

              case 14:
                  // Input is cleared on every tick of state 14, so the player cannot act until the
                  // animation ends.
                  GameState.clearKeys();
                  if (isAnimationDone()) {
                      // Once the animation ends, the game state changes, this actor is removed and
                      // goalActor is sent to action 21, all in the same tick.
                      GameState.setState(15);
                      GameState.removeSprite(this);
                      GameState.goalActor.setActionMapped(21);
                      return;
                  }
                  break;

              case 16:
                  // Fires only when the stored bestScore/energy pair differs from this stage's
                  // table entries, so touching it again after recording does nothing.
                  if (isGroundType(GameState.playerSprite.state) && ((bestScore != Actor.angleTable[GameState.difficulty] || energy != Actor.rangeTable[GameState.difficulty]) && rectsOverlap(GameState.playerSprite.bounds, this.bounds))) {
                      bestScore = Actor.angleTable[GameState.difficulty];
                      energy = Actor.rangeTable[GameState.difficulty];
                      GameState.playerSprite.setActionMapped(89);
                      Actor player = GameState.playerSprite;
                      player.accelY = 0;
                      player.accelX = 0;
                      player.velY = 0;
                      player.velX = 0;
                      GameState.playSound(24);
                      setActionMapped(17);
                      return;
                  }
                  break;

              case 17:
                  if (isAnimationDone()) {
                      // Returns to state 16 so the same actor can fire again when the stored
                      // values differ.
                      setActionMapped(16);
                      if (GameState.showMessage(0, 0, 80, -1)) {
                          GameState.setState(21);
                          return;
                      }
                  }
                  break;

              case 18:
                  if (Actor.rectsOverlap(bounds, GameState.playerSprite.bounds)) {
                      setActionMapped(19);
                      if (GameState.showMessage(2, 1 + GameState.level, 3, 5)) {
                          GameState.setState(21);
                          // pendingActorIndex is reset only when showMessage asks for game state
                          // 21.
                          GameState.spareIndex = -1;
                      }
                      GameState.clearKeys();
                      Actor actor = GameState.playerSprite;
                      actor.accelY = 0;
                      actor.accelX = 0;
                      actor.velY = 0;
                      actor.velX = 0;
                      return;
                  }
                  break;

              case 19:
                  if (isAnimationDone()) {
                      GameState.removeSprite(this);
                  }
                  break;

              case 20:
                  // Bit 0x80 in flags keeps this collection from firing while it is set.
                  if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.bounds) && (this.flags & 0x80) == 0x0) {
                      Actor linked;
                      if (this.altTargetIndex >= 0 && (linked = GameState.findSpriteById(this.altTargetIndex)) != null) {
                          // Before the reward is given, the linked actor's flags, if it is still
                          // present, are cleared to 0.
                          linked.flags = 0;
                      }
                      // The local array refers to the same array as the static ammo, so this adds
                      // to the shared count.
                      final int[] ammo = Actor.ammo;
                      ammo[1] += Actor.spawnWeights[GameState.difficulty];
                      if (Actor.ammo[1] > GameState.barMax) {
                          Actor.ammo[1] = GameState.barMax;
                      }
                      GameState.playSound(26);
                      GameState.dirty = true;
                      this.setActionMapped(21);
                      return;
                  }
                  break;

              case 21:
                  if (isAnimationDone()) {
                      GameState.removeSprite(this);
                      return;
                  }
                  break;

              default:
                  break;
          }
      }

    // Draws a sloped line segment; the player can slide along it while touching it
    private static void drawSegment(final int[] segment, final boolean leftToRight, final Actor owner) {
        // segment holds world coordinates {x1, y1, x2, y2}. In player state 40 the collision is
        // ignored, and the line is only drawn.
        boolean collided = Actor.rectsOverlap(GameState.playerSprite.bounds, segment);
        if (GameState.playerSprite.state == 40) {
            collided = false;
        }
        // startY stays in world units because the contact height below is measured from it; it
        // becomes a screen value at firstY.
        final int startY = segment[1];
        final int endY = segment[3] - GameState.cameraY;
        int startX;
        int endX;
        if (leftToRight) {
            startX = segment[0] - GameState.cameraX;
            endX = segment[2] - GameState.cameraX;
        } else {
            startX = segment[2] - GameState.cameraX;
            endX = segment[0] - GameState.cameraX;
        }
        int hitX = -1;
        int lastY = 0;
        int firstY;
        // The spare owner is skipped so that a segment the player has just dropped through does
        // not catch the player again.
        if (collided && owner != Actor.spare) {
            // hitX is set only when the player's x lies within the segment's x span; otherwise
            // nothing snaps and the line is drawn straight.
            if (GameState.playerSprite.posX2 >= segment[0] && GameState.playerSprite.posX2 <= segment[2]) {
                hitX = GameState.playerSprite.posX2 - GameState.cameraX;
            }
            // Slope in 8.8 fixed point. Example: (0,0) to (100,50) gives 50*256/100 = 128, and a
            // player at x=40 going left to right gives rise = 128*40>>8 = 20.
            final int slope = (segment[3] - segment[1] << 8) / (segment[2] - segment[0]);
            int rise;
            if (leftToRight) {
                rise = slope * (GameState.playerSprite.posX2 - segment[0]) >> 8;
            } else {
                rise = slope * (segment[2] - GameState.playerSprite.posX2) >> 8;
            }
            int y = rise + startY;
            // Snaps only when the player's top edge is within 10 above to 15 below the line height
            // at the player's x.
            if (hitX != -1 && GameState.playerSprite.bounds[1] >= y - 10 && GameState.playerSprite.bounds[1] <= y + 15) {
                y += 5;
                // After the +5 nudge, posY2 ends up at y-9.
                GameState.playerSprite.posY2 = y - 14;
                // Vertical speed follows the slope: a slope of 128 gives 128*682>>8 = 341.
                GameState.playerSprite.velY = slope * 682 >> 8;
                if (leftToRight) {
                    GameState.playerSprite.facingLeft = false;
                    GameState.playerSprite.velX = 1024;
                } else {
                    GameState.playerSprite.facingLeft = true;
                    GameState.playerSprite.velX = -1024;
                }
                if (GameState.playerSprite.state == 40) {
                    GameState.playerSprite.posY2 += 20;
                } else if (GameState.playerSprite.state != 159) {
                    // The sound plays only on entry, when the previous state was not already 118.
                    if (GameState.playerSprite.prevState != 118)
                        GameState.playSound(33);
                    GameState.playerSprite.setActionMapped(118);
                }
                // Dropping off: this owner is stored in spare, the player is pushed 20 down, and
                // either goes to action 36 or, when footCode exceeds 20, is lifted back and settled
                // on the ground.
                if (GameState.isPressedThisFrame(0x8100)) {
                    Actor.spare = owner;
                    GameState.playerSprite.posY2 += 20;
                    GameState.playerSprite.groundOffset();
                    if (footCode <= 20) {
                        GameState.playerSprite.setActionMapped(36);
                    } else {
                        GameState.playerSprite.posY2 -= 20;
                        GameState.playerSprite.settleOnGround();
                    }
                }
            } else if (GameState.playerSprite.state == 159) {
                GameState.playerSprite.setActionMapped(36);
                GameState.playerSprite.velX = 0;
                GameState.playerSprite.velY = 0;
            }
            firstY = startY - GameState.cameraY;
            lastY = y - GameState.cameraY;
        } else {
            // spare is released only once the player no longer overlaps that owner's segment,
            // which lets the segment catch the player again later.
            if (!collided && owner == Actor.spare) {
                Actor.spare = null;
            }
            firstY = startY - GameState.cameraY;
        }
        // Without a contact point, two lines are drawn one pixel apart and offset 9 below the
        // segment.
        if (hitX == -1) {
            Actor.graphics.setColor(-3584205);
            Actor.graphics.drawLine(startX, firstY + 9, endX, endY + 9);
            Actor.graphics.setColor(-3584205);
            Actor.graphics.drawLine(startX + 1, firstY + 1 + 9, endX + 1, endY + 1 + 9);
            return;
        }
        // With a contact point, each line is split at (hitX, lastY), so the drawn line bends
        // through the player's position.
        Actor.graphics.setColor(-3584205);
        Actor.graphics.drawLine(startX, firstY + 9, hitX, lastY + 9);
        Actor.graphics.drawLine(hitX, lastY + 9, endX, endY + 9);
        Actor.graphics.setColor(-3584205);
        Actor.graphics.drawLine(startX + 1, firstY + 1 + 9, hitX + 1, lastY + 1 + 9);
        Actor.graphics.drawLine(hitX + 1, lastY + 1 + 9, endX + 1, endY + 1 + 9);
    }

    /**
     * Per-tick behaviour of trigger actors, chosen by state. Most cases act while the player's
     * bounds overlap this actor's, and one-shot triggers remove themselves with GameState.removeSprite.
     */
    private void updateInteraction() {
        switch (state) {
            case 1:
                // Needs player flags2 bit 0x80, an overlap with the player's carrier, and key mask
                // 16388 held or pressed or the direction key the player faces (2 when facing left,
                // 8 otherwise).
                if ((GameState.playerSprite.flags2 & 0x80) != 0 && rectsOverlap(this.bounds, GameState.playerSprite.carrier.bounds) && (GameState.isHeld(16388) || GameState.isPressedThisFrame(16388) || (GameState.playerSprite.facingLeft ? GameState.isHeld(2) : GameState.isHeld(8)))) {
                    GameState.playerSprite.linkId = 1;
                    difficulty = GameState.playerSprite.posY2;
                }
                return;
            case 4:
                if (!Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    // Leaving the zone clears the text only when statusTimer is not positive;
                    // since it is set to -1 while inside, the text is cleared as soon as the
                    // player steps out.
                    if (GameState.statusTimer > 0) {
                        return;
                    } else {
                        GameState.statusText = null;
                        return;
                    }
                } else {
                    GameState.statusText = GameState.getString(1 + GameState.level, this.linkId);

                    GameState.statusTimer = -1;
                    return;
                }
            case 5:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds) && (GameState.isHeld(16388) || GameState.isPressedThisFrame(16388) || (GameState.playerSprite.facingLeft ? GameState.isHeld(2) : GameState.isHeld(8)))) {
                    GameState.playerSprite.setActionMapped(22);
                    return;
                }
                return;
            case 6:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    flashing = true;
                    return;
                } else return;
            case 7:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    flashing = false;
                    return;
                } else {
                    return;
                }
            case 10:
                // The carrier is resolved lazily from altTargetIndex and reused on later ticks.
                if (this.carrier == null && this.altTargetIndex != -1) {
                    this.carrier = GameState.findSpriteById(this.altTargetIndex);
                }
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds) && this.carrier != null) {
                    // A carrier already in state 0 is left alone; the trigger is removed either
                    // way.
                    if (carrier.state != 0) {
                        carrier.setActionMapped(54);
                    }
                    GameState.removeSprite(this);
                    return;
                } else {
                    return;
                }
            case 12:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    GameState.setReleaseFlag(this.linkId);
                    GameState.removeSprite(this);
                }
                return;
            case 13:
            case 14:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    if (this.altTargetIndex != -1) {

                        final Actor linked = GameState.findSpriteById(this.altTargetIndex);
                        // Only a linked actor of kind 17 reacts: bit 0x10 is set and the action
                        // depends on this state (14 gives 10, 13 gives 9). The trigger is removed
                        // even without a valid link.
                        if (linked != null && linked.kind == 17) {
                            linked.flags |= 0x10;
                            if (this.state == 14) {
                                linked.setActionMapped(10);
                            } else {
                                linked.setActionMapped(9);
                            }
                        }
                    }
                    GameState.removeSprite(this);
                }
                return;
            case 15:
                // Attaches to the linked actor only once it reaches state 0, then clears the index
                // so the lookup runs only once.
                if (this.altTargetIndex != -1) {
                    final Actor found = GameState.findSpriteById(this.altTargetIndex);
                    if (found != null && found.state == 0) {
                        this.setCarrier(found);
                        this.altTargetIndex = -1;
                    }
                }
                if (this.carrier != null) {
                    // When the carrier leaves state 0, this link and the player's carrier are both
                    // cleared. Otherwise the player is attached on overlap and detached on
                    // leaving, but only while its carrier is this actor.
                    if (this.carrier.state != 0) {
                        this.carrier = null;
                        GameState.playerSprite.setCarrier(null);
                        return;
                    } else if (GameState.playerSprite.carrier == null) {
                        if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                            GameState.playerSprite.setCarrier(this);
                        }
                    } else if (GameState.playerSprite.carrier == this && !Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.setCarrier(null);
                    }
                }
                return;
            case 19:
                return;
            case 20:
                if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.bounds)) {
                    // The trigger removes itself whether or not showMessage asks for game state
                    // 21.
                    if (GameState.showMessage(0, 1 + GameState.level, this.linkId, -1)) {
                        GameState.setState(21);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                return;
            case 21:
                if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.bounds)) {
                    if (GameState.showMessage(2, 1 + GameState.level, this.linkId, this.mode)) {
                        GameState.setState(21);
                    }
                    GameState.spareIndex = this.altTargetIndex;
                    GameState.removeSprite(this);
                    return;
                }
                return;
            case 22:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    // A negative linkId stops the current sound; any other value is played as a
                    // sound id.
                    if (this.linkId < 0) {
                        GameState.stopSound();
                    } else {
                        GameState.playSound(this.linkId);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                return;
            case 23:
                // Sets jumpHeld on every kind-9 actor inside this zone; nothing here clears it
                // again.
                for (int i = 0; i < GameState.objectCount; i++) {
                    if (GameState.objects[i].kind == 9 && Actor.rectsOverlap(GameState.objects[i].bounds, this.bounds)) {
                        GameState.objects[i].jumpHeld = true;
                    }
                }
                return;
            case 25:
                if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.bounds)) {
                    Actor obj;
                    if (this.altTargetIndex != -1 && (obj = GameState.findSpriteById(this.altTargetIndex)) != null && obj.kind == 22 && obj.linkId != 1) {
                        // Each edge limit is reset only if it still equals the matching edge of
                        // the linked actor. Example: linkId 11 with bounds[2]==limitRight sets
                        // limitRight to 0.
                        if (obj.linkId == 10 && obj.bounds[0] == GameState.leftBound) {
                            GameState.leftBound = 0;
                        }
                        if (obj.linkId == 11 && obj.bounds[2] == GameState.rightBound) {
                            GameState.rightBound = 0;
                        }
                        if (obj.linkId == 12 && obj.bounds[1] == GameState.boundTop) {
                            GameState.boundTop = 0;
                        }
                        if (obj.linkId == 13 && obj.bounds[3] == GameState.boundBottom) {
                            GameState.boundBottom = 0;
                        }
                        if (GameState.followTarget != null) {
                            GameState.followTarget = null;
                        }
                        GameState.removeSprite(obj);
                    }
                    GameState.removeSprite(this);
                    return;
                } else return;
            case 26:
                if ((GameState.playerSprite.state != 13 && GameState.playerSprite.state != 14) || !Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    return;
                }
                // Warps only for stage values below 2; on later stages the trigger stays in place.
                if (GameState.difficulty >= 2) {
                    return;
                }
                GameState.warpTarget = this.linkId;
                GameState.setState(28);
                GameState.removeSprite(this);
                return;
            case 27:
                return;
            case 28:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    // While overlapping, pendingState is set and spawnHelper is called on every
                    // tick. Outside the zone, the reset and refreshPose also run on every tick.
                    Actor.pendingState = this.extraA;
                    GameState.playerSprite.spawnHelper(8, this.posX2, this.bounds[1] - 20);
                    return;
                } else {
                    Actor.pendingState = -1;
                    GameState.playerSprite.releaseTarget();
                    return;
                }
            case 29:
                if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    bossMode = true;
                    // While the player is inside the zone, the player's horizontal speed is zeroed
                    // on every tick.
                    GameState.playerSprite.velX = 0;
                    return;
                } else {
                    return;
                }
            case 30:
                if(Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)){
                    bossMode=false;
                    return;
                }else {
                    return;
                }
            case 31:
                Actor trigger = GameState.findSpriteById(this.altTargetIndex);
                // Waits until the linked actor is kind 9 with flags2 equal to 2. The timer bar starts
                // full at 48; timerTotal is in milliseconds: extraA 30 gives 30000.
                if (trigger.flags2 == 2 && trigger.kind == 9) {
                    GameState.timerActive = true;
                    objectiveCount = -1;
                    GameState.timerValue = 48;
                    GameState.timerTotal = this.extraA * 1000;
                    GameState.removeSprite(this);
                    return;
                }
                return;
            case 32:
                // Runs on its first tick with no overlap test. specialAmmo here is this actor's own
                // field.
                specialWeapon=true;
                specialAmmo=-1;
                GameState.findSpriteById(this.altTargetIndex).setActionMapped(25);
                GameState.removeSprite(this);
                return;
            case 33:
                if(GameState.timerActive &&Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)){
                    // On the first objective only (objectiveCount below 0), this actor is placed
                    // at a fixed camera-relative position (cameraX+98, cameraY+30), resized, and
                    // cameraRef is added.
                    if (objectiveCount<0){
                        this.posX2=GameState.cameraX+128-30;
                        this.posY2=GameState.cameraY+30;
                        this.spawnActor(12,11,101+this.extraA,200);
                        GameState.addActor(cameraRef);

                    }
                    objectiveCount =this.extraA;
                    GameState.removeSprite(this);
                    return;
                }else {
                    return;
                }
            case 34:
                if(Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)){
                    GameState.timerActive =false;
                    GameState.timerValue=-1;
                    GameState.removeSprite(this);
                    return;
                }else {
                    return;
                }
            case 36:
                if(Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)){
                    GameState.timeLimit =this.extraA;
                    // Both timestamps restart together, so the limit counts from the moment the
                    // player touches this zone.
                    GameState.startTime=System.currentTimeMillis();
                    GameState.lastTickTime=System.currentTimeMillis();
                    GameState.removeSprite(this);
                    return;
                }else {
                    return;
                }
            case 37:
                if(Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)){
                    autoMode=true;
                    return;
                }else {
                    return;
                }
            case 38:
                if(Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)){
                    autoMode=false;
                    // Leaving auto mode also clears blockHeld and combo.
                    blockHeld=false;
                    combo=false;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Scans every actor overlapping this one and applies the first rule that matches, checking
     * first the other actor's kind and state, then this actor's. Returns true if any actor was
     * changed.
     */
    private boolean interactNearby() {
        boolean interacted = false;
        for (int i = 0; i < GameState.objectCount; i++) {
            final Actor other;
            if ((other = GameState.objects[i]) != null && other.bounds != null && this.bounds != null && Actor.rectsOverlap(other.bounds, this.bounds)) {
                if (other.kind == 3 && other.state == 30) {
                    other.setActionMapped(36);
                    markArea(other.bounds, true);
                    interacted = true;
                } else if (other.kind == 4 && other.state == 26) {
                    other.setActionMapped(28);
                    interacted = true;
                } else if (this.kind == 4 && other.kind == 6) {
                    // An actor already in state 11, 12 or 6 is not reset to 11, but the contact
                    // still counts as an interaction.
                    if ((other.state != 11) && (other.state != 12) && (other.state != 6)) {
                        other.setActionMapped(11);
                    }
                    interacted = true;
                } else if (this.kind == 4 && other.kind == 9) {
                    // Both branches zero health2; an actor with maxHealth 1 takes action 55 and is
                    // also given linkId 20.
                    if (other.maxHealth == 1) {
                        other.setActionMapped(55);
                        other.linkId = 20;
                    } else other.setActionMapped(32);
                    interacted = true;
                    other.health2 = 0;
                } else if (other.kind == 10 && other.state == 1) {
                    other.setActionMapped(0);
                    interacted = true;
                } else if ((this.kind == 10 && this.state == 0) || (this.kind == 4 && this.state == 28)) {
                    // An overlapping kind-17 actor goes from state 18 to 13 or from state 4 to 14;
                    // a single actor cannot match both tests.
                    if (other.kind == 17 && other.state == 18) {
                        other.setActionMapped(13);
                        interacted = true;
                    }
                    if (other.kind == 17 && other.state == 4) {
                        other.setActionMapped(14);
                        interacted = true;
                    }
                }
            }
        }
        return interacted;
    }


    private static int outcode(int px, int py, int left, int top, int right, int bottom) {
        // Bits: 1 below bottom, 2 above top, 4 right of right, 8 left of left. The edges count as
        // inside. Example: (5,-3) against 0,0,10,10 gives 2.
        int code = 0;
        if (py > bottom) code = 1;
        if (py < top) code |= 2;
        if (px > right) code |= 4;
        if (px < left) code |= 8;
        return code;
    }

    /**
     * Cohen-Sutherland line clipping.
     */
    private static boolean clipLine(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        // Returns only whether some part of the line lies inside the rectangle; the clipped
        // endpoints stay local. Example: (-5,5) to (15,5) against 0..10 has codes 8 and 4, both
        // ends are moved onto the edges, and the result is true.
        int nx = 0, ny = 0;
        int code1 = outcode(x1, y1, left, top, right, bottom);
        int code2 = outcode(x2, y2, left, top, right, bottom);
        while ((code1 | code2) != 0) {
            // Both ends outside the same edge means the line cannot cross the rectangle.
            if ((code1 & code2) != 0) return false;
            int outside = code1 != 0 ? code1 : code2;
            // The divisor is never zero here: when one end is past an edge and the other is not,
            // their coordinates on that axis differ.
            if ((outside & 1) != 0) {
                nx = x1 + ((x2 - x1) * (bottom - y1)) / (y2 - y1);
                ny = bottom;
            } else if ((outside & 2) != 0) {
                nx = x1 + ((top - y1) * (x2 - x1)) / (y2 - y1);
                ny = top;
            } else if ((outside & 4) != 0) {
                ny = y1 + ((right - x1) * (y2 - y1)) / (x2 - x1);
                nx = right;
            } else if ((outside & 8) != 0) {
                ny = y1 + ((left - x1) * (y2 - y1)) / (x2 - x1);
                nx = left;
            }
            // Only the endpoint that was outside is moved, and its code is recomputed before the
            // next pass.
            if (outside == code1) {
                x1 = nx;
                y1 = ny;
                code1 = outcode(x1, y1, left, top, right, bottom);
            } else {
                x2 = nx;
                y2 = ny;
                code2 = outcode(x2, y2, left, top, right, bottom);
            }
        }
        return true;
    }


/*
 * Models an actor that can serve as a swinging attachment the player grabs and rides, and also
 * handles screen-anchored overlays, grid marking, action gating and drawing along a line.
 * updatePhysics advances the swing (swingAngle, angularVel) each frame, routes player input to the
 * rider while this actor carries the player, tests whether the player can grab it, and clamps the
 * result. placeRider then pins the rider to the end of the swing, and dismount breaks the link.
 * The link is two-sided: the carrier holds flags2 == 1 and ridePartner = player, and the player holds
 * ridePartner = carrier with flags2 bit 0x40, so both sides must be set and cleared together.
 */

    private int lastSign;          // sign of the swing angle on the last update
    public static int[] scratch;

    private void updatePhysics() {
        int mountSpeed;
        int n;         // shared scratch for sign checks
        Actor pilot;
        Actor horse;

        // Integrates only while moving or displaced: swingAngle moves by twice the velocity, and
        // velocity is pulled back by the cosine of the index swingAngle >> 8, giving an oscillation.
        // mountSpeed keeps the pre-update velocity.
        if (angularVel != 0 || swingAngle != 0) {
            mountSpeed = angularVel;
            swingAngle += angularVel << 1;
            angularVel -= GameState.cos(swingAngle >> 8) << 1;

            if (flags2 == 1 && ridePartner == GameState.playerSprite && role == 1 && path[1] != 2) {
                // A negative product means the velocity just changed sign, at the end of a swing,
                // and that is when a role 1 carrier drops its rider.
                n = mountSpeed * angularVel;
                if (n < 0) {
                    GameState.playerSprite.dismount();
                }
            }

            // Damping: each time swingAngle crosses zero, velocity loses an eighth, e.g. 800 becomes
            // 700.
            n = lastSign;
            lastSign = (swingAngle > 0) ? 1 : -1;
            if (n != lastSign) {
                angularVel -= angularVel >> 3;
            }
        }

        // With path[1] == 2 and the player attached (player flags2 bit 0x40),
        // the player can jump off to either side.
        if (path[1] == 2 && (GameState.playerSprite.flags2 & 0x40) != 0) {
            // Keep this actor's facing synchronized with the swing direction.
            facingLeft = (swingAngle < 0);
            // Input 2 lets go only while swingAngle <= 0 and input 8 only while swingAngle >= 0, and each
            // sets the player's facing before dismounting.
            if (GameState.isHeld(2) && swingAngle <= 0) {
                GameState.playerSprite.facingLeft = true;
                GameState.playerSprite.dismount();
                GameState.updateCamera(GameState.CAM_NO_SMOOTH);
            } else if (GameState.isHeld(8) && swingAngle >= 0) {
                GameState.playerSprite.facingLeft = false;
                GameState.playerSprite.dismount();
                GameState.updateCamera(GameState.CAM_NO_SMOOTH);
            }
        }

        if (flags2 == 1) {
            // Only one branch of this chain runs per frame, so the order of the input tests
            // decides priority when several are pressed.
            if (ridePartner == GameState.playerSprite && (pilot = GameState.playerSprite).ridePartner.role != 1) {
                horse = pilot.ridePartner;
                if (pilot.ridePartner.role == 4) {
                    // Role 4 climbs one segment per frame while speed >= 2 and dismounts the rider
                    // once it cannot, e.g. speed 3 goes to 2, then 1, then the rider drops.
                    if (horse.speed - 2 >= 0) {
                        // Checking prevState avoids restarting the looped sound when the rider was
                        // already in state 81.
                        if (pilot.prevState != 81) {
                            GameState.playSound(33);
                        }
                        --horse.speed;
                        pilot.setActionMapped(81);
                    } else {
                        pilot.dismount();
                    }
                } else if (GameState.isPressedThisFrame(65568)) {
                    pilot.setActionMapped(183);
                } else if (GameState.isComboPressed(4112)) {
                    pilot.facingLeft = true;
                } else if (GameState.isComboPressed(8256)) {
                    pilot.facingLeft = false;
                } else if (GameState.isPressedThisFrame(2)) {
                    pilot.facingLeft = true;
                    pilot.dismount();
                } else if (GameState.isPressedThisFrame(8)) {
                    pilot.facingLeft = false;
                    pilot.dismount();
                } else if (GameState.isPressedThisFrame(8256)) {
                    // A push applies only when the swing sits on this side and is not already
                    // moving against it: the angle snaps out to -1280 or moves 512 further, and
                    // the kick (15360 + swingAngle) / 60 shrinks near the clamp, e.g. -1280 gives 234.
                    if (horse.swingAngle <= 0 && horse.angularVel >= 0) {
                        if (horse.swingAngle <= 0 && horse.swingAngle > -1280) {
                            horse.swingAngle = -1280;
                        } else {
                            horse.swingAngle += 512;
                        }
                        horse.angularVel += (15360 + horse.swingAngle) / 60;
                    }
                    pilot.setActionMapped(!pilot.facingLeft ? 181 : 182);
                } else if (GameState.isPressedThisFrame(4112)) {
                    if (horse.swingAngle >= 0 && horse.angularVel <= 0) {
                        if (horse.swingAngle >= 0 && horse.swingAngle < 1280) {
                            horse.swingAngle = 1280;
                        } else {
                            horse.swingAngle -= 512;
                        }
                        horse.angularVel -= (15360 - horse.swingAngle) / 60;
                    }
                    pilot.setActionMapped(pilot.facingLeft ? 181 : 182);
                } else if (GameState.isPressedThisFrame(16388)) {
                    // The first press stops a moving swing; only a swing at rest lets the rider
                    // climb.
                    if (horse.angularVel != 0 || horse.swingAngle != 0) {
                        horse.swingAngle = 0;
                        horse.angularVel = 0;
                    } else if (!(!GameState.hudVisible ? pilot.state == 80 : pilot.state == 257)
                            && !(pilot.state == 82)
                            && !(pilot.state == 81 && pilot.phase == 0)) {
                        int pstate = pilot.state;
                        if (pstate != 81 && pilot.isAnimationDone()) {
                            pilot.setActionMapped(80);
                        }
                    } else if (horse.speed - 2 >= 0) {
                        --horse.speed;
                        pilot.setActionMapped(81);
                    } else {
                        pilot.setActionMapped(80);
                    }
                } else if (GameState.isPressedThisFrame(33024)) {
                    if (horse.angularVel == 0 && horse.swingAngle == 0) {
                        // Descending is allowed while speed <= detectRange - 4. At the bottom the
                        // rider falls straight down with velocity 1877, and the link is cleared
                        // here directly instead of through dismount, so there is no upward launch.
                        if (horse.speed + 2 <= horse.detectRange - 2) {
                            ++horse.speed;
                            pilot.setActionMapped(168);
                        } else {
                            pilot.setActionMapped(36);
                            pilot.velX = 0;
                            pilot.velY = 1877;
                            if (pilot.ridePartner.role == 2) {
                                GameState.playerSprite.releaseTarget();
                            }
                            pilot.ridePartner.flags2 = 0;
                            pilot.ridePartner.ridePartner = null;
                            pilot.flags2 &= -65;
                        }
                    } else {
                        horse.swingAngle = 0;
                        horse.angularVel = 0;
                    }
                } else if ((GameState.hudVisible ? pilot.state != 257 : pilot.state != 80)
                        && (pilot.isAnimationDone() || pilot.phase == 0)) {
                    pilot.setActionMapped(80);
                }
            }

            // Rechecked because the branches above may have dismounted the rider and cleared
            // flags2; placeRider runs every frame to keep the rider pinned.
            if (flags2 == 1) {
                placeRider(ridePartner);
                // Role 2 keeps a target attached to the player, centred vertically in the player's
                // bounds.
                if (role == 2) {
                    if (GameState.playerSprite.target == null) {
                        GameState.playerSprite.applyAction(12, 11, 11, 302);
                    }
                    GameState.playerSprite.target.posY2 = (GameState.playerSprite.bounds[1] + GameState.playerSprite.bounds[3]) / 2;
                    GameState.playerSprite.target.posX2 = GameState.playerSprite.posX2;
                    GameState.playerSprite.target.facingLeft = false;
                }
            }
        }

        // The grab test runs only while the player is in a special state, is not already on this
        // actor, is not riding anything, and this actor is free.
        if (isSpecialType(GameState.playerSprite.state)
                && GameState.playerSprite.ridePartner != this
                && (GameState.playerSprite.flags2 & 64) == 0
                && flags2 == 0) {
            // Check whether the player can grab this actor; slot is the even segment grabbed, or -1.
            Actor rider = GameState.playerSprite;
            int slot;
            // slot stays -1 when the player is above the pivot or outside the reach window (reach
            // units on each side horizontally, and reach plus 2048, i.e. 8 pixels, below).
            if (rider.posY < posY) {
                slot = -1;
            } else {
                int reach = 1350 * detectRange;
                if (rider.posX > posX + reach) {
                    slot = -1;
                } else if (rider.posX < posX - reach) {
                    slot = -1;
                } else if (rider.posY > posY + reach + 2048) {
                    slot = -1;
                } else {
                    // The array from computeBounds is reused as the player's hitbox, with its x span
                    // replaced by a 24-pixel strip on the side this actor faces.
                    int[] hitbox = rider.computeBounds();
                    if (facingLeft) {
                        hitbox[0] = (rider.posX >> 8) - 24;
                        hitbox[2] = rider.posX >> 8;
                    } else {
                        hitbox[0] = rider.posX >> 8;
                        hitbox[2] = (rider.posX >> 8) + 24;
                    }
                    // This overwrites the actor's bounds with a box running from the pivot to the
                    // end of the current segment, widened 4 pixels on each side, with the bottom
                    // extended by reach - length.
                    int length = 1350 * speed;
                    int angleIndex = swingAngle >> 8;
                    int dx = length * GameState.cos(angleIndex) >> 8;
                    int dy = length * GameState.sin(angleIndex) >> 8;
                    if (dx > 0) {
                        bounds[0] = (posX >> 8) - 4;
                        bounds[2] = (posX + dx >> 8) + 4;
                    } else {
                        bounds[0] = (posX + dx >> 8) - 4;
                        bounds[2] = (posX >> 8) + 4;
                    }
                    bounds[1] = posY >> 8;
                    bounds[3] = posY + dy + reach - length >> 8;
                    if (!rectsOverlap(hitbox, bounds)) {
                        slot = -1;
                    } else {
                        // The grabbed segment is the player's depth below the pivot minus 24
                        // pixels, divided by 1350, clamped to 0..detectRange-2 and rounded down to
                        // even. For example, a depth of 6144 + 5 * 1350 gives 5, so slot 4.
                        int grab = (rider.posY - posY - 6144) / 1350;
                        if (grab < 0) {
                            grab = 0;
                        }
                        if (grab > detectRange - 2) {
                            grab = detectRange - 2;
                        }
                        slot = grab < 0 ? -1 : grab & 0xfffe;
                    }
                }
            }

            if (slot >= 0) {
                // tryAction(0) always passes the mask check, so this resets the selected action
                // before the ride begins.
                tryAction(0);
                GameState.clearKeys();
                speed = slot;
                flags2 = 1;
                ridePartner = GameState.playerSprite;
                GameState.playerSprite.ridePartner = this;
                GameState.playerSprite.actionTimer = 101;

                // The initial kick follows the player's facing (256 angle, 512 velocity); role 1
                // quadruples it to 1024 and 2048, and role 4 starts at rest.
                if (GameState.playerSprite.facingLeft) {
                    swingAngle -= 256;
                    angularVel -= 512;
                } else {
                    swingAngle += 256;
                    angularVel += 512;
                }

                if (role == 1) {
                    swingAngle <<= 2;
                    angularVel <<= 2;
                } else if (role == 4) {
                    angularVel = 0;
                    swingAngle = 0;
                }

                placeRider(GameState.playerSprite);
                GameState.bonus = 0;
                GameState.playerSprite.flags2 |= 64;
                GameState.playerSprite.setActionMapped(80);
                GameState.playSound(33);
            }

            // While the player is in the grabbing state, a role 4 actor lengthens by one segment
            // per frame back toward path[0].
            if (role == 4 && speed < path[0]) {
                ++speed;
            }
        }

        // Player steering of the swing for role 1 while attached.
        if (role == 1 && GameState.playerSprite.ridePartner == this && (GameState.playerSprite.flags2 & 64) != 0) {
            if (GameState.isPressedThisFrame(4112)) {
                if (swingAngle >= 0) {
                    if (swingAngle >= 0 && swingAngle < 1280) {
                        swingAngle = 1280;
                    } else {
                        swingAngle -= 512;
                    }
                    angularVel -= (15360 - swingAngle) / 60;
                    placeRider(GameState.playerSprite);
                }
            } else if (GameState.isPressedThisFrame(8256) && swingAngle <= 0) {
                if (swingAngle <= 0 && swingAngle > -1280) {
                    swingAngle = -1280;
                } else {
                    swingAngle += 512;
                }
                angularVel += (15360 + swingAngle) / 60;
                placeRider(GameState.playerSprite);
            }
        }

        // Clamped to ±15360, which is index ±60 after >> 8; motion stops at the limit.
        if (swingAngle < -15360) {
            swingAngle = -15360;
            angularVel = 0;
        }
        if (swingAngle > 15360) {
            swingAngle = 15360;
            angularVel = 0;
        }

        // The swing snaps to rest only when both values are in 0..127, since any negative value
        // has high bits set; e.g. 100 and 50 snap, -5 does not.
        if ((swingAngle & 0xFFFFFF80) == 0 && (angularVel & 0xFFFFFF80) == 0) {
            angularVel = 0;
            swingAngle = 0;
        }
    }

    /**
     * Places the rider speed * 1350 fixed-point units from the pivot along angle index swingAngle >>
     * 8, lowers it by its own bounding height, and zeroes its motion so its own physics cannot
     * move it off the swing.
     */
    private void placeRider(Actor rider) {
        int halfSpeed = speed * 1350;
        int angleIndex = swingAngle >> 8;
        int dx = halfSpeed * GameState.cos(angleIndex) >> 8;
        int dy = halfSpeed * GameState.sin(angleIndex) >> 8;
        rider.posX = posX + dx;
        rider.posY = posY + dy + (rider.bounds[3] - rider.bounds[1] << 8);
        rider.posX2 = rider.posX >> 8;
        rider.posY2 = rider.posY >> 8;
        rider.accelY = 0;
        rider.accelX = 0;
        rider.velY = 0;
        rider.velX = 0;
    }

    /**
     * Called on the rider, whose ridePartner is the carrier. Roles other than 1 and 4 launch it with
     * 1024 horizontally in the player's facing and -2730 upward, and the horizontal part is
     * cancelled when it is blocked ahead.
     */
    private void dismount() {
        if (ridePartner.role != 1 && ridePartner.role != 4) {
            if (!GameState.hudVisible) {
                setActionMapped(36);
            } else {
                setActionMapped(241);
            }
            velX = GameState.playerSprite.facingLeft ? -1024 : 1024;
            velY = -2730;
            if (isBlockedAhead()) {
                velX = 0;
            }
        } else {
            if (!GameState.hudVisible) {
                setActionMapped(23);
            } else {
                setActionMapped(241);
            }
            if (ridePartner.role == 4) {
                // For role 4, the jump direction comes from the carrier's path[1] and not from the
                // player's facing.
                facingLeft = ridePartner.path[1] != 0;
                velX = facingLeft ? -1024 : 1024;
            } else {
                velX = GameState.playerSprite.facingLeft ? -1024 : 1024;
            }
            velY = -2730;
        }

        if (ridePartner.role == 2) {
            GameState.playerSprite.releaseTarget();
        }

        // Both sides of the link are cleared; & -65 removes bit 0x40 from the rider.
        ridePartner.flags2 = 0;
        ridePartner.ridePartner = null;
        flags2 &= -65;
    }

    /**
     * In dialog states 39..68 the sprite stays 64 pixels right and 14 below the camera origin, and
     * is dropped when its animation ends on a state not a multiple of 3 past 39, e.g. 40 is
     * dropped and 42 stays.
     */
    private void updateTarget() {
        if (this == GameState.dialogSprite && state >= 39 && state <= 68) {
            posX2 = GameState.cameraX + 64;
            posY2 = GameState.cameraY + 64 - 50;
            if (isAnimationDone() && (state - 39) % 3 != 0) {
                GameState.dialogSprite = null;
            }
            return;
        }

        if (state == 32) {
            // State 32 moves down until it reaches cameraY + baseY, then holds there, raises
            // fireTimer to at least 0, and is removed after its animation.
            if (posY2 >= GameState.cameraY + baseY) {
                if (fireTimer < 0) {
                    fireTimer = 0;
                }

                posY2 = GameState.cameraY + baseY;
                if (isAnimationDone()) {
                    GameState.removeSprite(this);
                }
            }
            return;
        }

        if (state >= 101 && state <= 104) {
            if (isAnimationDone()) {
                // After each cycle, states 101..104 switch to 101 + objectiveCount, e.g.
                // objectiveCount 2 gives 103.
                setActionMapped(101 + objectiveCount);
            }

            posX2 = GameState.cameraX + 128 - 30;
            posY2 = GameState.cameraY + 30;
            return;
        }

        if (bounds == null) {
            return;
        }

        // A copy is used so that trimming the leading edge by 5 pixels in player states 11 and 12
        // leaves the player's real bounds unchanged.
        int[] box = new int[4];
        for (int j = 0; j < 4; ++j) {
            box[j] = GameState.playerSprite.bounds[j];
        }

        if (GameState.playerSprite.state == 11 || GameState.playerSprite.state == 12) {
            if (!GameState.playerSprite.facingLeft) {
                box[2] -= 5;
            } else {
                box[0] += 5;
            }
        }

        // linkId 1 records a touch, except in player state 42; after that the sprite is removed
        // once the player's full box stops overlapping it, so it disappears after being passed
        // through.
        if (rectsOverlap(box, bounds) && 42 != GameState.playerSprite.state) {
            linkId = 1;
        }

        if (linkId == 1 && !rectsOverlap(GameState.playerSprite.bounds, bounds)) {
            GameState.removeSprite(this);
        }
    }

    /**
     * Converts the pixel rectangle to 10-pixel grid cells, rounding each edge to the nearest cell
     * edge. For example, x 0..30 gives cells 0..2. Cells get 0 when clearing, 2 for kind 3 in
     * state 30, and 20 otherwise. The parameter hides the field bounds.
     */
    private void markArea(int[] bounds, boolean clear) {
        int minX = (bounds[0] + 5) / 10;
        int maxX = (bounds[2] - 5) / 10;
        int minY = (bounds[1] + 5) / 10;
        int maxY = (bounds[3] - 5) / 10;

        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                if (clear) {
                    GameState.setTile(x, y, 0);
                } else if (kind == 3 && state == 30) {
                    GameState.setTile(x, y, 2);
                } else {
                    GameState.setTile(x, y, 20);
                }
            }
        }
    }

    // Adds the given action bits to the allowed set and selects them.
    public static void setActionFlags(int flags) {
        allowedMask |= flags;
        actionMask = flags;
    }

    /**
     * Mask 0 always passes; a nonzero mask must be in allowedMask. A selected kind 13 target in
     * state 2 or 8 is released before anything else happens.
     */
    private boolean tryAction(int buttonMask) {
        if (buttonMask != 0 && (allowedMask & buttonMask) == 0) {
            return false;
        }

        GameState.isHeldEngaged = true;
        actionMask = buttonMask;

        if (selectedUnit != null && selectedUnit.target != null && selectedUnit.target.kind == 13
                && (selectedUnit.target.state == 2 || selectedUnit.target.state == 8)) {
            selectedUnit.releaseTarget();
        }

        // Masks 1 and 8 start aiming, and mask 1 needs energy > 0; without it, a recursive
        // tryAction(0) resets the selection and false is returned.
        if (buttonMask == 1 || buttonMask == 8) {
            if (energy <= 0 && buttonMask != 8) {
                tryAction(0);
                if (selectedUnit != null && selectedUnit.target != null && selectedUnit.target.kind == 13 && selectedUnit.target.state == 2) {
                    selectedUnit.releaseTarget();
                }
                return false;
            }

            if (state == 159 || state == 162) {
                setActionMapped(162);
            } else {
                setActionMapped(187);
            }

            GameState.clearKeys();
            aimAngle = 90;
            // With aimAngle reset to 90, phase is (90 - 30 + 10) / 20 = 3.
            phase = (aimAngle - 30 + 10) / 20;
            computeBounds();
            aimAndFire();
            return true;
        }

        // While already aiming (states 159 and 162), any other nonzero mask is refused and the
        // selection is cleared.
        if (buttonMask != 0 && (state == 159 || state == 162)) {
            actionMask = 0;
            if (selectedUnit != null && selectedUnit.target != null && selectedUnit.target.kind == 13 && selectedUnit.target.state == 2) {
                selectedUnit.releaseTarget();
            }
            return false;
        }

        return true;
    }

    // Draws copies of a frame spaced along a line between two world-space points.
    private static void drawAlongLine(Graphics g, PagedText sheet, int value, int x1, int y1, int x2, int y2) {
        // Converts from world fixed point to screen fixed point by subtracting the camera
        // position, which is in pixels, shifted up by 8.
        x1 -= GameState.cameraX << 8;
        x2 -= GameState.cameraX << 8;
        y1 -= GameState.cameraY << 8;
        y2 -= GameState.cameraY << 8;

        int dist = GameState.approxHypot(x1 - x2, y1 - y2);
        int steps;
        // Copies are spaced 1280 units (5 pixels) for frame 75 and 1706 units for any other frame,
        // using GameState.approxHypot as the distance.
        if (value == 75) {
            steps = dist / 1280;
        } else {
            steps = dist / 1706;
        }

        // A line shorter than one step draws a single copy at the end point.
        if (steps == 0) {
            sheet.drawFrame(g, value, x2 >> 8, y2 >> 8, 0, 0, 0);
            return;
        }

        int dx = (x2 - x1) / steps;
        int dy = (y2 - y1) / steps;

        // Copies run from the start point toward the end, and the end point itself is not drawn;
        // e.g. a distance of 5120 for frame 75 gives copies at 0, 1/4, 2/4 and 3/4.
        for (int i = 0; i < steps; i++) {
            sheet.drawFrame(g, value, x1 + i * dx >> 8, y1 + i * dy >> 8, 0, 0, 0);
        }
    }


/**
 * Runs one game object per frame by branching on its current action id in state, and changes
 * actions only through setActionMapped. States 1, 7 and 12 are projectiles that walk toward the
 * static target point (cooldownTimer, mouseY) and resolve a hit on selectedUnit when they arrive.
 * States 28, 27, 13, 0 and 11 are pickups that freeze the player when touched. States 14 to 25 are
 * bombs and thrown objects that use attackNearby to apply their altBounds to every actor in
 * GameState.items. Many static fields here and Game's playerSprite, doorActor, difficulty and pool are
 * shared by all actors, so every projectile follows the same path. advanceState separately maps
 * each finished animation to the next action.
 */


    /**
     * Advances this actor by one frame according to its state. Most branches compare bounds with
     * GameState.playerSprite.bounds, so bounds must already be current; some branches end by calling
     * GameState.removeSprite on this actor.
     */
    private void update() {
        // Projectile states; this branch always returns and never reaches the states below.
        if (this.state == 1 || this.state == 7 || this.state == 12) {
            // 0x80 marks a projectile that has already hit something
            if ((this.flags & 0x80) == 0) {
                // A tile value of exactly 20 in the cell under the projectile also marks it spent.
                if (GameState.getTile(this.posX2 / 10, this.posY2 / 10) == 20) {
                    this.flags |= 0x80;
                }
                // The player is hit only if this projectile is ahead of the player and the
                // rectangles overlap.
                if (isAhead(GameState.playerSprite) && Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                    GameState.playerSprite.handleEvent(4, 0, 0, this);
                    this.flags |= 0x80;
                }
                // Direction and length are recomputed every update from the shared static points,
                // not from this actor's position.
                this.phase = GameState.getDirection(Actor.cooldownTimer - Actor.dragStartX, Actor.mouseY - Actor.dragStartY);
                int hypot = GameState.approxHypot(Actor.cooldownTimer - Actor.dragStartX, Actor.mouseY - Actor.dragStartY);
                // Zero length means the start and the target coincide, so there is no step to
                // take; the player's action is restored instead.
                if (hypot == 0) {
                    GameState.playerSprite.tryAction(0);
                    // Player states 159, 161, 162 and 163 all resume as 160; in any other state
                    // decideAction picks the next action.
                    if (GameState.playerSprite.state == 159 || GameState.playerSprite.state == 162 || GameState.playerSprite.state == 163 || GameState.playerSprite.state == 161) {
                        GameState.playerSprite.setActionMapped(160);
                    } else {
                        GameState.playerSprite.decideAction();
                    }
                    GameState.doorActor.setActionMapped(1);
                    GameState.doorActor.flags |= 0x80;
                } else {
                    // Moves one step of about 5120 units along the normalized vector: with dx 300,
                    // dy 400 and a hypot near 500, nextX gains 3072 and nextY gains 4096. The
                    // result is shifted right by 8 below, so the step is about 20 units of posX2.
                    int nextX = ((Actor.cooldownTimer - Actor.dragStartX) * 5120) / hypot + this.posX;
                    int nextY = ((Actor.mouseY - Actor.dragStartY) * 5120) / hypot + this.posY;
                    // the step would overshoot the target point
                    if (Math.abs(nextX - this.posX) + Math.abs(nextY - this.posY) > Math.abs(Actor.cooldownTimer - this.posX) + Math.abs(Actor.mouseY - this.posY)) {
                        // State 7 skips this block and keeps the full step, even past the target.
                        if (this.state == 1 || this.state == 12) {
                            if (Actor.selectedUnit != null) {
                                // These excluded states are the same ones attackNearby skips for
                                // kind 9, so neither path hits a kind 9 actor in them.
                                if (Actor.selectedUnit.kind == 9 && Actor.selectedUnit.state != 0 && Actor.selectedUnit.state != 73 && Actor.selectedUnit.state != 86 && Actor.selectedUnit.state != 87 && Actor.selectedUnit.state != 55 && Actor.selectedUnit.state != 32) {
                                    Actor.selectedUnit.computeBounds();
                                    // Both ends of bounds are added and shifted left by 7, which
                                    // is the centre times 256: bounds [10, 20, 30, 40] give 5120,
                                    // and 5120 >> 8 is 20, the centre x.
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.attacker = null;
                                    // GameState.bonus is reset only while the player's flags2 is at
                                    // most 1.
                                    if (GameState.playerSprite.flags2 <= 1) {
                                        GameState.bonus = 0;
                                    }
                                    // A unit in states 58, 59 or 60 is released from its carrier
                                    // without taking damage.
                                    if (Actor.selectedUnit.state == 59 || Actor.selectedUnit.state == 58 || Actor.selectedUnit.state == 60) {
                                        Actor.selectedUnit.setActionMapped(27);
                                        Actor.selectedUnit.setCarrier(null);
                                    } else {
                                        // A unit hit while ahead of the player loses
                                        // costTable[difficulty] health and plays action 8; any
                                        // other hit sets health2 to 0, so the check below always
                                        // defeats it. With 5 health and a cost of 3, two hits
                                        // leave -1 and switch it to action 23.
                                        if (Actor.selectedUnit.isAhead(GameState.playerSprite)) {
                                            Actor.selectedUnit.setActionMapped(8);
                                            Actor.selectedUnit.health2 -= Actor.costTable[GameState.difficulty];
                                        } else {
                                            Actor.selectedUnit.health2 = 0;
                                        }
                                        if (Actor.selectedUnit.health2 <= 0) {
                                            Actor.selectedUnit.setActionMapped(23);
                                        }
                                    }
                                } else if ((Actor.selectedUnit.kind == 6 && Actor.selectedUnit.state != 6 && Actor.selectedUnit.state != 12) || (Actor.selectedUnit.kind == 21 && Actor.selectedUnit.state != 14)) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    if (Actor.selectedUnit.kind == 6) {
                                        Actor.selectedUnit.setActionMapped(5);
                                    } else if (Actor.selectedUnit.kind == 21) {
                                        Actor.selectedUnit.health2 -= Actor.costTable[GameState.difficulty];
                                        // Exactly zero remaining still counts as a hit (action 10)
                                        // here, not a defeat.
                                        if (Actor.selectedUnit.health2 < 0) {
                                            Actor.selectedUnit.setActionMapped(14);
                                        } else {
                                            Actor.selectedUnit.setActionMapped(10);
                                        }
                                    }
                                } else if (Actor.selectedUnit.kind == 4 && Actor.selectedUnit.state == 55) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.selectedUnit.setActionMapped(56);
                                } else if (Actor.selectedUnit.kind == 4 && (Actor.selectedUnit.state == 39 || Actor.selectedUnit.state == 40)) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    if (Actor.selectedUnit.state == 39) {
                                        Actor.selectedUnit.setActionMapped(41);
                                        if (Actor.selectedUnit.carrier != null) {
                                            Actor.selectedUnit.carrier.setActionMapped(38);
                                        }
                                    }
                                } else if (Actor.selectedUnit.kind == 4 && Actor.selectedUnit.state == 10) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.selectedUnit.setActionMapped(11);
                                    // Walks a linkId chain of up to three actors: a kind 3 actor,
                                    // then up to two kind 4 actors, each sent to a fixed action;
                                    // the kind 3 actor's linkId is cleared after it is read.
                                    Actor scanHover = GameState.findSpriteById(Actor.selectedUnit.linkId);
                                    if (scanHover != null && scanHover.kind == 3) {
                                        scanHover.setActionMapped(10);
                                        Actor nextHover = GameState.findSpriteById(scanHover.linkId);
                                        scanHover.linkId = -1;
                                        if (nextHover != null && nextHover.kind == 4) {
                                            nextHover.setActionMapped(8);
                                            Actor lastHover = GameState.findSpriteById(nextHover.linkId);
                                            if (lastHover != null && lastHover.kind == 4) {
                                                lastHover.setActionMapped(5);
                                            }
                                        }
                                    }
                                } else if (Actor.selectedUnit.kind == 10 && Actor.selectedUnit.state == 4) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.selectedUnit.setActionMapped(5);
                                    // Positive velY, the same sign state 17 adds each frame as
                                    // gravity, with matching acceleration.
                                    Actor.selectedUnit.velY = 2560;
                                    Actor.selectedUnit.accelY = 512;
                                } else if (Actor.selectedUnit.kind == 15 && Actor.selectedUnit.state == 2) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.selectedUnit.setActionMapped(3);
                                } else if (Actor.selectedUnit.kind == 3 && Actor.selectedUnit.state == 18) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.selectedUnit.setActionMapped(19);
                                } else if (Actor.selectedUnit.kind == 3 && Actor.selectedUnit.state == 32) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    Actor.selectedUnit.setActionMapped(33);
                                    Actor.selectedUnit.velY = 2560;
                                    Actor.selectedUnit.accelY = 512;
                                } else if (Actor.selectedUnit.kind == 3 && Actor.selectedUnit.state == 30) {
                                    Actor.selectedUnit.computeBounds();
                                    nextX = (Actor.selectedUnit.bounds[0] + Actor.selectedUnit.bounds[2]) << 7;
                                    nextY = (Actor.selectedUnit.bounds[1] + Actor.selectedUnit.bounds[3]) << 7;
                                    // Only a state 12 projectile marks the area and triggers
                                    // action 36; a state 1 projectile just lands on the centre.
                                    if (this.state == 12) {
                                        Actor.selectedUnit.markArea(Actor.selectedUnit.bounds, true);
                                        Actor.selectedUnit.setActionMapped(36);
                                    }
                                }
                                // Cleared whether or not any branch matched the unit.
                                Actor.selectedUnit = null;
                            } else {
                                // With no unit selected, the projectile lands exactly on the
                                // target point.
                                nextX = Actor.cooldownTimer;
                                nextY = Actor.mouseY;
                            }
                        }
                        // Arriving always ends the door actor, whatever this projectile's state.
                        GameState.doorActor.setActionMapped(1);
                        GameState.doorActor.flags |= 0x80;
                    }
                    // The position is set directly, so any velocity left over is cleared.
                    this.posX2 = nextX >> 8;
                    this.posY2 = nextY >> 8;
                    this.velY = 0;
                    this.velX = 0;
                }
            }
            return;
        }
        // Pickup states all follow one sequence on contact with the player: load a text page (28,
        // 29 or 30) and switch Game to state 21 if it loads, set a stat, play sound 5, give the
        // player action 89, clear keys, stop the player's motion and remove this actor.
        if (this.state == 28) {
            if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                if (GameState.showMessage(0, 0, 67, -1)) {
                    GameState.setState(21);
                }
                // Only the bestScore pickups (28 and 13) set GameState.dirty.
                Actor.bestScore = Actor.angleTable[GameState.difficulty];
                GameState.dirty = true;
                GameState.playSound(5);
                GameState.playerSprite.setActionMapped(89);
                GameState.clearKeys();
                GameState.playerSprite.velX = 0;
                GameState.playerSprite.velY = 0;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.accelY = 0;
                GameState.removeSprite(this);
            }
        } else if (this.state == 27) {
            if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                if (GameState.showMessage(0, 0, 68, -1)) {
                    GameState.setState(21);
                }
                Actor.energy = Actor.rangeTable[GameState.difficulty];
                GameState.playSound(5);
                GameState.playerSprite.setActionMapped(89);
                GameState.clearKeys();
                GameState.playerSprite.velX = 0;
                GameState.playerSprite.velY = 0;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.accelY = 0;
                GameState.removeSprite(this);
            }
        } else if (this.state == 13) {
            if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                if (GameState.showMessage(0, 0, 67, -1)) {
                    GameState.setState(21);
                }
                // The same index goes to setActionFlags and to the player's tryAction: 4 here, 1
                // for state 0 and 2 for state 11.
                setActionFlags(4);
                Actor.bestScore = Actor.angleTable[GameState.difficulty];
                GameState.dirty = true;
                GameState.playerSprite.tryAction(4);
                GameState.playSound(5);
                GameState.playerSprite.setActionMapped(89);
                GameState.clearKeys();
                GameState.playerSprite.velX = 0;
                GameState.playerSprite.velY = 0;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.accelY = 0;
                GameState.removeSprite(this);
            }
        } else if (this.state == 0) {
            if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                if (GameState.showMessage(0, 0, 68, -1)) {
                    GameState.setState(21);
                }
                setActionFlags(1);
                Actor.energy = Actor.rangeTable[GameState.difficulty];
                GameState.playerSprite.tryAction(1);
                GameState.playSound(5);
                GameState.playerSprite.setActionMapped(89);
                GameState.clearKeys();
                GameState.playerSprite.velX = 0;
                GameState.playerSprite.velY = 0;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.accelY = 0;
                GameState.removeSprite(this);
            }
        } else if (this.state == 11) {
            if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds)) {
                if (GameState.showMessage(0, 0, 69, -1)) {
                    GameState.setState(21);
                }
                setActionFlags(2);
                GameState.playerSprite.tryAction(2);
                GameState.playSound(5);
                GameState.playerSprite.setActionMapped(89);
                GameState.clearKeys();
                GameState.playerSprite.velX = 0;
                GameState.playerSprite.velY = 0;
                GameState.playerSprite.accelX = 0;
                GameState.playerSprite.accelY = 0;
                GameState.removeSprite(this);
            }
        } else {
            switch (this.state) {
                // Waits for its animation to end, then makes one attack pass and becomes state 15.
                case 14:
                    if (isAnimationDone()) {
                        computeBounds();
                        attackNearby();
                        setActionMapped(15);
                        return;
                    }
                    return;
                case 15:
                    // Attacks and can spin out the player through altBounds on every update until
                    // its animation ends.
                    computeBounds();
                    attackNearby();
                    if (Actor.rectsOverlap(this.altBounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                    }
                    if (isAnimationDone()) {
                        GameState.removeSprite(this);
                        return;
                    }
                    return;
                case 16:
                    // Acceleration opposes the facing, and the clamp below stops velX at zero
                    // rather than letting it reverse. A successful attack freezes the object and
                    // starts action 15.
                    this.accelX = this.facingLeft ? 56 : -56;
                    this.accelY = 341;
                    if (attackNearby()) {
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        setActionMapped(15);
                    }
                    if (this.facingLeft) {
                        if (this.velX > 0) {
                            this.velX = 0;
                        }
                    } else if (this.velX < 0) {
                        this.velX = 0;
                    }
                    if (this.velX != 0 && this.bounds != null) {
                        int i = 0;
                        int topY = this.bounds[1];
                        int bottomY = this.bounds[3];
                        // tile column just ahead of the moving edge
                        int horizX = (this.facingLeft ? this.bounds[0] : this.bounds[2]) / 10 + (this.facingLeft ? -1 : 1);
                        int sy = topY / 10;
                        while (true) {
                            if (sy <= bottomY / 10) {
                                if (GameState.getTile(horizX, sy) >= 12) {
                                    i = 1;
                                    break;
                                }
                                sy++;
                            } else {
                                break;
                            }
                        }
                        if (i != 0) {
                            if (this.facingLeft) {
                                // Snaps to the nearest tile edge on the wall side (47 becomes 40
                                // facing left, 50 facing right), then turns around and bounces at
                                // half speed: 600 becomes -300.
                                this.posX2 = (this.posX2 / 10) * 10;
                            } else {
                                this.posX2 = ((this.posX2 / 10) + 1) * 10;
                            }
                            this.facingLeft = !this.facingLeft;
                            this.velX = (-this.velX) / 2;
                        }
                    }
                    // The floor is checked only while falling or still. Faster than 1365 it
                    // bounces at half speed; slower, it settles, and if its approximate total
                    // speed is under 682 it stops and starts action 15.
                    if (this.velY >= 0 && GameState.getTile(this.posX2 / 10, this.posY2 / 10) >= 12) {
                        if (this.velY <= 1365) {
                            if (GameState.approxHypot(this.velX, this.velY) < 682) {
                                this.accelY = 0;
                                this.accelX = 0;
                                this.velY = 0;
                                this.velX = 0;
                                setActionMapped(15);
                                return;
                            }
                            this.velY = 0;
                            return;
                        }
                        this.velY = (-this.velY) / 2;
                        return;
                    }
                    return;
                case 17:
                    // A successful attack consumes the object at once.
                    if (attackNearby()) {
                        GameState.removeSprite(this);
                        return;
                    }
                    // The player can grab it only when the rectangles overlap, the player is ahead
                    // of it and active or activeController is set; the key mask must be pressed on
                    // this very frame.
                    if (Actor.rectsOverlap(this.bounds, GameState.playerSprite.bounds) && GameState.playerSprite.isAhead(this) && (Actor.active || Actor.activeController != null)) {
                        if (GameState.isPressedThisFrame(65568)) {
                            GameState.playerSprite.setActionMapped(210);
                        }
                    }
                    if (Actor.rectsOverlap(this.altBounds, GameState.playerSprite.altBounds)) {
                        if (GameState.playerSprite.state == 210) {
                            // Relaunches only when the object is still or moving toward the
                            // player, because the product of velX and the offset is then at most
                            // 0. It is placed at the centre of the player's altBounds and thrown
                            // ±3840 by facing, with an upward velY of -1280.
                            if (this.velX * (this.posX2 - GameState.playerSprite.posX2) <= 0) {
                                this.posX2 = (GameState.playerSprite.altBounds[0] + GameState.playerSprite.altBounds[2]) / 2;
                                this.posY2 = (GameState.playerSprite.altBounds[1] + GameState.playerSprite.altBounds[3]) / 2;
                                this.velX = GameState.playerSprite.facingLeft ? -3840 : 3840;
                                this.velY = -1280;
                            }
                        } else {
                            // Touching the player's hit area in any other state stops it and
                            // starts action 18.
                            this.velX = 0;
                            setActionMapped(18);
                        }
                    } else if (Actor.rectsOverlap(this.altBounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                    }
                    // Gravity of 256 per update; on a tile of 20 or more it lands, and posY2 snaps
                    // down to a multiple of 10, for example 57 becomes 50.
                    this.velY += 256;
                    if (GameState.getTile(this.posX2 / 10, this.posY2 / 10) >= 20) {
                        this.velX = 0;
                        this.velY = 0;
                        this.posY2 = (this.posY2 / 10) * 10;
                        setActionMapped(19);
                        return;
                    }
                    return;
                case 18:
                    // Keeps falling faster by 1280 per update until its animation ends.
                    this.velY += 1280;
                    this.velX = 0;
                    if (isAnimationDone()) {
                        GameState.removeSprite(this);
                        return;
                    }
                    return;
                case 19:
                    if (isAnimationDone()) {
                        GameState.removeSprite(this);
                        return;
                    }
                    return;
                case 20:
                case 21:
                default:
                    return;
                case 22:
                case 23:
                    if (this.bounds == null) {
                        GameState.removeSprite(this);
                        return;
                    }
                    // Touching the player spins the player out and consumes this actor in both
                    // states.
                    if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                        GameState.removeSprite(this);
                        return;
                    }
                    // State 22 stops and becomes 25 when the tile at its bottom-right corner is 20
                    // and its bottom is below the player's top.
                    if (this.state == 22 && GameState.getTile(this.bounds[2] / 10, this.bounds[3] / 10) == 20 && this.bounds[3] > GameState.playerSprite.bounds[1]) {
                        setActionMapped(25);
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        return;
                    }
                    // State 23 lasts only while collidesWithPlayer holds.
                    if (this.state == 23 && !collidesWithPlayer()) {
                        GameState.removeSprite(this);
                        return;
                    }
                    return;
                case 24:
                    if (Actor.rectsOverlap(GameState.playerSprite.bounds, this.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                    }
                    // Unlike 22, it can hit the player repeatedly and is removed rather than
                    // changed when it reaches the tile condition.
                    if (GameState.getTile(this.bounds[2] / 10, this.bounds[3] / 10) == 20 && this.bounds[3] > GameState.playerSprite.bounds[1]) {
                        GameState.removeSprite(this);
                        return;
                    }
                    return;
                case 25:
                    if (isAnimationDone()) {
                        GameState.removeSprite(this);
                        return;
                    }
                    return;
            }
        }
    }

    // Applies this actor's hit area to every overlapping actor; returns whether anything reacted.
    private boolean attackNearby() {
        boolean found = false;
        // Scans the pool from 0 to GameState.poolCount; the per-kind tests are separate checks on each
        // overlapping actor.
        for (int i = 0; i < GameState.poolCount; i++) {
            Actor a;
            if ((a = GameState.items[i]) != null && a.bounds != null && this.altBounds != null && Actor.rectsOverlap(a.bounds, this.altBounds)) {
                // Kind 4 steps forward one action per hit: 32 to 33, 33 to 34, 34 to 35, 30 to 31
                // and 68 to 69; any other state leaves found as it was.
                if (a.kind == 4) {
                    boolean foundBefore = found;
                    found = true;
                    if (a.state == 32) {
                        a.setActionMapped(33);
                    } else if (a.state == 33) {
                        a.setActionMapped(34);
                    } else if (a.state == 34) {
                        a.setActionMapped(35);
                        // Reaching 35 also zeroes the Game counter chosen by the linked kind 22
                        // actor's linkId (10 to 13) and removes that actor.
                        if (a.linkId != -1) {
                            Actor build = GameState.findSpriteById(a.linkId);
                            if (build != null && build.kind == 22) {
                                if (build.linkId == 10) {
                                    GameState.leftBound = 0;
                                }
                                if (build.linkId == 11) {
                                    GameState.rightBound = 0;
                                }
                                if (build.linkId == 12) {
                                    GameState.boundTop = 0;
                                }
                                if (build.linkId == 13) {
                                    GameState.boundBottom = 0;
                                }
                                GameState.removeSprite(build);
                            }
                        }
                    } else if (a.state == 30) {
                        a.setActionMapped(31);
                    } else if (a.state == 68) {
                        a.setActionMapped(69);
                    } else {
                        found = foundBefore;
                    }
                }
                if (a.kind == 15 && a.state == 2) {
                    a.setActionMapped(3);
                    found = true;
                }
                if (a.kind == 3) {
                    if (a.state == 30) {
                        a.computeBounds();
                        a.markArea(a.bounds, true);
                        a.setActionMapped(31);
                        found = true;
                    }
                    if (a.state == 18) {
                        a.setActionMapped(19);
                        found = true;
                    }
                }
                // A kind 9 actor with maxHealth 1 goes to action 55 with linkId 20; carried states
                // go to 62 and are released; any other state goes to 32. Its health always ends at
                // 0.
                if (a.kind == 9 && a.state != 0 && a.state != 73 && a.state != 86 && a.state != 87 && a.state != 55 && a.state != 32) {
                    if (a.maxHealth == 1) {
                        a.setActionMapped(55);
                        a.linkId = 20;
                    } else if (a.state == 58 || a.state == 59 || a.state == 60 || a.state == 62 || a.state == 27) {
                        a.setActionMapped(62);
                        a.setCarrier(null);
                    } else {
                        a.setActionMapped(32);
                    }
                    a.health2 = 0;
                    found = true;
                }
                if (a.kind == 6 && a.state != 11 && a.state != 12 && a.state != 6) {
                    a.setActionMapped(11);
                    found = true;
                }
                // Only a state 16 attacker damages kinds 16 and 21. A kind 16 actor with baseY 0
                // is immune in its state 16, and one with baseY 1 is immune in its state 27.
                if (this.state == 16 && ((a.kind == 16 && ((a.baseY == 0 && a.state != 16) || (a.baseY == 1 && a.state != 27))) || (a.kind == 21 && a.state != 14))) {
                    a.health2 -= costTable[GameState.difficulty];
                    if (a.health2 > 0) {
                        if (a.kind == 16) {
                            if (a.baseY == 0) {
                                a.setActionMapped(3);
                            } else if (a.maxHealth - a.health2 > (costTable[GameState.difficulty] << 2)) {
                                a.facingLeft = !a.facingLeft;
                                a.setActionMapped(25);
                            } else if (a.state != 25) {
                                a.setActionMapped(26);
                            }
                        } else if (a.kind == 21) {
                            a.setActionMapped(10);
                        }
                    } else if (a.kind == 16) {
                        if (a.baseY == 0) {
                            a.setActionMapped(16);
                        } else {
                            a.setActionMapped(27);
                        }
                    } else if (a.kind == 21) {
                        a.setActionMapped(14);
                    }
                    // Sound 31 plays once for every damaging hit.
                    GameState.playSound(31);
                    found = true;
                }
            }
        }
        return found;
    }

    public static void setFlag(int index) {
        Actor.flagBits |= 1 << index;
    }

    /**
     * Picks the follow-up action from state: 1, 2, 3, 4, 9 and 11 return to 0 once their animation
     * ends, 8 moves on to 9, 7 goes straight to 8, and 0, 5, 6 and 10 set their own id again on
     * every call.
     */
    private void advanceState() {
        switch (state) {
            case 0:
                setActionMapped(0);
                return;
            case 1:
                if (isAnimationDone()) {
                    setActionMapped(0);
                    return;
                }
                return;
            case 2:
                if (isAnimationDone()) {
                    setActionMapped(0);
                    return;
                }
                return;
            case 3:
                if (isAnimationDone()) {
                    setActionMapped(0);
                    return;
                }
                return;
            case 4:
                if (isAnimationDone()) {
                    setActionMapped(0);
                    return;
                }
                return;
            case 5:
                setActionMapped(5);
                return;
            case 6:
                setActionMapped(6);
                return;
            case 7:
                setActionMapped(8);
                return;
            case 8:
                if (isAnimationDone()) {
                    setActionMapped(9);
                    return;
                }
                return;
            case 9:
                if (isAnimationDone()) {
                    setActionMapped(0);
                    return;
                }
                return;
            case 10:
                setActionMapped(10);
                return;
            case 11:
                if (isAnimationDone()) {
                    setActionMapped(0);
                    return;
                }
                return;
            default:
                return;
        }
    }


/*
 * Actor drives one game entity per call of runFrame. That method first folds any pixel position
 * written by other code back into the 8.8 fixed-point position, then integrates velocity and a
 * one-frame acceleration. It then dispatches on kind: kinds 2, 5, 7, 9 and 10 are handled inline
 * and the other kinds are delegated to helper methods. The inline kind-9 handler is a state
 * machine that sets the permission flags finished, canBeThrown, canBeHit, canDealContact and
 * checkCounter, and then resolves them against GameState.playerSprite in a fixed order. Static fields
 * such as blockHeld, engaged, attacker, actionMask and chargeTime are shared by every actor and
 * the player.
 */

    private static boolean holdFlag;
    private static boolean releaseFlag;
    private static boolean resetFlag;
    private static boolean sprintFlag;
    private static boolean wakeFlag;
    private static boolean stopFlag;

    /**
     * Runs one frame for this actor: integrates movement, dispatches on kind to its behaviour,
     * then refreshes the bounds if they are marked dirty and mirrors facingLeft into bit 0 of
     * flags.
     */
    public final void runFrame() {
        // carry pixel positions set elsewhere over into the fixed-point (8.8) position
        this.posX = (this.posX + (this.posX2 - (this.posX >> 8) << 8));
        // Example: if posX2 was set to 120 while posX >> 8 is still 100, then 20 << 8 is added, so
        // the fixed-point position jumps to the new pixel and keeps its fraction.
        this.posY = (this.posY + (this.posY2 - (this.posY >> 8) << 8));
        // Position uses the velocity from before this frame's acceleration is applied, so an
        // impulse written into accelX or accelY moves the actor starting the next frame.
        this.posX += this.velX;
        this.posY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        // Clearing the acceleration after one use turns it into a one-frame impulse. Kind-9 state
        // 27 therefore rewrites accelY every frame.
        this.accelY = 0;
        this.accelX = 0;
        // The pixel copies are refreshed here, so every tile and overlap test below sees the
        // position after movement.
        this.posX2 = this.posX >> 8;
        this.posY2 = this.posY >> 8;
        dispatch:
        switch (this.kind) {
            case 0:
                updatePlayer();
                break;
            case 2: {
                Actor self = this;
                // Kind 2 is a checkpoint. Touching it writes the run's progress into GameState.saveData
                // at fixed offsets and then removes the checkpoint, so it fires only once.
                if (rectsOverlap(self.bounds, GameState.playerSprite.bounds)) {
                    GameState.cursorY = GameState.bombCount;
                    // The level stored at offset 14 only ever rises. If 3 is stored and the
                    // current level is 5, then 5 is written; if 6 is stored, it stays 6.
                    if (GameState.readByte(GameState.saveData, 62) < GameState.level) {
                        GameState.writeByte(GameState.saveData, 62, GameState.level);
                    }
                    // The checkpoint's own damage value and pixel position are saved together with
                    // the player's facing (1 for left) and both action masks.
                    GameState.writeShort(GameState.saveData, 63, (short) self.damage);
                    GameState.writeByte(GameState.saveData, 14, 1);
                    GameState.debugMode = false;
                    GameState.writeShort(GameState.saveData, 17, (short) self.posX2);
                    GameState.writeShort(GameState.saveData, 19, (short) self.posY2);
                    GameState.writeShort(GameState.saveData, 21, (short) (GameState.playerSprite.facingLeft ? 1 : 0));
                    GameState.writeShort(GameState.saveData, 65, (short) allowedMask);
                    GameState.writeShort(GameState.saveData, 67, (short) actionMask);
                    GameState.writeShort(GameState.saveData, 28, (short) GameState.stats[0]);
                    GameState.writeShort(GameState.saveData, 69, (short) GameState.stats[3]);
                    // stats[2] is saved divided by 1000, so 45600 is stored as 45.
                    GameState.writeShort(GameState.saveData, 30, (short) (GameState.stats[2] / 1000));
                    GameState.writeShort(GameState.saveData, 71, (short) GameState.stats[4]);
                    GameState.writeShort(GameState.saveData, 73, (short) GameState.barMax);
                    GameState.writeShort(GameState.saveData, 75, (short) GameState.ammo);
                    GameState.writeShort(GameState.saveData, 77, (short) GameState.ammoCount);
                    // The checkpoint is removed before the actor list is saved, so it does not
                    // save itself through saveSprite.
                    GameState.removeSprite(self);
                    GameState.bannerTimer = 0;
                    // Every live actor with a save slot (health is not -1) is saved into that slot.
                    // Empty slots are skipped.
                    for (int objectIndex = 0; objectIndex < GameState.objectCount; objectIndex++) {
                        if (GameState.objects[objectIndex] != null && GameState.objects[objectIndex].health != -1) {
                            GameState.saveObjectState(GameState.objects[objectIndex], GameState.objects[objectIndex].health);
                        }
                    }
                    // Saving uses a stride of 14 bytes per save slot. Only the first byte of
                    // each record is marked -1, and only for slots whose object removeSprite
                    // flagged -1, so slot 3 writes objectStates[42] and a restart skips it.
                    for (int i6 = 0; i6 < GameState.maxObjects; i6++) {
                        if (GameState.objectFlags[i6] == -1) {
                            GameState.objectStates[i6 * 14] = -1;
                        }
                    }
                }
                break;
            }
            case 3:
                updateState();
                break;
            case 4:
                updateState2();
                break;
            case 5: {
                Actor self = this;
                switch (this.state) {
                    case 4:
                        // While the player is not in state 40 and counts[1] is positive, the
                        // trigger waits for contact. Otherwise it waits for the player's animation
                        // to end and then calls GameState.setState(12).
                        if (GameState.playerSprite.state != 40 && ammo[1] > 0) {
                            if (rectsOverlap(GameState.playerSprite.bounds, self.bounds)) {
                                // A role of -1 changes the game state but leaves the trigger in
                                // place. Any other role shows its message and removes the trigger.
                                if (self.role == -1) {
                                    if (GameState.playerSprite.state != 40 && ammo[1] > 0) {
                                        GameState.setState(15);
                                    }
                                } else {
                                    GameState.showMessage(0, 1 + GameState.level, self.role, -1);
                                    GameState.removeSprite(self);
                                }
                            }
                            break;
                        }
                        if (GameState.playerSprite.isAnimationDone()) {
                            GameState.setState(12);
                        }
                        break;
                    case 8:
                        // A facing trigger fires only while the player overlaps it and one of
                        // these holds: active is true, activeController is set, or the player is
                        // in state 29 or 44.
                        if (rectsOverlap(GameState.playerSprite.bounds, self.bounds) && (active || activeController != null
                                || GameState.playerSprite.state == 29 || GameState.playerSprite.state == 44)) {
                            // The player's bit 0 is updated together with facingLeft, because the
                            // player's own runFrame may not run again before drawing.
                            GameState.playerSprite.facingLeft = self.facingLeft;
                            if (self.facingLeft) {
                                GameState.playerSprite.flags |= 1;
                            } else {
                                GameState.playerSprite.flags &= ~1;
                            }
                            GameState.showMessage(0, 1 + GameState.level, self.role, -1);
                            GameState.removeSprite(self);
                        }
                        break;
                    // State 10 hands control straight to game state 12 without any overlap test.
                    case 10:
                        GameState.setState(12);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7: {
                // Kind 7 is a short-lived hazard. It refreshes its box and damages the player with
                // hit type 4 only while in state 10, and it removes itself when its animation ends
                // in any state.
                if (this.state == 10) {
                    computeBounds();
                    if (rectsOverlap(bounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.handleEvent(4, 0, 0, this);
                    }
                }
                if (isAnimationDone()) {
                    GameState.removeSprite(this);
                }
                break;
            }
            case 8:
                updateInteraction();
                break;
            case 9: {
                Actor self = this;
                // Bounds are refreshed before the state logic, because almost every branch below
                // tests bounds or altBounds.
                computeBounds();
                switch (self.kind) {
                    case 9: {
                        // Horizontal speed defaults to zero each frame, and only states that move
                        // set it again.
                        self.velX = 0;
                        // These flags are set by the state switch and consumed after it, in this
                        // order: trap and ground checks, finished, counter, throw, hit, contact,
                        // then engagement. A state that leaves with 'break dispatch' skips all of
                        // them.
                        boolean finished = false;
                        boolean canDealContact = true;
                        boolean checkCounter = false;
                        boolean canBeHit = false;
                        boolean canBeThrown = false;
                        // When isAhead(player) is false, the actor starts the frame open to being
                        // thrown and hit. Individual states may then widen or narrow that.
                        if (!self.isAhead(GameState.playerSprite)) {
                            canBeThrown = true;
                            canBeHit = true;
                        }
                        // chosenAction is recomputed every frame. The patrol, edge and engagement
                        // checks compare it with 6 and 0.
                        self.chosenAction = self.chooseAction();
                        switch (self.state) {
                            // Idle or finished: the actor drops its target, stops, sets flags2 to
                            // 2, and marks bit 0x80 once the animation completes. Kind-10
                            // deflection checks that bit on the thrown actor.
                            case 0:
                            case 87:
                                if (self.target != null) {
                                    self.target = null;
                                }
                                self.velX = 0;
                                self.velY = 0;
                                self.flags2 = 2;
                                if (self.isAnimationDone()) {
                                    self.flags |= 0x80;
                                }
                                // Leaving the whole kind switch means an idle actor never takes
                                // damage, deals contact or pushes the player.
                                break dispatch;
                            // States 1 and 28 slide at 1365 in the direction given by facingLeft
                            // until the animation ends, and then hand over to falling state 27.
                            case 1:
                            case 28:
                                if (self.flags2 == 0) {
                                    self.facingLeft = GameState.playerSprite.posX2 - self.posX2 > 0;
                                }
                                if (self.state == 28) {
                                    self.velX = self.facingLeft ? 1365 : -1365;
                                } else {
                                    self.velX = self.facingLeft ? 1365 : -1365;
                                }
                                if (self.isAnimationDone()) {
                                    self.setActionMapped(27);
                                }
                                break dispatch;
                            // State 35 marks the actor armed and falls through into the shared
                            // patrol code. Because of this, the 33/35/40/43 variants are chosen
                            // from this point on.
                            case 35:
                                self.armed = true;
                            case 2:
                            case 3:
                            case 33:
                                self.flags2 = 0;
                                // Entering state 3 or 35 restarts the walk at speed 341 and sets a
                                // 20-frame turn delay. These states are re-entered when a turn
                                // completes.
                                if (self.state == 3 || self.state == 35) {
                                    self.charging = true;
                                    self.velX = self.facingLeft ? -341 : 341;
                                    self.delay = 20;
                                }
                                if (self.charging || self.armed) {
                                    int wanderRange = self.angle;
                                    int forwardRange = self.angleStep;
                                    // The tile column just ahead of the actor: posX2 = 57 facing
                                    // right checks column 6.
                                    int tileX = self.posX2 / 10 + (self.facingLeft ? -1 : 1);
                                    // a wall up to three tiles high in front blocks the patrol
                                    boolean wallHit = false;
                                    for (int dy = 1; dy <= 3; dy++) {
                                        if (GameState.getTile(tileX, self.posY2 / 10 - dy) >= 12) {
                                            wallHit = true;
                                            break;
                                        }
                                    }
                                    // The patrol turns when it meets a wall, when isWallAhead() is
                                    // false, or when it strays past its range from the anchor.
                                    // Example: linkId 200, posX2 140 facing left, angle 5 gives
                                    // (140 - 200) / 10 = -6, which is below -5, so it turns.
                                    if (wallHit || !self.isWallAhead()
                                            || (self.posX2 - self.linkId) / 10 < -wanderRange && self.facingLeft
                                            || (self.posX2 - self.linkId) / 10 > forwardRange && !self.facingLeft) {
                                        // While blocked, the actor stands in state 2/33 and counts
                                        // delay down. Only when delay reaches 0 does it re-enter
                                        // 3/35 and flip facing, which gives a pause of about 20
                                        // frames at each end.
                                        self.setActionMapped(self.armed ? 33 : 2);
                                        if (self.delay > 0) {
                                            self.delay--;
                                        } else {
                                            self.delay = 20;
                                            self.setActionMapped(self.armed ? 35 : 3);
                                            self.facingLeft = !self.facingLeft;
                                        }
                                    }
                                }
                                // A patrolling actor can always be thrown, whatever the isAhead
                                // check above decided.
                                canBeThrown = true;
                                // With chosenAction 6, and the player in one of these states with
                                // its feet above the actor's vertical middle (top 100 and bottom
                                // 140 give 120), the player is standing on the actor. A role-0
                                // actor then pins the player's x to its edge, and contact damage
                                // is switched off.
                                if (self.chosenAction == 6 && (GameState.playerSprite.state == 24 || GameState.playerSprite.state == 22
                                        || GameState.playerSprite.state == 36 || GameState.playerSprite.state == 34)
                                        && GameState.playerSprite.bounds[3] < self.bounds[1] + self.bounds[3] >> 1) {
                                    if (self.role == 0) {
                                        if (GameState.playerSprite.facingLeft) {
                                            GameState.playerSprite.posX2 = self.bounds[2];
                                        } else {
                                            GameState.playerSprite.posX2 = self.bounds[0];
                                        }
                                    }
                                    canDealContact = false;
                                }
                                // Engagement and side-car spawning are skipped while both
                                // blockHeld and engaged are true.
                                if (!blockHeld || !engaged) {
                                    // flags2 becomes 1 when the actor is already in state 26, or
                                    // engages the player (unless jumpHeld is set), or engages
                                    // GameState.exitActor while that actor is in state 6 or 12.
                                    if (self.state == 26 || !self.jumpHeld && self.tryEngage(GameState.playerSprite)
                                            || GameState.exitActor != null && (GameState.exitActor.state == 6
                                            || GameState.exitActor.state == 12) && self.tryEngage(GameState.exitActor)) {
                                        self.flags2 = 1;
                                    }
                                    // Side-car 4 spawns only when the player is behind, within 26
                                    // units horizontally and 10 vertically, facing the same way,
                                    // with the HUD hidden and the block/engage pair not both set.
                                    // In every other case the actor stops moving.
                                    if (!self.isAhead(GameState.playerSprite) && Math.abs(self.posX2 - GameState.playerSprite.posX2) < 26
                                            && Math.abs(self.posY2 - GameState.playerSprite.posY2) < 10
                                            && GameState.playerSprite.facingLeft == self.facingLeft
                                            && (!blockHeld || !engaged) && !GameState.hudVisible) {
                                        self.spawnSideCar(4, 45);
                                    } else {
                                        self.releaseTarget();
                                    }
                                }
                                break;
                            // Chase states: 24 walks at 341, and 4 and 34 run at 1365. Touching
                            // the player sets delay to 3 and starts an attack; otherwise
                            // updateChase steers.
                            case 4:
                            case 24:
                            case 34:
                                self.moveAndCollide(true);
                                canBeHit = true;
                                canBeThrown = false;
                                checkCounter = true;
                                // State 24 is the only slow chase. States 4 and 34 both run fast.
                                if (self.state != 4 && self.state != 34) {
                                    self.velX = self.facingLeft ? -341 : 341;
                                } else {
                                    self.velX = self.facingLeft ? -1365 : 1365;
                                }
                                // A plain break is used here so that the hit, throw and counter
                                // resolution below still runs on the frame the attack starts.
                                if (rectsOverlap(GameState.playerSprite.bounds, self.bounds)) {
                                    self.delay = 3;
                                    self.setActionMapped(self.armed ? 40 : 10);
                                    break;
                                }
                                self.updateChase();
                                break;
                            // Attack-windup states 6 and 41 are abandoned when the player blocks
                            // while engaged, or moves more than 70 units away. The actor then
                            // returns to patrol with stateTimer reset.
                            case 6:
                            case 41:
                                if (blockHeld && engaged || Math.abs(self.posX2 - GameState.playerSprite.posX2) > 70) {
                                    canBeThrown = true;
                                    GameState.idleFrames = 0;
                                    self.setActionMapped(self.armed ? 35 : 3);
                                    break;
                                }
                                // The actor claims the shared attacker slot every frame it stays
                                // in this windup.
                                attacker = self;
                                canBeHit = true;
                                checkCounter = true;
                                if (self.isAnimationDone()) {
                                    self.delay = 0;
                                    self.updateChase();
                                }
                                break;
                            // Hurt state 8. The actor slides back at 170 only while the tile row
                            // just above its feet is non-blocking at both edges. Tile values of 12
                            // and above are treated as blocking throughout this method.
                            case 8:
                                // When flashing is set, a hit on this actor also clears
                                // pausedFlag, moves the game to state 13 and zeroes
                                // chargeTime.
                                if (flashing) {
                                    pausedFlag = false;
                                    GameState.setState(13);
                                    chargeTime = 0;
                                }
                                self.flags2 = 1;
                                if (GameState.getTile(self.bounds[0] / 10, self.bounds[3] / 10 - 1) < 12
                                        && GameState.getTile(self.bounds[2] / 10, self.bounds[3] / 10 - 1) < 12) {
                                    self.velX = self.facingLeft ? 170 : -170;
                                }
                                if (self.isAnimationDone()) {
                                    self.target = null;
                                    self.setActionMapped(self.armed ? 40 : 10);
                                }
                                break;
                            // States 9 and 13 hold only while tile 20 is directly to the right.
                            // Otherwise state 9 returns to attack and state 13 goes to 14.
                            case 9:
                            case 13:
                                if (GameState.getTile(self.posX2 / 10 + 1, self.posY2 / 10) != 20) {
                                    if (self.state == 9) {
                                        self.setActionMapped(self.armed ? 40 : 10);
                                        break dispatch;
                                    }
                                    self.setActionMapped(14);
                                    break dispatch;
                                }
                                canBeHit = true;
                                // The first time the player comes within 53 units with phase at
                                // least 6, latch 1 plays text 51 only once. Side-car 13 is then
                                // spawned, which takes this branch only while target is still
                                // null.
                                if (self.target == null && Math.abs(self.posX2 - GameState.playerSprite.posX2) < 53 && self.phase >= 6) {
                                    if (GameState.isReleaseClear(1)) {
                                        GameState.setReleaseFlag(1);
                                        if (GameState.showMessage(0, 0, 51, -1)) {
                                            GameState.setState(21);
                                        }
                                    }
                                    self.spawnSideCar(13, 57);
                                }
                                // The grab needs the actor's target set, the player within 53
                                // units, not in state 48, 49 or 36, holding keys 33024, and
                                // actionMask at 0.
                                if (self.target != null && Math.abs(self.posX2 - GameState.playerSprite.posX2) < 53
                                        && GameState.playerSprite.state != 48 && GameState.playerSprite.state != 49
                                        && GameState.playerSprite.state != 36 && GameState.isHeld(33024) && actionMask == 0) {
                                    // The player is turned to face the actor before being launched
                                    // at 1706, which is about 6.7 pixels per frame, toward it.
                                    if (!GameState.playerSprite.isAhead(self)) {
                                        GameState.playerSprite.facingLeft = !GameState.playerSprite.facingLeft;
                                    }
                                    GameState.playerSprite.velX = GameState.playerSprite.facingLeft ? -1706 : 1706;
                                    self.releaseTarget();
                                    self.spawnSideCar(14, 45);
                                    GameState.playerSprite.setActionMapped(self.mode == 0 ? 99 : 100);
                                    self.setActionMapped(self.mode == 0 ? 11 : 12);
                                    break dispatch;
                                }
                                if (self.isAnimationDone()) {
                                    self.spawnSideCar(15, 45);
                                    if (self.state == 9) {
                                        self.setActionMapped(self.armed ? 40 : 10);
                                        break;
                                    }
                                    self.setActionMapped(14);
                                }
                                break;
                            // Attack states 10 and 40 hold the actor still while its strike plays.
                            case 10:
                            case 40:
                                self.velX = 0;
                                // A blocking player who is engaged and in a combo state cancels
                                // the attack. The HUD flag switches which numbering of the
                                // player's states is checked.
                                if (combo && blockHeld && engaged
                                        && (GameState.playerSprite.state == (GameState.hudVisible ? 234 : 119)
                                        || GameState.playerSprite.state == (GameState.hudVisible ? 233 : 30)
                                        || GameState.playerSprite.state == (GameState.hudVisible ? 229 : 69))) {
                                    canBeThrown = true;
                                    GameState.idleFrames = 0;
                                    self.setActionMapped(self.armed ? 35 : 3);
                                    break;
                                }
                                // A vertical gap of more than 30 units between the feet also
                                // cancels the attack. The code then falls through into the 14/51
                                // body on the same frame.
                                if (Math.abs(self.bounds[3] - GameState.playerSprite.bounds[3]) > 30) {
                                    GameState.idleFrames = 0;
                                    self.setActionMapped(self.armed ? 35 : 3);
                                }
                            // States 14 and 51 are the strike recovery. A role-2 guard has its own
                            // logic here and always leaves the kind switch.
                            case 14:
                            case 51: {
                                if (self.role == 2) {
                                    // An overlapping player is pushed out by a quarter of the
                                    // guard's width to whichever side they are on. For bounds 100
                                    // to 140 the quarter is 10, so the player lands at 90 or 150,
                                    // and held keys are cleared.
                                    if (rectsOverlap(GameState.playerSprite.bounds, self.bounds)) {
                                        if (GameState.playerSprite.posX2 <= self.posX2) {
                                            GameState.playerSprite.posX2 = self.bounds[0] - (self.bounds[2] - self.bounds[0] >> 2);
                                        } else {
                                            GameState.playerSprite.posX2 = self.bounds[2] + (self.bounds[2] - self.bounds[0] >> 2);
                                        }
                                        GameState.clearKeys();
                                    }
                                    // The guard's attack box hits the player with hit type 4 using
                                    // attackPower. A player in state 62 whose attack box reaches
                                    // the guard sends it to state 48, where it is removed.
                                    if (rectsOverlap(GameState.playerSprite.bounds, self.altBounds)) {
                                        GameState.playerSprite.handleEvent(4, self.attackPower, 0, self);
                                        break dispatch;
                                    }
                                    if (rectsOverlap(self.bounds, GameState.playerSprite.altBounds) && GameState.playerSprite.state == 62) {
                                        self.setActionMapped(48);
                                        break dispatch;
                                    }
                                    // Sighting range is angle × 10 units behind and angleStep × 10
                                    // ahead, within 20 units vertically, and is ignored while the
                                    // player is in state 135. With angle 4, a player up to 39
                                    // units to the left turns the guard.
                                    if (self.isAhead(GameState.playerSprite) && GameState.playerSprite.state != 135
                                            && Math.abs(self.posY2 - GameState.playerSprite.posY2) < 20
                                            && (self.posX2 >= GameState.playerSprite.posX2 && self.posX2 - self.angle * 10 < GameState.playerSprite.posX2
                                            || self.posX2 <= GameState.playerSprite.posX2 && self.posX2 + self.angleStep * 10 > GameState.playerSprite.posX2)) {
                                        if (self.posX2 < GameState.playerSprite.posX2) {
                                            self.facingLeft = false;
                                            break dispatch;
                                        }
                                        self.facingLeft = true;
                                        break dispatch;
                                    }
                                    // When the strike animation ends with no target in sight, the
                                    // guard enters state 49 to scan.
                                    if (self.isAnimationDone()) {
                                        self.setActionMapped(49);
                                    }
                                    break dispatch;
                                }
                                // A normal actor in recovery can be hit, countered and can deal
                                // contact, but cannot be thrown. When the animation ends it stops
                                // and enters 25/43 with a 20-frame delay.
                                canDealContact = true;
                                canBeHit = true;
                                canBeThrown = false;
                                checkCounter = true;
                                boolean bLeft = self.facingLeft;
                                self.velX = 0;
                                if (self.isAnimationDone()) {
                                    self.releaseTarget();
                                    self.setActionMapped(self.armed ? 43 : 25);
                                    self.delay = 20;
                                }
                                break;
                            }
                            // States 11 and 12 hold the grabbed player. From phase 6 on, the
                            // player is pinned to the actor's pixel position each frame.
                            case 11:
                            case 12:
                                self.moveAndCollide(true);
                                if (self.phase >= 6) {
                                    self.releaseTarget();
                                    GameState.playerSprite.posX2 = self.posX2;
                                    GameState.playerSprite.posY2 = self.posY2;
                                    self.moveAndCollide(true);
                                    // The shared drag counters move the actor and the player
                                    // together by 10 units, and the camera is kept 64 units left
                                    // of the player.
                                    if (leftCode == 20) {
                                        GameState.playerSprite.posX2 = self.posX2 += 10;
                                    } else if (rightCode == 20) {
                                        GameState.playerSprite.posX2 = self.posX2 -= 10;
                                    }
                                    GameState.cameraX = GameState.playerSprite.posX2 - 64;
                                }
                                // When the hold animation ends, the actor knocks itself down
                                // (health2 = 0, state 21) and applies hit type 6 to the player
                                // with value 98 at the actor's x.
                                if (self.isAnimationDone()) {
                                    GameState.playSound(31);
                                    self.releaseTarget();
                                    self.health2 = 0;
                                    self.setActionMapped(21);
                                    GameState.playerSprite.handleEvent(6, 98, self.posX2, self);
                                    GameState.playerSprite.releaseTarget();
                                    break dispatch;
                                }
                                break;
                            case 17:
                                if (self.isAnimationDone()) {
                                    self.updateChase();
                                }
                                break;
                            // States 19 and 20 back off at 170, opposite to the direction the
                            // actor faces. They stop stepping when a wall up to three tiles high
                            // is directly behind, then resume attacking once the animation ends.
                            case 19:
                            case 20: {
                                self.moveAndCollide(true);
                                canBeHit = true;
                                self.delay = 20;
                                // This checks the column behind the actor, so the direction signs
                                // are the reverse of the patrol check.
                                int aheadColumn = self.posX2 / 10 + (self.facingLeft ? 1 : -1);
                                boolean f = false;
                                for (int rowsUp = 1; rowsUp <= 3; rowsUp++) {
                                    if (GameState.getTile(aheadColumn, self.posY2 / 10 - rowsUp) >= 12) {
                                        f = true;
                                        break;
                                    }
                                }
                                if (!f) {
                                    self.velX = self.facingLeft ? 170 : -170;
                                }
                                if (self.isAnimationDone()) {
                                    self.setActionMapped(self.armed ? 40 : 10);
                                }
                                break;
                            }
                            // Knockdown: only on the animation's last frame does the code run the
                            // shared resolution with finished set. That resolution clears
                            // attacker, and the actor gets up in state 1 if it lies on tile 19,
                            // otherwise in state 0.
                            case 21:
                                canBeThrown = true;
                                if (self.isAnimationDone()) {
                                    self.releaseTarget();
                                    finished = true;
                                    if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) == 19) {
                                        self.setActionMapped(1);
                                        break;
                                    }
                                    self.setActionMapped(0);
                                    break;
                                }
                                // While the knockdown plays, all later checks are skipped, so the
                                // actor cannot be hit again mid-fall.
                                break dispatch;
                            // States 23 and 83 end like a knockdown but play sound 23. Off tile 19
                            // the actor is also turned around before going idle.
                            case 23:
                            case 83:
                                if (self.isAnimationDone()) {
                                    GameState.playSound(23);
                                    finished = true;
                                    if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) == 19) {
                                        self.setActionMapped(1);
                                        break;
                                    }
                                    self.facingLeft = !self.facingLeft;
                                    self.setActionMapped(0);
                                    break;
                                }
                                break dispatch;
                            // In recovery states 25 and 43 the actor is vulnerable only with head
                            // room: the two tile rows above its feet must be non-blocking at both
                            // edges. Counter checks are disabled here.
                            case 25:
                            case 43:
                                self.moveAndCollide(true);
                                self.releaseTarget();
                                if (GameState.getTile(self.bounds[0] / 10, self.bounds[3] / 10 - 1) < 12
                                        && GameState.getTile(self.bounds[2] / 10, self.bounds[3] / 10 - 1) < 12
                                        && GameState.getTile(self.bounds[0] / 10, self.bounds[3] / 10 - 2) < 12
                                        && GameState.getTile(self.bounds[2] / 10, self.bounds[3] / 10 - 2) < 12) {
                                    canBeHit = true;
                                }
                                canBeThrown = false;
                                self.updateChase();
                                checkCounter = false;
                                if (self.isAnimationDone()) {
                                    self.setActionMapped(self.armed ? 35 : 3);
                                }
                                break;
                            // State 26 carries the player on top, centred on the actor's bounds.
                            // stateTimer is pinned at 30 while this lasts.
                            case 26: {
                                canBeThrown = true;
                                GameState.idleFrames = 30;
                                Actor playerSprite = GameState.playerSprite;
                                GameState.playerSprite.velY = 0;
                                playerSprite.velX = 0;
                                GameState.playerSprite.posY2 = self.bounds[1];
                                GameState.playerSprite.posX2 = self.bounds[0] + self.bounds[2] >> 1;
                                // The fixed-point copies are written as well, so the carry-over at
                                // the top of the player's next runFrame adds no extra offset.
                                GameState.playerSprite.posY = GameState.playerSprite.posY2 << 8;
                                GameState.playerSprite.posX = GameState.playerSprite.posX2 << 8;
                                break;
                            }
                            // Falling: velY is forced to 3413, about 13.3 pixels per frame, and
                            // the one-frame accelY is reapplied on every frame.
                            case 27:
                                self.target = null;
                                self.velX = 0;
                                self.accelY = 1024;
                                self.velY = 3413;
                                attacker = null;
                                if (GameState.playerSprite.flags2 <= 1) {
                                    GameState.idleFrames = 0;
                                }
                                // Landing snaps the actor to just inside its tile row. If only the
                                // tile below is ground, it first moves down one row, so posY2 137
                                // becomes 147 and then 141.
                                if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) >= 18
                                        || GameState.getTile(self.posX2 / 10, self.posY2 / 10 + 1) >= 18) {
                                    if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) < 18
                                            && GameState.getTile(self.posX2 / 10, self.posY2 / 10 + 1) >= 18) {
                                        self.posY2 += 10;
                                    }
                                    // Only posY2 changes here. The next runFrame folds the
                                    // difference into posY.
                                    self.posY2 = self.posY2 / 10 * 10 + 1;
                                    self.accelY = 0;
                                    self.accelX = 0;
                                    self.velY = 0;
                                    self.velX = 0;
                                    self.setActionMapped(0);
                                    self.delay = 10;
                                }
                                // The fall also stops, and the actor goes idle with a 10-frame
                                // delay, when isWallAhead() is true or the actor stands on tile 2.
                                if (!self.isWallAhead() && GameState.getTile(self.posX2 / 10, self.posY2 / 10) != 2) {
                                    break dispatch;
                                }
                                self.velY = 0;
                                self.accelY = 0;
                                self.setActionMapped(0);
                                self.delay = 10;
                                break dispatch;
                            // State 29 is the edge or air state. The actor turns away from a
                            // blocking tile at either side, then resumes patrol when chosenAction
                            // is 0, or attacks otherwise.
                            case 29:
                                self.target = null;
                                if (GameState.getTile(self.bounds[0] / 10, self.posY2 / 10) >= 12) {
                                    self.facingLeft = true;
                                } else if (GameState.getTile(self.bounds[2] / 10, self.posY2 / 10) >= 12) {
                                    self.facingLeft = false;
                                }
                                if (self.isAnimationDone()) {
                                    if (self.chosenAction == 0) {
                                        GameState.idleFrames = 0;
                                        self.velX = self.facingLeft ? -341 : 341;
                                        self.setActionMapped(self.armed ? 35 : 3);
                                        break;
                                    }
                                    self.velX = 0;
                                    self.setActionMapped(self.armed ? 40 : 10);
                                }
                                break;
                            // State 56 sets its own speed, then falls through into 32, which deals
                            // touch damage, and then into 86. All three end in state 87.
                            case 56:
                                self.velX = self.facingLeft ? 1365 : -1365;
                            case 32:
                                if (rectsOverlap(self.bounds, GameState.playerSprite.bounds)) {
                                    GameState.playerSprite.handleEvent(4, 0, 0, self);
                                }
                            case 86:
                                if (self.isAnimationDone()) {
                                    GameState.idleFrames = 0;
                                    self.setActionMapped(87);
                                }
                                break dispatch;
                            // State 48 only waits for its animation and then removes the actor.
                            case 48:
                                if (self.isAnimationDone()) {
                                    GameState.removeSprite(self);
                                }
                                break dispatch;
                            // Role-2 scan state: a guard that is touched pushes the player out as
                            // in state 14 and faces them. At the end of each scan animation it
                            // either strikes (state 14) or turns around.
                            case 49:
                                if (self.role == 2) {
                                    if (rectsOverlap(GameState.playerSprite.bounds, self.bounds)) {
                                        if (GameState.playerSprite.posX2 <= self.posX2) {
                                            GameState.playerSprite.posX2 = self.bounds[0] - (self.bounds[2] - self.bounds[0] >> 2);
                                        } else {
                                            GameState.playerSprite.posX2 = self.bounds[2] + (self.bounds[2] - self.bounds[0] >> 2);
                                        }
                                        if (GameState.playerSprite.posX2 <= self.posX2) {
                                            self.facingLeft = true;
                                        } else {
                                            self.facingLeft = false;
                                        }
                                        GameState.clearKeys();
                                    }
                                    if (rectsOverlap(GameState.playerSprite.bounds, self.altBounds)) {
                                        GameState.playerSprite.handleEvent(4, self.attackPower, 0, self);
                                    } else if (rectsOverlap(self.bounds, GameState.playerSprite.altBounds) && GameState.playerSprite.state == 62) {
                                        self.setActionMapped(48);
                                    } else if (self.isAnimationDone()) {
                                        // Here player state 134 also blocks sighting, and unlike
                                        // state 14 the check does not need isAhead.
                                        if (GameState.playerSprite.state != 135 && GameState.playerSprite.state != 134
                                                && Math.abs(self.posY2 - GameState.playerSprite.posY2) < 20
                                                && (self.posX2 >= GameState.playerSprite.posX2 && self.posX2 - self.angle * 10 < GameState.playerSprite.posX2
                                                || self.posX2 <= GameState.playerSprite.posX2 && self.posX2 + self.angleStep * 10 > GameState.playerSprite.posX2)) {
                                            if (self.posX2 < GameState.playerSprite.posX2) {
                                                self.facingLeft = false;
                                            } else {
                                                self.facingLeft = true;
                                            }
                                            self.setActionMapped(14);
                                        } else {
                                            self.facingLeft = !self.facingLeft;
                                        }
                                    }
                                }
                                break dispatch;
                            // State 54 pushes a carrier, which is looked up lazily by
                            // altTargetIndex. Both move at ±682 until carrier.isSolidBelow()
                            // returns false.
                            case 54:
                                if (self.carrier == null && self.altTargetIndex != -1) {
                                    self.carrier = GameState.findSpriteById(self.altTargetIndex);
                                }
                                // The chained assignment gives the carrier exactly the actor's
                                // velocity, so the two stay together.
                                self.carrier.velX = self.velX = self.facingLeft ? -682 : 682;
                                self.carrier.setActionMapped(23);
                                // On release the carrier drops with velY 2560 into state 10. The
                                // actor detaches, turns and resumes patrol.
                                if (!self.carrier.isSolidBelow()) {
                                    self.carrier.setActionMapped(10);
                                    self.carrier.velY = 2560;
                                    self.setCarrier(null);
                                    self.facingLeft = !self.facingLeft;
                                    self.setActionMapped(self.armed ? 35 : 3);
                                }
                                break;
                            // State 55 dashes at 1365 for a time set by linkId. Because of the
                            // post-decrement, linkId 2 tests 2, 1, 0 and only reaches state 32 on
                            // the fourth frame.
                            case 55:
                                if (GameState.playerSprite.flags2 <= 1) {
                                    GameState.idleFrames = 0;
                                }
                                self.moveAndCollide(true);
                                self.velX = self.facingLeft ? -1365 : 1365;
                                if (self.linkId-- < 0) {
                                    self.setActionMapped(32);
                                }
                                if (rectsOverlap(GameState.playerSprite.bounds, self.altBounds)) {
                                    self.setActionMapped(32);
                                    GameState.playerSprite.handleEvent(4, 0, 0, self);
                                }
                                // Holding keys 65568 while touching the dashing actor puts the
                                // player into action 210 and this actor into state 56.
                                if (rectsOverlap(GameState.playerSprite.bounds, self.bounds) && GameState.isHeld(65568)) {
                                    GameState.playerSprite.setActionMapped(210);
                                    self.setActionMapped(56);
                                }
                                break dispatch;
                            // State 58 aligns to the tile row of its top edge plus 5, so top 123
                            // gives posY2 125. It moves at 512 only over tile 5.
                            case 58:
                                self.posY2 = self.bounds[1] / 10 * 10 + 5;
                                if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) == 5) {
                                    self.velX = self.facingLeft ? -512 : 512;
                                } else {
                                    self.setActionMapped(59);
                                }
                                // Coming within 53 units of the player switches to state 60. This
                                // check runs last, so it wins over the switch to 59 above.
                                if (Math.abs(self.posX2 - GameState.playerSprite.posX2) < 53) {
                                    self.setActionMapped(60);
                                }
                                break dispatch;
                            // State 59 attaches a carrier when bit 0x10 is set, then follows its
                            // leader through snapToLeader.
                            case 59:
                                self.pushPlayer();
                                if (self.carrier == null && self.altTargetIndex != -1 && (self.flags & 0x10) != 0) {
                                    self.setCarrier(GameState.findSpriteById(self.altTargetIndex));
                                }
                                self.snapToLeader();
                                // Because of short-circuit evaluation, delay counts down only on
                                // frames when isBlockedAhead and tryPickupItem both return false.
                                if (!self.isBlockedAhead() && !self.tryPickupItem() && (self.delay-- < 0 && self.canReachPlayer())) {
                                    self.setActionMapped(60);
                                }
                                break dispatch;
                            // State 60 attacks through its altBounds until the animation ends,
                            // then returns to 59 with a 15-frame delay.
                            case 60:
                                self.pushPlayer();
                                self.snapToLeader();
                                if (!self.isBlockedAhead() && !self.tryPickupItem()) {
                                    if (self.isAnimationDone()) {
                                        self.delay = 15;
                                        self.setActionMapped(59);
                                    }
                                    if (rectsOverlap(self.altBounds, GameState.playerSprite.bounds)) {
                                        GameState.playerSprite.handleEvent(4, 0, 0, self);
                                    }
                                }
                                break dispatch;
                            // State 61 is hurt while following. With no health left the actor
                            // drops its carrier and falls in state 27.
                            case 61:
                                self.snapToLeader();
                                if (self.isAnimationDone()) {
                                    if (self.health2 <= 0) {
                                        self.setActionMapped(27);
                                        self.setCarrier(null);
                                    } else {
                                        self.setActionMapped(59);
                                    }
                                }
                                break dispatch;
                            case 62:
                                if (self.isAnimationDone()) {
                                    self.setActionMapped(27);
                                }
                                break dispatch;
                            default:
                                break;
                        }
                        // Everything from here runs only for states that left with a plain break.
                        if (self.prevState == 8) {
                            self.target = null;
                        }
                        // The pool is scanned for an item of kind 4 in state 47 whose altBounds
                        // overlap this actor.
                        int trapState = 47;
                        int trapKind = 4;
                        boolean onTrap = false;
                        for (int itemIndex = 0; itemIndex < GameState.poolCount; itemIndex++) {
                            if (GameState.items[itemIndex] != null && GameState.items[itemIndex].kind == trapKind && GameState.items[itemIndex].state == trapState
                                    && GameState.items[itemIndex].altBounds != null && self.bounds != null
                                    && rectsOverlap(self.bounds, GameState.items[itemIndex].altBounds)) {
                                onTrap = true;
                                break;
                            }
                        }
                        // A trap, or tile 2 underfoot, kills the actor outright with health2 0 and
                        // state 21. It does not apply again while the actor is already knocked
                        // down or finishing.
                        if ((onTrap || GameState.getTile(self.posX2 / 10, self.posY2 / 10 + 1) == 2) && self.state != 21 && !finished) {
                            self.health2 = 0;
                            finished = true;
                            self.setActionMapped(21);
                        }
                        // With no ground tile (12 or above, or tile 7) at the actor's position or
                        // below it, and not on tile 2, the actor enters the edge state 29. State
                        // 64 is exempt.
                        if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) < 12 && GameState.getTile(self.posX2 / 10, self.posY2 / 10 + 1) < 12
                                && GameState.getTile(self.posX2 / 10, self.posY2 / 10) != 7 && GameState.getTile(self.posX2 / 10, self.posY2 / 10 + 1) != 7
                                && GameState.getTile(self.posX2 / 10, self.posY2 / 10 + 1) != 2 && self.state != 64) {
                            self.setActionMapped(29);
                        }
                        // A finished actor releases the attacker slot and skips counters, throws,
                        // hits and contact for this frame.
                        if (finished) {
                            attacker = null;
                            if (GameState.playerSprite.flags2 <= 1) {
                                GameState.idleFrames = 0;
                            }
                            break;
                        }
                        if (checkCounter) {
                            // A counter happens when the player's non-empty attack box lands while
                            // the player is in an attack state. The player receives hit type 17
                            // and the actor enters state 17, unless it is already there.
                            if (GameState.playerSprite.altBounds[0] != GameState.playerSprite.altBounds[2]
                                    && rectsOverlap(self.bounds, GameState.playerSprite.altBounds) && isTargetable()) {
                                GameState.playerSprite.handleEvent(17, 0, 0, self);
                                if (self.state != 17) {
                                    self.setActionMapped(17);
                                }
                            }
                        }
                        // The throw check needs the player within 33 units horizontally and 13
                        // vertically, holding keys 65568, and not in state 203 or the
                        // HUD-dependent state 244 or 4.
                        if (canBeThrown) {
                            int xDiff = GameState.playerSprite.posX2 - self.posX2;
                            int yDiff = GameState.playerSprite.posY2 - self.posY2;
                            int absX = xDiff < 0 ? -xDiff : xDiff;
                            int absY = yDiff < 0 ? -yDiff : yDiff;
                            int hitState = -1;
                            boolean thrown;
                            if (GameState.playerSprite.state != 203 && GameState.playerSprite.state != (GameState.hudVisible ? 244 : 4)) {
                                if (GameState.isHeld(65568) && absX < 33 && absY < 13) {
                                    Actor throwCarrier = GameState.playerSprite;
                                    // The player throws when the two face opposite ways with the
                                    // player on the side it faces, or when the player is ahead of
                                    // the actor. Both require the HUD to be hidden.
                                    if (throwCarrier.facingLeft != self.facingLeft
                                            && throwCarrier.posX2 > self.posX2 == throwCarrier.facingLeft && !GameState.hudVisible) {
                                        self.target = null;
                                        hitState = 23;
                                        // The player receives hit type 6 with value 39, positioned
                                        // 13 units to the side of the actor that the player came
                                        // from.
                                        GameState.playerSprite.handleEvent(6, 39, xDiff < 0 ? self.posX2 - 13 : self.posX2 + 13, self);
                                    } else if (GameState.playerSprite.isAhead(self) && !GameState.hudVisible) {
                                        self.target = null;
                                        hitState = 23;
                                        GameState.playerSprite.handleEvent(6, 39, xDiff < 0 ? self.posX2 - 13 : self.posX2 + 13, self);
                                    }
                                    // The player is turned toward the actor whenever it is in
                                    // throw range, even if no throw happens.
                                    GameState.playerSprite.facingLeft = self.posX2 < GameState.playerSprite.posX2;
                                }
                                // hitState stays -1 unless a throw was made, and a throw always
                                // uses state 23.
                                if (hitState == -1) {
                                    thrown = false;
                                } else {
                                    self.velX = 0;
                                    if (self.kind == 6) {
                                        if (self.state >= 8) {
                                            self.setActionMapped(10);
                                            GameState.playSound(31);
                                        } else {
                                            self.setActionMapped(5);
                                            GameState.playSound(31);
                                        }
                                    } else if (self.kind == 9) {
                                        self.setActionMapped(hitState);
                                        if (hitState == 21) {
                                            GameState.playSound(31);
                                        }
                                    }
                                    thrown = true;
                                }
                            } else {
                                thrown = false;
                            }
                            // After a throw the player's health2 is set to 3, and the hit and
                            // contact checks are skipped for this frame.
                            if (thrown) {
                                GameState.playerSprite.health2 = 3;
                                break;
                            }
                        }
                        if (canBeHit) {
                            boolean isBlocked;
                            hitCheck:
                            {
                                // A hit needs isTargetable, a non-empty player attack box, and
                                // overlap with the actor's bounds.
                                if (isTargetable() && GameState.playerSprite.altBounds[0] != GameState.playerSprite.altBounds[2]
                                        && rectsOverlap(self.bounds, GameState.playerSprite.altBounds)) {
                                    // A role-2 guard ignores player state 64 entirely. Other hits
                                    // subtract the per-character cost from health2.
                                    if (GameState.playerSprite.state == 64) {
                                        if (self.role == 2) {
                                            isBlocked = true;
                                            break hitCheck;
                                        }
                                        self.health2 -= damageTableB[GameState.difficulty];
                                    } else {
                                        self.health2 -= costTable[GameState.difficulty];
                                    }
                                    // A role-2 actor loses health but gets no reaction, and the
                                    // frame goes on to the contact check.
                                    if (self.role != 2) {
                                        if (self.health2 > 0) {
                                            self.target = null;
                                            if (self.kind == 9) {
                                                // Surviving hits send the actor to hurt state 8.
                                                // landed is set only when health2 has dropped to
                                                // half the table value or below, for example 75 when
                                                // characterType is 2.
                                                if (self.health2 <= healthByDifficulty[GameState.difficulty] >> 1) {
                                                    self.landed = true;
                                                    self.setActionMapped(8);
                                                    GameState.playSound(31);
                                                } else {
                                                    self.setActionMapped(8);
                                                    GameState.playSound(31);
                                                }
                                            } else if (self.kind == 18) {
                                                if (GameState.playerSprite.state == 64) {
                                                    GameState.playerSprite.posX2 = self.posX2 + (self.facingLeft ? -30 : 30);
                                                    GameState.playerSprite.posY2 = self.posY2;
                                                }
                                                GameState.playSound(31);
                                                self.setActionMapped(3);
                                            } else if (self.kind == 16) {
                                                if (self.baseY == 0) {
                                                    if (self.maxHealth - self.health2 > costTable[GameState.difficulty] << 2 || self.health2 < 90) {
                                                        if (self.health2 < 90) {
                                                            self.health2 = 89;
                                                        }
                                                        GameState.playerSprite.setActionMapped(8);
                                                        if (self.state != 2) {
                                                            self.setActionMapped(2);
                                                        }
                                                        isBlocked = true;
                                                        break hitCheck;
                                                    }
                                                    GameState.playSound(31);
                                                    self.setActionMapped(3);
                                                } else if (self.maxHealth - self.health2 > costTable[GameState.difficulty] << 2) {
                                                    self.facingLeft = !self.facingLeft;
                                                    self.setActionMapped(25);
                                                } else {
                                                    GameState.playSound(31);
                                                    self.setActionMapped(26);
                                                }
                                            }
                                        } else if (self.kind == 9) {
                                            self.target = null;
                                            self.setActionMapped(23);
                                            GameState.playerSprite.handleEvent(6, 62, GameState.playerSprite.facingLeft ? self.posX2 + 13 : self.posX2 - 13, self);
                                        } else if (self.kind == 16) {
                                            if (self.baseY == 0) {
                                                self.setActionMapped(16);
                                                GameState.playSound(31);
                                                GameState.playerSprite.handleEvent(6, 62, GameState.playerSprite.facingLeft ? self.posX2 + 13 : self.posX2 - 13, self);
                                            } else {
                                                GameState.playSound(31);
                                                self.setActionMapped(27);
                                            }
                                        }
                                        // Any landed hit notifies the player and sets a timer of 3
                                        // for player states 63 and 64, or 2 otherwise.
                                        GameState.playerSprite.resetTimer();
                                        if (GameState.playerSprite.state == 64) {
                                            GameState.playerSprite.setTimer(3);
                                        } else if (GameState.playerSprite.state == 63) {
                                            GameState.playerSprite.setTimer(3);
                                        } else {
                                            GameState.playerSprite.setTimer(2);
                                        }
                                        isBlocked = true;
                                    } else {
                                        isBlocked = false;
                                    }
                                } else {
                                    isBlocked = false;
                                }
                            }
                            // After a landed hit the player's health2 is set to 3, and the actor
                            // deals no contact damage this frame.
                            if (isBlocked) {
                                GameState.playerSprite.health2 = 3;
                                break;
                            }
                        }
                        // Contact damage needs the actor in an attack state (10/40, 14 or 24),
                        // attacks at 0, and a non-empty altBounds overlapping the player. It is
                        // also suppressed while block and engage are both held.
                        if (canDealContact) {
                            if (!blockHeld || !engaged) {
                                if (self.state != (self.armed ? 40 : 10) && self.state != 14 && self.state != 24
                                        || self.attacks != 0 || self.altBounds[0] == self.altBounds[2]
                                        || !rectsOverlap(GameState.playerSprite.bounds, self.altBounds)) {
                                    // An attack state whose box misses the player plays sound 32
                                    // instead. This happens on every such frame.
                                    if ((self.state == (self.armed ? 40 : 10) || self.state == 14) && self.attacks == 0
                                            && self.altBounds[0] != self.altBounds[2]
                                            && !rectsOverlap(GameState.playerSprite.bounds, self.altBounds)) {
                                        GameState.playSound(32);
                                    }
                                } else {
                                    // In state 51 the first contact also sets this actor's timer
                                    // to 3.
                                    if (self.state == 51 && self.attacks == 0) {
                                        self.setTimer(3);
                                    }
                                    // Player states 36 and 22 receive hit type 20 instead of 4,
                                    // with the same attackPower.
                                    if (GameState.playerSprite.state != 36 && GameState.playerSprite.state != 22) {
                                        GameState.playerSprite.handleEvent(4, self.attackPower, 0, self);
                                    } else {
                                        GameState.playerSprite.handleEvent(20, self.attackPower, 0, self);
                                    }
                                }
                            }
                        }
                        // Bit 0x10 of flags mirrors whether flags2 is nonzero. That bit is what
                        // lets state 59 attach a carrier.
                        if (self.flags2 == 0) {
                            self.flags &= ~0x10;
                            if (GameState.playerSprite.flags2 > 2 && self.canReachPlayer()) {
                                GameState.playerSprite.handleEvent(32, 0, 0, self);
                            }
                        } else {
                            // An engaged actor hits the player with hit type 32 only while the
                            // player's flags2 is at most 1, the player is ahead of it, and
                            // chosenAction is nonzero.
                            self.flags |= 0x10;
                            if (GameState.playerSprite.flags2 <= 1 && GameState.playerSprite.isAhead(self) && self.chosenAction != 0) {
                                GameState.playerSprite.handleEvent(32, 0, 0, self);
                            }
                        }
                        // Every kind-9 actor that reaches this point pushes the player away last,
                        // after all damage has been resolved.
                        self.pushPlayer();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Kind 10 has states: 0 deflects thrown actors, 4 and 5 drop when struck, and 8 turns
            // into 9. Only states 2 and 3 reach the charge and damage checks below.
            case 10: {
                Actor self = this;
                computeBounds();
                switch (self.state) {
                    case 0: {
                        // The thrown actor's path this frame runs from its next-frame pixel
                        // position back to its current pixel position. If that segment crosses
                        // altBounds, and the thrown actor does not have bit 0x80 set, it is
                        // deflected into state 12.
                        if (GameState.thrownActor != null && (GameState.thrownActor.flags & 0x80) == 0
                                && clipLine(GameState.thrownActor.posX + GameState.thrownActor.velX >> 8,
                                GameState.thrownActor.posY + GameState.thrownActor.velY >> 8, GameState.thrownActor.posX2,
                                GameState.thrownActor.posY2, self.altBounds[0], self.altBounds[1], self.altBounds[2],
                                self.altBounds[3])) {
                            GameState.thrownActor.setActionMapped(12);
                            GameState.thrownActor.phase = (aimAngle - 30 + 10) / 20;
                        }
                        self.interactNearby();
                        break;
                    }
                    case 2:
                    case 3:
                        break;
                    case 4:
                        if (isTargetable() && rectsOverlap(GameState.playerSprite.altBounds, self.bounds)) {
                            // A struck actor starts falling. velY 2560 gains the one-frame 512
                            // impulse, giving 3072, and bit 0x10 is set.
                            self.velY = 2560;
                            self.accelY = 512;
                            self.flags |= 0x10;
                            self.setActionMapped(5);
                            // A positive linkId shows that message and resets the player to action
                            // 0.
                            if (self.linkId > 0) {
                                GameState.showMessage(0, 1 + GameState.level, self.linkId, -1);
                                GameState.playerSprite.setActionMapped(0);
                            }
                        }
                        break dispatch;
                    // A falling actor is removed when interactNearby returns true or when it
                    // reaches a tile of value 20 or more.
                    case 5:
                        if (self.interactNearby()) {
                            GameState.removeSprite(self);
                            break dispatch;
                        }
                        if (GameState.getTile(self.posX2 / 10, self.posY2 / 10) >= 20) {
                            self.velY = 0;
                            self.posY2 = self.posY2 / 10 * 10;
                            GameState.removeSprite(self);
                        }
                        break dispatch;
                    case 8:
                        if (self.isAnimationDone()) {
                            self.setActionMapped(9);
                        }
                        break dispatch;
                    // Any other state, and states 4, 5 and 8, skip the charge and damage checks.
                    default:
                        break dispatch;
                }
                // Charge builds only on overlap. With maxCharge 100 and chargeTime 98, one frame
                // gives 104, which is clamped to 100.
                if (rectsOverlap(self.bounds, GameState.playerSprite.bounds) && (chargeTime += 6) > GameState.maxCharge) {
                    chargeTime = GameState.maxCharge;
                }
                // State 3 pushes the player away and deals hit type 4 through its altBounds,
                // unless the player is in state 40.
                if (self.state == 3 && GameState.playerSprite.state != 40 && rectsOverlap(self.altBounds, GameState.playerSprite.bounds)) {
                    self.pushPlayer();
                    GameState.playerSprite.handleEvent(4, 0, 0, self);
                }
                // A kind-17 carrier in state 7 that carries the player into the box sends this
                // actor to state 8.
                if (self.state == 3 && GameState.playerSprite.carrier != null && GameState.playerSprite.carrier.kind == 17
                        && GameState.playerSprite.carrier.state == 7
                        && rectsOverlap(self.altBounds, GameState.playerSprite.carrier.bounds)) {
                    self.setActionMapped(8);
                }
                break;
            }
            case 11:
                updatePhysics();
                break;
            case 12:
                updateTarget();
                break;
            case 13:
                update();
                break;
            case 15:
                updateState3();
                break;
            case 17:
                updateGround();
                break;
            case 21:
                updateAi();
                break;
            case 22:
                checkPickups();
                break;
            case 24:
                updateGrab();
                break;
            case 25:
                updateTowing();
                break;
            case 26:
                updateSpecialMoves();
                break;
            case 28:
                advanceState();
                break;
            default:
                break;
        }
        // Bounds are recomputed only when marked dirty, so states that move without setting dirty
        // keep their boxes from the start of the frame.
        if (this.dirty) {
            computeBounds();
        }
        this.direction = this.facingLeft ? ~this.posX2 : this.posX2;
        // Bit 0 is set or cleared as the last step of every frame, so a facing change made during
        // dispatch reaches flags the same frame.
        if (this.facingLeft) {
            this.flags = (this.flags | 1);
            return;
        }
        this.flags = (this.flags & -2);
    }

    /**
     * Kind-24 behaviour. It marks the shared engaged flag every frame, and links the player to
     * this actor through grabber while bossMode allows a grab.
     */
    private void updateGrab() {
        engaged = true;
        switch (this.state) {
            // In state 0, touching the player while bossMode is on starts the grab. The player's
            // actionTimer is set 2 below this actor's, and the player is stopped.
            case 0:
                if (rectsOverlap(this.bounds, GameState.playerSprite.bounds) && bossMode) {
                    setActionMapped(1);
                    GameState.playSound(25);
                    GameState.playerSprite.grabber = this;
                    GameState.playerSprite.actionTimer = this.actionTimer - 2;
                    GameState.playerSprite.velX = 0;
                    return;
                }
                // Without a grab, action 0 is requested again every frame.
                setActionMapped(0);
                return;
            // When the grab animation ends, the actor moves to state 2 and puts the player into
            // state 36.
            case 1:
                if (isAnimationDone()) {
                    setActionMapped(2);
                    GameState.playerSprite.velX = 0;
                    GameState.playerSprite.setActionMapped(36);
                    return;
                }
                return;
            // In state 2, pressing or holding keys 16388 while touching ends bossMode and starts
            // player action 224. Moving away unlinks the player and sets its actionTimer to 101.
            case 2:
                if (rectsOverlap(this.bounds, GameState.playerSprite.bounds) && bossMode) {
                    if (GameState.isHeld(16388) || GameState.isPressedThisFrame(16388)) {
                        bossMode = false;
                        GameState.playerSprite.velX = 0;
                        GameState.playerSprite.setActionMapped(224);
                        GameState.clearKeys();
                        return;
                    }
                    return;
                }
                if (GameState.playerSprite.grabber == this) {
                    GameState.playerSprite.grabber = null;
                    GameState.playerSprite.actionTimer = 101;
                    return;
                }
                return;
            // In state 3, holding key 1 while touching gives the player specialAmmo = 3 - characterType
            // (3 for type 0, 1 for type 2) and starts action 214. The player must not be in state
            // 34 or 36.
            case 3:
                if (rectsOverlap(this.bounds, GameState.playerSprite.bounds) && GameState.playerSprite.state != 34 && GameState.playerSprite.state != 36 && GameState.isHeld(1)) {
                    GameState.playerSprite.specialAmmo = 3 - GameState.difficulty;
                    GameState.playerSprite.velX = 0;
                    GameState.playerSprite.setActionMapped(214);
                    GameState.clearKeys();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true only while actionMask is 0 and the player is in one of these attack states. The
     * counter and hit checks use it.
     */
    private static boolean isTargetable() {
        if (actionMask != 0) {
            return false;
        }
        switch (GameState.playerSprite.state) {
            case 62:
            case 63:
            case 64:
            case 75:
            case 160:
            case 183:
            case 220:
            case 221:
                return true;
            default:
                return false;
        }
    }

    /**
     * Pure membership test that returns true only for the listed values.
     */
    private static boolean isSpecialType(int type) {
        switch (type) {
            case 15:
            case 16:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 34:
            case 35:
            case 36:
            case 97:
            case 193:
            case 241:
            case 243:
                return true;
            default:
                return false;
        }
    }

    /**
     * Pure membership test that returns true only for the listed values.
     */
    private static boolean isGroundType(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 11:
            case 12:
            case 26:
            case 69:
            case 71:
            case 154:
            case 226:
            case 233:
            case 234:
            case 235:
            case 239:
                return true;
            default:
                return false;
        }
    }
}
