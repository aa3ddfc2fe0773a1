package com.game.ui;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.Play;

import java.util.concurrent.Callable;

/**
 * The way a player goes from the start to the hero on map 1 of a new game: logos, "without sound"
 * (-7), new game on the title, then through the opening as fast as the game lets a player: fire on
 * each intro text page, the skip key (-7) on the scrolling prologue, fire on each dialog once it
 * takes keys, fire on the choice (its first answer).
 */
public class ToMap {
	static Screen top() {
		return GameCanvas.screenCount > 0 ? GameCanvas.screenStack[GameCanvas.screenCount - 1] : null;
	}

	/** The title screen, alone on the stack, once its loading has finished; null before. */
	static GameScreen title() {
		if (GameCanvas.screenCount == 1 && top() instanceof GameScreen && !((GameScreen) top()).loading) {
			return (GameScreen) top();
		}
		return null;
	}

	/** The new game's screen is on top and its loading is over. */
	static boolean inGame() {
		GameScreen2 s = Game.screen;
		return s != null && top() == s && !(s.busy && s.phase <= 2) && Game.hero != null && Game.map != null;
	}

	/** The hero is on the map and the player has the keys: no script, text, dialog or choice open. */
	static boolean onMap() {
		GameScreen2 s = Game.screen;
		return inGame() && Game.script == null && s.scriptChars == null && !s.introActive && !s.introMode
				&& !s.messageBox.isActive() && !s.menuVisible && !s.controlLocked && !s.inputBlocked;
	}

	/** The open message box takes keys (not while it opens, nor in its first two seconds). */
	static boolean boxTakesKeys() {
		MessageBox box = Game.screen.messageBox;
		return box.isActive() && !box.opening && GameCanvas.lastUpdateTime - box.lastTime > 2100L;
	}

	/** Ends a test's game; a new game's loader thread runs while busy, so it must not outlive the test. */
	static void close(Play play) throws Exception {
		if (Game.screen != null) {
			Game.screen.busy = false;
		}
		if (play != null) {
			play.close();
		}
	}

	/** From the start of the program to the title menu, without sound. */
	static Play toTitle() throws Exception {
		Play play = Play.start();
		assertTrue("sound choice", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return top() instanceof MenuScreen;
			}
		}, 15000));
		play.key(KeyEvent.KEYCODE_BACK);
		assertTrue("title menu", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title() != null;
			}
		}, 20000));
		return play;
	}

	/** From the start to the opening of a new game (the screen loaded, the opening script running). */
	static Play toOpening() throws Exception {
		Play play = toTitle();
		// state 0 of the title is "new game"
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("new game loaded", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inGame() && Game.screen.scriptChars != null;
			}
		}, 30000));
		return play;
	}

	/** Plays the rest of the opening as a player in a hurry, until the hero is on map 1. */
	static void throughOpening(Play play) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!onMap()) {
			assertTrue("the opening did not end", System.currentTimeMillis() < end);
			GameScreen2 s = Game.screen;
			if (s.scriptChars != null) {
				play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			} else if (s.introActive) {
				play.key(KeyEvent.KEYCODE_BACK);
			} else if (s.messageBox.isActive()) {
				if (boxTakesKeys()) {
					play.key(KeyEvent.KEYCODE_DPAD_CENTER);
				} else {
					play.pass(50);
				}
			} else {
				play.pass(50);
			}
		}
	}

	/** The sprite is in the layer, i.e. it is drawn (EventQueue.draw) and updated. */
	static boolean inLayer(EventQueue layer, Animation2 sprite) {
		for (Node node = layer.head; node != null; node = node.next) {
			for (Animation2 a = node.first; a != null; a = a.next) {
				if (a == sprite) {
					return true;
				}
			}
		}
		return false;
	}

	/** Holds an Android key down until the condition holds (or ms pass), then lets it go. */
	static boolean hold(Play play, int key, Callable<Boolean> until, int ms) throws Exception {
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		boolean ok = play.waitFor(until, ms);
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		play.pass(200);
		return ok;
	}

	/** Walks the hero with the arrow keys until its x passes x (or something stops it). */
	static void walkX(Play play, final int x) throws Exception {
		final Hero h = Game.hero;
		final boolean right = h.posX < x;
		hold(play, right ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT, new Callable<Boolean>() {
			public Boolean call() {
				return (right ? h.posX >= x : h.posX <= x) || !onMap();
			}
		}, 8000);
	}

	/** Walks the hero with the arrow keys until its y passes y (or something stops it). */
	static void walkY(Play play, final int y) throws Exception {
		final Hero h = Game.hero;
		final boolean down = h.posY < y;
		hold(play, down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP, new Callable<Boolean>() {
			public Boolean call() {
				return (down ? h.posY >= y : h.posY <= y) || !onMap();
			}
		}, 8000);
	}

	/** Presses fire on each dialog once it takes keys, until the condition holds (or ms pass). */
	static void fireUntil(Play play, Callable<Boolean> until, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!until.call().booleanValue() && System.currentTimeMillis() < end) {
			if (boxTakesKeys()) {
				play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			} else {
				play.pass(50);
			}
		}
	}

	/** Presses fire on each dialog once it takes keys, until the player has the map again. */
	static void closeDialogs(Play play) throws Exception {
		fireUntil(play, new Callable<Boolean>() {
			public Boolean call() {
				return onMap();
			}
		}, 40000);
	}

	/**
	 * The quest of talking to 村长 done, as his first talk ends it (that talk, with its artifact lesson,
	 * has its own test): fire through its reward lines (20000 gold, 50 exp) until the map.
	 */
	static void elderQuestDone(Play play) throws Exception {
		Game.setVar("见过村长", 1);
		MissionManager.getInstance().tick();
		closeDialogs(play);
	}

	/** West to the wall of map 1, then up it until 宝箱4 (tile 1,3) stops the hero below it, facing it. */
	static void toBox4(Play play) throws Exception {
		walkX(play, 21);
		walkY(play, 70);
	}

	/** From below 宝箱4 east to column 3, then up until 宝箱5 (tile 3,1) stops the hero below it. */
	static void toBox5(Play play) throws Exception {
		toBox4(play);
		walkX(play, 56);
		walkY(play, 40);
	}

	/** From the start of the program to the hero on map 1 of a new game. */
	static Play toMap() throws Exception {
		Play play = toOpening();
		throughOpening(play);
		return play;
	}
}
