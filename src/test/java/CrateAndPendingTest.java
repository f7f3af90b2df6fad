/*
 * Plays the hole and crate rules through GameCanvas with the test ticking the game itself, one
 * update per 50 ms tick. Each test starts a level through Phone, walks or digs with the phone's
 * keys, and reads the map codes, the pending holes, the crate positions and the game state. Cells
 * are 12 pixels square, so a position of 60 is row 5 and 120 is column 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The holes the miner digs and the crates that chase him, in GameCanvas as the game runs it. Level
 * 1: the miner starts at cell 0,5 on a brick floor. Level 2: he starts at 11,5 facing left, a
 * crate starts at 0,5 on the same floor, and a ladder in column 6 leads up to row 1. Level 4: he
 * starts at 0,1, and a crate at 13,1 on the same floor, which has a brick that gives way at 4,2.
 */
public class CrateAndPendingTest {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.start();
    }

    @Test
    public void diggingOpensAHoleThatClosesAgain() throws Exception {
        GameCanvas game = Phone.play(1);
        Phone.walk(game, Canvas.RIGHT, 1, 5);
        Phone.pressFire(game);
        // The codes cell 2,6 takes on the four digging updates; 100 is the one it keeps while the
        // hole stays open.
        int[] steps = {1, 8, 9, 100};
        for (int i = 0; i < steps.length; i++) {
            game.update();
            assertEquals(steps[i], game.map[2][6]);
            assertEquals(4, game.moveState);
        }
        // One update after the last digging code, moveState is back to 0 and the miner is free to
        // move.
        game.update();
        assertEquals(0, game.moveState);
        // Five ticks short of the open time the hole is still 100; ten more ticks cover the rest
        // of it and the three closing steps.
        Phone.tick(game, Pending.OPEN_TICKS - 5);
        assertEquals(100, game.map[2][6]);
        Phone.tick(game, 10);
        assertEquals(0, game.map[2][6]);
        assertEquals(0, game.pendings.size());
    }

    @Test
    public void aMinerInsideAClosingBrickLosesALife() throws Exception {
        GameCanvas game = Phone.play(1);
        Phone.walk(game, Canvas.RIGHT, 1, 5);
        Phone.dig(game);
        Phone.walk(game, Canvas.RIGHT, 2, 6);
        // Up to 200 ticks covers the whole open time and the closing, which is when the brick
        // closes on the miner standing in the hole.
        for (int i = 0; i < 200 && game.state == 1; i++) {
            game.update();
        }
        assertEquals(5, game.state);
        assertEquals(0, game.map[2][6]);
        Phone.die(game);
        assertEquals(2, game.lives);
        assertEquals(4, game.state);
    }

    @Test
    public void aCrateWalksTowardTheMinerAndTouchingHimCostsALife() throws Exception {
        GameCanvas game = Phone.play(2);
        Crate crate = game.crates[0];
        // The crate starts at 0,60, so after ten ticks it has walked right along the miner's row.
        Phone.tick(game, 10);
        assertEquals(20, crate.pos[0]);
        assertEquals(60, crate.pos[1]);
        for (int i = 0; i < 100 && game.state == 1; i++) {
            game.update();
        }
        assertEquals(5, game.state);
        // The crate is caught less than half a tile (6 pixels) from the miner, matching the check
        // in Crate.hitsPlayer.
        assertTrue(Math.abs(crate.pos[0] - game.playerPos[0]) < 6);
        Phone.die(game);
        assertEquals(2, game.lives);
    }

    @Test
    public void aDigUnderACrateIsRefused() throws Exception {
        GameCanvas game = Phone.play(2);
        Crate crate = game.crates[0];
        // Column 10 is below-left of the miner at 11,5 facing left, the cell a dig would open.
        while (crate.pos[0] < 120) {
            game.update();
        }
        Phone.pressFire(game);
        game.update();
        Pending refused = game.findPending(10, 6);
        assertNotNull(refused);
        // The refused hole is created already in state 2, so it closes at once and the cell never
        // gets the open code 100.
        assertEquals(2, refused.state);
        assertEquals(0, game.moveState);
        assertTrue(game.map[10][6] != 100);
    }

    @Test
    public void aCrateInAHoleStaysUntilItClosesThenStartsAgainAtItsPlace() throws Exception {
        GameCanvas game = Phone.play(2);
        Crate crate = game.crates[0];
        Phone.dig(game);
        assertEquals(100, game.map[10][6]);
        // After 70 ticks the crate has walked into the hole at 10,6 (120,72); Crate.update then
        // finds the pending and holds it there.
        Phone.tick(game, 70);
        assertEquals(120, crate.pos[0]);
        assertEquals(72, crate.pos[1]);
        Phone.tick(game, 20);
        assertEquals(72, crate.pos[1]);
        // Once the brick closes, Crate.update sees code 0 under the crate and moves it back to
        // where the map placed it, 0,60.
        while (game.map[10][6] != 0) {
            game.update();
        }
        assertEquals(1, game.state);
        assertEquals(0, crate.pos[0]);
        assertEquals(60, crate.pos[1]);
    }

    @Test
    public void aCrateClimbsALadderTowardTheMinersRowAndChasesHimThere() throws Exception {
        GameCanvas game = Phone.play(2);
        Crate crate = game.crates[0];
        // The miner goes up the ladder in column 6 to row 1, so the crate, a row below him,
        // climbs: x 72 is column 6.
        Phone.walk(game, Canvas.LEFT, 6, 5);
        Phone.walk(game, Canvas.UP, 6, 1);
        Phone.walk(game, Canvas.RIGHT, 9, 1);
        for (int i = 0; i < 100 && crate.pos[1] == 60; i++) {
            game.update();
        }
        assertEquals(72, crate.pos[0]);
        for (int i = 0; i < 100 && game.state == 1; i++) {
            game.update();
        }
        assertEquals(5, game.state);
        // The crate catches him on row 1, y 12.
        assertEquals(12, crate.pos[1]);
    }

    @Test
    public void aCrateFallsThroughABrickThatGivesWayOntoTheFloorBelow() throws Exception {
        GameCanvas game = Phone.play(4);
        Crate crate = game.crates[1];
        // Crate 1 starts at 13,1 (y 12); its first downward move happens over the brick that gives
        // way, x 48 being column 4.
        for (int i = 0; i < 100 && crate.pos[1] == 12; i++) {
            game.update();
        }
        assertEquals(48, crate.pos[0]);
        for (int i = 0; i < 20 && crate.pos[1] < 48; i++) {
            game.update();
        }
        assertEquals(48, crate.pos[0]);
        // Six more ticks leave it at y 48: it has landed on the floor of row 4 and no longer
        // falls.
        Phone.tick(game, 6);
        assertEquals(48, crate.pos[1]);
    }

    @Test
    public void theCratesChoicesFollowTheSavedTimeThatSeedsTheGame() throws Exception {
        GameCanvas game = Phone.play(4);
        // The same saved time gives the same crate path both times, while a different one changes
        // the random choices in Crate.chooseDirection.
        String first = crateMoves(game, 0);
        assertEquals(first, crateMoves(game, 0));
        assertTrue(!first.equals(crateMoves(game, 5000)));
    }

    /** Starts level 4 from a saved time, as a replay does, and notes where the crates go. */
    private static String crateMoves(GameCanvas game, long savedTime) {
        // Setting the saved time before startLevel is what seeds the game's random numbers here.
        Phone.midlet.savedTime = savedTime;
        game.startLevel(4);
        Phone.ready(game);
        StringBuffer moves = new StringBuffer();
        // Logs the position of crate 1 after each tick, stopping after 150 ticks or when play
        // ends.
        for (int i = 0; i < 150 && game.state == 1; i++) {
            game.update();
            moves.append(game.crates[1].pos[0]).append(',').append(game.crates[1].pos[1]).append(' ');
        }
        return moves.toString();
    }
}
