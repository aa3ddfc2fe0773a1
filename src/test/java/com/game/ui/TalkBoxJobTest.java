package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
 * Job 5: the hero walks up to an NPC or a box, which stops it; fire then runs the NPC's talk
 * script or the box's script (its mini-game). The quest giver carries the quest marker.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TalkBoxJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	/** Holds the key for a while: the hero walks until something stops it. */
	static void walkInto(Play play, int key) throws Exception {
		ToMap.hold(play, key, new Callable<Boolean>() {
			public Boolean call() {
				return !ToMap.onMap();
			}
		}, 1500);
	}

	@Test
	public void talkToTheElderWithFire() throws Exception {
		play = ToMap.toMap();
		Hero h = Game.hero;
		Monster elder = GameState.getInstance().findNpc("村长");
		Monster merchant = GameState.getInstance().findNpc("商人");
		// quest 1 (talk to 村长) marks him; the merchant has no quest yet
		assertTrue("quest marker over 村长", elder.isSolid() || elder.isBlocking());
		assertFalse("none over 商人", merchant.isSolid() || merchant.isBlocking());
		// fire with nobody in front does nothing
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNull(Game.script);
		// under 村长 (tile 8,7), walking up: he stops the hero on the tile below him
		ToMap.walkX(play, 136);
		walkInto(play, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("stopped by 村长", 8, h.posY >> 4);
		assertEquals(8, h.posX >> 4);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("his talk script", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				MessageBox box = Game.screen.messageBox;
				return box.isActive() && box.text != null && new String(box.text).startsWith("村长：山妖常来");
			}
		}, 5000));
		assertEquals("elder", Game.script.scriptName);
	}

	@Test
	public void openTheFirstBoxWithFire() throws Exception {
		play = ToMap.toMap();
		Hero h = Game.hero;
		// 宝箱1 stands on tile (12,4); from below, walking up, it stops the hero on (12,5)
		ToMap.walkY(play, 88);
		ToMap.walkX(play, 200);
		walkInto(play, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("stopped by the box", 5, h.posY >> 4);
		assertEquals(0, h.direction);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the box's mini-game opens", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.top() instanceof TouchPad;
			}
		}, 5000));
		assertEquals("box_pipe", Game.script.scriptName);
	}
}
