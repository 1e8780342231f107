import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIB in MicroEmulator, headless, in this JVM (one per test class), and presses its keys. */
final class Emulator {
	/**
	 * Key codes sent by key(); negative, like device-specific codes in MIDP.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Emulator() {
	}

	/** Starts the MIDlet from target/app.jad with the test's own class loader and waits for the menus' intro. */
	static void start() {
		// Later calls in the same JVM reuse the running MIDlet instead of booting a second one.
		if (MIB.getInstance() == null) {
			// The system class loader makes the MIDlet's classes the ones the test sees, so
			// statics such as GameScreen.instance are shared.
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/app.jad", "MIB"});
		}
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.menus != null, 20000);
	}

	static Displayable current() {
		return Display.getDisplay(MIB.getInstance()).getCurrent();
	}

	static void key(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		// Lets the game thread handle the press before the next key comes.
		pause(150);
	}

	/**
	 * Gives false on timeout rather than failing, so the caller chooses how to assert.
	 */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(20);
		}
		return true;
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
