// Screen-layout constants.
interface LayoutConstants
{
    /**
     * Read once when the interface loads, so GameState.screenWidth must be set first; width 240
     * gives 123.
     */
    int halfWidthOffset = (GameState.screenWidth >> 1) + 3;
    int centerX         = (GameState.screenWidth - halfWidthOffset) >> 1;
    int bottomY         = GameState.screenHeight - 56 + 20;
    int scaleFactor     = (halfWidthOffset << 1) / 3;
}
