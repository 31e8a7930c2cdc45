/*
 * Checks that pauseApp from the host freezes the game: the splash countdown and the hint timer
 * stop, and the board shows a pause box until play resumes. The tests run in name order, because
 * the second needs the title menu and the game field that the first leaves behind.
 */
package TelvoNia;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTest {

    @Test
    public void a_splashPausedByTheHostCountsOnWhenStartedAgain() throws Exception {
        waitFor(() -> display().getCurrent() instanceof SplashScreen);
        SplashScreen splash = (SplashScreen) CatMID.screen;
        MIDletBridge.getMIDletAccess().pauseApp();
        int countdown = get(splash, "countdown");
        Thread.sleep(1000);
        // One second with no change shows that the countdown stopped.
        assertEquals(countdown, (int) (Integer) get(splash, "countdown"));

        MIDletBridge.getMIDletAccess().startApp();
        waitFor(() -> CatMID.screen instanceof TelvoNiaScreen && ((TelvoNiaScreen) CatMID.screen).menu.isActive());
        game = (TelvoNiaScreen) CatMID.screen;
    }

    @Test
    public void b_hostPauseStopsTheLoopAndShowsThePauseBox() throws Exception {
        choose(1);
        waitFor(() -> ((String) get(board(), "currentMessage")).startsWith("提示") && (Integer) get(board(), "messageTimer") > 15);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(LoopCanvas.STATE_PAUSED, game.getState());
        int timer = get(board(), "messageTimer");
        Thread.sleep(300);
        assertEquals(timer, (int) (Integer) get(board(), "messageTimer"));

        // the hint is skipped, so the only box on the board is the pause message
        press(FIRE);
        Image image = blankScreen();
        game.paint(image.getGraphics());
        // Counts pixels within 8 of 0x81, 0x76 and 0x33 in each channel, the colour taken here as
        // the pause box's fill.
        int fill = countPixels(image, p -> Math.abs((p >> 16 & 0xff) - 0x81) < 8
                && Math.abs((p >> 8 & 0xff) - 0x76) < 8 && Math.abs((p & 0xff) - 0x33) < 8);
        assertTrue(fill > 50);

        // Item 1 sets the loop running again, and board state 3 comes back with a live message
        // timer.
        choose(1);
        assertEquals(LoopCanvas.STATE_RUNNING, game.getState());
        waitFor(() -> board().getState() == 3 && (Integer) get(board(), "messageTimer") > 0);
    }
}
