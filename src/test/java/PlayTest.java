/*
 * Plays stage 1 through Phone and checks the game screen by reading its private fields. The tests
 * follow the opening messages, clear the stage over the switch and both exits, leave to the menu
 * and continue, pause and resume through the MIDlet, follow the music player's state, and count
 * the lines of a story box. Each test begins with Phone.play, which returns to the main menu
 * first, because the MIDlet and its static state are shared by every test in the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {

    @Test
    public void stage1OpensWithTheStoryThenStageThenStart() throws Exception {
        GameView view = Phone.play(1);
        assertTrue(Phone.flag(view, "storyMessage"));
        Phone.tapUntil(view, '6', () -> !Phone.flag(view, "storyMessage"));
        assertTrue(Phone.flag(view, "stageMessage"));
        Phone.until(() -> Phone.flag(view, "readyMessage"));
        Phone.until(() -> !Phone.flag(view, "messageActive"));
        assertEquals(3, Phone.get(view, "lives"));
        assertEquals(99, view.timeRemaining);
    }

    @Test
    public void steeringOverTheSwitchToTheExitsClearsStage1() throws Exception {
        GameView view = Phone.play(1);
        Phone.waitForPlay(view);
        // The exits are open at the start; steering onto column 3 of row 5 closes them, and by
        // (6,5) one exit has been counted.
        Phone.until(() -> Phone.flag(view, "exitOpen"));
        Phone.steer(view, '6', 3, 5);
        Phone.until(() -> !Phone.flag(view, "exitOpen"));
        Phone.steer(view, '6', 6, 5);
        assertEquals(1, Phone.get(view, "exitCount"));
        Phone.steer(view, '2', 6, 3);
        // Holding 4 from (6,3) runs the head into the exit until the clear message; the score
        // grows by 100 by the time stage 2 starts.
        Phone.hold(view, '4', () -> Phone.flag(view, "gameOverMessage"));
        assertEquals("Stage Clear!", ((String[]) Phone.get(view, "messages"))[0]);
        int score = GameView.score;
        Phone.until(() -> (Integer) Phone.get(view, "stage") == 2);
        assertEquals(score + 100, GameView.score);
        assertEquals(2, WDGMIDlet.maxLevel);
        // The unlocked stage is saved as an int in record 1 of CNEX_MaxLevel.
        RecordStore store = RecordStore.openRecordStore("CNEX_MaxLevel", false);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }

    @Test
    public void softKeyLeavesToTheMenuAndContinueResumes() throws Exception {
        GameView view = Phone.play(1);
        Phone.waitForPlay(view);
        // From the start tile (1,5) the head reaches (2,5), a chain of 2; after Continue and a
        // press of 5, one more tile gives 3, so the chain survives the trip to the menu.
        Phone.steer(view, '6', 2, 5);
        view.keyPressed(-6);
        List menu = (List) Phone.waitFor(MainMenu.class);
        assertEquals("Continue", menu.getString(menu.getSelectedIndex()));
        assertTrue(Phone.flag(view, "paused"));
        Phone.select(menu, "Continue");
        assertSame(view, Phone.waitFor(GameView.class));
        view.keyPressed('5');
        assertFalse(Phone.flag(view, "paused"));
        Phone.steer(view, '6', 3, 5);
        assertEquals(3, Phone.get(view, "chainLength"));
    }

    @Test
    public void pauseShowsTheMessageAndAKeyOrStartAppResumes() throws Exception {
        WDGMIDlet midlet = Phone.start();
        GameView view = Phone.play(1);
        Phone.waitForPlay(view);
        midlet.pauseApp();
        assertTrue(Phone.flag(view, "paused"));
        // The timer is read right after pausing and again 2.5 s later; an equal value shows the
        // countdown stops while paused.
        int time = view.timeRemaining;
        Thread.sleep(2500);
        assertEquals(time, view.timeRemaining);
        view.keyPressed('5');
        assertFalse(Phone.flag(view, "paused"));
        midlet.pauseApp();
        midlet.startApp();
        assertFalse(Phone.flag(view, "paused"));
    }

    @Test
    public void musicPlaysDuringPlayAndStopsOnPause() throws Exception {
        WDGMIDlet midlet = Phone.start();
        GameView view = Phone.play(1);
        Player player = (Player) Phone.get(Phone.get(view, "musicPlayer"), "player");
        assertEquals(Player.STARTED, player.getState());
        midlet.pauseApp();
        assertEquals(Player.PREFETCHED, player.getState());
        midlet.startApp();
        assertEquals(Player.STARTED, player.getState());

        Settings.setSoundEnabled(false);
        view = Phone.play(1);
        player = (Player) Phone.get(Phone.get(view, "musicPlayer"), "player");
        assertFalse(player.getState() == Player.STARTED);
        // Sound is turned back on because Settings lives on in the shared JVM for later tests.
        Settings.setSoundEnabled(true);
    }

    @Test
    public void musicPlayedAfterItsPlayerClosedStartsANewPlayer() throws Exception {
        GameView view = Phone.play(1);
        MusicPlayer music = (MusicPlayer) Phone.get(view, "musicPlayer");
        // After closePlayer, play must give MusicPlayer a new player, since the player field read
        // afresh is found started.
        music.closePlayer();
        music.play("/gloop.mid", true, 1);
        assertEquals(Player.STARTED, ((Player) Phone.get(music, "player")).getState());
    }

    @Test
    public void aStoryBoxOnItsLastPageKeepsTheLinesAfterABlankLine() throws Exception {
        Phone.start();
        // "Yoji", the blank line and "Doji" count as three lines, so the blank line does not cut
        // off the text on its last page.
        ScrollTextBox box = new ScrollTextBox(176, 220, 6, false, "Yoji\n\nDoji", null);
        assertEquals(3, Phone.get(box, "lineCount"));
    }
}
