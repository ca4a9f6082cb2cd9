/*
 * Runs a MIDP canvas that drives one visible screen from a stack of screens and loads packed
 * resources from the application jar. A background thread started by the constructor ticks the
 * current screen and sleeps between ticks. Key events, paint and request callbacks run on other
 * threads and forward to abstract hooks that a subclass supplies. Screen changes only edit
 * pendingScreen and screenStack, and they take effect when applyPendingScreen swaps pendingScreen
 * in. Resources are addressed by a type and a file number, cached under one packed Integer key,
 * and read from binary layouts with byte or short length prefixes.
 */
package unnamed;

import core.ScreenManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class EngineCanvas extends Canvas implements Runnable {
    /**
     * Holds the screens beneath pendingScreen, with the bottom at index 0; pendingScreen itself is
     * never pushed until another screen replaces it. The stack also serves as the lock for every
     * screen switch.
     */
    public final Stack screenStack = new Stack();
    public static MIDlet midlet;

    /**
     * The top screen, which applyPendingScreen makes current; setScreen, removeScreen and
     * replaceScreen change only this and the stack.
     */
    private Gfx pendingScreen;

    /**
     * Volatile because the loop thread, key events and paint all read it while applyPendingScreen
     * may swap it.
     */
    private volatile Gfx currentScreen;

    /**
     * Volatile so that the loop thread sees stop() clear it and leaves its while loop.
     */
    private volatile boolean running = true;
    private final Thread thread = new Thread(this);
    private final boolean doubleBuffered;
    /**
     * Offscreen image, created on the first paint only when the platform does not double-buffer.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    public final byte[] initData;
    /**
     * Maps the packed type/file key to an Image, a byte[] or a Hashtable, depending on which
     * loader stored it.
     */
    public Hashtable resourceCache = new Hashtable();
    public Hashtable recentResources = new Hashtable();
    /**
     * Filled by loadConfig through readTable in shared mode; later entries overwrite earlier ones
     * with the same index.
     */
    public final Hashtable sharedTable = new Hashtable();

    /**
     * The thread is started last, yet still before any subclass constructor body runs, so run()
     * and the abstract hooks may be called before subclass fields are set. initData is loaded
     * before midlet is assigned.
     */
    public EngineCanvas(MIDlet midlet, Gfx screen) {
        this.initData = loadResourceBytes(0, 0, null);

        EngineCanvas.midlet = midlet;
        this.pendingScreen = screen;
        this.currentScreen = screen;

        this.currentScreen.canvas = this;

        this.doubleBuffered = isDoubleBuffered();

        this.thread.start();
    }


    /**
     * If drawing throws, paint is retried once straight onto g; a second failure is logged as
     * severe, the only severe call here, and any pending screen is applied.
     */
    public final void paint(Graphics g) {
        try {
            if (this.doubleBuffered) {
                drawScreen(g, this.currentScreen);
            } else {
                // Sized once from the canvas size at the first paint and reused afterwards.
                if (this.bufferImage == null) {
                    this.bufferImage = Image.createImage(getWidth(), getHeight());
                    this.bufferGraphics = this.bufferImage.getGraphics();
                }

                drawScreen(this.bufferGraphics, this.currentScreen);
                g.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable out) {
            try {
                drawScreen(g, this.currentScreen);
            } catch (Throwable out2) {
                logError("paint", this.currentScreen, null, out2, true);
                applyPendingScreen();
            }
        }

    }

    public final void keyPressed(int code) {
        int action = 0;
        // Soft keys and two special codes are mapped by hand, because getGameAction may throw
        // IllegalArgumentException for codes it doesn't know; such codes then keep action 0. The
        // soft keys are -21 and -22 on some phones, -6 and -7 on others and in MicroEmulator.
        if (code == -21 || code == -6) {
            action = 3;
        } else if (code == -22 || code == -7) {
            action = 4;
        } else if (code == -10) {
            action = -10;
        } else if (code == -8) {
            action = -8;
        } else {
            try {
                action = getGameAction(code);
            } catch (IllegalArgumentException e) {
            }
        }

        // A screen that consumes the key through handleKey only gets invalidated; otherwise the
        // subclass hook sees it. The two log contexts, key and key_s, tell a hook failure apart
        // from a screen failure.
        try {
            if (this.currentScreen.handleKey(code, action)) {
                this.currentScreen.invalidate();
            } else {
                try {
                    onKeyAction(code, action, this.currentScreen);
                } catch (Throwable out) {
                    logError(new StringBuffer().append("key(").append(code).append(")").toString(), this.currentScreen, null, out, false);
                }
            }
        } catch (Throwable out) {
            logError(new StringBuffer().append("key_s(").append(code).append(")").toString(), this.currentScreen, null, out, false);
        }
        // Applies any screen change that the key handlers requested, even after an error.
        applyPendingScreen();
    }

    public final void keyReleased(int code) {
        // Guarded as in keyPressed: a code that getGameAction rejects keeps action 0.
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        // Called without a try block, so an exception from the screen propagates to the platform.
        this.currentScreen.onKeyReleased(code, action);
    }

    /**
     * Each pass stamps the screen with its start time, ticks it, then waits for the rest of the
     * period given by the smaller of the screen's duration and getDelay. Example: duration 100,
     * delay 50, tick took 20 ms, so millis = 50 - 20 = 30.
     */
    public final void run() {
        while (this.running) {
            long t0 = System.currentTimeMillis();
            this.currentScreen.now = t0;
            try {
                this.currentScreen.tick();
            } catch (Throwable out) {
                logError("run_s", this.currentScreen, null, out, false);
                applyPendingScreen();
            }

            long millis = 0;
            try {
                int delay = getDelay(this.currentScreen);
                // Reads currentScreen again, so if the tick switched screens, the new screen's
                // timing sets this wait.
                millis = Math.min(this.currentScreen.duration, delay) - System.currentTimeMillis() + t0;
            } catch (Throwable out) {
                logError("run", this.currentScreen, null, out, false);
                applyPendingScreen();
            }

            if (millis > 0) {
                try {
                    synchronized (this) {
                        // Waits on this, so wake() cuts the pause short; a spurious or early
                        // return just starts the next tick sooner.
                        wait(millis);
                    }

                } catch (InterruptedException ignore) {
                }
            } else {
                // The tick overran its period, so the loop yields instead of sleeping.
                Thread.yield();
            }
        }

    }

    public final void stop() {
        this.running = false;
        // Wakes the loop so that it exits now rather than after its current wait.
        wake();
        ScreenManager.setState(4);
    }

    public final synchronized void wake() {
        notifyAll();
    }

    /**
     * The request is passed to setScreen as the new screen, with screen as its fallback, so it
     * lands directly above that screen. It is then started and shown at once.
     */
    public final void showScreen(Gfx screen, Request request) {
        request.canvas = this;
        setScreen(screen, request, false);
        request.start();
        applyPendingScreen();
    }

    /**
     * After the subclass handles the response, the request is taken off the stack. removeScreen
     * does not apply the change; a later applyPendingScreen does.
     */
    public final void dispatchResponse(Gfx screen, Request response, Throwable exception) {
        try {
            onRequest(screen, response, exception);
        } catch (Throwable out) {
            logError(new StringBuffer().append("resp(").append(response.requestId).append(")").toString(), screen, null, out, false);
        }

        removeScreen(response);
    }

    public final void dispatchMenu(Gfx screen, int menu, Object arg) {
        try {
            onMenu(screen, menu, arg);
        } catch (Throwable out) {
            logError("menu", screen, null, out, false);
        }
    }

    /**
     * Each collection is followed by a pause; aggressive mode adds a second round, for 800 ms in
     * total. An interrupt ends the wait early without rethrowing.
     */
    public static final void collectGarbage(boolean aggressive) {
        try {
            System.gc();
            Thread.sleep(300);
            if (aggressive) {
                System.gc();
                Thread.sleep(500);
            }
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * When fallback is null or is the pending screen, screen goes on top and the old pending
     * screen is pushed; a true flag then empties the stack. When fallback sits in the stack,
     * screen is inserted directly above it. When fallback is nowhere, screen goes on top and the
     * stack is kept.
     */
    public final void setScreen(Gfx fallback, Gfx screen, boolean preserveStack) {
        synchronized (this.screenStack) {
            screen.canvas = this;
            if ((fallback == null) || (fallback == this.pendingScreen)) {
                if (this.pendingScreen != null) {
                    this.screenStack.push(this.pendingScreen);
                }
                this.pendingScreen = screen;
                if (preserveStack) {
                    this.screenStack.removeAllElements();
                }
            } else {
                int idx = this.screenStack.indexOf(fallback);
                if (idx >= 0) {
                    this.screenStack.insertElementAt(screen, idx + 1);
                    // drop everything below the inserted screen
                    while (preserveStack) {
                        // Runs idx+1 times, removing indices 0..idx, which are the fallback and
                        // all below it. Example: idx 2 removes three elements, leaving the
                        // inserted screen at index 0.
                        preserveStack = idx-- >= 0;
                        if (preserveStack) {
                            this.screenStack.removeElementAt(0);
                        }
                    }
                } else {
                    if (this.pendingScreen != null) {
                        this.screenStack.push(this.pendingScreen);
                    }
                    this.pendingScreen = screen;
                }
            }
        }
    }

    public final Gfx removeScreen(Gfx screen) {
        synchronized (this.screenStack) {
            // Removing the top pops the next screen into pendingScreen. If the stack is empty,
            // pendingScreen stays as it is, so the last screen is never removed.
            if ((screen == this.pendingScreen) || (screen == null)) {
                if (!this.screenStack.isEmpty()) {
                    this.pendingScreen = ((Gfx) this.screenStack.pop());
                }
            } else {
                this.screenStack.removeElement(screen);
            }
        }
        return this.pendingScreen;
    }

    public final void replaceScreen(Gfx old, Gfx screen) {
        synchronized (this.screenStack) {
            screen.canvas = this;
            // Swaps in place and keeps the stack order; an old screen found nowhere leaves
            // everything unchanged.
            if (old == this.pendingScreen) {
                this.pendingScreen = screen;
            } else {
                int idx = this.screenStack.indexOf(old);
                if (idx >= 0) {
                    this.screenStack.setElementAt(screen, idx);
                }
            }
        }
    }

    public final Gfx getRootScreen() {
        // Reads the stack without taking its lock.
        return this.screenStack.isEmpty() ? this.currentScreen : (Gfx) this.screenStack.firstElement();
    }

    /**
     * Compares with currentScreen, not pendingScreen. A screen at index 0, or one not in the
     * stack, returns itself.
     */
    public final Gfx getPreviousScreen(Gfx screen) {
        if ((screen == this.currentScreen) && (!this.screenStack.isEmpty())) {
            return (Gfx) this.screenStack.peek();
        }
        int idx = this.screenStack.indexOf(screen);
        if (idx > 0) {
            return (Gfx) this.screenStack.elementAt(idx - 1);
        }
        return screen;
    }

    public final void applyPendingScreen() {
        // onHide runs before the switch and onShow after it; the loop is woken so the new screen's
        // timing takes effect immediately. The key, loop and request threads all call this, so the
        // switch holds the stack lock that guards pendingScreen.
        synchronized (this.screenStack) {
            if ((this.currentScreen != this.pendingScreen) && (this.pendingScreen != null)) {
                this.currentScreen.onHide();
                this.currentScreen = this.pendingScreen;
                this.currentScreen.onShow();
                wake();
                repaint();
            }
        }
    }

    /**
     * Called from dispatchResponse with the response's outcome; any throw is logged with the
     * request id.
     */
    public abstract void onRequest(Gfx screen, Request response, Throwable error)
            throws IOException, Exception;

    /**
     * Called from paint, on either the offscreen graphics or the canvas graphics.
     */
    public abstract void drawScreen(Graphics graphics, Gfx screen);

    /**
     * Called from keyPressed only for keys that the current screen's handleKey did not consume.
     */
    public abstract void onKeyAction(int keyCode, int gameAction, Gfx screen)
            throws IOException, Exception;

    public abstract void onMenu(Gfx screen, int menu, Object arg)
            throws IOException;

    /**
     * Upper bound in milliseconds on the loop period, combined with the screen's duration in run.
     */
    public abstract int getDelay(Gfx screen);

    public abstract void logError(String context, Gfx screen, String message, Throwable error, boolean severe);

    /**
     * The IOException is replaced by a RuntimeException that carries only the resource name.
     */
    public final Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (IOException out) {
            throw new RuntimeException(new StringBuffer().append("Unable to read resource '").append(resource).append("'").toString());
        }
    }

    private Object getCached(int type, int file) {
        // cache key: type in the high byte, file in the low byte
        Integer key = new Integer(((type & 0xFF) << 8) | file & 0xFF);
        Object obj = this.resourceCache.get(key);
        if (obj != null) {
            // A hit is also recorded in recentResources.
            this.recentResources.put(key, obj);
        }
        return obj;
    }

    public final Image loadImageResource(int type, int file, Vector allocationList) {
        Object cached = getCached(type, file);
        if ((cached instanceof Image)) {
            return (Image) cached;
        }

        byte[] bytes;

        // Bytes cached by loadResourceBytes are decoded into a new Image on every call, and the
        // Image is not cached.
        if ((bytes = (byte[]) cached) != null) {
            return Image.createImage(bytes, 0, bytes.length);
        }
        // Built from the decimal type followed by the file in lower-case hex; type 5, file 26
        // gives "/51a".
        String resource = new StringBuffer().append("/").append(type).append(Integer.toHexString(file)).toString();


        try {

            Image img = Image.createImage(resource);
            putCache(type, file, img);
            return img;
        } catch (IOException out) {
            // A missing or undecodable image is listed in allocationList and yields null rather
            // than an exception.
            recordMissing(type, file, allocationList);
        }

        return null;
    }

    public final byte[] loadResourceBytes(int type, int file, Vector allocList) {
        byte[] cached = (byte[]) getCached(type, file);
        if (cached != null) {
            return cached;
        }

        String resource = new StringBuffer().append("/").append(type).append(Integer.toHexString(file)).toString();
        InputStream in = getClass().getResourceAsStream(resource);
        if (in != null) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Copies one byte at a time until end of stream; the whole resource is cached as a
                // byte array.
                for (int read; (read = in.read()) >= 0;) {
                    bout.write(read);
                }

                byte[] data = bout.toByteArray();
                putCache(type, file, data);
                return data;
            } catch (IOException out) {
                // A read failure becomes an unchecked exception, while an absent resource only
                // records the key and returns null.
                throw new RuntimeException(new StringBuffer().append("Unable to read resource '").append(resource).append("'").toString());
            } finally {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        recordMissing(type, file, allocList);

        return null;
    }

    /**
     * Always type 11; the resource is parsed with readByteTable, and the Hashtable is cached under
     * the type 11 key.
     */
    public final Hashtable loadTable(int file, Vector allocList) {
        Hashtable table = (Hashtable) getCached(11, file);
        if (table != null) {
            return table;
        }

        String resource = new StringBuffer().append("/").append(11).append(Integer.toHexString(file)).toString();
        InputStream in = getClass().getResourceAsStream(resource);
        if (in != null) {
            try {
                DataInputStream dis = new DataInputStream(in);

                table = readByteTable(dis);
                putCache(11, file, table);

                return table;
            } catch (IOException out) {
                throw new RuntimeException(new StringBuffer().append("Unable to read resource '").append(resource).append("'").toString());
            } finally {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        recordMissing(11, file, allocList);

        return null;
    }

    /**
     * Opens the jar resource directly, bypassing the cache. Only when it is absent does it fall
     * back to loadResourceBytes, which can serve bytes stored through putCache or record the key
     * as missing.
     */
    public final DataInputStream openResourceStream(int type, int file, Vector missing) {
        String resource = new StringBuffer().append("/").append(type).append(Integer.toHexString(file)).toString();
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null) {
            byte[] bytes = loadResourceBytes(type, file, missing);
            if (bytes == null) {
                return null;
            }
            in = new ByteArrayInputStream(bytes);
        }
        return new DataInputStream(in);
    }

    public final Hashtable loadTypedTable(int file, Vector allocList) {
        // A table that failed to parse leaves its raw bytes cached under the same key.
        Object cached = getCached(3, file);
        if (cached instanceof Hashtable) {
            return (Hashtable) cached;
        }

        // loadResourceBytes caches the raw bytes first; a successful parse then replaces them with
        // the table under the same key.
        byte[] bytes = loadResourceBytes(3, file, allocList);
        if (bytes != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                Hashtable table = readTable(in, bytes.length, false);
                putCache(3, file, table);
                return table;
            } catch (IOException ignore) {
            }
        }
        return null;
    }

    /**
     * Entries from type 10, file 0 are merged into sharedTable; the returned table is not needed.
     * On a parse error, entries read before it stay.
     */
    public final void loadConfig() {
        byte[] bytes = loadResourceBytes(10, 0, null);
        if (bytes != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                readTable(in, bytes.length, true);
            } catch (IOException ignore) {
            }
        }
    }

    public static final void recordMissing(int type, int file, Vector allocationList) {
        Integer handle = new Integer(((type & 0xFF) << 8) | file & 0xFF);
        // Integer compares by value, so each packed key appears in the list at most once.
        if (!allocationList.contains(handle)) {
            allocationList.addElement(handle);
        }
    }

    /**
     * Each entry is a big-endian u16 index, a u16 length, then that many value bytes, so it uses
     * length + 4 of the size. Example: size 14 with one 10-byte value ends at 0.
     */
    public final Hashtable readTable(DataInputStream in, int size, boolean shared) throws IOException {
        Hashtable table = (shared) ? this.sharedTable : new Hashtable();
        while (size > 0) {
            Integer index = new Integer(in.readUnsignedShort());
            int entrySize = in.readUnsignedShort();
            table.put(index, Request.readValue(in, entrySize));

            size -= entrySize + 2 + 2;
        }

        return table;
    }

    /**
     * The layout is a u8 count, then for each entry a u8 index, a u8 length and the bytes. That
     * allows at most 255 entries of up to 255 bytes, and a repeated index keeps the last one.
     */
    public static final Hashtable readByteTable(DataInputStream in) throws IOException {
        Hashtable table = new Hashtable();
        for (int count = in.readUnsignedByte(); count-- > 0;) {
            int idx = in.readUnsignedByte();
            byte[] buf = new byte[in.readUnsignedByte()];
            in.readFully(buf);
            table.put(new Integer(idx), buf);
        }

        return table;
    }

    /**
     * The layout is a u8 count, then for each array a u8 length and its bytes, returned in stream
     * order.
     */
    public static final byte[][] readByteArrays(DataInputStream in)
            throws IOException {
        byte[][] arrays = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < arrays.length; i++) {
            arrays[i] = new byte[in.readUnsignedByte()];
            in.readFully(arrays[i]);
        }
        return arrays;
    }

    public final void putCache(int type, int file, Object res) {
        Integer name = new Integer(((type & 0xFF) << 8) | file & 0xFF);

        // Both maps receive the same key and object, so recentResources also sees every new load.
        this.resourceCache.put(name, res);
        this.recentResources.put(name, res);
    }
}
