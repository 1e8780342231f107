/*
 * Runs one level of the game on parallel static arrays, one slot per sprite, and serves as
 * GameScreen's world and GameView's script target. A level starts with a command 108 sent to
 * GameScreen. It is then built by prepareLevel queueing resources, loadSetup and loadLevel parsing
 * them, and finishLevel building the sprite grid; setup then shows the curtain until fire opens
 * it. Each tick moves the player and other sprites, removes destroyed sprites, handles pickups and
 * checks for death. Reaching the exit or dying ends the level through endLevel and then
 * setMode(0). writeState and readState, and the in-memory pushSnapshot and pullSnapshot, share one
 * world record layout, so the two methods of each pair must stay field-for-field in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's core: the sprites of a level, the level's life cycle (load, play, end), the world calls of
 * GameView's scripts, and the values the menus read.
 *
 * Sprite flags besides GameView's: 0x2 stacked (drops when what it stands on breaks), 0x100 disabled (frozen, or an exit not open yet), 0x200 hidden,
 * 0x800 switched on. States: 1 awake, 2 asleep until activated or hit, 16 destroyed (removed next tick),
 * 18 placed by a script, 29 the player at the goal. Sprite positions are the feet (cardLinks, cardLayouts). Trigger 43 = scripted walk arrived.
 * Kinds: 0 player, 7 barrel (explodes), 8 enemy, 9 boss, 11 switch, 30..33 items (30 = the level's goal
 * collectible), 40 exit, 76..80 weapons.
 */
