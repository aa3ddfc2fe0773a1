package com.game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a title and two labels; both choices start a GameScreen and differ only in the engine
 * state.
 */
public class MenuScreen extends Screen {
	Engine engine;
	char[] titleText;
	char[] playText;
	char[] exitText;
	BitmapFont font;
	int buttonY;
	int playX;
	int exitX;

	public MenuScreen() {
		this.opaque = true;
		this.engine = Engine.getInstance();
		StringTable strings = StringTable.getInstance();
		this.titleText = strings.get((short) 0);
		this.playText = strings.get((short) 1);
		this.exitText = strings.get((short) 2);
		this.font = BitmapFont.getInstance();
		// The labels sit 26 px above the bottom edge: a 10 px margin plus 16.
		this.buttonY = Screen.height - 10 - 16;
		this.playX = 5;
		// The label is right-aligned with a 5 px margin: a 40 px label on a 240 px screen starts
		// at 195.
		this.exitX = Screen.width - 5 - this.font.measureText(this.exitText);
		Assets.getInstance();
	}

	private void onPlay() {
		GameCanvas.popScreen();
		this.engine.musicOn = true;
		GameScreen gameScreen = new GameScreen();
		GameCanvas.pushScreen(gameScreen);
		gameScreen.startGame();
	}

	private void onExit() {
		GameCanvas.popScreen();
		this.engine.musicOn = false;
		// Exit also starts a game, but with the engine inactive and its volume zeroed.
		this.engine.volumeLevel = 0;
		GameScreen gameScreen = new GameScreen();
		GameCanvas.pushScreen(gameScreen);
		gameScreen.startGame();
	}

	private void drawButtons(Graphics graphics) {
		this.font.drawCharsAt(graphics, this.playText, 0, this.playText.length, this.playX, this.buttonY);
		this.font.drawCharsAt(graphics, this.exitText, 0, this.exitText.length, this.exitX, this.buttonY);
	}

	@Override
	public void keyPressed(int key) {
		switch (key) {
			// Key code -6 plays and -7 exits.
			case -7:
				this.onExit();
				break;
			case -6:
				this.onPlay();
				break;
			default:
				break;
		}

	}

	@Override
	public void pointerPressed(int x, int y) {
		// The hit boxes are 46 px tall, start 20 px above the labels and are 30 px wider than the
		// text; play is tested first, so an overlap counts as play.
		if (Game.hitTest(x, y, this.playX, this.buttonY - 20, this.font.measureText(this.playText) + 30, 46)) {
			this.onPlay();
		} else if (Game.hitTest(x, y, this.exitX - 20, this.buttonY - 20, this.font.measureText(this.exitText) + 30,
				46)) {
			this.onExit();
		}

	}

	@Override
	public void paint(Graphics graphics) {
		DrawUtil.fillBackground(graphics, 0);
		graphics.setColor(16777215);
		DrawUtil.drawTextBox(graphics, this.titleText, 100, 280);
		this.drawButtons(graphics);
	}
}
