/*
 * Destroys the running MIDlet through destroyApp and expects its game loop to stop and the host to
 * drop it.
 */
package unnamed;

import core.ScreenManager;

import org.junit.Test;

public class QuitTest {
    @Test
    public void destroyAppEndsTheLoopAndTheMidlet() throws Exception {
        MainScreen main = Host.start();
        ScreenManager.midlet.destroyApp(true);
        Host.assertEnded((Game) main.getRootScreen());
    }
}
