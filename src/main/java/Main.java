import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance = null;
    public static StreamUtil canvas = null;

    public final void startApp() {
        // startApp runs again after a pause; the guard keeps the existing canvas instead of
        // building a second one.
        if (instance == null) {
            instance = this;
            Display display = Display.getDisplay(this);
            canvas = new StreamUtil(display);
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
        canvas.setLostFocus(true);
    }

    public final void destroyApp(boolean forced) {
        shutdown();
    }

    public static void destroy() {
        shutdown();
    }

    /**
     * Both destroyApp and destroy come here; the null check on instance makes a second call do
     * nothing, so the canvas is closed and notifyDestroyed sent only once.
     */
    private static synchronized void shutdown() {
        if (instance != null) {
            Display.getDisplay(instance).setCurrent(null);
            canvas.releaseSounds();
            canvas.threadRunning = false;
            canvas = null;
            instance.notifyDestroyed();
            instance = null;
        }
    }
}
