import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A crate that chases the miner. It moves by the map rules the miner moves by: a code of 3 or
 * more is open, one under 3 is solid, 3 is a ladder and 4 a bar.
 */
public class Crate {
    public static GameCanvas game; // the game the crates move in
    public static int stepDelay; // milliseconds between two steps
    public short[] pos=new short[2]; // the x,y pixel position of the crate
    public byte frame; // the cell of game.tilesBack to draw
    private short[] startPos=new short[2]; // where the map placed the crate
    private int step; // the number of pixels to move by during each step
    private int direction=-1; // the Canvas direction of the current move, -1 for none
    private int heading=-1; // the way it walks along a row, -1 for none
    private byte firstFrame; // the first of the two frames of the current move
    private int waited; // milliseconds since the last step
    private int playerX, playerY; // the miner's position at the last update

    public static void init(GameCanvas g,int delay) {
        game=g;
        stepDelay=delay;
    }

    public Crate(int x,int y,int step) {
        pos[0]=startPos[0]=(short)x;
        pos[1]=startPos[1]=(short)y;
        this.step=step;
    }

    // Moves the crate once a game tick (50 ms), a step each stepDelay
    public void update(int x,int y) {
        playerX=x;
        playerY=y;
        waited+=50;
        if (waited<stepDelay) return;
        waited=0;
        if (pos[0]%game.tileWidth==0&&pos[1]%game.tileHeight==0) {
            int col=pos[0]/game.tileWidth, row=pos[1]/game.tileHeight;
            if (game.map[col][row]==0) {
                // The brick closed on the crate, so it starts again where the map placed it
                pos[0]=startPos[0];
                pos[1]=startPos[1];
                direction=heading=-1;
                return;
            }
            // A crate in a hole stays there until the hole closes
            if (game.findPending(col,row)!=null) return;
            direction=chooseDirection(col,row);
        }
        switch (direction) {
            case Canvas.UP:
                pos[1]-=step;
                break;
            case Canvas.DOWN:
                pos[1]+=step;
                break;
            case Canvas.LEFT:
                pos[0]-=step;
                break;
            case Canvas.RIGHT:
                pos[0]+=step;
                break;
            default:
                return;
        }
        // Toggle animation, except while falling
        frame=(byte)(firstFrame==8||frame!=firstFrame?firstFrame:firstFrame+1);
    }

    // Picks the next move at a cell boundary: it falls where nothing holds it, climbs towards the
    // miner's row and walks towards him on his row; elsewhere it goes on searching the way it went
    private int chooseDirection(int col,int row) {
        byte[][] map=game.map;
        byte here=map[col][row];
        byte below=row+1<game.mapRows?map[col][row+1]:2;
        int playerRow=(playerY+game.halfTileHeight)/game.tileHeight;
        boolean falling=here!=3&&here!=4&&below>3;
        int move=-1;
        if (falling||playerRow>row&&below>=3) {
            move=Canvas.DOWN;
        } else if (playerRow<row&&here==3&&row>0&&map[col][row-1]==3) {
            move=Canvas.UP;
        }
        if (move!=-1) {
            firstFrame=(byte)(falling?8:4);
            heading=-1; // the way on is chosen again where it lands
            return move;
        }
        boolean left=col>0&&map[col-1][row]>=3;
        boolean right=col+1<game.mapCols&&map[col+1][row]>=3;
        if (playerRow==row&&playerX<pos[0]&&left) {
            heading=Canvas.LEFT;
        } else if (playerRow==row&&playerX>pos[0]&&right) {
            heading=Canvas.RIGHT;
        } else if (!(heading==Canvas.LEFT&&left||heading==Canvas.RIGHT&&right)) {
            if (left&&right) {
                // Either way is open, so the game's random numbers choose
                heading=game.random.nextInt(2)==0?Canvas.LEFT:Canvas.RIGHT;
            } else {
                heading=left?Canvas.LEFT:right?Canvas.RIGHT:-1;
            }
        }
        if (heading!=-1) {
            int next=heading==Canvas.LEFT?col-1:col+1;
            firstFrame=(byte)(here==4||map[next][row]==4?6:heading==Canvas.LEFT?0:2);
        }
        return heading;
    }

    // Returns true if the crate and the miner overlap by more than half a tile each way
    public boolean hitsPlayer() {
        return Math.abs(pos[0]-playerX)<game.halfTileWidth&&Math.abs(pos[1]-playerY)<game.halfTileHeight;
    }

    // Draws the crate onto the screen
    public void draw(Graphics g) {
        game.tilesBack[frame].draw(g,pos[0]+game.mapOffsetX+game.viewX,pos[1]+game.mapOffsetY+game.viewY);
    }
}
