/*
 * MIDlet entry point that creates one game manager and forwards the platform's start, pause and
 * destroy lifecycle calls to it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftCANI extends MIDlet
{
	public static GloftCANI instance;
	public static GameManager gameManager;
	private static final long ID = -1L;

	public GloftCANI() {
	    // Publishes the running MIDlet through a static field.
	    instance = this;
        gameManager = new GameManager();
	}
	public final void startApp() {
        gameManager.resume();
    }
    public final void pauseApp() {
    	GameManager.pause();
        notifyPaused();
    }
    public final void destroyApp(boolean unconditional) {
    	GameManager.openUrl();
        notifyDestroyed();
    }
}
