/*
 * Holds one game actor's animation state, world position and collision boxes, alongside many
 * static fields shared by every actor. setAction and setActionMapped switch the animation state,
 * restart its frame counters and mark the boxes stale. advanceFrame steps through the frames, and
 * computeBounds reads the current frame's boxes from the PagedText sheet and shifts them to world
 * coordinates at posX2/posY2. The collision helpers then compare those boxes with the player's or
 * with GameState.tileIndex, so computeBounds must run after a state change and before the boxes
 * are read. alignTo combines a state change with snapping the position to 10-unit tile cells, and
 * updateDistance provides the cheap range gate used before a full collision test.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game entity: animation state, bounding boxes and collision helpers.
 */
public final class Actor implements Renderable {
    public int posX;
    private int posY;

    /** Status flags; bit 6 pauses the animation, bit 8 marks an actor carried by another. */
    public int flags;

    /**
     * State held before the last change. It is not overwritten when leaving state 34 (243 in HUD
     * mode), and trySnapToGround refuses to snap when it is 49.
     */
    private int prevState = -1;
    /**
     * Queued follow-up state; checkBossTrigger fills it only while it is -1.
     */
    private int nextState = -1;

    /** Animation state code, selects a row of frames in {@link #animation}. */
    public int state = -1;

    /** Current frame index within the current state's sequence. */
    public int phase;

    /** Ticks spent on the current frame; negative when no frame sequence is used. */
    private int frameTick;

    /** Total ticks elapsed since the current state started. */
    private int elapsed;

    /**
     * Main box as left, top, right, bottom in world coordinates once computeBounds has run; it is
     * allocated lazily together with altBounds and hitBounds.
     */
    public int[] bounds;
    /**
     * Second box, read from layer 1 of the frame; pushPlayer uses it instead of bounds for kind 10
     * in state 3 and kind 17 in state 20.
     */
    public int[] altBounds;
    /** Collision hitbox bounds. */
    public int[] hitBounds;
    /**
     * For kind 26, element 0 selects the sheet pose in draw.
     */
    private int[] path;

    /** Set when the state changes; cleared once the bounds are recomputed. */
    private boolean dirty;

    /** Sprite sheet, assigned externally. */
    public PagedText animation;

    public Actor target;

    /** Actor currently carried by this one. */
    public Actor carrier;
    public Actor partner;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;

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
    private Actor target2;

    /** Coarse distance from the camera centre; see {@link #updateDistance()}. */
    public int baseSpeed = 10;

    /**
     * Largest baseSpeed at which collidesWithPlayer still does the full box test.
     */
    private int activeRange = 1;
    /**
     * Passed to the sheet as 1 to get mirrored boxes, and decides which side trySnapToGround
     * probes.
     */
    public boolean facingLeft;
    public int damage;

    /** Actor type, selects behaviour and box layout. */
    public int kind;

