/*
 * Launches the MIDlet in MicroEmulator's headless runner and drives it like a phone. start and
 * restart relaunch it, menu and level press FIRE through the opening screens, press and hold send
 * button events through the emulated input method, and edit runs changes on the display's
 * serial-call thread. Tests then read and write GameCanvas's static fields directly and poll them
 * with waitFor. Those fields outlive a relaunch in the same JVM, so stop puts selected ones back
 * before the next launch.
 */
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Käynnistää pelin MicroEmulatorissa ilman ikkunaa ja painaa puhelimen näppäimiä
public class Phone {

    /**
     * Codes for the device's named buttons. Digit keys are passed as their character codes, for
     * example '9' as 57.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CALL = -10;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    // Uusi puhelin: tyhjä tietovarasto
    public static void start() throws Exception {
        stop();
        // Removing the .microemulator folder under the user's home is what empties the stored data
        // between tests.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        launch();
    }

    // Sama puhelin: tietovarasto säilyy
    public static void restart() throws Exception {
        stop();
        launch();
    }

    // Edellinen MIDlet lopetetaan; uusi alkaa kuin uudessa virtuaalikoneessa
    private static void stop() throws Exception {
        if (running()) {
            // Ending the MIDlet is done on the event thread, and the next launch is not allowed
            // until the bridge no longer reports this instance as current.
            edit(() -> MainMidlet.instance.notifyDestroyed());
            waitFor(() -> !running());
            Thread.sleep(300);
            // Because the game classes come from the system class loader, these statics keep their
            // last values across a relaunch, and they are set back here to their starting values.
            GameCanvas.paused = false;
            GameCanvas.running = true;
            GameCanvas.pendingSaveMode = 0;
            GameCanvas.menuSel = 0;
            GameCanvas.cheatStep = 0;
            GameCanvas.cheatArmed = false;
            GameCanvas.cheatValue = 0;
            GameCanvas.sound = null;
            GameCanvas.soundId = -1;
        }
    }

    private static void launch() throws Exception {
        // --usesystemclassloader makes the game's GameCanvas the same class the tests read, and
        // --rms file keeps records in files, so they survive restart.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", "phone/device.xml",
                "--propertiesjad", "game.jad", "MainMidlet"});
        waitFor(() -> GameCanvas.screen == 2);
    }

    // Logot ja otsikko ohitetaan näppäimillä
    public static void toMenu() throws Exception {
        start();
        menu();
    }

    public static void menu() throws Exception {
        // Exactly one FIRE is pressed per screen, and the loop waits for the screen to change
        // before pressing again, until screen 6 is reached.
        while (GameCanvas.screen != 6) {
            int s = GameCanvas.screen;
            press(FIRE);
            waitFor(() -> GameCanvas.screen != s);
        }
        waitFor(() -> GameCanvas.frame >= 0);
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for a plain file or missing path, which ends the recursion.
        // Children go first because File.delete does not remove a non-empty directory.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    // Uusi peli tasolla n; setup ajetaan ennen kuin taso latautuu
    public static void play(int n, Runnable setup) throws Exception {
        toMenu();
        level(n, setup);
    }

    // Uusi peli valikosta
    public static void level(int n, Runnable setup) throws Exception {
        press(FIRE);
        waitFor(() -> GameCanvas.screen == 7);
        // The level number and setup must be applied on screen 8, before the level loads. This
        // thread waits for that screen while the caller presses FIRE, and join ensures the edit
        // ran before continuing.
        Thread intro = new Thread(() -> {
            try {
                waitFor(() -> GameCanvas.screen == 8);
                edit(() -> {
                    GameCanvas.level = n;
                    GameCanvas.options = 2;
                    setup.run();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        intro.start();
        press(FIRE);
        intro.join();
        // A further FIRE skips the intro, and the wait lasts until the level screen 13 has run
        // past frame 1 with no flash left.
        waitFor(() -> GameCanvas.screen == 8 && GameCanvas.frame > 2);
        press(FIRE);
        waitFor(() -> GameCanvas.screen == 13 && GameCanvas.frame > 1 && GameCanvas.flashFrames == 0);
    }

    // Muutokset pelin tilaan tapahtumasäikeessä pelisilmukan kierrosten välissä
    public static void edit(Runnable r) throws Exception {
        // callSerially queues r on the event thread, and the latch blocks the caller until r has
        // run, so the next statement sees its changes.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MainMidlet.instance).callSerially(() -> {
            r.run();
            done.countDown();
        });
        done.await();
    }

    // Siirtää pelaajan ruutuun
    public static void at(int col, int row) throws Exception {
        edit(() -> {
            // A cell is 16 pixels, so at(2, 2) puts the player at 32, 32, the level-1 start.
            GameCanvas.playerX = col * 16;
            GameCanvas.playerY = row * 16;
            GameCanvas.updateView();
        });
    }

    public static int cell(int col, int row) {
        // Row-major index: cell (3, 2) on a 16-wide map is 35.
        return row * GameCanvas.mapW + col;
    }

    public static int role(int col, int row) {
        return GameCanvas.roleOf(cell(col, row));
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    public static void hold(int keyCode, int ms) throws Exception {
        // The first button with a matching code is pressed for ms, then released, followed by a
        // 150 ms pause so consecutive presses register as separate keys.
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getKeyCode() == keyCode) {
                J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                im.buttonPressed(b, (char) 0);
                Thread.sleep(ms);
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
        waitFor(c, 15000);
    }

    public static void waitFor(Callable<Boolean> c, long ms) throws Exception {
        // On timeout the error names the current screen, which shows where the flow stalled.
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameCanvas.screen);
            }
            Thread.sleep(20);
        }
    }

    public static boolean running() {
        // True only while the instance exists and is still the MIDlet the bridge treats as
        // current.
        return MainMidlet.instance != null && MIDletBridge.getCurrentMIDlet() == MainMidlet.instance;
    }
}
