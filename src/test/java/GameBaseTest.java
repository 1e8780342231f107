import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// in name order: the boot test sees the intro before the menu test leaves it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

	// presses key until the condition holds
	static boolean keyUntil(int key, java.util.function.BooleanSupplier condition) {
		return Emulator.waitFor(() -> condition.getAsBoolean() || press(key), 20000);
	}

	static boolean press(int key) {
		Emulator.key(key);
		return false;
	}

	@Test
	public void theRightSoftKeyOnTheMainMenuOpensTheFocusedEntryAsFireDoes() {
		MenuScreen menus = GameScreen.instance.view;
		// fire through the intro, its sound prompt and the first run's profiles ("Play as Guest" is focused)
		assertTrue(keyUntil(Emulator.FIRE, () -> menus.currentId == 0));
		assertTrue(keyUntil(Emulator.DOWN, () -> menus.focusIndex == menus.indexOfId(3)));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(() -> menus.currentId == 10, 2000));
	}
}
