/*
 * Runs a tile-based mining game on a MIDP canvas. loadMap turns one level string into a byte grid,
 * and buildBackground prerenders the background and static tiles into four off-screen images; the
 * player, the crates and the status panel are drawn over those images. Each call to update() acts
 * according to the byte field state. keyPressed and keyReleased only record pendingKey, which
 * tick() reads and passes to movePlayer(). Cell changes go through setTile(), which repaints that
 * cell in the buffers and writes the map array, so the two stay in step. Menu commands queue level
 * loads through requestedLevel, and the next update() call performs them.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The canvas is both the game's drawing surface and the command listener for the menu screens
 * registered in the constructor, so every menu command, and the canvas's own menu command, arrives
 * in commandAction.
 */
public class GameCanvas extends Canvas implements CommandListener {

    /**
     * Read by playMusic: soundOn gates every player except index 5, and musicReady gates index 5.
     */
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean musicReady;
    /**
     * Sets how many entries the level selection list gets, and checkGoal raises it before calling
     * MenuScreen.saveLevel.
     */
    public static byte maxLevelReached;
    /**
     * The level the constructor passes to startLevel.
     */
    public static byte firstLevel = 1;
    /**
     * startLevel inserts this entry at the top of the main menu and loseLife removes it once no
     * lives are left; commandAction treats any main-menu string that matches none of the eight
     * mainMenuItems as a resume request.
     */
    public static final String resumeItem = TextResources.getString(10);
    private Command backCommand = new Command(resumeItem, Command.BACK, 1);
    /**
     * The only command added to this canvas; in commandAction it opens the main menu only when
     * canResume holds and no level load is queued.
     */
    private Command menuCommand = new Command(TextResources.getString(0), Command.SCREEN, 1);
    private List levelList;
    private boolean canResume = true;
    public short screenWidth, screenHeight;
    public short viewWidth, viewHeight; // the width and height of the map area visible at any one time
    public short viewX, viewY; // the x,y position on the screen the viewing area starts at
    public short halfViewWidth, halfViewHeight; // half the width and height of the viewing area
    public short mapPixelWidth, mapPixelHeight; // the width and height of the entire map in pixels
    public short mapOffsetX, mapOffsetY; // the x,y position of the map relative to the upper-left corner of the view
    public short mapRightEdge; // the map's right edge x position
    public short mapBottomEdge; // the map's bottom edge y position
    public short statusClipX;
    /**
     * The y position of the status panel; loadMap sets it just after resetting mapOffsetY to zero,
     * so it equals viewHeight.
     */
    public short statusY;
    public short fullWidth;
    public short bottomPad;
    /**
     * Every conversion between pixels and cells multiplies or divides by these sizes.
     * Cell-boundary tests use a remainder of zero, so stepSize must divide both sizes: with 12 and
     * a step of 3, a cell is crossed in four steps.
     */
    public short tileWidth = 12, tileHeight = 12; // the width and height of each tile
    public short halfTileWidth, halfTileHeight; // half the tile's width and height
    public byte mapCols, mapRows; // the map's width and height, in tiles
    public short charWidth; // the width of the "0" character
    public short textX;
    public short digitX;
    private Font font;
    private Image readyImage;
    private Image gameOverImage;
    private Image panelImage;
    private Image bgTilesImage;
    /**
     * Indexed by frame. In movePlayer frames 0 and 1 are used walking left, 2 and 3 walking right,
     * 4 and 5 climbing, 6 and 7 inside a cell of value 4, 8 falling, and 9 to 11 during the death
     * sequence; slot 8 reuses the sprite of slot 6.
     */
    public Sprite[] tilesFront; // player images
    public Sprite[] tilesBack;
    /**
     * Indexed by map value, so only values 0 to 9 can be drawn from it; drawMap and setTile skip
     * anything higher.
     */
    public Sprite[] tileSet; // the map tile images
    public Sprite[] wallTiles;
    private Image endImage;
    /**
     * The game action held at the moment, or -1 when there is none. tick reads it on every step,
     * so a held key keeps moving the player until keyReleased or a screen change clears it.
     */
    private int pendingKey;
    public boolean isActive = true;
    /**
     * startLevel creates it anew, seeded from midlet.savedTime, so an equal saved time gives an
     * equal sequence.
     */
    public Random random;
    /**
     * One string per map: the first char gives the column count, the second the row count, and the
     * rest give one char per cell, row by row, read in loadMap at index 2+x+y*mapCols. Index 0 is
     * the map used by loadMainMap, index 8 is the one used by loadBonusMap, and checkGoal moves to
     * the bonus map once level reaches levelData.length-2.
     */
    private String[] levelData =
    {
        "\16\3\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\12\11\11\11\11\11\11\11\11\11\11\6\11\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\10\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\5\11\11\11\11\3\11\11\5\11\6\11\0\0\0\0\0\0\0\3\0\0\0\0\0\0\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\12\11\11\5\11\11\11\3\11\11\11\5\11\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\10\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\5\11\11\11\11\3\11\11\11\11\5\11\6\0\0\0\0\0\0\3\0\0\0\0\0\0\0\11\11\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\13\11\11\11\11\5\3\11\11\11\11\12\11\5\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\13\11\11\11\11\11\11\11\11\11\11\11\11\11\11\12\11\11\11\11\11\11\11\11\11\11\5\11\11\0\0\0\0\3\0\0\0\0\0\0\0\0\0\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\4\4\4\4\4\4\4\4\4\11\11\11\11\3\11\11\11\11\11\11\11\5\11\11\11\11\11\3\11\11\0\0\0\0\0\0\0\11\11\11\11\3\11\11\11\11\11\11\11\11\11\13\11\5\11\3\11\11\11\11\5\11\11\11\6\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\14\11\11\11\11\11\11\11\11\11\11\11\11\11\11\12\11\11\11\11\11\11\11\11\11\3\11\11\13\0\0\0\0\7\0\0\0\0\0\3\0\0\0\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\5\0\0\0\0\0\0\0\0\0\0\3\0\0\0\2\5\11\11\2\11\11\11\11\11\3\11\11\11\2\2\2\11\2\2\2\2\2\2\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\13\11\5\11\11\11\11\11\11\11\3\11\11\6\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\15\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\5\3\11\11\11\6\11\11\11\11\3\5\11\0\0\3\0\0\0\0\0\0\0\0\3\0\0\11\11\3\11\11\11\11\11\11\11\11\3\11\11\11\11\3\4\4\4\4\4\4\4\11\3\11\11\11\11\3\11\11\11\11\11\11\11\5\3\11\11\11\11\3\0\0\0\7\0\0\0\0\0\11\11\11\11\3\11\11\11\11\11\11\11\11\11\3\11\12\11\3\11\11\11\11\11\11\11\11\11\3\11\0\0\0\0\0\0\0\0\0\0\0\0\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\13\11\11\11\11\5\11\11\11\11\11\11\3\13\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\15\6\11\11\3\11\11\11\11\11\11\3\11\11\5\0\0\0\3\0\0\0\0\0\0\3\0\0\0\11\11\11\3\11\11\11\11\11\11\3\11\11\11\11\11\11\3\4\4\11\11\4\4\3\11\11\11\11\11\11\3\11\11\5\3\11\11\3\11\11\11\0\0\0\0\0\0\0\3\0\0\0\0\0\0\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\5\11\3\11\11\11\3\11\11\11\3\11\5\0\0\0\3\0\0\0\0\0\0\0\3\0\0\11\11\11\3\11\11\11\11\11\11\11\3\11\11\13\11\11\3\11\11\11\12\11\11\11\3\11\13\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\15\11\5\11\3\11\11\11\11\11\11\3\11\5\11\2\0\2\3\2\2\2\2\2\2\3\2\0\2\11\11\11\3\11\11\11\11\11\11\3\11\11\11\11\11\11\3\4\4\5\4\4\4\3\11\11\11\11\11\11\3\11\11\11\11\11\11\3\11\11\11\2\0\2\3\2\2\7\7\2\2\3\2\0\2\11\5\11\3\11\11\11\11\11\11\3\11\5\11\0\0\0\3\11\11\6\11\11\11\3\0\0\0\11\11\11\3\0\0\0\0\0\0\3\11\11\11\13\11\11\3\11\11\12\11\11\11\3\11\13\3\0\0\0\0\0\0\7\7\0\0\0\0\0\3\11\11\5\11\11\11\11\11\11\11\11\5\11\3\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
        "\16\3\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\12\11\11\11\11\11\11\11\11\11\11\6\11\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
    };
    private GoldMiner midlet;
    /**
     * Indexed [column][row]. It holds the level values except where loadMap rewrites special cells
     * to 10 and where setTile writes new values, including 100, which is never drawn.
     */
    public byte[][] map;
    /**
     * update and paint both act on this value; the values handled are 1, 3, 4, 5, 6, 8 and 9,
     * while 7 and -1 leave update idle until a menu command loads a level.
     */
    public byte state; // current game state
    private short level; // current level
    private int bestScore;    // highest score so far
    private int score=0; // current score
    /**
     * Reset to 200 at each level start. tick lowers it once per elapsed whole second in state 1,
     * and checkGoal turns it into score in chunks of 4.
     */
    public int timeLeft=200; // time left
    public byte lives; // number of lives remaining
    /**
     * Counted in loadMap from cells holding 5 and decremented by collectGold; reaching zero
     * reveals the goal cell.
     */
    private short goldLeft; // pieces of gold left in the level
    private short[] goalPos=new short[2]; // x, y position of the goal tile
    /**
     * The timing base for every state timeout and for the seconds countdown in tick; showNotify,
     * resuming and state changes reset it so that time spent elsewhere is not counted.
     */
    public long stateStart=0; // time a state started
    /**
     * Advanced by 50 on each tick() call made in state 1.
     */
    public long tickCount=0; // game time counted in ticks of 50ms
    public long blinkTime=0; // time of the last blink toggle
    public boolean blinkOn=true; // indicates whether the blinking marker is visible or not
    public boolean scoreDirty=false; // indicates whether the scoreboard needs to be redrawn
    public short[] playerPos=new short[2]; // the x,y position of the player
    public short bufferOffsetX;
    public short bufferOffsetY;
    /**
     * Passed to Crate.init and reset to 50 by each loadMap.
     */
    public int stepDelay=50;
    public byte stepSize=3; // the number of pixels to move by during each step
    public byte frame, facing, moveState; // the current frame, facing and move state
    public short lastTileWidth, lastTileHeight;
    public Crate[] crates; // the map's crates
    /**
     * Pending objects created when the player uses the fire action next to a cell. tick updates
     * each one and rewrites its cell according to the pending's state, and removes it when that
     * state reaches 3.
     */
    public Vector pendings=new Vector(); // the list of pendings
    /**
     * Non-null while the player stands in moveState 4 waiting for this pending to reach state 1.
     */
    public Pending currentPending; // the pending the player is currently using
    /**
     * Replaced in loadMap by the number of crate cells found in the map.
     */
    public byte crateTotal=2; // the number of crates
    public byte animStep=2;
    public Display display; // the current display object
    /**
     * Makes the next paint call drawFull instead of the drawing for the current state; paint
     * clears it afterwards.
     */
    private boolean needRedraw=false; // used to trigger a complete screen redraw
    /**
     * -1 means no load is queued. Menu commands set a level number and repaint, so paint shows the
     * loading message, and the next update() then calls startLevel and clears it.
     */
    public int requestedLevel=-1; // used to load a level after a menu selection
    /**
     * The pixel size of the top-left buffer image; both are whole multiples of the tile size, so
     * no tile straddles two buffers.
     */
    public int cellBufW, cellBufH;
    /**
     * A 2x2 grid of images, [column half][row half], that together cover the whole map in pixels
     * and hold the background plus the static tiles.
     */
    public Image[][] bufferTiles;
    /**
     * pauseGame only sets pauseRequested; update turns it into paused after forcing one repaint,
     * so the pause text appears before updates stop.
     */
    public boolean paused=false;
    /**
     * The three steps of the ending sequence handled by runEnding; checkGoal clears all of them
     * before entering state 9.
     */
    private boolean levelComplete=false;
    private boolean endStarted=false;
    private boolean endDone=false;
    public boolean pauseRequested=false;
    /**
     * Players loaded by loadMusic from the resources /0.mid to /5.mid, indexed by that number; a
     * slot whose load failed stays null.
     */
    public static Player[] music;

