/*
 * Plain mutable data for one queued timer event, filled once by the constructor and then read and
 * changed directly by its owner.
 */
package app.timer;

/**
 * One timed event for TimerQueue. It runs only if the item with id target still has the stamp
 * it had when the event was made. time is the delay left, in ms.
 */
public final class TimerEvent {
	public int type;
	public int target;
	public int stamp;
	public long time;
	public boolean flagged;

	public TimerEvent(int type, int target, int stamp, long time, boolean flagged) {
		this.type = type;
		this.target = target;
		this.stamp = stamp;
		this.time = time;
		this.flagged = flagged;
	}
}
