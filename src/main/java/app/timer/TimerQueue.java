/*
 * Keeps a queue of timed events, each naming a target item, a type and a stamp, and runs each
 * event once its delay has passed. scheduleEvent keeps the stack sorted by falling time, so the
 * top always holds the event due soonest. update first drops queued events matched by
 * CupidCanvas's pendingEvents. It then pops every due event and sends it to a handler chosen by
 * type, and finally subtracts the elapsed time from the events left. An event whose item is gone,
 * or whose stamp has changed, is dropped without running. Handlers work through the static
 * GameData tables and the canvas singleton.
 */
package app.timer;

import app.cupid.Almanac;
import app.cupid.CupidCanvas;
import app.cupid.Scheduler;
import app.cupid.SpriteLoader;
import app.world.GameData;
import app.world.IdList;
import app.world.Item;
import app.world.Placer;
import app.world.Renderer;
import app.world.Tickable;
import app.world.ViewTransform;

import java.util.Enumeration;
import java.util.Stack;

public final class TimerQueue implements Tickable {
	/**
	 * Set only by the first initialize call, so getInstance returns null until then.
	 */
	private static TimerQueue instance = null;
	/**
	 * Ordered by non-increasing time from bottom to top, so peek and pop give the event due
	 * soonest. Times are delays counted from the last update, not clock values.
	 */
	private Stack events = new Stack();
	private Almanac almanac;
	private CupidCanvas game;

	private TimerQueue(Almanac almanac, CupidCanvas game) {
		this.almanac = almanac;
		this.game = game;
	}

	public static TimerQueue getInstance() {
		return instance;
	}

	/**
	 * Later calls return the existing instance and ignore their arguments.
	 */
	public static TimerQueue initialize(Almanac almanac, CupidCanvas game) {
		if (instance == null) {
			instance = new TimerQueue(almanac, game);
		}

		return instance;
	}

	/**
	 * Every handler sets GameData.currentId to the event target while it runs and then restores
	 * the previous value, because the helpers it calls work on the current level.
	 */
	private static void onEventTypeZero(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		// Group 32 is read from the static Almanac tables, not through this instance's almanac
		// field.
		IdList list = Almanac.groups[32];
		// groupDepth[32] is held one higher while list 32 is walked, then lowered again and never left
		// below zero.
		Almanac.groupDepth[32]++;

		for (int i = 0; i < list.count; i++) {
			// Entries of -1 are skipped. Each other id gets levelEffects 2880, and otherId is
			// left at the last such id.
			if (list.ids[i] != -1) {
				GameData.otherId = list.ids[i];
				GameData.levelEffects.put(GameData.otherId, new Integer(2880));
			}
		}

		Almanac.groupDepth[32]--;
		if (Almanac.groupDepth[32] < 0) {
			Almanac.groupDepth[32] = 0;
		}

		GameData.currentId = previousId;
	}

	private final void spawnEntryAndRepeat(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		// Spawns an entry for the target. It then starts timer type 1, the type update routes back
		// to this method, with the item's current stamp and a delay converted from globalVars[3].
		Scheduler.spawnEntry(targetId);
		GameData.currentItem = this.almanac.getItem(GameData.currentId);
		Renderer.startTimer(
				1,
				GameData.currentId,
				GameData.currentItem.stamp,
				ViewTransform.toWhole((long) GameData.globalVars[3]),
				true);
		GameData.currentId = previousId;
	}

	private static void onEventTypeTwo(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		// Asks the canvas for a pending state built from the converted value. Types 3, 8 and 9 do
		// the same with 11520, and types 7 and 11 with 5760.
		CupidCanvas.instance.setPendingState(
				ViewTransform.toWhole(8640L), false);
		GameData.currentId = previousId;
	}

	private static void onEventTypeThree(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		CupidCanvas.instance
				.setPendingState(ViewTransform.toWhole(11520L), false);
		GameData.currentId = previousId;
	}

