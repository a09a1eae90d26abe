/*
 * Runs an actor's per-frame behaviour in several modes: a camera point that flies from the actor
 * to a chosen unit and back, a pendulum swing that hangs the player sprite from that point, target
 * picking by distance or by a ray cast along an aim angle, landing after a fall, and sliding along
 * a sloped carrier. Positions are kept in fixed point with 8 fractional bits, next to whole-pixel
 * copies, and pixel boxes are read from bounds and altBounds. The static fields carry the camera
 * point, moveState, actorPool and the ray state between calls and between actors. GameState
 * supplies input, tiles, trig tables and the item pool.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Renderable {
    /**
     * Fixed-point x with 8 fractional bits; posX2 holds the whole-pixel value posX >> 8, as
     * updateControls sets both together.
     */
    public int posX;
    private int posY;
    public int flags = 0;
    private int prevState = -1;
    public int state = -1;
    public int phase;
    private int elapsed;
    /**
     * Pixel box, refreshed by computeBounds before findTargets and aimAndFire read it; used as
     * left, top, right, bottom, so (bounds[0] + bounds[2]) << 7 is the centre x already scaled by
     * 256 into fixed point.
     */
    public int[] bounds;
    /**
     * Box whose centre is where the camera point starts and returns to in updateCamera, and where
     * the ray starts in aimAndFire.
     */
    public int[] altBounds;
    private int[] path;
    public PagedText animation;
    public Actor target;
    /**
     * Actor this one stands on; stepOnPlatform reads its bounds as a slope and its state to decide
     * whether the actor is pinned to one end.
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
    public int baseSpeed = 10;
    public boolean facingLeft;
    public int kind;
    public int flags2;
    public int health2;
    private boolean armed = false;
    public int delay;
    public int angleStep;
    public int linkId;
    private int maxHealth;
    private int altTargetIndex;
    public static boolean cutscene;
    public static int[] ammo;
    public static Actor activeController;
    public static Actor attacker;
    private static int mode2;
    private static int belowCode;
    public static Graphics graphics;
    public static int difficulty;
    /**
     * Has two meanings: updateCamera uses 0 for flying out and 1 for flying back, and
     * updateControls overwrites it with the sign of angle2, 1 or -1.
     */
    private static int moveState;
    /**
     * Together with bonusCount, the camera or pivot point in fixed point; a pair of zeros means
     * unset, and updateCamera then restarts from the actor's centre.
     */
    public static int cameraX;
    public static int bonusCount;
    /**
     * Receives the linked actor's pixel position when updateCamera chooses action 140.
     */
    private static int[] counters = new int[2];
    /**
     * dragStartX and dragStartY hold the ray origin in aimAndFire, and cooldownTimer and mouseY
     * hold its moving tip, all in fixed point.
     */
    private static int dragStartX;
    private static int dragStartY;
    private static int cooldownTimer;
    private static int mouseY;
    public static Actor selectedUnit = null;
    /**
     * Scratch list rebuilt by findTargets and aimAndFire; it is cleared to null first, so the
     * first null ends a scan.
     */
    private static Actor[] actorPool = new Actor[32];
    /**
     * Aim angle in degrees, kept within 30..150; at 90 the ray has no x step.
     */
    private static int aimAngle = 90;
    public static boolean chasing;
    public static int coins;
    public static boolean bossMode = false;
    /**
     * Swing radius factor; updateControls clamps it to 4..16 and then nudges it one step per frame
     * back into 8..12.
     */
    private int speed = 1;
    private int angularVel = 0;
    private int angle2 = 0;
    public static int allowSkip;
    public static int hasBoss;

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
        // Pendulum in fixed point: angle2 is the angle times 256 and advances by twice the angular
        // velocity, while the cosine of the whole angle pulls the velocity back. Each zero
        // crossing, seen as a sign change in moveState, removes one eighth of the velocity, so the
        // swing decays.
        if (angularVel != 0 || angle2 != 0) {
            angle2 += angularVel << 1;
            angularVel -= GameState.cos(angle2 >> 8) << 1;
            int prevMove = moveState;
            moveState = angle2 > 0 ? 1 : -1;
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
            // Example: from angle2 = 0, this press sets -1280 and adds (15360 - 1280) / 60 = 234
            // to angularVel. Later pushes move angle2 512 toward zero, and the amount added
            // shrinks as angle2 nears -15360.
            if (GameState.isPressedThisFrame(8256)) {
                if (angle2 <= 0 && angularVel >= 0) {
                    if (angle2 <= 0 && angle2 > -1280) {
                        angle2 = -1280;
                    } else {
                        angle2 += 512;
                    }
                    angularVel += (15360 + angle2) / 60;
                }
                setActionMapped(93);
            } else if (GameState.isPressedThisFrame(4112)) {
                if (angle2 >= 0 && angularVel <= 0) {
                    if (angle2 >= 0 && angle2 < 1280) {
                        angle2 = 1280;
                    } else {
                        angle2 -= 512;
                    }
                    angularVel -= (15360 - angle2) / 60;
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
        int angleIdx = angle2 >> 8;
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
        if (angle2 < -15360) {
            angle2 = -15360;
            angularVel = 0;
        }
        if (angle2 > 15360) {
            angle2 = 15360;
            angularVel = 0;
        }
        // Snaps to rest only when both values lie in 0..127. Negative values have high bits set,
        // so a small negative angle or velocity never passes this test.
        if ((angle2 & ~0x7f) == 0 && (angularVel & ~0x7f) == 0) {
            angularVel = 0;
            angle2 = 0;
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
            int d2;
            // A candidate wins when it is nearer than the best so far, or when it is not kind 3
            // while the current choice is kind 3. It must also lie within 32768 (128 pixels), and
            // a kind 3 candidate never replaces a choice of another kind.
            if (((d2 = GameState.approxHypot((actorPool[n].bounds[0] + actorPool[n].bounds[2] << 7) - originX, (actorPool[n].bounds[1] + actorPool[n].bounds[3] << 7) - originY))
                    < best || actorPool[n].kind != 3 && selectedUnit != null && selectedUnit.kind == 3) && d2 < 32768
                    && (actorPool[n].kind != 3 || selectedUnit == null || selectedUnit.kind == 3)) {
                best = d2;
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
        // Aiming runs only while the door actor has flag 0x80 set, and, when allowSkip is 1, only
        // while hasBoss is positive.
        if ((GameState.doorActor.flags & 0x80) != 0 && (allowSkip != 1 || hasBoss > 0)) {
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
                // allowSkip picks the candidate set: 1 takes kinds 9, 6 and 21 plus the listed
                // kind and state pairs, and 8 takes only kind 3 in state 8. All must pass
                // isTargetable, with the player's flags2 at most 2.
                if ((candidate = GameState.items[k]) != null && GameState.playerSprite.flags2 <= 2 && (allowSkip == 1 && (candidate.kind == 9 || candidate.kind == 6
                        || candidate.kind == 21 || candidate.kind == 4 && candidate.state == 10 || candidate.kind == 4 && candidate.state == 39
                        || candidate.kind == 4 && candidate.state == 40 || candidate.kind == 4 && candidate.state == 55 || candidate.kind == 10 && candidate.state == 4
                        || candidate.kind == 15 && candidate.state == 2 || candidate.kind == 3 && candidate.state == 18 || candidate.kind == 3 && candidate.state == 32
                        || candidate.kind == 3 && candidate.state == 30) || allowSkip == 8 && candidate.kind == 3 && candidate.state == 8) && candidate.isTargetable()) {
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
            // Marches the tip until it leaves the 128 by 112 pixel view at cameraX2, cameraY2, or
            // enters a tile of value 12 or more. Tiles are 10 pixels square, and each cell is
            // checked once, the starting cell included.
            scan: while (true) {
                int cx = (cooldownTimer >> 8) / 10;
                int cy = (mouseY >> 8) / 10;
                if (cooldownTimer < GameState.cameraX2 << 8 || cooldownTimer > GameState.cameraX2 + 128 << 8 || (mouseY < GameState.cameraY2 << 8 || mouseY > GameState.cameraY2 + 112 << 8)) {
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
                // Mode 1 uses up one hasBoss and sets GameState.chasing. Once none remain the
                // actor calls tryAction(0), then decideAction unless it is in state 162 or 163, in
                // which case it takes 159.
                if (allowSkip == 1) {
                    GameState.doorActor.setActionMapped(1);
                    hasBoss--;
                    GameState.chasing = true;
                } else if (allowSkip == 8) {
                    GameState.doorActor.setActionMapped(7);
                }
                if (allowSkip == 1 && hasBoss <= 0) {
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
        // Drops one more cell when the tile code below crosses a threshold that mode2 does not:
        // code 3 when landing from the air, or 12 and above otherwise.
        if (fromAir) {
            if (mode2 != 3 && belowCode == 3) {
                posY2 += 10;
            }
        } else if (mode2 < 12 && belowCode >= 12) {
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
            spawnChild(21, 0, 0, this);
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
            // give 40 * 20 / 40 = 20, so posY2 = 70.
            if (carrier.state != 3 && carrier.state != 21 && (carrier.state != 2 || carrier.elapsed != 1)) {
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
                        spawnEffect(12, 11, facingLeft ? 9 : 10, 302);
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
}
