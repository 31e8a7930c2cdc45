/*
 * Plays levels through key presses and checks moves, scoring, undo, the map view, messages and
 * sound, then tests LaserLevel and LevelController on their own. The tests run in name order and
 * build on each other: c_ plays on from the board that b_ left, and d_ needs the score that c_
 * earned.
 */
package TelvoNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {

    @BeforeClass
    public static void title() throws Exception {
        toTitle();
    }

    static int selected() throws Exception {
        return get(board(), "selectedLevel");
    }

    @Test
    public void a_levelSelectWrapsStartsAndGoesBack() throws Exception {
        choose(0);
        waitFor(() -> board().getState() == 2);
        set(level(), "maxLevel", 3);
        // With maxLevel set to 3, LEFT from level 1 wraps to 3, and DOWN from 3 wraps back to 1.
        press(LEFT);
        assertEquals(3, selected());
        press(DOWN);
        assertEquals(1, selected());
        press(RIGHT);
        assertEquals(2, selected());
        // The right soft key backs out to screen state 21 without starting a level, and the
        // selection stays at 2 for the next visit.
        press(SOFT_RIGHT);
        assertEquals(21, screenState());
        waitFor(() -> game.menu.isActive());

        choose(0);
        waitFor(() -> board().getState() == 2);
        press(SOFT_LEFT);
        assertEquals(22, screenState());
        assertEquals(2, level().getLevel());
        assertEquals(3, board().getState());
    }

    @Test
    public void b_turnMoveBlockAndWin() throws Exception {
        playLevel(1);
        // The first LEFT only turns the tank, from facing 6 to 7, without moving it.
        press(LEFT);
        assertArrayEquals(new int[]{7, 15, 7}, tank());
        play(LEFT, DOWN, DOWN);
        assertArrayEquals(new int[]{6, 15, 8}, tank());
        play(LEFT, LEFT, LEFT, LEFT);
        assertArrayEquals(new int[]{4, 15, 7}, tank());
        play(UP, UP, UP, UP, UP, FIRE, UP, UP, UP, UP, RIGHT, RIGHT, RIGHT);
        assertArrayEquals(new int[]{6, 7, 9}, tank());
        // No score is counted until the win, which sets it to computeScore and then saves
        // progress, read back as {maxLevel, levelNumber}.
        assertEquals(0, board().getScore());
        press(RIGHT);
        waitFor(() -> "过关".equals(get(board(), "currentMessage")));
        assertEquals(level().computeScore(), board().getScore());
        assertTrue(board().getScore() > 0);
        waitFor(() -> level().getLevel() == 2);
        waitFor(() -> savedProgress()[1] == 2);
        assertEquals(level().getMaxLevel(), savedProgress()[0]);
    }

    @Test
    public void c_lastLevelEndsTheGameAndTheNextGameScoresAgain() throws Exception {
        // Winning level 20 ends the game: the congratulations message comes first, then the score
        // form at screen state 21.
        board().startLevel(20);
        skipHint();
        play(FIRE, UP, UP, UP);
        assertArrayEquals(new int[]{7, 10, 6}, tank());
        play(FIRE, FIRE);
        play(times(7, UP));
        press(UP);
        waitFor(() -> "恭喜通关".equals(get(board(), "currentMessage")));
        waitFor(() -> display().getCurrent() instanceof Form);
        assertEquals(21, screenState());
        display().commandAction(new Command("取消", Command.CANCEL, 1), display().getCurrent());
        waitFor(() -> display().getCurrent() == game && game.menu.isActive());

        playLevel(1);
        play(LEFT, LEFT, LEFT, LEFT, UP, UP, UP, UP, UP);
        assertArrayEquals(new int[]{4, 11, 6}, tank());
        play(FIRE, UP, UP, UP, UP, RIGHT, RIGHT, RIGHT);
        press(RIGHT);
        waitFor(() -> "过关".equals(get(board(), "currentMessage")));
        waitFor(() -> level().getLevel() == 2);
        assertTrue(board().getScore() > 0);
    }

    @Test
    public void d_newGameStartsLevelOneWithNoScore() throws Exception {
        assertTrue(board().getScore() > 0);
        choose(1);
        waitFor(() -> level().getLevel() == 1 && board().getState() == 3);
        // A new game clears the score and puts the tank at x 7, y 15, facing 6.
        assertEquals(0, board().getScore());
        assertArrayEquals(new int[]{7, 15, 6}, tank());
    }

    @Test
    public void e_conveyorSlidesAndWaterKills() throws Exception {
        playLevel(6);
        play(RIGHT);
        assertArrayEquals(new int[]{14, 9, 9}, tank());
        // the turret that the slide drew pushed the stone into the water
        assertEquals(2, tile(6, 7));

        board().startLevel(17);
        skipHint();
        play(times(5, UP));
        play(LEFT, LEFT, LEFT);
        // Three LEFT moves on level 17 take the tank into the water, and the failure message
        // follows.
        waitFor(() -> "失败".equals(get(board(), "currentMessage")));
    }

    @Test
    public void f_undoTakesBackUpToFiveMoves() throws Exception {
        playLevel(9);
        // From x 0 the first RIGHT turns the tank and the other six move it, so x ends at 6. Five
        // undos take back the last five moves to x 1, and a sixth undo finds the ring empty.
        play(times(7, RIGHT));
        assertEquals(6, tank()[0]);
        play(times(5, SOFT_RIGHT));
        assertArrayEquals(new int[]{1, 15, 9}, tank());
        assertEquals(0, level().getUndoDepth());
        play(SOFT_RIGHT);
        assertArrayEquals(new int[]{1, 15, 9}, tank());
    }

    @Test
    public void g_mapOverviewAndBack() throws Exception {
        playLevel(9);
        press(MAP);
        waitFor(() -> level().smallMode);
        assertEquals(0, level().getCursorX());
        // The map cursor starts at x 0, y 15, the tank's tile, so two RIGHT presses and one UP
        // give (2, 14).
        press(RIGHT, RIGHT, UP);
        assertEquals(2, level().getCursorX());
        assertEquals(14, level().getCursorY());
        press(FIRE);
        waitFor(() -> !level().smallMode && board().getState() == 1);
        assertArrayEquals(new int[]{0, 15, 6}, tank());
    }

    @Test
    public void h_longMessageScrollsAndAKeySkipsIt() throws Exception {
        playLevel(19);
        String hint = "尽量将堵路的石块疏散，将镜子分成3组分别组成循环通路，利用各组反射镜推动石块与本身重叠逆向通过滑道到达终点。";
        // Eight copies give a message long enough that, once painted, view[1] exceeds view[2];
        // DOWN then moves view[0] to 1, and two UP presses stop at 0.
        String message = hint + hint + hint + hint + hint + hint + hint + hint;
        board().enqueueMessage(message, 1000, 1);
        waitFor(() -> message.equals(get(board(), "currentMessage")));
        game.paint(blankScreen().getGraphics());
        int[] view = board().viewWindow;
        assertTrue(view[1] > view[2]);
        press(DOWN);
        assertEquals(1, view[0]);
        press(UP, UP);
        assertEquals(0, view[0]);
        press(FIRE);
        waitFor(() -> board().getState() == 1);
    }

    @Test
    public void i_soundPlaysInAGameAndStopsWhenSwitchedOff() throws Exception {
        // Sound reports 0 while playing and 1 once stopped, so this waits for the game's sound to
        // start.
        waitFor(() -> ((com.nokia.mid.sound.Sound) get(board(), "sound")).getState() == 0);
        choose(2);
        // In settings, UP wraps the cursor to the last item, the sound switch, and the right soft
        // key turns it off.
        press(UP, SOFT_RIGHT);
        assertFalse(TelvoNiaScreen.soundOn);
        assertEquals(1, ((com.nokia.mid.sound.Sound) get(board(), "sound")).getState());
        press(SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(1, ((com.nokia.mid.sound.Sound) get(board(), "sound")).getState());
    }

    @Test
    public void j_scoreFormula() throws Exception {
        LaserLevel l = new LaserLevel(Image.createImage("/mmm.png"));
        for (int i = 0; i < 40; i++) {
            l.setBonusFlag(i >= 30);
            l.pushUndo(true);
        }
        // Forty moves with the bonus flag on the last 10 give a score of 54, and 740 moves bring
        // it down to 0.
        assertEquals(54, l.computeScore());
        for (int i = 0; i < 700; i++) {
            l.pushUndo(true);
        }
        assertEquals(0, l.computeScore());
    }

    @Test
    public void k_undoRingKeepsFiveAndOverwritesUncounted() throws Exception {
        LaserLevel l = new LaserLevel(Image.createImage("/mmm.png"));
        for (int i = 0; i < 7; i++) {
            l.pushUndo(true);
        }
        // Seven pushes into a ring of five keep a depth of 5, and an uncounted push keeps that
        // depth and leaves the move count at 7.
        assertEquals(5, l.getUndoDepth());
        l.pushUndo(false);
        assertEquals(5, l.getUndoDepth());
        assertEquals(7, l.getMoves());
        for (int i = 0; i < 6; i++) {
            l.popUndo();
        }
        // The sixth pop finds the ring empty, and undoing never lowers the move count.
        assertEquals(0, l.getUndoDepth());
        assertEquals(7, l.getMoves());
    }

    @Test
    public void l_messageQueueHoldsTenAndReturnsToItsLayer() throws Exception {
        LevelController c = new LevelController(Font.getDefaultFont(), Image.createImage("/mmm.png"));
        for (int i = 0; i < 11; i++) {
            c.enqueueMessage("m" + i, 1, 5);
        }
        // The eleventh message finds the queue full and is dropped, which is why the last one
        // shown is m9.
        assertEquals(10, (int) (Integer) get(c, "queueCount"));
        c.dequeueMessage();
        assertEquals("m0", get(c, "currentMessage"));
        c.dequeueMessage();
        c.dequeueMessage();
        // Each message takes two dequeues here: m0 after the first, m1 after the third, m9 after
        // the nineteenth and still at the twentieth, with state 3 meanwhile.
        assertEquals("m1", get(c, "currentMessage"));
        for (int i = 0; i < 17; i++) {
            c.dequeueMessage();
        }
        assertEquals("m9", get(c, "currentMessage"));
        assertEquals(3, c.getState());
        c.dequeueMessage();
        // The next dequeue empties the queue and returns to state 5, the layer passed to
        // enqueueMessage.
        assertEquals(5, c.getState());
    }
}
