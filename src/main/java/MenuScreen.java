import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * This class implements the menu system of the game
 */
public class MenuScreen extends Canvas implements CommandListener {
    /**
     * The state variable keeps track of what to do each tick.
     * 0 - Brand logo
     * 1 - Intro image
     * 2 - Splash screen
     * 3 - Wipe out, then the game is started */
    public byte phase;
    // The title image
    private Image introImage;
    private Image brandLogo = null;
    // Dimensions of the screen
    public short screenHeight;
    public short screenWidth;
    /* Static widgets, since only runs on one device a time */
    /** Back to the main menu */
    public static Command backCommand = new Command(TextResources.getString(10), Command.BACK, 1);
    // Save
    public static Command saveCommand = new Command(TextResources.getString(10), Command.BACK, 1);
    /**
     * Like the static commands and the menu item strings, this reads TextResources when the object
     * is created. loadStrings must therefore run before MenuScreen is first used.
     */
    public Command menuCommand = new Command(TextResources.getString(0), Command.SCREEN, 1);
    /**
     * This gates the menu command. It is set at the end of loadResources and cleared once the wipe
     * to the game starts.
     */
    public boolean menuReady = false;
    /** level select list */
    private List levelSelect;
    /** Main menu with little images */
    public static String mainMenuItems[] = {TextResources.getString(1), TextResources.getString(2), TextResources.getString(3), TextResources.getString(4),
        TextResources.getString(5), TextResources.getString(6), TextResources.getString(7), TextResources.getString(8)
    };
    /**
     * These widgets are static and shared. Each loadResources call replaces them.
     */
    public static List mainMenu;

    public static Image levelIcon;
    /** The form for help */
    public static Form helpForm;
    /** Options form */
    public static Form optionsForm;
    public static Form aboutForm;
    /** The new/load list */
    public static List newOrLoadList;
    public static ChoiceGroup optionsChoices;
    /** Holds a reference to the game MIDlet */
    public GoldMiner midlet;
    // our link to the timed task
    public MenuTickTask updateTask;
    public Timer timer;
    /** Splash image */
    public Image splashImage;
    public short wipeX = 0;
    public short wipeY = 0;
    public int elapsed = 0;

    /**
     * The constructor only stores the MIDlet. loadResources must run before this screen is shown
     * or ticks.
     */
    public MenuScreen(GoldMiner m, boolean showLogo) {
        midlet = m;
    }

    /**
     * Delayed loading
     */
    public void loadResources(LoadingCanvas loadingScreen) throws Exception {
        // Load the music
        GameCanvas.loadMusic();

        // Create the high score screen
        midlet.highScores = new HighScoreCanvas(midlet);
        // Percentages passed to the loading screen must keep rising, because it only draws from
        // the previous value to the new one.
        loadingScreen.setProgress(20);

        // Mark the time
        midlet.markTime();
        loadingScreen.setProgress(25);

        // Load the splash image
        splashImage = Image.createImage("/images/splash.png");

        screenHeight = (short) this.getHeight();
        screenWidth = (short) this.getWidth();

        loadingScreen.setProgress(35);
        try {
            // The brand logo is optional. Without it, phase 0 is skipped and the splash shows
            // directly.
            brandLogo = Image.createImage("/brand_logo.png");
        } catch (Exception e) {
        }

        if (brandLogo == null) {
            phase = 2;
        } else {
            phase = 0;
        }

        loadingScreen.setProgress(45);
        // Load the images for the main menu
        Image[] menuIcons = new Image[8];
        // Icons 0 to 7 pair with the eight main menu items. Icon 1 is reused for every level
        // entry.
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = Image.createImage("/images/icon" + i + ".png");
        }
        levelIcon = menuIcons[1];
        loadingScreen.setProgress(50);


        // Load the new/old icons
        Image newOrLoadIcons[] = new Image[2];
        newOrLoadIcons[0] = Image.createImage("/images/icon8.png");
        newOrLoadIcons[1] = Image.createImage("/images/icon9.png");
        loadingScreen.setProgress(55);

        // Load image for options choices
        Image optImages[] = new Image[2];
        optImages[0] = Image.createImage("/images/icon10.png");
        optImages[1] = Image.createImage("/images/icon11.png");
        loadingScreen.setProgress(60);

