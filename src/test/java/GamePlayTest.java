import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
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
        GameCanvas.maxLevelReached = 1;
        Phone.walk(game, Canvas.RIGHT, 11, 5);
        Phone.walk(game, Canvas.LEFT, 7, 5);
        Phone.walk(game, Canvas.UP, 7, 1);
        Phone.walk(game, Canvas.LEFT, 2, 1);
        assertEquals(10, game.map[12][1]);
        Phone.walk(game, Canvas.RIGHT, 10, 1);
        assertEquals(6, game.map[12][1]);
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
        assertEquals(40 + timeLeft * 2, Phone.score(game));
        assertEquals(2, Phone.record("levels")[0]);
        game.stateStart -= 3000;
        game.update();
        assertEquals(4, game.state);
        assertEquals(132, game.playerPos[0]);

        List mainMenu = Phone.mainMenu();
        Phone.choose(mainMenu, "Select level");
        List levels = (List) Phone.next(mainMenu);
        assertEquals(2, levels.size());
        Phone.choose(levels, "Level 1");
        Phone.waitFor(game);
        Phone.ready(game);
        assertEquals(0, game.playerPos[0]);
    }

    @Test
    public void losingTheLastLifeWithAQualifyingScoreAsksForAName() throws Exception {
        GameCanvas game = Phone.play(1);
        Phone.walk(game, Canvas.RIGHT, 3, 5);
        game.lives = 1;
        Phone.dig(game);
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
        assertEquals(" ", record.readUTF());
        Phone.command(Phone.waitFor(HighScoreCanvas.class), "Back");
        Phone.waitFor(MenuScreen.mainMenu);
    }

    @Test
    public void starPausesAndResumesAndBackOnTopOfTheMenuResumes() throws Exception {
        GameCanvas game = Phone.play(1);
        game.keyPressed(Canvas.KEY_STAR);
        game.update();
        assertTrue(game.paused);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Phone.tick(game, 4);
        assertEquals(0, game.playerPos[0]);
        game.keyPressed(Canvas.KEY_STAR);
        assertTrue(!game.paused);

        List mainMenu = Phone.mainMenu();
        assertEquals("Back", mainMenu.getString(0));
        Phone.choose(mainMenu, "Back");
        Phone.waitFor(game);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Phone.tick(game, 4);
        assertEquals(12, game.playerPos[0]);
    }

    @Test
    public void newGameRecordsTheKeysAndLoadGameReplaysThemToTheSamePlace() throws Exception {
        List mainMenu = Phone.mainMenu();
        Phone.choose(mainMenu, "New/Load game");
        Phone.waitFor(MenuScreen.newOrLoadList);
        Phone.choose(MenuScreen.newOrLoadList, "New game");
        GameCanvas game = Phone.ready(Phone.game());
        Phone.walk(game, Canvas.RIGHT, 3, 5);
        Phone.tick(game, 3);
        int x = game.playerPos[0];

        Phone.choose(Phone.mainMenu(), "New/Load game");
        Phone.waitFor(MenuScreen.newOrLoadList);
        Phone.choose(MenuScreen.newOrLoadList, "Load game");
        Phone.waitFor(game);
        Phone.ready(game);
        assertEquals(0, game.playerPos[0]);
        Phone.tick(game, x / 3 + 3);
        assertEquals(x, game.playerPos[0]);
        assertEquals(1, game.state);
        game.update();
        assertEquals(7, game.state);
        assertEquals("The replay has ended", TextResources.getString(19));
    }

    @Test
    public void theEndingMapRunsAfterLevelSevenAndShowsTheEndImage() throws Exception {
        GameCanvas game = Phone.play(7);
        game.winLevel();
        for (int i = 0; i < 100 && game.state == 6; i++) {
            game.update();
        }
        assertEquals(9, game.state);
        Phone.tick(game, 60);
        game.stateStart -= 2000;
        game.update();
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 88, 88, 1, 1);
        assertEquals(0x204080, pixel[0] & 0xffffff);
    }
}
