/*
 * Drives the main menu and its screens through Phone and checks what they show and store. The
 * helper info opens an entry, joins the InfoForm's title and first item with a bar, then goes
 * Back, so each call ends on the menu. The tests check the menu entries, that every art table
 * Resources.start fills stays inside its sheet, the fixed texts, the first-run high score board,
 * and that turning sound off is saved, shown and undone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    /** Opens a menu entry's text screen, returns its title and text, and leaves it with Back. */
    private static String info(String entry) throws Exception {
        // Phone.start brings the phone back to the main menu from whatever screen an earlier test
        // left, since the MIDlet runs once for the whole JVM.
        Phone.start();
        Phone.select((List) Phone.current(), entry);
        Form form = (Form) Phone.waitFor(InfoForm.class);
        String shown = form.getTitle() + "|" + ((StringItem) form.get(0)).getText();
        Phone.press(form, "Back");
        Phone.waitFor(MainMenu.class);
        return shown;
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        Phone.start();
        List menu = (List) Phone.waitFor(MainMenu.class);
        assertEquals("Chain Maze", menu.getTitle());
        assertEquals("Play, Options, High Scores, Storyline, Help, About, Exit", Phone.entries(menu));
    }

    /** Every cell that GameView draws lies within its sheet. */
    private static void assertCells(Image sheet, int[] x, int[] y, int width, int height) {
        for (int i = 0; i < x.length; i++) {
            assertTrue("cell " + i, x[i] + width <= sheet.getWidth() && y[i] + height <= sheet.getHeight());
        }
    }

    @Test
    public void startLoadsEveryCellOfTheArt() throws Exception {
        Phone.start();
        assertCells(Resources.tileImage, Resources.tileOffsetX, Resources.tileOffsetY, 16, 16);
        // Object index 99 reads cell 109, at x = 9 * 16 = 144 and y = 10 * 16 = 160, so the tile
        // sheet must be at least 160 wide and 176 tall.
        assertCells(Resources.tileImage, Resources.objectOffsetX, Resources.objectOffsetY, 16, 16);
        assertCells(Resources.cellImage, Resources.cellOffsetX, Resources.cellOffsetY, 16, 16);
        assertCells(Resources.spriteImage, Resources.spriteOffsetX, Resources.spriteOffsetY, 16, 16);
        assertCells(Resources.shooterImage, Resources.shooterOffsetX, Resources.shooterOffsetY, 16, 16);
        assertCells(Resources.projectileImage, Resources.projectileOffsetX, Resources.projectileOffsetY, 16, 16);
        // Hit cells start at cell 10, so they lie at x 0, 16 and 32 on the second row; they are
        // checked at 12x12, the largest of their sizes.
        assertCells(Resources.projectileImage, Resources.hitOffsetX, Resources.hitOffsetY, 12, 12);
        assertCells(Resources.blastImage, Resources.blastOffsetX, Resources.blastOffsetY, 16, 16);
        assertCells(Resources.burstImage, Resources.burstOffsetX, Resources.burstOffsetY, 16, 16);
        assertCells(Resources.playerImage, Resources.playerOffsetX, Resources.playerOffsetY, 16, 16);
        assertCells(Resources.bubbleImage, Resources.bubbleOffsetX, Resources.bubbleOffsetY, 10, 10);
        // Digit i lies at x = i * 6 with y 0, so the last one, at 54, needs a sheet at least 60
        // wide and 9 tall.
        assertCells(Resources.digitImage, Resources.digitOffsetX, Resources.digitOffsetY, 6, 9);
        assertEquals(176, Resources.hudImage.getWidth());
        assertEquals(34, Resources.hudImage.getHeight());
        assertEquals(160, Resources.backdropImage.getWidth());
        assertTrue(Resources.backdropImage.isMutable());
    }

    @Test
    public void helpStorylineAndAboutShowTheirTexts() throws Exception {
        String help = info("Help");
        assertTrue(help, help.startsWith("Help|Steer the chain"));
        assertTrue(help, help.indexOf("5 or Select pulls the chain back home") > 0);
        String story = info("Storyline");
        assertTrue(story, story.startsWith("Storyline|The siren sounds"));
        assertEquals("About|Chain Maze\nVersion 1.0.0\nChain Maze Developers", info("About"));
    }

    @Test
    public void highScoresShowTheFirstRunBoard() throws Exception {
        // Each place is a heading, a player line and a score line, followed by a blank line.
        assertEquals("High Scores|1st\nPlayer: SAM\nScore: 7000\n\n2nd\nPlayer: AAB\nScore: 5000\n\n"
            + "3rd\nPlayer: ACH\nScore: 3000\n\n", info("High Scores"));
    }

    @Test
    public void soundOffIsSavedAndShown() throws Exception {
        Phone.start();
        Phone.select((List) Phone.current(), "Options");
        List options = (List) Phone.waitFor(SettingsList.class);
        Phone.select(options, "Sound On");
        Phone.select((List) Phone.waitFor(OnOffList.class), "Off");
        assertEquals("Sound Off", ((Alert) Phone.waitFor(Alert.class)).getString());

        // The sound choice is kept in record 2 of the Settings store, whose first byte is 'F' when
        // sound is off.
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        assertEquals('F', store.getRecord(2)[0]);
        store.closeRecordStore();
        assertFalse(Settings.isSoundEnabled());
        assertEquals("Sound Off", options.getString(0));
        // The confirmation returns to the options after 4 s.
        assertEquals(options, Phone.waitFor(SettingsList.class));

        // Turning sound back on matters because Settings outlives this test in the shared JVM and
        // the music tests expect a started player.
        Phone.select(options, "Sound Off");
        Phone.select((List) Phone.waitFor(OnOffList.class), "On");
        assertTrue(Settings.isSoundEnabled());
        assertEquals("Sound On", options.getString(0));
        Phone.press(options, "Back");
        Phone.waitFor(MainMenu.class);
    }
}
