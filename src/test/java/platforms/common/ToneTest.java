/*
 * Queues a two-tone jingle and collects every byte written to the AudioTrack, then decodes the
 * bytes as 16-bit samples. It checks each tone's pitch by counting sign changes over 1000 samples,
 * and the total sound length by trimming the silence at both ends.
 */
package platforms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import platforms.Android.GameLauncher;

/** A jingle's tones reach the AudioTrack as square waves of their note and length. */
@RunWith(RobolectricTestRunner.class)
public class ToneTest {

	@Test
	public void aQueuedJingleSoundsItsNotesForTheirLengths() {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Written under the same lock the test reads under, as blocks may arrive from another
			// thread.
			synchronized (written) {
				written.write(data, 0, data.length);
			}
		});
		// C5 for two units (250 ms), then A4 for one (125 ms)
		StringTable.enqueue(new int[] {0x2000C});
		StringTable.enqueueTone(0x10009);
		StringTable.play();
		GameLauncher.idle(1200);
		byte[] bytes;
		synchronized (written) {
			bytes = written.toByteArray();
		}
		// 16-bit little-endian samples: low byte unsigned, high byte signed and shifted.
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
		}
		int first = 0;
		// Skips the leading silence; at least one non-zero sample must exist, or the index runs
		// past the end.
		while (samples[first] == 0) {
			first++;
		}
		// 22050 samples a second: C5 (523.25 Hz) turns 47.5 times in 1000 samples, A4 (440 Hz) 39.9
		assertEquals(47.5, turns(samples, first, 1000), 1);
		// The second tone starts 250 ms later, 5513 samples at 22050 a second; the 100 extra
		// samples keep the window clear of the change between tones.
		assertEquals(39.9, turns(samples, first + 5513 + 100, 1000), 1);
		int last = samples.length - 1;
		while (samples[last] == 0) {
			last--;
		}
		int length = last + 1 - first;
		// 375 ms at 22050 samples a second is 8268.75 samples, and 60 samples of difference are
		// allowed.
		assertTrue("375 ms of sound: " + length, Math.abs(length - 8269) < 60);
	}

	/** The sign changes over n samples from start. */
	private static int turns(short[] s, int start, int n) {
		int turns = 0;
		// A change is counted whenever a sample is on the other side of zero from the one before
		// it; zero counts with the negatives.
		for (int i = start + 1; i < start + n; i++) {
			if ((s[i] > 0) != (s[i - 1] > 0)) {
				turns++;
			}
		}
		return turns;
	}
}
