/*
 * Builds, animates and draws a scrolling menu out of layout tables of short records, with a cursor
 * bar that slides beside the selected label. buildMenuLayout reads a layout and, through
 * startTransition, buildSlotRecord and createSlotActor, fills the shared slotRecords and
 * slotActors arrays, either as a three-column grid or as a simple icon/label list. tickPhase moves
 * transitionTime between 0 and 1000 through the opening, shown, closing and closed phases, and
 * drawRecord and drawActorFrame turn that time into a per-record slide offset. updateSlots handles
 * scroll keys and advances the actors, activateSlot starts the selected item's animation, and
 * drawSlots draws the visible rows. All of them share static state, so itemFlags, itemCount,
 * layouts, sprites, bimFont, cursorActor and g must be set before a menu is loaded or drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {

    public static int gameState;
    public static int screen;
    public static boolean enabled;
    /**
     * Frame counter copied into transitionDoneTick when the opening transition ends.
     */
    private static int frameTick;
    private static int transitionDoneTick;
    private static int labelScrollX;
    static int counter;
    /**
     * Per item: bit 31 marks a flagged item, which is drawn with the third record variant, and the
     * low 28 bits hold the text id.
     */
    public static int[] itemFlags;
    public static int selectedIndex;
    public static int scrollTop;
    private static int itemCount;
    private static int visibleRows;
    public static int menuChoice;
    public static String[] strings;
    public static int[] options;
    public static int stage;
    public static boolean extraItemEnabled;
    /**
     * Indexed as [layout][record][field]; record 0 of a grid layout is the header that
     * buildMenuLayout reads for position, size, row metrics and alignment.
     */
    static short[][][] layouts;
    private static short[][][] layoutHeaders;
    static Sprite[] sprites;
    private static Actor2 cursorActor;
    /**
     * Grid mode: icon records of the normal, selected and flagged variants sit at item, item+count
     * and item+2*count, and the matching labels sit at item+3*count, item+4*count and
     * item+5*count. List mode: the icon is at 2*item and the label at 2*item+1.
     */
    private static short[][] slotRecords;
    static int[][] slotRects;
    private static short[][] columnRecords;
    private static Actor2[] slotActors;
    /**
     * 0 opening, 1 fully shown, 2 closing, 3 closed; transitionTime runs from 0 to 1000 while
     * opening and back down to 0 while closing.
     */
    private static int transitionPhase;
    private static int transitionTime;
    /**
     * Index of the item whose activation animation runs, or -1; scrolling is blocked and its label
     * is handled differently while it is set.
     */
    private static int activeSlot;
    // The selection updateSlots saw on its last call.
    private static int slotsSelectedIndex;
    private static int layoutIndex;
    private static int layoutRow;
    private static int columnLayout;
    private static int columnStart;
    private static int columnCount;
    private static boolean simpleList;
    private static int cursorMode;
    private static boolean inMenu;
    private static boolean menuHidden;
    private static boolean hideRequested;
    private static boolean closing;
    public static boolean bDisableBall;
    private static Image[] images;
    public static Sprite[] bimFont;
    /**
     * Every draw method renders into this; it starts null, so it has to be assigned before any
     * drawing call.
     */
    public static Graphics g = null;
    static int SCREEN_WIDTH = 400;
    static int SCREEN_HEIGHT = 240;
    static int slotAdvanceTime;

    /* draws the text of one menu item, with the cursor bar and horizontal scrolling for long texts */
    private static void drawActorFrame(int textId, int layout, short[] record, int offsetX, int offsetY) {
        // Callers pass the flags masked to 28 bits, so the id is never negative and the modulo
        // keeps the index in 0..1023.
        String text = strings[textId % 1024];
        int y = offsetY;
        int x = 0;
        short delay = record[12];
        short driftX = record[13];
        short driftY = record[14];
        // The slide offset applies only while opening, closing or at time 0; in the shown phase
        // transitionTime sits at 1000 and labels stay at their record positions.
        if (transitionPhase == 0 || transitionPhase == 2 || transitionTime == 0) {
            // Example with delay 0: at time 0, elapsed is 900 and step is 45; at time 1000,
            // elapsed is -100 and step is -5. Java division truncates toward zero, so elapsed
            // values from -19 to 19 all give step 0.
            int elapsed = 900 - transitionTime - delay;
            // The start offset is minus 2% of the drift; for driftX 450 this gives -900/100 = -9.
            int startX = -(driftX << 1) / 100;
            int startY = -(driftY << 1) / 100;
            int step = elapsed * 50 / 1000;
            if (step >= 0) {
                // ease in towards the final position
                int total = 0;
                int remaining = 0;
                // total is always 1+...+45 = 1035, and remaining sums k from max(step,1) to 45.
                // Step 0 gives fraction 0 (x = startX), step 45 gives 990/1035, and step above 45
                // gives the full drift. For driftX 450 at step 45: -9 + 450*990/1035 = -9 + 430 =
                // 421.
                for (int k = 1; k <= 45; k++) {
                    total += k;
                    if (k >= step) {
                        remaining += k;
                    }
                }
                x += startX + driftX * (total - remaining) / total;
                y += startY + driftY * (total - remaining) / total;
            } else {
                // still waiting: stay near the start offset
                int total = 0;
                int remaining = 0;
                // total is 15; step -1 keeps the whole start offset, step -5 keeps 5/15 of it, and
                // step -6 or below removes it entirely.
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        remaining += k;
                    }
                }
                x += startX * remaining / total;
                y += startY * remaining / total;
            }
        }
        // Limits how far left a label can be pushed by a large negative drift.
        if (x < -180) {
            x = -180;
        }
        int cursorFrame = 3;
        int textFrame;
        // Selector 1 picks font frame 0 and selector 2 picks frame 4; any other value marks the
        // label that carries the cursor bar, drawn with cursor frame 4 instead of 3.
        if (record[8] == 1) {
            textFrame = 0;
        } else if (record[8] == 2) {
            textFrame = 4;
        } else {
            textFrame = 3;
            // Resets the clip to the full screen before the cursor bar is drawn.
            setClipMirrored(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            cursorFrame = 4;
            if (cursorActor.state == 0) {
                cursorActor.setState(0, 1);
            }
            // the cursor bar slides in until it reaches its resting position
            if (cursorActor.flags == 1) {
                cursorActor.setState(2, 1);
                if (screen != 23 && screen != 9 && screen != 25) {
                    cursorActor.x -= 25;
                } else {
                    cursorActor.x -= 25;
                }
                if (cursorActor.x < 155) {
                    cursorActor.flags &= ~1;
                    cursorActor.setState(0, 1);
                    cursorActor.x = 155;
                }
            }
            // States 5 and 7 fall back to the idle state once their animation has played out.
            if ((cursorActor.state == 5 || cursorActor.state == 7) && cursorActor.isFinished()) {
                cursorActor.setState(0, 1);
            }
            // In cursorMode 3, which tickPhase sets once the menu is shown, an idle cursor follows
            // this label: 20 pixels left of it and 20 pixels down.
            if (cursorMode == 3 && cursorActor.state == 0) {
                cursorActor.x = record[2] + x - 20;
                cursorActor.y = record[3] + y + 20;
            }
        }
        // The label equal to strings[77] also draws images[1], with x and y swapped and x measured
        // back from Display2.ROTATED_WIDTH.
        if (text.equals(strings[77])) {
            textFrame = 5;
            DrawUtil.drawImage(g, images[1], Display2.ROTATED_WIDTH - (record[3] + y + 25), record[2] + x - 60, Graphics.TOP | Graphics.LEFT);
        }
        if (text.equals(strings[80])) {
            textFrame = 5;
        }
        // A hide request is consumed on the first label drawn after it is raised, and this leaves
        // menu input off.
        if (hideRequested) {
            inMenu = false;
            cursorMode = 2;
            cursorActor.setState(2, -1);
            menuHidden = true;
            hideRequested = false;
        }
        // While closing, an idle cursor is pushed right on every draw: 25 pixels on screen 9, 5 on
        // screens 23 and 25, and 2 elsewhere.
        if (cursorActor.state == 2 && closing && cursorActor.flags == 0) {
            cursorActor.setState(2, 1);
            if (screen == 9) {
                cursorActor.x += 25;
            } else if (screen != 23 && screen != 25) {
                cursorActor.x += 2;
            } else {
                cursorActor.x += 5;
            }
        }
        sprites[1].drawFrame(g, cursorFrame, record[2] + x - 20, record[3] + y, 0, 0, 0);
        bimFont[76].setText(text, null);
        // Sprite.wrapWidth is read after setText to tell whether the text fits the 130-pixel
        // field; scrolling happens only while the menu takes input.
        if (Sprite.wrapWidth > 130 && inMenu) {
            // text wider than the field: scroll it in a loop through a clipped area
            saveClip();
            // labelScrollX is shared, so every long label drawn advances it by 4. With wrapWidth
            // 200 the period is 330, and the value wraps from below -330 back to 330.
            if ((labelScrollX -= 4) < -Sprite.wrapWidth - 130) {
                labelScrollX = Sprite.wrapWidth + 130;
            }
            int clipY = record[3] + y;
            int clipHeight = sprites[1].getFrameHeight(3);
            setClipMirrored(g, x + 236, clipY, 135, clipHeight);
            // Three copies spaced wrapWidth+130 apart mean that, as the strip scrolls, a copy is
            // always inside the 135-wide clip starting at x+236.
            drawLabel(text, labelScrollX + Sprite.wrapWidth + 130 + x, record[3] + y, 130, record[6], record[10], 0, record[7], textFrame);
            drawLabel(text, labelScrollX + x, record[3] + y, 130, record[6], record[10], 0, record[7], textFrame);
            drawLabel(text, labelScrollX - Sprite.wrapWidth - 130 + x, record[3] + y, 130, record[6], record[10], 0, record[7], textFrame);
            restoreClip();
            return;
        }
        setClipMirrored(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        saveClip();
        if (Sprite.wrapWidth > 130) {
            setClipMirrored(g, 236, record[3] + y, 135, sprites[1].getFrameHeight(3));
        }
        // Short text, or any text outside the menu, is drawn once; long text is clipped to the
        // field instead of scrolled.
        drawLabel(text, record[2] + x, record[3] + y, 130, record[6], record[10], 0, record[7], textFrame);
        restoreClip();
    }

    /**
     * Text is always left-anchored; x marks the left edge and y the top of a box of the given
     * height.
     */
    private static void drawLabel(String text, int x, int y, int width, int height, int vAlign, int unused, int fontSelect, int frame) {
        int anchor = 0;
        int textY = 0;
        // Font select 0 uses bimFont[75]; any other value uses bimFont[76].
        int fontIndex = fontSelect == 0 ? 75 : 76;
        // An alignment outside 0..2 leaves anchor 0 and textY 0, so the text is drawn at y 0 with
        // only the LEFT flag.
        switch (vAlign) {
            case 0:
                anchor = Graphics.TOP;
                textY = y;
                break;
            case 1:
                anchor = Graphics.VCENTER;
                textY = y + (height >> 1);
                break;
            case 2:
                anchor = Graphics.BOTTOM;
                textY = y + height;
                break;
            default:
                break;
        }
        anchor |= Graphics.LEFT;
        // The font's frame is saved and restored so a per-label frame does not leak into other
        // draws of the same shared sprite.
        int previousFrame = bimFont[fontIndex].getFrame();
        if (frame >= 0) {
            bimFont[fontIndex].setFrame(frame);
        }
        if (text == null) {
            g.setColor(0xFF0000);
            // A null text is shown as a red rectangle 130 pixels wide instead of text.
            drawMirroredRect(g, x, textY, 130, height);
        } else {
            bimFont[fontIndex].drawText(g, text, x, textY, anchor);
        }
        bimFont[fontIndex].setFrame(previousFrame);
    }

    /**
     * The icon record supplies the sprite index [5], default frame [6], override frame [8] with
     * its switch [9], delay [14], drift [15]/[16] and actor index [17]; it uses the same easing as
     * drawActorFrame.
     */
    private static void drawRecord(short[] record, int x, int y) {
        short spriteIndex = record[5];
        short frame = record[6];
        short actorIndex = record[17];
        short delay = record[14];
        short driftX = record[15];
        short driftY = record[16];
        Sprite sprite;
        // A missing sprite skips the record entirely, so no actor update runs for it either.
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        if (transitionPhase == 0 || transitionPhase == 2 || transitionTime == 0) {
            int elapsed = 900 - transitionTime - delay;
            int startX = -(driftX << 1) / 100;
            int startY = -(driftY << 1) / 100;
            int step = elapsed * 50 / 1000;
            if (step >= 0) {
                int total = 0;
                int remaining = 0;
                for (int k = 1; k <= 45; k++) {
                    total += k;
                    if (k >= step) {
                        remaining += k;
                    }
                }
                x += startX + driftX * (total - remaining) / total;
                y += startY + driftY * (total - remaining) / total;
            } else {
                int total = 0;
                int remaining = 0;
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        remaining += k;
                    }
                }
                x += startX * remaining / total;
                y += startY * remaining / total;
            }
        }
        int previousFrame = sprite.getFrame();
        // The frame override is applied only while the record's switch field is 1, which
        // buildSlotRecord always sets.
        if (record[9] == 1) {
            sprite.setFrame(record[8]);
        }
        // A live actor is placed at the eased position and updated in place of drawing the plain
        // frame; a negative actor index or state falls back to drawFrame.
        if (actorIndex >= 0 && slotActors[actorIndex].state >= 0) {
            Actor2 actor = slotActors[actorIndex];
            actor.x = record[2] + x;
            actor.y = record[3] + y;
            slotActors[actorIndex].update();
        } else {
            sprite.drawFrame(g, frame, record[2] + x, record[3] + y, 0, 0, 0);
        }
        sprite.setFrame(previousFrame);
    }

    /* builds the slot records and actors of a menu from its layout data */
    private static void buildMenuLayout(int menuId, int layout, int arg2, int arg3, int arg4, int arg5) {
        if (layoutHeaders[layout][0][0] == 206) {
            // grid menu: one row per item, several columns
            simpleList = false;
            layoutIndex = layout;
            layoutRow = 0;
            // The column templates always come from records 0..2 of layout 3, one each for the
            // normal, selected and flagged variants.
            columnLayout = 3;
            columnStart = 0;
            columnCount = 3;
            short[] header = layouts[layoutIndex][layoutRow];
            columnRecords = new short[columnCount][];
            for (int column = 0; column < columnCount; column++) {
                columnRecords[column] = layouts[columnLayout][columnStart + column];
            }
            startTransition(true);
            visibleRows = header[8];
            // Screen 11 keeps the previous scroll position and selection across a reload.
            if (screen != 11) {
                scrollTop = 0;
                selectedIndex = -1;
                activeSlot = -1;
            }
            int startX = 0;
            int startY = 0;
            short left = header[2];
            short top = header[3];
            short width = header[6];
            short height = header[7];
            short rowHeight = header[9];
            short rowGap = header[10];
            // rows is the count of hit rectangles: min(visibleRows, itemCount), minus one on
            // screen 9 without the extra item, and capped at options[0] on screen 7.
            int rows = visibleRows < itemCount ? visibleRows : itemCount;
            if (screen == 9 && !extraItemEnabled) {
                rows--;
            }
            if (screen == 7) {
                rows = rows < options[0] ? rows : options[0];
            }
            slotRects = new int[rows][];
            int listHeight = 0;
            // listHeight = itemCount*(rowHeight+rowGap) - rowGap; with 4 items, height 30 and gap
            // 10 this is 150.
            for (int item = 0; item < itemCount; item++) {
                listHeight += rowHeight + rowGap;
            }
            listHeight -= rowGap;
            switch (header[11]) {
                case 0:
                    startX = left;
                    break;
                case 1:
                    startX = left + width / 2;
                    break;
                case 2:
                    startX = left + width;
                    break;
                default:
                    break;
            }
            // Vertical alignment: 0 starts at the top, 1 centres the whole list in the header box
            // (top + height/2 - 75 in the example above), and 2 ends it at the bottom.
            switch (header[12]) {
                case 0:
                    startY = top;
                    break;
                case 1:
                    startY = top + height / 2 - listHeight / 2;
                    break;
                case 2:
                    startY = top + height - listHeight;
                    break;
                default:
                    break;
            }
            for (int row = 0; row < itemCount; row++) {
                int columns = columnRecords.length;
                for (int column = 0; column < columns; column++) {
                    int slot = itemCount * column + row;
                    // Icons sit at mid-row: startY + 40*row + 15 in the example, while labels use
                    // the row top.
                    int rowY = startY + (rowHeight + rowGap) * row + rowHeight / 2;
                    short[] record = buildSlotRecord(layoutIndex, slot, startX, rowY, columnRecords[column]);
                    slotRecords[itemCount * column + row] = record;
                    createSlotActor(itemCount * column + row, record);
                    // Since rows never exceeds itemCount, only column 0 gets hit rectangles. Each
                    // one starts 20 pixels left of the list and covers one row plus its gap.
                    if (itemCount * column + row < rows) {
                        slotRects[itemCount * column + row] = new int[4];
                        slotRects[itemCount * column + row][0] = left - 20;
                        slotRects[itemCount * column + row][1] = record[3] - rowHeight / 2;
                        slotRects[itemCount * column + row][2] = width;
                        slotRects[itemCount * column + row][3] = rowHeight + rowGap;
                    }
                    // text record of this slot
                    int labelY = startY + (rowHeight + rowGap) * row;
                    short[] rowHeader = layouts[layoutIndex][layoutRow];
                    short[] columnRecord = columnRecords[column];
                    int labelLength = byteLen(204);
                    short[] label = new short[labelLength + 5];
                    label[0] = 204;
                    label[1] = (short) layoutIndex;
                    label[2] = (short) left;
                    label[3] = (short) labelY;
                    label[4] = (short) labelLength;
                    label[5] = rowHeader[6];
                    label[6] = rowHeader[9];
                    label[7] = columnRecord[13];
                    label[8] = columnRecord[14];
                    label[9] = rowHeader[13];
                    label[10] = rowHeader[14];
                    label[11] = 0;
                    label[12] = 0;
                    label[13] = 0;
                    label[14] = 0;
                    // Labels go after all icons, at column+3 blocks of itemCount; their motion
                    // fields 11..14 start at zero and are filled in by resetSlotColors.
                    slotRecords[itemCount * (column + columns) + row] = label;
                }
            }
            return;
        }
        // simple list: icon and text records alternate in the layout
        activeSlot = -1;
        simpleList = true;
        layoutIndex = layout;
        layoutRow = 0;
        columnLayout = -1;
        columnStart = -1;
        columnCount = -1;
        // Record 0 is skipped; each item uses an icon template at 2*item+1 and a label right after
        // it, and the loop stops at the first missing record or the end of the layout.
        int pairs = layouts[layout].length - 1;
        startTransition(false);
        int recordIndex;
        for (int item = 0; item < pairs && (recordIndex = (item << 1) + 1) < layouts[layout].length && layouts[layout][recordIndex] != null; item++) {
            short[] record = buildSlotRecord(layout, item << 1, layouts[layout][recordIndex][2], layouts[layout][recordIndex][3], layouts[layout][recordIndex]);
            slotRecords[item * 2] = record;
            createSlotActor(item * 2, record);
            short[] label = layouts[layout][recordIndex + 1];
            // The list label is a copy of the layout record, so activateSlot clearing its drift
            // leaves layouts as loaded for the next time the menu opens.
            slotRecords[(item << 1) + 1] = new short[label.length];
            System.arraycopy(label, 0, slotRecords[(item << 1) + 1], 0, label.length);
        }
    }

    /* allocates the slot actors and records for a grid menu or a simple list */
    private static void startTransition(boolean grid) {
        if (grid) {
            int actorCount = itemFlags.length * 3;
            int recordCount = actorCount + itemFlags.length * 3;
            slotActors = new Actor2[actorCount];
            slotRecords = new short[recordCount][];
            return;
        }
        int actorCount = itemFlags.length;
        int recordCount = actorCount + itemFlags.length;
        // A list item's actor sits at its icon's record slot 2*item.
        slotActors = new Actor2[recordCount];
        slotRecords = new short[recordCount][];
    }

    /* builds the icon record of a slot from its layout template */
    private static short[] buildSlotRecord(int layout, int actorIndex, int x, int y, short[] template) {
        // The record length comes from byteLen for tag 205 plus a 5-field prefix; fields 5..17
        // assume that length is large enough.
        int length = byteLen(205);
        short[] record = new short[length + 5];
        record[0] = 205;
        record[1] = (short) layout;
        record[2] = (short) x;
        record[3] = (short) y;
        record[4] = (short) length;
        record[5] = template[5];
        // Frame -1 is what drawRecord draws when no live actor is attached.
        record[6] = -1;
        record[7] = template[6];
        record[8] = template[9];
        record[9] = 1;
        record[10] = 1;
        record[11] = 0;
        record[12] = 0;
        record[13] = 0;
        record[14] = 0;
        record[15] = 0;
        record[16] = 0;
        record[17] = (short) actorIndex;
        return record;
    }

    /**
     * Restarts the opening transition; the offsets at time 0 are the ones traced in
     * drawActorFrame.
     */
    private static void resetPhase() {
        transitionTime = 0;
        transitionPhase = 0;
    }

    /* advances the menu transition; returns false once the menu is fully shown */
    private static boolean tickPhase(int dt) {
        if (transitionPhase == 0) {
            if ((transitionTime += dt) >= 1000) {
                transitionTime = 1000;
                transitionPhase = 1;
                transitionDoneTick = frameTick;
            }
            return true;
        }
        if (transitionPhase == 2) {
            transitionTime -= dt;
            // Marks the menu as closing, which drawActorFrame uses to nudge the cursor away.
            closing = true;
            if (transitionTime <= 0) {
                transitionTime = 0;
                transitionPhase = 3;
            }
            return true;
        }
        if (transitionPhase == 3) {
            return true;
        }
        if (transitionPhase == 1) {
            closing = false;
            inMenu = true;
            cursorMode = 3;
            menuHidden = false;
        }
        return false;
    }

    private static void createSlotActor(int index, short[] record) {
        // The new actor uses the record's sprite and, when record[7] is not negative, starts in
        // that state; calling this again replaces the actor, which restarts its animation.
        slotActors[index] = new Actor2(sprites[record[5]], 0, 0);
        if (record[7] > -1) {
            slotActors[index].setState(record[7], -1);
        }
    }

    /* handles list scrolling and animates the visible slots */
    private static void updateSlots() {
        // Keeps the last call's selection so an item whose selection changed can have its actor
        // rebuilt below.
        int previousIndex = slotsSelectedIndex;
        slotsSelectedIndex = selectedIndex;
        if (activeSlot < 0) {
            int rowCount = itemCount;
            if (screen == 7) {
                // On screen 7 the row count comes from options[0], except that 8 counts as 9 rows.
                rowCount = options[0] == 8 ? 9 : options[0];
            }
            if (rowCount > visibleRows) {
                int key = getKeyState();
                // Keys 1 and 8 scroll up and keys 2 and 14 scroll down, keeping scrollTop within
                // 0..rowCount-visibleRows; scrolling works only while menu input is on and no item
                // is active.
                if ((key == 1 || key == 8) && inMenu && scrollTop > 0) {
                    scrollTop--;
                    removeListItem(0, 7, false);
                }
                if ((key == 2 || key == 14) && inMenu && scrollTop < rowCount - visibleRows) {
                    scrollTop++;
                    removeListItem(0, 7, false);
                }
            }
        }
        if (simpleList) {
            int count = itemCount;
            int current = selectedIndex;
            for (int item = 0; item < count; item++) {
                int slot = item << 1;
                if (slotActors[slot] != null) {
                    // selection changed: restart the animation of the old and the new item
                    if (previousIndex != current && (item == previousIndex || item == current)) {
                        createSlotActor(slot, slotRecords[slot]);
                    }
                    slotActors[slot].advance(slotAdvanceTime);
                }
            }
            return;
        }
        int[] flags = itemFlags;
        int count = itemCount;
        int rows = visibleRows;
        int top = scrollTop;
        int current = selectedIndex;
        // Only the visible window is advanced: items top..top+rows-1 modulo count, each through
        // the actor of the variant it is currently shown with.
        for (int n = 0; n < (count < rows ? count : rows); n++) {
            int item = (top + n) % count;
            int slot;
            if (current == item) {
                slot = item + count;
            } else if ((flags[item] & 0x80000000) == Integer.MIN_VALUE) {
                slot = item + (count << 1);
            } else {
                slot = item;
            }
            if (slotActors[slot] != null) {
                if (previousIndex != current && (item == previousIndex || item == current)) {
                    createSlotActor(slot, slotRecords[slot]);
                }
                slotActors[slot].advance(slotAdvanceTime);
            }
        }
    }

    /* starts the activation animation of the selected item */
    private static void activateSlot() {
        // In list mode the activation state comes from field 7 of the item's icon template,
        // layout record 2*index+1, and an item without one (-1) is ignored.
        if (simpleList) {
            int index = selectedIndex;
            int slot = index << 1;
            int labelSlot = slot + 1;
            short state;
            if ((state = layouts[layoutIndex][slot + 1][7]) > -1) {
                activeSlot = index;
                slotActors[slot].setState(state, 1);
                // Clearing the drift fields of the icon and the label keeps the active item fixed
                // while later transitions move the rest.
                slotRecords[slot][15] = 0;
                slotRecords[slot][16] = 0;
                slotRecords[labelSlot][13] = 0;
                slotRecords[labelSlot][14] = 0;
            }
            return;
        }
        int index = selectedIndex;
        // In grid mode the state comes from the selected-variant column, and the actor and label
        // used are the selected ones.
        short state = columnRecords[1][7];
        int slot = index + itemCount;
        int labelSlot = index + (itemCount << 2);
        if (slotRecords[slot][17] > -1 && state > -1 && index > -1) {
            activeSlot = index;
            slotActors[slot].setState(state, 1);
            slotRecords[slot][15] = 0;
            slotRecords[slot][16] = 0;
            slotRecords[labelSlot][13] = 0;
            slotRecords[labelSlot][14] = 0;
        }
    }

    private static void drawSlots() {
        // In list mode each item is drawn from a copy of its records, so the per-state frame
        // overrides never change the stored slot records.
        if (simpleList) {
            int[] flags = itemFlags;
            int layout = layoutIndex;
            int current = selectedIndex;
            int count = itemCount;
            for (int item = 0; item < count; item++) {
                int slot = item << 1;
                int labelSlot = (item << 1) + 1;
                if (slotRecords[slot] != null) {
                    short iconFrame = -1;
                    int layoutRecord = (item << 1) + 1;
                    short labelFrame;
                    // Frame fields of the layout template: for the icon, 10 selected and 11
                    // flagged; for the label, 15 selected, 16 flagged and 14 normal. An icon value
                    // of -1 keeps the record's frame.
                    if (current == item) {
                        iconFrame = layouts[layout][layoutRecord][10];
                        labelFrame = layouts[layout][layoutRecord][15];
                    } else if ((flags[item] & 0x80000000) == Integer.MIN_VALUE) {
                        iconFrame = layouts[layout][layoutRecord][11];
                        labelFrame = layouts[layout][layoutRecord][16];
                    } else {
                        labelFrame = layouts[layout][layoutRecord][14];
                    }
                    short[] icon = new short[slotRecords[slot].length];
                    for (int n = 0; n < slotRecords[slot].length; n++) {
                        icon[n] = slotRecords[slot][n];
                    }
                    if (iconFrame > -1) {
                        icon[8] = iconFrame;
                    }
                    drawRecord(icon, 0, 0);
                    // The active item shows only its icon while its activation animation plays.
                    if (activeSlot != item) {
                        short[] label = new short[slotRecords[labelSlot].length];
                        for (int n = 0; n < slotRecords[labelSlot].length; n++) {
                            label[n] = slotRecords[labelSlot][n];
                        }
                        if (labelFrame > -1) {
                            label[8] = labelFrame;
                        }
                        drawActorFrame(flags[item] & 0xfffffff, layout, label, 0, 0);
                    }
                }
            }
            return;
        }
        int[] flags = itemFlags;
        int layout = layoutIndex;
        int row = layoutRow;
        int current = selectedIndex;
        int count = itemCount;
        int top = scrollTop;
        int rows = visibleRows;
        short rowHeight = layouts[layout][row][9];
        short rowGap = layouts[layout][row][10];
        // Grid mode draws only the labels of the visible window; icons are advanced in updateSlots
        // but not drawn here.
        for (int n = 0; n < (count < rows ? count : rows); n++) {
            int item = (top + n) % count;
            // Every row is shifted up by the scrolled height; with top 2, height 30 and gap 10 the
            // shift is -80.
            int scrollY = -(top * (rowHeight + rowGap));
            int labelSlot;
            if (current == item) {
                labelSlot = item + (count << 2);
            } else if ((flags[item] & 0x80000000) == Integer.MIN_VALUE) {
                labelSlot = item + count * 5;
            } else {
                labelSlot = item + count * 3;
            }
            if (activeSlot != item) {
                drawActorFrame(flags[item] & 0xfffffff, layout, slotRecords[labelSlot], 0, scrollY);
            } else {
                // The font is set to frame 3 first; drawLabel saves and restores whatever frame
                // the font holds, so frame 3 remains after the call.
                bimFont[76].setFrame(3);
                drawActorFrame(flags[item] & 0xfffffff, layout, slotRecords[labelSlot], 0, scrollY);
            }
        }
    }

    /* resets the motion data of every grid slot record */
    private static void resetSlotColors(int select, int total) {
        for (int item = 0; item < itemCount; item++) {
            int normalIcon = item;
            int normalLabel = item + itemCount * 3;
            slotRecords[normalIcon][15] = 450;
            slotRecords[normalIcon][16] = 0;
            slotRecords[normalIcon][14] = 0;
            slotRecords[normalLabel][13] = 450;
            slotRecords[normalLabel][14] = 0;
            slotRecords[normalLabel][12] = 0;
            int selectedIcon = item + itemCount;
            int selectedLabel = item + (itemCount << 2);
            slotRecords[selectedIcon][15] = 450;
            slotRecords[selectedIcon][16] = 0;
            slotRecords[selectedIcon][14] = 0;
            slotRecords[selectedLabel][13] = 450;
            slotRecords[selectedLabel][14] = 0;
            slotRecords[selectedLabel][12] = 0;
            int flaggedIcon = item + (itemCount << 1);
            int flaggedLabel = item + itemCount * 5;
            slotRecords[flaggedIcon][15] = 450;
            slotRecords[flaggedIcon][16] = 0;
            slotRecords[flaggedIcon][14] = 0;
            slotRecords[flaggedLabel][13] = 450;
            slotRecords[flaggedLabel][14] = 0;
            slotRecords[flaggedLabel][12] = 0;
        }
    }

    /* lets the cursor bar slide in from the right edge */
    private static void showPanel() {
        // Bit 1 makes drawActorFrame move the bar 25 pixels left per draw until it rests at x 155.
        cursorActor.flags |= 1;
        cursorActor.setState(2, 1);
        cursorActor.x = SCREEN_WIDTH;
        cursorActor.y = 55;
    }
}
