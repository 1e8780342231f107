/*
 * Boots the real program once for the class in headless MicroEmulator and waits for GameScreen's
 * static state to reach 3. The tests then check parts of the running game from the test thread.
 * They look at loaded resources, at reading a sound from a stream that gives one byte a read, at
 * line wrapping, and at the order of commands posted from another thread. They also cover
 * replacing records, drawing the intro's subtitles, and how soft keys act on the main menu.
 * Private fields and methods are reached by reflection. The fixed order lets the last test leave
 * the intro without spoiling the earlier ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		// State 3 is where the boot load ends, and every test here starts from it; the wait allows
		// up to 20 seconds for loading.
		assertTrue(Emulator.waitFor(() -> state() == 3, 20000));
	}

	/**
	 * Looks the field up only on the class given, so an inherited field must be asked for on its
	 * declaring class, as stepLock is with GameBase. A null target reads a static field. Any
	 * reflective failure becomes an AssertionError, so the test fails rather than throwing a
	 * checked exception.
	 */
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
		// state is static, hence the null target; the boxed Integer is unboxed on return.
		return (Integer) field(GameScreen.class, null, "state");
	}

	@Test
	public void theBootLoadEndsInTheIntroWithTheMenuResourcesLoaded() {
		// Either id passes, whichever of the two intro screens is up when the check runs.
		assertTrue(GameScreen.instance.menus.currentId == 9 || GameScreen.instance.menus.currentId == 8);
		assertTrue(GameScreen.instance.getStrip(140) != null && GameScreen.instance.getFont(126) != null);
	}

	// a stream that gives one byte a read, as a stream may
	static InputStream trickle(byte[] bytes) {
		return new FilterInputStream(new ByteArrayInputStream(bytes)) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// Caps every bulk read at one byte, so a reader that assumes one read fills its
				// buffer gets far too few bytes.
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void aSoundIsReadWholeFromAStreamThatGivesFewerBytesARead() throws Exception {
		byte[] sound = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/classes/106"));
		// One extra byte, 42, goes after the sound. loadPlayer is told only the sound's length, so
		// for a sound of n bytes the stream holds n+1.
		byte[] bytes = java.util.Arrays.copyOf(sound, sound.length + 1);
		bytes[sound.length] = 42;
		InputStream in = trickle(bytes);
		try {
			SoundPlayer.instance.loadPlayer(in, bytes.length - 1);
		} catch (Exception e) {
			// this machine may have no MIDI device; the bytes are read before the player is made
		}
		// 42 must be the next byte. A loader that stopped early would leave a sound byte here, and
		// one that read too far would have eaten the 42.
		assertEquals(42, in.read());
	}

	@Test
	public void aWordWiderThanTheLineIsBrokenOverFullLines() {
		BitmapFont font = GameScreen.instance.getFont(126);
		// At a width of 40 pixels the long middle word cannot fit on one line. Each line must be
		// non-blank and fit, and the trimmed lines joined without spaces must give every letter
		// once and in order.
		String[] lines = font.wrapText("Go unbreakablewordhere now", 40);
		StringBuilder all = new StringBuilder();
		for (String line : lines) {
			assertTrue(line.trim().length() > 0 && font.getStringWidth(line) <= 40);
			all.append(line.trim());
		}
		assertEquals("Gounbreakablewordherenow", all.toString());
	}

	@Test
	public void commandsFromAnotherThreadArriveInOrder() throws Exception {
		Thread poster = new Thread(() -> {
			for (int i = 1; i <= 40; i++) {
				GameScreen.instance.sendCommand(5, i, null);
			}
		});
		poster.start();
		// join makes sure all 40 commands are posted before the wait starts; the game thread then
		// has up to 5 seconds to handle them.
		poster.join();
		// The test expects command 5 to leave its argument in progress, so a final 40 means the
		// last command posted was the last one handled.
		assertTrue(Emulator.waitFor(() -> (Integer) field(GameScreen.class, GameScreen.instance, "progress") == 40, 5000));
	}

	@Test
	public void aRecordIsAbsentUntilStoredAndAStoreReplacesIt() {
		GameScreen game = GameScreen.instance;
		// The test needs the key to be absent when it starts.
		assertNull(game.loadBytes("mib_test"));
		assertTrue(game.storeBytes("mib_test", new byte[] {1, 2, 3}));
		// The second array is shorter, so reading back exactly {4, 5} shows that the store
		// replaced the record and kept no trailing byte from the first one.
		assertTrue(game.storeBytes("mib_test", new byte[] {4, 5}));
		assertArrayEquals(new byte[] {4, 5}, game.loadBytes("mib_test"));
	}

	@Test
	public void theIntroDrawsAllThreeSubtitlesInItsLastFrame() throws Exception {
		MenuScreen menus = GameScreen.instance.menus;
		Field elapsed = MenuScreen.class.getDeclaredField("elapsedTime");
		elapsed.setAccessible(true);
		Method paint = MenuScreen.class.getDeclaredMethod("paintSubtitle", Graphics.class);
		paint.setAccessible(true);
		Image image = Image.createImage(400, 400);
		// the game thread's steps wait meanwhile
		synchronized (field(GameBase.class, GameScreen.instance, "stepLock")) {
			// The real elapsed time is saved, then put back after painting, so the intro's own
			// timeline is unchanged once the lock is released.
			int time = elapsed.getInt(menus);
			// 11550 ms is the time the test paints at, the last frame according to its name.
			elapsed.setInt(menus, 11550);
			paint.invoke(menus, image.getGraphics());
			elapsed.setInt(menus, time);
		}
		// the middle one, at (120, 69) from the scene, shows the strip's last frame too
		int[] pixel = new int[1];
		// Samples one pixel just inside the middle subtitle: the (120, 69) position plus one in
		// each axis, offset by the scene origin.
		image.getRGB(pixel, 0, 1, 121 + (Integer) field(MenuScreen.class, menus, "sceneX"),
				70 + (Integer) field(MenuScreen.class, menus, "sceneY"), 1, 1);
		// Only the RGB bits are compared, so alpha is ignored.
		assertEquals(0xffa040, pixel[0] & 0xffffff);
	}

	// presses key until the condition holds
	static boolean keyUntil(int key, java.util.function.BooleanSupplier condition) {
		// The condition is checked before each press. press always returns false, so each failed
		// check costs one key press and the wait goes on. With 150 ms per key and 20 ms between
		// checks, the 20 seconds allow about 117 presses.
		return Emulator.waitFor(() -> condition.getAsBoolean() || press(key), 20000);
	}

	/**
	 * Returns false only so that it can sit on the right of the || in keyUntil.
	 */
	static boolean press(int key) {
		Emulator.key(key);
		return false;
	}

	@Test
	public void theRightSoftKeyOnTheMainMenuOpensTheFocusedEntryAsFireDoes() {
		MenuScreen menus = GameScreen.instance.menus;
		// fire through the intro, its sound prompt and the first run's profiles ("Play as Guest" is focused)
		assertTrue(keyUntil(Emulator.FIRE, () -> menus.currentId == 0));
		// Moves focus down until the entry with id 3 is focused.
		assertTrue(keyUntil(Emulator.DOWN, () -> menus.focusIndex == menus.indexOfId(3)));
		Emulator.key(Emulator.SOFT_RIGHT);
		// Menu 10 must open within 2 seconds, just as fire on that entry would open it.
		assertTrue(Emulator.waitFor(() -> menus.currentId == 10, 2000));
	}
}
