/*
 * Drives the game from one thread. It first waits until onResize has set the game area, then calls
 * setUp and enters state 0. Each turn of about 30 ms then updates the GL context, idles while
 * paused, and takes a frame step capped at 100 ms. It then drains the pointer events queued by the
 * UI thread, advances the components, updates the top screen, and draws and presents the frame.
 * The shared lock guards the first wait, the pause flag and resizes. Screens form a stack: the
 * last one pushed gets the input and is drawn on top.
 */
package app.cupid;

import app.highscores.Widget;
import app.world.Renderer;
import app.world.Tickable;
import app.world.ViewTransform;
import platforms.Android.GameView;
import platforms.Android.GlRenderer;
import platforms.Android.Graphics;
import platforms.Android.SolonGame;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Runs the game: one thread that is also the GL thread, the screen stack, pointer input and the
 * size of the game area. CupidCanvas supplies the game through the hooks below.
 */
public abstract class BaseCanvas implements Runnable {

	/** Game area in px: the largest 5:3 rectangle of the surface, e.g. 800x480 for 800x480. */
	public static int width;

	/**
	 * Always width * 3 / 5.
	 */
	public static int height;

	/**
	 * Set by onResize to the same value as width; screenHeight and the view fields likewise follow
	 * height.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public int viewWidth;

	public int viewHeight;

	/** Set by SolonGame from the display density; 160 at density 1.0. */
	public static int densityDpi = 160;

	/** dpi that ViewTransform.toDp converts px to dp with. */
	public static int dpi;

	/** 1.0 of ViewTransform.scaleX and scaleY, which is 2880 on an 800 px wide game area. */
	public static int scaleBase = 2880;

	/** ms of play in the current run. */
	public static int gameTime;

	/** Kept across state changes only; the frame step does not scale by it. */
	public static int gameSpeed;

	/** The Almanac first, then the Tickables, in the order they run each frame. */
	protected Vector components = new Vector();

	protected Surface surface;

	protected Graphics offscreen;

	/**
	 * Guards width during the first wait, paused, and the resize that wakes run.
	 */
	protected final Object lock = new Object();

	protected boolean paused;

	protected boolean running;

	/**
	 * Starts at 0, so the first step is capped to 100 ms.
	 */
	protected long lastFrameTime;

	/**
	 * This counter and tickCount each rise once per frame that is not paused.
	 */
	protected int frameCount;

	protected int tickCount;

	/**
	 * Used as a stack: the last element is the current screen, and render draws from the bottom
	 * up.
	 */
	private final Vector screens = new Vector();

	/** Pointer events {x, y, mode, pointer id} from the UI thread, run on the game thread. */
	private final Vector input = new Vector();

	/**
	 * The view as CupidCanvas draws through it: getBuffer is the GL Graphics, flush presents the
	 * frame (batch flush, swap, clear).
	 */
	protected static final class Surface {
		GameView view;

		public final Graphics getBuffer() {
			return view.getEngine();
		}

		public final void flush() {
			view.presentFrame();
		}
	}

	protected BaseCanvas(GameView view) {
		surface = new Surface();
		surface.view = view;
		// dpi is copied only here, so densityDpi must be set before the canvas is built.
		dpi = densityDpi;
	}

	/** Per-frame step, before the components. */
	protected abstract void step();

	/** Called once on the game thread before the first stage is entered. */
	protected abstract void setUp();

	/** Resume. */
	public abstract void resume();

	/** Pause. */
	public abstract void pause();

	/** Starts a new run. */
	public abstract void startRun();

	/** Draws the world, under the screens. */
	public abstract void paint(Graphics g);

	protected boolean isRunning() {
		return running;
	}

	public final void setView(GameView view) {
		surface.view = view;
	}

