/*
 * Draws an image either whole or as one tile-sized cell cut from a larger sheet. The cell
 * constructor turns cell coordinates into pixel offsets using the tile size in the shared static
 * gameConfig, so that field must be set before any cell sprite is built or drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClippedSprite {
    
    public static GameCanvas gameConfig;

    public Image image;
    public short offsetX, offsetY;
    
    public boolean clipped;
    
    public ClippedSprite( Image image, int cellX, int cellY ){
        this.image = image;
        
        this.offsetX = (short)( cellX * gameConfig.tileWidth );
        this.offsetY = (short)( cellY * gameConfig.tileHeight );

        clipped = true;
    }

    public ClippedSprite( Image image ){
        this.image = image;
        clipped = false;
    }
    
    public void drawClipped( Graphics g, int x, int y ){
        if( clipped ){

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            int x0 = Math.max( x, clipX );
            int y0 = Math.max( y, clipY );

            // Intersects the tile at (x, y) with the current clip; e.g. tileWidth 16, x=10, clip
            // 0..20 gives clip x 10, width 10.
            g.setClip( x0, y0, Math.min( x + gameConfig.tileWidth, clipX + clipWidth ) - x0, Math.min( y + gameConfig.tileHeight, clipY + clipHeight ) - y0 );
            // Shifting the sheet up and left by the cell's offset puts that cell at (x, y); the
            // caller's clip is restored next.
            g.drawImage( image, x - offsetX, y - offsetY, Graphics.TOP|Graphics.LEFT );
            g.setClip( clipX, clipY, clipWidth, clipHeight );
        }
        else{
            g.drawImage( image, x, y, Graphics.TOP|Graphics.LEFT );
        }
        
    }
    
}
