package javax.microedition.midlet;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.lcdui.Display;

/** The application that Display creates and drives; its properties are the display's. */
public abstract class MIDlet {
	protected MIDlet() {
	}

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	public final String getAppProperty(String key) {
		return Display.current.getAppProperty(key);
	}

	/** The MIDlet has ended: the activity finishes. */
	public final void notifyDestroyed() {
		Display.current.runOnUiThread(new Runnable() {
			public void run() {
				Display.current.finish();
			}
		});
	}

	/** Opens the URL in the app that handles it; the MIDlet need not end first. */
	public boolean platformRequest(String url) {
		Display.current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return false;
	}
}
