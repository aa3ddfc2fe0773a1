// STAND-IN for the MM billing SDK (a vendor library that is not rebuilt here). There is no billing
// service behind it: every order is answered unpaid at once through onBillingFinish.
package mm.purchasesdk;

import android.content.Context;

public class Purchase {
	/** The code of an order the billing service did not take (not 102, 104 or 1001, which mean paid). */
	public static final int NOT_PAID = 1;
	/** The code every order is answered with; only a test may set another. */
	public static int answer = NOT_PAID;

	private static Purchase instance;

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void order(Context context, String payCode, OnPurchaseListener listener) {
		listener.onBillingFinish(answer, null);
	}

	public static String getReason(int code) {
		return "no billing service (stand-in), code " + code;
	}
}
