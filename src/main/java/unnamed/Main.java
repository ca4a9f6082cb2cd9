/*
 * Entry point: the constructor stores the MIDlet in ScreenManager.midlet, startApp calls start on
 * ScreenManager.loop, showMainScreen builds and shows a MainScreen, and destroyApp stops that
 * screen and passes state 4 to ScreenManager.
 */
package unnamed;

import core.ScreenManager;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
	private MainScreen mainScreen;

	public void showMainScreen() throws MIDletStateChangeException {
		try {
			this.mainScreen = new MainScreen(this);
			ScreenManager.show(this.mainScreen);
		} catch (Throwable e) {
			Form errorForm = new Form("Error");
			errorForm.append(e.getClass().getName());
			if (e.getMessage() != null) errorForm.append(e.getMessage());
			ScreenManager.show(errorForm);
        }
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// stop runs only if a screen was built.
		if(this.mainScreen != null) this.mainScreen.stop();
		ScreenManager.setState(4);
	}

	public void startApp() {
		ScreenManager.loop.start();
	}	

	public Main() {
		ScreenManager.midlet = this;
	}
}
