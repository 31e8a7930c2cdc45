/*
 * Edits the settings screen's key bindings and switches, then checks their effects in play and
 * after a reload. The tests run in name order: c_ starts on the settings cursor that b_ leaves,
 * and a fresh TelvoNiaScreen reads its saved values back.
 */
package TelvoNia;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends GameTest {

    @BeforeClass
    public static void title() throws Exception {
        toTitle();
    }

    static int cursor() throws Exception {
        return (Short) get(game, "cursorIndex");
    }

    /** Pixels of the grid's blue on the painted board. */
    static int gridPixels() throws Exception {
        Image image = blankScreen();
        level().paint(image.getGraphics());
        // Counts pixels with no red or green and a blue above 0xc0.
        return countPixels(image, p -> (p & 0xffff00) == 0 && (p & 0xff) > 0xc0);
    }

    @Test
    public void a_rebindGridAndSound() throws Exception {
        choose(2);
        assertEquals(TelvoNiaScreen.STATE_SETTINGS, screenState());
        press(SOFT_RIGHT, '4', SOFT_RIGHT);
        assertEquals('4', ((int[]) get(game, "keyCodes"))[0]);
        press(times(6, DOWN));
        // The grid switch at item 6 starts off; the right soft key turns it on, and the right soft
        // key at item 7 turns sound off.
        assertFalse(TelvoNiaScreen.gridOn);
        press(SOFT_RIGHT, DOWN, SOFT_RIGHT);
        assertTrue(TelvoNiaScreen.gridOn);
        assertFalse(TelvoNiaScreen.soundOn);
        press(SOFT_LEFT);
        assertEquals(21, screenState());

        playLevel(1);
        play('4', '4');
        // With '4' bound to the first action, two presses turn the tank from facing 6 to 7 and
        // then move it from x 7 to 6, as LEFT does.
        assertArrayEquals(new int[]{6, 15, 7}, tank());
        assertTrue(gridPixels() > 0);
        TelvoNiaScreen.gridOn = false;
        assertEquals(0, gridPixels());
        TelvoNiaScreen.gridOn = true;
    }

    @Test
    public void b_cursorWrapsAndEditingTakesEveryKey() throws Exception {
        choose(2);
        assertEquals(0, cursor());
        press(UP);
        assertEquals(7, cursor());
        press(DOWN);
        assertEquals(0, cursor());
        press(SOFT_RIGHT, DOWN);
        // While a binding is being edited, DOWN is taken as the new key for item 0, and the cursor
        // stays put.
        assertEquals(0, cursor());
        assertEquals(DOWN, ((int[]) get(game, "keyCodes"))[0]);
        press(SOFT_RIGHT, '4', DOWN, DOWN);
        // After '4' is bound, two DOWN presses reach item 2 without scrolling.
        assertEquals(2, cursor());
        assertEquals(0, (int) (Short) get(game, "scrollOffset"));
    }

    @Test
    public void c_everythingSurvivesARestart() throws Exception {
        press(SOFT_RIGHT, '4', SOFT_RIGHT, SOFT_LEFT);
        assertEquals(22, screenState());
        board().startLevel(4);
        waitFor(() -> savedProgress()[1] == 4);
        game.nickname = "小明";
        game.recordScore("小明", 77);

        // The switches are flipped before the fresh screen is built, so finding the grid on and
        // sound off again shows that the constructor reloaded the saved values.
        TelvoNiaScreen.gridOn = false;
        TelvoNiaScreen.soundOn = true;
        TelvoNiaScreen fresh = new TelvoNiaScreen(CatMID.instance, null);
        fresh.destroy();
        assertEquals('4', ((int[]) get(fresh, "keyCodes"))[2]);
        assertTrue(TelvoNiaScreen.gridOn);
        assertFalse(TelvoNiaScreen.soundOn);
        assertEquals("小明", fresh.nickname);
        assertEquals("小明", ((String[]) get(fresh, "names"))[0]);
        assertEquals(77, ((int[]) get(fresh, "scores"))[0]);
        LaserLevel progress = get(get(fresh, "board"), "laserLevel");
        assertEquals(4, progress.getLevel());
        assertEquals(4, progress.getMaxLevel());
    }
}
