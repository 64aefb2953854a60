/*
 * Activity that starts the game. onCreate sets a full-screen window, records the display density,
 * and hands out the context and asset manager. It then loads game data, storage and strings, and
 * installs a GameView. onPause and onResume pause and resume both the render engine and the canvas
 * when they exist, and the static helpers read bundled assets.
 */
package platforms.Android;

import app.cupid.BaseCanvas;
import app.cupid.CupidCanvas;
import app.world.GameData;
import app.world.Storage;
import platforms.common.StringTable;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class SolonGame extends Activity {
	public static SolonGame instance = null;
	private static AssetManager assets;
	private GameView gameView;
	private boolean started = false;

	public static final byte[] readAsset(String name) throws IOException {
		InputStream stream = openAsset(name);
		// The buffer is sized by available(), and reads repeat until it is full or the stream
		// ends.
		byte[] data = new byte[stream.available()];
		int offset = 0;
		int read;

		do {
			read = stream.read(data, offset, data.length - offset);
			offset += read;
		} while (read != -1 && offset < data.length);
		stream.close();
		return data;
	}

	public static final InputStream openAsset(final String name)
			throws IOException {
		// AssetManager takes relative paths, so a leading slash is dropped: "/img/a.png" opens
		// "img/a.png".
		return assets.open(name.startsWith("/") ? name.substring(1) : name);
	}

	private void initView() {
		this.gameView = new GameView(this);
		this.setContentView(this.gameView);
		this.started = true;
		this.gameView.resumeEngine();
	}

	public final void exit() {
		instance.runOnUiThread(new KillProcessTask(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which initView calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Android density is a scale over 160 dpi, so a density of 1.5 gives 240.
		BaseCanvas.densityDpi = (int) (dm.density * 160f);

		FileStorage.setContext(this);
		instance = this;
		assets = getAssets();
		GameData.loadAll();
		try {
			// A failing Storage.init is ignored and startup goes on.
			Storage.init();
		} catch (Exception ex) {
		}
		StringTable.init(this);
		StringTable.finishLoad();

		this.initView();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.gameView != null) {
			this.gameView.pauseEngine();
		}

		if (CupidCanvas.getInstance() != null) {
			CupidCanvas.getInstance().pause();
		}
	}

	@Override
	protected void onResume() {
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (this.gameView != null) {
			this.gameView.resumeEngine();
		}

		if (CupidCanvas.getInstance() != null) {
			CupidCanvas.getInstance().resume();
		}

		super.onResume();
	}
}
