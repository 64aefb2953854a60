/*
 * Plays one round of mode B from the menu and checks each part of it in order: entries appear and
 * move, a touch creates a shot at its point, hits change the score and best labels, three hits
 * raise the speed and shorten the spawn time, and the end dialog's Menu returns to stage 2. find
 * scans items by type within the 800x480 field, and await polls it; label turns a stored value
 * into the text its label should show.
 */
package platforms.Android;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.cupid.Almanac;
import app.cupid.CupidCanvas;
import app.world.GameData;
import app.world.Item;

/**
 * From SolonGame: a round in mode B (the menu's Hard button). Entries come on
 * and move, a touch shoots at its point, hits score and the score and best labels show it, three
 * hits speed the game up (mode B), and the round ends with the dialog whose Menu button leads back
 * to the menu. Unhit lovers that reach container 16 fill it; the round ends at the tenth. To keep
 * the test short the container's count (levelMisc) is set one short of full, so the next lover
 * to reach it ends the round by the game's own rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Item coordinates and stored values are K times screen pixels and label values.
	 */
	private static final int K = 2880;

	@Test
	public void shotsScoreSpeedUpAndTheRoundEndsWithTheDialog() {
		GameLauncher game = new GameLauncher();
		game.start(800, 480);
		assertTrue("menu", GameLauncher.await(20000, () -> stage() == 2));
		// The Hard tap is retried until the menu takes input and stage 4 shows.
		assertTrue("Hard", GameLauncher.await(20000, () -> {
			game.step("tap 400 350");
			return GameLauncher.await(2000, () -> stage() == 4);
		}));
		assertEquals("mode B", 5760, GameData.globalVars[2]);
		assertTrue("labels", GameLauncher.await(5000, () -> GameLauncher.labels().size() >= 2));
		assertEquals("0", GameLauncher.labels().get(0));
		// Kept to compare against after three hits.
		int speed = GameData.globalVars[0];
		int spawnTime = GameData.globalVars[3];

		// An entry of type 39 or 40 must appear, then its position must change within 2 s.
		Item entry = await(10000, 39, 40);
		int x = entry.hotspot.getX();
		int y = entry.hotspot.getY();
		assertTrue("moves", GameLauncher.await(2000, () -> entry.hotspot.getX() != x || entry.hotspot.getY() != y));

		for (int hits = 0, shots = 0; hits < 3; shots++) {
			assertTrue("three hits in 20 shots", shots < 20);
			Item lover = await(20000, 19, 21, 25);
			// Hotspot centre in pixels, e.g. y 576000 and height 57600 give (576000 + 28800) /
			// 2880 = 210.
			int tx = (lover.hotspot.getX() + lover.hotspot.getWidth() / 2) / K;
			int ty = (lover.hotspot.getY() + lover.hotspot.getHeight() / 2) / K;
			String score = GameLauncher.labels().get(0);
			game.step("press " + tx + " " + ty);
			if (hits == 0) {
				// On the first shot, a type-45 item must exist, with its top-left plus 25 pixels
				// at the touch point, allowing 1 pixel of rounding.
				Item shot = find(45);
				assertNotNull("a touch shoots", shot);
				assertTrue("at its point", Math.abs(shot.hotspot.getX() / K + 25 - tx) <= 1
						&& Math.abs(shot.hotspot.getY() / K + 25 - ty) <= 1);
			}
			game.step("release " + tx + " " + ty);
			// A shot counts as a hit only if the score label changes within 1 s; misses go on,
			// with at most 20 shots in all.
			if (GameLauncher.await(1000, () -> !GameLauncher.labels().get(0).equals(score))) {
				hits++;
				// The score shown is levelText of group 15's first id divided by K, and the best
				// shown is persistentVars[1] divided by K.
				assertEquals("score label", label(GameData.levelText.get(Almanac.groups[15].ids[0])), GameLauncher.labels().get(0));
				assertEquals("best label of mode B", label(GameData.persistentVars[1]), GameLauncher.labels().get(1));
				assertNotEquals("0", GameLauncher.labels().get(0));
			}
		}
		assertTrue("faster", GameData.globalVars[0] > speed && GameData.globalVars[3] < spawnTime);

		// Written from the test thread while the game runs: a single store into an existing key.
		GameData.levelMisc.put(Almanac.groups[16].ids[0], Integer.valueOf(28800));
		// The value put in is ten times K; the round must end by itself, shown by the dialog's
		// Retry label.
		assertTrue("end dialog", GameLauncher.await(20000, () -> GameLauncher.labels().contains("Retry")));
		List<String> labels = GameLauncher.labels();
		assertTrue(labels.toString(), labels.contains("Menu") && labels.contains("Round over"));
		// globalVars[4] must no longer be 2880 once the round is over.
		assertNotEquals("no more entries or shots", 2880, GameData.globalVars[4]);
		Item menu = find(42);
		// Taps 100 and 55 pixels in from the Menu item's top-left corner.
		game.step("tap " + (menu.hotspot.getX() / K + 100) + " " + (menu.hotspot.getY() / K + 55));
		assertTrue("Menu leads to the menu", GameLauncher.await(5000, () -> stage() == 2));
	}

	private static int stage() {
		// Gives -1 until the canvas exists, so waits before start do not throw.
		return CupidCanvas.instance == null ? -1 : CupidCanvas.instance.currentStage;
	}

	private static String label(Object value) {
		// The value must be an Integer holding K times the shown number, e.g. 14400 gives "5".
		return Integer.toString((Integer) value / K);
	}

	/** A live, visible item of one of the types (its first class) wholly inside the field, or null. */
	private static Item find(int... types) {
		Almanac almanac = Almanac.getInstance();
		for (int id = 0; id < 1000; id++) {
			Item item = almanac.getItem(id);
			if (item != null && item.hotspot != null && !item.removed && item.visible) {
				for (int type : types) {
					// Pixel bounds of the item, checked against the 800x480 field.
					int x = item.hotspot.getX() / K;
					int y = item.hotspot.getY() / K;
					if (item.classes[0] == type && x >= 0 && y >= 0 && x + item.hotspot.getWidth() / K <= 800
							&& y + item.hotspot.getHeight() / K <= 480) {
						return item;
					}
				}
			}
		}
		return null;
	}

	private static Item await(long ms, int... types) {
		// A one-slot array, because the lambda cannot assign to a local variable.
		Item[] found = new Item[1];
		assertTrue("an item of type " + types[0], GameLauncher.await(ms, () -> (found[0] = find(types)) != null));
		return found[0];
	}
}
