/*
 * Starts the game. The constructor publishes the display, the midlet and the canvas through Game's
 * static fields, and the first startApp shows the canvas and pushes the splash.
 */
package com.game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	private Display display = Display.getDisplay(this);
	GameCanvas gameCanvas;
	boolean started;

	public MainMidlet() {
		Game.display = this.display;
		Game.midlet = this;
		this.gameCanvas = new GameCanvas(this.display);
		Game.gameCanvas = this.gameCanvas;
	}

	@Override
	public void startApp() {
		// startApp runs again on each resume. The started flag keeps the splash from being pushed
		// a second time.
		this.display.setCurrent(this.gameCanvas);
		if (!this.started) {
			this.gameCanvas.start();
			this.started = true;
		}
	}

	@Override
	public void pauseApp() {
		this.gameCanvas.pause();
	}

	@Override
	public void destroyApp(boolean unconditional) {
	}
}
