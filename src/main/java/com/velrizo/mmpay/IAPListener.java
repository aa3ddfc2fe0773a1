/*
 * Receives callbacks from the purchase SDK and forwards the billing result to the game menu; the
 * other callbacks do nothing.
 */
package com.velrizo.mmpay;

import android.util.Log;

import com.game.ui.Game;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener {

    @Override
    public void onAfterApply() {
    }

    @Override
    public void onAfterDownload() {
    }

    @Override
    public void onBeforeApply() {
    }

    @Override
    public void onBeforeDownload() {
    }

    @Override
    public void onBillingFinish(int code, HashMap arg1) {
        String str = null;
        // These three result codes are handled as success and show message 0. Every other code
        // shows message 1 and logs the SDK's reason text for that code.
        if (code == 102 || code == 104 || code == 1001) {
            Game.gameMenu.showMessage(0, "");
            str = "订购结果：订购成功";
        } else {
            Game.gameMenu.showMessage(1, "");
            str = "订购结果：" + Purchase.getReason(code);
        }
        Log.v("mm onBillingFinish", str);
    }

    @Override
    public void onInitFinish(int arg0) {
        Log.v("mm onInitFinish", "init OK-----");
    }

    @Override
    public void onQueryFinish(int arg0, HashMap arg1) {
    }

    @Override
    public void onUnsubscribeFinish(int arg0) {
    }
}
