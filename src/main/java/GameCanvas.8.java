/*
 * Runs the main menu, sound options, single-setting toggle, about and results screens, and
 * rebuilds a level's actors before play starts. Each step method branches on one op code. Op 0
 * sets the screen up, op 1 reads keys once per tick, op 2 draws through the shared canvasGraphics,
 * and op 3 keeps the selection or resets a counter. The screens share only static fields:
 * selectedIndex, nextMode, lastSoundIndex, activeOrder and phase/phaseTimer carry a choice from
 * input through activateSlot, tickPhase and startTransition, and the redraw flags decide whether
 * the draw step repaints. loadLevel either replays a saved record into the existing actors or
 * spawns a fresh set for currentStage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Display2, Renderable, Updatable, Input, Runnable, KeyMap
{
  public static int lastScreen;
  private static boolean firstFrame;
  private static int screenFrames;
  private static int[] levelsEasy;
  private static int[] dataBuffer;
  private static String[] labels;
  static final int[] difficultyTable;
  private static byte[] commonStoreBuffer;
  /**
   * Order handed to startTransition; the screens set it to dataBuffer or levelsEasy before
   * changing screen.
   */
  private static int[] activeOrder;
  private static int lastSoundIndex;
  private static int scrollOffset;
  private static int pageIndex;
  private static boolean inputLocked;
  private static boolean dialogOpen;
  static int cursorX;
  static int cursorY;
  private static short[] shortTable;
  private static int[] menuCursors;
  private static int[] menuSelections;
  private static int[] menuColumns;
  private static int[] menuColors;
  private static int[] levelsBase;
  private static int[] levelsAlt;
  private static int[] savedSelections;
  public static int[] hudValues;
  public static int selectedIndex;
  public static int listWindowStart;
  private static int listWindowSize;
  private static int nextMode;
  private static int pendingSubAction;
  public static boolean menuHidden;
  private static boolean needsRedraw;
  private static int lastSceneState;
  public static int frameCounter;
  public static String[] strings;
  private static String[] altTexts;
  public static byte[] saveBuffer;
  /**
   * Read cursor into saveBuffer while loadLevel restores actors; every field that is read advances
   * it by its byte size.
   */
  private static int bufferPos;
  private static byte[] mapTable;
  public static int[] menuLayout;
  public static int difficulty;
  public static int cursorRow;
  public static int cursorColumn;
  public static int lastLevel;
  static short[][][] drawCommands;
  static Sprite[] layerSprites;
  private static Actor2 cursorMenuB;
  private static short[][] layoutTable;
  private static int phase;
  private static int phaseTimer;
  private static int animState;
  private static boolean dialogActive;
  private static boolean skipIntro;
  private static boolean actionTriggered;
  private static boolean soundEnabled;
  private static boolean sfxOn;
  private static boolean musicOn;
  private static boolean vibrationEnabled;
  private static boolean auxFlag;
  private static int pendingSubmode;
  public static boolean statusFlag;
  public static int gameMode;
  private static String[] textList;
  private static int[] textKinds;
  /**
   * One-based index into textList and textKinds, so entry textPos - 1 is the one shown.
   */
  private static int textPos;
  private static int musicMode;
  public static int mapPixelWidth;
  public static int tileSize;
  public static int dragOffset;
  public static int scrollTargetY;
  public static int tapCount;
  private static byte[] scriptBytes;
  private static byte[][][] levelData;
  public static short[] offsets;
  public static int sceneIndex;
  private static int[][] gridTable;
  public static Sprite[] widgets;
  private static String versionText;
  private static int menuCursorX;
  private static int menuCursorY;
  private static short[] titleLayout;
  private static boolean redrawNeeded;
  private static boolean pendingRedraw;
  public static int currentStage;
  private static ScrollArrows hud;
  private static int pendingLevel2;
  /**
   * Every draw call in this class goes through this field; stepResults swaps it for a moment to
   * render offscreen.
   */
  public static Graphics canvasGraphics = null;
  static int lastBlock;
  private static long clock;
  private static boolean forceRedraw;
  /**
   * Default screen size; the layout below centres on screenWidth >> 1 (200) and clips against
   * these values.
   */
  static int screenWidth = 400;
  static int screenHeight = 240;
  private static Display display;
  private static MIDlet midlet;
  static int animTick;
  /**
   * Vibration is allowed again only once clock passes this value, which limits how often the
   * device vibrates.
   */
  private static long vibrateUntil;

  /**
   * Main level menu; each tick it is called with one of the op codes 0 to 3.
   */
  private void stepMenu(int activityTicks)
  {
    if (activityTicks == 0) {
      // List 1 is filled from menuSelections before locked entries are removed below.
      setList(1, menuSelections, 9);

      // hide the entries that are not unlocked yet
      if (menuLayout[0] != 8) {
        for (int i = 0; i < menuSelections.length; i++) {
          // menuLayout[0] holds the number of open entries, so with 3 open, indices 3 and up are
          // removed; the value 8 skips removal and keeps the whole list.
          if (i > menuLayout[0] - 1) {
            removeListItem(menuSelections[i], false);
          }
        }
      }

      setTitlePage(2, -1, false);

      menuCursorX = 1;
      menuCursorY = 0;
      redrawNeeded = true;

      currentStage = 0;

      // Dropping mapTable and saveBuffer means a later loadLevel has no old record left to restore
      // from.
      mapTable = null;
      saveBuffer = null;

      buildMenuLayout(1, 8, 0, 3, 0, 3);

      setClipMirrored(8, 0);

      resetPhase();
      showPanel();

      animState = 3;
    }

    if (activityTicks == 3) {
      // Keeps the highlighted row so the menu can reopen on the same entry.
      savedSelections[0] = selectedIndex;
    }

    if (activityTicks == 1)
    {
      // On the first update after setup the cursor is reset and input is ignored for that tick.
      if (needsRedraw) {
        needsRedraw = false;
        menuCursorY = 0;
        menuCursorX = 1;
        // In this case the method returns early, so tickMenuTransition and the redraw request below
        // are skipped for this tick.
        if ((lastSceneState == 41) && (frameCounter == 1)) {
          lastBlock = -1;
          return;
        }
      } else {
        prepareSlots();
        updateSlots();

        int buttons = getKeyAction();

        // Keys 18, 5 and 11 confirm and 19 goes back. Either one counts only while the dialog is
        // active and animState is not 2, or while skipIntro is false.
        if ((((dialogActive) && (animState != 2)) || (!skipIntro))
          && ((buttons == 18) || (buttons == 5) || (buttons == 11)))
        {
          playSound(0, 8, false);
          actionTriggered = true;
          animState = 1;
          nextMode = 4;
          lastSoundIndex = 23;

          // The highlighted row picks the stage, but a positive pendingLevel2 overrides it. For
          // example, row 2 with pendingLevel2 = 5 starts stage 5.
          currentStage = selectedIndex;
          if (pendingLevel2 > 0) {
            currentStage = pendingLevel2;
          }
          if (nextMode == 2) {
            phase = 3;
          } else {
            // activateSlot is called and phase 2 is armed with a 1000 timer; the screen change
            // happens later, when the phase advances.
            activateSlot();
            phase = 2;
            phaseTimer = 1000;
          }
        }
        else if ((((dialogActive) && (animState != 2)) || (!skipIntro)) && (buttons == 19))
        {
          // The back path keeps currentStage unless pendingLevel2 overrides it, and it uses a
          // different sound and lastSoundIndex.
          actionTriggered = true;
          animState = 1;
          playSound(0, 9, false);
          nextMode = 4;
          lastSoundIndex = 6;
          if (pendingLevel2 > 0) {
            currentStage = pendingLevel2;
          }
          if (nextMode == 2) {
            phase = 3;
          } else {
            activateSlot();
            phase = 2;
            phaseTimer = 1000;
          }
        }
      }
      tickMenuTransition();
      redrawNeeded = true;
    }
    if (activityTicks == 2)
    {
      // A pending request is turned into a redraw here, so a request made during drawing takes
      // effect on the next frame.
      if (pendingRedraw) {
        redrawNeeded = true;
        pendingRedraw = false;
      }
      if ((redrawNeeded) || (forceRedraw)) {
        drawMenuBackground();
        // Scroll arrows appear only when there are more entries than rows in the window.
        if (menuLayout[0] > listWindowSize)
        {
          if (listWindowStart > 0) {
            hud.drawArrow(canvasGraphics, 2);
          }

          // With all entries open, the count used is 9, not 8. For example, 5 open entries in a
          // 3-row window show the down arrow while listWindowStart is below 2.
          if (listWindowStart < (menuLayout[0] == 8 ? 9 :
            menuLayout[0]) - listWindowSize)
          {
            hud.drawArrow(canvasGraphics, 8);
          }
        }
        drawList(2);

        widgets[76].setPalette(0);
        widgets[76].drawString(canvasGraphics, strings[63],
          Display2.HEADER_X, 25, 3);

        redrawNeeded = false;
      }
    }
  }

  /**
   * Sound options screen with three rows: music only, effects only, or both off.
   */
  private void stepOptions(int operation)
  {
    if (operation == 0)
    {
      setList(13, levelsAlt, 9);

      setTitlePage(2, -1, false);

      buildMenuLayout(0, 8, 0, 3, 0, 3);
      setClipMirrored(8, 0);

      resetPhase();

      menuCursorX = 1;
      menuCursorY = 0;
      redrawNeeded = true;

      showPanel();

      animState = 3;

      // Preselects the row that matches the current flags: both off gives 2, effects only gives 1,
      // music only gives 0. When both are on, the row chosen by setList is kept.
      if ((!sfxOn) && (!musicOn))
        selectedIndex = 2;
      else if ((sfxOn) && (!musicOn))
        selectedIndex = 1;
      else if ((!sfxOn) && (musicOn)) {
        selectedIndex = 0;
      }

      // pageIndex is reset here and then moved by the results screen.
      pageIndex = 236;
    }

    if (operation == 3) {
      savedSelections[3] = selectedIndex;
    }

    if (operation == 1) {
      updateSlots();

      int buttons = getKeyAction();

      if ((animState != 2) && ((buttons == 5) || (buttons == 18) || (buttons == 11)))
      {
        actionTriggered = true;
        animState = 1;
        animState = 1;
        nextMode = 4;
        lastSoundIndex = 9;
        // Row 0 turns music on and effects off, row 1 does the reverse, and row 2 turns both off
        // and stops any playing music. Each choice plays its sample at once, as feedback.
        if (selectedIndex == 0)
        {
          sfxOn = false;
          musicOn = true;
          playSound(0, 0, false);
        }
        else if (selectedIndex == 1)
        {
          sfxOn = true;
          musicOn = false;
          playSound(0, 8, false);
        }
        else if (selectedIndex == 2)
        {
          musicMode = 0;
          sfxOn = false;
          musicOn = false;

          stopMusic();
        }

        nextMode = 4;
        lastSoundIndex = 9;
        if (nextMode == 2) {
          phase = 3;
        } else {
          activateSlot();
          phase = 2;
          phaseTimer = 1000; }
      } else {
        // Back closes the dialog and leaves without changing either flag.
        if ((dialogActive) && (animState != 2) &&
          (buttons == 19))
        {
          actionTriggered = true;
          dialogActive = false;
          animState = 1;
          playSound(0, 9, false);
          nextMode = 4;
          lastSoundIndex = 9;
          if (nextMode == 2) {
            phase = 3;
          } else {
            activateSlot();
            phase = 2;
            phaseTimer = 1000; } }
      }
      tickMenuTransition();
      // advanceTransition runs every tick, whether or not a key was pressed.
      advanceTransition(true); }

    // Nothing is drawn while the menu is hidden, and redrawNeeded stays set until a draw runs.
    if ((operation == 2) && (!menuHidden))
    {
      drawMenuBackground();
      drawList(8);

      widgets[76].setPalette(0);
      widgets[76].drawString(canvasGraphics, strings[31],
        Display2.HEADER_X, 25, 3);

      redrawNeeded = false;
    }
  }

  /**
   * Yes/no toggle for one setting. pendingSubAction picks the setting: 1 for sound, 2 for
   * vibration, 4 for music.
   */
  private static void stepPlay(int op)
  {
    if (op == 0)
    {
      setList(13, levelsBase, 9);

      // The row starts on the setting's current value: row 0 when it is on, row 1 when it is off.
      if (pendingSubAction == 4) {
        if (musicOn) {
          selectedIndex = 0;
        } else
          selectedIndex = 1;
      }
      else {
        if (pendingSubAction == 2 ? vibrationEnabled : soundEnabled) {
          selectedIndex = 0;
        } else
          selectedIndex = 1;
      }
      setTitlePage(2, 0, false);
      menuCursorX = 1;
      menuCursorY = 0;
      redrawNeeded = true;

      cursorMenuB.flags &= ~1;
      cursorMenuB.setAnimation(0, 1);
      // The cursor actor sits at y 115 for row 0 and y 130 for row 1, which keeps it level with
      // the two rows.
      if (selectedIndex == 1) {
        cursorMenuB.x = 150;
        cursorMenuB.y = 130;
      } else {
        cursorMenuB.x = 150;
        cursorMenuB.y = 115;
      }

      buildMenuLayout(13, 4, 0, 3, 0, 3);

      resetPhase();
    }

    if (op == 1)
    {
      updateSlots(); int buttons;
      // Back (19) leaves without saving. Confirm applies the highlighted row, and any other key
      // does nothing.
      if (((buttons = getKeyAction()) != 18) && (buttons != 5) && (buttons != 11))
      {
        if (buttons == 19)
        {
          playSound(0, 9, false);
          phase = 2;
          phaseTimer = 1000;
          nextMode = 4;
          lastSoundIndex = 9;
        }
      }
      else
      {
        playSound(0, 8, false);

        // The entry code is read from the low 28 bits of the hudValues slot: 36 turns the setting
        // on and 37 turns it off. Every change is written at once with writeCommonRecord.
        if ((hudValues[selectedIndex] & 0xFFFFFFF) == 36)
          switch (pendingSubAction) {
          case 1:
            soundEnabled = true;
            writeCommonRecord();
            playSound(0, 8, false);
            break;
          case 2:
            vibrationEnabled = true;
            writeCommonRecord();
            int vibrationTime = 300;
            // Vibrates only once clock has passed vibrateUntil, then blocks further vibration for
            // 200 clock units.
            if ((vibrationEnabled) && (vibrateUntil < clock)) {
              display.vibrate(300);
              vibrateUntil = clock + 200L;
            }
            break;
          case 4:
            musicOn = true;
            writeCommonRecord();
            playSound(0, 0, false);
            break;
          default: break;
          }
        else if ((hudValues[selectedIndex] & 0xFFFFFFF) == 37)
          switch (pendingSubAction) {
          case 1:
            // Music is stopped before the flag is cleared, so turning sound off takes effect at
            // once.
            stopMusic();
            soundEnabled = false;
            writeCommonRecord();
            break;
          case 2:
            vibrationEnabled = false;
            writeCommonRecord();
            break;
          case 4:
            stopMusic();
            musicOn = false;
            writeCommonRecord();
            break;
          default: break;
          }
        // Every confirmed choice leaves through the same transition, whatever the row.
        nextMode = 4;
        lastSoundIndex = 9;
        activateSlot();
        phase = 2;
        phaseTimer = 1000;
      }

      // Once tickPhase reports a step and phase has reached 3, startTransition uses the nextMode,
      // lastSoundIndex and activeOrder stored by the input step.
      if (tickPhase(animTick))
      {
        redrawNeeded = true;
        if (phase == 3)
        {
          startTransition(nextMode, lastSoundIndex, activeOrder);
        }
      }

      redrawNeeded = true;
      advanceTransition(true);
    }
    if (op == 2) {
      int headerTextId = -1;
      // The setting being edited picks the header string: sound uses 31, vibration 103 and music
      // 32.
      switch (pendingSubAction) {
      case 1:
        headerTextId = 31;
        break;
      case 2:
        headerTextId = 103;
        break;
      case 4:
        headerTextId = 32;
        break;
      default:
        break;
      }

      drawList(1);

      // The header is centred on screenWidth >> 1 (200 by default) and placed 13 pixels below
      // Input.PANEL_Y.
      widgets[76].drawString(canvasGraphics, strings[(headerTextId % 1024)], screenWidth >> 1, Input.PANEL_Y + 10 + 3, 3);

      drawSelector(Input.SELECTOR_BASE + (Input.SELECTOR_HEIGHT >> 1));
      // Sets the clip back to the full screen so that later drawing is not cut off by a clip left
      // from the list.
      setClipRect(canvasGraphics, 0, 0, screenWidth, screenHeight);

      redrawNeeded = false;
    }
  }

  /**
   * Clears actor and level state. When flag is set, it then either restores a saved game or builds
   * a new level and switches to screen 16.
   */
  private static void loadLevel(boolean flag)
  {
    // The first pass always resets. If flag is set but the header shows no save, flag is cleared
    // and the loop resets a second time before falling through to the new-level path.
    while (true) {
      pendingSubmode = -1;
      Actor.resetAll();

      clearLevelState();

      Actor.prepareLevel();

      if (!flag) {
        break;
      }
      lastLevel++;

      // a non-zero header means a saved game is restored instead of starting a new level
      if (readShort(Actor.levelHeader, 0) != 0) {
        // The player's position is read from header offsets 2, 4 and 6, and facing from offset 10,
        // where 1 means one direction.
        Actor.player.x = readShort(Actor.levelHeader, 2);
        Actor.player.y = readShort(Actor.levelHeader, 4);
        Actor.player.z = readShort(Actor.levelHeader, 6);
        Actor.player.setFacing(readShort(Actor.levelHeader, 10) == 1);
        Actor actor = Actor.lists[0];
        // Per-actor records start at byte 92 of saveBuffer. They must be read in list order, with
        // exactly the fields the writer stored, or every later actor reads shifted data.
        bufferPos = 92;
        while (actor != null)
        {
          if (actor.hasFlag(2097152))
          {
            actor.parent.refresh();
            actor = actor.next;
            continue;
          }
          if (((actor.id > 0) && (actor != Actor.player)) || (actor == Actor.objective))
          {
            Actor target = actor;

            // Skipped actors (flag 8192, the objective, negative type) take up no bytes in the
            // record.
            if ((!target.hasFlag(8192)) && (target != Actor.objective) && (target.type >= 0)) {
              // per-type flags tell which parts of the actor state were saved
              short typeSaveFlags = KeyMap.SAVE_FLAGS[target.type];

              // Each bit adds a fixed amount to the record: 0x2 adds 4 bytes, 0x10 adds 8, 0x4
              // adds 8, 0x8 adds 4 per counter, 0x40 adds 8, 0x20 adds 12 and 0x80 adds 1. For
              // example, flags 0x12 consume 12 bytes, so the next actor starts at 104.
              if ((typeSaveFlags & 0x2) != 0) {
                target.moveToX(readShort(saveBuffer, bufferPos)); bufferPos += 2;
                target.moveToY(readShort(saveBuffer, bufferPos)); bufferPos += 2;
              }
              else {
                target.moveToX(target.defaults[1]);
                target.moveToY(target.defaults[2]);
              }

              if ((typeSaveFlags & 0x10) != 0) {
                target.status = readIntAt(saveBuffer, bufferPos); bufferPos += 4;
                target.status2 = readIntAt(saveBuffer, bufferPos); bufferPos += 4;
              }
              else {
                // When status was not saved, the defaults are used, but bits 0x8300 of the current
                // status are kept.
                int keptBits = target.status & 0x8300;
                target.status = target.defaults[4];
                target.status |= keptBits;
                target.status2 = target.defaults[5];
              }

              if ((typeSaveFlags & 0x4) != 0) {
                // Speeds and accelerations were saved as shorts, and the shift by 8 turns them
                // back into the actor's fixed-point units.
                target.speedX = readShort(saveBuffer, bufferPos) << 8; bufferPos += 2;
                target.speedY = readShort(saveBuffer, bufferPos) << 8; bufferPos += 2;
                target.accelX = readShort(saveBuffer, bufferPos) << 8; bufferPos += 2;
                target.accelY = readShort(saveBuffer, bufferPos) << 8; bufferPos += 2;
              } else {
                target.resetMotion();
              }

              if (((typeSaveFlags & 0x8) != 0) && (target.counters != null)) {
                for (int i = 0; i < target.counters.length; i++) {
                  target.counters[i] = readIntAt(saveBuffer, bufferPos); bufferPos += 4;
                }
              }

              if ((typeSaveFlags & 0x40) != 0) {
                short animId = readShort(saveBuffer, bufferPos); bufferPos += 2;
                short frame = readShort(saveBuffer, bufferPos); bufferPos += 2;
                int key = readIntAt(saveBuffer, bufferPos); bufferPos += 4;
                int high = key & ~0xFFFF;
                int low = key & 0xFFFF;
                // The special key value means a plain animation with flag 4194304 set. Any other
                // key is split into its high 16 bits and low 16 bits and passed to playAnimation.
                if (key != -86065491) {
                  target.animKey = key;
                  target.clearFlag(4194304);
                  target.playAnimation(animId, high, low);
                  target.anim.setFrame(frame);
                } else {
                  target.animKey = key;
                  target.setFlag(4194304);
                  target.setAnimation(animId);
                  target.anim.setFrame(frame);
                }
              } else {
                if (target.anim != null) {
                  target.setAnimation(target.defaults[3]);
                }
                target.animKey = -86065491;
              }
              // Counters for timing and path progress are cleared, and the start point is moved to
              // the restored position.
              target.tick = 0;
              target.delay = 0;
              target.step = 0;
              target.pathStart = 0;
              target.pathEnd = 0;
              target.startX = target.x;
              target.startY = target.y;

              if ((typeSaveFlags & 0x20) != 0) {
                int angle = readShort(saveBuffer, bufferPos) << 16; bufferPos += 2;
                short speed = readShort(saveBuffer, bufferPos); bufferPos += 2;
                int start = readIntAt(saveBuffer, bufferPos); bufferPos += 4;
                int end = readIntAt(saveBuffer, bufferPos); bufferPos += 4;
                // Path data is always read to keep bufferPos aligned, but it is applied only when
                // flag 4096 is clear.
                if (!target.hasFlag(4096)) {
                  target.startPath(angle, speed);
                  target.pathStart = start;
                  target.pathEnd = end;
                }
              }

              // The flag byte is consumed only when bit 0x80 is set. A non-zero byte sets flag
              // 4096, and that flag then picks state -3 instead of -2.
              if (((typeSaveFlags & 0x80) != 0) && (saveBuffer[(bufferPos++)] != 0))
              {
                target.setFlag(4096); }
              if (!target.hasFlag(4096)) {
                target.setState(-2, 0, 0);
              } else {
                target.setState(-3, 0, 0);
              }
            }
          }
          actor = actor.next;
        }

        // Actors in list 1 take their status from 6-byte mapTable records: the id in byte 0 and
        // the status int at offset 2. If no record matches, the zeroed buffer gives status 0.
        for (Actor payload = Actor.lists[1]; payload != null; payload = payload.next)
        {
          if (((payload.id > 0) && (payload != Actor.player)) || (payload == Actor.objective)) {
            Actor target = payload;
            byte[] data = new byte[6];
            for (int i = 0; i < mapTable.length; i += 6) {
              if (mapTable[i] == target.id) {
                System.arraycopy(mapTable, i, data, 0, 6);
                break;
              }
            }

            target.status = readIntAt(data, 2);
          }
        }

        // The stage kind decides the restored goal: kind 2 sets the gauge to 0, kind 5 sets it to
        // 100, and any other kind puts the objective in mode 3 with an effect at its position.
        if (difficultyTable[currentStage] == 2) {
          Actor.gauge.setValue(0);
        } else if (difficultyTable[currentStage] == 5)
        {
          Actor.gauge.setValue(100);
        }
        else {
          Actor.objective.setMode(3);
          Actor.spawnEffect(Actor.objective.x, Actor.objective.y, 20, 3);
        }

        Actor.player.setState(-2, -1, -1);

        setScreen(16);
        return;
      }

      flag = false;
    }

    Actor.clearAll();

    // The same spawn parameters are used for every fixed actor spawned below.
    int[] spawnParams = { -10, 0, 0, -1, 768, 0 };

    Actor.spawn(506, spawnParams);

    if (difficultyTable[currentStage] == 5) {
      Actor.spawn(507, spawnParams);
      Actor.spawn(501, spawnParams);
    }
    else
    {
      // commonStoreBuffer keeps 5 bytes per stage. For stage 3, byte 15 decides actor 501 and byte
      // 19 decides actor 505, and -1 means that actor is not spawned.
      if (commonStoreBuffer[(currentStage * 5)] != -1) {
        Actor.spawn(501, spawnParams);
      }
      if (commonStoreBuffer[(currentStage * 5 + 4)] != -1) {
        Actor.spawn(505, spawnParams);
      }
    }
    Actor.spawn(500, spawnParams);

    // Kind 2 gets a filling gauge and kind 5 a draining one; kind 5 also resets the two cursor
    // widgets' palettes, dragOffset and tapCount.
    if (difficultyTable[currentStage] == 2)
    {
      Actor.gauge = Actor.spawn(520, spawnParams);
      Actor.gaugeFills = true;
      Actor.gaugeDrains = false;
    } else if (difficultyTable[currentStage] == 5)
    {
      Actor.gauge = Actor.spawn(520, spawnParams);
      Actor.gaugeDrains = true;
      Actor.gaugeFills = false;

      widgets[cursorX].setPalette(0);
      widgets[cursorY].setPalette(0);
      dragOffset = 0; tapCount = 143;
    }
    else {
      Actor.gaugeFills = false; Actor.gaugeDrains = false;
    }

    loadTileTable(scriptBytes);

    setScreen(16);
  }

  /**
   * Scrolling about/credits text. It comes back to screen 4 when entered from screen 21, and
   * otherwise goes to screen 6.
   */
  private static void stepAbout(int activityTicks)
  {
    if (activityTicks == 0) {
      if (lastScreen == 21) {
        if (ImageDrawer.isActive()) {
          setTitlePage(-1, 4, false);
        }
        else {
          setTitlePage(5, -1, false);
        }
      }
      else {
        setTitlePage(2, -1, false);
      }
      versionText = strings[156];
      // The first placeholder in string 156 is filled with the MIDlet-Version property of the
      // running application.
      versionText = formatMessage(versionText, new String[] { midlet.getAppProperty("MIDlet-Version") });

      // The text is wrapped to screenWidth - 200 (200 pixels by default), and scrolling starts at
      // screenHeight - 32 (208 by default).
      titleLayout = widgets[75].wrapText(versionText, screenWidth - 200, false);
      scrollOffset = (screenHeight - 32);
    }

    if (activityTicks == 1)
    {
      int buttons = getButtonAction();

      int pixels = 4;
      // The checks are an else-if chain, so the fast-scroll check is skipped on a tick when back
      // is pressed.
      if (buttons == 19) {
        if (lastScreen == 21) {
          if (!ImageDrawer.isActive()) {
            // When entered from screen 21, back works only while ImageDrawer is inactive, and
            // confirm (18) works only while it is active. The two exits store different sound
            // indices.
            activeOrder = dataBuffer;
            lastSoundIndex = 6;
            setScreen(4);
            playSound(0, 8, false);
          }
        } else {
          playSound(0, 9, false);
          setScreen(6);
        }
      } else if ((isKeyHeld(2)) || (isKeyHeld(14)))
      {
        pixels = 8;
      }
      else if ((buttons == 18) && (lastScreen == 21) && (ImageDrawer.isActive()))
      {
        activeOrder = dataBuffer;
        lastSoundIndex = 26;
        setScreen(4);
        playSound(0, 8, false);
      }
      // scroll the text up and restart it once it has left the view
      int height = titleLayout[0] + 1;
      // Scrolling goes on until the whole block is above the top. With titleLayout[0] = 9, line
      // height 12 and spacing 2, that is 10*12 + 9*2 = 138, so the text restarts at 260 once the
      // offset reaches -138.
      if (scrollOffset > -(height * widgets[75].lineHeight() + (height - 1) * widgets[75].lineSpacing()))
      {
        scrollOffset -= pixels;
      }
      else
      {
        scrollOffset = 260;
      }
    }
    if (activityTicks == 2) {
      canvasGraphics.setColor(0);

      fillArea(canvasGraphics, 0, 0, screenWidth, screenHeight);

      widgets[76].setPalette(0);
      widgets[76].drawString(canvasGraphics, strings[86],
        Display2.CAPTION_X, 20, 3);

      // The clip is saved before the text is limited to the band from y 30 of height screenHeight
      // - 80, and restored afterwards so the header and fades are not cut off.
      saveClip();

      setClipRect(canvasGraphics, 0, 30, screenWidth, screenHeight - 80);

      widgets[75].setPalette(0);

      widgets[75].drawWrapped(canvasGraphics, versionText, titleLayout,
        screenWidth >> 1, scrollOffset, 0, 999, 17, -1);

      restoreClip();

      // Two gradients over the top half and the bottom half soften the text where it enters and
      // leaves the band.
      tileTexture(0, 30, screenWidth, screenHeight >> 1, 0, -16777216, 16);
      tileTexture(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);

      hud.drawArrow(canvasGraphics, 8);
    }
  }

  private static void drawMessage()
  {
    Graphics g = canvasGraphics;
    Sprite font = widgets[76];
    String text;
    // A null entry draws nothing, not even the frame.
    if ((text = textList[textPos - 1]) == null) {
      return;
    }
    // The message is wrapped to 225 pixels and drawn at 90,25, at most 3 lines at a time.
    short[] layout = font.wrapText(text, 225, false);
    int firstLine = 0;
    if (textKinds[textPos - 1] < 2) {
      widgets[15].drawFrame(canvasGraphics, 8, 0, 17, 0, 0, 0);
    } else {
      widgets[15].drawFrame(canvasGraphics, 8, 0, 17, 0, 0, 0);
    }
    // show the last page of three lines
    for (; firstLine < layout[0] - 3; firstLine += 3) {}
    font.drawWrapped(g, text, layout, 90, 25, firstLine, 3, 20, -1);
    // The font's layout state is reset and released after each message, so the next wrapText
    // starts fresh.
    font.resetLayout();
    font.releaseLayout();
  }

  /**
   * Table 0 reads from strings and any other value reads from altTexts. The id is taken modulo
   * 1024, so 1060 reads entry 36.
   */
  static String getText(int table, int id) {
    if (table == 0) {
      return strings[id % 1024];
    }
    return altTexts[id % 1024];
  }

  /**
   * End-of-stage results screen: it sets up the camera, waits for confirm, and draws the
   * statistics with a blinking prompt and a fade.
   */
  private void stepResults(int offsetLo)
  {
    if (offsetLo == 0)
    {
      setTitlePage(-1, -1, false);

      openResource("/7");

      // The sprite is created only once and reused when the screen is entered again.
      if (layerSprites[2] == null)
        layerSprites[2] = createSprite(2, 1, true, true);
      releaseResources();
      pendingSubmode = -1;

      playSound(0, 1, false);

      // On stage 7 the scene is drawn into an offscreen buffer by swapping canvasGraphics for a
      // moment. The swap must be undone, or all later drawing would go offscreen.
      if (currentStage == 7) {
        Graphics savedGraphics = canvasGraphics;
        canvasGraphics = Actor2.bufferGraphics[0][0];
        Actor.player.x = Actor.cameraX + screenWidth / 2;
        drawScene();
        canvasGraphics = savedGraphics;
      } else {
        Actor.setCamera(Actor.player.x - 120, Actor.player.y - 120);
      }
    }

    if (offsetLo == 3) {
      lastLevel = 0;
    }

    if (offsetLo == 1) {
      int keyCode;
      // Only keys 11 and 5 continue. Stage 8 goes to screen 21. Otherwise mode 3 returns to screen
      // 4 with dataBuffer, and any other mode moves to the next stage with levelsEasy.
      if (((keyCode = getButtonAction()) == 11) || (keyCode == 5))
      {
        boolean isFinalStage = currentStage == 8;

        inputLocked = false;
        lastSoundIndex = -1;
        if (!isFinalStage) {
          if (gameMode == 3) {
            lastSoundIndex = 7;
            activeOrder = dataBuffer;
            setScreen(4);
          }
          else {
            lastSoundIndex = 16;
            activeOrder = levelsEasy;
            currentStage += 1;
            setScreen(4);
          }
        }
        else {
          setScreen(21);
        }
      }
      // Actors keep updating every tick while the results are shown.
      Actor.updateAll(0);
    }

    if (offsetLo == 2)
    {
      // The first draw frame finishes the player's animation and shows only the scene.
      if (screenFrames == 1)
      {
        if (Actor.player.isAnimating())
          Actor.player.finishAnimation();
        drawScene();
        return;
      }
      if (screenFrames < 13)
      {
        drawScene();
      }

      if (currentStage == 7) {
        // Stage 7 reuses the image rendered during setup, 25 pixels right of centre, instead of
        // drawing the scene again.
        canvasGraphics.drawImage(Actor2.bufferImages[0][0], (screenWidth >> 1) + 25, screenHeight >> 1, 3);
      }
      else
      {
        drawScene();
      }

      int timer = 0;
      int eventIndex = 6;
      setTile(drawCommands[6][0], 0, 0);

      // counters[1] and lastLevel choose between two label strings depending on whether the value
      // is above 1.
      if (Actor.player.counters[1] > 1) {
        widgets[77].drawString(canvasGraphics, strings[292], 215, 75, 0);
      }
      else {
        widgets[77].drawString(canvasGraphics, strings[345], 215, 75, 0);
      }

      if (lastLevel > 1) {
        widgets[77].drawString(canvasGraphics, strings[295], 215, 95, 0);
      }
      else {
        widgets[77].drawString(canvasGraphics, strings[222], 215, 95, 0);
      }

      widgets[77].drawString(canvasGraphics, strings[296], 215, 115, 0);

      // cursorRow is split as milliseconds into two-digit minutes and seconds. For example, 125000
      // is 125 seconds and shows as "02 : 05".
      int minutes = cursorRow / 1000 / 60;
      int seconds = cursorRow / 1000 % 60;
      String minutesText;
      String secondsText;
      if (minutes < 10) {
        minutesText = "0" + minutes;
      }
      else minutesText = "" + minutes;

      if (seconds < 10) {
        secondsText = "0" + seconds;
      }
      else secondsText = "" + seconds;
      widgets[77].drawString(canvasGraphics, "" + Actor.player.counters[1], 390, 75, 9);

      widgets[77].drawString(canvasGraphics, "" + lastLevel, 390, 95, 9);

      widgets[77].drawString(canvasGraphics, "" + minutesText + " : " + secondsText, 390, 115, 9);
      widgets[76].measure(strings[223], null);
      // pageIndex moves 2 per frame and wraps. With Sprite.lastWidth at 100, it jumps from -232
      // back to 230.
      if ((pageIndex -= 2) < -Sprite.lastWidth - 130) {
        pageIndex = Sprite.lastWidth + 130;
      }
      // The prompt blinks: it is drawn for 10 frames, then hidden for 10.
      if (screenFrames % 20 < 10) {
        widgets[76].drawString(canvasGraphics, strings[223], screenWidth >> 1, 210, 3);
      }
      // fade in from white over the first frames
      if (screenFrames < 12) {
        // The masked value is computed before the subtraction. The overlay stays fully opaque for
        // frames 0 to 4, then fades, for example to 170 at frame 8 and 107 at frame 11, and stops
        // at frame 12.
        int alpha = 255 - (255 * (screenFrames - 4) / 12 & 0xFF);
        if (screenFrames < 4) {
          alpha = 255;
        }
        initKeyTable(0xFFFFFF | alpha << 24);
        fillTranslucent(canvasGraphics, 0, 0, screenWidth, screenHeight);
      }
    }
  }
}
