package com.game.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key state the hero walks by (Hero.handleInput walks while a direction is pressed): a key
 * let go stops only its own direction, by arrow or by digit.
 */
public class ControllerTest {
	@Test
	public void aReleasedKeyLetsGoOfItselfOnly() {
		Controller c = new Controller();
		c.pressKey(-4);
		c.pressKey(-5);
		c.pressKey(56);
		c.releaseKey(-4);
		assertFalse("right let go", c.isKeyPressed(12) || c.isKeyHeld(12));
		assertTrue("fire still pressed", c.isKeyPressed(14) && c.isKeyHeld(14));
		assertTrue("'8' still pressed", c.isKeyPressed(8));
		c.releaseKey(56);
		assertFalse(c.isKeyPressed(8));
		// a code without a key index (a lifted touch logs 0) changes nothing
		c.releaseKey(0);
		assertTrue(c.isKeyPressed(14));
	}
}
