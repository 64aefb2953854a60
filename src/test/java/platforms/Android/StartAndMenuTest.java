/*
 * Writes a SettingsRecord before the start, checks that the start reads it, then waits for the
 * splash, title and menu stages in turn, each with its item type on a surface. It then shows that
 * pressing Hard changes nothing until the release, which starts mode B. shows and awaitArmed are
 * package-level helpers that InformationTest uses as well.
 */
package platforms.Android;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cupid.Almanac;
import app.cupid.BaseCanvas;
import app.cupid.CupidCanvas;
import app.world.GameData;
import app.world.Item;
import app.world.Storage;

/**
 * From SolonGame, as a player meets them: the start loads the saved
 * settings and shows the splash, the title and the menu in turn; a menu button acts on release
 * only. Help and Play are taken in InformationTest (one game per class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

	@Test
	public void startShowsSplashTitleAndMenuAndHardStartsModeB() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		// Music volume 50 and sound volume 25, written before start so the game reads them when it
		// starts.
		Files.write(new File(files, "SettingsRecord").toPath(), new byte[] {50, 25});
		GameLauncher game = new GameLauncher();
		game.start(800, 480);
		assertEquals(50, Storage.getMusicVolume());
		assertEquals(25, Storage.getSoundVolume());
		// Each stage is waited for with an item type that only that screen has, as shows checks
		// it.
		assertTrue("splash", GameLauncher.await(20000, () -> shows(0, 4)));
		assertTrue("title", GameLauncher.await(20000, () -> shows(1, 63)));
		assertTrue("menu", GameLauncher.await(20000, () -> shows(2, 6)));
		assertEquals(Arrays.asList("Help", "Play", "Hard"), GameLauncher.labels());

		awaitArmed();
		game.step("press 400 350");
		// A full second held down, enough for a press-triggered change to show.
		GameLauncher.idle(1000);
		assertEquals("a press only arms", 2, CupidCanvas.instance.currentStage);
		game.step("release 400 350");
		// Only the release starts the round.
		assertTrue("Hard", GameLauncher.await(20000, () -> CupidCanvas.instance.currentStage == 4));
		assertEquals("mode B", 5760, GameData.globalVars[2]);
	}

	/** In the stage, with an item of the type shown (type = the item's first class). */
	static boolean shows(int stage, int type) {
		if (CupidCanvas.instance == null || CupidCanvas.instance.currentStage != stage) {
			return false;
		}
		// Any surface whose first class matches counts; the item's visibility is not checked.
		for (Item item : Almanac.getInstance().surfaces) {
			if (item.classes[0] == type) {
				return true;
			}
		}
		return false;
	}

	/** The menu's buttons take touches once its controller's timer has run, 0.5 s of game time. */
	static void awaitArmed() {
		// Waits until gameTime reaches 700, after which taps on the menu buttons act.
		assertTrue("buttons armed", GameLauncher.await(20000, () -> BaseCanvas.gameTime >= 700));
	}
}
