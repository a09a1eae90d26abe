/*
 * Acts as the MIDlet entry point: the first start creates one GameState, shows it and runs it on
 * its own thread, and every start then resumes it, while pause and destroy forward to GameState.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTINT extends MIDlet 
{
    public static GameState engine;
    public static GloftTINT instance;
    
    public GloftTINT() 
    {
        GloftTINT.instance = this;
    }
    
    public final void startApp() 
    {
        // The null check keeps a restart after pauseApp from creating a second engine and thread.
        if (GloftTINT.engine == null) 
        {
            GloftTINT.engine = new GameState();
            Display.getDisplay(this).setCurrent(GloftTINT.engine);
            new Thread(GloftTINT.engine).start();
        }
        GloftTINT.engine.resume();
    }
    
    public final void pauseApp() 
    {
        GameState.pause();
    }
    
    public final void destroyApp(final boolean unconditional) 
    {
        if (GloftTINT.engine != null) {
            // Ends the game loop only when an engine exists, since destroyApp may run before any
            // startApp.
            GameState.setState(11);
        }
        notifyDestroyed();
    }
}
