package platforms.Android;

import android.view.MotionEvent;

import app.world.ViewTransform;

final class MultiTouchHandler extends TouchHandler {
	private GameView view;

	MultiTouchHandler(GameView view) {
		this(view, (byte) 0);
	}

	private MultiTouchHandler(GameView view, byte marker) {
		super(view);
		this.view = view;
	}

	@Override
	public final void handleTouch(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		// The pointer index bits of the action give the index of the pointer that caused it.
		int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerId = event.getPointerId(actionIndex);

		// The low byte is the action. A secondary pointer going down or up is handled like the
		// first one.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			ViewTransform.setOffset((int) event.getX(actionIndex),
					(int) event.getY(actionIndex));
			this.view.canvas.pointerDown(ViewTransform.offsets[0], ViewTransform.offsets[1], pointerId);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			ViewTransform.setOffset((int) event.getX(actionIndex),
					(int) event.getY(actionIndex));
			this.view.canvas.pointerUp(ViewTransform.offsets[0], ViewTransform.offsets[1], pointerId);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event does not name a single pointer, so every active pointer is reported.
			for (int p = 0; p < pointerCount; p++) {
				ViewTransform.setOffset((int) event.getX(p), (int) event.getY(p));
				this.view.canvas.pointerDrag(ViewTransform.offsets[0], ViewTransform.offsets[1],
						event.getPointerId(p));
			}
			break;
		}
	}
}
