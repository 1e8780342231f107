/*
 * Runs the game's menu front end on a MIDP Graphics canvas: it builds each menu page as a tree of
 * layout items through the FormManager helpers, sends keys and commands to per-page handlers,
 * paints its own item types, and plays the timed startup intro. Pages are numbered by currentId;
 * event 30 carries a scene to build, pages 0 to 7 and 10 to 13 go through buildPage and the
 * overlays 20 to 22 through buildScene, and choices made on them are answered in handleSceneKey or
 * handleOptionSceneKey, mostly with engine.sendCommand. setScene keeps a back history that
 * overlays never enter and that scenes 0 and 13 clear. While currentId is 8 or 9, paint and
 * updateTick run the intro timeline from elapsedTime instead. handleAction has to run before any
 * key or paint, because it creates the SaveMenuController that dispatchKey, paintItem and mode 1
 * events hand work to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Item types drawn and keyed here are 12 star background, 13 row, 14 choice list, 15 icon list and
 * 16 scroller; any other type goes to FormManager in paintItem and dispatchKey.
 */
public final class MenuScreen extends FormManager
{

	// Layout dimensions
	private int screenWidth;
	/**
	 * Copied from GameBase in the constructor and again on every handleAction, so each page built
	 * afterwards uses the current screen size.
	 */
	private int screenHeight;

	// Font layout specs
	private int smallFontSelected;
	/**
	 * Indices returned by addLayoutSpec; the small trio styles main captions and the large pair
	 * styles the secondary captions used in overlays.
	 */
	private int smallFont;
	private int smallFontDisabled;

	private int largeFontSelected;
	private int largeFont;

	/**
	 * These four specs are shared by every choice list; createChoiceList rewrites their anchors
	 * each time it builds one, so the list built last decides them.
	 */
	private int listItemSelected;
	private int listItemNormal;
	private int listItemDisabled;
	private int listItemDisabledSelected;

	// Detail view state
	private int detailTitleId;
	/**
	 * Title and text ids for scene 3, set by openDetail just before that scene is built; text id
	 * 67 shows the scrolling credits instead of wrapped text.
	 */
	private int detailTextId;

	/**
	 * Height of soft-key strip 102, subtracted from page content height; scene 22 zeroes it on
	 * screens at most 128 pixels high, and the next handleAction reads it again from the strip.
	 */
	private int headerHeight;

	// Parent game controller
	private GameScreen engine;

	// Input mode: 0=form, 1=load menu
	private int mode;

	// Nested controllers
	private SaveMenuController loadController = null;

	// User settings
	public boolean vibrationOn = true;
	/**
	 * Both flags start on and are replaced by loadOptions; each setter stores the pair straight
	 * away.
	 */
	private boolean soundOn = true;

	// Currently selected save slot
	private int finalScore = -1;

	// Item IDs for level info updates
	public int firstRowId;
	/**
	 * Item indices of the detail texts next to the choice lists: first, second and third rows
	 * belong to scene 2, the bonus row to scene 11.
	 */
	public int secondRowId;
	public int bonusRowId;
	public int thirdRowId;

	// Scrolling text state
	public int scrollY;
	/**
	 * scrollY is the offset of line scrollIndex from the scroller's top, scrollSpeed is pixels
	 * moved per painted frame and stays between 2 and 10, and scrollForward asks paintScroller to
	 * speed up.
	 */
	public int scrollIndex;
	public int scrollSpeed;
	public boolean scrollForward;

	/**
	 * Position in the current choice list, shared by scenes 2 and 11; resetCursor zeroes it when
	 * those lists are opened from their menus, while advanceScene sets it to the world's level
	 * index.
	 */
	private int cursor = 0;

	// Background and star field
	private int bgOffsetA = 0;
	/**
	 * Cloud offsets are kept in thousandths of a pixel and wrap at 128000, so each layer cycles
	 * over 128 pixels.
	 */
	private int bgOffsetB = 0;
	/**
	 * Star position is fixed point and divided by 1000 when drawn; starTimer grows by 100 per
	 * painted frame.
	 */
	private int starX = 0;
	private int starY = 0;
	private int starTimer = 0;
	/**
	 * False for scenes 3 and 13, so the background stays still behind scrolling text.
	 */
	private boolean animating;
	/**
	 * Per-frame position shift of the star flash, indexed by frameIndex 0 to 4 in paintBackground.
	 */
	private int[] starSizes = {0, 1, 10, 32, 43};

	// Timing
	private long lastTickMillis = 0;
	/**
	 * Intro clock in milliseconds: 0 starts the logo stage and 6000 the title animation.
	 */
	private int elapsedTime;
	/**
	 * blinkOn flips each time blinkTimer passes 400 ms, switching the mascot's hat overlay on and
	 * off.
	 */
	private int blinkTimer = 0;
	private boolean blinkOn = false;
	/**
	 * Position and size of panel strip 140; other intro pieces are drawn relative to sceneX and
	 * sceneY, and sceneBottom holds the panel height.
	 */
	private int sceneY;
	private int sceneX;
	private int sceneBottom;
	private int sceneWidth;

	// Intro mode: 0=startup logos, 1=title animation
	private int introMode;

	// Screen shake effect
	private int[] shakeOffsets = {8, 0, 3, 0};
	/**
	 * Steps through shakeOffsets once per painted intro frame between 10100 and 10500 ms.
	 */
	private int shakeIndex = 0;

	// Logo animation
	private final int[] logoOffsetX = {76, 120, 102};
	/**
	 * Offsets from the panel origin of the three subtitle copies drawn by paintSubtitle.
	 */
	private final int[] logoOffsetY = {83, 69, 80};

	/**
	 * Registers the text specs once; within each group the fourth argument 0, 1 or 2 marks the
	 * normal, selected and disabled variants, and the selected ones take 0x65 as first argument
	 * where the others take 0xFFFFFFFF.
	 */
	public MenuScreen(GameScreen engine)
	{
		super(engine);
		this.screenWidth = GameBase.screenWidth;
		this.screenHeight = GameBase.screenHeight;

		this.engine = engine;
		mode = 0;

		// Initialize font layout specs
		smallFont = addLayoutSpec(0xFFFFFFFF, 0, 0x7E, 0, 0x22, 0x22, 0x22);
		smallFontSelected = addLayoutSpec(0x00000065, 0, 0x7E, 1, 0x22, 0x22, 0x22);
		smallFontDisabled = addLayoutSpec(0xFFFFFFFF, 0, 0x7E, 2, 0x22, 0x22, 0x22);

		// Large font specs
		largeFontSelected = addLayoutSpec(0x00000065, 0, 0x60, 0, 0x22, 0x22, 0x22);
		largeFont = addLayoutSpec(0xFFFFFFFF, 0, 0x60, 0, 0x22, 0x22, 0x22);

		// List item specs
		listItemNormal = addLayoutSpec(0xFFFFFFFF, 0, 0x7E, 0, 0x22, 0x22, 0x22);
		listItemSelected = addLayoutSpec(0x00000065, 0, 0x7E, 1, 0x22, 0x22, 0x22);
		listItemDisabled = addLayoutSpec(0xFFFFFFFF, 0, 0x7E, 2, 0x22, 0x22, 0x22);
		listItemDisabledSelected = addLayoutSpec(0x00000065, 0, 0x7E, 2, 0x22, 0x22, 0x22);
	}

	/**
	 * loadController is null until the first handleAction, so this can only be called after that;
	 * it returns the key of the controller's selected save.
	 */
	public final String getCurrentSlotName()
	{
		return loadController.getSlotKey(loadController.selectedSave);
	}

	// ====================================
	// Options
	// ====================================

	private void setSoundEnabled(boolean enabled)
	{
		this.soundOn = enabled;
		SoundPlayer.setEnabled(enabled);
		saveOptions();

		// Music 105 plays only when sound is on and the page is the prompt (7), settings (6) or
		// the in-game menu (20) in a restricted world; every other case stops music, so turning
		// sound off always silences it.
		int scene = this.currentId;
		if (this.soundOn && (scene == 20 && engine.world.isRestricted() || scene == 7 || scene == 6))
		{
			engine.playMusic(105, true);
			return;
		}
		engine.stopMusic();
	}

	private void setVibrationEnabled(boolean enabled)
	{
		this.vibrationOn = enabled;
		saveOptions();
	}

	/**
	 * Locked entries show menu text 25; unlocked ones show text 24 and the best value of slot 15 +
	 * level, so level 2 reads slot 17.
	 */
	private String formatLevelLabel(int level)
	{
		if (!engine.isUnlockedAt(level))
		{
			return getMenuText(25);
		}
		return new StringBuffer().append(getMenuText(24)).append(" ")
			.append(engine.getSlotBest(15 + level)).toString();
	}

	/**
	 * Menu text 19 directly followed by the best value of slot level, with no separator added.
	 */
	private String formatCountLabel(int level)
	{
		return new StringBuffer().append(getMenuText(19))
			.append(engine.getSlotBest(level)).toString();
	}

	/**
	 * -1 is passed when scene 2 is first built and gives a fixed 10/10; otherwise a level best of
	 * 7 against a bonusTable entry of 12 reads 7/12 after text 20.
	 */
	private String formatBonusLabel(int level)
	{
		StringBuffer buffer = new StringBuffer(16);
		buffer.append(getMenuText(20));

		if (level == -1)
		{
			buffer.append("10/10");
		}
		else
		{
			buffer.append(engine.getLevelBest(level));
			buffer.append("/");
			buffer.append(GameScreen.bonusTable[level]);
		}
		return buffer.toString();
	}