    private int extraA;
    public int actionTimer;
    public int flags2;
    private int extraB;
    public int health2;
    private boolean charging = false;
    private boolean armed = false;
    public int delay;
    private int attackPower;
    private int angle;
    public int angleStep;
    public int baseY;
    public int linkId;
    private int maxHealth;
    private int role;
    private int rangeRight;
    private int altTargetIndex;
    private int mode;
    public static boolean cutscene;
    private static boolean cached = false;
    private static int[] frameTable = new int[4];
    public static int[] ammo;
    public static Actor activeController;
    public static Actor cameraRef;
    public static Actor attacker;
    /**
     * Indexed by GameState.characterType; tryReload subtracts the entry from ammo[1].
     */
    private static int[] costs = {
            10, 10, 20
    };
    /** First half: state codes; second half: the key checked for each of them. */
    private static int[] stateCodes = {
            62, 63, 64, 65568, 65568
    };
    /**
     * Target centre used by alignTo when flag 4 (horizontal) or 1<<5 (vertical) is given.
     */
    private static int centerX;
    private static int centerY;
    private static int floorCode;
    private static int ceilCode;
    private static int hitStreak;
    private static int mode2;
    private static int belowCode;
    private static int bulletCount;
    private static int lowerRightCode;
    private static int leftWallHeight;
    private static int flashTimer;
    private static int sampleX;
    private static int sampleY;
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
    private int attacks = 0;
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
    private static int pendingState = -1;
    public static int chargeTime;
    public static boolean debugEnabled = false;
    private static boolean showHitboxes = false;
    private static boolean levelDone = false;
    private static boolean godMode = false;
    private static boolean jumpBoost = false;
    private static int moveState;
    public static int cameraX;
    public static int velocityFloor;
    private static int[] counters = new int[2];
    private static int dragStartX;
    private static int dragStartY;
    private static int cooldownTimer;
    private static int mouseY;
    public static Actor selectedUnit = null;
    private static Actor[] actorPool = new Actor[32];
    private static int aimAngle = 90;
    public static int fireTimer;
    public static boolean chasing;
    private int aimX;
    public static int coins;
    private static boolean autoFire = true;
    public int ammo2 = -1;
    private static boolean pausedFlag = false;
    private static boolean flashing = false;
    public static boolean combo = false;
    public static boolean blockHeld = false;
    public static boolean bossMode = false;
    public static boolean engaged = false;
    public static boolean autoMode = false;
    public static boolean autoFire2 = false;
    private static int[] healthByDifficulty = {
            100, 120, 150
    };
    private static int[] frameDelays = {
            100, 120, 150
    };
    private static int[] costTable = {
            40, 30, 30
    };
    private static int[] damageTableB = {
            40, 30, 30
    };
    private static int[] spawnWeights = {
            20, 20, 20
    };
    private static Actor spare;
    private boolean jumpHeld = false;
    private Actor carrier2 = null;
    private int speed = 1;
    private int detectRange = 10;
    private int angularVel = 0;
    private int angle2 = 0;
    public static int objectiveCount;
    public static final int[] rangeTable = {
            15, 10, 5
    };
    public static final int[] angleTable = {
            15, 10, 5
    };
    public static int actionMask;
    public static int energy;
    public static int bestScore = 0;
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
        if (GameState.screenState == 8 && kind == 9 && action == 0) {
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
            if (!GameState.hudVisible && action == 36 && GameState.currentLevel != 1) {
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
        if (GameState.screenState == 8 && kind == 9 && action == 0) {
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
            animation.setPose(path[0]);
        } else if (kind == 0) {
            animation.setPose(0);
        }
        if (kind == 28) {
            animation.setPose(0);
        }

        // The mode follows the signs. With frameTick >= 0 the animated frame is drawn. With a
        // negative frameTick and state >= 0 the state's single sprite is drawn, and with both
        // negative, phase is a direct frame index; if all three are negative, nothing is drawn.
        if (frameTick >= 0) {
            animation.drawFrame(graphics, state, phase, posX2, posY2, flags, offsetX, offsetY);
        } else if (state >= 0) {
            animation.drawSprite(graphics, state, posX2, posY2, flags);
        } else if (phase >= 0) {
            animation.drawFrameIndex(graphics, phase, posX2, posY2, flags, offsetX, offsetY);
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
            Actor actor = this;
            actor.attacks = 0;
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
        if (kind == 22 || (kind == 8 && (GameState.frameDurations[GameState.currentLevel] != 3 || state == 21)) || kind == 5
                || (kind == 12 && GameState.frameDurations[GameState.currentLevel] != 3)) {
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
                animation.accumulatePosition(altBounds, state, 1, (facingLeft ? 1 : 0));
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
        // The camera centre is taken as 64 and 56 units past the camera origin.
        int dx = posX2 - (GameState.cameraX2 + 64);
        int dy = posY2 - (GameState.cameraY2 + 56);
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
            return rectsOverlap(GameState.tileIndex, bounds);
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
                // Other kinds test hitBounds, not bounds, against GameState.tileIndex.
                return rectsOverlap(GameState.tileIndex, hitBounds);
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
                ammo[1] -= costs[GameState.characterType];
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
        int idx = 0;
        Actor actor = this;
        // With five entries the half is (5+1)>>1=3, so k runs over 0 and 1 and the key for code k
        // is at index k+3.
        for (int k = 0; k < ((codes.length + 1) >> 1) - 1; k++) {
            if ((actor.state == codes[k]) && GameState.isHeld(codes[k + ((codes.length + 1) >> 1)])) {
                // The queued state is the next code in the list (62 leads to 63, 63 to 64) unless
                // autoFire2 forces 220.
                actor.nextState = autoFire2 ? 220 : codes[k + 1];
                idx = 1;
                break;
            }
        }
        if (idx != 0) return;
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

}