    /**
     * The most recently started player; playMusic stops it before starting another, so at most one
     * plays through this field.
     */
    public static Player currentMusic=null;

    /** Creates the game canvas */
    public GameCanvas(GoldMiner midlet) throws Exception {
        // Constructing the canvas loads every image and then the first level, so the memory freed
        // here is available for those loads.
        System.gc(); // run garbage collection before starting a new game
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        // Publishes this canvas through a static field of Sprite before any Sprite below is built.
        Sprite.game = this;
        // Every menu screen reports to this canvas, and commandAction tells them apart by the
        // command and by the Displayable passed in.
        MenuScreen.mainMenu.setCommandListener(this);
        MenuScreen.newOrLoadList.setCommandListener(this);
        MenuScreen.optionsForm.setCommandListener(this);
        MenuScreen.helpForm.setCommandListener(this);
        MenuScreen.aboutForm.setCommandListener(this);
        addCommand(menuCommand);
        setCommandListener(this);
        font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
        // The screen size is read once; later layout uses these copies.
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        // The width of one digit in the bold medium font, used only to position digitX.
        charWidth = (short)font.stringWidth("0");
        panelImage = Image.createImage("/images/panel2.png");
        readyImage=Image.createImage("/images/ready.png");
        gameOverImage=Image.createImage("/images/gameover.png");
        // load up the tile images
        tileSet = new Sprite[10];
        tileSet[0]=new Sprite(Image.createImage("/images/tile0.png"));
        tileSet[1]=new Sprite(Image.createImage("/images/tile1.png"));
        tileSet[2]=new Sprite(Image.createImage("/images/tile2.png"));
        tileSet[3]=new Sprite(Image.createImage("/images/tile3.png"));
        tileSet[4]=new Sprite(Image.createImage("/images/tile4.png"));
        tileSet[5]=new Sprite(Image.createImage("/images/tile5.png"));
        tileSet[6]=new Sprite(Image.createImage("/images/tile6.png"));
        // Slot 7 shares the sprite of slot 0, and slots 8 and 9 come from the images tile7 and
        // tile8, so a slot index matches the file number only up to 6.
        tileSet[7]=tileSet[0];
        tileSet[8]=new Sprite(Image.createImage("/images/tile7.png"));
        tileSet[9]=new Sprite(Image.createImage("/images/tile8.png"));
        // load up the tile images for the player
        Image playerTiles=Image.createImage("/images/tiles.png");
        // All player frames are cut from the one image loaded above; slot 8 reuses slot 6, so
        // frames 6 and 8 look alike.
        tilesFront = new Sprite[12];
        tilesFront[0]=new Sprite(playerTiles,0,0);
        tilesFront[1]=new Sprite(playerTiles,1,0);
        tilesFront[2]=new Sprite(playerTiles,2,0);
        tilesFront[3]=new Sprite(playerTiles,3,0);
        tilesFront[4]=new Sprite(playerTiles,6,0);
        tilesFront[5]=new Sprite(playerTiles,7,0);
        tilesFront[6]=new Sprite(playerTiles,4,0);
        tilesFront[7]=new Sprite(playerTiles,5,0);
        tilesFront[8]=tilesFront[6];
        tilesFront[9]=new Sprite(playerTiles,8,0);
        tilesFront[10]=new Sprite(playerTiles,9,0);
        tilesFront[11]=new Sprite(playerTiles,8,1);
        tilesBack = new Sprite[9];
        tilesBack[0]=new Sprite(playerTiles,0,1);
        tilesBack[1]=new Sprite(playerTiles,1,1);
        tilesBack[2]=new Sprite(playerTiles,2,1);
        tilesBack[3]=new Sprite(playerTiles,3,1);
        tilesBack[4]=new Sprite(playerTiles,6,1);
        tilesBack[5]=new Sprite(playerTiles,7,1);
        tilesBack[6]=new Sprite(playerTiles,4,1);
        tilesBack[7]=new Sprite(playerTiles,5,1);
        tilesBack[8]=tilesBack[6];
        wallTiles=new Sprite[2];
        wallTiles[0]=tilesFront[0];
        wallTiles[1]=tileSet[5];
        System.gc();
        viewWidth = screenWidth;
        // The map view fills the screen except for the height of the status panel image, which
        // sits below it.
        viewHeight = (short)(screenHeight-panelImage.getHeight());
        halfViewWidth = (short)(viewWidth/2);
        halfViewHeight = (short)(viewHeight/2);
        bgTilesImage=Image.createImage("/images/bg_tiles.png");
        halfTileWidth  = (short)(tileWidth/2);
        halfTileHeight = (short)(tileHeight/2);
        // The last tile size equals the current one, so both buffer offsets come out as zero.
        lastTileWidth=tileWidth;
        lastTileHeight=tileHeight;
        bufferOffsetX = (short)((lastTileWidth-tileWidth)/2);
        bufferOffsetY = (short)((lastTileHeight-tileHeight)/2);
        // Both init calls run before startLevel, which builds the Crate objects inside loadMap.
        Crate.init(this,stepDelay);
        Pending.init(this);
        // The constructor ends with the first level loaded, in state 4 with the ready image queued
        // for drawing.
        startLevel(firstLevel);
    }

    // Called when the screen is hidden (ie. menu is active)
    public void hideNotify() {
        // Clearing the key stops a key held while the menu opens from moving the player after
        // returning.
        pendingKey=-1; // ignore the currently pressed key
        pauseGame(); // pause the game upon hiding
    }

    // Called when the screen is shown (ie. game is active)
    public void showNotify() {
        pendingKey=-1;
        // Resetting the timer keeps the time spent hidden out of state timeouts and out of the
        // seconds countdown in tick.
        stateStart=System.currentTimeMillis();
        // The ending sequence draws itself through drawEnding, so a full redraw is skipped there.
        if (state!=9) needRedraw=true;
    }

    // Loads the specified level and starts the game
    public void startLevel(int levelNumber) {
        // Inserts the resume entry only when it is not already first, so repeated level starts
        // never add it twice.
        if (!MenuScreen.mainMenu.getString(0).equals(resumeItem)) MenuScreen.mainMenu.insert(0,resumeItem,null);
        // Seeding from the midlet's saved time makes the sequence repeat for the same saved game.
        random = new Random(midlet.savedTime); // seed the random number generator from the midlet
        // The best score starts from the top high-score entry, and checkGoal raises it as score
        // grows.
        bestScore=midlet.highScores.topScore();
        lives = 3;
        score = 0;
        level = (short)levelNumber;
        // The level number indexes levelData directly, so level n plays the string at index n;
        // lives and score are reset here but kept by retryLevel and nextLevel.
        loadMap(level);
        timeLeft = 200;
        // State 4 shows the ready image through drawFull, and update moves to state 1 after one
        // second.
        state = 4;
        needRedraw=true; // flag for redraw of complete screen
        repaint(); // ensure the intro is displayed straight away
        // Set after loading, so the time the load takes does not shorten the one-second intro.
        stateStart = System.currentTimeMillis();
    }

