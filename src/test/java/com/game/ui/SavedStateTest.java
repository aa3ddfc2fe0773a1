package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 17: a saved game and the store's bought flags are read again when the program is started
 * anew; the save slots' rules (empty and unreadable slots); the floating numbers of the game that
 * goes on.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class SavedStateTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
		// the flags live on in this process for the tests that follow; a new game owns nothing
		GameMenu.boughtMapUnlock = false;
		GameMenu.allStoryUnlocked = false;
		GameMenu.saveUnlocked = false;
	}

	/** What a new process starts without: the statics that the last run left. */
	private static void forgetTheLastRun() {
		GameMenu.boughtMapUnlock = false;
		GameMenu.allStoryUnlocked = false;
		Game.gameMenu = null;
		Game.hero = null;
		Game.map = null;
		Arrays.fill(Game.saveDescs, null);
	}

	@Test
	public void savedGameAndBoughtFlagsAreReadAgainAfterANewStart() throws Exception {
		play = TitleJobsTest.toSoundChoice();
		play.key(KeyEvent.KEYCODE_BACK);
		TitleJobsTest.waitTitle(play);
		// the store's bought flags, as GameMenu writes them after a paid order
		GameMenu.boughtMapUnlock = true;
		GameMenu.allStoryUnlocked = true;
		Game.gameMenu.saveSettings();
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("new game on the map", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.top() == Game.screen && Game.hero != null && Game.map != null;
			}
		}, 20000));
		ToMap.throughOpening(play);
		final GameScreen2 first = Game.screen;
		// the elder's gold buys saving anywhere on the system page; into the second slot (its first line is saveDescs[2])
		ToMap.elderQuestDone(play);
		MenuJobTest.saveToSlot(play, 1);
		assertTrue("slot 2 saved", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.saveDescs[2] != null;
			}
		}, 5000));
		int money = Game.hero.money;
		int mapId = Game.map.mapId;
		String line1 = new String(Game.saveDescs[2]);
		int heroX = Game.hero.posX;
		int heroY = Game.hero.posY;
		play.close();
		first.busy = false;
		play = null;

		forgetTheLastRun();
		play = TitleJobsTest.toSoundChoice();
		play.key(KeyEvent.KEYCODE_BACK);
		final GameScreen title = TitleJobsTest.waitTitle(play);
		assertTrue("bought flags read again", GameMenu.boughtMapUnlock && GameMenu.allStoryUnlocked);
		assertNull("slot 1 empty", Game.saveDescs[0]);
		assertEquals("slot 2 listed", line1, new String(Game.saveDescs[2]));
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		TitleJobsTest.expect(play, "continue", () -> title.state == 1);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		TitleJobsTest.expect(play, "slot list", () -> title.menuOpen);
		play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		TitleJobsTest.expect(play, "slot 2", () -> title.selectedSlot == 1);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		TitleJobsTest.expect(play, "load this save?", () -> title.overlay.mode == 3);
		TitleJobsTest.answer(play, title.overlay, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the saved game goes on", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.screen != first && ToMap.top() == Game.screen && !Game.screen.busy && Game.hero != null;
			}
		}, 20000));
		assertNotSame(first, Game.screen);
		assertEquals(money, Game.hero.money);
		assertEquals(mapId, Game.map.mapId);
		assertEquals(heroX, Game.hero.posX);
		assertEquals(heroY, Game.hero.posY);
		// the continued game paints and runs its frames without an error
		Game.gameCanvas.lastError = "";
		play.pass(1500);
		assertEquals("", Game.gameCanvas.lastError);
	}

	@Test
	public void floatingNumbersLeaveInTurn() throws Exception {
		play = TitleJobsTest.toSoundChoice();
		play.key(KeyEvent.KEYCODE_BACK);
		TitleJobsTest.waitTitle(play);
		// a screen that does not run: only this test touches its numbers
		GameScreen2 screen = new GameScreen2();
		Method expire = GameScreen2.class.getDeclaredMethod("expireSlots");
		expire.setAccessible(true);
		for (int i = 0; i < 8; i++) {
			expire.invoke(screen);
		}
		assertEquals("nothing shown, nothing to take away", 0, screen.numberCount);
		BaseSprite target = new BaseSprite();
		screen.addFloatingNumber(target, 12, false);
		for (int i = 0; i < 3; i++) {
			expire.invoke(screen);
		}
		screen.addFloatingNumber(target, 7, true);
		for (int i = 0; i < 5; i++) {
			expire.invoke(screen);
		}
		assertEquals("the older number leaves after eight frames", 1, screen.numberCount);
		assertTrue(screen.numberSprites[screen.numberHead] == target);
		for (int i = 0; i < 3; i++) {
			expire.invoke(screen);
		}
		assertEquals(0, screen.numberCount);
		assertEquals(-1, screen.numberHead);
	}

	@Test
	public void unreadableSlotCountsAsEmpty() throws Exception {
		play = Play.start();
		SaveStore store = new SaveStore();
		assertFalse(store.hasSave());
		store.save(0, "a".toCharArray(), "b".toCharArray(), new byte[] { 7 });
		assertEquals(7, store.load(0).readByte());
		assertNull("empty slot", store.load(2));
		// a record cut short: no description lines to read
		RecordStore rs = RecordStore.openRecordStore("save2", true);
		rs.addRecord(new byte[] { 0, 9, 65 }, 0, 3);
		rs.closeRecordStore();
		char[][] descs = store.readDescs();
		assertEquals("a", new String(descs[0]));
		assertEquals("b", new String(descs[1]));
		assertNull(descs[2]);
		assertNull(descs[4]);
	}
}
