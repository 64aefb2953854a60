/*
 * Keeps a small state machine for each pair of ids drawn from two numbered Almanac groups, driven
 * by whether the two items' hotspots overlap, and calls Scheduler actions when a pair starts to
 * match or, for the list-45 scans, keeps matching long enough. update first drops the keys queued
 * by clearPairsFor and advances elapsedTime. It then runs each scan in a fixed order whenever both
 * of its lists are non-empty, pushes expired waits forward and swaps the two state maps.
 * resolvePairState reads the previous update's states from currentStateMap and writes this
 * update's into nextStateMap, which it also reads back as a cache. All pair state sits in static
 * fields that every scan shares: the loop cursors, the maps and the GameData ids set as each pair
 * is visited. Only one instance may be built.
 */
package app.cupid;

import app.world.GameData;
import app.world.IdList;
import app.world.IntMap;
import app.world.Item;
import app.world.KeyEnumerator;
import app.world.Tickable;

import java.util.Enumeration;

/**
 * All pair state is static, so it belongs to the class rather than to the single instance; update
 * is the only instance method that drives it.
 */
public final class PairStateScheduler implements Tickable {
	/**
	 * Cursors and lists for the outer and inner loops of whichever scan is running. They are
	 * static and shared by every scan, and each scan resets them as its loops begin.
	 */
	private static int sourceIndex;
	private static IdList sourceList;
	private static int targetIndex;
	private static IdList targetList;
	/**
	 * Cursor and list for the innermost loop that the showDoors and stopIfMarked scans run over
	 * list 39 or list 40.
	 */
	private static int keyIndex;
	private static IdList keyList;
	/**
	 * Pair states as the previous update left them, keyed by pairHash. A key that is missing here
	 * is read as IDLE.
	 */
	private static IntMap currentStateMap;
	/**
	 * The elapsedTime at which a search-mode pair's WAITING run began. It moves forward 100 at a
	 * time as waits expire. It is removed when the unlocked path takes the pair from WAITING or
	 * DONE to BLOCKED, or when the key is flushed.
	 */
	private static IntMap waitStartMap;
	/**
	 * States for the current update, filled in as pairs are resolved and read back so later scans
	 * see the same result. After the scans it becomes currentStateMap, and the old map is cleared
	 * and reused here.
	 */
	private static IntMap nextStateMap;
	/**
	 * Keys queued by clearPairsFor. Their entries leave the maps only when the next update starts,
	 * not when they are queued.
	 */
	private static IdList pendingKeys;
	/**
	 * Used as a set of keys whose wait ran out during this update. PRESENT is only a marker value.
	 * The set is emptied at the end of every update.
	 */
	private static IntMap expiredCooldowns;
	private static Object PRESENT = new Object();
	/**
	 * Set once by the constructor, so getInstance returns null until an instance is built.
	 */
	private static PairStateScheduler instance = null;
	/**
	 * Running total of the deltaTime values given to update, each cast to int. Wait starts are
	 * measured against it.
	 */
	private static int elapsedTime = 0;
	/**
	 * States are compared with ==, so only these five objects may be stored as states. An equal
	 * Integer made elsewhere would reach the "Unknown state" throw in nextState. DONE is tested
	 * for but never produced by nextState.
	 */
	private static Integer IDLE = new Integer(1);
	private static Integer ACTIVE = new Integer(2);
	private static Integer BLOCKED = new Integer(3);
	private static Integer WAITING = new Integer(4);
	private static Integer DONE = new Integer(5);
	/**
	 * Kept from the constructor. The scans read CupidCanvas.instance.gameState instead of this
	 * field.
	 */
	private Almanac gameState;
	private CupidCanvas parent;

	/**
	 * Builds the shared maps and registers the single instance. A second construction throws
	 * RuntimeException.
	 */
	public PairStateScheduler(CupidCanvas parent, Almanac gameState) {
		this.gameState = gameState;
		this.parent = parent;
		// These maps are static, so creating them here gives every pair a fresh, empty history for
		// the whole class.
		currentStateMap = new IntMap(100, 100);
		waitStartMap = new IntMap(100, 100);
		nextStateMap = new IntMap(100, 100);
		pendingKeys = new IdList();
		expiredCooldowns = new IntMap();
		if (instance != null) {
			throw new RuntimeException("Only one instance is allowed");
		}
		instance = this;
	}