    // Method from CommandListener interface
    public void commandAction(Command c,Displayable s) {
        // Handles the command first and then, for list selections, the screen it came from; level
        // loads are only queued here and carried out by update().
        if (c==MenuScreen.backCommand) {
            // Change to the main menu screen
            Display.getDisplay(midlet).setCurrent(MenuScreen.mainMenu);
        } else if (c==MenuScreen.saveCommand) {
            // Save the options
            MenuScreen.saveOptions();
            // Change to the main menu screen
            Display.getDisplay(midlet).setCurrent(MenuScreen.mainMenu);
        } else if (c==menuCommand) {
            // Go to the main menu unless a level load is pending
            if (canResume && requestedLevel==-1) Display.getDisplay(midlet).setCurrent(MenuScreen.mainMenu);
        } else if (c==List.SELECT_COMMAND) {
            // A selection in the level list built from the main menu.
            if (s==levelList) {
                // Requested a new level to be loaded
                paused=false; // allow the level to load
                pauseRequested=false;
                // The running game is saved before another level replaces it.
                midlet.saveGame();   // save the current game first
                // getSelectedIndex returns -1 when nothing is selected; otherwise list entry 0
                // stands for level 1.
                if (levelList.getSelectedIndex()>=0) {
                    // Record the requested level
                    requestedLevel=levelList.getSelectedIndex()+1;
                    repaint(); // draw as per normal
                }
                // Showing the canvas triggers showNotify, which resets the timer and flags a full
                // redraw.
                Display.getDisplay(midlet).setCurrent(this);
            } else if (s==MenuScreen.newOrLoadList) {
                // New or load game
                if (MenuScreen.newOrLoadList.getSelectedIndex()==0) {
                    // New game
                    midlet.saveGame(); // save current game first
                    // The midlet starts a fresh game and level 1 is queued for update() to load.
                    midlet.newGame();
                    requestedLevel=1;
                    repaint(); // draw as per normal
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (MenuScreen.newOrLoadList.getSelectedIndex()==1) {
                    // Load game
                    midlet.saveGame(); // save current game first
                    // loadGame reports success with true, and level 1 is then queued; on failure
                    // an error alert is shown instead.
                    if (midlet.loadGame()) {
                        requestedLevel=1;
                        repaint(); // draw as per normal
                        Display.getDisplay(midlet).setCurrent(this);
                    } else {
                        // Load failed
                        Alert errorAlert=new Alert(TextResources.getString(17),TextResources.getString(18),null,AlertType.ERROR);
                        // The alert closes after 1000 ms and Display then shows the main menu.
                        errorAlert.setTimeout(1000);
                        Display.getDisplay(midlet).setCurrent(errorAlert,MenuScreen.mainMenu);
                    }
                }
            } else {
                // Main menu option selected
                String s2=MenuScreen.mainMenu.getString(MenuScreen.mainMenu.getSelectedIndex());
                if (s2.equals(MenuScreen.mainMenuItems[0])) {
                    paused=false; // allow the level to load
                    pauseRequested=false;
                    // New game
                    midlet.saveGame(); // save current game first
                    requestedLevel=1;
                    repaint(); // draw as per normal
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (s2.equals(MenuScreen.mainMenuItems[1])) {
                    // Select a level
                    String[] levelNames=new String[maxLevelReached];
                    Image[] iconImages=new Image[maxLevelReached];
                    for (int n=0;n<maxLevelReached;n++) {
                        iconImages[n]=MenuScreen.levelIcon;
                        levelNames[n]=TextResources.formatString(28,new String[]{n+1+""});
                    }
                    // An IMPLICIT list sends SELECT_COMMAND on selection, which returns here
                    // through the s==levelList branch.
                    levelList=new List(TextResources.getString(2),List.IMPLICIT,levelNames,iconImages);
                    levelList.addCommand(MenuScreen.backCommand);
                    levelList.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(levelList);
                } else if (s2.equals(MenuScreen.mainMenuItems[2])) {
                    // Show high scores
                    midlet.highScores.show(MenuScreen.mainMenu);
                } else if (s2.equals(MenuScreen.mainMenuItems[3])) {
                    // Set options
                    Display.getDisplay(midlet).setCurrent(MenuScreen.optionsForm);
                } else if (s2.equals(MenuScreen.mainMenuItems[4])) {
                    // Create a new or load game
                    Display.getDisplay(midlet).setCurrent(MenuScreen.newOrLoadList);
                } else if (s2.equals(MenuScreen.mainMenuItems[5])) {
                    // View help
                    Display.getDisplay(midlet).setCurrent(MenuScreen.helpForm);
                } else if (s2.equals(MenuScreen.mainMenuItems[6])) {
                    // View about
                    Display.getDisplay(midlet).setCurrent(MenuScreen.aboutForm);
                } else if (s2.equals(MenuScreen.mainMenuItems[7])) {
                    // Quit
                    midlet.saveGame();
                    // The game is saved before the midlet quits.
                    GoldMiner.quit();
                } else {
                    // Resume game
                    paused=false; // allow the paused game to continue
                    pauseRequested=false;
                    stateStart=System.currentTimeMillis();
                    Display.getDisplay(midlet).setCurrent(this);
                }
            }
        }
    }

    // Builds the bonus map
    public void loadBonusMap() {
        // loadMap replaces the cells at the player start and at the goal with 10, so tile 6 is
        // drawn back into both the buffers and the map at those two cells.
        loadMap((short)8);
        setTile((byte)6,playerPos[0]/tileWidth,playerPos[1]/tileHeight);
        setTile((byte)6,goalPos[0]/tileWidth,goalPos[1]/tileHeight);
    }

    // Builds the main game map
    public void loadMainMap() {
        // The same as loadBonusMap but on map 0; winLevel uses it for the level-complete screen.
        loadMap((short)0);
        setTile((byte)6,playerPos[0]/tileWidth,playerPos[1]/tileHeight);
        setTile((byte)6,goalPos[0]/tileWidth,goalPos[1]/tileHeight);
    }

    /**
     * Rebuilds all per-level state from levelData[mapIndex]: grid, counters, crates, pendings,
     * player motion and view offsets, then the background buffers. Callers reset timeLeft and
     * state themselves.
     */
    public void loadMap(short mapIndex) {
        System.gc(); // run garbage collection to prevent OutOfMemoryExceptions
        // Extract the width and height of the map
        mapCols = (byte)levelData[mapIndex].charAt(0);
        mapRows = (byte)levelData[mapIndex].charAt(1);
        map = new byte[mapCols][mapRows];
        for (byte x=0; x<mapCols; x++) {
            for (byte y=0;y<mapRows;y++) {
                // Cells are stored row by row: with five columns, for example, cell x=1, y=2 is
                // read from index 2+1+2*5 = 13.
                map[x][y] = (byte)levelData[mapIndex].charAt(2+x+y*mapCols);
            }
        }
        // Both counters restart before the scan below counts gold and crates.
        crateTotal = 0;
        goldLeft = 0;
        // For example, 14 columns of 12-pixel tiles give a map 168 pixels wide.
        mapPixelWidth = (short)(mapCols*tileWidth);
        mapPixelHeight = (short)(mapRows*tileHeight);
        // Two tile heights, added to the clip that drawFull restores after a message box.
        bottomPad = (short)(tileHeight*2);
        fullWidth=screenWidth;
        // The offsets are zeroed so the status values below are derived from them; the real view
        // position is computed further down.
        mapOffsetX = 0;
        mapOffsetY = 0;
        statusClipX = mapOffsetX;
        statusY = (short)(mapOffsetY+viewHeight);
        textX = (short)(statusClipX+tileWidth+font.stringWidth(""));
        // Half the screen minus one and a half digits: a 176-pixel screen with 8-pixel digits
        // gives 88-8-4 = 76.
        digitX=(short)(fullWidth/2-charWidth-charWidth/2);
        // Scan the map for the special tiles
        for (byte y=0; y<mapRows; y++) {
            for (byte x=0; x<mapCols; x++) {
                if (map[x][y]==10) {
                    // Found the starting position for the player
                    playerPos[0] = (short)(x*tileWidth); // the x pixel position
                    playerPos[1] = (short)(y*tileHeight); // the y pixel position
                    map[x][y]=10;
                } else if (map[x][y]==6) {
                    // Found the level goal
                    goalPos[0] = (short)(x*tileWidth); // the x pixel position
                    goalPos[1] = (short)(y*tileHeight); // the y pixel position
                    map[x][y]=10;
                } else if (map[x][y]==5) {
                    goldLeft++;
                } else if (map[x][y]==11) {
                    // A crate
                    crateTotal++;
                } else if (map[x][y]==9) {
                    map[x][y]=10;
                }
            }
        }
        // Create the crates, scanning the map for the correct tiles
        crates = new Crate[crateTotal];
        int k=0;
        for (byte x=0; x<mapCols; x++) {
            for (byte y=0;y<mapRows;y++) {
                if (map[x][y]==11) {
                    crates[k] = new Crate(x*tileWidth,y*tileHeight,2);
                    map[x][y] = 10;
                    k++; // onto the next crate
                }
            }
        }
        // Player motion starts at rest, facing left, with a walking frame of 0.
        moveState=0;
        stepDelay=50;
        frame = 0;
        facing = Canvas.LEFT;
        // Pendings from the previous map are discarded along with any pending the player was
        // using.
        pendings=new Vector();
        // reset the value of the currentPending object
        currentPending=null;
        pendingKey=-1;
        stepSize=3; // the number of pixels to move by during each step
        animStep=2;
        // Position the view correctly
        int playerCenterX=playerPos[0]+lastTileWidth/2;
        int playerCenterY=playerPos[1]+lastTileHeight/2;
        // A map narrower than the view is centred, for example (176-168)/2 = 4; otherwise the
        // offset is clamped so no area beyond the map's left or right edge is shown.
        if (mapPixelWidth<=viewWidth) {
            // Map does not completely fill the viewing area
            mapOffsetX=(short)((viewWidth-mapPixelWidth)/2);
        } else if (playerCenterX<=halfViewWidth) {
            // Player in left half of screen
            mapOffsetX=0;
        } else if (playerCenterX>=mapPixelWidth-halfViewWidth) {
            // Player in right half of screen
            mapOffsetX=(short)(viewWidth-mapPixelWidth);
        } else {
            mapOffsetX=(short)(halfViewWidth-playerCenterX);
        }
        // The same rule applied vertically with the view height.
        if (mapPixelHeight<=viewHeight) {
            // Map does not completely fill the viewing area
            mapOffsetY=(short)((viewHeight-mapPixelHeight)/2);
        } else if (playerCenterY<=halfViewHeight) {
            // Player in top half of screen
            mapOffsetY=0;
        } else if (playerCenterY>=mapPixelHeight-halfViewHeight) {
            // Player in bottom half of screen
            mapOffsetY=(short)(viewHeight-mapPixelHeight);
        } else {
            mapOffsetY=(short)(halfViewHeight-playerCenterY);
        }
        // The scroll tests in moveDown and moveRight read these edges, which must be recomputed
        // whenever an offset changes.
        mapRightEdge  = (short)(mapOffsetX+mapPixelWidth);
        mapBottomEdge = (short)(mapOffsetY+mapPixelHeight);
        // Build the background image for optimisation purposes
        buildBackground();
    }

    // Renders the background and map tiles into four off-screen buffers
    public void buildBackground() {
        // The sizes are recomputed from the array itself, matching the values loadMap just set.
        mapPixelWidth = (short)(tileWidth*map.length);
        mapPixelHeight = (short)(tileHeight*map[0].length);
        bufferTiles=null;
        int xx, yy, bgYStart, pw, ph;
        int x=0, ty2, tx2;
        // The first half takes the larger share of an odd count: 15 columns give 180-7*12 = 96
        // pixels on the left and 84 on the right, both multiples of the tile size.
        cellBufW = mapPixelWidth - (map.length/2*tileWidth);
        cellBufH = mapPixelHeight - (map[0].length/2*tileHeight);
        // bufferTiles[0][*] is the left half and [1][*] the right half; [*][0] is the top half and
        // [*][1] the bottom half.
        bufferTiles=new Image[2][2];
        for (int ct=0;ct<2;ct++) {
            for (int ct2=0;ct2<2;ct2++) {
                // Index 1 in either direction takes the remainder of the map after the first half.
                pw=(ct==1?mapPixelWidth-cellBufW:cellBufW);
                ph=(ct2==1?mapPixelHeight-cellBufH:cellBufH);
                bufferTiles[ct][ct2]=Image.createImage(pw,ph);
                Graphics g=bufferTiles[ct][ct2].getGraphics();
                g.setColor(0x000000);
                // Filling the whole map size is harmless, since drawing outside the image is
                // clipped.
                g.fillRect(0, 0, mapPixelWidth, mapPixelHeight);
                // Three 40-pixel bands are drawn: the image's first 40-pixel column across the top
                // of the map, and its second and third columns as the last two bands at the
                // bottom. For a 168-pixel map, bgYStart is 48 and the bottom bands start at 88 and
                // 128. Maps shorter than 120 pixels clamp it to 0, so the bands stack from the
                // top.
                bgYStart=mapPixelHeight-120;
                if (bgYStart<0) bgYStart=0;
                // Negative offsets move map coordinates into this buffer's own coordinates, so one
                // loop over the whole map width fills each quarter with its part.
                xx=-ct*cellBufW;
                yy=-ct2*cellBufH;
                for (x = 0; x < mapPixelWidth; x += 40) {
                    g.setClip(x+xx, yy, 40, 40);
                    g.drawImage(bgTilesImage, x+xx, yy, Graphics.LEFT|Graphics.TOP);
                    g.setClip(x+xx, 40+bgYStart+yy, 40, 40);
                    // Drawing the image 40 or 80 pixels to the left under a 40-pixel clip shows
                    // only that slice of the strip.
                    g.drawImage(bgTilesImage, x+xx-40, 40+bgYStart+yy, Graphics.LEFT|Graphics.TOP);
                    g.setClip(x+xx, 80+bgYStart+yy, 40, 40);
                    g.drawImage(bgTilesImage, x+xx-80, 80+bgYStart+yy, Graphics.LEFT|Graphics.TOP);
                }
            }
        }
        // Each cell goes into the buffer that contains its top-left pixel, at that pixel modulo
        // the buffer size. The buffer sizes are tile multiples, so the whole tile fits in one
        // buffer.
        Graphics g;
        xx=0;
        yy=0;
        for (int x2=0;x2<map.length;x2++) {
            yy=0;
            for (int y2=0;y2<map[0].length;y2++) {
                tx2=xx%cellBufW;
                ty2=yy%cellBufH;
                g=bufferTiles[xx/cellBufW][yy/cellBufH].getGraphics();
                // Value 7 is drawn with tile 0 and value 10 is skipped, leaving the background;
                // every other value indexes tileSet directly, so values here must lie between 0
                // and 9.
                if (map[x2][y2]==5) {
                    tileSet[5].draw(g,tx2,ty2);
                } else if (map[x2][y2]==7) {
                    tileSet[0].draw(g,tx2,ty2);
                } else if (map[x2][y2]!=10) {
                    // Draw the next tile
                    tileSet[map[x2][y2]].draw(g,tx2,ty2);
                }
                yy=yy+tileHeight;
            }
            xx=xx+tileWidth;
        }
    }

    // Updates the game
    public void update() {
        // The checks run in a fixed order: paused, not shown, queued level load, queued pause, and
        // then the state action.
        if (paused) return; // no updating allowed when paused
        if (!isShown()) return; // no updating allowed when not the current visible screen
        // The queued load runs here rather than in commandAction, so it happens after paint has
        // shown the loading message.
        if (requestedLevel!=-1) {
            // A new level was requested
            // Load the new level
            startLevel(requestedLevel);
            requestedLevel=-1;
            return;
        }
        // Pausing between ticks, with a forced repaint, leaves the screen showing the pause text
        // before updates stop.
        if (pauseRequested) {
            // Pause the game
            paused=true;
            pauseRequested=false;
            repaint();
            serviceRepaints();
            return;
        }

        switch (state) {
            // State 1 is normal play: one game step per update.
            case 1:
                tickCount += 50;
                tick();
                break;
            // After a lost life, the screen holds for one second before retryLevel.
            case 3:
                // Player has lost a life
                if (System.currentTimeMillis()-stateStart>=1000) {
                    retryLevel();
                }
                break;
            // After the one-second intro, play begins and the timer restarts, so the seconds
            // countdown starts from this moment.
            case 4:
                // Display the level intro for at least 1 second
                if (System.currentTimeMillis()-stateStart>=1000) {
                    state=1;
                    stateStart=System.currentTimeMillis();
                }
                break;
            // Every 250 ms the player frame advances and every crate alternates between frames 6
            // and 7 ((6+1)%2+6 = 7, (7+1)%2+6 = 6). Starting at frame 9, the first step redraws
            // frame 10 and the second reaches 11, which calls loseLife, so the sequence lasts
            // about 500 ms.
            case 5:
                // Death animation
                if (System.currentTimeMillis()-stateStart>=250) {
                    stateStart=System.currentTimeMillis();
                    frame++;
                    for (byte i=0;i<crateTotal;i++) {
                        crates[i].frame=(byte)((crates[i].frame+1)%2+6);
                    }
                    if (frame<11) {
                        needRedraw=true;
                        repaint();
                        break;
                    }
                    loseLife(); // lose a life
                }
                break;
            // checkGoal runs once per update, walking the player and converting time to score.
            case 6:
                // Level completed, count down the remaining time
                checkGoal();
                break;
            // The level-complete screen holds for three seconds before nextLevel.
            case 8:
                // Wait 3 seconds before the next level
                if (System.currentTimeMillis()-stateStart>=3000) {
                    nextLevel();
                }
                break;
            case 9:
                runEnding();
                break;
            // States 7 and -1 do nothing here, so the last drawn screen stays until a menu command
            // queues a level.
            default:
                break;
        }
    }

    // Draws the score board
    private void drawHud(Graphics g) {
        // The panel image is drawn at statusY with the gold, lives and time counters in black at
        // fixed x positions, 2 pixels below the panel top.
        g.drawImage(panelImage, 0, statusY, Graphics.TOP|Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0x000000);
        g.drawString(goldLeft+"", 18, statusY + 2, Graphics.TOP|Graphics.LEFT);
        g.drawString(""+lives, 59, statusY + 2, Graphics.TOP|Graphics.LEFT);
        g.drawString(timeLeft+"", 96, statusY + 2, Graphics.TOP|Graphics.LEFT);
    }

    // The core game algorithm - controls all the movement and logic
    public void tick() {
        // The held key passes through the midlet as a byte, and its result is used as the key; the
        // value -999 ends the game instead of moving.
        int key = midlet.transferByte((byte)pendingKey);
        if (key==-999) {
            gameOver();
            return;
        }
        // The player moves before the collision checks, so they test the new position.
        movePlayer(key);
        // Check for the player being inside a solid tile
        if (map[playerPos[0]/tileWidth][playerPos[1]/tileHeight] == 0) {
            // Death sequence
            stateStart = System.currentTimeMillis();
            // The player's top-left pixel lies in a cell of value 0, which is also the value a
            // pending writes back when it reaches state 3. The death sequence starts: state 5 from
            // frame 9, with every crate at frame 6, and update animates it.
            state = 5;
            frame=9;
            for (byte i=0;i<crateTotal;i++) {
                crates[i].frame=6;
            }
            needRedraw=true;
            repaint();
            // Plays sound 2 once.
            playMusic(2,1);
            onDelay(200);
            return;
        }
        // Iterate through the current pendings
        for (byte i = 0; i < pendings.size(); i++) {
            Pending p = (Pending)pendings.elementAt(i);
            p.update(); // update the pending
            if (p.finished) {
                continue;
            }
            switch (p.state) {
                case 0:
                    // Update the tiles
                    if (map[p.cell[0]][p.cell[1]] == 1) {
                        setTile((byte)8, p.cell[0], p.cell[1]);
                    } else if (map[p.cell[0]][p.cell[1]] == 8) {
                        setTile((byte)9, p.cell[0], p.cell[1]);
                    } else if (map[p.cell[0]][p.cell[1]] == 9) {
                        // tile already at its last step so do nothing
                    } else {
                        setTile((byte)1, p.cell[0], p.cell[1]);
                    }
                    break;
                case 1:
                    setTile((byte)100, p.cell[0], p.cell[1]);
                    p.finished = true;
                    break;
                case 2:
                    // Update the tiles
                    if (map[p.cell[0]][p.cell[1]] == 9) {
                        setTile((byte)8, p.cell[0], p.cell[1]);
                    } else if (map[p.cell[0]][p.cell[1]] == 8) {
                        setTile((byte)1, p.cell[0], p.cell[1]);
                    } else if (map[p.cell[0]][p.cell[1]] == 1) {
                        // tile already at its first step so do nothing
                    } else {
                        setTile((byte)9, p.cell[0], p.cell[1]);
                    }
                    break;
                case 3:
                    setTile((byte)0, p.cell[0], p.cell[1]);
                    pendings.removeElement(p);
                    // removeElement shifts the later pendings down by one, so the index steps back
                    // so that the next one is not skipped.
                    i--; // the next pending has moved into this place
                    break;
                default:
                    break;
            }
        }
        // Check for the player being caught by a crate
        for (byte i=0;i<crateTotal;i++) {
            crates[i].update(playerPos[0],playerPos[1]);
            if (crates[i].hitsPlayer()) {
                // Crate death sequence
                stateStart = System.currentTimeMillis();
                state = 5;
                frame=9;
                for (byte j=0;j<crateTotal;j++) {
                    crates[j].frame=6;
                }
                needRedraw=true;
                repaint();
                playMusic(2,1);
                onDelay(200);
                return;
            }
        }
        // Draw the screen
        repaint();
        serviceRepaints();
        // Check if all the gold has been collected and the goal reached
        if (goldLeft <= 0 && playerPos[0]==goalPos[0] && playerPos[1]==goalPos[1]) {
            winLevel();
        }
        // Only whole seconds are taken off, and the remainder carries over: after 2350 ms,
        // timeLeft drops by 2 and stateStart is set 350 ms back so the next second ends on time.
        int timePassed=(int)(System.currentTimeMillis()-stateStart);
        int seconds=timePassed/1000;
        if (seconds>0&&timeLeft>0) {
            // Subtract from remaining time left
            stateStart=System.currentTimeMillis()-timePassed%1000;
            timeLeft-=seconds;
            scoreDirty=true; // need to redraw the score
        }
    }

    // Only draws the visible game map
    public void drawGame(Graphics g) {
        // The view is clipped and the four buffers are redrawn every frame, so a cell changed by
        // setTile shows on the next paint.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        // Draw the game background
        for (int x=0;x<2;x++) {
            for (int y=0;y<2;y++) {
                g.drawImage(bufferTiles[x][y],mapOffsetX+x*cellBufW,mapOffsetY+y*cellBufH,Graphics.LEFT|Graphics.TOP);
            }
        }
        // Blinking marker
        if (midlet.state==GoldMiner.STATE_SAVING && blinkOn) {
            g.setColor(0xFF0000);
            g.drawString("", 1, viewY + 1, Graphics.LEFT|Graphics.TOP );
        }
        // The blink toggles whenever more than 300 ms have passed, checked during painting.
        if (System.currentTimeMillis()-blinkTime>300) {
            blinkOn=!blinkOn;
            blinkTime=System.currentTimeMillis();
        }
        // Draw each crate
        for (int x=0;x<crateTotal;x++) {
            crates[x].draw(g);
        }
        // Draw the player
        drawPlayer(g);
        // Restore the original clipping area
        g.setClip(0,0,screenWidth,screenHeight);
        // Draw the score board if required
        if (scoreDirty) {
            drawHud(g);
            scoreDirty=false;
        }
    }

    // Monitors the player's progress towards the goal after level completion
    public void checkGoal() {
        // Called once per update in state 6. Until the player reaches the goal he is walked right
        // one step per call; each call converts up to 4 time units into 2 points apiece, and the
        // next state is chosen only after arrival with no time left.
        if (playerPos[0]==goalPos[0]&&playerPos[1]==goalPos[1]) {
            // The player has reached the end goal
            if (timeLeft<=0) {
                // With nine map strings, levels 7 and above lead to the bonus map, whose ending
                // sequence replaces the next level.
                if (level>=levelData.length-2) {
                    // Move onto the bonus map
                    levelComplete=false;
                    endStarted=false;
                    endDone=false;
                    state=9;
                    loadBonusMap(); // load the bonus level
                    stateStart=System.currentTimeMillis();
                } else {
                    // The highest level reached becomes level+1 only when it grows, and is then
                    // saved.
                    if (level>=maxLevelReached) {
                        // New max level reached, so save it
                        maxLevelReached=(byte)(level+1);
                        MenuScreen.saveLevel();
                    }
                    // State 8 holds the completion screen for three seconds before nextLevel.
                    state=8;
                    stateStart=System.currentTimeMillis();
                }
                // The final call returns before the conversion below, so no points are added after
                // time reaches zero.
                return;
            }
        } else {
            // Walk the player right towards the goal
            movePlayer(Canvas.RIGHT);
        }
        // Convert the remaining time into score
        if (timeLeft<4) {
            score+=timeLeft*2;
            timeLeft=0;
        } else {
            timeLeft-=4;
            score+=8;
        }
        // The best score shown follows the current score live once it is passed.
        if (score>bestScore) bestScore=score;
        repaint();
        serviceRepaints();
    }

    // Draws the level completion screen
    public void drawIntro(Graphics g) {
        // Paints the state 6 screen: a black screen, the map buffers, the level title 2 pixels
        // from the top, the score label and value centred, the player until he reaches the goal,
        // and the panel.
        int y;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x0);
        g.fillRect(0,0,screenWidth,screenHeight);
        for (int x=0;x<2;x++) {
            for (int y2=0;y2<2;y2++) {
                g.drawImage(bufferTiles[x][y2],mapOffsetX+x*cellBufW,mapOffsetY+y2*cellBufH,Graphics.LEFT|Graphics.TOP);
            }
        }
        g.setFont(font);
        g.setColor(0xffffff);
        // The running y starts at viewY+10 and advances by 18 and 14, so the label sits 42 pixels
        // and the score 54 pixels below viewY.
        y = viewY + 10;
        g.drawString(TextResources.formatString(25,new String[]{""+level}), screenWidth/2, 2, Graphics.TOP|Graphics.HCENTER);
        y += 18;
        // Draw "Score:" label
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        y += 14;
        g.drawString(TextResources.getString(30), screenWidth/2, y , Graphics.TOP|Graphics.HCENTER);
        // Draw the score
        y += 12;
        g.drawString(""+score,screenWidth/2,y,Graphics.TOP|Graphics.HCENTER);
        if (playerPos[0]!=goalPos[0]||playerPos[1]!=goalPos[1]) {
            // Hide the player once at the goal
            drawPlayer(g);
        }
        drawHud(g);
    }

    // Advances the final animation
    public void runEnding() {
        // Runs the ending in three phases: walk the player right to the goal, wait two seconds,
        // then show the end image until a key is pressed, when the score is recorded and endDone
        // stops further work.
        if (endDone) return;
        if (endStarted) {
            // The end image stays until a key is pressed
            if (pendingKey!=-1) {
                // Record the score
                midlet.saveGame();
                // The game is saved before the score goes to the high-score table, which receives
                // the main menu.
                midlet.highScores.addScore(score, MenuScreen.mainMenu);
                endDone=true;
                stateStart=System.currentTimeMillis();
            }
        } else {
            if (levelComplete) {
                // Pause for 2 seconds before showing the end image
                if (System.currentTimeMillis()-stateStart>=2000) {
                    endStarted=true;
                    // Clears any key still held so the image is not dismissed immediately.
                    pendingKey=-1;
                    repaint();
                    serviceRepaints();
                }
            } else {
                if (playerPos[0]==goalPos[0]&&playerPos[1]==goalPos[1]) {
                    // Load the end image
                    levelComplete=true;
                    try {
                        // The end image is loaded only here; a load failure is ignored and the
                        // sequence continues.
                        endImage=Image.createImage("/images/end.png");
                    }
                    catch (Exception ex) {
                    }
                    stateStart=System.currentTimeMillis();
                } else {
                    // Walk the player right towards the goal
                    movePlayer(Canvas.RIGHT);
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    // Draw the bonus ending animation
    public void drawEnding(Graphics g) {
        // Before the end image, the map buffers are drawn with drawMap over them, and the player
        // is hidden once at the goal; afterwards only the full-screen end image is drawn.
        if (endStarted) {
            g.setClip(0,0,screenWidth,screenHeight);
            g.drawImage(endImage,0,0,Graphics.LEFT|Graphics.TOP);
        } else {
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            for (int x=0;x<2;x++) {
                for (int y=0;y<2;y++) {
                    g.drawImage(bufferTiles[x][y],mapOffsetX+x*cellBufW,mapOffsetY+y*cellBufH,Graphics.LEFT|Graphics.TOP);
                }
            }
            drawMap(g);
            if (!levelComplete) {
                drawPlayer(g);
            }
        }
    }

    // Draws the game map
    private void drawMap(Graphics g) {
        // Draws only the cells the view can show, working out the first cell from the map offset
        // and its screen position from the remainder.
        byte startCol,startRow,endCol,endRow;
        int drawX, drawY;
        // Find the first column and row to be drawn
        startCol = (byte)(-mapOffsetX/tileWidth);
        startRow = (byte)(-mapOffsetY/tileHeight);
        // Trap for off-screen maps
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        // Find the last column and row to be drawn
        endCol = (byte)(startCol+viewWidth/tileWidth+1);
        endRow = (byte)(startRow+viewHeight/tileHeight+1);
        // Trap for off-screen maps
        if (endCol>=mapCols) endCol = (byte)(mapCols - 1);
        if (endRow >= mapRows) endRow = (byte)(mapRows - 1);
        // Calculate the initial drawing position
        if (mapOffsetX < 0) drawX = (mapOffsetX%tileWidth)+viewX;
        else drawX=mapOffsetX+viewX;
        if (mapOffsetY < 0) drawY = (mapOffsetY%tileHeight)+viewY;
        else drawY=mapOffsetY+viewY;

        // Draw the required tiles in the range selected above
        for (byte row=startRow;row<=endRow;row++) {
            // Draw a row of map tiles
            int tileX=drawX;
            for (byte col=startCol;col<=endCol;col++) {
                // Draw a single tile
                if (map[col][row]<=9) {
                    tileSet[map[col][row]].draw(g,tileX,drawY);
                }
                tileX+=tileWidth;
            }
            drawY+=tileHeight;
        }
    }

    // Returns a pending found at the specified map coordinates
    public Pending findPending(int x, int y) {
        // A linear search on cell coordinates that returns the first matching pending, or null
        // when none matches.
        for (byte i = 0; i < pendings.size(); i++) {
            Pending p = (Pending)pendings.elementAt(i);
            if (p.cell[0] == x && p.cell[1] == y)
                return p;
        }
        return null;
    }

    public void drawFull(Graphics g) {
        // Used whenever needRedraw is set: it clears the view, draws the buffers, the player
        // (except in states 8 and 6), the crates, the panel, and then a message chosen by lives
        // and state.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(0x0);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        // Draw the background
        for (byte x=0;x<2;x++) {
            for (byte y=0;y<2;y++) {
                g.drawImage(bufferTiles[x][y],mapOffsetX+x*cellBufW,mapOffsetY+y*cellBufH,Graphics.LEFT|Graphics.TOP);
            }
        }
        if (state != 8 && state != 6) {
            // Draw the player
            drawPlayer(g);
        }
        // Draw the crates
        for (byte i = 0; i < crateTotal; i++) {
            crates[i].draw(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draw score board
        drawHud(g);
        // Marker shown while the game is recorded
        if (midlet.state==GoldMiner.STATE_SAVING) {
            g.setColor(0xFF0000);
            g.drawString("", 1, 1, Graphics.LEFT|Graphics.TOP );
        }
        // Display relevant messages
        // These depend on what state the game is currently in
        if (lives<=0) {
            g.drawImage(gameOverImage,screenWidth/2,viewY+halfViewHeight,Graphics.VCENTER|Graphics.HCENTER);
        } else {
            String[] textStrings; // the text to be displayed
            switch (state) {
                case 4:
                    // "get ready" message
                    g.drawImage(readyImage,screenWidth/2,viewY+halfViewHeight,Graphics.VCENTER|Graphics.HCENTER);
                    textStrings=null;
                    break;
                case 7:
                    // text message box
                    textStrings = new String[1];
                    textStrings[0]=TextResources.getString(19);
                    break;
                default:
                    textStrings=null; // no text
            }
            if (textStrings!=null) {
                // Draw the word text
                short maxStringWidth=0, width;
                byte i;
                short boxWidth=0, boxHeight=0, boxTop=0, boxLeft=0;
                for (i = 0; i < textStrings.length; i++) {
                    // find the maximum text string width
                    if ((width=(short)font.stringWidth(textStrings[i])) > maxStringWidth) {
                        maxStringWidth = width;
                    }
                    boxHeight += (font.getHeight() + 2);
                }
                boxWidth = (short)(maxStringWidth + 4);
                // resize the box (if need be) to fit on the screen
                if (boxWidth >= screenWidth) {
                    boxWidth = (short)(screenWidth - 1);
                }
                if (boxHeight >= screenHeight) {
                    boxHeight = (short)(screenHeight - 1);
                }
                // reposition the message box to centre of screen
                boxLeft = (short)(boxWidth >= screenWidth ? 0 : (screenWidth - boxWidth) / 2);
                boxTop = (short)(boxHeight >= screenHeight ? 0 : (screenHeight - boxHeight) / 2);
                // rebuild the clipping to include the whole screen
                g.setClip(0, 0, screenWidth, screenHeight);
                // fill in the background colour of the message box
                g.setColor(255, 255, 255);
                g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
                g.setColor(0, 0, 0);
                for (i = 0; i < textStrings.length; i++) {
                    g.drawString(textStrings[i], screenWidth / 2, boxTop + 2 + font.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawRect(boxLeft, boxTop, boxWidth, boxHeight);
                // The clip goes back to the view extended by bottomPad rather than to the whole
                // screen.
                g.setClip(viewX, viewY, viewWidth, viewHeight + bottomPad);
            }
        }
    }

    // Moves the player on the game map
    // moveState: 0 normal, 1 climbing, 2 falling, 3 inside a type 4 tile, 4 using
    public void movePlayer(int key) {
        // Falling: the key is ignored, and each call moves down one step until the cell below
        // stops the player. On the bottom row at a cell edge nothing happens and the player stays
        // in this state.
        if (moveState == 2) {
            if (playerPos[1] % tileHeight == 0) {
                // At the edge of a cell, so check whether the tile underneath can be fallen through
                int y=playerPos[1]/tileHeight+1;
                if (y<mapRows) {
                    int x=playerPos[0]/tileWidth;
                    // Values above 3 can be fallen through; 3 and below end the fall, restoring
                    // the standing frame for the direction faced.
                    if (map[x][y]>3) {
                        moveDown();
                    } else {
                        switch (facing) {
                            case Canvas.LEFT:
                                frame = 0;
                                break;
                            case Canvas.RIGHT:
                                frame = 2;
                                break;
                            default:
                                break;
                        }
                        moveState = 0;
                    }
                }
            } else {
                // Not at the edge of a cell so just move down
                moveDown();
                // On reaching a cell edge, gold is collected and a cell of value 4 enters
                // moveState 3. Otherwise the fall stops on a cell below of 3 or less, also
                // checking the right-hand column when the player straddles two; a cell set to 100
                // by a pending never stops it.
                if (playerPos[1] % tileHeight == 0) {
                    // At the edge of a cell boundary
                    int x=playerPos[0]/tileWidth;
                    int y=playerPos[1]/tileHeight;
                    collectGold(x,y);
                    if (map[x][y]==4) {
                        frame=6;
                        moveState=3;
                    } else if (map[x][y]!=100&&
                            (map[x][y+1]<=3||
                            (playerPos[0]%tileWidth!=0&&map[x+1][y+1]<=3))) {
                        // The player can no longer fall any further
                        switch (facing) {
                            case Canvas.LEFT:
                                frame = 0;
                                break;
                            case Canvas.RIGHT:
                                frame = 2;
                                break;
                            default:
                                break;
                        }
                        moveState = 0;
                        onDelay(50);
                    }
                }
            }
        } else if (moveState == 3) {
            // Inside a cell of value 4, UP starts climbing only into a cell of value 3. Within one
            // step of a column edge, the first press snaps the player onto it: at x=27 (3 px in)
            // column 24/12 = 2 is tested and the player moves left to 24, and at x=33 (9 px in)
            // column 36/12 = 3 is tested and the player moves right to 36.
            switch (key) {
                case Canvas.UP: {
                    int dx=playerPos[0]%tileWidth;
                    if (dx==0) {
                        int top=playerPos[1]-stepSize;
                        if (top>=0) {
                            int y=top/tileHeight;
                            int x=playerPos[0]/tileWidth;
                            if (map[x][y]==3) {
                                facing=Canvas.UP;
                                moveState=1;
                                frame=(byte)((frame+1)%2+4);
                                moveUp();
                                return;
                            }
                        }
                        break;
                    }
                    if (dx==stepSize) {
                        int top=playerPos[1]-stepSize;
                        if (top>=0) {
                            int y=top/tileHeight;
                            int x=(playerPos[0]-stepSize)/tileWidth;
                            if (map[x][y]==3) {
                                facing=Canvas.UP;
                                moveState=1;
                                frame=(byte)((frame+1)%2+4);
                                moveLeft();
                                return;
                            }
                        }
                        break;
                    }
                    if (dx==tileWidth-stepSize) {
                        int top=playerPos[1]-stepSize;
                        if (top>=0) {
                            int y=top/tileHeight;
                            int x=(playerPos[0]+stepSize)/tileWidth;
                            if (map[x][y]==3) {
                                facing=Canvas.UP;
                                moveState=1;
                                frame=(byte)((frame+1)%2+4);
                                moveRight();
                                return;
                            }
                        }
                    }
                    break;
                }
                // Aligned to a column, the move happens only if the cell to the left is 3 or more.
                // Otherwise the player moves, and at the next edge collects gold and then either
                // stays in a 4 cell, stands on a cell below 3, stands on a 3 cell below, or starts
                // falling.
                case Canvas.LEFT:
                    facing = Canvas.LEFT;
                    if (playerPos[0] % tileWidth == 0) {
                        int x=playerPos[0]/tileWidth-1;
                        if (x>=0) {
                            int y=playerPos[1]/tileHeight;
                            if (map[x][y]>=3) {
                                frame = (byte)((frame + 1) % 2 + 6);
                                moveLeft();
                            }
                        }
                        break;
                    }
                    frame = (byte)((frame + 1) % 2 + 6);
                    moveLeft();
                    if (playerPos[0] % tileWidth == 0) {
                        // Now at a cell boundary, so check whether the player starts falling
                        int x=playerPos[0]/tileWidth;
                        int y=playerPos[1]/tileHeight;
                        collectGold(x,y);
                        if (map[x][y]!=4) {
                            byte below=map[x][y+1];
                            if (below<3) {
                                switch (facing) {
                                    case Canvas.LEFT:
                                        frame = 0;
                                        break;
                                    case Canvas.RIGHT:
                                        frame = 2;
                                        break;
                                    default:
                                        break;
                                }
                                moveState = 0;
                                break;
                            }
                            if (below==3) {
                                frame = 4;
                                moveState = 0;
                                break;
                            }
                            frame = 8;
                            moveState = 2;
                        }
                    }
                    break;
                // The mirror of LEFT, checking the column to the right against mapCols.
                case Canvas.RIGHT:
                    facing = Canvas.RIGHT;
                    if (playerPos[0] % tileWidth == 0) {
                        int x=playerPos[0]/tileWidth+1;
                        if (x<mapCols) {
                            int y=playerPos[1]/tileHeight;
                            if (map[x][y]>=3) {
                                frame = (byte)((frame + 1) % 2 + 6);
                                moveRight();
                            }
                        }
                        break;
                    }
                    frame = (byte)((frame + 1) % 2 + 6);
                    moveRight();
                    if (playerPos[0] % tileWidth == 0) {
                        // Now at a cell boundary, so check whether the player starts falling
                        int x=playerPos[0]/tileWidth;
                        int y=playerPos[1]/tileHeight;
                        collectGold(x,y);
                        if (map[x][y]!=4) {
                            byte below=map[x][y+1];
                            if (below<3) {
                                switch (facing) {
                                    case Canvas.LEFT:
                                        frame = 0;
                                        break;
                                    case Canvas.RIGHT:
                                        frame = 2;
                                        break;
                                    default:
                                        break;
                                }
                                moveState = 0;
                                break;
                            }
                            if (below==3) {
                                frame = 4;
                                moveState = 0;
                                break;
                            }
                            frame = 8;
                            moveState = 2;
                        }
                    }
                    break;
                // A passable cell (above 3) below lets the player drop one step directly, without
                // moveDown, so the view does not scroll on this step, and start falling; otherwise
                // the player simply leaves moveState 3.
                case Canvas.DOWN: {
                    int x=playerPos[0]/tileWidth;
                    int y=playerPos[1]/tileHeight+1;
                    if (map[x][y]>3) {
                        // Drop out of the tile
                        playerPos[1]+=stepSize;
                        frame = 8;
                        moveState = 2;
                        break;
                    }
                    switch (facing) {
                        case Canvas.LEFT:
                            frame = 0;
                            break;
                        case Canvas.RIGHT:
                            frame = 2;
                            break;
                        default:
                            break;
                    }
                    moveState = 0;
                    break;
                }
                default:
                    break;
            }
        } else if (moveState == 4) {
            // The use action, entered by FIRE. A pending can start only from a row-aligned
            // position; the offset within the tile picks the target, which is always the cell one
            // below and one beside (in the facing direction) the column the player snaps to. The
            // target must hold 0 with a 10 above it.
            if (currentPending == null) {
                switch (facing) {
                    case Canvas.LEFT:
                        if (playerPos[0]>=halfTileWidth&&playerPos[1] % tileHeight == 0) {
                            int offset = playerPos[0] % tileWidth;
                            // Less than half a tile in, the player snaps back to the current
                            // column and the target is one column left; for example x=20 is 8 px
                            // in, so the player snaps forward to 24 and the target is column 1.
                            if (offset<halfTileWidth) {
                                // smaller half of tile
                                int i = playerPos[0]/tileWidth - 1;
                                int j = playerPos[1]/tileHeight + 1;
                                if (map[i][j] == 0 && map[i][j-1] == 10) {
                                    // With a crate standing above the target, a pending is added
                                    // directly in state 2, the player does not move, and the
                                    // branch falls through to moveState 0.
                                    if (isCrateAt(i, j)) {
                                        currentPending=new Pending(i,j);
                                        currentPending.state = 2;
                                        pendings.addElement(currentPending);
                                        currentPending=null;
                                    } else {
                                        playerPos[0] -= offset;
                                        collectGold(i + 1, j - 1);
                                        currentPending = new Pending(i, j);
                                        pendings.addElement(currentPending);
                                        // The new pending stays as currentPending and the early
                                        // return keeps moveState 4, so the player waits until the
                                        // pending reaches state 1.
                                        playMusic(1,1);
                                        return;
                                    }
                                }
                            } else {
                                // larger half of tile
                                int i = playerPos[0]/tileWidth;
                                int j = playerPos[1]/tileHeight + 1;
                                if (map[i][j] == 0 && map[i][j-1] == 10) {
                                    if (isCrateAt(i, j)) {
                                        currentPending=new Pending(i,j);
                                        currentPending.state = 2;
                                        pendings.addElement(currentPending);
                                        currentPending=null;
                                    } else {
                                        playerPos[0] = (short)(playerPos[0] - offset + tileWidth);
                                        collectGold(i + 1, j - 1);
                                        currentPending = new Pending(i, j);
                                        pendings.addElement(currentPending);
                                        playMusic(1,1);
                                        return;
                                    }
                                }
                            }
                        }
                        break;
                    case Canvas.RIGHT:
                        // The right edge is guarded so that a target two columns ahead still lies
                        // inside the map.
                        if (playerPos[0]<mapPixelWidth-tileWidth-halfTileWidth&&playerPos[1]%tileHeight==0) {
                            int offset=playerPos[0]%tileWidth;
                            if (offset<halfTileWidth) {
                                // smaller half of tile
                                int i=playerPos[0]/tileWidth+1;
                                int j=playerPos[1]/tileHeight+1;
                                if (map[i][j]==0&&map[i][j-1]==10) {
                                    if (isCrateAt(i,j)) {
                                        currentPending=new Pending(i,j);
                                        currentPending.state=2;
                                        pendings.addElement(currentPending);
                                        currentPending=null;
                                    } else {
                                        playerPos[0]-=offset;
                                        collectGold(i-1,j-1);
                                        currentPending=new Pending(i,j);
                                        pendings.addElement(currentPending);
                                        playMusic(1,1);
                                        return;
                                    }
                                }
                            } else {
                                // larger half of tile
                                int i=playerPos[0]/tileWidth+2;
                                int j=playerPos[1]/tileHeight+1;
                                if (map[i][j]==0&&map[i][j-1]==10) {
                                    if (isCrateAt(i,j)) {
                                        currentPending=new Pending(i,j);
                                        currentPending.state=2;
                                        pendings.addElement(currentPending);
                                        currentPending=null;
                                    } else {
                                        playerPos[0]=(short)(playerPos[0]-offset+tileWidth);
                                        collectGold(i-1,j-1);
                                        currentPending=new Pending(i,j);
                                        pendings.addElement(currentPending);
                                        playMusic(1,1);
                                        return;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // When no pending started, the player returns to normal movement on the same call.
                moveState=0; // return to the default state
            } else {
                // Waiting for the pending to reach its state 1
                if (currentPending.state==1) {
                    moveState=0; // return to the default state
                    currentPending=null; // allow for the player using another pending
                }
            }
        } else if (moveState == 1) {
            // Climbing: at a row edge, UP continues only into a cell of value 3, and between edges
            // it keeps moving up without checks.
            switch (key) {
                case Canvas.UP:
                    facing = Canvas.UP;
                    if (playerPos[1] % tileHeight == 0) {
                        // At the edge of a cell
                        int y=playerPos[1]/tileHeight-1;
                        if (y>=0) {
                            int x=playerPos[0]/tileWidth;
                            if (map[x][y] == 3) {
                                frame = (byte)((frame + 1) % 2 + 4);
                                moveUp();
                            }
                        }
                        break;
                    }
                    moveUp(); // continue climbing
                    break;
                // The player leaves the climb sideways when the cell reached by one step is
                // passable (3 or more) and the player is row-aligned or the cell below it is also
                // passable.
                case Canvas.LEFT: {
                    int x=playerPos[0]-stepSize;
                    if (x>=0) {
                        int i=x/tileWidth;
                        int j=playerPos[1]/tileHeight;
                        if (map[i][j] >= 3 && (playerPos[1] % tileHeight == 0 || map[i][j+1] >= 3)) {
                            facing=Canvas.LEFT;
                            moveState=0;
                            frame=(byte)((frame+1)%2);
                            moveLeft();
                        }
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    // The right-hand test uses the player's right edge after one step: x=24 gives
                    // 24+11+3 = 38, column 3.
                    int x=playerPos[0]+tileWidth-1+stepSize;
                    if (x<mapPixelWidth) {
                        int i=x/tileWidth;
                        int j=playerPos[1]/tileHeight;
                        if (map[i][j] >= 3 && (playerPos[1] % tileHeight == 0 || map[i][j+1] >= 3)) {
                            facing=Canvas.RIGHT;
                            moveState=0;
                            frame=(byte)((frame+1)%2+2);
                            moveRight();
                        }
                    }
                    break;
                }
                // Between edges the player moves down; at the next edge, a 4 cell enters moveState
                // 3, a value above 4 starts a fall, and a 3 keeps climbing.
                case Canvas.DOWN:
                    facing = Canvas.DOWN;
                    if (playerPos[1] % tileHeight == 0) {
                        // At the edge of a cell
                        int y=playerPos[1]/tileHeight+1;
                        if (y<mapRows) {
                            int x=playerPos[0]/tileWidth;
                            if (map[x][y] >= 3) {
                                frame = (byte)((frame + 1) % 2 + 4);
                                moveDown();
                            }
                        }
                        break;
                    }
                    moveDown();
                    if (playerPos[1] % tileHeight == 0) {
                        // Start of a cell
                        int x=playerPos[0]/tileWidth;
                        int y=playerPos[1]/tileHeight;
                        if (map[x][y]==4) {
                            frame = 6;
                            moveState = 3;
                            break;
                        }
                        if (map[x][y] > 3) {
                            frame = 8;
                            moveState = 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (moveState == 0) {
            // Normal movement happens only on a key; standing still never starts a fall.
            switch (key) {
                // The same three alignment cases as inside a value-4 cell, but both the cell
                // holding the top pixel after one step and the cell below it must be 3. For y=24
                // that means rows 1 and 2; for y=27, rows 2 and 3.
                case Canvas.UP: {
                    int dx=playerPos[0]%tileWidth;
                    if (dx==0) {
                        int top=playerPos[1]-stepSize;
                        if (top>=0) {
                            int j=top/tileHeight;
                            int i=playerPos[0]/tileWidth;
                            if (map[i][j]==3&&map[i][j+1]==3) {
                                facing=Canvas.UP;
                                moveState = 1;
                                // Toggle animation
                                frame = (byte)((frame+1)%2+4);
                                moveUp();
                                return;
                            }
                        }
                        break;
                    }
                    if (dx==stepSize) {
                        int top=playerPos[1]-stepSize;
                        if (top>=0) {
                            int j=top/tileHeight;
                            int i=(playerPos[0]-stepSize)/tileWidth;
                            if (map[i][j]==3&&map[i][j+1]==3) {
                                facing=Canvas.UP;
                                moveState = 1;
                                // Toggle animation
                                frame = (byte)((frame+1)%2+4);
                                moveLeft();
                                return;
                            }
                        }
                        break;
                    }
                    if (dx==tileWidth-stepSize) {
                        int top=playerPos[1]-stepSize;
                        if (top>=0) {
                            int j=top/tileHeight;
                            int i=(playerPos[0]+stepSize)/tileWidth;
                            if (map[i][j]==3&&map[i][j+1]==3) {
                                facing=Canvas.UP;
                                moveState = 1;
                                // Toggle animation
                                frame = (byte)((frame+1)%2+4);
                                moveRight();
                                return;
                            }
                        }
                    }
                    break;
                }
                case Canvas.LEFT:
                    // Turning around toggles the walking frame, and frames stay within 0 and 1 for
                    // left and within 2 and 3 for right.
                    if (key != facing) {
                        facing = Canvas.LEFT;
                        frame = (byte)((frame + 1) % 2);
                    }
                    // Aligned to a column, values below 3 in the next cell block the move.
                    if (playerPos[0] % tileWidth == 0) {
                        int x=playerPos[0]/tileWidth-1;
                        if (x>=0) {
                            int y=playerPos[1]/tileHeight;
                            if (map[x][y] >= 3) {
                                // Toggle animation
                                frame = (byte)((frame + 1) % 2);
                                moveLeft();
                            }
                        }
                        break;
                    }
                    moveLeft(); // move left
                    if (playerPos[0] % tileWidth == 0) {
                        // Reached the left of a cell
                        int x=playerPos[0]/tileWidth;
                        int y=playerPos[1]/tileHeight;
                        // Gold is collected at each column edge reached, which is also where a
                        // value-4 cell or an open cell below is checked.
                        collectGold(x, y);
                        if (playerPos[1]%tileHeight==0&&map[x][y]==4) {
                            frame=6;
                            moveState=3;
                            break;
                        }
                        // Standing on a 3 cell never starts a fall, even above open space.
                        if (map[x][y]!=3&&map[x][y+1] > 3) {
                            frame = 8; // falling state
                            moveState = 2;
                        }
                    }
                    break;
                case Canvas.RIGHT:
                    if (key != facing) {
                        facing = Canvas.RIGHT;
                        frame = (byte)((frame + 1) % 2 + 2);
                    }
                    if (playerPos[0] % tileWidth == 0) {
                        int x=playerPos[0]/tileWidth+1;
                        if (x<mapCols) {
                            int y=playerPos[1]/tileHeight;
                            if (map[x][y] >= 3) {
                                // Toggle animation
                                frame = (byte)((frame + 1) % 2 + 2);
                                moveRight();
                            }
                        }
                        break;
                    }
                    moveRight(); // move right
                    if (playerPos[0] % tileWidth == 0) {
                        // Reached the left of a cell
                        int x=playerPos[0]/tileWidth;
                        int y=playerPos[1]/tileHeight;
                        collectGold(x, y);
                        if (playerPos[1]%tileHeight==0&&map[x][y]==4) {
                            frame=6;
                            moveState=3;
                            break;
                        }
                        if (map[x][y] != 3 && map[x][y + 1] > 3) {
                            frame = 8; // falling state
                            moveState = 2;
                        }
                    }
                    break;
                // The bottom row is excluded, and climbing down starts when the cell below is 3,
                // or when standing on a 3 with a passable cell below, using the same one-step
                // snapping as UP.
                case Canvas.DOWN: {
                    int dx=playerPos[0]%tileWidth;
                    if (dx==0) {
                        int j=playerPos[1]/tileHeight;
                        if (j<mapRows-1) {
                            int i=playerPos[0]/tileWidth;
                            if (map[i][j+1]==3||(map[i][j]==3&&map[i][j+1]>3)) {
                                facing=Canvas.DOWN;
                                moveState = 1;
                                // Toggle animation
                                frame = (byte)((frame+1)%2+4);
                                moveDown();
                                return;
                            }
                        }
                        break;
                    }
                    if (dx==stepSize) {
                        int j=playerPos[1]/tileHeight;
                        if (j<mapRows-1) {
                            int i=(playerPos[0]-stepSize)/tileWidth;
                            if (map[i][j+1]==3||(map[i][j]==3&&map[i][j+1]>3)) {
                                facing=Canvas.DOWN;
                                moveState = 1;
                                // Toggle animation
                                frame = (byte)((frame+1)%2+4);
                                moveLeft();
                                return;
                            }
                        }
                        break;
                    }
                    if (dx==tileWidth-stepSize) {
                        int j=playerPos[1]/tileHeight;
                        if (j<mapRows-1) {
                            int i=(playerPos[0]+stepSize)/tileWidth;
                            if (map[i][j+1]==3||(map[i][j]==3&&map[i][j+1]>3)) {
                                facing=Canvas.DOWN;
                                moveState = 1;
                                // Toggle animation
                                frame = (byte)((frame+1)%2+4);
                                moveRight();
                                return;
                            }
                        }
                    }
                    break;
                }
                // moveState 4 is handled on the next call, where the facing direction picks the
                // target cell.
                case Canvas.FIRE:
                    // Use key pressed
                    moveState = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picking up gold adds 10 points and clears the cell to 10, leaving only background. The last
     * piece redraws the goal cell as tile 6, which loadMap had hidden, and plays sound 3; other
     * pieces play sound 0.
     */
    private void collectGold(int x, int y) {
        if (map[x][y]==5) {
            // Reached a piece of gold
            goldLeft--;
            score+=10;
            setTile((byte)10,x,y);
            scoreDirty=true; // tell the score board to redraw itself
            if (goldLeft==0) {
                // All the gold collected, so activate the goal
                setTile((byte)6,goalPos[0]/tileWidth,goalPos[1]/tileHeight);
                playMusic(3,1);
            } else {
                playMusic(0,1);
            }
        }
    }

    /**
     * The view scrolls up only while the map is shifted up and the distance from the player's
     * middle to the map bottom exceeds half the view, clamped so the map top never moves below the
     * view top. For example, a 300-pixel map, half-view 80 and y=120 give 300-120-6 = 174, so it
     * scrolls.
     */
    private void moveUp() {
        playerPos[1] -= stepSize; // move up
        // should the map scroll up?
        if (mapOffsetY<0&&mapPixelHeight-playerPos[1]-halfTileHeight>halfViewHeight) {
            mapOffsetY+=stepSize;
            if (mapOffsetY>0) mapOffsetY=0;
            mapBottomEdge=(short)(mapOffsetY+mapPixelHeight);
        }
    }

    private void moveDown() {
        playerPos[1] += stepSize; // move down
        // should the map scroll down
        if (mapBottomEdge+viewY>statusY&&playerPos[1]+halfTileHeight>halfViewHeight) {
            mapOffsetY-=stepSize;
            mapBottomEdge=(short)(mapOffsetY+mapPixelHeight);
        }
    }

    private void moveLeft() {
        playerPos[0] -= stepSize; // move left
        // should the map scroll left
        if (mapOffsetX<0&&mapPixelWidth-playerPos[0]-halfTileWidth>halfViewWidth) {
            mapOffsetX+=stepSize;
            if (mapOffsetX>0) mapOffsetX=0;
            mapRightEdge=(short)(mapOffsetX+mapPixelWidth);
        }
    }

    private void moveRight() {
        playerPos[0] += stepSize;
        // should the map scroll right
        if (mapRightEdge+viewX>viewX+viewWidth&&playerPos[0]+halfTileWidth>halfViewWidth) {
            mapOffsetX-=stepSize;
            if (mapOffsetX<viewWidth-mapPixelWidth) mapOffsetX=(short)(viewWidth-mapPixelWidth);
            mapRightEdge=(short)(mapOffsetX+mapPixelWidth);
        }
    }

    // Returns true if a crate stands directly above the given cell
    public boolean isCrateAt(int x,int y) {
        // The test is true when a crate's cell is directly above (x, y), or when a crate
        // straddling two columns has its right-hand column there. A crate at x=30 covers columns 2
        // and 3, so the cells below both count.
        for (byte i = 0; i < crateTotal; i++) {
            int xx=crates[i].pos[0]/tileWidth;
            int yy=crates[i].pos[1]/tileHeight;
            if (xx==x&&yy+1==y) {
                return true;
            }
            if (crates[i].pos[0]%tileWidth!=0&&xx+1==x&&yy+1==y) {
                // This crate straddles the cell boundary
                return true;
            }
        }
        return false;
    }

    // Draws the player onto the screen
    public void drawPlayer(Graphics g) {
        // Frames at or beyond the sprite count are not drawn, and the screen position is the map
        // position plus the scroll offset plus the view origin.
        if (frame < tilesFront.length)
            tilesFront[frame].draw(g, playerPos[0] + mapOffsetX + viewX, playerPos[1] + mapOffsetY + viewY);
    }

    // Sets a new tile at the specified position
    public void setTile(byte tile, int x, int y) {
        // Check for valid parameters
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows)
            return;
        // Find the correct pixel area
        int posX=x*tileWidth, posY=y*tileHeight, xx=posX/cellBufW, yy=posY/cellBufH;
        // The buffer is chosen by dividing the cell's pixel position by the first buffer's size;
        // since both sizes are tile multiples, the whole cell lies in that one buffer.
        // Out-of-range cells are ignored.
        Graphics g=bufferTiles[xx][yy].getGraphics();
        int tx2=posX%cellBufW,ty2=posY%cellBufH;
        // Clipping to the cell lets the background image be drawn whole while only this cell's
        // slice changes.
        g.setClip(tx2,ty2,tileWidth,tileHeight);
        g.setColor(0x000000);
        g.fillRect(tx2, ty2, tileWidth, tileHeight);
        int bgX, by;
        // bgX is the start of the 40-pixel column holding the cell, in this buffer's coordinates.
        bgX = posX / 40 * 40 - xx*cellBufW;
        by = 0;
        if (posY / 40 == 0) {
            // Top row of the background
            g.drawImage(bgTilesImage, bgX, by, Graphics.LEFT|Graphics.TOP);
        } else {
            // Bottom rows of the background
            by = (mapPixelHeight - posY)/40;
            // Cells in the last two 40-pixel bands get the matching slice, as in buildBackground:
            // for a 168-pixel map, y=144 gives by 0, so the image starts at row 128 shifted 80
            // left, and y=96 gives by 1, row 88 shifted 40 left; higher cells stay black.
            if (by < 2) {
                int startPicRow = mapPixelHeight - ((by + 1) * 40)-yy*cellBufH;
                g.drawImage(bgTilesImage, -(2 - by) * 40 + bgX, startPicRow, Graphics.LEFT|Graphics.TOP);
            }
        }
        // Draw the actual tile
        if (tile<10) {
            tileSet[tile].draw(g,tx2,ty2);
        }
        // Update the map array
        map[x][y] = tile;
    }

    public void paint(Graphics g) {
        // While a level load is queued, only the loading message is painted, which stays until
        // update() performs the load.
        if (requestedLevel!=-1) {
            // A level load was requested
            // Display the loading level message
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,screenWidth,screenHeight);
            g.setColor(0x000000);
            g.drawString(TextResources.getString(27),screenWidth/2,(screenHeight-font.getHeight())/2,
                    Graphics.TOP|Graphics.HCENTER);
            return;
        }

        // A full redraw replaces the drawing for the current state; states other than 1, 6 and 9
        // paint nothing without it.
        if (needRedraw) {
            // Redraw the complete screen
            drawFull(g);
            needRedraw=false;
        } else {
            switch (state) {
                case 1:
                    drawGame(g);
                    break;
                case 6:
                    drawIntro(g);
                    break;
                case 9:
                    drawEnding(g);
                    break;
                default:
                    break;
            }
        }

        // The pause text is drawn twice, black and then white one pixel up and left, giving it a
        // shadow.
        if (paused) {
            g.setColor(0x000000);
            g.drawString(TextResources.getString(24),screenWidth/2,57,Graphics.HCENTER|Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(TextResources.getString(24),screenWidth/2-1,56,Graphics.HCENTER|Graphics.TOP);
        }
    }

    // Called when a key is pressed - handle and store off accordingly
    public void keyPressed(int n) {
        // Star toggles the pause: resuming takes effect at once, while pausing goes through
        // pauseGame. The number keys 2, 4, 5, 6 and 8 map straight to game actions, and other keys
        // go through getGameAction, whose IllegalArgumentException for an invalid key code is
        // swallowed.
        try {
            switch (n) {
                case Canvas.KEY_STAR:
                    pendingKey = -1;
                    if (paused) {
                        // Resume the game
                        paused=false;
                        stateStart=System.currentTimeMillis();
                        break;
                    }
                    pauseGame();
                    break;
                case Canvas.KEY_NUM2:
                    pendingKey = Canvas.UP;
                    break;
                case Canvas.KEY_NUM4:
                    pendingKey = Canvas.LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    pendingKey = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    pendingKey = Canvas.RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    pendingKey = Canvas.DOWN;
                    break;
                default:
                    pendingKey = getGameAction(n);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    // Pauses the game
    public void pauseGame() {
        // A pause is only queued during the intro or play, and update applies it between steps.
        if (state==4||state==1) {
            pauseRequested=true; // flag for pause as soon as possible
            stateStart=System.currentTimeMillis();
        }
    }

    // Returns true if the given tile is solid, false if not
    public boolean isSolid(byte tile) {
        // Values above 3 count as solid except 8 and 9: for example 4 is solid, while 3 and 8 are
        // not.
        if (tile>3&&tile!=8&&tile!=9) return true;
        return false;
    }

    // Clears the pending key once it is released
    public void keyReleased(int n) {
        try {
            // Only the release of the key whose action is held clears it; releasing another key
            // leaves it in place.
            if (getGameAction(n)==pendingKey) pendingKey=-1;
        } catch (Exception ex) {
        }
    }

    // Called when a life is lost
    public void loseLife() {
        // State 3 makes update call retryLevel after one second. With no lives left, the resume
        // entry is removed and the game ends through one of three paths: gameOver while the midlet
        // is loading, state 3 so retryLevel records a qualifying score, or a save and state -1,
        // where update stays idle.
        state = 3;
        lives--;
        if (lives <= 0) {
            if (MenuScreen.mainMenu.getString(0).equals(resumeItem)) MenuScreen.mainMenu.delete(0);
            if (midlet.state==GoldMiner.STATE_LOADING) {
                gameOver();
            } else {
                if (midlet.highScores.qualifies(score)) {
                    needRedraw=true;
                    repaint();
                } else {
                    midlet.saveGame();
                    needRedraw=true;
                    repaint();
                    state=-1;
                }
            }
        } else {
            needRedraw=true;
            repaint();
        }
        // Restarting the timer gives state 3 its full second before retryLevel.
        stateStart = System.currentTimeMillis();
    }

    // Restarts the current level, or ends the game when no lives are left
    public void retryLevel() {
        // With no lives left, the game is saved, the score is offered to the high-score table, and
        // update is left idle in state -1. Otherwise the same level reloads, keeping score and
        // lives, and the intro runs again.
        if (lives <= 0) {
            // Game over!
            midlet.saveGame();
            midlet.highScores.addScore(score,MenuScreen.mainMenu);
            needRedraw=true;
            repaint();
            state=-1;
            stateStart = System.currentTimeMillis();
        } else {
            loadMap(level);
            timeLeft = 200;
            stateStart = System.currentTimeMillis();
            state = 4;
            needRedraw=true;
            repaint();
        }
    }

    // Called when a level is won
    public void winLevel() {
        // The completion screen runs on map 0, which replaces the level map and resets the player
        // to that map's start, while checkGoal walks the player to its goal. Any exception shows
        // an alert that stays until dismissed, followed by a new menu screen.
        try {
            loadMainMap();
            state=6;
            needRedraw=true;
            repaint();
            playMusic(4,1);
        }
        catch (Exception ex) {
             Alert alert=new Alert("An exception has occured",ex.toString(),null,AlertType.ERROR);
             alert.setTimeout(Alert.FOREVER);
             Display.getDisplay(midlet).setCurrent(alert,new MenuScreen(midlet,false));
        }
    }

    // Moves onto the next level
    public void nextLevel() {
        // Advances to the next map string, keeping score and lives, and restarts the one-second
        // intro.
        level++;
        loadMap(level);
        timeLeft = 200;
        stateStart = System.currentTimeMillis();
        state = 4;
        needRedraw=true;
        repaint();
    }

    // Called when the game is finished
    public void gameOver() {
        // State 7 makes drawFull show a message box, or the game-over image when no lives are
        // left, and update stays idle.
        midlet.saveGame();
        state = 7;
        needRedraw=true;
        repaint();
        stateStart=System.currentTimeMillis();
    }

    // Does nothing
    public void onDelay(int millisecs) {
    }

    // Loads the music players
    public static void loadMusic() {
        // Loads six players from /0.mid to /5.mid. A failed load is printed, leaves its slot null
        // and does not stop the loop. Realizing and prefetching each player here shortens the
        // delay when start is called later.
        try {
            music=new Player[6];
            for (int i = 0; i < 6; i++) {
                try {
                    // Get a resource stream to be converted to player
                    InputStream is = GoldMiner.instance.getClass().getResourceAsStream("/"+i+".mid");
                    music[i] = Manager.createPlayer(is,"audio/midi");
                    music[i].realize();
                    music[i].prefetch();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Player 5 gets a volume of 90 when it offers a VolumeControl; any failure here is
            // caught by the outer handler.
            VolumeControl vc=(VolumeControl)music[5].getControl("VolumeControl");
            if (vc!=null) vc.setLevel(90);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Play the appropriate music
    public static void playMusic(int i, int z) {
        // Stops whatever is playing first, even when the flag check below then starts nothing. A
        // loop count of 0 becomes -1, which MMAPI treats as looping indefinitely, while 1 plays
        // once.
        try {
            if (currentMusic != null) {
                currentMusic.stop();
            }
            if ((i==5&&musicReady)||i!=5&&soundOn) {
                currentMusic=music[i];
                if (z==0) z=-1;
                currentMusic.setLoopCount(z);
                currentMusic.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Stops the given music
    public static void stopMusic(int i) {
        // Stops player i, and any exception is only printed.
        try {
            music[i].stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
