// Actor: a game entity with movement, collision and per-state update rules keyed on `state`.
public final class Actor implements Renderable {
    /**
     * posX and posY are read only in state 192, to aim a launch at the carrier. posX2 and posY2
     * are the coordinates that the state rules move, snap to tiles and test against the tile grid.
     */
    public int posX;
    private int posY;
    /**
     * Many states set bit 64 here when their animation finishes. In states 216 and 217 a value of
     * exactly 0 picks the negative horizontal direction for velocity and acceleration.
     */
    public int flags;
    /**
     * Holds -1 when there is no previous state. States 30, 31 and 119 read it to return to 69 or
     * 239 when they came from there. State 48 reads it to stay put only after 51, and the walking
     * block reads it to compare against 202.
     */
    private int prevState = -1;
    /**
     * A one-shot state queued for states 62 to 64, 220 and 221; -1 means nothing is queued. It is
     * consumed and reset to -1 when their animation ends, so a queued 0 only ever applies once.
     */
    private int nextState = -1;
    /**
     * The current state number that the big switch dispatches on; -1 matches no case and runs the
     * default rule. Many rules use a second number while GameState.hudVisible is true, for example
     * 241 in place of 22, 243 in place of 34 and 239 in place of 69.
     */
    public int state = -1;
    /**
     * Together with frameTick, the test phase == 1 && frameTick == 0 gates actions that must run
     * once per animation, such as launch velocities and sounds. State 188 instead tests phase
     * parity, and entering state 187 writes phase from aimAngle.
     */
    public int phase;
    private int frameTick;
    /**
     * Bounds are read as at least four ints. Indices 0 and 2 are the horizontal edges, averaged
     * for a centre; indices 1 and 3 are the vertical edges, with bounds[3] used as the feet row
     * and bounds[3] - bounds[1] as the height that several drops add to posY2.
     */
    public int[] bounds;
    private int[] path;
    private boolean dirty;
    public PagedText animation;
    /**
     * A companion actor that states 9, 10 and 230 move onto this actor's position and facing each
     * frame. A target of kind 12 is released there instead, and many state exits clear this to
     * null.
     */
    public Actor target;
    /**
     * The actor being ridden or held. State 4 copies its facing and centre from it, states 76, 178
     * and 179 require it to overlap the player sprite, and states 157, 174, 175 and 208 behave
     * differently when it is null.
     */
    public Actor carrier;
    public Actor partner;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    public int posX2;
    public int posY2;
    private boolean landed = false;
    private Actor target2;
    public int baseSpeed = 10;
    public boolean facingLeft;
    /**
     * Compared on other actors (carrier, target, attacker) against 4, 8, 12, 16 and 17 to choose
     * ride, release or interaction behaviour.
     */
    public int kind;
    /**
     * State 203 pins this to 99. State 201 hands actionTimer - 1 to the carrier, and the hook code
     * passes the selected unit's value plus one to setupSpawn.
     */
    public int actionTimer;
    public int flags2;
    public int health2;
    private boolean armed = false;
    /**
     * Countdown used by states 49 and 205. State 206 loads 18 before returning to 205, and 205
     * tests delay-- > 0, so it stays for 18 frames (18 down to 1) and on the 19th falls through to
     * knockBack.
     */
    public int delay;
    /**
     * Only bit 0 is read, on the carrier, to choose facingLeft when state 4 dismounts.
     */
    private int angle;
    /**
     * On the carrier, a value of 1 makes state 4 wait until GameState.cameraX equals
     * GameState.bonusCount, then updates the camera with GameState.actionTimer and zeroes cameraX.
     */
    public int angleStep;
    /**
     * Read on selectedUnit together with altTargetIndex. A negative linkId releases a unit that
     * lies at smaller posX2 while this actor faces left; a negative altTargetIndex does the same
     * for a unit at larger posX2 while facing right.
     */
    public int linkId;
    private int altTargetIndex;
    /**
     * When set together with debugEnabled, the whole update becomes free movement in steps of 20
     * with no physics.
     */
    public static boolean cutscene;
    private static int[] frameTable = new int[4];
    /**
     * Shared; ammo[1] at or below 0 forces state 40 at the start of every update, and state 40
     * writes 0 back when it starts.
     */
    public static int[] ammo;
    /**
     * When non-null, several fall-off checks (knockBack when not active) are skipped, and states
     * 110 to 112 and 246 to 248 place posY2 one unit below its bounds[1] instead of lifting by a
     * fixed step.
     */
    public static Actor activeController;
    public static Actor cameraRef;
    /**
     * Cleared by states 93, 191 and 192. An attacker of kind 16 lets the interact input switch to
     * state 24.
     */
    public static Actor attacker;
    /**
     * Tile codes around the actor, compared with values such as 26, 20, 19, 12, 9, 7, 5, 3 and 2
     * to choose transitions. updatePlayer calls scanTiles() before the checks that read them.
     */
    private static int floorCode;
    private static int ceilCode;
    private static int lowerCode;
    private static int centerCode;
    private static int belowCode;
    private static int leftCode;
    private static int rightCode;
    private static int lowerLeftCode;
    private static int lowerRightCode;
    /**
     * Wall-height codes on each side. Values 1, 2 and 3 pick states 110, 111 and 112 (246 to 248
     * while the HUD is visible) when state 12 runs into a tile code of 19 or more.
     */
    private static int leftWallHeight;
    private static int rightWallHeight;
    /**
     * Cleared at the start of the update when flags2 has bit 16 outside state 40, or bit 128. Many
     * rules branch on it, for example 91 versus 92 and whether a fall ends in knockBack.
     */
    public static boolean active;
    /**
     * Counts down by one per update while positive and never goes below zero here.
     */
    private static int objectCount;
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
    private static boolean pushLeft;
    private static boolean pushRight;
    private static boolean hookActive;
    private static boolean slideReady;
    private static boolean dropReady;
    private static boolean ladderReady;
    private static int pendingState = -1;
    public static int chargeTime;
    public static boolean debugEnabled = false;
    /**
     * While true, the tile re-check after movement is skipped. It is set entering states 20 and
     * 21, on the state 55 and 57 drops and on a wall contact in state 22, and cleared by states 6,
     * 21, 34, 57 and the walking block.
     */
    private static boolean godMode = false;
    /**
     * Set while riding a kind 4 carrier in state 114 with the 16388 input held, and consumed once
     * when state 22 detaches from that carrier.
     */
    private static boolean jumpHeld = false;
    public static int cameraX;
    public static int bonusCount;
    /**
     * Target point for state 140: [0] is the x goal and [1] the y goal. Both are reset to 0 when
     * the actor arrives within 8 units.
     */
    private static int[] counters = new int[2];
    /**
     * The unit picked by findTargets for the hook. It is released and cleared when its animation
     * finishes, when it stops colliding, or when it sits on the wrong side, and is always null
     * after state 140 arrives.
     */
    public static Actor selectedUnit = null;
    private static Actor[] actorPool = new Actor[32];
    /**
     * Reset to 90 when state 187 starts; phase then becomes (90 - 30 + 10) / 20 = 3.
     */
    private static int aimAngle = 90;
    public static boolean chasing;
    /**
     * Set to 8 whenever the 1 input is held with actionMask 2 in the post-processing.
     */
    public static int coins;
    /**
     * Shot counter for autoFire2: each fire goes to state 220 and decrements it. At 0 or below,
     * state 227 is used instead and the counter returns to the -1 marker.
     */
    public int ammo2 = -1;
    /**
     * With engaged also set and the 65568 input held, the whole update is skipped for that frame.
     */
    public static boolean blockHeld = false;
    public static boolean bossMode = false;
    public static boolean engaged = false;
    public static boolean autoFire2 = false;
    /**
     * Only ever cleared, by states 6 and 228.
     */
    private Actor carrier2 = null;
    /**
     * Selects the attack behaviour: 0 fires from the stance, 1 uses energy and states 162 and 187,
     * 2 enables hook states 91 and 92, and 8 enters the aim state 187.
     */
    public static int actionMask;
    /**
     * Read only with actionMask 1. A positive value lets the 65568 input enter aim state 187, and
     * state 186 calls tryAction(0) only when it is at or below 0.
     */
    public static int energy;
    /**
     * Bit 2 lets walking and post-processing turn on hookActive, so findTargets and selectedUnit
     * are only touched when it is set.
     */
    public static int allowedMask;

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
        pushLeft = false;
        pushRight = false;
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
            scanTiles();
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
                                GameState.updateCamera(GameState.frameCounter);
                                if (isAnimationDone()) {
                                    flags |= 64;
                                    if (state == (GameState.hudVisible ? 244 : 4)) {
                                        if (carrier != null) {
                                            if (carrier.angleStep != 1 || GameState.cameraX == GameState.bonusCount) {
                                                facingLeft = (carrier.angle & 1) != 0;
                                                posX2 = carrier.bounds[0] + carrier.bounds[2] >> 1;
                                                posY2 = carrier.bounds[3];
                                                computeBounds();
                                                if (carrier.angleStep == 1) {
                                                    GameState.updateCamera(GameState.actionTimer);
                                                    GameState.cameraX = 0;
                                                }
                                                setActionMapped(GameState.hudVisible ? 245 : 5);
                                                // The carrier is read for facing and position before
                                                // being cleared, so this order must be kept.
                                                setCarrier((Actor) null);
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
                                carrier2 = null;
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
                                    GameState.playSoundLooped(10);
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
                                if (velY > 0 && (centerCode >= 12 && lowerCode >= 12 || centerCode >= 12 || belowCode >= 12)) {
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
                                        scanTiles();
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
                                if (centerCode == 7 || centerCode == 23) {
                                    posY2 -= velY >> 8;
                                    velY = 0;
                                    setActionMapped(71);
                                }
                                if (centerCode >= 19) {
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
                                    GameState.playSoundLooped(31);
                                    GameState.fadeOut = true;
                                }
                                // velX is quartered every frame (1024, 256, 64, 16), and when the
                                // animation ends the game state changes to 12. The return skips
                                // all shared post-processing.
                                velX >>= 2;
                                velY = 0;
                                accelY = 0;
                                if (isAnimationDone()) {
                                    GameState.changeState(12);
                                    GameState.cursor = 0;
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
                                    scanTiles();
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
                                    scanTiles();
                                    velY = 0;
                                    velX = -1024;
                                    if (leftCode != 26 && lowerLeftCode != 26 && floorCode != 26) {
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
                                    scanTiles();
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
                                    scanTiles();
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
                                    scanTiles();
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
                                // vertical motion while centerCode is 20.
                                if (state == 208 && carrier == null) {
                                    if (centerCode == 20) {
                                        accelY = 0;
                                        velY = 0;
                                    }
                                    break stateUpdate;
                                }
                                if (state == 92) {
                                    updateHook();
                                    break stateUpdate;
                                }
                                if (isAnimationDone()) {
                                    flags |= 64;
                                    updateHook();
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
                                // finished it flips, leaves like state 90, tells the carrier to
                                // enter 21 and then clears it.
                                if (carrier == null) {
                                    knockBack(0);
                                }
                                if (isAnimationDone()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -1024 : 1024;
                                    velY = floorCode == 20 ? 0 : -2730;
                                    alignTo(35, 36);
                                    carrier.setActionMapped(21);
                                    setCarrier((Actor) null);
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
                                    setCarrier((Actor) null);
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
                                // Stays only while delay counts down and centerCode is 3. A
                                // horizontal press moves to 206, jump or facing-side input moves
                                // to 17, and expiry drops the actor and moves it 11 units down.
                                if (delay-- > 0 && centerCode == 3) {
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
                                // code of 12 or more. Losing centerCode 3 drops the actor.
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
                                if (centerCode != 3) {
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
                    if (prevState != 202 && centerCode >= 12 && lowerCode >= 12 || centerCode >= 12 || belowCode >= 12 || centerCode == 7 || centerCode == 23 || centerCode == 3
                            || belowCode == 3) {
                        boolean flag = state == (GameState.hudVisible ? 243 : 34);
                        beginJump(centerCode == 3 || belowCode == 3);
                        godMode = false;
                        // In state 34 (243) with code 19 at centre and lower, the actor instead
                        // grabs: it shifts posX2 by a quarter width (20 wide gives 5, plus 2 while
                        // the HUD is visible), rises 10 (14 with the HUD), enters 50 and allows
                        // dropping.
                        if (flag && centerCode == 19 && lowerCode == 19) {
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
                            sendEvent(21, 0, 0, this);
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
        // Post-processing only runs when neither centre nor floor has code 2 and isInHazard() is
        // false. States 99 and 100 are exempt; any other actor failing this test stops vertically
        // and enters state 40.
        if (centerCode != 2 && floorCode != 2 && !isInHazard() || state == 99 || state == 100) {
            if (floorCode == 6 || centerCode == 6) {
                sendEvent(18, 0, 0, this);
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
                                selectedUnit.setupSpawn(13, 12, 8, selectedUnit.actionTimer + 1);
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
                    // actionMask 0 fires from the stance. With autoFire2 each shot uses state 220
                    // and costs one ammo2; at 0 or below it switches to 227 and resets to -1.
                    // Without autoFire2, states 69, 30 and 75 fire as 75 and the others as 62.
                    if (actionMask == 0 && GameState.isHeld(65568) && !GameState.hudVisible) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        if (autoFire2) {
                            if (ammo2 <= 0) {
                                setActionMapped(227);
                                ammo2 = -1;
                            } else {
                                setActionMapped(220);
                                ammo2--;
                            }
                        } else {
                            setActionMapped(state != (GameState.hudVisible ? 239 : 69) && state != 30 && state != 75 ? 62 : 75);
                        }
                        GameState.playSoundLooped(13);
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
                                    GameState.playSoundLooped(14);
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
            if ((centerCode == 7 || centerCode == 23) && GameState.isHeld(33024)) {
                setActionMapped(127);
            }
            if (attackReady) {
                // centerCode 10 aligns to 41 with speed 137 and stops. When floor or ceiling code
                // and lower code are all 9 away from this case, jump input or state 36 (243)
                // aligns to 41 with 40; otherwise an allowed slide that snaps to ground stops
                // motion.
                if (centerCode == 10) {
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
            if (pushLeft && GameState.isPressedThisFrame(4112) || pushRight && GameState.isPressedThisFrame(8256)) {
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
}
