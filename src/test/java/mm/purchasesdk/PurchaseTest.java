/*
 * Checks that ordering a pay code makes the purchase listener's onBillingFinish run exactly once
 * before order returns, with a code other than 102, 104 or 1001.
 */
package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cyraria.arpg.sword.HostRunner;

@RunWith(HostRunner.class)
public class PurchaseTest {
	@Test
	public void everyOrderIsAnsweredUnpaid() {
		final int[] codes = new int[2];
		OnPurchaseListener listener = new OnPurchaseListener() {
			public void onAfterApply() {
			}

			public void onAfterDownload() {
			}

			public void onBeforeApply() {
			}

			public void onBeforeDownload() {
			}

			public void onBillingFinish(int code, HashMap info) {
				// codes[1] counts the calls and the index is always 0, so codes[0] keeps the last
				// code; on the first call codes[1]++ yields 0 and leaves 1.
				codes[codes[1]++ == 0 ? 0 : 0] = code;
			}

			public void onInitFinish(int code) {
			}

			public void onQueryFinish(int code, HashMap info) {
			}

			public void onUnsubscribeFinish(int code) {
			}
		};
		Purchase.getInstance().order(Robolectric.buildActivity(Activity.class).get(), "PAYCODE_01", listener);
		// A callback arriving only after order returns would leave this at 0.
		assertEquals("answered once, before order returns", 1, codes[1]);
		assertTrue("not a paid code", codes[0] != 102 && codes[0] != 104 && codes[0] != 1001);
	}
}