	/**
	 * Two bytes, sound then vibration, in the order loadOptions reads them. DataOutputStream
	 * writes straight through to the ByteArrayOutputStream, so toByteArray already holds both
	 * bytes before close.
	 */
	private void saveOptions()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibrationOn);
			engine.storeBytes("opt", bytes.toByteArray());
			out.close();
		}
		catch (Exception ignored)
		{
			// Settings simply stay unsaved
		}
	}

	/**
	 * Nothing changes when no record exists. The values go through the setters, so sound reaches
	 * SoundPlayer and music, and each setter calls saveOptions again; the first of those saves
	 * runs before vibration is read and holds the vibration value set so far.
	 */
	private void loadOptions()
	{
		try
		{
			byte[] data = engine.loadBytes("opt");
			if (data != null)
			{
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bytes);
				setSoundEnabled(in.readBoolean());
				setVibrationEnabled(in.readBoolean());
				in.close();
			}
		}
		catch (Exception ignored)
		{
			// Keep the default settings
		}
	}

	/**
	 * Menu captions come from string table 123 and alternate captions from table 100; a caption
	 * taken from table 100 gets its id shifted by 1000 in addCheckList.
	 */
	private String getMenuText(int id)
	{
		return engine.getStringTable(123).get(id);
	}

	private String getAltText(int id)
	{
		return engine.getStringTable(100).get(id);
	}

	/**
	 * Font 96 wraps, measures and draws every text line, list number and scroller line on this
	 * screen.
	 */
	private BitmapFont getFont()
	{
		return engine.getFont(96);
	}

	// ====================================
	// Public Interface
	// ====================================

	public final void handleAction(int actionType, Object data)
	{
		// Size and header height are refreshed on every action, so the page built next uses
		// current values.
		screenWidth = GameBase.screenWidth;
		screenHeight = GameBase.screenHeight;

		// Initialize header height from soft key strip
		headerHeight = engine.getStrip(102).height;

		// Initialize overlay if needed
		if (loadController == null)
		{
			// Created once and reused by every later action, key and paint.
			loadController = new SaveMenuController(this);
		}

		// Action 3 skips menu music because it starts the intro.
		if (actionType != 3)
		{
			engine.playMenuMusic();
		}

		// The payload is cast to Integer, so actions 1 and 4 need an Integer in data.
		if (actionType == 1)
		{
			// Game over: the score to send
			loadController.onGameScore(((Integer) data).intValue());
			return;
		}

		// Opens scene 1 with the entry of id 14 focused; indexOfId finds it whichever id set scene
		// 1 was built with.
		if (actionType == 2)
		{
			// Level selected
			setScene(1);
			setFocus(indexOfId(14));
			return;
		}

		if (actionType == 3)
		{
			// Initialize menu
			loadOptions();
			startLogos();
			return;
		}

		// finalScore goes to the load controller only when scene 13 later gets a select or back
		// key.
		if (actionType == 4)
		{
			// The score waits until the credits (scene 13) end
			finalScore = ((Integer) data).intValue();
			setScene(13);
			return;
		}

		// Other pages are rebuilt in place and the earlier focus index restored; scene 12 instead
		// goes back to scene 1 through setScene, which records history.
		if (actionType == 5)
		{
			// Back navigation
			if (currentId == 12)
			{
				setScene(1);
				return;
			}

			int focusIndex = this.focusIndex;
			setCurrent(currentId);
			setFocus(focusIndex);
			return;
		}

		if (actionType == 6)
		{
			// Next scene
			advanceScene();
			return;
		}

		// Any other action type opens the load controller.
		startLoadController();
	}

	private void startLoadController()
	{
		loadController.onStart();
	}

	/**
	 * The page being left is pushed unless it is an overlay (20 to 22), so popState never returns
	 * to an overlay. For scenes 0 and 13 the history is cleared after that push, leaving them as
	 * roots.
	 */
	private void setScene(int scene)
	{
		if (!isOptionScene(currentId))
		{
			pushState();
		}

		if (scene == 0 || scene == 13)
		{
			clearHistory();
		}
		setCurrent(scene);
	}

	/**
	 * When no item carries itemId, the scene keeps the focus it was built with.
	 */
	private void selectSceneItem(int scene, int itemId)
	{
		setScene(scene);
		int index = indexOfId(itemId);
		if (index != -1)
		{
			setFocus(index);
		}
	}

	/**
	 * The ids are stored first because building scene 3 reads them.
	 */
	private void openDetail(int titleId, int textId)
	{
		this.detailTitleId = titleId;
		this.detailTextId = textId;
		setScene(3);
	}

	/**
	 * Pages that buildPage can build: 0 to 7 and 10 to 13. Scenes 8 and 9 are the intro and 20 to
	 * 22 the overlays.
	 */
	private static boolean isValidScene(int scene)
	{
		if (scene != 0 && scene != 1 && scene != 2 && scene != 3 && scene != 4 && scene != 5
			&& scene != 6 && scene != 7 && scene != 10 && scene != 11 && scene != 12 && scene != 13)
		{
			return false;
		}
		return true;
	}

	/**
	 * During intro scenes 8 and 9, key mode 0 never reaches the form: fire sends command 102, the
	 * same command requestExit sends, and any other key ends the title animation or skips to the
	 * next logo.
	 */
	public final void handleInput(int inputMode, int controlId, Object state)
	{
		if (inputMode == 0)
		{
			if (currentId == 9 || currentId == 8)
			{
				// Handle input during intro
				if (controlId == GameBase.fireKey)
				{
					engine.sendCommand(102, -1, null);
					return;
				}

				if (introMode == 1)
				{
					finishIntro();
					return;
				}

				if (introMode == 0)
				{
					advanceIntro();
				}
				return;
			}
		}

		// Commands 125-127 go straight to the command handler
		if (inputMode == 125 || inputMode == 126 || inputMode == 127)
		{
			// Modes 125 to 127 skip FormManager and go to handleEvent, where the current mode
			// decides the handler.
			handleEvent(inputMode, controlId, state);
			return;
		}
		else
		{
			super.handleInput(inputMode, controlId, state);
		}
	}

	/**
	 * Mode 1 sends every later event to the load controller until mode 0 is entered again; in mode
	 * 0, data 0 opens the main menu, data 6 runs advanceScene and other data only set the mode.
	 */
	public final void enterMode(int inputMode, int data)
	{
		this.mode = inputMode;
		if (inputMode == 0)
		{
			if (data == 0)
			{
				// Go to main menu
				setScene(0);
				return;
			}

			if (data == 6)
			{
				advanceScene();
			}
		}
	}

	/**
	 * Chooses where to land with history cleared. Save data wins over stage and opens scene 0
	 * directly. Stage 3 opens scene 11 on item id 21 + levelIndex - 15, so levelIndex 16 gives id
	 * 22; stage 2 opens scene 2 with the cursor at levelIndex.
	 */
	private void advanceScene()
	{
		clearHistory();

		if (engine.hasSaveData())
		{
			setCurrent(0);
			return;
		}

		if (engine.world.stage == 3)
		{
			selectSceneItem(11, 21 + engine.world.levelIndex - 15);
			return;
		}

		if (engine.world.stage == 2)
		{
			cursor = engine.world.levelIndex;
			setScene(2);
			return;
		}

		setScene(0);
	}

	/**
	 * In mode 0 events are routed by the current scene: 30 builds, 31 and 32 are select and back,
	 * and every other event, such as 20 from captions and 36 or 124 from lists, goes to the page
	 * or overlay handler.
	 */
	public final void handleEvent(int inputMode, int controlId, Object state)
	{
		if (this.mode == 0)
		{
			switch (inputMode)
			{
				case 30:  // Build scene
					int scene = controlId;
					// A scene in neither set builds nothing.
					if (isValidScene(scene))
					{
						buildPage(scene);
						return;
					}

					if (isOptionScene(scene))
					{
						// Options scene
						buildScene(scene);
					}
					return;

				case 31:  // Select command
					// Select is answered only on overlays 21 and 22 and on the credits; other
					// pages answer mode 20 events from their captions instead.
					if (currentId == 21 || currentId == 22)
					{
						handleOptionSceneKey(currentId, inputMode, controlId);
						return;
					}
					else
					{
						// Default item handling
						if (currentId == 13)
						{
							handleSceneKey(currentId, inputMode, controlId);
						}
						return;
					}

				case 32:  // Back command
					// Back on overlays 21 and 22 is left to the overlay handler; on pages it maps
					// to a fixed parent, and pages not listed below, such as 3, 4, 5, 6 and 12,
					// pop history.
					if (currentId == 21 || currentId == 22)
					{
						handleOptionSceneKey(currentId, inputMode, controlId);
						return;
					}

					// Dispatch by scene
					switch (currentId)
					{
						// Back on the main menu asks for exit through scene 5.
						case 0:  // Main menu
							setScene(5);
							return;

						case 13:  // Credits
							handleSceneKey(currentId, inputMode, controlId);
							return;

						case 7:  // Startup prompt
							requestExit();
							return;

						case 20:  // In-game menu
							engine.sendCommand(102, -1, null);
							return;

						case 10:  // New game
							selectSceneItem(0, 3);
							return;

						// Each parent is named by scene and focused entry: back from scene 1 lands
						// on scene 10 with entry 10 focused, the entry that opens scene 1.
						case 1:  // Save screen
							selectSceneItem(10, 10);
							return;

						case 11:  // Level select
							selectSceneItem(10, 11);
							return;

						case 2:  // Level detail
							selectSceneItem(1, 16);
							return;

						default:
							popState();
							return;
					}

				default:
					{
						int sceneKey = currentId;
						if (isValidScene(sceneKey))
						{
							// Dispatch to scene handler
							handleSceneKey(sceneKey, inputMode, controlId);
							break;
						}

						if (isOptionScene(sceneKey))
						{
							// Options command
							handleOptionSceneKey(sceneKey, inputMode, controlId);
						}
						return;
					}
			}
		}
		else if (mode == 1)
		{
			// Delegate to overlay
			loadController.dispatchCommand(inputMode, controlId);
		}
	}

	// ====================================
	// Navigation Methods
	// ====================================

	private void buildPage(int scene)
	{
		// Initialize scene infrastructure
		initScene(scene);

		// Create main content container
		int rootIndex = this.rootIndex;
		int content;

		// Main menu content fills the height above the soft-key strip; other pages start 20 pixels
		// down, below the header row from addHeader, and leave 5 more spare, so 160 high with a
		// 16-pixel strip gives 119.
		if (scene == 0)
		{
			// Main menu - full height
			content = addContainer(rootIndex, screenWidth, 
				screenHeight - headerHeight);
			moveTo(content, 0, 0);
		}
		else
		{
			// Other scenes - with margins
			content = addContainer(rootIndex, screenWidth, 
				screenHeight - headerHeight - 20 - 5);
			moveTo(content, 0, 20);
		}

		// Build scene-specific content
		int itemA, itemB;

		switch (scene)
		{
			case 0:  // Main menu
				// The logo image is added only on screens at least 128 high.
				if (screenHeight >= 128)
				{
					int logo = addImageItem(content, 124);
					anchorX(logo, content, content, 0, 0, 0, 128);
				}

				// With save data, entry 0 comes first from the alternate table, so its id becomes
				// 1000, which handleSceneKey turns into command 114.
				if (engine.hasSaveData())
				{
					addCheckList(content, new int[]{0, 3, 4, 5, 6, 7}, 
						new boolean[]{true, false, false, false, false, false}, false);
				}
				else
				{
					addCaptionList(content, new int[]{3, 4, 5, 6, 7});
				}
				distributeChildren(content, -1, -1, false);
				break;

			case 1:  // Save detail
				addHeader(10);

				// Entry 13 is listed only when some levels exist; handleSceneKey treats any entry
				// other than 13 and 16 as 14.
				int[] saveIds = engine.hasSomeLevels() ? 
					new int[]{13, 14, 16} : 
					new int[]{14, 16};

				itemA = addCaptionList(content, saveIds);
				anchorY(itemA, content, content, 0, 0, 0, 128);
				break;

			case 2:  // Level detail
				addHeader(16);

				// Count accessible levels
				int count = 0;
				// Two passes over the 15 levels: the first sizes the arrays, the second fills
				// them, so list position j maps to level levelIds[j].
				for (int i = 0; i < 15; i++)
				{
					if (engine.canAccessLevel(i))
					{
						count++;
					}
				}

				// Build lists
				String[] levels = new String[count];
				boolean[] progress = new boolean[count];
				int[] levelIds = new int[count];

				for (int i = 0, j = 0; i < 15; i++)
				{
					if (engine.canAccessLevel(i))
					{
						levels[j] = engine.getLabel(i);
						progress[j] = engine.isLevelPerfect(i);
						levelIds[j] = i;
						j++;
					}
				}

				// The list takes the content height less 20, and the 15-pixel row beneath it
				// carries the detail texts.
				int levelList = createChoiceList(content, levels, 
					levelIds, progress, getHeight(content) - 20, true);
				int levelLabel = createRow(content, 15, true);
				alignItem(levelLabel, content);

				anchorY(levelList, content, levelLabel, 0, 0, 0, 128);
				
				// The detail texts are added to the root, not the content, and anchored on the
				// row; first and second show count and bonus for perfect levels, and the third,
				// menu text 18, stands in for them otherwise.
				firstRowId = addWrappedText(rootIndex, 
					formatCountLabel(0), 0x60, 0, -1);
				secondRowId = addWrappedText(rootIndex, 
					formatBonusLabel(-1), 0x60, 0, -1);
				thirdRowId = addWrappedText(rootIndex, 
					getMenuText(18), 0x60, 0, -1);

				anchorY(thirdRowId, levelLabel, levelLabel, 0, 0, 0, 128);
				anchorX(thirdRowId, rootIndex, rootIndex, 0, 0, 0, 128);
				// Starts hidden; the event 36 sent at the end of this case shows the right texts
				// for the entry at cursor, which must be a valid position in this list.
				setVisible(thirdRowId, false);

				anchorY(firstRowId, levelLabel, levelLabel, 0, 0, 0, 128);
				anchorX(firstRowId, rootIndex, -1, 0, 4, 0, -1);

				anchorY(firstRowId, levelLabel, levelLabel, 0, 0, 0, 128);
				anchorX(firstRowId, rootIndex, -1, 0, 4, 0, -1);

				anchorY(secondRowId, levelLabel, levelLabel, 0, 0, 0, 128);
				anchorX(secondRowId, -1, rootIndex, 0, 0, 4, -1);

				// Show details for the level under the cursor
				handleEvent(36, levelIds[cursor], null);
				break;

			case 3:  // About details
				addHeader(detailTitleId);

				// Text 67 is the credits format string, so this detail page scrolls the credits
				// instead of showing wrapped text.
				if (detailTextId == 67)
				{
					itemA = createVersionPage(content);
				}
				else
				{
					String text = getMenuText(detailTextId);
					itemA = createTextList(content, 
						getFont().wrapText(text, screenWidth - 20));
				}
				layoutItem(itemA, content);
				break;

			case 4:  // About
				addHeader(6);
				itemB = addCaptionList(content, new int[]{65, 5, 66});
				layoutItem(itemB, content);
				break;

			case 5:  // Exit confirmation
				addHeader(7);

				itemA = addWrappedText(content, getMenuText(8), 0x60, 0, -1);
				itemB = addCaptionList(content, new int[]{1, 2});

				// Focus starts on id 2, so an immediate select pops back instead of exiting.
				setFocus(indexOfId(2));
				alignItem(itemB, content);
				anchorX(itemA, content, content, 0, 0, 0, 128);
				anchorY(itemA, content, itemB, 0, 0, 0, 128);
				break;

			case 6:  // Settings
				addHeader(4);

				// Entries 19 and 20 come from the alternate table as ids 1019 and 1020, which the
				// refresh calls then relabel with their on or off state.
				itemA = addCheckList(content, 
					new int[]{19, 20, 26, 27},
					new boolean[]{true, true, false, false}, false);

				refreshSoundLabel();
				refreshVibrationLabel();

				layoutItem(itemA, content);
				break;

			case 7:  // Yes/no prompt shown after the startup logos
				// Image with caption
				itemA = addContainer(content, 0, 0);
				int bg = addImageItem(itemA, 135);

				int caption = addWrappedText(itemA, getMenuText(0), 0x60, 0, -1);
				anchorX(caption, bg, bg, 0, 0, 0, 128);
				anchorY(caption, bg, -1, 0, 5, 0, -1);
				fitToChildren(itemA, 0, 0, 0, 0);

				itemB = addCaptionList(content, new int[]{1, 2});

				// Default focus follows the stored sound flag, since choosing yes (id 1) turns
				// sound on.
				setFocus(indexOfId(soundOn ? 1 : 2));
				alignItem(itemB, content);
				anchorX(itemA, content, content, 0, 0, 0, 128);
				anchorY(itemA, content, itemB, 0, 0, 0, 128);
				break;

			case 10:  // New game menu
				addHeader(9);

				itemB = addCaptionList(content, new int[]{10, 11});
				anchorY(itemB, content, content, 0, 0, 0, 128);
				break;

			case 11:  // Level select menu
				addHeader(11);

				String[] levelNames = new String[3];
				int[] bonusLevelIds = new int[3];
				boolean[] unlocked = new boolean[3];

				for (int i = 0; i < levelNames.length; i++)
				{
					levelNames[i] = getMenuText(21 + i);
					unlocked[i] = engine.isUnlockedAt(i);
					bonusLevelIds[i] = i;
				}

				int bonusList = createChoiceList(content, levelNames, 
					bonusLevelIds, unlocked, getHeight(content) - 20, false);
				// The row is 25 pixels high on screens under 128 high and 40 otherwise.
				int bonusLabel = createRow(content, 
					screenHeight < 128 ? 25 : 40, true);
				alignItem(bonusLabel, content);

				anchorY(bonusList, content, bonusLabel, 0, 0, 0, 128);

				// formatLevelLabel(0) fills the label before any cursor event; mode 36 in
				// handleSceneKey updates it later.
				bonusRowId = addWrappedText(content, 
					formatLevelLabel(0), 0x60, 0, screenWidth - 5);
				setPivot(bonusRowId, 128, 128);
				layoutItem(bonusRowId, bonusLabel);
				break;

			case 12:  // Language description
				addHeader(14);
				itemA = addWrappedText(content, 
					getMenuText(17), 0x60, 0, screenWidth - 10);
				setPivot(itemA, 128, 128);

				itemB = addCaptionList(content, new int[]{1, 2});

				// As on scene 5, focus starts on id 2, which pops back.
				setFocus(indexOfId(2));
				alignItem(itemB, content);
				anchorX(itemA, content, content, 0, 0, 0, 128);
				anchorY(itemA, content, itemB, 0, 0, 0, 128);
				break;

			case 13:  // Credits
				// Credits fill the root instead of the content container and have no header; the
				// stored finalScore waits for a key on this page.
				layoutItem(createVersionPage(rootIndex), rootIndex);
				break;
		}

		// Update soft keys
		updateSoftKeys(rootIndex, scene != 3, true);
	}

	/**
	 * A 20-pixel row with a divider only at its bottom, with the menu-table title laid out over
	 * it; buildPage sizes content to start below it.
	 */
	public final void addHeader(int titleId)
	{
		int header = createRow(rootIndex, 20, false);
		layoutItem(addWrappedText(rootIndex, 
			getMenuText(titleId), 0x7E, 0, -1), header);
	}

	// ====================================
	// Content Creation Helpers
	// ====================================

	public final int addCaptionList(int parent, int[] items)
	{
		// Plain captions from the menu table, ids kept as given.
		return addCheckList(parent, items, null, false);
	}

	/**
	 * Each caption's id is its item id, plus 1000 when the text comes from the alternate table,
	 * and handlers match these shifted ids, so item 19 in an overlay answers as 1019. secondary
	 * takes precedence over useAltText.
	 */
	public final int addCheckList(int parent, int[] items, boolean[] useAltText, 
		boolean secondary)
	{
		int list = addContainer(parent, screenWidth, 0);

		for (int i = 0; i < items.length; i++)
		{
			if (secondary)
			{
				createSecondaryCaption(list, items[i] + 1000, getAltText(items[i]));
			}
			else if (useAltText != null && useAltText[i])
			{
				createCaption(list, items[i] + 1000, getAltText(items[i]));
			}
			else
			{
				createCaption(list, items[i], getMenuText(items[i]));
			}
		}

		distributeChildren(list, 0, 0, false);
		fitToChildren(list, 0, 5, 0, 5);
		return list;
	}

	/**
	 * Adds the soft-key images and sets their labels: left shows alternate text 23, right shows
	 * 24, or 26 on scenes 20 and 22, or 1 on scenes 7, 8 and 9. A missing key clears its label
	 * with null; buildPage leaves out the left key only on scene 3.
	 */
	public final void updateSoftKeys(int parent, boolean hasLeft, boolean hasRight)
	{
		if (hasLeft)
		{
			int backButton = addImageItem(parent, 102);
			anchorY(backButton, -1, parent, 0, 0, 1, -1);
			anchorX(backButton, parent, -1, 0, 1, 0, -1);
			engine.setTitle(getAltText(23));
		}
		else
		{
			engine.setTitle(null);
		}

		if (hasRight)
		{
			int forwardButton = addImageItem(parent, 98);
			anchorY(forwardButton, -1, parent, 0, 0, 1, -1);
			anchorX(forwardButton, -1, parent, 0, 0, 1, -1);

			int buttonTextId = 24;
			switch (currentId)
			{
				case 20:
				case 22:
					buttonTextId = 26;
					break;
				case 7:
				case 8:
				case 9:
					buttonTextId = 1;
					break;
			}
			engine.setSubtitle(getAltText(buttonTextId));
		}
		else
		{
			engine.setSubtitle(null);
		}
	}

	// ====================================
	// Scene-Specific Input Handlers
	// ====================================

	private void handleSceneKey(int scene, int inputMode, int controlId)
	{
		// Page handlers: mode 20 means a caption was chosen by id, 36 that a list cursor moved and
		// 124 that a list entry was chosen, each with the id or value in controlId.
		switch (scene)
		{
			case 0:  // Main menu
				if (inputMode == 20)
				{
					if (controlId == 1000)
					{
						engine.sendCommand(114, -1, null);
						return;
					}
					else if (controlId == 3)
					{
						setScene(10);
						return;
					}
					else if (controlId == 6)
					{
						setScene(4);
						return;
					}
					else if (controlId == 7)
					{
						setScene(5);
						return;
					}
					else if (controlId == 4)
					{
						setScene(6);
						return;
					}
					else if (controlId == 5)
					{
						loadController.onAbout();
						return;
					}
				}
				break;

			case 1:  // Save detail
				// Entry 16 opens the level list, 13 sends command 112, and any other entry
				// confirms through scene 12 when some levels exist, or sends 110 directly, the
				// same command scene 12's yes sends.
				if (inputMode == 20)
				{
					// The level list opened from here starts at its top entry.
					if (controlId == 16)
					{
						resetCursor();
						setScene(2);
						return;
					}
					else if (controlId == 13)
					{
						engine.sendCommand(112, -1, null);
						return;
					}

					// Continue to level select
					if (engine.hasSomeLevels())
					{
						setScene(12);
						return;
					}
					engine.sendCommand(110, -1, null);
					return;
				}
				break;

			case 2:  // Level detail
				if (inputMode == 36)
				{
					// Perfect levels show the count and bonus rows; others show only the third
					// row.
					if (engine.isLevelPerfect(controlId))
					{
						setVisible(firstRowId, true);
						setVisible(secondRowId, true);
						setVisible(thirdRowId, false);
						setWrappedText(firstRowId, formatCountLabel(controlId));
						setWrappedText(secondRowId, formatBonusLabel(controlId));
						return;
					}
					else
					{
						setVisible(firstRowId, false);
						setVisible(secondRowId, false);
						setVisible(thirdRowId, true);
					}
					return;
				}
				else if (inputMode == 124)
				{
					// controlId is the level number from levelIds, not the list position.
					engine.sendCommand(111, controlId, null);
					return;
				}
				break;

			case 4:  // About
				if (inputMode == 20)
				{
					if (controlId == 65)
					{
						openDetail(65, 61);
						return;
					}
					else if (controlId == 66)
					{
						openDetail(66, 63);
						return;
					}
					else if (controlId == 5)
					{
						openDetail(5, 64);
						return;
					}
				}
				break;

			case 5:  // Exit confirmation
				if (inputMode == 20)
				{
					if (controlId == 1)
					{
						requestExit();
						return;
					}
					popState();
					return;
				}
				break;

			case 6:  // Settings
				// The sound and vibration toggles accept modes 20, 21 and 22 alike, while loading
				// (26) and the version page (27) need mode 20.
				if (inputMode == 20 || inputMode == 21 || inputMode == 22)
				{
					if (controlId == 1019)
					{
						// soundOn != true is plain negation; setSoundEnabled saves and updates
						// music before the label is redrawn.
						setSoundEnabled(soundOn != true);
						refreshSoundLabel();
					}
					else if (controlId == 1020)
					{
						setVibrationEnabled(vibrationOn != true);
						refreshVibrationLabel();
					}
					else if (inputMode == 20 && controlId == 26)
					{
						loadController.onLoad();
					}
				}

				if (inputMode == 20 && controlId == 27)
				{
					openDetail(27, 67);
					return;
				}
				break;

			case 7:  // Startup prompt
				if (inputMode == 20)
				{
					// Yes (id 1) turns sound on and anything else turns it off; history is cleared
					// so back cannot return to the prompt, then the title animation runs in scene
					// 9.
					setSoundEnabled(controlId == 1);
					clearHistory();
					startTitleAnimation();
					return;
				}
				break;

			case 10:  // New game menu
				if (inputMode == 20)
				{
					if (controlId == 10)
					{
						// New game goes to scene 1 only when level 0 is accessible; otherwise
						// command 110 is sent at once.
						if (engine.canAccessLevel(0))
						{
							setScene(1);
							return;
						}
						engine.sendCommand(110, -1, null);
						return;
					}
					else if (controlId == 11)
					{
						resetCursor();
						setScene(11);
						return;
					}
				}
				break;

			case 11:  // Level select menu
				if (inputMode == 124)
				{
					engine.sendCommand(113, controlId, null);
					return;
				}
				else if (inputMode == 36)
				{
					setWrappedText(bonusRowId, 
						formatLevelLabel(controlId));
					return;
				}
				break;

			case 12:  // Language description
				if (inputMode == 20)
				{
					if (controlId == 1)
					{
						engine.sendCommand(110, -1, null);
						return;
					}
					popState();
					return;
				}
				break;

			case 13:  // Credits
				if (inputMode == 31 || inputMode == 32)
				{
					// Both select and back close the credits by handing the stored score to the
					// load controller.
					loadController.onGameScore(finalScore);
					return;
				}
				break;
		}
	}

	/**
	 * The label is alternate text 19 followed by 21 or 22 for on or off; it writes to the item
	 * with id 1019 on the current page.
	 */
	private void refreshSoundLabel()
	{
		setText(indexOfId(1019), new StringBuffer().append(getAltText(19))
			.append(soundOn ? getAltText(21) : getAltText(22)).toString());
	}

	private void refreshVibrationLabel()
	{
		setText(indexOfId(1020), new StringBuffer().append(getAltText(20))
			.append(vibrationOn ? getAltText(21) : getAltText(22)).toString());
	}

	private static boolean isOptionScene(int scene)
	{
		if (scene != 20 && scene != 21 && scene != 22)
		{
			return false;
		}
		return true;
	}

	/**
	 * Entry points for overlays 20, 21 and 22 over the current page, which setScene pushes first
	 * unless it is itself an overlay.
	 */
	public final void showInGameMenu()
	{
		setScene(20);
	}

	public final void showShortMenu()
	{
		setScene(21);
	}

	public final void showSummary()
	{
		setScene(22);
	}

	private void buildScene(int scene)
	{
		// Builds overlays 20 to 22 straight on the root, without the initScene background or the
		// margins buildPage uses.
		int rootIndex = this.rootIndex;

		switch (scene)
		{
			case 20:  // In-game menu
				{
					int content = addContainer(rootIndex, screenWidth, 0);
					// A 1-pixel bordered row serves as backdrop; once the list is laid out it is
					// moved and sized to cover it.
					int backdrop = createRow(content, 1, true);
					int[] ids;

					// Entries depend on stage: a restricted world in stage 1 gets only 0, 19, 20
					// and 36; otherwise 37 is added when Platform.hasExtraItem, and in stage 1
					// also 35 when levels exist. A stage other than 1 to 3 builds nothing and
					// returns before the soft keys are added.
					switch (engine.world.stage)
					{
						case 1:
							if (engine.world.isRestricted())
							{
								ids = new int[]{0, 19, 20, 36};
								break;
							}

							if (Platform.hasExtraItem())
							{
								if (engine.hasSomeLevels())
								{
									ids = new int[]{0, 37, 34, 35, 19, 20, 36};
									break;
								}
								ids = new int[]{0, 37, 34, 19, 20, 36};
								break;
							}

							if (engine.hasSomeLevels())
							{
								ids = new int[]{0, 34, 35, 19, 20, 36};
								break;
							}
							ids = new int[]{0, 34, 19, 20, 36};
							break;

						case 2:
						case 3:
							if (Platform.hasExtraItem())
							{
								ids = new int[]{0, 37, 34, 19, 20, 36};
								break;
							}
							ids = new int[]{0, 34, 19, 20, 36};
							break;

						default:
							return;
					}

					// Secondary captions shift every id by 1000, so {0, 34, 19, 20, 36} becomes
					// 1000, 1034, 1019, 1020 and 1036, the ids handleOptionSceneKey matches.
					addCheckList(content, ids, null, true);
					refreshSoundLabel();
					refreshVibrationLabel();
					fitToChildren(content, 0, 3, 0, 3);
					layoutItem(content, rootIndex);

					// Stretch the backdrop behind the menu
					moveTo(backdrop, 0, getAbsY(content));
					// The absolute y is read after layoutItem, so the backdrop lands where the
					// list was placed.
					setSize(backdrop, screenWidth, getHeight(content));
					break;
				}

			case 21:  // Short menu
				{
					int panel = addContainer(rootIndex, screenWidth, 50);
					int list = addContainer(panel, screenWidth, 0);
					// These captions are added directly, so their ids stay 3 and 25 without the
					// 1000 shift.
					createSecondaryCaption(list, 3, getAltText(3));

					if (engine.world.isRestricted())
					{
						createSecondaryCaption(list, 25, getAltText(25));
					}

					distributeChildren(list, 0, 0, false);
					fitToChildren(list, 0, 0, 0, 0);
					layoutItem(list, panel);
					alignItem(panel, rootIndex);
					break;
				}

			case 22:  // Stage summary
				{
					addFilledRect(rootIndex, screenWidth, screenHeight, 0);
					int header = createRow(rootIndex, 20, false);

					// Small screens give the soft-key strip's room to the summary; handleAction
					// reads the field again on its next call.
					if (screenHeight <= 128)
					{
						headerHeight = 0;
					}

					int content = addContainer(rootIndex, screenWidth, 
						screenHeight - headerHeight - 20);
					moveTo(content, 0, 20);

					// Item icons in two rows
					int iconArea = addContainer(content, screenWidth, 1);
					GameWorld world = engine.world;

					int upperIcons = addContainer(iconArea, screenWidth, 1);
					// Items 4 to 8 form the upper icon row and 0 to 3 the lower one; items the
					// world lacks are left out.
					for (int i = 4; i <= 8; i++)
					{
						if (world.hasItem(i))
						{
							createIconList(upperIcons, world.getItemIcons(i), world.getItemCount(i));
						}
					}
					distributeChildren(upperIcons, -1, -1, true);
					fitToChildren(upperIcons, 0, 0, 0, 0);

					int lowerIcons = addContainer(iconArea, screenWidth, 1);
					for (int i = 0; i <= 3; i++)
					{
						if (world.hasItem(i))
						{
							createIconList(lowerIcons, world.getItemIcons(i), world.getItemCount(i));
						}
					}
					distributeChildren(lowerIcons, -1, -1, true);
					fitToChildren(lowerIcons, 0, 0, 0, 0);

					distributeChildren(iconArea, 0, -1, false);
					fitToChildren(iconArea, 0, 0, 0, 0);
					anchorY(iconArea, header, -1, 0, 0, 0, -1);

					// Statistics
					int statsArea = addContainer(content, screenWidth, 1);
					// Stays 0 on screens under 128 high, where no backdrop is made and the later
					// sizing branch does not run.
					int statsBackdrop = 0;
					if (screenHeight >= 128)
					{
						statsBackdrop = createRow(statsArea, 1, true);
					}

					int statsList = addContainer(statsArea, 0, 0);
					int[] labelIds;
					int[] values;

					// Stage 3 shows only the score; other stages add collected count and high
					// score here and a bonus line below.
					if (world.stage != 3)
					{
						labelIds = new int[]{29, 30, 31};
						values = new int[]{world.getScore(), world.getCollectedCount(), 
							GameWorld.getHighScore()};
					}
					else
					{
						labelIds = new int[]{29};
						values = new int[]{world.getScore()};
					}

					for (int i = 0; i < values.length; i++)
					{
						int row = addContainer(statsList, screenWidth, 1);
						int label = addWrappedText(row, getAltText(labelIds[i]), 0x60, 0, -1);
						int value = addWrappedText(row, Integer.toString(values[i]), 0x60, 0, -1);
						// The label sits 10 pixels in from the row's left edge and the value 10
						// pixels in from its right.
						anchorX(label, row, -1, 0, 10, 0, -1);
						anchorX(value, -1, row, 0, 0, 10, -1);
						fitToChildren(row, 0, 0, 0, 0);
					}

					// Small screens pack the rows with -2 spacing; larger ones fit the backdrop to
					// the list after its layout.
					if (screenHeight < 128)
					{
						distributeChildren(statsList, -2, -2, false);
						fitToChildren(statsList, 0, 0, 0, 0);
					}
					else
					{
						distributeChildren(statsList, 0, 0, false);
						fitToChildren(statsList, 0, 1, 0, 0);
						setSize(statsBackdrop, getWidth(statsList), getHeight(statsList));
						moveTo(statsBackdrop, getAbsX(statsList), getAbsY(statsList));
					}

					if (world.stage != 3)
					{
						int label = addWrappedText(statsArea, getAltText(32), 0x60, 0, -1);
						int value = addWrappedText(statsArea, 
							Integer.toString(world.getBonusScore()), 0x60, 0, -1);
						anchorX(label, statsArea, -1, 0, 10, 0, -1);
						anchorX(value, -1, statsArea, 0, 0, 10, -1);

						if (screenHeight < 128)
						{
							anchorY(value, statsList, -1, 0, -2, 0, -1);
							anchorY(label, statsList, -1, 0, -2, 0, -1);
						}
						else
						{
							anchorY(value, statsList, -1, 0, 3, 0, -1);
							anchorY(label, statsList, -1, 0, 3, 0, -1);
						}
					}
					fitToChildren(statsArea, 0, 0, 0, 0);

					if (world.stage == 3)
					{
						// Stage 3 adds choices 33 and 2, which answer as ids 1033 and 1002.
						alignItem(addCheckList(content, new int[]{33, 2}, null, true), content);
					}

					distributeChildren(content, -1, -1, false);
					layoutItem(addWrappedText(rootIndex, getAltText(28), 0x60, 0, -1), header);
					break;
				}

			default:
				break;
		}

		updateSoftKeys(rootIndex, true, true);
	}

	private void handleOptionSceneKey(int scene, int inputMode, int controlId)
	{
		// Answers overlay keys with engine commands; ids carry the 1000 shift in scenes 20 and 22
		// but not in 21.
		switch (scene)
		{
			case 20:  // In-game menu
				if (inputMode == 20)
				{
					// Entry 1000 sends command 104; entries 1037, 1034, 1035 and 1036 send 128,
					// 105, 106 and 102.
					if (controlId == 1000)
					{
						engine.sendCommand(104, 0, null);
					}

					if (controlId == 1037)
					{
						engine.sendCommand(128, 0, null);
					}
					else if (controlId == 1034)
					{
						engine.sendCommand(105, -1, null);
					}
					else if (controlId == 1035)
					{
						engine.sendCommand(106, -1, null);
					}
					else if (controlId == 1036)
					{
						engine.sendCommand(102, -1, null);
					}
				}

				// Sound and vibration toggles accept modes 20 to 22 here, as on the settings page.
				if (inputMode == 20 || inputMode == 21 || inputMode == 22)
				{
					if (controlId == 1019)
					{
						setSoundEnabled(soundOn != true);
						refreshSoundLabel();
						return;
					}
					else if (controlId == 1020)
					{
						setVibrationEnabled(vibrationOn != true);
						refreshVibrationLabel();
						return;
					}
				}
				break;

			case 21:  // Short menu
				// Entry 3 sends 117; both entry 25 and back send 118.
				if (inputMode == 20)
				{
					if (controlId == 3)
					{
						engine.sendCommand(117, 0, null);
						return;
					}
					else if (controlId == 25)
					{
						engine.sendCommand(118, 0, null);
						return;
					}
				}
				else if (inputMode == 32)
				{
					engine.sendCommand(118, 0, null);
					return;
				}
				break;

			case 22:  // Stage summary
				{
					GameWorld world = engine.world;
					// The stage 3 summary has its own choices, 1033 sending 122 and 1002 sending
					// 121; other stages use select for 121, and back sends 123 on every stage.
					if (world.stage == 3)
					{
						if (inputMode == 20)
						{
							if (controlId == 1033)
							{
								engine.sendCommand(122, 0, null);
								return;
							}
							else if (controlId == 1002)
							{
								engine.sendCommand(121, 0, null);
								return;
							}
						}
						else if (inputMode == 32)
						{
							engine.sendCommand(123, 0, null);
							return;
						}
					}
					else if (inputMode == 31)
					{
						engine.sendCommand(121, 0, null);
						return;
					}
					else if (inputMode == 32)
					{
						engine.sendCommand(123, 0, null);
						return;
					}
				}
				break;
		}
	}

	/**
	 * Same command 102 as fire during the intro and back on scene 20.
	 */
	private void requestExit()
	{
		engine.sendCommand(102, -1, null);
	}

	// ====================================
	// Advanced UI Components
	// ====================================

	private int createVersionPage(int parent)
	{
		// y is both the scroller height and the first line's starting offset, so the text enters
		// from the bottom; it is the screen height less the 20-pixel header and 30 more, so 160
		// gives 110.
		int y = screenHeight - 20 - 30;
		int width = screenWidth - 10;

		// App version
		String version = MIB.getInstance()
			.getAppProperty("MIDlet-Version");
		// Both values are read with getAppProperty and filled into the menu table's format string
		// 67.
		String build = MIB.getInstance()
			.getAppProperty("Reaxion-Build");

		// Format credits with version
		String credits = engine.getStringTable(123)
			.getFormatted(67, new String[]{version, build});

		String[] wrappedCredits = getFont().wrapText(credits, screenWidth - 20);

		// Initialize scrolling state
		scrollY = y;
		// Scrolling restarts at the slowest speed and not accelerating each time the page is
		// built.
		scrollIndex = 0;
		scrollSpeed = 2;
		scrollForward = false;

		return addItem(16, parent, width, y, 15, wrappedCredits);
	}

	/**
	 * Mode 0 sets scrollForward and mode 1 clears it, so a held key speeds the credits up; fire
	 * and game action 8 return false and stay unhandled. Mode 3 repaints the item, and each
	 * repaint moves the text.
	 */
	private boolean handleScrollerKey(int item, int inputMode, int controlId)
	{
		if (inputMode == 0)
		{
			int gameAction = engine.getGameAction(controlId);
			if (gameAction == 8 || controlId == GameBase.fireKey)
			{
				return false;
			}
			scrollForward = true;
			return true;
		}
		else if (inputMode == 1)
		{
			int gameAction = engine.getGameAction(controlId);
			if (gameAction == 8 || controlId == GameBase.fireKey)
			{
				return false;
			}
			scrollForward = false;
			return true;
		}
		else if (inputMode == 3)
		{
			markDirty(item);
			return true;
		}
		return false;
	}

	private void paintScroller(Graphics g, int item)
	{
		String[] lines = (String[]) getPayload(item);
		// Speed moves by 2 per frame toward 10 while scrollForward is set, and back toward 2
		// otherwise: from 2, four held frames give 4, 6, 8 and 10.
		int lineHeight = getFont().lineHeight;

		// Update scroll speed
		if (scrollForward && scrollSpeed < 10)
		{
			scrollSpeed += 2;
		}
		else if (!scrollForward && scrollSpeed > 2)
		{
			scrollSpeed -= 2;
		}

		if (scrollSpeed < 2)
		{
			scrollSpeed = 2;
		}

		// Update scroll position
		scrollY -= scrollSpeed;

		// Once the top line has fully left, it is dropped and the offset rebased: with lineHeight
		// 12, scrollY -13 becomes -1 and scrollIndex grows by one. After the last line the text
		// restarts from the item's bottom.
		if (scrollY <= -lineHeight)
		{
			scrollY += lineHeight;
			scrollIndex++;

			if (scrollIndex >= lines.length)
			{
				scrollIndex = 0;
				scrollY = getHeight(item);
			}
		}

		// Paint visible lines
		int y = scrollY + getY(item);
		int maxY = getY(item) + getHeight(item);
		int lineIndex = scrollIndex;
		int xPos = getX(item) + getWidth(item) / 2;

		// Save clip region
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// Drawing is clipped to the item so partial lines stay inside it, and the caller's clip is
		// restored afterwards.
		g.clipRect(getAbsX(item), getAbsY(item), getWidth(item), getHeight(item));

		// Lines are drawn from scrollIndex until the next would start below the item or the lines
		// run out; 0x11 combines the MIDP HCENTER and TOP anchor bits, matching a centered x and a
		// top y.
		while (y < maxY)
		{
			getFont().drawAligned(g, lines[lineIndex], 
				xPos, y, 0x11);
			lineIndex++;

			if (lineIndex >= lines.length)
			{
				break;
			}
			y += lineHeight;
		}

		// Restore clip region
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Width fits the icons plus the "x N" count text and height the tallest icon; the payload
	 * {icons, text} is read back by paintIconList.
	 */
	private int createIconList(int parent, int[] icons, int count)
	{
		String text = new StringBuffer().append("x ").append(count).toString();
		int item = addItem(15, parent, 
			GameWorld.totalWidth(icons) + getFont().getStringWidth(text),
			GameWorld.maxHeight(icons), 0xB, 
			new Object[]{icons, text});

		anchorY(item, parent, parent, 0, 0, 0, 128);
		return item;
	}

	/**
	 * Icons sit on the item's bottom edge, and the count text is anchored at the item's right
	 * edge, centered on the parent's vertical middle (0xA is RIGHT with VCENTER).
	 */
	private void paintIconList(Graphics g, int item)
	{
		int totalHeight = getHeight(getParent(item));
		int parentY = getAbsY(getParent(item));
		Object[] data = (Object[]) getPayload(item);

		GameWorld.drawIcons(g, getAbsX(item), getAbsY(item) + getHeight(item),
			(int[]) data[0]);
		getFont().drawAligned(g, (String) data[1], 
			getAbsX(item) + getWidth(item), 
			parentY + totalHeight / 2, 0xA);
	}

	/**
	 * buildPage calls this before adding content, so the background is drawn under it. Scene 7
	 * gets a plain black fill; every other page gets the star field item.
	 */
	public final int initScene(int scene)
	{
		int result;
		if (scene == 7)
		{
			// Plain background for the prompt scene
			result = addFilledRect(rootIndex, screenWidth, screenHeight, 0);
		}
		else
		{
			// Star field animation
			animating = scene != 3 && scene != 13;
			result = addItem(12, rootIndex, screenWidth, 
				screenHeight, 0xB, null);
			// Random start point in fixed point; paintBackground divides by 1000 when drawing.
			starX = GameScreen.randomRange(0, screenWidth << 10);
			starY = GameScreen.randomRange(0, screenHeight << 10);
			starTimer = 0;
		}
		return result;
	}

	private void resetCursor()
	{
		cursor = 0;
	}

	// ====================================
	// List Management
	// ====================================

	private int createChoiceList(int parent, String[] items, int[] values, 
		boolean[] enabled, int height, boolean isTransparent)
	{
		// Payload is {items, values, enabled, slider index, transparent}; handleListKey and
		// paintChoiceList read it by these positions.
		int list = addContainer(parent, screenWidth, height);
		Object[] listData = new Object[]{items, values, enabled, null, new Boolean(isTransparent)};
		ImageStrip listStrip = engine.getStrip(101);
		int itemHeight = listStrip.height;

		// Only whole rows are shown: a 99-pixel height with 16-pixel rows gives 6 rows and a
		// 96-pixel list, and fewer items shrink it further.
		int visibleItems = Math.min(height / itemHeight, items.length);
		int listHeight = visibleItems * itemHeight;

		addItem(14, list, screenWidth, listHeight, 15, listData);

		// Create scrollbar
		int slider = addSlider(list, -1, 5, listHeight, 
			104, 3, 12, 3, false);
		anchorX(slider, -1, list, 0, 0, 0, -1);
		listData[3] = new Integer(slider);
		setSliderStep(slider, visibleItems);
		// The slider value is the first visible row, ranging from 0 to items.length -
		// visibleItems, and one step is a page.
		setMaxValue(slider, items.length - visibleItems);

		// A cursor beyond the first page is brought into view as the top row.
		if (cursor >= visibleItems)
		{
			setValue(slider, cursor);
		}

		fitToChildren(list, 0, 0, 0, 0);

		// Layout specs
		if (isTransparent)
		{
			// Numbered lists (scene 2) and plain ones (scene 11) need different text anchors on
			// the shared list specs.
			setLayoutAnchor(listItemNormal, 0x21, 0x16, 0);
			setLayoutAnchor(listItemSelected, 0x21, 0x16, 0);
			setLayoutAnchor(listItemDisabled, 0x21, 0x16, 0);
			setLayoutAnchor(listItemDisabledSelected, 0x21, 0x16, 0);
		}
		else
		{
			setLayoutAnchor(listItemNormal, 0x24, 0, 0);
			setLayoutAnchor(listItemSelected, 0x24, 0, 0);
			setLayoutAnchor(listItemDisabled, 0x24, 0, 0);
			setLayoutAnchor(listItemDisabledSelected, 0x24, 0, 0);
		}

		return list;
	}

	/**
	 * Moves the shared cursor with game actions in MIDP Canvas numbering: 1 and 6 move one row, 2
	 * and 5 a page, and 8 sends event 124 with the entry's value only when the entry is enabled.
	 */
	private boolean handleListKey(int item, int inputMode, int controlId)
	{
		Object[] data = (Object[]) getPayload(item);
		String[] items = (String[]) data[0];
		int[] values = (int[]) data[1];
		int slider = ((Integer) data[3]).intValue();
		int oldCursor = cursor;
		boolean[] enabled = (boolean[]) data[2];

		if (inputMode == 0 || inputMode == 2)
		{
			int gameAction = engine.getGameAction(controlId);

			if (gameAction == 1)
			{
				cursor--;
			}
			else if (gameAction == 6)
			{
				cursor++;
			}
			else if (gameAction == 2)
			{
				cursor -= getSliderStep(slider);
			}
			else if (gameAction == 5)
			{
				cursor += getSliderStep(slider);
			}
			else if (gameAction == 8 && enabled[cursor])
			{
				handleEvent(124, values[cursor], null);
			}

			// The cursor is clamped to the list, then the slider moves just enough to keep it
			// visible: with a step of 6, the view at 0 and the cursor at 6, the view moves to 1.
			if (cursor < 0)
			{
				cursor = 0;
			}

			if (cursor > items.length - 1)
			{
				cursor = items.length - 1;
			}

			if (cursor < getValue(slider))
			{
				setValue(slider, cursor);
			}

			if (cursor > getValue(slider) + getSliderStep(slider) - 1)
			{
				setValue(slider, cursor - getSliderStep(slider) + 1);
			}
		}

		// Returns true only when the cursor moved, after repainting and sending event 36 with the
		// new entry's value.
		if (oldCursor != cursor)
		{
			markDirty(item);
			handleEvent(36, values[cursor], null);
			return true;
		}

		return false;
	}

	/**
	 * Draws visibleItems rows from the slider value down, each styled by its enabled state and
	 * whether it is the cursor row.
	 */
	private void paintChoiceList(Graphics g, int item)
	{
		Object[] data = (Object[]) getPayload(item);
		String[] items = (String[]) data[0];
		boolean[] enabled = (boolean[]) data[2];
		int slider = ((Integer) data[3]).intValue();
		ImageStrip listStrip = engine.getStrip(101);
		boolean isTransparent = ((Boolean) data[4]).booleanValue();

		int itemHeight = listStrip.height;
		int visibleItems = Math.min(getHeight(item) / itemHeight, items.length);
		int yPos = getY(item);
		int startItem = getValue(slider);

		for (int i = 0; i < visibleItems; i++, startItem++)
		{
			int layoutId;

			if (enabled[startItem])
			{
				layoutId = (startItem == cursor) ? listItemSelected : 
					listItemNormal;
			}
			else
			{
				layoutId = (startItem == cursor) ? listItemDisabledSelected : 
					listItemDisabled;
			}

			paintBar(g, layoutId, 0, yPos, screenWidth);

			String itemText;
			if (isTransparent)
			{
				// Numbered lists count from the absolute position, so the entry at index 4 reads
				// 5. and its name whatever the scroll.
				itemText = new StringBuffer().append("")
					.append(startItem + 1).append(". ")
					.append(items[startItem]).toString();
			}
			else
			{
				itemText = items[startItem];
			}

			paintText(g, layoutId, itemText, 0, yPos, screenWidth, 
				listStrip.height);
			yPos += itemHeight;
		}
	}

	private int createTextList(int parent, String[] lines)
	{
		// The height leaves room for the 20-pixel header and 30 more, as the credits page does.
		return createTextListAt(parent, lines, screenHeight - 20 - 30);
	}

	private int createTextListAt(int parent, String[] lines, int height)
	{
		return super.addScrollableList(parent, screenWidth - 10,
			height, lines, 
			getFont().lineHeight, 36, 0x60, 
			0, 104, 5, 3, 12, 3);
	}

	/**
	 * The Boolean payload asks paintRow for a top divider; the bottom divider is always drawn.
	 */
	public final int createRow(int parent, int height, boolean hasBorder)
	{
		return addItem(13, parent, screenWidth, height, 0xB, 
			new Boolean(hasBorder));
	}

	/**
	 * Main captions use the small spec trio; secondary ones use the large specs, with the plain
	 * spec also used for disabled.
	 */
	public final int createCaption(int parent, int id, String text)
	{
		return super.addText(parent, id, screenWidth, text, 
			smallFontSelected, smallFont, smallFontDisabled);
	}

	private int createSecondaryCaption(int parent, int id, String text)
	{
		return super.addText(parent, id, screenWidth, text, 
			largeFontSelected, largeFont, largeFont);
	}

	private void paintRow(Graphics g, int item)
	{
		g.setColor(0x00000000);
		g.fillRect(getAbsX(item), getAbsY(item), getWidth(item), getHeight(item));

		if (((Boolean) getPayload(item)).booleanValue())
		{
			paintDivider(g, getAbsY(item));
		}
		paintDivider(g, getAbsY(item) + getHeight(item));
	}

	/**
	 * A 1-pixel white line across the screen, covered at each end by a 34-pixel cap from strip
	 * 103: its left part on the left and its right part on the right.
	 */
	private void paintDivider(Graphics g, int y)
	{
		ImageStrip dividerStrip = engine.getStrip(103);
		g.setColor(0xFFFFFF);
		g.fillRect(0, y, screenWidth, 1);
		dividerStrip.drawRegion(g, 0, y, 0, 0, 34, dividerStrip.height);
		dividerStrip.drawRegion(g, screenWidth - 34, y, 
			dividerStrip.width - 34, 0, 34, dividerStrip.height);
	}

	// ====================================
	// Background and Star Fields
	// ====================================

	private void paintBackground(Graphics g)
	{
		// Animation advances inside painting, once per call: the far layer moves 1 pixel and the
		// near one 3 per frame, and the star jumps to a random spot every 35 frames.
		if (animating)
		{
			// Update background offsets
			bgOffsetA += 1000;
			if (bgOffsetA >= 128000)
			{
				bgOffsetA -= 128000;
			}

			bgOffsetB += 3000;
			if (bgOffsetB >= 128000)
			{
				bgOffsetB -= 128000;
			}

			// Update star field
			starTimer += 100;
			if (starTimer >= 3500)
			{
				starTimer = 0;
				starX = GameScreen.randomRange(0, (screenWidth + 15) * 1000);
				starY = GameScreen.randomRange(0, (screenHeight - 15) * 1000);
			}
		}

		// Clear screen
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Draw background layers
		ImageStrip bgClouds = engine.getStrip(128);
		ImageStrip fgClouds = engine.getStrip(127);

		int bgOffset = bgOffsetA / 1000;
		int fgOffset = bgOffsetB / 1000;

		// Each offset moves its layer's origin diagonally as it grows, and the drawn size grows by
		// the same amount, so the layer still covers the screen.
		bgClouds.drawSized(g, -bgOffset, -bgClouds.height + bgOffset,
			screenWidth + bgOffset, screenHeight + bgClouds.height - bgOffset);

		fgClouds.drawSized(g, -fgOffset, -fgClouds.height + fgOffset,
			screenWidth + fgOffset, screenHeight + fgClouds.height - fgOffset);

		// Draw star flash
		if (animating && starTimer < 500)
		{
			ImageStrip starStrip = engine.getStrip(129);

			// The flash plays over the first five frames after a jump: starTimer 0 to 400 gives
			// frameIndex 0 to 4 and strip frames 0, 1, 2, 2, 1, each shifted by starSizes.
			int frameIndex = starTimer * 6 / 500;
			int frame = frameIndex;
			if (frameIndex > 4)
			{
				return;
			}

			if (frame > 2)
			{
				frame = 5 - frame;
			}

			int frameWidth = starStrip.width / 3;

			starStrip.drawRegion(g, starX / 1000 - starSizes[frameIndex],
				starY / 1000 + starSizes[frameIndex], 
				frameWidth * frame, 0, 
				frameWidth, starStrip.height);
		}
	}

	// ====================================
	// Event Handling
	// ====================================

	public final boolean dispatchKey(int item, int inputMode, int controlId, Object state)
	{
		// Own item types take their keys first; type 15 only takes ticks, and its other keys and
		// every other type fall to the load controller and then FormManager. Lists, scrollers and
		// the background return their own answer without that fallback.
		switch (getType(item))
		{
			case 12:  // Background
				if (inputMode == 3 && animating)
				{
					// The whole form repaints on each tick while the stars animate, since
					// paintBackground only moves them when it paints.
					invalidateAll();
					return true;
				}
				return false;

			case 14:  // List
				return handleListKey(item, inputMode, controlId);

			case 15:  // Icon list
				if (inputMode == 3)
				{
					markDirty(item);
					return true;
				}
				break;

			case 16:  // Scroller
				return handleScrollerKey(item, inputMode, controlId);
		}

		// Delegate to overlay
		if (loadController.handleItemEvent(item, inputMode, controlId, state))
		{
			return true;
		}

		return super.dispatchKey(item, inputMode, controlId, state);
	}

	/**
	 * Every item, of any type, is afterwards offered to the load controller to draw over.
	 */
	public final void paintItem(Graphics g, int item)
	{
		switch (getType(item))
		{
			case 12:  // Background
				paintBackground(g);
				break;

			case 13:  // Row
				paintRow(g, item);
				break;

			case 14:  // List
				paintChoiceList(g, item);
				break;

			case 15:  // Icon list
				paintIconList(g, item);
				break;

			case 16:  // Scroller
				paintScroller(g, item);
				break;

			default:
				super.paintItem(g, item);
				break;
		}

		// Delegate to overlay
		loadController.paintItem(g, item);
	}

	// ====================================
	// Positioning Helpers
	// ====================================

	public final void layoutItem(int item, int parent)
	{
		// Ties the item to parent on both sides of both axes; alignItem below ties only one
		// vertical side and leaves the other at -1.
		anchorX(item, parent, parent, 0, 0, 0, 128);
		anchorY(item, parent, parent, 0, 0, 0, 128);
	}

	public final void alignItem(int item, int parent)
	{
		anchorY(item, -1, parent, 0, 0, 0, -1);
	}

	public final int addItem(int type, int parent, int width, int height, 
		int align, Object data)
	{
		return super.addItem(type, parent, width, height, align, data);
	}

	public final boolean handleSliderKey(int slider, int buttonState, 
		int keyCode, Object actionData)
	{
		return super.handleSliderKey(slider, buttonState, keyCode, actionData);
	}

	// ====================================
	// Rendering
	// ====================================

	public final void paint(Graphics g)
	{
		// Intro scenes 8 and 9 skip the form and draw only the intro.
		if (currentId != 9 && currentId != 8)
		{
			super.paint(g);
			return;
		}
		paintIntro(g);
	}

	public final void updateTick()
	{
		// Only the intro needs a clock; pages animate by being repainted.
		if (currentId == 9 || currentId == 8)
		{
			updateTimer();
		}
	}

	/**
	 * Each step is capped at 200 ms, so a stall or pause moves the intro forward by no more than
	 * that.
	 */
	private void updateTimer()
	{
		long currentTime = System.currentTimeMillis();
		int deltaTime = (int) (currentTime - lastTickMillis);

		if (deltaTime > 200)
		{
			deltaTime = 200;
		}

		// Update blink timer
		blinkTimer += deltaTime;
		if (blinkTimer > 400)
		{
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}

		lastTickMillis = currentTime;
		elapsedTime += deltaTime;

		// Handle intro timing
		if (introMode == 1 && elapsedTime > 18600)
		{
			finishIntro();
		}

		// The title animation ends after 18600 ms of intro time; the logo stage ends at 6000, when
		// advanceIntro opens prompt scene 7 and the clock stops because updateTick runs only in
		// scenes 8 and 9.
		if (introMode == 0 && elapsedTime >= 6000)
		{
			advanceIntro();
		}
	}

	/**
	 * Timeline in intro milliseconds: three logos of 2000 each up to 6000, then the panel rises,
	 * slide-in and mascot start at 7250, a flash from 9500 to 10100, shake and subtitle from
	 * 10100, the logo widens from 13600 and the end logo appears at 15100.
	 */
	private void paintIntro(Graphics g)
	{
		// Clear screen
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// The translation is reset first because the shake below adds to it and nothing undoes it
		// within the frame.
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Intro animation sequence
		if (elapsedTime < 2000)
		{
			// progress runs 0 to 99 within each logo's 2000 ms, so 1000 ms into the first gives
			// 50.
			paintFade(g, 138, (elapsedTime - 0) * 100 / 2000);
		}
		else if (elapsedTime < 4000)
		{
			paintFade(g, 136, (elapsedTime - 2000) * 100 / 2000);
		}
		else if (elapsedTime < 6000)
		{
			paintFade(g, 137, (elapsedTime - 4000) * 100 / 2000);
		}

		// Screen shake effect
		if (elapsedTime > 10100 && elapsedTime < 10500)
		{
			// Offsets 8, 0, 3, 0 cycle one per painted frame, so the shake's pace follows the
			// paint rate.
			g.translate(0, shakeOffsets[shakeIndex]);
			shakeIndex++;
			if (shakeIndex >= shakeOffsets.length)
			{
				shakeIndex = 0;
			}
		}

		// Paint intro elements
		if (elapsedTime > 6000)
		{
			// Call order sets layering, later pieces covering earlier ones; paintPanel also
			// updates sceneY, which the later pieces read.
			paintPanel(g);
		}

		if (elapsedTime > 7250)
		{
			paintSlideIn(g);
		}

		if (elapsedTime > 10100)
		{
			paintTitle(g);
		}

		if (elapsedTime > 10100 && elapsedTime < 11600)
		{
			paintSubtitle(g);
		}

		if (elapsedTime > 7250)
		{
			paintMascot(g);
		}

		if (elapsedTime > 9500 && elapsedTime < 10100)
		{
			paintFlash(g);
		}

		if (elapsedTime > 13600)
		{
			paintLogo(g);
		}

		if (elapsedTime > 15100)
		{
			paintEndLogo(g);
		}
	}

	/**
	 * Centered below logo 124; for the first second, black bars every 6 pixels shrink over it with
	 * height 8 - progress / 5, so 8 at the start, 4 at 200 ms and none from 400 ms.
	 */
	private void paintEndLogo(Graphics g)
	{
		int timer = elapsedTime - 15100;
		int fadeProgress = timer * 100 / 1000;

		ImageStrip endStrip = engine.getStrip(139);
		ImageStrip logoStrip = engine.getStrip(124);

		int x = screenWidth - endStrip.width >> 1;
		int y = 6 + logoStrip.height;
		int height = endStrip.height;
		int width = endStrip.width;

		// Draw logo
		endStrip.draw(g, x, y);

		if (fadeProgress < 100)
		{
			int fadeHeight = 8 - (fadeProgress / 5);

			// Draw fade lines
			g.setColor(0x00000000);
			g.setClip(x, y, width, height);

			for (int i = y; i < y + height + 6; i += 6)
			{
				g.fillRect(x, i - (fadeHeight >> 1), width, fadeHeight);
			}

			// The clip is reset to the full screen, not to an earlier clip.
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Reveals the logo from its middle over 1000 ms: half way, a 120-pixel logo shows its middle
	 * 60 pixels from source x 30. The shift applies after the subtraction, so x is (screenWidth -
	 * width) / 2.
	 */
	private void paintLogo(Graphics g)
	{
		int timer = elapsedTime - 13600;
		ImageStrip logoStrip = engine.getStrip(124);

		int width;
		if (elapsedTime < 14600)
		{
			width = logoStrip.width * timer / 1000;
		}
		else
		{
			width = logoStrip.width;
		}

		logoStrip.drawRegion(g, screenWidth - width >> 1, 6,
			(logoStrip.width - width) / 2, 0, width, logoStrip.height);
	}

	/**
	 * Four frames over 600 ms, timer * 4 / 600 giving 0 to 3, placed relative to the panel.
	 */
	private void paintFlash(Graphics g)
	{
		int timer = elapsedTime - 9500;
		ImageStrip flashStrip = engine.getStrip(145);
		int frameWidth = flashStrip.width / 4;
		int frameIndex = timer * 4 / 600;

		flashStrip.drawRegion(g, 11 + sceneX, sceneY - 39,
			frameIndex * frameWidth, 0, frameWidth, flashStrip.height);
	}

	/**
	 * Slides 10 pixels right over the first 1000 ms, then holds.
	 */
	private void paintTitle(Graphics g)
	{
		int timer = elapsedTime - 10100;
		if (timer > 1000)
		{
			timer = 1000;
		}

		ImageStrip titleStrip = engine.getStrip(146);
		titleStrip.draw(g, sceneX + 24 + (10 * timer / 1000), sceneY + 26);
	}

	/**
	 * Seven frames over 1500 ms at three fixed offsets; the middle copy runs one frame ahead until
	 * frame 6, so every copy stays within frames 0 to 6.
	 */
	private void paintSubtitle(Graphics g)
	{
		int timer = elapsedTime - 10100;
		ImageStrip subtitleStrip = engine.getStrip(147);
		int frameWidth = subtitleStrip.width / 7;
		int frameIndex = timer * 7 / 1500;

		for (int i = 0; i < 3; i++)
		{
			int frame = frameIndex + (i == 1 && frameIndex < 6 ? 1 : 0);
			subtitleStrip.drawRegion(g, logoOffsetX[i] + sceneX, 
				logoOffsetY[i] + sceneY, 
				frameWidth * frame, 0,
				frameWidth, subtitleStrip.height);
		}
	}

	/**
	 * Rises out of the panel's bottom right by its own height over 1250 ms.
	 */
	private void paintSlideIn(Graphics g)
	{
		int timer = elapsedTime - 7250;
		ImageStrip slideStrip = engine.getStrip(141);
		int yOffset;

		if (timer > 1250)
		{
			yOffset = slideStrip.height;
		}
		else
		{
			yOffset = slideStrip.height * timer / 1250;
		}

		slideStrip.draw(g, sceneX + sceneWidth - slideStrip.width,
			sceneY + sceneBottom - yOffset);
	}

	/**
	 * The mascot rises from the panel bottom to 90 over 1250 ms. Between 11600 and 13600 the eyes
	 * take t * 9 / 2000, remapped to 0, 1, 2, 3, 3, 3, 4, 5, 6; the hat shows only with frame 0
	 * and blinkOn.
	 */
	private void paintMascot(Graphics g)
	{
		ImageStrip mascotStrip = engine.getStrip(142);
		ImageStrip eyesStrip = engine.getStrip(143);
		ImageStrip hatStrip = engine.getStrip(144);

		int timer = elapsedTime - 7250;
		int yOffset;
		int frameWidth = eyesStrip.width / 7;
		int frame = 0;

		if (timer > 1250)
		{
			yOffset = 90;
		}
		else
		{
			yOffset = sceneBottom - (sceneBottom - 90) * timer / 1250;
		}

		if (elapsedTime > 11600 && elapsedTime < 13600)
		{
			frame = (elapsedTime - 11600) * 9 / 2000;
			if (frame > 4)
			{
				frame -= 2;
			}
			else if (frame > 3)
			{
				frame--;
			}
		}

		// Draw mascot components
		mascotStrip.draw(g, 32 + sceneX, sceneY + yOffset);
		eyesStrip.drawRegion(g, 72 + sceneX, sceneY + yOffset - 4, 
			frame * frameWidth, 0, frameWidth, eyesStrip.height);

		if (blinkOn && frame == 0)
		{
			hatStrip.draw(g, 77 + sceneX, sceneY + yOffset + 17);
		}
	}

	/**
	 * The panel rises from the screen bottom by its height over 2500 ms; from 13600 sceneY is left
	 * alone, so pieces placed from it hold still.
	 */
	private void paintPanel(Graphics g)
	{
		int timer = elapsedTime - 6000;
		ImageStrip panelStrip = engine.getStrip(140);

		if (elapsedTime < 13600)
		{
			if (timer > 2500)
			{
				sceneY = screenHeight - panelStrip.height;
			}
			else
			{
				sceneY = screenHeight - (panelStrip.height * timer / 2500);
			}
		}

		panelStrip.draw(g, sceneX, sceneY);
	}

	/**
	 * Black bars every 6 pixels over the image make the fade: progress 0 to 24 gives heights 8 to
	 * 4, 25 to 74 no bars, 75 to 99 heights 3 to 7. Even heights are then made odd, so 8 becomes 7
	 * and 4 becomes 3.
	 */
	private void paintFade(Graphics g, int stripId, int progress)
	{
		ImageStrip strip = engine.getStrip(stripId);

		int x = screenWidth - strip.width >> 1;
		int y = screenHeight - strip.height >> 1;
		int height = strip.height;
		int width = strip.width;

		strip.draw(g, x, y);

		// Calculate fade effect
		int fadeHeight = 0;
		if (progress < 25)
		{
			fadeHeight = 8 - (progress / 5);
		}
		else if (progress < 75)
		{
			return;
		}
		else if (progress < 100)
		{
			fadeHeight = (progress - 60) / 5;
		}

		// Force an odd line height
		int alignedHeight = fadeHeight + (fadeHeight % 2 - 1);

		// Draw fade lines
		g.setColor(0x00000000);
		for (int i = 0; i < y + height + 6; i += 6)
		{
			g.fillRect(x, i - (alignedHeight >> 1), width, alignedHeight);
		}
	}

	// ====================================
	// Intro Control
	// ====================================

	private void startTitleAnimation()
	{
		// Starts at 6000 to skip the logos, with the clock base reset so the first tick adds
		// little; scene 9 is set without history, and the panel is centered and placed just below
		// the screen.
		introMode = 1;
		lastTickMillis = System.currentTimeMillis();
		setCurrent(9);

		elapsedTime = 6000;
		sceneY = screenHeight;

		sceneBottom = engine.getStrip(140).height;
		sceneWidth = engine.getStrip(140).width;
		sceneX = screenWidth - sceneWidth >> 1;
	}

	private void startLogos()
	{
		// Same setup as the title animation, with the clock at 0 for the logo stage.
		introMode = 0;
		lastTickMillis = System.currentTimeMillis();
		setCurrent(9);

		elapsedTime = 0;
		sceneY = screenHeight;

		sceneBottom = engine.getStrip(140).height;
		sceneWidth = engine.getStrip(140).width;
		sceneX = screenWidth - sceneWidth >> 1;
	}

	/**
	 * A key skips to the start of the next logo; during the third it opens prompt scene 7.
	 */
	private void advanceIntro()
	{
		if (elapsedTime < 2000)
		{
			elapsedTime = 2000;
		}
		else if (elapsedTime < 4000)
		{
			elapsedTime = 4000;
		}
		else
		{
			setScene(7);
		}
	}

	private void finishIntro()
	{
		// Leaves the intro: the engine switches away from this screen and the load controller
		// starts.
		engine.switchTo(11);
		startLoadController();
	}
}