	/**
	 * Packs an unordered pair and the search flag into one int. The larger id goes in bits 1 to
	 * 16, the smaller id from bit 17 up, and the flag in bit 0, so (a, b) and (b, a) give the same
	 * key. Example: ids 5 and 3 without search give 10 + 393216 = 393226, and with search 393227.
	 * minIndex and maxIndex recover both ids only while the larger id is below 65536.
	 */
	private static int pairHash(int a, int b, boolean searchMode) {
		return (Math.max(a, b) << 1) + (Math.min(a, b) << 17)
				+ (searchMode ? 1 : 0);
	}

	/**
	 * Returns the instance registered by the constructor, or null if none has been built.
	 */
	public static PairStateScheduler getInstance() {
		return instance;
	}

	/**
	 * Returns the pair's state for this update and records it in nextStateMap. On the first call
	 * for a key in an update, it steps the state held in currentStateMap (IDLE if absent) through
	 * nextState. The step is a match only when both items are unlocked and their hotspots overlap.
	 * Later calls in the same update return the cached value, so a pair reached from several scans
	 * advances only once per update.
	 */
	private static Integer resolvePairState(Almanac gameState, int first, int second, boolean searchMode) {
		// The search flag is part of the key, so search and non-search scans of the same two ids
		// keep separate states and wait timers.
		int key = pairHash(first, second, searchMode);
		Item firstItem = gameState.getItem(first);
		Item secondItem = gameState.getItem(second);
		// A non-null value means some earlier scan in this update has already resolved this key.
		Integer next = (Integer) nextStateMap.get(key);
		if (next != null) {
			// When either item is locked, the cached value is not returned. The pair is stepped
			// again from the previous update's state as a non-match, that step is stored if it
			// differs, and the stepped state is returned, as on the first scan.
			if (!(!firstItem.locked && !secondItem.locked)) {
				next = (Integer) currentStateMap.get(key);
				if (next == null) next = IDLE;
				Integer transitioned = nextState(next, false);
				if (next != transitioned) {
					nextStateMap.put(key, transitioned);
				}
				next = transitioned;
			}
			return next;
		} else {
			// First resolution of this key in this update. The starting point is last update's
			// state, and a pair with no history starts from IDLE.
			Integer current = (Integer) currentStateMap.get(key);
			if (current == null) {
				current = IDLE;
			}
			// Overlap is tested only when neither item is locked, and the search flag is passed on
			// to overlaps.
			if (!firstItem.locked && !secondItem.locked) {
				boolean matched = firstItem.hotspot.overlaps(secondItem.hotspot, searchMode);
				next = nextState(current, matched);
				// This branch covers every step except IDLE staying IDLE. The else branch stores
				// that case and returns it at once.
				if (current != next || next != IDLE) {
					// A match that ends after WAITING or DONE drops its wait start, so the next
					// match times its waits from scratch. ACTIVE going to BLOCKED has no wait
					// start to drop.
					if ((current == WAITING || current == DONE) && next == BLOCKED) {
						waitStartMap.remove(key);
					}
				} else {
					// IDLE is cached even though nothing changed, so a repeat call for this key in
					// the same update takes the cached path instead of testing overlap again.
					nextStateMap.put(key, IDLE);
					return IDLE;
				}

			} else {
				// A locked item makes this step a non-match. For example, WAITING goes to BLOCKED
				// and ACTIVE goes to BLOCKED. This path does not touch waitStartMap.
				next = nextState(current, false);
			}
			// The stored state is what later scans in this update read back, and it becomes last
			// update's state after the swap.
			nextStateMap.put(key, next);
			return next;
		}

	}

