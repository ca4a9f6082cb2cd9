/*
 * Checks Window placement and MessageBox's line layout, key handling and timeout. The layout is
 * read from the box's private lines through Host.field; the key tests show each box through
 * Host.Recorder, so chosen options and the screen stack can be checked.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageBoxTest {
    private final Vector log = new Vector();
    private final Host.Screen below = new Host.Screen(log, "below");

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    private MessageBox show(Host.Recorder canvas, MessageBox box) {
        canvas.setScreen(null, box, false);
        canvas.applyPendingScreen();
        return box;
    }

    @Test
    public void windowLayout() {
        Window plain = new Window(1, null);
        plain.setWidth(100);
        // Centred on the 240-pixel width: (240 - 100) / 2 = 70.
        assertEquals(70, plain.x);
        // A null title reserves no strip: the body centres on the whole height.
        assertEquals(0, plain.titleHeight);
        plain.setBodySize(100, 0);
        // A 100-pixel body on the 299-pixel height: (299 - 100) / 2 = 99.5, which comes out as 99.
        assertEquals(99, plain.y);
        plain.setWidth(300);
        // A window wider than the screen is placed at x 0.
        assertEquals(0, plain.x);
        Window banded = new Window(1, "Title", 50, 250);
        assertEquals(13, banded.titleHeight);
        banded.setBodySize(100, 0);
        assertEquals(106, banded.y);
    }

    @Test
    public void controlCharactersLayOutTheLines() throws Exception {
        StringBuffer word = new StringBuffer();
        while (word.length() < 40) {
            word.append('W');
        }
        MessageBox box = new MessageBox(1, null, "\002right\n\001" + word + "\nleft\006\377\000\000red\007back\t\001bold\013\002\n\004\n\f");
        Vector lines = (Vector) Host.field(box, "lines");
        int[] right = (int[]) lines.elementAt(0);
        assertEquals(2, right[1]);
        // Slot 0 of each line is its width.
        assertEquals(Gfx.defaultFont.stringWidth("right"), right[0]);
        // A word wider than the line is cut where it overflows and goes on on the next line.
        int[] cut = (int[]) lines.elementAt(1);
        int[] rest = (int[]) lines.elementAt(2);
        assertEquals(1, cut[1]);
        // 212 is the wrap width: the cut part fits it and one more W would not.
        assertTrue(cut[0] <= 212 && cut[0] + Gfx.defaultFont.charWidth('W') > 212);
        // Between them the two parts hold all 40 W's, as read from slot 7.
        assertEquals(40, cut[7] + rest[7]);
        int[] mixed = (int[]) lines.elementAt(3);
        // The test reads five-int runs from slot 3, with the colour at offset 2: the default
        // colour, then red, then the default again.
        assertEquals(0xf6c942, mixed[3 + 2]);
        assertEquals(0xff0000, mixed[8 + 2]);
        assertEquals(0xf6c942, mixed[13 + 2]);
        assertEquals(1, mixed[18 + 1]);
        // The bold run is measured in the bold font.
        assertEquals(Font.getFont(0, Font.STYLE_BOLD, 0).stringWidth("bold"), mixed[18]);
        assertArrayEquals(new int[] {10, 1, 0xf6c942, -11, 2}, new int[] {mixed[23], mixed[24], mixed[25], mixed[26], mixed[27]});
        // The bar marker stretches over the wrap width, in grey.
        int[] bar = (int[]) lines.elementAt(4);
        assertEquals(212, bar[0]);
        assertEquals(212, bar[3]);
        assertEquals(0x606060, bar[5]);
        assertArrayEquals(new int[] {0, 12, 5}, (int[]) lines.elementAt(5));
    }

    @Test
    public void keysScrollSelectChooseAndClose() throws Exception {
        Host.Recorder canvas = new Host.Recorder(below);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line\n");
        }
        MessageBox box = show(canvas, new MessageBox(2, "T", text.toString(), new String[] {"A", "B", "C"}));
        box.handleKey(0, 1);
        // Up at the top leaves the scroll offset at 0.
        assertEquals(new Integer(0), Host.field(box, "scrollOffset"));
        for (int i = 0; i < 100; i++) {
            box.handleKey(0, 6);
        }
        Object last = Host.field(box, "scrollOffset");
        assertTrue(((Integer) last).intValue() > 0);
        box.handleKey(0, 6);
        // After 100 downs the offset is at its end, and one more does not move it.
        assertEquals(last, Host.field(box, "scrollOffset"));
        box.handleKey(0, 2);
        // From option 0, action 2 wraps to the last option, and action 5 from there wraps to the
        // first.
        assertEquals(2, box.selected);
        box.handleKey(0, 5);
        assertEquals(0, box.selected);
        box.handleKey(0, 5);
        box.handleKey(0, 8);
        // Action 5 then FIRE choose option 1, which reaches onMenu with its label.
        assertEquals("[menu 1 B]", canvas.log.toString());
        // The right soft key closes a box even when it has options.
        box.handleKey(0, 4);
        assertTrue(canvas.screenStack.isEmpty());
        MessageBox note = show(canvas, new MessageBox(3, null, "note"));
        note.stayOpen = true;
        note.handleKey(0, 8);
        // With stayOpen set, FIRE leaves the note on the stack.
        assertEquals(1, canvas.screenStack.size());
        note.stayOpen = false;
        note.handleKey(0, 8);
        assertTrue(canvas.screenStack.isEmpty());
    }

    @Test
    public void timeoutClosesTheBoxThroughTheLoop() throws Exception {
        Host.Recorder canvas = new Host.Recorder(below);
        show(canvas, new MessageBox(4, null, "soon", null, 200));
        for (int i = 0; i < 60 && !log.contains("below shown"); i++) {
            Thread.sleep(50);
        }
        // The 200 ms timeout closes the box and the screen below is shown again; the wait lasts up
        // to three seconds.
        assertEquals("[below hidden, below shown]", log.toString());
    }
}