        // Try to find the game options, if any
        try {
            // Record 1 is one byte: bit 0 is musicReady, bit 1 is soundOn and bit 2 is musicOn.
            // The default 0x07 turns all three on.
            RecordStore settings = RecordStore.openRecordStore("settings", true);
            byte[] setting;
            // See if there are already saved settings
            if (settings.getNumRecords() == 0) {
                // There are no saved settings, store the defaults
                setting = new byte[1];
                setting[0] = 0x07;
                settings.addRecord(setting, 0, 1);
            } else {
                // Load the setting
                setting = settings.getRecord(1);
            }
            settings.closeRecordStore();
            GameCanvas.musicReady = (setting[0] & 0x1) == 1;
            GameCanvas.soundOn = (setting[0] & 0x2) == 2;
            GameCanvas.musicOn = (setting[0] & 0x4) == 4;

            // Get the max level reached
            loadingScreen.setProgress(80);
            // Record 1 holds the highest level reached as one byte, starting at 1.
            RecordStore lev = RecordStore.openRecordStore("levels", true);
            if (lev.getNumRecords() == 0) {
                // No level saved yet, start at level one

                setting = new byte[1];
                setting[0] = 0x01;
                lev.addRecord(setting, 0, 1);
            } else {
                // Load the setting
                setting = lev.getRecord(1);
            }
            lev.closeRecordStore();
            // On any failure above, the GameCanvas values stay as they were.
            GameCanvas.maxLevelReached = setting[0];
        } catch (Exception e) {
            // Use default values
        }
        loadingScreen.setProgress(95);
        // Create the new/old list
        String[] opts = {TextResources.getString(16), TextResources.getString(17)};
        newOrLoadList = new List(TextResources.getString(5), List.IMPLICIT, opts, newOrLoadIcons);
        newOrLoadList.addCommand(backCommand);
        newOrLoadList.setCommandListener(this);

        // Create the options form
        optionsForm = new Form(TextResources.getString(4));
        String[] choices = {TextResources.getString(13), TextResources.getString(14)};
        // Index 0 is music and index 1 is sound. saveOptions reads them in that order.
        optionsChoices = new ChoiceGroup("", Choice.MULTIPLE, choices, optImages);

        optionsChoices.setSelectedIndex(0, GameCanvas.musicReady);
        optionsChoices.setSelectedIndex(1, GameCanvas.soundOn);
        optionsForm.append(optionsChoices);
        optionsForm.addCommand(saveCommand); // use saveOptions here
        optionsForm.setCommandListener(this);

