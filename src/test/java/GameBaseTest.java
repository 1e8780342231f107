import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameBaseTest {
	@BeforeClass
	public static void boot() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> state() == 3, 20000));
	}

	static Object field(Class<?> type, Object target, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return (Integer) field(GameScreen.class, null, "state");
	}

	@Test
	public void theBootLoadEndsInTheIntroWithTheMenuResourcesLoaded() {
		assertTrue(GameScreen.instance.view.currentId == 9 || GameScreen.instance.view.currentId == 8);
		assertTrue(GameScreen.instance.getStrip(140) != null && GameScreen.instance.getFont(126) != null);
	}

	@Test
	public void commandsFromAnotherThreadArriveInOrder() throws Exception {
		Thread poster = new Thread(() -> {
			for (int i = 1; i <= 40; i++) {
				GameScreen.instance.sendCommand(5, i, null);
			}
		});
		poster.start();
		poster.join();
		assertTrue(Emulator.waitFor(() -> (Integer) field(GameScreen.class, GameScreen.instance, "progress") == 40, 5000));
	}

	@Test
	public void aRecordIsAbsentUntilStoredAndAStoreReplacesIt() {
		GameScreen game = GameScreen.instance;
		assertNull(game.loadBytes("mib_test"));
		assertTrue(game.storeBytes("mib_test", new byte[] {1, 2, 3}));
		assertTrue(game.storeBytes("mib_test", new byte[] {4, 5}));
		assertArrayEquals(new byte[] {4, 5}, game.loadBytes("mib_test"));
	}
}
