/*
 * Runs the per-frame, per-state behaviour of one game object and how it acts on the player held in
 * GameState.playerSprite. updateState2 and updateGround each switch on the object's state. They
 * test bounding-box overlaps against the player or pooled items, attach or detach the player
 * through setCarrier, and move to another state with setActionMapped, often only once
 * isAnimationDone reports the current animation finished. updateGround hands states 4, 5 and 18 on
 * to updateMotion. Tile lookups divide posX2 and posY2 by 10, so positions are in tenths of a
 * tile. The static flags active, activeController, floorCode, difficulty and actionMask are shared
 * by all instances and steer several branches.
 */
import javax.microedition.lcdui.Graphics;

/** A game object, such as the player or an entry of {@link GameState#items}. */
public final class Actor implements Renderable {

  public int posX;
  private int posY;
  public int flags;
  public int state = -1;
  public int phase;
  /**
   * Indexes 0 and 2 are the horizontal edges and 1 and 3 the vertical edges, as the overlap and
   * tile tests below read them; states that read it call computeBounds first.
   */
  public int[] bounds;    // filled by computeBounds()
  /**
   * Second rectangle: this object's is tested in states 6 and 20–25, the player's in states 4, 5,
   * 18 and 20–25.
   */
  public int[] altBounds;
  private int[] path;

  public PagedText animation;
  /**
   * In state 26, the object created by spawnChain and kept hanging below this one.
   */
  public Actor target;
  public Actor carrier;  // object this one rides or holds on to
  public Actor partner;

  public int velX;
  private int velY;
  private int accelX;
  private int accelY;
  /**
   * Position used for collision and tiles; dividing by 10 gives the tile column or row.
   */
  public int posX2;
  public int posY2;
  private Actor target2;

  public int baseSpeed = 10;

  public boolean facingLeft;

  public int kind;

  /**
   * Forced to 101 every frame in states 37 and 38, and set to 1 when the player grabs a state-26
   * object.
   */
  public int actionTimer;
  public int flags2;

  /**
   * Frame counter in state 6; in ground state 1, a countdown that starts at 60.
   */
  public int delay;

  /**
   * Orbit angle in ground state 28, advanced by angleStep each frame; in state 6 a non-zero value
   * turns on timed triggering.
   */
  private int angle;
  public int angleStep;

  /**
   * Reused per state: orbit radius in state 28, frame threshold in state 6, effect argument in
   * state 4.
   */
  public int baseY;
  public int linkId;   // id of a linked object, -1 for none
  /**
   * Set in state 6: 1 when the timer triggered state 7, 0 when the player did; state 7 spawns
   * effects only for 0.
   */
  private int role;

  public static boolean cutscene;
  private static boolean cached = false;
  public static int[] ammo;
  public static Actor activeController;
  /**
   * Read in state 14: 22 blocks the jump and turn keys, and 12 or more turns a jump key into a
   * detach with alignTo.
   */
  private static int floorCode;
  public static boolean active;
  public static Graphics graphics;
  /**
   * Reset to 0 on the player when a state-18 object is struck.
   */
  private int attacks = 0;
  public static int difficulty;
  private static boolean blinking;
  private static boolean dialogOpen;
  private static boolean bossFightOn;
  public static Actor selectedUnit = null;
  private static Actor[] actorPool = new Actor[32];
  /**
   * Must be 0 for key mask 65568 to put the player into state 160 in states 20–25.
   */
  public static int actionMask;