	/**
	 * If the item's y is below 1296000 levelEffects drops by 57600, with a floor of 144000.
	 * Otherwise it rises by 57600, with a cap of 864000. Example: 172800 - 57600 = 115200, which
	 * is clamped to 144000.
	 */
	private final void adjustBalance(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		// The target needs a levelEffects entry, because a missing value would fail when it is
		// unboxed below.
		if (Placer.getY(this.almanac, GameData.currentId) < 1296000L) {
			GameData.levelEffects.put(
					GameData.currentId,
					new Integer(
							((Integer) GameData.levelEffects
									.get(GameData.currentId)).intValue()
									- 57600));
			if (((Integer) GameData.levelEffects.get(GameData.currentId))
					.intValue() < 144000L) {
				GameData.levelEffects.put(GameData.currentId, new Integer(
						144000));
			}

			GameData.currentItem = this.almanac.getItem(GameData.currentId);
			Renderer.setVelocityY(GameData.currentItem,
					((Integer) GameData.levelEffects
							.get(GameData.currentId)).intValue() + 0);
			// Timer type 4 comes back to this method after 50, so the value keeps stepping down
			// while y stays below the limit. The other branch switches to type 5, which update
			// sends to settleBalance.
			Renderer.startTimer(4, GameData.currentId,
					GameData.currentItem.stamp, 50, true);
		} else {
			GameData.levelEffects.put(
					GameData.currentId,
					new Integer(
							((Integer) GameData.levelEffects
									.get(GameData.currentId)).intValue()
									+ 57600));
			if (((Integer) GameData.levelEffects.get(GameData.currentId))
					.intValue() > 864000L) {
				GameData.levelEffects.put(GameData.currentId, new Integer(
						864000));
			}

			GameData.currentItem = this.almanac.getItem(GameData.currentId);
			// In this branch the y velocity is the negated levelEffects.
			Renderer.setVelocityY(
					GameData.currentItem,
					(int) (0L - ((Integer) GameData.levelEffects
							.get(GameData.currentId)).intValue()) + 0);
			Renderer.startTimer(5, GameData.currentId,
					GameData.currentItem.stamp, 50, true);
		}
		GameData.currentId = previousId;
	}

	/**
	 * If the item's y is past the level's levelMisc value, levelEffects rises by 57600 (cap
	 * 864000) and its negation is the y velocity. Otherwise the velocity becomes 0, y takes
	 * levelMisc, and levelMarkers resets to 0.
	 */
	private final void settleBalance(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;

		// levelMisc is the y the item is snapped to in the else branch, and the comparison is done
		// in long.
		if ((long) Placer.getY(this.almanac, GameData.currentId) > ((Integer) GameData.levelMisc
				.get(GameData.currentId)).intValue()) {
			GameData.levelEffects.put(
					GameData.currentId,
					new Integer(
							((Integer) GameData.levelEffects
									.get(GameData.currentId)).intValue()
									+ 57600));
			if (((Integer) GameData.levelEffects.get(GameData.currentId))
					.intValue() > 864000L) {
				GameData.levelEffects.put(GameData.currentId, new Integer(
						864000));
			}

			GameData.currentItem = this.almanac.getItem(GameData.currentId);
			Renderer.setVelocityY(
					GameData.currentItem,
					(int) (0L - ((Integer) GameData.levelEffects
							.get(GameData.currentId)).intValue()) + 0);
			// Type 5 returns here after 50, so the item keeps moving with the negated value, which
			// grows toward the 864000 cap, until its y is no longer greater than levelMisc.
			Renderer.startTimer(5, GameData.currentId,
					GameData.currentItem.stamp, 50, true);
		} else {
			GameData.currentItem = this.almanac.getItem(GameData.currentId);
			Renderer.setVelocityY(GameData.currentItem, 0);
			Renderer.setY(
					GameData.currentItem,
					((Integer) GameData.levelMisc.get(GameData.currentId))
							.intValue());
			GameData.levelMarkers.put(GameData.currentId, new Integer(0));
		}
		GameData.currentId = previousId;
	}

