import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit, in a JVM of its own since it ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose(Phone.mainMenu(), "Exit");
        assertNull(GoldMiner.instance);
    }
}