  /** Per-state interaction between this object and the player. */
  private void updateState2() {
    // States 0, 23 and 10 have no player interaction and return at once.
    switch (state) {
      case 0:
      case 23:
        return;
      case 2:
        // Boarding test: player not carried, player flags2 equal to 2, player x strictly inside
        // this object's horizontal bounds, same facing, and a ground state. Integer division by 10
        // gives a tolerance under one tile across and under two tiles down: a gap of 9 gives 0 and
        // passes, a gap of 10 gives 1 and fails.
        computeBounds();
        if (GameState.playerSprite.carrier == null && GameState.playerSprite.flags2 == 2
            && bounds[0] < GameState.playerSprite.posX2 && bounds[2] > GameState.playerSprite.posX2
            && Math.abs((posX2 - GameState.playerSprite.posX2) / 10) < 1
            && Math.abs((posY2 - GameState.playerSprite.posY2) / 10) < 2
            && facingLeft == GameState.playerSprite.facingLeft
            && isGroundType(GameState.playerSprite.state)) {
          Actor player = GameState.playerSprite;
          // Own vertical speed and the player's horizontal speed are zeroed before attaching, so
          // the ride starts from rest.
          velY = 0;
          player.velX = 0;
          GameState.playerSprite.setCarrier(this);
          GameState.playerSprite.setActionMapped(179);
        }
        // The carried player is pushed each frame unless in state 40.
        if (GameState.playerSprite.carrier == this && GameState.playerSprite.state != 40) {
          GameState.playerSprite.pushPlayer();
          break;
        }
        break;
      case 3:
      case 21:
        // States 3 and 21 keep pushing a carried player and drop back to state 2 once the
        // animation ends.
        computeBounds();
        if (GameState.playerSprite.carrier == this && GameState.playerSprite.state != 40) {
          GameState.playerSprite.pushPlayer();
        }
        if (isAnimationDone()) {
          setActionMapped(2);
          break;
        }
        break;
      case 4:
        {
          int centerX;
          // Bounce test: overlap, player not rising (velY >= 0), and the midpoint of the player's
          // bounds[1] and bounds[3] below this bounds[1]. Example: player edges 100 and 140 give
          // 120, which triggers only if bounds[1] exceeds 120. State 5 blocks a retrigger until
          // its animation ends.
          if (rectsOverlap(GameState.playerSprite.bounds, bounds)
              && GameState.playerSprite.velY >= 0
              && (centerX = (GameState.playerSprite.bounds[1] + GameState.playerSprite.bounds[3]) >> 1)
              < bounds[1]) {
            GameState.playerSprite.tryAction(2);
            GameState.playerSprite.facingLeft = !facingLeft;
            GameState.playerSprite.spawnEffect(11, angle, baseY, this);
            setActionMapped(5);
            break;
          }
          break;
        }
      case 5:
        if (isAnimationDone()) {
          setActionMapped(4);
        }
        break;
      case 6:
        // Counts frames. With angle non-zero, reaching baseY (e.g. 30 frames for baseY 30) sets
        // role to 1 and fires without the player.
        delay++;
        role = (angle != 0 && delay >= baseY) ? 1 : 0;
        // Fires either on overlap with altBounds while the player faces the same way, or by the
        // timer; only the player trigger spawns effect 24 here.
        if ((rectsOverlap(GameState.playerSprite.bounds, altBounds)
            && GameState.playerSprite.facingLeft == facingLeft)
            || role != 0) {
          delay = 0;
          if (role == 0) {
            GameState.playerSprite.spawnEffect(24, 66, 0, this);
          }
          setActionMapped(7);
        }
        break;
      case 7:
        {
          computeBounds();
          // When the animation ends, the player is launched in state 36 with velX of ±512 by this
          // object's facing, and posY2 is moved down 20 units.
          if (isAnimationDone()) {
            setActionMapped(6);
            GameState.playerSprite.setActionMapped(36);
            GameState.playerSprite.velX = facingLeft ? -512 : 512;
            GameState.playerSprite.posY2 += 20;
          } else if (role == 0) {
            // While the animation runs, bounds with width spawn effect 24; zero-width bounds away
            // from posX2 spawn effect 25.
            if (bounds[0] != bounds[2]) {
              GameState.playerSprite.spawnEffect(24, 66, 0, this);
            } else if (bounds[0] != posX2) {
              GameState.playerSprite.spawnEffect(25, 66, 0, this);
            }
          }
          break;
        }
      case 10:
        return;
      case 14:
        {
          // Player state 40 always releases the player and stops this object.
          if (GameState.playerSprite.state == 40) {
            velX = 0;
            GameState.playerSprite.setCarrier(null);
            break;
          }
          computeBounds();
          // Two ways to grab while not carried and bonus is 0 or less: overlap plus a special
          // state or key 16388 in a ground state; or key 33024 with posX2 inside the player's
          // horizontal bounds and this top 1–9 units below the player's bounds[3].
          if (GameState.playerSprite.carrier == null && GameState.bonus <= 0) {
            if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
              if (isSpecialType(GameState.playerSprite.state)
                  || (GameState.isPressedThisFrame(16388)
                  && isGroundType(GameState.playerSprite.state))) {
                GameState.playerSprite.setCarrier(this);
                GameState.playerSprite.setActionMapped(41);
                GameState.playerSprite.posX2 = posX2;
                // The player is only moved when this object's bounds[1] is the larger value; the
                // new posY2 adds the player's own height (bounds[3] minus bounds[1]).
                if (bounds[1] > GameState.playerSprite.bounds[1]) {
                  GameState.playerSprite.posY2 = bounds[1]
                      + GameState.playerSprite.bounds[3]
                      - GameState.playerSprite.bounds[1];
                }
                velX = 0;
                velY = 0;
                break;
              }
            } else if (posX2 > GameState.playerSprite.bounds[0]
                && posX2 < GameState.playerSprite.bounds[2]
                && bounds[1] - GameState.playerSprite.bounds[3] > 0
                && bounds[1] - GameState.playerSprite.bounds[3] < 10
                && GameState.isPressedThisFrame(33024)) {
              GameState.playerSprite.setCarrier(this);
              GameState.playerSprite.setActionMapped(41);
              // Player bounds are recomputed after entering state 41 and before they are used for
              // the vertical offset.
              GameState.playerSprite.computeBounds();
              GameState.playerSprite.posX2 = posX2;
              GameState.playerSprite.posY2 = bounds[1]
                  + GameState.playerSprite.bounds[3]
                  - GameState.playerSprite.bounds[1];
              velX = 0;
              velY = 0;
              break;
            }
            break;
          } else if (GameState.playerSprite.carrier == this) {
            if (GameState.playerSprite.state == 40) {
              GameState.playerSprite.setCarrier(null);
              break;
            }
            if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
              if (!isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.posX2 = posX2;
              }
              if (GameState.isPressedThisFrame(16388) && floorCode != 22) {
                GameState.playerSprite.velX = 0;
                // floorCode 12 or more, other than 22, detaches with alignTo(42, 257); lower
                // values start state 167 at velY -1536, zeroed again if the player is lifted.
                if (floorCode >= 12) {
                  GameState.playerSprite.setCarrier(null);
                  GameState.playerSprite.alignTo(42, 257);
                  GameState.clearKeys();
                  break;
                }
                GameState.playerSprite.setActionMapped(167);
                GameState.playerSprite.velY = -1536;
                if (bounds[1] > GameState.playerSprite.bounds[1]) {
                  GameState.playerSprite.posY2 = bounds[1]
                      + GameState.playerSprite.bounds[3]
                      - GameState.playerSprite.bounds[1];
                  GameState.playerSprite.velY = 0;
                  break;
                }
                break;
              } else if (GameState.isPressedThisFrame(33024)) {
                GameState.playerSprite.velX = 0;
                // With active set, key 33024 detaches with alignTo(0, 8201); otherwise the player
                // starts state 168 at velY 1536.
                if (active) {
                  GameState.playerSprite.setCarrier(null);
                  GameState.playerSprite.alignTo(0, 8201);
                  GameState.clearKeys();
                  break;
                }
                GameState.playerSprite.setActionMapped(168);
                GameState.playerSprite.velY = 1536;
                break;
              } else if (GameState.isPressedThisFrame(4112) && isPathClear(true)) {
                velX = GameState.playerSprite.velX = -512;
                facingLeft = GameState.playerSprite.facingLeft = true;
                setActionMapped(22);
                GameState.playerSprite.setActionMapped(169);
                break;
              } else if (GameState.isPressedThisFrame(8256) && isPathClear(false)) {
                velX = GameState.playerSprite.velX = 512;
                facingLeft = GameState.playerSprite.facingLeft = false;
                setActionMapped(22);
                GameState.playerSprite.setActionMapped(169);
                break;
              } else if (GameState.isPressedThisFrame(2)
                  && floorCode != 22
                  && !isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.facingLeft = true;
                GameState.playerSprite.setActionMapped(22);
                break;
              } else if (GameState.isPressedThisFrame(8)
                  && floorCode != 22
                  && !isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.facingLeft = false;
                GameState.playerSprite.setActionMapped(22);
                break;
              } else if (!isSpecialType(GameState.playerSprite.state)) {
                GameState.playerSprite.setActionMapped(41);
                GameState.playerSprite.velX = GameState.playerSprite.velY = 0;
                GameState.playerSprite.posX2 = posX2;
                break;
              }
              break;
            }
            GameState.playerSprite.setCarrier(null);
            break;
          }
          break;
        }
      case 15:
        computeBounds();
        break;
      case 16:
        {
          computeBounds();
          // Capture: an overlapping player is snapped to this position, stopped and set to 184;
          // skipping states 184 and 185 stops the capture restarting every frame.
          if (GameState.playerSprite.state != 184
              && GameState.playerSprite.state != 185
              && rectsOverlap(GameState.playerSprite.bounds, bounds)) {
            GameState.playerSprite.posX2 = posX2;
            GameState.playerSprite.posY2 = posY2;
            GameState.playerSprite.velY = 0;
            GameState.playerSprite.velX = 0;
            GameState.playerSprite.setActionMapped(184);
            break;
          }
          break;
        }
      case 18:
        // Only when targetable: overlap with the player's altBounds resets its attacks, calls
        // setTimer(2) and moves this object to 19.
        if (isTargetable()) {
          if (rectsOverlap(GameState.playerSprite.altBounds, bounds)) {
            Actor player = GameState.playerSprite;
            player.attacks = 0;
            player.setTimer(2);
            setActionMapped(19);
          }
        }
        break;
      case 19:
        {
          Actor linked;
          // In phase 2 the linked object's bit 128 is cleared (-129 is ~128). When the animation
          // ends, bit 32 is cleared (-33 is ~32), the link is dropped and this object removed.
          if (phase == 2
              && linkId != -1
              && (linked = GameState.findSpriteById(linkId)) != null) {
            linked.flags &= -129;
          }
          if (isAnimationDone()) {
            if (linkId != -1) {
              Actor linked1;
              if ((linked1 = GameState.findSpriteById(linkId)) != null) {
                linked1.flags &= -33;
              }
              linkId = -1;
            }
            GameState.removeSprite(this);
            break;
          }
          break;
        }
      case 20:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
          break;
        }
        break;
      case 22:
        {
          if (GameState.playerSprite.state == 40) {
            velX = 0;
            setActionMapped(14);
            GameState.playerSprite.setCarrier(null);
            break;
          }
          if (isAnimationDone()) {
            velX = 0;
            setActionMapped(14);
            GameState.playerSprite.setActionMapped(41);
          }
          GameState.playerSprite.velY = 0;
          GameState.playerSprite.velX = velX;
          GameState.playerSprite.posX2 = posX2;
          break;
        }
      case 24:
      case 25:
        {
          // A hit is the player or the first pooled item of kind 3 in states 0, 23, 37 or 38
          // overlapping bounds; that item gets flag 16, and release flag 2 is set only if it was
          // clear.
          boolean hit = false;
          if (rectsOverlap(bounds, GameState.playerSprite.bounds)) {
            hit = true;
          }
          if (!hit) {
            for (int i = 0; i < GameState.poolCount; i++) {
              if (GameState.items[i] == null || GameState.items[i].kind != 3
                  || (GameState.items[i].state != 0
                  && GameState.items[i].state != 23
                  && GameState.items[i].state != 37
                  && GameState.items[i].state != 38)
                  || !rectsOverlap(bounds, GameState.items[i].bounds)) {
                continue;
              }
              if (GameState.isReleaseClear(2)) {
                GameState.setReleaseFlag(2);
              }
              GameState.items[i].flags |= 16;
              hit = true;
              break;
            }
          }
          // State 24 goes to 25 on a hit. State 25 sets flag 64 once when its animation ends and
          // sends the linked object to 5; losing the hit returns to 24 and sends the linked object
          // to 18.
          if (state == 24) {
            if (hit) {
              setActionMapped(25);
            }
          } else {
            if (isAnimationDone() && (flags & 64) == 0) {
              flags |= 64;
              Actor linked;
              if (linkId != -1
                  && (linked = GameState.findSpriteById(linkId)) != null) {
                linked.setActionMapped(5);
              }
            }
            if (!hit) {
              setActionMapped(24);
              Actor linked;
              if (linkId != -1
                  && (linked = GameState.findSpriteById(linkId)) != null) {
                linked.setActionMapped(18);
              }
            }
          }
          break;
        }
      case 26:
        if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
          // Grab needs key 33024, active set and the player not already carried by this object;
          // the hanging target is detached first and actionTimer set to 1.
          if (GameState.isPressedThisFrame(33024)
              && GameState.playerSprite.carrier != this
              && active) {
            if (target != null) {
              detachTarget();
            }
            GameState.playerSprite.setActionMapped(201);
            GameState.playerSprite.setCarrier(this);
            GameState.playerSprite.posX2 = posX2;
            actionTimer = 1;
            break;
          }
          // Otherwise the chain is created on demand and kept 20 units below bounds[3], at the
          // same x, facing right, with bit 128 cleared; out of overlap the player is released and
          // bit 128 set again.
          if (target == null) {
            spawnChain(12, 11, 6, 302);
          }
          target.flags &= -129;
          target.posY2 = bounds[3] + 20;
          target.posX2 = posX2;
          target.facingLeft = false;
          break;
        } else {
          if (GameState.playerSprite.carrier == this) {
            GameState.playerSprite.setCarrier(null);
          }
          if (target != null) {
            target.flags |= 128;
          }
          break;
        }
      case 27:
        {
          computeBounds();
          // Stops a kind-3 carrier in state 0 or 23 that the player rides toward this object. A
          // positive velX times the x offset means it moves toward it: at x 100 with velX 512 and
          // this at 150, 512 × 50 > 0, so it is stopped.
          if (GameState.playerSprite.carrier != null
              && GameState.playerSprite.carrier.kind == 3
              && (GameState.playerSprite.carrier.state == 0
              || GameState.playerSprite.carrier.state == 23)
              && GameState.playerSprite.carrier.velX
              * (posX2 - GameState.playerSprite.carrier.posX2) > 0
              && rectsOverlap(GameState.playerSprite.carrier.bounds, bounds)) {
            GameState.playerSprite.carrier.setActionMapped(0);
            GameState.playerSprite.decideAction();
            Actor player = GameState.playerSprite;
            GameState.playerSprite.carrier.velX = 0;
            player.velX = 0;
            GameState.playerSprite.setCarrier(null);
            break;
          } else {
            // Without such a rider, every pooled kind-3 item moving toward this object under the
            // same test is set to state 0 and stopped.
            for (int i = 0; i < GameState.poolCount; i++) {
              if (GameState.items[i].kind == 3
                  && (GameState.items[i].state == 0 || GameState.items[i].state == 23)
                  && rectsOverlap(GameState.items[i].bounds, bounds)
                  && GameState.items[i].velX * (posX2 - GameState.items[i].posX2) > 0) {
                GameState.items[i].setActionMapped(0);
                GameState.items[i].velX = 0;
              }
            }
            break;
          }
        }
      case 31:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
          break;
        }
        break;
      case 33:
        {
          // The linked kind-3 object in state 35 is sent to state 8 once, since linkId is cleared
          // afterwards.
          if (linkId != -1) {
            Actor linked;
            if ((linked = GameState.findSpriteById(linkId)) != null
                && linked.kind == 3
                && linked.state == 35) {
              linked.setActionMapped(8);
            }
            linkId = -1;
          }
          // Fall speed is capped at 5120.
          if (velY > 5120) {
            velY = 5120;
          }
          int tile;
          // Lands on a tile value of 20 or more, or 2, in the current cell: posY2 snaps down to
          // the cell's top row (137 becomes 130) and the state moves to 34.
          if (((tile = GameState.getTile(posX2 / 10, posY2 / 10)) >= 20 || tile == 2)) {
            velY = 0;
            posY2 = posY2 / 10 * 10;
            setActionMapped(34);
            break;
          }
          break;
        }
      case 34:
        if (isAnimationDone()) {
          flags |= 64;
          break;
        }
        break;
      case 36:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
          break;
        }
        break;
      case 37:
        // States 37 and 38 swap on isBlockedAhead2: 37 waits until it is clear, then 38
        // accelerates downward at 512 until it is blocked again.
        actionTimer = 101;
        if (!isBlockedAhead2()) {
          setActionMapped(38);
          break;
        }
        break;
      case 38:
        {
          actionTimer = 101;
          if (isBlockedAhead2()) {
            setActionMapped(37);
            computeBounds();
            // On stopping, the area is marked and posY2 is set one unit below the start of the
            // tile row holding bounds[3]: 247 gives 241.
            markArea(bounds, false);
            posY2 = (bounds[3] / 10) * 10 + 1;
            velY = accelY = 0;
            break;
          } else {
            accelY = 512;
          }
          break;
        }
      case 43:
        {
          // Pickup needs flags to be exactly 128 or anything other than it, not a bit test; on
          // touch the linked object's flags are all cleared, a bonus added, sound 24 looped and
          // state 44 entered.
          if (rectsOverlap(GameState.playerSprite.bounds, computeBounds())
              && flags != 128) {
            if (linkId >= 0) {
              GameState.findSpriteById(linkId).flags = 0;
            }
            GameState.addBonus();
            GameState.playSoundLooped(24);
            setActionMapped(44);
            break;
          }
          break;
        }
      case 44:
        if (isAnimationDone()) {
          GameState.removeSprite(this);
        }
        break;
      default:
        break;
    }
  }

  /** Per-state ground and collision handling; states 4, 5 and 18 then run {@link #updateMotion()}. */
  private void updateGround() {
    // Most cases return, so only states 4, 5 and 18 reach updateMotion at the end.
    switch (state) {
      case 0:
        {
          int gap;
          // Runs only when (posY2 - difficulty) / 10 is 8 or less, i.e. below 90 for non-negative
          // values: 89 gives 0, 90 gives 1 and skips.
          if ((gap = ((posY2 - difficulty) / 10) - 8) <= 0) {
            // A player in a special state who overlaps is snapped to this position, stopped and
            // set to state 44.
            if (isSpecialType(GameState.playerSprite.state)
                && rectsOverlap(GameState.playerSprite.bounds, bounds)
                && (state != 19 || phase > 4)) {
              GameState.playerSprite.posX2 = posX2;
              GameState.playerSprite.posY2 = posY2;
              Actor player = GameState.playerSprite;
              GameState.playerSprite.velY = 0;
              player.velX = 0;
              GameState.playerSprite.setActionMapped(44);
              return;
            }
            return;
          } else {
            return;
          }
        }
      case 1:
        {
          int gap;
          if ((gap = ((posY2 - difficulty) / 10) - 8) <= 0) {
            if (isSpecialType(GameState.playerSprite.state)
                && rectsOverlap(GameState.playerSprite.bounds, bounds)
                && (state != 19 || phase > 4)) {
              GameState.playerSprite.posX2 = posX2;
              GameState.playerSprite.posY2 = posY2;
              Actor player = GameState.playerSprite;
              GameState.playerSprite.velY = 0;
              player.velX = 0;
              GameState.playerSprite.setActionMapped(44);
              // Catching the player starts a 60-frame countdown; player state 19 cancels it, and
              // it stops at 1.
              delay = 60;
            }
            if (GameState.playerSprite.state == 19) {
              delay = 0;
            }
            if (delay > 1) {
              delay--;
            }
            // At 1, a player in state 47 or 45, or in 59 with its animation finished, is released:
            // this object goes to 2, the player to 36, moved 33 units down.
            if (delay == 1
                && (GameState.playerSprite.state == 47
                || GameState.playerSprite.state == 45
                || (GameState.playerSprite.state == 59
                && GameState.playerSprite.isAnimationDone()))) {
              setActionMapped(2);
              GameState.playerSprite.setActionMapped(36);
              GameState.playerSprite.posY2 += 33;
              delay = 0;
              return;
            }
            return;
          } else {
            return;
          }
        }
      case 2:
        if (isAnimationDone()) {
          setActionMapped(3);
          return;
        }
        return;
      case 4:
      case 5:
        // Only when active is set or an activeController exists does overlap with the player's
        // altBounds put the player into state 8.
        if (active || activeController != null) {
          if (rectsOverlap(GameState.playerSprite.altBounds, bounds)) {
            GameState.playerSprite.setActionMapped(8);
          }
        }
        break;
      case 7:
        // Falls at velY 4096 until the tile below is 2 or 12 or more, then enters 8; effect 4 is
        // spawned on the player when overlapping while posY2 is above the player's bounds[1].
        velY = 4096;
        if (GameState.getTile(posX2 / 10, (posY2 / 10) + 1) == 2
            || GameState.getTile(posX2 / 10, (posY2 / 10) + 1) >= 12) {
          velY = 0;
          setActionMapped(8);
        }
        if (rectsOverlap(bounds, GameState.playerSprite.bounds)
            && posY2 < GameState.playerSprite.bounds[1]) {
          GameState.playerSprite.spawnEffect(4, 0, 0, this);
          return;
        }
        return;
      case 8:
      case 12:
        velY = 0;
        if (isAnimationDone()) {
          GameState.removeSprite(this);
        }
        return;
      case 9:
        if (isAnimationDone()) {
          setActionMapped(11);
          return;
        }
        return;
      case 10:
        if (isAnimationDone()) {
          setActionMapped(7);
          return;
        }
        return;
      case 11:
        // Same fall as state 7, but the player check comes first and landing leads to state 12.
        velY = 4096;
        if (rectsOverlap(bounds, GameState.playerSprite.bounds)
            && posY2 < GameState.playerSprite.bounds[1]) {
          GameState.playerSprite.spawnEffect(4, 0, 0, this);
        }
        if (GameState.getTile(posX2 / 10, (posY2 / 10) + 1) != 2
            && GameState.getTile(posX2 / 10, (posY2 / 10) + 1) < 12) {
          return;
        }
        velY = 0;
        setActionMapped(12);
        return;
      case 13:
        if (isAnimationDone()) {
          setActionMapped(15);
          return;
        }
        return;
      case 14:
        if (isAnimationDone()) {
          setActionMapped(16);
          return;
        }
        return;
      case 18:
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        // Keeps the object in the middle of its tile row (posY2 137 becomes 135). Leaving tile
        // type 5 stops it and sets state 26.
        posY2 = (posY2 / 10) * 10 + 5;
        velY = 0;
        if (GameState.getTile(posX2 / 10, posY2 / 10) != 5) {
          velX = 0;
          setActionMapped(26);
        }
        // Only state 20 moves here, before the player checks.
        if (state == 20) {
          updateMotion();
        }
        // Player bounds meeting this altBounds spawn effect 4; all but state 20 then end in 26.
        if (rectsOverlap(GameState.playerSprite.bounds, altBounds)) {
          velX = 0;
          GameState.playerSprite.spawnEffect(4, 0, 0, this);
          if (state != 20) {
            setActionMapped(26);
            return;
          }
          return;
        } else {
          // A zero or negative velX times the x offset means this object is not moving away from
          // the player.
          if (rectsOverlap(GameState.playerSprite.bounds, bounds)
              && velX * (posX2 - GameState.playerSprite.posX2) <= 0) {
            if (actionMask == 0 && GameState.isPressedThisFrame(65568)) {
              GameState.playerSprite.setActionMapped(160);
            }
          }
          if (isTargetable()
              && rectsOverlap(GameState.playerSprite.altBounds, bounds)
              && velX * (posX2 - GameState.playerSprite.posX2) <= 0) {
            // Struck: state 20 starts at ±1536 by the player's facing; later states gain a quarter
            // and reverse, 1024 becoming -1280. The state then advances one and the player becomes
            // carried.
            if (state == 20) {
              velX = GameState.playerSprite.facingLeft ? -1536 : 1536;
            } else {
              velX += velX >> 2;
              velX = -velX;
            }
            setActionMapped(state + 1);
            GameState.playerSprite.setCarrier(this);
            GameState.playerSprite.setTimer(2);
            return;
          }
          return;
        }
      case 26:
        if (isAnimationDone()) {
          // When the final animation ends, the player is released before this object is removed.
          GameState.playerSprite.setCarrier(null);
          GameState.removeSprite(this);
          return;
        }
        return;
      case 27:
        return;
      case 28:
        {
          if (GameState.playerSprite.state == 40) {
            GameState.playerSprite.setCarrier(null);
          }
          // attach to the linked object and keep the current distance as orbit radius
          if (carrier == null) {
            setCarrier(GameState.findSpriteById(linkId));
            if (carrier != null) {
              baseY = GameState.approxHypot(Math.abs(posX2 - carrier.posX2) << 8,
                  Math.abs(posY2 - carrier.posY2) << 8);
              baseY >>= 8;
            }
          }
          // x follows sin and y follows cos of angle around the carrier, each product shifted
          // right by 8.
          posX2 = carrier.posX2 + ((baseY * GameState.sin(angle)) >> 8);
          posY2 = carrier.posY2 + ((baseY * GameState.cos(angle)) >> 8);
          angle += angleStep;
          // A special-state player touching this object is attached only if flag 256 is clear;
          // leaving the overlap releases it.
          if (isSpecialType(GameState.playerSprite.state)) {
            if (rectsOverlap(GameState.playerSprite.bounds, bounds)) {
              if (GameState.playerSprite.carrier != this && (flags & 256) == 0) {
                GameState.playerSprite.setCarrier(this);
                GameState.playerSprite.setActionMapped(159);
                GameState.clearKeys();
              }
            } else if (GameState.playerSprite.carrier == this) {
              GameState.playerSprite.setCarrier(null);
            }
          }
          // In states 159, 160, 162 and 163 the carried player is pinned to the orbit point with
          // all speeds and accelerations zeroed.
          if (GameState.playerSprite.carrier == this
              && (GameState.playerSprite.state == 162
              || GameState.playerSprite.state == 163
              || GameState.playerSprite.state == 159
              || GameState.playerSprite.state == 160)) {
            GameState.playerSprite.accelX = GameState.playerSprite.accelY =
                GameState.playerSprite.velX = GameState.playerSprite.velY = 0;
            GameState.playerSprite.posX2 = posX2;
            GameState.playerSprite.posY2 = posY2;
            return;
          }
          return;
        }
      default:
        return;
    }
    updateMotion();
  }

  /** True when the three tile columns ahead are passable on both the upper and lower row. */
  private boolean isPathClear(boolean left) {
    // Starts at the tile column of the leading edge: left uses bounds[0], so 57 checks columns 5,
    // 4, 3.
    int step = left ? -1 : 1;
    int startX = left ? (bounds[0] / 10) : (bounds[2] / 10);
    // yTop is one row above the row of bounds[3] and yBottom one row below that of bounds[1]; tile
    // values above 12 block.
    int x = startX, yTop = (bounds[3] / 10) - 1, yBottom = (bounds[1] / 10) + 1;

    for (int n = 0; n < 3; n++) {
      if (GameState.getTile(x, yTop) > 12) {
        return false;
      }
      if (GameState.getTile(x, yBottom) > 12) {
        return false;
      }
      x += step;
    }
    return true;
  }
}
