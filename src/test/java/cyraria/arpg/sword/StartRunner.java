package cyraria.arpg.sword;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity as Android starts it, on a 960x640 landscape screen, and plays the
 * steps in the system property "steps" (skipped when there are none), separated by ';':
 * "wait N" (milliseconds), "key NAME" (an android key without KEYCODE_, e.g. DPAD_UP, DPAD_CENTER,
 * MENU, BACK, 5), "hold NAME MS" (the key held MS milliseconds), "tap X,Y", "drag X1,Y1,X2,Y2"
 * (screen pixels, as in the pictures), "pause" and "resume" (the activity, as Android does it). After the
 * start and after each step it writes the screen as NN.png into the folder "shots"; the program's
 * log goes to standard output.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class StartRunner {
	@Test
	public void run() throws Exception {
		String steps = System.getProperty("steps", "").trim();
		Assume.assumeTrue("no steps given", steps.length() > 0);
		File shots = new File(System.getProperty("shots", "target/shots"));
		shots.mkdirs();
		Play play = Play.start();
		shot(play, shots, 0, "start");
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
				play.pass(Integer.parseInt(arg));
			} else if (word[0].equals("key")) {
				play.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase()));
			} else if (word[0].equals("hold")) {
				String[] held = arg.split("\\s+");
				play.hold(KeyEvent.keyCodeFromString("KEYCODE_" + held[0].toUpperCase()), Integer.parseInt(held[1]));
			} else if (word[0].equals("pause")) {
				play.controller.pause();
				play.pass(250);
			} else if (word[0].equals("resume")) {
				play.controller.resume();
				play.pass(250);
			} else if (word[0].equals("tap")) {
				int[] p = numbers(arg);
				play.tap(p[0], p[1]);
			} else if (word[0].equals("drag")) {
				int[] p = numbers(arg);
				play.drag(p[0], p[1], p[2], p[3]);
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			shot(play, shots, ++n, step);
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

	private static void shot(Play play, File folder, int n, String step) throws Exception {
		File file = new File(folder, (n < 10 ? "0" : "") + n + ".png");
		play.save(file);
		System.out.println("[shot] " + file + " after: " + step);
	}
}
