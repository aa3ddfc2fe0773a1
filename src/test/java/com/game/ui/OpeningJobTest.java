package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3: the opening of a new game: intro text pages with fire or a tap, the scrolling prologue
 * and its skip, dialogs with fire or a tap, a choice with up and down; then the hero is on map 1.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class OpeningJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	private void waitBox() throws Exception {
		assertTrue("a dialog that takes keys", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 10000));
	}

	private static String boxText() {
		MessageBox box = Game.screen.messageBox;
		return box.text == null ? "" : new String(box.text);
	}

	@Test
	public void openingPlaysWithFireTapsChoiceAndSkip() throws Exception {
		play = ToMap.toOpening();
		final GameScreen2 s = Game.screen;
		// the paged intro: fire shows the whole page, the next fire turns it
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("page one at once", '$', s.scriptChars[s.scriptPos + s.scriptLen]);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("page two", s.scriptPos > 0 && s.scriptChars != null);
		// a tap anywhere does the same as fire, up to the end of the text
		for (int i = 0; i < 4 && s.scriptChars != null; i++) {
			play.tap(480, 320);
		}
		assertTrue("the prologue scrolls after the pages", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.introActive;
			}
		}, 3000));
		int offset = s.scrollOffset;
		play.pass(500);
		assertTrue("it scrolls", s.scrollOffset > offset);
		// 跳过 at the bottom right skips it
		play.tap(930, 625);
		assertTrue("skipped", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !s.introActive && s.messageBox.isActive();
			}
		}, 3000));
		waitBox();
		assertTrue(boxText(), boxText().startsWith("村长"));
		// a tap on the dialog goes on
		play.tap(480, 320);
		assertTrue("next dialog", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return boxText().startsWith("云飞");
			}
		}, 3000));
		waitBox();
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// the choice: down picks the second answer, fire takes it
		assertTrue("the choice", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.messageBox.isActive() && s.messageBox.mode == 4;
			}
		}, 5000));
		waitBox();
		play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, s.messageBox.selected);
		play.key(KeyEvent.KEYCODE_DPAD_UP);
		play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("its branch", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return boxText().startsWith("村长：路过也好");
			}
		}, 5000));
		assertEquals(1, Game.getVar("开场选择"));
		// then quest 1 is taken (its notice), and the hero is on map 1
		ToMap.throughOpening(play);
		assertEquals(88, Game.hero.posX);
		assertEquals(168, Game.hero.posY);
		Monster elder = GameState.getInstance().findNpc("村长");
		assertNotNull("村长 stands on the map", elder);
		// a few frames on, the hero, 村长 and the boxes are still in the layer that is drawn
		play.pass(500);
		assertTrue("the hero is drawn", ToMap.inLayer(Game.actorLayer, Game.hero));
		assertTrue("村长 is drawn", ToMap.inLayer(Game.actorLayer, elder));
		assertTrue("宝箱1 is drawn", ToMap.inLayer(Game.actorLayer, GameState.getInstance().findBox("宝箱1")));
		assertTrue("quest 1 started", MissionManager.getInstance().getMission((short) 1).started);
	}
}
