// Screen-layout constants.
interface LayoutConstants
{
    /**
     * Read once when the interface loads, so GameEngine.screenWidth must be set first; width 240
     * gives 123.
     */
    int halfWidthOffset = (GameEngine.screenWidth >> 1) + 3;
    int centerX         = (GameEngine.screenWidth - halfWidthOffset) >> 1;
    int bottomY         = GameEngine.screenHeight - 56 + 20;
    int scaleFactor     = (halfWidthOffset << 1) / 3;
}
