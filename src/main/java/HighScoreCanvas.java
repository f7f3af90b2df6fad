/*
 * Keeps a six-entry high-score table in a record store, draws it over a background image and takes
 * the player's name for a new entry. The constructor loads the table, or writes a default one if
 * the store does not hold exactly one record. qualifies and addScore decide where a score goes and
 * open a name form. Pressing save there runs commandAction, which writes the whole table back as
 * record 1. The record is six pairs of an int score followed by a UTF name, and every read and
 * write uses that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * High scores
 */
public class HighScoreCanvas extends Canvas implements CommandListener {
    // The name of the high score store
    public final String storeName = "Goldminer HighScore";
    // Maximum length of high score list
    public final int maxEntries = 6;
    /* Background image for highscores, contains no text */
    /** The background image */
    public Image background;
    /** The scores read in */
    public String[] names;
    /**
     * Parallel to names by index. Slot 0 holds the highest score, and addScore keeps the array in
     * descending order.
     */
    public int scores[];
    // Command declarations
    private Command saveCommand = new Command(TextResources.getString(9), Command.BACK, 1);
    private Command backCommand = new Command(TextResources.getString(10), Command.BACK, 1);
    public Displayable returnScreen = null;
    public GoldMiner midlet;
    /* Highscore specific widgets used one at the time:
    a text field for entering name */
    public int entryIndex;
    /**
     * addScore sets entryIndex and nameField, and the save branch of commandAction reads them, so
     * a save only follows an addScore.
     */
    public TextField nameField;


    public HighScoreCanvas(GoldMiner m) {
        addCommand(backCommand);
        setCommandListener(this);
        midlet = m;
        names = new String[maxEntries];
        scores = new int[maxEntries];

        String defName = null;
        try {
            background = Image.createImage("/images/highscores.png");
            RecordStore highScores = RecordStore.openRecordStore(storeName, true);
            // Any record count other than one leads here. That covers zero on first run and also
            // more than one. The store is deleted and rebuilt so that the single record 1 can
            // later be replaced by setRecord.
            if (highScores.getNumRecords() != 1) {
                // There is no saved scores, make up the scores..
                highScores.closeRecordStore();
                // Clear
                RecordStore.deleteRecordStore(storeName);
                highScores = RecordStore.openRecordStore(storeName, true);
                // Make up some names
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                defName = TextResources.getString(20);
                // Every default entry gets score 0 and the same placeholder name from text string
                // 20.
                for (int i = 0; i < maxEntries; i++) {
                    scores[i] = 0;
                    names[i] = defName;
                    dos.writeInt(0);
                    dos.writeUTF(defName);
                }
                byte[] data = baos.toByteArray();
                highScores.addRecord(data, 0, data.length);
                highScores.closeRecordStore();
            } else {
                // Load from file
                ByteArrayInputStream b = new ByteArrayInputStream(highScores.getRecord(1));
                DataInputStream di = new DataInputStream(b);
                // Load the names and scores into the array
                for (int i = 0; i < maxEntries; i++) {
                    scores[i] = di.readInt();
                    names[i] = di.readUTF();
                }
                highScores.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            try {
                // An empty entry is stored as a single space, so each slot still gets a non-empty
                // name string.
                if (nameField.getString().length() > 0) {
                    names[entryIndex] = nameField.getString();
                } else {
                    names[entryIndex] = " ";
                }
                RecordStore highScores = RecordStore.openRecordStore(storeName, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (byte i = 0; i < maxEntries; i++) {
                    dos.writeInt(scores[i]);
                    dos.writeUTF(names[i]);
                }
                byte[] data = baos.toByteArray();
                // Replaces record 1 with the complete re-encoded table rather than adding a
                // record, which keeps the count at one for the constructor's check.
                highScores.setRecord(1, data, 0, data.length);
                highScores.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }
            Display.getDisplay(midlet).setCurrent(this);
        } else if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
    }

    public void paint(Graphics g) {
        final int sx = 5;
        final int top = 5;
        int rowY = top;
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Draw in the high score page
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Rows start below the background image, which carries no text, plus the 5-pixel top
        // margin.
        rowY += background.getHeight();

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0);
        for (byte i = 0; i < maxEntries; i++) {
            g.drawString((i + 1) + ". " + names[i], sx, rowY, Graphics.LEFT | Graphics.TOP);
            // Scores are right-aligned 5 pixels from the right edge, and each row moves down by
            // the font height plus 2.
            g.drawString(scores[i] + "", this.getWidth() - sx, rowY, Graphics.RIGHT | Graphics.TOP);
            rowY += font.getHeight() + 2;
        }
    }

    /**
     * Returns true if the score qualifies for a highscore
     * @param score
     */
    public boolean qualifies(int score) {
        // The comparison is strict, so a score equal to an entry does not count. With scores
        // 50,40,30,20,10,0 a score of 0 returns false and a score of 1 returns true.
        for (byte i = 0; i < maxEntries; i++) {
            if (score > scores[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a name to a position in the high score list
     */
    public void addScore(int score, Displayable returner) {
        returnScreen = returner;
        // The first slot holding a smaller score is where the new score goes. Lower entries shift
        // down one and the last entry is dropped. Example: for 50,40,30,20,10,0 and a score of 35,
        // i is 2, entries 2 to 4 move to slots 3 to 5, the 0 is lost and slot 2 becomes 35.
        for (byte i = 0; i < maxEntries; i++) {
            if (score > scores[i]) {
                // Insert
                for (byte o = (byte) (maxEntries - 1); o > i; o--) {
                    scores[o] = scores[o - 1];
                    names[o] = names[o - 1];
                }


                // Until save is pressed, names[i] still holds the name copied down into slot i+1.
                entryIndex = i;

                scores[i] = score;
                // Show an input dialog
                Form nameForm = new Form(TextResources.getString(21));
                String par[] = new String[2];
                // These two values fill the %U placeholders of string 22 in order, first the
                // 1-based rank and then the score.
                par[0] = "" + (i + 1);
                par[1] = "" + score;
                // The name field accepts at most 10 characters.
                nameField = new TextField(TextResources.formatString(22, par), "", 10, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(saveCommand);
                nameForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(nameForm);
                break;
            }
        }
    }

    /**
     * Show the highscores
     */
    public void show(Displayable returner) {
        returnScreen = returner;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the top score
     */
    public int topScore() {
        // This is the highest score because the array is kept in descending order.
        return scores[0];
    }
}
