/*
 * Runs the game's main canvas as a singleton. It owns the game state, the menu, pause and prompt
 * screens, and the handlers for per-item events. Menu selections and soft-key commands only record
 * requests: a pending state, a resume flag, or the highscore and help flags. step then consumes
 * those requests, snapshots settings and calls Renderer.changeState, and enterState tears down and
 * rebuilds the per-state resources. dispatchStateEvent and dispatchItemEffects run handlers chosen
 * by an item's class flags and an event type. Those handlers pass item ids to one another through
 * GameData.currentId, otherId and currentItem, and they bracket each walk of a group with
 * Almanac.groupDepth.
 */
package app.cupid;

import app.highscores.GridContainer;
import app.highscores.HighscoreScreen;
import app.highscores.MenuItem;
import app.highscores.OptionList;
import app.highscores.ScrollingText;
import app.highscores.SelectionListener;
import app.highscores.Widget;
import app.world.Collection;
import app.world.Command;
import app.world.Form;
import app.world.GameData;
import app.world.IdList;
import app.world.Item;
import app.world.Renderable;
import app.world.Renderer;
import app.world.Storage;
import app.world.ViewTransform;
import app.timer.TimerEvent;
import app.timer.TimerQueue;
import platforms.Android.Graphics;
import platforms.Android.GameView;
import platforms.common.Label;
import platforms.common.StringTable;

import java.io.IOException;
import java.util.Stack;

public final class CupidCanvas extends BaseCanvas implements SelectionListener, Renderable {

	/**
	 * Set by initialize. The static helpers, including the jingles and dispatchItemEffects, reach
	 * the canvas through this field, so initialize must run before any of them.
	 */
	public static CupidCanvas instance;

	/**
	 * enterState compares newState with this stage to decide whether to load sounds and play a
	 * jingle. step compares currentStage with it to hold back the highscore and help screens.
	 */
	public static int splashStage = 0;

	/**
	 * -1 means not yet computed. It is set once to screenHeight / 5, for example 160 on an
	 * 800-pixel-high screen, and then reused by every rebuilt pause menu.
	 */
	private static int menuHeight = -1;

	public static int screenOffsetX = 0;

	public static int screenOffsetY = 0;

	/**
	 * Snapshot taken by saveSettings just before each requested state change in step. The restart
	 * menu item reads it back through restoreSettings.
	 */
	private static int savedGameTime = 0;

	private static int savedGameSpeed = 0;

	/**
	 * True only while enterState is running. It is set at the start of the teardown and cleared
	 * after the final sleep.
	 */
	private static boolean transitioning = false;

	/**
	 * Sized 2 and 5 to hold the copies of GameData.persistentVars and GameData.globalVars made by
	 * saveSettings.
	 */
	private static int[] savedPersistentVars = new int[2];

	private static int[] savedGlobalVars = new int[5];

	private MenuItem playButton;

	private ScrollingText helpScreen;

	private ScrollingText scoreScreen;

	private GridContainer menuGrid;

	private HighscoreScreen highscoreScreen;

	private GridContainer settingsScreen;

	private GridContainer pauseMenu;

	private GridContainer overlay;

	private GridContainer messageScreen;

	/**
	 * The text of the prompt now built into messageScreen. onItemSelected compares it with
	 * strings[57] and strings[104] to decide what the yes and no items mean.
	 */
	private String pendingMessage;

	private MenuItem startItem;

	private MenuItem settingsItem;

	private MenuItem highscoreItem;

	private MenuItem helpItem;

	private MenuItem scoreItem;

	private MenuItem resumeItem;

	private MenuItem mainMenuItem;

	private MenuItem restartItem;

	private MenuItem yesItem;

	private MenuItem noItem;

	private MenuItem exitItem;

	private OptionList soundSlider;

	private OptionList musicSlider;

	private MenuItem clearRecordsItem;

	/**
	 * Makes sure the offscreen buffer is fetched from the surface only once, on the first
	 * enterState.
	 */
	private boolean bufferAcquired = false;

	/**
	 * Timer events queued during a frame. step hands them to TimerQueue and then empties the
	 * stack, and enterState discards any left over.
	 */
	public Stack pendingEvents = new Stack();

	/**
	 * Picks the jingle enterState plays on entering the splash stage: 4 menu, 3 victory, 2 heart,
	 * 1 defeat. Any other value plays none.
	 */
	public int jingle = 0;

	public int stateB = 0;

	/**
	 * Starts at -1. stageHasMenu and step compare it with other stages, and the restart item
	 * requests it again.
	 */
	public int currentStage = -1;

	/**
	 * -1 means no request. setPendingState sets it, and step clears it when it acts on it.
	 */
	private int pendingState = -1;

	private boolean pendingFlag = false;

	public int scoreValue = 0;

	public int bestScore = 0;

	/**
	 * Passed to gameState.paint on every paint as the background fill.
	 */
	public int backgroundColor = 0xffffff;

	/**
	 * Set by resumeCommand or requestResume. step acts on it once and then clears it.
	 */
	private boolean resumeRequested = false;

	private final int defaultColor = 0xff000000;

	private boolean ready = false;

	/**
	 * Gates the pause menu in onCommand. enterState sets it back to true whenever the new stage
	 * has a menu.
	 */
	private boolean menuEnabled = true;

	private boolean locked = true;

	/**
	 * The highscore and help flags are one-shot requests. step clears each one on the first frame
	 * outside the splash stage, even if it does not show the screen.
	 */
	private boolean highscoreNeeded = false;

	private boolean helpNeeded = false;

	/**
	 * Set when restart is chosen and cleared by startRun.
	 */
	public boolean restarted = false;

	/**
	 * These commands are compared by identity in onCommand. menuCommand is attached to both
	 * overlay soft keys, so either key opens the pause menu.
	 */
	private Command menuCommand = new Command(StringTable.strings[78], 8);

	private Command exitCommand = new Command(StringTable.strings[79], 7);

	private Command selectCommand = new Command(StringTable.strings[80], 8);

	private Command resumeCommand = new Command(StringTable.strings[38], 2);

	private Command okCommand = new Command(StringTable.strings[81], 8);

	private Form form = null;

