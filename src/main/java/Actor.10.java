/*
 * Actor implements Renderable and holds per-object position, velocity, bounds and state, plus
 * static fields shared by every actor: ammo, mode switches such as bossMode and autoMode, the
 * slope owner in spare, and the Graphics used for drawing. Each update method switches on this
 * actor's state and mostly tests its bounds against Game.player, then changes states, moves the
 * player, calls Game services or removes itself. drawSegment draws a sloped line and, while the
 * player touches it, snaps the player onto it. interactNearby applies overlap rules to the other
 * actors in Game.actors. outcode and clipLine test whether a line crosses a rectangle, using
 * Cohen-Sutherland clipping. graphics must be assigned before drawSegment runs.
 */
import javax.microedition.lcdui.Graphics;

//Game object
public final class Actor implements Renderable {
   public static boolean cutscene;
   private static int[] frameTable = new int[4];
   /**
    * Index 1 is raised by spawnWeights[Game.stage] on collection and always clamped to
    * Game.itemCap.
    */
   public static int[] ammo;
   public static Actor activeController;
   public static Actor cameraRef;
   private static int mode2;
   private static boolean leftBlocked;
   public static Graphics graphics;
   public static int difficulty;
   private static boolean dialogOpen;
   private static boolean jumpable;
   private static boolean climbing;
   private static boolean busy;
   /**
    * Set to this actor's extraA while the player stands in a state-28 zone, and reset to -1 when
    * the player leaves it.
    */
   private static int pendingState = -1;
   public static boolean chasing;
   private static boolean flashing = false;
   public static boolean combo = false;
   public static boolean blockHeld = false;
   public static boolean bossMode = false;
   public static boolean autoMode = false;
   public static boolean autoFire2 = false;
   private static int[] spawnWeights;
   /**
    * Owner of the slope segment the player last dropped off with the key test in drawSegment; that
    * owner's segment is not snapped to again until the player stops overlapping it.
    */
   private static Actor spare;
   private boolean jumpHeld = false;
   public static int objectiveCount;

   public int posX;
   private int posY;
   public int flags;
   private int prevState = -1;
   public int state = -1;
   private int elapsed;
   /**
    * Rectangle as {left, top, right, bottom}, matching how the camera-limit checks in
    * updateInteraction compare bounds[0..3] with limitLeft, limitTop, limitRight and limitBottom.
    */
   public int[] bounds;
   public int[] altBounds;
   private int[] drawFromRect;
   private boolean dirty;
   public PagedText animation;

   public Actor target;
   public Actor carrier;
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
   private int extraA;
   public int flags2;
   public int health2;
   private boolean charging = false;

   public int ammo2 = -1;

   public int linkId;
   private int maxHealth;
   /**
    * Index passed to Game.findActor to reach a linked actor; -1 means no link.
    */
   private int altTargetIndex;
   private int mode;
   /**
    * Indexed by Game.stage; state 16 copies this entry into energy, and angleTable's entry into
    * bestScore.
    */
   public static final int[] rangeTable;
   public static final int[] angleTable;
   public static int energy;
   public static int bestScore;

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
                  if (isGroundType(Game.player.state) && Actor.rectsOverlap(Game.player.bounds, bounds)) {
                      // Flag 2 is cleared once it is seen, so this message is only requested on
                      // the first collection while the flag is set.
                      if (Game.hasFlag(2)) {
                          Game.clearFlag(2);
                          if (Game.showMessage(0, 0, 57, -1)) {
                              Game.setGameState(21);
                          }
                      }
                      int[] iArr = ammo;
                      // Example: ammo[1]=8, weight 3, cap 10 gives 11, which the next check clamps
                      // to 10.
                      iArr[1] = iArr[1] + spawnWeights[Game.stage];
                      if (ammo[1] > Game.itemCap) {
                          ammo[1] = Game.itemCap;
                      }
                      // State 10 shares the case with 7 and 12, so the actor removes itself once
                      // that animation finishes.
                      setActionMapped(10);
                      Game.playSound(24);
                      Game.hudDirty = true;
                      return;
                  }
                  break;

