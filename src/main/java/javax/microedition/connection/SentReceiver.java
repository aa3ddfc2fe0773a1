package javax.microedition.connection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the result of one sent SMS to its connection, then unregisters itself. */
public class SentReceiver extends BroadcastReceiver {
	private final SmsConnection connection;

	public SentReceiver(SmsConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (getResultCode() == Activity.RESULT_OK) {
			this.connection.sent = true;
		} else {
			this.connection.errorCode = getResultCode();
		}
		context.unregisterReceiver(this);
	}
}
