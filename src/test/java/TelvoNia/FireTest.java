/*
 * Fires the tank's shot in played levels and on bare boards built by shoot, and checks which tiles
 * change. Each tile is a short whose high byte holds the object code and whose low byte holds the
 * ground, so object reads the high byte and shoot writes both. The level tests share one MIDlet
 * and switch levels with startLevel and skipHint between blocks.
 */
package TelvoNia;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FireTest extends GameTest {

    @BeforeClass
    public static void title() throws Exception {
        toTitle();
    }

    static int object(int x, int y) throws Exception {
        // A tile of 22 << 8 | 1 gives 22 here, because the ground byte is masked off.
        return tile(x, y) >> 8 & 0xff;
    }

    @Test
    public void shotsBreakPushTurnAndBounce() throws Exception {
        playLevel(9);
        play(FIRE);
        assertEquals(0, tile(0, 12));
        assertEquals(1, object(1, 12));
        play(LEFT, FIRE);
        assertFalse(level().hasMarkers());
        assertArrayEquals(new int[]{0, 15, 7}, tank());

        board().startLevel(5);
        skipHint();
        play(DOWN, FIRE, FIRE);
        assertEquals(0, tile(6, 8));
        assertEquals(2, tile(6, 10));

        board().startLevel(12);
        skipHint();
        play(FIRE);
        assertEquals(22, object(7, 4));

        board().startLevel(2);
        skipHint();
        play(LEFT, LEFT, LEFT, UP, FIRE);
        assertEquals(0, object(2, 9));
        assertEquals(10, object(2, 8));

        board().startLevel(3);
        skipHint();
        play(LEFT, FIRE);
        assertEquals(22, object(12, 8));

        board().startLevel(18);
        skipHint();
        play(FIRE);
        assertEquals(21, object(7, 8));
        play(FIRE);
        assertEquals(20, object(7, 8));
        play(FIRE);
        assertEquals(22, object(15, 8));
    }

    @Test
    public void turretHitFailsFireTakesTheMoveBackAndTheCountdownEndsTheGame() throws Exception {
        playLevel(2);
        play(times(6, UP));
        assertArrayEquals(new int[]{4, 9, 6}, tank());
        play(UP);
        waitFor(() -> "失败".equals(get(board(), "currentMessage")));
        waitFor(() -> ((String) get(board(), "currentMessage")).startsWith("悔步"));
        play(FIRE);
        // The fire key on the failure prompt undoes the fatal move: the tank is back where it
        // stood after six steps, and no state is pending.
        assertArrayEquals(new int[]{4, 9, 6}, tank());
        assertEquals(0, level().getPendingState());

        play(UP);
        // Pressing UP again without taking it back lets the countdown run out, which ends at
        // screen state 21 with board state 5.
        waitFor(() -> screenState() == 21);
        assertEquals(5, board().getState());
    }

    /** A board of the first level with the given objects placed, and a shot fired from (x, y). */
    static LaserLevel shoot(int x, int y, int dir, int[][] objects) throws Exception {
        LaserLevel l = new LaserLevel(Image.createImage("/mmm.png"));
        short[][] tiles = get(l, "tiles");
        for (int[] o : objects) {
            // Each object is {x, y, object, ground}, and tiles is indexed row first, so {2, 0, 3,
            // 0} puts object 3 at x 2 of row 0.
            tiles[o[1]][o[0]] = (short) (o[2] << 8 | o[3]);
        }
        l.queueMarker(x, y, dir);
        // The bound stops the loop after 40 steps at most, even if a shot keeps bouncing.
        for (int i = 0; i < 40 && l.hasMarkers(); i++) {
            l.advanceMarkers();
        }
        return l;
    }

    @Test
    public void blocksAndWrecksStopShotsAndPushesNeedAFreeTile() throws Exception {
        // Direction 4 runs along row 0 past x 2 to x 3; object 3 at x 2 stops the shot, so the
        // object at x 3 is untouched.
        short[][] t = get(shoot(0, 0, 4, new int[][]{{2, 0, 3, 0}, {3, 0, 1, 0}}), "tiles");
        assertEquals(1 << 8, t[0][3]);
        t = get(shoot(0, 0, 4, new int[][]{{2, 0, 22, 0}, {3, 0, 1, 0}}), "tiles");
        assertEquals(1 << 8, t[0][3]);
        t = get(shoot(0, 0, 4, new int[][]{{2, 0, 5, 0}, {3, 0, 1, 0}}), "tiles");
        // Object 5 at x 2 lets the shot reach x 3, which becomes empty.
        assertEquals(0, t[0][3]);
        // a stone or a turret against an occupied tile stays where it is
        t = get(shoot(0, 0, 4, new int[][]{{2, 0, 4, 0}, {3, 0, 3, 0}}), "tiles");
        assertEquals(4 << 8, t[0][2]);
        t = get(shoot(0, 0, 3, new int[][]{{0, 2, 11, 0}, {0, 3, 3, 0}}), "tiles");
        assertEquals(11 << 8, t[2][0]);
        // a turret pushed into water sinks; a mirror hit on its back is pushed
        t = get(shoot(0, 0, 3, new int[][]{{0, 2, 11, 0}, {0, 3, 0, 1}}), "tiles");
        assertEquals(0, t[2][0]);
        assertEquals(1, t[3][0]);
        // Object 16 is moved one tile on, from x 2 to x 3.
        t = get(shoot(0, 0, 4, new int[][]{{2, 0, 16, 0}}), "tiles");
        assertEquals(16 << 8, t[0][3]);
        // the turret at the edge of the map is not pushed off it
        t = get(shoot(0, 0, 4, new int[][]{{15, 0, 12, 0}}), "tiles");
        assertEquals(12 << 8, t[0][15]);
    }
}
