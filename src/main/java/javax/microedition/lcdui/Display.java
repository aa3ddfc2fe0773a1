package javax.microedition.lcdui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import com.game.ui.Game;

/**
 * The activity that hosts the MIDlet. It reads the application properties from "/app.jad" on the
 * class path (JAD lines "Key: Value"), creates the MIDlet that MIDlet-1 names and drives it from the
 * activity's life cycle.
 */
public class Display extends Activity {
	/** The running display. */
	public static Display current;

	private final Properties properties = new Properties();
	private MIDlet midlet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		Game.context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			InputStream in = Display.class.getResourceAsStream("/app.jad");
			this.properties.load(in);
			in.close();
		} catch (Exception ex) {
			Log.e("Display", "no application properties in /app.jad", ex);
		}
		// MIDlet-1: name, icon, class
		String midletClass = this.properties.getProperty("MIDlet-1", "");
		midletClass = midletClass.substring(midletClass.lastIndexOf(',') + 1).trim();
		try {
			this.midlet = (MIDlet) Class.forName(midletClass).newInstance();
		} catch (Throwable ex) {
			Log.e("Display", "cannot create the MIDlet " + midletClass, ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.midlet != null) {
			this.midlet.startApp();
		}
	}

	@Override
	protected void onPause() {
		if (this.midlet != null) {
			this.midlet.pauseApp();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (this.midlet != null) {
			this.midlet.destroyApp(true);
		}
		super.onDestroy();
	}

	public static Display getDisplay(MIDlet m) {
		return current;
	}

	/** Shows the canvas and gives it the keys. */
	public void setCurrent(final Canvas canvas) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (canvas.getParent() == null) {
					setContentView(canvas);
				}
				canvas.requestFocus();
			}
		});
	}

	public String getAppProperty(String key) {
		return this.properties.getProperty(key);
	}
}
