/*
 * Turns single-pointer touch events into pointer down, up and drag calls on CupidCanvas. GameView
 * uses this handler below SDK level 7.
 */
package platforms.Android;

import android.view.MotionEvent;

import app.world.ViewTransform;

final class SingleTouchHandler extends TouchHandler {
	private GameView view;

	SingleTouchHandler(GameView view) {
		this(view, (byte) 0);
	}

	private SingleTouchHandler(GameView view, byte marker) {
		super(view);
		this.view = view;
	}

	@Override
	public final void handleTouch(MotionEvent event) {
		// Raw view coordinates go through ViewTransform.setOffset, and the converted values are
		// read back from offsets[0] and offsets[1].
		ViewTransform.setOffset((int) event.getX(), (int) event.getY());

		// Only one pointer is tracked, so its id is always 0.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.view.canvas.pointerDown(ViewTransform.offsets[0], ViewTransform.offsets[1], 0);
			break;
		case MotionEvent.ACTION_UP:
			this.view.canvas.pointerUp(ViewTransform.offsets[0], ViewTransform.offsets[1], 0);
			break;
		case MotionEvent.ACTION_MOVE:
			// Any other action is ignored.
			this.view.canvas.pointerDrag(ViewTransform.offsets[0], ViewTransform.offsets[1], 0);
		}
	}
}
