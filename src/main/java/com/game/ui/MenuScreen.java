package com.game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Asks whether the game plays with sound: the question and the answers yes and no; both answers
 * start a GameScreen and differ only in the music setting.
 */
public class MenuScreen extends Screen {
	Engine engine;
	char[] titleText;
	char[] yesText;
	char[] noText;
	BitmapFont font;
	int buttonY;
	int yesX;
	int noX;

	public MenuScreen() {
		this.opaque = true;
		this.engine = Engine.getInstance();
		StringTable strings = StringTable.getInstance();
		this.titleText = strings.get((short) 0);
		this.yesText = strings.get((short) 1);
		this.noText = strings.get((short) 2);
		this.font = BitmapFont.getInstance();
		// The labels sit 26 px above the bottom edge: a 10 px margin plus 16.
		this.buttonY = Screen.height - 10 - 16;
		this.yesX = 5;
		// The label is right-aligned with a 5 px margin: a 40 px label on a 240 px screen starts
		// at 195.
		this.noX = Screen.width - 5 - this.font.measureText(this.noText);
		Assets.getInstance();
	}

	private void onSoundOn() {
		GameCanvas.popScreen();
		this.engine.musicOn = true;
		GameScreen gameScreen = new GameScreen();
		GameCanvas.pushScreen(gameScreen);
		gameScreen.startGame();
	}

	private void onSoundOff() {
		GameCanvas.popScreen();
		this.engine.musicOn = false;
		// No also starts the game, but with the music off and its volume zeroed.
		this.engine.volumeLevel = 0;
		GameScreen gameScreen = new GameScreen();
		GameCanvas.pushScreen(gameScreen);
		gameScreen.startGame();
	}

	private void drawButtons(Graphics graphics) {
		this.font.drawCharsAt(graphics, this.yesText, 0, this.yesText.length, this.yesX, this.buttonY);
		this.font.drawCharsAt(graphics, this.noText, 0, this.noText.length, this.noX, this.buttonY);
	}

	@Override
	public void keyPressed(int key) {
		switch (key) {
			// Key code -6 answers yes and -7 no.
			case -7:
				this.onSoundOff();
				break;
			case -6:
				this.onSoundOn();
				break;
			default:
				break;
		}

	}

	@Override
	public void pointerPressed(int x, int y) {
		// The hit boxes are 46 px tall, start 20 px above the labels and are 30 px wider than the
		// text; yes is tested first, so an overlap counts as yes.
		if (Game.hitTest(x, y, this.yesX, this.buttonY - 20, this.font.measureText(this.yesText) + 30, 46)) {
			this.onSoundOn();
		} else if (Game.hitTest(x, y, this.noX - 20, this.buttonY - 20, this.font.measureText(this.noText) + 30,
				46)) {
			this.onSoundOff();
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
