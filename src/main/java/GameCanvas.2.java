/*
 * Runs the game's screens as one state machine. handleStateMessage switches on currentState and
 * acts on a message: 0 sets a screen up, 1 advances it one tick, 2 paints it through
 * currentGraphics, and 3 tears it down. Messages 4 and 5 clear or set pauseHandled, and message 4
 * may also restart pending sound. A screen moves on either by calling changeState directly or by
 * setting targetState and transitionType and then starting a transition. The loading screen works
 * through currentLoadList before targetState takes over. Menus share menuItems, selectedItem and
 * savedSelections, and most screens share the redraw flags and the tick counters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every piece of screen, menu, loading, dialog and sound state is a static field, so the handler
 * works on the same data whichever instance calls it.
 */
public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {
	/**
	 * Screens read this on entry to choose their behaviour. The main menu restarts its music when
	 * it comes from 27, play resets the score when it comes from 4, and pause leaves the music
	 * alone when it comes from 15.
	 */
	public static int previousState;

	/**
	 * Chooses the branch in handleStateMessage. Values 1 to 27 that have a case run that screen;
	 * any other value only reaches the default branch.
	 */
	public static int currentState;

	/**
	 * The pause menu's paint step checks this, together with stateChangePending, against 16 and
	 * skips drawing when play is about to resume.
	 */
	private static int nextState;

	public static boolean stateChangePending;

	private static boolean stateLocked;

	/**
	 * Blinking text is tested with tickCount % 20 < 10, so it shows for ten ticks out of every
	 * twenty. The intro also compares this counter against tickMark and against fixed counts.
	 */
	private static int tickCount;

	/**
	 * The tick at which the current intro circle phase began. The circle's position and radius are
	 * computed from tickCount - tickMark.
	 */
	private static int tickMark;

	/**
	 * Screen 2 uses this against the thresholds 4000, 8000 and 12000 to pick which of three
	 * pictures to show, and starts loading once it passes 12000.
	 */
	private static int elapsedTime;

	private static boolean suspended;

	private static boolean resumed;

	/**
	 * The loading screen compares currentLoadList against these arrays by reference, not by
	 * content. The startup list paints nothing, the game and level lists get the version text and
	 * the moving marker, and every other list gets a plain bar.
	 */
	private static int[] startupLoadList;

	private static int[] introLoadList;

	private static int[] gameLoadList;

	private static int[] levelLoadList;

	private static int[] menuLoadList;

	private static String[] textLines;

	static final int[] lookupTable;

	private static byte[] recordBuffer;

	/** The list of load steps being worked through by the loading state */
	private static int[] currentLoadList;

	/** The state entered once the current transition or load is done */
	private static int targetState;

	/**
	 * The index of the next load step. In the game-loading view, loadStep / loadStepCount sets the
	 * width of the clipped bar image.
	 */
	private static int loadStep;

	/** Horizontal offset of the scrolling prompt text */
	private static int marqueeX;

	/**
	 * Set to currentLoadList.length when loading starts. It is a divisor in the bar arithmetic, so
	 * the list must not be empty.
	 */
	private static int loadStepCount;

	private static boolean loadingStarted;

	private static boolean loadingDone;

	private static boolean loadingStalled;

	private static int loadDelay;

	/**
	 * The width of the red loading bar. It grows on every paint message, never on updates, and is
	 * capped at BAR_WIDTH.
	 */
	private static int progressWidth;

	private static boolean loadingFinishing;

	/**
	 * The x position of the scrolling version text. It restarts at 125 once it passes the left
	 * bound computed from the text length.
	 */
	private static int versionScrollX;

	static int viewX;

	static int viewY;

	private static byte[] spriteFlags;

	private static short[] spriteRefs;

	private static byte[] imageFlags;

	private static int[] mainMenuItems;

	private static int[] gameMenuItems;

	private static int[] pauseMenuItems;

	private static int[] confirmMenuItems;

	private static int[] optionsMenuItems;

	/** The selected item remembered for each menu */
	private static int[] savedSelections;

	public static int[] menuItems;

	public static int selectedItem;

	public static int scrollOffset;

	private static int itemCount;

	private static int visibleItems;

	/**
	 * Value 2 sends the screen change through a dialog (transitionPhase 3). Values 1 and 4 call
	 * startTransition and set transitionPhase 2 with transitionTime 1000.
	 */
	private static int transitionType;

	private static int redrawMode;

	public static boolean dialogVisible;

	private static boolean dialogClosed;

	private static int dialogId;

	public static int dialogResult;

	public static String[] texts;

	private static String[] extraTexts;

	public static byte[] saveData;

	private static byte[] gameData;

	public static int[] progress;

	private static int bestStage;

	public static int difficulty;

	public static boolean hasGameData;

	public static int currentScore;

	public static int totalScore;

	public static int comboCount;

	public static boolean continueGame;

	public static boolean debugMode;

	static Sprite[] uiSprites;

	private static Sprite introSprite;

	private static Animator leadAnim;

	private static Animator rivalAnim;

	private static Animator trailAnim;

	private static int transitionPhase;

	private static int transitionTime;

	/** Bit flags driving the intro animation */
	private static int introFlags;

	/**
	 * Menus set this to 3 on entry and to 1 once an item is chosen. No selection is accepted while
	 * it is 2.
	 */
	private static int menuInputState;

	/**
	 * Must be true before the main, options or pause menu accepts a selection key. It is cleared
	 * as soon as a choice is made, so one press triggers one transition.
	 */
	private static boolean menuReady;

	private static boolean itemChosen;

	public static int transitionPage;

	private static boolean resourcesLoaded;

	private static boolean musicStopped;

	private static boolean soundEnabled;

	private static boolean fontsLoaded;

	private static boolean musicResumeRequested;

	private static int pendingSound;

	private static int musicTrack;

	private static int musicPosition;

	private static int pendingMusic;

	public static boolean levelStarted;

	public static boolean gameLoaded;

	private static int[] levelTextIds;

	/**
	 * The marker on the game-loading screen runs along y 60 to x 190, down to y 120, left to x 50,
	 * down to y 160, and then right off the screen. After that, cursorMode 100 drops it from the
	 * top centre.
	 */
	private static int cursorX;

	private static int cursorY;

	/**
	 * Holds 50 after loading starts and 100 in the marker's final drop. The intro also uses it as
	 * the base circle radius.
	 */
	private static int cursorMode;

	/**
	 * Counts the marker's legs from 0 to 4. Each stage adds an eighth of BAR_WIDTH to the red bar.
	 */
	private static int cursorStage;

	private static int[] barRect;

	/**
	 * Phase 1 sweeps a circle to the centre, phase 2 grows it, and phase 3 shows the prompt and
	 * accepts keys. The paint message, not the update, moves from phase 1 to 2 and from 2 to 3.
	 */
	private static int introPhase;

	public static boolean newGame;

	private static boolean menuMusicStarted;

	public static int gameMode;

	/**
	 * Remembers 17 or 22 while pause has opened a sub-screen, so that resuming later returns to
	 * that state and not to 16. Set to -1 once it has been used.
	 */
	private static int returnState;

	private static int dialogDelay;

	/**
	 * Parallel arrays indexed by dialogIndex: the text, the speaker portrait and the layout type
	 * of each line. dialogEnd is the index that ends the conversation.
	 */
	private static String[] dialogLines;

	private static int[] dialogSpeakers;

	private static int[] dialogFlags;

	/**
	 * Element 0 is the first wrapped line shown on the current page. It always steps by 3, the
	 * number of lines on a page.
	 */
	private static int[] dialogPositions;

	/**
	 * Element 0 is how far the current page is revealed. Paint raises it by one per frame, and a
	 * held action key jumps it straight to the page's target.
	 */
	private static int[] dialogOffsets;

	private static int dialogIndex;

	private static int dialogEnd;

	public static int menuX;

	public static int menuY;

	public static int menuWidth;

	public static int menuHeight;

	public static boolean dialogSkipped;

	public static int hudIndex;

	public static int hudMode;

	static boolean skippableDialog;

	private static int loadCounter;

	private static boolean pauseHandled;

	private static Image[] logoImages;

	public static Sprite[] sprites;

	private static String version;

	private static int menuCursorX;

	private static int menuCursorY;

	private static short[] titleLayout;

	private static boolean needsRedraw;

	private static boolean forceRedraw;

	private static boolean extraOptions;

	public static int selectedIndex;

	private static MenuFrame menuFrame;

	private static int startLevel;

	public static Graphics currentGraphics = null;

	static int requestedAction;

	private static boolean fullRedraw;

	/**
	 * Centre positions are taken as screenWidth >> 1 and screenHeight >> 1, which gives 200 and
	 * 120 for these defaults.
	 */
	static int screenWidth = 400;

	static int screenHeight = 240;

	private static MIDlet midlet;

	/**
	 * Passed to the intro animators' update calls while any movement bit is set.
	 */
	static int frameDelta;

	/**
	 * Sends a message to the current state: 0 enters it, 1 updates it,
	 * 2 paints it and 3 leaves it.
	 */
	private void handleStateMessage(int message)
	{
		// Any exception from a screen is caught below and printed with the message and state, so
		// the failure ends only this message.
		try
		{
			switch (currentState)
			{
				// Startup screen. Entering it allocates the shared tables (86 sprites, 45 image
				// flags), loads pack "/3" and builds sprites 74 and 80. Its first update hands the
				// startup list to the loading screen.
				case 1:

					if (message == 0)
					{
						logoImages = new Image[2];
						sprites = new Sprite[86];
						spriteFlags = new byte[86];
						spriteRefs = new short[86];
						imageFlags = new byte[45];
						resourcesLoaded = false;
						fontsLoaded = false;
						pauseHandled = false;
						soundEnabled = false;
						loadCounter = 0;

						loadPack("/3");

						sprites[74] = loadSprite(0, 74, 1, true, true);
						sprites[80] = createSprite(1, 1, true, true);

						finishLoading();
					}

					if (message == 1)
					{
						// currentLoadList must be set before changeState(4), because entering the
						// loading screen reads its length right away.
						currentLoadList = startupLoadList;

						changeState(4);

						// Loading reads targetState only once it finishes, so setting it just
						// after the state change still takes effect.
						targetState = 2;
					}

					if (message == 2)
					{
						currentGraphics.setColor(-16777216);

						fillMirroredRect(currentGraphics, 0, 0,
						    Display2.SCREEN_WIDTH,
						    Display2.SCREEN_HEIGHT);

						// Draws frame 0 of sprite 74 at the screen centre, which is (200, 120)
						// with the default size.
						sprites[74].drawFrame(currentGraphics,
						    0,
						    screenWidth >> 1,
						    screenHeight >> 1,
						    0,
						    0,
						    0);
					}

					// Messages 4 and 5 clear or set pauseHandled, in the same way as several other
					// screens below.
					if (message == 4)
					{
						pauseHandled = false;
					}

					if (message == 5)
					{
						pauseHandled = true;
					}

					break;

				// A timed sequence keyed to elapsedTime: sprite 74 until 4000, sprite 80 scaled to
				// fill the screen until 8000, then text 323 until 12000. The update after that
				// loads introLoadList. Leaving drops both sprites so they can be released.
				case 2:

					if (message == 0)
					{
						needsRedraw = true;
					}

					if (message == 1 && elapsedTime > 12000)
					{
						currentLoadList = introLoadList;

						changeState(4);
					}

					if (message == 2)
					{
						currentGraphics.setColor(-16777216);

						fillMirroredRect(currentGraphics, 0, 0,
						    screenWidth,
						    screenHeight);

						String title = texts[323];
						// The text is rewrapped to width 220 on every paint, even when it is not
						// drawn in the current time slot.
						short[] layout = sprites[75].wrapText(title, 220, false);

						if (elapsedTime < 4000)
						{
							sprites[74].drawFrame(currentGraphics,
							    0,
							    screenWidth >> 1,
							    screenHeight >> 1,
							    0,
							    0,
							    0);
						}
						else if (elapsedTime < 8000)
						{
							sprites[80].drawFrameScaled(currentGraphics,
							    0,
							    Display2.SCREEN_WIDTH >> 1,
							    Display2.SCREEN_HEIGHT >> 1,
							    0,
							    Display2.SCREEN_WIDTH,
							    Display2.SCREEN_HEIGHT,
							    3);
						}
						else if (elapsedTime < 12000)
						{
							sprites[75].drawWrappedText(currentGraphics, title, layout,
							    screenWidth >> 1,
							    screenHeight >> 1,
							    0,
							    6,
							    3,
							    -1);
						}

						needsRedraw = false;
					}

					if (message == 3)
					{
						sprites[74] = null;
						sprites[80] = null;
					}

					break;

				case 3:
					handleSplashScreen(message);
					break;

				// The loading screen. Entry resets the load counters and the bar, stops music and
				// forgets the current track, and puts the marker off screen at (-25, 60). Game and
				// level loads also prepare the bar bounds and the version text.
				case 4:

					if (message == 0)
					{
						cursorStage = 0;
						progressWidth = 0;

						setScreen(-1, -1, false);
						loadingDone = false;
						loadingStarted = true;
						loadStep = 0;
						loadStepCount = currentLoadList.length;
						loadingStalled = false;
						progressWidth = 0;
						loadingFinishing = false;

						stopMusic();

						musicTrack = -1;

						menuMusicStarted = false;

						cursorMode = 50;
						cursorX = -25;
						cursorY = 60;

						// Only game and level loads fill barRect from frame 3 of uiSprites[2] and
						// build the version line. The paint code below relies on both being ready
						// for these two lists.
						if (currentLoadList == gameLoadList ||
						    currentLoadList == levelLoadList)
						{
							uiSprites[2].getFrameBounds(barRect,
							    3,
							    0,
							    0,
							    0,
							    false);

							// The text index is the levelTextIds entry modulo 1024. For example,
							// an entry of 1030 picks texts[6].
							version = texts[levelTextIds[selectedIndex] % 1024];

							// The MIDlet-Version application property is passed as the single
							// argument to formatString for the chosen text.
							version = formatString(version,
							    new String[]
							    {midlet.getAppProperty("MIDlet-Version")});

							sprites[75].setStyle(0);
							titleLayout = sprites[75].wrapText(
							    version,
							    (screenWidth - 10),
							    false);

							versionScrollX = 90;

							// In game mode 1 the TT_COMMON record is written before loading. If it
							// is missing, shorter than 15 bytes, or byte 0 is not 1, the records
							// are reset and read again. Byte 6 gets the level, 7 the progress, 13
							// the difficulty, 10 bestStage, 11 hasGameData and 14 debugMode.
							if (gameMode == 1)
							{
								debugMode = true;

								byte[] record;
								if ((record = loadRecord("TT_COMMON")) == null || record.length < 15 || record[0] != 1)
								{
									resetRecords();
									record = loadRecord("TT_COMMON");
								}
								// The level is stored as a byte and then capped at 8. For example,
								// selectedIndex 12 is saved as 8.
								record[6] = (byte) selectedIndex;
								if (record[6] > 8)
								{
									record[6] = 8;
								}
								if (!hasGameData)
								{
									record[7] = 0;
								}
								else
								{
									// Without game data the progress byte is 0; otherwise it holds
									// progress[0], capped at 8 like the level.
									record[7] = (byte) progress[0];
								}
								if (record[7] > 8)
								{
									record[7] = 8;
								}
								record[13] = (byte) difficulty;
								record[10] = (byte) bestStage;
								record[11] = hasGameData ? (byte) 1 : (byte) 0;
								record[14] = debugMode ? (byte) 1 : (byte) 0;

								saveRecord("TT_COMMON", record);
							}
						}
					}

					if (message == 3)
					{
						currentLoadList = null;
					}

					// Each update advances the entry list only while loading is not done. The
					// version text scrolls one pixel per update during game and level loads.
					if (message == 1)
					{
						if (!loadingDone)
						{
							updateMenuEntries();
						}

						if (currentLoadList != gameLoadList &&
						    currentLoadList != levelLoadList)
						{
							isAnimating();
						}

						/* Scroll the version text while a level is loading */
						if ((currentLoadList == gameLoadList ||
						    currentLoadList == levelLoadList) &&
						    --versionScrollX < -version.length() - 50)
						{
							// With a 20-character version string the bound is -70, so the text
							// restarts at 125 once it scrolls past -70.
							versionScrollX = 125;
						}
					}

					// The startup list paints nothing here. The game and level lists draw the
					// version text, the marker and a clipped bar; the others draw a label and a
					// plain bar.
					if (message == 2 && startupLoadList != currentLoadList)
					{
						setClipMirrored(currentGraphics,
						    0,
						    0,
						    screenWidth,
						    screenHeight);

						currentGraphics.setColor(0);

						fillMirroredRect(currentGraphics, 0, 0,
						    screenWidth,
						    screenHeight);

						// There are three growth rules. While stalled, the bar gains BAR_STEP /
						// loadDelay + 1, so always at least 1. While finishing, it closes the gap
						// in equal shares: with 3 steps left it gains a quarter of what remains.
						// Otherwise it gains an even share per step.
						if (loadingStalled && loadDelay > 0)
						{
							progressWidth += Updatable.BAR_STEP / loadDelay + 1;
						}
						else if (loadingFinishing)
						{
							progressWidth += (Updatable.BAR_WIDTH - progressWidth) / (loadStepCount - loadStep + 1);
						}
						else
						{
							// The menu list spreads the whole BAR_WIDTH over its steps; the other
							// lists spread BAR_WIDTH - BAR_STEP.
							progressWidth += (Updatable.BAR_WIDTH - (currentLoadList == menuLoadList ? 0 : Updatable.BAR_STEP)) / loadStepCount;
						}

						if (progressWidth > Updatable.BAR_WIDTH)
						{
							progressWidth = Updatable.BAR_WIDTH;
						}

						if (currentLoadList == gameLoadList ||
						    currentLoadList == levelLoadList)
						{
							executeCommands(10);

							sprites[75].drawWrappedText(currentGraphics,
							    version,
							    titleLayout,
							    screenWidth >> 1,
							    Display2.VERSION_Y,
							    0,
							    999,
							    3,
							    -1);

							setClipMirrored(currentGraphics, 0, 0,
							    screenWidth,
							    screenHeight);

							// These marker moves run in the paint message, so the marker goes 10
							// pixels per paint. Starting at -25 it reaches -15, 5 and so on to
							// 185, then 195, which is clamped to 190.
							if (cursorMode != 100 && cursorX < 190 && cursorY == 60 && (cursorX += 10) > 190)
							{
								cursorX = 190;
							}

							if (cursorMode != 100 && cursorX > 190 && cursorY == 60)
							{
								cursorX = 190;
							}

							// At x 190 the marker drops from y 60 to 120 in six paints and enters
							// stage 1.
							if (cursorMode != 100 && cursorX == 190 && cursorY < 120)
							{
								cursorY += 10;
								cursorStage = 1;
							}

							// At y 120 it walks left 10 per paint and stops at x 50.
							if (cursorMode != 100 && cursorX > 50 && cursorY == 120 && (cursorX -= 10) < 50)
							{
								cursorX = 50;
							}

							// At x 50 it drops from y 120 to 160, clamped to 160, and enters stage
							// 2.
							if (cursorMode != 100 && cursorX == 50 && cursorY < 160 && cursorY >= 120)
							{
								if ((cursorY += 10) > 160)
								{
									cursorY = 160;
								}

								cursorStage = 2;
							}

							// On y 160 it runs right every paint and enters stage 3.
							if (cursorMode != 100 && cursorY == 160)
							{
								cursorX += 10;
								cursorStage = 3;
							}

							// Once it is more than 50 pixels past the right edge, mode 100
							// restarts it at the top centre, stage 4, and it falls 10 per paint
							// until it is 30 above the centre line.
							if (cursorMode != 100 && cursorX > Display2.SCREEN_WIDTH + 50)
							{
								cursorX = Display2.CENTER_X;
								cursorY = 0;
								cursorMode = 100;
								cursorStage = 4;
							}

							if (cursorMode == 100 && cursorY < Display2.CENTER_Y - 30)
							{
								cursorY += 10;
							}

							if (!isAnimating())
							{
								// The clip grows with the finished fraction of steps. With a
								// SCREEN_WIDTH of 400 the full width is 400 - (200 >> 4) = 388, so
								// half the steps give 194.
								int clipWidth = (Display2.SCREEN_WIDTH - (Display2.SCREEN_WIDTH / 2 >> 4)) * loadStep / loadStepCount;

								// The clip is narrowed only to draw the bar image and is then put
								// back, so the text and red bar drawn next use the full clip.
								saveClip();

								setClipMirrored(currentGraphics,
								    barRect[0],
								    barRect[1],
								    clipWidth,
								    barRect[3]);

								uiSprites[2].drawFrame(currentGraphics,
								    3,
								    0,
								    0,
								    0,
								    0,
								    0);

								restoreClip();

								sprites[76].drawString(currentGraphics,
								    texts[38] + "...",
								    screenWidth >> 1,
								    Display2.LOADING_Y,
								    3);

								currentGraphics.setColor(9437184);

								// The red bar uses at most half of BAR_WIDTH from progress and
								// adds an eighth per marker stage. With BAR_WIDTH 160, progress
								// 100 and stage 2, that is 80 + 40 + 1 = 121.
								int barFill = progressWidth > Updatable.BAR_WIDTH / 2 ? Updatable.BAR_WIDTH / 2 : progressWidth;
								int barWidth = barFill + cursorStage * Updatable.BAR_WIDTH / 8 > Updatable.BAR_WIDTH
								    ? Updatable.BAR_WIDTH
								    : barFill + cursorStage * Updatable.BAR_WIDTH / 8 + 1;

								fillMirroredRect(currentGraphics, Updatable.BAR_X,
								    Display2.LOADING_Y + 10,
								    barWidth,
								    12);
							}
							else if (tickCount % 20 < 10)
							{
								// While isAnimating is true, the bar is replaced by prompt 223,
								// which blinks at y 210.
								sprites[76].drawString(currentGraphics,
								    texts[223],
								    screenWidth >> 1,
								    210,
								    3);
							}
						}

						if (currentLoadList != gameLoadList &&
						    currentLoadList != levelLoadList)
						{
							sprites[76].drawString(currentGraphics,
							    texts[38] + "...",
							    screenWidth >> 1,
							    Display2.LOADING_Y - 10,
							    3);

							currentGraphics.setColor(9437184);

							// The plain bar sits one pixel inside BAR_X and is progressWidth - 2
							// wide.
							fillMirroredRect(currentGraphics, Updatable.BAR_X + 1,
							    Display2.LOADING_Y + 1,
							    progressWidth - 2,
							    12);
						}
					}

					break;

				// The intro screen. leadAnim and rivalAnim each walk right, play one animation,
				// and walk back left; trailAnim follows leadAnim. introPhase drives the circle
				// painting, and leaving drops the intro objects.
				case 5:

					if (message == 3)
					{
						introSprite = null;
						leadAnim = null;
						trailAnim = null;
					}

					if (message == 0)
					{
						setScreen(-1, -1, false);
						menuCursorX = 1;
						menuCursorY = 0;
						playSoundEx(0, false);
						introFlags = 0;
						// The screen starts in phase 3, so the prompt is drawn and keys are read
						// from the first tick while introFlags is 0.
						introPhase = 3;
						leadAnim.setAnimation(15, -1);
						rivalAnim.setAnimation(2, -1);
						trailAnim.setAnimation(0, -1);
					}

					if (message == 1)
					{
						// Bits 2, 8 and 4 are leadAnim's run right, its one-shot animation, and
						// its run back. When it leaves at x below -30, phase 1 starts and tickMark
						// is set.
						if ((introFlags & 2) != 0)
						{
							leadAnim.x += 15;
							// trailAnim stays 10 pixels behind leadAnim while it runs right and 10
							// pixels ahead on the way back.
							trailAnim.x = leadAnim.x + 10;

							if (leadAnim.x > Display2.SCREEN_WIDTH - 50)
							{
								introFlags = (introFlags & ~2) | 8;
								leadAnim.setAnimation(0, 1);
								menuCursorY = 0;
							}
						}
						else if ((introFlags & 8) != 0)
						{
							trailAnim.x = leadAnim.x;

							if (leadAnim.isAnimationDone())
							{
								introFlags = (introFlags & ~8) | 4;
								leadAnim.flags |= 1;
								leadAnim.setAnimation(15, -1);
								menuCursorY = 0;
							}
						}
						else if ((introFlags & 4) != 0)
						{
							leadAnim.x -= 15;
							trailAnim.x = leadAnim.x - 10;

							if (leadAnim.x < -30)
							{
								introPhase = 1;
								tickMark = tickCount;
								introFlags &= ~4;
								menuCursorY = 0;
							}
						}

						// Bits 0x10, 0x40 and 0x20 give rivalAnim the same right, animate and left
						// sequence. Sound 22 starts when it reaches the right side.
						if ((introFlags & 0x10) != 0)
						{
							rivalAnim.x += 15;

							if (rivalAnim.x > Display2.SCREEN_WIDTH - 50)
							{
								introFlags = (introFlags & ~0x10) | 0x40;
								rivalAnim.setAnimation(12, 1);
								menuCursorY = 0;
								playSoundLooped(22);
							}
						}
						else if ((introFlags & 0x40) != 0)
						{
							if (rivalAnim.isAnimationDone())
							{
								introFlags = (introFlags & ~0x40) | 0x20;
								rivalAnim.flags |= 1;
								rivalAnim.setAnimation(2, -1);
								menuCursorY = 0;
							}
						}
						else if ((introFlags & 0x20) != 0)
						{
							rivalAnim.x -= 15;

							if (rivalAnim.x < -30)
							{
								introFlags &= ~0x20;
								menuCursorY = 0;
							}
						}

						// With every movement bit (mask 0x7e) and every timer bit clear, bits
						// 0x80, 0x100 and 0x200 are set. They clear once tickCount passes 4 or 10.
						if ((introFlags & 0x7e) == 0 && (introFlags & 0x380) == 0 && (introFlags & 0x400) == 0)
						{
							introFlags |= 0x380;
						}

						if ((introFlags & 0x80) != 0 && tickCount > 4)
						{
							introFlags &= ~0x80;
							menuCursorY = 0;
						}

						if ((introFlags & 0x100) != 0 && tickCount > 10)
						{
							introFlags &= ~0x100;
							menuCursorY = 0;
						}

						if ((introFlags & 0x200) != 0 && tickCount > 10)
						{
							introFlags &= ~0x200;
							menuCursorY = 0;
						}

						if ((introFlags & 0x7e) == 0 && (introFlags & 0x380) == 0 && (introFlags & 0x400) == 0)
						{
							introFlags |= 0x400;
						}

						// Bit 0x400 clears once more than 4 ticks have passed since tickMark, and
						// then bit 0x800 is set.
						if ((introFlags & 0x400) != 0 && tickCount - tickMark > 4)
						{
							introFlags &= ~0x400;
							menuCursorY = 0;
							introFlags |= 0x800;
						}

						// While any movement bit is set, the animators advance and the update ends
						// here, so keys are ignored and needsRedraw is left unchanged.
						if ((introFlags & 0x7e) != 0)
						{
							leadAnim.update(frameDelta);
							rivalAnim.update(frameDelta);
							trailAnim.update(frameDelta);
							break;
						}

						int key;
						// Only phase 3 accepts keys 5 or 11, which play sound 8 and open the main
						// menu (state 6).
						if (introPhase == 3 && ((key = pollKey()) == 5 || key == 11))
						{
							playSoundLooped(8);
							changeState(6);
						}

						needsRedraw = true;
					}

					if (message == 2)
					{
						currentGraphics.setColor(0);

						fillMirroredRect(currentGraphics, 0, 0,
						    screenWidth,
						    screenHeight);

						// In phase 1 a circle of radius cursorMode moves 3 pixels per tick from x
						// -15. It reaches the centre of 200 after 72 ticks, since -15 + 216 = 201,
						// and then phase 2 begins.
						if (introPhase == 1)
						{
							executeCommands(0);

							if (-15 + (tickCount - tickMark) * 3 < screenWidth >> 1)
							{
								drawCircle(-15 + (tickCount - tickMark) * 3, 120, cursorMode, -16777216);
							}
							else
							{
								tickMark = tickCount;
								introPhase = 2;
							}
						}

						if (introPhase == 2)
						{
							executeCommands(0);

							// In phase 2 the radius grows by cursorMode / 2 per tick while that
							// growth stays at or under 250. With cursorMode 50 that lasts 10
							// ticks, up to a radius of 300.
							if (cursorMode * (tickCount - tickMark) / 2 <= 250)
							{
								drawCircle(screenWidth >> 1, 120, cursorMode + cursorMode * (tickCount - tickMark) / 2, -16777216);
							}
							else
							{
								introPhase = 3;
							}
						}

						if (introPhase == 3)
						{
							executeCommands(0);
							drawCircle(screenWidth >> 1, 120, 250, -16777216);

							// The prompt's width is read from Sprite.textWidth right after this
							// call.
							sprites[76].measureText(texts[223], null);

							/* Scroll the prompt when it is wider than the screen */
							if ((marqueeX -= 2) < -Sprite.textWidth - 130)
							{
								marqueeX = Sprite.textWidth + 130;
							}

							// A prompt wider than the screen is drawn three times, textWidth + 130
							// apart, inside a 220-pixel strip, so the scroll looks continuous. A
							// narrower prompt just blinks.
							if (Sprite.textWidth > screenWidth)
							{
								setClipMirrored(currentGraphics, 10, 198, 220, 60);

								sprites[76].drawString(currentGraphics, texts[223], marqueeX + Sprite.textWidth + 130, 218, 0);
								sprites[76].drawString(currentGraphics, texts[223], marqueeX, 218, 0);
								sprites[76].drawString(currentGraphics, texts[223], marqueeX - Sprite.textWidth - 130, 218, 0);
							}
							else if (tickCount % 20 < 10)
							{
								sprites[76].drawString(currentGraphics, texts[223], screenWidth >> 1, 218, 3);
							}
						}

						if ((introFlags & 0x7e) != 0)
						{
							trailAnim.draw();
							leadAnim.draw();
							rivalAnim.draw();
						}
					}

					break;

				// The main menu. Entry builds the list and the panel and clears gameData and
				// saveData. Updates handle dialog returns, cursor moves and selections. Paint
				// draws the frame, the scroll arrows and the dialog.
				case 6:

					if (message == 0)
					{
						setMenu(0, mainMenuItems, 9);

						if (progress[0] == 0)
						{
							playSound(63, false);
						}

						newGame = false;

						setScreen(-1, -1, false);

						hudIndex = -1;

						menuCursorX = 1;
						menuCursorY = 0;

						needsRedraw = true;

						selectedIndex = 0;
						gameData = null;
						saveData = null;

						showPanel();

						menuInputState = 3;
						menuReady = false;

						// Menu music starts only the first time this menu is entered or when it is
						// entered from state 27.
						if (!menuMusicStarted || previousState == 27)
						{
							playSoundEx(0, false);
							menuMusicStarted = true;
						}

						if (!ImageDrawer.isSoundSupported())
						{
							playSound(77, true);
						}
						else
						{
							replaceListItem(77, 1610612813);
						}

						if (!ImageDrawer.isTouchSupported())
						{
							playSound(80, true);
						}
						else
						{
							replaceListItem(80, 536870992);
						}

						buildMenuLayout(0, 8, 0, 3, 0, 3);

						resetSlotColors(8, 0);

						updateSprites();

						// In debug mode, item 233 in the list is replaced by 111.
						if (debugMode)
						{
							replaceListItem(233, 111);
						}
					}

					if (message == 3)
					{
						// Leaving saves the selection in slot 0. Other menus use slots 2, 3 and 4.
						savedSelections[0] = selectedItem;
					}

					if (message == 1)
					{
						// The first update after a dialog closes rebuilds the panel. Dialog 41
						// answered with result 1 instead sets requestedAction to -1 and does
						// nothing else.
						if (dialogClosed)
						{
							dialogClosed = false;

							menuCursorY = 0;

							menuCursorX = 1;

							if (dialogId == 41 && dialogResult == 1)
							{
								requestedAction = -1;
								break;
							}

							buildMenuLayout(0, 8, 0, 3, 0, 3);

							resetSlotColors(8, 0);

							updateSprites();

							showPanel();

							menuInputState = 3;
						}
						else
						{
							animateMenu();

							if (rivalAnim.state == 0)
							{
								menuInputState = 3;
							}

							updateMenuCursor();

							int key = pollKey();

							// A selection needs the menu ready, no dialog just closed, input state
							// other than 2, and key 18, 5 or 11. Items are identified by their low
							// 28 bits (& 0xfffffff), so the bits above do not affect which item it
							// is.
							if (menuReady && !dialogClosed && menuInputState != 2 && (key == 18 || key == 5 || key == 11) && selectedItem > -1)
							{
								itemChosen = true;
								menuReady = false;
								menuInputState = 1;

								playSoundLooped(8);

								// Item 233 starts mode 1 on difficulty 1 through the game load
								// list, then play (16). A positive startLevel replaces level 0.
								if ((menuItems[selectedItem] & 0xfffffff) == 233)
								{
									gameMode = 1;
									newGame = true;
									difficulty = 1;
									comboCount = 0;
									transitionType = 1;
									targetState = 16;
									currentLoadList = gameLoadList;
									selectedIndex = 0;

									if (startLevel > 0)
									{
										selectedIndex = startLevel;
									}
								}
								else if ((menuItems[selectedItem] & 0xfffffff) == 111)
								{
									// Item 111 continues in mode 2 with the difficulty and level
									// taken from TT_COMMON bytes 13 and 6, or 0 and 0 after a
									// reset. A positive startLevel takes over and clears
									// continueGame.
									gameMode = 2;
									transitionType = 1;
									targetState = 16;
									currentLoadList = gameLoadList;

									byte[] record;
									byte savedLevel;
									if ((record = loadRecord("TT_COMMON")) != null && record.length >= 15 && record[0] == 1)
									{
										difficulty = record[13];
										savedLevel = record[6];
									}
									else
									{
										resetRecords();
										difficulty = 0;
										savedLevel = 0;
									}

									selectedIndex = savedLevel;
									continueGame = true;
									savedSelections[2] = 0;

									if (startLevel > 0)
									{
										selectedIndex = startLevel;
										continueGame = false;
									}

									levelStarted = false;
								}
								else if ((menuItems[selectedItem] & 0xfffffff) == 76)
								{
									// Item 76 opens dialog 44 in debug mode and goes to state 23
									// otherwise. Item 63 goes to state 7 in mode 3. Items 77, 78
									// and 79 go to 27 without extra options, and 80 goes to 27
									// with them.
									if (debugMode)
									{
										transitionType = 2;
										showDialog(44, 0, false);
									}
									else
									{
										transitionType = 4;
										targetState = 23;
									}

									gameMode = 1;
									selectedIndex = 0;

									if (startLevel > 0)
									{
										selectedIndex = startLevel;
									}

									levelStarted = false;
								}
								else if ((menuItems[selectedItem] & 0xfffffff) == 63)
								{
									gameMode = 3;
									transitionType = 4;
									targetState = 7;
									savedSelections[3] = 0;
								}
								else if ((menuItems[selectedItem] & 0xfffffff) != 77 && (menuItems[selectedItem] & 0xfffffff) != 78
								    && (menuItems[selectedItem] & 0xfffffff) != 79)
								{
									if ((menuItems[selectedItem] & 0xfffffff) == 80)
									{
										extraOptions = true;
										transitionType = 4;
										targetState = 27;
									}
								}
								else
								{
									extraOptions = false;
									transitionType = 4;
									targetState = 27;
								}

								// A dialog change only sets phase 3. Any other change starts a
								// transition lasting 1000. An item that matches no branch still
								// starts a transition with the previous targetState.
								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}
							}
							else if (key == 13)
							{
								transitionType = 2;
								showDialog(41, 0, true);
							}
							else if (key == 6)
							{
								transitionType = 4;
								targetState = 24;
							}
							else if (key == 7)
							{
								transitionType = 4;
								targetState = 18;
							}
							else if (key == 9)
							{
								transitionType = 4;
								targetState = 9;
							}

							if (key == 6 || key == 7 || key == 9 || key == 13)
							{
								playSoundLooped(8);

								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}
							}
						}

						tickMenuTransition();

						needsRedraw = true;
					}

					if (message == 2)
					{
						if (needsRedraw || fullRedraw)
						{
							currentGraphics.setColor(0);

							fillMirroredRect(currentGraphics, 0, 0,
							    screenWidth,
							    screenHeight);
						}

						// forceRedraw is checked after the clear, so it makes this paint draw the
						// menu over the last frame without clearing first.
						if (forceRedraw)
						{
							needsRedraw = true;
							forceRedraw = false;
						}

						if ((needsRedraw || fullRedraw) && !dialogVisible)
						{
							drawMenuFrame();

							executeCommands(8);

							// Scroll arrows appear only on touch devices when the list is longer
							// than the visible part: element 2 when scrolled down, element 8 when
							// more items lie below.
							if (ImageDrawer.isTouchSupported() && visibleItems < itemCount)
							{
								if (scrollOffset > 0)
								{
									menuFrame.drawElement(currentGraphics, 2);
								}

								if (scrollOffset < itemCount - visibleItems)
								{
									menuFrame.drawElement(currentGraphics, 8);
								}
							}

							menuFrame.drawElement(currentGraphics, 0);
							menuFrame.drawElement(currentGraphics, 1);
							menuFrame.drawElement(currentGraphics, 3);
							menuFrame.drawElement(currentGraphics, 7);

							needsRedraw = false;
						}

						if (dialogVisible)
						{
							drawDialog();
						}
					}

					break;

				case 7:
					handleLoadingScreen(message);
					break;

				// The options menu (list 3). Item 102 opens dialog 105, the first item leads to
				// state 25, and key 19 returns to the main menu. A dialog result of 2 rebuilds the
				// panel.
				case 9:

					if (message == 0)
					{
						setMenu(3, optionsMenuItems, 9);

						if (!debugMode)
						{
							playSound(102, false);
						}

						setScreen(2, -1, false);

						buildMenuLayout(0, 8, 0, 3, 0, 3);

						resetSlotColors(8, 0);

						updateSprites();

						menuCursorX = 1;
						menuCursorY = 0;

						needsRedraw = true;

						menuInputState = 3;

						showPanel();

						menuInputState = 3;
					}

					if (message == 3)
					{
						// The selection is stored in slot 3, and the main menu clears that same
						// slot before it opens state 7.
						savedSelections[3] = selectedItem;
					}

					if (message == 1)
					{
						if (dialogClosed)
						{
							dialogClosed = false;

							menuCursorY = 0;

							menuCursorX = 1;

							if (dialogResult == 2)
							{
								buildMenuLayout(0, 8, 0, 3, 0, 3);

								resetSlotColors(8, 0);

								updateSprites();

								showPanel();

								menuInputState = 3;
							}
						}
						else
						{
							updateMenuCursor();

							int key = pollKey();

							if (menuReady && menuInputState != 2 && (key == 18 || key == 5 || key == 11))
							{
								itemChosen = true;

								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}

								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}

								menuReady = false;
								menuInputState = 1;

								if ((menuItems[selectedItem] & 0xfffffff) == 102)
								{
									transitionType = 2;
									showDialog(105, 0, false);
								}
								else if (selectedItem == 0)
								{
									transitionType = 4;
									targetState = 25;
									savedSelections[3] = 0;
								}

								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}

								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}

								playSoundLooped(8);
							}
							else if (menuReady && menuInputState != 2 && key == 19)
							{
								itemChosen = true;
								menuReady = false;
								menuInputState = 1;

								playSoundLooped(9);

								transitionType = 4;
								targetState = 6;

								// A positive startLevel is copied back into selectedIndex when
								// leaving for the main menu.
								if (startLevel > 0)
								{
									selectedIndex = startLevel;
								}

								if (transitionType == 2)
								{
									transitionPhase = 3;
								}
								else
								{
									startTransition();
									transitionPhase = 2;
									transitionTime = 1000;
								}
							}
						}

						tickMenuTransition();

						advanceTransition(true);
					}

					if (message == 2 && !dialogVisible)
					{
						drawMenuFrame();

						executeCommands(8);

						sprites[76].setStyle(0);

						sprites[76].drawString(currentGraphics, texts[83], Display2.CENTER_X, 25, 3);

						needsRedraw = false;
					}

					break;

				case 11:
					stepPlay(message);
					break;

				// The pause menu. Music stops unless the menu was opened from state 15. Key 19 or
				// item 112 resumes: state 17 or 22 when pause came from there or returnState holds
				// it, otherwise play (16). Music restarts when sound is on and not stopped.
				case 12:

					if (message == 0)
					{
						setMenu(4, pauseMenuItems, 9);

						setScreen(-1, -1, false);

						menuCursorX = 1;
						menuCursorY = 0;

						needsRedraw = true;

						buildMenuLayout(4, 2, 0, 3, 0, 3);

						resetSlotColors(2, 0);

						updateSprites();

						showPanel();

						menuInputState = 3;

						menuReady = false;

						if (previousState != 15)
						{
							stopMusic();
						}
					}

					if (message == 3)
					{
						savedSelections[4] = selectedItem;
					}

					if (message == 1)
					{
						updateMenuCursor();

						int key;
						if ((key = pollKey()) != 18 && key != 5 && key != 11)
						{
							if (key == 19)
							{
								playSoundLooped(9);

								transitionType = 4;

								if (previousState != 17 && returnState != 17)
								{
									if (previousState != 22 && returnState != 22)
									{
										targetState = 16;
									}
									else
									{
										targetState = 22;

										if (soundEnabled && !musicStopped)
										{
											updateMusic();
										}

										returnState = -1;
									}
								}
								else
								{
									targetState = 17;

									if (soundEnabled && !musicStopped)
									{
										updateMusic();
									}

									returnState = -1;
								}
							}
						}
						else
						{
							menuReady = false;
							menuInputState = 1;

							if ((menuItems[selectedItem] & 0xfffffff) == 112)
							{
								transitionType = 4;

								if (previousState != 17 && returnState != 17)
								{
									if (previousState != 22 && returnState != 22)
									{
										targetState = 16;
									}
									else
									{
										targetState = 22;

										if (soundEnabled && !musicStopped)
										{
											updateMusic();
										}

										returnState = -1;
									}
								}
								else
								{
									targetState = 17;

									if (soundEnabled && !musicStopped)
									{
										updateMusic();
									}

									returnState = -1;
								}
							}
							else if ((menuItems[selectedItem] & 0xfffffff) == 31)
							{
								// Items 31 and 84 open states 15 and 24. When pause came from 17
								// or 22, that state is kept in returnState so a later resume goes
								// back to it.
								if (previousState == 17 || previousState == 22)
								{
									returnState = previousState;
								}

								transitionType = 4;
								targetState = 15;
							}
							else if ((menuItems[selectedItem] & 0xfffffff) == 84)
							{
								if (previousState == 17 || previousState == 22)
								{
									returnState = previousState;
								}

								transitionType = 4;
								targetState = 24;
							}
							else if ((menuItems[selectedItem] & 0xfffffff) == 88)
							{
								// Items 88, 62 and 113 open dialogs 41, 114 and 239.
								transitionType = 2;
								showDialog(41, 0, false);
							}
							else if ((menuItems[selectedItem] & 0xfffffff) == 62)
							{
								transitionType = 2;
								showDialog(114, 0, false);
							}
							else if ((menuItems[selectedItem] & 0xfffffff) == 113)
							{
								transitionType = 2;
								showDialog(239, 0, false);
							}

							if (transitionType == 2)
							{
								transitionPhase = 3;
							}
							else
							{
								startTransition();
								transitionPhase = 2;
								transitionTime = 1000;
							}

							playSoundLooped(8);
						}

						tickMenuTransition();

						needsRedraw = true;

						Actor.update(0);
					}

					if (message == 2)
					{
						if (needsRedraw || fullRedraw || redrawMode == 1)
						{
							// When play (16) is about to take over, this paint draws nothing and
							// just clears needsRedraw.
							if (stateChangePending && nextState == 16)
							{
								needsRedraw = false;
								break;
							}

							drawMenuScreen();

							if (!dialogVisible)
							{
								sprites[76].setStyle(0);

								sprites[76].drawString(currentGraphics, texts[109], Display2.CENTER_X, 25, 3);

								executeCommands(2);

								if (scrollOffset > 0)
								{
									menuFrame.drawElement(currentGraphics, 2);
								}

								if (scrollOffset < itemCount - visibleItems)
								{
									menuFrame.drawElement(currentGraphics, 8);
								}
							}

							needsRedraw = false;
						}

						if (dialogVisible && needsRedraw)
						{
							drawDialog();

							needsRedraw = false;
						}
					}

					break;

				// States 13, 15, 18, 20, 22 to 27, 3, 7 and 11 hand the message to their own
				// methods.
				case 13:
					handleHelpScreen(message);
					break;

				case 14:

					// The confirmation menu (list 5) starts on the second item. Item 6 exits the
					// application; item 7 or key 19 returns to pause.
					if (message == 0)
					{
						setMenu(5, confirmMenuItems, 9);

						setScreen(2, 0, false);

						menuCursorX = 1;
						menuCursorY = 0;

						needsRedraw = true;

						selectedItem = 1;
					}

					if (message == 3)
					{
						savedSelections[5] = selectedItem;
					}

					if (message == 1)
					{
						updateConfirmMenu();

						int key;
						if ((key = pollKey()) != 18 && key != 5 && key != 11)
						{
							if (key == 19)
							{
								playSoundLooped(9);

								transitionType = 4;
								targetState = 12;
							}
						}
						else
						{
							playSoundLooped(8);

							if ((menuItems[selectedItem] & 0xfffffff) == 6)
							{
								exitApplication(true);
							}
							else if ((menuItems[selectedItem] & 0xfffffff) == 7)
							{
								playSoundLooped(9);

								transitionType = 4;
								targetState = 12;
							}
						}

						advanceTransition(true);

						Actor.update(0);
					}

					if (message == 2 && (needsRedraw || fullRedraw))
					{
						drawMenuScreen();

						if (!dialogVisible)
						{
							sprites[76].drawString(currentGraphics, texts[239], 20, Input.TITLE_Y + 2 + 10, 6);

							drawList(Input.LIST_Y + (Input.LIST_HEIGHT >> 1));

							setClipMirrored(currentGraphics,
							    0,
							    0,
							    screenWidth,
							    screenHeight);
						}

						needsRedraw = false;
					}

					break;

				case 15:
					handleLevelSelect(message);
					break;

				// The play screen. Entry resets the score and combo when coming from loading.
				// Music is refreshed unless play is resumed from 12 or 17 with music stopped, or
				// transitionPage is 1, which is then reset to -1.
				case 16:

					if (message == 0)
					{
						setScreen(-1, -2, false);

						currentLoadList = null;

						if (previousState == 4)
						{
							currentScore = 0;
							comboCount = 0;
						}

						menuReady = true;

						menuInputState = 0;

						if (previousState != 12 && previousState != 17 || !musicStopped)
						{
							if (transitionPage != 1)
							{
								updateMusic();
							}

							if (transitionPage == 1)
							{
								transitionPage = -1;
							}
						}
					}

					if (message == 1)
					{
						updateGame();

						int key = pollKey();

						// Key 18, or fullRedraw while pauseHandled is false, opens pause. Setting
						// pauseHandled keeps this from firing again until message 4 clears it.
						if (key == 18 || fullRedraw && !pauseHandled)
						{
							playSoundLooped(9);

							pauseHandled = true;

							changeState(12);
						}
					}

					if (message == 2)
					{
						drawHud();
					}

					if (message == 4)
					{
						pauseHandled = false;
					}

					if (message == 5)
					{
						pauseHandled = true;
					}

					break;

				// The dialogue screen. Entry jumps straight to the end and state 19 when the
				// current actor's state is 458752. Holding key 11 or 5 pages through the lines,
				// key 19 skips a skippable dialogue, and reaching dialogEnd returns to play.
				case 17:

					if (message == 0)
					{
						if (Actor.current.state == 458752)
						{
							dialogIndex = dialogEnd;

							changeState(19);
							break;
						}

						// Skippable dialogues use screen mode 5, and the others use -1.
						if (skippableDialog)
						{
							setScreen(5, -1, false);
						}
						else
						{
							setScreen(-1, -1, false);
						}

						needsRedraw = true;

						Actor.idleTime = 0;

						playSoundLooped(9);
					}

					if (message == 3)
					{
						dialogDelay = 0;

						playSoundLooped(9);
					}

					if (message == 4)
					{
						dialogDelay = 10;
					}

					if (message == 5)
					{
						dialogDelay = 10;
					}

					if (message == 1)
					{
						int key = pollKey();

						if (key == 18 || fullRedraw && !pauseHandled)
						{
							playSoundLooped(9);

							pauseHandled = true;

							changeState(12);
						}

						if (isActionHeld(11) || isActionHeld(5))
						{
							playSoundLooped(7);

							Sprite font = sprites[75];

							String line = dialogLines[dialogIndex];
							int type = dialogFlags[dialogIndex];

							// Types 4 and up wrap at 220, and the others at 225. Paint wraps the
							// same way, so both see the same layout.
							int wrapWidth = 225;
							if (type >= 4)
							{
								wrapWidth = 220;
							}

							short[] layout = font.wrapText(line, wrapWidth, false);
							short lineCount = layout[0];

							/* Each line takes three entries in the layout; three lines show at once */
							int target;
							if (lineCount > dialogPositions[0] + 3)
							{
								target = layout[(dialogPositions[0] + 3 - 1) * 3 + 1];
							}
							else
							{
								target = layout[(lineCount - 1) * 3 + 1];
							}

							// While more than three lines remain, a press on a fully revealed page
							// moves to the next three lines, and otherwise finishes revealing the
							// page. On the last page a fully revealed press moves on to the next
							// entry.
							if (dialogPositions[0] < lineCount - 3)
							{
								if (dialogOffsets[0] >= target)
								{
									dialogPositions[0] = dialogPositions[0] + 3;
									dialogOffsets[0] = 0;
								}
								else
								{
									dialogOffsets[0] = target;
								}
							}
							else if (dialogOffsets[0] >= target)
							{
								dialogIndex++;
								dialogPositions[0] = 0;
								dialogOffsets[0] = 0;
							}
							else
							{
								dialogOffsets[0] = target;
							}

							updateSlots2();
						}

						// Key 19 works only for skippable dialogues. It jumps to dialogEnd, sets
						// dialogSkipped and returns to play.
						if (isActionHeld(19) && skippableDialog)
						{
							playSoundLooped(8);

							dialogIndex = dialogEnd;

							if (skippableDialog)
							{
								dialogSkipped = true;
							}

							changeState(16);

							updateSlots2();
							break;
						}

						if (dialogIndex == dialogEnd)
						{
							changeState(16);
						}

						Actor.update(0);
					}

					if (message == 2)
					{
						// needsRedraw is forced true, so the HUD and the text are drawn on every
						// paint.
						needsRedraw = true;

						if (needsRedraw || fullRedraw)
						{
							drawHud();

							currentGraphics.setColor(16711937);

							if (dialogIndex != dialogEnd)
							{
								Graphics graphics = currentGraphics;
								Sprite font = sprites[75];
								String line;

								if ((line = dialogLines[dialogIndex]) != null)
								{
									int type = dialogFlags[dialogIndex];

									// The level name is drawn when the type crosses between below
									// 2 and 2 or more from the previous line, and only for types
									// below 4.
									if (dialogIndex > 0 && (type < 2 && dialogFlags[dialogIndex - 1] >= 2 || type >= 2 && dialogFlags[dialogIndex - 1] < 2)
									    && type < 4)
									{
										drawLevelName();
									}

									int wrapWidth = 225;
									if (type >= 4)
									{
										wrapWidth = 220;
									}

									short[] layout = font.wrapText(line, wrapWidth, false);
									short lineCount = layout[0];
									short target;

									if (lineCount > dialogPositions[0] + 3)
									{
										target = layout[(dialogPositions[0] + 3 - 1) * 3 + 1];
									}
									else
									{
										target = layout[(lineCount - 1) * 3 + 1];
									}

									// The reveal grows by one per paint up to the page target, so
									// text appears gradually unless a key press completes it.
									if (dialogOffsets[0] < target)
									{
										dialogOffsets[0]++;
									}

									int speaker = dialogSpeakers[dialogIndex];
									int portraitX = 0;
									int textX;

									// Types 4 and 5 centre the text with no portrait offset. The
									// other types put the text at x 90 and the portrait at x 65.
									if (type != 4 && type != 5)
									{
										textX = 90;
										portraitX = 65;
									}
									else
									{
										textX = Display2.SCREEN_WIDTH >> 1;
									}

									int textY;
									int portraitY;

									if (type >= 2 && type != 4)
									{
										textY = 25;
										if (type == 5)
										{
											textY = 30;
										}

										portraitY = 78;

										sprites[16].drawAnimationFrame(currentGraphics, 37, 0, 0, 17, 0, 0, 0);
									}
									else
									{
										textY = 25;
										if (type == 4)
										{
											textY = 30;
										}

										portraitY = 88;

										sprites[16].drawAnimationFrame(currentGraphics, 37, 0, 0, 17, 0, 0, 0);
									}

									if (currentState == 17 && tickCount % 20 < 10)
									{
										sprites[76].drawString(currentGraphics, texts[223], screenWidth >> 1, 210, 3);
									}

									// Speaker 6 is centred on the screen. Types below 4 are
									// left-aligned at textX, and the rest are centred 70 pixels to
									// the right of textX.
									if (speaker == 6)
									{
										font.drawWrappedText(graphics, line, layout, screenWidth >> 1, textY + 20, dialogPositions[0], 3, 3, dialogOffsets[0]);
									}
									else if (type < 4)
									{
										font.drawWrappedText(graphics, line, layout, textX, textY, dialogPositions[0], 3, 20, dialogOffsets[0]);
									}
									else
									{
										font.drawWrappedText(graphics, line, layout, textX + 70, textY + 20, dialogPositions[0], 3, 3, dialogOffsets[0]);
									}

									font.endBatch();

									font.resetClip();

									// The portrait frame is tickCount modulo the speaker's frame
									// count, so it loops one frame per tick.
									if (type < 4)
									{
										sprites[15].drawAnimationFrame(currentGraphics,
										    speaker,
										    tickCount % sprites[15].frameCount(speaker),
										    portraitX,
										    portraitY,
										    0,
										    0,
										    0);
									}
								}
							}
						}
					}

					if (message == 4)
					{
						pauseHandled = false;
					}

					if (message == 5)
					{
						pauseHandled = true;
					}

					break;

				case 18:
					stepAbout(message);
					break;

				case 19:

					// Update calls exitApplication(true) on every tick and then updateMusic.
					if (message == 0)
					{
						menuCursorX = 0;

						playSoundEx(-1, false);
					}

					if (message == 1)
					{
						exitApplication(true);

						updateMusic();
					}

					if (message == 2 && (needsRedraw || fullRedraw))
					{
						Actor.update(0);
					}

					if (message == 4)
					{
						pauseHandled = false;
					}

					if (message == 5)
					{
						pauseHandled = true;
					}

					break;

				case 20:
					stepResults(message);
					break;

				case 21:

					// Shows text 344 with the MIDlet-Version property, centred on the screen. Key
					// 18 returns to state 18.
					if (message == 0)
					{
						setScreen(-1, 1, false);

						version = texts[344];

						version = formatString(version,
						    new String[]
						    {midlet.getAppProperty("MIDlet-Version")});

						titleLayout = sprites[75].wrapText(version, (screenWidth - 10),
						    false);
					}

					if (message == 1 && pollAction() == 18)
					{
						playSoundLooped(8);

						changeState(18);
					}

					if (message == 2)
					{
						currentGraphics.setColor(0);

						fillMirroredRect(currentGraphics, 0, 0,
						    screenWidth,
						    screenHeight);

						sprites[75].setStyle(0);

						sprites[75].drawWrappedText(currentGraphics,
						    version,
						    titleLayout,
						    screenWidth >> 1,
						    screenHeight >> 1,
						    0,
						    999,
						    3,
						    -1);
					}

					if (message == 4)
					{
						pauseHandled = false;
					}

					if (message == 5)
					{
						pauseHandled = true;
					}

					break;

				case 22:
					advanceState(message);
					break;

				case 23:
					handleMainMenu(message);
					break;

				case 24:
					handleOptionsScreen(message);
					break;

				case 25:
					stepOptions(message);
					break;

				case 26:
					handleMessageScreen(message);
					break;

				case 27:
					handleDialogScreen(message);
					break;

				default:

					new StringBuffer().append("State [").append(currentState).append(
					    "] is undefined. Message sent was: ").append(message);
					break;
			}

			/* Restart pending sound or music once the canvas is shown again */
			if (message == 4 && (pendingSound >= 0 || musicResumeRequested))
			{
				// Nothing restarts in states 12, 15 or 24, except state 24 when it was entered
				// from the main menu. A pending track plays directly; otherwise musicTrack resumes
				// at musicPosition, using two of its three table entries. For example, track 2
				// reads tracks[6] and tracks[7].
				if (currentState != 12 && currentState != 24 && currentState != 15 || currentState == 24 && previousState == 6)
				{
					if (pendingMusic >= 0)
					{
						playSoundEx(pendingMusic, true);
					}
					else
					{
						try
						{
							if (soundEnabled)
							{
								Animator.playMusic(0, MusicTable.tracks[musicTrack * 3], musicPosition, 100, MusicTable.tracks[musicTrack * 3 + 1]);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				// Both requests are cleared whether or not music restarted, so each request is
				// tried once per message 4.
				musicResumeRequested = false;
				pendingSound = -1;
			}
		}
		catch (Exception e)
		{
			// The state and message are put into text when an exception is caught, before its
			// stack trace is printed.
			new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
			    .append(currentState).append("]");
			e.printStackTrace();
		}
	}
}
