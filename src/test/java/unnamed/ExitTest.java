/*
 * Opens the menu with the -22 soft key, moves right to Exit and presses FIRE, then expects the
 * game loop and the MIDlet to have ended.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheLoopAndTheMidlet() throws Exception {
        MainScreen main = Host.start();
        main.keyPressed(-22);
        main.keyPressed(main.getKeyCode(Canvas.RIGHT));
        main.keyPressed(main.getKeyCode(Canvas.FIRE));
        Host.assertEnded((Game) main.getRootScreen());
    }
}
