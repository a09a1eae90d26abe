/*
 * Models an actor that can serve as a swinging attachment the player grabs and rides, and also
 * handles screen-anchored overlays, grid marking, action gating and drawing along a line.
 * updatePhysics advances the swing (angle2, angularVel) each frame, routes player input to the
 * rider while this actor carries the player, tests whether the player can grab it, and clamps the
 * result. placeRider then pins the rider to the end of the swing, and dismount breaks the link.
 * The link is two-sided: the carrier holds flags2 == 1 and carrier2 = player, and the player holds
 * carrier2 = carrier with flags2 bit 0x40, so both sides must be set and cleared together.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Renderable {
    // Position and velocity are fixed-point with 8 fractional bits.
    public int posX;
    private int posY;
    public int flags;
    private int prevState = -1;
    public int state = -1;
    public int phase;
    public int[] bounds;       // collision rectangle: left, top, right, bottom
    private int[] path;
    public PagedText animation;
    public Actor target;
    public Actor partner;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    public int posX2;
    public int posY2;
    private Actor target2;
    public boolean facingLeft;
    public int kind;
    public int actionTimer;
    public int flags2;             // 1 while carrying a rider; bit 0x40 set on an actor while it rides
    private int lastSign;          // sign of the swing angle on the last update
    private boolean armed = false;
    public int baseY;
    public int linkId;
    private int role;
    public static int[] scratch;
    public static Actor activeController;
    public static Actor attacker;
    private static int[] costs = {10, 10, 20};
    public static Graphics graphics;
    private static boolean blinking;
    private static boolean busy;
    private static boolean showHitboxes = false;
    private static boolean levelDone = false;
    public static Actor selectedUnit = null;
    private static Actor[] actorPool = new Actor[32];
    private static int aimAngle = 90;
    public static int fireTimer;
    private Actor carrier2 = null;
    /**
     * Number of 1350-unit fixed-point segments between the pivot and the rider; placeRider and the
     * grab test multiply by it.
     */
    private int speed = 1;
    /**
     * Segment limit of the swing; the grab reach is 1350 * detectRange and the rider can descend
     * only to detectRange - 4.
     */
    private int detectRange = 10;
    private int angularVel = 0;
    private int angle2 = 0;
    public static int objectiveCount;
    public static int actionMask;              // currently selected action bits
    public static int energy;
    public static int allowedMask;            // bitmask of currently allowed actions for the selected unit

    private void updatePhysics() {
        int mountSpeed;
        int n;         // shared scratch for sign checks
        Actor pilot;
        Actor horse;

        // Integrates only while moving or displaced: angle2 moves by twice the velocity, and
        // velocity is pulled back by the cosine of the index angle2 >> 8, giving an oscillation.
        // mountSpeed keeps the pre-update velocity.
        if (angularVel != 0 || angle2 != 0) {
            mountSpeed = angularVel;
            angle2 += angularVel << 1;
            angularVel -= Game.cos(angle2 >> 8) << 1;

            if (flags2 == 1 && carrier2 == Game.playerSprite && role == 1 && path[1] != 2) {
                // A negative product means the velocity just changed sign, at the end of a swing,
                // and that is when a role 1 carrier drops its rider.
                n = mountSpeed * angularVel;
                if (n < 0) {
                    Game.playerSprite.dismount();
                }
            }

            // Damping: each time angle2 crosses zero, velocity loses an eighth, e.g. 800 becomes
            // 700.
            n = lastSign;
            lastSign = (angle2 > 0) ? 1 : -1;
            if (n != lastSign) {
                angularVel -= angularVel >> 3;
            }
        }

        // With path[1] == 2 and the player attached (player flags2 bit 0x40),
        // the player can jump off to either side.
        if (path[1] == 2 && (Game.playerSprite.flags2 & 0x40) != 0) {
            // Keep this actor's facing synchronized with the swing direction.
            facingLeft = (angle2 < 0);
            // Input 2 lets go only while angle2 <= 0 and input 8 only while angle2 >= 0, and each
            // sets the player's facing before dismounting.
            if (Game.isHeld(2) && angle2 <= 0) {
                Game.playerSprite.facingLeft = true;
                Game.playerSprite.dismount();
                Game.unloadSoundsExcept(Game.difficulty2);
            } else if (Game.isHeld(8) && angle2 >= 0) {
                Game.playerSprite.facingLeft = false;
                Game.playerSprite.dismount();
                Game.unloadSoundsExcept(Game.difficulty2);
            }
        }

        if (flags2 == 1) {
            // Only one branch of this chain runs per frame, so the order of the input tests
            // decides priority when several are pressed.
            if (carrier2 == Game.playerSprite && (pilot = Game.playerSprite).carrier2.role != 1) {
                horse = pilot.carrier2;
                if (pilot.carrier2.role == 4) {
                    // Role 4 climbs one segment per frame while speed >= 2 and dismounts the rider
                    // once it cannot, e.g. speed 3 goes to 2, then 1, then the rider drops.
                    if (horse.speed - 2 >= 0) {
                        // Checking prevState avoids restarting the looped sound when the rider was
                        // already in state 81.
                        if (pilot.prevState != 81) {
                            Game.playSoundLooped(33);
                        }
                        --horse.speed;
                        pilot.setActionMapped(81);
                    } else {
                        pilot.dismount();
                    }
                } else if (Game.isPressedThisFrame(65568)) {
                    pilot.setActionMapped(183);
                } else if (Game.isComboPressed(4112)) {
                    pilot.facingLeft = true;
                } else if (Game.isComboPressed(8256)) {
                    pilot.facingLeft = false;
                } else if (Game.isPressedThisFrame(2)) {
                    pilot.facingLeft = true;
                    pilot.dismount();
                } else if (Game.isPressedThisFrame(8)) {
                    pilot.facingLeft = false;
                    pilot.dismount();
                } else if (Game.isPressedThisFrame(8256)) {
                    // A push applies only when the swing sits on this side and is not already
                    // moving against it: the angle snaps out to -1280 or moves 512 further, and
                    // the kick (15360 + angle2) / 60 shrinks near the clamp, e.g. -1280 gives 234.
                    if (horse.angle2 <= 0 && horse.angularVel >= 0) {
                        if (horse.angle2 <= 0 && horse.angle2 > -1280) {
                            horse.angle2 = -1280;
                        } else {
                            horse.angle2 += 512;
                        }
                        horse.angularVel += (15360 + horse.angle2) / 60;
                    }
                    pilot.setActionMapped(!pilot.facingLeft ? 181 : 182);
                } else if (Game.isPressedThisFrame(4112)) {
                    if (horse.angle2 >= 0 && horse.angularVel <= 0) {
                        if (horse.angle2 >= 0 && horse.angle2 < 1280) {
                            horse.angle2 = 1280;
                        } else {
                            horse.angle2 -= 512;
                        }
                        horse.angularVel -= (15360 - horse.angle2) / 60;
                    }
                    pilot.setActionMapped(pilot.facingLeft ? 181 : 182);
                } else if (Game.isPressedThisFrame(16388)) {
                    // The first press stops a moving swing; only a swing at rest lets the rider
                    // climb.
                    if (horse.angularVel != 0 || horse.angle2 != 0) {
                        horse.angle2 = 0;
                        horse.angularVel = 0;
                    } else if (!(!Game.hudVisible ? pilot.state == 80 : pilot.state == 257)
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
                } else if (Game.isPressedThisFrame(33024)) {
                    if (horse.angularVel == 0 && horse.angle2 == 0) {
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
                            if (pilot.carrier2.role == 2) {
                                Game.playerSprite.releaseTarget();
                            }
                            pilot.carrier2.flags2 = 0;
                            pilot.carrier2.carrier2 = null;
                            pilot.flags2 &= -65;
                        }
                    } else {
                        horse.angle2 = 0;
                        horse.angularVel = 0;
                    }
                } else if ((Game.hudVisible ? pilot.state != 257 : pilot.state != 80)
                        && (pilot.isAnimationDone() || pilot.phase == 0)) {
                    pilot.setActionMapped(80);
                }
            }

            // Rechecked because the branches above may have dismounted the rider and cleared
            // flags2; placeRider runs every frame to keep the rider pinned.
            if (flags2 == 1) {
                placeRider(carrier2);
                // Role 2 keeps a target attached to the player, centred vertically in the player's
                // bounds.
                if (role == 2) {
                    if (Game.playerSprite.target == null) {
                        Game.playerSprite.attachTarget(12, 11, 11, 302);
                    }
                    Game.playerSprite.target.posY2 = (Game.playerSprite.bounds[1] + Game.playerSprite.bounds[3]) / 2;
                    Game.playerSprite.target.posX2 = Game.playerSprite.posX2;
                    Game.playerSprite.target.facingLeft = false;
                }
            }
        }

        // The grab test runs only while the player is in a special state, is not already on this
        // actor, is not riding anything, and this actor is free.
        if (isSpecialType(Game.playerSprite.state)
                && Game.playerSprite.carrier2 != this
                && (Game.playerSprite.flags2 & 64) == 0
                && flags2 == 0) {
            // Check whether the player can grab this actor; slot is the even segment grabbed, or -1.
            Actor rider = Game.playerSprite;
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
                    // The array from aimAndFire is reused as the player's hitbox, with its x span
                    // replaced by a 24-pixel strip on the side this actor faces.
                    int[] hitbox = rider.aimAndFire();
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
                    int angleIndex = angle2 >> 8;
                    int dx = length * Game.cos(angleIndex) >> 8;
                    int dy = length * Game.sin(angleIndex) >> 8;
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
                Game.clearKeys();
                speed = slot;
                flags2 = 1;
                carrier2 = Game.playerSprite;
                Game.playerSprite.carrier2 = this;
                Game.playerSprite.actionTimer = 101;

                // The initial kick follows the player's facing (256 angle, 512 velocity); role 1
                // quadruples it to 1024 and 2048, and role 4 starts at rest.
                if (Game.playerSprite.facingLeft) {
                    angle2 -= 256;
                    angularVel -= 512;
                } else {
                    angle2 += 256;
                    angularVel += 512;
                }

                if (role == 1) {
                    angle2 <<= 2;
                    angularVel <<= 2;
                } else if (role == 4) {
                    angularVel = 0;
                    angle2 = 0;
                }

                placeRider(Game.playerSprite);
                Game.bonus = 0;
                Game.playerSprite.flags2 |= 64;
                Game.playerSprite.setActionMapped(80);
                Game.playSoundLooped(33);
            }

            // While the player is in the grabbing state, a role 4 actor lengthens by one segment
            // per frame back toward path[0].
            if (role == 4 && speed < path[0]) {
                ++speed;
            }
        }

        // Player steering of the swing for role 1 while attached.
        if (role == 1 && Game.playerSprite.carrier2 == this && (Game.playerSprite.flags2 & 64) != 0) {
            if (Game.isPressedThisFrame(4112)) {
                if (angle2 >= 0) {
                    if (angle2 >= 0 && angle2 < 1280) {
                        angle2 = 1280;
                    } else {
                        angle2 -= 512;
                    }
                    angularVel -= (15360 - angle2) / 60;
                    placeRider(Game.playerSprite);
                }
            } else if (Game.isPressedThisFrame(8256) && angle2 <= 0) {
                if (angle2 <= 0 && angle2 > -1280) {
                    angle2 = -1280;
                } else {
                    angle2 += 512;
                }
                angularVel += (15360 + angle2) / 60;
                placeRider(Game.playerSprite);
            }
        }

        // Clamped to ±15360, which is index ±60 after >> 8; motion stops at the limit.
        if (angle2 < -15360) {
            angle2 = -15360;
            angularVel = 0;
        }
        if (angle2 > 15360) {
            angle2 = 15360;
            angularVel = 0;
        }

        // The swing snaps to rest only when both values are in 0..127, since any negative value
        // has high bits set; e.g. 100 and 50 snap, -5 does not.
        if ((angle2 & 0xFFFFFF80) == 0 && (angularVel & 0xFFFFFF80) == 0) {
            angularVel = 0;
            angle2 = 0;
        }
    }

    /**
     * Places the rider speed * 1350 fixed-point units from the pivot along angle index angle2 >>
     * 8, lowers it by its own bounding height, and zeroes its motion so its own physics cannot
     * move it off the swing.
     */
    private void placeRider(Actor rider) {
        int halfSpeed = speed * 1350;
        int angleIndex = angle2 >> 8;
        int dx = halfSpeed * Game.cos(angleIndex) >> 8;
        int dy = halfSpeed * Game.sin(angleIndex) >> 8;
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
     * Called on the rider, whose carrier2 is the carrier. Roles other than 1 and 4 launch it with
     * 1024 horizontally in the player's facing and -2730 upward, and the horizontal part is
     * cancelled when it is blocked ahead.
     */
    private void dismount() {
        if (carrier2.role != 1 && carrier2.role != 4) {
            if (!Game.hudVisible) {
                setActionMapped(36);
            } else {
                setActionMapped(241);
            }
            velX = Game.playerSprite.facingLeft ? -1024 : 1024;
            velY = -2730;
            if (isBlockedAhead()) {
                velX = 0;
            }
        } else {
            if (!Game.hudVisible) {
                setActionMapped(23);
            } else {
                setActionMapped(241);
            }
            if (carrier2.role == 4) {
                // For role 4, the jump direction comes from the carrier's path[1] and not from the
                // player's facing.
                facingLeft = carrier2.path[1] != 0;
                velX = facingLeft ? -1024 : 1024;
            } else {
                velX = Game.playerSprite.facingLeft ? -1024 : 1024;
            }
            velY = -2730;
        }

        if (carrier2.role == 2) {
            Game.playerSprite.releaseTarget();
        }

        // Both sides of the link are cleared; & -65 removes bit 0x40 from the rider.
        carrier2.flags2 = 0;
        carrier2.carrier2 = null;
        flags2 &= -65;
    }

    /**
     * In dialog states 39..68 the sprite stays 64 pixels right and 14 below the camera origin, and
     * is dropped when its animation ends on a state not a multiple of 3 past 39, e.g. 40 is
     * dropped and 42 stays.
     */
    private void updateTarget() {
        if (this == Game.dialogSprite && state >= 39 && state <= 68) {
            posX2 = Game.cameraX2 + 64;
            posY2 = Game.cameraY2 + 64 - 50;
            if (isAnimationDone() && (state - 39) % 3 != 0) {
                Game.dialogSprite = null;
            }
            return;
        }

        if (state == 32) {
            // State 32 moves down until it reaches cameraY2 + baseY, then holds there, raises
            // fireTimer to at least 0, and is removed after its animation.
            if (posY2 >= Game.cameraY2 + baseY) {
                if (fireTimer < 0) {
                    fireTimer = 0;
                }

                posY2 = Game.cameraY2 + baseY;
                if (isAnimationDone()) {
                    Game.removeSprite(this);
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

            posX2 = Game.cameraX2 + 128 - 30;
            posY2 = Game.cameraY2 + 30;
            return;
        }

        if (bounds == null) {
            return;
        }

        // A copy is used so that trimming the leading edge by 5 pixels in player states 11 and 12
        // leaves the player's real bounds unchanged.
        int[] box = new int[4];
        for (int j = 0; j < 4; ++j) {
            box[j] = Game.playerSprite.bounds[j];
        }

        if (Game.playerSprite.state == 11 || Game.playerSprite.state == 12) {
            if (!Game.playerSprite.facingLeft) {
                box[2] -= 5;
            } else {
                box[0] += 5;
            }
        }

        // linkId 1 records a touch, except in player state 42; after that the sprite is removed
        // once the player's full box stops overlapping it, so it disappears after being passed
        // through.
        if (rectsOverlap(box, bounds) && 42 != Game.playerSprite.state) {
            linkId = 1;
        }

        if (linkId == 1 && !rectsOverlap(Game.playerSprite.bounds, bounds)) {
            Game.removeSprite(this);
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
                    Game.setTile(x, y, 0);
                } else if (kind == 3 && state == 30) {
                    Game.setTile(x, y, 2);
                } else {
                    Game.setTile(x, y, 20);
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

        Game.isHeldEngaged = true;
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

            Game.clearKeys();
            aimAngle = 90;
            // With aimAngle reset to 90, phase is (90 - 30 + 10) / 20 = 3.
            phase = (aimAngle - 30 + 10) / 20;
            aimAndFire();
            updateAi();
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
        x1 -= Game.cameraX2 << 8;
        x2 -= Game.cameraX2 << 8;
        y1 -= Game.cameraY2 << 8;
        y2 -= Game.cameraY2 << 8;

        int dist = Game.approxHypot(x1 - x2, y1 - y2);
        int steps;
        // Copies are spaced 1280 units (5 pixels) for frame 75 and 1706 units for any other frame,
        // using Game.approxHypot as the distance.
        if (value == 75) {
            steps = dist / 1280;
        } else {
            steps = dist / 1706;
        }

        // A line shorter than one step draws a single copy at the end point.
        if (steps == 0) {
            sheet.draw(g, value, x2, y2, 0, 0, 0);
            return;
        }

        int dx = (x2 - x1) / steps;
        int dy = (y2 - y1) / steps;

        // Copies run from the start point toward the end, and the end point itself is not drawn;
        // e.g. a distance of 5120 for frame 75 gives copies at 0, 1/4, 2/4 and 3/4.
        for (int i = 0; i < steps; i++) {
            sheet.draw(g, value, x1 + i * dx >> 8, y1 + i * dy >> 8, 0, 0, 0);
        }
    }
}