	/**
	 * Two-way transition table. Example trace over five updates: IDLE plus a match gives ACTIVE,
	 * another match gives WAITING, a miss gives BLOCKED, another miss gives IDLE. From BLOCKED a
	 * match returns to ACTIVE. So ACTIVE marks only the first update of a match.
	 */
	private static Integer nextState(Integer state, boolean matched) {
		Integer newState;
		// BLOCKED behaves like IDLE here, so a pair that separates and then overlaps again at once
		// counts as a new match.
		if (state == IDLE || state == BLOCKED) {
			newState = matched ? ACTIVE : IDLE;
		} else if (state == ACTIVE || state == WAITING || state == DONE) {
			newState = matched ? WAITING : BLOCKED;
		} else {
			// Reached only for an object other than the five constants, including null.
			throw new RuntimeException("Unknown state");
		}
		return newState;
	}

	/**
	 * Queues every stored pair that has the given id at either end. The removal from
	 * currentStateMap and waitStartMap waits until the next update calls flushPendingKeys.
	 */
	public static void clearPairsFor(int index) {
		// Only last update's states are searched. A key that exists only in nextStateMap during
		// this update is not queued.
		Enumeration keysIter = currentStateMap.keys();
		while (keysIter.hasMoreElements()) {
			// The keys are boxed ints, so the Enumeration element is cast to Integer and unboxed.
			int hash = (Integer) keysIter.nextElement();
			// Both ends are decoded from the key, so the search and non-search keys of the same
			// pair are both queued.
			if (minIndex(hash) == index || maxIndex(hash) == index) {
				pendingKeys.add(hash);
			}
		}
	}

	/**
	 * Recovers the smaller id. Shifting by 17 drops the larger id and the search bit. Example:
	 * 393227 >> 17 = 3.
	 */
	private static int minIndex(int hash) {
		return hash >> 17;
	}

	/**
	 * Null checks let this run before any instance is built. elapsedTime and expiredCooldowns are
	 * left as they are.
	 */
	public static void clearCaches() {
		// The maps are cleared in place, so the objects stay the same, and every pair resolves
		// from IDLE next time.
		if (currentStateMap != null) {
			currentStateMap.clear();
		}
		if (waitStartMap != null) {
			waitStartMap.clear();
		}
		if (nextStateMap != null) {
			nextStateMap.clear();
		}
		if (pendingKeys != null) {
			pendingKeys.clear();
		}
	}

	/**
	 * Recovers the larger id from bits 1 to 16. Example: (393227 >> 1) & 0xffff = 196613 & 65535 =
	 * 5.
	 */
	private static int maxIndex(int hash) {
		return (hash >> 1) & 0xffff;
	}

	// ============================================================
	// Propagation methods
	// ============================================================

