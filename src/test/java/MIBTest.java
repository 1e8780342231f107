/*
 * Starts the MIDlet and expects its game screen to become current within ten seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MIBTest {
	@Test
	public void startingTheMidletShowsTheGameScreen() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> Emulator.current() == GameScreen.instance, 10000));
	}
}
