import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    // ----------------------------------------------------------------------------------------------------
    // PELIN MUUTTUJAT
    // ----------------------------------------------------------------------------------------------------
    public static GameCanvas canvas = null;
    public static boolean running = true;
    public static boolean paused = false;
    public static boolean powerUpWaits;
    public static int pendingSaveMode = 0;
    public static boolean loadRequested;
    public static String[] texts = new String[10];
    public static String appVersion = MainMidlet.instance.getAppProperty("MIDlet-Version");
    public static int cheatStep = 0;
    public static boolean cheatArmed = false;
    public static int cheatValue = 0;
    public static long lightTimer;
    public static boolean levelEnded;
    public static boolean hasSave;
    public static int options;
    public static Graphics gfx;
    public static int viewHeight;
    public static Image scene;
    public static int camCol;
    public static int camRow;
    public static short[] tileCache;
    public static int viewCols;
    public static int viewRows;
    public static int firstCol;
    public static int firstRow;
    public static Image[] images = new Image[19];
    public static byte[] spriteBytes;
    public static short[] palette;
    public static Sound sound = null;
    public static int soundId = -1;
    public static short[] imageW;
    public static short[][] imagePixels;
    public static Font fontSmall;
    public static Font fontDefault;
    public static Font fontBig;
    public static Random rng = new Random();
    public static boolean redraw;
    public static int redrawFrames;
    public static long stateTime;
    public static long nextFrame;
    public static StringBuffer scoreNames = new StringBuffer(60);
    public static int[] scores = new int[20];
    public static StringBuffer nameBuf = new StringBuffer(3);
    public static char nameCursor;
    public static int frame;
    public static boolean blinkFlip = false;
    public static boolean blinkOn = false;
    public static int blinkA = 0;
    public static int blinkB = 0;
    public static int animTick = 0;
    public static int lastMoveFrame;
    public static int pendingKey;
    public static int screen = 0;
    public static int keyMask;
    public static int menuSel = 0;
    public static int subSel;
    public static boolean optionsDirty;
    public static int mapW;
    public static int mapH;
    public static byte[] tileKind = new byte[24];
    public static byte[] tileCount = new byte[23];
    public static byte[] tileRole = new byte[23];
    public static int inputX;
    public static int inputY;
    public static int stepX;
    public static int stepY;
    public static int lastInputX;
    public static int lastInputY;
    public static int shotDir;
    public static int shotAge;
    public static int sweepX;
    public static int sweepY;
    public static int enemyShots;
    public static int[] enemyShotDir = new int[8];
    public static int[] enemyShotPos = new int[8];
    public static int bombsActive;
    public static int[] bombTimers = new int[5];
    public static int[] bombFrom = new int[5];
    public static int[] bombTo = new int[5];
    public static int[] popFx = new int[16];
    public static byte[] wrapFlags = new byte[4];
    public static int levelStep;
    public static boolean finalStage;
    public static boolean blastFlash = false;
    public static int moveStep;
    public static int targetCell;
    public static int pulseFrames;
    public static int flicker;
    public static int slideCounter;
    public static int slideFrom;
    public static int slideTo;
    public static int popupTimer;
    public static int popupCell;
    public static int flashFrames;
    public static boolean flashHit;
    public static int flashAt;
    public static StringBuffer popupText = new StringBuffer(4);
    public static int viewX;
    public static int viewY;
    public static boolean dying;
    public static int dyingFrame;
    public static int ramCell;
    public static int selectedScore;
    public static int cursorTimeout;
    public static int activityLevel;
    public static int spawnTimer;
    public static int spawnLimit;
    public static boolean[] dirtyHud = new boolean[4];
    public static int thiefCell;
    public static StringBuffer msgBuf = new StringBuffer(64);
    public static boolean msgShowing;
    public static long msgTime;
    public static int powerType;
    public static int fuelLost;
    public static int pltOffset;
    public static int chunkPos;
    public static int[] paletteRgb;
    public static byte[] pngBytes;
    public static byte[] tileId;
    public static byte[] tileRand;
    public static byte[] tileData;
    public static int level;
    public static int cyclePos;
    public static int countdown;
    public static int alarmWait;
    public static byte[] levelOrder = new byte[22];
    public static int heading;
    public static int combo;
    public static int world = 0;
    public static int bombCount;
    public static int keyCount;
    public static int score;
    public static int fuel;
    public static int turnCounter;
    public static int alarmTimer;
    public static int powerMask;
    public static int playerX;
    public static int playerY;
    public static int bonusKills;
    public static int slowTimer;
    public static int shownMessages;
    public static int placeItem;
    public static int lastFrame;

    public GameCanvas() {

        canvas = this;

        viewHeight = 128;
        // Määrittelee fontin
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBig = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontDefault = fontSmall;

        tileCache = new short[(9 * 9)];

        try {
            // Lataa tekstit
            InputStream st = canvas.getClass().getResourceAsStream("/texts.dat");
            byte[] b = new byte[(st.read() & 0xFF) + (st.read() << 8)];
            readFully(st, b);

            for (int i = 0, ix = 0, j = 0; i < 10; i++) {
                for (j = 0; b[ix + j] != 0x00; j++) {
                }
                texts[i] = new String(b, ix, j);
                ix += j + 1;
            }
            changeScreen(1);
        } catch (Exception e) {

        }
    }

    // Käynnistetään tick() kun JVM kysyy
    public void run() {
        if (running) {
            tick();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PELILOGIIKKA
    // ----------------------------------------------------------------------------------------------------
    // Ruudut: 1 käynnistys, 2-4 logot, 5 otsikko, 6 valikko, 7 maailman valinta, 8 tason alku,
    // 9 asetukset, 10 ennätykset, 11 ohjekuva, 12 tekijät, 13 peli, 14-16 tason loppu
    public static void tick() {
        long time = System.currentTimeMillis();

        if (time - nextFrame < 90L) {
            if (MainMidlet.instance != null) {
                Display.getDisplay(MainMidlet.instance).callSerially(canvas);
            }
            return;
        }
        nextFrame = Math.max(time, nextFrame + 100L);

        // Pysäyttää pelin jos 'paused' arvo on true
        if (paused) {
            return;
        }

        try {
            int key = pendingKey;
            pendingKey = 0;

            if (pendingSaveMode != 0) {
                saveState(pendingSaveMode == 2);
                pendingSaveMode = 0;
            }

            // Paluunäppäin
            if (key == -1 && !flagSet(screen, 60)) {
                if (screen == 6) {
                    MainMidlet.instance.notifyDestroyed();
                    return;
                }

                if (screen == 10 && selectedScore != -1) {
                    if (nameBuf.length() <= 0 && nameCursor == '_') {
                        saveScores();
                        changeScreen(6);
                    } else if (nameCursor != '_') {
                        nameCursor = '_';
                    } else {
                        nameBuf.deleteCharAt(nameBuf.length() - 1);
                    }
                } else if (screen == 13 && dying) {
                    dyingFrame = frame - 100;
                } else if (screen != 8) {
                    if (flagSet(screen, 122880)) {
                        stopSound(false);
                        pendingSaveMode = 2;
                    }

                    if (screen == 9 && optionsDirty) {
                        saveScores();
                    }

                    changeScreen(6);
                }
            }

            switch (screen) {
                case 1:
                    lightTimer = System.currentTimeMillis();
                    loadScores();
                    changeScreen(2);
                    break;

                case 2:
                case 3:
                case 4:
                    if (key == 0 && System.currentTimeMillis() - stateTime < 3000L) {
                        break;
                    }
                    changeScreen(screen + 1);
                    break;

                case 5:
                    if (key != 0) {
                        changeScreen(6);
                    }
                    break;

                case 6:
                    if (frame >= 0) {
                        if (key == UP) {
                            menuSel = (menuSel + 6 - 1) % 6;
                        }
                        if (key == DOWN) {
                            menuSel = (menuSel + 1) % 6;
                        }

                        if (key == FIRE) {
                            if (menuSel == 1 && !loadState(false)) {
                                menuSel = 0;
                            }

                            changeScreen(menuSel + 7);

                            if (menuSel == 1) {
                                loadRequested = true;
                            }
                        }
                        break;
                    }

                    if (key != 0) {
                        frame = 0;
                    }
                    break;

                case 7:
                    if (key == UP) {
                        subSel = "\000\000\003\003\001\001\002\002\000\001\001\000\003\002\002\003".charAt(subSel);
                    }
                    if (key == DOWN) {
                        subSel = "\000\000\003\003\001\001\002\002\000\001\001\000\003\002\002\003".charAt(subSel + 4);
                    }
                    if (key == LEFT) {
                        subSel = "\000\000\003\003\001\001\002\002\000\001\001\000\003\002\002\003".charAt(subSel + 8);
                    }
                    if (key == RIGHT) {
                        subSel = "\000\000\003\003\001\001\002\002\000\001\001\000\003\002\002\003".charAt(subSel + 12);
                    }
                    if (key == FIRE) {
                        world = subSel;
                        shownMessages = 0;
                        levelStep = 0;
                        cyclePos = 0;
                        level = 0;
                        countdown = 7 + rand(4);
                        alarmWait = 7 + rand(4);
                        shuffleLevels();
                        resetPlayer();
                        changeScreen(8);
                    }
                    break;

                case 8:
                    // Lataa tason ja maailman grafiikat
                    if (frame == 2) {
                        scene = null;
                        images[16] = images[7] = null;

                        if (!finalStage) {
                            playSound(1);
                        }

                        loadLevel();

                        InputStream st = canvas.getClass().getResourceAsStream("/world.dat");
                        byte[] b = new byte[20];
                        readFully(st, b);
                        for (int i = 0; i < 10; i++) {
                            int siz = (b[i * 2 + 1] << 8) + (b[i * 2] & 0xFF);

                            if (i != world && i != world + 1 && i != 4 + world && !flagSet(i, 832)) {
                                st.skip(siz);
                            } else {
                                byte[] data = new byte[siz];
                                readFully(st, data);

                                if (i == world) {
                                    spriteBytes = data;
                                    palette = new short[608];

                                    for (int n = 0; n < 16; n++) {
                                        short col = (short) ((spriteBytes[n * 2] & 0xFF) << 8 | spriteBytes[n * 2 + 1] & 0xFF);
                                        palette[576 + n] = col;

                                        for (int j = 0; j < 3; j++) {
                                            if (col == shortColor("\103\000\000\073\000\000\272\000\000\322\000\000".charAt(3 * world + j) & 0xFF)) {
                                                col = shortColor("\327\000\000\327\000\000\327\000\000\327\000\000".charAt(3 * world + j) & 0xFF);
                                            }
                                        }

                                        palette[592 + n] = col;
                                    }
                                }

                                if (i == 4 + world) {
                                    images[12] = Image.createImage(data, 0, data.length);
                                }

                                if (i == 6) {
                                    images[13] = Image.createImage(data, 0, data.length);
                                }

                                if (i == 8) {
                                    images[14] = Image.createImage(data, 0, data.length);
                                }

                                if (i == 9) {
                                    images[15] = Image.createImage(data, 0, data.length);
                                }
                            }
                        }
                        st.close();
                    }

                    // 4 sekunnin jälkeen siirtyy peliruutuun
                    if (frame > 2 && (System.currentTimeMillis() - stateTime >= 4000L || key == FIRE)) {
                        changeScreen(13);
                    }
                    break;

                case 9:
                    // Hoitaa asetusvalikkon liikkeitä
                    if (key == UP) {
                        subSel = (subSel + 2 - 1) % 2;
                    }
                    if (key == DOWN) {
                        subSel = (subSel + 1) % 2;
                    }

                    if (key != LEFT && key != RIGHT && key != FIRE) {
                        break;
                    }

                    redraw = true;
                    options ^= (1 << subSel);
                    if (subSel == 1) {
                        if ((options & 2) != 0) {
                            playSound(0);
                        } else {
                            stopSound(false);
                        }
                    }
                    optionsDirty = true;
                    break;

                case 10:
                    if (selectedScore == -1) {
                        if (key == FIRE) {
                            changeScreen(6);
                        }

                        if (key == LEFT) {
                            world = (world + 4 - 1) % 4;
                            redraw = true;
                        }
                        if (key == RIGHT) {
                            world = (world + 1) % 4;
                            redraw = true;
                        }
                        break;
                    }

                    // Hyväksyy valitun kirjaimen aikakatkaisun jälkeen
                    if (frame >= cursorTimeout && nameCursor != '_') {
                        nameBuf.append(nameCursor);
                        nameCursor = '_';
                    }

                    if (key == FIRE || key == KEY_STAR) {
                        if (nameBuf.length() >= 3) {
                            for (int i = 0; i < 3; i++) {
                                scoreNames.setCharAt((world * 5 + selectedScore) * 3 + i, nameBuf.charAt(i));
                            }

                            saveScores();
                            changeScreen(6);
                        } else {
                            nameKey(-1);
                        }
                    }

                    redraw = true;
                    break;

                case 11:
                case 12:
                    if (key == FIRE) {
                        changeScreen(6);
                    }
                    break;

                case 13:
                    if (msgShowing && !dying) {
                        break;
                    }
                    updateGame(key);
                    break;

                case 14:
                case 15:
                case 16:
                    if (System.currentTimeMillis() - stateTime < 3000L && key != FIRE) {
                        break;
                    }
                    if (powerMask > 0 && screen != 16) {
                        changeScreen(16);
                        break;
                    }
                    changeScreen(8);
                    break;

                default:
                    break;
            }

            if (screen != 13 || dying || !msgShowing) {
                frame++;

                if (screen == 13) {
                    lastFrame = frame;
                }

                blinkFlip = !blinkFlip;
                blinkA = 1 - blinkA;

                if (blinkFlip) {
                    blinkOn = !blinkOn;
                    blinkB = 1 - blinkB;
                }
            }

            animTick++;

            canvas.repaint();

            // Pitää taustavalon päällä
            long time2 = System.currentTimeMillis();
            if (time2 - lightTimer >= 3000L) {
                DeviceControl.setLights(0, 100);
                lightTimer = time2;
            }

            if (msgShowing && time2 - msgTime >= 0L) {
                msgShowing = false;
                stopSound(false);

                if (finalStage) {
                    playSound(2);
                }
            }

        } catch (Exception e) {

        }
    }

    // Suunta, johon hahmo katsoo pelaajaan nähden
    public static int facePlayer(int c) {
        int dx = diffX((playerX + 8) / 16, c % mapW);

        if (dx < 0) {
            return 3;
        }
        if (dx > 0) {
            return 1;
        }
        if (diffY((playerY + 8) / 16, c / mapW) > 0) {
            return 2;
        }

        return 0;
    }

    // Etsii vapaan naapuriruudun; satunnainen jos m on true
    public static int findTarget(int c, boolean m) {
        int[] ne = new int[9];
        int t = 0;

        for (int n = 0; n < 9; n++) {
            ne[n] = c;

            if (n == 4) {
                continue;
            }

            int c2 = cellIndex(c % mapW + (n % 3 - 1), c / mapW + (n / 3 - 1));

            if ((roleOf(c2) == 0 || !m && itemIdx(roleOf(c2)) != -1) && !touchesPlayer(c2)) {
                ne[n] = c2;
                t++;
            }
        }

        if (!m) {
            int cur;

            for (cur = 0; cur < 8 && ne["\001\005\007\003\002\010\006\000".charAt(cur)] == c; cur++) {
            }

            if (cur < 8) {
                return ne["\001\005\007\003\002\010\006\000".charAt(cur)];
            }
        } else if (t > 0) {
            int cur = 0;
            int pos = rand(t);

            while (true) {
                if (ne[cur] != c) {
                    if (pos > 0) {
                        cur++;
                        pos--;
                    }

                    if (pos <= 0 && ne[cur] != c) {
                        return ne[cur];
                    }
                    continue;
                }
                cur++;
            }
        }

        return c;
    }

    // Pelaaja kerää esineitä
    public static void collectItem(int c) {
        int snd = 12;
        int msg = -1;

        switch (roleOf(c)) {
            case 8:
                snd = 16;
                fuelLost = loseFuel(10 * (itemLevel(c) + 1), false);
                msg = 2;
                break;

            case 13:
            case 14:
                fuel = Math.min(fuel + 100, 9999);
                dirtyHud[1] = true;
                msg = 10;
                break;

            case 17:
                slowTimer = 200;
                msg = 16;
                break;

            case 18:
                bombCount++;
                dirtyHud[2] = true;
                addScore(100, c);
                msg = 9;
                break;

            case 19:
                keyCount++;
                dirtyHud[3] = true;
                msg = 11;
                break;

            case 20:
                powerType = itemLevel(c);
                powerMask |= (1 << powerType);
                msgTime = System.currentTimeMillis() + 5000L;
                msgShowing = true;
                msg = 12;
                break;

            case 22:
                bonusKills++;

                if (!finalStage) {
                    addScore(100, c);
                    msg = 1;
                }
                break;

            default:
                return;
        }

        if (!finalStage) {
            playSound(snd);
        }
        if (msg != -1) {
            showMessage(msg);
        }
        clearCell(c);
    }

    // ----------------------------------------------------------------------------------------------------
    // ASEIDEN LIIKKEET
    // ----------------------------------------------------------------------------------------------------
    public static int projectileStep() {
        if (shotDir != -1) {
            int prc = mod(sweepY, mapH * 16) / 16 * mapW + mod(sweepX, mapW * 16) / 16;

            if (stopsShot(prc)) {
                shotDir = -1;
                addEffect(prc, true);
                hitCell(prc, 0, false);
                return prc;
            }
        }

        return -1;
    }

    public static void addEffect(int c, boolean s) {
        int slot = -1;

        for (int i = 0; i < 16; i++) {
            if (popFx[i] >> 16 == 0) {
                slot = i;
                break;
            }
        }

        if (slot == -1) {
            slot = rand(16);
        }

        popFx[slot] = c + (2 << 16);

        if (s) {
            playSound(17);
        }
    }

    public static void moveEffect(int f, int t) {
        for (int i = 0; i < 16; i++) {
            if ((popFx[i] & 0xFFFF) == f) {
                popFx[i] = popFx[i] & ~0xFFFF | t;

                if (t == -1) {
                    popFx[i] = 0;
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // VIHOLLISET JA NIIDEN LIIKKEET
    // ----------------------------------------------------------------------------------------------------
    public static void updateCell(int c) {
        boolean shot = false;
        boolean moved = false;
        boolean blocking = false;
        boolean moveX = false;
        boolean moveY = false;
        int col = c % mapW;
        int row = c / mapW;
        int dx = diffX((playerX + 8) / 16, col);
        int dy = diffY((playerY + 8) / 16, row);
        int dirX = sign(dx);
        int dirY = sign(dy);
        int i = itemIdx(roleOf(c));
        char freq = "\002\002\003\003\003\003\002".charAt(i);
        int phase = cellValue(c) % (freq * 4);

        if (!dying && slowTimer == 0 && i == 2 && enemyShots < 8 && (dx == 0 || dy == 0 || Math.abs(dx) == Math.abs(dy))
                && !flagSet(roleOf(cellIndex(col + dirX, row + dirY)), 12) && (c + frame) % 8 != 0) {

            // Vihollinen ampuu pelaajaa kohti
            int sx = col * 16 + 8, sy = row * 16 + 8;

            int en;
            for (en = 0; enemyShotDir[en] != -1; en++) {
            }

            if (dx > 0) {
                sx--;
            }
            if (dy > 0) {
                sy--;
            }

            int px = mod(sx + dirX * 16 / 2, mapW * 16);
            int py = mod(sy + dirY * 16 / 2, mapH * 16);
            enemyShotPos[en] = packCell(px, py);
            enemyShotDir[en] = headingOf(dx, dy);
            enemyShots++;

            shot = true;
            playSound(15);
        } else if (!dying && slowTimer == 0 && i == 3 && bombsActive < 5 && (Math.abs(dx) >= 2 || Math.abs(dy) >= 2)
                && Math.abs(dx) <= 3 && Math.abs(dy) <= 3 && (c + frame) % 8 != 0) {

            // Vihollinen heittää pommin pelaajan tulevaan sijaintiin
            int pos;
            for (pos = 0; bombTimers[pos] != -1; pos++) {
            }

            int sx = mod(col * 16 + 8, mapW * 16);
            int sy = mod(row * 16 + 8, mapH * 16);
            int tx = pixelDiffX(playerX + 8 + stepX * speed() * 8, sx);
            int ty = pixelDiffY(playerY + 8 + stepY * speed() * 8, sy);

            if (sign(tx) == dirX && sign(ty) == dirY) {
                bombFrom[pos] = packCell(sx, sy);
                bombTo[pos] = packCell(tx, ty);
                bombTimers[pos] = 0;
                bombsActive++;
                shot = true;
                playSound(14);
            }
        } else if (i != -1) {
            byte data = tileData[c];

            if (i == 3 && Math.abs(dx) <= 2 && Math.abs(dy) <= 2 || i == 5 && (data & 0x70) == 16) {
                dirX = -dirX;
                dirY = -dirY;
            }

            if (i == 5 && (data & 0x70) != 0) {
                int dir = headingStep((data & 0x30) / 16 * 2 + 1);
                dirX = toX(dir);
                dirY = toY(dir);
            }

            if (slowTimer != 0) {
                dirY = 0;
                dirX = 0;
            }

            int nx = mod(col + dirX, mapW);
            int ny = mod(row + dirY, mapH);

            if (dirX != 0) {
                int tc = row * mapW + nx;

                if (roleOf(tc) == 0 && (!touchesPlayer(tc) || i != 3)) {
                    moveX = true;
                }
            }

            if (dirY != 0) {
                int tc = ny * mapW + col;

                if (roleOf(tc) == 0 && (!touchesPlayer(tc) || i != 3)) {
                    moveY = true;
                }
            }

            if (moveX && moveY && roleOf(ny * mapW + nx) != 0) {
                moveY = false;
            }

            if (!moveX) {
                nx = col;
            }
            if (!moveY) {
                ny = row;
            }

            boolean touching = touchesPlayer(cellIndex(col, ny)) || touchesPlayer(cellIndex(nx, row));

            if (!touching && touchesPlayer(cellIndex(nx, ny))) {
                if (rand(2) == 0) {
                    moveX = false;
                    nx = col;
                } else {
                    moveY = false;
                    ny = row;
                }
            }

            if (i == 4 && (moveX || moveY) && !touching) {
                tileData[c] = (byte) (data & 0xcf | data + 16 & 0x30);

                if ((tileData[c] & 0x20) == 0) {
                    moved = true;
                }
            }

            if (i == 5 && (!moveX && !moveY || touching && (data & 0x70) != 0)) {
                int dir = (data & 0x70) / 16;
                int dirLeft;

                if (dir == 0) {
                    dirLeft = 1;
                } else if (dir == 1) {
                    dirLeft = 4 + rand(4);
                } else {
                    dirLeft = 4 + (dir + 1) % 4;
                }

                tileData[c] = (byte) (data & 0x8f | dirLeft * 16);
            }

            if (!dying && slideCounter == 0 && targetCell == -1 && !moved && (moveX || moveY)) {
                if (touching) {
                    // Vihollinen koskettaa pelaajaa
                    if (flagSet(i, 30) || rand(2) == 0) {
                        int lv = itemLevel(c);

                        switch (i) {
                            case 0:
                                clearCell(c);
                                playSound(16);
                                fuelLost = loseFuel(10 * (lv + 1), false);
                                showMessage(2);
                                break;

                            case 1:
                                playSound(16);
                                fuelLost = loseFuel(5 + lv * 2 + (lv + 1) / 2, false);
                                showMessage(3);
                                break;

                            case 2:
                                playSound(16);
                                fuelLost = loseFuel(5 + lv * 2 + (lv + 1) / 2, false);
                                showMessage(4);
                                break;

                            case 4:
                                tileData[c] |= 0x10;
                                playSound(16);
                                fuelLost = loseFuel(5 + lv * 2 + (lv + 1) / 2, false);
                                blocking = true;
                                showMessage(6);
                                break;

                            case 5:
                                if ((tileData[c] & 0x70) == 0) {
                                    playSound(7);
                                    fuelLost = loseFuel(10, false);
                                    placeItem = -1;

                                    if (powerMask > 0) {
                                        int m = powerMask;
                                        do {
                                            m /= 2;
                                            placeItem++;
                                        } while (m > 0);
                                        powerMask &= ~(1 << placeItem);
                                    } else if (keyCount > 0) {
                                        keyCount--;
                                        dirtyHud[3] = true;
                                        placeItem = 6;
                                    } else if (bombCount > 0) {
                                        bombCount--;
                                        dirtyHud[2] = true;
                                        placeItem = 7;
                                    }

                                    tileData[c] = 16;
                                    turnCounter = 0;
                                    showMessage(8);
                                }
                                break;

                            case 6:
                                if ((options & 1) == 0 || (shownMessages & 0x80) != 0) {
                                    playSound(13);
                                }
                                fuelLost = loseFuel(4, true);
                                tileData[c]++;
                                if ((tileData[c] & 0x3f) == 50) {
                                    flashAt = packCell(c % mapW * 16 + 8, c / mapW * 16 + 8);
                                    flashHit = false;
                                    flashFrames = 6;
                                    clearCell(c);
                                    stopSound(false);
                                    playSound(4);
                                }
                                showMessage(7);
                                break;

                            default:
                                break;
                        }
                    }
                } else if (i != 6 || frame % 5 == 0) {
                    int pc = c;
                    c = cellIndex(nx, ny);

                    if (i == 5) {
                        thiefCell = c;
                    }

                    moveEffect(pc, c);
                    tileId[c] = tileId[pc];
                    tileData[c] = tileData[pc];

                    clearCell(pc);
                    moved = true;
                }
            }
        }

        if (tileId[c] != 0) {
            int cur = frame / 10 % 2;

            if ((blocking || shot) && freq > '\u0002') {
                cur++;
            }

            if (slowTimer != 0) {
                cur += phase & 0xFE;
            } else if (moved || shot) {
                for (int j = 0; j < 2; j++) {
                    if (phase / freq % 2 == j && (moveX || shot && dirX != 0)) {
                        cur += mod(dirX, 4) * freq;
                        break;
                    }
                    if (phase / freq % 2 == 1 - j && (moveY || shot && dirY != 0)) {
                        cur += mod(1 + dirY, 4) * freq;
                        break;
                    }
                }
            } else {
                cur += facePlayer(c) * freq;
            }

            int dif = cur - phase;

            if (!moved && !shot) {
                int d = Math.abs(dx) + Math.abs(dy);

                if (d > 4) {
                    dif -= dif % (freq * 4);
                } else if (d > 3) {
                    dif -= dif % freq;
                }
            }

            tileId[c] += dif;
        }
    }

    // Sekoittaa tasojen järjestyksen
    public static void shuffleLevels() {
        for (int i = 0; i < 22; i++) {
            levelOrder[i] = -1;
        }

        for (int j = 25; j < 29; j++) {
            int pos = rand(20) + 1;
            while (levelOrder[pos - 1] != -1 || (levelOrder[pos] != -1 | levelOrder[pos + 1] != -1)) {
                pos = pos % 20 + 1;
            }
            levelOrder[pos] = (byte) j;
        }

        for (int j = 7; j < 25; j++) {
            int pos = rand(22);
            while (levelOrder[pos] != -1) {
                pos = (pos + 1) % 22;
            }
            levelOrder[pos] = (byte) j;
        }
    }

    public static void resetPlayer() {
        powerMask = 0;
        combo = 0;
        score = 0;
        keyCount = 0;
        bombCount = 0;
        placeItem = -1;
        fuel = 2000;
        heading = 2;
    }

    public static boolean isWallCell(int x, int y) {
        return (x >= 0 && x < mapW || wrapFlags[2] != 0)
                && (y >= 0 && y < mapH || wrapFlags[3] != 0)
                && roleOf(cellIndex(x, y)) == 3;
    }

    public static void markWalls() {
        for
 (int c = 0, y = 0; y < mapH; y++) {
            for (int x = 0; x < mapW; x++, c++) {
                if (roleOf(c) == 3) {
                    int m = 0;
                    int data = tileData[c] & 0xf0;

                    if (isWallCell(x, y - 1)) {
                        m++;
                    }
                    if (isWallCell(x + 1, y)) {
                        m += 2;
                    }
                    if (isWallCell(x, y + 1)) {
                        m += 4;
                    }
                    if (isWallCell(x - 1, y)) {
                        m += 8;
                    }
                    if ((m & 3) == 3 && isWallCell(x + 1, y - 1)) {
                        data |= 1;
                    }
                    if ((m & 6) == 6 && isWallCell(x + 1, y + 1)) {
                        data |= 2;
                    }
                    if ((m & 12) == 12 && isWallCell(x - 1, y + 1)) {
                        data |= 4;
                    }
                    if ((m & 9) == 9 && isWallCell(x - 1, y - 1)) {
                        data |= 8;
                    }

                    if ((data & 15) == 15) {
                        m++;
                        data &= 0xf0;
                    }

                    tileId[c] = (byte) (-108 + m);
                    tileData[c] = (byte) data;
                }
            }
        }
    }

    // Lataa tason kartan ja sen grafiikat
    public static void loadLevel() throws Exception {
        canvas.repaint();

        tileData = null;
        tileRand = null;
        tileId = null;
        imagePixels = null;
        imageW = null;

        InputStream st = canvas.getClass().getResourceAsStream("/levels.dat");
        readFully(st, tileKind);
        readFully(st, tileCount);
        readFully(st, tileRole);

        st.skip(2 * levelNum());
        int offset = st.read() + (st.read() << 8);
        st.skip((29 - levelNum()) * 2 + offset);

        imageW = new short[23];
        imagePixels = new short[23][];

        mapW = st.read();
        mapH = st.read();

        for (int n = 0; n < 4; n++) {
            wrapFlags[n] = (byte) st.read();
        }

        tileId = new byte[mapH * mapW];
        tileRand = new byte[(mapH * mapW + 3) / 4];
        tileData = new byte[mapH * mapW];

        Vector v = new Vector(10, 10);

        for (int c = 0, y = 0; y < mapH; y++) {
            for (int xb = 0; xb < (mapW + 7) / 8; xb++) {
                int bits = st.read();
                for (int b = 0; b < Math.min(mapW - xb * 8, 8); b++, c++) {
                    tileId[c] = 0;
                    if ((bits & (1 << b)) != 0) {
                        tileId[c] = -108;
                    }
                    tileData[c] = 0;
                }
            }
        }

        for (int i = 0; i < tileRand.length; i++) {
            tileRand[i] = (byte) rand(256);
        }

        for (int records = st.read() + (st.read() << 8), c = -1; records > 0; ) {
            int num = st.read();

            if (num == 0xFF) {
                num = st.read() + (st.read() << 8);
            }

            c += num + 1;
            records--;

            byte i = (byte) st.read();
            byte ti = tileRole[kindIndex(i)];

            for (int un = 0; un < tileCount[ti]; un++) {
                tileData[c] = (byte) st.read();
            }

            if (flagSet(ti, 3968)) {
                tileData[c] = (byte) (rand(5) + (rng.nextInt() & 3) * 16);
            }

            if (ti == 21 && tileId[c] == -108) {
                tileData[c] = 0x10;
            } else {
                if (i == -62 && (tileData[c] == 1 || finalStage)) {
                    v.addElement(new Integer(c));
                    continue;
                }
                tileId[c] = i;
            }
        }

        st.close();

        if (v.size() > 0) {
            int rnd = rand(v.size());

            tileId[((Integer) v.elementAt(rnd)).intValue()] = -62;
        }

        if (placeItem == 7) {
            tileId[randomEmpty()] = -43;
            placeItem = -1;
        } else if (placeItem == 6) {
            tileId[randomEmpty()] = -49;
            placeItem = -1;
        }

        int powerUp = -1;

        if (countdown != 0 && placeItem == -1) {
            countdown--;

            for (int i = 0; i < mapW * mapH; i++) {
                if (roleOf(i) == 20) {
                    clearCell(i);
                }
            }
        } else {
            if (placeItem == -1) {
                countdown = 4 + rand(4);
            }

            int c = randomEmpty();

            for (int i = 0; i < mapW * mapH; i++) {
                if (roleOf(i) == 20) {
                    clearCell(i);
                }
            }

            int max = 6;
            for (powerUp = powerMask; powerUp > 0; powerUp /= 2) {
                if ((powerUp & 1) != 0) {
                    max--;
                }
            }

            if (placeItem != -1) {
                powerUp = placeItem;
                placeItem = -1;
            } else if (max > 0) {
                int dd = rand(max);
                for (; dd > 0 || (powerMask & (1 << powerUp)) != 0; powerUp++) {
                    if ((powerMask & (1 << powerUp)) == 0) {
                        dd--;
                    }
                }
            } else {
                powerUp = rand(6);
            }

            tileId[c] = (byte) (-68 + powerUp);
        }

        playerX = wrapFlags[0] * 16;
        playerY = wrapFlags[1] * 16;
        turnCounter = 0;
        lastFrame = 0;
        slowTimer = 0;
        bonusKills = 0;
        alarmTimer = 0;

        if (!finalStage) {
            if (alarmWait == 0) {
                alarmTimer = -1;
            } else {
                alarmWait--;
            }
        }

        if (loadRequested) {
            if (!hasSave) {
                resetPlayer();
            } else if (!levelEnded) {
                loadState(true);
            }
        }

        markWalls();

        st = canvas.getClass().getResourceAsStream("/tiles.dat");

        int sizes[] = new int[23];

        for (int i = 0; i < 23; i++) {
            sizes[i] = st.read();
            sizes[i] += st.read() << 8;
        }

        Vector vi = new Vector();
        vi.setSize(23);

        for (int i = 0; i < 23; i++) {
            byte[] b = new byte[sizes[i]];
            readFully(st, b);
            vi.setElementAt(b, i);
        }

        st.close();

        byte[] needed = new byte[23];

        for (int i = 0; i < 23; i++) {
            needed[i] = 0;
        }

        for (int i = 0; i < mapW * mapH; i++) {
            int it = cellValue(i);
            int tile = roleOf(i);
            int tile2 = -1;

            if (itemIdx(tile) != -1) {
                tile2 = tile;
            } else {
                int ct = 0;
                if (isPortal(tile)) {
                    ct = it;
                    tile2 = spawnRole(i);
                }

                if (tile == 1) {
                    ct = it;
                }

                needed[tile] = (byte) Math.max(needed[tile], ct + 1);
            }

            if (tile2 != -1) {
                needed[tile2] = (byte) Math.max(needed[tile2], itemLevel(i) + 1);
            }
        }

        if (alarmTimer != 0) {
            needed[12] = 1;
        }

        if (powerUp >= 0) {
            needed[20] = 1;
        }

        int f = Math.min(levelNum(), 25);

        Image ch = Image.createImage(16, 16);

        for (int i = 0; i < 23; i++) {
            byte tt = tileRole[i];
            byte count = needed[tt];
            if (count > 0) {
                int ofs = 0;
                int y = 0;
                Image img;

                if (!flagSet(i, 18497)) {
                    byte[] b = (byte[]) vi.elementAt(i);
                    Image src = DirectUtils.createImage(b, 0, b.length);
                    img = Image.createImage(src.getWidth(), src.getHeight());

                    for (int u = 0; u < img.getHeight() / 16 * (img.getWidth() / 16); u++) {
                        img.getGraphics().drawImage(ch, u % (img.getWidth() / 16) * 16, u / (img.getWidth() / 16) * 16, 0);
                    }

                    img.getGraphics().drawImage(src, 0, 0, 0);
                    vi.setElementAt(null, i);
                } else {
                    pngBytes = (byte[]) vi.elementAt(i);
                    if (flagSet(tt, 9)) {
                        // Vaihtaa kuvan paletin tason mukaan
                        String cs = "\000\001\001\001\001\001\001\001\000\006\006\006\006\006\006\006\000\044\044\044\044\044\044\044\000\053\053\053\053\053\053\053";
                        char variant = "\000\001\002\003\000\001\002\003\000\001\002\003\000\001\002\003\000\001\002\003\000\001\002\003\000\001".charAt(f);
                        if (tt == 3) {
                            cs = "\000\127\127\127\127\127\127\127\000\067\067\067\067\067\067\067\000\163\163\163\163\163\163\163\000\200\200\200\200\200\200\200";
                            variant = "\000\001\002\003\000\001\002\003\000\001\002\003\000\001\002\003\000\001\002\003\000\001\002\003\000\001".charAt(f);
                        }
                        y = cs.charAt(8 * variant) * 16;
                        readPng();
                        for (int n = 0; n < Math.min(paletteRgb.length, 7); n++) {
                            paletteRgb[n] = colorOf(cs.charAt(8 * variant + 1 + n) & 0xFF);
                        }
                        img = buildPng();
                    } else {
                        img = DirectUtils.createImage(pngBytes, 0, pngBytes.length);
                    }

                    vi.setElementAt(null, i);
                }

                int width = img.getWidth();
                int height = img.getHeight();

                switch (tt) {
                    case 0:
                        height = 16;
                        ch.getGraphics().drawImage(img, 0, -y, 0);
                        break;
                    case 1:
                        width = 16 * count;
                        break;
                    case 3:
                        height = 16;
                        break;
                    case 20:
                        height = 16;
                        width = 16;
                        ofs = powerUp * 16;
                        break;
                    default:
                        break;
                }

                if (itemIdx(tt) != -1) {
                    height = 16 * count;
                }

                imageW[i] = (short) width;
                imagePixels[i] = new short[width * height];
                DirectUtils.getDirectGraphics(img.getGraphics()).getPixels(imagePixels[i], 0, width, ofs, y, width, height,
                        DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }

        dying = false;
        msgShowing = false;
        levelEnded = false;
        flashAt = packCell(playerX + 8, playerY + 16 - 12);
        flashFrames = 6;
        flashHit = true;
        targetCell = -1;
        ramCell = -1;
        shotDir = -1;

        for (int i = 0; i < 8; i++) {
            enemyShotDir[i] = -1;
        }

        for (int i = 0; i < 5; i++) {
            bombTimers[i] = -1;
        }

        for (int i = 0; i < 16; i++) {
            popFx[i] = 0;
        }

        spawnLimit = 0;
        spawnTimer = 0;
        bombsActive = 0;
        enemyShots = 0;
        levelStep = 0;
        moveStep = 0;
        slideCounter = 0;
        popupTimer = 0;
        pulseFrames = 0;
        flicker = 0;
        lastInputY = 0;
        lastInputX = 0;
        stepY = 0;
        stepX = 0;
        inputY = 0;
        inputX = 0;
        activityLevel = 1;
        thiefCell = -1;

        updateView();
        tileAction(0, 0);
    }

    public static void loadImage(int n) throws Exception {
        if (images[n] != null) {
            return;
        }

        int ofs = 0;

        InputStream st = canvas.getClass().getResourceAsStream("/images.dat");

        byte[] b = new byte[24];
        readFully(st, b);

        for (int i = 0; i < n; i++) {
            ofs += (b[i * 2 + 1] << 8) + (b[i * 2] & 0xFF);
        }

        if (ofs > 0) {
            st.skip(ofs);
        }

        byte[] data = new byte[(b[n * 2 + 1] << 8) + (b[n * 2] & 0xFF)];

        readFully(st, data);
        st.close();
        images[n] = DirectUtils.createImage(data, 0, data.length);
    }

    public static void changeScreen(int sc) throws Exception {
        if (sc != 13) {
            for (int i = 0; i < 19; i++) {
                if (!flagSet(i, 65696)) {
                    images[i] = null;
                }
            }

            imagePixels = null;
            imageW = null;
            spriteBytes = null;
            palette = null;
        }

        subSel = 0;
        frame = 0;
        keyMask = 0;
        pendingKey = 0;
        redraw = true;
        optionsDirty = false;
        selectedScore = -1;

        if (screen == 5) {
            frame = -10;
            redrawFrames += 10;
        }

        screen = 0;

        if (images[16] == null && sc != 13) {
            loadImage(0);
            makeBackdrop();
        }

        if (flagSet(sc, 4704)) {
            if (images[5] == null) {
                loadImage(5);

                // Korvaa otsikkokuvan läpinäkyvät kohdat taustalla
                int w = 126, h = 34, wh = w * h;
                short[] ar1 = new short[wh];
                DirectUtils.getDirectGraphics(images[16].getGraphics()).getPixels(ar1, 0, w, 1, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
                short[] ar2 = new short[wh];
                DirectUtils.getDirectGraphics(images[5].getGraphics()).getPixels(ar2, 0, w, 0, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);

                for (int i = 0; i < wh; i++) {
                    if (ar2[i] == -4096) {
                        ar2[i] = ar1[i];
                    }
                }

                DirectUtils.getDirectGraphics(images[5].getGraphics()).drawPixels(ar2, true, 0, w, 0, 0, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        } else {
            images[5] = null;
        }

        if (flagSet(sc, 7900)) {
            loadImage(7);
        } else {
            images[7] = null;
        }

        switch (sc) {
            case 2:
                loadImage(11);
                break;
            case 3:
                loadImage(8);
                break;
            case 4:
                loadImage(10);
                break;
            case 5:
                playSound(0);
                break;
            case 7:
                loadImage(1);
                loadImage(2);
                loadImage(3);
                loadImage(4);
                break;
            case 8:
                loadRequested = false;
                finalStage = levelNum() >= 25;
                powerUpWaits = countdown == 0 && (placeItem < 0 || placeItem > 5);
                menuSel = 1;
                break;
            case 11:
                loadImage(6);
                break;
            case 13:
                lastMoveFrame = frame = lastFrame;
                for (int i = 0; i < (9 * 9); i++) {
                    tileCache[i] = 16384;
                }
                scene = Image.createImage(9 * 16, 9 * 16);
                renderCells();
                playSound(4);
                break;
            case 16:
                loadImage(9);
                break;
            default:
                break;
        }

        stateTime = System.currentTimeMillis();
        screen = sc;
    }

    // ----------------------------------------------------------------------------------------------------
    // TEKSTIT JA NE TOIMINNOT
    // ----------------------------------------------------------------------------------------------------
    public static void drawImagePart(int img, int dx, int dy, int w, int h, int srcX, int srcY, int trans) {
        if (dx >= 0 && dy >= 0) {
            gfx.setClip(Math.max(dx, 0), Math.max(dy, 0), Math.min(w + Math.min(dx, 0), 128 - Math.max(dx, 0)),
                    Math.min(h + Math.min(dy, 0), viewHeight - Math.max(dy, 0)));
            DirectUtils.getDirectGraphics(gfx).drawImage(images[img], dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT, trans);
            gfx.setClip(0, 0, 128, viewHeight);
        }
    }

    // Rivittää tekstin; '^' vaihtaa riviä ja '^^' alleviivaa rivin
    public static int drawWrapped(String strMsg, int y, int col, int anchor, boolean boxed, Font font, int height) {
        int underline = -1;

        if (boxed) {
            height -= 2;
        }

        int[] ix = new int[128 / height];
        int[] mix = new int[128 / height];

        int list = 0;
        int x = 0;
        int mx = 0;
        int spaceWidth = font.charWidth(' ');

        int maxWidth = 126;
        boolean newLine = false;

        ix[0] = 0;
        mix[0] = 0;

        if (boxed) {
            maxWidth--;
        }

        for (int i = 0; i <= strMsg.length(); i++) {
            if (i == strMsg.length() || strMsg.charAt(i) == ' ' || strMsg.charAt(i) == '^') {
                x += font.stringWidth(strMsg.substring(mix[list], i));

                if (x + spaceWidth > maxWidth || newLine) {
                    newLine = false;
                    ++list;
                    ix[list] = mix[list - 1] + 1;
                    x = font.stringWidth(strMsg.substring(ix[list], i));
                }

                mix[list] = i;
                mx = Math.max(mx, x);

                if (i != strMsg.length() && strMsg.charAt(i) == '^') {
                    newLine = true;

                    if (i + 1 != strMsg.length() && strMsg.charAt(i + 1) == '^') {
                        underline = list;
                    }
                }
            }
        }

        if (x > 0) {
            ++list;
        }

        if (boxed) {
            int x2 = 64 - mx / 2;
            int y3 = y - (list * height) / 2;
            int bw = mx;
            int bh = list * height;

            gfx.setColor(0x666666);
            gfx.drawRect(x2 - 2, y3 - 2, bw + 2, bh + 2);
            gfx.setColor(0x000000);
            gfx.fillRect(x2 - 1, y3 - 1, bw + 1, bh + 1);

        }

        if (anchor == Graphics.VCENTER) {
            y -= (list * height) / 2;
        }

        if (anchor == Graphics.BOTTOM) {
            y -= list * height;
        }

        for (int i = 0; i < list; i++) {
            gfx.setColor(col);
            gfx.setFont(font);

            gfx.drawString(strMsg.substring(ix[i], mix[i]), 64, y + i * height, Graphics.TOP | Graphics.HCENTER);

            if (i == underline) {
                int x2 = fontDefault.stringWidth(strMsg.substring(ix[i], mix[i]));
                gfx.fillRect(64 - x2 / 2, y + i * height + 11 + 1, x2, 1);
            }
        }

        return list * height;
    }

    public void paint(Graphics gx) {
        if (MainMidlet.instance != null) {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (running && screen != 0 && (screen != 8 || frame <= 1 || paused)) {
            gfx = gx;
            drawScreen();
        }
    }

    public static void drawScreen() {
        gfx.setFont(fontDefault);

        if (paused) {
            // Piirtää pausevalikon
            if (redraw) {
                gfx.setColor(0xFFFFFF);
                gfx.fillRect(0, 0, 128, 128);
                drawWrapped(text(8, 3), 78, 0x000000, Graphics.VCENTER, false, fontSmall, 11);
                gfx.setFont(fontBig);
                gfx.drawString(text(8, 4), 64, 38, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (redraw) {
                if (pendingSaveMode == 0 && !flagSet(screen, 122240)) {
                    if (!flagSet(screen, 608)) {
                        gfx.setColor(0x000000);
                        gfx.fillRect(0, 0, 128, 128);
                    }
                } else {
                    gfx.drawImage(images[16], 0, 8, 0);
                    gfx.drawImage(images[16], 0, 8 - 128, 0);
                }
            }

            gfx.setColor(0xFFFFFF);

            // Tallennuksen aikana näytetään vain ilmoitus
            if (pendingSaveMode != 0) {
                gfx.setFont(fontBig);
                gfx.drawString(text(8, 1), 64, 53, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            if (screen == 8) {
                StringBuffer b;
                if (finalStage) {
                    b = new StringBuffer(text(8, 10));
                } else {
                    b = new StringBuffer();
                    b.append(text(8, 11));
                    replaceMarker(b, '#', Integer.toString(level + 1));
                }

                int i = level;
                if (finalStage) {
                    i = 7;
                } else if (level >= 7) {
                    i = 8 + rand(textCount(6) - 8);
                }

                int height2 = drawWrapped(text(6, i), 85, 0xFFFFFF, Graphics.VCENTER, false, fontSmall, 11);

                if (powerUpWaits) {
                    drawWrapped(text(8, 2), 85 + height2 / 2 + 2, 0xFFFF00, Graphics.TOP, false, fontSmall, 11);
                }

                gfx.setColor(0xFFFFFF);
                gfx.setFont(fontBig);
                gfx.drawString(b.toString(), 64, 31, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            switch (screen) {
                case 2:
                    gfx.setColor(0xFF00FF);
                    gfx.fillRect(0, 0, 128, 86);

                    for (int i = 0; i < 42; i++) {
                        gfx.setColor(0x010001 * (255 - i * 4));
                        gfx.fillRect(0, i + 128 - 42, 128, 1);
                    }

                    gfx.drawImage(images[11], 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
                    break;

                case 3:
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.drawImage(images[8], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                case 4:
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.drawImage(images[10], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                // Otsikko ja valikot
                case 5:
                case 6:
                case 9:
                case 12: {
                    gfx.setFont(fontDefault);
                    int animX = 1;
                    int animY = 36;

                    if (screen != 5) {
                        if (frame < 0) {
                            animY = 8 + (animY - 8) * frame * frame / 100;
                        } else {
                            animY = 8;
                        }
                    }

                    gfx.drawImage(images[16], 0, animY, 0);
                    gfx.drawImage(images[16], 0, animY - 128, 0);

                    for (int y = 0; y < 32; y++) {
                        int col = 0;
                        for (int n = 0; n < 6; n++) {
                            col += colorOf("\044\052\006\007\001\045".charAt(n)) / 3 * (15 - Math.min(Math.abs((y + animTick * 2 + 120 - n * 20) % 121 - 60), 15));
                        }

                        gfx.setColor(col);
                        gfx.fillRect(animX, y + animY + 1, 126, 1);
                    }

                    gfx.drawImage(images[5], animX, animY, 0);

                    if (screen == 5) {
                        if ((frame / 4) % 2 == 0) {
                            gfx.setColor(0xFFFFFF);
                            gfx.drawString(text(8, 16), 64, 75, Graphics.TOP | Graphics.HCENTER);
                        }

                        gfx.setColor(0xFFFFFF);
                        gfx.setFont(fontSmall);
                        gfx.drawString(appVersion, 127, 118, Graphics.TOP | Graphics.RIGHT);
                        gfx.setFont(fontDefault);
                    }

                    if (screen == 6 && frame >= -4) {
                        // Piirtää päävalikon
                        for (int n = 0; n < 6; n++) {
                            gfx.setColor(0xFFFFFF + 0x333333 * Math.min(0, frame));
                            if (n == menuSel && frame >= 0) {
                                gfx.setColor(0xCCCC00);

                                if (blinkFlip) {
                                    gfx.setColor(0xFFFF00 - 0x666600 * blinkB);
                                }
                            }

                            gfx.drawString(text(1, n), 64, 42 + n * 13, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    if (screen == 9) {
                        int ofsVal = fontDefault.stringWidth(text(4, 2));
                        for (int i = 0; i < 2; i++) {
                            int y = 42 + i * 13 + 26;
                            gfx.setColor(0xFFFFFF);
                            if (frame >= 0 && i == subSel) {
                                gfx.setColor(0xCCCC00);

                                if (blinkFlip) {
                                    gfx.setColor(0xFFFF00 - 0x666600 * blinkB);
                                }
                            }

                            gfx.drawString(text(4, i), 64 - ofsVal / 2 - fontDefault.charWidth('X'), y, Graphics.TOP | Graphics.LEFT);

                            if ((options & (1 << i)) != 0) {
                                gfx.setColor(0xFFFF00);
                                gfx.drawChar('X', 64 + ofsVal / 2 + 1, y, Graphics.TOP | Graphics.LEFT);
                            }

                            gfx.setColor(0xFFFFFF);
                            gfx.drawRect(64 + ofsVal / 2, y - 1, fontDefault.charWidth('X') - 1, fontDefault.getBaselinePosition() + 1);
                        }
                    }

                    if (screen == 12) {
                        String s = text(9, (frame / 30) % textCount(9));
                        drawWrapped(s, 76, Math.min(15 - Math.abs(15 - frame % 30), 5) * 0x333333, Graphics.VCENTER, false, fontDefault, 11);
                    }
                    break;
                }

                case 7:
                    for (int i = 0; i < 4; i++) {
                        boolean curBlink = subSel == i && blinkOn;

                        int dx = 14;
                        int dy = 17;

                        if (i > 1) {
                            dx += 52;
                        }
                        if (i == 1 || i == 2) {
                            dy += 52;
                        }

                        gfx.drawImage(images[1 + i], dx, dy, 0);

                        gfx.setColor(0x000000);
                        if (curBlink) {
                            gfx.setColor(0xFFFFFF);
                        }
                        gfx.drawRect(dx - 1, dy - 1, 49, 49);
                        gfx.setColor(0x333333);
                        if (curBlink) {
                            gfx.setColor(0x999999);
                        }
                        gfx.drawRect(dx - 2, dy - 2, 51, 51);
                    }

                    gfx.setColor(0xFFFFFF);
                    gfx.drawString(text(8, 5), 64, 4, Graphics.TOP | Graphics.HCENTER);
                    break;

                case 10: {
                    int y = 13;
                    StringBuffer buf = new StringBuffer(32);

                    for (int i = 0; i < 5; i++) {
                        buf.setLength(0);
                        buf.append('#');
                        buf.append(i + 1);
                        buf.append(' ');

                        int y2 = y * 2 + 23 + 13 * i;

                        gfx.setColor(0x000000);

                        if (selectedScore == i) {
                            if (nameBuf.length() < 3 || blinkOn) {
                                gfx.setColor(0xFFFFFF);
                                buf.append((Object) nameBuf);

                                if (!blinkOn) {
                                    buf.append(nameCursor);
                                } else if (nameBuf.length() < 3 && nameCursor != '_') {
                                    buf.append('_');
                                }
                            }
                        } else {
                            gfx.setColor(colorOf("\103\073\272\322".charAt(world)));
                            buf.append(scoreNames.toString().substring((world * 5 + i) * 3, (world * 5 + i + 1) * 3));
                        }

                        gfx.drawString(buf.toString(), 16, y2, Graphics.TOP | Graphics.LEFT);
                        gfx.drawString(Integer.toString(scores[5 * world + i]), 112, y2, Graphics.TOP | Graphics.RIGHT);
                    }

                    gfx.setFont(fontBig);
                    if (selectedScore == -1) {
                        if (blinkOn) {
                            gfx.setColor(0xFFFFFF);
                        } else {
                            gfx.setColor(0x000000);
                        }

                        gfx.drawChar('<', 8, y, Graphics.TOP | Graphics.LEFT);
                        gfx.drawChar('>', 120, y, Graphics.TOP | Graphics.RIGHT);
                    }

                    gfx.setColor(colorOf("\103\073\272\322".charAt(world)));
                    gfx.drawString(text(3, world), 64, y, Graphics.TOP | Graphics.HCENTER);
                    break;
                }

                case 11:
                    gfx.drawImage(images[6], 64, 60, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                case 13:
                    drawGame();
                    break;

                case 14: {
                    StringBuffer b = new StringBuffer(32);
                    if (bonusKills != 0) {
                        b.append(text(8, 6));
                        replaceMarker(b, '#', Integer.toString(bonusKills * 100));
                        gfx.drawString(b.toString(), 64, 71, Graphics.TOP | Graphics.HCENTER);
                    }

                    gfx.setFont(fontBig);
                    if (bonusKills == 0) {
                        gfx.drawString(text(8, 7), 64, 53, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    gfx.drawString(text(8, 8), 64, 40, Graphics.TOP | Graphics.HCENTER);
                    break;
                }

                case 15:
                    gfx.drawString(text(8, 7), 64, 71, Graphics.TOP | Graphics.HCENTER);
                    gfx.setFont(fontBig);
                    gfx.drawString(text(8, 9), 64, 40, Graphics.TOP | Graphics.HCENTER);
                    break;

                case 16: {
                    int maxw = 0, count = 0;

                    for (int i = 0; i < 6; i++) {
                        if ((powerMask & (1 << i)) != 0) {
                            count++;
                            maxw = Math.max(maxw, fontSmall.stringWidth(text(5, i)));
                        }
                    }

                    int x3 = (128 - maxw - 16) / 2;
                    int ystep = (128 - count * 16 - 32) / 4;

                    StringBuffer buf2 = new StringBuffer(32);
                    buf2.append(text(8, 15));
                    replaceMarker(buf2, '@', text(2, world).toUpperCase());

                    drawWrapped(buf2.toString(), 16 + ystep, 0xFFFFFF, Graphics.VCENTER, false, fontBig, 23);
                    ystep += 36;

                    for (int i = 0; i < 6; i++) {
                        if ((powerMask & (1 << i)) != 0) {
                            drawImagePart(9, x3, ystep, 8, 8, i * 8, 0, 0);
                            gfx.setFont(fontSmall);
                            gfx.drawString(text(5, i), x3 + 16, ystep, 0);
                            ystep += 16;
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            if (flagSet(screen, 7872)) {
                gfx.setColor(0x666666);
                gfx.fillRect(0, 120, 128, 1);
                gfx.setColor(0x000000);
                gfx.fillRect(0, 121, 128, 7);

                gfx.setClip(0, 122, 128, 5);
                gfx.drawImage(images[7], 1, 122, 0);
                if (screen != 6) {
                    gfx.drawImage(images[7], 126, 117, Graphics.TOP | Graphics.RIGHT);
                } else {
                    gfx.drawImage(images[7], 126, 112, Graphics.TOP | Graphics.RIGHT);
                }
                gfx.setClip(0, 0, 128, 128);
            }
        }

        if (redrawFrames > 0) {
            redrawFrames--;
        } else {
            redraw = false;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // INPUT HANDLER
    // ----------------------------------------------------------------------------------------------------
    public void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == -10) {
                resumeGame();
            }
        } else if (isShown()) {
            int ga = getGameAction(keyCode);

            if (cheatArmed && keyCode == -10 && screen == 13 && slideCounter == 0) {
                levelStep = 1;
                stopSound(false);
            }

            if (keyCode == -10 || keyCode == -6 && screen != 13) {
                ga = FIRE;
            }

            // 99 tarkoittaa paluuta
            if (keyCode == -6 && screen == 13 || keyCode == -7) {
                ga = 99;
            }

            int nk = -1;

            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                nk = keyCode - KEY_NUM0;
                if (cheatArmed) {
                    cheatValue = (cheatValue * 10 + nk) % 100;
                }

                if (screen <= 4) {
                    if (nk == cheatStep) {
                        cheatStep = (cheatStep + 3) % 10;
                        if (cheatStep == 0) {
                            playSound(9);
                            cheatArmed = true;
                            cheatValue = 0;
                        }
                    } else {
                        cheatStep = 0;
                    }

                    nk = -1;
                    ga = -1;
                }

                if (screen == 10 && selectedScore != -1) {
                    nameKey(nk);
                    return;
                }
            }

            if (screen == 10 && selectedScore != -1 && (keyCode == KEY_STAR || keyCode == KEY_POUND)) {
                pendingKey = FIRE;
            }

            if (ga != UP && (nk < 1 || nk > 3)) {
                if (ga == DOWN || nk >= 7 && nk <= 9) {
                    pendingKey = DOWN;
                    keyMask |= 2;
                }
            } else {
                pendingKey = UP;
                keyMask |= 1;
            }

            if (ga == LEFT && nk != 2 || nk == 1 || nk == 4 || nk == 7) {
                pendingKey = LEFT;
                keyMask |= 4;
            } else if (ga == RIGHT || nk == 3 || nk == 6 || nk == 9) {
                pendingKey = RIGHT;
                keyMask |= 8;
            }

            if (ga == FIRE || nk == 5) {
                pendingKey = FIRE;
                keyMask |= 16;
            }

            if (nk == 0) {
                pendingKey = KEY_NUM0;
            }

            if (ga == 99) {
                pendingKey = -1;
            }
        } else {
            keyMask = 0;
        }
    }

    public void keyReleased(int keyCode) {
        int ga = getGameAction(keyCode);
        int nk = -1;

        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            nk = keyCode - KEY_NUM0;
        }

        if (keyCode == -6 || keyCode == -10) {
            ga = FIRE;
        }

        if (ga == UP || nk >= 1 && nk <= 3) {
            keyMask &= ~1;
        }
        if (ga == DOWN || nk >= 7 && nk <= 9) {
            keyMask &= ~2;
        }
        if (ga == LEFT || nk == 1 || nk == 4 || nk == 7) {
            keyMask &= ~4;
        }
        if (ga == RIGHT || nk == 3 || nk == 6 || nk == 9) {
            keyMask &= ~8;
        }

        if (ga == FIRE || nk == 5) {
            keyMask &= ~16;
        }
    }

    public void pauseGame() {
        if (screen == 13) {
            pendingSaveMode = 2;
            saveState(true);
        }

        paused = true;
        redraw = true;

        stopSound(true);
    }

    public void resumeGame() {
        // Palauttaa pelin
        paused = false;
        pendingKey = 0;
        keyMask = 0;
        redraw = true;
        redrawFrames = 2;
        running = true;

        if (MainMidlet.instance != null) {
            Display.getDisplay(MainMidlet.instance).callSerially(canvas);
        }

        if (sound != null) {
            sound.resume();
        }
    }

    public void hideNotify() {
        running = false;
        pauseGame();

        repaint();
        serviceRepaints();
    }

    public void showNotify() {
        redraw = true;
        redrawFrames = 2;

        running = true;
        pendingKey = 0;
        keyMask = 0;
    }

    // ----------------------------------------------------------------------------------------------------
    // PELIN TALLENTAMINEN JA LATAAMINEN
    // ----------------------------------------------------------------------------------------------------
    public static void saveScores() {
        RecordStore rs = null;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(o);
        byte[] b;

        try {
            RecordStore.deleteRecordStore("scores");
        } catch (Exception e) {

        }

        try {
            rs = RecordStore.openRecordStore("scores", true);

            ds.writeUTF(scoreNames.toString());

            // highscoret
            for (int i = 0; i < 20; i++) {
                ds.writeInt(scores[i]);
            }

            // Asetukset
            ds.writeByte(options);

            ds.flush();

            b = o.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();

            ds.close();
            o.close();
        } catch (Exception e) {

        }
    }

    public static void loadScores() {
        RecordStore rs = null;
        ByteArrayInputStream i = null;
        DataInputStream ds = null;
        byte[] b;

        scoreNames.setLength(0);

        for (int j = 0; j < 20; j++) {
            scores[j] = 5000 - (j % 5) * 1000;
            scoreNames.append("ANN");
        }

        options = 3;

        try {
            rs = RecordStore.openRecordStore("scores", false);
            b = rs.getRecord(1);

            i = new ByteArrayInputStream(b);
            ds = new DataInputStream(i);

            scoreNames.setLength(0);
            scoreNames.append(ds.readUTF());

            for (int j = 0; j < 20; j++) {
                scores[j] = ds.readInt();
            }

            options = ds.readByte();

            ds.close();
            i.close();
            rs.closeRecordStore();

        } catch (Exception e) {

        }
    }

    public static void saveState(boolean withMap) {
        hasSave = withMap;

        RecordStore rs = null;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(o);
        byte[] b;

        try {
            RecordStore.deleteRecordStore("savegame");
        } catch (Exception e) {

        }

        try {
            rs = RecordStore.openRecordStore("savegame", true);

            ds.writeBoolean(levelEnded);
            ds.writeBoolean(hasSave);

            ds.writeByte(level);
            ds.writeByte(cyclePos);
            ds.writeByte(countdown);
            ds.writeByte(alarmWait);
            ds.writeByte(world);
            ds.writeInt(shownMessages);
            ds.write(levelOrder, 0, 22);

            if (hasSave) {
                ds.writeByte(heading);
                ds.writeByte(mapW);
                ds.writeByte(mapH);
                ds.writeShort(combo);
                ds.writeByte(bombCount);
                ds.writeByte(keyCount);
                ds.writeInt(score);
                ds.writeShort(fuel);
                ds.writeShort(turnCounter);
                ds.writeShort(alarmTimer);
                ds.writeByte(powerMask);
                ds.writeByte((playerX + 8) / 16 % mapW);
                ds.writeByte((playerY + 8) / 16 % mapH);
                ds.writeByte(bonusKills);
                ds.writeShort(slowTimer);
                ds.writeByte(placeItem);
                ds.writeShort(lastFrame);

                ds.write(tileId, 0, tileId.length);
                ds.write(tileData, 0, tileData.length);
            }

            ds.flush();

            b = o.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();

            ds.close();
            o.close();
        } catch (Exception e) {

        }
    }

    public static boolean loadState(boolean withMap) {
        RecordStore rs = null;
        ByteArrayInputStream i = null;
        DataInputStream ds = null;
        byte[] b;
        boolean ok = false;

        try {
            rs = RecordStore.openRecordStore("savegame", false);
            b = rs.getRecord(1);

            i = new ByteArrayInputStream(b);
            ds = new DataInputStream(i);

            levelEnded = ds.readBoolean();
            hasSave = ds.readBoolean();
            level = ds.readByte();
            cyclePos = ds.readByte();
            countdown = ds.readByte();
            alarmWait = ds.readByte();
            world = ds.readByte();
            shownMessages = ds.readInt();

            readFully(ds, levelOrder);

            if (hasSave && withMap) {
                heading = ds.readByte();
                mapW = ds.readByte();
                mapH = ds.readByte();

                combo = ds.readShort();
                bombCount = ds.readByte();
                keyCount = ds.readByte();
                score = ds.readInt();
                fuel = ds.readShort();
                turnCounter = ds.readShort();
                alarmTimer = ds.readShort();
                powerMask = ds.readByte();

                playerX = ds.readByte() * 16;
                playerY = ds.readByte() * 16;

                bonusKills = ds.readByte();

                slowTimer = ds.readShort();
                placeItem = ds.readByte();
                lastFrame = ds.readShort();

                readFully(ds, tileId);
                readFully(ds, tileData);
            }

            ds.close();
            i.close();
            rs.closeRecordStore();

            ok = true;

        } catch (Exception e) {
        }

        return ok;
    }

    // ----------------------------------------------------------------------------------------------------
    // ÄÄNET
    // ----------------------------------------------------------------------------------------------------
    public static void playSound(int snd) {
        // Tarkistaa ovatko äänet päällä; käynnissä olevat äänet 2, 3 ja 13 eivät keskeydy
        if ((options & 2) != 0 && (soundId == -1 || !flagSet(soundId, 8204))) {
            int i = 0;
            char len = "\017\017\016\016\017\017\017\016\016\021\017\016\016\021\017\016\017\021\017".charAt(snd);

            for (int u = 0; u < snd; u++) {
                i += "\017\017\016\016\017\017\017\016\016\021\017\016\016\021\017\016\017\021\017".charAt(u);
            }

            byte[] b = "\002\112\072\100\004\000\015\025\161\145\120\121\004\130\000\002\112\072\100\004\000\015\043\161\104\130\132\004\140\000\002\112\072\100\004\000\013\071\161\147\020\116\000\000\002\112\072\100\004\000\013\031\161\105\130\135\000\000\002\112\072\100\004\000\015\045\161\104\140\155\005\010\000\002\112\072\100\004\000\015\045\161\004\130\151\006\130\000\002\112\072\100\004\000\015\033\161\145\130\112\005\040\000\002\112\072\100\004\000\013\053\161\047\030\132\000\000\002\112\072\100\004\000\013\067\161\105\040\141\000\000\002\112\072\100\004\000\017\023\161\045\110\132\007\030\156\000\000\002\112\072\100\004\000\015\071\161\045\040\146\004\110\000\002\112\072\100\004\000\013\045\161\106\020\135\000\000\002\112\072\100\004\000\013\025\161\107\040\125\000\000\002\112\072\100\004\000\017\027\161\046\020\145\007\020\152\000\000\002\112\072\100\004\000\015\071\161\106\140\115\006\010\000\002\112\072\100\004\000\013\043\161\145\130\161\000\000\002\112\072\100\004\000\015\071\161\005\120\136\006\030\000\002\112\072\100\004\000\017\071\161\006\140\112\005\030\106\000\000\002\112\072\100\004\000\015\037\161\047\020\155\006\040\000".substring(i, i + len).getBytes();

            if (sound == null) {
                sound = new Sound(b, Sound.FORMAT_TONE);
            } else {
                sound.release();
                sound.init(b, Sound.FORMAT_TONE);
            }

            sound.play(1);
            soundId = snd;
        }
    }

    public static void stopSound(boolean silent) {
        if (sound != null) {
            sound.stop();
            soundId = -1;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PELIKENTÄN PIIRTÄMINEN
    // ----------------------------------------------------------------------------------------------------
    public static int kindIndex(int v) {
        int i = 0;
        while ((v & 255) >= (tileKind[i + 1] & 255)) {
            i++;
        }

        return i;
    }

    public static int cellValue(int c) {
        int i = tileId[c] & 255;
        return i - (tileKind[kindIndex(i)] & 255);
    }

    public static boolean touchesPlayer(int c) {
        int col = c % mapW;
        int row = c / mapW;
        int vx = mod(col * 16 - playerX, mapW * 16);
        int vy = mod(row * 16 - playerY, mapH * 16);

        return (vx > (mapW - 1) * 16 || vx < 16) && (vy > (mapH - 1) * 16 || vy < 16);
    }

    public static void renderCells() {
        for (int i = 0; i < (9 * 9); i++) {
            int trans = 0;
            int index = viewCell(i);

            int ntile = tileId[index] & 255;

            switch (roleOf(index)) {
                case 0:
                    ntile += tileRand[index >> 2] >> (index & 3) * 2 & 3;
                    break;

                case 2:
                case 22:
                    ntile += (frame / 2 + index / mapW + index % mapW) % 2;
                    break;

                case 3:
                    ntile |= (tileData[index] & 0xF) << 9;
                    break;

                case 11:
                    if ((tileData[index] & 0x30) == 0) {
                        ntile = 0;
                    }
                    break;

                case 21:
                    if (blinkOn) {
                        ntile = 0;
                    }
                    break;

                default:
                    break;
            }

            if (tileCache[i] == ntile) {
                continue;
            }

            tileCache[i] = (short) ntile;
            int b = kindIndex(ntile);
            byte role = tileRole[b];
            short[] tile = imagePixels[b];

            short wi = imageW[b];
            int n = (ntile & 255) - (tileKind[b] & 255);

            if (role == 20) {
                n = 0;
            } else if (role == 5) {
                if (wi / 16 <= n) {
                    int itcount = cellValue(index);

                    if (itcount == 6) {
                        trans = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                        n -= 5;
                    } else {
                        trans = 90 * (6 - itcount);
                        n -= itcount - 2;
                    }
                }
            } else {
                int ai = itemIdx(role);

                if (ai != -1) {
                    char freq = "\002\002\003\003\003\003\002".charAt(ai);
                    char iters = "\02\02\02\02\02\02\02".charAt(ai);

                    int vx = n / (freq * 4);
                    int mv = n % (freq * 4);

                    if (freq > iters) {
                        mv = mv / freq * iters + Math.min(mv % freq, iters - 1);
                    }

                    n = vx * (wi / 16) + mv;
                    if (mv >= wi / 16) {
                        int back = mv - iters * 2;
                        trans = DirectGraphics.FLIP_HORIZONTAL;
                        n = vx * (wi / 16) + wi / 16 - 1 - back;
                    }
                }
            }

            DirectUtils.getDirectGraphics(scene.getGraphics()).drawPixels(
                    tile,
                    false,
                    n / (wi / 16) * 16 * wi + n % (wi / 16) * 16,
                    wi,
                    i % 9 * 16,
                    i / 9 * 16,
                    16,
                    16,
                    trans,
                    DirectGraphics.TYPE_USHORT_444_RGB);

            if (role == 3) {
                // Seinän sisäkulmat
                for (int j = 0; j < 4; j++) {
                    if ((tileData[index] & (1 << j)) != 0) {
                        DirectUtils.getDirectGraphics(scene.getGraphics()).drawPixels(
                                tile,
                                false,
                                268 - 12 * (j >> 1) + ((j + 1) & 2) * 4 * wi,
                                wi,
                                i % 9 * 16 + 12 - 12 * (j >> 1),
                                i / 9 * 16 + ((j + 1) & 2) * 4,
                                4 + 2 * (j >> 1),
                                2 + ((j + 1) & 2) * 3,
                                0,
                                DirectGraphics.TYPE_USHORT_444_RGB);
                    }
                }
            }
        }

        gfx.setClip(0, 0, 128, gfx.getClipHeight());
    }

    public static int mod(int a, int b) {
        int n = a % b;
        if (n < 0) {
            return n + b;
        }

        return n;
    }

    public static int viewCell(int i) {
        return mod(viewY / 16 + mod(i / 9 - camRow, 9), mapH) * mapW + mod(viewX / 16 + mod(i % 9 - camCol, 9), mapW);
    }

    // Pelaajan kosketus ruutuun; 0 vapaa, 1 osuma, 2 este
    public static int tileAction(int dx, int dy) {
        int cell = mod(playerY + dy, mapH * 16) / 16 * mapW + mod(playerX + dx, mapW * 16) / 16;

        switch (roleOf(cell)) {
            case 1:
                if (slideCounter == 0 && (playerX + dx + 11) % 16 < 6 && (playerY + dy + 11) % 16 < 6) {
                    int lev = cellValue(cell);
                    slideCounter = 8;
                    slideFrom = packCell(playerX, playerY);
                    slideTo = packCell(pixelDiffX(cell % mapW * 16, playerX), pixelDiffY(cell / mapW * 16, playerY));
                    levelStep = Math.max(1, lev * 4 - 1 - level);

                    stopSound(false);
                    playSound(5);
                }
                break;

            case 2:
                if (targetCell == -1) {
                    int limit = 65536;
                    int nearest = -1;
                    int landing = 0;

                    for (int i = 0; i < mapW * mapH; i++) {
                        if (roleOf(i) == 2) {
                            int cx = diffX(i % mapW, cell % mapW);
                            int cy = diffY(i / mapW, cell / mapW);

                            if (Math.abs(cx) < 7 && Math.abs(cy) < 7) {
                                int l = cx * cx + cy * cy;

                                if (i != cell && l < limit) {
                                    int t = findTarget(i, false);

                                    if (t != i) {
                                        nearest = i;
                                        landing = t;
                                        limit = l;
                                    }
                                }
                            }
                        }
                    }

                    if (nearest == -1) {
                        return 2;
                    }

                    moveStep = 3;
                    targetCell = landing;
                }
                break;

            case 3:
                return 2;

            case 5:
                if (bombCount == 0) {
                    return 2;
                }

                playSound(9);
                bombCount--;
                dirtyHud[2] = true;
                clearCell(cell);

                for (int i = 0; i < 4; i++) {
                    pushChain(cell, i);
                }
                break;

            case 15:
            case 16:
                if (flagSet(world, 12) && (powerMask & 8) == 0) {
                    showMessage(18);
                    return 2;
                }
                // fall through
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
                if (ramCell == -1 || blinkA == 0) {
                    ramCell = cell;
                }
                return 1;

            case 18:
            case 19:
                if (bombCount + keyCount == 12) {
                    showMessage(19);
                    return 2;
                }
                break;

            case 21:
                playSound(8);

                for (int i = 0; i < mapW * mapH; i++) {
                    int t = roleOf(i);
                    if (t == 21 || t == 3 && (tileData[i] & 0x10) != 0) {
                        clearCell(i);
                    }
                }

                markWalls();
                showMessage(15);
                break;

            default:
                break;
        }

        return 0;
    }

    public static int tryMove(int dx, int dy) {
        boolean wasTeleporting = targetCell != -1;
        int res = 0;

        for (int i = 0; i < 9; i++) {
            res |= tileAction(dx + 15 * (i % 3) / 2, dy + 15 * (i / 3) / 2);
        }

        if (res == 3) {
            res = 1;
        }

        if (!wasTeleporting && targetCell != -1) {
            if (res != 2) {
                if ((options & 1) == 0 || (shownMessages & 0x20000) != 0) {
                    stopSound(false);
                    playSound(11);
                }
                showMessage(17);
            } else {
                moveStep = 0;
                targetCell = -1;
            }
        }

        return res;
    }

    public static void pushChain(int c, int dir) {
        int col = c % mapW;
        int row = c / mapW;
        boolean propagate;

        do {
            propagate = false;
            if (dir % 2 == 0) {
                col += dir - 1;
            } else {
                row += dir - 2;
            }

            int cell = cellIndex(col, row);
            if (roleOf(cell) == 5) {
                int i = cellValue(cell);
                clearCell(cell);

                if (i == 1 && dir % 2 == 1) {
                    propagate = true;
                } else if (i >= 2 && i <= 5 && dir == i - 2) {
                    propagate = true;
                    dir = (dir + 3) % 4;
                } else if (i == 6 && dir % 2 == 0) {
                    propagate = true;
                }
            }
        } while (propagate);
    }

    public static void keyBlast(boolean instant) {
        playSound(10);

        for (int i = 0; i < 81; i++) {
            hitCell(viewCell(i), 2, instant);
        }

        blastFlash = true;
    }

    public static int sign(int d) {
        if (d > 0) {
            return 1;
        }
        if (d < 0) {
            return -1;
        }
        return 0;
    }

    public static int headingOf(int dx, int dy) {
        return "\007\000\001\006\000\002\005\004\003".charAt(sign(dx) + 1 + (sign(dy) + 1) * 3);
    }

    public static int headingStep(int c) {
        int dx = 0, dy = 0;

        if (c >= 7 || c <= 1) {
            dy--;
        }
        if (c >= 3 && c <= 5) {
            dy++;
        }
        if (c >= 5 && c <= 7) {
            dx--;
        }
        if (c >= 1 && c <= 3) {
            dx++;
        }

        return packCell(dx, dy);
    }

    public static int packCell(int x, int y) {
        return y << 16 | x & 0xFFFF;
    }

    public static int toX(int d) {
        return (short) d;
    }

    public static int toY(int d) {
        return d >> 16;
    }

    public static int cellOf(int n) {
        return cellIndex(toX(n), toY(n));
    }

    public static int cellIndex(int x, int y) {
        return mod(y, mapH) * mapW + mod(x, mapW);
    }

    public static boolean isPortal(int t) {
        return t == 15 || t == 16;
    }

    public static int spawnRole(int c) {
        int i = roleOf(c);
        int lev = tileData[c] & 3;

        if (i == 16) {
            switch (lev) {
                case 0:
                    return 9;
                case 1:
                    return 7;
                case 2:
                    return 10;
                case 3:
                    return 11;
                default:
                    break;
            }
        }

        if (i == 15) {
            return 8;
        }

        return -1;
    }

    // Osuma ruutuun; kind 0 ammus, 1 törmäys, 2 avain, 3 vihollisen ammus, 4 pommi
    public static void hitCell(int cell, int kind, boolean special) {
        int i = roleOf(cell);

        if (flagSet(kind, 25)) {
            switch (i) {
                case 13:
                    clearCell(cell);
                    if (kind == 0) {
                        showMessage(13);
                    }
                    break;

                case 19:
                case 20:
                    if (kind == 0) {
                        keyBlast(true);
                        showMessage(14);
                    }
                    clearCell(cell);
                    break;

                default:
                    break;
            }
        }

        if (itemIdx(i) != -1) {
            int cost = cellValue(cell) / ("\002\002\003\003\003\003\002".charAt(itemIdx(i)) * 4);
            int bonus = 0;
            boolean hit = false;

            switch (i) {
                case 6:
                    if (kind == 2) {
                        if (combo % 2 == 0) {
                            addScore(1000, cell);
                        } else {
                            addScore(2000 * (combo / 2 + 1), cell);
                        }
                    }
                    if (kind == 2 || kind == 4) {
                        hit = true;
                    }
                    if (kind == 0) {
                        addScore(1, -1);
                    }
                    if (kind != 1) {
                        combo = (combo + 1) % 8;
                    }
                    break;

                case 11:
                    if ((tileData[cell] & 0x30) == 0) {
                        break;
                    }
                    // fall through
                case 7:
                case 9:
                case 10:
                    bonus += 5;
                    if (kind == 2) {
                        bonus += 5;
                    }
                    if (kind == 1) {
                        bonus += 20;
                    }
                    hit = true;
                    break;

                case 8:
                    if (kind != 1) {
                        bonus += 10;
                        hit = true;
                    }
                    break;

                case 12:
                    if (kind != 2) {
                        if (placeItem == 7) {
                            bombCount++;
                            dirtyHud[2] = true;
                        } else if (placeItem == 6) {
                            keyCount++;
                            dirtyHud[3] = true;
                        } else if (placeItem != -1) {
                            powerMask |= (1 << placeItem);
                        }
                        if (placeItem == -1 && kind != 3 && kind != 4) {
                            addScore(500, cell);
                        }
                        placeItem = -1;
                        hit = true;
                    }
                    break;

                default:
                    break;
            }

            if (hit) {
                int pl = "\020\030\024\040\010\004\010\020\060\060\050\060\020\020\020\020\040\040\040\040".charAt(kind * 4 + world);

                if (kind == 2 && (powerMask & 2) != 0 || kind == 0 && (powerMask & 1) != 0) {
                    pl += 16;
                }

                if (world == 1 && i == 8 && kind == 2) {
                    pl -= 16;
                }

                if (special) {
                    pl -= 16;
                }

                int r = 0;
                if (rand(16) < pl % 16) {
                    r = 1;
                }

                int pow = pl / 16 + r;
                if (i == 12) {
                    pow = 1;
                }

                if (pow > 0) {
                    if (kind == 1 && (powerMask & 8) != 0) {
                        pow++;
                    }

                    addEffect(cell, true);

                    if (cost - pow < 0) {
                        if (i == 6) {
                            flashAt = packCell(cell % mapW * 16 + 8, cell / mapW * 16 + 8);
                            flashHit = false;
                            flashFrames = 6;
                            stopSound(false);
                            playSound(4);
                        }

                        clearCell(cell);
                    } else {
                        tileId[cell] -= "\002\002\003\003\003\003\002".charAt(itemIdx(i)) * 4 * pow;
                    }

                    if (kind != 3 && kind != 4) {
                        addScore(bonus, -1);
                    }
                }
            }
        }

        if (isPortal(i)) {
            int lv = cellValue(cell);
            int pl = "\020\030\024\040\010\004\010\020\060\060\050\060\020\020\020\020\040\040\040\040".charAt(kind * 4 + world);

            if (kind == 2 && (powerMask & 2) != 0 || kind == 0 && (powerMask & 1) != 0) {
                pl += 16;
            }

            int r = 0;
            if (rand(16) < pl % 16) {
                r = 1;
            }

            int pow = pl / 16 + r;
            if (world == 1 && i == 15 && kind == 2) {
                pow--;
            }

            if (special) {
                pow--;
            }

            if ((kind == 3 || kind == 4) && pow > lv) {
                pow = lv;
            }

            if (pow > 0) {
                if (kind == 1 && (powerMask & 8) != 0) {
                    pow++;
                }

                addEffect(cell, true);

                if (lv < pow) {
                    clearCell(cell);
                } else {
                    tileId[cell] -= pow;
                }

                addScore(10, -1);
            }
        }
    }

    public static int roleOf(int c) {
        return tileRole[kindIndex(tileId[c])];
    }

    public static int itemIdx(int t) {
        switch (t) {
            case 6:
                return 6;
            case 7:
                return 2;
            case 8:
                return 0;
            case 9:
                return 1;
            case 10:
                return 3;
            case 11:
                return 4;
            case 12:
                return 5;
            default:
                return -1;
        }
    }

    public static int diffX(int x, int x2) {
        int dx = x - x2;
        if (wrapFlags[2] != 0) {
            dx = mod(dx, mapW);
            if (dx >= mapW / 2) {
                dx -= mapW;
            }
        }

        return dx;
    }

    public static int diffY(int y, int y2) {
        int dy = y - y2;
        if (wrapFlags[3] != 0) {
            dy = mod(dy, mapH);
            if (dy >= mapH / 2) {
                dy -= mapH;
            }
        }

        return dy;
    }

    public static int pixelDiffX(int x, int x2) {
        int dx = x - x2;
        if (wrapFlags[2] != 0) {
            dx = mod(dx, mapW * 16);
            if (dx >= mapW * 16 / 2) {
                dx -= mapW * 16;
            }
        }

        return dx;
    }

    public static int pixelDiffY(int y, int y2) {
        int dy = y - y2;
        if (wrapFlags[3] != 0) {
            dy = mod(dy, mapH * 16);
            if (dy >= mapH * 16 / 2) {
                dy -= mapH * 16;
            }
        }

        return dy;
    }

    public static void updateView() {
        // update view/camera
        viewX = playerX + 8 - 128 / 2;
        viewY = playerY + 8 - 117 / 2;

        if (wrapFlags[2] == 0) {
            viewX = Math.min(Math.max(viewX, 0), mapW * 16 - 128);
        }
        viewX = mod(viewX, mapW * 16);

        if (wrapFlags[3] == 0) {
            viewY = Math.min(Math.max(viewY, 0), mapH * 16 - 117);
        }
        viewY = mod(viewY, mapH * 16);
    }

    public static int tryStep(int dx, int dy) {
        int res = tryMove(dx, dy);
        if (res == 0) {
            int oldViewX = viewX;
            int oldViewY = viewY;

            playerX = mod(playerX + dx, mapW * 16);
            playerY = mod(playerY + dy, mapH * 16);

            updateView();

            int cx = diffX(viewX / 16, oldViewX / 16);
            camCol = mod(camCol + cx, 9);

            int cy = diffY(viewY / 16, oldViewY / 16);
            camRow = mod(camRow + cy, 9);

            if (alarmTimer == -1) {
                alarmTimer = rand(250) + 50;
            }

            if (soundId == 13) {
                stopSound(false);
            }
        }

        return res;
    }

    public static void addScore(int add, int cell) {
        score = Math.min(score + add, 999999);

        if (cell != -1) {
            popupText.setLength(0);
            popupText.append(add);
            popupCell = cell;
            popupTimer = 10;
        }

        dirtyHud[0] = true;
    }

    public static void drawRotated(int img, int ofsX, int ofsY, int dir) {
        int rot = 4 - dir / 2 & 3;
        int frameCol = dir % 2;
        int frameRow = 0;
        int diffX = mod(ofsX - viewX, mapW * 16) - 8;
        int diffY = mod(ofsY - viewY, mapH * 16) - 8;

        switch (rot) {
            case 1:
                frameCol = 0;
                frameRow = 1 - dir % 2;
                break;
            case 2:
                frameCol = 1 - dir % 2;
                frameRow = 0;
                break;
            case 3:
                frameCol = 0;
                frameRow = dir % 2;
                break;
            default:
                break;
        }

        drawImagePart(img, diffX, diffY, 16, 16, frameCol * 16, frameRow * 16, rot * 90);
    }

    public static int loseFuel(int amount, boolean full) {
        int ret = 0;

        if (!full) {
            int bonus = "\000\002\001\003".charAt(world);

            if ((powerMask & 0x10) != 0) {
                bonus++;
            }
            ret = amount * bonus / 10;

            if (bonus > 0 && ret == 0) {
                ret = 1;
            }
        }

        ret = amount - ret;
        spendFuel(ret);

        while (flicker < 3) {
            flicker += 2;
        }

        return ret;
    }

    public static int speed() {
        int speed = "\004\004\005\004".charAt(world);

        if ((powerMask & 0x20) != 0) {
            speed++;
        }

        return (speed + frame % 2) / 2;
    }

    public static int moveSpeed() {
        int move = "\010\010\006\012".charAt(world);

        if ((powerMask & 4) != 0) {
            move += 2;
        }

        return move;
    }

    // ----------------------------------------------------------------------------------------------------
    // APUFUNKTIOT
    // ----------------------------------------------------------------------------------------------------
    public static void readPng() throws IOException {
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(pngBytes));
        int len, type;

        s.skip(8L);
        pltOffset = 0;
        chunkPos = 8;

        while (true) {
            len = s.readInt();
            type = s.readInt();

            chunkPos += len + 12;

            /* PLTE = 0x50 4c 54 45 = 1347179589 */
            if (type == 1347179589) {
                pltOffset = chunkPos - len - 12;
                paletteRgb = new int[len / 3];

                int n = 0;

                while (len > 0) {
                    paletteRgb[n] = (s.readShort() & 0xffff) << 8;
                    paletteRgb[n++] |= s.readByte() & 0xff;
                    len -= 3;
                }
            } else if (type == 1229278788) {
                return; /* IEND = 0x49 45 4E 44 = 1229278788 */
            }

            s.skip(len + 4);
        }
    }

    // Kirjoittaa paletin takaisin PNG-dataan ja laskee PLTE-lohkon CRC:n uudelleen
    public static Image buildPng() throws IOException {
        int crc = -1, offset = pltOffset + 8;

        int n;

        for (n = 0; n < paletteRgb.length; n++) {
            pngBytes[offset++] = (byte) (paletteRgb[n] >>> 16);
            pngBytes[offset++] = (byte) (paletteRgb[n] >>> 8);
            pngBytes[offset++] = (byte) paletteRgb[n];
        }

        int[] crcTable = new int[256];

        for (n = 0; n < 256; n++) {
            int c = n;

            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }

            crcTable[n] = c;
        }

        for (n = pltOffset + 4; n < offset; n++) {
            crc = crcTable[(crc ^ pngBytes[n]) & 0xff] ^ (crc >>> 8);
        }

        crc = ~crc;

        pngBytes[offset++] = (byte) (crc >>> 24);
        pngBytes[offset++] = (byte) (crc >>> 16);
        pngBytes[offset++] = (byte) (crc >>> 8);
        pngBytes[offset++] = (byte) crc;
        paletteRgb = null;

        Image img = DirectUtils.createImage(pngBytes, 0, pngBytes.length);
        pngBytes = null;
        return img;
    }

    public static int rand(int max) {
        return (rng.nextInt() & 0x7FFFFFFF) % max;
    }

    public static int levelNum() {
        if (level >= 7 && !cheatArmed) {
            return levelOrder[cyclePos];
        }

        return level % 29;
    }

    public static void nameKey(int n) {
        String s = text(0, n);
        cursorTimeout = frame + 20;

        for (int i = 0; i < s.length(); i++) {
            if (nameCursor == s.charAt(i) && s.length() > 1) {
                nameCursor = s.charAt((i + 1) % s.length());
                return;
            }
        }

        if (nameCursor != '_') {
            nameBuf.append(nameCursor);
            nameCursor = '_';
            if (n == -1) {
                return;
            }
        }

        if (nameBuf.length() < 3) {
            if (n == -1) {
                nameBuf.append('*');
            } else {
                nameCursor = s.charAt(0);
            }
        }
    }

    // Liikuttaa vihollisten ammuksia
    public static void moveEnemyShots(boolean move) {
        for (int shot = 0; shot < 8; shot++) {
            if (enemyShotDir[shot] == -1) {
                continue;
            }

            int x = toX(enemyShotPos[shot]);
            int y = toY(enemyShotPos[shot]);
            int dir = enemyShotDir[shot];
            int i = 0;

            while (i < 8) {
                int d = headingStep(dir);

                x = mod(x + toX(d), mapW * 16);
                y = mod(y + toY(d), mapH * 16);

                int diffX = mod(x - viewX, mapW * 16);
                int diffY = mod(y - viewY, mapH * 16);

                if (diffX < 0 || diffX >= 128 || diffY < 0 || diffY >= 117) {
                    dir = -1;
                    break;
                }
                int pos = y / 16 * mapW + x / 16;

                if (stopsShot(pos)) {
                    dir = -1;
                    addEffect(pos, true);
                    hitCell(pos, 3, false);
                    break;
                }

                if (Math.abs(pixelDiffX(x, playerX + 8)) >= 8 || Math.abs(pixelDiffY(y, playerY + 8)) >= 8) {
                    i++;
                    continue;
                }

                dir = -1;
                addEffect(cellIndex((playerX + 8) / 16, (playerY + 8) / 16), false);

                playSound(16);
                fuelLost = loseFuel(10, false);
                showMessage(4);
                break;
            }

            if (move) {
                enemyShotPos[shot] = packCell(x, y);
            }

            enemyShotDir[shot] = dir;
            if (dir == -1) {
                enemyShots--;
            }
        }
    }

    public static boolean stopsShot(int cell) {
        int role = roleOf(cell);

        return !flagSet(role, 2359299) && (role != 11 || (tileData[cell] & 0x30) != 0);
    }

    // Palauttaa '|'-merkein erotellun tekstin n:nnen osan
    public static String text(int t, int n) {
        String s = texts[t];
        int sidx = 0;
        do {
            if (n-- <= 0) {
                return s.substring(sidx, mod(s.indexOf('|', sidx), s.length() + 1));
            }
            sidx = s.indexOf('|', sidx) + 1;
        } while (sidx != 0);
        return null;
    }

    public static int textCount(int t) {
        int n = 0;
        while (text(t, n) != null) {
            n++;
        }
        return n;
    }

    public static void replaceMarker(StringBuffer out, char c, String text) {
        for (int i = 0; i < out.length(); i++) {
            if (out.charAt(i) == c) {
                out.deleteCharAt(i);
                out.insert(i, text);
            }
        }
    }


    public static void showMessage(int message) {
        if (message == 22 || !dying && ((shownMessages & (1 << message)) == 0 && (options & 1) != 0 || flagSet(message, 3674112))) {
            if (message != 22) {
                stopSound(false);
                playSound(3);
            }

            if ((options & 1) != 0) {
                shownMessages |= (1 << message);
            }

            msgBuf.setLength(0);

            if (message >= 2 && message <= 7) {
                msgBuf.append(text(8, 12));
            }

            msgBuf.append(text(7, message));
            replaceMarker(msgBuf, '@', text(2, world).toUpperCase());
            replaceMarker(msgBuf, '#', Integer.toString(fuelLost));

            if (powerType >= 0) {
                String str;

                if (powerType == 7) {
                    str = text(8, 13);
                } else if (powerType == 6) {
                    str = text(8, 14);
                } else {
                    str = text(5, powerType);
                }

                replaceMarker(msgBuf, '*', str);
            }

            msgTime = System.currentTimeMillis();

            if (message == 19) {
                msgTime += 500L;
            } else if (message == 22) {
                msgTime += 10000L;
            } else {
                msgTime += 3000L;
            }

            msgShowing = true;
        }
    }

    public static void spendFuel(int amount) {
        if (fuel >= 200 && fuel - amount < 200) {
            showMessage(20);
        }
        fuel = Math.max(0, fuel - amount);
        dirtyHud[1] = true;
    }

    public static boolean outOfView(int x, int y) {
        int diffX = mod(x - viewX, mapW * 16);
        int diffY = mod(y - viewY, mapH * 16);

        return diffX < 0 || diffX >= 128 || diffY < 0 || diffY >= 117;
    }

    public static int itemLevel(int c) {
        int type = itemIdx(roleOf(c));
        int lv = cellValue(c);

        if (type != -1) {
            lv /= 4 * "\002\002\003\003\003\003\002".charAt(type);
        }

        return lv;
    }

    public static boolean flagSet(int bit, int flag) {
        return (flag & (1 << bit)) != 0;
    }

    public static void updateGame(int key) throws Exception {
        int spd = speed();
        int i;

        // Peli päättynyt: ennätystaulukkoon tai valikkoon
        if (dying && frame >= dyingFrame + 30 && (flashFrames == 0 && !msgShowing || key == FIRE)) {
            pendingSaveMode = 1;
            int base = world * 5;

            for (i = 0; i < 5 && score <= scores[base + i]; i++) {
            }

            if (i < 5) {
                for (int j = 4; j > i; j--) {
                    scores[base + j] = scores[base + j - 1];
                    for (int k = 0; k < 3; k++) {
                        scoreNames.setCharAt((base + j) * 3 + k, scoreNames.charAt((base + j - 1) * 3 + k));
                    }
                }

                scores[base + i] = score;
                for (int k = 0; k < 3; k++) {
                    scoreNames.setCharAt((base + i) * 3 + k, '*');
                }

                nameBuf.setLength(0);
                nameCursor = '_';

                changeScreen(10);
                selectedScore = i;
                return;
            }

            changeScreen(6);
            return;
        }

        if (levelStep <= 0 && (!finalStage || frame < 300)) {
            if (frame % 10 == 9) {
                spendFuel(1);

                if (frame - lastMoveFrame >= 10) {
                    turnCounter++;

                    if (turnCounter == 30) {
                        boolean snd = false;
                        for (i = 0; i < mapW * mapH; i++) {
                            switch (roleOf(i)) {
                                case 5:
                                    clearCell(i);
                                    snd = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (snd) {
                            playSound(9);
                        }
                    }

                    if (turnCounter == 200) {
                        i = 0;
                        int i2 = mapW * mapH;
                        if (wrapFlags[3] == 0) {
                            i += mapW;
                            i2 -= mapW;
                        }

                        for (; i < i2; i++) {
                            if (roleOf(i) == 3) {
                                tileId[i] = -62;
                                tileData[i] = 0;
                            }
                        }
                        markWalls();
                        playSound(8);
                    }
                }
            }

            if (fuel == 0 && !dying) {
                stopSound(false);
                playSound(6);
                flashAt = packCell(playerX + 8, playerY + 16 - 12);
                flashHit = false;
                flashFrames = 6;
                dyingFrame = frame;
                dying = true;
            }

            if (targetCell != -1) {
                if (moveStep == 0) {
                    clearCell(targetCell);
                    playerX = targetCell % mapW * 16;
                    playerY = targetCell / mapW * 16;
                    updateView();
                    targetCell = -1;
                    moveStep = -2;
                }
            } else if ((!flashHit || flashFrames <= 0) && !dying) {
                if (key == KEY_NUM0) {
                    if (keyCount > 0) {
                        keyCount--;
                        dirtyHud[3] = true;

                        keyBlast(false);

                        key = 0;
                    } else {
                        showMessage(0);
                    }
                }

                if (ramCell != -1) {
                    hitCell(ramCell, 1, false);
                    ramCell = -1;
                }
            }

            stepY = 0;
            stepX = 0;
            inputY = 0;
            inputX = 0;

            if (!dying && levelStep == 0 && targetCell == -1) {
                if ((keyMask & 16) == 0) {
                    if ((keyMask & 1) != 0 || key == UP) {
                        inputY--;
                    }
                    if ((keyMask & 2) != 0 || key == DOWN) {
                        inputY++;
                    }
                    if ((keyMask & 4) != 0 || key == LEFT) {
                        inputX--;
                    }
                    if ((keyMask & 8) != 0 || key == RIGHT) {
                        inputX++;
                    }

                    if (inputX != 0 || inputY != 0) {
                        heading = headingOf(inputX, inputY);
                        lastMoveFrame = frame;
                    }
                }

                int steps = spd;
                if (ramCell != -1) {
                    steps = 1;
                }

                while (steps-- > 0) {
                    int result;

                    if (inputX != 0) {
                        result = tryStep(inputX, 0);

                        stepX = lastInputX = inputX;

                        if (result != 0) {
                            stepX = 0;
                            // Liukuu esteen ohi edellisen pystysuunnan mukaan
                            if (inputY == 0 && result == 2 && tryStep(0, lastInputY) == 0) {
                                if (playerY % 16 == 0) {
                                    lastInputY = 0;
                                }
                                stepY = lastInputY;
                            }
                        }
                    }

                    if (inputY != 0) {
                        result = tryStep(0, inputY);

                        stepY = lastInputY = inputY;

                        if (result != 0) {
                            stepY = 0;
                            if (inputX == 0 && result == 2 && tryStep(lastInputX, 0) == 0) {
                                if (playerX % 16 == 0) {
                                    lastInputX = 0;
                                }
                                stepX = lastInputX;
                            }
                        }
                    }

                    moveEnemyShots(steps == 0);
                }
            }

            // Update bullet
            if (shotDir != -1) {
                int dir = headingStep(shotDir);
                shotAge++;

                for (i = 0; i < moveSpeed(); i++) {
                    sweepX = mod(sweepX + toX(dir), mapW * 16);
                    sweepY = mod(sweepY + toY(dir), mapH * 16);

                    if (outOfView(sweepX, sweepY)) {
                        shotDir = -1;
                        break;
                    }

                    projectileStep();

                    // Vinottain lentävä ammus osuu myös viereisiin ruutuihin
                    if (shotDir != -1 && world == 0 && (shotDir & 1) == 1) {
                        int p2 = -1;
                        int rnd = shotDir;
                        int offset = rand(4);

                        for (int k = 0; k < 4; k++) {
                            if (shotDir != -1) {
                                int x = (k + offset) % 2 * 2 - 1;
                                int y = (k + offset) / 2 % 2 * 2 - 1;

                                sweepX += x;
                                sweepY += y;
                                p2 = projectileStep();
                                sweepX -= x;
                                sweepY -= y;
                            }
                        }

                        if (shotDir == -1) {
                            shotDir = rnd;
                            sweepX += toX(dir);
                            sweepY += toY(dir);
                            int pr = projectileStep();
                            if (pr != -1 && pr != p2) {
                                moveEffect(p2, -1);
                            }
                            shotDir = -1;
                        }
                    }
                }
                lastMoveFrame = frame;
            } else if ((keyMask & 16) != 0 && !dying) {
                playSound(18);
                sweepX = playerX + 8;
                sweepY = playerY + 8;

                int dir = headingStep(heading);
                if (toX(dir) > 0) {
                    sweepX--;
                }
                if (toY(dir) > 0) {
                    sweepY--;
                }

                sweepX = mod(sweepX, mapW * 16);
                sweepY = mod(sweepY, mapH * 16);

                shotDir = heading;
                shotAge = 0;
                pulseFrames = 3;
                lastMoveFrame = frame;
            }

            moveEnemyShots(false);

            // update bombs
            for (int n = 0; n < 5; n++) {
                if (bombTimers[n] != -1) {
                    bombTimers[n]++;
                    if (bombTimers[n] == 8) {
                        int x = mod(toX(bombFrom[n]) + toX(bombTo[n]), mapW * 16);
                        int y = mod(toY(bombFrom[n]) + toY(bombTo[n]), mapH * 16);
                        int pos = y / 16 * mapW + x / 16;

                        if (roleOf(pos) != 10) {
                            hitCell(pos, 4, false);
                        }

                        if (Math.abs(pixelDiffX(playerX + 8, x)) < 8 && Math.abs(pixelDiffY(playerY + 8, y)) < 8) {
                            playSound(16);
                            fuelLost = loseFuel(3, true);
                            showMessage(5);
                        }
                    }

                    if (bombTimers[n] == 10) {
                        bombTimers[n] = -1;
                        bombsActive--;
                    }
                }
            }

            if (inputX == 0 && inputY == 0) {
                ramCell = -1;
            }
        } else {
            int nextScreen = 13;

            if (levelStep > 0) {
                slideCounter = Math.max(slideCounter - 1, 0);

                playerX = mod(toX(slideFrom) + toX(slideTo) * (64 - slideCounter * slideCounter) / 64, mapW * 16);
                playerY = mod(toY(slideFrom) + toY(slideTo) * (64 - slideCounter * slideCounter) / 64, mapH * 16);
                heading = mod((heading / 2 + slideCounter) * 2, 8);

                if (slideCounter == 0) {
                    if (finalStage) {
                        addScore(bonusKills * 100, -1);
                        nextScreen = 14;
                    } else {
                        level += levelStep;
                        nextScreen = 8;

                        if (powerMask > 0) {
                            nextScreen = 16;
                        }
                    }

                    if (cheatValue > 0) {
                        level = (cheatValue - 1) % 29;
                        cheatValue++;
                    }
                }
            } else {
                stopSound(false);
                nextScreen = 15;
            }

            if (nextScreen != 13) {
                levelEnded = true;
                if (level > 7) {
                    cyclePos++;
                    if (cyclePos == 22) {
                        shuffleLevels();
                        cyclePos = 0;
                    }
                }

                changeScreen(nextScreen);
                return;
            }
        }

        for (int y = playerY / 16; y <= (playerY + 16 - 1) / 16; y++) {
            for (int x = playerX / 16; x <= (playerX + 16 - 1) / 16; x++) {
                collectItem(y % mapH * mapW + x % mapW);
            }
        }

        // Hälytys: lisää uuden vihollisen näkymän reunalle
        if (alarmTimer > 0) {
            alarmTimer--;
            if (alarmTimer == 0) {
                boolean placed = false;
                int p = packCell((playerX + 8) / 16, (playerY + 8) / 16);

                int offset = rand(8);
                for (int n = 0; n < 8; n++) {
                    int dir = headingStep((offset + n) % 8);
                    int pos = p;
                    int turn = 0;
                    boolean reached = true;

                    while (!outOfView(toX(pos) * 16 + 8, toY(pos) * 16 + 8)) {
                        int last = pos;

                        for (int k = 0; k < 2; k++) {
                            int next = packCell(toX(pos) + (k + turn) % 2 * toX(dir), toY(pos) + (k + turn + 1) % 2 * toY(dir));
                            if (roleOf(cellOf(next)) == 0) {
                                pos = next;
                            }
                        }

                        if (pos == last) {
                            reached = false;
                            break;
                        }

                        turn++;
                    }

                    if (reached) {
                        int cell = cellOf(pos);
                        tileId[cell] = (byte) (-83 + facePlayer(cell) * "\002\002\003\003\003\003\002".charAt(5));
                        placed = true;
                        break;
                    }
                }

                if (!placed) {
                    alarmTimer = -1;
                }
            }
        }

        boolean canSpawn = false;
        int activeCount = 0;

        if (slowTimer > 0) {
            slowTimer--;
        } else if (spawnTimer < 0) {
            spawnTimer++;
        } else {
            canSpawn = true;
        }

        viewCols = 8;
        viewRows = 8;
        if (viewX % 16 != 0) {
            viewCols++;
        }
        if (viewY % 16 != 0) {
            viewRows++;
        }

        firstCol = viewX / 16;
        firstRow = viewY / 16;

        boolean thiefInView = false;

        for (int n = 0; n < viewRows; n++) {
            for (int m = 0; m < viewCols; m++) {
                int pos = cellIndex(firstCol + m, firstRow + n);
                int it = itemIdx(roleOf(pos));

                if (it == 5) {
                    thiefInView = true;
                }

                if (it != -1 && (tileData[pos] & 0x80) == frame % 2 * 128) {
                    tileData[pos] = (byte) (tileData[pos] ^ 0x80);
                    if ((tileData[pos] & 0xF) == frame % 5 || it == 6 || it == 5 && blinkFlip) {
                        updateCell(pos);
                    }
                }

                if (canSpawn && isPortal(roleOf(pos))) {
                    activeCount++;

                    if ((tileData[pos] >> 2 & 15) == 0) {
                        int sp = findTarget(pos, true);

                        if (sp != pos) {
                            int oldType = spawnRole(pos);
                            i = 0;
                            while (tileRole[i] != oldType) {
                                i++;
                            }

                            tileId[sp] = (byte) (tileKind[i] + (itemLevel(pos) * 4 + facePlayer(sp)) * "\002\002\003\003\003\003\002".charAt(itemIdx(oldType)));
                            tileData[sp] = (byte) (frame % 5 + (rng.nextInt() & 3) * 16 + (1 - frame % 2) * 128);
                            spawnTimer++;
                        }
                        tileData[pos] += rand(8) + 8 << 2;
                    } else if (frame % (activityLevel * 2) < activityLevel + 1) {
                        tileData[pos] -= 4;
                    }
                }
            }
        }

        if (spawnTimer >= spawnLimit) {
            spawnTimer = -20 - rand(20);
            spawnLimit = 8 + rand(4);
        }

        if (thiefCell != -1 && !thiefInView) {
            clearCell(thiefCell);
            thiefCell = -1;
            if (placeItem != -1) {
                powerType = placeItem;
                showMessage(21);
            }
        }

        activityLevel = Math.max(1, activeCount);

        projectileStep();

        renderCells();
    }

    public static void clearCell(int cell) {
        tileId[cell] = 0;
        tileData[cell] = 0;
    }

    public static int randomEmpty() {
        int cell = rand(mapW * mapH);

        while (roleOf(cell) != 0
                || (!isWallCell(cell % mapW, cell / mapW - 1) && !isWallCell(cell % mapW - 1, cell / mapW) && !isWallCell(cell % mapW + 1, cell / mapW) && !isWallCell(cell % mapW, cell / mapW + 1))
                || cell == (wrapFlags[1] * mapW + wrapFlags[0])) {
            cell = (cell + 1) % (mapW * mapH);
        }

        return cell;
    }

    public static int colorOf(int eg) {
        int r = eg / (6 * 6);
        int g = (eg / 6) % 6;
        int b = eg % 6;

        return r * 0x330000 + g * 0x3300 + b * 0x33;
    }

    public static short shortColor(int eg) {
        int r = eg / (6 * 6);
        int g = (eg / 6) % 6;
        int b = eg % 6;

        return (short) (0xF000 + r * 0x300 + g * 0x30 + b * 0x3);
    }

    public static void drawGame() {
        if (blastFlash) {
            gfx.fillRect(0, 0, 128, 117);

            blastFlash = false;
            redraw = true;
            redrawFrames++;
            return;
        }

        gfx.setClip(0, 0, 128, 117);
        viewHeight = 117;
        gfx.drawImage(scene, -viewX % 16 - camCol * 16, -viewY % 16 - camRow * 16, 0);

        // Kartan saumojen kohdalla puskuri piirretään useaan kertaan
        gfx.drawImage(scene, -viewX % 16 - (camCol - 9) * 16, -viewY % 16 - camRow * 16, 0);
        gfx.drawImage(scene, -viewX % 16 - camCol * 16, -viewY % 16 - (camRow - 9) * 16, 0);
        gfx.drawImage(scene, -viewX % 16 - (camCol - 9) * 16, -viewY % 16 - (camRow - 9) * 16, 0);

        if (moveStep == 0) {
            if (shotDir != -1) {
                int f = shotDir;
                if (world == 0) {
                    if (f != 0 && f <= 4) {
                        f += shotAge;
                    } else {
                        f -= shotAge;
                    }
                }

                drawRotated(12, sweepX + ("\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000".charAt(world * 8 + shotDir) << 25 >> 25),
                        sweepY + ("\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000".charAt(world * 8 + shotDir) << 25 >> 25), mod(f, 8));
            }

            // Draw enemy shots
            for (int n = 0; n < 8; n++) {
                if (enemyShotDir[n] != -1) {
                    drawRotated(13, toX(enemyShotPos[n]), toY(enemyShotPos[n]), enemyShotDir[n]);
                }
            }

            // Draw bombs
            for (int n = 0; n < 5; n++) {
                int time = bombTimers[n];
                if (time != -1) {
                    int off = 0;

                    if (time >= 2 && time < 6) {
                        off = 1;
                    }
                    if (time >= 8) {
                        off = 2 + time - 8;
                    }

                    int frameSize = (off / 2 + 1) * 8;

                    drawImagePart(14,
                            mod(toX(bombFrom[n]) + toX(bombTo[n]) * Math.min(time, 8) / 8 - viewX - 8, mapW * 16) + (frameSize - 16) / 2,
                            mod(toY(bombFrom[n]) + toY(bombTo[n]) * Math.min(time, 8) / 8 - viewY - 8, mapH * 16),
                            frameSize,
                            16,
                            144 + off % 2 * frameSize - 32 * (off / 2), 0, 0);
                }
            }
        }

        if (moveStep != 1 && (!flashHit || flashFrames < 3) && (!dying || flashFrames >= 3) && slideCounter != 1) {
            boolean white = false;
            char look = "\000\000\000\000".charAt(world);

            if (ramCell != -1) {
                look = "\003\004\003\004\003\004\003\004".charAt(world * 2 + blinkA);
            } else if (stepX != 0 || stepY != 0) {
                look = "\001\002\001\002\001\002\001\002".charAt(world * 2 + blinkB);
            }

            if (pulseFrames > 0) {
                pulseFrames--;
                look = "\005\006\005\006\005\006\005\006".charAt(world * 2 + 1 - pulseFrames / 2 % 2);
            } else if (ramCell == -1 && shotDir != -1 && stepX == 0 && stepY == 0) {
                look = "\005\006\005\006\005\006\005\006".charAt(world * 2 + 1);
            }

            if (flicker > 0) {
                if (flicker % 2 == 1 && flicker > 1) {
                    white = true;
                }
                flicker--;
            }

            if (slowTimer % 2 == 0) {
                int x = mod(playerX - viewX, mapW * 16) - 4;
                int y = mod(playerY - viewY, mapH * 16) - 8;
                int h = heading;
                int tr = 0;

                if (heading > 4) {
                    h = 8 - heading;
                    tr = DirectGraphics.FLIP_HORIZONTAL;
                }

                drawPlayer(x, y, h, look, tr, white);
            }
        }

        if (moveStep == 0 || msgShowing) {
            if (flashFrames > 0) {
                drawImagePart(14,
                        mod(toX(flashAt) - viewX, mapW * 16) - 8,
                        mod(toY(flashAt) - viewY, mapH * 16) - 8,
                        16,
                        16,
                        (6 - flashFrames) / 2 * 16, 0, 0);
                flashFrames--;
                if (flashFrames == 0) {
                    if (dying) {
                        showMessage(22);
                    } else if (finalStage) {
                        playSound(2);
                    }
                }
            }

            for (int n = 0; n < 16; n++) {
                if (popFx[n] >> 16 != 0) {
                    popFx[n] -= 65536;
                    int c2 = popFx[n] & 0xFFFF;

                    drawImagePart(14,
                            mod(c2 % mapW * 16 - viewX + 16 - 1, mapW * 16) - 16 + 1,
                            mod(c2 / mapW * 16 - viewY + 16 - 1, mapH * 16) - 16 + 1,
                            16,
                            16,
                            (3 + (popFx[n] >> 16)) * 16, 0, 0);
                }
            }

            // Piirtää saadut pisteet
            if (popupTimer > 0) {
                popupTimer--;
                gfx.setColor(0xFFFFFF);
                gfx.setFont(fontSmall);
                gfx.drawString(
                        popupText.toString(),
                        mod(popupCell % mapW * 16 - viewX, mapW * 16) + 8,
                        mod(popupCell / mapW * 16 - viewY, mapH * 16) + 8 - 5,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (moveStep != 1) {
                int n = moveStep - 1;
                if (n < 0) {
                    n += 3;
                }

                drawImagePart(14,
                        mod(playerX - viewX, mapW * 16),
                        mod(playerY - 4 - viewY, mapH * 16),
                        16,
                        16,
                        (5 + n % 2) * 16,
                        0, 0);
            }

            if (moveStep > 0) {
                moveStep--;
            } else {
                moveStep++;
            }
        }

        if (msgShowing) {
            if (!dying || frame < dyingFrame + 30 || blinkOn) {
                drawWrapped(msgBuf.toString(), 64, 0xFFFFFF, Graphics.VCENTER, true, fontSmall, 11);
            }
        }

        viewHeight = 128;
        gfx.setClip(0, 0, 128, 128);

        if (redraw) {
            gfx.setColor(0x666666);
            gfx.fillRect(0, 117, 128, 1);
            gfx.setColor(0x000000);
            gfx.fillRect(0, 118, 128, 10);
        }

        // Tilarivi: pisteet, polttoaine, pommit ja avaimet
        for (int n = 0; n < 4; n++) {
            if (redraw || dirtyHud[n]) {
                int dx = 0, col = 0x99FF66, len = 6, v = score;
                switch (n) {
                    case 1:
                        dx += 51;
                        col = 0xFFFFFF;
                        len = 4;
                        v = fuel;
                        break;
                    case 2:
                        dx += 85;
                        col = 0xFFFF00;
                        len = 2;
                        v = bombCount;
                        break;
                    case 3:
                        dx += 107;
                        col = 0x00CCFF;
                        len = 2;
                        v = keyCount;
                        break;
                    default:
                        break;
                }

                int i = len;
                StringBuffer buf = new StringBuffer(len);

                while (buf.length() < len) {
                    buf.append('0');
                }

                if (redraw) {
                    drawImagePart(15, dx, 120, 6, 7, n * 6, 0, 0);
                    if (n < 3) {
                        gfx.setColor(0x666666);
                        gfx.fillRect(dx + 7 + len * 7, 118, 1, 10);
                    }
                }

                gfx.setColor(0x000000);
                gfx.fillRect(dx + 7, 119, i * 7, 11);

                while (i > 0 && v > 0) {
                    i--;
                    buf.setCharAt(i, (char) ('0' + v % 10));
                    v /= 10;
                }

                gfx.setColor(col);
                if (i == len) {
                    gfx.setColor(0x666666);
                    i--;
                }

                gfx.setFont(fontSmall);
                gfx.drawString(buf.toString().substring(i, len), dx + 7 + i * 7, 119, 0);
            }
            dirtyHud[n] = false;
        }

        // Pelin ajastin
        if (finalStage) {
            int tim = Math.max(0, 30 - frame / 10);

            gfx.setColor(0xFFFF00);
            gfx.setFont(fontBig);
            gfx.drawString(Integer.toString(tim), 118, 10, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Rakentaa taustakuvan satunnaisista laatoista
    public static void makeBackdrop() {
        Image[] lib = new Image[4];

        for (int i = 0; i < 4; i++) {
            lib[i] = Image.createImage(16, 16);
            lib[i].getGraphics().drawImage(images[0], -i * 16, 0, 0);
        }

        images[16] = Image.createImage(128, 128);

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                images[16].getGraphics().drawImage(lib[rand(4)], x * 16, y * 16, 0);
            }
        }
    }

    // Piirtää pelaajan 4-bittisestä sprite-datasta paletin kautta
    public static void drawPlayer(int x, int y, int dir, int look, int tr, boolean white) {
        int ofs = 32 + (look * 5 * 24 + dir) * 24 / 2, ofs2 = 0, pal = 0;

        if (white) {
            pal = 16;
        }

        for (int yy = 0; yy < 24; yy++) {
            for (int xx = 0; xx < 24 / 2; xx++) {
                palette[ofs2++] = palette[576 + pal + ((spriteBytes[ofs] >>> 4) & 0x0F)];
                palette[ofs2++] = palette[576 + pal + (spriteBytes[ofs++] & 0x0F)];
            }

            ofs += 48;
        }

        DirectUtils.getDirectGraphics(gfx).drawPixels(palette, true, 0, 24, x, y, 24, 24, tr, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public static int readFully(InputStream is, byte[] b) {
        int bytesRead = 0;
        int r = 0;

        try {
            if (is == null) {
                return -1;
            }

            while (bytesRead < b.length) {
                r = is.read(b, bytesRead, b.length - bytesRead);
                bytesRead += r;
                if (r == -1 || bytesRead > b.length) {
                    System.out.println("readFully: " + r + " " + bytesRead + " of " + b.length);
                    AlertType.ERROR.playSound(Display.getDisplay(MainMidlet.instance));
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("readFully failed");
            AlertType.ERROR.playSound(Display.getDisplay(MainMidlet.instance));
        }

        return bytesRead;
    }
}