public class GameWorld {
	public static int viewMode;
	/**
	 * Slot of the kind-0 sprite, set by loadLevel.
	 */
	public static int playerIndex;
	public static int gameMode;
	/**
	 * The boss's current energy, copied each tick for the bottom bar; it drops to 0 once the boss
	 * is no longer active.
	 */
	public static int energy;
	/**
	 * The boss's starting energy; the bottom bar shows only while this is above 0, and clearBoard
	 * sets it to -1.
	 */
	public static int maxEnergy;
	public static int ammo;
	public static int blinkCounter;
	/**
	 * The target of the player's last shot, or -1.
	 */
	public static int focusedSprite;
	/**
	 * The player's slot while a halted script shows the menu without being suspended, otherwise
	 * -1.
	 */
	public static int menuSprite;
	public static boolean showHints;
	public static boolean targetBlocked;
	/**
	 * Set by tryMove just before GameView.moveAndRelink, which moves the sprite to this position
	 * and layer.
	 */
	public static int newX;
	public static int newY;
	public static int newZ;
	public static int newLayer;
	/**
	 * The arrays below are indexed by sprite slot (290 slots); world loops only scan slots 0..239,
	 * and kind -1 marks an empty slot.
	 */
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] spriteZ;
	public static int[] spriteKinds;
	public static int[] spriteState;
	public static int[] spriteTrigger;
	public static int[] spriteFlags;
	public static int[] spriteWeapon;
	public static int[] spriteAngle;
	public static int[] spriteEnergy;
	public static int[] spriteHeight;
	public static int[] spriteParam;
	/**
	 * Slot of an attached sprite drawn around this one by paint, or -1; clearSprite frees it.
	 */
	public static int[] spriteChild;
	public static int[] spriteFrame;
	public static int[] spriteLayer;
	public static boolean[] spriteMoved;
	public static int[] spriteOriginX;
	public static int[] spriteOriginY;
	public static int[] spriteStep;
	public static int[] spriteTrack;
	public static int[] spriteTrackIndex;
	/**
	 * Marker per sprite set by scripts through setState; the value 2 draws an icon above the
	 * sprite.
	 */
	public static int[] menuSlot;
	public static SpriteBank[] spriteBanks;

	/**
	 * 1 = goal reached, 2 = player out of energy, 0 = still playing.
	 */
	public int resultKind;
	public int stars;
	public int levelIndex;
	public int moves;
	/**
	 * 1 story, 2 picked from the level list, 3 bonus level; nextLevel and isLocked branch on it.
	 */
	public int stage;
	public int textTableId;
	/**
	 * 20 for levels 18 and above, otherwise 0.
	 */
	public int stateCode;
	public int defaultMode;

	private static final int STACKED = 0x2, DISABLED = 0x100, HIDDEN = 0x200, SWITCHED = 0x800;
	// setup and tile set of the three worlds
	private static final int[] SETUPS = {11, 15, 18};
	/**
	 * Both tables are indexed by the world set that prepareLevel derives from the level number.
	 */
	private static final int[] TILES = {10, 14, 17};
	// item kind of each summary category
	private static final int[] ITEM_KINDS = {30, 31, 32, 33, 77, 78, 79, 80, 76};

	private static GameView view;
	private static SpriteBank icon = new SpriteBank();
	/**
	 * moveX holds the target of a scripted walk, or -1 for none; attackTime holds the tick when an
	 * enemy may hit again.
	 */
	private static int[] moveX, moveY, attackTime;
	/**
	 * Parallel tables from the level file, mapping a sprite slot to a script; bit t of fired marks
	 * trigger t as already run.
	 */
	private static int[] triggerSprite, triggerScript;
	/**
	 * blocker is written only by isBlocked and read back by tryStep; heldDir is the angle of the
	 * pressed direction key, or -1; heldWeapon is the player weapon whose ammo was last loaded.
	 */
	private static int fired, startScript, music, bossIndex, heldDir, heldWeapon, fireTime, blocker;
	private static int score, gems, collected;
	private static int[] itemCounts = new int[9];
	/**
	 * held is true while the direction key is down; waiting is true while the curtain waits for
	 * fire; scenePanels is the menu flag read from a save.
	 */
	private static boolean ending, restored, held, waiting, scenePanels;
	/**
	 * savedItems holds the script bytes of a restored save until openCurtain hands them to
	 * GameView.
	 */
	private static byte[] snapshot, savedItems;

	public GameWorld() {
		// Every per-sprite array has the same 290 slots, including GameView's grid and lookup
		// arrays below, which are sized here before the view is built.
		spriteX = new int[290];
		spriteY = new int[290];
		spriteZ = new int[290];
		spriteKinds = new int[290];
		spriteState = new int[290];
		spriteTrigger = new int[290];
		spriteFlags = new int[290];
		spriteWeapon = new int[290];
		spriteAngle = new int[290];
		spriteEnergy = new int[290];
		spriteHeight = new int[290];
		spriteParam = new int[290];
		spriteChild = new int[290];
		spriteFrame = new int[290];
		spriteLayer = new int[290];
		spriteMoved = new boolean[290];
		spriteOriginX = new int[290];
		spriteOriginY = new int[290];
		spriteStep = new int[290];
		spriteTrack = new int[290];
		spriteTrackIndex = new int[290];
		menuSlot = new int[290];
		moveX = new int[290];
		moveY = new int[290];
		attackTime = new int[290];
		spriteBanks = new SpriteBank[290];
		for (int i = 0; i < 290; i++) {
			spriteBanks[i] = new SpriteBank();
		}
		GameView.nextInCell = new int[290];
		GameView.prevInCell = new int[290];
		GameView.nearbyIds = new int[290];
		GameView.viewIds = new int[290];
		GameView.regionIds = new int[290];
		view = new GameView(this);
		clearBoard();
	}

	// --- level life cycle ------------------------------------------------------

	public void startLevel() {
		// Picks the first story level from 0..13 that is not done, or 14 if all are; e.g. with
		// levels 0 to 2 done it starts level 3.
		int level = 0;
		while (level < 14 && GameScreen.instance.isLevelDone(level)) {
			level++;
		}
		stage = 1;
		// clearScene sends the same command with the current move count in place of 0.
		GameScreen.instance.sendCommand(108, level, new Integer(0));
	}

	public void selectLevel(int level) {
		stage = 2;
		GameScreen.instance.sendCommand(108, level, new Integer(0));
	}

	public void playLevel(int bonus) {
		stage = 3;
		// Bonus levels are numbered from 15, which is why prepareLevel treats 15..17 as stage 3
		// and isLocked subtracts 15.
		GameScreen.instance.sendCommand(108, 15 + bonus, new Integer(0));
	}

	// the special level the story reached last (GameScreen.setPending)
	public void resumeLevel() {
		stage = 1;
		GameScreen.instance.sendCommand(108, GameScreen.instance.pendingCode, new Integer(0));
	}

	// after the summary: the next story level, or back to the menus
	public static void nextLevel() {
		GameScreen host = GameScreen.instance;
		GameWorld world = host.world;
		int level = world.levelIndex;
		// Levels reached from the list or as a bonus do not chain on; the board is cleared and
		// saved, and command 129 with 6 goes back.
		if (world.stage != 1) {
			host.clearAndSave();
			host.sendCommand(129, 6, null);
			return;
		}
		// A loss, or winning level 20, leaves the story with command 119.
		if (world.resultKind != 1 || level == 20) {
			host.sendCommand(119, 1, null);
			return;
		}
		int next = level + 1;
		// Story detours: a win at 4 goes to 18 and at 9 goes to 19, with the level after each (5
		// or 10) passed to setPending; 18 and 19 then return to 5 and 10, and 14 leads to 20.
		if (level == 4 || level == 9) {
			next = level == 4 ? 18 : 19;
			host.setPending(next, level + 1);
		} else if (level == 18 || level == 19) {
			next = level == 18 ? 5 : 10;
		} else if (level == 14) {
			next = 20;
		}
		host.sendCommand(108, next, new Integer(0));
	}

	public void clearBoard() {
		GameView.clearItems();
		GameView.suspended = false;
		// Only the slot markers are reset here; positions, flags and the other arrays keep old
		// values until loadLevel or readWorld writes the slots that are in use.
		for (int i = 0; i < 290; i++) {
			spriteKinds[i] = -1;
			spriteState[i] = 0;
			spriteChild[i] = -1;
			menuSlot[i] = -1;
			moveX[i] = -1;
		}
		ending = restored = waiting = false;
		savedItems = null;
		resultKind = score = gems = collected = fired = ammo = energy = 0;
		for (int i = 0; i < 9; i++) {
			itemCounts[i] = 0;
		}
		// maxEnergy -1 hides the bottom bar until finishLevel finds a boss.
		maxEnergy = bossIndex = menuSprite = focusedSprite = heldDir = heldWeapon = -1;
		viewMode = 0;
		gameMode = 1;
		showHints = false;
	}

	public void prepareLevel(int level, int moves) {
		levelIndex = level;
		this.moves = moves;
		// Stage is kept for levels below 15 unless nothing set it yet, so a level reached by
		// nextLevel stays in stage 1 and one chosen through selectLevel stays in stage 2.
		if (level >= 15 && level < 18) {
			stage = 3;
		} else if (stage == 0) {
			stage = 1;
		}
		// For example, level 7 gives 1 star and every level from 15 up gives 2.
		stars = level < 15 ? level / 5 : 2;
		textTableId = 148 + level;
		stateCode = level >= 18 ? 20 : 0;
		// The world set is level / 5 for story levels 0..14; for the others it is level % 3, so 15
		// and 18 use set 0, 16 and 19 use set 1, and 17 and 20 use set 2.
		int set = level < 15 ? level / 5 : level % 3;
		GameScreen host = GameScreen.instance;
		// The resources queued here are the world's setup, its tile set, the level data (20 +
		// level) and the level's text table (148 + level).
		host.queueOrSend(4, SETUPS[set], false);
		host.queueOrSend(4, TILES[set], false);
		host.queueOrSend(4, 20 + level, false);
		host.queueOrSend(4, 148 + level, false);
	}

	// per tile set: u8 count, count bytes of tile attributes (1 = solid)
	public static void loadSetup(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		// One attribute byte per tile index; isSolid treats a non-zero byte as solid and a tile
		// beyond the table as open.
		GameView.mapAttributes = new byte[data.readUnsignedByte()];
		data.readFully(GameView.mapAttributes);
	}

	// level resource, written by LevelGen (see its header)
	public void loadLevel(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		// The map is row-major, width by height; isSolid reads it as tx + ty * width.
		view.resetState();
		int width = data.readUnsignedByte();
		int height = data.readUnsignedByte();
		GameView.mapWidth = width;
		GameView.mapHeight = height;
		GameView.mapPixelWidth = width << 4;
		GameView.mapPixelHeight = height << 4;
		GameView.mapTiles = new byte[width * height];
		data.readFully(GameView.mapTiles);

		// Record per sprite: slot, kind, z, x, y, flags (u16), then param, track, track index,
		// step, weapon and state; fields that may be -1 are read as signed bytes.
		for (int n = data.readUnsignedByte(); n > 0; n--) {
			int s = data.readUnsignedByte();
			int kind = data.readUnsignedByte();
			spriteKinds[s] = kind;
			// Positions are in units of 1/256 tile (16 per pixel) with +128 centring the sprite in
			// its tile, and y is lifted by z; e.g. tile x 3 gives 896, and z byte 2 at tile y 5
			// gives z 32 and y 1408 - 32 = 1376.
			spriteZ[s] = data.readUnsignedByte() << 4;
			spriteX[s] = (data.readUnsignedByte() << 8) + 128;
			spriteY[s] = (data.readUnsignedByte() << 8) + 128 - spriteZ[s];
			spriteFlags[s] = data.readUnsignedShort();
			spriteParam[s] = data.readByte();
			spriteTrack[s] = data.readByte();
			spriteTrackIndex[s] = data.readUnsignedByte();
			spriteStep[s] = data.readByte();
			spriteWeapon[s] = data.readByte();
			spriteState[s] = data.readUnsignedByte();
			spriteAngle[s] = 64;
			// The kind is stored first because these lookups take only the slot.
			spriteEnergy[s] = GameView.getMaxEnergy(s);
			spriteHeight[s] = GameView.getHeightClass(s);
			spriteTrigger[s] = 0;
			if (kind == 0) {
				playerIndex = s;
			} else if (kind == 9) {
				bossIndex = s;
			}
		}

		int tracks = data.readUnsignedByte();
		GameView.xTrackPoints = new int[tracks][];
		GameView.yTrackPoints = new int[tracks][];
		GameView.trackOrder = new int[tracks][];
		for (int t = 0; t < tracks; t++) {
			int points = data.readUnsignedByte();
			GameView.xTrackPoints[t] = new int[points];
			GameView.yTrackPoints[t] = new int[points];
			GameView.trackOrder[t] = new int[points];
			for (int p = 0; p < points; p++) {
				GameView.xTrackPoints[t][p] = data.readUnsignedByte();
				GameView.yTrackPoints[t][p] = data.readUnsignedByte();
				// trackOrder starts as the identity order of the points.
				GameView.trackOrder[t][p] = p;
			}
		}

		int triggers = data.readUnsignedByte();
		triggerSprite = new int[triggers];
		triggerScript = new int[triggers];
		for (int t = 0; t < triggers; t++) {
			triggerSprite[t] = data.readUnsignedByte();
			triggerScript[t] = data.readUnsignedByte();
		}
		// startScript is signed and is run by openCurtain; music plays from setup.
		startScript = data.readByte();
		music = data.readUnsignedByte();
		GameView.loadScripts(data, data.readUnsignedShort());
	}

	// cmd 115: everything is loaded and the screen buffer exists
	public void finishLevel() {
		// The grid has to exist before track points are settled and the camera is centred.
		refreshView();
		for (int s = 0; s < 240; s++) {
			if (spriteKinds[s] != -1) {
				GameView.settleTrackPoint(s);
			}
		}
		if (bossIndex != -1) {
			// A boss makes maxEnergy positive, which shows the bottom bar.
			maxEnergy = GameView.getMaxEnergy(bossIndex);
		}
		view.centerOnSprite(playerIndex);
		GameView.targetIndex = playerIndex;
	}

	public void setup() {
		GameScreen host = GameScreen.instance;
		viewMode = 2;
		host.setTitle(null);
		host.setSubtitle(host.getStringTable(100).get(26));
		// the curtain covers the level until fire: "start", or "go on" for a restored level
		view.showPanels(true, true);
		waiting = showHints = true;
		// The curtain is up in both cases; gameMode is set directly here, so the summary path in
		// setMode is not taken.
		gameMode = restored ? 1 : 0;
		restored = false;
		host.playMusic(music, true);
	}

	// fire at the curtain: it opens, and the opening script (or the restored scripts) run
	private void openCurtain() {
		waiting = showHints = false;
		// A bonus level that is still locked never starts; the same command 129 with 6 as in
		// nextLevel leaves it.
		if (isLocked()) {
			GameScreen.instance.sendCommand(129, 6, null);
			return;
		}
		if (scenePanels) {
			view.setMenuState(true, false);
		} else {
			view.hidePanels(false);
		}
		try {
			// A restored level resumes its saved scripts instead of the opening message and
			// script.
			if (savedItems != null) {
				view.readItems(new DataInputStream(new ByteArrayInputStream(savedItems)));
				savedItems = null;
				return;
			}
		} catch (Exception e) {
			// the scripts of a broken save stay stopped
		}
		GameView.showMessage(0, null, 2000, textTableId);
		GameView.addItem(startScript, -1);
	}

	// resume from the in-game menu
	public void reset() {
		heldDir = -1;
	}

	// restart the level
	public void clearScene() {
		GameScreen.instance.sendCommand(108, levelIndex, new Integer(moves));
	}

	public void onHide() {
		GameScreen.instance.sendCommand(103, 0, null);
	}

	public void writeState(DataOutputStream out, int mode) throws Exception {
		// Layout: stage byte, world record, menu flag, then the script items up to the end of the
		// stream, where readState reads them back as the remaining bytes.
		out.writeByte(stage);
		writeWorld(out);
		out.writeBoolean(GameView.menuVisible);
		GameView.writeItems(out);
	}

	public void readState(DataInputStream in) throws Exception {
		stage = in.readByte();
		readWorld(in);
		// The grid and sprite looks are rebuilt from the loaded arrays; restored makes setup set
		// gameMode to 1.
		refreshView();
		scenePanels = in.readBoolean();
		savedItems = new byte[in.available()];
		in.readFully(savedItems);
		view.centerOnSprite(playerIndex);
		restored = true;
	}

	private static void writeWorld(DataOutputStream out) throws Exception {
		// Only slots 0..239 are written, so their count always fits the unsigned byte. Weapon,
		// param, track and step are read back signed so that -1 survives, while angle, state and
		// trigger are read back unsigned.
		out.writeInt(score);
		out.writeShort(gems);
		out.writeShort(collected);
		out.writeInt(fired);
		out.writeShort(ammo);
		out.writeShort(heldWeapon);
		for (int i = 0; i < 9; i++) {
			out.writeShort(itemCounts[i]);
		}
		int count = 0;
		for (int s = 0; s < 240; s++) {
			if (spriteKinds[s] != -1) {
				count++;
			}
		}
		out.writeByte(count);
		for (int s = 0; s < 240; s++) {
			if (spriteKinds[s] != -1) {
				out.writeByte(s);
				out.writeByte(spriteKinds[s]);
				out.writeInt(spriteX[s]);
				out.writeInt(spriteY[s]);
				out.writeShort(spriteZ[s]);
				out.writeShort(spriteFlags[s]);
				out.writeByte(spriteState[s]);
				out.writeShort(spriteEnergy[s]);
				out.writeByte(spriteAngle[s]);
				out.writeByte(spriteWeapon[s]);
				out.writeByte(spriteParam[s]);
				out.writeByte(spriteTrack[s]);
				out.writeByte(spriteTrackIndex[s]);
				out.writeByte(spriteStep[s]);
				out.writeByte(spriteTrigger[s]);
			}
		}
	}

	private static void readWorld(DataInputStream in) throws Exception {
		score = in.readInt();
		gems = in.readShort();
		collected = in.readShort();
		fired = in.readInt();
		ammo = in.readShort();
		heldWeapon = in.readShort();
		for (int i = 0; i < 9; i++) {
			itemCounts[i] = in.readShort();
		}
		// All 290 slots are emptied first so that slots absent from the record stay empty;
		// spriteHeight is recomputed rather than stored, and spriteLayer is set again by
		// refreshView.
		for (int s = 0; s < 290; s++) {
			spriteKinds[s] = -1;
			spriteChild[s] = -1;
			menuSlot[s] = -1;
			moveX[s] = -1;
		}
		for (int n = in.readUnsignedByte(); n > 0; n--) {
			int s = in.readUnsignedByte();
			spriteKinds[s] = in.readUnsignedByte();
			spriteX[s] = in.readInt();
			spriteY[s] = in.readInt();
			spriteZ[s] = in.readShort();
			spriteFlags[s] = in.readShort();
			spriteState[s] = in.readUnsignedByte();
			spriteEnergy[s] = in.readShort();
			spriteAngle[s] = in.readUnsignedByte();
			spriteWeapon[s] = in.readByte();
			spriteParam[s] = in.readByte();
			spriteTrack[s] = in.readByte();
			spriteTrackIndex[s] = in.readUnsignedByte();
			spriteStep[s] = in.readByte();
			spriteTrigger[s] = in.readUnsignedByte();
			spriteHeight[s] = GameView.getHeightClass(s);
		}
	}

	public void pushSnapshot() {
		try {
			// Only the world record is kept, not the scripts or the menu flag.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeWorld(new DataOutputStream(bytes));
			snapshot = bytes.toByteArray();
		} catch (Exception e) {
			snapshot = null;
		}
	}

	public void pullSnapshot() {
		try {
			// readWorld writes fields as it reads them, so a read that fails midway leaves what
			// was read up to that point.
			readWorld(new DataInputStream(new ByteArrayInputStream(snapshot)));
		} catch (Exception e) {
			// the world stays as the replay left it
		}
	}

	// rebuild the sprite grid and the sprites' looks
	public void refreshView() {
		GameView.initGrid();
		for (int s = 0; s < 240; s++) {
			if (spriteKinds[s] != -1) {
				// look is forced because spriteLayer is not part of a save.
				GameView.insertIntoGrid(s);
				look(s, true);
			}
		}
		view.topBarDirty = true;
	}

	// --- play ------------------------------------------------------------------

	public void tick() {
		int now = GameScreen.getTicks();
		// Panels, camera, shake and scripts run before any movement, so a script step in this tick
		// already shapes it.
		view.updatePanels();
		GameView.updateCamera();
		GameView.updateShake();
		view.updateItems(false, false);
		if (GameView.messageId != -1 && GameView.messageExpireTime != -1 && now >= GameView.messageExpireTime) {
			view.hideMessage();
		}
		// During a scene the player's keys and the enemies stop, but scripted walks below still
		// run.
		boolean scene = GameView.menuVisible || GameView.panelsOpen() || ending;
		menuSprite = GameView.scriptHalted && GameView.menuVisible && !GameView.suspended ? playerIndex : -1;
		int p = playerIndex;
		for (int s = 0; s < 240; s++) {
			// Cleared each tick, so the pickup check below sees only moves from this tick.
			spriteMoved[s] = false;
		}

		if (!scene && heldDir != -1) {
			spriteAngle[p] = heldDir;
			// tryMove clamps each axis to the player's 32-unit step, and walking into a sprite
			// fires that sprite's triggers.
			int blocker = tryStep(p, spriteX[p] + (GameScreen.sinFixed(heldDir) >> 11), spriteY[p] + (GameScreen.cosFixed(heldDir) >> 11));
			if (blocker != -1) {
				fireTrigger(blocker);
			}
			// Once the key is released, the player takes this last step and then stops.
			if (!held) {
				heldDir = -1;
			}
		}

		for (int s = 0; s < 240; s++) {
			if (!GameView.isSpriteActive(s)) {
				continue;
			}
			if (moveX[s] != -1) {
				// Scripted walks ignore collisions and set trigger 43 only when tryMove lands
				// exactly on the target.
				if (tryMove(s, moveX[s], moveY[s], spriteZ[s], 0)) {
					moveX[s] = -1;
					spriteTrigger[s] = 43;
				}
			} else if (!scene && !GameView.suspended && s != p && spriteState[s] == 1 && (spriteFlags[s] & DISABLED) == 0) {
				if (GameView.isNearPlayer(s)) {
					attack(s, now);
				} else if (spriteTrack[s] != -1) {
					spriteAngle[s] = GameView.angleTo(s);
					GameView.moveAlongTrack(s, 0);
				}
			}
		}
		// While suspended, removal, pickups, the boss bar and the death check all wait.
		if (GameView.suspended) {
			return;
		}

		// remove destroyed sprites: barrels explode, what stood on a sprite drops
		for (int s = 0; s < 240; s++) {
			if (spriteKinds[s] != -1 && spriteState[s] == 16) {
				if (spriteKinds[s] == 7) {
					GameView.notifyNearby(s);
					GameView.resetShakeSpeed();
				}
				// The single sprite found on top drops by the removed sprite's height, with z and
				// y changing together so that its ground y+z stays the same; e.g. height 32 takes
				// z from 64 to 32 and y from 1000 to 1032.
				int top = GameView.findSpriteAt(s, true, STACKED);
				if (top != -1) {
					GameView.unlinkFromGrid(top);
					spriteZ[top] -= spriteHeight[s];
					spriteY[top] += spriteHeight[s];
					GameView.insertIntoGrid(top);
				}
				GameView.unlinkFromGrid(s);
				GameView.resetSlot(s);
			}
		}

		if (spriteMoved[p] && !ending) {
			GameView.collectRegion(p, 512);
			for (int i = 0; i < GameView.regionCount; i++) {
				int c = GameView.regionIds[i];
				// Only sprites with flag bit 1 and no DISABLED flag are picked up, which keeps a
				// disabled exit shut; the search radius of 512 units is two tiles.
				if (c < 240 && (spriteFlags[c] & (1 | DISABLED)) == 1 && GameView.isSpriteActive(c)
						&& GameView.overlaps(spriteX[p], spriteY[p], spriteZ[p], c)) {
					pickUp(c);
				}
			}
		}

		if (bossIndex != -1 && !waiting) {
			energy = GameView.isSpriteActive(bossIndex) ? spriteEnergy[bossIndex] : 0;
		}
		// The ending flag makes this fire only once.
		if (!ending && spriteEnergy[p] <= 0) {
			resultKind = 2;
			endLevel();
		}
	}

	// animation
	public void idle() {
		blinkCounter++;
		// All 290 slots are animated, including attached sprites at 240 and above.
		for (int s = 0; s < 290; s++) {
			if (spriteKinds[s] != -1) {
				spriteBanks[s].update();
			}
		}
	}

	public void handleKey(int event, int keyCode) {
		GameScreen host = GameScreen.instance;
		switch (event) {
			// Event 0 is a key press and goes on below; event 1 is a release.
			case 0:
				break;
			case 1:
				held = false;
				return;
			case 117:
			case 118:
				// the short menu closes: the soft key is the menu's again
				host.setSubtitle(host.getStringTable(100).get(26));
				if (event == 117) {
					// "skip": the halted scene ends
					GameView.scriptHalted = false;
					view.setMenuState(false, false);
				} else if (GameView.scriptHalted) {
					// back: the scene from its mark plays again, then the world is put back
					view.saveState();
				}
				return;
			case 121:
			case 123:
				host.sendCommand(7, 0, null);
				return;
			default:
				return;
		}
		if (keyCode == GameBase.backKey) {
			host.sendCommand(103, 0, null);
			return;
		}
		// If getGameAction throws, the action stays 0 and only the back-key check above applies.
		int action = 0;
		try {
			action = host.getGameAction(keyCode);
		} catch (Exception e) {
			// not a game key
		}
		// Checks run in priority order: ending blocks all input, the curtain takes only fire, and
		// open menus take keys before the world does.
		if (ending) {
			return;
		}
		if (waiting) {
			if (action == 8) {
				openCurtain();
			}
			return;
		}
		if (GameView.menuVisible || GameView.panelsOpen()) {
			view.handleKey(action);
			return;
		}
		if (GameView.isInputBlocked()) {
			return;
		}
		if (action == 8) {
			fire();
		} else if (action == 5 || action == 6 || action == 2 || action == 1) {
			// Actions 5, 6, 2 and 1 become angles 0, 64, 128 and 192 of the 256-step circle used
			// by sinFixed and cosFixed.
			heldDir = action == 5 ? 0 : action == 6 ? 64 : action == 2 ? 128 : 192;
			held = true;
		}
	}

	private void fire() {
		int now = GameScreen.getTicks();
		int p = playerIndex;
		int weapon = spriteWeapon[p];
		if (now < fireTime) {
			return;
		}
		// The cooldown of 300 ticks starts even when no shot follows.
		fireTime = now + 300;
		if (weapon == 76) {
			// flash: hits everything in view
			GameView.spawnSprite(p, 76);
			GameView.collectView();
			for (int i = 0; i < GameView.viewCount; i++) {
				int s = GameView.viewIds[i];
				// The flash deals 100 to every sprite in view whose kind has a non-zero score
				// table entry, and it uses one shot of ammo.
				if (s < 240 && s != p && GameScreen.scoreTable[spriteKinds[s]] != 0) {
					damageSprite(s, 100);
				}
			}
			useAmmo();
			return;
		}
		int target = GameView.findTarget();
		focusedSprite = target;
		if (weapon != -1) {
			GameView.spawnSprite(p, weapon);
			useAmmo();
		}
		if (target != -1) {
			// Rows 0..3 of spawnTables belong to weapons 77..80, with column 0 as damage; bare
			// hands deal 10. A shot uses ammo even with no target.
			damageSprite(target, weapon == -1 ? 10 : GameScreen.spawnTables[weapon - 77][0]);
		}
	}

	private void useAmmo() {
		// The last shot drops the weapon; clearing heldWeapon too makes the next weapon picked up
		// load fresh ammo in notifySprite.
		if (--ammo <= 0) {
			ammo = 0;
			spriteWeapon[playerIndex] = heldWeapon = -1;
		}
		view.topBarDirty = true;
	}

	// kinds 8 and 9 near the player walk up to it and hit it
	private void attack(int s, int now) {
		int p = playerIndex;
		int dx = spriteX[p] - spriteX[s];
		int dy = spriteY[p] + spriteZ[p] - spriteY[s] - spriteZ[s];
		// Squared distance on the ground plane: over 400 units (25 px) the sprite steps 16 units
		// per axis towards the player. For example, offsets of 300 and 300 give 180000, which is
		// more than 160000, so it steps.
		if (dx * dx + dy * dy > 400 * 400) {
			tryStep(s, spriteX[s] + GameScreen.signum(dx) * 16, spriteY[s] + GameScreen.signum(dy) * 16);
		} else if (now >= attackTime[s]) {
			attackTime[s] = now + 1000;
			spriteAngle[s] = GameScreen.atan2Fixed(dx, dy);
			int weapon = spriteWeapon[s];
			if (weapon >= 77) {
				GameView.spawnSprite(s, weapon);
			}
			// Unarmed hits deal 40 from kind 9 and 20 from any other kind.
			damageSprite(p, weapon >= 77 ? GameScreen.spawnTables[weapon - 77][0] : spriteKinds[s] == 9 ? 40 : 20);
		}
	}

	private void pickUp(int c) {
		int kind = spriteKinds[c];
		int p = playerIndex;
		// The exit is not removed; the player takes state 29 and the camera moves to the exit.
		if (kind == 40) {
			// the goal: the camera settles on it, then finishScene ends the level
			resultKind = 1;
			ending = true;
			spriteState[p] = 29;
			GameView.targetIndex = c;
			GameView.autoScroll = false;
			return;
		}
		// Category mapping: 30..33 go to 0..3, 77..80 to 4..7 and 76 to 8, matching ITEM_KINDS.
		int category = kind == 76 ? 8 : kind >= 77 ? kind - 73 : kind - 30;
		if (category < 0 || category > 8) {
			return;
		}
		itemCounts[category]++;
		collected++;
		if (kind >= 76) {
			spriteWeapon[p] = kind;
			// Ammo is reloaded only if the weapon differs from heldWeapon, so picking up the
			// weapon already held keeps its current ammo.
			notifySprite(p, spriteState[p], spriteAngle[p]);
		} else if (kind == 32) {
			// Kind 32 heals 150, capped at 500.
			spriteEnergy[p] = Math.min(500, spriteEnergy[p] + 150);
		}
		if (kind == 30) {
			gems++;
		}
		score += kind == 30 ? 100 : 10;
		// State 16 has the sprite removed in the next tick.
		spriteState[c] = 16;
		fireTrigger(c);
		view.topBarDirty = true;
	}

	private static void fireTrigger(int s) {
		// Every trigger on this sprite runs, each at most once per level, since fired is cleared
		// only by clearBoard and is saved with the world.
		for (int t = 0; t < triggerSprite.length; t++) {
			if (triggerSprite[t] == s && (fired & 1 << t) == 0) {
				fired |= 1 << t;
				GameView.addItem(triggerScript[t], -1);
			}
		}
	}

	// the curtain closes; when it covers the screen (setMode 0) the summary opens
	private void endLevel() {
		ending = true;
		heldDir = -1;
		view.showPanels(true, false);
		// The tune plays once; updateDialog loops it while the summary is up.
		GameScreen.instance.playMusic(109, false);
	}

	// steps a sprite towards x, y; returns the sprite that blocked it, or -1
	private int tryStep(int s, int x, int y) {
		// tryMove's arrival result is not used here; only isBlocked sets blocker.
		blocker = -1;
		tryMove(s, x, y, spriteZ[s], 0);
		return blocker;
	}

	// one step of at most 2 px (1 px for others than the player and scripted walks) towards x, y
	public boolean tryMove(int sprite, int x, int y, int z, int retries) {
		int ox = spriteX[sprite];
		int oy = spriteY[sprite];
		// Per-axis clamp of 32 units (2 px) or 16 (1 px); e.g. the player at 1000 heading for 1100
		// moves to 1032 and reports false until it lands on 1100.
		int speed = sprite == playerIndex || moveX[sprite] != -1 ? 32 : 16;
		int nx = ox + Math.max(-speed, Math.min(speed, x - ox));
		int ny = oy + Math.max(-speed, Math.min(speed, y - oy));
		if (nx != ox || ny != oy) {
			spriteAngle[sprite] = GameScreen.atan2Fixed(nx - ox, ny - oy);
		}
		// A blocked track walker turns around; scripted walks skip collision entirely.
		if (moveX[sprite] == -1 && isBlocked(sprite, nx, ny, z)) {
			if (spriteTrack[sprite] != -1) {
				GameView.flipDirection(sprite);
			}
			look(sprite, false);
			return false;
		}
		newX = nx;
		newY = ny;
		newZ = z;
		newLayer = spriteLayer[sprite];
		GameView.moveAndRelink(sprite);
		look(sprite, false);
		return nx == x && ny == y;
	}

	private boolean isBlocked(int s, int x, int y, int z) {
		// The box is {left, top, right, bottom} offsets from the feet on the ground line y+z; the
		// corners use -1 because right and bottom are exclusive.
		int[] box = GameScreen.cardLayouts[spriteKinds[s]];
		int ground = y + z;
		if (isSolid(x + box[0], ground + box[1]) || isSolid(x + box[2] - 1, ground + box[1])
				|| isSolid(x + box[0], ground + box[3] - 1) || isSolid(x + box[2] - 1, ground + box[3] - 1)) {
			return true;
		}
		int height = GameView.getHeightClass(s);
		GameView.collectRegion(s, 768);
		for (int i = 0; i < GameView.regionCount; i++) {
			int c = GameView.regionIds[i];
			int top = spriteZ[c] + GameView.getHeightClass(c);
			// Another sprite blocks when it is a live world slot with neither flag bit 1 nor
			// HIDDEN, overlaps in height, and touches at the new position but not at the old one,
			// so sprites that already overlap can move apart.
			if (c != s && c < 240 && GameView.isSpriteActive(c) && (spriteFlags[c] & (1 | HIDDEN)) == 0
					&& z < top && spriteZ[c] < z + height
					&& touches(s, x, ground, c) && !touches(s, spriteX[s], spriteY[s] + spriteZ[s], c)) {
				blocker = c;
				return true;
			}
		}
		return false;
	}

	private static boolean touches(int s, int x, int ground, int c) {
		int[] a = GameScreen.cardLayouts[spriteKinds[s]];
		int[] b = GameScreen.cardLayouts[spriteKinds[c]];
		int cx = spriteX[c];
		int cy = spriteY[c] + spriteZ[c];
		// Strict comparisons: boxes that only share an edge do not touch.
		return x + a[0] < cx + b[2] && cx + b[0] < x + a[2] && ground + a[1] < cy + b[3] && cy + b[1] < ground + a[3];
	}

	private static boolean isSolid(int x, int y) {
		int tx = x >> 8;
		int ty = y >> 8;
		// Off-map points count as solid; the negative test comes before the tile test because a
		// shifted negative coordinate could still pass it.
		if (x < 0 || y < 0 || tx >= GameView.mapWidth || ty >= GameView.mapHeight) {
			return true;
		}
		int tile = GameView.mapTiles[tx + ty * GameView.mapWidth] & 255;
		return GameView.mapAttributes != null && tile < GameView.mapAttributes.length && GameView.mapAttributes[tile] != 0;
	}

	// the sprite's bank and sequence: the player's by facing, the others' by kind
	private static void look(int s, boolean force) {
		int kind = spriteKinds[s];
		// The player's sequence follows its four-way facing, other kinds use kind & 31; banks are
		// 0 for the player, 1 for kinds 1..31, 2 for 32..63 and 4 above that, so e.g. kind 77 uses
		// bank 4, sequence 13.
		int layer = kind == 0 ? GameView.getDirection4(s) : kind & 31;
		// The sequence restarts only when it changes or is forced, so walking does not reset the
		// animation at every step.
		if (force || layer != spriteLayer[s]) {
			spriteLayer[s] = layer;
			spriteBanks[s].setSequence(null, kind == 0 ? 0 : kind < 32 ? 1 : kind < 64 ? 2 : 4, null, layer, 0, null, false);
			spriteBanks[s].start(true, false);
		}
	}

	// --- drawing ---------------------------------------------------------------

	public void paint(Graphics g) {
		GameView.drawWrappedMap(g);
		int top = isTopBarVisible() ? 17 : 0;
		// The clip leaves out the 17-pixel top bar and, when a boss is present, the 11-pixel
		// bottom bar.
		g.setClip(0, top, GameView.viewWidth, GameView.viewHeight - top - (isBottomBarVisible() ? 11 : 0));

		// sprites in view, far to near
		GameView.collectView();
		int[] ids = GameView.viewIds;
		// Insertion sort by depth in place, stable, so sprites with equal depth keep their grid
		// order.
		for (int i = 1; i < GameView.viewCount; i++) {
			int s = ids[i];
			int j = i;
			for (; j > 0 && depth(ids[j - 1]) > depth(s); j--) {
				ids[j] = ids[j - 1];
			}
			ids[j] = s;
		}
		for (int i = 0; i < GameView.viewCount; i++) {
			int s = ids[i];
			if (s >= 240 || !GameView.isSpriteActive(s) || (spriteFlags[s] & HIDDEN) != 0 || !GameView.isOnScreen(s)) {
				continue;
			}
			int x = GameView.pixelToTileX(spriteX[s]);
			int y = GameView.pixelToTileY(spriteY[s]);
			if ((spriteFlags[s] & 0x1000) != 0) {
				// With flag 0x1000 the sprite is drawn raised by its height, converted from units
				// to pixels by >> 4.
				y -= spriteHeight[s] >> 4;
			}
			spriteBanks[s].paint(g, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			if (menuSlot[s] == 2) {
				icon.setSequence(null, 6, null, 22, 0, null, false);
				icon.paint(g, x, y - spriteBanks[s].height - 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
			int c = spriteChild[s];
			if (c != -1 && !spriteBanks[c].finished) {
				int reach = 12 + spriteHeight[c];
				// The attached sprite is drawn 12 + its height away from its origin, along its own
				// angle.
				spriteBanks[c].paint(g, GameView.pixelToTileX(spriteOriginX[c]) + (reach * GameScreen.sinFixed(spriteAngle[c]) >> 16),
						GameView.pixelToTileY(spriteOriginY[c]) + (reach * GameScreen.cosFixed(spriteAngle[c]) >> 16), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		GameView.paintFlash(g);
		g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
		// Both bars are marked dirty every frame because the map has been drawn under them.
		view.topBarDirty = true;
		view.bottomBarDirty = true;
		view.paintOverlay(g);
	}

	private static int depth(int s) {
		// Ground y decides the order, and z breaks ties; e.g. ground 1000 gives 256000 at z 0 and
		// 256032 at z 32, so the higher sprite is drawn later.
		return (spriteY[s] + spriteZ[s] << 8) + spriteZ[s];
	}

	public static boolean isTopBarVisible() {
		return true;
	}

	public static boolean isBottomBarVisible() {
		return maxEnergy > 0;
	}

	// --- scores and items --------------------------------------------------------

	public static int getScore() {
		return score;
	}

	public static int getHighScore() {
		int level = GameScreen.instance.world.levelIndex;
		// Levels 18..20 have no saved best, so only the current score counts for them.
		return level < 18 ? Math.max(score, GameScreen.instance.getSlotBest(level)) : score;
	}

	// the goal collectibles found (shown as found/goal in the level list)
	public static int bonusScore() {
		return gems;
	}

	public int getBonusScore() {
		return gems;
	}

	public int computeScore() {
		return score;
	}

	public int getCollectedCount() {
		return collected;
	}

	public boolean hasItem(int category) {
		return itemCounts[category] > 0;
	}

	public int[] getItemIcons(int category) {
		return new int[] {ITEM_KINDS[category]};
	}

	public int getItemCount(int category) {
		return itemCounts[category];
	}

	// icons are sprite kinds, drawn with their own sequences
	public static int totalWidth(int[] icons) {
		int width = 0;
		for (int i = 0; i < icons.length; i++) {
			// The 2-pixel gap follows every icon, the last included, just as drawIcons advances x.
			width += iconFor(icons[i]).width + 2;
		}
		return width;
	}

	public static int maxHeight(int[] icons) {
		int height = 0;
		for (int i = 0; i < icons.length; i++) {
			height = Math.max(height, iconFor(icons[i]).height);
		}
		return height;
	}

	public static void drawIcons(Graphics g, int x, int y, int[] icons) {
		for (int i = 0; i < icons.length; i++) {
			SpriteBank bank = iconFor(icons[i]);
			bank.paint(g, x, y, Graphics.BOTTOM);
			x += bank.width + 2;
		}
	}

	private static SpriteBank iconFor(int kind) {
		// Returns the one shared bank, set up with the same mapping as look; callers read its size
		// before the next call.
		icon.setSequence(null, kind == 0 ? 0 : kind < 32 ? 1 : kind < 64 ? 2 : 4, null, kind & 31, 0, null, false);
		return icon;
	}

	public boolean isRestricted() {
		return levelIndex >= 18;
	}

	// while the stage summary is up, its tune plays
	public static void updateDialog() {
		if (!SoundPlayer.isPlaying()) {
			GameScreen.instance.playMusic(109, true);
		}
	}

	// --- world calls of the scripts ----------------------------------------------

	public static void setState(int sprite, int state) {
		menuSlot[sprite] = state;
	}

	public static void clearSprite(int sprite) {
		int child = spriteChild[sprite];
		if (child != -1) {
			spriteChild[sprite] = -1;
			GameView.resetSlot(child);
		}
		menuSlot[sprite] = -1;
		moveX[sprite] = -1;
	}

	public static boolean isCloseTo(int a, int b, int tolerance) {
		// Within one tile (256 units) plus the tolerance on each axis, measured on the ground
		// line.
		return Math.abs(spriteX[a] - spriteX[b]) <= 256 + tolerance
				&& Math.abs(spriteY[a] + spriteZ[a] - spriteY[b] - spriteZ[b]) <= 256 + tolerance;
	}

	// scripted walk (collisions ignored); spriteTrigger 43 on arrival
	public void moveSprite(int sprite, int x, int y) {
		// Clearing the trigger keeps an earlier 43 from reading as this walk's arrival; tick runs
		// the walk whatever the state is.
		moveX[sprite] = x;
		moveY[sprite] = y;
		spriteTrigger[sprite] = 0;
		spriteState[sprite] = 18;
	}

	// skipping: the walk ends at once
	public void freezeSprite(int sprite) {
		if (moveX[sprite] != -1 && spriteKinds[sprite] != -1) {
			GameView.unlinkFromGrid(sprite);
			// The sprite jumps to the target with its grid link updated around the change, and z
			// is kept.
			spriteX[sprite] = moveX[sprite];
			spriteY[sprite] = moveY[sprite];
			GameView.insertIntoGrid(sprite);
			moveX[sprite] = -1;
			spriteTrigger[sprite] = 43;
		}
	}

	public void setEnabled(int sprite, boolean on) {
		// Enabling clears both DISABLED and HIDDEN, while disabling leaves HIDDEN unchanged; e.g.
		// 0x301 becomes 0x001.
		spriteFlags[sprite] = on ? spriteFlags[sprite] & ~(DISABLED | HIDDEN) : spriteFlags[sprite] | DISABLED;
	}

	public void setVisible(int sprite, boolean on) {
		spriteFlags[sprite] = on ? spriteFlags[sprite] & ~HIDDEN : spriteFlags[sprite] | HIDDEN;
	}

	public void clearFocus() {
		focusedSprite = -1;
	}

	public void setFlag(int sprite, boolean on) {
		spriteFlags[sprite] = on ? spriteFlags[sprite] | SWITCHED : spriteFlags[sprite] & ~SWITCHED;
	}

	// damage: a sprite at no energy is destroyed; the player loses energy
	public void damageSprite(int sprite, int value) {
		if (sprite == playerIndex) {
			// The player's energy only falls to 0 here; tick turns that into the loss.
			spriteEnergy[sprite] = Math.max(0, spriteEnergy[sprite] - value);
			GameScreen.instance.vibrate();
			GameView.resetShakeSpeed();
			view.topBarDirty = true;
			return;
		}
		// Already-destroyed sprites are skipped, so the score and triggers of a kill count once.
		if (!GameView.isSpriteActive(sprite) || spriteState[sprite] == 16) {
			return;
		}
		if (spriteState[sprite] == 2) {
			spriteState[sprite] = 1;
		}
		spriteEnergy[sprite] -= value;
		if (spriteEnergy[sprite] <= 0) {
			spriteState[sprite] = 16;
			// Worth 50 points per score table step; e.g. an entry of 3 gives 150.
			score += 50 * GameScreen.scoreTable[spriteKinds[sprite]];
			fireTrigger(sprite);
			view.topBarDirty = true;
		}
	}

	public void setActive(int sprite, boolean on) {
		spriteState[sprite] = on ? 7 : 1;
	}

	// the sprite uses its weapon on the target
	public void useWeaponOn(int sprite, int target) {
		int weapon = spriteWeapon[sprite];
		// Aims from raw positions rather than from the ground line, and uses no ammo, unlike fire.
		spriteAngle[sprite] = GameScreen.atan2Fixed(spriteX[target] - spriteX[sprite], spriteY[target] - spriteY[sprite]);
		look(sprite, false);
		if (weapon != -1) {
			GameView.spawnSprite(sprite, weapon);
		}
		damageSprite(target, weapon >= 77 ? GameScreen.spawnTables[weapon - 77][0] : 20);
	}

	public void notifySprite(int sprite, int state, int angle) {
		spriteState[sprite] = state;
		if (angle != -1) {
			spriteAngle[sprite] = angle;
		}
		int weapon = spriteWeapon[sprite];
		if (sprite == playerIndex && weapon != heldWeapon) {
			heldWeapon = weapon;
			// Weapons 77..80 take their ammo from column 1 of spawnTables, the flash has a single
			// shot, and anything else has none.
			ammo = weapon >= 77 ? GameScreen.spawnTables[weapon - 77][1] : weapon == 76 ? 1 : 0;
		}
		look(sprite, true);
	}

	// wakes a sleeping sprite
	public void activateSprite(int sprite) {
		spriteState[sprite] = 1;
	}

	public void showEffect(int type) {
		GameView.resetShakeSpeed();
		GameScreen.instance.vibrate();
	}

	// refills the player's energy
	public void refillEnergy() {
		spriteEnergy[playerIndex] = GameView.getMaxEnergy(playerIndex);
		view.topBarDirty = true;
	}

	// the goal scroll is done: close the curtain
	public void finishScene() {
		// Only the goal path (resultKind 1) closes the curtain from here.
		if (ending && resultKind == 1 && !GameView.panelsOpen()) {
			endLevel();
		}
	}

	// the score is hidden while the level ends
	public boolean hasPendingAction() {
		return ending;
	}

	public void setMode(int mode) {
		gameMode = mode;
		// Setting mode 0 while the level is ending records the score and opens the summary with
		// command 120.
		if (mode == 0 && ending) {
			GameScreen.instance.recordScore();
			GameScreen.instance.sendCommand(120, 0, null);
		}
	}

	public void setMenuState(int mode) {
		showHints = mode != 0;
	}

	// the sprite that talks faces the player
	public void facePlayer(int sprite) {
		if (sprite != playerIndex) {
			spriteAngle[sprite] = GameScreen.atan2Fixed(spriteX[playerIndex] - spriteX[sprite], spriteY[playerIndex] - spriteY[sprite]);
			look(sprite, false);
		}
	}

	// a restored level waits behind the curtain
	public boolean isPaused() {
		return waiting;
	}

	// a bonus level not unlocked yet
	public boolean isLocked() {
		// Bonus levels 15..17 map to unlock indices 0..2.
		return stage == 3 && !GameScreen.instance.isUnlockedAt(levelIndex - 15);
	}
}
