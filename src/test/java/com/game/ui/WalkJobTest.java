package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4: the hero walks with the keys and the on-screen pad, stops when they are let go; water and
 * walls block; the map scrolls; a trigger tile runs its script, and the exit tile changes the map.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WalkJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	private static String boxText() {
		MessageBox box = Game.screen.messageBox;
		return box.text == null ? "" : new String(box.text);
	}

	/** A shot (role50.dat) turned by its steering starts its new direction's walk at step 0. */
	@Test
	public void aTurnedSpriteStartsItsWalkAgain() throws Exception {
		WalkSprite shot = new WalkSprite();
		shot.bind(GameState.getInstance().getItem((short) 50));
		shot.setDirection(1);
		shot.actionStep = 1;
		shot.setDirection(2);
		assertEquals(0, shot.actionStep);
		assertEquals(shot.animation.lookup(2, 0), shot.sequence);
	}

	@Test
	public void walkBlockScrollTriggerAndChangeMap() throws Exception {
		play = ToMap.toMap();
		final Hero h = Game.hero;
		// right along row 10 the hero steps on the stele's trigger tile (10,10): its script runs
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_RIGHT, new Callable<Boolean>() {
			public Boolean call() {
				return Game.screen.messageBox.isActive();
			}
		}, 5000);
		assertEquals("on the trigger tile", 10, h.posX >> 4);
		assertTrue(boxText(), boxText().startsWith("石碑"));
		ToMap.closeDialogs(play);
		assertEquals("set down beside it", 184, h.posY);
		// let go, the hero stands
		int x = h.posX;
		play.pass(500);
		assertEquals("stands when the key is let go", x, h.posX);
		// the pond below (tiles y 14..16) stops the walk
		ToMap.walkX(play, 192);
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_DOWN, new Callable<Boolean>() {
			public Boolean call() {
				return h.posY >= 240;
			}
		}, 2000);
		assertEquals("stopped at the water", 13, h.posY >> 4);
		// the pad's upper triangle (screen 180,380) walks up while the finger stays on it
		final int y = h.posY;
		play.touch(MotionEvent.ACTION_DOWN, 180, 380);
		assertTrue("the pad walks", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return h.posY <= y - 32;
			}
		}, 5000));
		play.touch(MotionEvent.ACTION_UP, 180, 380);
		play.pass(300);
		int y2 = h.posY;
		play.pass(500);
		assertEquals("stands when the finger is lifted", y2, h.posY);
		assertEquals(0, h.direction);
		// east along row 10: the map (640 wide) scrolls, and the exit tile (28,10) leads to map 2
		ToMap.walkY(play, 168);
		final int[] maxView = new int[1];
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_RIGHT, new Callable<Boolean>() {
			public Boolean call() {
				maxView[0] = Math.max(maxView[0], Game.screen.viewX);
				return Game.map.mapPixelWidth == 320;
			}
		}, 10000);
		assertTrue("the view followed the hero", maxView[0] > 0);
		ToMap.closeDialogs(play);
		assertEquals("map 2", 320, Game.map.mapPixelWidth);
		assertEquals(40, h.posX);
		assertEquals(120, h.posY);
		// the wall round map 2 stops the hero in the first row inside
		ToMap.hold(play, KeyEvent.KEYCODE_DPAD_UP, new Callable<Boolean>() {
			public Boolean call() {
				return h.posY < 16;
			}
		}, 2500);
		assertEquals("stopped at the wall", 1, h.posY >> 4);
	}
}
