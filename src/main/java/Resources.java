import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen. start() loads the art sheets, fills the cell tables that GameView draws with and
 * then shows the main menu. Sheet cells are 16x16 and lie ten to a row, so cell i of a sheet has
 * its top-left corner at ((i % 10) * 16, (i / 10) * 16).
 */
final class Resources extends Canvas {

    // Origin of the story text box and top-left corner of the game screen
    static int originX, originY;
    static int screenX, screenY;

    // Mutable 160x160 image that GameView.loadLevel paints each stage into
    static Image backdropImage;

    // Tiles (values 1 to 10) are cells 0 to 9, objects (cells 51 to 150) are cells 10 to 109
    static Image tileImage;
    static int[] tileOffsetX = new int[10];
    static int[] tileOffsetY = new int[10];
    static int[] objectOffsetX = new int[100];
    static int[] objectOffsetY = new int[100];

    // Exits, explosion, enemy type 3 and the open-exit mark
    static Image cellImage;
    static int[] cellOffsetX = new int[10];
    static int[] cellOffsetY = new int[10];

    // Pickups, frozen enemies and explosions
    static Image spriteImage;
    static int[] spriteOffsetX = new int[16];
    static int[] spriteOffsetY = new int[16];

    // Enemy type 2
    static Image shooterImage;
    static int[] shooterOffsetX = new int[6];
    static int[] shooterOffsetY = new int[6];

    // Enemy type 4 in cells 0 to 9, its shot and impact in cells 10 to 12
    static Image projectileImage;
    static int[] projectileOffsetX = new int[10];
    static int[] projectileOffsetY = new int[10];
    static int[] hitOffsetX = new int[3];
    static int[] hitOffsetY = new int[3];
    static int[] hitWidth = {12, 10, 10};
    static int[] hitHeight = {12, 10, 10};

    // Enemy type 5
    static Image blastImage;
    static int[] blastOffsetX = new int[14];
    static int[] blastOffsetY = new int[14];

    // Enemy type 6
    static Image burstImage;
    static int[] burstOffsetX = new int[14];
    static int[] burstOffsetY = new int[14];

    // Chain segments
    static Image playerImage;
    static int[] playerOffsetX = new int[6];
    static int[] playerOffsetY = new int[6];

    // Bubbles, growing from 4x4 to 10x10
    static Image bubbleImage;
    static int[] bubbleOffsetX = new int[7];
    static int[] bubbleOffsetY = new int[7];
    static int[] bubbleWidth = {4, 5, 6, 7, 8, 9, 10};
    static int[] bubbleHeight = {4, 5, 6, 7, 8, 9, 10};

    // HUD digits, 6x9 each in one row
    static Image digitImage;
    static int[] digitOffsetX = new int[10];
    static int[] digitOffsetY = new int[10];

    // HUD strip above the maze, 176x34
    static Image hudImage;

    private final WDGMIDlet midlet;
    private final MainMenu menu;

    Resources(WDGMIDlet midlet, MainMenu menu, MusicPlayer musicPlayer) {
        this.midlet = midlet;
        this.menu = menu;
        // Full screen like GameView, so start() measures the screen the game is shown on.
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFEBE78);
        g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Loads everything GameView and ScrollTextBox draw with, then shows the menu.
     */
    final void start() {
        // Show the splash before loading.
        repaint();
        serviceRepaints();

        Class c = getClass();
        tileImage = WDGMIDlet.loadImage(c, "/tiles.bin");
        cellImage = WDGMIDlet.loadImage(c, "/cells.bin");
        spriteImage = WDGMIDlet.loadImage(c, "/sprites.bin");
        shooterImage = WDGMIDlet.loadImage(c, "/shooter.bin");
        projectileImage = WDGMIDlet.loadImage(c, "/projectile.bin");
        blastImage = WDGMIDlet.loadImage(c, "/blast.bin");
        burstImage = WDGMIDlet.loadImage(c, "/burst.bin");
        playerImage = WDGMIDlet.loadImage(c, "/player.bin");
        bubbleImage = WDGMIDlet.loadImage(c, "/bubble.bin");
        digitImage = WDGMIDlet.loadImage(c, "/digits.bin");
        hudImage = WDGMIDlet.loadImage(c, "/hud.bin");

        fillCells(tileOffsetX, tileOffsetY, 0);
        fillCells(objectOffsetX, objectOffsetY, 10);
        fillCells(cellOffsetX, cellOffsetY, 0);
        fillCells(spriteOffsetX, spriteOffsetY, 0);
        fillCells(shooterOffsetX, shooterOffsetY, 0);
        fillCells(projectileOffsetX, projectileOffsetY, 0);
        fillCells(hitOffsetX, hitOffsetY, 10);
        fillCells(blastOffsetX, blastOffsetY, 0);
        fillCells(burstOffsetX, burstOffsetY, 0);
        fillCells(playerOffsetX, playerOffsetY, 0);
        fillCells(bubbleOffsetX, bubbleOffsetY, 0);
        for (int i = 0; i < 10; i++) {
            digitOffsetX[i] = i * 6;
        }

        // The game screen is 176x220 and the text box at most 220 wide; both are centred.
        screenX = Math.max(0, (getWidth() - 176) / 2);
        screenY = Math.max(0, (getHeight() - 220) / 2);
        originX = Math.max(0, (getWidth() - 220) / 2);
        originY = screenY;

        backdropImage = Image.createImage(160, 160);

        midlet.showScreen(menu);
    }

    private static void fillCells(int[] offsetX, int[] offsetY, int first) {
        for (int i = 0; i < offsetX.length; i++) {
            offsetX[i] = ((first + i) % 10) * 16;
            offsetY[i] = ((first + i) / 10) * 16;
        }
    }
}