              case 2:
                  // Contact with altBounds is tested first, so spawnEffect wins over the state-3
                  // transition when both rectangles overlap.
                  if (Actor.rectsOverlap(Game.player.bounds, this.altBounds)) {
                      Game.player.spawnEffect(4, 0, 0, this);
                      return;
                  }
                  if (Actor.rectsOverlap(Game.player.altBounds, this.bounds)) {
                      setActionMapped(3);
                  }
                  // facingLeft becomes true when this actor is to the left of the player.
                  this.facingLeft = this.posX2 < Game.player.posX2;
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
                  if (Math.abs(Game.player.posX2 - this.posX2) > 64) {
                      this.velX = 0;
                      setActionMapped(6);
                      return;
                  }
                  break;

              case 6:
                  if (Math.abs(Game.player.posX2 - this.posX2) < 64) {
                      facingLeft = this.posX2 < Game.player.posX2;
                      // Resumes walking, with the sign of the velocity taken from the direction
                      // just chosen.
                      this.velX = facingLeft ? -2048 : 2048;
                      setActionMapped(5);
                      return;
                  }
                  break;

              case 7:
              // Terminal states: the actor waits for its animation to end and then removes itself
              // from Game.
              case 10:
              case 12:
                  if (isAnimationDone()) {
                      Game.removeActor(this);
                      return;
                  }
                  break;

              case 11:
                  if (isGroundType(Game.player.state) && rectsOverlap(this.bounds, Game.player.bounds)) {
                      // A sidekick in state 18 is moved on to 19 together with this pickup.
                      if (Game.sidekick.state == 18) {
                          Game.sidekick.setActionMapped(19);
                      }
                      setActionMapped(12);
                      Game.playSound(24);
                      if (Game.showMessage(0, 0, 31, -1)) {
                          Game.setGameState(21);
                      }
                      Game.player.setActionMapped(89);
                      Game.resetInput();
                      // All three locals refer to Game.player, so these lines zero the player's
                      // velX, velY, accelX and accelY and the player stops dead.
                      Actor actor = Game.player;
                      Actor actor2 = Game.player;
                      Actor actor3 = Game.player;
                      Game.player.accelY = 0;
                      actor3.accelX = 0;
                      actor2.velY = 0;
                      actor.velX = 0;
                      return;
                  }
                  break;

              case 13:
                  if (isGroundType(Game.player.state) && rectsOverlap(this.bounds, Game.player.bounds)) {
                      setActionMapped(14);
                      Game.player.setActionMapped(89);
                      Game.playSound(24);
                      Game.resetInput();
                      Actor actor = Game.player;
                      Actor actor2 = Game.player;
                      Actor actor3 = Game.player;
                      Game.player.accelY = 0;
                      actor3.accelX = 0;
                      actor2.velY = 0;
                      actor.velX = 0;
                      return;
                  }
                  break;

              case 14:
                  // Input is cleared on every tick of state 14, so the player cannot act until the
                  // animation ends.
                  Game.resetInput();
                  if (isAnimationDone()) {
                      // Once the animation ends, the game state changes, this actor is removed and
                      // goalActor is sent to action 21, all in the same tick.
                      Game.setGameState(17);
                      Game.removeActor(this);
                      Game.goalActor.setActionMapped(21);
                      return;
                  }
                  break;

