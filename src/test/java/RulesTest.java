/*
 * Checks rules of stage 1: losing the chain to an open exit, running out of time with a score that
 * makes the board, and key 5 pulling the chain home. The helper head reads index 0 of a segment
 * array, the head's pixel coordinate, through Phone's reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {

    private static int head(GameView view, String name) {
        return ((int[]) Phone.get(view, name))[0];
    }

    @Test
    public void anOpenExitDestroysTheChainAndTheFourthLossEndsTheGame() throws Exception {
        GameView view = Phone.play(1);
        Phone.waitForPlay(view);
        // The game starts with 3 lives, so the losses leave 2, 1, 0 and then -1, and only the
        // fourth ends the game; after each of the first three the head is back at pixel (16, 80),
        // tile (1, 5).
        for (int lives = 2; lives >= -1; lives--) {
            Phone.hold(view, '2', () -> ((byte[]) Phone.get(view, "segState"))[0] == 4);
            Phone.until(() -> ((byte[]) Phone.get(view, "segState"))[0] != 4);
            final int left = lives;
            Phone.until(() -> (Integer) Phone.get(view, "lives") == left);
            if (lives >= 0) {
                assertEquals(16, head(view, "segPixelX"));
                assertEquals(80, head(view, "segPixelY"));
            }
        }
        Phone.until(() -> Phone.flag(view, "gameOverMessage"));
        assertEquals("Game Over!", ((String[]) Phone.get(view, "messages"))[0]);
    }

    @Test
    public void timeOutEndsTheGameAndAWinningScoreIsEnteredOnTheBoard() throws Exception {
        GameView view = Phone.play(1);
        Phone.waitForPlay(view);
        // A score of 6000 lies between the board's 7000 and 5000, so it takes second place and
        // pushes AAB to third.
        GameView.score = 6000;
        view.timeRemaining = 1;
        Phone.until(() -> Phone.flag(view, "gameOverMessage"));
        assertEquals("Time Up!", ((String[]) Phone.get(view, "messages"))[0]);
        assertEquals("Game Over!", ((String[]) Phone.get(view, "messages"))[1]);
        Phone.until(() -> Phone.flag(view, "exit"));
        view.keyPressed('5');
        assertSame(WDGMIDlet.nameBox, Phone.waitFor(WDGMIDlet.nameBox.getClass()));
        // The first Done, before a name is set, leaves the name box showing.
        Phone.press(WDGMIDlet.nameBox, "Done");
        assertSame(WDGMIDlet.nameBox, Phone.current());
        WDGMIDlet.nameBox.setString("BOB");
        Phone.press(WDGMIDlet.nameBox, "Done");
        Form board = (Form) Phone.waitFor(InfoForm.class);
        String text = ((StringItem) board.get(0)).getText();
        assertTrue(text, text.startsWith("1st\nPlayer: SAM\nScore: 7000\n\n2nd\nPlayer: BOB\nScore: 6000\n\n3rd\nPlayer: AAB"));

        RecordStore store = RecordStore.openRecordStore("CNEX_HScor", false);
        // Record 2 holds the second place as a UTF name followed by an int score.
        DataInputStream second = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        assertEquals("BOB", second.readUTF());
        assertEquals(6000, second.readInt());
        store.closeRecordStore();
    }

    @Test
    public void keyFivePullsTheChainHomeThenMovesItToTheNextHomeTile() throws Exception {
        GameView view = Phone.play(1);
        Phone.waitForPlay(view);
        Phone.steer(view, '6', 4, 5);
        assertEquals(4, Phone.get(view, "chainLength"));
        Phone.hold(view, '5', () -> (Integer) Phone.get(view, "chainLength") == 1
            && head(view, "segPixelX") == 16);
        // Waiting for the pressed flag at index 4 to clear lets the next hold of 5 count as a new
        // press.
        Phone.until(() -> !((boolean[]) Phone.get(view, "pressed"))[4]);
        Phone.hold(view, '5', () -> head(view, "segPixelX") == 128 && head(view, "segPixelY") == 16);
    }
}
