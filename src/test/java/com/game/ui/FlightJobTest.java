package com.game.ui;

import static org.junit.Assert.assertEquals;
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
 * Job 14: the flight tiles by the river of map 1. Without 御剑飞天 the hero stops there and is told
 * why (string 183); with the skill learned the tile carries it over the river and back.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class FlightJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	@Test
	public void flightTileNeedsTheSkillThenCarriesTheHero() throws Exception {
		play = ToMap.toMap();
		// (J-C) the monster of map 1 fights: its shots would turn the hero in mid-flight, so it
		// leaves the map first, as script op 80 takes it out
		Monster yao = GameState.getInstance().findNpc("山妖");
		yao.hide();
		yao.visible = false;
		GameState.getInstance().removeNpc(yao);
		final Hero h = Game.hero;
		// the skill lesson that the flight tile's message starts (job 13) counts as taken here
		Game.setVar("技能教学", 1);
		// row 3, east: the flight tile (23,3) faces the river (x 24)
		ToMap.walkY(play, 56);
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_RIGHT, new Callable<Boolean>() {
			public Boolean call() {
				return Game.screen.messageBox.isActive();
			}
		}, 8000);
		assertEquals("stopped on the flight tile", 23, h.posX >> 4);
		assertEquals(3, h.posY >> 4);
		assertEquals("told why", new String(StringTable.getInstance().get((short) 183)),
				new String(Game.screen.messageBox.text));
		ToMap.closeDialogs(play);
		// the skill 御剑飞天 (skill 4) learned
		h.skillPoints[4] = 1;
		h.applySkillBonuses();
		assertEquals(1, Game.getVar("御剑飞天"));
		final boolean[] flew = new boolean[1];
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_RIGHT, new Callable<Boolean>() {
			public Boolean call() {
				flew[0] |= h.state == 9;
				return h.posX >> 4 >= 26;
			}
		}, 5000);
		assertTrue("it flies", flew[0]);
		assertTrue("over the river onto the island", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return h.state != 9;
			}
		}, 5000));
		assertEquals(26, h.posX >> 4);
		assertEquals(3, h.posY >> 4);
		// back west: the tile (25,3) faces left over the river
		flew[0] = false;
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_LEFT, new Callable<Boolean>() {
			public Boolean call() {
				flew[0] |= h.state == 9;
				return h.posX >> 4 <= 22;
			}
		}, 5000);
		assertTrue("it flies back", flew[0]);
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return h.state != 9;
			}
		}, 5000));
		assertEquals(22, h.posX >> 4);
	}
}