              case 16:
                  // Fires only when the stored bestScore/energy pair differs from this stage's
                  // table entries, so touching it again after recording does nothing.
                  if (isGroundType(Game.player.state) && ((bestScore != Actor.angleTable[Game.stage] || energy != Actor.rangeTable[Game.stage]) && rectsOverlap(Game.player.bounds, this.bounds))) {
                      bestScore = Actor.angleTable[Game.stage];
                      energy = Actor.rangeTable[Game.stage];
                      Game.player.setActionMapped(89);
                      Actor player = Game.player;
                      Actor player2 = Game.player;
                      Actor player3 = Game.player;
                      Game.player.accelY = 0;
                      player3.accelX = 0;
                      player2.velY = 0;
                      player.velX = 0;
                      Game.playSound(24);
                      setActionMapped(17);
                      return;
                  }
                  break;

              case 17:
                  if (isAnimationDone()) {
                      // Returns to state 16 so the same actor can fire again when the stored
                      // values differ.
                      setActionMapped(16);
                      if (Game.showMessage(0, 0, 80, -1)) {
                          Game.setGameState(21);
                          return;
                      }
                  }
                  break;

              case 18:
                  if (Actor.rectsOverlap(bounds, Game.player.bounds)) {
                      setActionMapped(19);
                      if (Game.showMessage(2, 1 + Game.chapter, 3, 5)) {
                          Game.setGameState(21);
                          // pendingActorIndex is reset only when showMessage asks for game state
                          // 21.
                          Game.pendingActorIndex = -1;
                      }
                      Game.resetInput();
                      Actor actor = Game.player;
                      Actor actor2 = Game.player;
                      Actor actor3 = Game.player;
                      Game.player.accelY = 0;
                      actor3.accelX = 0;
                      actor2.velY = 0;
                      actor.velX = 0;
                      return;
                  }
                  break;

              case 19:
                  if (isAnimationDone()) {
                      Game.removeActor(this);
                  }
                  break;

              case 20:
                  // Bit 0x80 in flags keeps this collection from firing while it is set.
                  if (Actor.rectsOverlap(Game.player.bounds, this.bounds) && (this.flags & 0x80) == 0x0) {
                      if (this.altTargetIndex >= 0) {
                          // Before the reward is given, the linked actor's flags are cleared to 0.
                          Game.findActor(this.altTargetIndex).flags = 0;
                      }
                      // The local array refers to the same array as the static ammo, so this adds
                      // to the shared count.
                      final int[] ammo = Actor.ammo;
                      ammo[1] += Actor.spawnWeights[Game.stage];
                      if (Actor.ammo[1] > Game.itemCap) {
                          Actor.ammo[1] = Game.itemCap;
                      }
                      Game.playSound(26);
                      Game.hudDirty = true;
                      this.setActionMapped(21);
                      return;
                  }
                  break;