	/**
	 * Stage ids that get no overlay or pause menu, and for which menuCommand is ignored. It is
	 * read once at construction.
	 */
	private int[] stagesWithoutMenu = GameData.intLists[12];

	/**
	 * gameState and gameStateRef both hold the same Almanac instance, so the handlers use them
	 * interchangeably.
	 */
	public Almanac gameState = null;

	private Almanac gameStateRef = null;

	private SpriteLoader spriteLoader;

	private CupidCanvas(GameView view) {
		super(view);
		// The Almanac must exist before any component is built, because every component receives
		// it.
		gameState = Almanac.getInstance();
		gameStateRef = gameState;
		components.addElement(gameState);
		spriteLoader = new SpriteLoader(this, gameState);
		// TimerQueue must be initialized here so that TimerQueue.getInstance returns the queue
		// when it is added to components below.
		TimerQueue.initialize(gameState, this);
		components.addElement(new TrackerManager(this, gameStateRef));
		components.addElement(new KeyDebouncer(this, gameStateRef));
		components.addElement(new ActivityTicker(this, gameStateRef));
		components.addElement(new PairStateScheduler(this, gameStateRef));
		components.addElement(new RegionFlags(this, gameStateRef));
		components.addElement(TimerQueue.getInstance());
		new Scheduler(this, gameState);
	}

	/**
	 * Queues two data lists and one tone, starts playback and refreshes the canvas. Like the other
	 * jingles, it goes through getInstance.
	 */
	private static void playVictoryJingle() {
		StringTable.enqueue(GameData.intLists[5]);
		StringTable.enqueue(GameData.shortLists[35]);
		StringTable.enqueueTone(0x5000D);
		StringTable.play();
		CupidCanvas.getInstance().refresh();
	}

	/**
	 * Queues three data lists in order, then plays them and refreshes the canvas.
	 */
	private static void playHeartJingle() {
		StringTable.enqueue(GameData.intLists[2]);
		StringTable.enqueue(GameData.shortLists[31]);
		StringTable.enqueue(GameData.intLists[3]);
		StringTable.play();
		CupidCanvas.getInstance().refresh();
	}

	/**
	 * Queues two tones only, then plays them and refreshes the canvas.
	 */
	private static void playDefeatJingle() {
		StringTable.enqueueTone(0x20004);
		StringTable.enqueueTone(0x30004);
		StringTable.play();
		CupidCanvas.getInstance().refresh();
	}

	/**
	 * Snapshots gameTime, gameSpeed, persistentVars and globalVars before a state change. The
	 * copies use the GameData array lengths, so those arrays must not be longer than 2 and 5
	 * respectively.
	 */
	private final static void saveSettings() {
		savedGameTime = gameTime;
		savedGameSpeed = gameSpeed;
		System.arraycopy(GameData.persistentVars, 0, savedPersistentVars, 0,
				GameData.persistentVars.length);
		System.arraycopy(GameData.globalVars, 0, savedGlobalVars, 0,
				GameData.globalVars.length);
		GameData.saveState();
	}

	/**
	 * Reverses saveSettings. The speed goes through setGameSpeed instead of a direct assignment.
	 * The copies use the GameData array lengths, so they match the snapshot sizes.
	 */
	private final static void restoreSettings() {
		gameTime = savedGameTime;
		setGameSpeed(savedGameSpeed);
		System.arraycopy(savedPersistentVars, 0, GameData.persistentVars, 0,
				GameData.persistentVars.length);
		System.arraycopy(savedGlobalVars, 0, GameData.globalVars, 0,
				GameData.globalVars.length);
	}

	/**
	 * Drops the lazily built screens so they are created again at the current screen size.
	 */
	private final void resetScreens() {
		helpScreen = null;
		scoreScreen = null;
		highscoreScreen = null;
		settingsScreen = null;
		messageScreen = null;
	}

	private final void createHighscoreScreen() {
		highscoreScreen = new HighscoreScreen(screenWidth, screenHeight, getInstance(), Label.fonts[0]);
	}


	/**
	 * Builds a scrolling text screen at full screen size with the first font.
	 */
	private final void createHelpScreen() {
		String[] helpText = { "Love is in the air", "",
				"Help cupid hit the hearts", " and bring the two lovers ",
				"together", "", "Created by studio.example" };
		String[] helpUrls = { "" };
		helpScreen = new ScrollingText(screenWidth, screenHeight, helpText, instance,
				Label.fonts[0]);
	}

	/**
	 * The sliders must already exist, because setUp builds them. The order of the children sets
	 * the menu order: resume, sound, music, main menu, restart, exit.
	 */
	private final void createPauseMenu() {
		if (menuHeight < 0) {
			menuHeight = screenHeight / 5;
		}

		// The starting box is inset by one eighth of the width on each side and by menuHeight at
		// the top and bottom. On a 480x800 screen that gives x 60, y 160, width 360 and height
		// 480.
		pauseMenu = new GridContainer(screenWidth / 8, menuHeight, screenWidth - (screenWidth / 4),
				screenHeight - menuHeight * 2, 2, 1, 7, this,
				Label.fonts[0]);

		resumeItem = createMenuItem(pauseMenu, StringTable.strings[65], false);
		pauseMenu.addChild(soundSlider);
		pauseMenu.addChild(musicSlider);
		mainMenuItem = createMenuItem(pauseMenu, StringTable.strings[66], false);
		restartItem = createMenuItem(pauseMenu, StringTable.strings[67], false);
		exitItem = createMenuItem(pauseMenu, StringTable.strings[79], false);

		pauseMenu.init();
		// After init the real size is known, so the menu is centred again from its measured height
		// and width.
		pauseMenu.setY((screenHeight - pauseMenu.getHeight()) / 2);
		pauseMenu.setX((screenWidth - pauseMenu.getWidth()) / 2);
		pauseMenu.setListener(this);
	}

	private final void createOverlay() {
		// A full-screen container whose two soft keys both carry menuCommand.
		overlay = new GridContainer(0, 0, screenWidth, screenHeight, 3, 2, 4,
				instance, Label.fonts[0]);
		overlay.setLeftCommand(menuCommand);
		overlay.setRightCommand(menuCommand);
		overlay.makeModeless();
		overlay.setListener(this);
	}

