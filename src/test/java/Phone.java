import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GoldMiner in MicroEmulator's headless emulator, as the phone does, and
 * drives its screens the way the phone's keys do. Each test class runs in a JVM of its own.
 */
public class Phone {
    public static GoldMiner midlet;
    public static MenuScreen menu;
    /** The MIDlet's display, kept since Exit ends the MIDlet while a press still settles. */
    public static Display display;

    /** Starts the MIDlet and waits for the loading screen to give way to the menu screen. */
    public static MenuScreen start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GoldMiner"});
        for (int i = 0; i < 100 && GoldMiner.instance == null; i++) {
            Thread.sleep(50);
        }
        midlet = GoldMiner.instance;
        display = Display.getDisplay(midlet);
        menu = (MenuScreen) waitFor(MenuScreen.class);
        return menu;
    }

    public static Displayable current() {
        return display.getCurrent();
    }

    /**
     * Waits until the display's thread has handled all that is queued on it, such as the show and
     * hide notices of a screen change.
     */
    public static void settle() throws InterruptedException {
        final boolean[] ran = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        for (int i = 0; i < 200 && !ran[0]; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits for a screen of the given class, since the display changes screens on its own thread. */
    public static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                settle();
                return d;
            }
            Thread.sleep(25);
        }
        fail("no " + type.getName() + " on the screen, but " + current());
        return null;
    }

    /** Waits for the screen that follows the given one. */
    public static Displayable next(Displayable old) throws InterruptedException {
        for (int i = 0; i < 200 && current() == old; i++) {
            Thread.sleep(25);
        }
        settle();
        return current();
    }

    public static void waitFor(Displayable d) throws InterruptedException {
        for (int i = 0; i < 200 && current() != d; i++) {
            Thread.sleep(25);
        }
        settle();
        assertTrue("not on the screen: " + d + ", but " + current(), current() == d);
    }

    /** Presses a soft key or select: the phone hands the command on from the display's thread. */
    private static void press(final Command c, final Displayable d) throws InterruptedException {
        final DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.callSerially(new Runnable() {
            public void run() {
                keys.commandAction(c, d);
            }
        });
        settle();
    }

    /** Presses the soft key of the command with the given label on a screen. */
    public static void command(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                press(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Chooses the item with the given text in a list, as the select key does. */
    public static void choose(List list, String item) throws InterruptedException {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                press(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no item " + item + " in " + list.getTitle());
    }

    /** Opens the main menu with the Menu command of the menu screen or of a game. */
    public static List mainMenu() throws Exception {
        if (current() == MenuScreen.mainMenu) {
            return MenuScreen.mainMenu;
        }
        command(current(), TextResources.getString(0));
        waitFor(MenuScreen.mainMenu);
        return MenuScreen.mainMenu;
    }

    /** Chooses New game or Load game through the main menu's New/Load game list. */
    public static void newOrLoadGame(String item) throws Exception {
        choose(mainMenu(), "New/Load game");
        waitFor(MenuScreen.newOrLoadList);
        choose(MenuScreen.newOrLoadList, item);
    }

    /**
     * Waits for the game screen that a menu choice starts, then cancels the MIDlet's timer so
     * that the test ticks the game itself.
     */
    public static GameCanvas game() throws Exception {
        // The menu screen's own timer runs the wipe that starts the game.
        GameCanvas game = (GameCanvas) waitFor(GameCanvas.class);
        midlet.timer.cancel();
        return game;
    }

    /** Starts a game on the given level from the level list, as a user does. */
    public static GameCanvas play(int level) throws Exception {
        GameCanvas.maxLevelReached = (byte) level;
        List mainMenu = mainMenu();
        choose(mainMenu, TextResources.getString(2));
        choose((List) next(mainMenu), TextResources.formatString(28, new String[]{"" + level}));
        return ready(game());
    }

    /** Lets the "get ready" second pass and the play start. */
    public static GameCanvas ready(GameCanvas game) {
        // A level chosen in the game's own menu loads on the next update. After New or Load game
        // there, the pause that hiding the game asked for takes hold, and * resumes.
        game.update();
        game.update();
        if (game.paused) {
            game.keyPressed(Canvas.KEY_STAR);
        }
        for (int i = 0; i < 3 && game.state != 1; i++) {
            game.stateStart -= 1000;
            game.update();
        }
        assertTrue("the game is not playing: state " + game.state, game.state == 1);
        return game;
    }

    public static void tick(GameCanvas game, int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.update();
        }
    }

    /**
     * Holds the phone's key for a game action (an arrow, or select for fire) until the miner
     * stands at a cell, as a player does.
     */
    public static void walk(GameCanvas game, int action, int col, int row) {
        int key = game.getKeyCode(action);
        game.keyPressed(key);
        for (int i = 0; i < 300 && (game.playerPos[0] != col * 12 || game.playerPos[1] != row * 12); i++) {
            game.update();
        }
        game.keyReleased(key);
        if (game.playerPos[0] != col * 12 || game.playerPos[1] != row * 12) {
            fail("the miner stopped at " + game.playerPos[0] + "," + game.playerPos[1]
                    + ", not at cell " + col + "," + row);
        }
    }

    /** Presses and releases fire over one tick: the miner gets ready to dig. */
    public static void pressFire(GameCanvas game) {
        int key = game.getKeyCode(Canvas.FIRE);
        game.keyPressed(key);
        game.update();
        game.keyReleased(key);
    }

    /** Presses fire and ticks until the miner has dug and is free again. */
    public static void dig(GameCanvas game) {
        pressFire(game);
        tick(game, 5);
    }

    /** Ticks through the death animation until the level starts again or the game ends. */
    public static void die(GameCanvas game) {
        for (int i = 0; i < 20 && (game.state == 5 || game.state == 3); i++) {
            game.stateStart -= 1000;
            game.update();
        }
    }

    /** The score that the game draws in its scene between levels. */
    public static int score(GameCanvas game) throws Exception {
        Field score = GameCanvas.class.getDeclaredField("score");
        score.setAccessible(true);
        return score.getInt(game);
    }

    /**
     * Paints the game screen onto a new image, which MIDP fills in white as a screen that held
     * something else, and reads the colour of one pixel.
     */
    public static int pixel(GameCanvas game, int x, int y) {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    public static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }
}
