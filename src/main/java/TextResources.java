/*
 * Loads the game's texts from a resource stream: an int count, then that many UTF strings. Lookup
 * is by index. getString reads the array that loadStrings fills, so loadStrings has to run before
 * any lookup. formatString replaces %U placeholders with parameters from left to right.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds all text resources. In your midlet, call loadStrings to initialize
 * the texts
 */
public class TextResources {
    public static TextResources instance = null;
    public static String strings[];

    public TextResources() {
        instance = this;
    }

    /**
     * Load the strings
     */
    public static int loadStrings(String fn) throws Exception {
        // Creating the instance sets the static instance field, which is needed here only to reach
        // getClass for the resource lookup.
        new TextResources();
        strings = null;
        // Read the file
        InputStream iss = instance.getClass().getResourceAsStream(fn);
        DataInputStream is = new DataInputStream(iss);
        // Read the string count, then each string
        strings = new String[is.readInt()];
        for (int i = 0; i < strings.length; i++) {

            strings[i] = is.readUTF();
        }
        is.close();
        return strings.length;
    }

    public static String getString(int i) {
        // Any index at or past the count returns a marker string such as "No text: 40" instead of
        // throwing.
        if (i < strings.length) {
            return strings[i];
        } else {
            return "No text: " + i;
        }
    }

    public static String formatString(int i, String[] parm) {
        String s = getString(i);
        // Each parameter replaces the next remaining %U. Example: "Rank %U: %U" with {"3","120"}
        // gives "Rank 3: 120", and extra parameters leave the string unchanged.
        if (parm.length == 1) {
            s = replaceFirst(s, "%U", parm[0]);
        } else {
            for (int l = 0; l < parm.length; l++) {
                s = replaceFirst(s, "%U", parm[l]);
            }
        }
        return s;
    }

    public static String replaceFirst(String in, String replace,
            String with) {
        String ret = "";
        int ind = in.indexOf(replace);
        // Only the first match is replaced. If there is no match, the input is returned unchanged.
        if (ind >= 0) {
            ret = in.substring(0, ind);
            ret += with;
            ret += in.substring(ind + replace.length());
        } else {
            ret = in;
        }
        return ret;
    } // end replaceFirst
}