	/** Starts the game thread once. */
	public final void start() {
		// A second call while the thread is running does nothing.
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		synchronized (lock) {
			// width stays 0 until onResize. The loop also covers wakeups that come before it is
			// set.
			while (width == 0) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		setUp();
		// Entered only after setUp has finished on this thread.
		Renderer.changeState(0);
		while (isRunning()) {
			long frameStart = System.currentTimeMillis();
			// Also while paused: it sets up and ends the GL context, and GlRenderer.stopRendering
			// waits for it.
			surface.view.updateContext();
			synchronized (lock) {
				if (paused) {
					try {
						// Paused turns wait 20 ms and skip the frame without touching
						// lastFrameTime, so the first step after resuming is capped at 100 ms.
						lock.wait(20);
					} catch (InterruptedException e) {
					}
					continue;
				}
			}
			// Steps are kept at 100 ms at most: Mover's int products overflow on longer ones.
			long dt = Math.min(frameStart - lastFrameTime, 100);
			// For example, after a 250 ms stall dt is 100, and lastFrameTime still moves to now,
			// so the lost time is not made up later.
			lastFrameTime = frameStart;
			// Play stands still under a shown menu; the soft-key layer is hidden and play goes on.
			Widget shown = getCurrentScreen();
			long playDt = shown != null && shown.isModal() ? 0 : dt;
			frameCount++;
			tickCount++;
			// gameTime adds playDt, so time spent under a modal screen does not count as play.
			gameTime += playDt;
			step();
			// Events run in arrival order. TrackerManager sees each event before the top screen
			// does, and mode 4 (up) is passed to the screen as its release flag.
			while (!input.isEmpty()) {
				int[] e = (int[]) input.remove(0);
				TrackerManager.getInstance().dispatch(e[0], e[1], e[2], e[3]);
				// The top screen is looked up again for every event, because handling one event
				// may open or close a screen.
				Widget top = getCurrentScreen();
				if (top != null) {
					top.handlePointer(e[0], e[1], e[2] == 4);
				}
			}
			for (int i = 0; i < components.size(); i++) {
				Object c = components.elementAt(i);
				// The Almanac advances through advance, and every other component must be a
				// Tickable or the cast fails.
				if (c instanceof Almanac) {
					((Almanac) c).advance(playDt);
				} else {
					((Tickable) c).update(playDt);
				}
			}
			Widget top = getCurrentScreen();
			if (top != null) {
				// The screen gets the uncapped-by-modal dt, so a modal menu keeps animating while
				// play stands still.
				top.update(dt);
			}
			flushScreen();
			try {
				// Aims at a 30 ms frame and sleeps at least 1 ms. For example, a frame that took
				// 12 ms sleeps 18 ms.
				Thread.sleep(Math.max(frameStart + 30 - System.currentTimeMillis(), 1));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Draws nothing until the GL surface is set up. Bounds first (the renderer's start empty),
	 * then the world, whose queued sprites are flushed before the screens draw over them.
	 */
	protected final void render(Graphics g) {
		if (surface.view.isEngineRunning()) {
			g.setBounds(0, 0, width, height);
			paint(g);
			GlRenderer.batch.flush();
			for (int i = 0; i < screens.size(); i++) {
				((Widget) screens.elementAt(i)).paint(g);
			}
		}
	}

	public final void flushScreen() {
		render(offscreen);
		surface.flush();
	}

	/** Frames are drawn every loop turn, so a redraw needs no request. */
	public final void refresh() {
	}

	protected final void notifyStateChanged() {
	}

	protected final int getScore() {
		// Read from CupidCanvas.instance, which must already exist.
		return CupidCanvas.instance.scoreValue;
	}

	public static final void setGameSpeed(int speed) {
		gameSpeed = speed;
	}

	public final void quit() {
		running = false;
		SolonGame.instance.exit();
	}

	public final void showScreen(Widget screen) {
		// Ignores null and a push of the screen already on top. The same screen can still be
		// pushed again when another screen is above it.
		if (screen != null && screen != getCurrentScreen()) {
			screens.addElement(screen);
		}
	}

	public final void closeScreen() {
		// Closing with no screen shown does nothing.
		if (!screens.isEmpty()) {
			screens.removeElementAt(screens.size() - 1);
		}
	}

	protected final void clearScreens() {
		screens.removeAllElements();
	}

	public final Widget getCurrentScreen() {
		return screens.isEmpty() ? null : (Widget) screens.lastElement();
	}

	public final void pointerDown(int x, int y, int id) {
		// Called from the UI thread. The event only joins the Vector queue, and run handles it on
		// the game thread. Mode 1 is down, 2 is drag and 4 is up.
		input.addElement(new int[] {x, y, 1, id});
	}

	public final void pointerDrag(int x, int y, int id) {
		input.addElement(new int[] {x, y, 2, id});
	}

	public final void pointerUp(int x, int y, int id) {
		input.addElement(new int[] {x, y, 4, id});
	}

	/** GameView hands only Back and Menu on, straight to CupidCanvas, so no key is ever held. */
	public final int readMask() {
		return 0;
	}

	public final void resetState() {
	}

	/**
	 * Sets the game area for a w x h surface: the largest 5:3 rectangle, centred, with its x/y
	 * offset in CupidCanvas.screenOffsetX/screenOffsetY. The game thread waits for the first call.
	 */
	public final void onResize(int w, int h) {
		synchronized (lock) {
			// For example, on a 1280x720 surface, 3840 > 3600 gives width 1200 and height 720,
			// with offsets 40 and 0. On 800x600 the test fails, giving width 800, height 480 and
			// offsets 0 and 60.
			width = w * 3 > h * 5 ? h * 5 / 3 : w;
			height = width * 3 / 5;
			screenWidth = viewWidth = width;
			screenHeight = viewHeight = height;
			CupidCanvas.screenOffsetX = (w - width) / 2;
			CupidCanvas.screenOffsetY = (h - height) / 2;
			surface.view.syncViewport();
			surface.view.resize(width, height);
			ViewTransform.init();
			// Wakes run, which waits for width to become nonzero before it starts.
			lock.notifyAll();
		}
	}

	/**
	 * Reads one element of table from in: big-endian, each array an int16 length followed by its
	 * elements, short leaves as int16 and int leaves as int32.
	 */
	public static final <T> T readTable(DataInputStream in, T[] table) throws IOException {
		// The element type of the array decides the layout. For a short[][] table one short[] is
		// read, and for a short[][][] table a short[][] of short[] rows is read.
		return (T) readArray(in, table.getClass().getComponentType());
	}

	private static Object readArray(DataInputStream in, Class type) throws IOException {
		// The length is a signed int16, so a negative value makes Array.newInstance throw.
		int n = in.readShort();
		Object a = Array.newInstance(type.getComponentType(), n);
		for (int i = 0; i < n; i++) {
			// Leaves are chosen by array type. For short[], the bytes 00 02 00 05 FF FF read as
			// {5, -1}.
			if (type == short[].class) {
				Array.setShort(a, i, in.readShort());
			} else if (type == int[].class) {
				Array.setInt(a, i, in.readInt());
			} else {
				Array.set(a, i, readArray(in, type.getComponentType()));
			}
		}
		return a;
	}
}
