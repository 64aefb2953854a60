/*
 * Starts the game at 800x480, opens Help from the menu, checks the information panel's labels,
 * taps Back, then taps Play and checks the mode. It uses StartAndMenuTest.shows and awaitArmed for
 * its waits, and keeps the whole path in one test because one game runs per class.
 */
package platforms.Android;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cupid.CupidCanvas;
import app.world.GameData;

/**
 * From SolonGame: the menu's Help shows the information panel's text, its Back
 * returns to a working menu, whose Play then starts mode A.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

	@Test
	public void helpShowsPanelAndBackReturnsToMenu() {
		GameLauncher game = new GameLauncher();
		game.start(800, 480);
		assertTrue("menu", GameLauncher.await(30000, () -> StartAndMenuTest.shows(2, 6)));
		// Taps made before the buttons are armed would be lost.
		StartAndMenuTest.awaitArmed();
		game.step("tap 665 350");
		assertTrue("information", GameLauncher.await(20000, () -> StartAndMenuTest.shows(3, 14)));
		assertEquals(Arrays.asList("Back", "Touch the screen to shoot.", "Hit the falling targets", "before they land."),
				GameLauncher.labels());

		game.step("tap 400 410");
		assertTrue("menu again", GameLauncher.await(20000, () -> StartAndMenuTest.shows(2, 6)));
		assertEquals(Arrays.asList("Help", "Play", "Hard"), GameLauncher.labels());
		StartAndMenuTest.awaitArmed();
		game.step("tap 140 340");
		assertTrue("Play", GameLauncher.await(20000, () -> CupidCanvas.instance.currentStage == 4));
		// globalVars[2] holds the mode: 2880 after Play here, 5760 after Hard in the other tests.
		assertEquals("mode A", 2880, GameData.globalVars[2]);
	}
}
