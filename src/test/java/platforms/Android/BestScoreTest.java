/*
 * Plays one scoring round in each mode, then checks that the PersistentVariablesRecord file holds
 * the tag and both bests, that a new round shows the best of mode A, and that GameData.loadAll
 * after quitting gives back the same persistent values. scoreOnce drives each round: enter starts
 * it from the menu, lover picks a target, and the pause menu's Main menu item returns to stage 2
 * so the next round can begin. Every step shares one GameLauncher and its running game, so the
 * rounds, the file read and the quit must come in this order.
 */
package platforms.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import app.cupid.Almanac;
import app.cupid.CupidCanvas;
import app.world.GameData;
import app.world.Item;
import app.world.ViewTransform;

/**
 * The best score of each mode goes into the PersistentVariablesRecord file, a new round
 * shows it, and after the app ends, GameData.loadAll (what SolonGame.onCreate runs at the next
 * start) reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class BestScoreTest {
	/**
	 * Item coordinates are K times screen pixels, so dividing by K gives the pixels that taps use
	 * and the values the score labels show.
	 */
	private static final int K = 2880;
	private static final String PLAY = "tap 142 339", HARD = "tap 403 350";

	private final GameLauncher game = new GameLauncher();

	private static int stage() {
		return CupidCanvas.instance.currentStage;
	}

	private void enter(String button) {
		// The tap is retried because taps before the menu takes input do nothing; each try waits
		// up to 2 s for stage 4.
		assertTrue(button, GameLauncher.await(20000, () -> {
			game.step(button);
			return GameLauncher.await(2000, () -> stage() == 4);
		}));
		// Later code reads label 0 as the score and label 1 as the best, so both must be shown
		// before play starts.
		assertTrue("score labels", GameLauncher.await(5000, () -> GameLauncher.labels().size() >= 2));
	}

	/** A lover (types 19, 21, 25) wholly on the field, or null. */
	private static Item lover() {
		for (int id = 0; id < 1000; id++) {
			Item item = Almanac.getInstance().getItem(id);
			if (item != null && item.hotspot != null && !item.removed && item.visible
					&& (item.classes[0] == 19 || item.classes[0] == 21 || item.classes[0] == 25)
					&& item.hotspot.getX() >= 0 && item.hotspot.getX() + item.hotspot.getWidth() <= 800 * K) {
				return item;
			}
		}
		return null;
	}

	/** Shoots at the lovers of a new round until one hit scores, then leaves by the pause menu; gives the best label. */
	private String scoreOnce(String button) {
		enter(button);
		assertTrue("a hit", GameLauncher.await(30000, () -> {
			Item lover = lover();
			if (lover != null) {
				// Hotspot centre in pixels, e.g. x 288000 and width 57600 give (288000 + 28800) /
				// 2880 = 110.
				String at = ((lover.hotspot.getX() + lover.hotspot.getWidth() / 2) / K) + " "
						+ ((lover.hotspot.getY() + lover.hotspot.getHeight() / 2) / K);
				game.step("press " + at);
				game.step("release " + at);
			}
			// A hit shows as the score label leaving "0"; until then the outer loop keeps shooting
			// at whatever lover is present, for up to 30 s.
			return GameLauncher.await(500, () -> !GameLauncher.labels().get(0).equals("0"));
		}));
		String best = GameLauncher.labels().get(1);
		// After this first hit of the round the best label is expected to equal the score.
		assertEquals(GameLauncher.labels().get(0), best);
		game.step("key menu");
		// Main menu item of the pause menu, at the same point PauseMenuTest taps.
		game.step("tap 400 259");
		assertTrue("main menu", GameLauncher.await(5000, () -> stage() == 2));
		return best;
	}

	@Test
	public void theBestOfEachModeIsKeptAndReadAgain() throws IOException {
		game.start(800, 480);
		assertTrue("menu", GameLauncher.await(20000, () -> stage() == 2));
		String bestA = scoreOnce(PLAY);
		String bestB = scoreOnce(HARD);

		// The record: its tag, then the best of mode A and of mode B.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(FileStorage.readFile("PersistentVariablesRecord")));
		// Read in the order the record is laid out: the UTF tag, then one int per mode, each K
		// times the value its label shows.
		assertEquals(ViewTransform.uuid, record.readUTF());
		assertEquals(bestA, Integer.toString(record.readInt() / K));
		assertEquals(bestB, Integer.toString(record.readInt() / K));

		enter(PLAY);
		assertTrue("a new round shows the best", GameLauncher.await(5000, () -> GameLauncher.labels().get(1).equals(bestA)));

		// Quit (menu, Quit, Yes), then load as the next start does.
		game.step("key menu");
		// Quit, then Yes on the exit question, at the points PauseMenuTest uses.
		game.step("tap 400 337");
		game.step("tap 400 239");
		assertTrue("the app ended", GameLauncher.await(3000, () -> ShadowProcess.wasKilled(Process.myPid())));
		// Lets pending work finish before the values are copied.
		GameLauncher.idle(300);
		// A copy, so the values loadAll puts into persistentVars are compared against those held
		// before the reload.
		int[] kept = GameData.persistentVars.clone();
		GameData.loadAll();
		assertArrayEquals(kept, GameData.persistentVars);
	}
}
