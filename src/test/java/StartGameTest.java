import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start game from a freshly started MIDlet: the menu screen's wipe leads into level 1. */
public class StartGameTest {
    @Test
    public void startGameWipesIntoLevelOneWhereSixWalksTheMinerRight() throws Exception {
        Phone.start();
        Phone.choose(Phone.mainMenu(), "Start game");
        GameCanvas game = Phone.game();
        assertEquals(3, Phone.menu.phase);
        assertEquals(4, game.state);
        assertEquals(0, game.playerPos[0]);
        assertEquals(60, game.playerPos[1]);
        Phone.ready(game);
        game.keyPressed(Canvas.KEY_NUM6);
        Phone.tick(game, 4);
        assertEquals(12, game.playerPos[0]);
    }
}
