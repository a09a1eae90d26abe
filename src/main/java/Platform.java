/*
 * Plain stand-in for the maker's "more games" cross-promotion portal, an advertising service that
 * is not rebuilt here. It lets the canvas's own paths run: the portal is enabled only when the
 * MIDlet's app property MORE-GAMES-URL names a link. Then the menus show "more games", the extras
 * screen (state 7) shows the link, the select key chooses it and run() makes the platform request.
 * With no link it answers disabled, and the menus drop those entries.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Platform
{
    // Read and cleared by GameState.run, which hands it to platformRequest and exits.
    static String pendingUrl;
    private static String link;
    private static String title;

    static void init(GloftTINT midlet, GameState canvas)
    {
        link = midlet.getAppProperty("MORE-GAMES-URL");
    }

    static boolean isEnabled()
    {
        return link != null;
    }

    // The link can also be opened straight from the menu (entry 60) whenever it is enabled.
    static boolean isExtended()
    {
        return link != null;
    }

    static void showScreen(String text)
    {
        title = text;
    }

    static void paint(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // The first frame shows the text given to showScreen while the screen gets ready.
        if (title != null) {
            g.drawString(title, 64, 54, Graphics.TOP | Graphics.HCENTER);
            title = null;
            return;
        }
        g.setColor(0xFFFF00);
        g.drawRect(2, 50, 123, 20);
        g.drawString(link, 64, 54, Graphics.TOP | Graphics.HCENTER);
    }

    // Key values: 25 select opens the link, 26 back leaves the screen (true).
    static boolean handleKey(int key)
    {
        if (key == 25) {
            openLink();
        }
        return key == 26;
    }

    static void openLink()
    {
        pendingUrl = link;
    }
}
