/*
 * MIDlet entry point: the first startApp loads strings, high scores and sounds, then shows the
 * menu, and startGame later builds the game canvas and drives it with a 50 ms timer. It also
 * records or replays a byte stream: startNewGame switches to recording, and each accessByte call
 * appends to the buffer. saveGame stores a timestamp record and the recorded bytes in a record
 * store, then resets to pass-through. loadSave reads them back and switches to replay, where
 * accessByte hands back the stored bytes in order.
 */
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

public class GoldMinerMidlet extends MIDlet{
    
    /**
     * Set by the first startApp and cleared by exit, which reaches the running MIDlet through it.
     */
    public static GoldMinerMidlet instance = null;

    public  SokobanCanvas game = null;
    public  GameTickTask tickTask = null;
    public  HighScoreCanvas highScores;
    public  Timer timer = null;
    

    public final String appName = "Goldminer Demo";
    public final int bufferSize = 5000;
    /**
     * 0 passes bytes through, 1 replays from buffer, 2 records into buffer; read by accessByte and
     * saveGame.
     */
    public int mode = 0;
    public byte[] buffer;
    public int bufferPos = 0;

    public long timestamp;


    public GoldMinerMidlet(){
    }

    public void startApp(){
        // The guard stops a resume after pause from rebuilding everything.
        if(instance == null){
            instance = this;
            try{   
                TextResources.loadStrings("/local.bin");
                highScores = new HighScoreCanvas( this );
                updateTimestamp();
                SokobanCanvas.loadSounds();

                Display.getDisplay( this ).setCurrent( new MenuCanvas( this, true ) );
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void destroyApp(boolean unconditional){

    }

    public void pauseApp(){
    }

    public static void exit(){
        if(instance.timer != null){
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp( true );
        instance.notifyDestroyed();
        instance = null;
    }

    public void startGame(){
        try{  
            game = new SokobanCanvas( this );
            tickTask = new GameTickTask( game );

            timer = new Timer();
            // Runs the game tick every 50 ms, starting after a 50 ms delay.
            timer.schedule( tickTask, 50L, 50L );

            game.stateStartTime = System.currentTimeMillis();

            Display.getDisplay( this ).setCurrent( game );
        }
        catch(Exception e){
            Alert exception = new Alert( "Exception occured", e.toString(), null, AlertType.ERROR );
            // The alert stays until dismissed, then a menu without the logo screens appears.
            exception.setTimeout( Alert.FOREVER );
            Display.getDisplay( this ).setCurrent( exception, new MenuCanvas( this, false ) );
        }
    }

    public void updateTimestamp(){
        timestamp = System.currentTimeMillis();
    }

    public boolean loadSave(){    
        try{ 
            // With create set to false this throws when no save exists, which is caught and
            // reported as false.
            RecordStore db = RecordStore.openRecordStore( appName, false );
            if( db.getNumRecords() == 0 ){
                db.closeRecordStore();
                return false;
            }
            else{
                // Record 1 holds the 8-byte timestamp and record 2 the recorded bytes, as written
                // by saveGame into a freshly deleted store.
                ByteArrayInputStream bais = new ByteArrayInputStream( db.getRecord( 1 ) );
                DataInputStream in = new DataInputStream( bais );

                timestamp = in.readLong( );
                buffer = db.getRecord( 2 );

                db.closeRecordStore();

                mode = 1;
                bufferPos = 0;

                return true;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void startNewGame(){
        mode = 2;
        timestamp = System.currentTimeMillis();
        buffer = new byte[bufferSize];
        bufferPos = 0;

        try{    
            // Discards any earlier recording; the exception when no store exists is ignored.
            RecordStore.deleteRecordStore( appName ); 
        }
        catch(Exception e){ }
    }

    public void saveGame(){
        switch( mode ){
            case 2:
                try{
                    RecordStore db = RecordStore.openRecordStore( appName, true );

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream( baos );
                    out.writeLong( timestamp );

                    // Length 8 is the size of the long written by writeLong.
                    db.addRecord( baos.toByteArray(), 0, 8 );
                    // bufferPos keeps counting past capacity, so min caps the length at the buffer
                    // size.
                    db.addRecord( buffer, 0, Math.min( bufferPos, buffer.length ) );

                    db.closeRecordStore();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                break;
        }
        // Only mode 2 writes anything, but every mode ends back in pass-through mode 0.
        timestamp = System.currentTimeMillis();
        mode = 0;
    }


    /**
     * Mode 1 ignores the argument and returns the next stored byte, or -999 once reads pass the
     * end; mode 2 stores the argument and returns it; mode 0 just returns it. E.g. with bufferSize
     * 5000, the 5001st recording call raises bufferPos to 5001 and stores nothing.
     */
    public int accessByte( byte data ){
        switch( mode ){
            case 1:
                bufferPos++;
                return ( bufferPos <= buffer.length ) ? buffer[bufferPos-1] : -999;
            case 2:
                bufferPos++;
                if( bufferPos <= buffer.length ){
                    buffer[bufferPos-1] = data;
                }
                break;
        }
        return data;
    }

    
}
