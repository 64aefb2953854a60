/*
 * Starts the real launcher under Robolectric, waits for the canvas to reach stage 2, pauses it,
 * and then drives the world directly in one ordered test: registry, collections, pair-state cache,
 * sprite, fonts and a timer. Later blocks reuse ids and items from earlier ones (id, otherId,
 * other), so the blocks cannot be reordered freely. privateField and contains read internals
 * through reflection and raw fields.
 */
package app.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.world.Collection;
import app.world.GameData;
import app.world.IntMap;
import app.world.Item;
import app.world.Renderer;
import platforms.Android.AnimatedSprite;
import platforms.Android.GameLauncher;
import platforms.Android.GlRenderer;
import platforms.common.Label;

/**
 * The engine under the running game: the world registry, its id reuse and clean-up, the child
 * collections, a timer reaching its handler, fonts and animations. The game is paused (the app's
 * onPause) while the test changes the world, so the game thread does not walk it meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void worldRulesUnderTheRunningGame() throws ReflectiveOperationException {
		// round rects before the first surface setup draw nothing
		GlRenderer.getInstance().fillRoundRect(10, 10, 40, 20, 8, 8);
		GlRenderer.getInstance().drawRoundRect(10, 10, 40, 20, 8, 8);
		GameLauncher launcher = new GameLauncher();
		launcher.start(800, 480);
		assertTrue(GameLauncher.await(8000, () -> CupidCanvas.instance.currentStage == 2));
		assertTrue("the surface callbacks lead to a current GL context", GlRenderer.getInstance().canDraw());
		launcher.controller().pause();
		GameLauncher.idle(200);
		Almanac almanac = Almanac.getInstance();

		// addItem: the class defaults and the group are there when it returns
		Item controller = Item.createDefault(new short[] {15});
		int id = almanac.addItem(controller);
		// A class default is written into GameData.levelText under the new id.
		assertEquals(-2880, ((Integer) GameData.levelText.get(id)).intValue());
		assertTrue(contains(Almanac.groups[15], id));
		// removal is a mark until removePending, which runs the clean-up
		Renderer.removeItem(almanac, id);
		assertTrue(controller.removed);
		assertSame(controller, almanac.getItem(id));
		assertTrue(contains(Almanac.groups[15], id));
		almanac.removePending();
		assertNull(almanac.getItem(id));
		assertFalse(contains(Almanac.groups[15], id));
		assertNull(GameData.levelText.get(id));
		// the freed id is given again, with a new serial
		Item next = Item.createDefault(new short[] {0});
		// The freed slot is handed out again, and only the stamp tells the two items apart.
		assertEquals(id, almanac.addItem(next));
		assertNotEquals(controller.stamp, next.stamp);

		// a walk keeps the slots of a collection; a clone taken for writing leaves it alone
		Item other = Item.createDefault(new short[] {0});
		int otherId = almanac.addItem(other);
		Collection children = new Collection(almanac);
		children.add(id);
		children.add(otherId);
		// While the collection is locked, removals leave holes rather than compacting, so size
		// stays 2 through the removal and the reuse of id.
		children.lock();
		almanac.remove(id);
		almanac.removePending();
		almanac.addItem(Item.createDefault(new short[] {0}));
		assertEquals(2, children.size());
		assertFalse("a reused id is not the child that was added", children.isOccupied(0));
		assertTrue(children.isOccupied(1));
		// Only the clone takes the write; children.count stays 2.
		Collection copy = children.clone();
		copy.add(otherId);
		assertEquals(2, children.count);
		// Unlocking compacts, so only otherId is left.
		children.unlock();
		assertEquals(1, children.size());
		assertEquals(otherId, children.get(0));

		// a pair that matched last update and has a locked item now: every scan of this update
		// gets the step to BLOCKED, so the one-shot calls made on ACTIVE do not run again
		Item locked = Item.createDefault(new short[] {0});
		int lockedId = almanac.addItem(locked);
		locked.locked = true;
		PairStateScheduler.clearCaches();
		// The key does not depend on argument order: ids 3 and 5 give (5 << 1) + (3 << 17) =
		// 393226.
		privateField("currentStateMap", IntMap.class).put((Math.max(otherId, lockedId) << 1) + (Math.min(otherId, lockedId) << 17),
				privateField("ACTIVE", Integer.class));
		Method resolve = PairStateScheduler.class.getDeclaredMethod("resolvePairState", Almanac.class, int.class, int.class, boolean.class);
		resolve.setAccessible(true);
		Object blocked = privateField("BLOCKED", Integer.class);
		assertSame(blocked, resolve.invoke(null, almanac, otherId, lockedId, false));
		// Both argument orders return the same BLOCKED object.
		assertSame("a second scan", blocked, resolve.invoke(null, almanac, lockedId, otherId, false));
		// Cleared again so the planted state does not reach later steps.
		PairStateScheduler.clearCaches();

		// a one-shot steps its frames and goes back to the animation it interrupted
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.startAnimation(35, 0, other);
		sprite.play(9, false);
		assertEquals(3, sprite.getFrameCount());
		// After 100 ms the one-shot still runs. After 350 ms in total it has ended, and the sprite
		// is back on an animation of one frame.
		sprite.update(100);
		assertTrue(sprite.playingOnce);
		sprite.update(250);
		assertFalse(sprite.playingOnce);
		assertEquals(1, sprite.getFrameCount());

		// fonts measure, and wrap within a width
		Label font = Label.fonts[0];
		assertTrue(font.measureText("Menu") > 0);
		// Even empty text takes one line.
		assertEquals(font.getLineHeight(), font.wrappedHeight("", 300));
		String text = "Help cupid hit the hearts and bring the two lovers together";
		// The width is a third of the text plus the width of "lovers", which leaves room for word
		// breaks while still needing exactly three lines.
		assertEquals(3 * font.getLineHeight(), font.wrappedHeight(text, font.measureText(text) / 3 + font.measureText("lovers")));

		// a timer reaches TimerQueue through the history and runs its handler after the delay:
		// event 12 enters the next stage. The app comes back under the pause menu, where play
		// stands still; Back closes it.
		Renderer.startTimer(12, otherId, other.stamp, 1000, false);
		launcher.controller().resume();
		launcher.step("key back");
		// 150 ms after Back the stage is still 2, since the timer waits 1000 ms; stage 3 then
		// comes within 3000 ms.
		GameLauncher.idle(150);
		assertEquals(2, CupidCanvas.instance.currentStage);
		assertTrue(GameLauncher.await(3000, () -> CupidCanvas.instance.currentStage == 3));
	}

	/**
	 * Reads a static field of PairStateScheduler by reflection and casts it to type; a missing
	 * field throws.
	 */
	private static <T> T privateField(String name, Class<T> type) throws ReflectiveOperationException {
		Field field = PairStateScheduler.class.getDeclaredField(name);
		field.setAccessible(true);
		return type.cast(field.get(null));
	}

	private static boolean contains(app.world.IdList list, int id) {
		// Only the first count slots are live.
		for (int i = 0; i < list.count; i++) {
			if (list.ids[i] == id) {
				return true;
			}
		}
		return false;
	}
}