              case 21:
                  if (isAnimationDone()) {
                      Game.removeActor(this);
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
        boolean collided = Actor.rectsOverlap(Game.player.bounds, segment);
        if (Game.player.state == 40) {
            collided = false;
        }
        // startY stays in world units because the contact height below is measured from it; it
        // becomes a screen value at firstY.
        final int startY = segment[1];
        final int endY = segment[3] - Game.cameraY;
        int startX;
        int endX;
        if (leftToRight) {
            startX = segment[0] - Game.cameraX;
            endX = segment[2] - Game.cameraX;
        } else {
            startX = segment[2] - Game.cameraX;
            endX = segment[0] - Game.cameraX;
        }
        int hitX = -1;
        int lastY = 0;
        int firstY;
        // The spare owner is skipped so that a segment the player has just dropped through does
        // not catch the player again.
        if (collided && owner != Actor.spare) {
            // hitX is set only when the player's x lies within the segment's x span; otherwise
            // nothing snaps and the line is drawn straight.
            if (Game.player.posX2 >= segment[0] && Game.player.posX2 <= segment[2]) {
                hitX = Game.player.posX2 - Game.cameraX;
            }
            // Slope in 8.8 fixed point. Example: (0,0) to (100,50) gives 50*256/100 = 128, and a
            // player at x=40 going left to right gives n5 = 128*40>>8 = 20.
            final int slope = (segment[3] - segment[1] << 8) / (segment[2] - segment[0]);
            int n5;
            if (leftToRight) {
                n5 = slope * (Game.player.posX2 - segment[0]) >> 8;
            } else {
                n5 = slope * (segment[2] - Game.player.posX2) >> 8;
            }
            int y = n5 + startY;
            // Snaps only when the player's top edge is within 10 above to 15 below the line height
            // at the player's x.
            if (hitX != -1 && Game.player.bounds[1] >= y - 10 && Game.player.bounds[1] <= y + 15) {
                y += 5;
                // After the +5 nudge, posY2 ends up at y-9.
                Game.player.posY2 = y - 14;
                // Vertical speed follows the slope: a slope of 128 gives 128*682>>8 = 341.
                Game.player.velY = slope * 682 >> 8;
                if (leftToRight) {
                    Game.player.facingLeft = false;
                    Game.player.velX = 1024;
                } else {
                    Game.player.facingLeft = true;
                    Game.player.velX = -1024;
                }
                if (Game.player.state == 40) {
                    Game.player.posY2 += 20;
                } else if (Game.player.state != 159) {
                    // The sound plays only on entry, when the previous state was not already 118.
                    if (Game.player.prevState != 118)
                        Game.playSound(33);
                    Game.player.setActionMapped(118);
                }
                // Dropping off: this owner is stored in spare, the player is pushed 20 down, and
                // either goes to action 36 or, when mode2 exceeds 20, is lifted back and settled
                // on the ground.
                if (Game.isKeyPressed(0x8100)) {
                    Actor.spare = owner;
                    Game.player.posY2 += 20;
                    Game.player.groundOffset();
                    if (mode2 <= 20) {
                        Game.player.setActionMapped(36);
                    } else {
                        Game.player.posY2 -= 20;
                        Game.player.settleOnGround();
                    }
                }
            } else if (Game.player.state == 159) {
                Game.player.setActionMapped(36);
                Game.player.velX = 0;
                Game.player.velY = 0;
            }
            firstY = startY - Game.cameraY;
            lastY = y - Game.cameraY;
        } else {
            // spare is released only once the player no longer overlaps that owner's segment,
            // which lets the segment catch the player again later.
            if (!collided && owner == Actor.spare) {
                Actor.spare = null;
            }
            firstY = startY - Game.cameraY;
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
     * bounds overlap this actor's, and one-shot triggers remove themselves with Game.removeActor.
     */
    private void updateInteraction() {
        switch (state) {
            case 1:
                // Needs player flags2 bit 0x80, an overlap with the player's carrier, and key mask
                // 16388 held or pressed or the direction key the player faces (2 when facing left,
                // 8 otherwise).
                if ((Game.player.flags2 & 0x80) != 0 && rectsOverlap(this.bounds, Game.player.carrier.bounds) && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388) || (Game.player.facingLeft ? Game.isKeyHeld(2) : Game.isKeyHeld(8)))) {
                    Game.player.linkId = 1;
                    difficulty = Game.player.posY2;
                }
                return;
            case 4:
                if (!Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    // Leaving the zone clears the text only when statusTimer is not positive;
                    // since it is set to -1 while inside, the text is cleared as soon as the
                    // player steps out.
                    if (Game.statusTimer > 0) {
                        return;
                    } else {
                        Game.statusText = null;
                        return;
                    }
                } else {
                    Game.statusText = Game.getText(1 + Game.chapter, this.linkId);

                    Game.statusTimer = -1;
                    return;
                }
            case 5:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds) && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388) || (Game.player.facingLeft ? Game.isKeyHeld(2) : Game.isKeyHeld(8)))) {
                    Game.player.setActionMapped(22);
                    return;
                }
                return;
            case 6:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    flashing = true;
                    return;
                } else return;
            case 7:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    flashing = false;
                    return;
                } else {
                    return;
                }
            case 10:
                // The carrier is resolved lazily from altTargetIndex and reused on later ticks.
                if (this.carrier == null && this.altTargetIndex != -1) {
                    this.carrier = Game.findActor(this.altTargetIndex);
                }
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds) && this.carrier != null) {
                    // A carrier already in state 0 is left alone; the trigger is removed either
                    // way.
                    if (carrier.state != 0) {
                        carrier.setActionMapped(54);
                    }
                    Game.removeActor(this);
                    return;
                } else {
                    return;
                }
            case 12:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    Game.triggerEvent(this.linkId);
                    Game.removeActor(this);
                }
                return;
            case 13:
            case 14:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    if (this.altTargetIndex != -1) {

                        final Actor linked = Game.findActor(this.altTargetIndex);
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
                    Game.removeActor(this);
                }
                return;
            case 15:
                // Attaches to the linked actor only once it reaches state 0, then clears the index
                // so the lookup runs only once.
                if (this.altTargetIndex != -1) {
                    final Actor found = Game.findActor(this.altTargetIndex);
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
                        Game.player.setCarrier(null);
                        return;
                    } else if (Game.player.carrier == null) {
                        if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                            Game.player.setCarrier(this);
                        }
                    } else if (Game.player.carrier == this && !Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                        Game.player.setCarrier(null);
                    }
                }
                return;
            case 19:
                return;
            case 20:
                if (Actor.rectsOverlap(Game.player.bounds, this.bounds)) {
                    // The trigger removes itself whether or not showMessage asks for game state
                    // 21.
                    if (Game.showMessage(0, 1 + Game.chapter, this.linkId, -1)) {
                        Game.setGameState(21);
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 21:
                if (Actor.rectsOverlap(Game.player.bounds, this.bounds)) {
                    if (Game.showMessage(2, 1 + Game.chapter, this.linkId, this.mode)) {
                        Game.setGameState(21);
                    }
                    Game.pendingActorIndex = this.altTargetIndex;
                    Game.removeActor(this);
                    return;
                }
                return;
            case 22:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    // A negative linkId stops the current sound; any other value is played as a
                    // sound id.
                    if (this.linkId < 0) {
                        Game.stopSound();
                    } else {
                        Game.playSound(this.linkId);
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 23:
                // Sets jumpHeld on every kind-9 actor inside this zone; nothing here clears it
                // again.
                for (int i = 0; i < Game.actorCount; i++) {
                    if (Game.actors[i].kind == 9 && Actor.rectsOverlap(Game.actors[i].bounds, this.bounds)) {
                        Game.actors[i].jumpHeld = true;
                    }
                }
                return;
            case 25:
                if (Actor.rectsOverlap(Game.player.bounds, this.bounds)) {
                    Actor obj;
                    if (this.altTargetIndex != -1 && (obj = Game.findActor(this.altTargetIndex)) != null && obj.kind == 22 && obj.linkId != 1) {
                        // Each edge limit is reset only if it still equals the matching edge of
                        // the linked actor. Example: linkId 11 with bounds[2]==limitRight sets
                        // limitRight to 0.
                        if (obj.linkId == 10 && obj.bounds[0] == Game.limitLeft) {
                            Game.limitLeft = 0;
                        }
                        if (obj.linkId == 11 && obj.bounds[2] == Game.limitRight) {
                            Game.limitRight = 0;
                        }
                        if (obj.linkId == 12 && obj.bounds[1] == Game.limitTop) {
                            Game.limitTop = 0;
                        }
                        if (obj.linkId == 13 && obj.bounds[3] == Game.limitBottom) {
                            Game.limitBottom = 0;
                        }
                        if (Game.lockedView != null) {
                            Game.lockedView = null;
                        }
                        Game.removeActor(obj);
                    }
                    Game.removeActor(this);
                    return;
                } else return;
            case 26:
                if ((Game.player.state != 13 && Game.player.state != 14) || !Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    return;
                }
                // Warps only for stage values below 2; on later stages the trigger stays in place.
                if (Game.stage >= 2) {
                    return;
                }
                Game.warpTarget = this.linkId;
                Game.setGameState(28);
                Game.removeActor(this);
                return;
            case 27:
                return;
            case 28:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    // While overlapping, pendingState is set and spawnHelper is called on every
                    // tick. Outside the zone, the reset and refreshPose also run on every tick.
                    Actor.pendingState = this.extraA;
                    Game.player.spawnHelper(8, this.posX2, this.bounds[1] - 20);
                    return;
                } else {
                    Actor.pendingState = -1;
                    Game.player.refreshPose();
                    return;
                }
            case 29:
                if (Actor.rectsOverlap(this.bounds, Game.player.bounds)) {
                    bossMode = true;
                    // While the player is inside the zone, the player's horizontal speed is zeroed
                    // on every tick.
                    Game.player.velX = 0;
                    return;
                } else {
                    return;
                }
            case 30:
                if(Actor.rectsOverlap(this.bounds, Game.player.bounds)){
                    bossMode=false;
                    return;
                }else {
                    return;
                }
            case 31:
                Actor trigger = Game.findActor(this.altTargetIndex);
                // Waits until the linked actor is kind 9 with flags2 equal to 2. The timer values
                // are milliseconds: extraA 30 gives 30000.
                if (trigger.flags2 == 2 && trigger.kind == 9) {
                    Game.timerActive = true;
                    objectiveCount = -1;
                    Game.timerRemaining = this.extraA * 1000;
                    Game.timerTotal = this.extraA * 1000;
                    Game.removeActor(this);
                    return;
                }
                return;
            case 32:
                // Runs on its first tick with no overlap test. ammo2 here is this actor's own
                // field.
                autoFire2=true;
                ammo2=-1;
                Game.findActor(this.altTargetIndex).setActionMapped(25);
                Game.removeActor(this);
                return;
            case 33:
                if(Game.timerActive &&Actor.rectsOverlap(this.bounds, Game.player.bounds)){
                    // On the first objective only (objectiveCount below 0), this actor is placed
                    // at a fixed camera-relative position (cameraX+98, cameraY+30), resized, and
                    // cameraRef is added.
                    if (objectiveCount<0){
                        this.posX2=Game.cameraX+128-30;
                        this.posY2=Game.cameraY+30;
                        this.setBox(12,11,101+this.extraA,200);
                        Game.addActor(cameraRef);

                    }
                    objectiveCount =this.extraA;
                    Game.removeActor(this);
                    return;
                }else {
                    return;
                }
            case 34:
                if(Actor.rectsOverlap(this.bounds, Game.player.bounds)){
                    Game.timerActive =false;
                    Game.timerRemaining=-1;
                    Game.removeActor(this);
                    return;
                }else {
                    return;
                }
            case 36:
                if(Actor.rectsOverlap(this.bounds, Game.player.bounds)){
                    Game.timeLimit =this.extraA;
                    // Both timestamps restart together, so the limit counts from the moment the
                    // player touches this zone.
                    Game.startTime=System.currentTimeMillis();
                    Game.lastTickTime=System.currentTimeMillis();
                    Game.removeActor(this);
                    return;
                }else {
                    return;
                }
            case 37:
                if(Actor.rectsOverlap(this.bounds, Game.player.bounds)){
                    autoMode=true;
                    return;
                }else {
                    return;
                }
            case 38:
                if(Actor.rectsOverlap(this.bounds, Game.player.bounds)){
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
        for (int i = 0; i < Game.actorCount; i++) {
            final Actor other;
            if ((other = Game.actors[i]) != null && other.bounds != null && this.bounds != null && Actor.rectsOverlap(other.bounds, this.bounds)) {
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


    // --- 交互与碰撞 ---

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
     * Cohen-Sutherland 线段裁剪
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

}
