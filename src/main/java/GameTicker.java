import java.util.TimerTask;

/**
 * Timer task that calls GameCanvas.update() on each timer event.
 *
 * @see TimerTask
 */
public class GameTicker extends TimerTask {
    public GameCanvas game;

    public GameTicker(GameCanvas game) {
        this.game = game;
    }

    /**
     * This runs on the timer thread, not the UI thread.
     */
    public void run() {
        game.update();
    }
}
