import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. One static instance is kept so other screens can reach it, and a saved game
 * is replayed or recorded one byte at a time through transferByte.
 */
public class GoldMiner extends MIDlet {
    /** Itty bitty instance to the midlet.  What a big hacky instance... */
    public static GoldMiner instance = null;
    /** The game canvas.  Lo and behold... */
    public GameCanvas gameScreen = null;
    /** The timer task needing to be ran */
    public GameTicker gameTimerTask = null;
    public HighScoreCanvas highScores;

    /** The timer itself */
    public Timer timer = null;

    public final String title = "Goldminer Demo";
    public final int bufferSize = 5000;
    /** State identifiers */
    public int state = 0;
    // State constants
    final static int STATE_READY = 0;
    final static int STATE_LOADING = 1;
    final static int STATE_SAVING = 2;

    /** Buffer to hold bytes */
    public byte[] buffer;
    /** Current position in the buffer */
    public int bufferPos = 0;
    public long savedTime;

    public void startApp() {
        // startApp runs again after a pause, so the loading screen is built only on the first
        // start.
        if (instance == null) {
            instance = this;
            LoadingCanvas lscr = new LoadingCanvas(this, true);
            Display.getDisplay(this).setCurrent(lscr);
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * Kill the application.
     */
    public static void quit() {
        // The timer is cancelled before the MIDlet is destroyed so that no game tick runs
        // afterwards.
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startGame() {
        try {
            gameScreen = new GameCanvas(this);
            gameTimerTask = new GameTicker(gameScreen);
            timer = new Timer();
            // The game ticks every 50 ms, starting 50 ms from now.
            timer.schedule(gameTimerTask, 50, 50);
            // Init some variables when all is loaded
            gameScreen.stateStart = System.currentTimeMillis();
            Display.getDisplay(this).setCurrent(gameScreen);
        } catch (Exception e) {
            // The alert never times out, and dismissing it leads to a new MenuScreen.
            Alert errA = new Alert("Exception occured", e.toString(),
                    null, AlertType.ERROR);
            errA.setTimeout(Alert.FOREVER);
            Display d = Display.getDisplay(this);
            MenuScreen menu = new MenuScreen(this, false);
            d.setCurrent(errA, menu);
        }
    }

    /**
     * Marks the system time.
     */
    public void markTime() {
        savedTime = System.currentTimeMillis();
    }

    /**
    * Try to load game state.
    */
    public boolean loadGame() {
        try {
            // With false, the store is not created, so a missing save throws and the catch below
            // returns false.
            RecordStore store = RecordStore.openRecordStore(title, false);
            // Record 1 holds the 8-byte saved time and record 2 holds the recorded bytes, in the
            // order saveGame adds them.
            if (store.getNumRecords() == 0) {
                // No game
                store.closeRecordStore();
                return false;
            } else {
                // Load the game!
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                savedTime = dis.readLong();
                buffer = store.getRecord(2);
                store.closeRecordStore();
                // From now on, transferByte returns the recorded bytes from the start of the
                // buffer.
                state = STATE_LOADING;
                bufferPos = 0;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts a new game
     */
    public void newGame() {
        // This switches to recording into a fresh 5000-byte buffer. Deleting the old store lets
        // saveGame's two addRecord calls become records 1 and 2 again.
        state = STATE_SAVING;
        savedTime = System.currentTimeMillis();
        buffer = new byte[bufferSize];
        bufferPos = 0;
        try {
            RecordStore.deleteRecordStore(title);
        } catch (Exception e) {
            // Nothing to delete
        }
    }

    /**
     * Commit and save the game
     */
    public void saveGame() {
        // Records are written only while recording. A loaded game just returns to the ready state.
        switch (state) {
            case STATE_SAVING:
                // Add the game state
                try {
                    RecordStore store = RecordStore.openRecordStore(title, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeLong(savedTime);
                    // A long is written as 8 bytes, so exactly that many are stored.
                    store.addRecord(baos.toByteArray(), 0, 8);
                    // The bytes transferred so far are stored, at most the whole buffer.
                    store.addRecord(buffer, 0, Math.min(bufferPos, buffer.length));
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // Revert to the normal state
        savedTime = System.currentTimeMillis();
        state = STATE_READY;
    }

    /**
    * Transfers the state from loading file to saving file via the buffer.
    * Returns correct value if loading.
    */
    public int transferByte(byte d) {
        // While loading, d is ignored and the next stored byte is returned. Past the end, -999
        // comes back, which no byte can equal. While recording, d is stored and returned, and
        // bytes past the buffer are dropped but still counted. Otherwise d passes through
        // unchanged.
        switch (state) {
            case STATE_LOADING:
                bufferPos++;
                if (bufferPos <= buffer.length) {
                    return buffer[bufferPos - 1];
                }
                return -999;

            case STATE_SAVING:
                bufferPos++;
                if (bufferPos <= buffer.length) {
                    buffer[bufferPos - 1] = d;
                }
        }
        return d;
    }
}
