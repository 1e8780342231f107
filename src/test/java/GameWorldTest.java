/*
 * Plays one game through the running program, and each test starts from the level, position, score
 * and save data the test before it left. The tests drive the game by posting commands to
 * GameScreen and by pressing or holding keys. They also write GameWorld and GameView statics
 * directly, but only between halt and go, while the game thread is not ticking. Positions are
 * fixed point with 256 units to a tile, and spriteKinds of -1 marks an empty or removed sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** GameWorld through the real program: one game, played in the order of the tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameWorldTest {
	/**
	 * Sprite indices the tests use on level one: the guide, the patrol and two stacked barrels of
	 * the same kind.
	 */
	static final int GUIDE = 5, PATROL = 6, BARREL = 7, TOP_BARREL = 8;

	@BeforeClass
	public static void boot() {
		Emulator.start();
		// State 3 is the menus, reached after the boot load, which may take up to 30 seconds here.
		assertTrue(Emulator.waitFor(() -> state() == 3, 30000));
	}

	static GameWorld world() {
		return GameScreen.instance.world;
	}

	static int state() {
		try {
			Field f = GameScreen.class.getDeclaredField("state");
			f.setAccessible(true);
			// state is static, so it is read with a null target.
			return (Integer) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void send(int code, int arg, Object data) {
		GameScreen.instance.sendCommand(code, arg, data);
	}

	static int at(int tile) {
		// One tile is 256 units and 128 is half of one. For example, at(4) = 1024 + 128 = 1152,
		// half a tile into tile 4.
		return (tile << 8) + 128;
	}

	static void hold(int key, long millis) {
		// Holding the key keeps it down across several game ticks, so movement acts each tick. The
		// 100 ms after release lets the release be handled before the caller checks anything.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Emulator.pause(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Emulator.pause(100);
	}

	// a level is on screen behind its curtain, which fire opens
	static void loaded(int level) {
		// State 1 is a level being played; the level must be the one asked for and still paused
		// behind its curtain.
		assertTrue(Emulator.waitFor(() -> state() == 1 && world().levelIndex == level && world().isPaused(), 20000));
		Emulator.pause(200);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitFor(() -> !world().isPaused(), 2000));
	}

	// fire until a scene's panels are gone
	static void playScene() {
		// Stops once no menu and no panels are up, or after 60 rounds of about 400 ms each,
		// roughly 24 seconds.
		for (int i = 0; i < 60 && (GameView.menuVisible || GameView.panelsOpen()); i++) {
			if (GameScreen.instance.menus.currentId == 21) {
				// a halted scene's short menu: "Skip"
				send(117, 0, null);
			}
			Emulator.key(Emulator.FIRE);
			Emulator.pause(250);
		}
		assertFalse(GameView.panelsOpen());
	}

	// the game thread stops ticking while the in-game menu is up
	static void halt() {
		send(103, 0, null);
		// The game thread stopping its ticks shows as isBusy becoming true.
		assertTrue(Emulator.waitFor(GameScreen::isBusy, 2000));
	}

	static void go() {
		send(104, 0, null);
		assertTrue(Emulator.waitFor(() -> !GameScreen.isBusy(), 2000));
	}

	static void walkTo(int sprite, int x, int y) {
		halt();
		// The sprite is moved while ticks are stopped, so no tick can act on it between the move
		// and the wait.
		world().moveSprite(sprite, x, y);
		go();
		// 43 is the trigger value a finished walk leaves, as the skip in test b shows.
		assertTrue(Emulator.waitFor(() -> GameWorld.spriteTrigger[sprite] == 43, 5000));
	}

	@Test
	public void a_newGameLoadsLevelOneWithItsSpritesBehindTheCurtain() {
		// Command 110 with -1 starts a new game from the menus.
		send(110, -1, null);
		assertTrue(Emulator.waitFor(() -> state() == 1, 20000));
		GameWorld world = world();
		assertEquals(0, world.levelIndex);
		assertEquals(1, world.stage);
		assertEquals(148, world.textTableId);
		assertEquals(0, GameWorld.playerIndex);
		assertEquals(0, GameWorld.spriteKinds[0]);
		assertEquals(500, GameWorld.spriteEnergy[0]);
		assertEquals(16, GameView.mapWidth);
		assertTrue(GameView.tileSet != null && GameScreen.getGraphics() != null);
		// Sprite slot 200 is empty on this level.
		assertEquals(-1, GameWorld.spriteKinds[200]);
		assertEquals(0, GameView.targetIndex);
		// the curtain says "start": fire opens it
		assertEquals(0, GameWorld.gameMode);
		// gameMode 0 marks a new game; a continued game gives 1, as test f checks.
		assertTrue(GameView.panelsOpen() && GameWorld.showHints);
	}

	@Test
	public void b_theOpeningScenePlaysSkipsWithFireAndSavesACheckpoint() {
		Emulator.key(Emulator.FIRE);
		// the bars close in and the guide starts its walk; the script waits for its arrival
		assertTrue(Emulator.waitFor(() -> GameView.menuVisible && GameWorld.spriteState[GUIDE] == 18, 3000));
		assertEquals(0, GameWorld.spriteTrigger[GUIDE]);
		// Gives the walk time to get under way before the skip.
		Emulator.pause(1200);
		// fire skips: the walk ends at once and the scene jumps to its text page
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitFor(() -> GameView.menuOpen, 3000));
		assertEquals(43, GameWorld.spriteTrigger[GUIDE]);
		// Skipping puts the guide at once on its destination, the middle of tile (4, 14).
		assertEquals(at(4), GameWorld.spriteX[GUIDE]);
		assertEquals(at(14), GameWorld.spriteY[GUIDE]);
		assertEquals(2, GameWorld.menuSlot[GUIDE]);
		playScene();
		// Finishing the scene stored a checkpoint for level 0.
		assertTrue(GameScreen.instance.hasSaveData());
		assertEquals(0, GameScreen.instance.savedLevel);
		assertEquals(0, GameView.targetIndex);
	}

	@Test
	public void c_theKeysMoveThePlayerUntilAWallStopsIt() {
		int y = GameWorld.spriteY[0];
		hold(Emulator.UP, 300);
		// Up lowers y.
		assertTrue(GameWorld.spriteY[0] < y);
		// 1.5 seconds of LEFT is long enough to reach the wall from where the player stands.
		hold(Emulator.LEFT, 1500);
		// the player's box (cardLayouts[0]) touches the wall tile 0
		assertEquals(256 - GameScreen.cardLayouts[0][0], GameWorld.spriteX[0]);
		assertEquals(2, GameView.getDirection4(0));
	}

	@Test
	public void d_pickUpsRaiseTheScoreAndArmThePlayer() {
		// Each walk waits for the arrival trigger, so the pickups at these tiles are handled
		// before the checks run.
		walkTo(0, at(2), at(12));
		assertEquals(77, GameWorld.spriteWeapon[0]);
		assertEquals(30, GameWorld.ammo);
		assertEquals(1, world().getItemCount(4));
		assertEquals(10, GameWorld.getScore());
		walkTo(0, at(3), at(11));
		assertEquals(1, world().getBonusScore());
		assertEquals(2, world().getCollectedCount());
		assertTrue(world().hasItem(0) && world().getItemIcons(0)[0] == 30);
		// The icon list {30, 0} is 24 pixels high.
		assertTrue(GameWorld.totalWidth(world().getItemIcons(0)) > 0 && GameWorld.maxHeight(new int[] {30, 0}) == 24);
	}

	@Test
	public void e_fireHitsThePatrolAndTheScoreFollows() {
		walkTo(0, at(11), at(12));
		int score = GameWorld.getScore();
		// Each round turns toward the patrol along the axis with the larger gap, then fires. For
		// example, dx = 300 and dy = -100 give RIGHT. The loop ends when the patrol is gone, or
		// after 40 rounds.
		for (int i = 0; i < 40 && GameWorld.spriteKinds[PATROL] != -1; i++) {
			int dx = GameWorld.spriteX[PATROL] - GameWorld.spriteX[0];
			int dy = GameWorld.spriteY[PATROL] - GameWorld.spriteY[0];
			hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP), 30);
			Emulator.key(Emulator.FIRE);
			Emulator.pause(200);
		}
		assertEquals(-1, GameWorld.spriteKinds[PATROL]);
		// Killing the patrol is worth 50 points.
		assertEquals(score + 50, GameWorld.getScore());
		assertTrue(GameWorld.ammo < 30);
	}

	@Test
	public void f_quitAndContinueBringTheLevelBackAsItWasLeft() {
		Emulator.key(GameBase.backKey);
		// The back key brings up in-game menu 20 and stops the ticks.
		assertTrue(Emulator.waitFor(() -> GameScreen.isBusy() && GameScreen.instance.menus.currentId == 20, 2000));
		// Kept so the checks below can compare the continued game with the state at the moment of
		// quitting.
		int x = GameWorld.spriteX[0], y = GameWorld.spriteY[0], score = GameWorld.getScore(), ammo = GameWorld.ammo;
		// Command 102 quits to the menus (state 3), and 114 below continues from the stored game.
		send(102, -1, null);
		assertTrue(Emulator.waitFor(() -> state() == 3, 20000));
		send(114, -1, null);
		assertTrue(Emulator.waitFor(() -> state() == 1 && world().isPaused(), 20000));
		assertEquals(1, GameWorld.gameMode);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitFor(() -> !world().isPaused(), 2000));
		assertEquals(x, GameWorld.spriteX[0]);
		assertEquals(y, GameWorld.spriteY[0]);
		assertEquals(score, GameWorld.getScore());
		assertEquals(ammo, GameWorld.ammo);
		assertEquals(77, GameWorld.spriteWeapon[0]);
		assertEquals(-1, GameWorld.spriteKinds[PATROL]);
		// Sprites removed before quitting, the patrol and sprite 2, must stay removed after
		// continuing.
		assertEquals(-1, GameWorld.spriteKinds[2]);
	}

	@Test
	public void g_collisionStacksAndDamage() {
		halt();
		GameWorld world = world();
		// the barrels block the player; when the lower one breaks the upper one drops onto the floor
		GameView.unlinkFromGrid(0);
		GameWorld.spriteX[0] = at(6) - 200;
		GameWorld.spriteY[0] = at(9);
		GameView.insertIntoGrid(0);
		// Moving right into the lower barrel is refused and leaves x where it was.
		assertFalse(world.tryMove(0, at(6), at(9), 0, 0));
		assertEquals(at(6) - 200, GameWorld.spriteX[0]);
		// A move 32 units up is free. At this point the top barrel rests one tile (256 units)
		// above the floor.
		assertTrue(world.tryMove(0, at(6) - 200, at(9) - 32, 0, 0));
		assertEquals(256, GameWorld.spriteZ[TOP_BARREL]);
		world.damageSprite(BARREL, 10);
		// Taking 10 leaves 20, so the barrel had 30; the next 20 brings it to 0 and its state to
		// 16.
		assertEquals(20, GameWorld.spriteEnergy[BARREL]);
		world.damageSprite(BARREL, 20);
		assertEquals(16, GameWorld.spriteState[BARREL]);
		go();
		// Once ticks resume the broken barrel is removed, and the one above it falls to the floor
		// row, z 0 and y at(9).
		assertTrue(Emulator.waitFor(() -> GameWorld.spriteKinds[BARREL] == -1, 2000));
		assertEquals(7, GameWorld.spriteKinds[TOP_BARREL]);
		assertEquals(0, GameWorld.spriteZ[TOP_BARREL]);
		assertEquals(at(9), GameWorld.spriteY[TOP_BARREL]);
		// damage to the player lowers its energy and shakes the screen
		halt();
		int energy = GameWorld.spriteEnergy[0];
		world.damageSprite(0, 100);
		assertEquals(energy - 100, GameWorld.spriteEnergy[0]);
		// A non-zero shake speed is what the test takes as the screen shaking.
		assertTrue(GameView.shakeSpeedY != 0);
		world.refillEnergy();
		// A refill puts the player back to 500, the energy a new game starts with.
		assertEquals(500, GameWorld.spriteEnergy[0]);
		go();
	}

	@Test
	public void h_saveAndRestoreKeepTheSpritesAndTheRunningScripts() throws Exception {
		halt();
		GameWorld world = world();
		world.moveSprite(GUIDE, at(6), at(14));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		world.writeState(new DataOutputStream(bytes), 1);
		int x = GameWorld.spriteX[0], score = GameWorld.getScore();
		// Both values are changed after the save, so reading the state back must restore them.
		GameWorld.spriteX[0] += 256;
		GameWorld.spriteKinds[TOP_BARREL] = -1;
		world.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(x, GameWorld.spriteX[0]);
		assertEquals(score, GameWorld.getScore());
		assertEquals(7, GameWorld.spriteKinds[TOP_BARREL]);
		// the snapshot of a replay puts the world back the same way
		world.pushSnapshot();
		GameWorld.spriteY[GUIDE] += 512;
		world.pullSnapshot();
		// The 512 shift must be undone: y plus z is again the row the guide was placed on.
		assertEquals(at(14), GameWorld.spriteY[GUIDE] + GameWorld.spriteZ[GUIDE]);
		go();
	}

	@Test
	public void i_scriptOpsWaitAndBlockUntilArrival() throws Exception {
		halt();
		// script 0: wait 0.5 s, walk the guide four tiles (blocking until it arrives), then a message
		byte[] code = {1, 0, 0, 3, 5, 0, 8, 14, GUIDE, 0, 16, 1};
		// loadScripts is given the whole array and its exact length.
		GameView.loadScripts(new ByteArrayInputStream(code), code.length);
		GameView.clearItems();
		GameView.addItem(0, -1);
		go();
		Emulator.pause(250);
		// After 250 ms the guide has not moved yet, since the script is still inside its 0.5 s
		// wait.
		assertEquals(at(4), GameWorld.spriteX[GUIDE]);
		assertTrue(Emulator.waitFor(() -> GameWorld.spriteX[GUIDE] != at(4), 2000));
		// No message is queued while the walk runs, because the walk blocks the script.
		assertEquals(-1, GameView.queuedMessageId);
		assertTrue(Emulator.waitFor(() -> GameView.queuedMessageId == 1, 3000));
		// The four-tile walk ends exactly at tile 8.
		assertEquals(at(8), GameWorld.spriteX[GUIDE]);

		// read a byte at a time: script 0 disables the dead patrol (no other sprite), waits 0.5 s, message 2;
		// script 1 waits 2 s, message 1, and keeps its own wake time when script 0 ends and it takes its slot
		halt();
		byte[] two = {2, 0, 0, 6, 0, 13, PATROL, 3, 5, 16, 2, 3, 20, 16, 1};
		// The one-byte-a-read stream makes loadScripts gather all 15 bytes over many reads.
		GameView.loadScripts(GameBaseTest.trickle(two), two.length);
		GameView.clearItems();
		// Bit 0x20 is set on the top barrel so that the check below can show the patrol's disable
		// did not set bit 0x100 on another sprite; the mark is cleared afterwards.
		GameWorld.spriteFlags[TOP_BARREL] |= 0x20;
		GameView.addItem(0, -1);
		GameView.addItem(1, -1);
		go();
		assertTrue(Emulator.waitFor(() -> GameView.queuedMessageId == 2, 3000));
		assertEquals(0, GameWorld.spriteFlags[TOP_BARREL] & 0x100);
		GameWorld.spriteFlags[TOP_BARREL] &= ~0x20;
		Emulator.pause(700);
		// 700 ms later message 2 still stands, so script 1 has not fired early.
		assertEquals(2, GameView.queuedMessageId);
		assertTrue(Emulator.waitFor(() -> GameView.queuedMessageId == 1, 3000));
	}

	@Test
	public void j_theGoalEndsTheLevelWithASummaryAndOpensLevelTwo() {
		// Level 1 is still locked before the goal is reached.
		assertFalse(GameScreen.instance.canAccessLevel(1));
		halt();
		world().moveSprite(0, at(13), at(2));
		go();
		// Reaching the goal tile brings up summary menu 22 with result kind 1; losing all energy
		// gives kind 2, as test k checks.
		assertTrue(Emulator.waitFor(() -> GameScreen.instance.menus.currentId == 22, 5000));
		assertEquals(1, world().resultKind);
		assertTrue(GameScreen.instance.isLevelDone(0));
		assertTrue(GameScreen.instance.canAccessLevel(1) && !GameScreen.instance.canAccessLevel(4));
		// The slot's best score equals the world's computed score.
		assertEquals(world().computeScore(), GameScreen.instance.getSlotBest(0));
		assertEquals(1, GameScreen.instance.getLevelBest(0));
		// closing the summary goes on with the next story level
		send(121, 0, null);
		assertTrue(Emulator.waitFor(() -> state() == 1 && world().levelIndex == 1, 20000));
	}

	@Test
	public void k_losingAllEnergyEndsTheRun() {
		// Level 1, left behind its curtain by the test before, is opened and its scene played
		// through.
		loaded(1);
		playScene();
		halt();
		// 500 damage takes all of the player's 500 energy.
		world().damageSprite(0, 500);
		go();
		assertTrue(Emulator.waitFor(() -> GameScreen.instance.menus.currentId == 22, 5000));
		assertEquals(2, world().resultKind);
		assertFalse(GameScreen.instance.isLevelDone(1));
		send(121, 0, null);
		assertTrue(Emulator.waitFor(() -> state() == 3, 20000));
		// The lost run removed the stored checkpoint.
		assertFalse(GameScreen.instance.hasSaveData());
	}

	@Test
	public void l_aListedLevelAndABonusLevelLoadTheSameWay() {
		// Command 111 with 2 loads listed level 2 at stage 2; command 113 with 0 below loads level
		// 15 at stage 3.
		send(111, 2, null);
		assertTrue(Emulator.waitFor(() -> state() == 1 && world().levelIndex == 2, 20000));
		assertEquals(2, world().stage);
		send(113, 0, null);
		assertTrue(Emulator.waitFor(() -> state() == 1 && world().levelIndex == 15, 20000));
		assertEquals(3, world().stage);
		assertFalse(world().isLocked());
		assertTrue(GameScreen.instance.isUnlockedAt(0) && !GameScreen.instance.isUnlockedAt(1));
	}
}
