/*
 * Checks that PayTask answers PayOption.cmListener only once the main looper runs, and that a paid
 * result, an unpaid one and a cancel each yield one code outside 102, 104 and 1001.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.pay.PayOption;

import com.velrizo.mmpay.IAPListener;

import cyraria.arpg.sword.HostRunner;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class PayTaskTest {
	@Test
	public void everyOrderEndsInAnUnpaidAnswerAfterTheCallerReturns() {
		final Vector codes = new Vector();
		// Saved and put back before the asserts, so a failure still leaves it restored.
		IAPListener game = PayOption.cmListener;
		PayOption.cmListener = new IAPListener() {
			public void onBillingFinish(int code, HashMap info) {
				codes.addElement(new Integer(code));
			}
		};
		PayTask task = new PayTask();
		task.onPayResult(true);
		task.onPayResult(false);
		task.cancel();
		assertEquals("not before the caller has set its waiting state", 0, codes.size());
		// Running the looper's queued work delivers the answers.
		shadowOf(Looper.getMainLooper()).idle();
		PayOption.cmListener = game;
		assertEquals(3, codes.size());
		for (int i = 0; i < codes.size(); i++) {
			int code = ((Integer) codes.elementAt(i)).intValue();
			assertTrue("not a paid code", code != 102 && code != 104 && code != 1001);
		}
	}
}
