/*
 * Connects the host's lifecycle to GameCanvas. The first startApp builds the canvas, shows it and
 * starts its loop on a new thread, and later starts only show it again. destroyApp hands over to
 * GameCanvas.quitApp, while applySettings and saveState forward to statics of GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It makes the game canvas current and runs its loop on a thread
 * of its own.
 */
public final class SimpleMidlet extends MIDlet {
    /**
     * MenusTest checks that it is true once loading ends.
     */
    static boolean resourcesLoaded = false;

    // The version of the build (pom.xml); the About screen shows it.
    static final String version = "1.0.0";

    // Item numbers of the sounds in the "sound" resource group, in sound-id order.
    static final byte[] soundFiles = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };

    /**
     * Follows the table's length; as a byte it holds at most 127.
     */
    static final byte soundCount = (byte) soundFiles.length;

    GameCanvas canvas = null;

    protected void startApp() {
        // After a pause the same canvas comes back; only the first start creates it.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            (new Thread(canvas)).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.quitApp();
    }

    /**
     * Applies the chosen sound mode to the sound worker: mode 0 is silent, any other plays.
     */
    void applySettings() {
        GameCanvas.soundActive = GameCanvas.queueMode != 0;
    }

    void saveState() {
        GameCanvas.saveProgress();
    }
}
