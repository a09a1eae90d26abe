/**
 * Runs one game object per frame by branching on its current action id in state, and changes
 * actions only through setActionMapped. States 1, 7 and 12 are projectiles that walk toward the
 * static target point (cooldownTimer, mouseY) and resolve a hit on selectedUnit when they arrive.
 * States 28, 27, 13, 0 and 11 are pickups that freeze the player when touched. States 14 to 25 are
 * bombs and thrown objects that use attackNearby to apply their altBounds to every actor in
 * Game.items. Many static fields here and Game's playerSprite, doorActor, difficulty and pool are
 * shared by all actors, so every projectile follows the same path. advanceState separately maps
 * each finished animation to the next action.
 */
public final class Actor implements Renderable {
    /**
     * Horizontal origin in 1/256 units of posX2: update adds the step to it and shifts the sum
     * right by 8 to get posX2.
     */
    public int posX;
    /**
     * Vertical counterpart of posX, combined with the step the same way to give posY2.
     */
    private int posY;

    /**
     * Bit 0x80 is the only bit used here; update sets it on projectiles and on Game.doorActor once
     * they are done.
     */
    public int flags;
    /**
     * Current action id, -1 until the first action is set; in this code it is changed only through
     * setActionMapped.
     */
    public int state = -1;
    /**
     * Direction of the drag vector from Game.getDirection, refreshed on every projectile update.
     */
    public int phase;

    /**
     * Rectangle as [left, top, right, bottom] filled by computeBounds; tile lookups divide these
     * by 10.
     */
    public int[] bounds;

    /**
     * Hit area: attackNearby tests other actors' bounds against it, and states 15 and 17 test it
     * against the player.
     */
    public int[] altBounds;
    private int[] path;

    public PagedText animation;

    public Actor target;
    public Actor carrier;
    public Actor partner;
    /**
     * Horizontal velocity; a projectile clears it because it sets its position directly, and state
     * 16 reverses and halves it on a wall.
     */
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    /**
     * World position where one tile is 10 units wide, so getTile(posX2 / 10, ...) reads its cell;
     * for example posX2 = 47 is column 4.
     */
    public int posX2;
    public int posY2;
    private Actor target2;

    public int baseSpeed = 10;
    /**
     * Chooses the sign of state 16's horizontal acceleration and which bounds edge is checked for
     * walls; the player's value sets the throw direction in state 17.
     */
    public boolean facingLeft;

    /**
     * Type id that attackNearby and the projectile hit code branch on to choose a reaction.
     */
    public int kind;

    public int flags2;
    /**
     * Reduced by costTable[Game.difficulty] per hit; reaching the limit switches the actor to its
     * defeat action.
     */
    public int health2;
    /**
     * For kind 16 selects between two reaction sets, 0 or 1, in attackNearby.
     */
    public int baseY;
    /**
     * Id of a linked actor looked up with Game.findSpriteById, -1 for none; on a kind 22 actor the
     * values 10 to 13 pick which Game counter is zeroed.
     */
    public int linkId;

    /**
     * For kind 16 with baseY 1, maxHealth minus health2 is the damage taken so far; a kind 9 actor
     * with value 1 goes straight to action 55 when hit.
     */
    private int maxHealth;

    private static int[] frameTable = new int[4];
    /**
     * Either this or active must be set before the player can grab a state 17 object.
     */
    public static Actor activeController = null;
    /**
     * Cleared when a projectile lands on a kind 9 selectedUnit.
     */
    public static Actor attacker = null;
    public static boolean active = false;
    private static boolean rightBlocked = false;
    public static int difficulty = 0;
    private static boolean blinking = false;
    private static boolean godMode= false;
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
     * Actor a projectile in state 1 or 12 resolves against on arrival; it is cleared afterwards,
     * so it is resolved at most once.
     */
    public static Actor selectedUnit = null;
    public static boolean chasing;
    public static boolean bossMode = false;
    /**
     * Damage per hit, indexed by Game.difficulty.
     */
    private static int[] costTable;
    /**
     * Value energy is reset to by the pickups in states 27 and 0, indexed by Game.difficulty.
     */
    public static final int[] rangeTable;
    /**
     * Value bestScore is reset to by the pickups in states 28 and 13, indexed by Game.difficulty.
     */
    public static final int[] angleTable;
    public static int energy;
    public static int bestScore;
    public static int flagBits;

