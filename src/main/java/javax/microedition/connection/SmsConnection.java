package javax.microedition.connection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.SmsManager;

import javax.microedition.lcdui.Display;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.SimpleTextMessage;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {
	private String address="";
	// set by the receiver on its own thread while send waits
	volatile boolean sent;
	volatile int errorCode;

	public SmsConnection(String addr) {
		address = addr;
	}

	@Override
	public void close() {
	}

	@Override
	public Message createMessage(String addr) {
		TextMessage msg = new SimpleTextMessage();
		msg.setAddress(addr);

		return msg;
	}

	@Override
	public void send(Message msg) throws InterruptedException {
		try {
			PendingIntent sentPI = PendingIntent.getBroadcast(Display.current, 0,new Intent("SMS_SENT").setPackage(Display.current.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

			SmsManager sms = SmsManager.getDefault();

			// Reset before sending; errorCode -1 means no result yet, so the loop waits until the
			// receiver sets sent or a non-negative code.
			sent = false;
			errorCode=-1;
			// The receiver runs on a thread of its own, so that send may wait on any thread, the main one too
			HandlerThread receiverThread = new HandlerThread("SMS_SENT");
			receiverThread.start();
			Display.current.registerReceiver(new SentReceiver(this), new IntentFilter("SMS_SENT"), null, new Handler(receiverThread.getLooper()), Context.RECEIVER_NOT_EXPORTED);
			// Sends to this connection's address; the address set on the message is not used.
			sms.sendTextMessage(address, null, ((TextMessage)msg).getText(), sentPI, null);
			// Wait until the sent receiver reports success or an error code
			while (!sent && errorCode<0) {
					Thread.sleep(100);
			}
			receiverThread.quitSafely();
			if (!sent) {
				throw new Exception("发送错误，请检查手机设置，错误代码"+errorCode);
			}
		} catch (Throwable t) {
			// Rethrows unwrapped, so checked exceptions propagate unchanged.
			throw rethrow(t);
		}
	}

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
