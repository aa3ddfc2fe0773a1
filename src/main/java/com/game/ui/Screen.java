package com.game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on GameCanvas's stack. GameCanvas paints from the topmost opaque screen upward,
 * updates every unpaused screen and hands input to the top one.
 */
public class Screen {
	/** The logical screen size the game paints in: landscape, 480 by 320. */
	public static int width = 480;
	public static int height = 320;
	/** A monster farther from the hero than this is outside the view. */
	public static int viewRangeX = width >> 1;
	public static int viewRangeY = height >> 1;

	/** An opaque screen covers the screens below it. */
	public boolean opaque;
	/** A paused screen is not updated. */
	public boolean paused;

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	/** Returns true when the drag was used, so the next drag starts from (x1, y1). */
	public boolean pointerDragged(int x0, int y0, int x1, int y1) {
		return false;
	}
}
