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
		// The mask 65280 (0xFF00) and the shift by 8 give the index of the pointer that caused the
		// action.
		int actionIndex = (event.getAction() & 65280) >> 8;
		int pointerId = event.getPointerId(actionIndex);

		// The low byte is the action. 5 and 6 are secondary pointer down and up and are handled
		// like 0 and 1.
		switch (event.getAction() & 255) {
		case 0:
		case 5:
			ViewTransform.setOffset((int) event.getX(actionIndex),
					(int) event.getY(actionIndex));
			this.view.canvas.pointerDown(ViewTransform.offsets[0], ViewTransform.offsets[1], pointerId);
			break;
		case 1:
		case 6:
			ViewTransform.setOffset((int) event.getX(actionIndex),
					(int) event.getY(actionIndex));
			this.view.canvas.pointerUp(ViewTransform.offsets[0], ViewTransform.offsets[1], pointerId);
			break;
		case 2:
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
