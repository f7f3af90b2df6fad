/*
 * Full-screen canvas that plays the start-up sequence and hands off to the game. A 50 ms timer
 * task calls tick, which steps through a brand logo (state 0) and a second logo (state 1). It then
 * shows a splash with a blinking prompt (state 2), and in state 3 a shrinking rectangle that ends
 * by starting the game. The same object listens for commands from the main menu, level, mode,
 * settings, help and about screens, which the constructor builds into static fields. Sound
 * settings and the highest level reached are loaded from two record stores at start and written
 * back by saveSettings and saveLevel.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public 
    class MenuCanvas
    extends FullCanvas 
    implements CommandListener {

        /**
         * 0 brand logo, 1 second logo, 2 splash with blinking prompt, 3 closing transition into
         * the game.
         */
        public byte state;
        public Image msLogo;
        public Image brandLogo = null;
        public short canvasHeight;
        public short canvasWidth;

        public static Command backCommand = new Command( TextResources.getString( 10 ), Command.BACK, 1 );
        /**
         * Same label and type as backCommand but a separate object; commandAction tells the two
         * apart by identity.
         */
        public static Command saveCommand = new Command( TextResources.getString( 10 ), Command.BACK, 1 );

        /**
         * keyPressed jumps to the main menu only once this is true, i.e. from the splash onward.
         */
        public boolean canSkip = false;

        private List levelList;

        /**
         * commandAction finds the chosen entry by comparing its text with these, so the order
         * fixes the actions: 0 start at level 1, 1 level list, 2 high scores, 3 settings, 4 mode
         * list, 5 help, 6 about, 7 quit.
         */
        public static String[] menuItems = new String[]{   TextResources.getString( 1 ),
            TextResources.getString( 2 ),
            TextResources.getString( 3 ),
            TextResources.getString( 4 ),
            TextResources.getString( 5 ),
            TextResources.getString( 6 ),
            TextResources.getString( 7 ),
            TextResources.getString( 8 ) };

        public static List mainMenu;
        public static Image levelIcon;
        public static Form helpForm;
        public static Form settingsForm;
        public static Form aboutForm;
        public static List modeList;
        public static ChoiceGroup settingsChoice;

        public GoldMiner midlet;

        public TickTask tickTask;
        public Timer timer;

        public Image splashImage;

        /**
         * Inset on each side of the shrinking splash rectangle in state 3, grown by tick.
         */
        public short slideX = 0;
        public short slideY = 0;

        /**
         * Time of the last blink toggle; starts at 0, so the first state-2 tick toggles at once.
         */
        public long blinkTime = 0;
        public boolean blinkOn  = true;

        /**
         * Milliseconds in the current logo state, counted as 50 per tick rather than measured.
         */
        private int elapsed = 0;

        public MenuCanvas( GoldMiner midlet, boolean showLogo ){
            this.midlet = midlet;
            this.canvasHeight = (short) getHeight();
            this.canvasWidth = (short) getWidth();

            try{
                this.splashImage = Image.createImage( "/images/splash.png" );

                if( showLogo ){
                    this.msLogo = Image.createImage( "/images/ms_logo.png" );

                    try{
                        // A missing brand logo is tolerated: brandLogo stays null and state 1
                        // skips the brand screen.
                        brandLogo = Image.createImage("/images/brand_logo.png");
                    }
                    catch(Exception e){ }

                    if(brandLogo == null){
                        this.state = 1;
                    }
                    else{
                        this.state = 0;
                    }
                }
                else{
                    // Without logos the splash shows at once; canSkip and the music are set
                    // further down.
                    this.state = 2;
                }

                // Prepare icons
                Image menuIcons = Image.createImage( "/images/icons.png" );

                // Each crop takes a 12x12 cell from row 0 of the icon strip, in the same order as
                // menuItems.
                Image[] cursorIcons = new Image[]{  cropImage( menuIcons, 5, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 6, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 4, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 0, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 7, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 1, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 3, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 2, 0, 12, 12, 0, 0 ) };

                // The second menu icon is reused for every level-list entry.
                levelIcon = cursorIcons[1];

                Image[] modeCursors = new Image[]{  cropImage( menuIcons, 9, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 8, 0, 12, 12, 0, 0 ) };

                Image[] checkIcons = new Image[]{   cropImage( menuIcons, 10, 0, 12, 12, 0, 0 ),
                    cropImage( menuIcons, 11, 0, 12, 12, 0, 0 ) };

                RecordStore db = RecordStore.openRecordStore( "settings", true );
                // On first run the default byte 7 sets all three flags and is stored as record 1,
                // so later setRecord(1) calls find it. Bit 0 is musicReady, bit 1 soundOn, bit 2
                // musicOn.
                byte[] data = ( db.getNumRecords() == 0 ) ? new byte[]{ 7 } : db.getRecord( 1 );
                if( db.getNumRecords() == 0 ){
                    db.addRecord( data, 0, 1 );
                }
                db.closeRecordStore();
                GameCanvas.musicReady = ( data[0] & 0x1 ) == 0x1;
                GameCanvas.soundOn = ( data[0] & 0x2 ) == 0x2;
                GameCanvas.musicOn = ( data[0] & 0x4 ) == 0x4;

                db = RecordStore.openRecordStore( "levels", true );
                // Highest level reached defaults to 1, stored as record 1 for saveLevel to
                // overwrite.
                data = ( db.getNumRecords() == 0 ) ? new byte[]{ 1 } : db.getRecord( 1 );
                if( db.getNumRecords() == 0 ){
                    db.addRecord( data, 0, 1 );
                }
                db.closeRecordStore();
                GameCanvas.maxLevelReached = data[0];

                // Prepare different viewables
                String[] modes = new String[]{ TextResources.getString( 16 ), TextResources.getString( 17 ) };
                modeList = new List( TextResources.getString( 5 ), Choice.IMPLICIT, modes, modeCursors );
                modeList.addCommand( backCommand );
                modeList.setCommandListener( MenuCanvas.this );

                settingsForm = new Form( TextResources.getString( 4 ) );
                String[] groupItems = new String[]{ TextResources.getString( 13 ), TextResources.getString( 14 ) };
                // Checkbox 0 maps to musicReady and 1 to soundOn; saveSettings reads them by these
                // indices.
                settingsChoice = new ChoiceGroup( "",Choice.MULTIPLE, groupItems, checkIcons );
                settingsChoice.setSelectedIndex( 0, GameCanvas.musicReady );
                settingsChoice.setSelectedIndex( 1, GameCanvas.soundOn );
                settingsForm.append( settingsChoice );
                settingsForm.addCommand( saveCommand );
                settingsForm.setCommandListener( MenuCanvas.this );

                helpForm = new Form( TextResources.getString( 6 ) );
                helpForm.append( TextResources.getString( 11 ) );
                helpForm.addCommand( backCommand );
                helpForm.setCommandListener( MenuCanvas.this );
                aboutForm = new Form( TextResources.getString( 7 ) );
                aboutForm.append( "GoldMiner\n" + midlet.getAppProperty( "MIDlet-Version" ) + "\n" + TextResources.getString( 12 ) );
                aboutForm.addCommand( backCommand );
                aboutForm.setCommandListener( MenuCanvas.this );

                mainMenu = new List( TextResources.getString( 0 ), Choice.IMPLICIT, MenuCanvas.menuItems, cursorIcons );
                mainMenu.setCommandListener( MenuCanvas.this );

                // Setup timer for ticks
                timer = new Timer();
                tickTask = new TickTask( this );
                // Ticks run every 50 ms in every state until the timer is cancelled.
                timer.schedule( tickTask, 50L, 50L );

                // The state-1-to-2 step in tick that starts music and enables skipping never runs
                // here, so it is done now.
                if( state == 2 ){
                    canSkip = true;
                    GameCanvas.playMusic( 5, 0 );                            
                }

            }
            catch(Exception e){
                e.printStackTrace();
            }

        }

        /**
         * Draws the source shifted so cell (sourceX, sourceY) of the given size lands at the
         * origin, with destX/destY shifting further; e.g. sourceX 5, width 12 draws at x -60. The
         * result is an immutable copy of the mutable drawing buffer.
         */
        public Image cropImage( Image source, int sourceX, int sourceY, int width, int height, int destX, int destY){
            Image dest = Image.createImage( width, height );
            Graphics g = dest.getGraphics();
            g.drawImage( source, -destX - sourceX * width, -destY - sourceY * height, Graphics.TOP | Graphics.LEFT  );
            return Image.createImage( dest );
        }

        public static void saveLevel(){
            RecordStore db;
            try{
                db = RecordStore.openRecordStore( "levels", true );
                // Overwrites the record the constructor creates, so the constructor must have run
                // first.
                db.setRecord( 1, new byte[]{ GameCanvas.maxLevelReached }, 0, 1 );
                db.closeRecordStore();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        public static void saveSettings(){
            // Writes only when a checkbox differs from the current flags.
            if( settingsChoice.isSelected( 0 ) != GameCanvas.musicReady
            || settingsChoice.isSelected( 1 ) != GameCanvas.soundOn ){

                GameCanvas.musicReady = settingsChoice.isSelected( 0 );
                GameCanvas.soundOn = settingsChoice.isSelected( 1 );

                RecordStore db;
                try{
                    db = RecordStore.openRecordStore( "settings", true );

                    byte[] data = { 0 };
                    // Rebuilds the byte with the bit layout the constructor reads; musicOn is kept
                    // as it is, since no checkbox edits it.
                    data[0] = ( GameCanvas.musicReady ) ? (byte)( data[0] | 0x1 ) : data[0];
                    data[0] = ( GameCanvas.soundOn ) ? (byte)( data[0] | 0x2 ) : data[0];
                    data[0] = ( GameCanvas.musicOn ) ? (byte)( data[0] | 0x4 ) : data[0];

                    db.setRecord( 1, data, 0, 1 );

                    db.closeRecordStore();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void commandAction(Command action, Displayable displayable) {
            if( action == backCommand ){
                Display.getDisplay(midlet).setCurrent(mainMenu);
            }
            else 
                if( action == saveCommand){
                saveSettings();

                // Applies the music choice right away before returning to the menu.
                if( !GameCanvas.musicReady ){
                    GameCanvas.stopMusic( 5 );
                }
                else{
                    GameCanvas.playMusic( 5, 0 );
                }

                Display.getDisplay(midlet).setCurrent(mainMenu);
            }
            else 
                if( action == List.SELECT_COMMAND ){
                if( displayable == levelList ){
                    // The index is -1 when nothing is selected; then the canvas is shown again
                    // without starting. Index 0 becomes level 1.
                    if( levelList.getSelectedIndex() >= 0 ){
                        GameCanvas.firstLevel = (byte)( levelList.getSelectedIndex() + 1 );
                        // State 3 makes the next ticks run the closing transition and then start
                        // the game.
                        state = 3;
                    }
                    Display.getDisplay( midlet ).setCurrent( MenuCanvas.this );
                }
                else if( displayable == modeList ){
                    if( modeList.getSelectedIndex() == 0 ){
                        GameCanvas.firstLevel = 1;
                        Display.getDisplay( midlet ).setCurrent( MenuCanvas.this );
                        midlet.newGame();
                        state = 3;
                    }
                    else if( modeList.getSelectedIndex() == 1 ){
                        GameCanvas.firstLevel = 1;
                        Display.getDisplay( midlet ).setCurrent( MenuCanvas.this );
                        if( midlet.loadGame() ){
                            state = 3;
                        }
                        else{
                            // A one-second error alert, after which the main menu is shown.
                            Alert error = new Alert( "", TextResources.getString( 18 ), null, AlertType.ERROR );
                            error.setTimeout( 1000 );
                            Display.getDisplay( midlet ).setCurrent( error, mainMenu );
                        }
                    }
                }//else if
                else{
                    String item = mainMenu.getString( mainMenu.getSelectedIndex() );
                    if( item.equals( menuItems[0] ) ){
                        GameCanvas.firstLevel = 1;
                        state = 3;
                        Display.getDisplay( midlet ).setCurrent( MenuCanvas.this );
                    }
                    else if( item.equals( menuItems[1] ) ){
                        // Only levels 1 up to the highest reached are offered, numbered from 1.
                        String[] levelNames = new String[ GameCanvas.maxLevelReached ];
                        Image[] levelIcons = new Image[ GameCanvas.maxLevelReached ];

                        for(int i = 0; i < GameCanvas.maxLevelReached; i++){
                            levelIcons[i] = levelIcon;
                            levelNames[i] = TextResources.formatString( 28, new String[]{ "" + (i + 1) } );
                        }

                        levelList = new List( TextResources.getString( 2 ), List.IMPLICIT, levelNames, levelIcons );
                        levelList.addCommand( backCommand );
                        levelList.setCommandListener( MenuCanvas.this );

                        Display.getDisplay( midlet ).setCurrent( levelList );
                    }
                    else if( item.equals( menuItems[2] ) ){
                        midlet.highScores.show( mainMenu );
                    }
                    else if( item.equals( menuItems[3] ) ){
                        Display.getDisplay( midlet ).setCurrent( settingsForm );
                    }
                    else if( item.equals( menuItems[4] ) ){
                        Display.getDisplay( midlet ).setCurrent( modeList );
                    }
                    else if( item.equals( menuItems[5] ) ){
                        Display.getDisplay( midlet ).setCurrent( helpForm );
                    }
                    else if( item.equals( menuItems[6] ) ){
                        Display.getDisplay( midlet ).setCurrent( aboutForm );
                    }
                    else if( item.equals( menuItems[7] ) ){
                        // Ticks stop before quitting so tick does not run on a closing MIDlet.
                        timer.cancel();
                        GoldMiner.quit();
                    }
                }
            }// else if
        }

        public void paint( Graphics g ){
            switch( state ){
                case 0:
                    g.setColor( 0xFFFFFF );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight);
                    g.drawImage( brandLogo, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
                    break;

                case 1:
                    g.setColor( 0xFFFFFF );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight );
                    g.drawImage( msLogo, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
                    break;

                case 2:
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight );
                    g.drawImage( splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
                    if( blinkOn ){
                        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
                        g.setColor( 0xFFFFFF );
                        // The prompt sits at a fixed y of 170, not scaled to the screen height.
                        g.drawString( TextResources.getString( 26 ), canvasWidth / 2, 170, Graphics.TOP | Graphics.HCENTER );
                    }
                    break;

                case 3:
                    g.setColor( 0xFFFFFF );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight );

                    // While the inset is under half the screen, a centred splash rectangle
                    // shrinks; e.g. 240x320 steps 8 and 10 per tick, so after 15 ticks slideX
                    // reaches 120 and the text branch is drawn.
                    if( slideX < ( canvasWidth / 2 ) && slideY < ( canvasHeight / 2 ) ){
                        // The clip covers only the centred rectangle inset by slideX and slideY on
                        // each side, so the white fill stays visible around it.
                        g.setClip( slideX, slideY, canvasWidth - slideX * 2, canvasHeight - slideY * 2 );
                        g.setColor( 0 );
                        g.fillRect( 0, 0, canvasWidth, canvasHeight );
                        g.drawImage( splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
                    }
                    else{
                        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
                        // The clip is reset, since the shrinking branch may have left a smaller
                        // one.
                        g.setClip( 0, 0, canvasWidth, canvasHeight );
                        g.setColor( 0 );
                        g.drawString( TextResources.getString( 27 ), canvasWidth / 2, canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER );
                    }
                    break;
            }

        }

        public void keyPressed( int key ){
            if( canSkip ){
                Display.getDisplay( midlet ).setCurrent( mainMenu );
            }
        }

        public void tick(){
            switch( state ){
                case 0:
                    // After 1500 ms the logo is dropped and elapsed restarts for state 1; state 2
                    // times itself with blinkTime instead.
                    if( elapsed >= 1500 ){
                        brandLogo = null;               
                        state = 1;
                        repaint();
                        elapsed = 0;
                    }
                    break;

                case 1:
                    if( elapsed >= 1500 ){
                        msLogo = null;
                        state = 2;
                        canSkip = true;
                        repaint();
                        GameCanvas.playMusic( 5, 0 );
                    }
                    break;

                case 2:
                    long currentTime = System.currentTimeMillis();
                    if( blinkOn ){
                        // The prompt stays on for 800 ms and off for 300 ms; serviceRepaints
                        // forces the frame out within this tick.
                        if( currentTime - blinkTime >= 800 ){
                            blinkOn = false;
                            repaint();
                            serviceRepaints();
                            blinkTime = currentTime;
                        }
                    }
                    else{
                        if( currentTime - blinkTime >= 300 ){
                            blinkOn = true;
                            repaint();
                            serviceRepaints();
                            blinkTime = currentTime;
                        }
                    }
                    break;

                case 3:
                    // Keys are ignored once the transition has begun.
                    canSkip = false;
                    // Teardown order: stop music, cancel the timer so tick is not called again,
                    // drop images, then start the game.
                    if( slideX >= canvasWidth / 2 ){
                        GameCanvas.stopMusic( 5 );

                        timer.cancel();

                        releaseResources();

                        midlet.startGame();
                    }
                    else{
                        // Steps are integer divisions of the screen size, about a thirtieth per
                        // tick.
                        slideX += canvasWidth / 30;
                        slideY += canvasHeight / 30;
                        repaint();
                    }
                    break;
            }
            elapsed += 50;
        }

        /**
         * Drops references so the logos, splash and level list can be collected; the static menus
         * and forms stay.
         */
        public void releaseResources(){
            tickTask = null;

            msLogo = null;
            splashImage = null;
            brandLogo = null;

            levelList = null;
        }

}
