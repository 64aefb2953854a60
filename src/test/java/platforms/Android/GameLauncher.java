/*
 * Runs SolonGame under Robolectric the way a phone would. start builds the activity, gives the
 * game view a fake surface of the chosen size and idles so the game thread can run. Tests then
 * call step for touches, keys and waits, and await to poll the game's state; both keep idling the
 * main looper, since without that, work posted to the main thread would never run. describe, texts
 * and labels read screens and items, partly by reflection on non-public fields. The run test adds
 * a script taken from system properties and copies the app's files in from a kept folder and back
 * out to it.
 */
package platforms.Android;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

import app.cupid.Almanac;
import app.cupid.CupidCanvas;
import app.highscores.Widget;
import app.world.Item;

/**
 * The start of the game: does the phone's part for SolonGame under Robolectric and runs a script.
 * Run: mvn test -Dtest=GameLauncher [-Dsize=800x480] [-Dscript="wait 3000; tap 400 240; key back"]
 * The app's files are kept in target/phone-files (-Dfiles=DIR) from one run to the next, as a phone keeps them.
 * Steps: tap x y | press x y | move x y | release x y | key back | key menu | wait ms.
 * After each step it prints the stage, the screen on top with its items' texts, and the labels shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	/**
	 * Set by start; step and controller() need start to have run first.
	 */
	private ActivityController<SolonGame> controller;
	private GameView view;
	/**
	 * Kept from the last ACTION_DOWN so that the move and up events of the same gesture carry the
	 * same down time.
	 */
	private long downTime;

	@Test
	public void run() throws Exception {
		// Files are copied in before the activity is built, so the app finds the last run's files
		// when it starts.
		keepFiles(new File(System.getProperty("files", "target/phone-files")), RuntimeEnvironment.getApplication().getFilesDir());
		String[] size = System.getProperty("size", "800x480").split("x");
		start(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		System.out.println("start: " + describe());
		// Steps are separated by ';'; empty pieces, such as one after a trailing ';', are skipped.
		for (String step : System.getProperty("script", "wait 5000").split(";")) {
			step = step.trim();
			if (step.length() > 0) {
				step(step);
				System.out.println(step + ": " + describe());
			}
		}
		// The activity is destroyed before files are copied out, so anything written during pause,
		// stop or destroy is kept.
		controller.pause().stop().destroy();
		keepFiles(controller.get().getFilesDir(), new File(System.getProperty("files", "target/phone-files")));
	}

	/** The phone keeps the app's files between runs: they are copied out after a run and in before one. */
	private static void keepFiles(File from, File to) throws IOException {
		// listFiles gives null when the folder does not exist yet, as on a first run, and then
		// nothing is copied; subfolders are skipped.
		File[] files = from.listFiles();
		if (files != null) {
			to.mkdirs();
			for (File f : files) {
				if (f.isFile()) {
					Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Builds SolonGame and fires the surface callbacks at the given size. */
	public GameView start(int width, int height) {
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(SolonGame.class).setup();
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		// The game view is taken to be the first child of the content view.
		view = (GameView) content.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The callbacks are run from a copy of the list, so one that registers or unregisters
		// during surfaceCreated cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The game learns the surface size from this call, the size that tap coordinates refer to.
		holder.emitSurfaceChanged(1, width, height);
		idle(300);
		return view;
	}

	public ActivityController<SolonGame> controller() {
		return controller;
	}

	/** Lets the game thread run for ms of real time while the main looper is idled. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Each pass runs the main looper's due tasks, then sleeps 5 ms so the game thread gets
			// real time; the body always runs once, so even "wait 0" idles one pass.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the idling early, without an error.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Idles until done holds, for at most ms of real time; tells whether it holds. */
	public static boolean await(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before any idling, so one that already holds returns true at
		// once; afterwards it is checked about every 20 ms.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(20);
		}
		return true;
	}

	public void step(String step) {
		// Touch steps need two numbers after the word; a missing one makes the parse throw.
		String[] w = step.split("\\s+");
		switch (w[0]) {
		case "wait":
			idle(Long.parseLong(w[1]));
			break;
		case "tap":
			// A tap is a down, 100 ms held, then an up, followed by 300 ms for the game to react.
			touch(MotionEvent.ACTION_DOWN, w);
			idle(100);
			touch(MotionEvent.ACTION_UP, w);
			idle(300);
			break;
		case "press":
			touch(MotionEvent.ACTION_DOWN, w);
			idle(100);
			break;
		case "move":
			touch(MotionEvent.ACTION_MOVE, w);
			idle(100);
			break;
		case "release":
			touch(MotionEvent.ACTION_UP, w);
			idle(300);
			break;
		case "key":
			// Any word other than "back" gives the menu key.
			int code = w[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
			// Only a key-down event is sent; there is no key-up.
			view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			idle(300);
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	private void touch(int action, String[] w) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// Coordinates are screen pixels as floats, with no meta keys.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
		view.dispatchTouchEvent(e);
		// The event is recycled only after dispatch, once the view is done with it.
		e.recycle();
	}

	/** The stage, the screen on top with its items' texts, and the texts of the labels shown. */
	public static String describe() {
		CupidCanvas canvas = CupidCanvas.instance;
		if (canvas == null) {
			return "no game";
		}
		StringBuilder s = new StringBuilder("stage " + canvas.currentStage);
		Widget top = canvas.getCurrentScreen();
		if (top != null) {
			s.append("; screen ").append(top.getClass().getSimpleName()).append(top.isModal() ? " " : " (modeless) ").append(texts(top));
		}
		s.append("; labels ").append(labels());
		return s.toString();
	}

	/** Texts of a screen's items: MenuItem texts of a container, or the lines of a text panel. */
	public static List<String> texts(Widget screen) {
		List<String> out = new ArrayList<>();
		// A Vector of children is taken to hold MenuItems; anything else in it would throw
		// ClassCastException.
		Object items = field(screen, "children");
		if (items instanceof java.util.Vector) {
			for (Object item : (java.util.Vector<?>) items) {
				out.add(((app.highscores.MenuItem) item).getText());
			}
		}
		Object lines = field(screen, "lines");
		if (lines instanceof String[]) {
			for (String line : (String[]) lines) {
				out.add(line);
			}
		}
		return out;
	}

	/** Texts of the labels of the visible items, in draw order. */
	public static List<String> labels() {
		List<String> out = new ArrayList<>();
		Almanac almanac = Almanac.getInstance();
		// Ids 0 to 16383 are scanned in turn; ids without an item give null and are skipped, so
		// the output follows id order.
		for (int id = 0; id < 16384; id++) {
			Item item = almanac.getItem(id);
			if (item == null || item.removed || !item.visible || item.hotspot == null || item.hotspot.levelLayer == null) {
				continue;
			}
			// Labels belong to the hotspot's levelLayer; null and empty entries are dropped.
			String[] labels = (String[]) field(item.hotspot.levelLayer, "labels");
			if (labels != null) {
				for (String label : labels) {
					if (label != null && label.length() > 0) {
						out.add(label);
					}
				}
			}
		}
		return out;
	}

	private static Object field(Object o, String name) {
		// Walks up the class chain so that fields declared in a superclass are found; gives null
		// when no class declares the name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}
}
