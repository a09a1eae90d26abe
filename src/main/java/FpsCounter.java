/*
 * Draws a frame-rate readout, counting calls in shared static fields and recomputing the rate
 * about once per second while the application flag is set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FpsCounter {

    private static int frameCount;
    private static long lastSampleTime;
    private static int fps;

    static void draw(Graphics g) {
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setClip(0, 0, 176, 220);

        if (GameState.fpsVisible) {
            ++frameCount;
            final long now = System.currentTimeMillis();
            // For example, 30 frames over 1200 ms gives 10000*30/1200 = 250, which is drawn as
            // 250.
            if (now - lastSampleTime > 1000) {
                // frames per ten seconds, i.e. tenths of a frame per second
                fps = (10000 * frameCount / (int)(now - lastSampleTime));
                lastSampleTime = now;
                frameCount = 0;
            }
            g.setColor(0);
            g.fillRect(0,0,30,18);
            g.setFont(font);
            g.setColor(0xFF7F00);
            g.drawString(""+fps, 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

}
