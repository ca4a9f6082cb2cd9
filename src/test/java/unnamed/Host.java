package unnamed;

import core.ScreenManager;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.Assert;

/** Starts the MIDlet in a headless MicroEmulator in this JVM, as the host would. */
final class Host {
    private Host() {}

    /** The main screen, once its board request has been answered and has left the stack. */
    static synchronized MainScreen start() throws InterruptedException {
        if (ScreenManager.midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.Main"});
        }
        // Polls for up to 100 x 50 ms, five seconds.
        for (int i = 0; i < 100; i++) {
            Object shown = Display.getDisplay(ScreenManager.midlet).getCurrent();
            if (shown instanceof MainScreen && ((MainScreen) shown).getRootScreen() instanceof Game
                    && ((Game) ((MainScreen) shown).getRootScreen()).player != null) {
                return (MainScreen) shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the main screen did not start");
    }

    /** A field that the class keeps to itself, read where only its effect can be seen. */
    static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses, so inherited private fields are found; past Object the lookup
        // fails.
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed to read private fields.
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) {
                    throw e;
                }
            }
        }
    }

    /** The game's loop no longer ticks and the host no longer runs the MIDlet. */
    static void assertEnded(Game game) throws InterruptedException {
        // Two samples 200 ms apart. A loop still running at 40 ms a frame would change now between
        // them.
        Thread.sleep(200);
        long now = game.now;
        Thread.sleep(200);
        Assert.assertEquals("the loop still ticks", now, game.now);
        // The host no longer holds this MIDlet as its current one.
        Assert.assertNotSame(ScreenManager.midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** A canvas that writes down what reaches its hooks. */
    static final class Recorder extends EngineCanvas {
        final Vector log = new Vector();

        Recorder(Gfx first) {
            super(ScreenManager.midlet, first);
        }

        public void onRequest(Gfx screen, Request response, Throwable error) {
            log.addElement("request " + response.requestId + " " + error.getMessage());
        }

        public void drawScreen(Graphics g, Gfx screen) {}

        public void onKeyAction(int code, int action, Gfx screen) {
            log.addElement("key " + code + " " + action);
        }

        public void onMenu(Gfx screen, int menu, Object arg) {
            log.addElement("menu " + menu + " " + arg);
        }

        public int getDelay(Gfx screen) {
            // A shorter frame than MainScreen's, so loop-driven tests finish sooner.
            return 20;
        }

        /** Rejects the -21/-22 soft keys, as some devices do. */
        public int getGameAction(int code) {
            if (code == -21 || code == -22) {
                throw new IllegalArgumentException(String.valueOf(code));
            }
            return super.getGameAction(code);
        }

        public void logError(String context, Gfx screen, String message, Throwable error, boolean severe) {
            log.addElement("error " + context);
        }
    }

    /** A screen that writes down when it is shown and hidden, and may handle or throw on keys. */
    static class Screen extends Gfx {
        final Vector log;
        final String name;
        boolean handles;
        boolean throwsOnKey;

        Screen(Vector log, String name) {
            super(0);
            this.log = log;
            this.name = name;
        }

        public boolean handleKey(int code, int action) {
            if (throwsOnKey) {
                // The screen's name becomes the message.
                throw new IllegalStateException(name);
            }
            return handles;
        }

        public void onKeyReleased(int code, int action) {
            log.addElement(name + " released " + code + " " + action);
        }

        public void onShow() {
            log.addElement(name + " shown");
        }

        public void onHide() {
            log.addElement(name + " hidden");
        }

        public String toString() {
            return name;
        }
    }
}
