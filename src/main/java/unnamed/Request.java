package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shown while its own thread loads data table requestId and the files it names: entry 2 the
 * sheet image (type 4), entry 3 the frame rectangles (type 5), entry 4 the animation table
 * (type 11). The canvas gets the response, with an error that names any missing file.
 */
public final class Request extends Gfx implements Runnable {
    public final int requestId;
    private final Gfx screen;
    private final Vector missing = new Vector();
    public Hashtable table;
    public Image image;
    public byte[] frames;
    public Hashtable animations;

    public Request(int requestId, Gfx screen) {
        super(requestId);
        this.requestId = requestId;
        this.screen = screen;
    }

    public final void start() {
        // A fresh thread on each start, so the loading runs off the event thread.
        new Thread(this).start();
    }

    public final void run() {
        Throwable error = null;
        try {
            // The named files load only once the table has; each loader adds what it cannot find
            // to missing.
            this.table = this.canvas.loadTypedTable(this.requestId, this.missing);
            if (this.table != null) {
                this.image = this.canvas.loadImageResource(4, fileOf(2), this.missing);
                this.frames = this.canvas.loadResourceBytes(5, fileOf(3), this.missing);
                this.animations = this.canvas.loadTable(fileOf(4), this.missing);
            }
            // Every missing file is collected first, so one error names them all.
            if (!this.missing.isEmpty()) {
                StringBuffer names = new StringBuffer("Missing:");
                for (int i = 0; i < this.missing.size(); i++) {
                    int handle = ((Integer) this.missing.elementAt(i)).intValue();
                    // A handle is type << 8 | file, with the file printed in hex: type 7, file 9
                    // is 1801 and prints as /79.
                    names.append(" /").append(handle >> 8).append(Integer.toHexString(handle & 0xFF));
                }
                throw new IOException(names.toString());
            }
        } catch (Throwable e) {
            error = e;
        }
        // Runs on success and on failure alike.
        this.canvas.dispatchResponse(this.screen, this, error);
        // Off the event thread, so the screen left on top is switched in here.
        this.canvas.applyPendingScreen();
    }

    private int fileOf(int entry) {
        // The entry must hold an Integer; a missing entry throws on unboxing.
        return ((Integer) this.table.get(new Integer(entry))).intValue();
    }

    public final void paint(Graphics g, boolean top) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 299);
        g.setColor(0xf6c942);
        g.drawString("Loading...", 120, 140, Graphics.TOP | Graphics.HCENTER);
    }

    /** A table value of 1, 2 or 4 bytes is a number; any other size is kept as its bytes. */
    public static final Object readValue(DataInputStream in, int size) throws IOException {
        if (size == 1) {
            // One- and two-byte values are unsigned; a four-byte value is signed.
            return new Integer(in.readUnsignedByte());
        } else if (size == 2) {
            return new Integer(in.readUnsignedShort());
        } else if (size == 4) {
            return new Integer(in.readInt());
        }
        // Size 0 gives an empty array, and a three-byte value is kept as its bytes.
        byte[] value = new byte[size];
        in.readFully(value);
        return value;
    }
}
