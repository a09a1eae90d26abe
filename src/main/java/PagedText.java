/*
 * Lays out and draws text in a box whose wrap width depends on GameState.state and subMode, and
 * frees cached per-slot entries. measureHeight splits text longer than six wrapped lines into
 * pages stored in GameState and returns the box height for the current page. drawText fits the
 * string to the same width, keeps it in the text field, and passes it to the superclass.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedText extends TextBase {
   private String text;

   static {
      TextBase.initPool(4);
   }

   public static void releaseSlot(int slotId, int mode) {
      // Entries are released before the slot's block. releaseSlots releases only the entries.
      releaseEntries(slotId);
      TextBase.releaseBlock(slotId, mode);
   }

   public static void releaseSlots(int slotId) {
      releaseEntries(slotId);
   }

   final void reloadSlot(int mode) {
      loadSlot(mode);
   }

   /**
    * Stops at the end of the slot's key array, or at once if that array is null. Each key becomes
    * -1 and each non-null value is released and cleared.
    */
   private static void releaseEntries(int slotId) {
      int index = 0;

      while(slotKeys[slotId] != null && index < slotKeys[slotId].length) {
         short key = slotKeys[slotId][index];
         slotKeys[slotId][index] = -1;
         if (slotValues[slotId][index] != null) {
            // the key packs two values: the bits above 10 and the low 10 bits
            slotValues[slotId][index].release(key >> 10, key & 1023);
            slotValues[slotId][index] = null;
         }

         ++index;
      }

      System.gc();
   }

   final void accumulateOffset(int[] metrics, int column, int row, int mode, int flags) {
      layout(column, row, mode, metrics, flags, false);
      int mirror;
      // XOR of the caller's flags with the cell's own flags: bit 0 set means the x offset is
      // subtracted, bit 1 the y offset. For example, flags 1 and cell flags 1 give 0, so both
      // offsets are added.
      if (((mirror = flags ^ this.mirrorFlags(column, row)) & 1) == 0) {
         metrics[0] += this.offsetX(column, row);
      } else {
         metrics[0] -= this.offsetX(column, row);
      }

      if ((mirror & 2) == 0) {
         metrics[1] += this.offsetY(column, row);
      } else {
         metrics[1] -= this.offsetY(column, row);
      }

      // Turns the size in slots 2 and 3 into right and bottom edges.
      metrics[2] += metrics[0];
      metrics[3] += metrics[1];
   }

   final void accumulatePosition(int[] metrics, int column, int row, int mode) {
      placeChars(column, row, metrics, mode);
      metrics[2] += metrics[0];
      metrics[3] += metrics[1];
   }

   final void resetMetrics(int[] metrics, int index) {
      metrics[0] = 0;
      metrics[1] = 0;
      // Masking with 255 reads the stored sizes as 0 to 255.
      metrics[2] = charWidths[index] & 255;
      metrics[3] = charHeights[index] & 255;
   }

   final int measureHeight(String value) {
      int width = 121;
      if (GameState.state == 20) {
         width = 123;
      }

      if (GameState.state == 5 || GameState.state == 12) {
         width = 116;
      } else if (GameState.state == 21 && (GameState.subMode == 1 || GameState.subMode == 2 || GameState.subMode == 3)) {
         width = 106;
      }

      short[] breaks;
      short lines;
      // Slot 0 holds the line count and slot n the start of line n. For example, 14 lines give
      // (13/6)+1 = 3 pages, split at breaks[6] and breaks[12].
      if ((lines = (breaks = this.wrapText(value, width, false))[0]) > 6) {
         if (!GameState.pagingActive) {
            GameState.textPageCount = (lines - 1) / 6 + 1;
            GameState.textPage = 0;
            GameState.pages[0] = value.substring(0, breaks[6]);

            for(int page = 1; page < GameState.textPageCount - 1; ++page) {
               GameState.pages[page] = value.substring(breaks[page * 6], breaks[(page + 1) * 6]);
            }

            GameState.pages[GameState.textPageCount - 1] = value.substring(breaks[(GameState.textPageCount - 1) * 6]);
            GameState.pagingActive = true;
            lines = this.wrapText(GameState.pages[0], width, false)[0];
         } else if (GameState.pages[GameState.textPage] != null) {
            lines = this.wrapText(GameState.pages[GameState.textPage], width, false)[0];
         }
      } else {
         GameState.pagingActive = false;
         GameState.textPageCount = 0;
      }

      int lineStep = this.lineHeight() + this.lineSpacing();
      // For example, 3 lines with a step of 12 give 36+10-6 = 40. Results below 24 are raised to
      // 24.
      int height = lines * lineStep + 10 - lineStep / 2;
      return height < 24 ? 24 : height;
   }

   final void drawText(Graphics g, String value, int x, int y, int anchor, int start, int end) {
      int width = 121;
      if (GameState.state == 20) {
         width = 123;
      } else if (GameState.state != 5 && GameState.state != 12) {
         if (GameState.state == 21 && (GameState.subMode == 1 || GameState.subMode == 2 || GameState.subMode == 3)) {
            width = 106;
         }
      } else {
         width = 116;
      }

      if (value != null) {
         // A null value redraws the text fitted last time.
         this.text = this.fitText(value, width);
      }

      super.drawText(g, this.text, x, y, anchor, start, this.text.length());
   }
}
