/*
 * Runs the program as a MIDlet and keeps the one instance in a static so that the static quit can
 * reach it. startApp makes the GameScreen only on the first start and shows it on every start or
 * resume; pausing hides the screen and destroying restarts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MIB extends MIDlet {
	private static MIB instance;
	private GameScreen screen;

	public MIB() {
		instance = this;
	}

	public static MIB getInstance() {
		return instance;
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
		if (screen != null) {
			screen.hideScreen();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.restart();
		}
	}

	// called by GameScreen after the player confirmed Exit: the MIDlet ends
	public static void quit() {
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}
}