	/**
	 * Adds three items. Around the setup of each one, currentId, parentId and otherId
	 * are saved and restored, with parentId temporarily holding the parent level.
	 */
	private final void resetWorld(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		// Plays sound 4 and sets globalVars[4] to -2880 before any item is added.
		Renderer.playSound(4, 20, 0, false);
		GameData.globalVars[4] = -2880;

		// addItem returns the new item's id, which is used as currentId and otherId while that
		// item is set up.
		int itemId = this.almanac.addItem(Item.create(GameData.shortLists[3], 41, 18,
				461, 269, Placer.originX(), Placer.originY(),
				Integer.MAX_VALUE, GameData.intLists[0], false));
		int savedId = GameData.currentId;
		int savedParent = GameData.parentId;
		int savedOther = GameData.otherId;
		GameData.parentId = GameData.currentId;
		GameData.currentId = itemId;
		GameData.otherId = itemId;
		// The first item's level layer takes intTables[0]. The other two items take tables 1 and
		// 2, and they also get levelEffects 2880 and run their sprite script.
		this.almanac.getLevelLayer(GameData.otherId).setFields(
				GameData.intTables[0]);
		GameData.currentItem = this.almanac.getItem(GameData.currentId);
		Renderer.setDepth(this.almanac, GameData.currentItem, 86400);
		// Multiplying before dividing keeps precision in long arithmetic. Example: width 5760 gives
		// 1152000 - 2880 * 5760 / 5760 = 1149120.
		Renderer.place(
				GameData.currentItem,
				(int) (1152000L - 2880L
						* Placer.getWidth(this.almanac, GameData.currentId)
						/ 5760L),
				(int) (691200L - 2880L
						* Placer.getHeight(this.almanac, GameData.currentId)
						/ 5760L));
		GameData.currentId = savedId;
		GameData.parentId = savedParent;
		GameData.otherId = savedOther;

		itemId = this.almanac.addItem(Item.create(GameData.shortLists[4], 42, 4, 209,
				113, Placer.originX(), Placer.originY(),
				Integer.MAX_VALUE, GameData.intLists[0], false));
		savedId = GameData.currentId;
		savedParent = GameData.parentId;
		savedOther = GameData.otherId;
		GameData.parentId = GameData.currentId;
		GameData.currentId = itemId;
		GameData.otherId = itemId;
		GameData.levelEffects.put(GameData.otherId, new Integer(2880));
		this.almanac.getLevelLayer(GameData.otherId).setFields(GameData.intTables[1]);
		SpriteLoader.runSpriteScript(itemId);
		GameData.currentId = savedId;
		GameData.parentId = savedParent;
		GameData.otherId = savedOther;

		itemId = this.almanac.addItem(Item.create(GameData.shortLists[5], 43, 4, 186,
				135, Placer.originX(), Placer.originY(),
				Integer.MAX_VALUE, GameData.intLists[0], false));
		savedId = GameData.currentId;
		savedParent = GameData.parentId;
		savedOther = GameData.otherId;
		GameData.parentId = GameData.currentId;
		GameData.currentId = itemId;
		GameData.otherId = itemId;
		GameData.levelEffects.put(GameData.otherId, new Integer(2880));
		this.almanac.getLevelLayer(GameData.otherId).setFields(GameData.intTables[2]);
		SpriteLoader.runSpriteScript(itemId);
		GameData.currentId = savedId;
		GameData.parentId = savedParent;
		GameData.otherId = savedOther;
		// The inner restores have already put currentId back to targetId, so this last step brings
		// back the id that was current before the event.
		GameData.currentId = previousId;
	}

	private static void onEventTypeSeven(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		CupidCanvas.instance
				.setPendingState(ViewTransform.toWhole(5760L), false);
		GameData.currentId = previousId;
	}

	private static void onEventTypeEight(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		CupidCanvas.instance
				.setPendingState(ViewTransform.toWhole(11520L), false);
		GameData.currentId = previousId;
	}

	private static void onEventTypeNine(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		CupidCanvas.instance
				.setPendingState(ViewTransform.toWhole(11520L), false);
		GameData.currentId = previousId;
	}

	private final void onEventTypeTen(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		Renderer.removeItem(this.almanac, GameData.currentId);
		GameData.currentId = previousId;
	}

	private static void onEventTypeEleven(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		CupidCanvas.instance
				.setPendingState(ViewTransform.toWhole(5760L), false);
		GameData.currentId = previousId;
	}

	private static void advanceStage(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		// Moves the canvas to the stage after currentStage, whatever the target is.
		CupidCanvas.instance.setPendingState(
				CupidCanvas.instance.currentStage + 1, false);
		GameData.currentId = previousId;
	}

	/**
	 * levelMisc grows by 14400 on each event; timer 13 is only started while the total is at
	 * most 288000.
	 */
	private final void increaseTimer(int targetId) {
		int previousId = GameData.currentId;
		GameData.currentId = targetId;
		GameData.levelMisc.put(
				GameData.currentId,
				new Integer(
						((Integer) GameData.levelMisc.get(GameData.currentId))
								.intValue() + 14400));
		// checkClock receives the total after the increase.
		Scheduler.checkClock(GameData.currentId,
				((Integer) GameData.levelMisc.get(GameData.currentId))
						.intValue());
		// Example: starting from 0, the twentieth event reaches 288000 and still restarts timer
		// 13. The twenty-first reaches 302400 and does not restart it, so the repeats stop.
		if (((Integer) GameData.levelMisc.get(GameData.currentId))
				.intValue() <= 288000L) {
			GameData.currentItem = this.almanac.getItem(GameData.currentId);
			Renderer.startTimer(13, GameData.currentId,
					GameData.currentItem.stamp, 300, false);
		}

		GameData.currentId = previousId;
	}

	/**
	 * Removes every queued event for the target, whatever its type or stamp. i is stepped back
	 * after each removal so the element shifted into slot i is checked as well.
	 */
	public final void removeEventsFor(int targetId) {
		for (int i = 0; i < this.events.size(); i++) {
			if (((TimerEvent) this.events.elementAt(i)).target == targetId) {
				this.events.removeElementAt(i);
				i--;
			}
		}
	}

