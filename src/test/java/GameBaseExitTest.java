/*
 * Pressing the back key as soon as Emulator.start returns must end the program: MicroEmulator
 * drops the MIDlet's context within five seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameBaseExitTest {
	@Test
	public void theBackKeyDuringTheBootLoadEndsTheProgram() {
		Emulator.start();
		Emulator.key(GameBase.backKey);
		assertTrue(Emulator.waitFor(() -> MIDletBridge.getMIDletContext(MIB.getInstance()) == null, 5000));
	}
}
