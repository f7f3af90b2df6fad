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
                direction=-1;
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

    // Picks the next move at a cell boundary: it falls where nothing holds it, else it climbs
    // towards the miner's row and walks towards him
    private int chooseDirection(int col,int row) {
        byte[][] map=game.map;
        byte here=map[col][row];
        byte below=row+1<game.mapRows?map[col][row+1]:2;
        if (here!=3&&here!=4&&below>3) {
            firstFrame=8;
            return Canvas.DOWN;
        }
        boolean left=col>0&&map[col-1][row]>=3;
        boolean right=col+1<game.mapCols&&map[col+1][row]>=3;
        int[] moves=new int[2];
        int n=0;
        if (playerY<pos[1]&&here==3&&row>0&&map[col][row-1]==3) {
            moves[n++]=Canvas.UP;
        } else if (playerY>pos[1]&&below>=3) {
            moves[n++]=Canvas.DOWN;
        }
        if (playerX<pos[0]&&left) {
            moves[n++]=Canvas.LEFT;
        } else if (playerX>pos[0]&&right) {
            moves[n++]=Canvas.RIGHT;
        }
        if (n==0) {
            // Nothing leads towards the miner, so it walks to either open side
            if (left) moves[n++]=Canvas.LEFT;
            if (right) moves[n++]=Canvas.RIGHT;
            if (n==0) return -1;
        }
        int move=moves[n==1?0:game.random.nextInt(n)];
        if (move==Canvas.UP||move==Canvas.DOWN) {
            firstFrame=4;
        } else {
            int next=move==Canvas.LEFT?col-1:col+1;
            firstFrame=(byte)(here==4||map[next][row]==4?6:move==Canvas.LEFT?0:2);
        }
        return move;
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
