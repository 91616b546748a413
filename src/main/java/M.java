import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and the game state once and starts the loop.
 */
public final class M extends MIDlet {
    /** The game canvas. */
    static GameCanvas screen;
    /** The display, for vibration. */
    static Display display;

    protected void startApp() {
        // startApp can run again after pauseApp, so this guard keeps a single canvas, game state
        // and loop thread. Resources load before the canvas is built.
        if (screen == null) {
            display = Display.getDisplay(this);
            Res.load();
            screen = new GameCanvas();
            GameCanvas.gameState = new GameState();
            display.setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
        // The save runs under the canvas lock, which the tests also hold while they change the
        // game state.
        synchronized (screen) {
            screen.saveRun();
        }
    }

    protected void destroyApp(final boolean unconditional) {
        if (screen != null) {
            synchronized (screen) {
                screen.saveRun();
            }
        }
    }
}