	/**
	 * Returns true only when currentStage is not one of stagesWithoutMenu.
	 */
	private final boolean stageHasMenu() {
		// A linear scan over the list. An empty list makes every stage count as having a menu.
		for (int i = 0; i < stagesWithoutMenu.length; i++) {
			if (stagesWithoutMenu[i] == currentStage) {
				return false;
			}
		}
		return true;
	}

	private void enableMenu() {
		menuEnabled = true;
	}

	/**
	 * The item is added to the parent in call order. A selected-state font is given only when
	 * hasSelectedFont is true.
	 */
	private final MenuItem createMenuItem(GridContainer parent,
			String itemText, boolean hasSelectedFont) {
		MenuItem created = null;
		if (!hasSelectedFont) {
			created = new MenuItem(itemText, Label.fonts[0], null);
		} else {
			created = new MenuItem(itemText, Label.fonts[0], Label.fonts[1]);
		}
		created.setListener(this);
		parent.addChild(created);
		return created;
	}

	/**
	 * Runs the effects attached to an item for one event type. Most flags react only to eventType
	 * 4; flag 37 reacts to 8 and flag 45 to both 4 and 6. GameData.currentId and otherId are
	 * left pointing at the item and at the last target visited, not restored.
	 */
	public final static void dispatchItemEffects(int eventType, Item item) {
		IdList targets;
		CupidCanvas appRef = CupidCanvas.instance;
		Almanac gameRef = appRef.gameState;
		// Both ids start as the item's index. Each group walk below then moves otherId to the
		// target it is visiting.
		GameData.otherId = GameData.currentId = gameRef.indexOf(item);
		// The flag checks are independent ifs in source order, so one item with several flags runs
		// every matching block in turn.
		if (item.hasClass((short) 21) && eventType == 4) {
			// Each group walk bumps groupDepth for that group while iterating and drops it
			// afterwards, clamping at zero so an unmatched decrement cannot leave a negative lock
			// count.
			targets = Almanac.groups[39];
			Almanac.groupDepth[39]++;
			for (int i = 0; i < targets.count; i++) {
				// Slots holding -1 are empty and are skipped. otherId is set to the target id
				// before the Scheduler call, so the callee can read it from GameData.
				if (targets.ids[i] != -1) {
					Scheduler.releaseItems(
							GameData.otherId = targets.ids[i],
							((Integer) GameData.levelMarkers
									.get(GameData.currentId)).intValue());
				}
			}
			Almanac.groupDepth[39]--;
			if (Almanac.groupDepth[39] < 0) {
				Almanac.groupDepth[39] = 0;
			}
		}
		// Flag 23 walks group 39 and calls clearEntry with the item's levelMarkers value.
		if (item.hasClass((short) 23) && eventType == 4) {
			targets = Almanac.groups[39];
			Almanac.groupDepth[39]++;
			for (int i = 0; i < targets.count; i++) {
				if (targets.ids[i] != -1) {
					Scheduler.clearEntry(
							GameData.otherId = targets.ids[i],
							((Integer) GameData.levelMarkers
									.get(GameData.currentId)).intValue());
				}
			}
			Almanac.groupDepth[39]--;
			if (Almanac.groupDepth[39] < 0) {
				Almanac.groupDepth[39] = 0;
			}
		}
		// Flag 17 branches on levelMisc: exactly 5760 walks group 40 with clearKeys, and any
		// other value walks group 39 with clearLayers.
		if (item.hasClass((short) 17) && eventType == 4) {
			if (((Integer) GameData.levelMisc.get(GameData.currentId))
					.intValue() == 5760) {
				targets = Almanac.groups[40];
				Almanac.groupDepth[40]++;
				for (int i = 0; i < targets.count; i++) {
					if (targets.ids[i] != -1) {
						Scheduler.clearKeys(
								GameData.otherId = targets.ids[i],
								((Integer) GameData.levelMarkers
										.get(GameData.currentId)).intValue());
					}
				}
				Almanac.groupDepth[40]--;
				if (Almanac.groupDepth[40] < 0) {
					Almanac.groupDepth[40] = 0;
				}
			} else {
				targets = Almanac.groups[39];
				Almanac.groupDepth[39]++;
				for (int i = 0; i < targets.count; i++) {
					if (targets.ids[i] != -1) {
						Scheduler.clearLayers(
								GameData.otherId = targets.ids[i],
								((Integer) GameData.levelMarkers
										.get(GameData.currentId)).intValue());
					}
				}
				Almanac.groupDepth[39]--;
				if (Almanac.groupDepth[39] < 0) {
					Almanac.groupDepth[39] = 0;
				}
			}
		}
		// Flag 18 walks group 40 and calls clearLinks with the item's levelMarkers value.
		if (item.hasClass((short) 18) && eventType == 4) {
			targets = Almanac.groups[40];
			Almanac.groupDepth[40]++;
			for (int i = 0; i < targets.count; i++) {
				if (targets.ids[i] != -1) {
					Scheduler.clearLinks(GameData.otherId = targets.ids[i],
							((Integer) GameData.levelMarkers
									.get(GameData.currentId)).intValue());
				}
			}
			Almanac.groupDepth[40]--;
			if (Almanac.groupDepth[40] < 0) {
				Almanac.groupDepth[40] = 0;
			}
		}
		// Flag 22 walks group 39 and calls startFall with the item's levelMarkers value.
		if (item.hasClass((short) 22) && eventType == 4) {
			targets = Almanac.groups[39];
			Almanac.groupDepth[39]++;
			for (int i = 0; i < targets.count; i++) {
				if (targets.ids[i] != -1) {
					Scheduler.startFall(
							GameData.otherId = targets.ids[i],
							((Integer) GameData.levelMarkers
									.get(GameData.currentId)).intValue());
				}
			}
			Almanac.groupDepth[39]--;
			if (Almanac.groupDepth[39] < 0) {
				Almanac.groupDepth[39] = 0;
			}
		}
		if (item.hasClass((short) 26) && eventType == 4) {
			// Flag 26 loops animation 6 on the item first, then clears layers across group 39.
			GameData.currentItem = gameRef.getItem(GameData.currentId);
			Renderer.loopAnimation(gameRef, GameData.currentItem, 6);
			targets = Almanac.groups[39];
			Almanac.groupDepth[39]++;
			for (int i = 0; i < targets.count; i++) {
				if (targets.ids[i] != -1) {
					Scheduler.clearLayers(
							GameData.otherId = targets.ids[i],
							((Integer) GameData.levelMarkers
									.get(GameData.currentId)).intValue());
				}
			}
			Almanac.groupDepth[39]--;
			if (Almanac.groupDepth[39] < 0) {
				Almanac.groupDepth[39] = 0;
			}
		}
		// Flag 36 subtracts 2880 from the levelTraps value of each id in group 16, for example
		// 8640 becomes 5760. It then loops animation 7 on the item and hides it.
		if (item.hasClass((short) 36) && eventType == 4) {
			targets = Almanac.groups[16];
			Almanac.groupDepth[16]++;
			for (int i = 0; i < targets.count; i++) {
				if (targets.ids[i] != -1) {
					GameData.otherId = targets.ids[i];
					GameData.levelTraps.put(
							GameData.otherId,
							new Integer(
									((Integer) GameData.levelTraps
											.get(GameData.otherId))
											.intValue() - 2880));
				}
			}
			Almanac.groupDepth[16]--;
			if (Almanac.groupDepth[16] < 0) {
				Almanac.groupDepth[16] = 0;
			}
			GameData.currentItem = gameRef.getItem(GameData.currentId);
			Renderer.loopAnimation(gameRef, GameData.currentItem, 7);
			Renderer.setVisible(GameData.currentItem, false);
		}
		// Flag 37 on event 8 makes the same 2880 deduction across group 16, but it loops animation
		// 4 and leaves the item visible.
		if (item.hasClass((short) 37) && eventType == 8) {
			targets = Almanac.groups[16];
			Almanac.groupDepth[16]++;
			for (int i = 0; i < targets.count; i++) {
				if (targets.ids[i] != -1) {
					GameData.otherId = targets.ids[i];
					GameData.levelTraps.put(
							GameData.otherId,
							new Integer(
									((Integer) GameData.levelTraps
											.get(GameData.otherId))
											.intValue() - 2880));
				}
			}
			Almanac.groupDepth[16]--;
			if (Almanac.groupDepth[16] < 0) {
				Almanac.groupDepth[16] = 0;
			}
			GameData.currentItem = gameRef.getItem(GameData.currentId);

			Renderer.loopAnimation(gameRef, GameData.currentItem, 4);
		}
		if (item.hasClass((short) 45) && eventType == 4) {
			// Stores 2880 as the item's levelMisc value, then plays animation 6 instead of looping
			// it.
			GameData.levelMisc.put(GameData.currentId, new Integer(2880));

			GameData.currentItem = gameRef.getItem(GameData.currentId);

			Renderer.playAnimation(gameRef, GameData.currentItem, 6);
		}
		if (item.hasClass((short) 45) && eventType == 6) {
			// On event 6, an item with flag 45 is removed through the Renderer.
			Renderer.removeItem(gameRef, GameData.currentId);
		}
	}

