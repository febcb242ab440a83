/*
 * Drives the game's menus through emulated key presses and checks the static GameCanvas fields
 * after each step. The tests cover moving around the world-select grid, toggling options that
 * survive a restart, the high-score tables and multi-tap name entry after a ranking game over.
 * Each test starts from Phone.toMenu or Phone.play, which wipe the stored data first, so the
 * default names, scores and options are what the assertions see.
 */
import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class MenuTest {

    /**
     * Starts a new phone with empty storage, skips to the menu and opens menu entry item.
     */
    private static void open(int item) throws Exception {
        Phone.toMenu();
        choose(item);
    }

    /**
     * Steps down with DOWN until menuSel reaches item, then fires and waits for screen 7 + item:
     * entry 0 opens screen 7, entry 3 screen 10 and entry 5 screen 12.
     */
    private static void choose(int item) throws Exception {
        while (GameCanvas.menuSel != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 7 + item);
    }

    @Test
    public void worldSelectMovesAroundTheGridAndStartsTheChosenWorld() throws Exception {
        open(0);
        // keys and cells pair up by index, and each expected subSel is awaited before the next
        // press, so a wrong move fails at that step rather than at the end.
        int[] keys = {Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.LEFT, Phone.DOWN};
        int[] cells = {0, 1, 2, 3, 0, 1, 2, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            int cell = cells[i];
            Phone.waitFor(() -> GameCanvas.subSel == cell);
        }
        // From cell 1, RIGHT then FIRE starts the chosen world on screen 8, and world must then be
        // 2.
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 8);
        assertEquals(2, GameCanvas.world);
    }

    @Test
    public void optionsToggleAndAreKeptAfterARestart() throws Exception {
        open(2);
        // A fresh phone starts with options 3. FIRE gives 2, DOWN then LEFT gives 0 and RIGHT
        // gives 2 again, and with 2 the menu tone soundId 0 is playing.
        assertEquals(3, GameCanvas.options);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.options == 2);
        Phone.keys(Phone.DOWN, Phone.LEFT);
        Phone.waitFor(() -> GameCanvas.options == 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameCanvas.options == 2);
        assertEquals(0, GameCanvas.soundId);
        assertEquals(Sound.SOUND_PLAYING, GameCanvas.sound.state);
        // SOFT_RIGHT returns to screen 6. restart keeps the stored data, so options still being 2
        // after the relaunch reaches screen 3 shows the value was saved.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameCanvas.screen == 6);
        Phone.restart();
        Phone.waitFor(() -> GameCanvas.screen == 3);
        assertEquals(2, GameCanvas.options);
    }

    @Test
    public void highScoresShowFivePlacesOfEachWorld() throws Exception {
        open(3);
        assertEquals(0, GameCanvas.world);
        // The names are three letters each, packed in one buffer, so the first 15 characters are
        // world 0's five places, with scores from 5000 in place 0 down to 1000 in place 4.
        assertEquals("ANNANNANNANNANN", GameCanvas.scoreNames.toString().substring(0, 15));
        assertEquals(5000, GameCanvas.scores[0]);
        assertEquals(1000, GameCanvas.scores[4]);
        // LEFT from world 0 wraps to the last world, 3, and RIGHT wraps back to 0.
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> GameCanvas.world == 3);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameCanvas.world == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 6);
    }

    @Test
    public void aRankingScoreAtGameOverTakesANameByMultiTap() throws Exception {
        Phone.play(0, () -> { });
        // Four worlds × five places × three letters gives 60 characters.
        assertEquals(60, GameCanvas.scoreNames.length());
        // 4500 lies below 5000 and above the old place-1 score, so it takes place 1 (selectedScore
        // 1), and the old 4000 moves down to place 2.
        GameCanvas.score = 4500;
        GameCanvas.fuel = 0;
        Phone.waitFor(() -> GameCanvas.dying && GameCanvas.frame >= GameCanvas.dyingFrame + 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 10 && GameCanvas.selectedScore == 1);
        // The waits expect that a different key commits the pending letter (B from 2,2).
        // SOFT_RIGHT drops the pending letter from 3, and 8 leaves T as the uncommitted cursor
        // letter.
        Phone.keys('2', '2', '3', '3', Phone.SOFT_RIGHT, '8');
        Phone.waitFor(() -> "B".equals(GameCanvas.nameBuf.toString()) && GameCanvas.nameCursor == 'T');
        // Three presses of 4 cycle to I, and FIRE commits it. The next FIRE ends the entry and
        // returns to the menu.
        Phone.keys('4', '4', '4', Phone.FIRE);
        Phone.waitFor(() -> "BTI".equals(GameCanvas.nameBuf.toString()));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 6);
        Phone.restart();
        Phone.waitFor(() -> GameCanvas.screen == 3);
        // After a restart the new name sits in characters 3–5 (place 1) and the length is still
        // 60, so inserting a name drops a name instead of growing the buffer.
        assertEquals("ANNBTIANNANNANN", GameCanvas.scoreNames.toString().substring(0, 15));
        assertEquals(60, GameCanvas.scoreNames.length());
        assertEquals(4500, GameCanvas.scores[1]);
        assertEquals(4000, GameCanvas.scores[2]);
    }

    @Test
    public void helpAndCreditsGoBackOnFire() throws Exception {
        // Help is entry 4 (screen 11) and credits entry 5 (screen 12). FIRE on either returns to
        // screen 6, but on credits FIRE is pressed only once frame has passed 30.
        open(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 6);
        choose(5);
        Phone.waitFor(() -> GameCanvas.frame > 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 6);
    }
}
