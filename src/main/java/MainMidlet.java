/*
 * Entry point: installs a new GameCanvas as the screen when constructed, then relays the
 * platform's pause and start calls to GameCanvas's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance;

    public MainMidlet() {
        // Publishes the running MIDlet through a static field.
        instance = this;
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    public void pauseApp() {
        GameCanvas.canvas.pauseGame();
        GameCanvas.running = false;
    }

    public void startApp() {
        GameCanvas.canvas.resumeGame();
        GameCanvas.paused = false;
    }

    public void destroyApp(boolean unconditional) {
    }
    
}
