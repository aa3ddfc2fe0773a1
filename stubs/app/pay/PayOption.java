// STAND-IN for the pay library's options (app.pay, not rebuilt here): the product being ordered and the
// listener the billing SDK answers.
package app.pay;

import com.velrizo.mmpay.IAPListener;

public class PayOption {
	public static int payIndex;
	public static IAPListener cmListener = new IAPListener();

	/** Frees the billing service; the stand-in holds none. */
	public void release() {
	}
}
