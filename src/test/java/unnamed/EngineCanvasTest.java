/*
 * Exercises EngineCanvas through Host.Recorder, which logs what reaches its hooks, and
 * Host.Screen, which logs being shown, hidden and sent key releases. The tests cover the screen
 * stack and its pending screen, key routing when getGameAction throws, resource caching and the
 * missing list, and the table readers on small byte streams.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineCanvasTest {
    private final Vector log = new Vector();
    private final Host.Screen a = new Host.Screen(log, "a");
    private final Host.Screen b = new Host.Screen(log, "b");

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    private static DataInputStream bytes(int[] values) {
        // Each value keeps only its low eight bits.
        byte[] data = new byte[values.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) values[i];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void screenStack() {
        Host.Recorder canvas = new Host.Recorder(a);
        Gfx c = new Host.Screen(log, "c");
        Gfx d = new Host.Screen(log, "d");
        canvas.setScreen(null, b, false);
        // With a showing, setting b pushes a and leaves b pending until applyPendingScreen
        // switches it in.
        assertEquals("[a]", canvas.screenStack.toString());
        assertSame(a, canvas.getRootScreen());
        canvas.applyPendingScreen();
        assertEquals("[a hidden, b shown]", log.toString());
        assertSame(a, canvas.getPreviousScreen(b));
        // A fallback in the stack takes the new screen just above it.
        canvas.setScreen(a, c, false);
        assertEquals("[a, c]", canvas.screenStack.toString());
        assertSame(a, canvas.getPreviousScreen(c));
        // The bottom screen is its own previous screen.
        assertSame(a, canvas.getPreviousScreen(a));
        canvas.replaceScreen(c, d);
        assertEquals("[a, d]", canvas.screenStack.toString());
        canvas.setScreen(d, c, true);
        assertEquals("[c]", canvas.screenStack.toString());
        // On top with preserveStack: the pending screen is pushed, then the stack emptied.
        canvas.setScreen(null, d, true);
        assertTrue(canvas.screenStack.isEmpty());
        assertSame(b, canvas.getRootScreen());
        assertSame(d, canvas.removeScreen(d));
        canvas.setScreen(null, c, false);
        // Removing the pending d gives d back; after c is set over d, removing c gives back d.
        assertSame(d, canvas.removeScreen(c));
    }

    @Test
    public void keysReachTheScreenOrTheCanvas() {
        Host.Recorder canvas = new Host.Recorder(a);
        // Recorder's getGameAction throws for -21 and -22, yet onKeyAction is expected to get
        // actions 3 and 4.
        canvas.keyPressed(-21);
        canvas.keyPressed(-22);
        a.handles = true;
        // Once a handles the key, onKeyAction is not called; a screen that throws is reported to
        // logError under the context key_s.
        canvas.keyPressed(-21);
        a.throwsOnKey = true;
        canvas.keyPressed(-22);
        assertEquals("[key -21 3, key -22 4, error key_s(-22)]", canvas.log.toString());
        // A release that getGameAction rejects still reaches the screen, with action 0.
        canvas.keyReleased(-21);
        assertEquals("[a released -21 0]", log.toString());
    }

    @Test
    public void resourcesLoadOnceAndMissingOnesAreListedOnce() {
        Host.Recorder canvas = new Host.Recorder(a);
        Vector missing = new Vector();
        byte[] frames = canvas.loadResourceBytes(5, 0, missing);
        // A second load of the same type and file returns the same array.
        assertSame(frames, canvas.loadResourceBytes(5, 0, missing));
        assertNull(canvas.loadResourceBytes(7, 9, missing));
        assertNull(canvas.loadImageResource(7, 9, missing));
        // Two failed loads of type 7, file 9 leave one entry, 1801 = 7 << 8 | 9, which Request.run
        // would print as /79.
        assertEquals("[1801]", missing.toString());
        canvas.sharedTable.put(new Integer(7), "kept");
        // loadConfig sets setting 0 to 1 and keeps the entries it does not set.
        canvas.loadConfig();
        assertEquals(new Integer(1), canvas.sharedTable.get(new Integer(0)));
        assertEquals("kept", canvas.sharedTable.get(new Integer(7)));
    }

    @Test
    public void tableLayouts() throws Exception {
        Hashtable table = new Host.Recorder(a).readTable(bytes(new int[] {
            0, 1, 0, 1, 255, 0, 2, 0, 2, 1, 2, 0, 3, 0, 4, 0, 0, 1, 0, 0, 4, 0, 3, 9, 8, 7}), 26, false);
        // The expected values follow Request.readValue: entries 1 to 3 come back as numbers and
        // entry 4, three bytes long, as its bytes.
        assertEquals(new Integer(255), table.get(new Integer(1)));
        assertEquals(new Integer(258), table.get(new Integer(2)));
        assertEquals(new Integer(256), table.get(new Integer(3)));
        assertArrayEquals(new byte[] {9, 8, 7}, (byte[]) table.get(new Integer(4)));
        // A repeated index replaces the earlier entry.
        Hashtable anims = EngineCanvas.readByteTable(bytes(new int[] {2, 5, 1, 9, 5, 2, 1, 2}));
        assertEquals(1, anims.size());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) anims.get(new Integer(5)));
        byte[][] arrays = EngineCanvas.readByteArrays(bytes(new int[] {2, 1, 7, 0}));
        // Two arrays are read, and the second is empty.
        assertArrayEquals(new byte[] {7}, arrays[0]);
        assertEquals(0, arrays[1].length);
    }
}
