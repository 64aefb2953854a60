/*
 * Listens to every block written to the AudioTrack and counts the non-zero bytes, then checks that
 * sound plays in the menu and in a round, and that after onPause neither the sound count nor the
 * game time changes. After onResume the game shows the pause menu; Resume restarts play, and Main
 * menu restarts the menu music. soundComes waits for new sound after a given point, and stage
 * waits for a stage.
 */
package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import app.cupid.BaseCanvas;
import app.cupid.CupidCanvas;
import platforms.common.StringTable;

/** The sound reaches the audio output; onPause stops sound and frames, onResume brings both back. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private final GameLauncher game = new GameLauncher();
	/** Bytes of sound (non-zero samples) written to the AudioTrack. */
	private final AtomicLong heard = new AtomicLong();

	private boolean soundComes() {
		long before = heard.get();
		// Sound counts as coming only if new non-zero bytes arrive within 6 s.
		return GameLauncher.await(6000, () -> heard.get() > before);
	}

	private static boolean stage(int stage) {
		return GameLauncher.await(5000, () -> CupidCanvas.instance.currentStage == stage);
	}

	@Test
	public void soundPlaysStopsOnPauseAndComesBackOnResume() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (byte b : data) {
				if (b != 0) {
					heard.incrementAndGet();
				}
			}
		});
		game.start(800, 480);
		assertTrue("menu music", GameLauncher.await(20000, () -> CupidCanvas.instance.currentStage == 2 && heard.get() > 0));
		assertTrue("play", GameLauncher.await(20000, () -> {
			// Play, retried until the menu takes input.
			game.step("tap 140 340");
			return stage(4);
		}));
		assertTrue("game music", soundComes());

		game.controller().pause();
		// Lets the pause settle before the sound and time baselines are taken.
		GameLauncher.idle(300);
		long sound = heard.get();
		int time = BaseCanvas.gameTime;
		GameLauncher.idle(700);
		assertEquals("no sound while paused", sound, heard.get());
		assertEquals("the engine stands still while paused", time, BaseCanvas.gameTime);

		game.controller().resume();
		// After onResume the game is under the pause menu, recognised by string 65.
		assertTrue("back under the pause menu", GameLauncher.await(5000,
				() -> GameLauncher.texts(CupidCanvas.instance.getCurrentScreen()).contains(StringTable.strings[65])));
		// Resume in the pause menu.
		game.step("tap 400 142");
		assertTrue("play goes on after Resume", GameLauncher.await(5000, () -> BaseCanvas.gameTime > time));
		// onPause stopped the game music; the pause menu's "Main menu" starts the menu music.
		game.step("key menu");
		game.step("tap 400 259");
		assertTrue("main menu", stage(2));
		assertTrue("menu music after the pause menu", soundComes());
	}
}
