package javax.microedition.connection;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cyraria.arpg.sword.HostRunner;

@RunWith(HostRunner.class)
public class SmsConnectionTest {
	/** send, waiting on the main thread, still hears the sent report (here a failed one) and returns. */
	@Test
	public void sendOnTheMainThreadReturnsWithTheSentReport() throws Exception {
		final Display display = Robolectric.buildActivity(Display.class).get();
		Display.current = display;
		final Thread main = Thread.currentThread();
		Thread radio = new Thread() {
			public void run() {
				// reports every 200 ms, as one sent before send has registered its receiver goes unheard
				try {
					for (int i = 0; i < 50; i++) {
						Thread.sleep(200);
						display.sendBroadcast(new Intent("SMS_SENT").setPackage(display.getPackageName()));
					}
					main.interrupt();
				} catch (InterruptedException ex) {
				}
			}
		};
		radio.start();
		SmsConnection connection = new SmsConnection("10086");
		try {
			connection.send(new javax.wireless.messaging.TextMessage() {
				public void setAddress(String address) {
				}

				public String getText() {
					return "CX";
				}
			});
			fail("an unsent message is reported");
		} catch (InterruptedException ex) {
			fail("send still waits 10 s after the report");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().indexOf("错误代码") >= 0);
		} finally {
			radio.interrupt();
			Thread.interrupted();
		}
	}
}
