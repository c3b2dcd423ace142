/*
 * Runs a tile-based maze game on a MIDP GameCanvas. A 10x10 stage is read from a resource into
 * tile and cell grids and painted once into a backdrop image. A player-steered chain of up to 30
 * segments moves through the stage, while up to seven enemies, seven projectiles and five pickups
 * are driven by random choices. A thread started by startThread runs the loop in run, which about
 * every 62 ms advances updateStateMachine (a message sequence or one gameplay step) and repaints.
 * Key callbacks only set flags that updatePlayer reads on the next step, and a java.util.Timer
 * ticks every 100 ms to count timeRemaining down during live play.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Per-slot game state lives in parallel arrays indexed by chain segment, enemy, projectile or
 * pickup slot, so a slot's values must be set and cleared together.
 */
final class GameView extends GameCanvas implements Runnable
{

	// Offset from top-left of screen to maze, to make room for HUD.
	static int offsetX, offsetY;

	// Font used for the pause message.
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Dimensions of canvas.
	private int canvasWidth, canvasHeight;

	// Application objects.
	private WDGMIDlet midlet;
	/**
	 * Used only to fetch the pause text, entry 13.
	 */
	private StringTable stringTable;
	/**
	 * Music is stopped by pause and stopThread, started by resume and startThread, and restarted
	 * as a looping track by startGame.
	 */
	private MusicPlayer musicPlayer;

	// Animation thread.
	private volatile Thread animationThread;

	// Whether animation has started, or is paused.
	private boolean loaded;
	/**
	 * Written under this view's lock by pause and resume, and read without a lock by the animation
	 * thread and the timer thread, hence volatile.
	 */
	private volatile boolean paused;

	// Whether the game over delay has ended; the next key press leaves the game.
	private boolean exit;

	// Stage timer.
	private Timer stageTimer = new Timer();
	/**
	 * Its tickCount sets the idle chain's blink phase in drawLevel, and its counted seconds drive
	 * timeRemaining; startGame resets it, and so does each cleared stage.
	 */
	private TickTask stageTimerTask = new TickTask();
	/**
	 * Seeded from the clock and shared by every nextRandom call, including the calls made while
	 * painting exits and frozen enemies.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	// Time remaining and time-out flags.
	public volatile int timeRemaining = 99;
	/**
	 * timeOut is set on the timer thread once timeRemaining reaches 0; timeOutMessage is set when
	 * the chain's time-out explosion reaches frame 13, and checkStageEnd turns it into the "Time
	 * Up!" game over.
	 */
	private volatile boolean timeOut, timeOutMessage;

	// Current level, lives remaining, score.
	private static int stage;
	/**
	 * Static so exitGame and the menu can compare it with the stored high scores; drawLevel clamps
	 * it at 0 before drawing.
	 */
	public static int score;
	/**
	 * Starts at 3 and is spent only when updatePlayer places a replacement head; the chain placed
	 * by loadLevel costs nothing, so a value below 0 means game over. The life pickup raises it to
	 * at most 9.
	 */
	private int lives;

	// Delay after game over.
	private int gameOverDelay;

	// Animation timers.
	private int introTimer, startTimer, clearTimer;

	// Whether to advance to the next stage after the message.
	private boolean stageCleared;

	// Story message active?
	private boolean storyMessage;

	// Stage message active?
	private boolean stageMessage;

	// Ready message active?
	private boolean readyMessage;

	// Clear or game over message active?
	private boolean gameOverMessage;

	// Whether a message sequence is running (gameplay halted).
	private volatile boolean messageActive;

	// Black-and-white filter image.
	private static Image filterImage;
	/**
	 * Two 16x16 cells of filterImage: index 0 is tiled behind the story text box and index 1
	 * behind the pause box.
	 */
	private static int[] filterOffsetX = new int[2];
	/**
	 * Both cells sit on the image's top row, so both Y offsets are 0.
	 */
	private static int[] filterOffsetY = new int[2];

	// Game over (or all stages cleared).
	private boolean isGameOver;

	// New high score?
	public static boolean newHighScore;

	// Dimensions of the stage.
	private short mapWidth, mapHeight;

	// Maze tiles.
	private short[][] tiles = new short[10][10];

	// Map cells.
	private short[][] cells = new short[10][10];

	// Collision grid for the chain.
	private boolean[][] occupied = new boolean[10][10];

	// Flag for each key pressed, pressLatched, released.
	private boolean[] pressed =
	{false, false, false, false, false};
	/**
	 * Set for every key once the chain takes a step; keyReleased clears pressed only for latched
	 * keys, so a tap shorter than one step still moves the chain once.
	 */
	private boolean[] pressLatched =
	{false, false, false, false, false};
	/**
	 * Set by keyReleased; after a step is taken, updatePlayer clears pressed for each key already
	 * released.
	 */
	private boolean[] released =
	{false, false, false, false, false};

	// Walking animations per direction (index 0 is the chain).
	private static final int[][] upFrames =
			{
					// frame count, frame1, ...
					{4, 2, 1, 0, 1},
					{0},
					{2,4,5},
					{2,0,1},
					{2,8,9},
					{2,12,13},
					{2,3,10}
			};
	/**
	 * Row 0 also animates every live chain segment in updatePlayer, which cycles segFrameIndex
	 * through positions 1..4; type 3 enemies read their row while standing idle.
	 */
	private static final int[][] downFrames =
			{
					// frame count, frame1, ...
					{4, 2, 1, 0, 1},
					{0},
					{2,0,1},
					{2,0,1},
					{2,3,4},
					{2,5,6},
					{2,3,10}
			};
	/**
	 * Rows are indexed by enemy type: element 0 is the frame count and walkEnemy reads the frame
	 * at 1 + enemyFrameIndex.
	 */
	private static final int[][] leftFrames =
			{
					// frame count, frame1, ...
					{4, 2, 1, 0, 1},
					{0},
					{2,0,1},
					{2,0,1},
					{2,3,4},
					{2,5,6},
					{2,3,10},
			};
	/**
	 * Same layout as leftFrames, read by walkEnemy when enemyDir is 3.
	 */
	private static final int[][] rightFrames =
			{
					// frame count, frame1, ...
					{4, 2, 1, 0, 1},
					{0},
					{2,0,1},
					{2,0,1},
					{2,3,4},
					{2,5,6},
					{2,3,10}
			};

	// Enemy idle frames.
	private static final int[][] idleFrames =
			{
					// idle frame for each direction
					{2, 2, 2, 2},
					{0, 0, 0, 0},
					{3, 2, 2, 2},
					{0, 0, 0, 0},
					{7, 2, 2, 2},
					{10, 3, 3, 3},
					{3, 3, 3, 3},
			};

	// Enemy attack animations.
	private static final int[][] attackFrames =
			{
					// length, start and frame count for each direction, frames
					{0},
					{0},
					{0},
					{0},
					{25, 9, 4, 13, 4, 17, 4, 21, 4, 7, 6, 6, 7, 2, 1, 1, 2, 2, 0, 0, 2, 2, 5, 5, 2},
					{17, 9, 2, 11, 2, 13, 2, 15, 2, 8, 7, 8, 7, 1, 0, 1, 0},
					{17, 9, 2, 11, 2, 13, 2, 15, 2, 8, 7, 12, 13, 1, 0, 5, 6},
			};


	// Enemy attack wind-up animations.
	private static final int[][] windUpFrames =
			{
					// wind-up for each direction
					{0},
					{0},
					{0},
					{0},
					{0},
					{13, 9, 1, 10, 1, 11, 1, 12, 1, 9, 4, 2, 11},
					{13, 9, 1, 10, 1, 11, 1, 12, 1, 9, 11, 2, 4},
			};

	// Enemy attack wind-down animations.
	private static final int[][] windDownFrames =
			{
					// wind-down for each direction
					{0},
					{0},
					{0},
					{0},
					{0},
					{13, 9, 1, 10, 1, 11, 1, 12, 1, 10, 10, 3, 3},
					{17, 9, 2, 11, 2, 13, 2, 15, 2, 9, 3, 11, 3, 2, 3, 4, 3},
			};

	// Animation sequence for bubbles.
	private static final byte[] bubbleFrames =
	{4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6};

	// Bubble grid.
	private byte[][] bubbles = new byte[10][10];

	// Set when an even number of switches is covered; exits then destroy the chain.
	private boolean exitOpen;

	// Exits remaining on current level.
	private int exitCount = 0;

	// Chain idle flag.
	private boolean idle = true;

	// Chain returning to home flag.
	private boolean returnHome;

	// Number of segments in chain.
	private int chainLength = 0;

	// Chain start position.
	private int startCol = 0;
	/**
	 * The chain respawns on startCol/startRow, grows from it and shrinks into it; it changes when
	 * auto-return begins on a home tile and when the return key cycles homes.
	 */
	private int startRow = 0;

	// Chain speed.
	private int moveSpeed = 4;

	// Chain positions.
	private int[] segCols = new int[30];
	/**
	 * Segment arrays are indexed 0..29 with 0 as the head; the live segments always form a run
	 * starting at 0, ended by the first segState of 0.
	 */
	private int[] segRows = new int[30];
	/**
	 * Pixel positions are maze-relative, 16 pixels per tile; drawing adds offsetX and offsetY.
	 */
	private int[] segPixelX = new int[30];
	/**
	 * Tile coordinates are re-derived from these pixels after every move.
	 */
	private int[] segPixelY = new int[30];

	// Chain segment directions.
	private byte[] segDirX = new byte[30];
	/**
	 * 0 when the segment sits exactly on its tile; 1 when the rounded tile lies at a greater
	 * coordinate than the pixel, 2 when it lies at a smaller one. A non-zero value therefore means
	 * the segment is between tiles.
	 */
	private byte[] segDirY = new byte[30];

	// Chain segment states.
	private byte[] segState = new byte[30];

	// Chain sprite frames.
	private int[] segFrame = new int[30];
	/**
	 * Position within downFrames[0], kept in 1..4.
	 */
	private int[] segFrameIndex = new int[30];

	// Chain segment directions (last tile and current).
	private byte[] segDirPrev = new byte[30];
	/**
	 * Directions are 0 up, 1 down, 2 left, 3 right. segDirPrev holds the direction stored for the
	 * segment's tile, shifted along the queue each time the head enters a new tile, and segDir is
	 * the direction used on the latest step.
	 */
	private byte[] segDir = new byte[30];

	// Last head tile.
	private int lastHeadCol, lastHeadRow;

	// Speed-up pickup active.
	private boolean fastMode = false;

	// Frame counter for updating enemies every third frame.
	private int tickCounter = 0;

	// Move sizes for each enemy type.
	private int[] stepSizes =
	{4, 0, 2, 4, 2, 2, 2};

	// Active enemy count.
	private int enemyCount = 0;

	// Enemy information.
	private int[] enemyCols = new int[7];
	/**
	 * Seven enemy slots; a slot with enemyState 0 is unused.
	 */
	private int[] enemyRows = new int[7];
	private int[] enemyPixelX = new int[7];
	private int[] enemyPixelY = new int[7];
	/**
	 * The stage cell code minus 151; it indexes the frame tables and stepSizes.
	 */
	private byte[] enemyType = new byte[7];
	/**
	 * 0 unused, 1 idle, 2 walking, 3 frozen, 4 being destroyed, 5 attacking, 6 waiting to respawn.
	 */
	private byte[] enemyState = new byte[7];
	/**
	 * State saved by the freeze pickup and restored when the freeze runs out.
	 */
	private byte[] enemyPrevState = new byte[7];
	/**
	 * Attack phase: 0 wind-up, 1 peak, 2 wind-down, 3 finished.
	 */
	private byte[] enemyPhase = new byte[7];
	private int[] enemyFrame = new int[7];
	private int[] enemyFrameIndex = new int[7];
	private byte[] enemyDir = new byte[7];
	/**
	 * Counts enemy steps, and its meaning depends on state: steps before a new direction, tiles
	 * left in an attack, or steps left frozen or waiting to respawn.
	 */
	private int[] enemyTimer = new int[7];
	/**
	 * Timer value restored together with enemyPrevState when a freeze ends.
	 */
	private int[] enemySavedTimer = new int[7];
	/**
	 * Set by findTarget when the chain is seen within two tiles; cleared once the enemy reaches
	 * that tile or turns.
	 */
	private boolean[] enemyHasTarget = new boolean[7];
	private int[] enemyTargetCol = new int[7];
	private int[] enemyTargetRow = new int[7];
	/**
	 * Set when an enemy appears on a spawn point and cleared by updateEnemyCell once it changes
	 * tile, so placeEnemy cannot move an enemy that has not yet left its spawn tile.
	 */
	private boolean[] enemyFresh = new boolean[7];

	// Projectile information.
	private int projectileCount;
	/**
	 * Slot index of the firing enemy; hasShotInFlight uses it to allow one live shot per enemy.
	 */
	private int[] projectileOwner = new int[7];
	private int[] projectileCols = new int[7];
	private int[] projectileRows = new int[7];
	private int[] projectilePixelX = new int[7];
	private int[] projectilePixelY = new int[7];
	private byte[] projectileDir = new byte[7];
	/**
	 * Tile boundaries left to cross; set to 5 when fired.
	 */
	private int[] projectileLife = new int[7];
	/**
	 * 0 free, 1 and 2 flying on alternating frames, 3 and 4 the two impact frames before the slot
	 * is freed.
	 */
	private int[] projectileState = new int[7];

	// Idle tick counter before pickup check.
	private int idleTicks = 0;

	// Active pickup count.
	private int pickupCount = 0;

	// Pickup information.
	private boolean[] pickupActive = new boolean[5];
	/**
	 * Types 0..4 add score and 5..9 take the special effects in checkCollisions.
	 */
	private byte[] pickupType = new byte[5];
	private int[] pickupCols = new int[5];
	private int[] pickupRows = new int[5];
	/**
	 * Counted down in updateEnemies, so they run out in enemy steps, not gameplay steps.
	 */
	private int[] pickupTimers = new int[5];

	// Enemy spawn points.
	private int spawnPointCount;
	/**
	 * Enemies respawn at, and are moved between, these points.
	 */
	private int[] spawnCols = new int[4];
	private int[] spawnRows = new int[4];

	// Current return position index.
	private int homeIndex = 0;

	// Home tiles.
	private int homeCount;
	/**
	 * The tile marked by cell 151 is always among these, since loadLevel rewrites it to 52.
	 */
	private int[] homeCols = new int[6];
	/**
	 * A stage holds at most 6 home tiles, 4 spawn points and 6 switches.
	 */
	private int[] homeRows = new int[6];

