/*
 * Runs a MIDP game's profile and online-leaderboard menus. It keeps up to two player profiles
 * (name, password and best known score) in one stored record and swaps each profile's game
 * progress in and out. It drives login, registration, top-list and score-upload requests through a
 * GamaramaClient. Public entry points call beginAction and then either open a screen or finish at
 * once; after that the host MenuScreen calls dispatchCommand to build screens, go back or deliver
 * screen events. Replies that arrive while the wait panel is current are read in
 * handleServerResponse according to screenState, the request last issued. Screens opened with
 * pushScreen sit on a ten-entry stack that popScreen unwinds, and the action ends through
 * resumeAction once no screen of this controller is left.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SaveMenuController
{
    /**
     * dispatchCommand treats these two commands specially: 30 builds the screen whose id is the
     * argument, and 32 goes back from it. Every other command is passed on as a screen event.
     */
    private static final int EVENT_ENTER = 30;
    private static final int EVENT_LEFT_SOFT_KEY = 32;

    /**
     * Values for screenState, naming the request that a wait-panel reply belongs to. All of them
     * are below 100, so they never collide with the screen ids that follow.
     */
    private static final int SCREEN_SEND_LOGIN = 2;
    private static final int SCREEN_TOP = 4;
    private static final int SCREEN_SEND_SCORE = 5;
    private static final int SCREEN_ASK_UPLOAD = 6;
    private static final int SCREEN_TOP_LOCAL = 8;
    /**
     * Screen ids passed to host.setCurrent. All are above 100, which popScreen relies on to tell
     * this controller's screens apart from any other id on the stack.
     */
    private static final int SCREEN_SELECT_SAVE = 101;
    private static final int SCREEN_NEW_SAVE = 102;
    private static final int SCREEN_WAIT_PANEL = 103;
    private static final int SCREEN_MSG_PANEL = 104;
    private static final int SCREEN_SCORES = 105;
    private static final int SCREEN_OPTIONS = 106;
    private static final int SCREEN_ASK_LINE = 107;
    private static final int SCREEN_RENAME = 108;
    private static final int SCREEN_REPLACE = 109;

    /**
     * pendingAction values that resumeAction and goBack treat specially. onAbout uses 7, which
     * takes resumeAction's default branch.
     */
    private static final int L_SAVE_GAME = 0;
    private static final int L_LOAD_GAME = 1;
    private static final int L_SEND_SCORE = 6;

    private GamaramaClient leaderboard;
    private MenuScreen host;
    private int screenWidth;
    private int screenHeight;
    private int pendingAction = -1;
    private int screenState = -1;
    private int leaderboardId;
    private boolean isRegistering;
    /**
     * Score handed to onGameScore, kept so that the upload check and its retry can reuse it.
     */
    private int newScore = 0;
    /**
     * String id shown on the wait panel. showWaitPanel sets it before the panel is built.
     */
    private int pendingCode = 0;
    private String pendingText = "";
    /**
     * Where OK on the message panel leads: -1 pops the stack, -2 ends the action, and any other
     * value is a screen id to switch to.
     */
    private int returnState = 0;
    /**
     * When set, the message panel uses header 37 and shows a spinner with its mark.
     */
    private boolean hasExtra = false;
    /**
     * Layout spec ids for text fields in their filled, focused and empty looks, registered once in
     * the constructor.
     */
    private int filledSpec;
    private int focusedSpec;
    private int emptySpec;
    /**
     * Profile table. All three arrays have room for two entries, and addSave and removeSave keep
     * them in step. The value is the password given to addSave and later sent with the name.
     */
    private String[] saveNames = new String[2];
    private String[] saveValues = new String[2];
    private int[] saveScores = new int[2];
    private int saveCount;
    public int selectedSave;
    /**
     * Equals saveCount - 1 after every addSave or removeSave. The profile at this index is the
     * guest, as isGuest defines it.
     */
    private int lastSaveIndex;
    /**
     * Progress keys: index 0 for a non-guest profile, index 1 for the guest.
     */
    private String[] slotKeys = { "mib_sav1", "mib_sav2" };
    /**
     * True only when loadSaves found no profile record; onStart then shows the profile list.
     */
    private boolean isFirstRun;
    /**
     * Set after the first successful registration or login. promptNewSave shows its intro message
     * only while the matching flag is still false. Both flags are stored with the record.
     */
    private boolean hasRegistered;
    private boolean hasLoggedIn;
    /**
     * Screen id and focus at the moment beginAction ran. resumeAction restores them for every
     * action except saving and score sending.
     */
    public int savedState;
    public int savedParam;
    private String userName = "";
    private String password = "";
    /**
     * Text built on a successful login or registration. It is shown only after the profile's own
     * score has been fetched.
     */
    private String resultMessage = "";
    /**
     * Back stack of screen ids and focus indexes, ten deep. pushScreen fills it, and resetStack
     * clears it at the start of each action.
     */
    private int[] stackStates = new int[10];
    private int[] stackParams = new int[10];
    private int stackDepth = 0;

    /**
     * Reads the service URL, game id and leaderboard id from the application properties.
     * Integer.parseInt throws NumberFormatException if a numeric property is missing or malformed.
     * The controller registers itself as the client's listener and then loads the profiles;
     * loadSaves already goes through host.screen, so that must be set before construction.
     */
    public SaveMenuController(MenuScreen ui)
    {
        host = ui;
        screenWidth = GameBase.screenWidth;
        screenHeight = GameBase.screenHeight;
        String url = MIB.getInstance().getAppProperty("Gamarama-URL");
        int gameId = Integer.parseInt(MIB.getInstance().getAppProperty("Gamarama-GameID"));
        leaderboardId = Integer.parseInt(MIB.getInstance().getAppProperty("Gamarama-Leaderboard"));
        leaderboard = new GamaramaClient(url, 3, gameId);
        leaderboard.listener = this;
        // Three looks for the text fields made by createTextItem. They differ only in the second
        // and fourth arguments.
        filledSpec = host.addLayoutSpec(131, 2, 126, 0, 3, 3, 3);
        focusedSpec = host.addLayoutSpec(131, 1, 126, 1, 3, 3, 3);
        emptySpec = host.addLayoutSpec(131, 0, 126, 1, 3, 3, 3);
        loadSaves();
    }

    /**
     * Reads the profile record: three bytes (count, selected index, guest index), then name,
     * password and score for each profile, then the registered and logged-in flags. Without a
     * record it creates a single guest profile named by text 31, and addSave also writes the
     * record. An exception while reading is swallowed, so fields read before it keep their new
     * values.
     */
    private void loadSaves()
    {
        byte[] data;
        if ((data = getDisplay().loadBytes("mib_gm")) == null)
            {
                hasLoggedIn = false;
                hasRegistered = false;
                isFirstRun = true;
                saveCount = 0;
                addSave(getText(31), "");
            } else
        {
            isFirstRun = false;
            try
            {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                saveCount = dataIn.readByte();
                selectedSave = dataIn.readByte();
                lastSaveIndex = dataIn.readByte();
                for (int i = 0; i < saveCount; i++)
                {
                    saveNames[i] = dataIn.readUTF();
                    saveValues[i] = dataIn.readUTF();
                    saveScores[i] = dataIn.readInt();
                }

                hasRegistered = dataIn.readBoolean();
                hasLoggedIn = dataIn.readBoolean();
                dataIn.close();
            }
            catch (Exception e) { }
        }
        // Runs after both branches, so the selected profile's progress is loaded even after a
        // failed read.
        getDisplay().loadProgress(getSlotKey(selectedSave));
    }

    /**
     * Writes the same layout that loadSaves reads. writeByte keeps only the low eight bits, which
     * is enough for the counts and indexes of a two-entry table. Any exception is swallowed
     * without a retry.
     */
    private void storeSaves()
    {
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeByte(saveCount);
            dataOut.writeByte(selectedSave);
            dataOut.writeByte(lastSaveIndex);
            for (int i = 0; i < saveCount; i++)
            {
                dataOut.writeUTF(saveNames[i]);
                dataOut.writeUTF(saveValues[i]);
                dataOut.writeInt(saveScores[i]);
            }

            dataOut.writeBoolean(hasRegistered);
            dataOut.writeBoolean(hasLoggedIn);
            getDisplay().storeBytes("mib_gm", byteOut.toByteArray());
            dataOut.close();
            return;
        }
        catch (Exception e) { return; }
    }

    /**
     * Deletes one profile by shifting the later ones down. If the deleted profile was selected,
     * the guest's progress is loaded first, while lastSaveIndex still points at the guest.
     * Afterwards the guest, now at the new last index, is selected. Example: [A, guest] with
     * removeSave(0) leaves [guest], with lastSaveIndex 0 and selectedSave 0.
     */
    private void removeSave(int index)
    {
        if (selectedSave == index)
            getDisplay().loadProgress(getSlotKey(lastSaveIndex));
        for (int j = index; j < saveCount - 1; j++)
        {
            saveNames[j] = saveNames[j + 1];
            saveValues[j] = saveValues[j + 1];
            saveScores[j] = saveScores[j + 1];
        }

        saveCount--;
        lastSaveIndex = saveCount - 1;
        selectedSave = lastSaveIndex;
        storeSaves();
    }

    /**
     * Inserts a profile at index 0 with unknown score -1 and pushes the others up, so the guest
     * stays last. The progress calls store the current game under index 0's key, reset progress,
     * store the reset state under the guest key, and reload index 0's key. With two profiles the
     * new one therefore keeps the game in progress and the guest starts over. For the very first
     * profile both keys are the guest key, so the guest ends up with reset progress.
     */
    private void addSave(String name, String value)
    {
        for (int i = saveCount; i > 0; i--)
        {
            saveNames[i] = saveNames[i - 1];
            saveValues[i] = saveValues[i - 1];
            saveScores[i] = saveScores[i - 1];
        }

        saveNames[0] = name;
        saveValues[0] = value;
        saveScores[0] = -1;
        saveCount++;
        lastSaveIndex = saveCount - 1;
        selectedSave = 0;
        getDisplay().saveProgress(getSlotKey(selectedSave));
        getDisplay().resetProgress(true);
        getDisplay().saveProgress(getSlotKey(lastSaveIndex));
        getDisplay().loadProgress(getSlotKey(selectedSave));
        storeSaves();
    }

    /**
     * Maps a profile index to its progress key. Only whether the index is the guest matters.
     */
    public final String getSlotKey(int i)
    {
        return slotKeys[isGuest(i) ? 1 : 0];
    }

    private String getSaveName(int i)
    {
        return saveNames[i];
    }

    private String getSaveValue(int i)
    {
        return saveValues[i];
    }

    private int getSaveScore(int i)
    {
        return saveScores[i];
    }

    private void setSaveScore(int i, int score)
    {
        saveScores[i] = score;
    }

    /**
     * The guest is defined by position, not by name: it is whichever entry sits at lastSaveIndex.
     */
    private boolean isGuest(int i)
    {
        if (i == lastSaveIndex)
            return true;
        return false;
    }

    /**
     * Does nothing if the slot is already selected. Otherwise it stores the outgoing profile's
     * progress before loading the new one, then stores the new selection.
     */
    private void selectSave(int slot)
    {
        if (selectedSave != slot)
        {
            getDisplay().saveProgress(getSlotKey(selectedSave));
            getDisplay().loadProgress(getSlotKey(slot));
            selectedSave = slot;
            storeSaves();
        }
    }

    /**
     * Starts a menu action. It records where the host was so resumeAction can return there, clears
     * the back stack and switches the host into mode 1. Each public entry point calls it before
     * opening its first screen.
     */
    private void beginAction(int action)
    {
        savedState = host.currentId;
        savedParam = host.focusIndex;
        pendingAction = action;
        resetStack();
        host.enterMode(1, -1);
    }

    /**
     * Ends the current action by putting the host back in mode 0 with the action number.
     */
    private void resumeAction()
    {
        host.enterMode(0, pendingAction);
        // sending a score keeps the current screen; other actions restore the screen they started from
        switch (pendingAction)
        {
        // Clearing isFirstRun makes later onStart calls skip the profile list for the rest of this
        // run.
        case L_SAVE_GAME:
            isFirstRun = false;
            break;

        case L_SEND_SCORE:
            break;

        default:
            host.setCurrent(savedState);
            host.setFocus(savedParam);
            break;
        }
    }

    /**
     * On the first run the player picks or creates a profile before the save action finishes;
     * otherwise it finishes at once.
     */
    public final void onStart()
    {
        beginAction(0);
        if (isFirstRun)
            switchScreen(SCREEN_SELECT_SAVE);
        else
            resumeAction();
    }

    /**
     * Always shows the profile list; picking an entry there switches profiles and ends the action.
     */
    public final void onLoad()
    {
        beginAction(1);
        switchScreen(SCREEN_SELECT_SAVE);
    }

    /**
     * Action 7 opens the online options: the top list and score sending.
     */
    public final void onAbout()
    {
        beginAction(7);
        switchScreen(SCREEN_OPTIONS);
    }

    /**
     * A guest's score is never uploaded. When the guest is the only profile, the player is offered
     * registration; when another profile exists, the action simply ends. A named profile goes to
     * checkScoreRank, which compares the score with its stored best.
     */
    public final void onGameScore(int score)
    {
        newScore = score;
        beginAction(L_SEND_SCORE);
        if (isGuest(selectedSave))
        {
            if (saveCount == 1)
                switchScreen(SCREEN_REPLACE);
            else
                resumeAction();
        } else
        {
            checkScoreRank(false);
        }
    }

    /**
     * Opens the name and password form with empty fields. Until the first successful registration
     * (or login), intro text 55 (or 56) comes first, and its OK switches to the form in place of
     * the message.
     */
    private void promptNewSave()
    {
        int textId = -1;
        if (!hasRegistered && isRegistering)
            textId = 55;
        else
        if (!hasLoggedIn && !isRegistering)
            textId = 56;
        if (textId != -1)
        {
            userName = "";
            password = "";
            showMessage(getText(textId), SCREEN_NEW_SAVE, false);
        } else
        {
            userName = "";
            password = "";
            pushScreen(SCREEN_NEW_SAVE);
        }
    }

    /**
     * If the retry or wait screen is already current, the wait panel replaces it instead of being
     * pushed. Repeated requests and retries therefore do not grow the back stack.
     */
    private void showWaitPanel(int code)
    {
        pendingCode = code;
        if (host.currentId == SCREEN_ASK_LINE || host.currentId == SCREEN_WAIT_PANEL)
            switchScreen(SCREEN_WAIT_PANEL);
        else
            pushScreen(SCREEN_WAIT_PANEL);
    }

    /**
     * Keeps the entered name and password so the retry screen can resend them, and marks the reply
     * as a login reply. Registration passes 0 as the long middle argument.
     */
    private void submitCredentials(String name, String pass)
    {
        userName = name;
        password = pass;
        screenState = SCREEN_SEND_LOGIN;
        if (isRegistering)
        {
            showWaitPanel(41);
            leaderboard.sendRegistration(name, 0L, pass);
        } else
        {
            showWaitPanel(42);
            leaderboard.sendCredentials(name, pass);
        }
    }

    /**
     * Asks for the first ten entries of the configured leaderboard; the SCREEN_TOP branch handles
     * the reply.
     */
    private void requestTopScores()
    {
        screenState = SCREEN_TOP;
        showWaitPanel(45);
        leaderboard.fetchTopScores(leaderboardId, 0, 10);
    }

    /**
     * Starts a score upload by sending the selected profile's name and password. The
     * SCREEN_SEND_SCORE branch then fetches and shows the list.
     */
    private void submitScore()
    {
        screenState = SCREEN_SEND_SCORE;
        showWaitPanel(45);
        leaderboard.sendCredentials(getSaveName(selectedSave), getSaveValue(selectedSave));
    }

    /**
     * Fetches a single entry. The SCREEN_TOP_LOCAL reply stores its score as the selected
     * profile's best.
     */
    private void requestOwnScore()
    {
        screenState = SCREEN_TOP_LOCAL;
        showWaitPanel(46);
        leaderboard.fetchScores(leaderboardId, 1);
    }

    /**
     * Decides whether a new score is worth uploading. An unknown best (-1) is fetched first, and
     * that reply calls back here with forceSend true. A higher score sends the credentials; the
     * SCREEN_ASK_UPLOAD branch then asks for the rank, stores the score and uploads it. A score
     * that is not higher is sent only when forced. Example: with best 500, a new 620 sends
     * credentials, and a new 400 ends the action unless forced.
     */
    private void checkScoreRank(boolean forceSend)
    {
        screenState = SCREEN_ASK_UPLOAD;
        int savedScore;
        if ((savedScore = getSaveScore(selectedSave)) == -1)
            requestOwnScore();
        else
        if (savedScore < newScore)
        {
            showWaitPanel(44);
            leaderboard.sendCredentials(getSaveName(selectedSave), getSaveValue(selectedSave));
        } else
        if (forceSend)
        {
            submitScore();
        } else
        {
            resumeAction();
        }
    }

    /**
     * Shows text on the message panel and records where OK leads. A message raised from the wait
     * panel replaces that panel, so going back never returns to a finished wait screen.
     */
    private void showMessage(String text, int returnTo, boolean extra)
    {
        pendingText = text;
        returnState = returnTo;
        hasExtra = extra;
        if (host.currentId == SCREEN_WAIT_PANEL)
            switchScreen(SCREEN_MSG_PANEL);
        else
            pushScreen(SCREEN_MSG_PANEL);
    }

    public final void dispatchCommand(int command, int arg)
    {
        if (command == EVENT_ENTER)
        {
            buildScreen(arg);
            return;
        }
        if (command == EVENT_LEFT_SOFT_KEY)
        {
            goBack(arg);
            return;
        } else
        {
            handleScreenEvent(host.currentId, command, arg);
            return;
        }
    }

    /**
     * Handles going back from the screen with the given id.
     */
    private void goBack(int code)
    {
        // During the save action the profile list does not end the action; back sends command 102
        // to the display instead.
        if (pendingAction == L_SAVE_GAME && code == SCREEN_SELECT_SAVE)
        {
            getDisplay().sendCommand(102, -1, null);
            return;
        }
        // On the message panel back works like OK, except in the load action, where it falls
        // through to a plain pop.
        if (code == SCREEN_MSG_PANEL)
        {
            if (pendingAction != L_LOAD_GAME)
            {
                handleScreenEvent(code, 20, 1023);
                return;
            }
        } else
        if (code == SCREEN_SELECT_SAVE || code == SCREEN_OPTIONS || code == SCREEN_REPLACE || (pendingAction == L_SEND_SCORE && code == SCREEN_NEW_SAVE) || (pendingAction == L_SEND_SCORE && code == SCREEN_SCORES))
        {
            // Back from these screens ends the whole action instead of stepping back one screen.
            resumeAction();
            return;
        }
        // Any other screen steps back one entry; popScreen also ends the action when the stack is
        // empty.
        popScreen();
    }

    /**
     * Builds the screen with the given id from scratch when command 30 arrives. The items added
     * here carry the string or command ids that handleScreenEvent later receives as the argument
     * of event 20.
     */
    private void buildScreen(int code)
    {
        host.initScene(code);
        int buttonHeight = getDisplay().getStrip(98).height;
        // The content panel fills the screen below a 20-pixel header band and above the button
        // strip plus 5 pixels. Example: a 320-pixel screen with a 30-pixel strip gives a panel 265
        // pixels high at y 20.
        int panel = host.addContainer(host.rootIndex, screenWidth, screenHeight - 20 - buttonHeight - 5);
        host.moveTo(panel, 0, 20);
        switch (code)
        {

        case SCREEN_SELECT_SAVE:
            {
                if (pendingAction != L_SAVE_GAME)
                    host.addHeader(26);
                int list = host.addContainer(panel, screenWidth, 0);
                // Items 28 and 29 start registration and login. The profile entries below get ids
                // equal to their index, which is how handleScreenEvent tells them apart from 28
                // and 29.
                host.createCaption(list, 28, getText(28));
                host.createCaption(list, 29, getText(29));
                for (int i = 0; i < saveCount; i++)
                {
                    int item = host.createCaption(list, i, new StringBuffer().append(getText(30)).append(" ").append(getSaveName(i)).toString());
                    if (selectedSave == i)
                        host.setFocus(item);
                }

                host.distributeChildren(list, 0, 0, false);
                host.fitToChildren(list, 0, 0, 0, 0);
                host.layoutItem(list, panel);
                if (pendingAction != L_SAVE_GAME)
                {
                    // Names the current profile under the list; the save action leaves this line
                    // and the header out.
                    String text = getText(32) + getSaveName(selectedSave);
                    int title = host.addWrappedText(panel, text, 96, 0, -1);
                    host.alignItem(title, panel);
                    host.anchorX(title, panel, panel, 0, 0, 0, 128);
                }
                break;
            }

        case SCREEN_NEW_SAVE:
            {
                if (isRegistering)
                    host.addHeader(28);
                else
                    host.addHeader(29);
                int body = host.addContainer(panel, 0, 0);
                int nameRow = host.addContainer(body, 0, 0);
                int passRow = host.addContainer(body, 0, 0);
                // The name field (id 33) and the password field (id 34) are read back by id when
                // the form is submitted.
                int nameLabel = host.addWrappedText(nameRow, getText(33), 96, 0, -1);
                int nameField = createTextItem(nameRow, 33, userName);
                host.anchorY(nameLabel, nameField, nameField, 0, 0, 0, 128);
                host.distributeChildren(nameRow, 5, 10, true);
                host.fitToChildren(nameRow, 0, 0, 0, 0);
                int passLabel = host.addWrappedText(passRow, getText(34), 96, 0, -1);
                int passField = createTextItem(passRow, 34, password);
                host.setPassword(passField, true);
                host.anchorY(passLabel, passField, passField, 0, 0, 0, 128);
                host.distributeChildren(passRow, 5, 10, true);
                host.fitToChildren(passRow, 0, 0, 0, 0);
                host.distributeChildren(body, 3, 3, false);
                host.fitToChildren(body, 0, 0, 0, 0);
                host.anchorX(passRow, -1, body, 0, 0, 0, -1);
                host.anchorX(nameRow, -1, body, 0, 0, 0, -1);
                host.anchorX(body, panel, panel, 0, 0, 0, 128);
                // Buttons 35 and 25. Whether 35 can be pressed is decided by updateOkEnabled,
                // first right after the form is built.
                int check = host.addCheckList(panel, new int[]{
                    35, 25
                }, new boolean[] {
                    false, true
                }, false);
                host.alignItem(check, panel);
                host.anchorY(body, panel, check, 0, 0, 0, 128);
                updateOkEnabled();
                break;
            }

        case SCREEN_WAIT_PANEL:
            {
                host.addHeader(5);
                int body = host.addContainer(panel, 0, 0);
                // Animated spinner without a mark, with the text for pendingCode under it.
                int spinner = createSpinnerItem(body, false);
                int text = host.addWrappedText(body, getText(pendingCode), 96, 0, -1);
                host.anchorY(text, spinner, -1, 0, 3, 0, -1);
                host.anchorX(text, spinner, spinner, 0, 0, 0, 128);
                host.fitToChildren(body, 0, 0, 0, 0);
                int label = host.createRow(panel, 40, true);
                host.alignItem(label, panel);
                host.anchorY(body, panel, label, 0, 0, 0, 128);
                host.anchorX(body, panel, panel, 0, 0, 0, 128);
                // Adds one of the texts numbered from 52, picked through GameScreen.randomRange,
                // spanning the screen width and placed over row 40.
                String s = getText(52+GameScreen.randomRange(0,2));
                int item = host.addWrappedText(host.rootIndex, s, 96, 0, screenWidth);
                host.setPivot(item, 128, 128);
                host.layoutItem(item, label);
                break;
            }

        case SCREEN_MSG_PANEL:
            {
                int headerId;
                // A hasExtra message gets header 37 and a marked spinner. Otherwise the header
                // follows the register or login choice.
                if (hasExtra)
                    headerId = 37;
                else
                if (isRegistering)
                    headerId = 28;
                else
                    headerId = 29;
                host.addHeader(headerId);
                int check = host.addCheckList(panel, new int[] {
                    23
                }, new boolean[] {
                    true
                }, false);
                host.alignItem(check, panel);
                int body = host.addContainer(panel, 0, 0);
                // spinner stays 0 unless hasExtra created one, and it is used for anchoring only
                // in that case.
                int spinner = 0;
                if (hasExtra)
                    spinner = createSpinnerItem(body, true);
                int text = host.addWrappedText(body, pendingText, 96, 0, screenWidth - 10);
                host.setPivot(text, 128, 128);
                if (hasExtra)
                {
                    host.anchorY(text, spinner, -1, 0, 3, 0, -1);
                    host.anchorX(text, spinner, spinner, 0, 0, 0, 128);
                }
                host.fitToChildren(body, 0, 0, 0, 0);
                host.anchorX(body, panel, panel, 0, 0, 0, 128);
                host.anchorY(body, panel, check, 0, 0, 0, 128);
                break;
            }

        case SCREEN_SCORES:
            {
                // Header 60 after a score upload, 59 for a plain top list.
                host.addHeader(screenState == SCREEN_SEND_SCORE ? 60 : 59);
                int count = 0;
                // The client's entries are read up to the first null name, at most ten, into
                // arrays for the score item.
                for (int idx = 0; idx < 10 && leaderboard.getName(idx) != null; idx++)
                    count++;

                String[] names = new String[count];
                int[] scores = new int[count];
                for (int idx = 0; idx < count; idx++)
                {
                    names[idx] = leaderboard.getName(idx);
                    scores[idx] = leaderboard.getScore(idx);
                }

                // Rank numbers start at the client's rank offset for entry 0. After an upload the
                // slider is positioned to show the selected profile's row.
                int list = createScoreList(panel, host.getHeight(panel), names, scores, leaderboard.getRankOffset(0), screenState == SCREEN_SEND_SCORE);
                host.layoutItem(list, panel);
                break;
            }

        case SCREEN_OPTIONS:
            {
                host.addHeader(5);
                int[] ids = {
                    59, 60
                };
                int list = host.addCaptionList(panel, ids);
                // Sending a score (60) is disabled while the guest is selected.
                if (isGuest(selectedSave))
                    host.setEnabled(host.indexOfId(60), false);
                host.layoutItem(list, panel);
                break;
            }

        case SCREEN_ASK_LINE:
            {
                // Screen shown when a request fails, with text 57. Button 36 repeats the request
                // named by screenState.
                host.addHeader(37);
                int body = host.addContainer(panel, 0, 0);
                int spinner = createSpinnerItem(body, true);
                int text = host.addWrappedText(body, getText(57), 96, 0, screenWidth - 10);
                host.setPivot(text, 128, 128);
                host.anchorY(text, spinner, -1, 0, 3, 0, -1);
                host.anchorX(text, spinner, spinner, 0, 0, 0, 128);
                host.fitToChildren(body, 0, 0, 0, 0);
                int check = host.addCheckList(panel, new int[]{
                    36, 25
                }, new boolean[]{
                    false, true
                }, false);
                host.alignItem(check, panel);
                host.anchorY(body, panel, check, 0, 0, 0, 128);
                host.anchorX(body, panel, panel, 0, 0, 0, 128);
                break;
            }

        case SCREEN_RENAME:
            {
                if (isRegistering)
                    host.addHeader(28);
                else
                    host.addHeader(29);
                int text;
                // Asks with text 51 whether to replace the existing named profile. Item 1 replaces
                // it, and item 2, focused by default, keeps it.
                host.setPivot(text = host.addWrappedText(panel, getText(51), 96, 0, screenWidth - 10), 128, 128);
                int list = host.addCaptionList(panel, new int[]{
                    1, 2
                });
                host.setFocus(host.indexOfId(2));
                host.alignItem(list, panel);
                host.anchorX(text, panel, panel, 0, 0, 0, 128);
                host.anchorY(text, panel, list, 0, 0, 0, 128);
                break;
            }


        case SCREEN_REPLACE:
            {
                // Guest prompt after a score with text 58. Item 1 leads to registration, and item
                // 2 goes back, which ends the action.
                host.addHeader(28);
                int text;
                host.setPivot(text = host.addWrappedText(panel, getText(58), 96, 0, screenWidth - 10), 128, 128);
                int list = host.addCaptionList(panel, new int[] {
                    1, 2
                });
                host.alignItem(list, panel);
                host.anchorX(text, panel, panel, 0, 0, 0, 128);
                host.anchorY(text, panel, list, 0, 0, 0, 128);
                break;
            }
        }
        host.updateSoftKeys(host.rootIndex, code != SCREEN_WAIT_PANEL, true);
    }

    /**
     * Enables button 35 only when both name and password are non-empty. It runs when the form is
     * built and on event 35 from it.
     */
    private void updateOkEnabled()
    {
        int nameItem = host.indexOfId(33);
        int passItem = host.indexOfId(34);
        int hasName = host.getText(nameItem).length() > 0 ? 1 : 0;
        int hasPass = host.getText(passItem).length() > 0 ? 1 : 0;
        host.setEnabled(host.indexOfId(35), hasName != 0 && hasPass != 0);
    }

    /**
     * Routes an event by the screen it belongs to; event 20 carries the chosen item's id in arg.
     * On the wait panel every event goes to handleServerResponse.
     */
    private void handleScreenEvent(int state, int event, int arg)
    {
        switch (state)
        {

        case SCREEN_SELECT_SAVE:
            if (event == 20)
            {
                if (arg == 28 || arg == 29)
                {
                    // The register-or-login choice drives the form, the headers and the reply
                    // handling. With two profiles a named one already exists, so the player must
                    // first agree to replace it.
                    isRegistering = arg == 28;
                    if (saveCount <= 1)
                        promptNewSave();
                    else
                        pushScreen(SCREEN_RENAME);
                } else
                {
                    // Any other id is a profile index. Choosing it switches progress and ends the
                    // action.
                    selectSave(arg);
                    resumeAction();
                }
            }
            break;
        case SCREEN_NEW_SAVE:
            if (event == 20)
            {
                if (arg == 35)
                {
                    String name = host.getText(host.indexOfId(33));
                    String pass = host.getText(host.indexOfId(34));
                    // Names are compared case-insensitively with every profile, the guest
                    // included. A clash shows message 47, and its OK pops back to the form.
                    int found = 0;
                    for (int k = 0; k < saveCount; k++)
                    {
                        if (getSaveName(k).toLowerCase().equals(name.toLowerCase()))
                        {
                            showMessage(getText(47), -1, true);
                            found = 1;
                            break;
                        }
                    }

                    if (found == 0)
                        submitCredentials(name, pass);
                } else
                if (arg == 1025)
                    goBack(state);
            } else
            if (event == 35)
                updateOkEnabled();
            break;
        case SCREEN_RENAME:
            if (event == 20)
                if (arg == 1)
                {
                    // Deletes the named profile at index 0, which leaves only the guest. Then the
                    // rename prompt is popped and the new-profile flow opens.
                    removeSave(0);
                    popScreen();
                    promptNewSave();
                } else
                {
                    goBack(state);
                }
            break;
        case SCREEN_WAIT_PANEL:
            handleServerResponse(event, arg);
            break;
        case SCREEN_MSG_PANEL:
            // Argument 1023 is OK; returnState decides what follows.
            if (event == 20 && arg == 1023)
                if (returnState == -1)
                    popScreen();
                else
                if (returnState == -2)
                    resumeAction();
                else
                    switchScreen(returnState);
            break;

        case SCREEN_OPTIONS:
            if (event == 20)
                if (arg == 59)
                {
                    requestTopScores();
                } else
                if (arg == 60)
                    submitScore();
            break;

        case SCREEN_SCORES:
            // Event 31 leaves the score list the same way back does.
            if (event == 31)
                goBack(state);
            break;
        case SCREEN_ASK_LINE:
            if (event == 20)
                if (arg == 1025)
                    goBack(state);
                else
                if (arg == 36)
                    switch (screenState)
                    {
                    // Retry repeats the request recorded in screenState. The upload check restarts
                    // through onGameScore, which also begins a fresh action.
                    case SCREEN_SEND_LOGIN:
                        submitCredentials(userName, password);
                        break;
                    case SCREEN_TOP:
                        requestTopScores();
                        break;
                    case SCREEN_SEND_SCORE:
                        submitScore();
                        break;
                    case SCREEN_ASK_UPLOAD:
                        onGameScore(newScore);
                        break;
                    }
            break;
        case SCREEN_REPLACE:
            if (event == 20)
                if (arg == 1)
                {
                    // Registration is forced here. The form replaces this prompt without
                    // promptNewSave's intro message.
                    isRegistering = true;
                    userName = "";
                    password = "";
                    switchScreen(SCREEN_NEW_SAVE);
                } else
                {
                    goBack(state);
                }
            break;
        }
    }

    /**
     * Reads a reply according to screenState. The codes are the numbers that sendLeftSoftKey
     * (125), sendRightSoftKey (126) and sendBack (127) send to the display, and arg is the code
     * given to the first two. For 126, the client's getResult text selects the error message. In
     * most states 127 leads to the retry screen.
     */
    private void handleServerResponse(int code, int arg)
    {
        switch (screenState)
        {

        case SCREEN_SEND_LOGIN:
            if (code == 125)
            {
                // Arguments 3 and 1 both count as accepted credentials. Argument 3 shows formatted
                // text 50 with the name, and argument 1 shows text 49.
                if (arg == 3 || arg == 1)
                {
                    if (arg == 3)
                        resultMessage = getDisplay().getStringTable(123).getFormatted(50, new String[]{
                            userName
                        });
                    else
                        resultMessage = getText(49);
                    // The profile is added before the score fetch, and addSave selects index 0, so
                    // the fetched score lands on the new profile. resultMessage appears only after
                    // that fetch.
                    addSave(userName, password);
                    requestOwnScore();
                    if (isRegistering)
                        hasRegistered = true;
                    else
                        hasLoggedIn = true;
                    storeSaves();

                } else
                {
                    showMessage(getText(39), -1, true);
                }
            } else
            if (code == 126)
            {
                int idx = -1;
                // DuplicateLogin sends the same name and password again as a login and keeps the
                // wait panel up. A result not listed here also leaves the wait panel showing.
                if (leaderboard.getResult().equals("DuplicateLogin"))
                    leaderboard.sendCredentials(userName, password);
                else
                if (leaderboard.getResult().equals("LoginNotFound"))
                    idx = 40;
                else
                if (leaderboard.getResult().equals("InvalidPassword"))
                {
                    if (isRegistering)
                        idx = 38;
                    else
                        idx = 39;
                }
                if (idx != -1)
                    showMessage(getText(idx), -1, true);
            } else
            if (code == 127)
            {
                switchScreen(SCREEN_ASK_LINE);
            }
            break;

        case SCREEN_TOP:
            if (code != 125 && code != 126)
            {
                switchScreen(SCREEN_ASK_LINE);
            } else
            if (arg == 19)
            {
                if (leaderboard.getName(0) == null)
                    showMessage(getText(48), -1, false);
                else
                    switchScreen(SCREEN_SCORES);
            } else
            {
                switchScreen(SCREEN_ASK_LINE);
            }
            break;

        case SCREEN_SEND_SCORE:
            if (code == 125 || code == 126)
            {
                // Argument 3 follows the credentials sent by submitScore and leads to a fetch of
                // ten entries. The reply to that fetch arrives with argument 17.
                if (arg == 3)
                    leaderboard.fetchScores(leaderboardId, 10);
                else
                if (arg == 17)
                {
                    if (leaderboard.getResult().equals("Ok"))
                    {
                        if (leaderboard.getName(0) == null)
                            showMessage(getText(48), -1, false);
                        else
                            switchScreen(SCREEN_SCORES);
                    } else
                    {
                        showMessage(getText(48), -1, false);
                    }
                } else
                {
                    switchScreen(SCREEN_ASK_LINE);
                }
            } else
            if (code == 127)
            {
                switchScreen(SCREEN_ASK_LINE);
            }
            break;

        case SCREEN_ASK_UPLOAD:
            if (code == 125)
            {
                // Credentials accepted, so the rank of the new score is requested. The break
                // leaves the switch, and the rank reply comes back here with argument 12.
                if (arg == 3)
                {
                    leaderboard.fetchRank(leaderboardId, newScore);
                    break;
                }
                if (arg == 12)
                {
                    // Argument 12: the new score becomes the profile's stored best before
                    // uploading.
                    setSaveScore(selectedSave, newScore);
                    submitScore();
                } else
                {
                    switchScreen(SCREEN_ASK_LINE);
                }
            } else
            if (code == 126 || code == 127)
            {
                switchScreen(SCREEN_ASK_LINE);
            }
            break;

        case SCREEN_TOP_LOCAL:
            if (code == 125 || code == 126 || code == 127)
            {
                // Every outcome, a failure included, leaves a known best: the first entry's score,
                // or 0 if none came back. This keeps checkScoreRank from fetching again on -1.
                if (leaderboard.getName(0) == null)
                    setSaveScore(selectedSave, 0);
                else
                    setSaveScore(selectedSave, leaderboard.getScore(0));
                // A score action continues to the upload check with sending forced. Login or
                // registration shows its stored text, and OK then ends the action.
                if (pendingAction == L_SEND_SCORE)
                    checkScoreRank(true);
                else
                    showMessage(resultMessage, -2, false);
            }
            break;
        }
    }

    /**
     * These three send the codes that handleServerResponse tests: 125 or 126 with the given code,
     * and 127 with -1.
     */
    public final void sendLeftSoftKey(short code)
    {
        getDisplay().sendCommand(125, code, null);
    }

    public final void sendRightSoftKey(short code)
    {
        getDisplay().sendCommand(126, code, null);
    }

    public final void sendBack()
    {
        getDisplay().sendCommand(127, -1, null);
    }

    /**
     * Adds a text field that uses the three layout specs, sets its text colour, and fills it with
     * the given text.
     */
    private int createTextItem(int panel, int id, String text)
    {
        int item;
        host.setTextColor(
                item = host.addTextField(panel, id, 96, focusedSpec, emptySpec, filledSpec),
                3358581);
        host.setBuffer(item, text);
        return item;
    }

    // rows are 20 px high; a slider is added when not all entries fit
    private int createScoreList(int panel, int scroll, String[] names, int[] scores, int base, boolean highlight)
    {
        // scroll is the height available. With more entries than rows, the slider's maximum is
        // count - rows and it pages by rows. Example: ten entries in a 130-pixel panel give rows
        // 6, height 120 and maximum 4; if the profile is entry 7, the slider starts at 7 - 3 = 4.
        // If no name matches, found stays 0.
        int list = host.addContainer(panel, 0, 0);
        int slider = -1;
        int count = names.length;
        int rows = scroll / 20;
        int width = screenWidth - 20;
        int height = rows * 20;
        if (rows < count)
        {
            width -= 10;
            slider = host.addSlider(list, -1, 5, height, 104, 3, 12, 3, false);
            host.setMaxValue(slider, count - rows);
            host.setSliderStep(slider, rows);
            if (highlight)
            {
                int found = 0;
                for (int i = 0; i < names.length; i++)
                {
                    if (names[i].toUpperCase().equals(getSaveName(selectedSave).toUpperCase()))
                    {
                        found = i;
                        break;
                    }
                }
                host.setValue(slider, found - rows / 2);
            }
            host.moveTo(slider, width + 10, 0);
        } else
        {
            height = count * 20;
        }
        // Payload read by paintScoreList and forwardToItem: rank base, slider id or -1, names,
        // scores.
        Object[] payload = {
                new Integer(base), new Integer(slider), names, scores
        };
        host.addItem(112, list, width, height, 15, payload);
        host.fitToChildren(list, 0, 0, 0, 0);
        return list;
    }

    /**
     * Draws the visible rows from the payload. The first row comes from the slider's value, and
     * the row count is the item height divided by 20, capped at the entry count. Each row shows
     * rank, name, and the score right-aligned at the item's edge, with a line under it.
     */
    private void paintScoreList(Graphics g, int item)
    {
        int[] scores;
        String[] names;
        Object[] components;
        names = (String[])(components = (Object[])host.getPayload(item))[2];
        scores = (int[])components[3];
        int rankBase = ((Integer)components[0]).intValue();
        BitmapFont font = getDisplay().getFont(96);
        BitmapFont smallFont = getDisplay().getFont(126);
        int highlightRow = -1;
        // Only an upload by a named profile highlights a row. If several names match, the last one
        // wins.
        if (screenState == SCREEN_SEND_SCORE && !isGuest(selectedSave))
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].toUpperCase().equals(getSaveName(selectedSave).toUpperCase()))
                    highlightRow = i;
            }

        }
        int count = names.length;
        int visible = host.getHeight(item) / 20;
        int first = 0;
        if (visible > count)
            visible = count;
        int sliderId;
        if ((sliderId = ((Integer)components[1]).intValue()) != -1)
            first = host.getValue(sliderId);
        int x = host.getAbsX(item);
        int y = host.getAbsY(item);
        int width = host.getWidth(item);
        // Names start after room for a five-digit rank plus 8 pixels.
        int nameX = x + font.getStringWidth("00000") + 8;
        int scoreX = x + width;
        g.setColor(0x353F71);
        for (int i = 0; i < visible; i++,first++,y+=20)
        {
            // The highlight covers 17 of the row's 20 pixels, and the text colour is then
            // restored.
            if (highlightRow == first)
            {
                g.setColor(0x355AD2);
                g.fillRect(x, y + 2, width, 17);
                g.setColor(0x353F71);
            }
            // Anchors 36 and 40 equal the MIDP Graphics values LEFT|BOTTOM and RIGHT|BOTTOM. Text
            // sits 2 pixels above the row's bottom line.
            font.drawAligned(g, Integer.toString(rankBase + first), x, y + 20 - 2, 36);
            font.drawAligned(g, names[first], nameX, y + 20 - 2, 36);
            smallFont.drawAligned(g, Integer.toString(scores[first]), scoreX, y + 20 - 2, 40);
            g.drawLine(x, y + 20, x + width, y + 20);
        }

    }

    /**
     * Keys on a score list go to its slider if it has one. A handled key marks the list dirty so
     * the new first row is painted.
     */
    private boolean forwardToItem(int item, int keyType, int keyCode, Object keyData)
    {
        int id;
        if ((id = ((Integer)((Object[])host.getPayload(item))[1]).intValue()) == -1)
            return false;
        if (host.handleSliderKey(id, keyType, keyCode, keyData))
        {
            host.markDirty(item);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Strip 133 holds three frames side by side, so the item is one frame wide. The payload holds
     * the current frame, the time accumulated, and whether the spinner is a marked, still one.
     */
    private int createSpinnerItem(int panel, boolean ship)
    {
        ImageStrip icons;
        int frameW = (icons = getDisplay().getStrip(133)).width / 3;
        Object payload[] = new Object[3];
        payload[0] = new Integer(0);
        payload[1] = new Integer(0);
        payload[2] = new Boolean(ship);
        return host.addItem(111, panel, frameW, icons.height, 11, payload);
    }

    /**
     * Draws strip 132 centred in the item and the current frame at its top left. A marked spinner
     * also gets strip 134 against the frame's right edge, centred three quarters of the way down.
     */
    private void paintSpinner(Graphics g, int item)
    {
        Object parts[] = (Object[])host.getPayload(item);
        ImageStrip back = getDisplay().getStrip(132);
        ImageStrip icons = getDisplay().getStrip(133);
        int current = ((Integer)parts[0]).intValue();
        int x = host.getAbsX(item);
        int y = host.getAbsY(item);
        int frameW = icons.width / 3;
        int width = host.getWidth(item);
        int height = host.getHeight(item);
        back.draw(g, x + (width - back.width) / 2, y + (height - back.height) / 2);
        icons.drawRegion(g, x, y, current * frameW, 0, frameW, icons.height);
        if (((Boolean)parts[2]).booleanValue())
        {
            ImageStrip mark;
            (mark = getDisplay().getStrip(134)).draw(g, x + frameW - mark.width, y + (icons.height * 3) / 4 - mark.height / 2);
        }
    }

    /**
     * Only event type 3 adds time, by step, and marked spinners never animate. Once more than 200
     * has built up, the frame advances, wrapping after 3, and the counter restarts at 0 with the
     * excess dropped. Example: steps of 50 give 50, 100, 150, 200, 250, so the frame changes on
     * the fifth tick.
     */
    private boolean advanceSpinner(int item, int type, int step)
    {
        if (type == 3)
        {
            Object parts[];
            if (((Boolean)(parts = (Object[])host.getPayload(item))[2]).booleanValue())
                return false;
            int elapsed = ((Integer)parts[1]).intValue() + step;
            if (elapsed > 200)
            {
                int current = ((Integer)parts[0]).intValue();
                if ((current = current + 1) >= 3)
                    current = 0;
                parts[0] = new Integer(current);
                host.markDirty(item);
                parts[1] = new Integer(0);
                return true;
            }
            parts[1] = new Integer(elapsed);
        }
        return false;
    }

    /**
     * Item hooks: type 111 is the spinner and 112 the score list, as created above. Any other type
     * reports the event unhandled.
     */
    public final boolean handleItemEvent(int item, int type, int a1, Object a2)
    {
        switch (host.getType(item))
        {
        case 111:
            return advanceSpinner(item, type, a1);
        case 112:
            return forwardToItem(item, type, a1, a2);
        }
        return false;
    }

    public final void paintItem(Graphics g, int item)
    {
        switch (host.getType(item))
        {
        case 111:
            paintSpinner(g, item);
            break;
        case 112:
            paintScoreList(g, item);
            break;
        }
    }

    /**
     * The host's screen must be a GameScreen; otherwise the cast throws ClassCastException.
     */
    private GameScreen getDisplay()
    {
        return (GameScreen)host.screen;
    }

    /**
     * All texts come from string table 123.
     */
    private String getText(int id)
    {
        return getDisplay().getStringTable(123).get(id);
    }

    private void resetStack()
    {
        stackDepth = 0;
    }

    /**
     * Replaces the current screen without touching the back stack.
     */
    private void switchScreen(int id)
    {
        host.setCurrent(id);
    }

    /**
     * Remembers the current screen and focus before switching; the stack holds ten entries.
     */
    private void pushScreen(int id)
    {
        stackStates[stackDepth] = host.currentId;
        stackParams[stackDepth] = host.focusIndex;
        stackDepth++;
        host.setCurrent(id);
    }

    /**
     * Goes back one screen. The action ends instead when the stack is empty or the popped id is
     * below 100, which no screen of this controller uses.
     */
    private void popScreen()
    {
        if (stackDepth <= 0)
        {
            stackDepth = 0;
            resumeAction();
        } else
        {
            int state;
            int param;
            state = stackStates[--stackDepth];
            param = stackParams[stackDepth];
            if (state < 100)
            {
                resumeAction();
            } else
            {
                host.setCurrent(state);
                host.setFocus(param);
            }
        }
    }
}
