/**
 * A hole dug into a brick. It is dug in three steps, stays open for a while and then closes again
 * in three steps. GameCanvas draws each state and removes the pending once it is closed.
 */
public class Pending {
    public static GameCanvas game; // the game the holes are dug in
    public static final int OPEN_TICKS=100; // the number of 50 ms ticks a hole stays open
    public short[] cell=new short[2]; // the column and row of the brick
    public byte state; // 0 digging, 1 open, 2 closing, 3 closed
    public boolean finished; // set by the game once the open hole is drawn
    private int ticks; // ticks spent in the current state

    public static void init(GameCanvas g) {
        game=g;
    }

    public Pending(int col,int row) {
        cell[0]=(short)col;
        cell[1]=(short)row;
    }

    // Advances the hole by one game tick: three ticks of digging, the open time, three of closing
    public void update() {
        ticks++;
        if (state<3&&ticks>(state==1?OPEN_TICKS:3)) {
            state++;
            ticks=1;
            if (state==2) finished=false; // the closing steps are drawn again
        }
    }
}
