/*
 * Timer task that calls the menu's tick on each run.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask {
    public MenuCanvas menu;
    
    public TickTask(MenuCanvas menu) {
      this.menu = menu;
    }

    public void run() {
        menu.tick();    
    }

}
