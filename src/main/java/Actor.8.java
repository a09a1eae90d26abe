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
public final class Actor implements Renderable {
    public int posX;
    public int flags;
    private int prevState = -1;
    /**
     * Starts at -1, which matches no case in the switches below, so nothing state-specific runs
     * until setActionMapped gives the actor a real state.
     */
    public int state = -1;
    public int phase;
    /**
     * A rectangle stored as [left, top, right, bottom]. Indices 0 and 2 are compared with x
     * positions and indices 1 and 3 with y positions, and posX2/10, posY2/10 give the tile cell
     * passed to GameState.getTile.
     */
    public int[] bounds;
    /**
     * A second rectangle. updateAi and the launcher use it as the reach of an attack against the
     * player, and checkPickups uses it as the zone the player must stand in.
     */
    public int[] altBounds;
    /**
     * Only element 0 is read; it is the frame handed to the animation at the start of
     * updateSpecialMoves.
     */
    private int[] path;
    public PagedText animation;
    public Actor target;
    /**
     * updateAi reads bounds[0] and bounds[2] of the player's carrier as the two edges this actor
     * can jump to.
     */
    public Actor carrier;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    public int posX2;
    public int posY2;
    private boolean landed = false;
    public int baseSpeed = 10;
    public boolean facingLeft;
    public int kind;
    private int extraA;
    public int actionTimer;
    public int flags2;
    private int chosenAction;
    public int health2;
    private boolean charging = false;
    private boolean armed = false;
    public int delay;
    private int attackPower;
    /**
     * In state 3 this is the x position at which the actor stops. It is set from the player's
     * carrier's carrier in state 10.
     */
    private int angle;
    /**
     * The state that state 3 switches to once the actor passes angle; state 10 sets it to 25.
     */
    public int angleStep;
    public int baseY;
    /**
     * checkPickups uses this value to choose the kind of trigger. In updateAi state 10 it instead
     * holds a snapshot of health2, used to measure how much damage was taken since the snapshot.
     */
    public int linkId;
    /**
     * checkPickups passes the attached sprite's value to GameState.findSpriteById, so here it
     * serves as the id of a linked sprite.
     */
    private int maxHealth;
    /**
     * Passed to setSpinOut as spin; the value 1 picks state 13 on landing, and any other value
     * picks state 9.
     */
    private int mode;
    public static boolean cutscene;
    private static boolean cached = false;
    private static int[] frameTable = new int[4];
    public static int[] ammo;
    /**
     * Set to the actor running updateAi, and cleared when that actor's defeat animation in state
     * 14 ends.
     */
    public static Actor attacker;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    private static boolean inWater;
    private static boolean airControl;
    private int attacks = 0;
    private static boolean canMove;
    private static boolean boosted;
    private static boolean blinking;
    public static Actor selectedUnit = null;
    private static Actor[] actorPool = new Actor[32];
    /**
     * A meter shared by all actors and filled by isSkidding. Any player state other than the three
     * skid states resets it to zero.
     */
    public static int coins;
    public static boolean combo = false;
    /**
     * Toggled by updateTowing. While it and engaged are both true, updateChase and setSpinOut
     * return at once and do nothing.
     */
    public static boolean blockHeld = false;
    public static boolean engaged = false;
    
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
                            GameState.playerSprite.setAttack(20, 0, 0, this);
                        } else {
                            GameState.playerSprite.setAttack(4, 0, 0, this);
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
                            GameState.playerSprite.setAttack(20, 0, 0, this);
                        } else {
                            GameState.playerSprite.setAttack(4, 0, 0, this);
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
                            GameState.playerSprite.setAttack(20, 0, 0, this);
                        } else {
                            GameState.playerSprite.setAttack(4, 0, 0, this);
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
                    if (posX2 < 50 || posX2 > (GameState.layerCount - 5) * 10) {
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
                        GameState.changeState(15);
                        attacker = null;
                    } 
                    break decide;
                // A charge at 1024 in which the body rectangle, not altBounds, hurts the player.
                case 17:
                    checkOverlap = false;
                    velX = facingLeft ? -1024 : 1024;
                    if (rectsOverlap(bounds, GameState.playerSprite.bounds)) {
                        GameState.playerSprite.setAttack(4, 0, 0, this);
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
                        GameState.playerSprite.setAttack(4, 0, 0, this);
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
        // Applies only when the actor is within the 128 units to the right of cameraX2, within 40
        // units of the player vertically, and in a state below 17 that is not one of the listed
        // exceptions. The player then takes attack 32 and bonus is set to 30. If the player is not
        // facing the actor, the player is turned round, keys are cleared, this actor is stopped
        // and the player re-decides its action.
        if (posX2 < GameState.cameraX2 + 128 && posX2 > GameState.cameraX2 && state < 17 && state != 11 && state != 0 && state != 22 && state != 12 && state != 14 && Math.abs(posY2 - GameState.playerSprite.posY2) < 40) {
            GameState.playerSprite.setAttack(32, 0, 0, this);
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
        if (posX2 <= 50 && facingLeft || posX2 >= (GameState.layerCount - 5) * 10 && !facingLeft) {
            facingLeft = !facingLeft;
        } 
    }
    
    /**
     * Each linkId from 10 to 13 owns one GameState limit: coinCount (left), cameraX3 (right),
     * cameraY3 (top) or ammo2 (bottom). The limit is cleared first if it still holds this actor's
     * edge, and is set again below only while the trigger still applies. This way a limit lapses
     * once the player leaves the zone.
     */
    private void checkPickups() {
        if (linkId == 10 && bounds[0] == GameState.coinCount) {
            GameState.coinCount = 0;
        }
        if (linkId == 11 && bounds[2] == GameState.cameraX3) {
            GameState.cameraX3 = 0;
        }
        if (linkId == 12 && bounds[1] == GameState.cameraY3) {
            GameState.cameraY3 = 0;
        }
        if (linkId == 13 && bounds[3] == GameState.ammo2) {
            GameState.ammo2 = 0;
        }
        // Nothing else happens unless this actor's bounds overlap the GameState.tileIndex
        // rectangle.
        if (!rectsOverlap(bounds, GameState.tileIndex)) {
            return;
        }
        Actor sprite = GameState.playerSprite;
        if ((GameState.playerSprite.flags2 & 0x20) != 0) {
            sprite = null;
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
                    GameState.markSpriteBounds(this);
                } else if (GameState.attachedSprite != null && !rectsOverlap(sprite.bounds, GameState.attachedSprite.bounds)) {
                    GameState.detachSprite();
                } 
                if (rectsOverlap(sprite.bounds, bounds) && GameState.attachedSprite != null && GameState.findSpriteById(GameState.attachedSprite.maxHealth) != null && isSafeTarget(GameState.findSpriteById(GameState.attachedSprite.maxHealth))) {
                    GameState.detachSprite();
                    GameState.removeSprite(this);
                    return;
                } 
                break;
            case 1:
                // Marks only when nothing is attached yet. A missing linked sprite also counts as
                // safe, so the actor also removes itself when findSpriteById finds nothing.
                if (GameState.attachedSprite == null && rectsOverlap(sprite.bounds, altBounds)) {
                    GameState.markSpriteBounds(this);
                }
                if (GameState.attachedSprite != null && isSafeTarget(GameState.findSpriteById(GameState.attachedSprite.maxHealth))) {
                    GameState.detachSprite();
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
                        GameState.cameraShiftY = GameState.player.posX2 - (altBounds[2] - posX2);
                    }
                    if (altBounds[3] - posY2 != 0) {
                        GameState.cursorRow = GameState.player.posY2 - (altBounds[3] - posY2);
                    }
                    GameState.removeSprite(this);
                    return;
                } 
                break;
            case 10:
                if (rectsOverlap(bounds, GameState.tileIndex) && rectsOverlap(altBounds, sprite.bounds)) {
                    GameState.coinCount = bounds[0];
                    // With extraA set to 1, the player is held at 10 units inside the left limit
                    // while facing left, or while in state 10 facing right. For example, with
                    // limit 300 and the player at 305, the player is moved to 310 and stopped.
                    if (extraA == 1 && GameState.playerSprite.posX2 <= GameState.coinCount + 10 && ((GameState.playerSprite.facingLeft && GameState.playerSprite.state != 10) || (!GameState.playerSprite.facingLeft && GameState.playerSprite.state == 10))) {
                        GameState.playerSprite.velX = 0;
                        GameState.playerSprite.posX2 = GameState.coinCount + 10;
                        return;
                    } 
                } 
                break;
            case 11:
                if (rectsOverlap(bounds, GameState.tileIndex) && rectsOverlap(altBounds, sprite.bounds)) {
                    GameState.cameraX3 = bounds[2];
                    // The same clamp at 10 units inside the right limit, applied only while the
                    // player faces right.
                    if (extraA == 1 && GameState.playerSprite.posX2 >= GameState.cameraX3 - 10 && !GameState.playerSprite.facingLeft) {
                        GameState.playerSprite.velX = 0;
                        GameState.playerSprite.posX2 = GameState.cameraX3 - 10;
                        return;
                    } 
                } 
                break;
            case 12:
                if (rectsOverlap(bounds, GameState.tileIndex) && rectsOverlap(altBounds, sprite.bounds)) {
                    GameState.cameraY3 = bounds[1];
                    return;
                } 
                break;
            case 13:
                if (rectsOverlap(bounds, GameState.tileIndex) && rectsOverlap(altBounds, sprite.bounds))
                    GameState.ammo2 = bounds[3];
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
        // 12 and above count as blocking, the same threshold isBlockedAhead2 uses.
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
     * The lines after spawnActor treat target as the newly created actor. They place it 64 units
     * right of cameraX2, at cameraY2 + 64 - dy, facing right.
     */
    private void spawnSideCar(int dx, int dy) {
        spawnActor(12, 11, dx, 302);
        target.facingLeft = false;
        target.posX2 = GameState.cameraX2 + 64;
        target.posY2 = GameState.cameraY2 + 64 - dy;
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
            GameState.playSoundLooped(31);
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
            spawnActor(12, 11, 8, 302);
            target.posX2 = targetX;
            target.posY2 = targetY;
            target.facingLeft = false;
        } 
    }
    
    private boolean isBlockedAhead2() {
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
                    // While grabbed, the player points at this actor through target2, and
                    // actionTimer 98 marks the grab for the toggle above. On release, only the
                    // actor that owns target2 clears it and sets actionTimer to 100.
                    if (blockHeld) {
                        combo = true;
                        GameState.playerSprite.target2 = this;
                        GameState.playerSprite.actionTimer = 98;
                    } else if (GameState.playerSprite.target2 == this) {
                        GameState.playerSprite.target2 = null;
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
            animation.setFrame(path[0]);
        }
        switch (state) {
            case 143:
                if (rectsOverlap(GameState.playerSprite.bounds, altBounds)) {
                    GameState.playerSprite.setAttack(24, 146, 0, this);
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
                    GameState.playerSprite.setAttack(24, 146, 0, this);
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
}
