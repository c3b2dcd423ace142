import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Entry point. Owns the screens and keeps the scoreboard and the highest unlocked stage in static
 * fields, each backed by its own record store.
 */
public class WDGMIDlet
extends MIDlet
implements CommandListener {

	// Global variables
    private final StringTable texts;
    private final MainMenu mainMenu;
    private final MusicPlayer musicPlayer;
    private GameView gameScreen = null;
    private SettingsList optionsMenu = null;
    private StageRangeList levelSelect = null;
    private StageSelectList stageList = null;
    /**
     * Highest unlocked stage. The default of 1 is replaced from the record store at construction.
     * While it is 1, MainMenu starts stage 1 directly and skips the stage list.
     */
    public static int maxLevel = 1;

    //Score
    private static RecordStore highScoreStore = null;
    private static RecordStore maxLevelStore = null;
    /**
     * playerNames and playerScores are parallel arrays, with index 0 as first place, and
     * commandAction keeps them in descending score order. These defaults are the first-run
     * scoreboard and stay in place if loading fails.
     */
    public static String[] playerNames = new String[] { "SAM", "AAB", "ACH" };
    public static int[] playerScores = new int[] { 7000, 5000, 3000 };
    private Command doneCommand = new Command("Done", Command.OK, 1);
    /**
     * Names are limited to 3 characters, the same length as the defaults.
     */
    public static TextBox nameBox = new TextBox("Enter Name:","",3,TextField.ANY);

    /**
     * Store work runs before any screen is built. Any failure keeps the default scores and level.
     * Each store is opened, read and closed straight away, so no handle stays open.
     */
    public WDGMIDlet() {
    	//Add Done Command to and set CommandListener for nameBox
    	nameBox.addCommand(doneCommand);
    	nameBox.setCommandListener(this);

    	//Load highScore and maxLevel
    	try{
    		// On first run this writes the three defaults as records 1 to 3, which the read below
    		// then finds.
    		loadHighScores();
    	   	readHighScores();
            closeHighScoreStore();

            loadMaxLevel();
            readMaxLevel();
            closeMaxLevelStore();

    	}catch(Exception e){
    		// keep the default scores and level
    	}

        // Texts
        this.texts = new StringTable(this);

        // Play Music
        this.musicPlayer = new MusicPlayer(this);

        // Main Menu
        this.mainMenu = new MainMenu(this, this.texts, this.musicPlayer);
    }

    /**
     * Called on first start and on every resume. A null current screen means first start.
     */
    public final void startApp() {

    	//Current screen displayed on screen
    	Displayable current = Display.getDisplay(this).getCurrent();

        if (current == null) {
            //splash screen
            Resources splash = new Resources(this, mainMenu, musicPlayer);
            Display.getDisplay(this).setCurrent(splash);
            splash.start();

        } else {
            // return from pause
            Display.getDisplay(this).setCurrent(current);

            // Only the game canvas needs resuming, because pauseApp paused it.
            if ((gameScreen != null) && (current == gameScreen.getCanvas())) {
                gameScreen.resume();
            }
        }
    }

    public final void pauseApp() {
        if (gameScreen != null) {
            gameScreen.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.stopThread();
        }
    }

    /**
     * completed true drops the Continue entry. False keeps Continue and preselects it.
     */
    final void showMenuAfterLevel(boolean completed) {
        if (completed) {
            mainMenu.removeContinueItem();
        } else {
            mainMenu.selectContinue();
        }
        // Cleared so the next showLevelSelect builds a list with the current maxLevel.
        levelSelect = null;

        //After a stage has been completed, check if the score is high enough to get on the scoreboard
        if (GameView.newHighScore && completed){
        	//Add name and score to scoreboard
        	nameBox.setString("");
        	// Name entry is shown only for a completed stage flagged as a new high score.
        	// commandAction then saves the entry and shows the scoreboard.
        	Display.getDisplay(this).setCurrent(nameBox);
        }else{
        	//Show mainMenu
        	Display.getDisplay(this).setCurrent(mainMenu);
        }
    }

    final void resumeGame() {
        Display.getDisplay(this).setCurrent(gameScreen.getCanvas());
    }

    /**
     * The game screen is created once and reused. startGame runs before startThread, so the thread
     * starts on the new stage.
     */
    final void startLevel(int stage) {
        // Apply settings: reading the sound flag decides whether the music may start.
        Settings.isSoundEnabled();

        // Create game screen if needed
        if (gameScreen == null) {
            gameScreen = new GameView(this, texts, musicPlayer);
        }

        // Launch game
        gameScreen.startGame(stage);
        System.gc(); // aggressive
        gameScreen.startThread();
        Display.getDisplay(this).setCurrent(gameScreen);
        // Continue is added only once a game exists to return to.
        mainMenu.addContinueItem();
        // Cleared so the next stage list is rebuilt.
        stageList = null;
    }

    final void showOptionsMenu() {
        if (optionsMenu == null) {
            optionsMenu = new SettingsList(this, texts, mainMenu);
        }
        Display.getDisplay(this).setCurrent(optionsMenu);
    }

    final void showLevelSelect() {
        if (levelSelect == null) {
            // Rebuilt on the first visit after showMenuAfterLevel or returnFromLevelSelect cleared
            // it.
            levelSelect = new StageRangeList(this, texts, maxLevel, mainMenu);
        }
        Display.getDisplay(this).setCurrent(levelSelect);
    }

    final void showStageList(int range) {
        if (stageList == null) {
            stageList = new StageSelectList(this, texts, range, maxLevel, levelSelect);
        }
        Display.getDisplay(this).setCurrent(stageList);
    }

    /**
     * Always lists exactly three places, matching the sizes of the two score arrays.
     */
    final void showHighScores() {

    	final String places[] = {"1st\n", "2nd\n", "3rd\n"};

    	String scoreText;
    	StringBuffer buffer = new StringBuffer();

    	//Add all the scores to buffer
    	for (int i = 0; i < 3; i++){
    		//Place
    		buffer.append(places[i]);

    		//Player name
    		scoreText = "Player: "+ playerNames[i] + "\n";
    		buffer.append(scoreText);

    		//Score
    		scoreText = "Score: "+ playerScores[i] + "\n\n";
    		buffer.append(scoreText);
    	}

    	//Title
 		String title = texts.getString(9);

 		//Set back text
 		String backText = texts.getString(1);

 		//Set score text
 		String boardText = buffer.toString();

 		InfoForm infoForm = new InfoForm(this, title, boardText, backText, null, false);
 		Display.getDisplay(this).setCurrent(infoForm);
    }

    final void showHelp() {
		//Title
		String title = texts.getString(4);

		//Set back text
		String backText = texts.getString(1);

		//Set help text
		String helpText = texts.getString(14);

		InfoForm infoForm = new InfoForm(this, title, helpText, backText, null, false);
		Display.getDisplay(this).setCurrent(infoForm);
    }

    final void showStoryline() {

		//Title
		String title = "Storyline";

		//Set back text
		String backText = texts.getString(1);

		//Set storyline text
		String storyText = texts.getString(15);

		InfoForm infoForm = new InfoForm(this, title, storyText, backText, null, false);
		Display.getDisplay(this).setCurrent(infoForm);


    }

    final void showAbout() {
        String appName = getAppProperty("MIDlet-Name");
        String appVersion = texts.getString(11) + " "
                + getAppProperty("MIDlet-Version");
        String appVendor = getAppProperty("MIDlet-Vendor");
        String aboutText = appName + "\n" + appVersion + "\n" + appVendor;
        String title = texts.getString(0);
        String backText = texts.getString(1);
        InfoForm infoForm = new InfoForm(this, title, aboutText, backText, null, false);
        Display.getDisplay(this).setCurrent(infoForm);
    }

    /**
     * destroyApp(false) is called first because the platform does not call destroyApp after
     * notifyDestroyed. This stops the game thread.
     */
    final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    final void applyOption(String option, boolean enabled) {
        // The setting is chosen by comparing the OnOffList title with texts 12 and 10, so the
        // titles must be exactly those strings.
        if (option.equals(texts.getString(12))) {
            Settings.setMusicEnabled(enabled);
            optionsMenu.refreshMusicItem();
        } else if (option.equals(texts.getString(10))) {
            Settings.setSoundEnabled(enabled);
            optionsMenu.refreshSoundItem();
        }
        // optionsMenu is non-null here because OnOffList is only reached from it. The alert shows
        // for 4 seconds, then optionsMenu returns.
        Alert alert = new Alert(null, option + " " + optionsMenu.stateText(enabled), null, AlertType.CONFIRMATION);
        alert.setTimeout(4000);
        Display.getDisplay(this).setCurrent(alert, optionsMenu);
    }

    final void returnToOptions() {
        Display.getDisplay(this).setCurrent(optionsMenu);
    }

    final void returnFromLevelSelect(Displayable parent) {
        // Dropping the cached list makes the next visit rebuild it. The game resumes only when
        // Back leads to its canvas.
        levelSelect = null;
        if ((gameScreen != null) && (parent == gameScreen.getCanvas())) {
            gameScreen.resume();
        }
        Display.getDisplay(this).setCurrent(parent);
    }

    final void returnFromStageList(Displayable parent) {
        // Same rule as returnFromLevelSelect, applied to the stage list.
        stageList = null;
        if ((gameScreen != null) && (parent == gameScreen.getCanvas())) {
            gameScreen.resume();
        }
        Display.getDisplay(this).setCurrent(parent);
    }

    final void returnFromOptions(Displayable parent) {
        // Same rule for the options list. Refresh calls in applyOption need it, so it is only
        // cleared on leaving.
        optionsMenu = null;
        if ((gameScreen != null) && (parent == gameScreen.getCanvas())) {
            gameScreen.resume();
        }
        Display.getDisplay(this).setCurrent(parent);
    }

    final void showOnOffChoice(String checkTitle, boolean initialState) {
        Display.getDisplay(this).setCurrent(new OnOffList(this, texts, checkTitle, initialState));
    }

    final void showScreen(Displayable screen){
    	Display.getDisplay(this).setCurrent(screen);
    }

    final void showMainMenu(){
    	Display.getDisplay(this).setCurrent(mainMenu);
    }

    // Prepended to image resources stored without their PNG signature
    public static byte pngSignature[] = new byte[] {
            (byte)137, 80, 78, 71, 13, 10, 26, 10};

    /** Loads an image resource, given a class and a path relative to
     * that class.
     */
    public static Image loadImage(Class c, String _path) {
        // The resource is stored without the 8-byte signature, so the signature is written first
        // and the rest copied after it. For example, a 100-byte resource gives a 108-byte array.
        DataInputStream dis;
        byte[] imageData = null;
        try {
            dis = new DataInputStream(c.getResourceAsStream(_path));
            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStr);

            dos.write(pngSignature);
            int in;
            while ((in = dis.read()) != -1)
                dos.write(in);
            dos.close();
            dis.close();
            imageData = outStr.toByteArray();
        } catch (IOException e) {
        }
        Image im = Image.createImage(imageData, 0, imageData.length);
        System.gc();
        return im;
    }

    //Loads the highscore from memory
    private static void loadHighScores() throws RecordStoreException{
    	// Reuses an open handle. The store is created if absent.
    	if(highScoreStore == null){
    		//Open (or create if it doesn't exist) record store
    		highScoreStore = RecordStore.openRecordStore("CNEX_HScor", true);
    	}
    	//If this is the first time the game is started, there will be no saved scores
    	if (highScoreStore.getNumRecords() == 0){
    		// isNew writes one record per entry, so places 1 to 3 get record ids 1 to 3.
    		saveScores(playerNames, playerScores, true, 0);
    	}
    }

    //Loads the max level the player has reached
    private static void loadMaxLevel() throws RecordStoreException{
    	if(maxLevelStore == null){
    		//Open (or create if it doesn't exist) record store
    		maxLevelStore = RecordStore.openRecordStore("CNEX_MaxLevel", true);
    	}
    	//If this is the first time the game is started, there will be no saved level
    	if (maxLevelStore.getNumRecords() == 0){
    		// First run: level 1 is stored as record 1, the id readMaxLevel and updateMaxLevel
    		// use.
    		maxLevel = 1;
    		saveMaxLevel(maxLevel, true, 0);
    	}
    }

    //Closes the highscore store
    private static void closeHighScoreStore() throws RecordStoreException{
    	if(highScoreStore != null){
	    	highScoreStore.closeRecordStore();
	    	// Nulling the handle makes the next load reopen the store.
	    	highScoreStore = null;
    	}
    }

    //Closes the max level store
    private static void closeMaxLevelStore() throws RecordStoreException{
    	if(maxLevelStore != null){
	    	maxLevelStore.closeRecordStore();
	    	maxLevelStore = null;
    	}
    }

    //Saves the scores to the record store
    private static void saveScores(String scoreName[], int scores[], boolean isNew, int index){
    	// Each record is a UTF name followed by a 4-byte int. "SAM" and 7000 take 2+3+4 = 9 bytes.
    	// With isNew, one record is appended per entry. Otherwise only entry 0 replaces record
    	// index. Failures are dropped.
    	try
        {
            //Used to write data
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(ostream);

            //Write scores to stream
            for(int i = 0; i < scores.length; i++){
            	dstream.writeUTF(scoreName[i]);
                dstream.writeInt(scores[i]);
                dstream.flush();

                //Store scores in record store
                byte[] data = ostream.toByteArray();
	            //Add data as a new record
                if(isNew){
                	highScoreStore.addRecord(data, 0, data.length);
                	// Reset so that each record holds only its own entry.
                	ostream.reset(); //Reset the ostream to be able to store the next score
                }else{
                	//Replace a record
                	highScoreStore.setRecord(index, data, 0, data.length);
                	break; //setRecord can only handle one score a time.
                }
            }
            //Clean up
            ostream.close();
            dstream.close();
        }
        catch (Exception e)
        {
        	// scores are not saved
        }
    }

    //Function that saves the max level reached by the player to the record store
    private static void saveMaxLevel(int level, boolean isNew, int index){
		// Writes one record holding a 4-byte int. When replacing, index is the record id.
		try{
            //Used to write data
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(ostream);

            dstream.writeInt(level);
            dstream.flush();

            //Store level in record store
         	byte[] data = ostream.toByteArray();
         	//Add data as a new record
         	if(isNew){
         		maxLevelStore.addRecord(data, 0, data.length);
         	}else{
         		//Replace a record
         		maxLevelStore.setRecord(index, data, 0, data.length);
         	}
         	ostream.reset();

         	//Clean up
         	ostream.close();
         	dstream.close();
        }
        catch (Exception e)
        {
        	// level is not saved
        }
    }

    //Reads the scores from the record store to the static variables
    private static void readHighScores(){
    	// Record id i fills array slot i-1. The 20-byte buffer is reused for every record, so a
    	// name plus its int must fit: a 3-letter ASCII name uses 9 bytes.
    	try{
            //Used to read data
    		byte[] data = new byte[20];
        	ByteArrayInputStream istream = new ByteArrayInputStream(data);
        	DataInputStream distream = new DataInputStream(istream);

        	for(int i = 1; i <= highScoreStore.getNumRecords(); i++){
        		highScoreStore.getRecord(i, data, 0);
               	playerNames[i-1] = distream.readUTF();
               	playerScores[i-1] = distream.readInt();
               	// Rewinds the stream to offset 0 so the next record is read from its start.
               	istream.reset();
            }
            //Clean up
        	istream.close();
        	distream.close();
        }
    	catch(Exception err)
    	{
    		// scores are not loaded
    	}

    }

    //Reads the max level reached by the player
    private static void readMaxLevel(){
    	try{
            //Used to read data
    		byte[] data = new byte[20];
        	ByteArrayInputStream istream = new ByteArrayInputStream(data);
        	DataInputStream distream = new DataInputStream(istream);

            // Only record 1 holds the level.
            maxLevelStore.getRecord(1, data, 0);
            maxLevel = distream.readInt();
            istream.reset();
            //Clean up
        	istream.close();
        	distream.close();
        }
    	catch(Exception err)
    	{
    		// level is not loaded
    	}

    }

    //Function that updates the max level the player has reached.
    public static void updateMaxLevel(){

    	// Writes the current maxLevel into record 1, reads it back and closes the store.
    	try{
    		//Open the max level store
	    	loadMaxLevel();

	    	//Save max level
	    	saveMaxLevel(maxLevel, false, 1);

	    	//Read the saved max level back
	    	readMaxLevel();

	    	//Close the max level store
	    	closeMaxLevelStore();
    	}catch(Exception e){
    		// max level is not saved
    	}
    }

    /** Handles the Done command of the name box.
     *
     * @param c The command performed.
     * @param s Screen from where the command was performed.
     */
    public final void commandAction(Command c, Displayable s)
    {
        if (c == doneCommand)
        {
        	// An empty name is ignored and the box stays on screen.
        	if (nameBox.size() == 0) return;

        	//If the score is higher than one of the scores on the scoreboard, add it.
        	int i = 0;
        	// Takes the first place the score strictly beats, so ties never displace. With
        	// {7000,5000,3000}, a score of 6000 gets place 2, 5000 moves to place 3 and 3000 drops
        	// out.
        	while(i < 3){
        		if(GameView.score > playerScores[i]){
        			//Move the rest of the scores down one step
        			for(int j = 2; j >= i+1; j--){
        				playerNames[j] = playerNames[j-1];
        				playerScores[j] = playerScores[j-1];
        			}
        			//Add the new score
        			playerNames[i] = nameBox.getString();
        			playerScores[i] = GameView.score;
        			break;
        		}else{
        			i++;
        		}
        	}

        	//Save the names and scores and show scoreboard
        	String[] savedPlayerNames = new String[1];
        	int[] savedPlayerScores = new int[1];

        	try{
        		// Place j is written to record id j+1.
        		loadHighScores();
        		//Set the values
        		for(int j = 0; j < 3; j++){
		        	savedPlayerNames[0] = playerNames[j];
		        	savedPlayerScores[0] = playerScores[j];
		    		//Replace the stored name and score at this place
		    		saveScores(savedPlayerNames, savedPlayerScores, false, j+1);
        		}
	    		//Clear scores from memory and load the new ones
	    		readHighScores();
	        	//Close the highscore store
	        	closeHighScoreStore();
	        }catch(Exception e){
	        	// scores are not saved
	        }
	        //Show highScores
        	showHighScores();
        }
    }
}
