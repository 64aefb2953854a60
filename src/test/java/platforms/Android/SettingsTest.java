/*
 * Taps the pause menu's Sound and Music items and watches the stored volumes, the SettingsRecord
 * file and the music's loudness in the audio written to the AudioTrack. A listener records the
 * loudest sample and counts blocks; loudness resets both and waits for fresh blocks, so each
 * reading covers only audio made after the latest change. The test ends by resetting the volumes
 * in memory and calling Storage.init, which must read them back from the file.
 */
package platforms.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import app.cupid.CupidCanvas;
import app.world.Storage;
import platforms.common.StringTable;

/**
 * The sound and music sliders step through 0, 25, 50, 75, 100; the value is saved, applied
 * to the audio and read again at the next start (Storage.init, as SolonGame.onCreate calls it).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Item centres in the pause menu.
	 */
	private static final String SOUND = "tap 400 181", MUSIC = "tap 400 220", RESUME = "tap 400 142";

	private final GameLauncher game = new GameLauncher();
	/** The loudest sample written to the AudioTrack since the last reset, and how many blocks came. */
	private final AtomicInteger loudest = new AtomicInteger(), blocks = new AtomicInteger();

	private void openMenu() {
		game.step("key menu");
		assertTrue(GameLauncher.await(5000,
				() -> GameLauncher.texts(CupidCanvas.instance.getCurrentScreen()).contains(StringTable.strings[65])));
	}

	/** The loudest sample of the music in the next few blocks. */
	private int loudness() {
		// Gives the last change time to reach the audio before the counters are reset and more
		// than three new blocks are awaited.
		GameLauncher.idle(300);
		loudest.set(0);
		blocks.set(0);
		assertTrue("the music goes on", GameLauncher.await(5000, () -> blocks.get() > 3));
		return loudest.get();
	}

	@Test
	public void slidersStepSaveApplyAndAreReadAgain() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (int i = 0; i + 1 < data.length; i += 2) {
				// Builds each 16-bit little-endian sample: the low byte unsigned, the high byte
				// signed and shifted, e.g. 0x10 and 0xFF give -240, taken as 240.
				loudest.accumulateAndGet(Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))), Math::max);
			}
			blocks.incrementAndGet();
		});
		game.start(800, 480);
		// Blocks arriving show that the menu music has started.
		assertTrue(GameLauncher.await(20000, () -> CupidCanvas.instance.currentStage == 2 && blocks.get() > 0));
		int full = loudness();
		openMenu();
		// The first tap must give 0, so music starts at 100; each tap then steps by 25 and wraps
		// back to 0 after 100.
		for (int volume : new int[] {0, 25, 50, 75, 100, 0}) {
			game.step(MUSIC);
			assertTrue("music " + volume, GameLauncher.await(5000, () -> Storage.getMusicVolume() == volume));
		}
		game.step(SOUND);
		assertTrue("sound 0", GameLauncher.await(5000, () -> Storage.getSoundVolume() == 0));
		// The file holds the music volume, then the sound volume, one byte each.
		assertArrayEquals(new byte[] {0, 0}, FileStorage.readFile("SettingsRecord"));
		game.step(RESUME);
		assertEquals("music at 0 is silent", 0, loudness());

		openMenu();
		game.step(MUSIC);
		assertTrue("music 25", GameLauncher.await(5000, () -> Storage.getMusicVolume() == 25));
		game.step(RESUME);
		int quarter = loudness();
		// At 25 the peak must be above zero but below half of the peak at full volume.
		assertTrue("music at 25 sounds softer than at 100: " + quarter + " " + full, quarter > 0 && quarter * 2 < full);

		// A restart reads the file again.
		Storage.setMusicVolume(100);
		Storage.setSoundVolume(100);
		Storage.init();
		assertEquals(25, Storage.getMusicVolume());
		assertEquals(0, Storage.getSoundVolume());
	}
}
