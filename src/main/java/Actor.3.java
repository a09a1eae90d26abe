/*
 * Each Actor draws itself once per frame through render() and reacts to game events through
 * handleEvent(), a dispatcher keyed by an event code. render() moves the shared GameState.cameraY2
 * up by 24 while it draws, then restores it. Besides the sprite, it can draw chains, aim lines or
 * ropes, and it ends by advancing the animation. handleEvent() changes action, position, velocity
 * and the static ammo pool, then recomputes bounds when dirty is set. spawnActor() leaves its new
 * actor in the static cameraRef, and applyAction() moves that actor into target and clears
 * cameraRef, so the two calls must stay paired.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Renderable {
  // Fixed-point (8 fractional bits) position used for the rope and rotating frames
  public int posX;
  private int posY;
  public int flags;
  /**
   * Starts at -1 so no action number matches until an action is set.
   */
  public int state = -1;
  public int phase;
  public int[] bounds;
  public int[] altBounds;
  public int[] auxBounds;
  private int[] path;
  private boolean dirty;
  public PagedText animation;
  public Actor target;
  public Actor carrier;

  public int velX;
  private int velY;
  private int accelY;

  public int posX2, posY2;
  private Actor target2;

  public int baseSpeed = 10;
  public boolean facingLeft;
  public int damage;
  public int kind;

  private int extraA;

  public int actionTimer;
  public int flags2;
  public int health2;
  public int baseY;
  private int role;
  /**
   * Shared by all actors; index 1 is the pool that hits, falls and kinds of source take from or
   * add to.
   */
  public static int[] ammo;
  public static Actor cameraRef;
  /**
   * Indexed by GameState.characterType, so it holds one entry per character type (0 to 2).
   */
  private static int[] costs = { 10, 10, 20 };

  public static Graphics graphics;

  private int attacks = 0;

  public static int difficulty;
  public static int cameraX, bonusCount;

  /**
   * Together with cooldownTimer and mouseY, these hold line end points in 8.8 fixed point, since
   * render shifts them right by 8 before drawing.
   */
  private static int dragStartX, dragStartY;
  private static int cooldownTimer, mouseY;
  public static Actor selectedUnit = null;

  private static Actor[] actorPool = new Actor[32];
  /**
   * Degrees with 90 as the start value; render maps it to sprite frames and to phase.
   */
  private static int aimAngle = 90;
  public static boolean chasing;
  private Actor carrier2 = null;
  private int speed = 1;
  private int detectRange = 10;
  private int angle2 = 0;

  /**
   * Always returns true. Kind 8 returns early, so it never gets the camera offset or the animation
   * advance.
   */
  public final boolean render() {
    if (kind == 8) {
      switch (state) {
        case 27:
          flags |= 0x10;
          if (extraA == 1) {
            drawSegment(bounds, false, this);
          } else {
            drawSegment(bounds, true, this);
          }
          break;
        default:
          break;
      }

      return true;
    }

    if (collidesWithPlayer()) {
      // Undone at the end of this block; every branch in between draws with the camera 24 pixels
      // higher.
      GameState.cameraY2 -= 24;

      if (kind == 11) {
        Graphics g = graphics;
        Actor a = this;
        // posX is 8.8 fixed point, so shifting right by 8 gives pixels before the camera is
        // subtracted.
        int x = 0 + (a.posX >> 8) - GameState.cameraX2;
        int y = 0 + (a.posY >> 8) - GameState.cameraY2;
        int angle = a.angle2;
        // The products are shifted back by 8, so dx and dy stay in the same fixed-point units as
        // px and py.
        int dx = 1350 * GameState.cos(angle >> 8) >> 8;
        int dy = 1350 * GameState.sin(angle >> 8) >> 8;
        // 2880 is half of 5760, so the division rounds to the nearest step: angle 0 gives
        // (23040+2880)/5760 = 4, and angle -23040 gives frame 0.
        int frame = (angle + 23040 + 2880) / 5760;
        // The chain normally has detectRange-1 links, or speed-1 when role is 4 and the player is
        // the carrier.
        int n = a.detectRange - 1;
        int px = x << 8;
        int py = y << 8;
        if (a.role == 4 && a.carrier2 == GameState.playerSprite) n = a.speed - 1;
        a.animation.drawFrame(g, 9, x, y, a.flags, 0, 0);
        // The first link always sits one step straight down from the head, whatever the angle;
        // later links follow dx and dy.
        py += 1350;
        // chain of segments along the current angle
        for (int i = 1; i <= n; i++) {
          a.animation.drawFrame(g, frame, px >> 8, py >> 8, 0, 0, 0);
          px += dx;
          py += dy;
        }
      } else {
        if (kind == 1) {
          animation.setFrame(baseY);
        }

        if (kind == 9) {
          animation.setFrame(path[0]);
        }

        // Bit 128 hides only the body; the line overlays below still draw.
        if ((flags & 128) == 0) {
          if (kind == 0 && state == 93) {
            Graphics g = graphics;
            Actor a = this;
            int x = 0 + (a.posX >> 8) - GameState.cameraX2;
            int y = 0 + (a.posY >> 8) - GameState.cameraY2;
            int angle = a.angle2 * (a.facingLeft? -1 : 1);
            // facingLeft mirrors the angle; angle 0 gives (23040+2560)/5120 = 5, so frame 341 is
            // drawn.
            int frame = (angle + 23040 + 2560) / 5120;
            a.animation.drawFrame(g, frame + 336, x, y, a.flags, 0, 0);
          } else {
            // Draws only when the selected unit lies in front of the way this actor faces.
            if (kind == 0 && state == 140 &&
                    selectedUnit != null && (facingLeft && posX2 > selectedUnit.posX2 || !facingLeft && posX2 < selectedUnit.posX2)) {

                  Graphics g = graphics;
                  Actor a = this;
                  if (selectedUnit != null) {
                      int[] bnd = a.computeBounds();
                      int width = bnd[2] - bnd[0];
                      int height = bnd[3] - bnd[1];
                      g.setColor(0xFF0000);
                      // Two lines one pixel apart give a two-pixel red beam from the front edge at
                      // the top of the bounds.
                      g.drawLine(a.posX2 - GameState.cameraX2 + (a.facingLeft? -width : width), a.posY2 - GameState.cameraY2 - height, selectedUnit.posX2 - GameState.cameraX2, selectedUnit.posY2 - GameState.cameraY2);
                      g.drawLine(a.posX2 - GameState.cameraX2 + (a.facingLeft? -width : width), a.posY2 - GameState.cameraY2 - height - 1, selectedUnit.posX2 - GameState.cameraX2, selectedUnit.posY2 - GameState.cameraY2 - 1);
                  }
              }

            draw(GameState.cameraX2, GameState.cameraY2);
          }
        }
      }

      if (kind == 0 && state == 187 && GameState.screenState != 16) {
        drawAlongLine(graphics, GameState.sprites[12], 2, dragStartX, dragStartY, cooldownTimer, mouseY);
        // stateTimer%4>>1 yields 0,0,1,1, so the marker alternates frames every two ticks.
        GameState.sprites[12].drawPart(graphics, 2, GameState.stateTimer % 4 >> 1, (cooldownTimer >> 8) - GameState.cameraX2, (mouseY >> 8) - GameState.cameraY2, 0, 0, 0);
      } else if (kind == 0 && (cameraX != 0 || bonusCount != 0) && (state == 91 || state == 190 || state == 92 || state == 191 || state == 93)) {
        computeBounds();
        // (a+b)<<7 is the midpoint in 8.8: edges 10 and 30 give 40<<7 = 5120 = 20<<8.
        drawAlongLine(graphics, GameState.sprites[12], 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, cameraX, bonusCount);
      } else if (kind == 16 && (state == 19 || state == 20 || state == 22)) {
        computeBounds();
        GameState.playerSprite.computeBounds();
        drawAlongLine(graphics, GameState.sprites[12], 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, GameState.playerSprite.altBounds[0] + GameState.playerSprite.altBounds[2] << 7, GameState.playerSprite.altBounds[1] + GameState.playerSprite.altBounds[3] << 7);
      } else if (kind == 0 && carrier != null && (state == 192 || state == 208)) {
        computeBounds();
        drawAlongLine(graphics, GameState.sprites[12], 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, carrier.bounds[0] + carrier.bounds[2] << 7, carrier.bounds[1] + carrier.bounds[3] << 7);
      } else if (kind == 13 && state == 7) {
        // aimAngle 90 maps to -90 and 120 maps to 60; the sign flips when the player faces left.
        int angle = aimAngle <= 90? -aimAngle : 180 - aimAngle;
        if (GameState.playerSprite.facingLeft)
            angle = -angle;

        // Frame = (angle+101)/22+11, so -90 picks frame 11 and 90 picks frame 19.
        drawAlongLine(graphics, GameState.sprites[10], (angle + 90 + 11) / 22 + 11, dragStartX, dragStartY, posX2 << 8, posY2 << 8);
      } else if (kind == 16 && (state == 5 || state == 6 || state == 7 || state == 9)) {
        computeBounds();
        drawAlongLine(graphics, GameState.sprites[12], 20, altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7, carrier.bounds[0] + carrier.bounds[2] << 7, carrier.bounds[1] + carrier.bounds[3] << 7);
      }

      GameState.cameraY2 += 24;
    }

    if (kind == 0 && state == 187) {
      // aimAngle 30 gives phase 0 and 90 gives phase 3, rounding to the nearest 20 degrees.
      phase = (aimAngle - 30 + 10) / 20;
    } else if (!GameState.inGameState || animation == GameState.sprites[15]) {
        // While attacks counts down, frames do not advance. On reaching zero it drops to -1, so
        // that tick also skips, and later ticks advance normally.
        if (attacks > 0) {
            if (--attacks == 0)
                --attacks;
        } else {
            advanceFrame();
        }
    }

    return true;
  }

  /**
   * What i1 and j1 mean depends on the code l. The call is ignored while canContinue is set.
   */
  private void handleEvent(int l, int i1, int j1, Actor other) {
    if (GameState.canContinue) return;

    // Code 4 is handled as code 42 (reload, action 36) while the player is in a special state.
    if (l == 4 && isSpecialType(GameState.playerSprite.state)) {
        l = 42;
        velX = 0;
    }

    switch (l) {
      case 4:
        // When the player is in state 4, 5 or 40, the return below also skips the bounds
        // recompute.
        if (GameState.playerSprite.state != 4 && GameState.playerSprite.state != 5 && GameState.playerSprite.state != 40) {
          if (GameState.playerSprite.state == 158 || GameState.playerSprite.state == 159 || GameState.playerSprite.state == 160) {
            // Player states 158 to 160 take two from the pool before any other handling.
            ammo[1] -= 2;
          }

          if (state != 9 && tryReload()) {
            GameState.playerSprite.health2 = 3;
            // These player states map to action 173, states 158 to 160 to action 161 facing the
            // source, and all others to action 9 with a sound chosen by hudVisible.
            if (GameState.playerSprite.state != 37 && GameState.playerSprite.state != 38 && GameState.playerSprite.state != 164 && GameState.playerSprite.state != 165 && GameState.playerSprite.state != 166 && GameState.playerSprite.state != 171 && GameState.playerSprite.state != 172) {
              if (GameState.playerSprite.state != 158 && GameState.playerSprite.state != 159 && GameState.playerSprite.state != 160) {
                setActionMapped(9);
                if (GameState.hudVisible) {
                  GameState.playSoundLooped(35);
                } else {
                  GameState.playSoundLooped(27);
                }
                if (other.kind == 9 || other.kind == 6 || other.kind == 16 || other.kind == 21) {
                  facingLeft = other.posX2 < posX2;
                }

                velX = 0;
                if (isBlockedAhead()) {
                  velX = 0;
                }
              } else {
                setActionMapped(161);
                facingLeft = other.posX2 < posX2;

                velX = 0;
                if (isBlockedAhead()) {
                  velX = 0;
                }
              }
            } else {
              setActionMapped(173);
            }
          }

          // The ammo bonus for a kind 21 source depends on a separate tryReload call.
          if (tryReload()) {
            if (other.kind == 21) {
              ++ammo[1];
            }
          }

          break;
        }

        return;
      case 6:
        // Snaps to x=j1 at the source's y and cancels all motion.
        setActionMapped(i1);
        posX2 = j1;
        posY2 = other.posY2;
        accelY = 0;
        velY = 0;
        velX = 0;
        break;
      case 8:
      case 24:
        setActionMapped(i1);
        accelY = 0;
        velY = 0;
        velX = 0;
        // The attach point is the source's altBounds origin when the source is in state 6, and its
        // bounds origin otherwise.
        if (other.state != 6) {
          posX2 = other.bounds[0];
          posY2 = other.bounds[1];
        } else {
          posX2 = other.altBounds[0];
          posY2 = other.altBounds[1];
        }
        break;
      case 9:
      case 25:
        // Only when already in action i1. Velocity becomes the pixel gap in 8.8, so a 3-pixel gap
        // gives 768, then the actor snaps and gravity 1024 applies.
        if (state == i1) {
          velX = (other.bounds[0] - posX2) << 8;
          velY = (other.bounds[1] - posY2) << 8;
          posX2 = other.bounds[0];
          posY2 = other.bounds[1];
          accelY = 1024;
          alignTo(36, 32);
        }
        break;
      case 11:
        if (i1 != 0) {
          facingLeft = i1 < 0;
        }
        if (state == 217) {
          if (!facingLeft) {
            // State 217 first moves one bounds width toward the facing side.
            posX2 += bounds[2] - bounds[0];
          } else if (facingLeft) {
            posX2 -= bounds[2] - bounds[0];
          }
        }
        if (i1 == 0) {
          setActionMapped(24);
        } else {
          setActionMapped(22);
        }
        posY2 = other.bounds[1];
        // i1=25 gives velX (25-20)<<8 = 1280, and i1=0 gives -5120 with action 24.
        velY = j1 << 8;
        velX = i1 - 20;
        velX <<= 8;
        break;
      case 18:
        tryReload();
        setActionMapped(106);
        break;
      case 42:
        tryReload();
        setActionMapped(36);
        break;
      case 20:
      case 28:
        setActionMapped(36);
        if (tryReload()) {
          if (other.kind == 21) {
            ++ammo[1];
          }
        }
        GameState.playerSprite.health2 = 3;
        break;
      case 21: {
        // fall damage grows with the height fallen since the stored start position
        int fallRows = (posY2 - difficulty) / 10 - 8;
        int loss = 0;
        if (fallRows > 0) {
          if (difficulty != 0) {
            if (fallRows < 2) {
              loss = costs[1];
            } else if (fallRows < 4) {
              loss = 4 * costs[1];
            } else {
              loss = 8 * costs[1];
            }
          }
        }

        if (fallRows > 0) {
          ammo[1] -= loss;
          // When the pool falls below the cost for the current character, the player takes action
          // 40 and the pool is set to 0.
          if (ammo[1] < costs[GameState.characterType]) {
            GameState.playerSprite.setActionMapped(40);
            ammo[1] = 0;
          }
          GameState.dirty = true;
        }
        break;
      }
      case 26:
        facingLeft = other.facingLeft;
        // Copies the source's facing, then moves right when facing left and left otherwise, with
        // an upward start of 2730.
        velX = this.facingLeft? 2730 : -2730;
        velY = -2730;
        accelY = 1024;
        alignTo(36, 32);
        break;
      case 29:
        facingLeft = !other.facingLeft;
        setActionMapped(10);
        velX = 0;
        break;
      case 30:
        setActionMapped(i1);
        // Keeps the sign of the current motion; zero counts as leftward.
        velX = velX > 0? 1194 : -1194;
        break;
      case 31:
        if (flags2 > 1) {
          flags2 |= 8;
        }
        break;
      case 32:
        if (flags2 > 1) {
          flags2 |= 4;
        } else {
          // Within 100 units on either side, flags2 is cleared.
          int distance = posX2 - other.posX2;
          if (distance > -100 && distance < 100) {
            flags2 = 0;
          }
        }
        break;
      case 37:
        posX2 = i1;
        posY2 = j1;
        setActionMapped(106);
        break;
      default:
        break;
    }

    if (dirty) {
      computeBounds();
    }
  }

  private void applyAction(int i, int i1, int j1, int k1) {
    if (target != null) {
        target = null;
    }

    // Whatever target held is dropped without clearLinks; the new actor comes back in cameraRef.
    spawnActor(i, i1, j1, k1);
    target = cameraRef;
    cameraRef = null;
  }

  /**
   * Sets the action before copying position and facing, then computes bounds last so they match
   * the copied position.
   */
  public final void spawnActor(int spawnKind, int layerId, int action, int timer) {
      (cameraRef = new Actor()).damage = -1;
      cameraRef.baseSpeed = 0;
      cameraRef.kind = spawnKind;
      cameraRef.animation = GameState.getLayer(layerId);
      cameraRef.setActionMapped(action);
      cameraRef.actionTimer = timer;
      cameraRef.posX2 = posX2;
      cameraRef.posY2 = posY2;
      cameraRef.facingLeft = facingLeft;
      cameraRef.computeBounds();
  }

  /**
   * Unlinks the target before dropping the reference, unlike the reset in applyAction.
   */
  public final void releaseTarget() {
    if (target != null) {
      target.clearLinks();
      target = null;
    }
  }
}
