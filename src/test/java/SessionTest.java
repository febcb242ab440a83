/*
 * Checks saving and continuing, pausing when the canvas is hidden, the tone bytes kept by Sound,
 * and the level-skip key code. continueGame selects menu entry 1 and fires through the intro to
 * the level screen. Tests relaunch with restart when the stored data has to survive, and with
 * start or toMenu when it has to be empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

// Tallennus ja jatkaminen, tauko, äänet ja tasonohituskoodi
public class SessionTest {

    private static void continueGame() throws Exception {
        // Unlike MenuTest.choose, this waits for the level intro on screen 8, because continuing
        // goes straight to a level.
        while (GameCanvas.menuSel != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 8 && GameCanvas.frame > 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 13);
    }

    @Test
    public void leavingAGameSavesItAndContinueResumesIt() throws Exception {
        Phone.play(0, () -> { });
        Phone.at(10, 2);
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(1, GameCanvas.bombCount);
        // Rounds the pixel position to the nearest column, for example (170 + 8) / 16 = 11. After
        // continuing, playerX must be exactly that column × 16, and the bomb cell (11,2) must stay
        // empty.
        int x = (GameCanvas.playerX + 8) / 16;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.screen == 6 && GameCanvas.pendingSaveMode == 0);
        assertTrue(GameCanvas.hasSave);
        Phone.restart();
        Phone.menu();
        continueGame();
        assertEquals(1, GameCanvas.bombCount);
        assertEquals(100, GameCanvas.score);
        assertEquals(0, Phone.role(11, 2));
        assertEquals(x * 16, GameCanvas.playerX);
    }

    @Test
    public void continueWithoutASavedGameStartsANewOne() throws Exception {
        Phone.toMenu();
        // With nothing saved, Continue opens screen 7, as a new game does.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 7);
    }

    @Test
    public void aGameOverKeepsTheProgressButNotTheMap() throws Exception {
        Phone.play(1, () -> { });
        // A game over on level 1 removes the save, yet Continue starts level 1 again with score 0
        // and fuel above 1900.
        GameCanvas.fuel = 0;
        Phone.waitFor(() -> GameCanvas.dying && GameCanvas.frame >= GameCanvas.dyingFrame + 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 6 && GameCanvas.pendingSaveMode == 0);
        assertFalse(GameCanvas.hasSave);
        continueGame();
        assertEquals(1, GameCanvas.level);
        assertEquals(0, GameCanvas.score);
        assertTrue(GameCanvas.fuel > 1900);
    }

    @Test
    public void hidingTheGamePausesAndSavesItAndTheCallKeyResumes() throws Exception {
        Phone.play(0, () -> { });
        Display display = Display.getDisplay(MainMidlet.instance);
        // Showing a Form hides the canvas, which must pause and save. Back on the canvas FIRE
        // keeps the pause, and only CALL resumes it.
        Phone.edit(() -> display.setCurrent(new Form("call")));
        Phone.waitFor(() -> GameCanvas.paused);
        assertTrue(GameCanvas.hasSave);
        Phone.edit(() -> display.setCurrent(GameCanvas.canvas));
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.paused);
        Phone.press(Phone.CALL);
        Phone.waitFor(() -> !GameCanvas.paused);
        int frame = GameCanvas.frame;
        Phone.waitFor(() -> GameCanvas.frame > frame + 5);
        // pauseApp and startApp are called on the event thread, and frames must advance again
        // afterwards.
        Phone.edit(() -> MainMidlet.instance.pauseApp());
        assertTrue(GameCanvas.paused);
        Phone.edit(() -> MainMidlet.instance.startApp());
        Phone.waitFor(() -> GameCanvas.frame > frame + 10);
    }

    @Test
    public void eachSoundHasItsOwnToneAndTheOptionSilencesThem() throws Exception {
        Phone.toMenu();
        assertEquals(0, GameCanvas.soundId);
        Set<String> tones = new HashSet<>();
        // For each of the 19 sounds the tone data starts with 2, 0x4A, 0x3A. ISO-8859-1 maps each
        // byte to one character, so a duplicate string means two sounds share identical bytes.
        for (int id = 0; id < 19; id++) {
            int snd = id;
            Phone.edit(() -> {
                GameCanvas.stopSound(false);
                GameCanvas.playSound(snd);
            });
            byte[] b = GameCanvas.sound.data;
            assertEquals(Sound.SOUND_PLAYING, GameCanvas.sound.state);
            assertArrayEquals(new byte[] {2, 0x4A, 0x3A}, new byte[] {b[0], b[1], b[2]});
            assertTrue(tones.add(new String(b, "ISO-8859-1")));
        }
        Phone.edit(() -> {
            // With options 1, playing a sound leaves soundId at −1.
            GameCanvas.options = 1;
            GameCanvas.stopSound(false);
            GameCanvas.playSound(5);
        });
        assertEquals(-1, GameCanvas.soundId);
    }

    @Test
    public void theTitleMessageAndBigEnemySoundsAreNotCut() throws Exception {
        Phone.toMenu();
        // Sounds 2, 3 and 13 keep playing when 12 is asked for. Sound 4, in contrast, is replaced
        // by 12.
        int[] kept = {2, 3, 13};
        for (int k : kept) {
            Phone.edit(() -> {
                GameCanvas.stopSound(false);
                GameCanvas.playSound(k);
                GameCanvas.playSound(12);
            });
            assertEquals(k, GameCanvas.soundId);
        }
        Phone.edit(() -> {
            GameCanvas.playSound(12);
            GameCanvas.stopSound(false);
            GameCanvas.playSound(4);
            GameCanvas.playSound(12);
        });
        assertEquals(12, GameCanvas.soundId);
    }

    @Test
    public void theLevelSkipCodeEndsALevelAndPicksTheNext() throws Exception {
        Phone.start();
        // A wrong fourth digit resets cheatStep to 0. The full ten-digit sequence arms the code
        // and plays sound 9.
        Phone.keys('0', '3', '6', '5');
        assertEquals(0, GameCanvas.cheatStep);
        Phone.keys('0', '3', '6', '9', '2', '5', '8', '1', '4', '7');
        assertTrue(GameCanvas.cheatArmed);
        assertEquals(9, GameCanvas.soundId);
        Phone.menu();
        Phone.level(0, () -> { });
        // In level 0, 1 then 2 followed by CALL ends the level and picks level 11 as the next.
        Phone.keys('1', '2');
        Phone.press(Phone.CALL);
        Phone.waitFor(() -> GameCanvas.screen == 8);
        assertEquals(11, GameCanvas.level);
        assertEquals(11, GameCanvas.levelNum());
    }
}
