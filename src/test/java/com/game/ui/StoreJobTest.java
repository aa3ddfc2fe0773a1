package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.pay.PayOption;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.util.Arrays;
import java.util.concurrent.Callable;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 10, the store (GameMenu) opened from the map: its gold-price shop, the wheel, and every paid entry
 * through the order screen to the billing stand-in, which answers unpaid; the game says so and stays locked.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class StoreJobTest {
	/** Store rows 1..7 and the product the order screen must name (sms.fs record of the pay index). */
	static final String[] PRODUCTS = { null, "三万金钱", "升级礼包", "双倍经验", "双倍金钱", "神水", "强化神石", "究极补气石" };

	static boolean locked() {
		return !GameMenu.boughtExpBoost && !GameMenu.boughtGoldBoost && !GameMenu.allStoryUnlocked
				&& !GameMenu.boughtMapUnlock && !GameMenu.boughtWeaponPack && !GameMenu.boughtTreasureA
				&& !GameMenu.boughtTreasureB && !GameMenu.boughtTreasureC && !Item.keepDurability
				&& !GameMenu.saveUnlocked && GameMenu.upgradeCount == 0;
	}

	/** Chooses the store row that the keys point at, orders it and lets the stand-in answer. */
	static void orderUnpaid(Play play, int row) throws Exception {
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		orderedUnpaid(play, row);
	}

	/** The order screen of the chosen row: sends it and checks the refusal. */
	static void orderedUnpaid(Play play, int row) throws Exception {
		final GameMenu menu = Game.gameMenu;
		assertTrue("row " + row + ": the order screen", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.inItemMenu;
			}
		}, 5000));
		assertEquals("row " + row + " orders its product", PRODUCTS[row], new String(menu.orderDescription));
		assertEquals(PRODUCTS[row], new String(menu.recordNames[PayOption.payIndex]));
		// the left soft key sends the order
		play.key(KeyEvent.KEYCODE_MENU);
		assertTrue("row " + row + ": the answer is shown", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.showingText && !menu.inItemMenu && !menu.payPending;
			}
		}, 5000));
		assertEquals("the game says the purchase did not go through",
				new String(StringTable.getInstance().get((short) 102)), new String(menu.messageBody));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("back in the store", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !menu.showingText && menu.menuActive;
			}
		}, 5000));
	}

	/** Leaves the store and its screens as a player would, so that the next test starts with it closed. */
	static void leaveStore(Play play) throws Exception {
		for (int i = 0; i < 6 && Game.gameMenu.isBusy(); i++) {
			if (Game.screen.messageBox.isActive()) {
				play.waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return ToMap.boxTakesKeys();
					}
				}, 5000);
				play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			} else {
				play.key(Game.gameMenu.showingText ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_BACK);
			}
		}
	}

	@Test
	public void storeEntriesGoldShopWheelAndUnpaidOrders() throws Exception {
		final Play play = ToMap.toMap();
		try {
			final GameMenu menu = Game.gameMenu;
			final GameScreen2 screen = Game.screen;
			final Hero hero = Game.hero;
			final int money = hero.money;
			final int items = hero.getItemCount();
			assertTrue("a new game owns nothing", locked());
			assertFalse("the store is closed", menu.isBusy());

			// the STORE icon at the top right of the map opens the store
			play.tap(785, 45);
			assertTrue("store open", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.menuActive;
				}
			}, 5000));

			// row 0: the gold-price shop opens as the shop page with its goods
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue("gold shop page", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return screen.menuVisible && screen.menuState == 7 && !menu.isBusy();
				}
			}, 5000));
			short[] goods = { 21, 21, 21, 30, 30, 30, 125, 32, 33, 115, 34, 35, 36, 38, 17, 18, 19, 20 };
			assertTrue(Arrays.toString(screen.shopItems), Arrays.equals(goods, screen.shopItems));
			// 天机石 (2000 gold, as if earned) is used at once and the store offers one less of it
			hero.money = 2000;
			int maxHp = hero.maxHp;
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			NpcShopJobTest.until(play, "bought", () -> screen.shopItems.length == 17 && hero.maxHp == maxHp + 100);
			assertEquals(0, hero.money);
			short[] left = { 21, 21, 30, 30, 30, 125, 32, 33, 115, 34, 35, 36, 38, 17, 18, 19, 20 };
			assertTrue(Arrays.toString(screen.shopItems), Arrays.equals(left, screen.shopItems));
			NpcShopJobTest.closeBox(play);
			play.key(KeyEvent.KEYCODE_BACK);
			assertTrue("shop closed", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !screen.menuVisible;
				}
			}, 5000));

			// rows 1..7 are paid: each goes through the order screen and comes back unpaid
			play.key(KeyEvent.KEYCODE_BACK);
			assertTrue(play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.menuActive;
				}
			}, 5000));
			for (int row = 1; row <= 7; row++) {
				if (row == 1) {
					// a tap marks the row and its release chooses it
					play.tap(260, 200);
					orderedUnpaid(play, row);
				} else {
					play.key(KeyEvent.KEYCODE_DPAD_DOWN);
					orderUnpaid(play, row);
				}
				assertTrue("row " + row + " grants nothing unpaid", locked());
				assertEquals(money, hero.money);
				assertEquals(items, hero.getItemCount());
			}

			// row 8: the wheel
			play.key(KeyEvent.KEYCODE_DPAD_DOWN);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue("the wheel is on top", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ToMap.top() instanceof TouchPad && screen.miniGameOpen && !menu.menuActive;
				}
			}, 5000));
		} finally {
			play.close();
		}
	}

	/** The billing service says paid for this one order (the stand-in never does by itself). */
	static void orderPaid(Play play) throws Exception {
		final GameMenu menu = Game.gameMenu;
		final GameScreen2 screen = Game.screen;
		Purchase.answer = 102;
		try {
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.inItemMenu;
				}
			}, 5000));
			play.key(KeyEvent.KEYCODE_MENU);
			assertTrue("paid", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.showingText;
				}
			}, 5000));
		} finally {
			Purchase.answer = Purchase.NOT_PAID;
		}
		assertEquals(new String(StringTable.getInstance().get((short) 101)), new String(menu.messageBody));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// the grant's own message closes with fire
		while (screen.messageBox.isActive()) {
			NpcShopJobTest.closeBox(play);
		}
	}

	/** Chooses the row the keys point at and expects "already bought" instead of an order. */
	static void alreadyBought(Play play) throws Exception {
		final GameScreen2 screen = Game.screen;
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		NpcShopJobTest.until(play, "already bought", () -> screen.messageBox.isActive() && screen.messageBox.text != null
				&& "已经购买了".equals(new String(screen.messageBox.text)));
		assertFalse(Game.gameMenu.inItemMenu);
		NpcShopJobTest.closeBox(play);
	}

	@Test
	public void oneTimeItemsSayAlreadyBoughtOnlyWhenBought() throws Exception {
		final Play play = ToMap.toMap();
		final GameMenu menu = Game.gameMenu;
		try {
			assertFalse("the store is closed", menu.isBusy());
			play.key(KeyEvent.KEYCODE_BACK);
			assertTrue(play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.menuActive;
				}
			}, 5000));
			// row 3, double experience: not bought, so it is ordered (and refused)
			for (int i = 0; i < 3; i++) {
				play.key(KeyEvent.KEYCODE_DPAD_DOWN);
			}
			orderUnpaid(play, 3);
			assertFalse(GameMenu.boughtExpBoost);
			orderPaid(play);
			assertTrue("bought", GameMenu.boughtExpBoost);
			// row 3 again: now "already bought", and no order screen
			alreadyBought(play);

			// row 4 (double gold) is still for sale
			play.key(KeyEvent.KEYCODE_DPAD_DOWN);
			orderUnpaid(play, 4);
			assertFalse(GameMenu.boughtGoldBoost);

			// row 7, the ultimate spirit stone: bought, the spirit is kept, and it is not sold again
			for (int i = 0; i < 3; i++) {
				play.key(KeyEvent.KEYCODE_DPAD_DOWN);
			}
			orderPaid(play);
			assertTrue("spirit kept", Item.keepDurability);
			alreadyBought(play);
			leaveStore(play);
		} finally {
			// the bought flags are the store's saved record: put them back for the tests after this one
			GameMenu.boughtExpBoost = false;
			Item.keepDurability = false;
			menu.saveSettings();
			play.close();
		}
	}
}
