/*
 * Walks the in-game menu through every way of opening it and each of its items, all on one game.
 * opens and closes each run a step and then poll the current screen; overlay keeps the non-modal
 * soft-key layer so that closes can tell whether the stage stayed or was entered anew. The order
 * matters: Restart and Main menu re-enter stages, Help moves to stage 3, and Quit with Yes ends
 * the process, so that comes last.
 */
package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import app.cupid.BaseCanvas;
import app.cupid.CupidCanvas;
import app.highscores.Widget;
import platforms.common.StringTable;

/** The soft key, Back and Menu open the in-game menu, and each of its items does its part. */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
	// Item centres of the menu (Resume, Sound, Music, Main menu, Restart, Quit) and of the exit question.
	private static final String RESUME = "tap 400 142", RESTART = "tap 400 298", MAIN_MENU = "tap 400 259", QUIT = "tap 400 337";
	/**
	 * The exit question's Yes and No.
	 */
	private static final String YES = "tap 400 239", NO = "tap 400 278";

	private final GameLauncher game = new GameLauncher();
	private Widget overlay;

	private static Widget top() {
		return CupidCanvas.instance.getCurrentScreen();
	}

	private static boolean menuShown() {
		// The menu is recognised by string 65 among the texts of the top screen.
		return top() != null && GameLauncher.texts(top()).contains(StringTable.strings[65]);
	}

	/** Runs the step and waits until the in-game menu is on top. */
	private void opens(String step) {
		game.step(step);
		boolean reached = GameLauncher.await(10000, PauseMenuTest::menuShown);
		assertTrue(step + ": " + GameLauncher.describe(), reached);
	}

	/**
	 * Runs the step and waits until the soft-key layer of the stage is on top: the same one, or
	 * where the stage is entered (again), a new one.
	 */
	private void closes(String step, int stage, boolean entered) {
		Widget before = overlay;
		game.step(step);
		boolean reached = GameLauncher.await(10000, () -> CupidCanvas.instance.currentStage == stage && top() != null
				&& !top().isModal() && (top() != before) == entered);
		assertTrue(step + ": " + GameLauncher.describe(), reached);
		// Kept for the next closes call to compare against.
		overlay = top();
	}

	@Test
	public void softKeyBackAndMenuOpenTheMenuAndItsItemsAct() {
		game.start(800, 480);
		assertTrue(GameLauncher.await(20000, () -> CupidCanvas.instance.currentStage == 2 && top() != null));
		overlay = top();
		assertFalse("the soft-key layer leaves the world its input", overlay.isModal());

		// The soft key in the bottom-left corner: a press here, then the release opens the menu.
		game.step("press 20 470");
		opens("release 20 470");
		// Game time is taken while the menu is shown; it must not change during the 300 ms idle.
		int time = BaseCanvas.gameTime;
		GameLauncher.idle(300);
		assertEquals("play stands still under the menu", time, BaseCanvas.gameTime);
		closes(RESUME, 2, false);
		assertTrue("and goes on after Resume", GameLauncher.await(5000, () -> BaseCanvas.gameTime > time));
		opens("key back");
		closes("key back", 2, false);
		opens("key menu");
		closes(RESTART, 2, true);

		// Retried like the Play tap, until stage 3 shows with a new top screen.
		assertTrue("information", GameLauncher.await(20000, () -> {
			game.step("tap 665 350");
			return GameLauncher.await(2000, () -> CupidCanvas.instance.currentStage == 3 && top() != overlay);
		}));
		// "wait 0" only idles once, so this just records the information stage's new layer as
		// overlay.
		closes("wait 0", 3, true);
		opens("key menu");
		closes(MAIN_MENU, 2, true);

		opens("key menu");
		game.step(QUIT);
		assertTrue("the exit question", GameLauncher.await(10000, () -> GameLauncher.texts(top()).equals(
				Arrays.asList(StringTable.strings[57], StringTable.strings[69], StringTable.strings[70]))));
		// No goes back to the menu rather than ending the app.
		opens(NO);
		game.step(QUIT);
		game.step(YES);
		assertTrue("yes ends the app", GameLauncher.await(3000, () -> ShadowProcess.wasKilled(Process.myPid())));
	}
}