    /**
     * Advances this actor by one frame according to its state. Most branches compare bounds with
     * Game.playerSprite.bounds, so bounds must already be current; some branches end by calling
     * Game.removeSprite on this actor.
     */
    private void update() {
        // Projectile states; this branch always returns and never reaches the states below.
        if (this.state == 1 || this.state == 7 || this.state == 12) {
            // 0x80 marks a projectile that has already hit something
            if ((this.flags & 0x80) == 0) {
                // A tile value of exactly 20 in the cell under the projectile also marks it spent.
                if (Game.getTile(this.posX2 / 10, this.posY2 / 10) == 20) {
                    this.flags |= 0x80;
                }
                // The player is hit only if this projectile is ahead of the player and the
                // rectangles overlap.
                if (isAhead(Game.playerSprite) && Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds)) {
                    Game.playerSprite.setSpinOut(4, 0, 0, this);
                    this.flags |= 0x80;
                }
                // Direction and length are recomputed every update from the shared static points,
                // not from this actor's position.
                this.phase = Game.getDirection(Actor.cooldownTimer - Actor.dragStartX, Actor.mouseY - Actor.dragStartY);
                int hypot = Game.approxHypot(Actor.cooldownTimer - Actor.dragStartX, Actor.mouseY - Actor.dragStartY);
                // Zero length means the start and the target coincide, so there is no step to
                // take; the player's action is restored instead.
                if (hypot == 0) {
                    Game.playerSprite.tryAction(0);
                    // Player states 159, 161, 162 and 163 all resume as 160; in any other state
                    // decideAction picks the next action.
                    if (Game.playerSprite.state == 159 || Game.playerSprite.state == 162 || Game.playerSprite.state == 163 || Game.playerSprite.state == 161) {
                        Game.playerSprite.setActionMapped(160);
                    } else {
                        Game.playerSprite.decideAction();
                    }
                    Game.doorActor.setActionMapped(1);
                    Game.doorActor.flags |= 0x80;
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
                                    // Game.bonus is reset only while the player's flags2 is at
                                    // most 1.
                                    if (Game.playerSprite.flags2 <= 1) {
                                        Game.bonus = 0;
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
                                        if (Actor.selectedUnit.isAhead(Game.playerSprite)) {
                                            Actor.selectedUnit.setActionMapped(8);
                                            Actor.selectedUnit.health2 -= Actor.costTable[Game.difficulty];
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
                                        Actor.selectedUnit.health2 -= Actor.costTable[Game.difficulty];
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
                                    Actor scanHover = Game.findSpriteById(Actor.selectedUnit.linkId);
                                    if (scanHover != null && scanHover.kind == 3) {
                                        scanHover.setActionMapped(10);
                                        Actor scanHover2 = Game.findSpriteById(scanHover.linkId);
                                        scanHover.linkId = -1;
                                        if (scanHover2 != null && scanHover2.kind == 4) {
                                            scanHover2.setActionMapped(8);
                                            Actor scanHover3 = Game.findSpriteById(scanHover2.linkId);
                                            if (scanHover3 != null && scanHover3.kind == 4) {
                                                scanHover3.setActionMapped(5);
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
                        Game.doorActor.setActionMapped(1);
                        Game.doorActor.flags |= 0x80;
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
            if (Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 28, -1)) {
                    Game.changeState(21);
                }
                // Only the bestScore pickups (28 and 13) set Game.dirty.
                Actor.bestScore = Actor.angleTable[Game.difficulty];
                Game.dirty = true;
                Game.playSound(5);
                Game.playerSprite.setActionMapped(89);
                Game.clearKeys();
                Game.playerSprite.velX = 0;
                Game.playerSprite.velY = 0;
                Game.playerSprite.accelX = 0;
                Game.playerSprite.accelY = 0;
                Game.removeSprite(this);
            }
        } else if (this.state == 27) {
            if (Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 29, -1)) {
                    Game.changeState(21);
                }
                Actor.energy = Actor.rangeTable[Game.difficulty];
                Game.playSound(5);
                Game.playerSprite.setActionMapped(89);
                Game.clearKeys();
                Game.playerSprite.velX = 0;
                Game.playerSprite.velY = 0;
                Game.playerSprite.accelX = 0;
                Game.playerSprite.accelY = 0;
                Game.removeSprite(this);
            }
        } else if (this.state == 13) {
            if (Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 28, -1)) {
                    Game.changeState(21);
                }
                // The same index goes to setActionFlags and to the player's tryAction: 4 here, 1
                // for state 0 and 2 for state 11.
                setActionFlags(4);
                Actor.bestScore = Actor.angleTable[Game.difficulty];
                Game.dirty = true;
                Game.playerSprite.tryAction(4);
                Game.playSound(5);
                Game.playerSprite.setActionMapped(89);
                Game.clearKeys();
                Game.playerSprite.velX = 0;
                Game.playerSprite.velY = 0;
                Game.playerSprite.accelX = 0;
                Game.playerSprite.accelY = 0;
                Game.removeSprite(this);
            }
        } else if (this.state == 0) {
            if (Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 29, -1)) {
                    Game.changeState(21);
                }
                setActionFlags(1);
                Actor.energy = Actor.rangeTable[Game.difficulty];
                Game.playerSprite.tryAction(1);
                Game.playSound(5);
                Game.playerSprite.setActionMapped(89);
                Game.clearKeys();
                Game.playerSprite.velX = 0;
                Game.playerSprite.velY = 0;
                Game.playerSprite.accelX = 0;
                Game.playerSprite.accelY = 0;
                Game.removeSprite(this);
            }
        } else if (this.state == 11) {
            if (Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 30, -1)) {
                    Game.changeState(21);
                }
                setActionFlags(2);
                Game.playerSprite.tryAction(2);
                Game.playSound(5);
                Game.playerSprite.setActionMapped(89);
                Game.clearKeys();
                Game.playerSprite.velX = 0;
                Game.playerSprite.velY = 0;
                Game.playerSprite.accelX = 0;
                Game.playerSprite.accelY = 0;
                Game.removeSprite(this);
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
                    if (Actor.rectsOverlap(this.altBounds, Game.playerSprite.bounds)) {
                        Game.playerSprite.setSpinOut(4, 0, 0, this);
                    }
                    if (isAnimationDone()) {
                        Game.removeSprite(this);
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
                                if (Game.getTile(horizX, sy) >= 12) {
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
                    if (this.velY >= 0 && Game.getTile(this.posX2 / 10, this.posY2 / 10) >= 12) {
                        if (this.velY <= 1365) {
                            if (Game.approxHypot(this.velX, this.velY) < 682) {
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
                        Game.removeSprite(this);
                        return;
                    }
                    // The player can grab it only when the rectangles overlap, the player is ahead
                    // of it and active or activeController is set; the key mask must be pressed on
                    // this very frame.
                    if (Actor.rectsOverlap(this.bounds, Game.playerSprite.bounds) && Game.playerSprite.isAhead(this) && (Actor.active || Actor.activeController != null)) {
                        if (Game.isPressedThisFrame(65568)) {
                            Game.playerSprite.setActionMapped(210);
                        }
                    }
                    if (Actor.rectsOverlap(this.altBounds, Game.playerSprite.altBounds)) {
                        if (Game.playerSprite.state == 210) {
                            // Relaunches only when the object is still or moving toward the
                            // player, because the product of velX and the offset is then at most
                            // 0. It is placed at the centre of the player's altBounds and thrown
                            // ±3840 by facing, with an upward velY of -1280.
                            if (this.velX * (this.posX2 - Game.playerSprite.posX2) <= 0) {
                                this.posX2 = (Game.playerSprite.altBounds[0] + Game.playerSprite.altBounds[2]) / 2;
                                this.posY2 = (Game.playerSprite.altBounds[1] + Game.playerSprite.altBounds[3]) / 2;
                                this.velX = Game.playerSprite.facingLeft ? -3840 : 3840;
                                this.velY = -1280;
                            }
                        } else {
                            // Touching the player's hit area in any other state stops it and
                            // starts action 18.
                            this.velX = 0;
                            setActionMapped(18);
                        }
                    } else if (Actor.rectsOverlap(this.altBounds, Game.playerSprite.bounds)) {
                        Game.playerSprite.setSpinOut(4, 0, 0, this);
                    }
                    // Gravity of 256 per update; on a tile of 20 or more it lands, and posY2 snaps
                    // down to a multiple of 10, for example 57 becomes 50.
                    this.velY += 256;
                    if (Game.getTile(this.posX2 / 10, this.posY2 / 10) >= 20) {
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
                        Game.removeSprite(this);
                        return;
                    }
                    return;
                case 19:
                    if (isAnimationDone()) {
                        Game.removeSprite(this);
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
                        Game.removeSprite(this);
                    }
                    // Touching the player spins the player out and consumes this actor in both
                    // states.
                    if (Actor.rectsOverlap(Game.playerSprite.bounds, this.bounds)) {
                        Game.playerSprite.setSpinOut(4, 0, 0, this);
                        Game.removeSprite(this);
                        return;
                    }
                    // State 22 stops and becomes 25 when the tile at its bottom-right corner is 20
                    // and its bottom is below the player's top.
                    if (this.state == 22 && Game.getTile(this.bounds[2] / 10, this.bounds[3] / 10) == 20 && this.bounds[3] > Game.playerSprite.bounds[1]) {
                        setActionMapped(25);
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        return;
                    }
                    // State 23 lasts only while collidesWithPlayer holds.
                    if (this.state == 23 && !collidesWithPlayer()) {
                        Game.removeSprite(this);
                        return;
                    }
                    return;
                case 24:
                    if (Actor.rectsOverlap(Game.playerSprite.bounds, this.bounds)) {
                        Game.playerSprite.setSpinOut(4, 0, 0, this);
                    }
                    // Unlike 22, it can hit the player repeatedly and is removed rather than
                    // changed when it reaches the tile condition.
                    if (Game.getTile(this.bounds[2] / 10, this.bounds[3] / 10) == 20 && this.bounds[3] > Game.playerSprite.bounds[1]) {
                        Game.removeSprite(this);
                        return;
                    }
                    return;
                case 25:
                    if (isAnimationDone()) {
                        Game.removeSprite(this);
                        return;
                    }
                    return;
            }
        }
    }

    // Applies this actor's hit area to every overlapping actor; returns whether anything reacted.
    private boolean attackNearby() {
        boolean found = false;
        // Scans the pool from 0 to Game.poolCount; the per-kind tests are separate checks on each
        // overlapping actor.
        for (int i = 0; i < Game.poolCount; i++) {
            Actor a;
            if ((a = Game.items[i]) != null && a.bounds != null && this.altBounds != null && Actor.rectsOverlap(a.bounds, this.altBounds)) {
                // Kind 4 steps forward one action per hit: 32 to 33, 33 to 34, 34 to 35, 30 to 31
                // and 68 to 69.
                if (a.kind == 4) {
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
                            Actor build = Game.findSpriteById(a.linkId);
                            if (build != null && build.kind == 22) {
                                if (build.linkId == 10) {
                                    Game.coinCount = 0;
                                }
                                if (build.linkId == 11) {
                                    Game.cameraX3 = 0;
                                }
                                if (build.linkId == 12) {
                                    Game.cameraY3 = 0;
                                }
                                if (build.linkId == 13) {
                                    Game.ammo2 = 0;
                                }
                                Game.removeSprite(build);
                            }
                        }
                    } else if (a.state == 30) {
                        a.setActionMapped(31);
                    } else if (a.state == 68) {
                        a.setActionMapped(69);
                    } else {
                        found = false;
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
                    a.health2 -= costTable[Game.difficulty];
                    if (a.health2 > 0) {
                        if (a.kind == 16) {
                            if (a.baseY == 0) {
                                a.setActionMapped(3);
                            } else if (a.maxHealth - a.health2 > (costTable[Game.difficulty] << 2)) {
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
                    Game.playSound(31);
                    found = true;
                }
            }
        }
        return found;
    }

    public static void setFlag(int index) {
        Actor.flagBits |= 1;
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
}
