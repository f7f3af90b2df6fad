import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * This must be set before the cell constructor is used, because tile sizes are read from it.
     */
    public static GameCanvas game;
    /**
     * The image associated with this sprite, possibly a sheet of tiles
     * from which one cell is drawn.
     */
    public Image image;
    public short offsetX, offsetY;
    public boolean hasOffset;

    public Sprite(Image image, int cellX, int cellY) {
        this.image = image;
        // The offset is the cell's pixel position in the sheet. With a tile width of 16, cellX 3
        // gives 48.
        this.offsetX = (short) (cellX * game.tileWidth);
        this.offsetY = (short) (cellY * game.tileHeight);
        hasOffset = true;
    }

    public Sprite(Image image) {
        this.image = image;
        hasOffset = false;
    }

    /**
     * Paint a sprite on a given position.
     *
     * If the position is outside of the clipped area (non-intersecting x OR y)
     * no draw will take place.
     *
     * @param g
     * @param x absolute x
     * @param y absolute y
     */
    public void draw(Graphics g, int x, int y) {
        if (hasOffset) {
            // Skip drawing if the tile lies entirely left of or above the screen
            int right = x + game.tileWidth;
            int bottom = y + game.tileHeight;
            // Only the left and top edges are tested here. Tiles past the right or bottom are cut
            // by the clip.
            if (bottom >= 0 && right >= 0) {
                // Set the clip
                int cx0 = g.getClipX(),  cy0 = g.getClipY();
                int cw0 = g.getClipWidth(),  ch0 = g.getClipHeight();
                int x0 = Math.max(x, cx0);
                int y0 = Math.max(y, cy0);
                // All four edges are limited by the current clip.
                g.setClip(x0, y0, Math.min(right, cx0 + cw0) - x0, Math.min(bottom, cy0 + ch0) - y0);
                // The sheet is shifted so the chosen cell lands at x, y, and the clip hides the
                // rest.
                g.drawImage(this.image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
                // Reset the clip
                g.setClip(cx0, cy0, cw0, ch0);
            }
        } else {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
