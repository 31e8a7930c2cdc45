package TelvoNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts CatMID in MicroEmulator headless, as a player starts it, and drives it through the key
 * events of the Display; the game's own objects are read back for the checks.
 */
public abstract class GameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FIRE = '0', MAP = '1';

    static TelvoNiaScreen game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "TelvoNia.CatMID"});
    }

    /** Skips the splash screen and waits for the title menu. */
    static void toTitle() throws Exception {
        press(FIRE);
        waitFor(() -> CatMID.screen instanceof TelvoNiaScreen && ((TelvoNiaScreen) CatMID.screen).menu.isActive());
        game = (TelvoNiaScreen) CatMID.screen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key, and returns once the display has handled them. */
    static void press(int... keys) throws Exception {
        Display shown = display().getDisplay();
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        CountDownLatch done = new CountDownLatch(1);
        shown.callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static LevelController board() throws Exception {
        return get(game, "board");
    }

    static LaserLevel level() throws Exception {
        return get(board(), "laserLevel");
    }

    static int screenState() throws Exception {
        return (Integer) get(game, "screenState");
    }

    /** x, y and facing (direction + 5) of the tank. */
    static int[] tank() throws Exception {
        return get(level(), "cursor");
    }

    static short tile(int x, int y) throws Exception {
        return ((short[][]) get(level(), "tiles"))[y][x];
    }

    /** Opens the pop-up menu (in a game) and chooses item 0..5 with the left soft key. */
    static void choose(int item) throws Exception {
        if (screenState() == 21) {
            waitFor(() -> game.menu.isActive());
        } else if (!game.menu.isActive()) {
            press(SOFT_LEFT);
        }
        while ((Integer) get(game.menu, "selectedIndex") != item) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    /** 新游戏 from the menu, then on to level n, with its title and hint out of the way. */
    static void playLevel(int n) throws Exception {
        choose(1);
        waitFor(() -> screenState() == 22 && board().getState() == 3);
        if (n != 1) {
            board().startLevel(n);
        }
        skipHint();
    }

    /** Waits for the level's hint and skips it with the fire key. */
    static void skipHint() throws Exception {
        waitFor(() -> ((String) get(board(), "currentMessage")).startsWith("提示") && (Integer) get(board(), "messageTimer") > 15);
        press(FIRE);
        waitFor(() -> board().getState() == 1);
    }

    /** Presses each key in the game and waits until shots, slides and the view have settled. */
    static void play(int... keys) throws Exception {
        Callable<Boolean> settled = () -> board().getState() != 1 || !level().isBusy() && !level().hasMoved();
        for (int key : keys) {
            waitFor(settled);
            press(key);
            waitFor(settled);
        }
    }

    /** The record that saveData wrote, read as far as the board's {maxLevel, levelNumber}. */
    static DataInputStream savedRecord() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                RecordStore store = RecordStore.openRecordStore("TelvoNia", false);
                byte[] data = store.getRecord(store.getNextRecordID() - 1);
                store.closeRecordStore();
                return new DataInputStream(new ByteArrayInputStream(data));
            } catch (RecordStoreException e) {
                // saveData deletes the store before it writes the record again
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    static int[] savedProgress() throws Exception {
        DataInputStream in = savedRecord();
        in.skipBytes(6 * 4 + 2);
        in.readUTF();
        for (int i = 0; i < 10; i++) {
            in.readUTF();
            in.readInt();
        }
        return new int[]{in.readInt(), in.readInt()};
    }

    static Image blankScreen() {
        return Image.createImage(LoopCanvas.screenWidth, LoopCanvas.screenHeight);
    }

    /** How many pixels of the painted screen image match. */
    static int countPixels(Image image, IntPredicate match) {
        int[] rgb = new int[LoopCanvas.screenWidth * LoopCanvas.screenHeight];
        image.getRGB(rgb, 0, LoopCanvas.screenWidth, 0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
        return (int) Arrays.stream(rgb).filter(match).count();
    }

    static int[] times(int n, int key) {
        int[] keys = new int[n];
        Arrays.fill(keys, key);
        return keys;
    }
}
