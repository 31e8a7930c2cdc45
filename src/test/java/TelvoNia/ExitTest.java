/*
 * Chooses the last title-menu item, reached by wrapping UP from item 0, and checks that the MIDlet
 * is destroyed and that the saved record keeps the nickname.
 */
package TelvoNia;

import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest extends GameTest {

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        toTitle();
        game.nickname = "走了";
        press(UP);
        display().keyPressed(SOFT_LEFT);
        waitFor(() -> CatMID.instance == null);
        assertEquals(LoopCanvas.STATE_DESTROYED, game.getState());
        DataInputStream in = savedRecord();
        // Twenty-six bytes, six 4-byte values plus 2 more, come before the nickname.
        in.skipBytes(6 * 4 + 2);
        assertEquals("走了", in.readUTF());
    }
}
