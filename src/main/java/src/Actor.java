/*
 * Actor drives one game entity per call of update2. That method first folds any pixel position
 * written by other code back into the 8.8 fixed-point position, then integrates velocity and a
 * one-frame acceleration. It then dispatches on kind: kinds 2, 5, 7, 9 and 10 are handled inline
 * and the other kinds are delegated to helper methods. The inline kind-9 handler is a state
 * machine that sets the permission flags finished, canBeThrown, canBeHit, canDealContact and
 * checkCounter, and then resolves them against game.playerSprite in a fixed order. Static fields
 * such as blockHeld, engaged, attacker, actionMask and chargeTime are shared by every actor and
 * the player.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Renderable {
    /**
     * posX and posY are 8.8 fixed point, and posX2 and posY2 are their integer parts. The code
     * divides those integer parts by 10 to get a tile index, so posX2 = 57 lies in tile column 5.
     */
    public int posX;
    private int posY;
    /**
     * Bit 0 always mirrors facingLeft and is rewritten at the end of update2. Bit 0x10 tracks a
     * kind-9 actor's flags2, and bit 0x80 is set once the idle animation in state 0 or 87 has
     * finished.
     */
    public int flags;
    /**
     * Kind 9 reads this field only to clear target when it equals 8.
     */
    private int prevState = -1;
    public int state = -1;
    public int phase;
    /**
     * The layout is left, top, right, bottom: index 0 and index 2 give the side tile columns,
     * index 3 is the feet, and index 1 is the top that a rider stands on.
     */
    public int[] bounds;
    /**
     * The attack box uses the same layout as bounds. When index 0 equals index 2 the box has zero
     * width, and the contact, counter and hit checks treat that as having no attack box.
     */
    public int[] altBounds;
    private int[] path;
    /**
     * When set, update2 calls computeBounds after the dispatch, so collision boxes follow the
     * position change made earlier in the same frame.
     */
    private boolean dirty;
    public PagedText animation;
    /**
     * In kind 9 a non-null target marks an engaged actor. Grab state 9/13 spawns only while target
     * is null and grabs only while it is set, and most hurt, fall and throw paths reset it to
     * null.
     */
    public Actor target;
    /**
     * In kind-9 state 54 this actor and its carrier get the same horizontal velocity until the
     * carrier can no longer advance.
     */
    public Actor carrier;
    /**
     * velX is added to posX every frame in 8.8 units. A value of 1365 moves about 5.3 pixels per
     * frame, and 341 moves about 1.3.
     */
    public int velX;
    public int posX2;
    public int posY2;
    /**
     * velY persists between frames. accelX and accelY are added to velocity once and then cleared,
     * so a state that wants steady acceleration must set it again each frame.
     */
    private int velY;
    private int accelX;
    private int accelY;
    public int health;
    private Actor target2;
    public boolean facingLeft;
    public int damage;
    /**
     * kind selects the branch of the dispatch switch in update2. Unlisted kinds do nothing except
     * the bounds and facing bookkeeping at the end.
     */
    public int kind;
    public int actionTimer;
    public int flags2;
    private int chosenAction;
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
    public int delay;
    private int attackPower;
    /**
     * In kind 9, angle and angleStep are patrol limits in tiles to the left and to the right of
     * the anchor in linkId. For role 2 they are the sighting distance, multiplied by 10, behind
     * and ahead.
     */
    private int angle;
    public int angleStep;
    public int baseY;
    /**
     * linkId has several uses. It is the patrol anchor x in kind 9, a frame countdown in state 55,
     * and a message id in kind-10 state 4, where a value of 0 or below shows nothing.
     */
    public int linkId;
    private int maxHealth;
    /**
     * In kind 5, a role of -1 changes the game state, and any other value is used as a message
     * index. In kind 9, role 2 is a stationary guard that has its own push, sighting and turning
     * logic.
     */
    private int role;
    /**
     * altTargetIndex is passed to game.findSpriteById to find the carrier. A value of -1 means
     * there is no carrier to look up.
     */
    private int altTargetIndex;
    /**
     * mode picks the grab pair: mode 0 uses player action 99 with actor state 11, and any other
     * value uses 100 with 12.
     */
    private int mode;
    /**
     * Contact damage from an attack state is dealt only while attacks is 0.
     */
    private int attacks = 0;
    /**
     * While jumpHeld is true, the patrol code skips tryEngage against the player but can still
     * engage game.attackerTarget.
     */
    private boolean jumpHeld = false;
    private boolean landed = false;
    public static boolean cutscene;
    private static boolean cached = false;
    /**
     * Kind 5 state 4 treats the trigger as live only while counts[1] is above zero.
     */
    public static int[] counts;
    public static Actor activeController;
    /**
     * attacker is set to a kind-9 actor each frame it stays in attack state 6 or 41. It is cleared
     * when that actor falls (state 27) or finishes a knockdown.
     */
    public static Actor attacker;
    /**
     * In grab states 11 and 12, a value of exactly 20 in bulletCount or dragRight drags the held
     * player 10 units right or left each frame. bulletCount is checked first.
     */
    private static int bulletCount;
    private static int dragRight;
    public static boolean active;
    private static boolean leftBlocked;
    private static boolean holdFlag;
    private static boolean releaseFlag;
    public static Graphics graphics;
    public static int difficulty;
    private static boolean resetFlag;
    private static boolean sprintFlag;
    private static boolean wakeFlag;
    private static boolean stopFlag;
    private static boolean bossFightOn;
    private static boolean jumpable;
    private static boolean climbing;
    private static boolean busy;
    /**
     * chargeTime grows by 6 on each frame that the player overlaps a kind-10 actor in state 2 or
     * 3, and it is capped at game.maxCharge.
     */
    public static int chargeTime;
    private static boolean showHitboxes = false;
    private static boolean levelDone = false;
    private static boolean godMode = false;
    public static Actor selectedUnit = null;
    private static Actor[] actorPool = new Actor[32];
    /**
     * aimAngle feeds the phase given to a deflected thrown actor: (90 - 30 + 10) / 20 = 3.
     */
    private static int aimAngle = 90;
    private static boolean pausedFlag = false;
    private static boolean flashing = false;
    public static boolean combo = false;
    public static boolean blockHeld = false;
    public static boolean bossMode = false;
    public static boolean engaged = false;
    /**
     * This table is indexed by game.characterType, not by difficulty. Kind 9 compares health2
     * against half of the entry, so characterType 1 gives 120 >> 1 = 60.
     */
    private static int[] healthByDifficulty = new int[]{100, 120, 150};
    /**
     * costTable and damageTableB give the health taken from a kind-9 actor per player hit, indexed
     * by game.characterType. damageTableB is used for player state 64.
     */
    private static int[] costTable;
    private static int[] damageTableB;
    /**
     * Any nonzero actionMask makes isTargetable return false and blocks the grab in state 9/13.
     * The checkpoint saves actionMask together with allowedMask.
     */
    public static int actionMask;
    public static int allowedMask;

    /**
     * Runs one frame for this actor: integrates movement, dispatches on kind to its behaviour,
     * then refreshes the bounds if they are marked dirty and mirrors facingLeft into bit 0 of
     * flags.
     */
    public final void update2() {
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
                update3();
                break;
            case 2: {
                Actor self = this;
                // Kind 2 is a checkpoint. Touching it writes the run's progress into game.saveData
                // at fixed offsets and then removes the checkpoint, so it fires only once.
                if (isOverlapping(self.bounds, game.playerSprite.bounds)) {
                    game.cursorY = game.bombCount;
                    // The level stored at offset 14 only ever rises. If 3 is stored and the
                    // current level is 5, then 5 is written; if 6 is stored, it stays 6.
                    if (game.readByte(game.saveData, 14) < game.currentLevel) {
                        game.writeByte(game.saveData, 14, game.currentLevel);
                    }
                    // The checkpoint's own damage value and pixel position are saved together with
                    // the player's facing (1 for left) and both action masks.
                    game.writeShort(game.saveData, 15, (short) self.damage);
                    game.writeByte(game.saveData, 47, 1);
                    game.debugMode = false;
                    game.writeShort(game.saveData, 16, (short) self.posX2);
                    game.writeShort(game.saveData, 18, (short) self.posY2);
                    game.writeShort(game.saveData, 20, (short) (game.playerSprite.facingLeft ? 1 : 0));
                    game.writeShort(game.saveData, 22, (short) allowedMask);
                    game.writeShort(game.saveData, 24, (short) actionMask);
                    game.writeShort(game.saveData, 32, (short) game.stats[0]);
                    game.writeShort(game.saveData, 34, (short) game.stats[3]);
                    // stats[2] is saved divided by 1000, so 45600 is stored as 45.
                    game.writeShort(game.saveData, 36, (short) (game.stats[2] / 1000));
                    game.writeShort(game.saveData, 38, (short) game.stats[4]);
                    game.writeShort(game.saveData, 26, (short) game.barMax);
                    game.writeShort(game.saveData, 28, (short) game.ammo);
                    game.writeShort(game.saveData, 30, (short) game.ammoCount);
                    // The checkpoint is removed before the actor list is saved, so it does not
                    // save itself through saveSprite.
                    game.removeSprite(self);
                    game.countdownFrames = 0;
                    // Every live actor whose health is not -98 is saved with its current health.
                    // Empty slots are skipped.
                    for (int i5 = 0; i5 < game.spriteCount; i5++) {
                        if (game.actors[i5] != null && game.actors[i5].health != -98) {
                            game.saveSprite(game.actors[i5], game.actors[i5].health);
                        }
                    }
                    // Saving uses a stride of 14 bytes per level index. Only the first byte of
                    // each record is marked -99, and only for levels whose flagData is -99, so
                    // level index 3 writes saveBuffer[42].
                    for (int i6 = 0; i6 < game.levelCount; i6++) {
                        if (game.flagData[i6] == -99) {
                            game.saveBuffer[i6 * 14] = -99;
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
                        // to end and then calls game.changeState(12).
                        if (game.playerSprite.state != 40 && counts[1] > 0) {
                            if (isOverlapping(game.playerSprite.bounds, self.bounds)) {
                                // A role of -1 changes the game state but leaves the trigger in
                                // place. Any other role shows its message and removes the trigger.
                                if (self.role == -1) {
                                    if (game.playerSprite.state != 40 && counts[1] > 0) {
                                        game.changeState(15);
                                    }
                                } else {
                                    game.showMessage(game.getMessage(self.role));
                                    game.removeSprite(self);
                                }
                            }
                            break;
                        }
                        if (game.playerSprite.isAnimationDone()) {
                            game.changeState(12);
                        }
                        break;
                    case 8:
                        // A facing trigger fires only while the player overlaps it and one of
                        // these holds: active is true, activeController is set, or the player is
                        // in state 29 or 44.
                        if (isOverlapping(game.playerSprite.bounds, self.bounds) && (active || activeController != null
                                || game.playerSprite.state == 29 || game.playerSprite.state == 44)) {
                            // The player's bit 0 is updated together with facingLeft, because the
                            // player's own update2 may not run again before drawing.
                            game.playerSprite.facingLeft = self.facingLeft;
                            if (self.facingLeft) {
                                game.playerSprite.flags |= 1;
                            } else {
                                game.playerSprite.flags &= ~1;
                            }
                            game.showMessage(game.getMessage(self.role));
                            game.removeSprite(self);
                        }
                        break;
                    // State 10 hands control straight to game state 12 without any overlap test.
                    case 10:
                        game.changeState(12);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7: {
                Actor self2 = this;
                // Kind 7 is a short-lived hazard. It refreshes its box and damages the player with
                // hit type 4 only while in state 10, and it removes itself when its animation ends
                // in any state.
                if (this.state == 10) {
                    self2.computeBounds();
                    if (isOverlapping(self2.bounds, game.playerSprite.bounds)) {
                        game.playerSprite.receiveHit(4, 0, 0, self2);
                    }
                }
                if (self2.isAnimationDone()) {
                    game.removeSprite(self2);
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
                        if (!self.isAhead(game.playerSprite)) {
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
                                    self.facingLeft = game.playerSprite.posX2 - self.posX2 > 0;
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
                                        if (game.getTile(tileX, self.posY2 / 10 - dy) >= 12) {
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
                                if (self.chosenAction == 6 && (game.playerSprite.state == 24 || game.playerSprite.state == 22
                                        || game.playerSprite.state == 36 || game.playerSprite.state == 34)
                                        && game.playerSprite.bounds[3] < self.bounds[1] + self.bounds[3] >> 1) {
                                    if (self.role == 0) {
                                        if (game.playerSprite.facingLeft) {
                                            game.playerSprite.posX2 = self.bounds[2];
                                        } else {
                                            game.playerSprite.posX2 = self.bounds[0];
                                        }
                                    }
                                    canDealContact = false;
                                }
                                // Engagement and side-car spawning are skipped while both
                                // blockHeld and engaged are true.
                                if (!blockHeld || !engaged) {
                                    // flags2 becomes 1 when the actor is already in state 26, or
                                    // engages the player (unless jumpHeld is set), or engages
                                    // game.attackerTarget while that actor is in state 6 or 12.
                                    if (self.state == 26 || !self.jumpHeld && self.tryEngage(game.playerSprite)
                                            || game.attackerTarget != null && (game.attackerTarget.state == 6
                                            || game.attackerTarget.state == 12) && self.tryEngage(game.attackerTarget)) {
                                        self.flags2 = 1;
                                    }
                                    // Side-car 4 spawns only when the player is behind, within 26
                                    // units horizontally and 10 vertically, facing the same way,
                                    // with the HUD hidden and the block/engage pair not both set.
                                    // In every other case the actor stops moving.
                                    if (!self.isAhead(game.playerSprite) && Math.abs(self.posX2 - game.playerSprite.posX2) < 26
                                            && Math.abs(self.posY2 - game.playerSprite.posY2) < 10
                                            && game.playerSprite.facingLeft == self.facingLeft
                                            && (!blockHeld || !engaged) && !game.hudVisible) {
                                        self.spawnSideCar(4, 45);
                                    } else {
                                        self.stopMoving();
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
                                if (isOverlapping(game.playerSprite.bounds, self.bounds)) {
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
                                if (blockHeld && engaged || Math.abs(self.posX2 - game.playerSprite.posX2) > 70) {
                                    canBeThrown = true;
                                    game.stateTimer = 0;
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
                                // game.chargeTime.
                                if (flashing) {
                                    pausedFlag = false;
                                    game.changeState(13);
                                    game.chargeTime = 0;
                                }
                                self.flags2 = 1;
                                if (game.getTile(self.bounds[0] / 10, self.bounds[3] / 10 - 1) < 12
                                        && game.getTile(self.bounds[2] / 10, self.bounds[3] / 10 - 1) < 12) {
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
                                if (game.getTile(self.posX2 / 10 + 1, self.posY2 / 10) != 20) {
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
                                if (self.target == null && Math.abs(self.posX2 - game.playerSprite.posX2) < 53 && self.phase >= 6) {
                                    if (game.isLatchClear(1)) {
                                        game.latchPressed(1);
                                        if (game.loadTextLines(0, 0, 51, -1)) {
                                            game.changeState(21);
                                        }
                                    }
                                    self.spawnSideCar(13, 57);
                                }
                                // The grab needs the actor's target set, the player within 53
                                // units, not in state 48, 49 or 36, holding keys 33024, and
                                // actionMask at 0.
                                if (self.target != null && Math.abs(self.posX2 - game.playerSprite.posX2) < 53
                                        && game.playerSprite.state != 48 && game.playerSprite.state != 49
                                        && game.playerSprite.state != 36 && game.isHeld(33024) && actionMask == 0) {
                                    // The player is turned to face the actor before being launched
                                    // at 1706, which is about 6.7 pixels per frame, toward it.
                                    if (!game.playerSprite.isAhead(self)) {
                                        game.playerSprite.facingLeft = !game.playerSprite.facingLeft;
                                    }
                                    game.playerSprite.velX = game.playerSprite.facingLeft ? -1706 : 1706;
                                    self.stopMoving();
                                    self.spawnSideCar(14, 45);
                                    game.playerSprite.setActionMapped(self.mode == 0 ? 99 : 100);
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
                                        && (game.playerSprite.state == (game.hudVisible ? 234 : 119)
                                        || game.playerSprite.state == (game.hudVisible ? 233 : 30)
                                        || game.playerSprite.state == (game.hudVisible ? 229 : 69))) {
                                    canBeThrown = true;
                                    game.stateTimer = 0;
                                    self.setActionMapped(self.armed ? 35 : 3);
                                    break;
                                }
                                // A vertical gap of more than 30 units between the feet also
                                // cancels the attack. The code then falls through into the 14/51
                                // body on the same frame.
                                if (Math.abs(self.bounds[3] - game.playerSprite.bounds[3]) > 30) {
                                    game.stateTimer = 0;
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
                                    if (isOverlapping(game.playerSprite.bounds, self.bounds)) {
                                        if (game.playerSprite.posX2 <= self.posX2) {
                                            game.playerSprite.posX2 = self.bounds[0] - (self.bounds[2] - self.bounds[0] >> 2);
                                        } else {
                                            game.playerSprite.posX2 = self.bounds[2] + (self.bounds[2] - self.bounds[0] >> 2);
                                        }
                                        game.clearKeys();
                                    }
                                    // The guard's attack box hits the player with hit type 4 using
                                    // attackPower. A player in state 62 whose attack box reaches
                                    // the guard sends it to state 48, where it is removed.
                                    if (isOverlapping(game.playerSprite.bounds, self.altBounds)) {
                                        game.playerSprite.receiveHit(4, self.attackPower, 0, self);
                                        break dispatch;
                                    }
                                    if (isOverlapping(self.bounds, game.playerSprite.altBounds) && game.playerSprite.state == 62) {
                                        self.setActionMapped(48);
                                        break dispatch;
                                    }
                                    // Sighting range is angle × 10 units behind and angleStep × 10
                                    // ahead, within 20 units vertically, and is ignored while the
                                    // player is in state 135. With angle 4, a player up to 39
                                    // units to the left turns the guard.
                                    if (self.isAhead(game.playerSprite) && game.playerSprite.state != 135
                                            && Math.abs(self.posY2 - game.playerSprite.posY2) < 20
                                            && (self.posX2 >= game.playerSprite.posX2 && self.posX2 - self.angle * 10 < game.playerSprite.posX2
                                            || self.posX2 <= game.playerSprite.posX2 && self.posX2 + self.angleStep * 10 > game.playerSprite.posX2)) {
                                        if (self.posX2 < game.playerSprite.posX2) {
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
                                    self.stopMoving();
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
                                    self.stopMoving();
                                    game.playerSprite.posX2 = self.posX2;
                                    game.playerSprite.posY2 = self.posY2;
                                    self.moveAndCollide(true);
                                    // The shared drag counters move the actor and the player
                                    // together by 10 units, and the camera is kept 64 units left
                                    // of the player.
                                    if (bulletCount == 20) {
                                        game.playerSprite.posX2 = self.posX2 += 10;
                                    } else if (dragRight == 20) {
                                        game.playerSprite.posX2 = self.posX2 -= 10;
                                    }
                                    game.cameraX2 = game.playerSprite.posX2 - 64;
                                }
                                // When the hold animation ends, the actor knocks itself down
                                // (health2 = 0, state 21) and applies hit type 6 to the player
                                // with value 98 at the actor's x.
                                if (self.isAnimationDone()) {
                                    game.playSoundLooped(31);
                                    self.stopMoving();
                                    self.health2 = 0;
                                    self.setActionMapped(21);
                                    game.playerSprite.receiveHit(6, 98, self.posX2, self);
                                    game.playerSprite.stopMoving();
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
                                int xPos3 = self.posX2 / 10 + (self.facingLeft ? 1 : -1);
                                boolean f = false;
                                for (int i3 = 1; i3 <= 3; i3++) {
                                    if (game.getTile(xPos3, self.posY2 / 10 - i3) >= 12) {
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
                                    self.stopMoving();
                                    finished = true;
                                    if (game.getTile(self.posX2 / 10, self.posY2 / 10) == 19) {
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
                                    game.playSoundLooped(23);
                                    finished = true;
                                    if (game.getTile(self.posX2 / 10, self.posY2 / 10) == 19) {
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
                                self.stopMoving();
                                if (game.getTile(self.bounds[0] / 10, self.bounds[3] / 10 - 1) < 12
                                        && game.getTile(self.bounds[2] / 10, self.bounds[3] / 10 - 1) < 12
                                        && game.getTile(self.bounds[0] / 10, self.bounds[3] / 10 - 2) < 12
                                        && game.getTile(self.bounds[2] / 10, self.bounds[3] / 10 - 2) < 12) {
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
                                game.stateTimer = 30;
                                Actor playerSprite = game.playerSprite;
                                game.playerSprite.velY = 0;
                                playerSprite.velX = 0;
                                game.playerSprite.posY2 = self.bounds[1];
                                game.playerSprite.posX2 = self.bounds[0] + self.bounds[2] >> 1;
                                // The fixed-point copies are written as well, so the carry-over at
                                // the top of the player's next update2 adds no extra offset.
                                game.playerSprite.posY = game.playerSprite.posY2 << 8;
                                game.playerSprite.posX = game.playerSprite.posX2 << 8;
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
                                if (game.playerSprite.flags2 <= 1) {
                                    game.stateTimer = 0;
                                }
                                // Landing snaps the actor to just inside its tile row. If only the
                                // tile below is ground, it first moves down one row, so posY2 137
                                // becomes 147 and then 141.
                                if (game.getTile(self.posX2 / 10, self.posY2 / 10) >= 18
                                        || game.getTile(self.posX2 / 10, self.posY2 / 10 + 1) >= 18) {
                                    if (game.getTile(self.posX2 / 10, self.posY2 / 10) < 18
                                            && game.getTile(self.posX2 / 10, self.posY2 / 10 + 1) >= 18) {
                                        self.posY2 += 10;
                                    }
                                    // Only posY2 changes here. The next update2 folds the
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
                                if (!self.isWallAhead() && game.getTile(self.posX2 / 10, self.posY2 / 10) != 2) {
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
                                if (game.getTile(self.bounds[0] / 10, self.posY2 / 10) >= 12) {
                                    self.facingLeft = true;
                                } else if (game.getTile(self.bounds[2] / 10, self.posY2 / 10) >= 12) {
                                    self.facingLeft = false;
                                }
                                if (self.isAnimationDone()) {
                                    if (self.chosenAction == 0) {
                                        game.stateTimer = 0;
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
                                if (isOverlapping(self.bounds, game.playerSprite.bounds)) {
                                    game.playerSprite.receiveHit(4, 0, 0, self);
                                }
                            case 86:
                                if (self.isAnimationDone()) {
                                    game.stateTimer = 0;
                                    self.setActionMapped(87);
                                }
                                break dispatch;
                            // State 48 only waits for its animation and then removes the actor.
                            case 48:
                                if (self.isAnimationDone()) {
                                    game.removeSprite(self);
                                }
                                break dispatch;
                            // Role-2 scan state: a guard that is touched pushes the player out as
                            // in state 14 and faces them. At the end of each scan animation it
                            // either strikes (state 14) or turns around.
                            case 49:
                                if (self.role == 2) {
                                    if (isOverlapping(game.playerSprite.bounds, self.bounds)) {
                                        if (game.playerSprite.posX2 <= self.posX2) {
                                            game.playerSprite.posX2 = self.bounds[0] - (self.bounds[2] - self.bounds[0] >> 2);
                                        } else {
                                            game.playerSprite.posX2 = self.bounds[2] + (self.bounds[2] - self.bounds[0] >> 2);
                                        }
                                        if (game.playerSprite.posX2 <= self.posX2) {
                                            self.facingLeft = true;
                                        } else {
                                            self.facingLeft = false;
                                        }
                                        game.clearKeys();
                                    }
                                    if (isOverlapping(game.playerSprite.bounds, self.altBounds)) {
                                        game.playerSprite.receiveHit(4, self.attackPower, 0, self);
                                    } else if (isOverlapping(self.bounds, game.playerSprite.altBounds) && game.playerSprite.state == 62) {
                                        self.setActionMapped(48);
                                    } else if (self.isAnimationDone()) {
                                        // Here player state 134 also blocks sighting, and unlike
                                        // state 14 the check does not need isAhead.
                                        if (game.playerSprite.state != 135 && game.playerSprite.state != 134
                                                && Math.abs(self.posY2 - game.playerSprite.posY2) < 20
                                                && (self.posX2 >= game.playerSprite.posX2 && self.posX2 - self.angle * 10 < game.playerSprite.posX2
                                                || self.posX2 <= game.playerSprite.posX2 && self.posX2 + self.angleStep * 10 > game.playerSprite.posX2)) {
                                            if (self.posX2 < game.playerSprite.posX2) {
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
                            // altTargetIndex. Both move at ±682 until carrier.isBlockedAhead2()
                            // returns false.
                            case 54:
                                if (self.carrier == null && self.altTargetIndex != -1) {
                                    self.carrier = game.findSpriteById(self.altTargetIndex);
                                }
                                // The chained assignment gives the carrier exactly the actor's
                                // velocity, so the two stay together.
                                self.carrier.velX = self.velX = self.facingLeft ? -682 : 682;
                                self.carrier.setActionMapped(23);
                                // On release the carrier drops with velY 2560 into state 10. The
                                // actor detaches, turns and resumes patrol.
                                if (!self.carrier.isBlockedAhead2()) {
                                    self.carrier.setActionMapped(10);
                                    self.carrier.velY = 2560;
                                    self.setCarrier((Actor) null);
                                    self.facingLeft = !self.facingLeft;
                                    self.setActionMapped(self.armed ? 35 : 3);
                                }
                                break;
                            // State 55 dashes at 1365 for a time set by linkId. Because of the
                            // post-decrement, linkId 2 tests 2, 1, 0 and only reaches state 32 on
                            // the fourth frame.
                            case 55:
                                if (game.playerSprite.flags2 <= 1) {
                                    game.stateTimer = 0;
                                }
                                self.moveAndCollide(true);
                                self.velX = self.facingLeft ? -1365 : 1365;
                                if (self.linkId-- < 0) {
                                    self.setActionMapped(32);
                                }
                                if (isOverlapping(game.playerSprite.bounds, self.altBounds)) {
                                    self.setActionMapped(32);
                                    game.playerSprite.receiveHit(4, 0, 0, self);
                                }
                                // Holding keys 65568 while touching the dashing actor puts the
                                // player into action 210 and this actor into state 56.
                                if (isOverlapping(game.playerSprite.bounds, self.bounds) && game.isHeld(65568)) {
                                    game.playerSprite.setActionMapped(210);
                                    self.setActionMapped(56);
                                }
                                break dispatch;
                            // State 58 aligns to the tile row of its top edge plus 5, so top 123
                            // gives posY2 125. It moves at 512 only over tile 5.
                            case 58:
                                self.posY2 = self.bounds[1] / 10 * 10 + 5;
                                if (game.getTile(self.posX2 / 10, self.posY2 / 10) == 5) {
                                    self.velX = self.facingLeft ? -512 : 512;
                                } else {
                                    self.setActionMapped(59);
                                }
                                // Coming within 53 units of the player switches to state 60. This
                                // check runs last, so it wins over the switch to 59 above.
                                if (Math.abs(self.posX2 - game.playerSprite.posX2) < 53) {
                                    self.setActionMapped(60);
                                }
                                break dispatch;
                            // State 59 attaches a carrier when bit 0x10 is set, then follows its
                            // leader through snapToLeader.
                            case 59:
                                self.pushPlayer();
                                if (self.carrier == null && self.altTargetIndex != -1 && (self.flags & 0x10) != 0) {
                                    self.setCarrier(game.findSpriteById(self.altTargetIndex));
                                }
                                self.snapToLeader();
                                // Because of short-circuit evaluation, delay counts down only on
                                // frames when isBlockedAhead and tryPickupItem2 both return false.
                                if (!self.isBlockedAhead() && !self.tryPickupItem2() && (self.delay-- < 0 && self.canReachPlayer())) {
                                    self.setActionMapped(60);
                                }
                                break dispatch;
                            // State 60 attacks through its altBounds until the animation ends,
                            // then returns to 59 with a 15-frame delay.
                            case 60:
                                self.pushPlayer();
                                self.snapToLeader();
                                if (!self.isBlockedAhead() && !self.tryPickupItem2()) {
                                    if (self.isAnimationDone()) {
                                        self.delay = 15;
                                        self.setActionMapped(59);
                                    }
                                    if (isOverlapping(self.altBounds, game.playerSprite.bounds)) {
                                        game.playerSprite.receiveHit(4, 0, 0, self);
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
                                        self.setCarrier((Actor) null);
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
                        for (int i4 = 0; i4 < game.poolCount; i4++) {
                            if (game.items[i4] != null && game.items[i4].kind == trapKind && game.items[i4].state == trapState
                                    && game.items[i4].altBounds != null && self.bounds != null
                                    && isOverlapping(self.bounds, game.items[i4].altBounds)) {
                                onTrap = true;
                                break;
                            }
                        }
                        // A trap, or tile 2 underfoot, kills the actor outright with health2 0 and
                        // state 21. It does not apply again while the actor is already knocked
                        // down or finishing.
                        if ((onTrap || game.getTile(self.posX2 / 10, self.posY2 / 10 + 1) == 2) && self.state != 21 && !finished) {
                            self.health2 = 0;
                            finished = true;
                            self.setActionMapped(21);
                        }
                        // With no ground tile (12 or above, or tile 7) at the actor's position or
                        // below it, and not on tile 2, the actor enters the edge state 29. State
                        // 64 is exempt.
                        if (game.getTile(self.posX2 / 10, self.posY2 / 10) < 12 && game.getTile(self.posX2 / 10, self.posY2 / 10 + 1) < 12
                                && game.getTile(self.posX2 / 10, self.posY2 / 10) != 7 && game.getTile(self.posX2 / 10, self.posY2 / 10 + 1) != 7
                                && game.getTile(self.posX2 / 10, self.posY2 / 10 + 1) != 2 && self.state != 64) {
                            self.setActionMapped(29);
                        }
                        // A finished actor releases the attacker slot and skips counters, throws,
                        // hits and contact for this frame.
                        if (finished) {
                            attacker = null;
                            if (game.playerSprite.flags2 <= 1) {
                                game.stateTimer = 0;
                            }
                            break;
                        }
                        if (checkCounter) {
                            // A counter happens when the player's non-empty attack box lands while
                            // the player is in an attack state. The player receives hit type 17
                            // and the actor enters state 17, unless it is already there.
                            if (game.playerSprite.altBounds[0] != game.playerSprite.altBounds[2]
                                    && isOverlapping(self.bounds, game.playerSprite.altBounds) && isTargetable()) {
                                game.playerSprite.receiveHit(17, 0, 0, self);
                                if (self.state != 17) {
                                    self.setActionMapped(17);
                                }
                            }
                        }
                        // The throw check needs the player within 33 units horizontally and 13
                        // vertically, holding keys 65568, and not in state 203 or the
                        // HUD-dependent state 244 or 4.
                        if (canBeThrown) {
                            int xDiff = game.playerSprite.posX2 - self.posX2;
                            int yDiff = game.playerSprite.posY2 - self.posY2;
                            int absX = xDiff < 0 ? -xDiff : xDiff;
                            int absY = yDiff < 0 ? -yDiff : yDiff;
                            int hitState = -1;
                            boolean thrown;
                            if (game.playerSprite.state != 203 && game.playerSprite.state != (game.hudVisible ? 244 : 4)) {
                                if (game.isHeld(65568) && absX < 33 && absY < 13) {
                                    Actor throwCarrier = game.playerSprite;
                                    // The player throws when the two face opposite ways with the
                                    // player on the side it faces, or when the player is ahead of
                                    // the actor. Both require the HUD to be hidden.
                                    if (throwCarrier.facingLeft != self.facingLeft
                                            && throwCarrier.posX2 > self.posX2 == throwCarrier.facingLeft && !game.hudVisible) {
                                        self.target = null;
                                        hitState = 23;
                                        // The player receives hit type 6 with value 39, positioned
                                        // 13 units to the side of the actor that the player came
                                        // from.
                                        game.playerSprite.receiveHit(6, 39, xDiff < 0 ? self.posX2 - 13 : self.posX2 + 13, self);
                                    } else if (game.playerSprite.isAhead(self) && !game.hudVisible) {
                                        self.target = null;
                                        hitState = 23;
                                        game.playerSprite.receiveHit(6, 39, xDiff < 0 ? self.posX2 - 13 : self.posX2 + 13, self);
                                    }
                                    // The player is turned toward the actor whenever it is in
                                    // throw range, even if no throw happens.
                                    game.playerSprite.facingLeft = self.posX2 < game.playerSprite.posX2;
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
                                            game.playSoundLooped(31);
                                        } else {
                                            self.setActionMapped(5);
                                            game.playSoundLooped(31);
                                        }
                                    } else if (self.kind == 9) {
                                        self.setActionMapped(hitState);
                                        if (hitState == 21) {
                                            game.playSoundLooped(31);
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
                                game.playerSprite.health2 = 3;
                                break;
                            }
                        }
                        if (canBeHit) {
                            boolean isBlocked;
                            hitCheck:
                            {
                                // A hit needs isTargetable, a non-empty player attack box, and
                                // overlap with the actor's bounds.
                                if (isTargetable() && game.playerSprite.altBounds[0] != game.playerSprite.altBounds[2]
                                        && isOverlapping(self.bounds, game.playerSprite.altBounds)) {
                                    // A role-2 guard ignores player state 64 entirely. Other hits
                                    // subtract the per-character cost from health2.
                                    if (game.playerSprite.state == 64) {
                                        if (self.role == 2) {
                                            isBlocked = true;
                                            break hitCheck;
                                        }
                                        self.health2 -= damageTableB[game.characterType];
                                    } else {
                                        self.health2 -= costTable[game.characterType];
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
                                                if (self.health2 <= healthByDifficulty[game.characterType] >> 1) {
                                                    self.landed = true;
                                                    self.setActionMapped(8);
                                                    game.playSoundLooped(31);
                                                } else {
                                                    self.setActionMapped(8);
                                                    game.playSoundLooped(31);
                                                }
                                            } else if (self.kind == 18) {
                                                if (game.playerSprite.state == 64) {
                                                    game.playerSprite.posX2 = self.posX2 + (self.facingLeft ? -30 : 30);
                                                    game.playerSprite.posY2 = self.posY2;
                                                }
                                                game.playSoundLooped(31);
                                                self.setActionMapped(3);
                                            } else if (self.kind == 16) {
                                                if (self.baseY == 0) {
                                                    if (self.maxHealth - self.health2 > costTable[game.characterType] << 2 || self.health2 < 90) {
                                                        if (self.health2 < 90) {
                                                            self.health2 = 89;
                                                        }
                                                        game.playerSprite.setActionMapped(8);
                                                        if (self.state != 2) {
                                                            self.setActionMapped(2);
                                                        }
                                                        isBlocked = true;
                                                        break hitCheck;
                                                    }
                                                    game.playSoundLooped(31);
                                                    self.setActionMapped(3);
                                                } else if (self.maxHealth - self.health2 > costTable[game.characterType] << 2) {
                                                    self.facingLeft = !self.facingLeft;
                                                    self.setActionMapped(25);
                                                } else {
                                                    game.playSoundLooped(31);
                                                    self.setActionMapped(26);
                                                }
                                            }
                                        } else if (self.kind == 9) {
                                            self.target = null;
                                            self.setActionMapped(23);
                                            game.playerSprite.receiveHit(6, 62, game.playerSprite.facingLeft ? self.posX2 + 13 : self.posX2 - 13, self);
                                        } else if (self.kind == 16) {
                                            if (self.baseY == 0) {
                                                self.setActionMapped(16);
                                                game.playSoundLooped(31);
                                                game.playerSprite.receiveHit(6, 62, game.playerSprite.facingLeft ? self.posX2 + 13 : self.posX2 - 13, self);
                                            } else {
                                                game.playSoundLooped(31);
                                                self.setActionMapped(27);
                                            }
                                        }
                                        // Any landed hit notifies the player and sets a timer of 3
                                        // for player states 63 and 64, or 2 otherwise.
                                        game.playerSprite.onHitLanded();
                                        if (game.playerSprite.state == 64) {
                                            game.playerSprite.setTimer(3);
                                        } else if (game.playerSprite.state == 63) {
                                            game.playerSprite.setTimer(3);
                                        } else {
                                            game.playerSprite.setTimer(2);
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
                                game.playerSprite.health2 = 3;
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
                                        || !isOverlapping(game.playerSprite.bounds, self.altBounds)) {
                                    // An attack state whose box misses the player plays sound 32
                                    // instead. This happens on every such frame.
                                    if ((self.state == (self.armed ? 40 : 10) || self.state == 14) && self.attacks == 0
                                            && self.altBounds[0] != self.altBounds[2]
                                            && !isOverlapping(game.playerSprite.bounds, self.altBounds)) {
                                        game.playSoundLooped(32);
                                    }
                                } else {
                                    // In state 51 the first contact also sets this actor's timer
                                    // to 3.
                                    if (self.state == 51 && self.attacks == 0) {
                                        self.setTimer(3);
                                    }
                                    // Player states 36 and 22 receive hit type 20 instead of 4,
                                    // with the same attackPower.
                                    if (game.playerSprite.state != 36 && game.playerSprite.state != 22) {
                                        game.playerSprite.receiveHit(4, self.attackPower, 0, self);
                                    } else {
                                        game.playerSprite.receiveHit(20, self.attackPower, 0, self);
                                    }
                                }
                            }
                        }
                        // Bit 0x10 of flags mirrors whether flags2 is nonzero. That bit is what
                        // lets state 59 attach a carrier.
                        if (self.flags2 == 0) {
                            self.flags &= ~0x10;
                            if (game.playerSprite.flags2 > 2 && self.canReachPlayer()) {
                                game.playerSprite.receiveHit(32, 0, 0, self);
                            }
                        } else {
                            // An engaged actor hits the player with hit type 32 only while the
                            // player's flags2 is at most 1, the player is ahead of it, and
                            // chosenAction is nonzero.
                            self.flags |= 0x10;
                            if (game.playerSprite.flags2 <= 1 && game.playerSprite.isAhead(self) && self.chosenAction != 0) {
                                game.playerSprite.receiveHit(32, 0, 0, self);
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
                        if (game.thrownActor != null && (game.thrownActor.flags & 0x80) == 0
                                && lineIntersects(game.thrownActor.posX + game.thrownActor.velX >> 8,
                                game.thrownActor.posY + game.thrownActor.velY >> 8, game.thrownActor.posX2,
                                game.thrownActor.posY2, self.altBounds[0], self.altBounds[1], self.altBounds[2],
                                self.altBounds[3])) {
                            game.thrownActor.setActionMapped(12);
                            game.thrownActor.phase = (aimAngle - 30 + 10) / 20;
                        }
                        self.stepProjectile();
                        break;
                    }
                    case 2:
                    case 3:
                        break;
                    case 4:
                        if (isTargetable() && isOverlapping(game.playerSprite.altBounds, self.bounds)) {
                            // A struck actor starts falling. velY 2560 gains the one-frame 512
                            // impulse, giving 3072, and bit 0x10 is set.
                            self.velY = 2560;
                            self.accelY = 512;
                            self.flags |= 0x10;
                            self.setActionMapped(5);
                            // A positive linkId shows that message and resets the player to action
                            // 0.
                            if (self.linkId > 0) {
                                game.showMessage(game.getMessage(self.linkId));
                                game.playerSprite.setActionMapped(0);
                            }
                        }
                        break dispatch;
                    // A falling actor is removed when stepProjectile returns true or when it
                    // reaches a tile of value 20 or more.
                    case 5:
                        if (self.stepProjectile()) {
                            game.removeSprite(self);
                            break dispatch;
                        }
                        if (game.getTile(self.posX2 / 10, self.posY2 / 10) >= 20) {
                            self.velY = 0;
                            self.posY2 = self.posY2 / 10 * 10;
                            game.removeSprite(self);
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
                if (isOverlapping(self.bounds, game.playerSprite.bounds) && (chargeTime += 6) > game.maxCharge) {
                    chargeTime = game.maxCharge;
                }
                // State 3 pushes the player away and deals hit type 4 through its altBounds,
                // unless the player is in state 40.
                if (self.state == 3 && game.playerSprite.state != 40 && isOverlapping(self.altBounds, game.playerSprite.bounds)) {
                    self.pushPlayer();
                    game.playerSprite.receiveHit(4, 0, 0, self);
                }
                // A kind-17 carrier in state 7 that carries the player into the box sends this
                // actor to state 8.
                if (self.state == 3 && game.playerSprite.carrier != null && game.playerSprite.carrier.kind == 17
                        && game.playerSprite.carrier.state == 7
                        && isOverlapping(self.altBounds, game.playerSprite.carrier.bounds)) {
                    self.setActionMapped(8);
                }
                break;
            }
            case 11:
                updatePhysics();
                break;
            case 12:
                updateProp();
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
     * this actor through target2 while bossMode allows a grab.
     */
    private void updateGrab() {
        engaged = true;
        switch (this.state) {
            // In state 0, touching the player while bossMode is on starts the grab. The player's
            // actionTimer is set 2 below this actor's, and the player is stopped.
            case 0:
                if (isOverlapping(this.bounds, game.playerSprite.bounds) && bossMode) {
                    setActionMapped(1);
                    game.playSoundLooped(25);
                    game.playerSprite.target2 = this;
                    game.playerSprite.actionTimer = this.actionTimer - 2;
                    game.playerSprite.velX = 0;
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
                    game.playerSprite.velX = 0;
                    game.playerSprite.setActionMapped(36);
                    return;
                }
                return;
            // In state 2, pressing or holding keys 16388 while touching ends bossMode and starts
            // player action 224. Moving away unlinks the player and sets its actionTimer to 101.
            case 2:
                if (isOverlapping(this.bounds, game.playerSprite.bounds) && bossMode) {
                    if (game.isHeld(16388) || game.isPressedThisFrame(16388)) {
                        bossMode = false;
                        game.playerSprite.velX = 0;
                        game.playerSprite.setActionMapped(224);
                        game.clearKeys();
                        return;
                    }
                    return;
                }
                if (game.playerSprite.target2 == this) {
                    game.playerSprite.target2 = null;
                    game.playerSprite.actionTimer = 101;
                    return;
                }
                return;
            // In state 3, holding key 1 while touching gives the player ammo2 = 3 - characterType
            // (3 for type 0, 1 for type 2) and starts action 214. The player must not be in state
            // 34 or 36.
            case 3:
                if (isOverlapping(this.bounds, game.playerSprite.bounds) && game.playerSprite.state != 34 && game.playerSprite.state != 36 && game.isHeld(1)) {
                    game.playerSprite.ammo2 = 3 - game.characterType;
                    game.playerSprite.velX = 0;
                    game.playerSprite.setActionMapped(214);
                    game.clearKeys();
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
        switch (game.playerSprite.state) {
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
