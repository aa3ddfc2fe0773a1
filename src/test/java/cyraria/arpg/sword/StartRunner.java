package cyraria.arpg.sword;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity as Android starts it, on a 960x640 landscape screen, and plays the
 * steps in the system property "steps" (skipped when there are none), separated by ';':
 * "wait N" (milliseconds), "key NAME" (an android key without KEYCODE_, e.g. DPAD_UP, DPAD_CENTER,
 * MENU, BACK, 5), "tap X,Y", "drag X1,Y1,X2,Y2" (screen pixels, as in the pictures). After the
 * start and after each step it writes the screen as NN.png into the folder "shots"; the program's
 * log goes to standard output.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class StartRunner {
	private View screen;
	private long downTime;

	@Test
	public void run() throws Exception {
		String steps = System.getProperty("steps", "").trim();
		Assume.assumeTrue("no steps given", steps.length() > 0);
		File shots = new File(System.getProperty("shots", "target/shots"));
		shots.mkdirs();
		ShadowLog.stream = System.out;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		this.screen = activity.getWindow().getDecorView();
		pass(100);
		shot(shots, 0, "start");
		String[] list = steps.split("[;\n]");
		int n = 0;
		for (int i = 0; i < list.length; i++) {
			String step = list[i].trim();
			if (step.length() == 0) {
				continue;
			}
			String[] word = step.split("\\s+", 2);
			String arg = word.length > 1 ? word[1].trim() : "";
			if (word[0].equals("wait")) {
				pass(Integer.parseInt(arg));
			} else if (word[0].equals("key")) {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				pass(0);
			} else if (word[0].equals("tap")) {
				int[] p = numbers(arg);
				touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
				touch(MotionEvent.ACTION_UP, p[0], p[1]);
				pass(0);
			} else if (word[0].equals("drag")) {
				int[] p = numbers(arg);
				touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
				pass(100);
				for (int s = 1; s <= 4; s++) {
					touch(MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * s / 4, p[1] + (p[3] - p[1]) * s / 4);
					pass(100);
				}
				touch(MotionEvent.ACTION_UP, p[2], p[3]);
				pass(0);
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			shot(shots, ++n, step);
		}
	}

	private static int[] numbers(String arg) {
		String[] parts = arg.split("\\s*,\\s*");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = Integer.parseInt(parts[i].trim());
		}
		return out;
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			this.downTime = now;
		}
		MotionEvent ev = MotionEvent.obtain(this.downTime, now, action, x, y, 0);
		this.screen.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Lets ms milliseconds pass, in real time for the game thread and on the main looper. */
	private static void pass(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private void shot(File folder, int n, String step) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(this.screen.getWidth(), this.screen.getHeight(), Bitmap.Config.ARGB_8888);
		this.screen.draw(new android.graphics.Canvas(bmp));
		File file = new File(folder, (n < 10 ? "0" : "") + n + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[shot] " + file + " after: " + step);
	}
}
