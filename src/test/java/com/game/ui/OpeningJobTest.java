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

	/**
	 * The title: its layout for the widths 854 and 800, the lower part of a page's bottom button
	 * taken by a tap, and its own images released when a new game starts.
	 */
	@Test
	public void titleLayoutButtonAndImages() throws Exception {
		play = ToMap.toTitle();
		final GameScreen title = ToMap.title();
		java.lang.reflect.Method layout = GameScreen.class.getDeclaredMethod("setLayoutByWidth");
		layout.setAccessible(true);
		int width = Screen.width;
		int progress = GameCanvas.layoutIndex;
		try {
			Screen.width = 854;
			layout.invoke(title);
			assertEquals(6, GameCanvas.layoutIndex);
			Screen.width = 800;
			layout.invoke(title);
			assertEquals(7, GameCanvas.layoutIndex);
		} finally {
			Screen.width = width;
			layout.invoke(title);
			GameCanvas.layoutIndex = progress;
		}
		// right three times (music off) to the first text page; its close button is drawn at
		// 383..473 x 230..270 (game pixels): a tap at y 265 closes it
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		TitleJobsTest.expect(play, "the first text page", () -> title.state == 4);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		TitleJobsTest.expect(play, "the page open", () -> title.menuOpen);
		play.pass(1000);
		play.tap(428 * 2, 265 * 2);
		TitleJobsTest.expect(play, "the lower part of the button closes the page", () -> !title.menuOpen);
		// back to "new game": the title's own pictures leave the image bank
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		TitleJobsTest.expect(play, "new game", () -> title.state == 0);
		short[] ids = { 263, 264, 265, 215 };
		int[] refs = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			refs[i] = refs(ids[i]);
		}
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("new game loaded", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.inGame();
			}
		}, 30000));
		for (int i = 0; i < ids.length; i++) {
			assertEquals("image " + ids[i] + " released", refs[i] - 1, refs(ids[i]));
		}
	}

	/** The references the image bank holds to an image (earlier tests in this JVM may hold some). */
	private static int refs(short id) throws Exception {
		java.lang.reflect.Field f = Assets.class.getDeclaredField("counts");
		f.setAccessible(true);
		Integer count = (Integer) ((java.util.Hashtable) f.get(Assets.getInstance())).get(new Short(id));
		return count == null ? 0 : count.intValue();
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
