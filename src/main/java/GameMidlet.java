import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the host starts: it shows the one GameScreen and starts its game thread. */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        boolean first = screen == null;
        if (first) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        if (first) {
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    /** Called by the Exit command: saves the records, then ends the MIDlet. */
    public void quit() {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
