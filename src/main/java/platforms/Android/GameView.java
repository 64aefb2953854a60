/*
 * Android surface that hosts the game. It picks a touch handler by SDK level, passes key and touch
 * input to CupidCanvas, and forwards viewport and surface lifecycle calls to the shared
 * GlRenderer. Rendering is stopped at construction and started in surfaceCreated. On the first
 * surface, surfaceCreated also creates and starts the CupidCanvas singleton.
 */
package platforms.Android;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.cupid.CupidCanvas;

public final class GameView extends SurfaceView implements
		SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private GlRenderer engine;
	CupidCanvas canvas;
	private boolean initialized;
	private TouchHandler touchHandler;
	private boolean started = false;
	private Context context;

	public GameView(Context context) {
		super(context);
		this.context = context;
		chooseTouchHandler();
		initSurface();
		setFocusableInTouchMode(true);
		requestFocus();
	}

	private void chooseTouchHandler() {
		// Build.VERSION.SDK is the API level as a string. Below 7 the single-pointer handler is
		// used, otherwise the multi-pointer one.
		if (Integer.parseInt(Build.VERSION.SDK) < 7) {
			this.touchHandler = new SingleTouchHandler(this);
		} else {
			this.touchHandler = new MultiTouchHandler(this);
		}
	}

	private void initSurface() {
		this.holder = getHolder(); // Get an instance of the SurfaceHolder
		this.holder.addCallback(this); // Add the GameView as the Callback
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		this.engine = GlRenderer.getInstance();
		// Rendering stays off until surfaceCreated starts it.
		this.engine.stopRendering();
	}

	/**
	 * Copies the canvas's static screen offsets into the engine.
	 */
	public final void syncViewport() {
		this.engine.offsetX = CupidCanvas.screenOffsetX;
		this.engine.offsetY = CupidCanvas.screenOffsetY;
	}

	public final void resize(int width, int height) {
		this.engine.setViewport(width, height);
	}

	public final void presentFrame() {
		this.engine.presentFrame();
	}

	public final Graphics getEngine() {
		return this.engine;
	}

	public final void updateContext() {
		this.engine.updateContext(getHolder());
	}

	public final boolean isEngineRunning() {
		return this.engine.canDraw();
	}

	public final void pauseEngine() {
		this.engine.pause();
	}

	public final void resumeEngine() {
		this.engine.resume();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// Back and Menu are always consumed, even before the menu exists.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CupidCanvas.getInstance() != null) {
				if (CupidCanvas.instance.isDialogShown()) {
					// Back first closes an open dialog, then dismisses the pause menu, and only
					// otherwise opens the menu. Menu switches between opening the menu and
					// resuming.
					CupidCanvas.instance.pressBack();
				} else if (CupidCanvas.instance.isPauseMenuShown()) {
					CupidCanvas.instance.requestResume();
				} else {
					CupidCanvas.instance.openMenu();
				}
			}

			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (CupidCanvas.getInstance() != null) {
				if (CupidCanvas.instance.isPauseMenuShown()) {
					CupidCanvas.instance.requestResume();
				} else {
					CupidCanvas.instance.openMenu();
				}
			}

			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until surfaceCreated has set the canvas. Returning true keeps the
		// rest of the gesture coming to this view.
		if (this.canvas != null) {
			this.touchHandler.handleTouch(event);
		}

		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		// The engine size is updated even before the canvas exists, but the canvas is told only
		// once surfaceCreated has set it.
		this.engine.setSize(width, height);

		if (this.canvas != null) {
			this.canvas.onResize(width, height);
		}

	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		this.engine.startRendering();
		// The initialized flag means the canvas is created once. When the surface is destroyed and
		// made again, only rendering restarts and the same canvas is kept.
		if (!this.initialized) {
			CupidCanvas.initialize(this);
			this.canvas = CupidCanvas.getInstance();
			this.canvas.start();
			this.initialized = true;
		}

	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		this.engine.stopRendering();
	}
}
