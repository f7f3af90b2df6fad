import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementation of the screen displayed *while* loading
 * your game (while you open record stores, set up sprites,
 * tiles, etc).
 */
public class LoadingCanvas extends Canvas implements Runnable {
    /** link to midlet */
    public GoldMiner midlet;
    /** logo */
    public Image logo;
    /** canvas dims */
    public int width;
    public int height;
    /* progress bar limits */
    public int previousProgress = 0;
    public int progress = 0;
    /* should show ms logo? */
    public boolean showLogo;
    /* boolean loaded? */
    public boolean loaded = false;
    /* rgb of loadbar, gets faded */
    public int barColor = 0x00ff0000;

    /**
     * The loader thread starts only if the logo image loads. Any exception here is swallowed.
     */
    public LoadingCanvas(GoldMiner midlet, boolean showLogo) {
        this.showLogo = showLogo;
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        try {
            // Start the menu load thread
            logo = Image.createImage("/images/ms_logo.png");
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    /**
     * Load of data is done here
     */
    public void run() {
        // The logo stays up for a second, and one full frame is forced before loaded is set.
        try {
            try {
                // Show the logo for a second
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            repaint();
            serviceRepaints();
            // After this, paint no longer clears the screen. It only adds new bar columns on top
            // of the earlier frame.
            loaded = true;
            TextResources.loadStrings("/local.bin");
            MenuScreen m = new MenuScreen(midlet, false);
            m.loadResources(this);
            Display.getDisplay(midlet).setCurrent(m);
        } catch (Exception e) {
        }
    }

    /**
     * Update the progress bar
     * @param prog percent
     */
    public void setProgress(int prog) {
        previousProgress = progress;
        progress = prog;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints the progress bar and logo
     */
    public void paint(Graphics g) {
        // Paint a loading screen if before logo's!
        if (!loaded) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0x000000);
            g.drawRect(5, height - 15, width - 10, 10);
        } else {
            // Columns run from the previous percentage to the new one. With width 111 and progress
            // going from 20 to 25, columns 26 to 30 are drawn.
            int low = 6 + (width - 11) * previousProgress / 100;
            int high = 6 + (width - 11) * progress / 100;

            for (int x = low; x < high; x++) {
                g.setColor(barColor);
                g.drawLine(x, height - 14, x, height - 6);
                // Each column adds 2 to both green and blue.
                barColor = barColor + 0x0202;
            }
        }
    }
}
