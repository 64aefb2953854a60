/*
 * Checks, without a running game, the rules that loops and data rest on. These are IdList holes
 * and compaction, Placer's stepped range, the table layout that BaseCanvas.readTable reads, the
 * vector components at quarter turns, pixel snapping, and PixelMask overlap with mirroring. Each
 * test sets up only what it uses, apart from the static BaseCanvas size.
 */
package app.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import app.cupid.BaseCanvas;

/** The rules the game's loops and data rest on, outside a running game. */
public class WorldRulesTest {

	@Test
	public void idListKeepsHolesWhileWalkedAndCompactsAfter() {
		IdList list = new IdList();
		for (int id = 0; id < 10; id++) {
			list.add(id);
		}
		// Removing id 3 writes -1 into its slot and raises changes, so an index held by a walk
		// stays valid.
		list.remove(3);
		assertEquals("a walk keeps its place: the slot stays", 10, list.count);
		assertEquals(-1, list.ids[3]);
		assertEquals(9, list.liveCount);
		assertTrue(list.changes != 0);
		// Compacting shifts the later ids down: slot 3 now holds 4.
		list.compact();
		assertEquals(9, list.count);
		assertEquals(4, list.ids[3]);
		list.clear();
		assertEquals(0, list.count);
		assertEquals(0, list.changes);
	}

	@Test
	public void nextInRangeReachesBothEndsInWholeSteps() {
		Placer.setRange(2880, 8640);
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 2000; i++) {
			// 2000 draws make it all but sure that both ends turn up; only whole steps of 2880 may
			// appear.
			seen.add(Placer.nextInRange());
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList(2880, 5760, 8640)), seen);
	}

	@Test
	public void readTableReadsEachShapeOfTheDataFiles() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout of a short table: a count, then that many shorts; this one is 3 followed by 6,
		// -2, 32.
		out.writeShort(3);
		out.writeShort(6);
		out.writeShort(-2);
		out.writeShort(32);
		// Layout of an int table: a row count of 2, then each row as a length and its ints, so row
		// 0 is {70000} and row 1 is empty.
		out.writeShort(2);
		out.writeShort(1);
		out.writeInt(70000);
		out.writeShort(0);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new short[] {6, -2, 32}, BaseCanvas.readTable(in, new short[1][]));
		int[][] rows = BaseCanvas.readTable(in, new int[1][][]);
		assertEquals(2, rows.length);
		assertArrayEquals(new int[] {70000}, rows[0]);
		assertEquals(0, rows[1].length);
		// -1 shows that both reads consumed every byte.
		assertEquals(-1, in.read());
	}

	@Test
	public void speedsPointAlongTheirAngles() {
		// 270 degrees falls (the caller negates y), 180 moves left, exact at quarter turns
		assertEquals(0, VectorMath.xComponent(1152000, 270 * 2880));
		assertEquals(-1152000, VectorMath.yComponent(1152000, 270 * 2880));
		assertEquals(-5000, Periodic.xComponent(5000, 180 * 2880));
		assertEquals(0, Periodic.yComponent(5000, 180 * 2880));
	}

	@Test
	public void screenPositionsSnapToTheNearestPixel() {
		// Snapping depends on the static screen size, so it is set first.
		BaseCanvas.width = 480;
		BaseCanvas.height = 320;
		Hotspot hotspot = new Hotspot();
		// x 3000 is 0.625 of a 4800-unit pixel: the offset takes it on to 4800
		hotspot.setPosition(3000, 0);
		assertEquals(1800, hotspot.snapX);
	}

	@Test
	public void pixelMasksMeetOnlyWhereBothAreOpaque() {
		// 2x1: left pixel opaque, right clear
		int[] half = {0xFF000000, 0x00000000};
		PixelMask a = new PixelMask(half, 2, 1, 0);
		PixelMask mirrored = new PixelMask(half, 2, 1, 2);
		assertTrue(a.overlaps(a, 0, 0));
		assertFalse("the mirror moves the opaque pixel to the right", a.overlaps(mirrored, 0, 0));
		// A shift of -1 lines the mirrored opaque pixel up with a's; a shift of 1 puts a's opaque
		// pixel over its own clear one.
		assertTrue(a.overlaps(mirrored, -1, 0));
		assertFalse(a.overlaps(a, 1, 0));
	}
}
