/*
 * Checks the stage lists for unlocked stages and the ending after stage 30. maxLevel is set
 * directly, so Play offers stage lists grouped by ten; takeBothExits repeats the route that clears
 * stage 1 and is used here on stage 30, which shares that layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StageTest {

    /** Steers from the start over the switch to both exits of the plain stage layout. */
    private static void takeBothExits(GameView view) throws Exception {
        Phone.steer(view, '6', 3, 5);
        Phone.steer(view, '6', 6, 5);
        Phone.steer(view, '2', 6, 3);
        Phone.hold(view, '4', () -> (Integer) Phone.get(view, "exitCount") == 0);
    }

    @Test
    public void stageSelectListsTheUnlockedStages() throws Exception {
        Phone.start();
        WDGMIDlet.maxLevel = 2;
        Phone.select((List) Phone.current(), "Play");
        List ranges = (List) Phone.waitFor(StageRangeList.class);
        // With two stages unlocked there is one range, labelled with a trailing space as
        // Phone.play builds it: for stage 2, (2 + 9) / 10 * 10 = 10 gives "Stage 1 to 10 ".
        assertEquals("Stage 1 to 10 ", Phone.entries(ranges));
        Phone.select(ranges, "Stage 1 to 10 ");
        List stages = (List) Phone.waitFor(StageSelectList.class);
        assertEquals("Stage 1, Stage 2", Phone.entries(stages));
        Phone.press(stages, "Back");
        assertSame(ranges, Phone.waitFor(StageRangeList.class));
        Phone.press(ranges, "Back");
        Phone.waitFor(MainMenu.class);
        GameView view = Phone.play(2);
        assertTrue(Phone.flag(view, "stageMessage"));
    }

    @Test
    public void clearingStage30ShowsTheEnding() throws Exception {
        Phone.start();
        WDGMIDlet.maxLevel = 30;
        GameView view = Phone.play(30);
        Phone.waitForPlay(view);
        takeBothExits(view);
        Phone.until(() -> Phone.flag(view, "storyMessage"));
        // Clearing stage 30 shows the second story text before the All Stages Clear message.
        assertSame(StringTable.storyTexts[1], Phone.get(Phone.get(view, "textBox"), "text"));
        Phone.tapUntil(view, '6', () -> Phone.flag(view, "gameOverMessage"));
        assertEquals("All Stages", ((String[]) Phone.get(view, "messages"))[0]);
        assertEquals("Clear!", ((String[]) Phone.get(view, "messages"))[1]);
    }
}
