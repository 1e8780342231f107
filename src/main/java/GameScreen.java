/*
 * Runs the game's top-level control on the MIDP platform by dispatching each framework callback
 * (update, idle, paint, hide, show, input) according to a small integer state. In state 1 the
 * GameWorld plays, in state 3 the MenuScreen runs, and states 2, 4 and 6 draw a progress bar while
 * resources load. handleEvent always offers numeric commands to handleCommand first, which changes
 * state through enterState, pauses or resumes, and saves or restores progress. Progress is
 * serialized into a byte record in a fixed field order that loadProgress reads back in the same
 * order. initGame must run before anything reads the numeric tables loaded from a resource,
 * including the trig helpers and the music priority lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

    /**
     * Set by the constructor, so other classes can reach the single screen statically.
     */
    public static GameScreen instance;
    /**
     * Seeded from the clock in the constructor; randomRange needs a GameScreen to have been built
     * first.
     */
    private static Random random;

    public GameWorld world;
    public MenuScreen menus;
    private SoundPlayer sound;

    /**
     * Captured when command 103 opens the in-game menu, then read by command 104 to choose the
     * title restored on resume.
     */
    private boolean wasMenuOpen = false;

    // timing counters
    private static long ticks;
    /**
     * Millisecond time of the last vibration that actually fired; vibrate drops requests made
     * within 500 ms of it.
     */
    private long lastVibrateTime;

    /**
     * Priority of the most recently requested track; playMusic compares new requests against it.
     */
    private int playingPriority;

    // save data
    private byte[] saveData;
    /**
     * Length-prefixed blobs inside the progress record; saveData holds the world snapshot written
     * by saveLevelState and replayed by restoreLevel, and a null blob is saved with length 0.
     */
    private byte[] extraSaveData;

    /**
     * -1 after resetProgress means no level has been recorded.
     */
    public int savedLevel;
    private int savedMoves;
    /**
     * Indexed directly by world.levelIndex in recordScore; entries 15 to 17 are read back by
     * getBonusScore and added to totalScore.
     */
    private int[] slotScores = new int[18];
    private boolean[] levelDone = new boolean[15];
    private int[] levelScores = new int[15];
    private int[] slotBestScores = new int[18];
    private boolean[] levelPerfect = new boolean[15];
    private int[] levelBestScores = new int[15];
    /**
     * Both are -1 when nothing is pending; setPending only stores codes 18 and 19, and commands
     * 106 and 112 treat either value being -1 as no pending level.
     */
    public int pendingCode;
    public int pendingArg;

    /**
     * Set by command 109 and cleared by 105 and 108; command 115 restores the saved world snapshot
     * when it is set.
     */
    private boolean restartPending;

    // state machine
    private static int previousState;
    /**
     * Starts at -1 so that the first enterState, from initGame, records -1 as the previous state.
     */
    private static int state;
    private static int stateArg;
    private static Object stateData;
    /**
     * Overlay flags for play: any of them set routes input to the menus and paints menus over the
     * world; isBusy reports their OR.
     */
    private static boolean paused;
    private static boolean animating;
    private static boolean dialogShown;

    /**
     * Percentage from 0 to 100 drawn by paintHud; command 5 sets it from its argument and command
     * 6 forces it to 100.
     */
    private int progress;

    // queued menu commands
    public int[] queuedCodes = new int[10];
    /**
     * First-in, first-out queue of up to 10 commands filled by queueOrSend; updateScreen forwards
     * one entry per call while in state 4.
     */
    public int[] queuedArgs = new int[10];
    public int queueSize = 0;

    // offscreen buffer
    private static Image buffer;
    /**
     * Created by ensureBuffer when play starts (command 115) and dropped by releaseBuffer on
     * entering states 4 and 6.
     */
    private static Graphics bufferGraphics;

    // config tables (loaded from "666")
    public static int[] cellTypes;
    /**
     * Every table here stays null until loadTables runs in initGame, and each is read in the order
     * its field is assigned there.
     */
    public static int[][] levelLayouts;
    public static int[] rowOffsets;
    public static int[] colOffsets;
    public static int[][] spawnTables;
    public static int[][] pathTables;
    public static int[][] wallTables;
    public static int[][] doorTables;
    public static int[] gridX;
    public static int[] gridY;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteFrames;
    public static int[] keyList;
    public static int[] frameDelays;
    public static int[] frameCounts;
    public static int[] soundIds;
    public static int[] soundLengths;
    public static int[] colorTable;
    public static int[] paletteR;
    public static int[] paletteG;
    public static int[] paletteB;
    public static int[] alphaTable;
    public static int[] waveTable;
    public static int[] waveDeltas;
    public static int[] pitchTable;
    public static int[] volumeTable;
    public static int[] envelopeTable;
    public static int[] noteTable;
    public static int[] durationTable;
    public static int[] tempoTable;
    public static int[] rhythmTable;
    public static int[] patternTable;
    public static int[] trackTable;
    public static int[] effectTable;
    public static int[] mixTable;
    public static int[][] cardLayouts;
    public static int[][] cardLinks;
    public static int[] scoreTable;
    /**
     * sinFixed and cosFixed index it from 0 to 64, so it must hold at least 65 entries.
     */
    public static int[] sinTable;
    /**
     * atan2Fixed indexes it with a ratio scaled by 256 that can reach 256 when both legs are
     * equal, so it needs at least 257 entries.
     */
    public static int[] atanTable;
    /**
     * Parallel to musicPriorities: the priority for musicIds[i] is musicPriorities[i].
     */
    public static int[] musicIds;
    public static int[] musicPriorities;
    public static int[] bonusTable;

    /**
     * Only resets the state machine and the random source; initGame does the real setup.
     */
    public GameScreen() {
        instance = this;
        previousState = -1;
        state = -1;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Advances by 50 per gameplay update, so it counts in steps of 50 and is truncated to int when
     * read.
     */
    public static int getTicks() {
        return (int) ticks;
    }

    private static void advanceTicks() {
        ticks += 50L;
    }

    /**
     * Finds the resource with getObject, whose entry is an Integer index handed to SoundPlayer. A
     * smaller priority number wins: with priority 2 playing, a track of priority 3 is ignored
     * while one of priority 1 replaces it. Ids missing from musicIds get -1 and pass this check.
     */
    public final void playMusic(int musicId, boolean loop) {
        Object entry;

        if (musicId == -1 || (entry = getObject(musicId)) == null) {
            return;
        }

        int priority = priorityOf(musicId);
        if (SoundPlayer.isPlaying() && priority > playingPriority) {
            return;
        }

        playingPriority = priority;
        SoundPlayer.requestPlay(((Integer) entry).intValue(), loop);
    }

    public final void stopMusic() {
        if (sound != null) {
            SoundPlayer.stopPlayback();
        }
    }

    /**
     * Linear search of the parallel id and priority tables; -1 when the id is not listed.
     */
    private static int priorityOf(int id) {
        for (int i = 0; i < musicIds.length; i++) {
            if (musicIds[i] == id) {
                return musicPriorities[i];
            }
        }
        return -1;
    }

    /**
     * Checks the current index first so that repeated calls do not restart track 105.
     */
    public final void playMenuMusic() {
        if (SoundPlayer.getPlayingIndex() != 105) {
            playMusic(105, true);
        }
    }

    /**
     * Respects the menu's vibration setting and suppresses repeats within 500 ms; any exception
     * from the display call is dropped so gameplay continues.
     */
    public final void vibrate() {
        if (!menus.vibrationOn) {
            return;
        }
        try {
            long now = System.currentTimeMillis();

            // lastVibrateTime = previously triggered vibration
            if (now - lastVibrateTime < 500L) {
                return;
            }

            lastVibrateTime = now;
            Display.getDisplay(MIB.getInstance()).vibrate(500);
        } catch (Exception e) {
            // ignore vibration failures
        }
    }

    /**
     * World, menus and sound are built before the tables are read. Entering state 2 stores 3 as
     * stateArg, which command 6 later passes to menus.handleAction when loading ends.
     */
    public final void initGame() {
        world = new GameWorld();
        menus = new MenuScreen(this);
        sound = new SoundPlayer();

        loadTables();

        SpriteBank.setDefaultDuration(50);
        setFlag(7, true);

        enterState(2, 3, null);
    }

    public final void setTitle(String s) {
        super.setTitle(s);
    }

    public final void setSubtitle(String s) {
        super.setSubtitle(s);
    }

    /**
     * In play, the world only ticks without a pause or dialog, and the tick counter advances only
     * while GameView is not suspended. In state 4 one queued command is taken from the front, the
     * rest are shifted down, and it is forwarded and flushed. For example, a queue of [108, 111]
     * sends 108 now and leaves [111].
     */
    public final void updateScreen() {
        switch (state) {
            case 1:
                if (!paused && !dialogShown) {
                    world.tick();
                    if (!GameView.suspended) {
                        advanceTicks();
                        return;
                    }
                }
                break;

            case 3:
                menus.updateTick();
                return;

            case 4:
                if (queueSize > 0) {
                    int command = queuedCodes[0];
                    int commandArg = queuedArgs[0];

                    for (int i = 0; i < queueSize - 1; i++) {
                        queuedCodes[i] = queuedCodes[i + 1];
                        queuedArgs[i] = queuedArgs[i + 1];
                    }

                    queueSize--;
                    super.queueCommand(command, commandArg);
                    super.flush();
                }
                break;
        }
    }

    /**
     * While a dialog is up in play, only the dialog is updated and the world's idle work is
     * skipped.
     */
    public final void idleUpdate() {
        switch (state) {
            case 1:
                if (!paused) {
                    if (dialogShown) {
                        GameWorld.updateDialog();
                        return;
                    }
                    world.idle();
                }
                break;
        }
    }

    /**
     * In play the world is drawn first; with no overlay nothing else is drawn. When paused or
     * animating, the menus are invalidated so they redraw fully over the fresh world picture. A
     * dialog hides the world, so no invalidation is needed. States 2, 4 and 6 show the loading
     * bar.
     */
    public final void paintScreen(Graphics g) {
        switch (state) {
            case 1:
                if (!dialogShown) {
                    world.paint(g);
                }
                if (!paused && !animating && !dialogShown) {
                    break;
                }
                if (!dialogShown) {
                    menus.invalidateAll();
                }
                menus.paint(g);
                return;

            case 2:
            case 4:
            case 6:
                paintHud(g);
                return;

            case 3:
                menus.paint(g);
                break;
        }
    }

    /**
     * The world is told about hiding only during unpaused play with GameWorld.viewMode 2; sound is
     * paused in every state.
     */
    public final void hideScreen() {
        switch (state) {
            case 1:
                if (!paused && !animating && GameWorld.viewMode == 2) {
                    world.onHide();
                }
                break;
        }

        if (sound != null) {
            SoundPlayer.pause();
        }
    }

    /**
     * Menus are invalidated whenever they would be visible, because the screen contents may have
     * been lost while hidden.
     */
    public final void showScreen() {
        if (paused || animating || dialogShown || state == 3) {
            menus.invalidateAll();
        }

        super.resetScreen();

        if (sound != null) {
            SoundPlayer.resume();
        }
    }

    public final void clearCache() {
        SpriteBank.unloadAll();
    }

    /**
     * Commands consumed by handleCommand stop here. In play, other events go to the world unless
     * an overlay is up, in which case the menus get them.
     */
    public final void handleEvent(int code, int arg, Object data) {
        if (handleCommand(code, arg, data)) {
            return;
        }

        switch (state) {
            case 1:
                if (!paused && !animating && !dialogShown) {
                    world.handleKey(code, arg);
                    return;
                }
                menus.handleInput(code, arg, data);
                return;

            case 3:
                menus.handleInput(code, arg, data);
                break;
        }
    }

    /**
     * Returns true when the command is consumed. Cases that break (117, 118, 121, 123, 128,
     * unknown codes) return false, so handleEvent also passes the event on to the world or the
     * menus.
     */
    private boolean handleCommand(int command, int arg, Object data) {
        switch (command) {
            case 0:
                // The back key only counts during the loading states 2 and 4. In state 4,
                // finishGame runs first. Command 102 then gets argument 5 when loading began from
                // the menus and 6 otherwise, and any queued commands are discarded.
                if (arg == GameBase.backKey && (state == 2 || state == 4)) {
                    if (state == 4) {
                        finishGame();
                    }
                    super.sendCommand(102, previousState == 3 ? 5 : 6, null);
                    queueSize = 0;
                    return true;
                }
                return false;

            case 4:
                return true;

            case 5:
                progress = arg;
                return true;

            // End of loading: from states 2 or 6 the menus open with the argument and data stored
            // at entry; from state 4, flag 6 is set and command 115 switches into play.
            case 6:
                if (state == 2 || state == 6) {
                    progress = 100;
                    super.resetScreen();
                    enterState(3, stateArg, stateData);
                    return true;
                }

                if (state == 4) {
                    super.setFlag(6, true);
                    progress = 100;
                    super.resetScreen();
                    super.sendCommand(115, -1, null);
                }
                return true;

            case 7:
                if (arg == 0) {
                    GameWorld.nextLevel();
                }
                return true;

            // From play, the level is snapshotted with mode 0 before the exit-loading state 6;
            // from the menus or boot screen, the application stops music, restarts and quits.
            case 102:
                if (state == 1 || state == 4) {
                    if (state == 1) {
                        saveLevelState(0);
                    }
                    enterState(6, arg, data);
                    return true;
                }

                if (state == 3 || state == 2) {
                    stopMusic();
                    super.restart();
                    MIB.quit();
                    return true;
                }
                return true;

            case 103:
                paused = true;
                wasMenuOpen = super.isMenuOpen();
                menus.showInGameMenu();
                return true;

            case 104:
                paused = false;
                // Resuming always resets the subtitle; the title is restored only if the menu was
                // open when the pause began.
                setSubtitle(super.getStringTable(100).get(26));
                if (wasMenuOpen) {
                    setTitle(super.getStringTable(100).get(27));
                } else {
                    setTitle(null);
                }
                world.reset();
                return true;

            case 105:
                world.clearScene();
                restartPending = false;
                return true;

            case 106:
                if (pendingCode == -1 || pendingArg == -1) {
                    super.sendCommand(102, 2, null);
                    return true;
                }
                world.resumeLevel();
                return true;

            // 108 and 109 both load a level through state 4; only 109 marks the saved snapshot to
            // be replayed once loading finishes.
            case 108:
                enterState(4, arg, data);
                restartPending = false;
                return true;

            case 109:
                enterState(4, arg, data);
                restartPending = true;
                return true;

            case 110:
                resetProgress(false);
                world.startLevel();
                return true;

            case 111:
                world.selectLevel(arg);
                return true;

            case 112:
                if (pendingCode == -1 || pendingArg == -1) {
                    world.startLevel();
                    return true;
                }
                world.resumeLevel();
                return true;

            case 113:
                world.playLevel(arg);
                return true;

            case 114:
                showResultDialog();
                return true;

            // The offscreen buffer must exist before play. After a level load, the world finishes
            // setup and the snapshot is replayed over it if restartPending is set.
            case 115:
                ensureBuffer();
                if (state == 4) {
                    world.finishLevel();
                    if (restartPending) {
                        restoreLevel();
                    }
                }
                changeState(1);
                return true;

            case 116:
                animating = true;
                menus.showShortMenu();
                return true;

            case 117:
            case 118:
                animating = false;
                break;

            case 119:
                // A result of kind 1 resets this run while keeping best scores and perfect flags,
                // then shows state 6 with argument 4 and the total score. Any other result clears
                // the snapshot and saves, then uses argument 1 with the score when arg is 1, or
                // argument 6 with no data.
                if (world.resultKind == 1) {
                    resetProgress(false);
                } else {
                    clearAndSave();
                }

                if (arg == 1) {
                    if (world.resultKind == 1) {
                        enterState(6, 4, new Integer(totalScore()));
                        return true;
                    }
                    enterState(6, 1, new Integer(totalScore()));
                    return true;
                }

                if (world.resultKind == 1) {
                    enterState(6, 4, new Integer(totalScore()));
                    return true;
                }

                enterState(6, 6, null);
                return true;

            case 120:
                dialogShown = true;
                menus.showSummary();
                return true;

            case 121:
            case 123:
                dialogShown = false;
                break;

            case 122:
                dialogShown = false;
                world.clearScene();
                return true;

            case 128:
                paused = false;
                world.reset();
                break;

            case 129:
                enterState(6, arg, data);
                return true;

            default:
                break;
        }

        return false;
    }

    private void changeState(int newState) {
        enterState(newState, -1, null);
    }

    /**
     * Runs the setup for the new state first and only then records it, so code in the setup still
     * sees the old state. In state 4 the data, when present, is an Integer passed to prepareLevel
     * and null becomes 0. For example, showResultDialog sends savedLevel with Integer(savedMoves).
     * States without a case here, such as 5, change state without any setup.
     */
    private void enterState(int newState, int newArg, Object newData) {
        switch (newState) {
            case 1:
                paused = false;
                animating = false;
                dialogShown = false;
                SpriteBank.setDefaultDuration(55);
                super.startTimer(50, 50, 400);
                world.setup();
                break;

            case 2:
                setTitle(null);
                setSubtitle(super.getStringTable(99).get(0));
                super.playSound(48);
                super.setFlag(8, false);
                super.setFlag(9, false);
                super.setFlag(10, false);
                super.setFlag(11, false);
                break;

            case 3:
                super.showScene(100);
                menus.handleAction(newArg, newData);
                break;

            case 4:
                stopMusic();
                releaseBuffer();
                setTitle(null);
                setSubtitle(super.getStringTable(100).get(25));
                super.setMode(10);
                world.clearBoard();
                world.prepareLevel(newArg, newData == null ? 0 : ((Integer) newData).intValue());
                break;

            case 6:
                super.playSound(12);
                world.clearBoard();
                stopMusic();
                releaseBuffer();
                super.setMode(6);
                super.setFlag(10, false);
                setTitle(null);
                setSubtitle(null);
                break;
        }

        previousState = state;
        state = newState;
        stateData = newData;
        stateArg = newArg;
    }

    /**
     * Writes the saveData blob, the extra blob, savedLevel, savedMoves, 18 slot score and best
     * pairs, 15 groups of level score, best, done and perfect, then pendingCode and pendingArg.
     * loadProgress must read them in exactly this order. With both blobs null the record is
     * 4+4+4+4+144+150+8 = 318 bytes. Any failure is ignored and nothing is stored.
     */
    public final void saveProgress(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            if (saveData == null) {
                out.writeInt(0);
            } else {
                out.writeInt(saveData.length);
                out.write(saveData);
            }

            if (extraSaveData == null) {
                out.writeInt(0);
            } else {
                out.writeInt(extraSaveData.length);
                out.write(extraSaveData);
            }

            out.writeInt(savedLevel);
            out.writeInt(savedMoves);

            for (int i = 0; i < slotScores.length; i++) {
                out.writeInt(slotScores[i]);
                out.writeInt(slotBestScores[i]);
            }

            for (int i = 0; i < 15; i++) {
                out.writeInt(levelScores[i]);
                out.writeInt(levelBestScores[i]);
                out.writeBoolean(levelDone[i]);
                out.writeBoolean(levelPerfect[i]);
            }

            out.writeInt(pendingCode);
            out.writeInt(pendingArg);

            out.close();
            storeBytes(name, bytes.toByteArray());
        } catch (Exception e) {
            // ignore save failure
        }
    }

    public final byte[] loadBytes(String name) {
        return super.loadBytes(name);
    }

    public final boolean storeBytes(String name, byte[] bytes) {
        return super.storeBytes(name, bytes);
    }

    /**
     * A missing record triggers a full reset. Fields are read in saveProgress order. A zero
     * saveData length calls resetProgress(true), but reading continues and the later fields
     * overwrite the reset values. An exception stops reading partway, leaving the fields read so
     * far in place.
     */
    public final void loadProgress(String name) {
        try {
            byte[] saved = loadBytes(name);
            if (saved == null) {
                resetProgress(true);
                return;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(saved);
            DataInputStream in = new DataInputStream(bais);

            int saveLength = in.readInt();
            if (saveLength == 0) {
                resetProgress(true);
            } else {
                saveData = new byte[saveLength];
                in.read(saveData);
            }

            int extraLength = in.readInt();
            if (extraLength == 0) {
                extraSaveData = null;
            } else {
                extraSaveData = new byte[extraLength];
                in.read(extraSaveData);
            }

            savedLevel = in.readInt();
            savedMoves = in.readInt();

            for (int i = 0; i < slotScores.length; i++) {
                slotScores[i] = in.readInt();
                slotBestScores[i] = in.readInt();
            }

            for (int i = 0; i < 15; i++) {
                levelScores[i] = in.readInt();
                levelBestScores[i] = in.readInt();
                levelDone[i] = in.readBoolean();
                levelPerfect[i] = in.readBoolean();
            }

            pendingCode = in.readInt();
            pendingArg = in.readInt();

            in.close();
        } catch (Exception e) {
            // ignore broken or missing save data
        }
    }

    /**
     * Both modes clear the current run: snapshot, slot scores, level scores, done flags and the
     * pending level. Only full also clears best scores and perfect flags, which is why a partial
     * reset keeps the unlocks that depend on levelPerfect.
     */
    public final void resetProgress(boolean full) {
        saveData = null;
        extraSaveData = null;
        savedLevel = -1;
        savedMoves = -1;

        for (int i = 0; i < slotScores.length; i++) {
            slotScores[i] = 0;
        }

        for (int i = 0; i < 15; i++) {
            levelScores[i] = 0;
            levelDone[i] = false;
        }

        if (full) {
            for (int i = 0; i < slotBestScores.length; i++) {
                slotBestScores[i] = 0;
            }
            for (int i = 0; i < 15; i++) {
                levelBestScores[i] = 0;
                levelPerfect[i] = false;
            }
        }

        pendingCode = -1;
        pendingArg = -1;
    }

    /**
     * Drops the level snapshot and writes the rest of the progress to the current slot's record.
     */
    public final void clearAndSave() {
        saveData = null;
        System.gc();
        saveProgress(menus.getCurrentSlotName());
    }

    /**
     * Codes other than 18 and 19 are ignored, so the -1 "none" marker can only be replaced by one
     * of those two.
     */
    public final void setPending(int code, int arg) {
        if (code == 18 || code == 19) {
            pendingCode = code;
            pendingArg = arg;
        }
    }

    /**
     * The mode is handed to world.writeState; mode 2 also records one extra move. Progress is
     * saved even when the snapshot fails, in which case saveData keeps its previous value.
     */
    public final void saveLevelState(int mode) {
        try {
            savedLevel = world.levelIndex;
            savedMoves = world.moves;
            if (mode == 2) {
                savedMoves++;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1500);
            DataOutputStream out = new DataOutputStream(bytes);
            world.writeState(out, mode);
            saveData = bytes.toByteArray();
            bytes.close();
        } catch (Exception e) {
            // ignore temp save failure
        }

        saveProgress(menus.getCurrentSlotName());
    }

    /**
     * Records the level and the next move count without taking a snapshot or saving.
     */
    public final void captureLevelState() {
        savedLevel = world.levelIndex;
        savedMoves = world.moves + 1;
    }

    /**
     * Replays saveData into the world; an empty or missing snapshot leaves the world unchanged.
     */
    public final void restoreLevel() {
        if (saveData == null || saveData.length <= 0) {
            return;
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
            world.readState(in);
            in.close();
        } catch (Exception e) {
            // ignore broken temp save
        }
    }

    public final boolean hasSaveData() {
        return saveData != null && saveData.length > 0;
    }

    /**
     * True only when between 1 and 14 of the 15 levels are done.
     */
    public final boolean hasSomeLevels() {
        int done = countDone();
        return done >= 1 && done < 15;
    }

    /**
     * Command 109 is handled in handleCommand, which reloads the saved level through state 4 and
     * then restores the snapshot.
     */
    private void showResultDialog() {
        super.sendCommand(109, savedLevel, new Integer(savedMoves));
    }

    /**
     * Levels 18 to 20 are not scored. Other levels use their index into slotScores, so it must be
     * below 18. Levels below 15 also keep the bonus score and its best, and only a result of kind
     * 1 marks them done and perfect.
     */
    public final void recordScore() {
        int level = world.levelIndex;

        if (level == 18 || level == 19 || level == 20) {
            return;
        }

        int score = world.computeScore();
        slotScores[level] = score;
        slotBestScores[level] = Math.max(score, slotBestScores[level]);

        if (level < 15) {
            if (world.resultKind == 1) {
                levelDone[level] = true;
                levelPerfect[level] = true;
            }

            int bonus = GameWorld.bonusScore();
            levelScores[level] = bonus;
            levelBestScores[level] = Math.max(bonus, levelBestScores[level]);
        }
    }

    public final boolean isLevelDone(int index) {
        return levelDone[index];
    }

    public final boolean isLevelPerfect(int index) {
        return levelPerfect[index];
    }

    /**
     * Index 0 is always open; index 1 needs level 4 perfect and index 2 needs level 10 perfect.
     */
    public final boolean isUnlockedAt(int index) {
        switch (index) {
            case 0:
                return true;
            case 1:
                return levelPerfect[4];
            case 2:
                return levelPerfect[10];
            default:
                return false;
        }
    }

    /**
     * Both ends are inclusive, so (0, 4) checks five levels.
     */
    public final int countDoneInRange(int from, int to) {
        int count = 0;
        for (int i = from; i <= to; i++) {
            if (isLevelDone(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts perfect levels and maps the count to the highest accessible level: 6 perfect levels
     * allow levels up to 9, 12 allow up to 13, 14 or more allow all, and none allow nothing.
     */
    public final boolean canAccessLevel(int level) {
        int perfect = 0;
        for (int i = 0; i < 15; i++) {
            if (levelPerfect[i]) {
                perfect++;
            }
        }

        if (perfect >= 14) {
            return true;
        }

        if (perfect >= 11) {
            return level <= 13;
        }
        if (perfect >= 10) {
            return level <= 10;
        }
        if (perfect >= 5) {
            return level <= 9;
        }
        if (perfect >= 4) {
            return level <= 4;
        }
        if (perfect >= 1) {
            return level <= 3;
        }
        return false;
    }

    /**
     * Labels start at entry 4 of string table 100, so index 0 reads entry 4.
     */
    public final String getLabel(int index) {
        return super.getStringTable(100).get(4 + index);
    }

    public final int countDone() {
        int count = 0;
        for (int i = 0; i <= 14; i++) {
            if (isLevelDone(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums the best scores of slots 0 to 14 with the current, not best, scores of slots 15 to 17.
     */
    private int totalScore() {
        int total = 0;
        for (int i = 0; i < 15; i++) {
            total += getSlotBest(i);
        }
        for (int i = 0; i < 3; i++) {
            total += getBonusScore(i);
        }
        return total;
    }

    public final int getBonusScore(int index) {
        return slotScores[15 + index];
    }

    public final int getSlotBest(int index) {
        return slotBestScores[index];
    }

    public final int getLevelBest(int index) {
        return levelBestScores[index];
    }

    /**
     * Static so other classes can check whether play input should go to the menus.
     */
    public static boolean isBusy() {
        return paused || animating || dialogShown;
    }

    /**
     * Immediate commands go straight to the base queue; others wait in queuedCodes until
     * updateScreen drains them in state 4.
     */
    public final void queueOrSend(int command, int arg, boolean immediate) {
        if (immediate) {
            super.queueCommand(command, arg);
            return;
        }

        queuedCodes[queueSize] = command;
        queuedArgs[queueSize] = arg;
        queueSize++;
    }

    /**
     * Unless flag 0 is set, sprite banks 0 to 6 are unloaded before the base class finishes.
     */
    public final void finishGame() {
        if (!super.isSet(0)) {
            SpriteBank.unload(0);
            SpriteBank.unload(1);
            SpriteBank.unload(2);
            SpriteBank.unload(3);
            SpriteBank.unload(4);
            SpriteBank.unload(5);
            SpriteBank.unload(6);
        }
        super.finishGame();
    }

    /**
     * Handlers that consume the stream themselves clear fallback and return null. Otherwise a null
     * result is passed to the base loader. Image id 95 receives 2 minus world.stars as its last
     * argument. Any exception yields null.
     */
    public final Object createObject(InputStream src, int id, int length, int category) {
        Object result = null;
        boolean fallback = true;

        try {
            switch (category) {
                case 1:
                    if (id == 18 || id == 15 || id == 11) {
                        GameWorld.loadSetup(src);
                        fallback = false;
                    } else if (id >= 20 && id <= 56) {
                        world.loadLevel(src);
                        fallback = false;
                    }
                    break;

                case 2:
                    if (id == 131) {
                        result = new ImageStrip(src, length, 0, super.getBytes(130), false);
                    } else if (id == 17 || id == 14 || id == 10) {
                        GameView.loadTileSet(src, length);
                        fallback = false;
                    } else if (id == 95) {
                        result = new ImageStrip(src, length, super.getBytes(8), 2 - world.stars);
                    }
                    break;

                case 3:
                    if (id == 126) {
                        result = new BitmapFont(src, super.getBytes(125));
                    }
                    break;

                case 7:
                    result = sound.loadPlayer(src, length);
                    break;

                case 8:
                    SpriteBank.load(src, length, id, 0);
                    fallback = false;
                    break;
            }

            if (result == null && fallback) {
                result = super.createObject(src, id, length, category);
            }
        } catch (Exception e) {
            // ignore broken resource
        }

        return result;
    }

    public static Graphics getGraphics() {
        return bufferGraphics;
    }

    public static Image getBuffer() {
        return buffer;
    }

    /**
     * Built once and reused until releaseBuffer; the clip covers the whole image and it starts
     * filled with colour 0, black.
     */
    private static void ensureBuffer() {
        if (buffer == null) {
            buffer = GameView.createBuffer();
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setClip(0, 0, getBuffer().getWidth(), getBuffer().getHeight());
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, getBuffer().getWidth(), getBuffer().getHeight());
        }
    }

    /**
     * Dropping both references and asking for collection frees the image memory while levels load
     * or the game exits.
     */
    private static void releaseBuffer() {
        buffer = null;
        bufferGraphics = null;
        System.gc();
    }

    /**
     * Arithmetic shift keeps the sign: 0x1234 gives 0x12, and the low byte of 0x1234 is 0x34.
     */
    public static int getHighByte(int value) {
        return value >> 8;
    }

    public static int getLowByte(int value) {
        return value & 0xff;
    }

    /**
     * -256 is the mask 0xFFFFFF00, so 0x1234 becomes 0x1200.
     */
    public static int clearLowByte(int value) {
        return value & -256;
    }

    public static int shiftToHigh(int value) {
        return value << 8;
    }

    /**
     * Rounds the quotient up for positive operands: 7 and 2 give 4, while 6 and 2 give 3.
     */
    public static int ceilDiv(int a, int b) {
        int q = a / b;
        if (a % b != 0) {
            q++;
        }
        return q;
    }

    /**
     * Both bounds are inclusive: min 3 and max 5 take the remainder modulo 3 and return 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    public static int signum(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Angles use 256 steps per turn, 64 per quarter, increasing from +x toward +y. Each octant
     * divides the smaller leg by the larger, scaled by 256, to get a 0..256 table index, and adds
     * 32 minus the table value where the ratio is mirrored. For x=10, y=0 the index is 0; for x=0,
     * y=5 the result is 64 minus atanTable[0]. The origin returns 0.
     */
    public static int atan2Fixed(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }

        if (y >= 0) {
            if (x >= 0) {
                if (x >= y) {
                    return atanTable[(y << 8) / x];
                }
                return 32 + (32 - atanTable[(x << 8) / y]);
            }

            if (-x < y) {
                return 64 + atanTable[(-x << 8) / y];
            }
            return 96 + (32 - atanTable[(y << 8) / -x]);
        }

        if (x < 0) {
            if (-x >= -y) {
                return 128 + atanTable[(-y << 8) / -x];
            }
            return 160 + (32 - atanTable[(-x << 8) / -y]);
        }

        if (x < -y) {
            return 192 + atanTable[(x << 8) / -y];
        }
        return 224 + (32 - atanTable[(-y << 8) / x]) & 0xff;
    }

    /**
     * Takes angles 0 to 255 in the same 256-step scale and only reads table entries 0 to 64. For
     * angles up to 64, sinFixed(a) equals cosFixed(64 - a), and the other quadrants are mirrored
     * and negated. For example, 200 is above 192, so it reads sinTable[8].
     */
    public static int sinFixed(int angle) {
        if (angle < 128) {
            if (angle <= 64) {
                return sinTable[64 - angle];
            }
            return -sinTable[angle - 64];
        }

        if (angle <= 192) {
            return -sinTable[192 - angle];
        }
        return sinTable[angle - 192];
    }

    /**
     * Same quadrant folding as sinFixed: 100 lies between 64 and 128 and reads sinTable[28], while
     * 150 lies between 128 and 192 and returns -sinTable[22].
     */
    public static int cosFixed(int angle) {
        if (angle < 128) {
            if (angle <= 64) {
                return sinTable[angle];
            }
            return sinTable[128 - angle];
        }

        if (angle <= 192) {
            return -sinTable[angle - 128];
        }
        return -sinTable[256 - angle];
    }

    // custom boot screen painted during state 2/4/6
    private void paintHud(Graphics g) {
        // Draws nothing but black until font 96, strips 97 and 98, and string table 99 have all
        // loaded.
        g.setColor(0);
        g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);

        BitmapFont font = super.getFont(96);
        ImageStrip strip = super.getStrip(97);
        ImageStrip icon = super.getStrip(98);
        StringTable strings = super.getStringTable(99);

        if (font != null && strip != null && strings != null && icon != null) {
            // Places the bar 10 pixels above the icon, which sits in the bottom-right corner.
            int barY = GameBase.screenHeight - 10 - strip.height - icon.height;
            int totalWidth = GameBase.screenWidth - 20;
            int segmentHeight = strip.height;

            // Source columns 0, 3, 6 and 9 of the strip, each 3 pixels wide, supply the left end,
            // the filled middle, the unfilled middle and the right end.
            strip.drawRegion(g, 10, barY, 0, 0, 3, segmentHeight);
            // Inner width excludes both ends and is rounded down to a multiple of 3. On a
            // 240-pixel screen the inner width is 214, and 50 percent gives 107, drawn as 105.
            int fill = (totalWidth - 6) * progress / 100;
            int fillRem = fill - fill % 3;
            if (fillRem < 0) {
                fillRem = 0;
            }

            strip.drawSizedRegion(g, 10 + 3, barY, fillRem, segmentHeight, 3, 0, 3, segmentHeight);
            strip.drawSizedRegion(g, 10 + 3 + fillRem, barY, totalWidth - 6 - fillRem, segmentHeight, 3 * 2, 0, 3, segmentHeight);
            strip.drawRegion(g, 10 + totalWidth - 3, barY, 9, 0, 3, segmentHeight);

            font.drawAligned(g, strings.get(1), 10, barY, 4 | 32);

            // The corner icon is left out while the exit-loading state 6 is shown.
            if (state != 6) {
                icon.draw(g, GameBase.screenWidth - icon.width - 1, GameBase.screenHeight - icon.height - 1);
            }
        }
    }

    /**
     * Tables must be read in exactly the resource's order, because each read consumes its own
     * length prefix; the first table is skipped. If an exception occurs, tables read before it
     * keep their values and the rest stay null.
     */
    private void loadTables() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/666"));

            // the first table in the resource is read and discarded
            readIntArray(in);
            levelLayouts = readIntArrays(in);
            cellTypes = readIntArray(in);
            rowOffsets = readIntArray(in);
            colOffsets = readIntArray(in);
            spawnTables = readIntArrays(in);
            pathTables = readIntArrays(in);
            wallTables = readIntArrays(in);
            doorTables = readIntArrays(in);
            gridX = readIntArray(in);
            gridY = readIntArray(in);
            spriteX = readIntArray(in);
            spriteY = readIntArray(in);
            spriteFrames = readIntArray(in);
            keyList = readIntArray(in);
            frameDelays = readIntArray(in);
            frameCounts = readIntArray(in);
            soundIds = readIntArray(in);
            soundLengths = readIntArray(in);
            colorTable = readIntArray(in);
            paletteR = readIntArray(in);
            paletteG = readIntArray(in);
            paletteB = readIntArray(in);
            alphaTable = readIntArray(in);
            waveTable = readIntArray(in);
            waveDeltas = readIntArray(in);
            pitchTable = readIntArray(in);
            volumeTable = readIntArray(in);
            envelopeTable = readIntArray(in);
            noteTable = readIntArray(in);
            durationTable = readIntArray(in);
            tempoTable = readIntArray(in);
            rhythmTable = readIntArray(in);
            patternTable = readIntArray(in);
            trackTable = readIntArray(in);
            effectTable = readIntArray(in);
            mixTable = readIntArray(in);
            cardLayouts = readIntArrays(in);
            cardLinks = readIntArrays(in);
            scoreTable = readIntArray(in);
            sinTable = readIntArray(in);
            atanTable = readIntArray(in);
            musicIds = readIntArray(in);
            musicPriorities = readIntArray(in);
            bonusTable = readIntArray(in);
            in.close();
        } catch (Exception e) {
            // ignore broken or missing tables
        }
    }

    /**
     * Reads a length, then fills from the last index down, so the stream 3, a, b, c yields [c, b,
     * a].
     */
    private static int[] readIntArray(DataInputStream in) throws Exception {
        int[] tableValues = new int[in.readInt()];
        int i = tableValues.length;

        while (i-- > 0) {
            tableValues[i] = in.readInt();
        }
        return tableValues;
    }

    /**
     * Reads a row count, then fills rows from the last to the first, each with its own length
     * prefix and values filled in reverse like readIntArray.
     */
    private static int[][] readIntArrays(DataInputStream in) throws Exception {
        int[][] rows = new int[in.readInt()][];
        int i = rows.length;

        while (i-- > 0) {
            rows[i] = new int[in.readInt()];
            int j = rows[i].length;
            while (j-- > 0) {
                rows[i][j] = in.readInt();
            }
        }
        return rows;
    }
}
