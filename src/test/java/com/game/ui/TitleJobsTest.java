package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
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
 * Jobs 1, 2, 15 and 16: the start (logos, sound choice, loading), the title menu and its pages,
 * Android's pause and the tap that goes on, and quitting from the title.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TitleJobsTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	/** Starts the program and waits for the sound choice after the logos. */
	static Play toSoundChoice() throws Exception {
		Play play = Play.start();
		assertTrue("sound choice", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.top() instanceof MenuScreen;
			}
		}, 15000));
		return play;
	}

	static GameScreen waitTitle(Play play) throws Exception {
		assertTrue("title menu", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.title() != null;
			}
		}, 20000));
		return ToMap.title();
	}

	/** Waits out the message box's two seconds in which keys are not taken, then presses the key. */
	static void answer(Play play, final MessageBox box, int key) throws Exception {
		play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !box.opening && box.tickCount > 5 && GameCanvas.lastUpdateTime - box.lastTime > 2100L;
			}
		}, 8000);
		play.key(key);
	}

	/** The condition holds within three seconds (a few frames), else the test fails. */
	static void expect(Play play, String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, play.waitFor(condition, 3000));
	}

	private static int pixel(Play play, int x, int y) {
		Bitmap shot = play.shot();
		return shot.getPixel(x, y) & 0xffffff;
	}

	/** Android's media player plays the game's music. */
	private static boolean musicPlays() {
		MediaPlayer player = Engine.getInstance().player;
		return player != null && player.isPlaying();
	}

	@Test
	public void logosThenSoundChoiceThenLoadingThenTitle() throws Exception {
		play = Play.start();
		// the splash began in startApp, with the logo that /logo.fs names, for two seconds from
		// then (a start so slow that its first frame comes later sees the sound choice at once)
		Screen first = ToMap.top();
		assertTrue("logo first", first instanceof SplashScreen || first instanceof MenuScreen);
		if (first instanceof SplashScreen && !(ToMap.top() instanceof MenuScreen)) {
			assertNotNull(((SplashScreen) first).currentImage);
			assertTrue("logo on white", play.waitFor(() -> pixel(play, 20, 20) == 0xffffff || ToMap.top() != first, 2500));
		}
		play = toSoundChoiceAfter(play);
		assertTrue("sound choice on black", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pixel(play, 20, 20) == 0;
			}
		}, 1500));
		play.key(KeyEvent.KEYCODE_MENU);
		expect(play, "music on", () -> !(ToMap.top() instanceof MenuScreen) && Engine.getInstance().musicOn);
		GameScreen title = waitTitle(play);
		assertEquals("new game first", 0, title.state);
		assertNotNull(Game.gameMenu);
		// a splash with no logo loaded paints only the white
		SplashScreen empty = new SplashScreen();
		empty.currentImage = null;
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(Screen.width, Screen.height);
		empty.paint(frame.getGraphics());
		int[] corner = new int[1];
		frame.getRGB(corner, 0, 1, 20, 20, 1, 1);
		assertEquals(0xffffff, corner[0] & 0xffffff);
	}

	private static Play toSoundChoiceAfter(Play play) throws Exception {
		assertTrue("sound choice after the logos", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.top() instanceof MenuScreen;
			}
		}, 15000));
		return play;
	}

	@Test
	public void titleMenuPages() throws Exception {
		play = toSoundChoice();
		play.key(KeyEvent.KEYCODE_MENU);
		final GameScreen title = waitTitle(play);
		// a tap on the right box goes to the next entry: continue
		play.tap(630, 580);
		expect(play, "continue", () -> title.state == 1);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "slot list open", () -> title.menuOpen);
		play.pass(1000);
		// a tap on the lower part of the second slot as drawn (game y 160..210) picks it
		play.tap(480, 410);
		expect(play, "the second slot", () -> title.selectedSlot == 1);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "empty slot says so", () -> title.overlay.mode == 1);
		assertEquals(new String(StringTable.getInstance().get((short) 103)), new String(title.overlay.text));
		answer(play, title.overlay, KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "message closed", () -> !title.overlay.isActive());
		assertSame("still the title", title, ToMap.top());
		play.key(KeyEvent.KEYCODE_BACK);
		expect(play, "slot list closed", () -> !title.menuOpen);

		// with music on the music entry offers "off"
		expect(play, "the title's music plays", () -> musicPlays());
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		expect(play, "music off entry", () -> title.state == 3);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "music off, the entry now offers on", () -> !Engine.getInstance().musicOn && title.state == 2);
		assertFalse("music off stops it", musicPlays());
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		expect(play, "back to continue", () -> title.state == 1);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		expect(play, "music off: the entry stays at on", () -> title.state == 2);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "music on again", () -> Engine.getInstance().musicOn && title.state == 3);
		expect(play, "the music plays again", () -> musicPlays());

		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		expect(play, "help", () -> title.state == 4);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "help page open", () -> title.menuOpen);
		play.key(KeyEvent.KEYCODE_BACK);
		expect(play, "help page closed", () -> !title.menuOpen);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		expect(play, "about", () -> title.state == 5);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "about page open", () -> title.menuOpen);
		play.key(KeyEvent.KEYCODE_BACK);
		expect(play, "about page closed", () -> !title.menuOpen);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		expect(play, "exit", () -> title.state == 6);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		expect(play, "wraps to new game", () -> title.state == 0);
		assertSame(title, ToMap.top());
	}

	/** With a save, the system page's "back to the title" returns without an error to a title whose labels fit. */
	@Test
	public void backToTheTitleWithASave() throws Exception {
		play = ToMap.toMap();
		final GameScreen2 game = Game.screen;
		// saved into the first slot with the elder's gold, then back to the system page's list
		ToMap.elderQuestDone(play);
		MenuJobTest.saveToSlot(play, 0);
		ToMap.fireUntil(play, () -> Game.saveDescs[0] != null && !game.messageBox.isActive(), 10000);
		assertNotNull(Game.saveDescs[0]);
		play.key(KeyEvent.KEYCODE_BACK);
		for (int i = 0; i < 5 && game.systemItems[game.systemRow] != 4; i++) {
			play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Game.gameCanvas.lastError = "";
		answer(play, game.messageBox, KeyEvent.KEYCODE_DPAD_CENTER);
		GameScreen title = waitTitle(play);
		assertEquals("no error on the way back", "", Game.gameCanvas.lastError);
		assertEquals("the same seven labels with a save", title.entryLabels.getHeight() / 7, title.entryLabelHeight);
	}

	@Test
	public void quitFromTheTitleEndsTheActivity() throws Exception {
		play = toSoundChoice();
		// a tap on the right label: play without sound
		play.tap(940, 600);
		expect(play, "music off, no volume", () -> !(ToMap.top() instanceof MenuScreen) && !Engine.getInstance().musicOn
				&& Engine.getInstance().volumeLevel == 0);
		final GameScreen title = waitTitle(play);
		Game.url = null;
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		expect(play, "exit is the entry before new game", () -> title.state == 6);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("activity ends", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return play.activity.isFinishing();
			}
		}, 5000));
	}

	@Test
	public void moreGamesPageOpensItsLinkThroughAndroid() throws Exception {
		play = toSoundChoice();
		play.key(KeyEvent.KEYCODE_BACK);
		final GameScreen title = waitTitle(play);
		// a channel whose application properties carry the link
		Game.url = "http://more.games.test/";
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		expect(play, "exit entry", () -> title.state == 6);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		expect(play, "link page", () -> title.state == 10 && title.menuOpen);
		assertFalse(play.activity.isFinishing());
		play.key(KeyEvent.KEYCODE_MENU);
		assertTrue("the game ends", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return play.activity.isFinishing();
			}
		}, 5000));
		Intent opened = shadowOf(play.activity).getNextStartedActivity();
		assertNotNull("link opened", opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://more.games.test/", opened.getDataString());
	}

	@Test
	public void pauseShowsLoadingTextAndATapGoesOn() throws Exception {
		play = toSoundChoice();
		play.key(KeyEvent.KEYCODE_BACK);
		waitTitle(play);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the game on the map", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.top() == Game.screen && Game.hero != null && Game.map != null;
			}
		}, 20000));
		final Screen game = ToMap.top();
		play.controller.pause();
		play.controller.resume();
		assertTrue("loading text painted", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.gameCanvas.phase > 1;
			}
		}, 3000));
		play.pass(300);
		assertEquals("black behind the loading text", 0, pixel(play, 20, 20));
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue("keys wait for the tap", Game.gameCanvas.phase > 1);
		play.tap(480, 320);
		expect(play, "a tap goes on", () -> Game.gameCanvas.phase == 0);
		assertSame("where the game was", game, ToMap.top());
	}
}
