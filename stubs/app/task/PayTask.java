// STAND-IN for the pay library's SMS pay task (app.task, not rebuilt here), the type of Game.payTask.
// No message is sent: every order it is asked for is answered unpaid, later on the main thread,
// through PayOption.cmListener.onBillingFinish.
package app.task;

import android.os.Handler;
import android.os.Looper;

import com.game.ui.Game;

import app.pay.PayOption;
import mm.purchasesdk.Purchase;

public class PayTask {
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Starts a new order; the stand-in keeps nothing between orders. */
	public void reset() {
	}

	/** Hands the order text back to the menu, which reads it right after. */
	public void reportProgress(StringBuffer text, int index, int price, int smsCount, int cost) {
		Game.gameMenu.setResultText(text.toString());
	}

	/** The player confirmed or declined the order; either way it ends unpaid. */
	public void onPayResult(boolean confirmed) {
		answer();
	}

	public void cancel() {
		answer();
	}

	private void answer() {
		this.handler.post(new Runnable() {
			public void run() {
				PayOption.cmListener.onBillingFinish(Purchase.answer, null);
			}
		});
	}
}
