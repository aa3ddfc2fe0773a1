package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * Job 13: the lessons the game runs lock other input until done. The skill lesson (技能教学):
 * the first level-up says so; closing that message opens the skills page on the lesson, where
 * only confirm goes on (the right soft key does not leave) until the lesson has had the hero
 * learn a skill; it runs once.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TutorialJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		if (play != null) {
			if (Game.screen != null) {
				Game.screen.busy = false;
			}
			play.close();
		}
	}

	@Test
	public void skillLessonAfterTheFirstLevelUpLocksTheMenuUntilDone() throws Exception {
		play = ToMap.toMap();
		final Hero hero = Game.hero;
		final GameScreen2 s = Game.screen;
		hero.addExp(hero.levelExp);
		assertEquals(2, hero.getLevelUpBonus());
		assertTrue("the level-up message", s.messageBox.isActive());
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 5000));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the skills page opens on the lesson", s.battleRunning && s.menuState == 3 && s.animating);
		assertEquals(1, Game.getVar("\u6280\u80fd\u6559\u5b66"));
		int points = hero.levelStep;
		// other keys are locked: the right soft key does not leave, arrows do not change the page
		play.key(KeyEvent.KEYCODE_BACK);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue("still in the lesson", s.battleRunning && s.menuState == 3 && s.animating);
		// confirm goes on step by step until the lesson ends
		// its first step shows for five seconds by itself
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.cameraX != 0;
			}
		}, 10000));
		long end = System.currentTimeMillis() + 30000;
		while (s.animating && System.currentTimeMillis() < end) {
			if (s.messageBox.isActive() && !ToMap.boxTakesKeys()) {
				play.pass(200);
				continue;
			}
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.pass(300);
		}
		assertFalse("the lesson ended", s.animating);
		assertEquals("a skill was learned with the skill point", points - 1, hero.levelStep);
		// free again: the right soft key leaves the page, then the menu
		for (int i = 0; i < 3 && s.battleRunning; i++) {
			play.key(KeyEvent.KEYCODE_BACK);
		}
		assertFalse("the menu closes", s.battleRunning);
		// the next level-up does not start the lesson again
		hero.addExp(hero.levelExp);
		assertFalse("no lesson message", s.messageBox.isActive());
		play.pass(300);
		assertFalse("no second lesson", s.animating || s.battleRunning || s.teachMode);
	}
}
