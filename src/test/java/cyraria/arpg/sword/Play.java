package cyraria.arpg.sword;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.game.ui.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays MainActivity as a person would, for the start runner and the tests: started as Android starts
 * it, on the 960x640 screen of the test's configuration (twice the game's logical 480x320), with keys,
 * taps and drags in screen pixels, and real time passing for the game thread and the main looper.
 */
public class Play {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private final View screen;
	private long downTime;

	private Play() {
		ShadowLog.stream = System.out;
		this.controller = Robolectric.buildActivity(MainActivity.class).setup();
		this.activity = this.controller.get();
		this.screen = this.activity.getWindow().getDecorView();
	}

	/** Starts the program; Android's media player takes every track as one of ten seconds. */
	public static Play start() throws InterruptedException {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(10000, 0);
			}
		});
		Play play = new Play();
		play.pass(100);
		return play;
	}

	/** Lets ms milliseconds pass, in real time for the game thread and on the main looper. */
	public void pass(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Waits until the condition holds; false if it still does not after ms milliseconds. */
	public boolean waitFor(Callable<Boolean> condition, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pass(20);
		}
		return true;
	}

	/** Presses and releases an Android key (KeyEvent.KEYCODE_...), then lets two frames pass. */
	public void key(int code) throws InterruptedException {
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pass(250);
	}

	/** Holds an Android key down for ms milliseconds. */
	public void hold(int code, int ms) throws InterruptedException {
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		pass(ms);
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pass(250);
	}

	/** Taps the screen at x,y (screen pixels), then lets two frames pass. */
	public void tap(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		pass(250);
	}

	public void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		pass(100);
		for (int s = 1; s <= 4; s++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 4, y1 + (y2 - y1) * s / 4);
			pass(100);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		pass(250);
	}

	public void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			this.downTime = now;
		}
		MotionEvent ev = MotionEvent.obtain(this.downTime, now, action, x, y, 0);
		this.screen.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** The screen as a person sees it. */
	public Bitmap shot() {
		Bitmap bmp = Bitmap.createBitmap(this.screen.getWidth(), this.screen.getHeight(), Bitmap.Config.ARGB_8888);
		this.screen.draw(new android.graphics.Canvas(bmp));
		return bmp;
	}

	public void save(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		shot().compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Ends the game thread and the activity, so that the next test starts anew. */
	public void close() throws Exception {
		if (Game.gameCanvas != null) {
			Game.gameCanvas.running = false;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(activity.isFinishing());
				}
			}, 3000);
		}
		this.controller.pause().stop().destroy();
	}
}
