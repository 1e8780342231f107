import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The canvas framework GameScreen runs on: one game-loop thread, the event queue, the soft-key labels,
 * the resource loader and the record stores.
 *
 * Resources are the files "/<id>" of the jar. Categories: 0 raw bytes, 1 level data, 2 image, 3 font,
 * 4 string table, 7 sound, 8 sprite bank (GameScreen makes 1, 2, 3, 7 and 8; the rest are made here).
 *
 * The calls GameScreen, MenuScreen and GameView make here, and what they start:
 * - after initGame() the boot group loads (state 2); setMode(10) loads the level group (state 4),
 *   setMode(6) the menu group (state 6). The loader runs on the game thread, one resource a tick, sends
 *   event 5 with the percentage after each and event 6 when it is done.
 * - event 4 (queueCommand(4, id), which GameScreen's state 4 pumps one a tick) loads resource id now:
 *   that is how a level asks for its own map, tile set, setup and texts. The loader does not finish
 *   while such requests keep coming.
 * - showScene(100), on entering the menus, and switchTo(11), when the intro ends, release the group
 *   they name: 100 the resources only play uses, 11 the startup logos.
 * - playSound(n) plays a short tone of note n (48 when the game boots, 12 on the way back to the menus).
 * - setFlag/isSet keep option bits; flag 0 set keeps the sprite banks loaded when a level load is abandoned.
 * - finishLevel(), when the panels cover the view, repaints the whole screen.
 */
public abstract class GameBase extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;

	// the key codes of MicroEmulator's default device
	public static int KEY_SOFT_LEFT = -6;
	public static int KEY_SOFT_RIGHT = -7;
	public static int KEY_FIRE = -5;
	public static int KEY_ENTER = -5;
	public static int KEY_UP = -1;
	public static int KEY_DOWN = -2;
	public static int KEY_LEFT = -3;
	public static int KEY_RIGHT = -4;
	// the right soft key carries the "Cancel" label of the loading screens
	public static int backKey = -7;
	// the left soft key ("Back"): it leaves the intro, and the credits scroller lets it through to go back
	public static int fireKey = -6;

	// resources drawn by the boot screen before the boot group loads
	private static final int[] BOOT_SCREEN = {96, 97, 98, 99};
	/**
	 * Load order follows the array; ids already loaded are skipped.
	 */
	private static final int[] BOOT_GROUP = {100, 123, 125, 126, 130, 131, 101, 102, 103, 104, 124, 127, 128, 129,
			132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 105};
	/**
	 * Ids 0..6 are sprite banks (categoryOf gives 8).
	 */
	private static final int[] LEVEL_GROUP = {0, 1, 2, 3, 4, 5, 6, 7, 9, 94, 8, 95, 106, 107, 108, 109};
	private static final int[] PLAY_GROUP = {7, 9, 94, 95};
	private static final int[] LOGO_GROUP = {136, 137, 138};
	/**
	 * Stored when a load yields null so the loader does not retry; getObject turns it back into
	 * null.
	 */
	private static final Object LOADED = new Object();

	// a step of the game thread and a paint take turns, so a paint never sees a step half done
	private final Object stepLock = new Object();
	private Thread loop;
	private volatile boolean running;
	private int tickPeriod = 50;
	private int minSleep = 10;
	private int maxElapsed = 400;

	/**
	 * A 64-slot ring buffer; postEvent drops new events while it is full.
	 */
	private final int[] eventCodes = new int[64];
	private final int[] eventArgs = new int[64];
	private final Object[] eventData = new Object[64];
	private int eventHead;
	private int eventCount;

	private final Hashtable objects = new Hashtable();
	private int[] loadList;
	private int loadPos;
	private boolean loading;
	private boolean requested;

	private int flags;
	private String title;
	private String subtitle;

	protected GameBase() {
		setFullScreenMode(true);
	}

	public abstract void initGame();

	public abstract void updateScreen();

	public abstract void idleUpdate();

	public abstract void paintScreen(Graphics g);

	public abstract void hideScreen();

	public abstract void showScreen();

	public abstract void clearCache();

	public abstract void handleEvent(int code, int arg, Object data);

	protected final void showNotify() {
		// The first show starts the loop, and later shows resume the screen.
		if (loop == null) {
			running = true;
			loop = new Thread(this);
			loop.start();
			return;
		}
		showScreen();
	}

	protected final void hideNotify() {
		if (running) {
			hideScreen();
		}
	}

	public final void run() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The lock makes the first paint wait until the boot screen and initGame are ready.
		synchronized (stepLock) {
			for (int i = 0; i < BOOT_SCREEN.length; i++) {
				loadResource(BOOT_SCREEN[i]);
			}
			initGame();
			startLoad(BOOT_GROUP);
		}

		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// A long stall counts as at most maxElapsed (400 ms by default).
			int elapsed = (int) Math.min(now - last, maxElapsed);
			last = now;

			synchronized (stepLock) {
				// Input goes first so the tick sees it; a handler that calls restart stops the
				// loop here.
				flush();
				if (!running) {
					break;
				}
				handleEvent(3, elapsed, null);
				updateScreen();
				loadStep();
				idleUpdate();
			}
			// the paint waits for the lock, so it is asked for outside it
			repaint();
			serviceRepaints();

			long spent = System.currentTimeMillis() - now;
			try {
				// With a 50 ms period and 45 ms spent, this sleeps max(10, 5) = 10 ms.
				Thread.sleep(Math.max(minSleep, tickPeriod - spent));
			} catch (InterruptedException e) {
				// go on with the next tick
			}
		}
	}

	public final void paint(Graphics g) {
		synchronized (stepLock) {
			paintScreen(g);
			// Soft-key labels appear only once font 96 is loaded.
			BitmapFont font = getFont(96);
			if (font != null) {
				// paintScreen may leave a narrower clip.
				g.setClip(0, 0, screenWidth, screenHeight);
				if (title != null) {
					// Anchors LEFT|BOTTOM and RIGHT|BOTTOM.
					font.drawAligned(g, title, 3, screenHeight - 2, 4 | 32);
				}
				if (subtitle != null) {
					font.drawAligned(g, subtitle, screenWidth - 3, screenHeight - 2, 8 | 32);
				}
			}
		}
	}

	// the right soft key carries the menus' forward label ("Select", "OK"), so it does what fire does;
	// play and the loading screens test it as backKey before any game action
	public int getGameAction(int keyCode) {
		if (keyCode == KEY_SOFT_RIGHT) {
			return FIRE;
		}
		return super.getGameAction(keyCode);
	}

	protected final void keyPressed(int keyCode) {
		postEvent(0, keyCode, null);
	}

	protected final void keyReleased(int keyCode) {
		postEvent(1, keyCode, null);
	}

	protected final void keyRepeated(int keyCode) {
		postEvent(2, keyCode, null);
	}

	/**
	 * Synchronized because key callbacks post from the UI thread while the game thread takes.
	 */
	private synchronized void postEvent(int code, int arg, Object data) {
		if (eventCount == eventCodes.length) {
			return;
		}
		int slot = (eventHead + eventCount) % eventCodes.length;
		eventCodes[slot] = code;
		eventArgs[slot] = arg;
		eventData[slot] = data;
		eventCount++;
	}

	private synchronized boolean takeEvent(int[] out, Object[] data) {
		if (eventCount == 0) {
			return false;
		}
		out[0] = eventCodes[eventHead];
		out[1] = eventArgs[eventHead];
		data[0] = eventData[eventHead];
		// Clears the slot so the queue holds no reference to the object.
		eventData[eventHead] = null;
		eventHead = (eventHead + 1) % eventCodes.length;
		eventCount--;
		return true;
	}

	// posts a command that comes back through handleEvent on the game thread; any thread may call it
	public void sendCommand(int code, int arg, Object data) {
		postEvent(code, arg, data);
	}

	public void queueCommand(int code, int arg) {
		postEvent(code, arg, null);
	}

	// dispatches the queued events and commands now
	public void flush() {
		int[] event = new int[2];
		Object[] data = new Object[1];
		while (running && takeEvent(event, data)) {
			// The resource is loaded before the handler sees the event, and the object or null
			// arrives as data.
			if (event[0] == 4) {
				requested = true;
				data[0] = loadResource(event[1]);
			}
			handleEvent(event[0], event[1], data[0]);
		}
	}

	public void startTimer(int period, int minimum, int limit) {
		tickPeriod = period;
		// minSleep never exceeds the period.
		minSleep = Math.min(minimum, period);
		maxElapsed = limit;
	}

	public void setMode(int group) {
		// Any other group, such as 6 for the menus, reloads the boot group, skipping what is still
		// loaded.
		if (group == 10) {
			// image 95 takes its palette from the level's stars
			objects.remove(new Integer(95));
			startLoad(LEVEL_GROUP);
		} else {
			startLoad(BOOT_GROUP);
		}
	}

	public void showScene(int group) {
		release(group == 100 ? PLAY_GROUP : LOGO_GROUP);
	}

	public void switchTo(int group) {
		release(group == 11 ? LOGO_GROUP : PLAY_GROUP);
	}

	public void playSound(int note) {
		try {
			// 120 ms at volume 60.
			Manager.playTone(note, 120, 60);
		} catch (Exception e) {
			// no tone on this device
		}
	}

	public void setFlag(int flag, boolean on) {
		if (on) {
			// Flags 0..31 fit the int.
			flags |= 1 << flag;
		} else {
			flags &= ~(1 << flag);
		}
	}

	public boolean isSet(int flag) {
		return (flags & 1 << flag) != 0;
	}

	public void resetScreen() {
		repaint();
	}

	public void finishLevel() {
		resetScreen();
	}

	// abandons a level load; the sprite banks stay marked loaded only when flag 0 keeps them
	public void finishGame() {
		loading = false;
		loadList = null;
		if (!isSet(0)) {
			for (int id = 0; id <= 6; id++) {
				objects.remove(new Integer(id));
			}
		}
	}

	// stops the loop and lets go of everything, before the MIDlet ends
	public void restart() {
		running = false;
		loading = false;
		loadList = null;
		objects.clear();
		// Under the queue's lock so a concurrent postEvent does not interleave.
		synchronized (this) {
			eventCount = 0;
		}
	}

	public void setTitle(String text) {
		title = text;
		repaint();
	}

	public void setSubtitle(String text) {
		subtitle = text;
		repaint();
	}

	public boolean isMenuOpen() {
		return title != null;
	}

	// whether the right soft key has a job, so the HUD shows its icon
	public boolean isActive() {
		return subtitle != null;
	}

	private void startLoad(int[] group) {
		loadList = group;
		loadPos = 0;
		loading = true;
		requested = false;
	}

	private void loadStep() {
		if (!loading) {
			return;
		}
		int[] list = loadList;
		if (list != null && loadPos < list.length) {
			int id = list[loadPos++];
			if (objects.get(new Integer(id)) == null) {
				Object result = loadResource(id);
				objects.put(new Integer(id), result == null ? LOADED : result);
			}
			// With 16 ids, the fourth gives 25.
			handleEvent(5, loadPos * 100 / list.length, null);
			return;
		}
		// A tick that served an event-4 load holds off the end by one tick.
		if (requested) {
			requested = false;
			return;
		}
		loading = false;
		loadList = null;
		// Posted, so event 6 reaches handleEvent through the next flush.
		postEvent(6, 0, null);
	}

	private void release(int[] group) {
		for (int i = 0; i < group.length; i++) {
			objects.remove(new Integer(group[i]));
		}
	}

	private Object loadResource(int id) {
		byte[] bytes = readResource("/" + id);
		if (bytes == null) {
			return null;
		}
		Object result;
		try {
			result = createObject(new ByteArrayInputStream(bytes), id, bytes.length, categoryOf(id));
		} catch (OutOfMemoryError e) {
			// Freed caches and sprite banks, a restarted group, then one retry; a second
			// OutOfMemoryError propagates.
			int[] group = loadList;
			clearCache();
			finishGame();
			if (group != null) {
				// the load goes on, from the group's start, so that the sprite banks just freed load again
				startLoad(group);
			}
			result = createObject(new ByteArrayInputStream(bytes), id, bytes.length, categoryOf(id));
		}
		if (result != null) {
			// Results are kept also for loads outside a group, such as the boot screen and event
			// 4.
			objects.put(new Integer(id), result);
		}
		return result;
	}

	private byte[] readResource(String name) {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// A read failure counts the same as a missing resource.
			return null;
		}
	}

	/**
	 * Must match the ids ResourceGen and LevelGen write.
	 */
	static int categoryOf(int id) {
		if (id <= 6) {
			return 8;
		}
		if (id == 7 || id == 96 || id == 126) {
			return 3;
		}
		if (id == 8 || id == 125 || id == 130) {
			return 0;
		}
		if (id == 11 || id == 15 || id == 18 || (id >= 20 && id <= 56)) {
			return 1;
		}
		if (id == 94 || id == 99 || id == 100 || id == 123 || id >= 148) {
			return 4;
		}
		if (id >= 105 && id <= 109) {
			return 7;
		}
		return 2;
	}

	public Object createObject(InputStream src, int id, int length, int category) {
		try {
			// Per the class comment GameScreen makes 1, 7 and 8; here they yield null.
			switch (category) {
				case 0:
					byte[] bytes = new byte[length];
					// One read is enough since loadResource passes a ByteArrayInputStream of
					// exactly length bytes.
					src.read(bytes);
					return bytes;
				case 2:
					return new ImageStrip(src, length);
				case 3:
					return new BitmapFont(src);
				case 4:
					return new StringTable(src);
			}
		} catch (Exception e) {
			// a broken resource stays unloaded
		}
		return null;
	}

	public Object getObject(int id) {
		Object result = objects.get(new Integer(id));
		return result == LOADED ? null : result;
	}

	public ImageStrip getStrip(int id) {
		return (ImageStrip) getObject(id);
	}

	public byte[] getBytes(int id) {
		return (byte[]) getObject(id);
	}

	public BitmapFont getFont(int id) {
		return (BitmapFont) getObject(id);
	}

	public StringTable getStringTable(int id) {
		return (StringTable) getObject(id);
	}

	public byte[] loadBytes(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Only record 1 is used; a missing store throws and yields null.
				return store.getNumRecords() == 0 ? null : store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public boolean storeBytes(String name, byte[] bytes) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					// The first record of a new store gets id 1, so later saves overwrite it.
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
