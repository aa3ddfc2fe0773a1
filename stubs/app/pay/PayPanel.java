// STAND-IN for the pay library's panel (app.pay, not rebuilt here), made when the game loads unless the
// sales channel is "21".
package app.pay;

import android.content.Context;
import android.view.View;

import javax.microedition.lcdui.Graphics;

public class PayPanel {
	public PayOption option;

	public PayPanel(Context context, View canvas) {
		this.option = new PayOption();
	}

	/** The title screen's taps; the stand-in shows no panel, so none falls on it. */
	public void onPointer(int x, int y) {
	}

	/** Drawn over the title screen; the stand-in has no panel to draw. */
	public void paint(Graphics g) {
	}
}