	// Switch tiles.
	private int switchCount;
	/**
	 * A tile is a switch when its cell is 66; checkCollisions counts how many of them the chain
	 * covers.
	 */
	private int[] switchCols = new int[6];
	/**
	 * Same indexing as switchCols.
	 */
	private int[] switchRows = new int[6];

	// State message lines.
	private String[] messages = new String[5];

	// Story message text box.
	private ScrollTextBox textBox;

	// Ending story state (1 once shown).
	private int endType;

	/**
	 * Reads "/cnlvl<level>.wmp" into a 206-byte buffer: bytes 2..5 hold width and height, bytes
	 * 6..105 the tile grid and bytes 106..205 the cell grid. Every per-stage counter and slot is
	 * reset first, and the tiles and static objects are painted into Resources.backdropImage once,
	 * so drawing each frame only blits that image. An IOException is swallowed, which leaves the
	 * reset state in place.
	 */
	private void loadLevel(int level)
	{
		try
		{

			// Open level data.
			InputStream is = midlet.getClass().getResourceAsStream("/cnlvl" + level + ".wmp");
			// 206 bytes: a 6-byte header plus 100 tile bytes and 100 cell bytes for the 10x10
			// grid.
			byte[] buffer = new byte[206];
			// Painting into the backdrop's Graphics bakes the static maze into one image.
			Graphics offscreenGC = Resources.backdropImage.getGraphics();

			spawnPointCount = 0;
			homeCount = 0;
			switchCount = 0;
			exitCount = 0;

			chainLength = 0;
			enemyCount = 0;
			projectileCount = 0;
			pickupCount = 0;
			returnHome = false;

			fastMode = false;
			idle = true;

			tickCounter = 0;
			idleTicks = 0;

			// Clearing segState empties the chain, because every chain loop stops at the first
			// state of 0.
			for (int i = 0; i < 30; i++)
				segState[i] = 0;

			// Frees every enemy and projectile slot before the cell scan fills them again.
			for (int i = 0; i < 7; i++)
			{
				enemyType[i] = 0;
				enemyState[i] = 0;
				projectileState[i] = 0;
			}

			// Existing pickups are dropped along with the old stage.
			for (int i = 0; i < 5; i++)
				pickupActive[i] = false;

			// Read level header and tiles.
			// A stream may return fewer bytes than asked for, so reading goes on until the file is in.
			int read = 0;
			int count;
			// A stream may deliver fewer bytes per read, so reading continues until 206 bytes
			// arrive or the stream ends.
			while ((read < 206) && ((count = is.read(buffer, read, 206 - read)) != -1))
				read += count;
			// A partial file is still parsed; bytes never read stay 0.
			if (read > 0)
			{

				// Little-endian 16-bit value; the masks stop sign extension of the byte values.
				// For example, buffer[2] = 10 and buffer[3] = 0 give a width of 10.
				mapWidth = (short) (((buffer[3] << 8) & 0xFF00) + (buffer[2] & 0x00FF));
				mapHeight = (short) (((buffer[5] << 8) & 0xFF00) + (buffer[4] & 0x00FF));

				for (short row = 0; row < mapHeight; row++)
					for (short col = 0; col < mapWidth; col++)
					{
						// Get tile.
						tiles[row][col] = (short) (buffer[6 + row * mapHeight + col] & 0x00FF);

						// Paint tiles to backdrop.
						offscreenGC.setClip(col * 16, row * 16, 16, 16);
						// Clipping to the 16x16 cell lets only one tile of the sheet show; the
						// sheet is shifted so that tile id n's part, at offset index n-1, lands in
						// the cell.
						offscreenGC.drawImage(Resources.tileImage, col * 16 - Resources.tileOffsetX[tiles[row][col] - 1], row * 16 - Resources.tileOffsetY[tiles[row][col] - 1], Graphics.LEFT | Graphics.TOP);
					}

				// Read map and objects.
				for (short row = 0; row < mapHeight; row++)
					for (short col = 0; col < mapWidth; col++)
					{

						// -1 means no bubble; drawLevel plays values 0..10 and then resets to -1.
						bubbles[row][col] = -1;

						// Get cell.
						cells[row][col] = (short) (buffer[106 + row * mapHeight + col] & 0x00FF);

						// Cell 151 marks the chain start. It is rewritten to home tile 52, so the
						// code below also registers the start as a home tile and homeIndex finds it.
						if (cells[row][col] == 151)
						{
							// The start tile is occupied from the outset, so enemies and pickups
							// treat the chain as present there.
							occupied[row][col] = true;
							cells[row][col] = 52;
							chainLength = 1;
							segCols[0] = col;
							segRows[0] = row;
							segPixelX[0] = col * 16;
							segPixelY[0] = row * 16;

							// Set chain return position.
							startCol = col;
							startRow = row;

							segDirX[0] = segDirY[0] = 0;
							// State 2 is a live segment; updatePlayer and checkCollisions use 4
							// for exploding and 0 for absent.
							segState[0] = 2;
							segFrame[0] = idleFrames[0][1];
							segFrameIndex[0] = 1;
							segDirPrev[0] = segDir[0] = 1;
							moveSpeed = 4;
							lastHeadCol = segCols[0];
							lastHeadRow = segRows[0];
						}
						else occupied[row][col] = false;

						// Paint object and store its location.
						if ((cells[row][col] >= 51) && (cells[row][col] < 151))
						{
							offscreenGC.setClip(col * 16, row * 16, 16, 16);
							offscreenGC.drawImage(Resources.tileImage, col * 16 - Resources.objectOffsetX[cells[row][col] - 51], row * 16 - Resources.objectOffsetY[cells[row][col] - 51], Graphics.LEFT | Graphics.TOP);
						}
						else if (cells[row][col] == 152)
						{
							// About half the exits become code 158; drawLevel draws 158 with a
							// different frame pair, and both codes count as exits.
							if (nextRandom(2) == 0)
								cells[row][col] = 158;
							exitCount++;
						}
						else if ((cells[row][col] > 151) && (cells[row][col] != 152) && (cells[row][col] != 0))
						{

							// Enemy start position.
							enemyCols[enemyCount] = col;
							enemyRows[enemyCount] = row;
							enemyPixelX[enemyCount] = col * 16;
							enemyPixelY[enemyCount] = row * 16;
							enemyType[enemyCount] = (byte) (cells[row][col] - 151);
							enemyState[enemyCount] = 1;
							enemyFrame[enemyCount] = idleFrames[enemyType[enemyCount]][1];
							enemyFrameIndex[enemyCount] = 1;
							enemyDir[enemyCount] = 1;
							enemyTimer[enemyCount] = 0;
							enemyHasTarget[enemyCount] = false;
							enemyTargetCol[enemyCount] = 0;
							enemyTargetRow[enemyCount] = 0;
							enemyFresh[enemyCount] = false;
							enemyCount++;
							cells[row][col] = 0;
						}
						// Runs after the rewrite of 151 to 52, so the chain start is registered as
						// a home tile here.
						if (cells[row][col] == 52)
						{
							// Return position.
							homeCols[homeCount] = col;
							homeRows[homeCount] = row;
							homeCount++;
						}
						else if (cells[row][col] == 51)
						{
							// Enemy spawn point.
							spawnCols[spawnPointCount] = col;
							spawnRows[spawnPointCount] = row;
							spawnPointCount++;
						}
						else if (cells[row][col] == 66)
						{
							// Trigger switch.
							switchCols[switchCount] = col;
							switchRows[switchCount] = row;
							switchCount++;
						}
					}

				// Determine starting return position.
				for (int i = 0; i < homeCount; i++)
					if ((startCol == homeCols[i]) && (startRow == homeRows[i]))
						homeIndex = i;
			}
			is.close();
		}
		catch (IOException e)
		{}
	}

	/**
	 * Adds a 100-point clear bonus and records a newly reached stage through
	 * WDGMIDlet.updateMaxLevel.
	 */
	private void advanceStage()
	{
		stage++;
		score += 100;
		if (stage > WDGMIDlet.maxLevel)
		{
			WDGMIDlet.maxLevel = stage;
			WDGMIDlet.updateMaxLevel();
		}
	}

	/**
	 * Called after each gameplay step. A lost game (lives below 0, or the time-out explosion
	 * finished) takes priority over a cleared one. With no exits left, stages below 30 show "Stage
	 * Clear!" and set stageCleared for updateStateMachine. At stage 30 or later, the ending story
	 * runs first (endType 0), and once updateStateMachine sets endType 1 the next call shows "All
	 * Stages Clear!" and ends the game.
	 */
	private void checkStageEnd()
	{

		// Check clear / game over status.
		if ((lives < 0) || timeOutMessage)
		{
			messageActive = true;
			gameOverMessage = true;
			// timeOut picks which of the two game over texts is shown.
			if (timeOut)
				setMessages("Time Up!", "Game Over!", null, null, null);
			else setMessages("Game Over!", null, null, null, null);
			isGameOver = true;
		}
		else
		{
			if (exitCount == 0)
			{
				if (stage < 30)
				{
					messageActive = true;
					gameOverMessage = true;
					setMessages("Stage Clear!", null, null, null, null);
					stageCleared = true;
				}
				else if (endType == 0)
				{
					storyMessage = true;
					textBox.setText(StringTable.storyTexts[1], 6, 2);
					textBox.setColors(0xFEBE78, 0x000000);
					messageActive = true;
				}
				else if (endType == 1)
				{
					messageActive = true;
					gameOverMessage = true;
					setMessages("All Stages", "Clear!", null, null, null);
					isGameOver = true;
					stageCleared = false;
				}
			}
			else
			{
				// Exits remain but time is out, so the live chain is set exploding from frame 4;
				// updatePlayer then plays the explosion and raises timeOutMessage.
				if (timeOut && (segState[0] == 2))
					for (int i = 0; i < chainLength; i++)
					{
						segState[i] = 4;
						segFrame[i] = 4;
					}
			}
		}
	}

	/**
	 * Runs after the chain, enemies and projectiles have moved, so collisions are tested against
	 * the positions of this step.
	 */
	private void updateGame()
	{
		spawnPickups();
		checkCollisions();
	}

	/**
	 * Clears key flags so keys held across stages do no harm, restores the time limit and loads
	 * the stage. Stage 1 opens with the story text box and every other stage opens with the stage
	 * title. messageActive halts gameplay and the stage timer until the message sequence ends.
	 * stageTimerTask is not reset here; startGame and updateStateMachine do that.
	 */
	private void resetStage()
	{
		for (int j = 0; j < 5; j++)
			pressed[j] = pressLatched[j] = released[j] = false;
		timeRemaining = 99;
		timeOut = timeOutMessage = false;
		endType = 0;
		if (stage == 1)
		{
			storyMessage = true;
			stageMessage = false;
			textBox.setText(StringTable.storyTexts[0], 6, 2);
			textBox.setColors(0xFEBE78, 0x000000);
		}
		else
		{
			stageMessage = true;
			storyMessage = false;
		}
		readyMessage = false;
		gameOverMessage = false;
		messageActive = true;
		stageCleared = false;
		introTimer = 0;
		startTimer = 0;
		clearTimer = 0;
		loadLevel(stage);
	}

	/**
	 * Resets every game-wide value and starts at the given stage, or at stage 1 for a value below
	 * 1. It then loads the stage through resetStage and restarts the looping music.
	 */
	public final void startGame(int level)
	{
		// Clearing animationThread makes any running loop in run exit at its next check;
		// startThread must be called to animate again.
		animationThread = null;
		loaded = paused = false;
		isGameOver = false;
		stage = 1;
		timeRemaining = 99;
		lives = 3;
		gameOverDelay = 0;
		exit = false;
		mapWidth = mapHeight = 0;
		exitCount = 0;
		idle = true;
		chainLength = 0;
		startCol = startRow = 0;
		moveSpeed = 4;
		fastMode = false;
		tickCounter = 0;
		enemyCount = 0;
		projectileCount = 0;
		idleTicks = 0;
		pickupCount = 0;
		homeIndex = 0;
		stageTimerTask.reset();
		newHighScore = false;
		score = 0;
		if (level < 1)
			stage = 1;
		else stage = level;
		// The maze is drawn 8 pixels right of and 34 pixels below the screen origin, leaving room
		// for the HUD drawn at screenX/screenY.
		offsetX = 8 + Resources.screenX;
		offsetY = 34 + Resources.screenY;
		resetStage();
		musicPlayer.closePlayer();
		musicPlayer.play("/gloop.mid", true, 0);
	}

	/**
	 * Sets up the drawing area, the story text box and the filter image, and starts the stage
	 * timer. The timer runs from construction, but TickTask counts nothing while paused or while a
	 * message is active.
	 */
	GameView(WDGMIDlet midlet, StringTable stringTable, MusicPlayer musicPlayer)
	{
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);

		// Set application objects.
		this.midlet = midlet;
		this.stringTable = stringTable;
		this.musicPlayer = musicPlayer;

		// Get canvas dimensions.
		canvasWidth = getWidth() < 220 ? getWidth() : 220;
		canvasHeight = 220;

		// Initialize text box.
		textBox = new ScrollTextBox(canvasWidth, canvasHeight, 6, false, null, this);
		textBox.setBandStyle(0);

		// Load filter image.
		try
		{
			filterImage = Image.createImage("/bwfilter.png");
			filterOffsetX[0] = 0;
			filterOffsetY[0] = 0;
			filterOffsetX[1] = 16;
			filterOffsetY[1] = 0;
		}
		catch (IOException e)
		{}

