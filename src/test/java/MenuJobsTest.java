/*
 * Drives the menu screens from the main menu, which a shared @BeforeClass launch reaches once and
 * openMainMenu reopens before each test. Tests check the menu's items, the options record, the
 * alert for a missing save, the default high scores, and the help and about forms. Each test ends
 * by waiting to be back at the main menu, so the next test starts from the same screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs, from the loading screen on, with the MIDlet started as the phone does. */
public class MenuJobsTest {
    private static List mainMenu;

    @BeforeClass
    public static void launch() throws Exception {
        Phone.start();
    }

    @Before
    public void openMainMenu() throws Exception {
        // Phone.mainMenu returns the main menu at once when it is already showing, and otherwise
        // presses the Menu command of the current screen.
        mainMenu = Phone.mainMenu();
    }

    @Test
    public void launchShowsTheMenuScreenWhoseMenuCommandOpensTheMainMenu() {
        assertEquals("Menu", mainMenu.getTitle());
        // Eight items, from Start game first to Exit last.
        assertEquals(8, mainMenu.size());
        assertEquals("Start game", mainMenu.getString(0));
        assertEquals("Exit", mainMenu.getString(7));
    }

    @Test
    public void savingOptionsWithMusicOffWritesTheSettingsRecord() throws Exception {
        Phone.choose(mainMenu, "Options");
        Phone.waitFor(MenuScreen.optionsForm);
        // Clearing the first choice turns music off; Back saves the options, and the settings
        // record's first byte is then 0x06.
        MenuScreen.optionsChoices.setSelectedIndex(0, false);
        Phone.command(MenuScreen.optionsForm, "Back");
        assertEquals(0x06, Phone.record("settings")[0]);
        Phone.waitFor(mainMenu);
    }

    @Test
    public void loadGameWithNoSavedGameShowsAnAlert() throws Exception {
        // With no game saved, Load game shows an alert, which gives way to the main menu without a
        // key press.
        Phone.newOrLoadGame("Load game");
        Alert alert = (Alert) Phone.waitFor(Alert.class);
        assertEquals("No saved game", alert.getString());
        Phone.waitFor(mainMenu);
    }

    @Test
    public void highScoresShowSixDefaultEntriesAndBackReturns() throws Exception {
        Phone.choose(mainMenu, "High scores");
        HighScoreCanvas scores = (HighScoreCanvas) Phone.waitFor(HighScoreCanvas.class);
        // With no scores saved, six default entries named Miner with 0 points are shown.
        assertEquals(6, scores.names.length);
        for (int i = 0; i < 6; i++) {
            assertEquals("Miner", scores.names[i]);
            assertEquals(0, scores.scores[i]);
        }
        Phone.command(scores, "Back");
        Phone.waitFor(mainMenu);
    }

    @Test
    public void helpAndAboutShowTheirForms() throws Exception {
        Phone.choose(mainMenu, "Help");
        Phone.waitFor(MenuScreen.helpForm);
        // The help form holds a single item.
        assertTrue(MenuScreen.helpForm.size() == 1);
        Phone.command(MenuScreen.helpForm, "Back");
        Phone.waitFor(mainMenu);
        Phone.choose(mainMenu, "About");
        Phone.waitFor(MenuScreen.aboutForm);
        Phone.command(MenuScreen.aboutForm, "Back");
        Phone.waitFor(mainMenu);
    }
}
