import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the host starts: it shows the one GameScreen and starts its game thread. */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            // Resumed, with the screen still current: setting it again would have MicroEmulator
            // hide it after showing it, so it is only told that it shows again.
            screen.showNotify();
        }
    }

    /**
     * The host pauses the MIDlet without hiding its screen (MicroEmulator does so when its window
     * is minimised): the screen is told, so that it stops its sounds and the game.
     */
    protected void pauseApp() {
        screen.hideNotify();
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