		// Start timer.
		stageTimer.schedule(stageTimerTask, 5L, 100L);
	}

	/**
	 * Fills the five lines that drawMessageBox draws for clear and game over messages; null lines
	 * are skipped but keep their row.
	 */
	private void setMessages(String line1, String line2, String line3, String line4, String line5)
	{
		messages[0] = line1;
		messages[1] = line2;
		messages[2] = line3;
		messages[3] = line4;
		messages[4] = line5;
	}

	/**
	 * Advances one step of the game flow per frame. After game over it waits 32 steps and then
	 * sets exit, so the next key press leaves. During messages it counts the timers: the stage
	 * title lasts 15 steps and "Start" lasts 13, and a clear or game over box lasts 33. The story
	 * waits for the text box to close. With no message active, it runs one gameplay step and then
	 * checks for the stage's end.
	 */
	private void updateStateMachine()
	{
		if (isGameOver)
		{
			if (gameOverDelay >= 32)
			{
				exit = true;
				return;
			}
			gameOverDelay++;
			if (MusicPlayer.isPlaybackAllowed() && (gameOverDelay == 8))
				return;
		}
		else if (messageActive)
		{
			if (storyMessage)
			{
				// The opening story of stage 1 leads into the stage title. The ending story at
				// stage 30 sets endType 1, so the next checkStageEnd shows the final message.
				if (!textBox.open && (stage == 1))
				{
					stageMessage = true;
					introTimer = 0;
					storyMessage = false;
					return;
				}
				else if (!textBox.open && (stage == 30))
				{
					endType = 1;
					storyMessage = false;
					messageActive = false;
					return;
				}
			}
			else if (stageMessage)
			{
				// 14 counting steps plus this switching step give the title 15 steps before
				// "Start".
				if (introTimer < 14)
				{
					introTimer++;
					return;
				}
				else
				{
					stageMessage = false;
					readyMessage = true;
					introTimer = 0;
					return;
				}
			}
			else if (readyMessage)
			{
				if (startTimer < 12)
				{
					startTimer++;
					return;
				}
				else
				{
					readyMessage = false;
					messageActive = false;
					startTimer = 0;
					return;
				}
			}
			else if (gameOverMessage)
			{
				if (clearTimer < 32)
				{
					clearTimer++;
					return;
				}
				else
				{
					gameOverMessage = false;
					messageActive = false;
					clearTimer = 0;
					// A cleared stage moves on to the next one; after a game over, isGameOver is
					// already set, so the next step enters the delay branch instead.
					if (stageCleared)
					{
						advanceStage();
						resetStage();
						stageTimerTask.reset();
						return;
					}
				}
			}
		}
		else
		{
			updateGameplay();
			updateGame();
			checkStageEnd();
		}
	}

	/**
	 * Advances the chain one step. It animates the segments, replaces a destroyed chain or plays
	 * its explosion, and turns the first held key into a direction. It then moves the head and
	 * each following segment, re-derives tiles and occupancy, and grows or shrinks the chain at
	 * startCol/startRow. The per-tile directions are shifted along the queue when the head enters
	 * a new tile, and auto-return is started or finished on home tiles.
	 */
	private void updatePlayer()
	{
		// 5 means no move this step; 0..3 are up, down, left and right.
		byte chainDir = 5;
		int lastSegCol = 0, lastSegRow = 0;
		boolean queueStart = true, blocked = false, autoReturn = false;

		// Speed changes only while the head sits on a tile, so a move in progress keeps its step
		// size; moveSegmentPixels clips the 6-pixel steps at tile edges.
		if (fastMode)
		{
			if ((segDirX[0] == 0) && (segDirY[0] == 0))
				moveSpeed = 6;
		}
		else
		{
			if ((segDirX[0] == 0) && (segDirY[0] == 0))
				moveSpeed = 4;
		}
		int moveSize = moveSpeed;

		// Animate for each segment.
		for (int i = 0; i < 30; i++)
		{
			// Live segments are contiguous from 0, so the first empty state ends the scan.
			if (segState[i] == 0)
				break;
			if (segState[i] == 2)
			{
				segFrame[i] = downFrames[0][segFrameIndex[i]++];
				if (segFrameIndex[i] > downFrames[0][0])
					segFrameIndex[i] = 1;
			}
		}

		// The chain is gone. While lives remain and time has not run out, a one-segment chain is
		// rebuilt on the start tile for one life; a count dropping below 0 empties the chain
		// again, and checkStageEnd then ends the game.
		if (segState[0] == 0)
		{
			pressed[0] = pressed[1] = pressed[2] = pressed[3] = pressed[4] = false;
			returnHome = false;
			fastMode = false;

			// Reset collision grid.
			for (int i = 0; i < 10; i++)
				for (int j = 0; j < 10; j++)
					occupied[i][j] = false;

			// Place player at starting position.
			if ((lives >= 0) && !timeOut)
			{
				chainLength = 1;
				segCols[0] = startCol;
				segRows[0] = startRow;
				segPixelX[0] = segCols[0] * 16;
				segPixelY[0] = segRows[0] * 16;
				segDirX[0] = segDirY[0] = 0;
				segState[0] = 2;
				segFrame[0] = idleFrames[0][1];
				segFrameIndex[0] = 1;
				segDirPrev[0] = segDir[0] = 1;
				moveSpeed = 4;
				lastHeadCol = segCols[0];
				lastHeadRow = segRows[0];
				occupied[segRows[0]][segCols[0]] = true;
				lives--;
				if (lives < 0)
					segState[0] = 0;
			}
			return;
		}
		else if (segState[0] == 4)
		{
			int nextFrame;

			// Exploding head.
			if ((segFrame[0] >= 4) && (segFrame[0] < 5))
				nextFrame = segFrame[0] + 1;
			else if (segFrame[0] == 5)
				nextFrame = 13;
			else if (segFrame[0] == 13)
			{
				nextFrame = 14;
				if (timeOut)
					timeOutMessage = true;
			}
			else
			{
				// Finished exploding.
				for (int i = 0; i < chainLength; i++)
					segState[i] = 0;
				return;
			}
			for (int i = 0; i < chainLength; i++)
				segFrame[i] = nextFrame;
			return;
		}

		// Auto-return.
		if (returnHome)
		{
			pressed[0] = pressed[1] = pressed[2] = pressed[3] = false;
			pressed[4] = true;
		}

		// Input for head
		if (pressed[0])
		{
			if (segDirX[0] == 1)
				chainDir = 3;
			else if (segDirX[0] == 2)
				chainDir = 2;
			else
			if ((segRows[0] > 0) || ((segRows[0] == 0) && (segDirY[0] != 0)) && (segDirX[0] == 0))
			{
				short nextTile = 53;
				if (segRows[0] > 0)
				{
					nextTile = cells[segRows[0] - 1][segCols[0]];
					if (occupied[segRows[0] - 1][segCols[0]])
						blocked = true;
				}
				if (segDirY[0] != 0)
					nextTile = 0;
				if ((nextTile <= 52) || (nextTile >= 66))
					chainDir = 0;
			}
		}
		else
		if (pressed[1])
		{
			if (segDirX[0] == 1)
				chainDir = 3;
			else if (segDirX[0] == 2)
				chainDir = 2;
			else
			if ((segRows[0] < 9) || ((segRows[0] == 9) && (segDirY[0] != 0)) && (segDirX[0] == 0))
			{
				short nextTile = 53;
				if (segRows[0] < 9)
				{
					nextTile = cells[segRows[0] + 1][segCols[0]];
					if (occupied[segRows[0] + 1][segCols[0]])
						blocked = true;
				}
				if (segDirY[0] != 0)
					nextTile = 0;
				if ((nextTile <= 52) || (nextTile >= 66))
					chainDir = 1;
			}
		}
		else
		if (pressed[2])
		{
			if (segDirY[0] == 1)
				chainDir = 1;
			else if (segDirY[0] == 2)
				chainDir = 0;
			else
			if ((segCols[0] > 0) || ((segCols[0] == 0) && (segDirX[0] != 0)) && (segDirY[0] == 0))
			{
				short nextTile = 53;
				if (segCols[0] > 0)
				{
					nextTile = cells[segRows[0]][segCols[0] - 1];
					if (occupied[segRows[0]][segCols[0] - 1])
						blocked = true;
				}
				if (segDirX[0] != 0)
					nextTile = 0;
				if ((nextTile <= 52) || (nextTile >= 66))
					chainDir = 2;
			}
		}
		else
		if (pressed[3])
		{
			if (segDirY[0] == 1)
				chainDir = 1;
			else if (segDirY[0] == 2)
				chainDir = 0;
			else
			if ((segCols[0] < 9) || ((segCols[0] == 9) && (segDirX[0] != 0)) && (segDirY[0] == 0))
			{
				short nextTile = 53;
				if (segCols[0] < 9)
				{
					nextTile = cells[segRows[0]][segCols[0] + 1];
					if (occupied[segRows[0]][segCols[0] + 1])
						blocked = true;
				}
				if (segDirX[0] != 0)
					nextTile = 0;
				if ((nextTile <= 52) || (nextTile >= 66))
					chainDir = 3;
			}
		}
		else
		if (pressed[4] && (chainLength > 1))
		{
			if ((segDirX[0] == 0) && (segDirY[0] == 0))
			{
				if (segPixelY[0] > segPixelY[1])
				{
					chainDir = 0;
				}
				else if (segPixelY[0] < segPixelY[1])
				{
					chainDir = 1;
				}
				else if (segPixelX[0] > segPixelX[1])
				{
					chainDir = 2;
				}
				else if (segPixelX[0] < segPixelX[1])
				{
					chainDir = 3;
				}
			}
			else if ((segDir[0] == 0) || (segDir[0] == 1))
			{
				if (segPixelY[0] > segPixelY[1])
				{
					chainDir = 0;
				}
				else if (segPixelY[0] < segPixelY[1])
				{
					chainDir = 1;
				}
			}
			else
			{
				if (segPixelX[0] > segPixelX[1])
				{
					chainDir = 2;
				}
				else if (segPixelX[0] < segPixelX[1])
				{
					chainDir = 3;
				}
			}
			moveSize = 16;
			autoReturn = true;
		}

		// Update chain.
		if (chainDir < 5)
		{
			// Once a move is taken, all keys become latched, and keys already released are cleared
			// so the step is not repeated.
			for (int i = 0; i < 5; i++)
			{
				pressLatched[i] = true;
				if (released[i])
					pressed[i] = false;
			}

			for (int i = 0; i < 30; i++)
			{

				if (segState[i] == 0)
					break;

				// Update head.
				if (i == 0)
				{
					// queueStart is false when the head moves toward segment 1 (retracting) and
					// true otherwise (extending). For example, a head at x=32 with segment 1 at
					// x=16 moving left (2) gives false.
					if (chainLength == 1)
					{
						queueStart = true;
					}
					else
					{
						if ((segPixelX[0] > segPixelX[1] && chainDir == 2) || (segPixelX[0] < segPixelX[1] && chainDir == 3) || (segPixelY[0] > segPixelY[1] && chainDir == 0) || (segPixelY[0] < segPixelY[1] && chainDir == 1))
							queueStart = false;
						else queueStart = true;
					}
					// An aligned, extending head stops when the chain is full or its next tile
					// holds a segment; blocked is ignored while retracting, because the head then
					// moves onto its own queue.
					if (((chainLength == 30) || blocked) && ((segDirX[0] == 0) && (segDirY[0] == 0)) && queueStart)
					{
						pressed[0] = pressed[1] = pressed[2] = pressed[3] = false;
						return;
					}
					else
					{
						// Occupancy is rebuilt from scratch as each segment is placed below.
						for (int j = 0; j < 10; j++)
							for (int k = 0; k < 10; k++)
								occupied[j][k] = false;
						if (chainDir == 0)
							moveSegmentPixels(1, i, -moveSize);
						else if (chainDir == 1)
							moveSegmentPixels(1, i, moveSize);
						else
						if (chainDir == 2)
							moveSegmentPixels(0, i, -moveSize);
						else
						if (chainDir == 3)
							moveSegmentPixels(0, i, moveSize);
						// A lone head records each direction as its tile direction, since there is
						// no queue to shift it into.
						if (chainLength == 1)
							segDirPrev[i] = chainDir;
						segDir[i] = chainDir;
					}
				}
				else
				if (i < 29)
				{
					// The tail sitting on the start tile while the segment ahead has left it: when
					// extending, it steps toward that segment, and the check further down then
					// adds a new tail on the start tile.
					if ((segState[i] == 2) && (segCols[i] == startCol) && (segRows[i] == startRow) && (segState[i + 1] == 0) && (chainLength > 1))
					{
						if ((segState[i - 1] != 0) && ((segCols[i - 1] != startCol) || (segRows[i - 1] != startRow)))
						{
							if (queueStart == true)
							{
								int position = 0;
								// The tail follows only when the segment ahead is moving away from
								// it or is mid-move on the other axis; position becomes the tail's
								// segDir.
								if ((segCols[i - 1] > segCols[i]) && ((segDirX[i - 1] == 2) || (segDirY[i - 1] != 0)))
								{
									moveSegmentPixels(0, i, moveSize);
									position = 3;
								}
								else
								if ((segCols[i - 1] < segCols[i]) && ((segDirX[i - 1] == 1) || (segDirY[i - 1] != 0)))
								{
									moveSegmentPixels(0, i, -moveSize);
									position = 2;
								}
								else
								if ((segRows[i - 1] > segRows[i]) && ((segDirY[i - 1] == 2) || (segDirX[i - 1] != 0)))
								{
									moveSegmentPixels(1, i, moveSize);
									position = 1;
								}
								else
								if ((segRows[i - 1] < segRows[i]) && ((segDirY[i - 1] == 1) || (segDirX[i - 1] != 0)))
								{
									moveSegmentPixels(1, i, -moveSize);
									position = 0;
								}
								segDir[i] = (byte) position;
							}
						}
					}
					else
					{
						// An aligned segment takes the direction stored for its tile, or the one
						// stored for the next segment when retracting, because retracting walks
						// the path backward; a segment mid-move keeps its last direction.
						if ((segDirX[i] == 0) && (segDirY[i] == 0))
						{
							if (queueStart == false)
							{
								chainDir = segDirPrev[i + 1];
							}
							else
							{
								chainDir = segDirPrev[i];
							}
						}
						else
						{
							chainDir = segDir[i];
						}
						// Extending: the segment moves in its direction, flipped when that would
						// take it away from segment i-1. For example, direction 0 (up) while
						// already above segment i-1 becomes 1 (down).
						if (queueStart == true)
						{
							if ((chainDir == 0) && (segPixelY[i] < segPixelY[i - 1]) && (segState[i - 1] != 0))
							{
								chainDir = 1;
							}
							else if ((chainDir == 1) && (segPixelY[i] > segPixelY[i - 1]) && (segState[i - 1] != 0))
							{
								chainDir = 0;
							}
							else if ((chainDir == 2) && (segPixelX[i] < segPixelX[i - 1]) && (segState[i - 1] != 0))
							{
								chainDir = 3;
							}
							else if ((chainDir == 3) && (segPixelX[i] > segPixelX[i - 1]) && (segState[i - 1] != 0))
							{
								chainDir = 2;
							}
							if (chainDir == 0)
							{
								moveSegmentPixels(1, i, -moveSize);
							}
							else if (chainDir == 1)
							{
								moveSegmentPixels(1, i, moveSize);
							}
							else if (chainDir == 2)
							{
								moveSegmentPixels(0, i, -moveSize);
							}
							else if (chainDir == 3)
							{
								moveSegmentPixels(0, i, moveSize);
							}
						}
						else
						{
							if (segState[i] != 0)
							{
								if ((chainDir == 1) && (segPixelY[i] < segPixelY[i + 1]) && (segState[i + 1] != 0))
								{
									chainDir = 0;
								}
								else if ((chainDir == 0) && (segPixelY[i] > segPixelY[i + 1]) && (segState[i + 1] != 0))
								{
									chainDir = 1;
								}
								else if ((chainDir == 3) && (segPixelX[i] < segPixelX[i + 1]) && (segState[i + 1] != 0))
								{
									chainDir = 2;
								}
								else if ((chainDir == 2) && (segPixelX[i] > segPixelX[i + 1]) && (segState[i + 1] != 0))
								{
									chainDir = 3;
								}
								if (chainDir == 0)
								{
									moveSegmentPixels(1, i, moveSize);
									chainDir = 1;
								}
								else if (chainDir == 1)
								{
									moveSegmentPixels(1, i, -moveSize);
									chainDir = 0;
								}
								else if (chainDir == 2)
								{
									moveSegmentPixels(0, i, moveSize);
									chainDir = 3;
								}
								else if (chainDir == 3)
								{
									moveSegmentPixels(0, i, -moveSize);
									chainDir = 2;
								}
							}
						}
						segDir[i] = chainDir;
					}
				}

				// Update position head.
				if (i == 0)
				{
					lastSegCol = segCols[0];
					lastSegRow = segRows[0];
				}
				int chainPixelX, chainPixelY;
				// Occupancy is marked with halfway rounding (>= 8), while the stored tile uses
				// strictly-past-halfway (> 8). At exactly 8 pixels both neighbouring tiles end up
				// occupied: x=40 marks column 3 here and column 2 below.
				chainPixelX = segPixelX[i] % 16;
				chainPixelY = segPixelY[i] % 16;
				segCols[i] = segPixelX[i] / 16 + (chainPixelX >= 8 ? 1 : 0);
				segRows[i] = segPixelY[i] / 16 + (chainPixelY >= 8 ? 1 : 0);
				occupied[segRows[i]][segCols[i]] = true;
				segCols[i] = segPixelX[i] / 16 + (chainPixelX > 8 ? 1 : 0);
				segRows[i] = segPixelY[i] / 16 + (chainPixelY > 8 ? 1 : 0);
				int tilePixelX, tilePixelY;
				tilePixelX = segCols[i] * 16;
				tilePixelY = segRows[i] * 16;
				// Compares the rounded tile with the pixel position to derive the between-tiles
				// flags used throughout.
				if (tilePixelX > segPixelX[i])
					segDirX[i] = 1;
				else if (tilePixelX < segPixelX[i])
					segDirX[i] = 2;
				else segDirX[i] = 0;
				if (tilePixelY > segPixelY[i])
					segDirY[i] = 1;
				else if (tilePixelY < segPixelY[i])
					segDirY[i] = 2;
				else segDirY[i] = 0;

				// Store collision bounds.
				occupied[segRows[i]][segCols[i]] = true;

				// Start a bubble on the tile the head left during auto-return.
				if (autoReturn && ((lastSegCol != segCols[0]) || (lastSegRow != segRows[0])) && (i == 0) && (!occupied[lastSegRow][lastSegCol]))
					bubbles[lastSegRow][lastSegCol] = 0;

				// On the start tile, a tail that begins moving off it spawns a new tail there, and
				// the loop stops so the newcomer does not move this step. A segment settled on the
				// start tile with one behind it removes that one, so a retracting chain shrinks
				// into the start.
				if ((i < 29) && (segCols[i] == startCol) && (segRows[i] == startRow))
				{
					if ((segDirX[i] != 0) || (segDirY[i] != 0))
					{
						if ((segState[i + 1] == 0) && (segState[i] == 2))
						{
							chainLength += 1;
							segCols[i + 1] = segCols[i];
							segRows[i + 1] = segRows[i];
							segPixelX[i + 1] = segCols[i + 1] * 16;
							segPixelY[i + 1] = segRows[i + 1] * 16;
							segDirX[i + 1] = segDirY[i + 1] = 0;
							segState[i + 1] = 2;
							segFrame[i + 1] = idleFrames[0][1];
							segFrameIndex[i + 1] = 1;
							segDirPrev[i + 1] = segDirPrev[i];
							segDir[i + 1] = segDirPrev[i + 1];
							break;
						}
					}
					else if ((segDirX[i] == 0) && (segDirY[i] == 0) && (segState[i + 1] != 0))
					{
						chainLength -= 1;
						segState[i + 1] = 0;
					}
				}
			}

			// Update queue.
			if (((segState[0] != 0)) && (chainLength > 1) && ((lastHeadCol != segCols[0]) || (lastHeadRow != segRows[0])) && (segDirX[0] == 0 && segDirY[0] == 0))
			{
				if (queueStart == true)
				{
					segDirPrev[0] = segDir[0];
					int lastDirection = segDirPrev[0];
					for (int i = 1; i < 30; i++)
					{
						if (segState[i] == 0)
							break;
						int lastPrevious = segDirPrev[i];
						segDirPrev[i] = (byte) lastDirection;
						segDir[i] = segDirPrev[i];
						lastDirection = lastPrevious;
					}
				}
				else
				{
					int i;
					for (i = 0; i < 29; i++)
						if (segState[i] == 0)
							break;
					int lastDirection = segDirPrev[i];
					for (int j = i - 1; j >= 1; j--)
					{
						int lastPrevious = segDirPrev[j];
						segDirPrev[j] = (byte) lastDirection;
						segDir[j] = segDirPrev[j];
						lastDirection = lastPrevious;
					}
				}
				lastHeadCol = segCols[0];
				lastHeadRow = segRows[0];
			}

			// Auto-return.
			if ((cells[segRows[0]][segCols[0]] == 52) && (segDirX[0] == 0) && (segDirY[0] == 0) && (!returnHome) && (chainLength > 1))
			{
				returnHome = true;
				startCol = segCols[0];
				startRow = segRows[0];

				// Swaps only the first half with the mirrored second half: with length 5, pairs
				// 0-4 and 1-3 swap and segment 2 stays.
				int chainHalfLength = chainLength >>> 1;
				for (int i = 0; i < chainHalfLength; i++)
				{
					int tempCol = segCols[i];
					int tempRow = segRows[i];
					int tempPixelX = segPixelX[i];
					int tempPixelY = segPixelY[i];
					int tempFrame = segFrame[i];
					int tempFrameIndex = segFrameIndex[i];
					byte tempDirX = segDirX[i];
					byte tempDirY = segDirY[i];
					byte tempState = segState[i];
					byte tempPrevDir = segDirPrev[i];
					byte tempDir = segDir[i];
					int sIndex = chainLength - 1 - i;
					segCols[i] = segCols[sIndex];
					segRows[i] = segRows[sIndex];
					segPixelX[i] = segPixelX[sIndex];
					segPixelY[i] = segPixelY[sIndex];
					segFrame[i] = segFrame[sIndex];
					segFrameIndex[i] = segFrameIndex[sIndex];
					segDirX[i] = segDirX[sIndex];
					segDirY[i] = segDirY[sIndex];
					segState[i] = segState[sIndex];
					segDirPrev[i] = segDirPrev[sIndex];
					segDir[i] = segDir[sIndex];
					segCols[sIndex] = tempCol;
					segRows[sIndex] = tempRow;
					segPixelX[sIndex] = tempPixelX;
					segPixelY[sIndex] = tempPixelY;
					segFrame[sIndex] = tempFrame;
					segFrameIndex[sIndex] = tempFrameIndex;
					segDirX[sIndex] = tempDirX;
					segDirY[sIndex] = tempDirY;
					segState[sIndex] = tempState;
					segDirPrev[sIndex] = tempPrevDir;
					segDir[sIndex] = tempDir;
				}

				// Reverse the new head's direction.
				if (segDirPrev[0] == 0)
					segDirPrev[0] = 1;
				else if (segDirPrev[0] == 1)
					segDirPrev[0] = 0;
				else if (segDirPrev[0] == 2)
					segDirPrev[0] = 3;
				else if (segDirPrev[0] == 3)
					segDirPrev[0] = 2;

				// Each follower's direction becomes the step from segment i-1 to segment i: a
				// segment ahead to the left gives 3.
				segDir[0] = segDirPrev[0];
				for (int i = chainLength - 1; i >= 1; i--)
				{
					if (segCols[i - 1] < segCols[i])
						segDirPrev[i] = 3;
					else if (segCols[i - 1] > segCols[i])
						segDirPrev[i] = 2;
					else if (segRows[i - 1] < segRows[i])
						segDirPrev[i] = 0;
					else if (segRows[i - 1] > segRows[i])
						segDirPrev[i] = 1;
					segDir[i] = segDirPrev[i];
				}

				lastHeadCol = segCols[0];
				lastHeadRow = segRows[0];
			}
			else
			if (returnHome && (chainLength == 1) && (segDirX[0] == 0) && (segDirY[0] == 0))
			{

				// Return complete - snap head to the current return location.
				for (int i = 0; i < homeCount; i++)
					if ((startCol == homeCols[i]) && (startRow == homeRows[i]))
						homeIndex = i;
				startCol = homeCols[homeIndex];
				startRow = homeRows[homeIndex];
				occupied[segRows[0]][segCols[0]] = false;
				segCols[0] = startCol;
				segRows[0] = startRow;
				occupied[segRows[0]][segCols[0]] = true;
				segPixelX[0] = segCols[0] * 16;
				segPixelY[0] = segRows[0] * 16;
				returnHome = false;
				pressed[4] = false;
			}

			// Release the return key once the queue is gone.
			if (autoReturn && (chainLength == 1) && (segDirX[0] == 0) && (segDirY[0] == 0))
				pressed[4] = false;
			return;
		}

		// Manual return position switch (head has stopped).
		if (pressed[4] && (chainLength == 1) && (segDirX[0] == 0) && (segDirY[0] == 0) && (!returnHome))
		{
			homeIndex++;
			if (homeIndex >= homeCount)
				homeIndex = 0;
			startCol = homeCols[homeIndex];
			startRow = homeRows[homeIndex];
			occupied[segRows[0]][segCols[0]] = false;
			segCols[0] = startCol;
			segRows[0] = startRow;
			occupied[segRows[0]][segCols[0]] = true;
			segPixelX[0] = startCol * 16;
			segPixelY[0] = startRow * 16;
			pressed[4] = false;
		}
		// Reached only when no move was taken, so a direction key that could not move the chain is
		// dropped and must be pressed again.
		pressed[0] = pressed[1] = pressed[2] = pressed[3] = false;
	}

	/**
	 * Moves a segment along axis 0 (X) or 1 (Y) without crossing more than one tile edge in a
	 * step. A step that would overshoot lands on the edge: an offset of 12 plus 6 stops at 16, and
	 * an offset of 4 minus 6 stops at 0. From an aligned position a negative step goes into the
	 * previous tile, for example 32 - 4 = 28. Results below 0 are clamped to 0.
	 */
	private void moveSegmentPixels(int axis, int segment, int moveSize)
	{
		int pixelCoord, pixelSet;

		if (axis == 0)
		{
			pixelCoord = segPixelX[segment] % 16;
			pixelSet = segPixelX[segment];
		}
		else
		{
			pixelCoord = segPixelY[segment] % 16;
			pixelSet = segPixelY[segment];
		}

		int finalSet;
		if (pixelCoord + moveSize < 0 && pixelCoord > 0)
			finalSet = pixelSet - pixelCoord;
		else if (pixelCoord + moveSize > 16)
			finalSet = pixelSet + (16 - pixelCoord);
		else
			finalSet = pixelSet + moveSize;

		if (finalSet < 0)
			finalSet = 0;

		if (axis == 0)
			segPixelX[segment] = finalSet;
		else
			segPixelY[segment] = finalSet;

		// The chain has moved.
		if (idle)
			idle = false;
	}

	/**
	 * Same edge clipping as moveSegmentPixels, for enemies and without touching idle.
	 */
	private void moveEnemyPixels(int axis, int enemy, int moveSize)
	{
		int pixelCoord, pixelSet;
		if (axis == 0)
		{
			pixelCoord = enemyPixelX[enemy] % 16;
			pixelSet = enemyPixelX[enemy];
		}
		else
		{
			pixelCoord = enemyPixelY[enemy] % 16;
			pixelSet = enemyPixelY[enemy];
		}
		int finalSet;
		if (pixelCoord + moveSize < 0 && pixelCoord > 0)
			finalSet = pixelSet - pixelCoord;
		else if (pixelCoord + moveSize > 16)
			finalSet = pixelSet + (16 - pixelCoord);
		else
			finalSet = pixelSet + moveSize;

		if (finalSet < 0)
			finalSet = 0;

		if (axis == 0)
			enemyPixelX[enemy] = finalSet;
		else
			enemyPixelY[enemy] = finalSet;
	}

	// Returns true when the enemy can keep moving in its direction.
	private boolean canMove(int enemy)
	{
		// On a tile, the enemy may go on only when the next cell, inside the grid, is outside
		// 52..65; in the attack state, type 6 is blocked only by 52. Between tiles it may only
		// continue along its current axis, so a turn is refused until it is aligned again.
		int pixelX = enemyPixelX[enemy] % 16, pixelY = enemyPixelY[enemy] % 16;
		short nextTile = 53;
		if ((pixelX == 0) && (pixelY == 0))
		{
			if (enemyDir[enemy] == 0)
				if (enemyRows[enemy] == 0)
					return false;
				else nextTile = cells[enemyRows[enemy] - 1][enemyCols[enemy]];
			else
			if (enemyDir[enemy] == 1)
				if (enemyRows[enemy] == 9)
					return false;
				else nextTile = cells[enemyRows[enemy] + 1][enemyCols[enemy]];
			else
			if (enemyDir[enemy] == 2)
				if (enemyCols[enemy] == 0)
					return false;
				else nextTile = cells[enemyRows[enemy]][enemyCols[enemy] - 1];
			else
			if (enemyDir[enemy] == 3)
				if (enemyCols[enemy] == 9)
					return false;
				else nextTile = cells[enemyRows[enemy]][enemyCols[enemy] + 1];
			if ((enemyType[enemy] == 6) && (enemyState[enemy] == 5))
			{
				if (nextTile != 52)
					return true;
			}
			else if (((nextTile > 52) && (nextTile < 66)) || (nextTile == 52))
			{}
			else
			return true;
		}
		else
		{
			// Mid-tile on the perpendicular axis falls through to false.
			if ((pixelY != 0) && ((enemyDir[enemy] == 0) || (enemyDir[enemy] == 1)))
				return true;
			if ((pixelX != 0) && ((enemyDir[enemy] == 2) || (enemyDir[enemy] == 3)))
				return true;
		}

		return false;
	}

	/**
	 * Takes the next walking frame from its type's row in the table for its direction, then steps
	 * stepSizes[type] pixels. The index wraps once index+1 exceeds the count: for a count of 2,
	 * the frames come from positions 1, 2, 1, 2 and so on.
	 */
	private void walkEnemy(int enemy)
	{
		if (enemyDir[enemy] == 0)
		{
			enemyFrame[enemy] = upFrames[enemyType[enemy]][1 + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] + 1 > upFrames[enemyType[enemy]][0])
				enemyFrameIndex[enemy] = 0;
			moveEnemyPixels(1, enemy, -stepSizes[enemyType[enemy]]);
		}
		else
		if (enemyDir[enemy] == 1)
		{
			enemyFrame[enemy] = downFrames[enemyType[enemy]][1 + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] + 1 > downFrames[enemyType[enemy]][0])
				enemyFrameIndex[enemy] = 0;
			moveEnemyPixels(1, enemy, stepSizes[enemyType[enemy]]);
		}
		else
		if (enemyDir[enemy] == 2)
		{
			enemyFrame[enemy] = leftFrames[enemyType[enemy]][1 + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] + 1 > leftFrames[enemyType[enemy]][0])
				enemyFrameIndex[enemy] = 0;
			moveEnemyPixels(0, enemy, -stepSizes[enemyType[enemy]]);
		}
		else
		if (enemyDir[enemy] == 3)
		{
			enemyFrame[enemy] = rightFrames[enemyType[enemy]][1 + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] + 1 > rightFrames[enemyType[enemy]][0])
				enemyFrameIndex[enemy] = 0;
			moveEnemyPixels(0, enemy, stepSizes[enemyType[enemy]]);
		}
		updateEnemyCell(enemy);
	}

	/**
	 * Plays one frame of an attack. For each direction d, a table row stores the start position at
	 * 1 + 2d and the frame count at 2 + 2d; for d = 2 these are positions 5 and 6. When the
	 * wind-up ends, the same call falls through into the peak. Type 4 fires on its second peak
	 * frame and finishes after the peak; other types slide 4 pixels per step during the peak, and
	 * updateEnemies ends it.
	 */
	private void animateEnemy(int enemy)
	{
		int animStart = 0;

		// Perform attack wind-up.
		if (enemyPhase[enemy] == 0)
		{
			animStart = windUpFrames[enemyType[enemy]][1 + (enemyDir[enemy] * 2)];
			enemyFrame[enemy] = windUpFrames[enemyType[enemy]][animStart + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] >= windUpFrames[enemyType[enemy]][2 + (enemyDir[enemy] * 2)])
			{
				enemyFrameIndex[enemy] = 0;
				enemyPhase[enemy] = 1;
			}
		}

		if (enemyPhase[enemy] == 1)
		{

			// Launch projectile.
			if ((enemyType[enemy] == 4) && (enemyFrameIndex[enemy] == 1))
				spawnProjectile(enemy);

			// Run attack peak frames.
			animStart = attackFrames[enemyType[enemy]][1 + (enemyDir[enemy] * 2)];
			enemyFrame[enemy] = attackFrames[enemyType[enemy]][animStart + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] >= attackFrames[enemyType[enemy]][2 + (enemyDir[enemy] * 2)])
			{
				enemyFrameIndex[enemy] = 0;
				if (enemyType[enemy] == 4)
				{
					enemyPhase[enemy] = 3;
					enemyTimer[enemy] = 0;
				}
			}

			// Attack momentum.
			if (enemyType[enemy] != 4)
				if (enemyDir[enemy] == 0)
					moveEnemyPixels(1, enemy, -4);
				else if (enemyDir[enemy] == 1)
					moveEnemyPixels(1, enemy, 4);
				else if (enemyDir[enemy] == 2)
					moveEnemyPixels(0, enemy, -4);
				else
				moveEnemyPixels(0, enemy, 4);
		}
		else
		{
			// Run attack wind-down frames.
			animStart = windDownFrames[enemyType[enemy]][1 + (enemyDir[enemy] * 2)];
			enemyFrame[enemy] = windDownFrames[enemyType[enemy]][animStart + enemyFrameIndex[enemy]++];
			if (enemyFrameIndex[enemy] >= windDownFrames[enemyType[enemy]][2 + (enemyDir[enemy] * 2)])
			{
				enemyFrameIndex[enemy] = 0;
				enemyPhase[enemy] = 3;
			}
		}

		updateEnemyCell(enemy);
	}

	/**
	 * Rounds to the tile the enemy is more than halfway into, and clears enemyFresh once that tile
	 * changes.
	 */
	private void updateEnemyCell(int enemy)
	{
		int pixelX = enemyPixelX[enemy] % 16, pixelY = enemyPixelY[enemy] % 16;
		int lastCol = enemyCols[enemy], lastRow = enemyRows[enemy];
		enemyCols[enemy] = enemyPixelX[enemy] / 16 + (pixelX > 8 ? 1 : 0);
		enemyRows[enemy] = enemyPixelY[enemy] / 16 + (pixelY > 8 ? 1 : 0);
		if (((lastCol != enemyCols[enemy]) || (lastRow != enemyRows[enemy])) && enemyFresh[enemy])
			enemyFresh[enemy] = false;
	}

	/**
	 * Types 4, 5 and 6 enter the attack state, starting with the wind-up only when their type has
	 * one and they were not already attacking; other types just start walking. Type 4 walks
	 * instead when facing the grid edge or a cell in 51..65, or while its last shot is still live.
	 */
	private void planEnemyMove(int enemy)
	{

		boolean holdFire = false;
		if ((enemyType[enemy] == 4) || (enemyType[enemy] == 5) || (enemyType[enemy] == 6))
		{
			if ((windUpFrames[enemyType[enemy]][0] != 0) && (enemyState[enemy] != 5))
				enemyPhase[enemy] = 0;
			else enemyPhase[enemy] = 1;
			enemyState[enemy] = 5;
		}
		else
		{
			enemyState[enemy] = 2;
		}

		// Type 4 only attacks facing open space and without a projectile in flight.
		if (enemyType[enemy] == 4)
		{
			short nextTile;
			if ((enemyRows[enemy] == 0) && (enemyDir[enemy] == 0))
				enemyState[enemy] = 2;
			else
			if ((enemyRows[enemy] == 9) && (enemyDir[enemy] == 1))
				enemyState[enemy] = 2;
			else
			if ((enemyCols[enemy] == 0) && (enemyDir[enemy] == 2))
				enemyState[enemy] = 2;
			else
			if ((enemyCols[enemy] == 9) && (enemyDir[enemy] == 3))
				enemyState[enemy] = 2;
			else
			{
				if (enemyDir[enemy] == 0)
					nextTile = cells[enemyRows[enemy] - 1][enemyCols[enemy]];
				else
				if (enemyDir[enemy] == 1)
					nextTile = cells[enemyRows[enemy] + 1][enemyCols[enemy]];
				else
				if (enemyDir[enemy] == 2)
					nextTile = cells[enemyRows[enemy]][enemyCols[enemy] - 1];
				else nextTile = cells[enemyRows[enemy]][enemyCols[enemy] + 1];
				if ((nextTile >= 51) && (nextTile < 66))
					holdFire = true;
				if (hasShotInFlight(enemy))
					holdFire = true;
				if (holdFire)
					enemyState[enemy] = 2;
			}
		}
		enemyFrameIndex[enemy] = 0;
	}

	/**
	 * Moves the enemy to a random spawn point and marks it fresh, so it cannot be moved again
	 * before leaving that tile.
	 */
	private void placeEnemy(int enemy)
	{
		int spawnIndex = nextRandom(spawnPointCount);
		enemyCols[enemy] = spawnCols[spawnIndex];
		enemyRows[enemy] = spawnRows[spawnIndex];
		enemyPixelX[enemy] = enemyCols[enemy] * 16;
		enemyPixelY[enemy] = enemyRows[enemy] * 16;
		enemyHasTarget[enemy] = false;
		enemyFresh[enemy] = true;
	}

	/**
	 * Looks up to two tiles up, then down, left and right for a chain-occupied tile, stopping at
	 * cells 52..65. On a hit it records the target, faces it and sets a timer of 3..10. With a 2
	 * in 5 chance it attacks (planEnemyMove), and otherwise it walks. Half the time the search
	 * then stops; otherwise later directions may override the choice.
	 */
	private void findTarget(int enemy)
	{
		short nextTile;

		// Check upward direction.
		for (int i = enemyRows[enemy] - 1; i >= enemyRows[enemy] - 2; i--)
		{
			if (i >= 0)
			{
				if (i > 9)
					break;
			}
			else break;
			nextTile = cells[i][enemyCols[enemy]];
			if ((((nextTile > 52) && (nextTile < 66)) || (nextTile == 52)))
				break;
			if (occupied[i][enemyCols[enemy]])
			{
				enemyHasTarget[enemy] = true;
				enemyTargetCol[enemy] = enemyCols[enemy];
				enemyTargetRow[enemy] = i;
				enemyTimer[enemy] = 3 + nextRandom(8);
				enemyDir[enemy] = 0;
				if (nextRandom(5) <= 1)
					planEnemyMove(enemy);
				else
				enemyState[enemy] = 2;
				if (nextRandom(2) != 0)
					return;
				break;
			}
		}

		// Check downward direction.
		for (int i = enemyRows[enemy] + 1; i <= enemyRows[enemy] + 2; i++)
		{
			if (i < 0)
				break;
			else if (i > 9)
				break;
			else
			{
				nextTile = cells[i][enemyCols[enemy]];
				if (((nextTile > 52) && (nextTile < 66)) || (nextTile == 52))
					break;
			}
			if (occupied[i][enemyCols[enemy]])
			{
				enemyHasTarget[enemy] = true;
				enemyTargetCol[enemy] = enemyCols[enemy];
				enemyTargetRow[enemy] = i;
				enemyTimer[enemy] = 3 + nextRandom(8);
				enemyDir[enemy] = 1;
				if (nextRandom(5) <= 1)
					planEnemyMove(enemy);
				else
				enemyState[enemy] = 2;
				if (nextRandom(2) != 0)
					return;
				break;
			}
		}

		// Check leftward direction.
		for (int i = enemyCols[enemy] - 1; i >= enemyCols[enemy] - 2; i--)
		{
			if (i < 0)
				break;
			else if (i > 9)
				break;
			else
			{
				nextTile = cells[enemyRows[enemy]][i];
				if (((nextTile > 52) && (nextTile < 66)) || (nextTile == 52))
					break;
			}
			if (occupied[enemyRows[enemy]][i])
			{
				enemyHasTarget[enemy] = true;
				enemyTargetCol[enemy] = i;
				enemyTargetRow[enemy] = enemyRows[enemy];
				enemyTimer[enemy] = 3 + nextRandom(8);
				enemyDir[enemy] = 2;
				if (nextRandom(5) <= 1)
					planEnemyMove(enemy);
				else
				enemyState[enemy] = 2;
				if (nextRandom(2) != 0)
					return;
				break;
			}
		}

		// Check rightward direction.
		for (int i = enemyCols[enemy] + 1; i <= enemyCols[enemy] + 2; i++)
		{
			if (i < 0)
				break;
			else if (i > 9)
				return;
			else
			{
				nextTile = cells[enemyRows[enemy]][i];
				if (((nextTile > 52) && (nextTile < 66)))
					break;
				if (nextTile == 52)
					return;
			}
			if (occupied[enemyRows[enemy]][i])
			{
				enemyHasTarget[enemy] = true;
				enemyTargetCol[enemy] = i;
				enemyTargetRow[enemy] = enemyRows[enemy];
				enemyTimer[enemy] = 3 + nextRandom(8);
				enemyDir[enemy] = 3;
				if (nextRandom(5) <= 1)
					planEnemyMove(enemy);
				else
				enemyState[enemy] = 2;
				return;
			}
		}
	}

	// Whether the enemy has a projectile in flight.
	private boolean hasShotInFlight(int enemy)
	{
		// Any non-zero state counts, including the two impact frames, so an enemy cannot fire
		// until its last shot's slot is freed.
		for (int i = 0; i < 7; i++)
			if ((projectileState[i] != 0) && (projectileOwner[i] == enemy))
				return true;
		return false;
	}

	/**
	 * Uses the first free slot; with none free, nothing is fired. The shot starts on the tile the
	 * enemy faces, pulled back 4 pixels, so its first 4-pixel move lands exactly on the tile edge:
	 * firing up from row 5 starts at y = 68 and moves to 64.
	 */
	private void spawnProjectile(int enemy)
	{

		// Anti-spam.
		if (hasShotInFlight(enemy))
			return;

		for (int i = 0; i < 7; i++)
		{
			if (projectileState[i] == 0)
			{
				projectileState[i] = 1;
				projectileOwner[i] = enemy;
				projectileDir[i] = enemyDir[enemy];
				projectileLife[i] = 5;
				if (projectileDir[i] == 0)
				{
					projectileCols[i] = enemyCols[enemy];
					projectileRows[i] = enemyRows[enemy] - 1;
				}
				else
				if (projectileDir[i] == 1)
				{
					projectileCols[i] = enemyCols[enemy];
					projectileRows[i] = enemyRows[enemy] + 1;
				}
				else
				if (projectileDir[i] == 2)
				{
					projectileCols[i] = enemyCols[enemy] - 1;
					projectileRows[i] = enemyRows[enemy];
				}
				else
				{
					projectileCols[i] = enemyCols[enemy] + 1;
					projectileRows[i] = enemyRows[enemy];
				}
				projectilePixelX[i] = projectileCols[i] * 16;
				projectilePixelY[i] = projectileRows[i] * 16;
				if (projectileDir[i] == 0)
					projectilePixelY[i] += 4;
				else if (projectileDir[i] == 1)
					projectilePixelY[i] -= 4;
				else if (projectileDir[i] == 2)
					projectilePixelX[i] += 4;
				else if (projectileDir[i] == 3)
					projectilePixelX[i] -= 4;
				projectileCount++;
				break;
			}
		}
	}

	/**
	 * Runs every gameplay step. Each live shot alternates its frame and moves 4 pixels. At each
	 * tile edge it spends one life and checks the cell ahead: the grid edge, a cell in 52..65 or
	 * running out of life starts the impact. Impact states 3 and 4 last one step each before the
	 * slot is freed.
	 */
	private void updateProjectiles()
	{

		if (projectileCount == 0)
			return;

		for (int i = 0; i < 7; i++)
		{
			if (((projectileState[i] == 1) || (projectileState[i] == 2)) && (projectileLife[i] > 0))
			{

				// Alternate animation frame.
				if (projectileState[i] == 1)
					projectileState[i] = 2;
				else projectileState[i] = 1;

				if (projectileDir[i] == 0)
					projectilePixelY[i] -= 4;
				else
				if (projectileDir[i] == 1)
					projectilePixelY[i] += 4;
				else
				if (projectileDir[i] == 2)
					projectilePixelX[i] -= 4;
				else
				if (projectileDir[i] == 3)
					projectilePixelX[i] += 4;
				int pixelX = projectilePixelX[i] % 16, pixelY = projectilePixelY[i] % 16;
				projectileCols[i] = projectilePixelX[i] / 16 + (pixelX > 8 ? 1 : 0);
				projectileRows[i] = projectilePixelY[i] / 16 + (pixelY > 8 ? 1 : 0);

				if (((projectilePixelX[i] % 16 == 0) && (projectilePixelY[i] % 16 == 0)))
				{
					short nextTile = 53;
					projectileLife[i]--;
					if ((projectileDir[i] == 0) && (projectileRows[i] == 0))
						nextTile = 53;
					else
					if ((projectileDir[i] == 1) && (projectileRows[i] == 9))
						nextTile = 53;
					else
					if ((projectileDir[i] == 2) && (projectileCols[i] == 0))
						nextTile = 53;
					else
					if ((projectileDir[i] == 3) && (projectileCols[i] == 9))
						nextTile = 53;
					else
					if (projectileDir[i] == 0)
						nextTile = cells[projectileRows[i] - 1][projectileCols[i]];
					else if (projectileDir[i] == 1)
						nextTile = cells[projectileRows[i] + 1][projectileCols[i]];
					else if (projectileDir[i] == 2)
						nextTile = cells[projectileRows[i]][projectileCols[i] - 1];
					else
					nextTile = cells[projectileRows[i]][projectileCols[i] + 1];
					if (((nextTile > 51) && (nextTile < 66)) || (projectileLife[i] == 0))
					{
						projectileState[i] = 3;
						projectileLife[i] = 0;
					}
				}
			}
			else if (projectileState[i] == 3)
				projectileState[i] = 4;
			else if (projectileState[i] == 4)
			{
				projectileState[i] = 0;
				projectileCount--;
			}

		}
	}

	/**
	 * Runs once every three gameplay steps and advances each enemy slot by its state, then counts
	 * pickup lifetimes down.
	 */
	private void updateEnemies()
	{

		for (int i = 0; i < 7; i++)
		{

			// After the respawn delay, the enemy reappears idle at a random spawn point, marked
			// fresh.
			if (enemyState[i] == 6)
			{
				// Respawn enemy.
				if (enemyTimer[i] > 0)
					enemyTimer[i]--;
				else
				{
					int spawnIndex = nextRandom(spawnPointCount);
					enemyCols[i] = spawnCols[spawnIndex];
					enemyRows[i] = spawnRows[spawnIndex];
					enemyPixelX[i] = enemyCols[i] * 16;
					enemyPixelY[i] = enemyRows[i] * 16;
					enemyState[i] = 1;
					enemyFrame[i] = idleFrames[enemyType[i]][1];
					enemyFrameIndex[i] = 1;
					enemyDir[i] = 1;
					enemyTimer[i] = 0;
					enemyHasTarget[i] = false;
					enemyTargetCol[i] = 0;
					enemyTargetRow[i] = 0;
					enemyFresh[i] = true;
					enemyCount++;
				}
			}
			else if (enemyState[i] == 3)
			{
				// Frozen state.
				if (enemyTimer[i] > 0)
					enemyTimer[i]--;
				else
				{
					// The freeze ends by restoring the state and timer saved when it began.
					enemyState[i] = enemyPrevState[i];
					enemyTimer[i] = enemySavedTimer[i];
				}
			}
			else if (enemyState[i] == 4)
			{
				// Destroy enemy.
				if ((enemyFrame[i] == 15) || (enemyFrame[i] == 4))
				{
					enemyFrame[i] = 13;
				}
				else if (enemyFrame[i] == 13)
				{
					enemyFrame[i] = 14;
				}
				else
				{
					enemyState[i] = 6;
					enemyCount--;
					enemyTimer[i] = (5 + nextRandom(4)) * 1000;
					enemyTimer[i] /= 62;
				}
			}
			else if (enemyState[i] == 5)
			{
				// In an attack, a timer of 0 means the attack is ending: after phase 3 the enemy
				// stands idle, using the idleFrames entry for its direction, and otherwise the
				// remaining frames play.
				if (enemyTimer[i] == 0)
				{
					if (enemyPhase[i] == 3)
					{
						// Return to normal state.
						enemyState[i] = 1;
						enemyFrameIndex[i] = 0;
						enemyFrame[i] = idleFrames[enemyType[i]][enemyDir[i]];
					}
					else
					{
						// Animate wind-up / peak / wind-down phases.
						animateEnemy(i);
					}
				}
				else if (canMove(i))
				{
					animateEnemy(i);
					// During the peak of a moving attack (not type 4), each tile reached uses one
					// unit of the timer and may retarget. A search that ends in walking instead
					// turns back into an attack with a timer of 0, which starts the wind-down in
					// this same step.
					if ((enemyPixelX[i] % 16 == 0) && (enemyPixelY[i] % 16 == 0) && (enemyPhase[i] == 1) && (enemyType[i] != 4))
					{
						// Count down at each tile.
						enemyTimer[i]--;

						// Forget target once reached.
						if (enemyHasTarget[i] && (enemyTargetRow[i] == enemyRows[i]) && (enemyTargetCol[i] == enemyCols[i]))
							enemyHasTarget[i] = false;

						// Look for the chain nearby.
						if ((nextRandom(2) == 0) && (!enemyHasTarget[i]) && (enemyType[i] != 3) && (enemyType[i] != 4))
						{
							byte savedDir = enemyDir[i];
							findTarget(i);
							if (enemyState[i] == 2)
							{
								// Stay in the attack state and keep the direction.
								enemyState[i] = 5;
								enemyTimer[i] = 0;
								enemyDir[i] = savedDir;
							}
						}
						if (enemyTimer[i] == 0)
						{
							if (windDownFrames[enemyType[i]][0] != 0)
							{
								// Start wind-down.
								enemyPhase[i] = 2;
								enemyFrameIndex[i] = 0;
							}
							else enemyPhase[i] = 3;
						}
					}
				}
				else
					// Cannot move on: end the attack at the tile.
					if ((enemyPixelX[i] % 16 == 0) && (enemyPixelY[i] % 16 == 0))
					{
					if (windDownFrames[enemyType[i]][0] != 0)
					{
						enemyPhase[i] = 2;
						enemyFrameIndex[i] = 0;
					}
					else enemyPhase[i] = 3;
					enemyTimer[i] = 0;
				}
			}
			else if ((enemyState[i] == 1) || (enemyState[i] == 2))
			{
				// Timer expired: 1 time in 7 the enemy takes any direction; otherwise it turns
				// across its axis to a random side, taking the opposite side when canMove refuses.
				// The new timer is 2 + 0..8 + 0..2, so 2..12.
				if (enemyTimer[i] == 0)
				{
					// Choose new direction and delay.
					short nextTile = 0;
					if (nextRandom(7) == 0)
						enemyDir[i] = (byte) nextRandom(4);
					else if ((enemyDir[i] == 0) || (enemyDir[i] == 1))
					{
						enemyDir[i] = (byte) (2 + nextRandom(2));
						if (!canMove(i))
							if (enemyDir[i] == 2)
								enemyDir[i] = 3;
							else
								enemyDir[i] = 2;
					}
					else
					{
						enemyDir[i] = (byte) nextRandom(2);
						if (!canMove(i))
							if (enemyDir[i] == 0)
								enemyDir[i] = 1;
							else
								enemyDir[i] = 0;
					}
					enemyTimer[i] = 2 + nextRandom(9) + nextRandom(3);
					enemyFrameIndex[i] = 0;

					// Choose behavior for next delay.
					int randomValue = nextRandom(30);
					if (enemyType[i] == 6)
						nextTile = cells[enemyRows[i]][enemyCols[i]];
					if ((nextTile > 52) && (nextTile < 151))
						randomValue = 26;
					if (randomValue < 27)
					{
						// Half the time, an enemy with no target that is not type 3 or 4 searches
						// for the chain. Otherwise it attacks 1 time in 4, a type 6 on an object
						// tile always attacks, and the rest walk.
						if ((nextRandom(2) == 0) && (!enemyHasTarget[i]) && (enemyType[i] != 3) && (enemyType[i] != 4))
						{
							findTarget(i);
						}
						else
						{
							// Random chance to attack; type 6 always attacks on an object tile.
							if (nextRandom(4) == 0)
								planEnemyMove(i);
							else
							{
								short currentTile = 0;
								if (enemyType[i] == 6)
									currentTile = cells[enemyRows[i]][enemyCols[i]];
								if ((currentTile > 52) && (currentTile < 151))
									planEnemyMove(i);
								else
								enemyState[i] = 2;
							}
						}
					}
					else
					{
						// Stand idle for a while.
						enemyState[i] = 1;
						enemyFrame[i] = idleFrames[enemyType[i]][enemyDir[i]];
						// Idling stretches the timer by 80/62: 10 becomes 12.
						enemyTimer[i] *= 80;
						enemyTimer[i] /= 62;
					}
					// Forget any previous target.
					if (enemyHasTarget[i])
						enemyHasTarget[i] = false;
				}
				else if (enemyState[i] != 1)
				{

					if (canMove(i))
					{
						if (enemyState[i] == 2)
						{
							// Walk.
							walkEnemy(i);
						}
						// At each tile it uses one timer unit, forgets a reached target and may
						// search. Then, with half chance and no target, a non-fresh enemy standing
						// on a spawn point with time left jumps to a random spawn point; otherwise
						// it turns across its axis 1 time in 4.
						if (((enemyPixelX[i] % 16 == 0) && (enemyPixelY[i] % 16 == 0)))
						{
							enemyTimer[i]--;
							if (enemyHasTarget[i] && (enemyTargetRow[i] == enemyRows[i]) && (enemyTargetCol[i] == enemyCols[i]))
								enemyHasTarget[i] = false;
							if ((nextRandom(2) == 0) && (!enemyHasTarget[i]) && (enemyType[i] != 3) && (enemyType[i] != 4))
							{
								findTarget(i);
							}
							if (nextRandom(2) == 0 && (!enemyHasTarget[i]))
							{
								if ((enemyTimer[i] != 0) && (cells[enemyRows[i]][enemyCols[i]] == 51))
									if (!enemyFresh[i])
									{
										placeEnemy(i);
									}
							}
							else if ((nextRandom(4) == 0 && (!enemyHasTarget[i])))
							{
								if ((enemyDir[i] == 0) || (enemyDir[i] == 1))
								{
									enemyDir[i] = (byte) (2 + nextRandom(2));
									if (!canMove(i))
										if (enemyDir[i] == 2)
											enemyDir[i] = 3;
										else
											enemyDir[i] = 2;
								}
								else
								{
									enemyDir[i] = (byte) nextRandom(2);
									if (!canMove(i))
										if (enemyDir[i] == 0)
											enemyDir[i] = 1;
										else
											enemyDir[i] = 0;
								}
							}
						}
					}
					else
						// Cannot move on: stop or turn at the tile.
						if (((enemyPixelX[i] % 16 == 0) && (enemyPixelY[i] % 16 == 0)))
						{
						if (nextRandom(2) == 0)
							enemyTimer[i] = 0;
						else
						{
							// Choose a new direction.
							if ((enemyDir[i] == 0) || (enemyDir[i] == 1))
							{
								enemyDir[i] = (byte) (2 + nextRandom(2));
								if (!canMove(i))
									if (enemyDir[i] == 2)
										enemyDir[i] = 3;
									else
										enemyDir[i] = 2;
							}
							else
							{
								enemyDir[i] = (byte) nextRandom(2);
								if (!canMove(i))
									if (enemyDir[i] == 0)
										enemyDir[i] = 1;
									else
										enemyDir[i] = 0;
							}
							if (enemyHasTarget[i])
								enemyHasTarget[i] = false;
						}
					}
				}
				else
				{
					enemyTimer[i]--;
					// Update animation frame.
					if (enemyType[i] == 3)
					{
						enemyFrame[i] = downFrames[enemyType[i]][1 + enemyFrameIndex[i]++];
						if (enemyFrameIndex[i] + 1 > downFrames[enemyType[i]][0])
							enemyFrameIndex[i] = 0;
					}
				}
			}
		}

		// Update pickup timers.
		for (int i = 0; i < 5; i++)
		{
			if (pickupActive[i])
			{
				if (--pickupTimers[i] <= 0)
				{
					pickupActive[i] = false;
					pickupCount--;
				}
			}
		}
	}

	/**
	 * Gated so that it acts once in 49 calls; then, unless all five slots are full, it spawns with
	 * a chance of 1 in 5 + (4 - stage/10), which is 1 in 9 below stage 10 and 1 in 6 at stage 30.
	 * It places one or two pickups, each on a random empty, unoccupied tile found within 10 tries.
	 * A failed search or a tile already holding an active pickup ends the attempt.
	 */
	private void spawnPickups()
	{

		int pickupCol = 0, pickupRow = 0;
		boolean openSpace = false;
		int spawnCount;

		spawnCount = 1 + nextRandom(2);
		if (idleTicks < 48)
		{
			idleTicks++;
			return;
		}
		idleTicks = 0;
		if (pickupCount == 5)
			return;
		if (nextRandom(5 + (4 - stage / 10)) == 0)
		{
			for (int j = 0; j < spawnCount; j++)
			{
				openSpace = false;

				// Find empty tile.
				for (int i = 0; i < 10; i++)
				{
					pickupCol = nextRandom(10);
					pickupRow = nextRandom(10);
					if ((cells[pickupRow][pickupCol] == 0) && (!occupied[pickupRow][pickupCol]))
					{
						openSpace = true;
						break;
					}
				}

				// If tile maps to currently active pickup, give up.
				if (openSpace)
					for (int i = 0; i < 5; i++)
					{
						if ((pickupActive[i]) && (pickupCol == pickupCols[i]) && (pickupRow == pickupRows[i]))
							openSpace = false;
					}
				if (!openSpace)
					return;

				// Use empty tile to place pickup.
				for (int i = 0; i < 5; i++)
				{
					if (!pickupActive[i])
					{
						pickupActive[i] = true;
						// Rare types 5..9 come 1 in 7 on stages below 10, rising to 1 in 4 at
						// stage 30. With fewer than three home tiles, a third of them are rerolled
						// among 5..7.
						if (nextRandom(7 - (stage / 10)) == 0)
						{
							pickupType[i] = (byte) (5 + nextRandom(5));
							if (homeCount < 3)
								if (nextRandom(3) == 0)
									pickupType[i] = (byte) (5 + nextRandom(3));
						}
						else pickupType[i] = (byte) nextRandom(5);
						pickupCols[i] = pickupCol;
						pickupRows[i] = pickupRow;
						// Lifetime of (4500 + 0..3 * 1000) / 62, so 72..120 enemy steps.
						pickupTimers[i] = (45 * 100 + (nextRandom(4) * 1000)) / 62;
						pickupCount++;
						break;
					}
				}
				if (pickupCount == 5)
					return;
			}
		}
	}

	/**
	 * Acts only while the head is live. A shot in flight or an active enemy (state 1, 2 or 5) on
	 * an occupied tile blows up the whole chain, while a frozen enemy there is destroyed. Exits
	 * are deadly when the number of covered switches is even, zero included. With an odd count,
	 * the exit under the head is consumed for 5 points per segment, 30 for a 6-segment chain.
	 * Finally, any active pickup on an occupied tile is collected.
	 */
	private void checkCollisions()
	{
		// Check enemies and projectiles against the chain.
		for (int i = 0; i < 7; i++)
		{
			if (segState[0] == 2)
			{
				if ((projectileState[i] > 0) && (projectileState[i] < 3) && occupied[projectileRows[i]][projectileCols[i]])
				{
					for (int j = 0; j < chainLength; j++)
					{
						segState[j] = 4;
						segFrame[j] = 4;
					}
					break;
				}
				if ((enemyState[i] != 1) && (enemyState[i] != 2) && (enemyState[i] != 5))
				{
					// Frozen enemies are destroyed by the chain.
					if ((enemyState[i] == 3) && occupied[enemyRows[i]][enemyCols[i]])
					{
						enemyFrame[i] = 15;
						enemyState[i] = 4;
					}
				}
				else if (occupied[enemyRows[i]][enemyCols[i]])
				{
					for (int j = 0; j < chainLength; j++)
					{
						segState[j] = 4;
						segFrame[j] = 4;
					}
					break;
				}
			}
		}
		if (segState[0] != 2)
			return;

		// Count covered switches.
		int coveredSwitches = 0;
		// Starts open, so a stage whose switches are all uncovered has deadly exits.
		exitOpen = true;
		for (int i = 0; i < switchCount; i++)
			if (occupied[switchRows[i]][switchCols[i]])
				coveredSwitches++;
		if (coveredSwitches % 2 == 1)
			exitOpen = false;

		// Exit under the head.
		if ((cells[segRows[0]][segCols[0]] == 152) || (cells[segRows[0]][segCols[0]] == 158))
		{
			if (exitOpen)
			{
				for (int i = 0; i < chainLength; i++)
				{
					segState[i] = 4;
					segFrame[i] = 4;
				}
				return;
			}
			cells[segRows[0]][segCols[0]] = 0;
			exitCount--;
			score += chainLength * 5;
		}

		// Collect pickups.
		for (int i = 0; i < 5; i++)
		{
			if (pickupActive[i] && occupied[pickupRows[i]][pickupCols[i]])
			{
				switch (pickupType[i])
				{
					case 0:
						score += 10;
						break;
					case 1:
						score += 20;
						break;
					case 2:
						score += 30;
						break;
					case 3:
						score += 40;
						break;
					case 4:
						score += 50;
						break;
					case 5:
						if (lives < 9)
							lives++;
						break;
					case 6:
						// Freeze enemies.
						for (int j = 0; j < 7; j++)
						{
							// Freezes each enemy that is present and not being destroyed or
							// respawning. An enemy already frozen keeps the state saved before,
							// but gets a new 80..129-step timer.
							if ((enemyState[j] != 0) && (enemyState[j] != 4) && (enemyState[j] != 6))
							{
								if (enemyState[j] != 3)
								{
									enemyPrevState[j] = enemyState[j];
									enemySavedTimer[j] = enemyTimer[j];
								}
								enemyState[j] = 3;
								enemyTimer[j] = (5 + nextRandom(4)) * 1000;
								enemyTimer[j] /= 62;
							}
						}
						break;
					case 7:
						// Destroy enemies.
						for (int j = 0; j < 7; j++)
						{
							if ((enemyState[j] != 0) && (enemyState[j] != 4) && (enemyState[j] != 6))
							{
								// Frozen enemies start destruction at frame 15 and others at frame
								// 4; both then pass through 13 and 14.
								if (enemyState[j] == 3)
									enemyFrame[j] = 15;
								else enemyFrame[j] = 4;
								enemyState[j] = 4;
							}
						}
						break;
					case 8:
						// Synchronize on this instance.
						synchronized (this)
						{
							timeRemaining += 30;
							if (timeRemaining > 99)
								timeRemaining = 99;
						}
						break;
					case 9:
						// Takes effect as 6-pixel steps once the head next sits on a tile; a new
						// head or stage clears it.
						fastMode = true;
						break;
					default:
						break;
				}
				pickupActive[i] = false;
				pickupCount--;
			}
		}
	}

	/**
	 * The chain moves each step, enemies every third step and shots each step, so collision tests
	 * later in the step see all of them moved.
	 */
	private void updateGameplay()
	{
		updatePlayer();
		if (tickCounter == 3)
		{
			updateEnemies();
			tickCounter = 0;
		}
		updateProjectiles();
		tickCounter++;
	}

	/**
	 * Frozen enemies hold one frame while the timer is at least 48; during the last two steps they
	 * show two other frames (0x0f, then 0x0d at 0), and in between a frame chosen at random among
	 * three on each paint. Destroyed enemies show frame 4 from cellImage and other frames from
	 * spriteImage. Live types 2..6 each use their own sheet, and types 0 and 1 draw nothing.
	 */
	private void drawEnemy(Graphics g, byte type, int frame, int enemy)
	{
		// Frozen enemy.
		if (enemyState[enemy] == 3)
		{

			if (enemyTimer[enemy] >= 48)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.spriteImage, offsetX + enemyPixelX[enemy] - Resources.spriteOffsetX[0x05], offsetY + enemyPixelY[enemy] - Resources.spriteOffsetY[0x05], Graphics.LEFT | Graphics.TOP);
			}
			else if ((enemyTimer[enemy] >= 0) && (enemyTimer[enemy] < 2))
			{
				int image = 0x0f;
				if (enemyTimer[enemy] == 0)
					image = 0x0d;
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.spriteImage, offsetX + enemyPixelX[enemy] - Resources.spriteOffsetX[image], offsetY + enemyPixelY[enemy] - Resources.spriteOffsetY[image], Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				int image = nextRandom(3);
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.spriteImage, offsetX + enemyPixelX[enemy] - Resources.spriteOffsetX[0x05 + image], offsetY + enemyPixelY[enemy] - Resources.spriteOffsetY[0x05 + image], Graphics.LEFT | Graphics.TOP);
			}
		}
		else if (enemyState[enemy] == 4)
		{

			// Destroyed enemy.
			if (frame == 0x04)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.cellImage, offsetX + enemyPixelX[enemy] - Resources.cellOffsetX[frame], offsetY + enemyPixelY[enemy] - Resources.cellOffsetY[frame], Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.spriteImage, offsetX + enemyPixelX[enemy] - Resources.spriteOffsetX[frame], offsetY + enemyPixelY[enemy] - Resources.spriteOffsetY[frame], Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{
			if (type == 2)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.shooterImage, offsetX + enemyPixelX[enemy] - Resources.shooterOffsetX[frame], offsetY + enemyPixelY[enemy] - Resources.shooterOffsetY[frame], Graphics.LEFT | Graphics.TOP);
			}
			else if (type == 3)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.cellImage, offsetX + enemyPixelX[enemy] - Resources.cellOffsetX[frame + 5], offsetY + enemyPixelY[enemy] - Resources.cellOffsetY[frame + 5], Graphics.LEFT | Graphics.TOP);
			}
			else if (type == 4)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.projectileImage, offsetX + enemyPixelX[enemy] - Resources.projectileOffsetX[frame], offsetY + enemyPixelY[enemy] - Resources.projectileOffsetY[frame], Graphics.LEFT | Graphics.TOP);
			}
			else if (type == 5)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.blastImage, offsetX + enemyPixelX[enemy] - Resources.blastOffsetX[frame], offsetY + enemyPixelY[enemy] - Resources.blastOffsetY[frame], Graphics.LEFT | Graphics.TOP);
			}
			else if (type == 6)
			{
				g.setClip(offsetX + enemyPixelX[enemy], offsetY + enemyPixelY[enemy], 16, 16);
				g.drawImage(Resources.burstImage, offsetX + enemyPixelX[enemy] - Resources.burstOffsetX[frame], offsetY + enemyPixelY[enemy] - Resources.burstOffsetY[frame], Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Flying shots alternate two small frames inset by 2 or 3 pixels, and both impact states share
	 * one frame; each is clipped to its size from Resources.
	 */
	private void drawProjectiles(Graphics g)
	{
		if (projectileCount == 0)
			return;

		for (int i = 0; i < 7; i++)
		{
			if (projectileState[i] == 0)
			{}
			else if (projectileState[i] == 1)
			{
				g.setClip(offsetX + projectilePixelX[i] + 2, offsetY + projectilePixelY[i] + 2, Resources.hitWidth[0], Resources.hitHeight[0]);
				g.drawImage(Resources.projectileImage, offsetX + projectilePixelX[i] + 2 - Resources.hitOffsetX[0], offsetY + projectilePixelY[i] + 2 - Resources.hitOffsetY[0], Graphics.LEFT | Graphics.TOP);
			}
			else if (projectileState[i] == 2)
			{
				g.setClip(offsetX + projectilePixelX[i] + 3, offsetY + projectilePixelY[i] + 3, Resources.hitWidth[1], Resources.hitHeight[1]);
				g.drawImage(Resources.projectileImage, offsetX + projectilePixelX[i] + 3 - Resources.hitOffsetX[1], offsetY + projectilePixelY[i] + 3 - Resources.hitOffsetY[1], Graphics.LEFT | Graphics.TOP);
			}
			else if (projectileState[i] >= 3)
			{
				g.setClip(offsetX + projectilePixelX[i] + 3, offsetY + projectilePixelY[i] + 3, Resources.hitWidth[2], Resources.hitHeight[2]);
				g.drawImage(Resources.projectileImage, offsetX + projectilePixelX[i] + 3 - Resources.hitOffsetX[2], offsetY + projectilePixelY[i] + 3 - Resources.hitOffsetY[2], Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws the moving parts on top of the backdrop: exits, the open-exit overlay, bubbles,
	 * pickups, the chain, enemies, shots and the HUD with time, score and lives. Exit frames are
	 * picked at random on each paint while play runs and fixed while paused or during messages.
	 */
	private void drawLevel(Graphics g)
	{
		int frame;

		// Draw exits.
		for (int i = 0; i < 10; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				if (cells[i][j] == 152)
				{
					if (!paused && !messageActive)
					{
						g.setClip(offsetX + j * 16, offsetY + i * 16, 16, 16);
						frame = nextRandom(2);
						g.drawImage(Resources.cellImage, offsetX + j * 16 - Resources.cellOffsetX[frame], offsetY + i * 16 - Resources.cellOffsetY[frame], Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						g.setClip(offsetX + j * 16, offsetY + i * 16, 16, 16);
						g.drawImage(Resources.cellImage, offsetX + j * 16 - Resources.cellOffsetX[0], offsetY + i * 16 - Resources.cellOffsetY[0], Graphics.LEFT | Graphics.TOP);
					}
				}
				else if (cells[i][j] == 158)
				{
					if (!paused && !messageActive)
					{
						g.setClip(offsetX + j * 16, offsetY + i * 16, 16, 16);
						frame = nextRandom(2) + 2;
						g.drawImage(Resources.cellImage, offsetX + j * 16 - Resources.cellOffsetX[frame], offsetY + i * 16 - Resources.cellOffsetY[frame], Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						g.setClip(offsetX + j * 16, offsetY + i * 16, 16, 16);
						g.drawImage(Resources.cellImage, offsetX + j * 16 - Resources.cellOffsetX[2], offsetY + i * 16 - Resources.cellOffsetY[2], Graphics.LEFT | Graphics.TOP);
					}
				}

				// Mark exits while they destroy the chain.
				if (exitOpen && ((cells[i][j] == 152) || (cells[i][j] == 158)))
				{
					if (!paused && !messageActive)
					{
						g.setClip(offsetX + j * 16, offsetY + i * 16, 16, 16);
						frame = 7 + nextRandom(3);
						g.drawImage(Resources.cellImage, offsetX + j * 16 - Resources.cellOffsetX[frame], offsetY + i * 16 - Resources.cellOffsetY[frame], Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						g.setClip(offsetX + j * 16, offsetY + i * 16, 16, 16);
						g.drawImage(Resources.cellImage, offsetX + j * 16 - Resources.cellOffsetX[7], offsetY + i * 16 - Resources.cellOffsetY[7], Graphics.LEFT | Graphics.TOP);
					}
				}

				// Draw bubble animation frames.
				if (bubbles[i][j] >= 0)
				{
					g.setClip(3 + offsetX + j * 16, 3 + offsetY + i * 16, Resources.bubbleWidth[bubbleFrames[bubbles[i][j]]], Resources.bubbleHeight[bubbleFrames[bubbles[i][j]]]);
					g.drawImage(Resources.bubbleImage, 3 + offsetX + j * 16 - Resources.bubbleOffsetX[bubbleFrames[bubbles[i][j]]], 3 + offsetY + i * 16 - Resources.bubbleOffsetY[bubbleFrames[bubbles[i][j]]], Graphics.LEFT | Graphics.TOP);

					// Advance the bubble once per drawn frame.
					if (!paused && !messageActive)
					{
						// Bubbles advance once per painted frame while play runs, through values
						// 0..10, and then clear to -1.
						bubbles[i][j]++;
						if (bubbles[i][j] == 11)
							bubbles[i][j] = -1;
					}
				}
			}
		}

		// Draw pickups.
		for (int i = 0; i < 5; i++)
		{
			if (pickupActive[i])
			{

				// Rare pickups use a sprite offset.
				int typeOffset = pickupType[i] > 4 ? 3 : 0;

				g.setClip(offsetX + pickupCols[i] * 16, offsetY + pickupRows[i] * 16, 16, 16);
				g.drawImage(Resources.spriteImage, offsetX + pickupCols[i] * 16 - Resources.spriteOffsetX[pickupType[i] + typeOffset], offsetY + pickupRows[i] * 16 - Resources.spriteOffsetY[pickupType[i] + typeOffset], Graphics.LEFT | Graphics.TOP);
			}
		}

		// Draw chain.
		int timerTicks;
		synchronized (this)
		{
			timerTicks = stageTimerTask.tickCount;
		}
		// While the chain has not moved since the stage began, it is drawn only on even timer
		// ticks, so it blinks at the 100 ms tick rate.
		if (((timerTicks % 2 == 0) && idle) || !idle)
		{
			// Draw queue followed by head.
			for (int i = 29; i >= 0; i--)
			{
				if (segState[i] == 0)
					continue;
				if (segState[i] == 2)
				{
					int spriteOffset = 0;
					// Odd segments use sprite frames 3 further on, so neighbouring segments
					// alternate in look.
					if (i % 2 == 1)
						spriteOffset = 3;
					g.setClip(offsetX + segPixelX[i], offsetY + segPixelY[i], 16, 16);
					g.drawImage(Resources.playerImage, offsetX + segPixelX[i] - Resources.playerOffsetX[segFrame[i] + spriteOffset], offsetY + segPixelY[i] - Resources.playerOffsetY[segFrame[i] + spriteOffset], Graphics.LEFT | Graphics.TOP);
				}
				else if ((segState[i] == 4) && (segFrame[i] >= 13))
				{
					g.setClip(offsetX + segPixelX[i], offsetY + segPixelY[i], 16, 16);
					g.drawImage(Resources.spriteImage, offsetX + segPixelX[i] - Resources.spriteOffsetX[segFrame[i]], offsetY + segPixelY[i] - Resources.spriteOffsetY[segFrame[i]], Graphics.LEFT | Graphics.TOP);
				}
				else if ((segState[i] == 4) && (segFrame[i] >= 4) && (segFrame[i] <= 12))
				{

					g.setClip(offsetX + segPixelX[i], offsetY + segPixelY[i], 16, 16);
					g.drawImage(Resources.cellImage, offsetX + segPixelX[i] - Resources.cellOffsetX[0x04], offsetY + segPixelY[i] - Resources.cellOffsetY[0x04], Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		for (int i = 0; i < 7; i++)
			if ((enemyState[i] != 0) && (enemyState[i] != 6))
				drawEnemy(g, enemyType[i], enemyFrame[i], i);

		drawProjectiles(g);

		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(Resources.hudImage, Resources.screenX, Resources.screenY, Graphics.LEFT | Graphics.TOP);

		// Draw time.
		String s = String.valueOf(timeRemaining);
		int num;
		// Each character minus 48 ('0') indexes the digit sheet, with digits 6 pixels apart: 57
		// draws digit 5 at x + 35 and digit 7 at x + 41.
		for (int p = 0; p < s.length(); p++)
		{
			num = s.charAt(p);
			num -= 48;
			g.setClip(Resources.screenX + 35 + p * 6, Resources.screenY + 14, 6, 9);
			g.drawImage(Resources.digitImage, Resources.screenX + 35 + p * 6 - Resources.digitOffsetX[num], Resources.screenY + 14 - Resources.digitOffsetY[num], Graphics.LEFT | Graphics.TOP);
		}

		// Draw score.
		if (score < 0)
			score = 0;

		s = String.valueOf(score);
		for (int p = 0; p < s.length(); p++)
		{
			num = s.charAt(p);
			num -= 48;
			g.setClip(Resources.screenX + 86 + p * 6, Resources.screenY + 14, 6, 9);
			g.drawImage(Resources.digitImage, Resources.screenX + 86 + p * 6 - Resources.digitOffsetX[num], Resources.screenY + 14 - Resources.digitOffsetY[num], Graphics.LEFT | Graphics.TOP);
		}

		// Draw lives.
		int livesDisplay;
		// A count of -1 after the last life is shown as 0.
		if (lives < 0)
			livesDisplay = 0;
		else livesDisplay = lives;
		s = String.valueOf(livesDisplay);
		for (int p = 0; p < s.length(); p++)
		{
			num = s.charAt(p);
			num -= 48;
			g.setClip(Resources.screenX + 159 + p * 6, Resources.screenY + 14, 6, 9);
			g.drawImage(Resources.digitImage, Resources.screenX + 159 + p * 6 - Resources.digitOffsetX[num], Resources.screenY + 14 - Resources.digitOffsetY[num], Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Clears to black so that areas outside the backdrop and HUD do not keep old pixels.
	 */
	public final void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawScreen(g);
	}

	private static void drawBackdrop(Graphics g)
	{
		g.drawImage(Resources.backdropImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Layers the game, then any active message, then the pause overlay. The story text box is
	 * drawn over a filtered background; the title, "Start" and clear or game over boxes are drawn
	 * without one.
	 */
	private void drawScreen(Graphics g)
	{
		drawBackdrop(g);
		drawLevel(g);

		if (messageActive)
		{
			String[] message = new String[1];
			if (storyMessage)
			{
				drawBackground(g, 0);
				textBox.paint(g, 0);
			}
			if (stageMessage)
			{
				message[0] = "Stage " + stage;
				drawMessageBox(g, 0x116644, 0xBD7321, message, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
			}
			else if (readyMessage)
			{
				message[0] = "Start";
				drawMessageBox(g, 0x063684, 0xBD7321, message, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
			}
			else if (gameOverMessage)
			{
				drawMessageBox(g, 0x000000, 0xBD7321, messages, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
			}
		}
		if (paused)
		{
			String[] message = new String[1];
			message[0] = stringTable.getString(13);
			drawBackground(g, 1);
			drawMessageBox(g, 0x961630, 0xBD7321, message, smallFont);
		}
	}

	/**
	 * Sizes a box from the non-null lines and centres it in the canvas area, with the outer
	 * rectangle 4 pixels larger than the text and the inner one 2. With a 15-pixel font, two lines
	 * give a box height of 32 and a text top of (220 - 32) / 2 = 94. Lines sit at their array
	 * index, so a null middle line leaves a gap; with no lines nothing is drawn.
	 */
	private void drawMessageBox(Graphics g, int stringColor, int boxColor, String[] message, Font font)
	{
		int lineHeight = font.getHeight() + 1;
		int middleLineX, textY, boxHeight = 0, boxWidth = 0, stringWidth;

		for (int i = 0; i < message.length; i++)
		{
			if (message[i] != null)
			{
				boxHeight += lineHeight;
				if ((stringWidth = font.stringWidth(message[i])) > boxWidth)
					boxWidth = stringWidth;
			}
		}

		if (boxHeight == 0)
			return;

		textY = (canvasHeight - boxHeight) / 2;
		middleLineX = canvasWidth / 2;

		// Outer box.
		g.setColor(boxColor);
		g.fillRoundRect((canvasWidth - (boxWidth + 8)) / 2, Resources.screenY + (canvasHeight - (boxHeight + 8)) / 2, boxWidth + 8, boxHeight + 8, 3, 3);

		// Inner box.
		g.setColor(0xFEBE78);
		g.fillRoundRect((canvasWidth - (boxWidth + 4)) / 2, Resources.screenY + (canvasHeight - (boxHeight + 4)) / 2, boxWidth + 4, boxHeight + 4, 3, 3);
		g.setColor(stringColor);
		g.setFont(font);
		for (int k = 0; k < message.length; k++)
			if (message[k] != null)
				g.drawString(message[k], middleLineX, Resources.screenY + textY + (lineHeight * k), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Tiles one 16x16 filter cell over 13 rows and canvasWidth / 16 columns: at a width of 220
	 * that is 13 columns, covering 208 pixels.
	 */
	private void drawBackground(Graphics g, int filter)
	{
		int columns;

		columns = canvasWidth / 16;

		for (int i = 0; i < 13; i++)
			for (int j = 0; j < columns; j++)
			{
				if (filter == 0)
				{
					g.setClip(Resources.screenX + j * 16, Resources.screenY + i * 16, 16, 16);
					g.drawImage(filterImage, Resources.screenX + j * 16 - filterOffsetX[0], Resources.screenY + i * 16 - filterOffsetY[0], Graphics.LEFT | Graphics.TOP);
				}
				else if (filter == 1)
				{
					g.setClip(Resources.screenX + j * 16, Resources.screenY + i * 16, 16, 16);
					g.drawImage(filterImage, Resources.screenX + j * 16 - filterOffsetX[1], Resources.screenY + i * 16 - filterOffsetY[1], Graphics.LEFT | Graphics.TOP);
				}
			}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Pauses and, after a finished game, flags a new high score when the score beats any of the
	 * three stored scores. It then returns to the midlet's menu, passing whether the game ended.
	 */
	private void exitGame()
	{
		if (!paused)
			pause();
		if (isGameOver)
			for (int i = 0; i < 3; i++)
				if (score > WDGMIDlet.playerScores[i])
				{
					newHighScore = true;
					break;
				}
		midlet.showMenuAfterLevel(isGameOver);
	}

	/**
	 * Checked in order: after the game over delay any key leaves; key codes -6, -7 and -11 leave
	 * at any time; while paused any key resumes; an open text box takes keys during messages. Only
	 * in live play do keys set the movement flags.
	 */
	public final void keyPressed(int key)
	{
		if (exit)
		{
			exit = false;
			stopThread();
			exitGame();
			return;
		}

		if ((key == -6) || (key == -7) || (key == -11))
		{
			exitGame();
			return;
		}

		if (paused && isShown())
		{
			resume();
			return;
		}

		if (textBox.open && messageActive)
		{
			textBox.handleKey(key);
			return;
		}

		// Each press sets pressed and clears the latch and release flags, so updatePlayer acts on
		// it at least once even if it is released before the next step.
		if (!paused && !messageActive && isShown())
		{
			// -5 is handled like 5.
			if ((key == KEY_NUM2) || (getGameAction(key) == UP))
			{
				pressed[0] = true;
				pressLatched[0] = false;
				released[0] = false;
			}
			else if ((key == KEY_NUM8) || (getGameAction(key) == DOWN))
			{
				pressed[1] = true;
				pressLatched[1] = false;
				released[1] = false;
			}
			else if ((key == KEY_NUM4) || (getGameAction(key) == LEFT))
			{
				pressed[2] = true;
				pressLatched[2] = false;
				released[2] = false;
			}
			else if ((key == KEY_NUM6) || (getGameAction(key) == RIGHT))
			{
				pressed[3] = true;
				pressLatched[3] = false;
				released[3] = false;
			}
			else if ((key == KEY_NUM5) || (key == -5))
			{
				pressed[4] = true;
				pressLatched[4] = false;
				released[4] = false;
			}
		}
	}

	/**
	 * Runs in every state: the release is always recorded, but pressed is cleared at once only
	 * when a step has already used the key; otherwise updatePlayer clears it after its move.
	 */
	public final void keyReleased(int key)
	{
		if ((key == KEY_NUM2) || (getGameAction(key) == UP))
		{
			released[0] = true;
			if (pressLatched[0])
				pressed[0] = false;
		}
		else if ((key == KEY_NUM8) || (getGameAction(key) == DOWN))
		{
			released[1] = true;
			if (pressLatched[1])
				pressed[1] = false;
		}
		else if ((key == KEY_NUM4) || (getGameAction(key) == LEFT))
		{
			released[2] = true;
			if (pressLatched[2])
				pressed[2] = false;
		}
		else if ((key == KEY_NUM6) || (getGameAction(key) == RIGHT))
		{
			released[3] = true;
			if (pressLatched[3])
				pressed[3] = false;
		}
		else if ((key == KEY_NUM5) || (key == -5))
		{
			released[4] = true;
			if (pressLatched[4])
				pressed[4] = false;
		}
	}

	/**
	 * The loop runs while animationThread still refers to this thread, so stopThread, startGame or
	 * a later startThread ends it. Updates run only while shown and not paused, and a hidden view
	 * pauses the game once it has been shown. Each frame lasts at least 62 ms: a quicker frame
	 * waits for the remainder, and a slower one only yields.
	 */
	public final void run()
	{
		Thread currentThread = Thread.currentThread();
		try
		{
			while (currentThread == animationThread)
			{
				long startTime = System.currentTimeMillis();
				if (!paused)
					if (isShown())
					{
						// loaded records that the game has been shown, so that hiding it later
						// pauses it.
						if (loaded == false)
						{
							loaded = true;
						}
						updateStateMachine();
					}
					else if (loaded == true)
					{
						pause();
					}
				if (isShown())
				{
					paint(getGraphics());
					flushGraphics();
				}
				long delayTime;
				if ((delayTime = System.currentTimeMillis() - startTime) < 62)
				{
					// Synchronize on this instance.
					synchronized (this)
					{
						wait(62 - delayTime);
					}
					continue;
				}
				Thread.yield();
			}
		}
		catch (InterruptedException e)
		{}
	}

	/**
	 * Each call starts a fresh thread; any earlier loop exits at its next check, because
	 * animationThread no longer refers to it.
	 */
	public final synchronized void startThread()
	{
		animationThread = new Thread(this);
		animationThread.start();
		musicPlayer.startMusic();
	}

	public final synchronized void stopThread()
	{
		animationThread = null;
		musicPlayer.stopMusic();
	}

	/**
	 * Called by the platform when the canvas leaves the screen.
	 */
	public final void hideNotify()
	{
		pause();
	}

	// Pause the game.
	public final void pause()
	{
		// Synchronize on this instance.
		synchronized (this)
		{
			// Shares this lock with the time pickup and the timer's decrement.
			paused = true;
		}
		musicPlayer.stopMusic();
	}

	// Resume the game.
	public final void resume()
	{
		// Synchronize on this instance.
		synchronized (this)
		{
			paused = false;
		}
		musicPlayer.startMusic();
	}

	// Return this view as a Canvas.
	public final Canvas getCanvas()
	{
		return this;
	}

	/**
	 * Runs on the Timer thread every 100 ms and counts only during live play. Each 10 ticks count
	 * as one second, and timeRemaining drops on every second counted second, so 99 lasts 198
	 * seconds of play. At 0 it sets timeOut, which leads through checkStageEnd to the chain's
	 * explosion.
	 */
	private class TickTask extends TimerTask
	{

		public int tickCount = 0;

		public int secondCount = 0;

		public TickTask()
		{
			reset();
		}

		/**
		 * Resets the blink phase and the second count, so a new stage's first decrement comes a
		 * full 20 ticks later.
		 */
		public final void reset()
		{
			synchronized (this)
			{
				tickCount = 0;
			}
			secondCount = 0;
		}

		public final void run()
		{

			// Messages halt the count, like pausing does.
			if (!paused && !messageActive)
			{
				// Synchronize on TickTask instance.
				synchronized (this)
				{
					tickCount++;
				}

				// Update game state based on elapsed time.
				if (tickCount % 10 == 0)
				{
					secondCount++;

					// Update game timer.
					if (timeRemaining > 0)
					{
						if (secondCount % 2 == 0)
						{
							// Synchronize on the game view, as the time pickup does.
							synchronized (GameView.this)
							{
								timeRemaining--;
							}
						}
					}
					else
					{
						timeOut = true;
					}
				}
			}
		}
	}

	/**
	 * Shifting left and then unsigned right clears the sign bit, giving 0..2^31-1, and the modulo
	 * gives 0..ceiling-1. For example, -1 becomes 2147483647, and % 10 gives 7.
	 */
	private static int nextRandom(int ceiling)
	{
		return (random.nextInt() << 1 >>> 1) % ceiling;
	}
}
