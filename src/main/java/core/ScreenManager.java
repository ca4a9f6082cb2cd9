package core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Main;

/**
 * Holds the running MIDlet and shows its screens. The main screen is built on the loop thread,
 * so startApp returns to the platform at once.
 */
public final class ScreenManager implements Runnable {
    public static Main midlet;
    /**
     * A Thread can be started only once, so this shared loop thread serves one run of the MIDlet.
     */
    public static final Thread loop = new Thread(new ScreenManager());

    public void run() {
        try {
            midlet.showMainScreen();
        } catch (Exception e) {
            // A failure while building the main screen is only printed; run then returns and the
            // loop thread ends.
            e.printStackTrace();
        }
    }

    public static void show(Displayable screen) {
        // midlet must be set before show is called.
        Display.getDisplay(midlet).setCurrent(screen);
    }

    /** State 4 is the end: the MIDlet tells its host it has been destroyed. */
    public static void setState(int state) {
        if (state == 4) {
            midlet.notifyDestroyed();
        }
    }
}
