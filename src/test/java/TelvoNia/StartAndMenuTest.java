/*
 * Follows the start from the splash to the title menu and checks the menu's keys, its effect on
 * the game loop, the help form and the ranking screen. The tests run in name order on one MIDlet,
 * and each starts from the screen and menu selection the previous one left.
 */
package TelvoNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest extends GameTest {

    @Test
    public void a_splashThenTitleMenu() throws Exception {
        waitFor(() -> display().getCurrent() instanceof SplashScreen);
        SplashScreen splash = (SplashScreen) display().getCurrent();
        assertNotNull(get(splash, "backgroundImage"));
        // A countdown above 1 shows that the splash is still waiting.
        assertTrue((Integer) get(splash, "countdown") > 1);

        toTitle();
        assertSame(game, display().getCurrent());
        assertEquals(LoopCanvas.STATE_DESTROYED, splash.getState());
        assertEquals(0, (int) (Integer) get(game.menu, "selectedIndex"));
        press(UP);
        // The menu has six items, 0 to 5, and UP from 0 wraps to 5.
        assertEquals(5, (int) (Integer) get(game.menu, "selectedIndex"));
    }

    @Test
    public void b_menuKeysWrapCloseAndChoose() throws Exception {
        SelectionMenu menu = game.menu;
        press(DOWN);
        assertEquals(0, (int) (Integer) get(menu, "selectedIndex"));
        press(UP, UP);
        // DOWN from 5 wraps to 0, and two UP presses go to 4.
        assertEquals(4, (int) (Integer) get(menu, "selectedIndex"));
        // the right soft key is ignored on the title screen
        press(SOFT_RIGHT);
        assertTrue(menu.isActive());
        // Called directly, handleKey returns -1 for the right soft key and closes the menu.
        assertEquals(-1, menu.handleKey(SOFT_RIGHT));
        assertFalse(menu.isActive());
        assertEquals(0, menu.handleKey(UP));
        assertEquals(-1, menu.handleKey(SOFT_LEFT));
        assertEquals(5, menu.handleKey(-10));
        assertEquals(-1, menu.handleKey(SOFT_LEFT));
        press(DOWN);
    }

    @Test
    public void c_menuOverBoardHaltsTheLoop() throws Exception {
        choose(1);
        waitFor(() -> screenState() == 22 && ((String) get(board(), "currentMessage")).startsWith("提示"));
        press(SOFT_LEFT);
        assertTrue(game.menu.isActive());
        int timer = get(board(), "messageTimer");
        Thread.sleep(300);
        // While the menu is open over the board, the hint timer holds still for 300 ms; closing
        // the menu with the right soft key lets the timer count down again.
        assertEquals(timer, (int) (Integer) get(board(), "messageTimer"));
        press(SOFT_RIGHT);
        assertFalse(game.menu.isActive());
        waitFor(() -> (Integer) get(board(), "messageTimer") < timer);
        assertEquals(22, screenState());
    }

    @Test
    public void d_helpFormAndBack() throws Exception {
        choose(3);
        waitFor(() -> display().getCurrent() instanceof Form);
        Form help = (Form) display().getCurrent();
        assertEquals("帮助", help.getTitle());
        display().commandAction(new Command("了解", Command.CANCEL, 1), help);
        waitFor(() -> display().getCurrent() == game);
    }

    @Test
    public void e_rankingScrollsAndAnyOtherKeyReturns() throws Exception {
        ((String[]) get(game, "names"))[0] = "甲";
        ((String[]) get(game, "names"))[1] = "乙";
        choose(4);
        assertEquals(TelvoNiaScreen.STATE_RANKING, screenState());
        // rankCount counts only the two names set above.
        assertEquals(2, (int) (Integer) get(game, "rankCount"));
        press(DOWN);
        // With two entries, the list does not scroll down.
        assertEquals(0, (int) (Short) get(game, "scrollOffset"));
        set(game, "scrollOffset", (short) 1);
        press(UP, UP);
        // UP stops at offset 0 rather than wrapping.
        assertEquals(0, (int) (Short) get(game, "scrollOffset"));
        press(FIRE);
        // Any key other than UP and DOWN leaves the ranking for screen state 22, the board that c_
        // opened.
        assertEquals(22, screenState());
        // the loop goes on: the hint counts down again
        int timer = get(board(), "messageTimer");
        waitFor(() -> (Integer) get(board(), "messageTimer") < timer);
    }
}