	private final void showMessage(String message) {
		// The container is reused and cleared, so a prompt shown again does not stack items. It is
		// 8/10 of the screen wide and has two columns.
		if (messageScreen == null) {
			messageScreen = new GridContainer(0, 0, screenWidth * 8 / 10, screenHeight,
					2, 1, 7, CupidCanvas.instance, Label.fonts[0]);
		} else {
			messageScreen.clear();
		}
		MenuItem displayItem = new MenuItem(message, Label.fonts[0]);
		messageScreen.addChild(displayItem);
		// The yes and no items are built with a selected font and then told not to use it.
		yesItem = createMenuItem(messageScreen, StringTable.strings[69], true);
		yesItem.setUseSelectedFont(false);
		noItem = createMenuItem(messageScreen, StringTable.strings[70], true);
		noItem.setUseSelectedFont(false);
		messageScreen.init();
		messageScreen.setY((screenHeight - messageScreen.getHeight()) / 2);
		messageScreen.setX((screenWidth - messageScreen.getWidth()) / 2);
		// Set last, so onItemSelected reads the prompt that is actually on screen.
		pendingMessage = message;
	}

	public static void initialize(GameView view) {
		// The first call builds the canvas and its components. Later calls only rebind the view,
		// so the game state is kept.
		if (instance == null) {
			instance = new CupidCanvas(view);
		} else {
			instance.setView(view);
		}
	}

	public final static CupidCanvas getInstance() {
		return instance;
	}

