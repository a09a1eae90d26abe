/**
 * Turns one frame of player input into movement for an actor, reading key presses, held keys, tile
 * values and counters from GameState and writing velX, velY, facingLeft and an action through
 * setActionMapped. decideAction is the entry point. A press toward the facing direction goes to
 * decideAttack; other input falls back to decideIdle. The AI and decision flags are static, so
 * every Actor shares them and a change made for one actor is seen by all. Each method returns
 * false only when neither active nor activeController is set, and true when the frame's input was
 * handled, including the early exits for bossMode and blockHeld.
 */
public final class Actor implements Renderable {
    public int posX;
    public int flags;

    private int nextState = -1;
    public int state = -1;
    /**
     * Indices 0 and 2 are averaged to get a horizontal centre, and index 1 gives a row; both are
     * divided by 10 to convert them to tile units for GameState.getTile.
     */
    public int bounds[];
    private int[] path;
    public PagedText animation;
    public Actor carrier;
    public Actor partner;
    public int velX;
    private int velY;
    public int posX2;
    public int posY2;
    public int baseSpeed = 10;
    public boolean facingLeft;
    public int flags2;
    public int linkId;

    private static int[] frameTable = new int[4];
    public static Actor activeController;
    public static Actor attacker;

    // ── AI / decision state ──────────────────────────────────────────────────
    private static int[] costs = {10, 10, 20};
    private static int mode2;
    private static int bulletCount;
    private static int dragRight;
    private static int leftCount;
    private static int lowerRightCode;
    /**
     * Together with activeController, this decides whether the actor reacts to input at all; when
     * both are unset, the decision methods return false.
     */
    public static boolean active;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    private static int comboCount;
    private static boolean canMove;
    private static boolean boosted;
    private static boolean blinking;
    private static boolean dialogOpen;
    private static boolean bossFightOn;
    public static boolean blockHeld = false;
    public static boolean bossMode  = false;
    public static boolean autoMode  = false;
    /**
     * Set to null on HUD-hidden frames and in state 233; nothing shown here gives it a value.
     */
    private Actor carrier2 = null;

    // =========================================================================
    // PLAYER INPUT DECISION DISPATCHER
    // =========================================================================

    private boolean decideAction() {
        // This runs before any early return, so carrier2 is cleared even on frames that end at the
        // bossMode or blockHeld checks.
        if (!GameState.hudVisible) {
            carrier2 = null;
        } else if (state == 233) {
            carrier2 = null;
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
            boosted = false;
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
        canMove = true;
        boosted = !autoMode;
        bossFightOn = true;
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
            boosted = false;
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
            } else if (GameState.stateTimer % 100 == 0) {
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
                    } else if (mode2 == 7) {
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
            boosted = false;
            bossFightOn = false;
            return false;
        }
        // These checks read state after the branch above has run, so an action set there can
        // decide whether they apply.
        if (state == (GameState.hudVisible ? 226 : 2)) {
            boosted = false;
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
            boosted = false;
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
            boosted = false;
            bossFightOn = false;
            return false;
        }
        if ((flags2 & 8) != 0) {
            setActionMapped(199);
            velX = facingLeft ? -512 : 512;
        } else if (mode2 > 18 && ((facingLeft && leftCount < 12 && !leftBlocked) ||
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
            if (mode2 == 7) {
                setActionMapped(72);
            } else {
                setActionMapped(12);
            }
            if (facingLeft) {
                if (mode2 != 7) {
                    // Example: facing left with bulletCount 20 gives -341; with bulletCount 17 or
                    // 23 it gives -1024.
                    velX = (bulletCount >= 18 && bulletCount <= 22) ? -341 : -1024;
                } else {
                    velX = -341;
                }
            } else if (mode2 == 7) {
                velX = 341;
            } else {
                velX = (dragRight >= 18 && dragRight <= 22) ? 341 : 1024;
            }
        }
        // Compute velY based on mode2
        if (mode2 == 14 || mode2 == 15) {
            velY = velX >> 1;
        } else if (mode2 == 17 || mode2 == 16) {
            velY = (-velX) >> 1;
        } else if (mode2 == 12) {
            velY = velX;
        } else if (mode2 == 13) {
            velY = -velX;
        }
        // Negative results are clamped to 0. With velX -1024, mode2 14 gives -512 and is clamped
        // to 0, while mode2 16 gives 512 and is kept.
        if (velY < 0) {
            velY = 0;
        }
        return true;
    }

}
