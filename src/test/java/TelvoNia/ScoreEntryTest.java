/*
 * Wins a game's last level and answers the score form, then checks the top-ten table that
 * recordScore keeps sorted by score. b_ relies on a_ for the entry named Tester and the board
 * score it was given.
 */
package TelvoNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreEntryTest extends GameTest {

    @BeforeClass
    public static void title() throws Exception {
        toTitle();
    }

    @Test
    public void a_okPutsTheNameInTheTopTen() throws Exception {
        game.nickname = "老王";
        playLevel(1);
        board().startLevel(20);
        skipHint();
        play(FIRE, UP, UP, UP, FIRE, FIRE);
        play(times(8, UP));
        waitFor(() -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        TextField name = (TextField) form.get(1);
        assertEquals("老王", name.getString());
        // The form's name field starts with the nickname and takes at most 8 characters.
        assertEquals(8, name.getMaxSize());
        name.setString("Tester");
        display().commandAction((Command) get(game, "okCommand"), form);
        waitFor(() -> display().getCurrent() == game);
        assertEquals(TelvoNiaScreen.STATE_RANKING, screenState());
        assertEquals("Tester", game.nickname);
        assertEquals("Tester", ((String[]) get(game, "names"))[0]);
        assertEquals(board().getScore(), ((int[]) get(game, "scores"))[0]);
        assertEquals(1, (int) (Integer) get(game, "rankCount"));
    }

    @Test
    public void b_emptyNameAndOrderInTheTable() throws Exception {
        // the form that the end of a game shows, answered with an empty name
        java.lang.reflect.Method showScore = TelvoNiaScreen.class.getDeclaredMethod("showScore");
        showScore.setAccessible(true);
        // showScore is private, so reflection opens the form again with the same board score.
        showScore.invoke(game);
        waitFor(() -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        ((TextField) form.get(1)).setString("");
        display().commandAction((Command) get(game, "okCommand"), form);
        waitFor(() -> display().getCurrent() == game);
        String[] names = get(game, "names");
        int[] scores = get(game, "scores");
        // An empty name is stored as 玩家, and with a score equal to Tester's the newer entry is
        // placed first.
        assertEquals("玩家", names[0]);
        assertEquals("Tester", names[1]);
        for (int i = 0; i < 8; i++) {
            game.recordScore("p" + i, 10 + i);
        }
        assertEquals("p7", names[2]);
        assertEquals("p0", names[9]);
        // With ten entries the table is full, so a score of 5, below p0's 10, is left out.
        game.recordScore("low", 5);
        assertEquals("p0", names[9]);
        // A score of 13 goes in at index 6, above p3's equal 13, and p0 drops off, leaving p1 at
        // index 9.
        game.recordScore("mid", 13);
        assertEquals("mid", names[6]);
        assertEquals("p4", names[5]);
        assertEquals("p3", names[7]);
        assertEquals("p1", names[9]);
        assertEquals(10, (int) (Integer) get(game, "rankCount"));
        assertEquals(13, scores[6]);
    }
}