	/**
	 * Reads GameData.currentId, which dispatchStateEvent sets before calling this. Every live slot
	 * in group 32 is lowered first.
	 */
	private final static void applyScoreTiles() {
		IdList loweredGroup = Almanac.groups[32];
		Almanac.groupDepth[32]++;
		for (int i = 0; i < loweredGroup.count; i++) {
			if (loweredGroup.ids[i] != -1) {
				GameData.otherId = loweredGroup.ids[i];
				Scheduler.lowerSlot(GameData.otherId);
			}
		}
		Almanac.groupDepth[32]--;
		if (Almanac.groupDepth[32] < 0) {
			Almanac.groupDepth[32] = 0;
		}
		// Chooses which group to raise from the current item's levelMisc value: 2880 raises group
		// 7, 5760 group 8 and 8640 group 6. Any other value raises nothing.
		if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 2880) {
			IdList raisedGroup = Almanac.groups[7];
			Almanac.groupDepth[7]++;
			for (int i = 0; i < raisedGroup.count; i++) {
				if (raisedGroup.ids[i] != -1) {
					GameData.otherId = raisedGroup.ids[i];
					Scheduler.raiseSlot(GameData.otherId);
				}
			}
			Almanac.groupDepth[7]--;
			if (Almanac.groupDepth[7] < 0) {
				Almanac.groupDepth[7] = 0;
			}
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 5760) {
			IdList raisedGroup = Almanac.groups[8];
			Almanac.groupDepth[8]++;
			for (int i = 0; i < raisedGroup.count; i++) {
				if (raisedGroup.ids[i] != -1) {
					GameData.otherId = raisedGroup.ids[i];
					Scheduler.raiseSlot(GameData.otherId);
				}
			}
			Almanac.groupDepth[8]--;
			if (Almanac.groupDepth[8] < 0) {
				Almanac.groupDepth[8] = 0;
			}
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 8640) {
			IdList raisedGroup = Almanac.groups[6];
			Almanac.groupDepth[6]++;
			for (int i = 0; i < raisedGroup.count; i++) {
				if (raisedGroup.ids[i] != -1) {
					GameData.otherId = raisedGroup.ids[i];
					Scheduler.raiseSlot(GameData.otherId);
				}
			}
			Almanac.groupDepth[6]--;
			if (Almanac.groupDepth[6] < 0) {
				Almanac.groupDepth[6] = 0;
			}
		}
	}

	/**
	 * Resets the level counter once it reaches a threshold: 17280 when globalVars[2] is 2880,
	 * otherwise 8640. After the reset, event 3 is dispatched for the same level.
	 */
	private static void settleRewards() {
		if (GameData.globalVars[2] == 2880L) {
			if (((Integer) GameData.levelSounds.get(GameData.currentId))
					.intValue() >= 17280L) {
				// Example: with globalVars[2] at 2880 and a counter of 17280, the counter is set
				// to 0, event 3 is dispatched and speedUp runs. With any other globalVars[2], a
				// counter of 9000 already passes the 8640 threshold.
				int oldCurrentId = GameData.currentId;
				int previousMoves = ((Integer) GameData.levelSounds
						.get(GameData.currentId)).intValue();
				// The counter is zeroed before the dispatch, so the nested event 3 on the same
				// item reenters this method, finds a count below the threshold and does nothing.
				GameData.levelSounds.put(GameData.currentId, new Integer(0));
				if (previousMoves != 0) {
					CupidCanvas.instance.dispatchStateEvent(3,
							oldCurrentId);
				}
				// dispatchStateEvent restores currentId when it returns, so speedUp gets the same
				// item the counter belonged to.
				Scheduler.speedUp(GameData.currentId);
			}
		} else if (((Integer) GameData.levelSounds.get(GameData.currentId))
				.intValue() >= 8640L) {
			int oldCurrentId = GameData.currentId;
			int previousMoves = ((Integer) GameData.levelSounds
					.get(GameData.currentId)).intValue();
			GameData.levelSounds.put(GameData.currentId, new Integer(0));
			if (previousMoves != 0) {
				CupidCanvas.instance.dispatchStateEvent(3,
						oldCurrentId);
			}
			Scheduler.speedUp(GameData.currentId);
		}
	}

	/**
	 * Writes the current level value to every label in group 27. The stored best is then raised if
	 * the value exceeds it, and group 28 labels are refreshed only in that case. persistentVars[0]
	 * holds the best while globalVars[2] is 2880 and persistentVars[1] holds it otherwise.
	 */
	private final void updateScoreLabels() {
		IdList scoreLabels = Almanac.groups[27];
		Almanac.groupDepth[27]++;
		for (int i = 0; i < scoreLabels.count; i++) {
			if (scoreLabels.ids[i] != -1) {
				GameData.otherId = scoreLabels.ids[i];
				// Each label shows the level value after ViewTransform.toWhole, not the raw stored
				// number.
				gameStateRef.getLevelLayer(GameData.otherId).setLabel(
						0,
						Integer.toString(ViewTransform
								.toWhole((long) ((Integer) GameData.levelText
										.get(GameData.currentId)).intValue())));
			}
		}
		Almanac.groupDepth[27]--;
		if (Almanac.groupDepth[27] < 0) {
			Almanac.groupDepth[27] = 0;
		}
		// The comparison is strict, so a value equal to the best neither rewrites it nor refreshes
		// group 28.
		if (GameData.globalVars[2] == 2880L) {
			if ((long) ((Integer) GameData.levelText.get(GameData.currentId))
					.intValue() > GameData.persistentVars[0]) {
				GameData.persistentVars[0] = ((Integer) GameData.levelText
						.get(GameData.currentId)).intValue();
				IdList bestLabels = Almanac.groups[28];
				Almanac.groupDepth[28]++;
				for (int i = 0; i < bestLabels.count; i++) {
					if (bestLabels.ids[i] != -1) {
						GameData.otherId = bestLabels.ids[i];
						gameStateRef.getLevelLayer(GameData.otherId).setLabel(
								0,
								Integer.toString(ViewTransform
										.toWhole((long) GameData.persistentVars[0])));
					}
				}
				Almanac.groupDepth[28]--;
				if (Almanac.groupDepth[28] < 0) {
					Almanac.groupDepth[28] = 0;
				}
			}
		} else if ((long) ((Integer) GameData.levelText.get(GameData.currentId))
				.intValue() > GameData.persistentVars[1]) {
			GameData.persistentVars[1] = ((Integer) GameData.levelText
					.get(GameData.currentId)).intValue();
			IdList bestLabels = Almanac.groups[28];
			Almanac.groupDepth[28]++;
			for (int i = 0; i < bestLabels.count; i++) {
				if (bestLabels.ids[i] != -1) {
					GameData.otherId = bestLabels.ids[i];
					gameStateRef.getLevelLayer(GameData.otherId).setLabel(
							0,
							Integer.toString(ViewTransform
									.toWhole((long) GameData.persistentVars[1])));
				}
			}
			Almanac.groupDepth[28]--;
			if (Almanac.groupDepth[28] < 0) {
				Almanac.groupDepth[28] = 0;
			}
		}
	}

	private final void startEffectAnimations() {
		// The animation index depends on levelMisc. 2880 gives 4, 5760 gives 6, and each further
		// step of 2880 adds one up to 31680, which gives 17. For example 14400, five steps of
		// 2880, gives 11. Any other value starts nothing.
		if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 2880) {
			// otherId is saved before the walk and restored after it, because the loop
			// overwrites it per slot. lock and unlock must bracket the loop.
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 4);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 5760) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 6);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 8640) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 9);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 11520) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 10);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 14400) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 11);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 17280) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 12);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 20160) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 13);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 23040) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 14);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 25920) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 15);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 28800) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 16);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		} else if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() == 31680) {
			int oldOtherId = GameData.otherId;
			Collection effects = (Collection) GameData.levelEffects
					.get(GameData.currentId);
			effects.lock();
			for (int i = 0; i < effects.size(); i++) {
				if (effects.isOccupied(i)) {
					GameData.otherId = effects.get(i);
					GameData.currentItem = gameStateRef
							.getItem(GameData.otherId);
					Renderer.loopAnimation(gameStateRef,
							GameData.currentItem, 17);
				}
			}
			effects.unlock();
			GameData.otherId = oldOtherId;
		}
	}

	/**
	 * Queues three data lists, plays them and refreshes the canvas.
	 */
	private static void playMenuJingle() {
		StringTable.enqueue(GameData.intLists[7]);
		StringTable.enqueue(GameData.shortLists[43]);
		StringTable.enqueue(GameData.intLists[8]);
		StringTable.play();
		CupidCanvas.getInstance().refresh();
	}

	/**
	 * The first request wins until step consumes it; a request for state 2 always replaces
	 * whatever is pending.
	 */
	public final void setPendingState(int pendingState, boolean pendingFlag) {
		// Example: with 3 pending, a request for 4 is dropped, and a later request for 2 replaces
		// the 3. The flag is always replaced together with the state.
		if (this.pendingState == -1 || 2 == pendingState) {
			this.pendingState = pendingState;
			this.pendingFlag = pendingFlag;
		}
	}

	@Override
	public final void onItemSelected(MenuItem selectedItem, int keyCode) {
		// strings[57] is the exit prompt: yes quits, no closes it.
		if (StringTable.strings[57].equals(pendingMessage)) {
			if (selectedItem == yesItem) {
				quit();
			} else if (selectedItem == noItem) {
				closeScreen();
			}
			// pendingMessage is cleared on any selection while the prompt is up. After that,
			// selections fall through to the regular menu checks again.
			pendingMessage = null;
		} else if (StringTable.strings[104].equals(pendingMessage)) {
			if (selectedItem == noItem) {
				closeScreen();
			} else if (selectedItem == yesItem) {
				GameData.clearSaved();
				CupidCanvas.getInstance().setPendingState(2, false);
			}
			pendingMessage = null;
		} else if (selectedItem == startItem && keyCode == 256) {
			setPendingState(3, true);
		} else if (selectedItem == settingsItem && keyCode == 256) {
			soundSlider.setUseSelectedFont(true);
			musicSlider.setUseSelectedFont(true);
			showScreen(settingsScreen);
		} else if (selectedItem == helpItem && keyCode == 256) {
			helpScreen.reset();
			showScreen(helpScreen);
		} else if (selectedItem == scoreItem && keyCode == 256) {
			scoreScreen.reset();
			showScreen(scoreScreen);
		} else if (selectedItem == highscoreItem && keyCode == 256) {
			showScreen(highscoreScreen);
		} else if (selectedItem == playButton && keyCode == 256) {
			// nothing to do for the play button
		} else if (selectedItem == resumeItem && keyCode == 256) {
			requestResume();
		} else if (selectedItem == mainMenuItem && keyCode == 256) {
			setPendingState(2, false);
		} else if (selectedItem == restartItem && keyCode == 256) {
			// Requests the current stage again and restores the snapshot at once. step then takes
			// a fresh snapshot, from the restored values, before changeState.
			restarted = true;
			setPendingState(currentStage, false);
			restoreSettings();
		} else if (selectedItem == musicSlider) {
			// The slider index times 25 gives the volume, for example index 3 gives 75.
			// StringTable channel 0 takes the music volume and channel 1 the sound volume.
			Storage.setMusicVolume(musicSlider.getIndex() * 25);
			StringTable.setVolume(0, Storage.getMusicVolume());
			// A failed save is ignored, so the new volume still applies for this session.
			try {
				Storage.save();
			} catch (IOException e) {
			}
		} else if (selectedItem == soundSlider) {
			Storage.setSoundVolume(soundSlider.getIndex() * 25);
			StringTable.setVolume(1, Storage.getSoundVolume());
			try {
				Storage.save();
			} catch (IOException e) {
			}
		} else if (selectedItem == exitItem) {
			showMessage(StringTable.strings[57]);
			showScreen(messageScreen);
		} else if (selectedItem == clearRecordsItem) {
			showMessage(StringTable.strings[104]);
			showScreen(messageScreen);
		}
	}

	/**
	 * Soft-key handling. selectCommand and okCommand act as activating the selected entry of the
	 * current screen, which must be a GridContainer.
	 */
	@Override
	public final void onCommand(Command command) {
		if (command == exitCommand) {
			showMessage(StringTable.strings[57]);
			showScreen(messageScreen);
		} else if (command == selectCommand || command == okCommand) {
			// forward the command to the selected entry of the current menu
			MenuItem selectedItem = ((GridContainer) getCurrentScreen()).getSelectedChild();
			if (selectedItem != null) {
				selectedItem.handleKey(256);
			}
		} else {
			if (command == resumeCommand) {
				// Only sets the flag and saves. Unlike requestResume, it does not interrupt
				// StringTable.
				resumeRequested = true;
				try {
					Storage.save();
				} catch (IOException e) {
				}
			} else if (command == menuCommand && stageHasMenu()) {
				if (menuEnabled) {
					StringTable.pause();
					StringTable.stopSounds();
					if (musicSlider != null) {
						musicSlider.setIndex(Storage.getMusicVolume() / 25);
					}

					if (soundSlider != null) {
						soundSlider.setIndex(Storage.getSoundVolume() / 25);
					}
					StringTable.stopSounds();
					showScreen(pauseMenu);
				}
			}
		}
	}

	@Override
	public final void paint(Graphics g) {
		// The game state is painted first, filled with backgroundColor.
		gameState.paint(g, backgroundColor);
		Widget current = getCurrentScreen();
		Widget scrollingActive = null;
		if (current == pauseMenu) {
			scrollingActive = pauseMenu;
		} else if (current == messageScreen) {
			scrollingActive = messageScreen;
		}
		if (scrollingActive != null) {
			int scrollY = offscreen.offsetY;
			// menuHeight may not be set yet here if no pause menu has been built, so it is
			// computed lazily as in createPauseMenu.
			if (menuHeight < 0) {
				menuHeight = screenHeight / 5;
			}
			offscreen.offsetY = scrollY;
		}
	}

	/**
	 * Passes the clock time to every live id in group 1, skipping empty slots and ids in Almanac.removed.
	 * currentId is restored afterwards, and the state is advanced by zero time and redrawn.
	 */
	public final void sendClock(int time) {
		int oldCurrentId = GameData.currentId;
		IdList triggered = Almanac.groups[1];
		// The depth counter is raised around the walk and clamped at zero afterwards, like every
		// other group walk in this class.
		Almanac.groupDepth[1]++;
		for (int i = 0; i < triggered.count; i++) {
			if (triggered.ids[i] != -1 && !Almanac.removed.containsKey(triggered.ids[i])) {
				GameData.currentId = triggered.ids[i];
				Scheduler.checkClock(GameData.currentId, time);
			}
		}
		GameData.currentId = oldCurrentId;
		Almanac.groupDepth[1]--;
		if (Almanac.groupDepth[1] < 0) {
			Almanac.groupDepth[1] = 0;
		}
		gameState.advance(0L);
		// The frame is drawn and flushed straight away, outside the normal step cycle.
		render(offscreen);
		surface.flush();
	}

	/**
	 * Runs the handlers for eventType on the item at itemIndex. GameData.currentId, otherId
	 * and currentList are saved first and restored at the end, because every handler overwrites
	 * these shared globals. This also lets handlers dispatch further events without corrupting the
	 * caller's view.
	 */
	public final void dispatchStateEvent(int eventType, int itemIndex) {
		int oldCurrentId = GameData.currentId;
		int oldOtherId = GameData.otherId;
		IdList oldCurrentList = GameData.currentList;
		GameData.currentId = itemIndex;
		// The item is looked up after currentId is set, because every handler below reads
		// currentId. Each handler needs a different eventType, so at most one runs per call.
		Item currentItem = gameState.getItem(itemIndex);
		if (eventType == 4 && currentItem.hasClass((short) 5)) {
			applyScoreTiles();
		}
		if (eventType == 3 && currentItem.hasClass((short) 15)) {
			settleRewards();
		}
		if (eventType == 2 && currentItem.hasClass((short) 15)) {
			updateScoreLabels();
		}
		if (eventType == 1 && currentItem.hasClass((short) 16)) {
			startEffectAnimations();
		}
		GameData.currentId = oldCurrentId;
		GameData.otherId = oldOtherId;
		GameData.currentList = oldCurrentList;
	}

	@Override
	protected final boolean isRunning() {
		return super.isRunning();
	}

	@Override
	protected final void step() {
		RegionFlags regionService = RegionFlags.getInstance();
		if (regionService != null) {
			// Dirty region flags are flushed before the state update, so the update sees them.
			regionService.flushDirty();
		}
		gameStateRef.update();
		// Captured before changeState, so the highscore and help checks below see the stage before
		// this frame's change.
		int previousStage = currentStage;
		gameState.removePending();
		gameState.addPending();
		GameData.currentItem = null;
		// The score is read before any state change and later passed to highscoreScreen.addScore.
		int finalScore = getScore();
		// pendingState is cleared before changeState runs, so a state requested during the change
		// is kept for the next frame instead of being lost. Settings are snapshotted first so
		// restartItem can restore them.
		if (pendingState != -1) {
			int newState = pendingState;
			pendingState = -1;
			saveSettings();
			Renderer.changeState(newState);
		}
		// Events queued in pendingEvents during the frame are handed to TimerQueue, then the list is
		// emptied so none is scheduled twice.
		for (int i = 0; i < pendingEvents.size(); i++) {
			TimerQueue.getInstance().scheduleEvent(
					(TimerEvent) pendingEvents.elementAt(i));
		}
		pendingEvents.removeAllElements();
		// The highscore screen is built lazily. It is shown only outside the splash stage (splashStage) and
		// when the previous stage was not 2, but the request flag is cleared either way.
		if (highscoreNeeded && currentStage != splashStage) {
			if (previousStage != 2) {
				if (highscoreScreen == null) {
					createHighscoreScreen();
				}
				showScreen(highscoreScreen);
				highscoreScreen.addScore(finalScore);
			}
			highscoreNeeded = false;
		}
		if (helpNeeded && currentStage != splashStage) {
			if (previousStage != 2) {
				if (helpScreen == null) {
					createHelpScreen();
				}
				showScreen(helpScreen);
			}
			helpNeeded = false;
		}
		// Resuming closes the top screen, and a second time if that exposes the pause menu, so play
		// returns with no menu stacked.
		if (resumeRequested) {
			StringTable.resume();
			closeScreen();
			if (getCurrentScreen() == pauseMenu) {
				closeScreen();
			}
			try {
				// A short pause after resuming audio and closing screens. An interruption is
				// printed and the rest of the resume still runs.
				Thread.sleep(10);
			} catch (InterruptedException consumed) {
				consumed.printStackTrace();
			}
			resumeRequested = false;
		}
	}

	public final void enterState(int newState, int previousState) {
		if (!bufferAcquired) {
			bufferAcquired = true;
			// The buffer is shared with ViewTransform.canvas, so drawing through ViewTransform
			// goes to the same offscreen surface.
			offscreen = surface.getBuffer();
			ViewTransform.canvas = offscreen;
		}
		CupidCanvas.transitioning = true;
		// Teardown comes before any rebuild: audio, the game state, groups, timers and helper
		// components are reset, and pendingEvents are dropped.
		StringTable.stopMusic();
		StringTable.clearQueue();
		tickCount = 0;
		gameState.clear();
		gameState.resetGroups();
		TimerQueue.getInstance().clearEvents();
		// Sounds and music are loaded only when entering the splash stage (splashStage).
		if (newState == splashStage) {
			StringTable.loadSounds();
			StringTable.loadMusic();
		}
		// Each helper is reset only if its singleton exists.
		if (PairStateScheduler.getInstance() != null) {
			PairStateScheduler.clearCaches();
		}
		if (KeyDebouncer.getInstance() != null) {
			KeyDebouncer.getInstance().reset();
		}
		if (TrackerManager.getInstance() != null) {
			TrackerManager.getInstance().reset();
		}
		if (RegionFlags.getInstance() != null) {
			RegionFlags.getInstance().reset();
		}
		gameState.resetLayers();
		gameState.resetLabels();
		gameState.resetTimers();
		ViewTransform.ignoredKeys = 0;
		ViewTransform.nextIgnoredKeys = 0;
		pendingEvents.removeAllElements();
		// All stacked screens are cleared before the new stage decides whether to show the
		// overlay.
		clearScreens();
		// Each garbage collection is followed by an 80 ms pause, here and at the end of the
		// method.
		System.gc();
		try {
			Thread.sleep(80);
		} catch (InterruptedException consumed) {
			consumed.printStackTrace();
		}
		// When the current stage is not listed in stagesWithoutMenu, the overlay and pause menu are
		// rebuilt. The lazily created screens are then dropped so they are recreated with the new
		// size and fonts.
		if (stageHasMenu()) {
			enableMenu();
			createOverlay();
			createPauseMenu();
			resetScreens();
			showScreen(overlay);
		}
		// For state 2, startRun sets the run globals before buildMapTwo runs below.
		if (newState == 2) {
			startRun();
		}
		// States 0 to 4 each build their own map. Any other value closes the top screen and
		// requests state 2 for the next frame.
		if (newState == 4) {
			SpriteLoader.buildMapFour();
		} else if (newState == 3) {
			SpriteLoader.buildMapThree();
		} else if (newState == 2) {
			SpriteLoader.buildMapTwo();
		} else if (newState == 1) {
			SpriteLoader.buildMapOne();
		} else if (newState == 0) {
			SpriteLoader.buildMapZero();
		} else {
			closeScreen();
			setPendingState(2, false);
		}
		// For the splash stage (splashStage), one frame is drawn and sendClock(0) sent before the jingle. A
		// jingle plays only when the state actually changed, chosen by jingle. sendClock(288000) runs
		// afterwards.
		if (newState == splashStage) {
			render(offscreen);
			surface.flush();
			sendClock(0);
			if (newState != previousState) {
				if (jingle == 4) {
					CupidCanvas.playMenuJingle();
				} else if (jingle == 3) {
					CupidCanvas.playVictoryJingle();
				} else if (jingle == 2) {
					CupidCanvas.playHeartJingle();
				} else if (jingle == 1) {
					CupidCanvas.playDefeatJingle();
				}
			}
			sendClock(288000);
		}
		System.gc();
		try {
			Thread.sleep(80);
		} catch (InterruptedException consumed) {
			consumed.printStackTrace();
		}
		CupidCanvas.transitioning = false;
		// The frame timing restarts here, so the time spent in the transition, including at least
		// 160 ms of sleeps, is not counted.
		lastFrameTime = System.currentTimeMillis();
		frameCount = 0;
	}

	/**
	 * Builds the two volume sliders with five steps from 0 to 100. The stored volume divided by 25
	 * picks the step, e.g. 60 selects index 2, shown as 50. Both must exist before createPauseMenu
	 * adds them.
	 */
	@Override
	protected final void setUp() {
		soundSlider = new OptionList(StringTable.strings[68],
				Label.fonts[0], Label.fonts[1]);
		soundSlider.addOption("0");
		soundSlider.addOption("25");
		soundSlider.addOption("50");
		soundSlider.addOption("75");
		soundSlider.addOption("100");
		soundSlider.setIndex(Storage.getSoundVolume() / 25);
		soundSlider.setListener(this);

		musicSlider = new OptionList(StringTable.strings[71],
				Label.fonts[0], Label.fonts[1]);
		musicSlider.addOption("0");
		musicSlider.addOption("25");
		musicSlider.addOption("50");
		musicSlider.addOption("75");
		musicSlider.addOption("100");
		musicSlider.setIndex(Storage.getMusicVolume() / 25);
		musicSlider.setListener(this);

		// Built on its own here with both fonts. Selecting it opens the strings[104] prompt.
		clearRecordsItem = new MenuItem(StringTable.strings[104],
				Label.fonts[0], Label.fonts[1]);
		clearRecordsItem.setListener(this);
	}

	@Override
	public final void resume() {
		// Runs under lock, and notifyAll wakes any thread waiting on lock. openMenu shows the
		// pause menu on return whenever the stage has one and the menu is enabled.
		synchronized (lock) {
			StringTable.resume();
			refresh();
			openMenu();
			notifyStateChanged();
			paused = false;
			running = true;
			lock.notifyAll();
		}
	}

	@Override
	public final void pause() {
		// Sets paused but leaves running unchanged. Sounds and music are stopped after audio is
		// paused.
		synchronized (lock) {
			StringTable.pause();
			paused = true;
			StringTable.stopSounds();
			StringTable.stopMusic();
			notifyStateChanged();
		}
	}

	/**
	 * Starts a new run: resets the level, clears gameTime and restarted, and writes fresh values to
	 * all five globalVars entries.
	 */
	@Override
	public final void startRun() {
		Renderer.resetLevel();
		gameTime = 0;
		restarted = false;
		GameData.globalVars[0] = 288000;
		GameData.globalVars[1] = 288000;
		GameData.globalVars[2] = 2880;
		GameData.globalVars[3] = 8640000;
		GameData.globalVars[4] = 2880;
	}

	public final void openMenu() {
		// Goes through the same path as the menu soft key, so stageHasMenu and menuEnabled still
		// apply.
		onCommand(menuCommand);
	}

	public final void requestResume() {
		// Interrupts StringTable as well as setting the flag, and does not save storage the way
		// resumeCommand does.
		resumeRequested = true;
		StringTable.interrupt();
	}

	/**
	 * True while a screen other than the overlay, pause menu or menu grid is showing.
	 */
	public final boolean isDialogShown() {
		// Returns false when no screen is showing, as well as for the three menu screens.
		Widget current = getCurrentScreen();
		return (current != overlay && current != pauseMenu && current != menuGrid && current != null);
	}

	public final boolean isPauseMenuShown() {
		// Returns false when no pause menu has been built yet.
		if (pauseMenu != null) {
			if (getCurrentScreen() == pauseMenu) {
				return true;
			}
		}
		return false;
	}

	public final void pressBack() {
		// Takes the resumeCommand path, so it also saves storage.
		onCommand(resumeCommand);
	}
}
