/*
 * Base type for GameView's touch handlers, each turning MotionEvents into pointer calls on the
 * canvas.
 */
package platforms.Android;

import android.view.MotionEvent;

abstract class TouchHandler {
	private GameView view;

	TouchHandler(GameView view) {
		this(view, (byte) 0);
	}

	private TouchHandler(GameView view, byte marker) {
		this.view = view;
	}

	public abstract void handleTouch(MotionEvent event);

}
