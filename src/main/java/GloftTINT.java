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
        // Creates and initializes the engine only on the first start; later startApp calls after a
        // pause reuse it, so game state survives the pause.
        if (GloftTINT.engine == null) 
        {
            (GloftTINT.engine = new GameState(this, Display.getDisplay(this))).initialize();
        }
        GloftTINT.engine.resume();
    }
    
    public final void pauseApp() 
    {
        GameState.pause();
    }
    
    public final void destroyApp(final boolean b) 
    {
        if (GloftTINT.engine != null) {
            // Sets the exit code only when an engine exists, since destroyApp may run before any
            // startApp.
            GameState.exitCode = -1;
        }
    }
}