        loadingScreen.setProgress(100);
        // Create the help file
        helpForm = new Form(TextResources.getString(6));
        helpForm.append(TextResources.getString(11));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);

        // Create the about form
        aboutForm = new Form(TextResources.getString(7));
        aboutForm.append(TextResources.getString(12));
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        // Create the main menu
        mainMenu = new List(TextResources.getString(0), Choice.IMPLICIT, mainMenuItems, menuIcons);
        mainMenu.setCommandListener(this);

        // May handle menu command
        addCommand(menuCommand);
        setCommandListener(this);

        // Start the timer task for this screen
        timer = new Timer();
        updateTask = new MenuTickTask(this);
        timer.schedule(updateTask, 50, 50);
        menuReady = true;

        // Start playing the intro music
        GameCanvas.playMusic(5, 0);
    }

    /**
     * Saves the highest completed level (static method)
     */
    public static void saveLevel() {
        try {
            RecordStore lev = RecordStore.openRecordStore("levels", true);
            // setRecord needs record 1 to exist, which loadResources creates on first run.
            lev.setRecord(1, new byte[]{GameCanvas.maxLevelReached}, 0, 1);
            lev.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save options to record store
     */
    public static void saveOptions() {
        // The store is written only when a choice changed. musicOn has no choice of its own and is
        // written back as it is.
        if (optionsChoices.isSelected(0) != GameCanvas.musicReady
                || optionsChoices.isSelected(1) != GameCanvas.soundOn) {

            GameCanvas.musicReady = optionsChoices.isSelected(0);
            GameCanvas.soundOn = optionsChoices.isSelected(1);

            try {
                // Open the store
                RecordStore settings = RecordStore.openRecordStore("settings", true);
                byte[] setting = new byte[]{0x0};
                if (GameCanvas.musicReady) {
                    setting[0] |= 0x1;
                }
                if (GameCanvas.soundOn) {
                    setting[0] |= 0x2;
                }
                if (GameCanvas.musicOn) {
                    setting[0] |= 0x4;
                }
                settings.setRecord(1, setting, 0, 1);
                settings.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selections in the main menu, the level list and the new/load list all arrive as
     * List.SELECT_COMMAND and are told apart by the Displayable.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(mainMenu);
        } else if (c == saveCommand) {
            saveOptions();
            // Music off?
            if (!GameCanvas.musicReady) {
                GameCanvas.stopMusic(5);
            } else {
                GameCanvas.playMusic(5, 0);
            }
            Display.getDisplay(midlet).setCurrent(mainMenu);
        } else if (c == menuCommand) {
            if (menuReady) {
                Display.getDisplay(midlet).setCurrent(mainMenu);
            }
        } else if (c == List.SELECT_COMMAND) {
            if (d == levelSelect) {
                if (levelSelect.getSelectedIndex() >= 0) {
                    // Start at which level ?
                    GameCanvas.firstLevel = (byte) (levelSelect.getSelectedIndex() + 1);
                    phase = 3;
                }
                Display.getDisplay(midlet).setCurrent(this);
            } else if (d == newOrLoadList) {
                if (newOrLoadList.getSelectedIndex() == 0) {
                    GameCanvas.firstLevel = 1;
                    // New
                    Display.getDisplay(midlet).setCurrent(this);
                    // This starts recording a new game and deletes any earlier save.
                    midlet.newGame();
                    phase = 3;
                    removeCommand(menuCommand);
                } else if (newOrLoadList.getSelectedIndex() == 1) {
                    // Continue playing
                    GameCanvas.firstLevel = 1;
                    // Try to load the game
                    if (midlet.loadGame()) {
                        // All OK, load game
                        Display.getDisplay(midlet).setCurrent(this);
                        phase = 3;
                        removeCommand(menuCommand);
                    } else {
                        // Show a error alert
                        Alert alert = new Alert("", TextResources.getString(18), null, AlertType.ERROR);
                        alert.setTimeout(1000);
                        Display.getDisplay(midlet).setCurrent(alert, mainMenu);
                    }
                }
            } else {
                // Items are matched by text, so the eight item strings must differ from each
                // other.
                String s = mainMenu.getString(mainMenu.getSelectedIndex());
                if (s.equals(mainMenuItems[0])) {
                    GameCanvas.firstLevel = 1;
                    phase = 3;
                    Display.getDisplay(midlet).setCurrent(this);
                    removeCommand(menuCommand);
                } else if (s.equals(mainMenuItems[1])) {
                    // Create level list

                    String st[] = new String[GameCanvas.maxLevelReached];
                    Image im[] = new Image[GameCanvas.maxLevelReached];

                    for (int i = 0; i < GameCanvas.maxLevelReached; i++) {
                        im[i] = levelIcon;
                        st[i] = TextResources.formatString(28, new String[]{"" + (i + 1)});
                    }
                    levelSelect = new List(TextResources.getString(2), Choice.IMPLICIT, st, im);
                    levelSelect.addCommand(backCommand);
                    levelSelect.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(levelSelect);
                } else if (s.equals(mainMenuItems[2])) {
                    // Show the highscores
                    midlet.highScores.show(mainMenu);
                } else if (s.equals(mainMenuItems[3])) {
                    // Display the options
                    Display.getDisplay(midlet).setCurrent(optionsForm);
                } else if (s.equals(mainMenuItems[4])) {
                    // Show the new/load menu
                    Display.getDisplay(midlet).setCurrent(newOrLoadList);
                } else if (s.equals(mainMenuItems[5])) {
                    Display.getDisplay(midlet).setCurrent(helpForm);
                } else if (s.equals(mainMenuItems[6])) {
                    Display.getDisplay(midlet).setCurrent(aboutForm);
                } else if (s.equals(mainMenuItems[7])) {
                    // quit cancels only the MIDlet's timer, so the menu's own timer is stopped
                    // here.
                    timer.cancel();
                    GoldMiner.quit();
                }
            }
        }
    }

    /* END EVENT HANDLING STUFF */
    public void paint(Graphics g) {
        // Phase 2 keeps the splash on black. Phase 3 shrinks it toward the centre and then shows
        // text.
        switch (phase) {
            case 0:
                // Paint white background
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(brandLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                // Paint white background
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                // Paint some steps
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (wipeX < screenWidth / 2 && wipeY < screenHeight / 2) {
                    // Draw on clipped
                    g.setClip(wipeX, wipeY, screenWidth - wipeX * 2, screenHeight - wipeY * 2);
                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

                    // Draw the text
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.drawString(TextResources.getString(27), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                }

        }
    }

    /**
     * Short routine that will be called from the Ticker
     */
    public void tick() {
        // This assumes the timer fires every 50 ms.
        elapsed += 50;
        switch (phase) {
            // Phase 2 has no timed step and stays until a menu command moves on.
            case 0:
                if (elapsed >= 1500) {
                    // Clear the intro image
                    brandLogo = null;
                    phase = 2;
                    repaint();
                    elapsed = 0;
                }
                break;
            case 1:
                if (elapsed >= 1500) {
                    // Clear the intro image
                    introImage = null;
                    phase = 2;
                    menuReady = true;
                    repaint();
                    this.addCommand(menuCommand);
                    // Start playing the intro music
                    GameCanvas.playMusic(5, 0);
                }
                break;
            case 3:
                menuReady = false;
                // With width 120, wipeX grows by 4 each tick and reaches half the width, 60, after
                // 15 ticks, about 750 ms.
                if (wipeX >= screenWidth / 2) {
                    // Stop the music playing
                    GameCanvas.stopMusic(5);

                    // The timer is cancelled before startGame so that no later tick can start the
                    // game a second time.
                    timer.cancel();

                    // Explicit clean up
                    releaseResources();
                    midlet.startGame();
                } else {
                    // Wipe
                    wipeX += (screenWidth / 30);
                    wipeY += (screenHeight / 30);
                    repaint();
                }
        }
    }

    /**
     * Free allocated resources hinting for GC
     */
    public void releaseResources() {
        // Fields are dropped so their objects can be collected once the game starts.
        this.updateTask = null;
        introImage = null;
        splashImage = null;
        levelSelect = null;
    }
}