	@Override
	public final void update(long time) {
		// Drop queued events that also appear in pendingEvents
		Enumeration pendingEnum = CupidCanvas.instance.pendingEvents.elements();
		while (pendingEnum.hasMoreElements()) {
			TimerEvent pendingEvent = (TimerEvent) pendingEnum.nextElement();

			for (int i = 0; i < this.events.size(); i++) {
				TimerEvent timerEvent = (TimerEvent) this.events.elementAt(i);
				// Each pending event removes at most one queued event matching target, type and
				// stamp.
				if (timerEvent.target == pendingEvent.target
						&& timerEvent.type == pendingEvent.type
						&& timerEvent.stamp == pendingEvent.stamp) {
					this.events.removeElementAt(i);
					break;
				}
			}
		}

		// An event is due when its delay is at most the elapsed time. An empty queue reports
		// Long.MAX_VALUE, which ends the loop.
		while (this.getNextEventTime() <= time) {
			TimerEvent event = (TimerEvent) this.events.pop();
			Item item = this.almanac.getItem(event.target);

			// A null item or a changed stamp marks the event as stale, so it is popped and dropped
			// unrun.
			if (item != null && item.stamp == event.stamp) {
				switch (event.type) {
				case 0:
					onEventTypeZero(event.target);
					break;
				case 1:
					this.spawnEntryAndRepeat(event.target);
					break;
				case 2:
					onEventTypeTwo(event.target);
					break;
				case 3:
					onEventTypeThree(event.target);
					break;
				case 4:
					this.adjustBalance(event.target);
					break;
				case 5:
					this.settleBalance(event.target);
					break;
				case 6:
					this.resetWorld(event.target);
					break;
				case 7:
					onEventTypeSeven(event.target);
					break;
				case 8:
					onEventTypeEight(event.target);
					break;
				case 9:
					onEventTypeNine(event.target);
					break;
				case 10:
					this.onEventTypeTen(event.target);
					break;
				case 11:
					onEventTypeEleven(event.target);
					break;
				case 12:
					advanceStage(event.target);
					break;
				case 13:
					this.increaseTimer(event.target);
					break;
				default:
					// An unknown type ends the update with a RuntimeException, after the event has
					// already been popped.
					throw new RuntimeException(
							"Invalid timer exception - no such timer"
									+ event.type);
				}
			}
		}

		for (int i = 0; i < this.events.size(); i++) {
			TimerEvent candidate = (TimerEvent) this.events.elementAt(i);
			// Remaining delays shrink by the elapsed time, and this includes events that handlers
			// added during this call. Example: delays 30 and 100 with update(50) run the first
			// event and leave the second at 50.
			candidate.time -= time;
		}
	}

	public final void scheduleEvent(TimerEvent event) {
		// Remove duplicate events.
		int size = this.events.size();
		for (int i = 0; i < size; i++) {
			TimerEvent timerEvent = (TimerEvent) this.events.elementAt(i);
			// A duplicate has the same type, target and stamp. size drops with each removal so the
			// insert loop below sees only the elements that remain.
			if (timerEvent.type == event.type
					&& timerEvent.target == event.target
					&& timerEvent.stamp == event.stamp) {
				this.events.removeElementAt(i);
				size--;
			}
		}

		// Inserts before the first element whose time is not greater, which keeps the order
		// non-increasing. With equal times the new event sits further from the top, so the one
		// scheduled earlier pops first. Example: [90, 40, 10] plus a new 40 gives [90, new 40, 40,
		// 10].
		for (int i = 0; i < size; i++) {
			if (event.time >= ((TimerEvent) this.events.elementAt(i)).time) {
				this.events.insertElementAt(event, i);
				return;
			}
		}

		// Reached when the queue is empty or the new time is below every queued time, so the new
		// event becomes the soonest.
		this.events.push(event);
	}

	public final void clearEvents() {
		this.events.removeAllElements();
	}

	public final long getNextFlaggedTime() {
		if (this.events.size() != 0) {
			// Walks from the top, soonest first, so the first flagged event found is the soonest
			// flagged one. Long.MAX_VALUE means no event is flagged or the queue is empty.
			for (int i = this.events.size() - 1; i >= 0; i--) {
				TimerEvent event = (TimerEvent) this.events.elementAt(i);
				if (event.flagged) {
					return event.time;
				}
			}

			return Long.MAX_VALUE;
		} else {
			return Long.MAX_VALUE;
		}
	}

	public final long getNextEventTime() {
		return this.events.size() == 0 ? Long.MAX_VALUE
				: ((TimerEvent) this.events.peek()).time;
	}
}
