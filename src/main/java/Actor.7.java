/**
 * Runs one game object's per-frame behaviour as a state machine keyed on the int state. Each case
 * tests overlap between this object's boxes and the player sprite held by GameState, reads input
 * through GameState, and moves itself, the player, a linked object or pooled items to new states
 * through setActionMapped. Links to other objects are ids in linkId or maxHealth, resolved with
 * findSpriteById and kept as carrier through setCarrier; many cases wait for isAnimationDone
 * before moving on. The static fields coins, autoFire and activeController are shared by every
 * instance, so the meter used in states 20–21 and 39–40 is global and only one platform can hold
 * the player at a time. States link into loops such as 15→16→17→removal, 19→20→21→22→24→25→19 and
 * 39→40→41→42→43→39.
 */
public final class Actor implements Renderable {
    // Fields
    public int posX;
    private int posY;
    public int flags;

    /**
     * Starts at -1, which matches no case, so updateState does nothing until a state is set.
     */
    public int state = -1;
    public int phase;
    private int frameTick;

    /**
     * Indices are read as [0] left, [1] top, [2] right, [3] bottom; several cases refresh it with
     * computeBounds before testing overlap.
     */
    public int[] bounds; // Bounding box [left, top, right, bottom]
    /**
     * Tested against the player's bounds in states 47, 49, 62, 64, 65, 66, 119 and 121–129,
     * separately from bounds.
     */
    public int[] altBounds; // Second bounding box used for collisions
    private int[] path;

    public PagedText animation;
    /**
     * In state 19 this object is placed above this one each frame and its 0x80 flag is set or
     * cleared by whether the player can reach it.
     */
    public Actor target; // Linked actor
    /**
     * Set through setCarrier; cases check its kind (3 or 4) and state to decide when this object
     * follows along.
     */
    public Actor carrier;
    public Actor partner;
    public int velX;
    private int velY, accelX, accelY;
    public int posX2, posY2;
    private Actor target2;
    public int energy = 10;

    public int kind;
    /**
     * Countdown used by states 16 and 24, loaded from angleStep when those states start.
     */
    public int actionTimer, delay;
    private int attackPower;
    /**
     * Serves several roles by state: delay reload for 16 and 24, frame countdown in 42, vertical
     * speed in 57/58, and in states 0/4 it picks between attaching the player (0) and setting
     * GameState.cameraX.
     */
    public int angleStep;
    /**
     * Holds the id of a linked object for findSpriteById; -1 means no link, and state 57/58 clears
     * it to -1 once resolved.
     */
    public int baseY, linkId;
    /**
     * maxHealth is used as a second link id (-1 for none); mode is a sign multiplier for platform
     * speed in 57/58 and picks which carrier state to follow in 47/49.
     */
    private int maxHealth, mode;
    public static int[] ammo;
    public boolean facingLeft;
    /**
     * The platform currently carrying the player, or null; shared by all instances so only one
     * platform captures the player.
     */
    public static Actor activeController;
    public static boolean active;
    private static boolean leftBlocked;

    // Static members
    public static int cameraX;
    public static Actor selectedUnit = null;

    private static Actor[] actorPool = new Actor[32];

    /**
     * Saves angleStep before state 42 counts it down, so the value can be restored afterwards.
     */
    private int aimX;
    /**
     * Shared meter: set to 8 as a countdown when entering 21, and filled by contacts in states
     * 39–40.
     */
    public static int coins;

