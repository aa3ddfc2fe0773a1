package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 9, the NPC shop: walk to the merchant (商人) of map 1 and talk to him; buy and sell with a quantity;
 * with too little gold the "buy gold?" prompt leads to the store's gold order, which the billing stand-in
 * refuses.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class NpcShopJobTest {
	/**
	 * Holds an arrow key until the condition holds, or the hero has stood still for 2 s (against a wall,
	 * or a monster that does not walk off).
	 */
	static void walk(Play play, int code, Callable<Boolean> until) throws Exception {
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		long end = System.currentTimeMillis() + 20000;
		long moved = System.currentTimeMillis();
		int lastX = Game.hero.posX;
		int lastY = Game.hero.posY;
		while (!until.call().booleanValue() && System.currentTimeMillis() < end
				&& System.currentTimeMillis() - moved < 2000) {
			play.pass(20);
			if (Game.hero.posX != lastX || Game.hero.posY != lastY) {
				moved = System.currentTimeMillis();
				lastX = Game.hero.posX;
				lastY = Game.hero.posY;
			}
		}
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		play.pass(300);
	}

	/** Presses fire on the open message box once it takes keys, and waits until it has closed. */
	static void closeBox(Play play) throws Exception {
		assertTrue("a message", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 8000));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Waits until the keys sent so far have had their effect (they are handled on the game's thread). */
	static void until(Play play, String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, play.waitFor(condition, 5000));
	}

	static int count(int id) {
		Item item = Game.hero.getItem((short) id);
		return item == null ? 0 : item.amount;
	}

	/**
	 * The shop's gold line (金钱: and the hero's gold) painted alone, and its label alone: every pixel the
	 * number adds lies right of the label's.
	 */
	static void goldReadsBesideItsLabel(GameScreen2 screen) throws Exception {
		int w = Screen.width;
		int h = Screen.height;
		Image label = Image.createImage(w, h);
		screen.textRenderer.drawChars(label.getGraphics(), screen.moneyLabel, screen.panelX + 25, h - 22);
		Image line = Image.createImage(w, h);
		Method paint = GameScreen2.class.getDeclaredMethod("paintStatusBar", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(screen, line.getGraphics());
		int[] labelRgb = new int[w * h];
		int[] lineRgb = new int[w * h];
		label.getRGB(labelRgb, 0, w, 0, 0, w, h);
		line.getRGB(lineRgb, 0, w, 0, 0, w, h);
		int labelRight = -1;
		int numberLeft = w;
		for (int i = 0; i < labelRgb.length; i++) {
			if (labelRgb[i] != 0xffffffff) {
				labelRight = Math.max(labelRight, i % w);
			} else if (lineRgb[i] != 0xffffffff) {
				numberLeft = Math.min(numberLeft, i % w);
			}
		}
		assertTrue("the label is drawn", labelRight >= 0);
		assertTrue("the number starts after the label: " + labelRight + " < " + numberLeft, labelRight < numberLeft);
		assertTrue("and is drawn", numberLeft < w);
	}

	@Test
	public void buyAndSellAtTheMerchantAndShortGoldAsksToBuyGold() throws Exception {
		final Play play = ToMap.toMap();
		try {
			final GameScreen2 screen = Game.screen;
			final GameMenu menu = Game.gameMenu;
			final Hero hero = Game.hero;
			// the merchant stands on tile (8,13); the hero goes to (8,12) and faces him
			walk(play, KeyEvent.KEYCODE_DPAD_RIGHT, new Callable<Boolean>() {
				public Boolean call() {
					return hero.posX >> 4 == 8;
				}
			});
			walk(play, KeyEvent.KEYCODE_DPAD_DOWN, new Callable<Boolean>() {
				public Boolean call() {
					return hero.posY >> 4 == 12 && hero.posY >= 200;
				}
			});
			assertEquals("next to the merchant", 8, hero.posX >> 4);
			assertEquals("next to the merchant", 12, hero.posY >> 4);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			closeBox(play);
			assertTrue("the shop opens", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return screen.menuVisible && screen.menuState == 7;
				}
			}, 8000));
			// the script's goods without 81 and 127
			short[] goods = { 17, 18, 34, 2, 0 };
			assertTrue(Arrays.toString(screen.shopItems), Arrays.equals(goods, screen.shopItems));

			// no gold: 金创药 (50) asks "buy gold?", whose yes orders 30000 gold, refused by the stand-in
			assertEquals(0, hero.money);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			until(play, "quantity", () -> screen.quantityDialog);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ToMap.boxTakesKeys();
				}
			}, 5000));
			assertEquals("金钱不足，是否购买金钱", new String(screen.messageBox.text));
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue("the gold order", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.inItemMenu;
				}
			}, 5000));
			assertEquals("三万金钱", new String(menu.orderDescription));
			play.key(KeyEvent.KEYCODE_MENU);
			assertTrue("refused", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.showingText;
				}
			}, 5000));
			assertEquals(new String(StringTable.getInstance().get((short) 102)), new String(menu.messageBody));
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue("back in the shop", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !menu.isBusy() && screen.menuVisible && screen.menuState == 7;
				}
			}, 5000));
			assertEquals("no gold without payment", 0, hero.money);
			assertEquals(0, count(17));

			// with gold (as if earned): three 金创药 at 50
			hero.money = 1000;
			goldReadsBesideItsLabel(screen);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			until(play, "three", () -> screen.quantity == 3);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			until(play, "bought", () -> hero.money == 850);
			assertEquals(3, count(17));
			closeBox(play);

			// the sell page (right from the tab bar) buys back at half price
			play.key(KeyEvent.KEYCODE_BACK);
			play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			until(play, "the sell page", () -> screen.menuState == 8);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			until(play, "quantity", () -> screen.quantityDialog);
			play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			play.key(KeyEvent.KEYCODE_DPAD_LEFT);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// at most the 3 in the bag, one less: 2 sold at 25
			until(play, "sold", () -> hero.money == 900);
			assertEquals(1, count(17));
			closeBox(play);

			// leaving the shop (its close button at the top right, twice) hands back to the merchant's script
			play.tap(880, 45);
			play.tap(880, 45);
			assertTrue("shop closed", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !screen.menuVisible && screen.messageBox.isActive();
				}
			}, 5000));
			closeBox(play);
			assertTrue("the merchant is done", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ToMap.onMap();
				}
			}, 8000));
			assertFalse(menu.isBusy());
			assertTrue(StoreJobTest.locked());
		} finally {
			play.close();
		}
	}
}
