import java.util.TimerTask;

/**
 * Timer task that calls MenuScreen.tick() on each timer event.
 *
 * @see TimerTask
 */
public class MenuTickTask extends TimerTask {
    public MenuScreen menu;

    public MenuTickTask(MenuScreen menu) {
        this.menu = menu;
    }

    /**
     * This runs on the timer thread, not the UI thread.
     */
    public void run() {
        menu.tick();
    }
}