    /**
     * Gate so that one continuous contact in state 40 adds to coins only once; re-armed when the
     * player moves off.
     */
    private static boolean autoFire = true;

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
                                // value only sets GameState.cameraX.
                                if (angleStep == 0)
                                {
                                    Actor linkedActor = GameState.findSpriteById(linkId);
                                    if (linkedActor != null)
                                        GameState.playerSprite.setCarrier(linkedActor);
                                }
                                else
                                {
                                    GameState.cameraX = 0x40;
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
                        // This object becomes GameState.player, and the player's action 19
                        // receives this object's state as an argument.
                        GameState.player = this;
                        GameState.playerSprite.triggerAction(19, this.state, 0, this);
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
                        dropCarried();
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
                        setActionChain(12, 11, 4, 0x12E);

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
                    GameState.playerSprite.dropCarried();
                    GameState.playerSprite.setActionMapped(196);
                    setActionMapped(22);
                }
                else if (coins <= 0)
                {
                    GameState.playerSprite.dropCarried();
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
                    GameState.playerSprite.triggerAction(4, 0, 0, this);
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
                    GameState.playSoundLooped(0xA);
                    setActionMapped(40);
                    if (carrier != null)
                    {
                        carrier.setActionMapped(37);
                    }
                }
                break;

            case 40:
            {
                Actor linkedActor = this;

                // Each fresh contact adds 19 once; otherwise the meter drops 1 per frame. From 19,
                // staying on adds 19 to 38, then 5 frames off leave 33, and touching again gives
                // 52, which reaches 40 and switches to 41.
                if (rectsOverlap(bounds, GameState.playerSprite.altBounds) && autoFire)
                {
                    GameState.playSoundLooped(0xA);
                    coins += 19;
                    autoFire = false;
                }
                else
                {
                    coins--;

                    // Re-arm once the player no longer overlaps
                    if (!rectsOverlap(linkedActor.bounds, GameState.playerSprite.altBounds))
                    {
                        autoFire = true;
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
                            GameState.playSoundLooped(0x1F);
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
                var flag = state == 58 && carrier != null && (posY2 + (velY >> 8) > carrier.bounds[3] && velY > 0 || posY2 + (velY >> 8) < carrier.bounds[1] && velY < 0);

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
                        GameState.playerSprite.dropCarried();
                    }
                    flag = false;
                }
                else
                {
                    GameState.playerSprite.dropCarried();
                }

                for (int j = 0; j < GameState.poolCount; j++)
                {
                    if (GameState.items[j].kind == 3 && (GameState.items[j].state == 23 || GameState.items[j].state == 0))
                    {
                        if (rectsOverlap(bounds, GameState.items[j].bounds))
                        {
                            // Overlapping kind-3 items get flag 0x10; non-overlapping ones lose
                            // it.
                            GameState.items[j].flags |= 0x10;

                            if (GameState.items[j].state != 23)
                            {
                                GameState.items[j].target = null;
                            }

                            flag = false;
                        }
                        else
                            GameState.items[j].flags &= ~0x10;
                        GameState.items[j].target = null;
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
                    // Only player states 62 or 75 count; then every flag of the linked object is
                    // cleared and this object goes to 99.
                    if (GameState.playerSprite.state == 62 || GameState.playerSprite.state == 75)
                    {
                        if (this.linkId >= 0)
                        {
                            GameState.findSpriteById(this.linkId).flags = 0;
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
                    var left_flag = !(negativeX <= 0 && !GameState.playerSprite.facingLeft ||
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
                                GameState.playerSprite.triggerAction(4, attackPower, 0, this);
                                // - binds tighter than >>, so this is half the box height: top 10
                                // and bottom 40 give 15, and the player moves by that before
                                // knockBack(0).
                                int halfHeight = GameState.playerSprite.bounds[3] - GameState.playerSprite.bounds[1] >> 1;
                                GameState.playerSprite.posY2 += halfHeight;
                                GameState.playerSprite.knockBack(0);
                            }
                            else GameState.playerSprite.triggerAction(4, attackPower, 0, this);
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
                            GameState.playerSprite.triggerAction(4, attackPower, 0, this);
                            int halfHeight = GameState.playerSprite.bounds[3] - GameState.playerSprite.bounds[1] >> 1;
                            GameState.playerSprite.posY2 += halfHeight;
                            GameState.playerSprite.knockBack(0);
                        }
                        else GameState.playerSprite.triggerAction(4, attackPower, 0, this);
                    }
                }
                break;

            default:
                break;
        }
    }
}
