/*
 * Plays whole games from the main menu, as a user does, through Phone's key and tick helpers.
 * Tests cover clearing a level and the scene that follows, losing the last life into the high
 * score form, pausing, recording and replaying keys, the ending map, the full redraw, and a walked
 * route through each of levels 2 to 7. The test cancels the MIDlet's timer and calls update
 * itself, so each update is one 50 ms tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Games played on the maps, from the main menu as a user starts them. Level 1: the miner starts
 * at cell 0,5; gold lies at 3,5 and 11,5 on the ground floor and at 2,1 and 10,1 upstairs, where
 * the exit is at 12,1; a ladder joins the floors in column 7.
 */
public class GamePlayTest {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.start();
    }

    @Test
    public void clearingLevelOneRunsTheSceneSavesTheLevelAndStartsLevelTwo() throws Exception {
        GameCanvas game = Phone.play(1);
        // With only level 1 reached, clearing it must raise the saved level to 2.
        GameCanvas.maxLevelReached = 1;
        Phone.walk(game, Canvas.RIGHT, 11, 5);
        Phone.walk(game, Canvas.LEFT, 7, 5);
        Phone.walk(game, Canvas.UP, 7, 1);
        Phone.walk(game, Canvas.LEFT, 2, 1);
        // The exit cell holds code 10 while gold is left and 6 once the last gold at 10,1 is
        // taken.
        assertEquals(10, game.map[12][1]);
        Phone.walk(game, Canvas.RIGHT, 10, 1);
        assertEquals(6, game.map[12][1]);
        // Walking right from 10,1 onto the open exit clears the level, which the test sees as
        // state 6.
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        for (int i = 0; i < 10 && game.state == 1; i++) {
            game.update();
        }
        assertEquals(6, game.state);
        int timeLeft = game.timeLeft;
        for (int i = 0; i < 100 && game.state == 6; i++) {
            game.update();
        }
        assertEquals(8, game.state);
        assertEquals(0, game.timeLeft);
        // Four pieces of gold at 10 points each make 40, and the scene adds 2 points for each unit
        // of time left, counting timeLeft down to 0.
        assertEquals(40 + timeLeft * 2, Phone.score(game));
        assertEquals(2, Phone.record("levels")[0]);
        // Winding stateStart back 3 seconds ends the scene's wait, and level 2 starts with the
        // miner at 11,5 (x 132).
        game.stateStart -= 3000;
        game.update();
        assertEquals(4, game.state);
        assertEquals(132, game.playerPos[0]);

        List mainMenu = Phone.mainMenu();
        Phone.choose(mainMenu, "Select level");
        List levels = (List) Phone.next(mainMenu);
        // With level 2 saved, the level list offers two levels.
        assertEquals(2, levels.size());
        Phone.choose(levels, "Level 1");
        Phone.waitFor(game);
        Phone.ready(game);
        assertEquals(0, game.playerPos[0]);
    }

    @Test
    public void losingTheLastLifeWithAQualifyingScoreAsksForAName() throws Exception {
        GameCanvas game = Phone.play(1);
        // Walking to 3,5 takes the gold there, so the score is 10 when the last life is lost.
        Phone.walk(game, Canvas.RIGHT, 3, 5);
        game.lives = 1;
        Phone.dig(game);
        // The miner steps down into the hole at 4,6 and stays until the brick closes on him.
        Phone.walk(game, Canvas.RIGHT, 4, 6);
        for (int i = 0; i < 200 && game.state == 1; i++) {
            game.update();
        }
        Phone.die(game);
        Form form = (Form) Phone.waitFor(Form.class);
        assertEquals("High score!", form.getTitle());
        TextField name = (TextField) form.get(0);
        assertEquals("Rank 1, 10 points. Your name:", name.getLabel());
        Phone.command(form, "Save");
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.record("Goldminer HighScore")));
        assertEquals(10, record.readInt());
        // The name field was saved as it stood, a single space.
        assertEquals(" ", record.readUTF());
        Phone.command(Phone.waitFor(HighScoreCanvas.class), "Back");
        Phone.waitFor(MenuScreen.mainMenu);
    }

    @Test
    public void starPausesAndResumesAndBackOnTopOfTheMenuResumes() throws Exception {
        GameCanvas game = Phone.play(1);
        // The star key takes effect on the next update; while paused, four ticks of holding right
        // leave the miner at x 0.
        game.keyPressed(Canvas.KEY_STAR);
        game.update();
        assertTrue(game.paused);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Phone.tick(game, 4);
        assertEquals(0, game.playerPos[0]);
        game.keyPressed(Canvas.KEY_STAR);
        assertTrue(!game.paused);

        List mainMenu = Phone.mainMenu();
        // While a game runs, the main menu's first item is Back, which returns to the game
        // unpaused.
        assertEquals("Back", mainMenu.getString(0));
        Phone.choose(mainMenu, "Back");
        Phone.waitFor(game);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Phone.tick(game, 4);
        // Four ticks of holding right move the miner 12 pixels, one cell.
        assertEquals(12, game.playerPos[0]);
    }

    @Test
    public void newGameRecordsTheKeysAndLoadGameReplaysThemToTheSamePlace() throws Exception {
        Phone.newOrLoadGame("New game");
        GameCanvas game = Phone.ready(Phone.game());
        Phone.walk(game, Canvas.RIGHT, 3, 5);
        // Three idle ticks after the walk are also recorded, so the replay must run past the
        // miner's last move.
        Phone.tick(game, 3);
        int x = game.playerPos[0];

        Phone.newOrLoadGame("Load game");
        Phone.waitFor(game);
        Phone.ready(game);
        assertEquals(0, game.playerPos[0]);
        // x / 3 ticks at three pixels a tick bring the replayed miner to x, and three more cover
        // the recorded idle ticks.
        Phone.tick(game, x / 3 + 3);
        assertEquals(x, game.playerPos[0]);
        assertEquals(1, game.state);
        game.update();
        // The update after the last recorded tick ends the replay, state 7.
        assertEquals(7, game.state);
        assertEquals("The replay has ended", TextResources.getString(19));
    }

    @Test
    public void aRecordingLongerThanItsBufferIsSavedAndReplaysToTheBuffersEnd() throws Exception {
        Phone.newOrLoadGame("New game");
        GameCanvas game = Phone.ready(Phone.game());
        // Ten ticks more than the buffer holds, with no keys pressed.
        Phone.tick(game, Phone.midlet.bufferSize + 10);

        Phone.newOrLoadGame("Load game");
        Phone.waitFor(game);
        Phone.ready(game);
        // The replay runs for the ticks the buffer holds after bufferPos, then ends on the next
        // update.
        Phone.tick(game, Phone.midlet.bufferSize - Phone.midlet.bufferPos);
        assertEquals(1, game.state);
        game.update();
        assertEquals(7, game.state);
    }

    @Test
    public void theEndingMapRunsAfterLevelSevenAndShowsTheEndImage() throws Exception {
        GameCanvas game = Phone.play(7);
        game.winLevel();
        for (int i = 0; i < 100 && game.state == 6; i++) {
            game.update();
        }
        assertEquals(9, game.state);
        // Sixty ticks of the ending map, then a 2 second skip of the wait, bring up the end image,
        // whose colour is read at 88,88.
        Phone.tick(game, 60);
        game.stateStart -= 2000;
        game.update();
        assertEquals(0x204080, Phone.pixel(game, 88, 88));
    }

    @Test
    public void aCompleteRedrawBlacksOutTheViewAroundTheMap() throws Exception {
        GameCanvas game = Phone.play(1);
        game.showNotify(); // the game comes back from the menu: the screen is redrawn in full
        // Phone.pixel starts from a white image, so a black pixel shows that the redraw painted
        // the area outside the map.
        assertEquals(0, Phone.pixel(game, 1, 16)); // above and left of the 168 x 96 map
    }

    /**
     * A way through each level: an arrow (R, L, U, D) held until the miner stands at a cell, F to
     * dig, and last the arrow held until he is at the exit with all the gold.
     */
    private static final String[] ROUTES = {
        "R13,5 L5,5 R6,5 U6,1 L1,1 R11,1 R",
        "R11,1 L4,1 D4,4 R12,4 D12,5 L6,8 L2,8 R9,8 R",
        "R4,4 L2,4 F L1,6 R3,9 L2,9 R10,9 U10,4 R13,4 L10,4 D10,9 R",
        "R2,8 U2,1 L1,1 R12,1 L11,1 D11,5 L10,5 L6,8 R12,8 D12,11 L5,11 R12,11 U12,8 L2,8 U2,1 R",
        "L3,10 U3,7 L1,7 R13,7 L7,7 U7,4 L6,4 L3,4 U3,0 R13,0 L",
        "L3,9 U3,6 L1,6 R3,6 U3,0 L1,0 R12,0 L10,0 D10,6 R12,6 L10,6 U10,3 L6,7 R10,7 D10,9"
            + " R13,9 D13,11 L2,11 R13,11 U13,9 L10,9 U10,7 L",
    };

    @Test
    public void levelsTwoToSevenFitTheViewHaveCratesAndCanBeCleared() throws Exception {
        GameCanvas game = Phone.play(2);
        for (int level = 2; level <= 7; level++) {
            game.startLevel(level);
            Phone.ready(game);
            // Each map must fit the 14 by 13 cells the view shows.
            assertTrue(game.mapCols <= 14 && game.mapRows <= 13);
            assertTrue(game.crates.length > 0);
            // With no crates counted, none can catch the miner while the route is walked.
            game.crateTotal = 0; // the crates are set aside: the route is the miner's alone
            String[] steps = ROUTES[level - 2].split(" ");
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i];
                // The letter picks the game action by its place in RLUDF.
                int action = "RLUDF".indexOf(step.charAt(0));
                action = new int[]{Canvas.RIGHT, Canvas.LEFT, Canvas.UP, Canvas.DOWN, Canvas.FIRE}[action];
                if (action == Canvas.FIRE) {
                    Phone.dig(game);
                } else if (i < steps.length - 1) {
                    int comma = step.indexOf(',');
                    Phone.walk(game, action, Integer.parseInt(step.substring(1, comma)),
                            Integer.parseInt(step.substring(comma + 1)));
                } else {
                    game.keyPressed(game.getKeyCode(action));
                    for (int t = 0; t < 300 && game.state == 1; t++) {
                        game.update();
                    }
                    game.keyReleased(game.getKeyCode(action));
                }
            }
            // Each level must end in the cleared scene, state 6; the message names the level that
            // failed.
            assertEquals("level " + level, 6, game.state);
        }
    }
}
