/*
 * Keeps all game state in static fields and drives widget setup, part loading, scrolling menu
 * lists, screen transitions, message pages and saved records from them. Script bytes are scanned
 * into per-row marks in widgetRowMarks, which then decide which of the first 74 widgets are configured
 * or hidden. partFlags request loading or unloading of Actor2 parts, one part per processPartRequests
 * step. Menus keep string ids plus flag bits in hudValues; key input moves selectedIndex through
 * them and drawList paints them with widgets[76]. Progress is written as the TT_COMMON and
 * TT_SCORE records.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all screens share one copy of this state; canvasGraphics must
 * be assigned before any drawing method runs.
 */
public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {

	// ########## FIELDS ##########

	public static int score;
	public static int currentState;
	private static boolean paused;
	private static int startTick;
	private static int lastTick;
	private static boolean dirty;
	private static boolean gameStarted;
	private static int[] dataBuffer;
	/**
	 * Indexed by currentStage; in initRowMarks, values 2, 3 and 5 mark extra widget rows and clear
	 * row 0.
	 */
	static int[] difficultyTable;
	private static byte[] commonStoreBuffer;
	private static int[] activeOrder;
	private static int lastSoundIndex;
	private static int marqueeX;
	private static boolean inputLocked;
	private static boolean dialogOpen;
	private static boolean stepRepeats;
	private static boolean requestsDone;
	static int cursorY;
	/**
	 * 86 entries; findNextMarked tests bits 0 and 1, countMarked only bit 0.
	 */
	private static byte[] cellFlags;
	/**
	 * One mark per widget row, 74 rows, filled by initRowMarks and read by applyRowDefaults.
	 */
	private static int[] widgetRowMarks;
	/**
	 * 45 entries; bits 0 or 2 ask for a part to be loaded, bits 1 or 3 ask for it to be unloaded.
	 */
	private static byte[] partFlags;
	private static int[] menuCursors;
	private static int[] menuLayout;
	private static int[] menuColors;
	private static int[] listEntries;
	private static int[] currentList;
	/**
	 * Menu entries: the low 28 bits are a string id, bit 31 marks an entry disabled, bit 30 draws
	 * an icon and bit 29 selects palette 5.
	 */
	public static int[] hudValues;
	public static int selectedIndex;
	public static int listWindowStart;
	private static int columns;
	private static int listWindowSize;
	private static int nextMode;
	private static int marqueeFlag;
	public static boolean musicOn;
	private static boolean closeRequested;
	private static int titleMode;
	private static int lastSceneState;
	private static String lastPath;
	public static int frameCounter;
	private static boolean titleFlag;
	private static int titleWidth;
	public static String[] strings;
	private static int clipY;
	private static int clipX;
	private static int clipHeight;
	private static int clipWidth;
	public static byte[] saveBuffer;
	private static int bufferPos;
	public static int[] colorTable;
	private static int difficulty2;
	public static int difficulty;
	public static boolean hasGameData;
	private static byte[] musicData;
	public static boolean debugMode;
	static Sprite[] layerSprites;
	private static Actor2 cursorMenuB;
	private static int animState;
	private static boolean inMenu;
	private static boolean actionTriggered;
	private static boolean[] buttonStates;
	private static boolean flagH;
	private static boolean flagJ;
	private static boolean flagK;
	private static byte[] soundUnloaded;
	public static int listStart;
	public static boolean debugMode2;
	public static boolean invertX;
	private static byte[] scriptBytes;
	private static byte[][][] levelData;
	public static int cameraY;
	private static int exitCode;
	private static Image[] images;
	public static Sprite[] widgets;
	private static String versionText;
	/**
	 * Sign gives the slide direction used by advanceTransition; menuCursorY holds the offset, kept
	 * between 0 and 300.
	 */
	private static int menuCursorX;
	private static int menuCursorY;
	private static boolean needsRedraw;
	private static boolean iconDrawn;
	public static int currentStage;
	public static Graphics canvasGraphics = null;
	static int lastBlock;
	static int screenWidth = 400;
	static int screenHeight = 240;
	static int animTick;

	// ########## METHODS ##########

	private static int findNextMarked(int startIndex) {
		for (int i = startIndex; i < 86; i++)
			if ((cellFlags[i] & 3) != 0)
				return i;
		return -1;
	}

	/**
	 * Entries with only bit 1 set are found by findNextMarked but are not counted here.
	 */
	private static int countMarked() {
		int count = 0;

		for (int i = 0; i < 86; i++)
			if ((cellFlags[i] & 1) != 0)
				count++;

		return count;
	}

	/**
	 * Bit i of the result is set when the widget has glyph i; for example, glyphs 0 and 3 give 9,
	 * and a missing widget gives 0.
	 */
	private static int buildGlyphMask(int index) {
		if (widgets[index] == null)
			return 0;

		int mask = 0;

		for (int i = 0; i < 16; i++)
			if (widgets[index].hasGlyph(i)) {
				mask |= 1 << i;
			} else if ((cellFlags[index] & 0x20) != 0) {
			}

		return mask;
	}

	/**
	 * Rows still unmarked after the scan and forced rows are hidden through configureWidget;
	 * afterwards, marks on rows that own a widget are cleared, so only marked rows without a
	 * widget stay at 1.
	 */
	private static void initRowMarks() {
		for (int i = 0; i < 74; i++)
			widgetRowMarks[i] = 0;

		int scriptPos = 0;

		// Each script record: command byte, three shorts, argument count, then the arguments
		while (scriptPos < scriptBytes.length) {
			int cmd = scriptBytes[scriptPos++] & 0xFF;

			// Skips the three shorts that follow the command byte.
			scriptPos += 2;
			scriptPos += 2;
			scriptPos += 2;
			int argCount = scriptBytes[scriptPos++] & 0xFF;
			// Stays -1 unless the command carries a fourth argument, so records that are too short
			// mark nothing through the maps.
			short fourthArg = -1;

			// Positions start at 3 and each argument is two bytes, so j == 6 reads the fourth
			// argument; a record with count 5 reads it and still skips all ten argument bytes.
			for (int j = 3; j < argCount + 3; j++) {

				if (cmd == 26 && j == 6)
					fourthArg = readShort(scriptBytes, scriptPos);

				if (cmd == 57 && j == 6)
					fourthArg = readShort(scriptBytes, scriptPos);

				scriptPos += 2;
			}

			if (cmd == 26 && fourthArg >= 0)
				widgetRowMarks[Actor.typeWidgetMap[fourthArg]] = 1;

			else if (cmd == 57 && fourthArg >= 0)
				widgetRowMarks[Actor.subtypeWidgetMap[fourthArg]] = 1;

			else if (cmd == 37) {
				// Command 37 marks row 35 as well as its own mapped row.
				widgetRowMarks[35] = 1;
				widgetRowMarks[KeyMap.commandWidgetMap[cmd]] = 1;
			} else if (cmd < KeyMap.commandWidgetMap.length && KeyMap.commandWidgetMap[cmd] != -1)
				widgetRowMarks[KeyMap.commandWidgetMap[cmd]] = 1;
		}

		// These rows are marked on every stage, whatever the script contains.
		widgetRowMarks[66] = 1;
		widgetRowMarks[9] = 1;
		widgetRowMarks[28] = 1;

		// Row 30 is marked only when the script already marked row 8.
		if (widgetRowMarks[8] == 1)
			widgetRowMarks[30] = 1;
		widgetRowMarks[14] = 1;
		widgetRowMarks[15] = 1;
		widgetRowMarks[16] = 1;
		widgetRowMarks[45] = 1;

		widgetRowMarks[21] = 1;
		// Row 21 was just set, so row 20 is always marked too.
		widgetRowMarks[20] = widgetRowMarks[21];

		widgetRowMarks[36] = 1;
		// The stage's table value swaps row 0 for stage-specific rows; value 3 is tested
		// separately, but one value can match only one branch.
		if (difficultyTable[currentStage] == 2) {
			widgetRowMarks[23] = 1;
			widgetRowMarks[0] = 0;
		} else if (difficultyTable[currentStage] == 5) {
			widgetRowMarks[43] = 1;
			widgetRowMarks[0] = 0;
			widgetRowMarks[51] = 1;
		}

		if (difficultyTable[currentStage] == 3) {
			widgetRowMarks[52] = 1;
			widgetRowMarks[0] = 0;
			widgetRowMarks[18] = 1;
		}

		for (int i = 0; i < 74; i++)
			if (widgetRowMarks[i] == 0 && widgets[i] != null)
				configureWidget(i, 65535, 1, 0);

		// Hidden-row changes are applied before the marks are cleared below.
		applyWidgetChanges();

		for (int i = 0; i < 74; i++)
			if (widgetRowMarks[i] == 1 && widgets[i] != null)
				widgetRowMarks[i] = 0;
	}

	/**
	 * Configures each marked row with per-row arguments: rows 0 and 61 use 3, 0, 24; rows 8 and 52
	 * use 1, 0, 8; row 55 uses 1, 0, 0; every other row uses 1, 0, 24.
	 */
	private static void applyRowDefaults() {
		for (int i = 0; i < 74; i++) {
			if (widgetRowMarks[i] != 0) {
				switch (i) {

				case 0:
					configureWidget(i, 3, 0, 24);
					break;

				case 8:
				case 52:
					configureWidget(i, 1, 0, 8);
					break;

				case 30:
					configureWidget(i, 1, 0, 24);
					break;

				case 61:
					configureWidget(i, 3, 0, 24);
					break;

				case 55:
					configureWidget(i, 1, 0, 0);
					break;

				default:
					configureWidget(i, 1, 0, 24);
					break;
				}
			}
		}

	}

	/**
	 * Runs checkPartState on flagged parts in index order and stops at the first false result.
	 * next then already points to the flagged part after that one, so true means more flagged
	 * parts remain for a later call. For example, with parts 0 and 1 flagged and part 0 just
	 * loaded, next is 1 and entry 32 of "/2" is reloaded.
	 */
	private static boolean processPartRequests() {
		int next = findNextPart(0);
		boolean done = next == -1;

		// Process flagged parts until one fails or none are left
		while (!done) {
			boolean ok = checkPartState(next);

			next = findNextPart(next + 1);
			done = !ok || next == -1;
		}

		if (next == 1) {
			openResource("/2");

			byte data[] = readEntry(32);

			try {
				Actor2.loadParts(data, 1, 44, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			closeResource();
		}
		if (next >= 0)

			return true;

		return false;
	}

	/**
	 * Returns true when the part needs no work, so the caller continues. A load returns false, so
	 * only one part is loaded per processPartRequests call. An unload returns true. Exceptions are
	 * swallowed, and a failed load leaves bit 0 set.
	 */
	private static boolean checkPartState(int index) {
		boolean result = false;

		if (partFlags[index] == 0)
			return true;

		if ((partFlags[index] & 5) != 0)

		{
			if (Actor2.isPartLoaded(index))
				return true;

			try {
				Actor2.loadPart("/2", index, true);
				// Clears only the load request bit; bit 2 is left as it is.
				partFlags[index] &= ~1;
			} catch (Exception e) {
			}

			result = false;
		}

		else if ((partFlags[index] & 0xa) != 0) {
			if (!Actor2.isPartLoaded(index))
				return true;

			try {
				Actor2.unloadPart(index);
			} catch (Exception e) {
			}

			result = true;
		}
		return result;
	}

	private static int findNextPart(int startIndex) {
		for (int i = startIndex; i < 45; i++)
			if (partFlags[i] != 0)
				return i;
		return -1;
	}

	/**
	 * Counts only bit 0, which checkPartState clears after a successful load, so this is the
	 * number of pending loads.
	 */
	private static int countPartFlags() {
		int count = 0;

		for (int i = 0; i < 45; i++)
			if ((partFlags[i] & 1) != 0)
				count++;

		return count;
	}

	/**
	 * hudValues must hold at least values.length entries. The window shows nine rows from the top,
	 * and -1 means nothing is selected yet.
	 */
	private static void setList(int start, int[] values, int unused) {
		currentList = values;
		columns = values.length;

		for (int i = 0; i < columns; i++)
			hudValues[i] = values[i];

		int rows = 9;

		listStart = start;
		listWindowStart = 0;
		listWindowSize = rows;
		selectedIndex = -1;
	}

	/**
	 * Every entry equal to value gets the disabled bit. With remove set, entries from the first
	 * match onward shift down by one. Example: [5, 7, 9] with value 7 becomes [5, 9], and columns
	 * drops to 2.
	 */
	private static void removeListItem(int value, boolean remove) {
		int found = 0;

		for (int i = 0; i < columns; i++) {
			if (hudValues[i] == value) {

				// High bit marks the entry as disabled
				hudValues[i] |= 0x80000000;
				if (remove)
					found = 1;
			}

			if (found != 0)
				hudValues[i] = hudValues[i + 1];
		}

		if (found != 0) {
			columns--;

			// Keeps the selection inside the shortened list and scrolls the window so the selected
			// row stays visible.
			if (selectedIndex >= columns)
				selectedIndex = 0;

			if (selectedIndex > listWindowSize - 1)
				listWindowStart = selectedIndex - (listWindowSize - 1);
		}

	}

	/**
	 * Only the first matching entry is replaced; its flag bits are replaced too.
	 */
	private static void replaceListItem(int oldValue, int newValue) {
		for (int i = 0; i < columns; i++) {
			if (hudValues[i] != oldValue)
				continue;
			hudValues[i] = newValue;
			return;
		}

	}

	/**
	 * Keys 1 and 8 move up and keys 2 and 14 move down, only while inMenu is set and animState is
	 * not 2.
	 */
	private static void moveListSelection() {
		int key;

		if ((key = readTypedKey()) == 1 || key == 8)
			if (inMenu && animState != 2) {
				playSound(0, 7, false);
				if (cursorMenuB != null)
					cursorMenuB.setAnimation(5, 1);

				// Skip disabled entries
				do {
					if (--selectedIndex < listWindowStart)
						listWindowStart--;

					if (selectedIndex < 0) {
						selectedIndex = columns - 1;
						// Wrapping from the top jumps to the last entry and shows the last full
						// page; for example, 12 entries with a 9-row window give selectedIndex 11
						// and listWindowStart 3.
						listWindowStart = 0 > columns - listWindowSize ? 0 : columns - listWindowSize;
					}
				} while ((hudValues[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);

				needsRedraw = true;
			}

		if (key == 2 || key == 14)
			if (inMenu && animState != 2) {
				playSound(0, 7, false);
				if (cursorMenuB != null)
					cursorMenuB.setAnimation(7, 1);

				do {
					// Scrolls the window once the selection passes its bottom row.
					if (++selectedIndex > listWindowStart + listWindowSize - 1)
						listWindowStart++;

					if (selectedIndex == columns) {
						selectedIndex = 0;
						listWindowStart = 0;
					}
				} while ((hudValues[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);

				needsRedraw = true;
			}

	}

	/**
	 * Called once per frame; moves menuCursorY by animTick toward 300 or 0 and returns true on the
	 * call that reaches the end. A pending nextMode with an idle slide starts the inward slide.
	 * When it reaches 0, the pending action runs: modes 4 and 1 change state, while 2 and 3 set
	 * musicOn and slide back out.
	 */
	private static boolean advanceTransition(boolean unused) {
		if (nextMode != 0 && menuCursorX == 0)
			menuCursorX = -1;

		if (menuCursorX > 0) {
			menuCursorY += animTick;
			needsRedraw = true;
			if (menuCursorY > 300) {
				menuCursorY = 300;
				menuCursorX = 0;

				return true;
			}
		} else if (menuCursorX < 0) {
			menuCursorY -= animTick;
			needsRedraw = true;
			if (menuCursorY <= 0) {
				menuCursorY = 0;
				menuCursorX = 0;
				if (nextMode == 4)
					setState(lastSoundIndex);
				else if (nextMode == 1)
					setState(4);
				else if (nextMode == 2) {
					musicOn = true;
					menuCursorX = 1;
				} else if (nextMode == 3) {
					musicOn = false;
					menuCursorX = 1;
				}
				nextMode = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * Performs the same actions as advanceTransition, but at once and without sliding. Modes 1 and
	 * 4 run only when soundIndex is not negative, so mode 1 with -1 does nothing. nextMode is
	 * always cleared, so advanceTransition will not repeat the action. Returns true only when the
	 * state changed.
	 */
	private static boolean startTransition(int mode, int soundIndex, int[] values) {
		boolean result = false;

		activeOrder = values;
		lastSoundIndex = soundIndex;
		nextMode = mode;

		if (mode != 0 && lastSoundIndex >= 0 || nextMode == 2 || nextMode == 3) {

			if (mode == 4) {
				setState(lastSoundIndex);
				lastSoundIndex = -1;
				result = true;
			} else if (mode == 1) {
				setState(4);
				result = true;
			} else if (nextMode == 2) {
				musicOn = true;
				menuCursorX = 1;
			} else if (nextMode == 3) {
				musicOn = false;
				menuCursorX = 1;
			}
		}

		nextMode = 0;
		return result;
	}

	private static void drawList(int baseY) {
		// Centers the visible rows on baseY: with nine rows 30 apart, the first row is at baseY -
		// 120 and the last at baseY + 120.
		int y = baseY - ((columns < listWindowSize ? columns : listWindowSize) - 1) * 15;

		if (currentState != 13) {
			canvasGraphics.setColor(0xFFFFFF);
			drawScrollArrow(70, y - 16, 0, 5);
		}

		cursorMenuB.setAnimation(0, 1);
		// Moves the marquee two pixels per drawn frame, whether or not a marquee is shown.
		marqueeX -= 2;
		marqueeFlag = 0;

		for (int n = 0; n < (columns < listWindowSize ? columns : listWindowSize); n++) {
			int index;

			if ((index = (listWindowStart + n) % columns) < 0) {
				y = y + 30;
				continue;
			}

			String text;

			if (currentList != null) {
				// Low 28 bits hold the string id
				int value = hudValues[index] & 0xFFFFFFF;
				// The modulo keeps the id inside the first 1024 strings; without a list, rows read
				// as strings[0] followed by a 1-based number.
				text = strings[value % 1024];
			} else
				text = new StringBuffer().append(strings[0]).append(" ").append(index + 1).toString();

			widgets[76].measure(text.toUpperCase(), null);

			int lineWidth = Sprite.measuredHeight;

			// Palette priority: disabled rows use 4; the selected row uses 3 and others 0, and
			// either switches to 5 when bit 29 is set.
			if ((hudValues[index] & 0x80000000) == Integer.MIN_VALUE) {
				widgets[76].setPalette(4);
			} else if (n + listWindowStart == selectedIndex) {
				widgets[76].setPalette(3);
				if ((hudValues[index] & 0x20000000) == 0x20000000)
					widgets[76].setPalette(5);

				int key;

				// The cursor animation follows the last key, and any other key places the cursor
				// at x 95 beside the selected row.
				if (((key = readTypedKey()) == 2 || key == 14) && inMenu)
					cursorMenuB.setAnimation(7, 1);
				else if ((key == 1 || key == 8) && inMenu)
					cursorMenuB.setAnimation(5, 1);
				else if (key != -1 && inMenu) {
					cursorMenuB.setAnimation(0, 1);
					Actor2 cursorMenu = cursorMenuB;
					int cursorY2 = y - (lineWidth >> 1) + 10;

					cursorMenu.x = 95;
					cursorMenu.y = cursorY2;
				}
			} else {
				widgets[76].setPalette(0);
				if ((hudValues[index] & 0x20000000) == 0x20000000)
					widgets[76].setPalette(5);

			}
			if ((hudValues[index] & 0x40000000) == 0x40000000)

				iconDrawn = ImageDrawer.drawImage(canvasGraphics, images[1], Input.rightEdge - 1, y + 2, 24);

			// States 12 to 15 draw left-aligned text with a marquee for wide selections; all other
			// states center each row.
			if (currentState == 12 || currentState == 13 || currentState == 14 || currentState == 15) {
				widgets[76].measure(text.toUpperCase(), null);
				// Selected entries too wide for the box scroll as a marquee
				if (n + listWindowStart == selectedIndex && Sprite.measuredWidth > 190) {
					marqueeFlag = 1;
					// Three copies spaced width + 130 apart keep text inside the 180-wide clip,
					// and marqueeX wraps once the middle copy passes the left limit.
					if (marqueeX < -Sprite.measuredWidth - 130)
						marqueeX = Sprite.measuredWidth + 130;

					setClip(canvasGraphics, 50, y - 10, 180, 60);

					widgets[76].drawString(canvasGraphics, text.toUpperCase(), marqueeX + Sprite.measuredWidth + 130, y, 6);
					widgets[76].drawString(canvasGraphics, text.toUpperCase(), marqueeX, y, 6);
					widgets[76].drawString(canvasGraphics, text.toUpperCase(), marqueeX - Sprite.measuredWidth - 130, y, 6);
					// Forces another repaint so the marquee keeps moving.
					needsRedraw = true;

				} else {
					setClip(canvasGraphics, 0, 0, screenWidth, screenHeight);

					if (currentState == 15)
						widgets[76].drawString(canvasGraphics, text.toUpperCase(), 70, y, 6);
					else
						widgets[76].drawString(canvasGraphics, text.toUpperCase(), 50, y, 6);
				}
			} else {
				setClip(canvasGraphics, 0, 0, screenWidth, screenHeight);
				widgets[76].drawString(canvasGraphics, text.toUpperCase(), screenWidth >> 1, y, 3);
			}
			y = y + 30;
		}

		// Undoes the last step so the lower arrow sits just below the last row.
		y -= 30;
		if (currentState != 13) {
			canvasGraphics.setColor(0xFFFFFF);
			drawScrollArrow(70, y + 16 - 3, 1, 5);
		}
	}

	/**
	 * Mode 0 shows plain wrapped text; the measured height of the wrapped text is kept in
	 * titleWidth.
	 */
	private static void setTitleText(String path) {
		titleMode = 0;
		lastSceneState = -1;

		lastPath = path;

		versionText = widgets[76].wrapText(lastPath, Display2.viewWidth - 40);
		widgets[76].measure(versionText, null);
		titleWidth = Sprite.measuredHeight;
		needsRedraw = true;
	}

	/**
	 * Mode 1 shows the string with id sceneState and resets frameCounter; the second argument is
	 * ignored.
	 */
	private static void setTitlePage(int sceneState, int unused, boolean flag) {
		titleMode = 1;
		titleFlag = flag;
		lastSceneState = sceneState;
		lastPath = strings[sceneState % 1024];
		frameCounter = 0;
		versionText = widgets[76].wrapText(lastPath, Display2.viewWidth - 40);
		widgets[76].measure(versionText, null);
		titleWidth = Sprite.measuredHeight;
		needsRedraw = true;
	}

	/**
	 * Key 18 confirms: lastSceneState, the id of the shown string, picks the action. Key 19
	 * cancels, but only in page mode. The page closes through nextMode 3. A mode 0 message closes
	 * only after more than 2 ticks since lastTick; scene 105 sets lastTick to startTick, so its
	 * new message stays open.
	 */
	private static void handleInput() {
		cursorMenuB.setAnimation(0, -1);

		int key = readTypedKey();

		needsRedraw = true;
		if (key == 18) {
			playSound(0, 8, false);
			if (lastSceneState == 114 && nextMode != 3) {
				activeOrder = dataBuffer;
				lastSoundIndex = 6;
				setState(4);
			}
			if (lastSceneState == 41)
				lastBlock = -1;
			if (lastSceneState == 239) {
				resetProgress(true);
				setState(16);
			}
			if (lastSceneState == 44) {
				resetScoreStore();
				setState(23);
			}
			if (lastSceneState == 105) {
				Actor2 cursorMenu = cursorMenuB;

				cursorMenu.x = 155;
				cursorMenu.y = 55;
				resetScoreStore();

				writeCommonRecord();
				setList(3, listEntries, 9);
				if (!debugMode)
					removeListItem(102, false);
				configureMenu(0, 8, 0, 3, 0, 3);
				selectMenu(8, 0);
				refreshMenu();
				setTitleText(strings[106]);
				musicOn = true;
				lastTick = startTick;
			}

			if (currentState == 9 && lastSceneState != 105)
				setState(9);

			if (titleMode != 0) {
				nextMode = 3;
				closeRequested = true;
				inMenu = true;
			}

			else if (startTick - lastTick > 2) {
				nextMode = 3;
				closeRequested = true;
				inMenu = true;
			}
		}

		if (key == 19 && titleMode != 0) {
			playSound(0, 9, false);
			if (lastSceneState == 105)
				setState(9);
			closeRequested = true;
			nextMode = 3;
			frameCounter = 2;
			inMenu = true;
		}

		animState = 3;
		// Advances any slide once per input call.
		advanceTransition(true);
		if (currentState == 9 || currentState == 6)
			needsRedraw = true;
		actionTriggered = false;
	}

	/**
	 * Mode 0 clears the screen, draws backdrop 11 under a translucent overlay, and centers the
	 * text. Mode 1 does the same but keeps the current picture in state 12, and draws frame 32 of
	 * layerSprites[1] behind the text.
	 */
	private static void paintCurrentView() {
		if (titleMode == 0) {
			canvasGraphics.setColor(0);
			fillRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
			drawBackdrop(11);
			Actor.fillTranslucentRect(0, 0, Display2.fullWidth, Display2.fullHeight, -1895825408);
			widgets[76].drawSubstring(canvasGraphics, versionText, screenWidth >> 1, screenHeight >> 1, 3, 0, versionText.length());
		} else if (titleMode == 1) {
			if (currentState != 12) {
				canvasGraphics.setColor(0);
				fillRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
				drawBackdrop(11);
				Actor.fillTranslucentRect(0, 0, Display2.fullWidth, Display2.fullHeight, -1895825408);
			}

			layerSprites[1].drawFrame(canvasGraphics, 32, Display2.fullWidth >> 1, Display2.fullHeight >> 1, 0, 0, 0);
			widgets[76].setPalette(0);
			widgets[76].drawSubstring(canvasGraphics, versionText, screenWidth >> 1, screenHeight >> 1, 3, 0, versionText.length());
			widgets[76].measure(strings[6], null);
		}
	}

	/**
	 * entryIndex is passed to seekEntry. The entry holds a string count, one end offset
	 * per string and a UTF-8 block ending at the last offset. For example, ends [3, 7] give bytes
	 * 0 to 2 and 3 to 6. If decoding fails, the strings not yet decoded stay null.
	 */
	private static String[] readStringTable(String name, int entryIndex) {
		openResource(name);
		seekEntry(entryIndex);
		beginEntry();

		int stringCount;

		if ((stringCount = readInt()) == 0) {
			closeResource();
			return null;
		}
		String[] result = new String[stringCount];
		// End offsets of each string within the UTF-8 block
		int[] ends = new int[stringCount];

		for (int i = 0; i < stringCount; i++)
			ends[i] = readInt();

		int total;

		byte buffer[] = new byte[total = ends[stringCount - 1]];
		readFully(buffer, 0, total);
		closeResource();
		int index = 0;
		try {
			for (; index < stringCount; index++)
				if (index == 0)
					result[index] = new String(buffer, 0, ends[index], "UTF-8");
				else
					result[index] = new String(buffer, ends[index - 1], ends[index] - ends[index - 1], "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only one clip is stored, so a second saveClip call overwrites the first.
	 */
	public static void saveClip() {
		clipY = canvasGraphics.getClipY();
		clipX = getRotatedClipY(canvasGraphics);
		clipHeight = canvasGraphics.getClipHeight();
		clipWidth = canvasGraphics.getClipWidth();
	}

	public static void restoreClip() {
		setClip(canvasGraphics, clipY, clipX, clipHeight, clipWidth);
	}

	/**
	 * Writes a fresh common record and a 54-byte score record filled with 27 shorts of -1.
	 */
	private static void initCommonStore() {
		writeCommonRecord();

		musicData = null;
		musicData = new byte[54];

		for (int i = 0; i < musicData.length; i += 2)
			writeShort(musicData, i, (short) -1);
		saveScoreRecord();
	}

	/**
	 * Byte 0 is the marker that saveStage checks; bytes 6 and 7 are capped at 8, and byte 7 is 0
	 * without game data. Casts keep only the low eight bits.
	 */
	private static void writeCommonRecord() {
		byte[] record = new byte[15];

		record[0] = 1;
		record[1] = (byte) exitCode;
		record[12] = (byte) (flagJ ? 1 : 0);
		record[2] = (byte) (flagH ? 1 : 0);
		record[3] = (byte) Actor2.mode;
		record[4] = (byte) (flagK ? 1 : 0);
		record[7] = (byte) colorTable[0];
		record[8] = (byte) colorTable[1];
		record[9] = (byte) colorTable[2];

		if (!hasGameData)
			record[7] = 0;
		else
			record[7] = (byte) colorTable[0];
		if (record[7] > 8)
			record[7] = 8;
		record[6] = (byte) currentStage;
		if (record[6] > 8)
			record[6] = 8;
		record[10] = (byte) difficulty2;
		record[11] = hasGameData ? (byte) 1 : (byte) 0;
		record[14] = debugMode ? (byte) 1 : (byte) 0;
		saveRecord("TT_COMMON", record);
	}

	/**
	 * A missing or short record, or one without marker 1, is rebuilt first; for example, stage 12
	 * is stored as 8.
	 */
	public static void saveStage(int stage) {
		String name = "TT_COMMON";
		byte[] record;

		if ((record = loadRecord(name)) == null || record.length < 15 || record[0] != 1) {
			initCommonStore();
			record = loadRecord(name);
		}

		record[6] = (byte) stage;
		if (record[6] > 8)
			record[6] = 8;

		if (!hasGameData)
			record[7] = 0;
		else
			record[7] = (byte) colorTable[0];
		if (record[7] > 8)
			record[7] = 8;

		record[13] = (byte) difficulty;
		record[10] = (byte) difficulty2;
		record[14] = debugMode ? (byte) 1 : (byte) 0;
		saveRecord(name, record);
	}

	/**
	 * musicData must already be allocated, as initCommonStore does; both records are written after
	 * the reset.
	 */
	private static void resetScoreStore() {
		hasGameData = false;
		colorTable[0] = 0;
		colorTable[1] = 0;
		colorTable[2] = 0;
		difficulty2 = 1;
		debugMode = false;
		for (int i = 0; i < musicData.length; i += 2)
			writeShort(musicData, i, (short) -1);

		saveScoreRecord();
		writeCommonRecord();
	}

	private static void saveScoreRecord() {
		saveRecord("TT_SCORE", musicData);
	}

	static void clearScoreBuffer() {
		for (int i = 0; i < saveBuffer.length; i++)
			saveBuffer[i] = 0;

		// Writing resumes at offset 92 after the clear.
		bufferPos = 92;
	}
}
