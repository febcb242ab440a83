/*
 * Plays levels through Phone and checks walking, shooting, enemies, pickups, bombs, teleporters,
 * switches, exits and the shuffled level order by reading GameCanvas map state. Most tests place
 * the player with Phone.at one cell beside a map feature listed above, then hold a direction so
 * the next step lands on it. count tallies cells of one role over the whole map, so appearing or
 * vanishing items and enemies can be checked without knowing their positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Kartta 0 (taso 1): aloitus (2,2); polttoaine (5,2) ja (7,2), hidastus (9,2), pommi (11,2), avain (13,2);
// teleportit (2,4) ja (5,6); ampuja (11,4); portaali (12,5); vihollinen (10,6); bonus (7,7);
// putket (5-9,8); merkityt seinät (11-13,8); uloskäynti (14,9); kytkin (3,10)
public class PlayTest {

    /**
     * Visits every cell from 0 to mapW*mapH−1 once.
     */
    private static int count(int role) {
        int n = 0;
        for (int c = 0; c < GameCanvas.mapW * GameCanvas.mapH; c++) {
            if (GameCanvas.roleOf(c) == role) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theLevelIntroGivesWayToTheLevelAfterFourSeconds() throws Exception {
        Phone.toMenu();
        Phone.keys(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 8);
        assertEquals("Level 1", GameCanvas.text(8, 11).replace("#", "1"));
        long t = System.currentTimeMillis();
        Phone.waitFor(() -> GameCanvas.screen == 13);
        // The intro is timed from when screen 8 is seen, and it must last at least 3.5 s before
        // screen 13.
        assertTrue(System.currentTimeMillis() - t >= 3500);
        assertEquals(16, GameCanvas.mapW);
        assertEquals(32, GameCanvas.playerX);
        assertEquals(32, GameCanvas.playerY);
    }

    @Test
    public void walkingStopsAtWallsAndGoesDiagonallyOnDigits() throws Exception {
        Phone.play(0, () -> { });
        int fuel = GameCanvas.fuel;
        // From the start at x 32, holding LEFT stops at x 16, one cell left, because of the wall
        // beyond.
        Phone.hold(Phone.LEFT, 1500);
        assertEquals(16, GameCanvas.playerX);
        // 9 moves right and down together. 1 then sets heading 7, and walking spends fuel.
        Phone.hold('9', 500);
        assertTrue(GameCanvas.playerX > 16 && GameCanvas.playerY > 32);
        Phone.hold('1', 300);
        assertEquals(7, GameCanvas.heading);
        assertTrue(GameCanvas.fuel < fuel);
    }

    @Test
    public void walkingWrapsAroundAnOpenMap() throws Exception {
        Phone.play(1, () -> { });
        // Map 1 has wrapFlags[3] set. Holding UP from near the top ends below row 5, so the player
        // came around through the bottom edge.
        assertEquals(1, GameCanvas.wrapFlags[3]);
        Phone.hold(Phone.UP, 2000);
        assertTrue(GameCanvas.playerY > 5 * 16);
    }

    // Kartta 2 (taso 3): tason 1 vihollinen ja tason 1 portaali (14,6)
    @Test
    public void shotsTakeLevelsOffEnemiesAndPortals() throws Exception {
        Phone.play(2, () -> { });
        int[] e = new int[1];
        // Finds the first role-9 cell by linear scan and puts the player two cells to its left on
        // the same row, facing heading 2, which sends the shot rightward onto it.
        Phone.edit(() -> {
            GameCanvas.slowTimer = 200;
            while (GameCanvas.roleOf(e[0]) != 9) {
                e[0]++;
            }
            GameCanvas.playerX = (e[0] % GameCanvas.mapW - 2) * 16;
            GameCanvas.playerY = e[0] / GameCanvas.mapW * 16;
            GameCanvas.updateView();
            GameCanvas.heading = 2;
        });
        assertEquals(1, GameCanvas.itemLevel(e[0]));
        Phone.press(Phone.FIRE);
        // The first hit lowers the enemy's level from 1 to 0 while it stays role 9. Waiting for
        // shotDir −1 means no shot is in flight before 5 fires the next one, which removes it for
        // 10 points.
        Phone.waitFor(() -> GameCanvas.roleOf(e[0]) == 9 && GameCanvas.itemLevel(e[0]) == 0);
        Phone.waitFor(() -> GameCanvas.shotDir == -1);
        Phone.press('5');
        Phone.waitFor(() -> GameCanvas.roleOf(e[0]) == 0);
        assertEquals(10, GameCanvas.score);
        // The portal at (14,6) takes two hits the same way, first its value from 1 to 0, then its
        // removal, raising the score from 10 to 30.
        Phone.at(12, 6);
        assertEquals(1, GameCanvas.cellValue(Phone.cell(14, 6)));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.cellValue(Phone.cell(14, 6)) == 0);
        Phone.waitFor(() -> GameCanvas.shotDir == -1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.role(14, 6) == 0);
        assertEquals(30, GameCanvas.score);
    }

    @Test
    public void portalsSendEnemies() throws Exception {
        Phone.play(0, () -> { });
        Phone.at(9, 5);
        // Standing at (9,5), near the portal at (12,5), the count of role-8 cells must rise above
        // its starting value.
        int before = count(8);
        Phone.waitFor(() -> count(8) > before);
    }

    @Test
    public void touchingAnEnemyCostsFuel() throws Exception {
        Phone.play(0, () -> { });
        // Emptying the portal cell stops new role-8 cells, so the count can reach zero once
        // contact at (8,6) removes the existing one for 10 fuel.
        Phone.edit(() -> GameCanvas.tileId[Phone.cell(12, 5)] = 0);
        Phone.at(8, 6);
        int fuel = GameCanvas.fuel;
        Phone.waitFor(() -> count(8) == 0);
        assertEquals(10, GameCanvas.fuelLost);
        assertTrue(GameCanvas.fuel <= fuel - 10);
    }

    @Test
    public void theShooterShootsAtThePlayer() throws Exception {
        Phone.play(0, () -> { });
        Phone.at(8, 4);
        Phone.waitFor(() -> GameCanvas.enemyShots > 0);
    }

    @Test
    public void theBomberThrowsBombs() throws Exception {
        Phone.play(1, () -> { });
        Phone.at(3, 3);
        Phone.waitFor(() -> GameCanvas.bombsActive > 0);
    }

    @Test
    public void theThiefStealsAKeyAndGetsAway() throws Exception {
        Phone.play(2, () -> { });
        Phone.edit(() -> {
            for (int c = 0; c < GameCanvas.mapW * GameCanvas.mapH; c++) {
                // Removes every role-12 cell, then places id 173 (role 12 per
                // tileIdsFallInTheirKinds) at (10,8), next to the player at (9,8), who holds one
                // key.
                if (GameCanvas.roleOf(c) == 12) {
                    GameCanvas.clearCell(c);
                }
            }
            GameCanvas.tileId[Phone.cell(10, 8)] = (byte) 173;
            GameCanvas.keyCount = 1;
            GameCanvas.playerX = 9 * 16;
            GameCanvas.playerY = 8 * 16;
            GameCanvas.updateView();
        });
        // The key count drops to 0 with placeItem 6, and the away message may take up to 60 s.
        Phone.waitFor(() -> GameCanvas.keyCount == 0 && GameCanvas.placeItem == 6);
        Phone.waitFor(() -> GameCanvas.msgShowing && GameCanvas.msgBuf.toString().equals("The thief got away with your key."), 60000);
    }

    @Test
    public void theAlarmBringsAThief() throws Exception {
        // setup sets alarmWait 0, and alarmTimer starts at −1. After a step down, forcing
        // alarmTimer to 2 must bring exactly one role-12 cell.
        Phone.play(0, () -> GameCanvas.alarmWait = 0);
        assertEquals(-1, GameCanvas.alarmTimer);
        Phone.hold(Phone.DOWN, 300);
        Phone.edit(() -> GameCanvas.alarmTimer = 2);
        Phone.waitFor(() -> count(12) == 1);
    }

    @Test
    public void pickupsFillTheHud() throws Exception {
        Phone.play(0, () -> { });
        int fuel = GameCanvas.fuel;
        // Each pickup sits one cell right of where at() places the player, so a short RIGHT hold
        // steps onto it. Two fuels add over 190, the bomb scores 100, and the bonus at (7,7) takes
        // the score to 200.
        Phone.at(4, 2);
        Phone.hold(Phone.RIGHT, 400);
        Phone.at(6, 2);
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(GameCanvas.fuel > fuel + 190);
        Phone.at(8, 2);
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(GameCanvas.slowTimer > 0);
        Phone.at(10, 2);
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(1, GameCanvas.bombCount);
        assertEquals(100, GameCanvas.score);
        Phone.at(12, 2);
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(1, GameCanvas.keyCount);
        Phone.at(6, 7);
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(200, GameCanvas.score);
        assertEquals(1, GameCanvas.bonusKills);
        // None of the six pickup roles may remain after all are collected.
        assertEquals(0, count(13) + count(14) + count(17) + count(18) + count(19) + count(22));
    }

    @Test
    public void aPowerUpIsPickedUpWithItsMessage() throws Exception {
        // setup sets countdown 0. The first role-20 cell's value is the power index, and picking
        // it up must set exactly that bit of powerMask and show its name from text group 5.
        Phone.play(0, () -> GameCanvas.countdown = 0);
        int c = 0;
        while (GameCanvas.roleOf(c) != 20) {
            c++;
        }
        int power = GameCanvas.cellValue(c);
        Phone.at(c % GameCanvas.mapW, c / GameCanvas.mapW);
        Phone.waitFor(() -> GameCanvas.powerMask == 1 << power && GameCanvas.msgShowing);
        assertEquals("Power-up: " + GameCanvas.text(5, power) + "!", GameCanvas.msgBuf.toString());
    }

    @Test
    public void hintsShowEachMessageOnce() throws Exception {
        Phone.play(0, () -> { });
        // Options 3 turns the hints on. The second fuel is picked up (no role-14 cell left), but
        // its hint is not shown again.
        GameCanvas.options = 3;
        Phone.at(4, 2);
        Phone.hold(Phone.RIGHT, 400);
        Phone.waitFor(() -> GameCanvas.msgShowing);
        assertEquals("Fuel picked up!", GameCanvas.msgBuf.toString());
        Phone.waitFor(() -> !GameCanvas.msgShowing);
        Phone.at(6, 2);
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(0, count(14));
        assertTrue(!GameCanvas.msgShowing);
    }

    @Test
    public void keyZeroBlastsTheScreen() throws Exception {
        Phone.play(0, () -> { });
        // One key and slowTimer 200 are given first. Key 0 at (9,5) spends the key and clears both
        // the portal at (12,5) and the shooter at (11,4).
        Phone.edit(() -> {
            GameCanvas.keyCount = 1;
            GameCanvas.slowTimer = 200;
        });
        Phone.at(9, 5);
        Phone.press('0');
        Phone.waitFor(() -> GameCanvas.keyCount == 0 && Phone.role(12, 5) == 0 && Phone.role(11, 4) == 0);
        assertTrue(GameCanvas.score > 0);
    }

    @Test
    public void aBombOpensThePipeRun() throws Exception {
        Phone.play(0, () -> { });
        Phone.at(7, 7);
        // Without a bomb the pipe at (7,8) stops the player at row 7. With one, the whole run in
        // columns 5–9 opens and the bomb is spent.
        Phone.hold(Phone.DOWN, 500);
        assertEquals(7 * 16, GameCanvas.playerY);
        assertEquals(5, Phone.role(7, 8));
        Phone.edit(() -> GameCanvas.bombCount = 1);
        Phone.hold(Phone.DOWN, 500);
        for (int col = 5; col <= 9; col++) {
            assertTrue(Phone.role(col, 8) != 5);
        }
        assertEquals(0, GameCanvas.bombCount);
    }

    @Test
    public void teleportersMoveThePlayer() throws Exception {
        Phone.play(0, () -> { });
        // Lähempi teleportti (2,7) ilman vapaata naapuria ohitetaan
        Phone.edit(() -> {
            // Copies the teleporter tile from (2,4) onto (2,7), then fills every empty cell of the
            // 3×3 block in columns 1–3, rows 6–8 with the tile at (0,1). n%3 and n/3 walk that
            // block, so (2,7) has no free neighbour.
            GameCanvas.tileId[Phone.cell(2, 7)] = GameCanvas.tileId[Phone.cell(2, 4)];
            for (int n = 0; n < 9; n++) {
                if (Phone.role(1 + n % 3, 6 + n / 3) == 0) {
                    GameCanvas.tileId[Phone.cell(1 + n % 3, 6 + n / 3)] = GameCanvas.tileId[Phone.cell(0, 1)];
                }
            }
        });
        Phone.at(2, 3);
        Phone.hold(Phone.DOWN, 300);
        // Stepping down onto (2,4) must land the player at (5,5), beside the teleporter at (5,6),
        // and the copied one must remain role 2.
        Phone.waitFor(() -> GameCanvas.playerX == 5 * 16 && GameCanvas.playerY == 5 * 16);
        assertEquals(2, Phone.role(2, 7));
    }

    @Test
    public void theSwitchClearsTheMarkedWalls() throws Exception {
        Phone.play(0, () -> { });
        // The tile at (10,8) changes from id 154 to 152 when the switch at (3,10) is stepped on,
        // and the walls and the switch become role 0.
        assertEquals(148 + 6, GameCanvas.tileId[Phone.cell(10, 8)] & 255);
        Phone.at(3, 9);
        Phone.hold(Phone.DOWN, 500);
        Phone.waitFor(() -> Phone.role(12, 8) == 0);
        assertEquals(0, Phone.role(11, 8) + Phone.role(13, 8) + Phone.role(3, 10));
        assertEquals(148 + 4, GameCanvas.tileId[Phone.cell(10, 8)] & 255);
    }

    @Test
    public void anExitSlidesToTheNextLevelAfterThePowerList() throws Exception {
        Phone.play(0, () -> { });
        // powerMask 1 makes the power list (screen 16) appear. FIRE then leads to level 1, whose
        // map is 12 wide.
        Phone.edit(() -> GameCanvas.powerMask = 1);
        Phone.at(14, 10);
        Phone.hold(Phone.UP, 500);
        Phone.waitFor(() -> GameCanvas.screen == 16);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 8);
        assertEquals(1, GameCanvas.level);
        Phone.waitFor(() -> GameCanvas.screen == 13);
        assertEquals(12, GameCanvas.mapW);
    }

    @Test
    public void aFinalStageEndsWithTheBonusOrWhenTimeIsUp() throws Exception {
        // Level 25 runs as a final stage with exactly one role-1 cell. Stepping on it with
        // bonusKills 2 shows screen 14 with a score of 200, and setting frame to 299 then leads to
        // screen 15.
        Phone.play(25, () -> {
            GameCanvas.cheatArmed = true;
            GameCanvas.finalStage = true;
        });
        assertEquals(1, count(1));
        int c = 0;
        while (GameCanvas.roleOf(c) != 1) {
            c++;
        }
        Phone.edit(() -> GameCanvas.bonusKills = 2);
        Phone.at(c % GameCanvas.mapW - 1, c / GameCanvas.mapW);
        Phone.hold(Phone.RIGHT, 500);
        Phone.waitFor(() -> GameCanvas.screen == 14);
        assertEquals(GameCanvas.bonusKills * 100, GameCanvas.score);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 13 && GameCanvas.frame > 1);
        Phone.edit(() -> GameCanvas.frame = 299);
        Phone.waitFor(() -> GameCanvas.screen == 15);
    }

    @Test
    public void runningOutOfFuelEndsTheGameWithoutARankingScore() throws Exception {
        Phone.play(0, () -> { });
        // With score 0 the game over returns to the menu, unlike the 4500 in MenuTest, which opens
        // name entry on screen 10.
        GameCanvas.fuel = 0;
        Phone.waitFor(() -> GameCanvas.msgShowing && GameCanvas.msgBuf.toString().startsWith("GAME OVER"));
        Phone.waitFor(() -> GameCanvas.frame >= GameCanvas.dyingFrame + 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == 6);
    }

    @Test
    public void tileIdsFallInTheirKinds() throws Exception {
        Phone.play(0, () -> { });
        // Pairs of tile id and expected role, looked up through kindIndex into tileRole.
        int[][] idRole = {{0, 0}, {3, 0}, {148, 3}, {164, 3}, {173, 12}, {188, 20}, {193, 20}, {194, 1}, {207, 19}, {213, 18}};
        for (int[] p : idRole) {
            assertEquals("id " + p[0], p[1], GameCanvas.tileRole[GameCanvas.kindIndex(p[0])]);
        }
    }

    @Test
    public void aBombedPipeRingClearsAllRound() throws Exception {
        // setup gives one bomb. Going up from (12,5) opens every pipe in the 3×3 block of columns
        // 11–13, rows 2–4.
        Phone.play(2, () -> GameCanvas.bombCount = 1);
        Phone.at(12, 5);
        Phone.hold(Phone.UP, 500);
        for (int row = 2; row <= 4; row++) {
            for (int col = 11; col <= 13; col++) {
                assertTrue(Phone.role(col, row) != 5);
            }
        }
    }

    @Test
    public void laterLevelsComeOnceEachWithFinalStagesApart() throws Exception {
        Phone.play(0, () -> { });
        // The first 22 entries must hold each of levels 7–28 exactly once. A level at 25 or above
        // may not come first and must have levels below 25 on both sides.
        GameCanvas.shuffleLevels();
        int[] seen = new int[29];
        for (int i = 0; i < 22; i++) {
            int l = GameCanvas.levelOrder[i];
            seen[l]++;
            if (l >= 25) {
                assertTrue(i > 0 && GameCanvas.levelOrder[i - 1] < 25 && GameCanvas.levelOrder[i + 1] < 25);
            }
        }
        for (int l = 7; l < 29; l++) {
            assertEquals(1, seen[l]);
        }
    }
}