	private static void showDoorsForLists21And16() {
		// Pairs each live id in list 21 with each live id in list 16, without search. For every
		// pair that has just turned ACTIVE, it calls Scheduler.showDoors once per live id in list
		// 39 and passes the source id's levelMarkers value.
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			// groupDepth for a list is raised while the list is walked and lowered afterwards,
			// clamped at zero, so it counts the nested walks of that list under way.
			sourceList = Almanac.groups[21];
			Almanac.groupDepth[21]++;
			// sourceIndex is a static field, so its value after the loop is left for any later
			// reader until the next scan resets it.
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				// -1 marks an empty slot. Ids in Almanac.removed are passed over.
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					// GameData.currentId keeps the source id for the whole inner loop, and the
					// Scheduler calls below read the marker through it.
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[16];
						Almanac.groupDepth[16]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								// An id is never paired with itself, even when the same id is in
								// both lists.
								if (GameData.targetId != GameData.currentId) {
									// A pair is skipped only when pairsEnabled is true and both
									// items are locked. A skipped pair is not written to
									// nextStateMap, so unless another scan resolves it in this
									// update, it has no state after the swap and restarts from
									// IDLE. With pairsEnabled false, locked pairs still reach
									// resolvePairState and step as non-matches.
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										// ACTIVE holds only on the first update of a match, so the
										// doors are shown once per new overlap, not on every
										// update that it lasts.
										if (state == ACTIVE) {
											{
												// keyList is reset for each ACTIVE pair, so list 39
												// is walked once for each such pair.
												keyList = Almanac.groups[39];
												Almanac.groupDepth[39]++;
												for (keyIndex = 0; keyIndex < keyList.count; keyIndex++) {
													if (keyList.ids[keyIndex] != -1) {
														// otherId is set to the key id as it is passed.
														// The unchecked cast means every source id needs a
														// levelMarkers entry, or the call fails with
														// NullPointerException.
														Scheduler
																.showDoors(
																		GameData.otherId = keyList.ids[keyIndex],
																		((Integer) GameData.levelMarkers
																				.get(GameData.currentId))
																				.intValue());
													}
												}
												Almanac.groupDepth[39]--;
												// The clamp keeps the depth from going below zero if
												// it was lowered elsewhere.
												if (Almanac.groupDepth[39] < 0) {
													Almanac.groupDepth[39] = 0;
												}
											}
										}
									}
								}
							}
						}
						// List 16 is released after each source's inner pass, so its depth goes up
						// and down once for each live source.
						Almanac.groupDepth[16]--;
						if (Almanac.groupDepth[16] < 0) {
							Almanac.groupDepth[16] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[21]--;
			if (Almanac.groupDepth[21] < 0) {
				Almanac.groupDepth[21] = 0;
			}
		}
	}

	/**
	 * Same door scan as for list 21, with list 25 as the source. It runs right after that scan in
	 * update and shares the non-search keys, so a pair of ids found by both scans steps once and
	 * both scans see the same result.
	 */
	private static void showDoorsForLists25And16() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			// sourceList is overwritten here, so nothing from the previous scan's outer loop
			// carries over.
			sourceList = Almanac.groups[25];
			Almanac.groupDepth[25]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[16];
						Almanac.groupDepth[16]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										// Only the first update of an overlap reaches showDoors.
										if (state == ACTIVE) {
											{
												// The key list is the same list 39 as in the list 21
												// scan.
												keyList = Almanac.groups[39];
												Almanac.groupDepth[39]++;
												for (keyIndex = 0; keyIndex < keyList.count; keyIndex++) {
													if (keyList.ids[keyIndex] != -1) {
														Scheduler
																.showDoors(
																		GameData.otherId = keyList.ids[keyIndex],
																		((Integer) GameData.levelMarkers
																				.get(GameData.currentId))
																				.intValue());
													}
												}
												Almanac.groupDepth[39]--;
												if (Almanac.groupDepth[39] < 0) {
													Almanac.groupDepth[39] = 0;
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[16]--;
						if (Almanac.groupDepth[16] < 0) {
							Almanac.groupDepth[16] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[25]--;
			if (Almanac.groupDepth[25] < 0) {
				Almanac.groupDepth[25] = 0;
			}
		}
	}

	/**
	 * Pairs list 19 with list 16. For each pair that has just started matching, calls
	 * Scheduler.stopIfMarked once per live id in list 40.
	 */
	private static void stopIfMarkedForLists19And16() {
		// Runs after both door scans in update. A pair of ids already resolved there returns the
		// cached state instead of stepping again.
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[19];
			Almanac.groupDepth[19]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[16];
						Almanac.groupDepth[16]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											{
												// List 40 supplies the ids passed to stopIfMarked,
												// and each one is written to GameData.otherId as it
												// is passed.
												keyList = Almanac.groups[40];
												Almanac.groupDepth[40]++;
												for (keyIndex = 0; keyIndex < keyList.count; keyIndex++) {
													if (keyList.ids[keyIndex] != -1) {
														// The source's levelMarkers entry is cast without a
														// check, so every list-19 id that reaches an ACTIVE
														// pair needs one.
														Scheduler
																.stopIfMarked(
																		GameData.otherId = keyList.ids[keyIndex],
																		((Integer) GameData.levelMarkers
																				.get(GameData.currentId))
																				.intValue());
													}
												}
												Almanac.groupDepth[40]--;
												if (Almanac.groupDepth[40] < 0) {
													Almanac.groupDepth[40] = 0;
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[16]--;
						if (Almanac.groupDepth[16] < 0) {
							Almanac.groupDepth[16] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[19]--;
			if (Almanac.groupDepth[19] < 0) {
				Almanac.groupDepth[19] = 0;
			}
		}
	}

	/**
	 * Pairs every live id in list 38 with list 19. When a pair has just started matching, calls
	 * scoreHit for the source id.
	 */
	private static void scoreHitsForLists38And19() {
		// List 38 is the outer list for this scan and the next six, and each scan pairs it with a
		// different target list in the order 19, 18, 21, 24, 22, 25, 23.
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					// currentId is reassigned for every source, so scoreHit sees the list-38 id
					// and the marker of the current target.
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[19];
						Almanac.groupDepth[19]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										// Only the first update of an overlap scores, and a pair
										// of ids that stays overlapping is not scored again until
										// it leaves ACTIVE and comes back.
										if (state == ACTIVE) {
											// Unlike the door scans, this passes the target's
											// marker. Every target id needs a levelMarkers entry.
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[19]--;
						if (Almanac.groupDepth[19] < 0) {
							Almanac.groupDepth[19] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Non-search hits between list 38 and list 18, each scored once per new overlap with the
	 * list-18 id's marker.
	 */
	private static void scoreHitsForLists38And18() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						// If an id is in both list 19 and list 18, the pair was already resolved
						// in the previous scan, and the cached ACTIVE scores it a second time
						// here.
						targetList = Almanac.groups[18];
						Almanac.groupDepth[18]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[18]--;
						if (Almanac.groupDepth[18] < 0) {
							Almanac.groupDepth[18] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Non-search hits between list 38 and list 21. List 21 is also the source list of the first
	 * door scan, but those pairs are with list 16, so they share a key only when the same two ids
	 * appear in both.
	 */
	private static void scoreHitsForLists38And21() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						// Every live id in list 21 that reaches an ACTIVE pair needs a
						// levelMarkers entry, because of the unchecked cast below.
						targetList = Almanac.groups[21];
						Almanac.groupDepth[21]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[21]--;
						if (Almanac.groupDepth[21] < 0) {
							Almanac.groupDepth[21] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Non-search hits between list 38 and list 24.
	 */
	private static void scoreHitsForLists38And24() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						// update runs this scan only when lists 24 and 38 are both non-empty.
						// While either is empty, these pairs are not resolved and lose their state
						// at the swap.
						targetList = Almanac.groups[24];
						Almanac.groupDepth[24]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[24]--;
						if (Almanac.groupDepth[24] < 0) {
							Almanac.groupDepth[24] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Non-search hits between list 38 and list 22, with the same first-overlap rule as the other
	 * list-38 scans.
	 */
	private static void scoreHitsForLists38And22() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						// Target ids come from list 22. Empty slots (-1) and removed ids are
						// passed over as in the other scans.
						targetList = Almanac.groups[22];
						Almanac.groupDepth[22]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[22]--;
						if (Almanac.groupDepth[22] < 0) {
							Almanac.groupDepth[22] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Non-search hits between list 38 and list 25. List 25 is also a door-scan source, and the
	 * results are shared only where the same two ids meet.
	 */
	private static void scoreHitsForLists38And25() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						// A target id equal to the source id is passed over by the check below.
						targetList = Almanac.groups[25];
						Almanac.groupDepth[25]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[25]--;
						if (Almanac.groupDepth[25] < 0) {
							Almanac.groupDepth[25] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Non-search hits between list 38 and list 23, the last of the list-38 scans in update.
	 */
	private static void scoreHitsForLists38And23() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[38];
			Almanac.groupDepth[38]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						// After this scan, the search-mode scans of list 45 follow, and they use
						// separate keys.
						targetList = Almanac.groups[23];
						Almanac.groupDepth[23]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, false);
										if (state == ACTIVE) {
											Scheduler.scoreHit(
													GameData.currentId,
													((Integer) GameData.levelMarkers
															.get(GameData.targetId))
															.intValue());
										}
									}
								}
							}
						}
						Almanac.groupDepth[23]--;
						if (Almanac.groupDepth[23] < 0) {
							Almanac.groupDepth[23] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[38]--;
			if (Almanac.groupDepth[38] < 0) {
				Almanac.groupDepth[38] = 0;
			}
		}
	}

	/**
	 * Pairs list 45 with list 19 using search states. scoreShotHit fires on the first update of a
	 * match, then again every 100 units while the match holds. It fires only when the source's
	 * levelMisc equals 2880.
	 */
	private static void scoreShotHitsForLists45And19() {
		// Each pair's state lives under its search key, apart from the non-search states of the
		// same ids.
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[19];
						Almanac.groupDepth[19]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										// Passing true sets bit 0 of the key and asks overlaps for
										// its search test.
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											// The levelMisc entry is cast without a check and
											// compared as an int widened to long, so each source
											// that reaches ACTIVE needs an entry, and any value
											// other than 2880 skips the call.
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler
														.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
											}
										}
										// While a pair stays WAITING, its first WAITING update
										// records the start time. Once 100 or more units have
										// passed, scoreShotHit fires again and the key is marked
										// expired, so update moves the start forward by 100.
										if (state == WAITING) {
											// The key is rebuilt with the same ids and flag, so it
											// matches the key that resolvePairState used.
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											// Example with updates 20 units apart: the match
											// starts at 1000 (ACTIVE, scored), the first WAITING
											// update at 1020 records 1020, and 1040 to 1100 do
											// nothing.
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												// Continuing the example, at 1120 the gap is exactly
												// 100, so it scores again and marks the key. After
												// the scans, update moves the start to 1120, so the
												// next score is at 1220.
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													// Using a set means a key reached from more than one
													// scan in one update is moved forward only once.
													// Each of those scans still sees the old start and
													// scores.
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													// The same levelMisc check guards the repeat score,
													// so a source whose value is not 2880 keeps its
													// timer running without scoring.
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler
																.scoreShotHit(
																		GameData.currentId,
																		((Integer) GameData.levelMarkers
																				.get(GameData.targetId))
																				.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[19]--;
						if (Almanac.groupDepth[19] < 0) {
							Almanac.groupDepth[19] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Search-mode hits between list 45 and list 18, with the same first-overlap score and repeat
	 * every 100 units as the list-19 scan.
	 */
	private static void scoreShotHitsForLists45And18() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[18];
						Almanac.groupDepth[18]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled || !gameState.getItem(GameData.targetId).locked
											|| !gameState.getItem(GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler
														.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
											}
										}
										// The wait start is shared with any other 45-scan that
										// reaches the same two ids, because the key does not
										// encode the target list.
										if (state == WAITING) {
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler
																.scoreShotHit(
																		GameData.currentId,
																		((Integer) GameData.levelMarkers
																				.get(GameData.targetId))
																				.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[18]--;
						if (Almanac.groupDepth[18] < 0) {
							Almanac.groupDepth[18] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Search-mode hits between list 45 and list 21.
	 */
	private static void scoreShotHitsForLists45And21() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[21];
						Almanac.groupDepth[21]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									// Same skip rule as the other scans, split over several lines.
									// Only a pair where both items are locked and pairsEnabled is
									// true is skipped.
									if (!gameState.pairsEnabled
											|| !gameState.getItem(
													GameData.targetId).locked
											|| !gameState.getItem(
													GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler.scoreShotHit(
														GameData.currentId,
														((Integer) GameData.levelMarkers
																.get(GameData.targetId))
																.intValue());
											}
										}
										if (state == WAITING) {
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[21]--;
						if (Almanac.groupDepth[21] < 0) {
							Almanac.groupDepth[21] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Search-mode hits between list 45 and list 24. The timer logic matches the list-19 scan.
	 */
	private static void scoreShotHitsForLists45And24() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[24];
						Almanac.groupDepth[24]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled
											|| !gameState.getItem(
													GameData.targetId).locked
											|| !gameState.getItem(
													GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler.scoreShotHit(
														GameData.currentId,
														((Integer) GameData.levelMarkers
																.get(GameData.targetId))
																.intValue());
											}
										}
										// A pair that is locked or skipped leaves WAITING, and its
										// wait start is dropped only if the unlocked path later
										// steps it to BLOCKED.
										if (state == WAITING) {
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[24]--;
						if (Almanac.groupDepth[24] < 0) {
							Almanac.groupDepth[24] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Search-mode hits between list 45 and list 22.
	 */
	private static void scoreShotHitsForLists45And22() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[22];
						Almanac.groupDepth[22]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled
											|| !gameState.getItem(
													GameData.targetId).locked
											|| !gameState.getItem(
													GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler.scoreShotHit(
														GameData.currentId,
														((Integer) GameData.levelMarkers
																.get(GameData.targetId))
																.intValue());
											}
										}
										if (state == WAITING) {
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[22]--;
						if (Almanac.groupDepth[22] < 0) {
							Almanac.groupDepth[22] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Search-mode hits between list 45 and list 25.
	 */
	private static void scoreShotHitsForLists45And25() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[25];
						Almanac.groupDepth[25]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled
											|| !gameState.getItem(
													GameData.targetId).locked
											|| !gameState.getItem(
													GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler.scoreShotHit(
														GameData.currentId,
														((Integer) GameData.levelMarkers
																.get(GameData.targetId))
																.intValue());
											}
										}
										if (state == WAITING) {
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[25]--;
						if (Almanac.groupDepth[25] < 0) {
							Almanac.groupDepth[25] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Search-mode hits between list 45 and list 23, the last scan that update runs.
	 */
	private static void scoreShotHitsForLists45And23() {
		Almanac gameState = CupidCanvas.instance.gameState;
		{
			sourceList = Almanac.groups[45];
			Almanac.groupDepth[45]++;
			for (sourceIndex = 0; sourceIndex < sourceList.count; sourceIndex++) {
				if (sourceList.ids[sourceIndex] != -1) {
					if (Almanac.removed.containsKey(sourceList.ids[sourceIndex])) {
						continue;
					}
					GameData.currentId = sourceList.ids[sourceIndex];
					{
						targetList = Almanac.groups[23];
						Almanac.groupDepth[23]++;
						for (targetIndex = 0; targetIndex < targetList.count; targetIndex++) {
							if (targetList.ids[targetIndex] != -1) {
								if (Almanac.removed.containsKey(targetList.ids[targetIndex])) {
									continue;
								}
								GameData.targetId = targetList.ids[targetIndex];
								if (GameData.targetId != GameData.currentId) {
									if (!gameState.pairsEnabled
											|| !gameState.getItem(
													GameData.targetId).locked
											|| !gameState.getItem(
													GameData.currentId).locked) {
										Integer state = resolvePairState(
												gameState, GameData.currentId,
												GameData.targetId, true);
										if (state == ACTIVE) {
											if (((Integer) GameData.levelMisc
													.get(GameData.currentId))
													.intValue() == 2880L) {
												Scheduler.scoreShotHit(
														GameData.currentId,
														((Integer) GameData.levelMarkers
																.get(GameData.targetId))
																.intValue());
											}
										}
										if (state == WAITING) {
											int key = pairHash(
													GameData.currentId,
													GameData.targetId, true);
											if (!waitStartMap.containsKey(key)) {
												waitStartMap.put(key,
														new Integer(
																elapsedTime));
											} else {
												if (elapsedTime
														- ((Integer) waitStartMap
																.get(key))
																.intValue() >= 100) {
													if (!expiredCooldowns
															.containsKey(key)) {
														expiredCooldowns.put(
																key, PRESENT);
													}
													if (((Integer) GameData.levelMisc
															.get(GameData.currentId))
															.intValue() == 2880L) {
														Scheduler.scoreShotHit(
																GameData.currentId,
																((Integer) GameData.levelMarkers
																		.get(GameData.targetId))
																		.intValue());
													}
												}
											}
										}
									}
								}
							}
						}
						Almanac.groupDepth[23]--;
						if (Almanac.groupDepth[23] < 0) {
							Almanac.groupDepth[23] = 0;
						}
					}
				}
			}
			Almanac.groupDepth[45]--;
			if (Almanac.groupDepth[45] < 0) {
				Almanac.groupDepth[45] = 0;
			}
		}
	}

	/**
	 * Flushes pending cache invalidations.
	 */
	private static void flushPendingKeys() {
		// When pendingKeys.changes is zero, the walk and the clear are skipped.
		if (pendingKeys.changes != 0) {
			for (int n = 0; n < pendingKeys.count; n++) {
				if (pendingKeys.ids[n] != -1) {
					// Only the previous update's state and the wait start are dropped.
					// nextStateMap is empty between updates, so the pair resolves from IDLE in
					// this update.
					currentStateMap.remove(pendingKeys.ids[n]);
					waitStartMap.remove(pendingKeys.ids[n]);
				}
			}
			// The queue is emptied after one flush, so a key has to be queued again to be dropped
			// again.
			pendingKeys.clear();
		}
	}

	// ============================================================
	// Update entry point
	// ============================================================

	@Override
	public final void update(long deltaTime) {
		// The flush comes before any scan, so pairs cleared by clearPairsFor start from IDLE in
		// this update.
		flushPendingKeys();
		// deltaTime is cast to int before it is added, so only its int value advances the clock.
		elapsedTime += (int) deltaTime;

		// Each scan runs only when both of its lists have entries. The order is door scans, then
		// stopIfMarked, then list-38 hits, then list-45 search hits. Pairs shared between scans
		// are stepped by whichever scan reaches them first.
		if (Almanac.groups[16].count > 0 && Almanac.groups[21].count > 0) {
			showDoorsForLists21And16();
		}

		if (Almanac.groups[16].count > 0 && Almanac.groups[25].count > 0) {
			showDoorsForLists25And16();
		}

		// Runs after both door scans, so pairs of the same ids already stepped there are not
		// stepped again.
		if (Almanac.groups[16].count > 0 && Almanac.groups[19].count > 0) {
			stopIfMarkedForLists19And16();
		}

		// The seven list-38 scans keep the target order 19, 18, 21, 24, 22, 25, 23, and the
		// list-45 scans repeat that order.
		if (Almanac.groups[19].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And19();
		}

		if (Almanac.groups[18].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And18();
		}

		if (Almanac.groups[21].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And21();
		}

		if (Almanac.groups[24].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And24();
		}

		if (Almanac.groups[22].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And22();
		}

		if (Almanac.groups[25].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And25();
		}

		if (Almanac.groups[23].count > 0 && Almanac.groups[38].count > 0) {
			scoreHitsForLists38And23();
		}

		// The search-mode scans come last. Their keys differ from every key above, so the earlier
		// scans never affect their states.
		if (Almanac.groups[19].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And19();
		}

		if (Almanac.groups[18].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And18();
		}

		if (Almanac.groups[21].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And21();
		}

		if (Almanac.groups[24].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And24();
		}

		if (Almanac.groups[22].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And22();
		}

		if (Almanac.groups[25].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And25();
		}

		if (Almanac.groups[23].count > 0 && Almanac.groups[45].count > 0) {
			scoreShotHitsForLists45And23();
		}

		// Postpone expired pairs by another 100 units
		KeyEnumerator expiredKeys = expiredCooldowns.keys();
		// The keys are walked only after every scan, so all scans in this update measured against
		// the same wait start.
		while (expiredKeys.hasMoreElements()) {
			int key = expiredKeys.nextKey();
			Integer start = (Integer) waitStartMap.get(key);
			// A key with no recorded start is treated as starting at 0 and moves to 100.
			if (start == null) {
				start = new Integer(0);
			}
			// The start moves by a fixed 100 rather than to elapsedTime, so the timing keeps its
			// 100-unit steps even when updates overshoot.
			waitStartMap.put(key, new Integer(start.intValue() + 100));
		}
		// Emptying the set means only keys that expire in the next update get moved then.
		expiredCooldowns.clear();

		// Swap maps for next tick
		IntMap temp = currentStateMap;
		// This update's results become the previous states. A pair not resolved in this update has
		// no entry here and reads as IDLE next time.
		currentStateMap = nextStateMap;
		nextStateMap = temp;
		// The old current map is cleared and becomes the empty nextStateMap, so no cached result
		// carries into the next update.
		temp.clear();
	}
}
