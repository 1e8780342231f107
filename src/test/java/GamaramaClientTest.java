import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The Gamarama stand-in answering a real SaveMenuController. The MIDlet runs in headless MicroEmulator (for the
 * device, the JAD properties and the GameScreen the controller posts to); its game loop is stopped so that the
 * commands the controller's callbacks post (125 success, 126 refusal, 127 unreachable, with the code) stay
 * queued for the test to read. Record stores are MicroEmulator's in-memory ones.
 */
public class GamaramaClientTest {
	private static final int BOARD = 1;
	private static SaveMenuController controller;
	private static Method takeEvent;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
		// Stops the game loop (see the class comment); the pause lets its last step end before the
		// queue is drained.
		GameScreen.instance.restart();
		Emulator.pause(300);
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		// In-memory stores start empty in each run, so no account survives from an earlier one.
		MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		stores.init(emulator);
		emulator.setRecordStoreManager(stores);
		// a profile list with no profiles, so the controller starts without the menu texts
		GameScreen.instance.storeBytes("mib_gm", new byte[5]);
		controller = new SaveMenuController(GameScreen.instance.menus);
		// takeEvent is not accessible from here, so it is reached by reflection.
		takeEvent = GameBase.class.getDeclaredMethod("takeEvent", int[].class, Object[].class);
		takeEvent.setAccessible(true);
		while (((Boolean) takeEvent.invoke(GameScreen.instance, new int[2], new Object[1])).booleanValue()) {
			// drop what the game posted before its loop stopped
		}
	}

	private static GamaramaClient client(int gameId) {
		// Each test uses its own game id, 77 or 78, so the two tests' accounts and scores never
		// mix.
		GamaramaClient client = new GamaramaClient("http://localhost/unused", 3, gameId);
		client.listener = controller;
		return client;
	}

	// waits for the answer the client gave through the controller and checks it
	private static void expect(int command, int code) throws Exception {
		int[] event = new int[2];
		long end = System.currentTimeMillis() + 5000;
		// takeEvent gives false while the queue is empty; poll every 10 ms for up to 5 s.
		while (!((Boolean) takeEvent.invoke(GameScreen.instance, event, new Object[1])).booleanValue()) {
			assertTrue("no answer", System.currentTimeMillis() < end);
			Emulator.pause(10);
		}
		assertEquals(command, event[0]);
		assertEquals(code, event[1]);
	}

	@Test
	public void registersLogsInTakesAScoreAndListsTheTop() throws Exception {
		GamaramaClient client = client(77);
		client.sendRegistration("Ann", 0L, "pw");
		// Success codes seen here: 1 registration, 3 login, 12 score sent, 17 the player's rows,
		// 19 the top list.
		expect(125, 1);
		client.fetchScores(BOARD, 1);
		expect(125, 17);
		// Before any score is sent, the player has no row.
		assertNull(client.getName(0));
		// fetchRank with a score also records it, as the later lookups show.
		client.fetchRank(BOARD, 500);
		expect(125, 12);

		// a new client, as after a restart, finds the account and the score in the record store
		client = client(77);
		client.sendCredentials("Ann", "pw");
		expect(125, 3);
		assertEquals("Ok", client.getResult());
		client.fetchScores(BOARD, 10);
		expect(125, 17);
		assertEquals("Ann", client.getName(0));
		assertEquals(500, client.getScore(0));
		// Rank offsets count from 1.
		assertEquals(1, client.getRankOffset(0));
		client.fetchTopScores(BOARD, 0, 10);
		expect(125, 19);
		assertEquals("Ann", client.getName(0));
		assertNull(client.getName(1));
	}

	@Test
	public void refusesTakenUnknownAndWrongAndRanksBestScores() throws Exception {
		GamaramaClient client = client(78);
		client.sendRegistration("Bob", 0L, "b");
		expect(125, 1);
		client.fetchRank(BOARD, 300);
		expect(125, 12);
		// Bob's later 200 does not lower his best of 300.
		client.fetchRank(BOARD, 200);
		expect(125, 12);

		// Login names compare without case, so "bob" counts as Bob's account.
		client.sendRegistration("bob", 0L, "x");
		expect(126, 1);
		assertEquals("DuplicateLogin", client.getResult());
		client.sendCredentials("Nobody", "b");
		expect(126, 3);
		assertEquals("LoginNotFound", client.getResult());
		client.sendCredentials("Bob", "x");
		expect(126, 3);
		assertEquals("InvalidPassword", client.getResult());

		String[] names = {"Cid", "Dee", "Eve"};
		int[] scores = {500, 300, 100};
		for (int i = 0; i < names.length; i++) {
			client.sendRegistration(names[i], 0L, "p");
			expect(125, 1);
			client.fetchRank(BOARD, scores[i]);
			expect(125, 12);
		}
		// best score each; on a tie who got there first ranks higher
		client.fetchTopScores(BOARD, 0, 10);
		expect(125, 19);
		String[] order = {"Cid", "Bob", "Dee", "Eve"};
		int[] best = {500, 300, 300, 100};
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], client.getName(i));
			assertEquals(best[i], client.getScore(i));
		}
		assertNull(client.getName(4));
		// Start 1 and count 2 give ranks 2 and 3, so the first row has rank offset 2 and a third
		// row is absent.
		client.fetchTopScores(BOARD, 1, 2);
		expect(125, 19);
		assertEquals("Bob", client.getName(0));
		assertEquals(2, client.getRankOffset(0));
		assertNull(client.getName(2));
		// the logged-in player's rows: a window around Eve, and Eve alone
		client.fetchScores(BOARD, 3);
		expect(125, 17);
		assertEquals("Bob", client.getName(0));
		assertEquals("Eve", client.getName(2));
		assertEquals(2, client.getRankOffset(0));
		client.fetchScores(BOARD, 1);
		expect(125, 17);
		assertEquals("Eve", client.getName(0));
		assertEquals(4, client.getRankOffset(0));
	}
}
