import java.io.File;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Käynnistää pelin MicroEmulatorissa ilman ikkunaa ja painaa puhelimen näppäimiä
public class Phone {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CALL = -10;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    // Uusi puhelin: tyhjä tietovarasto
    public static void start() throws Exception {
        delete(new File(System.getProperty("user.home")));
        restart();
    }

    // Sama puhelin: tietovarasto säilyy
    public static void restart() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", "phone/device.xml",
                "--propertiesjad", "game.jad", "MainMidlet"});
        waitFor(() -> GameCanvas.screen == 2);
    }

    // Logot ja otsikko ohitetaan näppäimillä
    public static void toMenu() throws Exception {
        start();
        while (GameCanvas.screen != 6) {
            int s = GameCanvas.screen;
            press(FIRE);
            waitFor(() -> GameCanvas.screen != s);
        }
        waitFor(() -> GameCanvas.frame >= 0);
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    // Uusi peli valitussa maailmassa: maailman valinta, tason alku ja peliruutu
    public static void newGame() throws Exception {
        toMenu();
        press(FIRE);
        waitFor(() -> GameCanvas.screen == 7);
        press(FIRE);
        waitFor(() -> GameCanvas.screen == 8 && GameCanvas.frame > 2);
        press(FIRE);
        waitFor(() -> GameCanvas.screen == 13);
    }

    public static void press(int keyCode) throws Exception {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getKeyCode() == keyCode) {
                J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                im.buttonPressed(b, (char) 0);
                Thread.sleep(150);
                im.buttonReleased(b, (char) 0);
                Thread.sleep(150);
                return;
            }
        }
        throw new IllegalArgumentException("no key " + keyCode);
    }

    public static void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }

    public static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameCanvas.screen);
            }
            Thread.sleep(20);
        }
    }

    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == MainMidlet.instance;
    }
}
